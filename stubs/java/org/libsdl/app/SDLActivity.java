/*
 * Stand-in for SDL's Java part (org.libsdl.app.SDLActivity), which no package registry serves.
 * It holds only the members GameActivity uses. Its natives are in the libSDL3 stand-in
 * (stubs/native/SDL3.c): nativeSetenv sets the process environment, nativeRunMain runs the main
 * shared object's SDL_main on the SDL thread, nativeSendQuit makes SDL_PollEvent report a quit.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The content view; null until the libraries have loaded. */
    protected static ViewGroup mLayout;

    private Thread mSDLThread;

    /** The libraries to load, the main shared object last. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
    }

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libraries[libraries.length - 1] + ".so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("SDL", "loading the libraries failed", e);
            new AlertDialog.Builder(this)
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> finish())
                    .show();
            return;
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        mSDLThread = new Thread(() -> {
            int status = nativeRunMain(getMainSharedObject(), "SDL_main", getArguments());
            Log.i("SDL", "SDL_main returned " + status);
        }, "SDLThread");
        mSDLThread.start();
    }

    @Override
    protected void onDestroy() {
        if (mSDLThread != null) {
            nativeSendQuit();
            try {
                mSDLThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mSDLThread = null;
        }
        super.onDestroy();
    }

    public static native void nativeSetenv(String name, String value);

    static native int nativeRunMain(String library, String function, String[] arguments);

    static native void nativeSendQuit();
}
