// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that the
// project calls. Its DirectGraphics draws through MIDP, where an RGB image with alpha blends.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int left = Math.min(x1, Math.min(x2, x3));
                int top = Math.min(y1, Math.min(y2, y3));
                int width = Math.max(x1, Math.max(x2, x3)) - left + 1;
                int height = Math.max(y1, Math.max(y2, y3)) - top + 1;
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (inside(x + left, y + top, x1, y1, x2, y2, x3, y3)) {
                            pixels[y * width + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    // A point is inside when it lies on the same side of all three edges, or on one of them.
    private static boolean inside(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
        long d1 = side(x, y, x1, y1, x2, y2);
        long d2 = side(x, y, x2, y2, x3, y3);
        long d3 = side(x, y, x3, y3, x1, y1);
        return (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
    }

    private static long side(int x, int y, int ax, int ay, int bx, int by) {
        return (long) (bx - ax) * (y - ay) - (long) (by - ay) * (x - ax);
    }
}
