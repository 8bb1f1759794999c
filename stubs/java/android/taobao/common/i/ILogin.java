// Stand-in for the library's login interface: the session the push layer asks for.
package android.taobao.common.i;

public interface ILogin {
	String getSid();

	String getNick();

	String getEcode();
}
