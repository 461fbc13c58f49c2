package melmerix;

final class NotifyTask implements Runnable
	{
	private WebPanel		owner;

	NotifyTask(WebPanel owner)
		{ this.owner = owner; }

	public void run()
		{
		if (owner.listener != null)
			owner.listener.onMessage(owner.pendingUrl);
		}
	}
