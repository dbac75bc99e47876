// Stand-in for the servers the extensions talk to, which can't be had here: a small HTTP server
// over a content folder. It serves the folder's files (pack zips as application/x-zip-compressed).
// Start: java -cp target/classes stubserver.StubServer <port> <folder>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer
{
	private final HttpServer mServer;
	private final File mFolder;

	public StubServer(int aPort, File aFolder) throws IOException
	{
		mFolder = aFolder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		mServer.createContext("/", this::serveFile);
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void serveFile(HttpExchange aExchange) throws IOException
	{
		File tFile = new File(mFolder, aExchange.getRequestURI().getPath());
		if (!tFile.isFile())
		{
			send(aExchange, 404, "text/plain", "not found".getBytes());
			return;
		}
		String tType = tFile.getName().endsWith(".zip") ? "application/x-zip-compressed" : "application/octet-stream";
		send(aExchange, 200, tType, Files.readAllBytes(tFile.toPath()));
	}

	static void send(HttpExchange aExchange, int aStatus, String aType, byte[] aBody) throws IOException
	{
		aExchange.getResponseHeaders().set("Content-Type", aType);
		aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
		try (OutputStream tOut = aExchange.getResponseBody())
		{
			tOut.write(aBody);
		}
	}

	public static void main(String[] aArgs) throws IOException
	{
		StubServer tServer = new StubServer(Integer.parseInt(aArgs[0]), new File(aArgs[1]));
		System.out.println("Stub server on http://127.0.0.1:" + tServer.getPort() + "/ serving " + aArgs[1]);
	}
}
