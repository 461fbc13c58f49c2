package melmerix;

public interface 	StatusListener
	{
	public void onLocationChange(String url);
	public void onStatusText(String text);
	}
