package com.melrolio.gameframework;

import com.melrolio.app.Application;
import com.melrolio.util.MelrolioResourceHelper;

import java.io.File;

/**
 * Resolves game resource paths against the cocos2d-x writable path.
 */
public class ResourceManager {
	public static File getFile(String path) {
		// A path with a leading slash is still joined under the writable path.
		return new File(MelrolioResourceHelper.getCocos2dxWriteablePath(Application.mApp), path);
	}
}
