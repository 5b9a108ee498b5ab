// Stand-in for afinal's GZipTool: standard gzip (java.util.zip) for request and response bodies, and
// reading one chunk of a file.
package net.tsz.afinal.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipTool {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws IOException {
		return FileOp.readInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
	}

	/** the length bytes from offset position (fewer at the end of the stream); closes the stream */
	public static byte[] readInputStream(InputStream in, int position, int length) throws IOException {
		try {
			long skip = position;
			while (skip > 0) {
				long n = in.skip(skip);
				if (n <= 0)
					break;
				skip -= n;
			}
			byte[] buf = new byte[length];
			int read = 0, n;
			while (read < length && (n = in.read(buf, read, length - read)) != -1)
				read += n;
			if (read == length)
				return buf;
			byte[] part = new byte[read];
			System.arraycopy(buf, 0, part, 0, read);
			return part;
		} finally {
			in.close();
		}
	}
}
