package id.co.cynonex.jonec.agent.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Extracts a downloaded zip into a destination directory.
 */
public final class UnzipFile {

	private UnzipFile() {
	}

	/**
	 * Extracts every entry of zipFile into destinationDir and returns the path of the first file
	 * extracted, or null when the zip holds no file. With deleteZip the zip is deleted afterwards.
	 */
	public static String newFile(final String zipFile, final File destinationDir, final boolean deleteZip) throws IOException {
		String first = null;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(destinationDir, entry.getName());
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(out);
				} else {
					FileUtils.copyToFile(zis, out);
					if (first == null) {
						first = out.getPath();
					}
				}
			}
		}
		if (deleteZip) {
			FileUtils.delete(new File(zipFile));
		}
		return first;
	}
}
