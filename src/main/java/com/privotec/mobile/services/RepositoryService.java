package com.privotec.mobile.services;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The game's content ships in the assets; a file is copied out to the app's files dir on first use
 * so that it can be read by path.
 */
@Singleton
public class RepositoryService {
	private static final String TAG = RepositoryService.class.getSimpleName();

	@Inject private Context mContext;

	/**
	 * Returns the full path of the content file name, or null when there is no such file.
	 */
	public String resolveFilename(String name) {
		File file = new File(mContext.getFilesDir(), name);
		if (!file.exists()) {
			try (InputStream in = mContext.getAssets().open(name)) {
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "no content file " + name);
				return null;
			}
		}
		return file.getPath();
	}
}
