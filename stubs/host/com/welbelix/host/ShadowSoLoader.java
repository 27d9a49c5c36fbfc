// Host stand-in for SoLoader's unpacking of Android native libraries (APK .so files), which a JVM
// does not have.
package com.welbelix.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for SoLoader.init (called by Fresco.initialize): there are no APK native libraries
 * to unpack, so libraries are left to the JVM's own loading, as SoLoader's fallback does.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        if (!NativeLoader.isInitialized()) {
            NativeLoader.init(new SystemDelegate());
        }
    }
}
