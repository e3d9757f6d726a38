/*
 * Parses a JSON recipe and reads its fields with defaults, then expands ${name} references in step
 * strings and argument lists. The constructor checks the format number and the presence of a steps
 * array, throwing Failure before any accessor runs. Vars holds bindings loaded from JSON, where
 * arrays become string lists, or put one by one. text resolves each reference against the extra
 * map first, then the stored map, and expands stored values again up to a fixed depth. args
 * flattens an argument array, splicing in object lists recorded by earlier steps or list
 * variables.
 */
package com.zalvatia.xdroid360;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game build recipe, parsed: it knows the schema and the variable
 * language.
 *
 * Variables: ${name} resolves against the extra map passed in, else against
 * {@link Vars} (which may hold lists). An unset or list-valued variable is a
 * tool_failed, never a silent empty string.
 */
final class Recipe {

    static final int FORMAT = 2;

    /** Failure codes a recipe (or a script step) may surface. */
    static final String[] CODES = {
            "source_unreadable", "source_not_seekable", "unknown_title",
            "missing_content", "unsupported_game_version", "not_enough_space",
            "extract_failed", "tool_failed", "compile_failed",
            "profile_mismatch", "link_failed", "abi_mismatch", "cancelled"
    };

    static boolean isCode(String code) {
        for (String c : CODES) {
            if (c.equals(code)) return true;
        }
        return false;
    }

    static final class Failure extends Exception {
        final String code;
        Failure(String code, String message) {
            super(message);
            // Any code not found in CODES, null included, is stored as "tool_failed", so a
            // Failure's code is always one of the known strings.
            this.code = isCode(code) ? code : "tool_failed";
        }
    }

    final String profileId;
    final JSONObject json;

    Recipe(String profileId, JSONObject json) throws Failure {
        this.profileId = profileId;
        this.json = json;
        // A missing "format" reads as -1 and fails like a wrong number; the message then shows the
        // value read, for example "p: recipe format -1".
        if (json.optInt("format", -1) != FORMAT) {
            throw new Failure("profile_mismatch",
                    profileId + ": recipe format " + json.optInt("format", -1));
        }
        if (json.optJSONArray("steps") == null) {
            throw new Failure("profile_mismatch", profileId + ": no steps");
        }
    }

    JSONObject game() {
        // A missing "game" object yields an empty one, so gameId falls back to profileId and title
        // falls back in turn to gameId.
        return json.optJSONObject("game") != null ? json.optJSONObject("game") : new JSONObject();
    }

    String gameId() { return game().optString("id", profileId); }
    String title() { return game().optString("title", gameId()); }
    String version() { return json.optString("version"); }

    /**
     * Both abi and kit are -1 when "requires" or the key is absent.
     */
    int abi() { return requires().optInt("abi", -1); }
    int kit() { return requires().optInt("kit", -1); }
    JSONObject tools() {
        return requires().optJSONObject("tools") != null ? requires().optJSONObject("tools") : new JSONObject();
    }
    private JSONObject requires() {
        return json.optJSONObject("requires") != null ? json.optJSONObject("requires") : new JSONObject();
    }

