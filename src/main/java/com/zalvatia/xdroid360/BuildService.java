package com.zalvatia.xdroid360;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Builds instances, as a foreground service holding a wake lock.
 *
 * <p>At most one build runs at a time; a start that arrives while one is running is dropped.
 */
public class BuildService extends Service {

	private static final int NOTIFICATION = 1;
	private static final String CHANNEL = "build";

	static final String ACTION_CANCEL = "com.zalvatia.xdroid360.CANCEL_BUILD";
	static final String EXTRA_ID = "id";

	/**
	 * Entries are never removed, so a finished build's status stays readable, with finished set,
	 * until the process ends.
	 */
	private static final Map<String, Status> statuses = new ConcurrentHashMap<>();

	/** The running build's id. Transient, not persisted. */
	private static volatile String runningId;

	/** Set between {@link #start} and the first {@code onStartCommand} for that id. */
	private static volatile String startingId;

	private RecipeRunner runner;
	private PowerManager.WakeLock wakeLock;
	/** The last start delivered; main thread only. */
	private int lastStartId;

	/** A build's progress, published for the launcher to read. */
	static final class Status {

		volatile String step = "";
		volatile String detail = "";
		volatile double overall;
		volatile boolean finished;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** The build's progress, or null if no build was started for this id. */
	static Status status(String id) {
		return statuses.get(id);
	}

	static boolean isRunning(String id) {
		return id.equals(runningId) || id.equals(startingId);
	}

	/** True while a build is running or starting. */
	static boolean busy() {
		return runningId != null || startingId != null;
	}

	/**
	 * startingId makes busy() and isRunning() report this build from this call on, before the
	 * service has received the intent.
	 */
	static void start(Context context, String id) {
		startingId = id; // set before the intent is delivered
		ContextCompat.startForegroundService(context,
				new Intent(context, BuildService.class).putExtra(EXTRA_ID, id));
	}

	static void cancel(Context context, String id) {
		context.startService(new Intent(context, BuildService.class)
				.setAction(ACTION_CANCEL)
				.putExtra(EXTRA_ID, id));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String id = intent != null ? intent.getStringExtra(EXTRA_ID) : null;

		// cancel is for the build that is running, and for that one only
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			RecipeRunner current = runner;
			// A cancel naming any id other than the running one is ignored, as is one that arrives
			// before the runner exists.
			if (current != null && id != null && id.equals(runningId))
				current.cancel();
			return START_NOT_STICKY;
		}

