// Stand-in for afinal's SimpleDownloader: the bytes at a URL, fetched on the calling thread.
package net.tsz.afinal.bitmap.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.utils.FileOp;

public class SimpleDownloader {

	public byte[] download(String urlString) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			return FileOp.readInputStream(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
