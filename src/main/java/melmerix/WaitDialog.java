package melmerix;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.LinkedList;

import javax.swing.Timer;

public final class WaitDialog extends Dialog
{
private LinkedList				pending = new LinkedList();

ResolutionPreset	options = new ResolutionPreset();

private ByteBackedImage	buffer = null;
int					speakerId;
int					session;

final MainFrame		owner;
boolean				active = false;
int					capturePreset = 0;
boolean				playing = false;
StreamReaderThread	reader;

private boolean	firstShow = true;
boolean			stalled = false;
Timer			timer;

	/**
	 * Create a new viewing window on the screen of the given frame.
	 *
	 * @param	obj		A <code>Frame</code> object for the parent window.
	 *					Must be cast to <code>MainFrame</code> in order to be
	 *					used.
	 */
	public WaitDialog(Frame obj)
		{
		super(new Frame(obj.getGraphicsConfiguration()), false);
		owner = (MainFrame)obj;

		setAlwaysOnTop(true);
		setFocusable(false);
		setResizable(false);
		addComponentListener(new ShownHandler(this));
		addFocusListener(new FocusGainedAdapter(this));
		addWindowListener(new WaitWindowListener(this));

		pack();
		if (melmeRix.isWindows)
			NativeLibrary.attachComponent(this);
		setFocusableWindowState(false);
		setFocusable(false);
		}

	/**
	 * Set the capture preset. When the size of the preset changes, the
	 * image buffer is reallocated and the window resized.
	 *
	 * @return	true if the buffer was reallocated
	 */
	final boolean applyPreset(int res)
		{
		boolean	changed = false;

		if (res != options.preset)
			{
			ResolutionPreset	inc = new ResolutionPreset();

			inc.setPreset(res);
			if (buffer == null
				|| inc.width != options.width || inc.height != options.height)
				{
				options.setPreset(inc.preset);
				buffer = new ByteBackedImage(options.width, options.height);
				NativeLibrary.setRegion(options);
				resize();
				drawWaitScreen();
				changed = true;
				}
			options.setPreset(res);
			}

		return changed;
		}
	final byte[]	getData() { return buffer.pixelBytes; }
	final void resize()
		{
		Insets		dim = getInsets();
		Rectangle	bnds, scr;

		setSize(buffer.getWidth() + dim.left + dim.right,
									buffer.getHeight() + dim.top + dim.bottom);
		if (firstShow)
			{
			firstShow = false;
			bnds = owner.getBounds();
			if (bnds == null
				|| bnds.width < getWidth() || bnds.height < getHeight())
				{
				bnds = getGraphicsConfiguration().getBounds();
				}
			setBounds(bnds.x + bnds.width - getWidth(), bnds.y,
					getWidth(), getHeight());
			}
		scr = getGraphicsConfiguration().getBounds();
		bnds = getBounds();
		if (!scr.contains(bnds))
			{
			bnds.x = Math.max(bnds.x, scr.x);
			bnds.y = Math.max(bnds.y, scr.y);
			bnds.x = Math.min(bnds.x, scr.x + scr.width - bnds.width);
			bnds.y = Math.min(bnds.y, scr.y + scr.height - bnds.height);
			setBounds(bnds);
			}
		}

	final void drawWaitScreen()
		{
		Graphics	ctx;

		if (buffer == null)
			return;
		ctx = buffer.getGraphics();
		ctx.setColor(Color.BLUE);
		ctx.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		ctx.setColor(Color.WHITE);
		int	wid = ctx.getFontMetrics().stringWidth("Please Wait...");
		ctx.drawString("Please Wait...", (buffer.getWidth() - wid) / 2,
														buffer.getHeight() / 2);
		ctx.dispose();
		}
	public final void update(Graphics g) { paint(g); }
	public final void paint(Graphics g)
		{
		Insets		dim;

		if (buffer != null && (dim = getInsets()) != null && g != null)
			g.drawImage(buffer, dim.left, dim.top, null);
		}
	final void repaintNow()
		{
		Graphics	g = getGraphics();

		paint(g);
		if (g != null)
			g.dispose();
		}
	final void stopPlayback()
		{
		playing = active = false;
		NativeLibrary.startEngine();
		if (timer != null)
			timer.stop();
		}

int					lastSecond = 0;
byte[]				data;
boolean				muted = false;
QueueWorkerThread	worker = null;
boolean				busy = false;

	final synchronized void	enqueue(QueueEntry qe)	{ pending.addLast(qe); }
	final synchronized QueueEntry	peek()
							{
							return pending.isEmpty() ? null :
										(QueueEntry)pending.getFirst();
							}
	final synchronized void	dequeue()				{ pending.removeFirst(); }
	final synchronized void	clearQueue()
		{
		pending.clear();
		NativeLibrary.shutdown();
		drawWaitScreen();
		}
}
