package com.Dorvalio.NC.Android.RenaissanceBlood;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

class ServerPrioritySystem
{
	
	// Used to track information about the servers step by step
	class FServerBlock
	{
		public static final String TAG = "UE3";
		
		public ArrayList<FServerList> ServerLists = new ArrayList<FServerList>();
		public int Priority = 1;
		public int CurrentIndex = 0;
		public int AmmountUsed = 0;
		
		public FServerBlock( String InDownloadUrl, int InPriority)
		{
			Priority = InPriority;
			
			FServerList NewList = new FServerList( InDownloadUrl );
			ServerLists.add( NewList );
		}
		
		// Randomize the list for servers with the same priority
		public void Randomize()
		{
			if(ServerLists.size() > 1)
			{
				Random r = new Random();
				CurrentIndex = r.nextInt( ServerLists.size() );
			}
		}
		
		// Checks to see if there are any more options left
		public boolean HasNextServer()
		{
			// Each server is handed out at most once per block, whatever the start index.
			return(AmmountUsed < ServerLists.size());
		}
		
		// Grabs the server url and loops to the next one
		public String GrabNextServer()
		{
			String ReturnString = "";
			
			if( HasNextServer() )
			{
				ReturnString = ServerLists.get( CurrentIndex ).Use();
				// Wraps around, e.g. 3 servers starting at index 2 give the order 2, 0, 1.
				CurrentIndex = (CurrentIndex + 1) % ServerLists.size();
				AmmountUsed++;
			}
			else
			{
				System.out.println( "GrabNextServer called to many times!!!" );
				Log.d( TAG, "GrabNextServer called to many times!!!" );
			}
			
			// Returns an empty string once the block is exhausted.
			return ReturnString;
		}
		
		void PrintInfo()
		{
			System.out.println( " - Priority: " + Priority );
			for( int ListIter = 0; ListIter < ServerLists.size(); ListIter++)
			{
				System.out.println( ServerLists.get(ListIter).DownloadURL );
				Log.d( TAG, ServerLists.get(ListIter).DownloadURL );
			}
		}
	}
	
	// Tracks when servers were used
	class FServerList
	{
		public String DownloadURL = "";
		public boolean bWasUsed = false;
		
		public FServerList( String InDownloadURL )
		{
			DownloadURL = InDownloadURL;
		}
		
		public String Use()
		{
			bWasUsed = true;
			return DownloadURL;
		}
		
		public boolean WasUsed()
		{
			return bWasUsed;
		}
	}
	
	public ArrayList<FServerBlock> ServerBlocks = new ArrayList<FServerBlock>();
	public int CurrentServerIndex = 0;
	
	// Creates or adds the server list with a new server url
	void PushNewServer( String InDownloadUrl, int InPriority )
	{
		int InsertPlace = -1;
		
		for( int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter++ )
		{
			// A server with an existing priority joins that block instead of creating a new one.
			if(ServerBlocks.get(BlockIter).Priority == InPriority )
			{
				ServerBlocks.get(BlockIter).ServerLists.add( new FServerList( InDownloadUrl ) );
				return;
			}
			else if( InPriority > ServerBlocks.get(BlockIter).Priority )
			{
				// Ends as the slot after the last block with a lower priority, keeping blocks in
				// ascending order.
				InsertPlace = BlockIter + 1;
			}
		}
		
		if( InsertPlace != -1 )
		{
			ServerBlocks.add( InsertPlace, new FServerBlock( InDownloadUrl, InPriority ) );
		}
		else
		{
			// No block has a lower priority, so the new one goes first; e.g. blocks [1,3] plus 0
			// give [0,1,3].
			ServerBlocks.add( 0, new FServerBlock( InDownloadUrl, InPriority ) );
		}
	}
	
	// Empties out the list of servers
	void Reset()
	{
		ServerBlocks.clear();
		CurrentServerIndex = 0;
	}
	
	// After entering all the desired servers, call this to
	// randomize where servers of the same priority will start
	void CompletePushedList()
	{
		for( int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter++ )
		{
			ServerBlocks.get( BlockIter ).Randomize();
		}
	}
	
	// Checks to see if there are any more available servers to grab
	boolean HasNextServer()
	{
		// Needs at least one pushed server; get on an empty list throws.
		if(ServerBlocks.get(CurrentServerIndex).HasNextServer())
		{
			return true;
		}
		else if((CurrentServerIndex+1) != ServerBlocks.size())
		{
			return true;
		}
		return false;
	}
	
	// Grabs the next server to use for downloading the content
	String GrabNextServer()
	{
		String ReturnString = "";
		
		if(HasNextServer())
		{
			if(ServerBlocks.get(CurrentServerIndex).HasNextServer())
			{
				ReturnString = ServerBlocks.get(CurrentServerIndex).GrabNextServer();
			}
			else
			{
				// Moving on by only one block is enough, since no block is ever empty.
				CurrentServerIndex++;
				ReturnString = ServerBlocks.get(CurrentServerIndex).GrabNextServer();
			}
		}
		
		return ReturnString;
	}
	
	void PrintInfo()
	{
		System.out.println( "========== SERVERS =========" );
		for( int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter++ )
		{
			ServerBlocks.get(BlockIter).PrintInfo();
		}
		System.out.println( "========== END SERVERS =========" );
	}
}
