/*
 * Works out what a picked game source holds and which build profile fits it. detect routes on
 * pick: a folder tree is probed file by file with the native STFS reader, while a single file is
 * first tested as a zip and otherwise parsed as a disc image. Only when that parse fails with
 * unknown_title is the file probed as a lone STFS package, which is then refused. Each path fills
 * the shared fields titleId, format, recipe, packages and the byte counts, and every problem
 * surfaces as a Recipe.Failure carrying a short code. profileFor then matches the title id and
 * format against Toolchain.profiles.
 */
package com.zalvatia.xdroid360;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loose game: a disc image (XISO) or an extracted STFS package folder,
 * given as one file, a SAF tree, or inside a zip. detect() reads the title id
 * and finds the profile for it.
 */
final class GameSource {

    final Uri uri;
    /**
     * Only "tree" selects folder detection; any other value, null included, is treated as a single
     * file.
     */
    final String pick;
    /**
     * Stays null until a path sets it; detectTree relies on that null to adopt the first probed
     * package's title.
     */
    String titleId;
    Recipe recipe;
    String format;         // xiso | stfs
    boolean zipped;
    String zipIso;         // the xiso's entry inside the zip, once known
    final List<Package> packages = new ArrayList<>();
    /**
     * Left null when the profile lists no xex hashes, and for every zip or STFS source, so null
     * means unchecked rather than unsupported.
     */
    Boolean supportedVersion;   // xiso: is default.xex one the profile targets
    long gameBytes;        // payload size
    /**
     * Stays zero for trees and plain disc images; only the zip path sets it.
     */
    long scratchBytes;     // peak single-package staging

    /** A file: either listed directly by the tree, or an entry of the zip. */
    static final class Package {
        final Uri uri;        // SAF file
        final String entry;   // zip entry
        final String contentType;
        final long size;

        Package(Uri uri, String entry, String contentType, long size) {
            this.uri = uri;
            this.entry = entry;
            this.contentType = contentType;
            this.size = size;
        }

        /**
         * Zip packages are built with a null uri and tree packages with a null entry, so the key
         * is the entry name or the document uri.
         */
        String key() { return entry != null ? entry : uri.toString(); }
    }

    private GameSource(Uri uri, String pick) {
        this.uri = uri;
        this.pick = pick;
    }

    static GameSource detect(Context ctx, Uri uri, String pick) throws Recipe.Failure {
        GameSource g = new GameSource(uri, pick);
        if ("tree".equals(pick)) g.detectTree(ctx);
        else g.detectFile(ctx);
        return g;
    }

    private void detectFile(Context ctx) throws Recipe.Failure {
        if (ZipSource.looksLikeZip(ctx, uri)) {
            detectZip(ctx);
            return;
        }
        // The Xiso reads through this channel, and all three are closed when the block exits,
        // including the early return to detectStfsFile.
        try (ParcelFileDescriptor pfd = open(ctx, uri);
             FileInputStream raw = new FileInputStream(pfd.getFileDescriptor());
             FileChannel ch = raw.getChannel()) {
            Xiso xiso;
            try {
                xiso = new Xiso(ch);
            } catch (Recipe.Failure f) {
                // Other failure codes from the image parser propagate unchanged; only an
                // unrecognised image gets a second look as STFS.
                if (!"unknown_title".equals(f.code)) throw f;
                detectStfsFile(pfd);
                return;
            }
            Xiso.Entry xex = xiso.find("default.xex");
            if (xex == null) throw new Recipe.Failure("unknown_title",
                    "the disc image has no default.xex");
            // The title id is parsed from the first 0x10000 bytes of default.xex, not from the
            // whole file.
            titleId = Xiso.xexTitleId(xiso.head(xex, 0x10000));
            format = "xiso";
            recipe = profileFor(ctx, titleId, "xiso");
            gameBytes = xiso.gameBytes();
            // Hashing runs only when the profile lists accepted hashes. A case-insensitive match
            // with any of them sets true, so with two listed hashes where the second matches, the
            // result is true.
            JSONArray hashes = xexHashes(recipe);
            if (hashes != null) {
                String hash = xiso.sha256(xex);
                boolean supported = false;
                for (int i = 0; i < hashes.length(); i++)
                    supported |= hashes.optString(i).equalsIgnoreCase(hash);
                supportedVersion = supported;
            }
        } catch (IOException e) {
            throw new Recipe.Failure("source_unreadable", e.toString());
        }
    }

