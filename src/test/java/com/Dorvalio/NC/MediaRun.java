package com.Dorvalio.NC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import unrealengine3.EngineShadow;

// What the engine asks of the running app: video, music, sound, touch and keys, text entry, dialogs, web pages.
@RunWith(RobolectricTestRunner.class)
public abstract class MediaRun
{
	/**
	 * Built in the constructor, and JUnit makes a new instance per test, so each test starts with
	 * a freshly emptied data folder and a reset EngineShadow.
	 */
	protected final Launch Run;
	/**
	 * The DavinciGame folder under DataDir that the expansion unpacks into; null until Launched
	 * runs, so StorageFile must come after it.
	 */
	private File Storage;

	protected MediaRun(Class<? extends Activity> AppClass, int ExpansionVersion, long ExpansionSize)
	{
		Run = new Launch(AppClass, ExpansionVersion, ExpansionSize);
	}

	@After
	public void Clean() throws Exception
	{
		Run.Close();
	}

	private void Launched() throws Exception
	{
		Run.Launched();
		Storage = new File(Run.DataDir, "DavinciGame");
	}

	/**
	 * Writes three placeholder bytes, since the media players here are Robolectric shadows matched
	 * by path and only need the file to exist; missing parent folders such as Movies or Audio are
	 * created first.
	 */
	private File StorageFile(String Name) throws IOException
	{
		File Made = new File(Storage, Name);
		Made.getParentFile().mkdirs();
		Files.write(Made.toPath(), new byte[] { 1, 2, 3 });
		return Made;
	}

