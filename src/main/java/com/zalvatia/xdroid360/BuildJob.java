/*
 * Keeps one build's record as JSON in build.json inside the instance's internal folder, and
 * derives every folder from the job id. create makes a new job in the running state, save writes
 * it through a temporary file and a rename, and load reads it back with defaults for missing keys.
 * unfinished scans the instances folder for jobs not yet done, and delete removes the game folder
 * and then the internal one.
 */
package com.zalvatia.xdroid360;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One build of an instance: source file, how it was picked, recipe profile, name and state,
 * kept in {@code build.json} in the instance's internal folder.
 * <p>
 * States: {@link #RUNNING}, {@link #FAILED}, {@link #CANCELLED} and {@link #DONE}.
 */
final class BuildJob {

    private static final String TAG = "XDroid360";

    static final String RUNNING = "running";
    static final String FAILED = "failed";
    static final String CANCELLED = "cancelled";
    static final String DONE = "done";

    /**
     * "i" followed by the current epoch milliseconds; it also names the instance folders and
     * locates build.json.
     */
    final String id;

    /** {@link Recipe#profileId} of the recipe to build with. */
    String profileId;
    /** Source file to build from. */
    Uri source;
    /** How the source was picked. */
    String pick;
    /** Instance name. */
    String name;
    /** Title id of the game. */
    String titleId = "";

    /**
     * Starts as running, so a freshly saved job is already marked running when the service loads
     * it.
     */
    String state = RUNNING;
    /** Error code of the failure, turned into text by {@link BuildErrors}. */
    String errorCode = "";
    /** Extra detail about the failure. */
    String errorDetail = "";
    /** Name of the step that failed. */
    String failedStep = "";

    /** Stamp of the recipe the build was made with. */
    JSONObject stamp = new JSONObject();

    private BuildJob(String id) {
        this.id = id;
    }

    static BuildJob create(String profileId, Uri source, String pick, String name) {
        BuildJob job = new BuildJob("i" + System.currentTimeMillis());
        job.profileId = profileId;
        job.source = source;
        job.pick = pick;
        job.name = name;
        return job;
    }

    /** Internal folder of the instance: the parent of its library. */
    static File internal(Context context, String id) {
        // The internal folder is defined as the parent of the folder Instance.libraryFor returns
        // for this id.
        return Instance.libraryFor(context, id).getParentFile();
    }

    File internal(Context context) {
        return internal(context, id);
    }

    /** Build working directory. */
    File work(Context context) {
        return new File(internal(context), "build");
    }

    /** The {@code done} folder inside the internal folder. */
    File keptMarkers(Context context) {
        return new File(internal(context), "done");
    }

    /** The instance's folder under the instances root. */
    File gameRoot(Context context) {
        return new File(Instance.instancesRoot(context), id);
    }

    private static File file(Context context, String id) {
        // build.json lives in the internal folder, so deleting that folder also deletes the
        // record, and load then returns null.
        return new File(internal(context, id), "build.json");
    }

    /** Saves the state in {@code build.json} (through a temporary file + renaming). */
    void save(Context context) throws IOException {
        JSONObject object = new JSONObject();
        try {
            object.put("profile", profileId);
            object.put("source", source.toString());
            object.put("pick", pick);
            object.put("name", name);
            object.put("title_id", titleId);
            object.put("state", state);
            object.put("error_code", errorCode);
            object.put("error_detail", errorDetail);
            object.put("failed_step", failedStep);
            object.put("stamp", stamp);
        } catch (JSONException failure) {
            // The JSON exception is wrapped so callers handle a single IOException.
            throw new IOException(failure);
        }
        File target = file(context, id);
        // The result of mkdirs is ignored; a failure surfaces as an IOException from the write
        // below.
        target.getParentFile().mkdirs();
        // The data is written to a .tmp file and then renamed over build.json, so a reader does
        // not see a half-written file. If the rename fails, an IOException is thrown and the .tmp
        // file stays.
        File staging = new File(target.getPath() + ".tmp");
        Files.write(staging.toPath(), object.toString().getBytes(StandardCharsets.UTF_8));
        if (!staging.renameTo(target)) {
            throw new IOException("can't write " + target);
        }
    }

    static BuildJob load(Context context, String id) {
        File file = file(context, id);
        // A missing file returns null, which callers treat as no job.
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            BuildJob job = new BuildJob(id);
            job.profileId = object.optString("profile");
            job.source = Uri.parse(object.optString("source"));
            // Defaults: pick is "file", state is running, and the other strings are empty; a
            // missing stamp keeps the empty object.
            job.pick = object.optString("pick", "file");
            job.name = object.optString("name");
            job.titleId = object.optString("title_id");
            job.state = object.optString("state", RUNNING);
            job.errorCode = object.optString("error_code");
            job.errorDetail = object.optString("error_detail");
            job.failedStep = object.optString("failed_step");
            JSONObject stamp = object.optJSONObject("stamp");
            if (stamp != null) {
                job.stamp = stamp;
            }
            return job;
        } catch (IOException | JSONException failure) {
            // A corrupt file is logged and treated like a missing one.
            Log.w(TAG, "build.json of " + id + ": " + failure);
            return null;
        }
    }

    /** All builds that aren't done. */
    static List<BuildJob> unfinished(Context context) {
        List<BuildJob> jobs = new ArrayList<>();
        // Each subfolder name of files/instances is tried as a job id; folders without a loadable
        // build.json are skipped.
        File[] dirs = new File(context.getFilesDir(), "instances").listFiles();
        if (dirs == null) {
            return jobs;
        }
        // Sorted by name for a stable order; ids of equal length then come out in creation order.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            BuildJob job = BuildJob.load(context, dir.getName());
            if (job != null && !DONE.equals(job.state)) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    /** Deletes the instance's game folder and its internal folder. */
    void delete(Context context) {
        // The game folder goes first and the internal folder with build.json goes last, so the job
        // stays loadable until its record is removed.
        Instance.deleteTree(gameRoot(context));
        Instance.deleteTree(internal(context));
    }
}
