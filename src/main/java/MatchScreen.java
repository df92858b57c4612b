/*
 * A common base for the three mini-games. It draws the sky and grass backdrop, runs the pause menu
 * and the scrolling info box, and paints the score, victory balls, bonus animation and game-over
 * sprite over a sub-game. loadAssets fills the static sprite tables first, then builds the
 * sub-game chosen by FCNerds.selectedGame, loads it and passes it to GameCanvas.runScene. A
 * sub-game calls super.update for pause and info input, checks isInputHeld to freeze its own
 * logic, calls render for the backdrop and calls paint last for the overlays. Most state is
 * static, so the base and the running sub-game share gameOver, infoShown, paused and matchScore,
 * while the pauseTime and infoTime timestamps drive the open and close animations of the boxes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MatchScreen extends GameLayer {

    /**
     * Advanced in HandlingScreen.render; paint steps the bonus ball on paints where it is 1 modulo
     * 4.
     */
    public static int frameCount;
    int unusedFirst;
    int cameraOffsetX;
    int cameraOffsetY;
    int unusedFourth;
    int unusedFifth;
    int unusedSixth;
    int unusedSeventh;
    int unusedEighth;
    int unusedNinth;
    static int unusedTotal;

    /**
     * Set by a sub-game when its match ends; paint then shows gameOverSprite and the OK label.
     */
    static boolean gameOver;
    static Sprite gameOverSprite;

    /**
     * Info text scroll in pixels. update changes it by scrollVelocity, which stays within -8..8,
     * and paint clamps it to the text height.
     */
    private int scrollOffset;

    /**
     * Lines hidden by the info box, in thousandths; paint recomputes it every frame and shows the
     * arrows only when it reaches 1000.
     */
    private int scrollLimit;

    private int scrollVelocity;

    /**
     * bannerY and bounceOffset are in thousandths of a pixel and move by bounceSpeed in opposite
     * directions to bob the two scroll arrows.
     */
    private int bannerY;

    private int bounceOffset;

    private int bounceSpeed;
    private int bounceLimit;

    private static Sprite arrowSprite;
    /**
     * The bonus ball animation: while bonusActive, bonusIndex walks through ballSprites and
     * bonusFrame through their frames.
     */
    private static boolean bonusActive;
    private static int bonusIndex;
    private static int bonusFrame;

    public static boolean paused;
    /**
     * The time the pause box opened, or 499 ms after the moment it closed; paint and isInputHeld
     * time the animation from it.
     */
    private static long pauseTime;
    private static String pauseTitle;
    private static String[] pauseItems;
    static int pauseSelection;

    /**
     * True while the info box is up; setInfoShown changes it together with infoTime.
     */
    protected static boolean infoShown;
    private static long infoTime;
    private static String[] infoLines;
      public static int matchScore;

      public MatchScreen() {
          scrollOffset = 0;
          scrollLimit = 0;
          scrollVelocity = 0;
          // Scroll starts at the top, and the arrow bob starts with bannerY 2500 and a step of 600
          // thousandths, turning at bounceLimit 999.
          bannerY = 2500;
          bounceOffset = 0;
          bounceSpeed = 600;
          bounceLimit = 999;
      }

      protected final void endMatch() {
          // Clears active and asks SaveData.rankOf for the rank of matchScore in the selected
          // game. A non-zero rank is stored as MainMenu.highlight and switches the menu into name
          // entry, while 0 only ends the match.
          super.active = false;
          if ((MainMenu.highlight = SaveData.rankOf(FCNerds.selectedGame, matchScore)) != 0) {
              MainMenu.enteringName = true;
              MainMenu.state = 16;
              MainMenu.screenMask = 16;
              MainMenu.slideX = 256;
              MainMenu.slideY = 0;
          }
      }

    /**
     * Closing the info box while it is shown sets infoTime 499 ms in the future, which gives
     * paint its closing animation. Opening it starts the opening animation from now.
     */
    protected static void setInfoShown(boolean shown) {
        // The branch tests the old value, not shown. Opening from hidden starts at the current
        // time, while any call made while shown, even setInfoShown(true), schedules a close 499 ms
        // ahead.
        if (!infoShown) {
            infoTime = System.currentTimeMillis();
        } else {
            infoTime = System.currentTimeMillis() + 499L;
        }
        infoShown = shown;
    }

    protected final void setMatchScore(int score) {
        matchScore = score;
    }

    protected final void trackVictory(int count) {
        // A count that drops below the previous one, for example 3 followed by 0, starts the bonus
        // ball animation in paint.
        if (this.victoryCount > count) {
            bonusActive = true;
        }
        this.victoryCount = count;
    }

    public void loadAssets() {
        paused = false;
        try {
            // A failed pak load is only printed, and the sprite loads after it still run.
            ResourceLoader.getInstance().loadPak("/res/res.pak", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gradientSprite = new Sprite(ResourceLoader.getInstance().load("gradient.s"));
        try {
            ResourceLoader.getInstance().loadPak("/res/game.pak", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads ball1.s to ball5.s and ballshadow01.s to ballshadow05.s; the count comes from the
        // array sizes set in the static initialiser.
        for (int idx = 0; idx < ballSprites.length; idx++) {
            ballSprites[idx] = new Sprite(ResourceLoader.getInstance().load("ball" + (idx + 1) + ".s"));
            ballShadowSprites[idx] = new Sprite(ResourceLoader.getInstance().load("ballshadow0" + (idx + 1) + ".s"));
        }
        arrowSprite = new Sprite(ResourceLoader.getInstance().load("infoarrows.s"));
        gameOverSprite = new Sprite(ResourceLoader.getInstance().load("gameover.s"));
        pauseTitle = Strings.get("PauseText");
        pauseItems = new String[2];
        pauseItems[0] = Strings.get("PauseBack");
        pauseItems[1] = Strings.get("PauseExit");
        shadowSprites[0] = new Sprite(ResourceLoader.getInstance().load("smallshadow.s"));
        shadowSprites[1] = new Sprite(ResourceLoader.getInstance().load("bigshadow.s"));
        overlaySprite = new Sprite(ResourceLoader.getInstance().load("overlay.s"));
        // Loads the shared sprites first, then creates, loads and runs the sub-game that
        // FCNerds.selectedGame names (0, 1 or 2).
        setMatchScore(0);
        // infoLines is wrapped to two thirds of the screen width before the sub-game's loadAssets
        // runs, since that can open the info box. Other selectedGame values start no sub-game.
        if (FCNerds.selectedGame == 0) {
            paused = false;
            infoLines = GameCanvas.getInstance().wrapText(Strings.get("GamePenaltyInfo"), 0, GameCanvas.screenWidth * 2 / 3);
            penaltyScreen = new PenaltyKickScreen();
            penaltyScreen.loadAssets();
            GameCanvas.getInstance().runScene(penaltyScreen);
        }
        if (FCNerds.selectedGame == 2) {
            paused = false;
            infoLines = GameCanvas.getInstance().wrapText(Strings.get("GameTackleInfo"), 0, GameCanvas.screenWidth * 2 / 3);
            gameScreen = new GameScreen();
            gameScreen.loadAssets();
            GameCanvas.getInstance().runScene(gameScreen);
        }
        if (FCNerds.selectedGame == 1) {
            paused = false;
            infoLines = GameCanvas.getInstance().wrapText(Strings.get("GameHandlingInfo"), 0, GameCanvas.screenWidth * 2 / 3);
            handlingScreen = new HandlingScreen();
            handlingScreen.loadAssets();
            GameCanvas.getInstance().runScene(handlingScreen);
        }
    }

    public void update() {
        int tapped = GameCanvas.getInstance().getTappedKeys();
        int held = GameCanvas.getInstance().getHeldKeys();
        if (infoShown) {
            // While the info box is up, holding bit 2 or 64 speeds the scroll by 1 per tick, up to
            // 8 pixels per tick; with neither held, the speed eases back to 0 by one step per
            // tick.
            if ((held & 2) != 0) {
                this.scrollVelocity--;
                if (this.scrollVelocity < -8) {
                    this.scrollVelocity = -8;
                }
                this.scrollOffset += this.scrollVelocity;
            } else if ((held & 64) != 0) {
                this.scrollVelocity++;
                if (this.scrollVelocity > 8) {
                    this.scrollVelocity = 8;
                }
                this.scrollOffset += this.scrollVelocity;
            } else {
                if (this.scrollVelocity > 0) {
                    this.scrollVelocity--;
                } else if (this.scrollVelocity < 0) {
                    this.scrollVelocity++;
                }
                this.scrollOffset += this.scrollVelocity;
            }
        }
        if (paused) {
            // Each tap moves the selection one item, and it stays within 0..pauseItems.length - 1.
            if ((tapped & 2) != 0 && pauseSelection > 0) {
                pauseSelection--;
            }
            if ((tapped & 64) != 0 && pauseSelection < pauseItems.length - 1) {
                pauseSelection++;
            }
            // Item 0 resumes with pauseTime 499 ms ahead, so paint shrinks the box while
            // isInputHeld keeps the game frozen; item 1 clears active.
            if (((tapped & 512) != 0) || ((tapped & 256) != 0)) {
                if (pauseSelection == 0) {
                    paused = false;
                    pauseTime = System.currentTimeMillis() + 499L;
                }
                if (pauseSelection == 1) {
                    super.active = false;
                }
            }
        }
        // Bit 1024 toggles pause. Opening resets the selection, and the return skips the resume
        // lines below so the same tap does not close the box again.
        if ((tapped & 1024) != 0) {
            if (!paused) {
                paused = true;
                pauseTime = System.currentTimeMillis();
                pauseSelection = 0;
                return;
            }
            paused = false;
            pauseTime = System.currentTimeMillis() + 499L;
        }
    }

    public void render(Graphics g) {
        g.setColor(68, 166, 252);
        // Sky fills from one screen height above the top down to mid-screen, and grass from
        // mid-screen down, both offset by the camera. The tiled gradient goes on top, placed in
        // GameCanvas.toFixed units at x -screenWidth and centred vertically.
        g.fillRect(0, (-GameCanvas.screenHeight) - GameCanvas.getInstance().cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight + (GameCanvas.screenHeight / 2));
        g.setColor(115, 178, 22);
        g.fillRect(0, (GameCanvas.screenHeight / 2) - GameCanvas.getInstance().cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight + (GameCanvas.screenHeight / 2));
        MatchScreen.gradientSprite.tiled = true;
        MatchScreen.gradientSprite.setPosition(GameCanvas.toFixed(-GameCanvas.screenWidth), GameCanvas.toFixed((GameCanvas.screenHeight - MatchScreen.gradientSprite.getHeight()) / 2));
        MatchScreen.gradientSprite.render(g);
    }

    protected static boolean isInputHeld() {
        // The 499 ms after resuming also counts as held. Resuming at 1000 sets pauseTime to 1499:
        // at 1200 the difference of -299 is inside (-500, 0), and at 1499 it is 0, so play
        // continues.
        return infoShown || paused || (System.currentTimeMillis() - pauseTime > -500L && System.currentTimeMillis() - pauseTime < 0L);
    }

    public static void drawTitle(final Graphics graphics) {
        // Draws the OK soft-key label at the bottom left; paint calls it under the game-over
        // sprite.
        final String okLabel = MainMenu.okLabel;
        final int height = graphics.getFont().getHeight();
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.drawString(okLabel, 2, GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(final Graphics graphics) {
        // The overlay pass a sub-game calls after its own drawing: score, victory balls, bonus
        // ball, game-over sprite, then the pause box or the info box.
        final String scoreText = "" + MatchScreen.matchScore;
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        final int stringWidth = graphics.getFont().stringWidth(scoreText);
        graphics.setColor(255, 255, 255);
        graphics.drawString(scoreText, GameCanvas.screenWidth - stringWidth, 2, Graphics.TOP | Graphics.LEFT);
        // One ball per victory, spaced by the width of ballSprites[0] plus 2 pixels, starting at x
        // 2.
        for (int i = 0; i < this.victoryCount; ++i) {
            MatchScreen.ballSprites[0].frameIndex = 0;
            MatchScreen.ballSprites[0].drawFrame(graphics, i * (MatchScreen.ballSprites[0].getWidth() + 2) + 2, 2);
        }
        if (MatchScreen.bonusActive) {
            // The bonus ball is drawn centred on the slot after the last victory ball. Once
            // bonusIndex passes the last of the five sprites, the animation resets and stops.
            if (MatchScreen.frameCount % 4 == 1) {
                ++MatchScreen.bonusIndex;
            }
            if (MatchScreen.bonusIndex < MatchScreen.ballSprites.length) {
                ++MatchScreen.bonusFrame;
                if (MatchScreen.bonusFrame > MatchScreen.ballSprites[0].getFrameCount() - 1) {
                    MatchScreen.bonusFrame = 0;
                }
                MatchScreen.ballSprites[MatchScreen.bonusIndex].frameIndex = MatchScreen.bonusFrame;
                MatchScreen.ballSprites[MatchScreen.bonusIndex].drawFrame(graphics, this.victoryCount * (MatchScreen.ballSprites[0].getWidth() + 2) + 2 + (MatchScreen.ballSprites[0].getWidth() - MatchScreen.ballSprites[MatchScreen.bonusIndex].getWidth()) / 2, 2 + (MatchScreen.ballSprites[0].getHeight() - MatchScreen.ballSprites[MatchScreen.bonusIndex].getHeight()) / 2);
            } else {
                MatchScreen.bonusActive = false;
                MatchScreen.bonusFrame = 0;
                MatchScreen.bonusIndex = 0;
            }
        }
        if (MatchScreen.gameOver) {
            MatchScreen.gameOverSprite.drawFrame(graphics, (GameCanvas.screenWidth - MatchScreen.gameOverSprite.getWidth()) / 2, (GameCanvas.screenHeight - MatchScreen.gameOverSprite.getHeight()) / 2);
            drawTitle(graphics);
        }
        // The pause box is drawn when the info box is hidden and the game is paused or within the
        // 500 ms closing window.
        if (!MatchScreen.infoShown && (MatchScreen.paused || (System.currentTimeMillis() - MatchScreen.pauseTime > -500L && System.currentTimeMillis() - MatchScreen.pauseTime < 0L))) {
            drawOverlay(graphics);
            // the pause box grows from 0 to full height over 256 ms
            int fade;
            // Closing starts 499 ms away from pauseTime, so the box stays full height until the
            // last 256 ms and then shrinks to nothing.
            if ((fade = (int) Math.abs(System.currentTimeMillis() - MatchScreen.pauseTime)) > 256) {
                fade = 256;
            }
            if (fade < 0) {
                fade = 0;
            }
            final int boxWidth = GameCanvas.screenWidth / 2;
            // Height scales linearly with fade: with a 12-pixel font and 2 items, (8 + 48) * 128
            // >> 8 gives 28 pixels at half fade.
            final int boxHeight = (8 + graphics.getFont().getHeight() * (MatchScreen.pauseItems.length + 2)) * fade >> 8;
            final int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            final int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            if (MatchScreen.paused) {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                final String selectLabel = MainMenu.selectLabel;
                final int height = graphics.getFont().getHeight();
                // Each soft-key label is drawn four times in black, one pixel off in each
                // direction, then in white on top to give an outline.
                graphics.setColor(0, 0, 0);
                graphics.drawString(selectLabel, 1, GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(selectLabel, 3, GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(selectLabel, 2, -1 + GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(selectLabel, 2, 1 + GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.drawString(selectLabel, 2, GameCanvas.screenHeight - height, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                final String backLabel = MainMenu.backLabel;
                final int backWidth = graphics.getFont().stringWidth(backLabel);
                final int backHeight = graphics.getFont().getHeight();
                graphics.setColor(0, 0, 0);
                graphics.drawString(backLabel, -1 + GameCanvas.screenWidth - backWidth, GameCanvas.screenHeight - backHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(backLabel, 1 + GameCanvas.screenWidth - backWidth, GameCanvas.screenHeight - backHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(backLabel, GameCanvas.screenWidth - backWidth, -1 + GameCanvas.screenHeight - backHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(backLabel, GameCanvas.screenWidth - backWidth, 1 + GameCanvas.screenHeight - backHeight, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.drawString(backLabel, GameCanvas.screenWidth - backWidth, GameCanvas.screenHeight - backHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Clipping to the box hides the title and items while the box is still short.
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(32, 95, 151);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(MatchScreen.pauseTitle, boxX + (boxWidth - graphics.getFont().stringWidth(MatchScreen.pauseTitle)) / 2, boxY + 5, Graphics.TOP | Graphics.LEFT);
            for (int item = 0; item < MatchScreen.pauseItems.length; ++item) {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The selected item is bold white; the others are plain grey.
                if (MatchScreen.pauseSelection == item) {
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                if (MatchScreen.pauseSelection == item) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(180, 180, 180);
                }
                graphics.drawString(MatchScreen.pauseItems[item], boxX + (boxWidth - graphics.getFont().stringWidth(MatchScreen.pauseItems[item])) / 2, boxY + 4 + graphics.getFont().getHeight() * (item + 2), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The info box stays on screen while it is shown and for 500 ms after it closes, because
        // closing sets infoTime 499 ms ahead.
        if (MatchScreen.infoShown || (System.currentTimeMillis() - MatchScreen.infoTime > -500L && System.currentTimeMillis() - MatchScreen.infoTime < 0L)) {
            drawOverlay(graphics);
            int fade;
            // Same fade as the pause box, measured from infoTime.
            if ((fade = (int) Math.abs(System.currentTimeMillis() - MatchScreen.infoTime)) > 256) {
                fade = 256;
            }
            if (fade < 0) {
                fade = 0;
            }
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            final String okLabel = MainMenu.okLabel;
            final int okHeight = graphics.getFont().getHeight();
            // The info box is three quarters of the screen wide. Its height grows with fade and is
            // capped at screen height minus three font heights, which leaves 1.5 font heights
            // above and below, where the OK label sits.
            final int boxWidth = GameCanvas.screenWidth - GameCanvas.screenWidth / 4;
            int boxHeight;
            if ((boxHeight = (8 + graphics.getFont().getHeight() * (MatchScreen.infoLines.length + 2)) * fade >> 8) > GameCanvas.screenHeight - okHeight * 3) {
                boxHeight = GameCanvas.screenHeight - okHeight * 3;
            }
            final int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            final int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            graphics.setColor(0, 0, 0);
            graphics.drawString(okLabel, 3, GameCanvas.screenHeight - okHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(okLabel, 1, GameCanvas.screenHeight - okHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(okLabel, 2, GameCanvas.screenHeight - okHeight - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(okLabel, 2, GameCanvas.screenHeight - okHeight + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            graphics.drawString(okLabel, 2, GameCanvas.screenHeight - okHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(32, 95, 151);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Hidden-line estimate: 10 lines with a 12-pixel font give 10 * 14 / 12 = 11, and a
            // 120-pixel box holds 10, so 1 line is hidden, scrollLimit is 1000 and the arrows
            // appear.
            final int hiddenLines = MatchScreen.infoLines.length * (graphics.getFont().getHeight() + 2) / graphics.getFont().getHeight() - boxHeight / graphics.getFont().getHeight();
            this.scrollLimit = hiddenLines * 1000;
            // Text is clipped to the box minus one font height at the top and at the bottom.
            graphics.setClip(boxX, boxY + graphics.getFont().getHeight(), boxWidth, boxHeight - graphics.getFont().getHeight() * 2);
            // Scroll is clamped to 0..(lines × height − text area); 10 lines of 12 pixels in a
            // 120-pixel box give 120 − 96 = 24. The upper clamp runs second, so text shorter than
            // the area leaves a negative offset and shifts the lines down.
            if (this.scrollOffset < 0) {
                this.scrollVelocity = 0;
                this.scrollOffset = 0;
            }
            if (this.scrollOffset > MatchScreen.infoLines.length * graphics.getFont().getHeight() - (boxHeight - graphics.getFont().getHeight() * 2)) {
                this.scrollOffset = MatchScreen.infoLines.length * graphics.getFont().getHeight() - (boxHeight - graphics.getFont().getHeight() * 2);
                this.scrollVelocity = 0;
            }
            for (int line = 0; line < MatchScreen.infoLines.length; ++line) {
                final int lineY;
                // A line is drawn only if its top lies below boxY and above the text area's
                // bottom; the clip trims lines that are partly visible.
                if ((lineY = boxY + graphics.getFont().getHeight() * (line + 1) - this.scrollOffset) > boxY + graphics.getFont().getHeight() - graphics.getFont().getHeight() && lineY < boxHeight - graphics.getFont().getHeight() * 2 + boxY + graphics.getFont().getHeight()) {
                    graphics.drawString(MatchScreen.infoLines[line], boxX + (boxWidth - graphics.getFont().stringWidth(MatchScreen.infoLines[line])) / 2, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Restores a full-screen clip so the arrows and any later drawing are not cut.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            final int arrowY = (GameCanvas.screenHeight - boxHeight) / 2 - MatchScreen.arrowSprite.getHeight();
            // Arrows appear only with at least one hidden line and a fully open box. bounceSpeed
            // flips when bounceOffset leaves -bounceLimit..0; from 0 with a step of 600, the
            // offset runs -600, -1200, -600, 0, 600 and back, while bannerY moves the opposite
            // way.
            if (this.scrollLimit / 1000 > 0 && fade == 256) {
                if (this.bounceOffset < -this.bounceLimit || this.bounceOffset > 0) {
                    this.bounceSpeed *= -1;
                }
                this.bannerY += this.bounceSpeed;
                this.bounceSpeed *= -1;
                this.bounceOffset += this.bounceSpeed;
                this.bounceSpeed *= -1;
                MatchScreen.arrowSprite.frameIndex = 0;
                MatchScreen.arrowSprite.drawFrame(graphics, boxX + boxWidth - MatchScreen.arrowSprite.getWidth() * 2 - 4, arrowY + boxHeight - MatchScreen.arrowSprite.getHeight() + this.bounceOffset / 1000 + 6);
                MatchScreen.arrowSprite.frameIndex = 1;
                MatchScreen.arrowSprite.drawFrame(graphics, boxX + boxWidth - MatchScreen.arrowSprite.getWidth() - 4, arrowY + boxHeight - MatchScreen.arrowSprite.getHeight() + (this.bannerY - this.bounceLimit) / 1000 + 2);
            }
        }
    }

    private static void drawOverlay(final Graphics graphics) {
        // Tiles the overlay over the screen with one extra column and row to cover remainders: a
        // 176-pixel width with a 32-pixel tile gives 6 columns.
        for (int i = 0; i < GameCanvas.screenWidth / MatchScreen.overlaySprite.getWidth() + 1; ++i) {
            for (int j = 0; j < GameCanvas.screenHeight / MatchScreen.overlaySprite.getHeight() + 1; ++j) {
                MatchScreen.overlaySprite.drawFrame(graphics, i * MatchScreen.overlaySprite.getWidth(), j * MatchScreen.overlaySprite.getHeight());
            }
        }
    }

    static {
        // Runs once at class load. It creates the canvas and sizes the sprite tables that
        // loadAssets fills: 2 shadows, and 5 balls with 5 ball shadows.
        MatchScreen.canvas = new GameCanvas();
        MatchScreen.bonusActive = false;
    MatchScreen.bonusIndex = 0;
    MatchScreen.bonusFrame = 0;
    MatchScreen.pauseSelection = 0;
    MatchScreen.infoShown = false;
    MatchScreen.frameCount = 0;
    MatchScreen.unusedTotal = 0;
    MatchScreen.gameOver = false;
    MatchScreen.shadowSprites = new Sprite[2];
    MatchScreen.ballSprites = new Sprite[5];
        MatchScreen.ballShadowSprites = new Sprite[5];
    }

    static GameCanvas canvas;

    int unusedNumber;
    String[] labels = new String[3];
    int unusedCount = 2;
    int unusedIndex;

    static Sprite[] shadowSprites;

    static Sprite gradientSprite;

    static Sprite[] ballSprites;

    static Sprite[] ballShadowSprites;

    static Sprite overlaySprite;

    private PenaltyKickScreen penaltyScreen;

    private HandlingScreen handlingScreen;

    private GameScreen gameScreen;

    /**
     * The number of victory balls paint draws; trackVictory updates it.
     */
    private int victoryCount;
}
