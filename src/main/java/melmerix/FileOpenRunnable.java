package melmerix;

import java.io.File;

/**
 * This object, a <code>Runnable</code>, passes a file to the owner's
 * panel for opening.
 * 
 */

final class FileOpenRunnable implements Runnable
    {


    FileOpenRunnable (final ClipboardTransferHandler obj, final File newFile)
	{
	super();
	this.owner = obj;
	this.file = newFile;
	}

    public final void run()
	{
	// owner.panel is read when run, not when this object is built.
	this.owner.panel.openDocument (this.file);
	}

    private File file;
    private ClipboardTransferHandler owner;

    }
