package org.example.launcher.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.example.launcher.L10n;
import org.example.launcher.Log;

/**
 * The launcher. One undecorated frame whose whole interface is drawn on its own
 * {@link Canvas}; the only Swing widgets are the pooled text fields placed over
 * the drawn input boxes of the login, registration and recovery forms.
 */
public final class LauncherFrame extends JFrame {

    /** The window size, in pixels. */
    public static final int W = 1040;
    public static final int H = 640;

    /** The factor every design measurement is multiplied by at the point of use. */
    static final float S = 0.85f;

    /** The model, read every frame. */
    final Model model;
    final Model.Actions actions;

    private final Canvas canvas;

    private final Hud2D hud = new Hud2D();
    private final LUi ui = new LUi();

    /** {@link System#nanoTime()} of construction: every animation is phased from here. */
    private final long start = System.nanoTime();
    /**
     * Zero means no frame drawn yet; see the dt computation in paintComponent.
     */
    private float lastTime = 0;

    // --- the form fields -----------------------------------------------------

    /** The input widgets. They are real text components, so focus, caret,
     *  selection and editing are Swing's; they are transparent and styled by
     *  {@link Field#style}, so only their text, caret and selection show over
     *  the drawn boxes. */
    private final JTextField login = new Field();
    private final JTextField  email   = new Field();
    private final JTextField  name    = new Field();
    private final JPasswordField password = new Secret();
    private final JPasswordField repeat   = new Secret();

    /** The pool: every component that can ever be placed. */
    private final List<JTextComponent> fields = List.of(login, email, name, password, repeat);

    /** The remember-me toggle, kept across screens. */
    private boolean remember = true;

    /** The screen last drawn, and the time it appeared: the start of its fade-in. */
    private Model.Screen shownScreen;
    /**
     * This is on the UI clock, which the fade and the field offset subtract from.
     */
    private float shownAt;

    /** Deferred actions: a click must not navigate or act in the middle of the
     *  frame that detected it, so the actions run after the frame is drawn. */
    private final List<Runnable> after = new ArrayList<>();

    /** The background image, or {@code null} — then the launcher stays on its flat
     *  gradient. A missing file must never keep the launcher from starting.
     *
     *  <p>Volatile because the preloader writes it off the EDT and the EDT reads it. */
    private static volatile Image background;

    /** The window icons, once the preload has decoded them. */
    private static volatile List<Image> icons;

    /** The preload thread, started at most once by {@link #preload()}. */
    private static Thread warm;

    /** Runnables waiting for the preload to finish, gated by {@link #preloadDone}. */
    private static final List<Runnable> preloaded = new ArrayList<>();
    /**
     * Guarded by the class lock, together with preloaded.
     */
    private static boolean preloadDone;

    /** Wall nanos at process start. */
    public static long startNanos;
    private boolean painted;

    /**
     * Start decoding the background and the window icons and warming the HUD's
     * glyphs on a daemon thread. Does nothing if it has already been started.
     */
    public static synchronized void preload() {
        // Repeated calls return here, so only one preload thread ever runs.
        if (warm != null) return;
        warm = new Thread(() -> {
            background();
            icons = Theme.windowIcons();
            Hud2D.warmUp();
            List<Runnable> ready;
            // The flag and the queue change together under the class lock that whenPreloaded also
            // holds. An action is therefore either already queued and taken here, or it sees
            // preloadDone and posts itself, and none is lost in between.
            synchronized (LauncherFrame.class) {
                preloadDone = true;
                ready = new ArrayList<>(preloaded);
                preloaded.clear();
            }
            // The queued actions are posted outside the lock, on a snapshot, so a posted action
            // that calls whenPreloaded again cannot block on the lock or change the list being
            // walked.
            for (Runnable r : ready) SwingUtilities.invokeLater(r);
        }, "launcher-preload");
        warm.setDaemon(true);
        warm.start();
    }

    /** Run on the EDT once the preload is done — immediately, if it already is. */
    private static synchronized void whenPreloaded(Runnable action) {
        // Called from the constructor on the EDT while the preload thread may be finishing; both
        // branches run under the class lock, which is what keeps this check and the thread's
        // hand-off from racing.
        if (preloadDone) SwingUtilities.invokeLater(action);
        else preloaded.add(action);
    }

    /** Start the preload if needed and block until it has finished. */
    public static void awaitPreload() throws InterruptedException {
        preload();
        // preload() has set warm under the lock before this line, so warm is never null here, even
        // when another thread started the preload.
        warm.join();
    }

    /** Log one line when {@code -Dlauncher.timing=true}, with the wall time since
     *  {@link #startNanos}. */
    public static void mark(String what) {
        // Boolean.getBoolean reads the system property, not an environment variable.
        if (Boolean.getBoolean("launcher.timing")) {
            Log.info(String.format("timing %s at %d ms",
                    what, (System.nanoTime() - startNanos) / 1_000_000));
        }
    }

