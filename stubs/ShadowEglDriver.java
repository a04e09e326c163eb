package stubs;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the display's graphics driver behind EGL (com.google.android.gles_jni.EGLImpl), which the image
 * cropper asks for the largest texture it may load (Robolectric has no EGL library). The driver has one display
 * with one configuration whose largest pbuffer is MAX_SIZE pixels each way.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEglDriver {
    static final int MAX_SIZE = 4096;
    private static final EGLConfig CONFIG = new EGLConfig() {};

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected long _eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL10.EGL_DEFAULT_DISPLAY ? 1 : 0;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        count[0] = configs == null ? 1 : Math.min(1, size);
        if (configs != null && size > 0) {
            configs[0] = CONFIG;
        }
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (config != CONFIG || (attribute != EGL10.EGL_MAX_PBUFFER_WIDTH && attribute != EGL10.EGL_MAX_PBUFFER_HEIGHT)) {
            return false;
        }
        value[0] = MAX_SIZE;
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }
}
