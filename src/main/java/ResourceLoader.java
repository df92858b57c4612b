import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Holds the entries of the paks read so far and builds sprite data from them.
 *
 * A pak is a short entry count, then per entry its name (writeUTF), an int length and that many
 * bytes. A ".s" entry is a short frame count, the base rect {x, y, w, h} as four shorts, a
 * collision rect as four more (a width of 0 for none), then per frame an int length and that many
 * bytes of PNG.
 */
final class ResourceLoader {

    /**
     * Created on the first getInstance call; every pak loaded through it shares one entries table.
     */
    private static ResourceLoader instance = null;

    /* entry name -> bytes, for every pak held */
    private Hashtable entries = new Hashtable();

    static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Reads the pak at path. With reset true the entries of earlier paks are dropped first and the
     * loading bar shows the progress; with false the entries are added and nothing is shown.
     */
    final void loadPak(String path, boolean reset) throws IOException {
        InputStream is = getClass().getResourceAsStream(path);
        if (is == null) {
            throw new IOException("pak not found: " + path);
        }
        DataInputStream in = new DataInputStream(is);
        try {
            if (reset) {
                // The table is cleared only after the stream has opened. A missing pak therefore
                // throws at the check above and leaves the earlier entries in place.
                entries.clear();
            }
            // readShort is signed, so a count above 32767 reads as negative. A count of 0 or below
            // runs no loop, sets no progress and never divides by zero.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // A name already held, from this pak or an earlier one, is replaced by the later
                // bytes.
                entries.put(name, data);
                if (reset) {
                    // The last entry always gives 100. For example, 3 entries show 33, 66 and 100.
                    GameCanvas.getInstance().setProgress((i + 1) * 100 / count, true);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the sprite data of a ".s" entry in the layout Sprite takes: [0] the frame images,
     * [1] the base rect, [2] null, so every frame is drawn at the base rect, and [3] the collision
     * rect for every frame, or null when there is none.
     */
    final Object[] load(String name) {
        byte[] data = (byte[]) entries.get(name);
        if (data == null) {
            throw new RuntimeException("no pak entry: " + name);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Image[] frames = new Image[in.readShort()];
            int[] rect = { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
            int[] hit = { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
            int[][] hits = null;
            // A collision width of 0 or less means there is no collision rect, and [3] stays null.
            if (hit[2] > 0) {
                hits = new int[frames.length][];
                for (int i = 0; i < frames.length; i++) {
                    // Every frame gets the same array, so changing one frame's rect changes them
                    // all.
                    hits[i] = hit;
                }
            }
            for (int i = 0; i < frames.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                frames[i] = Image.createImage(png, 0, png.length);
            }
            return new Object[] { frames, rect, null, hits };
        } catch (IOException e) {
            // A short or truncated entry ends here as an unchecked error that names the entry.
            throw new RuntimeException("bad pak entry: " + name);
        }
    }
}
