package melmerix;

final class NotifyTask implements Runnable
	{
	private cM		owner;

	NotifyTask(cM owner)
		{ this.owner = owner; }

	public void run()
		{
		if (owner.listener != null)
			owner.listener.onMessage(owner.pendingUrl);
		}
	}
