// Part of the replacement backend (see Backend): the crash logs the app uploads at start (NFileUploadService/DoUploadFile).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackgroundModule implements Backend.Module {

	/** the logs received whole, by the MD5 the app sent */
	public final Map<String, byte[]> logs = new LinkedHashMap<String, byte[]>();
	/** the logs still arriving, by MD5 */
	private final Map<String, ByteArrayOutputStream> parts = new HashMap<String, ByteArrayOutputStream>();

	@Override
	public void register(Backend b) {
		b.command("NFileUploadService/DoUploadFile", (s, d) -> {
			String md5 = d.getString("MD5");
			int total = d.getIntValue("TotalSize");
			ByteArrayOutputStream part = parts.get(md5);
			if (part == null) {
				part = new ByteArrayOutputStream();
				parts.put(md5, part);
			}
			// a chunk is kept when it starts where the file ends so far; the answer tells where to go on
			if (d.getIntValue("Posotion") == part.size())
				part.write(Base64.getMimeDecoder().decode(d.getString("Stream")));
			if (part.size() >= total) {
				parts.remove(md5);
				logs.put(md5, part.toByteArray());
			}
			JSONObject o = new JSONObject();
			o.put("Position", part.size());
			o.put("TotalSize", total);
			o.put("MD5", md5);
			return Reply.ok(o);
		});
	}
}
