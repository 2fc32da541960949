/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files on external storage and in assets. */
public final class FileUtils {

    private FileUtils() {
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The folder under the storage root, created when missing. */
    public static File getSaveFolder(String folderName) {
        File file = new File(getSDCardPath() + File.separator + folderName + File.separator);
        file.mkdirs();
        return file;
    }

    /** The folder's path, ending with a separator so that a file name can follow. */
    public static String getSavePath(String folderName) {
        return getSaveFolder(folderName).getAbsolutePath() + File.separator;
    }

    public static boolean bitmapToFile(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static String readFileFromAssets(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            return readAll(is);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile(String filePath) {
        try (InputStream is = new FileInputStream(filePath)) {
            return readAll(is);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
