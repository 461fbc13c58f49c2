package melmerix;

/**
 * This Runnable passes a focus request to the Chat panel text
 * area.
 * 
 */

final class TaskRunnable implements Runnable
    {

    TaskRunnable (final ChatPanel chat)
	{
	super();
	this.target = chat;
	}

    public final void run()
	{
	final ChatPanel chat = this.target;
	// inputArea is read when run, so focus goes to the current input panel.
	chat.inputArea.requestTextFocus();
	}

    private ChatPanel target;
    
    }
