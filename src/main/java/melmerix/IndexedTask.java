package melmerix;

final class IndexedTask implements Runnable
	{
	private int				index;
	private PageLoader		owner;

	IndexedTask(PageLoader owner, int index)
		{
		this.owner = owner;
		this.index = index;
		}

	public void run()
		{ owner.store.update(index); }
	}
