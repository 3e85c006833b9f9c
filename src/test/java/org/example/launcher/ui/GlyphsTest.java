/*
 * Checks that the bold glyphs baked by Hud2D.bakeGlyphs are read back from a glyphs.bin found on
 * the class path, and that none are read when the file is absent or unreadable.
 */
package org.example.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlyphsTest {

    @TempDir
    Path dir;

    /** How many glyph fields a fresh copy of the UI classes holds once it has picked its font. */
    private int fieldsLoaded(Path... classPath) throws Exception {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < urls.length; i++) urls[i] = classPath[i].toUri().toURL();
        // The platform loader is the parent, so this loader loads Hud2D itself, and each call gets
        // fresh static glyph state instead of the test's own copy.
        try (var loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> glyphs = loader.loadClass("org.example.launcher.ui.Hud2D$Glyphs");
            Method font = glyphs.getDeclaredMethod("font", int.class);
            font.setAccessible(true);
            Field fields = glyphs.getDeclaredField("fields");
            fields.setAccessible(true);
            // font is static, so it is invoked with a null target; the private fields map is then
            // read from the font object it returns.
            return ((Map<?, ?>) fields.get(font.invoke(null, Hud2D.BOLD))).size();
        }
    }

    @Test
    void bakedGlyphsAreLoadedBackFromTheClassPath() throws Exception {
        Path classes = Path.of(Hud2D.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The path repeats the package folders, so a class path entry of dir finds the file beside
        // the Hud2D classes.
        Path baked = dir.resolve("org/example/launcher/ui/glyphs.bin");
        Files.createDirectories(baked.getParent());
        Hud2D.bakeGlyphs(baked);

        // With dir ahead of the compiled classes, every glyph in BAKED is loaded from the baked
        // file.
        assertEquals(Hud2D.Glyphs.BAKED.length(), fieldsLoaded(dir, classes));
        // The compiled classes alone give no loaded glyphs.
        assertEquals(0, fieldsLoaded(classes));
        Files.write(baked, new byte[] {1, 2, 3});   // unreadable: drawn live instead
        assertEquals(0, fieldsLoaded(dir, classes));
    }
}
