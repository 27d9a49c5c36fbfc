// Host stand-in for Fresco's default native memory chunks (NativeMemoryChunk needs libimagepipeline.so).
package com.welbelix.host;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the memory chunk type of Fresco's image pipeline: encoded images are held in
 * Java byte buffers instead of native memory chunks, whose code is an Android-only .so.
 */
@Implements(value = ImagePipelineConfig.class, isInAndroidSdk = false)
public class ShadowImagePipelineConfig {
    @Implementation
    protected int getMemoryChunkType() {
        return MemoryChunkType.BUFFER_MEMORY;
    }
}
