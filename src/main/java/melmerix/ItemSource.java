package melmerix;

public interface ItemSource
{
Object		load() throws ProcessingException;
String[]	listNames();
}
