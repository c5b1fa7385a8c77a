/*
 * Static front end over one shared ResourceStore that hands out bytes, streams and Images and
 * decodes sprite headers into Sprite arrays. parseFrames fills shared scratch arrays and pushes
 * one set of values into each Sprite. Before an Image is built, swapBytes can exchange an overlay
 * with a PNG palette, using the dataOffset left by findDataOffset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

    private static final ResourceStore store = new ResourceStore();

    /**
     * Scratch arrays are allocated on the first parseFrames call and overwritten by every later
     * call; values is refilled and passed to setValues once per frame.
     */
    public static boolean[] flags;
    public static byte[] lengths;
    public static short[] values;
    private static char imageId;
    private static int dataOffset;

    private ResourceLoader() {
    }

    public static Sprite[] loadFrames(int id) {
        return loadFramesFrom(id, null);
    }

    public static Sprite[] loadFramesFrom(int id, byte[] palette) {
        return parseFrames(id, palette, openStream(id), null);
    }

    private static Sprite[] parseFrames(int id, byte[] palette, DataInputStream header, DataInputStream body) {
        try {
            // Only the part bits of id, those above the low 10, are ORed onto the stored index, so
            // the image comes from the same part: id 0x0C05 with stored 0x0012 gives 0x0C12.
            imageId = (char) (header.readChar() | id & 0xfc00);
            header.readByte();
            // The stored length counts the two chars read next, hence minus 4; a length under 4
            // throws, and the method returns null.
            byte[] packed = new byte[header.readShort() - 4];
            char mask = header.readChar();
            char hi = header.readChar();
            header.readFully(packed);
            if (flags == null) {
                touch();
                flags = new boolean[20];
                lengths = new byte[10];
                values = new short[10];
            }
            // The top four bits of hi become flags 16 to 19, and its low 12 bits give the frame
            // count.
            int bit = 0x8000;
            for (int i = 0; i < 4; i++) {
                flags[16 + i] = (hi & bit) != 0;
                bit >>= 1;
            }
            int frameCount = hi & 0xfff;
            // Mask bits are inverted: a clear bit sets the flag.
            for (int i = 0; i < 16; i++) {
                flags[i] = (mask >> i & 1) == 0;
            }
            // Field widths per value: 0 = absent, 1 = one byte, 2 = two bytes
            int flagIndex = 5;
            int lengthIndex = 0;
            // Groups of 2, 4 and 4 values fill all ten slots. flags[group] switches a group on,
            // and only then does each next flag from index 5 choose two bytes over one. For mask
            // 0xFFDE, flags 0 and 5 are set, which gives widths 2 and 1 in the first group and 0
            // everywhere else.
            for (int group = 0; group < 3; group++) {
                int count = group == 0 ? 2 : 4;
                for (int i = 0; i < count; i++) {
                    lengths[lengthIndex++] = flags[group] ? flags[flagIndex++] ? (byte) 2 : (byte) 1 : 0;
                }
            }
            touch();
            Sprite[] result = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                result[i] = new Sprite();
            }
            Sprite.setup(result, imageId, palette, body);
            // packed holds one block per value slot, each frameCount times that slot's width long,
            // with frame f at the block start plus f times the width; offset ends on the next
            // block's start. With 3 frames and widths 2 then 1, frame 1 reads bytes 2 and 3, then
            // byte 7.
            for (int frame = 0; frame < frameCount; frame++) {
                int offset = 0;
                for (int i = 0; i < values.length; i++) {
                    int value = 0;
                    // A width of 0 gives -1 and leaves the value at 0; widths 1 and 2 give shifts
                    // that multiply the frame index by the width.
                    int shift = lengths[i] - 1;
                    if (shift >= 0) {
                        int base = offset + (frame << shift);
                        if (shift == 0) {
                            value = packed[base];
                            // Single bytes stay signed for slots 0, 1, 6 and 7 and read as 0 to
                            // 255 elsewhere. Two-byte values are big-endian and turn negative in a
                            // short above 0x7FFF.
                            if (i > 1 && i != 6 && i != 7) {
                                value &= 0xff;
                            }
                        } else {
                            value = (packed[base] & 0xff) << 8 | packed[base + 1] & 0xff;
                        }
                        offset = base + (frameCount - frame << shift);
                    }
                    values[i] = (short) value;
                }
                result[frame].setValues(values);
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Image createImage(byte[] data, int offset, int length) {
        touch();
        Image image = Image.createImage(data, offset, length);
        touch();
        return image;
    }

    public static Image getImage(int id) {
        return loadImage(id, null);
    }

    public static Image loadImage(int id, byte[] overlay) {
        return store.loadImage(id, overlay);
    }

    /**
     * Exchanges overlay with the PLTE data bytes in place, so a second identical call restores
     * both arrays; the store relies on this by calling it before and after createImage. Nothing
     * changes when overlay is null or when IDAT comes before any PLTE.
     */
    public static void swapBytes(byte[] data, int offset, byte[] overlay) {
        if (overlay == null) {
            return;
        }
        DataInputStream stream = wrapStream(data, offset, data.length - offset);
        try {
            if (findDataOffset(stream) == -1) {
                return;
            }
            int i = 0;
            offset += dataOffset;
            while (i < overlay.length) {
                byte temp = data[offset];
                data[offset++] = overlay[i];
                overlay[i++] = temp;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips the 8-byte signature, then walks chunks made of length, type, data and a 4-byte CRC,
     * leaving dataOffset on the current chunk's data. With IHDR of length 13 at byte 8, dataOffset
     * goes to 16, then 33, then 41. Returns the PLTE length, or -1 at IDAT; running past the end
     * throws.
     */
    private static int findDataOffset(DataInputStream stream) throws IOException {
        stream.skipBytes(8);
        dataOffset = 8;
        while (true) {
            int length = stream.readInt();
            int chunk = stream.readInt();
            dataOffset += 8;
            // PNG "PLTE" chunk
            if (1347179589 == chunk) {
                return length;
            }
            // PNG "IDAT" chunk
            if (1229278788 == chunk) {
                break;
            }
            stream.skipBytes(length + 4);
            dataOffset += length + 4;
        }
        return -1;
    }

    public static byte[] loadBytes(int id) {
        return store.readBytes(id);
    }

    /**
     * On the ByteArrayInputStream from wrapStream the mark limit is ignored, so reset returns to
     * the resource's first byte.
     */
    public static DataInputStream openStream(int id) {
        DataInputStream stream = store.openStream(id);
        if (stream.markSupported()) {
            stream.mark(0);
        }
        return stream;
    }

    public static byte getByte(int id) {
        return store.getFlag(id);
    }

    public static int getSize(int id) {
        return store.getSize(id);
    }

    public static void clearCache() {
        store.reset();
    }

    public static SpriteBank getSprite(int id) {
        return SpriteBank.load(id);
    }

    public static DataInputStream wrapStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /**
     * The body is empty, so every call to it does nothing.
     */
    public static void touch() {
    }
}
