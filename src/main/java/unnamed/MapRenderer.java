/*
 * Draws a scrolling tile map for a 320x240 screen from a 336x272 off-screen image that wraps in
 * both directions, with an optional parallax mode and a separate set of scrolling background
 * strips. All state is static, so init must run to create the buffer and a MapRenderer must be
 * constructed to set the shared tileMap. Each frame, updateView renders into the buffer only the
 * tile columns and rows newly in view. paint then copies the visible window out of the buffer in
 * one to four clipped pieces and overlays the layer image and, in parallax mode, the front tiles.
 * loadMap turns parallax on or off from game flags 2 and 4 and picks the per-layer size, image and
 * height, while drawBackground animates its strips on each call.
 */
package unnamed;

import game.Assets;
import game.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    public static TileMap tileMap;
    public static int bufferWidth;
    public static int bufferHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Inclusive tile range currently rendered into the buffer; updateView compares it with the new
     * range to find which strips to redraw.
     */
    private static int firstCol;
    private static int lastCol;
    private static int firstRow;
    private static int lastRow;
    public static boolean drawEnabled;
    public static boolean dirty;
    /**
     * Set by loadMap when game flag 2 or 4 is on; the buffer then holds only the back layer at a
     * reduced scroll rate, and paint draws the front tiles directly over it.
     */
    private static boolean parallaxMode;
    /**
     * Pixel size of the parallax area for the current layer; updateView and paint scale view
     * coordinates from the map's pixel size down to this.
     */
    private static int parallaxWidth;
    private static int parallaxHeight;
    // Parallax size per layer: width and height pairs
    private static short[] parallaxSizes = {720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720,
            320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320,
            720, 320, 720, 320, 720, 320, 720, 320, 720, 320, 720, 320};
    /**
     * Y at which the layer image's bottom edge is drawn, per layer index.
     */
    private static short[] layerYs = {250, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283,
            283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283};
    /**
     * Image name per layer index; a name ending in null means no layer image.
     */
    private static String[] layerImageNames = {"midlayer1", "midlayer1", "midlayer4", "midlayer4", "midlayer4", "midlayer2",
            "midlayer2", "midlayer2", "midlayer2", "midlayer3", "midlayer3", "midlayer3", "midlayer3", "midlayer4",
            "midlayer4", "midlayer2", "midlayer3", "midlayer1", "midlayer1", "midlayer1", "midlayer1", "midlayer1",
            "midlayer1", "midlayer1"};
    public static Image layerImage;
    /**
     * Cycles 0 to 20, advanced each time paint tiles the layer image.
     */
    private static int frameCounter;
    private static short layerY;
    /**
     * Start x of the layer image tiling in paint; copies are laid out to its right and to its
     * left.
     */
    public static int layerOffsetX;
    private static boolean midlayersLoaded = false;
    private static Image[] midlayers = new Image[10];
    /**
     * Pixels each of the six background strips moves left per drawBackground call.
     */
    private static int[] scrollSpeeds = {1, 2, 3, 4, 5, 6};
    private static int unusedOffsetX = 0;
    private static int unusedOffsetY = 0;
    private static int extraOffset = 0;
    /**
     * Current left shift of each background strip; each resets once its strip has moved one full
     * repeat period.
     */
    private static int scroll0;
    private static int scroll1;
    private static int scroll2;
    private static int scroll3;
    private static int scroll4;
    private static int scroll5;
    private static byte backLayerIndex = 0;
    /**
     * Layer numbers compared with the loop index in redrawRegion; layer 0 is always the back
     * layer.
     */
    private static byte frontLayerIndex = 1;
    private static byte objectLayerIndex = 2;
    /**
     * When false, paint draws tiles straight to the screen with drawTile instead of copying the
     * buffer.
     */
    private static boolean useBuffer = true;

    /**
     * Sets the static tileMap, so every instance shares the map passed most recently.
     */
    public MapRenderer(TileMap map) {
        tileMap = map;
    }

    /**
     * layerIndex must be valid in parallaxSizes, layerImageNames and layerYs; width and height are
     * the pair at 2*layerIndex and 2*layerIndex+1.
     */
    public static void loadMap(int layerIndex) {
        // Neither parallax flag is set: parallax is turned off and the layer image dropped so
        // paint skips it.
        if (!GameState.hasFlag((byte) 2) && !GameState.hasFlag((byte) 4)) {
            parallaxMode = false;
            layerImage = null;
            return;
        }
        parallaxMode = true;
        parallaxWidth = parallaxSizes[layerIndex * 2];
        parallaxHeight = parallaxSizes[layerIndex * 2 + 1];
        int nameIndex = layerIndex;
        if (!layerImageNames[nameIndex].endsWith("null")) {
            layerImage = Assets.loadImage(layerImageNames[nameIndex]);
        } else {
            layerImage = null;
        }
        layerY = layerYs[layerIndex];
    }

    /**
     * Strips are drawn back to front in one call, so anything meant to appear on top must be drawn
     * afterwards. Each strip moves left by its speed and wraps once it has shifted one full repeat
     * of its images.
     */
    public static void drawBackground(Graphics graphics) {
        // Images midlay0 to midlay9 from the fly pack are loaded on the first call only.
        if (!midlayersLoaded) {
            for (int index = 0; index < midlayers.length; index++) {
                midlayers[index] = Assets.loadPackedImage("fly", new StringBuffer().append("midlay").append(index).toString());
            }
            midlayersLoaded = true;
        }
        // Strip 0 draws one image twice side by side; resetting after a full width puts the second
        // copy where the first began, giving a seamless loop. Anchor 36 is BOTTOM|LEFT, so y 240
        // puts the bottom edge at the screen bottom.
        scroll0 -= scrollSpeeds[0];
        graphics.drawImage(midlayers[0], scroll0, 240, 36);
        graphics.drawImage(midlayers[0], scroll0 + midlayers[0].getWidth(), 240, 36);
        if (scroll0 <= -midlayers[0].getWidth()) {
            scroll0 = 0;
        }
        // Strip 1 is a single image entering from the right edge (x = 320 + scroll1) at y 60; it
        // restarts only after its right edge has passed x 0.
        scroll1 -= scrollSpeeds[1];
        graphics.drawImage(midlayers[1], scroll1 + 320, 60, 36);
        if (scroll1 + 320 + midlayers[1].getWidth() < 0) {
            scroll1 = 0;
        }
        // Strip 2 lays out images 2, 3, 2, 3 with 60 px gaps; the period is one of each plus two
        // gaps (w2 + w3 + 120), so at reset the second pair stands exactly where the first began.
        scroll2 -= scrollSpeeds[2];
        graphics.drawImage(midlayers[2], scroll2, 240, 36);
        graphics.drawImage(midlayers[3], scroll2 + midlayers[2].getWidth() + 60, 240, 36);
        graphics.drawImage(midlayers[2], scroll2 + midlayers[2].getWidth() + 120 + midlayers[3].getWidth(), 240, 36);
        graphics.drawImage(midlayers[3], scroll2 + 2 * midlayers[2].getWidth() + 180 + midlayers[3].getWidth(), 240, 36);
        if (scroll2 <= -(midlayers[2].getWidth() + midlayers[3].getWidth() + 120)) {
            scroll2 = 0;
        }
        // On a fresh pass (scroll3 == 0) the image starts 100 px further left: the first call
        // draws it at 320 - 4 - 100 = 216.
        if (scroll3 == 0) {
            extraOffset = -100;
        }
        scroll3 -= scrollSpeeds[3];
        graphics.drawImage(midlayers[4], scroll3 + 320 + extraOffset, 130, 36);
        if (scroll3 + 320 + extraOffset + midlayers[4].getWidth() < 0) {
            // Set to -1 rather than 0 so the check above does not reapply the -100 shift; the next
            // call draws at 320 - 5 = 315 with extraOffset 0.
            scroll3 = -1;
            extraOffset = 0;
        }
        // Strip 4 repeats images 5, 6 with 40 px gaps and period w5 + w6 + 80; its reset test is
        // strict, so it wraps only once the shift passes the period, not when it reaches it.
        scroll4 -= scrollSpeeds[4];
        graphics.drawImage(midlayers[5], scroll4, 240, 36);
        graphics.drawImage(midlayers[6], scroll4 + midlayers[5].getWidth() + 40, 240, 36);
        graphics.drawImage(midlayers[5], scroll4 + midlayers[5].getWidth() + 80 + midlayers[6].getWidth(), 240, 36);
        graphics.drawImage(midlayers[6], scroll4 + 2 * midlayers[5].getWidth() + 120 + midlayers[6].getWidth(), 240, 36);
        if (scroll4 < -(midlayers[5].getWidth() + midlayers[6].getWidth() + 80)) {
            scroll4 = 0;
        }
        // Strip 5 repeats images 7, 8, 9 with 25 px gaps, period w7 + w8 + w9 + 75 (three images,
        // three gaps).
        scroll5 -= scrollSpeeds[5];
        graphics.drawImage(midlayers[7], scroll5, 240, 36);
        graphics.drawImage(midlayers[8], scroll5 + midlayers[7].getWidth() + 25, 240, 36);
        graphics.drawImage(midlayers[9], scroll5 + midlayers[7].getWidth() + midlayers[8].getWidth() + 50, 240, 36);
        graphics.drawImage(midlayers[7], scroll5 + midlayers[7].getWidth() + midlayers[8].getWidth() + midlayers[9].getWidth() + 75, 240, 36);
        graphics.drawImage(midlayers[8], scroll5 + 2 * midlayers[7].getWidth() + midlayers[8].getWidth() + midlayers[9].getWidth() + 100, 240, 36);
        graphics.drawImage(midlayers[9], scroll5 + 2 * midlayers[7].getWidth() + 2 * midlayers[8].getWidth() + midlayers[9].getWidth() + 125, 240, 36);
        if (scroll5 <= -(midlayers[7].getWidth() + midlayers[8].getWidth() + midlayers[9].getWidth() + 75)) {
            scroll5 = 0;
        }
    }

    public static void init() {
        // 336 = 21 columns and 272 = 17 rows of 16 px tiles, matching the inclusive ranges
        // updateView computes, so each buffer slot holds exactly one tile of the current view.
        bufferWidth = 336;
        bufferHeight = 272;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        drawEnabled = true;
    }

    /**
     * Computes the inclusive tile range the view at pixel (x, y) covers and redraws into the
     * buffer only what changed since the recorded range. fullRedraw renders and records the whole
     * range, as needed on the first call.
     */
    public final void updateView(int x, int y, boolean fullRedraw) {
        if (parallaxMode) {
            // Map coordinates are scaled so the whole map scroll maps onto the parallax area: with
            // parallaxWidth 720 and a 1120 px wide map, x 400 becomes 400 * 400 / 800 = 200.
            x = x * (parallaxWidth - 320) / (tileMap.pixelWidth - 320);
            y = y * (parallaxHeight - 240) / (tileMap.pixelHeight - 240);
        }
        int startCol = x / 16;
        int endCol = startCol + 20;
        int startRow = y / 16;
        int endRow = startRow + 15 + 1;
        if (fullRedraw) {
            redrawRegion(startCol, startRow, endCol, endRow);
            firstCol = startCol;
            firstRow = startRow;
            lastCol = endCol;
            lastRow = endRow;
        }
        // Redraw only the columns that scrolled into view
        if (firstCol != startCol || lastCol != endCol) {
            int fromCol;
            int toCol;
            // Moving right, e.g. x from 32 to 48, shifts startCol from 2 to 3, so only column 23
            // (old lastCol 22 + 1 through endCol 23) is drawn; moving left draws from startCol up
            // to one before the old firstCol.
            if (firstCol < startCol) {
                fromCol = lastCol + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = firstCol - 1;
            }
            // Uses the new row range, and the row pass below uses the new column range, so a
            // diagonal move also fills the corner.
            redrawRegion(fromCol, startRow, toCol, endRow);
            firstCol = startCol;
            lastCol = endCol;
        }
        // Redraw only the rows that scrolled into view
        if (firstRow != startRow || lastRow != endRow) {
            int fromRow;
            int toRow;
            if (firstRow < startRow) {
                fromRow = lastRow + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = firstRow - 1;
            }
            redrawRegion(startCol, fromRow, endCol, toRow);
            firstRow = startRow;
            lastRow = endRow;
        }
    }

    /**
     * Renders map columns startCol..endCol and rows startRow..endRow, inclusive and clamped to the
     * map, into the wrapping buffer. Column c lands at x (16*c) mod 336 and row r at y (16*r) mod
     * 272, e.g. column 25 at x 64, so each tile has a fixed slot and scrolling overwrites only
     * slots that left the view.
     */
    private void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
        int tile = 0;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= tileMap.widthInTiles) {
            endCol = tileMap.widthInTiles - 1;
        }
        if (endRow >= tileMap.heightInTiles) {
            endRow = tileMap.heightInTiles - 1;
        }
        // The buffer wraps around in both directions
        int destY = (startRow << 4) % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int destX = (startCol << 4) % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                // Layer 0 is the back layer, frontLayerIndex the front layer and objectLayerIndex
                // reads tileAt; only layers 0 and 1 are drawn here.
                for (int layer = 0; layer < tileMap.layerCount; layer++) {
                    int cellIndex = tileMap.widthInTiles * row + col;
                    if (layer == 0) {
                        // Cells are signed bytes: -1 means empty and other negatives are indices
                        // 128 to 255, so e.g. -56 & 0xff gives 200.
                        if ((tile = tileMap.backLayer[cellIndex]) < -1) {
                            tile &= 0xff;
                        }
                    } else if (layer == frontLayerIndex) {
                        if ((tile = tileMap.frontLayer[cellIndex]) < -1) {
                            tile &= 0xff;
                        }
                    } else if (layer == objectLayerIndex) {
                        tile = tileMap.tileAt(col, row);
                    }
                    if (tile >= 0) {
                        if (layer == 0) {
                            // The tile index selects a pair in backTileDefs (frame index,
                            // transform), and the frame index selects a pair in backFrames (tile
                            // set, frame within that set).
                            int frameIndex = tileMap.backTileDefs[tile << 1] & 0xff;
                            byte transform = tileMap.backTileDefs[(tile << 1) + 1];
                            tile = frameIndex << 1;
                            byte tileSet = tileMap.backFrames[tile++];
                            int frame = tileMap.backFrames[tile] & 0xff;
                            TileMap.tileSets[tileSet].drawFrame(bufferGraphics, frame, destX, destY, 20, transform);
                        } else if (layer == 1 && !parallaxMode) {
                            int frameIndex = tileMap.frontTileDefs[tile << 1] & 0xff;
                            byte transform = tileMap.frontTileDefs[(tile << 1) + 1];
                            tile = frameIndex << 1;
                            byte tileSet = tileMap.frontFrames[tile++];
                            int frame = tileMap.frontFrames[tile] & 0xff;
                            TileMap.tileSets[tileSet].drawFrame(bufferGraphics, frame, destX, destY, 20, transform);
                        }
                    } else if (layer == 0) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(destX, destY, 16, 16);
                        bufferGraphics.fillRect(destX, destY, 16, 16);
                    }
                }
                // Next slot, wrapping from the buffer's right edge back to x 0.
                destX += 16;
                if (destX >= bufferWidth) {
                    destX -= bufferWidth;
                }
            }
            destY += 16;
            if (destY >= bufferHeight) {
                destY -= bufferHeight;
            }
        }
    }

    /**
     * Copies the visible 320x240 window out of the wrapping buffer, then overlays the layer image
     * and, in parallax mode, the front tiles, and leaves the clip at the full screen. It applies
     * the same parallax scaling as updateView, so the buffer lines up when both get the same
     * position.
     */
    public final void paint(Graphics graphics, int viewX, int viewY) {
        int bottom = 0;
        int originalY = viewY;
        int left;
        int right;
        if (parallaxMode) {
            int scaledX = viewX * (parallaxWidth - 320) / (tileMap.pixelWidth - 320);
            viewY = viewY * (parallaxHeight - 240) / (tileMap.pixelHeight - 240);
            // left and right are the window's edges in buffer coordinates; right <= left means the
            // window wraps past the buffer's right edge.
            left = scaledX % bufferWidth;
            right = (scaledX + 320) % bufferWidth;
        } else {
            left = viewX % bufferWidth;
            right = (viewX + 320) % bufferWidth;
        }
        int top;
        if (parallaxMode) {
            // In parallax mode top is clamped so the window never goes past the bottom of the
            // parallax area. bottom then wraps as below.
            if (viewY >= parallaxHeight - 240) {
                top = parallaxHeight - 240;
                bottom = (top + 240) % bufferHeight;
            } else {
                top = viewY;
                bottom = (viewY + 240) % bufferHeight;
            }
        } else {
            top = viewY % bufferHeight;
            bottom = (viewY + 240) % bufferHeight;
        }
        // With drawEnabled off, no tiles are drawn, and the layer image and front-tile overlay
        // below are skipped too.
        if (drawEnabled) {
            if (!useBuffer) {
                short row = (short) (originalY / 16);
                short col = (short) (viewX / 16);
                byte offsetY = (byte) (originalY % 16);
                drawTile(graphics, col, row, (byte) (viewX % 16), offsetY);
            } else if (right > left) {
                if (bottom > top) {
                    drawImageClipped(graphics, left, top, 320, 240, 0, 0);
                } else {
                    drawImageClipped(graphics, left, top, 320, 240 - bottom, 0, 0);
                    drawImageClipped(graphics, left, 0, 320, bottom, 0, 240 - bottom);
                }
            } else if (bottom > top) {
                drawImageClipped(graphics, left, top, 320 - right, 240, 0, 0);
                drawImageClipped(graphics, 0, top, right, 240, 320 - right, 0);
            } else {
                drawImageClipped(graphics, left, top, 320 - right, 240 - bottom, 0, 0);
                drawImageClipped(graphics, left, 0, 320 - right, bottom, 0, 240 - bottom);
                drawImageClipped(graphics, 0, top, right, 240 - bottom, 320 - right, 0);
                drawImageClipped(graphics, 0, 0, right, bottom, 320 - right, 240 - bottom);
            }
        }
        // Copies anchored BOTTOM|LEFT (36) go rightwards from layerOffsetX up to x 320, and copies
        // anchored BOTTOM|RIGHT (40) end at each x going left, so together they span the screen
        // with bottoms at layerY - shiftY.
        if (layerImage != null) {
            Graphics target = graphics;
            if ((GameState.hasFlag((byte) 2) || GameState.hasFlag((byte) 4)) && drawEnabled) {
                target.setClip(0, 0, 320, 240);
                int shiftY;
                // With flag 4 the layer sits at layerY; otherwise it is shifted by
                // Config.parallaxOffsetY.
                if (GameState.hasFlag((byte) 4)) {
                    shiftY = 0;
                } else {
                    shiftY = Config.parallaxOffsetY;
                }
                if (layerImage != null) {
                    // Tile the layer image across the screen in both directions
                    for (int x = 0 + layerOffsetX; x <= 320; x += layerImage.getWidth()) {
                        target.drawImage(layerImage, x, layerY - shiftY, 36);
                    }
                    for (int x = 0 + layerOffsetX; x >= 0; x -= layerImage.getWidth()) {
                        target.drawImage(layerImage, x, layerY - shiftY, 40);
                    }
                    if (++frameCounter > 20) {
                        frameCounter = 0;
                    }
                }
            }
        }
        // While Flags.quaking is set, a new shake starts whenever the previous one has run out
        // (shakeFrames 0).
        if (Flags.quaking && Sound.shakeFrames == 0) {
            Sound.setShake(2, 1000);
        }
        // Front tiles are drawn over the scaled buffer and the layer image at the real scroll
        // position, so the front layer moves at full speed while the buffer behind it moves more
        // slowly.
        if (parallaxMode && drawEnabled) {
            short row = (short) (originalY / 16);
            short col = (short) (viewX / 16);
            byte offsetY = (byte) (originalY % 16);
            drawTile(graphics, col, row, (byte) (viewX % 16), offsetY);
        }
        // Resets the clip left by the drawing above so later drawing on graphics is not cut off.
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws a 21 x 16 tile window starting at (startCol, startRow) straight to graphics, each tile
     * shifted left and up by the sub-tile offsets. A row past the map ends the method, a column
     * past it ends that row, and negative rows and columns are skipped.
     */
    private static void drawTile(Graphics graphics, int startCol, int startRow, int offsetX, int offsetY) {
        int unusedTile = 0;
        int endRow = startRow + 15;
        int endCol = startCol + 20;
        for (int row = startRow; row <= endRow; row++) {
            if (row >= 0) {
                if (row >= tileMap.heightInTiles) {
                    return;
                }
                for (int col = startCol; col <= endCol; col++) {
                    if (col >= 0) {
                        if (col >= tileMap.widthInTiles) {
                            break;
                        }
                        int x = (col - startCol) * TileMap.tileWidth - offsetX;
                        int y = (row - startRow) * TileMap.tileHeight - offsetY;
                        int backTile;
                        // Unlike redrawRegion, only -1 is kept as empty; any other value is masked
                        // to 0..255.
                        if ((backTile = tileMap.backLayer[row * tileMap.widthInTiles + col]) != -1) {
                            backTile &= 0xff;
                        }
                        // The back layer is drawn here only outside parallax mode; in parallax
                        // mode it comes from the buffer.
                        if (!parallaxMode && backTile >= 0) {
                            byte frameIndex = tileMap.backTileDefs[backTile << 1];
                            byte transform = tileMap.backTileDefs[(backTile << 1) + 1];
                            int frameOffset = frameIndex << 1;
                            byte tileSet = tileMap.backFrames[frameOffset++];
                            byte frame = tileMap.backFrames[frameOffset];
                            TileMap.tileSets[tileSet].drawFrame(graphics, frame, x, y, 20, transform);
                        }
                        int frontTile;
                        if ((frontTile = tileMap.frontLayer[row * tileMap.widthInTiles + col]) != -1) {
                            frontTile &= 0xff;
                        }
                        if (frontTile >= 0) {
                            int frameIndex = tileMap.frontTileDefs[frontTile << 1] & 0xff;
                            byte transform = tileMap.frontTileDefs[(frontTile << 1) + 1];
                            int frameOffset = frameIndex << 1;
                            byte tileSet = tileMap.frontFrames[frameOffset++];
                            int frame = tileMap.frontFrames[frameOffset] & 0xff;
                            TileMap.tileSets[tileSet].drawFrame(graphics, frame, x, y, 20, transform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the whole buffer shifted so buffer point (srcX, srcY) lands on (destX, destY), and the
     * clip limits output to the width by height target rectangle.
     */
    private static void drawImageClipped(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }
}
