// Stand-in for com.webrenderer.BrowserFactory of the commercial WebRenderer browser component,
// which cannot be had. Compile-level only: it spawns no browser (PresentationPanel then shows its
// own fallback) and it checks and grants no licence. On Linux with Java 17 the JavaFX browser (cM)
// is used and this class is never called.
package com.webrenderer;

public final class BrowserFactory {

	private BrowserFactory() {
	}

	/**
	 * Takes the licence data and does nothing with it; no licence is checked or granted here.
	 */
	public static void setLicenseData(String user, String key) {
	}

	/**
	 * No Internet Explorer engine is available, so no browser is spawned.
	 */
	public static IBrowserCanvas spawnInternetExplorer() {
		return null;
	}

	/**
	 * No Safari engine is available, so no browser is spawned.
	 */
	public static IBrowserCanvas spawnSafari() {
		return null;
	}
}
