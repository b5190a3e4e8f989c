/*
 * Hands out download URLs in priority order. PushNewServer groups URLs into blocks of equal
 * priority and keeps the blocks in ascending priority. CompletePushedList then picks a random
 * starting server in each block. After that, HasNextServer and GrabNextServer walk the blocks from
 * the lowest priority value, returning each server of a block once before moving on to the next
 * block. Reset empties everything so a new list can be pushed.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

class ServerPrioritySystem
{
	/**
	 *	These represent a group of servers that are of the same priority
	 *
	 */
	class FServerBlock
	{
		public static final String TAG = "UE3";
		
		public ArrayList<FServerList> ServerLists;
		
		public int Priority;
		public int CurrentIndex;
		public int AmmountUsed;
		
		public FServerBlock(String InDownloadUrl,int InPriority)
		{
			ServerLists = new ArrayList<FServerList>();
			Priority = 1;
			CurrentIndex = 0;
			AmmountUsed = 0;
			
			Priority = InPriority;
			ServerLists.add(new FServerList(InDownloadUrl));
		}
		
		/**
		 * Only the starting point changes, and grabs wrap around from it, so this belongs before
		 * the block's first grab.
		 */
		public void Randomize()
		{
			if(ServerLists.size() > 1)
			{
				Random r = new Random();
				CurrentIndex = r.nextInt(ServerLists.size());
			}
		}
		
		public boolean HasNextServer()
		{
			return AmmountUsed < ServerLists.size();
		}
		
		/**
		 * Works round robin from CurrentIndex and stops after one pass. With 3 servers and a start
		 * of 2 it returns servers 2, 0 and 1, then "" with a logged warning.
		 */
		public String GrabNextServer()
		{
			String ReturnValue = "";
			if(HasNextServer())
			{
				ReturnValue = ServerLists.get(CurrentIndex).Use();
				CurrentIndex = (CurrentIndex + 1) % ServerLists.size();
				++AmmountUsed;
			}
			else
			{
				System.out.println("GrabNextServer called to many times!!!");
				Log.d(TAG,"GrabNextServer called to many times!!!");				
			}
			return ReturnValue;
		}
		
		void PrintInfo()
		{
			System.out.println(" - Priority: " + Priority);
			for(int ListIter = 0; ListIter < ServerLists.size(); ++ListIter)
			{
				System.out.println(ServerLists.get(ListIter).DownloadURL);
				Log.d(TAG, ServerLists.get(ListIter).DownloadURL);
			}
		}
	}
	
	/**
	 *	Individual servers in said blocks
	 *
	 */
	class FServerList
	{
		public String DownloadURL;
		public boolean bWasUsed;
		
		public FServerList(String InDownloadURL)
		{
			DownloadURL = InDownloadURL;
			bWasUsed = false;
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
	
	
	void PushNewServer(String InDownloadUrl, int InPriority)
	{
		// This stays -1 when no block has a lower priority, which puts the new block at the front.
		int InsertPlace = -1;
		//Search to see if that priority is in the list yet
		for(int BlockIter = 0; BlockIter < ServerBlocks.size(); ++BlockIter)
		{
			if(ServerBlocks.get(BlockIter).Priority == InPriority)
			{
				ServerBlocks.get(BlockIter).ServerLists.add(new FServerList(InDownloadUrl));
				return;
			}
			else
			{
				//tryh to find the greatest priority but not greater than the InPriority
				if(InPriority > ServerBlocks.get(BlockIter).Priority)
				{
					// This ends one past the last block with a smaller priority. With blocks
					// [1,3], pushing 2 gives 1 and the result is [1,2,3]; pushing 5 gives 2 and
					// the block is appended.
					InsertPlace = BlockIter + 1;
				}
			}
		}
		
		if(InsertPlace != -1) ServerBlocks.add(InsertPlace, new FServerBlock(InDownloadUrl,InPriority));
		else ServerBlocks.add(0, new FServerBlock(InDownloadUrl,InPriority));
	}
	
	void Reset()
	{
		ServerBlocks.clear();
		CurrentServerIndex = 0;
	}
	
	void CompletePushedList()
	{
		for(int BlockIter = 0; BlockIter < ServerBlocks.size(); ++BlockIter)
		{
			ServerBlocks.get(BlockIter).Randomize();
		}
	}
	
	boolean HasNextServer()
	{	
		// True while the current block has unused servers or a later block exists. Every block is
		// created holding one server, so a later block always has one to give.
		return ServerBlocks.get(CurrentServerIndex).HasNextServer() || CurrentServerIndex + 1 != ServerBlocks.size();
	}
	
	String GrabNextServer()
	{
		String ReturnValue = "";
		if(HasNextServer())
		{
			if(ServerBlocks.get(CurrentServerIndex).HasNextServer())
			{
				ReturnValue = ServerBlocks.get(CurrentServerIndex).GrabNextServer();
			}
			else
			{
				// Stepping forward one block is enough, because the next block is never empty.
				++CurrentServerIndex;
				ReturnValue = ServerBlocks.get(CurrentServerIndex).GrabNextServer();
			}
		}
		
		return ReturnValue;
	}
	
	void PrintInfo()
	{
		System.out.println("========== SERVERS =========");
		for(int BlockIter = 0; BlockIter < ServerBlocks.size(); ++BlockIter)
		{
			ServerBlocks.get(BlockIter).PrintInfo();
		}
		System.out.println("========== END SERVERS =========");
	}
	
}
