// Stand-in for the reply of the mtop.push.device.bindUser API: the MTOP envelope with its Data.
package mtop.push.device.bindUser;

import android.taobao.apirequest.BaseOutDo;

public class Response extends BaseOutDo {
	private Data data;

	@Override
	public Object getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}
}
