package com.dalmeria.storage;

/**
 * One entry of the document cache, keyed by its absolute path on external storage.
 */
public class CopyTask
{
    /**
     * True when the entry mirrors a document that already existed, false when it was just created.
     */
    public final boolean mirrored;

    public final boolean isDirectory;

    public final DocumentFile document;

    public final String name;

    /**
     * Absolute path on external storage; the cache key.
     */
    public final String path;

    /**
     * Set once a stream has been opened for writing this entry.
     */
    public boolean written;

    public CopyTask(
            boolean mirrored, boolean isDirectory, DocumentFile document, String name, String path)
    {
        this.mirrored = mirrored;
        this.isDirectory = isDirectory;
        this.document = document;
        this.name = name;
        this.path = path;
    }
}
