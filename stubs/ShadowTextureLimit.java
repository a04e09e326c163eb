package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the display's graphics driver, which the image cropper asks for the largest texture it may load
 * (com.canhub.cropper.BitmapUtils.getMaxTextureSize, through EGL). Robolectric has no EGL library, and EGL's
 * classes (package javax.) load outside its reach, so the query is answered here: the driver of this host takes
 * textures of up to MAX_SIZE pixels each way.
 */
@Implements(className = "com.canhub.cropper.BitmapUtils", isInAndroidSdk = false)
public class ShadowTextureLimit {
    static final int MAX_SIZE = 4096;

    @Implementation
    protected int getMaxTextureSize() {
        return MAX_SIZE;
    }
}
