// Part of the replacement backend (see Backend): the state kept per Token.
package backend;

import java.util.HashMap;
import java.util.Map;

public class Session {
	public final String token;
	/** null while anonymous */
	public User user;
	/** what an area keeps on the session (captcha text, SMS codes, the phone of a password reset...) */
	public final Map<String, Object> values = new HashMap<String, Object>();

	public Session(String token) {
		this.token = token;
	}
}
