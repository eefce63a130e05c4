/*
 * Stand-in for the Twitter API, which can't be reached from here. A small working replacement on
 * 127.0.0.1 at a free port: media/upload.json keeps the uploaded image under a new media id and
 * statuses/update.json keeps the status, refusing an empty one as the service does. Factory points
 * twitter4j at it, with made-up credentials, when a run names it in the system property
 * twitter4j.configurationFactory.
 */
package net.belvinor.mmdagent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationFactory;

public class TwitterServer implements HttpHandler {
	private static String sUrl = "http://127.0.0.1:0/";

	// What the server received: uploaded bytes by media id, and each posted status's form.
	final Map<Long, byte[]> mMedia = Collections.synchronizedMap(new HashMap<Long, byte[]>());
	final List<Map<String, String>> mStatuses = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private HttpServer mServer;
	private long mNextId = 1;


	public static class Factory implements ConfigurationFactory {
		@Override
		public Configuration getInstance() {
			return new ConfigurationBuilder()
					.setRestBaseURL(sUrl)
					.setUploadBaseURL(sUrl)
					.setOAuthConsumerKey("stand-in-consumer-key")
					.setOAuthConsumerSecret("stand-in-consumer-secret")
					.setOAuthAccessToken("1-stand-in-access-token")
					.setOAuthAccessTokenSecret("stand-in-access-token-secret")
					.build();
		}

		@Override
		public Configuration getInstance(String configTreePath) {
			return getInstance();
		}

		@Override
		public void dispose() {
		}
	}


	static TwitterServer start() throws IOException {
		TwitterServer server = new TwitterServer();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/", server);
		server.mServer.start();
		sUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/";
		return server;
	}


	void stop() {
		mServer.stop(0);
	}


	/**
	 * Requests are answered without checking the OAuth signature, unlike the Twitter API, which
	 * rejects an unsigned or wrongly signed request.
	 */
	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		// ISO-8859-1 keeps every byte as one char, so the image bytes survive the text search.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		String answer;

		if(path.endsWith("/media/upload.json")) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
			int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"media\"")) + 4;
			byte[] media = body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
			long id = mNextId++;
			mMedia.put(id, media);
			answer = "{\"media_id\":" + id + ",\"media_id_string\":\"" + id + "\",\"size\":" + media.length + "}";
		}
		else if(path.endsWith("/statuses/update.json")) {
			Map<String, String> form = new HashMap<String, String>();
			for(String pair : body.split("&")) {
				String[] field = pair.split("=", 2);
				if(field.length == 2)
					form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
			}
			String text = form.get("status");
			if(text == null || text.isEmpty()) {
				code = 403;
				answer = "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}";
			}
			else {
				long id = mNextId++;
				mStatuses.add(form);
				answer = "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + JSONObject.quote(text) + "}";
			}
		}
		else {
			code = 404;
			answer = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
		}

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
