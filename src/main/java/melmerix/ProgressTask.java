package melmerix;

final class ProgressTask implements Runnable
	{
	private int				index;
	private UploadThread		owner;

	ProgressTask(UploadThread owner, int index)
		{
		this.owner = owner;
		this.index = index;
		}

	public void run()
		{ owner.dialog.update(index); }
	}
