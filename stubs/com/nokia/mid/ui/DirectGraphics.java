/*
 * Stand-in for the Nokia UI API's DirectGraphics, which only the phone's own runtime provides. It
 * fills polygons in an ARGB colour, alpha included, on MIDP Graphics: each row of the polygon is
 * drawn as an image with alpha (drawRGB does not blend on every host) so that the alpha blends
 * over what is already there.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int[] row = new int[0];
        for (int y = top; y < bottom; y++) {
            // The span between the leftmost and rightmost crossings of this row's centre line.
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                int x1 = xs[xOffset + i], y1 = ys[yOffset + i];
                int x2 = xs[xOffset + (i + 1) % n], y2 = ys[yOffset + (i + 1) % n];
                if (y1 == y2 || y < Math.min(y1, y2) || y >= Math.max(y1, y2)) {
                    continue;
                }
                int x = x1 + (x2 - x1) * (y - y1) / (y2 - y1);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
            if (right <= left) {
                continue;
            }
            if (row.length < right - left) {
                row = new int[right - left];
                for (int i = 0; i < row.length; i++) {
                    row[i] = argb;
                }
            }
            g.drawImage(Image.createRGBImage(row, right - left, 1, true), left, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
