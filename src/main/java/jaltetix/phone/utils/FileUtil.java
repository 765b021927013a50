/*
 * Recursively deletes a directory tree, depth first, and reports whether the top directory itself
 * was removed.
 */
package jaltetix.phone.utils;

import java.io.File;

public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a folder with everything below it. Returns false when something could not be deleted.
	 */
	public static boolean deleteDirectory(File dir) {
		// listFiles() returns null when dir is not a directory or cannot be read. The method then
		// only tries dir.delete(), so a plain file passed in is deleted too.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// The results of child deletions are ignored. A child that stays behind keeps
					// dir non-empty, so the final delete returns false.
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return dir.delete();
	}
}
