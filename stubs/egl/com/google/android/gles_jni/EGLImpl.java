// Stand-in for Android's native EGL binding (com.google.android.gles_jni.EGLImpl), which needs a GPU and the device's
// native libraries. javax.microedition.khronos.egl.EGLContext.getEGL() loads it from the test classpath ahead of
// android-all's. One display that initializes, a few configs whose attributes eglGetConfigAttrib reports, and context
// and window surface objects; MakeCurrent and SwapBuffers succeed while the surface lives. Available and Configs may be
// changed (through reflection, as this class lives outside Robolectric's sandbox) to act as a device without usable EGL.
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10, EGL11
{
	private static final int EGL_RENDERABLE_TYPE = 0x3040;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	// sample buffers, red, green, blue, alpha, depth, stencil
	public static final int[][] DefaultConfigs = { { 0, 8, 8, 8, 8, 24, 8 }, { 0, 5, 6, 5, 0, 24, 8 }, { 0, 5, 6, 5, 0, 16, 0 }, { 1, 8, 8, 8, 0, 16, 0 } };
	public static int[][] Configs = DefaultConfigs;
	public static boolean Available = true;

	private static class Config extends EGLConfig
	{
		final int[] Attribs;

		Config(int[] InAttribs)
		{
			Attribs = InAttribs;
		}
	}

	private final EGLDisplay Display = new EGLDisplay() {};
	private boolean Initialized = false;
	private int Error = EGL_SUCCESS;
	private final Set<Object> Live = new HashSet<Object>();

	private boolean Check(EGLDisplay InDisplay)
	{
		Error = (InDisplay == Display && Initialized) ? EGL_SUCCESS : EGL_NOT_INITIALIZED;
		return Error == EGL_SUCCESS;
	}

	public EGLDisplay eglGetDisplay(Object NativeDisplay)
	{
		return Display;
	}

	public boolean eglInitialize(EGLDisplay InDisplay, int[] MajorMinor)
	{
		Initialized = Available && InDisplay == Display;
		if (Initialized && MajorMinor != null)
		{
			MajorMinor[0] = 1;
			MajorMinor[1] = 4;
		}
		Error = Initialized ? EGL_SUCCESS : EGL_NOT_INITIALIZED;
		return Initialized;
	}

	public boolean eglTerminate(EGLDisplay InDisplay)
	{
		Live.clear();
		Initialized = false;
		return InDisplay == Display;
	}

	public int eglGetError()
	{
		int Last = Error;
		Error = EGL_SUCCESS;
		return Last;
	}

	public String eglQueryString(EGLDisplay InDisplay, int Name)
	{
		// Every query gives an empty string here, while the device's EGL returns the vendor,
		// version or extensions text.
		return Check(InDisplay) ? "" : null;
	}

	public boolean eglGetConfigs(EGLDisplay InDisplay, EGLConfig[] OutConfigs, int ConfigSize, int[] NumConfig)
	{
		return eglChooseConfig(InDisplay, null, OutConfigs, ConfigSize, NumConfig);
	}

	/**
	 * AttribList is ignored: every config up to ConfigSize is returned, unlike real EGL, which
	 * gives only configs matching the list.
	 */
	public boolean eglChooseConfig(EGLDisplay InDisplay, int[] AttribList, EGLConfig[] OutConfigs, int ConfigSize, int[] NumConfig)
	{
		NumConfig[0] = 0;
		if (!Check(InDisplay))
			return false;
		for (int i = 0; i < Configs.length && (OutConfigs == null || i < ConfigSize); i++)
		{
			if (OutConfigs != null)
				OutConfigs[i] = new Config(Configs[i]);
			NumConfig[0]++;
		}
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay InDisplay, EGLConfig InConfig, int Attribute, int[] Value)
	{
		if (!Check(InDisplay) || !(InConfig instanceof Config))
			return false;
		int[] A = ((Config) InConfig).Attribs;
		switch (Attribute)
		{
		case EGL_SAMPLE_BUFFERS: Value[0] = A[0]; return true;
		case EGL_RED_SIZE: Value[0] = A[1]; return true;
		case EGL_GREEN_SIZE: Value[0] = A[2]; return true;
		case EGL_BLUE_SIZE: Value[0] = A[3]; return true;
		case EGL_ALPHA_SIZE: Value[0] = A[4]; return true;
		case EGL_DEPTH_SIZE: Value[0] = A[5]; return true;
		case EGL_STENCIL_SIZE: Value[0] = A[6]; return true;
		case EGL_BUFFER_SIZE: Value[0] = A[1] + A[2] + A[3] + A[4]; return true;
		case EGL_TRANSPARENT_TYPE: Value[0] = EGL_NONE; return true;
		case EGL_RENDERABLE_TYPE: Value[0] = EGL_OPENGL_ES2_BIT; return true;
		}
		Error = EGL_BAD_ATTRIBUTE;
		return false;
	}

	public EGLContext eglCreateContext(EGLDisplay InDisplay, EGLConfig InConfig, EGLContext ShareContext, int[] AttribList)
	{
		if (!Check(InDisplay) || !(InConfig instanceof Config))
			return EGL_NO_CONTEXT;
		EGLContext Context = new EGLContextImpl(Live.size() + 1);
		Live.add(Context);
		return Context;
	}

	public boolean eglDestroyContext(EGLDisplay InDisplay, EGLContext Context)
	{
		return Check(InDisplay) && Live.remove(Context);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay InDisplay, EGLConfig InConfig, Object NativeWindow, int[] AttribList)
	{
		if (!Check(InDisplay) || !(InConfig instanceof Config) || NativeWindow == null)
			return EGL_NO_SURFACE;
		EGLSurface Surface = new EGLSurface() {};
		Live.add(Surface);
		return Surface;
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay InDisplay, EGLConfig InConfig, int[] AttribList)
	{
		// No pbuffer is ever made here; real EGL creates one for a valid config.
		return EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay InDisplay, EGLConfig InConfig, Object NativePixmap, int[] AttribList)
	{
		return EGL_NO_SURFACE;
	}

	public boolean eglDestroySurface(EGLDisplay InDisplay, EGLSurface Surface)
	{
		return Check(InDisplay) && Live.remove(Surface);
	}

	public boolean eglMakeCurrent(EGLDisplay InDisplay, EGLSurface Draw, EGLSurface Read, EGLContext Context)
	{
		if (!Check(InDisplay))
			return false;
		if (Context == EGL_NO_CONTEXT || (Live.contains(Draw) && Live.contains(Read) && Live.contains(Context)))
			return true;
		Error = EGL_BAD_MATCH;
		return false;
	}

	public boolean eglSwapBuffers(EGLDisplay InDisplay, EGLSurface Surface)
	{
		if (Check(InDisplay) && Live.contains(Surface))
			return true;
		Error = EGL_BAD_SURFACE;
		return false;
	}

	public boolean eglCopyBuffers(EGLDisplay InDisplay, EGLSurface Surface, Object NativePixmap)
	{
		return false;
	}

	public EGLContext eglGetCurrentContext()
	{
		// Stays EGL_NO_CONTEXT even after a successful eglMakeCurrent, unlike real EGL, which
		// returns the bound context.
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay()
	{
		return Initialized ? Display : EGL_NO_DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int ReadDraw)
	{
		return EGL_NO_SURFACE;
	}

	public boolean eglQueryContext(EGLDisplay InDisplay, EGLContext Context, int Attribute, int[] Value)
	{
		return false;
	}

	public boolean eglQuerySurface(EGLDisplay InDisplay, EGLSurface Surface, int Attribute, int[] Value)
	{
		// Always fails, so the width and height that real EGL reports for a surface can't be had
		// here.
		return false;
	}

	public boolean eglReleaseThread()
	{
		return true;
	}

	public boolean eglWaitGL()
	{
		return true;
	}

	public boolean eglWaitNative(int Engine, Object BindTarget)
	{
		return true;
	}
}
