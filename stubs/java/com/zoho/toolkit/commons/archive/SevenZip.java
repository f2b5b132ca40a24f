// Stand-in for the toolkit's SevenZip: gives an archiver for 7z archives.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {
	public static SevenZipArchiver archiverBaseDir(Path baseDir) {
		return new SevenZipArchiver();
	}
}
