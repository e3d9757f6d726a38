package com.zalvatia.xdroid360;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared by the tests: the app as Android would install it here, and waiting for its threads. */
final class TestSupport {

    private TestSupport() {}

    /**
     * The app, with target/natives (the build's stand-ins) as its native library dir unless a test
     * gave it another, on a disk
     * with 4 GB free (Robolectric's StatFs reports none unless told).
     */
    static Application app() {
        ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000);
        Application app = RuntimeEnvironment.getApplication();
        // A test may point it elsewhere first; Robolectric's own default is no folder.
        if (app.getApplicationInfo().nativeLibraryDir == null || !new File(app.getApplicationInfo().nativeLibraryDir).isDirectory()) {
            app.getApplicationInfo().nativeLibraryDir = System.getProperty("natives.dir");
        }
        return app;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** An instance registered on disk as a finished build leaves it: instance.json and its library. */
    static Instance instance(String id, String name) throws IOException {
        Instance instance = Instance.built(app(), id, Instance.DAO_TITLE_ID, name, new JSONObject());
        instance.save();
        write(Instance.libraryFor(app(), id), "");
        return instance;
    }

    /**
     * A small XDVDFS disc image: default.xex, a XEX2 header naming the title, and a 4x4 DXT1
     * splash.dds, each in a sector of its own after the root folder's table.
     */
    static File discImage(File file, int titleId) throws IOException {
        ByteBuffer image = ByteBuffer.allocate(36 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        image.position(0x10000);
        image.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
        image.putInt(33).putInt(2048);   // the root folder's table: sector 33, one sector
        ByteBuffer xex = ByteBuffer.allocate(64);   // big-endian, as XEX2 is
        xex.putInt(0, 0x58455832).putInt(20, 1).putInt(24, 0x00040006).putInt(28, 32).putInt(44, titleId);
        ByteBuffer dds = ByteBuffer.allocate(136).order(ByteOrder.LITTLE_ENDIAN);
        dds.putInt(0, 0x20534444).putInt(12, 4).putInt(16, 4).putInt(84, 0x31545844).putShort(128, (short) 0x07E0);
        entry(image, 0, 7, 34, xex.capacity(), "default.xex");
        entry(image, 28, 0, 35, dds.capacity(), "splash.dds");
        image.position(34 * 2048);
        image.put(xex.array());
        image.position(35 * 2048);
        image.put(dds.array());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image.array());
        return file;
    }

    /** One entry of the root table at the given offset; right links in 4-byte units. */
    private static void entry(ByteBuffer image, int at, int right, int sector, int size, String name) {
        image.position(33 * 2048 + at);
        image.putShort((short) 0).putShort((short) right).putInt(sector).putInt(size)
                .put((byte) 0x80).put((byte) name.length()).put(name.getBytes(StandardCharsets.US_ASCII));
    }

    /** The first view under view (itself included) of the type that passes the test, or null. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
