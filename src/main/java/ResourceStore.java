/*
 * Resources are addressed by an int whose bits above the low 10 pick a part and whose low 10 bits
 * index into it. When a different non-zero part is requested, selectPart loads that part's index
 * of sizes and flag bytes, plus the concatenated blob, from its part file; ids with part 0 use
 * whatever part is loaded. In-memory resources are found by summing the sizes before them, and the
 * others are read from their own file.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceStore {

    /**
     * This field is static while the arrays are per instance; -1 means nothing is loaded and
     * forces the next non-zero part to load.
     */
    public static int currentPart = -1;
    public byte[] blob;
    public int[] sizes;
    public byte[] flags;
    public boolean inMemory;
    public boolean hasPayload;
    private static StringBuffer nameBuilder = new StringBuffer(8);

    /**
     * selectPart must see the full id before masking. The overlay swap is undone after createImage
     * so the blob keeps its original bytes.
     */
    public Image loadImage(int id, byte[] overlay) {
        selectPart(id);
        // For example, id 0x0C05 selects part 3, index 5.
        id &= 0x3ff;
        byte[] bytes = getBlob(id);
        int offset = offsetOf(id);
        ResourceLoader.swapBytes(bytes, offset, overlay);
        Image image = ResourceLoader.createImage(bytes, offset, sizes[id]);
        ResourceLoader.swapBytes(bytes, offset, overlay);
        return image;
    }

    public byte[] readBytes(int id) {
        selectPart(id);
        id &= 0x3ff;
        ResourceLoader.touch();
        byte[] data = new byte[sizes[id]];
        if (inMemory) {
            System.arraycopy(blob, offsetOf(id), data, 0, data.length);
        } else {
            readInto(id, data);
        }
        return data;
    }

    /**
     * A missing file also ends as a RuntimeException, because the null stream fails inside the
     * try.
     */
    public void readInto(int id, byte[] data) {
        DataInputStream stream = openResource(buildPath(currentPart, id));
        try {
            stream.readFully(data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public DataInputStream openStream(int id) {
        selectPart(id);
        id &= 0x3ff;
        return ResourceLoader.wrapStream(getBlob(id), offsetOf(id), sizes[id]);
    }

    /**
     * Only for in-memory data is this the sum of the earlier sizes: sizes 10, 20 and 5 give 30 for
     * index 2. Otherwise each resource sits alone at 0.
     */
    public int offsetOf(int id) {
        selectPart(id);
        id &= 0x3ff;
        int offset = 0;
        if (inMemory) {
            while (--id >= 0) {
                offset += sizes[id];
            }
        }
        return offset;
    }

    public byte getFlag(int id) {
        selectPart(id);
        return flags[id & 0x3ff];
    }

    public int getSize(int id) {
        selectPart(id);
        return sizes[id & 0x3ff];
    }

    public byte[] getBlob(int id) {
        selectPart(id);
        return inMemory ? blob : readBytes(id);
    }

    // The part number is stored in the bits above the low 10-bit index
    public void selectPart(int id) {
        // currentPart is set even when loading failed, so that part is not retried until reset; a
        // negative part only resets.
        int part = id >> 10;
        if (part == 0 || part == currentPart) {
            return;
        }
        reset();
        if (part > 0) {
            try {
                ResourceLoader.touch();
                DataInputStream stream = openPart(part);
                if (stream != null) {
                    readIndex(stream);
                    stream.close();
                }
                ResourceLoader.touch();
                ResourceLoader.touch();
            } catch (Exception ignored) {
            }
            currentPart = part;
        }
    }

    public void onReset() {
    }

    public boolean readIndex(DataInputStream stream) {
        reset();
        currentPart = 0;
        try {
            // The shift applies after the addition: a set low bit in the first byte selects 4-byte
            // sizes, otherwise sizes are 2 bytes.
            int idSize = 1 + (stream.read() & 1) << 1;
            char count = stream.readChar();
            byte[] raw = new byte[idSize * count];
            stream.readFully(raw);
            sizes = new int[count];
            int total = 0;
            int pos = 0;
            for (int i = 0; i < count; i++) {
                // Each size is big-endian; for example, the 2-byte sequence 0x01 0x2C gives 300.
                for (int shift = idSize - 1; shift >= 0; shift--) {
                    sizes[i] |= (0xff & raw[pos++]) << (shift << 3);
                }
                total += sizes[i];
            }
            flags = new byte[count];
            stream.readFully(flags);
            if (hasPayload) {
                // The blob is preceded by its own int length.
                blob = new byte[stream.readInt()];
                stream.readFully(blob);
            }
            return true;
        } catch (Exception e) {
            // A failed read leaves no partial index behind; selectPart ignores the false result.
            reset();
            return false;
        }
    }

    public void reset() {
        sizes = null;
        flags = null;
        blob = null;
        currentPart = -1;
        onReset();
        ResourceLoader.touch();
    }

    public DataInputStream openResource(String path) {
        InputStream stream = getClass().getResourceAsStream(path);
        return stream != null ? new DataInputStream(stream) : null;
    }

    public DataInputStream openPart(int part) {
        // Both flags are set before opening so that readIndex reads the blob and later lookups use
        // it.
        inMemory = true;
        hasPayload = true;
        return openResource(buildPath(part, -1));
    }

    public String buildPath(int part, int slot) {
        return buildName(part, slot, null);
    }

    /**
     * Builds /RP, the part number, then "part" and the slot when slot is not -1, then a dot and
     * ext, which defaults to rp. The shared builder is cleared first.
     */
    public String buildName(int part, int slot, String ext) {
        nameBuilder.setLength(0);
        nameBuilder.append('/');
        nameBuilder.append("RP");
        StringUtil.appendInt(nameBuilder, part);
        if (slot != -1) {
            nameBuilder.append("part");
            StringUtil.appendInt(nameBuilder, slot);
        }
        nameBuilder.append('.');
        if (ext == null) {
            ext = "rp";
        }
        nameBuilder.append(ext);
        return nameBuilder.toString();
    }
}
