/*
 * Maps paths under primary external storage to externalstorage provider URIs and wraps the SAF
 * steps needed to write into Android/data and Android/obb. requestAndroidDataAccess opens the tree
 * picker with request code 3000, onPermissionResult persists the grant returned under that code,
 * and hasPermission or hasPersistedPermission test for it later. The singleton keeps a root
 * DocumentFile per tree in rootCache, while getDocumentFile, cacheFile and getOrCreateInfo fill a
 * caller-owned map of CopyTask entries keyed by path. openOutputStream then takes an entry from
 * that map, creating missing documents and parents on demand, and opens a stream on its document.
 */
package com.dalmeria.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import app.core.util.log.DebugLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * 封装 SAF (Storage Access Framework) 相关的操作。
 */
public class SafStorage
{
    /**
     * Ends with a slash so that removing it from an absolute path leaves a path relative to the
     * volume root, such as Android/data/pkg.
     */
    public static String externalPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    /**
     * Uri.Builder.appendPath percent-encodes each segment, so primary:Android/data is stored as
     * primary%3AAndroid%2Fdata; all prefix arithmetic below works on these encoded strings.
     */
    public static final Uri primaryTreeUri =
            new Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath("primary:")
                    .build();

    /**
     * The string forms serve as rootCache keys and as prefixes for string comparison.
     */
    public static final String primaryTreeUriString = primaryTreeUri.toString();

    /**
     * Tree URI whose grant covers Android/data; getAndroidDataDocument opens its root from it.
     */
    public static final Uri androidDataUri =
            new Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath("primary:Android/data")
                    .build();

    public static final String androidDataUriString = androidDataUri.toString();

    public static final Uri androidObbUri =
            new Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath("primary:Android/obb")
                    .build();

    public static final String androidObbUriString = androidObbUri.toString();

    /**
     * Never opened as a document: its string, ending in document/primary%3A, is the prefix that
     * precedes the encoded volume-relative path in document URIs inside the Android/data tree.
     */
    public static final Uri androidDataDocumentUri =
            new Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath("primary:Android/data")
                    .appendPath("document")
                    .appendPath("primary:")
                    .build();

    public static final String androidDataDocumentUriString =
            androidDataDocumentUri.toString();

    /**
     * Computed once so getFilePath can cut the prefix by length; a document URI ending
     * document/primary%3AAndroid%2Fdata%2Fpkg leaves Android%2Fdata%2Fpkg after the cut.
     */
    public static final int androidDataDocumentPrefixLength =
            androidDataDocumentUriString.length();

    public static final Uri androidObbDocumentUri =
            new Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath("primary:Android/obb")
                    .appendPath("document")
                    .appendPath("primary:")
                    .build();

    public static final String androidObbDocumentUriString =
            androidObbDocumentUri.toString();

    public static final int androidObbDocumentPrefixLength =
            androidObbDocumentUriString.length();

    public static final String androidDataPath =
            String.format("%s%s", externalPath, "Android/data");


    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile SafStorage instance;

    /**
     * Keyed by tree URI string; holds the root handles of the data and obb trees so repeated
     * lookups reuse them.
     */
    public HashMap<String, DocumentFile> rootCache =
            new HashMap<>();


    private SafStorage()
    {
    }

