// Part of the replacement backend (see Backend): a command's answer before it is encrypted.
package backend;

public class Reply {
	public int ErrorCode;
	public String ErrorMessage;
	/** serialized by fastjson into the answer's Data (public fields under their names); null = no Data */
	public Object Data;

	public static Reply ok(Object data) {
		Reply r = new Reply();
		r.ErrorCode = Backend.OK;
		r.ErrorMessage = "";
		r.Data = data;
		return r;
	}

	public static Reply error(int code, String message) {
		Reply r = new Reply();
		r.ErrorCode = code;
		r.ErrorMessage = message;
		return r;
	}
}
