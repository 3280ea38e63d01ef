// Stand-in for the GIF library pl.droidsonroids.gif (android-gif-drawable), whose decoder is native
// Android code that cannot load on the JVM: a GifDrawable that shows the resource's first frame
// (decoded with BitmapFactory) and keeps the animation's clock, its length read from the GIF's frame
// delays.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    // length of one loop in ms
    private final int duration;
    // uptime at which a running animation was at position 0
    private long startTime;
    // position in ms where a paused animation stands
    private int pausedPosition;
    private boolean running;

    /**
     * Reads the image resource id. An image that is not a GIF shows as one frame of no duration.
     *
     * @throws IOException when the resource is not an image
     */
    public GifDrawable(Resources res, int id) throws IOException {
        this(res, readAll(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] data) throws IOException {
        super(res, BitmapFactory.decodeByteArray(data, 0, data.length));
        if (getBitmap() == null) {
            throw new IOException("Not an image");
        }
        duration = readDuration(data);
        running = true;
        startTime = SystemClock.uptimeMillis();
    }

    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis() - pausedPosition;
        }
    }

    public void pause() {
        if (running) {
            pausedPosition = getCurrentPosition();
            running = false;
        }
    }

    /**
     * The length of one loop of the animation in ms.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Where the animation stands in its current loop, in ms.
     */
    public int getCurrentPosition() {
        if (!running) {
            return pausedPosition;
        }
        return duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The sum of the frame delays of a GIF (its graphic control extensions, in 1/100 s), in ms; 0
     * for an image that is not a GIF.
     */
    private static int readDuration(byte[] b) {
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            return 0;
        }
        int total = 0;
        int p = 13;
        if ((b[10] & 0x80) != 0) {
            p += 3 << ((b[10] & 7) + 1);
        }
        while (p < b.length) {
            int block = b[p++] & 0xff;
            if (block == 0x21 && p + 1 < b.length) {
                // extension: a graphic control extension holds the delay of the next frame
                int label = b[p++] & 0xff;
                if (label == 0xF9 && p + 3 < b.length) {
                    total += ((b[p + 2] & 0xff) | (b[p + 3] & 0xff) << 8) * 10;
                }
                p = skipSubBlocks(b, p);
            } else if (block == 0x2C && p + 9 < b.length) {
                // image descriptor, then its local colour table, LZW code size and data
                int packed = b[p + 8] & 0xff;
                p += 9;
                if ((packed & 0x80) != 0) {
                    p += 3 << ((packed & 7) + 1);
                }
                p = skipSubBlocks(b, p + 1);
            } else {
                // trailer
                break;
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] b, int p) {
        while (p < b.length && b[p] != 0) {
            p += (b[p] & 0xff) + 1;
        }
        return p + 1;
    }
}
