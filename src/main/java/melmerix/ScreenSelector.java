/*
 * Lets the user pick a rectangle of the screen on a frozen screenshot. The constructor captures
 * the screen, centres a 640x480 selection and sets up an undecorated, always-on-top dialog that
 * covers the device. paint shows the screenshot, darkens everything outside the selection and
 * fills eight red resize handles. updateCursor takes a mouse event and, while dragging is false,
 * hit-tests it to choose a drag mode and cursor; while dragging is true, it calls resizeSelection
 * instead to move, resize or redraw the selection within fixed size limits. Any change to
 * selection must be followed by updateHandles.
 */
package melmerix;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

// Full-screen dialog for choosing a rectangular region of the screen
public final class ScreenSelector extends JDialog {
    /**
     * Loaded from the classpath when the dialog is built; paint centres it on the selection while
     * showIcon is true.
     */
    private ImageIcon instructionIcon = new ImageIcon(getClass().getResource("/melmerix/images/scselinst.png"));
    /**
     * Taken once in the constructor and drawn at (0, 0) on every paint, so the dialog keeps
     * showing the screen as it was at that moment.
     */
    private BufferedImage screenImage;
    /**
     * Only its size is set in the constructor, so its origin stays (0, 0) here. It is the area the
     * selection and the dim strips are limited to, and its x/y offset turns event points into
     * these coordinates.
     */
    Rectangle bounds;
    /**
     * Scratch rectangle for the proposed selection; it is committed only after the repaint bands
     * have been computed from the old edges.
     */
    private Rectangle cachedRect;
    private Rectangle region;
    /**
     * The chosen area in dialog coordinates; the handle rectangles are derived from it and go
     * stale until updateHandles runs.
     */
    Rectangle selection;
    /**
     * The handles are 5-pixel strips along each edge plus 5x5 squares at the corners.
     */
    private Rectangle leftHandle;
    private Rectangle rightHandle;
    private Rectangle topHandle;
    private Rectangle bottomHandle;
    private Rectangle topLeftHandle;
    private Rectangle topRightHandle;
    private Rectangle bottomLeftHandle;
    private Rectangle bottomRightHandle;
    private AlphaComposite dimComposite;
    /**
     * Holds the Frame cursor constant chosen by hit-testing. It serves both as the cursor shown
     * and as the case resizeSelection applies, with DEFAULT_CURSOR meaning a new rectangle is
     * drawn.
     */
    int dragMode;
    private Cursor resizeCursor;
    /**
     * While this is true, updateCursor skips hit-testing, so the mode chosen before the drag is
     * kept for the whole drag.
     */
    boolean dragging;
    private Point currentPoint;
    Point mouseLocation;
    boolean ready;
    boolean showIcon;
    Point dragStart;
    /**
     * The pointer's offset inside the selection when a move starts; subtracting it keeps the
     * selection from jumping so that its corner sits under the pointer.
     */
    int grabOffsetX;
    int grabOffsetY;


