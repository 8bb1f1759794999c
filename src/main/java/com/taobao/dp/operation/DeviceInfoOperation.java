/*
 * Ignores its context and arguments, and returns this device's information serialized as a field
 * map. It builds a new DeviceIdentity from SecurityTokenService's static context on every call.
 * Any exception is swallowed, and the result is then "".
 */
package com.taobao.dp.operation;

import com.taobao.dp.bean.DeviceInfo;
import com.taobao.dp.identity.DeviceIdentity;
import com.taobao.dp.token.SecurityTokenService;
import com.taobao.dp.util.BeanReflector;
import com.taobao.dp.util.BeanSerializer;

public final class DeviceInfoOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		String result = "";
		try {
			DeviceIdentity identity = new DeviceIdentity(SecurityTokenService.context);
			DeviceInfo deviceInfo = identity.getDeviceInfo();
			result = BeanSerializer.serialize(BeanReflector.toMap(deviceInfo));
		} catch (Exception e) {
		}
		return result;
	}
}
