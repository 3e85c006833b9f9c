package org.example.launcher.ui;

import java.util.HashMap;

/**
 * The widget kit of the launcher: a stateful immediate-mode toolkit on top of {@link Hud2D}.
 * Widgets ease their hover and state animations through time. Call {@link #begin} once per
 * frame, draw, call {@link #end}, then read {@link #hovered()} for the cursor.
 */
public final class LUi {

    // palette
    public static final int ACCENT = 0xE3AE55;
    public static final int TEXT = 0xF0E7D4;
    public static final int DIM = 0xA39886;
    public static final int WARN = 0xF0B04A;
    public static final int DANGER = 0xD9573B;
    public static final int OK = 0x93CF5C;
    public static final int STEEL = 0xA8A49A;
    public static final int HEAD = 0x7A5418;

    Hud2D hud;
    public float s;
    public float mx, my;
    public boolean click, down;
    private String hover, lastHover;
    private final HashMap<String, float[]> anim = new HashMap<>();
    private float dt;
    public float time;
    public boolean moving; // any animation still in flight -> keep repainting

    public String hovered() {
        return lastHover;
    }

    public void begin(Hud2D hud, float s, float mx, float my, boolean click, boolean down,
                      float frameDt, float time) {
        this.hud = hud;
        this.s = s;
        this.mx = mx;
        this.my = my;
        this.click = click;
        this.down = down;
        // Caps the step at 50 ms so a stalled frame cannot jump every animation to its target at
        // once. At speed 14 a capped step closes about 50% of the gap (1 - e^-0.7).
        this.dt = Math.min(0.05f, frameDt);
        this.time = time;
        // Hover is rebuilt every frame: hot() records the key of the last widget drawn under the
        // cursor, and end() publishes it.
        hover = null;
        moving = false;
    }

    public void end() {
        // hovered() therefore reports the previous complete frame, and is null when the cursor was
        // over no widget.
        lastHover = hover;
    }

    public boolean over(float x, float y, float w, float h) {
        // Edges are inclusive, so a pixel on a shared edge is over both widgets, and the one drawn
        // later takes the hover.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private boolean hot(String key, float x, float y, float w, float h) {
        boolean inside = over(x, y, w, h);
        if (inside) {
            hover = key;
        }
        return inside;
    }

    public static float mid(float y, float h, float fit) {
        // Places text of size fit so that it sits visually centred in the band y..y+h. For example
        // y=0, h=40 and fit=20 give 20 - 8.2 = 11.8.
        return y + h / 2f - fit * 0.41f;
    }

    /** Frame-rate independent easing toward a target (exponential smoothing). */
    public float ease(String key, float target, float speed) {
        // A new key starts at its target, so a widget seen for the first time appears already
        // settled instead of animating in. The second slot is not used by ease.
        float[] v = anim.computeIfAbsent(key, k -> new float[] {target, -99f});
        // This is the fraction of the remaining gap closed this frame. Two steps of dt close the
        // same amount as one step of 2*dt, so the motion does not depend on frame rate. At 60 fps
        // and speed 14, k is about 0.208.
        float k = 1f - (float) Math.exp(-dt * speed);
        v[0] += (target - v[0]) * k;
        // Near the target the value snaps to it exactly, which clears moving so repainting can
        // stop.
        if (Math.abs(target - v[0]) > 0.002f) {
            moving = true;
        } else {
            v[0] = target;
        }
        return v[0];
    }

    /** Seconds since the cursor last entered this widget (99 when it is not hovered). */
    private float hoverAge(String key, boolean hovered) {
        // Uses its own map entry: st[0] is the previous hovered flag and st[1] is the time the
        // cursor entered.
        float[] st = anim.computeIfAbsent(key + "#since", k -> new float[] {0f, -99f});
        // Only the change from not hovered to hovered restarts the clock. Staying hovered keeps
        // the original entry time.
        if (hovered && st[0] == 0f) {
            st[1] = time;
        }
        st[0] = hovered ? 1f : 0f;
        // 99 is far past the shimmer duration, so an unhovered control never draws a glint.
        return hovered ? time - st[1] : 99f;
    }

