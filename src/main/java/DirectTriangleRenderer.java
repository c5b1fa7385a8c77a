/*
 * Fills a translucent triangle through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class DirectTriangleRenderer implements TriangleRenderer {

    public void fillTriangle2(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Alpha fills the top byte over the current RGB: alpha 128 and colour 0xFF0000 give
        // 0x80FF0000.
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, (alpha << 24) | (g.getColor() & 0xFFFFFF));
    }

}
