package com.ibm.bi.admin.account.command;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Runs one command on a connection bound as the LDAP administrator, and gives the exit code of the
 * command mains: 0, or the error code of the failure.
 */
final class Commands {

	private Commands() {
	}

	static int run(String host, String port, String adminPassword, Consumer<CommandConnection> command) {
		CommandConnection connection;
		try {
			connection = new CommandConnection(host, Integer.parseInt(port));
		} catch (NumberFormatException e) {
			System.err.println("Not a port: " + port);
			return 1;
		}
		try {
			connection.connect(adminPassword);
			command.accept(connection);
			return 0;
		} catch (CommandException e) {
			System.err.println(e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
			return e.getErrorCode();
		} finally {
			try {
				connection.close();
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		}
	}
}
