// Stand-in for the reply data of the mtop.push.msg.neww API, filled from the reply's "data" object; a reply without polling_interval leaves it -1 (not given).
package mtop.push.msg.neww;

import android.taobao.agoo.client.DO.Message;
import java.util.List;

public class Data {
	private int polling_interval = -1;
	private List<Message> message_list;

	public int getPolling_interval() {
		return polling_interval;
	}

	public void setPolling_interval(int polling_interval) {
		this.polling_interval = polling_interval;
	}

	public List<Message> getMessage_list() {
		return message_list;
	}

	public void setMessage_list(List<Message> message_list) {
		this.message_list = message_list;
	}
}