    List<String> titleIds() {
        List<String> out = new ArrayList<>();
        JSONArray a = game().optJSONArray("title_ids");
        if (a != null) {
            // Locale.ROOT keeps the uppercasing independent of the device locale, so ids compare
            // the same everywhere.
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i).toUpperCase(Locale.ROOT));
        }
        return out;
    }

    List<String> sourceFormats() {
        List<String> out = new ArrayList<>();
        JSONObject src = json.optJSONObject("source");
        JSONArray a = src != null ? src.optJSONArray("formats") : null;
        if (a != null) {
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        }
        return out;
    }

    /** "tree" when the source asks for a tree pick, otherwise "file". */
    String pick() {
        JSONObject src = json.optJSONObject("source");
        // A missing source, or any pick value other than exactly "tree", gives "file".
        return src != null && "tree".equals(src.optString("pick")) ? "tree" : "file";
    }

    long spaceMb(String key) {
        JSONObject s = json.optJSONObject("space");
        // Returns 0 when the "space" object or the key is absent.
        return s != null ? s.optLong(key, 0) : 0;
    }

    /** Identifies what a build was made from: format, game, version, kit
     *  and tools. */
    JSONObject stamp() {
        JSONObject j = new JSONObject();
        try {
            // Writes the FORMAT constant, which equals the recipe's own format because the
            // constructor rejected any other.
            j.put("format", FORMAT);
            j.put("game", gameId());
            j.put("version", version());
            j.put("kit", kit());
            j.put("tools", tools());
            return j;
        } catch (JSONException e) {
            throw new IllegalStateException(e); // string/int puts cannot fail
        }
    }

    /** Variable bindings: strings and lists of strings. */
    static final class Vars {
        private final Map<String, Object> map = new HashMap<>();

        void put(String key, String value) { map.put(key, value); }

        void putAll(JSONObject obj) {
            if (obj == null) return;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v = obj.opt(k);
                // Arrays are kept as string lists, reachable only through a bare "@name" in args;
                // text on such a name fails with "is a list".
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
                    map.put(k, list);
                } else if (v != null) {
                    // Numbers and booleans are stored as their string form, so they can be
                    // substituted by text.
                    map.put(k, String.valueOf(v));
                }
            }
        }

        String text(String spec) throws Failure { return text(spec, null); }

        String text(String spec, Map<String, String> extra) throws Failure {
            return text(spec, extra, 0);
        }

        private String text(String spec, Map<String, String> extra,
                            int depth) throws Failure {
            // depth grows by one per nested expansion of a stored value. With a = "${b}" and b =
            // "${a}", expanding "${a}" reaches depth 9 and throws here instead of recursing
            // forever.
            if (depth > 8) {
                throw new Failure("tool_failed",
                        "recipe: variables refer to each other in a loop: " + spec);
            }
            StringBuilder out = new StringBuilder();
            Matcher m = VAR.matcher(spec);
            int last = 0;
            while (m.find()) {
                out.append(spec, last, m.start());
                String name = m.group(1);
                // An extra entry shadows a stored variable of the same name.
                Object v = extra != null && extra.containsKey(name)
                        ? extra.get(name) : map.get(name);
                if (!(v instanceof String)) {
                    throw new Failure("tool_failed", "recipe: ${" + name + "} is "
                            + (v == null ? "not set" : "a list"));
                }
                // Values from the extra map are used as they are; stored
                // values may name other variables and are expanded again.
                if (extra == null || !extra.containsKey(name)) {
                    v = text((String) v, extra, depth + 1);
                }
                out.append(v);
                last = m.end();
            }
            // Appends the text after the last match; a spec with no references, or with a
            // malformed one such as "${1x}", comes back unchanged.
            out.append(spec.substring(last));
            return out.toString();
        }

        /** Expand a string list: "@objects:x" and bare "@name" (a variable
         *  holding a list from {@link #putAll}) become their items. */
        List<String> args(JSONArray raw, Map<String, String> extra,
                          Map<String, List<String>> objectLists) throws Failure {
            List<String> out = new ArrayList<>();
            if (raw == null) return out;
            for (int i = 0; i < raw.length(); i++) {
                String arg = raw.optString(i);
                if (arg.startsWith("@objects:")) {
                    // Keyed by the name after "@objects:"; null means the step that produces that
                    // list has not recorded it yet.
                    List<String> objects = objectLists.get(arg.substring("@objects:".length()));
                    if (objects == null) {
                        throw new Failure("tool_failed", "recipe: " + arg + " before that step ran");
                    }
                    out.addAll(objects);
                } else if (arg.startsWith("@") && map.get(arg.substring(1)) instanceof List) {
                    for (String item : (List<String>) map.get(arg.substring(1))) {
                        out.add(text(item, extra));
                    }
                } else if (arg.startsWith("@")) {
                    // An "@" argument naming a string or unset variable is rejected rather than
                    // treated as literal text.
                    throw new Failure("tool_failed", "recipe: " + arg + " is not a list variable");
                } else {
                    out.add(text(arg, extra));
                }
            }
            return out;
        }
    }

    /**
     * Names must start with a letter or underscore and contain only letters, digits and
     * underscores.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}");
}
