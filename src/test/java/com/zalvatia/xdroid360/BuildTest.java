/*
 * End-to-end Robolectric tests that add a game the way a user would. BuildActivity is opened with
 * a picked uri and its Start button pressed. The BuildService it asks for is then created and
 * started by hand, because Robolectric only records the request. buildDiscImage chains pick and
 * start into a finished instance that the update test reuses. The tests check the instance list,
 * the library's ABI note and the saved job, or the message, Retry button and log shown when a
 * build stops.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Adding a game as a user does: the build screen, then the build service, to a listed instance. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    /**
     * setup runs the activity through create, start and resume, so the build screen begins reading
     * the picked source at once.
     */
    static Activity pick(File source, String pick) {
        return Robolectric.buildActivity(BuildActivity.class, new Intent(app(), BuildActivity.class)
                .putExtra(BuildActivity.EXTRA_URI, Uri.fromFile(source))
                .putExtra(BuildActivity.EXTRA_PICK, pick)).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the card, presses Start and runs the service that it started, as Android would. */
    static void start(Activity activity) {
        // The primary button shows Start only once the source has been read and accepted.
        waitFor(() -> text(activity, R.id.primary).equals(activity.getString(R.string.build_start)), 20);
        activity.findViewById(R.id.primary).performClick();
        // Robolectric records startService instead of running it, so the recorded intent is used
        // to create the service and deliver one start command.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BuildService.class, service).create().startCommand(0, 1);
    }

    /** Builds a disc image into an instance, through the screens; returns the build's id. */
    static String buildDiscImage() throws Exception {
        Activity activity = pick(TestSupport.discImage(new File(app().getCacheDir(), "game.iso"), 0x454108C0), "file");
        start(activity);
        waitFor(() -> text(activity, R.id.step).equals(activity.getString(R.string.build_done)), 120);
        // The new instance carries the build job's id, so the job and library can be loaded with
        // it later.
        return Instance.list(app()).get(0).id;
    }

    @Test
    public void buildsADiscImageIntoAnInstance() throws Exception {
        String id = buildDiscImage();
        List<Instance> instances = Instance.list(app());
        assertEquals(1, instances.size());
        Instance instance = instances.get(0);
        assertEquals("Dragon Age: Origins", instance.name);
        // The library stored for the instance carries an ELF note with ABI 2.
        assertEquals(2, ElfNote.abi(Instance.libraryFor(app(), id)));
        assertTrue(new File(instance.game(), "default.xex").isFile());
        assertEquals(BuildJob.DONE, BuildJob.load(app(), id).state);
    }

    @Test
    public void updateFromTheLauncherRebuildsTheInstance() throws Exception {
        String id = buildDiscImage();
        File library = Instance.libraryFor(app(), id);
        long built = library.lastModified();
        // The launcher lists instances before builds, so its first row is the one just built.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ViewGroup) launcher.findViewById(R.id.instances)).getChildAt(0).findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow hands over the popup's listener, which is called directly with the update
        // item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.instance_update));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that confirming posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened;
        do opened = shadowOf(launcher).getNextStartedActivity(); while (opened.getComponent() == null);   // past the notification permission request
        assertEquals(id, opened.getStringExtra(BuildActivity.EXTRA_JOB));
        Thread.sleep(1000);   // a newer modification time for the rebuilt library
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BuildService.class, service).create().startCommand(0, 1);
        waitFor(() -> !BuildService.busy(), 120);   // finished, and free for the next build
        assertEquals(BuildJob.DONE, BuildJob.load(app(), id).state);
        // A later modification time shows the library file was written again.
        assertTrue(library.lastModified() > built);
        assertEquals(2, ElfNote.abi(library));
        // Updating rebuilt the same instance; no second one was added.
        assertEquals(1, Instance.list(app()).size());
    }

    @Test
    public void refusesATitleNoProfileReads() throws Exception {
        // This title id is one no profile reads, so the screen refuses before Start is offered.
        Activity activity = pick(TestSupport.discImage(new File(app().getCacheDir(), "other.iso"), 0x12345678), "file");
        waitFor(() -> text(activity, R.id.title).equals(activity.getString(R.string.build_cannot)), 20);
        assertEquals(activity.getString(R.string.build_error_unknown_title), text(activity, R.id.message));
    }

    @Test
    public void refusesAZippedDiscImageOfATitleTheProfileDoesNotRead() throws Exception {
        File iso = TestSupport.discImage(new File(app().getCacheDir(), "other.iso"), 0x12345678);
        File zip = new File(app().getCacheDir(), "other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("other.iso"));
            out.write(Files.readAllBytes(iso.toPath()));
        }
        // Unlike the plain image, the zipped one reaches Start and fails during the build, ending
        // on Retry with no instance made.
        Activity activity = pick(zip, "file");
        start(activity);
        waitFor(() -> text(activity, R.id.primary).equals(activity.getString(R.string.build_retry)), 60);
        assertEquals(activity.getString(R.string.build_error_unknown_title), text(activity, R.id.message));
        assertTrue(Instance.list(app()).isEmpty());
    }

    @Test
    public void reportsAFailingCompileWithItsLog() throws Exception {
        File tools = new File(app().getCacheDir(), "tools");
        TestSupport.write(new File(tools, "libclang.so"), "#!/bin/sh\necho 'error: the compiler refuses'\nexit 1\n")
                .setExecutable(true);
        Activity activity = pick(TestSupport.discImage(new File(app().getCacheDir(), "game.iso"), 0x454108C0), "file");
        // Set after the screen opens but before Start, so the build's compile step finds this
        // script.
        app().getApplicationInfo().nativeLibraryDir = tools.getPath();
        start(activity);
        waitFor(() -> text(activity, R.id.primary).equals(activity.getString(R.string.build_retry)), 60);
        assertEquals(activity.getString(R.string.build_error_compile_failed), text(activity, R.id.message));
        View log = activity.findViewById(R.id.log);
        assertEquals(View.VISIBLE, log.getVisibility());
        log.performClick();
        // The log dialog shows the tool's output, found by searching its views for the printed
        // error line.
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestSupport.find(shown, TextView.class, view -> view.getText().toString().contains("error: the compiler refuses")) != null);
    }
}
