/*
 * Runs external commands with their output appended to the shared log file, builds a classpath
 * from the jars under lib, and chooses a service name that is not yet registered. Platform
 * detection in getPlatform decides whether service names are checked at all, since the check only
 * runs on Windows.
 */
package com.ibm.bi.configutil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

public class ConfigUtilProcess {

	private ConfigUtilProcess() {

	}

	public static int launchProcess(File workingDir, List<String> command) throws IOException {
		int res = 0;

		// The empty command is a placeholder that the next line replaces with the real command
		// list.
		ProcessBuilder processBuilder = new ProcessBuilder("").directory(workingDir);
		processBuilder.command(command);
		// Log process output message to ConfigUtil.log.

		File procOut = ConfigUtilLog.getLogFile();
		// Standard error and output both append to the ConfigUtilLog file, so the child's messages
		// interleave with this tool's own log.
		processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(procOut))
				.redirectOutput(ProcessBuilder.Redirect.appendTo(procOut));
		Process proc = processBuilder.start();
		try {
			// Blocks until the child exits and returns its exit code; an interrupt is treated as
			// exit code 1.
			res = proc.waitFor();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException while wait for process to exit: " + e.getMessage());
			res = 1;
		}

		if (proc != null) {
			proc.destroy();
		}

		return res;
	}

	public static String buildClassPath(String rootPath) {
		StringBuilder builder = new StringBuilder();
		File libdir = new File(rootPath, "lib");
		// Only names ending in .jar are taken, in whatever order File.list returns them.
		String[] list = libdir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		for (int idx = 0; idx < list.length; idx++) {
			builder.append(new File(libdir, list[idx]));
			if (idx + 1 < list.length) {
				builder.append(File.pathSeparator);
			}
		}
		// Backslashes become forward slashes, so a root of C:\app gives
		// C:/app/lib/a.jar;C:/app/lib/b.jar on Windows.
		return builder.toString().replaceAll("\\\\", "/");
	}


	/**
	 * Port 9300, the lowest dispatcher candidate, keeps the bare name; any other port is appended,
	 * so svc with 9400 is checked as svc:9400.
	 */
	private static String buildServiceName(String serviceName, int dispPort) {
		if (dispPort == 9300) {
			return serviceName;
		} else {
			return serviceName + ":" + dispPort;
		}
	}

	/**
	 * Tries the bare name, then name-1 through name-49; the returned name never carries the port
	 * suffix that was checked.
	 */
	public static String findAvaliableServiceName(String servicename, int dispPort) {

		if (checkServiceName(buildServiceName(servicename, dispPort)) == 0) {
			return servicename;
		} else {

			int i = 1;
			String newname = null;

			// Try numbered names up to the limit; if still none is available,
			// give up.
			int itry = 50;
			while (i < itry) {
				newname = servicename + "-" + i;
				if (checkServiceName(buildServiceName(newname, dispPort)) == 0) {
					return newname;
				}
				i++;
			}
		}

		ConfigUtilLog.log("Couldn't find avaliable service name after " + 50 + " tries.");
		return null;
	}

	/**
	 * Outside Windows every name counts as free. On Windows, exit code 0 from sc query means the
	 * service exists and gives 1, any other exit code gives 0, and an exception gives 1.
	 */
	public static int checkServiceName(String servicename) {

		if (!isWindows()) {
			return 0;
		}

		String[] command = { "sc", "query", servicename };
		int res = -1;
		try {
			Process process = new ProcessBuilder(command).start();
			res = process.waitFor();
			if (res == 0) {
				ConfigUtilLog.log("The service name '" + servicename + "' already exist.");
				return 1;
			}
			ConfigUtilLog.log("Found an available service name: '" + servicename + "'. ");
			return 0;

		} catch (Exception ex) {
			ConfigUtilLog.log("Unable to query service. Exception : " + ex);
		}

		return 1;
	}

	/**
	 * An os.name containing win in any case, or a missing os.name, gives win; everything else
	 * gives unix.
	 */
	public static String getPlatform() {
		String os = System.getProperty("os.name");
		if (os != null) {
			if (os.toLowerCase().indexOf("win") != -1) {
				os = "win";
			} else
				os = "unix";
		} else {
			os = "win";
		}
		return os;
	}

	public static boolean isWindows() {
		if (getPlatform().equalsIgnoreCase("win")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUnix() {
		return !isWindows();
	}

}
