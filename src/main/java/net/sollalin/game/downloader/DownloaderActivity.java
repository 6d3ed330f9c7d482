/*
 * Makes sure the game data at a local path matches a wanted version, downloading it when not.
 * ensureDownloaded compares the path's version file with that version; if they differ, it passes
 * every setting to this activity by intent and finishes the caller. After the user agrees, run on
 * a worker thread fetches the config, checks free space, downloads and MD5-checks each file,
 * writes the version file last and starts the intent kept in next. Any failure asks again with a
 * retry button.
 */
package net.sollalin.game.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import net.sollalin.game.R;

// download.config has a line a file: "<path> <size> <md5>", the path relative to the config
public class DownloaderActivity extends Activity implements Runnable {
	/**
	 * volatile because cancel sets it on the UI thread while the download loop reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Byte counts for the whole job, written by the worker thread and read by showProgress.
	 */
	private long done, total, startTime;

	public static boolean ensureDownloaded(Activity activity, String request, String customText,
			String configUrl, String configVersion, String path, String userAgent) {
		// A missing version file falls through to the download, and so does an empty one, since
		// equals with the null from readLine is false.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, "version")))) {
			if (configVersion.equals(reader.readLine()))
				return true;
		} catch (IOException e) {
			// nothing downloaded yet
		}
		Intent intent = new Intent(activity, DownloaderActivity.class);
		intent.putExtra("request", request);
		intent.putExtra("customText", customText);
		intent.putExtra("configUrl", configUrl);
		intent.putExtra("version", configVersion);
		intent.putExtra("path", path);
		intent.putExtra("userAgent", userAgent);
		// next reopens the caller's own class, so it starts again once the data is in place.
		intent.putExtra("next", new Intent(activity, activity.getClass()));
		activity.startActivity(intent);
		activity.finish();
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.downloader);
		((TextView) findViewById(R.id.customText)).setText(getIntent().getStringExtra("customText"));
		ask(getIntent().getStringExtra("request"), R.string.download_activity_download);
	}

	private void ask(String message, int download) {
		// Not cancelable, so only the buttons close it: download or retry runs run on a new
		// thread, and quit finishes; fail reuses this with the retry label.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(download, (dialog, which) -> new Thread(this).start())
				.setNegativeButton(R.string.download_activity_quit, (dialog, which) -> finish()).show();
	}

	public void cancel(View v) {
		cancelled = true;
		finish();
	}

	public void run() {
		String path = getIntent().getStringExtra("path");
		try {
			URL configUrl = new URL(getIntent().getStringExtra("configUrl"));
			ByteArrayOutputStream config = new ByteArrayOutputStream();
			// total stays 0 while the config itself is fetched, which stops download from showing
			// progress for it; done is reset before the files.
			total = 0;
			download(configUrl, config);
			// Example: the config "a 3 0\n" trims to one line adding 3 to total; an empty config
			// yields one empty line whose missing size field throws, ending in the stopped dialog.
			String[] lines = config.toString().trim().split("\n");
			for (String line : lines)
				total += Long.parseLong(line.split(" ")[1]);
			new File(path).mkdirs();
			// Checked against the whole total even when files are already there, since every run
			// fetches all files again.
			if (new File(path).getUsableSpace() < total) {
				fail(R.string.download_activity_no_space_left);
				return;
			}

			done = 0;
			startTime = System.currentTimeMillis();
			for (String line : lines) {
				String[] entry = line.split(" ");
				File file = new File(path, entry[0]);
				// Entries may name subfolders, such as levels/level1.dat, which must exist before
				// the file is opened.
				file.getParentFile().mkdirs();
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// Resolving against the config URL makes entries relative to the config's folder;
				// the digest sees every byte as it is written, and download closes the file
				// stream.
				download(new URL(configUrl, entry[0]), new DigestOutputStream(new FileOutputStream(file), md5));
				show(R.id.progress, getString(R.string.download_activity_verifying));
				// %032x gives 32 lowercase hex digits with leading zeros, so an uppercase MD5 in
				// the config never matches; a mismatch leaves the written file on disk and goes to
				// the retry path.
				if (!String.format("%032x", new BigInteger(1, md5.digest())).equals(entry[2]))
					throw new IOException("Broken download: " + entry[0]);
			}

			// Written only after every file checks out, so a failed or cancelled run leaves no
			// matching version and the next start downloads again.
			try (FileWriter writer = new FileWriter(new File(path, "version"))) {
				writer.write(getIntent().getStringExtra("version"));
			}
			runOnUiThread(() -> {
				startActivity((Intent) getIntent().getParcelableExtra("next"));
				finish();
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A cancel makes the copy loop throw InterruptedIOException while the activity is
			// already finishing, so no retry dialog appears then.
			if (!cancelled)
				fail(R.string.download_activity_download_stopped);
		}
	}

	private void download(URL url, OutputStream out) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setRequestProperty("User-Agent", getIntent().getStringExtra("userAgent"));
		// Naming out in the try closes the caller's stream too, on success and on error alike.
		try (out; InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				if (cancelled)
					throw new InterruptedIOException();
				out.write(buffer, 0, n);
				done += n;
				if (total > 0)
					showProgress();
			}
		}
	}

	private void showProgress() {
		// Example: 1536 of 3072 bytes gives 50 percent and shows 1 of 3 KB; done * 100 is computed
		// in long.
		int percent = (int) (done * 100 / total);
		((ProgressBar) findViewById(R.id.progressBar)).setProgress(percent);
		show(R.id.progress, getString(R.string.download_activity_progress, percent, done / 1024, total / 1024));
		long elapsed = System.currentTimeMillis() - startTime;
		// The remaining time scales elapsed time by bytes left per byte done: 4000 ms for 1 MB
		// done with 3 MB left gives 12000 ms, shown as 00:12; during the first second the unknown
		// text is shown.
		String time = elapsed < 1000 ? getString(R.string.download_activity_time_remaining_unknown)
				: DateUtils.formatElapsedTime(elapsed * (total - done) / done / 1000);
		show(R.id.time_remaining, getString(R.string.download_activity_time_remaining, time));
	}

	private void show(int id, String text) {
		runOnUiThread(() -> ((TextView) findViewById(id)).setText(text));
	}

	private void fail(int message) {
		// The dialog's retry button reruns run from the config fetch.
		runOnUiThread(() -> ask(getString(message), R.string.download_activity_retry));
	}
}
