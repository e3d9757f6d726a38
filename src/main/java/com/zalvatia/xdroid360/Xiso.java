package com.zalvatia.xdroid360;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An Xbox 360 disc image (XDVDFS), read without a tool through a FileChannel: lists its files,
 * hashes them and copies them out.
 */
final class Xiso
{
    /** the XDVDFS volume magic, 0x10000 bytes into a partition */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /**
     * Caps the folder depth at 32 and one folder table at 16 MiB (0x0100_0000).
     */
    private static final int MAX_DEPTH = 32;
    private static final int MAX_TABLE_SIZE = 0x0100_0000;

    /**
     * Tried in order. The first offset whose header holds the magic wins.
     */
    private static final long[] PARTITION_OFFSETS =
            { 0x0L, 0x1830_0000L, 0x0FD9_0000L, 0x0208_0000L };

    private static final int  SECTOR       = 2048;

    // system update files on the disc are not copied
    private static final String[] SKIP_PREFIXES =
    {
        "$SystemUpdate/",
    };

    private final FileChannel img;
    private final long        base;
    final List<Entry>         entries;

    Xiso(FileChannel img) throws Recipe.Failure
    {
        this.img = img;
        try
        {
            this.img.position(0);
        }
        catch (IOException e)
        {
            throw new Recipe.Failure("source_not_seekable", e.toString());
        }

        try
        {
            base = findPartition();
            // The 20-byte magic sits at 0x10000, so 0x10014 is the word right after it. Both
            // values are little-endian.
            ByteBuffer root = read(base + 0x10014, 8);  // root folder's sector and size, right after the magic
            entries = new ArrayList<>();
            // The values are masked to unsigned, so a sector with its top bit set is not read as
            // negative.
            walk(root.getInt(0) & 0xFFFF_FFFFL, root.getInt(4) & 0xFFFF_FFFFL, "", 0,
                 new HashSet<>());
        }
        catch (IOException e)
        {
            throw new Recipe.Failure("source_unreadable", e.toString());
        }
    }

    private long findPartition() throws IOException, Recipe.Failure
    {
        for (long off : PARTITION_OFFSETS)
        {
            try
            {
                ByteBuffer b = read(off + 0x10000, MAGIC.length);
                boolean hit = true;
                for (int i = 0; i < MAGIC.length; i++) hit &= b.get(i) == MAGIC[i];
                if (hit) return off;
            }
            catch (IOException past)
            {
                // a candidate past the end of a short image: try the next one
            }
        }
        throw new Recipe.Failure("unknown_title", "not an Xbox 360 disc image (no XDVDFS header)");
    }