    /** Cubic ease-out on 0..1. */
    static float outCubic(float t) {
        float c = 1f - Math.clamp(t, 0f, 1f);
        return 1f - c * c * c;
    }

    /**
     * A one-shot glint sweeping across a control when it is hovered - the game-UI
     * "shimmer". The gleam is clipped to the control's horizontal extent.
     */
    private void shimmer(float x, float y, float w, float h, float age, float alpha) {
        float duration = 0.55f;
        // p is the progress of the sweep. Once 0.55 s have passed since hover began, nothing is
        // drawn.
        float p = age / duration;
        if (p >= 1f) {
            return;
        }
        // Keeps frames coming while the glint is still travelling.
        moving = true;
        float band = h * 0.9f;
        // The centre runs from one band width left of the control to one band width past its right
        // edge, so the gleam enters and leaves fully outside. For w=200 and h=40, band is 36 and
        // cx goes from x-36 to x+236.
        float cx = x - band + (w + band * 2f) * outCubic(p);
        float half = h * 0.5f;
        float left = Math.max(x, cx - band / 2f);
        // The quad leans right by half at its top edge, so the right bound is pulled in by half to
        // keep that top edge inside x+w.
        float right = Math.min(x + w - half, cx + band / 2f);
        // At the start and end of the sweep the gleam is clipped away entirely.
        if (right <= left) {
            return;
        }
        float fade = (1f - p);
        hud.quad(left + half, y, left, y + h, right, y + h, right + half, y, 0xFFFFFF, 0.22f * alpha * fade);
    }

    /** Large action button - gradient plate, glossy sheen, inner etch, hover bloom. */
    public boolean button(String key, float x, float y, float w, float h, String label, int glow, boolean primary) {
        return button(key, x, y, w, h, label, glow, primary, true);
    }

