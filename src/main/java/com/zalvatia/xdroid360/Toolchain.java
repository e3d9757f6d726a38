package com.zalvatia.xdroid360;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed kit: what the toolchain bundle brought to the phone, and each game profile's recipes.
 *
 * profiles() reads the asset list and each profile's recipe.json back out of the zips in assets/games/.
 */
final class Toolchain
{
    private static final String KIT_ASSET = "kit.zip";
    private static final String GAMES     = "games";

    /**
     * Filled on the first profiles() call and never reset, so the list is fixed for the life of
     * the process.
     */
    private static List<Recipe> profiles;

    private Toolchain()
    {
    }

    static File root(Context context)        { return new File(context.getFilesDir(), "toolchain"); }
    static File kitDir(Context context)      { return new File(root(context), "kit"); }
    static File profileDir(Context context, String id)
                                             { return new File(new File(root(context), GAMES), id); }
    /** the toolchain binaries ship as .so files in the app's native library dir */
    static File tools(Context context)       { return new File(context.getApplicationInfo().nativeLibraryDir); }

    /** true when both the native tools and the kit asset are there */
    static boolean present(Context context)
    {
        return new File(tools(context), "libclang.so").isFile() && assetExists(context, KIT_ASSET);
    }

    /**
     * Every flavor this build can produce - one per assets/games/*.zip that carries a recipe.json.
     */
    static synchronized List<Recipe> profiles(Context context)
    {
        // An empty or partial list is cached too, so a failed asset listing is not retried until
        // the process restarts.
        if (profiles != null) return profiles;

        List<Recipe> found = new ArrayList<>();
        try
        {
            String[] names = context.getAssets().list(GAMES);
            if (names == null) names = new String[0];
            for (String zip : names)
            {
                if (!zip.endsWith(".zip")) continue;
                // The id is the file name minus ".zip", e.g. "foo.zip" gives "foo".
                String id = zip.substring(0, zip.length() - 4);
                byte[] recipe = entry(context, GAMES + "/" + zip, "recipe.json");
                if (recipe == null) continue;           // a zip without a recipe is not a flavor
                try
                {
                    found.add(new Recipe(id, new JSONObject(new String(recipe, StandardCharsets.UTF_8))));
                }
                catch (JSONException | Recipe.Failure e)
                {
                    // one flavor's bad recipe must not cost the rest their entry
                    Log.w("XDroid360", "profile " + id + ": " + e);
                }
            }
        }
        catch (IOException e)
        {
            Log.w("XDroid360", "profiles: " + e);
        }

        return (profiles = found);
    }

    static Recipe profile(Context context, String id)
    {
        // Null when no profile has this id.
        for (Recipe r : profiles(context)) if (r.profileId.equals(id)) return r;
        return null;
    }

    /** kit.json out of the kit asset, or an empty object when it can't be read */
    static JSONObject kitJson(Context context)
    {
        try
        {
            byte[] b = entry(context, KIT_ASSET, "kit.json");
            if (b != null) return new JSONObject(new String(b, StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            Log.w("XDroid360", "kit.json: " + e);
        }
        return new JSONObject();
    }

    /**
     * What about the kit doesn't fit the recipe (kit version, ABI or a tool's version), or null when it fits.
     */
    static String mismatch(Context context, Recipe recipe)
    {
        JSONObject kit = kitJson(context);
        // An absent or non-numeric "kit" key reads as -1.
        if (kit.optInt("kit", -1) != recipe.kit())
            return "kit " + kit.optInt("kit", -1) + ", recipe needs " + recipe.kit();
        // This build only serves ABI 2, so any other recipe ABI is a mismatch.
        if (recipe.abi() != GameActivity.DAO_ABI)
            return "ABI " + GameActivity.DAO_ABI + ", recipe needs " + recipe.abi();

        JSONObject tools = kit.optJSONObject("tools");
        JSONObject want  = recipe.tools();
        Iterator<String> it = want.keys();
        while (it.hasNext())
        {
            String k = it.next();
            // Only tools the recipe names are checked. A missing tools object or tool reads as "",
            // which differs from any non-empty wanted version.
            String have = tools != null ? tools.optString(k) : "";
            if (!have.equals(want.optString(k))) return k + " " + have + ", recipe needs " + want.optString(k);
        }
        return null;
    }

    /**
     * Unpacks the kit and the profile's own zip.
     */
    static void unpack(Context context, Recipe r) throws IOException
    {
        // The kit and the profile each keep their own stamp, so either one can be redone alone.
        unpackOnce(context, KIT_ASSET, kitDir(context));
        unpackOnce(context, GAMES + "/" + r.profileId + ".zip", profileDir(context, r.profileId));
    }

    /**
     * Unpacks once per launcher version: the .unpacked stamp is written last, so a torn tree has no
     * stamp and is wiped and redone next time. The stamp is the launcher's lastUpdateTime, which
     * changes with every new APK.
     */
    private static void unpackOnce(Context context, String asset, File dir) throws IOException
    {
        String stamp = launcherVersion(context);
        File mark = new File(dir, ".unpacked");
        // The stamp must match exactly. A missing, torn or older stamp all lead to a full redo.
        if (mark.isFile() && stamp.equals(new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8)))
            return;

        // Wiping first also removes a stale stamp, so a failure below leaves no stamp behind.
        Instance.deleteTree(dir);
        // A separator is appended before the prefix check, so a sibling such as "kit2" does not
        // pass as inside "kit".
        String root = dir.getCanonicalPath();
        byte[] buf = new byte[65536];

        try (InputStream in = context.getAssets().open(asset);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 65536)))
        {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null)
            {
                File out = new File(dir, e.getName());
                // zip slip: a crafted entry name must not walk out of the target dir
                if (!out.getCanonicalPath().startsWith(root + File.separator))
                    throw new IOException(asset + ": bad entry " + e.getName());

                if (e.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                // Zips need not carry directory entries, so each file's parent is created here.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out))
                {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
        // Written only after every entry is closed. An exception anywhere above skips it.
        Files.write(mark.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
    }

    private static String launcherVersion(Context context)
    {
        try
        {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // With no package info the stamp is the constant "?", so the unpack is never redone by
            // a version change.
            return "?";
        }
    }

    private static boolean assetExists(Context context, String name)
    {
        // Opening is the existence test. The stream is closed straight away.
        try (InputStream in = context.getAssets().open(name))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** One entry out of a zip asset, or null when the asset or the entry is missing */
    private static byte[] entry(Context context, String asset, String name) throws IOException
    {
        try (InputStream in = context.getAssets().open(asset);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 65536)))
        {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; )
            {
                // Names are compared exactly and case-sensitively. The first matching entry wins.
                if (!name.equals(e.getName())) continue;

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
            return null;
        }
        catch (FileNotFoundException gone)
        {
            // Only a missing asset gives null. Other read errors propagate.
            return null;        // no such asset
        }
    }
}
