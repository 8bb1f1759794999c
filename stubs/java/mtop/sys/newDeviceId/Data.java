// Stand-in for the reply data of the mtop.sys.newDeviceId API, filled from the reply's "data" object.
package mtop.sys.newDeviceId;

public class Data {
	private String device_id;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