    /** The full command button. {@code primary} renders a vertical gradient plate with
     * an inset top highlight; otherwise a light plate washed with {@code glow} on hover. */
    public boolean button(String key, float x, float y, float w, float h, String label, int glow, boolean primary,
                          boolean enabled) {
        // A disabled button is never hot, so it never takes the hover and never reports a click.
        boolean hot = enabled && hot(key, x, y, w, h);
        float e = ease(key, hot ? 1f : 0f, 14f);

        // Pressing sinks the plate by 1.5*s, while hovering lifts it by up to 1.5*s as e eases in.
        float sy = y + (hot && down ? 1.5f * s : -e * 1.5f * s);
        float radius = Math.min(h * 0.22f, 7f * s);
        float a = enabled ? 1f : 0.55f;
        hud.shadow(x, sy, w, h, radius, (2.6f + e * 1.6f) * s, a);

        if (primary) {
            float fit = hud.fit(label, h * 0.40f, w - 60f * s, Hud2D.BOLD, 0.14f);
            // vertical gradient plate (lighter top, darker base)
            int topInk = enabled ? Hud2D.mix(Hud2D.LAPIS, 0x4A88C4, 0.35f * e) : 0x6F7F93;
            int botInk = enabled ? Hud2D.LAPIS_DEEP : 0x4D5A6B;
            hud.shape(x, sy, w, h, radius, topInk, botInk, 1f, Hud2D.MARBLE);
            // inset top highlight (the lit lip of the plate)
            hud.gradient(x + radius, sy + 2f * s, w - 2f * radius, h * 0.45f, 0xFFFFFF, 0.16f + 0.06f * e,
                    0xFFFFFF, 0f);
            // a brief gleam sweep when the cursor arrives
            shimmer(x, sy, w, h, hoverAge(key, hot), 1f);
            // double outline plus an inset etched line
            hud.shapeOutline(x, sy, w, h, radius, 2.4f * s, Hud2D.GOLD_DEEP, 1f);
            hud.shapeOutline(x, sy, w, h, radius, 1.1f * s, Hud2D.mix(Hud2D.GOLD_LIGHT, 0xFFFFFF, 0.30f * e), a);
            hud.shapeOutline(x + 5f * s, sy + 5f * s, w - 10f * s, h - 10f * s, radius * 0.6f,
                    Math.max(1f, 0.8f * s), Hud2D.GOLD, (0.45f + 0.30f * e) * a);
            hud.darkSurface(x, sy, w, h);
            float tw = hud.textWidth(label, fit, Hud2D.BOLD, 0.14f);
            float cx = x + w / 2f;
            float cy = sy + h / 2f;
            // light label
            hud.textCentered(label, cx, mid(sy, h, fit), fit, 0xFFF6E2, enabled ? 1f : 0.75f, Hud2D.BOLD, 0.14f);
            // pressed-metal ornaments on either side of the label, when there is room
            float off = tw / 2f + (16f + 5f * e) * s;
            // off does not change inside the loop, so either both ornaments are drawn or neither
            // is. They appear only when they clear the plate edge by 12*s.
            for (int side = -1; side <= 1 && off < w / 2f - 12f * s; side += 2) {
                hud.diamond(cx + side * off, cy, 4.5f * s, Hud2D.GOLD_DEEP, a);
                hud.diamond(cx + side * off, cy - 0.5f * s, 3f * s, Hud2D.GOLD_LIGHT, a);
            }
        } else {
            float fit = hud.fit(label, h * 0.42f, w - 64f * s, Hud2D.BOLD, 0.06f);
            hud.shape(x, sy, w, h, radius, Hud2D.mix(Hud2D.IVORY, 0xFFFFFF, 0.5f * e),
                    Hud2D.mix(Hud2D.IVORY2, Hud2D.IVORY, 0.4f * e), 1f, Hud2D.MARBLE);
            // accent tint sweeping across a light plate
            hud.gradientH(x + 2f * s, sy + 2f * s, w * 0.75f, h - 4f * s, glow, 0.16f * e, glow, 0f);
            hud.gradient(x + radius, sy + 1.5f * s, w - 2f * radius, h * 0.4f, 0xFFFFFF, 0.45f, 0xFFFFFF, 0f);
            shimmer(x, sy, w, h, hoverAge(key, hot), 1f);
            hud.shapeOutline(x, sy, w, h, radius, Math.max(1f, 1.3f * s),
                    Hud2D.mix(Hud2D.GOLD, Hud2D.GOLD_DEEP, 0.3f - 0.3f * e), 0.6f + 0.4f * e);
            hud.lightSurface(x, sy, w, h);
            float cx = x + 24f * s;
            float cy = sy + h / 2f;
            gem(cx, cy, 6.5f * s * (1f + 0.12f * e), enabled ? glow : 0xB0AAA0, 1f);
            // dark ink, tinted toward the accent on hover
            int ink = Hud2D.mix(Hud2D.INK, Hud2D.ink(glow), 0.55f * e);
            hud.text(label, x + (42f + 3f * e) * s, mid(sy, h, fit), fit, enabled ? ink : DIM, enabled ? 1f : 0.8f, Hud2D.BOLD,
                    0.06f);
            // arrow slides in on hover
            if (e > 0.02f) {
                float ax = x + w - (20f - 3f * e) * s;
                hud.tri(ax - 4f * s, cy - 6f * s, ax - 4f * s, cy + 6f * s, ax + 3f * s, cy, Hud2D.GOLD_DEEP, e);
            }
        }
        // A click counts only on a frame where click is set while the cursor is over an enabled
        // button.
        return hot && click;
    }

