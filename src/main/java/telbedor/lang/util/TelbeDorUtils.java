package telbedor.lang.util;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * Helpers around things and the world home.
 */
public class TelbeDorUtils {
	/** The config file in the world home. */
	public static final String CONFIG_FILE = "config.json";

	/**
	 * The thing's path with each package name of the root path cut to its first letter:
	 * "telbedor.swt.ai.Panel/@x" gives "t.s.a.Panel/@x". Used as a key of the config file.
	 */
	public static String getShortenPath(Thing thing) {
		String path = thing.getMetadata().getPath();
		if (path == null) {
			return thing.getMetadata().getName();
		}
		int end = path.indexOf("/@");
		String root = end < 0 ? path : path.substring(0, end);
		String[] parts = root.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++) {
			sb.append(parts[i].isEmpty() ? "" : parts[i].substring(0, 1)).append('.');
		}
		sb.append(parts[parts.length - 1]);
		return end < 0 ? sb.toString() : sb + path.substring(end);
	}

	/** Sets key to value in the section path of the config file in the world home, and saves it. */
	@SuppressWarnings("unchecked")
	public static synchronized void setConfigValue(String path, String key, String value) throws Exception {
		File file = new File(World.getInstance().getPath(), CONFIG_FILE);
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		if (file.isFile()) {
			config = JacksonFormator.parse(Files.readString(file.toPath()), Map.class);
		}
		Map<String, Object> section = (Map<String, Object>) config.computeIfAbsent(path, k -> new LinkedHashMap<String, Object>());
		section.put(key, value);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), JacksonFormator.formatObject(config));
	}
}
