/*
 * A ball-juggling mini-game. The ball moves in 16.16 fixed point under gravity and bounces off the
 * floor and side walls, while the player walks a sprite left or right and taps to kick when the
 * ball is inside a foot's hit circle. loadAssets must run before update or render, because it
 * creates the sprites and starts a countdown whose length depends on FCNerds.level. update handles
 * input, physics, hit tests and the timer; render draws and advances animTick, which the walk and
 * kick animations read. Both freeze while MatchScreen.isInputHeld reports the pause menu or info
 * box, and the static gameOver, infoShown and matchScore flags are shared with MatchScreen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HandlingScreen extends MatchScreen {

    /**
     * 0 is idle, 1 and 2 are walking, and 3 and 4 are kicking with the foot picked through
     * kickStates[zoneIndex]; setEngineerState switches the sprite to match.
     */
    private int engineerState;
    private int timeLimit;
    private int timeRemaining;
    /**
     * Millisecond start of the countdown, or -1 until the first unpaused update; each pause shifts
     * it forward by the pause length.
     */
    private long timerBase;
    private long timerPauseStart = -1L;
    /**
     * Each foot's point relative to engineerX and engineerY, paired by index with the hitZones
     * radius in pixels and the kickStates entry.
     */
    private int[] footOffsetX = { 26, 17 };
    private int[] footOffsetY = { 83, 83 };
    private final int[] hitZones = { 40, 40 };
    private int zoneIndex;
    private int[] kickStates = { 3, 4 };
    private int points;
    /**
     * Accumulates ballSpeedX every tick; render turns its integer part modulo the frame count into
     * the ball frame.
     */
    private int ballRotation;
    private Sprite shadowSprite;
    private Sprite ballSprite;
    private Sprite idleSprite;
    private Sprite leftFootSprite;
    private Sprite rightFootSprite;
    private Sprite walkSprite;
    private Sprite currentSprite;
    private int tickCount;
    private int currentFrame;
    // ball position and speed are 16.16 fixed point values
    private int gravity;
    private int ballSpeedX;
    private int ballSpeedY;
    private int ballX;
    private int ballY;
    private int engineerX;
    private int engineerY;
    private int animTick;

    public HandlingScreen() {
        this.tickCount = 0;
        // 50000 per tick in 16.16 units is about 0.76 pixel per tick squared.
        this.gravity = 50000;
        this.ballSpeedX = 0;
        this.ballSpeedY = 0;
        // The ball starts at rest at the horizontal centre of the top edge.
        this.ballX = GameCanvas.screenWidth / 2 << 16;
        this.ballY = 0;
        this.engineerX = 100;
    }

    private void setEngineerState(final int state) {
        this.engineerState = state;
        this.currentFrame = 0;
        if (state == 0) {
            this.currentSprite = this.idleSprite;
        }
        if (state == 1 || state == 2) {
            this.currentSprite = this.walkSprite;
        }
        // Kick states restart animTick, which update compares with the frame count so that the
        // kick plays once; idle and walking keep counting from wherever animTick was.
        if (state == 3) {
            this.currentSprite = this.leftFootSprite;
            this.animTick = 0;
        }
        if (state == 4) {
            this.currentSprite = this.rightFootSprite;
            this.animTick = 0;
        }
    }

    public final void loadAssets() {
        try {
            ResourceLoader.getInstance().loadPak("/res/game2.pak", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.getInstance().setProgress(-1, true);
        this.ballSprite = MatchScreen.ballSprites[2];
        this.idleSprite = new Sprite(ResourceLoader.getInstance().load("engineerIdle.s"));
        this.shadowSprite = MatchScreen.shadowSprites[0];
        this.leftFootSprite = new Sprite(ResourceLoader.getInstance().load("engineerleftfoot.s"));
        this.rightFootSprite = new Sprite(ResourceLoader.getInstance().load("engineerrightfoot.s"));
        this.walkSprite = new Sprite(ResourceLoader.getInstance().load("engineerwalkside.s"));
        this.setEngineerState(0);
        // Centres the engineer horizontally with his bottom edge on the screen's bottom edge.
        this.engineerX = (GameCanvas.screenWidth - this.currentSprite.getWidth()) / 2;
        this.engineerY = GameCanvas.screenHeight - this.currentSprite.getHeight();
        MatchScreen.setInfoShown(true);
        MatchScreen.gameOver = false;
        // -1 defers the start of the countdown to the first update with no pause or info box.
        this.timerBase = -1L;
        // Integer division: level 0 gives 100 seconds, level 1 gives 50 and level 3 gives 25.
        this.timeLimit = 100 / (FCNerds.level + 1);
        this.timeRemaining = this.timeLimit;
        this.timerPauseStart = -1L;
    }

    public final void update() {
        final int held = GameCanvas.getInstance().getHeldKeys();
        final int tapped = GameCanvas.getInstance().getTappedKeys();
        // The camera is zeroed for the update and set again from cameraOffsetX and cameraOffsetY
        // in render.
        GameCanvas.getInstance().cameraX = 0;
        GameCanvas.getInstance().cameraY = 0;
        super.update();
        // A tap with bit 0x100 or 0x200 first closes the info box and plays track 1; only once the
        // box is closed does the same tap end a finished match.
        if (((tapped & 0x100) != 0x0 || (tapped & 0x200) != 0x0) && MatchScreen.infoShown) {
            MatchScreen.setInfoShown(false);
            if (FCNerds.soundOn) {
                MidiPlayer.playTrack(1);
            }
        }
        else if (((tapped & 0x100) != 0x0 || (tapped & 0x200) != 0x0) && MatchScreen.gameOver) {
            this.endMatch();
        }
        // the countdown does not run while the game is paused
        if (this.timerBase != -1L) {
            // Entering a pause records its start. Leaving it moves timerBase forward by the pause
            // length, so a 3000 ms pause adds 3000 and the remaining seconds are unchanged.
            if (this.timerPauseStart == -1L && MatchScreen.isInputHeld()) {
                this.timerPauseStart = System.currentTimeMillis();
            }
            if (!MatchScreen.isInputHeld() && this.timerPauseStart != -1L) {
                this.timerBase += System.currentTimeMillis() - this.timerPauseStart;
                this.timerPauseStart = -1L;
            }
        }
        if (MatchScreen.isInputHeld()) {
            return;
        }
        // Position advances with the old speed, and gravity is added after.
        this.ballX += this.ballSpeedX;
        this.ballY += this.ballSpeedY;
        this.ballSpeedY += this.gravity;
        this.ballRotation += this.ballSpeedX;
        // A negative rotation gets frameCount × 1000000 added, which pulls it above zero for
        // render's modulo.
        if (this.ballRotation < 0) {
            this.ballRotation += this.ballSprite.getFrameCount() * 1000000;
        }
        // The floor is where the ball's centre sits half its height above the screen bottom; the
        // shift applies to the whole difference.
        if (this.ballY > GameCanvas.screenHeight - this.ballSprite.getHeight() / 2 << 16) {
            this.ballY = GameCanvas.screenHeight - this.ballSprite.getHeight() / 2 << 16;
            // A rebound keeps 3/5 of the speed, so 500000 downward becomes -300000. A rebound
            // weaker than 112000 stops the ball on both axes: for example, 150000 gives -90000.
            this.ballSpeedY *= -1;
            this.ballSpeedY *= 3;
            this.ballSpeedY /= 5;
            if (this.ballSpeedY > -112000) {
                this.ballSpeedY = 0;
                this.ballSpeedX = 0;
            }
        }
        // ballX is the ball centre. Mirroring the horizontal speed at each edge keeps it within
        // 0..screenWidth.
        if (this.ballX > GameCanvas.screenWidth << 16) {
            this.ballSpeedX *= -1;
            this.ballX = GameCanvas.screenWidth << 16;
        }
        if (this.ballX < 0) {
            this.ballSpeedX *= -1;
            this.ballX = 0;
        }
        // After game over the ball keeps moving, but input, scoring and the timer stop.
        if (MatchScreen.gameOver) {
            return;
        }
        if (this.timerBase == -1L) {
            this.timerBase = System.currentTimeMillis();
        }
        this.setMatchScore(this.points);
        // If both bits are held, the 0x20 check runs later and state 2 wins; walking ends as soon
        // as its bit is released.
        if ((held & 0x4) != 0x0) {
            this.setEngineerState(1);
        }
        if ((held & 0x4) == 0x0 && this.engineerState == 1) {
            this.setEngineerState(0);
        }
        if ((held & 0x20) != 0x0) {
            this.setEngineerState(2);
        }
        if ((held & 0x20) == 0x0 && this.engineerState == 2) {
            this.setEngineerState(0);
        }
        // Kicks start only from idle, so a tap during a walk or a running kick is ignored.
        if (((tapped & 0x100) != 0x0 || (tapped & 0x200) != 0x0) && this.engineerState == 0) {
            this.zoneIndex = -1;
            // find the foot whose hit circle contains the ball
            for (int i = 0; i < this.footOffsetY.length; ++i) {
                final int dx = this.engineerX + this.footOffsetX[i] - (this.ballX >> 16);
                final int dy = this.engineerY + this.footOffsetY[i] - (this.ballY >> 16);
                final int distance;
                // Foot 0 matches anywhere inside its 40-pixel radius. The last foot also needs dy
                // > 0, meaning the ball is above the foot point, and a distance beyond 40/2*40/2 =
                // 400, meaning outside a 20-pixel inner circle. A later foot overrides an earlier
                // match.
                if ((distance = dx * dx + dy * dy) < this.hitZones[i] * this.hitZones[i]) {
                    if (i != this.footOffsetY.length - 1) {
                        this.zoneIndex = i;
                    }
                    else if (dy > 0 && distance > this.hitZones[i] / 2 * this.hitZones[i] / 2) {
                        this.zoneIndex = i;
                    }
                }
            }
            if (this.zoneIndex != -1) {
                this.setEngineerState(this.kickStates[this.zoneIndex]);
            }
        }
        // Whole seconds left: a limit of 50 with 12345 ms elapsed gives 50 - 12 = 38. The value
        // goes negative only once (limit + 1) seconds have elapsed; that ends the game once and
        // plays track 2 when sound is on, and the shown value is then held at 0.
        this.timeRemaining = (int)(this.timeLimit - (System.currentTimeMillis() - this.timerBase) / 1000L);
        if (this.timeRemaining < 0 && !MatchScreen.gameOver) {
            MatchScreen.gameOver = true;
            if (FCNerds.soundOn) {
                MidiPlayer.playTrack(2);
            }
        }
        if (this.timeRemaining < 0) {
            this.timeRemaining = 0;
        }
        if (this.engineerState == 0) {
            // The idle frames advance at a quarter of the tick rate.
            this.currentFrame = this.animTick / 4 % this.currentSprite.getFrameCount();
        }
        else if (this.engineerState == 1) {
            this.currentFrame = this.animTick % this.currentSprite.getFrameCount();
            // Walking left stops once half the sprite is past the left edge; walking right stops
            // at the mirror position on the right.
            if (this.engineerX > -this.currentSprite.getWidth() / 2) {
                --this.engineerX;
            }
        }
        else if (this.engineerState == 2) {
            // The walk frames play backwards for movement to the right.
            this.currentFrame = this.currentSprite.getFrameCount() - 1 - this.animTick % this.currentSprite.getFrameCount();
            if (this.engineerX < GameCanvas.screenWidth - this.currentSprite.getWidth() / 2) {
                ++this.engineerX;
            }
        }
        if (this.engineerState == 3 || this.engineerState == 4) {
            if (this.animTick < this.currentSprite.getFrameCount()) {
                // Each update while animTick is still within the kick frames adds level + 1
                // points.
                this.points += FCNerds.level + 1;
                this.currentFrame = this.animTick;
                if (this.currentFrame == this.currentSprite.getFrameCount() - 1) {
                    // On the last frame the ball is launched from its current position. The
                    // horizontal speed is 5000 per pixel of offset from the foot, so 6 pixels to
                    // the right gives 30000, and the upward speed is ten ticks of gravity,
                    // -500000.
                    this.ballSpeedX = ((this.ballX >> 16) - (this.engineerX + this.footOffsetX[this.zoneIndex])) * 5000;
                    this.ballSpeedY = -this.gravity * 10;
                    if (FCNerds.soundOn) {
                        MidiPlayer.playTrack(4);
                        return;
                    }
                }
            }
            else {
                // Once animTick passes the last frame, the engineer returns to idle.
                this.setEngineerState(0);
            }
        }
    }

    public final void render(final Graphics graphics) {
        GameCanvas.getInstance().cameraX = this.cameraOffsetX;
        GameCanvas.getInstance().cameraY = this.cameraOffsetY;
        super.render(graphics);
        // Drawing order: the engineer's shadow centred under him, the ball's shadow on the floor
        // below the ball, the engineer, the ball and the seconds left, with MatchScreen.paint's
        // overlays last.
        this.shadowSprite.frameIndex = 0;
        this.shadowSprite.drawFrame(graphics, this.engineerX + (this.currentSprite.getWidth() - this.shadowSprite.getWidth()) / 2 - GameCanvas.getInstance().cameraX, this.engineerY + this.currentSprite.getHeight() - this.shadowSprite.getHeight() / 2 - GameCanvas.getInstance().cameraY);
        MatchScreen.ballShadowSprites[1].drawFrame(graphics, (this.ballX >> 16) - (GameCanvas.getInstance().cameraX + this.ballSprite.getWidth() / 2), GameCanvas.screenHeight - MatchScreen.ballShadowSprites[1].getHeight() + 2 - GameCanvas.getInstance().cameraY);
        this.currentSprite.frameIndex = this.currentFrame;
        this.currentSprite.drawFrame(graphics, this.engineerX - GameCanvas.getInstance().cameraX, this.engineerY - GameCanvas.getInstance().cameraY);
        // The ball frame is the integer part of ballRotation modulo the frame count.
        final int ballFrame = (this.ballRotation >> 16) % this.ballSprite.getFrameCount();
        this.ballSprite.frameIndex = ballFrame;
        this.ballSprite.drawFrame(graphics, (this.ballX >> 16) - (GameCanvas.getInstance().cameraX + this.ballSprite.getWidth() / 2), (this.ballY >> 16) - (GameCanvas.getInstance().cameraY + this.ballSprite.getHeight() / 2));
        // The animation and frame counters advance here once per drawn frame and stop while input
        // is held, so the walk and kick timing in update follows render calls.
        if (!MatchScreen.isInputHeld()) {
            ++this.animTick;
            ++this.tickCount;
            ++MatchScreen.frameCount;
        }
        final String timeText = "" + this.timeRemaining;
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.drawString(timeText, 2, 2, Graphics.TOP | Graphics.LEFT);
        super.paint(graphics);
    }
}
