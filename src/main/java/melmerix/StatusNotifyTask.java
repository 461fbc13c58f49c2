package melmerix;

final class StatusNotifyTask implements Runnable
	{
	private cM		owner;

	StatusNotifyTask(cM owner)
		{ this.owner = owner; }

	public void run()
		{
		if (owner.listener != null)
			owner.listener.onStatusText(owner.statusText);
		}
	}
