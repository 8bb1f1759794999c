// Stand-in for the reply data of the mtop.push.msg.new API, filled from the reply's "data" object.
package mtop.push.msg.neww;

import android.taobao.agoo.client.DO.Message;
import java.util.List;

public class Data {
	private int polling_interval;
	private List<Message> message_list;

	public int getPolling_interval() {
		return polling_interval;
	}

	public List<Message> getMessage_list() {
		return message_list;
	}
}
