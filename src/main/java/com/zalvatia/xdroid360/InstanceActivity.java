/*
 * Edits the settings of one Instance, opened from the id in the launching intent, and writes each
 * change back at once. Every spinner, radio group and switch listener stores the choice on the
 * shared instance field and then calls save, which shows any IOException as a toast. onCreate
 * builds the header text, loads the banner off the main thread and wires the fixed controls.
 * bindOptions adds the controls that depend on the instance's presets, title id and option data.
 * The free-text environment field is stored apart from the instance, in env.txt under its userdata
 * directory: it is read in onCreate and written in onPause.
 */
package com.zalvatia.xdroid360;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/// per-instance settings screen
public class InstanceActivity extends AppCompatActivity {

	/**
	 * Intent extra key whose string value is handed to Instance.open in onCreate.
	 */
	static final String EXTRA_ID = "instance";

	/**
	 * Spinner position i stands for DRIVERS[i] (and SYSMEM[i] below), so the entry order of
	 * R.array.drivers and R.array.sysmem must match these arrays.
	 */
	private static final String[] DRIVERS = {Instance.DRIVER_AUTO, Instance.DRIVER_BUILTIN, Instance.DRIVER_SYSTEM, Instance.DRIVER_CUSTOM};
	private static final String[] SYSMEM = {Instance.SYSMEM_AUTO, Instance.SYSMEM_ON, Instance.SYSMEM_OFF};

	private Instance instance;
	private Spinner driver;

