/*
 * Supports database backup and restore as one shared instance: it reads connection settings, lists
 * ordinary, dynamic and columnar tables, writes table lists and schema files, starts and stops the
 * bundled PostgreSQL, probes bcp, runs external commands and copies files. Table names flow from
 * the schema file, MetaTable and JDBC metadata into Sets and Maps the caller passes in, then out
 * through writeTableNamesToFile and writeDynTablesToXml. getLogger adds a console handler on a
 * logger's first use and a file handler on a later call with a file name. During upgrade the
 * upgrade logger's file handlers are shared, and closeFileHandler leaves them open.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.QueryValidatorConfig;
import com.adventnet.me.itom.framework.QueryValidatorUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.postgres.PostgresConfUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.CheckWebServerConnection;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataWriter;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.start.ITOMStartupStatusNotifier;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.Security;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class BackupDBUtil {

	private String fs = File.separator;
	private int two_mb_in_bytes = 2 * 1024 * 1024;
	/**
	 * Logger named BACKUPDB, built in the constructor through getLogger, so it starts with only a
	 * console handler at INFO. A later getLogger call for the same name with a file name adds the
	 * file handler to this same logger.
	 */
	private Logger logger = null;
	/**
	 * Read once from the isPPM system property. When true, start and stop messages drop to FINE so
	 * they reach only a file handler, and custom field export is skipped.
	 */
	private boolean isUpgrade = false;
	/**
	 * File handlers of this logger are attached to loggers built here when a file handler is added
	 * during upgrade. closeFileHandler never closes them, so they stay usable through this logger.
	 */
	private static Logger upgradeLogger = null;
	private static BackupDBUtil util = null;
	/**
	 * Cached result of isCstoreExtensionPresentInDB, where null means not yet known. It is
	 * volatile so a value written by one thread is seen by others. A failed query leaves it null,
	 * so the next call asks again.
	 */
	private volatile Boolean isCstoreExtensionPresent = null;

    /**
     * Private so the single instance comes only from getInstance. The logger is created after
     * isUpgrade is read.
     */
    private BackupDBUtil () {
		isUpgrade = Boolean.getBoolean("isPPM");
		logger = getLogger("BACKUPDB");
    }

    /**
     * Creates the one instance lazily. It is synchronized so two threads calling at once cannot
     * build two instances with separate state, such as the cstore cache.
     */
    public static synchronized BackupDBUtil getInstance() {
    	if (util == null ) {
    		util = new BackupDBUtil();
    	}

    	return util;
    }

	public static void setUpgradeLogger(Logger logger) {
		upgradeLogger = logger;
	}

	/**
	 * Loads the locale bundle named EnglishToNative_<LANGUAGE>_<COUNTRY>.properties from the HTML
	 * directory, using the server parameters read just before. Any failure is logged at INFO and
	 * the method returns normally.
	 */
	public void initializeResourceBundle(String rootDir) {
		try {
			NmsUtil.readServerParams();
			String localePropertiesFileName = FileConstants.HTML_DIR + "EnglishToNative_" + NmsUtil.getParameter("LANGUAGE") + "_" + NmsUtil.getParameter("COUNTRY") + ".properties";
			InputStream inputstream = CommonUtil.openFile(new File(localePropertiesFileName));
			NmsUtil.initializeResourceBundle(inputstream);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in initResourceBundle :" , ex);
		}
	}

	/**
	 * Checks whether a socket connection can be opened to the given host and port.
	 * During upgrade, an SQL Server instance name in the host address is stripped first.
	 * */
	boolean checkConnection(String hostName, int port) {

		// Runs only when the isPPM system property is set. For a host like db01\INST1, the part
		// from the backslash on is dropped, so the socket goes to db01. A separator at index 0 is
		// left alone because the host would otherwise be empty.
		if(Boolean.getBoolean("isPPM")) {
			int instanceSeparator = hostName == null ? -1 : hostName.indexOf('\\');
			if(instanceSeparator > 0) {
				logger.log(Level.INFO, "BackupDBUtil.checkConnection() :: Host [ {0} ] carries an instance name. Connecting to [ {1} ] on port [ {2} ] instead.",
						new Object[] { hostName, hostName.substring(0, instanceSeparator), port });

				hostName = hostName.substring(0, instanceSeparator);
			}
		}

		// A connection that opens at all counts as running, and the socket is closed straight
		// away. Every failure, including an unknown host, yields false.
		boolean isRunning = false;
		Socket socket = null;
		try {
			socket = new Socket(hostName, port);
			isRunning = true;
		} catch (Exception ex) {
			logger.log(Level.FINE, "");
		} finally {
			try {
				if(socket != null) {
	                socket.close();
				}
            } catch (Exception ex) {
            	logger.log(Level.FINE, "");
            }
		}

		return isRunning;
	}

	/**
	 * Returns the database params file as Properties with keys url, userName, password,
	 * passwordForBCP, port, dbName, hostName, driverName, dbServerName, isGMSAAuthType and, when
	 * set, domainName. A missing user name or password becomes an empty string. Properties rejects
	 * null values, so a null url, host, driver or name throws partway through. The exception is
	 * logged and the partly filled set is returned, never null.
	 */
	public Properties getDBProps(String fileName) {
		Properties dbProp = null;
		try {
			dbProp = new Properties();
			DBParamsParser dbpp = DBParamsParser.getInstance(new File(fileName));

			String hostName = dbpp.getDbHost();
			String dbName   = dbpp.getDBName();
			String port     = String.valueOf(dbpp.getPort());
			String dbServerName = dbpp.getDatabaseName();
			String userName = dbpp.getUserName()==null ? "" : dbpp.getUserName();
			String password = dbpp.getPassword()==null ? "" : dbpp.getPassword();
			String passwordForBCP = dbpp.getPasswordForBCP() == null ? "" : dbpp.getPasswordForBCP();
			String driverName = dbpp.getDriverName();
			String url = dbpp.getURL();
			String dbDomainName = dbpp.getDomainName();
			String isGMSAAuthType = String.valueOf(dbpp.isGMSAAuthType());

			dbProp.setProperty("url", url );
			dbProp.setProperty("userName", userName);
			dbProp.setProperty("password", password);
			dbProp.setProperty("passwordForBCP", passwordForBCP);
			dbProp.setProperty("port", port);
			dbProp.setProperty("dbName", dbName);
			dbProp.setProperty("hostName", hostName);
			dbProp.setProperty("driverName", driverName);
			dbProp.setProperty("dbServerName", dbServerName);
			dbProp.setProperty("isGMSAAuthType", isGMSAAuthType);
			if (dbDomainName != null) {
				dbProp.setProperty("domainName", dbDomainName);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error Occurred : ",  ex);
		}

		return dbProp;
	}

	/**
	 * Lists table names through JDBC metadata. On PostgreSQL only base tables of the public schema
	 * are read. When the cstore foreign server exists, tables owned by the cstore_fdw extension
	 * are skipped; those names are held lower-cased, so each candidate is lower-cased for the
	 * check. Other databases list every object type in every schema. Errors are logged, and
	 * whatever was collected so far is returned.
	 */
	ArrayList getAllTablesFromDB(Connection conn) {
		ArrayList tables = new ArrayList();
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();

			Set<String> cstoreExtensionOwnedTables = new HashSet<>();
			boolean isPostgreSQL = dbmd.getDatabaseProductName().equalsIgnoreCase("POSTGRESQL");

			if (isPostgreSQL) {
				rs = dbmd.getTables(null, "public", null, new String[] { "TABLE" });
				if (isCstoreExtensionPresentInDB(conn)) {
					cstoreExtensionOwnedTables = getCstoreExtensionOwnedTablesFromDB(conn);
				}
			} else {
				rs = dbmd.getTables(null, null, null, null);
			}
			while (rs.next()) {
				// Column 3 of the getTables result is TABLE_NAME in JDBC. It is trimmed before
				// both the exclusion check and storage.
				String tableName = rs.getString(3).trim();
				if (isPostgreSQL && cstoreExtensionOwnedTables.contains(tableName.toLowerCase())) {
					continue;
				}
				tables.add(tableName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred : ", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				logger.log(Level.FINE, "Exception while closing result set.", ex);
			}
		}

		return tables;
	}

	/**
	 * Decides whether a server is up by reading the PRIMARY and STANDBY rows from BEFailOver and
	 * asking CheckWebServerConnection about each host and web port. The standby is tried only when
	 * a PRIMARY row exists and its check throws. With no PRIMARY row the result is false. Any
	 * error, including a missing table, also gives false.
	 */
	boolean isServerRunning(Connection conn) {
		boolean isRunning = false;
		boolean isPrimaryAvailable = false;
		String qry = "select SERVERROLE, HOSTADDRESS, WEBSERVERPORT from BEFailOver where SERVERROLE='PRIMARY' OR SERVERROLE='STANDBY'";
		Statement stmt=null;
		ResultSet rs=null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(qry);
			Properties prop = new Properties();
			while(rs.next()) {
				// Keyed by role with the value host,port, e.g. PRIMARY -> hostA,8060. If two rows
				// share a role, the later one wins.
				prop.setProperty(rs.getString(1), rs.getString(2)+","+rs.getString(3));
			}

			String str = prop.getProperty("PRIMARY");
			if(str != null) {
				// The path is relative to the working directory. The trust store named in this
				// file is set as a system property before either web check runs.
				File systemPropFile = new File("conf"+fs+"system_properties.conf");
				if(systemPropFile.exists()) {
					Properties systemProp = new Properties();
					try (FileInputStream fis = new FileInputStream(systemPropFile)) {
						systemProp.load(fis);
					}
					if(systemProp.containsKey("javax.net.ssl.trustStore")) {
						System.setProperty("javax.net.ssl.trustStore",systemProp.getProperty("javax.net.ssl.trustStore"));
					}
				}
				String [] strArr = str.split(",");
				CheckWebServerConnection checkConnection = new CheckWebServerConnection();
				try{
					checkConnection.checkWebServerConnection(strArr[0], strArr[1]);
					isRunning = true;
				} catch(Exception ex){
					logger.log(Level.FINER, "OpManager server not running.");
				}

				if(!isRunning) {
					str = prop.getProperty("STANDBY");
					if(str != null) {
						strArr = str.split(",");
						try{
							checkConnection.checkWebServerConnection(strArr[0], strArr[1]);
							isRunning = true;
						} catch(Exception ex){
							logger.log(Level.FINER, "OpManager server not running.");
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.FINER, "Error Occurred : ",  ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.FINE, "Exception while closing result set.", ex);
			}
		}

		return isRunning;
	}

	/**
	 * Returns the fixed conf file names used as the exclusion list. Arrays.asList gives a
	 * fixed-size list, so callers cannot add to it.
	 */
	List<String> getExcludeFileListForConfDir() {
		return Arrays.asList("Ports.properties","database_params.conf","DatabaseAliases.conf","DatabaseSchema.conf","DataManagement.xml","DataManagement.dtd","wrapper.conf","wrapper_linux.conf","database_params_dbconfig.conf.bkp");
	}
	/**
	 * True only when the file exists, its canonical path lies inside the bin directory, and its
	 * name equals trayExeName exactly. The separator appended to the bin path stops a sibling such
	 * as bin_old from matching. Canonical paths resolve .. and links before the comparison. Errors
	 * give false.
	 */
	public boolean isProbeTrayIconExists(File trayIcon,String trayExeName){
    	File binDirectory = new File(FileConstants.BIN_DIR);
		try{
			return trayIcon.exists() && trayIcon.getCanonicalPath().startsWith(binDirectory.getCanonicalPath()+fs) && trayIcon.getName().equals(trayExeName);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occured while checking probe trayicon exists.", e);
			return false;
		}
    }

	/**
	 * A null or empty password returns false without touching the archive. Otherwise the 7-Zip
	 * archiver rooted at the archiver directory checks the password. Any failure there becomes a
	 * RestoreException carrying the extract-failed message.
	 */
	boolean verifyZipPassword(File zipFile,String password) throws Exception {
		if(password != null && password.length() >= 1){
			try {
				SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(getArchiverDir()).toPath());
				return archiver.isPasswordCorrect(zipFile.toPath(), password.toCharArray());
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while verifying zip",e);
				throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.extractzipfailed"), e);
			}
		}else{
			return false;
		}
	}
	/**
	 * Compares the Tika-detected MIME type with mime by exact, case-sensitive equality. A null
	 * detection gives false. Detection errors are rethrown as RestoreException.
	 */
	boolean checkMIMEType(File file,String mime) throws Exception{
		try{
			String mimeType = SecurityUtil.getMimeTypeUsingTika(file,file.getName());
			if(mimeType != null && mimeType.equals(mime)){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while verifying mime type",e);
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.extractzipfailed"), e);
		}
	}

	private String getArchiverDir() {
		return FileConstants.ARCHIVER_DIR;
	}

	/**
	 * Removes every FileHandler from the given logger but closes only those not also attached to
	 * the upgrade logger. A shared handler is detached yet left open, so the upgrade logger can
	 * keep writing through it.
	 */
	void closeFileHandler(Logger logger) {
		Handler[] handlers = logger.getHandlers();

		Set<Handler> upgradeHandlers = upgradeLogger != null ? new HashSet<>(Arrays.asList(upgradeLogger.getHandlers())) : Collections.emptySet();
		for (int i = 0; i < handlers.length; i++) {
			if(handlers[i] instanceof FileHandler){
				if (!upgradeHandlers.contains(handlers[i])) {
					handlers[i].close();
				}
				logger.removeHandler(handlers[i]);
			}
		}
	}

	/**
	 * Lets file handlers record every level. Console handlers keep their INFO level, so the extra
	 * detail goes only to the log file.
	 */
	void enableDebug(Logger logger){
		Handler[] handlers = logger.getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			if(handlers[i] instanceof FileHandler){
				handlers[i].setLevel(Level.ALL);
			}
		}
	}

	/**
	 * Picks the first unused name among prefix1, prefix2 and so on under srcDir. For example, if
	 * temp1 and temp2 exist, temp3 is created. Returns null when mkdirs fails. The check and the
	 * create are separate steps, so a directory created under the same name between them also
	 * leads to null.
	 */
	private File getTempDir(String srcDir, String prefix) {
		File f;
		int i = 1;

		do {
			f = new File(srcDir + fs + prefix + (i++));
		} while (f.exists());

		return f.mkdirs() ? f : null;
	}

	File getTempDir(String srcDir) {
		return getTempDir(srcDir, "temp");
	}

	/**
	 * Forms the backup file name using backup mode, whether from upgrade or from user and databasename given the parameters.
	 **/
	String getFileName(String bkpMode, String fromdb) {
		// Builds the archive base name. It starts with ConfigData_ for mode configdata and Backup_
		// otherwise. Upgrade_ is added when isUpgrade is set. Then comes Mssql when fromdb is
		// exactly MSSQL and Pgsql for anything else, then local time as MMMd_HHmmss, and the build
		// number when one is found. Example: configdata during upgrade from MSSQL gives
		// ConfigData_Upgrade_Mssql_<MMMd_HHmmss>_<build>. No extension is added; getExtension
		// returns .7z separately.
		String prefix = bkpMode.equals("configdata")?"ConfigData_":"Backup_";
		StringBuffer sb = new StringBuffer(prefix);
		if(isUpgrade) {
			sb.append("Upgrade_");
		}
		fromdb = fromdb.equals("MSSQL")?"Mssql":"Pgsql";
		sb.append(fromdb);
		// MMM uses the default locale's month abbreviation. The resolution is one second, so two
		// calls within the same second produce the same name.
		String date_time = new SimpleDateFormat("MMMd_HHmmss").format(new Date());
		sb.append("_").append(date_time);

		String version = OpmCommonUtil.getBuildNumber(FileConstants.ABOUT_PROPERTIES); // No I18N
		if (version != null && !version.equals("")) { // No I18N
			sb.append("_").append(version);
		}

		return sb.toString();
	}

	/**
	 * Supplies the date part of each file log line. A new SimpleDateFormat is made on every call
	 * because that class is not thread-safe; getFormattedTime does the same.
	 */
	String getFormattedDate() {
		SimpleDateFormat date = new SimpleDateFormat("MM-dd-yyyy");
		return date.format(new Date());
	}

	String getFormattedTime()
	{
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss:SSS");
		 return time.format(new Date());
	}

	/**
	 * Parses a data-dictionary XML into a DataDictionary. createDocument builds a validating DOM,
	 * and the parser is then given that document and the URL text.
	 */
	DataDictionary getDataDictionary(URL ddURL) throws Exception {
		DataDictionaryParser ddParser = new DataDictionaryParser(createDocument(ddURL), ddURL.toString());
		ddParser.parseDocument();
		return ddParser.getDataDictionary();
	}

	/**
	 * Uses a validating parse. Errors are reported to MetaDataErrorHandler, and external entities
	 * such as the DTD are resolved by MetaDataEntityResolver.
	 */
	private Document createDocument(URL url) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setValidating(true);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setErrorHandler(new MetaDataErrorHandler());
		builder.setEntityResolver(new MetaDataEntityResolver());
		return builder.parse(url.openStream());
	}

	/**
	 * Console output holds the message text plus any stack trace, with no timestamp or level.
	 */
	private class ConsoleFormatter extends Formatter {
		public String format(LogRecord rec) {
			StringBuffer message = new StringBuffer();
			message.append(formatMessage(rec));
			if(rec.getThrown() != null){
				try{
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					rec.getThrown().printStackTrace(pw);
					pw.close();
					message.append(sw.toString());
				}catch(Exception ex){
					logger.log(Level.FINE, "Exception writing log to console.", ex);
				}
			}
			message.append(System.getProperty("line.separator"));
			return message.toString();
		}
	}

	/**
	 * File output is prefixed with date, time to the millisecond and level, e.g.
	 * [MM-dd-yyyy]|[HH:mm:ss:SSS]|[FINE] : message. Any stack trace follows.
	 */
	private class FileFormatter extends Formatter {
		public String format(LogRecord rec) {
			StringBuffer message = new StringBuffer();
			message.append("[" + getFormattedDate()+ "]|["+getFormattedTime() +"]|[" + rec.getLevel().toString() +"] : " );
			message.append(formatMessage(rec));
			if(rec.getThrown() != null){
				try{
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					rec.getThrown().printStackTrace(pw);
					pw.close();
					message.append(sw.toString());
				}catch(Exception ex){
					logger.log(Level.FINE, "Exception writing log to file.", ex);
				}
			}
			message.append(System.getProperty("line.separator"));
			return message.toString();
		}
	}

	/**
	 * Console-only form. It passes no file name, so only the first call for a given logger name
	 * has any effect.
	 */
	Logger getLogger(String loggerName) {
		return getLogger(loggerName, null, true);
	}

	/**
	 * Adds handlers depending on how many the named logger already has. With none, it stops parent
	 * handlers, adds a console handler at INFO and lets the logger pass ALL. With exactly one
	 * handler and a file name, it adds a file handler at FINE; append rotates over 10 files of
	 * 10,000,000 bytes, otherwise one file is overwritten. Any other count leaves the logger
	 * unchanged, so a first call with a file name yields no file handler. Synchronized so
	 * concurrent callers cannot both see zero handlers.
	 */
	synchronized Logger getLogger(String loggerName,String fileName,  boolean append) {
		Logger logger = null;
		boolean isFileHandlerPresent = false;
		try{
			logger = Logger.getLogger( loggerName);
			int handlers = logger.getHandlers().length;
			if(handlers == 0) {
				logger.setUseParentHandlers(false);
				ConsoleHandler consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(Level.INFO);
				consoleHandler.setFormatter(new ConsoleFormatter());
				logger.addHandler(consoleHandler);
				logger.setLevel( Level.ALL );
			} else if(handlers == 1 && fileName != null) {
				FileHandler fileHandler = append? new FileHandler( fileName, 10000000, 10, append) : new FileHandler( fileName);
				fileHandler.setLevel(Level.FINE);
				fileHandler.setFormatter(new FileFormatter());
				logger.addHandler(fileHandler);
				isFileHandlerPresent = true;
			}
			// Upgrade file handlers are attached only in the call that has just added a file
			// handler. Both logs then receive the same records.
			if(isUpgrade && upgradeLogger != null && isFileHandlerPresent) {
				for (Handler handler : upgradeLogger.getHandlers()) {
					if(handler instanceof FileHandler) {
						logger.addHandler(handler);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return logger;
	}

    /**
     * Reads the schema text line by line. Each create table line adds its name to allTablesList;
     * e.g. create table Alert(ID int) adds Alert. A line that is exactly <STATS> or <STRING>
     * starts a block read up to its closing tag. The block's trimmed lines are joined, cut to
     * start at the first parenthesis, and stored under STATSDATA_FIELDS or STRINGDATA_FIELDS. Any
     * failure becomes a BackupException.
     */
    Map getTablesFromDataBaseSchema(String fileName, Set allTablesList) throws BackupException {
		BufferedReader reader = null;
		try {
			String line = null;
			Map dynTableDefn = new HashMap();
			reader = new BufferedReader(new FileReader(fileName));

			while( (line = reader.readLine()) != null) {
				line = line.trim();
				if(line.toLowerCase().startsWith("create table")) {
					StringTokenizer tok = new StringTokenizer(line);
					// Skips the words create and table. The third token is the table name,
					// possibly with ( attached.
					tok.nextToken();
					tok.nextToken();
					String nameToken = tok.nextToken();
					int index = nameToken.indexOf("(");
					if(index != -1) {
						nameToken = nameToken.substring(0,index);
					}
					allTablesList.add(nameToken);
				}
				else if( line.equals("<STATS>") || line.equals("<STRING>")) {
					String line1 = "";
					String tableDefn = "";

					// From <STATS>, the id becomes STATSDATA_FIELDS and the end tag becomes
					// </STATS>.
					String id = line.substring(1,line.length()-1)+"DATA_FIELDS";
					String endTag = "</"+line.substring(1);
					// readLine returns null at end of file. A block without its end tag therefore
					// throws here, and the error surfaces as the BackupException below.
					while( !(line1 = reader.readLine()).equals(endTag)) {
						tableDefn = tableDefn + line1.trim();
					}
					int index = tableDefn.indexOf("(");
					if(index != -1) {
						tableDefn = tableDefn.substring(index);
					}
					dynTableDefn.put(id,tableDefn);
				}
			}

			logger.log(Level.FINER, "Tables list after read from DatabaseSchema.conf file :" + allTablesList);
			logger.log(Level.FINER, "Dynamic tables definitions map  :" + dynTableDefn);

			return dynTableDefn;
		} catch (Exception ex) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.schemareadfailed"), ex);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
				logger.log(Level.FINE, "Exception while closing file reader.", ex);
			}
		}
	}

	/**
	 * Fills tableProps with one Properties per table whose columns value is a comma list in
	 * data-dictionary order, e.g. columns=ID,NAME,TYPE. A null or empty tablesList means every
	 * table. An existing entry for the same table is replaced. Parse errors are printed, and
	 * tableProps keeps whatever it already held.
	 */
	private void getColumnAlteredTableDetails(String fileName, Set tablesList, Properties tableProps) {
		try {
			List<TableDefinition> list = getDataDictionary(new File(fileName).toURL()).getTableDefinitions();
			StringBuilder sb =null;
			Properties props = null;
			List<String> columnNames = null;
			String tableName = null;
			for (TableDefinition tableDefn : list) {
				tableName = tableDefn.getTableName();
				if(tablesList!=null && tablesList.size() != 0 && !tablesList.contains(tableName)) {
					continue;
				}
				columnNames = tableDefn.getColumnNames();

				sb = new StringBuilder();
				for (String columnName : columnNames) {
					sb.append(columnName).append(",");
				}
				props = new Properties();
				props.setProperty("columns", sb.deleteCharAt(sb.length() - 1).toString());
				tableProps.put(tableName, props);
			}
			logger.log(Level.FINER, "Tables after read from data-dictionary.xml file : " + tablesList);
		} catch (Exception ex) {
		  ex.printStackTrace();
	  }
	}
	/**
	 * Picks table names that start with STATSDATA or STRINGDATA in any case, followed directly by
	 * a digit, e.g. StatsData12_3. Each is added to dynamicTablesList and mapped to the definition
	 * that getTablesFromDataBaseSchema stored under STATSDATA_FIELDS or STRINGDATA_FIELDS. A kind
	 * with no stored definition maps to null. Returns the name-to-definition map.
	 */
	Map getDynamicTablesFromDB(List<String> allTablesFromDB, Set dynamicTablesList, Map<String, String> tableDef) throws BackupException {
		try {
			HashMap tableToSchemaMap = new HashMap();

			Pattern p = Pattern.compile("^(?:(STATSDATA|STRINGDATA)\\d.*).*$", Pattern.CASE_INSENSITIVE);
			Matcher m = null;
			for (String tableName : allTablesFromDB) {
				if ((m = p.matcher(tableName)).matches()) {
					tableToSchemaMap.put(tableName, tableDef.get(m.group(1).toUpperCase()+"_FIELDS"));
					dynamicTablesList.add(tableName);
				}
			}

			logger.log(Level.FINER, "Tables from DB : " + allTablesFromDB);

			logger.log(Level.FINER, "Tables list after dynamic tables are read from DB : " + dynamicTablesList);

			return tableToSchemaMap;
		} catch (Exception ex) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.dynamictablesreadfailed"), ex);
		}
	}

	/**
	 * prop must carry Sets under tablesList and dynTables. Writes a properties file where TABLES
	 * holds the non-dynamic names, each followed by a comma (e.g. A,B,), and DYNAMIC_TABLES holds
	 * the dynamic names in the same form. Empty sets give empty values. The File is recorded in
	 * prop under tablesTxtFile before the write, so it is present even if writing fails.
	 */
	void writeTableNamesToFile(String fileName, Properties prop) throws Exception {
		FileOutputStream fos = null;
		try {
			Set<String> allTablesList = (Set) prop.get("tablesList");
			Set<String> dynamicTablesList = (Set) prop.get("dynTables");

			Properties tables = new Properties();
			StringBuilder sb = new StringBuilder();
			for (String tableName: allTablesList) {
				if(!dynamicTablesList.contains(tableName)){
					sb.append(tableName).append(",");
				}
			}

	        tables.setProperty("TABLES", sb.toString());

			sb = new StringBuilder();
	        for(String tableName: dynamicTablesList){
	        	sb.append(tableName).append(",");
	        }

	        tables.setProperty("DYNAMIC_TABLES", sb.toString());

	        File file = new File(fileName);
	        prop.put("tablesTxtFile",file);

			fos = new FileOutputStream(fileName);
			tables.store(fos, "TABLES LIST");

		} catch (Exception ex) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createtxtfilefailed"), ex);
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Writes a DYNAMIC-TABLES root with a DATABASE child named after dbServerName. It then adds
	 * one TABLE child per map entry, carrying Name and Fields attributes. Any failure becomes a
	 * BackupException.
	 */
	void writeDynTablesToXml(String xmlFileName, Map<String, String> dynamicTablesMap,  String dbServerName) throws BackupException {
		try {
			XMLNode rootNode = new XMLNode();
			rootNode.setNodeName("DYNAMIC-TABLES");
			rootNode.setNodeType(1);

			XMLNode dbnode = new XMLNode();
			dbnode.setNodeType(1);
			dbnode.setNodeName("DATABASE");
			dbnode.setAttribute("Name", dbServerName);
			rootNode.addChildNode(dbnode);

			for (String tableName : dynamicTablesMap.keySet()) {
				String fields = dynamicTablesMap.get(tableName);
				XMLNode node = new XMLNode();
				node.setNodeType(1);
				node.setNodeName("TABLE");
				node.setAttribute("Name", tableName);
				node.setAttribute("Fields", fields);
				rootNode.addChildNode(node);
			}

			new XMLDataWriter(xmlFileName, rootNode);
		}
		catch (Exception ex) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.dynamictableswritefailed"), ex);
		}
	}

	/**
	 * Removes from tablesList every name that has no case-insensitive match in allTablesFromDB. It
	 * iterates a clone, because removing from the set being iterated would throw. The cast means
	 * tablesList must be a HashSet or a subclass of it. With throwException set, the first missing
	 * table is removed and a BackupException naming it is thrown. Otherwise each missing table is
	 * logged and skipped.
	 */
	void checkTablesinDB (ArrayList<String> allTablesFromDB, Set<String> tablesList, boolean throwException) throws Exception {
		Set<String> cloneSet = (HashSet<String>)((HashSet<String>)tablesList).clone();
		for(String tableName : cloneSet) {
			boolean isExists = false;
			for(String tblName : allTablesFromDB) {
				if(tableName.equalsIgnoreCase(tblName)) {
					isExists = true;
					break;
				}
			}
			if(!isExists) {
				tablesList.remove(tableName);
				if(throwException) {
					throw new BackupException(MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.tablenotexists"),tableName));
				}
				logger.log(Level.FINER, "\n" + tableName + " table does not exits in DB. Skipping table backup.");
			}
		}
	}

	/**
	 * Points server.home, server.dir and server.conf at the working directory before the
	 * persistence layer loads. A restore only loads configuration and DB params and then starts
	 * the bundled PostgreSQL. Otherwise full persistence initialization runs from conf.
	 */
	private void initializePersistence(boolean isRestore) throws Exception {
		String serverHome = System.getProperty("user.dir");
		System.setProperty("server.home", serverHome);
		System.setProperty("server.dir", serverHome);
		System.setProperty("server.conf", serverHome + "/conf");

		if (isRestore) {
			PersistenceInitializer.loadPersistenceConfigurations();
			PersistenceInitializer.loadDBParams();
			startDBServerForRestore();
		}
		else {
			PersistenceInitializer.initialize(System.getProperty("server.conf"));
		}
	}

	/**
	 * For PostgreSQL only, launches the start script with the pgsql home and configured port, and
	 * returns without waiting. When localhost resolves to an IPv6 address, ::1/128 is granted
	 * access first. Windows runs startPgSQL through cmd /c with backslashed paths. SunOS, Linux
	 * and mac use sh startPgSQL.sh. Errors are printed, not thrown.
	 */
	private void startDBServerForRestore()
	{
		try {
			DBParamsParser dbpp = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			int dbPort = dbpp.getPort();
			List<String> command = new ArrayList<String>();
			String serverHome = System.getProperty("server.home");
			if(ITOMDBParamUtil.getInstance().isPgSQL())
			{
				String pgsqlhome = System.getProperty("server.home") +File.separator+"pgsql";

				InetAddress address = InetAddress.getByName("localhost");
				if(address instanceof Inet6Address) { PostgresConfUtil.grantAccessForHost("::1/128", false);}
				String pgsqlhometmp = pgsqlhome.replace('/','\\');
				if(System.getProperty("os.name").toLowerCase().startsWith("windows")) {
					command.add(FileConstants.WIN_SYS_ROOT+"cmd");
					command.add("/c");
					command.add(serverHome+"\\bin\\startPgSQL");
					command.add(pgsqlhometmp);
					command.add(String.valueOf(dbPort));
				}
				else if(System.getProperty("os.name").equals("SunOS")|| System.getProperty("os.name").startsWith("Linux") || System.getProperty("os.name").toLowerCase().startsWith("mac")) {
					command.add("sh");
					command.add(serverHome+"/bin/startPgSQL.sh");
					command.add(pgsqlhome);
					command.add(String.valueOf(dbPort));
				}
				new ProcessBuilder(command).start();
			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}
	}

	void startDBServer(String url) throws Exception {
		startDBServer(url, false );
	}

	/**
	 * Initializes persistence, then runs CreateWebNmsDB with NMS_HOME, URL, CREATE_DB and EXIT as
	 * name-value pairs, and checks its static isDemonstarted flag. A failed start raises
	 * RestoreException. During upgrade, messages are logged at FINE, below the console handler's
	 * INFO level, so they reach only a file log.
	 */
	void startDBServer(String url, boolean isRestore) throws Exception {
		if(isUpgrade){
			logger.log(Level.FINE, "\nPlease wait ! Trying to start database server .....");
		} else{
			logger.log(Level.INFO, "\nPlease wait ! Trying to start database server .....");
		}
		initializePersistence(isRestore);
		CreateWebNmsDB.main(new String[]{"NMS_HOME", ".", "URL",url,"CREATE_DB","true", "EXIT","false"});
		if(!CreateWebNmsDB.isDemonstarted) {
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.dbstartfailed"));
		}
		if(isUpgrade){
			logger.log(Level.FINE, "Successfully started database server.");
		} else{
			logger.log(Level.INFO, "Successfully started database server.");
		}
	}

	/**
	 * Stops the server through CreateWebNmsDB.stopPgsqld, with the same FINE or INFO logging split
	 * as startDBServer.
	 */
	void stopDBServer(String dbServerName) throws Exception {
		if(isUpgrade){
			logger.log(Level.FINE, "\nPlease wait ! Trying to stop database server .....");
		} else {
			logger.log(Level.INFO, "\nPlease wait ! Trying to stop database server .....");
		}
		CreateWebNmsDB.stopPgsqld();

		if(isUpgrade) {
			logger.log(Level.FINE, "Successfully stopped database server.");
		} else {
			logger.log(Level.INFO, "Successfully stopped database server.");
		}
	}

	Long getSQLVersion(Properties dbProps) {
		Statement stmt = null;
		ResultSet rs = null;
		Long sqlVersion = 0L;
		Connection conn = null;

		try {
			conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);

			stmt = conn.createStatement();
			rs = stmt.executeQuery("select @@MICROSOFTVERSION / POWER(2,24) as sqlVersion");

			if (rs.next()) {
				sqlVersion = rs.getLong("sqlVersion");
			}
		} catch (Exception ex) {
            ex.printStackTrace();
			logger.log(Level.INFO, "*" + NmsUtil.GetString("dbmaintanence.backup.getdbconnectionfailed") + " *"); //No I18N
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}
		}

		return sqlVersion;
	}

	/**
	 * Looks only at the newest row by ID whose BUILD_TYPE is not QPPM. The result is false when
	 * that row's STATUS is not SUCCESS, ignoring case. No rows, or any error, gives true.
	 */
	boolean isPreviousUpgradeSuccess(Properties dbProps) {
		Statement stmt = null;
		ResultSet rs = null;

		Connection conn = null;
		boolean previousUpgradeSuccess = true;
		try {
			conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);

			String upgradeStatusQry = "SELECT STATUS FROM InstalledPatchDetails WHERE BUILD_TYPE !='QPPM' ORDER BY ID DESC";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(upgradeStatusQry);
			if (rs.next() && ! "SUCCESS".equalsIgnoreCase(rs.getString("STATUS"))) {
				previousUpgradeSuccess = false;
			}
		} catch (Exception ex) {
            ex.printStackTrace();
			logger.log(Level.INFO, "*" + NmsUtil.GetString("dbmaintanence.backup.getdbconnectionfailed") + " *"); //No I18N
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}
		}

		return previousUpgradeSuccess;
	}

	/**
	 * Reads PROPVAL for SQL_VERSION from SYSTEMSETTINGS as a long. A missing row, a non-numeric
	 * value or any error gives 0.
	 */
	Long getInitialSQLversion(Properties dbProps) {
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		Long sqlVersion = 0L;

		try {
			conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);

			String sqlVersionQry = "SELECT PROPVAL FROM SYSTEMSETTINGS WHERE PROPNAME = 'SQL_VERSION'";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlVersionQry);

			if (rs.next()) {
				sqlVersion = Long.parseLong(rs.getString("PROPVAL").trim());
			}
		} catch (Exception ex) {
            ex.printStackTrace();
			logger.log(Level.INFO, "*" + NmsUtil.GetString("dbmaintanence.backup.getdbconnectionfailed") + " *"); //No I18N
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}
		}

		return sqlVersion;
	}

	/*
	 * Update ServerRole
	 */
	void updateServerRole(Properties prop) {
		// Copies the current server role into prop under serverRole. A null role leaves prop
		// unchanged.
		String serverRole = BackupRestoreCommonUtil.getInstance().getServerRole();
		if(serverRole != null) {
			prop.setProperty("serverRole", serverRole); //No I18N
		}
	}

	/**
	 * With add true, sets prop to val in the startup properties and saves the whole set. With add
	 * false, removes prop and ignores val. Errors are only printed.
	 */
	public void updateStartupProperties(String prop, String val, boolean add) {
		try {
			StartupHandlerUtil startupHandlerUtil = StartupHandlerUtil.getInstance();
			Properties startupProperties = startupHandlerUtil.getStartupProperties();
			if(add) {
				startupProperties.setProperty(prop, val);
				startupHandlerUtil.updateStartupProperties(startupProperties);
			} else {
				startupHandlerUtil.removeStartupProperties(prop);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Probes bcp end to end. Returns true only when the bcp file is present, backupDir is an
	 * existing directory, the test command runs without an IOException, and TestBCPCmd.csv then
	 * exists in backupDir. A leftover CSV is deleted first, so an old file cannot pass the check.
	 * The new file is deleted on success. Any exception gives false.
	 */
	boolean checkBcpCmdExists(Properties dbProps, File backupDir) {
		try {
			if(!NmsUtil.isBCPFilePresent()) {
				return false;
			}
			String backupFolderPath = backupDir.getCanonicalPath();
			File backupFolder = new File(backupFolderPath);
			if(!(backupFolder.exists() && backupFolder.isDirectory())) {
				return false;
			}
			String bcpOutFilePath = backupFolderPath + fs + "TestBCPCmd.csv"; //No I18N
			File bcpOutFile = new File(bcpOutFilePath);
			if(bcpOutFile.exists()) {
				bcpOutFile.delete();
			}
			// {0} is replaced with the output file path as plain text, so quotes and braces in the
			// password or database name stay as they are.
			String bcpQuery = getTestBCPCmd(dbProps).replace("{0}", bcpOutFilePath);
			boolean result = checkBcpCmdExists(bcpQuery);
			if(!(result && bcpOutFile.exists())) {
				return false;
			}
			logger.log(Level.FINER, "TestBCPCmd Passed. File " + bcpOutFilePath + " created successfully");
			bcpOutFile.delete();
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Only an IOException, such as a failure to start the executable, counts as bcp missing. Other
	 * exceptions and a nonzero exit still return true, and the caller's output-file check decides.
	 */
	private boolean checkBcpCmdExists(String bcpQuery) {
		boolean isExists = true;
		try {
			String output = executeCommand(bcpQuery).getProperty("output");
			logger.log(Level.FINER, "bcp command output :"+ output);
		}
		catch(Exception ex) {
			if(ex instanceof IOException) {
				isExists = false;
			}
		}
		return isExists;
	}

	/**
	 * Builds a bcp queryout command that writes SELECT CURRENT_TIMESTAMP to the {0} placeholder.
	 * On Azure the database goes in -d instead of a use prefix. On Windows the parts are separated
	 * by spaces with the query quoted, and -T replaces -U/-P when a domain or gMSA is set.
	 * Elsewhere each argument is followed by </EOP>, the separator executeCommand splits on, so
	 * the query's spaces stay inside one argument. There, only a domain switches to -T.
	 */
	private String getTestBCPCmd(Properties dbProps) {
		StringBuilder sb = new StringBuilder();
		String domainName = "";
		if(dbProps.getProperty("domainName") != null) {
			domainName = dbProps.getProperty("domainName");
		}
		boolean isGMSAAuthType = (dbProps.getProperty("isGMSAAuthType") != null) && (dbProps.getProperty("isGMSAAuthType").equalsIgnoreCase("true"));
		boolean isAzureDB = BackupRestoreCommonUtil.getInstance().isAzureDB(dbProps);
		String testQuery = isAzureDB ? "SELECT CURRENT_TIMESTAMP" : "use " + dbProps.getProperty("dbName") + "; SELECT CURRENT_TIMESTAMP";

		if(System.getProperty("os.name").toLowerCase().contains("windows")) { //No I18N
			String dbNameParam = isAzureDB ? " -d " + dbProps.getProperty("dbName") : "";
			if(domainName.equals("") && !isGMSAAuthType) {
				sb.append(FileConstants.BCP_EXECUTABLE + " \"").append(testQuery).append("\" queryout \"{0}\" -S ")
				.append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port"))
				.append(dbNameParam)
				.append(" -U ").append(dbProps.getProperty("userName"))//No i18N
				.append(" -P ").append(dbProps.getProperty("passwordForBCP"))
				.append(" -c"); // No I18N
			} else {
				sb.append(FileConstants.BCP_EXECUTABLE + " \"").append(testQuery).append("\" queryout \"{0}\" -S ")
				.append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port"))
				.append(dbNameParam)
				.append(" -T") // No I18N
				.append(" -c"); // No I18N
			}
			// The encryption switch is appended last, and only when one is returned.
			String encryptParam = ExePpmCommonUtil.getInstance().getValidatedBcpEncryptParam();
			if(encryptParam != null) {
				sb.append(" ").append(encryptParam);
			}
		}
		else {
			String endTag = "</EOP>";
			sb.append(FileConstants.BCP_EXECUTABLE).append(endTag).append(testQuery).append(endTag)
			.append("queryout").append(endTag)
			.append("{0}").append(endTag)
			.append("-S").append(endTag).append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port")).append(endTag);

			if(isAzureDB) {
				sb.append("-d").append(endTag).append(dbProps.getProperty("dbName")).append(endTag);
			}

			if(domainName.equals("")) {
				sb.append("-U").append(endTag).append(dbProps.getProperty("userName")).append(endTag)//No i18N
				.append("-P").append(endTag)
				.append(dbProps.getProperty("passwordForBCP")).append(endTag);
			} else {
				sb.append("-T").append(endTag);
			}
			sb.append("-c"); // No I18N
			String encryptParam = ExePpmCommonUtil.getInstance().getValidatedBcpEncryptParam();
			if(encryptParam != null) {
				sb.append(endTag).append(encryptParam);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs command in the working directory. On Windows it is split on single spaces; elsewhere it
	 * is split on </EOP>, matching how getTestBCPCmd joins its parts.
	 */
	Properties executeCommand(String command) throws Exception {
		if(System.getProperty("os.name").toLowerCase().contains("windows")){ //No I18N
			return executeCommand(command.split(" "));
		} else {
			return executeCommand(command.split("</EOP>"));
		}
	}

	private Properties executeCommand(String[] cmdArr) throws Exception {
		return new ExecuteCommand().executeCommand(cmdArr,".",null);
	}

	/**
	 * Same as the private form, but the given variables are added on top of the inherited
	 * environment.
	 */
	Properties executeCommand(String[] cmdArr,Map<String, String> environmentVariables) throws Exception {
		return new ExecuteCommand().executeCommand(cmdArr,".",environmentVariables);
	}

	private class ExecuteCommand {
		/**
		 * Runs the command with stderr merged into stdout, so one reader drains both, and closes
		 * stdin at once so the child sees end of input. A listener thread collects output while
		 * this thread waits for exit. exitCode is stored with put as an Integer, so read it with
		 * get: getProperty returns null for non-String values. The process is destroyed in finally
		 * in every case.
		 */
		Properties executeCommand(String[] cmdArr,String execDir,Map<String, String> environmentVariables) throws Exception {
			Process p = null;
			try {
				Properties prop = new Properties();
			   ProcessBuilder pb = new ProcessBuilder(cmdArr);
			   pb.redirectErrorStream(true);
			   if(environmentVariables != null) {
					pb.environment().putAll(environmentVariables);
			   }
			   pb.directory(new File(execDir));
			   p = pb.start();
			   p.getOutputStream().close();
			   StringBuilder sb = new StringBuilder();
			   CommandOutputListener col = new CommandOutputListener(p,sb);
			   col.start();
			   prop.put("exitCode", p.waitFor());
			   // The listener may still be reading the last of the output when the process ends.
			   col.join(5000);
	           prop.setProperty("output", sb.toString().trim());
			   // If the listener is still reading after 5 seconds, it is interrupted. The output
			   // value already holds what was read up to then.
			   if(col.isAlive()) {
				   col.interrupt();
			   }
			   return prop;
			} finally {
				if(p != null) {
					p.destroy();
				}
			}
		}

		/**
		 * Reads the merged output as UTF-8 and joins lines with \n, with no trailing newline.
		 * Errors are logged at FINE, and the text collected so far remains in sb.
		 */
		private class CommandOutputListener extends Thread {
			Process p;
			StringBuilder sb;

			public CommandOutputListener(Process p,StringBuilder sb) {
				this.p = p;
				this.sb = sb;
			}

			public void run() {
				Scanner s = null;
				try {
					s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));
					if(s.hasNextLine()) {
						sb.append(s.nextLine());
					}
					while(s.hasNextLine()) {
						sb.append("\n").append(s.nextLine());
					}
				} catch(Exception ex) {
					logger.log(Level.FINE, "Exception while reading output for the command.",ex);
				} finally {
					try {
						if(s != null) {
							s.close();
						}
					} catch(Exception ex) {
						logger.log(Level.FINE, "Exception while closing Scanner.",ex);
					}
				}
			}
		}
	}

	/**
	 * Lists tables from TableDetails in TABLE_ORDER. It leaves out lookup tables named in
	 * FAMetaTable, template tables, and any table ending in MetaTable other than MetaTable and
	 * ConfMetaTable. ISTEMPLATE is compared with 'f' on POSTGRESQL and with 0 elsewhere. A
	 * LinkedHashSet keeps the order. Any failure, such as a database without TableDetails, returns
	 * an empty or partial set.
	 */
	Set getAllMickyTables(Connection conn, String dbServerName) throws BackupException {
		Set tablesList = new LinkedHashSet();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try
		{
			StringBuilder query = new StringBuilder("select TABLE_NAME from TableDetails where TABLE_NAME NOT IN ( select LOOKUP_TABLENAME from FAMetaTable) AND"); // No I18N
			if(dbServerName.equals("POSTGRESQL")){
				query.append(" ISTEMPLATE='f' ");
			}
			else{
				query.append(" ISTEMPLATE=0 ");
			}
			query.append("AND TABLE_NAME NOT IN (select TABLE_NAME from TableDetails where TABLE_NAME LIKE '%MetaTable' AND TABLE_NAME NOT IN ('MetaTable','ConfMetaTable')) ORDER BY TABLE_ORDER"); // No I18N
			stmt = conn.prepareStatement(query.toString());
			rs = stmt.executeQuery();
			while(rs.next()){
				tablesList.add(rs.getString(1));
			}
		} catch(Exception ex){
			logger.log(Level.FINE, "\n New database. So TableDetails table does not exits in DB.", ex);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			} catch(SQLException ex) {
				logger.log(Level.FINE,"Exception while closing result set.", ex );
			}
		}
		return tablesList;
	}

	/**
	 * Derives dynamic table names from MetaTable rows into dynamicTablesList, and the order of the
	 * checks matters. Examples: STATSDATA_HOURLY with A gives A; IfRaw with A gives IFRAW_A;
	 * IfHCHourly with A gives IFHCHOURLYRATE_A and IFHCHOURLYSUM_A. An archive name starting with
	 * its lookup name (case-sensitive) is kept as is. Otherwise lookup and archive are joined,
	 * e.g. Foo and 7 give Foo7. Errors are printed, and names added earlier stay.
	 */
	void getDynamicTablesFromMetaTableNew(Connection conn,Set dynamicTablesList) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String query = "select archivetablename,lookuptablename from MetaTable";
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			String dynamicTableName = null;
			while(rs.next()) {
				String lookupTable=rs.getString(2);
				String archiveTableName=rs.getString(1);
				if(lookupTable.startsWith("STATSDATA_HOURLY")){
					dynamicTableName=archiveTableName;
					dynamicTablesList.add(dynamicTableName);
				}else if(lookupTable.matches("(?i)IfRaw|IfHCRaw|IfHCExtRaw")) {
					lookupTable = lookupTable.toUpperCase();
					dynamicTableName = lookupTable+"_"+archiveTableName;
					dynamicTablesList.add(dynamicTableName);
				}else if(lookupTable.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily|IfHCExtHourly|IfHCExtDaily")){
					lookupTable = lookupTable.toUpperCase();
						dynamicTableName = lookupTable+"RATE_"+archiveTableName;
						dynamicTablesList.add(dynamicTableName);
						dynamicTableName = lookupTable+"SUM_"+archiveTableName;
						dynamicTablesList.add(dynamicTableName);
				}else if(archiveTableName.startsWith(lookupTable)) {
						dynamicTableName=archiveTableName;
						dynamicTablesList.add(dynamicTableName);
				} else {
					dynamicTableName = lookupTable+archiveTableName;
					dynamicTablesList.add(dynamicTableName);
				}
			}
			logger.log(Level.FINER, "Tables list after read dynamic tables from metatable :" + dynamicTablesList);
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}catch(SQLException ex) {
				ex.printStackTrace();
				logger.log(Level.FINE, "Exception while closing result set.", ex);
			}
		}
	}

	/**
	 * For each archive table behind the four stats lookup tables, trimInstanceName shortens
	 * INSTANCE values longer than 255 characters. Errors are printed. Tables already trimmed
	 * before an error keep their changes.
	 */
	void doInstanceTrimInStatsTable(Connection conn,String dbType) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String query = "select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME IN ('STATSDATA_HOURLY','STATSDATA_DAILY','StatsdataSumHourly','StatsdataSumDaily')";
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			while(rs.next()) {
				trimInstanceName(rs.getString(1).trim(),conn,dbType);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}catch(SQLException ex) {
				logger.log(Level.FINE, "Exception while closing result set.", ex);
			}
		}
	}

	/**
	 * Table names cannot be bound as parameters, so the name must match a letter, then letters,
	 * digits or underscores, before it is joined into SQL. A name that fails this is logged and
	 * skipped. Rows are updated only when IsInstanceLengthExceeded finds some.
	 */
	private void trimInstanceName(String tableName,Connection conn,String dbType) throws Exception {
		PreparedStatement stmt = null;
		try {
			if(Pattern.matches("^[a-zA-Z]+[a-zA-Z0-9_]*$", tableName)){
				if(IsInstanceLengthExceeded(tableName,conn,dbType)) {
					String query = "";
					if(dbType.equals("POSTGRESQL")) {
						// Keeps the first 100 characters, adds ..., then appends the tail from
						// position LENGTH-151. For a 300-character value that is 100 + 3 +
						// characters 149 to 300 (152 characters), so 255 in all. Rows are matched
						// back by POLLID, INSTANCE and TTIME.
						query = "UPDATE "+tableName+" SET INSTANCE=CONCAT(SUBSTRING(temp.INSTANCE FROM 1 FOR 100),'...',SUBSTRING(temp.INSTANCE FROM LENGTH(temp.INSTANCE)-151 FOR LENGTH(temp.INSTANCE))) FROM (SELECT POLLID,INSTANCE,TTIME from "+tableName+" WHERE LENGTH(INSTANCE) > 255) as temp WHERE "+tableName+".POLLID=temp.POLLID and "+tableName+".INSTANCE=temp.INSTANCE and "+tableName+".TTIME=temp.TTIME";
					} else {
						// Applies the same trim for SQL Server, using + for concatenation and LEN.
						// SUBSTRING's third argument there is a length, and LEN(INSTANCE) is
						// always enough to reach the end.
						query = "UPDATE "+tableName+" SET INSTANCE=SUBSTRING(temp.INSTANCE,1,100)+'...'+SUBSTRING(temp.INSTANCE,LEN(temp.INSTANCE)-151,LEN(temp.INSTANCE)) FROM (SELECT POLLID,INSTANCE,TTIME from "+tableName+" WHERE LEN(INSTANCE) > 255) as temp WHERE "+tableName+".POLLID=temp.POLLID and "+tableName+".INSTANCE=temp.INSTANCE and "+tableName+".TTIME=temp.TTIME";//No i18N
					}
					stmt = conn.prepareStatement(query);
					stmt.executeUpdate();
					logger.log(Level.FINER, "Instance name successfully trimed for the table :"+tableName);
				}
			} else {
				logger.log(Level.SEVERE, "BackupDBUtil.trimInstanceName() Invalid table name : "+tableName);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch(SQLException ex) {
				logger.log(Level.FINE, "Exception while closing result set.", ex);
			}
		}
	}

	/**
	 * True only when the count of rows with INSTANCE longer than 255 is above 0. An invalid name
	 * or any error gives false.
	 */
	private boolean IsInstanceLengthExceeded(String tableName,Connection conn,String dbType) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if(Pattern.matches("^[a-zA-Z]+[a-zA-Z0-9_]*$", tableName)){
				String query = "";
				if(dbType.equals("POSTGRESQL")) {
					query = "select count(*) as datalength from "+tableName+" WHERE LENGTH(INSTANCE) > 255";
				} else {
					query = "SELECT count(*) as datalength from "+tableName+" WHERE LEN(INSTANCE) > 255";
				}
				stmt = conn.prepareStatement(query);
				rs = stmt.executeQuery();
				if(rs.next()) {
					int count = Integer.parseInt(rs.getString(1).trim());
					if(count > 0) {
						return true;
					}
				}
			} else {
				logger.log(Level.SEVERE, "BackupDBUtil.IsInstanceLengthExceeded() Invalid table name : "+tableName);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
				try {
					if(rs != null) {  rs.close();}
					if(stmt != null) {  stmt.close();}
				} catch(SQLException ex) {
					logger.log(Level.FINE, "Exception while closing result set.", ex);
				}
			}
		return false;
	}

	/**
	 * Builds a columns entry for each table in mickeyTableList. Column lists from the three
	 * data-dictionary files are loaded first, later files replacing earlier ones for the same
	 * table. A table found there takes that list. Otherwise the metadata definition's columns are
	 * joined with commas. Any exception ends the loop, and entries added before it stay in the
	 * map.
	 */
	Map getAllMickyTablesColumns(Connection connection, List<String> mickeyTableList) {
		Map<String, Properties> tableColumnMap = new HashMap<>();
		try{
			Properties tableProps = new Properties();
			getColumnAlteredTableDetails(FileConstants.NCM_DATA_DICTIONARY_XML, null, tableProps);
			getColumnAlteredTableDetails(FileConstants.DATA_DICTIONARY_XML, null, tableProps);
			getColumnAlteredTableDetails(FileConstants.AUTH_DATA_DICTIONARY_XML, null, tableProps);
			for (String table : mickeyTableList) {
				TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(table);
				List<String> list = tableDefn.getColumnNames();
				Properties prop = new Properties();
				if (tableProps.containsKey(table)) {
					Properties ddTableProps = (Properties) tableProps.get(table);
					if (ddTableProps != null) {
						prop.put("columns", ddTableProps.get("columns"));
						tableColumnMap.put(table, prop);
						continue;
					}
				}
				prop.put("columns", StringUtils.join(list.toArray(new String[list.size()]), ","));
				tableColumnMap.put(table, prop);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return tableColumnMap;
	}

	/**
	 * Outside upgrade, exports CFColumnList and CFTableList rows, when any exist, as
	 * CustomColumnDetails.xml and CustomTableDetails.xml in a conf subdirectory of baseDirectory.
	 * The files are recorded in prop as oputilsCustomColumns and oputilsCustomTables. An empty
	 * table produces neither a file nor a prop key. Errors are logged as warnings.
	 */
	void createOpUtilsCustomFieldsToXml(Properties prop, String baseDirectory) {
		try {
			if(isUpgrade) {
				logger.log(Level.FINE,"Skipping OpUtils custom fields creation during upgrade. As it is required only for full backup.");
				return;
			}
			DataObject dataObj = DataAccess.get("CFColumnList", (Criteria) null);
			if(dataObj.size("CFColumnList") > 0) {
				File f = new File(baseDirectory+fs+"conf"+fs+"OpUtils");
				if(!f.exists()) {  f.mkdirs();  }
				f = new File(baseDirectory+fs+"conf"+fs+"OpUtils"+fs+"CustomColumnDetails.xml");
				Do2XmlConverter.transform(dataObj, f.getAbsolutePath(),true);
				prop.put("oputilsCustomColumns", f);
			}
			dataObj = DataAccess.get("CFTableList", (Criteria) null);
			if(dataObj.size("CFTableList") > 0) {
				File f = new File(baseDirectory+fs+"conf"+fs+"OpUtils");
				if(!f.exists()) {  f.mkdirs();  }
				f = new File(baseDirectory+fs+"conf"+fs+"OpUtils"+fs+"CustomTableDetails.xml");
				Do2XmlConverter.transform(dataObj, f.getAbsolutePath(),true);
				prop.put("oputilsCustomTables", f);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception in  createOpUtilsCustomFieldsToXml method",ex);
		}
	}

	/**
	 * Checks the characters with the shared query validator, using a config whose extra
	 * whitelisted comment list holds a single space.
	 */
	boolean isValidTableName(String tableName) {
		QueryValidatorConfig config = new QueryValidatorConfig.Builder()
			    .setAddnlWhiteListedComments(Arrays.asList(" "))
			    .build();
		return QueryValidatorUtil.getInstance().isValidCharacter(tableName, config);
	}

	/**
	 * fields must start with ( and end with ), the table name may hold no parentheses, and both
	 * must pass isValidTableName. After that, nesting depth may return to zero only at the last
	 * character, so the definition is a single parenthesized group. E.g. (ID int, NAME
	 * varchar(50)) passes, while (ID int)(x) fails because depth reaches zero at index 7.
	 */
	boolean isValidTableNameAndFields(String tableName, String fields) {
		try {
			if(tableName == null || fields == null || tableName.indexOf("(") != -1 || tableName.indexOf(")") != -1 || !(fields.startsWith("(") && fields.endsWith(")"))) {
				return false;
			}
			if(isValidTableName(tableName) && isValidTableName(fields)) {
				int count = 0;
				char[] array = fields.toCharArray();
				int length = array.length;
				for(int i = 0; i < length; i++) {
					if (array[i] == '(') {
						count++;
					} else if (array[i] == ')') {
						count--;
						if(count == 0 && i != length - 1) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}catch (Exception ex) {
		   ex.printStackTrace();
		   return false;
	   }
   }

	/**
	 * Adds one UpgradeBackupDetails row with the zip password and the current time. Returns the
	 * row's ID as it stands after DataAccess.add. Failures become a BackupException with the
	 * create-zip message.
	 */
	String storeBackupDetails(String zipPassword ) throws Exception {
		try {
			Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
			Row backupTableRow = new Row("UpgradeBackupDetails");  //NO I18N
			backupTableRow.set("BACKUP_PASSWORD", zipPassword);  //NO I18N
			backupTableRow.set("LAST_UPDATED", currentTimeStamp);  //NO I18N
			DataObject dObj = new WritableDataObject();
			dObj.addRow(backupTableRow);
			DataAccess.add(dObj);
			return backupTableRow.get("ID").toString();
		} catch (Exception ex) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"), ex);
		}
	}

	/**
	 * Copies byte by byte, creating missing parent directories first. An existing destination is
	 * overwritten. Read or write errors become a BackupException.
	 */
	void copyFile(String source, String destination) throws Exception {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		File destFile = new File(destination);

		if (destFile.getParentFile() != null) {
			destFile.getParentFile().mkdirs();
		}

		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(destination);

			int c;
			while ((c = fis.read()) != -1) {
				fos.write(c);
			}
		} catch (Exception e) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"), e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				logger.log(Level.FINE, "Exception while closing fis (or) fos in copyFile().", e);
			}
		}
	}

	/**
	 * Loads conf/system_properties.conf under rootDir and returns it, or null when the file is
	 * absent. On a later error the partly loaded set is returned. The trust store, and the key
	 * store if given, are set as system properties only when a trust store is named. Certificate
	 * passwords and the BCFKS keystore type are set only in FIPS mode, and only when not upgrading
	 * or when BaseBuildNumber is at least 127131. During upgrade, a missing or non-numeric
	 * BaseBuildNumber throws, which is printed.
	 */
	Properties loadSystemProperties() {
		Properties result = null;
		try {
			File systemPropFile = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"system_properties.conf");
			if(systemPropFile.exists()) {
				result = new Properties();
				try (FileInputStream fis = new FileInputStream(systemPropFile)) {
					result.load(fis);
				}
				if(result.containsKey("javax.net.ssl.trustStore")) {
					System.setProperty("javax.net.ssl.trustStore", result.getProperty("javax.net.ssl.trustStore"));
					if(result.containsKey("javax.net.ssl.keyStore")) {
						System.setProperty("javax.net.ssl.keyStore",result.getProperty("javax.net.ssl.keyStore"));
					}
					if (!isUpgrade || Integer.parseInt(System.getProperty("BaseBuildNumber")) >= 127131) {
						if (OpmCommonUtil.isFIPSModeEnabled()) {
							try {
								loadCertPasswordProps();
								Security.setProperty("keystore.type", "BCFKS");
							} catch (Exception e) {
								logger.log(Level.SEVERE, "BackupDBUtil.loadSystemProperties() :: Exception while loading certificate properties.", e);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the certificate store properties file. Each password entry is split on _ into
	 * ciphertext and key, then decrypted. Returns true only when the trust store password
	 * decrypted; it then sets that password, and also the key store password when that one
	 * decrypted. A missing or empty file gives false. An entry without _ throws to the caller.
	 */
	private boolean loadCertPasswordProps() {
		File itomCertificateStoreFile = new File(FileConstants.ITOM_CERTIFICATE_STORE_PROPS);
		if (!itomCertificateStoreFile.exists()) {
			return false;
		}
		Properties itomCertificateStoreFileProps = new Properties();
		Properties itomCertificateStoreProps = new Properties();
		try (FileInputStream fis = new FileInputStream(itomCertificateStoreFile)) {
			itomCertificateStoreFileProps.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<String> certificateStoreList = Arrays.asList("javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword");
		if (itomCertificateStoreFileProps.isEmpty()) {
			return false;
		}
		for (String certificateStore : certificateStoreList) {
			String valueStr = itomCertificateStoreFileProps.getProperty(certificateStore);
			if (valueStr != null) {
				String[] value = valueStr.split("_");
				String decryptionKey = value[1];
				String cipherText = value[0];
				String plainKey = ITOMSecurityUtil.getInstance().decryptWithKey(decryptionKey, cipherText);
				if(plainKey != null) {
					itomCertificateStoreProps.setProperty(certificateStore, plainKey);
				}
			}
		}
		if (itomCertificateStoreProps.containsKey("javax.net.ssl.trustStorePassword") && itomCertificateStoreProps.getProperty("javax.net.ssl.trustStorePassword") != null) {
			System.setProperty("javax.net.ssl.trustStorePassword", itomCertificateStoreProps.getProperty("javax.net.ssl.trustStorePassword"));
			if (itomCertificateStoreProps.getProperty("javax.net.ssl.keyStorePassword") != null) {
				System.setProperty("javax.net.ssl.keyStorePassword", itomCertificateStoreProps.getProperty("javax.net.ssl.keyStorePassword"));
			}
			return true;
		}
		return false;
	}

	/**
	 * Recursively copies srcDir into dstDir, creating each destination directory with mkdir, so
	 * its parent must already exist. override decides whether existing files are replaced. A
	 * BackupException from a file copy stops the copy and is rethrown. Other exceptions, such as
	 * list returning null for a missing source, are printed, and the method returns.
	 */
	void copyDirectory(String srcDir, String dstDir, boolean override) throws BackupException {
		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		if(!destFile.exists()) {
			destFile.mkdir();
		}

		try
		{
			String srcRootDir = srcDir + File.separator;
			String destRootDir = dstDir + File.separator;
			String[] listOfFiles = srcFile.list();
			for (int j = 0; j < listOfFiles.length; j++) {
				File f = new File(srcRootDir + listOfFiles[j]);
				if (f.isDirectory()) {
					copyDirectory(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
				} else if (f.isFile()) {
					copyFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
				}
			}
		} catch(BackupException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without copying when either path is null, or when the destination exists and
	 * override is false. It also returns when the source is missing, not a regular file, or not
	 * both readable and writable. Copies in 1 KB chunks. Errors become a BackupException, and
	 * close errors are ignored.
	 */
	void copyFile(String src, String des, boolean override) throws BackupException {
		if(src == null || des == null) {
			return;
		}
		File source = new File(src);
		File dest = new File(des);

		if(!override && dest.exists()) {
			return;
		}

		if(!source.exists() || !source.isFile() || !source.canRead() || !source.canWrite()){
                        return;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0 , length);
			}
		}catch(Exception  e) {
			throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"), e);
		} finally {
			try {
				if(fis != null){ fis.close();}
				if(fos != null){ fos.flush(); fos.close();}
			} catch (Exception e1) {}
		}
	}

	public String getExtension() {
		return ".7z";
	}

	/**
	 * True when the persistence configuration sets StartDBServer to true, ignoring case. A missing
	 * value or an unparsable configuration gives false.
	 */
	public boolean isBundledPgsql() {
		boolean isBundledPGSQL = false;
		try {
			ConfigurationParser confPars = new ConfigurationParser(FileConstants.PERSISTENCE_CONF);
			isBundledPGSQL = Boolean.valueOf(confPars.getConfigurationValue("StartDBServer"));
			logger.log(Level.INFO, "isBundledPgsql : {0}", isBundledPGSQL);
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occured while parsing persistence-configuration.xml", ex);
		}
		return isBundledPGSQL;
	}

	/**
	 * Forwards progress only during a startup restore, when is.startup.backup.restore is true. The
	 * message must be non-empty and the percentage between 0 and 100 inclusive; otherwise nothing
	 * is sent. Notifier errors are logged, not thrown.
	 */
	protected void checkAndUpdateProgress(String message, int percentage) {
		boolean isRestoreDuringStartup = Boolean.getBoolean("is.startup.backup.restore");// No I18N

		try {
			if (isRestoreDuringStartup && message != null && !message.isEmpty() && percentage >= 0 && percentage <= 100) {
				Properties properties = new Properties();
				properties.setProperty("message", message);
				properties.setProperty("progress", String.valueOf(percentage));
				ITOMStartupStatusNotifier.getInstance().onMessage(properties);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "BackupDBUtil.checkAndUpdateProgress() :: Exception while updating progress ", e);
		}
	}

	/**
	 * Combines DT table details and DT column details into one DataObject and writes it as
	 * DTTableDetails.json in a schema subdirectory of conf under backupDirectory, creating that
	 * subdirectory when needed. An empty DataObject writes nothing. Any failure, including a
	 * directory that cannot be created, becomes a BackupException.
	 */
	void doConfFWSchemaBackup(Properties backupProperties, String backupDirectory, boolean isUpgrade) throws BackupException {
		logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: Starting backup of DTTables to: {0}",backupDirectory);
		try {
			File schemaDir = new File(backupDirectory, "conf" + File.separator + "OpManager");

			if (!schemaDir.exists() && !schemaDir.mkdirs()) {
				logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: Failed to create schema backup directory: {0}", schemaDir.getAbsolutePath());
				throw new IOException("Failed to create backup dir: " + schemaDir.getAbsolutePath());
			}

			TableDefinitionManager tdM = new TableDefinitionManager();
			logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: Going to backup DTTableDetails");
			DataObject tableDetailsDO = tdM.getDTTableDetailsDO();
			tableDetailsDO.append(tdM.getDTColumnDetailsDO());
			logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: tableDetailsDO {0}",tableDetailsDO);

			backupDataObject(tableDetailsDO, backupProperties, schemaDir, "DTTableDetails.json", "DTTableDetails");
			logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: Backup of DTTables completed.");
		} catch (Exception e) {
			logger.log(Level.FINE, "BackupDBUtil.doConfFWSchemaBackup() :: Error backing up schema", e);
			throw new BackupException(NmsUtil.GetString("openfw.dbmaintanence.backup.conftable.failed"), e);
		}
	}

	/**
	 * Skips an empty DataObject. Otherwise it converts dObj to JSON at dir/fileName. propKey
	 * appears only in log messages.
	 */
	private void backupDataObject(DataObject dObj, Properties props, File dir, String fileName, String propKey) throws Exception {
		if (dObj.isEmpty()) {
			logger.log(Level.FINE, "BackupDBUtil.backupSchema() :: DataObject empty for {0}. Skipping.", propKey);
			return;
		}

		File out = new File(dir, fileName);
		logger.log(Level.FINE, "BackupDBUtil.backupSchema() :: Backing up {0} to {1}", new Object[]{propKey, out.getAbsolutePath()});
		Do2JsonConverter.transform(dObj, out.getAbsolutePath());
	}

	/**
	 * Checks for a foreign server named cstore_server, and only on PostgreSQL; other databases are
	 * cached as false without a query. Whether the server is found or not, the result is cached
	 * for the life of the instance, so later calls ignore conn. A query error returns false and
	 * caches nothing.
	 */
	public boolean isCstoreExtensionPresentInDB(Connection conn) {
		if (isCstoreExtensionPresent != null) {
			return isCstoreExtensionPresent;
		}
		if (!ITOMDBParamUtil.getInstance().isPgSQL()) {
			isCstoreExtensionPresent = false;
			return false;
		}
		try (PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM pg_foreign_server WHERE srvname = 'cstore_server'");
			 ResultSet rs = stmt.executeQuery()) {
			isCstoreExtensionPresent = rs.next();
			return isCstoreExtensionPresent;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception checking cstore_server in DB: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns the lower-cased names of ordinary tables (relkind r) that pg_depend records as
	 * members (deptype e) of the cstore_fdw extension. Errors are logged, and an empty or partial
	 * set is returned.
	 */
	public Set<String> getCstoreExtensionOwnedTablesFromDB(Connection conn) {
		Set<String> extensionOwnedTables = new HashSet<>();
		try (Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(
				 "SELECT c.relname AS table_name " +
				 "FROM pg_extension e " +
				 "JOIN pg_depend d ON d.refobjid = e.oid " +
				 "JOIN pg_class c ON c.oid = d.objid " +
				 "WHERE e.extname = 'cstore_fdw' " +
				 "AND d.deptype = 'e' " +
				 "AND c.relkind = 'r'")) {
			while (rs.next()) {
				extensionOwnedTables.add(rs.getString("table_name").trim().toLowerCase());
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception querying cstore_fdw extension-owned tables: " + ex.getMessage());
		}
		return extensionOwnedTables;
	}

	/**
	 * Returns the lower-cased names of foreign tables in the public schema served by
	 * cstore_server, sorted by name. Errors give an empty or partial set.
	 */
	public Set<String> getAllCstoreTablesFromDB(Connection conn) {
		Set<String> cstoreTableList = new LinkedHashSet<>();
		String query = "SELECT pg_class.relname AS tablename FROM pg_class " +
		        "JOIN pg_namespace ON pg_class.relnamespace = pg_namespace.oid " +
		        "JOIN pg_foreign_table ON pg_class.oid = pg_foreign_table.ftrelid " +
		        "JOIN pg_foreign_server ON pg_foreign_table.ftserver = pg_foreign_server.oid " +
		        "WHERE pg_namespace.nspname = 'public' " +
		        "AND pg_foreign_server.srvname = 'cstore_server' " +
		        "ORDER BY pg_class.relname";
		try (PreparedStatement stmt = conn.prepareStatement(query);
		     ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				cstoreTableList.add(rs.getString("tablename").toLowerCase());
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception fetching cstore tables from DB: " + ex.getMessage());
		}
		return cstoreTableList;
	}

	/**
	 * Chooses the columnar tables to back up. If the database has none, the empty set is returned.
	 * Inventory tables from CstoreTables.properties are kept when present, compared ignoring case.
	 * Archive lookup names from the same file select MetaTable rows. IfHC hourly and daily kinds
	 * give SUM_ and RATE_ variants, ElementAvailability kinds give lookup plus archive, and others
	 * give the archive name. Excluded names are removed last.
	 */
	public Set<String> getOpmCstoreTablesForBackup(Connection conn) {
		Set<String> cstoreTablesInDB = getAllCstoreTablesFromDB(conn);
		if (cstoreTablesInDB.isEmpty()) {
			return cstoreTablesInDB;
		}
		Properties cstoreProps = loadCstoreTablesProperties();
		List<String> archiveTableList = getCstoreTableListFromProperty(cstoreProps, "cstore.archive.tables");
		List<String> inventoryTableList = getCstoreTableListFromProperty(cstoreProps, "cstore.inventory.tables");

		Set<String> opmCstoreTableList = new LinkedHashSet<>();
		for (String inventoryTable : inventoryTableList) {
			if (cstoreTablesInDB.contains(inventoryTable.toLowerCase())) {
				opmCstoreTableList.add(inventoryTable);
			}
		}
		if (archiveTableList.isEmpty()) {
			return opmCstoreTableList;
		}
		StringBuilder metaTableQuery = new StringBuilder(
		        "SELECT archivetablename, lookuptablename FROM MetaTable WHERE lookuptablename IN (");
		// Adds one ? per archive lookup name, e.g. three names give IN (?,?,?), so the names are
		// bound rather than joined into the SQL.
		for (int i = 0; i < archiveTableList.size(); i++) {
			metaTableQuery.append(i > 0 ? ",?" : "?");
		}
		metaTableQuery.append(")");
		try (PreparedStatement stmt = conn.prepareStatement(metaTableQuery.toString())) {
			for (int i = 0; i < archiveTableList.size(); i++) {
				stmt.setString(i + 1, archiveTableList.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String lookUpTableName = rs.getString("lookuptablename");
					String archiveTableName = rs.getString("archivetablename");
					if (lookUpTableName.equalsIgnoreCase("IfHCHourly") || lookUpTableName.equalsIgnoreCase("IfHCDaily")
							|| lookUpTableName.equalsIgnoreCase("IfHCExtHourly") || lookUpTableName.equalsIgnoreCase("IfHCExtDaily")) {
						addCstoreTableIfPresentInDB(lookUpTableName + "SUM_" + archiveTableName, cstoreTablesInDB, opmCstoreTableList);
						addCstoreTableIfPresentInDB(lookUpTableName + "RATE_" + archiveTableName, cstoreTablesInDB, opmCstoreTableList);
					} else if (lookUpTableName.equalsIgnoreCase("ElementAvailabilityHourly")
							|| lookUpTableName.equalsIgnoreCase("ElementAvailabilityDaily")) {
						addCstoreTableIfPresentInDB(lookUpTableName + archiveTableName, cstoreTablesInDB, opmCstoreTableList);
					} else {
						addCstoreTableIfPresentInDB(archiveTableName, cstoreTablesInDB, opmCstoreTableList);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception fetching OPM cstore archive tables from MetaTable: " + ex.getMessage());
		}
		List<String> excludeTables = getCstoreTableListFromProperty(cstoreProps, "cstore.exclude.tables");
		if (!excludeTables.isEmpty()) {
			// Removal matches exact case, while inclusion above compared lower-cased names. An
			// exclude entry must therefore match the casing the table was added with.
			excludeTables.forEach(opmCstoreTableList::remove);
		}
		return opmCstoreTableList;
	}

	/**
	 * Adds tableName in its original case when its lower-cased form is among the database names.
	 */
	private void addCstoreTableIfPresentInDB(String tableName, Set<String> tablesInDB, Set<String> result) {
		if (tablesInDB.contains(tableName.toLowerCase())) {
			result.add(tableName);
		}
	}

	/**
	 * Reads CstoreTables.properties from the conf directory. A missing or unreadable file gives
	 * empty properties, so no inventory or archive tables are chosen.
	 */
	private Properties loadCstoreTablesProperties() {
		try (FileInputStream fis = new FileInputStream(FileConstants.CONF_DIR + "CstoreTables.properties")) {
			Properties props = new Properties();
			props.load(fis);
			return props;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception loading CstoreTables.properties: " + ex.getMessage());
			return new Properties();
		}
	}

	/**
	 * Splits on commas without trimming, so a space after a comma stays part of the next name. A
	 * missing or blank value gives an empty list.
	 */
	private List<String> getCstoreTableListFromProperty(Properties props, String key) {
		String value = props.getProperty(key);
		if (value != null && !value.trim().isEmpty()) {
			return Arrays.asList(value.split(","));
		}
		return new ArrayList<>();
	}

}
