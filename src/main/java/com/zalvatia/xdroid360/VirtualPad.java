package com.zalvatia.xdroid360;

/**
 * The touchscreen as an Xbox 360 pad: the button bit masks and the native state setter.
 */
final class VirtualPad
{
    // digital buttons, one bit each
    static final int DPAD_UP    = 0x0001;
    static final int DPAD_DOWN  = 0x0002;
    static final int DPAD_LEFT  = 0x0004;
    static final int DPAD_RIGHT = 0x0008;
    static final int START      = 0x0010;
    static final int BACK       = 0x0020;
    static final int LEFT_THUMB = 0x0040;
    static final int RIGHT_THUMB= 0x0080;
    static final int LB         = 0x0100;
    static final int RB         = 0x0200;
    /**
     * Bits 0x0400 and 0x0800 are unused here. Masks combine by OR, e.g. A | START = 0x1010.
     */
    static final int A          = 0x1000;
    static final int B          = 0x2000;
    static final int X          = 0x4000;
    static final int Y          = 0x8000;

    private VirtualPad()
    {
    }

    /** button mask, both sticks' axes and both triggers */
    static native void nativeSetState(int mask, float lx, float ly, float rx, float ry, float lt, float rt);
}
