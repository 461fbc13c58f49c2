package melmerix;

public final class 	ProcessingException			extends Exception
{
	public ProcessingException()						{ super(); }
	public ProcessingException(String msg)				{ super(msg); }
}
