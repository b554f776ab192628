package id.co.cynonex.jonec.agent.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipDirectory {
	private static final Logger logger = LogManager.getLogger(ZipDirectory.class);

	/**
	 * Copies sourceDir into tmpDir, zips tmpDir into zipFile with entries relative to it and
	 * removes tmpDir. With cleanSource the files of sourceDir are removed once the zip is written.
	 */
	public static void zipDir(String sourceDir, String zipFile, String tmpDir, boolean cleanSource) throws IOException {
		File source = new File(sourceDir);
		File tmp = new File(tmpDir);
		FileUtils.copyDirectory(source, tmp, true);
		try (ZipOutputStream zos = new ZipOutputStream(FileUtils.openOutputStream(new File(zipFile)))) {
			for (File file : FileUtils.listFiles(tmp, null, true)) {
				String entryName = tmp.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
				addEntry(zos, entryName, file);
			}
		} finally {
			FileUtils.deleteDirectory(tmp);
		}
		logger.info("zip " + sourceDir + " => " + zipFile);

		if (cleanSource) {
			FileUtils.cleanDirectory(source);
		}
	}

	/**
	 * Puts the given files, by their names, into one zip.
	 */
	public static void zipFiles(File[] files, String zipFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(FileUtils.openOutputStream(new File(zipFile)))) {
			for (File file : files) {
				addEntry(zos, file.getName(), file);
			}
		}
	}

	private static void addEntry(ZipOutputStream zos, String entryName, File file) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		FileUtils.copyFile(file, zos);
		zos.closeEntry();
	}
}
