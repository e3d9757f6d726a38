package com.zalvatia.xdroid360;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game instance: its directory, its game library and its settings, kept in
 * instance.json.
 */
final class Instance {

    static final String DEV_ID = "dev";

    static final int HUD_OFF = 0;
    static final int HUD_FPS = 1;
    static final int HUD_FULL = 2;

    static final String LANGUAGE_ENGLISH = "english";
    static final String LANGUAGE_ITALIAN = "italian";
    static final String LANGUAGE_SPANISH = "spanish";
    static final String[] LANGUAGES = {LANGUAGE_ENGLISH, LANGUAGE_ITALIAN, LANGUAGE_SPANISH};
    static final String DRIVER_AUTO = "auto";
    static final String DRIVER_SYSTEM = "system";
    static final String DRIVER_BUILTIN = "builtin";
    static final String DRIVER_CUSTOM = "custom";
    static final String SYSMEM_AUTO = "auto";
    static final String SYSMEM_OFF = "off";
    static final String SYSMEM_ON = "on";

    static final String DAO_TITLE_ID = "454108C0";

    static final String RENDERER_NATIVE = "native";
    static final String RENDERER_XENIA = "xenia";

    final String id;
    final File root;
    // null for the development build: its game library ships inside the APK.
    final File library;

    String name;
    JSONObject manifest;

    String driver = DRIVER_AUTO;
    String sysmem = SYSMEM_AUTO;
    int textureLodBias = 2;
    int hudMode = HUD_OFF;
    String language = "";       //empty = follow the device system language.
    boolean diagnostics = false;
    boolean vibrateOnTouch = false;
    /**
     * 0 until the player picks one. frameRateToUse() replaces any value that is not among the
     * option's choices.
     */
    int frameRate = 0;

    String preset = "";

    boolean presetWritten = false;

    // The chosen core. Empty or unknown = decided by the title id (see
    // rendererToUse()).
    String renderer = "";

    private Instance(String id, File root, File library) {
        this.id = id;
        this.root = root;
        this.library = library;
    }

    /**
     * The core that will actually run this instance: the one explicitly chosen, else
     * the native core for the Dragon Age: Origins title id and Xenia for any other.
     */
    String rendererToUse() {
        // Any other value, including empty, falls through to the title-id rule.
        if (RENDERER_NATIVE.equals(renderer) || RENDERER_XENIA.equals(renderer)) return renderer;
        return titleId().equals(DAO_TITLE_ID) ? RENDERER_NATIVE : RENDERER_XENIA;
    }

    File game() { return new File(root, "game"); }
    File userdata() { return new File(root, "userdata"); }
    File driverDir() { return new File(root, "driver"); }
    File presetsDir() { return new File(root, "presets"); }

    /** Whether this instance is the development build, whose game ships in the APK. */
    boolean isDev() { return DEV_ID.equals(id); }

