package melmerix;

final class PlayerStartTask implements Runnable {
	private EmoticonLoader	loader;

	PlayerStartTask(EmoticonLoader loader) {
		this.loader = loader;
	}

	/**
	 * Passes the loader's loaded result to its callback's onToggle.
	 */
	public final void run() {
		loader.callback.onToggle(loader.loaded);
	}
}
