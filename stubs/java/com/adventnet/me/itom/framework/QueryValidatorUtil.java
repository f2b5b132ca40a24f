// Stand-in for the framework's QueryValidatorUtil: refuses text that could end, quote or comment out SQL.
package com.adventnet.me.itom.framework;

public class QueryValidatorUtil {
	private static final QueryValidatorUtil INSTANCE = new QueryValidatorUtil();
	private static final String[] FORBIDDEN = { ";", "'", "\"", "`", "\\", "--", "/*", "*/", "#" };

	public static QueryValidatorUtil getInstance() {
		return INSTANCE;
	}

	public boolean isValidCharacter(String text, QueryValidatorConfig config) {
		if (text == null) {
			return false;
		}
		// Whitelisted texts are let through: they are taken out before the check.
		for (String allowed : config.whiteListedComments) {
			if (!allowed.isEmpty()) {
				text = text.replace(allowed, "");
			}
		}
		for (String forbidden : FORBIDDEN) {
			if (text.contains(forbidden)) {
				return false;
			}
		}
		return true;
	}
}
