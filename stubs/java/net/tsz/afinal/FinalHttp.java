// Stand-in for afinal's FinalHttp: file download over HttpURLConnection (see http.HttpHandler).
package net.tsz.afinal;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class FinalHttp {

	/**
	 * Starts downloading url into the file at target on a worker thread; callBack hears of it on
	 * the main thread. The app always passes isResume false: the file is written from the start.
	 */
	public HttpHandler download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		HttpHandler handler = new HttpHandler(url, target, callBack);
		new Thread(handler, "FinalHttp").start();
		return handler;
	}
}
