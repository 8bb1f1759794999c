/*
 * Produces the security token for the device and keeps the device uuid the token is built on.
 * getUuid looks for the uuid in a static cache, then the stored preference, then provider messages
 * resolved by the server, and finally asks the server for a fresh one from the collected device
 * info. refreshToken builds the token from MD5 hashes, or by evaluating stored strategy tokens
 * once transform has saved a strategy. It also compares an MD5 of hardware fields with the stored
 * fingerprint and re-syncs the uuid when that fingerprint changes. getUuid and refreshToken both
 * synchronize on the instance, and refreshToken calls getUuid.
 */
package com.taobao.dp.identity;

import android.content.Context;

import com.taobao.dp.token.SecurityTokenProvider;
import com.taobao.dp.token.SecurityTokenService;
import com.taobao.dp.token.TextTransformer;
import com.taobao.dp.security.AesCipher;
import com.taobao.dp.security.DigestUtil;
import com.taobao.dp.bean.DeviceInfo;
import com.taobao.dp.bean.ServiceResponse;
import com.taobao.dp.bean.Strategy;
import com.taobao.dp.remote.RequestType;
import com.taobao.dp.remote.ServiceClient;
import com.taobao.dp.remote.StrategyParser;
import com.taobao.dp.util.BeanReflector;
import com.taobao.dp.util.BeanSerializer;
import com.taobao.dp.util.HexUtil;
import com.taobao.dp.util.PrefStore;
import com.taobao.dp.operation.ExpressionEvaluator;
import com.taobao.dp.operation.ExpressionToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TokenManager implements TextTransformer {
	private SecurityTokenProvider callback;
	private Context context;
	private DeviceIdentity identity;
	private ServiceClient serviceClient;

	public TokenManager(Context context, SecurityTokenProvider callback) {
		this.context = context;
		this.callback = callback;
		// The client is given this instance as its TextTransformer, so server text can reach
		// transform through it.
		this.serviceClient = new ServiceClient(callback, this);
		this.identity = new DeviceIdentity(context);
	}

	/**
	 * Turns all device fields into a map by reflection and then into JSON, and sends them as a
	 * REQUEST_UUID request. The uuid from a 200 reply is saved through storeUuid before it is
	 * returned; anything else gives null.
	 */
	private String requestNewUuid() {
		try {
			Map deviceMap = BeanReflector.toMap(this.identity.getDeviceInfo());
			String deviceJson = BeanSerializer.toJson(deviceMap);
			ServiceResponse response = this.serviceClient.request(RequestType.REQUEST_UUID, new JSONObject(deviceJson));

			if (response.getStatusCode() == 200) {
				String body = response.getBody();
				JSONObject bodyJson = new JSONObject(body);
				String uuid = bodyJson.getString("uuid");
				this.identity.storeUuid(uuid);
				return uuid;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Turns a JSON array of objects into ExpressionTokens in array order, copying type, name and
	 * value where present and leaving absent keys unset. Any parse error returns null rather than
	 * a partial list; for example, an array whose second entry is not an object gives null.
	 */
	private static List parseStrategyList(String message) {
		List tokens = new ArrayList();
		try {
			JSONArray strategyArray = new JSONArray(message);
			for (int i = 0; i < strategyArray.length(); i++) {
				ExpressionToken token = new ExpressionToken();
				JSONObject tokenJson = strategyArray.getJSONObject(i);
				if (tokenJson.has("type")) {
					token.setType(tokenJson.getString("type"));
				}
				if (tokenJson.has("name")) {
					token.setName(tokenJson.getString("name"));
				}
				if (tokenJson.has("value")) {
					token.setValue(tokenJson.getString("value"));
				}
				tokens.add(token);
			}
		} catch (Exception e) {
			e.printStackTrace();
			tokens = null;
		}
		return tokens;
	}

	/**
	 * Runs only when the static uuid is set. Sends the device fields plus that uuid as SYNC_UUID
	 * and returns true only for status 200; refreshToken ignores the result.
	 */
	private boolean syncUuid() {
		boolean rtnCode = false;
		if (SecurityTokenService.uuid != null) {
			Map deviceMap = BeanReflector.toMap(this.identity.getDeviceInfo());
			String deviceJson = BeanSerializer.toJson(deviceMap);
			try {
				JSONObject dataJson = new JSONObject(deviceJson);
				dataJson.put("uuid", SecurityTokenService.uuid);
				ServiceResponse response = this.serviceClient.request(RequestType.SYNC_UUID, dataJson);
				if (response.getStatusCode() == 200) {
					rtnCode = true;
				}
			} catch (JSONException e) {
			}
		}
		return rtnCode;
	}

	/**
	 * Returns null when no uuid can be found or anything throws, otherwise the newly built token.
	 */
	public final synchronized String refreshToken() {
		try {
			String uuidStr = getUuid();
			String newToken = null;

			if (uuidStr == null) {
				newToken = null;
				return newToken;
			}

			PrefStore ps = new PrefStore(this.context, "strategy");
			String strategyStr = ps.get("strategy");
			if (strategyStr == null) {
				// No stored strategy: build the token from hashes of the uuid, the hardware fields and the BSSID
				DeviceInfo deviceInfo = this.identity.getDeviceInfo();
				String securityResult = deviceInfo.getAid() +
						deviceInfo.getOs() +
						deviceInfo.getCpu() +
						deviceInfo.getResolution() +
						deviceInfo.getRam() +
						deviceInfo.getStorage() +
						deviceInfo.getImei();
				String bssid = deviceInfo.getBssid();

				DigestUtil.init();
				String sf = HexUtil.toHex(DigestUtil.digest(securityResult, "MD5"));

				DigestUtil.init();
				String des = HexUtil.toHex(DigestUtil.digest(uuidStr, "MD5"));

				DigestUtil.init();
				String bssidStr = HexUtil.toHex(DigestUtil.digest(bssid, "MD5"));

				// The uuid hash is followed by characters 8 to 23 of the hardware hash and of the
				// BSSID hash; with 32-character hex MD5 strings that makes 32 + 16 + 16 = 64
				// characters.
				newToken = des + sf.substring(8, 24) + bssidStr.substring(8, 24);

			} else {
				AesCipher.getInstance();
				// transform saved the strategy AES-encrypted, so it is decrypted before it is
				// parsed.
				strategyStr = AesCipher.decrypt(strategyStr);
				List tokens = parseStrategyList(strategyStr);
				newToken = ExpressionEvaluator.evaluate(tokens);
			}

			DeviceInfo deviceInfo2 = this.identity.getDeviceInfo();
			// The same seven fields as the default token's hardware string, hashed again to form
			// the fingerprint that is compared with the stored one.
			String vendorStr = deviceInfo2.getAid() +
					deviceInfo2.getOs() +
					deviceInfo2.getCpu() +
					deviceInfo2.getResolution() +
					deviceInfo2.getRam() +
					deviceInfo2.getStorage() +
					deviceInfo2.getImei();

			DigestUtil.init();
			String sinfo = HexUtil.toHex(
					DigestUtil.digest(vendorStr, "MD5"));
			// When the hardware fingerprint changed, store it and re-sync the uuid if one was stored before
			if (sinfo != null) {
				String oinfo = this.identity.getStoredHardInfo();
				if (!sinfo.equals(oinfo)) {
					this.identity.storeHardInfo(sinfo);
					// A null old value means no fingerprint was stored before, so the first run
					// stores it without a sync.
					if (oinfo != null) {
						syncUuid();
					}
				}
			}
			return newToken;
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	public final String transform(String textInput) {
		new Strategy();
		List providers = StrategyParser.parse(textInput).getProviders();
		JSONArray strategyArray = new JSONArray(providers);
		String des = strategyArray.toString();
		PrefStore ps = new PrefStore(this.context, "strategy");
		AesCipher.getInstance();
		ps.put("strategy", AesCipher.encrypt(des));
		this.callback.notifyTokenChanged(null);
		refreshToken();
		return this.callback.getSecurityToken();
	}

	/**
	 * Sends the nick and a freshly refreshed token as did, plus location and Wi-Fi details when
	 * available, as a log request; a JSON error returns null.
	 */
	public final ServiceResponse sendLog(String nick) {
		ServiceResponse response = null;
		try {
			JSONObject data = new JSONObject();
			data.put("nick", nick);
			data.put("did", refreshToken());

			// The location classes are looked up by name, so a missing class only drops the
			// location; any reflection failure is printed and the log is still sent.
			try {
				Class tbsUtilClass = Class.forName("com.taobao.tao.util.TBSUtil");
				Class locateInfoClass = Class.forName("android.taobao.locate.LocationInfo");
				Method getLongitude = locateInfoClass.getMethod("getLongitude", new Class[0]);
				Method getOffsetLongitude = locateInfoClass.getMethod("getOffsetLongitude", new Class[0]);
				Method getLatitude = locateInfoClass.getMethod("getLatitude", new Class[0]);
				Method getOffsetLatitude = locateInfoClass.getMethod("getOffsetLatitude", new Class[0]);
				if (tbsUtilClass != null) {
					Method getLocationInfo = tbsUtilClass.getDeclaredMethod("getLocationInfo", new Class[] { Context.class });
					if (getLocationInfo != null) {
						Object locateInfo = getLocationInfo.invoke(tbsUtilClass, new Object[] { this.context });
						if (locateInfo != null) {
							double longitude = ((Double) getLongitude.invoke(locateInfo, new Object[0])).doubleValue();
							// A NaN coordinate is replaced by its offset variant; longitude and
							// latitude are checked separately.
							if (Double.isNaN(longitude)) {
								longitude = ((Double) getOffsetLongitude.invoke(locateInfo, new Object[0])).doubleValue();
							}
							double latitude = ((Double) getLatitude.invoke(locateInfo, new Object[0])).doubleValue();
							if (Double.isNaN(latitude)) {
								latitude = ((Double) getOffsetLatitude.invoke(locateInfo, new Object[0])).doubleValue();
							}
							// Longitude comes first, then latitude, joined by a comma, for example
							// 120.1,30.2.
							String locationStr = Double.toString(longitude) + "," + Double.toString(latitude);
							if ((locationStr != null) && (locationStr.length() > 0)) {
								data.put("location", locationStr);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			DeviceInfo devcieInfo = this.identity.getDeviceInfo();
			String bssid = devcieInfo.getBssid();
			String ssid = devcieInfo.getSsid();
			String providername = devcieInfo.getProvidername();
			// Each Wi-Fi field is sent only when it is longer than one character, so null, empty
			// and single-character values are left out.
			if ((bssid != null) && (bssid.length() > 1)) {
				data.put("bssid", bssid);
			}
			if ((ssid != null) && (ssid.length() > 1)) {
				data.put("ssid", ssid);
			}
			if ((providername != null) && (providername.length() > 1)) {
				data.put("providername", providername);
			}

			response = this.serviceClient.request("log", data);
		} catch (JSONException e) {
		}

		return response;
	}

	/**
	 * Whatever the lookups yield, including null when every source fails, is written back to the
	 * static uuid before return, so later calls skip the lookups once a uuid is found. An
	 * exception returns an empty string and leaves the cache as it was.
	 */
	public final synchronized String getUuid() {
		String uuid = SecurityTokenService.uuid;

		if ((uuid == null) || ("".equals(uuid))) {
			try {
				uuid = this.identity.getStoredUuid();

				if ((uuid == null) || ("".equals(uuid))) {
					uuid = this.identity.fetchUuid(this.callback, this);
					if ((uuid == null) || ("".equals(uuid))) {
						uuid = requestNewUuid();
					}
				}
			} catch (Exception e) {
				return "";
			}
		}
		SecurityTokenService.uuid = uuid;
		return uuid;
	}
}
