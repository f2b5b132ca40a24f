// Stand-in for the server framework's FileConstants: the server home's paths, relative to the home.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
	public static final String CONF_DIR = "conf" + File.separator;
	public static final String HTML_DIR = "html" + File.separator;
	public static final String BIN_DIR = "bin" + File.separator;
	public static final String ARCHIVER_DIR = "lib" + File.separator + "7z";
	public static final String ABOUT_PROPERTIES = CONF_DIR + "About.properties";
	public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
	public static final String PERSISTENCE_CONF = CONF_DIR + "persistence-configuration.xml";
	public static final String DATA_DICTIONARY_XML = CONF_DIR + "data-dictionary.xml";
	public static final String NCM_DATA_DICTIONARY_XML = CONF_DIR + "ncm-data-dictionary.xml";
	public static final String AUTH_DATA_DICTIONARY_XML = CONF_DIR + "auth-data-dictionary.xml";
	public static final String ITOM_CERTIFICATE_STORE_PROPS = CONF_DIR + "itom_certificate_store.properties";
	public static final String BCP_EXECUTABLE = BIN_DIR + "bcp";
	public static final String WIN_SYS_ROOT = "C:\\Windows\\System32\\";
}
