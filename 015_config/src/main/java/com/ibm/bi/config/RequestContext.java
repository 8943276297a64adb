package com.ibm.bi.config;

/**
 * This class maintains per-thread per-request related states
 * such as end user name.
 * 
 */
public class RequestContext {
	public static class Info {

		private String userName;

		public Info(String userName) {
			this.userName = userName;
		}

		public String getUserName() {
			return userName;
		}
	}

	/**
	 * Each thread sees only its own Info. getInfo returns null on a thread where open was never
	 * called or whose context was closed.
	 */
	private static final ThreadLocal<Info> contextInfo = new ThreadLocal<>();

	public static Info getInfo() {
		return contextInfo.get();
	}

	/**
	 * Caller should wrap in try-with-resources or call .close() in a finally block.
	 */
	public static AutoCloseable open(String userName) {
		// This replaces any Info already set on this thread. close removes it and does not restore
		// the earlier one.
		contextInfo.set(new Info(userName));

		return new AutoCloseable() {
			@Override
			public void close() throws Exception {
				contextInfo.remove();
			}
		};
	}
}
