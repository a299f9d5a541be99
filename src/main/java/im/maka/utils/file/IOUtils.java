package im.maka.utils.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Copies the input to the output to its end, then flushes and closes both (also on failure).
     * A null input writes nothing.
     */
    public static void writeStream(InputStream in, OutputStream out) throws IOException {
        try {
            if (in != null) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * True when the path names an existing file (not a directory).
     */
    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that will not close
        }
    }
}
