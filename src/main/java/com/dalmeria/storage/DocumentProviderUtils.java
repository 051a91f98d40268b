package com.dalmeria.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;

class DocumentProviderUtils
{
    /**
     * Closes a resource quietly.  Ignores null arguments.
     *
     * @param resource The resource to close. May be null.
     */
    private static void closeQuietly(AutoCloseable resource)
    {
        // Checked exceptions from close are dropped, and runtime exceptions still propagate.
        if (resource != null)
        {
            try
            {
                resource.close();
            } catch (RuntimeException rethrown)
            {
                throw rethrown;
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * 创建文件夹目录。
     *
     * @param ctx         权限申请的宿主。
     * @param parentUri 父级目录的{@link Uri}。
     * @param displayName 文件名。
     * @return 创建的文件夹{@link Uri}。 NULL时，创建失败。
     */
    public static Uri createDirectory(Context ctx, Uri parentUri, String displayName)
    {
        return createDocument(ctx, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    /**
     * 创建文件或文件夹
     *
     * @param ctx         权限申请的宿主。
     * @param parentUri 父级目录的{@link Uri}。
     * @param mimeType    文件格式，文件夹的文件格式为{@link DocumentsContract.Document#MIME_TYPE_DIR}。
     * @param displayName 文件名。
     * @return 创建的文件或文件夹目录的{@link Uri}。 NULL时，创建失败。
     */
    public static Uri createDocument(Context ctx, Uri parentUri, String mimeType, String displayName)
    {
        // Any failure, including a missing permission or an unknown parent, comes back as null
        // instead of an exception.
        try
        {
            return DocumentsContract.createDocument(ctx.getContentResolver(), parentUri, mimeType, displayName);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 列出文件夹下所有子Uri。
     *
     * @param ctx    权限申请的宿主。
     * @param parent 父级目录的{@link Uri}
     * @return 父级文件夹下的所有文件及文件目录的{@link Uri}。
     */
    public static Uri[] listChildren(Context ctx, Uri parent)
    {
        ContentResolver resolver = ctx.getContentResolver();
        // Uses the parent's own document id, so children of any directory in the tree can be
        // listed, not only the root.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent,
                DocumentsContract.getDocumentId(parent));
        ArrayList<Uri> uris = new ArrayList<Uri>();

        Cursor c = null;
        try
        {
            c = resolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);
            while (c.moveToNext())
            {
                final String documentId = c.getString(0);
                // Each child is built inside the same tree, so it is covered by the tree's grant.
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(parent,
                        documentId);
                uris.add(documentUri);
            }
        } catch (Exception e)
        {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally
        {
            closeQuietly(c);
        }
        return uris.toArray(new Uri[uris.size()]);
    }
}
