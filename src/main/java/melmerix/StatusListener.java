package melmerix;

public interface 	StatusListener
	{
	public void onNotice(String message);
	public void onMessage(String url);
	}
