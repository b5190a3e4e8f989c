package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one install pass: the current server, running download-speed counters,
 * progress totals, and storage paths built from InstallPath in the constructor.
 */
public class AssetXMLInstaller
{
	// Enums
	enum ErrorType
	{
		/**
		 * GotError maps each value to a string resource that it appends to ErrorMessage;
		 * NotEnoughSpace_Failed uses the resource named NotEnoughSpace.
		 */
		Download_Failed,
		Checksum_Failed,
		SyncFile_Failed,	
		Composite_Failed,
		NoNetwork_Failed,
		CouldntConnect_Failed,
		UnknownError_Failed,
		NotEnoughSpace_Failed,
	};
	
	// Variables Dialog	

	public boolean bDialogCompleted;
	/**
	 * Written by dialog listeners on the handler's thread and read by the blocking WouldYouLike
	 * methods on the calling thread; it only has meaning once bDialogCompleted is true.
	 */
	public boolean bDialogPositive;
	/**
	 * Assigned inside the posted runnable when a dialog is shown, so right after a post it may
	 * still be null or still hold the previous dialog; ForcedWouldYouLikeToBeOnWifi uses it to
	 * dismiss a prompt that a new connection has made moot.
	 */
	public AlertDialog ActiveDialog;
	/**
	 * Created, updated and removed only inside runnables posted to the activity's handler, so all
	 * access to the view happens on that thread.
	 */
	public CustomProgressBar DownloadProgressBar;
	
	// Variables
	public boolean WifiDownload;
	
	/**
	 * Supplies strings, the UI handler and the network and focus flags (bIsOnWifi, bIsOnline,
	 * bIsFullyConnected, bWindowHasFocus) that the waiting loops poll.
	 */
	private UE3JavaApp CallingActivity;
	private BasicUpdateMessage MessageUpdater;
	private AssetManager OurAssets;
	private String InstallPath;
	/**
	 * Becomes true once a file actually needs syncing; after that, files skipped by checksum also
	 * push progress messages, so the display keeps moving.
	 */
	private boolean bMessageReporting;
	/**
	 * Grows with each GotError call and is never cleared here, so GetError returns every failure
	 * of the run joined together.
	 */
	private String ErrorMessage;
	/**
	 * Base URL of the current server; UpdateDownloadURLS and SyncFailure replace it with
	 * DownloadServers.GrabNextServer(), and file URLs are built as DownloadUrl/LocalPath/name.
	 */
	private String DownloadUrl;
	private ServerPrioritySystem DownloadServers;
	private String AssetDownloadUrl;
	private String GraphicsType;
	public boolean bDialogOpen;
	
	/**
	 * Opened on the packaged DownloadInfo.xml by the constructor and consumed and closed by
	 * LoadInformation; ResetLoadInfo reopens it because by then it has been closed.
	 */
	private InputStream DownloadInfoXmlStream;
	/**
	 * Seconds and bytes added up while SyncFile polls a download; the fields persist across files,
	 * so the 10-second speed window can span several small files until CheckDownloadSpeedHealth
	 * resets them.
	 */
	private float RunningDownloadingTime;
	private int RunningDownloadedAmmount;
	/**
	 * Counts health checks made while time has accumulated, used only to throttle the speed log.
	 */
	public int CheckDownloadHealthTimer;
	/**
	 * Free storage in megabytes, compared in InstallAssets against the manifest's TotalSize
	 * converted to megabytes.
	 */
	public int MegsAvailable;
	/**
	 * Selects the download branch in SyncFile when true and the copy-from-packaged-assets branch
	 * otherwise.
	 */
	private boolean IsDownload;
	private boolean bUpdateInProgress;
	
	/**
	 * Cached by UpdateAssetList from IsGameInstalled and read by InstallAssets to skip the
	 * install.
	 */
	private boolean bIsGameInstalled;
	
	/**
	 * Each path is InstallPath with a file name appended and no separator added, so InstallPath
	 * must end with a path separator; the Temp paths receive downloads before they are copied over
	 * the real files.
	 */
	private String DownloadInfoXMLPath;
	private String TempDownloadInfoXMLPath;
	private String AssetXMLPath;
	private String TempAssetXMLPath;
	/**
	 * Only the existence of this marker counts: CompleteGameInstall creates it,
	 * InvalidateGameInstall deletes it, IsGameInstalled tests for it.
	 */
	private String CompletenessPath;
	
	/**
	 * Static gate shared by all instances; when false, OutputMessage prints nothing.
	 */
	public static boolean bAllowMessageOuput = true;
	public static final String TAG = "UE3";

	/**
	 * Progress header (totals, directory, file, split chunk) that InstallAssets sets before each
	 * sync; SyncFile appends the download percentage to it.
	 */
	private String CurrentMessage;
	public String TotalDownloadMessage;
	/**
	 * TotalFiles and TotalSize come from the first Information element; CurrentFiles and
	 * CurrentSize advance before each file is synced and are rolled back when a file is retried.
	 */
	public int TotalFiles;
	public int CurrentFiles;	
	public int TotalSize;
	public int CurrentSize;	
	public int CurrentDownloadURLIndex;
	
	// CTor
	public AssetXMLInstaller( UE3JavaApp InCallingActivity, BasicUpdateMessage InMessageUpdater, String InGraphicsType, AssetManager InOurAssets, String InInstallPath, int InMegsAvailable )
	{
		// Building the priority list here means UpdateDownloadURLS can reset and refill it later
		// without null checks.
		DownloadServers = new ServerPrioritySystem();
		CheckDownloadHealthTimer = 0;
		ActiveDialog = null;
		WifiDownload = false;
		
		CallingActivity = InCallingActivity;
        MessageUpdater = InMessageUpdater;
        OurAssets = InOurAssets;
        InstallPath = InInstallPath;
        bMessageReporting = false;
        ErrorMessage = "";
        DownloadUrl = "";
        CurrentDownloadURLIndex = 0;
        AssetDownloadUrl = "";
        GraphicsType = InGraphicsType;
        bDialogOpen = false;
        
    	try
    	{
	        // A failed open is only logged; the stream stays null, so the problem surfaces when
	        // LoadInformation tries to parse it and returns false.
	        DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");
    	}
    	catch (Exception e)
    	{
    		Log.d( TAG, "Failed initial open DownloadInfoXmlStream" );
    	}
        RunningDownloadingTime = 0.0f;
        RunningDownloadedAmmount = 0;
        MegsAvailable = InMegsAvailable;
        IsDownload = true;
        bUpdateInProgress = false;
        
        TotalFiles = 0;
        TotalSize = 0;
        TotalDownloadMessage = "";
        bIsGameInstalled = false;
        
        // These paths stay fixed for the life of the instance; every method that touches stored
        // files depends on them.
        DownloadInfoXMLPath = InstallPath+"DownloadInfo.xml";
        TempDownloadInfoXMLPath = InstallPath+"TempDownloadInfo.xml";
        AssetXMLPath = InstallPath+"AndroidAssets.xml";
        TempAssetXMLPath = InstallPath+"TempAndroidAssets.xml";
        CompletenessPath = InstallPath+".complete";
	}
		