    /** Gem - a lozenge with a white highlight facet (a rivet / ornament). */
    public void gem(float cx, float cy, float r, int tone, float alpha) {
        hud.diamond(cx + 0.4f * s, cy + 1.2f * s, r * 1.2f, 0x1A2233, 0.25f * alpha); // drop shadow
        hud.diamond(cx, cy, r * 1.22f, Hud2D.GOLD_DEEP, alpha);                        // outer rim
        hud.diamond(cx, cy, r * 1.05f, Hud2D.GOLD_LIGHT, alpha);                       // rim highlight
        hud.diamond(cx, cy, r * 0.82f, Hud2D.mul(tone, 0.85f), alpha);                 // body
        hud.diamond(cx - r * 0.12f, cy - r * 0.12f, r * 0.5f, Hud2D.mix(tone, 0xFFFFFF, 0.35f), alpha); // facet light
        hud.diamond(cx - r * 0.30f, cy - r * 0.30f, r * 0.20f, 0xFFFFFF, 0.8f * alpha); // spark
    }

    /** Compact button for secondary actions. */
    public boolean small(String key, float x, float y, float w, float h, String label, int glow) {
        return small(key, x, y, w, h, label, glow, true);
    }

    public boolean small(String key, float x, float y, float w, float h, String label, int accent, boolean enabled) {
        boolean hot = enabled && hot(key, x, y, w, h);
        float e = ease(key, hot ? 1f : 0f, 14f);
        float radius = Math.min(h * 0.25f, 4f * s);
        float a = enabled ? 1f : 0.55f;
        hud.shadow(x, y, w, h, radius, (1.5f + e) * s, a);
        // a light button that takes on the accent when hovered
        hud.shape(x, y, w, h, radius, Hud2D.mix(Hud2D.IVORY, accent, 0.12f * e), Hud2D.mix(Hud2D.IVORY2, accent, 0.20f * e),
                a, Hud2D.MARBLE);
        hud.shapeOutline(x, y, w, h, radius, Math.max(1f, 1f * s),
                Hud2D.mix(Hud2D.GOLD, Hud2D.ink(accent), 0.6f * e), (0.7f + 0.3f * e) * a);
        hud.lightSurface(x, y, w, h);
        float fit = hud.fit(label, h * 0.48f, w - 10f * s, Hud2D.BOLD, 0.08f);
        hud.textCentered(label, x + w / 2f, mid(y, h, fit), fit, enabled ? Hud2D.ink(accent) : 0x9A968E, 1f, Hud2D.BOLD,
                0.08f);
        return hot && click;
    }

    public float smallWidth(String label, float h) {
        // Uses the same text size and spacing as small(), plus 26*s of padding. That exceeds the
        // 10*s small() reserves, so a label at this width is never shrunk.
        return hud.textWidth(label, h * 0.48f, Hud2D.BOLD, 0.08f) + 26f * s;
    }

    /** Display heading with a gem and groove rule. */
    public void heading(String label, float x, float y, float width) {
        float fit = hud.fit(label, 14f * s, width * 0.8f, Hud2D.BOLD, 0.20f);
        hud.diamond(x + 3f * s, y + fit * 0.36f, 3.2f * s, Hud2D.GOLD, 1f);
        hud.text(label, x + 12f * s, y, fit, HEAD, 1f, Hud2D.BOLD, 0.20f);
        float tw = hud.textWidth(label, fit, Hud2D.BOLD, 0.20f) + 12f * s;
        // The groove starts past the gem and label, and takes the rest of the given width.
        hud.groove(x + tw + 12f * s, y + fit * 0.36f, width - tw - 12f * s, Math.max(1f, 1.2f * s), 1f);
    }

    /** Framed content panel with an optional title and a groove hairline under it. */
    public void panel(float x, float y, float w, float h, String title) {
        hud.panel(x, y, w, h, 1f);
        if (title != null) {
            float fit = hud.fit(title, 24f * s, w - 64f * s, Hud2D.BOLD, 0.14f);
            hud.text(title, x + 32f * s, y + 22f * s + (24f * s - fit) * 0.5f, fit, Hud2D.INK, 1f, Hud2D.BOLD, 0.14f);
            float rule = y + 57f * s;
            hud.diamond(x + 30f * s, rule, 3.4f * s, Hud2D.GOLD, 1f); // gem lead-in
            hud.groove(x + 36f * s, y + 56.5f * s, w - 62f * s, Math.max(1f, 1.2f * s), 1f);
        }
    }

