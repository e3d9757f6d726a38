/*
 * Builds a game library by walking the JSON steps of a recipe over a work directory. The steps
 * extract the game from a disc image or STFS packages, run toolchain executables, compile many
 * inputs in parallel, write files and check hashes, and the linked library is then moved into the
 * instance. run() drives the whole build: it invalidates markers, then for each step checks its
 * marker, calls runStep (which dispatches on "kind") and writes the marker, and finally calls
 * install(). Paths and arguments pass through Recipe.Vars, filled in the constructor. The
 * cancelled flag and the running process list are shared between the caller's thread, the compile
 * pool and exec. The inputs and objects maps that planObjects fills must be ready before each()
 * and before later steps build their commands.
 */
package com.zalvatia.xdroid360;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a recipe's steps in order. Each finished step leaves a marker file,
 * so a later run resumes where the last one stopped. Cancel sets a flag and
 * destroys the running processes.
 */
final class RecipeRunner {
    /**
     * Gets the overall fraction (capped at 1 by report), the current step label and a short
     * message such as "120 MB / 4096 MB"; during an "each" step it is called from pool threads.
     */
    interface Listener { void onProgress(double fraction, String phase, String message); }

    // Time after a worker starts before the next one may be admitted on memory grounds
    private static final long ADMIT_SETTLE_MS = 2000L;

    private final Context context;
    private final BuildJob job;
    private final Recipe recipe;
    private final Listener listener;

    /**
     * Read by every loop and progress callback; the callbacks return its negation, so once it is
     * set they answer false to the code that calls them.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * A synchronized list, so any iteration must hold its lock, as cancel and cancelProcesses do;
     * exec adds each child and removes it in a finally.
     */
    private final List<Process> running = Collections.synchronizedList(new ArrayList<>());
    /**
     * Substitution table for ${NAME} references; the constructor puts the built-in names first and
     * the recipe's own "vars" after them.
     */
    private final Recipe.Vars vars = new Recipe.Vars();
    private final File work;
    private final File logs;
    /**
     * Fixed at construction; caps the pool size and the workers admitted at once in each(), and is
     * exported as ${JOBS}.
     */
    private final int jobs;

    RecipeRunner(Context context, BuildJob job, Recipe recipe, Listener listener) {
        this.context = context;
        this.job = job;
        this.recipe = recipe;
        this.listener = listener;
        this.work = job.work(context);
        this.logs = new File(work, "logs");
        this.jobs = jobs(recipe);
        // Built-in variables every step can reference, all resolved to absolute paths of this job
        // and profile.
        vars.put("TOOLS", Toolchain.tools(context).getPath());
        vars.put("KIT", Toolchain.kitDir(context).getPath());
        vars.put("PROFILE", Toolchain.profileDir(context, recipe.profileId).getPath());
        vars.put("GAME", job.gameRoot(context).getPath());
        vars.put("WORK", work.getPath());
        vars.put("INSTANCE", job.internal(context).getPath());
        vars.put("JOBS", String.valueOf(jobs));
        vars.putAll(recipe.json.optJSONObject("vars"));
    }

    /**
     * The flag is set before the processes are killed, so exec refuses to start new ones and the
     * failure in run reads as "cancelled". A killed child closes its output, which ends exec's
     * read loop.
     */
    void cancel() {
        cancelled.set(true);
        synchronized (running) {
            for (Process p : running) p.destroyForcibly();
        }
    }

    void run() throws Recipe.Failure {
        // Steps run in array order; a step without "weight" counts as 1.
        JSONArray steps = recipe.json.optJSONArray("steps");

        for (int i = 0; i < steps.length(); i++) {
            // Negative weights count as 0. For example, weights 2, absent and 0 give a total of 3,
            // and finishing the first step reports 2/3.
            weightTotal += Math.max(0, steps.optJSONObject(i).optDouble("weight", 1));
        }
        // A total of 1 when all weights are zero keeps report from dividing by zero.
        if (weightTotal <= 0) weightTotal = 1;

        // keepForUpdate writes this file after a successful install. If it matches, the kept
        // markers and objects of the earlier steps are reused; if it differs, the whole work tree
        // goes.
        File fingerprint = new File(work, "update.fingerprint");
        if (fingerprint.isFile()) {
            try {
                String old = new String(Files.readAllBytes(fingerprint.toPath()), StandardCharsets.UTF_8);
                if (!old.equals(fingerprint())) {
                    // The game-code inputs changed: restart everything
                    // rather than produce a broken mix.
                    Log.i("XDroid360", "update: the profile's game-code inputs changed, building all again");
                    Instance.deleteTree(work);
                }
            } catch (IOException e) {
                // An unreadable fingerprint is treated the same as a changed one.
                Instance.deleteTree(work);   // restart to be safe
            }
        }

        // From the first step that references the profile's include or lib tree onward, markers
        // are dropped, so those steps rerun every time. Steps marked keeps_game are spared. If
        // step 3 is that first one, steps 0 to 2 can resume and steps 3 onward rebuild.
        int keptFrom = firstProfileStep();
        for (int i = keptFrom; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (!step.optBoolean("keeps_game", false)) Instance.deleteTree(marker(step));
        }
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            // A step flagged "rerun" loses its marker on every run, wherever it sits.
            if (step.optBoolean("rerun", false)) Instance.deleteTree(marker(step));
        }

