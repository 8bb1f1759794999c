package com.taobao.securityjni.connector;

import android.taobao.apirequest.ConnectorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends the helper's request and returns what the helper makes of the reply.
 */
public class ApiConnector {
	private static final String UNKNOWNHOST = "UNKNOWNHOST";

	private ConnectorHelper helper = null;
	/**
	 * A method HttpURLConnection does not accept throws ProtocolException, which is an
	 * IOException, so connector() then returns null.
	 */
	private String method = "GET";

	public void setHelper(ConnectorHelper helper) {
		this.helper = helper;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * UNKNOWNHOST when the host name does not resolve, null when the request fails otherwise.
	 */
	public Object connector() {
		HttpURLConnection conn = null;
		try {
			// setHelper must be called first.
			conn = (HttpURLConnection) new URL(helper.getApiUrl()).openConnection();
			conn.setRequestMethod(method);
			// A reply status of 400 or more makes this throw an IOException, so error replies give
			// null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return helper.syncPaser(out.toByteArray());
		} catch (UnknownHostException e) {
			return UNKNOWNHOST;
		} catch (IOException e) {
			return null;
		} finally {
			// Disconnects on every path, including failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
