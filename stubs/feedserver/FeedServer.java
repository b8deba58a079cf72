// Stand-in for the station feed server at LondonBIKE_URL, which can't be had here. It serves GET
// /maps on 127.0.0.1 with the stations of a plain data file, read anew on every request, in the
// text form that the activities' Parse_LondonBike_Info reads. The data file holds one station a
// line: name;latitude;longitude;bikes;empty docks (stations.txt beside this file is a sample).
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FeedServer {
	private FeedServer() {
	}

	/** Starts serving the data file on a free loopback port; the feed's address is url(server). */
	public static HttpServer start(final Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/maps", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = feed(data).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps";
	}

	static String feed(Path data) throws IOException {
		StringBuilder feed = new StringBuilder();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] field = line.split(";", -1);
			feed.append("{name:\"").append(field[0]).append("\",lat:\"").append(field[1])
					.append("\",long:\"").append(field[2]).append("\",nbBikes:\"").append(field[3])
					.append("\",nbEmptyDocks:\"").append(field[4]).append("\"}\n");
		}
		return feed.toString();
	}
}
