/*
 * Installs game content into an install directory and keeps it in step with a server copy.
 * LoadInformation picks the effective DownloadInfo.xml, which may be the bundled asset, a stored
 * copy or a freshly pushed one, and from it sets the version and the ordered server list.
 * UpdateAssetList fetches AndroidAssets.xml, and InstallAssets then walks its Directory/File
 * entries, syncing each file through SyncFile. A file counts as current when a "_check" sidecar
 * holds its MD5, and a ".complete" marker records a finished install. Dialogs are posted to the
 * activity's handler while the calling thread polls shared flags, so the caller must not be the
 * thread that runs those posted runnables.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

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

public class AssetXMLInstaller 
{
	/**
	 * Tag passed to every Log.d call in this class.
	 */
	public static final String TAG = "UE3";

	/** UE3 activity that holds this object **/
	private UE3JavaApp CallingActivity;
	
	/** BasicUpdateMessage object **/
	private BasicUpdateMessage MessageUpdater;
	
	/** AssetManager for working out files in package  **/
	private AssetManager OurAssets;
	
	/** Install path **/
	private String InstallPath;
	
	/**
	 * Gates progress text for files that are already valid. It starts false and becomes true once
	 * any file needs syncing. From then on every later file posts its progress line, even files
	 * skipped by checksum.
	 */
	private boolean bMessageReporting;
	
	/**
	 * Static, so a single switch controls OutputMessage for all instances.
	 */
	public static boolean bAllowMessageOuput = true;
	
	/**
	 * Sends the same text to standard output and to the debug log, but only while
	 * bAllowMessageOuput is set.
	 */
	public static void OutputMessage(String MessageOut)
	{
		if( bAllowMessageOuput )
		{
			System.out.println(MessageOut);
			Log.d(TAG, MessageOut);
		}
	}
	
	/** Error Messages **/
	private String ErrorMessage;
	
	/** The download url or folder **/
	private String DownloadUrl;
	
	/**
	 * Holds the server URLs pushed by UpdateDownloadURLS. DownloadUrl is only ever assigned from
	 * its GrabNextServer, first in UpdateDownloadURLS and then on each failover in SyncFailure.
	 */
	private ServerPrioritySystem DownloadServers = new ServerPrioritySystem();
	
	public int CurrentDownloadURLIndex;
	
	/**
	 * Each value maps to one localized string resource in GotError.
	 */
	enum ErrorType
	{
		Download_Failed, Checksum_Failed, SyncFile_Failed, Composite_Failed, NoNetwork_Failed, CouldntConnect_Failed, UnknownError_Failed, NotEnoughSpace_Failed
	}
	
	/**
	 * Appends rather than replaces, so every failure in a run adds its text to ErrorMessage. For
	 * example, a CouldntConnect_Failed followed by a Checksum_Failed leaves both strings
	 * concatenated. NotEnoughSpace_Failed reads the resource named NotEnoughSpace.
	 */
	private void GotError(ErrorType InErrorType)
	{
		switch(InErrorType)
		{
			case Download_Failed:
				ErrorMessage += CallingActivity.getString(R.string.Download_Failed);
				break;
			case Checksum_Failed:
				ErrorMessage += CallingActivity.getString(R.string.Checksum_Failed);
				break;
			case SyncFile_Failed:
				ErrorMessage += CallingActivity.getString(R.string.SyncFile_Failed);
				break;
			case Composite_Failed:
				ErrorMessage += CallingActivity.getString(R.string.Composite_Failed);
				break;
			case NoNetwork_Failed:
				ErrorMessage += CallingActivity.getString(R.string.NoNetwork_Failed);
				break;
			case CouldntConnect_Failed:
				ErrorMessage += CallingActivity.getString(R.string.CouldntConnect_Failed);
				break;
			case UnknownError_Failed:
				ErrorMessage += CallingActivity.getString(R.string.UnknownError_Failed);
				break;
			case NotEnoughSpace_Failed:
				ErrorMessage += CallingActivity.getString(R.string.NotEnoughSpace);
				break;
		}
	}
	
	/**
	 * Returns the accumulated error text. It is empty when no failure has been recorded since
	 * construction.
	 */
	public String GetError()
	{
		return ErrorMessage;
	}
	
	/**
	 * Failover step: when another server remains, DownloadUrl moves to it and true tells the
	 * caller to retry the same item. False means the list is exhausted and the caller gives up.
	 */
	public boolean SyncFailure()
	{
		if( DownloadServers.HasNextServer() )
		{
			DownloadUrl = DownloadServers.GrabNextServer();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Counts measured calls to CheckDownloadSpeedHealth, so the current speed is logged on every
	 * tenth one.
	 */
	public int CheckDownloadHealthTimer = 0;
	
	/**
	 * Running byte and second totals fed by SyncFile's polling loop. They are not reset per file,
	 * so one measuring window can span several consecutive downloads.
	 */
	private float RunningDownloadingTime;
	private int RunningDownloadedAmmount;
	
	/**
	 * Averages KB/s over the current window. Once the window passes 10 seconds, a speed under 10
	 * KB/s with another server available returns true, and SyncFile then treats the download as
	 * failed. Example: 20,480 bytes over 12 s gives 20480/12/1024 ≈ 1.67 KB/s, which triggers a
	 * switch. A fast window, or a slow one with no spare server, just restarts the window.
	 */
	public boolean CheckDownloadSpeedHealth()
	{
		
		// Skips the division until some time has accrued, so a zero denominator never occurs.
		if( RunningDownloadingTime > 0.0f )
		{
			float KiloBytesPerSecond = RunningDownloadedAmmount/RunningDownloadingTime/1024.0f;
			if( RunningDownloadingTime > 10.0f )
			{
				if( KiloBytesPerSecond < 10.0f )
				{
					if( DownloadServers.HasNextServer() )
					{
						Log.d(TAG,"Switching Server consider download a failure");
						RunningDownloadingTime = 0.0f;
						RunningDownloadedAmmount = 0;
						return true;
					}
				}
				// Starts a fresh 10-second window whether or not the speed was acceptable.
				RunningDownloadingTime = 0.0f;
				RunningDownloadedAmmount = 0;
			}
			// Advances only while time is being measured.
			CheckDownloadHealthTimer++;
			if( (CheckDownloadHealthTimer % 10) == 0 )
			{
				Log.d(TAG,String.format("Current Download Speed %fKBs", KiloBytesPerSecond));
			}
			
		}
		
		return false;
	}
	
	/** Message Updater **/
	private String CurrentMessage;
	

	
	/**
	 * Created and removed inside runnables posted to the handler, so it is null until
	 * ShowProgress's runnable runs and again after HideProgress. UpdateProgress checks it for null
	 * for that reason.
	 */
	public CustomProgressBar DownloadProgressBar;
	
	/**
	 * Opened from the bundled assets in the constructor, then parsed and closed by
	 * LoadInformation. ResetLoadInfo reopens it to copy the bundled file out. If the constructor's
	 * open fails it stays null, the parse in LoadInformation throws, and LoadInformation returns
	 * false.
	 */
	private InputStream DownloadInfoXmlStream;
	
	/**
	 * Handshake between a blocking caller and dialog callbacks. The caller clears Completed and
	 * Positive, the button and cancel listeners set them, and the caller polls Completed.
	 */
	public boolean bDialogOpen;
	public boolean bDialogCompleted;
	public boolean bDialogPositive;
	
	/**
	 * Set when a posted dialog is actually shown, not when ShowDefaultAlertDialogBoxOnMainThread
	 * returns. ForcedWouldYouLikeToBeOnWifi uses it to dismiss its dialog.
	 */
	public AlertDialog ActiveDialog = null;
	
	/**
	 * TotalFiles and TotalSize come from the first Information element of the asset list, with
	 * TotalSize in bytes. CurrentFiles and CurrentSize advance once per File element in
	 * InstallAssets and drive the percentage shown.
	 */
	public int TotalFiles;
	public int TotalSize;
	public int CurrentSize;
	public int CurrentFiles;
	/**
	 * First line of the progress text, rebuilt for each file and prefixed to the directory and
	 * file lines.
	 */
	public String TotalDownloadMessage;
	
	/**
	 * True makes SyncFile fetch from DownloadUrl. False makes it copy the file from the packaged
	 * assets under LocalPath.
	 */
	private boolean IsDownload;

	
	
	/** Graphics Type that is requested **/
	private String GraphicsType;
	

	
	/** Megs Available for Installation */
	public int MegsAvailable;

	private String AssetDownloadUrl;

	
	/**
	 * Set by UpdateAssetList from the marker file; InstallAssets reads it afterwards to skip the
	 * install.
	 */
	private boolean bIsGameInstalled;
	
	private boolean bUpdateInProgress;
	
	/** .Complete file path  */	
	private String CompletenessPath;
	
	/**
	 * Stored manifest used across launches, and the temporary target that CheckInfoPush downloads
	 * the pushed manifest into.
	 */
	private String DownloadInfoXMLPath;
	private String TempDownloadInfoXMLPath;
	
	
	
	/** AndroidAssets.xml path */
	private String AssetXMLPath;
	/**
	 * The asset list is downloaded here first. It is copied over AssetXMLPath only after a
	 * complete download passes IsValidAssetXml, so a failed fetch never overwrites an existing
	 * list.
	 */
	private String TempAssetXMLPath;
	
	/** Control Whether to use WIFI only **/
	public boolean WifiDownload = false;
	
	/**
	 * Recursive delete: the children of each directory are removed depth-first, then the path
	 * itself. Any exception is logged and ends the walk at that level.
	 */
	static public void deleteDirectory(File path)
    {
        try
        {
            if( path.exists() )
            {
                File[] files = path.listFiles();
                for( int i=0; i<files.length; i++ )
                {
                    if( files[i].isDirectory() )
                    {
                        deleteDirectory(files[i]);
                    }
                    else
                    {
                        files[i].delete();
                    }
                }
            }
            path.delete();
        }
        catch( Exception e )
        { 
            Log.d(TAG, "EXCEPTION - deleteDirectory: " + e.getMessage());
        }
    }
	
	/** Constructor **/
	public AssetXMLInstaller(UE3JavaApp InCallingActivity, BasicUpdateMessage InMessageUpdater, String InGraphicsType, AssetManager InOurAssets, String InInstallPath, int InMegsAvailable)
	{
		// Every derived path is InstallPath concatenated directly with a file name, so InstallPath
		// must end with a separator. For example, "/x/game/" yields "/x/game/.complete".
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
		
		/** Open OpenStream **/
		try
		{
			// A failure here is only logged; the effect shows up later when LoadInformation parses
			// the stream.
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");
		}
		catch(Exception e)
		{
			Log.d(TAG, "Failed initial open DownloadInfoXmlStream");
		}
		RunningDownloadingTime = 0;
		RunningDownloadedAmmount = 0;
		MegsAvailable = InMegsAvailable;
		IsDownload = true;
		bUpdateInProgress = false;
		TotalFiles = 0;
		TotalSize = 0;
		TotalDownloadMessage = "";
		bIsGameInstalled = false;
		DownloadInfoXMLPath = InstallPath+"DownloadInfo.xml";
		TempDownloadInfoXMLPath = InstallPath+"TempDownloadInfo.xml";
		AssetXMLPath = InstallPath+"AndroidAssets.xml";
		TempAssetXMLPath = InstallPath+"TempAndroidAssets.xml";
		// The existence of this file, not its contents, is what IsGameInstalled tests.
		CompletenessPath = InstallPath+".complete";
	}
	
	
	
	/*****************
	 * 
	 * Utility Functions
	 * 
	 */
	private static String convertToHex(byte[] data) {        
	    // Produces two lowercase hex digits per byte, high nibble first. This is the form compared
	    // against the manifest MD5 strings and written to sidecars. Example: a byte of 0xA5 gives
	    // "a5".
	    StringBuffer buf = new StringBuffer();        
	    for (int i = 0; i < data.length; i++) {                
	        // The byte is sign-extended to an int before the shift, so the mask keeps only the
	        // high nibble. 0xA5 (-91) therefore still yields 10, which prints as 'a'.
	        int halfbyte = (data[i] >>> 4) & 0x0F;                
	        int two_halfs = 0;                
	        do {                        
	            if ((0 <= halfbyte) && (halfbyte <= 9))                        
	                buf.append((char) ('0' + halfbyte));                
	            else                        
	                buf.append((char) ('a' + (halfbyte - 10)));                
	            halfbyte = data[i] & 0x0F;                
	        } while(two_halfs++ < 1);        
	    }        
	    return buf.toString();
	}

	/**
	 * Overwrites the sidecar with the bare hex string and no newline, so HasValidCheckSum can
	 * compare the file contents with an exact equals.
	 */
	public static boolean WriteCheckSum(String CheckSumCheckPath, String CheckSum)
	{
		try 
		{
			BufferedWriter crcOut = new BufferedWriter(new FileWriter(CheckSumCheckPath));
			crcOut.write(CheckSum);
			crcOut.close();
			Log.d(TAG,"Wrote checksum File: "+CheckSumCheckPath);
			return true;
		}
		catch(Exception e)
		{
			Log.d(TAG,"Failed WriteCheckSum " + CheckSumCheckPath);
		}
		return false;
		
	}
	/**
	 * Returns whatever was read before any failure. A missing file yields an empty string, which
	 * never equals a real MD5.
	 */
	public static String readFileAsString(String filePath)
    {
        StringBuffer fileData = new StringBuffer(8096);
        try 
        {
            BufferedReader reader = new BufferedReader(new FileReader(filePath), 8096);
            char[] buf = new char[1024];
            int numRead=0;
            while((numRead = reader.read(buf)) != -1)
            {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
            reader.close();
        } 
        catch (Exception e) 
        {
        	Log.d(TAG,"Failed readFileAsString " + filePath);
        }
        return fileData.toString();
    }
	
	/**
	 * True only when the sidecar exists and its contents equal FileMD5 exactly, with no trimming
	 * and case-sensitive. The manifest MD5 must therefore be in the same lowercase hex that
	 * convertToHex writes. The data file itself is neither opened nor hashed here: the sidecar
	 * stands in for it.
	 */
	public static boolean HasValidCheckSum(String CheckSumPath, String FileMD5)
	{
		File checkSumFile = new File(CheckSumPath);
		Log.d(TAG,"HasValidCheckSum" + CheckSumPath + " " + checkSumFile + " " + checkSumFile.exists() );
		if (checkSumFile.exists()) 
		{
			String storedCheckSum = readFileAsString(CheckSumPath);
            if( FileMD5.equals(storedCheckSum))
            {
            	Log.d(TAG,"Matched CheckSum on:"+checkSumFile);
            	return true;
            }
            else
            {
            	Log.d(TAG,"Failed CheckSum on:"+checkSumFile + " " + storedCheckSum + " " +FileMD5);
            }
		}
		else
		{
			Log.d(TAG,"No CheckSum file on:"+checkSumFile);
		}
		return false;
	}
	/**
	 * Logs every path first, then deletes those that exist. An exception stops deletion of the
	 * remaining entries.
	 */
	public static void DeleteFiles(ArrayList<String> InFiles)
	{
		for(int ArrayIter=0;ArrayIter < InFiles.size();ArrayIter++)
		{
			Log.d(TAG,"DeleteFiles " + InFiles.get(ArrayIter));
		}
		
		try
		{
			for(int ArrayIter=0;ArrayIter < InFiles.size();ArrayIter++)
			{
				File DeletingFile = new File(InFiles.get(ArrayIter));
				if (DeletingFile.exists()) 
				{
					DeletingFile.delete();
				}
			}
		}
		catch(Exception e)
		{
			Log.d(TAG,"Failed DeleteFiles");
		}
		
	}
	/**
	 * Returns an open stream on the synced local file, or null after recording an error; the
	 * caller must close the stream. With a valid sidecar the existing file is opened without
	 * rehashing. Otherwise the file is downloaded or copied, hashed and compared with SyncFileMD5,
	 * and the sidecar is written only on a match. Compressed entries are fetched into
	 * SyncFilePath+"COM" and gunzipped into SyncFilePath.
	 */
	public InputStream SyncFile(String LocalPath, String SyncFileName, String SyncFileSize, String SyncFileMD5, String SyncFilePath, String SyncCheckSumPath, boolean SyncCompressed)
	{
		Log.d(TAG,"SyncFile:"+SyncFileName);
		
		File SyncFile = new File(SyncFilePath);
		
		try 
		{
			Log.d(TAG,"SyncFile HasValidCheckSum "+ SyncFileName + " " + SyncCheckSumPath + " " + SyncFileMD5);
			
			InputStream In;
			// Checking the sidecar first makes reruns cheap, because files verified in an earlier
			// run are never fetched again.
			if( HasValidCheckSum(SyncCheckSumPath, SyncFileMD5))
			{
				In = new FileInputStream(SyncFile);
			}
			else
			{
				OutputStream SyncOut; 
				// Compressed data goes to a separate temporary file so that the final path
				// receives only decompressed bytes.
				if( SyncCompressed )
				{
					SyncOut = new FileOutputStream(new File(SyncFilePath+"COM"));
				}
				else
				{
					SyncOut = new FileOutputStream(SyncFile);
				}
	        
				// In the download branch the digest is fed from the final decompressed file. For
				// compressed entries, the manifest MD5 therefore describes the uncompressed
				// content.
				MessageDigest SyncFileDigest = MessageDigest.getInstance("MD5");
	        
				if( IsDownload )
				{
					// Remote path is server base, then the directory's LocalPath, then the file
					// name, each joined with "/".
					String DownloadFilePath = DownloadUrl + "/" + LocalPath + "/" + SyncFileName;
					HttpDownload DownloadFile = new HttpDownload(DownloadFilePath,SyncOut,15);
					Log.d(TAG,"DownloadUrl = " + DownloadUrl + " GraphicsType =" + GraphicsType + " LocalPath = " + LocalPath + " SyncFileName =" + SyncFileName);
					long CurrentDownloadTime = System.currentTimeMillis();
	            
					int LastDownloadSize = 0;
					while( DownloadFile.getStatus() == HttpDownload.DOWNLOADING ) 
					{ 
						Thread.sleep(100);
						
						if( DownloadFile.getProgress() > 0.0f )
						{
							String percent = "%";
							String ProgressMessage = CurrentMessage + String.format("%s %3.0f%s \n", CallingActivity.getString(R.string.Downloaded), DownloadFile.getProgress(),percent);
							MessageUpdater.MessageUpdate(ProgressMessage );
						}
						
						int CurrentDownloadedAmmount = DownloadFile.getDownloaded();
						// Adds the seconds elapsed since the previous poll, about 0.1 per 100 ms
						// sleep plus the work done in between.
						RunningDownloadingTime += (float)((System.currentTimeMillis() - CurrentDownloadTime) / 1000.0);
						// Adds only the bytes gained since the last poll, so the running total is
						// not counted twice.
						RunningDownloadedAmmount += CurrentDownloadedAmmount - LastDownloadSize;
						CurrentDownloadTime = System.currentTimeMillis();
						LastDownloadSize = CurrentDownloadedAmmount;
						
						// A slow-speed abort leaves the status short of COMPLETE, so the code
						// falls into the failure branch below.
						if( CheckDownloadSpeedHealth())
						{
							break;
						}
					}
					// Any non-complete end is a failure. If bytes arrived for a known size it is
					// recorded as an unknown error, otherwise as a failed connection. Returning
					// null lets the caller try SyncFailure and retry.
					if( DownloadFile.getStatus() != HttpDownload.COMPLETE )
					{
						DownloadFile.cancel();
						SyncOut.close();
						if( DownloadFile.getSize() > 0 && DownloadFile.getDownloaded() > 0 )
						{
							GotError(ErrorType.UnknownError_Failed);
						}
						else
						{
							GotError(ErrorType.CouldntConnect_Failed);
						}
						Log.d(TAG, "Failed to download " + DownloadFilePath );
						return null;
					}
					Log.d(TAG, "Downloaded " + DownloadFilePath );
					SyncOut.close();
					if( SyncCompressed )
					{
						Log.d(TAG, "Decompressing " + SyncFilePath+"COM" + " to " + SyncFilePath );
						SyncOut = new FileOutputStream(SyncFile);
						// A declared size of zero or less skips gunzip and leaves an empty final
						// file. A blank size makes parseInt throw, which ends in SyncFile_Failed.
						if( Integer.parseInt(SyncFileSize.trim()) > 0)
						{
							GZIPInputStream ZipInput = new GZIPInputStream(new FileInputStream(SyncFilePath+"COM"));
							byte[] buf = new byte[1024]; 
					
							int len;
							while((len = ZipInput.read(buf)) > 0) 
							{
								SyncOut.write(buf, 0, len); 		
							} 
							ZipInput.close();
						}
						SyncOut.close();
						// The compressed temporary file is removed once its contents have been
						// expanded.
						File DeletingFile = new File(SyncFilePath+"COM");
						if (DeletingFile.exists()) 
						{
							DeletingFile.delete();
						}
						
					}
					// Second pass over the finished file to compute the MD5 that is compared with
					// the manifest.
					InputStream SourceIn = new FileInputStream(SyncFile);
					byte[] buf = new byte[1024];
					int len;
					while((len = SourceIn.read(buf)) > 0) 
					{
						SyncFileDigest.update(buf, 0, len); 		
					}
					SourceIn.close(); 
				}
				else
				{
					// Asset branch hashes and writes in a single pass, since there is no
					// compression step.
					InputStream SourceIn = OurAssets.open(LocalPath + "/" + SyncFileName);
					byte[] buf = new byte[1024];
					int len;
					while((len = SourceIn.read(buf)) > 0) 
					{
						SyncFileDigest.update(buf, 0, len); 
						SyncOut.write(buf, 0, len); 		
					}
					SyncOut.close();
					SourceIn.close(); 
				}
	        
				// Opened before verification; on a mismatch it is closed again and null is
				// returned.
				In = new FileInputStream(SyncFile);	
	        
				// From the first real sync onward, InstallAssets also posts progress for files it
				// skips.
				bMessageReporting = true;
				byte[] SyncMD5hash= SyncFileDigest.digest();
				String SyncCheckSum = convertToHex(SyncMD5hash);
				Log.d(TAG, "SyncMD5hash = " + SyncMD5hash );
				// The sidecar is written only on a match, so a mismatched file stays unverified
				// and is synced again next time.
				if( SyncFileMD5.equals(SyncCheckSum) )
				{
					WriteCheckSum(SyncCheckSumPath,SyncCheckSum);
				}
				else
				{
					Log.d(TAG,"FAILED checksums: " + SyncFileMD5 + " to " + SyncCheckSum );
					GotError(ErrorType.Checksum_Failed);
					In.close();
					In = null;
				}
			}
			return In;
			
		
		
			
		} catch (Exception e) 
		{
			// Any I/O, parsing, digest or interrupted-sleep exception ends up here as
			// SyncFile_Failed.
			GotError(ErrorType.SyncFile_Failed);
			Log.d(TAG,"FAILED SyncFile: " + SyncFileName + e.getMessage());
			e.printStackTrace();
			return null;
		}
		
	}
	
	
   
	/**
	 * Overwrites the destination. Both streams are closed by try-with-resources, and false is
	 * returned on any exception.
	 */
	private static boolean CopyFile(String srFile, String dtFile)
	{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2))
	      {
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0){
	          out.write(buf, 0, len);
	        }
	        Log.d(TAG,"File copied.");
	        return true;
	      }
	      catch (Exception e){
		Log.d(TAG,e.getMessage());
	      }
	      return false;
	}
	
	/**
	 * The input stream is read to its end but not closed here; ResetLoadInfo closes it afterwards.
	 */
	private static void CopyStreamToFile(InputStream InInputStream, String dtFile)
	{
	      try
	      {
	        File f2 = new File(dtFile);
	        OutputStream out = new FileOutputStream(f2);
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = InInputStream.read(buf)) > 0){
	          out.write(buf, 0, len);
	        }
	        out.close();
	        Log.d(TAG,"File copied.");
	      }
	      catch (Exception e){
		Log.d(TAG,e.getMessage());
	      }
	}
	
	/*****************
	 * 
	 * Show Completion Function
	 * 
	 */
	/** Specify if game is installed **/
	public void CompleteGameInstall()
	{
		Log.d(TAG,"CompleteGameInstall");
		try
		{
			// Writes a single byte; only the file's existence matters to IsGameInstalled.
			File WritingFile = new File(CompletenessPath);
			OutputStream WritingFileOut = new FileOutputStream(WritingFile);
			WritingFileOut.write(1);
			WritingFileOut.close();
		}
		catch(Exception e)
		{
			Log.d(TAG,"Failed CompleteGameInstall");
		}
	}
	/** Specify if game is not installed **/
	public void InvalidateGameInstall(boolean bClearInfo)
	{
		Log.d(TAG,"InvalidateGameInstall "+bClearInfo);
		try
		{
			// Removing the marker and the asset list forces a fresh list download and a full walk
			// of the files. Per-file sidecars are left in place, so files whose manifest MD5 is
			// unchanged are still skipped.
			File DeletingFile = new File(CompletenessPath);
			if (DeletingFile.exists()) 
			{
				DeletingFile.delete();
			}
			
			
			File DeletingAssetXML = new File(AssetXMLPath);
			if (DeletingAssetXML.exists()) 
			{
				DeletingAssetXML.delete();
			}
			
			// Also removing the stored manifests makes the next LoadInformation fall back to the
			// bundled copy.
			if( bClearInfo )
			{
				
				File TempInfoFile = new File(DownloadInfoXMLPath);
				if (TempInfoFile.exists()) 
				{
					TempInfoFile.delete();
				}
				File TempDownloadInfoFile = new File(TempDownloadInfoXMLPath);
				if (TempDownloadInfoFile.exists()) 
				{
					TempDownloadInfoFile.delete();
				}
			}
			
		}
		catch(Exception e)
		{
			Log.d(TAG,"Failed InvalidateGameInstall");
		}
	}
	/** Figure out if game is installed **/
	public boolean IsGameInstalled()
	{
		try
		{
			// Installed means only that the marker file exists; the asset files are not checked.
			File CheckingFile = new File(CompletenessPath);
			if (CheckingFile.exists()) 
			{
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			Log.d(TAG,"Failed IsGameInstalled");
		}
		return false;
	}
	
	/*****************
	 * 
	 * Progress Bar
	 * 
	 */
	public void ShowProgress()
	{
		// Adds a full-screen progress overlay on the handler thread. Until that runnable runs,
		// DownloadProgressBar is null and UpdateProgress calls are dropped.
		CallingActivity.GetHandler().post(new Runnable() 
		{
			public void run() 
			{
				DownloadProgressBar = new CustomProgressBar(CallingActivity);
				CallingActivity.addContentView(DownloadProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}
	
	/**
	 * InstallAssets passes the fraction CurrentSize/TotalSize, for example 0.25 when a quarter of
	 * the bytes are done.
	 */
	public void UpdateProgress(float Percent)
	{
		// A final local is needed for the value to be captured by the anonymous Runnable.
		final float FinalPercent = Percent;
		CallingActivity.GetHandler().post(new Runnable() 
		{
			public void run() 
			{
				if( DownloadProgressBar != null )
				{
					DownloadProgressBar.SetProgress(FinalPercent);
				}
			}
		});
	}
	
	public void HideProgress()
	{
		CallingActivity.GetHandler().post(new Runnable() 
		{
			public void run() 
			{
				if( DownloadProgressBar != null )
				{
					ViewGroup viewGroup = (ViewGroup)DownloadProgressBar.getParent(); //<- can cause nullpointer.
					viewGroup.removeView(DownloadProgressBar);
					// Clearing the field lets a later ShowProgress add a fresh overlay.
					DownloadProgressBar = null;
				}
			}
		});
	}
	
	/*****************
	 * 
	 * Alert Dialog Boxes
	 * 
	 */
	
	public void ShowDefaultAlertDialogBoxOnMainThread(final String Message, final String PositiveString, final DialogInterface.OnClickListener PositiveAction, final String NegativeString, final DialogInterface.OnClickListener NegativeAction, final DialogInterface.OnCancelListener CancelAction)
	{
		// Returns at once after posting. The user's choice arrives later through the supplied
		// listeners, which is why the WouldYouLike methods poll.
		CallingActivity.GetHandler().post(new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CallingActivity)
			   .setMessage(Message)
			   .setPositiveButton(PositiveString, PositiveAction)
			   .setNegativeButton(NegativeString, NegativeAction)
			   .setOnCancelListener(CancelAction);
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
					{
						Log.d(TAG,"Dialog Key Pressed"+keyCode + event);
						// Returning true consumes the search key so the dialog does not act on it.
						// Every other key, including back, which cancels the dialog and fires
						// CancelAction, passes through.
						if(keyCode == KeyEvent.KEYCODE_SEARCH )
						{
							Log.d(TAG,"Search Pressed!!!");
							return true;
						}
						
						return false;
					}
					
					
				});
				
				
				// Keeps a handle so a caller that stops waiting can dismiss the dialog.
				ActiveDialog = builder.show();
			}
		});
	}
	
	public void WouldYouLikeToCancelDownloadMessageBox()
	{
		if( bDialogOpen )
		{
			
		}
	}
	
	/**
	 * Blocks the caller, polling every 10 ms until a button or cancel sets bDialogCompleted. Yes
	 * returns true; No or cancel returns false. The text depends on bIsOnWifi.
	 */
	public boolean WouldYouLikeToDownloadMessageBox()
	{
		// Cleared before showing, so a result left over from a previous dialog is never read.
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		String UpdateMessageBox = "";
		
		if( CallingActivity.bIsOnWifi)
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownloadGameContent);
		}
		else
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownlooadWarning);
		}
		ShowDefaultAlertDialogBoxOnMainThread(UpdateMessageBox,
			CallingActivity.getString(R.string.Yes),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = true;
				}
			},
			CallingActivity.getString(R.string.No),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = false;
				}
			},new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					bDialogCompleted = true;
					bDialogPositive = false;
					
				}
			});
		
		/** Wait for Dialog **/
		while(!bDialogCompleted)
		{
			try{Thread.sleep(10);} catch(Exception e){}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	/**
	 * Same blocking pattern, used by CheckInfoPush to confirm a newer content version.
	 */
	public boolean WouldYouLikeUpdateMessageBox()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		String UpdateMessageBox = "";
		if( CallingActivity.bIsOnWifi)
		{
			UpdateMessageBox = CallingActivity.getString(R.string.UpdateMessageBox);
		}
		else
		{
			UpdateMessageBox = CallingActivity.getString(R.string.DownlooadWarning);
		}
		ShowDefaultAlertDialogBoxOnMainThread(UpdateMessageBox,
			CallingActivity.getString(R.string.Yes),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = true;
				}
			},
			CallingActivity.getString(R.string.No),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = false;
				}
			},new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					bDialogCompleted = true;
					bDialogPositive = false;
				}
			});
		
		/** Wait for Dialog **/
		while(!bDialogCompleted)
		{
			try{Thread.sleep(10);} catch(Exception e){}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	/**
	 * Continue returns true; Exit or cancel returns false.
	 */
	public boolean WouldYouLikeToBeOnWifi()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.WifiMessageBox),
			CallingActivity.getString(R.string.Continue),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = true;
				}
			},
			CallingActivity.getString(R.string.Exit),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = false;
				}
			},new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					bDialogCompleted = true;
					bDialogPositive = false;
					
				}
			});
		
		/** Wait for Dialog **/
		while(!bDialogCompleted)
		{
			try{Thread.sleep(10);} catch(Exception e){}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
	/**
	 * Like WouldYouLikeToBeOnWifi, but the wait also ends once the activity reports a full
	 * connection. In that case the dialog is dismissed and the result counts as positive, as if
	 * the user had agreed.
	 */
	public boolean ForcedWouldYouLikeToBeOnWifi()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.WifiMessageBox),
				CallingActivity.getString(R.string.WifiSettings),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						bDialogCompleted = true;
						bDialogPositive = true;
					}
				},
				CallingActivity.getString(R.string.Exit),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						bDialogCompleted = true;
						bDialogPositive = false;
					}
				},new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						bDialogCompleted = true;
						bDialogPositive = false;
						
					}
				});
			
			/** Wait for Dialog or until we can see that wifi is now on**/
			while(!bDialogCompleted && !CallingActivity.bIsFullyConnected )
			{
				try{Thread.sleep(10);} catch(Exception e){}
			}
			
			// The connection arrived before any answer, so the dialog is closed programmatically;
			// errors from dismiss are ignored.
			if( !bDialogCompleted )
			{
				
				try
				{
					if( ActiveDialog != null )
					{
						ActiveDialog.dismiss();
					}
				}
				catch (Exception e)
			    {
			    }
				bDialogPositive = true;
			}
			
			bDialogOpen = false;
			return bDialogPositive;
	}
	
	public boolean WouldYouLikeToGetNewBinary()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.BinaryUpdateMessage),
			CallingActivity.getString(R.string.Yes),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = true;
				}
			},
			CallingActivity.getString(R.string.No),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					bDialogCompleted = true;
					bDialogPositive = false;
				}
			},new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					bDialogCompleted = true;
					bDialogPositive = false;
					
				}
			});
		
		/** Wait for Dialog **/
		while(!bDialogCompleted)
		{
			try{Thread.sleep(10);} catch(Exception e){}
		}
		
		bDialogOpen = false;
		return bDialogPositive;
	}
	
		
	/**
	 * Rebuilds the server list from URL elements carrying Path and Priority attributes. A missing
	 * or empty Priority counts as 0, while a non-numeric one throws to the caller's catch. The
	 * first server returned becomes DownloadUrl.
	 */
	void UpdateDownloadURLS(NodeList URLSNodeList)
	{
		DownloadServers.Reset();
		for(int Iter=0;Iter<URLSNodeList.getLength();Iter++)
		{
			Node URLSNode = URLSNodeList.item(Iter);
			
			if(URLSNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element URLSNodeElement = (Element)URLSNode;
				String StringURL = URLSNodeElement.getAttribute("Path");
				String StringPriority = URLSNodeElement.getAttribute("Priority");
				int Priority = 0;
				if( StringPriority != null && !StringPriority.equals("") )
				{
					Priority = Integer.parseInt(StringPriority);
				}
				
				DownloadServers.PushNewServer(StringURL, Priority);
				Log.d(TAG,"URL: " + StringURL + " Priority: " + Priority);
			}
		}
		// All pushes finish before the list is completed, and only then is the first server taken.
		DownloadServers.CompletePushedList();
		DownloadServers.PrintInfo();
		
		DownloadUrl = DownloadServers.GrabNextServer();
		
		
	}
	
	/**
	 * Fetches PushURL/DownloadInfo.xml into the temporary path and waits at most about five
	 * seconds. A newer BinaryVersion offers the app update. A newer Version, once confirmed,
	 * replaces the stored manifest and the server list. Returns true only in that last case.
	 */
	public boolean CheckInfoPush(String PushURL, int CurrentVersion, int CurrentBinaryVersion)
	{
		
		
		try
		{
			//Create new output stream
			File TempInfoFile = new File(TempDownloadInfoXMLPath);
			OutputStream TempInfoFileOut = new FileOutputStream(TempInfoFile);
			
			String PushInfoURLFinal = PushURL +"/" + "DownloadInfo.xml";
			HttpDownload DownloadFile = new HttpDownload(PushInfoURLFinal,TempInfoFileOut,5);
			int Count = 0;
			// At most five one-second polls; a download still running after that is abandoned.
			while(DownloadFile.getStatus() == HttpDownload.DOWNLOADING && Count < 5 ) 
			{ 
				Thread.sleep(1000);
				Count++;
			}
			if( DownloadFile.getStatus() == HttpDownload.DOWNLOADING )
			{
				Log.d(TAG,"Skipped Downloading Downloadinfo.xml");
				DownloadFile.cancel();
				// Short pause after cancelling, before the output stream is closed.
				Thread.sleep(100); 
				TempInfoFileOut.close();
				return false;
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
					
					// Version is required: a missing attribute parses as "" and throws, which
					// gives false. BinaryVersion is optional and defaults to 0.
					int Temp_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
					int Temp_BinaryVersion = 0;
					try
					{
						Temp_BinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
					}
					catch(Exception e)
					{
						Log.d(TAG,"FAILED Parse: " + e.getMessage());
					}
					// The binary prompt does not return, so the content-version check below still
					// runs.
					if( Temp_BinaryVersion > CurrentBinaryVersion )
					{
						if( WouldYouLikeToGetNewBinary() )
						{
							CallingActivity.GoToOurApp();
						}
					}
					if( CurrentVersion < Temp_CurrentVersion )
					{
						
						// Declining leaves the install and the stored manifest untouched.
						if( !WouldYouLikeUpdateMessageBox() )
						{
							return false;
						}
						
						bUpdateInProgress = true;
						// Passing false keeps the manifest files, so the copy below can overwrite
						// the stored manifest with the pushed one. Later launches then start from
						// the newer version.
						InvalidateGameInstall(false);
						CopyFile(TempDownloadInfoXMLPath,DownloadInfoXMLPath);
						
						NodeList URLSNodeList = doc.getElementsByTagName("URL");
						UpdateDownloadURLS(URLSNodeList);
						
						return true;
					}
					else
					{
						return false;
					}
				}
				return false;
			}
		} 
		catch (Exception e) 
		{
			Log.d(TAG,"FAILED CheckInfoPush: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Wipes the marker, the asset list and both stored manifests, then copies the bundled manifest
	 * to the stored path. The asset stream is reopened because LoadInformation already consumed
	 * and closed the one from the constructor. preExisted only changes the log text.
	 */
	public boolean ResetLoadInfo(boolean preExisted)
	{
		try
		{	
			if( preExisted )
			{
				Log.d(TAG,"Found a download info on Storage that is old, re-verifying whole download process");
			}
			else
			{
				Log.d(TAG,"No download info on Storage that is old, re-verifying whole download process");
			}
			InvalidateGameInstall(true);
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");
			CopyStreamToFile(DownloadInfoXmlStream,DownloadInfoXMLPath);
			DownloadInfoXmlStream.close();
			return true;
		} 
		catch (Exception e) 
		{
			Log.d(TAG,"FAILED LoadInformation: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Chooses the effective manifest. The bundled one is parsed first. If a stored copy exists and
	 * is not older, its version, push URL and URLs win; otherwise the bundled one is restored.
	 * Example: bundled 5 with stored 3 resets to the bundled values, while stored 7 keeps 7 and
	 * its URLs. Returns false only when parsing throws.
	 */
	public boolean LoadInformation()
	{	
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(DownloadInfoXmlStream);
			doc.getDocumentElement().normalize();
			// The bundled stream is consumed here, and any later read of it needs a reopen.
			DownloadInfoXmlStream.close();
			
			int CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
			int CurrentBinaryVersion = 0;
			try
			{
				CurrentBinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
			}
			catch(Exception e)
			{
				Log.d(TAG,"FAILED Parse: " + e.getMessage());
			}
			String PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
			NodeList URLSNodeList = doc.getElementsByTagName("URL");

            /** Check for newer version on the SDCard **/
			File InstallInfoXML = new File(DownloadInfoXMLPath);
			boolean bExistingInfoXML = InstallInfoXML.exists();
			Log.d(TAG,"InstallInfoXML " + InstallInfoXML + " " + bExistingInfoXML );
			
			File TestFIle = new File("/mnt/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/DavinciGame/CookedAndroid_dxt/startup.xxx_check");
			boolean bTestFIle = TestFIle.exists();
			Log.d(TAG,"bTestFIle " + TestFIle + " " + bTestFIle );
			
			
			if( bExistingInfoXML )
			{
				FileInputStream SDCardFileInputStream = new FileInputStream(InstallInfoXML);
				// Reusing doc is harmless because every bundled value needed has already been
				// extracted.
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SDCardFileInputStream);
				doc.getDocumentElement().normalize();
				SDCardFileInputStream.close();
				
				int SDFile_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
				int SDFile_BinaryVersion = 0;
				try
				{
					SDFile_BinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
				}
				catch(Exception e)
				{
					Log.d(TAG,"FAILED Parse: " + e.getMessage());
				}
				String SDFile_PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
				NodeList SDFile_URLSNodeList = doc.getElementsByTagName("URL");
				
				/** Check for newer binary **/
				if( SDFile_BinaryVersion > CurrentBinaryVersion )
				{
					if( WouldYouLikeToGetNewBinary() )
					{
						CallingActivity.GoToOurApp();
					}
				}
				
				
				// Equal versions take the else branch and keep the stored values.
				if( SDFile_CurrentVersion < CurrentVersion )
				{
					Log.d(TAG,"ResetLoadInfo Ture");
					ResetLoadInfo(true);
				}
				else
				{
					// Only the content version, push URL and URL list are adopted.
					// CurrentBinaryVersion stays the bundled value, so CheckInfoPush compares a
					// pushed binary version against the bundled one.
					CurrentVersion = SDFile_CurrentVersion;
					PushDownloadUrl = SDFile_PushDownloadUrl;
					URLSNodeList = SDFile_URLSNodeList;
				}
			}
			else
			{
				ResetLoadInfo(false);
			}
			
			// Servers are set before the push check, so DownloadUrl is valid even when the push is
			// skipped.
			UpdateDownloadURLS(URLSNodeList);

			/** Check whether we need to push download info over **/
			boolean CheckInfoPush = CheckInfoPush(PushDownloadUrl,CurrentVersion,CurrentBinaryVersion);
			
			if( CheckInfoPush )
			{
				Log.d(TAG,"New Info Update Processing");
			}
			else
			{
				Log.d(TAG,"No Info Update Processing");
			}
			return true;
			
		} 
		catch (Exception e) 
		{
			Log.d(TAG,"FAILED LoadInformation: " + e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * A cheap sanity check: the file is valid only if its first line contains "<Assets>". An empty
	 * file fails, and so does one whose first line holds only an XML declaration with the tag on a
	 * later line.
	 */
	public boolean IsValidAssetXml(File AssetFile)
	{
		boolean bGoodFile = false;
		try
        {
            InputStream AssetIn = new FileInputStream(AssetFile);
            
            BufferedReader input = new BufferedReader(new InputStreamReader(AssetIn));
            
            String line = input.readLine();
            if( line != null )
            {
            	if( line.indexOf("<Assets>") >= 0 )
            	{
            		bGoodFile = true;
            	}
            }
            input.close();
        }
        catch (Exception e)
        {
        	Log.d(TAG,"FAILED IsValidAssetXml: " + e.getMessage());
        	e.printStackTrace();
        	bGoodFile = false;
        }
		return bGoodFile;
	}
	
	/**
	 * Returns true at once when the marker exists. Otherwise it makes sure the device is
	 * connected, then downloads AndroidAssets.xml from DownloadUrl into the temporary path and
	 * copies it into place when valid. On failure with no earlier list it records an error and
	 * retries against the next server. With an earlier list it keeps that list and returns true.
	 */
	public boolean UpdateAssetList()
	{	
		try 
		{
			bIsGameInstalled = IsGameInstalled();
			if( bIsGameInstalled )
			{
				Log.d(TAG,"Game Already installed");
				return true;
			}	

			if( !bIsGameInstalled )
			{
				Log.d(TAG,"Game not installed");
				// && binds tighter than ||, so this reads as (WifiDownload and not on Wi-Fi) or
				// (neither on Wi-Fi nor online).
				if( WifiDownload && !CallingActivity.bIsOnWifi ||
					!CallingActivity.bIsOnWifi  && !CallingActivity.bIsOnline )
				{

					// Repeats the forced Wi-Fi dialog and a visit to the Wi-Fi settings screen
					// until the activity reports a full connection.
					while(!CallingActivity.bIsFullyConnected)
					{
						// Choosing Exit or cancelling kills the app's own process.
						if( !ForcedWouldYouLikeToBeOnWifi() )
						{
							android.os.Process.killProcess(android.os.Process.myPid());
							continue;
						}
						
						// Open the Wi-Fi settings
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						try 
						{
						    CallingActivity.startActivity(intent);
						}
						catch (Exception e)
						{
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
						
						
						// Gives the settings screen time to take focus before the focus flag is
						// polled.
						Thread.sleep(2000);
						
						// Waits for the user to come back to the app from the settings screen.
						while(!CallingActivity.bWindowHasFocus)
						{
							Thread.sleep(500);
						}
						Log.d(TAG,"Window has regained focus after wifi settings.");
						
						
						int ConnectionCheck = 0;
						// Up to five one-second checks, each refreshing the network status, before
						// the dialog is shown again.
						while(!CallingActivity.bIsFullyConnected && ConnectionCheck < 5  )
						{
							Thread.sleep(1000);
							ConnectionCheck++;
							CallingActivity.UpdateNetworkStatus();
						}
					}
				}
				else
				{
					// Waits up to 7 seconds for a full connection, then proceeds whether or not
					// one arrives.
					int SecondCounterWait = 7;
					int CurrentCount = 0;
					while(!CallingActivity.bIsFullyConnected && CurrentCount < SecondCounterWait )
					{
						Log.d(TAG,"Waiting for wifi full connection...");
						Thread.sleep(1000);
						CurrentCount++;
					}
					Log.d(TAG,"Wifi full connection: " + CallingActivity.bIsFullyConnected);
				}
			}
				
			File BaseAssetXML = new File(AssetXMLPath);
			boolean bExistingAssetList = BaseAssetXML.exists();
			
			if( !bIsGameInstalled )
			{
				File TempAssetFile = new File(TempAssetXMLPath);
				OutputStream TempAssetFileOut = new FileOutputStream(TempAssetFile);
				String DownloadFilePath = DownloadUrl + "/" + "AndroidAssets.xml";
				HttpDownload DownloadFile = new HttpDownload(DownloadFilePath,TempAssetFileOut,5);
				while(DownloadFile.getStatus() == HttpDownload.DOWNLOADING ) 
				{ 
					Thread.sleep(100);
				}
				TempAssetFileOut.close();
				// Completion alone is not enough; the first-line check guards against a non-list
				// response being installed.
				if( DownloadFile.getStatus() == HttpDownload.COMPLETE && IsValidAssetXml(TempAssetFile) )
				{
					Log.d(TAG, "Downloaded " + DownloadFilePath );
					return CopyFile(TempAssetXMLPath,AssetXMLPath);
				}
				else
				{
					// When the download fails but a list already exists, the code falls through to
					// return true and the older list is used.
					if( !bExistingAssetList )
					{
						if( DownloadFile.getSize() > 0 && DownloadFile.getDownloaded() > 0 )
						{
							GotError(ErrorType.UnknownError_Failed);
						}
						else
						{
							GotError(ErrorType.CouldntConnect_Failed);
						}
						Log.d(TAG, "Failed to download " + DownloadFilePath );
						if(SyncFailure() )
						{
							// Each retry first moves DownloadUrl to the next server, then reruns
							// the whole method, including its connectivity checks.
							return UpdateAssetList();
						}
						return false;
					}
				}
			}
			return true;
				
				
		} 
		catch (Exception e) 
		{
			Log.d(TAG,"FAILED UpdateAssetList: " + e.getMessage());
			return false;
		}
	}
	
	
    
	/**
	 * Main entry: loads the manifest, fetches the asset list, asks for consent, checks free space,
	 * then syncs every listed file and writes the marker. Returns true when already installed or
	 * when finished. Returns false on decline, lack of space or any failure; download failures
	 * also leave text for GetError.
	 */
	public boolean InstallAssets()
	{	 
		OutputMessage("***************************");
		OutputMessage("****** InstallAssets ******");
		OutputMessage("***************************");
		
		try
		{
			MessageDigest EmptyFileDigest = MessageDigest.getInstance("MD5");
			byte[] EmptyMD5hash = EmptyFileDigest.digest();
			String EmptyCheckSum = convertToHex(EmptyMD5hash);
			Log.d(TAG, "Base MD5: " + EmptyCheckSum );
			
			/** Make sure the install directory exists **/
			new File(InstallPath).mkdirs();
			
			if( !LoadInformation() )
			{
				return false;
			}
			
			/** Verify Wifi settings **/
			WifiDownload = CallingActivity.bIsOnWifi;
			
			if( !UpdateAssetList() )
			{
				Log.d(TAG, "FAILED UpdateAssetList" );
				return false;
			}
			
			if( bIsGameInstalled )
			{
				Log.d(TAG, "Skipping install game found..." );
				return true;
			}
			
			// Declining returns false without adding any error text.
			if( !WouldYouLikeToDownloadMessageBox())
			{
				return false;
			}
			
			MessageUpdater.MessageUpdate(CallingActivity.getString(R.string.Downloading));
			
			ShowProgress();
			
			/** Populate a doc **/
	        File AssetFile = new File(AssetXMLPath);
	        InputStream AssetFileInputStream = new FileInputStream(AssetFile);       
		    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    Document doc = db.parse(AssetFileInputStream);
		    AssetFileInputStream.close();
			doc.getDocumentElement().normalize();
			
			/** Get Information Element **/
			
			NodeList InformationNodeList = doc.getElementsByTagName("Information");
			// Only the first Information element is read. Without one, TotalFiles and TotalSize
			// stay 0.
			for(int Iter=0;Iter<InformationNodeList.getLength()&&Iter<1;Iter++)
			{
				Node InformationNode = InformationNodeList.item(Iter);
				
				if(InformationNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element InformationNodeElement = (Element)InformationNode;
					TotalFiles = Integer.parseInt(InformationNodeElement.getAttribute("TotalNumberOfFiles").trim());
					TotalSize = Integer.parseInt(InformationNodeElement.getAttribute("TotalSize").trim());
				}
			}
			
			/** Check that ammount of space is available **/
			/** Add 10megs for buffer ammount **/
			Log.d(TAG, "Checking Space for Installation: " + MegsAvailable + " Requires: " + (TotalSize/(1024*1024))+ 10 );
			
			// Integer division floors to whole megabytes, and 10 are added as headroom. Example:
			// 157,286,400 bytes is 150 MB, so 160 are required and MegsAvailable of 159 fails.
			// TotalSize is an int, so larger manifest totals make parseInt throw.
			if( (TotalSize/(1024*1024))+ 10 > MegsAvailable )
			{
				GotError(ErrorType.NotEnoughSpace_Failed);
				return false;
			}
			

			/** Get List of Directories **/
			NodeList DirectoryNodeList = doc.getElementsByTagName("Directory");
			Log.d(TAG, "Root element " + doc.getDocumentElement().getNodeName());
			
			Log.d(TAG, "Information of all Directories");			
			
			for(int DirIter=0;DirIter<DirectoryNodeList.getLength();DirIter++)
			{
				Node DirectoryNode = DirectoryNodeList.item(DirIter);
				
				if(DirectoryNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element DirectoryNodeElement = (Element)DirectoryNode;
					NodeList FileNodeList = DirectoryNodeElement.getElementsByTagName("File");
					
					String DirectoryRoot = DirectoryNodeElement.getAttribute("LocalPath");
					Log.d(TAG, "Checking/Installing Directory:" + DirIter + " " + DirectoryRoot );
				    // Creates the whole directory chain for this entry's LocalPath.
				    new File(InstallPath+DirectoryRoot).mkdirs();
				    
				    /** Add no Media File **/
				    File noMediaFile = new File(InstallPath+DirectoryRoot + "/" + ".nomedia"); 
				    // An empty .nomedia file tells the Android media scanner to skip this
				    // directory.
				    new FileOutputStream(noMediaFile).close();
				    
					String DirectoryMessage = String.format("%s (%d of %d)\n",CallingActivity.getString(R.string.InstallDirectory),DirIter+1,DirectoryNodeList.getLength());
					for(int FileIter=0;FileIter<FileNodeList.getLength();FileIter++)
					{
						Node FileNode = FileNodeList.item(FileIter);
						
						if(FileNode.getNodeType() == Node.ELEMENT_NODE) 
						{
							Element FileNodeElement = (Element)FileNode;
							String FinalFileName = FileNodeElement.getAttribute("Name");
							String FinalFileSize = FileNodeElement.getAttribute("Size");
							String FinalFileMD5 = FileNodeElement.getAttribute("MD5");
							// Only the exact string "YES" marks a split file; any other value, or
							// a missing attribute, means a normal file.
							boolean IsSplit = FileNodeElement.getAttribute("Split").equals("YES");
							String FinalFilePath = InstallPath + DirectoryRoot + "/" + FinalFileName;
							String FinalCheckSumPath = FinalFilePath+"_check";
				    		
							String FileMessage = String.format("%s (%d of %d) %s\n",CallingActivity.getString(R.string.File),FileIter+1,FileNodeList.getLength(),FinalFileName);
							String percent = "%";
							// The percentage is computed before this file is counted. For example,
							// CurrentSize 50 MB of TotalSize 200 MB shows 25.
							TotalDownloadMessage = String.format("%s %3.0f%s %s (%d of %d)\n",CallingActivity.getString(R.string.Downloaded),(CurrentSize/(float)TotalSize)*100f,percent, CallingActivity.getString(R.string.File),CurrentFiles,TotalFiles);
							CurrentMessage = TotalDownloadMessage + DirectoryMessage + FileMessage;
							UpdateProgress(CurrentSize/(float)TotalSize);
				    		
							// Counters advance before the sync, so the normal-file retry path
							// below has to undo them.
							CurrentFiles++;
							CurrentSize += Integer.parseInt(FinalFileSize.trim());
							
							
							// A valid whole-file sidecar skips the file entirely; for split files,
							// no part is fetched.
							if( !HasValidCheckSum(FinalCheckSumPath,FinalFileMD5) )
							{
								bMessageReporting = true;
								if( bMessageReporting )
								{
									// Turned on just above, so from here every later file also
									// reports progress.
									MessageUpdater.MessageUpdate(CurrentMessage);
								}
								Log.d(TAG,"On FinalFileName:" + FinalFileName + " " + FileIter + " CHK " + FinalFileMD5 + " IsSplit " + IsSplit );
					    		
								// Each part is synced on its own and streamed, in manifest order,
								// into the final file while a composite MD5 is computed. The parts
								// and their sidecars are then deleted, and the composite is
								// compared with the file's MD5.
								if( IsSplit )
								{
									
									File NewWrittenFile = new File(FinalFilePath);
						            // The final file is truncated and rebuilt from every part
						            // whenever the whole-file sidecar is not valid.
						            OutputStream FinalFileOut = new FileOutputStream(NewWrittenFile);
									
									MessageDigest SplitFileDigest = MessageDigest.getInstance("MD5");
									
									ArrayList <String> SplitFileList = new ArrayList<String>();
									Log.d(TAG, "SplitFile");
									NodeList SplitFileNodeList = FileNodeElement.getElementsByTagName("SplitFile");
									for(int SplitFileIter=0;SplitFileIter<SplitFileNodeList.getLength();SplitFileIter++)
									{
										Node SplitFileNode = SplitFileNodeList.item(SplitFileIter);
										
										if(SplitFileNode.getNodeType() == Node.ELEMENT_NODE) 
										{
											Element SplitFileNodeElement = (Element)SplitFileNode;
											String SplitFileName = SplitFileNodeElement.getAttribute("Name");
											String SplitFileSize = SplitFileNodeElement.getAttribute("Size");
											String SplitFileMD5 = SplitFileNodeElement.getAttribute("MD5");
											boolean SplitFileCompressed = SplitFileNodeElement.getAttribute("Compressed").equals("YES");
											
											String SplitFilePath = InstallPath + DirectoryRoot + "/" + SplitFileName;
											String SplitCheckSumPath = SplitFilePath+"_check";
											
											File SplitFile = new File(SplitFilePath);
											
											String SplitFileMessage = String.format("%s (%d of %d) %s\n",CallingActivity.getString(R.string.SplitFile),SplitFileIter+1,SplitFileNodeList.getLength(),SplitFileName);
											CurrentMessage = TotalDownloadMessage + DirectoryMessage + FileMessage + SplitFileMessage;
											if( bMessageReporting )
											{
												MessageUpdater.MessageUpdate(CurrentMessage);
											}
											
											Log.d(TAG,"On SplitFileName:" + SplitFileName + " " + SplitFileIter );
											
											// A part with a valid sidecar, left from an earlier
											// interrupted run, is read from disk instead of
											// downloaded again.
											InputStream In = SyncFile(DirectoryRoot,SplitFileName,SplitFileSize,SplitFileMD5,SplitFilePath,SplitCheckSumPath,SplitFileCompressed);
											
											if( In != null )
											{
												byte[] buf = new byte[1024];
												int len;
												while((len = In.read(buf)) > 0) 
												{
													SplitFileDigest.update(buf, 0, len); 
													FinalFileOut.write(buf, 0, len); 		
												}
												In.close();
												
												// Both the part and its sidecar are queued for
												// deletion once assembly ends.
												SplitFileList.add(SplitCheckSumPath);
												SplitFileList.add(SplitFilePath);
											}
											else
											{
												if(SyncFailure() )
												{
													// Retries the same part on the next server. Nothing
													// was appended for the failed attempt, so the final
													// file gets no duplicate bytes.
													SplitFileIter--;
												}
												else
												{
													FinalFileOut.close();
													return false;
												}
											}
										}
									}
									FinalFileOut.close();
									
									byte[] md5hash = SplitFileDigest.digest();
									// Parts are deleted even when the composite check fails, so a
									// later run downloads every part again.
									DeleteFiles(SplitFileList);
									String CheckSum = convertToHex(md5hash);
									// The computed checksum is written even on a mismatch.
									// HasValidCheckSum compares it with the manifest MD5, so a
									// mismatched sidecar never validates.
									WriteCheckSum(FinalCheckSumPath,CheckSum);
									if( FinalFileMD5.equals(CheckSum) )
									{
										Log.d(TAG,"CHECKSUM MATCHES!!!");
									}
									else
									{
										GotError(ErrorType.Composite_Failed);
										Log.d(TAG,"FAILED COMPOSITE CHECKSUM" + FinalFileMD5 + " to " + CheckSum );
										return false;
									}
								}
								else
								{
									Log.d(TAG,"NormalFile DirectoryRoot = " + DirectoryRoot + " FinalFileName = " + FinalFileName + " FinalFilePath = " + FinalFilePath + " FinalCheckSumPath = " + FinalCheckSumPath + " FinalFileMD5 = " + FinalFileMD5 + " FinalFileSize = " + FinalFileSize);
									// For normal files, Compressed is read from the File element
									// itself.
									boolean FinalFileCompressed = FileNodeElement.getAttribute("Compressed").equals("YES");
									InputStream In = SyncFile(DirectoryRoot,FinalFileName,FinalFileSize,FinalFileMD5,FinalFilePath,FinalCheckSumPath,FinalFileCompressed);
									if( In != null )
									{
										// The stream only signals success and is closed without
										// being read.
										In.close();
									}
									else
									{
										// Retry on the next server: FileIter is stepped back so
										// the loop revisits this entry, and the counters are
										// rolled back.
										if(SyncFailure() )
										{
											// the retry counts this file again
											CurrentFiles--;
											CurrentSize -= Integer.parseInt(FinalFileSize.trim());
											FileIter--;
										}
										else
										{
											return false;
										}
									}
								}
							}
							else
							{
								// The file was already valid, so only the progress text is
								// refreshed, and only once reporting has started.
								if( bMessageReporting )
								{
									MessageUpdater.MessageUpdate(CurrentMessage);
								}
							}
						}
					}
				}
			}
			
			
			
		} 
		catch (Exception e) 
		{
			Log.d(TAG,"FAILED LowLevelInstallation: " + e.getMessage());
			return false;
		}
		// Reached only when the loops finish without returning, so the marker means every listed
		// file has been verified or written.
		CompleteGameInstall();
		
		// On this success path the overlay is removed.
		HideProgress();
	  	return true;
	}

}
