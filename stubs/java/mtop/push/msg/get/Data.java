// Stand-in for the reply data of the mtop.push.msg.get API, filled from the reply's "data" object.
package mtop.push.msg.get;

import android.taobao.agoo.client.DO.Message;
import java.util.List;

public class Data {
	private List<Message> message_list;

	public List<Message> getMessage_list() {
		return message_list;
	}

	public void setMessage_list(List<Message> message_list) {
		this.message_list = message_list;
	}
}
