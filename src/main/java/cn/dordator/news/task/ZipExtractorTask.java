/*
 * Unpacks a downloaded offline zip into a target directory on an AsyncTask background thread and
 * reports the outcome through UnZipListener. extractZip first removes the alias's existing data
 * folder, then writes each file entry below the target directory and rejects entries whose path
 * escapes it. Success, a ZipException and an IOException are each reported to the listener from
 * the background thread, and the zip is deleted afterwards. The number of bytes written goes to
 * onPostResult, which does nothing further with it.
 */
package cn.dordator.news.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.dordator.news.datamanage.OfflineManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {
    public static final String TAG = "ZipExtractorTask";
    private final File targetDir;
    private final File zipFile;
    private final Context context;
    private String alias;
    /**
     * Acted on only when a context was given: then an existing output file is deleted and
     * recreated before writing.
     */
    private boolean overwrite;
    private UnZipListener listener;

    public void setUnZipListener(UnZipListener listener) {
        this.listener = listener;
    }

    public ZipExtractorTask(String absoluteZipFile, String relativeDestDir, String alias, Context context,
                            boolean overwriteExisting) {
        this.zipFile = new File(absoluteZipFile);
        this.targetDir = new File(relativeDestDir);
        this.alias = alias;
        // A failed mkdirs is only logged here; each entry still tries to create its own parent
        // folders.
        if (!this.targetDir.exists()) {
            boolean result = this.targetDir.mkdirs();
            if (result == false) {
                Log.e(TAG, "Failed to make directories:" + this.targetDir.getAbsolutePath());
            }
        }
        this.context = context;
        this.overwrite = overwriteExisting;
    }

    @Override
    protected Long doInBackground(Void... params) {
        return extractZip();
    }

    @Override
    protected void onPostExecute(Long bytesWritten) {
        onPostResult(bytesWritten);
    }

    /**
     * Returns early when cancelled; otherwise nothing else happens on the main thread.
     */
    protected void onPostResult(Long bytesWritten) {
        if (isCancelled()) {
            return;
        }

    }

    private long extractZip() {
        ZipFile zip = null;
        long bytesWritten = 0;
        try {
            zip = new ZipFile(zipFile);

            // Delete the old folder
            File oldFolder = new File(OfflineManager.getDataDirFor(this.alias));
            // Removed before writing, so files from an older package for this alias don't survive
            // next to the new ones; a failed delete is logged and extraction goes on.
            if (oldFolder.exists() && !deleteRecursively(oldFolder)) {
                Log.e(TAG, "Failed to delete folder:" + oldFolder.getAbsolutePath());
            }

            long totalBytes = totalEntrySize(zip);
            publishProgress(0, (int) totalBytes);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped, because folders are created from each file's
                // parent path below.
                if (entry.isDirectory()) {
                    continue;
                }
                File zippedFile = new File(targetDir, entry.getName());
                // Canonical paths resolve .. segments and links, so an entry such as ../x lands
                // outside targetDir and aborts the whole extraction through the ZipException path.
                // The separator suffix stops a sibling folder such as data2 from matching a target
                // named data.
                if (!zippedFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    throw new ZipException("Entry outside target directory: " + entry.getName());
                }
                if (!zippedFile.getParentFile().exists()) {
                    zippedFile.getParentFile().mkdirs();
                }

                if (zippedFile.exists() && context != null && this.overwrite) {
                    zippedFile.delete();
                    zippedFile.createNewFile();
                }
                ProgressReportingOutputStream outputStream = new ProgressReportingOutputStream(zippedFile);
                int copied;
                try {
                    copied = copyStream(zip.getInputStream(entry), outputStream);
                } finally {
                    outputStream.close();
                }
                // copyStream reports a read or write failure as -1 rather than throwing, so the
                // partial file is removed and the failure is raised here.
                if (copied < 0) {
                    zippedFile.delete();
                    throw new IOException("Failed to extract " + entry.getName());
                }
                bytesWritten += copied;
            }
            // Called on the background thread, not the main thread.
            if (listener != null) {
                listener.onUnZipComplete(true, this.alias, this.zipFile);
            }
        } catch (ZipException zipException) {
            if (listener != null) {
                listener.onUnZipComplete(false, this.alias, this.zipFile);
            }
            File oldFolder = new File(OfflineManager.getDataDirFor(this.alias));
            if (oldFolder.exists()) {
                oldFolder.delete();
            }
            zipException.printStackTrace();
        } catch (IOException ioException) {
            if (listener != null) {
                listener.onUnZipComplete(false, this.alias, this.zipFile);
            }
            File oldFolder = new File(OfflineManager.getDataDirFor(this.alias));
            if (oldFolder.exists()) {
                oldFolder.delete();
            }
            ioException.printStackTrace();
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
                // The downloaded zip is deleted after both success and failure.
                this.zipFile.delete();
            } catch (IOException ioException) {
                // A close failure is reported as a failed unzip and skips the zip delete above.
                if (listener != null) {
                    listener.onUnZipComplete(false, this.alias, this.zipFile);
                }
                ioException.printStackTrace();
            }
        }
        return bytesWritten;
    }

    /**
     * Deletes children depth-first, since a directory must be empty before it can be deleted;
     * listFiles gives null for a plain file, which ends the recursion. Only the top-level delete
     * result is returned.
     */
    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    private long totalEntrySize(ZipFile zip) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        long totalSize = 0L;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // getSize is -1 when unknown and counts as 0: entries of 100, -1 and 50 total 150.
            totalSize += entry.getSize() >= 0 ? entry.getSize() : 0L;
        }
        return totalSize;
    }

    /**
     * Passes each write unchanged to FileOutputStream.
     */
    private final class ProgressReportingOutputStream extends FileOutputStream {
        public ProgressReportingOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            super.write(buffer, byteOffset, byteCount);
        }
    }


    /**
     * Returns the number of bytes copied, or -1 if a read or write throws. Both buffered wrappers
     * are closed either way, which also closes the entry stream and the output file.
     */
    private int copyStream(InputStream in, OutputStream out) {
        final int BUFFER_SIZE = 1024 * 8;
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        BufferedOutputStream bos = new BufferedOutputStream(out, BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        int totalsize = 0;
        try {
            while ((len = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, len);
                totalsize += len;
            }
            // Flush writes out the last partial buffer; a failure here also gives -1.
            bos.flush();
        } catch (IOException e) {
            totalsize = -1;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return totalsize;
    }

    public interface UnZipListener {
        void onUnZipComplete(boolean result, String alias, File file);
    }
}