    /**
     * 通过图形化用户界面（SAF）以树形文档形式打开设备上的内容目录。
     * @param activity 权限申请的宿主{@link Activity}
     * @param requestCode 标记请求的权限。
     * @param initialUri 设置初始默认权限目录。仅在不低于{@link Build.VERSION_CODES#O}时生效。
     */
    public static void launchTreePicker(
            Activity activity, int requestCode, Uri initialUri)
    {
        // Asks for read, write, persistable and prefix grants so onPermissionResult can keep the
        // chosen tree across restarts; the answer reaches the activity's onActivityResult under
        // requestCode.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists from API 26, so older pickers ignore initialUri and open at
        // their default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            intent.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri documentUriOf(String path)
    {
        return buildUriOf("document", path);
    }

    /**
     * 获取文件的真实路径对应的{@link Uri }。
     *
     * @param file 文件对象
     * @return {@link Uri}
     */
    public static Uri fileUriOf(File file)
    {
        return treeUriOfPath(file.getAbsolutePath());
    }

    /**
     * 获取文件路径的{@link Uri }。
     *
     * @param path 文件对路径
     * @return {@link Uri}
     */
    public static Uri treeUriOfPath(String path)
    {
        // String.replace removes every occurrence of externalPath, not only a leading one; a path
        // outside it passes through unchanged.
        String internalPath = path.replace(externalPath, "");
        // A relative path written with a leading slash, such as /Download, would otherwise yield
        // primary:/Download.
        if (internalPath.startsWith("/"))
        {
            internalPath = internalPath.substring(1);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .appendPath("tree")
                .appendPath(String.format("primary:%s", internalPath))
                .build();
    }

    /**
     * With externalPath /storage/emulated/0/, buildUriOf("tree",
     * "/storage/emulated/0/Android/obb") strips to Android/obb and yields the same URI as
     * androidObbUri.
     */
    public static Uri buildUriOf(String type, String path)
    {
        String internalPath = path.replace(externalPath, "");
        if (internalPath.startsWith("/"))
        {
            internalPath = internalPath.substring(1);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .appendPath(type)
                .appendPath(String.format("primary:%s", internalPath))
                .build();
    }


    public static Uri treeUriOf(String path)
    {
        return buildUriOf("tree", path);
    }

    /**
     * 获取文件对应{@link DocumentFile}，不存在创建后获取。
     *
     * @param path 文件路径
     * @param obb  true：使用{@link SafStorage#androidObbUri}否则使用{@link SafStorage#androidDataUri}
     * @return {@link DocumentFile}
     */
    public static DocumentFile getDocumentFile(
            Context ctx, HashMap<String, CopyTask>cache, boolean obb, String path)
    {
        return getDocumentFileWithPath(ctx, cache, obb, path, null);
    }

    /**
     * path is a single child name under the Android/obb or Android/data root, since it goes
     * through findFile and createDirectory on that root. A missing child is created as a directory
     * and recorded alone; an existing one has its whole subtree recorded by cacheFile, minus the
     * unMirror subtree.
     */
    public static DocumentFile getDocumentFileWithPath(
            Context ctx, HashMap<String, CopyTask>cache, boolean obb,
            String path, String unMirror)
    {
        DocumentFile doc;
        SafStorage sf = SafStorage.getInstance();
        DocumentFile rootDoc = obb ? sf.getObbDocument(ctx) : sf.getAndroidDataDocument(ctx);
        // findFile lists every child of the root and reads each child's name, so its cost grows
        // with the number of entries.
        doc = rootDoc.findFile(path);
        if (doc == null || !doc.exists())
        {
            doc = rootDoc.createDirectory(path);
            // Turns the new document URI back into an absolute filesystem path ending in
            // Android/data/pkg or Android/obb/pkg.
            String realPath = getFilePath(doc, obb);
            CopyTask info = new CopyTask(false, true, doc, path, realPath);
            cache.put(info.path, info);
        } else
        {
            cacheFile(cache, doc, unMirror);
        }
        return doc;
    }

    /**
     * Opens the document for Android/obb/path or Android/data/path from a built URI instead of
     * listing the root, and records only that one document, without its children.
     */
    public static DocumentFile getObbDocumentFile(
            Context ctx, HashMap<String, CopyTask>cache, boolean obb, String path)
    {
        DocumentFile doc;
        // buildDocumentUri("pkg", true) names the root document of the tree for Android/obb/pkg.
        Uri pkgUri = buildDocumentUri(path, obb);
        ctx.getApplicationContext().getObbDir();
        doc = new TreeDocumentFile(
                null, ctx, pkgUri);
        if (doc.exists())
        {
            cacheObbDocument(cache, doc, obb, path);
        } else
        {
            // A missing document is only logged; the handle is returned either way, so callers
            // check exists() themselves.
            Log.i("CopyObbHelper", "pkgDoc.exists()" + doc.exists() + pkgUri.toString());
        }
        return doc;
    }

    /**
     * Recursive: an entry missing for file is made by first getting or creating its parent as a
     * directory, then creating file inside the parent's document. Recursion stops at the nearest
     * ancestor already in cache, so some ancestor must be recorded beforehand, for example by
     * getDocumentFileWithPath.
     */
    public static CopyTask getOrCreateInfo(
            HashMap<String, CopyTask> cache, File file, boolean isDirectory)
    {
        String absPath = file.getAbsolutePath();
        CopyTask info = cache.get(absPath);
        String displayName = file.getName();
        if (info == null)
        {

            DocumentFile parentDoc =
                    getOrCreateInfo(
                            cache, file.getParentFile(), true).document;

            DocumentFile doc = isDirectory ?
                    parentDoc.createDirectory(displayName) :
                    parentDoc.createFile("*/*", displayName);

            info = new CopyTask(
                    false, isDirectory, doc, displayName, absPath);
            // Keyed by absolute path, the same key openOutputStream and cacheFile use.
            cache.put(absPath, info);
        }
        return info;
    }

    /**
     * Walks a document subtree depth first and records each document under its absolute filesystem
     * path, recovered from the document URI.
     */
    public static void cacheFile(
            HashMap<String, CopyTask> cache, DocumentFile file, String unMirror)
    {
        String docUriString = file.getUri().toString();
        // Any URI not under the Android/data document prefix is taken to be under the Android/obb
        // one.
        String prefix = docUriString.startsWith(androidDataDocumentUriString)
                ? androidDataDocumentUriString
                : androidObbDocumentUriString;
        // A URI ending document/primary%3AAndroid%2Fdata%2Fpkg%2Ffiles, minus the data prefix,
        // leaves Android%2Fdata%2Fpkg%2Ffiles, decoded below to Android/data/pkg/files.
        String encodeTreePath =
                docUriString.substring(prefix.length());

        String treePath = URLDecoder.decode(encodeTreePath);

        File fs = new File(Environment.getExternalStorageDirectory(), treePath);
        String name = fs.getName();
        // unMirror is compared with that volume-relative path; a match skips the document and,
        // because recursion comes later, its whole subtree.
        if (treePath.equals(unMirror))
        {
            return;
        }

        // Directory status and recursion come from the document, since direct file access to the
        // path may be denied.
        CopyTask info = new CopyTask(
                true, file.isDirectory(), file, name, fs.getAbsolutePath());
        // Same absolute-path key that getOrCreateInfo and openOutputStream look up, so recorded
        // documents are reused rather than created again.
        cache.put(fs.getAbsolutePath(), info);
        if (info.isDirectory)
        {
            // A failed child query yields an empty array, which ends the recursion at that
            // directory.
            DocumentFile[] files = file.listFiles();
            for (DocumentFile subFile : files)
            {
                cacheFile(cache, subFile, unMirror);
            }
        }
    }

    /**
     * Records one document whose URI came from buildDocumentUri for the same path and obb flag.
     */
    private static void cacheObbDocument(
            HashMap<String, CopyTask> cache, DocumentFile file,
            boolean obb, String path)
    {
        // For path pkg with obb true, the tree URI ends
        // tree/primary%3AAndroid%2Fobb%2Fpkg/document/primary%3A and the document URI ends
        // document/primary%3AAndroid%2Fobb%2Fpkg, so the cut leaves Android%2Fobb%2Fpkg.
        String treeUriString =
                buildTreeUri(path, obb).toString();
        String docUriString = file.getUri().toString();
        String encodeTreePath =
                docUriString.substring(treeUriString.length());
        String treePath = URLDecoder.decode(encodeTreePath);
        File fs = new File(Environment.getExternalStorageDirectory(), treePath);
        DebugLogger.log("xxxxxxxxxx", fs.isDirectory(), file.isDirectory());
        CopyTask info = new CopyTask(
                true, file.isDirectory(), file, path, fs.getAbsolutePath());
        cache.put(info.path, info);
    }

    /**
     * Strips the fixed document prefix of the chosen tree and decodes the rest, so doc must lie
     * inside that tree; a data document ending primary%3AAndroid%2Fdata%2Fpkg gives the storage
     * root plus /Android/data/pkg.
     */
    public static String getFilePath(DocumentFile doc, boolean obb)
    {
        String url = doc.getUri().toString();
        String filePath =
                URLDecoder.decode(
                        url.substring(obb ? androidObbDocumentPrefixLength : androidDataDocumentPrefixLength));
        return new File(Environment.getExternalStorageDirectory(), filePath).getAbsolutePath();
    }

    /**
     * For Android/data this builds the tree URI of that folder and turns it into its root document
     * URI, used as the picker's starting location.
     */
    private static Uri getAndroidUri(Context ctx, String path)
    {
        return DocumentFile.fromTreeUri(
                ctx,
                fileUriOf(
                        new File(
                                Environment.getExternalStorageDirectory(),
                                path))).getUri();
    }

    /**
     * Decoding first lets an already percent-encoded path through without appendPath encoding it
     * twice; the bare primary: document id gives cacheObbDocument a fixed-length prefix.
     */
    public static Uri buildTreeUri(String path, boolean obb)
    {
        String rootPath = obb ? "Android/obb/" : "Android/data/";
        String suffix = rootPath + path;
        return new Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .appendPath("tree")
                .appendPath(String.format("primary:%s", URLDecoder.decode(suffix)))
                .appendPath("document")
                .appendPath(String.format("primary:%s", ""))
                .build();
    }

    /**
     * Tree id and document id carry the same path, so the URI names the root document of the tree
     * for that folder, such as Android/data/pkg.
     */
    public static Uri buildDocumentUri(String path, boolean obb)
    {
        String rootPath = obb ? "Android/obb/" : "Android/data/";
        String suffix = rootPath + path;
        return new Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .appendPath("tree")
                .appendPath(String.format("primary:%s", URLDecoder.decode(suffix)))
                .appendPath("document")
                .appendPath(String.format("primary:%s", URLDecoder.decode(suffix)))
                .build();
    }

    /**
     * With allowWrite the file is reached through its cached or newly created document; otherwise
     * it is written with plain file IO after creating its parent directories.
     */
    public static FileOutputStream openOutputStream(
            Context ctx, HashMap<String, CopyTask>cache,
            String path, boolean allowWrite, boolean isDirectory, boolean append)
            throws FileNotFoundException
    {
        FileOutputStream fileOs;
        File file = new File(path);
        if (allowWrite)
        {
            String absPath = file.getAbsolutePath();
            CopyTask info = cache.get(absPath);
            if (info == null)
            {
                info = getOrCreateInfo(cache, file, isDirectory);
            }
            info.written = true;
            fileOs = openFileOutput(ctx, info.document, append);
        } else
        {
            // If the directories cannot be made, the FileOutputStream constructor below throws
            // FileNotFoundException.
            file.getParentFile().mkdirs();
            fileOs = new FileOutputStream(file);
        }
        return fileOs;
    }

    public static final SafStorage getInstance()
    {
        if (instance == null)
        {
            synchronized (SafStorage.class)
            {
                if (instance == null)
                {
                    instance = new SafStorage();
                }
            }
        }
        return instance;
    }

    /**
     * 检测是否拥有对应权限。
     *
     * @param ctx 权限申请的宿主。
     * @param uri 要检测的{@link Uri}。
     * @return true有，false没有。
     */
    public static boolean hasPermission(Context ctx, Uri uri)
    {
        // Only persisted grants count, and a match needs exact Uri equality plus read access, so a
        // grant on a parent tree does not match a child URI.
        List<UriPermission> permissions =
                ctx.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions)
        {
            if (permission.isReadPermission()
                    && permission.getUri().equals(uri))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 检测是否拥有对应权限。
     *
     * @param ctx 权限申请的宿主。
     * @param uri 要检测的{@link Uri}字符串。
     * @return true有，false没有。
     */
    public static boolean hasPersistedPermission(Context ctx, String uri)
    {
        // Persisted grants exist from API 19; below it the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            List<UriPermission> permissions =
                    ctx.getContentResolver().getPersistedUriPermissions();
            for (UriPermission permission : permissions)
            {
                if (permission.isReadPermission()
                        && permission.getUri().toString().equals(uri))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 保存授予的持久化权限。
     *
     * @param ctx       权限申请的宿主。
     * @param requestCode     具体请求的权限标识。
     * @param data      得到数据intent。
     * @param onSuccess 成功回调。
     */
    public static void onPermissionResult(
            Context ctx, int requestCode, Intent data, Runnable onSuccess)
    {
        Uri treeUri = data.getData();
        // Only the request code used by requestAndroidDataAccess is handled and a result without a
        // tree URI is ignored; data itself must not be null.
        if (requestCode == 3000 && treeUri != null)
        {
            // Keeps only the read and write bits of the returned flags, the ones
            // takePersistableUriPermission accepts, so the grant survives restarts; onSuccess runs
            // only after this call returns.
            ctx.getContentResolver()
                    .takePersistableUriPermission(
                            treeUri, data.getFlags() &
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            if (onSuccess != null)
            {
                onSuccess.run();
            }
        }
    }

    public static FileOutputStream openFileOutput(Context context, DocumentFile doc, boolean append)
            throws FileNotFoundException
    {
        // "rwt" truncates existing content, and "rw" keeps it. Closing the stream closes pfd.
        ParcelFileDescriptor pfd =
                context.getApplicationContext()
                        .getContentResolver()
                        .openFileDescriptor(doc.getUri(), append?"rw":"rwt");
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }

    public static void requestAndroidDataAccess(Activity activity)
    {
        // Starts the picker at Android/data with code 3000, the code onPermissionResult accepts.
        launchTreePicker(
                activity, 3000, getAndroidUri(activity, "Android/data"));
    }

    /**
     * Builds the data-tree root from the application context, so the cached handle holds no
     * Activity, and stores it in rootCache for reuse.
     */
    public DocumentFile getAndroidDataDocument(Context context)
    {
        SafStorage sf = getInstance();
        DocumentFile rootDoc = sf.getCachedDocument(androidDataUriString);
        if (rootDoc == null)
        {
            rootDoc = DocumentFile.fromTreeUri(
                    context.getApplicationContext(), androidDataUri);
            cacheDocument(androidDataUriString, rootDoc);
        }
        return rootDoc;
    }

    /**
     * Same as getAndroidDataDocument, for the Android/obb tree.
     */
    public DocumentFile getObbDocument(Context context)
    {
        SafStorage sf = getInstance();
        DocumentFile rootDoc = sf.getCachedDocument(androidObbUriString);
        if (rootDoc == null)
        {
            rootDoc = DocumentFile.fromTreeUri(
                    context.getApplicationContext(), androidObbUri);
            cacheDocument(androidObbUriString, rootDoc);
        }
        return rootDoc;
    }

    public DocumentFile getCachedDocument(String key)
    {
        return rootCache.get(key);
    }

    public void cacheDocument(String key, DocumentFile doc)
    {
        rootCache.put(key, doc);
    }

}
