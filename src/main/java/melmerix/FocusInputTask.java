package melmerix;

/**
 * This Runnable passes a focus request to the Chat panel text
 * area.
 * 
 */

final class FocusInputTask implements Runnable
    {

    FocusInputTask (final ChatPanel chat)
	{
	this.target = chat;
	}

    public final void run()
	{
	// inputArea is read when run, so focus goes to the current input panel.
	this.target.inputArea.requestTextFocus();
	}

    private ChatPanel target;
    
    }
