// Stand-in for the request bean of the mtop.push.msg.get API; ApiProxy sends its fields as the data parameters.
package mtop.push.msg.get;

public class Request {
	public static final String API_NAME = "mtop.push.msg.get";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String push_token;
	private String message_ids;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}

	public void setMessage_ids(String message_ids) {
		this.message_ids = message_ids;
	}
}
