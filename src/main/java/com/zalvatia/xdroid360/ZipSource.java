package com.zalvatia.xdroid360;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

/**
 * A zip read in place from the picked URI -- the zip itself never gets copied.
 * What's kept is the central directory and a local header offset per entry;
 * an entry's bytes are inflated straight to the destination when requested.
 */
final class ZipSource implements Closeable {

    /**
     * Signatures are little-endian ints that match getInt on the little-endian buffers from
     * read().
     */
    private static final int LOCAL = 0x04034b50, CENTRAL = 0x02014b50;
    private static final int EOCD = 0x06054b50, ZIP64_LOCATOR = 0x07064b50, ZIP64_EOCD = 0x06064b50;

    interface Progress {
        /** @return false if the job should stop */
        boolean onProgress(long done, long total);
    }

    /** An optional 8-hex-digit title folder, then a content-type folder, then the file. */
    private static final Pattern PACKAGE = Pattern.compile(
            "(?:^|/)(?:([0-9A-Fa-f]{8})/)?(000D0000|00000002|000B0000)/[^/]+$");

    private final ParcelFileDescriptor pfd;
    private final FileInputStream in;
    private final FileChannel channel;
    /**
     * Insertion order keeps central-directory order. A repeated name keeps its first position but
     * takes the later entry.
     */
    private final Map<String, ZipEntry> entries = new LinkedHashMap<>();
    private final Map<String, Long> offsets = new HashMap<>();

    private ZipSource(ParcelFileDescriptor pfd) throws IOException, Recipe.Failure {
        this.pfd = pfd;
        this.in = new FileInputStream(pfd.getFileDescriptor());
        this.channel = in.getChannel();
        try {
            // A non-seekable descriptor throws here, before any positional read is tried.
            channel.position(0);   // not every provider hands out seekable fds
        } catch (IOException e) {
            throw new Recipe.Failure("source_not_seekable", e.toString());
        }
        readCentralDirectory();
    }

    /** Whether the source starts with the ZIP local header signature. */
    static boolean looksLikeZip(Context context, android.net.Uri uri) {
        try (ParcelFileDescriptor pfd = GameSource.open(context, uri);
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            byte[] magic = new byte[4];
            // "PK\3\4" is the LOCAL signature as its bytes appear in the file.
            return in.read(magic) == 4
                    && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
        } catch (IOException | Recipe.Failure e) {
            return false;
        }
    }

    static ZipSource open(Context context, android.net.Uri uri) throws Recipe.Failure {
        ParcelFileDescriptor pfd = GameSource.open(context, uri);
        try {
            return new ZipSource(pfd);
        } catch (IOException | Recipe.Failure e) {
            // The constructor did not finish, so nothing else will ever close this descriptor.
            try { pfd.close(); } catch (IOException ignored) {}
            if (e instanceof Recipe.Failure) throw (Recipe.Failure) e;
            // Failures keep their own code; any other I/O error means a damaged zip.
            throw new Recipe.Failure("extract_failed",
                    "the zip's folder table is damaged: " + e);
        }
    }

