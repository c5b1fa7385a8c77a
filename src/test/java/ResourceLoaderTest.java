/*
 * Builds a five-resource pack, writes it as RP1.rp, and checks ResourceLoader and ResourceStore
 * against it. The pack holds a 4 x 1 indexed PNG, raw text, a two-frame table, a one-frame table
 * with a group absent, and a table too short to read. The tests cover raw reads and the cache,
 * images with and without a palette overlay, packed frame values, the index format and the palette
 * swap. Each test reads a resource as PART | i, where i is its place in the pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource packs written by the test onto the class path as /RP1.rp. */
public class ResourceLoaderTest {

    /**
     * PART | i reads resource i of the pack written as RP1.rp.
     */
    private static final int PART = 1 << 10;
    private static byte[] png;
    private static byte[][] pack;

    @BeforeClass
    public static void makePack() throws Exception {
        TestGame.start();
        // 4 x 1 pixels: two of palette entry 0 (red), two of entry 1 (blue).
        byte[] palette = {(byte) 255, 0, 0, 0, 0, (byte) 255};
        // A 1-bit palette image, so the PNG carries a PLTE chunk of two 3-byte entries, the chunk
        // that the overlay and swapBytes replace.
        BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[] {palette[0], palette[3]}, new byte[] {palette[1], palette[4]},
                        new byte[] {palette[2], palette[5]}));
        image.getRaster().setSample(2, 0, 0, 1);
        image.getRaster().setSample(3, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        // Two frames, image resource 0; values 0, 1 and 4 take two bytes, 3 and 5 one byte.
        byte[] frames = frameTable(0, 0x8000 | 2, new int[] {2, 2, 1, 1, 2, 1, 1, 1, 1, 1},
                new int[][] {{-2, -1, 255, 7, 0x1234, 1, 0x80, 0x7f, 9, 200}, {300, 0xffff, 1, 2, 3, 4, 5, 6, 7, 8}});
        // One frame, the middle group left out; then a table whose stored length is below 4.
        byte[] shifted = frameTable(0, 1, new int[] {1, 1, 0, 0, 0, 0, 2, 1, 2, 1},
                new int[][] {{-1, 2, 0, 0, 0, 0, 0x8001, 0xff, 0x102, 0xff}});
        // imageId 0, a zero byte, a stored length of 3, then one byte: less than the 4 bytes of
        // mask and hi.
        byte[] broken = {0, 0, 0, 0, 3, 0, 0, 0, 1};
        pack = new byte[][] {png, "raw bytes".getBytes("UTF-8"), frames, shifted, broken};
        writePack();
    }

    private static void writePack() throws Exception {
        // One flag byte per resource; resource 1's 5 is what getByte returns.
        writePack(1, true, pack, new byte[] {0, 5, 9, 0, 0});
    }

    // A frame table; widths[i] is the width of value i (0 absent: its whole group).
    private static byte[] frameTable(int imageId, int hi, int[] widths, int[][] values) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // A cleared bit means present: bits 0 to 2 stand for the three groups, and from bit 5 up
        // there is one bit per present value, cleared when that value is two bytes wide.
        int mask = 0xffff;
        int flag = 5;
        for (int i = 0; i < 10; i++) {
            int group = i < 2 ? 0 : i < 6 ? 1 : 2;
            if (widths[i] > 0) {
                mask &= ~(1 << group);
                // In the two-frame table, values 0 to 9 get bits 5 to 14, and values 0, 1 and 4
                // clear bits 5, 6 and 9, which gives mask 0xfd98.
                mask &= widths[i] == 2 ? ~(1 << flag) : ~0;
                flag++;
                // Bytes run value by value: each value is written for every frame before the next
                // value, high byte first for two-byte values.
                for (int[] frame : values) {
                    if (widths[i] == 2) {
                        packed.write(frame[i] >> 8);
                    }
                    packed.write(frame[i]);
                }
            }
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(table);
        data.writeChar(imageId);
        data.writeByte(0);
        // The stored length counts the four bytes of mask and hi as well as the packed values.
        data.writeShort(packed.size() + 4);
        data.writeChar(mask);
        // hi's low bits match the frame count: 2 in the first table and 1 in the second.
        data.writeChar(hi);
        data.write(packed.toByteArray());
        return table.toByteArray();
    }

    private static byte[] index(boolean wideSizes, byte[][] resources, byte[] flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the width flag, a char count, one size per resource in 4 or 2 bytes, the flags,
        // then the blob's length and the blob itself.
        out.writeByte(wideSizes ? 1 : 0);
        out.writeChar(resources.length);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (byte[] resource : resources) {
            if (wideSizes) {
                out.writeInt(resource.length);
            } else {
                out.writeShort(resource.length);
            }
            blob.write(resource);
        }
        out.write(flags);
        out.writeInt(blob.size());
        out.write(blob.toByteArray());
        return bytes.toByteArray();
    }

    private static void writePack(int part, boolean wideSizes, byte[][] resources, byte[] flags) throws Exception {
        File file = new File(new File(TestGame.class.getResource("/").toURI()), "RP" + part + ".rp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(index(wideSizes, resources, flags));
        }
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Alpha is masked off so pixels compare as plain 0xrrggbb.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    @Test
    public void readsRawResourcesAndClearsTheCache() throws Exception {
        ResourceLoader.clearCache();
        assertEquals("raw bytes", new String(ResourceLoader.loadBytes(PART | 1), "UTF-8"));
        assertEquals(9, ResourceLoader.getSize(PART | 1));
        assertEquals(5, ResourceLoader.getByte(PART | 1));
        // After reset the stream is back at the resource's start, with all 9 bytes available
        // again.
        DataInputStream stream = ResourceLoader.openStream(PART | 1);
        assertEquals('r', stream.read());
        stream.reset();
        assertEquals(9, stream.available());

        writePack(1, false, new byte[][] {png, "new".getBytes("UTF-8")}, new byte[] {0, 1});
        try {
            // The file now holds a 3-byte resource 1, but the cached 9 is returned until
            // clearCache.
            assertEquals(9, ResourceLoader.getSize(PART | 1));
            ResourceLoader.clearCache();
            assertEquals(3, ResourceLoader.getSize(PART | 1));
        } finally {
            // The original pack is written back and the cache cleared, so later tests read it
            // again.
            writePack();
            ResourceLoader.clearCache();
        }
    }

    @Test
    public void decodesImagesWithAndWithoutAPalette() {
        assertArrayEquals(new int[] {0xff0000, 0xff0000, 0x0000ff, 0x0000ff}, pixels(ResourceLoader.getImage(PART)));
        // The emulator's PNG decoder checks chunk CRCs, so the overlay carries the PLTE CRC too.
        byte[] palette = {0, (byte) 255, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0};
        // The overlay is six palette bytes, green then white, followed by the CRC of the chunk
        // type and those bytes, written big-endian at offset 6.
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(), 0, 4);
        crc.update(palette, 0, 6);
        ByteBuffer.wrap(palette).putInt(6, (int) crc.getValue());
        byte[] overlay = palette.clone();
        assertArrayEquals(new int[] {0x00ff00, 0x00ff00, 0xffffff, 0xffffff},
                pixels(ResourceLoader.loadImage(PART, overlay)));
        // The overlay array comes back unchanged, and the cached image of the same resource keeps
        // its red and blue.
        assertArrayEquals(palette, overlay);
        assertArrayEquals(new int[] {0xff0000, 0xff0000, 0x0000ff, 0x0000ff}, pixels(ResourceLoader.getImage(PART)));
    }

    @Test
    public void readsFramesWithTheirValuesAndImage() {
        Sprite[] frames = ResourceLoader.loadFrames(PART | 2);
        assertEquals(2, frames.length);
        // Two-byte values wrap to short; one-byte values 0, 1, 6 and 7 are signed, the others not.
        assertArrayEquals(new short[] {-2, -1, 255, 7, 0x1234, 1, -128, 127, 9, 200}, frames[0].values);
        assertArrayEquals(new short[] {300, -1, 1, 2, 3, 4, 5, 6, 7, 8}, frames[1].values);
        // This table sets flag 16 and leaves flag 17 clear.
        assertEquals(true, ResourceLoader.flags[16]);
        assertEquals(false, ResourceLoader.flags[17]);
        // Both frames share one decoded image.
        assertSame(frames[0].image, frames[1].image);
        assertArrayEquals(new int[] {0xff0000, 0xff0000, 0x0000ff, 0x0000ff}, pixels(frames[0].image));
        // getSprite gives the same values through a SpriteBank.
        assertArrayEquals(new short[] {-2, -1, 255, 7, 0x1234, 1, -128, 127, 9, 200},
                ResourceLoader.getSprite(PART | 2).frames[0].values);
    }

    /**
     * In the one-frame table, value 6 is 0x8001, read as the short -32767; value 7's 0xff is
     * signed, so -1, and value 9's is unsigned, so 255.
     */
    @Test
    public void frameFieldsFollowTheEnabledGroups() {
        // With the middle group left out, its values are 0 and the last group takes the width
        // flags that would have been the middle group's.
        assertArrayEquals(new short[] {-1, 2, 0, 0, 0, 0, -32767, -1, 0x102, 255},
                ResourceLoader.loadFramesFrom(PART | 3, null)[0].values);
        assertEquals(null, ResourceLoader.loadFrames(PART | 4));
    }

    @Test
    public void readIndexTakesTwoOrFourByteSizes() throws Exception {
        ResourceStore store = new ResourceStore();
        // Wide: flag 1, count 2, sizes 0x00012345 and 7 in four bytes each, then flags 3 and 4;
        // the read succeeds with no blob length after them.
        byte[] wide = {1, 0, 2, 0, 1, 0x23, 0x45, 0, 0, 0, 7, 3, 4};
        assertEquals(true, store.readIndex(new DataInputStream(new ByteArrayInputStream(wide))));
        assertArrayEquals(new int[] {0x12345, 7}, store.sizes);
        assertArrayEquals(new byte[] {3, 4}, store.flags);
        byte[] narrow = {0, 0, 2, 0x12, 0x34, 0, 7, 3, 4};
        assertEquals(true, store.readIndex(new DataInputStream(new ByteArrayInputStream(narrow))));
        assertArrayEquals(new int[] {0x1234, 7}, store.sizes);
        // These four bytes end before the first size is complete, so readIndex fails and leaves
        // sizes null.
        assertEquals(false, store.readIndex(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 2, 0}))));
        assertEquals(null, store.sizes);
    }

    @Test
    public void swapBytesTradesThePaletteAndASecondSwapRestoresBoth() {
        // Three leading bytes check that swapBytes honours its offset.
        byte[] data = new byte[png.length + 3];
        System.arraycopy(png, 0, data, 3, png.length);
        byte[] original = data.clone();
        byte[] overlay = {1, 2, 3};
        ResourceLoader.swapBytes(data, 3, overlay);
        // The signature, the IHDR chunk (8 + 13 + 4) and the PLTE length and type come first.
        assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOfRange(data, 3 + 8 + 25 + 8, 3 + 8 + 25 + 11));
        // The palette starts at 3 + 8 + 25 + 8 = 44, and the overlay receives the three bytes it
        // displaced, palette entry 0's red.
        assertArrayEquals(new byte[] {(byte) 255, 0, 0}, overlay);
        // A second swap puts both arrays back.
        ResourceLoader.swapBytes(data, 3, overlay);
        assertArrayEquals(original, data);
        assertArrayEquals(new byte[] {1, 2, 3}, overlay);
    }
}
