package device;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Stand-in for the device's audio decoder, which Robolectric lacks: MediaPlayer learns a file's
 * duration from here. A WAV file's header gives its real duration (data size / byte rate); any
 * other file gives nothing, so MediaPlayer.create returns null, as for a file the device can't
 * read.
 */
public class WavDecoder implements ShadowMediaPlayer.MediaInfoProvider {

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new WavDecoder());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        try {
            // DataSource keeps the path or URI it was made from, and shows it nowhere else.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            int duration = durationMs(Uri.parse((String) field.get(source)).getPath());
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Milliseconds of audio in a WAV file, or -1 for a file that is not one. */
    private static int durationMs(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) return -1;
            in.readInt();
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) return -1;
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) (size - 12 + (size & 1)));
                } else if (chunk.equals("data")) {
                    return byteRate == 0 ? -1 : (int) (size * 1000 / byteRate);
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
