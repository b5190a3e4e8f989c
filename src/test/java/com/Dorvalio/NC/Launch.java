package com.Dorvalio.NC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import unrealengine3.EngineShadow;

// Launches a variant's UE3JavaApp as Android does, on Robolectric, with the engine stand-in behind it.
public class Launch
{
	public final Class<? extends Activity> AppClass;
	public final String Package;
	public final int ExpansionVersion;
	public final long ExpansionSize;
	public final File DataDir;
	public ActivityController<? extends Activity> Controller;
	// the content path is static in UE3JavaApp, and an SDPath.txt asset changes it: each run puts it back
	private final Field ContentPath;
	private final Object DefaultContentPath;
	public Activity App;

	/**
	 * clears the engine's recorded calls, mounts external storage at /sdcard and empties this
	 * package's data folder, so each test starts from nothing
	 */
	public Launch(Class<? extends Activity> InAppClass, int InExpansionVersion, long InExpansionSize)
	{
		AppClass = InAppClass;
		Package = AppClass.getPackage().getName();
		ExpansionVersion = InExpansionVersion;
		ExpansionSize = InExpansionSize;
		DataDir = new File("/sdcard/Android/data/" + Package);
		try
		{
			ContentPath = AppClass.getDeclaredField("ContentPath");
			ContentPath.setAccessible(true);
			// the field is static, so it is read with no instance, and before any run can change
			// it
			DefaultContentPath = ContentPath.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		EngineShadow.Reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
		Delete(DataDir);
		DataDir.mkdirs();
	}

	/**
	 * depth first, children before their folder; a missing path or a plain file lists as null, and
	 * a failed delete is ignored
	 */
	public static void Delete(File Path)
	{
		File[] Children = Path.listFiles();
		if (Children != null)
			for (File Child : Children)
				Delete(Child);
		Path.delete();
	}

	public File ExpansionFile()
	{
		// true asks for the main expansion file, named after ExpansionVersion
		String Name = Helpers.getExpansionAPKFileName(RuntimeEnvironment.getApplication(), true, ExpansionVersion);
		return new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), Name));
	}

	// The main expansion file where Helpers looks for it: a zip of the given entries (a name ending in "/" is a folder,
	// otherwise a name and its contents follow each other), padded sparsely before its central directory to Size bytes.
	public File PlaceExpansion(long Size, String... Entries) throws Exception
	{
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		ZipOutputStream Zip = new ZipOutputStream(Bytes);
		for (int i = 0; i < Entries.length; i++)
		{
			ZipEntry Entry = new ZipEntry(Entries[i]);
			// a name without "/" takes the next argument as its contents, so it must always be
			// followed by one
			byte[] Data = Entries[i].endsWith("/") ? new byte[0] : Entries[++i].getBytes("UTF-8");
			CRC32 Crc = new CRC32();
			Crc.update(Data);
			// a stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
			// refuses it
			Entry.setMethod(ZipEntry.STORED);
			Entry.setSize(Data.length);
			Entry.setCrc(Crc.getValue());
			Zip.putNextEntry(Entry);
			Zip.write(Data);
			Zip.closeEntry();
		}
		Zip.close();
		byte[] Whole = Bytes.toByteArray();
		// with no zip comment the end record is the last 22 bytes; offset 16 in it holds where the
		// central directory starts
		ByteBuffer End = ByteBuffer.wrap(Whole, Whole.length - 22, 22).order(ByteOrder.LITTLE_ENDIAN);
		int CentralOffset = End.getInt(Whole.length - 22 + 16);
		int TailLength = Whole.length - CentralOffset;
		// the directory and end record move to the file's end: Size 1000 with a 150 byte tail puts
		// the directory at 850. Size must be at least the written length and keep the offset
		// within 32 bits
		long NewCentralOffset = Size - TailLength;
		End.putInt(Whole.length - 22 + 16, (int) NewCentralOffset);

		File Obb = ExpansionFile();
		Obb.getParentFile().mkdirs();
		try (RandomAccessFile Out = new RandomAccessFile(Obb, "rw"))
		{
			// truncates a file left by an earlier run, so the length comes out at exactly Size
			Out.setLength(0);
			Out.write(Whole, 0, CentralOffset);
			// nothing is written between the entries and the directory
			Out.seek(NewCentralOffset);
			Out.write(Whole, CentralOffset, TailLength);
		}
		return Obb;
	}

	// an asset as if the APK carried it: Android's asset manager takes further asset-only APKs
	public void AddAsset(String Name, String Content) throws Exception
	{
		File Apk = File.createTempFile("assets", ".apk");
		Apk.deleteOnExit();
		try (ZipOutputStream Zip = new ZipOutputStream(new java.io.FileOutputStream(Apk)))
		{
			Zip.putNextEntry(new ZipEntry("assets/" + Name));
			Zip.write(Content.getBytes("UTF-8"));
		}
		AssetManager Assets = RuntimeEnvironment.getApplication().getAssets();
		// addAssetPath is not public API, so it is reached by reflection
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(Assets, Apk.getAbsolutePath());
	}

	public Activity Create()
	{
		// runs up to visible so the window and its SurfaceView exist for Holder
		Controller = Robolectric.buildActivity(AppClass).create().start().resume().visible();
		App = Controller.get();
		Idle();
		return App;
	}

	public void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper until Done holds
	public void RunUntil(BooleanSupplier Done) throws InterruptedException
	{
		// the clock is Robolectric's here, so the time allowed is counted in turns of about 5 ms
		for (int Turns = 0; !Done.getAsBoolean(); Turns++)
		{
			// about 4000 turns of 5 ms, some 20 seconds of real time
			if (Turns > 4000)
				throw new AssertionError("timed out");
			Idle();
			// a real sleep, so other threads waiting on the main thread can progress
			Thread.sleep(5);
		}
		// drains what the last turn posted; Done is checked before the first turn, so an already
		// true Done only idles once
		Idle();
	}

	/**
	 * depth first with Root included; returns the first match, or null when there is none
	 */
	public static <T extends View> T Find(View Root, Class<T> Type)
	{
		if (Type.isInstance(Root))
			return Type.cast(Root);
		if (Root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) Root).getChildCount(); i++)
			{
				T Found = Find(((ViewGroup) Root).getChildAt(i), Type);
				if (Found != null)
					return Found;
			}
		return null;
	}

	public ShadowSurfaceView.FakeSurfaceHolder Holder()
	{
		// the first SurfaceView in the window's tree; there must be one
		return shadowOf(Find(App.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
	}

	// the window system's part: the game's GPU surface is created, then sized
	public SurfaceHolder FireSurface(int Width, int Height)
	{
		// every callback hears surfaceCreated before any hears surfaceChanged
		ShadowSurfaceView.FakeSurfaceHolder Holder = Holder();
		for (SurfaceHolder.Callback Callback : Holder.getCallbacks())
			Callback.surfaceCreated(Holder);
		for (SurfaceHolder.Callback Callback : Holder.getCallbacks())
			Callback.surfaceChanged(Holder, 0, Width, Height);
		return Holder;
	}

	// the launch as far as the engine's init, with an expansion file that unpacks its game folder
	public void Launched() throws Exception
	{
		// the folder entry comes before the file inside it
		PlaceExpansion(ExpansionSize, "DavinciGame/", "DavinciGame/Startup.txt", "startup data");
		CreateToInit();
	}

	// the launch with whatever is in place: the activity, its surface, then on until the engine's init
	public void CreateToInit() throws InterruptedException
	{
		Create();
		// StartRun expects Init to see these as 800 then 480
		FireSurface(480, 800);
		RunUntil(() -> !EngineShadow.CallsTo("Init").isEmpty());
	}

	// calls the activity's public method Name, as the engine calls its JavaCallback_* methods
	public Object Call(String Name, Object... Args) throws Exception
	{
		// the first public method, inherited ones included, matching name and argument count;
		// among overloads of equal count which one wins is unspecified. Boxed arguments are
		// unboxed by invoke
		for (Method Found : AppClass.getMethods())
			if (Found.getName().equals(Name) && Found.getParameterCount() == Args.length)
				return Found.invoke(App, Args);
		throw new NoSuchMethodException(Name);
	}

	public Object Field(String Name) throws Exception
	{
		// only fields declared by AppClass itself, not inherited ones
		Field Found = AppClass.getDeclaredField(Name);
		Found.setAccessible(true);
		return Found.get(App);
	}

	// the EGL stand-in lives outside Robolectric's sandbox: reach it through the instance EGLContext hands out
	public static void SetEGL(boolean Available, int[][] Configs) throws Exception
	{
		Class<?> Impl = EGLContext.getEGL().getClass();
		Impl.getField("Available").setBoolean(null, Available);
		// null Configs restores DefaultConfigs
		Impl.getField("Configs").set(null, Configs != null ? Configs : Impl.getField("DefaultConfigs").get(null));
	}

	public void Close() throws Exception
	{
		// shared static state goes back first, then the files go, so the next test starts clean;
		// the whole folder of the expansion file is removed
		SetEGL(true, null);
		ContentPath.set(null, DefaultContentPath);
		Delete(DataDir);
		Delete(ExpansionFile().getParentFile());
	}
}
