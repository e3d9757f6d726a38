/*
 * Starts LauncherActivity as Android would, then works its list, row menus, empty state and
 * navigation drawer, checking the outcome through started intents, files and SharedPreferences.
 * Each drawer action that needs a file is two steps: drawer opens the item, which starts a picker,
 * and answer returns a chosen Uri through Robolectric's receiveResult. Small helpers build
 * one-entry zips and send single touch events to views.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start screen, its list and its drawer, started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Activity launch() {
        // setup() takes the activity through create, start and resume, so the list is filled when
        // this returns.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void listsInstancesAndUnfinishedBuildsAndOpensTheirScreens() throws Exception {
        TestSupport.instance("i1", "Built game");
        // A FAILED job is saved so the list gets a second row after the instance, labelled as
        // unfinished.
        BuildJob job = BuildJob.create("454108C0", Uri.parse("file:///game.iso"), "file", "Half built");
        job.state = BuildJob.FAILED;
        job.save(app());
        Activity activity = launch();
        ViewGroup list = activity.findViewById(R.id.instances);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Built game", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        row.findViewById(R.id.play).performClick();
        // getNextStartedActivity consumes each intent, so later checks see only the intents
        // started after this one.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("i1", play.getStringExtra("instance"));

        row.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item click is delivered straight through the popup's listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstanceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("i1", settings.getStringExtra(InstanceActivity.EXTRA_ID));

        View build = list.getChildAt(1);
        assertEquals(activity.getString(R.string.build_unfinished),
                ((TextView) build.findViewById(R.id.details)).getText().toString());
        build.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuildActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(job.id, open.getStringExtra(BuildActivity.EXTRA_JOB));
    }

    @Test
    public void instanceMenuSharesTheLogThenDeletes() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        TestSupport.write(new File(instance.userdata(), "dao.log"), "the game's log");
        Activity activity = launch();
        ViewGroup list = activity.findViewById(R.id.instances);
        list.getChildAt(0).findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.log));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent; its stream Uri must use the app's files
        // authority and read back as dao.log's content.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalvatia.xdroid360.files", shared.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertEquals("the game's log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        list.getChildAt(0).findViewById(R.id.more).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.instance_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(instance.root.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void showsTheEmptyStateWithNothingToList() {
        Activity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.instances)).getChildCount());
        // With no instances, the empty view's add button starts the document picker for a result.
        activity.findViewById(R.id.empty_add).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void drawerInstallsADriverFromAZip() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        File zip = new File(app().getCacheDir(), "driver.zip");
        zip(zip, "drivers/libvulkan_test.so", "driver");
        Activity activity = launch();
        drawer(activity, R.id.nav_driver);
        answer(activity, Uri.fromFile(zip));
        // The entry sits in a subfolder, yet only its file name lands in driverDir, and installing
        // also switches the saved instance to the custom driver.
        assertTrue(new File(instance.driverDir(), "libvulkan_test.so").isFile());
        assertEquals("custom", Instance.open(app(), "i1").driver);
    }

    @Test
    public void drawerExportsSavesThatImportBack() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        File in = new File(app().getCacheDir(), "in.zip");
        zip(in, "00000001/slot1.sav", "save one");
        Activity activity = launch();
        drawer(activity, R.id.nav_saves_import);
        answer(activity, Uri.fromFile(in));
        File saved = new File(InstanceActions.savesDir(instance), "slot1.sav");
        // The imported entry sat under a folder in the zip but lands directly in savesDir.
        assertEquals("save one", TestSupport.read(saved));

        File out = new File(app().getCacheDir(), "out.zip");
        drawer(activity, R.id.nav_saves_export);
        answer(activity, Uri.fromFile(out));
        // After savesDir is deleted, importing the exported zip must bring slot1.sav back, so
        // export writes a layout that import accepts.
        Instance.deleteTree(InstanceActions.savesDir(instance));
        drawer(activity, R.id.nav_saves_import);
        answer(activity, Uri.fromFile(out));
        assertEquals("save one", TestSupport.read(saved));
    }

    @Test
    public void padEditorSavesAMovedButton() throws Exception {
        TestSupport.instance("i1", "Game");
        Activity activity = launch();
        drawer(activity, R.id.nav_pad);
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        VirtualPadView pad = TestSupport.find(root, VirtualPadView.class, view -> true);
        // The editor's pad is built not to send to the game.
        assertFalse(pad.sendsToGame);
        pad.layout(0, 0, 2560, 1440);
        // The A button sits at (0.8665, 0.5729) of the view: drag it 100 px left.
        touch(pad, MotionEvent.ACTION_DOWN, 2218, 825);
        touch(pad, MotionEvent.ACTION_MOVE, 2118, 825);
        touch(pad, MotionEvent.ACTION_UP, 2118, 825);
        TestSupport.find(root, TextView.class, view -> view.getText().toString().equals(activity.getString(R.string.pad_done))).performClick();
        SharedPreferences prefs = app().getSharedPreferences("virtual_pad_i1", 0);
        // Expected x: 0.8665 × 2560 ≈ 2218.2 minus the 100 px drag, over 2560 ≈ 0.8274; the edit
        // is saved per instance in virtual_pad_i1.
        assertEquals((2218.2f - 100) / 2560, prefs.getFloat("b4096x", -1), 0.001);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void padResetIsNotUndoneByTheSharedLayout() throws Exception {
        TestSupport.instance("i1", "Game");
        app().getSharedPreferences("virtual_pad", 0).edit().putFloat("b4096x", 0.5f).commit();
        Activity activity = launch();
        drawer(activity, R.id.nav_pad);
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        TestSupport.find(root, TextView.class, view -> view.getText().toString().equals(activity.getString(R.string.pad_reset))).performClick();
        // Reset followed by leaving without Done must still keep the shared file's 0.5 out of the
        // instance's layout.
        ShadowDialog.getLatestDialog().dismiss();   // back, without Done
        // A new VirtualPadView for i1 after Reset must leave the per-instance key unset, so the
        // read returns the -1 default.
        new VirtualPadView(activity, "i1");
        assertEquals(-1, app().getSharedPreferences("virtual_pad_i1", 0).getFloat("b4096x", -1), 0);
    }

    private static void drawer(Activity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav);
        // performIdentifierAction runs the item's handler as a tap would and returns true only
        // when the item is handled.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
    }

    /** Answers the picker the activity started last. */
    private static void answer(Activity activity, Uri uri) {
        // The request is consumed, so a later call answers the next picker.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void zip(File file, String entry, String text) throws Exception {
        // Closing the stream in try-with-resources finishes the archive, so the file can be read
        // once this returns.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event has one pointer and matching down and event times; it is recycled once
        // dispatch returns.
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
