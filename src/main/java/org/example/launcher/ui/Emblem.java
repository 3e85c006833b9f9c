package org.example.launcher.ui;

/**
 * Heraldic emblem seals drawn in code. Each tier uses a distinct silhouette (frame, chevron marks, pommel)
 * so ranks read at a glance.
 */
final class Emblem {
    private Emblem() {}

    private static final int INK = 0x2A1A10, CREAM = 0xFFF8EC, THRALL = 0, KARL = 1, JARL = 2, EINHERJER = 3,
                    VALKYRIE = 4, VALHALLA = 5, COUNT = 6, PLACEMENTS = 5;
    private static final int[] COLOR = {0xD9894A, 0x7FC4EF, 0xF5C542, 0x4FD88C, 0xB68CFF, 0xFF7A52};
    private static final int[] LIGHT = {0xFFC79A, 0xD4EFFF, 0xFFF0A8, 0xB8FFD6, 0xE8D8FF, 0xFFE27A};

    /**
     * Any rank outside 0..COUNT-1 gets a neutral gray instead of indexing out of bounds; light()
     * does the same.
     */
    private static int color(int r) { return r >= 0 && r < COUNT ? COLOR[r] : 0xB9C4CF; }
    private static int light(int r) { return r >= 0 && r < COUNT ? LIGHT[r] : 0xEEF3F7; }

    /** Draws the seal of {@code rank} (0=Thrall .. 5=Valhalla) centered at (x,y) sized {@code size}. */
    static void draw(Hud2D hud, float x, float y, float size, int rank, int placements, float a, float time) {
        // Near-transparent seals are skipped entirely, so nothing is drawn during fades.
        if (a <= 0.01f) return;
        int c = color(rank), hi = light(rank);
        float shieldW = size * 0.78f;

        // Divine aura for the highest rank (radiant sun rays) behind the seal.
        if (rank >= VALHALLA) rays(hud, x, y - size * 0.05f, size, hi, a, time);

        // Wings behind the shield for advanced ranks.
        if (rank >= EINHERJER) wings(hud, x, y - size * 0.18f, size,
                        rank >= VALKYRIE ? 1.25f : 0.85f, hi, c, a);

        // Shield: drop-shadow, outer rim, body, inner fill - split at the shoulders for a heraldic cut.
        shield(hud, x + size * 0.06f, y + size * 0.10f, shieldW * 1.08f, size * 1.08f, 0x000000, 0.28f * a);
        // Paint order matters: each later layer covers the one before, so the shadow goes first
        // and the inner fill last.
        shield(hud, x, y, shieldW * 1.10f, size * 1.10f, INK, 0.85f * a);
        shield(hud, x, y, shieldW, size, hi, a);
        shield(hud, x, y, shieldW * 0.80f, size * 0.80f, c, a);
        // Translucent white gloss over the upper shield; its lower edge slopes from -0.2 on the
        // left to -0.32 on the right.
        hud.quad(x - shieldW * 0.8f, y - size * 0.8f, x - shieldW * 0.8f, y - size * 0.2f,
                        x + shieldW * 0.8f, y - size * 0.32f, x + shieldW * 0.8f, y - size * 0.8f, 0xFFFFFF, 0.22f * a);

        // The floor keeps marks visible on small seals: size 8 would give 1.28, so 1.5 is used.
        float th = Math.max(1.5f, size * 0.16f);
        switch (rank) {
            case THRALL -> hud.rect(x - shieldW * 0.5f, y - th / 2f, shieldW, th, CREAM, a); // single stripe
            case KARL -> chevron(hud, x, y - size * 0.12f, shieldW * 0.5f, size * 0.30f, th, a);
            case JARL -> { // double chevron
                        chevron(hud, x, y - size * 0.28f, shieldW * 0.5f, size * 0.26f, th, a);
                        chevron(hud, x, y + size * 0.12f, shieldW * 0.5f, size * 0.26f, th, a);
                    }
            case EINHERJER, VALKYRIE, VALHALLA -> { // central gem + upright rune stroke
                        hud.diamond(x, y - size * 0.08f, size * 0.34f, CREAM, a);
                        hud.diamond(x, y - size * 0.08f, size * 0.17f, c, a);
                        hud.line(x, y - size * 0.56f, x, y + size * 0.40f, th * 0.6f, CREAM, a);
                    }
            // Reached only for a rank outside 0..5, which keeps the neutral gray from color();
            // pips up to placements are filled, the rest stay as faint ink dots.
            default -> { // pip row of placements
                        float pr = Math.max(1.2f, size * 0.10f), gap = pr * 2.8f,
                                        x0 = x - gap * (PLACEMENTS - 1) / 2f;
                        for (int i = 0; i < PLACEMENTS; i++)
                            hud.disc(x0 + i * gap, y - size * 0.10f, pr, i < placements ? CREAM : INK,
                                            i < placements ? a : 0.35f * a);
                    }
        }

        // Crown of points above the seal from Jarl up (Valhalla's in gold).
        if (rank >= JARL) crown(hud, x, y - size * 1.10f, size, rank >= VALHALLA ? 0xFFF0A0 : hi, a);
    }

