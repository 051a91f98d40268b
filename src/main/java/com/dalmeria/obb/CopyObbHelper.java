/*
 * Extracts files packed inside the app's own installed archive onto device storage on a background
 * thread and reports progress to a listener on the main thread. startCopy scans the archive's
 * entry list and sorts entries into an optional single "infoplay" entry, ordinary entries under
 * assets/sdcard/, and, under scoped storage on Android 11 or later, entries headed for
 * Android/data/. Each group is streamed in 16 KB chunks. Entries that need the storage access
 * framework go through copyToAppStorage, which falls back to copyZipEntries after repeated write
 * failures. Progress, finish and error are posted as messages to a main-looper Handler that reads
 * the shared copiedSize, totalSize and statusText fields. The volatile copying flag is checked
 * between chunks so stopCopy can end the run.
 */
package com.dalmeria.obb;

import app.lib.util.common.AppLog;
import app.lib.util.common.IoUtils;
import app.lib.util.common.ReportLogger;

import com.dalmeria.appinfo.AppInfo;
import com.dalmeria.storage.CopyTask;
import com.dalmeria.storage.DocumentFile;
import com.dalmeria.storage.SafStorage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Process-wide singleton: copy state lives in instance fields, so every caller shares one run, one
 * listener and one progress count.
 */
public class CopyObbHelper {

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile CopyObbHelper instance;
    /**
     * Running byte count across every group of one run; the worker thread adds to it and the
     * Handler reads it when it handles a progress message.
     */
    private long copiedSize = 0;
    private long totalSize = 0;
    /**
     * Label of the group currently being copied; it is only written to the log when a progress
     * message is handled.
     */
    private String statusText = "";

    private CopyCallback listener;
    /**
     * Set by startCopy and cleared by stopCopy or by an error; every copy loop checks it before
     * and after each read, so clearing it stops work at the next chunk boundary.
     */
    private volatile boolean copying = false;

