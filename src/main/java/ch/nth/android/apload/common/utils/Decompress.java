/*
 * Extracts each entry of a zip file on disk into a target directory. The constructor only stores
 * the two paths, and unzip does the work. It streams each entry through a fixed buffer into a file
 * under the target, and it uses isWithin to skip entries whose resolved path lands outside that
 * target. Every error is logged rather than thrown, so a caller cannot tell a failed or partial
 * extraction from a complete one.
 */
package ch.nth.android.apload.common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private static final boolean DEBUG = false;

    private static final String TAG = Decompress.class.getSimpleName();
    /**
     * 8 KiB copy buffer, so each read returns at most this many bytes of the current entry.
     */
    private static final int BUFFER_SIZE = 8192;

    private String zipFile;
    private String unzipLocation;

    public Decompress(String zipFile, String unzipLocation) {
        this.zipFile = zipFile;
        this.unzipLocation = unzipLocation;
    }

    public void unzip() {
        File file = new File(zipFile);
        if (!file.exists()) {
            Log.d(TAG, "File not exist : " + zipFile);
        } else {
            ZipInputStream zipIn = null;
            try {
                File fileUnzip = new File(unzipLocation);
                // The target is created before the loop so that entries at its top level can be
                // written straight into it.
                if (!fileUnzip.exists()) {
                    fileUnzip.mkdirs();
                }

                zipIn = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry ze;
                // getNextEntry positions the stream at the next entry's data, so zipIn.read below
                // returns only that entry's bytes and gives -1 at its end.
                while ((ze = zipIn.getNextEntry()) != null) {
                    String fileName = ze.getName();

                    // Example: with target /a/out, an entry named ../x resolves to /a/x, fails
                    // isWithin and is skipped. Entries with an empty name match neither branch, so
                    // nothing is written for them.
                    if (fileName.length() > 0
                            && !isWithin(fileUnzip, new File(unzipLocation, fileName))) {
                        Log.d(TAG, "Skipping entry outside unzip location : " + fileName);
                    } else if (fileName.length() > 0) {
                        if (ze.isDirectory()) {
                            File dir = new File(unzipLocation, fileName);
                            dir.mkdirs();
                        } else {
                            FileOutputStream out = null;
                            try {
                                // An entry may come without a directory entry for its folder.
                                new File(unzipLocation, fileName).getParentFile().mkdirs();
                                out = new FileOutputStream(new File(unzipLocation, fileName));

                                byte[] buffer = new byte[BUFFER_SIZE];
                                int length;
                                while ((length = zipIn.read(buffer)) != -1) {
                                    out.write(buffer, 0, length);
                                }
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                    zipIn.closeEntry();
                }

                zipIn.close();
            } catch (Exception e) {
                Log.d(TAG, "unzip: " + e);
            } finally {
                if (zipIn != null) {
                    try {
                        zipIn.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is added before the prefix test so that a sibling such as /a/outer does not pass
     * for base /a/out; a target equal to the base itself is accepted. getCanonicalPath may throw
     * IOException, which ends the whole unzip through its catch.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
