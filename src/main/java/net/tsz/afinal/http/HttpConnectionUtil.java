/*
 * Sends JSON commands to the server as compressed, encrypted HTTP POST requests and decodes the
 * replies. The request's Data is encrypted with a new Triple DES key and IV, and both are
 * RSA-encrypted with the stored server public key. The JSON is GZip-compressed before sending, and
 * the reply is decompressed before decryptResponseData reverses the scheme with the stored client
 * private key. When the server reports a key failure, the stored keys are cleared, exchKey
 * registers a newly generated RSA public key, and that request returns null. sendPostRequest
 * retries up to three times while the reply is empty, under a static lock that lets only one
 * caller run at a time.
 */
package net.tsz.afinal.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.app.DeviceInfo;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.encryptdecrypt.Base64Helper;
import com.ralvavo.mmt.common.encryptdecrypt.RsaHelper;
import com.ralvavo.mmt.common.encryptdecrypt.TripleDESCryptoServiceProvider;
import com.ralvavo.mmt.pojo.ExchangePublicKeyDTO;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.pojo.ResponseData;
import com.ralvavo.mmt.pojo.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.GZipTool;
import net.tsz.afinal.utils.LoggerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionUtil {

	/** 缓冲器大小 */
	public static final int BUFFER = 1024;
	// 连接超时时间
	private final static int CONNECT_TIMEOUT = 10000;
	// 读取数据超时间
	private final static int READ_TIMEOUT = 10000;

	/**
	 * Number of attempts. An attempt that returns null or empty, such as one that set off a key
	 * exchange, moves on to the next one. An exception ends the loop at once and is passed to the
	 * caller.
	 */
	private final static int RECONN_COUNT = 3;
	private static DeviceInfo deviceInfo = null;
	/**
	 * Shared by every caller of sendPostRequest, so only one request with retries runs at a time.
	 */
	private final static Lock lock = new ReentrantLock();

	/**
	 * 向服务器发送请求,服务器接受请求参数为字符串。<br>
	 * 此请求支持失败重连<br>
	 * 
	 * @param path
	 *            网络连接地址
	 * @param params
	 *            请求的参数
	 * @return 服务器返回的结果
	 */
	public static String sendPostRequest(String path, JSONObject params) throws Exception {
		// If all three attempts come back empty, the last null or empty value is returned.
		String mValueString = null;
		try {
			lock.lock();
			for (int i = 0; i < RECONN_COUNT; i++) {

				mValueString = sendPost(path, params);

				if (!TextUtils.isEmpty(mValueString))
					return mValueString;
			}
		} finally {
			lock.unlock();
		}
		return mValueString;
	}

	/**
	 * 
	 * 发送请求
	 * 
	 * @param path
	 *            服务地址
	 * @param params
	 *            请求参数
	 * @return 服务返回的信息
	 * @throws JSONException
	 * @throws Exception
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private static String sendPost(String path, JSONObject params) throws JSONException, Exception, MalformedURLException,
			IOException, ProtocolException {
		StringBuilder sb = new StringBuilder();
		LoggerUtil.d("json", "json:>>>" + params.optString("CommandName"));
		// 存在地址则加入自定义参数
		MyLocation location = StoreViewDatas.getMyLocation(ApplicationData.getInstance());
		if (location != null) {
			params.put("Latitude", location.latitude);
			params.put("longitude", location.longitude);
			params.put("Position", location.address);
		}
		// 加密数据
		encryptRequestData(params);
		sb.append(params.toString());

		byte[] entitydata = sb.toString().getBytes();

		// The body is compressed, and Content-Length below is the length of the compressed bytes.
		entitydata = GZipTool.compress(entitydata);

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
		OutputStream outStream = conn.getOutputStream();
		outStream.write(entitydata);
		outStream.flush();
		outStream.close();

		// HttpURLConnection throws here for an error HTTP status, which ends the retry loop in
		// sendPostRequest.
		InputStream is = conn.getInputStream();
		byte[] barry = FileOp.readInputStream(is);
		is.close();
		conn.disconnect();

		// The reply is decompressed, then decrypted or returned unchanged according to its
		// ErrorCode.
		String mValueString = new String(GZipTool.decompress(barry));
		return decryptResponseData(mValueString);
	}

	/**
	 * 向服务器发送请求,服务器接受请求参数为字符串。<br>
	 * 
	 * @param path
	 *            网络连接地址
	 * @param params
	 *            请求的参数
	 * @return 服务器返回的结果
	 */
	public static String sendPostRequest1(String path, JSONObject params) throws Exception {
		// Same steps as sendPost, but without location fields, retries or the lock; getExchKey
		// uses it for the key exchange.
		encryptRequestData(params);
		byte[] entitydata = ("" + params.toString()).getBytes();

		entitydata = GZipTool.compress(entitydata);

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
		OutputStream outStream = conn.getOutputStream();
		outStream.write(entitydata);
		outStream.flush();
		outStream.close();

		InputStream is = conn.getInputStream();

		byte[] barry = FileOp.readInputStream(is);
		is.close();
		conn.disconnect();

		String mValueString = new String(GZipTool.decompress(barry));
		return decryptResponseData(mValueString);
	}

	/**
	 * 初始化密钥
	 * 
	 * @throws Exception
	 */
	private static void exchKey() throws Exception {
		// A new key pair is made on each exchange. The private key is saved with the server's
		// public key only when the exchange succeeds with data.
		KeyPair kp = RsaHelper.generateRSAKeyPair();
		PublicKey pubKey = kp.getPublic();
		PrivateKey priKey = kp.getPrivate();
		String pubKeyXml = RsaHelper.encodePublicKeyToXml(pubKey);
		String priKeyXml = RsaHelper.encodePrivateKeyToXml(priKey);

		ExchangePublicKeyDTO publicKeyDTO = getExchKey(pubKeyXml);
		if (publicKeyDTO != null) {
			if (publicKeyDTO.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && publicKeyDTO.Data != null) {
				StoreViewDatas.saveEncryptKey(ApplicationData.getInstance(), publicKeyDTO.Data.PublicKey, priKeyXml);
			} else if (publicKeyDTO.ErrorCode == MUICode.DATA_NO_LOGIN) {
				Constants.GUID = UUID.randomUUID().toString();
				UserData userData = StoreViewDatas.getUserData(ApplicationData.getInstance());
				userData.activate = false;
				StoreViewDatas.saveUserData(ApplicationData.getInstance(), userData);
			}

		}
	}

	/**
	 * 交换秘钥
	 * 
	 * @param pubKeyXml
	 * @return
	 * @throws Exception
	 */
	private static ExchangePublicKeyDTO getExchKey(String pubKeyXml) throws Exception {

		JSONObject jsonObj = new JSONObject();

		// Token is the current GUID, or an empty string when none is set.
		jsonObj.put("Token", (Constants.GUID == null || "".equals(Constants.GUID) ? "" : Constants.GUID));
		jsonObj.put("CommandName", "ExchangePublicKeyService/ExchangePublicKey");

		JSONObject content = new JSONObject();
		DeviceInfo deviceInfo = new DeviceInfo();
		content.put("PublicKey", pubKeyXml);
		content.put("UUID", deviceInfo.getDeviceUUID());
		content.put("Model", deviceInfo.getModel());
		content.put("OSName", "Android");
		content.put("OSVersion", deviceInfo.getOSVersion());
		content.put("Resolution", deviceInfo.getResolution());
		content.put("MNO", deviceInfo.getMNO());
		content.put("ConnectionType", deviceInfo.getConnType());
		content.put("ConnectionTypeValue", deviceInfo.getConnTypeValue());
		content.put("MobileNumber", deviceInfo.getTellNumber());
		content.put("ChannelID", 1);

		jsonObj.put("Data", content);
		jsonObj.put("DeviceUUID", deviceInfo.getDeviceUUID());

		String mValue = sendPostRequest1("http://android.store.example/RequestAjax.ashx", jsonObj);
		return JSON.parseObject(mValue, ExchangePublicKeyDTO.class);
	}

	/**
	 * 加密请求数据
	 * 
	 * @param baseObject
	 * @throws Exception
	 */
	public static void encryptRequestData(JSONObject baseObject) throws Exception {

		// Server public key stored by exchKey; each request then gets its own Triple DES key and
		// IV.
		String keyXmlString = StoreViewDatas.getServerPublicKey(ApplicationData.getInstance());

		PublicKey pubKey = RsaHelper.decodePublicKeyFromXml(keyXmlString);

		byte[] desKey = TripleDESCryptoServiceProvider.genteratorByteKey();

		byte[] desIV = TripleDESCryptoServiceProvider.genteratorByteIV();

		// The request must contain Data, because org.json getString throws JSONException when the
		// key is missing. An empty value is encrypted as "{}".
		byte[] dataStr = TripleDESCryptoServiceProvider.des3EncodeTriple(desKey, desIV,
				(TextUtils.isEmpty(baseObject.getString("Data")) ? "{}" : baseObject.getString("Data")).getBytes("utf-8"));

		// Key and IV are RSA-encrypted with the server key and Base64-encoded; the encrypted Data
		// is Base64-encoded as well.
		baseObject.put("TripleDesKey", Base64Helper.encode(RsaHelper.encryptData(desKey, pubKey)));
		baseObject.put("TripleDesIV", Base64Helper.encode(RsaHelper.encryptData(desIV, pubKey)));
		baseObject.put("EncryptData", Base64Helper.encode(dataStr));
		baseObject.put("DeviceUUID", new DeviceInfo().getDeviceUUID());
	}

	/**
	 * 解密响应数据
	 * 
	 * @param mValue
	 * @return
	 * @throws Exception
	 */
	public static String decryptResponseData(String mValue) throws Exception {

		ResponseData responseData = JSON.parseObject(mValue, ResponseData.class);
		// Key failure: the stored keys are cleared before exchKey runs, and null is returned so
		// that the retry loop sends the request again with the new keys.
		if (responseData.ErrorCode == MUICode.FLAG_EXCHKEY_FAIL) {
			// 通知服务器需要交换公钥
			// 从本地删除秘钥并重新保存
			StoreViewDatas.saveEncryptKey(ApplicationData.getInstance(), null, null);
			LoggerUtil.d("magic", "加密公钥错误或丢失，请重新交换公钥...");
			exchKey();
			// 交换公钥后返回空
			mValue = null;
		} else if (responseData.ErrorCode == MUICode.DATA_SERVER_ERROR) {
			// 原样返回
		} else {
			// Normal path. A reply such as
			// {"ErrorCode":c,"TripleDesKey":k,"TripleDesIV":v,"EncryptData":d} becomes
			// {"ErrorCode":c,"Data":{...}}, with k and v decrypted by the client private key and d
			// by Triple DES. org.json getString throws when any of the three keys is missing.
			JSONObject resultJson = new JSONObject(mValue);
			String rDesKeyEn = resultJson.getString("TripleDesKey");
			String rDesIVEn = resultJson.getString("TripleDesIV");
			String dataEnStr = resultJson.getString("EncryptData");

			// An empty or literal "null" key or IV, or a literal "null" EncryptData, returns the
			// reply unchanged without decrypting.
			dataEnStr = TextUtils.isEmpty(dataEnStr) ? "{}" : dataEnStr;
			// 重要数据为空时原样返回
			if (TextUtils.isEmpty(rDesKeyEn) || TextUtils.isEmpty(rDesIVEn) || TextUtils.isEmpty(dataEnStr)
					|| rDesKeyEn.equals("null") || rDesIVEn.equals("null") || dataEnStr.equals("null")) {
				return mValue;
			}

			String keyXmlString = StoreViewDatas.getClientPriKey(ApplicationData.getInstance());

			PrivateKey privateKey = RsaHelper.decodePrivateKeyFromXml(keyXmlString);

			byte[] rDesKey = RsaHelper.decryptData(Base64Helper.decode(rDesKeyEn), privateKey);

			byte[] rDesIV = RsaHelper.decryptData(Base64Helper.decode(rDesIVEn), privateKey);

			byte[] dataByte = TripleDESCryptoServiceProvider.des3DecodeTriple(rDesKey, rDesIV, Base64Helper.decode(dataEnStr));

			String dataString = new String(dataByte, "utf-8");

			resultJson.remove("TripleDesKey");
			resultJson.remove("TripleDesIV");
			resultJson.remove("EncryptData");

			JSONObject businObject = null;

			// When the decrypted text is empty or "null", businObject stays null, and org.json put
			// with a null value removes "Data" from the result.
			if (!dataString.equals("null") && dataString.length() > 0) {
				businObject = new JSONObject(dataString);
			}

			resultJson.put("Data", businObject);
			mValue = resultJson.toString();
		}
		return mValue;
	}
}
