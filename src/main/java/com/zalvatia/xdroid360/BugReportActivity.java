/*
 * Builds a bug-report zip and hands it off through the document picker or by e-mail. The spinner
 * lists instances, then unfinished builds that are not running, optionally after a placeholder
 * row. selected() and selectedBuild() map the spinner position back into those two lists, and
 * updateButtons enables the actions from that. writeReport streams device data, instance or build
 * files, and logcat output into one ZipOutputStream. The save launcher writes that zip to a chosen
 * URI; sendEmail writes it to a cache file, shares it through FileProvider and passes the send
 * intent to pickMailApp, which resolves one concrete mail activity per package.
 */
package com.zalvatia.xdroid360;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects data for a bug report into one zip: device parameters, logcat with the
 * crash buffer, the chosen game's instance settings and userdata logs, or the
 * build.json and logs of a chosen unfinished build attempt.
 *
 * The zip is either saved through the system document picker, or written to cache and
 * shared via FileProvider; to send by e-mail, the user chooses which mail app to open
 * from those that handle mailto.
 */
public class BugReportActivity extends AppCompatActivity {

    /** Size limit per included file. */
    private static final long MAX_FILE = 4 * 1024 * 1024;

    /**
     * Spinner rows after the placeholder follow these lists in order, instances first and builds
     * after, and selected() and selectedBuild() rely on that order.
     */
    private final List<Instance> instances = new ArrayList<>();
    private final List<BuildJob> builds = new ArrayList<>();
    private Spinner instance;
    /**
     * True when row 0 is the placeholder; every position lookup subtracts one for it.
     */
    private boolean chooseRow;
    private View email, saveButton;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts.
     */
    private final ActivityResultLauncher<String> save = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/zip"), uri -> {
        // A null URI means the user dismissed the picker without choosing a file.
        if (uri == null)
            return;
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            writeReport(os);
            Toast.makeText(this, R.string.bug_report_saved, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        instances.addAll(Instance.list(this));
        // builds still running in the service are not failed attempts
        for (BuildJob b : BuildJob.unfinished(this))
            if (!BuildService.isRunning(b.id))
                builds.add(b);
        // a "pick" placeholder row only when there is more than one entry
        chooseRow = instances.size() + builds.size() > 1;
        List<String> labels = new ArrayList<>();
        // Example: one instance and no builds gives no placeholder, so row 0 is that instance; two
        // entries in total put the placeholder at row 0.
        if (chooseRow)
            labels.add(getString(R.string.bug_report_pick_game));
        for (Instance inst : instances)
            labels.add(inst.name + " — " + inst.buildLabel());
        for (BuildJob b : builds)
            labels.add(b.name + " — " + getString(R.string.bug_report_build_failed));

        instance = findViewById(R.id.instance);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instance.setAdapter(ad);
        email = findViewById(R.id.email);
        saveButton = findViewById(R.id.save);
        // buttons stay disabled while the placeholder row is selected
        instance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                updateButtons();
            }
            @Override
            public void onNothingSelected(AdapterView<?> p) {
                updateButtons();
            }
        });
        // Sets the initial button state now instead of waiting for the spinner's first selection
        // callback.
        updateButtons();

        email.setOnClickListener(v -> sendEmail());
        // The suggested file name is stamped at click time, so repeated saves get distinct names
        // down to the second.
        saveButton.setOnClickListener(v ->
                save.launch("xdroid360_report_" + stamp() + ".zip"));
        findViewById(R.id.copy).setOnClickListener(v -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText("e-mail", getString(R.string.bug_report_email)));
            Toast.makeText(this, R.string.bug_report_copied, Toast.LENGTH_SHORT).show();
        });
    }

    private Instance selected() {
        // Example with the placeholder, two instances and one build: position 0 gives -1 and null;
        // positions 1 and 2 give instances 0 and 1; position 3 gives index 2, which is past the
        // instances, so null here.
        int i = instance.getSelectedItemPosition() - (chooseRow ? 1 : 0);
        return i >= 0 && i < instances.size() ? instances.get(i) : null;
    }

    /** Unfinished build attempt at the selected position, or null if a game is selected. */
    private BuildJob selectedBuild() {
        // Same example: position 3 gives 3 - 1 - 2 = 0, the first build; every earlier position
        // goes negative and yields null.
        int i = instance.getSelectedItemPosition() - (chooseRow ? 1 : 0) - instances.size();
        return i >= 0 && i < builds.size() ? builds.get(i) : null;
    }

    private void updateButtons() {
        // Without a placeholder the buttons are always on, even with no entries at all, where the
        // report then holds only device data and logcat output.
        boolean on = !chooseRow || selected() != null || selectedBuild() != null;
        email.setEnabled(on);
        saveButton.setEnabled(on);
    }

    private void sendEmail() {
        try {
            File dir = new File(getCacheDir(), "logs");
            // The result of mkdirs is ignored; if the directory is missing, the FileOutputStream
            // below throws an IOException that the catch turns into a toast.
            dir.mkdirs();
            File report = new File(dir, "xdroid360_report_" + stamp() + ".zip");
            // The zip is fully written and closed before its URI is handed to another app.
            try (OutputStream os = new FileOutputStream(report)) {
                writeReport(os);
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", report);
            // At most one of these is non-null, because the two index ranges don't overlap, so the
            // subject and body describe either the game or the build.
            Instance inst = selected();
            BuildJob bld = selectedBuild();
            // The body ends with a "What happened:" prompt after the device data; the read grant
            // lets the receiving app open the cache file behind the content URI.
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.bug_report_email) })
                    .putExtra(Intent.EXTRA_SUBJECT, "XDroid360 bug report"
                            + (inst != null ? ": " + inst.name
                                    : bld != null ? ": " + bld.name + " (build)" : ""))
                    .putExtra(Intent.EXTRA_TEXT, (inst != null
                                    ? "Game: " + inst.name + " (" + inst.buildLabel() + ")\n"
                                    : bld != null
                                            ? "Build: " + bld.name + ", " + bld.state
                                                    + " at " + bld.failedStep + " ("
                                                    + bld.errorCode + ")\n"
                                            : "")
                            + deviceInfo() + "\n\nWhat happened:\n")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pickMailApp(send);
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the apps that handle mailto, each targeted at its first activity for the send
     * intent whose class name doesn't contain "self"; with a single app it is opened directly.
     */
    private void pickMailApp(Intent send) {
        // These four lists are filled together, so one index refers to the same app in each; pkgs
        // also drops packages already seen.
        PackageManager pm = getPackageManager();
        List<String> pkgs = new ArrayList<>();
        List<ComponentName> targets = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        List<Drawable> icons = new ArrayList<>();
        // The mailto query only finds mail-capable packages; the zip is sent through each
        // package's ACTION_SEND activity found below.
        List<ResolveInfo> mail = pm.queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0);
        for (ResolveInfo info : mail) {
            String pkg = info.activityInfo.packageName;
            if (pkgs.contains(pkg))
                continue;
            ComponentName target = null;
            // The send intent is restricted to this package, and its first activity whose class
            // name lacks "self" is used; packages with no such activity are left out of the list.
            for (ResolveInfo r : pm.queryIntentActivities(
                    new Intent(send).setPackage(pkg), 0))
                if (!r.activityInfo.name.toLowerCase(Locale.ROOT).contains("self")) {
                    target = new ComponentName(pkg, r.activityInfo.name);
                    break;
                }
            if (target == null)
                continue;
            pkgs.add(pkg);
            targets.add(target);
            // Label and icon come from the application, not the activity, so the dialog shows app
            // names.
            labels.add(info.activityInfo.applicationInfo.loadLabel(pm));
            icons.add(info.activityInfo.applicationInfo.loadIcon(pm));
        }
        if (targets.isEmpty()) {
            Toast.makeText(this, R.string.bug_report_no_mail_app, Toast.LENGTH_LONG).show();
            return;
        }
        // A single candidate skips the dialog.
        if (targets.size() == 1) {
            launchMail(send, targets.get(0));
            return;
        }
        // Converts dp sizes to pixels; at density 2.75 the icon is 99 px, the gap 44 px and the
        // start padding 66 px.
        float dp = getResources().getDisplayMetrics().density;
        ArrayAdapter<CharSequence> ad = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                TextView tv = (TextView) super.getView(pos, v, parent);
                Drawable icon = icons.get(pos);
                int px = Math.round(36 * dp);
                // Compound drawables are drawn with their existing bounds, so these must be set
                // before attaching the icon.
                icon.setBounds(0, 0, px, px);
                tv.setCompoundDrawablesRelative(icon, null, null, null);
                tv.setCompoundDrawablePadding(Math.round(16 * dp));
                // Only the start padding changes; the other three keep the base layout's values.
                tv.setPaddingRelative(Math.round(24 * dp), tv.getPaddingTop(),
                        tv.getPaddingEnd(), tv.getPaddingBottom());
                return tv;
            }
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.bug_report_send_email)
                .setAdapter(ad, (d, which) -> launchMail(send, targets.get(which)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void launchMail(Intent send, ComponentName target) {
        try {
            // A copy is sent, so the shared send intent stays free of a component between choices.
            startActivity(new Intent(send).setComponent(target));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.bug_report_no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entry order: device.txt, then instance or build data, then logcat.txt and crash.txt.
     */
    private void writeReport(OutputStream out) throws IOException {
        Instance inst = selected();
        // Closing the ZipOutputStream at the end of this block also closes out.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            put(zos, "device.txt", deviceInfo().getBytes(StandardCharsets.UTF_8));
            if (inst != null) {
                // instance.txt holds the name, build label, one settings line, a blank line, then
                // the manifest text.
                put(zos, "instance.txt", (inst.name + "\n" + inst.buildLabel()
                        + "\ndriver " + inst.driver + ", sysmem " + inst.sysmem
                        + ", texture LOD " + inst.textureLodBias
                        + ", display " + inst.hudMode + "\n\n"
                        + inst.manifest.toString()).getBytes(StandardCharsets.UTF_8));
                // listFiles returns null when userdata is not a readable directory, which leaves
                // no entries; sorting gives a stable order by path.
                File[] ls = inst.userdata().listFiles();
                if (ls != null) {
                    Arrays.sort(ls);
                    for (File f : ls) {
                        String n = f.getName().toLowerCase(Locale.ROOT);
                        // The suffix check is case-insensitive, but entries keep the file's own
                        // name.
                        if (f.isFile() && f.length() <= MAX_FILE
                                && (n.endsWith(".log") || n.endsWith(".toml")
                                        || n.equals("env.txt")))
                            putFile(zos, f.getName(), f);
                    }
                }
            }
            // build.json and the logs of the chosen unfinished build attempt
            BuildJob bld = selectedBuild();
            if (bld != null) {
                // putFile adds nothing when build.json is absent.
                putFile(zos, "build.json", new File(bld.internal(this), "build.json"));
                File logsDir = new File(bld.work(this), "logs");
                List<File> logs = new ArrayList<>();
                // Walks logs recursively, so files in step subdirectories are included.
                collect(logsDir, logs);
                logs.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                // newest first; logs past a 16 MiB total are left out
                long rest = 16 * 1024 * 1024;
                for (File f : logs) {
                    // Files over 4 MiB are skipped without using the budget because of
                    // short-circuiting. Once the total goes negative it stays negative, so every
                    // older log is skipped as well. Example: files of 4, 4, 4, 3 and 2 MiB leave 1
                    // MiB after the fourth; the 2 MiB file makes it -1 and is dropped, along with
                    // any after it.
                    if (f.length() > MAX_FILE || (rest -= f.length()) < 0)
                        continue;
                    // The path relative to logsDir keeps the subdirectory layout, so
                    // logs/step/out.log becomes build-logs/step/out.log.
                    putFile(zos, "build-logs/" + logsDir.toURI().relativize(f.toURI()).getPath(), f);
                }
            }
            // -d dumps and exits, so run() returns; -t 5000 keeps the last 5000 lines, with
            // timestamps.
            put(zos, "logcat.txt", run("logcat", "-d", "-v", "time", "-t", "5000"));
            // Read separately because the crash buffer is not part of the default dump above.
            put(zos, "crash.txt", run("logcat", "-d", "-b", "crash", "-v", "time"));
        }
    }

    private String deviceInfo() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields "?" instead of aborting the report.
            version = "?";
        }
        String gl = glRenderer();
        String model = GameActivity.gpuModel();
        // SoC fields exist only from API 31; the GPU model is appended in parentheses only when
        // non-empty.
        return "XDroid360 " + version + " (abi " + GameActivity.DAO_ABI + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "SoC: " + (Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "?")
                + "\nGPU: " + (model.isEmpty() ? gl : gl + " (" + model + ")");
    }

    /**
     * GL renderer, vendor and version read through a temporary 1x1 pbuffer context,
     * or "?" if EGL can't be brought up.
     */
    private static String glRenderer() {
        // Order: display, initialize, config, context and pbuffer, make current, query, unbind,
        // destroy, terminate.
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == EGL14.EGL_NO_DISPLAY)
            return "?";
        int[] ver = new int[2];
        // The EGL version is written into ver but not used.
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1))
            return "?";
        try {
            // Asks for one config that renders ES2 and supports pbuffers.
            int[] attrs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] n = new int[1];
            if (!EGL14.eglChooseConfig(dpy, attrs, 0, cfgs, 0, 1, n, 0) || n[0] == 0)
                return "?";
            // Failed creation returns a no-context or no-surface handle rather than throwing, so
            // the eglMakeCurrent check below catches it.
            EGLContext ctx = EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, cfgs[0],
                    new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
            try {
                if (!EGL14.eglMakeCurrent(dpy, surf, surf, ctx))
                    return "?";
                // glGetString needs a current context, which is why the pbuffer is made current
                // first.
                return GLES20.glGetString(GLES20.GL_RENDERER)
                        + " (" + GLES20.glGetString(GLES20.GL_VENDOR)
                        + ", " + GLES20.glGetString(GLES20.GL_VERSION) + ")";
            } finally {
                // The context is unbound before the surface and context are destroyed.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(dpy, surf);
                EGL14.eglDestroyContext(dpy, ctx);
            }
        } catch (RuntimeException e) {
            // EGL failure: the report is collected anyway
            return "?";
        } finally {
            // This runs after every return past a successful eglInitialize, including the early
            // "?" returns.
            EGL14.eglTerminate(dpy);
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] ls = dir.listFiles();
        // A missing or unreadable directory simply adds nothing.
        if (ls == null)
            return;
        for (File f : ls) {
            if (f.isDirectory())
                collect(f, out);
            else
                out.add(f);
        }
    }

    private static byte[] run(String... cmd) {
        try {
            // stderr is merged so that error messages from logcat land in the captured output.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so the process cannot stall on a full
            // pipe.
            byte[] out = readAll(p.getInputStream());
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            // The exception text becomes the entry's content, so the zip is still produced.
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void putFile(ZipOutputStream zos, String name, File f) throws IOException {
        // Missing files and directories add no entry at all.
        if (!f.isFile())
            return;
        try (InputStream in = new FileInputStream(f)) {
            // The whole file is held in memory; callers cap sizes with MAX_FILE except for
            // build.json.
            put(zos, name, readAll(in));
        }
    }

    private static void put(ZipOutputStream zos, String name, byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // The loop stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buf)) > 0; )
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static String stamp() {
        // Locale.ROOT keeps ASCII digits; the format sorts by time and contains no characters that
        // are illegal in file names.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }
}
