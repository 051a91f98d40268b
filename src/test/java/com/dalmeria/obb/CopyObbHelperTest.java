package com.dalmeria.obb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.externalstorage.ShadowDeviceContextImpl;
import com.android.externalstorage.ShadowDocumentsProvider;
import com.dalmeria.appinfo.AppInfo;
import com.dalmeria.storage.TestStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProvider.class, ShadowDeviceContextImpl.class})
public class CopyObbHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context ctx;
    private File ext;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        pkg = ctx.getPackageName();
        ext = TestStorage.setUp(folder.newFolder("sdcard"));
        AppInfo.APK_PACKAGE_NAME = "com.foo";
        CopyObbHelper.getInstance().stopCopy();
    }

    /** Bundled entries of a typical APK, by name. */
    private Map<String, String> bundled(String dataPackage) {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("classes.dex", "dex");
        entries.put("assets/infoplay", "infoplay apk");
        entries.put("assets/infoplay.idsig", "signature");
        entries.put("assets/sdcard/Android/obb/com.foo/main.1.com.foo.obb", "obb data");
        entries.put("assets/sdcard/Android/obb/com.foo/plain.obb", "plain obb");
        entries.put("assets/sdcard/Android/data/" + dataPackage + "/files/a.dat", "app data");
        entries.put("assets/sdcard/other/b.txt", "other file");
        return entries;
    }

    private void installApk(Map<String, String> entries) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes());
            }
        }
        ctx.getApplicationInfo().sourceDir = apk.getAbsolutePath();
    }

    private static class Recorder implements CopyObbHelper.CopyCallback {
        long total = -1;
        long lastProgress = -1;
        String finished;
        boolean error;

        @Override
        public void onTotalSize(long size) {
            total = size;
        }

        @Override
        public void onProgress(long size, long totalSize) {
            lastProgress = size;
        }

        @Override
        public void onFinished(String infoplayExit) {
            finished = infoplayExit;
        }

        @Override
        public void onError() {
            error = true;
        }
    }

    private Recorder copy(boolean scoped, Recorder recorder) throws Exception {
        CopyObbHelper.getInstance().setListener(recorder).startCopy(ctx, scoped);
        for (int i = 0; i < 1000 && recorder.finished == null && !recorder.error; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    /** Handles this process holds open on file, as listed in /proc/self/fd. */
    private static int openHandles(File file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                count++;
            }
        }
        return count;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void legacyCopyPutsEachEntryInPlace() throws Exception {
        installApk(bundled(pkg));
        Recorder recorder = copy(false, new Recorder());

        File infoplay = new File(ctx.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals(infoplay.getAbsolutePath(), recorder.finished);
        assertEquals("infoplay apk", read(infoplay));
        assertEquals("obb data", read(new File(ctx.getObbDir(), "main.1." + pkg + ".obb")));
        assertEquals("plain obb", read(new File(ctx.getObbDir(), "plain.obb")));
        assertEquals("app data", read(new File(ext, "Android/data/" + pkg + "/files/a.dat")));
        assertEquals("other file", read(new File(ext, "other/b.txt")));
        long written = "infoplay apk".length() + "obb data".length() + "plain obb".length()
                + "app data".length() + "other file".length();
        assertEquals(written, recorder.total);
        assertEquals(written, recorder.lastProgress);
        assertFalse(recorder.error);
    }

    @Test
    public void scopedCopyWritesAndroidDataThroughSaf() throws Exception {
        Map<String, String> entries = bundled("com.foo");
        entries.put("assets/sdcard/Android/data/com.foo/files/c.dat", "more data");
        installApk(entries);
        new File(ext, "Android/data/com.foo").mkdirs();
        Recorder recorder = copy(true, new Recorder());

        assertEquals(new File(ctx.getExternalCacheDir(), "APK/infoplay.apk").getAbsolutePath(), recorder.finished);
        assertEquals("obb data", read(new File(ext, "Android/obb/com.foo/main.1.com.foo.obb")));
        assertEquals("other file", read(new File(ext, "other/b.txt")));
        assertEquals("app data", read(new File(ext, "Android/data/com.foo/files/a.dat")));
        assertEquals("more data", read(new File(ext, "Android/data/com.foo/files/c.dat")));
        assertEquals(Set.of("primary:Android/data/com.foo/files/a.dat", "primary:Android/data/com.foo/files/c.dat"),
                Set.copyOf(ExternalStorageProvider.opened));
        assertEquals(recorder.total, recorder.lastProgress);
        TestStorage.assertDescriptorsClosed();
        assertEquals(0, openHandles(new File(ctx.getApplicationInfo().sourceDir)));
    }

    @Test
    public void scopedCopyFallsBackToPlainFilesWithoutThePackageFolder() throws Exception {
        installApk(bundled("com.foo"));
        Recorder recorder = copy(true, new Recorder());

        assertEquals("app data", read(new File(ext, "Android/data/com.foo/files/a.dat")));
        assertTrue(ExternalStorageProvider.opened.isEmpty());
        assertFalse(recorder.error);
        assertEquals(recorder.total, recorder.lastProgress);
    }

    @Test
    public void stopCopyEndsWithEmptyPath() throws Exception {
        installApk(bundled(pkg));
        Recorder recorder = copy(false, new Recorder() {
            @Override
            public void onTotalSize(long size) {
                CopyObbHelper.getInstance().stopCopy();
            }
        });

        assertEquals("", recorder.finished);
        assertFalse(new File(ext, "other/b.txt").exists());
    }

    @Test
    public void failedCopyEndsInErrorAndEmptyApkWritesNothing() throws Exception {
        installApk(Map.of("classes.dex", "dex"));
        Recorder recorder = copy(false, new Recorder());
        assertEquals("", recorder.finished);
        assertEquals(0, recorder.total);
        assertFalse(new File(ctx.getExternalCacheDir(), "APK").exists());

        CopyObbHelper.getInstance().stopCopy();
        installApk(bundled(pkg));
        new File(ext, "other/b.txt/taken").mkdirs();
        assertTrue(copy(false, new Recorder()).error);
    }

    @Test
    public void lookIntoTheApk() throws Exception {
        installApk(bundled("com.foo"));
        assertArrayEquals(new boolean[]{true, true}, CopyObbHelper.hasObbAndDataEntries(ctx));
        assertEquals(Set.of("main.1.com.foo.obb", "plain.obb", "a.dat", "b.txt"),
                CopyObbHelper.getSdcardFileHeaders(ctx).keySet());

        installApk(Map.of("assets/infoplay", "apk", "assets/other/c.txt", "c"));
        assertArrayEquals(new boolean[]{false, false}, CopyObbHelper.hasObbAndDataEntries(ctx));
        assertTrue(CopyObbHelper.getSdcardFileHeaders(ctx).isEmpty());
    }

    @Test
    public void scopedStorageUnlessLegacy() {
        assertTrue(CopyUtils.isScopedStorage());
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        assertFalse(CopyUtils.isScopedStorage());
    }
}