    /** Row hover band shared by the settings rows: a wash sliding in from the left
     * with a rule at the left edge. */
    private void rowHover(String key, float x, float y, float w, float h, boolean hot) {
        float e = ease(key + "#row", hot ? 1f : 0f, 12f);
        // Nothing is drawn once the wash has faded below 1%.
        if (e < 0.01f) {
            return;
        }
        hud.gradientH(x, y, w * 0.6f, h, Hud2D.GOLD, 0.16f * e, Hud2D.GOLD, 0.05f * e);
        hud.gradientH(x + w * 0.6f, y, w * 0.4f, h, Hud2D.GOLD, 0.05f * e, Hud2D.GOLD, 0f);
        hud.rect(x, y + 3f * s, 2f * s, h - 6f * s, Hud2D.GOLD, e);
    }

    /** Inline toggle switch - returns the new state when clicked. */
    public boolean toggle(String key, float x, float y, float w, float h, String label, boolean value) {
        // The label space leaves room for the 46*s switch and its margins on the right.
        float fit = hud.fit(label, h * 0.42f, w - 50f * s - 36f * s, Hud2D.BOLD, 0.03f);
        boolean hot = hot(key, x, y, w, h);
        rowHover(key, x, y, w, h, hot);
        hud.text(label, x + 12f * s, mid(y, h, fit), fit, hot ? TEXT : 0xD9CFBD, 1f, Hud2D.BOLD, 0.03f);
        float onA = ease(key + "#on", value ? 1f : 0f, 16f);
        float kA = ease(key + "#knob", hot ? 1f : 0f, 14f);
        float tw = 46f * s, th = 24f * s, tx = x + w - tw - 12f * s, ty = y + (h - th) / 2f;
        // recess + casing + a top sheen
        hud.pill(tx - 1.2f * s, ty - 1.2f * s, tw + 2.4f * s, th + 2.4f * s, Hud2D.mix(Hud2D.GOLD, Hud2D.GOLD_DEEP, 0.3f),
                0.8f);
        hud.pill(tx, ty, tw, th, Hud2D.mix(Hud2D.RECESS, Hud2D.TEAL, onA), 1f);
        hud.pill(tx + 3f * s, ty + 2f * s, tw - 6f * s, th * 0.36f, 0xFFFFFF, 0.14f + 0.08f * onA);
        float r = th / 2f - 2.5f * s;
        // The knob slides from tx+th/2 when off to tx+tw-th/2 when on, following the eased onA.
        float cx = tx + th / 2f + (tw - th) * onA;
        float cy = ty + th / 2f;
        hud.disc(cx + 0.5f * s, cy + 1.5f * s, r * 1.08f, 0x1A2233, 0.30f); // knob shadow
        hud.disc(cx, cy, r + 0.8f * s * kA, Hud2D.GOLD, 1f);               // rim
        hud.disc(cx, cy, r - 1.3f * s + 0.8f * s * kA, 0xFFFCF4, 1f);      // face
        hud.disc(cx - r * 0.30f, cy - r * 0.34f, r * 0.30f, 0xFFFFFF, 1f); // facet light
        // Returns the flipped state only on a click. The caller has to store the result for the
        // switch to change.
        return hot && click ? !value : value;
    }

