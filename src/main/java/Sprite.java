import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;
    public short[] values;

    // Gives every frame the image of resource imageId, which already carries its part bits, decoded
    // with the palette overlay when there is one. body is not read.
    public static void setup(Sprite[] frames, char imageId, byte[] palette, DataInputStream body) {
        Image image = ResourceLoader.loadImage(imageId, palette);
        for (int i = 0; i < frames.length; i++) {
            frames[i].image = image;
        }
    }

    // The caller reuses one array for every frame, so the values are copied.
    public void setValues(short[] source) {
        this.values = new short[source.length];
        System.arraycopy(source, 0, this.values, 0, source.length);
    }
}
