package com.mivorio.dev127586.app330167;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener on the main thread whether the file is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface OnDeleteListener {
		void onDeleted(boolean success);
	}

	private final OnDeleteListener listener;

	public FileDeleteTask(OnDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