        // tmp becomes TMPDIR for every tool in exec; logs holds one log per step or per compiled
        // source.
        new File(work, "tmp").mkdirs();
        logs.mkdirs();

        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            String id = step.optString("id");
            // A step without a "label" keeps the previous phase name.
            stepLabel = step.optString("label", stepLabel);
            // Clamped in the same way as in the total, so weightDone can never exceed weightTotal
            // through a negative weight.
            double weight = Math.max(0, step.optDouble("weight", 1));
            try {
                // The object list is planned even for a finished step,
                // since later steps (the link) use it.
                if ("each".equals(step.optString("kind"))) planObjects(step);
                // A present marker skips the step entirely. A step whose "when" does not apply
                // gets no marker, so its condition is checked again on the next run.
                if (!marker(step).isFile()) {
                    if (applies(step)) {
                        // Directories listed under "creates" are made before the step runs, after
                        // variable substitution.
                        for (String dir : strings(step.optJSONArray("creates"))) {
                            new File(vars.text(dir)).mkdirs();
                        }
                        runStep(step, weight);
                        // Written only after runStep returns normally, so a failed or cancelled
                        // step has no marker and runs again next time.
                        writeMarker(step);
                    }
                }
            } catch (Recipe.Failure failure) {
                // Recorded for every failure, including a cancel, before the code is chosen.
                job.failedStep = id;
                // A cancelled build can fail in several specific ways on the
                // way to ending; it must read as what it is.
                if ("cancelled".equals(failure.code) || cancelled.get())
                    throw new Recipe.Failure("cancelled", "");
                String message = step.optString("message");
                // A step's own "message" code replaces the failure code, with the original message
                // kept as detail. A full disk is the exception and keeps "not_enough_space".
                if (Recipe.isCode(message) && !"not_enough_space".equals(failure.code))
                    throw new Recipe.Failure(message, failure.getMessage());
                throw failure;
            } catch (IOException e) {
                job.failedStep = id;
                if (cancelled.get()) throw new Recipe.Failure("cancelled", "");
                // The error text is searched for an out-of-space condition; otherwise the failure
                // takes the step's default code.
                throw new Recipe.Failure(noSpace(e) ? "not_enough_space" : defaultCode(step),
                        e.toString());
            }
            // Skipped and not-applicable steps still add their weight, so the bar jumps past them;
            // report(0, "") publishes the new total.
            weightDone += weight;
            report(0, "");
        }

        // Reached only when every step has finished or been skipped.
        install();
    }

    private void runStep(JSONObject step, double share) throws Recipe.Failure, IOException {
        // "write" and "verify" get no share because they report no progress of their own. Any
        // other kind fails as tool_failed.
        switch (step.optString("kind")) {
            case "extract":
                extract(step, share);
                return;
            case "run":
                runTool(step, share);
                return;
            case "each":
                each(step, share);
                return;
            case "write":
                write(step);
                return;
            case "verify":
                verify(step);
                return;
        }
        throw new Recipe.Failure("tool_failed", "unknown step kind " + step.optString("kind"));
    }

    // Extracts the game from a disc image (xiso) or from STFS packages.
    private void extract(JSONObject step, double share) throws Recipe.Failure, IOException {
        // The target defaults to ${GAME}. The .source directory beneath it stages inflated copies
        // and is removed only when extraction returns normally.
        File root = new File(vars.text(step.optString("to", "${GAME}")));
        File scratch = new File(root, ".source");
        // Detected afresh on every extract step, from the job's source and pick.
        GameSource source = GameSource.detect(context, job.source, job.pick);
        // A step that names no format takes the source's.
        String format = step.optString("format", source.format);
        if ("xiso".equals(format)) {
            if (source.zipped) {
                extractZippedIso(source, root, scratch, share);
            } else {
                extractIso(source, root, share);
            }
        } else if ("stfs".equals(format)) {
            extractPackages(step, source, root, scratch, share);
        } else {
            throw new Recipe.Failure("extract_failed", "unknown format " + format);
        }
        // Drop the staging copies
        Instance.deleteTree(scratch);
    }

    private void extractIso(GameSource source, File root, double share)
            throws Recipe.Failure, IOException {
        // The image is read in place through a file descriptor, and its files land in root/game.
        // The share is in weight units: with weight 4 and 1 GB of 2 GB written, the callback adds
        // 2 to weightDone.
        try (ParcelFileDescriptor pfd = GameSource.open(context, source.uri);
             FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
             FileChannel channel = fis.getChannel()) {
            new Xiso(channel).extract(new File(root, "game"),
                    (written, total) -> {
                report(total > 0 ? share * written / total : 0,
                        mb(written) + " / " + mb(total));
                return !cancelled.get();
            });
        }
    }

    // Inflates the disc image from the zip into scratch, checks its
    // default.xex against the profile's title ids and hashes and extracts it.
    private void extractZippedIso(GameSource source, File root, File scratch, double share)
            throws Recipe.Failure, IOException {
        // The full image is inflated here first, so the device needs room for the image and for
        // its extracted files at the same time.
        File iso = new File(scratch, "game.iso");
        try (ZipSource zip = ZipSource.open(context, source.uri)) {
            ZipEntry entry = zip.entry(source.zipIso);
            if (entry == null) {   // gone since the source was detected
                throw new Recipe.Failure("source_unreadable",
                        "no " + source.zipIso + " in the zip any more");
            }
            // The inflate and the extract each take half of the step's share.
            long unit = Math.max(1, entry.getSize()) * 2;
            zip.inflate(entry, iso, (done, ofTotal) -> {
                report(share * done / unit, mb(done) + " / " + mb(entry.getSize()));
                return !cancelled.get();
            });
            try (FileInputStream fis = new FileInputStream(iso);
                 FileChannel channel = fis.getChannel()) {
                Xiso xiso = new Xiso(channel);
                Xiso.Entry main = xiso.find("default.xex");
                // A null array means the profile accepts any version of default.xex.
                JSONArray hashes = GameSource.xexHashes(recipe);
                if (main == null) {
                    throw new Recipe.Failure("unknown_title",
                            "the disc image has no default.xex");
                }
                // Detection took the profile without reading the zipped image: this is its first
                // read, so a title the profile doesn't read stops here.
                String titleId = Xiso.xexTitleId(xiso.head(main, 0x10000));
                if (!recipe.titleIds().contains(titleId)) {
                    throw new Recipe.Failure("unknown_title",
                            "the disc image is title " + titleId + ", not one this profile reads");
                }
                // Hashes are compared case-insensitively with the file's lowercase SHA-256 hex.
                if (hashes != null && !contains(hashes, xiso.sha256(main))) {
                    throw new Recipe.Failure("unsupported_game_version",
                            "default.xex isn't one the profile accepts");
                }
                // Runs only after both checks pass, so a rejected image leaves nothing under
                // root/game.
                xiso.extract(new File(root, "game"), (done, total) -> {
                    // The second half, after the inflated entry.
                    report(share * (entry.getSize() + (double) done / Math.max(1, total)
                            * entry.getSize()) / unit, mb(done) + " / " + mb(total));
                    return !cancelled.get();
                });
            }
        }
    }

    private void extractPackages(JSONObject step, GameSource source, File root, File scratch,
                                 double share) throws Recipe.Failure, IOException {
        if (!StfsExtractor.available()) {
            throw new Recipe.Failure("extract_failed", "no STFS extractor in this launcher");
        }
        // A fixed order, so the per-package markers of a resumed build
        // refer to the same packages.
        List<GameSource.Package> packages = new ArrayList<>(source.packages);
        // Sorted by key; the index i then names the per-package marker.
        packages.sort((a, b) -> a.key().compareTo(b.key()));
        long size = 0;
        for (GameSource.Package p : packages) size += p.size;
        // When zipped, every package counts twice, once for its inflate and once for its extract.
        long total = Math.max(1, size) * (source.zipped ? 2 : 1);
        long done = 0;
        // One zip handle serves every package and is closed in the outer finally.
        ZipSource zip = source.zipped ? ZipSource.open(context, source.uri) : null;
        try {
            for (int i = 0; i < packages.size(); i++) {
                GameSource.Package pkg = packages.get(i);
                // A per-package marker named "<step id>.<index>", kept in the job's kept-markers
                // directory rather than under work/done.
                File extracted = new File(job.keptMarkers(context),
                        step.optString("id") + "." + i);
                if (extracted.isFile()) {   // got it already
                    done += pkg.size;
                    continue;
                }
                // Bytes already accounted for, doubled when zipped. With zipped packages of 100
                // and 200 MB the total is 600: the second package inflates over 200..400 and
                // extracts over 400..600.
                long base = done * (source.zipped ? 2 : 1);
                File inflated = null;   // inflated copy when it comes from a zip
                try {
                    if (zip != null) {
                        ZipEntry entry = zip.entry(pkg.entry);
                        if (entry == null) {
                            throw new Recipe.Failure("source_unreadable",
                                    "no " + pkg.entry + " in the zip any more");
                        }
                        inflated = new File(scratch, i + ".stfs");
                        zip.inflate(entry, inflated, (n, ofTotal) -> {
                            report(share * (base + n) / total, mb(base + n) + " / " + mb(total));
                            return !cancelled.get();
                        });
                    }
                    // After an inflate, the extraction's progress follows
                    // the inflated bytes.
                    long progressBase = base + (zip != null ? pkg.size : 0);
                    try (ParcelFileDescriptor pfd =
                                 inflated != null
                                         ? ParcelFileDescriptor.open(inflated, ParcelFileDescriptor.MODE_READ_ONLY)
                                         : GameSource.open(context, pkg.uri)) {
                        // Extracts straight into root. The callback's boolean lets the extractor
                        // stop once the build is cancelled.
                        int code = StfsExtractor.nativeExtract(
                                pfd.getFd(), root.getPath(), (written, ofTotal) -> {
                                    report(share * (progressBase + written) / total,
                                            mb(progressBase + written) + " / " + mb(total));
                                    return !cancelled.get();
                                });
                        if (code != 0) {
                            // A nonzero code indexes StfsExtractor.ERRORS for its failure code; a
                            // code past the table's end becomes extract_failed.
                            String errCode =
                                    code < StfsExtractor.ERRORS.length
                                            ? StfsExtractor.ERRORS[code]
                                            : "extract_failed";
                            throw new Recipe.Failure(errCode,
                                    "STFS package " + pkg.key() + ": code " + code);
                        }
                    }
                    // The copy is removed before the marker is written, so the scratch space holds
                    // at most one inflated package at a time.
                    if (inflated != null) inflated.delete();   // free the space per package
                    touch(extracted);
                } finally {
                    done += pkg.size;
                }
            }
        } finally {
            if (zip != null) zip.close();
        }
    }

    /**
     * Case-insensitive, so upper- and lowercase hex in the profile both match the lowercase
     * digest.
     */
    private static boolean contains(JSONArray hashes, String sha256) {
        for (int i = 0; i < hashes.length(); i++) {
            if (hashes.optString(i).equalsIgnoreCase(sha256)) return true;
        }
        return false;
    }

    private void runTool(JSONObject step, double share) throws Recipe.Failure, IOException {
        List<String> command = command(step, step.optJSONArray("args"), null);
        // Relative tool paths resolve against "cwd" after substitution, or against the work
        // directory.
        File cwd = step.has("cwd") ? new File(vars.text(step.optString("cwd"))) : work;
        // The optional "progress" regex is matched against each output line with find(), not
        // against the whole line.
        Pattern progress = step.has("progress") ? Pattern.compile(step.optString("progress")) : null;

        // The log is named after the step id and is overwritten on each run.
        int exit = exec(command, cwd, new File(logs, step.optString("id") + ".log"), line -> {
            if (progress == null) return;
            Matcher matcher = progress.matcher(line);
            if (!matcher.find()) return;
            try {
                // Two groups: a count and its total; one group: a percentage.
                double percent = matcher.groupCount() >= 2
                        ? 100.0 * Double.parseDouble(matcher.group(1))
                        / Math.max(1.0, Double.parseDouble(matcher.group(2)))
                        : Double.parseDouble(matcher.group(1));
                // For example, groups "37" and "200" give 18.5%, and a single group "42" gives
                // 42%. A zero total is treated as 1, so "5/0" gives 500, which the clamp turns
                // into 100.
                percent = Math.min(100, Math.max(0, percent));
                report(share * percent / 100, String.format(Locale.ROOT, "%.0f%%", percent));
            } catch (NumberFormatException ignored) {
            }
        });
        // The exit code alone decides success; the log keeps the output for diagnosis.
        if (exit != 0) {
            throw new Recipe.Failure(defaultCode(step),
                    step.optString("id") + " exited with " + exit);
        }
    }

    // Works out an "each" step's inputs and the objects they become.
    private void planObjects(JSONObject step) throws Recipe.Failure {
        // Sources are the glob's matches, sorted by name, followed by any "plus" paths in their
        // listed order. The plus paths are not checked for existence here.
        JSONObject inputs = step.optJSONObject("inputs");
        List<File> sources = new ArrayList<>();
        if (inputs != null && inputs.has("glob")) {
            sources.addAll(glob(vars.text(inputs.optString("glob"))));
        }
        if (inputs != null) {
            for (String path : strings(inputs.optJSONArray("plus"))) {
                sources.add(new File(vars.text(path)));
            }
        }

        File dir = objectsDir(step);
        List<String> objects = new ArrayList<>();
        // Finished objects are reused only once their step's marker says
        // it is finished; until then the directory is not to be believed.
        File[] found = marker(step).isFile()
                ? dir.listFiles((d, name) -> name.endsWith(".o")) : null;
        // When the step is finished, the actual .o files on disk, sorted by path, become the
        // object list; otherwise the names are predicted from the sources.
        if (found != null && found.length > 0) {
            Arrays.sort(found);
            for (File o : found) objects.add(o.getPath());
        } else {
            for (File source : sources) objects.add(new File(dir, objectName(source)).getPath());
        }
        // Both maps are keyed by step id. each() reads inputs, and command() hands objects to
        // vars.args for later steps such as the link.
        this.inputs.put(step.optString("id"), sources);
        this.objects.put(step.optString("id"), objects);
    }

    private void each(JSONObject step, double share) throws Recipe.Failure, IOException {
        // Each source becomes one tool run writing one object. Costs weight the progress, and the
        // admission loop limits how many run at once.
        String id = step.optString("id");
        // A copy, so the longest_first sort leaves the planned list untouched.
        List<File> sources = new ArrayList<>(inputs.get(id));
        File objectsDir = objectsDir(step);
        objectsDir.mkdirs();
        File stepLogs = new File(logs, id);
        stepLogs.mkdirs();

        // Costs up front, from the hints and the names we already have,
        // so that the progress bar knows the shape of the work and the
        // schedule knows what is heavy.
        JSONObject hints = step.optJSONObject("cost_hints");
        // Each source costs 1 unless "cost_hints" names its file name. With hints {"big.cpp": 5}
        // and three sources, totalCost is 7.
        Map<File, Double> costOf = new HashMap<>();
        double totalCost = 0;
        for (File source : sources) {
            double cost = 1;
            if (hints != null && hints.has(source.getName())) {
                cost = hints.optDouble(source.getName(), 1);
            }
            costOf.put(source, cost);
            totalCost += cost;
        }
        if ("longest_first".equals(step.optString("schedule"))) {
            // Sorted by cost descending, then by file size descending for equal costs.
            sources.sort((a, b) -> {
                int c = Double.compare(costOf.get(b), costOf.get(a));
                return c != 0 ? c : Long.compare(b.length(), a.length());
            });
        }

        final AtomicLong done = new AtomicLong();
        final double[] doneCost = {0};
        List<File> todo = new ArrayList<>();
        for (File source : sources) {
            // An object left from an interrupted run counts as done, with its cost, and is not
            // rebuilt.
            if (new File(objectsDir, objectName(source)).isFile()) {   // object survived
                done.incrementAndGet();
                doneCost[0] += costOf.get(source);
            } else {
                todo.add(source);
            }
        }
        final int total = sources.size();
        final double finalTotalCost = totalCost;
        // "continue" lets the remaining sources build after a failure; any other value, including
        // the default "stop", halts admission and kills siblings.
        boolean keepGoing = "continue".equals(step.optString("fail", "stop"));
        final boolean abortOnError = !keepGoing;

        final AtomicReference<Recipe.Failure> firstError = new AtomicReference<>();
        // The pool never has more threads than workers to run: at least 1 and at most jobs.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(jobs, Math.max(1, todo.size()))));
        List<Future<?>> futures = new ArrayList<>();
        // Memory-gated admission: the next worker starts only when none is
        // running, or when fewer than jobs run, the last start has settled
        // and the available memory covers the estimate plus the reserve.
        final AtomicInteger active = new AtomicInteger();
        long lastStart = 0;
        for (File source : todo) {
            long est = estimateMb(source);
            // Polls every 250 ms. With jobs = 4, reserve 1024 MB and an estimate of 600 MB, a
            // further worker starts only 2 s after the last start and with at least 1624 MB
            // available. A worker always starts when none is active, whatever the memory.
            while (true) {
                if (cancelled.get()) break;
                if (!keepGoing && firstError.get() != null) break;
                long settling = System.currentTimeMillis() - lastStart;
                int inFlight = active.get();
                if (inFlight == 0 || inFlight < jobs
                        && settling >= ADMIT_SETTLE_MS
                        && memAvailableMb() - reserveMb() >= est) break;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    cancel();    // stops the running processes
                    break;
                }
            }
            // Leaving here stops submitting; workers already submitted run to the end.
            if (cancelled.get() || !keepGoing && firstError.get() != null) break;
            // Counted before submit, so the admission loop sees the new worker at once; the
            // worker's finally decrements it.
            active.incrementAndGet();
            lastStart = System.currentTimeMillis();
            futures.add(pool.submit(() -> {
                try {
                    // Checked again, since a task may start after a cancel or a first error.
                    if (cancelled.get() || abortOnError && firstError.get() != null) return;
                    File fin = new File(objectsDir, objectName(source));
                    File partial = new File(fin.getPath() + ".tmp");   // renamed to fin once complete
                    Map<String, String> names = new HashMap<>();
                    names.put("IN", source.getPath());
                    names.put("OBJ", partial.getPath());
                    try {
                        // ${IN} and ${OBJ} name this source and its temporary object; each source
                        // gets its own log in the step's log directory.
                        int exit = exec(command(step, step.optJSONArray("args"), names),
                                work, new File(stepLogs, source.getName() + ".log"), null);
                        // Zero exit is not enough: the object must exist too.
                        if (exit == 0 && partial.isFile()) {
                            if (!partial.renameTo(fin)) {
                                throw new IOException("can't rename " + partial);
                            }
                            // The lock pairs the cost sum with the count, so each report sees both
                            // values after the same update. With totalCost 7, finishing big.cpp
                            // reports share×5/7.
                            synchronized (doneCost) {
                                doneCost[0] += costOf.get(source);
                                long finished = done.incrementAndGet();
                                // When every cost is zero, progress falls back to the share of
                                // finished sources.
                                report(share * (finalTotalCost > 0 ? doneCost[0] / finalTotalCost
                                        : (double) finished / total), finished + " / " + total);
                            }
                        } else {
                            partial.delete();
                            if (!cancelled.get()) {
                                // Only the first error is kept. It is not recorded during a
                                // cancel, so killed workers do not hide the cancel.
                                firstError.compareAndSet(null, new Recipe.Failure(
                                        defaultCode(step), source.getName() + " exited with " + exit));
                                // Kills the running siblings without setting the cancelled flag,
                                // so run still reports this compile failure and not "cancelled".
                                if (abortOnError) cancelProcesses();
                            }
                        }
                    } catch (Recipe.Failure failure) {
                        firstError.compareAndSet(null, failure);
                    } catch (IOException e) {
                        // A failed rename or another I/O error becomes the step failure, checked
                        // for a full disk first.
                        firstError.compareAndSet(null, new Recipe.Failure(
                                noSpace(e) ? "not_enough_space" : defaultCode(step), e.toString()));
                    }
                } finally {
                    active.decrementAndGet();
                }
            }));
        }

        pool.shutdown();
        try {
            // Waits for every submitted worker; awaitTermination then gives the pool up to a
            // minute to end.
            for (Future<?> f : futures) f.get();
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException e) {
            // Interruption, or an unchecked exception thrown inside a worker, cancels the whole
            // build.
            cancel();
            throw new Recipe.Failure("cancelled", e.toString());
        } finally {
            // Removes the partial objects of killed or failed workers, so a resumed run never sees
            // a .tmp.
            File[] rubble = objectsDir.listFiles((d, name) -> name.endsWith(".tmp"));
            if (rubble != null) for (File f : rubble) f.delete();
        }
        // A cancel takes precedence over a recorded compile error.
        if (cancelled.get()) throw new Recipe.Failure("cancelled", "");
        if (firstError.get() != null) throw firstError.get();
    }

    private void write(JSONObject step) throws Recipe.Failure, IOException {
        // The content comes from the "from" file or from "text". Either way variables inside it
        // are substituted, parent directories are created and any existing file is overwritten.
        File out = new File(vars.text(step.optString("path")));
        String content;
        if (step.has("from")) {
            File source = new File(vars.text(step.optString("from")));
            content = vars.text(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
        } else {
            content = vars.text(step.optString("text"));
        }
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void verify(JSONObject step) throws Recipe.Failure, IOException {
        // "files" maps each path to its accepted SHA-256 digests. A missing file, or a digest not
        // in the list, fails with the step's code, profile_mismatch by default. An empty list
        // rejects every file.
        JSONObject files = step.optJSONObject("files");
        if (files == null) return;
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String path = keys.next();
            File file = new File(vars.text(path));
            if (!file.isFile()) {
                throw new Recipe.Failure(defaultCode(step), file + " is missing");
            }
            String digest = sha256(file);
            boolean accepted = false;
            for (String allowed : strings(files.optJSONArray(path))) {
                accepted |= allowed.equalsIgnoreCase(digest);
            }
            if (!accepted) {
                throw new Recipe.Failure(defaultCode(step),
                        file.getName() + " has SHA-256 " + digest);
            }
        }
    }

    private void install() throws Recipe.Failure {
        // Checks the linked library's ABI note against the recipe, moves it to the target, then
        // prunes the work directory.
        JSONObject result = recipe.json.optJSONObject("result");
        if (result == null) {
            throw new Recipe.Failure("link_failed", "the recipe has no result");
        }
        File library = new File(vars.text(result.optString("library")));
        // Without an "install" entry the library goes to libgame.so in the instance directory.
        File target = new File(vars.text(result.optString("install", "${INSTANCE}/libgame.so")));
        if (!library.isFile()) {
            throw new Recipe.Failure("link_failed", "no " + library.getName() + " after the link");
        }
        try {
            int abi = ElfNote.abi(library);
            // ElfNote.abi reads the ABI number from the library itself; a mismatch leaves the
            // library where it is.
            if (abi != recipe.abi()) {
                throw new Recipe.Failure("abi_mismatch", "the library is for ABI " + abi
                        + ", the recipe says " + recipe.abi());
            }
            target.delete();
            // A rename only, so the library must be on the same file system as the target.
            if (!library.renameTo(target)) {
                throw new IOException("can't move the library to " + target);
            }
        } catch (IOException e) {
            throw new Recipe.Failure(noSpace(e) ? "not_enough_space" : "link_failed", e.toString());
        }
        // What the recipe keeps in the work directory; the rest is deleted.
        List<File> kept = new ArrayList<>();
        // "keep" entries are substituted paths.
        for (String path : strings(result.optJSONArray("keep"))) {
            kept.add(new File(vars.text(path)));
        }
        keepForUpdate(kept);
        // Only top-level entries of work are checked against kept, by File equality, so a keep
        // path protects something only when it names such an entry exactly.
        File[] rubble = work.listFiles();
        if (rubble != null) {
            for (File f : rubble) if (!kept.contains(f)) Instance.deleteTree(f);
        }
    }

    // The first step that reads the profile's include or lib tree; from
    // there on the steps are rebuilt on every run.
    private int firstProfileStep() {
        // Finds the boundary by searching each step's JSON text. JSONObject.toString writes
        // slashes as "\/", hence the replace. With no match it returns the step count, so no step
        // is forced to rebuild.
        JSONArray steps = recipe.json.optJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            String text = steps.optJSONObject(i).toString().replace("\\/", "/");
            if (text.contains("${PROFILE}/include") || text.contains("${PROFILE}/lib")) return i;
        }
        return steps.length();
    }

    // Keeps the markers and objects of the steps before the first profile
    // step (those not keeping the game), for reuse by the next update.
    private void keepForUpdate(List<File> kept) {
        // Only ids of steps before the boundary, and not keeps_game, survive. An "each" step keeps
        // its objects directory's parent, by default work/obj.
        JSONArray steps = recipe.json.optJSONArray("steps");

        Set<String> ids = new HashSet<>();
        int boundary = firstProfileStep();
        for (int i = 0; i < boundary; i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step.optBoolean("keeps_game", false)) continue;
            ids.add(step.optString("id"));
            if ("each".equals(step.optString("kind"))) {
                try {
                    kept.add(objectsDir(step).getParentFile());
                } catch (Recipe.Failure f) {
                    // This return also skips the marker pruning and the fingerprint below.
                    return;   // no objects directory, nothing to keep
                }
            }
        }
        // With nothing to keep, no fingerprint is written, so the next run finds none and relies
        // on its markers alone.
        if (ids.isEmpty()) return;

        // Markers of steps past the boundary are deleted, so those steps run again next time.
        File markers = new File(work, "done");
        File[] stale = markers.listFiles();
        if (stale != null) {
            for (File f : stale) if (!ids.contains(f.getName())) Instance.deleteTree(f);
        }
        kept.add(markers);

        // Object directories under work/obj not named after a kept step are deleted.
        File objects = new File(work, "obj");
        File[] tasks = objects.listFiles();
        if (tasks != null) {
            for (File task : tasks) if (!ids.contains(task.getName())) Instance.deleteTree(task);
        }
        // The generated C++ sources go; the rest of ppc is kept.
        File ppc = new File(work, "ppc");
        // Only .cpp files directly under work/ppc are deleted; subdirectories and other files
        // stay.
        File[] cpp = ppc.listFiles((d, name) -> name.endsWith(".cpp"));
        if (cpp != null) {
            for (File f : cpp) Instance.deleteTree(f);
        }
        if (ppc.isDirectory()) kept.add(ppc);

        try {
            touch(new File(work, "update.fingerprint"));
            // A failure here is only logged, and the build still counts as installed.
            Files.write(new File(work, "update.fingerprint").toPath(),
                    fingerprint().getBytes(StandardCharsets.UTF_8));
            kept.add(new File(work, "update.fingerprint"));
        } catch (IOException e) {
            Log.w("XDroid360", "update fingerprint: " + e);
        }
    }

    // Everything that compilation of the game's C++ depends on besides the
    // game itself: the profile's game-code inputs (include/ and xr/) and the
    // recipe vars. Change => game objects might build differently.
    private String fingerprint() throws IOException {
        // Covers both trees, sorted by path, with each file's path relative to the profile and
        // then its bytes, so a rename changes the digest as well. A recipe without "vars"
        // contributes the text "null".
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        File profile = Toolchain.profileDir(context, recipe.profileId);
        for (String dir : new String[]{"xr", "include"}) {
            List<File> files = new ArrayList<>();
            listFiles(new File(profile, dir), files);
            Collections.sort(files);
            for (File f : files) {
                digest.update(f.getPath().substring(profile.getPath().length())
                        .getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(f.toPath()));
            }
        }
        digest.update(String.valueOf(recipe.json.optJSONObject("vars"))
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Recursive. A missing or unreadable directory adds nothing.
     */
    private static void listFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) listFiles(f, out);
            else out.add(f);
        }
    }

    private List<String> command(JSONObject step, JSONArray args, Map<String, String> extra)
            throws Recipe.Failure {
        // Resolves to lib<tool>.so in the tools directory. Arguments are expanded with the extra
        // names (IN, OBJ) and the planned object lists.
        String tool = step.optString("tool");
        // The tool name becomes part of a path, so it may not hold separators.
        if (!tool.matches("[a-z0-9_]+")) {
            throw new Recipe.Failure("tool_failed", "bad tool name " + tool);
        }
        File executable = new File(Toolchain.tools(context), "lib" + tool + ".so");
        if (!executable.isFile()) {
            throw new Recipe.Failure("tool_failed", "this launcher has no " + executable.getName());
        }
        List<String> command = new ArrayList<>();
        command.add(executable.getPath());
        command.addAll(vars.args(args, extra, objects));
        return command;
    }

    /**
     * Called once per output line, on the thread running exec, after the line has been logged.
     */
    private interface Lines {
        void line(String line);
    }

    // Runs a tool with its output logged, polling the child's peak RSS
    // (VmHWM) from a background thread for the log's footer.
    private int exec(List<String> command, File cwd, File log, Lines lines)
            throws IOException, Recipe.Failure {
        // Refuses to start once cancelled. Stderr is merged into stdout, the command line heads
        // the log, and the exit code is returned.
        if (cancelled.get()) throw new Recipe.Failure("cancelled", "");
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(cwd)
                .redirectErrorStream(true);
        // Keeps the tools' temporary files inside work/tmp.
        builder.environment().put("TMPDIR", new File(work, "tmp").getPath());
        Process process = builder.start();
        // Registered so cancel can kill it; the outer finally always removes it.
        running.add(process);
        final AtomicLong peakKb = new AtomicLong();
        // No pid means no watcher and no RSS footer.
        final long pid = pid(process);
        Thread watch = pid > 0 ? new Thread(() -> {
            File status = new File("/proc/" + pid + "/status");
            while (process.isAlive()) {
                // VmHWM is already the peak, so the latest positive reading is kept.
                long kb = statusKb(status, "VmHWM:");
                if (kb > 0) peakKb.set(kb);
                try { Thread.sleep(500); } catch (InterruptedException e) { break; }
            }
        }, "rss " + pid) : null;
        if (watch != null) watch.start();
        try {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 Writer logWriter = new FileWriter(log)) {
                logWriter.write(String.join(" ", command) + "\n\n");
                String line;
                // Output is read to the end before waitFor, so the child never blocks on a full
                // pipe.
                while ((line = out.readLine()) != null) {
                    logWriter.write(line);
                    logWriter.write('\n');
                    if (lines != null) lines.line(line);
                }
                int exit = process.waitFor();
                // Log footer: the tool's peak memory.
                if (peakKb.get() > 0) {
                    // kB shifted right by 10 gives MB: 1536000 kB is logged as 1500 MB.
                    logWriter.write("\n[XDroid360] peak RSS " + (peakKb.get() >> 10) + " MB\n");
                }
                return exit;
            } catch (InterruptedException e) {
                // An interrupted wait kills the child and reads as a cancel.
                process.destroyForcibly();
                throw new Recipe.Failure("cancelled", "");
            }
        } finally {
            running.remove(process);
        }
    }

    /**
     * Kills the running processes without setting the cancelled flag.
     */
    private void cancelProcesses() {
        synchronized (running) {
            for (Process p : running) p.destroyForcibly();
        }
    }

    private boolean applies(JSONObject step) throws Recipe.Failure {
        // Only "exists" is understood: the step applies when the substituted path exists. Without
        // "when", or with another key, the step applies.
        JSONObject when = step.optJSONObject("when");
        if (when == null) return true;
        if (when.has("exists")) {
            return new File(vars.text(when.optString("exists"))).exists();
        }
        return true;
    }

    private File marker(JSONObject step) {
        String id = step.optString("id");
        // keeps_game markers live in the job's kept-markers directory, separate from work/done,
        // where keepForUpdate prunes.
        if (step.optBoolean("keeps_game", false)) {
            return new File(job.keptMarkers(context), id);
        }
        return new File(new File(work, "done"), id);
    }

    private void writeMarker(JSONObject step) throws IOException {
        touch(marker(step));
    }

    /**
     * An empty file whose presence is the marker; parent directories are created first.
     */
    private static void touch(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[0]);
    }

    /**
     * Step id to planned source files, filled by planObjects.
     */
    private final Map<String, List<File>> inputs = new HashMap<>();

    /**
     * Step id to object paths, passed into argument expansion for later steps.
     */
    private final Map<String, List<String>> objects = new HashMap<>();

    private File objectsDir(JSONObject step) throws Recipe.Failure {
        // Defaults to ${WORK}/obj/<step id>.
        return new File(vars.text(step.optString("objects",
                "${WORK}/obj/" + step.optString("id"))));
    }

    private static String objectName(File source) {
        // Only the last extension is replaced: "a.cpp" gives "a.o", "a.b.c" gives "a.b.o",
        // ".hidden" gives ".hidden.o".
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + ".o";
    }

    private static List<File> glob(String pattern) {
        // Wildcards work only in the last path component: * matches any run of characters, ?
        // matches one character, and everything else is literal. Only plain files match, and a
        // pattern with no parent matches nothing.
        File shape = new File(pattern);
        File parent = shape.getParentFile();
        StringBuilder regex = new StringBuilder();
        for (char c : shape.getName().toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        Pattern matcher = Pattern.compile(regex.toString());
        List<File> files = new ArrayList<>();
        File[] children = parent != null ? parent.listFiles() : null;
        if (children != null) {
            for (File f : children) {
                if (f.isFile() && matcher.matcher(f.getName()).matches()) files.add(f);
            }
        }
        // Sorted by name, so the order doesn't depend on the file system.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static List<String> strings(JSONArray array) {
        // A null array gives an empty list.
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        }
        return out;
    }

    // The step's own message code if it names one, else a code by kind.
    private static String defaultCode(JSONObject step) {
        // Otherwise extract gives extract_failed, verify gives profile_mismatch, each gives
        // compile_failed and anything else gives tool_failed.
        String message = step.optString("message");
        if (Recipe.isCode(message)) return message;
        switch (step.optString("kind")) {
            case "extract":
                return "extract_failed";
            case "verify":
                return "profile_mismatch";
            default: {
                return "each".equals(step.optString("kind")) ? "compile_failed" : "tool_failed";
            }
        }
    }

    private static boolean noSpace(IOException e) {
        // Matches the errno name or its text. A null message becomes "null" and matches neither.
        String message = String.valueOf(e.getMessage());
        return message.contains("ENOSPC") || message.contains("No space left");
    }

    private static String sha256(File file) throws IOException {
        // Streams the file in 64 KiB reads and returns lowercase hex.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            }
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest()) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mb(long bytes) {
        // Truncates: 1.5 MiB shows as "1 MB".
        return (bytes >> 20) + " MB";
    }

    /**
     * weightDone sums the weights of the steps passed so far in run; weightTotal is summed once at
     * its start.
     */
    private double weightDone, weightTotal;

    /**
     * Kept across steps, so a step without a label reports under the last one given.
     */
    private String stepLabel = "";

    // Overall progress from the finished steps' weights plus the current
    // step's part, clamped at 1.
    private void report(double stageFraction, String message) {
        // For example, weightTotal 10, weightDone 4 and a step fraction of 3 give 0.7.
        listener.onProgress(Math.min(1, (weightDone + stageFraction) / weightTotal), stepLabel, message);
    }

    // One worker per available processor.
    private static int jobs(Recipe recipe) {
        // The recipe argument is not read.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    private long reserveMb() {
        // Memory in MB held back from admission; 1024 by default.
        JSONObject jobs = recipe.json.optJSONObject("jobs");
        return jobs != null ? jobs.optLong("reserve_mb", 1024) : 1024;
    }

    private long estimateMb(File source) {
        // Without "rss_model", every source is estimated at max_rss_mb, 600 by default. Otherwise
        // the estimate is base_mb (defaulting to that ceiling) plus per_mb per MiB of source. With
        // base 300, per_mb 20 and a 5 MiB source, that is 400.
        JSONObject jobs = recipe.json.optJSONObject("jobs");
        long ceiling = jobs != null ? jobs.optLong("max_rss_mb", 600) : 600;
        JSONObject model = jobs != null ? jobs.optJSONObject("rss_model") : null;
        if (model == null) return ceiling;
        double estimate = model.optDouble("base_mb", ceiling)
                + model.optDouble("per_mb", 0) * source.length() / (1 << 20);
        return (long) estimate;
    }

    private static long pid(Process process) {
        // The pid is read from Process.toString().
        Matcher matcher = Pattern.compile("pid=(\\d+)").matcher(process.toString());
        // -1 when the text has no pid.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }

    // Figures in /proc/<pid>/status are kB that are binary, despite
    // being named like SI.
    static long statusKb(File status, String field) {
        // Keeps only the digits of the matching line: "VmHWM:  123456 kB" gives 123456. A missing
        // field or an unreadable file gives -1.
        try (BufferedReader in = new BufferedReader(new FileReader(status))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(field)) {
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return -1;
    }

    private static long memAvailableMb() {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    // MemAvailable is given in kB; dividing by 1024 gives MB.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return -1;   // unreadable: then only one worker runs at a time
    }
}