	/**
	 * ShadowProcess records a kill request instead of ending the test JVM, so a test can check
	 * afterwards whether the app asked to quit.
	 */
	private boolean Killed()
	{
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	private AlertDialog Dialog()
	{
		// Idles first so a dialog the activity posted to the main looper is actually shown before
		// the latest one is read.
		Run.Idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void Click(AlertDialog Shown, int Button)
	{
		Shown.getButton(Button).performClick();
		Run.Idle();
	}

	private MotionEvent Touch(int Action, float... PointerXY)
	{
		// PointerXY holds x,y pairs, so an odd trailing value is dropped: for example (10, 10,
		// 100, 200) gives Count 2.
		int Count = PointerXY.length / 2;
		MotionEvent.PointerProperties[] Properties = new MotionEvent.PointerProperties[Count];
		MotionEvent.PointerCoords[] Coords = new MotionEvent.PointerCoords[Count];
		for (int i = 0; i < Count; i++)
		{
			Properties[i] = new MotionEvent.PointerProperties();
			// Ids start at 3 so they differ from pointer indexes; the tests expect id 3 for the
			// first pointer and 4 for the second, proving the app reports ids rather than indexes.
			Properties[i].id = i + 3;
			Coords[i] = new MotionEvent.PointerCoords();
			Coords[i].x = PointerXY[2 * i];
			Coords[i].y = PointerXY[2 * i + 1];
		}
		// Down time 0, event time 50, no meta or button state, precision 1 on both axes, and
		// device, edge flags, source and flags all 0.
		return MotionEvent.obtain(0, 50, Action, Count, Properties, Coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private Object[] LastInput()
	{
		List<Object[]> Inputs = EngineShadow.CallsTo("InputEvent");
		// Only the first four recorded arguments are kept, matching the four-element arrays the
		// touch test compares against, so any further arguments don't break the comparison.
		return java.util.Arrays.copyOf(Inputs.get(Inputs.size() - 1), 4);
	}

	// the engine starts a movie kept in storage (whose player fails to start with Failure, when given), and the
	// window system creates the movie's surface
	private SurfaceView StartVideo(String Name, int Duration, IOException Failure) throws Exception
	{
		// The movie is Movies/<Name>.m4v under Storage; with Failure the shadow throws that
		// exception when the player is given this source, otherwise MediaInfo sets the duration in
		// milliseconds with no preparation delay.
		DataSource Movie = DataSource.toDataSource(StorageFile("Movies/" + Name + ".m4v").getAbsolutePath());
		if (Failure != null)
			ShadowMediaPlayer.addException(Movie, Failure);
		else
			ShadowMediaPlayer.addMediaInfo(Movie, new ShadowMediaPlayer.MediaInfo(Duration, 0));
		Run.Call("JavaCallback_StartVideo", Name);
		Run.Idle();
		SurfaceView Video = (SurfaceView) Run.Field("videoView");
		// The activity only creates videoView in the callback, and Robolectric's fake holder never
		// fires surfaceCreated by itself, so it is fired here to let playback go ahead.
		for (SurfaceHolder.Callback Callback : shadowOf(Video).getFakeSurfaceHolder().getCallbacks())
			Callback.surfaceCreated(shadowOf(Video).getFakeSurfaceHolder());
		Run.Idle();
		return Video;
	}

	@Test
	public void VideoPlaysFromStorageUntilItCompletes() throws Exception
	{
		Launched();
		SurfaceView Video = StartVideo("Intro", 2000, null);
		MediaPlayer Player = (MediaPlayer) Run.Field("mediaPlayer");
		Run.RunUntil(() -> Player.isPlaying());
		assertEquals(true, Run.Call("JavaCallback_IsMoviePlaying"));

		// Counted before and compared as a difference, so MovieFinished calls made earlier in the
		// launch don't matter.
		int Finished = EngineShadow.CallsTo("MovieFinished").size();
		// Moves the looper clock 3 s, past the 2000 ms movie, so the shadow player completes on
		// the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Finished + 1, EngineShadow.CallsTo("MovieFinished").size());
		// The first StopMovie call carries the movie's name as its only argument.
		assertArrayEquals(new Object[] { "Intro" }, EngineShadow.CallsTo("StopMovie").get(0));
		assertNull(Run.Field("videoView"));
		assertEquals(false, Run.Call("JavaCallback_IsMoviePlaying"));
		assertNull(Video.getParent());
	}

	@Test
	public void VideoStopsEarlyOrFailsToStart() throws Exception
	{
		Launched();
		StartVideo("Intro", 60000, null);
		Run.Call("JavaCallback_StopVideo");
		Run.Idle();
		assertEquals(1, EngineShadow.CallsTo("StopMovie").size());
		assertNull(Run.Field("mediaPlayer"));

		int Finished = EngineShadow.CallsTo("MovieFinished").size();
		// No file exists for this name, and the expected MovieFinished comes right away, without
		// any idling.
		Run.Call("JavaCallback_StartVideo", "Nowhere");
		assertEquals(Finished + 1, EngineShadow.CallsTo("MovieFinished").size());

		// The player throws on setup, which must still count as a finished movie and leave no
		// video view behind.
		StartVideo("Broken", 0, new IOException("unreadable"));
		assertEquals(Finished + 2, EngineShadow.CallsTo("MovieFinished").size());
		assertNull(Run.Field("videoView"));
	}

	@Test
	public void MusicLoopsAtTheMusicVolume() throws Exception
	{
		Launched();
		File Song = StorageFile("Music/Theme.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Set before PlaySong, so the new player has to start at 0.5; the later update checks that
		// a change also reaches a running player.
		Run.Call("JavaCallback_UpdateMusicVolume", 0.5f);
		Run.Call("JavaCallback_PlaySong", "Theme");
		Run.Idle();
		MediaPlayer Player = (MediaPlayer) Run.Field("songPlayer");
		assertTrue(Player.isPlaying() && Player.isLooping());
		assertEquals(0.5f, shadowOf(Player).getLeftVolume(), 0.0f);
		Run.Call("JavaCallback_UpdateMusicVolume", 0.25f);
		Run.Idle();
		assertEquals(0.25f, shadowOf(Player).getLeftVolume(), 0.0f);

		Run.Call("JavaCallback_StopSong");
		Run.Idle();
		assertNull(Run.Field("songPlayer"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Player).getState());

		// With the music volume at zero, PlaySong is expected to create no player at all.
		Run.Call("JavaCallback_UpdateMusicVolume", 0.0f);
		Run.Call("JavaCallback_PlaySong", "Theme");
		Run.Idle();
		assertNull(Run.Field("songPlayer"));
	}

	@Test
	public void SoundEffectsLoadAndPlay() throws Exception
	{
		Launched();
		File Wav = StorageFile("Audio/Hit.wav");
		int Id = (Integer) Run.Call("JavaCallback_LoadSoundFile", "Hit");
		assertTrue(Id > 0);
		android.media.SoundPool Pool = (android.media.SoundPool) Run.Field("GSoundPool");
		// Passing true is expected to loop the sound; SoundPool's loop count -1 means repeat
		// forever.
		int Stream = (Integer) Run.Call("JavaCallback_PlaySound", Id, true);
		assertTrue(shadowOf(Pool).wasPathPlayed(Wav.getAbsolutePath()));
		assertEquals(-1, shadowOf(Pool).getPathPlaybacks(Wav.getAbsolutePath()).get(0).loop);
		Run.Call("JavaCallback_SetVolume", Stream, 0.5f);
		Run.Call("JavaCallback_StopSound", Stream);
		assertTrue(((java.util.Map<?, ?>) Run.Field("SoundDebugLookup")).containsKey(Id));
	}

	@Test
	public void TouchesReachTheEngineScaledUnlessTheKeyboardIsOpen() throws Exception
	{
		Launched();
		// 100 and 200 scaled by 0.74 truncate to X 74 and Y 148.
		int X = (int) (100 * 0.74f), Y = (int) (200 * 0.74f);
		Run.App.onTouchEvent(Touch(MotionEvent.ACTION_DOWN, 100, 200));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_DOWN, X, Y, 3 }, LastInput());
		// Two pointers on a move: the report carries the second pointer, at (100, 200) with id 4.
		Run.App.onTouchEvent(Touch(MotionEvent.ACTION_MOVE, 10, 10, 100, 200));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_MOVE, X, Y, 4 }, LastInput());
		// A pointer-down at index 1 is expected to arrive as a plain ACTION_DOWN for that pointer.
		Run.App.onTouchEvent(Touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 100, 200));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_DOWN, X, Y, 4 }, LastInput());
		Run.App.onTouchEvent(Touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 100, 200));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_UP, X, Y, 4 }, LastInput());
		Run.App.onTouchEvent(Touch(MotionEvent.ACTION_UP, 100, 200));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_UP, X, Y, 3 }, LastInput());

		int Inputs = EngineShadow.CallsTo("InputEvent").size();
		// Once the keyboard is open, a touch is still consumed but no InputEvent may be recorded.
		Run.Call("JavaCallback_ShowKeyBoard", "", 0f, 0f, 100f, 20f);
		Run.Idle();
		assertTrue(Run.App.onTouchEvent(Touch(MotionEvent.ACTION_DOWN, 100, 200)));
		assertEquals(Inputs, EngineShadow.CallsTo("InputEvent").size());
	}

	@Test
	public void MenuSearchBackAndCentreKeysAreConsumed() throws Exception
	{
		Launched();
		// Each of these keys must be consumed both down and up, while an ordinary letter key below
		// must be passed on.
		for (int Key : new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER })
		{
			assertTrue(Run.App.onKeyDown(Key, new KeyEvent(KeyEvent.ACTION_DOWN, Key)));
			assertTrue(Run.App.onKeyUp(Key, new KeyEvent(KeyEvent.ACTION_UP, Key)));
		}
		assertFalse(Run.App.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(Run.App.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void KeyboardEntrySendsTheTrimmedText() throws Exception
	{
		Launched();
		InputMethodManager Input = (InputMethodManager) Run.App.getSystemService(Activity.INPUT_METHOD_SERVICE);
		Run.Call("JavaCallback_ShowKeyBoard", " Lorenzo ", 10f, 20f, 300f, 40f);
		Run.Idle();
		EditText Text = (EditText) Run.Field("KeyboardText");
		// The field shows the text as given, spaces included; only the text sent when Enter ends
		// entry is trimmed.
		assertEquals(" Lorenzo ", Text.getText().toString());
		assertTrue(shadowOf(Input).isSoftInputVisible());
		assertTrue(Run.App.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		Run.Idle();
		assertArrayEquals(new Object[] { "Lorenzo" }, EngineShadow.CallsTo("KeyboardFinished").get(0));
		assertFalse(shadowOf(Input).isSoftInputVisible());
		// The field's container is detached from the window, not just the field.
		assertNull(Text.getParent().getParent());

		Run.Call("JavaCallback_ShowKeyBoard", "Cesare", 10f, 20f, 300f, 40f);
		Run.Idle();
		Run.Call("JavaCallback_HideKeyBoard");
		Run.Idle();
		// Hiding the keyboard clears the field without sending any text, so KeyboardFinished stays
		// at one call.
		assertNull(Run.Field("KeyboardText"));
		assertEquals(1, EngineShadow.CallsTo("KeyboardFinished").size());
	}

	@Test
	public void CloseAndRatingDialogs() throws Exception
	{
		Launched();
		Run.Call("JavaCallback_ShowCloseDialog", "Leave the game?", "Leave", "Stay");
		AlertDialog Close = Dialog();
		assertEquals("Leave the game?", shadowOf(Close).getMessage().toString());
		Click(Close, DialogInterface.BUTTON_NEGATIVE);
		// The negative button must close the dialog and leave the process running; only the
		// positive one kills it.
		assertFalse(Close.isShowing() || Killed());
		Run.Call("JavaCallback_ShowCloseDialog", "Leave the game?", "Leave", "Stay");
		Click(Dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Killed());

		Run.Call("JavaCallback_RankingPopup");
		AlertDialog Rating = Dialog();
		assertTrue(shadowOf(Rating).getMessage().toString().startsWith("Please rate Renaissance Blood"));
		assertNotNull(((ImageView) shadowOf(Rating).getView()).getDrawable());
		Click(Rating, DialogInterface.BUTTON_POSITIVE);
		Intent Market = shadowOf(Run.App).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Market.getAction());
		// The positive button opens a view intent for a package in the com.Dorvalio.NC namespace.
		assertTrue(Market.getDataString().startsWith("market://details?id=com.Dorvalio.NC."));
	}

	@Test
	public void BlockingDialogsHoldTheEngineUntilAnswered() throws Exception
	{
		Launched();
		// These callbacks block their caller until the dialog is answered, so a separate thread
		// plays the engine while this thread pumps the main looper; calling directly would
		// deadlock.
		Thread Engine = new Thread(() -> { try { Run.Call("JavaCallback_AlteredPopup"); } catch (Exception e) { throw new RuntimeException(e); } });
		Engine.start();
		Run.RunUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The program can't start due to corrupted files.", shadowOf(Dialog()).getMessage().toString());
		assertTrue(Engine.isAlive());
		Click(Dialog(), DialogInterface.BUTTON_POSITIVE);
		// Bounded wait so a callback that never returns fails the test instead of hanging it.
		Engine.join(5000);
		assertFalse(Engine.isAlive());

		// The launch wrote success.txt; after a shader error it must be gone and the process
		// killed.
		assertTrue(new File(Run.DataDir, "success.txt").exists());
		Engine = new Thread(() -> { try { Run.Call("JavaCallback_ShaderError"); } catch (Exception e) { throw new RuntimeException(e); } });
		Engine.start();
		// Matched by message because the latest dialog is still the earlier one until the new one
		// shows.
		Run.RunUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("There is insufficient video memory"));
		assertTrue(Engine.isAlive());
		Click(Dialog(), DialogInterface.BUTTON_POSITIVE);
		Engine.join(5000);
		assertFalse(Engine.isAlive());
		assertFalse(new File(Run.DataDir, "success.txt").exists());
		assertTrue(Killed());
	}

	@Test
	public void WebPagesOpenAsGiven() throws Exception
	{
		Launched();
		Run.Call("JavaCallback_ShowWebPage", "http://localhost/news?lang=en&x=1");
		Run.Idle();
		Intent Page = shadowOf(Run.App).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Page.getAction());
		// The address must pass through unchanged, query string included.
		assertEquals("http://localhost/news?lang=en&x=1", Page.getDataString());

		Run.Call("GoToOurApp");
		Run.Idle();
		// GoToOurApp must point the store link at this variant's exact package.
		assertEquals("market://details?id=" + Run.Package, shadowOf(Run.App).getNextStartedActivity().getDataString());
	}
}