    /** Inline selector: prev / cycling value / next. A click on the left half of the row steps
     * back, on the right half forward; hover brightens the matching chevron. */
    public int selector(String key, float x, float y, float w, float h, String label, String[] options, int value) {
        float fit = h * 0.42f;
        boolean hot = hot(key, x, y, w, h);
        rowHover(key, x, y, w, h, hot);
        if (!label.isEmpty()) {
            float lf = hud.fit(label, fit, w * 0.45f - 20f * s, Hud2D.BOLD, 0.06f);
            hud.text(label, x + 12f * s, mid(y, h, lf), lf, hot ? TEXT : 0xD9CFBD, 1f, Hud2D.BOLD, 0.06f);
        }
        float vx = label.isEmpty() ? x + 16f * s : x + w * 0.45f, vr = x + w - 16f * s;
        float cy = y + h / 2f, gap = 6f * s;
        float split = (vx + vr) / 2f;
        hud.inset(vx + gap + 5f * s, y + 5f * s, vr - vx - 2f * gap - 10f * s, h - 10f * s, 1f);
        // floorMod wraps any index into range, including negative ones. An empty options array
        // throws ArithmeticException.
        String v = options[Math.floorMod(value, options.length)];
        float vf = hud.fit(v, fit, vr - vx - 2f * gap - 26f * s, Hud2D.BOLD, 0.05f);
        hud.textCentered(v, split, mid(y, h, vf), vf, TEXT, 1f, Hud2D.BOLD, 0.05f);
        // The halves are split at the centre of the value well, not at the centre of the whole
        // row.
        boolean leftHalf = hot && mx < split;
        boolean rightHalf = hot && mx >= split;
        float bL = ease(key + "#l", leftHalf ? 1f : 0f, 16f);
        float bR = ease(key + "#r", rightHalf ? 1f : 0f, 16f);
        float ar = gap;
        chevron(vx - bL * 2f * s, cy, ar * (1f + 0.2f * bL), -1, Hud2D.mix(Hud2D.GOLD, Hud2D.GOLD_DEEP, 0.4f + 0.6f * bL));
        chevron(vr + bR * 2f * s, cy, ar * (1f + 0.2f * bR), 1, Hud2D.mix(Hud2D.GOLD, Hud2D.GOLD_DEEP, 0.4f + 0.6f * bR));
        if (hot && click) {
            // Stepping wraps around: back from 0 gives the last option, and forward from the last
            // gives 0.
            return Math.floorMod(value + (mx < split ? -1 : 1), options.length);
        }
        return value;
    }

    /** A chevron at a point (dir -1 = left, +1 = right). */
    private void chevron(float cx, float cy, float arm, int dir, int tone) {
        float t = Math.max(1.5f, 2.4f * s);
        // The tip sits 0.55*arm ahead of cx and the base 0.45*arm behind it, in the direction dir.
        float tip = cx + dir * arm * 0.55f, base = cx - dir * arm * 0.45f;
        hud.line(base, cy - arm, tip, cy, t, tone, 1f);
        hud.line(tip, cy, base, cy + arm, t, tone, 1f);
        hud.disc(tip, cy, t * 0.5f, tone, 1f);
    }

    /**
     * Text field frame: an inset well with a faint hover wash, and on focus a halo, a tint
     * rising from the floor and an underline growing from the centre. Returns true when clicked.
     */
    public boolean field(String key, float x, float y, float w, float h, String label, boolean focused) {
        boolean hot = hot(key, x, y, w, h);
        float f = ease(key + "#focus", focused ? 1f : 0f, 12f);
        float e = ease(key, hot ? 1f : 0f, 12f);
        if (!label.isEmpty()) {
            hud.text(label, x, y - 22f * s, hud.fit(label, 14f * s, w, Hud2D.BOLD, 0.20f), DIM, 1f, Hud2D.BOLD, 0.20f);
        }
        // the halo is proportional to how focused the field is, so it eases on and off with the focus
        if (f > 0.01f) {
            hud.shadow(x - 2f * s, y - 2f * s, w + 4f * s, h + 4f * s, 3f * s, 3f * s * f, f);
        }
        hud.inset(x, y, w, h, 1f);
        // an even, faint wash under a resting cursor
        if (e > 0.01f) {
            // The hover wash fades out as focus grows, so the two tints never stack.
            hud.rect(x, y, w, h, Hud2D.GOLD, 0.08f * e * (1f - f));
        }
        // focus tint on the floor and the underline
        if (f > 0.01f) {
            hud.gradient(x, y + h * 0.40f, w, h * 0.6f, Hud2D.TEAL, 0f, Hud2D.TEAL, 0.10f * f);
            // The underline grows from the centre. At f=0.5 it starts at x+w/4 and is w/2 wide.
            hud.rect(x + w / 2f * (1f - f), y + h - 2f * s, w * f, 2f * s, Hud2D.TEAL, 1f); // grown bead
        }
        return hot && click;
    }

