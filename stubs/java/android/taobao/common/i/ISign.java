// Stand-in for the library's request signer interface.
package android.taobao.common.i;

import java.util.AbstractMap;

public interface ISign {
	String getSign(AbstractMap<String, String> params);
}
