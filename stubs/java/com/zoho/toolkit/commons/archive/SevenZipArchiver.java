// Stand-in for the toolkit's SevenZipArchiver: checks a 7z archive's password with Commons Compress.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZipArchiver {
	public boolean isPasswordCorrect(Path archive, char[] password) throws IOException {
		// A missing file, or one that is no 7z archive, throws; only a password that fails to open an archive gives false.
		byte[] signature = new byte[6];
		int length;
		try (InputStream in = Files.newInputStream(archive)) {
			length = in.readNBytes(signature, 0, signature.length);
		}
		if (!SevenZFile.matches(signature, length)) {
			throw new IOException("Not a 7z archive: " + archive);
		}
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
