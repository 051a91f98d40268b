/*
 * DocumentFile backed by a document URI inside a SAF tree grant; each call goes to the provider
 * through DocumentProviderUtils, DocumentsContract or DocumentInfo with the stored context and
 * URI, and nothing is cached between calls. Handles it makes for new or listed children take it as
 * parent and share its context.
 */
package com.dalmeria.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class TreeDocumentFile extends DocumentFile
{
    private Context context;
    /**
     * A tree-based document URI, which listChildren needs to derive child URIs.
     */
    private Uri uri;

    TreeDocumentFile(
            DocumentFile parent, Context context, Uri uri)
    {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createDirectory(String displayName)
    {
        Uri result = DocumentProviderUtils.createDirectory(this.context, this.uri,
                displayName);
        // createDocument swallows any provider exception, so failure shows up only as null.
        return result != null ? new TreeDocumentFile(this, context, result) : null;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName)
    {
        Uri result = DocumentProviderUtils.createDocument(this.context, this.uri,
                mimeType, displayName);
        return result != null ? new TreeDocumentFile(this, context, result) : null;
    }

    @Override
    public boolean canRead()
    {
        return DocumentInfo.canRead(context, this.uri);
    }

    @Override
    public boolean exists()
    {
        return DocumentInfo.exists(context, this.uri);
    }

    /**
     * False when the provider refuses or fails to delete the document.
     */
    @Override
    public boolean delete()
    {
        try
        {
            return DocumentsContract.deleteDocument(context.getContentResolver(), this.uri);
        } catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public String getName()
    {
        return DocumentInfo.getName(context, this.uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getUri()
    {
        return this.uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return DocumentInfo.isDirectory(context, this.uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentFile[] listFiles()
    {
        // A failed query is logged and yields no URIs, so a listing error looks like an empty
        // directory; each child URI is built within this tree.
        Uri[] result = DocumentProviderUtils.listChildren(this.context, this.uri);
        DocumentFile[] resultFiles = new DocumentFile[result.length];
        for (int i = 0; i < result.length; i++)
        {
            resultFiles[i] = new TreeDocumentFile(this, context, result[i]);
        }
        return resultFiles;
    }

}
