package com.Dorvalio.NC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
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
	public Activity App;

	public Launch(Class<? extends Activity> InAppClass, int InExpansionVersion, long InExpansionSize)
	{
		AppClass = InAppClass;
		Package = AppClass.getPackage().getName();
		ExpansionVersion = InExpansionVersion;
		ExpansionSize = InExpansionSize;
		DataDir = new File("/sdcard/Android/data/" + Package);
		EngineShadow.Reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Delete(DataDir);
		DataDir.mkdirs();
	}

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
		String Name = Helpers.getExpansionAPKFileName(org.robolectric.RuntimeEnvironment.getApplication(), true, ExpansionVersion);
		return new File(Helpers.generateSaveFileName(org.robolectric.RuntimeEnvironment.getApplication(), Name));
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
			byte[] Data = Entries[i].endsWith("/") ? new byte[0] : Entries[++i].getBytes("UTF-8");
			CRC32 Crc = new CRC32();
			Crc.update(Data);
			Entry.setMethod(ZipEntry.STORED);
			Entry.setSize(Data.length);
			Entry.setCrc(Crc.getValue());
			Zip.putNextEntry(Entry);
			Zip.write(Data);
			Zip.closeEntry();
		}
		Zip.close();
		byte[] Whole = Bytes.toByteArray();
		ByteBuffer End = ByteBuffer.wrap(Whole, Whole.length - 22, 22).order(ByteOrder.LITTLE_ENDIAN);
		int CentralOffset = End.getInt(Whole.length - 22 + 16);
		int TailLength = Whole.length - CentralOffset;
		long NewCentralOffset = Size - TailLength;
		End.putInt(Whole.length - 22 + 16, (int) NewCentralOffset);

		File Obb = ExpansionFile();
		Obb.getParentFile().mkdirs();
		try (RandomAccessFile Out = new RandomAccessFile(Obb, "rw"))
		{
			Out.setLength(0);
			Out.write(Whole, 0, CentralOffset);
			Out.seek(NewCentralOffset);
			Out.write(Whole, CentralOffset, TailLength);
		}
		return Obb;
	}

	public Activity Create()
	{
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
			if (Turns > 4000)
				throw new AssertionError("timed out");
			Idle();
			Thread.sleep(5);
		}
		Idle();
	}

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

	// the window system's part: the game's GPU surface is created, then sized
	public SurfaceHolder FireSurface(int Width, int Height)
	{
		SurfaceView Gpu = Find(App.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder Holder = shadowOf(Gpu).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback Callback : Holder.getCallbacks())
			Callback.surfaceCreated(Holder);
		for (SurfaceHolder.Callback Callback : Holder.getCallbacks())
			Callback.surfaceChanged(Holder, 0, Width, Height);
		return Holder;
	}

	public void Close()
	{
		Delete(DataDir);
		ExpansionFile().delete();
	}
}
