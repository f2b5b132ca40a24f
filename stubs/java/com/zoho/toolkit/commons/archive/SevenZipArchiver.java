// Stand-in for the toolkit's SevenZipArchiver: checks a 7z archive's password with Commons Compress.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZipArchiver {
	public boolean isPasswordCorrect(Path archive, char[] password) throws IOException {
		// Every entry is read to its end, so a wrong password fails on decoding or on its CRC.
		try (SevenZFile file = SevenZFile.builder().setPath(archive).setPassword(password).get()) {
			SevenZArchiveEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = file.getNextEntry()) != null) {
				if (entry.hasStream()) {
					InputStream in = file.getInputStream(entry);
					while (in.read(buffer) != -1) {
					}
				}
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
