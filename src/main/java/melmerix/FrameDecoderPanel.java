/*
 * Decodes a bit-packed stream of screen updates into an offscreen image and paints that image.
 * reset sizes the image and buffers for one frame size and must come before decode. decode gathers
 * partial chunks if needed, inflates compressed frames, then reads 3-bit opcodes that fill, copy
 * or blit rectangles, define palettes or move the cursor sprite; at the end it redraws the sprite
 * and repaints the changed area. A listener set through setListener receives the whole image once
 * after a reset and the decoded bytes of later frames. release frees the image, the snapshot and
 * the inflater.
 */
package melmerix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class FrameDecoderPanel extends JPanel {

    /**
     * Reader over the current frame's payload; every opcode and field is pulled from it.
     */
    private BitReader bits = new BitReader();
    /**
     * Target buffer for inflating; reset replaces it only when it is smaller than bufferSize.
     */
    private byte[] inputBuffer = null;
    /**
     * Collects partial chunks until a call without the partial flag completes the frame.
     */
    private byte[] pendingBytes = null;
    private int pendingLength = 0;
    BufferedImage image = null;
    /**
     * Snapshot of the image, taken at the first copy opcode of a frame; savedValid marks it as
     * current for this frame.
     */
    private BufferedImage savedImage = null;
    private boolean savedValid = false;
    private Image sprite = null;
    private Graphics2D graphics = null;
    private Inflater inflater = null;
    private Rectangle dirtyRect = new Rectangle();
    private Rectangle clipRect = new Rectangle();
    /**
     * Area where the sprite is drawn. A position of (0,0) counts as no cursor everywhere in this
     * class.
     */
    private Rectangle cursorRect = new Rectangle();
    /**
     * Union of every area changed in the current frame; it is repainted when the frame ends.
     */
    private Rectangle dirtyRegion = new Rectangle();
    /**
     * Slots 0 to 15 hold palettes defined in the current frame, and slot 16 is a scratch palette
     * that each uncached palette overwrites. Each slot holds up to 4096 colors.
     */
    private Object[] paletteCache = new Object[17];
    /**
     * Bits per pixel index for each palette slot.
     */
    private int[] paletteBits = new int[17];
    private int paletteCount = 0;
    private int width;
    private int height;
    /**
     * Bit widths used to read x and y coordinates, computed by bitLength from the image width and
     * height.
     */
    private int xBits;
    private int yBits;
    private int bufferSize;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * One row of pixels, reused by the raw and palette blits.
     */
    private int[] rowBuffer;
    /**
     * Pixels that the sprite covers; they are saved before the sprite is drawn and written back by
     * eraseCursor.
     */
    private int[] rowPixels;
    /**
     * Set when a full image is owed to the listener, which happens after a reset or when a
     * listener arrives before any image exists.
     */
    private boolean pendingFlush = false;
    private FrameHandler listener = null;

    /**
     * When no image exists yet, the notification is deferred to the end of the next decode.
     */
    public final void setListener(FrameHandler handler) {
        this.listener = handler;
        if (null != this.listener) {
            if (null == this.image) {
                this.pendingFlush = true;
            } else {
                this.flushAndNotify();
            }
        }
    }

    /**
     * Erases the cursor first, so the image handed to the listener carries no sprite.
     */
    private void flushAndNotify() {
        this.pendingFlush = false;
        this.eraseCursor();
        this.listener.onImage(this.image);
    }

    public FrameDecoderPanel() {
        for (int i = 0; i < 17; ++i) {
            this.paletteCache[i] = null;
        }
        // The sprite's size fixes the size of rowPixels and caps the cursor rectangle.
        ImageIcon icon = new ImageIcon(this.getClass().getResource("/melmerix/images/scptr.png"));
        this.sprite = icon.getImage();
        this.spriteWidth = icon.getIconWidth();
        this.spriteHeight = icon.getIconHeight();
        this.rowPixels = new int[this.spriteWidth * this.spriteHeight];
        this.cursorRect.setBounds(0, 0, 0, 0);
    }

    /**
     * Each part is released only if present, so calling this twice or before reset is harmless.
     */
    final void release() {
        if (null != this.graphics) {
            this.graphics.dispose();
            this.image.flush();
            this.image = null;
            this.graphics = null;
        }
        if (null != this.savedImage) {
            this.savedImage.flush();
            this.savedImage = null;
        }
        if (null != this.inflater) {
            this.inflater.end();
            this.inflater = null;
        }
    }

    final boolean isRunning() {
        if (null != this.image) {
            return true;
        }
        return false;
    }

    /**
     * Throws away the previous image and inflater state, so data for the old size can't be decoded
     * afterwards.
     */
    final void reset(BufferedImage image, GraphicsConfiguration gc, int width, int height) {
        this.release();
        BufferedImage compatibleImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.image = (compatibleImage == null ? gc.createCompatibleImage(width, height, 1) : compatibleImage);
        this.graphics = this.image.createGraphics();
        this.width = width;
        this.height = height;
        this.clipRect.setBounds(0, 0, this.width, this.height);
        // For example, a width of 800 gives 10 bits, which covers 0 to 1023.
        this.xBits = bitLength(this.width);
        this.yBits = bitLength(this.height);
        this.rowBuffer = new int[width];
        // Two bytes per pixel plus 16384 bytes; for example, 800x600 gives 960000 + 16384 = 976384
        // bytes.
        this.bufferSize = (this.width * this.height << 1) + 16384;
        if (null == this.inputBuffer || this.inputBuffer.length < this.bufferSize) {
            this.inputBuffer = new byte[this.bufferSize];
        }
        this.pendingLength = 0;
        this.pendingBytes = null;
        this.cursorRect.setBounds(0, 0, 0, 0);
        // Setting the minimum, preferred and maximum sizes to the frame size keeps layouts from
        // resizing the panel.
        this.setSize(width, height);
        this.setMinimumSize(this.getSize());
        this.setPreferredSize(this.getSize());
        this.setMaximumSize(this.getSize());
        // Raw deflate with no zlib header. This one Inflater is reused for every frame until the
        // next reset, so its stream state carries from frame to frame.
        this.inflater = new Inflater(true);
        // The first complete frame after a reset is reported as a whole image rather than as data.
        this.pendingFlush = true;
    }

    private int[] paletteFor(int index) {
        if (null == this.paletteCache[index]) {
            this.paletteCache[index] = new int[4096];
        }
        return (int[]) this.paletteCache[index];
    }

    /**
     * Expands 5-5-5 color into opaque 8-bit channels, each value shifted to the top bits; for
     * example, 0x7FFF becomes 0xFFF8F8F8.
     */
    private static int toRgb(int packed) {
        return 0xFF000000 | (packed & 0x7C00) << 9 | (packed & 0x3E0) << 6 | (packed & 0x1F) << 3;
    }

    /**
     * Number of bits needed to hold the value: 0 gives 0, 4 gives 3, and 800 gives 10.
     */
    private static int bitLength(int value) {
        int bits;
        for (bits = 0; value > 0; value >>= 1, ++bits) {
        }
        return bits;
    }

    private boolean started = true;

    final void decode(boolean partial, byte[] b, int offset, int length) {
        // A call with partial set only appends the chunk and returns; the next call without it
        // appends its own bytes and decodes everything buffered as one frame.
        if (partial || this.pendingLength > 0) {
            final int required = Math.max(this.bufferSize, this.pendingLength + length);
            if (null == this.pendingBytes || this.pendingBytes.length < required) {
                final byte[] grown = new byte[required];
                if (null != this.pendingBytes && this.pendingLength > 0) {
                    System.arraycopy(this.pendingBytes, 0, grown, 0, this.pendingLength);
                }
                this.pendingBytes = grown;
            }
            System.arraycopy(b, offset, this.pendingBytes, this.pendingLength, length);
            this.pendingLength += length;
            if (partial) {
                return;
            }
        }
        byte[] input;
        int inputLength;
        int pos;
        if (this.pendingLength > 0) {
            input = this.pendingBytes;
            inputLength = this.pendingLength;
            pos = 0;
            this.pendingLength = 0;
        } else {
            input = b;
            inputLength = length;
            pos = offset;
        }
        // The first byte is a header, and only its bit 0 is read; when that bit is set, the
        // remaining bytes are deflated.
        byte header = input[pos];
        boolean compressed = (header & 0x1) != 0x0;
        ++pos;
        --inputLength;
        if (compressed) {
            try {
                this.inflater.setInput(input, pos, inputLength);
                // A single inflate call per frame, limited by the length of inputBuffer; if it
                // throws, the whole frame is dropped and nothing is drawn.
                inputLength = this.inflater.inflate(this.inputBuffer);
                input = this.inputBuffer;
                pos = 0;
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
        }
        this.bits.setInput(input, pos, inputLength);
        // The first frame after a reset is not forwarded as data; the listener gets the whole
        // image at the end instead.
        if (!this.pendingFlush && null != this.listener) {
            this.listener.onData(input, pos, inputLength);
        }
        // Palette slots and the copy snapshot stay valid only within one frame.
        this.paletteCount = 0;
        this.savedValid = false;
        this.dirtyRegion.setBounds(0, 0, 0, 0);
        // Restores the pixels under the last frame's sprite before any update, so updates land on
        // the real picture.
        this.eraseCursor();
        while (true) {
            if (this.bits.isEmpty()) {
                // whole frame decoded: draw the cursor sprite over it and repaint
                if (this.cursorRect.x != 0 || this.cursorRect.y != 0) {
                    final int drawWidth = Math.min(this.cursorRect.width, this.width - this.cursorRect.x);
                    final int drawHeight = Math.min(this.cursorRect.height, this.height - this.cursorRect.y);
                    // Saves the pixels about to be covered, so that the next eraseCursor can put
                    // them back.
                    this.image.getRGB(this.cursorRect.x, this.cursorRect.y, drawWidth, drawHeight, this.rowPixels, 0, this.cursorRect.width);
                    this.graphics.drawImage(this.sprite, this.cursorRect.x, this.cursorRect.y, null);
                    this.dirtyRegion.setBounds(this.dirtyRegion.union(this.cursorRect));
                }
                this.repaint(this.dirtyRegion);
                break;
            }
            int opcode = this.bits.readBits(3);
            boolean ok = true;
            switch (opcode) {
            case 6: {
                // Draws with a palette defined earlier in this frame, chosen by a 4-bit slot
                // number; a slot not yet defined draws nothing.
                if (this.readRect()) {
                    int idx = this.bits.readBits(4);
                    if (idx < this.paletteCount) {
                        this.fillPalette(idx);
                        break;
                    }
                    break;
                }
                ok = false;
                break;
            }
            case 7: {
                if (this.readRect()) {
                    // Solid fill in one 15-bit color.
                    int color = toRgb(this.bits.readBits(15));
                    this.graphics.setColor(new Color(color));
                    this.graphics.fill(this.dirtyRect);
                    break;
                }
                ok = false;
                break;
            }
            case 1: {
                if (this.readRect()) {
                    // The count is stored minus one, giving 1 to 4096 colors. For example, 5
                    // colors need bitLength(4) = 3 bits per pixel, while a single color gives
                    // depth 0 and ends the opcode with no colors read.
                    int distinctCount = this.bits.readBits(12) + 1;
                    if (distinctCount <= 0) {
                        break;
                    }
                    int bitDepth = bitLength(distinctCount - 1);
                    if (0 == bitDepth) {
                        break;
                    }
                    int slot;
                    // Two-color palettes (depth 1), and any palette beyond the sixteenth in a
                    // frame, go to scratch slot 16, so opcode 6 can't reuse them.
                    if (this.paletteCount < 16 && bitDepth > 1) {
                        slot = this.paletteCount++;
                    } else {
                        slot = 16;
                    }
                    this.paletteBits[slot] = bitDepth;
                    int[] colors = this.paletteFor(slot);
                    for (int i = 0; i < distinctCount; ++i) {
                        colors[i] = toRgb(this.bits.readBits(15));
                    }
                    this.fillPalette(slot);
                    break;
                }
                ok = false;
                break;
            }
            case 5: {
                this.cursorRect.x = this.bits.readBits(this.xBits);
                this.cursorRect.y = this.bits.readBits(this.yBits);
                // A position outside the image hides the cursor and ends the frame; the cursor size
                // is clipped at the right and bottom edges.
                if (!this.clipRect.contains(this.cursorRect.x, this.cursorRect.y)) {
                    this.cursorRect.setBounds(0, 0, 0, 0);
                    ok = false;
                    break;
                }
                // The cursor size is the sprite size, clipped at the right and bottom edges of the
                // image.
                this.cursorRect.width = Math.min(this.width - this.cursorRect.x, this.spriteWidth);
                this.cursorRect.height = Math.min(this.height - this.cursorRect.y, this.spriteHeight);
                break;
            }
            case 4: {
                if (this.readRect()) {
                    // The snapshot is taken once per frame, at the first copy, so every copy reads
                    // the image as it stood at that moment.
                    if (!this.savedValid) {
                        if (null == this.savedImage) {
                            this.savedImage = new BufferedImage(this.image.getColorModel(), this.image.copyData(null), this.image.isAlphaPremultiplied(), null);
                        } else {
                            this.savedImage.setData(this.image.getRaster());
                        }
                        this.savedValid = true;
                    }
                    int srcX = this.bits.readBits(this.xBits);
                    int srcY = this.bits.readBits(this.yBits);
                    // The source rectangle must lie fully inside the image; otherwise decoding
                    // stops for this frame.
                    if (!this.clipRect.contains(srcX, srcY, this.dirtyRect.width, this.dirtyRect.height)) {
                        ok = false;
                        break;
                    }
                    // Copies from the snapshot rather than from the live image, so a source that
                    // overlaps the destination still reads unchanged pixels.
                    this.graphics.drawImage(this.savedImage, this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.x + this.dirtyRect.width, this.dirtyRect.y + this.dirtyRect.height, srcX, srcY, srcX + this.dirtyRect.width, srcY + this.dirtyRect.height, null);
                    break;
                } else {
                    ok = false;
                    break;
                }
            }
            case 3: {
                if (this.readRect() && this.drawEmbeddedImage()) {
                    break;
                }
                ok = false;
                break;
            }
            case 2: {
                if (this.readRect()) {
                    // Raw pixels, row by row, with 15 bits per pixel.
                    int totalLine = this.dirtyRect.y + this.dirtyRect.height;
                    for (int currentY = this.dirtyRect.y; currentY < totalLine; ++currentY) {
                        for (int i = 0; i < this.dirtyRect.width; ++i) {
                            this.rowBuffer[i] = toRgb(this.bits.readBits(15));
                        }
                        this.image.setRGB(this.dirtyRect.x, currentY, this.dirtyRect.width, 1, this.rowBuffer, 0, this.dirtyRect.width);
                    }
                    break;
                }
                ok = false;
                break;
            }
            case 0: {
                // Opcode 0 skips a block whose byte length follows in 16 bits, after calling
                // resetBits.
                this.bits.resetBits();
                final int byteCount = this.bits.readBits(16);
                this.bits.skipBytes(byteCount);
                break;
            }
            default: {
                ok = false;
                break;
            }
            }
            if (!ok) {
                // Nothing is left to read, so the next pass finishes what was drawn.
                this.bits.setInput(input, pos, 0);
            }
        }
        // Runs after the sprite is drawn, and flushAndNotify erases the sprite again in the image
        // it hands out. If no listener is set, the flag is simply cleared.
        if (this.pendingFlush) {
            if (null != this.listener) {
                this.flushAndNotify();
            }
            this.pendingFlush = false;
        }
    }

    /**
     * Reads left, top, right and bottom; for example, left 10 and right 50 give a width of 40. A
     * rectangle is rejected if it falls outside the image, has no size, or leaves no bits to read
     * after it. Each accepted rectangle grows dirtyRegion.
     */
    private boolean readRect() {
        this.dirtyRect.x = this.bits.readBits(this.xBits);
        this.dirtyRect.y = this.bits.readBits(this.yBits);
        this.dirtyRect.width = this.bits.readBits(this.xBits) - this.dirtyRect.x;
        this.dirtyRect.height = this.bits.readBits(this.yBits) - this.dirtyRect.y;
        boolean ok;
        if (ok = (this.clipRect.contains(this.dirtyRect) && this.dirtyRect.width > 0 && this.dirtyRect.height > 0 && !this.bits.isEmpty())) {
            // A zero width means nothing has been recorded yet. Starting from the rectangle keeps
            // the empty box at (0,0) from stretching the region to the origin.
            if (0 == this.dirtyRegion.width) {
                this.dirtyRegion.setBounds(this.dirtyRect);
            } else {
                this.dirtyRegion.setBounds(this.dirtyRegion.union(this.dirtyRect));
            }
        }
        return ok;
    }

    /**
     * Writes the saved rowPixels back under the sprite, using cursorRect.width as the scan stride
     * as decode did when saving them. It then sets dirtyRegion to that area.
     */
    private void eraseCursor() {
        if (this.cursorRect.x != 0 || this.cursorRect.y != 0) {
            final int drawWidth = Math.min(this.cursorRect.width, this.width - this.cursorRect.x);
            final int drawHeight = Math.min(this.cursorRect.height, this.height - this.cursorRect.y);
            this.image.setRGB(this.cursorRect.x, this.cursorRect.y, drawWidth, drawHeight, this.rowPixels, 0, this.cursorRect.width);
            this.dirtyRegion.setBounds(this.cursorRect);
        }
    }

    /**
     * Each pixel is an index of paletteBits[slot] bits into that slot's colors; for example, depth
     * 3 reads 3 bits per pixel.
     */
    private boolean fillPalette(int paletteIndex) {
        int bitWidth = this.paletteBits[paletteIndex];
        int[] colors = this.paletteFor(paletteIndex);
        int totalLine = this.dirtyRect.y + this.dirtyRect.height;
        for (int currentY = this.dirtyRect.y; currentY < totalLine; ++currentY) {
            for (int i = 0; i < this.dirtyRect.width; ++i) {
                this.rowBuffer[i] = colors[this.bits.readBits(bitWidth)];
            }
            this.image.setRGB(this.dirtyRect.x, currentY, this.dirtyRect.width, 1, this.rowBuffer, 0, this.dirtyRect.width);
        }
        return true;
    }

    private boolean drawEmbeddedImage() {
        // The first 5 bits give how many bits hold byteCount. The value returned by skipBytes is
        // then used as the data's offset in bits.data, and 0 or less counts as failure.
        final int lengthBits = this.bits.readBits(5);
        final int byteCount = this.bits.readBits(lengthBits);
        final int start;
        if ((start = this.bits.skipBytes(byteCount)) > 0) {
            try {
                BufferedImage decoded;
                // ImageIO returns null for an unrecognized format, which fails the opcode. The
                // image is drawn at its own size at the rectangle's corner and is not scaled to
                // the rectangle.
                if (null == (decoded = ImageIO.read(new ByteArrayInputStream(this.bits.data, start, byteCount)))) {
                    return false;
                }
                this.graphics.drawImage(decoded, this.dirtyRect.x, this.dirtyRect.y, null);
                decoded.flush();
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Draws the image unscaled at the origin; nothing is drawn before reset or after release.
     */
    @Override
    public final void paint(Graphics g) {
        if (null != this.image) {
            g.drawImage(this.image, 0, 0, null);
        }
    }
}
