// Stand-in for the request bean of the mtop.push.msg.neww API; ApiProxy sends its fields as the data parameters.
package mtop.push.msg.neww;

public class Request {
	public static final String API_NAME = "mtop.push.msg.neww";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private int num;
	private String polling_mode;
	private String push_token;
	private String type;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setPolling_mode(String polling_mode) {
		this.polling_mode = polling_mode;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}

	public void setType(String type) {
		this.type = type;
	}
}
