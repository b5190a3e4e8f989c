/*
 * Serves the files under a fresh temporary folder over HTTP on a loopback port, so tests can fetch
 * from it. Put fills the folder, Url gives the base address, and Close, or try-with-resources
 * through close, stops the server and deletes the folder.
 */
package com.Dorvalio.NC;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

// The content server's part in tests: a folder served over HTTP on 127.0.0.1.
public class ContentServer implements AutoCloseable
{
	public final File Root;
	private final HttpServer Server;

	public ContentServer() throws IOException
	{
		Root = Files.createTempDirectory("content").toFile();
		// Port 0 lets the system pick a free port, which Url reads back.
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/", Exchange -> {
			// The request path is resolved under Root; a missing file or a folder gets a 404 with
			// no body.
			File Served = new File(Root, Exchange.getRequestURI().getPath());
			if (!Served.isFile())
			{
				Exchange.sendResponseHeaders(404, -1);
				Exchange.close();
				return;
			}
			byte[] Body = Files.readAllBytes(Served.toPath());
			Exchange.sendResponseHeaders(200, Body.length);
			try (OutputStream Out = Exchange.getResponseBody())
			{
				Out.write(Body);
			}
		});
		Server.start();
	}

	public String Url()
	{
		return "http://127.0.0.1:" + Server.getAddress().getPort();
	}

	// an address on this machine where nothing listens
	public static String ClosedUrl() throws IOException
	{
		// The port comes from a socket that is bound and then closed on return, so connections to
		// it are refused unless something else takes the port.
		try (ServerSocket Probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			return "http://127.0.0.1:" + Probe.getLocalPort();
		}
	}

	public void Put(String Path, byte[] Body) throws IOException
	{
		File Target = new File(Root, Path);
		// Creates the parent folders of nested paths such as game/CookedAndroid/Startup.upk.
		Target.getParentFile().mkdirs();
		Files.write(Target.toPath(), Body);
	}

	public void Close()
	{
		Server.stop(0);
		Launch.Delete(Root);
	}

	@Override
	public void close()
	{
		Close();
	}
}
