// Stand-in for the request bean of the mtop.push.device.register API; ApiProxy sends its fields as the data parameters.
package mtop.push.device.register;

public class Request {
	public static final String API_NAME = "mtop.push.device.register";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String app_version;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}
}
