/*
 * Runs a shared whiteboard panel: a toolbar of drawing tools above a scrollable canvas that shows
 * a base image with annotations layered on top. Mouse gestures build the single reused draft
 * Annotation through beginStroke, continueStroke and endStroke, and sendAnnotation serializes it
 * out through frame.sendMessage. Local strokes, undo, redo, clear, image loads and the annotations
 * on/off switch all leave as records; the history lists and annotation visibility change only
 * inside decodeAnnotation. undoList and redoList hold decoded annotations newest first,
 * repaintCanvas rebuilds annotatedImage from baseImage plus undoList, and a PresentationWriter set
 * through setRecorder receives each decoded record and a replay of the current history.
 * Laser-pointer positions travel separately: remote ones queue as stamps in drawStroke and
 * advanceHoverStamp shows them one at a time, while also broadcasting the local pointer when it
 * moves.
 */
package melmerix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.SoftBevelBorder;

public final class AnnotationPanel extends JPanel implements ImageSource,
                                                             SnapshotListener,
                                                             ClipboardOwner,
                                                             FlavorListener
{
    // Annotation type codes.
    private static final int TYPE_NOOP = 0;
    /**
     * These codes are the type byte of a wire record (decodeAnnotation accepts 1 to 17) and also
     * index toolNames and typeIcons. Codes 7 and 8 have no constant here but still have toolNames
     * entries, so the table must keep its 18 slots in this order.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_CLEAR = 2;
    private static final int TYPE_RECT = 3;
    private static final int TYPE_FILLED_RECT = 4;
    private static final int TYPE_ELLIPSE = 5;
    private static final int TYPE_FILLED_ELLIPSE = 6;
    private static final int TYPE_HIGHLIGHT = 9;
    private static final int TYPE_LINE = 10;
    private static final int TYPE_CHECKMARK = 11;
    private static final int TYPE_TEXT = 12;
    private static final int TYPE_FREEFORM = 13;
    private static final int TYPE_UNDO = 14;
    private static final int TYPE_REDO = 15;
    private static final int TYPE_ON = 16;
    private static final int TYPE_OFF = 17;
    
    // Tool identity constants.
    private static final int TOOL_LASER = 0;
    /**
     * Tool indexes select slots of cursors, which has eight entries, so TOOL_NONE at 7 is the last
     * valid slot. setTool stores the effective value in toolIndex and in the "tool" preference,
     * and onComponentResized turns any saved value outside 1 to 6 into TOOL_CHECK.
     */
    private static final int TOOL_CHECK = 1;
    private static final int TOOL_FREEFORM = 2;
    private static final int TOOL_HIGHLIGHT = 3;
    private static final int TOOL_LINE = 4;
    private static final int TOOL_SHAPE = 5;
    private static final int TOOL_TEXT = 6;
    private static final int TOOL_NONE = 7;
    
    // Screencast mode index constants
    private static final int FOR_AREA = 0;
    /**
     * Each mode value is also the position of its item in screencastMenu, so onComponentResized
     * can select the saved mode by index: area item first, window item second.
     */
    private static final int FOR_WINDOW = 1;
    
    /**
     * Owner window that every outgoing record, file chooser, document open and screencast request
     * passes through.
     */
    MainFrame frame;
    /**
     * Maps a user id to a display name; filled by addUser and read by decodeAnnotation to caption
     * each annotation, with "" when the author is unknown.
     */
    private HashMap captionMap;
    /**
     * Small 16x16 swatches, one per palette index, built on first layout and shown beside history
     * menu entries; they stay null until onComponentResized has run.
     */
    ImageIcon[] colorIcons = new ImageIcon[16];
    
    // Palette indexed by color number 0-15.
    Color colors[] = null;
    /**
     * Same sixteen RGB values as colors, with alpha 160 out of 255.
     */
    Color translucentColors[] = null;
    
    /**
     * The loader currently reading an image; openFile replaces it and showLoadedImage drops it
     * once its done flag is set.
     */
    private ImageLoader     imageLoader = null;
    /**
     * The constructor replaces this instance with one that has the mouse listeners attached and
     * sits in canvasHolder.
     */
    private ImageCanvas     canvas = new ImageCanvas(this);
    /**
     * Pixel size of the current base image; it is 0x0 while a load is pending and is used to clip
     * pointer positions to the image.
     */
    Dimension               canvasSize = new Dimension(0, 0);
    /**
     * Always (0, 0, canvasSize); endStroke drops a gesture that lies wholly outside it.
     */
    Rectangle               canvasBounds = new Rectangle();
    /**
     * Newest annotation first, since decodeAnnotation uses addFirst; repaintCanvas walks it from
     * the tail so older annotations are painted underneath newer ones.
     */
    LinkedList              undoList = new LinkedList();
    /**
     * Undone annotations, newest first, so redo(0) takes the head.
     */
    LinkedList              redoList = new LinkedList();
    /**
     * Remote pointer stamps waiting to be shown; drawStroke caps it at eight and advanceHoverStamp
     * takes one per call.
     */
    private LinkedList      stampQueue = new LinkedList();
    /**
     * Spent stamps kept for reuse so pointer traffic does not allocate a new PointerStamp per
     * position.
     */
    private LinkedList      stampPool = new LinkedList();
    /**
     * The image under the annotations: a loaded file or a blank 640x480 board.
     */
    Image                   baseImage = null;
    /**
     * baseImage with every undoList annotation drawn on it; created lazily by repaintCanvas and
     * released by openFile whenever a new image is opened.
     */
    BufferedImage           annotatedImage = null;
    /**
     * Graphics of annotatedImage with antialiasing on; decodeAnnotation draws new annotations
     * straight into it when it exists.
     */
    private Graphics2D      annotationGraphics = null;
    /**
     * Swing timer firing every 100 ms on the event dispatch thread.
     */
    private Timer           timer;
    /**
     * The stamp currently drawn on the canvas: either defaultStamp for the local laser or a stamp
     * taken from stampQueue.
     */
    PointerStamp              hoverStamp;
    /**
     * Reused for the local laser pointer, so it never goes into stampPool.
     */
    private PointerStamp      defaultStamp = new PointerStamp(this);
    /**
     * Local laser position already clipped to the canvas; -1, -1 means the local pointer is off
     * the canvas.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Last position actually broadcast, so advanceHoverStamp sends nothing while the pointer stays
     * still.
     */
    private int lastCursorX = -1;
    private int lastCursorY = -1;
    
    /**
     * When false the drawing buttons are disabled, setTool forces TOOL_NONE, and copy or save use
     * baseImage instead of annotatedImage.
     */
    boolean annotationsOn = true;
    /**
     * True from the moment openFile starts a loader until showLoadedImage sees it done; while set,
     * no blank back buffer is created over the pending image.
     */
    boolean loading = false;
    /**
     * canAnnotate, canClear, sessionActive and clientId are set together by setPermissions, which
     * then refreshes the toolbar.
     */
    boolean canAnnotate;
    private boolean canClear;
    boolean sessionActive;
    int clientId;
    
    /**
     * 0 ellipse, 1 rectangle, 2 filled ellipse, 3 filled rectangle; the order matches the
     * shapeMenu items and the switch in beginStroke.
     */
    int shapeIndex = 0;                 // Ellipse.
    int toolIndex = TOOL_NONE;
    /**
     * Indexes strokes, which fills only slots 1 to 8; it starts at 0 and onComponentResized clamps
     * the saved value into 1 to 8.
     */
    int lineThickness = 0;
    int colorIndex = 0;
    
    /**
     * 1-based number of the slide shown; 0 means no slide is selected.
     */
    int currentPage;
    int pageCount;
    /**
     * Path of page 1 with its final digit and extension removed; showPage appends the page number
     * and suffix to it.
     */
    private String pageBaseName;
    /**
     * One character per page: 'p' selects ".png" and any other character ".jpg".
     */
    private String pageFormats;
    /**
     * Stays true until onComponentResized manages to build the menu icons, so setup is retried on
     * later resizes.
     */
    boolean firstLayout = true;
    
    // Current annotation drawn on client.
    Annotation draft = new Annotation(this);
    
    /**
     * One-pixel line dashed 3 on, 3 off, used while dragging out a text box.
     */
    private BasicStroke dashedStroke = null;
    /**
     * Rounded strokes indexed by line width 1 to 8; slot 0 stays null.
     */
    BasicStroke[] strokes = new BasicStroke[9];
    /**
     * Indexed by tool constant and filled in the constructor.
     */
    private Cursor[] cursors = new Cursor[8];
    /**
     * Hand cursor shown by updateCursor while the pointer is over existing text.
     */
    private Cursor textCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private TextEditorDialog textTool;
    /**
     * Indexed by type code; 14 slots reach TYPE_FREEFORM (13), and only the drawable types get an
     * icon.
     */
    private ImageIcon[] typeIcons;
    /**
     * Attached to history menu items by fillHistoryMenu; the redo listener is attached the same
     * way, and each item carries only one of the two at a time.
     */
    ActionListener undoMenuListener;
    ActionListener redoMenuListener;
    /**
     * When non-null, each decoded record is also written here through saveAnnotation or addImage.
     */
    private PresentationWriter store;
    /**
     * Path of the image most recently opened, replayed to a new recorder by setRecorder.
     */
    private String pendingFile;  // Pathname for current image.
    ClipboardTransferHandler transferHandler;
    Clipboard clipboard;
    /**
     * 99 page items built on first use by populateSlides and reused for later presentations.
     */
    private JRadioButtonMenuItem pageItems[];
    int screencastMode = 0;
    
    /**
     * Record "o" names indexed by type code; saveAnnotation tests some of these literals by
     * reference, so entries must stay string literals.
     */
    private static String[] toolNames = {
        "null",
        "setback",
        "reset",
        "rect",
        "rect",
        "ellipse",
        "ellipse",
        "roundrect",
        "roundrect",
        "highlight",
        "line",
        "check",
        "text",
        "freeform",
        "undo",
        "redo",
        "toggleon",
        "toggleoff",
    };
    
    /**
     * Set by flavorsChanged and read by the paste button's enabled state and by onPasteButton.
     */
    boolean clipboardHasFiles = false;
    boolean clipboardHasImage = false;
    /**
     * Set just before copying and cleared by lostOwnership; while set, flavorsChanged skips the
     * clipboard so the panel's own copy never enables paste.
     */
    boolean ownsClipboard = false;  // Registered as clipboard owner.
    /**
     * Sorted, lowercase, dot-prefixed suffixes of every format ImageIO can read.
     */
    private String[] imageExtensions = readImageExtensions();
    ExtensionFileFilter pngFilter = new ExtensionFileFilter(".png", "PNG Files");
    File lastDirectory;
    
    /**
     * Fixed file in the temp directory: snapshot tools write here and finishCapture opens it, so
     * each snapshot overwrites the previous one.
     */
    static final String snapshotPath = System.getProperty("java.io.tmpdir") + File.separator + "ivocalizesnapshot.png";
    
    JButton cachedMenuButton;
    JToggleButton checkmarkToggle;
    JButton colorButton;
    JButton copyButton;
    JToggleButton highlightToggle;
    JToggleButton laserToggle;
    JToggleButton lineToggle;
    JButton clearButton;
    JButton nextSlideButton;
    JButton openButton;
    JButton pasteButton;
    JToggleButton pencilToggle;
    JButton presentationButton;
    JButton prevSlideButton;
    JButton redoButton;
    JButton selectiveRedoButton;
    JButton saveButton;
    JButton screencastMenuButton;
    JToggleButton screencastToggle;
    JToggleButton shapeToggle;
    JButton shapeMenuButton;
    JButton jumpSlideButton;
    JButton snapshotButton;
    JToggleButton textToggle;
    JButton thicknessButton;
    JToggleButton toggleAnnotationsButton;
    JButton undoButton;
    JButton selectiveUndoButton;
    private ButtonGroup colorGroup;
    private ButtonGroup screencastGroup;
    private ButtonGroup shapeGroup;
    private ButtonGroup pageGroup;
    private ButtonGroup thicknessGroup;
    private ButtonGroup toolGroup;
    private JSeparator separator1;
    private JSeparator separator2;
    private JSeparator separator3;
    private JSeparator separator4;
    private JSeparator separator5;
    JPopupMenu colorMenu;
    JRadioButtonMenuItem colorItem0;
    JRadioButtonMenuItem colorItem1;
    JRadioButtonMenuItem colorItem10;
    JRadioButtonMenuItem colorItem11;
    JRadioButtonMenuItem colorItem12;
    JRadioButtonMenuItem colorItem13;
    JRadioButtonMenuItem colorItem14;
    JRadioButtonMenuItem colorItem15;
    JRadioButtonMenuItem colorItem2;
    JRadioButtonMenuItem colorItem3;
    JRadioButtonMenuItem colorItem4;
    JRadioButtonMenuItem colorItem5;
    JRadioButtonMenuItem colorItem6;
    JRadioButtonMenuItem colorItem7;
    JRadioButtonMenuItem colorItem8;
    JRadioButtonMenuItem colorItem9;
    JPopupMenu redoMenu;
    JPopupMenu screencastMenu;
    JRadioButtonMenuItem screencastAreaItem;
    JRadioButtonMenuItem screencastWindowItem;
    JPopupMenu shapeMenu;
    JRadioButtonMenuItem ellipseItem;
    JRadioButtonMenuItem filledEllipseItem;
    JRadioButtonMenuItem filledRectangleItem;
    JRadioButtonMenuItem rectangleItem;
    JPopupMenu pageMenu;
    JPopupMenu thicknessMenu;
    JRadioButtonMenuItem thicknessItem1;
    JRadioButtonMenuItem thicknessItem2;
    JRadioButtonMenuItem thicknessItem3;
    JRadioButtonMenuItem thicknessItem4;
    JRadioButtonMenuItem thicknessItem5;
    JRadioButtonMenuItem thicknessItem6;
    JRadioButtonMenuItem thicknessItem7;
    JRadioButtonMenuItem thicknessItem8;
    JPopupMenu undoMenu;
    /**
     * Grey panel inside the scroll pane that holds the canvas in its center.
     */
    private JPanel canvasHolder;
    JScrollPane scrollPane;
    JToolBar toolBar;
    
    /**
     * Re-check clipboard contents.
     */
    final void onClipboardChanged()
    {
        // flavorsChanged never reads its event, so null is accepted.
        flavorsChanged(null);
    }
    
    /*
     * Update flags indicating that the clipboard currently
     * holds a readable image file or an image.
     */
    public final void flavorsChanged(FlavorEvent e)
    {
        // Both flags are cleared first, so an inactive session, the panel's own copy, or a read
        // failure all leave paste disabled.
        clipboardHasFiles = false;
        clipboardHasImage = false;
        if (sessionActive && !ownsClipboard)
        {
            try
            {
                if (clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor))
                {
                    // Only a list holding a readable file with a known image suffix counts;
                    // anything else falls through to the plain image check.
                    List files = (List) clipboard.getData(DataFlavor.javaFileListFlavor);
                    if (null != findReadableImageFile(files))
                    {
                        clipboardHasFiles = true;
                    }
                }
                
                // Consider an image present on the clipboard unless a readable file was found.
                if (!clipboardHasFiles && clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor))
                {
                    clipboardHasImage = true;
                }
            }
            catch (Throwable t)
            {
                // Clipboard contents could not be read.
            }
        }
        // Runs even when the clipboard was skipped, so the paste button always follows the flags
        // just set.
        updateToolbarState();
    }
    
    /*
     * Update flag indicating that we do not own the clipboard.
     */
    public final void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        // After another application takes the clipboard, the next flavorsChanged reads its
        // contents again.
        ownsClipboard = false;
    }
    
    /**
     * Builds the suffix table from ImageIO's reader format names; lowercasing before adding to the
     * TreeSet merges names that differ only in case, e.g. "JPG" and "jpg" both become ".jpg".
     */
    private static String[] readImageExtensions()
    {
        TreeSet<String> extensionSet = new TreeSet<String>();
        
        String[] imageFormats = ImageIO.getReaderFormatNames();
        for (int i = 0; i < imageFormats.length; i++)
        {
            extensionSet.add("." + imageFormats[i].toLowerCase());
        }
        return extensionSet.toArray(new String[extensionSet.size()]);
    }
    
    /**
     * Returns the first file in list order that is readable and whose lowercased name ends with a
     * known suffix, so "Photo.PNG" matches ".png"; an empty list or no match returns null, and an
     * element that is not a File throws ClassCastException, which both callers catch.
     */
    final File findReadableImageFile(List files)
    {
        // Find the first readable file with a known image extension.
        int fileCount = files.size();
        for (int i = 0; i < fileCount; i++)
        {
            File f = (File) files.get(i);
            if (f.canRead())
            {
                String fileName = f.getName().toLowerCase();
                for (int j = 0; j < imageExtensions.length; j++)
                {
                    if (fileName.endsWith(imageExtensions[j]))
                    {
                        return f;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Construct main UI.
     */
    public AnnotationPanel(MainFrame f)
    {
        // frame must be set before initComponents and flavorsChanged, because updateToolbarState
        // reads frame.selfUser.
        frame = f;
        
        // Instantiate palette table.
        initPalettes();
        
        // Now that setup is complete, build the GUI.
        initComponents();
        
        // Initialize transfer handler.
        transferHandler = new ClipboardTransferHandler(this);
        // Installs the handler that gives this panel its clipboard and drag-and-drop transfers.
        setTransferHandler(transferHandler);
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.addFlavorListener(this);
        // Requires initComponents to have run, since it touches the toolbar buttons; sessionActive
        // is still false, so the clipboard is not read and every session button starts disabled.
        flavorsChanged(null);  // Update paste button.
        
        // Finish off custom canvas.
        canvas = new ImageCanvas(this);
        // The mouse listeners hang on the canvas rather than on this panel, so coordinates they
        // receive are canvas coordinates.
        canvas.addMouseMotionListener(new CanvasMotionListener(this));
        canvas.addMouseListener(new MouseHandler(this));
        canvas.setBorder(null);
        canvasHolder.add(canvas, BorderLayout.CENTER);
        canvas.getGraphics();
        
        int animationInterval = 100;
        // A Swing timer runs its listener on the event dispatch thread, here about ten times a
        // second.
        timer = new Timer(animationInterval, new StampTimerListener(this));
        timer.start();
        
        // Created after frame is set; setColor and commitTextTool rely on this editor existing.
        textTool = new TextEditorDialog(frame, this);
        
        // Initialize cursors.
        cursors[TOOL_NONE] = Cursor.getDefaultCursor();
        // Shape, text, highlight and line tools share the crosshair; freeform, checkmark and laser
        // get custom cursors whose hotspots sit at the given pixel of their images.
        cursors[TOOL_SHAPE] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[TOOL_TEXT] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[TOOL_HIGHLIGHT] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[TOOL_LINE] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[TOOL_FREEFORM] = Toolkit.getDefaultToolkit().createCustomCursor(
                     new ImageIcon(getClass().getResource("/melmerix/images/pencilcursor.gif")).getImage(),
                     new Point(1, 16), "pencil");
        cursors[TOOL_CHECK] = Toolkit.getDefaultToolkit().createCustomCursor(
                     new ImageIcon(getClass().getResource("/melmerix/images/checkcursor.gif")).getImage(),
                     new Point(5, 9), "check");
        cursors[TOOL_LASER] = Toolkit.getDefaultToolkit().createCustomCursor(
                     new ImageIcon(getClass().getResource("/melmerix/images/nullcursor.gif")).getImage(),
                     new Point(0, 0), "null");
        
        captionMap = new HashMap();
        
        // Create menu action listeners.
        undoMenuListener = new SelectItemListener(this);
        // Undo and redo history menus get distinct listeners, and fillHistoryMenu swaps between
        // them when it reuses an item.
        redoMenuListener = new SelectOtherItemListener(this);
        
        // Build type icon table.
        typeIcons = new ImageIcon[14];
        typeIcons[TYPE_RECT] = (ImageIcon) rectangleItem.getIcon();
        typeIcons[TYPE_FILLED_RECT] = (ImageIcon) filledRectangleItem.getIcon();
        typeIcons[TYPE_ELLIPSE] = (ImageIcon) ellipseItem.getIcon();
        typeIcons[TYPE_FILLED_ELLIPSE] = (ImageIcon) filledEllipseItem.getIcon();
        typeIcons[TYPE_HIGHLIGHT] = (ImageIcon) highlightToggle.getIcon();
        typeIcons[TYPE_LINE] = (ImageIcon) lineToggle.getIcon();
        typeIcons[TYPE_CHECKMARK] = (ImageIcon) checkmarkToggle.getIcon();
        typeIcons[TYPE_TEXT] = (ImageIcon) textToggle.getIcon();
        typeIcons[TYPE_FREEFORM] = (ImageIcon) pencilToggle.getIcon();
    }
    
    /**
     * Sends a TYPE_IMAGE record with the path in draft.string; the image only opens when such a
     * record reaches decodeAnnotation, which calls openFile with the decoded path. Every draft
     * field a record uses is reset because draft is shared with strokes, undo and redo.
     */
    public final void loadImage(String imagePath)
    {
        draft.type = TYPE_IMAGE;
        draft.string = imagePath;
        draft.state = 0;
        draft.id = 0;
        draft.colorIndex = 0;
        draft.size = 0;
        sendAnnotation(draft);
    }
    
    public final void showPage(int newPage)
    {
        // Pages outside 1..pageCount are ignored, so prev on page 1 or next on the last page does
        // nothing.
        if (newPage > 0 && newPage <= pageCount)
        {
            char c = pageFormats.charAt(newPage - 1);
            // Example: pageBaseName "/deck/slide", page 3 and pageFormats "jjp" give c = 'p' and
            // the path "/deck/slide3.png".
            String suffix = ('p' == c) ? ".png" : ".jpg";
            String filePath = pageBaseName + String.valueOf(newPage) + suffix;
            loadImage(filePath);
            if (newPage > 0 && newPage <= pageCount)
            {
                currentPage = newPage;
                // Pages beyond the 99 menu items still load but have no item to select.
                if (newPage <= pageItems.length && !pageItems[newPage - 1].isSelected())
                {
                    pageItems[newPage - 1].setSelected(true);
                }
                // Refreshes prev and next for the new current page.
                updateSlideButtons();
            }
        }
    }
    
    public final void populateSlides(String manifest)
    {
        // Cleared up front, so a malformed manifest leaves the panel with no pages.
        pageCount = 0;
        if (currentPage > 0 && currentPage <= pageItems.length && pageItems[currentPage - 1].isSelected())
        {
            // Deselect the previous page.
            pageItems[currentPage - 1].setSelected(false);
            currentPage = 0;
        }
        
        // Manifest: path of page 1, CR LF, page count, CR LF, page formats.
        int index1 = manifest.indexOf('\r');
        int index2 = manifest.indexOf('\r', index1 + 1);
        // index1 > 0 requires a non-empty first line and index2 > index1 requires the second CR.
        if (index1 > 0 && index2 > index1)
        {
            String samplePageURL = manifest.substring(0, index1);
            String pageCountString = manifest.substring(index1 + 2, index2);
            
            // Drops exactly one character before the extension, so page 1's name must end in the
            // single digit "1": "/deck/slide1.png" gives "/deck/slide".
            int digit = samplePageURL.lastIndexOf('.') - 1;
            pageBaseName = samplePageURL.substring(0, digit);
            pageFormats = manifest.substring(index2 + 2);
            
            if (null == pageItems)
            {
                // Lazy initialization:  Build menu on first use.
                PageMenuListener ml = new PageMenuListener(this);
                pageItems = new JRadioButtonMenuItem[99];
                for (int i = 0; i < 99; i++)
                {
                    pageItems[i] = new JRadioButtonMenuItem(Integer.toString(i + 1));
                    pageItems[i].addActionListener(ml);
                    pageGroup.add(pageItems[i]);
                }
            }
            // A count that is not a plain integer throws NumberFormatException out of this method,
            // after the old pages were cleared.
            pageCount = Integer.parseInt(pageCountString);
            // The menu lists at most 99 pages even when pageCount is larger.
            int menuWidth = Math.min(pageCount, pageItems.length);
            pageMenu.removeAll();
            for (int i = 0; i < menuWidth; i++)
            {
                pageMenu.add(pageItems[i]);
            }
            updateSlideButtons();
        }
    }
    
    private void saveAnnotation(Annotation c)
    {
        // Without a recorder, nothing is written.
        if (null != store)
        {
            if (TYPE_FREEFORM == c.type && c.pointCount > 0)
            {
                // Flattens points to "x,y," pairs in note, e.g. (3,4) and (5,6) give "3,4,5,6,"
                // with a trailing comma.
                StringBuilder sb = new StringBuilder(c.pointCount * 10);
                for (int i = 0; i < c.pointCount; i++)
                {
                    sb.append(c.xPoints[i]).append(',').append(c.yPoints[i]).append(',');
                }
                c.note = sb.toString();
            }
            int size = c.size;
            // The checkmark is stored as filled along with the two filled shapes.
            boolean fill = TYPE_FILLED_RECT == c.type
                    || TYPE_FILLED_ELLIPSE == c.type
                    || TYPE_CHECKMARK == c.type;
            // Compares by identity with the shared attribute set, which decodeAnnotation and the
            // text editor assign directly.
            boolean underline = c.attributes == TextEditorDialog.underlineAttributes;
            String toolName = toolNames[c.type];
            Color color = colors[c.colorIndex];
            Font font = c.font;
            String note = c.note;
            
            // Serialize the annotation into the store's record.
            store.beginRecord();
            store.record.setId(c.id);
            store.record.put("o", toolName);
            // These != tests compare references; they work because toolName always comes from the
            // literal table and Java interns equal literals, so a name built at runtime would slip
            // past them.
            if ("undo" != toolName && "redo" != toolName && "reset" != toolName && "setback" != toolName)
            {
                // "x" holds "startX,startY,endX,endY", e.g. "10,20,110,70".
                store.record.put("z", Integer.toString(c.state));
                store.record.setSize(size);
                store.record.put("f", fill ? "1" : "0");
                store.record.setColor(color);
                store.record.put("x", String.format("%d,%d,%d,%d", Integer.valueOf(c.startX),
                        Integer.valueOf(c.startY), Integer.valueOf(c.endX), Integer.valueOf(c.endY)));
            }
            else
            {
                store.record.put("z", null);
                store.record.put("s", null);
                store.record.put("f", null);
                store.record.put("c", null);
                store.record.put("x", null);
            }
            if (null == font)
            {
                store.record.put("it", null);
                store.record.put("un", null);
                store.record.put("fa", null);
            }
            else
            {
                // Assumes every annotation with a font also has a note; line breaks are stored as
                // a bare LF.
                note = note.replaceAll("\r\n", "\n");
                // For text the font size replaces the size written above.
                store.record.setSize(font.getSize());
                store.record.setBold(font.isBold());
                store.record.put("it", font.isItalic() ? "1" : "0");
                store.record.put("un", underline ? "1" : "0");
                store.record.put("fa", font.getFamily());
            }
            store.record.put("v", note);
            store.write(store.record);
        }
    }
    
    /**
     * Writes every decoded entry of list to the recorder with state temporarily set to keyMask, 0
     * for undo history and 1 for redo history, then restores it so live annotations keep their own
     * state. Only entries with rawData, which decodeAnnotation assigns, are written, and they go
     * out in list order, newest first.
     */
    private void replayAnnotations(LinkedList list, byte keyMask)
    {
        if (null != list && list.size() > 0)
        {
            ListIterator li = list.listIterator(0);
            while (li.hasNext())
            {
                Annotation c = (Annotation) li.next();
                if (null != c && null != c.rawData)
                {
                    int savedState = c.state;
                    c.state = keyMask;
                    saveAnnotation(c);
                    c.state = savedState;
                }
            }
        }
    }
    
    public final void setRecorder(PresentationWriter store)
    {
        this.store = store;
        
        // Replay the current image and history to the new store.
        if (null != this.store)
        {
            if (null != pendingFile)
            {
                // The current image goes first so the replayed annotations follow it.
                this.store.addImage(pendingFile);
            }
            replayAnnotations(undoList, (byte) 0);
            replayAnnotations(redoList, (byte) 1);
        }
    }

    public final void stopRecording()
    {
        store = null;
    }
    
    /**
     * Stores the session's rights and refreshes every toolbar control from them; none of these
     * values is acted on until updateToolbarState runs.
     */
    public final void setPermissions(boolean canAnnotate,
                               boolean canClear,
                               boolean sessionActive, int clientId)
    {
        this.canAnnotate = canAnnotate;
        this.canClear = canClear;
        this.sessionActive = sessionActive;
        this.clientId = clientId;
        updateToolbarState();
    }
    
    public final void addUser(int id, String name)
    {
        // The int is boxed to Integer, matching the boxed authorId lookup in decodeAnnotation.
        captionMap.put(id, name);
    }
    
    final void setScreencastEnabled(boolean visible)
    {
        screencastToggle.setVisible(visible);
    }
    
    /**
     * Session controls depend only on sessionActive; drawing controls need canAnnotate and
     * annotationsOn; paste also needs clipboard data.
     */
    private void updateToolbarState()
    {
        screencastToggle.setEnabled(sessionActive);
        screencastMenuButton.setEnabled(sessionActive);
        presentationButton.setEnabled(sessionActive);
        openButton.setEnabled(sessionActive);
        pasteButton.setEnabled(sessionActive && (clipboardHasImage || clipboardHasFiles));
        snapshotButton.setEnabled(sessionActive);
        toggleAnnotationsButton.setEnabled(sessionActive);
        
        clearButton.setEnabled(canClear && annotationsOn);
        laserToggle.setEnabled(canAnnotate && annotationsOn);
        highlightToggle.setEnabled(canAnnotate && annotationsOn);
        pencilToggle.setEnabled(canAnnotate && annotationsOn);
        shapeToggle.setEnabled(canAnnotate && annotationsOn);
        shapeMenuButton.setEnabled(canAnnotate && annotationsOn);
        lineToggle.setEnabled(canAnnotate && annotationsOn);
        checkmarkToggle.setEnabled(canAnnotate && annotationsOn);
        textToggle.setEnabled(canAnnotate && annotationsOn);
        colorButton.setEnabled(canAnnotate && annotationsOn);
        thicknessButton.setEnabled(canAnnotate && annotationsOn);
        // The whole toolbar disappears for users who cannot annotate, including its session
        // buttons.
        toolBar.setVisible(canAnnotate);
        
        // Limit availability of presentation cache.
        cachedMenuButton.setVisible(sessionActive && (frame.selfUser != null)
                                    && frame.selfUser.isModerator());
        
        updateUndoState();
        updateSlideButtons();
    }
    
    private void updateSlideButtons()
    {
        // Example: page 1 of 5 disables prev and enables next; page 0 with 5 pages enables next,
        // which opens page 1.
        prevSlideButton.setEnabled(sessionActive && currentPage > 1);
        jumpSlideButton.setEnabled(sessionActive && pageCount > 0);
        nextSlideButton.setEnabled(sessionActive && currentPage < pageCount);
    }
    
    /**
     * Undo and selective undo share one condition, as do redo and selective redo.
     */
    private void updateUndoState()
    {
        undoButton.setEnabled(canAnnotate && annotationsOn && undoList.size() > 0);
        redoButton.setEnabled(canAnnotate && annotationsOn && redoList.size() > 0);
        selectiveUndoButton.setEnabled(canAnnotate && annotationsOn && undoList.size() > 0);
        selectiveRedoButton.setEnabled(canAnnotate && annotationsOn && redoList.size() > 0);
    }
    
    /**
     * Applies a remote on/off record: the toggle button shows "selected" when annotations are off,
     * turning on forces the checkmark tool, and turning off sets TOOL_NONE and abandons any stroke
     * in progress by resetting draft to TYPE_NOOP.
     */
    private void setAnnotationsVisible(boolean isOn)
    {
        annotationsOn = isOn;
        toggleAnnotationsButton.setSelected(!annotationsOn);
        if (annotationsOn)
        {
            checkmarkToggle.setSelected(true);
            setTool(TOOL_CHECK);
        }
        else
        {
            setTool(TOOL_NONE);
            ButtonModel bm = toolGroup.getSelection();
            if (null != bm)
            {
                bm.setSelected(false);
            }
            if (null != draft)
            {
                draft.type = TYPE_NOOP;
            }
        }
        updateToolbarState();
    }
    
    static List castToList(Object o)
    {
        return (List) o;
    }
    
    /*
     * Save captured image to a temporary file and open it (on the EDT).
     */
    final void openImage(Image capture)
    {
        try
        {
            // A fixed temp name, so each pasted image overwrites the last one.
            String capturePath = System.getProperty("java.io.tmpdir") + File.separatorChar + "ivocalizecapture.png";
            File snapshotFile = new File(capturePath);
            // The cast throws ClassCastException when the clipboard image is not a RenderedImage;
            // the catch below only prints it and nothing opens.
            ImageIO.write((RenderedImage) capture, "PNG", snapshotFile);
            
            // Switch to EDT for completion.
            SwingUtilities.invokeLater(new LoadFileTask(this, snapshotFile));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Mode 0 comes from the open button and mode 1 from the presentation button.
     */
    final void chooseFile(int mode)
    {
        frame.chooseFile(mode);
    }
    
    final void undo(int id)
    {
        // A plain undo always moves the annotation to redo history.
        undoAnnotation(id, false);
    }
    
    private void undoAnnotation(int id, boolean continuation)
    {
        // An id of 0 means the newest annotation, the head of undoList; a null head is dropped and
        // nothing is sent because id stays 0.
        if (0 == id && undoList.size() > 0)
        {
            Annotation c = (Annotation) undoList.get(0);
            if (null == c)
            {
                undoList.remove(0);
            }
            else
            {
                id = c.id;
            }
        }
        if (id != 0)
        {
            draft.type = TYPE_UNDO;
            draft.state = 0;
            draft.id = id;
            draft.colorIndex = 0;
            // size 1 marks a continuation, which decodeAnnotation removes from undoList without
            // pushing it onto redoList; handleTextClick uses this when reopening text for editing.
            draft.size = continuation ? 1 : 0;
            sendAnnotation(draft);
        }
    }
    
    final void redo(int id)
    {
        // Same as undo: 0 selects the head of redoList, and a null head is dropped without
        // sending.
        if (0 == id && redoList.size() > 0)
        {
            Annotation c = (Annotation) redoList.get(0);
            if (null == c)
            {
                redoList.remove(0);
            }
            else
            {
                id = c.id;
            }
        }
        if (id != 0)
        {
            draft.type = TYPE_REDO;
            draft.state = 0;
            draft.id = id;
            draft.colorIndex = 0;
            draft.size = 0;
            sendAnnotation(draft);
        }
    }
    
    /**
     * Rebuilds menu from up to 20 annotations of list, newest first, skipping null and no-op
     * entries without counting them. An empty list returns at once and leaves the previous items
     * in the menu. Items are created once per annotation and cached on it, tagged with the id
     * under "wop".
     */
    private void fillHistoryMenu(JPopupMenu menu, LinkedList list, ActionListener al)
    {
        final int MENU_CAPACITY = 20;
        final int MAX_ESCAPE_WRAP = 50;
        
        if (0 == list.size())
        {
            return;
        }
        menu.removeAll();
        menu.setMaximumSize(new Dimension(200, menu.getMaximumSize().height));
        ListIterator li = list.listIterator(0);
        int itemCount = 0;
        while (li.hasNext() && itemCount < MENU_CAPACITY)
        {
            Annotation c = (Annotation) li.next();
            if (null != c && c.type > TYPE_NOOP)
            {
                if (null == c.menuItem)
                {
                    String cap;
                    if (TYPE_TEXT == c.type)
                    {
                        // Text captions are cut to 50 characters plus "...", e.g. a 60-character
                        // note keeps its first 50; other types show the author caption.
                        if (c.note.length() < MAX_ESCAPE_WRAP)
                        {
                            cap = c.note;
                        }
                        else
                        {
                            cap = c.note.substring(0, MAX_ESCAPE_WRAP) + "...";
                        }
                    }
                    else
                    {
                        cap = c.caption;
                    }
                    c.menuItem = new AnnotationMenuItem(this, typeIcons[c.type],
                                            colorIcons[c.colorIndex], cap);
                    c.menuItem.putClientProperty("wop", new Integer(c.id));
                }
                // Removing both listeners before adding al keeps an item that moved between undo
                // and redo history from firing the wrong handler.
                c.menuItem.removeActionListener(undoMenuListener);
                c.menuItem.removeActionListener(redoMenuListener);
                c.menuItem.addActionListener(al);
                menu.add(c.menuItem);
                itemCount++;
            }
        }
    }
    
    final void setShape(int index)
    {
        shapeIndex = index;
        // index is the item's position in shapeMenu, and the toggle takes that item's icon.
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) shapeMenu.getComponent(index);
        shapeToggle.setIcon(item.getIcon());
        melmeRix.prefs.putInt("shape", shapeIndex);
        // Choosing a shape also switches to the shape tool, which writes the "tool" preference.
        shapeToggle.setSelected(true);
        setTool(TOOL_SHAPE);
    }
    
    final void setScreencastMode(int index)
    {
        screencastMode = index;
        melmeRix.prefs.putInt("screencasttype", screencastMode);
        
        // Activate screencast mode.
        screencastToggle.setSelected(true);
        // A null event has no ALT bit, so startCapture hides the window while the area or window
        // is chosen.
        startCapture(null);
    }
    
    final void setColor(int index)
    {
        colorIndex = index;
        melmeRix.prefs.putInt("color", colorIndex);
        // Keeps the text editor's color in step with the palette choice.
        if (null != textTool)
        {
            textTool.setTextColor(colors[colorIndex], colorIndex);
        }
    }
    
    final void setTool(int index)
    {
        // Any text still being edited is committed before the tool changes.
        commitTextTool(false);
        // Entering or leaving the laser clears pending remote stamps and the shown stamp; leaving
        // it also broadcasts -1, -1 once so other clients remove the local pointer.
        if (toolIndex == TOOL_LASER || index == TOOL_LASER)
        {
            if (index != TOOL_LASER)
            {
                if (cursorY >= 0 || cursorX >= 0)
                {
                    cursorX = -1;
                    cursorY = -1;
                    broadcastCursor(cursorX, cursorY);
                }
            }
            stampQueue.clear();
            if (null != hoverStamp)
            {
                canvas.repaint(hoverStamp.bounds);
                hoverStamp = null;
            }
        }
        
        // Make the pointer follow the annotation toggle.
        toolIndex = canAnnotate && annotationsOn ? index : TOOL_NONE;
        canvas.setCursor(cursors[toolIndex]);
        
        melmeRix.prefs.putInt("tool", toolIndex);
    }
    
    final void setThickness(int index)
    {
        lineThickness = index;
        melmeRix.prefs.putInt("thickness", lineThickness);
    }
    
    /**
     * Sends the editor's text as a TYPE_TEXT record when it holds a capture and is showing or
     * forceCommit is set; the bounds come from captureBounds and size is fixed at 4. Either way
     * draft returns to TYPE_NOOP and the editor is emptied and hidden. Returns whether a text
     * record was sent.
     */
    private boolean commitTextTool(boolean forceCommit)
    {
        boolean anyCaption;
        if (null != textTool && (forceCommit || textTool.isShowing())
                && textTool.hasCapture())
        {
            draft.bounds.setBounds(textTool.captureBounds);
            draft.startX = draft.bounds.x;
            draft.endX = draft.startX + draft.bounds.width;
            draft.startY = draft.bounds.y;
            draft.endY = draft.startY + draft.bounds.height;
            
            draft.type = TYPE_TEXT;
            draft.state = 0;
            draft.colorIndex = textTool.colorIndex;
            draft.size = 4;
            draft.note = textTool.getText();
            draft.font = textTool.font;
            draft.attributes = textTool.attributes;
            sendAnnotation(draft);
            anyCaption = true;
        }
        else
        {
            anyCaption = false;
        }
        draft.type = TYPE_NOOP;
        // Dereferences textTool, so this method relies on the editor created in the constructor.
        textTool.textPane.setText("");
        textTool.setVisible(false);
        return anyCaption;
    }
    
    final void beginStroke(int x, int y)
    {
        // A press that commits open text does nothing else, so clicking outside the editor does
        // not also start a stroke.
        if (commitTextTool(false))
        {
            return;
        }
        
        // Stays TYPE_NOOP unless a drawing tool applies, which makes continueStroke and endStroke
        // ignore the gesture.
        draft.type = TYPE_NOOP;
        if (canAnnotate && annotationsOn)
        {
            draft.colorIndex = colorIndex;
            draft.size = lineThickness;
            draft.startX = x;
            draft.endX = x;
            draft.startY = y;
            draft.endY = y;
            draft.bounds.setBounds(x, y, 0, 0);
            // Default stroke for the chosen width; checkmarks and filled shapes override it with
            // width 1.
            draft.stroke = strokes[lineThickness];
            draft.pointCount = 0;
            
            switch (toolIndex)
            {
            case TOOL_CHECK:
                draft.type = TYPE_CHECKMARK;
                draft.stroke = strokes[1];
                break;
            case TOOL_FREEFORM:
                draft.type = TYPE_FREEFORM;
                // 256 slots, while continueStroke stops adding at 255 points.
                draft.xPoints = new int[256];
                draft.yPoints = new int[256];
                break;
            case TOOL_HIGHLIGHT:
                draft.type = TYPE_HIGHLIGHT;
                if (null == draft.colorFilter)
                {
                    // The highlight filter is created once and later only has its replacement
                    // color changed.
                    draft.colorFilter = new ColorReplaceFilter(this, colors[colorIndex].getRGB());
                    break;
                }
                draft.colorFilter.replacementColor = colors[colorIndex].getRGB();
                break;
            case TOOL_LINE:
                draft.type = TYPE_LINE;
                break;
            case TOOL_SHAPE:
                switch (shapeIndex)
                {
                case 0:  // Ellipse.
                    draft.type = TYPE_ELLIPSE;
                    break;
                case 1:  // Rectangle.
                    draft.type = TYPE_RECT;
                    break;
                case 2:  // Filled ellipse.
                    draft.type = TYPE_FILLED_ELLIPSE;
                    draft.stroke = strokes[1];
                    break;
                case 3:  // Filled rectangle.
                    draft.type = TYPE_FILLED_RECT;
                    draft.stroke = strokes[1];
                    break;
                // An unknown shapeIndex leaves the type TYPE_NOOP, and the gesture draws nothing.
                default:
                    break;
                }
                break;
            case TOOL_TEXT:
                draft.type = TYPE_TEXT;
                draft.stroke = dashedStroke;
                break;
            default:
                // Laser and TOOL_NONE return here without seeding a point.
                return;
            }
            // Seeds the first point or box from the press position.
            continueStroke(x, y);
        }
    }
    
    final void continueStroke(int x, int y)
    {
        // Type 0 is TYPE_NOOP, so abandoned or tool-less gestures are ignored.
        if (canAnnotate && annotationsOn && 0 != draft.type)
        {
            if (toolIndex == TOOL_LASER)
            {
                return;
            }
            
            // Clean up current stroke.
            if (draft.bounds.height > 0)
            {
                canvas.repaint(draft.bounds.x - draft.size, draft.bounds.y - draft.size,
                           draft.bounds.width + 2 * draft.size, draft.bounds.height + 2 * draft.size);
            }
            switch (draft.type)
            {
            case TYPE_CHECKMARK:
                // A square of six times the line width, placed so the pointer sits a third in from
                // the left and two thirds down; width 6 at (100,100) gives a 36x36 box at (88,76).
                // The checkmark moves with the pointer rather than growing.
                draft.bounds.width = lineThickness * 6;
                draft.bounds.height = lineThickness * 6;
                draft.bounds.x = x - draft.bounds.width / 3;
                draft.bounds.y = y - 2 * draft.bounds.height / 3;
                // Bounding box and points are different.
                draft.startX = draft.bounds.x;
                draft.startY = draft.bounds.y;
                draft.endX = draft.bounds.x + draft.bounds.width;
                draft.endY = draft.bounds.y + draft.bounds.height;
                draft.updatePoints();
                break;
            case TYPE_FREEFORM:
                // Points beyond 255 are dropped while the bounding box stops growing too.
                if (draft.pointCount < 255)
                {
                    // Maintain bounding box in parallel with point array creation.
                    draft.startX = Math.min(draft.startX, x);
                    draft.endX = Math.max(draft.endX, x);
                    draft.startY = Math.min(draft.startY, y);
                    draft.endY = Math.max(draft.endY, y);
                    draft.bounds.setBounds(
                            draft.startX, draft.startY,
                            draft.endX - draft.startX, draft.endY - draft.startY);
                    
                    draft.xPoints[draft.pointCount] = x;
                    draft.yPoints[draft.pointCount] = y;
                    ++draft.pointCount;
                }
                break;
            default:
                // Start stays fixed and bounds are normalized, e.g. start (50,80) and pointer
                // (20,100) give bounds (20,80,30,20).
                draft.endX = x;
                draft.endY = y;
                draft.bounds.x = Math.min(draft.startX, draft.endX);
                draft.bounds.y = Math.min(draft.startY, draft.endY);
                draft.bounds.width = Math.abs(draft.endX - draft.startX);
                draft.bounds.height = Math.abs(draft.endY - draft.startY);
                break;
            }
            // Paints the new preview; size 6 with bounds (20,80,30,20) repaints (14,74,42,32).
            canvas.repaint(draft.bounds.x - draft.size, draft.bounds.y - draft.size,
                       draft.bounds.width + 2 * draft.size, draft.bounds.height + 2 * draft.size);
        }
    }
    
    final void endStroke()
    {
        if (canAnnotate && annotationsOn)
        {
            // Clears the preview; the committed annotation is drawn only when its record is
            // decoded.
            canvas.repaint(draft.bounds.x - draft.size, draft.bounds.y - draft.size,
                              draft.bounds.width + 2 * draft.size, draft.bounds.height + 2 * draft.size);
            
            // Send completed stroke unless selected off canvas.
            boolean startVisible = canvasBounds.contains(draft.startX, draft.startY);
            boolean endVisible = canvasBounds.contains(draft.endX, draft.endY);
            boolean spanVisible = canvasBounds.intersects(draft.bounds);
            boolean singleDimAnyVisible = startVisible || endVisible || spanVisible;
            if (singleDimAnyVisible)
            {
                boolean notEmpty;
                switch (draft.type)
                {
                case TYPE_LINE:
                    // A line needs extent in one direction only, freeform at least two points plus
                    // extent, and other shapes need both width and height.
                    notEmpty = draft.bounds.width > 0 || draft.bounds.height > 0;
                    break;
                case TYPE_FREEFORM:
                    notEmpty = draft.pointCount > 1
                            && (draft.bounds.width > 0 || draft.bounds.height > 0);
                    break;
                default:
                    notEmpty = draft.bounds.width > 0
                            && draft.bounds.height > 0;
                    break;
                }
                if (notEmpty)
                {
                    // Text opens the editor instead of sending.
                    boolean sendPointer = true;
                    switch (draft.type)
                    {
                    // A text box is not sent; it opens the editor at the dragged box, and
                    // commitTextTool sends the text later.
                    case TYPE_TEXT:
                        draft.stroke = null;
                        textTool.showAt(draft.bounds, canvasBounds, canvas);
                        sendPointer = false;
                        break;
                    default:
                        break;
                    }
                    if (sendPointer)
                    {
                        sendAnnotation(draft);
                    }
                }
            }
            // Always reset so the next continueStroke ignores moves until a new press.
            draft.type = TYPE_NOOP;
        }
    }
    
    private void sendAnnotation(Annotation c)
    {
        // serialize must fill buffer and length before sending; 6 is the same code
        // decodeAnnotation requires in the first byte.
        c.serialize();
        frame.sendMessage(6, c.state, c.buffer, 0, c.length);
    }
    
    private Annotation findTextAt(int x, int y)
    {
        // Newest annotations come first in the undo list.
        ListIterator li = undoList.listIterator(0);
        while (li.hasNext())
        {
            Annotation c = (Annotation) li.next();
            if (TYPE_TEXT == c.type && c.bounds.contains(x, y))
            {
                return c;
            }
        }
        return null;
    }
    
    /* Track the pointer over the canvas. */
    final void updateCursor(int x, int y)
    {
        // Outside annotating, the pointer is not tracked and the cursor stays as set.
        if (canAnnotate && annotationsOn)
        {
            if (toolIndex == TOOL_LASER)
            {
                // Laser pointer: move the local stamp.
                if (null != hoverStamp)
                {
                    // Erases the old stamp position before moving it.
                    canvas.repaint(hoverStamp.bounds);
                }
                
                // Clip out-of-bounds values to canvas edges.
                int xPoint = (x < 0 ? 0 : (x >= canvasSize.width ?
                                canvasSize.width - 1 : x));
                int yPoint = (y < 0 ? 0 : (y >= canvasSize.height ?
                                canvasSize.height - 1 : y));
                cursorX = xPoint;
                cursorY = yPoint;
                
                hoverStamp = defaultStamp;
                hoverStamp.colorIndex = (byte) colorIndex;
                // Side 2*(2+3*thickness), e.g. thickness 6 gives 40, centered on the pointer;
                // matches remote stamps built in drawStroke. Broadcasting happens later in
                // advanceHoverStamp.
                hoverStamp.bounds.width = 2 * (2 + lineThickness * 3);
                hoverStamp.bounds.height = 2 * (2 + lineThickness * 3);
                hoverStamp.bounds.x = xPoint - hoverStamp.bounds.width / 2;
                hoverStamp.bounds.y = yPoint - hoverStamp.bounds.height / 2;
                canvas.repaint(hoverStamp.bounds);
                return;
            }
            // Other tools show the hand cursor only over existing text.
            if (null == findTextAt(x, y))
            {
                canvas.setCursor(cursors[toolIndex]);
                return;
            }
            canvas.setCursor(textCursor);
        }
    }

    final void handleTextClick(int x, int y, int clickCount)
    {
        if (canAnnotate && annotationsOn)
        {
            Annotation found;
            // Only a double click on existing text, with the laser off, reopens it.
            if (2 == clickCount && toolIndex != TOOL_LASER
                    && null != (found = findTextAt(x, y)))
            {
                // Double click on text reopens it in the editor.
                setTool(TOOL_TEXT);
                textToggle.setSelected(true);
                // Undone as a continuation, so the old text leaves undoList without entering
                // redoList; the edited text is sent as a new record on commit.
                undoAnnotation(found.id, true);
                draft.stroke = null;
                draft.type = TYPE_NOOP;
                draft.colorIndex = found.colorIndex;
                // draft stays TYPE_NOOP while the editor is open, so stray moves draw nothing.
                draft.size = 1;
                draft.bounds.setBounds(found.bounds);
                textTool.setContent(found.note, found.font, found.colorIndex, colors[found.colorIndex]);
                textTool.showAt(found.bounds, canvasBounds, canvas);
            }
        }
    }
    
    private void initPalettes()
    {
        colors = new Color[16];
        // The 16-color palette; index 15 (white) fills blank boards.
        colors[ 0] = new Color(  0,   0,   0);
        colors[ 1] = new Color(128,   0,   0);
        colors[ 2] = new Color(  0, 128,   0);
        colors[ 3] = new Color(128, 128,   0);
        colors[ 4] = new Color(  0,   0, 128);
        colors[ 5] = new Color(128,   0, 128);
        colors[ 6] = new Color(  0, 128, 128);
        colors[ 7] = new Color(128, 128, 128);
        colors[ 8] = new Color(192, 192, 192);
        colors[ 9] = new Color(255,   0,   0);
        colors[10] = new Color(  0, 255,   0);
        colors[11] = new Color(255, 255,   0);
        colors[12] = new Color(  0,   0, 255);
        colors[13] = new Color(255,   0, 255);
        colors[14] = new Color(  0, 255, 255);
        colors[15] = new Color(255, 255, 255);
        translucentColors = new Color[16];
        // 160 of 255 leaves the translucent colors about 63 percent opaque.
        final int alpha = 160;  // 0xA0
        translucentColors[ 0] = new Color(  0,   0,   0, alpha);
        translucentColors[ 1] = new Color(128,   0,   0, alpha);
        translucentColors[ 2] = new Color(  0, 128,   0, alpha);
        translucentColors[ 3] = new Color(128, 128,   0, alpha);
        translucentColors[ 4] = new Color(  0,   0, 128, alpha);
        translucentColors[ 5] = new Color(128,   0, 128, alpha);
        translucentColors[ 6] = new Color(  0, 128, 128, alpha);
        translucentColors[ 7] = new Color(128, 128, 128, alpha);
        translucentColors[ 8] = new Color(192, 192, 192, alpha);
        translucentColors[ 9] = new Color(255,   0,   0, alpha);
        translucentColors[10] = new Color(  0, 255,   0, alpha);
        translucentColors[11] = new Color(255, 255,   0, alpha);
        translucentColors[12] = new Color(  0,   0, 255, alpha);
        translucentColors[13] = new Color(255,   0, 255, alpha);
        translucentColors[14] = new Color(  0, 255, 255, alpha);
        translucentColors[15] = new Color(255, 255, 255, alpha);
        
        // Initialize strokes by line width.
        for (int i = 1; i < 9; i++)
        {
            strokes[i] = new BasicStroke((float) i,
                                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        }
        
        float[] dash = { 3.0f, 3.0f };
        dashedStroke = new BasicStroke(1.0f,
                                BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_MITER,
                                1.0f, dash, 1.0f);
    }
    
    private boolean createBackBuffer()
    {
        // Refuses while an image load is pending so a blank board never replaces the incoming
        // image.
        if (loading)
        {
            return false;
        }
        // createImage returns null while the panel is not displayable, so this fails before the
        // window is shown.
        baseImage = createImage(640, 480);
        if (null != baseImage)
        {
            canvasSize.setSize(640, 480);
            canvasBounds.setBounds(0, 0, canvasSize.width, canvasSize.height);
            
            // Clear the background.
            Graphics g = baseImage.getGraphics();
            g.setColor(colors[15]);
            g.fillRect(0, 0, 640, 480);
            g.dispose();
        }
        if (null != baseImage)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Resets history and releases the old images before opening filePath; a path of two or more
     * characters loads on a background ImageLoader, anything else builds a blank board unless a
     * load is already pending.
     */
    private void openFile(String filePath)
    {
        // Kept so setRecorder can replay the current image to a new recorder.
        pendingFile = filePath;
        clearAnnotations();
        
        canvasSize.width = 0;
        canvasSize.height = 0;
        canvasBounds.setBounds(0, 0, canvasSize.width, canvasSize.height);
        if (null != annotationGraphics)
        {
            annotationGraphics.dispose();
            annotationGraphics = null;
        }
        if (null != annotatedImage)
        {
            annotatedImage.flush();
            annotatedImage = null;
        }
        if (null != baseImage)
        {
            baseImage.flush();
            baseImage = null;
        }
        if (null != filePath && filePath.length() >= 2)
        {
            String imagePath = filePath;
            if (null != imageLoader)
            {
                // Stops the previous loader through its flag; showLoadedImage only consults the
                // current imageLoader field, so a stale result is not shown.
                imageLoader.running = false;
            }
            
            // Image I/O is slow.  Defer it to a thread, flagging the load in progress.
            loading = true;
            imageLoader = new ImageLoader(this, imagePath);
            imageLoader.start();
        }
        else
        {
            // A pending load is left to finish instead of being covered by a blank board.
            if (loading)
            {
                return;
            }
            if (createBackBuffer())
            {
                repaintCanvas();
            }
        }
    }
    
    /*
     * Show the image the loader has read (on the EDT), or a blank board when it failed.
     */
    final void showLoadedImage()
    {
        // Read into a local once; nothing happens until the current loader reports done.
        ImageLoader loader = imageLoader;
        if (null != loader && loader.done)
        {
            imageLoader = null;
            loading = false;
            // A failed load leaves baseImage null, and the repaint below then builds a blank board
            // because loading is now false.
            if (null != loader.image)
            {
                baseImage = loader.image;
                canvasSize.setSize(baseImage.getWidth(null), baseImage.getHeight(null));
                canvasBounds.setBounds(0, 0, canvasSize.width, canvasSize.height);
            }
            repaintCanvas();
        }
    }
    
    private void clearAnnotations()
    {
        // Empties both histories and the remote pointer state; the base image is untouched.
        undoList.clear();
        redoList.clear();
        stampQueue.clear();
        hoverStamp = null;
    }
    
    /**
     * Removes and returns the first entry, from the head, whose id matches; returns null when none
     * does.
     */
    private static Annotation removeAnnotationById(int id, LinkedList list)
    {
        // Remove the first annotation whose identifier matches the parameter.
        int i = 0;
        int j = list.size();
        Annotation found = null;
        for (; i < j; i++)
        {
            Annotation e = (Annotation) list.get(i);
            if (e.id == id)
            {
                list.remove(e);
                found = e;
                break;
            }
        }
        return found;
    }
    
    /*
     * Regenerate overlay canvas and repaint.
     */
    final void repaintCanvas()
    {
        // Builds a blank board when there is no image, except while a load is pending.
        if (null == baseImage)
        {
            if (loading)
            {
                return;
            }
            
            if (!createBackBuffer())
            {
                return;
            }
        }
        if (null == annotatedImage)
        {
            // No annotation layer can exist until the canvas size is known.
            if (canvasSize.width > 0 && canvasSize.height > 0)
            {
                annotatedImage = (BufferedImage) createImage(
                        canvasSize.width, canvasSize.height);
                if (null != annotatedImage)
                {
                    annotationGraphics = (Graphics2D) annotatedImage.getGraphics();
                    
                    // Smooth annotation edges.
                    annotationGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                }
            }
            canvasHolder.revalidate();
        }
        // Draws the base and then undoList from its tail, oldest first, so later annotations cover
        // earlier ones.
        if (null != annotationGraphics && null != baseImage)
        {
            // Reconstruct scene and repaint.
            annotationGraphics.drawImage(baseImage, 0, 0, null);
            ListIterator li = undoList.listIterator(undoList.size());
            while (li.hasPrevious())
            {
                Annotation c = (Annotation) li.previous();
                c.draw(annotationGraphics);
            }
            canvas.repaint();
        }
    }
    
    /**
     * Shows the next queued remote stamp, one per call, returning the shown one to the pool; a
     * zero-width stamp means the remote pointer left and nothing is drawn. With no queue and the
     * local laser active, it broadcasts the clipped local position only when it changed.
     */
    final void advanceHoverStamp()
    {
        if (stampQueue.size() > 0)
        {
            if (hoverStamp != null)
            {
                // Invalidate the hanging stamp.
                canvas.repaint(hoverStamp.bounds.x - 1, hoverStamp.bounds.y - 1,
                            hoverStamp.bounds.width + 1, hoverStamp.bounds.height + 1);
                stampPool.addLast(hoverStamp);
                hoverStamp = null;
            }
            hoverStamp = (PointerStamp) stampQueue.removeFirst();
            
            if (0 == hoverStamp.bounds.width)
            {
                // Pointer is blank.
                stampPool.addLast(hoverStamp);
                hoverStamp = null;
                return;
            }
            canvas.repaint(hoverStamp.bounds.x - 1, hoverStamp.bounds.y - 1,
                            hoverStamp.bounds.width + 1, hoverStamp.bounds.height + 1);
        }
        else if (toolIndex == TOOL_LASER)
        {
            int x, y;
            
            // Clip out-of-bounds values to canvas edges.
            x = cursorX < 0 ? 0 : (cursorX >= canvasSize.width ?
                                canvasSize.width - 1 : cursorX);
            y = cursorY < 0 ? 0 : (cursorY >= canvasSize.height ?
                                canvasSize.height - 1 : cursorY);
            if (x != lastCursorX || y != lastCursorY)
            {
                broadcastCursor(x, y);
                lastCursorX = x;
                lastCursorY = y;
            }
        }
    }
    
    /**
     * Captures the current thickness and color now and sends on the event dispatch thread later;
     * -1, -1 tells receivers the pointer left the canvas. Coordinates are narrowed to short.
     */
    private void broadcastCursor(int x, int y)
    {
        final byte stampSize = (byte) lineThickness;
        final byte colorIndex = (byte) this.colorIndex;
        SwingUtilities.invokeLater(new SendStrokeTask(
                this, stampSize, colorIndex, (short) x, (short) y));
    }
    
    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    private int readUnsignedShort(byte[] a, int offset)
    {
        return ((a[offset + 1] & 0xFF) << 8) + (a[offset + 0] & 0xFF);
    }
    
    private int readSignedShort(byte[] a, int offset)
    {
        int result = readUnsignedShort(a, offset);
        // Two's complement for 16 bits: 0xFFFF reads as 65535 and returns -1.
        if (result <= 32767)
        {
            return result;
        }
        return result - 65536;
    }
    
    /**
     * Reads a 4-bit two's complement value: 0x7 gives 7, 0x8 gives -8, 0xF gives -1.
     */
    private static int signExtendNibble(int v)
    {
        if ((v & 8) != 0)
        {
            return 0xFFFFFFF0 | (v & 0x0F);
        }
        else
        {
            return v & 0x0F;
        }
    }
    
    /**
     * Queues a remote pointer position as a stamp; a remote pointer forces the local laser off so
     * the two never show together.
     */
    final void drawStroke(byte thickness, byte colorIndex, short x, short y)
    {
        if (toolIndex == TOOL_LASER)
        {
            // Switch to the checkmark tool.
            cursorY = -1;
            cursorX = -1;
            checkmarkToggle.setSelected(true);
            setTool(TOOL_CHECK);
        }
        PointerStamp stamp;
        if (stampPool.size() > 0)
        {
            stamp = (PointerStamp) stampPool.removeFirst();
        }
        else
        {
            stamp = new PointerStamp(this);
        }
        
        int dim;
        int stampX;
        int stampY;
        if (x >= 0 && y >= 0)
        {
            // Remain on the canvas.
            dim = 2 + thickness * 3;
            stampX = (x >= canvasSize.width) ? canvasSize.width - 1 : x;
            stampY = (y >= canvasSize.height) ? canvasSize.height - 1 : y;
        }
        else
        {
            // Negative position signals "pointer leaves canvas".
            stampX = -1;
            stampY = -1;
            dim = 0;
        }
        
        // Add stamp and clip queue.
        stamp.colorIndex = colorIndex;
        stamp.bounds.setBounds(stampX - dim, stampY - dim, dim * 2, dim * 2);
        stampQueue.addLast(stamp);
        // At most eight stamps wait; the oldest go back to the pool, so a burst is thinned rather
        // than lagging.
        while (stampQueue.size() > 8)
        {
            stampPool.addLast(stampQueue.removeFirst());
        }
    }
    
    /**
     * Converts by 1.3 with rounding, e.g. a size byte of 12 becomes 16 (15.6 rounded).
     */
    static int scaleUp(int v)
    {
        return Math.round(1.3f * v);
    }
    
    /**
     * Inverse of scaleUp, e.g. 16 gives 12.
     */
    static int scaleDown(int v)
    {
        return Math.round(v / 1.3f);
    }
    
    /**
     * Parses a received record and applies it: history lists, drawing, image loading, visibility,
     * and the recorder. Layout: byte 0 is 6, byte 1 the state, bytes 2-3 the length, byte 4 the
     * type, byte 5 size (low nibble) and color (high nibble), bytes 6-7 the id, bytes 8-15 the
     * signed start and end points, bytes 16-19 the author id, then a type-specific payload from
     * byte 20. Returns false for rejected records, redo-state records, and image records without a
     * path.
     */
    final boolean decodeAnnotation(byte[] container, int recordLength)
    {
        if (recordLength < 16 || container[0] != 6 || container[4] <= 0
                || container[4] > 17)
        {
            return false;
        }
        Annotation c = new Annotation(this);
        c.rawData = container;
        c.state = container[1] & 0xFF;
        c.length = readUnsignedShort(container, 2);
        c.type = container[4] & 0xFF;
        // Byte 0x96 gives size 6 and color index 9.
        c.size = container[5] & 0xFF & 0x0F;
        c.colorIndex = (container[5] & 0xFF & 0xF0) >> 4;
        c.id = readUnsignedShort(container, 6);
        c.startX = readSignedShort(container, 8);
        c.startY = readSignedShort(container, 10);
        c.endX = readSignedShort(container, 12);
        c.endY = readSignedShort(container, 14);
        // The high word sits at byte 18 and the low word at byte 16.
        c.authorId = (readUnsignedShort(container, 18) << 16)
                + readUnsignedShort(container, 16);
        
        // Variable-length payloads must fit within the received record.
        int limit = Math.min(recordLength, container.length);
        switch (c.type)
        {
        case TYPE_IMAGE:
            // An image path occupies length-17 bytes from byte 20, e.g. length 30 gives 13 bytes
            // ending at byte 32, so length+3 bytes must be present.
            if (c.length > 16 && c.length + 3 > limit)
            {
                return false;
            }
            break;
        case TYPE_TEXT:
            // Text needs room for its size and flags bytes plus a terminated font name and text;
            // freeform needs its absolute first point.
            if (c.length < 19 || c.length + 4 > limit)
            {
                return false;
            }
            break;
        case TYPE_FREEFORM:
            if (c.length < 20 || c.length + 4 > limit)
            {
                return false;
            }
            break;
        default:
            break;
        }
        
        // Define annotation bounds from standard fields.
        c.bounds.x = Math.min(c.startX, c.endX);
        c.bounds.y = Math.min(c.startY, c.endY);
        c.bounds.width = Math.abs(c.endX - c.startX);
        c.bounds.height = Math.abs(c.endY - c.startY);
        
        // Specify stroke by line width.
        c.stroke = strokes[c.size];
        
        String caption = (String) captionMap.get(c.authorId);
        if (null == caption)
        {
            caption = "";
        }
        c.caption = caption;
        
        // Bit 0 of the state marks a record belonging in redo history, as replayAnnotations writes
        // it with state 1.
        boolean toRedoList = (c.state & 1) != 0;
        boolean rendering = true;
        boolean forceRefresh = false;
        boolean addToHistory = true;
        boolean publishable = !toRedoList;
        
        // Image, text and freeform records are saved once fully decoded.
        switch (c.type)
        {
        case TYPE_IMAGE:
        case TYPE_TEXT:
        case TYPE_FREEFORM:
            break;
        default:
            saveAnnotation(c);
            break;
        }
        
        // Process annotation depending on its type.
        switch (c.type)
        {
        case TYPE_IMAGE:
            addToHistory = false;
            try
            {
                // Subtracts the 16-byte header and one more byte, so length 30 yields a 13-byte
                // path.
                int textLength = c.length > 16 ? c.length - 16 - 1 : 0;
                if (0 == textLength)
                {
                    publishable = false;
                }
                // A pathless record becomes openFile(null), which clears to a blank board.
                String text = textLength > 0 ? new String(container, 20, textLength, "UTF-8") : null;
                openFile(text);
                if (null != store)
                {
                    if (null != text)
                    {
                        store.addImage(text);
                    }
                    else
                    {
                        saveAnnotation(c);
                    }
                }
                // Nulled so an image record never enters history.
                c = null;
                forceRefresh = false;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            break;
        case TYPE_CLEAR:
            addToHistory = false;
            // With annotations present, clear removes them and keeps the image; otherwise it drops
            // the image and shows a blank board.
            if (undoList.size() > 0)
            {
                clearAnnotations();
                forceRefresh = true;
                break;
            }
            openFile(null);
            break;
        case TYPE_FILLED_RECT:
            c.stroke = strokes[1];
            break;
        case TYPE_FILLED_ELLIPSE:
            // Grows the box by half the size on each side, e.g. size 4 moves it 2 up and left and
            // adds 4 to both dimensions.
            c.bounds.x -= c.size / 2;
            c.bounds.y -= c.size / 2;
            c.bounds.width += c.size;
            c.bounds.height += c.size;
            c.stroke = strokes[1];
            break;
        case TYPE_HIGHLIGHT:
            c.colorFilter = new ColorReplaceFilter(this, colors[c.colorIndex].getRGB());
            break;
        case TYPE_CHECKMARK:
            c.updatePoints();
            break;
        case TYPE_TEXT:
            {
                c.stroke = null;
                // Flags: low nibble 6 or more means bold, 0x10 italic, 0x20 underline; byte 20 is
                // the unscaled size kept in c.size while the font uses scaleUp of it.
                int nFlags = container[21] & 0xFF;
                int gsize = container[20] & 0xFF;
                int scaledSize = scaleUp(gsize);
                boolean bold = (nFlags & 0x0F) >= 6;
                boolean italic = (nFlags & 0x10) > 0;
                boolean underline = (nFlags & 0x20) > 0;
                int iStyle = (bold ? Font.BOLD : Font.PLAIN)
                                | (italic ? Font.ITALIC : Font.PLAIN);
                c.size = gsize;
                
                // Null-terminated font family followed by the text.
                int span = c.length - 18;
                int i;
                for (i = 22; i < span + 22 && 0 != container[i]; i++) {}
                int fontFamilyLength = i - 22 + 1;
                int textLength = span - fontFamilyLength;
                try
                {
                    String fontFamily = new String(container, 22, fontFamilyLength - 1, "UTF-8");
                    c.note = new String(container, fontFamilyLength + 22, textLength - 1, "UTF-8");
                    c.font = new Font(fontFamily, iStyle, scaledSize);
                    c.attributes = underline ? TextEditorDialog.underlineAttributes : TextEditorDialog.plainAttributes;
                    
                    // Establish the bounding box from the requested font size.
                    c.textPane = new JTextPane();  // Component required for measurement.
                    c.textPane.setFont(c.font);
                    c.textPane.setForeground(colors[c.colorIndex]);
                    c.textPane.setBounds(0, 0, c.bounds.width, c.bounds.height);
                    c.textPane.setMargin(new Insets(0, 0, 0, 0));
                    c.textPane.setOpaque(false);
                    c.textPane.setVisible(true);
                    c.textPane.selectAll();
                    c.textPane.replaceSelection(c.note);
                    c.textPane.selectAll();
                    c.textPane.setCharacterAttributes(c.attributes, false);
                    c.textPane.select(0, -1);
                    
                    // Shrink the width to the preferred width, then fit the height.
                    c.bounds.width = Math.min(c.bounds.width, c.textPane.getPreferredSize().width);
                    c.textPane.setBounds(0, 0, c.bounds.width, c.bounds.height);
                    c.bounds.height = c.textPane.getPreferredSize().height;
                    c.textPane.setBounds(0, 0, c.bounds.width, c.bounds.height);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                // Saved after decoding so the record carries the note and font; a failed decode is
                // still saved.
                saveAnnotation(c);
                break;
            }
        case TYPE_FREEFORM:
            {
                // First point absolute, the rest as packed nibble deltas.
                c.pointCount = c.length - 16 - 3;
                c.xPoints = new int[c.pointCount];
                c.yPoints = new int[c.pointCount];
                c.xPoints[0] = readSignedShort(container, 20);
                c.yPoints[0] = readSignedShort(container, 22);
                int position = 24;
                for (int p = 1; p < c.pointCount; p++)
                {
                    int delta = container[position] & 0xFF;
                    // Each byte holds dx in its low nibble and dy in its high nibble, e.g. from
                    // (100,50) byte 0xF2 gives (102,49).
                    c.xPoints[p] = c.xPoints[p - 1] + signExtendNibble(delta & 0xF);
                    c.yPoints[p] = c.yPoints[p - 1] + signExtendNibble((delta & 0xF0) >> 4);
                    position++;
                }
                saveAnnotation(c);
                break;
            }
        case TYPE_UNDO:
            {
                addToHistory = false;
                // A continuation undo removes the annotation without adding it to redo history.
                boolean continuation = c.size > 0;
                c = removeAnnotationById(c.id, undoList);
                if (!continuation)
                {
                    redoList.addFirst(c);
                }
                // Not drawn; the forced refresh rebuilds the image without it.
                rendering = false;
                forceRefresh = true;
                break;
            }
        case TYPE_REDO:
            // The stored annotation replaces the decoded one and is handled below like a new
            // annotation: added to undoList and drawn.
            c = removeAnnotationById(c.id, redoList);
            break;
        case TYPE_ON:
            // The panel follows the on/off state carried by the record.
            setAnnotationsVisible(true);
            addToHistory = false;
            break;
        case TYPE_OFF:
            setAnnotationsVisible(false);
            addToHistory = false;
            break;
        default:
            break;
        }
        if (null != c)
        {
            // Redo-state records go to redo history and are not drawn.
            if (toRedoList)
            {
                redoList.addFirst(c);
            }
            else if (rendering)
            {
                if (addToHistory)
                {
                    undoList.addFirst(c);
                }
                // Without a layer yet, the whole image is rebuilt; otherwise only the new
                // annotation is drawn on top.
                if (null == annotationGraphics)
                {
                    forceRefresh = true;
                }
                else
                {
                    try
                    {
                        c.draw(annotationGraphics);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    repaint();
                }
            }
        }
        if (forceRefresh)
        {
            repaintCanvas();
        }
        updateUndoState();
        // Undo and redo buttons are refreshed after every record.
        return publishable;
    }
    
    final void openDocument(File file)
    {
        // Opens with mode 0.
        frame.openDocument(file, 0);
    }
    
    public final BufferedImage getImage()
    {
        // Null until repaintCanvas has built the layer.
        return this.annotatedImage;
    }
    
    public final void textEditorClosed()
    {
        // Forced because the editor is already closing and no longer counts as showing.
        commitTextTool(true);
    }
    
    public final void finishCapture(boolean success)
    {
        // The window hidden during a snapshot is shown again whether or not the capture worked.
        getTopLevelAncestor().setVisible(true);
        
        if (success)
        {
            openDocument(new File(snapshotPath));
        }
    }
    
    private void startCapture(ActionEvent e)
    {
        // A null event, as from setScreencastMode, carries no modifiers, so the window hides.
        int m = (null == e) ? 0 : e.getModifiers();
        Rectangle selection = null;
        // The toggle has already flipped when this runs: selected starts a capture, unselected
        // stops it.
        if (screencastToggle.isSelected())
        {
            // Hide the main window while capturing.
            if (0 == (m & ActionEvent.ALT_MASK))
            {
                getTopLevelAncestor().setVisible(false);
            }
            
            if (FOR_AREA == screencastMode)
            {
                ScreenSelector screenSelector = new ScreenSelector(frame, true);
                screenSelector.setVisible(true);
                selection = screenSelector.ready ? screenSelector.selection : null;
            }
            else
            {
                WindowSnapshotDialog wsd = new WindowSnapshotDialog(null, null);
                wsd.setVisible(true);
                if (wsd.captured)
                {
                    selection = wsd.windowBounds;
                }
            }
            getTopLevelAncestor().setVisible(true);
            // A missing or zero-width selection counts as cancelled and unselects the toggle.
            if (null != selection && selection.width != 0)
            {
                frame.startScreencast(selection);
                return;
            }
            // Cancelled.
            screencastToggle.setSelected(false);
            return;
        }
        frame.stopScreencast(true, true);
    }
    
    final void screencastStopped()
    {
        if (screencastToggle.isSelected()) {
            screencastToggle.setSelected(false);
        }
    }
    
    /**
     * Hides every popup menu the toolbar can open.
     */
    final void closePopups()
    {
        colorMenu.setVisible(false);
        thicknessMenu.setVisible(false);
        shapeMenu.setVisible(false);
        screencastMenu.setVisible(false);
        pageMenu.setVisible(false);
        undoMenu.setVisible(false);
        redoMenu.setVisible(false);
    }
    
    /**
     * Creates and wires every control, each with the same EventDispatcher as listener. The order
     * items are added fixes their indexes: shapeMenu ellipse, rectangle, filled ellipse, filled
     * rectangle as shapeIndex 0 to 3; colorMenu item i for palette i; thicknessMenu item i for
     * width i+1.
     */
    private void initComponents()
    {
        colorGroup = new ButtonGroup();
        shapeGroup = new ButtonGroup();
        pageGroup = new ButtonGroup();
        thicknessGroup = new ButtonGroup();
        toolGroup = new ButtonGroup();
        screencastGroup = new ButtonGroup();
        shapeMenu = new JPopupMenu();
        ellipseItem = new JRadioButtonMenuItem();
        rectangleItem = new JRadioButtonMenuItem();
        filledEllipseItem = new JRadioButtonMenuItem();
        filledRectangleItem = new JRadioButtonMenuItem();
        colorMenu = new JPopupMenu();
        colorItem0 = new JRadioButtonMenuItem();
        colorItem1 = new JRadioButtonMenuItem();
        colorItem2 = new JRadioButtonMenuItem();
        colorItem3 = new JRadioButtonMenuItem();
        colorItem4 = new JRadioButtonMenuItem();
        colorItem5 = new JRadioButtonMenuItem();
        colorItem6 = new JRadioButtonMenuItem();
        colorItem7 = new JRadioButtonMenuItem();
        colorItem8 = new JRadioButtonMenuItem();
        colorItem9 = new JRadioButtonMenuItem();
        colorItem10 = new JRadioButtonMenuItem();
        colorItem11 = new JRadioButtonMenuItem();
        colorItem12 = new JRadioButtonMenuItem();
        colorItem13 = new JRadioButtonMenuItem();
        colorItem14 = new JRadioButtonMenuItem();
        colorItem15 = new JRadioButtonMenuItem();
        thicknessMenu = new JPopupMenu();
        thicknessItem1 = new JRadioButtonMenuItem();
        thicknessItem2 = new JRadioButtonMenuItem();
        thicknessItem3 = new JRadioButtonMenuItem();
        thicknessItem4 = new JRadioButtonMenuItem();
        thicknessItem5 = new JRadioButtonMenuItem();
        thicknessItem6 = new JRadioButtonMenuItem();
        thicknessItem7 = new JRadioButtonMenuItem();
        thicknessItem8 = new JRadioButtonMenuItem();
        pageMenu = new JPopupMenu();
        undoMenu = new JPopupMenu();
        redoMenu = new JPopupMenu();
        screencastMenu = new JPopupMenu();
        screencastAreaItem = new JRadioButtonMenuItem();
        screencastWindowItem = new JRadioButtonMenuItem();
        toolBar = new JToolBar();
        clearButton = new JButton();
        openButton = new JButton();
        copyButton = new JButton();
        pasteButton = new JButton();
        saveButton = new JButton();
        snapshotButton = new JButton();
        screencastToggle = new JToggleButton();
        screencastMenuButton = new JButton();
        separator1 = new JSeparator();
        presentationButton = new JButton();
        cachedMenuButton = new JButton();
        prevSlideButton = new JButton();
        jumpSlideButton = new JButton();
        nextSlideButton = new JButton();
        separator4 = new JSeparator();
        undoButton = new JButton();
        selectiveUndoButton = new JButton();
        redoButton = new JButton();
        selectiveRedoButton = new JButton();
        separator2 = new JSeparator();
        thicknessButton = new JButton();
        colorButton = new JButton();
        separator3 = new JSeparator();
        laserToggle = new JToggleButton();
        checkmarkToggle = new JToggleButton();
        pencilToggle = new JToggleButton();
        highlightToggle = new JToggleButton();
        lineToggle = new JToggleButton();
        shapeToggle = new JToggleButton();
        shapeMenuButton = new JButton();
        textToggle = new JToggleButton();
        separator5 = new JSeparator();
        toggleAnnotationsButton = new JToggleButton();
        scrollPane = new JScrollPane();
        canvasHolder = new JPanel();
        EventDispatcher eventDispatcher = new EventDispatcher(this);
        
        shapeGroup.add(ellipseItem);
        ellipseItem.setToolTipText(melmeRix.getString("Ellipse"));
        ellipseItem.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/ellipse.gif")));
        ellipseItem.addActionListener(eventDispatcher);
        
        shapeMenu.add(ellipseItem);
        
        shapeGroup.add(rectangleItem);
        rectangleItem.setToolTipText(melmeRix.getString("Rectangle"));
        rectangleItem.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/rectangle.gif")));
        rectangleItem.addActionListener(eventDispatcher);
        
        shapeMenu.add(rectangleItem);
        
        shapeGroup.add(filledEllipseItem);
        filledEllipseItem.setToolTipText(melmeRix.getString("Filled_ellipse"));
        filledEllipseItem.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/filledellipse.gif")));
        filledEllipseItem.addActionListener(eventDispatcher);
        
        shapeMenu.add(filledEllipseItem);
        
        shapeGroup.add(filledRectangleItem);
        filledRectangleItem.setToolTipText(melmeRix.getString("Filled_rectangle"));
        filledRectangleItem.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/filledrectangle.gif")));
        filledRectangleItem.addActionListener(eventDispatcher);
        
        shapeMenu.add(filledRectangleItem);
        
        colorGroup.add(colorItem0);
        colorItem0.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem0);
        
        colorGroup.add(colorItem1);
        colorItem1.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem1);
        
        colorGroup.add(colorItem2);
        colorItem2.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem2);
        
        colorGroup.add(colorItem3);
        colorItem3.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem3);
        
        colorGroup.add(colorItem4);
        colorItem4.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem4);
        
        colorGroup.add(colorItem5);
        colorItem5.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem5);
        
        colorGroup.add(colorItem6);
        colorItem6.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem6);
        
        colorGroup.add(colorItem7);
        colorItem7.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem7);
        
        colorGroup.add(colorItem8);
        colorItem8.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem8);
        
        colorGroup.add(colorItem9);
        colorItem9.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem9);
        
        colorGroup.add(colorItem10);
        colorItem10.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem10);
        
        colorGroup.add(colorItem11);
        colorItem11.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem11);
        
        colorGroup.add(colorItem12);
        colorItem12.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem12);
        
        colorGroup.add(colorItem13);
        colorItem13.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem13);
        
        colorGroup.add(colorItem14);
        colorItem14.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem14);
        
        colorGroup.add(colorItem15);
        colorItem15.addActionListener(eventDispatcher);
        
        colorMenu.add(colorItem15);
        
        thicknessGroup.add(thicknessItem1);
        thicknessItem1.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem1);
        
        thicknessGroup.add(thicknessItem2);
        thicknessItem2.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem2);
        
        thicknessGroup.add(thicknessItem3);
        thicknessItem3.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem3);
        
        thicknessGroup.add(thicknessItem4);
        thicknessItem4.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem4);
        
        thicknessGroup.add(thicknessItem5);
        thicknessItem5.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem5);
        
        thicknessGroup.add(thicknessItem6);
        thicknessItem6.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem6);
        
        thicknessGroup.add(thicknessItem7);
        thicknessItem7.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem7);
        
        thicknessGroup.add(thicknessItem8);
        thicknessItem8.addActionListener(eventDispatcher);
        
        thicknessMenu.add(thicknessItem8);
        
        screencastGroup.add(screencastAreaItem);
        screencastAreaItem.setText("Screencast: Area of Screen");
        screencastAreaItem.addActionListener(eventDispatcher);
        
        screencastMenu.add(screencastAreaItem);
        
        screencastGroup.add(screencastWindowItem);
        screencastWindowItem.setText("Screencast:  Window Selection");
        screencastWindowItem.addActionListener(eventDispatcher);
        
        screencastMenu.add(screencastWindowItem);
        
        // The toolbar goes north and the scroll pane center.
        setLayout(new BorderLayout());
        
        setMinimumSize(new Dimension(100, 48));
        // Resizes reach the dispatcher, which is how first-layout setup gets triggered.
        addComponentListener(eventDispatcher);
        
        toolBar.setFloatable(false);
        clearButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/new.png")));
        clearButton.setToolTipText(melmeRix.getString("Clear"));
        clearButton.addActionListener(eventDispatcher);
        
        toolBar.add(clearButton);
        
        openButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/openitem.png")));
        openButton.setToolTipText(melmeRix.getString("Open"));
        openButton.addActionListener(eventDispatcher);
        
        toolBar.add(openButton);
        
        copyButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/copy.png")));
        copyButton.setToolTipText(melmeRix.getString("Copy"));
        copyButton.addActionListener(eventDispatcher);
        
        toolBar.add(copyButton);
        
        pasteButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/paste.png")));
        pasteButton.setToolTipText(melmeRix.getString("Paste"));
        pasteButton.addActionListener(eventDispatcher);
        
        toolBar.add(pasteButton);
        
        saveButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/filesave.png")));
        saveButton.setToolTipText(melmeRix.getString("Save"));
        saveButton.addActionListener(eventDispatcher);
        
        toolBar.add(saveButton);
        
        snapshotButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/camera.png")));
        snapshotButton.setToolTipText(melmeRix.getString("Window_Snapshot"));
        snapshotButton.addActionListener(eventDispatcher);
        
        toolBar.add(snapshotButton);
        
        screencastToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/screencast.png")));
        screencastToggle.setToolTipText("Live Screencasting");
        screencastToggle.addActionListener(eventDispatcher);
        
        toolBar.add(screencastToggle);
        
        screencastMenuButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
        screencastMenuButton.setToolTipText("Screencasting Mode");
        screencastMenuButton.addActionListener(eventDispatcher);
        
        toolBar.add(screencastMenuButton);
        
        separator1.setOrientation(SwingConstants.VERTICAL);
        separator1.setMaximumSize(new Dimension(2, 100));
        toolBar.add(separator1);
        
        presentationButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/barchart.png")));
        presentationButton.setToolTipText(melmeRix.getString("Open_Presentation"));
        presentationButton.addActionListener(eventDispatcher);
        
        toolBar.add(presentationButton);
        
        cachedMenuButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
        cachedMenuButton.setToolTipText(melmeRix.getString("Cached_Presentations"));
        cachedMenuButton.addActionListener(eventDispatcher);
        
        toolBar.add(cachedMenuButton);
        
        prevSlideButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slideprev.png")));
        prevSlideButton.setToolTipText(melmeRix.getString("Previous_Slide"));
        prevSlideButton.addActionListener(eventDispatcher);
        
        toolBar.add(prevSlideButton);
        
        jumpSlideButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slidemenu.png")));
        jumpSlideButton.setToolTipText(melmeRix.getString("Jump_to_slide"));
        jumpSlideButton.addActionListener(eventDispatcher);
        
        toolBar.add(jumpSlideButton);
        
        nextSlideButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slidenext.png")));
        nextSlideButton.setToolTipText(melmeRix.getString("Next_Slide"));
        nextSlideButton.addActionListener(eventDispatcher);
        
        toolBar.add(nextSlideButton);
        
        separator4.setOrientation(SwingConstants.VERTICAL);
        separator4.setMaximumSize(new Dimension(2, 100));
        toolBar.add(separator4);
        
        undoButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/editundo.png")));
        undoButton.setToolTipText(melmeRix.getString("Undo"));
        undoButton.addActionListener(eventDispatcher);
        
        toolBar.add(undoButton);
        
        selectiveUndoButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
        selectiveUndoButton.setToolTipText(melmeRix.getString("Selective_undo"));
        selectiveUndoButton.addActionListener(eventDispatcher);
        
        toolBar.add(selectiveUndoButton);
        
        redoButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/editredo.png")));
        redoButton.setToolTipText(melmeRix.getString("Redo"));
        redoButton.addActionListener(eventDispatcher);
        
        toolBar.add(redoButton);
        
        selectiveRedoButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
        selectiveRedoButton.setToolTipText(melmeRix.getString("Selective_redo"));
        selectiveRedoButton.addActionListener(eventDispatcher);
        
        toolBar.add(selectiveRedoButton);
        
        separator2.setOrientation(SwingConstants.VERTICAL);
        separator2.setMaximumSize(new Dimension(2, 100));
        toolBar.add(separator2);
        
        thicknessButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/thickness.gif")));
        thicknessButton.setToolTipText(melmeRix.getString("Line_thickness"));
        thicknessButton.addActionListener(eventDispatcher);
        
        toolBar.add(thicknessButton);
        
        colorButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/palette.png")));
        colorButton.setToolTipText(melmeRix.getString("Color"));
        colorButton.addActionListener(eventDispatcher);
        
        toolBar.add(colorButton);
        
        separator3.setOrientation(SwingConstants.VERTICAL);
        separator3.setMaximumSize(new Dimension(2, 100));
        toolBar.add(separator3);
        
        toolGroup.add(laserToggle);
        laserToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/laser.png")));
        // Selecting each toggle in the same ButtonGroup deselects the previous one, so after this
        // method text is selected until preferences are restored.
        laserToggle.setSelected(true);
        laserToggle.setToolTipText(melmeRix.getString("Laser_pointer"));
        laserToggle.addActionListener(eventDispatcher);
        
        toolBar.add(laserToggle);
        
        toolGroup.add(checkmarkToggle);
        checkmarkToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/checkmark.png")));
        checkmarkToggle.setSelected(true);
        checkmarkToggle.setToolTipText(melmeRix.getString("Checkmark"));
        checkmarkToggle.addActionListener(eventDispatcher);
        
        toolBar.add(checkmarkToggle);
        
        toolGroup.add(pencilToggle);
        pencilToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/pencil.png")));
        pencilToggle.setSelected(true);
        pencilToggle.setToolTipText(melmeRix.getString("Freeform"));
        pencilToggle.addActionListener(eventDispatcher);
        
        toolBar.add(pencilToggle);
        
        toolGroup.add(highlightToggle);
        highlightToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/highlight.png")));
        highlightToggle.setSelected(true);
        highlightToggle.setToolTipText(melmeRix.getString("Highlighter"));
        highlightToggle.addActionListener(eventDispatcher);
        
        toolBar.add(highlightToggle);
        
        toolGroup.add(lineToggle);
        lineToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/line.gif")));
        lineToggle.setSelected(true);
        lineToggle.setToolTipText(melmeRix.getString("Line"));
        lineToggle.addActionListener(eventDispatcher);
        
        toolBar.add(lineToggle);
        
        toolGroup.add(shapeToggle);
        shapeToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/ellipse.gif")));
        shapeToggle.setSelected(true);
        shapeToggle.setToolTipText(melmeRix.getString("Shape"));
        shapeToggle.addActionListener(eventDispatcher);
        
        toolBar.add(shapeToggle);
        
        shapeMenuButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
        shapeMenuButton.setToolTipText(melmeRix.getString("Select_shape"));
        shapeMenuButton.addActionListener(eventDispatcher);
        
        toolBar.add(shapeMenuButton);
        
        toolGroup.add(textToggle);
        textToggle.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/text.png")));
        textToggle.setSelected(true);
        textToggle.setToolTipText(melmeRix.getString("Text"));
        textToggle.addActionListener(eventDispatcher);
        
        toolBar.add(textToggle);
        
        separator5.setOrientation(SwingConstants.VERTICAL);
        separator5.setMaximumSize(new Dimension(2, 100));
        toolBar.add(separator5);
        
        toggleAnnotationsButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/toggleon.png")));
        toggleAnnotationsButton.setToolTipText(melmeRix.getString("Toggle_annotations"));
        toggleAnnotationsButton.setSelectedIcon(new ImageIcon(getClass().getResource("/melmerix/images/toggleoff.png")));
        toggleAnnotationsButton.addActionListener(eventDispatcher);
        
        toolBar.add(toggleAnnotationsButton);
        
        add(toolBar, BorderLayout.NORTH);
        
        // The canvas sits inside canvasHolder, so the grey shows around an image smaller than the
        // viewport.
        scrollPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        canvasHolder.setLayout(new BorderLayout());
        
        canvasHolder.setBackground(new Color(102, 102, 102));
        scrollPane.setViewportView(canvasHolder);
        
        add(scrollPane, BorderLayout.CENTER);
    }
    
    static void onEllipseItem(AnnotationPanel panel, ActionEvent event)
    {
        // Shape indexes follow the shapeMenu order.
        panel.setShape(0);
    }
    
    static void onRectangleItem(AnnotationPanel panel, ActionEvent event)
    {
        panel.setShape(1);
    }
    
    static void onFilledEllipseItem(AnnotationPanel panel, ActionEvent event)
    {
        panel.setShape(2);
    }
    
    static void onFilledRectangleItem(AnnotationPanel panel, ActionEvent event)
    {
        panel.setShape(3);
    }
    
    static void onColorItem0(AnnotationPanel panel, ActionEvent event)
    {
        // Color item n selects palette index n.
        panel.setColor(0);
    }
    
    static void onColorItem1(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(1);
    }
    
    static void onColorItem2(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(2);
    }
    
    static void onColorItem3(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(3);
    }
    
    static void onColorItem4(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(4);
    }
    
    static void onColorItem5(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(5);
    }
    
    static void onColorItem6(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(6);
    }
    
    static void onColorItem7(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(7);
    }
    
    static void onColorItem8(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(8);
    }
    
    static void onColorItem9(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(9);
    }
    
    static void onColorItem10(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(10);
    }
    
    static void onColorItem11(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(11);
    }
    
    static void onColorItem12(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(12);
    }
    
    static void onColorItem13(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(13);
    }
    
    static void onColorItem14(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(14);
    }
    
    static void onColorItem15(AnnotationPanel panel, ActionEvent event)
    {
        panel.setColor(15);
    }
    
    static void onThicknessItem1(AnnotationPanel panel, ActionEvent event)
    {
        // Thickness item n selects width n, from 1 to 8.
        panel.setThickness(1);
    }
    
    static void onThicknessItem2(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(2);
    }
    
    static void onThicknessItem3(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(3);
    }
    
    static void onThicknessItem4(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(4);
    }
    
    static void onThicknessItem5(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(5);
    }
    
    static void onThicknessItem6(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(6);
    }
    
    static void onThicknessItem7(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(7);
    }
    
    static void onThicknessItem8(AnnotationPanel panel, ActionEvent event)
    {
        panel.setThickness(8);
    }
    
    static void onScreencastAreaItem(AnnotationPanel panel, ActionEvent event)
    {
        panel.setScreencastMode(FOR_AREA);
    }
    
    static void onScreencastWindowItem(AnnotationPanel panel, ActionEvent event)
    {
        panel.setScreencastMode(FOR_WINDOW);
    }
    
    static void onClearButton(AnnotationPanel panel, ActionEvent event)
    {
        // Reset annotations, or the whole canvas when there are none.
        panel.draft.type = panel.undoList.size() > 0 ? TYPE_CLEAR : TYPE_IMAGE;
        panel.draft.state = 0;
        panel.draft.id = 0;
        panel.draft.colorIndex = 0;
        panel.draft.size = 0;
        // The string is cleared, not left holding the last loadImage path.
        panel.draft.string = null;
        panel.sendAnnotation(panel.draft);
    }
    
    static void onOpenButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.chooseFile(0);
    }
    
    static void onCopyButton(AnnotationPanel panel, ActionEvent event)
    {
        // Set before setContents so flavorsChanged ignores the panel's own copy.
        panel.ownsClipboard = true;
        // Copies what is on screen: annotations only when they are shown.
        Image image = panel.annotationsOn ? panel.annotatedImage : panel.baseImage;
        ImageTransferable selection = new ImageTransferable(panel, image);
        panel.clipboard.setContents(selection, panel);
        panel.flavorsChanged(null);
    }
    
    static void onPasteButton(AnnotationPanel panel, ActionEvent event)
    {
        try
        {
            // A readable image file is preferred over raw image data, and its opening is deferred
            // to a later event.
            if (panel.clipboardHasFiles)
            {
                List files = (List) panel.clipboard.getData(DataFlavor.javaFileListFlavor);
                File file = panel.findReadableImageFile(files);
                if (null != file)
                {
                    SwingUtilities.invokeLater(new OpenFileTask(panel, file));
                }
                return;
            }
            if (panel.clipboardHasImage)
            {
                // Raw image data goes through openImage, which writes it to a temp PNG first.
                panel.openImage((Image) panel.clipboard.getData(DataFlavor.imageFlavor));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    static void onSaveButton(AnnotationPanel panel, ActionEvent event)
    {
        Image image = panel.annotationsOn ? panel.annotatedImage : panel.baseImage;
        JFileChooser chooser = new JFileChooser(panel.lastDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        // PNG is the only choice offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(panel.pngFilter);
        File selectedFile;
        if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(panel)
                && !(selectedFile = chooser.getSelectedFile()).isDirectory())
        {
            panel.lastDirectory = chooser.getCurrentDirectory();
            // Adds ".png" when missing, so "notes" becomes "notes.png" while "Notes.PNG" is kept.
            if (!selectedFile.getName().toLowerCase().endsWith(".png"))
            {
                selectedFile = new File(selectedFile.getAbsolutePath() + ".png");
            }
            try
            {
                // A null image makes ImageIO throw, which is printed like other write failures.
                ImageIO.write((RenderedImage) image, "png", selectedFile);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }
    
    static void onSnapshotButton(AnnotationPanel panel, ActionEvent event)
    {
        // ALT keeps the window visible; otherwise it hides so the snapshot excludes it.
        if (0 == (event.getModifiers() & ActionEvent.ALT_MASK))
        {
            panel.getTopLevelAncestor().setVisible(false);
        }
        try
        {
            if (melmeRix.nativeSnapshot)
            {
                new SnapshotThread(panel).start();
                return;
            }
            if (melmeRix.screencastSupported)
            {
                new WindowSnapshotDialog(snapshotPath, panel).setVisible(true);
            }
            else
            {
                // Without a capture method the window is shown again at once.
                panel.getTopLevelAncestor().setVisible(true);
            }
        }
        catch (Throwable e)
        {
            // Any failure brings the hidden window back.
            panel.getTopLevelAncestor().setVisible(true);
        }
    }
    
    static void onScreencastToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.startCapture(event);
    }
    
    static void onScreencastMenuButton(AnnotationPanel panel, ActionEvent event)
    {
        // Popups open at the button's x position along the top edge of the scroll pane.
        panel.screencastMenu.show(panel.scrollPane, panel.screencastToggle.getX(), 0);
    }
    
    static void onPresentationButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.chooseFile(1);
    }
    
    static void onCachedMenuButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.frame.showCachedMenu(panel.scrollPane, panel.presentationButton.getX(), 0);
    }
    
    static void onPrevSlideButton(AnnotationPanel panel, ActionEvent event)
    {
        // On page 1 this asks for page 0, which showPage ignores.
        panel.showPage(panel.currentPage - 1);
    }
    
    static void onJumpSlideButton(AnnotationPanel panel, ActionEvent event)
    {
        if (panel.pageCount > 0)
        {
            panel.pageMenu.show(panel.scrollPane, panel.jumpSlideButton.getX(), 0);
        }
    }
    
    static void onNextSlideButton(AnnotationPanel panel, ActionEvent event)
    {
        // With no page shown yet, currentPage 0 makes this open page 1.
        panel.showPage(panel.currentPage + 1);
    }
    
    static void onUndoButton(AnnotationPanel panel, ActionEvent event)
    {
        // 0 means the newest annotation.
        panel.undoAnnotation(0, false);
    }
    
    static void onSelectiveUndoButton(AnnotationPanel panel, ActionEvent event)
    {
        // The menu is rebuilt on each open so it reflects current history.
        panel.fillHistoryMenu(panel.undoMenu, panel.undoList, panel.undoMenuListener);
        panel.undoMenu.show(panel.scrollPane, panel.undoButton.getX(), 0);
    }
    
    static void onRedoButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.redo(0);
    }
    
    static void onSelectiveRedoButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.fillHistoryMenu(panel.redoMenu, panel.redoList, panel.redoMenuListener);
        panel.redoMenu.show(panel.scrollPane, panel.redoButton.getX(), 0);
    }
    
    static void onThicknessButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.thicknessMenu.show(panel.scrollPane, panel.thicknessButton.getX(), 0);
    }
    
    static void onColorButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.colorMenu.show(panel.scrollPane, panel.colorButton.getX(), 0);
    }
    
    static void onLaserToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_LASER);
    }
    
    static void onCheckmarkToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_CHECK);
    }
    
    static void onPencilToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_FREEFORM);
    }
    
    static void onHighlightToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_HIGHLIGHT);
    }
    
    static void onLineToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_LINE);
    }
    
    static void onShapeToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_SHAPE);
    }
    
    static void onShapeMenuButton(AnnotationPanel panel, ActionEvent event)
    {
        panel.shapeMenu.show(panel.scrollPane, panel.shapeToggle.getX(), 0);
    }
    
    static void onTextToggle(AnnotationPanel panel, ActionEvent event)
    {
        panel.setTool(TOOL_TEXT);
    }
    
    static void onToggleAnnotationsButton(AnnotationPanel panel, ActionEvent event)
    {
        // The button has already flipped: selected means annotations should turn off. The record's
        // handling in decodeAnnotation actually switches visibility.
        boolean turnOn = !panel.toggleAnnotationsButton.isSelected();
        panel.draft.type = turnOn ? TYPE_ON : TYPE_OFF;
        panel.draft.state = 0;
        panel.draft.id = 0;
        panel.draft.colorIndex = 0;
        panel.draft.size = 0;
        panel.sendAnnotation(panel.draft);
    }
    
    static void onComponentResized(AnnotationPanel panel, ComponentEvent event)
    {
        // Setup runs once, and again on later resizes if icons could not be built yet.
        if (panel.firstLayout)
        {
            // Build the color and thickness menu icons.
            boolean iconsReady;
            // createImage returns null before the panel is displayable; firstLayout then stays
            // true.
            BufferedImage image = (BufferedImage) panel.createImage(1024, 16);
            if (null == image)
            {
                iconsReady = false;
            }
            else
            {
                Graphics graphics = image.getGraphics();
                BufferedImage smallImage = (BufferedImage) panel.createImage(256, 16);
                Graphics smallGraphics = smallImage.getGraphics();
                int x = 0;
                int smallX = 0;
                for (int i = 0; i < 16; i++)
                {
                    graphics.setColor(panel.colors[i]);
                    // Color swatches are 64x16 for the color menu and 16x16 for history entries,
                    // each outlined in black.
                    graphics.fillRect(x, 0, 64, 16);
                    graphics.setColor(panel.colors[0]);
                    graphics.drawRect(x, 0, 63, 15);
                    JRadioButtonMenuItem item = (JRadioButtonMenuItem) panel.colorMenu.getComponent(i);
                    item.setIcon(new ImageIcon(image.getSubimage(x, 0, 64, 16)));
                    smallGraphics.setColor(panel.colors[i]);
                    smallGraphics.fillRect(smallX, 0, 16, 16);
                    smallGraphics.setColor(panel.colors[0]);
                    smallGraphics.drawRect(smallX, 0, 15, 15);
                    panel.colorIcons[i] = new ImageIcon(smallImage.getSubimage(smallX, 0, 16, 16));
                    x += 64;
                    smallX += 16;
                }
                BufferedImage lineImage = (BufferedImage) panel.createImage(512, 16);
                Graphics lineGraphics = lineImage.getGraphics();
                lineGraphics.setColor(panel.colors[15]);
                lineGraphics.fillRect(0, 0, 512, 16);
                int lineX = 0;
                for (int i = 0; i < 8; i++)
                {
                    lineGraphics.setColor(panel.colors[0]);
                    // Sample line i is i+1 pixels tall and centered near y 8, e.g. i 3 gives
                    // height 4 at y 6.
                    lineGraphics.fillRect(lineX, 8 - (i + 1) / 2, 64, i + 1);
                    ((JRadioButtonMenuItem) panel.thicknessMenu.getComponent(i))
                            .setIcon(new ImageIcon(lineImage.getSubimage(lineX, 0, 64, 16)));
                    lineX += 64;
                }
                graphics.dispose();
                image.flush();
                smallGraphics.dispose();
                smallImage.flush();
                lineGraphics.dispose();
                lineImage.flush();
                iconsReady = true;
            }
            
            // Restore saved settings.
            boolean initialized;
            if (!iconsReady)
            {
                initialized = false;
            }
            else
            {
                // Defaults to index 10, green, when no color was saved.
                panel.colorIndex = melmeRix.prefs.getInt("color", 10);
                ((JRadioButtonMenuItem) panel.colorMenu.getComponent(panel.colorIndex)).setSelected(true);
                panel.setColor(panel.colorIndex);
                // Read before setShape, which calls setTool and overwrites the "tool" preference.
                int tool = melmeRix.prefs.getInt("tool", 0);
                panel.shapeIndex = melmeRix.prefs.getInt("shape", 0);
                ((JRadioButtonMenuItem) panel.shapeMenu.getComponent(panel.shapeIndex)).setSelected(true);
                panel.setShape(panel.shapeIndex);
                if (melmeRix.screencastSupported)
                {
                    panel.screencastMenuButton.setVisible(true);
                    // Defaults to window selection.
                    panel.screencastMode = melmeRix.prefs.getInt("screencasttype", 1);
                    ((JRadioButtonMenuItem) panel.screencastMenu.getComponent(panel.screencastMode)).setSelected(true);
                }
                else
                {
                    panel.screencastMode = 0;
                    panel.screencastMenuButton.setVisible(false);
                    panel.toolBar.remove(panel.screencastMenuButton);
                }
                // Defaults to 6 and clamps to 1 to 8, e.g. 0 becomes 1 and 12 becomes 8.
                panel.lineThickness = melmeRix.prefs.getInt("thickness", 6);
                if (panel.lineThickness <= 0)
                {
                    panel.lineThickness = 1;
                }
                if (panel.lineThickness > 8)
                {
                    panel.lineThickness = 8;
                }
                ((JRadioButtonMenuItem) panel.thicknessMenu.getComponent(panel.lineThickness - 1)).setSelected(true);
                panel.setThickness(panel.lineThickness);
                panel.toolIndex = tool;
                // The laser, TOOL_NONE and unknown values all start as checkmark, so the laser is
                // never restored.
                if (panel.toolIndex <= TOOL_LASER || panel.toolIndex >= TOOL_NONE)
                {
                    panel.toolIndex = TOOL_CHECK;
                }
                JToggleButton button = null;
                switch (panel.toolIndex)
                {
                case TOOL_CHECK:
                    button = panel.checkmarkToggle;
                    break;
                case TOOL_FREEFORM:
                    button = panel.pencilToggle;
                    break;
                case TOOL_HIGHLIGHT:
                    button = panel.highlightToggle;
                    break;
                case TOOL_LINE:
                    button = panel.lineToggle;
                    break;
                case TOOL_SHAPE:
                    button = panel.shapeToggle;
                    break;
                case TOOL_TEXT:
                    button = panel.textToggle;
                    break;
                default:
                    break;
                }
                if (null != button)
                {
                    button.setSelected(true);
                }
                // Replaces the shape tool that setShape selected with the restored tool.
                panel.setTool(panel.toolIndex);
                if (null == panel.baseImage)
                {
                    // Now that the panel is displayable, a blank board can be built if no image
                    // arrived.
                    panel.repaintCanvas();
                }
                initialized = true;
            }
            if (initialized)
            {
                panel.firstLayout = false;
            }
        }
    }
}
