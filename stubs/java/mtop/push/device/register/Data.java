// Stand-in for the reply data of the mtop.push.device.register API, filled from the reply's "data" object.
package mtop.push.device.register;

public class Data {
	private String push_key;

	public String getPush_key() {
		return push_key;
	}

	public void setPush_key(String push_key) {
		this.push_key = push_key;
	}
}
