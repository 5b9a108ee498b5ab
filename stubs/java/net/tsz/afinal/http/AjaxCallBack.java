// Stand-in for afinal's AjaxCallBack: what FinalHttp reports to, always on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** count = total bytes (-1 when the server does not say), current = bytes so far */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo = HTTP status when the server refused, else 0 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
