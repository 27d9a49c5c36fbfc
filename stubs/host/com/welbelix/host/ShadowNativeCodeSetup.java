// Host stand-in for Fresco's use of its Android-only native code (libimagepipeline.so etc.).
package com.welbelix.host;

import com.facebook.imagepipeline.core.NativeCodeSetup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Fresco's native-code switch: Fresco.initialize turns native code on, but its
 * .so files exist only for Android ABIs, so Fresco is told it is off and takes its Java paths
 * (platform decoder, Java transcoder, Java memory pools).
 */
@Implements(value = NativeCodeSetup.class, isInAndroidSdk = false)
public class ShadowNativeCodeSetup {
    @Implementation
    protected static boolean getUseNativeCode() {
        return false;
    }
}
