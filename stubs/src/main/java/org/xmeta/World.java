// Stand-in for the thing engine's world: loads things from XML files in the world home, else from the classpath.
package org.xmeta;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class World {
	private static final World instance = new World();
	private final Map<String, Thing> things = new ConcurrentHashMap<>();
	private final Map<String, Object> data = new ConcurrentHashMap<>();

	public static World getInstance() {
		return instance;
	}

	/** The world home: system property telbedor.home, default ~/.telbedor. */
	public String getPath() {
		return System.getProperty("telbedor.home", System.getProperty("user.home") + "/.telbedor");
	}

	/**
	 * A path a.b.Name is the file a/b/Name.xml; each "/@x" that follows steps to the child named x.
	 * Returns null when no such thing exists.
	 */
	public Thing getThing(String path) {
		if (path == null) {
			return null;
		}
		String[] steps = path.split("/@");
		Thing thing = things.computeIfAbsent(steps[0], this::load);
		for (int i = 1; i < steps.length && thing != null; i++) {
			thing = thing.getChildByName(steps[i]);
		}
		return thing;
	}

	private Thing load(String path) {
		String name = path.replace('.', '/') + ".xml";
		try {
			File file = new File(getPath(), name);
			InputStream in = file.isFile() ? new java.io.FileInputStream(file)
					: World.class.getClassLoader().getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			try (InputStream input = in) {
				Thing thing = Thing.read(input);
				thing.path = path;
				return thing;
			}
		} catch (Exception e) {
			throw new RuntimeException("Can not load thing " + path, e);
		}
	}

	public void setData(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	public Object getData(String key) {
		return data.get(key);
	}
}
