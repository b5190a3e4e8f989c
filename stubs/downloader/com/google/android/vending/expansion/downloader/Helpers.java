// Stand-in for the Google Play APK-expansion downloader library's Helpers (not served by any registry).
// Only the members the app calls: the expansion file's name, where it is kept, and whether it is there whole.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	public static String getExpansionAPKFileName(Context Ctx, boolean IsMain, int Version)
	{
		return (IsMain ? "main." : "patch.") + Version + "." + Ctx.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context Ctx, String FileName)
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + Ctx.getPackageName() + File.separator + FileName;
	}

	public static boolean doesFileExist(Context Ctx, String FileName, long FileSize, boolean DeleteOnMismatch)
	{
		File Found = new File(generateSaveFileName(Ctx, FileName));
		if (!Found.exists())
			return false;
		if (Found.length() == FileSize)
			return true;
		if (DeleteOnMismatch)
			Found.delete();
		return false;
	}
}
