package melmerix;

final class PanelRefreshTask implements Runnable
{
	private DeferredEventListener	owner;

	PanelRefreshTask(DeferredEventListener owner)
		{ this.owner = owner; }

	public void run()
		{
		owner.frame.attemptConnect();
		}
}
