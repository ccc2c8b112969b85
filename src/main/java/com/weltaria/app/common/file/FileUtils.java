package com.weltaria.app.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件保存、拷贝和解压
 */
public class FileUtils {

	public static void saveBytes(byte[] data, String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
			out.write(data);
		}
	}

	public static void copyToFile(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			copy(input, out);
		}
	}

	public static void unzip(String zipPath, String unzipDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(unzipDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					copy(zip, out);
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