    /**
     * A zip: either a disc image alone, or STFS packages whose paths name
     * their title and content type.
     */
    private void detectZip(Context ctx) throws Recipe.Failure {
        // Set first, so it is true even when detection below fails.
        zipped = true;
        try (ZipSource zip = ZipSource.open(ctx, uri)) {
            ZipEntry iso = zip.iso();
            List<ZipEntry> packageEntries = zip.packages();
            // A zip that holds both an image and package entries takes the STFS path.
            if (iso != null && packageEntries.isEmpty()) {
                format = "xiso";
                // The disc image isn't read here: take the first profile
                // that reads disc images; the build checks its title.
                for (Recipe r : Toolchain.profiles(ctx))
                    if (r.sourceFormats().contains("xiso") && !r.titleIds().isEmpty()) {
                        recipe = r;
                        titleId = r.titleIds().get(0);
                        break;
                    }
                if (recipe == null) throw new Recipe.Failure("unknown_title",
                        "no profile reads disc images");
                zipIso = iso.getName();
                gameBytes = iso.getSize();
                // The single image counts as the largest item to stage, so scratch equals its
                // size.
                scratchBytes = iso.getSize();
                return;
            }
            if (packageEntries.isEmpty()) throw new Recipe.Failure("unknown_title",
                    "the zip holds no disc image and no console folder");
            ZipEntry base = null;
            for (ZipEntry e : packageEntries)
                if ("000D0000".equals(ZipSource.contentType(e))) { base = e; break; }
            if (base == null) throw new Recipe.Failure("missing_content",
                    "no game package (000D0000) in the zip");
            // The base package names the title; the header's own title id wins
            // where it differs.
            titleId = ZipSource.titleId(base);
            // Without the native reader, the title named by the entry's path is kept unverified.
            if (StfsExtractor.available()) {
                File head = new File(ctx.getCacheDir(), "probe.stfs");
                try {
                    // Only the first 0x20000 bytes are inflated to the cache file for probing; the
                    // finally block deletes the file even when probing throws.
                    zip.inflateHead(base, head, 0x20000);
                    try (ParcelFileDescriptor hpfd = ParcelFileDescriptor.open(head,
                            ParcelFileDescriptor.MODE_READ_ONLY)) {
                        String json = StfsExtractor.nativeProbe(hpfd.getFd());
                        if (json == null) throw new Recipe.Failure("extract_failed",
                                base.getName() + " isn't an STFS package");
                        String tid = new JSONObject(json).optString("title_id")
                                .toUpperCase(Locale.ROOT);
                        // An empty title in the header keeps the path's title.
                        if (!tid.isEmpty()) titleId = tid;
                    }
                } catch (JSONException e) {
                    throw new Recipe.Failure("extract_failed", e.toString());
                } finally {
                    head.delete();
                }
            }
            if (titleId.isEmpty()) throw new Recipe.Failure("unknown_title",
                    "the zip's packages name no title");
            for (ZipEntry e : packageEntries) {
                String tid = ZipSource.titleId(e);
                // Packages whose path names no title are taken too.
                if (!tid.isEmpty() && !titleId.equals(tid)) continue;
                packages.add(new Package(null, e.getName(),
                        "0x" + ZipSource.contentType(e), e.getSize()));
                gameBytes += e.getSize();
                // Packages of 3 GB and 5 GB give gameBytes 8 GB and scratchBytes 5 GB.
                scratchBytes = Math.max(scratchBytes, e.getSize());
            }
            format = "stfs";
            // The profile is looked up only after packages are collected, so a failure here leaves
            // them filled.
            recipe = profileFor(ctx, titleId, "stfs");
        } catch (IOException e) {
            throw new Recipe.Failure("source_unreadable", e.toString());
        }
    }

    /** One STFS package handed over directly: always refused, with a hint. */
    private void detectStfsFile(ParcelFileDescriptor pfd) throws Recipe.Failure {
        // The probe only changes the hint in the message; this method always throws.
        String json = StfsExtractor.available() ? StfsExtractor.nativeProbe(pfd.getFd()) : null;
        throw new Recipe.Failure("unknown_title", "not an Xbox 360 disc image"
                + (json != null ? " (an STFS package: pick its folder instead)" : ""));
    }

