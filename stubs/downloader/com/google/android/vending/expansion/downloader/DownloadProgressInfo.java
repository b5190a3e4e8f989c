// Stand-in for the Google Play APK-expansion downloader library's progress record: the two totals the app reads.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long OverallTotal, long OverallProgress)
	{
		mOverallTotal = OverallTotal;
		mOverallProgress = OverallProgress;
	}
}
