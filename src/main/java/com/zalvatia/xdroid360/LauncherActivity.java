/*
 * The start screen. It lists the instances, each with its banner, name, build label, a play button
 * and a menu, then the builds that haven't finished; with neither it shows the empty state. The
 * toolbar adds a game or explains how it works, and the drawer holds the actions on the
 * instances: a Vulkan driver, saves in and out, the pad layout, and help. The list is made again
 * on every resume, so it follows builds and deletions made on other screens.
 */
package com.zalvatia.xdroid360;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

/**
 * Launcher: the instances and unfinished builds, adding a game, and the drawer's actions.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Opened by the toolbar's navigation icon and closed before any drawer item runs.
     */
    private DrawerLayout drawer;
    /**
     * Holds one row per instance and per unfinished build; refresh empties and refills it.
     */
    private ViewGroup list;
    /**
     * Shown by refresh only when there are neither instances nor unfinished builds.
     */
    private View empty;

    /** The instance a drawer action chose, kept for the picker's answer. */
    private Instance chosen;

    /**
     * Registered as field initializers, since the result API needs registration before the
     * activity starts. A null uri means the picker was cancelled.
     */
    private final ActivityResultLauncher<String[]> pickFile = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> build(uri, "file"));
    /**
     * The "tree" tag tells BuildActivity that it was given a folder; add launches this with null,
     * so the picker suggests no starting folder.
     */
    private final ActivityResultLauncher<Uri> pickTree = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> build(uri, "tree"));
    /**
     * Reads chosen, which choose stores just before launching this picker; a cancelled pick, a
     * null uri, does nothing.
     */
    private final ActivityResultLauncher<String[]> pickDriver = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
        if (uri != null) InstanceActions.installDriver(this, chosen, uri);
    });
    private final ActivityResultLauncher<String[]> pickSaves = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
        if (uri != null) InstanceActions.installSaves(this, chosen, uri);
    });
    /**
     * CreateDocument offers a zip file under the suggested name that the nav_saves_export branch
     * passes at launch; a null uri means the user backed out.
     */
    private final ActivityResultLauncher<String> saveSaves = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/zip"), uri -> {
        if (uri != null) InstanceActions.exportSaves(this, chosen, uri);
    });

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_launcher);

        // The views are looked up once here; refresh uses them, and onResume always runs after
        // onCreate.
        drawer = findViewById(R.id.drawer);
        list = findViewById(R.id.instances);
        empty = findViewById(R.id.empty);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The menu is inflated on the toolbar itself, so its items arrive through the toolbar's
        // listener below.
        toolbar.inflateMenu(R.menu.menu_launcher);
        toolbar.setNavigationOnClickListener(view -> drawer.openDrawer(GravityCompat.START));
        // Items other than add and help return false and are left unhandled.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_add) add();
            else if (item.getItemId() == R.id.action_help) showHow();
            else return false;
            return true;
        });

        // The empty state's two buttons do the same as the toolbar's add and help items.
        findViewById(R.id.empty_add).setOnClickListener(view -> add());
        findViewById(R.id.empty_help).setOnClickListener(view -> showHow());

        NavigationView nav = findViewById(R.id.nav);
        // Gives a title such as the app name, a space and the versionName, or "?" after it when
        // the lookup fails.
        nav.getMenu().findItem(R.id.nav_version).setTitle(getString(R.string.app_name) + " " + version());
        nav.setNavigationItemSelectedListener(item -> {
            // The drawer closes whatever the item is, before the item's dialog, picker or screen
            // opens.
            drawer.closeDrawer(GravityCompat.START);
            return onDrawerItem(item);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume after onCreate as well.
        refresh();
    }

    /** Fills the list: the instances, then the unfinished builds, else the empty state. */
    private void refresh() {
        // Clearing first keeps rows from piling up, since each resume adds them all again.
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        List<Instance> instances = Instance.list(this);
        for (Instance instance : instances) {
            // attachToRoot is false so the row gets the list's layout params; it is added by
            // addView once it is filled.
            View row = inflater.inflate(R.layout.item_instance, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(instance.name);
            ((TextView) row.findViewById(R.id.details)).setText(instance.buildLabel());
            ImageView banner = row.findViewById(R.id.banner);
            // The placeholder stays when Banner.load returns null, and shows until a decoded
            // bitmap arrives.
            banner.setImageResource(R.drawable.banner_placeholder);
            // Decoding a splash can take a while, so it runs off the UI thread.
            new Thread(() -> {
                Bitmap bitmap = Banner.load(this, instance);
                if (bitmap != null) runOnUiThread(() -> banner.setImageBitmap(bitmap));
            }, "banner " + instance.id).start();
            // The game screen gets only the instance id, under the "instance" extra.
            row.findViewById(R.id.play).setOnClickListener(view -> startActivity(
                    new Intent(this, GameActivity.class).putExtra("instance", instance.id)));
            row.findViewById(R.id.more).setOnClickListener(view -> showMenu(view, instance));
            list.addView(row);
        }
        // Unfinished builds reuse the instance row with play and the menu hidden; tapping anywhere
        // on the row reopens BuildActivity for that job.
        List<BuildJob> builds = BuildJob.unfinished(this);
        for (BuildJob job : builds) {
            View row = inflater.inflate(R.layout.item_instance, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(job.name);
            ((TextView) row.findViewById(R.id.details)).setText(R.string.build_unfinished);
            row.findViewById(R.id.play).setVisibility(View.GONE);
            row.findViewById(R.id.more).setVisibility(View.GONE);
            row.setOnClickListener(view -> startActivity(
                    new Intent(this, BuildActivity.class).putExtra(BuildActivity.EXTRA_JOB, job.id)));
            list.addView(row);
        }
        // With no instances and one unfinished build, for example, the empty state stays GONE.
        empty.setVisibility(instances.isEmpty() && builds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showMenu(View anchor, Instance instance) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.inflate(R.menu.menu_instance);
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.settings) {
                startActivity(new Intent(this, InstanceActivity.class)
                        .putExtra(InstanceActivity.EXTRA_ID, instance.id));
            } else if (id == R.id.log) {
                InstanceActions.shareLog(this, instance);
            } else if (id == R.id.instance_update) {
                InstanceActions.update(this, instance);
            } else if (id == R.id.instance_delete) {
                // Passes refresh so the delete flow can redraw the list from here.
                InstanceActions.confirmDelete(this, instance, this::refresh);
            } else {
                return false;
            }
            return true;
        });
        popup.show();
    }

    /** Picks the game: a folder when a profile reads one, else a file. */
    private void add() {
        // The first profile whose pick() is "tree" decides, so one folder-reading profile is
        // enough for the folder picker, whatever the others read.
        for (Recipe recipe : Toolchain.profiles(this)) {
            if ("tree".equals(recipe.pick())) {
                pickTree.launch(null);
                return;
            }
        }
        pickFile.launch(new String[] {"*/*"});
    }

    private void build(Uri uri, String pick) {
        // Null is a cancelled picker; nothing is started.
        if (uri == null) return;
        // Forwards the uri and whether it came from the file or the folder picker.
        startActivity(new Intent(this, BuildActivity.class)
                .putExtra(BuildActivity.EXTRA_URI, uri)
                .putExtra(BuildActivity.EXTRA_PICK, pick));
    }

    /**
     * Returns true for the items handled here, which NavigationView then shows as selected, and
     * false for the rest.
     */
    private boolean onDrawerItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_add) {
            add();
        } else if (id == R.id.nav_driver) {
            // Each action on one instance goes through choose, so chosen is set before the picker
            // or editor runs.
            choose(R.string.nav_install_driver, () -> pickDriver.launch(new String[] {"*/*"}));
        } else if (id == R.id.nav_saves_import) {
            choose(R.string.saves_import, () -> pickSaves.launch(new String[] {"application/zip"}));
        } else if (id == R.id.nav_saves_export) {
            // savesFileName is called inside the Runnable, so it sees the instance just chosen and
            // not an earlier one.
            choose(R.string.saves_export, () -> saveSaves.launch(InstanceActions.savesFileName(chosen)));
        } else if (id == R.id.nav_pad) {
            choose(R.string.nav_pad_editor, this::editPad);
        } else if (id == R.id.nav_how) {
            showHow();
        } else if (id == R.id.nav_bug) {
            startActivity(new Intent(this, BugReportActivity.class));
        } else if (id == R.id.nav_about) {
            // The about dialog's neutral button opens a second dialog with the licence text.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.app_name) + " " + version())
                    .setMessage(R.string.about_text)
                    .setNeutralButton(R.string.about_licenses, (dialog, which) ->
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.about_licenses)
                                    .setMessage(R.string.about_licenses_text)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            return false;
        }
        return true;
    }

    /**
     * The instance list is read fresh on each call; the chosen instance is stored in chosen before
     * then runs, because the pickers' result callbacks come later and read it from there.
     */
    private void choose(int title, Runnable then) {
        InstanceActions.choose(this, title, Instance.list(this), instance -> {
            chosen = instance;
            then.run();
        });
    }

    /** The chosen instance's pad layout, edited full screen without sending anything to a game. */
    private void editPad() {
        // A plain Dialog with a fullscreen theme gives the pad the whole screen.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        // Uses chosen, which choose set before calling editPad.
        VirtualPadView pad = new VirtualPadView(this, chosen.id);
        // With sendsToGame false the pad is edited without any input reaching a game; editing
        // starts before the pad is shown.
        pad.sendsToGame = false;
        pad.startEditing();
        root.addView(pad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(this);
        MaterialButton reset = new MaterialButton(this);
        reset.setText(R.string.pad_reset);
        reset.setOnClickListener(view -> pad.resetLayout());
        MaterialButton done = new MaterialButton(this);
        done.setText(R.string.pad_done);
        done.setOnClickListener(view -> {
            // Done ends editing on the pad before the dialog closes.
            pad.finishEditing();
            dialog.dismiss();
        });
        buttons.addView(reset);
        buttons.addView(done);
        // Added after the pad, so the FrameLayout draws the buttons on top of it, centred.
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(root);
        dialog.show();
    }

    private void showHow() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.launcher_how)
                .setMessage(R.string.launcher_how_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private String version() {
        try {
            // Flags 0 ask for the basic PackageInfo, which holds versionName.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "?" stands in for the version if the lookup fails.
            return "?";
        }
    }
}