    /** The tree: recognise every file, require a game package. */
    private void detectTree(Context ctx) throws Recipe.Failure {
        // Every file in a tree is probed natively, so there is nothing to fall back on.
        if (!StfsExtractor.available())
            throw new Recipe.Failure("unknown_title", "this launcher has no STFS reader");
        // Collect every file up to three folder levels below the picked one.
        List<Uri> files = new ArrayList<>();
        Uri root = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
        collectDocuments(ctx.getContentResolver(), root, 0, files);
        String paidType = null;
        // Files the probe rejects are skipped silently. Read or JSON errors are logged and
        // skipped, so one bad file does not stop the scan.
        for (Uri file : files) {
            try (ParcelFileDescriptor pfd = open(ctx, file)) {
                String json = StfsExtractor.nativeProbe(pfd.getFd());
                if (json == null) continue;
                JSONObject info = new JSONObject(json);
                String tid = info.optString("title_id").toUpperCase(Locale.ROOT);
                // The first recognised package fixes the title, so the provider's listing order
                // decides it when a folder mixes titles.
                if (titleId == null) titleId = tid;
                if (!titleId.equals(tid)) continue;
                packages.add(new Package(file, null, info.optString("content_type"),
                        info.optLong("size")));
                gameBytes += info.optLong("size");
                // Only a base-package content type, compared case-insensitively, makes the folder
                // acceptable.
                if ("0x000D0000".equalsIgnoreCase(info.optString("content_type")))
                    paidType = info.optString("content_type");
            } catch (IOException | JSONException e) {
                Log.w("XDroid360", "probe " + file + ": " + e);
            }
        }
        // The profile lookup comes before the base-package check, so a title with no profile
        // reports unknown_title even when its base package is missing.
        if (titleId == null) throw new Recipe.Failure("unknown_title",
                "no Xbox 360 packages in the folder");
        format = "stfs";
        recipe = profileFor(ctx, titleId, "stfs");
        if (paidType == null) throw new Recipe.Failure("missing_content",
                "no game package (000D0000) for " + titleId);
    }

    /** Every file under root, down to three folder levels. */
    private static void collectDocuments(ContentResolver cr, Uri root, int depth,
                                         List<Uri> out) {
        // The root's children are listed at depth 0 and folders down to depth 3 are still listed;
        // deeper ones are ignored without error.
        if (depth > 3) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(root,
                DocumentsContract.getDocumentId(root));
        try (Cursor c = cr.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor yields no files rather than an error.
            while (c != null && c.moveToNext()) {
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(root, c.getString(0));
                // Only the folder MIME type causes recursion; every other entry is added whatever
                // its type.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1)))
                    collectDocuments(cr, doc, depth + 1, out);
                else out.add(doc);
            }
        }
    }

    /**
     * Returns the first profile in Toolchain order that lists both the title and the format. A
     * null title goes straight to the failure, whose message then reads "null".
     */
    private static Recipe profileFor(Context ctx, String titleId, String format) throws Recipe.Failure {
        if (titleId != null)
            for (Recipe r : Toolchain.profiles(ctx))
                if (r.titleIds().contains(titleId) && r.sourceFormats().contains(format))
                    return r;
        throw new Recipe.Failure("unknown_title",
                "no profile for title " + titleId + " (" + format + ")");
    }

    /**
     * Follows inputs, then xex, then sha256 in the profile JSON; a missing level at any point
     * yields null.
     */
    static JSONArray xexHashes(Recipe recipe) {
        JSONObject inputs = recipe.json.optJSONObject("inputs");
        JSONObject xex = inputs != null ? inputs.optJSONObject("xex") : null;
        return xex != null ? xex.optJSONArray("sha256") : null;
    }

    /**
     * Opens read-only and maps a null descriptor, IOException and SecurityException to
     * source_unreadable; the caller owns and must close the returned descriptor.
     */
    static ParcelFileDescriptor open(Context ctx, Uri uri) throws Recipe.Failure {
        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) throw new Recipe.Failure("source_unreadable", "no file for " + uri);
            return pfd;
        } catch (IOException | SecurityException e) {
            throw new Recipe.Failure("source_unreadable", e.toString());
        }
    }
}
