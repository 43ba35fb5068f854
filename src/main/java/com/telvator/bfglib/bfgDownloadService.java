/*
 * Downloads one file per queued intent on the IntentService worker thread and can resume a partial
 * file with an HTTP Range request. onHandleIntent marks the file as in progress in bfgDownloadDb,
 * calls download, and stores COMPLETED or FAILED depending on the result. It then broadcasts
 * NOTIFY_ACTION with no extras, so receivers must read the outcome from the database.
 */
package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" extra into the app's files directory as "filename", recording it in
 * bfgDownloadDb under "component". With "resume" = "yes", a partly downloaded file is continued
 * from its current length. When done, the NOTIFY broadcast is sent.
 */
@Deprecated
public class bfgDownloadService extends IntentService
{
	private static final String TAG = bfgDownloadService.class.getSimpleName();
	public static final String NOTIFY_ACTION = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

	public bfgDownloadService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra("url");
		String filename = intent.getStringExtra("filename");
		// Only the exact string "yes" turns resume on; a missing extra or any other value
		// downloads the file from scratch.
		boolean resume = "yes".equals(intent.getStringExtra("resume"));

		bfgDownloadDb db = new bfgDownloadDb(getApplicationContext());
		db.open();
		db.addDownload(filename, intent.getStringExtra("component"));
		int status = download(url, new File(getFilesDir(), filename), resume)
				? bfgDownloadDb.DOWNLOAD_STATUS_COMPLETED : bfgDownloadDb.DOWNLOAD_STATUS_FAILED;
		db.setDownloadStatus(filename, status);
		db.close();

		// The broadcast is sent after the status is written and the database is closed, so a
		// receiver that queries bfgDownloadDb sees the final status.
		sendBroadcast(new Intent(NOTIFY_ACTION));
	}

	private boolean download(String url, File file, boolean resume)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// With resume off or no file yet, existing stays 0, no Range header is sent and the
			// file is truncated below; a 4096-byte partial file sends "bytes=4096-".
			long existing = (resume && file.exists()) ? file.length() : 0;
			if (existing > 0)
			{
				// This must be set before getResponseCode, which opens the connection.
				connection.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			int code = connection.getResponseCode();
			// 200 means the whole body and 206 means only the requested tail; any other code fails
			// without touching the file.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
			{
				bfgLog.w(TAG, "Download of " + url + " failed with HTTP " + code);
				return false;
			}
			// A server that ignores the range sends the whole file again.
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			return true;
		}
		catch (IOException e)
		{
			// A malformed URL (MalformedURLException is an IOException), network errors and write
			// failures all end here, and the partly written file is kept for a later resume.
			bfgLog.w(TAG, "Download of " + url + " failed", e);
			return false;
		}
		finally
		{
			if (connection != null)
			{
				// This runs on every path, including the early return on an HTTP failure.
				connection.disconnect();
			}
		}
	}
}
