package org.example.launcher.ui;

import java.awt.Image;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.example.launcher.Log;

/** The launcher's bundled art. */
public final class Theme {

    private Theme() {}

    /** The window icons, in every size bundled; those missing or unreadable are left out. */
    public static List<Image> windowIcons() {
        List<Image> icons = new ArrayList<>();
        for (int size : new int[] {16, 32, 64}) {
            try (InputStream in = Theme.class.getResourceAsStream("icon-" + size + ".png")) {
                Image icon = in != null ? ImageIO.read(in) : null;
                if (icon != null) icons.add(icon);
            } catch (Exception e) {
                Log.warn("window icon " + size + ": " + e);
            }
        }
        return icons;
    }
}
