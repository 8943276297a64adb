/*
 * Static entry points for the config utility. Each takes an args array whose parameters start at
 * index 1, an installation root and a Java executable path, and returns an int status that is
 * treated as success when 0. Each method first opens the log with ConfigUtilLog.prepare and then
 * does its work through ConfigUtilFile or ConfigUtilProcess. When it runs to the end, it writes a
 * separator and closes the log with the result and a label. The file methods swap cogstartup.xml
 * and web.xml variants or rewrite lines in ApacheDS startup, wrapper and LDIF files. The process
 * methods build a java -cp command for an account tool class, close the log output stream, run the
 * command and then call prepare(rootpath) before logging again.
 */
package com.ibm.bi.configutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to provide static method for Norbevia config utility.
 * 
 */

public class ConfigUtilApacheDS {
	

	//Make a copy of cogstartup.xml as cogstartup_ORIGINAL.xml, and replace the old cogstartup.xml with cogstartup_accSvr.xml; the web.xml files are switched the same way
	public static int switchToNorbeviaEx(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		res = ConfigUtilFile.switchFile(rootpath, "configuration/cogstartup_accSvr.xml", "configuration/cogstartup.xml", "configuration/cogstartup_ORIGINAL.xml");
		// Results are combined with bitwise OR, so any nonzero switch makes the total nonzero,
		// e.g. 0 | 1 | 0 | 0 = 1; all four switches run even if an earlier one fails.
		res |= ConfigUtilFile.switchFile(rootpath, "webapps/p2pd/WEB-INF/web.xml.withCM.accSvr", "webapps/p2pd/WEB-INF/web.xml", "webapps/p2pd/WEB-INF/web.xml.NoAccSvr");
		// The same web.xml.withCM.accSvr source feeds both web.xml and web.xml.withCM, and each
		// target is kept under its own NoAccSvr name.
		res |= ConfigUtilFile.switchFile(rootpath, "webapps/p2pd/WEB-INF/web.xml.withCM.accSvr", "webapps/p2pd/WEB-INF/web.xml.withCM", "webapps/p2pd/WEB-INF/web.xml.withCM.NoAccSvr");
		res |= ConfigUtilFile.switchFile(rootpath, "webapps/p2pd/WEB-INF/web.xml.noCM.accSvr", "webapps/p2pd/WEB-INF/web.xml.noCM", "webapps/p2pd/WEB-INF/web.xml.noCM.NoAccSvr");
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "useNorbeviaEx");
		
		return res;
	}
	
