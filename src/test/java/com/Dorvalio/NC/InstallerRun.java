/*
 * Runs the app's AssetXMLInstaller against content served from this machine and checks what lands
 * in the install folder. A DownloadInfo.xml written as the installed copy names a push URL and
 * servers with priorities. Serve puts a manifest with a plain, a gzipped and a two-part file under
 * a base path. Install runs InstallAssets on its own thread while the test thread turns the main
 * looper and answers each dialog in turn, and progress strings reach Messages through a proxy.
 * ServerPrioritySystem and HttpDownload are also driven directly by reflection.
 */
package com.Dorvalio.NC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

// AssetXMLInstaller installing the game's content from content servers on this machine, with HttpDownload and
// ServerPrioritySystem under it.
@RunWith(RobolectricTestRunner.class)
public abstract class InstallerRun
{
	protected final Launch Run;
	private ContentServer Server;
	private String InstallPath;
	/**
	 * Filled from the installer's thread and read from the test thread, hence synchronized.
	 */
	private final List<String> Messages = Collections.synchronizedList(new ArrayList<String>());
	// what the test does on each turn of the main looper while an install runs
	private Runnable WhileInstalling = () -> {};

	private static final byte[] Startup = "startup package".getBytes();
	/**
	 * Filled with 'b' in Start, so the shared static array holds the same bytes in every test.
	 */
	private static final byte[] Big = new byte[20000];
	private static final byte[] TownA = "first half of the town ".getBytes();
	private static final byte[] TownB = "and the second half".getBytes();

	protected InstallerRun(Class<? extends Activity> AppClass, int ExpansionVersion, long ExpansionSize)
	{
		Run = new Launch(AppClass, ExpansionVersion, ExpansionSize);
	}