    public LauncherFrame(Model model, Model.Actions actions) {
        super("Cragnarok");
        this.model = model;
        this.actions = actions;

        setUndecorated(true);
        setResizable(false);
        // Closing is left to the window listener, so a system close request and the drawn close
        // button take the same path.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // A close request from the system goes through the same action as the
        // close button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                LauncherFrame.this.actions.close();
            }
        });


        canvas = new Canvas();
        canvas.setPreferredSize(new Dimension(W, H));

        // Pooled and hidden until a screen shows them.
        for (JTextComponent f : fields) {
            canvas.add(f);
            f.setVisible(false);
        }
        // Enter submits from whichever box holds focus.
        for (JTextField f : new JTextField[] {login, email, name, password, repeat}) {
            // JTextField fires its action listeners on Enter, so Enter submits from any visible
            // field.
            f.addActionListener(e -> submit());
        }

        setContentPane(canvas);
        pack();
        setLocationRelativeTo(null);

        // On the HOME screen Enter starts the game. It is bound on the whole
        // canvas, because there is no widget to listen on there.
        canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ENTER"), "enter");
        canvas.getActionMap().put("enter", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // Enter starts the game only under the same conditions that enable the play
                // button.
                if (model.screen == Model.Screen.HOME && model.canPlay && !model.gameRunning) {
                    actions.play();
                }
            }
        });
        // Escape means "back": out of the settings, and from registration or
        // recovery to the login form.
        canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "esc");
        canvas.getActionMap().put("esc", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { back(); }
        });

        // The icons and the glyph cache are applied once the preload has finished.
        preload();
        // The text cache is cleared after the preload, so glyphs laid out before the HUD was
        // warmed are rebuilt.
        whenPreloaded(() -> {
            if (icons != null) setIconImages(icons);
            Hud2D.clearTextCache();
            canvas.repaint();
        });

        // Animation pump: repaint every 16 ms while something is animating.
        new Timer(16, e -> {
            if (canvas.animating) canvas.repaint();
        }).start();

        // While nothing else moves, only the title is repainted, ten times a second.
        new Timer(100,
                e -> { if (!canvas.animating) canvas.repaint(titleRect); }).start();
    }

    /** Repaint against the current model, after it has been changed. */
    public void refresh() {
        canvas.repaint();
    }

    /** Escape: the one place that decides where back goes. */
    private void back() {
        if (model.screen == Model.Screen.SETTINGS) {
            go(model.back);
        } else if (model.screen == Model.Screen.REGISTER || model.screen == Model.Screen.FORGOT) {
            go(Model.Screen.LOGIN);
        }
    }

    /** Move to another screen. Clears the previous screen's error and info, so
     *  neither lingers onto the next one. */
    private void go(Model.Screen to) {
        model.screen = to;
        model.formError = "";
        model.formInfo = "";
        refresh();
    }

    private void submit() {
        // A second submit while a network action is pending is ignored, including one from Enter.
        if (model.busy) return;
        switch (model.screen) {
            // Only the text fields are trimmed; passwords are passed untouched as char arrays.
            case LOGIN -> actions.login(login.getText().trim(), password.getPassword(), remember);
            case REGISTER -> actions.register(
                    email.getText().trim(), name.getText().trim(),
                    password.getPassword(), repeat.getPassword(), remember);
            case FORGOT -> actions.forgot(email.getText().trim());
            default -> { }
        }
    }

    /**
     * Draw the whole canvas into an image, scaled by the {@code launcher.snapScale}
     * system property (1.5 by default).
     */
    public BufferedImage snapshot() {
        // A malformed property value throws NumberFormatException. The default gives a 1560×960
        // image.
        float s = Float.parseFloat(System.getProperty("launcher.snapScale", "1.5"));
        BufferedImage img = new BufferedImage(Math.round(W * s), Math.round(H * s),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.scale(s, s);
        canvas.paint(g2);
        g2.dispose();
        return img;
    }

    /** Clears text held in a char array once used (best-effort in a garbage-collected VM). */
    public static void wipe(char[] chars) {
        // A null array is ignored.
        if (chars != null) Arrays.fill(chars, '\0');
    }

    // =========================================================================
    //  The canvas
    // =========================================================================

    /**
     * A single {@link JComponent} owning the whole surface: every frame is drawn
     * here, hit-testing the drawn widgets against the latched pointer state. The
     * text inputs are components of their own, placed on top.
     */
    private final class Canvas extends JComponent {

        /** Pointer state, latched by the listener and read by the next frame. */
        float mx = -1;
        float my = -1;
        boolean click;
        boolean down;

        /** Whether anything is moving, recomputed every frame. */
        boolean animating;

        /**
         * The press point of a window drag in progress, or {@code null}.
         *
         * <p>The window is undecorated, so it has no title bar to drag by; it is
         * moved here from the mouse's screen location instead.
         */
        private Point drag;

        Canvas() {
            setLayout(null);
            setFocusable(true);

            MouseAdapter m = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    mx = e.getX();
                    my = e.getY();
                    down = true;
                    click = true;
                    requestFocusInWindow();
                    // A press outside of any widget drags the window.
                    drag = LauncherFrame.this.ui.hovered() == null ? e.getPoint() : null;
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    down = false;
                    drag = null;
                    repaint();
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    mx = e.getX();
                    my = e.getY();
                    repaint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    // During a window drag the pointer state is left untouched, so no widget
                    // hovers or reacts while the window moves.
                    if (drag != null) {
                        // Screen coordinates are used because the window itself moves under the
                        // pointer, which would shift component coordinates. drag is the press
                        // point inside the window, so a press at (100, 20) with the pointer now at
                        // screen (600, 300) puts the window at (500, 280).
                        Point s = e.getLocationOnScreen();
                        LauncherFrame.this.setLocation(s.x - drag.x, s.y - drag.y);
                        return;
                    }
                    mx = e.getX();
                    my = e.getY();
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Minus one puts the pointer off the canvas, so nothing stays hovered after
                    // the mouse leaves.
                    mx = my = -1;
                    repaint();
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // painted flips only once a frame has been drawn while showing, so the timing and the
            // first-frame log appear once.
            if (!painted) {
                mark("first paint begins");
            }
            Graphics2D g2 = (Graphics2D) g.create();
            float t = (System.nanoTime() - start) / 1_000_000_000f;
            // lastTime is 0 only before the first frame, which then gets a nominal 16 ms step
            // instead of the full time since construction.
            float dt = lastTime == 0 ? 0.016f : t - lastTime;
            lastTime = t;

            hud.begin(g2, W, H, t);
            // While a network action holds the UI, no control responds: the pending
            // click is swallowed instead of acting on a screen that is about to change.
            LauncherFrame.this.ui.begin(hud, S, mx, my, click && !model.busy, down, dt, t);
            // Consumed here, so a press acts once even though the frame may be painted again
            // before the next press.
            click = false;

            drawFrame();

            LauncherFrame.this.ui.end();
            g2.dispose();

            if (!painted && isShowing()) {
                painted = true;
                Log.info(String.format(
                        "first frame after %d ms", (System.nanoTime() - startNanos) / 1_000_000));
            }
            // Busy work and indeterminate progress keep the frames coming too.
            animating = LauncherFrame.this.ui.moving || model.busy || model.progress < 0;

            setCursor(Cursor.getPredefinedCursor(LauncherFrame.this.ui.hovered() != null
                    ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));

            // Actions queued by buttons on this frame run only now, against the
            // screen actually being shown.
            if (!after.isEmpty()) {
                // The list is copied and cleared before anything runs. Each action is then posted
                // with invokeLater, so it runs after this paint returns, and one that queues
                // another button action cannot change the list mid-loop.
                List<Runnable> run = new ArrayList<>(after);
                after.clear();
                for (Runnable r : run) SwingUtilities.invokeLater(r);
            }
        }

        /** A new frame or the complete news image has arrived: repaint only the
         *  news image box while nothing else is moving, otherwise everything. */
        @Override
        public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
            if ((flags & (FRAMEBITS | ALLBITS)) != 0) {
                // newsRect is reset to empty at the start of every frame and only set while the
                // news block is drawn, so on other screens an image update repaints the whole
                // canvas.
                if (animating || newsRect.isEmpty()) {
                    repaint();
                } else {
                    repaint(newsRect);
                }
            }
            // Returning false stops further notifications once the image is complete or its
            // loading was aborted; a frame update alone keeps them coming.
            return (flags & (ALLBITS | ABORT)) == 0;
        }
    }

    /** Post an action to run on the EDT once the current frame has been drawn. */
    private void later(Runnable action) {
        after.add(action);
    }

    /** Draw one frame against the current model, hit-testing as it goes. */
    private void drawFrame() {
        float s = S;
        world();

        // The settings veil the world; every other screen darkens it from the
        // left and the bottom.
        boolean settings = model.screen == Model.Screen.SETTINGS;
        if (settings) {
            hud.veil(0.60f);
        } else {
            hud.gradientH(0, 0, W * 0.6f, H, Hud2D.VEIL, 0.62f, Hud2D.VEIL, 0.0f);
            hud.gradient(0, H * 0.72f, W, H * 0.28f, Hud2D.VEIL, 0.0f,
                    Hud2D.VEIL, 0.45f);
        }

        // Every screen fades in and rises a little whenever it arrives; the enter
        // alpha multiplies every draw that follows, so the whole screen rides it.
        if (model.screen != shownScreen) {
            shownScreen = model.screen;
            shownAt = ui.time;
        }
        // The fade runs 0.3 s from shownAt; at its start the screen sits (1 - 0) * 16 * 0.85 =
        // 13.6 px lower and rises to 0 as e reaches 1.
        float e = LUi.outCubic((ui.time - shownAt) / 0.3f);
        // Set after ui.begin has run for this frame, so the value survives into the animating
        // computation at the end of paintComponent.
        if (e < 1) ui.moving = true;            // a fading screen must keep its frames coming
        hud.enter(e, (1 - e) * 16f * s);

        boolean form = false;
        // Empty unless news() runs this frame; imageUpdate relies on this to tell whether the news
        // box is on screen.
        newsRect.setBounds(0, 0, 0, 0);

        switch (model.screen) {
            case HOME -> home(s);
            case SETTINGS -> settings(s);
            default -> form = auth(s);
        }

        // The entry fade is reset before the window buttons, so they never fade or shift with the
        // screen.
        hud.enter(1, 0);

        // Fields follow the active screen and hide whenever it has none.
        if (!form) hideFields();

        // The window buttons are drawn last, on top of every screen.
        windowButtons(s);
    }

    /** The background image, scaled to cover the window and centred; a gradient
     *  while there is none. */
    private void world() {
        Image map = background;
        if (map == null) {
            hud.gradient(0, 0, W, H, 0x9FC4E8, 1f, 0xF3E6C8, 1f);
            return;
        }
        int iw = map.getWidth(null), ih = map.getHeight(null);
        // Cover scaling: a 1920×1080 image gets f = max(0.542, 0.593) = 0.593, so it is drawn
        // 1138×640 starting at x ≈ -49, cropping the sides evenly.
        float f = Math.max((float) W / iw, (float) H / ih);
        float dw = iw * f, dh = ih * f;
        hud.image(map, (W - dw) / 2f, (H - dh) / 2f, dw, dh, 1f, null);
    }

    /** Read the background from the resources once; {@code null} if it is missing
     *  or unreadable. */
    private static synchronized Image background() {
        // The result is cached once read. A failed or missing read leaves it null, so a later call
        // tries again.
        if (background != null) return background;
        try (InputStream in = LauncherFrame.class
                .getResourceAsStream("/org/example/launcher/background.jpg")) {
            // ImageIO.read returns null when no reader accepts the data, which also leaves the
            // gradient in place.
            if (in != null) background = ImageIO.read(in);
        } catch (Exception e) {
            // without the image the launcher draws its gradient
        }
        return background;
    }

    // =========================================================================
    //  Window buttons
    // =========================================================================

    /** Close and minimise, top right. */
    private void windowButtons(float s) {
        float bw = 30 * s, bh = 26 * s, y = 12 * s;
        float x = W - 14 * s - bw;
        if (ui.small("wclose", x, y, bw, bh, "\u00d7", LUi.DANGER)) later(actions::close);
        if (ui.small("wmin", x - bw - 6 * s, y, bw, bh, "\u2013", LUi.STEEL)) {
            later(() -> setState(Frame.ICONIFIED));
        }
    }

    // -----------------------------------------------------------------------
    //  Shared layout
    // -----------------------------------------------------------------------

    /** The title, set back from the corner. Returns the y below it. */
    private float title(float s) {
        float x = 56 * s, y = 44 * s;
        float px = 70 * s;
        float used = ui.title(x, y, px, 1);

        // The title's footprint, padded generously so the painted ink stays
        // inside the rectangle the title timer repaints.
        titleRect.setBounds((int) (x - px * 0.5f), (int) (y - px * 0.2f),
                (int) (hud.textWidth("CRAGNAROK", px, Hud2D.BOLD, 0.035f) + px),
                (int) (used + px * 0.5f));

        // Example: 44 * 0.85 = 37.4, plus the title's height, plus 34 px of gap.
        return y + used + 40 * s;
    }

    /** Status, progress and the version line, bottom-left: shared by home and auth. */
    private void footer(float s) {
        float x = 66 * s, w = 400 * s;

        // The status line, in coral when it reports an error.
        if (!model.status.isEmpty()) {
            float px = hud.fit(model.status, 15 * s, w + 40 * s, Hud2D.BOLD, 0.02f);
            hud.text(model.status, x, H - 104 * s, px, model.statusError
                    ? LUi.DANGER : 0xFFF0D0, 1, Hud2D.BOLD, 0.02f);
        }
        // NaN hides the bar. A negative value is drawn as-is and keeps the frames coming through
        // animating.
        if (!Float.isNaN(model.progress)) {
            ui.progress(x, H - 78 * s, w, model.progress);
        }

        String line = "LAUNCHER " + model.launcherVersion
                + (model.installed != null ? "   ·   " + L10n.t("footer.game", model.installed) : "")
                + "   ·   " + L10n.t("footer.studio");
        hud.text(line.toUpperCase(Locale.ROOT), x, H - 46 * s, 11 * s,
                0x9D937F, 1f, Hud2D.BOLD, 0.25f);
    }

    // -----------------------------------------------------------------------
    //  Home — the straightforward part
    // -----------------------------------------------------------------------

    private void home(float s) {
        float y = title(s);
        float x = 66 * s, w = 400 * s, h = 52 * s, gap = 10 * s;

        // The first matching state wins: running, then updating, then not installed, then play.
        String label = L10n.t(model.gameRunning ? "home.running"
                : model.updating ? "home.updating"
                : model.installed == null ? "home.not_installed" : "home.play");
        if (ui.button("play", x, y, w, 64 * s, label, LUi.ACCENT, true,
                model.canPlay && !model.gameRunning)) later(actions::play);
        y += 64 * s + gap;

        if (ui.button("web", x, y, w, h, up("home.web.leaderboard"),
                LUi.OK, false, !model.serverDown)) {
        later(() -> actions.openWeb("/leaderboard"));
        }
        y += h + gap;
        if (ui.button("news", x, y, w, h, up("home.web.changelog"),
                0x6AB8FF, false, !model.serverDown)) later(() -> actions.openWeb("/changelog"));
        y += h + gap;

        // Settings open over this screen and return to it.
        if (ui.button("settings", x, y, w, h, up("settings.title_short"),
                LUi.STEEL, false)) later(() -> {
            model.back = Model.Screen.HOME;
            go(Model.Screen.SETTINGS);
        });
        if (ui.button("quit", x, y + h + gap * 2, w, h * 0.85f, up("home.quit"),
                LUi.DANGER, false)) later(actions::close);

        // Offered only where retrying can actually change something.
        if (model.canRetry) {
            if (ui.small("retry", x + w - ui.smallWidth(up("home.retry"), 26 * s), H - 132 * s,
                    ui.smallWidth(up("home.retry"), 26 * s), 26 * s,
                    up("home.retry"), LUi.WARN)) later(actions::retryUpdate);
        }

        footer(s);
        profile(s);
        news(s);
    }

    /** The profile card: the account, its rank emblem, level and experience,
     *  or the offline notice. */
    private void profile(float s) {
        float w = 380 * s, x = W - w - 50 * s, y = 52 * s;
        hud.panel(x, y, w, 150 * s, 1f);
        float px = x + 26 * s;

        hud.text(L10n.t(model.offline ? "home.profile_offline" : "home.profile").toUpperCase(Locale.ROOT),
                px, y + 18 * s, 11 * s, LUi.DIM, 1f, Hud2D.BOLD, 0.3f);
        // Switching the account lives here, labelled to the state it serves.
        String acct = L10n.t(model.offline ? "home.login" : "home.logout").toUpperCase(Locale.ROOT);
        float aw = ui.smallWidth(acct, 24 * s);
        if (ui.small("account", x + w - 22 * s - aw, y + 14 * s, aw, 24 * s, acct,
                model.offline ? LUi.OK : LUi.STEEL)) later(model.offline
                ? actions::showLogin : actions::logout);
        String name = model.name.isEmpty() ? L10n.t("home.no_name") : model.name;
        // The rank emblem sits at the card's right edge, only when online.
        float emblemX = x + w - 52 * s, emblemY = y + 86 * s;
        if (!model.offline) Emblem.draw(hud, emblemX, emblemY, 26 * s,
                model.rankTier, 5, 1, ui.time);
        // Online, 70 units are kept free at the right for the rank emblem.
        float nameMax = w - 52 * s - (model.offline ? 0 : 70 * s);
        hud.textEmboss(name, px, y + 42 * s, hud.fit(name, 27 * s, nameMax, Hud2D.BOLD, 0.05f),
                0xE6C68A, 1f, 0.05f);

        if (model.offline) {
            String state = L10n.t(model.serverDown ? "home.server_down" : "home.offline_mode");
            hud.text(state, px, y + 80 * s, hud.fit(state, 14 * s, w - 52 * s, Hud2D.BOLD, 0.02f),
                    0xD2C8B6, 1, Hud2D.BOLD, 0.02f);
            wrap(L10n.t("home.offline_text"), px, y + 104 * s, w - 52 * s,
                    13 * s, 2, 0x4D5A70);
        } else {
            String info = L10n.t("home.level", model.level) + "   ·   "
                    + (model.rank.isEmpty() ? L10n.t("home.unranked")
                    : model.rank + (model.rating > 0 ? "  " + model.rating : ""));
            hud.text(info, px, y + 80 * s, hud.fit(info, 15 * s, nameMax, Hud2D.BOLD, 0.03f),
                    0xD2C8B6, 1, Hud2D.BOLD, 0.03f);
            // With xpInLevel 150 and xpForNext 600, the bar is 0.25 full. A zero xpForNext shows
            // it full instead of dividing by zero.
            float fr = model.xpForNext > 0 ? Math.min(1f, (float) model.xpInLevel / model.xpForNext) : 1f;
            ui.progress(px, y + 106 * s, nameMax, fr);
            String xp = model.xpForNext > 0
                    ? L10n.t("home.xp", model.xpInLevel, model.xpForNext) : L10n.t("home.xp_max");
            hud.text(xp, px, y + 120 * s, 11.5f * s, 0x4D5A70, 1, Hud2D.BOLD, 0.03f);
        }
    }

    /** The news block: version and date, the image in a framed window at 23:9,
     *  the title, and below it the changelog lines. */
    private void news(float s) {
        float x0 = W - 380 * s - 50 * s, w = 380 * s;
        float y = 52 * s + 150 * s + 20 * s;
        // The plate takes the height the lines used last frame, at most down to
        // the bottom margin.
        float h = Math.min(H - y - 50 * s, newsH > 0 ? newsH : H);
        hud.panel(x0, y, w, h, 1f);
        float px = x0 + 26 * s, w2 = w - 52 * s;

        String head = L10n.t("home.news").toUpperCase(Locale.ROOT)
                + (model.newsVersion.isEmpty() ? "" : "   ·   " + model.newsVersion
                + (model.newsDate.isEmpty() ? "" : "   ·   " + model.newsDate));
        hud.text(head, px, y + 18 * s, 11 * s, LUi.DIM, 1f, Hud2D.BOLD, 0.3f);
        float iy = y + 38 * s;

        // The image is drawn covering the 23:9 window and centred, so any image
        // fills the frame undistorted; the background stands in without one.
        float fh = w2 * 9 / 23f;
        hud.inset(px - 3 * s, iy - 3 * s, w2 + 6 * s, fh + 6 * s, 1f);
        newsRect.setBounds((int) px - 2, (int) iy - 2, (int) w2 + 4, (int) fh + 4);
        // getWidth is -1 while the news image is still loading; until it reports a size, the
        // background stands in. The canvas is passed as observer below so that imageUpdate hears
        // about later frames.
        Image pic = model.newsGif != null && model.newsGif.getWidth(null) > 0
                ? model.newsGif : background;
        if (pic != null) {
            int iw = pic.getWidth(null), ih = pic.getHeight(null);
            // This is a cover fit: the larger scale fills the window on both axes and the overflow
            // is clipped away.
            float f = Math.max(w2 / iw, fh / ih);
            // Clipped to the window, which rides the screen's entry offset.
            Graphics2D g2 = hud.graphics();
            Shape keep = g2.getClip();
            // The clip is applied to the raw graphics, which hud.enter does not shift, so it
            // repeats the same 0.3 s entry offset by hand to stay aligned with the shifted image.
            g2.clip(new Rectangle2D.Float(px, iy + (1f - LUi.outCubic((ui.time - shownAt) / 0.3f)) * 16f * s, w2, fh));
            hud.image(pic, px + (w2 - iw * f) / 2, iy + (fh - ih * f) / 2,
                    iw * f, ih * f, 1f, canvas);
            // The previous clip is restored, so the frame, title and lines below are not clipped
            // to the image window.
            g2.setClip(keep);
        }
        hud.frame(px, iy, w2, fh, Math.max(1f, 1.2f * s), Hud2D.GOLD, 0.9f);
        iy += fh + 12 * s;

        String title = model.newsTitle.isEmpty() ? L10n.t("home.news_none") : model.newsTitle;
        hud.textEmboss(title, px, iy, hud.fit(title, 22 * s, w2, Hud2D.BOLD, 0.04f),
                0xE6C68A, 1f, 0.04f);
        iy += 32 * s;

        // The body: one diamond per item, a bold lead-in where the changelog
        // marks one in markdown, the rest flowing next to it.
        float maxY = y + h - 16 * s;
        for (String item : model.newsItems) {
            // Stop once not even one 16-unit line fits above the plate's bottom.
            if (iy + 16 * s > maxY) break;
            String lead = "";
            String text = item.replace("`", "");
            // A "**Fix:** crash on start" item yields the lead "Fix:" and the text "crash on
            // start"; the colon is stripped below. close > 2 requires a non-empty lead, so "****x"
            // keeps no lead.
            if (text.startsWith("**")) {
                int close = text.indexOf("**", 2);
                if (close > 2) {
                    lead = text.substring(2, close).trim();
                    text = text.substring(close + 2).trim();
                }
            }
            // Any bold markers left inside the text are dropped, not drawn.
            text = text.replace("**", "");
            // The colon is drawn by the lead-in itself, not part of its name.
            if (lead.endsWith(":")) lead = lead.substring(0, lead.length() - 1);
            hud.diamond(px + 4 * s, iy + 6.5f * s, 3.5f * s, Hud2D.GOLD, 1f);
            String whole = lead.isEmpty() ? text : lead + ": " + text;
            // One or two lines per item, depending on the space left: with 30 px left and 17 *
            // 0.85 = 14.45 px per line, 30 / 14.45 ≈ 2.08 is clamped to 2.
            iy = wrapLead(lead, text, px + 14 * s, iy, w2 - 14 * s, 13 * s,
                    (int) Math.max(1f, Math.min(2f, (maxY - iy) / (17 * s))))
                    + 5 * s;
            if (whole.isEmpty()) break;
        }

        // The plate remembers where the lines ended: next frame its bottom edge
        // lands there, and a change keeps the frames coming until it has.
        float desired = iy - y + 14 * s;
        // The one-pixel tolerance keeps rounding from requesting frames forever.
        if (Math.abs(desired - newsH) > 1) {
            newsH = desired;
            ui.moving = true;
        }
    }

    /** The title's painted area, repainted by the title timer. */
    private final Rectangle titleRect = new Rectangle();

    /** The news plate's height, as the last frame laid it out. */
    private float newsH;

    /** The news image box, for the image's dirty rect. */
    private final Rectangle newsRect = new Rectangle();

    /** Wrap {@code text} to {@code w} and draw up to {@code lines} of it, the last
     *  one ending in an ellipsis when text is left over. Returns the y after it. */
    private float wrap(String text, float x, float y, float w, float px, int lines, int color) {
        List<String> rows = lines(text, w, px, Hud2D.REGULAR);
        for (int j = 0; j < rows.size() && j < lines; j++) {
            String row = rows.get(j);
            // The ellipsis goes on the last allowed row only when rows were cut.
            if (j == lines - 1 && rows.size() > lines) row += " …";
            hud.text(row, x, y, px, color, 1, Hud2D.REGULAR, 0.02f);
            y += px * 1.3f;
        }
        return y;
    }

    /** Draw a changelog line: {@code lead} in bold, {@code text} flowing next to
     *  it and wrapping back to {@code x}, at most {@code lines} lines. Returns the
     *  y after the line. */
    private float wrapLead(String lead, String text, float x, float y, float w, float px, int lines) {
        float lh = px * 1.32f;
        float left = x;
        if (!lead.isEmpty()) {
            String l = lead + ":";
            hud.text(l, left, y, px, 0x2A3650, 1, Hud2D.BOLD, 0.02f);
            left += hud.textWidth(l + " ", px, Hud2D.BOLD, 0.02f);
        }
        int used = 1;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String trial = line.isEmpty() ? word : line + " " + word;
            // A word that overflows starts a new line, unless the line is empty at the left edge.
            // In that case an over-wide word is kept whole instead of producing an empty line, but
            // after a lead it moves down to the next line.
            if (hud.textWidth(trial, px, Hud2D.REGULAR, 0.02f) > (x + w) - left
                    && (!line.isEmpty() || left > x)) {
                // The last allowed line ends in an ellipsis instead of dropping
                // the rest silently.
                if (used == lines) {
                    hud.text(line + " …", left, y, px, 0x2A3650, 1, Hud2D.REGULAR, 0.02f);
                    return y + lh;
                }
                hud.text(line.toString(), left, y, px, 0x2A3650, 1, Hud2D.REGULAR, 0.02f);
                y += lh;
                left = x; used++;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(trial);
            }
        }
        if (!line.isEmpty()) hud.text(line.toString(), left, y, px, 0x2A3650, 1, Hud2D.REGULAR, 0.02f);
        return y + lh;
    }

    /** A paragraph wrapped to the width, every line returned. */
    private List<String> lines(String text, float w, float px, int style) {
        List<String> rows = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.replace("**", "").split(" ")) {
            if (word.isEmpty()) continue;
            String trial = line.isEmpty() ? word : line + " " + word;
            // A single word wider than w still gets a row of its own rather than being split.
            if (!line.isEmpty() && hud.textWidth(trial, px, style, 0.02f) > w) {
                rows.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(trial);
            }
        }
        if (!line.isEmpty()) rows.add(line.toString());
        return rows;
    }

    // -----------------------------------------------------------------------
    //  Auth — login, registration and recovery
    // -----------------------------------------------------------------------

    /** The screen the fields were last set up for, or {@code null}. */
    private Model.Screen fieldsFor;

    private boolean auth(float s) {
        float y = title(s);
        float x = 66 * s, w = 400 * s, h = 52 * s, gap = 10 * s;

        // Playing offline needs an installed game.
        if (ui.button("offline", x, y, w, h, up("auth.offline"), LUi.OK, false,
                model.installed != null && !model.busy)) later(actions::playOffline);
        String offHint = L10n.t(model.installed != null ? "auth.offline_hint" : "auth.offline_none");
        hud.text(offHint, x + 6 * s, y + h + 8 * s,
                hud.fit(offHint, 13 * s, w - 12 * s, Hud2D.BOLD, 0.01f), 0xE8DCC4,
                1, Hud2D.BOLD, 0.01f);
        y += h + gap + 30 * s;
        if (ui.button("asettings", x, y, w, h, up("settings.title_short"),
                LUi.STEEL, false)) later(() -> {
            model.back = model.screen;
            go(Model.Screen.SETTINGS);
        });
        y += h + gap;
        if (ui.button("quit", x, y + gap, w, h * 0.85f, up("home.quit"), LUi.DANGER, false))
            later(actions::close);

        footer(s);

        Model.Screen screen = model.screen;
        boolean register = screen == Model.Screen.REGISTER;
        boolean forgot = screen == Model.Screen.FORGOT;

        // -- panel ------------------------------------------------------------
        float cw = 420 * s, cx = W - cw - 50 * s;
        int rows = register ? 4 : (forgot ? 1 : 2);
        float fieldH = 42 * s, rowH = 78 * s;
        // The panel height is the sum of its sections. For the login form: (78 + 2 * 78 + 34 + 30
        // + 56 + 48) * 0.85 = 341.7 px. Registration is 474.3 px, and recovery adds 56 units of
        // text but drops the remember row.
        float want = 78 * s + (forgot ? 56 * s : 0)
                + rows * rowH + (forgot ? 0 : 34 * s) + 30 * s + 56 * s + 48 * s;
        // Centred vertically, but never higher than the top margin.
        float cy = Math.max(52 * s, (H - want) / 2f + 6 * s);
        String heading = L10n.t(register ? "auth.register_title"
                : forgot ? "auth.forgot_title" : "auth.login_title");
        ui.panel(cx, cy, cw, want, heading);

        float fx = cx + 32 * s, fw = cw - 64 * s;
        float yy = cy + 78 * s + 22 * s;

        if (forgot) {
            // Up to three lines of explanation above the field.
            wrap(L10n.t("auth.forgot_text"), fx, cy + 76 * s, fw, 13.5f * s, 3,
                    0x4D5A70);
            yy += 56 * s;
        }

        // Each field is a drawn box with the pooled component parked inside it.
        List<JTextComponent> shown = new ArrayList<>();
        if (screen == Model.Screen.LOGIN) {
            placeField(login, "login", L10n.t("auth.login_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
            placeField(password, "password", L10n.t("auth.password_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
        } else if (register) {
            placeField(email, "email", L10n.t("auth.email_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
            placeField(name, "name", L10n.t("auth.name_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
            placeField(password, "password", L10n.t("auth.new_password_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
            placeField(repeat, "repeat", L10n.t("auth.repeat_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
        } else {
            placeField(email, "email", L10n.t("auth.email_hint"),
                    fx, yy, fw, fieldH, shown); yy += rowH;
        }

        // Any pooled component not on this screen goes away.
        for (JTextComponent f : fields) {
            // Fields shown on the previous screen but not this one are hidden. The visibility
            // check avoids a needless change on every frame.
            if (!shown.contains(f) && f.isVisible()) f.setVisible(false);
        }

        // First build of this screen: clear the password fields, prefill the
        // login and focus the first empty box.
        if (screenChanged(screen)) {
            // Passwords never carry over from one form screen to the next.
            password.setText("");
            repeat.setText("");
            if (screen == Model.Screen.LOGIN && login.getText().isEmpty()) login.setText(model.loginPrefill);
            // Focus is requested after this paint, once the field made visible in this frame can
            // take it. On the login form, a prefilled login sends focus straight to the password.
            SwingUtilities.invokeLater(
                    (screen == Model.Screen.LOGIN ? (login.getText().isEmpty() ? login : password) : email)::requestFocusInWindow);
        }

        // The remember row is pulled up by 20 units, into the last field row's spare space.
        yy += -20 * s;

        // -- remember me ------------------------------------------------------
        if (!forgot) {
            remember = ui.toggle("remember", fx - 12 * s, yy,
                    fw + 24 * s, 34 * s, L10n.t("auth.remember"), remember);
            yy += 34 * s;
        }

        // -- status -----------------------------------------------------------
        String status = model.busy ? L10n.t("auth.working")
                : !model.formError.isEmpty() ? model.formError : model.formInfo;
        if (!status.isEmpty()) {
            int sc = model.busy ? Hud2D.TEAL : (
                    !model.formError.isEmpty() ? LUi.DANGER : Hud2D.TEAL);
            // The recovery screen's confirmation is wrapped over two lines; every
            // other message is fitted to one.
            if (forgot && !model.formInfo.isEmpty() && !model.busy) {
                wrap(status, fx, yy + 4 * s, fw, 13 * s, 2, 0x1F6A70);
            } else {
                hud.text(status, fx, yy + 8 * s, hud.fit(status, 14 * s, fw, Hud2D.BOLD, 0.02f),
                        sc, 1, Hud2D.BOLD, 0.02f);
            }
        }
        yy += 30 * s;

        // -- submit -----------------------------------------------------------
        String cta = L10n.t(register ? "auth.register_button"
                : forgot ? "auth.forgot_button" : "auth.login_button");
        if (ui.button("submit", fx, yy, fw, 52 * s, cta, LUi.ACCENT, true,
                !model.busy)) later(this::submit);
        yy += 52 * s + 16 * s;

        // -- the links under it -----------------------------------------------
        float linkH = 28 * s;
        if (screen == Model.Screen.LOGIN) {
            String forgotS = up("auth.forgot_link"), regS = up("auth.to_register");
            // Each label keeps its own width, at most half the row.
            float half = (fw - 8 * s) / 2f;
            float fwid = Math.min(half, ui.smallWidth(forgotS, linkH));
            float rwid = Math.min(half, ui.smallWidth(regS, linkH));
            if (ui.small("toforgot", fx, yy, fwid, linkH,
                    forgotS, LUi.STEEL))
                later(() -> go(Model.Screen.FORGOT));
            // The registration link sits at the right edge.
            if (ui.small("toregister", fx + fw - rwid, yy, rwid, linkH,
                    regS, LUi.OK)) later(() -> go(Model.Screen.REGISTER));
        } else {
            String backS = up("auth.to_login");
            // Back to the login form, centred under the submit button.
            float bwid = ui.smallWidth(backS, linkH);
            if (ui.small("tologin", fx + (fw - bwid) / 2, yy, bwid, linkH,
                    backS, LUi.STEEL))
                later(() -> go(Model.Screen.LOGIN));
        }

        return true;
    }

    /** Whether {@code now} differs from the screen the fields were last set up
     *  for; records it as the current one. */
    private boolean screenChanged(Model.Screen now) {
        if (now == fieldsFor) return false;
        fieldsFor = now;
        return true;
    }

    private void placeField(JTextComponent field, String id, String label, float x, float y,
                            float w, float h, List<JTextComponent> shown) {
        // The drawn box shows the focus state; a click on it focuses the component.
        boolean focused = field.isFocusOwner();
        if (ui.field(id, x, y, w, h, label.toUpperCase(Locale.ROOT), focused))
            later(field::requestFocusInWindow);
        shown.add(field);
        // The font follows the box height; the bounds follow the box, including
        // the screen's entry offset.
        Font wanted = Field.font(h * 0.5f);
        // The font and bounds are set only on change, because each setter invalidates and repaints
        // the field. Running them on every paint would queue work every frame.
        if (!wanted.equals(field.getFont())) field.setFont(wanted);
        // The component is inset 8.5 px left and right and 1.7 px top and bottom, so it is centred
        // in the drawn box. It gets the same entry offset as the drawn screen, so it rides the
        // fade with its box. Example: h = 35.7 gives a height of round(35.7 - 3.4) = 32.
        int ix = Math.round(x + 8.5f), iy = Math.round(y + 1.7f + (1f - LUi.outCubic((ui.time - shownAt) / 0.3f)) * 16f * S),
                iw = Math.round(w - 17f), ih = Math.round(h - 3.4f);
        if (field.getX() != ix || field.getY() != iy || field.getWidth() != iw || field.getHeight() != ih) {
            field.setBounds(ix, iy, iw, ih);
        }
        if (!field.isVisible()) field.setVisible(true);
    }

    private void hideFields() {
        for (JTextComponent f : fields) {
            if (f.isVisible()) f.setVisible(false);
        }
        fieldsFor = null;
    }

    // -----------------------------------------------------------------------
    //  Settings — a panel over the veiled world
    // -----------------------------------------------------------------------

    private void settings(float s) {
        float x = 60 * s, y = 50 * s;
        float w = W - 120 * s, h = H - 72 * s;
        ui.panel(x, y, w, h, L10n.t("settings.title"));

        float cx = x + 36 * s, cw = w - 72 * s;

        float rowH = 40 * s;

        // -- language ---------------------------------------------------------
        float yy = y + 84 * s;
        ui.heading(L10n.t("settings.language").toUpperCase(Locale.ROOT), cx - 8 * s, yy, cw + 16 * s);
        yy += 24 * s;
        // The picker is labelled in both languages, so it can be read whichever
        // one is active.
        int cur = "de".equals(L10n.lang()) ? 0 : 1;
        int sel = ui.selector("lang", cx - 12 * s, yy, cw * 0.62f, rowH,
                "Sprache · Language", new String[] {"Deutsch", "English"}, cur);
        if (sel != cur) {
            // The language change runs after the frame, so this frame finishes with the old
            // strings.
            later(() -> actions.language(sel == 0 ? "de" : "en"));
        }
        yy += rowH + 18 * s;

        // -- game -------------------------------------------------------------
        ui.heading(L10n.t("settings.game_heading").toUpperCase(Locale.ROOT), cx - 8 * s, yy, cw + 16 * s);
        yy += 26 * s;
        row(L10n.t("settings.games_dir"), model.gamesDir, cx, yy, cw, s);
        float bh = 28 * s;
        String changeS = up("settings.change"), openS = up("settings.open");
        float cwid = ui.smallWidth(changeS, bh), owid = ui.smallWidth(openS, bh);
        if (ui.small("gdir", cx + cw - cwid, yy + 6 * s, cwid, bh,
                changeS, LUi.STEEL, !model.updating && !model.gameRunning)) {
            later(actions::changeGamesDir);
        }
        if (ui.small("gopen", cx + cw - cwid - 8 * s - owid, yy + 6 * s, owid, bh,
                openS, LUi.STEEL)) {
            later(actions::openGamesDir);
        }

        yy += rowH + 4 * s;
        String versions = model.versions.isEmpty() ? L10n.t("settings.none") : versionsLine();
        row(L10n.t("settings.versions"), versions, cx, yy, cw, s);
        String rbS = (model.previous != null
                ? L10n.t("settings.rollback", model.previous) : L10n.t("settings.no_rollback")).toUpperCase(Locale.ROOT);
        float rbw = ui.smallWidth(rbS, bh);
        if (ui.small("rollback", cx + cw - rbw, yy + 6 * s, rbw, bh,
                rbS, LUi.WARN,
                model.previous != null && !model.updating && !model.gameRunning))
            later(actions::rollback);

        yy += rowH + 6 * s;
        boolean keep = ui.toggle("keep", cx - 12 * s, yy, cw + 24 * s, rowH,
                L10n.t("settings.keep_open"), model.keepOpen);
        // The toggle is reported to the action rather than written to the model directly.
        if (keep != model.keepOpen) later(() -> actions.keepOpen(keep));

        // -- account ----------------------------------------------------------
        yy += rowH + 18 * s;
        ui.heading(L10n.t("settings.account").toUpperCase(Locale.ROOT), cx - 8 * s, yy, cw + 16 * s);
        yy += 26 * s;
        // The name as the label, the mail and session store as the muted detail.
        row(model.offline ? L10n.t("settings.offline") : model.name,
                model.offline ? "" : model.email
                        + (model.sessionStore.isEmpty() ? "" : "   ·   " + model.sessionStore),
                cx, yy, cw, s);
        String accountS = up(model.offline ? "home.login" : "home.logout");
        float awid = ui.smallWidth(accountS, bh);
        if (ui.small("acc", cx + cw - awid, yy + 6 * s, awid, bh,
                accountS, model.offline ? LUi.OK : LUi.STEEL))
            later(model.offline ? actions::showLogin : actions::logout);

        // -- footer -----------------------------------------------------------
        yy = y + h - 74 * s;
        if (ui.button("back", x + 26 * s, yy, 230 * s, 52 * s, up("settings.back"),
                LUi.ACCENT, true)) later(() -> go(model.back));
        String about = L10n.t("settings.about", model.launcherVersion, model.portal);
        hud.text(about, x + 280 * s, yy + 20 * s,
                hud.fit(about, 12.5f * s, w - 320 * s, Hud2D.BOLD, 0.02f), 0x4D5A70, 1, Hud2D.BOLD, 0.02f);
    }

    /** The translated text for {@code key}, in upper case. */
    private static String up(String key) {
        return L10n.t(key).toUpperCase(Locale.ROOT);
    }

    /** A label row: the label, and the muted detail one line below it. */
    private void row(String label, String detail, float x, float y, float w, float s) {
        hud.text(label, x, y + 4 * s,
                hud.fit(label, 16 * s, w * 0.60f, Hud2D.BOLD, 0.03f), 0xD9CFBD, 1, Hud2D.BOLD, 0.03f);
        if (!detail.isEmpty()) {
            hud.text(detail, x, y + 26 * s,
                    hud.fit(detail, 12.5f * s, w * 0.62f, Hud2D.BOLD, 0.02f), 0x4D5A70, 1, Hud2D.BOLD, 0.02f);
        }
    }

    private String versionsLine() {
        StringBuilder sb = new StringBuilder();
        for (String v : model.versions) {
            // The separator goes before every version but the first.
            if (!sb.isEmpty()) sb.append(",  ");
            sb.append(v);
            // The installed version is marked as active.
            if (v.equals(model.installed)) sb.append(" ").append(L10n.t("settings.active"));
        }
        return sb.toString();
    }

    // =========================================================================
    //  The input components – drawn by the canvas, focused and edited by Swing
    // =========================================================================

    /** A transparent text input placed over a drawn box. */
    static class Field extends JTextField {
        Field() { style(this); }

        /** Transparent, with a small side inset and the launcher's text, caret
         *  and selection colours. */
        static void style(JTextComponent field) {
            field.setOpaque(false);
            field.setBorder(new EmptyBorder(0, 4, 0, 4));
            field.setForeground(new Color(Hud2D.ink(LUi.TEXT)));
            field.setCaretColor(new Color(Hud2D.TEAL));
            field.setSelectionColor(new Color(Hud2D.GILT));
            field.setSelectedTextColor(new Color(Hud2D.INK));
        }

        /** The HUD's body font, sized for {@code em} relative to its glyph
         *  atlas' line height. */
        static Font font(float em) {
            Hud2D.Glyphs g = Hud2D.Glyphs.font(Hud2D.BOLD);
            Font f = g.font();
            // The point size scales em by 48 over the atlas line height. For example, em 17.85
            // with a line height of 60 gives 14.28.
            return f.deriveFont(48 * em / g.lineHeight);
        }

        /** Anti-aliased text with fractional metrics. */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // The hints are set before Swing paints the text, so they apply to it.
            super.paintComponent(g);
        }

    }

    /** A password input styled like {@link Field}, echoing bullets. */
    static final class Secret extends JPasswordField {
        Secret() {
            Field.style(this);
            // The echo character replaces every typed character on screen.
            setEchoChar('•');
        }

        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
        }
    }
}
