// Stand-in for the request bean of the mtop.push.device.unbindUser API; ApiProxy sends its fields as the data parameters.
package mtop.push.device.unbindUser;

public class Request {
	public static final String API_NAME = "mtop.push.device.unbindUser";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String push_user_token;
	private String push_token;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setPush_user_token(String push_user_token) {
		this.push_user_token = push_user_token;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}
}
