// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtil {
	public static String readFromFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	public static void copy(File from, File to) throws IOException {
		File dir = to.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
