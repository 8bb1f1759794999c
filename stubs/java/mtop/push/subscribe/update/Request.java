// Stand-in for the request bean of the mtop.push.subscribe.update API; ApiProxy sends its fields as the data parameters.
package mtop.push.subscribe.update;

import android.taobao.agoo.client.DO.Subscibe;
import java.util.List;

public class Request {
	public static final String API_NAME = "mtop.push.subscribe.update";
	public static final String VERSION = "1.0";
	public static final boolean NEED_ECODE = false;

	private String device_id;
	private String push_token;
	private String status;
	private List<Subscibe> msg_types;
	private String s_token;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setMsg_types(List<Subscibe> msg_types) {
		this.msg_types = msg_types;
	}

	public void setS_token(String s_token) {
		this.s_token = s_token;
	}
}
