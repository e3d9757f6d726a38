/*
 * Draws an on-screen gamepad (face buttons, shoulders, triggers, start/back, stick presses, a
 * d-pad and two analog sticks) and turns multi-touch input into pad state passed to
 * VirtualPad.nativeSetState. onTouchEvent classifies each new pointer by what it lands on, using
 * pick in play mode and pickDrag in edit mode, and stores the kind in element[] by pointer id;
 * later moves and releases are routed by that kind. The shared fields buttons, the triggers and
 * the four axes are updated in place and pushed by send() after each change. A small circle at top
 * centre hides or shows the pad on a short tap, and a hold of EDIT_HOLD_MS switches edit mode. All
 * geometry is computed in onSizeChanged from the view size; positions saved as width and height
 * fractions are then applied over the defaults.
 */
package com.zalvatia.xdroid360;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public class VirtualPadView extends View {
    /**
     * Private codes for the triggers: pick and release map them to leftTrigger/rightTrigger and
     * never OR them into buttons, but they still serve as Button.bit and in preference keys such
     * as "b131072x".
     */
    private static final int RT = 0x20000;
    private static final int LT = 0x10000;
    private static final String PREFS = "virtual_pad";
    //Kinds of touched element
    private static final int RIGHT_STICK = 2, LEFT_STICK = 1, NONE = 0, DPAD = 3, BUTTON = 4,
            TOGGLE = 5;

    // Edit mode: holding the toggle switches it on or off, and elements are dragged to new positions.
    private static final int DRAG = 6;
    /**
     * A toggle pointer lifted at least this long after its down flips edit mode; an earlier lift
     * goes through release(), which flips shown instead.
     */
    private static final long EDIT_HOLD_MS = 600;
    /**
     * Per-pointer arrays are indexed by pointer id, so ids at or above this are ignored.
     */
    private static final int MAX_POINTERS = 10;
    /**
     * Chosen by layoutPrefs; holds element centres as fractions of the view size, plus the "reset"
     * mark.
     */
    private final SharedPreferences prefs;

    //Layout (in px, scaled by the view size)
    private float unit;
    /**
     * Travel limit of a knob; pick accepts stick touches within 1.5 times this, pickDrag only
     * within it.
     */
    private float stickRadius;
    private float knobRadius;
    private float leftBaseX, leftBaseY, rightBaseX, rightBaseY;
    private float dpadCx, dpadCy, dpadSize;
    private float toggleCx, toggleCy, toggleR;
    /**
     * Equal to the stick base while idle; moveStick sets them to the base plus the clamped finger
     * offset.
     */
    private float leftKnobX, leftKnobY, rightKnobX, rightKnobY;

    //Stick axis values
    private float leftX, leftY, rightX, rightY;
    //State of the game pad
    private int buttons;
    /**
     * Only ever 0 or 1 here: a trigger button is either fully pressed or released.
     */
    private float leftTrigger, rightTrigger;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint colorStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arrowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF iconOval = new RectF();
    private final Path arrow = new Path();
    /**
     * Event time of the latest down on the toggle, compared on lift against EDIT_HOLD_MS.
     */
    private long toggleDownTime;
    private boolean vibrateOnTouch;
    /**
     * When false only the toggle is drawn and every other down is refused.
     */
    private boolean shown = true;
    private boolean editing = false;
    private final Paint editStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Per-pointer drag bookkeeping: what's being moved and where the finger is relative to its
    // centre, so the element doesn't snap to the finger.
    private final Object[] dragTarget = new Object[MAX_POINTERS];
    private final float[] dragDx = new float[MAX_POINTERS];
    private final float[] dragDy = new float[MAX_POINTERS];
    /**
     * Kind of element each pointer id currently holds, NONE when the slot is free.
     */
    private final int[] element = new int[MAX_POINTERS];
    /**
     * Button bit or d-pad bits held by each pointer, so release and moveDpad clear exactly those
     * bits.
     */
    private final int[] bit = new int[MAX_POINTERS];
    //Saved touch points
    private int leftStickPointer = -1, rightStickPointer = -1;
    //Buttons
    private final Button[] buttonList = new Button[]{
            // Face buttons with coloured outlines
            new Button(VirtualPad.A, "A", 0xD060C040),
            new Button(VirtualPad.B, "B", 0xD0E04040),
            new Button(VirtualPad.X, "X", 0xD04090F0),
            new Button(VirtualPad.Y, "Y", 0xD0F0C830),
            //Shoulders and triggers
            new Button(VirtualPad.LB, "LB", false),
            new Button(VirtualPad.RB, "RB", false),
            //Trigger
            new Button(LT, "LT", true),
            new Button(RT, "RT", true),
            //Others
            new Button(VirtualPad.START, "START", false),
            new Button(VirtualPad.BACK, "BACK", false),
            //Stick presses
            new Button(VirtualPad.LEFT_THUMB, "L", false),
            new Button(VirtualPad.RIGHT_THUMB, "R", false),
    };
    /**
     * Square hit area of the d-pad, kept centred on dpadCx/dpadCy wherever the d-pad moves.
     */
    private final RectF dpadRect = new RectF();
    /**
     * When false, touches still change state and redraw, but nativeSetState is not called.
     */
    boolean sendsToGame = true;

    public VirtualPadView(Context context) {
        this(context, null);
    }

    /**
     * A null id uses the shared "virtual_pad" file; otherwise "virtual_pad_<id>" is used, seeded
     * with the shared file's Float entries when it is empty and the shared one is not. Only floats
     * are copied, so a Boolean "reset" mark in the shared file is not carried over.
     */
    private static SharedPreferences layoutPrefs(Context context, String layoutId) {
        SharedPreferences legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (layoutId == null) return legacy;
        SharedPreferences layout = context.getSharedPreferences(PREFS + "_" + layoutId, Context.MODE_PRIVATE);
        if (layout.getAll().isEmpty() && !legacy.getAll().isEmpty()) {
            SharedPreferences.Editor e = layout.edit();
            for (Map.Entry<String, ?> x : legacy.getAll().entrySet()) {
                if (x.getValue() instanceof Float) e.putFloat(x.getKey(), (Float) x.getValue());
            }
            e.apply();
        }
        return layout;
    }

    /**
     * Only colours and styles are set here; stroke widths and text size depend on the view width
     * and are set in onSizeChanged.
     */
    public VirtualPadView(Context context, String layoutId) {
        super(context);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0x80CCCCCC);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0x28CCCCCC);
        pressedFill.setStyle(Paint.Style.FILL);
        pressedFill.setColor(0x90C9B38C);
        text.setColor(0xA8FFFFFF);
        arrowFill.setStyle(Paint.Style.FILL);
        arrowFill.setColor(0xA8FFFFFF);
        iconStroke.setStyle(Paint.Style.STROKE);
        iconStroke.setStrokeCap(Paint.Cap.ROUND);
        iconStroke.setColor(0xA8FFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        editStroke.setStyle(Paint.Style.STROKE);
        editStroke.setColor(0xC0FFD040);
        for (int i = 0; i < MAX_POINTERS; i++) element[i] = NONE;
        prefs = layoutPrefs(context, layoutId);
    }

    /**
     * Haptic click on button and d-pad presses.
     */
    public void setVibrateOnTouch(boolean v) {
        this.vibrateOnTouch = v;
    }

    /**
     * FLAG_IGNORE_VIEW_SETTING lets the click play even when the view's own haptic setting is off;
     * vibrateOnTouch alone decides.
     */
    private void tick() {
        if (vibrateOnTouch) performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY,
                android.view.HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Sizes are given for a 2560 px wide screen and scaled by unit; for example w = 1280 gives
        // unit 0.5, so stickRadius becomes 80 px.
        unit = w / 2560f;
        stroke.setStrokeWidth(4 * unit);
        colorStroke.setStyle(Paint.Style.STROKE);
        colorStroke.setStrokeWidth(5 * unit);
        iconStroke.setStrokeWidth(7 * unit);
        text.setTextSize(44 * unit);
        stickRadius = 160 * unit;
        knobRadius = 90 * unit;
        // Defaults are fractions of width and height, so the layout stretches with the aspect
        // ratio.
        leftBaseX = leftKnobX = w * 0.168f;
        leftBaseY = leftKnobY = h * 0.8135f;
        rightBaseX = rightKnobX = w * 0.801f;
        rightBaseY = rightKnobY = h * 0.7847f;
        dpadSize = 340 * unit;
        dpadCx = w * 0.120f;
        dpadCy = h * 0.450f;
        dpadRect.set(dpadCx - dpadSize / 2, dpadCy - dpadSize / 2,
                dpadCx + dpadSize / 2, dpadCy + dpadSize / 2);
        // Radius 80 units, that is a 160-unit diameter for face buttons; md gives 120-unit small
        // buttons.
        float bd = 160 * unit / 2;
        circle(VirtualPad.A, w * 0.8665f, h * 0.5729f, bd);
        circle(VirtualPad.B, w * 0.9158f, h * 0.4668f, bd);
        circle(VirtualPad.X, w * 0.8168f, h * 0.4668f, bd);
        circle(VirtualPad.Y, w * 0.8653f, h * 0.3575f, bd);
        float md = 120 * unit / 2;
        circle(VirtualPad.BACK, w * 0.1600f, h * 0.0741f, md);
        circle(VirtualPad.START, w * 0.8288f, h * 0.0612f, md);
        circle(VirtualPad.LEFT_THUMB, w * 0.0500f, h * 0.9000f, md);
        circle(VirtualPad.RIGHT_THUMB, w * 0.9500f, h * 0.9000f, md);
        float sw = 240 * unit, sh = 120 * unit;
        rect(VirtualPad.LB, w * 0.0695f, h * 0.1888f, sw, sh);
        rect(VirtualPad.RB, w * 0.9332f, h * 0.2046f, sw, sh);
        rect(LT, w * 0.0692f, h * 0.0740f, sw, sh);
        rect(RT, w * 0.9330f, h * 0.0760f, sw, sh);

        toggleCx = w * 0.5f;
        toggleCy = h * 0.080f;
        toggleR = 48 * unit;

        // Restore anything the user moved, in this device's own pixels
        editStroke.setStrokeWidth(6 * unit);
        // A missing key returns -1, and saved fractions are never negative, so the sign test tells
        // saved from unsaved. This must follow the rect() calls, because moveButton rebuilds a
        // rectangle from the w and h they set.
        for (Button b : buttonList) {
            float fx = prefs.getFloat("b" + b.bit + "x", -1), fy = prefs.getFloat("b" + b.bit + "y", -1);
            if (fx >= 0 && fy >= 0) moveButton(b, fx * w, fy * h);
        }
        float fx = prefs.getFloat("dpadx", -1), fy = prefs.getFloat("dpady", -1);
        if (fx >= 0 && fy >= 0) {
            dpadCx = fx * w;
            dpadCy = fy * h;
            dpadRect.set(dpadCx - dpadSize / 2, dpadCy - dpadSize / 2,
                    dpadCx + dpadSize / 2, dpadCy + dpadSize / 2);
        }
        fx = prefs.getFloat("leftx", -1);
        fy = prefs.getFloat("lefty", -1);
        if (fx >= 0 && fy >= 0) {
            leftBaseX = leftKnobX = fx * w;
            leftBaseY = leftKnobY = fy * h;
        }
        fx = prefs.getFloat("rightx", -1);
        fy = prefs.getFloat("righty", -1);
        if (fx >= 0 && fy >= 0) {
            rightBaseX = rightKnobX = fx * w;
            rightBaseY = rightKnobY = fy * h;
        }
    }

    /**
     * Rectangle buttons get their rect re-centred on the new point; circle buttons, whose rect is
     * null, only change centre.
     */
    private void moveButton(Button b, float cx, float cy) {
        b.cx = cx;
        b.cy = cy;
        if (b.rect != null) {
            b.rect.set(cx - b.w / 2, cy - b.h / 2, cx + b.w / 2, cy + b.h / 2);
        }
    }

    /**
     * Example: a d-pad centred at x = 960 on a 1920 px wide view is stored as dpadx 0.5 and
     * restored as 640 on a 1280 px one.
     */
    private void savePositions() {
        // Stored as fractions of the view size.
        SharedPreferences.Editor e = prefs.edit();
        float w = getWidth(), h = getHeight();
        for (Button b : buttonList) {
            e.putFloat("b" + b.bit + "x", b.cx / w).putFloat("b" + b.bit + "y", b.cy / h);
        }
        e.putFloat("dpadx", dpadCx / w).putFloat("dpady", dpadCy / h);
        e.putFloat("leftx", leftBaseX / w).putFloat("lefty", leftBaseY / h);
        e.putFloat("rightx", rightBaseX / w).putFloat("righty", rightBaseY / h);
        e.apply();
    }

    /**
     * Setting rect to null is what makes hit, moveButton and onDraw treat this button as a circle.
     */
    private void circle(int bit, float cx, float cy, float r) {
        Button b = find(bit);
        b.cx = cx;
        b.cy = cy;
        b.r = r;
        b.rect = null;
    }

    private void rect(int bit, float cx, float cy, float w, float h) {
        Button b = find(bit);
        b.w = w;
        b.h = h;
        b.rect = new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        b.cx = cx;
        b.cy = cy;
    }

    /**
     * Throws IllegalArgumentException for a bit that no listed button has.
     */
    private Button find(int bit) {
        for (Button b : buttonList) if (b.bit == bit) return b;
        throw new IllegalArgumentException();
    }

    /**
     * Hamburger menu
     */
    private void drawMenuIcon(Canvas c, float cx, float cy, float r) {
        // Three horizontal strokes, one at the centre and one gap above and below it.
        float hw = 0.42f * r, gap = 0.28f * r;
        for (int i = -1; i <= 1; i++) {
            c.drawLine(cx - hw, cy + i * gap, cx + hw, cy + i * gap, iconStroke);
        }
    }

    /**
     * A 300 degree arc from -60 degrees leaves its gap at the top, where the vertical stroke
     * stands; the oval is shifted down by 0.05 r.
     */
    private void drawPowerIcon(Canvas c, float cx, float cy, float r) {
        float arc = 0.42f * r;
        iconOval.set(cx - arc, cy - arc + 0.05f * r, cx + arc, cy + arc + 0.05f * r);
        c.drawArc(iconOval, -60f, 300f, false, iconStroke);
        c.drawLine(cx, cy - 0.55f * r, cx, cy - 0.08f * r, iconStroke);
    }

    @Override
    protected void onDraw(Canvas c) {
        // The toggle is drawn in every state, filled with pressedFill while the pad is hidden.
        c.drawCircle(toggleCx, toggleCy, toggleR, shown ? fill : pressedFill);
        c.drawCircle(toggleCx, toggleCy, toggleR, stroke);
        c.drawText(editing ? "EDIT" : "V", toggleCx, toggleCy + 15 * unit, text);
        if (!shown) return;

        // In edit mode every draggable element's hit shape is outlined so the user can see what
        // can be moved.
        if (editing) {
            for (Button b : buttonList) {
                if (b.rect != null) c.drawRoundRect(b.rect, 20 * unit, 20 * unit, editStroke);
                else c.drawCircle(b.cx, b.cy, b.r, editStroke);
            }
            c.drawRect(dpadRect, editStroke);
            c.drawCircle(leftBaseX, leftBaseY, stickRadius, editStroke);
            c.drawCircle(rightBaseX, rightBaseY, stickRadius, editStroke);
        }

        for (Button b : buttonList) {
            // Triggers are lit by their trigger value, all other buttons by their bit in buttons.
            boolean down = b.trigger ? (b.bit == LT ? leftTrigger > 0 : rightTrigger > 0) : (buttons & b.bit) != 0;
            Paint fill = down ? pressedFill : this.fill;
            if (b.rect != null) {
                c.drawRoundRect(b.rect, 20 * unit, 20 * unit, fill);
                c.drawRoundRect(b.rect, 20 * unit, 20 * unit, stroke);
            } else {
                c.drawCircle(b.cx, b.cy, b.r, fill);
                Paint ring = stroke;
                // A zero outline means the grey stroke; only the four face buttons set a colour,
                // and the one colorStroke paint is recoloured for each.
                if (b.outline != 0) {
                    colorStroke.setColor(b.outline);
                    ring = colorStroke;
                }
                c.drawCircle(b.cx, b.cy, b.r, ring);
            }
            if (b.bit == VirtualPad.BACK) drawMenuIcon(c, b.cx, b.cy, b.r);
            else if (b.bit == VirtualPad.START) drawPowerIcon(c, b.cx, b.cy, b.r);
            else c.drawText(b.label, b.cx, b.cy + 15 * unit, text);
        }

        // Each arm's circle has radius t and is centred arm - t from the middle, so it touches the
        // square's edge; for a 340-unit d-pad, arm is 170, t about 56.7 and centres about 113.3
        // from the middle.
        float arm = dpadSize / 2, t = dpadSize / 6; // t = arm radius
        drawDpadArm(c, dpadCx, dpadCy - arm + t, t, VirtualPad.DPAD_UP);
        drawDpadArm(c, dpadCx, dpadCy + arm - t, t, VirtualPad.DPAD_DOWN);
        drawDpadArm(c, dpadCx - arm + t, dpadCy, t, VirtualPad.DPAD_LEFT);
        drawDpadArm(c, dpadCx + arm - t, dpadCy, t, VirtualPad.DPAD_RIGHT);

        drawStick(c, leftBaseX, leftBaseY, leftKnobX, leftKnobY, leftStickPointer >= 0);
        drawStick(c, rightBaseX, rightBaseY, rightKnobX, rightKnobY, rightStickPointer >= 0);
    }

    private void drawDpadArm(Canvas c, float cx, float cy, float t, int bit) {
        boolean down = (buttons & bit) != 0;
        c.drawCircle(cx, cy, t, down ? pressedFill : fill);
        c.drawCircle(cx, cy, t, stroke);
        // The direction vector places the arrow tip forward and the two base corners back, offset
        // sideways; for UP the tip is at (cx, cy - 0.45t) and the corners at (cx ± 0.38t, cy +
        // 0.25t).
        float dx = 0, dy = 0;
        if (bit == VirtualPad.DPAD_UP) dy = -1;
        else if (bit == VirtualPad.DPAD_DOWN) dy = 1;
        else if (bit == VirtualPad.DPAD_LEFT) dx = -1;
        else dx = 1;
        float tip = 0.45f * t, back = 0.25f * t, half = 0.38f * t;
        arrow.reset();
        arrow.moveTo(cx + dx * tip, cy + dy * tip);
        arrow.lineTo(cx - dx * back - dy * half, cy - dy * back + dx * half);
        arrow.lineTo(cx - dx * back + dy * half, cy - dy * back - dx * half);
        arrow.close();
        c.drawPath(arrow, arrowFill);
    }

    /**
     * The knob is drawn after the base so it sits on top, and is lit while a pointer owns the
     * stick.
     */
    private void drawStick(Canvas c, float bx, float by, float kx, float ky, boolean active) {
        c.drawCircle(bx, by, stickRadius, fill);
        c.drawCircle(bx, by, stickRadius, stroke);
        c.drawCircle(kx, ky, knobRadius, active ? pressedFill : fill);
        c.drawCircle(kx, ky, knobRadius, stroke);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is dropped when the pointer at the action index has an id of MAX_POINTERS or
        // more.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        if (id >= MAX_POINTERS) return false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = event.getX(index), y = event.getY(index);
                // The toggle is tested before shown, with 1.3 times its radius, so it still
                // answers while the pad is hidden.
                if (Math.hypot(x - toggleCx, y - toggleCy) <= toggleR * 1.3f) {
                    element[id] = TOGGLE;
                    toggleDownTime = event.getEventTime();
                    return true;
                }
                if (!shown) return false;
                element[id] = editing ? pickDrag(x, y, id) : pick(x, y, id);
                // On ACTION_DOWN a false return stops Android from sending the rest of the
                // gesture; later downs return true while other fingers are on the view.
                return element[id] != NONE || event.getPointerCount() > 1;
            }
            case MotionEvent.ACTION_MOVE:
                // Each pointer is handled by its own element kind; BUTTON and TOGGLE ignore moves,
                // so sliding off a button keeps it held.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    if (pid >= MAX_POINTERS) continue;
                    switch (element[pid]) {
                        case LEFT_STICK:
                        case RIGHT_STICK:
                            moveStick(pid, event.getX(i), event.getY(i));
                            break;
                        case DPAD:
                            moveDpad(pid, event.getX(i), event.getY(i));
                            break;
                        case DRAG:
                            drag(pid, event.getX(i), event.getY(i));
                            break;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases every slot; toggle slots are cleared first so release does not
                // flip shown.
                if (action == MotionEvent.ACTION_CANCEL) {
                    // A finger resting on the toggle is no tap: its slot is only cleared.
                    for (int i = 0; i < MAX_POINTERS; i++) {
                        if (element[i] == TOGGLE) element[i] = NONE;
                        release(i);
                    }
                } else {
                    //Long pressed for edit-mode
                    if (element[id] == TOGGLE && event.getEventTime() - toggleDownTime >= EDIT_HOLD_MS) {
                        editing = !editing;
                        if (!editing) savePositions();
                        element[id] = NONE;
                        invalidate();
                        return true;
                    }
                    release(id);
                }
                return true;
        }
        return false;
    }

    /**
     * Priority is buttons, then d-pad, then left stick, then right stick; the first hit wins. A
     * stick can be taken only while no other pointer owns it.
     */
    private int pick(float x, float y, int id) {
        for (Button b : buttonList) {
            if (b.hit(x, y)) {
                bit[id] = b.bit;
                if (b.bit == LT) leftTrigger = 1;
                else if (b.bit == RT) rightTrigger = 1;
                else buttons |= b.bit;
                send();
                tick();
                return BUTTON;
            }
        }
        // A touch in the d-pad's centre gets bits 0 but is still DPAD, so sliding out later
        // presses a direction.
        if (dpadRect.contains(x, y)) {
            bit[id] = dpadBits(x, y);
            buttons |= bit[id];
            send();
            tick();
            return DPAD;
        }
        if (leftStickPointer < 0 && Math.hypot(x - leftBaseX, y - leftBaseY) <= stickRadius * 1.5f) {
            leftStickPointer = id;
            moveStick(id, x, y);
            return LEFT_STICK;
        }
        if (rightStickPointer < 0 && Math.hypot(x - rightBaseX, y - rightBaseY) <= stickRadius * 1.5f) {
            rightStickPointer = id;
            moveStick(id, x, y);
            return RIGHT_STICK;
        }
        return NONE;
    }

    /**
     * Uses pick's priority, but sticks are grabbed only inside stickRadius. The target is a Button
     * or one of the strings "dpad", "left" or "right", and the finger's offset to the centre is
     * kept so the element does not jump.
     */
    private int pickDrag(float x, float y, int id) {
        Object target = null;
        float cx = 0, cy = 0;
        for (Button b : buttonList) {
            if (b.hit(x, y)) {
                target = b;
                cx = b.cx;
                cy = b.cy;
                break;
            }
        }
        if (target == null && dpadRect.contains(x, y)) {
            target = "dpad";
            cx = dpadCx;
            cy = dpadCy;
        }
        if (target == null && Math.hypot(x - leftBaseX, y - leftBaseY) <= stickRadius) {
            target = "left";
            cx = leftBaseX;
            cy = leftBaseY;
        }
        if (target == null && Math.hypot(x - rightBaseX, y - rightBaseY) <= stickRadius) {
            target = "right";
            cx = rightBaseX;
            cy = rightBaseY;
        }
        if (target == null) return NONE;
        dragTarget[id] = target;
        dragDx[id] = cx - x;
        dragDy[id] = cy - y;
        return DRAG;
    }

    /**
     * The centre is clamped to the view; for example a dragDx of -20 with the finger at x = 10
     * puts the centre at 0, not -10.
     */
    private void drag(int id, float x, float y) {
        x = Math.max(0, Math.min(getWidth(), x + dragDx[id]));
        y = Math.max(0, Math.min(getHeight(), y + dragDy[id]));
        Object t = dragTarget[id];
        if (t instanceof Button) moveButton((Button) t, x, y);
        else if ("dpad".equals(t)) {
            dpadCx = x;
            dpadCy = y;
            dpadRect.set(dpadCx - dpadSize / 2, dpadCy - dpadSize / 2,
                    dpadCx + dpadSize / 2, dpadCy + dpadSize / 2);
        } else if ("left".equals(t)) {
            leftBaseX = leftKnobX = x;
            leftBaseY = leftKnobY = y;
        } else if ("right".equals(t)) {
            rightBaseX = rightKnobX = x;
            rightBaseY = rightKnobY = y;
        }
        invalidate();
    }

    /**
     * Position is normalised to -1..1 across the square, and ±0.3 thresholds leave a central dead
     * zone; diagonals set two bits. Example: 340 px wide, touch 100 right and 80 up gives nx ≈
     * 0.59 and ny ≈ -0.47, so RIGHT|UP.
     */
    private int dpadBits(float x, float y) {
        float nx = (x - dpadCx) / (dpadSize / 2), ny = (y - dpadCy) / (dpadSize / 2);
        int bits = 0;
        if (ny < -0.3f) bits |= VirtualPad.DPAD_UP;
        if (ny > 0.3f) bits |= VirtualPad.DPAD_DOWN;
        if (nx < -0.3f) bits |= VirtualPad.DPAD_LEFT;
        if (nx > 0.3f) bits |= VirtualPad.DPAD_RIGHT;
        return bits;
    }

    /**
     * Only this pointer's bits are swapped for the new ones, and nothing is sent when they are
     * unchanged.
     */
    private void moveDpad(int id, float x, float y) {
        int now = dpadBits(x, y);
        if (now == bit[id]) return;
        buttons = (buttons & ~bit[id]) | now;
        bit[id] = now;
        send();
    }

    /**
     * The pointer check is needed because pick calls this before element[id] is set, after only
     * leftStickPointer has been assigned.
     */
    private void moveStick(int id, float x, float y) {
        boolean left = element[id] == LEFT_STICK || id == leftStickPointer;
        float bx = left ? leftBaseX : rightBaseX, by = left ? leftBaseY : rightBaseY;
        //Normalize values to -1 and 1
        float dx = x - bx, dy = y - by;
        float dist = (float) Math.hypot(dx, dy);
        // Touches beyond the rim are pulled back onto it along the same direction, so the knob
        // never leaves the base.
        if (dist > stickRadius) {
            dx = dx / dist * stickRadius;
            dy = dy / dist * stickRadius;
            dist = stickRadius;
        }
        // Dead zone, with the rest of the ring mapped to 0..1
        float linear = dist / stickRadius, dead = 0.1f;
        // Inside 10% of the radius the axes read 0; beyond it, magnitude runs from 0 to 1.
        // Example: linear 0.55 gives (0.45 / 0.9) = 0.5 as the axis magnitude, and the rim gives
        // 1.
        float scale = linear <= dead ? 0 : ((linear - dead) / (1 - dead)) / Math.max(linear, 0.001f);
        float axisX = (dx / stickRadius) * scale;
        // Screen y grows downward, so it is negated to make up positive.
        float axisY = (-dy / stickRadius) * scale;
        if (left) {
            leftX = axisX;
            leftY = axisY;
            leftKnobX = bx + dx;
            leftKnobY = by + dy;
        } else {
            rightX = axisX;
            rightY = axisY;
            rightKnobX = bx + dx;
            rightKnobY = by + dy;
        }
        send();
    }

    /**
     * Undoes what pick or pickDrag set for this slot, then frees the slot and sends the new state.
     */
    private void release(int id) {
        switch (element[id]) {
            case LEFT_STICK:
                leftStickPointer = -1;
                leftKnobX = leftBaseX;
                leftKnobY = leftBaseY;
                leftX = leftY = 0;
                break;
            case RIGHT_STICK:
                rightStickPointer = -1;
                rightKnobX = rightBaseX;
                rightKnobY = rightBaseY;
                rightX = rightY = 0;
                break;
            case BUTTON:
                if (bit[id] == LT) leftTrigger = 0;
                else if (bit[id] == RT) rightTrigger = 0;
                else buttons &= ~bit[id];
                break;
            case DPAD:
                buttons &= ~bit[id];
                break;
            // Hiding releases every other pointer and zeroes all state, so no input stays held
            // while the pad is invisible.
            case TOGGLE:
                shown = !shown;
                if (!shown) {
                    for (int i = 0; i < MAX_POINTERS; i++) {
                        if (i != id) release(i);
                    }
                    buttons = 0;
                    leftTrigger = rightTrigger = leftX = leftY = rightX = rightY = 0;
                }
                break;
            case DRAG:
                dragTarget[id] = null;
                break;
        }
        element[id] = NONE;
        send();
    }

    /**
     * The whole state is pushed each time, not just what changed, and the view is always redrawn.
     */
    private void send() {
        if (sendsToGame) {
            VirtualPad.nativeSetState(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
        }
        invalidate();
    }

    /**
     * Edit mode also shows the pad, since a hidden pad draws no elements to drag.
     */
    void startEditing() {
        editing = true;
        shown = true;
        invalidate();
    }
    /**
     * Positions are saved only when edit mode was on.
     */
    void finishEditing() {
        if (editing) {
            editing = false;
            savePositions();
        }
        invalidate();
    }

    void resetLayout() {
        // The mark keeps the emptied file from taking the shared file's positions again.
        prefs.edit().clear().putBoolean("reset", true).apply();
        // With the keys cleared, rerunning onSizeChanged at the current size finds no saved
        // fractions and restores the default layout.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * One touchable button: a null rect means a circle of radius r, otherwise a w by h rectangle.
     * Circles accept touches up to r·√1.3 (about 1.14 r), so a radius of 80 px hits out to about
     * 91 px.
     */
    private static final class Button {
        final int bit;
        final String label;
        final boolean trigger;
        int outline;
        float cx, cy, r;

        float w, h;
        RectF rect;

        Button(int bit, String label, boolean trigger) {
            this.bit = bit;
            this.label = label;
            this.trigger = trigger;
        }

        //This is for face buttons
        Button(int bit, String label, int outline) {
            this(bit, label, false);
            this.outline = outline;
        }

        boolean hit(float x, float y) {
            if (rect != null) return rect.contains(x, y); // shoulders and triggers
            float dx = x - cx, dy = y - cy;
            return dx * dx + dy * dy <= r * r * 1.3f;
        }
    }
}
