package com.ibm.bi.notification.commands;

import java.io.File;
import java.nio.file.Path;

/**
 * For the tests: the commands' HTTP client reads the install's keystores; this makes a copy of the program's install
 * with its keystores created and points install.dir at it.
 */
final class TestInstall {

	private TestInstall() {
	}

	static void prepare(Path dir) throws Exception {
		if (System.getProperty("install.dir") != null) {
			return;
		}
		File install = new File(dir.toFile(), "install");
		new ProcessBuilder("cp", "-r", new File("../install").getAbsolutePath(), install.getPath()).start().waitFor();
		new ProcessBuilder("sh", new File(install, "bin/create-keystores.sh").getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		System.setProperty("install.dir", install.getPath());
	}
}
