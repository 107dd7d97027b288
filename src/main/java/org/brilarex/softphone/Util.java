/*
 * Builds the per-user folders under user.home, reads a UTF-8 text resource beside a class into
 * lines, and writes a string to a file as UTF-8; I/O failures are printed rather than thrown.
 */
package org.brilarex.softphone;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Util {

	/** The peers home below user.home, with its logs folder. */
	public static String getHomeDir() {
		File home = new File(System.getProperty("user.home"), "." + Version.versionShort);
		// mkdirs creates the home folder and its logs folder in one step, so every getHomeDir
		// call, including the one inside getConfDir, leaves both in place.
		new File(home, "logs").mkdirs();
		return home.getPath();
	}

	public static String getConfDir() {
		File conf = new File(getHomeDir(), "conf");
		conf.mkdirs();
		return conf.getPath();
	}

	public static List<String> readTextFromJar(String resource, Class<?> c) {
		try (InputStream in = c.getResourceAsStream(resource)) {
			// The lines are collected before try-with-resources closes the stream; a read error
			// returns an empty list instead.
			return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	public static void writeTextFile(String fileName, String text) {
		try {
			Files.write(Paths.get(fileName), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
