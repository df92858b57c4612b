/*
 * Runs the game's frame loop and its display. runScene repeatedly takes a key snapshot, updates
 * the active GameLayer and waits for paint. paint renders that layer into a static off-screen
 * image through a centered, clipped viewport and then copies the image to the screen. Key events
 * and soft-key commands are folded into bit flags under the object lock, and updateKeys turns them
 * into per-frame held and tapped sets. getInstance creates the single instance and makes it
 * current on the display. Helpers cover fonts, 8.8 fixed-point camera conversion, a loading bar,
 * word wrapping and error alerts.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements CommandListener {

    /**
     * Both soft commands have a blank label; commandAction turns them into synthetic presses of
     * key codes -6 and -7.
     */
    private Command leftCommand = new Command(" ", Command.SCREEN, 1);
    private Command rightCommand = new Command(" ", Command.SCREEN, 0);
    /**
     * Viewport as x, y, width, height; paint centers it in the buffer and clips all layer drawing
     * to it.
     */
    final int[] viewport = { 0, 0, 0, 0 };
    static final int[] bounds = { 0, 0, 0, 0 };

    public static int screenWidth, screenHeight;
    int centerX = 0;
    int barX = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Fill color paint uses when no screen is running.
     */
    int clearColor = 0x00FFFFFF;
    /**
     * Loading-bar percentage; paint draws the bar only while it is above zero, so the initial -1
     * hides it.
     */
    private int progress = -1;
    private String message = null;

    /* singleton */
    private static GameCanvas instance = null;

    /* currently active screen */
    private GameLayer screen = null;

    // KEYS
    private int keyDownState = 0;
    /**
     * keyDownState collects presses, keyUpState holds releases waiting to clear a down bit, and
     * keyTapState holds releases seen since the last frame. All three change only in synchronized
     * methods, because key events arrive outside the game loop.
     */
    private int keyUpState = 0;
    private int keyTapState = 0;
    /**
     * Snapshots taken by updateKeys once per frame and read by the layers through getHeldKeys and
     * getTappedKeys.
     */
    private int heldKeys, tappedKeys;

    /* set if the screen should do a full repaint (used for slow updates) */
    private boolean needsRepaint = false;
    /**
     * reset sets this so the next paint blacks out the border around a smaller viewport; paint
     * clears it only when such a border exists.
     */
    boolean clearPending = true;

    /* frequently used fonts */
    private Font fonts[] = {
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };

    /**
     * Static, so every instance shares the one screen-sized image made by the first constructor.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;

    /**
     * Creates the canvas and its shared off-screen buffer
     */
    public GameCanvas() {
        // Set up the command listener
        this.setCommandListener(this);
        this.addCommand(leftCommand);
        this.addCommand(rightCommand);

        screenWidth = getWidth();
        screenHeight = getHeight();
        if (buffer == null) {
            // Create a mutable image buffer which we'll render to
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Returns a reference to the GameCanvas object
     */
    static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
            // The display may not switch to the canvas at once, so the loop yields until the
            // display reports it as current, and only then does reset set up the viewport.
            Display dpy = Display.getDisplay(FCNerds.instance);
            dpy.setCurrent(instance);
            while (dpy.getCurrent() != instance) {
                Thread.yield();
            }
            instance.reset();
        }
        return instance;
    }

    /* pause the match when the canvas is hidden (pop up etc.) */
    protected final void hideNotify() {
        MatchScreen.paused = true;
    }

    /*
     * Runs the screen 'scr' until it is stopped, or another screen is
     * activated..
     */
    final void runScene(GameLayer scr) {
        // The previous screen is saved and restored afterward, so a scene started from inside
        // another scene's update hands control back to the outer one when it stops.
        GameLayer old = screen;
        screen = scr;
        scr.active = true;

        while (scr.active) {
            // Update held and tapped keys...
            this.updateKeys();
            // ...then update the screen and request a redraw
            scr.update();
            requestRepaint(true);

            try {
                Thread.sleep(60L);
            } catch (InterruptedException ex) {
            }
            // paint clears needsRepaint after drawing, so this wait keeps at most one frame in
            // flight; a frame takes the 60 ms sleep plus the paint time.
            while (needsRepaint)
                Thread.yield();
        }

        screen = old;
    }

    /* A handy shortcut */
    final void applyFont(Graphics g, int id) {
        // id indexes fonts: 0 is small plain, 1 medium bold, 2 large bold, all monospace; any
        // other id throws.
        g.setFont(fonts[id]);
    }

    final int measureWidth(String s, int id) {
        return fonts[id].stringWidth(s);
    }

    final int fontHeight(int id) {
        return fonts[id].getHeight();
    }

    /* Sets the current progress of the loading meter on the loading screen */
    final void setProgress(int p, boolean flush) {
        // A repaint is requested only when the value changes and flush is set. It passes false, so
        // paint draws the bar over the current buffer without rendering the layer.
        if (progress != p) {
            progress = p;
            if (flush)
                requestRepaint(false);
        }
    }

    final int getProgress() {
        return progress;
    }

    /* resets the camera/viewport */
    final void reset() {
        // Restores a full-screen viewport with the bar at the left edge and zeroes the camera.
        // Every pending key state is dropped, so input from before the reset cannot reach the next
        // scene.
        barX = viewport[0] = viewport[1] = 0;
        viewport[2] = viewWidth = screenWidth;
        viewport[3] = viewHeight = screenHeight;
        centerX = viewWidth / 2;
        cameraX = cameraY = 0;
        clearPending = true;

        keyDownState = keyUpState = keyTapState = heldKeys = tappedKeys = 0;
    }

    /* maps raw key codes (negative device key codes and the number pad) to key flags */
    private static int keyToFlag(int key) {
        // Unmapped codes yield 0, which leaves every key state unchanged. A negative code and a
        // number-pad key can share a flag: pressing 5 and the code -5 both set 0x100.
        int flag = 0;
        switch (key) {
            case -7:
                flag = 0x400;
                break;

            case -6:
                flag = 0x200;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                flag = 0x100;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                flag = 0x20;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                flag = 0x4;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                flag = 0x40;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                flag = 0x2;
                break;

            case Canvas.KEY_NUM1:
                flag = 0x800;
                break;

            case Canvas.KEY_NUM3:
                flag = 0x2000;
                break;

            case Canvas.KEY_NUM7:
                flag = 0x1000;
                break;

            case Canvas.KEY_NUM9:
                flag = 0x4000;
                break;

            default:
        }

        return flag;
    }

    /* Invoked when a key is released. */
    protected final synchronized void keyReleased(int key) {
        // Only a key recorded as down is released. The release is queued, not applied, so a press
        // and release within one frame is still seen as held for that frame and also as tapped.
        int flag = keyToFlag(key);
        if ((flag & keyDownState) != 0) {
            keyUpState |= flag;
            keyTapState |= flag;
        }
    }

    /* Invoked when a key is pressed. */
    protected final synchronized void keyPressed(int key) {
        int flag = keyToFlag(key);
        keyDownState |= flag;

        // A new press cancels a release still waiting for updateKeys, so the key stays down.
        if ((keyUpState & flag) != 0)
            keyUpState &= ~flag;
    }

    final int getHeldKeys() {
        return heldKeys;
    }

    final int getTappedKeys() {
        return tappedKeys;
    }

    /*
     * Releases keys scheduled to be released before the next update
     */

    private synchronized void updateKeys() {
        // Example: pressing and releasing 5 between frames leaves down, up and tap all at 0x100.
        // This frame then reports held 0x100 and tapped 0x100, and afterwards down drops to 0.
        heldKeys = keyDownState;
        tappedKeys = keyTapState;

        keyDownState &= ~keyUpState;

        keyUpState = keyTapState = 0;
    }

    /* 8.8 fixed point */
    static int fromFixed(int fpvalue) {
        // Arithmetic shift, so negative values round toward minus infinity: fromFixed(768) is 3
        // and fromFixed(-1) is -1.
        return (fpvalue >> 8);
    }

    /**
     * toFixed(3) is 768; values needing more than 23 bits overflow.
     */
    static int toFixed(int intvalue) {
        return (intvalue << 8);
    }

    /* converts a fixed point worldpos to screenpos */
    final int toCameraX(int x) {
        // Example: x = toFixed(100) with cameraX 40 gives screen column 60.
        return fromFixed(x) - cameraX;
    }

    final int toCameraY(int y) {
        return fromFixed(y) - cameraY;
    }

    /*
     * Requests a repaint. 'redraw' specifies, if the screen should execute
     * render() on the active scene.
     */
    private void requestRepaint(boolean redraw) {
        // repaint only schedules paint; needsRepaint tells that paint whether to render the layer.
        needsRepaint = redraw;
        repaint();
    }

    /*
     * Invoked when rendercall is required. Renders the game display on a
     * centered viewport - leaving out black borders.
     */

    public final void paint(Graphics g) {
        try {
            // Undoes the previous frame's translation, so the offsets below start from the buffer
            // origin.
            bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());

            int height = getHeight() + 1;
            int width = getWidth() + 1;
            // The +1 rounds odd leftovers up. With a 176 pixel screen and a 170 pixel viewport,
            // the offset is (177 - 170) / 2 = 3; equal sizes give 0.
            int ofTop = (height - viewport[3]) / 2;
            int ofLeft = (width - viewport[2]) / 2;

            // Clear screen to black if required
            if (clearPending && (ofTop > 0 || ofLeft > 0)) {
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(0, 0, width, height);
                bufferGraphics.fillRect(0, 0, width, height);
                clearPending = false;
            }

            bufferGraphics.translate(ofLeft, ofTop);
            // The clip is set after translating, so anything the layer draws outside its viewport
            // cannot touch the border.
            bufferGraphics.setClip(viewport[0], viewport[1], viewport[2],
                    viewport[3]);

            // Without a redraw request the buffer keeps the previous frame, and only the loading
            // bar is drawn over it.
            if (needsRepaint) {
                if (screen != null) {
                    screen.render(bufferGraphics);
                } else {
                    bufferGraphics.setColor(clearColor);
                    bufferGraphics.fillRect(viewport[0], viewport[1],
                            viewport[2], viewport[3]);
                    bufferGraphics.setColor(0x808080);
                }
            }

            // The bar sits 20 pixels above the viewport bottom, and its fill is 14 pixels narrower
            // than the span from barX. Example: viewWidth 176, barX 0 and progress 50 give pw =
            // 162 * 50 / 100 = 81.
            if (progress > 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(viewport[0], viewport[1], viewport[2],
                        viewport[3]);
                bufferGraphics.drawRect(barX + 5, viewHeight - 20,
                        (viewWidth - barX) - 11, 11);

                int pw = ((viewWidth - barX) - 14) * progress / 100;

                bufferGraphics.fillRect(barX + 7, viewHeight - 18, pw, 8);

                if (message != null) {
                    drawText(bufferGraphics, 0, message, centerX, viewHeight
                            - 22 - fontHeight(0), Graphics.TOP
                            | Graphics.HCENTER);
                }

            }
        } catch (Exception ex) {
            // showError blocks this call for 10 seconds.
            showError(ex.toString());
        }

        // Clearing the flag here lets runScene start the next frame, even after a failed render.
        needsRepaint = false;
        // The whole buffer is copied at the origin, because the centering is already drawn inside
        // it.
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A shadow of -1 means no shadow. Otherwise the text is drawn one pixel down and right in the
     * shadow color, then the color is restored and the text is drawn on top.
     */
    final void drawShadowedText(Graphics g, int font, String s, int x, int y,
            int a, int shadow) {
        applyFont(g, font);

        if (shadow != -1) {
            int c = g.getColor();
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, a);
            g.setColor(c);
        }
        g.drawString(s, x, y, a);
    }

    private void drawText(Graphics g, int font, String s, int x, int y, int a) {
        applyFont(g, font);
        g.drawString(s, x, y, a);
    }

    /**
     * Cuts end back to earlier spaces until s[start, end) fits width. If it is still too wide and
     * no space lies after start, it returns the shortened end anyway, so one long word overflows.
     * A result below the given end is the index of a space the caller skips.
     */
    private static int fitLine(String s, int start, int end, int width, Font f) {
        int i;
        while (f.substringWidth(s, start, end - start) > width) {
            if ((i = s.lastIndexOf(' ', end - 1)) > start) {
                end = i;
            } else {
                break;
            }
        }

        return end;
    }

    /**
     * Must split exactly as wrapText does, since its count sizes that method's array. Example: "ab
     * cd" where only "ab" fits gives 2 lines; an empty string gives 1, and a trailing newline adds
     * an empty last line.
     */
    private int countLines(String s, int font, int width) {
        int lines = 0;
        int i, j, k, n;

        n = s.length();
        i = -1;
        do {
            j = i + 1;

            i = s.indexOf('\n', j);
            if (i == -1) {
                i = n;
            }
            while ((k = fitLine(s, j, i, width, fonts[font])) < i) {
                j = k + 1;
                ++lines;
            }
            ++lines;
        } while (i < n);

        return lines;
    }

    /**
     * Each newline starts a new line, and the space at each wrap point is dropped; the lines are
     * substrings without separators.
     */
    final String[] wrapText(String s, int font, int width) {
        int lineCount = countLines(s, font, width);
        String l[] = new String[lineCount];

        int i, j, k, n;

        n = s.length();
        i = -1;
        lineCount = 0;
        do {
            j = i + 1;

            i = s.indexOf('\n', j);
            if (i == -1) {
                i = n;
            }
            while ((k = fitLine(s, j, i, width, fonts[font])) < i) {
                l[lineCount++] = s.substring(j, k);
                j = k + 1;
            }
            l[lineCount++] = s.substring(j, i);
        } while (i < n);

        return l;
    }

    static void showError(String error) {
        // The alert has no title or image. Its FOREVER timeout keeps it up until dismissed, and
        // then the display returns to what was current before.
        Alert newAlert = new Alert(null, error, null, AlertType.ERROR);
        newAlert.setTimeout(Alert.FOREVER);
        Display.getDisplay(FCNerds.instance).setCurrent(newAlert,
                Display.getDisplay(FCNerds.instance).getCurrent());

        // block for a small amount of time
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ie) {
        }
    }

    public final synchronized void commandAction(Command c, Displayable s) {
        // Each soft command becomes an immediate press and release, so it shows up as a tap on the
        // next frame: the right command as 0x400, the left as 0x200.
        if (c == rightCommand) {
            keyPressed(-7);
            keyReleased(-7);
        } else if (c == leftCommand) {
            keyPressed(-6);
            keyReleased(-6);
        }
    }
}
