/*
 * Checks, without starting any screen, the rules the instance code keeps: decoding a splash image,
 * numbering a taken name, swapping a preset into a game file and back, editing one config key in
 * place, choosing a driver file, loading old or damaged records, and resolving unset choices. Each
 * test sets up files through TestSupport and then asserts on file contents or returned values.
 */
package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.read;
import static com.zalvatia.xdroid360.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/** The rules the launcher's and the instance screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class InstanceRulesTest {

    @Test
    public void decodesADxt1Splash() throws Exception {
        // The file is 128 header bytes followed by one 8-byte block; the 4 and 4 at offsets 12 and
        // 16 give a 4 by 4 image, the area one block covers.
        ByteBuffer dds = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
        dds.putInt(0, 0x20534444).putInt(12, 4).putInt(16, 4).putInt(84, 0x31545844);
        // One block: colour 0 red, colour 1 blue; texel (1, 0) takes colour 1, the rest colour 0.
        dds.putShort(128, (short) 0xF800).putShort(130, (short) 0x001F).putInt(132, 1 << 2);
        // write creates the file so its path exists, and Files.write then replaces its content
        // with the binary buffer.
        File file = write(new File(app().getCacheDir(), "splash.dds"), "");
        Files.write(file.toPath(), dds.array());
        Bitmap bitmap = Banner.decodeDds(file);
        // The 565 red and blue must expand to full 255 channels with opaque alpha.
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 0));
        assertEquals(0xFF0000FF, bitmap.getPixel(1, 0));

        dds.putInt(84, 0x35545844);   // DXT5 isn't decoded
        Files.write(file.toPath(), dds.array());
        // An unsupported format yields null rather than an exception.
        assertEquals(null, Banner.decodeDds(file));
    }

    @Test
    public void uniqueNameNumbersTakenNames() throws Exception {
        Instance a = TestSupport.instance("i1", "Game");
        Instance b = TestSupport.instance("i2", "Game 2");
        // "Game" and "Game 2" are taken, so 3 is appended; a name nobody uses comes back
        // unchanged.
        assertEquals("Game 3", Instance.uniqueName(Arrays.asList(a, b), "Game"));
        assertEquals("Other", Instance.uniqueName(Arrays.asList(a, b), "Other"));
    }

    @Test
    public void presetsSwapAndRestoreTheGamesFile() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        instance.manifest.put("options", new JSONObject().put("preset",
                new JSONObject("{\"target\": \"game/graphics.cfg\", \"choices\": [\"low\", \"medium\"]}")));
        File card = write(new File(instance.game(), "graphics.cfg"), "original");
        write(new File(instance.presetsDir(), "low.cfg"), "low");
        write(new File(instance.presetsDir(), "medium.cfg"), "medium");
        // presets() must report both choices the option declares, in order.
        assertEquals(Arrays.asList("low", "medium"), instance.presets());

        instance.preset = "low";
        InstanceActions.applyPreset(instance);
        assertEquals("low", read(card));
        assertTrue(instance.presetWritten);
        instance.preset = "medium";
        // The first apply saved the original as graphics.cfg.orig; switching to medium must not
        // overwrite that backup.
        InstanceActions.applyPreset(instance);
        assertEquals("medium", read(card));
        assertEquals("original", read(new File(card.getPath() + ".orig")));

        instance.preset = "";
        // An empty preset puts the backup back, removes .orig and clears presetWritten in the
        // saved record, so a fresh open reads false.
        InstanceActions.applyPreset(instance);
        assertEquals("original", read(card));
        assertFalse(new File(card.getPath() + ".orig").exists());
        assertFalse(Instance.open(app(), "i1").presetWritten);
    }

    @Test
    public void xeniaConfigSetsOneKeyAndLeavesTheRest() throws Exception {
        File config = write(new File(app().getCacheDir(), "config.toml"),
                "# mine\n[xenia]\nfoobar = 1\nfoo = 1\n\n[video]\nframe_rate = 60\n");
        XeniaConfig.set(config, "foo", "2");                 // replaced in place
        XeniaConfig.set(config, "video", "depth_of_field", "false");   // added at the table's top
        XeniaConfig.set(config, "game", "language", "\"italian\"");   // a new table at the end
        assertEquals("# mine\n[xenia]\nfoobar = 1\nfoo = 2\n\n[video]\ndepth_of_field = false\nframe_rate = 60\n"
                + "\n[game]\nlanguage = \"italian\"\n", read(config));
        long written = config.lastModified();
        // Backdating the mtime by 10 s makes any rewrite visible, because a write would reset
        // lastModified.
        config.setLastModified(written - 10_000);
        XeniaConfig.set(config, "video", "frame_rate", "60");   // already so: the file isn't written
        assertEquals(written - 10_000, config.lastModified());
    }

    @Test
    public void driverModesPickTheirDriver() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        instance.driver = Instance.DRIVER_SYSTEM;
        assertNull(GameActivity.chosenDriver(app(), instance, instance.root));
        instance.driver = Instance.DRIVER_AUTO;   // no Adreno 8xx here: the phone's own
        assertNull(GameActivity.chosenDriver(app(), instance, instance.root));
        instance.driver = Instance.DRIVER_BUILTIN;
        // BUILTIN returns null until a file named BUILTIN_DRIVER exists in nativeLibraryDir, which
        // is then pointed at a cache folder holding one.
        assertNull(GameActivity.chosenDriver(app(), instance, instance.root));
        File tools = new File(app().getCacheDir(), "lib");
        File builtIn = write(new File(tools, GameActivity.BUILTIN_DRIVER), "turnip");
        app().getApplicationInfo().nativeLibraryDir = tools.getPath();
        assertEquals(builtIn, GameActivity.chosenDriver(app(), instance, instance.root));

        instance.driver = Instance.DRIVER_CUSTOM;
        // CUSTOM is null while driverDir is empty; with a driver there it returns a copy under
        // files/driver/<id>/ with the same content.
        assertNull(GameActivity.chosenDriver(app(), instance, instance.root));
        write(new File(instance.driverDir(), "libvulkan_mine.so"), "mine");
        File copy = GameActivity.chosenDriver(app(), instance, instance.root);
        assertEquals(new File(app().getFilesDir(), "driver/i1/libvulkan_mine.so"), copy);
        assertEquals("mine", read(copy));
    }

    @Test
    public void instanceLoadFallsBackForOldAndDamagedRecords() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        File json = new File(instance.root, "instance.json");
        // A record with perf_overlay false and no HUD mode must load as HUD_OFF, while empty
        // settings give HUD_FULL.
        write(json, "{\"name\": \"Old\", \"settings\": {\"perf_overlay\": false, \"driver\": \"system\"}}");
        Instance old = Instance.open(app(), "i1");
        assertEquals("Old", old.name);
        assertEquals(Instance.HUD_OFF, old.hudMode);
        assertEquals("system", old.driver);
        write(json, "{\"settings\": {}}");
        assertEquals(Instance.HUD_FULL, Instance.open(app(), "i1").hudMode);
        // Unparsable JSON loads default values instead of failing, and the instance still counts
        // in list().
        write(json, "{damaged");
        Instance damaged = Instance.open(app(), "i1");
        assertEquals("Dragon Age: Origins", damaged.name);
        assertEquals(Instance.DRIVER_AUTO, damaged.driver);
        assertEquals(1, Instance.list(app()).size());   // a damaged record keeps its slot
    }

    @Test
    public void choicesResolveToWhatTheGameOffers() throws Exception {
        Instance instance = TestSupport.instance("i1", "Game");
        // Without a title_id the renderer resolves to native; this title_id makes the default
        // resolve to RENDERER_XENIA, and an explicit RENDERER_NATIVE wins.
        assertEquals(Instance.RENDERER_NATIVE, instance.rendererToUse());
        instance.manifest.put("title_id", "4D5307E6");
        assertEquals(Instance.RENDERER_XENIA, instance.rendererToUse());
        instance.renderer = Instance.RENDERER_NATIVE;
        assertEquals(Instance.RENDERER_NATIVE, instance.rendererToUse());

        // 0 when the manifest offers no frame_rate option; once 30 and 60 are offered, 30 is kept
        // and 45, not offered, falls back to the default 60.
        assertEquals(0, instance.frameRateToUse());
        instance.manifest.put("options", new JSONObject("{\"frame_rate\": {\"choices\": [30, 60], \"default\": 60}}"));
        instance.frameRate = 30;
        assertEquals(30, instance.frameRateToUse());
        instance.frameRate = 45;
        assertEquals(60, instance.frameRateToUse());

        // The default locale steers the automatic language and is restored in finally for later
        // tests; Italy gives Italian, Germany gives English, and an explicit Spanish wins over the
        // locale.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            assertEquals(Instance.LANGUAGE_ITALIAN, instance.languageToUse());
            Locale.setDefault(Locale.GERMANY);
            assertEquals(Instance.LANGUAGE_ENGLISH, instance.languageToUse());
            instance.language = Instance.LANGUAGE_SPANISH;
            assertEquals(Instance.LANGUAGE_SPANISH, instance.languageToUse());
        } finally {
            Locale.setDefault(device);
        }
    }
}
