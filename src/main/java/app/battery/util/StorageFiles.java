/*
 * Writes a caller's string into "pro_music_path.txt" inside a folder under the external storage
 * root, and checks whether a content URI resolves to a row. The paths are fixed once, in the
 * static initializer. writeMusicPath chains ensureDir, then createFile, then writeBytes, and each
 * step logs under the tag "devuser".
 */
package app.battery.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class StorageFiles {

    public static final String rootPath;
    public static final String appDirPath;
    static String cachedText;


    static {
        // Computed once at class load; the "/" is added so the folder name can be appended
        // directly.
        rootPath = Environment.getExternalStorageDirectory() + "/";
        appDirPath = rootPath + "examplemaker/";
        cachedText = "";
    }

    /**
     * A URI counts as existing only when the query returns a cursor with at least one row. A null
     * URI, a null cursor, an empty result or any exception gives false.
     */
    public static boolean uriExists(Context context, Uri uri) {
        boolean result = false;

        if (uri == null) {
            return false;
        }

        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }


    /**
     * The result of mkdirs is ignored, so the returned File may still not exist. In that case
     * createFile sees that it is not a directory and returns null.
     */
    private static File ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
            Log.i("devuser", "!dir.exists");
        } else {
            Log.i("devuser", "dir.exists");
        }
        return file;
    }

    /**
     * path is a full path, not one relative to file. Returns null when file is not a directory, and
     * returns an existing file untouched.
     */
    private static File createFile(File file, String path) {
        File file1 = null;
        if (file.isDirectory()) {
            file1 = new File(path);
            if (!file1.exists()) {
                Log.i("devuser", "!file.exists");
                boolean flag = false;
                try {
                    // createNewFile returns false if the file appeared between the exists check
                    // and this call; that outcome is only logged.
                    flag = file1.createNewFile();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                } catch (Throwable throwable) {
                    // Unchecked failures are logged as not created and passed on
                    Log.i("devuser", "\uD30C\uC77C\uC0DD\uC131 \uC5EC\uBD80 = " + false);
                    throw throwable;
                }
                Log.i("devuser", "\uD30C\uC77C\uC0DD\uC131 \uC5EC\uBD80 = " + flag);
            } else
                Log.i("devuser", "file.exists");
        }
        return file1;
    }


    public static void writeMusicPath(String writeContents) {
        File dir = ensureDir(appDirPath);
        File file = createFile(dir, appDirPath + "pro_music_path.txt");

        Log.d("devuser", "MIDEA_PATH =" + rootPath);
        Log.d("devuser", "FILE_NAME =pro_music_path.txt");
        // getBytes uses the platform default charset. A null writeContents throws
        // NullPointerException here.
        byte bytes[] = writeContents.getBytes();
        // The result is ignored. A null file from createFile is handled inside writeBytes, which
        // logs and skips the write.
        writeBytes(file, bytes);
    }


    // Returns true once the file exists and data is given, even if the write itself failed
    private static boolean writeBytes(File file, byte bytes[]) {
        boolean flag = true;
        if (file != null && file.exists() && bytes != null) {
            // FileOutputStream truncates the file, so each call replaces the previous contents.
            // try-with-resources closes the stream on every path.
            try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
                fileoutputstream.write(bytes);
                fileoutputstream.flush();
                Log.i("devuser", "\uD30C\uC77C \uC4F0\uAE30 \uC644\uB8CC.");
                flag = true;
            } catch (FileNotFoundException filenotfoundexception) {
                filenotfoundexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        } else {
            Log.i("devuser", "\uD30C\uC77C\uC5D0 \uC4F8 \uB0B4\uC6A9\uC774 \uC5C6\uC2B5\uB2C8\uB2E4.");
            flag = false;
        }
        return flag;
    }
}
