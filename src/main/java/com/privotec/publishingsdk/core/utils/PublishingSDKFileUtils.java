package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers over paths given as strings. Text is read and written as UTF-8.
 */
public class PublishingSDKFileUtils {
    private static final String TAG = PublishingSDKFileUtils.class.getSimpleName();

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Creates the folder with any missing parents.
     */
    public boolean makeDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Removes the folder with everything in it.
     */
    public boolean removeDir(String path) {
        clearDir(path);
        return new File(path).delete();
    }

    /**
     * Removes everything in the folder and keeps the folder.
     */
    public void clearDir(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                removeDir(file.getAbsolutePath());
            } else {
                file.delete();
            }
        }
    }

    /**
     * Copies the files and folders inside from into to, creating to when missing.
     */
    public boolean copyDirContent(String from, String to) {
        File[] files = new File(from).listFiles();
        if (files == null || !makeDir(to)) {
            return false;
        }
        for (File file : files) {
            String target = to + "/" + file.getName();
            if (file.isDirectory()) {
                if (!copyDirContent(file.getAbsolutePath(), target)) {
                    return false;
                }
            } else {
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                } catch (IOException e) {
                    Log.e(TAG, "copyDirContent failed for " + file + " - " + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Puts the asset that the SDK ships at path, unless a file is there already.
     */
    public boolean copyAssetIfMissing(Context context, String asset, String path) {
        if (isFileExist(path)) {
            return true;
        }
        try {
            return saveStringToFile(path, convertStreamToString(context.getAssets().open(asset)));
        } catch (IOException e) {
            Log.e(TAG, "copyAssetIfMissing failed for " + asset + " - " + e.getMessage());
            return false;
        }
    }

    public String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        is.close();
        return out.toString("UTF-8");
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    public String getStringFromFile(String path) {
        byte[] bytes = getBytesFromFile(path);
        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * @return the file's bytes, or null when it cannot be read
     */
    public byte[] getBytesFromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "getBytesFromFile failed for " + path + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the file's content, creating missing parent folders.
     */
    public boolean saveStringToFile(String path, String content) {
        return write(path, content, false);
    }

    /**
     * Adds the line and a line break at the end of the file, creating missing parent folders.
     */
    public boolean appendLine(String path, String line) {
        return write(path, line + "\n", true);
    }

    private boolean write(String path, String content, boolean append) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            makeDir(parent.getAbsolutePath());
        }
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + path + " - " + e.getMessage());
            return false;
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
