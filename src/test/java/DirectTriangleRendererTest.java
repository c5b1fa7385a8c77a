/*
 * Checks that DirectTriangleRenderer blends a red triangle at alpha 128 over a green 10 x 10
 * image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DirectTriangleRendererTest {

    @Test
    public void fillsTheTriangleBlendedByTheAlpha() {
        TestGame.start();
        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 10, 10);
        // Alpha 128 of 255 should give red 0x80 and leave 0x7f, that is 255 - 128, of the green.
        g.setColor(0xff0000);
        TriangleRenderer renderer = new DirectTriangleRenderer();
        renderer.fillTriangle2(g, 0, 0, 9, 0, 0, 9, 128);
        int[] rgb = new int[100];
        // rgb[y * 10 + x]: (1, 1) is inside, (0, 9) is the third vertex, and (9, 9) and (6, 5) lie
        // past the x + y = 9 edge.
        image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
        // Half red over green inside, on the edge too; green outside.
        assertEquals(0x807f00, rgb[1 * 10 + 1] & 0xffffff);
        assertEquals(0x807f00, rgb[9 * 10 + 0] & 0xffffff);
        assertEquals(0x00ff00, rgb[9 * 10 + 9] & 0xffffff);
        assertEquals(0x00ff00, rgb[5 * 10 + 6] & 0xffffff);
    }
}
