// Stand-in for the Google Play APK-expansion downloader library's DownloaderService. It serves the app's requests over
// Messengers and reports its state to the client that registered, but its licence check (the Google Play licence
// server, which can't be had here) always refuses, so it never fetches or downloads anything.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderService extends Service
{
	// state numbers as UE3JavaApp.onDownloadStateChanged labels them
	private static final int STATE_IDLE = 1;
	private static final int STATE_PAUSED_BY_REQUEST = 7;
	private static final int STATE_FAILED_UNLICENSED = 13;

	private int State = STATE_IDLE;
	private Messenger Client = null;

	private final Messenger ServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message Msg)
		{
			switch (Msg.what)
			{
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				Client = Msg.replyTo;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				State = STATE_PAUSED_BY_REQUEST;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				if (!IsLicensed())
					State = STATE_FAILED_UNLICENSED;
				break;
			}
			ReportState();
		}
	});

	// the licence server always refuses
	private boolean IsLicensed()
	{
		return false;
	}

	private void ReportState()
	{
		if (Client == null)
			return;
		Message Msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		Bundle Data = new Bundle();
		Data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, State);
		Msg.setData(Data);
		try
		{
			Client.send(Msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent StartIntent, int Flags, int StartId)
	{
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent BindIntent)
	{
		return ServiceMessenger.getBinder();
	}
}
