import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads resources by id (file << 10 | index), one file per id in the jar: images are
 * res/<id>.png, sounds res/<id>.mid, everything else plain text in res/<id>.txt (see README).
 * Images stay cached until clearCache().
 */
public final class ResourceLoader {
    /**
     * Integer keys, since Hashtable holds objects only.
     */
    private static final Hashtable images = new Hashtable();

    private ResourceLoader() {
    }

    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/res/" + id + ".png");
            } catch (IOException e) {
                // Made unchecked, so callers need not handle it.
                throw new RuntimeException("image " + id + ": " + e);
            }
            images.put(key, image);
        }
        return image;
    }

    /** A frame list: per frame its image id, x, y, width and height in that image, and offset. */
    public static Frame[] loadFrames(int id) {
        int[] data = readInts(id);
        // 7 ints per frame: 14 ints give 2 frames, and a leftover of fewer than 7 is ignored.
        Frame[] frames = new Frame[data.length / 7];
        for (int i = 0; i < frames.length; i++) {
            int at = i * 7;
            frames[i] = new Frame(loadImage(data[at]), data[at + 1], data[at + 2], data[at + 3], data[at + 4], data[at + 5], data[at + 6]);
        }
        return frames;
    }

    public static FrameSet loadFrameSet(int id) {
        return new FrameSet(readInts(id));
    }

    public static void clearCache() {
        images.clear();
    }

    static InputStream open(int id, String type) {
        // type carries its dot, as in ".mid".
        InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id + type);
        if (in == null) {
            throw new RuntimeException("no resource " + id + type);
        }
        return in;
    }

    /** The bytes of res/<id>.txt. */
    static byte[] readText(int id) {
        InputStream in = open(id, ".txt");
        try {
            byte[] data = new byte[1024];
            int length = 0;
            // The buffer doubles the moment it is full (1024, 2048, ...), so every read has room;
            // read gives -1 at the end.
            for (int n; (n = in.read(data, length, data.length - length)) > 0;) {
                length += n;
                if (length == data.length) {
                    byte[] larger = new byte[length * 2];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            in.close();
            byte[] text = new byte[length];
            System.arraycopy(data, 0, text, 0, length);
            return text;
        } catch (IOException e) {
            throw new RuntimeException("text " + id + ": " + e);
        }
    }

    /** The whole numbers of res/<id>.txt; a # starts a comment that runs to the end of the line. */
    static int[] readInts(int id) {
        byte[] text = readText(id);
        int[] values = new int[text.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            byte c = text[i];
            // The newline the comment stops at is skipped by the outer loop.
            if (c == '#') {
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
            } else if (c == '-' || c >= '0' && c <= '9') {
                // A '-' with no digits after it reads as 0. Any character other than a digit or
                // '-' separates numbers, so "+5" reads as 5.
                int sign = c == '-' ? -1 : 1;
                int value = c == '-' ? 0 : c - '0';
                while (i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
                    value = value * 10 + text[++i] - '0';
                }
                values[count++] = sign * value;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
