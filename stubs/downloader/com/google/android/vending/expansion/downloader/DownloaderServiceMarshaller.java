// Stand-in for the Google Play APK-expansion downloader library: the app's proxy for the downloader service,
// sending each request to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	public static IDownloaderService CreateProxy(final Messenger Service)
	{
		return new IDownloaderService()
		{
			public void requestPauseDownload()
			{
				Send(Service, MSG_REQUEST_PAUSE_DOWNLOAD, null);
			}

			public void requestContinueDownload()
			{
				Send(Service, MSG_REQUEST_CONTINUE_DOWNLOAD, null);
			}

			public void onClientUpdated(Messenger ClientMessenger)
			{
				Send(Service, MSG_REQUEST_CLIENT_UPDATE, ClientMessenger);
			}
		};
	}

	private static void Send(Messenger Service, int What, Messenger ReplyTo)
	{
		Message Msg = Message.obtain(null, What);
		Msg.replyTo = ReplyTo;
		try
		{
			Service.send(Msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
