/*
 * Deletes the path passed to execute on a background thread and hands File.delete's result to the
 * callback on the main thread.
 */
package com.mivorio.dev601399.app628826;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result there.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; the result is false when the file did not exist or could
		// not be deleted.
		return new File(paths[0]).delete();
	}

	@Override protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleteFinished(deleted);
	}
}