		if (id != null && runningId == null) {

			final BuildJob job = BuildJob.load(this, id);
			if (job == null) {
				// nothing to build
				startingId = null;
				stopSelf(startId);
				return START_NOT_STICKY;
			}

			createChannel();
			// A service started with startForegroundService has to call startForeground shortly
			// after, so this comes before any slow work.
			ServiceCompat.startForeground(this, NOTIFICATION,
					notification(job, getString(R.string.build_preparing), 0, true),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			// runningId is set before startingId is cleared so that busy() never reads both as
			// null in between.
			runningId = id;
			startingId = null;

			final Status status = new Status();
			statuses.put(id, status);

			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XDroid360:build");
			// 6 × 60 × 60 × 1000 = 21,600,000 ms; the lock is released in build's finally block,
			// or by this timeout.
			wakeLock.acquire(6L * 60 * 60 * 1000); // six hours at most

			// onStartCommand runs on the main thread, so the build goes to a thread of its own.
			new Thread(() -> build(job, status), "build " + id).start();
		}
		else {
			// A build is already running: start nothing. Clear a start that will not run,
			// and stop when nothing is being built.
			if (id != null && id.equals(startingId) && !id.equals(runningId)) {
				startingId = null;
			}
			if (runningId == null)
				stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void build(BuildJob job, Status status) {
		try {
			Recipe recipe = Toolchain.profile(this, job.profileId);
			if (recipe == null) {
				throw new Recipe.Failure("unknown_title", "no profile " + job.profileId
						+ " in this launcher");
			}
			String mismatch = Toolchain.mismatch(this, recipe);
			if (mismatch != null)
				throw new Recipe.Failure("profile_mismatch", mismatch);

			// a different stamp is a different build: start from a clean work tree
			if (!recipe.stamp().toString().equals(job.stamp.toString())) {
				Instance.deleteTree(job.work(this));
				job.stamp = recipe.stamp();
			}

			// A retried job clears the previous failure's fields before it is saved as running.
			job.state = BuildJob.RUNNING;
			job.failedStep = "";
			job.errorDetail = "";
			job.errorCode = "";
			job.save(this);

			Toolchain.unpack(this, recipe);

			runner = new RecipeRunner(this, job, recipe, (overall, step, detail) -> {
				status.step = step;
				status.detail = detail;
				status.overall = overall;

				// notify at most once a second
				final long now = System.currentTimeMillis();
				// lastNotified is touched only from the build thread; updates less than 1000 ms
				// apart change the status but not the notification.
				if (now - lastNotified > 1000) {
					lastNotified = now;
					notify(job, step + (detail.isEmpty() ? "" : " · " + detail), overall, true);
				}
			});
			runner.run();

			finish(job, recipe);
			job.state = BuildJob.DONE;
			job.save(this);
			notify(job, getString(R.string.build_done), 1, false);
		} catch (Recipe.Failure failure) {
			// A Failure with code "cancelled" is recorded as cancelled; every other code as
			// failed.
			job.state = "cancelled".equals(failure.code) ? BuildJob.CANCELLED : BuildJob.FAILED;
			job.errorCode = failure.code;
			job.errorDetail = String.valueOf(failure.getMessage());
			Log.w("XDroid360", "build " + job.id + " " + failure.code
					+ " at " + job.failedStep + ": " + failure.getMessage());
			// A failed save is only logged, so the build's own failure stays the one recorded and
			// notified.
			saveQuietly(job);
			// cancellation is the user's decision, not a failure to be notified about
			if (!BuildJob.CANCELLED.equals(job.state))
				notify(job, BuildErrors.text(this, failure.code), 0, false);
		} catch (IOException | RuntimeException e) {
			// a failure the recipe never classified
			job.state = BuildJob.FAILED;
			job.errorCode = "tool_failed";
			job.errorDetail = e.toString();
			Log.e("XDroid360", "build " + job.id, e);
			saveQuietly(job);
			notify(job, BuildErrors.text(this, job.errorCode), 0, false);
		} finally {
			status.finished = true;
			runner = null;
			// The rest runs on the main thread, as onStartCommand does, so a start that comes
			// after it keeps its own wake lock, foreground state and service.
			new Handler(Looper.getMainLooper()).post(() -> {
				// Clearing runningId lets the next start begin a build; status.finished is set first
				// so readers see the end.
				runningId = null;
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
				// a cancelled build's notification goes; any other result stays to be read
				ServiceCompat.stopForeground(this, BuildJob.CANCELLED.equals(job.state) ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
				// not stopped if a later start is on its way
				stopSelf(lastStartId);
			});
		}
	}

	/** Register the built instance, or on an update only record the new recipe stamp. */
	private void finish(BuildJob job, Recipe recipe) throws IOException {
		// An instance already carrying this job's id is an update: only its recipe stamp changes
		// and nothing new is created.
		for (Instance existing : Instance.list(this)) {
			if (existing.id.equals(job.id)) {
				try {
					existing.manifest.put("recipe", recipe.stamp());
				} catch (JSONException e) {
					throw new IOException(e);
				}
				existing.save();
				return;
			}
		}

		Instance fresh = Instance.built(this, job.id, job.titleId, recipe.title(), recipe.stamp());
		fresh.userdata().mkdirs();

		// start from the warmest shader cache another instance has
		Instance warmest = InstanceActions.warmestOther(Instance.list(this), fresh);
		if (warmest != null) {
			try {
				InstanceActions.copyShaderCache(warmest, fresh);
			} catch (IOException e) {
				Log.w("XDroid360", "shader cache from " + warmest.id + ": " + e);
			}
		}

		// A null or blank job name falls back to the recipe title; uniqueName then makes it
		// distinct among the listed instances.
		String name = job.name != null && !job.name.trim().isEmpty()
				? job.name.trim() : recipe.title();
		fresh.name = Instance.uniqueName(Instance.list(this), name);
		fresh.save();
	}

	private long lastNotified;

	private void saveQuietly(BuildJob job) {
		try {
			job.save(this);
		} catch (IOException e) {
			Log.w("XDroid360", "build.json of " + job.id + ": " + e);
		}
	}

	private void createChannel() {
		NotificationManager nm = getSystemService(NotificationManager.class);
		if (nm.getNotificationChannel(CHANNEL) == null) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.build_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	private Notification notification(BuildJob job, String text, double progress, boolean ongoing) {
		Intent open = new Intent(this, BuildActivity.class)
				.putExtra(BuildActivity.EXTRA_JOB, job.id)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(job.name)
				.setContentText(text)
				.setOnlyAlertOnce(true)
				.setOngoing(ongoing)
				.setContentIntent(PendingIntent.getActivity(this, job.id.hashCode(), open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		if (ongoing) {
			// Progress is a fraction scaled to 0..1000, e.g. 0.425 becomes 425.
			builder.setProgress(1000, (int) (progress * 1000), false);
			// The cancel intent uses request code 1 for every job, so FLAG_UPDATE_CURRENT leaves
			// it carrying the latest job id.
			PendingIntent cancel = PendingIntent.getService(this, 1,
					new Intent(this, BuildService.class).setAction(ACTION_CANCEL).putExtra(EXTRA_ID, job.id),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.addAction(0, getString(R.string.build_cancel), cancel);
		}
		return builder.build();
	}

	private void notify(BuildJob job, String text, double progress, boolean ongoing) {
		getSystemService(NotificationManager.class)
				.notify(NOTIFICATION, notification(job, text, progress, ongoing));
	}

	/**
	 * The newest build log, for the failure view. Walks subdirectories, since logs may sit
	 * below <code>build/logs</code>.
	 */
	static File newestLog(Context context, String id) {
		return newest(new File(BuildJob.internal(context, id), "build/logs"));
	}

	/**
	 * Directories are replaced by their newest file; an empty or unlistable directory gives null
	 * and is skipped, so the result is never a directory.
	 */
	private static File newest(File dir) {
		File[] entries = dir.listFiles();
		if (entries == null)
			return null;
		File best = null;
		for (File entry : entries) {
			if (entry.isDirectory())
				entry = newest(entry);
			if (entry != null && (best == null || entry.lastModified() > best.lastModified()))
				best = entry;
		}
		return best;
	}
}