    /**
     * The boot bar: an inset well with a gradient fill and a glowing leading cap. Determinate
     * for a value of 0..1, otherwise (negative or NaN) an indeterminate band that rides the trough.
     */
    public void progress(float x, float y, float w, float value) {
        float h = 7f * s;
        hud.inset(x, y, w, h, 1f);
        // NaN fails this test, so NaN and negative values both take the indeterminate branch.
        // Values above 1 are clamped to a full bar.
        if (value >= 0f) {
            hud.gradient(x + s, y + s, (w - 2f * s) * Math.min(1f, value), h - 2f * s, Hud2D.GOLD_LIGHT, 1f,
                    Hud2D.GOLD, 1f);
            // the leading cap
            float cap = x + w * Math.min(1f, value);
            hud.disc(cap, y + h / 2f, 3f * s, Hud2D.GOLD_DEEP, 1f);
            hud.disc(cap, y + h / 2f, 1.8f * s, Hud2D.GOLD_LIGHT, 1f);
        } else {
            moving = true;
            float span = w * 0.22f;
            // The band repeats every 1/0.6, about 1.67 s, starting just left of the trough and
            // ending at its right edge.
            float cx = x - span + (w + span) * (time * 0.6f % 1f);
            // The band is clipped to the inner trough. When it lies fully outside, nothing is
            // drawn.
            float l = Math.max(x + s, cx), r = Math.min(x + w - s, cx + span);
            if (r > l) {
                hud.gradientH(l, y + s, (r - l) / 2f, h - 2f * s, Hud2D.GOLD, 0f, Hud2D.GOLD_LIGHT, 1f);
                hud.gradientH(l + (r - l) / 2f, y + s, (r - l) / 2f, h - 2f * s, Hud2D.GOLD_LIGHT, 1f, Hud2D.GOLD, 0f);
            }
        }
    }

    /** The wordmark. Wraps {@link Hud2D#textTitle} with a soft breathing bloom behind the glyphs
     * and an ornament centred under them; returns the height it takes up. */
    public float title(float x, float y, float size, float alpha) {
        String t = "CRAGNAROK";
        float gap = 0.035f;
        float tw = hud.textWidth(t, size, Hud2D.BOLD, gap);
        // the breathing modulates the bloom only, never the letters
        float breath = 0.75f + 0.25f * (float) Math.sin(time * 1.3f);
        // Four stacked layers, each wider and taller, build a soft falloff around the wordmark.
        for (int i = 1; i <= 4; i++) {
            float pad = size * 0.10f * i;
            hud.gradient(x - pad, y + size * (0.45f - 0.08f * i), tw + 2f * pad, size * (0.35f + 0.16f * i),
                    0xFFF0C0, 0f, 0xFFF0C0, 0.03f * alpha * breath);
        }
        hud.textTitle(t, x, y, size, 0xFFF8E6, 0xD9A54A, alpha, gap);
        float ornY = y + size * 0.86f;
        float oh = Math.max(4f, size * 0.10f);
        hud.ornament(x + tw / 2f, ornY + oh * 0.5f, tw + size * 0.14f * 2f, Math.max(1.5f, size * 0.022f), alpha);
        // Covers the text down to the ornament line plus the ornament's own height.
        return size * 0.86f + oh;
    }
}
