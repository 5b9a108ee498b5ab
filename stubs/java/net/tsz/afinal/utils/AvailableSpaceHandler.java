// Stand-in for afinal's AvailableSpaceHandler: whether enough storage is free.
package net.tsz.afinal.utils;

import android.os.Environment;

public class AvailableSpaceHandler {

	/** true when at least bytes are free on external storage (isExternal) or the data partition */
	public static boolean isMemorySizeAvailableAndroid(long bytes, boolean isExternal) {
		return (isExternal ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory())
				.getUsableSpace() >= bytes;
	}
}