	@Before
	public void Start() throws Exception
	{
		// The server starts before the launch, and InstallPath is taken from the launched app's
		// data folder.
		Server = new ContentServer();
		Run.Launched();
		InstallPath = Run.DataDir + "/DavinciGame/";
		// on Wi-Fi and fully connected, so the installer does not wait for the network
		ConnectivityManager Connectivity = (ConnectivityManager) Run.App.getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(Connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The app reads the new network state only when this is called.
		Run.Call("UpdateNetworkStatus");
		Arrays.fill(Big, (byte) 'b');
	}

	@After
	public void Clean() throws Exception
	{
		Server.Close();
		Run.Close();
	}

	private static String Md5(byte[]... Parts) throws Exception
	{
		// Hex MD5 over the parts joined in order, so Md5(TownA, TownB) is the digest of the joined
		// Town.umap and Md5(TownB, TownA) is a wrong one.
		MessageDigest Digest = MessageDigest.getInstance("MD5");
		for (byte[] Part : Parts)
			Digest.update(Part);
		StringBuilder Hex = new StringBuilder();
		for (byte B : Digest.digest())
			Hex.append(String.format("%02x", B));
		return Hex.toString();
	}

	private static byte[] Gzip(byte[] Data) throws Exception
	{
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the bytes are taken only after the try
		// block ends.
		try (GZIPOutputStream Zip = new GZIPOutputStream(Bytes))
		{
			Zip.write(Data);
		}
		return Bytes.toByteArray();
	}

	private static byte[] Info(int Version, int BinaryVersion, String PushUrl, String... ServersAndPriorities)
	{
		// Builds a DownloadInfo document. ServersAndPriorities alternates URL and priority, so (u,
		// "1") gives one URL element with Path u and Priority 1. Values go in unescaped, and an
		// odd count throws.
		StringBuilder Xml = new StringBuilder("<DownloadInfo Version=\"" + Version + "\" BinaryVersion=\"" + BinaryVersion + "\" PushURL=\"" + PushUrl + "\">\n");
		for (int i = 0; i < ServersAndPriorities.length; i += 2)
			Xml.append("<URL Path=\"" + ServersAndPriorities[i] + "\" Priority=\"" + ServersAndPriorities[i + 1] + "\" />\n");
		return Xml.append("</DownloadInfo>\n").toString().getBytes();
	}

	// the content under Base on the server: a plain file, a compressed one and one split in two parts
	private void Serve(String Base, long TotalSize, String TownMd5) throws Exception
	{
		// The manifest lists Big with its plain size and MD5 while the server holds the gzipped
		// bytes. It lists Town with the joined size, TownMd5 and one entry per part. TotalSize is
		// the caller's figure, not the sum of the files.
		Server.Put(Base + "/AndroidAssets.xml", ("<Assets>\n<Information TotalNumberOfFiles=\"3\" TotalSize=\"" + TotalSize + "\" />\n"
				+ "<Directory LocalPath=\"CookedAndroid\">\n"
				+ "<File Name=\"Startup.upk\" Size=\"" + Startup.length + "\" MD5=\"" + Md5(Startup) + "\" />\n"
				+ "<File Name=\"Big.upk\" Size=\"" + Big.length + "\" MD5=\"" + Md5(Big) + "\" Compressed=\"YES\" />\n"
				+ "<File Name=\"Town.umap\" Size=\"" + (TownA.length + TownB.length) + "\" MD5=\"" + TownMd5 + "\" Split=\"YES\">\n"
				+ "<SplitFile Name=\"Town.umap.0\" Size=\"" + TownA.length + "\" MD5=\"" + Md5(TownA) + "\" />\n"
				+ "<SplitFile Name=\"Town.umap.1\" Size=\"" + TownB.length + "\" MD5=\"" + Md5(TownB) + "\" />\n"
				+ "</File>\n</Directory>\n</Assets>\n").getBytes());
		Server.Put(Base + "/CookedAndroid/Startup.upk", Startup);
		Server.Put(Base + "/CookedAndroid/Big.upk", Gzip(Big));
		Server.Put(Base + "/CookedAndroid/Town.umap.0", TownA);
		Server.Put(Base + "/CookedAndroid/Town.umap.1", TownB);
	}

	/**
	 * Writes DownloadInfo.xml into the install folder as if an earlier install had left it there.
	 */
	private void InstalledInfo(byte[] Xml) throws Exception
	{
		new File(InstallPath).mkdirs();
		Files.write(new File(InstallPath, "DownloadInfo.xml").toPath(), Xml);
	}

	private Object Installer(int MegsAvailable) throws Exception
	{
		Class<?> Updater = Class.forName(Run.Package + ".BasicUpdateMessage");
		// Every call on the proxy adds its first argument, as a string, to Messages.
		Object Messenger = Proxy.newProxyInstance(Updater.getClassLoader(), new Class<?>[] { Updater }, (P, M, A) -> Messages.add((String) A[0]));
		Class<?> Installer = Class.forName(Run.Package + ".AssetXMLInstaller");
		Constructor<?> Make = Installer.getConstructor(Run.AppClass, Updater, String.class, android.content.res.AssetManager.class, String.class, int.class);
		// The arguments follow the constructor's order: activity, messenger, content folder name,
		// assets, install path and free space in MB.
		return Make.newInstance(Run.App, Messenger, "CookedAndroid", Run.App.getAssets(), InstallPath, MegsAvailable);
	}

	// runs InstallAssets off the main thread, as a caller must, answering its questions in turn (true: the positive button)
	private boolean Install(Object Installer, List<String> Asked, boolean... Answers) throws Exception
	{
		// An array, so the thread's lambda can store the result; if InstallAssets throws, the
		// thread ends and the result stays false.
		boolean[] Result = new boolean[1];
		Thread Installing = new Thread(() -> {
			try
			{
				Result[0] = (Boolean) Installer.getClass().getMethod("InstallAssets").invoke(Installer);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		});
		Installing.start();
		// Dialogs shown before the install are not questions. Asked must start empty, as every
		// caller passes it, so its size counts the questions answered so far.
		int Before = ShadowDialog.getShownDialogs().size();
		while (Installing.isAlive())
		{
			WhileInstalling.run();
			Run.Idle();
			// At most one new question is answered per pass. Answers needs one entry per question,
			// and a question without an entry throws here.
			if (ShadowDialog.getShownDialogs().size() > Before + Asked.size())
			{
				AlertDialog Question = (AlertDialog) ShadowDialog.getShownDialogs().get(Before + Asked.size());
				Asked.add(shadowOf(Question).getMessage().toString());
				Question.getButton(Answers[Asked.size() - 1] ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			// The short sleep keeps the loop from spinning while the installer works.
			Thread.sleep(5);
		}
		// One last idle runs whatever the installer posted just before it returned.
		Run.Idle();
		return Result[0];
	}

	private String Text(String Name)
	{
		return Run.App.getString(Run.App.getResources().getIdentifier(Name, "string", Run.Package));
	}

	private byte[] Installed(String Name) throws Exception
	{
		return Files.readAllBytes(new File(InstallPath, Name).toPath());
	}

	private String Error(Object Installer) throws Exception
	{
		return (String) Installer.getClass().getMethod("GetError").invoke(Installer);
	}

	@Test
	public void FreshInstallDownloadsChecksAndCompletes() throws Exception
	{
		Serve("game", 40000, Md5(TownA, TownB));
		Server.Put("push/DownloadInfo.xml", Info(1, 1, Server.Url() + "/push", Server.Url() + "/game", "1"));
		InstalledInfo(Info(1, 1, Server.Url() + "/push", Server.Url() + "/game", "1"));
		List<String> Asked = new ArrayList<String>();
		assertTrue(Install(Installer(100), Asked, true));

		// Only the download question is asked, and the positive answer fetches all three files.
		assertEquals(Arrays.asList(Text("DownloadGameContent")), Asked);
		assertArrayEquals(Startup, Installed("CookedAndroid/Startup.upk"));
		assertArrayEquals(Big, Installed("CookedAndroid/Big.upk"));
		// The two parts are joined into Town.umap and then removed; Big is unzipped and its MD5 is
		// kept in Big.upk_check.
		assertArrayEquals((new String(TownA) + new String(TownB)).getBytes(), Installed("CookedAndroid/Town.umap"));
		assertFalse(new File(InstallPath, "CookedAndroid/Town.umap.0").exists());
		assertEquals(Md5(Big), new String(Installed("CookedAndroid/Big.upk_check")));
		assertTrue(new File(InstallPath, "CookedAndroid/.nomedia").exists());
		assertTrue(new File(InstallPath, ".complete").exists());
		// Progress text passes through the messenger, with the parts counted as (2 of 2).
		assertTrue(Messages.contains(Text("Downloading")));
		assertTrue(Messages.stream().anyMatch(M -> M.contains(Text("SplitFile") + " (2 of 2) Town.umap.1")));

		// installed already: nothing is asked or fetched again
		Launch.Delete(Server.Root);
		// The served files are gone and no answers are given, so any fetch or question would make
		// this install fail.
		Asked.clear();
		assertTrue(Install(Installer(100), Asked));
		assertTrue(Asked.isEmpty());
	}

	@Test
	public void BadChecksumsAndLittleSpaceFail() throws Exception
	{
		InstalledInfo(Info(1, 1, ContentServer.ClosedUrl(), Server.Url() + "/game", "1"));
		Serve("game", 40000, Md5(TownA, TownB));
		// 40000 bytes need the 10 MB reserve, one more than there is
		Object Installer = Installer(9);
		assertFalse(Install(Installer, new ArrayList<String>(), true));
		assertEquals(Text("NotEnoughSpace"), Error(Installer));
		// The space check fails before any folder is created.
		assertFalse(new File(InstallPath, "CookedAndroid").exists());

		// A tampered Startup.upk fails its MD5, and no check file is kept for it.
		Server.Put("game/CookedAndroid/Startup.upk", "tampered".getBytes());
		Installer = Installer(100);
		assertFalse(Install(Installer, new ArrayList<String>(), true));
		assertEquals(Text("Checksum_Failed"), Error(Installer));
		assertFalse(new File(InstallPath, "CookedAndroid/Startup.upk_check").exists());

		// Parts that each pass their own MD5 but join to the wrong one fail the whole file, and
		// .complete is not written.
		Serve("game", 40000, Md5(TownB, TownA));
		Installer = Installer(100);
		assertFalse(Install(Installer, new ArrayList<String>(), true));
		assertEquals(Text("Composite_Failed"), Error(Installer));
		assertFalse(new File(InstallPath, ".complete").exists());
	}

	@Test
	public void UnreachableServersAreSkippedInPriorityOrder() throws Exception
	{
		Serve("game", 40000, Md5(TownA, TownB));
		// The priority 1 server refuses connections, so the install falls back to priority 2.
		InstalledInfo(Info(1, 1, ContentServer.ClosedUrl(), ContentServer.ClosedUrl(), "1", Server.Url() + "/game", "2"));
		assertTrue(Install(Installer(100), new ArrayList<String>(), true));
		assertArrayEquals(Startup, Installed("CookedAndroid/Startup.upk"));

		Launch.Delete(new File(InstallPath));
		// With every server closed and no answers given, the install fails before asking anything,
		// with an error that starts with CouldntConnect_Failed.
		InstalledInfo(Info(1, 1, ContentServer.ClosedUrl(), ContentServer.ClosedUrl(), "1", ContentServer.ClosedUrl(), "2"));
		Object Installer = Installer(100);
		assertFalse(Install(Installer, new ArrayList<String>()));
		assertTrue(Error(Installer).startsWith(Text("CouldntConnect_Failed")));
	}

	// a download file handle still open on Target
	private static boolean HeldOpen(File Target) throws Exception
	{
		// On Linux, each entry under /proc/self/fd links to a file this process has open;
		// resolving both sides compares the real paths.
		try (java.nio.file.DirectoryStream<java.nio.file.Path> Handles = Files.newDirectoryStream(new File("/proc/self/fd").toPath()))
		{
			for (java.nio.file.Path Handle : Handles)
				if (Handle.toFile().getCanonicalFile().equals(Target.getCanonicalFile()))
					return true;
		}
		return false;
	}

	@Test
	public void SlowServerIsLeftAndItsDownloadStopped() throws Exception
	{
		Serve("game", 40000, Md5(TownA, TownB));
		// a mirror of /game: under /held it sends the first 5 bytes of Startup.upk, then the rest once Gate opens;
		// under /paused, and for every other file, it pauses 300 ms after the first 5 bytes
		CountDownLatch Held = new CountDownLatch(1), Gate = new CountDownLatch(1);
		HttpServer Mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Mirror.createContext("/", Exchange -> {
			String Path = Exchange.getRequestURI().getPath();
			// Drops the first path segment, /held or /paused, and serves the same file from the
			// game folder.
			byte[] Body = Files.readAllBytes(new File(Server.Root, "game" + Path.substring(Path.indexOf('/', 1))).toPath());
			Exchange.sendResponseHeaders(200, Body.length);
			// Sends five bytes and then flushes, so the client sees a partial body while the
			// handler waits.
			Exchange.getResponseBody().write(Body, 0, 5);
			Exchange.getResponseBody().flush();
			try
			{
				if (Path.equals("/held/CookedAndroid/Startup.upk"))
				{
					Held.countDown();
					Gate.await();
				}
				else
					Thread.sleep(300);
				Exchange.getResponseBody().write(Body, 5, Body.length - 5);
			}
			catch (Exception e)
			{
			}
			Exchange.close();
		});
		// Handlers run on a thread pool, so /paused requests are served while the /held one waits
		// on Gate; the default executor runs them one at a time.
		Mirror.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		Mirror.start();
		String MirrorUrl = "http://127.0.0.1:" + Mirror.getAddress().getPort();
		try
		{
			InstalledInfo(Info(1, 1, ContentServer.ClosedUrl(), MirrorUrl + "/held", "1", MirrorUrl + "/paused", "2", ContentServer.ClosedUrl(), "3"));
			// ten seconds pass with 5 bytes from the first server: it is too slow, and the second takes over
			WhileInstalling = () -> {
				// Once the first server is stuck, advances the app's clock by eleven seconds a
				// single time, then does nothing on later turns.
				if (Held.getCount() == 0)
				{
					ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
					WhileInstalling = () -> {};
				}
			};
			assertTrue(Install(Installer(100), new ArrayList<String>(), true));
			assertArrayEquals(Startup, Installed("CookedAndroid/Startup.upk"));
			assertArrayEquals(Big, Installed("CookedAndroid/Big.upk"));
			// The stuck download of Startup.upk was closed, so no file handle still points at the
			// installed file.
			assertFalse(HeldOpen(new File(InstallPath, "CookedAndroid/Startup.upk")));
		}
		finally
		{
			// Opening Gate frees the held handler so the mirror can stop.
			Gate.countDown();
			Mirror.stop(0);
		}
	}

	@Test
	public void PushedInfoOffersUpdateAndNewBinary() throws Exception
	{
		Serve("new", 40000, Md5(TownA, TownB));
		Server.Put("push/DownloadInfo.xml", Info(2, 2, Server.Url() + "/push", Server.Url() + "/new", "1"));
		// The installed info names version 1 and a closed server; the pushed one names version 2,
		// binary 2 and a working server.
		InstalledInfo(Info(1, 1, Server.Url() + "/push", ContentServer.ClosedUrl(), "1"));
		List<String> Asked = new ArrayList<String>();
		assertTrue(Install(Installer(100), Asked, true, true, true));

		assertEquals(Arrays.asList(Text("BinaryUpdateMessage"), Text("UpdateMessageBox"), Text("DownloadGameContent")), Asked);
		assertEquals("market://details?id=" + Run.Package, shadowOf(Run.App).getNextStartedActivity().getDataString());
		assertArrayEquals(Startup, Installed("CookedAndroid/Startup.upk"));
		// The pushed DownloadInfo.xml replaces the installed one.
		assertTrue(new String(Installed("DownloadInfo.xml")).contains("Version=\"2\""));
	}

	@Test
	public void ServerPriorityHandsOutEachBlockInTurn() throws Exception
	{
		// The constructor and methods are not public, so each one is opened with setAccessible.
		Class<?> Priorities = Class.forName(Run.Package + ".ServerPrioritySystem");
		Constructor<?> Make = Priorities.getDeclaredConstructor();
		Make.setAccessible(true);
		Object Servers = Make.newInstance();
		java.lang.reflect.Method Push = Priorities.getDeclaredMethod("PushNewServer", String.class, int.class);
		java.lang.reflect.Method Grab = Priorities.getDeclaredMethod("GrabNextServer");
		java.lang.reflect.Method HasNext = Priorities.getDeclaredMethod("HasNextServer");
		java.lang.reflect.Method Complete = Priorities.getDeclaredMethod("CompletePushedList");
		for (java.lang.reflect.Method M : new java.lang.reflect.Method[] { Push, Grab, HasNext, Complete })
			M.setAccessible(true);
		Push.invoke(Servers, "a2", 2);
		Push.invoke(Servers, "b1", 1);
		Push.invoke(Servers, "c3", 3);
		Push.invoke(Servers, "d1", 1);
		Complete.invoke(Servers);
		List<Object> Order = new ArrayList<Object>();
		// Grabs until HasNextServer is false. Both priority 1 servers come first, in either order,
		// then priority 2, then priority 3, and each server comes out once.
		while ((Boolean) HasNext.invoke(Servers))
			Order.add(Grab.invoke(Servers));
		assertEquals(4, Order.size());
		assertEquals(new java.util.HashSet<Object>(Arrays.asList("b1", "d1")), new java.util.HashSet<Object>(Order.subList(0, 2)));
		assertEquals(Arrays.asList("a2", "c3"), Order.subList(2, 4));
	}

	@Test
	public void HttpDownloadReportsItsTransfer() throws Exception
	{
		// /slow?N sends a quarter of its 1000 bytes, then the rest once gate N opens
		CountDownLatch[] Gates = { new CountDownLatch(1), new CountDownLatch(1) };
		HttpServer Slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Slow.createContext("/slow", Exchange -> {
			Exchange.sendResponseHeaders(200, 1000);
			Exchange.getResponseBody().write(new byte[250]);
			Exchange.getResponseBody().flush();
			try
			{
				// The query picks the gate, so /slow?0 and /slow?1 are held separately.
				Gates[Integer.parseInt(Exchange.getRequestURI().getQuery())].await();
				Exchange.getResponseBody().write(new byte[750]);
			}
			catch (Exception e)
			{
			}
			Exchange.close();
		});
		Slow.start();
		String SlowUrl = "http://127.0.0.1:" + Slow.getAddress().getPort() + "/slow?";
		try
		{
			ByteArrayOutputStream Body = new ByteArrayOutputStream();
			Object Running = Download(SlowUrl + 0, Body);
			// Polls until the first quarter has arrived. The status is still 0, the size is 1000
			// from Content-Length, and the progress is 250 * 100 / 1000 = 25.
			while (Number(Running, "getDownloaded") < 250)
				Thread.sleep(5);
			assertEquals(0, Number(Running, "getStatus"), 0);
			assertEquals(1000, Number(Running, "getSize"), 0);
			assertEquals(25, Number(Running, "getProgress"), 0);
			Gates[0].countDown();
			// Once the gate opens, the download ends with status 2 and all 1000 bytes.
			assertEquals(2, Finished(Running), 0);
			assertEquals(1000, Body.size());

			Object Cancelled = Download(SlowUrl + 1, new ByteArrayOutputStream());
			while (Number(Cancelled, "getDownloaded") < 250)
				Thread.sleep(5);
			// Cancelled after the first quarter; the loop notices only after its next read
			// returns, so the final status is not 2.
			Cancelled.getClass().getMethod("cancel").invoke(Cancelled);
			Gates[1].countDown();
			Thread.sleep(200);
			assertTrue(Finished(Cancelled) != 2);

			// A 404 and a refused connection both end with a status other than 2.
			assertTrue(Finished(Download(Server.Url() + "/missing.bin", new ByteArrayOutputStream())) != 2);
			assertTrue(Finished(Download(ContentServer.ClosedUrl() + "/file.bin", new ByteArrayOutputStream())) != 2);
		}
		finally
		{
			Slow.stop(0);
		}
	}

	private Object Download(String Url, java.io.OutputStream Body) throws Exception
	{
		// Uses five-second timeouts; the constructor starts the download at once.
		return Class.forName(Run.Package + ".HttpDownload").getConstructor(String.class, java.io.OutputStream.class, int.class).newInstance(Url, Body, 5);
	}

	private static float Number(Object Download, String Getter) throws Exception
	{
		// The getters return int or float, so a single conversion serves both.
		return ((Number) Download.getClass().getMethod(Getter).invoke(Download)).floatValue();
	}

	// the status a download ends with
	private static float Finished(Object Download) throws Exception
	{
		// Spins while the status is 0, DOWNLOADING.
		while (Number(Download, "getStatus") == 0)
			Thread.sleep(5);
		return Number(Download, "getStatus");
	}
}
