package android.newland.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small helpers over the device's plain text files.
 */
public class FileTools {

	public static boolean FileisExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The whole file as text, exactly as written; null when there is nothing to read.
	 */
	public static String getFileValue(String path) throws IOException {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		if (data.length == 0) {
			return null;
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the file's content with value.
	 */
	public static void setFileValue(String path, String value) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
