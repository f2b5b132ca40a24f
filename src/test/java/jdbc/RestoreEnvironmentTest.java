/*
 * Checks the checks and settings a restore relies on: the archive password and type, tool and file
 * lookups, command runs, system and store properties, the message bundle, startup files and
 * restore loggers. Tests work in the working directory through TestHome's write and load helpers.
 * Each test puts back, in finally, the system properties, security settings and logger state it
 * changes, because these live for the whole JVM.
 */
package jdbc;

import static jdbc.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RestoreEnvironmentTest {

	private File archive() throws Exception {
		// The test archive comes from the test classpath; per the assertions below, its password
		// is Secret1.
		return Paths.get(getClass().getResource("/backup.7z").toURI()).toFile();
	}

	@Test
	void checksTheArchivePassword() throws Exception {
		assertTrue(util.verifyZipPassword(archive(), "Secret1"));
		assertFalse(util.verifyZipPassword(archive(), "Secret2"));
		// A wrong or empty password answers false, but a missing file or a file that isn't 7z
		// throws RestoreException.
		assertFalse(util.verifyZipPassword(archive(), ""));
		assertThrows(RestoreException.class, () -> util.verifyZipPassword(new File("missing.7z"), "Secret1"));
		assertThrows(RestoreException.class, () -> util.verifyZipPassword(write("notes.7z", "plain text"), "Secret1"), "not a 7z archive");
	}

	@Test
	void checksTheArchiveType() throws Exception {
		assertTrue(util.checkMIMEType(archive(), "application/x-7z-compressed"));
		// The type comes from the content, so a text file fails even when the expected type is 7z.
		assertFalse(util.checkMIMEType(write("notes.txt", "plain text"), "application/x-7z-compressed"));
	}

	@Test
	void findsTheTrayIconOnlyInBin() throws Exception {
		// True only when the file's directory is named exactly bin and its name matches: bin2
		// fails, and so does another name.
		assertTrue(util.isProbeTrayIconExists(write("bin/ProbeTray", ""), "ProbeTray"));
		assertFalse(util.isProbeTrayIconExists(write("bin2/ProbeTray", ""), "ProbeTray"));
		assertFalse(util.isProbeTrayIconExists(new File("bin/ProbeTray"), "OtherTray"));
	}

	@Test
	void runsTheBcpTestCommand() throws Exception {
		// SQL Server settings in the home's space-separated format, read by getDBProps below.
		write("mssql.conf", "url jdbc:sqlserver://dbhost:1433;databaseName=backupdb\ndrivername com.microsoft.sqlserver.jdbc.SQLServerDriver\nusername sa\npassword pw\n");
		Properties dbProps = util.getDBProps("mssql.conf");
		File dir = Files.createTempDirectory("bcp").toFile();
		assertTrue(util.checkBcpCmdExists(dbProps, dir));
		// The trial bcp run leaves no TestBCPCmd.csv in the directory.
		assertFalse(new File(dir, "TestBCPCmd.csv").exists());
		File bcp = new File(FileConstants.BCP_EXECUTABLE), aside = new File("bcp.aside");
		// Moving the bcp executable aside makes the check fail; finally moves it back.
		assertTrue(bcp.renameTo(aside));
		try {
			assertFalse(util.checkBcpCmdExists(dbProps, dir));
		} finally {
			aside.renameTo(bcp);
		}
		// Parts of the command are split at the </EOP> marker. The test expects stdout and stderr
		// in one output, joined by a line break with no trailing newline, and the exit code as an
		// Integer.
		Properties result = util.executeCommand("sh</EOP>-c</EOP>echo out; echo err >&2; exit 3");
		assertEquals("out\nerr", result.getProperty("output"));
		assertEquals(3, result.get("exitCode"));
	}

	@Test
	void loadsTheStoresAndDecryptsTheirPasswords() throws Exception {
		write("conf/system_properties.conf", "javax.net.ssl.trustStore=conf/trust.p12\njavax.net.ssl.keyStore=conf/key.p12\n");
		try {
			// loadSystemProperties both returns the file's entries and sets them as system
			// properties.
			assertEquals("conf/trust.p12", util.loadSystemProperties().getProperty("javax.net.ssl.trustStore"));
			assertEquals("conf/key.p12", System.getProperty("javax.net.ssl.keyStore"));
			// Without fips.mode.enabled, store passwords are left unset.
			assertNull(System.getProperty("javax.net.ssl.trustStorePassword"), "FIPS is off");

			Files.writeString(Paths.get("conf/system_properties.conf"), "fips.mode.enabled=true\n", java.nio.file.StandardOpenOption.APPEND);
			// Each store password is stored as Base64 ciphertext, then an underscore and the name
			// of its key, built with the encrypt helper below.
			write(FileConstants.ITOM_CERTIFICATE_STORE_PROPS, "javax.net.ssl.trustStorePassword=" + encrypt("trustpw", "k1") + "_k1\njavax.net.ssl.keyStorePassword=" + encrypt("keypw", "k2") + "_k2\n");
			util.loadSystemProperties();
			assertEquals("trustpw", System.getProperty("javax.net.ssl.trustStorePassword"));
			assertEquals("keypw", System.getProperty("javax.net.ssl.keyStorePassword"));

			// A truststore without a keystore still gets its password.
			write("conf/system_properties.conf", "javax.net.ssl.trustStore=conf/trust.p12\nfips.mode.enabled=true\n");
			// Cleared first, so only this call can set the truststore password again.
			System.clearProperty("javax.net.ssl.trustStorePassword");
			util.loadSystemProperties();
			assertEquals("trustpw", System.getProperty("javax.net.ssl.trustStorePassword"));
		} finally {
			new File("conf/system_properties.conf").delete();
			for (String name : new String[] { "trustStore", "keyStore", "trustStorePassword", "keyStorePassword" }) {
				System.clearProperty("javax.net.ssl." + name);
			}
			// Resets the JVM-wide keystore.type so later tests see pkcs12.
			Security.setProperty("keystore.type", "pkcs12");
		}
	}

	/**
	 * The AES key is the first 16 bytes of the SHA-256 digest of the key name, an AES-128 key. The
	 * bare "AES" transformation means the JDK default mode and padding.
	 */
	private String encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 0, 16, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void givesMessagesFromTheBundle() throws Exception {
		// Loads the bundle from the working directory, so the strict table check throws with the
		// bundle's text for the missing table.
		util.initializeResourceBundle(".");
		Set<String> tables = new HashSet<>(Set.of("LostTable"));
		Exception ex = assertThrows(BackupException.class, () -> util.checkTablesinDB(new java.util.ArrayList<>(), tables, true));
		assertEquals("Table LostTable does not exist in the database.", ex.getMessage());
	}

	@Test
	void addsAndRemovesAStartupProperty() throws Exception {
		// The property is added to conf/startup.properties, then removed again by passing false
		// with a null value.
		util.updateStartupProperties("restore.file", "backup/Backup_Pgsql.7z", true);
		assertEquals("backup/Backup_Pgsql.7z", load("conf/startup.properties").getProperty("restore.file"));
		util.updateStartupProperties("restore.file", null, false);
		assertFalse(load("conf/startup.properties").containsKey("restore.file"));
	}

	@Test
	void reportsRestoreProgressDuringStartup() throws Exception {
		String status = "conf/startup_status.properties";
		// Deleted first so the existence check below isn't fooled by an earlier run.
		new File(status).delete();
		util.checkAndUpdateProgress("Restoring tables", 40);
		// Without is.startup.backup.restore, no status file is written.
		assertFalse(new File(status).exists(), "not a startup restore");
		System.setProperty("is.startup.backup.restore", "true");
		try {
			util.checkAndUpdateProgress("Restoring tables", 40);
			// Progress above 100 and an empty message are both ignored, so the file keeps the
			// first message and 40.
			util.checkAndUpdateProgress("Too far", 101);
			util.checkAndUpdateProgress("", 50);
		} finally {
			System.clearProperty("is.startup.backup.restore");
		}
		Properties props = load(status);
		assertEquals("Restoring tables", props.getProperty("message"));
		assertEquals("40", props.getProperty("progress"));
	}

	@Test
	void logsToConsoleThenFile() throws Exception {
		Logger logger = util.getLogger("RESTORE_TEST");
		// The one-name call gives a single console handler; the three-argument call adds a
		// FileHandler as the second handler.
		assertEquals(1, logger.getHandlers().length);
		util.getLogger("RESTORE_TEST", "restore_test.log", true);
		Handler file = logger.getHandlers()[1];
		assertTrue(file instanceof FileHandler);
		util.enableDebug(logger);
		// enableDebug opens the file handler to every level, so FINEST reaches the file. There the
		// message is written as "[FINEST] : ", then the text.
		assertEquals(Level.ALL, file.getLevel());
		logger.finest("restored 3 tables");
		file.flush();
		assertTrue(Files.readString(Paths.get("restore_test.log.0")).contains("[FINEST] : restored 3 tables"));
		util.closeFileHandler(logger);
		// closeFileHandler removes the file handler and keeps the console one.
		assertEquals(1, logger.getHandlers().length);

		// A file handler that the upgrade logger shares is detached but stays open for it.
		Logger upgrade = Logger.getLogger("UPGRADE_TEST");
		FileHandler shared = new FileHandler("upgrade_test.log");
		upgrade.addHandler(shared);
		logger.addHandler(shared);
		BackupDBUtil.setUpgradeLogger(upgrade);
		try {
			util.closeFileHandler(logger);
			assertEquals(1, logger.getHandlers().length);
			upgrade.severe("upgrade goes on");
			shared.flush();
			assertTrue(Files.readString(Paths.get("upgrade_test.log")).contains("upgrade goes on"));
		} finally {
			BackupDBUtil.setUpgradeLogger(null);
			shared.close();
		}
	}
}