    private void readCentralDirectory() throws IOException, Recipe.Failure {
        long size = channel.size();
        // EOCD plus the longest possible zip comment.
        int tail = (int) Math.min(size, 22 + 0xffff);
        ByteBuffer t = read(size - tail, tail);
        int at = -1;
        // The EOCD record is at least 22 bytes, so the scan starts 22 bytes from the end and walks
        // back through any comment. For a 1000-byte zip with no comment, tail is 1000 and the
        // record is found at i = 978.
        for (int i = tail - 22; i >= 0; i--) {
            if (t.getInt(i) == EOCD) {
                at = i;
                break;
            }
        }
        if (at < 0) throw new Recipe.Failure("unknown_title", "not a zip (no end of central directory)");
        long total = t.getShort(at + 10) & 0xffff;
        long cdSize = t.getInt(at + 12) & 0xffffffffL;
        long cdOffset = t.getInt(at + 16) & 0xffffffffL;
        // ZIP64: the zip64 end record replaces the 32-bit fields above.
        if (at >= 20 && t.getInt(at - 20) == ZIP64_LOCATOR) {
            ByteBuffer z = read(t.getLong(at - 20 + 8), 56);
            if (z.getInt(0) != ZIP64_EOCD)
                throw new Recipe.Failure("extract_failed", "damaged ZIP64 end record");
            total = z.getLong(32);
            cdSize = z.getLong(40);
            cdOffset = z.getLong(48);
        }
        // Corrupt sizes fail cleanly instead of allocating huge buffers.
        if (total > 0x100000 || cdSize > Integer.MAX_VALUE || cdOffset + cdSize > size)
            throw new Recipe.Failure("extract_failed", "the zip's folder table is damaged");

        ByteBuffer cd = read(cdOffset, (int) cdSize);
        int pos = 0;
        for (long i = 0; i < total; i++) {
            if (pos + 46 > cd.limit() || cd.getInt(pos) != CENTRAL)
                throw new Recipe.Failure("extract_failed", "damaged zip entry");
            int method = cd.getShort(pos + 10) & 0xffff;
            long csize = cd.getInt(pos + 20) & 0xffffffffL;
            long usize = cd.getInt(pos + 24) & 0xffffffffL;
            int nameLen = cd.getShort(pos + 28) & 0xffff;
            int extraLen = cd.getShort(pos + 30) & 0xffff;
            int commentLen = cd.getShort(pos + 32) & 0xffff;
            long localOffset = cd.getInt(pos + 42) & 0xffffffffL;
            // This read is signed, which is harmless because only bit 0x800 is tested.
            int flags = cd.getShort(pos + 8);
            byte[] name = new byte[nameLen];
            for (int j = 0; j < nameLen; j++) name[j] = cd.get(pos + 46 + j);
            // Flag bit 11 marks UTF-8 names; otherwise ISO-8859-1 maps each byte to one char.
            String entryName = new String(name, (flags & 0x800) != 0
                    ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1);
            // 0xffffffff fields take their 64-bit value from the zip64 extra.
            int extra = pos + 46 + nameLen, e = extra;
            while (e + 4 <= extra + extraLen) {
                int id = cd.getShort(e) & 0xffff, len = cd.getShort(e + 2) & 0xffff;
                if (id == 1) {   // zip64
                    int q = e + 4;
                    // The zip64 extra holds only the fields whose 32-bit value is 0xffffffff,
                    // always in the order uncompressed size, compressed size, local offset, so q
                    // moves on only past the fields actually present.
                    if (usize == 0xffffffffL && q + 8 <= e + 4 + len) { usize = cd.getLong(q); q += 8; }
                    if (csize == 0xffffffffL && q + 8 <= e + 4 + len) { csize = cd.getLong(q); q += 8; }
                    if (localOffset == 0xffffffffL && q + 8 <= e + 4 + len) localOffset = cd.getLong(q);
                }
                e += 4 + len;
            }
            pos += 46 + nameLen + extraLen + commentLen;
            // Folder entries are skipped only after pos has moved past them, so the walk stays
            // aligned.
            if (entryName.endsWith("/")) continue;   // folder
            ZipEntry entry = new ZipEntry(entryName);
            // Any method other than 8 is handled as stored data.
            entry.setMethod(method == 8 ? ZipEntry.DEFLATED : ZipEntry.STORED);
            entry.setSize(usize);
            entry.setCompressedSize(csize);
            entries.put(entryName, entry);
            offsets.put(entryName, localOffset);
        }
    }

    /** The largest .iso entry in the zip, or null. */
    ZipEntry iso() {
        ZipEntry best = null;
        for (ZipEntry e : entries.values()) {
            if (!e.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) continue;
            // The strict comparison keeps the earlier entry when sizes tie.
            if (best == null || e.getSize() > best.getSize()) best = e;
        }
        return best;
    }

