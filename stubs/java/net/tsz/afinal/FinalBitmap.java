// Stand-in for afinal's FinalBitmap: loads image URLs on worker threads into a memory cache and
// sets each bitmap on its ImageView on the main thread.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.LoggerUtil;

public class FinalBitmap {

	private static FinalBitmap instance;
	/** the URL each view asked for last; an older load that finishes later is dropped */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final ExecutorService loaders = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});
	private LruCache<String, Bitmap> cache;
	private boolean mInit;

	private FinalBitmap() {
	}

	public static synchronized FinalBitmap create(Context ctx) {
		if (instance == null)
			instance = new FinalBitmap();
		return instance;
	}

	/**
	 * Shows the image at url in view: at once when cached, otherwise after a worker has fetched
	 * it. Until then the view keeps what it shows. Call on the main thread.
	 */
	public void display(final ImageView view, final String url) {
		synchronized (wanted) {
			wanted.put(view, url);
		}
		if (TextUtils.isEmpty(url))
			return;
		Bitmap bmp = cache().get(url);
		if (bmp != null) {
			view.setImageBitmap(bmp);
			return;
		}
		loaders.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null)
					return;
				cache().put(url, loaded);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						synchronized (wanted) {
							if (!url.equals(wanted.get(view)))
								return;
							wanted.remove(view);
						}
						view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			byte[] data = FileOp.readInputStream(conn.getInputStream());
			conn.disconnect();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			LoggerUtil.d("FinalBitmap", url + " : " + e);
			return null;
		}
	}

	private synchronized LruCache<String, Bitmap> cache() {
		if (!mInit || cache == null) {
			cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
			mInit = true;
		}
		return cache;
	}

	/** false makes the next display start with a new, empty cache */
	public synchronized void setmInit(boolean mInit) {
		this.mInit = mInit;
	}

	public synchronized void clearCache() {
		if (cache != null)
			cache.evictAll();
	}

	/** at app exit: drops the cached bitmaps */
	public void closeCache() {
		clearCache();
	}
}