    /**
     * Walks one folder's AVL table (left/right links in 4-byte units) and recurses into subfolders;
     * seen and the depth and size limits stop a damaged image from looping.
     */
    private void walk(long sector, long size, String prefix, int depth, Set<Long> seen)
            throws IOException, Recipe.Failure
    {
        // seen is shared by the whole walk, so a folder sector reached twice fails instead of
        // being listed twice.
        if (depth > MAX_DEPTH || size > MAX_TABLE_SIZE || !seen.add(sector))
            throw new Recipe.Failure("extract_failed", "the disc image's folders are damaged");

        // Sectors are 2048 bytes, e.g. sector 0x10 starts 0x8000 past base.
        ByteBuffer table = read(base + sector * SECTOR, (int) size);
        // each entry offset is visited once, so a link loop inside the table ends
        Set<Integer> visited = new HashSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.push(0);
        while (!todo.isEmpty())
        {
            int ptr = todo.pop();
            if (!visited.add(ptr)) continue;
            // A link that points past the table's end is dropped silently.
            if (ptr + 14 > table.limit()) continue;

            int left    = table.getShort(ptr) & 0xFFFF;
            int right   = table.getShort(ptr + 2) & 0xFFFF;
            long esec   = table.getInt(ptr + 4) & 0xFFFF_FFFFL;
            long esize  = table.getInt(ptr + 8) & 0xFFFF_FFFFL;
            int  attrs  = table.get(ptr + 12) & 0xFF;
            int  nlen   = table.get(ptr + 13) & 0xFF;
            if (left == 0xFFFF && right == 0xFFFF && esec == 0xFFFF_FFFFL) continue;    // padding
            if (ptr + 14 + nlen > table.limit())
                throw new Recipe.Failure("extract_failed", "a damaged folder entry");

            byte[] raw = new byte[nlen];
            for (int i = 0; i < nlen; i++) raw[i] = table.get(ptr + 14 + i);
            // ISO-8859-1 maps each byte to one char, so checkName sees every byte of the name.
            String name = new String(raw, StandardCharsets.ISO_8859_1);
            checkName(name);

            String path = prefix + name;
            boolean dir = (attrs & 0x10) != 0;
            entries.add(new Entry(path, dir, esec, esize));
            // A folder of size 0 is listed but not walked.
            if (dir && esize != 0) walk(esec, esize, path + "/", depth + 1, seen);

            // Links are in 4-byte units, e.g. left 3 means offset 12. Both 0 and 0xFFFF mean no
            // child.
            if (left  != 0 && left  != 0xFFFF) todo.push(left  * 4);
            if (right != 0 && right != 0xFFFF) todo.push(right * 4);
        }
    }

    /**
     * A name that cannot be a file name is rejected, not flattened: the extract writes it verbatim,
     * and "platform/../../x" or "a/b" would open outside the target directory.
     */
    private static void checkName(String n) throws Recipe.Failure
    {
        boolean bad = n.isEmpty() || n.equals(".") || n.equals("..");
        for (int i = 0; i < n.length() && !bad; i++)
        {
            char c = n.charAt(i);
            bad = c < 0x20 || c == '/' || c == '\\';
        }
        if (bad) throw new Recipe.Failure("extract_failed", "a file name the phone can't hold: " + n);
    }

    /**
     * Files only, case-insensitive, first match, by a linear scan.
     */
    Entry find(String path)
    {
        for (Entry e : entries)
            if (!e.dir && e.path.equalsIgnoreCase(path)) return e;
        return null;
    }

    /** the first bytes of a file, at most max */
    ByteBuffer head(Entry e, int max) throws IOException
    {
        // e.g. a 1 GiB file with max 4096 reads only 4096 bytes.
        return read(base + e.sector * SECTOR, (int) Math.min(e.size, max));
    }

