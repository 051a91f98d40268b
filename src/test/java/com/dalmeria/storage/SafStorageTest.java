package com.dalmeria.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.externalstorage.ShadowDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProvider.class)
public class SafStorageTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context ctx;
    private File ext;
    private File pkgDir;

    @Before
    public void setUp() throws Exception
    {
        ctx = RuntimeEnvironment.getApplication();
        ext = TestStorage.setUp(folder.newFolder("sdcard"));
        pkgDir = new File(ext, "Android/data/com.foo");
        new File(pkgDir, "files").mkdirs();
        Files.write(new File(pkgDir, "files/a.dat").toPath(), new byte[]{1, 2});
        new File(ext, "Android/obb").mkdirs();
    }

    @Test
    public void requestAndroidDataAccessStartsPickerAndPersistsTheGrant()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SafStorage.requestAndroidDataAccess(activity);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        assertEquals(3000, started.requestCode);
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        assertEquals(flags, started.intent.getFlags() & flags);
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
                        + "/document/primary%3AAndroid%2Fdata"),
                started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        Intent result = new Intent().setData(SafStorage.androidDataUri).addFlags(flags);
        boolean[] ran = new boolean[1];
        SafStorage.onPermissionResult(ctx, 42, result, () -> ran[0] = true);
        assertFalse(ran[0]);
        assertFalse(SafStorage.hasPermission(ctx, SafStorage.androidDataUri));

        SafStorage.onPermissionResult(ctx, 3000, result, () -> ran[0] = true);
        assertTrue(ran[0]);
        assertTrue(SafStorage.hasPermission(ctx, SafStorage.androidDataUri));
        assertTrue(SafStorage.hasPersistedPermission(ctx, SafStorage.androidDataUriString));
        assertFalse(SafStorage.hasPersistedPermission(ctx, SafStorage.androidObbUriString));
    }

    @Test
    public void pathsMapToDocumentUrisAndBack()
    {
        String path = ext + "/Android/data/com.foo/a b.txt";
        String id = "primary%3AAndroid%2Fdata%2Fcom.foo%2Fa%20b.txt";
        String base = "content://com.android.externalstorage.documents/";
        assertEquals(base + "document/" + id, SafStorage.documentUriOf(path).toString());
        assertEquals(base + "tree/" + id, SafStorage.treeUriOf(path).toString());
        assertEquals(base + "tree/" + id, SafStorage.treeUriOfPath(path).toString());
        assertEquals(base + "tree/" + id, SafStorage.fileUriOf(new File(path)).toString());
        assertEquals(base + "tree/primary%3AAndroid%2Fdata%2Fcom.foo/document/primary%3A",
                SafStorage.buildTreeUri("com.foo", false).toString());
        assertEquals(base + "tree/primary%3AAndroid%2Fobb%2Fcom.foo/document/primary%3AAndroid%2Fobb%2Fcom.foo",
                SafStorage.buildDocumentUri("com.foo", true).toString());

        DocumentFile data = DocumentFile.fromTreeUri(ctx, SafStorage.androidDataUri);
        DocumentFile obb = DocumentFile.fromTreeUri(ctx, SafStorage.androidObbUri);
        assertEquals(pkgDir.getAbsolutePath(), SafStorage.getFilePath(data.findFile("com.foo"), false));
        assertEquals(new File(ext, "Android/obb").getAbsolutePath(), SafStorage.getFilePath(obb, true));
    }

    @Test
    public void grantedTreeCanBeBrowsedAndChanged()
    {
        DocumentFile root = DocumentFile.fromTreeUri(ctx, SafStorage.androidDataUri);
        assertEquals("data", root.getName());
        assertTrue(root.exists() && root.isDirectory() && root.canRead());

        DocumentFile dir = root.createDirectory("com.bar");
        DocumentFile file = dir.createFile("*/*", "b.txt");
        assertTrue(new File(ext, "Android/data/com.bar/b.txt").isFile());
        assertEquals(1, dir.listFiles().length);
        assertFalse(file.isDirectory());
        assertEquals(file.getUri(), dir.findFile("b.txt").getUri());
        assertNull(dir.findFile("c.txt"));
        assertEquals(new TreeSet<>(Set.of("com.foo", "com.bar")), names(root.listFiles()));

        assertTrue(file.delete());
        assertFalse(file.exists());
        assertNull(file.getName());
        assertFalse(file.delete());
        assertFalse(new File(ext, "Android/data/com.bar/b.txt").exists());
    }

    @Test
    public void getDocumentFileCachesExistingFolderOrCreatesIt()
    {
        HashMap<String, CopyTask> cache = new HashMap<>();
        DocumentFile doc = SafStorage.getDocumentFile(ctx, cache, false, "com.foo");
        assertEquals("com.foo", doc.getName());
        assertEquals(Set.of(pkgDir.getPath(), pkgDir + "/files", pkgDir + "/files/a.dat"), cache.keySet());
        assertTrue(cache.get(pkgDir + "/files").isDirectory);
        assertFalse(cache.get(pkgDir + "/files/a.dat").isDirectory);
        assertEquals(doc.getUri(), cache.get(pkgDir.getPath()).document.getUri());

        HashMap<String, CopyTask> unMirrored = new HashMap<>();
        SafStorage.getDocumentFileWithPath(ctx, unMirrored, false, "com.foo", "Android/data/com.foo/files");
        assertEquals(Set.of(pkgDir.getPath()), unMirrored.keySet());

        HashMap<String, CopyTask> created = new HashMap<>();
        SafStorage.getDocumentFile(ctx, created, true, "com.bar");
        File obbDir = new File(ext, "Android/obb/com.bar");
        assertTrue(obbDir.isDirectory());
        assertEquals(Set.of(obbDir.getPath()), created.keySet());

        HashMap<String, CopyTask> byTree = new HashMap<>();
        SafStorage.getObbDocumentFile(ctx, byTree, false, "com.foo");
        SafStorage.getObbDocumentFile(ctx, byTree, false, "com.none");
        assertEquals(Set.of(pkgDir.getPath()), byTree.keySet());

        SafStorage storage = SafStorage.getInstance();
        assertSame(storage.getAndroidDataDocument(ctx), storage.getAndroidDataDocument(ctx));
        assertSame(storage.getObbDocument(ctx), storage.getObbDocument(ctx));
        assertEquals("obb", storage.getObbDocument(ctx).getName());

        // Direct file access to Android/data denied: the app's own view of external storage shows
        // nothing there, while the documents provider still sees the folder.
        File denied = new File(ext.getParentFile(), "denied");
        ShadowEnvironment.setExternalStorageDirectory(denied.toPath());
        HashMap<String, CopyTask> mirrored = new HashMap<>();
        SafStorage.getDocumentFile(ctx, mirrored, false, "com.foo");
        assertTrue(mirrored.get(denied + "/Android/data/com.foo").isDirectory);
        assertTrue(mirrored.containsKey(denied + "/Android/data/com.foo/files/a.dat"));
    }

    @Test
    public void openOutputStreamCreatesFoldersAndFileInTheTree() throws Exception
    {
        HashMap<String, CopyTask> cache = new HashMap<>();
        SafStorage.getDocumentFile(ctx, cache, false, "com.foo");
        String path = pkgDir + "/new/sub/b.txt";

        try (FileOutputStream os = SafStorage.openOutputStream(ctx, cache, path, true, false, false))
        {
            os.write("abc".getBytes());
        }
        assertEquals("abc", read(path));
        assertTrue(cache.get(pkgDir + "/new/sub").isDirectory);
        assertTrue(cache.get(path).written);
        assertEquals("primary:Android/data/com.foo/new/sub/b.txt", ExternalStorageProvider.opened.get(0));

        try (FileOutputStream os = SafStorage.openOutputStream(ctx, cache, path, true, false, true))
        {
            os.getChannel().position(3).write(ByteBuffer.wrap("de".getBytes()));
        }
        assertEquals("abcde", read(path));
        try (FileOutputStream os = SafStorage.openOutputStream(ctx, cache, path, true, false, false))
        {
            os.write("x".getBytes());
        }
        assertEquals("x", read(path));
        TestStorage.assertDescriptorsClosed();

        String direct = ext + "/plain/dir/c.txt";
        try (FileOutputStream os = SafStorage.openOutputStream(ctx, cache, direct, false, false, false))
        {
            os.write("c".getBytes());
        }
        assertEquals("c", read(direct));
        assertEquals(3, ExternalStorageProvider.opened.size());
    }

    private static Set<String> names(DocumentFile[] files)
    {
        Set<String> names = new TreeSet<>();
        for (DocumentFile file : files)
        {
            names.add(file.getName());
        }
        return names;
    }

    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