    public ScreenSelector(Frame frame, boolean modal) {
        super(frame, modal);
        this.dimComposite = null;
        this.dragging = false;
        this.currentPoint = new Point();
        this.mouseLocation = new Point();
        this.ready = false;
        this.showIcon = true;
        this.dragStart = new Point();

        this.bounds = new Rectangle();
        this.cachedRect = new Rectangle();
        this.region = new Rectangle();
        this.selection = new Rectangle();
        this.leftHandle = new Rectangle();
        this.rightHandle = new Rectangle();
        this.topHandle = new Rectangle();
        this.bottomHandle = new Rectangle();
        this.topLeftHandle = new Rectangle();
        this.topRightHandle = new Rectangle();
        this.bottomLeftHandle = new Rectangle();
        this.bottomRightHandle = new Rectangle();
        
        // The local bounds is the device rectangle and shadows the field. The field takes only its
        // size, while the final setBounds places the dialog at the device's full position.
        GraphicsConfiguration config = this.getGraphicsConfiguration();
        Rectangle bounds = config.getBounds();
        
        this.bounds.setSize(bounds.width, bounds.height);
        // Centres a 640x480 selection, with selection.y still 0 at this point. On a 1920x1080
        // screen this gives (640, 300, 640, 480).
        this.selection.setBounds(
            this.bounds.x + (this.bounds.width - 640) / 2,
            this.selection.y + (this.bounds.height - 480) / 2,
            640, 480
        );
        updateHandles();
        this.screenImage = MenuHistory.captureScreen(
            this.getGraphicsConfiguration().getDevice(),
            this.bounds
        );
        // setUndecorated is only allowed before the dialog becomes displayable, so it has to come
        // before pack.
        setUndecorated(true);
        
        getContentPane().setLayout(null);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addComponentListener(new ScreenSelectorComponentListener(this));
        addMouseMotionListener(new ScreenSelectorMouseMotionListener(this));
        addKeyListener(new ScreenSelectorKeyListener(this));
        addMouseListener(new ScreenSelectorMouseListener(this));
        // pack makes the dialog displayable, and the explicit setBounds that follows decides its
        // actual size.
        pack();
        
        this.setResizable(false);
        this.setAlwaysOnTop(true);
        this.setBounds(bounds);
    }

    /**
     * The edge strips are inset 5 pixels from each corner so they never overlap the corner
     * squares. For the selection (640, 300, 640, 480), the top strip is (645, 300, 630, 5), the
     * right strip is (1275, 305, 5, 470) and the bottom-right square is (1275, 775, 5, 5).
     */
    private void updateHandles() {
            this.topHandle.setBounds(this.selection.x + 5, this.selection.y, this.selection.width - 10, 5);
            this.leftHandle.setBounds(this.selection.x, this.selection.y + 5, 5, this.selection.height - 10);
            this.rightHandle.setBounds(
                this.selection.x + this.selection.width - 5,
                this.selection.y + 5,
                5, this.selection.height - 10
            );
            this.bottomHandle.setBounds(
                this.selection.x + 5,
                this.selection.y + this.selection.height - 5,
                this.selection.width - 10,
                5
            );
            this.topLeftHandle.setBounds(this.selection.x, this.selection.y, 5, 5);
            this.topRightHandle.setBounds(this.selection.x + this.selection.width - 5, this.selection.y, 5, 5);
            this.bottomLeftHandle.setBounds(
                this.selection.x,
                this.selection.y + this.selection.height - 5,
                5, 5
            );
            this.bottomRightHandle.setBounds(
                this.selection.x + this.selection.width - 5,
                this.selection.y + this.selection.height - 5,
                5, 5
            );
    }

