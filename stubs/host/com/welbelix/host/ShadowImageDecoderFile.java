// Host stand-in for ImageDecoder's file-descriptor native of API 34+, which Robolectric's legacy
// ImageDecoder shadow lacks (MediaStore.Images.Media.insertImage(resolver, path, ...) decodes the
// file through it); NATIVE graphics mode keeps Robolectric's native shadow.
package com.welbelix.host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28,
        shadowPicker = ShadowImageDecoderFile.Picker.class)
public class ShadowImageDecoderFile extends ShadowImageDecoder {

    /** Reads the file as a stream, from the descriptor's position to its end. */
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderFile.class, ShadowNativeImageDecoder.class);
        }
    }
}