    /**
     * The outer null check skips locking once the instance exists; the inner check inside the
     * class lock stops two racing threads from each building one.
     */
    public static CopyObbHelper getInstance() {
        if (instance == null) {
            synchronized (CopyObbHelper.class) {
                if (instance == null) {
                    instance = new CopyObbHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Only clears the flag. The worker thread notices at its next check, and if no exception
     * follows it still posts the finish message, with an empty path.
     */
    public void stopCopy() {
        copying = false;
    }

    /**
     * Returns at once while a run is in progress, so a second call never starts a parallel worker.
     * The total size is computed and onTotalSize is called on the calling thread before the worker
     * starts, so the listener knows the denominator before any progress message arrives.
     */
    public void startCopy(Context context, boolean isScopedStorage) {
        if (copying) {
            return;
        }
        copying = true;

        // Reset before the worker starts because every group and the fallback path add to this one
        // counter.
        copiedSize = 0;
        totalSize = CopyUtils.getTotalSize(context);
        if (listener != null) {
            listener.onTotalSize(totalSize);
        }

        // Everything after the listener's onTotalSize call runs on a background-priority thread;
        // results reach the listener only through handler messages.
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                String infoplay = "";
                InputStream inputStream = null;
                RandomAccessFile outputStream = null;
                try {
                    byte[] buffer = new byte[16 * 1024];
                    List<FileHeader> fileHeaders = new ArrayList<>();
                    List<FileHeader> dataFileHeaders = new ArrayList<>();

                    FileHeader infoplayFileHeader = null;
                    // Opens the installed archive of this app itself, so the copied files come
                    // from entries packed inside its own package.
                    ZipFile zFile = new ZipFile(context.getApplicationInfo().sourceDir);

                    try {
                        List<FileHeader> allFileHeaders = zFile.getFileHeaders();
                        for (FileHeader fileHeader : allFileHeaders) {
                            String filePath = fileHeader.getFileName();
                            AppLog.debug("ZipFile", "fileName:", filePath);

                            // If several entries match, the last one in archive order wins,
                            // because each match overwrites the header. Entries ending in "idsig"
                            // are excluded.
                            if (filePath.startsWith("assets/infoplay") && !filePath.endsWith("idsig")) {
                                infoplayFileHeader = fileHeader;
                            } else if (filePath.startsWith("assets/sdcard/")) {
                                // On Android 11 or later with scoped storage, Android/data/
                                // entries are held back and copied last through copyToAppStorage.
                                // Everything else under assets/sdcard/ goes into the ordinary
                                // list.
                                if (isScopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && filePath.contains("Android/data/")) {
                                    dataFileHeaders.add(fileHeader);
                                } else {
                                    fileHeaders.add(fileHeader);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppLog.info("CopyObbHelper", "copy infoplay " + infoplayFileHeader);

                    // The infoplay entry is copied first, and its bytes count toward copiedSize
                    // like any other group.
                    if (infoplayFileHeader != null) {
                        ReportLogger.getInstance().log("CopyObbHelper", "copy infoplay");
                        String cacheDirPath = getCacheDirPath(context);
                        // Its destination is the fixed name infoplay.apk under an APK folder of
                        // the cache directory. Any previous copy is deleted first, so a shorter
                        // new entry never leaves old trailing bytes.
                        File infoplayFile = new File(cacheDirPath + "/APK", "infoplay.apk");
                        if (infoplayFile.exists()) {
                            infoplayFile.delete();
                        }

                        infoplayFile.getParentFile().mkdirs();
                        infoplay = infoplayFile.getAbsolutePath();

                        inputStream = zFile.getInputStream(infoplayFileHeader);
                        outputStream = new RandomAccessFile(infoplayFile, "rw");

                        while (copying) {
                            int read = inputStream.read(buffer);
                            if (read > -1 && copying) {
                                outputStream.write(buffer, 0, read);
                                copiedSize += read;
                                statusText = "infoplay";
                                ReportLogger.getInstance().log("CopyObbHelper", "infoplay read size:" + read);
                                handler.obtainMessage(MSG_COPY_PROGRESS).sendToTarget();
                            } else {
                                break;
                            }
                        }

                        inputStream.close();
                        outputStream.close();
                    }

                    AppLog.info("CopyObbHelper", "copy obb data, size：" + fileHeaders.size());
                    ReportLogger.getInstance().log("CopyObbHelper", "copy obb data");
                    // Entries are processed in archive order, and the copying check at the top of
                    // each pass skips all remaining entries after a stop.
                    if (copying && !fileHeaders.isEmpty()) {
                        String packageName = context.getPackageName();
                        // Used to recognise entries whose path names this app's own data folder.
                        // Entries for another package never match this, and keep the default
                        // destination under the external storage root.
                        String dataMainName = "Android/data/" + packageName;
                        for (FileHeader fileHeader : fileHeaders) {
                            if (!copying) {
                                break;
                            }

                            AppLog.info("CopyObbHelper", "open filePath:" + fileHeader.getFileName());
                            ReportLogger.getInstance().log("CopyObbHelper", "open filePath:" + fileHeader.getFileName());
                            inputStream = zFile.getInputStream(fileHeader);

                            File obbFile;
                            // Strips the 14-character prefix "assets/sdcard/", so
                            // "assets/sdcard/Android/obb/x/main.obb" becomes
                            // "Android/obb/x/main.obb", relative to the storage root.
                            String filePath = fileHeader.getFileName().substring(14);
                            if (!isScopedStorage) {
                                obbFile = new File(Environment.getExternalStorageDirectory(), filePath);
                                // Without scoped storage, obb entries are redirected into this
                                // app's own obb directory rather than the path recorded in the
                                // archive.
                                if (filePath.contains("Android/obb/")) {
                                    // Put this app's package name into the obb file name
                                    String obbName = obbFile.getName();
                                    // Worked example: "main.1.com.old.game.obb" with package
                                    // "com.new.app". The first dot is at 4, the second at 6, and
                                    // ".obb" starts at 19. The text between them, "com.old.game",
                                    // is replaced, giving "main.1.com.new.app.obb". Names with
                                    // fewer than two dots, or without ".obb", stay unchanged.
                                    if (!obbName.contains(packageName)) {
                                        int firstDot = obbName.indexOf(".");
                                        if (firstDot > -1) {
                                            int secondDot = obbName.indexOf(".", firstDot + 1);
                                            if (secondDot > -1) {
                                                int obbExtension = obbName.lastIndexOf(".obb");
                                                if (obbExtension > -1) {
                                                    String oldPackageName = obbName.substring(secondDot + 1, obbExtension);
                                                    if (!TextUtils.isEmpty(oldPackageName)) {
                                                        obbName = obbName.replace(oldPackageName, packageName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    obbFile = new File(context.getObbDir(), obbName);
                                } else if (filePath.contains(dataMainName)) {
                                    int dataMainIndex = filePath.indexOf(dataMainName);
                                    if (dataMainIndex > -1) {
                                        // For "Android/data/com.x/files/a.dat" this yields
                                        // "/files/a.dat". If nothing follows the package folder,
                                        // obbFile keeps the external-storage path set earlier.
                                        String fileDir = filePath.substring(dataMainIndex + dataMainName.length());

                                        if (!TextUtils.isEmpty(fileDir)) {
                                            File storageDir = context.getExternalFilesDir("files").getParentFile().getParentFile();
                                            AppLog.info("CopyObbHelper", "dataFile: " + storageDir.getAbsolutePath());
                                            AppLog.info("CopyObbHelper", "tempPath: " + fileDir);
                                            obbFile = new File(storageDir, fileDir);
                                        }
                                    }
                                }
                            } else if (filePath.contains("Android/obb/")) {
                                obbFile = new File(Environment.getExternalStorageDirectory(), filePath);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (filePath.contains("Android/obb/") || filePath.contains("Android/data/")) {
                                    copyToAppStorage(context, zFile, AppInfo.APK_PACKAGE_NAME, filePath.contains("Android/obb/"), fileHeaders, buffer);
                                    continue;
                                } else {
                                    obbFile = new File(Environment.getExternalStorageDirectory(), filePath);
                                }
                            } else {
                                obbFile = new File(Environment.getExternalStorageDirectory(), filePath);
                            }

                            // An existing file is deleted first so stale bytes never remain past
                            // the new end, since RandomAccessFile "rw" does not truncate.
                            if (obbFile != null) {
                                if (obbFile.exists()) {
                                    obbFile.delete();
                                }

                                // If the parent path exists as a plain file, it is deleted and
                                // recreated as a directory so the output can be opened.
                                File parentFile = obbFile.getParentFile();
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                } else if (parentFile.isFile()) {
                                    parentFile.delete();
                                    parentFile.mkdirs();
                                }

                                outputStream = new RandomAccessFile(obbFile, "rw");

                                while (true) {
                                    //循环读取流
                                    int read;
                                    // copying is checked both before and after the read, so a stop
                                    // between reads never writes that chunk. The streams are
                                    // closed here when the loop ends, and in run's finally after
                                    // an error.
                                    if (!copying || (read = inputStream.read(buffer)) <= -1 || !copying) {
                                        inputStream.close();
                                        outputStream.close();
                                        break;
                                    }
                                    outputStream.write(buffer, 0, read);
                                    copiedSize += read;
                                    if (filePath.contains("Android/obb/")) {
                                        statusText = "OBB";
                                    } else if (filePath.contains("Android/data/")) {
                                        statusText = "DATA";
                                    } else {
                                        statusText = "其他文件";
                                    }

                                    AppLog.info("CopyObbHelper", "read size:" + read);
                                    AppLog.info("CopyObbHelper", "mCurrentSize:" + copiedSize);
                                    AppLog.info("CopyObbHelper", "copy obb:" + obbFile.getAbsolutePath());
                                    handler.obtainMessage(MSG_COPY_PROGRESS).sendToTarget();
                                }
                            }
                        }
                    }

                    if (copying && !dataFileHeaders.isEmpty()) {
                        copyToAppStorage(context, zFile, AppInfo.APK_PACKAGE_NAME, false, dataFileHeaders, buffer);
                    }

                    // After a stop, the finish message carries an empty path, so the listener
                    // cannot mistake a partial infoplay file for a complete one.
                    if (!copying) {
                        infoplay = "";
                    }

                    // Posted only when the try block completes; any exception goes instead to the
                    // error message below.
                    handler.obtainMessage(MSG_COPY_FINISH, infoplay).sendToTarget();
                } catch (Exception e) {
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        String msg = e.toString();
                        AppLog.info("CopyObbHelper", "startCopy Exception:" + msg);
                        ReportLogger.getInstance().log("CopyObbHelper", "startCopy Exception:" + msg);
                    }

                    // Clearing the flag after an error lets a later startCopy call begin a new
                    // run.
                    handler.obtainMessage(MSG_COPY_ERROR).sendToTarget();
                    copying = false;
                } finally {
                    // Closes whichever streams were still open when an exception interrupted a
                    // copy loop; on the normal path they are already closed.
                    IoUtils.closeQuietly(outputStream);
                    IoUtils.closeQuietly(inputStream);
                }
            }
        }.start();
    }

    /**
     * Writes each listed entry through output streams that SafStorage opens from the document map,
     * appending bytes at an explicit channel offset. Progress is added to the shared counter, and
     * copyZipEntries takes over if writing keeps failing. It can throw IOException to startCopy,
     * which then reports an error.
     */
    public void copyToAppStorage(Context context, ZipFile zFile, String packageName, boolean isObb, List<FileHeader> fileHeaders, byte[] buffer) throws IOException {
        InputStream inputStream = null;
        // Wraps the same array that inputStream.read fills, so each chunk is written without
        // copying; position and limit are reset before every write.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Remembered so the fallback can roll progress back to this point before copyZipEntries
        // counts the same entries again.
        long startSize = copiedSize;
        try {
            HashMap<String, CopyTask> documentFiles = new HashMap<>();
            // On Android 13 or later the document lookup goes through getObbDocumentFile, and
            // earlier releases use getDocumentFile. Both fill documentFiles for use by
            // openOutputStream below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SafStorage.getObbDocumentFile(context, documentFiles, isObb, packageName);
            } else {
                SafStorage.getDocumentFile(context, documentFiles, isObb, packageName);
            }

            if (copying && !fileHeaders.isEmpty()) {
                for (FileHeader fileHeader : fileHeaders) {
                    if (!copying) {
                        break;
                    }

                    inputStream = zFile.getInputStream(fileHeader);

                    File obbFile;
                    String filePath;
                    // Entries under "assets/Android/" lose the 7-character "assets/" prefix.
                    // Anything else is assumed to start with the 14-character "assets/sdcard/".
                    if (fileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = fileHeader.getFileName().substring(7);
                    } else {
                        filePath = fileHeader.getFileName().substring(14);
                    }
                    obbFile = new File(Environment.getExternalStorageDirectory(), "/" + filePath);
                    if (!obbFile.getParentFile().exists()) {
                        obbFile.getParentFile().mkdirs();
                    }

                    // Under scoped storage, old copies are removed by name through the documents:
                    // children of directory documents, or the document itself. Otherwise the plain
                    // File is deleted.
                    if (CopyUtils.isScopedStorage()) {
                        for (CopyTask info : documentFiles.values()) {
                            if (info.document.isDirectory()) {
                                for (DocumentFile documentFile : info.document.listFiles()) {
                                    if (documentFile.getName().contentEquals(obbFile.getName())) {
                                        documentFile.delete();
                                    }
                                }
                            } else {
                                if (info.document.getName().contentEquals(obbFile.getName())) {
                                    info.document.delete();
                                }
                            }
                        }
                    } else if (obbFile.exists()) {
                        obbFile.delete();
                    }

                    // Byte offset within the current entry's output. It advances only after a
                    // successful write, so a retried chunk is written again at the same position.
                    int offset = 0;
                    FileOutputStream outputStream = null;
                    FileChannel channel = null;
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1 || !copying) {
                            break;
                        }

                        // Retry the same chunk, reopening the output after a failure
                        int retryCount = 0;
                        // A failed write closes the stream and channel and retries the same chunk
                        // with a fresh stream. The third failure resets progress to where this
                        // call began and hands the whole list to copyZipEntries and returns, which
                        // copies every entry again from the start with plain file I/O.
                        while (true) {
                            try {
                                if (outputStream == null) {
                                    outputStream = SafStorage.openOutputStream(context, documentFiles, obbFile.getAbsolutePath(), true, false, true);
                                    channel = outputStream.getChannel();
                                }

                                // Each chunk may be shorter than the buffer, so the limit is set
                                // to the bytes actually read before writing.
                                byteBuffer.position(0);
                                byteBuffer.limit(read);
                                channel.position(offset);
                                channel.write(byteBuffer);
                                offset += read;
                                copiedSize += read;
                                if (isObb) {
                                    statusText = "OBB";
                                } else {
                                    statusText = "DATA";
                                }
                                handler.obtainMessage(MSG_COPY_PROGRESS).sendToTarget();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                IoUtils.closeQuietly(outputStream);
                                IoUtils.closeQuietly(channel);
                                retryCount += 1;
                                if (retryCount == 3) {
                                    // Fall back to plain file copy
                                    IoUtils.closeQuietly(inputStream);
                                    copiedSize = startSize;
                                    copyZipEntries(zFile, fileHeaders, buffer);
                                    return;
                                }
                                outputStream = null;
                            }
                        }
                    }
                    IoUtils.closeQuietly(channel);
                    IoUtils.closeQuietly(outputStream);
                    IoUtils.closeQuietly(inputStream);
                }
            }
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Uses internal cache only when external storage is unmounted and removable. Otherwise it uses
     * the external cache, returning an empty string when that directory is missing.
     */
    private static String getCacheDirPath(Context context) {
        File cacheDir;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            cacheDir = context.getCacheDir();
        } else {
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null || !cacheDir.exists()) {
                return "";
            }
        }
        return cacheDir.getPath();
    }

    /**
     * Maps each assets/sdcard/ entry by its base name only, so two entries with the same file name
     * in different folders keep only the later one in archive order.
     */
    public static Map<String, FileHeader> getSdcardFileHeaders(Context context) throws IOException {
        Map<String, FileHeader> fileHeaders = new HashMap<>();
        ZipFile zFile = new ZipFile(context.getApplicationInfo().sourceDir);

        List<FileHeader> allFileHeaders = zFile.getFileHeaders();
        for (FileHeader fileHeader : allFileHeaders) {
            String filePath = fileHeader.getFileName();
            if (filePath.startsWith("assets/sdcard/")) {
                File entryFile = new File(filePath);
                fileHeaders.put(entryFile.getName(), fileHeader);
            }
        }

        return fileHeaders;
    }

    /**
     * Fallback copier using plain File I/O. Destinations are computed exactly as in
     * copyToAppStorage, but written with RandomAccessFile at the external-storage path.
     */
    public void copyZipEntries(ZipFile zFile, List<FileHeader> zipEntryFileHeaders, byte[] buffer) throws IOException {
        RandomAccessFile outputStream = null;
        InputStream inputStream = null;
        try {
            if (copying && !zipEntryFileHeaders.isEmpty()) {
                for (FileHeader fileHeader : zipEntryFileHeaders) {
                    if (!copying) {
                        break;
                    }
                    AppLog.debug("open filePath:" + fileHeader.getFileName());
                    inputStream = zFile.getInputStream(fileHeader);

                    String filePath;
                    if (fileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = fileHeader.getFileName().substring(7);
                    } else {
                        filePath = fileHeader.getFileName().substring(14);
                    }

                    File obbFile = new File(Environment.getExternalStorageDirectory(), "/" + filePath);
                    if (!obbFile.getParentFile().exists()) {
                        obbFile.getParentFile().mkdirs();
                    }

                    if (obbFile.exists()) {
                        obbFile.delete();
                    }

                    outputStream = new RandomAccessFile(obbFile, "rw");

                    // Progress messages are throttled here, unlike the other loops that post one
                    // per chunk.
                    long lastProgressTime = System.currentTimeMillis();
                    while (copying) {
                        //循环读取流
                        int read = inputStream.read(buffer);
                        if (read > -1 && copying) {
                            outputStream.write(buffer, 0, read);
                            copiedSize += read;

                            long curTime = System.currentTimeMillis();
                            // A message goes out when at least 750 ms have passed since the last
                            // one, or once the count reaches the total, so the final state is
                            // reported. Example: chunks 200 ms apart post about every fourth
                            // chunk.
                            if (curTime - lastProgressTime >= 750 || copiedSize >= totalSize) {
                                handler.obtainMessage(MSG_COPY_PROGRESS).sendToTarget();
                                lastProgressTime = curTime;
                            }
                        } else {
                            break;
                        }
                    }

                    AppLog.debug("check obb exits =" + (obbFile.exists()) + ",size = " + obbFile.length());

                    inputStream.close();
                    outputStream.close();
                }
            }
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Scans the installed archive for entries under assets/sdcard/Android/obb and
     * assets/sdcard/Android/data. Any exception while reading headers is swallowed, leaving
     * whatever flags were already set.
     */
    public static boolean[] hasObbAndDataEntries(Context context) {
        ZipFile zFile = new ZipFile(context.getApplicationInfo().sourceDir);
        boolean hasObb = false, hasData = false;
        try {
            List<FileHeader> allFileHeaders = zFile.getFileHeaders();
            for (FileHeader fileHeader : allFileHeaders) {
                String filePath = fileHeader.getFileName();

                if (filePath.startsWith("assets/sdcard/Android/obb")) {
                    hasObb = true;
                } else if (filePath.startsWith("assets/sdcard/Android/data")) {
                    hasData = true;
                }
            }
        } catch (Exception e) {
        }

        // Index 0 reports obb entries and index 1 reports data entries.
        return new boolean[]{hasObb, hasData};
    }

    /**
     * Returns this so a caller can chain it with getInstance; one listener is kept, and a new call
     * replaces the old one.
     */
    public CopyObbHelper setListener(CopyCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Message codes shared between the worker thread, which posts them, and the Handler below,
     * which dispatches them to the listener.
     */
    private static final int MSG_COPY_PROGRESS = 100;
    private static final int MSG_COPY_FINISH = 101;
    private static final int MSG_COPY_ERROR = 102;

    /**
     * Bound to the main looper, so every listener callback except onTotalSize runs on the main
     * thread. Field values are read when the message is handled, not when it was posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COPY_PROGRESS:
                    if (listener != null) {
                        AppLog.info("CopyObbHelper", "正在复制 " + statusText);
                        listener.onProgress(copiedSize, totalSize);
                    }
                    break;
                case MSG_COPY_FINISH:
                    if (listener != null) {
                        String infoplayFile = "";
                        // A missing or non-string obj yields "".
                        if (msg.obj instanceof String) {
                            infoplayFile = (String) msg.obj;
                        }
                        listener.onFinished(infoplayFile);
                    }
                    break;
                case MSG_COPY_ERROR:
                    if (listener != null) {
                        listener.onError();
                    }
                    break;
            }
        }
    };

    /**
     * Callbacks for one copy run: the total up front, repeated progress with the running byte
     * count, then either onFinished with the copied infoplay path (empty if none or stopped) or
     * onError.
     */
    public interface CopyCallback {
        void onTotalSize(long size);

        void onProgress(long size, long totalSize);

        void onFinished(String infoplayPath);

        void onError();
    }
}
