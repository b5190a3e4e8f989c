// Stand-in for Android's native EGL context binding (no GPU here): a plain context object with no GL behind it.
// EGL10.EGL_NO_CONTEXT is one of these, with handle 0.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	final long Handle;

	public EGLContextImpl(long InHandle)
	{
		Handle = InHandle;
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
