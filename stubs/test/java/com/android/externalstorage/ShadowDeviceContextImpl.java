/*
 * Test shadow for a device's app-specific external files dir: getExternalFilesDir(type) is
 * <external storage>/Android/data/<package>/files/<type>, as on a device. Robolectric's own leaves
 * out the "files" folder.
 */
package com.android.externalstorage;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        // Only builds the path; Android's getExternalFilesDir also creates the directory before
        // returning it.
        return type == null ? dir : new File(dir, type);
    }
}
