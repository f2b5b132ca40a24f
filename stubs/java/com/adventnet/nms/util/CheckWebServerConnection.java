// Stand-in for the server framework's CheckWebServerConnection: whether a web server answers at host:port.
package com.adventnet.nms.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckWebServerConnection {
	public void checkWebServerConnection(String host, String port) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port.trim() + "/").openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			// Any HTTP answer counts; no answer throws.
			conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}
}
