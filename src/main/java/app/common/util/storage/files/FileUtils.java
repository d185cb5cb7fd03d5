package app.common.util.storage.files;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies a downloaded file into the chosen folder (a document tree), GIFs into its "Gifs"
     * subfolder, which is created when missing. With no folder chosen (null) nothing is copied.
     */
    public static void copyToDirectory(Context context, String file, String treeUri, String name, boolean gif) {
        if (treeUri == null) {
            return;
        }
        DocumentFile directory = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        if (gif) {
            DocumentFile gifs = directory.findFile("Gifs");
            directory = gifs != null ? gifs : directory.createDirectory("Gifs");
        }
        DocumentFile target = directory.createFile(gif ? "image/gif" : "video/mp4", name);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(target.getUri())) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            target.delete();
        }
    }

    /**
     * Readable size, e.g. 512 B, 1.5 KB, 12.0 MB.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Percent done: -1 while the total is unknown, 0 when nothing is done, 100 once done reaches the
     * total, else the truncated percent.
     */
    public static int getProgress(long done, long total) {
        if (total < 1) {
            return -1;
        }
        return (done < 1) ? 0 : (done >= total) ? 100 : (int) ((double) done / total * 100);
    }
}
