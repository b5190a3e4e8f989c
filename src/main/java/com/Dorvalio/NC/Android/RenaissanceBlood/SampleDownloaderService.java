package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.google.android.vending.expansion.downloader.DownloaderService;

// The app's expansion-file downloader service, started and bound by UE3JavaApp through DownloaderClientMarshaller.
public class SampleDownloaderService extends DownloaderService
{
}
