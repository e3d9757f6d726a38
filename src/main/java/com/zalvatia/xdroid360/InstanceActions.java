package com.zalvatia.xdroid360;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Common actions on an {@link Instance}.
 */
final class InstanceActions {
  private InstanceActions() {}

  /** Lets the user pick an instance; with a single one, it is taken without asking. */
  static void choose(Activity ctx, int titleRes, List<Instance> items, Consumer<Instance> then) {
    // With no instances, then is never called.
    if (items.isEmpty()) {
      Toast.makeText(ctx, R.string.launcher_empty_title, Toast.LENGTH_LONG).show();
      return;
    }
    // A single instance is passed straight on with no dialog.
    if (items.size() == 1) {
      then.accept(items.get(0));
      return;
    }
    String[] names = new String[items.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = items.get(i).name;
    }
    new MaterialAlertDialogBuilder(ctx)
        .setTitle(titleRes)
        .setItems(names, (d, which) -> then.accept(items.get(which)))
        .show();
  }

  /** Persists the custom driver picked by the user into the instance's driver dir. */
  static void installDriver(Activity ctx, Instance instance, Uri uri) {
    try {
      var dir = instance.driverDir();
      File written = null;
      dir.mkdirs();
      var name = displayName(ctx, uri);
      if (name != null && name.toLowerCase().endsWith(".zip")) {
        try (var zip = new ZipInputStream(ctx.getContentResolver().openInputStream(uri))) {
          for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            // Only the first .so entry is used; the loop breaks after copying it.
            if (entry.isDirectory() || !entry.getName().endsWith(".so")) {
              continue;
            }
            // Old drivers are cleared only once a .so entry is found, so a zip without one leaves
            // the installed driver in place and ends in the "not found" toast.
            clearDrivers(dir);
            // getName() drops any folders in the entry path, so the driver always lands directly
            // in dir.
            written = new File(dir, new File(entry.getName()).getName());
            copy(zip, written);
            break;
          }
        }
      } else {
        // A bare driver file; anything not named .so is stored as libvulkan_custom.so.
        clearDrivers(dir);
        written = new File(dir,
            name != null && name.endsWith(".so") ? new File(name).getName() : "libvulkan_custom.so");
        try (var in = ctx.getContentResolver().openInputStream(uri)) {
          copy(in, written);
        }
      }
      // Only a zip with no .so entry leaves this null; the bare-file branch always sets it.
      if (written == null) {
        Toast.makeText(ctx, R.string.driver_not_found, Toast.LENGTH_LONG).show();
        return;
      }
      // The instance switches to the custom driver only after a file was written.
      instance.driver = Instance.DRIVER_CUSTOM;
      instance.save();
      Toast.makeText(ctx,
          ctx.getString(R.string.driver_installed, written.getName()), Toast.LENGTH_LONG).show();
    } catch (IOException e) {
      Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Installs game saves into the instance: the zip entries are laid out under
   * {@code userdata/content/<title>/00000001/}.
   */
  static void installSaves(Activity ctx, Instance instance, Uri uri) {
    var base = savesDir(instance);
    int count = 0;
    try (var zip = new ZipInputStream(ctx.getContentResolver().openInputStream(uri))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        if (entry.isDirectory()) {
          continue;
        }
        var name = entry.getName().replace('\\', '/');
        // Accept both layouts: the bare save folder and a full content tree.
        int at = name.indexOf("00000001/");
        if (at >= 0) {
          name = name.substring(at + "00000001/".length());
        }
        // Don't let the zip write outside the folder.
        if (name.isEmpty() || name.contains("..")) {
          continue;
        }
        var out = new File(base, name);
        out.getParentFile().mkdirs();
        copy(zip, out);
        count++;
      }
      Toast.makeText(ctx, ctx.getString(R.string.saves_installed, count), Toast.LENGTH_LONG)
          .show();
    } catch (IOException e) {
      Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Copies the shareable shader cache of {@code from} into {@code into}, never overwriting a
   * file that is at least as big.
   *
   * @return the number of copied files
   */
  static int copyShaderCache(Instance from, Instance into) throws IOException {
    var src = new File(from.userdata(), "shader_cache/shaders/shareable");
    var dst = new File(into.userdata(), "shader_cache/shaders/shareable");
    // Null when the source folder is missing or not a directory.
    var files = src.listFiles();
    if (files == null)
      return 0;
    dst.mkdirs();
    int n = 0;
    for (var f : files) {
      if (!f.isFile()) {
        continue;
      }
      var out = new File(dst, f.getName());
      // An existing copy of equal or greater length is treated as at least as warm and is kept.
      if (out.isFile() && out.length() >= f.length()) {
        continue;
      }
      try (var in = new java.io.FileInputStream(f)) {
        copy(in, out);
      }
      n++;
    }
    return n;
  }

  /** Another instance of the same title holding the biggest shader cache, or null. */
  static Instance warmestOther(List<Instance> all, Instance instance) {
    Instance best = null;
    // Starting at 0 means an instance whose cache is empty or missing is never returned; on equal
    // sizes the first one listed wins.
    long bestSize = 0;
    for (var other : all) {
      if (other.id.equals(instance.id) || !other.titleId().equals(instance.titleId())) {
        continue;
      }
      var dir = new File(other.userdata(), "shader_cache/shaders/shareable");
      long size = 0;
      var files = dir.listFiles();
      if (files != null) {
        for (var f : files)
          size += f.length();
      }
      if (size > bestSize) {
        best = other;
        bestSize = size;
      }
    }
    return best;
  }

  /**
   * Applies the selected preset: its file is copied over the target under the game dir.
   *
   * <p>
   * The original file is kept aside as {@code <target>.orig} and restored as soon as no preset
   * is selected anymore. {@code presetWritten} records whether the target currently holds a
   * preset.
   * </p>
   */
  static void applyPreset(Instance instance) throws IOException {
    var option = instance.option("preset");
    if (option == null) {
      return;
    }
    var path = option.optString("target");
    // The target must stay under the instance's game folder; other values are ignored.
    if (!path.startsWith("game/") || path.contains("..")) {
      return;
    }
    var target = new File(instance.root, path);
    var backup = new File(target.getPath() + ".orig");
    var active = instance.preset.isEmpty() ? null
        : new File(instance.presetsDir(), instance.preset + ".cfg");
    if (active == null || !active.isFile()) {
      // No preset: bring the original file back.
      if (instance.presetWritten) {
        // The preset file is removed before the rename, since renameTo can fail when the
        // destination exists.
        target.delete();
        // With no backup (the game had no such file), deleting the preset is the whole restore.
        if (backup.isFile() && !backup.renameTo(target)) {
          throw new IOException("can't restore " + target);
        }
        instance.presetWritten = false;
        instance.save();
      }
      return;
    }
    // Keep the original file aside on the first apply only, swapping presets doesn't touch it.
    if (!instance.presetWritten && target.isFile() && !backup.exists() && !target.renameTo(backup)) {
      throw new IOException("can't keep " + target + " aside");
    }
    try (var in = new java.io.FileInputStream(active)) {
      copy(in, target);
    }
    // Saved only on the first apply; later preset swaps keep the flag as it is.
    if (!instance.presetWritten) {
      instance.presetWritten = true;
      instance.save();
    }
  }

  /** Where the game writes its saves: userdata/content/&lt;title&gt;/00000001. */
  static File savesDir(Instance instance) {
    return new File(instance.userdata(), "content/" + instance.titleId() + "/00000001");
  }

  /** Zips the saves directory of the instance into the document the user picked. */
  static void exportSaves(Activity ctx, Instance instance, Uri uri) {
    var saves = savesDir(instance);
    int count = 0;
    try (var out = new ZipOutputStream(ctx.getContentResolver().openOutputStream(uri))) {
      // This prefix is the layout installSaves expects, so an exported zip can be installed back.
      count = addTree(out, saves, "content/" + instance.titleId() + "/00000001/");
    } catch (IOException e) {
      Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(ctx, ctx.getString(R.string.saves_exported, count), Toast.LENGTH_LONG)
        .show();
  }

  /** A save archive name made of the game and the date. */
  static String savesFileName(Instance instance) {
    // One title id gets a short name; any other id is used as it is. Locale.ROOT keeps the date
    // digits ASCII.
    var title = Instance.DAO_TITLE_ID.equals(instance.titleId()) ? "DAO" : instance.titleId();
    return title + "-saves-"
        + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) + ".zip";
  }

  /** Adds every file under {@code dir} to the zip, as {@code prefix/.../name}. */
  static int addTree(ZipOutputStream out, File dir, String prefix) throws IOException {
    var kids = dir.listFiles();
    if (kids == null) {
      return 0;
    }
    // Sorting gives the zip a stable entry order between exports.
    Arrays.sort(kids);
    int count = 0;
    for (var kid : kids) {
      // Folders add no entries of their own, so empty folders are not exported and the count
      // covers files only.
      if (kid.isDirectory()) {
        count += addTree(out, kid, prefix + kid.getName() + "/");
        continue;
      }
      out.putNextEntry(new ZipEntry(prefix + kid.getName()));
      try (var in = new java.io.FileInputStream(kid)) {
        var buf = new byte[64 * 1024];
        for (int r; (r = in.read(buf)) > 0;) {
          out.write(buf, 0, r);
        }
      }
      out.closeEntry();
      count++;
    }
    return count;
  }

  /** Sends the instance's emulator log through the share sheet. */
  static void shareLog(Activity ctx, Instance instance) {
    var log = new File(instance.userdata(), "dao.log");
    if (!log.isFile()) {
      Toast.makeText(ctx, R.string.instance_no_log, Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Copied into the cache dir, from where it is shared through the FileProvider.
      var cache = new File(new File(ctx.getCacheDir(), "logs"), "dao-" + instance.id + ".log");
      cache.getParentFile().mkdirs();
      try (var in = new java.io.FileInputStream(log)) {
        copy(in, cache);
      }
      // The authority must match the FileProvider declared for this package, and the cache "logs"
      // folder must be one of its shared paths.
      var uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", cache);
      ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
              .setType("text/plain")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          ctx.getString(R.string.instance_export_log)));
    } catch (IOException e) {
      Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /** After confirmation, reruns the build job that {@code instance} came from. */
  static void update(Activity ctx, Instance instance) {
    // Dev instances never have a job to rerun.
    var job = instance.isDev() ? null : BuildJob.load(ctx, instance.id);
    if (job == null) {
      Toast.makeText(ctx, R.string.instance_update_unavailable, Toast.LENGTH_LONG).show();
      return;
    }
    // Checked before the dialog; only one build runs at a time.
    if (BuildService.busy()) {
      Toast.makeText(ctx, R.string.build_busy, Toast.LENGTH_LONG).show();
      return;
    }
    new MaterialAlertDialogBuilder(ctx)
        .setTitle(R.string.instance_update)
        .setMessage(ctx.getString(R.string.instance_update_text, instance.name))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.instance_update_go, (d, w) -> {
          // The previous failure is cleared and saved before starting, since only the job id is
          // handed to the service and the build screen.
          job.state = BuildJob.RUNNING;
          job.failedStep = "";
          job.errorDetail = "";
          job.errorCode = "";
          try {
            job.save(ctx);
          } catch (IOException e) {
            Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
            return;
          }
          BuildService.start(ctx, job.id);
          ctx.startActivity(
              new Intent(ctx, BuildActivity.class).putExtra(BuildActivity.EXTRA_JOB, job.id));
        })
        .show();
  }

  /** After confirmation, deletes the instance and runs {@code removed}. */
  static void confirmDelete(Activity ctx, Instance instance, Runnable removed) {
    new MaterialAlertDialogBuilder(ctx)
        .setMessage(ctx.getString(R.string.instance_delete_confirm, instance.name))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.instance_delete_go, (d, w) -> {
          instance.delete(ctx);
          removed.run();
        })
        .show();
  }

  private static void clearDrivers(File dir) {
    var kids = dir.listFiles();
    if (kids != null) {
      for (var k : kids) {
        if (k.getName().endsWith(".so")) {
          k.delete();
        }
      }
    }
  }

  /** The document's display name, or the last path segment of the uri (may be null). */
  static String displayName(Activity ctx, Uri uri) {
    // Any query failure falls back to the uri's last path segment.
    try (var cur = ctx.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
        null, null, null)) {
      if (cur != null && cur.moveToFirst()) {
        return cur.getString(0);
      }
    } catch (Exception ignored) {
    }
    // This can be null, so callers must check before using it.
    return uri.getLastPathSegment();
  }

  private static void copy(InputStream in, File to) throws IOException {
    // An existing file is truncated and overwritten.
    try (var out = new java.io.FileOutputStream(to)) {
      var buf = new byte[64 * 1024];
      for (int r; (r = in.read(buf)) > 0;) {
        out.write(buf, 0, r);
      }
    }
  }
}
