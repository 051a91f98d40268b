/*
 * Abstract handle on a document in a storage provider; subclasses supply creating, listing,
 * querying and deleting. fromTreeUri turns a granted tree URI into a handle on the tree's root
 * document, and findFile builds a name search on listFiles.
 */
package com.dalmeria.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public abstract class DocumentFile
{
    private final DocumentFile parent;

    DocumentFile(
            DocumentFile parent)
    {
        this.parent = parent;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri)
    {
        // The tree's own id doubles as the document id, which names the root of the tree; below
        // API 21 null is returned instead.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                new TreeDocumentFile(
                        null,
                        context,
                        DocumentsContract.buildDocumentUriUsingTree(
                                treeUri, DocumentsContract.getTreeDocumentId(treeUri)))
                : null;
    }

    public abstract DocumentFile createDirectory(String displayName);

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract boolean canRead();

    public abstract boolean exists();

    public abstract boolean delete();

    public DocumentFile findFile(String displayName)
    {
        // The first exact name match wins, null comes back when none matches, and displayName must
        // not be null.
        for (DocumentFile doc : listFiles())
        {
            if (displayName.equals(doc.getName()))
            {
                return doc;
            }
        }
        return null;
    }

    public abstract String getName();

    public abstract Uri getUri();

    public abstract boolean isDirectory();

    public abstract DocumentFile[] listFiles();
}
