/*
 * Robolectric unit tests for the parts a game build rests on: the Xiso disc-image reader,
 * ZipSource and GameSource for zipped games, Recipe.Vars expansion, RecipeRunner's steps, markers,
 * checks and cancelling, Toolchain.mismatch and the saved state of BuildJob. Each test makes its
 * inputs in the app's cache directory, mostly through TestSupport.discImage and TestSupport.write,
 * then checks the files and values that come back. Expected errors go through fails, which only
 * accepts a Recipe.Failure carrying the named code.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules that adding a game rests on: disc images, zips, recipes, the runner, the kit, jobs. */
@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {

    /**
     * Unlike Runnable, this lets the test lambdas throw checked exceptions.
     */
    private interface Body { void run() throws Exception; }

    /**
     * Passes only when body throws a Recipe.Failure with this code. If body returns, fail throws
     * an AssertionError, which is not a Recipe.Failure and so reaches the test. Other exception
     * types also pass through. On a wrong code, the failure's own message becomes the assertion
     * message.
     */
    private static void fails(String code, Body body) throws Exception {
        try {
            body.run();
            fail("expected " + code);
        } catch (Recipe.Failure failure) {
            assertEquals(failure.getMessage(), code, failure.code);
        }
    }

    /**
     * FileChannel.open with no options opens the file for reading only. Callers close the channel
     * through try-with-resources.
     */
    private static FileChannel channel(File file) throws Exception {
        return FileChannel.open(file.toPath());
    }

    // ---- Xiso ----

    @Test
    public void xisoFindsAPartitionPastTheStart() throws Exception {
        // The whole generated image is read into memory so it can be written again at an offset.
        byte[] image = Files.readAllBytes(TestSupport.discImage(new File(app().getCacheDir(), "a.iso"), 0x454108C0).toPath());
        File shifted = new File(app().getCacheDir(), "shifted.iso");
        try (RandomAccessFile file = new RandomAccessFile(shifted, "rw")) {
            // Seeking past the end and then writing leaves a zero-filled gap, so the image's data
            // starts at this offset and Xiso has to find it there.
            file.seek(0x0208_0000L);   // sparse up to the partition
            file.write(image);
        }
        try (FileChannel channel = channel(shifted)) {
            Xiso xiso = new Xiso(channel);
            // head returns the first 0x10000 bytes of the entry, and the title id read from them
            // comes back as the eight hex digits the image was made with.
            assertEquals("454108C0", Xiso.xexTitleId(xiso.head(xiso.find("DEFAULT.XEX"), 0x10000)));
            // These are the two files' sizes, 64 for default.xex and 136 for splash.dds, as the
            // extraction test shows. So gameBytes sums file contents, not the image length or its
            // offset.
            assertEquals(64 + 136, xiso.gameBytes());
        }
    }

    @Test
    public void xisoRefusesNamesThatLeaveItsFolder() throws Exception {
        File file = TestSupport.discImage(new File(app().getCacheDir(), "a.iso"), 0x454108C0);
        String image = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // Both names are ten characters, so the image keeps its length and layout. ISO_8859_1 maps
        // each byte to one char and back unchanged.
        Files.write(file.toPath(), image.replace("splash.dds", "../lash.dd").getBytes(StandardCharsets.ISO_8859_1));
        try (FileChannel channel = channel(file)) {
            // The constructor already fails on the bad name, before anything is extracted.
            fails("extract_failed", () -> new Xiso(channel));
        }
    }

    @Test
    public void xisoResumesAnInterruptedExtraction() throws Exception {
        File out = new File(app().getCacheDir(), "out");
        try (FileChannel channel = channel(TestSupport.discImage(new File(app().getCacheDir(), "a.iso"), 0x454108C0))) {
            Xiso xiso = new Xiso(channel);
            // Stopped once the first file is in: the second isn't there, and no .part is left.
            fails("cancelled", () -> xiso.extract(out, (done, total) -> done <= 64));
            // The file finished before cancelling stays in place.
            assertTrue(new File(out, "default.xex").isFile());
            assertFalse(new File(out, "splash.dds").exists());
            // The second run records every progress report.
            List<Long> reports = new ArrayList<>();
            xiso.extract(out, (done, total) -> reports.add(done));
            assertEquals(Long.valueOf(64), reports.get(0));   // the first file counted, not copied again
            assertEquals(136, new File(out, "splash.dds").length());
            // File.list has no set order, so the names are sorted before comparing. Exactly these
            // two names show that the resumed run added no stray files.
            assertEquals(Arrays.asList("default.xex", "splash.dds"), sorted(out.list()));
        }
    }

    /**
     * Copies into a mutable list, because Arrays.asList cannot be sorted in place if its array is
     * shared elsewhere.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    // ---- ZipSource ----

    @Test
    public void zipSourceInflatesStoredAndDeflatedEntries() throws Exception {
        byte[] stored = "stored bytes, as they are".getBytes(StandardCharsets.UTF_8);
        // 100,000 bytes cycling 0, 1, … 6, 0, …; long enough that inflating takes more than one
        // buffer.
        byte[] deflated = new byte[100_000];
        for (int i = 0; i < deflated.length; i++) deflated[i] = (byte) (i % 7);
        File zip = new File(app().getCacheDir(), "two.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("a/stored.bin");
            // ZipOutputStream requires a STORED entry's size and CRC before putNextEntry; without
            // them it throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(stored.length);
            CRC32 crc = new CRC32();
            crc.update(stored);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(stored);
            // With no method set, the entry uses the stream's default, DEFLATED.
            out.putNextEntry(new ZipEntry("b/deflated.bin"));
            out.write(deflated);
        }
        assertTrue(ZipSource.looksLikeZip(app(), Uri.fromFile(zip)));
        try (ZipSource source = ZipSource.open(app(), Uri.fromFile(zip))) {
            File a = new File(app().getCacheDir(), "a.out"), b = new File(app().getCacheDir(), "b.out");
            // The progress callback always returns true, so the copy is never cancelled.
            source.inflate(source.entry("a/stored.bin"), a, (done, total) -> true);
            source.inflate(source.entry("b/deflated.bin"), b, (done, total) -> true);
            assertTrue(Arrays.equals(stored, Files.readAllBytes(a.toPath())));
            assertTrue(Arrays.equals(deflated, Files.readAllBytes(b.toPath())));
            // Only the first 10 bytes are written, replacing b's full content; the length of 10
            // shows the file was truncated.
            source.inflateHead(source.entry("b/deflated.bin"), b, 10);
            assertEquals(10, b.length());
            // Neither entry is a disc image, so iso() has nothing to return.
            assertNull(source.iso());
        }
    }

    @Test
    public void aZippedDiscImageIsReadAsOne() throws Exception {
        File iso = TestSupport.discImage(new File(app().getCacheDir(), "a.iso"), 0x454108C0);
        File zip = new File(app().getCacheDir(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An empty entry comes first, so detection must look past it to the image in the
            // subfolder.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.putNextEntry(new ZipEntry("Game/game.iso"));
            out.write(Files.readAllBytes(iso.toPath()));
        }
        GameSource source = GameSource.detect(app(), Uri.fromFile(zip), "file");
        assertEquals("xiso", source.format);
        assertTrue(source.zipped);
        assertEquals("Game/game.iso", source.zipIso);
        assertEquals("454108C0", source.titleId);
        // For a zipped image, gameBytes is the image's own length, unlike the file-content sum
        // that Xiso reports.
        assertEquals(iso.length(), source.gameBytes);
    }

    // ---- Recipe.Vars ----

    @Test
    public void varsExpandTextListsAndObjects() throws Exception {
        Recipe.Vars vars = new Recipe.Vars();
        vars.put("WORK", "/w");
        // String values expand when used, so OUT resolves to "/w/out" through WORK. The JSON array
        // becomes a list variable.
        vars.putAll(new JSONObject("{\"OUT\": \"${WORK}/out\", \"FLAGS\": [\"-O2\", \"-I${WORK}\"]}"));
        assertEquals("/w/out/x", vars.text("${OUT}/x"));
        Map<String, String> extra = new HashMap<>();
        extra.put("OUT", "${raw}");
        assertEquals("${raw}", vars.text("${OUT}", extra));   // extra values aren't expanded again
        Map<String, List<String>> objects = new HashMap<>();
        objects.put("compile", Arrays.asList("/w/a.o", "/w/b.o"));
        // "@FLAGS" splices in each list element, expanded. "@objects:compile" splices in the entry
        // from the objects map. Plain strings expand in place.
        assertEquals(Arrays.asList("-o", "/w/out", "-O2", "-I/w", "/w/a.o", "/w/b.o"),
                vars.args(new JSONArray("[\"-o\", \"${OUT}\", \"@FLAGS\", \"@objects:compile\"]"), null, objects));

        // A list used as text fails, and so does an unknown name. So do a missing objects key and
        // "@" on a plain string.
        fails("tool_failed", () -> vars.text("${FLAGS}"));
        fails("tool_failed", () -> vars.text("${NOPE}"));
        fails("tool_failed", () -> vars.args(new JSONArray("[\"@objects:link\"]"), null, objects));
        fails("tool_failed", () -> vars.args(new JSONArray("[\"@OUT\"]"), null, objects));
        // Two variables naming each other must end in a failure rather than endless expansion.
        vars.put("A", "${B}");
        vars.put("B", "${A}");
        fails("tool_failed", () -> vars.text("${A}"));
    }

    // ---- RecipeRunner ----

    private static Recipe recipe(String steps, String result) throws Exception {
        // Steps and result are spliced into a format 2 recipe that requires ABI 2.
        return new Recipe("test", new JSONObject("{\"format\": 2, \"requires\": {\"abi\": 2}, \"steps\": "
                + steps + ", \"result\": " + result + "}"));
    }

    /**
     * The source uri points nowhere; these tests' steps never read it.
     */
    private static BuildJob job() {
        return BuildJob.create("test", Uri.parse("file:///nothing"), "file", "Test");
    }

    @Test
    public void runnerResumesFromMarkersAndReportsWeightedProgress() throws Exception {
        // C source whose section holds an ELF note in the standard layout: name size 10
        // ("XDroid360" and its NUL), descriptor size 4, type 1, the name padded to 12, then ABI 2.
        // ElfNote.abi reads that value back.
        File source = write(new File(app().getCacheDir(), "lib.c"),
                "__attribute__((section(\".note.t\"), aligned(4), used)) static const struct"
                + " { unsigned n, d, t; char name[12]; unsigned abi; } note = {10, 4, 1, \"XDroid360\", 2};\n");
        // Steps a and b weigh 1 each by default, src 0 and link 2, for a total of 4, so finishing
        // a reports 1/4 = 0.25. b still counts toward the total though its condition fails. link
        // has "rerun", so it runs on every pass.
        Recipe recipe = recipe("["
                + "{\"id\": \"a\", \"kind\": \"write\", \"path\": \"${INSTANCE}/a.txt\", \"text\": \"${GAME}\", \"label\": \"A\"},"
                + "{\"id\": \"b\", \"kind\": \"write\", \"path\": \"${INSTANCE}/b.txt\", \"text\": \"b\", \"when\": {\"exists\": \"${INSTANCE}/flag\"}},"
                + "{\"id\": \"src\", \"kind\": \"write\", \"path\": \"${WORK}/lib.c\", \"from\": \"" + source + "\", \"weight\": 0},"
                + "{\"id\": \"link\", \"kind\": \"run\", \"tool\": \"clang\", \"rerun\": true, \"weight\": 2, \"label\": \"Linking\","
                + " \"args\": [\"-shared\", \"-fPIC\", \"-o\", \"${WORK}/lib.so\", \"${WORK}/lib.c\"]}]",
                "{\"library\": \"${WORK}/lib.so\", \"keep\": [\"${WORK}/lib.c\"]}");
        BuildJob job = job();
        // The job's internal folder is the instance folder where written files and the built
        // libgame.so end up.
        File instance = job.internal(app());
        List<Double> progress = new ArrayList<>();
        new RecipeRunner(app(), job, recipe, (fraction, phase, message) -> progress.add(fraction)).run();

        assertEquals(2, ElfNote.abi(new File(instance, "libgame.so")));
        // ${GAME} expanded to the job's game root path.
        assertEquals(job.gameRoot(app()).getPath(), TestSupport.read(new File(instance, "a.txt")));
        assertFalse(new File(instance, "b.txt").exists());   // its "when" didn't hold
        assertTrue(progress.contains(0.25));                 // a's weight 1 of 4
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        // Progress never goes backwards.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));

        // The next run skips what is done, runs what now applies and what always reruns.
        new File(instance, "a.txt").delete();
        new File(instance, "libgame.so").delete();
        write(new File(instance, "flag"), "");
        new RecipeRunner(app(), job, recipe, (fraction, phase, message) -> { }).run();
        // a's marker makes it skip, so its deleted output is not written again. b's flag now
        // exists, and link reruns to rebuild the deleted library.
        assertFalse(new File(instance, "a.txt").exists());
        assertTrue(new File(instance, "b.txt").isFile());
        assertEquals(2, ElfNote.abi(new File(instance, "libgame.so")));
    }

    @Test
    public void runnerVerifiesFilesAndTheLibrarysAbi() throws Exception {
        File file = write(new File(app().getCacheDir(), "data.bin"), "data");
        String sha = "3a6eb0790f39ac87c94f3856b2dd2c5d110e6811602261a9a923d3bb23adc8b7";
        // files maps each path to its accepted digests. The second %s adds extra keys to the step.
        String verify = "{\"id\": \"v\", \"kind\": \"verify\", \"files\": {\"" + file + "\": [\"%s\"]}%s}";
        // A digest of "00" never matches; without a "message" the failure code is
        // profile_mismatch.
        fails("profile_mismatch", () -> new RecipeRunner(app(), job(), recipe(
                "[" + String.format(verify, "00", "") + "]", "{}"), (f, p, m) -> { }).run());
        // With "message" set, the failure carries that code instead.
        fails("unsupported_game_version", () -> new RecipeRunner(app(), job(), recipe(
                "[" + String.format(verify, "00", ", \"message\": \"unsupported_game_version\"") + "]", "{}"),
                (f, p, m) -> { }).run());
        // A matching file passes; the library then fails the ABI check, having no note.
        File noNote = new File(System.getProperty("natives.dir"), "libSDL3.so");
        // The uppercase digest still matches, so the comparison ignores case. The run then reaches
        // the library check.
        fails("abi_mismatch", () -> new RecipeRunner(app(), job(), recipe(
                "[" + String.format(verify, sha.toUpperCase(), "") + "]", "{\"library\": \"" + noNote + "\"}"),
                (f, p, m) -> { }).run());
    }

    @Test
    public void runnerCancelStopsTheRunningTool() throws Exception {
        // nativeLibraryDir is set before the runner is made, so the tool "slow" is found as
        // libslow.so there.
        android.app.Application app = app();
        File tools = new File(app.getCacheDir(), "tools");
        // A shell script that would sleep for 60 seconds if left alone.
        write(new File(tools, "libslow.so"), "#!/bin/sh\nexec sleep 60\n").setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = tools.getPath();
        BuildJob job = job();
        RecipeRunner runner = new RecipeRunner(app, job, recipe(
                "[{\"id\": \"wait\", \"kind\": \"run\", \"tool\": \"slow\"}]", "{}"), (f, p, m) -> { });
        // The log file appears once the step starts its tool, so cancelling then stops a running
        // process.
        Thread canceller = new Thread(() -> {
            File log = new File(job.work(app), "logs/wait.log");
            while (!log.isFile()) Thread.onSpinWait();
            runner.cancel();
        });
        canceller.start();
        long start = System.currentTimeMillis();
        fails("cancelled", runner::run);
        // Finishing well under the 60-second sleep shows the process was stopped, not waited out.
        assertTrue(System.currentTimeMillis() - start < 30_000);
        // The job records which step it was on when cancelled.
        assertEquals("wait", job.failedStep);
    }

    // ---- Toolchain.mismatch ----

    @Test
    public void kitMismatchNamesWhatDiffers() throws Exception {
        // These requirements match what this environment's toolchain reports, so mismatch returns
        // null. Each variant below changes one field, and the message names the installed value
        // and the needed one.
        String fits = "{\"format\": 2, \"steps\": [], \"requires\": {\"abi\": 2, \"kit\": 1, \"tools\": {\"clang\": \"gcc-stand-in-1\"}}}";
        assertNull(Toolchain.mismatch(app(), new Recipe("p", new JSONObject(fits))));
        assertEquals("kit 1, recipe needs 2", Toolchain.mismatch(app(),
                new Recipe("p", new JSONObject(fits.replace("\"kit\": 1", "\"kit\": 2")))));
        assertEquals("ABI 2, recipe needs 3", Toolchain.mismatch(app(),
                new Recipe("p", new JSONObject(fits.replace("\"abi\": 2", "\"abi\": 3")))));
        assertEquals("clang gcc-stand-in-1, recipe needs 9", Toolchain.mismatch(app(),
                new Recipe("p", new JSONObject(fits.replace("\"gcc-stand-in-1\"", "\"9\"")))));
    }

    // ---- BuildJob ----

    @Test
    public void buildJobsSaveLoadAndListTheUnfinished() throws Exception {
        // A failed job with a stamp, saved and loaded back to check source, pick, error code and
        // stamp survive.
        BuildJob failed = BuildJob.create("454108C0", Uri.parse("content://x/game.iso"), "tree", "One");
        failed.state = BuildJob.FAILED;
        failed.errorCode = "compile_failed";
        failed.stamp = new JSONObject("{\"kit\": 1}");
        failed.save(app());
        BuildJob loaded = BuildJob.load(app(), failed.id);
        assertEquals(Uri.parse("content://x/game.iso"), loaded.source);
        assertEquals("tree", loaded.pick);
        assertEquals("compile_failed", loaded.errorCode);
        assertEquals(1, loaded.stamp.optInt("kit"));

        // The pauses give each job a later millisecond than the one before it.
        Thread.sleep(2);
        BuildJob done = BuildJob.create("454108C0", Uri.parse("file:///a"), "file", "Two");
        done.state = BuildJob.DONE;
        done.save(app());
        Thread.sleep(2);
        // A job whose build.json is not JSON loads as null and is left out of the list.
        BuildJob corrupt = BuildJob.create("454108C0", Uri.parse("file:///b"), "file", "Three");
        write(new File(corrupt.internal(app()), "build.json"), "{not json");
        assertNull(BuildJob.load(app(), corrupt.id));
        // Only the failed job counts. The DONE one is finished, and the corrupt one cannot be
        // read.
        List<BuildJob> unfinished = BuildJob.unfinished(app());
        assertEquals(1, unfinished.size());
        assertEquals(failed.id, unfinished.get(0).id);

        // After delete, the job cannot be loaded again.
        failed.delete(app());
        assertNull(BuildJob.load(app(), failed.id));
    }
}
