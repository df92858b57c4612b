/*
 * Shows a startup sequence as a GameLayer: first a prompt asking whether to enable sounds, then
 * three logos, each centered on a white screen. When the last logo's time is up, the layer
 * deactivates so runScene returns. update reads taps from the shared canvas and moves phase and
 * logo index forward by wall-clock time; render draws the current phase. loadLogos must run before
 * phase 2 renders, since logos starts with no entries.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends GameLayer {

    private int logoIndex = 0;
    private Sprite[] logos = new Sprite[3];

    /**
     * phaseStart at -1 means the phase 2 timer has not started yet.
     */
    private int phase = 1; // 1 == sound 2 == splash
    private long phaseStart = -1;
    private int phaseDuration = 2000;

    /**
     * Creates the canvas and makes it current before this layer runs.
     */
    public SplashScreen() {
        GameCanvas.getInstance();
    }

    public final void loadLogos() {
        for (int i = 0; i < logos.length; i++) {
            logos[i] = new Sprite(ResourceLoader.getInstance().load("logo" + (i + 1) + ".s"));
        }
    }

    public final void update() {

        if (phase == 1) {
            // Tap 0x200 (the left soft command) turns sound on, and 0x400 (the right) turns it
            // off. If both arrive in one frame, the second check wins and sound stays off.
            if ((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                FCNerds.soundOn = true;
                phase = 2;
            }
            if ((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0) {
                FCNerds.soundOn = false;
                phase = 2;
            }
        }

        if (phase == 2) {
            // The timer starts on the first phase 2 frame, so the first logo gets its full time
            // after the prompt.
            if (phaseStart == -1) {
                phaseStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - phaseStart > phaseDuration) {
                phaseStart = System.currentTimeMillis();
                logoIndex++;
                // The duration drops to 0 only past the last logo, so every logo, the last one
                // too, stays about 2 s.
                if (logoIndex == logos.length) {
                    phaseDuration = 0;
                }
                // When the index reaches the end, this check and the one above pass in the same
                // frame, so the layer stops at once.
                if (logoIndex >= logos.length) {
                    active = false;
                    phaseStart = -1;
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (phase == 2) {
            if (logoIndex < logos.length) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The centered pixel position is converted with toFixed before it is passed to
                // setPosition.
                logos[logoIndex].setPosition(
                        GameCanvas.toFixed((GameCanvas.screenWidth - logos[logoIndex].getWidth()) / 2),
                        GameCanvas.toFixed((GameCanvas.screenHeight - logos[logoIndex].getHeight()) / 2));
                logos[logoIndex].render(g);
            }
        } else if (phase == 1) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            String txt = Strings.get("SoundsEnabledText");
            g.setColor(0, 0, 0);
            // The prompt is centered, and the yes and no labels sit 5 pixels in from the
            // bottom-left and bottom-right corners.
            g.drawString(txt, (GameCanvas.screenWidth - g.getFont().stringWidth(txt)) / 2,
                    (GameCanvas.screenHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txt = Strings.get("SoundsEnabledYes");
            g.setColor(0, 0, 0);
            g.drawString(txt, 5, GameCanvas.screenHeight - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            txt = Strings.get("SoundsEnabledNo");
            g.setColor(0, 0, 0);
            g.drawString(txt, GameCanvas.screenWidth - (g.getFont().stringWidth(txt) + 5),
                    GameCanvas.screenHeight - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
