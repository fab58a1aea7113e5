package telbedor.lang.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.xmeta.Thing;
import org.xmeta.World;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Helpers around things and the world home.
 */
public class TelbeDorUtils {
	/** The config file in the world home. */
	private static final String CONFIG_FILE = "config.json";

	/**
	 * The thing's path with each package name of the root path cut to its first letter:
	 * "telbedor.swt.ai.Panel/@x" gives "t.s.a.Panel/@x". Used as a key of the config file.
	 */
	public static String getShortenPath(Thing thing) {
		String path = thing.getMetadata().getPath();
		if (path == null) {
			return thing.getMetadata().getName();
		}
		// Only the root part before "/@" is shortened; the child path after it is kept as it is.
		int end = path.indexOf("/@");
		String root = end < 0 ? path : path.substring(0, end);
		String[] parts = root.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++) {
			// An empty name, as in "a..B", adds just the dot, so "a..B" stays "a..B".
			sb.append(parts[i].isEmpty() ? "" : parts[i].substring(0, 1)).append('.');
		}
		// The last name of the root is kept whole, so a root without dots comes back unchanged.
		sb.append(parts[parts.length - 1]);
		return end < 0 ? sb.toString() : sb + path.substring(end);
	}

	/** Sets key to value in the section path of the config file in the world home, and saves it. */
	@SuppressWarnings("unchecked")
	public static synchronized void setConfigValue(String path, String key, String value) throws Exception {
		// The file is read and rewritten whole on each call. synchronized keeps two calls in this
		// JVM from losing each other's keys.
		File file = new File(World.getInstance().getPath(), CONFIG_FILE);
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		if (file.isFile()) {
			// If the top-level JSON is not an object, this throws and nothing is written.
			config = JacksonFormator.parse(Files.readString(file.toPath()), Map.class);
		}
		// A missing section is created. A non-object value already stored under path throws
		// ClassCastException.
		Map<String, Object> section = (Map<String, Object>) config.computeIfAbsent(path, k -> new LinkedHashMap<String, Object>());
		section.put(key, value);
		// Makes the world home if needed, so the first save can still be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), JacksonFormator.formatObject(config));
	}

	private static HttpServer webControlServer;

	/**
	 * The address of a web control thing's page: its url attribute, else its page resource (the
	 * thing's path with dots as slashes, plus ".html") served from the classpath by a loopback
	 * HTTP server started once. That server serves any classpath resource, and webjars (under
	 * META-INF/resources), by its path.
	 */
	public static String getWebControlUrl(Thing thing) {
		String url = thing.getStringBlankAsNull("url");
		if (url != null) {
			return url;
		}
		// E.g. root path "a.b.Page" gives "a/b/Page.html". A child thing uses its root's path.
		String path = thing.getRoot().getMetadata().getPath().replace('.', '/') + ".html";
		return "http://127.0.0.1:" + getWebControlServer().getAddress().getPort() + "/" + path;
	}

	private static synchronized HttpServer getWebControlServer() {
		if (webControlServer == null) {
			try {
				// Port 0 lets the system pick a free port. Binding to loopback keeps other hosts
				// from connecting.
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", TelbeDorUtils::serveResource);
				// Daemon threads, so the server never keeps the JVM running.
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "web-control-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				// Stored only once start succeeds, so after a failure the next call tries again.
				webControlServer = server;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return webControlServer;
	}

	private static void serveResource(HttpExchange exchange) throws IOException {
		// The path without its leading slash is the classpath resource name.
		String path = exchange.getRequestURI().getPath().substring(1);
		ClassLoader loader = TelbeDorUtils.class.getClassLoader();
		URL resource = null;
		// Empty paths, paths ending in "/" and paths containing ".." find no resource and get a
		// 404.
		if (!path.isEmpty() && !path.endsWith("/") && !path.contains("..")) {
			resource = loader.getResource(path);
			if (resource == null) {
				// Webjars keep their files under META-INF/resources, so "webjars/..." is looked up
				// there as well.
				resource = loader.getResource("META-INF/resources/" + path);
			}
		}
		// Closing the exchange ends the response on every way out of this block.
		try (exchange) {
			if (resource == null) {
				// -1 means the response has no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data;
			try (InputStream in = resource.openStream()) {
				data = in.readAllBytes();
			}
			String type = URLConnection.guessContentTypeFromName(path);
			// .js and .css are set by hand, since guessContentTypeFromName may give null for them.
			if (path.endsWith(".js")) {
				type = "text/javascript";
			} else if (path.endsWith(".css")) {
				type = "text/css";
			}
			// Text types get charset=utf-8. An unknown type is sent as application/octet-stream.
			exchange.getResponseHeaders().set("Content-Type", type != null ? type + (type.startsWith("text/") ? "; charset=utf-8" : "") : "application/octet-stream");
			// The length is known up front because the whole resource was read into memory.
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
		}
	}
}
