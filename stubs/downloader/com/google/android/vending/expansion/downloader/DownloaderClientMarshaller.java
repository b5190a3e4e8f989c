// Stand-in for the Google Play APK-expansion downloader library's client side: it starts the downloader service and
// links the app to it over Messengers. The service's reports reach the app on the thread that made the link, as the
// library's do: the main thread, in the app.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	private static final int LVL_CHECK_REQUIRED = 1;

	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	static final String PARAM_NEW_STATE = "newState";
	static final String PARAM_PENDING_INTENT = "EPI";

	// The stand-in keeps no record of earlier downloads: every start asks the service, whose licence check comes first.
	public static int startDownloadServiceIfRequired(Context Ctx, PendingIntent NotificationClient, Class<?> ServiceClass) throws NameNotFoundException
	{
		Intent StartIntent = new Intent(Ctx, ServiceClass);
		StartIntent.putExtra(PARAM_PENDING_INTENT, NotificationClient);
		Ctx.startService(StartIntent);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient Client, final Class<?> ServiceClass)
	{
		final Messenger ClientMessenger = new Messenger(new Handler(Looper.myLooper())
		{
			@Override
			public void handleMessage(Message Msg)
			{
				// Only state changes get through. Progress messages are dropped, so
				// onDownloadProgress is never called, unlike the library, which forwards progress
				// to the client.
				if (Msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					Client.onDownloadStateChanged(Msg.getData().getInt(PARAM_NEW_STATE));
			}
		});
		final ServiceConnection Connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName Name, IBinder Service)
			{
				Client.onServiceConnected(new Messenger(Service));
			}

			public void onServiceDisconnected(ComponentName Name)
			{
			}
		};
		return new IStub()
		{
			private boolean Bound = false;

			public Messenger getMessenger()
			{
				return ClientMessenger;
			}

			public void connect(Context c)
			{
				Bound = c.bindService(new Intent(c, ServiceClass), Connection, Context.BIND_DEBUG_UNBIND);
			}

			public void disconnect(Context c)
			{
				if (Bound)
					c.unbindService(Connection);
				Bound = false;
			}
		};
	}
}