    /** The entries that sit in a package content folder, in path order. */
    List<ZipEntry> packages() {
        List<ZipEntry> out = new ArrayList<>();
        for (ZipEntry e : entries.values()) if (PACKAGE.matcher(e.getName()).find()) out.add(e);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The entry's title ID folder, upper-cased; "" if there is none. */
    static String titleId(ZipEntry entry) {
        Matcher m = PACKAGE.matcher(entry.getName());
        // Group 1 is null when the optional title folder is absent.
        return m.find() && m.group(1) != null ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    /** The entry's content folder (000D0000/00000002/000B0000). */
    static String contentType(ZipEntry entry) {
        Matcher m = PACKAGE.matcher(entry.getName());
        return m.find() ? m.group(2) : "";
    }

    ZipEntry entry(String name) {
        return entries.get(name);
    }

    /** Inflates the first headBytes of the entry into a file. */
    void inflateHead(ZipEntry entry, File out, int headBytes) throws IOException, Recipe.Failure {
        try (OutputStream o = new java.io.FileOutputStream(out)) {
            copy(entry, o, headBytes, (a, b) -> true);
        }
    }

    /** Inflates the entry to file (through a .part file and a rename). Progress gives bytes inflated. */
    void inflate(ZipEntry entry, File out, Progress progress) throws IOException, Recipe.Failure {
        // An existing file is taken as finished when its length matches the recorded size, so
        // progress is reported once at 100%.
        if (out.isFile() && out.length() == entry.getSize()) {
            // Already extracted in full: just report it done.
            if (!progress.onProgress(entry.getSize(), entry.getSize()))
                throw new Recipe.Failure("cancelled", "");
            return;
        }
        out.getParentFile().mkdirs();
        File part = new File(out.getPath() + ".part");
        boolean done = false;
        try (OutputStream o = new java.io.FileOutputStream(part)) {
            long written = copy(entry, o, Long.MAX_VALUE, progress);
            // A stream shorter or longer than the recorded size means a damaged zip.
            if (written != entry.getSize())
                throw new Recipe.Failure("extract_failed", entry.getName() + ": "
                        + written + " of " + entry.getSize() + " bytes");
            done = true;
        } finally {
            // A cancelled, failed or short copy leaves no .part file behind.
            if (!done) part.delete();
        }
        // The old file is removed first because renameTo can fail when the target already exists.
        out.delete();
        if (!part.renameTo(out)) throw new IOException("can't rename " + part);
    }

    /** Inflates the entry to the stream, stopping at maxBytes; @return bytes inflated. */
    private long copy(ZipEntry entry, OutputStream o, long maxBytes, Progress progress)
            throws IOException, Recipe.Failure {
        Long local = offsets.get(entry.getName());
        if (local == null) throw new Recipe.Failure("source_unreadable", "no " + entry.getName() + " in the zip");
        // The data follows the local header and the local header's own name and extra fields.
        ByteBuffer lh = read(local, 30);
        if (lh.getInt(0) != LOCAL)
            throw new Recipe.Failure("extract_failed", entry.getName() + ": damaged local header");
        // The local name and extra lengths can differ from the central directory's, so the data
        // offset has to come from the local header itself.
        long dataOffset = local + 30 + (lh.getShort(26) & 0xffff) + (lh.getShort(28) & 0xffff);
        long remaining = entry.getCompressedSize();
        long total = 0;
        byte[] buf = new byte[1 << 20];
        // Zip entries hold raw deflate data, without the zlib header.
        Inflater inflater = entry.getMethod() == ZipEntry.DEFLATED
                ? new Inflater(true) : null;
        ByteBuffer raw = ByteBuffer.allocate(1 << 20);
        try {
            while (total < maxBytes) {
                if (inflater == null && remaining <= 0) break;
                // A deflated entry ends only once every compressed byte has been read and the
                // inflater reports the end of the stream; a stored entry ends as soon as its
                // compressed bytes run out.
                if (inflater != null && remaining <= 0 && inflater.finished()) break;
                if (inflater == null || inflater.needsInput()) {
                    if (remaining <= 0) { inflater.setInput(new byte[1]); }   // no data left: a dummy byte lets inflate run on
                    else {
                        raw.clear();
                        raw.limit((int) Math.min(remaining, raw.capacity()));
                        int n = channel.read(raw, dataOffset);
                        if (n <= 0) throw new Recipe.Failure("extract_failed", entry.getName() + ": the zip is truncated");
                        dataOffset += n;
                        remaining -= n;
                        if (inflater == null) {
                            raw.flip();
                            // A stored chunk is trimmed the same way, so a head copy stops at
                            // exactly maxBytes.
                            int cnt = (int) Math.min(n, maxBytes - total);
                            o.write(raw.array(), 0, cnt);   // STORED: already the content
                            total += cnt;
                            if (!progress.onProgress(total, entry.getSize()))
                                throw new Recipe.Failure("cancelled", "");
                        } else inflater.setInput(raw.array(), 0, n);
                        continue;
                    }
                }
                int got;
                try {
                    do {
                        // The request is capped at maxBytes - total, so inflateHead never writes
                        // more than headBytes, even when a whole buffer could be filled.
                        got = inflater.inflate(buf, 0, (int) Math.min(buf.length, maxBytes - total));
                        if (got <= 0) break;
                        o.write(buf, 0, got);
                        total += got;
                    } while (total < maxBytes);
                } catch (DataFormatException e) {
                    throw new Recipe.Failure("extract_failed", entry.getName() + ": " + e.getMessage());
                }
                if (!progress.onProgress(total, entry.getSize()))
                    throw new Recipe.Failure("cancelled", "");
                if (inflater.needsDictionary())
                    throw new Recipe.Failure("extract_failed", entry.getName() + ": unsupported compression");
            }
        } finally {
            if (inflater != null) inflater.end();   // frees the native state on every path
        }
        return total;
    }

    /**
     * Positional reads leave the channel position alone. This loops until the buffer is full and
     * throws at end of file rather than returning a short buffer.
     */
    private ByteBuffer read(long pos, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int n = channel.read(b, pos + b.position());
            if (n <= 0) throw new IOException("end of the zip");
        }
        b.flip();
        return b;
    }

    @Override
    public void close() throws IOException {
        // The descriptor is closed even if closing the stream throws.
        try {
            in.close();
        } finally {
            pfd.close();
        }
    }
}
