/*
 * Runs the whole build screen in two phases. Without a job id, it reads the picked file on a
 * background thread with GameSource.detect. It then shows a card with the space the build needs
 * next to the free space, and either refuses or offers a name field and a start button. Starting
 * saves a BuildJob and hands only its id to BuildService. From then on showJob reloads the job and
 * the service status, reposting itself every 300 ms while the build runs, and shows buttons for
 * the done, failed or stopped state. jobId is kept in the saved state, so polling picks up again
 * in onResume and stops in onPause.
 */
package com.zalvatia.xdroid360;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.IOException;

/**
 * Build screen: shows what a source file needs, lets the user name the instance, starts the
 * build in {@link BuildService} and follows its progress until it is done, failed or cancelled.
 */
public class BuildActivity extends AppCompatActivity {

    private static final String TAG = "XDroid360";

    /** Source file to build an instance from. */
    static final String EXTRA_URI = "uri";
    /** How the source was picked; passed on to {@link GameSource#detect}. */
    static final String EXTRA_PICK = "pick";
    /** Id of an already saved ({@link BuildJob#save}) build to follow. */
    static final String EXTRA_JOB = "job";

    /** Extra room, in MB, added to the internal space estimate for the toolchain. */
    private static final long TOOLCHAIN_MB = 200;
    /**
     * 1,048,576 bytes; the int product fits and widens to long wherever it multiplies a long.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Bound to the main looper: background threads post their UI updates here, and the poll loop
     * is scheduled through it.
     */
    private final Handler ui = new Handler(android.os.Looper.getMainLooper());

    private MaterialButton primary;
    private MaterialButton secondary;
    private MaterialButton log;

    private TextView title;
    private TextView details;
    private TextView step;
    private TextView message;
    private View nameLayout;
    private TextInputEditText name;
    private LinearProgressIndicator progress;

    /**
     * Null while the pre-launch card is shown; once set, the screen only follows this job through
     * showJob.
     */
    private String jobId;

    /**
     * Registered as a field initializer because the activity result API needs registration before
     * the activity is started.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // the build runs either way, only without notifications
            });

    /**
     * Each run calls showJob, which removes any pending copy of this runnable and posts it again
     * after 300 ms while the build is still running.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            showJob();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_build);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.build_title);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> finish());

        title = findViewById(R.id.title);
        details = findViewById(R.id.details);
        step = findViewById(R.id.step);
        message = findViewById(R.id.message);
        nameLayout = findViewById(R.id.name_layout);
        name = findViewById(R.id.name);
        progress = findViewById(R.id.progress);
        primary = findViewById(R.id.primary);
        secondary = findViewById(R.id.secondary);
        log = findViewById(R.id.log);
        log.setOnClickListener(view -> showLog());

        // Saved state wins over the intent, so after recreation the started job is followed
        // instead of detecting the file again; a null saved id sends the screen back to detection.
        jobId = bundle != null ? bundle.getString(EXTRA_JOB) : getIntent().getStringExtra(EXTRA_JOB);
        if (jobId == null) {
            detect(getIntent().getParcelableExtra(EXTRA_URI), getIntent().getStringExtra(EXTRA_PICK));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(EXTRA_JOB, jobId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the poll loop that onPause stopped, so no updates are posted while the screen
        // is in the background.
        if (jobId != null) {
            showJob();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(poll);
    }

    // ---- card: before launch ----

    private void detect(Uri uri, String pick) {
        // Without a source there is nothing to show, so the screen closes at once.
        if (uri == null) {
            finish();
            return;
        }
        title.setText(R.string.build_reading);
        progress.setIndeterminate(true);
        // Detection reads the file, so it runs off the main thread; both outcomes are posted back
        // to ui before any view is touched.
        new Thread(() -> {
            try {
                GameSource source = GameSource.detect(this, uri, pick);
                ui.post(() -> showCard(source));
            } catch (Recipe.Failure failure) {
                Log.w(TAG, "detect " + uri + ": " + failure.code + " " + failure.getMessage());
                ui.post(() -> showRefused(failure));
            }
        }, "detect").start();
    }

    /** The file can't be built: shows why, with only a close button. */
    private void showRefused(Recipe.Failure failure) {
        title.setText(R.string.build_cannot);
        progress.setVisibility(View.GONE);
        setMessage(BuildErrors.text(this, failure.code));
        button(primary, R.string.build_close, view -> finish());
    }

