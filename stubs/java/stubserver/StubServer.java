// Stand-in for the servers the extensions talk to, which can't be had here: a small HTTP server
// over a content folder, on 127.0.0.1.
// - any path: the folder's files (pack zips as application/x-zip-compressed);
// - lastUpdated.ashx: {"LastUpdated": ...}, a digest of the folder's assets/ that changes with them;
// - bootstrap.ashx: {"Version", "Md5", "Files": [{"Name": "/assets/...", "Size", "MD5"}]} for assets/;
// - POST /shoutout: a shoutout's JSON (name, age, state, text) is kept and answered; bad JSON gets 400.
// Start: mvn -q compile exec:java@stub-server -Dstub.args="<port> <folder>"
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer
{
	private final HttpServer mServer;
	private final File mFolder;
	private final List<JsonObject> mShoutouts = Collections.synchronizedList(new ArrayList<JsonObject>());

	public StubServer(int aPort, File aFolder) throws IOException
	{
		mFolder = aFolder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		mServer.createContext("/", this::serveFile);
		mServer.createContext("/lastUpdated.ashx", aExchange -> sendJson(aExchange, 200, lastUpdated()));
		mServer.createContext("/bootstrap.ashx", aExchange -> sendJson(aExchange, 200, bootstrap()));
		mServer.createContext("/shoutout", this::shoutout);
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

	/** The shoutouts received so far. */
	public List<JsonObject> getShoutouts()
	{
		return mShoutouts;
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

	/** The files under the folder's assets/, sorted by path. */
	private List<Path> assets() throws IOException
	{
		Path tAssets = new File(mFolder, "assets").toPath();
		if (!Files.isDirectory(tAssets))
		{
			return new ArrayList<Path>();
		}
		try (Stream<Path> tWalk = Files.walk(tAssets))
		{
			return tWalk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	private String name(Path aFile)
	{
		return "/" + mFolder.toPath().relativize(aFile).toString().replace(File.separatorChar, '/');
	}

	private JsonObject lastUpdated() throws IOException
	{
		JsonObject tAnswer = new JsonObject();
		tAnswer.addProperty("LastUpdated", md5(bootstrap().get("Files").toString().getBytes(StandardCharsets.UTF_8)));
		return tAnswer;
	}

	private JsonObject bootstrap() throws IOException
	{
		JsonArray tFiles = new JsonArray();
		for (Path tFile : assets())
		{
			JsonObject tEntry = new JsonObject();
			tEntry.addProperty("Name", name(tFile));
			tEntry.addProperty("Size", Files.size(tFile));
			tEntry.addProperty("MD5", md5(Files.readAllBytes(tFile)));
			tFiles.add(tEntry);
		}
		String tDigest = md5(tFiles.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject tAnswer = new JsonObject();
		tAnswer.addProperty("Version", tDigest);
		tAnswer.addProperty("Md5", tDigest);
		tAnswer.add("Files", tFiles);
		return tAnswer;
	}

	private void shoutout(HttpExchange aExchange) throws IOException
	{
		JsonObject tShoutout;
		try
		{
			tShoutout = JsonParser.parseString(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			for (String tField : new String[] { "name", "age", "state", "text" })
			{
				tShoutout.get(tField).getAsString();
			}
		}
		catch (RuntimeException tError)
		{
			send(aExchange, 400, "text/plain", ("bad shoutout: " + tError.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		mShoutouts.add(tShoutout);
		JsonObject tAnswer = new JsonObject();
		tAnswer.addProperty("Id", mShoutouts.size());
		tAnswer.addProperty("Message", "Thanks " + tShoutout.get("name").getAsString() + " from " + tShoutout.get("state").getAsString() + "!");
		sendJson(aExchange, 200, tAnswer);
	}

	static String md5(byte[] aData)
	{
		try
		{
			StringBuilder tHex = new StringBuilder();
			for (byte tByte : MessageDigest.getInstance("MD5").digest(aData))
			{
				tHex.append(String.format("%02X", tByte));
			}
			return tHex.toString();
		}
		catch (NoSuchAlgorithmException tError)
		{
			throw new IllegalStateException(tError);
		}
	}

	private static void sendJson(HttpExchange aExchange, int aStatus, JsonObject aBody) throws IOException
	{
		send(aExchange, aStatus, "application/json", new Gson().toJson(aBody).getBytes(StandardCharsets.UTF_8));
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
