package melmerix;

import java.io.File;

// Class to handle opening a document
final class LoadFileTask implements Runnable
{

    private AnnotationPanel handler;
    private File file;

    /**
     * Keeps the panel and file so opening can run later on whichever thread executes this task.
     */
    LoadFileTask(AnnotationPanel handler, File file)
    {
        this.handler = handler;
        this.file = file;
    }

    // Open the file
    public final void run()
    {
        handler.openDocument(file);
    }
}
