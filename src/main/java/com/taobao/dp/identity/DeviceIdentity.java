/*
 * Gathers device attributes into a cached DeviceInfo and keeps a device uuid and a hardware
 * fingerprint in several stores. storeUuid writes the uuid to a preference entry wrapped by
 * SecurityJniBridge.putValue. It also writes the uuid, as a signed and AES-encrypted message, into
 * the provider held in SecurityTokenService.curAppProvData. fetchUuid reads such messages back
 * from the providers MessageFetcher lists and asks the server to turn them into a plain uuid.
 * Hardware info goes both to a preference entry and to an AES-encrypted file, and
 * getStoredHardInfo reads the preference first and falls back to the file. Most failures are
 * swallowed and come back as null, false or an empty string.
 */
package com.taobao.dp.identity;

import android.content.Context;
import android.net.Uri;

import com.taobao.dp.token.SecurityTokenProvider;
import com.taobao.dp.token.SecurityTokenService;
import com.taobao.dp.token.TextTransformer;
import com.taobao.dp.security.AesCipher;
import com.taobao.dp.security.SecurityJniBridge;
import com.taobao.dp.bean.DeviceInfo;
import com.taobao.dp.bean.ProviderInfo;
import com.taobao.dp.bean.ServiceData;
import com.taobao.dp.bean.ServiceResponse;
import com.taobao.dp.bean.TDMessage;
import com.taobao.dp.remote.RequestType;
import com.taobao.dp.remote.ServiceClient;
import com.taobao.dp.data.MessageStore;
import com.taobao.dp.util.BeanReflector;
import com.taobao.dp.util.BeanSerializer;
import com.taobao.dp.util.PrefStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdentity {
	private Context context;

	/**
	 * Built once by getDeviceInfo and reused by every later call on this instance; it is never
	 * rebuilt or cleared.
	 */
	private DeviceInfo deviceInfo;

	public DeviceIdentity(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the message's uuid with its AES-encrypted form in place and returns the same
	 * object; any exception makes it return null instead.
	 */
	private static TDMessage encryptUuid(TDMessage sensitiveMsg) {
		try {
			AesCipher.getInstance();
			sensitiveMsg.setUuid(AesCipher.encrypt(sensitiveMsg.getUuid()));
			return sensitiveMsg;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Queries the provider's content URI for TDMessage rows, asking for one column per TDMessage
	 * field name, and decrypts the uuid of the first row only; returns null when no row comes back
	 * or any step throws.
	 */
	private TDMessage loadMessage(ProviderInfo provider) {
		TDMessage msg;
		try {
			Uri uri = Uri.parse("content://" + provider.getAuthority());
			Object objMessage = new TDMessage();
			String args[] = BeanReflector.getFieldNames(objMessage);
			List msgList = MessageStore.queryMessages(this.context, uri, args);
			if ((msgList != null) && (msgList.size() > 0)) {
				msg = (TDMessage) msgList.get(0);
				AesCipher.getInstance();
				msg.setUuid(AesCipher.decrypt(msg.getUuid()));
				return msg;
			}
			msg = null;
		} catch (Exception e) {
			msg = null;
		}
		return msg;
	}

	/**
	 * Reads the message's fields into a map by reflection and inserts them at the provider's
	 * content URI; a null provider or any exception gives false, otherwise MessageStore's result
	 * is returned.
	 */
	private boolean saveMessage(ProviderInfo provider, TDMessage msg) {
		boolean rtnCode = false;
		try {
			if (provider != null) {
				Uri uri = Uri.parse("content://" + provider.getAuthority());
				Map dc = BeanReflector.toMap(msg);
				rtnCode = MessageStore.insertValues(this.context, uri, dc);
			}
		} catch (Exception e) {
		}

		return rtnCode;
	}

	/**
	 * Wraps the value in a ServiceData envelope and returns the envelope as JSON, or null for a
	 * null value or any exception.
	 */
	private static String encodePayload(String value) {
		try {
			if (value != null) {
				ServiceData serviceData = new ServiceData();
				serviceData.setApp(SecurityTokenService.appName);
				serviceData.setVersion("1.0.0");
				serviceData.setService("com.taobao.tdp");
				serviceData.setOs(SecurityTokenService.OS);
				serviceData.setPayload(value);
				// The timestamp is read once, so the envelope and the signed string below always
				// carry the same value.
				serviceData.setTimestamp(System.currentTimeMillis());
				// The signed string joins service, version, app, os, payload and timestamp with no
				// separator in exactly this order; changing the order or the set of parts changes
				// the signature.
				String sign = serviceData.getService()
						+ serviceData.getVersion() + serviceData.getApp()
						+ serviceData.getOs() + value
						+ serviceData.getTimestamp();
				String signCode = SecurityJniBridge.getExternalSign(sign);
				serviceData.setSignature(signCode);
				Map dc = BeanReflector.toMap(serviceData);
				String enResult = BeanSerializer.toJson(dc);
				return enResult;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Looks up the class by name and calls its static getUtdid(Context) at runtime, so this code
	 * still runs when that class is absent; a failed lookup, a failed invoke or a null result all
	 * yield an empty string.
	 */
	private String readUtdid() {
		String utdid = null;
		try {
			Class confClass = Class.forName("com.ut.device.UTDevice");
			Method configs = confClass.getMethod("getUtdid",
					new Class[] { Context.class });
			String val = (String) configs.invoke(null, new Object[] { this.context });
			utdid = val;
		} catch (Exception e) {
		}
		if (utdid == null) {
			utdid = "";
		}
		return utdid;
	}

	/**
	 * Collects device attributes on the first call only. The utdid is set before the try block, so
	 * it survives a failure. All collector calls run before any setter, so an exception from any
	 * of them leaves every other field unset, and that partial object is still cached and returned
	 * from then on.
	 */
	public final DeviceInfo getDeviceInfo() {
		if (this.deviceInfo == null) {
			this.deviceInfo = new DeviceInfo();
			DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(
					this.context);
			String utdid = readUtdid();
			this.deviceInfo.setUtdid(utdid);
			DeviceInfo deviceInfo = this.deviceInfo;
			try {
				String imei = deviceInfoCollector.getImei();
				String imsi = deviceInfoCollector.getImsi();
				String wifi = deviceInfoCollector.getWifi();
				String aid = deviceInfoCollector.getAid();
				String phone = deviceInfoCollector.getPhone();
				String os = DeviceInfoCollector.getOs();
				String resolution = deviceInfoCollector.getResolution();
				String blueTooth = DeviceInfoCollector.getBluetooth();
				String sim = deviceInfoCollector.getSim();
				String serial = DeviceInfoCollector.getSerial();
				String cpu = DeviceInfoCollector.getCpu();
				String sd = deviceInfoCollector.getSd();
				String storage = DeviceInfoCollector.getStorage();
				String ram = DeviceInfoCollector.getRam();
				String freq = DeviceInfoCollector.getFreq();
				String model = DeviceInfoCollector.getModel();
				String bssid = deviceInfoCollector.getBssid();
				String providername = deviceInfoCollector.getProvidername();
				String ssid = deviceInfoCollector.getSsid();
				deviceInfo.setAid(aid);
				deviceInfo.setImei(imei);
				deviceInfo.setImsi(imsi);
				deviceInfo.setWifi(wifi);
				deviceInfo.setPhone(phone);
				deviceInfo.setOs(os);
				deviceInfo.setResolution(resolution);
				deviceInfo.setBluetooth(blueTooth);
				deviceInfo.setSim(sim);
				deviceInfo.setSerial(serial);
				deviceInfo.setSd(sd);
				deviceInfo.setCpu(cpu);
				// The camera field is set to a fixed JSON object with an empty camera2 value, not
				// to collected data.
				JSONObject camera = new JSONObject();
				camera.put("camera2", "");
				deviceInfo.setCamera(camera.toString());
				deviceInfo.setFreq(freq);
				deviceInfo.setRam(ram);
				deviceInfo.setStorage(storage);
				deviceInfo.setModel(model);
				deviceInfo.setBssid(bssid);
				deviceInfo.setSsid(ssid);
				deviceInfo.setProvidername(providername);
			} catch (Exception e) {
			}
		}
		return this.deviceInfo;
	}

	/**
	 * Providers are tried in list order, and a provider with no readable message is skipped.
	 * Returns null when the list is null or empty, no message resolves, or anything throws.
	 */
	public final String fetchUuid(SecurityTokenProvider callback,
			TextTransformer transform) {
		String uuid;
		try {
			MessageFetcher messageFetcher = new MessageFetcher(this.context,
					callback, transform);
			List providers = messageFetcher.providers;
			if ((providers != null) && (providers.size() != 0)) {
				Iterator localIterator = providers.iterator();
				uuid = null;
				// Ask the server for the uuid behind the first provider message that resolves
				while (localIterator.hasNext()) {
					ProviderInfo provider = (ProviderInfo) localIterator.next();
					TDMessage sensitiveMsg = loadMessage(provider);
					if (sensitiveMsg != null) {
						String realUuid = sensitiveMsg.getUuid();
						uuid = requestUuid(realUuid, callback, transform);
						if (uuid != null) {
							storeUuid(uuid);
							return uuid;
						}
					}
				}
			} else {
				uuid = null;
			}
		} catch (Exception e) {
			uuid = null;
		}
		return uuid;
	}

	/**
	 * Parses the message's uuid, which holds the signed envelope JSON, and sends it as a
	 * FETCH_UUID request. Only a 200 reply is read, and its body's uuid field is returned.
	 * Non-JSON input, a missing field or any other status gives null.
	 */
	private static String requestUuid(String encryptedUuid,
			SecurityTokenProvider callback, TextTransformer transformer) {
		String uuid = null;
		try {
			ServiceResponse response = new ServiceClient(callback, transformer)
					.request(RequestType.FETCH_UUID, new JSONObject(encryptedUuid));
			if (response.getStatusCode() == 200) {
				String body = response.getBody();
				JSONObject bodyResp = new JSONObject(body);
				uuid = bodyResp.getString("uuid");
			}
		} catch (Exception e) {
		}
		return uuid;
	}

	/**
	 * Null and empty uuids are ignored. A JSON error stops before anything is written. Once the
	 * preference entry is written, a null from the native bridge or from encodePayload only skips
	 * the provider write, and the preference copy stays.
	 */
	public final void storeUuid(String uuid) {
		if ((uuid == null) || ("".equals(uuid))) {
			return;
		}
		PrefStore ps = new PrefStore(this.context, "UUID");
		try {
			JSONObject json = new JSONObject();
			json.put("uuid", uuid);
			String jsonStr = SecurityJniBridge.putValue(json.toString());
			ps.put("uuid", jsonStr);
		} catch (JSONException e) {
			return;
		}
		// The provider copy is layered: native putValue, then the signed envelope, then AES on the
		// message's uuid field. loadMessage removes only the AES layer, and requestUuid sends the
		// envelope JSON as it is.
		String enUtdid = SecurityJniBridge.putValue(uuid);
		if (enUtdid == null) {
			return;
		}
		String enResult = encodePayload(enUtdid);
		if (enResult == null) {
			return;
		}
		Object msg = new TDMessage();
		((TDMessage) msg).setUuid(enResult);
		((TDMessage) msg).setAppId(SecurityTokenService.appName);
		msg = encryptUuid((TDMessage) msg);
		saveMessage(SecurityTokenService.curAppProvData, (TDMessage) msg);
	}

	/**
	 * Reverses the preference write in storeUuid by unwrapping the stored string through the
	 * native bridge and reading its uuid field; null when nothing is stored or any step fails.
	 */
	public final String getStoredUuid() {
		String uuid = null;
		try {
			PrefStore ps = new PrefStore(this.context, "UUID");
			String uuidStr = ps.get("uuid");
			if (uuidStr != null) {
				uuidStr = SecurityJniBridge.getValue(uuidStr);
				JSONObject jsonUuid = new JSONObject(uuidStr);
				uuid = jsonUuid.getString("uuid");
			}
		} catch (Exception e) {
		}
		return uuid;
	}

	/**
	 * Writes the info twice: to a preference entry as native-wrapped JSON under hardinfo, and to
	 * the file hid.dat as AES-encrypted text. A JSON error skips only the preference write; file
	 * errors are printed and the preference copy stays.
	 */
	public final void storeHardInfo(String info) {
		PrefStore ps = new PrefStore(this.context, "HARD-INFO");
		JSONObject infoJson = new JSONObject();
		try {
			infoJson.put("hardinfo", info);
			ps.put("hardinfo", SecurityJniBridge.putValue(infoJson.toString()));
		} catch (JSONException e) {
		}
		AesCipher.getInstance();
		String result = AesCipher.encrypt(info);
		try {
			String path = LocalStorage.resolvePath("hid.dat");
			FileOutputStream outStr = new FileOutputStream(new File(path),
					false);
			outStr.write(result.getBytes());
			outStr.flush();
			outStr.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The preference copy is preferred; a missing entry or bad JSON leads to the file fallback
	 * below.
	 */
	public final String getStoredHardInfo() {
		String info = null;
		PrefStore ps = new PrefStore(this.context, "HARD-INFO");
		String infoStr = ps.get("hardinfo");
		if (infoStr != null) {
			infoStr = SecurityJniBridge.getValue(infoStr);

			JSONObject infoJson = null;
			try {
				infoJson = new JSONObject(infoStr);
				info = infoJson.getString("hardinfo");
			} catch (JSONException e) {
			}
		}

		// Fall back to the encrypted copy kept in the local file
		if (info == null) {
			String des = LocalStorage.readHardInfo();
			// An empty read skips decryption, so info stays null and null is returned.
			if (!"".equals(des)) {
				AesCipher.getInstance();
				info = AesCipher.decrypt(des);
			}
		}
		return info;
	}
}
