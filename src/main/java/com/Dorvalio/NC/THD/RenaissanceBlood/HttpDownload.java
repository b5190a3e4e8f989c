/*
 * The constructor starts the thread at once, so callers only poll: run alone writes Size and
 * Downloaded, and cancel, from any thread, changes the volatile Status that the copy loop checks.
 * Out is written but never closed here.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a URL with an HTTP GET on a thread of its own, writing the body into the given stream.
class HttpDownload implements Runnable
{
	public static final int DOWNLOADING = 0;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;

	private String Url;
	private OutputStream Out;
	private int TimeoutSeconds;

	private volatile int Status = DOWNLOADING;
	private volatile int Size = -1;
	private volatile int Downloaded = 0;

	public HttpDownload(String InUrl, OutputStream InOut, int InTimeoutSeconds)
	{
		Url = InUrl;
		Out = InOut;
		TimeoutSeconds = InTimeoutSeconds;
		new Thread(this, "HttpDownload").start();
	}

	public int getStatus()
	{
		return Status;
	}

	public int getSize()
	{
		return Size;
	}

	public int getDownloaded()
	{
		return Downloaded;
	}

	public float getProgress()
	{
		// Size is -1 when the length is unknown, so progress stays 0; 4096 of 16384 bytes gives
		// 25.0.
		return Size > 0 ? 100.0f * Downloaded / Size : 0.0f;
	}

	public void cancel()
	{
		Status = CANCELLED;
	}

	public void run()
	{
		HttpURLConnection Connection = null;
		try
		{
			Connection = (HttpURLConnection) new URL(Url).openConnection();
			Connection.setConnectTimeout(TimeoutSeconds * 1000);
			Connection.setReadTimeout(TimeoutSeconds * 1000);
			int ResponseCode = Connection.getResponseCode();
			// Integer division accepts any 2xx: 204/100 is 2, while 301/100 is 3 and throws,
			// ending as ERROR.
			if (ResponseCode / 100 != 2)
				throw new IOException("HTTP " + ResponseCode + " for " + Url);
			Size = Connection.getContentLength();

			InputStream In = Connection.getInputStream();
			byte[] Buffer = new byte[8192];
			int Read;
			// Cancel is seen only between reads, so a block already read is still written.
			while (Status == DOWNLOADING && (Read = In.read(Buffer)) != -1)
			{
				Out.write(Buffer, 0, Read);
				Downloaded += Read;
			}
			In.close();
			if (Status == DOWNLOADING)
				Status = COMPLETE;
		}
		catch (Exception e)
		{
			// Keeps CANCELLED when the stream fails after a cancel.
			if (Status == DOWNLOADING)
				Status = ERROR;
		}
		finally
		{
			if (Connection != null)
				Connection.disconnect();
		}
	}
}