    /**
     * Draws the screenshot opaque, then covers the areas above, below, left and right of the
     * selection with black strips at 70% alpha. The side strips span only the selection's height,
     * so no pixel is darkened twice. With a 1920x1080 screen and selection (640, 300, 640, 480),
     * the strips are 1920x300 at y=0 and at y=780, and 640x480 at x=0 and at x=1280.
     */
    @Override
    public final void paint(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics;
        g2.setComposite(AlphaComposite.SrcOver);
        g2.drawImage(this.screenImage, 0, 0, (ImageObserver) null);
            if (this.dimComposite == null) {
                this.dimComposite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.7f);
            }
            g2.setComposite(this.dimComposite);
            graphics.setColor(Color.BLACK);
            g2.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.selection.y - this.bounds.y);
            g2.fillRect(this.bounds.x, this.selection.y + this.selection.height, this.bounds.width, this.bounds.y + this.bounds.height - (this.selection.y + this.selection.height));
            g2.fillRect(this.bounds.x, this.selection.y, this.selection.x - this.bounds.x, this.selection.height);
            g2.fillRect(this.selection.x + this.selection.width, this.selection.y, this.bounds.width + this.bounds.x - (this.selection.x + this.selection.width), this.selection.height);
            g2.setComposite(AlphaComposite.SrcOver);
            graphics.setColor(Color.RED);
            g2.fill(this.topHandle);
            g2.fill(this.bottomHandle);
            g2.fill(this.leftHandle);
            g2.fill(this.rightHandle);
            g2.fill(this.topLeftHandle);
            g2.fill(this.topRightHandle);
            g2.fill(this.bottomLeftHandle);
            g2.fill(this.bottomRightHandle);
            if (this.showIcon) {
                g2.drawImage(
                    this.instructionIcon.getImage(),
                    this.selection.x + (this.selection.width - this.instructionIcon.getIconWidth()) / 2,
                    this.selection.y + (this.selection.height - this.instructionIcon.getIconHeight()) / 2,
                    (ImageObserver) null
                );
            }
    }

    /**
     * Event points are shifted by the bounds origin into selection coordinates.
     */
    final void updateCursor(MouseEvent event) {
        this.mouseLocation.setLocation(event.getPoint());
        this.mouseLocation.translate(this.bounds.x, this.bounds.y);
        if (this.dragging) {
            resizeSelection();
            return;
        }
        // The handles are tested before the selection body because they lie inside it, so a press
        // on an edge picks a resize rather than a move. A point outside both the handles and the
        // selection gives DEFAULT_CURSOR.
        Point point = this.mouseLocation;
            int handle;
            if (this.topHandle.contains(point)) {
                handle = Frame.N_RESIZE_CURSOR;
            } else if (this.leftHandle.contains(point)) {
                handle = Frame.W_RESIZE_CURSOR;
            } else if (this.rightHandle.contains(point)) {
                handle = Frame.E_RESIZE_CURSOR;
            } else if (this.bottomHandle.contains(point)) {
                handle = Frame.S_RESIZE_CURSOR;
            } else if (this.topLeftHandle.contains(point)) {
                handle = Frame.NW_RESIZE_CURSOR;
            } else if (this.topRightHandle.contains(point)) {
                handle = Frame.NE_RESIZE_CURSOR;
            } else if (this.bottomLeftHandle.contains(point)) {
                handle = Frame.SW_RESIZE_CURSOR;
            } else if (this.bottomRightHandle.contains(point)) {
                handle = Frame.SE_RESIZE_CURSOR;
            } else if (this.selection.contains(point)) {
                handle = Frame.MOVE_CURSOR;
            } else {
                handle = Frame.DEFAULT_CURSOR;
            }
            this.dragMode = handle;
            this.resizeCursor = Cursor.getPredefinedCursor(this.dragMode);
        setCursor(this.resizeCursor);
    }

    // Applies the current drag to the selection within the size limits and repaints the changed edges
    final void resizeSelection() {
         // The edges before this drag step; the edges not being dragged stay anchored at these
         // values.
         int top =this.selection.y;
         int bottom=top +this.selection.height;
         int left=this.selection.x;
         int right=  left + selection.width;
        
         
            final int minWidth = 100;
            final int maxWidth = 1280;
            final int minHeight = 100;
            final int maxHeight = 1024;
            
            
            boolean topMoved = false, leftMoved = false, bottomMoved = false, rightMoved = false;
            
            int newBottom = 0, newRight = 0;
            
            final int fixMinX = bounds.x;
            final int fixMaxX = bounds.x + bounds.width;
            final int fixMinY = bounds.y;
            final int fixMaxY = bounds.y + bounds.height;
            
       
            currentPoint.setLocation(mouseLocation);
            cachedRect.setBounds(selection);
            switch (dragMode) {
            case java.awt.Frame.NW_RESIZE_CURSOR:
                // For the top edge, the pointer y is raised to at least the screen top and bottom
                // minus maxHeight, then lowered to at most bottom minus minHeight, so the minimum
                // height is applied last. With bottom = 780 and pointer y = 750, y becomes 680 and
                // the height 100.
                cachedRect.y = Math.min(bottom - minHeight, Math.max(Math.max(fixMinY, bottom - maxHeight), currentPoint.y));
                cachedRect.height = bottom - cachedRect.y;
                topMoved = true;
                cachedRect.x = Math.min(right - minWidth, Math.max(Math.max(fixMinX, right - maxWidth), currentPoint.x));
                cachedRect.width = right - cachedRect.x;
                leftMoved = true;
                break;
            case java.awt.Frame.NE_RESIZE_CURSOR:
                cachedRect.y = Math.min(bottom - minHeight, Math.max(Math.max(fixMinY, bottom - maxHeight), currentPoint.y));
                cachedRect.height = bottom - cachedRect.y;
                topMoved = true;
                // The right edge is limited by the screen first, then pushed to at least
                // left+minWidth, then capped at maxWidth. For example, left=200 and pointer x=250
                // give newRight=300.
                newRight = Math.min(cachedRect.x + maxWidth, Math.max(left + minWidth, Math.min(fixMaxX, currentPoint.x)));
                cachedRect.width = newRight - cachedRect.x;
                rightMoved = true;
                break;
            case java.awt.Frame.SW_RESIZE_CURSOR:
                // The bottom edge follows the same rule as the right edge: first the screen limit,
                // then the minimum height, then the maximum height measured from the top.
                newBottom = Math.min(cachedRect.y + maxHeight, Math.max(top + minHeight, Math.min(fixMaxY, currentPoint.y)));
                cachedRect.height = newBottom - cachedRect.y;
                bottomMoved = true;
                cachedRect.x = Math.min(right - minWidth, Math.max(Math.max(fixMinX, right - maxWidth), currentPoint.x));
                cachedRect.width = right - cachedRect.x;
                leftMoved = true;
                break;
            case java.awt.Frame.SE_RESIZE_CURSOR:
                newBottom = Math.min(cachedRect.y + maxHeight, Math.max(top + minHeight, Math.min(fixMaxY, currentPoint.y)));
                cachedRect.height = newBottom - cachedRect.y;
                bottomMoved = true;
                newRight = Math.min(cachedRect.x + maxWidth, Math.max(left + minWidth, Math.min(fixMaxX, currentPoint.x)));
                cachedRect.width = newRight - cachedRect.x;
                rightMoved = true;
                break;
            case java.awt.Frame.N_RESIZE_CURSOR:
                cachedRect.y = Math.min(bottom - minHeight, Math.max(Math.max(fixMinY, bottom - maxHeight), currentPoint.y));
                cachedRect.height = bottom - cachedRect.y;
                topMoved = true;
                break;
            case java.awt.Frame.S_RESIZE_CURSOR:
                newBottom = Math.min(cachedRect.y + maxHeight, Math.max(top + minHeight, Math.min(fixMaxY, currentPoint.y)));
                cachedRect.height = newBottom - cachedRect.y;
                bottomMoved = true;
                break;
            case java.awt.Frame.W_RESIZE_CURSOR:
                cachedRect.x = Math.min(right - minWidth, Math.max(Math.max(fixMinX, right - maxWidth), currentPoint.x));
                cachedRect.width = right - cachedRect.x;
                leftMoved = true;
                break;
            case java.awt.Frame.E_RESIZE_CURSOR:
                newRight = Math.min(cachedRect.x + maxWidth, Math.max(left + minWidth, Math.min(fixMaxX, currentPoint.x)));
                cachedRect.width = newRight - cachedRect.x;
                rightMoved = true;
                break;
            // To draw a new rectangle, the pointer is first pulled within maxWidth and maxHeight
            // of dragStart. The two points are then ordered so that dragging in any direction
            // gives a positive size, with no minimum size or screen clamp applied. With dragStart
            // (100, 100) and pointer (1500, 50), x is capped at 1380, giving (100, 50, 1280, 50).
            case java.awt.Frame.DEFAULT_CURSOR:
                    if (Math.abs(this.currentPoint.x - this.dragStart.x) > maxWidth) {
                        this.currentPoint.x = this.dragStart.x + (this.currentPoint.x > this.dragStart.x ? maxWidth : -maxWidth);
                    }
                    if (Math.abs(this.currentPoint.y - this.dragStart.y) > maxHeight) {
                        this.currentPoint.y = this.dragStart.y + (this.currentPoint.y > this.dragStart.y ? maxHeight : -maxHeight);
                    }
                    this.cachedRect.x = Math.min(this.dragStart.x, this.currentPoint.x);
                    this.cachedRect.y = Math.min(this.dragStart.y, this.currentPoint.y);
                    newRight = Math.max(this.dragStart.x, this.currentPoint.x);
                    newBottom = Math.max(this.dragStart.y, this.currentPoint.y);
                    this.cachedRect.width = newRight - this.cachedRect.x;
                    this.cachedRect.height = newBottom - this.cachedRect.y;
                    topMoved = true;
                    leftMoved = true;
                    bottomMoved = true;
                    rightMoved = true;
                    break;
                // A move keeps the size and puts the top-left at the pointer minus the grab
                // offset, clamped so the whole selection stays on screen. On a 1920-wide screen
                // with width 640, pointer x 1800 and grabOffsetX 100 give x = min(1700, 1280) =
                // 1280.
                case java.awt.Frame.MOVE_CURSOR:
                    this.cachedRect.x = Math.min(Math.max(fixMinX, currentPoint.x - this.grabOffsetX), fixMaxX - selection.width);
                    this.cachedRect.y = Math.min(Math.max(fixMinY, currentPoint.y - this.grabOffsetY), fixMaxY - selection.height);
                    newRight = this.cachedRect.x + this.selection.width;
                    newBottom = this.cachedRect.y + this.selection.height;
                    topMoved = true;
                    leftMoved = true;
                    bottomMoved = true;
                    rightMoved = true;
                    break;                
                default:
                    return;
            }
            
            // Each moved edge repaints the band between its old and new position, widened by the
            // 5-pixel handle thickness, across the old selection's span. Moving the top from 300
            // to 280 repaints y 280..305, and moving the bottom from 780 to 800 repaints y
            // 775..800. Empty bands are skipped.
            if (topMoved) {
                this.region.x = selection.x;
                this.region.width = selection.width;
                this.region.y = Math.min(selection.y, cachedRect.y);
                this.region.height = Math.max(selection.y, cachedRect.y) - this.region.y + 5;
                if (this.region.width > 0 && this.region.height > 0) {
                    repaint(this.region.x, this.region.y, this.region.width, this.region.height);
                }
            }
            if (leftMoved) {
                this.region.y = selection.y;
                this.region.height = selection.height;
                this.region.x = Math.min(selection.x, cachedRect.x);
                this.region.width = Math.max(selection.x, cachedRect.x) - this.region.x + 5;
                if (this.region.width > 0 && this.region.height > 0) {
                    repaint(this.region.x, this.region.y, this.region.width, this.region.height);
                }
            }
            if (bottomMoved) {
                this.region.x = selection.x;
                this.region.width = selection.width;
                this.region.y = Math.min(bottom, newBottom) - 5;
                this.region.height = Math.max(bottom, newBottom) - this.region.y;
                if (this.region.width > 0 && this.region.height > 0) {
                    repaint(this.region.x, this.region.y, this.region.width, this.region.height);
                }
            }
            if (rightMoved) {
                this.region.y = selection.y;
                this.region.height = selection.height;
                this.region.x = Math.min(right, newRight) - 5;
                this.region.width = Math.max(right, newRight) - this.region.x;
                if (this.region.width > 0 && this.region.height > 0) {
                    repaint(this.region.x, this.region.y, this.region.width, this.region.height);
                }
            }
            // Committed only after the bands, which need the old edges; updateHandles then moves
            // the handles to the new edges.
            selection.setBounds(this.cachedRect);
            updateHandles();
    }

}
