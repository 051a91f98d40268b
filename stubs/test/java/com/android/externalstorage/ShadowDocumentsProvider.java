/*
 * Test shadow beside the external storage stand-in: Robolectric's content resolver calls the
 * five-argument query, which DocumentsProvider makes final and throwing, so it is routed to the
 * Bundle form that DocumentsProvider serves.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Drops selection, selectionArgs and sortOrder, whereas Android's DocumentsProvider throws
        // for this five-argument query.
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
