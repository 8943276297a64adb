/*
 * Stand-in for the dispatcher: its settings, read from configuration/dispatcher-standin.properties of the install
 * directory (system property install.dir): the namespace, user name and password of the one user who can sign in
 * (a system administrator), and whether anonymous access is allowed.
 */
package biservices.dispatcher.cam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public final class Settings {

	public static final String FILE = "configuration/dispatcher-standin.properties";

	private final Properties properties = new Properties();

	public Settings(Properties properties) {
		this.properties.putAll(properties);
	}

	/** The settings of the install directory; defaults where the file or a key is missing. */
	public static Settings load(File installDir) throws IOException {
		Properties p = new Properties();
		File file = installDir == null ? null : new File(installDir, FILE);
		if (file != null && file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				p.load(in);
			}
		}
		return new Settings(p);
	}

	public Properties getProperties() {
		return properties;
	}

	public String namespace() {
		return properties.getProperty("namespace", "BI");
	}

	public String user() {
		return properties.getProperty("user", "admin");
	}

	public String password() {
		return properties.getProperty("password", "admin");
	}

	public boolean anonymous() {
		return Boolean.parseBoolean(properties.getProperty("anonymous", "false"));
	}
}
