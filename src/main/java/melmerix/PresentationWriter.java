package melmerix;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Records a session into a folder. presentation.xml lists what happened, one element per event,
 * each with its time t in ms since startTime: chat text, whiteboard annotations, strokes and
 * images, browser and slide pages, polls, speakers and screencast key frames. Screencast key
 * frames are saved as screencastN.png, and the frames after them go to screencast.dat as
 * (t, length, bytes) in FrameDecoderPanel's command format. Sound is recorded by the native
 * library from the recordStart time it is given.
 */
final class PresentationWriter implements FrameHandler
{
    /**
     * One element of the recording; a null value removes the attribute.
     */
    static final class Element
    {
        final String name;
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

        Element(String name)
        {
            this.name = name;
        }

        final void put(String key, String value)
        {
            if (value == null)
                attributes.remove(key);
            else
                attributes.put(key, value);
        }

        final void setId(int id)                    { put("id", Integer.toString(id)); }
        final void setSize(int size)                { put("s", Integer.toString(size)); }
        final void setColor(Color color)            { put("c", String.format("#%06x", color.getRGB() & 0xFFFFFF)); }
        final void setBold(boolean bold)            { put("b", bold ? "1" : "0"); }
        final void setModerator(boolean moderator)  { put("m", moderator ? "1" : "0"); }
    }

    private String title;
    private String room;
    private PrintWriter out;
    private DataOutputStream frames;
    private int imageCount = 0;
    private boolean hasAudio = false;

    long startTime;
    String folder;
    boolean hasVideo = false;
    /** Chat text: u user, v text, c colour, m moderator. */
    Element textElement = new Element("text");
    /** A whiteboard annotation, filled after beginRecord. */
    Element record = new Element("annotation");

    PresentationWriter(String title, String room)
    {
        this.title = title;
        this.room = room;
    }

    /**
     * The folder offered for new recordings, Webcasts in the user's home; null if it cannot be
     * made.
     */
    static File getDefaultFolder()
    {
        File folder = new File(System.getProperty("user.home"), "Webcasts");
        return (folder.isDirectory() || folder.mkdirs()) ? folder : null;
    }

    /**
     * Writes the recordings folder's path into the named file in the user's home, where other
     * programs can find it.
     */
    static void saveFolder(String path, String fileName) throws IOException
    {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(System.getProperty("user.home"), fileName)), "UTF-8"));
        writer.println(path);
        writer.close();
    }

    synchronized boolean open(File dir)
    {
        try
        {
            if (!dir.isDirectory() && !dir.mkdirs())
                return false;
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "presentation.xml")), "UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        folder = dir.getAbsolutePath();
        startTime = System.currentTimeMillis();
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<presentation title=\"" + escape(title) + "\" room=\"" + escape(room) + "\" start=\"" + startTime + "\">");
        return true;
    }

    synchronized void close()
    {
        Element end = new Element("end");
        end.put("audio", hasAudio ? "1" : "0");
        end.put("video", hasVideo ? "1" : "0");
        write(end);
        out.println("</presentation>");
        out.close();
        if (frames != null)
        {
            try
            {
                frames.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dropped while no file is open, as after a failed open.
     */
    synchronized void write(Element element)
    {
        if (out == null)
            return;
        StringBuilder line = new StringBuilder("<").append(element.name);
        line.append(" t=\"").append(System.currentTimeMillis() - startTime).append('"');
        for (Map.Entry<String, String> entry : element.attributes.entrySet())
            line.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
        out.println(line.append("/>"));
    }

    /**
     * Starts a new whiteboard annotation in record.
     */
    synchronized void beginRecord()
    {
        record.attributes.clear();
    }

    /**
     * v0 is the question, v1 on the answers, n the counts; a null poll marks the poll closed.
     */
    void addPoll(NameList poll)
    {
        Element element = new Element("poll");
        for (int i = 0; poll != null && i < poll.names.length && poll.names[i] != null; ++i)
        {
            element.put("v" + i, poll.names[i]);
            element.put("n" + i, Short.toString(poll.values[i]));
        }
        write(element);
    }

    void addSpeaker(String name)
    {
        Element element = new Element("speaker");
        element.put("u", name);
        write(element);
    }

    /**
     * Called for every audio packet sent or received while recording.
     */
    synchronized void addAudio()
    {
        hasAudio = true;
    }

    void addStroke(short x, short y, byte tool, Color color)
    {
        Element element = new Element("stroke");
        element.put("x", Short.toString(x));
        element.put("y", Short.toString(y));
        element.put("o", Byte.toString(tool));
        element.setColor(color);
        write(element);
    }

    /**
     * A local image file is copied into the folder and named by its copy; anything else, such as
     * a URL, is named as it is. Nothing is written while no folder is open.
     */
    synchronized void addImage(String path)
    {
        File file = new File(path);
        if (out != null && file.isFile())
        {
            int dot = file.getName().lastIndexOf('.');
            String copy = "image" + (++imageCount) + (dot < 0 ? "" : file.getName().substring(dot));
            try
            {
                Files.copy(file.toPath(), new File(folder, copy).toPath());
                path = copy;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Element element = new Element("image");
        element.put("v", path);
        write(element);
    }

    void recordSlidePage(String url)
    {
        Element element = new Element("slide");
        element.put("v", url);
        write(element);
    }

    /**
     * target is the browser frame the page loaded in, null for the top level.
     */
    void recordPage(String target, String url)
    {
        Element element = new Element("page");
        element.put("target", target);
        element.put("v", url);
        write(element);
    }

    /**
     * A screencast key frame.
     */
    public synchronized void onImage(BufferedImage image)
    {
        String name = "screencast" + (++imageCount) + ".png";
        try
        {
            ImageIO.write(image, "PNG", new File(folder, name));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        Element element = new Element("screencast");
        element.put("v", name);
        write(element);
    }

    /**
     * A screencast frame after the key frame, in FrameDecoderPanel's command format.
     */
    public synchronized boolean onData(byte[] data, int offset, int length)
    {
        try
        {
            if (frames == null)
                frames = new DataOutputStream(new FileOutputStream(new File(folder, "screencast.dat")));
            frames.writeInt((int) (System.currentTimeMillis() - startTime));
            frames.writeInt(length);
            frames.write(data, offset, length);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Characters not allowed in XML 1.0 are dropped.
     */
    private static String escape(String text)
    {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; text != null && i < text.length(); ++i)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
            case '&':  escaped.append("&amp;"); break;
            case '<':  escaped.append("&lt;"); break;
            case '>':  escaped.append("&gt;"); break;
            case '"':  escaped.append("&quot;"); break;
            case '\n': escaped.append("&#10;"); break;
            case '\r': escaped.append("&#13;"); break;
            case '\t': escaped.append("&#9;"); break;
            default:
                if (ch >= 0x20)
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