    /** Shield with a straight top, shoulders and a pointed base. */
    private static void shield(Hud2D h, float cx, float cy, float hw, float hh, int color, float a) {
        float sh = cy + hh * 0.25f; // shoulder line
        h.quad(cx - hw, cy - hh, cx - hw, sh, cx + hw, sh, cx + hw, cy - hh, color, a); // top band
        h.quad(cx - hw, sh, cx - hw * 0.55f, cy + hh * 0.72f, cx, cy + hh, cx + hw, sh, color, a); // left cheek
        h.tri(cx + hw, sh, cx, cy + hh, cx + hw * 0.55f, cy + hh * 0.72f, color, a); // right cheek
    }

    /** Chevron (V) mark. */
    private static void chevron(Hud2D h, float cx, float cy, float half, float drop, float w, float a) {
        h.line(cx - half, cy, cx, cy + drop, w, CREAM, a);
        h.line(cx, cy + drop, cx + half, cy, w, CREAM, a);
    }

    /** Spiked crown: three points over a band. */
    private static void crown(Hud2D h, float cx, float cy, float size, int color, float a) {
        float half = size * 0.5f, bh = size * 0.30f;
        h.rect(cx - half, cy, half * 2, bh * 0.45f, color, a);
        for (int i = -1; i <= 1; i++) { // three spikes
            float px = cx + i * half * 0.72f;
            // The base sits one unit below the band top so no seam shows between spike and band.
            h.tri(px - half * 0.30f, cy + 1f, px, cy - bh * (i == 0 ? 1.1f : 0.8f), px + half * 0.30f, cy + 1f, color, a);
        }
        h.rect(cx - half, cy + bh * 0.45f, half * 2, Math.max(1f, bh * 0.12f), INK, 0.5f * a);
    }

    /** Feathered wings: stacked swept blades fanning out from the shoulders. */
    private static void wings(Hud2D h, float cx, float cy, float size, float reach, int tip, int root, float a) {
        for (int side = -1; side <= 1; side += 2)
            for (int f = 0; f < 3; f++) {
                // Each feather is 0.22·reach·size shorter and 0.30·size lower than the one before.
                float span = size * reach * (1.35f - f * 0.22f), rise = size * (0.12f + f * 0.30f);
                float bx = cx + side * size * 0.45f;
                h.tri(bx, cy + rise - size * 0.22f, cx + side * (size * 0.5f + span),
                                cy + rise - size * 0.50f + f * size * 0.12f, bx, cy + rise + size * 0.18f,
                                f == 0 ? tip : Hud2D.mix(tip, root, 0.35f * f), a);
            }
    }

    /** Twelve radiant triangles around the crest. */
    private static void rays(Hud2D h, float cx, float cy, float size, int color, float a, float time) {
        int n = 12;
        for (int i = 0; i < n; i++) {
            // time spins the rays at 0.35 rad per second; each ray's outer edge spans ±0.13 rad.
            double ang = i * Math.PI * 2 / n + time * 0.35;
            float c0 = (float) Math.cos(ang), s0 = (float) Math.sin(ang);
            float c1 = (float) Math.cos(ang + 0.13), s1 = (float) Math.sin(ang + 0.13);
            // Even rays are longer than odd ones, giving an alternating sunburst.
            float r0 = size * 0.60f, r1 = size * (i % 2 == 0 ? 1.9f : 1.55f);
            h.tri(cx + c0 * r0, cy + s0 * r0, cx + c1 * r1, cy + s1 * r1,
                            cx + (float) Math.cos(ang - 0.13) * r1, cy + (float) Math.sin(ang - 0.13) * r1,
                            color, 0.40f * a);
        }
    }
}
