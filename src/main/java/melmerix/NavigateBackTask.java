package melmerix;

final class NavigateBackTask implements Runnable
{
	private WebViewStarter		owner;

	NavigateBackTask(WebViewStarter owner)
		{ this.owner = owner; }

	public void run() { owner.owner.history.go(-1); }
}
