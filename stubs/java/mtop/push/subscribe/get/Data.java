// Stand-in for the reply data of the mtop.push.subscribe.get API, filled from the reply's "data" object.
package mtop.push.subscribe.get;

import android.taobao.agoo.client.DO.Subscibe;
import java.util.List;

public class Data {
	private String status;
	private List<Subscibe> msg_types;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Subscibe> getMsg_types() {
		return msg_types;
	}

	public void setMsg_types(List<Subscibe> msg_types) {
		this.msg_types = msg_types;
	}
}
