// Stand-in for the servers the extensions talk to, which can't be had here: a small HTTP server
// over a content folder, on 127.0.0.1.
// - any path: the folder's files (pack zips as application/x-zip-compressed);
// - lastUpdated.ashx: {"LastUpdated": ...}, a digest of the folder's assets/ that changes with them;
// - bootstrap.ashx: {"Version", "Md5", "Files": [{"Name": "/assets/...", "Size", "MD5"}]} for assets/;
// - POST /shoutout: a shoutout's JSON (name, age, state, text) is kept and answered; bad JSON gets 400.
// - POST /analytics: the analytics backend. It reads the multipart form, checks the Authorization
//   credentials and the api_sig (HMAC-SHA1 with the app secret, as the client signs), keeps each
//   accepted event's fields, prints its method and answers an XML plist whose status code is 1,
//   or another code with a reason.
// Start: mvn -q compile exec:java@stub-server -Dstub.args="<port> <folder> [<app secret> <user:password>]"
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer
{
	private final HttpServer mServer;
	private final File mFolder;
	private final List<JsonObject> mShoutouts = Collections.synchronizedList(new ArrayList<JsonObject>());
	private final List<Map<String, String>> mEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final String mSecret;
	private final String mCredentials;

	public StubServer(int aPort, File aFolder) throws IOException
	{
		this(aPort, aFolder, null, null);
	}

	public StubServer(int aPort, File aFolder, String aSecret, String aCredentials) throws IOException
	{
		mFolder = aFolder;
		mSecret = aSecret;
		mCredentials = aCredentials;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		mServer.createContext("/", this::serveFile);
		mServer.createContext("/lastUpdated.ashx", aExchange -> sendJson(aExchange, 200, lastUpdated()));
		mServer.createContext("/bootstrap.ashx", aExchange -> sendJson(aExchange, 200, bootstrap()));
		mServer.createContext("/shoutout", this::shoutout);
		mServer.createContext("/analytics", this::analytics);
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

	/** The analytics events accepted so far, each as its form fields. */
	public List<Map<String, String>> getAnalyticsEvents()
	{
		return mEvents;
	}

	private void analytics(HttpExchange aExchange) throws IOException
	{
		String tType = aExchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> tFields = multipart(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), tType.substring(tType.indexOf("boundary=") + 9));
		if (mCredentials == null || !("FD " + mCredentials).equals(aExchange.getRequestHeaders().getFirst("Authorization")))
		{
			sendStatus(aExchange, 2, "Bad credentials");
		}
		else if (!signature(tFields).equals(tFields.get("api_sig")))
		{
			sendStatus(aExchange, 3, "Bad signature");
		}
		else
		{
			mEvents.add(tFields);
			System.out.println("analytics: accepted event " + tFields.get("method"));
			sendStatus(aExchange, 1, null);
		}
	}

	private static Map<String, String> multipart(String aBody, String aBoundary)
	{
		Map<String, String> tFields = new TreeMap<String, String>();
		for (String tPart : aBody.split(Pattern.quote("--" + aBoundary)))
		{
			int tSplit = tPart.indexOf("\r\n\r\n");
			Matcher tName = Pattern.compile("name=\"([^\"]*)\"").matcher(tPart);
			if (tSplit > 0 && tName.find() && tName.start() < tSplit)
			{
				String tValue = tPart.substring(tSplit + 4);
				tFields.put(tName.group(1), tValue.endsWith("\r\n") ? tValue.substring(0, tValue.length() - 2) : tValue);
			}
		}
		return tFields;
	}

	/** The api_sig the client computes over all the other fields, sorted by name. */
	private String signature(Map<String, String> aFields) throws IOException
	{
		StringBuilder tPairs = new StringBuilder();
		for (Map.Entry<String, String> tField : aFields.entrySet())
		{
			if (!tField.getKey().equals("api_sig"))
			{
				tPairs.append(tPairs.length() > 0 ? "&" : "").append(tField.getKey()).append('=').append(URLEncoder.encode(tField.getValue().replace(" ", "+"), StandardCharsets.UTF_8));
			}
		}
		try
		{
			Mac tMac = Mac.getInstance("HmacSHA1");
			tMac.init(new SecretKeySpec((mSecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] tDigest = tMac.doFinal(URLEncoder.encode(tPairs.toString(), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
			return URLEncoder.encode(Base64.getEncoder().encodeToString(tDigest), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException tError)
		{
			throw new IOException(tError);
		}
	}

	private static void sendStatus(HttpExchange aExchange, int aCode, String aReason) throws IOException
	{
		String tStatus = "<key>code</key><integer>" + aCode + "</integer>" + (aReason == null ? "" : "<key>reason</key><string>" + aReason + "</string>");
		String tPlist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>status</key><dict>" + tStatus + "</dict></dict></plist>\n";
		send(aExchange, 200, "text/xml", tPlist.getBytes(StandardCharsets.UTF_8));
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
		StubServer tServer = new StubServer(Integer.parseInt(aArgs[0]), new File(aArgs[1]), aArgs.length > 2 ? aArgs[2] : null, aArgs.length > 3 ? aArgs[3] : null);
		System.out.println("Stub server on http://127.0.0.1:" + tServer.getPort() + "/ serving " + aArgs[1]);
	}
}
