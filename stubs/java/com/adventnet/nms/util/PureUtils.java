// Stand-in for the server framework's PureUtils: the server home.
package com.adventnet.nms.util;

public class PureUtils {
	public static String rootDir = System.getProperty("user.dir");
}