	/**
	 * Appends the localised text for the error with no separator, so two failures in one run come
	 * back from GetError as one concatenated string.
	 */
	private void GotError(ErrorType InErrorType)
	{
		switch( InErrorType )
		{
			case Download_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.Download_Failed);
				break;
			}			
			case Checksum_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.Checksum_Failed);
				break;
			}			
			case SyncFile_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.SyncFile_Failed);
				break;
			}			
			case Composite_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.Composite_Failed);
				break;
			}			
			case NoNetwork_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.NoNetwork_Failed);
				break;
			}			
			case CouldntConnect_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.CouldntConnect_Failed);
				break;
			}			
			case UnknownError_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.UnknownError_Failed);
				break;
			}			
			case NotEnoughSpace_Failed:
			{
				ErrorMessage += CallingActivity.getString(R.string.NotEnoughSpace);
				break;
			}			
		}
	}	
	
	// OutputMessage
	public static void OutputMessage( String MessageOut )
	{
		// Sends each message to both standard output and the log, only while the static flag
		// allows it.
		if( bAllowMessageOuput )
		{
			System.out.println(MessageOut);
			Log.d(TAG, MessageOut);
		}
	}
	
	// GetError
	public String GetError()
	{
		return ErrorMessage;
	}
	
	// SyncFailure
	public boolean SyncFailure()
	{
		// Returns true after moving DownloadUrl to the next server so the caller can retry the
		// same item; returns false and leaves DownloadUrl unchanged once the server list is
		// exhausted.
		boolean Value = false;
		
		if( DownloadServers.HasNextServer() == true )
		{
			// Try Again
			DownloadUrl = DownloadServers.GrabNextServer();
			Value = true;
		}
		
		return Value;
	}
	
	// Returns true if we should error out
	// called every 100ms
	public boolean CheckDownloadSpeedHealth()
	{
		// Nothing is judged until some download time has accumulated; the counters are fed by
		// SyncFile's 100 ms polling loop.
		if( RunningDownloadingTime > 0.0f )
		{		
			// Average speed over the current window, for example 153600 bytes over 12.0 s gives
			// 12800 bytes per second, divided by 1024 that is 12.5 KB/s.
			float KiloBytesPerSecond = ( RunningDownloadedAmmount / RunningDownloadingTime ) / 1024.0f;
			
			// Check every 10 seconds, if we are at less than 10K/s, try the next server if we have one
			if( RunningDownloadingTime > 10.0f )
			{
				// Returning true makes SyncFile stop polling and treat the file as failed, which
				// leads to SyncFailure switching servers; with no server left, a slow download
				// carries on rather than failing.
				if( KiloBytesPerSecond < 10.0f && DownloadServers.HasNextServer() )
				{
					Log.d( TAG, "Switching Server consider download a failure" );
					RunningDownloadingTime = 0;
					RunningDownloadedAmmount = 0;
					return true;
				}
				else
				{
					RunningDownloadingTime = 0;
					RunningDownloadedAmmount = 0;
				}				
			}
			
			// Downloading Speed for Debugging
			++CheckDownloadHealthTimer;
			// Logs the speed on every tenth call, which at the 100 ms poll is about once per
			// second of active download.
			if( CheckDownloadHealthTimer % 10 == 0 )
			{
				Log.d(TAG, String.format( "Current Download Speed %fKBs", KiloBytesPerSecond ) );
			}
		}
		
		return false;
	}
	
	/**
	 * Turns a digest into lowercase hex, two characters per byte, so a 16-byte MD5 becomes 32
	 * characters; manifest MD5 attributes must be lowercase to compare equal with String.equals.
	 */
	private static String convertToHex( byte[] data )
	{
		StringBuffer buf = new StringBuffer();
		for( int i = 0; i < data.length; i++ )
		{
			// For byte 0xA7 the high nibble is 0xA, appended as 'a', then the low nibble 0x7 is
			// appended as '7', giving "a7"; masking with 0x0F removes the sign bits from the
			// shift.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9)) buf.append( (char) ('0' + halfbyte));
				else buf.append( (char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} 
			while(two_halfs++ < 1);
		}
		return buf.toString();
	} 
	


	// WriteCheckSum
	public static boolean WriteCheckSum( String CheckSumCheckPath, String CheckSum )
	{
		// Overwrites the file with the bare hex string and no newline, so readFileAsString later
		// returns exactly that text for the equals comparison in HasValidCheckSum.
		boolean bSuccess = false;
		try
		{
		    BufferedWriter crcOut = new BufferedWriter(new FileWriter( CheckSumCheckPath ) );
		    crcOut.write(CheckSum);
		    crcOut.close();
		    bSuccess=true;

			Log.d(TAG, "Wrote checksum File: "+ CheckSumCheckPath );
		}
		catch( Exception e )
		{
			Log.d(TAG, "Failed WriteCheckSum "+ CheckSumCheckPath );
		}
		
		return bSuccess;
	}
	
	// readFileAsString
	public static String readFileAsString(String filePath)
	{
	  // Returns whatever was read before any error, which is an empty string when the file cannot
	  // be opened.
	  StringBuffer fileData = new StringBuffer(8096);
	  try
	  {
		  BufferedReader reader = new BufferedReader(new FileReader(filePath), 8096);
		  char[] buf = new char[1024];
		  int numRead=0;
		  while((numRead=reader.read(buf)) != -1)
		  {
			  String readData = String.valueOf(buf, 0, numRead);
			  fileData.append(readData);
			  buf = new char[1024];
		  }
		  reader.close();
	  }
	  catch( Exception e )
	  {
		  Log.d(TAG, "Failed readFileAsString "+ filePath );
	  }
	  return fileData.toString();  
	}
	
	// HasValidCheckSum
	public static boolean HasValidCheckSum(String CheckSumPath, String FileMD5)
	{
	    // The check file is the only evidence that a file was verified; the data file itself is
	    // not re-hashed here, so a matching check file is trusted as proof the data is valid.
	    File checkSumFile = new File(CheckSumPath);		
	    
	    Log.d(TAG, "HasValidCheckSum"+CheckSumPath+" "+checkSumFile+" "+checkSumFile.exists()  );
	    
	    if( checkSumFile.exists() == true )
	    {
		    String storedCheckSum = readFileAsString( CheckSumPath );
		    
		    // An exact string match is needed; a missing, partial or stale check file means the
		    // caller syncs the file again.
		    if( FileMD5.equals( storedCheckSum ) )
		    {
				Log.d(TAG, "Matched CheckSum on:"+checkSumFile );
				return true;
		    }
		    else
		    {
				Log.d(TAG, "Failed CheckSum on:"+checkSumFile +" "+storedCheckSum+" "+FileMD5);
		    }
	    }
	    else
	    {
			Log.d(TAG, "No CheckSum file on:"+checkSumFile );	    	
	    }
	    
	    return false;
	}
	
	// DeleteFiles
	public static void DeleteFiles(ArrayList<String> InFiles)
	{
		// Logs the full list before deleting, so the log shows what was meant to go even if
		// deletion stops partway.
		for( int ArrayIter = 0; ArrayIter < InFiles.size(); ++ArrayIter )
		{
			Log.d(TAG, "DeleteFiles "+InFiles.get( ArrayIter ) );
		}
		
		// The whole loop sits in one try, so an exception on one entry skips every entry after it.
		try
		{
			for( int ArrayIter = 0; ArrayIter < InFiles.size(); ++ArrayIter )
			{
				File DeletingFile = new File(InFiles.get( ArrayIter ) );
			    if( DeletingFile.exists() )
			    {
			    	DeletingFile.delete();
			    }
			}
		}
		catch( Exception e)
		{
			Log.d(TAG, "Failed DeleteFiles");
		}
	}
	
	// SyncFile
	public InputStream SyncFile(String LocalPath, String SyncFileName, String SyncFileSize, String SyncFileMD5, String SyncFilePath, String SyncCheckSumPath, boolean SyncCompressed)
	{
		// Returns an open stream on the verified local file, which the caller must close, or null
		// after appending an error; an existing matching check file skips all network and copy
		// work.
		Log.d( TAG, "SyncFile:"+SyncFileName );
		
		InputStream In = null;
		
		File SyncFile = new File(SyncFilePath);
		
		try
		{		
			Log.d( TAG, "SyncFile HasValidCheckSum "+SyncFileName+" "+SyncCheckSumPath+" "+SyncFileMD5 );

		   	// Fast path: the file was verified on an earlier pass, so the local copy is reused as
		   	// is.
		   	if( HasValidCheckSum( SyncCheckSumPath, SyncFileMD5 ) == true )
		   	{
		   		In = new FileInputStream(SyncFile);
		   	}
		   	else
		   	{
		        OutputStream SyncOut;
				// Compressed downloads land first in SyncFilePath plus "COM" and are unpacked into
				// the real path later, because the expected MD5 covers the unpacked bytes.
				if( SyncCompressed == true )
			    {
					SyncOut = new FileOutputStream(new File(SyncFilePath+"COM"));
			    }
				else
				{
			        SyncOut = new FileOutputStream(SyncFile);
				}
		        
		        // In the download branch the digest is fed by re-reading the finished file after
		        // any unpacking; in the asset branch it is fed while copying.
		        MessageDigest SyncFileDigest = MessageDigest.getInstance("MD5");
		        
		        // Write from One Location into the Other, Checking MD5 along the way
		        if( IsDownload == true )
		        {
		        	// The server layout mirrors the install layout: base URL, then the directory's
		        	// LocalPath, then the file name.
		        	String DownloadFilePath = DownloadUrl+"/"+LocalPath+"/"+SyncFileName;
		        	HttpDownload DownloadFile = new HttpDownload( DownloadFilePath, SyncOut, 15 );
		        	
		        	Log.d( TAG, "DownloadUrl = "+DownloadUrl+" GraphicsType ="+GraphicsType+" LocalPath = "+LocalPath+" SyncFileName ="+SyncFileName );
		        	
		    		int CurrentDownloadedAmmount = 0;
		    		int LastDownloadSize = 0;		        	
		    		long CurrentDownloadTime = System.currentTimeMillis();
		    		
		        	// The download runs apart from this thread; the loop polls its status every
		        	// 100 ms until it leaves DOWNLOADING or the speed check gives up.
		        	while( DownloadFile.getStatus() == HttpDownload.DOWNLOADING )
		        	{
		        		Thread.sleep(100);
		        		
		        		if (DownloadFile.getProgress() > 0)
		        		{
		        			String percent = "%";
		        			// CurrentMessage already holds the totals, directory and file lines,
		        			// so only the percentage is added here; "%3.0f" rounds to a whole
		        			// number.
		        			String ProgressMessage = CurrentMessage + String.format( "%s %3.0f%s \n", CallingActivity.getString(R.string.Downloaded), DownloadFile.getProgress(), percent );
							MessageUpdater.MessageUpdate( ProgressMessage );			        			
		        		}

		        		// Update Download Speed
			    		CurrentDownloadedAmmount = DownloadFile.getDownloaded();
			    		// Each pass adds the real elapsed time (about 0.1 s plus overhead) and the
			    		// bytes gained since the previous poll, so the health check sees true
			    		// throughput rather than an assumed poll interval.
			    		RunningDownloadingTime += ( System.currentTimeMillis() - CurrentDownloadTime ) / 1000.0;
			    		RunningDownloadedAmmount += CurrentDownloadedAmmount - LastDownloadSize;
			    		CurrentDownloadTime = System.currentTimeMillis();
			    		LastDownloadSize = CurrentDownloadedAmmount;			    		
		        		// Breaking out leaves the status at DOWNLOADING, which the check below
		        		// treats as failure: it cancels and returns null so the caller can switch
		        		// servers.
		        		if( CheckDownloadSpeedHealth() == true )
		        		{
				    		break;
				    	}
		        	}
		        	
		        	if( DownloadFile.getStatus() != HttpDownload.COMPLETE )
		        	{
		        		DownloadFile.cancel();
		        		SyncOut.close();
		        		// Some bytes received counts as an unknown error; nothing received counts
		        		// as a connection failure.
		        		if( DownloadFile.getSize() > 0 && DownloadFile.getDownloaded() > 0 )
		        		{
		        			GotError( ErrorType.UnknownError_Failed );
		        		}
		        		else
		        		{
		        			GotError( ErrorType.CouldntConnect_Failed );
		        		}
		        		
		    			Log.d( TAG, "Failed to download "+DownloadFilePath);
						return null;
		        	}
		    		else
		    		{
		    			Log.d( TAG, "Downloaded "+DownloadFilePath);
		    		}
		    		
		    		// The output must be closed before the file is read back for unpacking or
		    		// hashing.
		    		SyncOut.close();
		    		
		    		if( SyncCompressed == true )
		    		{
		    			Log.d( TAG, "Decompressing "+SyncFilePath+"COM"+" to "+SyncFilePath );
		    			
		    			SyncOut = new FileOutputStream(SyncFile);
		    			
		    			// A declared size of 0 leaves an empty file without unpacking; a
		    			// non-numeric Size makes parseInt throw, which is caught below as
		    			// SyncFile_Failed.
		    			if( Integer.parseInt( SyncFileSize.trim() ) > 0 )
		    			{
		    		    	GZIPInputStream ZipInput = new GZIPInputStream( new FileInputStream( SyncFilePath+"COM" ) );
		    		    	
		    	        	byte[] buf = new byte[1024];
		    	        	int len;
		    	        	while( ( len = ZipInput.read( buf ) ) > 0 )
		    	        	{
		    	        		SyncOut.write( buf, 0, len );
		    	        	}
		    	        	ZipInput.close();
		    			}
		        		
		        		SyncOut.close();
		        		
		        		// Delete Zip
					    File DeletingFile = new File( SyncFilePath+"COM" );
					    if( DeletingFile.exists() )
					    {
					    	DeletingFile.delete();
					    }
		    		}
		    		
		        	// Hashes the file exactly as it now sits on storage, which is the content the
		        	// check file will vouch for.
		        	InputStream SourceIn = new FileInputStream(SyncFile);		    		
		    		
		    		byte[] buf = new byte[1024];
		        	int len;
		        	while( ( len = SourceIn.read( buf ) ) > 0 )
		        	{
		        		SyncFileDigest.update(buf, 0, len);
		        	}
	
		        	SourceIn.close();
		        }
		        else
		        {
		        	// Copy from the packaged assets to storage
		        	InputStream SourceIn = OurAssets.open(LocalPath+"/"+SyncFileName);
		        	
		        	byte[] buf = new byte[1024];
		        	int len;
		        	while( ( len = SourceIn.read( buf ) ) > 0 )
		        	{
		        		SyncFileDigest.update(buf, 0, len);
		        		SyncOut.write(buf,0,len);
		        	}
		        	SyncOut.close();
		        	SourceIn.close();
		        }
		        
		        // The stream is opened before verification so the success path can return it; the
		        // mismatch branch closes it.
		        In = new FileInputStream(SyncFile);
		        
				// From here on InstallAssets pushes progress messages even for files it skips.
				bMessageReporting = true;
		
		        byte[] SyncMD5hash = SyncFileDigest.digest();
		        String SyncCheckSum = convertToHex( SyncMD5hash );
		        
		        Log.d(TAG, "SyncMD5hash = "+SyncMD5hash);
		
		        // On a mismatch no check file is written, so the next run syncs this file again;
		        // the bad data stays on storage until then.
		        if( !SyncFileMD5.equals(SyncCheckSum) )		        
		        {
		        	Log.d(TAG, "FAILED checksums: "+SyncFileMD5+" to "+SyncCheckSum );
		        	GotError( ErrorType.Checksum_Failed );
		           	In.close();
		        	In = null;
		        }
		        else
		        {
		        	// The check file is written only after the digest matches, which is what makes
		        	// the fast path above trustworthy.
		        	WriteCheckSum( SyncCheckSumPath, SyncCheckSum );
		        }
		   	}        
		}
		catch (Exception e)
		{
			// Any I/O, parse or digest exception ends up here; the caller sees null and decides
			// whether to retry on another server.
			GotError( ErrorType.SyncFile_Failed );
			Log.d( TAG, "FAILED SyncFile: "+SyncFileName+e.getMessage() );
			e.printStackTrace();
			In = null;
		}
		
		return In;
	}
	
	// CopyFile
	private static boolean CopyFile(String srFile, String dtFile)
	{
		// Overwrites the destination; try-with-resources closes both streams even when the copy
		// fails, and the method returns false after logging.
		File f1 = new File(srFile);
		File f2 = new File(dtFile);
		//For Overwrite the file.
		try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)) {
    		byte[] buf = new byte[1024];
    		int len;
    		while ((len = in.read(buf)) > 0){
    			out.write(buf, 0, len);
    		}
    		Log.d(TAG, "File copied.");
    		return true;
   		}
    	catch(Exception e)
   		{
    		Log.d(TAG, e.getMessage());
    	}
		return false;
	}
	
	// CopyStreamToFile
	private static void CopyStreamToFile( InputStream InInputStream, String dtFile)
	{
		try 
		{
    		// The input stream is not closed here, so the caller owns it; failures are only
    		// logged, which means ResetLoadInfo cannot detect a failed copy.
    		File f2 = new File(dtFile);    		
    		OutputStream out = new FileOutputStream(f2);
    		byte[] buf = new byte[1024];
    		int len;
    		while ((len = InInputStream.read(buf)) > 0){
    			out.write(buf, 0, len);
    		}
    		out.close();
    		Log.d(TAG, "File copied.");
   		}
    	catch(Exception e)
   		{
    		Log.d(TAG, e.getMessage());
    	}
	}
	
	// CompleteGameInstall
	public void CompleteGameInstall()
	{
		Log.d(TAG, "CompleteGameInstall");
		
		try
		{
		    // The single byte written has no meaning; only the file's existence is tested.
		    File WritingFile = new File(CompletenessPath);
		    OutputStream WritingFileOut = new FileOutputStream(WritingFile);
		    
		    WritingFileOut.write(1);
		    
		    WritingFileOut.close();
		}
		catch( Exception e)
		{
			Log.d(TAG, "Failed CompleteGameInstall");
		}
	}
	
	// InvalidateGameInstall
	public void InvalidateGameInstall(boolean bClearInfo)
	{
		Log.d(TAG, "InvalidateGameInstall "+bClearInfo );
		
		try
		{
		    // Removing the marker and the stored asset list forces UpdateAssetList to download a
		    // fresh list on the next pass; per-file check files stay, so files whose MD5 is
		    // unchanged are reused.
		    File DeletingFile = new File(CompletenessPath);
		    if( DeletingFile.exists() )
		    {
		    	DeletingFile.delete();
		    }
		    
		    File DeletingAssetXML = new File(AssetXMLPath);
		    if( DeletingAssetXML.exists() )
		    {
		    	DeletingAssetXML.delete();
		    }
		    
		    // With bClearInfo, both stored DownloadInfo copies also go, so LoadInformation falls
		    // back to the packaged one.
		    if( bClearInfo )
		    {
			    File TempInfoFile = new File(DownloadInfoXMLPath);
			    if( TempInfoFile.exists() )
			    {
			    	TempInfoFile.delete();
			    }
	
	    		File TempDownloadInfoFile = new File(TempDownloadInfoXMLPath);
			    if( TempDownloadInfoFile.exists() )
			    {
			    	TempDownloadInfoFile.delete();
			    }
		    }
		}
		catch( Exception e)
		{
			Log.d(TAG, "Failed InvalidateGameInstall");
		}		
	}
	
	// IsGameInstalled
	public boolean IsGameInstalled()
	{
		boolean bInstalled = false;
		
		try
		{
		    // Tests only for the marker; it does not check that the installed files are present or
		    // valid.
		    File CheckingFile = new File(CompletenessPath);
		    if( CheckingFile.exists() )
		    {
		    	bInstalled = true;
		    }
		}
		catch( Exception e)
		{
			Log.d(TAG, "Failed IsGameInstalled");
		}		
		
		return bInstalled;
	}
	
	// ShowProgress
	public void ShowProgress()
	{
	    // View work must run on the handler's thread; because posts run in order, an
	    // UpdateProgress posted after this call finds the bar already created.
	    CallingActivity.GetHandler().post( new Runnable()
	    {
	    	public void run()
	    	{
	    		DownloadProgressBar = new CustomProgressBar(CallingActivity);
	    		CallingActivity.addContentView(DownloadProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    	}
	    });
	}

	// UpdateProgress	
	public void UpdateProgress(final float Percent)
	{
	    CallingActivity.GetHandler().post( new Runnable()
	    {
	    	public void run()
	    	{
	    		// Guards against updates posted before ShowProgress ran or after HideProgress
	    		// removed the bar.
	    		if( DownloadProgressBar != null )
	    		{
	    			DownloadProgressBar.SetProgress( Percent );
	    		}
	    	}
	    });
	}
	
	// HideProgress	
	public void HideProgress()
	{
		CallingActivity.GetHandler().post( new Runnable()
	    {
	    	public void run()
	    	{
	    		if( DownloadProgressBar != null )
	    		{
	    			// Detaches the bar from the parent that addContentView gave it, then drops the
	    			// field so later updates do nothing.
	    			ViewGroup viewGroup = (ViewGroup)DownloadProgressBar.getParent();
	    			viewGroup.removeView(DownloadProgressBar);
	    			DownloadProgressBar = null;
	    		}
	    	}
	    });		
	}
	
	// ShowDefaultAlertDialogBoxOnMainThread
	public void ShowDefaultAlertDialogBoxOnMainThread(final String Message, final String PositiveString, final DialogInterface.OnClickListener PositiveAction, final String NegativeString, final DialogInterface.OnClickListener NegativeAction, final DialogInterface.OnCancelListener CancelAction )
	{
	    // Builds and shows the dialog inside a posted runnable so callers on a worker thread can
	    // ask for UI; the listeners given here report the user's choice back.
	    CallingActivity.GetHandler().post( new Runnable()
	    {
	    	public void run()
	    	{
	    		final AlertDialog.Builder builder = new AlertDialog.Builder( CallingActivity ).setMessage(Message).setPositiveButton(PositiveString, PositiveAction).setNegativeButton(NegativeString, NegativeAction).setOnCancelListener(CancelAction);
	    		
	    		builder.setOnKeyListener( new DialogInterface.OnKeyListener()
	    		{
	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	    			{
	    				Log.d(TAG, "Dialog Key Pressed"+keyCode+event );
	    				
	    				boolean bHandled = false;
	    				
	    				// The search key is consumed so it cannot disturb the dialog; other keys,
	    				// including back, fall through to default handling, which can cancel the
	    				// dialog and reach CancelAction.
	    				if( keyCode == KeyEvent.KEYCODE_SEARCH )
	    				{
	    					Log.d(TAG, "Search Pressed!!!" );
	    					bHandled = true;
	    				}
	    				
	    				return bHandled;  
	    			}
	    		});
	    		// Assigned on the handler's thread; a caller reading it right after posting may
	    		// still see the previous value.
	    		ActiveDialog = builder.show();
	    	}
	    });
	}
	
	// WouldYouLikeToCancelMessageBox
	public void WouldYouLikeToCancelDownloadMessageBox( )
	{
		if( bDialogOpen == true )
		{
		}
	}
	
	// WouldYouLikeToDownloadMessageBox
	public boolean WouldYouLikeToDownloadMessageBox( )
	{
		// Flags are reset before posting so a completion left over from an earlier dialog is not
		// mistaken for this one's answer.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		
		String UpdateMessageBox;
		// Off Wi-Fi the prompt warns about downloading on another network instead of simply
		// asking.
		if( CallingActivity.bIsOnWifi == true )
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownloadGameContent);
		}
		else
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownlooadWarning);
		}
		
		ShowDefaultAlertDialogBoxOnMainThread( UpdateMessageBox, CallingActivity.getString(R.string.Yes), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = true;
			}
		}, CallingActivity.getString(R.string.No), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			public void onCancel( DialogInterface dialog )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		});
		
		// Block until we get a response
		while( bDialogCompleted == false )
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{				
			}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	// WouldYouLikeUpdateMessageBox
	public boolean WouldYouLikeUpdateMessageBox( )
	{
		// Same blocking pattern as WouldYouLikeToDownloadMessageBox, asking whether to apply a
		// newer content version.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		
		String UpdateMessageBox;
		if( CallingActivity.bIsOnWifi == true )
		{
			UpdateMessageBox = CallingActivity.getString(R.string.UpdateMessageBox);
		}
		else
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownlooadWarning);
		}
				
		ShowDefaultAlertDialogBoxOnMainThread( UpdateMessageBox, CallingActivity.getString(R.string.Yes), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = true;
			}
		}, CallingActivity.getString(R.string.No), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			public void onCancel( DialogInterface dialog )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		});

		// Block until we get a response
		while( bDialogCompleted == false )
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{				
			}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}

	// WouldYouLikeToBeOnWifi
	public boolean WouldYouLikeToBeOnWifi( )
	{
		// Blocking prompt where Continue returns true and Exit or cancel returns false.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
				
		ShowDefaultAlertDialogBoxOnMainThread( CallingActivity.getString(R.string.WifiMessageBox), CallingActivity.getString(R.string.Continue), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = true;
			}
		}, CallingActivity.getString(R.string.Exit), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			public void onCancel( DialogInterface dialog )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		});

		// Block until we get a response
		while( bDialogCompleted == false )
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{				
			}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	// ForcedWouldYouLikeToBeOnWifi
	public boolean ForcedWouldYouLikeToBeOnWifi( )
	{
		// Like WouldYouLikeToBeOnWifi, but the positive button is labelled for Wi-Fi settings and
		// the wait also ends when the activity reports a full connection.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
				
		ShowDefaultAlertDialogBoxOnMainThread( CallingActivity.getString(R.string.WifiMessageBox), CallingActivity.getString(R.string.WifiSettings), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = true;
			}
		}, CallingActivity.getString(R.string.Exit), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			public void onCancel( DialogInterface dialog )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		});

		// Block until we get a response
		while( bDialogCompleted == false && CallingActivity.bIsFullyConnected == false )
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{				
			}
		}
		
		// If the connection came first, the stale prompt is dismissed and the result counts as
		// positive; a dismiss that fails or finds no dialog is ignored.
		if( bDialogCompleted == false )
		{
			try
			{
				if( ActiveDialog != null )
				{
					ActiveDialog.dismiss();
				}
			}
			catch( Exception e )
			{				
			}
			
			bDialogPositive = true;
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}

	// WouldYouLikeToGetNewBinary
	public boolean WouldYouLikeToGetNewBinary( )
	{
		// Blocking yes/no prompt offering a newer app binary; callers call
		// CallingActivity.GoToOurApp() on yes.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;

		ShowDefaultAlertDialogBoxOnMainThread( CallingActivity.getString(R.string.BinaryUpdateMessage), CallingActivity.getString(R.string.Yes), new DialogInterface.OnClickListener()
		{
												
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = true;
			}
		}, CallingActivity.getString(R.string.No), new DialogInterface.OnClickListener()
		{
			
			public void onClick( DialogInterface dialog, int which )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		}, new DialogInterface.OnCancelListener()
		{
			
			public void onCancel( DialogInterface dialog )
			{
				bDialogCompleted = true;
				bDialogPositive = false;
			}
		});

		// Block until we get a response
		while( bDialogCompleted == false )
		{
			try
			{
				Thread.sleep(10);
			}
			catch( Exception e )
			{				
			}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	// UpdateDownloadURLS
	void UpdateDownloadURLS(NodeList URLSNodeList)
	{

		// The server list is rebuilt from scratch, so servers from an earlier DownloadInfo do not
		// carry over.
		DownloadServers.Reset();
		
		for( int Iter = 0; Iter < URLSNodeList.getLength(); ++Iter )
		{
			Node URLSNode= URLSNodeList.item(Iter);
			if (URLSNode.getNodeType() == Node.ELEMENT_NODE)
		    {
				// Grab The File
	 	        Element URLSNodeElement = (Element) URLSNode;

	 	        // Missing attributes come back as empty strings; an empty or absent Priority
	 	        // becomes 0, but a non-numeric one throws out to the caller.
	 	        String StringURL = URLSNodeElement.getAttribute("Path");
	 	        String StringPriority = URLSNodeElement.getAttribute("Priority");
	 	        
	 	        int Priority = 0;
	 	        if( StringPriority != null && StringPriority.equals("") == false )
	 	        {
	 	        	Priority = Integer.parseInt(StringPriority);
	 	        }

				DownloadServers.PushNewServer( StringURL, Priority );
				
				Log.d( TAG, "URL: "+StringURL+" Priority: "+Priority );
		    }
		}

		// The list is finalised before use, and the first server it yields becomes DownloadUrl
		// right away.
		DownloadServers.CompletePushedList();
		DownloadServers.PrintInfo();
		
		DownloadUrl = DownloadServers.GrabNextServer();
	}
	
	// deleteDirectory
	public static void deleteDirectory(File path)
	{
		// Files and subdirectories are deleted depth first, so each directory is empty by the time
		// it is deleted itself.
		try
		{
		    if( path.exists() )
		    {
		      File[] files = path.listFiles();
		      for(int i=0; i<files.length; i++)
		      {
		         if(files[i].isDirectory())
		         {
		           deleteDirectory(files[i]);
		         }
		         else
		         {
		           files[i].delete();
		         }
		      }
		    }
		    // File.delete does not remove a directory that still has entries, so this must come
		    // after the loop above.
		    path.delete();	
		}
		catch( Exception e )
		{
			Log.d( TAG, "EXCEPTION - deleteDirectory: "+e.getMessage() );
		}
	}
	
	// CheckInfoPush
	public boolean CheckInfoPush( String PushURL, int CurrentVersion, int CurrentBinaryVersion )
	{
		// Returns true only when a newer content version was found and the user accepted it;
		// timeouts, missing files, refusals and parse errors all return false.
		boolean bSuccess = true;
		
		//****************************
		//Push Info Update
		
	       try
	       {
	    	    // The pushed info goes to a temp path first so the stored DownloadInfo.xml is
	    	    // replaced only after the user accepts.
	    	    File TempInfoFile = new File(TempDownloadInfoXMLPath);
	    	    OutputStream TempInfoFileOut = new FileOutputStream(TempInfoFile);
	    	    
	    	    String PushInfoURLFinal = PushURL+"/DownloadInfo.xml";
	    	    HttpDownload DownloadFile = new HttpDownload( PushInfoURLFinal, TempInfoFileOut, 5 );

	    	    // Wait up to 5 seconds while still downloading
	        	int Count = 0;
	        	// Waits at most five one-second sleeps; a push server that has not finished by
	        	// then is skipped.
	        	while( DownloadFile.getStatus() == HttpDownload.DOWNLOADING && Count < 5 )
	        	{
	        		Thread.sleep(1000);
	        		++Count;
	        	}
	        	
	        	// A download still running after the wait is cancelled and treated as no update.
	        	if( DownloadFile.getStatus() == HttpDownload.DOWNLOADING )
	        	{
		    		Log.d(TAG, "Skipped Downloading Downloadinfo.xml" );
		    		DownloadFile.cancel();
		    		Thread.sleep(100);
	        		TempInfoFileOut.close();
					bSuccess = false;
	        	}
	        	else
	        	{
	        		TempInfoFileOut.close();
		    		
		    		if( DownloadFile.getStatus() == HttpDownload.COMPLETE )
		    		{
			    	    File TempPushInfoFile = new File(TempDownloadInfoXMLPath);
			    	    InputStream TempPushInfoFileInputStream = new FileInputStream(TempPushInfoFile);
			    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    		DocumentBuilder db = dbf.newDocumentBuilder();
			    		Document doc = db.parse(TempPushInfoFileInputStream);
			    		doc.getDocumentElement().normalize();
			    		TempPushInfoFileInputStream.close();
				        
	 					// Version is required, since an empty attribute makes parseInt throw into
	 					// the outer catch; BinaryVersion is optional and stays 0 if missing or
	 					// malformed.
	 					int Temp_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
	 					int Temp_BinaryVersion = 0;
	 					try
	 					{
	 						Temp_BinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
	 					}
	 					catch( Exception e )
	 					{
	 						Log.d(TAG, "FAILED Parse: "+e.getMessage() );
	 					}
	 					
	 					// The binary prompt does not depend on the content version check that
	 					// follows, and both can run.
	 					if( Temp_BinaryVersion > CurrentBinaryVersion )
	 					{
	 						// Have the option to update the binary
							if( WouldYouLikeToGetNewBinary() == true )
							{
								CallingActivity.GoToOurApp();
							}
						}
	 					
						// Only a strictly newer version counts; for example stored 5 and pushed 5
						// gives no update.
						if( CurrentVersion < Temp_CurrentVersion )
						{
							boolean bContinueUpdate = WouldYouLikeUpdateMessageBox();
							if( bContinueUpdate == true )
							{				
								bUpdateInProgress = true;
								
								//Nuke Old data
								InvalidateGameInstall( false );
		    					CopyFile(TempDownloadInfoXMLPath,DownloadInfoXMLPath);
								
								NodeList URLSNodeList = doc.getElementsByTagName("URL");
								// Later downloads use the servers named in the pushed info.
								UpdateDownloadURLS( URLSNodeList );
							}
							else
							{
								bSuccess = false;
							}
						}
			    		else
			    		{
			    			bSuccess = false;
			    		}
		    		}
		    		else
		    		{
			    		bSuccess = false;
		    		}
	        	}	         
	       }
	       catch( Exception e)
	       {					
	    		bSuccess = false;
				Log.d(TAG, "FAILED CheckInfoPush: "+e.getMessage() );	
			}
	       
       return bSuccess;      
	}

	/**
	 * Wipes install state including both stored info files, then copies the packaged
	 * DownloadInfo.xml into storage; preExisted only changes the log text, and an exception
	 * returns false.
	 */
	public boolean ResetLoadInfo(boolean preExisted)
	{
		boolean bSuccess = true;
		
		try
	    {
			if (preExisted)
				Log.d(TAG, "Found a download info on Storage that is old, re-verifying whole download process");
			else
				Log.d(TAG, "No download info on Storage that is old, re-verifying whole download process");
			
			InvalidateGameInstall( true );
			
			// The constructor's stream was consumed and closed by LoadInformation, so a fresh one
			// is opened for the copy.
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");
			CopyStreamToFile(DownloadInfoXmlStream, DownloadInfoXMLPath);
	        DownloadInfoXmlStream.close();

		}
		catch( Exception e )
		{
			bSuccess = false;
			Log.d(TAG, "FAILED LoadInformation: "+e.getMessage() );
		}
		return bSuccess;
	}
	
	//
	//LoadInformation
	//	
	public boolean LoadInformation( )
	{
		// Reads the packaged info, compares it with the copy on storage, sets the server list from
		// whichever applies, then checks the push URL for a newer version; the outcome of that
		// check is only logged and does not change the return value.
		boolean bSuccess = true;
		
	       try
	       {
		       // Grab   
	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		
	    		Document doc = db.parse(DownloadInfoXmlStream);
	    		
	    		doc.getDocumentElement().normalize();

	    		DownloadInfoXmlStream.close();

				// Version must be a number or the whole load fails; BinaryVersion defaults to 0.
				int CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
				
				int CurrentBinaryVersion = 0;
				try
				{
					CurrentBinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
				}
				catch( Exception e )
				{
					Log.d(TAG, "FAILED Parse: "+e.getMessage() );
				}
				
				String PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
				NodeList URLSNodeList = doc.getElementsByTagName("URL");
								
				//****************************
				//Check for info already on storage
		    	       
			    File InstallInfoXML = new File(DownloadInfoXMLPath);
			    // The stored copy reflects earlier resets or accepted push updates and may be
			    // newer than the packaged one.
			    boolean bExistingInfoXML = InstallInfoXML.exists();
			    Log.d(TAG, "InstallInfoXML "+InstallInfoXML+" "+bExistingInfoXML );
			    File TestFIle = new File("/mnt/sdcard/Android/data/com.Dorvalio.NC.THD.RenaissanceBlood/DavinciGame/CookedAndroid_dxt/startup.xxx_check");
			    boolean bTestFIle = TestFIle.exists();
			    Log.d(TAG, "bTestFIle "+TestFIle+" "+bTestFIle );
			    
			    if( bExistingInfoXML == true )
			    {
				    FileInputStream SDCardFileInputStream = new FileInputStream(InstallInfoXML);
		    	    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SDCardFileInputStream);
		    	    doc.getDocumentElement().normalize();
		    	    
		    	    SDCardFileInputStream.close();
				    
					int SDFile_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
					
					int SDFile_BinaryVersion = 0;
					try
					{
						SDFile_BinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
					}
					catch( Exception e )
					{
						Log.d(TAG, "FAILED Parse: "+e.getMessage() );
					}
					
					String SDFile_PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
					NodeList SDFile_URLSNodeList = doc.getElementsByTagName("URL");
					
					// A stored binary version higher than the packaged one means the stored info
					// was written for a newer app, so the user is offered the new binary.
					if( SDFile_BinaryVersion > CurrentBinaryVersion )
					{
						// Have the option to update the binary
						if( WouldYouLikeToGetNewBinary() == true )
						{
							CallingActivity.GoToOurApp();
						}
					}
					
					// For example packaged 3 and stored 5 uses the stored version, push URL and
					// servers; packaged 6 and stored 5 resets storage and keeps the packaged
					// values, which match the file ResetLoadInfo just copied.
					if( SDFile_CurrentVersion >= CurrentVersion )
					{
						// Use the info from storage
						CurrentVersion = SDFile_CurrentVersion;
						PushDownloadUrl = SDFile_PushDownloadUrl;
						URLSNodeList = SDFile_URLSNodeList;
					}
					else
					{
						// Restart Whole Process
						Log.d(TAG, "ResetLoadInfo Ture" );
						ResetLoadInfo(true);
					}
			    }
			    else
			    {
			    	// Restart Whole Process
			    	ResetLoadInfo(false);
			    }
				       
		       // Force URLS into index		       
		       UpdateDownloadURLS( URLSNodeList );	        
		       
		       // Now check for an update if we can
		       boolean bUpdateProcessing = CheckInfoPush( PushDownloadUrl, CurrentVersion, CurrentBinaryVersion );
		       if( bUpdateProcessing == true )
		       {
		    	   Log.d(TAG, "New Info Update Processing" );
		       }
		       else
		       {
		    	   Log.d(TAG, "No Info Update Processing" );
		       }
	       }
	       catch( Exception e)
	       {					
	    		bSuccess = false;
				Log.d(TAG, "FAILED LoadInformation: "+e.getMessage() );	
			}

		return bSuccess;
	}
	
	//
	//	IsValidAssetXml
	//	
	public boolean IsValidAssetXml(File AssetFile)
	{
		// Only the first line is read, and it must contain "<Assets>"; a file beginning with an
		// XML declaration on its own line, or an HTML error page, is rejected.
		boolean bSuccess = false;
		
	       try
	       {
			   InputStream AssetIn = new FileInputStream( AssetFile );
			   BufferedReader input = new BufferedReader(new InputStreamReader(AssetIn));
			   String line = input.readLine();
			   if( line != null && line.indexOf("<Assets>") >= 0 )
			   {
				   bSuccess = true;
			   }

			   input.close();
	       }
	       catch( Exception e)
	       {					
				Log.d(TAG, "FAILED IsValidAssetXml: "+e.getMessage() );	
				e.printStackTrace();
			}
		
		return bSuccess;
	}
	
	//
	//UpdateAssetList
	//	
	public boolean UpdateAssetList( )
	{
		// When the game is not installed, makes sure a network is available (prompting for Wi-Fi
		// when needed), then downloads AndroidAssets.xml to storage, moving through servers on
		// failure; returns false only when no usable list can be had.
		boolean bSuccess = true;
		
	       try
	       {
	    	   	//****************************
	    	   	//Download AssetList
	    	   	
		       bIsGameInstalled = IsGameInstalled();
	
		       if( bIsGameInstalled == true )
		       {
		    	   Log.d(TAG, "Game Already installed" );
		       }
		       
		       if( bIsGameInstalled == false )
		       {
		    	   Log.d(TAG, "Game not installed" );
	    	   
			       // Wifi required but not on wifi, or not online at all
			       if( WifiDownload == true && CallingActivity.bIsOnWifi == false || (CallingActivity.bIsOnWifi == false && CallingActivity.bIsOnline == false) )
			       {
			    	   // Repeats the prompt until the activity reports a full connection or the
			    	   // user exits.
			    	   while( CallingActivity.bIsFullyConnected == false )
			    	   {
				    	   boolean bWouldUserLikeToBeBoundOnWifi = ForcedWouldYouLikeToBeOnWifi();
				    	   if( bWouldUserLikeToBeBoundOnWifi == false )
				    	   {
							   // Choosing Exit ends the process immediately; nothing after this
							   // runs.
							   android.os.Process.killProcess(android.os.Process.myPid());
				    	   }
				    	   else
				    	   {
				    		   Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				    		   
				    		   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    		   
				    		   try
				    		   {
					    		   CallingActivity.startActivity( intent );
				    		   }
				    		   catch (Exception ex)
				    		   {
								// If the settings screen cannot be opened, a message is shown on
								// the UI thread and the loop goes on waiting.
								CallingActivity.GetHandler().post(new Runnable()
								{
									public void run()
									{
										AlertDialog.Builder adb = new AlertDialog.Builder(CallingActivity);
										adb.setMessage("Unable to launch WiFi settings.");
										adb.show();
									}
								});
				    		   }
	
				    		   //Wait for Game to regain focus
							   Thread.sleep(2000);
							   
							   // The first sleep gives the settings screen time to take focus;
							   // then the loop waits until the user comes back.
							   while( CallingActivity.bWindowHasFocus == false )
							   {
								   Thread.sleep(500);
							   }
							   
							   Log.d(TAG, "Window has regained focus after wifi settings." );
							   
							   //Network - Please do your job!!!
							   int ConnectionCheck = 0;
							   // Allows up to five seconds for the connection to settle,
							   // refreshing the status each second; if it is still down, the outer
							   // loop prompts again.
							   while( CallingActivity.bIsFullyConnected == false && ConnectionCheck < 5 )
							   {
								   Thread.sleep(1000);
								   
								   ++ConnectionCheck;								   
								   CallingActivity.UpdateNetworkStatus();
							   }
				    	   }
			    	   }
			       }
			       else
			       {
			    	   {			    		   
			    		   // Here a network is deemed usable, so the method waits up to seven
			    		   // seconds for a full connection and carries on either way.
			    		   int SecondCounterWait = 7;
			    		   int CurrentCount = 0;
			    		   while( CallingActivity.bIsFullyConnected == false && CurrentCount < SecondCounterWait )
						   {
							  Log.d(TAG, "Waiting for wifi full connection..." );
							  Thread.sleep(1000);
							  ++CurrentCount;
						   }
			    		   
			    		   Log.d(TAG, "Wifi full connection: "+CallingActivity.bIsFullyConnected );
			    	   }
			       }
		       }
		       
		       File BaseAssetXML = new File(AssetXMLPath);
			    // Checked before the download so a failed download can fall back to a list saved
			    // on an earlier run.
			    boolean bExistingAssetList = BaseAssetXML.exists();
		       
	    	   	if( bIsGameInstalled == false )
	    	   	{
	 	           	File TempAssetFile = new File(TempAssetXMLPath);
	 	        	OutputStream TempAssetFileOut = new FileOutputStream(TempAssetFile);
	 	           	
	 	        	String DownloadFilePath = DownloadUrl+"/AndroidAssets.xml";
	 	        	HttpDownload DownloadFile = new HttpDownload( DownloadFilePath, TempAssetFileOut, 5 );
	
	 	        	while( DownloadFile.getStatus() == HttpDownload.DOWNLOADING )
	 	        	{
	 	        		Thread.sleep(100);
	 	        	}
	 	        	
	 	        	TempAssetFileOut.close();
	 	        	
	 	        	// A finished download that fails the first-line check is treated the same as a
	 	        	// failed download.
	 	        	if( DownloadFile.getStatus() != HttpDownload.COMPLETE || IsValidAssetXml(TempAssetFile) == false )
			       {
			    	   	// Load Failed from previous download, Try again if we can!
			    		if( bExistingAssetList == false )
			    		{
		 	        		if( DownloadFile.getSize() > 0 && DownloadFile.getDownloaded() > 0 )
			        		{
			        			GotError( ErrorType.UnknownError_Failed );
			        		}
			        		else
			        		{
			        			GotError( ErrorType.CouldntConnect_Failed );
			        		}
			        		
			    			Log.d( TAG, "Failed to download "+DownloadFilePath);
							// Each retry uses up one server, so the recursion depth is bounded by
							// the number of servers.
							bSuccess = SyncFailure();
							if( bSuccess == true )
							{
								bSuccess = UpdateAssetList();
							}
							else
							{
								return bSuccess;
							}
			    		}
			       }
			       else
			       {		    		       
				    	Log.d( TAG, "Downloaded "+DownloadFilePath);
				    	
			        	// The temp file only replaces the real list after a complete, valid
			        	// download, so a broken download never overwrites a good list.
			        	bSuccess = CopyFile(TempAssetXMLPath,AssetXMLPath);
			       }
	    	   	}
	       }
	       catch( Exception e)
	       {					
	    		bSuccess = false;
				Log.d(TAG, "FAILED UpdateAssetList: "+e.getMessage() );	
			}

		return bSuccess;
	}
	
	//
	//InstallAssets
	//	
	public boolean InstallAssets( )
	{
		OutputMessage("***************************");
		OutputMessage("****** InstallAssets ******");
		OutputMessage("***************************");
		
		boolean bSuccess = true;
		
	       try
	       {
	    	   
    	   	   	//****************************
	    	   	//Setup Digester and Install Paths
	    	   	
	        MessageDigest EmptyFileDigest = MessageDigest.getInstance("MD5");		           
	        byte[] EmptyMD5hash = EmptyFileDigest.digest();
	        String EmptyCheckSum = convertToHex( EmptyMD5hash );
	        Log.d(TAG, "Base MD5: "+EmptyCheckSum );
	        
	        File InstallDirectory = new File( InstallPath );
	        // The install root has to exist before any stored info, list or file can be written
	        // under it.
	        InstallDirectory.mkdirs();	        
		    
	    	   	//****************************
	    	   	//Load latest Information
	    	
		    if( LoadInformation() == false )
		    {
		    	return false;
		    }
	    	   	
	    	   	//****************************
	    	   	//Update Assets
		    
		    // Set our current download to wifi if we were connected at launch
		    WifiDownload = CallingActivity.bIsOnWifi;
		    
		    if( UpdateAssetList() == false )
		    {
		    	Log.d(TAG, "FAILED UpdateAssetList" );
		    	return false;
		    }
		    
		    // Returns before the prompt and progress bar, so an installed game neither shows UI
		    // nor rewrites its marker.
		    if(bIsGameInstalled == true)
		    {
		    	Log.d(TAG, "Skipping install game found..." );
		       return true;
		    }
		    
		    if( WouldYouLikeToDownloadMessageBox() == false )
		    {
		    	return false;
		    }
		    
		    MessageUpdater.MessageUpdate( CallingActivity.getString(R.string.Downloading) );
		    ShowProgress();
		    
    		// Parses the list that UpdateAssetList just saved, or the one left from an earlier
    		// run.
    		File AssetFile = new File(AssetXMLPath);
    	    InputStream AssetFileInputStream = new FileInputStream(AssetFile);
    		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    		Document doc = db.parse( AssetFileInputStream );
    		AssetFileInputStream.close();
    		
    		doc.getDocumentElement().normalize();	
    		
    		NodeList InformationNodeList = doc.getElementsByTagName("Information");

			// Only the first Information element is used; missing or non-numeric totals make
			// parseInt throw and the install fail.
			for( int Iter = 0; Iter < InformationNodeList.getLength() && Iter < 1; ++Iter )
			{
				Node InformationNode = InformationNodeList.item(Iter);

				if( InformationNode.getNodeType() == Node.ELEMENT_NODE )
			    {
					Element InformationNodeElement = (Element) InformationNode;
					TotalFiles = Integer.parseInt(InformationNodeElement.getAttribute("TotalNumberOfFiles").trim());
					TotalSize = Integer.parseInt(InformationNodeElement.getAttribute("TotalSize").trim());
			    }
			}
			
			// Make sure we have room for installation, total size in MB plus 10 for safety
			Log.d(TAG, "Checking Space for Installation: "+MegsAvailable+" Requires: "+(TotalSize / 1024 / 1024)+"10" );

			// Integer division drops fractions: TotalSize 524288000 bytes gives 500 MB, plus 10 is
			// 510, which fails when MegsAvailable is 480.
			if( ((TotalSize / 1024 / 1024) + 10) > MegsAvailable )
			{
				GotError( ErrorType.NotEnoughSpace_Failed );
				return false;
			}
    		
			//****************************
			//Install Files
    		
    		// Grab Directory Information
			NodeList DirectoryNodeList = doc.getElementsByTagName("Directory");
			// Grab Directories
			Log.d(TAG, "Root element " + doc.getDocumentElement().getNodeName());
			Log.d(TAG, "Information of all Directories");

			// Loop Through Directories
			for( int DirIter = 0; DirIter < DirectoryNodeList.getLength(); ++DirIter )
			{
				Node DirectoryNode = DirectoryNodeList.item(DirIter);

				if( DirectoryNode.getNodeType() == Node.ELEMENT_NODE )
			    {
			    	// Gather Up Directory Information
					Element DirectoryNodeElement = (Element) DirectoryNode;
			    	// File elements are collected from under this Directory element only, so each
			    	// directory installs just its own files.
			    	NodeList FileNodeList = DirectoryNodeElement.getElementsByTagName("File");

		    		String DirectoryRoot = DirectoryNodeElement.getAttribute("LocalPath");

					Log.d(TAG, "Checking/Installing Directory:"+DirIter+" "+DirectoryRoot );

					//Make Local Directory
					File NewDirectory = new File(InstallPath+DirectoryRoot);
					// mkdirs creates any missing parent directories in LocalPath as well.
					NewDirectory.mkdirs();
	        	   
					// Turn off Android Media Scanner on this directory
				    File noMediaFile = new File(InstallPath+DirectoryRoot+"/.nomedia");
				    OutputStream FinalFileOut = new FileOutputStream(noMediaFile);
				    FinalFileOut.close();
					
	        	   String DirectoryMessage = String.format( "%s (%d of %d)\n", CallingActivity.getString(R.string.InstallDirectory), DirIter+1, DirectoryNodeList.getLength() );

					// Move Through File Nodes
					for( int FileIter = 0; FileIter < FileNodeList.getLength(); ++FileIter )
					{
						Node FileNode = FileNodeList.item(FileIter);

						if( FileNode.getNodeType() == Node.ELEMENT_NODE )
					    {
							// Grab The File
				 	        Element FileNodeElement = (Element) FileNode;
				 	        String FinalFileName = FileNodeElement.getAttribute("Name");
				 	        String FinalFileSize = FileNodeElement.getAttribute("Size");
							String FinalFileMD5 = FileNodeElement.getAttribute("MD5");
				        	// Only the exact text "YES" marks a split file; anything else,
				        	// including an absent attribute, is a normal file.
				        	boolean IsSplit = FileNodeElement.getAttribute("Split").equals("YES");
				    		
				        	String FinalFilePath = InstallPath+DirectoryRoot+"/"+FinalFileName;

		 		        	String FinalCheckSumPath = FinalFilePath+"_check";
		 		        	
		  	        	   String FileMessage = String.format( "%s (%d of %d) %s\n", CallingActivity.getString(R.string.File), FileIter+1, FileNodeList.getLength(), FinalFileName );
		  	        	   
		  	        	   String percent = "%";
		  	        	   // Percent of bytes already counted, for example 25000000 of 100000000
		  	        	   // shows 25%; with a TotalSize of 0 the float division gives NaN instead
		  	        	   // of throwing.
		  	        	   TotalDownloadMessage = String.format( "%s %3.0f%s %s (%d of %d)\n", CallingActivity.getString(R.string.Downloaded), (((float)CurrentSize/(float)TotalSize))*100, percent, CallingActivity.getString(R.string.File), CurrentFiles, TotalFiles);
		  	        	   CurrentMessage = TotalDownloadMessage+DirectoryMessage+FileMessage;
	        	  		   
		  	        	   // Progress is reported before this file is counted, so the bar shows
		  	        	   // completed work.
		  	        	   UpdateProgress((float)CurrentSize/(float)TotalSize);
		  	        	   // Counters advance before the sync, so files skipped by checksum still
		  	        	   // count toward the totals.
		  	        	   ++CurrentFiles;
		  	        	   CurrentSize += Integer.parseInt(FinalFileSize.trim());
		  	        	   
		  	        	   // Success already, so continue to next file
				   		   if( HasValidCheckSum( FinalCheckSumPath, FinalFileMD5 ) == true )
				   		   {
							   // Update Message Calls if our message updates
							   if( bMessageReporting == true )
							   {
								   MessageUpdater.MessageUpdate( CurrentMessage );
							   }
				   		   }
				   		   else
				   		   {
							   // Update Next Message Calls
					   		   bMessageReporting = true;
		 		        	   
				   		   	   // Update Message Calls if our message updates
		 		        	   if( bMessageReporting == true )
		 					   {
		 						   MessageUpdater.MessageUpdate( CurrentMessage );
		 					   }
		 		        	   
		 		    		   Log.d(TAG, "On FinalFileName:" + FinalFileName + " " + FileIter + " CHK " + FinalFileMD5 + " IsSplit " + IsSplit );
		 					   
		 		    		   // The file is rebuilt by appending every SplitFile chunk in
		 		    		   // document order, and the joined result is checked against the
		 		    		   // whole file's MD5.
		 		    		   if( IsSplit == true )
		 		    		   {
				   		           	File NewWrittenFile = new File(FinalFilePath);
				   
				   		           	 // Opening the output truncates any partial joined file from
				   		           	 // an earlier attempt.
				   		           	 FinalFileOut = new FileOutputStream(NewWrittenFile);
	
					   	        	// A separate digest covers the joined bytes, while SyncFile
					   	        	// checks each chunk on its own.
					   	        	MessageDigest SplitFileDigest = MessageDigest.getInstance("MD5");
					   		           	
			 		        	   ArrayList<String> SplitFileList = new ArrayList<String>();
					 			   
					 		        // Loop through the split files
					 			    Log.d(TAG, "SplitFile" );
					 			    NodeList SplitFileNodeList = FileNodeElement.getElementsByTagName("SplitFile");
					 			    
					 			    for( int SplitFileIter = 0; SplitFileIter < SplitFileNodeList.getLength(); ++SplitFileIter )
									{
										Node SplitFileNode = SplitFileNodeList.item(SplitFileIter);
		
										if( SplitFileNode.getNodeType() == Node.ELEMENT_NODE )
									    {
											// Grab The File
								 	        Element SplitFileNodeElement = (Element) SplitFileNode;
								 	        String SplitFileName = SplitFileNodeElement.getAttribute("Name");
								 	        String SplitFileSize = SplitFileNodeElement.getAttribute("Size");
											String SplitFileMD5 = SplitFileNodeElement.getAttribute("MD5");
											boolean SplitFileCompressed = SplitFileNodeElement.getAttribute("Compressed").equals("YES");
											
											String SplitFilePath = InstallPath+DirectoryRoot+"/"+SplitFileName;
					 		        		String SplitCheckSumPath = SplitFilePath+"_check";
	
					 		        		File NewSplitFileChunkFile = new File(SplitFilePath);
		
								  	        String SplitFileMessage = String.format( "%s (%d of %d) %s\n", CallingActivity.getString(R.string.SplitFile), SplitFileIter+1, SplitFileNodeList.getLength(), SplitFileName );
		
								  	        CurrentMessage = TotalDownloadMessage+DirectoryMessage+FileMessage+SplitFileMessage;
	
								  	        // Report Message Updates If We have a Message
								  	        if( bMessageReporting == true )
								  	        {
											   MessageUpdater.MessageUpdate( CurrentMessage );
								  	        }
								  	       
								 		    Log.d(TAG, "On SplitFileName:" + SplitFileName + " " + SplitFileIter );
								 		    
								 		    // Each chunk is fetched or reused through its own
								 		    // check file, and unpacked first if it is compressed.
								 		    InputStream In = SyncFile( DirectoryRoot, SplitFileName, SplitFileSize, SplitFileMD5, SplitFilePath, SplitCheckSumPath, SplitFileCompressed);
								 					
								 			// Sync File
								 			if( In != null )
								 			{
							        			byte[] buf = new byte[1024];
							        			int len;
							        			// Chunk bytes go into both the joined file and the
							        			// composite digest, in order.
							        			while( ( len = In.read( buf ) ) > 0 )
							        			{
							        				SplitFileDigest.update(buf, 0, len);
							        				FinalFileOut.write(buf,0,len);
							        			}
							        			In.close();
									        	
									        	// Both the chunk and its check file are queued for
									        	// deletion once the join is done.
									        	SplitFileList.add(SplitCheckSumPath);
									        	SplitFileList.add(SplitFilePath);
								 			}
								 			else
								 			{
								 				// On failure SyncFailure switches server;
								 				// decrementing the index makes the loop's ++ land on
								 				// the same chunk again.
								 				bSuccess = SyncFailure();
											    if( bSuccess == true )
								 				{
													// If we failed move back one file if possible to try again
											    	--SplitFileIter;
								 				}
								 				else
								 				{
								 					// Abort
								 					FinalFileOut.close();
								 					return bSuccess;
								 				}
								 			}
									    }
									}
					    			FinalFileOut.close();
		
				   	        	   byte[] md5hash = SplitFileDigest.digest();
	
				   	        	   // Chunks and their check files are removed before the composite
				   	        	   // check, so a join that fails needs every chunk downloaded
				   	        	   // again on the next run.
				   	        	   DeleteFiles( SplitFileList );
				   	        	   
				   	        	   String CheckSum = convertToHex( md5hash );
				 		           // The check file is written even on a mismatch; the fast path
				 		           // still works because HasValidCheckSum compares against the
				 		           // expected MD5, which a bad join will not match.
				 		           WriteCheckSum( FinalCheckSumPath, CheckSum );
				 		           		           	   
				   	        	   if( !FinalFileMD5.equals(CheckSum) )
				   	        	   {
				   	        		   // A composite mismatch ends the install at once, without
				   	        		   // trying another server.
				   	        		   GotError( ErrorType.Composite_Failed );
				   	        		   Log.d(TAG, "FAILED COMPOSITE CHECKSUM"+FinalFileMD5+" to "+CheckSum );
				   	        		   return false;
				   	        	   }
				   	        	   else
				   	        	   {
				   	        		   Log.d(TAG, "CHECKSUM MATCHES!!!");			   	        		   
				   	        	   }
		 		    		   }
					   		   else
					   		   {
					    	        Log.d(TAG, "NormalFile DirectoryRoot = "+DirectoryRoot+
					    	        " FinalFileName = "+FinalFileName +
					    	        " FinalFilePath = "+ FinalFilePath +
					    	        " FinalCheckSumPath = "+ FinalCheckSumPath+
					 		        " FinalFileMD5 = "+ FinalFileMD5+
					 		        " FinalFileSize = "+ FinalFileSize );
					 		           
					        	   boolean FinalFileCompressed = FileNodeElement.getAttribute("Compressed").equals("YES");
		
					        	   // Normal files go straight to their final path; only
					        	   // verification matters here, so the returned stream is just
					        	   // closed.
					        	   InputStream In = SyncFile( DirectoryRoot, FinalFileName, FinalFileSize, FinalFileMD5, FinalFilePath, FinalCheckSumPath, FinalFileCompressed);
					 		        
									if( In != null )
						 			{
				        				In.close();
						 			}
						 			else
						 			{					 				
						 				// Rolling back the counters and the file index makes the
						 				// retry count this file once, not twice; for example a
						 				// 4096-byte file takes 4096 off CurrentSize before it is
						 				// added again.
						 				bSuccess = SyncFailure();
									    if( bSuccess == true )
						 				{
											// If we failed move back one file if possible to try again
											// the retry counts this file again
									    	--CurrentFiles;
									    	CurrentSize -= Integer.parseInt(FinalFileSize.trim());
									    	--FileIter;
						 				}
						 				else
						 				{
						 					// Abort
						 					return bSuccess;
						 				}
						 			}
					   		   }
				   		   }
				    	} // End FileNode
					} // End of Files
			    } // End of DirectoryNodeElement
			} // End of Directories
	       }
	       catch( Exception e)
	       {					
	    		bSuccess = false;
				Log.d(TAG, "FAILED LowLevelInstallation: "+e.getMessage() );	
			}
		   
	       // Only a full, successful pass writes the marker and removes the progress bar; early
	       // returns inside the try skip both.
	       if( bSuccess == true )
	       {
	    	   CompleteGameInstall();
	    	   HideProgress();
	       }
		   
		return bSuccess;
	}
}
