/*
 * Stand-in for the game backend (www.game-update.example), for runs and the example on this machine.
 * Run from the project's root: java stubs/Backend.java  (listens on 127.0.0.1:80).
 * /interface/get.games.<param|update|list>.php?apk=<package>  answers stubs/backend/<package>/<param|update|list>.json,
 * /files/<name>  sends stubs/backend/files/<name> with its Content-Length; anything else is 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
	private static final Path DATA = Path.of("stubs", "backend");
	private static final Pattern INTERFACE = Pattern.compile("/interface/get\\.games\\.(param|update|list)\\.php");
	private static final Pattern PACKAGE = Pattern.compile("(?:^|&)apk=([\\w.]+)(?:&|$)");
	private static final Pattern FILE = Pattern.compile("/files/([\\w.-]+)");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", Backend::answer);
		server.start();
		System.out.println("backend stand-in on 127.0.0.1:80, data in " + DATA.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		Path file = null;
		Matcher iface = INTERFACE.matcher(path);
		Matcher pkg = PACKAGE.matcher(query == null ? "" : query);
		Matcher name = FILE.matcher(path);
		if (iface.matches() && pkg.find()) {
			file = DATA.resolve(pkg.group(1)).resolve(iface.group(1) + ".json");
		} else if (name.matches()) {
			file = DATA.resolve("files").resolve(name.group(1));
		}
		byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
		if (body == null) {
			body = "not found".getBytes();
			exchange.sendResponseHeaders(404, body.length);
		} else {
			exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
					? "application/json; charset=utf-8" : "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
