// Stand-in for the server's ExePpmCommonUtil: the bcp encryption option of conf/serverparameters.conf, when bcp takes it.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class ExePpmCommonUtil {
	private static final ExePpmCommonUtil INSTANCE = new ExePpmCommonUtil();

	public static ExePpmCommonUtil getInstance() {
		return INSTANCE;
	}

	public String getValidatedBcpEncryptParam() {
		try {
			NmsUtil.readServerParams();
		} catch (Exception ex) {
			return null;
		}
		String param = NmsUtil.getParameter("BCP_ENCRYPT_PARAM");
		// bcp takes -Y with an optional s, m or o for encryption, and -u to trust the server certificate.
		return param != null && param.trim().matches("-Y[smo]?|-u") ? param.trim() : null;
	}
}
