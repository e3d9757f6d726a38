package com.zalvatia.xdroid360;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

// The Android shell around the recompiled game.
//
// SDLActivity hosts the surface, input and the SDL main thread. This class adds
// what is specific to the game: picking the game library, the install root and
// its environment, the Vulkan driver, the on-screen pad and the performance overlay.
public class GameActivity extends SDLActivity {
    private static final String TAG = "XDroid360";

    // The instance chosen in the launcher, or null when started without one.
    private static Instance current;

    // The Turnip driver shipped inside the APK, used by the "builtin" driver mode.
    static final String BUILTIN_DRIVER = "libvulkan_turnip_gen8.so";

    // The launcher/game ABI version the game library has to report.
    static final int DAO_ABI = 2;

    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL3", "game"};
    }

    // Loads SDL3 and then the game library: the instance's own library, else a
    // libgame.so in the install root, else the one built into the APK.
    @Override
    public void loadLibraries() {
        System.loadLibrary("SDL3");

        File packaged = new File(installRoot(this), "libgame.so");
        if (current != null && current.library != null) {
            if (!current.library.isFile())
                throw new UnsatisfiedLinkError("This game's library is missing: add the game package again");
            System.load(current.library.getAbsolutePath());
            gameLibrary = current.library.getAbsolutePath();
            Log.i(TAG, "Game library: instance " + current.id);
        } else if (packaged.isFile()) {
            // Libraries can't be loaded from shared storage, so it is copied into the app's files first.
            File copy = copyToInternal(packaged, "game");
            if (copy == null) throw new UnsatisfiedLinkError("Couldn't copy the game library " + packaged);
            System.load(copy.getAbsolutePath());
            gameLibrary = copy.getAbsolutePath();
            Log.i(TAG, "Game library: from the game package (" + packaged + ")");
        } else {
            try {
                System.loadLibrary("game");
            } catch (UnsatisfiedLinkError cause) {
                throw new UnsatisfiedLinkError(
                        "No game package: put the one you built on your PC into "
                                + installRoot(this) + " (see the README)");
            }
            gameLibrary = getApplicationInfo().nativeLibraryDir + "/libgame.so";
            Log.i(TAG, "Game library: the one built into the APK");
        }
        // The loaded library must match this launcher's ABI.
        int game = nativeAbiVersion();
        if (game != DAO_ABI)
            throw new UnsatisfiedLinkError("The game package was built for launcher version " + game
                    + ", this launcher is version " + DAO_ABI
                    + ": build the package again with the matching tools");
    }

    private String gameLibrary;

    @Override
    protected String getMainSharedObject() {
        return gameLibrary != null ? gameLibrary : super.getMainSharedObject();
    }

    // Applies the instance settings and env.txt, then passes the install root and
    // the chosen Vulkan driver (if any) to the game.
    @Override
    protected String[] getArguments() {
        List<String> args = new ArrayList<>();
        File userDir = installRoot(this);
        applyInstanceSettings();
        applyEnvFile(new File(new File(userDir, "userdata"), "env.txt"));
        args.add(userDir.getAbsolutePath());
        File driver = chosenDriver(userDir);
        if (driver != null) {
            args.add("--vulkan-driver=" + driver.getAbsolutePath());
            args.add("--native-lib-dir=" + getApplicationInfo().nativeLibraryDir);
            Log.i(TAG, "Vulkan driver: " + driver.getAbsolutePath());
        } else {
            Log.i(TAG, "Vulkan driver: the phone's own (no .so in " + new File(userDir, "driver") + ")");
        }
        return args.toArray(new String[0]);
    }

    // The variables read from the last env.txt.
    private static final Map<String, String> envOverrides = new HashMap<>();

    private PerfOverlayView perfView; // The full performance overlay.
    private TextView fpsText; // The FPS-only display.
    private HandlerThread perfThread; // Background thread for sampling.
    private Handler perfHandler;
    private PerfSampler perfSampler;
    private long fpsLastCount = -1; // Presented frames at the last FPS tick, -1 before the first.
    private long fpsLastTimeMs;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable fpsTick = new Runnable() {
        @Override
        public void run() {
            // Read once: onDestroy may clear the field while this runs.
            Handler handler = perfHandler;
            if (fpsText == null || handler == null) return;
            long frames = nativeGetPresentedFrames();
            long now = SystemClock.elapsedRealtime();
            if (fpsLastCount >= 0 && now > fpsLastTimeMs) {
                long fps = Math.round((frames - fpsLastCount) * 1000.0 / (now - fpsLastTimeMs));
                uiHandler.post(() -> {
                    if (fpsText != null) fpsText.setText("FPS: " + fps);
                });
            }
            fpsLastCount = frames;
            fpsLastTimeMs = now;
            handler.postDelayed(this, 1000);
        }
    };
    private final Runnable perfTick = new Runnable() {
        @Override
        public void run() {
            Handler handler = perfHandler;
            if (perfView != null && perfSampler != null && handler != null) {
                PerfSampler.Stats stats = perfSampler.sample(nativeGetPresentedFrames());
                uiHandler.post(() -> {
                    if (perfView != null) perfView.setStats(stats);
                });
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance is chosen before super.onCreate, which loads the libraries
        // and asks for the arguments.
        Intent intent = getIntent();
        String instanceId = intent != null ? intent.getStringExtra("instance") : null;
        current = instanceId != null ? Instance.open(this, instanceId)
                : Instance.apkHasGameLibrary(this) ? Instance.open(this, Instance.DEV_ID) : null;
        File userDir = installRoot(this);
        File gameDir = new File(userDir, "game");
        if (!new File(gameDir, "default.xex").isFile()) {
            Log.e(TAG, "No game at " + gameDir + ": copy DAORecomp's install/game there");
        }
        super.onCreate(savedInstanceState);

        if (mLayout != null) {
            VirtualPadView pad = new VirtualPadView(this, current == null ? null : current.id);
            pad.setVibrateOnTouch(current != null && current.vibrateOnTouch);
            mLayout.addView(pad, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setUpPerfOverlay();
        }
    }

    // Called by the native side to ask for text. The result goes back through
    // nativeKeyboardDone exactly once; null means cancelled.
    public void showKeyboard(String title, String message, String initialText, int maxLength) {
        runOnUiThread(() -> {
            EditText input=new EditText(this);
            input.setSingleLine(true);
            input.setText(initialText);
            input.setSelectAllOnFocus(true);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
            if (maxLength>0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            float density=getResources().getDisplayMetrics().density;
            FrameLayout box=new FrameLayout(this);
            int pad=Math.round(20*density);
            box.setPadding(pad,Math.round(8*density),pad,0);
            box.addView(input);
            boolean[] answered={false}; // Guards against reporting twice.
            AlertDialog dialog=new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title==null||title.isEmpty()?"Dragon Age":title)
                .setMessage(message==null||message.isEmpty()?null:message)
                .setView(box)
                .setPositiveButton(android.R.string.ok,(d,w)->{
                    answered[0]=true;
                    nativeKeyboardDone(input.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel,(d,w)->{
                    answered[0]=true;
                    nativeKeyboardDone(null);
                })
                .create();
            dialog.setOnDismissListener(d->{
                if (!answered[0]){ answered[0]=true; nativeKeyboardDone(null); } // Dismissed without an answer.
            });
            input.setOnEditorActionListener((v,actionId,event)->{ // Enter on the keyboard.
                if (actionId==EditorInfo.IME_ACTION_DONE && !answered[0]){
                    answered[0]=true;
                    nativeKeyboardDone(input.getText().toString());
                    dialog.dismiss();
                    return true;
                }
                return false;
            });
            if (dialog.getWindow()!=null)
                dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            input.requestFocus();
        });
    }

    // Shows the FPS counter or the full overlay, depending on the instance's
    // display mode (0 off, 1 FPS, otherwise full) and DAO_PERF_OVERLAY.
    private void setUpPerfOverlay() {
        applyEnvFile(new File(new File(installRoot(this), "userdata"), "env.txt"));
        int hud = current != null ? current.hudMode : Instance.HUD_FULL;
        if ("0".equals(envOverrides.get("DAO_PERF_OVERLAY")) || hud == Instance.HUD_OFF) return;

        float density = getResources().getDisplayMetrics().density;
        perfThread = new HandlerThread("PerfOverlay");
        perfThread.start();
        perfHandler = new Handler(perfThread.getLooper());

        if (hud == Instance.HUD_FPS) {
            fpsText = new TextView(this);
            fpsText.setTextColor(Color.WHITE);
            fpsText.setTextSize(14);
            fpsText.setShadowLayer(3 * density, 0, 0, Color.BLACK);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(Math.round(8 * density), Math.round(4 * density), 0, 0);
            mLayout.addView(fpsText, lp);
            perfHandler.postDelayed(fpsTick, 1000);
            return;
        }

        perfView = new PerfOverlayView(this, "VK");
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, Math.round(4 * density), 0, 0);
        mLayout.addView(perfView, lp);

        perfSampler = new PerfSampler(this);
        perfHandler.postDelayed(perfTick, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (perfThread != null) {
            perfThread.quitSafely();
            perfThread = null;
            perfHandler = null;
        }
    }

    // Reads KEY=VALUE lines (# starts a comment), sets each as an environment
    // variable and remembers it in envOverrides.
    private static void applyEnvFile(File envFile) {
        envOverrides.clear();
        if (!envFile.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(envFile))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                    nativeSetenv(line.substring(0, eq).trim(),
                            line.substring(eq + 1).trim());
                    envOverrides.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    Log.i(TAG, "env: " + line);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "env.txt: " + e);
        }
    }

    // The install root: the instance folder, or Instance.daoRoot() without an
    // instance. Makes sure its userdata folder exists.
    static File installRoot(Context context) {
        File root = current != null ? current.root : Instance.daoRoot(context);
        new File(root, "userdata").mkdirs();
        return root;
    }

    // Applies the instance's settings: environment variables, config.toml
    // entries and the chosen preset.
    private void applyInstanceSettings() {
        if (current == null) return;
        switch (current.sysmem) {
            case Instance.SYSMEM_ON:
                nativeSetenv("TU_DEBUG", "sysmem");
                break;
            case Instance.SYSMEM_OFF:
                nativeSetenv("TU_DEBUG", "");
                break;
            default: break;
        }
        if (current.diagnostics) {
            nativeSetenv("DAO_GPU_STATS", "1");
            nativeSetenv("DAO_GPU_TIMING", "1");
        }
        File config = new File(current.userdata(), "config.toml");
        try {
            XeniaConfig.set(config, "dao_texture_lod_bias",
                    String.valueOf(current.textureLodBias));
            XeniaConfig.set(config, "game", "language",
                    "\"" + current.languageToUse() + "\"");
            XeniaConfig.set(config, "dao_present_prerotate", "true");
            // The renderer choice only applies to this title.
            if (Instance.DAO_TITLE_ID.equals(current.titleId())) XeniaConfig.set(config, "dao_gpu_renderer", "\"" + current.rendererToUse() + "\"");
            // The frame_rate option names its config key as "section.key".
            JSONObject frameRate = current.option("frame_rate");
            String[] sectionKey = frameRate != null ? frameRate.optString("config").split("\\.", 2) : new String[0];
            if (sectionKey.length == 2 && current.frameRateToUse() > 0) {
                XeniaConfig.set(config, sectionKey[0], sectionKey[1],
                        String.valueOf(current.frameRateToUse()));
            }
            applyWeakGpuDefaults(config);
        } catch (IOException e) {
            Log.w(TAG, "config.toml: " + e);
       }
       try {
           InstanceActions.applyPreset(current);
       } catch (IOException e) {
           Log.w(TAG, "preset: " + e);
       }
       Log.i(TAG, "Instance " + current.id + ": driver " + current.driver
                + ", sysmem " + current.sysmem
                + ", texture LOD " + current.textureLodBias
                + ", display " + current.hudMode
                + ", language " + current.languageToUse()
                + (current.option("frame_rate") != null ? ", frame rate " + current.frameRateToUse() : "")
                + (current.option("preset") != null ? ", preset " + (current.preset.isEmpty() ? "game's own" : current.preset) : ""));
    }

    // On GPUs other than Adreno 8xx, the first start of this title runs at 30 fps
    // with depth of field off, unless config.toml already sets frame_rate.
    private void applyWeakGpuDefaults(File config) throws IOException {
        if (!Instance.DAO_TITLE_ID.equals(current.titleId())) return;
        String gpuModel = gpuModel();
        if (gpuModel.startsWith("Adreno8")) return;
        String existing = config.isFile() ? new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8) : "";
               if (Pattern.compile("(?m)^\\s*frame_rate\\s*=").matcher(existing).find()) return;
               XeniaConfig.set(config, "video", "frame_rate", "30");
               XeniaConfig.set(config, "video", "depth_of_field", "false");
               Log.i(TAG, "GPU '" + gpuModel + "' isn't an Adreno 8xx: first start at 30 fps, depth of field off");
    }

    private static final String GPU_MODEL_PATH = "/sys/class/kgsl/kgsl-3d0/gpu_model";

    // The GPU model from kgsl, or "" if it can't be read.
    static String gpuModel() {
        try (BufferedReader in = new BufferedReader(new FileReader(GPU_MODEL_PATH))) {
            String line = in.readLine();
            return line != null ? line.trim() : "";
        } catch (IOException | SecurityException e) {
            return "";
        }
    }

    File chosenDriver(File root) {
        return chosenDriver(this, current, root);
    }

    // The Vulkan driver for the instance's driver mode, or null for the phone's own:
    // "system" uses the phone's, "builtin" the one in the APK, "auto" picks builtin
    // on Adreno 8xx and system otherwise; any other mode takes the first .so in driver/.
    static File chosenDriver(Context context, Instance instance, File root) {
        String mode = instance != null ? instance.driver : Instance.DRIVER_CUSTOM;
        if (Instance.DRIVER_AUTO.equals(mode)) {
            String model = gpuModel();
            mode = model.startsWith("Adreno8") ? Instance.DRIVER_BUILTIN : Instance.DRIVER_SYSTEM;
            Log.i(TAG, "Driver auto: GPU '" + model + "' -> " + mode);
        }
        if (Instance.DRIVER_SYSTEM.equals(mode)) return null;
        if (Instance.DRIVER_BUILTIN.equals(mode)) {
            File builtIn = new File(context.getApplicationInfo().nativeLibraryDir, BUILTIN_DRIVER);
            if (builtIn.isFile()) return builtIn;
            Log.w(TAG, "No built-in driver in this APK; using the phone's own");
            return null;
        }
        File[] files = new File(root, "driver").listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".so"))
                return copyToInternal(context, f, instance != null && !instance.isDev()
                        ? "driver/" + instance.id : "driver");
        }
        return null;
    }

    File copyToInternal(File sd, String dir) {
        return copyToInternal(this, sd, dir);
    }

    // Copies a file into the app's files/<dir>, skipping the copy when an
    // up-to-date one is already there. Returns null if copying fails.
    static File copyToInternal(Context context, File sd, String dir) {
        File out = new File(new File(context.getFilesDir(), dir), sd.getName());
        if (out.isFile() && out.length() == sd.length() && out.lastModified() >= sd.lastModified()) return out;
        try {
            out.getParentFile().mkdirs();
            Files.copy(sd.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (IOException e) {
            Log.e(TAG, "Copying " + sd + " failed", e);
            return null;
        }
    }

    // The ABI version of the loaded game library.
    private static native int nativeAbiVersion();

    // The number of frames presented so far.
    private static native long nativeGetPresentedFrames();

    // Returns the keyboard result to the native side; null means cancelled.
    private static native void nativeKeyboardDone(String text);

}
