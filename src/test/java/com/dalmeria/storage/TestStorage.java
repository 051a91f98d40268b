package com.dalmeria.storage;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;

import org.junit.Assert;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Gives the app external storage in a test's folder, registers the documents provider stand-in
 * on it, and clears SafStorage's static state left by earlier tests.
 */
public final class TestStorage
{
    public static File setUp(File externalStorage)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        ShadowEnvironment.addExternalDir(externalStorage.getAbsolutePath());
        SafStorage.externalPath = externalStorage.getAbsolutePath() + "/";
        SafStorage.getInstance().rootCache.clear();
        ExternalStorageProvider.register();
        return externalStorage;
    }

    /**
     * Fails unless every descriptor the provider stand-in handed out has been closed.
     */
    public static void assertDescriptorsClosed()
    {
        for (ParcelFileDescriptor pfd : ExternalStorageProvider.descriptors)
        {
            Assert.assertThrows(IllegalStateException.class, pfd::getFd);
        }
    }
}
