// Stand-in for the request bean of the mtop.push.device.bindUser API; ApiProxy sends its fields as the data parameters.
package mtop.push.device.bindUser;

public class Request {
	public static final String API_NAME = "mtop.push.device.bindUser";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String s_token;
	private String push_token;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setS_token(String s_token) {
		this.s_token = s_token;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}
}
