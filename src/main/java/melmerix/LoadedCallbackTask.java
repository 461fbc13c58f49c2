package melmerix;

final class LoadedCallbackTask implements Runnable {
	private EmoticonLoader	loader;

	LoadedCallbackTask(EmoticonLoader loader) {
		this.loader = loader;
	}

	/**
	 * Passes the loader's loaded result to its callback's onLoaded.
	 */
	public final void run() {
		loader.callback.onLoaded(loader.loaded);
	}
}
