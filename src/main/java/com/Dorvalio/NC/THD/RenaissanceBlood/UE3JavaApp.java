/*
 * Hosts a native game engine in an Android activity and bridges its callbacks to EGL, audio and
 * video playback, touch and key input, dialogs, and Google Play expansion-file delivery. Startup
 * runs from onCreate into systemStartupCheck and then systemInit, which builds the GPU
 * SurfaceView. Its first surfaceCreated sets up EGL through a native callback and posts
 * CheckFileIntegrity. That method starts a worker thread which waits in CheckAndInstallFiles for
 * the download and unzip, then posts the native init. Worker threads and native calls hand UI work
 * to the main thread through handler, and they block on shared flags such as mIsDownload,
 * mIsUnZip, mIsPopupClosed and bDialogCompleted, which they poll with sleeps. Pause and resume go
 * through SetInterruption, while marker files on external storage record a finished unzip and a
 * fatal GL failure between runs.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Besides being the activity, the class receives movie completion as
 * MediaPlayer.OnCompletionListener, movie errors through MovieError and progress text through
 * MessageUpdate. Downloader-service events arrive through the IDownloaderClient methods
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress.
 */
public class UE3JavaApp extends Activity implements MediaPlayer.OnCompletionListener, MovieUpdateMessage, BasicUpdateMessage, IDownloaderClient
{
    /**
     * Compile-time switch read by onCreate; while it is true, every start that passes the language
     * check goes through GooglePlayDownload.
     */
    private static final boolean USE_GOOGLE_PLAY = true;
    private static final String LOG_TAG = "LVLDownloader";
    private static final String TAG = "UE3";
    /**
     * The downloader service
     */
    private IDownloaderService mRemoteService;
    /**
     * The download stub used for communication between the service and UI
     */
    private IStub mDownloaderClientStub;
    /**
     * Default content folder, relative to the external storage root. systemStartupCheck replaces
     * it with the first line of the SDPath.txt asset when that asset has one. The result is
     * appended to ExternalStoragePath to form UE3ExternalStoragePath and is published to native
     * code as BASE_DIR.
     */
    private static String ContentPath = "Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/DavinciGame";
    // The APK expansion files this app expects.
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    5, // the version of the APK that the file was uploaded against
                    380884299L // the length of the file in bytes
            )
    };
    /**
     * Created on the main thread by ShowProgress. UpdateProgress and HideProgress do nothing while
     * it is null, so progress reported before ShowProgress runs is dropped.
     */
    private GPProgressBar DownloadProgressBar;

    private static final float SMOOTHING_FACTOR = 0.005f;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread. Worker threads and native callbacks must post view and dialog work through it. Any
     * method that posts before onCreate assigns it would throw, which is why it is set before
     * systemStartupCheck and JavaCallback_SetFixedSizeScale are called.
     */
    protected Handler handler=null;
    /**
     * Maps each SoundPool load ID to the sound path it came from, only for DumpSoundDebug. A
     * failed load is still recorded, under its zero or negative ID.
     */
    private HashMap SoundDebugLookup=new HashMap();
    /**
     * Activity preferences whose "language" key holds either the literal string "null" or the
     * device language saved when the game was last interrupted. onCreate and onRestart compare it
     * with the current language to detect a locale change made while the game was in the
     * background.
     */
    private static SharedPreferences mPrefs;

    /**
     * Becomes true once the expansion files are known to be present (in GooglePlayDownload) or
     * once the downloader reports completion. CheckAndInstallFiles sleeps until it is true, and
     * the completion case in onDownloadStateChanged uses it so that decompression is started only
     * once.
     */
    private boolean mIsDownload = false;
    /**
     * Shared by the blocking popups. The caller clears it, posts the dialog, and polls it once a
     * second until a button handler sets it. Because all of them share one flag, only one such
     * popup should wait at a time.
     */
    private boolean mIsPopupClosed = false;
    /**
     * Set when initRunnable runs, so systemCleanup calls NativeCallback_Cleanup only after native
     * init was attempted.
     */
    private boolean ranInit=false;
    /**
     * Records which side of SetInterruption was last applied, so repeated pause or resume calls
     * from several lifecycle callbacks act only once.
     */
    private boolean paused=false;
    /**
     * Built in systemInit and posted by the file-check thread after installation succeeds; it is
     * what calls NativeCallback_Init.
     */
    private Runnable initRunnable=null;
    private Runnable painter=null;
    /**
     * EGL handles shared by JavaCallback_InitEGL, createEGLSurface, makeCurrent, swapBuffers and
     * cleanupEGL. A null eglContext tells surfaceCreated that EGL must be initialised again, for
     * example after surfaceDestroyed ran cleanupEGL.
     */
    private EGL10 egl=null;
    private GL11 gl=null;
    private EGLSurface eglSurface = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLConfig eglConfig = null;
    /**
     * Created in systemInit with room for six simultaneous streams. All JavaCallback_ sound
     * methods dereference it, so they can only be used after systemInit.
     */
    private SoundPool GSoundPool = null;

    /**
     * Holds the text of the last unzip exception; the manual-download error dialog shows it after
     * CheckAndInstallFiles fails.
     */
    private String InstallErrorMessage="";
    /**
     * Music volume applied to songPlayer. A value of exactly 0.0 makes PlaySong skip creating a
     * player altogether.
     */
    private float GlobalMusicVolume = 1.0f;

    /**
     * Thread started for the current movie's MediaPlayer. StartVideo joins it before setting up
     * the next movie, so two preparations never overlap.
     */
    private Thread MoviePrepareThread=null;
    /**
     * Non-null only while a movie player exists. It is created in the video surface's
     * surfaceCreated and released by StopVideo's posted runnable, and HaltMedia and RestoreMedia
     * test it.
     */
    private MediaPlayer mediaPlayer = null;
    private MediaPlayer songPlayer = null;
    private SurfaceView videoView = null;
    /**
     * Set at the start of StartVideo and cleared at once by StopVideo, before the posted teardown
     * runs, so JavaCallback_IsMoviePlaying reports the requested state rather than the player's.
     */
    private boolean bIsMoviePlaying=false;

    /**
     * Initialised from the display metrics in systemInit, then rewritten by surfaceChanged to the
     * longer and shorter side. Width is therefore never less than height after the first change.
     * JavaCallback_SetFixedSizeScale and the keyboard overlay use these values.
     */
    private int surfaceWidth=0;
    private int surfaceHeight=0;

    /**
     * Number of consecutive failed swaps. swapBuffers resets it on success and kills the process
     * once it passes 10.
     */
    private int SwapBufferFailureCount=0;

    /**
     * String values that native code reads and writes through the JavaCallback_ accessors. The map
     * is rebuilt on every surfaceCreated, so it is null until the first surface exists, and any
     * access before then throws NullPointerException.
     */
    private HashMap appLocalValues;

    //vars for keyboard input
    private int previousKey = -1;
    private boolean previousKeyDown = false;
    /**
     * On-screen text entry overlay built by JavaCallback_ShowKeyBoard and torn down by
     * JavaCallback_HideKeyBoard. While bKeyboardOpen is true, onTouchEvent swallows touches
     * instead of passing them to native code.
     */
    private LinearLayout KeyboardTextLayout=null;
    private EditText KeyboardText=null;
    private boolean bKeyboardOpen=false;

    private View.OnClickListener mKeyboardAccepted = new View.OnClickListener() {
        public void onClick(View v) {
            NativeCallback_KeyboardFinished(KeyboardText.getText().toString());
            JavaCallback_HideKeyBoard();
        }
    };

    private View.OnClickListener mKeyboardCancel = new View.OnClickListener() {
        public void onClick(View v) {
            JavaCallback_HideKeyBoard();
        }
    };

    private ImageView SplashScreen=null;
    private ImageView InstallSplashScreen=null;
    /**
     * Set by the first MessageUpdate; it limits the extra runnable in MessageUpdate to the first
     * message.
     */
    private boolean bReceivedFirstInstallMessage=false;

    /**
     * Self-reposting runnable that refreshes the Wi-Fi state once a second for the life of the
     * process.
     */
    private Runnable UpdateNetworkTask = null;
    /**
     * Full wake lock that keeps the screen on while the game runs. It is acquired in systemInit,
     * released on interruption and acquired again on resume.
     */
    private PowerManager.WakeLock CurrentLock=null;

    /**
     * GPU surface view built in systemInit. Until then JavaCallback_SetFixedSizeScale finds it
     * null and skips resizing.
     */
    private SurfaceView PrimaryGPUView=null;
    /**
     * Status text shown over the game while files are checked and downloaded. It is created in
     * CheckFileIntegrity and removed and nulled by StartSystem, so the downloader callbacks test
     * it for null before writing.
     */
    private TextView Progress=null;
    private TextView LicenseChecking=null;
    /**
     * Ratio between the surface buffer size and the view size. onTouchEvent multiplies touch
     * coordinates by it so they land in buffer pixels.
     */
    private float GScreenScalePercent=1.0f;
    private boolean bFullOpenGLReset = true;

    /**
     * Tracks window focus. A resume through SetInterruption takes effect only while this is true,
     * so onResume without focus leaves the game paused until onWindowFocusChanged(true).
     */
    public boolean bWindowHasFocus = true;
    public boolean bAppActive = true;
    /**
     * False until the first GPU surface is created. The first creation starts the file checks, and
     * later creations resume the game instead.
     */
    private boolean bFirstSurfaceCreated=false;
    private boolean bSurfaceCreatedThisPass=false;
    /**
     * Network state flags. bIsOnWifi picks which download prompt is shown. UpdateNetworkStatus
     * keeps bIsOnWifi and bIsFullyConnected current, while bIsOnline is only ever set to true, in
     * CheckAndInstallFiles.
     */
    public boolean bIsOnWifi=false;
    public boolean bIsFullyConnected=false;
    public boolean bIsOnline=false;

    /**
     * Name of the marker file, under UE3ExternalStoragePath, that WriteCrash creates before
     * killing the process after a fatal GL error. CheckStartupCrash looks for it on the next
     * start.
     */
    private String CrashFile=".crash";

    private boolean bUseAndroidDesignatedStorage=false;
    private String ExternalStoragePath="";
    private String UE3ExternalStoragePath="";
    /**
     * Bookkeeping for the name reported to NativeCallback_StopMovie. JavaCallback_StartVideo
     * stores the request in TempVideoName, the posted view setup copies it to PlayVideoName, and
     * StopVideo copies that into StopVideoName before posting its teardown.
     */
    private String PlayVideoName="Default";
    private String StopVideoName="";
    private String TempVideoName="";

    /**
     * Google Play에 사용되는 부분
     *
     */
    private boolean mCancelValidation = false;
    /**
     * True once the expansion data is known to be unpacked or the unzip attempt has ended, whether
     * or not it succeeded. CheckAndInstallFiles sleeps until it is set and then checks the success
     * marker to tell the two outcomes apart.
     */
    private boolean mIsUnZip = false;
    private boolean bHasNewMarket=false;

    /**
     * Framebuffer attributes passed in both directions by JavaCallback_InitEGL. The defaults
     * request RGB 5-6-5 with no alpha or stencil and a 16-bit depth buffer, and validConfig is 1
     * only when a config was actually chosen.
     */
    public class EGLConfigParms
    {
        public int validConfig=0;
        public int sampleBuffers=0;
        public int redSize = 5;
        public int greenSize = 6;
        public int blueSize = 5;
        public int alphaSize = 0;
        public int stencilSize = 0;
        public int depthSize = 16;

        public EGLConfigParms()
        {

        }

        /**
         * Field-by-field copy, used so that the chosen result does not alias the request or the
         * scratch object reused across the config loop.
         */
        public EGLConfigParms(EGLConfigParms Parms)
        {
            validConfig=Parms.validConfig;
            sampleBuffers=Parms.sampleBuffers;
            redSize=Parms.redSize;
            greenSize=Parms.greenSize;
            blueSize=Parms.blueSize;
            alphaSize=Parms.alphaSize;
            depthSize=Parms.depthSize;
            stencilSize=Parms.stencilSize;
        }
    }

    /**
     * Result of loadFile: the bytes read and their count. When nothing could be opened, length
     * stays 0 and data stays null.
     */
    public class RawData
    {
        public int length;
        public byte[] data;
    }

    /**
     * Looks for the file under /data first and falls back to the packaged assets. The whole stream
     * is read into one buffer sized by available(). Any failure is swallowed and yields whatever
     * RawData holds at that point.
     */
    public RawData loadFile(String filename)
    {
        InputStream is = null;
        RawData ret = new RawData();
        try
        {
            // try to load from internals (downloaded)
            try
            {
                is = new FileInputStream("/data/" + filename);
            }
            catch (Exception FileNotPresentException)
            {
                // if that fails, load from compressed assets
                try
                {
                    is = getAssets().open(filename);
                }
                catch (Exception AssetNotPresentException)
                {
                }
            }

            // If neither source opened, is is still null here and the resulting exception lands in
            // the outer catch, so the caller gets an empty RawData instead of an exception.
            int size = is.available();
            ret.length = size;
            ret.data = new byte[size];
            is.read(ret.data);
        }
        catch (Exception ioexception)
        {
        }
        finally
        {
            if (is != null)
                try
                {
                    is.close();
                }
                catch (Exception exception)
                {
                }
        }
        return ret;
    }

    /**
     * Initialises the default EGL display, scores every ES 2 capable config against
     * RequestedConfig, and creates an ES 2 context for the best one. The chosen attributes are
     * returned with validConfig set to 1. Every early return hands back the request copy with
     * validConfig 0, and the egl, eglDisplay, eglConfig, eglContext and gl fields are left set for
     * createEGLSurface and makeCurrent.
     */
    public EGLConfigParms JavaCallback_InitEGL(EGLConfigParms RequestedConfig)
    {
        EGLConfigParms SelectedConfig=new EGLConfigParms(RequestedConfig);
        // Marked invalid up front, so every early return below reports failure without further
        // bookkeeping.
        SelectedConfig.validConfig=0;

        //Setup attributes for a valid context, surface, and config
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        final int EGL_OPENGL_ES2_BIT = 0x0004;
        final int EGL_RENDERABLE_TYPE = 0x3040;
        // Context attribute list asking for an OpenGL ES 2 context; the config list below must
        // then demand ES 2 renderability for eglCreateContext to accept the pair.
        final int[] contextAttrs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

        egl= (EGL10)EGLContext.getEGL();
        // Reads and discards any error left over from earlier EGL calls, so the error logged after
        // eglGetDisplay belongs to that call.
        egl.eglGetError();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        Log.d("UE3", "eglDisplay: "+eglDisplay+", err: "+egl.eglGetError());
     
        //Initialize an EGL Display connection
        int[] version = new int[2];
        boolean ret = egl.eglInitialize(eglDisplay,version);
        Log.d("UE3", "EglInitialize returned: "+ret);
     
        if (!ret)
            return SelectedConfig;
     
        int eglErr = egl.eglGetError();
        // Even a successful eglInitialize is rejected if an error is pending, so a display left in
        // an error state is never used.
        if (eglErr != EGL10.EGL_SUCCESS)
            return SelectedConfig;
        Log.d("UE3", "eglInitialize err: "+eglErr);

        //Log all egl extensions -- useful for finding out about new pixel formats.
        String extensions = " "+egl.eglQueryString(eglDisplay,EGL10.EGL_EXTENSIONS)+" ";
        Log.d("UE3", "egl extensions: "+extensions);

        // EGL treats these sizes as minimums, so a request for 5-6-5 with depth 16 also returns
        // 8-8-8-8 or depth-24 configs. The list mainly filters for ES 2 support and leaves the
        // real choice to the scoring loop. Each attribute is a key followed by its value, ending
        // with EGL_NONE.
        final int[] configAttrs = { 
            EGL10.EGL_SAMPLE_BUFFERS, 0,
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_ALPHA_SIZE, 0,
            EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_BUFFER_SIZE, 0,
            EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_NONE,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        int[] num_configs=new int[1];
        // At most 20 candidate configs are considered; any further matches reported by the driver
        // are ignored.
        EGLConfig[] config=new EGLConfig[20];
        
        ret = egl.eglChooseConfig(eglDisplay, configAttrs, config, config.length, num_configs);
        Log.d("UE3", "eglChooseConfig ret: "+ret);
        Log.d("UE3", "eglChooseConfig err: "+egl.eglGetError());
        Log.d("UE3", "eglChooseConfig count: "+num_configs[0]);
     
        if(num_configs[0]==0)
            return SelectedConfig;
     
        //Find the best config
        boolean haveConfig=false;
        int val[] = new int[1];
        // Starting from Integer.MAX_VALUE guarantees that the first scored config is taken, since
        // every real score is smaller.
        int score=Integer.MAX_VALUE;
        EGLConfigParms CurrConfig=new EGLConfigParms(); 
        for(int i=0; i<num_configs[0]; i++)
        {
            // Read off attributes from the current config
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_SAMPLE_BUFFERS, val);
            CurrConfig.sampleBuffers=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_RED_SIZE, val);
            CurrConfig.redSize=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_GREEN_SIZE, val);
            CurrConfig.greenSize=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_BLUE_SIZE, val);
            CurrConfig.blueSize=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_ALPHA_SIZE, val);
            CurrConfig.alphaSize=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_DEPTH_SIZE, val);
            CurrConfig.depthSize=val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_STENCIL_SIZE, val);
            CurrConfig.stencilSize=val[0];
            int nonLinearDepth=0;
            final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
            final int EGL_DEPTH_ENCODING_NV           = 0x30E2;
            final int EGL_DEPTH_ENCODING_NONE_NV      = 0;
            // The NV depth-encoding attribute is only queried; if the driver does not know it the
            // call fails, and the config is treated as having linear depth.
            if(egl.eglGetConfigAttrib(eglDisplay, config[i], EGL_DEPTH_ENCODING_NV, val))
                nonLinearDepth = (val[0] == EGL_DEPTH_ENCODING_NONLINEAR_NV ? 1:0);

            // Score the config based on the requested side
            int currScore = Math.abs(CurrConfig.sampleBuffers-RequestedConfig.sampleBuffers)<<24;
            currScore += (Math.abs(CurrConfig.redSize-RequestedConfig.redSize) +
                    Math.abs(CurrConfig.greenSize-RequestedConfig.greenSize) + 
                    Math.abs(CurrConfig.blueSize-RequestedConfig.blueSize) +
                    Math.abs(CurrConfig.alphaSize-RequestedConfig.alphaSize))<<16;
            currScore +=  (Math.abs(CurrConfig.depthSize-RequestedConfig.depthSize))<<8;
            currScore +=  Math.abs(CurrConfig.stencilSize-RequestedConfig.stencilSize);
            currScore += (1-nonLinearDepth)<<28;
            Log.d("UE3", "--------------------------");
            Log.d("UE3", "New config score: "+currScore+" (nonLinearDepth="+nonLinearDepth+")");

            // Logging only: walks the 10 key/value pairs of configAttrs ((21-1)>>1) and logs those
            // where the config's value is at least the requested one. It has no effect on the
            // choice.
            for(int j=0;j<(configAttrs.length-1) >> 1;j++)
            {
                egl.eglGetConfigAttrib(eglDisplay, config[i], configAttrs[j*2], val);
                if(val[0]>=configAttrs[j*2+1])
                    Log.d("UE3", "setting "+j+", matches: "+val[0]);
            }

            // Strict comparison, so on a tie the earlier config in the driver's order is kept.
            if(currScore<score)
            {
                Log.d("UE3", "--> New config chosen: "+i+" <--");
                // A copy is needed because CurrConfig is overwritten on the next iteration.
                SelectedConfig=new EGLConfigParms(CurrConfig);
                SelectedConfig.validConfig=1;
                eglConfig = config[i];
                score=currScore;
                haveConfig=true;
            }
        }

        if (!haveConfig) {
            Log.d("UE3", "No valid config found!");
            return SelectedConfig;
        }

        //Create OpenGL contexts
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
        Log.d("UE3", "eglCreateContext: "+egl.eglGetError());

        // Get GL interface
        gl = (GL11)eglContext.getGL();

        return SelectedConfig;
    }

    /**
     * Wraps the given holder in an EGL window surface using the display and config chosen by
     * JavaCallback_InitEGL. It returns false if creation yields null or throws, which includes EGL
     * never having been initialised.
     */
    public boolean createEGLSurface(SurfaceHolder surface)
    {
        try
        {
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
        }
        catch(Exception e)
        {
            eglSurface = null;
            e.printStackTrace();
        }
        return (eglSurface!=null);
    }

    /**
     * Releases only the window surface and keeps the context and display alive, so rendering can
     * resume on a new surface without re-creating GL objects.
     */
    public void destroyEGLSurface()
    {
        Log.d("UE3","Begin destroyEGLSurface");

        if (egl != null)
        {
            // See Android EGL notes: 
            // "Any attempt to destroy the EGL surface while it is still current
            // to some context will result in it becoming a "zombie" surface that 
            // won't be released until it no longer current (which may never happen)."
            if (eglDisplay != null && eglSurface != null)
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
            // Runs after the unbind above, so the surface is no longer current when it is
            // destroyed.
            if (eglSurface != null)
                egl.eglDestroySurface(eglDisplay, eglSurface);
        }
        // Cleared even when egl is null, so swapBuffers and makeCurrent report a missing surface
        // instead of using a stale handle.
        eglSurface = null;

        Log.d("UE3","End destroyEGLSurface");
    }

    /**
     * Full teardown in dependency order: surface, then unbinding from the thread, then the
     * context, then the display connection. Afterwards eglContext is null, which makes the next
     * surfaceCreated run EGL initialisation again.
     */
    public void cleanupEGL()
    {
        Log.d("UE3","Full OpenGL ShutDown!!!");

        destroyEGLSurface();

        // See Android EGL notes: 
        // "When you're done with it, detach the EGL surface from the current EGL context.
        // If you don't, the current EGL context will be leaked, which will prevent the
        // EGL context from being released."
        if (eglDisplay != null)
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (eglContext != null)
            egl.eglDestroyContext(eglDisplay, eglContext);
        if (eglDisplay != null)
            egl.eglTerminate(eglDisplay);
        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
    }
    
    /**
     * The three JavaCallback_ accessors below only forward to the appLocalValues helpers.
     */
    public boolean JavaCallback_HasAppLocalValue(String key)
    {
        return this.hasAppLocalValue(key);
    }
    public String JavaCallback_GetAppLocalValue(String key)
    {
        return this.getAppLocalValue(key);
    }
    public void JavaCallback_SetAppLocalValue(String key, String value)
    {
        this.setAppLocalValue(key, value);
    }

    /**
     * Keys the map holds once a surface exists: STORAGE_ROOT, BASE_DIR and LOCAL_IP, plus whatever
     * native code sets.
     */
    public boolean hasAppLocalValue(String key)
    {
        return appLocalValues.containsKey(key);
    }

    public String getAppLocalValue(String key)
    {
        return (String)appLocalValues.get(key);
    }

    public void setAppLocalValue(String key, String value)
    {
        appLocalValues.put(key, value);
    }

    public void JavaCallback_HideSplash()
    {
        // Posted because view removal must happen on the UI thread. It does nothing when no splash
        // image is attached.
        this.handler.post(new Runnable() {
            public void run() {
                if(SplashScreen!=null)
                {
                    ViewGroup parent = (ViewGroup) SplashScreen.getParent();        
                    if(parent!=null)
                        parent.removeView(SplashScreen);
                    SplashScreen=null;
                }
            }
        });
    }

    /**
     * Resizes the GPU surface's buffer to the screen size times InScale while the view keeps
     * filling the screen. For example, with 1280x720 and 0.74 the buffer becomes 947x532.
     */
    public void JavaCallback_SetFixedSizeScale(float InScale)
    {
        final float FinalScale=InScale;
        // Stored immediately, before the posted resize runs, so touches are scaled by the new
        // ratio from this point on.
        GScreenScalePercent=InScale;

        this.handler.post(new Runnable() {
            public void run() {
                // on low memory the view waits for the warning's Ok, which scales it then
                if(PrimaryGPUView==null)
                    return;
                SurfaceHolder PrimaryGPUHolder=PrimaryGPUView.getHolder();
                Log.d("UE3","JavaCallback_SetFixedSizeScale "+((int)(surfaceWidth*FinalScale))+"x"+((int)(surfaceHeight*FinalScale)));
                PrimaryGPUHolder.setFixedSize((int)(surfaceWidth*FinalScale),(int)(surfaceHeight*FinalScale));
                ViewGroup parent = (ViewGroup)PrimaryGPUView.getParent();
                // The view is detached and set again as content so that the new fixed size takes
                // effect on a freshly attached surface.
                parent.removeView(PrimaryGPUView);
                setContentView(PrimaryGPUView);
            }
        });
    }

    /**
     * The volume is stored even when no song is playing, so the next PlaySong starts at this
     * level, and a value of 0 makes PlaySong skip songs altogether.
     */
    public void JavaCallback_UpdateMusicVolume(float InVolume)
    {
        final float FinalVolume=InVolume;
        this.handler.post(new Runnable() {
            public void run() {
                try
                {
                    GlobalMusicVolume=FinalVolume;
                    if(songPlayer!=null)
                        songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
                }
                catch(Exception e2)
                {
                    Log.d("UE3","Failed JavaCallback_UpdateMusicVolume "+e2.getMessage());
                }
            }
        });
    }

    /**
     * Reads the whole file as text in 1024-char chunks. On any error it logs and returns what was
     * read so far, which is an empty string when the file could not be opened.
     */
    public String readFileAsString(String filePath) 
    {
        StringBuffer fileData = new StringBuffer(8096);
        BufferedReader reader=null;
        try 
        {    
            reader = new BufferedReader(new FileReader(filePath), 8096);
            char[] buf = new char[1024];
            int numRead=0;
            while ((numRead = reader.read(buf)) != -1) 
            {
                String readData = String.valueOf(buf, 0, numRead);   
                fileData.append(readData);    
                buf = new char[1024];
            }

            reader.close();
        } 
        catch (Exception e) 
        {
            Log.d("UE3","Failed readFileAsString "+filePath);
        } 

        return fileData.toString();
    }

    /*******************************************************************************************
     * XAPK 다운로드 해야하는 파일이 있는지 확인하고
     * 다운로드 받았으면 파일이 정상적으로 받았는지 확인한다.
     */
    
    /**
     * Go through each of the APK Expansion files defined in the structure above.
     * @return true if every expansion file is present with the expected size.
     */
    boolean expansionFilesDelivered()
    {
        // Returns false at the first expected file whose generated name is missing or whose size
        // differs from the expected byte count. The last argument to Helpers.doesFileExist leaves
        // a mismatched file in place.
        boolean ret_val = false;

        for (XAPKFile xf : xAPKS)
        {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
            {
                return ret_val;
            }
        }

        ret_val = true;
        return ret_val;
    }
    
    /**
     * Treats the success.txt marker written at the end of unzip as proof that extraction finished.
     * A failed or interrupted unzip writes no marker, so the next start extracts again.
     */
    boolean expansionFilesDecompressed()
    {
        File file = new File("/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/success.txt");

        if (file.exists() == true)
        {
            Log.d("UE3", "==================================================================================");
            Log.d("UE3", "Decompressed Success Check File exist and continue.");
            Log.d("UE3", "==================================================================================");
            return true;
        }
        else
        {
            Log.d("UE3", "==================================================================================");
            Log.d("UE3", "Decompressed Success Check File is not found and Decompression Start.");
            Log.d("UE3", "==================================================================================");
            return false;
        }
    }
    
    /**
     * Runs the expansion check and unzip on an AsyncTask background thread so the UI thread stays
     * free. Its result reaches other code only through mIsUnZip, InstallErrorMessage, the success
     * marker and UpdateProgress.
     */
    void validateXAPKZipFiles()
    {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {
            @Override
            protected void onPreExecute() 
            {
                Log.d("UE3", "===================================================== onPreExecute");
                super.onPreExecute();
            } 
            
            // Extracts zipFile into location, which must end with a separator because entry names
            // are appended to it directly. Progress is reported as entries done over total
            // entries, and success.txt is written only after every entry.
            protected void unzip(String zipFile, String location)
            {
                int size;
                int currentCount = 1;
                int totalCount = 0;
                byte[] buffer = new byte[4096];

                try
                {
                    // The ZipFile is opened only to count entries for the progress fraction; the
                    // data is then streamed through ZipInputStream.
                    ZipFile z = new ZipFile(zipFile);
                    totalCount = z.size();
                    z.close();
                    
                    Log.d("UE3", "===================================================== total count : " + totalCount);
                    
                    FileInputStream fin = new FileInputStream(zipFile);
                    ZipInputStream zin = new ZipInputStream(fin);
                    ZipEntry ze = null;
                    // The trailing separator makes the prefix test below exact, so a sibling
                    // directory whose name merely starts with the same characters does not count
                    // as inside the target.
                    String canonicalLocation = new File(location).getCanonicalPath() + File.separator;

                    while ((ze = zin.getNextEntry()) != null)
                    {
                      File file = new File(location + ze.getName());

                      // Any entry resolving outside the target, for example one whose name
                      // contains "..", ends the whole unzip through the catch below, and no
                      // success marker is written.
                      if (!file.getCanonicalPath().startsWith(canonicalLocation))
                      {
                          zin.close();
                          throw new IOException("Entry is outside of the target directory: " + ze.getName());
                      }

                      // skip entries already extracted with the same size
                      if (file.exists() && file.length() == ze.getSize())
                      {
                          Log.d("UE3", "(" + currentCount + ") -> file exist and skipped : " + ze.getName());
                      }
                      else
                      {
                          if(!ze.isDirectory())
                          {
                              FileOutputStream fout = new FileOutputStream(file);

                              while ((size = zin.read(buffer)) > 0) 
                              {
                                  fout.write(buffer, 0, size);
                              }

                              // Closing the entry positions the stream at the next one before
                              // getNextEntry.
                              zin.closeEntry();

                              fout.flush();
                              fout.close();
                              
                              Log.d("UE3", "(" + currentCount + ") -> Decompressed : " + ze.getName());
                          }
                          else
                          {
                              if(!file.isDirectory()) 
                              {
                                  file.mkdirs();
                              }

                              Log.d("UE3", "(" + currentCount + ") -> dir Decompressed : " + ze.getName());
                          }
                      }
                      
                      // Progress counts every entry, skipped ones included. For example, entry 50
                      // of 200 reports 0.25.
                      float progress = (float)currentCount / (float)totalCount;

                      UpdateProgress(progress);

                      currentCount++;
                    }

                    zin.close();

                    // Written only after the loop completes, so its presence means every entry was
                    // extracted or already present.
                    FileOutputStream fs = new FileOutputStream(location + "success.txt");
                    DataOutputStream ds = new DataOutputStream(fs);
                    ds.writeBoolean(true);
                    ds.close();
                    fs.flush();
                    fs.close();
                    Log.d("UE3", "==================================================================================");
                    Log.d("UE3", "Decompressed Success.");
                    Log.d("UE3", "==================================================================================");
                    
                    //다 끝나고 소리 내기
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_PROP_ACK);
                    
                }
                catch(Exception e)
                {
                    Log.d("UE3", "Decompress Exception : " + e);
                    InstallErrorMessage = e.toString();
                }
            }
            
            @Override
            protected Boolean doInBackground(Object... params)
            {
                // A missing expansion file also sets mIsUnZip, so CheckAndInstallFiles stops
                // waiting instead of hanging, and then fails on the missing marker.
                for (XAPKFile xf : xAPKS)
                {
                    String fileName = Helpers.getExpansionAPKFileName(UE3JavaApp.this, xf.mIsMain, xf.mFileVersion);
                    if (!Helpers.doesFileExist(UE3JavaApp.this, fileName, xf.mFileSize, false))
                    {
                        Log.d("UE3", "-----------------------------------------------------------------------------------File not found : " + fileName);
                        
                        mIsUnZip = true;
                        return false;
                    }

                    // Turns the bare expansion file name into its full path in the shared storage
                    // folder.
                    fileName = Helpers.generateSaveFileName(UE3JavaApp.this, fileName);
                    
                    Log.d("UE3", "Decompress file start : " + fileName);
                    unzip(fileName, "/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/");

                    mIsUnZip = true;
                }

                return true;
            }
            
            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values)
            {
                super.onProgressUpdate(values);
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
            }  
        };

        // The argument is ignored by doInBackground; execute only starts the task.
        validationTask.execute(new Object());
    }

    /**
     * Download XAPK 처리하기 위한 초기화 코드
     */
    private void initializeDownloadUI()
    {
        // Creates the stub that relays downloader-service messages to this activity's
        // IDownloaderClient methods. onResume connects it and onStop disconnects it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
    }
    
    @Override
    public void onServiceConnected(Messenger m)
    {
        Log.d("UE3", "onServiceConnected");
        
        // Builds a proxy to the download service and registers this activity's messenger for
        // updates. The download is then paused right away: it resumes only when
        // CheckAndInstallFiles continues it after the user agrees, or when a paused-by-request
        // report arrives while Progress exists.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        mRemoteService.requestPauseDownload();
    }
    
    @Override
    public void onDownloadStateChanged(int newState)
    {
        Log.d("UE3", "onDownloadStateChanged");

        switch (newState)
        {
            case 1:
                // The idle, fetching, connecting and downloading labels appear only once
                // mIsDownload is already true.
                if (Progress != null && mIsDownload == true)
                {
                    Progress.setText("STATE_IDLE");
                }
                
                break;
            case 2:
                if (Progress != null && mIsDownload == true)
                {
                    Progress.setText("STATE_FETCHING_URL");
                }
                
                break;
            case 3:
                if (Progress != null && mIsDownload == true)
                {
                    Progress.setText("STATE_CONNECTING");
                }

                break;
            case 4:
                if (Progress != null && mIsDownload == true)
                {
                    Progress.setText("STATE_DOWNLOADING");
                }
                
                break;
            case 5:
                // Completion is handled once: decompression is started and mIsDownload is set,
                // which releases CheckAndInstallFiles from its download wait into its unzip wait.
                if (mIsDownload == false)
                {
                    if (Progress != null)
                    {
                        Progress.setText("Data Install");
                    }
                    Log.d("UE3", "STATE_COMPLETED");
                    
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_PROP_ACK);
                    
                    GooglePlayDecompress();

                    mIsDownload = true;
                }
                
                break;
            case 7:
                if (Progress != null)
                {
                    // Resumes a download paused by the pause request from onServiceConnected, but
                    // only after Progress has been created by CheckFileIntegrity.
                    if (mRemoteService != null)
                    {
                        mRemoteService.requestContinueDownload();
                    }
                    
                    Progress.setText("STATE_PAUSED_BY_REQUEST");
                }
                
                break;
            case 8:
                if (Progress != null)
                {
                    Progress.setText("STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");

                    AskToContinueDownload(false);
                }
                
                break;
            case 9:
                if (Progress != null)
                {
                    Progress.setText("STATE_PAUSED_NEED_CELLULAR_PERMISSION");
                    
                    AskToContinueDownload(false);
                }
                
                break;
            case 10:
                if (Progress != null)
                {
                    Progress.setText("STATE_PAUSED_ROAMING");

                    AskToContinueDownload(false);
                }
                
                break;
            case 12:
                if (Progress != null)
                {
                    Progress.setText("STATE_PAUSED_SDCARD_UNAVAILABLE");
                }
                
                break;
            case 13:
                if (Progress != null)
                {
                    Progress.setText("STATE_FAILED_UNLICENSED");
                    AskToContinueDownload(true);
                }
                
                break;
            case 14:
                if (Progress != null)
                {
                    Progress.setText("STATE_FAILED_FETCHING_URL");
                    AskToContinueDownload(true);
                }
                
                break;
            case 16:
                if (Progress != null)
                {
                    Progress.setText("STATE_FAILED_CANCELED");
                    AskToContinueDownload(true);
                }
               
                break;
            case 17:
                if (Progress != null)
                {
                    Progress.setText("STATE_FAILED");
                    AskToContinueDownload(true);
                }
               
                break;
            default:
                break;
        }
    }

    // The downloader reports on the main thread, where the question has to show: it is asked on a thread of its own.
    // Yes goes on with a paused download; No to a failed one ends the app.
    private void AskToContinueDownload(final boolean bFailed)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                if (WouldYouLikeToDownloadMessageBox() == true)
                {
                    if (bFailed == false && mRemoteService != null)
                    {
                        mRemoteService.requestContinueDownload();
                    }
                }
                else if (bFailed == true)
                {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }).start();
    }
    
    /**
     * Shows whole-percent progress by integer division; for example, 1500 of 4000 bytes gives
     * 150000/4000 = 37%.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        Log.d("UE3", "onDownloadProgress");
        
        Log.d("UE3", Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");

        if (Progress != null)
        {
            Progress.setText( Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        }
        
        // The bar gets a float fraction in the range 0 to 1; the cast before dividing keeps the
        // fraction from truncating to 0.
        UpdateProgress(( float )progress.mOverallProgress / progress.mOverallTotal);
    }

    /**
     * Posts the creation of a full-screen progress bar over the current content. Each call adds
     * another bar and replaces the field.
     */
    public void ShowProgress()
    {
        GetHandler().post( new Runnable()
        {
            public void run()
            {
                DownloadProgressBar = new GPProgressBar(UE3JavaApp.this);
                addContentView(DownloadProgressBar, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            }
        } );
    }

    /**
     * Can be called from any thread, including the unzip task, since the bar is only touched in
     * the posted runnable.
     */
    public void UpdateProgress(float Percent)
    {
        final float FinalPercent=Percent;

        GetHandler().post( new Runnable()
        {
            public void run()
            {
                if (DownloadProgressBar != null)
                {
                    DownloadProgressBar.SetProgress(FinalPercent);
                    DownloadProgressBar.invalidate();
                }
            }
        } );
    }

    /**
     * Only hides the bar; it stays in the view tree, and later UpdateProgress calls still redraw
     * it.
     */
    public void HideProgress()
    {
        GetHandler().post( new Runnable()
        {
            public void run()
            {
                if (DownloadProgressBar != null)
                {
                    DownloadProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } );
    }
    /**
     * END XAPK 다운로드 해야하는 파일이 있는지 확인하고
     * 다운로드 받았으면 파일이 정상적으로 받았는지 확인한다.
     *******************************************************************************************/
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // A stored language equal to "null" or to the current one means a normal start. A stored
        // language that differs means the device locale changed while the game was interrupted,
        // for example saved "en" and now "ko"; the key is then reset and the process exits so that
        // the next launch starts cleanly.
        mPrefs = getPreferences(Context.MODE_PRIVATE);
        String oldLocale = mPrefs.getString("language", "null");
        
        if (oldLocale.equals("null") || oldLocale.equals(getResources().getConfiguration().locale.getLanguage()))
        {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            bHasNewMarket=IsNewMarketInstalled();
            handler = new Handler();
            // Runs synchronously. With enough memory it builds the GPU view at once; otherwise it
            // waits for the low-memory dialog.
            systemStartupCheck();

            // The 0.74 scale is requested before the download setup, and its resize is posted to
            // run once onCreate returns.
            JavaCallback_SetFixedSizeScale(0.74f);

            if (USE_GOOGLE_PLAY == true)
            {
                GooglePlayDownload();
            }
        }
        else
        {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("language", "null");
            ed.commit();

            // finish in this class only logs, so System.exit is what actually ends the process
            // here.
            finish();
            System.exit(0);
        }
    }

    /**
     * Starts the background unzip unless extraction is already done or under way, and always
     * returns true.
     */
    private boolean GooglePlayDecompress()
    {
        if (mIsUnZip == false)
        {
            Log.d("UE3", "GooglePlayDecompress");
            validateXAPKZipFiles();
        }
        
        return true;
    }
    
    /**
     * If any expansion file is missing, it asks the downloader library to start its service. When
     * a download is really needed, the client stub is set up and the method returns with
     * mIsDownload still false. In every other case, including an exception, the files count as
     * delivered, and the unzip runs unless the success marker already exists.
     */
    private boolean GooglePlayDownload()
    {
        Log.d("UE3", "USE_GOOGLE_PLAY");
        
        Log.d("UE3", "expansionFilesDelivered");

        if (expansionFilesDelivered() == false)
        {
            Log.d("UE3", "Start Google Play Download");
            
            try
            {
                // Build an Intent to start this activity from the Notification
                Intent launchIntent = getIntent();
                // Intent used by the download notification to bring this activity back; CLEAR_TOP
                // reuses the existing instance instead of stacking a new one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
  
                if (launchIntent.getCategories() != null)
                {
                    for (String category : launchIntent.getCategories())
                    {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
  
                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
  
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, SampleDownloaderService.class);
                
                // Any result other than NO_DOWNLOAD_REQUIRED means the service has started or will
                // resume a download, so the completion callback, not this method, sets
                // mIsDownload.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    Log.d("UE3", "NO_DOWNLOAD_REQUIRED");
                    
                    // The DownloaderService has started downloading the files, show progress
                    initializeDownloadUI();
                    return true;
                } 
            } 
            catch (NameNotFoundException e)
            {
                Log.d("UE3", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        
        // A present success marker makes GooglePlayDecompress below skip the unzip.
        mIsUnZip  = expansionFilesDecompressed();
        mIsDownload = true;
        
        GooglePlayDecompress();
        
        return true;
    }
    
    /**
     * Restarts the app through its own launch intent with CLEAR_TOP; any failure is only logged.
     */
    public void RelaunchApp()
    {
        try
        {
            Intent ourIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            ourIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ourIntent);
        }
        catch(Exception e)
        {
            Log.d("UE3", "RelaunchApp: " + e.getMessage());
        }
    }
        
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        JavaCallback_RestorePurchases();
        
        // Same locale check as onCreate, so coming back to a stopped activity after a language
        // change also ends the process.
        mPrefs = getPreferences(Context.MODE_PRIVATE);
        String oldLocale = mPrefs.getString("language", "null");
        if (!oldLocale.equals("null") && !oldLocale.equals(getResources().getConfiguration().locale.getLanguage()))
        {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("language", "null");
            ed.commit();
            
            finish();
            System.exit(0);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        Log.d("UE3", "onConfigurationChanged: "+newConfig);
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * A playing movie is not paused here: MovieError reports it to native code as finished and
     * tears it down. Music is paused so RestoreMedia can resume it.
     */
    public void HaltMedia()
    {
        try
        {
            if(mediaPlayer!=null)
                MovieError();
        }
        catch(Exception e1)
        {
            Log.d("UE3","Failed Pause Movie "+e1.getMessage());
        }
        
        try
        {
            if(songPlayer!=null)
                songPlayer.pause();
        }
        catch(Exception e2)
        {
            Log.d("UE3","Failed HaltMusic "+e2.getMessage());
        }
    }
    
    public void RestoreMedia()
    {
        try
        {
            if(mediaPlayer!=null)
                mediaPlayer.start();
        }
        catch(Exception e1)
        {
            Log.d("UE3","Failed Restore Movie "+e1.getMessage());
        }
        
        try
        {
            if(songPlayer!=null)
                songPlayer.start();
        }
        catch(Exception e2)
        {
            Log.d("UE3","Failed RestoreMusic "+e2.getMessage());
        }
    }
    
    /**
     * The pause path stops media, tells native code, saves the current language and drops the wake
     * lock. The resume path needs window focus and takes a fresh wake lock. The paused flag keeps
     * each path from running twice in a row, as onPause, onUserLeaveHint and surfaceDestroyed can
     * all request a pause.
     */
    public void SetInterruption(boolean PauseGame)
    {
        if (PauseGame == true && paused==false)
        {
            Log.d("UE3","1 SetInterruption: "+PauseGame);
            paused = true;
            
            HaltMedia();
            
            Log.d("UE3","2 SetInterruption: "+PauseGame);
                        
            // Native code returning false to the pause notice ends the process at once.
            if(!NativeCallback_InterruptionChanged(true))
            {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            
            Log.d("UE3","3 SetInterruption: "+PauseGame);
            
            // Saving the language here lets onRestart or the next onCreate notice a locale change
            // made while the game was in the background.
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("language", getResources().getConfiguration().locale.getLanguage());
            ed.commit();

            Log.d("UE3","4 SetInterruption: "+PauseGame);
            
            if (CurrentLock != null)
            {
                CurrentLock.release();
                CurrentLock=null;
            }
            
            Log.d("UE3","5 SetInterruption: "+PauseGame);
            
            bSurfaceCreatedThisPass=false;
        }
        
        if (PauseGame == false && paused == true && bWindowHasFocus == true)
        {
            Log.d("UE3","SetInterruption 1: "+PauseGame);
            paused = false;
            
            // Any lock still held is released first so that only one wake lock is ever held.
            if (CurrentLock != null)
            {
                CurrentLock.release();
                CurrentLock=null;
            }
            
            Log.d("UE3","SetInterruption 2: "+PauseGame);

            NativeCallback_InterruptionChanged(false);

            PowerManager BrightWakelock = (PowerManager) getSystemService(Context.POWER_SERVICE);
            CurrentLock = BrightWakelock.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
            CurrentLock.acquire();
            
            Log.d("UE3","SetInterruption 3: "+PauseGame);
            RestoreMedia();
            Log.d("UE3","SetInterruption 4: "+PauseGame);
        }
    }
    
    /**
     * Pauses as soon as the user heads away, for example with the Home key, before onPause
     * arrives.
     */
    @Override protected void onUserLeaveHint() 
    {
        Log.d("UE3","onUserLeaveHint");
        super.onUserLeaveHint();
        SetInterruption(true);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        Log.d("UE3","onWindowFocusChanged: "+hasFocus);
        // Losing focus does not pause the game; it only stops a pending resume until focus
        // returns.
        bWindowHasFocus = hasFocus;
        if(hasFocus == true)
            SetInterruption(false);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("UE3", "Registering purchase observer");
    }

    @Override
    protected void onStop() {

        // Detaching the stub stops downloader callbacks while the activity is not visible;
        // onResume reconnects it.
        if (mDownloaderClientStub != null)
        {
            mDownloaderClientStub.disconnect(this);
        }
        
        super.onStop();
        Log.d("UE3", "Unregistering purchase observer");
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy");
        
        // Resetting the language key keeps the next launch from being treated as a locale change.
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("language", "null");
        ed.commit();
        
        super.onDestroy();
      
        // systemCleanup ends by killing the process, so nothing after this point runs.
        systemCleanup();
    }
    
    /**
     * Overridden to log only, so calls to finish in this class leave the activity running. Paths
     * that must end the app also call killProcess or System.exit.
     */
    @Override
    public void finish()
    {
        Log.d("UE3","+++++++++++++++++++++++++++++++++++ FINISH!!!");
    }
    
    @Override
    protected void onPause()
    {
        Log.d("UE3","onPause");
        super.onPause();
        // Cleared before SetInterruption so the flag already reads inactive while the pause is
        // processed.
        bAppActive = false;
        SetInterruption(true);
    }
    
    @Override
    protected void onResume()
    {
        // The stub is reconnected before super.onResume so downloader updates resume as soon as
        // the activity is visible.
        if (mDownloaderClientStub != null)
        {
            mDownloaderClientStub.connect(this);
        }
        
        Log.d("UE3","onResume");
        super.onResume();
        UpdateNetworkStatus();
        bAppActive = true;
        // Has no effect until the window has focus; onWindowFocusChanged(true) completes the
        // resume in that case.
        SetInterruption(false);        
    }

    public void JavaCallback_KillProcess()
    {
        Log.d("UE3","+++++++++++++++++++++++++++++++++++ KillProcess!!!");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Stops any movie and shows a reinstall prompt, then blocks the calling thread until a button
     * is pressed. It must not be called on the UI thread, which has to be free to show the dialog.
     * Both answers end the process, and Yes first deletes the unzip success marker so the next
     * start extracts the expansion data again.
     */
    public void JavaCallback_ShaderError()
    {
        StopVideo();

        mIsPopupClosed = false;

        handler.post(new Runnable() {
            public void run() {
                    new AlertDialog.Builder(UE3JavaApp.this)
                    .setMessage("There is insufficient video memory available to run the game.\nPlease close all open applications or reboot your device.\n\nIf the problem persists, please delete the application and reinstall.\nWould you like to reinstall?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    
                         @Override
                         public void onClick(DialogInterface dialog,
                                   int which) {
                              File file = new File("/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/success.txt");
                              file.delete();
     
                              Log.d("UE3","+++++++++++++++++++++++++++++++++++ YES : JavaCallback_ShaderError!!!");
                              dialog.dismiss();
                              finish();
     
                              mIsPopupClosed = true;
                              android.os.Process.killProcess(android.os.Process.myPid());
                         }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                             Log.d("UE3","+++++++++++++++++++++++++++++++++++ NO : JavaCallback_ShaderError!!!");
                             dialog.dismiss();
                             finish();

                             mIsPopupClosed = true;
                             android.os.Process.killProcess(android.os.Process.myPid());
                            }
                    }).setCancelable(false).show();
             }
        });
     
        while(mIsPopupClosed == false)
        {
            Log.d("UE3", "Wait ShderError");
            
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Stops any movie and offers to open this app's store page. Unlike the other popups it returns
     * at once without waiting for an answer.
     */
    public void JavaCallback_RankingPopup()
    {
        StopVideo();

        mIsPopupClosed = false;

        handler.post(new Runnable() {
            public void run() {
                ImageView v = new ImageView(UE3JavaApp.this);
                v.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.rankingstar));
                    new AlertDialog.Builder(UE3JavaApp.this)
                    .setMessage("Please rate Renaissance Blood\nYour five stars will be made game more interesting.\n")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    
                         @Override
                         public void onClick(DialogInterface dialog,
                                   int which) {
                              String url = "market://details?id=" + "com.Dorvalio.NC.THD.RenaissanceBlood";
                              Uri uri = Uri.parse(url);
                              Intent it = new Intent(Intent.ACTION_VIEW, uri);
                              startActivity(it);
                              Log.d("UE3","+++++++++++++++++++++++++++++++++++ YES : JavaCallback_RankingPopup!!!");
                              dialog.dismiss();
                              finish();
     
                              mIsPopupClosed = true;
                         }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                
                             Log.d("UE3","+++++++++++++++++++++++++++++++++++ NO : JavaCallback_RankingPopup!!!");
                             dialog.dismiss();
                             finish();

                             mIsPopupClosed = true;
                            }
                    }).setCancelable(false).setView(v).show();
             }
        });
    }
    
    /**
     * Stops any movie, shows the corrupted-files notice and blocks the calling thread until Ok.
     * Since finish only logs, the caller resumes afterwards.
     */
    public void JavaCallback_AlteredPopup()
    {
        StopVideo();

        mIsPopupClosed = false;

        handler.post(new Runnable() {
            public void run() {
                    new AlertDialog.Builder(UE3JavaApp.this)
                    .setMessage("The program can't start due to corrupted files.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    
                         @Override
                         public void onClick(DialogInterface dialog,
                                   int which) {
                              finish();
     
                              mIsPopupClosed = true;
                         }
                    }).setCancelable(false).show();
             }
        });
     
        while(mIsPopupClosed == false)
        {
            Log.d("UE3", "Wait altered");
            
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * While the keyboard overlay is open every touch is consumed. Otherwise touches the activity
     * did not handle go to native code in surface-buffer pixels: each pointer on a move, or the
     * one pointer that changed for any other action.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret = super.onTouchEvent(event);

        if(bKeyboardOpen==true) {
            ret = true;
        }
        else if(ret==false) {
            final int action = event.getAction();
            final int actionCode = action & MotionEvent.ACTION_MASK;
            // A move event carries the current position of every pointer, so each one is reported
            // with its own pointer id.
            if(actionCode == MotionEvent.ACTION_MOVE) {
                for(int pointerIter=0; pointerIter<event.getPointerCount(); pointerIter++) {
                    int x = (int) event.getX(pointerIter);
                    int y = (int) event.getY(pointerIter);
                    // Coordinates are scaled into the fixed-size surface buffer; at the 0.74 scale
                    // set in onCreate, a touch at x=1000 reaches native code as 740.
                    x = (int) (x * GScreenScalePercent);
                    y = (int) (y * GScreenScalePercent);
                    ret |= NativeCallback_InputEvent(MotionEvent.ACTION_MOVE, x, y, event.getPointerId(pointerIter), event.getEventTime());
                }
            }
            else {
                // For action 0x0105 the low byte 5 is ACTION_POINTER_DOWN, and the bits above
                // ACTION_POINTER_INDEX_SHIFT give pointer index 1, so the second pointer's id is
                // reported with ACTION_DOWN.
                final int OwningIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int OwningPointer = event.getPointerId( OwningIndex );

                // fix for ACTION_POINTER_UP/DOWN event delivery
                int fixedActionCode = actionCode;
                // Secondary pointer up and down are folded into plain ACTION_UP and ACTION_DOWN;
                // the pointer id tells native code which finger changed.
                if ( fixedActionCode == MotionEvent.ACTION_POINTER_UP )
                {
                    fixedActionCode = MotionEvent.ACTION_UP;
                }

                else if ( fixedActionCode == MotionEvent.ACTION_POINTER_DOWN )
                {
                    fixedActionCode = MotionEvent.ACTION_DOWN;
                }

                int x = (int) event.getX(OwningIndex);
                int y = (int) event.getY(OwningIndex);
                x = (int) (x * GScreenScalePercent);
                y = (int) (y * GScreenScalePercent);

                ret |= NativeCallback_InputEvent( fixedActionCode, x, y, OwningPointer, event.getEventTime() ); 
            }
        }

        return ret;
    }

    private void dumpEvent(MotionEvent event) {
       String[] names = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
       StringBuilder sb = new StringBuilder();
       int action = event.getAction();
       int actionCode = action & MotionEvent.ACTION_MASK;

       // fix for ACTION_POINTER_UP/DOWN event delivery
       int fixedActionCode = actionCode;
       if ( fixedActionCode == MotionEvent.ACTION_POINTER_UP )
       {
          fixedActionCode = MotionEvent.ACTION_UP;
       }

       else if ( fixedActionCode == MotionEvent.ACTION_POINTER_DOWN )
       {
           fixedActionCode = MotionEvent.ACTION_DOWN;
       }

       sb.append("event ACTION_" ).append(names[fixedActionCode]);
       if (fixedActionCode == MotionEvent.ACTION_DOWN
             || fixedActionCode == MotionEvent.ACTION_UP) {
          sb.append("(pid ").append(event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));
          sb.append(")");
          Log.d("UE3", sb.toString());
       }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UE3","onActivityResult");
    }

    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("UE3","onKeyDown "+keyCode+event);        

        // Menu, Search, Back and D-pad centre are consumed, so the system takes no default action
        // for them; for example, Back does not close the activity.
        if(keyCode==KeyEvent.KEYCODE_MENU)
            return true;
        else if(keyCode==KeyEvent.KEYCODE_SEARCH)
            return true;
        else if(keyCode==KeyEvent.KEYCODE_BACK)
            return true;
        else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER)
            return true;
        else
            return super.onKeyDown(keyCode, event);
     }

     @Override
     public boolean onKeyUp(int keyCode, KeyEvent event)
     {
        Log.d("UE3","onKeyUp "+keyCode+event);        

        //TODO correct handling for key repeat?
        if(keyCode==KeyEvent.KEYCODE_MENU)
           return true;
        else if(keyCode==KeyEvent.KEYCODE_SEARCH)
            return true;
        else if(keyCode==KeyEvent.KEYCODE_BACK)
            return true;
        else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER)
            return true;
        else if(bKeyboardOpen==true && (keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_BACK))
        {
            if(KeyboardText!=null)
                NativeCallback_KeyboardFinished( KeyboardText.getText().toString().trim());
            JavaCallback_HideKeyBoard();
            return true;
        }
        else if(bIsMoviePlaying==true && keyCode==KeyEvent.KEYCODE_BACK)
        {
           MovieError();
           return true;
        }
        else
           return super.onKeyUp(keyCode, event);
     }


    /**
     * Replaces any current movie. It first checks that the file exists under
     * UE3ExternalStoragePath or in the assets, and reports the movie as finished at once if
     * neither holds it. It then posts creation of an on-top video surface; the player itself is
     * built only in that surface's surfaceCreated callback.
     */
    public void StartVideo(String FullPath)
    {
        StopVideo();

        bIsMoviePlaying=true;

        File VideoFile = new File(UE3ExternalStoragePath+FullPath);
        
        // The asset is opened only to prove it exists and is closed again; the player opens it a
        // second time later.
        if (false == VideoFile.exists())
        {
            try
            {
                AssetManager assetManager = getAssets();
                AssetFileDescriptor assetFD = assetManager.openFd(FullPath);
                assetFD.close();
            }
            catch(Exception e1)
            {
                Log.d("UE3", "EXCEPTION - Failed to find video!!! " + UE3ExternalStoragePath + FullPath);
                NativeCallback_MovieFinished();
                return;
            }
        }

        final String triggeredMoviePath=FullPath;

        // Waits for the previous movie's preparation thread to end before a new player can be
        // created.
        if(MoviePrepareThread!=null)
        {
            try
            {
                MoviePrepareThread.join();
            }
            catch(Exception e1)
            {
                Log.d("UE3", "EXCEPTION - Couldnt join movie thread!!!");
            }

            MoviePrepareThread=null;
        }

        final UE3JavaApp app = this;
        handler.post(new Runnable() {
            public void run() {
                videoView = new SurfaceView(app);
                // Keeps the video above the GPU surface, which was added to the window first.
                videoView.setZOrderOnTop(true);
                SurfaceHolder videoHolder = videoView.getHolder();
                videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                videoHolder.addCallback(
                    new Callback() {
                        @Override
                        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                            Log.d("UE3", "StartVideo.surfaceChanged called");
                        }
                        @Override
                        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                            Log.d("UE3", "StartVideo.surfaceDestroyed called");
                        }
                        @Override
                        public void surfaceCreated(SurfaceHolder surfaceHolder) {
                            Log.d("UE3", "StartVideo.surfaceCreated called");
                            // Builds the player only for the current video view and only if none
                            // exists, so callbacks from a stale view, or a repeated creation, are
                            // ignored.
                            if(videoView != null && mediaPlayer == null && surfaceHolder == videoView.getHolder())
                            {
                                try
                                {
                                    //Play the movie
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.reset();

                                    String SDCardPath = UE3ExternalStoragePath+triggeredMoviePath;
                                    File SDCardFile = new File(SDCardPath);

                                    // A copy under UE3ExternalStoragePath takes precedence over
                                    // the packaged asset of the same path.
                                    if(SDCardFile.exists()==true)
                                    {
                                        mediaPlayer.setDataSource(SDCardPath);
                                        Log.d("UE3","Starting video(from Storage): "+SDCardPath);
                                    }
                                    else
                                    {
                                        AssetManager assetManager = getAssets();
                                        String AssetPath = triggeredMoviePath;
                                        try
                                        {
                                            AssetFileDescriptor assetFD = assetManager.openFd(AssetPath);
                                            mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                                            assetFD.close();
                                            Log.d("UE3","Starting video(from Assets): "+AssetPath);
                                        }
                                        catch(Exception e1)
                                        {
                                            Log.d("UE3","EXCEPTION - Failed Finding video in scard & assets: "+AssetPath);
                                        }
                                    }

                                    mediaPlayer.setDisplay(surfaceHolder);
                                    // Completion arrives in onCompletion, which notifies native
                                    // code and tears the movie down.
                                    mediaPlayer.setOnCompletionListener(app);

                                    // Preparation and start are handed to a MoviePreparationThread
                                    // on a thread of its own, kept in MoviePrepareThread so the
                                    // next StartVideo can join it.
                                    MoviePrepareThread=new Thread(new MoviePreparationThread(mediaPlayer,app),"MoviePrepareThread");
                                    MoviePrepareThread.start();
                                }
                                catch (Exception e) 
                                {
                                    MovieError();
                                    Log.d("UE3", "EXCEPTION - Couldn't start video: " + triggeredMoviePath);
                                }
                            }
                        }
                    }
                );

                addContentView(videoView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                Log.d("UE3", "Video triggered: " + triggeredMoviePath);

                // Runs after the view is attached, so PlayVideoName takes the requested name only
                // once the movie is actually being set up.
                PlayVideoName = TempVideoName;
            }
        });
    }

    public Handler GetHandler()
    {
        return handler;
    }

    /**
     * Notifies native code before tearing down, matching onCompletion, so native code always hears
     * the movie finished first.
     */
    @Override
    public void MovieError()
    {
        NativeCallback_MovieFinished();
        StopVideo();
    }

    //Close the video surface when play finishes
    private void StopVideo()
    {
        // StopVideoName is captured before the teardown is posted, so native code is told the name
        // of the movie that was playing when the stop was requested.
        Log.d("UE3","StopVideo!!!!!!!!!!!! "+StopVideoName+" "+PlayVideoName);
        StopVideoName = PlayVideoName;

        bIsMoviePlaying = false;
        handler.post(new Runnable() {
            public void run() {

                Log.d("UE3", "StopVideo called");

                // NativeCallback_StopMovie fires only if a player existed; a stop before the video
                // surface was created only removes the view.
                if (mediaPlayer != null)
                {
                    Log.d("UE3", "Stopping video");
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                    Log.d("UE3","handler.post(new Runnable() bIsMoviePlaying "+bIsMoviePlaying);
                    NativeCallback_StopMovie(StopVideoName);
                    PlayVideoName = "";
                }

                if (videoView != null)
                {
                    ViewGroup parent = (ViewGroup) videoView.getParent();        
                    parent.removeView(videoView);
                    videoView=null;
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.d("UE3", "onCompletion called");
        NativeCallback_MovieFinished();
        StopVideo();
    }

    /**
     * Hides the download progress bar and plays Movies/<name>.m4v; for example, "Default" resolves
     * to Movies/Default.m4v under UE3ExternalStoragePath or in the assets.
     */
    public void JavaCallback_StartVideo(String VideoName)
    {
        HideProgress();
        
        TempVideoName = VideoName;
        Log.d("UE3","JavaCallback_StartVideo: "+ VideoName + ".m4v");
        StartVideo("Movies/"+VideoName+".m4v");
    }

    public void JavaCallback_StopVideo()
    {
        Log.d("UE3","JavaCallback_StopLoadingScreen");
        StopVideo();
    }

    public void JavaCallback_ShowAds()
    {
        Log.d("UE3","JavaCallback_ShowAds");
    }

    public void JavaCallback_HideAds()
    {
        Log.d("UE3","JavaCallback_HideAds");
    }

    /**
     * In-app billing is reported as unsupported, and the purchase callbacks below do nothing.
     */
    public boolean JavaCallback_IsInAppBillingSupported()
    {
        return false;
    }

    public void JavaCallback_RequestPurchase(String purchaseID)
    {
    }

    public void JavaCallback_RestorePurchases()
    {
    }
  

    /**
     * Checks the installed Play Store app's version name for at least 2.3 by comparing the first
     * two dot-separated numbers: "3.1.5" and "2.3" pass, and "2.2.0" fails. A missing package or a
     * non-numeric part lands in the catch and gives false.
     */
    private boolean IsNewMarketInstalled()
    {
        boolean ret=false;

        PackageManager packageManager = this.getPackageManager();
        PackageInfo marketPackageInfo;
        try 
        {
            marketPackageInfo = packageManager.getPackageInfo("com.android.vending", 0);
            String[] versionTokens = marketPackageInfo.versionName.split("\\.");
            if(versionTokens.length>=2)
            {
                int majorVersion = Integer.parseInt(versionTokens[0]);
                int minorVersion = Integer.parseInt(versionTokens[1]);
                if(majorVersion > 2 || (majorVersion==2 && minorVersion>=3))
                    ret=true;
            }
        }
        catch (Exception e) 
        {
            Log.d("UE3","Couldn't find market on the phone...");
        }

        return ret;
    }

    public boolean JavaCallback_IsMoviePlaying()
    {
        return bIsMoviePlaying;
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it. NEW_TASK lets it open in its own
     * task, and the start is posted to the UI thread.
     */
    public void JavaCallback_ShowWebPage(String theURL)
    {
        final String FinalURL=theURL;
        handler.post(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(FinalURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);  
            }
         });        
    } 
    
    /**
     * Opens this package's own store page through a market: URI.
     */
    public void GoToOurApp()
    {
        handler.post(new Runnable() {
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);  
            }
         });        
    }

    /**
     * Places an EditText over the game at the given screen position and forces the soft keyboard
     * up. The top is raised by 5 px and the size value grown by 10. For example, posY 300 and
     * sizeY 340 give FinalPosY 295, FinalSizeY 350 and a 55 px tall field. A second call while the
     * overlay exists only re-sets the open flag and keeps the old text.
     */
    public void JavaCallback_ShowKeyBoard(String InputText, float posX, float posY, float sizeX, float sizeY)
    {
        Log.d("UE3","JavaCallback_ShowKeyBoard");
        final String FinalText=InputText;
        final int FinalPosX=(int)posX;
        final int FinalPosY=(int)posY-5;
        final int FinalSizeX=(int)sizeX;
        final int FinalSizeY=((int)sizeY)+10;
        final Activity app = this;
        handler.post(new Runnable() {
            public void run() {

                if(KeyboardTextLayout==null)
                {
                    KeyboardTextLayout = new LinearLayout(app);
                    KeyboardTextLayout.setOrientation(LinearLayout.VERTICAL);

                    KeyboardText= new EditText(app);
                    KeyboardText.setHeight(FinalSizeY-FinalPosY);
                    KeyboardText.setText(FinalText);

                    // Raw input type sets a plain-text keyboard without changing how the field
                    // itself behaves.
                    KeyboardText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    KeyboardTextLayout.addView(KeyboardText,0);

                    // With surfaceHeight 720 and FinalSizeY 350 this leaves 720-350-120 = 250 px
                    // of bottom padding, which keeps the overlay clear of the keyboard area.
                    int bottomPadding = surfaceHeight-FinalSizeY-120;
                    KeyboardTextLayout.setPadding(FinalPosX-10, FinalPosY, 0, bottomPadding);
                    addContentView(KeyboardTextLayout, new LayoutParams(FinalSizeX, LayoutParams.FILL_PARENT));

                    KeyboardText.requestFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
                }

                bKeyboardOpen=true;
            }
        });
    }

    /**
     * Hides the soft keyboard and removes the overlay on the UI thread. bKeyboardOpen clears only
     * when the posted runnable runs, so touches stay swallowed until then.
     */
    public void JavaCallback_HideKeyBoard()
    {
        Log.d("UE3","JavaCallback_HideKeyBoard");
        handler.post(new Runnable() {
            public void run() {

                if(KeyboardTextLayout!=null)
                {
                    InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(KeyboardText.getWindowToken(),0);
                    ViewGroup parent = (ViewGroup) KeyboardTextLayout.getParent();        
                    parent.removeView(KeyboardTextLayout);
                    KeyboardTextLayout=null;
                    KeyboardText=null;
                }

                bKeyboardOpen=false;
            }
        });
    }

    /**
     * Posts a non-cancelable exit confirmation: the yes button kills the process at once and the
     * no button only closes the dialog. It does not block the caller.
     */
    public void JavaCallback_ShowCloseDialog(String dialogText, String yesString, String noString)
    {
        final String messageString=dialogText;
        final String yeaString=yesString;
        final String nayString=noString;

        Log.d("UE3","JavaCallback_ShowCloseDialog");

        final Activity app = this;
        handler.post(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(app);
                builder.setMessage(messageString)
                .setCancelable(false)
                .setPositiveButton(yeaString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(nayString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });        

        
    }

    /**
     * Returns the host address of the first non-loopback address found across all interfaces in
     * enumeration order, which may be IPv6. It returns null when there is none or the enumeration
     * fails, and surfaceCreated then stores an empty LOCAL_IP.
     */
    public String getLocalIpAddress() 
    {
        try 
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) 
                        return inetAddress.getHostAddress();
                }                    
            }
        } 
        catch (SocketException ex) 
        {
            System.out.println(ex.toString());
        }
        return null;
    }

    public boolean JavaCallback_SwapBuffers()
    {
        return swapBuffers();
    }

    /**
     * Presents the frame. A missing surface counts as a failure. Since the count is tested before
     * it is incremented, the twelfth failure in a row writes the crash marker and kills the
     * process. A lost context is fatal at once, and the next start's CheckStartupCrash finds the
     * marker and tells NativeCallback_Init.
     */
    public boolean swapBuffers()
    {
        boolean ret=false;
        if (eglSurface != null && egl.eglSwapBuffers(eglDisplay, eglSurface))
        {
            // only failures in a row count
            SwapBufferFailureCount = 0;
            ret = true;
        }
        else {
            if(SwapBufferFailureCount>10)
            {
                WriteCrash();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            SwapBufferFailureCount++;

            if (eglSurface == null)
            {
                System.out.println("swapBuffers: eglSurface is NULL");
            }
            else
            {
                // reading the error clears it: it is read once
                int SwapError=egl.eglGetError();
                System.out.println("swapBuffers: eglSwapBuffers err: "+SwapError);
                if(SwapError==EGL11.EGL_CONTEXT_LOST)
                {
                    System.out.println("swapBuffers: EGL11.EGL_CONTEXT_LOST err: "+SwapError);
                    WriteCrash();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
        return ret;
    }

    public boolean JavaCallback_MakeCurrent()
    {
        return makeCurrent();
    }

    /**
     * Binds the context and surface to the calling thread. It needs both JavaCallback_InitEGL and
     * createEGLSurface to have succeeded, and a lost context writes the crash marker and ends the
     * process.
     */
    public boolean makeCurrent()
    {
        boolean ret=false;
        if (eglContext == null)
        {
            System.out.println("eglContext is NULL");
            ret = false;
        }
        else if (eglSurface == null)
        {
            System.out.println("eglSurface is NULL");
            ret = false;
        }
        else if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
        {
            // reading the error clears it: it is read once
            int MakeCurrentError=egl.eglGetError();
            System.out.println("eglMakeCurrent err: "+MakeCurrentError);
            ret = false;

            if(MakeCurrentError==EGL11.EGL_CONTEXT_LOST)
            {
                System.out.println("EGL11.EGL_CONTEXT_LOST err: "+MakeCurrentError);
                WriteCrash();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }
        else
        {
            System.out.println("eglMakeCurrent succeeded");
            ret = true;
        }
        return ret;
    }

    public boolean JavaCallback_UnmakeCurrent()
    {
        return unMakeCurrent();
    }

    /**
     * Releases any context and surface from the calling thread, which another thread must do
     * before it can make them current.
     */
    public boolean unMakeCurrent()
    {
        boolean retVal = true;
        if (!egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
        {
            System.out.println("egl(Un)MakeCurrent err: "+egl.eglGetError());
            retVal = false;
        }
        else
        {            
            System.out.println("eglMakeCurrent null succeeded");
        }
        return retVal;
    }

    @Override
    public void MessageUpdate(String NewMessage)
    {
        // The Progress reference is taken when posting; if StartSystem has already nulled it,
        // UpdateProgressText receives null.
        handler.post(new UpdateProgressText(Progress, NewMessage));

        if(bReceivedFirstInstallMessage==false)
        {
            handler.post(new Runnable() {
                public void run() {
                }
            });
        }

        bReceivedFirstInstallMessage=true;
    }

    /**
     * Builds and shows a dialog on the UI thread, so it can be called from any thread. The Search
     * key is swallowed while the dialog is up, and ActiveDialog is set only once the posted
     * runnable has shown it.
     */
    public void ShowDefaultAlertDialogBoxOnMainThread(String Message, String PositiveString, DialogInterface.OnClickListener PositiveAction, String NegativeString, DialogInterface.OnClickListener NegativeAction, DialogInterface.OnCancelListener CancelAction)
    {
        final String fMessage = Message;
        final String fPositiveString = PositiveString;
        final DialogInterface.OnClickListener fPositiveAction = PositiveAction;
        final String fNegativeString = NegativeString;
        final DialogInterface.OnClickListener fNegativeAction = NegativeAction;
        final DialogInterface.OnCancelListener fCancelAction = CancelAction;

        GetHandler().post( new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder Builder = new AlertDialog.Builder(UE3JavaApp.this)
                    .setMessage(fMessage)
                    .setPositiveButton(fPositiveString, fPositiveAction)
                    .setNegativeButton(fNegativeString, fNegativeAction)
                    .setOnCancelListener(fCancelAction);

                Builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.d("UE3","Dialog Key Pressed"+keyCode+event);
                        if(keyCode==KeyEvent.KEYCODE_SEARCH)
                        {
                            Log.d("UE3","Search Pressed!!!");
                            return true;
                        }
                        else
                            return false;
                    }
                });

                ActiveDialog = Builder.show();
            }
        });
    }

    public boolean bDialogCompleted = false;
    public boolean bDialogPositive = false;
    public boolean bDialogOpen = false;
    public AlertDialog ActiveDialog = null;

    /**
     * Shows the download prompt and blocks the calling thread, polling every 10 ms until Yes, No
     * or cancel. Cancel counts as No. It must run off the UI thread, which has to be free to show
     * the dialog. The Wi-Fi flag selects between the plain prompt and the mobile-data warning.
     */
    public boolean WouldYouLikeToDownloadMessageBox()
    {
        bDialogCompleted = false;
        bDialogPositive = false;
        bDialogOpen = true;

        String UpdateMessageBox;
        if (bIsOnWifi)
           UpdateMessageBox = getString( R.string.DownloadGameContent );
        else
            UpdateMessageBox = getString( R.string.DownlooadWarning );

        ShowDefaultAlertDialogBoxOnMainThread(UpdateMessageBox, getString( R.string.Yes ), new DialogInterface.OnClickListener()
        {
                public void onClick( DialogInterface i, int a )
                {
                    bDialogCompleted = true;
                    bDialogPositive = true;
                }
        }, getString( R.string.No ), new DialogInterface.OnClickListener()
        {
                public void onClick( DialogInterface i, int a )
                {
                    bDialogCompleted = true;
                    bDialogPositive = false;
                }
        }, new DialogInterface.OnCancelListener()
        {
                public void onCancel( DialogInterface i )
                {
                    bDialogCompleted = true;
                    bDialogPositive = false;
                }
        });

        while (bDialogCompleted == false)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (Exception e1) 
            {
                ;
            }
        }

        bDialogOpen = false;
        return bDialogPositive;
    }

    /**
     * Runs on the file-check thread and returns true only if the expansion data ends up extracted.
     * It refreshes the network flags, shows the one-time device notice if needed, shows the
     * progress bar, and asks before continuing an unfinished download, where No returns false. It
     * then waits for mIsDownload and mIsUnZip in turn.
     */
    public boolean CheckAndInstallFiles
    (
        Activity            act,
        String              GraphicsType,
        AssetManager        assetManager,
        int                 megsAvailable
    )
    {
        boolean ret=false;

        // 인터넷 체크 용
        ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cm != null )
        {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if( netInfo != null && netInfo.isConnectedOrConnecting() )
                bIsOnline = true;

            netInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            if( netInfo != null && netInfo.isConnectedOrConnecting() )
                bIsOnWifi = true;
        }

        Log.d("UE3", " bIsOnline = " + bIsOnline + " bIsOnWifi " + bIsOnWifi);
        
        Log.e("UE3", "*** DEVICE *** " + Build.MODEL);
        
        // On one specific device model a notice is shown once; the checkonex.txt marker written
        // after Ok keeps it from showing again.
        if (Build.MODEL.equals("HTC One X"))
        {
            File file = new File("/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/checkonex.txt");

            if (file.exists() == false)
            {
                mIsPopupClosed = false;
    
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        new AlertDialog.Builder(UE3JavaApp.this)
                        .setMessage(Build.MODEL + " Check Upgrade Your Device")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface i, int a)
                            {
                                mIsPopupClosed = true;
                            }
                        }).setCancelable(false).show();
                    }
                });
    
                while(mIsPopupClosed == false)
                {
                    Log.d("UE3", "Wait Popup");
                    
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                try
                {
                    FileOutputStream fs = new FileOutputStream("/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/checkonex.txt");
                    DataOutputStream ds = new DataOutputStream(fs);
                    ds.writeBoolean(true);
                    ds.close();
                    fs.flush();
                    fs.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        {
            ShowProgress();

            // Google Play에 사용되는 부분
            Log.d("UE3", "*** Wait Download " + mIsDownload);
            if (mIsDownload == false)
            {
                Log.d("UE3", "WouldYouLikeToDownloadMessageBox");
                if (WouldYouLikeToDownloadMessageBox() == false)
                {
                    return false;
                }
                
                Log.d("UE3", "WouldYouLikeToDownloadMessageBox End");
                
                // Releases the pause that onServiceConnected requested once the user has agreed.
                if (mRemoteService != null)
                {
                    mRemoteService.requestContinueDownload();
                }
            }

            // Cleared by the downloader's completion callback, or already true when
            // GooglePlayDownload found the files present.
            while(mIsDownload == false)
            {
                Log.d("UE3", "Wait Download");
                
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            
            Log.d("UE3", "*** Wait Download End " + mIsDownload);
            Log.d("UE3", "*** Wait UnZip " + mIsUnZip);
            
            // Set by the background unzip whether it succeeded or not; the marker check below
            // decides which.
            while(mIsUnZip == false)
            {
                Log.d("UE3", "Wait Zip");
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            
            Log.d("UE3", "*** Wait UnZip End " + mIsUnZip);
        }

        // an unzip that failed wrote no success file
        return expansionFilesDecompressed();
    }

    /**
     * Forces Progress to redraw; it must only be called while Progress exists.
     */
    public void VerifyInstallSplash()
    {
        Progress.invalidate();
    }

    /**
     * Runs on the UI thread after the first surface. It measures free external space, sends the
     * language to native code, and asks native code for the graphics path. Without mounted
     * external storage it only shows a notice, and startup stops there. Otherwise it starts the
     * intro movie, adds the status text and starts the file-check thread that eventually posts
     * native init.
     */
    public void CheckFileIntegrity()
    {
        //Get available disk space
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Long multiplication avoids overflow on large cards; for example, 4096-byte blocks times
        // 262144 free blocks is 1073741824 bytes, which is 1024 MB.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();
        final int megsAvailable = (int)(bytesAvailable/(1024*1024));
        Log.d("UE3","Avaliable Space(MBs):"+megsAvailable);
        
        //Verify language
        String locale=getResources().getConfiguration().locale.getLanguage();
        NativeCallback_LanguageSet(locale);

        //Get graphics quality path
        final String GraphicsType = NativeCallback_GetGraphicsPath();

        if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
             final Activity app = this;
             handler.post(new Runnable() {
                     public void run() {
                         new AlertDialog.Builder(app)
                         .setMessage(getString(R.string.NoSDCard))
                         .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface i, int a) {
                                 }
                             }).setCancelable(false).show();
                     }
             });
        }
        else
        {
            NativeCallback_SystemCheck();
            // the system check result is not used to block startup
            final boolean passedGLTest=true;
            if(passedGLTest==false)
            {
                final Activity app = this;
                handler.post(new Runnable() {
                        public void run() {
                            SpannableString MessageString = new SpannableString(getString(R.string.SystemCehckTegra)+"\r\n\r\n"+getString(R.string.Error)+": "+InstallErrorMessage);
                            Linkify.addLinks(MessageString, Linkify.ALL);

                            new AlertDialog.Builder(app)
                                .setMessage(MessageString)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface i, int a) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .setCancelable(false).show();
                            }
                    });
            }

            // The intro movie plays while the files are checked and downloaded.
            JavaCallback_StartVideo("Default");

            Log.d("UE3","LanguageText:"+locale);
            Log.d("UE3","GraphicsType:"+GraphicsType);

            //============================================================
            //---------------------- Download/Install ---------
            //============================================================

            Progress=new TextView(this);
            Progress.setText("");

            Progress.setTextSize(15.0f);

            addContentView(Progress, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            //============================

            final Runnable StartSystem=new Runnable() {
                public void run()
                {
                    ViewGroup parent = (ViewGroup) Progress.getParent();        
                    parent.removeView(Progress);
                    Progress=null;
                }
            };

            final UE3JavaApp app = this;
            // The install step runs only if a DownloadInfo.xml asset exists. Without it the open
            // throws, installation is skipped, and RunStart stays true, so the game still starts.
            final Runnable fileCheck = new Runnable() {
                    public void run() {
                        Log.e("UE3","== INSTALLING FILES === ");
                        boolean RunStart=true;

                        AssetManager assetManager = getAssets(); 

                        try
                        {
                            InputStream DownloadStream = assetManager.open("DownloadInfo.xml");
                            if(DownloadStream!= null)
                            {
                                DownloadStream.close();
                                // A false result posts an error dialog whose Ok kills the process,
                                // and native init is never posted.
                                if(!CheckAndInstallFiles(app,GraphicsType,assetManager,megsAvailable))
                                {
                                    RunStart=false;
                                    handler.post(new Runnable() {
                                            public void run() {
                                                SpannableString MessageString = new SpannableString(getString(R.string.DownloadManualURL)+"\r\n\r\n"+getString(R.string.Error)+": "+InstallErrorMessage);
                                                Linkify.addLinks(MessageString, Linkify.ALL);

                                                new AlertDialog.Builder(app)
                                                    .setMessage(MessageString)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface i, int a) {
                                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                            }
                                                        })
                                                    .setCancelable(false).show();
                                                }
                                        });
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e("UE3", "Could not load '" + e.getMessage() + "'!");
                        }

                        Log.e("UE3","== DONE INSTALLING FILES === ");

                        if (RunStart)
                        {
                            // Both runnables go to the same handler in this order, so the status
                            // text is removed before native init runs.
                            handler.post(StartSystem);
                            handler.post(initRunnable);
                        }
                    }
            };

            Thread FileCheckingThread = new Thread(fileCheck);
            FileCheckingThread.start();
        }
    }
    
    /**
     * Returns the first line of the stream, or DefaultPath when the stream is empty or reading
     * fails. For example, a file holding "Game/Data" yields "Game/Data", and an empty file keeps
     * the default.
     */
    static String ReadFileServingPath(InputStream FileStream, String DefaultPath)
    {
        StringBuilder contents = new StringBuilder();
        
        boolean bHasPath=false;
        try
        {
            BufferedReader input =  new BufferedReader(new InputStreamReader(FileStream));
            String line = input.readLine();
            if(line!=null)
            {
                bHasPath=true;
                contents.append(line);
            }
            input.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
        
        return bHasPath ? contents.toString() : DefaultPath;
     }

    /**
     * Returns the first line containing "MemTotal", such as "MemTotal: 1024000 kB", or an empty
     * string if there is none or reading fails.
     */
    public static String ReadMemFileToString(File aFile)
    {
        StringBuilder contents = new StringBuilder();
        
        try 
        {
            BufferedReader input =  new BufferedReader(new FileReader(aFile));
            String line = null; 
            while (( line = input.readLine()) != null)
            {
                if(line.indexOf("MemTotal")!=-1)
                {
                    contents.append(line);
                    break;
                }
            }
            input.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }

        return contents.toString();
     }

    public boolean systemStartupCheck()
    {
        Log.d("UE3","PackageName: "+getPackageName());

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mInfo);

        Log.d("UE3"," minfo.availMem " + mInfo.availMem);
        Log.d("UE3"," minfo.lowMemory " + mInfo.lowMemory);
        Log.d("UE3"," minfo.threshold " + mInfo.threshold);
        // Passes the available memory and core count to native code before any other startup work.
        bFullOpenGLReset = NativeCallback_SystemStats(mInfo.availMem, Runtime.getRuntime().availableProcessors());

        try
        {
            InputStream PathStream = getAssets().open("SDPath.txt");
            ContentPath=ReadFileServingPath(PathStream, ContentPath);
            PathStream.close();
        }
        catch (IOException e) 
        {
            Log.e("UE3", "Could not load '" + e.getMessage() + "'!");
        }

        Log.e("UE3", "Android build version: " + Integer.parseInt(Build.VERSION.SDK));

        ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

        UE3ExternalStoragePath=ExternalStoragePath+ContentPath+"/";
        Log.d("UE3","Storage Path: "+UE3ExternalStoragePath);

        File MemInfoFile = new File("proc/meminfo");
        int TotalMemory=512;
        if(MemInfoFile.exists())
        {
            String MemInfoString=ReadMemFileToString(MemInfoFile);
            Log.d("UE3",MemInfoString);
            String delims = "[ ]+";
            String[] tokens = MemInfoString.split(delims);
            // Splitting "MemTotal: 1024000 kB" on runs of spaces gives exactly three tokens, and
            // 1024000/1024 = 1000 MB. Any other shape keeps the 512 MB default.
            if(tokens.length==3)
            {
                TotalMemory=Integer.parseInt(tokens[1])/1024;
            }        
        }
        else
        {
            Log.d("UE3","no Proc Meminfo");
        }
        Log.d("UE3"," TotalMemory "+TotalMemory);

        // Below 267 MB the user must acknowledge a warning first. systemInit then runs from the Ok
        // button, and the scale is applied again because the resize posted from onCreate found no
        // view.
        if(TotalMemory<267)
        {
            final Activity app = this;
            handler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(app)
                        .setMessage(getString(R.string.MemNotEnough))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface i, int a) {
                                 systemInit();
                                 JavaCallback_SetFixedSizeScale(GScreenScalePercent);
                             }
                         }).setCancelable(false).show();
                }
            });
        }
        else
        {
            systemInit();
        }

        return true;
    }

    /**
     * Reports a crash marker left by WriteCrash and deletes it, so each recorded crash is reported
     * to native init only once.
     */
    boolean CheckStartupCrash()
    {
        String CrashPath=UE3ExternalStoragePath+CrashFile;

        File CrashFile=new File(CrashPath);

        if(CrashFile.exists()==true)
        {
            Log.d("UE3","Detected Crash File");
            CrashFile.delete();

            return true;
        }
        else
            return false;
    }

    /**
     * Writes a single byte as the marker; the content does not matter, only the file's existence.
     * Write errors are ignored.
     */
    void WriteCrash()
    {
        Log.d("UE3","Writting Crash File");

        try
        {
            String CrashPath=UE3ExternalStoragePath+CrashFile;

            File WritingFile=new File(CrashPath);
            OutputStream WritingFileOut = new FileOutputStream(WritingFile);

            WritingFileOut.write(1);

            WritingFileOut.close();
        }
        catch(Exception e)
        {
        }
    }

    public boolean systemInit()
    {
        // Six simultaneous streams on the music stream, with quality argument 0.
        GSoundPool = new SoundPool(6,AudioManager.STREAM_MUSIC, 0);

        // 화면 사이즈 출력부분
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Physical size comes from pixels over dots per inch; for example, 1280 px at 320 dpi is 4
        // in and 720 px is 2.25 in, giving a diagonal of sqrt(16+5.0625), about 4.59 in.
        float ScreenWidthInches=1.0f/metrics.xdpi*metrics.widthPixels;
        float ScreenHeightInches=1.0f/metrics.ydpi*metrics.heightPixels;
        final float ScreenDiagonal=(float)Math.sqrt((float)Math.pow(ScreenWidthInches,2.0)+(float)Math.pow(ScreenHeightInches,2.0));
        Log.d("UE3","Screen Size(Inches) X: "+ScreenWidthInches+" Y: "+ScreenHeightInches+" Diag: "+ScreenDiagonal);

        surfaceWidth=metrics.widthPixels;
        surfaceHeight=metrics.heightPixels;

        Log.d("UE3", "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT true");

        // if last time we failed to initialize it crashed
        final boolean bCrashDetected=CheckStartupCrash();

        // Native init gets the surface size, diagonal, asset manager and crash flag. A false
        // result only shows a notice, and the game is left running.
        initRunnable = new Runnable()
        {
            public void run()
             {
                 ranInit=true;
                 if(!NativeCallback_Init(surfaceWidth,surfaceHeight, ScreenDiagonal, /*ShowSplash*/true, getAssets(),bCrashDetected))
                 {
                     final Activity app = UE3JavaApp.this;
                     handler.post(new Runnable() {
                         public void run() {
                             new AlertDialog.Builder(app)
                                 .setMessage(getString(R.string.Init_Failed))
                                 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface i, int a) {}
                                      }).setCancelable(false).show();
                             }
                     });
                 }
             }
        };

        PrimaryGPUView=new SurfaceView(this);
        SurfaceHolder PrimaryGPUHolder=PrimaryGPUView.getHolder();
        // Set here and again in surfaceCreated so the holder is a hardware surface type before EGL
        // wraps it.
        PrimaryGPUHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

        PrimaryGPUHolder.addCallback(
            new Callback() {
                // Each creation rebuilds the local-value map, initialises EGL through native code
                // when no context exists, and wraps the new surface. On later creations it resumes
                // the game. Only the first creation starts the file checks, and only if EGL came
                // up, so an EGL failure there leaves startup halted.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d("UE3", "in surfaceCreated");
                    System.out.println("in surfaceCreated");

                    bSurfaceCreatedThisPass=true;

                    holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

                        // Set up the pointers to the local values that we store in java
                    appLocalValues = new HashMap();

                    appLocalValues.put("STORAGE_ROOT", ExternalStoragePath);
                    appLocalValues.put("BASE_DIR", ContentPath);

                        // Set the LOCAL_IP pointer in our hash table
                    String localIp = getLocalIpAddress();
                    System.out.println("Local Ip: " + localIp);

                    if (localIp == null) {
                        System.out.println("Setting ip to empty string");
                        appLocalValues.put("LOCAL_IP", "");
                    } else {
                        appLocalValues.put("LOCAL_IP", localIp);
                    }

                    boolean eglInitialized=true;
                    // eglContext is null on the first pass and after every surfaceDestroyed, since
                    // cleanupEGL nulls it, so EGL is built again for each new surface.
                    if(eglContext==null)
                    {
                        System.out.println("calling initEGLCallback");
                        eglInitialized=NativeCallback_InitEGLCallback();
                        System.out.println("initEGLCallback returned "+eglInitialized);
                    }

                    if(eglInitialized==true)
                        eglInitialized=createEGLSurface(holder);

                    // SetInterruption only notifies native code when a pause is pending and the
                    // window has focus, so the explicit call after it makes sure native code hears
                    // the resume either way.
                    if(bFirstSurfaceCreated==true)
                    {
                        SetInterruption(false);
                        NativeCallback_InterruptionChanged(false);
                    }

                    if(bFirstSurfaceCreated==false)
                    {
                        bFirstSurfaceCreated=true;

                        if(eglInitialized==true)
                        {
                            handler.post(new Runnable() {
                                public void run() {
                                    CheckFileIntegrity(); }
                            });
                        }
                    }
                }
    
                @Override
                public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height)
                {
                    System.out.println("Surface changed: " + width + ", " + height);
                    Log.d("UE3","Surface changed: "+width+", "+height);

                    // Normalised to landscape: a 720x1280 report becomes width 1280 and height
                    // 720.
                    surfaceWidth=width > height ? width : height;
                    surfaceHeight=width > height ? height : width;

                    NativeCallback_PostInitUpdate(surfaceWidth,surfaceHeight);
                }
    
                @Override
                public void surfaceDestroyed(SurfaceHolder holder)
                {
                    System.out.println("Surface surfaceDestroyed");
                    Log.d("UE3","Surface surfaceDestroyed");
                    // Pauses first, so native code stops rendering, then tears down all EGL state,
                    // because the surface it drew to is going away.
                    SetInterruption(true);
                    cleanupEGL();
                }
            }
        );

        setContentView(PrimaryGPUView);

        UpdateNetworkTask = new Runnable() 
        {
            public void run()
            {
                UpdateNetworkStatus();
                // Reposts itself every 1000 ms; nothing shown removes it, so polling lasts for the
                // life of the process.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(UpdateNetworkTask);

        // Taken once startup has the view in place; SetInterruption swaps it on pause and resume.
        PowerManager BrightWakelock = (PowerManager) getSystemService(Context.POWER_SERVICE);
        CurrentLock = BrightWakelock.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ScreenUp");
        CurrentLock.acquire();

        return true;
     }

    /**
     * Releases the song player on the UI thread. A failing stop is only logged and the player is
     * still released.
     */
    public void StopSong()
    { 
        handler.post(new Runnable() {
            public void run() {
                if(songPlayer!=null)
                {
                    try 
                    {
                        if(songPlayer.isPlaying())
                            songPlayer.stop();
                    } 
                    catch (Exception e) 
                    {
                        Log.d("UE3", "EXCEPTION - song acting up: " + e.getMessage());
                    } 

                    songPlayer.release();
                    songPlayer = null;
                }
            }
        });
    }

    /**
     * StopSong posts first, and the handler runs posts in order, so the old player is released
     * before the new one is made. The song loops from storage or assets at GlobalMusicVolume, and
     * prepare blocks the UI thread while it loads.
     */
    public void PlaySong(String FullPath)
    {
        StopSong();

        final String triggeredSongPath=FullPath;
        handler.post(new Runnable() {
            public void run() {
                if(GlobalMusicVolume == 0.0f)
                {
                    Log.d("UE3", "No Volume skipping song");
                    return;
                }
                
                try
                {
                    songPlayer = new MediaPlayer();

                    String SDCardPath = UE3ExternalStoragePath+triggeredSongPath;
                    File SDCardFile = new File(SDCardPath);

                    if(SDCardFile.exists()==true)
                    {
                        songPlayer.setDataSource(SDCardPath);
                        Log.d("UE3","Starting song(from Storage): "+SDCardPath);
                    }
                    else
                    {
                        AssetManager assetManager = getAssets();
                        String AssetPath = triggeredSongPath;
                        try
                        {
                            AssetFileDescriptor assetFD = assetManager.openFd(AssetPath);
                            songPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                            assetFD.close();
                            Log.d("UE3","Starting song(from Assets): "+AssetPath);
                        }
                        catch(Exception e1)
                        {
                            Log.d("UE3","EXCEPTION - Failed Finding song in scard & assets: "+AssetPath);
                        }
                    }

                    songPlayer.prepare();
                    songPlayer.setLooping(true);
                    songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
                    songPlayer.start();
                } 
                catch (Exception e) 
                {
                    Log.d("UE3", "EXCEPTION - Couldn't start song: " + triggeredSongPath);
                }
            }
        });
    }

    /**
     * Plays Music/<name>.mp3; for example, "Theme" resolves to Music/Theme.mp3 under
     * UE3ExternalStoragePath or in the assets.
     */
    public void JavaCallback_PlaySong(String SongName)
    {
        Log.d("UE3","JavaCallback_PlaySong: " + SongName + ".mp3");
        PlaySong("Music/"+SongName+".mp3");
    }

    public void JavaCallback_StopSong()
    {
        Log.d("UE3","JavaCallback_StopSong");
        StopSong();
    }

    /**
     * Only Wi-Fi is considered: while connecting it counts as on Wi-Fi but not fully connected,
     * and native code gets both flags on every poll.
     */
    public void UpdateNetworkStatus()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cm != null )
        {
            NetworkInfo netInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            if( netInfo != null && netInfo.isConnectedOrConnecting() )
            {
                bIsOnWifi=true;

                if( netInfo.isConnected() )
                    bIsFullyConnected=true;
                else
                    bIsFullyConnected=false;

                NativeCallback_NetworkUpdate(true,bIsFullyConnected);
            }
            else
            {
                bIsOnWifi=false;
                bIsFullyConnected=false;
                NativeCallback_NetworkUpdate(false,false);
            }
        }
    }

    /**
     * Loads Audio/<name>.wav from UE3ExternalStoragePath and falls back to the assets when that
     * load returns an ID of 0 or less. It returns the SoundPool ID, which stays at or below 0 when
     * both sources fail.
     */
    public int JavaCallback_LoadSoundFile(String SoundPath)
    {
        int LoadID=0;
        String SDCardSoundPath=UE3ExternalStoragePath+"Audio/"+SoundPath+".wav";
        LoadID = GSoundPool.load(SDCardSoundPath, 0);
        if(LoadID<=0)
        {
            AssetManager assetManager = getAssets();
            String AssetSoundPath = "Audio/"+SoundPath+".wav";
            try
            {
                AssetFileDescriptor assetFD = assetManager.openFd(AssetSoundPath);
                LoadID = GSoundPool.load(assetFD, 0);
                assetFD.close();
                Log.d("UE3","loadSoundFile(from asset): "+AssetSoundPath);
            }
            catch(Exception e1)
            {
                Log.d("UE3","loadSoundFile(failed): "+AssetSoundPath);
            }
        }
        else
            Log.d("UE3","loadSoundFile(from storage): "+SDCardSoundPath);

        // Every result is recorded, failures included, so DumpSoundDebug shows failed loads under
        // their ID.
        SoundDebugLookup.put(Integer.valueOf(LoadID), SoundPath);

        return LoadID;
    }

    protected void DumpSoundDebug()
    {
        Set set = SoundDebugLookup.keySet();
        Object[] keys = set.toArray();
        for(int i = 0; i < keys.length; i++)
            Log.d("UE3","DumpSoundDebug "+i+", "+SoundDebugLookup.get(keys[i]));
    }

    /**
     * The debug entry is dropped only if SoundPool confirms the unload.
     */
    public void JavaCallback_UnloadSoundID(int SoundID)
    {
        if(true==GSoundPool.unload(SoundID))
            SoundDebugLookup.remove(Integer.valueOf(SoundID));
    }

    public int JavaCallback_PlaySound(int SoundID, boolean Looping)
    {
        // Playback starts at volume 0 on both channels with priority 0 and normal rate, looping
        // forever when Looping is set; audible level comes from a later JavaCallback_SetVolume on
        // the returned stream ID.
        return GSoundPool.play(SoundID, 0, 0, 0, Looping ? -1 : 0, 1.0f);
    }

    public void JavaCallback_StopSound(int StreamID)
    {
        GSoundPool.stop(StreamID);
    }

    public void JavaCallback_SetVolume(int StreamID, float Volume)
    {
        GSoundPool.setVolume(StreamID, Volume, Volume);
    }

    /**
     * Final shutdown from onDestroy: native cleanup runs only if native init was started, then EGL
     * is torn down and the process is killed.
     */
    protected void systemCleanup()
    {
        Log.d("UE3", "*=*=*=*= systemCleanup =*=*=*=*");
        if(ranInit)
            NativeCallback_Cleanup();

        handler.removeCallbacks(painter);
        cleanupEGL();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * These methods are implemented in the native library loaded by the static block below and run
     * on whichever thread calls them.
     */
    public native void NativeCallback_Render(int time, int timeDelta);
    public native boolean NativeCallback_Init(int width, int height, float ScreenDiagonal, boolean showSplash, Object assetsObj, boolean bCrashDetected);
    public native void NativeCallback_LanguageSet(String language);
    public native boolean NativeCallback_InputEvent(int action, int x, int y, int id, long timestamp);
    public native boolean NativeCallback_PadAxisEvent(int padId, int axis, int action, float value, long timestamp);
    public native boolean NativeCallback_PadButtonEvent(int padId, int buttonId, int action, long timestamp);
    public native boolean NativeCallback_PadMouseEvent(int padId, int action, float x, float y, long timestamp);
    public native boolean NativeCallback_KeyEvent(int action, int keyCode, int unicodeChar, KeyEvent event);
    public native void NativeCallback_Cleanup();
    public native boolean NativeCallback_KeyboardEvent( int action, int unicodeChar, int keyId, long timeStamp );
    public native void NativeCallback_KeyboardFinished(String finishedText);
    public native void NativeCallback_MovieFinished();
    public native void NativeCallback_StopMovie(String moviename);
    public native boolean NativeCallback_InitEGLCallback();
    public native void NativeCallback_NetworkUpdate(boolean bNetworkOnline, boolean bNetworkConnected);
    public native String NativeCallback_GetGraphicsPath();
    public native boolean NativeCallback_InterruptionChanged( boolean status );
    public native boolean NativeCallback_SystemCheck();
    public native boolean NativeCallback_SystemStats(long availableMemory, int numCores);
    public native void NativeCallback_ContentPurchased(String contentPurchased );
    public native void NativeCallback_PostInitUpdate(int width, int height);
    public native boolean NativeCallback_SetDeviceHash( int deviceHash );

    /**
     * Loading happens when the class is initialised, before any native method can be called.
     */
    static
    {
        System.loadLibrary("UnrealEngine3");
    }

    /**
     * One expected expansion file: whether it is the main file, the app version it was uploaded
     * for, and its exact byte size. expansionFilesDelivered and the unzip task derive the file
     * name from the first two fields and check the size.
     */
    private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
