// Stand-in for afinal's HttpHandler: one download of a URL to a file on its own worker thread,
// reporting progress, success (the File) or failure to an AjaxCallBack on the main thread.
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler implements Runnable {

	private final String url;
	private final File target;
	private final AjaxCallBack<File> callBack;
	private final Handler main = new Handler(Looper.getMainLooper());

	public HttpHandler(String url, String target, AjaxCallBack<File> callBack) {
		this.url = url;
		this.target = new File(target);
		this.callBack = callBack;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				failure(null, code, conn.getResponseMessage());
				return;
			}
			long total = conn.getContentLength();
			target.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			long current = 0, reported = 0;
			int n;
			try {
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					current += n;
					// progress at most every 200 ms, and once at the end
					if (System.currentTimeMillis() - reported >= 200) {
						reported = System.currentTimeMillis();
						loading(total, current);
					}
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			loading(total, current);
			main.post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(target);
				}
			});
		} catch (Exception e) {
			failure(e, 0, e.getMessage());
		}
	}

	private void loading(final long count, final long current) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private void failure(final Throwable t, final int errorNo, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, msg);
			}
		});
	}
}
