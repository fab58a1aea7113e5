// Stand-in for the thing engine: file paths as the engine shows them.
package org.xmeta.util;

import java.io.File;

import org.xmeta.World;

public class UtilFile {
	/** A path under the world home becomes relative to it with '/' separators; others keep their absolute form. */
	public static String toTelbeDorFilePath(String path) {
		String abs = new File(path).getAbsolutePath().replace('\\', '/');
		String home = World.getInstance().getPath().replace('\\', '/');
		if (abs.startsWith(home + "/")) {
			return abs.substring(home.length() + 1);
		}
		return abs;
	}
}