    /**
     * The player's own custom driver: the first .so file under driver/.
     *
     * @return null when there is no custom driver to load
     */
    File customDriver() {
        // listFiles() returns null when driver/ is missing and gives no fixed order. With several
        // .so files, which one counts as first depends on the filesystem.
        File[] files = driverDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".so")) return file;
            }
        }
        return null;
    }

    // The build's sod_title_id, else the manifest's title_id, upper-cased.
    String titleId() {
        JSONObject build = manifest.optJSONObject("build");
        String title = build != null ? build.optString("sod_title_id") : "";
        if (!title.isEmpty()) return title.toUpperCase(Locale.ROOT);
        // A manifest with no title_id falls back to DAO_TITLE_ID. The development build's empty
        // manifest therefore resolves to the native core in rendererToUse().
        return manifest.optString("title_id", DAO_TITLE_ID).toUpperCase(Locale.ROOT);
    }

    /** The manifest option of this name, or null if the variant does not offer it. */
    JSONObject option(String name) {
        JSONObject options = manifest.optJSONObject("options");
        return options != null ? options.optJSONObject(name) : null;
    }

    /**
     * The choice frame_rate resolves to: this slot's own selection when it is still
     * one of option("frame_rate")'s choices, else the option's default, else its first
     * choice. 0 when the game's manifest does not offer the option or any choices.
     */
    int frameRateToUse() {
        JSONObject option = option("frame_rate");
        if (option == null) return 0;
        JSONArray choices = option.optJSONArray("choices");
        if (choices == null || choices.length() == 0) return 0;
        for (int i = 0; i < choices.length(); i++) {
            int rate = choices.optInt(i);
            if (rate == frameRate) return frameRate;
        }
        // The saved rate is kept only if it is listed. For example, with choices [30, 60], a saved
        // 45 and default 30, this returns 30. Without a default it returns the first choice.
        return option.optInt("default", choices.optInt(0));
    }

    /**
     * The preset choices of the manifest that have a matching .cfg file under
     * presets/.
     */
    List<String> presets() {
        List<String> result = new ArrayList<>();

        JSONObject preset = option("preset");
        JSONArray choices = preset != null ? preset.optJSONArray("choices") : null;
        if (choices == null) return result;

        for (int i = 0; i < choices.length(); i++) {
            String name = choices.optString(i);
            // The pattern allows only lowercase letters, digits and underscores. That keeps each
            // choice a plain file name directly inside presets/.
            if (name.matches("[a-z0-9_]+") && new File(presetsDir(), name + ".cfg").isFile()) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * What shaped this instance. A built one records its profile, an imported one its
     * build id and title update.
     */
    String buildLabel() {
        if (isDev()) return "development build (game built into the APK)";

        JSONObject recipe = manifest.optJSONObject("recipe");
        if (recipe != null) return "built on this phone, profile " + recipe.optString("version", "?");

        JSONObject build = manifest.optJSONObject("build");
        String commit = build != null ? build.optString("daodroid", "?") : "?";
        // Only the first 8 characters are shown. For example, "0123456789ab" becomes "01234567".
        String shortCommit = commit.length() > 8 ? commit.substring(0, 8) : commit;
        Object update = manifest.opt("title_update");
        // Only a numeric title_update is shown. A string or other value adds nothing.
        String patch = update instanceof Number ? ", Title Update " + update : "";
        return "build " + shortCommit + patch;
    }

    /** Writes the name, manifest and settings to instance.json. */
    void save() throws IOException {
        JSONObject out = new JSONObject();
        try {
            out.put("name", name);
            out.put("manifest", manifest);

            JSONObject settings = new JSONObject();
            settings.put("driver", driver);
            settings.put("sysmem", sysmem);
            settings.put("texture_lod_bias", textureLodBias);
            settings.put("hud_mode", hudMode);
            settings.put("language", language);
            settings.put("diagnostics", diagnostics);
            settings.put("vibrate_on_touch", vibrateOnTouch);
            settings.put("frame_rate", frameRate);
            settings.put("preset", preset);
            settings.put("preset_written", presetWritten);
            settings.put("renderer", renderer);
            out.put("settings", settings);
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type
            // for a failed save.
            throw new IOException(e);
        }

        // Files.write does not create parent directories, so root must exist first. If mkdirs
        // fails, the write throws.
        root.mkdirs();
        String text;
        try {
            text = out.toString(2);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.write(new File(root, "instance.json").toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    private void load() {
        File file = new File(root, "instance.json");
        // A slot with no instance.json keeps the defaults from open() or built().
        if (!file.isFile()) return;

        try {
            JSONObject in = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            name = in.optString("name", name);

            JSONObject manifest = in.optJSONObject("manifest");
            // A record without a manifest keeps the empty one set by open(), so manifest is never
            // null here.
            if (manifest != null) this.manifest = manifest;

            JSONObject settings = in.optJSONObject("settings");
            if (settings != null) {
                driver = settings.optString("driver", driver);
                sysmem = settings.optString("sysmem", sysmem);
                textureLodBias = settings.optInt("texture_lod_bias", textureLodBias);
                language = settings.optString("language", language);
                diagnostics = settings.optBoolean("diagnostics", diagnostics);
                // New key, older records carry the old bool instead.
                if (settings.has("hud_mode")) {
                    hudMode = settings.optInt("hud_mode", hudMode);
                } else {
                    // Without hud_mode, a missing perf_overlay counts as true. So a record with
                    // neither key gets HUD_FULL, not the HUD_OFF field default.
                    hudMode = settings.optBoolean("perf_overlay", true) ? HUD_FULL : HUD_OFF;
                }
                vibrateOnTouch = settings.optBoolean("vibrate_on_touch", vibrateOnTouch);
                frameRate = settings.optInt("frame_rate", frameRate);
                preset = settings.optString("preset", preset);
                presetWritten = settings.optBoolean("preset_written", presetWritten);
                renderer = settings.optString("renderer", renderer);
            }
        } catch (IOException | JSONException e) {
            // A corrupt instance.json must not make the slot disappear: it keeps
            // its defaults.
            Log.w("XDroid360", "instance.json of " + id + ": " + e);
        }
    }

    // The app's external files directory when available, else the internal one.
    static File daoRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "dao");
    }

    static File instancesRoot(Context context) {
        return new File(daoRoot(context), "instances");
    }

    /**
     * Each built instance's own libgame.so, in internal storage under
     * instances/&lt;id&gt;/, so building one instance does not replace another's library.
     */
    static File libraryFor(Context context, String id) {
        return new File(new File(new File(context.getFilesDir(), "instances"), id), "libgame.so");
    }

    /** Whether the APK ships a compiled game in its native library directory. */
    static boolean apkHasGameLibrary(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libgame.so").isFile();
    }

    /**
     * Opens the slot — the development build or one built instance — without checking
     * it, and reads back its saved state.
     */
    static Instance open(Context context, String id) {
        Instance instance;
        if (DEV_ID.equals(id)) {
            instance = new Instance(id, daoRoot(context), null);
            instance.name = "Dragon Age: Origins (development)";
            instance.manifest = new JSONObject();
            // The development build defaults to the custom driver; a saved setting can still
            // replace it.
            instance.driver = DRIVER_CUSTOM;
        } else {
            instance = new Instance(id, new File(instancesRoot(context), id),
                    libraryFor(context, id));
            instance.name = "Dragon Age: Origins";
            instance.manifest = new JSONObject();
        }
        // Loading after the defaults are set lets saved values override them. Keys the record
        // lacks keep the defaults.
        instance.load();
        return instance;
    }

    /** All launchable instances. The development build first. */
    static List<Instance> list(Context context) {
        List<Instance> result = new ArrayList<>();

        // Offered only when the APK actually ships the game and its xex is present.
        if (apkHasGameLibrary(context)
                && new File(new File(daoRoot(context), "game"), "default.xex").isFile()) {
            // The development build is always first when present, ahead of the sorted built
            // instances.
            result.add(open(context, DEV_ID));
        }

        File[] files = instancesRoot(context).listFiles();
        if (files != null) {
            // Sorting by path gives the list a stable order between calls.
            Arrays.sort(files);
            for (File dir : files) {
                // Only slots with both a saved instance.json and their own library.
                if (dir.isDirectory()
                        && new File(dir, "instance.json").isFile()
                        && libraryFor(context, dir.getName()).isFile()) {
                    // A directory lacking either file is skipped silently, not deleted.
                    result.add(open(context, dir.getName()));
                }
            }
        }
        return result;
    }

    /** A new built slot, not yet saved. */
    static Instance built(Context context, String id, String titleId, String name, JSONObject recipe) {
        Instance instance = new Instance(id, new File(instancesRoot(context), id),
                libraryFor(context, id));
        instance.manifest = new JSONObject();
        try {
            instance.manifest.put("format", 2);
            instance.manifest.put("title_id", titleId);
            instance.manifest.put("title", name);
            instance.manifest.put("recipe", recipe);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        instance.name = name;
        return instance;
    }

    /**
     * The language actually chosen for the launch: the player's, or else the device
     * language mapped onto one we support, or else English.
     */
    String languageToUse() {
        if (!language.isEmpty()) return language;

        // Only the language code is checked. Every language besides Spanish and Italian maps to
        // English.
        switch (Locale.getDefault().getLanguage()) {
            case "es": return LANGUAGE_SPANISH;
            case "it": return LANGUAGE_ITALIAN;
            default:   return LANGUAGE_ENGLISH;
        }
    }

    /** "Dragon Age: Origins" → "Dragon Age: Origins 2" if that one is taken too. */
    static String uniqueName(List<Instance> existing, String base) {
        Set<String> taken = new HashSet<>();
        for (Instance instance : existing) taken.add(instance.name);

        // Numbering starts at 2. With "A" and "A 2" taken, base "A" yields "A 3".
        int n = 2;
        String name = base;
        while (taken.contains(name)) name = base + " " + (n++);
        return name;
    }

    /** Removes the instance; its library goes with it. */
    void delete(Context context) {
        if (isDev()) {
            // The development build's root is the shared dao directory that also
            // holds the other instances, so only its own entries are removed.
            for (String name : new String[]{"game", "userdata", "driver", "title_update",
                    "presets", "instance.json", "banner.jpg"}) {
                deleteTree(new File(root, name));
            }
            return;
        }
        deleteTree(root);
        // The library's parent is files/instances/<id> in internal storage, so that whole
        // per-instance directory goes, not just libgame.so.
        if (library != null) deleteTree(library.getParentFile());
    }

    static void deleteTree(File dir) {
        // A missing path is a no-op. For a plain file, listFiles() returns null, so only the file
        // itself is deleted. Failed deletions are not reported.
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        dir.delete();
    }
}
