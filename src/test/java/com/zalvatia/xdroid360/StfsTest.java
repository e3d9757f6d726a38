/*
 * Builds Xbox 360 STFS packages byte by byte and checks what the app does with them: the native
 * extractor's probe, extraction, progress and cancel, and the app's build flow when it is given a
 * zip of packages or a picked folder tree. stfsPackage lays out the header, file table, data
 * blocks and one hash-table chain, using offset to skip the hash tables between data blocks. The
 * build tests reuse BuildTest's screen helpers and wait on the main looper until the screen
 * reports done or refused. TreeProvider serves a cache-dir folder through the documents contract,
 * so the tree test needs its root set before the activity is built.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** STFS packages: the reader stand-in, and games given as packages built end to end. */
@RunWith(RobolectricTestRunner.class)
public class StfsTest {

    private static final int BLOCK = 0x1000;
    /** A read-only package's header ends before 0xA000, where its first hash table starts. */
    private static final int FIRST_TABLE = 0xA000;
    /**
     * 171 full blocks plus 100 bytes make 172 data blocks, so the file reaches beyond the 170
     * blocks the first level-0 table covers.
     */
    private static final int BIG = 171 * BLOCK + 100;   // blocks 2 to 173: past the second hash table

    /** Where a read-only package keeps data block b: after the hash tables before it. */
    private static int offset(int b) {
        // One table per 0xAA (170) data blocks, plus one more once b reaches 170 (0x70E4 is 170 *
        // 170); b=0 gives backing 1 (0xB000), b=169 gives 170, and b=170 gives 2 + 170 + 1 = 173,
        // so tables occupy backing blocks 171 and 172.
        int backing = (b + 0xAA) / 0xAA + b + (b >= 0xAA ? (b + 0x70E4) / 0x70E4 : 0);
        return FIRST_TABLE + backing * BLOCK;
    }

    static byte[] pattern(int size, int seed) {
        byte[] bytes = new byte[size];
        // The i / BLOCK term matters: 4096 is a multiple of 256, so without it every block would
        // hold the same bytes and a block read from the wrong place would go unnoticed.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + seed + i / BLOCK);
        return bytes;
    }

