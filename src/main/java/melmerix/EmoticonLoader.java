package melmerix;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An emoticon loader is used to load an images and read the associated emoticon
 * strings from the accompanying data file.
 */

final class EmoticonLoader extends Thread
	{
	IconStrip					icons = null;
	int						count = 0;
	SimpleAttributeSet[]	styles = null;
	String[]				names = null;
	private String[]				texts = null;
	String[]				labels = null;

	private String					path;
	private String					url;
	boolean						loaded = false;
	FlagListener			callback;

	EmoticonLoader(String path, String url, FlagListener end)
		{
		this.path = path;
		this.url = url;
		callback = end;
		start();
		}

	public void run()
		{
		try
			{
			icons = new IconStrip(path);
			if ((count = icons.frameCount()) <= 0)
				return;
			if (count > 200)
				count = 200;
			names = new String[count];
			texts = new String[count];
			labels = new String[count];
			styles = new SimpleAttributeSet[count];
			InputStreamReader	ir;
			BufferedReader is2;

			// Load the data file and set up the name list
			String			line = null;
			URL url = this.url.startsWith("http") ? new URL(this.url) :
													 getClass().getResource(this.url);

			ir = new InputStreamReader(url.openStream(), "UTF-16");
			is2 = new BufferedReader(ir);
			for (int i=0;i < count;i++)
				{
				line = is2.readLine();
				int pos = line.indexOf(' ');
				names[i] = line.substring(0, pos);
				texts[i] = line.substring(pos + 1);
				labels[i] = texts[i] + "   " + names[i];
				styles[i] = new SimpleAttributeSet();
				styles[i].addAttribute("emoticon", names[i]);
				StyleConstants.setIcon(styles[i], icons.getFrame(i));
				StyleConstants.setSpaceBelow(styles[i], 0.0f);
				StyleConstants.setSpaceAbove(styles[i], 0.0f);
				StyleConstants.setLineSpacing(styles[i], 0.0f);
				}
			is2.close();
			loaded = true;
			}
		catch (Throwable ee)
			{ ee.printStackTrace(); }
		if (callback != null)
			EventQueue.invokeLater(new LoadedCallbackTask(this));
		}
	}
