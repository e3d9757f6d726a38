/*
 * Starts BuildActivity, InstanceActivity and BugReportActivity as Android would and checks one
 * visible effect of each. A file that isn't a game must be refused, a settings switch must be
 * saved to the instance record, and a bug report zip must be written to the location the picker
 * returns.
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
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The build, settings and bug report screens, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void buildRefusesAFileThatIsNotAGame() throws Exception {
        File file = TestSupport.write(new File(app().getCacheDir(), "notes.txt"), "not a game");
        Activity activity = Robolectric.buildActivity(BuildActivity.class, new Intent(app(), BuildActivity.class)
                .putExtra(BuildActivity.EXTRA_URI, Uri.fromFile(file))).setup().get();
        TextView title = activity.findViewById(R.id.title);
        // The file is examined asynchronously, so the title is polled until it shows the
        // cannot-build text, and the message must then say the title is unknown.
        waitFor(() -> title.getText().toString().equals(activity.getString(R.string.build_cannot)), 10);
        assertEquals(activity.getString(R.string.build_error_unknown_title),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void instanceSettingsShowAndSave() throws Exception {
        TestSupport.instance("i1", "My game");
        Activity activity = Robolectric.buildActivity(InstanceActivity.class, new Intent(app(), InstanceActivity.class)
                .putExtra(InstanceActivity.EXTRA_ID, "i1")).setup().get();
        assertEquals("My game", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        MaterialSwitch diagnostics = activity.findViewById(R.id.diagnostics);
        assertEquals(false, diagnostics.isChecked());
        diagnostics.performClick();
        // The click saves at once: a fresh open from disk already reads diagnostics as true.
        assertTrue(Instance.open(app(), "i1").diagnostics);
    }

    @Test
    public void bugReportWritesItsZip() throws Exception {
        Instance instance = TestSupport.instance("i2", "Reported game");
        TestSupport.write(new File(instance.userdata(), "dao.log"), "the game's log");
        Activity activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        activity.findViewById(R.id.save).performClick();
        // Save starts a picker; answering with a cache file's Uri makes the activity write the
        // report there.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        File report = new File(app().getCacheDir(), "report.zip");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(report))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // The report must hold device and instance summaries plus the game log written above.
        assertTrue(names.toString(), names.contains("device.txt"));
        assertTrue(names.toString(), names.contains("instance.txt"));
        assertTrue(names.toString(), names.contains("dao.log"));
    }
}
