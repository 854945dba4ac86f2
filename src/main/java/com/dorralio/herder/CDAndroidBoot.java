/*
 * Runs a native game inside an Android activity that loads the FMOD and game libraries when the
 * class loads and unpacks a zipped data asset on first launch. Activity lifecycle, surface, focus
 * and low-memory callbacks are posted to a dedicated HandlerThread, which forwards each one to
 * native lifeCycleEvent in order. That thread also keeps a self-renewing tick running while
 * ticking is enabled. initializeEGL builds an OpenGL ES 2.0 context on the SurfaceView's holder
 * and works out a centered, aspect-corrected viewport. Touch and key input go straight from the UI
 * thread to native code, and the asset helpers give native code file descriptors into the APK.
 * onCreate must run first, because it creates the dispatcher and the view that every later
 * callback and initializeEGL rely on.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

import org.fmod.FMODAudioDevice;

public class CDAndroidBoot extends CDAndroidJavaUtils {
    /**
     * Started in onStart and stopped in onStop, so audio runs only while the activity is visible.
     */
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
    
    protected Activity mActivity = null;
    protected Handler mHandler = null;
    
    /**
     * Built once by setupView and cleared in surfaceDestroyed; mSurfaceHolder keeps the holder
     * that initializeEGL renders into.
     */
    protected SurfaceView mView = null;
    protected SurfaceHolder mSurfaceHolder = null;
    protected boolean mRanInit = false;
    protected boolean mPaused = false;
    
    /**
     * The three EGL handles start at EGL's "none" values. initializeEGL treats all three being set
     * as "already initialized", and deinitializeEGL puts them back.
     */
    protected EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    protected EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    protected EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    protected EGLConfig mEGLConfigs = null;
    protected EGL10 mEGL = null;
    protected GL11 mGL = null;
    
    protected Runnable mInitRunnable = null;
    protected Runnable mPainter = null;
    
    /**
     * Full surface size read back from EGL. The aspect-corrected fields describe a centered
     * sub-rectangle of it, with the offsets as its top-left corner.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected int mAspectCorrectedScreenWidth;
    protected int mAspectCorrectedScreenHeight;
    protected int mAspectCorrectedScreenWidthOffset;
    protected int mAspectCorrectedScreenHeightOffset;
    
    protected int mSurfaceWidth = 0;
    protected int mSurfaceHeight = 0;
    protected int mFixedWidth = 0;
    protected int mFixedHeight = 0;
    
    /**
     * Set only through gameIsPortraitOnly. It decides which orientation initializeEGL accepts and
     * which half of the ratio table it searches.
     */
    protected boolean mGameIsPortrait = false;
    protected boolean mEGLInitialized = false;
    
    /**
     * Message codes for LifeCycleDispatcher; msg.what is passed to native lifeCycleEvent as the
     * event code. Codes 7 to 10 have no case in handleMessage and fall through to Handler's
     * default handling.
     */
    protected final int CDAM_ON_CREATE = 1;
    protected final int CDAM_ON_START = 2;
    protected final int CDAM_ON_RESUME = 3;
    protected final int CDAM_ON_PAUSE = 4;
    protected final int CDAM_ON_STOP = 5;
    protected final int CDAM_ON_DESTROY = 6;
    protected final int CDAM_ON_TOUCH_EVENT = 7;
    protected final int CDAM_ON_KEY_DOWN = 8;
    protected final int CDAM_ON_KEY_UP = 9;
    protected final int CDAM_ON_SENSOR_CHANGED = 10;
    protected final int CDAM_TICK = 11;
    protected final int CDAM_SURFACE_CREATED = 12;
    protected final int CDAM_SURFACE_CHANGED = 13;
    protected final int CDAM_SURFACE_DESTROYED = 14;
    protected final int CDAM_ON_FOCUS_CHANGED = 15;
    protected final int CDAM_ON_LOW_MEMORY = 16;
    
    /**
     * Reads, and so clears, the calling thread's last EGL error. A known code is logged with its
     * description, any other as a raw number, followed by a debug stack trace. It never throws, so
     * callers carry on after a failed EGL call.
     */
    private void checkEGLError() {
        int error = mEGL.eglGetError();
        if (error == EGL10.EGL_SUCCESS)
            return;
        switch (error) {
        case EGL10.EGL_NOT_INITIALIZED:
            Log.e("DorraLio", "EGL_NOT_INITIALIZED - EGL is not initialized, or could not be initialized, for the specified display. Any command may generate this error.");
            break;
        case EGL10.EGL_BAD_ACCESS:
            Log.e("DorraLio", "EGL_BAD_ACCESS - EGL cannot access a requested resource (for example, a context is bound in another thread). Any command accessing a named resource may generate this error.");
            break;
        case EGL10.EGL_BAD_ALLOC:
            Log.e("DorraLio", "EGL_BAD_ALLOC - EGL failed to allocate resources for the requested operation. Any command allocating resources may generate this error.");
            break;
        case EGL10.EGL_BAD_ATTRIBUTE:
            Log.e("DorraLio", "EGL_BAD_ATTRIBUTE - An unrecognized attribute or attribute value was passed in an attribute list. Any command taking an attribute parameter or attribute list may generate this error.");
            break;
        case EGL10.EGL_BAD_CONFIG:
            Log.e("DorraLio", "EGL_BAD_CONFIG - An EGLConfig argument does not name a valid EGLConfig. Any command taking an EGLConfig parameter may generate this error.");
            break;
        case EGL10.EGL_BAD_CONTEXT:
            Log.e("DorraLio", "EGL_BAD_CONTEXT - An EGLContext argument does not name a valid EGLContext. Any command taking an EGLContext parameter may generate this error.");
            break;
        case EGL10.EGL_BAD_CURRENT_SURFACE:
            Log.e("DorraLio", "EGL_BAD_CURRENT_SURFACE - The current surface of the calling thread is a window, pbuffer, or pixmap that is no longer valid.");
            break;
        case EGL10.EGL_BAD_DISPLAY:
            Log.e("DorraLio", "EGL_BAD_DISPLAY - An EGLDisplay argument does not name a valid EGLDisplay. Any command taking an EGLDisplay parameter may generate this error.");
            break;
        case EGL10.EGL_BAD_MATCH:
            Log.e("DorraLio", "EGL_BAD_MATCH - Arguments are inconsistent; for example, an otherwise valid context requires buffers (e.g. depth or stencil) not allocated by an otherwise valid surface.");
            break;
        case EGL10.EGL_BAD_NATIVE_PIXMAP:
            Log.e("DorraLio", "EGL_BAD_NATIVE_PIXMAP - An EGLNativePixmapType argument does not refer to a valid native pixmap. Any command taking an EGLNativePixmapType parameter may generate this error.");
            break;
        case EGL10.EGL_BAD_NATIVE_WINDOW:
            Log.e("DorraLio", "EGL_BAD_NATIVE_WINDOW - An EGLNativeWindowType argument does not refer to a valid native window. Any command taking an EGLNativeWindowType parameter may generate this error.");
            break;
        case EGL10.EGL_BAD_PARAMETER:
            Log.e("DorraLio", "EGL_BAD_PARAMETER - One or more argument values are invalid. Any command taking parameters may generate this error.");
            break;
        case EGL10.EGL_BAD_SURFACE:
            Log.e("DorraLio", "EGL_BAD_SURFACE - An EGLSurface argument does not name a valid surface (window, pbuffer, or pixmap) configured for rendering. Any command taking an EGLSurface parameter may generate this error.");
            break;
        default:
            Log.e("DorraLio", "EGLError: " + error);
            break;
        }
        Log.d("DorraLio", Log.getStackTraceString(new Throwable()));
    }
    /**
     * The value comes back through a one-element out array. If the query fails without writing it,
     * the zero the array was created with is returned and the error is logged.
     */
    private int getEGLConfigAttrib(EGLDisplay display, EGLConfig config, int attribute) {
        int []values = new int[1];
        mEGL.eglGetConfigAttrib(display, config, attribute, values);
        checkEGLError();
        return values[0];
    }
    /**
     * Same out-array pattern as getEGLConfigAttrib, but for a surface attribute such as EGL_WIDTH.
     */
    private int queryEGLSurface(EGLDisplay display, EGLSurface surface, int attribute) {
        int []values = new int[1];
        mEGL.eglQuerySurface(display, surface, attribute, values);
        checkEGLError();
        return values[0];
    }
    
    /**
     * Takes effect only if called before initializeEGL, which reads the flag while checking
     * orientation and picking ratios.
     */
    public void gameIsPortraitOnly() {
        mGameIsPortrait = true;
    }
    
    /**
     * Created in onCreate. Every lifecycle, surface, focus and low-memory callback posts through
     * it, so it must exist before any of them fire.
     */
    protected LifeCycleDispatcher mLifeCycleDispatcher = null;
    
    static {
        // Runs once when the class loads, before any native method can be called, and loads the
        // libraries in this order.
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("herder");
    }
    // Extracts the bundled "zdata" asset into the app's data directory, skipping files that already exist.
    private void SmartDataRestoreForYou()
{
    final int BUFFER	= 2048;
    String separator	= "/";
    String dataDirName  = "data";
    String zipAssetName = "zdata";
    String packageName  = getPackageName();
    AssetManager assetManager = getAssets();
    
	// Builds "/data/data/<package>/"; for example, package "com.example.app" gives
	// "/data/data/com.example.app/". Entry names are appended to it unchanged.
	String dataDirPath 	=
		separator + dataDirName + separator + dataDirName + separator +
		packageName + separator;
	
	try{
		InputStream is 		= assetManager.open(zipAssetName);
		ZipInputStream zis  = new ZipInputStream(is);
		ZipEntry entry 		= null;
		// An entry is written only when its target path does not yet exist. Files left by an
		// earlier launch are therefore kept as they are, even if the asset has changed.
		while((entry = zis.getNextEntry()) != null){
			File outFile = new File(dataDirPath + entry.getName());	
			
			if (!outFile.exists()){ 
			if(entry.isDirectory()){
				if (!outFile.exists()) {
	                    outFile.mkdirs();
	                }
			}
			else{
				byte[] buffer = new byte[BUFFER];
				FileOutputStream fos = new FileOutputStream(outFile);
	            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
	            int len = 0;
	            // Copies the current entry in 2048-byte chunks. ZipInputStream.read returns -1 at
	            // the end of the current entry, not the end of the archive.
	            while ((len = zis.read(buffer, 0, BUFFER)) != -1){
	            	bos.write(buffer, 0, len);
	            }
	            bos.flush();
	            bos.close();
	            }
			}
		}

		zis.close();
	}
	catch (Exception e) 
	{
		// Any exception stops extraction of the remaining entries. It is only printed, so onCreate
		// continues.
		e.printStackTrace();
	}
}
    /**
     * Runs on mLifeCycleDispatcherThread, so native lifeCycleEvent calls for these events happen
     * on that one thread, in the order they were posted.
     */
    private final class LifeCycleDispatcher extends Handler {
        LifeCycleDispatcher(Looper loop) {
            super(loop);
        }
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CDAM_ON_CREATE:
                // Only ON_CREATE forwards msg.obj, which is the activity that onCreate attached to
                // the message.
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, msg.obj, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_START:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_RESUME:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_PAUSE:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_STOP:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_DESTROY:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                // After destroy is reported, the looper quits and the dispatcher thread stops
                // taking messages.
                getLooper().quit();
                break;
            case CDAM_TICK:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_SURFACE_CREATED:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_SURFACE_CHANGED:
                {
                    // surfaceChanged packs format, width and height into a Bundle. A message
                    // without one is dropped rather than reported with zeros.
                    Bundle dataBundle = (Bundle)msg.obj;
                    if (dataBundle != null) {
                        int format = dataBundle.getInt("format");
                        int width = dataBundle.getInt("width");
                        int height = dataBundle.getInt("height");
                        CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, format, width, height, 0);
                    }
                }
                break;
            case CDAM_SURFACE_DESTROYED:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_FOCUS_CHANGED:
                {
                    // arg1 carries the focus state set by onWindowFocusChanged: 1 when focus is
                    // gained, 0 when it is lost.
                    CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, msg.arg1, 0, 0, 0);
                }
                break;
            case CDAM_ON_LOW_MEMORY:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
            // After every handled message, one new tick is posted if ticking is on and none is
            // queued. For example, handling a tick leaves none queued, so another is posted. A
            // surface event handled in between finds that tick already waiting and adds nothing,
            // so at most one tick is ever pending.
            synchronized (mLifeCycleTickLock) {
                if ((mLifeCycleTicking == true) && (hasMessages(CDAM_TICK) == false)) {
                    Message tickMsg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
                    mLifeCycleDispatcher.sendMessage(tickMsg);
                }
            }
        }
    }
    
    public CDAndroidBoot() {
    }
    
    /**
     * Guarded by mLifeCycleTickLock; written by setLifeCycleTick and read by the dispatcher after
     * each message.
     */
    protected Boolean mLifeCycleTicking = false;
    private final Object mLifeCycleTickLock = new Object();
    
    /**
     * Only a false-to-true change posts a tick, which starts the self-renewing loop; setting true
     * again adds nothing. Setting false stops renewal, and a tick already queued still runs once.
     * Returns the state before the call.
     */
    public boolean setLifeCycleTick(boolean state) {
        synchronized (mLifeCycleTickLock) {
            boolean previousState = mLifeCycleTicking;
            if ((previousState == false) && (state == true)) {
                Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
                mLifeCycleDispatcher.sendMessage(msg);
            }
            mLifeCycleTicking = state;
            return previousState;
        }
    }
    
    /**
     * Created in onCreate at URGENT_DISPLAY priority so that native lifecycle and tick work is
     * scheduled like display work.
     */
    protected HandlerThread mLifeCycleDispatcherThread = null;
    
    /**
     * Returns false with nothing created when there is no holder, the context is already complete,
     * or the surface is missing or invalid. Returns false after tearing down when there are no
     * configs, eglMakeCurrent fails, or the surface has the wrong orientation. On success the
     * context is current on the calling thread, so rendering and displayBackbuffer must happen on
     * that same thread.
     */
    public boolean initializeEGL() {
        if ((mSurfaceHolder == null) || ((mEGLDisplay != EGL10.EGL_NO_DISPLAY) && (mEGLContext != EGL10.EGL_NO_CONTEXT) && (mEGLSurface != EGL10.EGL_NO_SURFACE)))
            return false;
        
        Surface mainSurface = mSurfaceHolder.getSurface();
        if (mainSurface == null) {
            Log.e("DorraLio", "mainSurface == null!");
            return false;
        }
        if (mainSurface.isValid() == false)
        {
			Log.e("DorraLio", "mainSurface.isValid() = false!");
        	return false;
        }
        
        final int glesVersion = 2;
        // These are lower bounds for eglChooseConfig: ES 2.0 renderable, window surface, at least
        // 4 bits per color and 16 depth bits. The loop below applies stricter rules.
        int configSpec[] = { EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,  
                                             EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,  
                                             EGL10.EGL_BLUE_SIZE, 4,  
                                             EGL10.EGL_GREEN_SIZE, 4,  
                                             EGL10.EGL_RED_SIZE, 4, 
                                             EGL10.EGL_DEPTH_SIZE, 16,  
                                             EGL10.EGL_NONE };
        
        int []contextAttrs = { EGL_CONTEXT_CLIENT_VERSION, glesVersion,
                                              EGL10.EGL_NONE };
        Log.i("DorraLio", "CDAndroidBoot.initializeEGL(): Initializing EGL");
        mEGL = (EGL10) EGLContext.getEGL();
        // Clears any stale error so the first checkEGLError reports only eglGetDisplay.
        mEGL.eglGetError();
        EGLDisplay dpy = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        checkEGLError();
        int versions[] = new int[2];
        mEGL.eglInitialize(dpy, versions);
        checkEGLError();
        Log.i("DorraLio", "CDAndroidBoot.initializeEGL(): EGL version " + versions[0] + "." + versions[1]);
        
        // At most 32 matching configs are examined; num_config receives how many were returned.
        EGLConfig []configs = new EGLConfig[32];
        int[] num_config = new int[1];
        mEGL.eglChooseConfig(dpy, configSpec, configs, configs.length, num_config);
        checkEGLError();
        
        // Defaults to the first returned config. It stays only if no candidate passes the filter
        // below, and is then set again at the fallback.
        EGLConfig config = configs[0];
        if (num_config[0] > 0) {
            int total = num_config[0];
            int smallest = 32767;
            int largest_depth = 0;
            
            int choice = -1;
            for (int i = 0; i < total; i++) {
                int rendType = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_RENDERABLE_TYPE);
                // Configs without the OpenGL ES 2.0 renderable bit are logged and never chosen.
                if ((rendType & EGL_OPENGL_ES2_BIT) == 0) {
                    Log.e("DorraLio", "*** Bad renderable type, not OpenGL ES 2.0!!");
                }
                else {
                    int r = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_RED_SIZE);
                    int g = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_GREEN_SIZE);
                    int b = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_BLUE_SIZE);
                    int a = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_ALPHA_SIZE);
                    int d = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_DEPTH_SIZE);
                    int id = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_CONFIG_ID);
                    int stencil = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_STENCIL_SIZE);
                    int buffer = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_BUFFER_SIZE);
                    int caveat = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_CONFIG_CAVEAT);
                    int nativeRenderable = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_NATIVE_RENDERABLE);
                    int colorBufferType = getEGLConfigAttrib(dpy, configs[i], EGL10.EGL_COLOR_BUFFER_TYPE);
                    Log.i("DorraLio", "[" + i + "] Type=" + rendType + " RGBA=" + r + g + b + a + " Depth=" + d + " ID=" + id + " buffer=" + buffer + " stencil=" + stencil + " caveat=" + caveat + " native=" + nativeRenderable + " colorBufferType=" + colorBufferType);
                    
                    // A config must offer at least RGB 5/6/5 and 16 depth bits. Greater depth wins
                    // outright; at equal or greater depth, fewer r+g+b+a+stencil bits win.
                    // Example: A is 5/6/5/0 with stencil 0 and depth 16 (16 bits), B is 8/8/8/8
                    // with stencil 8 and depth 24 (40 bits). B wins in either order, because 24 >
                    // 16.
                    if ((r >= 5) && (g >= 6) && (b >= 5) && (d >= 16)) {
                        int totalBits = r + g + b + a + stencil;
                        if (((totalBits < smallest) && (d >= largest_depth)) || (d > largest_depth)) {
                            choice = i;
                            smallest = totalBits;
                            largest_depth = d;
                            config = configs[i];
                        }
                    }
                }
            }
            // No config passed the filter, so index 0 is used even if it failed the ES 2.0
            // renderable check.
            if (choice == -1) {
                choice = 0;
                config = configs[choice];
            }
            Log.i("DorraLio", "smallestNumBits = " + smallest + " largestDepth = " + largest_depth + " bestChoice = " + choice);
            
            // The native visual ID is only logged; nothing else uses it.
            int format = getEGLConfigAttrib(dpy, config, EGL10.EGL_NATIVE_VISUAL_ID);
            checkEGLError();
            
            Log.i("DorraLio", "format = " + format);
            
            Log.i("DorraLio", "Before eglCreateWindowSurface()");
            EGLSurface surf = mEGL.eglCreateWindowSurface(dpy, config, mSurfaceHolder, null);
            checkEGLError();
            Log.i("DorraLio", "After eglCreateWindowSurface()");
            EGLContext ctx = mEGL.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
            checkEGLError();
            Log.i("DorraLio", "After eglCreateContext()");
            
            // The handles are stored before eglMakeCurrent so that deinitializeEGL can destroy
            // them if binding fails.
            mEGLDisplay = dpy;
            mEGLContext = ctx;
            mEGLSurface = surf;
            if (mEGL.eglMakeCurrent(dpy, surf, surf, ctx) == false)
            {
                Log.e("DorraLio", "CDAndroidBoot.initializeEGL(): eglMakeCurrent() returned false!");
                deinitializeEGL();
                return false;
            }
            checkEGLError();
            Log.i("DorraLio", "After eglMakeCurrent()");
            // Reads the size EGL actually gave the window surface; all viewport values below
            // derive from it.
            int w = queryEGLSurface(dpy, surf, EGL10.EGL_WIDTH);
            int h = queryEGLSurface(dpy, surf, EGL10.EGL_HEIGHT);
            
            mScreenWidth = w;
            mAspectCorrectedScreenWidth = w;
            mScreenHeight = h;
            mAspectCorrectedScreenHeight = h;
            // Rejects a surface whose orientation disagrees with the game. For example, a
            // landscape game given 720x1280 has h > w and is torn down. A square surface passes in
            // both modes.
            if (((mGameIsPortrait == true) && (w > h)) || ((mGameIsPortrait == false) && (h > w))){
                deinitializeEGL();
                Log.e("DorraLio", "CDAndroidBoot.initializeEGL() Bad EGL Init, incorrect orientation, deinitializing...");
                return false;
            }
            
            // Pick the aspect ratio (landscape or portrait set) that covers the most pixels within the surface.
            float desiredRatios[] = {16.0f, 9.0f, 3.0f, 2.0f, 4.0f, 3.0f, 9.0f, 16.0f, 2.0f, 3.0f, 3.0f, 4.0f};
            int bestTextureArea = 0;
            // The table holds width:height pairs; landscape tries 16:9, 3:2 and 4:3, portrait
            // tries 9:16, 2:3 and 3:4. Each pair is fitted at full width and at full height, and
            // the largest area that fits wins. Example at 1280x800: 16:9 gives 1280x720 (921600).
            // 3:2 gives 1200x800 (960000), which wins. 4:3 gives 1067x800 (853600).
            int bestRatio = (mGameIsPortrait == true) ? 6 : 0;
            int numRatios = (mGameIsPortrait == true) ? 12 : 6;
            while (bestRatio < numRatios) {
                int tempHeight = (int)(w * (desiredRatios[bestRatio + 1] / desiredRatios[bestRatio + 0]) + 0.5f);
                if ((tempHeight <= h) && ((w * tempHeight) > bestTextureArea)) {
                    bestTextureArea = w * tempHeight;
                    mAspectCorrectedScreenWidth = w;
                    mAspectCorrectedScreenHeight = tempHeight;
                }
                int tempWidth = (int)(h * (desiredRatios[bestRatio + 0] / desiredRatios[bestRatio + 1]) + 0.5f);
                if ((tempWidth <= w) && ((tempWidth * h) > bestTextureArea)) {
                    bestTextureArea = tempWidth * h;
                    mAspectCorrectedScreenWidth = tempWidth;
                    mAspectCorrectedScreenHeight = h;
                }
                bestRatio += 2;
            }
            // Centers the corrected area. Integer division rounds down, so an odd leftover puts
            // the extra pixel on the right or bottom; 1280 - 1200 gives an offset of 40.
            mAspectCorrectedScreenWidthOffset = (mScreenWidth - mAspectCorrectedScreenWidth) / 2;
            mAspectCorrectedScreenHeightOffset = (mScreenHeight - mAspectCorrectedScreenHeight) / 2;
            int r = getEGLConfigAttrib(dpy, config, EGL10.EGL_RED_SIZE);
            int g = getEGLConfigAttrib(dpy, config, EGL10.EGL_GREEN_SIZE);
            int b = getEGLConfigAttrib(dpy, config, EGL10.EGL_BLUE_SIZE);
            int a = getEGLConfigAttrib(dpy, config, EGL10.EGL_ALPHA_SIZE);
            int d = getEGLConfigAttrib(dpy, config, EGL10.EGL_DEPTH_SIZE);
            
            Log.i("DorraLio", "Window=" + mScreenWidth + "x" + mScreenHeight + " ((" + mAspectCorrectedScreenWidth + "+" + mAspectCorrectedScreenWidthOffset + ")x(" + mAspectCorrectedScreenHeight + "+" + mAspectCorrectedScreenHeightOffset + ")) RGBA=" + r + g + b + a + " Depth=" + d);
            
            Log.i("DorraLio", "CDAndroidBoot.initializeEGL(): Vendor = " + mEGL.eglQueryString(dpy, EGL10.EGL_VENDOR));
            Log.i("DorraLio", "CDAndroidBoot.initializeEGL(): Version = " + mEGL.eglQueryString(dpy, EGL10.EGL_VERSION));
            Log.i("DorraLio", "CDAndroidBoot.initializeEGL(): Extensions:");
            // The extensions string is split at spaces and logged piece by piece; the part after
            // the last space is logged after the loop.
            String extensions = mEGL.eglQueryString(dpy, EGL10.EGL_EXTENSIONS);
            if (extensions != null) {
                int next_start = 0;
                int end = extensions.indexOf(' ');
                while (end != -1) {
                    String ext = extensions.substring(next_start, end);
                    Log.i("DorraLio", "  " + ext);
                    next_start = end;
                    end = extensions.indexOf(' ', end + 1);
                }
                String ext = extensions.substring(next_start);
                Log.i("DorraLio", "  " + ext);
            }
            // Native code receives the full size, the offsets and the corrected size in this
            // order. mEGLInitialized is set only after that call returns.
            CDAndroidNativeCalls.initalizeEGLSuccessful(mScreenWidth, mScreenHeight, mAspectCorrectedScreenWidthOffset, mAspectCorrectedScreenHeightOffset, mAspectCorrectedScreenWidth, mAspectCorrectedScreenHeight);
            mEGLInitialized = true;
        }
        else {
            Log.e("DorraLio", "CDAndroidBoot.initializeEGL(): No EGL configurations to pick from!");
            return false;
        }
        return true;
    }
    
    /**
     * Unbinds the context from the current thread, destroys the context and surface, and
     * terminates the display. The handles are reset even when no display was set, so a second call
     * only resets the fields.
     */
    public void deinitializeEGL() {
        Log.i("DorraLio", "CDAndroidBoot.deinitializeEGL()");
        if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
            mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (mEGLContext != EGL10.EGL_NO_CONTEXT) {
                mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
            }
            if (mEGLSurface != EGL10.EGL_NO_SURFACE) {
                mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
            }
            mEGL.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLSurface = EGL10.EGL_NO_SURFACE;
    }
    
    public void displayBackbuffer() {
        // Swaps only while all three handles are set, so calls made after deinitializeEGL do
        // nothing.
        if ((mEGLContext != EGL10.EGL_NO_CONTEXT) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY) && (mEGLSurface != EGL10.EGL_NO_SURFACE)) {
            mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
        }
    }
    
    /**
     * Builds the SurfaceView and holder only when mView is null. Holder callbacks run on the UI
     * thread and only post to the dispatcher, so native code sees surface changes asynchronously.
     */
    private void setupView() {
        if (mView == null) {
            mView = new SurfaceView(this);
            mSurfaceHolder = mView.getHolder();
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            SurfaceHolder.Callback svCB = new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d("DorraLio", "CDAndroidBoot.surfaceCreated()");
                    Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CREATED);
                    mLifeCycleDispatcher.sendMessage(msg);
                }
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d("DorraLio", "CDAndroidBoot.surfaceChanged(" + width + ", " + height + ")");
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt("format", format);
                    dataBundle.putInt("width", width);
                    dataBundle.putInt("height", height);
                    Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CHANGED, dataBundle);
                    mLifeCycleDispatcher.sendMessage(msg);
                }
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d("DorraLio", "CDAndroidBoot.surfaceDestroyed()");
                    Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_DESTROYED);
                    mLifeCycleDispatcher.sendMessage(msg);
                    // Clearing mView lets a later setupView call build a fresh view.
                    // mSurfaceHolder still refers to the old holder until then.
                    mView = null;
                }
            };
            mSurfaceHolder.addCallback(svCB);
            Log.d("DorraLio", "CDAndroidBoot.setContentView(" + mView + ")");
            this.setContentView(mView);
        }
    }
    
    protected void onNewIntent(Intent intent) {
        Log.d("DorraLio", "CDAndroidBoot.onNewIntent()");
        super.onNewIntent(intent);
        // Replaces the activity's intent so that later getIntent calls return the newest one.
        this.setIntent(intent);
	}
    protected void onCreate(Bundle savedInstanceState) {
    	// Unpacking runs before anything else in onCreate, so the data files exist before native
    	// ON_CREATE is handled.
    	SmartDataRestoreForYou();
        Log.d("DorraLio", "CDAndroidBoot.onCreate()");
        // Android accepts window features only before the content view is set, which setupView
        // does at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mAssets = getAssets();
        // The guard keeps a single dispatcher thread for this activity object, and it is created
        // before the first message is posted.
        if (mLifeCycleDispatcherThread == null) {
            mLifeCycleDispatcherThread = new HandlerThread("LifeCycleDispatcher", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mLifeCycleDispatcherThread.start();
            mLifeCycleDispatcher = new LifeCycleDispatcher(mLifeCycleDispatcherThread.getLooper());
        }
        // Makes the hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Message onCreateMsg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_CREATE, this);
        mLifeCycleDispatcher.sendMessage(onCreateMsg);
        // Runs last so that surface callbacks find the dispatcher already created.
        setupView();
    }
    
    /**
     * State codes understood by activateState. They are separate from the CDAM codes even though
     * the values match.
     */
    public final int ANDROID_MSG_ON_CREATE = 1;
    public final int ANDROID_MSG_ON_START = 2;
    public final int ANDROID_MSG_ON_RESUME = 3;
    public final int ANDROID_MSG_ON_PAUSE = 4;
    public final int ANDROID_MSG_ON_STOP = 5;
    public final int ANDROID_MSG_ON_DESTROY = 6;
	
    /**
     * Remembers the activity for onActivityResult, then runs the matching native call through
     * runOnUiThread. That runs the call at once on the UI thread and otherwise posts it. An
     * unknown state does nothing.
     */
    public void activateState(Activity activity, int state) {
    	cachedActivity = activity;
        final Activity fActivity = activity;
        final int fState = state;
        
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
	             switch (fState) {
	             case ANDROID_MSG_ON_CREATE:
	                 CDAndroidNativeCalls.onCreate(fActivity, null);
	                 break;
	             case ANDROID_MSG_ON_START:
	                 CDAndroidNativeCalls.onStart(fActivity);
	                 break;
	             case ANDROID_MSG_ON_RESUME:
	                 CDAndroidNativeCalls.onResume();
	                 break;
	             case ANDROID_MSG_ON_PAUSE:
	                 CDAndroidNativeCalls.onPause();
	                 break;
	             case ANDROID_MSG_ON_STOP:
	                 CDAndroidNativeCalls.onStop();
	                 break;
	             case ANDROID_MSG_ON_DESTROY:
	                 CDAndroidNativeCalls.onDestroy();
	                 break;
	             }
    		}
    	});
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Uses the activity last passed to activateState, or this activity if there was none.
        final Activity activity = (cachedActivity == null) ? this : cachedActivity;
        
        runOnUiThread(new Runnable() {
            public void run() {
                 CDAndroidNativeCalls.onActivityResult(activity, requestCode, resultCode, data);
            }
        });
    }
    
    protected void onRestart() {
        Log.d("DorraLio", "CDAndroidBoot.onRestart()");
        super.onRestart();
    }
    
    protected void onStart() {
        Log.d("DorraLio", "CDAndroidBoot.onStart()");
        super.onStart();
        // Audio starts before native code is told about ON_START.
        mFMODAudioDevice.start();
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_START);
        mLifeCycleDispatcher.sendMessage(msg);
    }
    
    protected void onResume() {
        Log.d("DorraLio", "CDAndroidBoot.onResume()");
        super.onResume();
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_RESUME);
        mLifeCycleDispatcher.sendMessage(msg);
    }
    
    protected void onPause() {
        Log.d("DorraLio", "CDAndroidBoot.onPause()");
        super.onPause();
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_PAUSE);
        mLifeCycleDispatcher.sendMessage(msg);
    }
    
    protected void onStop() {
        Log.d("DorraLio", "CDAndroidBoot.onStop()");
        super.onStop();
        // Audio stops before native code is told about ON_STOP.
        mFMODAudioDevice.stop();
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_STOP);
        mLifeCycleDispatcher.sendMessage(msg);
    }
    
    protected void onDestroy() {
        Log.d("DorraLio", "CDAndroidBoot.onDestroy()");
        super.onDestroy();
        // Ticking stops first so the dispatcher posts no more ticks. Native destroy is then called
        // directly on the UI thread instead of through the queue.
        setLifeCycleTick(false);
        CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_DESTROY, null, null, 0, 0, 0, 0);
        // Quitting discards any messages still queued. System.exit then ends the process, so this
        // activity object is never reused.
        mLifeCycleDispatcher.getLooper().quit();
        System.exit(0);
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("DorraLio", "onWindowFocusChanged(" + hasFocus + ")");
        // Encoded as 1 or 0 in arg1 because messages carry ints more cheaply than objects.
        int focusState = (hasFocus == true) ? 1 : 0;
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_FOCUS_CHANGED);
        msg.arg1 = focusState;
        mLifeCycleDispatcher.sendMessage(msg);
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // Native code sees the event only if the base Activity did not consume it. The result is
        // true if any native call reports true.
        boolean ret = super.onTouchEvent(event);
        if (ret == false) {
            int historySize = event.getHistorySize();
            int pointerCount = event.getPointerCount();
            int action = event.getAction();
            // Batched historical samples go first, flagged true with sample index h and the batch
            // size. Each sample reuses the event's single action.
            for (int h = 0; h < historySize; ++h) {
                long eventTime = event.getHistoricalEventTime(h);
                for (int p = 0; p < pointerCount; ++p) {
                    int pid = event.getPointerId(p);
                    float x = event.getHistoricalX(p, h);
                    float y = event.getHistoricalY(p, h);
                    int nonPrimaryID = -1;
                    // For pointer down/up, the index of the changed pointer sits in the action's
                    // pointer-index bits. For example, a second finger down gives index 1 and
                    // nonPrimaryID becomes that pointer's ID; otherwise it is -1.
                    if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                        int pointerIdx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        nonPrimaryID = event.getPointerId(pointerIdx);
                    }
                    if (CDAndroidNativeCalls.onTouchEvent(p, pointerCount, action, pid, nonPrimaryID, x, y, eventTime, true, h, historySize) == true) {
                        ret = true;
                    }
                }
            }
            // The current sample is sent last with the history flag false and zero index and size.
            long eventTime = event.getEventTime();
            for (int p = 0; p < pointerCount; ++p) {
                int pid = event.getPointerId(p);
                float x = event.getX(p);
                float y = event.getY(p);
                int nonPrimaryID = -1;
                if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                    int pointerIdx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    nonPrimaryID = event.getPointerId(pointerIdx);
                }
                if (CDAndroidNativeCalls.onTouchEvent(p, pointerCount, action, pid, nonPrimaryID, x, y, eventTime, false, 0, 0) == true) {
                    ret = true;
                }
            }
        }
        return (ret);
    }
    
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);
        return ret;
    }
    
    /**
     * Event-kind codes passed as the first argument of onKeyEvent.
     */
    protected final int CDKM_ON_KEY_DOWN = 0;
    protected final int CDKM_ON_KEY_UP = 1;
    protected final int CDKM_ON_KEY_MULTIPLE = 2;
    protected final int CDKM_ON_KEY_LONG_PRESS = 3;
    
    /**
     * Pending dead key (combining accent) applied to the next typed character.
     */
    private int deadKey;
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean nativeResult = false;
        boolean ret = false;
        int unicodeChar = event.getUnicodeChar();
        // A combining accent is stored and reported as handled without reaching native code. The
        // next key is merged with it through getDeadChar.
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            deadKey = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
            Log.d("DorraLio", "onKeyDown deadKey = " + deadKey + ")");
            nativeResult = true;
        }
        else {
            // Merges the pending accent with this character, for example an acute accent then 'e'
            // gives 'é'. getDeadChar returns 0 when the pair has no combination, and the pending
            // accent is cleared either way.
            if (deadKey != 0) {
                unicodeChar = KeyCharacterMap.getDeadChar(deadKey, unicodeChar);
                deadKey = 0;
            }
            nativeResult = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_DOWN, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), unicodeChar, null, event.getEventTime());
        }
        // Keys that native code does not handle fall back to the Activity's default handling, such
        // as the back key.
        if (nativeResult == true) {
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean nativeResult = false;
        boolean ret = false;
        int unicodeChar = event.getUnicodeChar();
        // The accent key's up event stores the accent again, so it stays pending until a normal
        // key arrives.
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            deadKey = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
            Log.d("DorraLio", "onKeyUp deadKey = " + deadKey + ")");
            nativeResult = true;
        }
        else {
            if (deadKey != 0) {
                unicodeChar = KeyCharacterMap.getDeadChar(deadKey, unicodeChar);
                deadKey = 0;
            }
            nativeResult = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_UP, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), unicodeChar, null, event.getEventTime());
        }
        if (nativeResult == true) {
            ret = true;
        }
        else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }
    
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean nativeResult = false;
        // Native code is consulted only when the base Activity did not handle the event.
        boolean ret = super.onKeyMultiple(keyCode, repeatCount, event);
        if (ret == false) {
            Log.d("DorraLio", "onKeyMultiple(" + keyCode + ", " + repeatCount + ", " + event.toString() + ")");
            // KEYCODE_UNKNOWN is the case where the event carries a string, so getCharacters is
            // forwarded; other key codes pass null.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                nativeResult = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), event.getCharacters(), event.getEventTime());
            }
            else {
                nativeResult = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime());
            }
            if (nativeResult == true)
                ret = true;
        }
        return ret;
    }
    
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // As with onKeyMultiple, native code is consulted only when the base Activity did not
        // handle the long press.
        boolean ret = super.onKeyLongPress(keyCode, event);
        if (ret == false) {
            if (CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_LONG_PRESS, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime()) == true)
                ret = true;
        }
        return ret;
    }
    
    public void onLowMemory() {
        Log.i("DorraLio", "onLowMemory()");
        // Reported asynchronously through the dispatcher, like the other lifecycle events.
        Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_LOW_MEMORY);
        mLifeCycleDispatcher.sendMessage(msg);
    }
    /**
     * Set in onCreate; assetOpen needs it, so assets can be opened only after onCreate.
     */
    protected AssetManager mAssets = null;
    
    /**
     * Returns null when the file is missing or opening it fails, and logs the reason. openFd works
     * only for assets stored uncompressed in the APK.
     */
    public AssetFileDescriptor assetOpen(String fileName) {
        AssetFileDescriptor assetFile = null;
        try {
            assetFile = mAssets.openFd(fileName);
        }
        catch (FileNotFoundException e) {
            Log.e("DorraLio", "File not found: " + fileName);
        }
        catch (IOException e) {
            Log.e("DorraLio", "Error in CDAndroidBoot.assetOpen():" + e.toString());
            Log.e("DorraLio", "Stack Trace: " + Log.getStackTraceString(e));
        }
        return assetFile;
    }
    
    /**
     * Precondition for this helper and those below: assetFile is not null. assetOpen returns null
     * on failure, and these helpers dereference the argument.
     */
    public FileDescriptor assetGetFileDescriptor(AssetFileDescriptor assetFile) {
        return assetFile.getFileDescriptor();
    }
    
    /**
     * Native code reads the asset from the shared APK descriptor, starting at this offset and
     * reading assetGetLength bytes.
     */
    public long assetGetStartOffset(AssetFileDescriptor assetFile) {
        return assetFile.getStartOffset();
    }
    
    public long assetGetLength(AssetFileDescriptor assetFile) {
        return assetFile.getLength();
    }
    
    /**
     * Close failures are only logged, never rethrown.
     */
    public void assetClose(AssetFileDescriptor assetFile) {
        try {
            assetFile.close();
        }
        catch (IOException e) {
            Log.e("DorraLio", "Error in CDAndroidBoot.assetClose():" + e.toString());
            Log.e("DorraLio", "Stack Trace: " + Log.getStackTraceString(e));
        }
    }
    
    /**
     * EGL attribute values that EGL10 does not define; initializeEGL uses them in configSpec, in
     * contextAttrs and in the renderable-type check.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
    
}
