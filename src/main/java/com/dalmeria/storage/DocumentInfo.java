package com.dalmeria.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

/**
 * Reads a document's columns through the content resolver. A failed query reads as no, or null.
 */
class DocumentInfo
{
    public static String getName(Context context, Uri uri)
    {
        return queryForString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public static boolean isDirectory(Context context, Uri uri)
    {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                queryForString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public static boolean exists(Context context, Uri uri)
    {
        return queryForString(context, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    /**
     * Needs the caller's read permission on the URI and a mime type.
     */
    public static boolean canRead(Context context, Uri uri)
    {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        return !TextUtils.isEmpty(
                queryForString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    private static String queryForString(Context context, Uri uri, String column)
    {
        try (Cursor c = context.getContentResolver().query(
                uri, new String[]{column}, null, null, null))
        {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e)
        {
            Log.w("DocumentFile", "Failed query: " + e);
            return null;
        }
    }
}
