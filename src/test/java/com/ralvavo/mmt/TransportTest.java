/*
 * Tests the encrypted request path through the real client code against the harness's backend. A
 * fresh install's first request fails the key check, triggers a key exchange, and is then retried.
 * A client holding a wrong server key recovers the same way. A command no service knows comes back
 * as a server error. Each test reads backend.calls, the backend's log of handled commands and
 * their error codes, through the calls helper.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.IDataRequestImp;
import com.ralvavo.mmt.common.encryptdecrypt.RsaHelper;
import com.ralvavo.mmt.pojo.MCodexsInfo;
import com.ralvavo.mmt.pojo.MCodexsResultSC;
import com.ralvavo.mmt.pojo.ResponseData;

import net.tsz.afinal.http.HttpConnectionUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** the encrypted transport and its key exchange */
public class TransportTest extends AppHarness {

	@Test
	public void aFreshInstallExchangesKeysAndShowsTheDecryptedAnswer() {
		XMTabActivity tabs = startTabs();
		GridView categories = view(tabs.getCurrentActivity(), R.id.home_category);
		idleUntil("the categories", () -> categories.getAdapter() != null);
		assertEquals("根及根茎类", ((MCodexsInfo) categories.getAdapter().getItem(0)).MName);
		// On a fresh install the first advert request fails the key check, the exchange succeeds,
		// and the same request is retried and succeeds.
		assertEquals(Arrays.asList("IndexAdverService/GetAdvertiseInfo " + Backend.EXCHKEY_FAIL, Backend.EXCHANGE + " " + Backend.OK,
				"IndexAdverService/GetAdvertiseInfo " + Backend.OK), calls(0, 3));
		SharedPreferences keys = app().getSharedPreferences("clientKey", 0);
		assertEquals(backend.publicKeyXml, keys.getString("publicKey", null));
		// After the exchange the client stores the server key and a device id under clientKey, and
		// the backend holds a client key for that id.
		assertTrue(backend.clientKeys.containsKey(keys.getString("DeviceUUID", null)));
	}

	@Test
	public void aRequestTheServerCannotDecryptStartsANewExchange() throws Exception {
		XMTabActivity tabs = startTabs();
		idleUntil("the home page", () -> ((View) view(tabs.getCurrentActivity(), R.id.lv_host_list)).getVisibility() == View.VISIBLE);
		// the client holds a server key that is not the server's
		app().getSharedPreferences("clientKey", 0).edit()
				.putString("publicKey", RsaHelper.encodePublicKeyToXml(RsaHelper.generateRSAKeyPair().getPublic())).commit();
		// Marks where the log stands so only this request's calls are checked.
		int from = backend.calls.size();
		MCodexsResultSC groups = new IDataRequestImp().getMCodexsBase();
		assertEquals(Backend.OK, groups.ErrorCode);
		assertEquals(backend.ref("Categories").size(), groups.Data.MCodexBaseResult.DataList.size());
		assertEquals(Arrays.asList("IndexAdverService/GetMCodexsBase " + Backend.EXCHKEY_FAIL, Backend.EXCHANGE + " " + Backend.OK,
				"IndexAdverService/GetMCodexsBase " + Backend.OK), calls(from, from + 3));
		// The new exchange replaces the wrong key with the server's own.
		assertEquals(backend.publicKeyXml, app().getSharedPreferences("clientKey", 0).getString("publicKey", null));
	}

	@Test
	public void anUnknownCommandIsAServerError() throws Exception {
		startTabs();
		JSONObject request = new JSONObject();
		request.put("Token", Constants.GUID);
		request.put("CommandName", "NoSuchService/NoSuchCommand");
		request.put("Data", new JSONObject());
		String answer = HttpConnectionUtil.sendPostRequest("http://android.market.example/RequestAjax.ashx", request);
		assertEquals(Backend.SERVER_ERROR, JSON.parseObject(answer, ResponseData.class).ErrorCode);
	}

	/**
	 * Formats the log entries from index from up to, but not including, to as command plus error
	 * code, for comparing with an expected list.
	 */
	private List<String> calls(int from, int to) {
		List<String> list = new ArrayList<String>();
		for (Backend.Call c : backend.calls.subList(from, to))
			list.add(c.CommandName + " " + c.ErrorCode);
		return list;
	}
}
