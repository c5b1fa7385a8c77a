import javax.microedition.lcdui.Graphics;

public interface TriangleRenderer {

    // Fills a triangle in the current colour of g, with the given alpha (0 to 255).
    void fillTriangle2(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha);

}
