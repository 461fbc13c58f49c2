package melmerix;

import java.awt.Image;

import javax.swing.SwingUtilities;

final class ImageLoaderThread extends Thread
	{
	final MainFrame		frame;

	ImageLoaderThread(MainFrame frame)
		{
		super();
		this.frame = frame;
		if (melmeRix.icon != null) start();
		}

	public void run()
		{
		try
			{
			Image		myicon = MenuHistory.loadIcon(melmeRix.icon);

			SwingUtilities.invokeLater(new FrameIconTask(this, myicon));
			}
		catch (Throwable ee)
			{ }
		}
	}