	/**
	 * On return from the document picker, a null uri means nothing was picked. Otherwise
	 * installDriver may change instance.driver, and the spinner is moved to match without
	 * animation.
	 */
	private final ActivityResultLauncher<String[]> pickDriver =
			registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
		if (uri == null) return;
		InstanceActions.installDriver(this, instance, uri);
		driver.setSelection(indexOf(DRIVERS, instance.driver), false);
	});

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_instance);

		instance = Instance.open(this, getIntent().getStringExtra(EXTRA_ID));

		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.instance_settings);
		toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(view -> finish());

		ImageView banner = findViewById(R.id.banner);
		// Banner.load runs on a worker thread; only a non-null bitmap is posted back to the UI
		// thread, so a failed load leaves the view unchanged.
		new Thread(() -> {
			Bitmap bitmap = Banner.load(this, instance);
			if (bitmap != null) runOnUiThread(() -> banner.setImageBitmap(bitmap));
		}).start();

		// The details text always starts with the build label. Dev instances get nothing more;
		// others add size and file count from the manifest, each defaulting to 0, and build info
		// only when a "build" object exists.
		StringBuilder source = new StringBuilder(instance.buildLabel());
		if (!instance.isDev()) {
			source.append("\n").append(Formatter.formatFileSize(this, instance.manifest.optLong("game_bytes", 0)));
			source.append(", ").append(instance.manifest.optInt("game_files", 0)).append(" files");
			JSONObject build = instance.manifest.optJSONObject("build");
			if (build != null) {
				source.append("\nDAORecomp ").append(shortCommit(build.optString("daorecomp")));
				source.append(", ").append(build.optString("created"));
			}
		}

		TextView name = findViewById(R.id.name);
		name.setText(instance.name);

		((TextView) findViewById(R.id.details)).setText(source);

		driver = findViewById(R.id.driver);
		View driverPick = findViewById(R.id.driver_pick);

		// The custom-driver pick button is shown only while the driver is DRIVER_CUSTOM; the
		// spinner callback below applies the same rule after each change.
		driverPick.setVisibility(Instance.DRIVER_CUSTOM.equals(instance.driver) ? View.VISIBLE : View.GONE);
		bindSpinner(driver, R.array.drivers, indexOf(DRIVERS, instance.driver), choice -> {
			instance.driver = DRIVERS[choice];
			driverPick.setVisibility(Instance.DRIVER_CUSTOM.equals(instance.driver) ? View.VISIBLE : View.GONE);
		});

		driverPick.setOnClickListener(view -> pickDriver.launch(new String[] {"*/*"}));

		bindSpinner(findViewById(R.id.sysmem), R.array.sysmem, indexOf(SYSMEM, instance.sysmem), choice -> instance.sysmem = SYSMEM[choice]);

		bindOptions();

		RadioGroup lod = findViewById(R.id.lod);
		int[] ids = {R.id.lod_full, R.id.lod_low, R.id.lod_ultra_low};
		// The stored bias is clamped into the button range, so 5 selects lod_ultra_low (index 2)
		// and -1 selects lod_full.
		lod.check(ids[Math.max(0, Math.min(ids.length - 1, instance.textureLodBias))]);
		lod.setOnCheckedChangeListener((group, id) -> {
			// The checked id is mapped back to its array index. An id that matches no button
			// leaves the bias unchanged, but save still runs.
			for (int i = 0; i < ids.length; i++) if (ids[i] == id) instance.textureLodBias = i;
			save();
		});

		View advanced = findViewById(R.id.advanced);
		View arrow = findViewById(R.id.advanced_chevron);
		findViewById(R.id.advanced_header).setOnClickListener(view -> {
			// Toggles the advanced section; the chevron is rotated 180 degrees while the section
			// is open.
			boolean show = advanced.getVisibility() != View.VISIBLE;
			advanced.setVisibility(show ? View.VISIBLE : View.GONE);
			arrow.setRotation(show ? 180 : 0);
		});

		RadioGroup hud = findViewById(R.id.hud);
		int[] hudIds = {R.id.hud_off, R.id.hud_fps, R.id.hud_full};
		hud.check(hudIds[Math.max(0, Math.min(hudIds.length - 1, instance.hudMode))]);
		hud.setOnCheckedChangeListener((group, id) -> {
			for (int i = 0; i < hudIds.length; i++) if (hudIds[i] == id) instance.hudMode = i;
			save();
		});

		MaterialSwitch diagnostics = findViewById(R.id.diagnostics);
		diagnostics.setChecked(instance.diagnostics);
		diagnostics.setOnCheckedChangeListener((view, checked) -> {
			instance.diagnostics = checked;
			save();
		});

		MaterialSwitch vibrate = findViewById(R.id.vibrate);
		vibrate.setChecked(instance.vibrateOnTouch);
		vibrate.setOnCheckedChangeListener((view, checked) -> {
			instance.vibrateOnTouch = checked;
			save();
		});

		// env is assigned only here; writeEnv returns early while it is still null.
		env = findViewById(R.id.env);
		env.setText(readEnv());
	}

	@Override protected void onPause() {
		super.onPause();
		writeEnv();
	}

	private TextInputEditText env;

	private File envFile() {
		return new File(instance.userdata(), "env.txt");
	}

	private String readEnv() {
		// A missing file and a read error both yield empty text.
		try { return envFile().isFile() ? new String(Files.readAllBytes(envFile().toPath()), StandardCharsets.UTF_8) : ""; }
		catch (IOException ex) { return ""; }
	}

	private void writeEnv() {
		if (env == null || env.getText() == null) return;
		// Carriage returns and outer whitespace are dropped, so "A=1\r\nB=2  " is saved as
		// "A=1\nB=2\n". An empty result deletes env.txt instead of writing a blank file.
		String text = env.getText().toString().replace("\r", "").trim();
		try {
			if (text.isEmpty()) envFile().delete();
			else {
				instance.userdata().mkdirs();
				Files.write(envFile().toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException ex) { Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show(); }
	}

	/// shows the preset picker when presets exist, the language options, the renderer choice for one title and the frame rate choices.
	private void bindOptions() {
		List<String> presets = instance.presets();
		if (!presets.isEmpty()) {
			List<String> values = new ArrayList<>();
			List<CharSequence> labels = new ArrayList<>();
			// Index 0 holds the empty value used for the default preset. A stored preset missing
			// from the list gives indexOf -1, which is clamped to 0.
			values.add(""); labels.add(getString(R.string.preset_default));
			for (String preset : presets) { values.add(preset); labels.add(presetLabel(preset)); }
			int selected = Math.max(0, values.indexOf(instance.preset));
			showSpinner(R.id.preset_label, R.id.preset, labels, selected, pick -> instance.preset = values.get(pick));
		}

		List<String> codes = new ArrayList<>();
		List<CharSequence> labels = new ArrayList<>();
		codes.add(""); labels.add(getString(R.string.language_auto));
		String[] names = getResources().getStringArray(R.array.languages);
		// names is read in parallel with Instance.LANGUAGES, so R.array.languages needs at least
		// as many entries.
		for (int i = 0; i < Instance.LANGUAGES.length; i++) { codes.add(Instance.LANGUAGES[i]); labels.add(names[i]); }

		findViewById(R.id.language_card).setVisibility(View.VISIBLE);
		RadioGroup language = findViewById(R.id.language);
		bindRadios(language, labels, Math.max(0, codes.indexOf(instance.language)), pick -> instance.language = codes.get(pick));

		// The renderer choice is shown only for the DAO_TITLE_ID title.
		if (Instance.DAO_TITLE_ID.equals(instance.titleId())) {
			findViewById(R.id.renderer_card).setVisibility(View.VISIBLE);
			String prefix = getString(R.string.renderer_native);
			String badge = " " + getString(R.string.renderer_new) + " ";
			SpannableStringBuilder text = new SpannableStringBuilder(prefix + "  " + badge);
			// start skips the prefix and the two separator spaces, so the badge styling covers
			// only the padded badge text. For a six-character prefix, the styling runs from 8 to
			// the end.
			int start = prefix.length() + 2;
			int end = text.length();
			text.setSpan(new BackgroundColorSpan(0xFF2E7D32), start, end, 0);
			text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, end, 0);
			text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
			text.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
			((TextView) findViewById(R.id.renderer_native)).setText(text);
			RadioGroup renderer = findViewById(R.id.renderer);
			// The initial check comes from rendererToUse(), but a change writes instance.renderer
			// directly.
			renderer.check(Instance.RENDERER_NATIVE.equals(instance.rendererToUse()) ? R.id.renderer_native : R.id.renderer_xenia);
			renderer.setOnCheckedChangeListener((group, id) -> {
				instance.renderer = id == R.id.renderer_native ? Instance.RENDERER_NATIVE : Instance.RENDERER_XENIA;
				save();
			});
		}

		// The frame-rate spinner appears only when the "frame_rate" option has a non-empty choices
		// array. A current rate that is not among the choices selects the first one.
		JSONObject frame = instance.option("frame_rate");
		JSONArray choices = frame != null ? frame.optJSONArray("choices") : null;
		if (choices != null && choices.length() > 0) {
			List<Integer> fps = new ArrayList<>();
			List<CharSequence> fpsLabels = new ArrayList<>();
			for (int i = 0; i < choices.length(); i++) {
				fps.add(choices.optInt(i));
				fpsLabels.add(getString(R.string.frame_rate_value, choices.optInt(i)));
			}
			int selected = Math.max(0, fps.indexOf(instance.frameRateToUse()));
			showSpinner(R.id.frame_rate_label, R.id.frame_rate, fpsLabels, selected, pick -> instance.frameRate = fps.get(pick));
		}
	}

	/**
	 * The four known preset keys get localized labels; any other key is shown as it is.
	 */
	private CharSequence presetLabel(String preset) {
		switch (preset) {
			case "very_low": return getString(R.string.preset_very_low);
			case "low": return getString(R.string.preset_low);
			case "medium": return getString(R.string.preset_medium);
			case "balanced": return getString(R.string.preset_balanced);
			default: return preset;
		}
	}

	/**
	 * Makes both the label and the spinner visible, builds an adapter from the given labels and
	 * hands the rest to listen.
	 */
	private void showSpinner(int labelId, int spinnerId, List<CharSequence> labels, int selected, OnPick pick) {
		findViewById(labelId).setVisibility(View.VISIBLE);
		Spinner spinner = findViewById(spinnerId);
		spinner.setVisibility(View.VISIBLE);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listen(spinner, adapter, selected, pick);
	}

	/// fills the group with one radio button per label and reports the picked index.
	private void bindRadios(RadioGroup group, List<CharSequence> labels, int selected, OnPick pick) {
		// Existing children are removed first, so calling this again does not duplicate buttons.
		// Ids are generated because the buttons are built in code, and the ids array maps a
		// checked id back to its label index.
		group.removeAllViews();
		int[] ids = new int[labels.size()];
		for (int i = 0; i < labels.size(); i++) {
			MaterialRadioButton button = new MaterialRadioButton(this);
			ids[i] = View.generateViewId();
			button.setId(ids[i]);
			button.setText(labels.get(i));
			group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The selected index is clamped into range before checking, like the fixed radio groups in
		// onCreate.
		group.check(ids[Math.max(0, Math.min(ids.length - 1, selected))]);
		group.setOnCheckedChangeListener((view, id) -> {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != id) continue;
				pick.picked(i);
				save();
			}
		});
	}

	private void bindSpinner(Spinner spinner, int itemsRes, int selected, OnPick pick) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, itemsRes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listen(spinner, adapter, selected, pick);
	}

	private void listen(Spinner spinner, ArrayAdapter<CharSequence> adapter, int selected, OnPick pick) {
		spinner.setAdapter(adapter);
		// Negative indices, such as a failed indexOf, fall back to the first item. The listener is
		// attached after the initial selection.
		spinner.setSelection(Math.max(0, selected), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				pick.picked(position);
				save();
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * A failed save only shows a toast; the values already changed in memory stay changed.
	 */
	private void save() {
		try { instance.save(); }
		catch (IOException ex) { Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show(); }
	}

	private interface OnPick { void picked(int position); }

	/**
	 * Returns 0, the first entry, when the value is absent or null, because equals(null) is false
	 * for every entry.
	 */
	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
		return 0;
	}

	/**
	 * Keeps the first 8 characters, so a 40-character hash shortens to 8. Null and strings of 8 or
	 * fewer characters are returned unchanged.
	 */
	private static String shortCommit(String commit) {
		return commit != null && commit.length() > 8 ? commit.substring(0, 8) : commit;
	}
}