    /**
     * A LIVE package: default.xex (a XEX2 header naming 454108C0), media/big.bin in consecutive
     * blocks and media/chain.bin in two blocks chained backwards through the hash table.
     */
    static File stfsPackage(File file, int contentType) throws Exception {
        // The buffer ends where data block 176 would start, right after block 175, the last block
        // written.
        ByteBuffer p = ByteBuffer.allocate(offset(176)).order(ByteOrder.BIG_ENDIAN);
        p.put(0, "LIVE".getBytes(StandardCharsets.US_ASCII));
        p.putInt(0x340, 0x971A).putInt(0x344, contentType).putInt(0x360, 0x454108C0);
        p.put(0x379, (byte) 0x24).put(0x37B, (byte) 1)            // read-only: one copy of each table
                .put(0x37C, (byte) 1).put(0x37E, (byte) 0);       // file table: one block, block 0
        ByteBuffer xex = ByteBuffer.allocate(64);
        xex.putInt(0, 0x58455832).putInt(20, 1).putInt(24, 0x00040006).putInt(28, 32).putInt(44, 0x454108C0);
        // Flags 0x40 mark the files stored in consecutive blocks, 0x80 the media folder, and
        // chain.bin gets 0 so its second block must come from the hash chain; parent -1 is the
        // root.
        entry(p, 0, "default.xex", 0x40, 1, -1, 64);
        entry(p, 1, "media", 0x80, 0, -1, 0);
        entry(p, 2, "big.bin", 0x40, 2, 1, BIG);
        entry(p, 3, "chain.bin", 0, 175, 1, BLOCK + 10);
        p.position(offset(1));
        p.put(xex.array());
        byte[] big = pattern(BIG, 1);
        for (int b = 0; b * BLOCK < BIG; b++) {
            p.position(offset(2 + b));
            p.put(big, b * BLOCK, Math.min(BLOCK, BIG - b * BLOCK));
        }
        byte[] chain = pattern(BLOCK + 10, 2);
        p.position(offset(175));
        // chain.bin starts at block 175 and continues in the lower block 174, so a reader that
        // only counts upward reads the wrong bytes.
        p.put(chain, 0, BLOCK);
        p.position(offset(174));
        p.put(chain, BLOCK, 10);
        // Block 175's hash entry (second level-0 table, at backing block 172) chains to 174.
        int next = FIRST_TABLE + 172 * BLOCK + (175 % 0xAA) * 0x18 + 0x15;
        // 175 % 170 = 5, so the entry is the sixth 0x18-byte record; its three bytes at 0x15 hold
        // 174 big-endian.
        p.put(next, (byte) 0).put(next + 1, (byte) 0).put(next + 2, (byte) 174);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), p.array());
        return file;
    }

    private static void entry(ByteBuffer p, int index, String name, int flags, int start, int parent, int size) {
        // Block 0 is the file table, so entry n starts 0x40 * n bytes into it.
        int at = offset(0) + index * 0x40;
        p.position(at);
        p.put(name.getBytes(StandardCharsets.US_ASCII));
        // Rounds up: 64 bytes gives 1 block, BIG gives 172, BLOCK + 10 gives 2.
        int blocks = (size + BLOCK - 1) / BLOCK;
        p.put(at + 0x28, (byte) (flags | name.length()));
        // Block counts and start are written low byte first by hand, while parent and size below
        // are big-endian, following the buffer's order.
        p.put(at + 0x29, (byte) blocks).put(at + 0x2A, (byte) (blocks >> 8))
                .put(at + 0x2C, (byte) blocks).put(at + 0x2D, (byte) (blocks >> 8))
                .put(at + 0x2F, (byte) start).put(at + 0x30, (byte) (start >> 8));
        p.putShort(at + 0x32, (short) parent).putInt(at + 0x34, size);
    }

    private static ParcelFileDescriptor open(File file) throws Exception {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Test
    public void probesAndExtractsAPackage() throws Exception {
        assertTrue(StfsExtractor.available());
        File pkg = stfsPackage(new File(app().getCacheDir(), "game.pkg"), 0x000D0000);
        try (ParcelFileDescriptor fd = open(pkg)) {
            JSONObject info = new JSONObject(StfsExtractor.nativeProbe(fd.getFd()));
            assertEquals("454108C0", info.getString("title_id"));
            assertEquals("0x000D0000", info.getString("content_type"));
            assertEquals(pkg.length(), info.getLong("size"));
        }
        File out = new File(app().getCacheDir(), "out");
        List<Long> progress = new ArrayList<>();
        try (ParcelFileDescriptor fd = open(pkg)) {
            assertEquals(0, StfsExtractor.nativeExtract(fd.getFd(), out.getPath(), (done, total) -> {
                // Records what is left, so the last report must be 0 for a finished extraction.
                progress.add(total - done);
                return true;
            }));
        }
        assertEquals(Long.valueOf(0), progress.get(progress.size() - 1));
        assertEquals(64, new File(out, "game/default.xex").length());
        assertTrue(Arrays.equals(pattern(BIG, 1), Files.readAllBytes(new File(out, "game/media/big.bin").toPath())));
        assertTrue(Arrays.equals(pattern(BLOCK + 10, 2), Files.readAllBytes(new File(out, "game/media/chain.bin").toPath())));

        try (ParcelFileDescriptor fd = open(pkg)) {   // stopped by its progress: cancelled
            // A callback returning false stops extraction; the status code indexes ERRORS.
            assertEquals("cancelled", StfsExtractor.ERRORS[
                    StfsExtractor.nativeExtract(fd.getFd(), out.getPath(), (done, total) -> false)]);
        }
    }

    @Test
    public void aFileThatIsNotAPackageIsRefused() throws Exception {
        // Starts with three of the four magic letters, so a check on the first bytes alone must
        // still refuse it.
        File text = TestSupport.write(new File(app().getCacheDir(), "notes.txt"), "LIV not a package at all");
        assertTrue(StfsExtractor.available());
        try (ParcelFileDescriptor fd = open(text)) {
            assertNull(StfsExtractor.nativeProbe(fd.getFd()));
            assertEquals("extract_failed", StfsExtractor.ERRORS[StfsExtractor.nativeExtract(fd.getFd(), text.getPath() + ".out", null)]);
        }
    }

    private static File zipOf(String... entries) throws Exception {
        File zip = new File(app().getCacheDir(), "packages.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // The entry's parent folder name is read as hex: 000D0000 gives 0xD0000 and
                // 00000002 gives 2.
                int contentType = Integer.parseInt(new File(entry).getParentFile().getName(), 16);
                // Each entry rebuilds the same cache file p, so its bytes are read before the next
                // entry overwrites it.
                out.write(Files.readAllBytes(stfsPackage(new File(app().getCacheDir(), "p"), contentType).toPath()));
            }
        }
        return zip;
    }

    private static void buildsInto(Activity activity) {
        BuildTest.start(activity);
        // Extraction runs off the main thread, so this allows up to 120 seconds for the step text
        // to reach build_done.
        waitFor(() -> BuildTest.text(activity, R.id.step).equals(activity.getString(R.string.build_done)), 120);
        Instance instance = Instance.list(app()).get(0);
        assertTrue(new File(instance.game(), "default.xex").isFile());
        // The size must equal BIG exactly, which is only possible if every block was extracted.
        assertEquals(BIG, new File(instance.game(), "media/big.bin").length());
    }

    @Test
    public void aZipOfPackagesBuildsIntoAnInstance() throws Exception {
        buildsInto(BuildTest.pick(zipOf("Content/0000000000000000/454108C0/000D0000/ABCDEF0123",
                "Content/0000000000000000/454108C0/00000002/DLC0000001"), "file"));
    }

    @Test
    public void aZipWithoutTheGamePackageIsRefused() throws Exception {
        // The only package has content type 2, not 0x000D0000, so no game package is present.
        Activity activity = BuildTest.pick(zipOf("454108C0/00000002/DLC0000001"), "file");
        waitFor(() -> BuildTest.text(activity, R.id.title).equals(activity.getString(R.string.build_cannot)), 20);
        assertEquals(activity.getString(R.string.build_error_missing_content), BuildTest.text(activity, R.id.message));
    }

    @Test
    public void aFolderOfPackagesPickedAsATreeBuildsIntoAnInstance() throws Exception {
        File folder = new File(app().getCacheDir(), "picked");
        stfsPackage(new File(folder, "454108C0/000D0000/ABCDEF0123"), 0x000D0000);
        // A non-package file next to the package folder; the build must still succeed with it
        // present.
        TestSupport.write(new File(folder, "readme.txt"), "not a package");
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        // Document ids are paths under root, so the tree id picked resolves to the cache dir's
        // picked folder.
        TreeProvider.root = app().getCacheDir();
        Uri tree = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "picked");
        Activity activity = Robolectric.buildActivity(BuildActivity.class, new Intent(app(), BuildActivity.class)
                .putExtra(BuildActivity.EXTRA_URI, tree).putExtra(BuildActivity.EXTRA_PICK, "tree")).setup().get();
        buildsInto(activity);
    }

    /**
     * The documents contract over a folder, as the system's file picker serves a picked tree: the
     * children of a document and a document's content. (Robolectric's resolver calls the query form
     * that DocumentsProvider itself refuses, so this is a plain provider.)
     */
    public static class TreeProvider extends ContentProvider {
        static final String AUTHORITY = "com.zalvatia.xdroid360.test.documents";
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds the document id and MIME type in that order, so the projection must
            // name exactly those two columns, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            String parent = DocumentsContract.getDocumentId(uri);
            String[] names = new File(root, parent).list();
            // Sorted so children are listed in the same order on every run, independent of the
            // file system.
            Arrays.sort(names);
            for (String name : names) {
                File file = new File(new File(root, parent), name);
                // A child's id appends its name to the parent id, e.g. picked/454108C0, so later
                // queries and opens resolve it under root again.
                cursor.addRow(new Object[] {parent + "/" + name, file.isDirectory()
                        ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