    private void showCard(GameSource source) {
        Recipe recipe = source.recipe;

        progress.setVisibility(View.GONE);
        title.setText(recipe.title());
        // The larger of the recipe's estimate and the measured game size, plus scratch space. For
        // example, game_mb 4000 and 4.5 GB measured gives 4.5 GB plus scratchBytes.
        long gameSize = Math.max(recipe.spaceMb("game_mb") * MB, source.gameBytes) + source.scratchBytes;
        // Work space is work_mb plus install_mb plus the 200 MB toolchain allowance. For example,
        // 1000 + 300 + 200 = 1500 MB.
        long workSize = (recipe.spaceMb("work_mb") + recipe.spaceMb("install_mb") + TOOLCHAIN_MB) * MB;
        // The two sizes are checked against different folders, the instances root and the internal
        // files folder, which may lie on different volumes.
        long gameFree = free(Instance.instancesRoot(this));
        long workFree = free(getFilesDir());
        details.setText(getString(R.string.build_details, source.titleId,
                Formatter.formatShortFileSize(this, gameSize),
                Formatter.formatShortFileSize(this, gameFree),
                Formatter.formatShortFileSize(this, workSize),
                Formatter.formatShortFileSize(this, workFree)));

        // Only an explicit false refuses; a null (unknown) version passes through to the next
        // checks.
        if (Boolean.FALSE.equals(source.supportedVersion)) {
            // this game version isn't supported by the recipe
            setMessage(BuildErrors.text(this, "unsupported_game_version"));
            button(primary, R.string.build_close, view -> finish());
            return;
        }
        // Without a matching toolchain the build can't run, so say so now
        String mismatch = Toolchain.present(this)
                ? Toolchain.mismatch(this, recipe) : "no toolchain";
        // A null mismatch means the toolchain fits the recipe; a missing toolchain yields a
        // non-null text, so both cases refuse here.
        if (mismatch != null) {
            Log.w(TAG, "can't build " + recipe.profileId + ": " + mismatch);
            setMessage(getString(R.string.build_no_toolchain));
            button(primary, R.string.build_close, view -> finish());
            return;
        }
        // Both volumes must fit. For example, 10 GB free for the game but 1 GB free against 1.5 GB
        // of work space refuses.
        boolean fits = gameFree >= gameSize && workFree >= workSize;

        if (!fits) {
            setMessage(BuildErrors.text(this, "not_enough_space"));
            button(primary, R.string.build_close, view -> finish());
            return;
        }
        nameLayout.setVisibility(View.VISIBLE);
        // Default name is the recipe title, made unique among the existing instances.
        name.setText(Instance.uniqueName(Instance.list(this), recipe.title()));
        step.setText(R.string.build_time);

        button(primary, R.string.build_start, view -> start(source));
        button(secondary, R.string.build_close, view -> finish());
    }

