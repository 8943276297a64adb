/*
 * Start step (run by host/start with the source launcher): prints its argument encrypted with the keys of the
 * install in -Dinstall.dir, the way the configuration tool keeps a credential of the configuration encrypted.
 */
class EncryptSetting {
	public static void main(String[] args) {
		System.out.print(com.ibm.bi.config.util.AAAUtils.encryptString(args[0]));
	}
}
