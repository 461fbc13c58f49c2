package melmerix;

public final class 	ProcessingException			extends Exception
{
	//++ Construction ----------------------------------------------------------

	public ProcessingException()						{ super(); }
	public ProcessingException(String msg)				{ super(msg); }
}