    /**
     * A streaming SHA-256 of one file, read in 1 MiB chunks rather than whole.
     */
    String sha256(Entry e) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException impossible)
        {
            throw new IllegalStateException(impossible);    // every Android has SHA-256
        }

        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        long pos = base + e.sector * SECTOR;
        for (long left = e.size; left > 0; )
        {
            // The last chunk is capped to what is left, e.g. 2.5 MiB reads as 1, 1 and 0.5 MiB.
            buf.clear().limit((int) Math.min(left, buf.capacity()));
            int n = img.read(buf, pos);
            if (n <= 0) throw new IOException("the disc image is truncated");
            buf.flip();
            md.update(buf);
            pos += n;
            left -= n;
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** the progress total: what extract() will actually copy */
    long gameBytes()
    {
        long sum = 0;
        for (Entry e : entries)
            if (!e.dir && !skipped(e)) sum += e.size;
        return sum;
    }

    /**
     * onProgress(done, total) -> false cancels the extract. It is called after each file and after
     * every chunk inside one.
     */
    interface Progress
    {
        boolean onProgress(long done, long total);
    }

    void extract(File dstDir, Progress progress) throws IOException, Recipe.Failure
    {
        // A derived path must stay under dstDir: a traversal in the disc image's own names must
        // not write outside the target directory.
        String dstRoot = dstDir.getCanonicalPath();
        // total leaves out skipped files, the same as gameBytes(), so done can reach total.
        long total = gameBytes(), done = 0;
        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        for (Entry e : entries)
        {
            if (e.dir || skipped(e)) continue;

            File out = new File(dstDir, e.path);
            if (!out.getCanonicalPath().startsWith(dstRoot + File.separator))
                throw new Recipe.Failure("extract_failed", "a file outside the image's folders: " + e.path);
            // Only the size is compared. The content of an earlier copy is not re-read.
            if (out.isFile() && out.length() == e.size)     // extracted on an earlier run
            {
                done += e.size;
                if (!progress.onProgress(done, total)) throw new Recipe.Failure("cancelled", "");
                continue;
            }

            out.getParentFile().mkdirs();
            // The final name only appears after a complete copy, so a torn file never passes the
            // size check above.
            File part = new File(out.getPath() + ".part");      // re-extracted whole if interrupted
            try (FileOutputStream fos = new FileOutputStream(part);
                 FileChannel ch = fos.getChannel())
            {
                long pos = base + e.sector * SECTOR;
                long left = e.size;
                while (left > 0)
                {
                    buf.clear().limit((int) Math.min(left, buf.capacity()));
                    int n = img.read(buf, pos);
                    if (n <= 0) throw new Recipe.Failure("extract_failed",
                            "the disc image is truncated at " + e.path);
                    buf.flip();
                    while (buf.hasRemaining()) ch.write(buf);
                    pos += n;
                    left -= n;
                    // Reports bytes copied so far, including the part of this file already
                    // written.
                    if (!progress.onProgress(done + e.size - left, total))
                        throw new Recipe.Failure("cancelled", "");
                }
            }
            // The rename happens after the stream is closed, so the data is complete under the
            // final name.
            if (!part.renameTo(out)) throw new IOException("can't rename " + part);
            done += e.size;
            if (!progress.onProgress(done, total)) throw new Recipe.Failure("cancelled", "");
        }
    }

    /**
     * The title id from a XEX2 header: optional header 0x00040006 points at a block whose title id
     * sits 12 bytes in. Length-checked against the buffer, so a damaged header gives null, not an exception.
     */
    static String xexTitleId(ByteBuffer xex)
    {
        xex.order(ByteOrder.BIG_ENDIAN);
        // Sets big-endian on the caller's buffer, which stays set after return.
        if (xex.limit() < 24 || xex.getInt(0) != 0x58455832) return null;       // "XEX2"

        // A huge count is harmless, because the limit check below ends the loop. A negative count
        // skips it.
        int count = xex.getInt(20);
        for (int i = 0; i < count; i++)
        {
            int e = 24 + i * 8;
            if (e + 8 > xex.limit()) return null;
            int id = xex.getInt(e), value = xex.getInt(e + 4);
            // value is an offset into the buffer. value <= limit - 16 guarantees that the 4 bytes
            // at value + 12 are in range, without overflowing as value + 16 would.
            if (id == 0x00040006 && value > 0 && value <= xex.limit() - 16)
                return String.format("%08X", xex.getInt(value + 12));
        }
        return null;
    }

    private ByteBuffer read(long offset, int size) throws IOException
    {
        // XDVDFS fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining())
        {
            // Channel reads may be short, so it loops. A read of 0 or -1 before the buffer is full
            // means the image ended.
            if (img.read(b, offset + b.position()) <= 0) throw new IOException("end of the image");
        }
        b.flip();
        return b;
    }

    private static boolean skipped(Entry e)
    {
        // Prefixes match case-sensitively against the disc path.
        for (String p : SKIP_PREFIXES) if (e.path.startsWith(p)) return true;
        return false;
    }

    static final class Entry
    {
        final String  path;
        final boolean dir;
        final long sector, size;

        Entry(String path, boolean dir, long sector, long size)
        {
            this.path = path;
            this.dir = dir;
            this.sector = sector;
            this.size = size;
        }
    }
}
