package com.dalmeria.obb;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class CopyUtils {

    /**
     * Bytes that startCopy will write: the uncompressed sizes of the assets/infoplay entry it picks
     * (the last listed, names ending in idsig left out) and of the assets/sdcard/ entries. An
     * unreadable APK counts what was read so far.
     */
    public static long getTotalSize(Context context) {
        long total = 0;
        FileHeader infoplayFileHeader = null;
        try {
            for (FileHeader fileHeader : new ZipFile(context.getApplicationInfo().sourceDir).getFileHeaders()) {
                String filePath = fileHeader.getFileName();
                if (filePath.startsWith("assets/infoplay") && !filePath.endsWith("idsig")) {
                    infoplayFileHeader = fileHeader;
                } else if (filePath.startsWith("assets/sdcard/")) {
                    total += fileHeader.getUncompressedSize();
                }
            }
        } catch (Exception e) {
        }

        return infoplayFileHeader == null ? total : total + infoplayFileHeader.getUncompressedSize();
    }

    /**
     * True on Android 10 (Q) and later unless the app keeps legacy external storage.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }
}