    private void start(GameSource source) {
        // Only one build runs at a time; this is checked before anything is saved, so a refusal
        // leaves no job behind.
        if (BuildService.busy()) {
            setMessage(getString(R.string.build_busy));
            return;
        }
        // A failure here is only logged and the build still starts.
        try {
            // keep read access to the file so the build service can open it later
            getContentResolver().takePersistableUriPermission(source.uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException failure) {
            Log.w(TAG, "no lasting access to " + source.uri + ": " + failure);
        }
        // A blank or missing name falls back to the recipe title.
        String chosenName = name.getText() != null ? name.getText().toString().trim() : "";
        BuildJob job = BuildJob.create(source.recipe.profileId, source.uri, source.pick,
                chosenName.isEmpty() ? source.recipe.title() : chosenName);
        job.titleId = source.titleId;
        job.stamp = source.recipe.stamp();
        // The job must be on disk first because BuildService gets only its id and loads it; a
        // failed save is reported as lack of space and nothing starts.
        try {
            job.save(this);
        } catch (java.io.IOException failure) {
            setMessage(BuildErrors.text(this, "not_enough_space"));
            return;
        }

        // The runtime notification permission exists from API 33; the request is asynchronous and
        // the build starts without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Set before showJob, which loads the job by this id.
        jobId = job.id;
        nameLayout.setVisibility(View.GONE);
        BuildService.start(this, job.id);
        showJob();
    }

    // ---- card: under construction and after ----

    private void showJob() {
        // Cleared first so each call leaves at most one pending poll.
        ui.removeCallbacks(poll);
        // Read before the job: the service saves a build's last state before it stops running it.
        boolean running = BuildService.isRunning(jobId);
        BuildJob job = BuildJob.load(this, jobId);
        // A missing or unreadable build.json, for example after a delete, closes the screen.
        if (job == null) {
            finish();
            return;
        }
        title.setText(job.name);
        details.setText("");
        // Every control is reset so each state below shows only its own buttons and text.
        hide(primary, secondary, log);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        BuildService.Status status = BuildService.status(job.id);
        // Counted as running if the service says so, or if its status is unfinished while the
        // saved state is still running.
        if (running
                || (status != null && !status.finished && BuildJob.RUNNING.equals(job.state))) {
            // Indeterminate until the overall fraction is above zero. The fraction is scaled by
            // 1000, so 0.42 becomes 420, the same scale the done state fills with 1000.
            progress.setIndeterminate(status == null || status.overall <= 0);
            if (status != null) {
                progress.setProgressCompat((int) (status.overall * 1000), true);
            }
            // Shows "step · detail", just the step when detail is empty, or the preparing text
            // before the service reports a step.
            step.setText(status != null && !status.step.isEmpty()
                    ? status.step + (status.detail.isEmpty() ? "" : " · " + status.detail)
                    : getString(R.string.build_preparing));
            button(secondary, R.string.build_cancel, view -> confirmCancel(job));
            ui.postDelayed(poll, 300);
            return;
        }

        progress.setIndeterminate(false);
        step.setText("");
        switch (job.state) {
            case BuildJob.DONE:
                progress.setProgressCompat(1000, false);
                step.setText(R.string.build_done);
                button(primary, R.string.build_done_button, view -> finish());
                break;
            case BuildJob.FAILED:
                progress.setVisibility(View.GONE);
                setMessage(BuildErrors.text(this, job.errorCode));
                button(primary, R.string.build_retry, view -> resume(job));
                button(secondary, R.string.build_delete, view -> confirmDelete(job));
                // The log button appears only when the service has a log file for this job.
                log.setVisibility(BuildService.newestLog(this, job.id) != null
                        ? View.VISIBLE : View.GONE);
                break;
            // Covers cancelled and any other state, including a job still saved as running with no
            // live service.
            default:
                // Cancelled or interrupted: offer to continue the build
                progress.setVisibility(View.GONE);
                setMessage(getString(BuildJob.CANCELLED.equals(job.state) ? R.string.build_cancelled
                        : R.string.build_interrupted));
                button(primary, R.string.build_continue, view -> resume(job));
                button(secondary, R.string.build_delete, view -> confirmDelete(job));
                break;
        }
    }

    private void resume(BuildJob job) {
        // If the service already runs this job, this only refreshes the view.
        if (BuildService.isRunning(job.id)) {
            showJob();
            return;
        }
        if (BuildService.busy()) {
            setMessage(getString(R.string.build_busy));
            return;
        }
        BuildService.start(this, job.id);
        // The screen switches to the running view only when this delayed poll fires.
        ui.postDelayed(poll, 300);
    }

    private void confirmCancel(BuildJob job) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.build_cancel_confirm)
                .setPositiveButton(R.string.build_cancel,
                        (dialogInterface, which) -> BuildService.cancel(this, job.id))
                .setNegativeButton(R.string.build_keep_going, null)
                .show();
    }

    private void confirmDelete(BuildJob job) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.build_delete_confirm)
                .setPositiveButton(R.string.build_delete, (dialogInterface, which) ->
                        new Thread(() -> {
                            job.delete(this);
                            ui.post(this::finish);
                        }, "delete build").start())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Shows the last lines of the newest build log. */
    private void showLog() {
        File newest = BuildService.newestLog(this, jobId);
        if (newest == null) {
            return;
        }
        String text;
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(newest, "r")) {
            // Reads at most the last 32 KB. For example, a 100,000-byte file starts at 67,232 and
            // reads 32,768 bytes, so the first line may be cut.
            long start = Math.max(0, file.length() - 32 * 1024);
            byte[] bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // On a read error, the exception text is shown instead of the log.
            text = failure.toString();
        }
        // Keep only the last 200 lines
        String[] lines = text.split("\n");
        StringBuilder tail = new StringBuilder();
        for (int index = Math.max(0, lines.length - 200); index < lines.length; index++) {
            tail.append(lines[index]).append('\n');
        }
        TextView view = new TextView(this);
        view.setTextIsSelectable(true);
        view.setTypeface(android.graphics.Typeface.MONOSPACE);
        view.setTextSize(11);
        // 16 dp converted to pixels for the current screen density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(tail);
        android.widget.ScrollView scroller = new android.widget.ScrollView(this);
        scroller.addView(view);
        new MaterialAlertDialogBuilder(this)
                .setTitle(newest.getName())
                .setView(scroller)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the label and action and makes the button visible, undoing an earlier hide.
     */
    private static void button(MaterialButton button, int label, View.OnClickListener action) {
        button.setText(label);
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }

    private static void hide(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /** Free space on the volume of the nearest existing folder on the given path. */
    private static long free(File anywhere) {
        // Walks up to the nearest existing folder, since the target folder may not exist yet; with
        // no existing ancestor it returns 0, which makes the space check fail.
        File dir = anywhere;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
    }
}
