package melmerix;

final class SubmitTextTask implements Runnable
	{
	private String				text;
	private UrlFetcher		owner;

	SubmitTextTask(UrlFetcher owner, String text)
		{
		this.owner = owner;
		this.text = text;
		}

	public void run()
		{ owner.listener.accept(text); }
	}
