package com.zalvatia.xdroid360;

import static com.zalvatia.xdroid360.TestSupport.app;
import static com.zalvatia.xdroid360.TestSupport.read;
import static com.zalvatia.xdroid360.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The rules the launcher's and the instance screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class InstanceRulesTest {

    @Test
    public void decodesADxt1Splash() throws Exception {
        ByteBuffer dds = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
        dds.putInt(0, 0x20534444).putInt(12, 4).putInt(16, 4).putInt(84, 0x31545844);
        // One block: colour 0 red, colour 1 blue; texel (1, 0) takes colour 1, the rest colour 0.
        dds.putShort(128, (short) 0xF800).putShort(130, (short) 0x001F).putInt(132, 1 << 2);
        File file = write(new File(app().getCacheDir(), "splash.dds"), "");
        Files.write(file.toPath(), dds.array());
        Bitmap bitmap = Banner.decodeDds(file);
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 0));
        assertEquals(0xFF0000FF, bitmap.getPixel(1, 0));

        dds.putInt(84, 0x35545844);   // DXT5 isn't decoded
        Files.write(file.toPath(), dds.array());
        assertEquals(null, Banner.decodeDds(file));
    }

    @Test
    public void uniqueNameNumbersTakenNames() throws Exception {
        Instance a = TestSupport.instance("i1", "Game");
        Instance b = TestSupport.instance("i2", "Game 2");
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
        assertEquals(Arrays.asList("low", "medium"), instance.presets());

        instance.preset = "low";
        InstanceActions.applyPreset(instance);
        assertEquals("low", read(card));
        assertTrue(instance.presetWritten);
        instance.preset = "medium";
        InstanceActions.applyPreset(instance);
        assertEquals("medium", read(card));
        assertEquals("original", read(new File(card.getPath() + ".orig")));

        instance.preset = "";
        InstanceActions.applyPreset(instance);
        assertEquals("original", read(card));
        assertFalse(new File(card.getPath() + ".orig").exists());
        assertFalse(Instance.open(app(), "i1").presetWritten);
    }
}
