/*
 * Draws interface elements immediately onto a Java2D Graphics2D: flat shapes, chamfered plates
 * with lit rims and drop shadows, a procedural marble paint, and serif text rendered from signed
 * distance fields into cached bitmaps. A frame starts with begin, which stores the Graphics2D,
 * scene size, device scale and time and clears the per-frame surface list. enter then sets an
 * alpha factor and vertical lift that later draw calls apply. Plates, insets and panels record
 * bright or dark regions, and drawText checks the newest region under the text to decide whether
 * to switch its colours to a readable ink. The marble table, material textures and glyph fields
 * are static, built once (warmUp builds all three) and shared by every instance.
 */
package org.example.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.example.launcher.Log;

/**
 * Immediate-mode 2-D drawing over a {@link Graphics2D}: chamfered plates with baked-light rims,
 * marble fills, carved ornaments and distance-field serif text cached per run.
 *
 * <p>All coordinates are top-down scene units; every element is offset and faded by the current
 * {@link #enter} state.
 */
public final class Hud2D {
    /**
     * Style indices; they index the two-entry font table in Glyphs and are part of each text cache
     * key, so only 0 and 1 are valid.
     */
    public static final int REGULAR = 0, BOLD = 1;

    /** Material ids. */
    public static final int IRON = 4, STONE = 5, MARBLE = 8;
    /** Palette. */
    public static final int IVORY = 0xF8F3E9, IVORY2 = 0xEBE1CF, RECESS = 0xE2D8C5;
    public static final int GOLD = 0xC9A14E, GOLD_LIGHT = 0xF3D98F, GOLD_DEEP = 0x8A6120;
    public static final int GILT = 0xE8CD8A, LAPIS = 0x2A5D8F, LAPIS_DEEP = 0x173A62;
    /** A muted teal. */
    public static final int TEAL = 0x1F7F86, INK = 0x1B2840, VEIL = 0x14233A;

    /**
     * Text render modes, compared as floats in glyph: FLAT is plain coverage, values between 1.5
     * and 3.5 are the widened shade pass (drawText passes 2 plus twice the shade strength), EMBOSS
     * and above add top-left relief lit over the material texture, and TITLE also adds the moving
     * light band.
     */
    private static final float SOLID = 0f, FLAT = 1f, EMBOSS = 6f, TITLE = 7f;

    /** Glyph size in field px; the font is rasterised at {@link #HI} times this. */
    private static final int GLYPH_PX = 48;
    /** Supersamples per glyph px when filling edge fields. */
    private static final int HI = 4;
    /** Edge field spread in glyph px. */
    private static final int SPREAD = 6;
    /** Side length of the material textures. */
    private static final int MAT = 512;
    /** Cap height as a fraction of the line height. */
    private static final float CAP = 0.70f, CAP_TOP = 0.06f;