//	switch cogstartup_accSvr.xml in as cogstartup.xml, keeping the old one as cogstartup_ORIGINAL.xml
	public static int switchCogstartup(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		res = ConfigUtilFile.switchFile(rootpath, "configuration/cogstartup_accSvr.xml", "configuration/cogstartup.xml", "configuration/cogstartup_ORIGINAL.xml");
		
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "useNorbeviaExCogstartup");
		
		return res;
	}
	
	//Call class com.ibm.bi.admin.account.command.CreateUser for creating user in ApacheDS
	// -1<>: <Path to IBM Norbevia Analytics>
	// -2<>: <user>
	// -3<>: <password>
	public static int createUser(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		// args[0] is not read here. Fewer than four elements throws ArrayIndexOutOfBoundsException
		// before the log is prepared.
		String installPath = args[1];
		String username = args[2];
		String password = args[3];
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		File accountPath = new File(installPath, "bin/utilities/account");
		// A missing tools directory returns 1 straight after prepare, without logSep or close.
		if (!accountPath.exists()){
			ConfigUtilLog.log("File path '" + installPath + "/bin/utilities/account' doesn't exist. Failed to create user.");
			return 1;
		}
		// Backslashes become forward slashes, so Windows paths join cleanly with the
		// slash-separated suffixes used below.
		String reslovedRootPath = rootpath.getAbsolutePath().replaceAll("\\\\", "/");
		String reslovedAccountPath = accountPath.getAbsolutePath().replaceAll("\\\\", "/");
		
		List<String> command = new ArrayList<String>();
		command.add(javaExePath);
		command.add("-cp");
		command.add(ConfigUtilProcess.buildClassPath(reslovedAccountPath));
		command.add("com.ibm.bi.admin.account.command.CreateUser");
		// The schema directory is taken from rootpath rather than installPath and is wrapped in
		// literal double quotes as a single argument.
		command.add("\"" + reslovedRootPath + "/ldapschema\"");
		command.add(username);
		command.add(password);
		
		// The output stream is closed before the child process starts, and the one-argument
		// prepare(rootpath) is called afterwards, before logSep, log or close; that order has to
		// be kept.
		ConfigUtilLog.closeOutputStream();

		String errorMsg = null;
		try {
			// res becomes whatever status launchProcess returns for the child process.
			res = ConfigUtilProcess.launchProcess(rootpath, command);
		}
		catch (IOException ioe) {
			// Only the first four entries are logged (java path, -cp, class path and class name),
			// which leaves the user name and password out of the log.
			errorMsg = "Exception occurred when launching process to execute command: \r\n" + command.subList(0, 4);
		}
		
		ConfigUtilLog.prepare(rootpath);
		ConfigUtilLog.logSep();
		if (errorMsg != null) {
			ConfigUtilLog.log(errorMsg);
		}
		ConfigUtilLog.close(res, "createUser()");
		
		return res;
		
	}
	
	//Call class com.ibm.bi.admin.account.command.CreateApacheDSAdmin for creating user in ApacheDS
	// -1<>: <Path to IBM Norbevia Analytics>
	// -2<>: <Host>
	// -3<>: <Port>
	// -4<>: <Admin Password>
	// -5<>: <Username>
	// -6<>: <Password>
	public static int createApacheDSAdmin(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		// Needs at least seven elements in args; host and port are passed through as strings
		// without any check.
		String installPath = args[1];
		String host = args[2];
		String port = args[3];
		String adminPassword = args[4];
		String username = args[5];
		String password = args[6];
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		// The class path is built from the apacheds directory here, not from bin/utilities/account
		// as in createUser.
		File accountPath = new File(installPath, "apacheds");
		if (!accountPath.exists()){
			ConfigUtilLog.log("File path '" + installPath + "apacheds" + "' doesn't exist. Failed to create user.");
			return 1;
		}
		String reslovedRootPath = rootpath.getAbsolutePath().replaceAll("\\\\", "/");
		String reslovedAccountPath = accountPath.getAbsolutePath().replaceAll("\\\\", "/");
		
		List<String> command = new ArrayList<String>();
		command.add(javaExePath);
		command.add("-cp");
		command.add(ConfigUtilProcess.buildClassPath(reslovedAccountPath));
		command.add("com.ibm.bi.admin.account.command.CreateApacheDSAdmin");
		command.add(host);
		command.add(port);
		command.add(adminPassword);
		command.add(username);
		command.add(password);
		
		ConfigUtilLog.closeOutputStream();
		
		String errorMsg = null;
		try {
			res = ConfigUtilProcess.launchProcess(rootpath, command);
		}
		catch (IOException ioe) {
			// subList(0, 4) keeps the admin password and the new user's credentials out of the
			// logged text.
			errorMsg = "Exception occurred when launching process to execute command: \r\n" + command.subList(0, 4);
		}
		
		ConfigUtilLog.prepare(rootpath);
		ConfigUtilLog.logSep();
		if (errorMsg != null) {
			ConfigUtilLog.log(errorMsg);
		}
		ConfigUtilLog.close(res, "createApacheDSAdmin()");
		
		return res;
	}
	
	// replace the CA_INSTALLATION_DIRECTORY to <Path to IBM Norbevia Analitics> in <Path to IBM Norbevia Analitics>/apacheds/bin/apacheds
	// -1<>: <Path to IBM Norbevia Analitics>
	public static int configApacheDSLinuxStartup(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		String installPath = args[1];
		// The target is the apacheds startup script under installPath, joined with forward
		// slashes.
		String path = installPath + "/apacheds/bin/apacheds";
		String startString = "CA_INSTALLATION_DIRECTORY=";
		String replacingLine = "CA_INSTALLATION_DIRECTORY=" + installPath;
		
		// replaceLineStartWith gets the prefix to match and the full new line, e.g. an installPath
		// of /opt/x gives CA_INSTALLATION_DIRECTORY=/opt/x.
		res = ConfigUtilFile.replaceLineStartWith(path, startString, replacingLine);
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "configApacheDSLinuxStartup()");
		return res;
	}

	// replace the ApacheDS Java path to the <Path to IBM Norbevia Analitics>/ibm-jre/jre/bin/java.exe
	// -1<>: <Path to IBM Norbevia Analitics>
	public static int configApacheDSWrapper(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		String installPath = args[1];
		String path = installPath + "/apacheds/conf/wrapper.conf";
		// The prefix has no '=' attached, and the replacement always points at java.exe under
		// installPath, e.g. /opt/x gives wrapper.java.command=/opt/x/ibm-jre/jre/bin/java.exe.
		String startString = "wrapper.java.command";
		String replacingLine = "wrapper.java.command=" + installPath + "/ibm-jre/jre/bin/java.exe";
		
		res = ConfigUtilFile.replaceLineStartWith(path, startString, replacingLine);
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "configApacheDSWrapper()");
		return res;
	}
	
	// point the #include line of the instance wrapper to <Path to IBM Norbevia Analitics>/apacheds/conf/wrapper.conf
	// and add the instance tmp directory setting if it is missing
	// -1<>: <Path to IBM Norbevia Analitics>
	public static int configApacheDSInstanceWrapper(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		String installPath = args[1];
		String path = installPath + "/apacheds/instances/norbevia/conf/wrapper-instance.conf";
		
		// Rewrites the #include line so the instance wrapper pulls in the shared wrapper.conf
		// under installPath.
		res = ConfigUtilFile.replaceLineStartWith(path, "#include", "#include " + installPath + "/apacheds/conf/wrapper.conf");
		
		// %INSTANCE_DIRECTORY% is written literally. The line is appended only when
		// checkIfLineExists returns false for this exact string.
		String tempPath = "wrapper.java.additional.6=-Djava.io.tmpdir=\"%INSTANCE_DIRECTORY%/tmp\"";
		if (!ConfigUtilFile.checkIfLineExists(path, tempPath)) {
			res = ConfigUtilFile.appendLineToFile(path, tempPath);
		}
			
		
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "configApacheDSInstanceWrapper()");
		return res;
	}
	
	
	//update the ApacheDS LDAP port and disable anonymous access
	// -1<>: <Path to IBM Norbevia Analitics>
	// -2<>: <Port>
	public static int configApacheDSPort(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		// Tracks the anonymous-access step separately so that the port result can take priority.
		int resDisableAnymous = 0;
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		String installPath = args[1];
		String port = args[2];
		// Path of the LDAP transport LDIF entry, with the configuration DN parts used as directory
		// names.
		String path = installPath + "/apacheds/instances/norbevia/conf/ou=config/ads-directoryserviceid=default/"
				+ "ou=servers/ads-serverid=ldapserver/ou=transports/ads-transportid=ldap.ldif";
		
		// Exceptions from the port update are not caught here, unlike the anonymous-access step
		// below.
		res = ConfigUtilFile.replaceLineStartWith(path, "ads-systemport:", "ads-systemport: " + port);
		
		String pathApds = installPath + "/apacheds/instances/norbevia/conf/ou=config/ads-directoryserviceid=default.ldif";
		try {
			// Any exception in this step is logged and counted as status 1, so the method still
			// reaches logSep and close.
			resDisableAnymous = ConfigUtilFile.replaceLineStartWith(pathApds, "ads-dsAllowAnonymousAccess:", "ads-dsAllowAnonymousAccess: FALSE");
		} catch (Exception e) {
			ConfigUtilLog.log("Disabling anonymous access in ApacheDS failed");
			resDisableAnymous = 1;
		}
		// A nonzero port result wins; otherwise the anonymous-access result is returned. For
		// example, 0 and 1 give 1, while 2 and 1 give 2.
		if (res == 0) {
			res = resDisableAnymous;
		}
								
		ConfigUtilLog.logSep();
		ConfigUtilLog.close(res, "configApacheDSPort()");
		return res;
	}
	
	//Call class com.ibm.bi.admin.account.command.ExportUsers for exporting users in ApacheDS
	// -1<>: <Path to IBM Norbevia Analitics>
	// -2<>: <Host>
	// -3<>: <Port>
	// -4<>: <Admin Password>
	// -5<>: <Export File Path>
	public static int exportUsers(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		String installPath = args[1];
		String host = args[2];
		String port = args[3];
		String adminPassword = args[4];
		String exportFilePath = args[5];
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		File accountPath = new File(installPath, "apacheds");
		if (!accountPath.exists()){
			ConfigUtilLog.log("File path '" + installPath + "apacheds" + "' doesn't exist. Failed to export users.");
			return 1;
		}
		String reslovedRootPath = rootpath.getAbsolutePath().replaceAll("\\\\", "/");
		String reslovedAccountPath = accountPath.getAbsolutePath().replaceAll("\\\\", "/");
		
		List<String> command = new ArrayList<String>();
		command.add(javaExePath);
		command.add("-cp");
		command.add(ConfigUtilProcess.buildClassPath(reslovedAccountPath));
		// Same ExportUsers class as exportUsersR5, but with host, port, admin password and export
		// file instead of an ldapschema path.
		command.add("com.ibm.bi.admin.account.command.ExportUsers");
		command.add(host);
		command.add(port);
		command.add(adminPassword);
		command.add(exportFilePath);
		
		ConfigUtilLog.closeOutputStream();
		
		String errorMsg = null;
		try {
			res = ConfigUtilProcess.launchProcess(rootpath, command);
		}
		catch (IOException ioe) {
			// subList(0, 4) keeps the admin password and the remaining arguments out of the logged
			// text.
			errorMsg = "Exception occurred when launching process to execute command: \r\n" + command.subList(0, 4);
		}
		
		ConfigUtilLog.prepare(rootpath);
		ConfigUtilLog.logSep();
		if (errorMsg != null) {
			ConfigUtilLog.log(errorMsg);
		}
		ConfigUtilLog.close(res, "exportUsers()");
		
		return res;
		
	}
	
	//Call class com.ibm.bi.admin.account.command.ExportUsers for exporting R5 users
	// -1<>: <Path to IBM Norbevia Analitics>
	// -2<>: <Export File Path>
	public static int exportUsersR5(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		String installPath = args[1];
		String exportFilePath = args[2];
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		// The R5 tools live under apacheds/r5, which gives a different class path from
		// exportUsers.
		File accountPath = new File(installPath, "apacheds/r5");
		if (!accountPath.exists()){
			ConfigUtilLog.log("File path '" + installPath + "apacheds/r5" + "' doesn't exist. Failed to export users.");
			return 1;
		}
		String reslovedRootPath = rootpath.getAbsolutePath().replaceAll("\\\\", "/");
		String reslovedAccountPath = accountPath.getAbsolutePath().replaceAll("\\\\", "/");
		
		List<String> command = new ArrayList<String>();
		command.add(javaExePath);
		command.add("-cp");
		command.add(ConfigUtilProcess.buildClassPath(reslovedAccountPath));
		command.add("com.ibm.bi.admin.account.command.ExportUsers");
		// installPath is joined with a forward slash and left unquoted, unlike the quoted
		// ldapschema argument in createUser.
		command.add(installPath + "/ldapschema");
		command.add(exportFilePath);
		
		ConfigUtilLog.closeOutputStream();
		
		String errorMsg = null;
		try {
			res = ConfigUtilProcess.launchProcess(rootpath, command);
		}
		catch (IOException ioe) {
			// The full command is logged here; its only arguments are the two paths.
			errorMsg = "Exception occurred when launching process to execute command: \r\n" + command;
		}
		
		ConfigUtilLog.prepare(rootpath);
		ConfigUtilLog.logSep();
		if (errorMsg != null) {
			ConfigUtilLog.log(errorMsg);
		}
		ConfigUtilLog.close(res, "exportUsersR5()");
		
		return res;
		
	}
	
	//Call class com.ibm.bi.admin.account.command.ImportUsers for importing users in ApacheDS
	// -1<>: <Path to IBM Norbevia Analitics>
	// -2<>: <Host>
	// -3<>: <Port>
	// -4<>: <Admin Password>
	// -5<>: <Import File Path>
	public static int importUsers(String[] args, File rootpath, String javaExePath) {
		int res = 0;
		String installPath = args[1];
		String host = args[2];
		String port = args[3];
		String adminPassword = args[4];
		String importFilePath = args[5];
		
		ConfigUtilLog.prepare(rootpath, javaExePath, args, "");
		
		File accountPath = new File(installPath, "apacheds");
		if (!accountPath.exists()){
			ConfigUtilLog.log("File path '" + installPath + "apacheds" + "' doesn't exist. Failed to import users.");
			return 1;
		}
		String reslovedRootPath = rootpath.getAbsolutePath().replaceAll("\\\\", "/");
		String reslovedAccountPath = accountPath.getAbsolutePath().replaceAll("\\\\", "/");
		
		List<String> command = new ArrayList<String>();
		command.add(javaExePath);
		command.add("-cp");
		command.add(ConfigUtilProcess.buildClassPath(reslovedAccountPath));
		// The arguments mirror exportUsers, with the import file in place of the export file.
		command.add("com.ibm.bi.admin.account.command.ImportUsers");
		command.add(host);
		command.add(port);
		command.add(adminPassword);
		command.add(importFilePath);
		
		ConfigUtilLog.closeOutputStream();
		
		String errorMsg = null;
		try {
			res = ConfigUtilProcess.launchProcess(rootpath, command);
		}
		catch (IOException ioe) {
			errorMsg = "Exception occurred when launching process to execute command: \r\n" + command.subList(0, 4);
		}
		
		ConfigUtilLog.prepare(rootpath);
		ConfigUtilLog.logSep();
		if (errorMsg != null) {
			ConfigUtilLog.log(errorMsg);
		}
		ConfigUtilLog.close(res, "importUsers()");
		
		return res;
	}	
}
