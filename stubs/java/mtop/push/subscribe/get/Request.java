// Stand-in for the request bean of the mtop.push.subscribe.get API; ApiProxy sends its fields as the data parameters.
package mtop.push.subscribe.get;

public class Request {
	public static final String API_NAME = "mtop.push.subscribe.get";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String push_token;
	private String subscribe_list_type;
	private String s_token;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}

	public void setSubscribe_list_type(String subscribe_list_type) {
		this.subscribe_list_type = subscribe_list_type;
	}

	public void setS_token(String s_token) {
		this.s_token = s_token;
	}
}