    /**
     * Set by begin; every drawing method reads it, so begin must run before any of them.
     */
    private Graphics2D g;
    private int width, height;
    /**
     * time feeds only the title's light sweep; dev is the device-pixel scale used to size and
     * sample text bitmaps; enterA and enterDy hold the current enter state.
     */
    private float time, dev = 1f, enterA = 1f, enterDy;
    private final List<float[]> surfaces = new ArrayList<>(); // x,y,w,h,isLight
    private float fracX, fracY; // glyph bitmap origin's offset within a device pixel (quantised)
    /** Per-run text bitmaps, least recently used evicted past 600 entries. */
    private static final Map<String, BufferedImage> RUNS = new LinkedHashMap<String, BufferedImage>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> entry) {
            return size() > 600;
        }
    };

    /** Starts a frame over a Graphics2D whose transform already maps to top-down scene units. */
    public void begin(Graphics2D scene, int sceneWidth, int sceneHeight, float time) {
        this.g = scene;
        this.width = sceneWidth;
        this.height = sceneHeight;
        this.time = time;
        // Device pixels per scene unit, read from the vertical scale only and floored at 0.5; text
        // bitmaps use this one value for both axes.
        this.dev = (float) Math.max(0.5, scene.getTransform().getScaleY());
        // Surfaces and the enter state belong to one frame, so a previous frame's regions, fade or
        // lift never carry over.
        surfaces.clear();
        enter(1f, 0f);
        scene.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        scene.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        scene.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        scene.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** The underlying Graphics2D, for raw Java2D drawing. */
    public Graphics2D graphics() {
        return g;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Applies an alpha factor and a vertical offset of {@code lift} scene px to every following element. */
    public void enter(float alpha, float lift) {
        // Stays in force until the next enter or begin. Surfaces declared afterwards store the
        // lifted y, so onLight must be asked with lifted coordinates, as drawText does.
        enterA = alpha;
        enterDy = lift;
    }

    /** Declares a region painted with a bright material. */
    public void lightSurface(float x, float y, float w, float h) {
        surfaces.add(new float[]{x, y + enterDy, w, h, 1f});
    }

    /** Declares a region painted with a dark material. */
    public void darkSurface(float x, float y, float w, float h) {
        surfaces.add(new float[]{x, y + enterDy, w, h, 0f});
    }

    /** True when the point sits on top of the most recently declared surface and it is bright. */
    public boolean onLight(float x, float y) {
        // Walks from the newest entry backwards so the surface painted last, which lies on top,
        // decides; a point on no declared surface counts as dark.
        for (int i = surfaces.size() - 1; i >= 0; i--) {
            float[] s = surfaces.get(i);
            if (x >= s[0] && x <= s[0] + s[2] && y >= s[1] && y <= s[1] + s[3]) {
                return s[4] > 0.5f;
            }
        }
        return false;
    }

    /**
     * Weighted luminance in 0..1 from a packed 0xRRGGBB; for GOLD (201, 161, 78) it gives about
     * 0.641.
     */
    public static float luma(int c) {
        return (0.299f * ((c >> 16) & 255) + 0.587f * ((c >> 8) & 255) + 0.114f * (c & 255)) / 255f;
    }

    /** Keeps a bright colour's hue but pins it to a readable ink luminance for bright material. */
    public static int ink(int c) {
        float lum = luma(c);
        // Colours already darker than 0.42 are readable on bright material and pass unchanged.
        if (lum < 0.42f) {
            return c;
        }
        // The target falls as the input gets brighter: luminance 1 gives 0.13, luminance 0.42
        // gives about 0.45.
        float target = 0.13f + (1f - lum) * 0.55f;
        float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        float sat = mx <= 0f ? 0f : (mx - mn) / mx;
        // Scaling by k moves the colour to the target luminance, and pull then pushes each channel
        // 35% further away from the target, raising saturation. For GOLD the target is 0.327 and k
        // about 0.51, giving roughly (109, 82, 25), a dark gold-brown.
        float k = target / lum, pull = 1.35f;
        r = target + (r * k - target) * pull;
        g = target + (g * k - target) * pull;
        b = target + (b * k - target) * pull;
        // Desaturated colours fade into INK scaled to the same target luminance.
        float chroma = 1f - smooth01((sat - 0.12f) / 0.25f);
        float inkK = target / luma(INK);
        float ir = (INK >> 16 & 255) / 255f * inkK, ig = (INK >> 8 & 255) / 255f * inkK, ib = (INK & 255) / 255f * inkK;
        r += (ir - r) * chroma;
        g += (ig - g) * chroma;
        b += (ib - b) * chroma;
        return rgb(r, g, b);
    }

    private static int rgb(float r, float g, float b) {
        // Clamps each 0..1 channel before rounding, so out-of-range results from ink saturate
        // instead of spilling into the next channel.
        return (Math.round(Math.clamp(r, 0f, 1f) * 255) << 16) | (Math.round(Math.clamp(g, 0f, 1f) * 255) << 8) | Math.round(Math.clamp(b, 0f, 1f) * 255);
    }

    public static int mul(int c, float k) {
        // Scales each channel and caps it at 255; for example mul(0x808080, 1.5f) gives 0xC0C0C0.
        return (Math.min(255, Math.round(((c >> 16) & 255) * k)) << 16) | (Math.min(255, Math.round(((c >> 8) & 255) * k)) << 8) | Math.min(255, Math.round((c & 255) * k));
    }

    public static int mix(int a, int b, float t) {
        // Clamping t means values outside 0..1 return exactly a or b; the result is interpolated
        // per channel.
        t = Math.clamp(t, 0f, 1f);
        return Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t) << 16
                | Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t) << 8
                | Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
    }

    private Color col(int rgb, float a) {
        // Every flat colour passes through here, so the enter fade multiplies each element's
        // alpha; the product is clamped to 0..1 before scaling to 0..255.
        return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.round(Math.clamp(a * enterA, 0f, 1f) * 255));
    }

    // ---------------- primitives (flat matte surfaces) ----------------

    public void rect(float x, float y, float w, float h, int rgb, float a) {
        // Non-positive sizes or alpha draw nothing.
        if (w <= 0 || h <= 0 || a <= 0) return;
        g.setColor(col(rgb, a));
        g.fill(new Rectangle2D.Float(x, y + enterDy, w, h));
    }

    /** A rectangle carrying a material; {@link #MARBLE} fills with the marble paint. */
    public void rect(float x, float y, float w, float h, int rgb, float a, int material) {
        // Only MARBLE differs; every other material id fills flat.
        if (material != MARBLE) {
            rect(x, y, w, h, rgb, a);
            return;
        }
        if (w <= 0 || h <= 0) return;
        // Until marbleModulation has run, marble rectangles render in the flat tint.
        if (marbleMod == null) { // texture not built yet — flat tint
            rect(x, y, w, h, rgb, a);
            return;
        }
        // Top and bottom colour are the same, so only the marble modulation varies; the gradient
        // span is the rectangle's own lifted box.
        g.setPaint(new MarblePaint(rgb, rgb, y + enterDy, h, a * enterA));
        g.fill(new Rectangle2D.Float(x, y + enterDy, w, h));
    }

    public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int rgb, float a) {
        if (a <= 0) return;
        // The lift is added to every y here, so callers pass unlifted scene coordinates to quad,
        // tri, line and diamond.
        float ey = enterDy;
        Path2D.Float p = new Path2D.Float();
        p.moveTo(ax, ay + ey);
        p.lineTo(bx, by + ey);
        p.lineTo(cx, cy + ey);
        p.lineTo(dx, dy + ey);
        p.closePath();
        g.setColor(col(rgb, a));
        g.fill(p);
    }

    public void tri(float ax, float ay, float bx, float by, float cx, float cy, int rgb, float a) {
        // A triangle is a quad whose fourth vertex repeats the third.
        quad(ax, ay, bx, by, cx, cy, cx, cy, rgb, a);
    }

    public void gradient(float x, float y, float w, float h, int topRgb, float topA, int bottomRgb, float bottomA) {
        // && binds tighter than ||, so this returns when either size is non-positive or when both
        // alphas are.
        if (w <= 0 || h <= 0 || topA <= 0 && bottomA <= 0) return;
        y += enterDy;
        // The gradient runs from the lifted top edge to the bottom edge; GradientPaint is acyclic,
        // so the colours are pinned at those edges.
        g.setPaint(new GradientPaint(0, y, col(topRgb, topA), 0, y + h, col(bottomRgb, bottomA)));
        g.fill(new Rectangle2D.Float(x, y, w, h));
    }

    public void gradientH(float x, float y, float w, float h, int leftRgb, float leftA, int rightRgb, float rightA) {
        if (w <= 0 || h <= 0 || leftA <= 0 && rightA <= 0) return;
        y += enterDy;
        g.setPaint(new GradientPaint(x, 0, col(leftRgb, leftA), x + w, 0, col(rightRgb, rightA)));
        g.fill(new Rectangle2D.Float(x, y, w, h));
    }

    /** A stroked segment of true pen width, flat-capped. */
    public void line(float x1, float y1, float x2, float y2, float width, int rgb, float a) {
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) return;
        // (nx, ny) is the unit normal scaled to half the width, so the quad's sides lie width/2
        // either side of the centre line and the ends are cut square with no extension; a
        // horizontal segment of width 2 gets offsets (0, ±1).
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        quad(x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, rgb, a);
    }

    public void disc(float cx, float cy, float r, int rgb, float a) {
        if (a <= 0 || r <= 0) return;
        // One polygon vertex per 2 units of radius, at least 8: a radius of 40 gives 20 sides.
        int seg = Math.max(8, (int) (r / 2));
        Path2D.Float p = new Path2D.Float();
        for (int i = 0; i < seg; i++) {
            float ang = (float) (Math.PI * 2 * i / seg);
            float px = cx + (float) Math.cos(ang) * r, py = cy + (float) Math.sin(ang) * r + enterDy;
            if (i == 0) {
                p.moveTo(px, py);
            } else {
                p.lineTo(px, py);
            }
        }
        p.closePath();
        g.setColor(col(rgb, a));
        g.fill(p);
    }

    public void diamond(float cx, float cy, float r, int rgb, float a) {
        quad(cx, cy - r, cx - r, cy, cx, cy + r, cx + r, cy, rgb, a);
    }

    public void pill(float x, float y, float w, float h, int rgb, float a) {
        if (a <= 0) return;
        // Caps are half circles of radius h/2; when w is less than h the two caps overlap.
        float r = h / 2;
        Path2D.Float p = new Path2D.Float();
        int seg = Math.max(6, (int) (r / 2));
        float ey = y + enterDy;
        // The left cap runs from angle π/2 (bottom, since y grows downward) through π to 3π/2
        // (top); the right loop continues from its top over to its bottom, so joining the caps
        // forms the straight top and bottom edges.
        for (int i = 0; i <= seg; i++) {
            double ang = Math.PI / 2 + Math.PI * i / seg;
            float px = x + r + (float) Math.cos(ang) * r, py = ey + r + (float) Math.sin(ang) * r;
            if (i == 0) p.moveTo(px, py);
            else p.lineTo(px, py);
        }
        for (int i = 0; i <= seg; i++) {
            double ang = -Math.PI / 2 + Math.PI * i / seg;
            p.lineTo(x + w - r + (float) Math.cos(ang) * r, ey + r + (float) Math.sin(ang) * r);
        }
        p.closePath();
        g.setColor(col(rgb, a));
        g.fill(p);
    }

    // ---------------- shaped panels (chamfered, orthogonal edges, baked-light rims) ----------------

    /** Chamfered (45°) vertex ring with orthogonal edges. */
    private static float[] chamfer(float x, float y, float w, float h, float c) {
        // Eight vertices, clockwise on screen, starting at the left end of the top edge; each
        // corner is cut back c on both axes, and c above half the width or height folds the ring
        // over itself.
        return new float[]{x + c, y, x + w - c, y, x + w, y + c, x + w, y + h - c, x + w - c, y + h, x + c, y + h, x, y + h - c, x, y + c};
    }

    private Path2D.Float path(float[] ring) {
        Path2D.Float p = new Path2D.Float();
        for (int i = 0; i < ring.length / 2; i++) {
            // Each vertex gets the current lift, like the other primitives.
            if (i == 0) p.moveTo(ring[0], ring[1] + enterDy);
            else p.lineTo(ring[i * 2], ring[i * 2 + 1] + enterDy);
        }
        p.closePath();
        return p;
    }

    /**
     * The gradient span is y..y+h supplied by the caller rather than the ring's bounds; shadow
     * passes the unexpanded panel box, so its larger rings share the panel's span.
     */
    private void fill(float[] ring, int top, int bottom, float a, float y, float h, float mode) {
        if (a <= 0) return;
        Path2D.Float p = path(ring);
        float ey = y + enterDy;
        // MARBLE needs the table built; otherwise equal colours use a plain fill and unequal ones
        // a vertical gradient, each faded through col.
        if (mode == MARBLE && marbleMod != null) {
            g.setPaint(new MarblePaint(top, bottom, ey, h, a * enterA));
        } else if (top == bottom) {
            g.setColor(col(top, a));
        } else {
            g.setPaint(new GradientPaint(0, ey, col(top, a), 0, ey + h, col(bottom, a)));
        }
        g.fill(p);
    }

    /**
     * Baked directional-light rims on the ring: every edge gets a 2-D outward normal, each corner
     * averages its two normals into a miter direction, and each quad walks from the outer ring to
     * the mitered inward offset (so adjacent rims share corners). The light favours the top.
     */
    private void rim(float[] ring, float thickness, float opacity, float facetLight, float cavity) {
        // Ring order is clockwise on screen, so rotating edge (ex, ey) to (ey, -ex) points
        // outward: the top edge gets the normal (0, -1).
        int n = ring.length / 2;
        float[] nx = new float[n], ny = new float[n];
        float[] out = ring, in = new float[n * 2];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ex = ring[j * 2] - ring[i * 2], ey = ring[j * 2 + 1] - ring[i * 2 + 1];
            float el = (float) Math.sqrt(ex * ex + ey * ey);
            nx[i] = ey / el;
            ny[i] = -ex / el; // rotate the edge to find its outward side
        }
        // Vertex v joins incoming edge v-1 and edge v. The miter is the normalised sum of their
        // normals, and dividing the thickness by its cosine to the edge normal keeps the inner
        // ring the full thickness from both edges; at a 45° chamfer corner the cosine is about
        // 0.924, so the offset is 1.08× the thickness, and the 0.3 floor limits the stretch at
        // sharp corners.
        for (int v = 0; v < n; v++) {
            int i = (v + n - 1) % n;
            float mx = nx[i] + nx[v], my = ny[i] + ny[v], ml = (float) Math.sqrt(mx * mx + my * my);
            mx /= ml;
            my /= ml;
            float d = mx * nx[v] + my * ny[v];
            float half = thickness / Math.max(0.3f, d);
            in[v * 2] = ring[v * 2] - mx * half;
            in[v * 2 + 1] = ring[v * 2 + 1] - my * half;
        }
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // With these weights the top edge scores 0.94, the bottom -0.94, the left 0.35, the
            // right -0.35, and the upper-left diagonal about 0.91.
            float light = -(nx[i] * 0.35f + ny[i] * 0.94f); // light from the top of the screen, leaning left
            // Lit edges get a warm highlight scaled by facetLight, unlit edges black scaled by
            // cavity; rims below half a percent alpha are skipped.
            int color = light > 0 ? 0xFFF2DC : 0;
            float a = opacity * (light > 0 ? facetLight * light : cavity * -light);
            if (a < 0.005f) continue;
            // Ordering outer i, inner i, inner j, outer j lets neighbouring rim quads share both
            // their corner vertices, so no gaps open at corners.
            quad(out[i * 2], out[i * 2 + 1], in[i * 2], in[i * 2 + 1], in[j * 2], in[j * 2 + 1], out[j * 2], out[j * 2 + 1], color, a);
        }
    }

    private void outline(float[] ring, float width, int rgb, float a) {
        int n = ring.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each edge is its own flat-capped line centred on the ring, so the stroke straddles
            // the panel edge by width/2 inside and out.
            line(ring[i * 2], ring[i * 2 + 1], ring[j * 2], ring[j * 2 + 1], width, rgb, a);
        }
    }

    /** Bare chamfered fill. */
    public void shape(float x, float y, float w, float h, float chamfer, int top, int bottom, float a, int material) {
        // Only MARBLE gets the texture; every other material fills with the top-to-bottom colour.
        fill(chamfer(x, y, w, h, chamfer), top, bottom, a, y, h, material == MARBLE ? MARBLE : SOLID);
    }

    public void shapeOutline(float x, float y, float w, float h, float chamfer, float thickness, int rgb, float a) {
        outline(chamfer(x, y, w, h, chamfer), thickness, rgb, a);
    }

    // ---------------- world veil / drop shadow ----------------

    /** Full-scene vertical wash. */
    public void veil(float a) {
        // Runs from a lighter blue at 75% of a at the top to VEIL at full a at the bottom, over
        // the whole scene.
        gradient(0, 0, width, height, 0x2A4468, a * 0.75f, VEIL, a);
    }

    /** Dark shadow cast below a panel, layered in three widening steps. */
    public void shadow(float x, float y, float w, float h, float chamfer, float reach, float a) {
        // Drawn largest first; each step grows the ring by 0.9×reach, centres the growth
        // horizontally and shifts it down by 0.35× the growth, so the shadow hangs below. At 7.5%
        // alpha per layer the overlap darkens toward the panel; reach 4 gives growths of 10.8, 7.2
        // and 3.6.
        for (int s = 3; s >= 1; s--) {
            float sh = reach * 0.9f * s;
            fill(chamfer(x - sh * 0.5f, y + sh * 0.35f, w + sh, h + sh * 0.9f, chamfer + sh * 0.5f),
                    0x1A2233, 0x1A2233, a * 0.075f, y, h, SOLID);
        }
    }

    // ---------------- the shared surface components ----------------

    /** Surface recipe: shadow, mitered base with a top-lit face shift, baked rims, edge outline. */
    public void plate(float x, float y, float w, float h, int rgb, float a, int material, float reach) {
        // The chamfer is the smaller of 20% of the shorter side and 1.8×reach: 200×60 with reach 5
        // gives min(12, 9) = 9.
        float chamfer = Math.min(Math.min(w, h) * 0.20f, reach * 1.8f);
        shadow(x, y, w, h, chamfer, reach, a);
        float[] ring = chamfer(x, y, w, h, chamfer);
        // The face runs from 14% toward white at the top to 84% brightness at the bottom, matching
        // the top-lit rims.
        fill(ring, mix(rgb, 0xFFFFFF, 0.14f), mul(rgb, 0.84f), a, y, h, material == MARBLE ? MARBLE : SOLID);
        rim(ring, Math.max(1f, reach * 0.7f), a, 0.50f, 0.18f);
        outline(ring, Math.max(1f, reach * 0.35f), mix(rgb, 0x1A1206, 0.6f), a * 0.5f);
        // Registered after painting so text drawn later over the plate picks its colours through
        // onLight; the 0.55 threshold is tested on the base colour.
        if (luma(rgb) > 0.55f) {
            lightSurface(x, y, w, h);
        } else {
            darkSurface(x, y, w, h);
        }
    }

    /** A round gold-tinted nailhead with a drop shadow and highlight. */
    public void rivet(float cx, float cy, float r, int rgb, float a) {
        // The colour is pulled 60% toward GOLD; four discs then stack an offset shadow, a dark
        // base, a lighter body shifted up-left and a small highlight.
        int h = mix(rgb, GOLD, 0.6f);
        disc(cx + r * 0.15f, cy + r * 0.35f, r * 1.1f, 0x1A2233, a * 0.25f);
        disc(cx, cy, r, mul(h, 0.70f), a);
        disc(cx - r * 0.06f, cy - r * 0.08f, r * 0.80f, mix(h, GOLD_LIGHT, 0.35f), a);
        disc(cx - r * 0.30f, cy - r * 0.34f, r * 0.30f, 0xFFFBEF, a * 0.8f);
    }

    /** A carved recessed channel: a marble fill receding into the stone. */
    public void inset(float x, float y, float w, float h, float a) {
        float t = unit();
        rect(x, y, w, h, RECESS, a * 0.96f, MARBLE);
        // An inner top shadow no taller than 45% of h or 7 units fades downward; the dark top line
        // and white bottom line make the channel read as cut into the surface.
        gradient(x, y, w, Math.min(h * 0.45f, 7f * t), 0x4A3A20, a * 0.16f, 0x4A3A20, 0f);
        rect(x, y, w, t, 0x4A3A20, a * 0.2f);
        rect(x, y + h - t, w, t, 0xFFFFFF, a * 0.75f);
        frame(x, y, w, h, Math.max(1f, 0.8f * t), GOLD, a * 0.45f);
        lightSurface(x, y, w, h);
    }

    private float unit() {
        // 1 up to a scene height of 900, then proportional, so a 1800-unit scene gives 2.
        return Math.max(1f, height / 900f);
    }

    public void frame(float x, float y, float w, float h, float t, int rgb, float a) {
        // The side bars span only between the top and bottom bars, so no pixel is painted twice
        // and translucent frames stay even at the corners.
        rect(x, y, w, t, rgb, a);
        rect(x, y + h - t, w, t, rgb, a);
        rect(x, y + t, t, h - 2 * t, rgb, a);
        rect(x + w - t, y + t, t, h - 2 * t, rgb, a);
    }

    /** A carved rule: a gold line fading to the right over a white highlight. */
    public void groove(float x, float y, float w, float t, float a) {
        gradientH(x, y, w, t, GOLD, a * 0.9f, GOLD, 0f);
        // A 70%-wide white highlight sits directly under the gold rule.
        gradientH(x, y + t, w * 0.7f, Math.max(1f, t * 0.6f), 0xFFFFFF, a * 0.5f, 0xFFFFFF, 0f);
    }

    /** The gold diamond ornament used as a divider centrepiece. */
    public void ornament(float cx, float cy, float halfW, float halfH, float a) {
        // The centre diamond's half-size s is 3.2×halfH. The side bars cover cx-halfW/2 to cx-gap
        // and cx+gap to cx+halfW/2, fading in toward the centre; when halfW/2 is no more than gap
        // their width is non-positive and gradientH skips them.
        float s = halfH * 3.2f, gap = s * 2.2f;
        gradientH(cx - halfW / 2, cy - halfH / 2, halfW / 2 - gap, halfH, GOLD, 0f, GOLD, a);
        gradientH(cx + gap, cy - halfH / 2, halfW / 2 - gap, halfH, GOLD, a, GOLD, 0f);
        diamond(cx, cy, s, GOLD_DEEP, a);
        diamond(cx, cy - s * 0.12f, s * 0.62f, GOLD_LIGHT, a);
        disc(cx - s * 1.6f, cy, halfH * 0.9f, GOLD, a);
        disc(cx + s * 1.6f, cy, halfH * 0.9f, GOLD, a);
    }

    /**
     * The carved double-frame panel: marble ivory plate, gold double outline, an inner gold ring
     * and gold corner diamonds.
     */
    public void panel(float x, float y, float w, float h, float a) {
        // The chamfer is 8 units and the shadow reach 3.5 units, both scaled by unit.
        float t = unit(), reach = 8f * t;
        shadow(x, y, w, h, reach, 3.5f * t, a);
        float[] ring = chamfer(x, y, w, h, reach);
        fill(ring, IVORY, IVORY2, a, y, h, MARBLE);
        // A top sheen, inset horizontally by the chamfer and no taller than 30% of h or 90 units,
        // fades to clear.
        gradient(x + reach, y + 2 * t, w - 2 * reach, Math.min(h * 0.3f, 90 * t), 0xFFFFFF, 0.3f * a, 0xFFFFFF, 0f);
        outline(ring, 2.4f * t, GOLD_DEEP, 0.8f * a);
        outline(ring, 1.1f * t, GOLD_LIGHT, 0.9f * a);
        // The inner ring is inset 7 units with half the chamfer, and the loop puts a two-tone
        // diamond just inside each of its four corners.
        float o = 7f * t;
        outline(chamfer(x + o, y + o, w - 2 * o, h - 2 * o, reach * 0.5f), Math.max(1f, 0.9f * t), GOLD, 0.6f * a);
        for (int i = 0; i < 4; i++) {
            float cx = (i % 2 == 0) ? x + o + reach * 0.25f : x + w - o - reach * 0.25f;
            float cy = (i < 2) ? y + o + reach * 0.25f : y + h - o - reach * 0.25f;
            diamond(cx, cy, 3.6f * t, GOLD_DEEP, a);
            diamond(cx, cy, 2.2f * t, GOLD_LIGHT, a);
        }
        lightSurface(x, y, w, h);
    }

    // ---------------- images ----------------

    public void image(Image img, float x, float y, float w, float h, float alpha, ImageObserver io) {
        if (img == null || alpha <= 0) return;
        Composite old = g.getComposite();
        // The composite changes only when the combined alpha is visibly below 1; position and size
        // are rounded to whole scene units.
        if (alpha * enterA < 0.999f) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.clamp(alpha * enterA, 0f, 1f)));
        }
        g.drawImage(img, Math.round(x), Math.round(y + enterDy), Math.round(w), Math.round(h), io);
        // Restoring the previous composite keeps the fade from leaking into later raw Graphics2D
        // drawing.
        g.setComposite(old);
    }

    // =====================================================================
    //  Text — distance-field glyphs
    // =====================================================================

    /** Forgets the per-run bitmap cache. */
    public static void clearTextCache() {
        // The cache is static, so this drops cached runs for every instance.
        RUNS.clear();
    }

    /** Rasterises {@link Glyphs#BAKED} for each style into a glyph resource file. */
    public static void bakeGlyphs(Path target) throws IOException {
        Glyphs.bake(target);
    }

    /** True once every shared textured-fill table (marble + material textures) is built. */
    public static boolean ready() {
        // Glyph fields are not part of this check; text builds them on demand.
        return marbleMod != null && materialTex != null;
    }

    /**
     * Builds the marble modulation table, the material textures and both fonts' glyph fields
     * ahead of the first frame. Each step is a no-op once built.
     */
    public static void warmUp() {
        // Each call returns at once when its data already exists; the font loop covers both styles
        // and loads the baked resource when present.
        marbleModulation();
        materials();
        for (int i = 0; i < 2; i++) {
            Glyphs.font(i);
        }
    }

    /**
     * The modulation read by every {@link MarblePaint}: {@code {m_r, m_g, m_b, add_r, add_g, add_b}}
     * per cell of a {@link #TILE}×{@link #TILE} grid (null until built).
     */
    private static volatile float[] marbleMod;
    /** Baked {@code {height u8, roughness u8, grain u8}} ×{@link #MAT}² (null until built). */
    private static volatile byte[][] materialTex;
    /**
     * Marble repeats every 640 device pixels in both axes.
     */
    private static final int TILE = 640;

    static float[] marbleModulation() {
        // Double-checked build: the volatile field is read once without the lock, then checked
        // again inside it so only one thread builds; the finished table is published by the single
        // volatile write below.
        float[] mod = marbleMod;
        if (mod != null) {
            return mod;
        }
        synchronized (Hud2D.class) {
            if (marbleMod != null) {
                return marbleMod;
            }
            // The three fields are built at 512² with 8-bit precision via q; parallel rows each
            // write only their own indices.
            final int FINE = 512;
            float[] veinS = new float[FINE * FINE], tintS = new float[FINE * FINE], speckF = new float[FINE * FINE];
            IntStream.range(0, FINE).parallel().forEach(py -> {
                for (int px = 0; px < FINE; px++) {
                    float u = (float) px / FINE, v = (float) py / FINE;
                    // Noise octaves run at integer cell counts so every field tiles seamlessly.
                    float warp = fbm(u, v, 3, 5, 21), warp2 = fbm(u, v, 4, 5, 22), warp3 = fbm(u, v, 3, 4, 23);
                    // The wave phases use integer multiples of u and v, so each sine repeats
                    // exactly over the tile; the fbm warps bend the straight bands into veins.
                    double wavea = 2 * Math.PI * (2 * u + v) + warp * 7.5;
                    double waveb = 2 * Math.PI * (3 * u - 2 * v) + warp2 * 9.0;
                    double speck = 2 * Math.PI * (u - 3 * v) + warp3 * 8.0;
                    // A vein is near 1 only where |sin| is close to 0, a band whose width is set
                    // by the divisor: 0.35 for broad veins, 0.10 for fine ones; vmask lets veins
                    // show only where a slow noise rises above about 0.5.
                    float vein = 1f - smooth01((float) Math.abs(Math.sin(wavea)) / 0.35f);
                    float vein2 = 1f - smooth01((float) Math.abs(Math.sin(waveb)) / 0.10f);
                    float vmask = smooth01((fbm(u, v, 2, 3, 24) - 0.5f) / 0.2f);
                    float veinM = vein * vein * vmask * 0.75f + vein2 * 0.22f * vmask;
                    // Specks need both a very thin wave crossing (divisor 0.05) and a noise value
                    // above 0.66, so they stay sparse.
                    float speckM = (1f - smooth01((float) Math.abs(Math.sin(speck)) / 0.05f)) * smooth01((fbm(u, v, 2, 2, 25) - 0.66f) / 0.08f);
                    int i = py * FINE + px;
                    veinS[i] = q(veinM);
                    tintS[i] = q(fbm(u, v, 3, 4, 26));
                    speckF[i] = q(speckM);
                }
            });
            // Resample the fields onto the TILE² grid the paint indexes by device pixel.
            float[] table = new float[TILE * TILE * 6];
            IntStream.range(0, TILE).parallel().forEach(dy -> {
                for (int dx = 0; dx < TILE; dx++) {
                    // Pixel centres of the 640 grid map onto the 512 grid (0.8 fine cells per
                    // step); bilinear wraps, so the resampled tile still repeats seamlessly.
                    float fx = (dx + 0.5f) / TILE * FINE - 0.5f, fy = (dy + 0.5f) / TILE * FINE - 0.5f;
                    float vein = bilinear(veinS, FINE, fx, fy), tint = bilinear(tintS, FINE, fx, fy), speck = bilinear(speckF, FINE, fx, fy);
                    // Tint varies the overall brightness from 0.925 to 1.025, with 0.975 at tint
                    // 0.5.
                    float neutral = 0.975f + 0.05f * (tint - 0.5f) * 2f;
                    int k = (dy * TILE + dx) * 6;
                    float[] cool = {0.850f, 0.870f, 0.910f}, warm = {0.860f, 0.680f, 0.340f};
                    for (int ch = 0; ch < 3; ch++) {
                        // Slot 0..2 multiplies the base colour: veins pull it 40% toward the cool
                        // tint and specks darken it 22%. Slot 3..5 is added after multiplying by
                        // 255, so a full speck adds 22% of the warm colour on top.
                        table[k + ch] = neutral * (1f - vein * 0.40f + vein * 0.40f * cool[ch]) * (1f - speck * 0.22f); // clean mid
                        table[k + 3 + ch] = warm[ch] * speck * 0.22f;                      // speck flare add
                    }
                }
            });
            // Assigned only after both passes finish, so readers never see a partly filled table.
            marbleMod = table;
            return table;
        }
    }

    /** Builds the {height, roughness, grain} material textures once and returns them. */
    static byte[][] materials() {
        byte[][] tex = materialTex;
        if (tex != null) {
            return tex;
        }
        synchronized (Hud2D.class) {
            if (materialTex != null) {
                return materialTex;
            }
            float[] relief = new float[MAT * MAT];
            // A fixed seed makes the material textures identical on every run.
            Random rng = new Random(11);
            for (int v = 0; v < 480; v++) { // height-field gouges: straight incisions + curved relief
                double x = rng.nextDouble() * MAT, y = rng.nextDouble() * MAT;
                // Most gouges are near horizontal (Gaussian spread of 0.35 rad around 0); about a
                // third get an extra random rotation of up to π.
                double dir = rng.nextGaussian() * 0.35 + (rng.nextInt(3) == 0 ? rng.nextDouble() * Math.PI : 0);
                // Lengths run from 6 to 116; the product of two uniforms biases them toward short
                // strokes.
                double len = 6 + rng.nextDouble() * rng.nextDouble() * 110;
                // 80% of gouges are raised by 0.08 to 0.24; the rest cut a -0.16 groove.
                float depth = rng.nextFloat() < 0.8f ? 0.08f + rng.nextFloat() * 0.16f : -0.16f;
                // Steps of 0.7 px add depth along the stroke under a sine envelope that tapers
                // both ends to zero; floorMod wraps strokes crossing an edge so the texture tiles.
                for (double t = 0; t < len; t += 0.7) {
                    int cx = (int) (x + Math.cos(dir) * t), cy = (int) (y + Math.sin(dir) * t);
                    relief[Math.floorMod(cy, MAT) * MAT + Math.floorMod(cx, MAT)] += depth * (float) Math.sin(Math.PI * t / len);
                }
            }
            for (int s = 0; s < 2600; s++) { // finest pitting
                // Single-pixel pits, each lowering the height by 0.10 to 0.32.
                relief[rng.nextInt(MAT * MAT)] -= 0.10f + rng.nextFloat() * 0.22f;
            }
            byte[] hb = new byte[MAT * MAT], rb = new byte[MAT * MAT], gr = new byte[MAT * MAT];
            IntStream.range(0, MAT).parallel().forEach(py -> {
                for (int px = 0; px < MAT; px++) {
                    float u = (float) px / MAT, v = (float) py / MAT;
                    // big plates + 5×256 tooling grain + the gouge relief
                    float h = 0.5f + (fbm(u, v, 48, 3, 1) - 0.5f) * 0.5f + (vnoise(u * 5, v * 256, 5, 256, 2) - 0.5f) * 0.3f + relief[py * MAT + px];
                    float crack = cracks(u, v, 26, 3, 0.9f);
                    // Cracks keep full strength only where a coarse noise is above 0.5, and 30%
                    // elsewhere.
                    crack *= fbm(u, v, 5, 2, 4) > 0.5f ? 1f : 0.3f;
                    float rough = 0.5f + (fbm(u, v, 6, 5, 5) - 0.5f) * 0.8f + (hash(px, py, 6) - 0.5f) * 0.16f - crack * 0.3f;
                    float g = fbm(u, v, 3, 3, 9); // slow grain brightness walk
                    int i = py * MAT + px;
                    // Layer order height, roughness, grain is the order glyph reads as indices 0,
                    // 1 and 2.
                    hb[i] = (byte) Math.round(Math.clamp(h, 0f, 1f) * 255f);
                    rb[i] = (byte) Math.round(Math.clamp(rough, 0f, 1f) * 255f);
                    gr[i] = (byte) Math.round(Math.clamp(g, 0f, 1f) * 255f);
                }
            });
            materialTex = new byte[][]{hb, rb, gr};
            return materialTex;
        }
    }

    /** Quantises a 0..1 value to 8-bit steps. */
    private static float q(float v) {
        // For example 0.5 becomes 128/255, about 0.502.
        return Math.round(Math.clamp(v, 0f, 1f) * 255f) / 255f;
    }

    private static float bilinear(float[] g, int n, float x, float y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        // Both axes wrap with floorMod, so the n×n grid is treated as a repeating tile.
        int a = Math.floorMod(x0, n), b = Math.floorMod(x0 + 1, n), c = Math.floorMod(y0, n), d = Math.floorMod(y0 + 1, n);
        float top = g[c * n + a] + (g[c * n + b] - g[c * n + a]) * fx;
        float bot = g[d * n + a] + (g[d * n + b] - g[d * n + a]) * fx;
        return top * (1f - fy) + bot * fy;
    }

    static float smooth01(float x) {
        x = Math.clamp(x, 0f, 1f);
        // Clamped Hermite curve 3x²−2x³: 0.25 maps to about 0.156, 0.5 to 0.5, and anything
        // outside 0..1 to the nearer end.
        return x * x * (3 - 2 * x);
    }

    static float smoothstep(float e0, float e1, float x) {
        return smooth01((x - e0) / (e1 - e0));
    }

    private static float hash(int ix, int iy, int seed) {
        // Mixes cell coordinates and seed with Java's wrapping int arithmetic; the low 24 bits
        // become a value in 0..1.
        int h = ix * 374761393 + iy * 668265263 + seed * 982451653;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (float) 0xFFFFFF;
    }

    /** Bilinear value noise whose integer cell counts make it tile in both axes. */
    private static float vnoise(float x, float y, int cw, int ch, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        // The smoothstep fade keeps the noise's slope continuous across cell borders.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // Cell indices wrap at cw and ch, so an input spanning 0..cw by 0..ch covers exactly one
        // repeating period.
        int x1 = Math.floorMod(x0 + 1, cw), y1 = Math.floorMod(y0 + 1, ch);
        x0 = Math.floorMod(x0, cw);
        y0 = Math.floorMod(y0, ch);
        float n00 = hash(x0, y0, seed), n10 = hash(x1, y0, seed), n01 = hash(x0, y1, seed), n11 = hash(x1, y1, seed);
        // Expanded bilinear interpolation of the four corner values with the faded fractions.
        return n00 + (n10 - n00) * fx + (n01 - n00) * fy + (n00 - n10 - n01 + n11) * fx * fy;
    }

    private static float fbm(float x, float y, int cw, int octaves, int seed) {
        float value = 0, amp = 1, norm = 0;
        // Each octave doubles the cell count, halves the amplitude and offsets the seed by 17;
        // dividing by the amplitude sum (1.75 for three octaves) keeps the result in 0..1.
        for (int o = 0; o < octaves; o++, cw *= 2, amp *= 0.5f) {
            value += vnoise(x * cw, y * cw, cw, cw, seed + o * 17) * amp;
            norm += amp;
        }
        return value / norm;
    }

    /**
     * Voronoi crack mask from the gap between the two nearest seeded feature points; tiles in
     * both axes.
     */
    private static float cracks(float x, float y, int cw, int seed, float embedRadius) {
        float sx = x * cw, sy = y * cw;
        float d1 = 1e9f, d2 = 1e9f;
        int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy);
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                int cx = ix + ox, cy = iy + oy;
                int hx = Math.floorMod(cx, cw), hy = Math.floorMod(cy, cw);
                // Each cell's feature point is jittered within 0.15..0.85 of the cell, hashed from
                // the wrapped cell index so the pattern tiles, and only the 3×3 neighbourhood is
                // searched.
                float fx = cx + 0.15f + 0.7f * hash(hx, hy, seed);
                float fy = cy + 0.15f + 0.7f * hash(hx, hy, seed + 1);
                float dist = (float) Math.hypot(fx - sx, fy - sy);
                if (dist < d1) {
                    d2 = d1;
                    d1 = dist;
                } else if (dist < d2) {
                    d2 = dist;
                }
            }
        }
        // The mask is 1 where the two nearest points are equally far (a cell border) and reaches 0
        // once their gap exceeds cw×embedRadius/512 cells; 26 cells and 0.9 give about 0.046
        // cells.
        return Math.max(0f, 1f - (d2 - d1) * 512f / cw / embedRadius);
    }

    /**
     * The marble as a {@link Paint}: per pixel, a vertical gradient between {@code top} and
     * {@code bottom} over {@code y0..y0+h} (scene units), times the marble modulation tiled every
     * {@link #TILE} device px.
     */
    private static final class MarblePaint implements Paint {
        final int top, bottom;
        final float y0, h, alpha;

        MarblePaint(int top, int bottom, float y0, float h, float alpha) {
            this.top = top;
            this.bottom = bottom;
            this.y0 = y0;
            this.h = h;
            this.alpha = alpha;
        }

        @Override
        public int getTransparency() {
            // An opaque result lets Java2D skip blending.
            return alpha >= 0.999f ? OPAQUE : TRANSLUCENT;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle dev, Rectangle2D user, AffineTransform xf, RenderingHints hints) {
            // Builds the table on first use if warmUp has not run.
            float[] mod = marbleModulation();
            // Only the vertical scale and offset are read because the colour varies only with y;
            // columns index the table by device x directly.
            double sy = xf.getScaleY(), ty = xf.getTranslateY();
            // Alpha goes straight into the default non-premultiplied ARGB model.
            int a8 = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
            float tr = top >> 16 & 255, tg = top >> 8 & 255, tb = top & 255;
            float br = bottom >> 16 & 255, bg = bottom >> 8 & 255, bb = bottom & 255;
            return new PaintContext() {
                public void dispose() {
                }

                public ColorModel getColorModel() {
                    return ColorModel.getRGBdefault();
                }

                public Raster getRaster(int dx, int dy, int w, int ht) {
                    WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, ht);
                    int[] px = new int[w];
                    for (int row = 0; row < ht; row++) {
                        // Converts the device row's centre back to scene y by inverting device =
                        // ty + sy × scene.
                        float sceneY = (float) ((dy + row + 0.5 - ty) / sy);
                        // A non-positive height gives the top colour everywhere.
                        float t = h <= 0f ? 0f : Math.clamp((sceneY - y0) / h, 0f, 1f);
                        // y-gradient recolour, then the per-channel modulation
                        float cr = tr + (br - tr) * t, cg = tg + (bg - tg) * t, cb = tb + (bb - tb) * t;
                        // Indexing by absolute device pixel keeps neighbouring fills and repaints
                        // aligned on one texture.
                        int trow = Math.floorMod(dy + row, TILE) * TILE;
                        for (int col = 0; col < w; col++) {
                            int k = (trow + Math.floorMod(dx + col, TILE)) * 6;
                            // Each channel is the gradient colour times the multiplier plus the
                            // additive flare, clamped to 0..255.
                            int r = (int) Math.clamp(cr * mod[k] + 255f * mod[k + 3], 0f, 255f);
                            int gg = (int) Math.clamp(cg * mod[k + 1] + 255f * mod[k + 4], 0f, 255f);
                            int b = (int) Math.clamp(cb * mod[k + 2] + 255f * mod[k + 5], 0f, 255f);
                            px[col] = a8 << 24 | r << 16 | gg << 8 | b;
                        }
                        raster.setDataElements(0, row, w, 1, px);
                    }
                    return raster;
                }
            };
        }
    }

    /** Distance-field glyph cache for one serif style. */
    static final class Glyphs {
        /**
         * Characters stored in the glyph resource: printable ASCII, German umlauts and ß, é,
         * typographic quotes, en dash, ellipsis, ×, ° and ·.
         */
        static final String BAKED;

        static {
            StringBuilder s = new StringBuilder();
            for (char c = 0x20; c <= 0x7E; c++) s.append(c);
            // 95 printable ASCII characters plus 17 more, 112 in all; bake writes exactly these,
            // and any other character is built from the installed font on first use.
            BAKED = s + "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e9\u201e\u201c\u201d\u2019\u2013\u2026\u00d7\u00b0\u00b7";
        }
        /**
         * Volatile so font() can fill it lazily for instances loaded from the resource.
         */
        private volatile Font font;
        final float capTop, lineHeight;
        final int top, ascent, descent;
        /**
         * Advances in raster pixels (HI× field px), filled from the resource or from the font
         * metrics.
         */
        private final Map<Character, Integer> advance = new ConcurrentHashMap<>();
        private FontMetrics fm;
        private final int style;
        private final Map<Character, float[][]> fields = new ConcurrentHashMap<>();
        /**
         * Indexed by REGULAR or BOLD and guarded by the synchronized font method.
         */
        private static final Glyphs[] FONTS = new Glyphs[2];

        static synchronized Glyphs font(int style) {
            if (FONTS[style] == null) {
                // The baked resource is preferred; without it the glyphs come from an installed
                // font and each field is built on first use.
                Glyphs loaded = loadBaked(style);
                FONTS[style] = loaded != null ? loaded : new Glyphs(style == BOLD ? Font.BOLD : Font.PLAIN);
            }
            return FONTS[style];
        }

        /** Picks the first installed serif from a short list, falling back to the logical Serif font. */
        static Font pickFont(int style) {
            // A candidate is kept only if the created Font reports the requested family, which
            // shows it is installed; the logical Serif font is the fallback. The size is
            // GLYPH_PX×HI, 192.
            String[] faces = {"Palatino Linotype", "Cambria", "Georgia"};
            for (String family : faces) {
                Font f = new Font(family, style, GLYPH_PX * HI);
                if (f.getFamily(Locale.ROOT).equalsIgnoreCase(family)) {
                    return f;
                }
            }
            return new Font("Serif", style, GLYPH_PX * HI);
        }

        private Glyphs(int style) {
            this.style = style;
            font = pickFont(style);
            Graphics2D bg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            bg.setFont(font);
            fm = bg.getFontMetrics();
            Rectangle ink = font.createGlyphVector(bg.getFontRenderContext(), "H")
                    .getPixelBounds(bg.getFontRenderContext(), 0, 0);
            bg.dispose();
            top = 38;
            ascent = fm.getAscent();
            descent = fm.getDescent();
            // ink.y is the top of the H relative to the baseline, so it is negative; -ink.y/HI is
            // the cap height in field px, and dividing by CAP makes caps 70% of the line height. A
            // cap height of 240 raster px gives 60 field px and a line height of about 85.7.
            this.lineHeight = -ink.y / (float) HI / CAP;
            // Distance in field px from the bitmap's top pad to the cap top, since build draws the
            // baseline at PAD + top + ascent.
            this.capTop = (top + ascent + ink.y) / (float) HI;
        }

        /** Metrics read from the glyph resource; the font itself is picked lazily. */
        private Glyphs(int style, int top, int ascent, int descent, float lineHeight, float capTop) {
            this.style = style;
            this.top = top;
            this.ascent = ascent;
            this.descent = descent;
            this.lineHeight = lineHeight;
            this.capTop = capTop;
        }

        Font font() {
            Font f = font;
            if (f == null) font = f = pickFont(style);
            return f;
        }

        /**
         * Synchronized so concurrent glyph builds create the metrics once.
         */
        private synchronized FontMetrics fm() {
            if (fm == null) {
                Graphics2D bg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
                bg.setFont(font());
                fm = bg.getFontMetrics();
                bg.dispose();
            }
            return fm;
        }

        private int adv(char c) {
            Integer v = advance.get(c);
            if (v != null) return v;
            int w = fm().charWidth(c);
            advance.put(c, w);
            return w;
        }

        private static final int PAD = 24;

        /** Returns {@code {cellW, cellH, advance}} in field px. */
        float[] metrics(char c) {
            int bmpH = top + ascent + descent + PAD * 2;
            // cellW is the ceiling of (advance + 2×PAD + 4×HI)/HI: an advance of 100 raster px
            // gives (100 + 48 + 16 + 3)/4 = 41 field px.
            int adv = adv(c);
            return new float[]{(adv + PAD * 2 + HI * 4 + HI - 1) / HI, (bmpH + HI - 1) / HI, adv / (float) HI};
        }

        /** Returns the cached field levels for {@code c}, building them on first use; edges cross 0.5. */
        float[][] field(char c) {
            // Concurrent first calls for one character may each build it; the last put wins, and
            // the builds produce the same data.
            float[][] mips = fields.get(c);
            if (mips != null) return mips;
            mips = build(c);
            fields.put(c, mips);
            return mips;
        }

        /** Returns {@code [3]} coverage fields: full {@code w×h}, then half and quarter box downsamples. */
        private float[][] build(char c) {
            float[] m = metrics(c);
            int w = (int) m[0], h = (int) m[1];
            // A space keeps an all-zero field, so it never covers a pixel.
            float[] cov = new float[w * h]; // spaces stay empty
            if (c != ' ') {
                BufferedImage bmp = new BufferedImage(w * HI, h * HI, BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D bg = bmp.createGraphics();
                // Aliased rendering gives the distance transform hard edges to threshold.
                bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                bg.setFont(font());
                bg.setColor(Color.WHITE);
                // The origin sits PAD + 2×HI raster px in (8 field px, the inset drawText
                // subtracts) and the baseline PAD + top + ascent down, so the top pad of 6 field
                // px matches drawText's 6×scale offset.
                bg.drawString(String.valueOf(c), (PAD + HI * 2) , (PAD + top + ascent));
                bg.dispose();
                int bw = bmp.getWidth(), bh = bmp.getHeight();
                byte[] buf = ((DataBufferByte) bmp.getRaster().getDataBuffer()).getData();
                // Euclidean distance transform (Felzenszwalb) inside and outside the ink
                float[] dIn = new float[bw * bh], dOut = new float[bw * bh];
                for (int i = 0; i < bw * bh; i++) {
                    boolean on = (buf[i] & 0xFF) > 127;
                    dIn[i] = on ? 0f : 1e20f;
                    dOut[i] = on ? 1e20f : 0f;
                }
                // dIn ends as the squared distance to the nearest ink pixel and dOut as the
                // squared distance to the nearest background pixel.
                edt(dIn, bw, bh);
                edt(dOut, bw, bh);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // sample the centre of each HI×HI block
                        int cx = Math.min(bw - 1, x * HI + HI / 2);
                        int cy = Math.min(bh - 1, y * HI + HI / 2);
                        int i = cy * bw + cx;
                        // Positive inside the ink, negative outside, in raster px.
                        float sdf = (float) Math.sqrt(dOut[i]) - (float) Math.sqrt(dIn[i]);
                        // Dividing by HI gives field px, and dividing by 12 maps ±6 field px onto
                        // 0..1 around the 0.5 edge: 2 field px inside gives about 0.667.
                        cov[y * w + x] = q(0.5f + sdf / HI / 12f);
                    }
                }
            }
            return levels(cov, w, h);
        }

        /** Three field resolutions for LOD selection: full, half, quarter. */
        private static float[][] levels(float[] field, int w, int h) {
            // Each level halves with rounding up: 41×30 becomes 21×15, then 11×8.
            float[] half = down(field, w, h), quarter = down(half, (w + 1) / 2, (h + 1) / 2);
            return new float[][]{field, half, quarter};
        }

        // 2×2 box average, clamping at the right and bottom edges.
        private static float[] down(float[] src, int w, int h) {
            int nw = (w + 1) / 2, nh = (h + 1) / 2;
            float[] dst = new float[nw * nh];
            for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
                float sum = 0f; int cnt = 0;
                for (int j = 0; j < 2; j++) for (int i2 = 0; i2 < 2; i2++) {
                    int sx = Math.min(w - 1, x * 2 + i2), sy = Math.min(h - 1, y * 2 + j);
                    sum += src[sy * w + sx]; cnt++;
                }
                dst[y * nw + x] = sum / cnt;
            }
            return dst;
        }

        private static void edt(float[] f, int w, int h) {
            // Runs over columns (stride w), then rows (stride 1), writing back into f; the
            // separable passes give exact squared Euclidean distances. Buffers are sized for the
            // longer side.
            int n = Math.max(w, h);
            float[] v = new float[n], z = new float[n + 1];
            int[] k = new int[n];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) v[y] = f[y * w + x];
                edt1(v, h, z, k, f, x, w);
            }
            for (int y = 0; y < h; y++) {
                System.arraycopy(f, y * w, v, 0, w);
                edt1(v, w, z, k, f, y * w, 1);
            }
        }

        /**
         * Builds the lower envelope of parabolas rooted at each index with height f[q]: k holds
         * the envelope's parabola indices and z the boundaries between them. s is where parabola q
         * crosses the current top one, which is popped while s lies left of its boundary; the
         * second loop reads the envelope at every q.
         */
        private static void edt1(float[] f, int n, float[] z, int[] k, float[] out, int off, int stride) {
            int i = 0;
            k[0] = 0;
            z[0] = Float.NEGATIVE_INFINITY;
            z[1] = Float.POSITIVE_INFINITY;
            for (int q = 1; q < n; q++) {
                float s = ((f[q] + q * (float) q) - (f[k[i]] + k[i] * (float) k[i])) / (2f * q - 2f * k[i]);
                while (s <= z[i]) {
                    i--;
                    s = ((f[q] + q * (float) q) - (f[k[i]] + k[i] * (float) k[i])) / (2f * q - 2f * k[i]);
                }
                i++;
                k[i] = q;
                z[i] = s;
                z[i + 1] = Float.POSITIVE_INFINITY;
            }
            int j = 0;
            for (int q = 0; q < n; q++) {
                while (z[j + 1] < q) j++;
                float d = q - k[j];
                out[off + q * stride] = d * d + f[k[j]];
            }
        }

        /** Builds the glyph fields of every character in {@code text} on all cores. */
        void prepare(String text) {
            // Each distinct character is built once on the common pool; the field map tolerates
            // the parallel puts.
            text.chars().distinct().parallel().forEach(c -> field((char) c));
        }

        /** Writes every {@link #BAKED} glyph field for both styles, deflated, to {@code target}. */
        static void bake(Path target) throws IOException {
            // Layout: a magic int, then per style the family name, top, ascent, descent,
            // lineHeight, capTop and glyph count, then per glyph the char, the advance in raster
            // px, the field length and the level-0 field bytes. loadBaked reads exactly this
            // order.
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(target))))) {
                out.writeInt(0x43524731);
                for (int s = 0; s < 2; s++) {
                    // Always built from the installed fonts, ignoring any existing resource.
                    Glyphs g = new Glyphs(s == BOLD ? Font.BOLD : Font.PLAIN);
                    g.prepare(BAKED);
                    out.writeUTF(g.font.getFamily(Locale.ROOT));
                    out.writeInt(g.top);
                    out.writeInt(g.ascent);
                    out.writeInt(g.descent);
                    out.writeFloat(g.lineHeight);
                    out.writeFloat(g.capTop);
                    out.writeInt(BAKED.length());
                    for (char c : BAKED.toCharArray()) {
                        float[] m = g.metrics(c);
                        float[] sdf = g.field(c)[0];
                        out.writeChar(c);
                        out.writeInt(g.adv(c));
                        out.writeInt(sdf.length);
                        // Field values were quantised by q, so rounding v×255 recovers the exact
                        // byte.
                        for (float v : sdf) out.writeByte(Math.round(v * 255f));
                        // The size check runs after the glyph is written; a mismatch throws and
                        // the try block still closes the stream.
                        if (sdf.length != (int) m[0] * (int) m[1]) {
                            throw new IllegalStateException("cell size");
                        }
                    }
                }
            }
        }

        /** Loads the bundled glyph fields for one style, or returns null when missing or unreadable. */
        private static Glyphs loadBaked(int style) {
            try (InputStream in = Hud2D.class.getResourceAsStream("/org/example/launcher/ui/glyphs.bin")) {
                if (in == null) return null;
                DataInputStream data = new DataInputStream(new InflaterInputStream(
                        new BufferedInputStream(in)));
                // A wrong magic number returns null, so font builds from the installed font
                // instead.
                if (data.readInt() != 0x43524731) return null;
                for (int s = 0; s < 2; s++) {
                    // The family name is not used; the other style's glyphs are read and discarded
                    // to reach the requested one.
                    data.readUTF();
                    int top = data.readInt(), ascent = data.readInt(), descent = data.readInt();
                    float lineHeight = data.readFloat(), capTop = data.readFloat();
                    int n = data.readInt();
                    Glyphs g = (s == style)
                            ? new Glyphs(style == BOLD ? Font.BOLD : Font.PLAIN, top, ascent, descent, lineHeight, capTop)
                            : null;
                    for (int i = 0; i < n; i++) {
                        char c = data.readChar();
                        int adv = data.readInt(), len = data.readInt();
                        byte[] sdf = new byte[len];
                        data.readFully(sdf);
                        if (g != null) {
                            g.advance.put(c, adv);
                            // Cell sizes come from the stored metrics and advance through the same
                            // formula used when baking, so width times height matches the stored
                            // length.
                            float[] m = g.metrics(c);
                            float[] level0 = new float[len];
                            for (int j = 0; j < len; j++) level0[j] = (sdf[j] & 0xFF) / 255f;
                            g.fields.put(c, levels(level0, (int) m[0], (int) m[1]));
                        }
                    }
                    if (g != null) return g;
                }
                return null;
            } catch (Exception e) {
                Log.warn("baked glyphs unreadable: " + e);
                return null;
            }
        }
    }

    /** Width of a run in scene px; {@code tracking} is a fraction of {@code size}. */
    public float textWidth(String text, float size, int style, float tracking) {
        Glyphs face = Glyphs.font(style);
        // scale converts field px to scene px, so capitals come out CAP×size tall.
        float scale = size / face.lineHeight, w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += face.metrics(text.charAt(i))[2] * scale + tracking * size;
        }
        // One trailing tracking gap is removed: "AB" with 30-field-px advances, size 20 and line
        // height 80 gives scale 0.25, so 7.5 + 2 + 7.5 + 2 − 2 = 17 with tracking 0.1.
        return text.isEmpty() ? 0 : w - tracking * size;
    }

    public float textWidth(String text, float size) {
        return textWidth(text, size, BOLD, 0f);
    }

    /** Shrinks {@code size} so the run fits {@code maxWidth}, down to 55% of it. */
    public float fit(String text, float size, float maxWidth, int style, float tracking) {
        float w = textWidth(text, size, style, tracking);
        // Returns the size unchanged when the run fits or is empty; otherwise scales it down
        // proportionally but not below 55%. A 300-wide run at size 20 in 200 gives about 13.3; in
        // 100 it stops at 11.
        return w <= maxWidth || w <= 0 ? size : Math.max(size * 0.55f, size * maxWidth / w);
    }

    /** Bold body text with a slight top-to-bottom darkening. */
    public void text(String s, float x, float y, float size, int rgb, float a) {
        text(s, x, y, size, rgb, a, BOLD, 0f);
    }

    public void text(String s, float x, float y, float size, int rgb, float a, int style, float tracking) {
        // Flat text fades from the colour at the top to 84% brightness at the bottom.
        drawText(s, x, y, size, rgb, mul(rgb, 0.84f), a, style, tracking, FLAT);
    }

    public void textCentered(String s, float cx, float y, float size, int rgb, float a, int style, float tracking) {
        text(s, cx - textWidth(s, size, style, tracking) / 2, y, size, rgb, a, style, tracking);
    }

    public void textRight(String s, float right, float y, float size, int rgb, float a, int style, float tracking) {
        text(s, right - textWidth(s, size, style, tracking), y, size, rgb, a, style, tracking);
    }

    /** Carved lettering with bevel relief on the material texture; small sizes fall back to flat text. */
    public void textEmboss(String s, float x, float y, float size, int rgb, float a, float tracking) {
        // Embossed text runs from 8% brighter at the top to 80% at the bottom.
        drawText(s, x, y, size, mul(rgb, 1.08f), mul(rgb, 0.8f), a, BOLD, tracking, EMBOSS);
    }

    /** The title wordmark: carved relief with an animated light band sweeping across it; never cached. */
    public void textTitle(String s, float left, float baseline, float height, int topRgb, int bottomRgb, float alpha, float tracking) {
        drawText(s, left, baseline, height, topRgb, bottomRgb, alpha, BOLD, tracking, TITLE);
    }

    /** {@code left}/{@code baseline}/{@code size} in scene px; {@code tracking} is a fraction of size. */
    private void drawText(String s, float left, float baseline, float size, int rgb, int shadowRgb, float alpha, int style, float tracking, float mode) {
        if (s == null || s.isEmpty() || alpha <= 0) return;
        Glyphs font = Glyphs.font(style);
        float scale = size / font.lineHeight;
        // Places the cap top 6% of size below the given baseline argument, so that argument marks
        // the top of the line rather than where letters sit.
        float y = baseline + enterDy + size * CAP_TOP - font.capTop * scale;
        // Eight field px, matching the left origin build draws glyphs at.
        float inset = 8f * scale; // breathing room so reliefs never clip the bitmap
        if (mode == EMBOSS && size < 22f) mode = FLAT; // relief only at display sizes
        // On a bright surface the colours switch to readable ink
        if (mode != TITLE && onLight(left + size * 0.3f, baseline + enterDy + size * 0.5f)) {
            rgb = ink(rgb);
            shadowRgb = ink(shadowRgb);
        }
        float lum = luma(rgb);
        // Mid-dark fills get a pale catch-light instead of a black shade; near-black fills below
        // 0.06 keep the black shade.
        boolean darkFill = lum < 0.45f && lum > 0.06f;
        boolean relief = mode >= EMBOSS;
        // Flat text at size 20 gets min(0.55, 0.18 + 0.3) = 0.48; relief at size 40 gets min(0.7,
        // 0.45) = 0.45.
        float shade = darkFill ? 0.1f : Math.min(relief ? 0.7f : 0.55f, (relief ? 0.3f : 0.18f) + 6f / size);
        float shadeA = darkFill ? 0.55f : relief ? 0.7f : 0.55f;
        int shadeC = darkFill ? 0xFFFDF6 : 0; // pale catch-light under dark fills, black shade otherwise
        // The shade's offset in scene px, at least 1: flat text at size 20 gives 0.9, so 1.
        float rim = Math.max(1f, size * (darkFill ? 0.035f : relief ? 0.06f : 0.045f));
        // The bitmap's width adds the inset on both sides plus one size of margin.
        float w = textWidth(s, size, style, tracking) + inset * 2 + size;
        float bh = font.metrics('H')[1] * scale;
        float boxW = w + rim + 4f, boxH = bh + rim + 4f;
        // Bitmap dimensions in device pixels, at least 1×1.
        int bw = Math.max(1, (int) Math.ceil(boxW * dev)), bhh = Math.max(1, (int) Math.ceil(boxH * dev));
        // The bitmap is drawn at an integer device origin; the origin's sub-pixel remainder,
        // quantised to quarters, is folded into the glyph sampling instead.
        float outX = left - inset - 2f;
        float outY = y - 6 * scale - 2f;
        AffineTransform tx = g.getTransform();
        double exact = tx.getTranslateX() + outX * tx.getScaleX();
        double exactY = tx.getTranslateY() + outY * tx.getScaleY();
        double keyX = Math.floor(exact), keyY = Math.floor(exactY);
        // Only the remainder in quarter steps is kept: a device x of 103.37 gives an origin of 103
        // and a fraction of 0.25.
        fracX = Math.round((float) (exact - keyX) * 4f) / 4f;
        fracY = Math.round((float) (exactY - keyY) * 4f) / 4f;
        // Relief faces sample the material texture by device position, so their key includes the origin.
        String key = mode == TITLE ? null
                : s + '|' + size + '|' + style + '|' + tracking + '|' + rgb + '|' + shadowRgb + '|' + mode + '|' + Math.round(alpha * 64f) + '|' + dev + '|' + fracX + '|' + fracY + (mode >= EMBOSS ? "|" + keyX + "|" + keyY : "");
        BufferedImage bmp = key == null ? null : RUNS.get(key);
        if (bmp == null) {
            bmp = new BufferedImage(bw, bhh, BufferedImage.TYPE_INT_ARGB_PRE);
            int[] px = ((DataBufferInt) bmp.getRaster().getDataBuffer()).getData();
            // Both passes write into one buffer, so the fill blends over the shade.
            for (int pass = 0; pass < 2; pass++) { // shade first, fill on top
                float pen = left;
                float shift = pass == 0 ? rim : 0f;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    float[] met = font.metrics(c);
                    // Spaces only advance the pen.
                    if (c == ' ') {
                        pen += met[2] * scale + tracking * size;
                        continue;
                    }
                    // The shade shifts down by rim and right by 0.6×rim (not right under a dark
                    // fill); 6×scale steps up over the glyph cell's top pad.
                    float x0 = pen - inset + shift * (darkFill ? 0 : 0.6f), y0 = y - 6 * scale + shift;
                    // place each glyph relative to the bitmap's origin
                    float rx0 = x0 - outX, ry0 = y0 - outY;
                    if (pass == 0) {
                        // The shade pass's mode value 2 + 2×shade falls inside glyph's weighted
                        // range, which widens the glyph by the shade strength; it uses one colour
                        // top to bottom.
                        glyph(px, bw, bhh, font.field(c), (int) met[0], (int) met[1], rx0, ry0, met[0] * scale, met[1] * scale, scale, shadeC, shadeC, alpha * shadeA, 2f + shade * 2f, keyX, keyY);
                    } else {
                        glyph(px, bw, bhh, font.field(c), (int) met[0], (int) met[1], rx0, ry0, met[0] * scale, met[1] * scale, scale, rgb, shadowRgb, alpha, mode, keyX, keyY);
                    }
                    pen += met[2] * scale + tracking * size;
                }
            }
            // Stored only after both passes finish.
            if (key != null) RUNS.put(key, bmp);
        }
        Composite old = g.getComposite();
        // The enter fade is applied at draw time, not in the pixels, so a cached run serves every
        // fade level.
        if (enterA < 0.999f) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.clamp(enterA, 0f, 1f)));
        }
        AffineTransform xf = new AffineTransform(g.getTransform());
        // A pure translation to the integer device origin maps bitmap pixels 1:1 onto the device;
        // the scene transform is restored right after.
        g.setTransform(new AffineTransform(1, 0, 0, 1, keyX, keyY));
        g.drawImage(bmp, 0, 0, null);
        g.setTransform(xf);
        g.setComposite(old);
    }

    /** {@code fracX/Y} shift the field sample point by the bitmap origin's sub-device offset. */
    private void glyph(int[] px, int bw, int bh, float[][] mips, int w, int h, float x, float y, float dw, float dh, float scale, int rgb, int shadowRgb, float alpha, float mode, double originX, double originY) {
        // Glyph bounds in bitmap device pixels, shifted by the quantised sub-pixel remainder of
        // the bitmap origin.
        float px0 = x * dev + fracX, py0 = y * dev + fracY, px1 = (x + dw) * dev + fracX, py1 = (y + dh) * dev + fracY;
        int minX = Math.max(0, (int) Math.floor(px0)), minY = Math.max(0, (int) Math.floor(py0));
        int maxX = Math.min(bw, (int) Math.ceil(px1)), maxY = Math.min(bh, (int) Math.ceil(py1));
        float fw = px1 - px0, fhh = py1 - py0;
        // mip level from how many field texels one bitmap pixel spans
        float texelsPerPixel = w / fw;
        float lod = Math.clamp((float) (Math.log(Math.max(0.001, texelsPerPixel)) / Math.log(2)), 0f, 2f);
        int lod0 = (int) Math.floor(lod), lod1 = Math.min(2, lod0 + 1);
        float frac = lod - lod0;
        // Level sizes are derived with the same rounding as down, so sampling matches the stored
        // arrays.
        int wDown = levelW(w, lod0), hDown = levelW(h, lod0), wAlt = levelW(w, lod1), hAlt = levelW(h, lod1);
        // One device pixel expressed in the cell's 0..1 coordinates.
        float euX = 1f / fw, euY = 1f / fhh;
        float fr = rgb >> 16 & 255, fg = rgb >> 8 & 255, fb = rgb & 255;
        float sr = shadowRgb >> 16 & 255, sg = shadowRgb >> 8 & 255, sb = shadowRgb & 255;
        byte[][] marble = mode >= EMBOSS ? materialTex : null;
        boolean glint = mode == TITLE;
        // The title's lower threshold of 0.46 thickens letters by about half a field px.
        float limit = glint ? 0.46f : 0.5f;
        // For the shade pass this equals the shade strength passed by drawText.
        float delta = (mode - (FLAT + 1f)) / 2f;
        // top-left key light
        float keyX = 0.41036466f, keyY = 0.9119215f;
        for (int py = minY; py < maxY; py++) {
            float fv = (py + 0.5f - py0) / fhh;
            if (fv < 0 || fv > 1) continue;
            // The glyph colour runs from rgb at the top of the cell to shadowRgb at the bottom.
            float glyphR = fr + (sr - fr) * fv, glyphG = fg + (sg - fg) * fv, glyphB = fb + (sb - fb) * fv;
            for (int pxi = minX; pxi < maxX; pxi++) {
                float u1 = (pxi + 0.5f - px0) / fw;
                if (u1 < 0 || u1 > 1) continue;
                float d = sampleBilerp(mips, lod0, lod1, frac, wDown, hDown, wAlt, hAlt, w, h, u1, fv);
                float fine = u1 + euX, fine2 = fv + euY;
                // The antialias width is the field change over one pixel in x and y, summed and
                // scaled by 0.7, with a 0.004 floor, so edges soften over about a pixel at any
                // size.
                float eu = Math.max((Math.abs(sampleBilerp(mips, lod0, lod1, frac, wDown, hDown, wAlt, hAlt, w, h, fine, fv) - d)
                        + Math.abs(sampleBilerp(mips, lod0, lod1, frac, wDown, hDown, wAlt, hAlt, w, h, u1, fine2) - d)) * 0.7f, 0.004f);
                float cover, ruleR = glyphR, ruleG = glyphG, ruleB = glyphB;
                if (mode == FLAT) {
                    cover = smoothstep(0.5f - eu, 0.5f + eu, d);
                } else if (mode > 1.5f && mode < 3.5f) { // weighted fill (shade pass)
                    // With shade 0.3 the ramp spans 0.2 to 0.395 (plus eu), so the shadow extends
                    // about 1.3 to 3.6 field px beyond the outline.
                    cover = smoothstep(0.5f - delta - eu, 0.5f - delta * 0.35f + eu, d);
                } else {
                    cover = smoothstep(limit - eu, limit + eu, d);
                    if (cover <= 0f) continue;
                    // field normal from the full-resolution level, lit by the key direction
                    float stepU = 1f / w, stepV = 1f / h;
                    // Central differences on the full-resolution level; the field rises inward, so
                    // the gradient points into the stroke.
                    float duX = (sampleBilerp(mips, 0, 0, 0f, w, h, w, h, w, h, u1 + stepU, fv) - sampleBilerp(mips, 0, 0, 0f, w, h, w, h, w, h, u1 - stepU, fv));
                    float duY = (sampleBilerp(mips, 0, 0, 0f, w, h, w, h, w, h, u1, fv + stepV) - sampleBilerp(mips, 0, 0, 0f, w, h, w, h, w, h, u1, fv - stepV));
                    float nl = (float) Math.max(Math.sqrt(duX * duX + duY * duY), 0.0001);
                    float nx = duX / nl, ny = duY / nl;
                    // cavity is 1 at the edge and fades to 0 about 0.14 (0.2 for titles) inside,
                    // confining the lighting to a bevel band.
                    float cavity = 1f - smoothstep(limit, limit + (glint ? 0.2f : 0.14f), d);
                    // The inward gradient points down at a stroke's top edge, so top and left
                    // bevels get positive light and bottom and right bevels negative.
                    float light = nx * keyX + ny * keyY;
                    double mx = originX + pxi + 0.5, ty = originY + py + 0.5;
                    float micro = 0.5f, grain = 0.5f, slow = 0.5f;
                    if (marble != null) {
                        // material texture registered to device position, 384 px per tile
                        int mi = Math.floorMod((int) (ty / 384.0 * MAT), MAT) * MAT + Math.floorMod((int) (mx / 384.0 * MAT), MAT);
                        micro = (marble[0][mi] & 255) / 255f;
                        grain = (marble[1][mi] & 255) / 255f;
                        slow = (marble[2][mi] & 255) / 255f;
                    }
                    // Texture variation times the bevel light (up to ±80% in the cavity band)
                    // times a darkening that is 0.4 at the outline and reaches 1 within 0.04 of
                    // the field.
                    float shadeK = (glint ? 0.9f + 0.2f * grain : (0.8f + 0.4f * micro) * (0.93f + 0.14f * slow))
                            * (1f + cavity * light * 0.8f) * (0.4f + 0.6f * smoothstep(limit, limit + 0.04f, d));
                    ruleR = glyphR * shadeK;
                    ruleG = glyphG * shadeK;
                    ruleB = glyphB * shadeK;
                    if (glint) {
                        // a bright band sweeping diagonally across the letters over time
                        float t = (float) (mx * 0.8 - (Hud2D.this.height * dev - ty) * 0.45 - time * 420.0);
                        // A floored modulo, so t repeats every 2600 even when negative.
                        float band = (float) (t - Math.floor(t / 2600.0) * 2600.0);
                        // The band rises over 0..70, falls over 70..190 and is off for the rest of
                        // the period; its peak adds 0.28 to 0.68 of full white, more in the bevel
                        // band.
                        float sweep = smoothstep(0, 70, band) * (1 - smoothstep(70, 190, band)) * (0.28f + 0.4f * cavity) * 255f;
                        ruleR += sweep;
                        ruleG += sweep * 0.96f;
                        ruleB += sweep * 0.85f;
                    }
                }
                float a = cover * alpha;
                // Nearly invisible coverage is skipped.
                if (a <= 0.002f) continue;
                blend(px, py * bw + pxi, Math.min(255f, ruleR), Math.min(255f, ruleG), Math.min(255f, ruleB), Math.min(1f, a));
            }
        }
    }

    private static int levelW(int w, int level) {
        // The same round-up halving as down: 41 becomes 21, then 11.
        for (int i = 0; i < level; i++) w = (w + 1) / 2;
        return w;
    }

    private static float sampleBilerp(float[][] mips, int lod0, int lod1, float frac, int w0, int h0, int w1, int h1, int fullW, int fullH, float u, float v) {
        float a = bil(mips[lod0], w0, h0, u, v);
        // The second level is sampled only when the blend fraction is non-negligible.
        if (frac <= 0.001f || lod0 == lod1) return a;
        float b = bil(mips[lod1], w1, h1, u, v);
        return a + (b - a) * frac;
    }

    private static float bil(float[] f, int w, int h, float u, float v) {
        // Texel centres sit at (i + 0.5)/w; indices are clamped to the border rather than wrapped.
        float fx = u * w - 0.5f, fy = v * h - 0.5f;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        fx -= x0;
        fy -= y0;
        int x0c = Math.clamp(x0, 0, w - 1), x1c = Math.clamp(x0 + 1, 0, w - 1), y0c = Math.clamp(y0, 0, h - 1), y1c = Math.clamp(y0 + 1, 0, h - 1);
        float v0 = f[y0c * w + x0c], v1 = f[y0c * w + x1c], v2 = f[y1c * w + x0c], v3 = f[y1c * w + x1c];
        return (v0 + (v1 - v0) * fx) * (1 - fy) + (v2 + (v3 - v2) * fx) * fy;
    }

    private static void blend(int[] px, int i, float r, float g, float b, float a) {
        int dst = px[i];
        float da = (dst >>> 24) / 255f;
        float dr = dst >> 16 & 255, dg = dst >> 8 & 255, db = dst & 255;
        // Source-over into a premultiplied buffer: the straight source colour is weighted by a and
        // the stored premultiplied colour by 1 − a, and alpha accumulates as a + da(1 − a).
        float oa = a + da * (1 - a);
        int or = Math.round(r * a + dr * (1 - a)), og = Math.round(g * a + dg * (1 - a)), ob = Math.round(b * a + db * (1 - a));
        px[i] = (Math.round(oa * 255f) << 24) | (Math.min(255, or) << 16) | (Math.min(255, og) << 8) | Math.min(255, ob);
    }
}
