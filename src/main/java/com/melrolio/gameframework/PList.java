package com.melrolio.gameframework;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A property list whose root holds one dictionary, filled by a binary loader of the subclass.
 */
public abstract class PList {
	public enum SourceType {
		NATIVE
	}

	final ArrayList<HashMap<String, Object>> root = new ArrayList<HashMap<String, Object>>();
	private SourceType sourceType;
	private String sourceDir;

	public HashMap<String, Object> getDict() {
		// Throws IndexOutOfBoundsException before any load or after reset.
		return root.get(0);
	}

	abstract void loadBinaryImpl(byte[] data) throws Exception;

	void reset() {
		root.clear();
	}

	SourceType getSourceType() {
		return sourceType;
	}

	/**
	 * The folder of the loaded file; the files it names are looked up there.
	 */
	String getSourceDir() {
		return sourceDir;
	}

	/**
	 * Loads a binary plist through GameFramework.loadResource.
	 */
	public void loadBinary(String path) throws Exception {
		byte[] data = GameFramework.loadResource(path);
		// Checked before reset, so a missing file leaves the previously loaded dict in place.
		if (data == null) {
			throw new FileNotFoundException(path);
		}
		reset();
		sourceType = SourceType.NATIVE;
		int slash = path.lastIndexOf('/');
		// "a/b/c.plist" gives "a/b", a bare "c.plist" gives ".", and "/c.plist" gives the empty
		// string.
		sourceDir = (slash < 0) ? "." : path.substring(0, slash);
		loadBinaryImpl(data);
	}
}
