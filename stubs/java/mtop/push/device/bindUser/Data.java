// Stand-in for the reply data of the mtop.push.device.bindUser API, filled from the reply's "data" object.
package mtop.push.device.bindUser;

public class Data {
	private String push_user_token;

	public String getPush_user_token() {
		return push_user_token;
	}

	public void setPush_user_token(String push_user_token) {
		this.push_user_token = push_user_token;
	}
}
