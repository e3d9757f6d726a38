/*
 * Drives GameActivity under Robolectric against a built instance and checks the game's effects
 * through the dao.log file in the instance's userdata directory. The first test sets and saves
 * instance fields, adds a custom driver and an env.txt, and starts the activity. It then polls the
 * log with waitFor for arguments, environment variables, pad buttons and keyboard answers, and
 * reads config.toml for the keys the settings became. It then relaunches with another hudMode to
 * check the overlay view. The second test deletes the instance's library and expects an error
 * dialog that finishes the activity without building the pad.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.read;
import static com.zalvatia.xdroid360.TestSupport.waitFor;
import static com.zalvatia.xdroid360.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Playing an instance: GameActivity, the SDL stand-in and the game library built by the build job. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void playsABuiltInstanceWithItsSettingsPadOverlayAndKeyboard() throws Exception {
        // A real build is used because the activity needs the instance's library; the second test
        // shows it refuses to play without one.
        String id = BuildTest.buildDiscImage();
        Instance instance = Instance.open(app(), id);
        instance.textureLodBias = 1;
        instance.language = Instance.LANGUAGE_ITALIAN;
        instance.sysmem = Instance.SYSMEM_ON;
        instance.diagnostics = true;
        instance.hudMode = Instance.HUD_FPS;
        instance.driver = Instance.DRIVER_CUSTOM;
        // save() must come before the launch, because the activity receives only the id and
        // reopens the instance from disk.
        instance.save();
        write(new File(instance.driverDir(), "libvulkan_mine.so"), "driver");
        // Only the assignment is checked below, and its spaces around '=' must be gone in the
        // logged DAO_FROM_ENV=42.
        write(new File(instance.userdata(), "env.txt"), "# a comment\nDAO_FROM_ENV = 42\nnot a setting\n");
        File log = new File(instance.userdata(), "dao.log");

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                new Intent(app(), GameActivity.class).putExtra("instance", id)).setup();
        GameActivity activity = controller.get();
        // The game starts asynchronously, so the log is polled until an env: line appears, with 20
        // as waitFor's limit.
        waitFor(() -> log.isFile() && read(log).contains("env: "), 20);
        String started = read(log);
        assertTrue(started, started.contains("arg: " + instance.root.getPath() + "\n"));
        // The custom driver must be copied out of driverDir into files/driver/<id>/, and the
        // argument names that copy, not the original.
        File driver = new File(app().getFilesDir(), "driver/" + id + "/libvulkan_mine.so");
        assertTrue(started, started.contains("arg: --vulkan-driver=" + driver.getPath() + "\n"));
        // The sysmem and diagnostics settings saved above must reach the game's environment as
        // these variables.
        assertTrue(started, started.contains("env: TU_DEBUG=sysmem\n"));
        assertTrue(started, started.contains("env: DAO_GPU_STATS=1\n"));
        assertTrue(started, started.contains("env: DAO_FROM_ENV=42\n"));

        // LOD bias 1 and Italian are the values set above; the other keys are asserted without
        // being set here.
        String config = read(new File(instance.userdata(), "config.toml"));
        assertTrue(config, config.contains("dao_texture_lod_bias = 1\n"));
        assertTrue(config, config.contains("dao_present_prerotate = true\n"));
        assertTrue(config, config.contains("[game]\nlanguage = \"italian\""));
        assertTrue(config, config.contains("dao_gpu_renderer = \"native\""));
        assertTrue(config, config.contains("[video]\ndepth_of_field = false\nframe_rate = 30"));

        // A touch on the pad's A button reaches the game.
        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        VirtualPadView pad = TestSupport.find(layout, VirtualPadView.class, view -> true);
        // A fixed 2560x1440 size makes the touch below land at known fractions of the view: 0.8665
        // × 2560 ≈ 2218 and 0.5729 × 1440 ≈ 825, the A button's spot.
        pad.layout(0, 0, 2560, 1440);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2218, 825, 0));
        waitFor(() -> read(log).contains("pad: buttons 0x1000"), 10);

        // The FPS counter shows the frames the game presents.
        waitFor(() -> {
            // The view is searched again on each poll because it may not exist yet; the regex
            // needs a nonzero count, so "FPS: 0" keeps waiting.
            TextView fps = TestSupport.find(layout, TextView.class, view -> view.getText().toString().startsWith("FPS"));
            return fps != null && fps.getText().toString().matches("FPS: [1-9][0-9]*");
        }, 30);

        // The text the game asks for comes back once; so does a cancel.
        activity.showKeyboard("Name", "Your name", "Warden", 20);
        // The first request is answered with OK and the second dismissed; each answer must appear
        // exactly once, which the indexOf and lastIndexOf equality checks.
        AlertDialog keyboard = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.find(keyboard.getWindow().getDecorView(), EditText.class, view -> true).setText("Alistair");
        keyboard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's click and dismiss callbacks before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
        activity.showKeyboard("Name", null, "", 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> read(log).contains("keyboard: cancelled"), 10);
        String answers = read(log);
        assertEquals(answers.indexOf("keyboard: Alistair"), answers.lastIndexOf("keyboard: Alistair"));
        // Excludes -1, so the answer was actually logged.
        assertTrue(answers.indexOf("keyboard: Alistair") > 0);
        assertEquals(answers.indexOf("keyboard: cancelled"), answers.lastIndexOf("keyboard: cancelled"));

        controller.pause().stop().destroy();
        // The log is read at once, so "quit after" must already be written when destroy returns.
        assertTrue(read(log), read(log).contains("quit after"));

        // With the full overlay instead, the performance view follows the frames.
        instance.hudMode = Instance.HUD_FULL;
        // A second launch on the same id reads HUD_FULL from disk and shows a PerfOverlayView,
        // whose text must start with VK and a nonzero FPS.
        instance.save();
        controller = Robolectric.buildActivity(GameActivity.class,
                new Intent(app(), GameActivity.class).putExtra("instance", id)).setup();
        PerfOverlayView overlay = TestSupport.find(controller.get().findViewById(android.R.id.content), PerfOverlayView.class, view -> true);
        waitFor(() -> overlay.getText().toString().matches("VK  FPS [1-9][0-9]* .*"), 30);
        controller.pause().stop().destroy();
    }

    @Test
    public void anInstanceWithoutItsLibrarySaysToAddTheGameAgain() throws Exception {
        TestSupport.instance("i1", "Game");
        // The record exists, but the file libraryFor names is deleted so the activity finds it
        // missing.
        Instance.libraryFor(app(), "i1").delete();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class,
                new Intent(app(), GameActivity.class).putExtra("instance", "i1")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("add the game package again"));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog must finish the activity, and no VirtualPadView may have been
        // added.
        assertTrue(activity.isFinishing());
        assertEquals(null, TestSupport.find(activity.getWindow().getDecorView(), VirtualPadView.class, view -> true));
    }
}
