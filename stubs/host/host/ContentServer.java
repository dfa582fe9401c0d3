// Stand-in for the content server (a game's server, not rebuilt): serves a folder of content zips
// on this machine. POST /tomo-svc/rest/mbook/content/product/{id} answers the download URL,
// version (from the file's bytes) and size of {id}.zip; GET /files/{name} serves a zip, honouring
// Range. The app's host name reaches it through the hosts file given with -Djdk.net.hosts.file.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class ContentServer {
	public static final int PORT = 7180;
	private final HttpServer server;
	private final File folder;

	public ContentServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		// a long download must not hold up the requests made beside it
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/tomo-svc/rest/mbook/content/product/", this::product);
		server.createContext("/files/", this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void product(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring(path.lastIndexOf('/') + 1);
		File zip = new File(folder, id + ".zip");
		String answer = "{\"success\":false}";
		if (zip.isFile()) {
			byte[] bytes = Files.readAllBytes(zip.toPath());
			CRC32 crc = new CRC32();
			crc.update(bytes);
			answer = "{\"success\":true,\"downUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
					+ "/files/" + zip.getName() + "\",\"contentVersion\":\"" + Long.toHexString(crc.getValue())
					+ "\",\"fileSize\":\"" + String.format(Locale.US, "%.2f MB", bytes.length / 1048576.0) + "\"}";
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File zip = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!zip.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		String type = URLConnection.guessContentTypeFromName(zip.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(exchange, 200, bytes);
			return;
		}
		String[] bounds = range.replace("bytes=", "").split("-", -1);
		int first = Integer.parseInt(bounds[0].trim());
		int last = bounds[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), bytes.length - 1);
		if (first > last) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(exchange, 416, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
		send(exchange, 206, Arrays.copyOfRange(bytes, first, last + 1));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
