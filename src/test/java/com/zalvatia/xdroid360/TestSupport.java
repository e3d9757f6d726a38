package com.zalvatia.xdroid360;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the app as Android would install it here, and waiting for its threads. */
final class TestSupport {

    private TestSupport() {}

    /** The app, with target/natives (the build's stand-ins) as its native library dir. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("natives.dir");
        return app;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
