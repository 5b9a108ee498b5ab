// Stand-in for afinal's BitmapUtil: decodes a picture Uri (full size or as a thumbnail) and wraps a
// bitmap as a Drawable.
package net.tsz.afinal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/** longest side of a thumbnail, in pixels (at most twice this, sampling is by powers of 2) */
	private static final int SMALL_SIZE = 200;

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) throws IOException {
		return decode(context, uri, null);
	}

	public static Bitmap decodeUriAsBitmapSmall(Context context, Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(context, uri, bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= SMALL_SIZE)
			opts.inSampleSize *= 2;
		return decode(context, uri, opts);
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
