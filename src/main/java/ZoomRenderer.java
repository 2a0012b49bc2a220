/*
 * Builds zoom-transition frames. The map is drawn into a 192x192 off-screen buffer centred on the
 * screen area. A new thread then scales the buffer by two in place, inward or outward. Meanwhile
 * draw blits the buffer centred on the screen, shifted by offsetX and offsetY relative to the map
 * position. The buffer and its Graphics are shared between the zoom thread and draw's caller. run
 * clears tiles first and reports failures by error id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZoomRenderer implements Runnable {
    public boolean zoomIn = false;
    /**
     * draw shifts the buffer by offsetX minus MapBrowser.instance.mapX, so it sits centred when
     * they are equal.
     */
    public int offsetX;
    public int offsetY;
    public Image image;
    public Graphics graphics;

    public final void startZoomIn() {
        this.zoomIn = true;
        // The snapshot is taken on the calling thread before the animation thread starts, so run
        // always finds an image.
        this.prepareBuffer();
        new Thread(this).start();
    }

    public final void startZoomOut() {
        this.zoomIn = false;
        this.prepareBuffer();
        new Thread(this).start();
    }

    public final void draw(Graphics target) {
        if (this.image != null) {
            // With screenWidth 176 and offsetX equal to mapX, x is -8, so the buffer overhangs the
            // screen by 8 pixels on each side. The target's clip stays set to this square
            // afterwards.
            int x = this.offsetX - MapBrowser.instance.mapX + (MapBrowser.instance.screenWidth - 192) / 2;
            int y = this.offsetY - MapBrowser.instance.mapY + (MapBrowser.instance.screenHeight - 192) / 2;
            if (target == this.graphics) {
                // drawing onto its own buffer needs a temporary copy first
                Image copy = Image.createImage(192, 192);
                copy.getGraphics().drawImage(this.image, 0, 0, 0);
                target.setClip(x, y, 192, 192);
                target.drawImage(copy, x, y, 0);
                System.gc();
            } else {
                target.setClip(x, y, 192, 192);
                target.drawImage(this.image, x, y, 0);
            }

        }
    }

    public final void run() {
        try {
            MapBrowser.instance.clearTiles();
            if (this.zoomIn) {
                this.animateZoomIn();
            } else {
                this.animateZoomOut();
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            MapBrowser.instance.showErrorById(122, "", 0);
        } catch (Exception e) {
            MapBrowser.instance.showErrorById(135, "" + e, 0);
        }

    }

    private void prepareBuffer() {
        // The buffer is created once and reused. The white fill happens only then, so later
        // snapshots draw over the previous contents.
        if (this.image == null) {
            this.image = Image.createImage(192, 192);
            this.graphics = this.image.getGraphics();
            this.graphics.setClip(0, 0, 192, 192);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 192, 192);
        }

        // With screenWidth 176, dx is 8, which places the screen-sized map drawing in the buffer's
        // centre. dx is negative for screens wider than 192.
        int dx = (192 - MapBrowser.instance.screenWidth) / 2;
        int dy = (192 - MapBrowser.instance.screenHeight) / 2;
        this.graphics.translate(dx, dy);
        MapBrowser.instance.drawMap(this.graphics);
        this.graphics.translate(-dx, -dy);
    }

    // doubles the central 96x96 area to fill the whole 192x192 buffer
    private void animateZoomIn() {
        int[] sourceRow = new int[96];
        int[] scaledRows = new int[384];
        this.graphics.setClip(0, 0, 192, 192);

        // Each step doubles source row 48+row, columns 48-143, into rows 2row and 2row+1, and does
        // the same from the bottom, mapping row 143-row to rows 190-2row and 191-2row. Row 0 maps
        // 48 to rows 0-1 and 143 to rows 190-191. Row 47 maps 95 to rows 94-95 and 96 to rows
        // 96-97. Writes only hit rows already read, which keeps the in-place scaling correct.
        for(int row = 0; row < 48; ++row) {
            this.image.getRGB(sourceRow, 0, 96, 48, 48 + row, 96, 1);

            int column;
            for(column = 0; column < 192; ++column) {
                // column>>1 repeats each pixel twice. The second half of the array copies the
                // first for the second output row of the height-2 drawRGB.
                scaledRows[column] = sourceRow[column >> 1];
                scaledRows[column + 192] = scaledRows[column];
            }

            this.graphics.drawRGB(scaledRows, 0, 192, 0, row << 1, 192, 2, false);
            this.image.getRGB(sourceRow, 0, 96, 48, 144 - row - 1, 96, 1);

            for(column = 0; column < 192; ++column) {
                scaledRows[column] = sourceRow[column >> 1];
                scaledRows[column + 192] = scaledRows[column];
            }

            this.graphics.drawRGB(scaledRows, 0, 192, 0, 192 - (row << 1) - 2, 192, 2, false);
        }

        System.gc();
        MapBrowser.instance.requestRepaint();
    }

    // halves the whole buffer into the central 96x96 area and blacks out the border
    private void animateZoomOut() {
        int[] sourceRow = new int[192];
        int[] scaledRow = new int[96];
        this.graphics.setClip(0, 0, 192, 192);

        // Works from the centre outward: row r goes to 48+r/2, and its mirror 191-r goes to
        // 143-r/2. Rows 95 and 94 both land on row 95, and the later one (94) is kept.
        // Destinations are never below r, so no unread row is overwritten.
        for(int row = 95; row >= 0; --row) {
            this.image.getRGB(sourceRow, 0, 192, 0, row, 192, 1);

            int column;
            for(column = 0; column < 96; ++column) {
                // Keeps even columns only, dropping odd ones.
                scaledRow[column] = sourceRow[column << 1];
            }

            this.graphics.drawRGB(scaledRow, 0, 96, 48, 48 + row / 2, 96, 1, false);
            this.image.getRGB(sourceRow, 0, 192, 0, 192 - row - 1, 192, 1);

            for(column = 0; column < 96; ++column) {
                scaledRow[column] = sourceRow[column << 1];
            }

            this.graphics.drawRGB(scaledRow, 0, 96, 48, 144 - row / 2 - 1, 96, 1, false);
        }

        // Paints black over the 48-pixel border left outside the halved image.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 192, 48);
        this.graphics.fillRect(0, 48, 48, 96);
        this.graphics.fillRect(0, 144, 192, 48);
        this.graphics.fillRect(144, 48, 48, 96);
        System.gc();
        MapBrowser.instance.requestRepaint();
    }
}
