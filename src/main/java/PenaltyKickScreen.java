/*
 * Runs a penalty-kick mini game as a state machine: update() reads tapped keys each frame,
 * advances the keeper, aim sight, kicker and ball for the current state, then hands score, shots
 * left and the view position to the canvas. render() draws the goal, shadows, keeper, ball,
 * kicker, banners, text and distance bar from the same fields, so the shot math in update and the
 * drawing in drawBall, drawShadows and bounceBall must agree on kickFrame, flightFrames,
 * frameDivisor and the offsets. loadAssets must run before the first update or render because both
 * use the sprites it creates. Only failed shots cost one of the three shots, and resetRound starts
 * each new kick, switching to state 9 once a failure leaves none.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Penalty-kick mini game. Its states: 10 intro, 1 keeper ready, 2 aiming, 3 camera
 * cut, 11 pause, 4 run-up, 5 shot, 6 miss, 7 goal, 8 contact before the shot, 9 game over.
 */
public final class PenaltyKickScreen extends MatchScreen {

    /**
     * Sets the keeper's sideways step of difficulty + 1 px per frame and the starting aim speed,
     * e.g. level 1 gives 3. resetRound raises it on every fifth call.
     */
    private int difficulty = FCNerds.level * 2 + 1;
    /**
     * Only a miss, save, block or early contact takes one away; goals leave it unchanged. At zero
     * the next purging resetRound moves to state 9.
     */
    private int shotsLeft = 3;
    private int score;
    /**
     * Goals since the last failure: resetRound(true) after a failure clears it, and each goal adds
     * bonusCount * (pointsPerShot / 5) before counting itself.
     */
    private int bonusCount;
    /**
     * Counts resetRound calls; the call whose post-increment finds 4 raises difficulty, kickSpeed
     * and pointsPerShot and starts the count again at 0.
     */
    private int roundCounter = 0;
    /**
     * Latched once the kicker's sprite reaches the ball in state 5, so the flight keeps running on
     * later frames after the two sprites separate.
     */
    private boolean keeperContact = false;
    /**
     * Flight frame counter; the ball and shadow drawn are ballSprites[kickFrame / frameDivisor]
     * and its shadow until kickFrame reaches flightFrames.
     */
    int kickFrame;
    /**
     * Horizontal flight offset from the centred x; drawBall subtracts it for aims left of the
     * goal's middle and adds it for the rest.
     */
    int kickOffsetX;
    /**
     * Vertical flight offset added to the ball's rest y at the screen bottom; negative values lift
     * the ball.
     */
    int kickOffsetY;
    /**
     * Bounce offset from bounceBall, added to the ball's y on top of kickOffsetY.
     */
    int ballOffset;
    /**
     * Raises the shadow during flight, since drawShadows subtracts it from the shadow's y.
     */
    int shadowOffset;
    /**
     * Height in px above the shadow at which the ball turns to fall again; 1 or less means
     * settled, and 1000000 marks a central block.
     */
    int bounceHeight;
    /**
     * Bounce speed: bounceBall moves ballOffset by swingSpeed / 425 px per frame, e.g. 1000 gives
     * 2.
     */
    int swingSpeed;
    /**
     * Sideways step per frame that rollBallBack adds to kickOffsetX after a block.
     */
    int kickPower;
    /**
     * flightFrames / frameDivisor, 8 / 2 = 4, is the ball sprite index at the end of a flight; a
     * block switches these to 48 and 12, which keep that index at 4.
     */
    private int flightFrames = 8;
    private int frameDivisor = 2;
    private int spinFrames;
    /**
     * Added to every camera y target and to the starting viewY.
     */
    private int cameraOffset = 40;
    /**
     * Stops a state's music track from restarting each frame; it only becomes true when sound is
     * on, and is cleared when the state moves on.
     */
    private boolean soundPlayed = false;
    /**
     * Base points per goal, e.g. level 1 gives 9; resetRound adds 1 on every fifth call.
     */
    private int pointsPerShot = 5 + FCNerds.level * 4;
    /**
     * wasSaved and wasBlocked mark how the last shot failed; while either is set render shows the
     * miss banner and skips the second keeper draw.
     */
    private boolean wasSaved = false;
    private boolean wasBlocked = false;
    private boolean showGoalBanner = false;
    /**
     * True at level 0: the keeper then stands still from the camera cut through each result, until
     * the first difficulty increase in resetRound clears it.
     */
    private boolean skipAnimation;
    /**
     * Bounce phase in bounceBall: true while ballOffset shrinks and the ball rises.
     */
    private boolean ballRising = false;
    /**
     * keeperX is the keeper's offset from the goal's left edge and keeperY from its top;
     * keeperSpeed / 350 is the vertical step in px.
     */
    private int keeperX;
    private int keeperY;
    private int keeperSpeed;
    private boolean keeperMovingRight = false;
    private boolean keeperMovingDown = false;
    /**
     * Set in the result states 6, 7 and 8; moveGoalkeeper then stops the sideways sweep and lets
     * the bob die down. resetRound clears it.
     */
    private boolean kickInProgress = false;
    /**
     * Aim sweep speed: the sight moves kickSpeed * 2 px sideways and kickSpeed px vertically per
     * frame, e.g. 8 and 4 at level 1.
     */
    private int kickSpeed = difficulty + 1;
    private boolean aimMovingRight = true;
    private boolean aimMovingDown = true;
    /**
     * Sight position relative to the goal's top-left corner; aimPosX against goalWidth / 2 also
     * picks left or right flight. resetRound keeps both, so each sweep resumes where the last one
     * stopped.
     */
    private int aimPosX;
    private int aimPosY;
    /**
     * Screen y of the kicker's collision top and of the ball's collision middle, measured in
     * drawBar while needsMeasure is set and reused afterwards.
     */
    private int playerTopY;
    private int ballMiddleY;
    /**
     * barOffset is the bar's x, moved by scrollBar between minus the bar width and a quarter of
     * that width.
     */
    private int barTotalHeight;
    private int barOffset;
    /**
     * needsMeasure keeps the bar pointer tracking the run-up in states 11 and 4; states 5 and 8
     * clear it, so the pointer freezes at the last distance.
     */
    private boolean needsMeasure = false;
    private boolean showBars = false;
    /**
     * Two end pieces and three middle pieces, matching the layout render draws; it bounds the aim
     * sweep and the keeper's sweep and sets the left/right split.
     */
    private int goalWidth;
    private Sprite goalLeftEnd;
    private Sprite goalRightEnd;
    private Sprite goalMiddle;
    private Sprite goalBanner;
    private Sprite missBanner;
    private Sprite barBottom;
    private Sprite barTop;
    private Sprite barPointer;
    private Sprite aimSprite;
    private Sprite goalkeeperSprite;
    private Sprite lineSprite;
    private Sprite[] geekSprites = new Sprite[6];
    /**
     * -1 means no time recorded yet; states 6, 8 and 11 time their delays from it.
     */
    private long lastFrameTime = -1;
    private boolean showResult = false;
    /**
     * 0 shows the labels[0] text and 1 the wrapped penalty text; read only while showResult is
     * set.
     */
    private int resultType;
    private String[] penaltyTexts;
    private Random random = new Random();
    /**
     * Camera position; copied into the canvas camera at the end of update and again before
     * drawing.
     */
    private int viewX, viewY;
    /**
     * animState indexes geekSprites as filled in loadAssets, and animFrame is the frame render
     * draws from that sprite.
     */
    private int state;
    private int animState;
    private int animFrame;
    /**
     * Kicker position in world px, placed below and left of the screen by resetPlayerPosition and
     * moved up and right during the run-up.
     */
    private int geekX, geekY;
    /**
     * Camera pan targets; the states step viewX and viewY towards them.
     */
    private int targetX, targetY;
    /**
     * Camera pan step in px per frame for states 1, 2 and 6.
     */
    private int scrollStep;
    /**
     * Ball frame index used for spin; drawBall applies it to whichever ball sprite it draws.
     */
    private int swayIndex;

    /**
     * Loads the pack and sprites and resets the per-game state. It starts in state 10 with the
     * info box shown.
     */
    public final void loadAssets() {
        if (FCNerds.level == 0) {
            skipAnimation = true;
        } else {
            skipAnimation = false;
        }

        gameOver = false;
        labels[0] = Strings.get("GameReady");
        // Wraps the penalty text to five sixths of the screen width, e.g. 200 px on a 240 px
        // screen; render prints one line per entry.
        penaltyTexts = GameCanvas.getInstance().wrapText(Strings.get("GamePenaltyText"), 0,
                GameCanvas.screenWidth - GameCanvas.screenWidth / 6);

        // The camera starts on the goal; state 1 later pans it to the kicker.
        viewX = 0;
        viewY = 0 + cameraOffset;

        // A pack that fails to load is only logged. The load calls below still run against
        // whatever the loader holds.
        try {
            ResourceLoader.getInstance().loadPak("/res/game1.pak", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GameCanvas.getInstance().setProgress(-1, true);
        aimSprite = new Sprite(ResourceLoader.getInstance().load("aim.s"));
        lineSprite = new Sprite(ResourceLoader.getInstance().load("line.s"));
        barBottom = new Sprite(ResourceLoader.getInstance().load("barbottom.s"));
        barTop = new Sprite(ResourceLoader.getInstance().load("bartop.s"));
        barPointer = new Sprite(ResourceLoader.getInstance().load("barpointer.s"));
        // The bar is two stacked sprites. drawBar centres this total height vertically.
        barTotalHeight = barBottom.getHeight() + barTop.getHeight();
        // The bar starts one full width to the left of x 0; scrollBar(true) slides it in 1 px per
        // call.
        barOffset = -barBottom.getWidth();
        goalBanner = new Sprite(ResourceLoader.getInstance().load("goal.s"));
        missBanner = new Sprite(ResourceLoader.getInstance().load("miss.s"));
        geekSprites[0] = new Sprite(ResourceLoader.getInstance().load("geekidle.s"));
        geekSprites[1] = new Sprite(ResourceLoader.getInstance().load("geekrun.s"));
        geekSprites[2] = new Sprite(ResourceLoader.getInstance().load("geekshothit.s"));
        geekSprites[3] = new Sprite(ResourceLoader.getInstance().load("geekfallair.s"));
        geekSprites[4] = new Sprite(ResourceLoader.getInstance().load("geekfalldirt.s"));
        goalLeftEnd = new Sprite(ResourceLoader.getInstance().load("goalendleft.s"));
        goalRightEnd = new Sprite(ResourceLoader.getInstance().load("goalendright.s"));
        goalMiddle = new Sprite(ResourceLoader.getInstance().load("goalmiddle.s"));
        // E.g. 10 px ends and 20 px middles give 80.
        goalWidth = goalLeftEnd.getWidth() * 2 + goalMiddle.getWidth() * 3;
        goalkeeperSprite = new Sprite(ResourceLoader.getInstance().load("goalkeeper.s"));
        // The ball's spin runs over the frames of the ball sprites.
        spinFrames = ballSprites[0].getFrameCount() - 1;

        animFrame = 0;
        animState = 0;
        state = 10;
        geekY = GameCanvas.screenHeight - geekSprites[0].getHeight() + 10;
        geekX = (GameCanvas.screenWidth - geekSprites[0].getWidth()) / 2;

        resetPlayerPosition();

        // The keeper starts at the goal's left edge and 5 px down, the same top limit at which
        // moveGoalkeeper turns it back down.
        keeperX = 0;
        keeperY = 5;
        // 1000 gives a 2 px vertical step for the keeper (1000 / 350) and a 2 px bounce step for
        // the ball (1000 / 425).
        keeperSpeed = 1000;
        swingSpeed = 1000;
        kickPower = 700;
        score = 0;
        bonusCount = 0;

        scrollStep = 5;

        setInfoShown(true);
    }

    /**
     * Runs one state of the game per frame. Taps of keys 0x100 or 0x200 advance most states; after
     * the switch the score, shots left and view are published and frameCount advances, which paces
     * the every-other-frame animation steps.
     */
    public final void update() {

        // Keys 0x100 and 0x200 close the info box. This runs before super.update so the same tap
        // is seen by the state switch below.
        if (((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x100) != 0) && infoShown) {
            setInfoShown(false);
        }

        super.update();

        // No state logic runs while the info or pause box holds the input.
        if (isInputHeld())
            return;

        switch (state) {
            case 1:

                /* Goalkeeper ready */
                moveGoalkeeper();

                // ~(w / 2) is -(w / 2) - 1, e.g. -121 on a 240 px screen. From viewX 0 the 5 px
                // steps pass it at -125 after 25 frames; viewY needs (h / 2) / 5 steps, 32 on a
                // 320 px screen, and the test below waits for both.
                targetX = ~(GameCanvas.screenWidth / 2);
                targetY = GameCanvas.screenHeight / 2 + cameraOffset;
                // Called every frame so the kicker stays at the start while the camera pans.
                resetPlayerPosition();

                // Slides the distance bar back out of view.
                scrollBar(false);

                if (viewX > targetX)
                    viewX -= scrollStep;
                if (viewY < targetY)
                    viewY += scrollStep;
                if (viewY >= targetY && targetX >= viewX) {

                    // Once the camera arrives, the ready track plays once and the result text
                    // shows until a tap starts the aim.
                    if (!soundPlayed) {
                        if (FCNerds.soundOn) {
                            MidiPlayer.playTrack(1);
                            soundPlayed = true;
                        }
                    }
                    showResult = true;
                    if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                        state = 2;
                        showResult = false;
                        soundPlayed = false;
                    }
                }
                break;

            case 2:

                /* Aiming */
                targetX = 0;
                // Pans back to the goal view; the sight only moves once the view has arrived.
                targetY = 0 + cameraOffset;
                if (viewX < targetX)
                    viewX += scrollStep;
                if (viewY > targetY)
                    viewY -= scrollStep;
                if (targetX < 0) {
                    targetX = 0;
                    targetY = 0 + cameraOffset;
                }
                // The sight bounces sideways between 0 and goalWidth minus the ball width, and
                // vertically between 0 and the goal height minus the ball height.
                if (viewY <= targetY && targetX <= viewX) {

                    /* Move the aiming sprite */
                    if (aimPosX + ballSprites[0].getWidth() < goalWidth
                            && aimMovingRight) {
                        aimPosX += kickSpeed * 2;
                        if (aimPosX + ballSprites[0].getWidth() >= goalWidth) {
                            aimMovingRight = false;
                        }
                    }
                    // When the block above flips aimMovingRight, this block runs in the same frame
                    // and takes the step back, so the sight pauses one frame at each side; the
                    // vertical pair below behaves the same way.
                    if (aimPosX > 0 && !aimMovingRight) {
                        aimPosX -= kickSpeed * 2;
                        if (aimPosX <= 0) {
                            aimMovingRight = true;
                        }
                    }
                    if (aimPosY + ballSprites[0].getHeight() < goalLeftEnd.getHeight()
                            && aimMovingDown) {
                        aimPosY += kickSpeed;
                        if (aimPosY + ballSprites[0].getHeight() >= goalLeftEnd.getHeight()) {
                            aimMovingDown = false;
                        }
                    }
                    if (aimPosY > 0 && !aimMovingDown) {
                        aimPosY -= kickSpeed;
                        if (aimPosY <= 0) {
                            aimMovingDown = true;
                        }
                    }

                    // A tap fixes aimPosX and aimPosY for the shot and cuts to the kicker.
                    if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                        state = 3;
                        animFrame = 0;
                    }
                }
                // The keeper keeps sweeping while the view pans and the sight moves.
                moveGoalkeeper();
                break;

            case 3:

                /* Switch the camera to the kicker */
                viewX = ~(GameCanvas.screenWidth / 2);
                // The view jumps straight to the kicker. targetX and targetY still hold 0 and
                // cameraOffset from state 2, so the test below passes on the first frame and state
                // 11 follows at once.
                viewY = GameCanvas.screenHeight / 2 + cameraOffset;
                if (viewY >= targetY && targetX >= viewX) {
                    animState = 1;
                    state = 11;
                    lastFrameTime = -1;
                    animFrame = 0;
                }
                // The bar starts sliding in and stays shown through the run-up and the shot.
                showBars = true;
                scrollBar(true);
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                break;

            case 4:

                /* Run-up */
                scrollBar(true);

                showBars = true;
                needsMeasure = true;
                // Targets the goal view again; the view pans back at 1 px per frame during the
                // run-up.
                targetX = 0;
                targetY = 0 + cameraOffset;
                if (viewX < targetX)
                    viewX += 1;
                if (viewY > targetY)
                    viewY -= 1;
                // Advances the run animation on two of every three frames.
                if (frameCount % 3 == 1 || frameCount % 3 == 2) {
                    if (++animFrame > geekSprites[animState].getFrameCount() - 1) {
                        animFrame = 0;
                    }
                }
                // The kicker runs 2 px right and 2 px up per frame towards the ball.
                geekX += 2;
                geekY -= 2;

                // A tap starts the kick wherever the kicker is; the bar pointer reflects how far
                // the kicker still is from the ball.
                if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                    state = 5;
                    animFrame = 0;
                }
                // Running into the ball first costs a shot, and because it is tested after the tap
                // it overrides a tap in the same frame. The sprites' positions are the ones render
                // last set.
                if (geekSprites[animState].collidesWith(ballSprites[0])) {
                    state = 8;
                    animState = 4;
                    shotsLeft--;
                    animFrame = 0;
                }
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                break;

            case 5:

                /* Shot */
                scrollBar(true);

                // Freezes the bar pointer at the distance from the moment of the tap.
                needsMeasure = false;
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                // Places the shot sprite at the kicker so its overlap with the ball decides
                // whether the kick connects.
                geekSprites[2].setPosition(GameCanvas.toFixed(geekX), GameCanvas.toFixed(geekY));

                /* Kicker reached the ball */
                if (ballSprites[0].collidesWith(geekSprites[2])
                        || keeperContact) {
                    if (!soundPlayed) {
                        if (FCNerds.soundOn) {
                            MidiPlayer.playTrack(4);
                            soundPlayed = true;
                        }
                    }
                    // Keeps the flight going after the sprites stop overlapping.
                    keeperContact = true;
                    // Compares before incrementing: old values 0 to 9 pass, so the body runs with
                    // kickFrame 1 to 10. The keeper is tested at 8 and the goal at 10.
                    if (kickFrame++ < flightFrames + 2) {
                        animState = 2;
                        if (animFrame < geekSprites[animState].getFrameCount() - 1) {
                            animFrame++;
                        }

                        /* Aiming left */
                        if (aimPosX < goalWidth / 2) {
                            // ~x is -x - 1. E.g. goalWidth 80, aimPosX 20: (20 - 40) / 8 = -2,
                            // times kickFrame 8 is -16, giving 15, which the position code
                            // subtracts from the centred x.
                            kickOffsetX = ~(((aimPosX - goalWidth / 2) / flightFrames)
                                    * kickFrame);

                            /* Aiming right */
                        } else {
                            // E.g. aimPosX 60: 60 / 2 / 8 = 3, so 24 at kickFrame 8, added to the
                            // centred x.
                            kickOffsetX = (aimPosX / 2 / flightFrames) * kickFrame;
                        }

                        /* Vertical kick offset */
                        kickOffsetY = (aimPosY - (GameCanvas.screenHeight
                                - ballSprites[0].getHeight() - goalLeftEnd.getHeight()))
                                * kickFrame / flightFrames;

                        /* Shadow offset */
                        shadowOffset = (aimPosY - goalLeftEnd.getHeight()
                                + ballSprites[3].getHeight())
                                / flightFrames * kickFrame;

                        /* Position the kicker sprite */
                        if (aimPosX < goalWidth / 2) {
                            // Positions the end-of-flight ball sprite, index 4 in a normal flight,
                            // here rather than waiting for drawBall, so the keeper and goal tests
                            // below use this frame's position.
                            ballSprites[flightFrames / frameDivisor].setPosition(
                                    GameCanvas.toFixed((GameCanvas.screenWidth
                                            - ballSprites[flightFrames
                                            / frameDivisor].getWidth()) / 2
                                            - kickOffsetX), GameCanvas.toFixed(GameCanvas.screenHeight
                                            - ballSprites[flightFrames / frameDivisor].getHeight()
                                            + (kickOffsetY + ballOffset)));
                        } else {
                            ballSprites[flightFrames / frameDivisor].setPosition(
                                    GameCanvas.toFixed((GameCanvas.screenWidth
                                            - ballSprites[flightFrames
                                            / frameDivisor].getWidth()) / 2
                                            + kickOffsetX), GameCanvas.toFixed(GameCanvas.screenHeight
                                            - ballSprites[flightFrames / frameDivisor].getHeight()
                                            + (kickOffsetY + ballOffset)));
                        }

                        /* Collision detection with the goalkeeper */
                        if (kickFrame == flightFrames) {
                            // The keeper sprite's position is the one render set on the last
                            // frame.
                            if (goalkeeperSprite
                                    .collidesWith(ballSprites[flightFrames
                                            / frameDivisor])) {
                                wasSaved = true;
                                state = 6;
                                shotsLeft--;
                                // The bounce height is half the gap between the shadow, at the y
                                // drawShadows gives it this frame, and the ball in screen y. A
                                // negative result is replaced with 10.
                                bounceHeight = (GameCanvas.screenHeight - ballShadowSprites[kickFrame
                                        / frameDivisor].getHeight() / 4 + kickOffsetY - shadowOffset - GameCanvas
                                        .fromFixed(ballSprites[kickFrame
                                                / frameDivisor].posY)) / 2;
                                if (bounceHeight < 0) {
                                    bounceHeight = 10;
                                }
                                soundPlayed = false;
                                return;
                            } else
                                wasSaved = false;
                        }

                        /* Collision check with the goal */
                        if (kickFrame == flightFrames + 2) {
                            // Only a ball overlapping goalLeftEnd's collision area counts as on
                            // target; anything else is a block.
                            if (goalLeftEnd.collidesWith(ballSprites[flightFrames
                                    / frameDivisor])) {
                                wasBlocked = false;
                            } else
                                wasBlocked = true;
                            if (wasBlocked || wasSaved) {
                                state = 6;
                                shotsLeft--;
                                // Uses the shadow position drawShadows set at the last render and
                                // the ball position set above.
                                bounceHeight = (GameCanvas.fromFixed(ballShadowSprites[flightFrames
                                        / frameDivisor].posY) - GameCanvas
                                        .fromFixed(ballSprites[flightFrames
                                                / frameDivisor].posY)) / 2;
                                if (bounceHeight < 0) {
                                    bounceHeight = 10;
                                }
                                // This is the sideways speed used by rollBallBack after a rebound.
                                // Its sign follows the aim side because the left-hand offset is
                                // negative.
                                if (aimPosX < goalWidth / 2) {
                                    // E.g. goalWidth 80, aimPosX 20: (20 - 40) / 8 = -2, halved to
                                    // -1, plus 5 gives 4.
                                    kickPower = ((aimPosX - goalWidth / 2) / flightFrames)
                                            / 2 + 5;
                                } else {
                                    // E.g. aimPosX 60: 60 / 2 / 8 = 3, halved to 1, plus 3 gives
                                    // 4.
                                    kickPower = (aimPosX / 2 / flightFrames) / 2 + 3;
                                }

                                soundPlayed = false;
                                if (wasBlocked) {
                                    // A blocked shot near the middle fifth of the goal gets
                                    // bounceHeight 1000000. Every bounceHeight < 10000 test then
                                    // fails: drawShadows stops drawing, bounceBall only lifts the
                                    // ball using swingSpeed / 200.
                                    if (aimPosX > goalWidth / 2 - goalWidth / 5 && aimPosX
                                            + ballSprites[flightFrames
                                            / frameDivisor].getWidth() < goalWidth
                                            / 2 + goalWidth / 5)
                                        bounceHeight = 1000000;
                                    // These take effect together. 48/12 keeps the same sprite
                                    // index, and kickFrame = 48 gives rollBallBack 48 frames to
                                    // count down.
                                    flightFrames = 48;
                                    frameDivisor = 12;
                                    kickFrame = flightFrames;
                                    ballRising = true;
                                }
                            } else {
                                // A goal costs no shot.
                                state = 7;
                                bounceHeight = (GameCanvas.fromFixed(ballShadowSprites[flightFrames
                                        / frameDivisor].posY) - GameCanvas
                                        .fromFixed(ballSprites[flightFrames
                                                / frameDivisor].posY)) / 2;
                                if (bounceHeight < 0) {
                                    bounceHeight = 20;
                                }
                                // A final kickOffsetX beyond a quarter of goalWidth, over 20 for
                                // an 80 px goal, adds half of pointsPerShot.
                                if (kickOffsetX > goalWidth / 4)
                                    score += pointsPerShot / 2;
                                if (kickOffsetX < -goalWidth / 4)
                                    score += pointsPerShot / 2;
                                // E.g. pointsPerShot 9 with two goals since the last failure: 9 +
                                // 2 * (9 / 5) = 11.
                                score += pointsPerShot + (bonusCount++)
                                        * (pointsPerShot / 5);
                                soundPlayed = false;
                                animState = 0;
                                animFrame = 0;
                            }
                        }
                    }
                } else {

                    /* Kicker missed the ball */
                    animState = 3;
                    // No contact on the tap frame: the kicker falls with sprite 3, a shot is lost,
                    // and the break skips the pan below.
                    animFrame = 0;
                    state = 6;
                    soundPlayed = false;
                    shotsLeft--;
                    break;
                }
                // Pans towards the goal view at 2 px per frame during the flight.
                if (viewX < targetX)
                    viewX += 2;
                if (viewY > targetY)
                    viewY -= 2;
                if (targetX < 0) {
                    targetX = 0;
                    targetY = 0 + cameraOffset;
                }
                break;

            case 6:

                /* Miss */
                kickInProgress = true;
                // With kickInProgress set above, moveGoalkeeper stops sweeping; at level 0 the
                // keeper is not moved at all.
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                // No pan after the kicker fell on a missed kick; only the shake below moves viewY
                // then.
                if (animState != 3) {
                    if (viewX < targetX)
                        viewX += scrollStep;
                    if (viewY > targetY)
                        viewY -= scrollStep;
                    if (targetX < 0) {
                        targetX = 0;
                        targetY = 0 + cameraOffset;
                    }
                }

                if (!soundPlayed) {
                    if (FCNerds.soundOn) {
                        MidiPlayer.playTrack(2);
                        soundPlayed = true;
                    }
                }


                // Plays the current animation to its last frame, stamping lastFrameTime at each
                // step; the else branch runs only once it has finished.
                if (animFrame < geekSprites[animState].getFrameCount() - 1) {
                    lastFrameTime = System.currentTimeMillis();

                    if (++animFrame > geekSprites[animState].getFrameCount() - 1) {
                        animFrame = 0;
                    }
                } else {
                    // When shots are left, the penalty text is shown and a tap restarts the round.
                    // With no shots left a flat ball (bounceHeight < 2) ends the game by itself.
                    if (shotsLeft > 0) {
                        resultType = 1;
                        showResult = true;
                    } else if (bounceHeight < 2)
                        resetRound(true);
                    // For 400 ms after the fall animation's last step, viewY jitters by a few
                    // pixels each frame.
                    if (System.currentTimeMillis() - lastFrameTime < 400
                            && lastFrameTime != -1 && animState == 3) {
                        viewY += Math.abs(random.nextInt()) % 6 - 3;
                    }

                    // A tap after the animation starts the next round, or ends the game when no
                    // shots are left.
                    if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                        resetRound(true);
                        soundPlayed = false;
                    }
                }
                // After a save the ball keeps bouncing. After a block it also drifts back via
                // rollBallBack.
                if (wasSaved) {
                    bounceBall();
                }
                if (wasBlocked) {
                    rollBallBack();
                }
                break;

            case 7:

                /* Goal */
                kickInProgress = true;
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                if (viewX < targetX)
                    viewX += 2;
                if (viewY > targetY)
                    viewY -= 2;
                // targetX is 0 from state 4, so the goal banner shows from the first frame.
                if (targetX <= 0) {
                    targetX = 0;
                    targetY = 0 + cameraOffset;
                    showGoalBanner = true;
                }
                // The ball keeps bouncing until bounceHeight drops to 1 or less.
                bounceBall();

                if (!soundPlayed) {
                    if (FCNerds.soundOn) {
                        MidiPlayer.playTrack(3);
                        soundPlayed = true;
                    }
                }

                // resetRound(false) keeps bonusCount, so the next goal earns the larger bonus.
                if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                    resetRound(false);
                    soundPlayed = false;
                }
                animFrame = 0;
                animState = 0;
                // These lines also run after the tap's resetRound, so state 1 then starts with
                // resultType 1 and keeps showing the penalty text.
                if (shotsLeft > 0) {
                    resultType = 1;
                    showResult = true;
                }
                break;

            case 8:

                /* Player contact before shot */
                scrollBar(true);

                needsMeasure = false;
                kickInProgress = true;
                if (!skipAnimation) {
                    moveGoalkeeper();
                }
                // Plays the ground-fall animation one frame per update with track 5; clearing
                // soundPlayed on its last frame lets track 2 start in the else branch.
                if (animFrame < geekSprites[animState].getFrameCount() - 1) {

                    if (!soundPlayed) {
                        if (FCNerds.soundOn) {
                            MidiPlayer.playTrack(5);
                            soundPlayed = true;
                        }
                    }
                    // While the player falls, the ball sprite frame is cycled. spinFrames is the
                    // highest index it uses.
                    if (++swayIndex > spinFrames)
                        swayIndex = 0;

                    animFrame++;
                    if (animFrame == geekSprites[animState].getFrameCount() - 1)
                        soundPlayed = false;
                    // The ball is pushed in shrinking steps, 7 px at frame 1, 6 at frame 2 and so
                    // on, upward and sideways towards the aim's half as drawBall applies
                    // kickOffsetX.
                    kickOffsetX += (8 - animFrame);
                    kickOffsetY -= (8 - animFrame);
                    lastFrameTime = System.currentTimeMillis();
                    if (animFrame > geekSprites[animState].getFrameCount() / 2)
                        kickFrame = 1;
                } else {
                    // bounceHeight is still 0 from resetRound or the start on this path, so with
                    // no shots left the game ends as soon as the fall finishes.
                    if (shotsLeft > 0) {
                        resultType = 1;
                        showResult = true;
                    } else if (bounceHeight < 2)
                        resetRound(true);
                    if (System.currentTimeMillis() - lastFrameTime < 400
                            && lastFrameTime != -1) {
                        viewY += Math.abs(random.nextInt()) % 6 - 3;
                    }

                    if (!soundPlayed) {
                        if (FCNerds.soundOn) {
                            MidiPlayer.playTrack(2);
                            soundPlayed = true;
                        }
                    }
                    if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                        resetRound(true);
                        soundPlayed = false;
                    }
                }
                break;

            case 9:

                /* Game Over */
                gameOver = true;
                // Key 0x400 also closes the game-over screen; the match is ended, the music
                // stopped and the layer marked inactive.
                if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                    super.endMatch();
                    MidiPlayer.stopPlayback();
                    active = false;
                }
                break;

            case 10:
                moveGoalkeeper();
                // A tap leaves the intro: the info box closes and state 1 starts panning to the
                // kicker.
                if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) {
                    lastFrameTime = System.currentTimeMillis();
                    showResult = false;
                    lastFrameTime = -1;
                    state = 1;
                    setInfoShown(false);
                    animFrame = 0;
                }
                break;

            /* Pause before the run-up */
            case 11:
                // Waits just over a second from this state's first frame, then starts the run-up;
                // meanwhile the run animation steps back to frame 0 on odd frames.
                if (lastFrameTime == -1)
                    lastFrameTime = System.currentTimeMillis();
                if (System.currentTimeMillis() - lastFrameTime > 1000) {
                    lastFrameTime = System.currentTimeMillis();
                    animState = 1;
                    animFrame = 0;
                    state = 4;
                    showResult = false;
                    lastFrameTime = -1;
                }
                showBars = true;
                needsMeasure = true;
                scrollBar(true);
                if (frameCount % 2 == 1 && animFrame > 0) {
                    animFrame--;
                }
                break;
        }

        // Score and shots are pushed every frame, and frameCount then paces the odd-frame and
        // two-in-three steps.
        setMatchScore(score);
        trackVictory(shotsLeft);
        GameCanvas.getInstance().cameraX = viewX;
        GameCanvas.getInstance().cameraY = viewY;
        frameCount++;
    }

    /**
     * Draws back to front: base layer, ground lines, goal, ball shadow, keeper, sight, ball,
     * keeper again, player shadow, banners, player, text and bar, then super.paint over them.
     */
    public final void render(Graphics g) {

        GameCanvas.getInstance().cameraX = viewX;
        GameCanvas.getInstance().cameraY = viewY;
        super.render(g);
        // The tiled line starts two screen widths left of x 0; one line sits on the screen bottom.
        lineSprite.tiled = true;

        lineSprite.setPosition(
                GameCanvas.toFixed(-GameCanvas.screenWidth * 2),
                GameCanvas.toFixed(GameCanvas.screenHeight - lineSprite.getHeight()));
        lineSprite.render(g);
        lineSprite.tiled = true;

        // (h - goal height) / 2 is the goal's top, so this y puts the second line's bottom on the
        // goal's bottom edge.
        lineSprite.setPosition(
                GameCanvas.toFixed(-GameCanvas.screenWidth * 2),
                GameCanvas.toFixed((GameCanvas.screenHeight
                        - goalLeftEnd.getHeight()) / 2
                        - lineSprite.getHeight() + goalLeftEnd.getHeight()));
        lineSprite.render(g);

        // The goal is centred both ways: left end, three middles and right end, together goalWidth
        // wide.
        goalLeftEnd.setPosition(
                GameCanvas.toFixed((GameCanvas.screenWidth - goalWidth) / 2),
                GameCanvas.toFixed((GameCanvas.screenHeight
                        - goalLeftEnd.getHeight()) / 2));
        goalLeftEnd.render(g);

        for (int i = 0; i < 3; i++) {
            goalMiddle
                    .setPosition(
                            GameCanvas.toFixed(((GameCanvas.screenWidth - goalWidth) / 2)
                                    + goalLeftEnd.getWidth() + goalMiddle.getWidth() * i),
                            GameCanvas.toFixed((GameCanvas.screenHeight
                                    - goalLeftEnd.getHeight()) / 2));
            goalMiddle.render(g);
        }

        goalRightEnd
                .setPosition(
                        GameCanvas.toFixed(((GameCanvas.screenWidth - goalWidth) / 2)
                                + goalLeftEnd.getWidth()
                                + goalMiddle.getWidth()
                                * 3),
                        GameCanvas.toFixed((GameCanvas.screenHeight
                                - goalLeftEnd.getHeight()) / 2));
        goalRightEnd.render(g);

        // Shadows go first so the keeper and ball draw over them.
        drawShadows(g);

        // keeperX and keeperY are offsets from the goal's top-left corner.
        goalkeeperSprite.setPosition(GameCanvas.toFixed(((GameCanvas.screenWidth
                - goalWidth) / 2)
                + keeperX), GameCanvas.toFixed((GameCanvas.screenHeight
                - goalLeftEnd.getHeight()) / 2 + keeperY));
        goalkeeperSprite.render(g);

        // A line from the keeper's top down to its current keeperY. Graphics uses screen
        // coordinates, so the view offset is subtracted by hand, unlike setPosition.
        g.setColor(0, 0, 0);
        g.drawLine(
                (GameCanvas.screenWidth - goalWidth + goalkeeperSprite
                        .getWidth()) / 2 + keeperX - viewX, (GameCanvas.screenHeight
                        - goalLeftEnd.getHeight()) / 2
                        + 5 - viewY,
                (GameCanvas.screenWidth - goalWidth + goalkeeperSprite
                        .getWidth()) / 2 + keeperX - viewX, (GameCanvas.screenHeight
                        - goalLeftEnd.getHeight()) / 2
                        + 5 - viewY + keeperY - 5);

        /* Render the aim sprite */
        if (state == 2) {
            aimSprite.setPosition(
                    GameCanvas.toFixed(((GameCanvas.screenWidth - goalWidth) / 2)
                            + aimPosX), GameCanvas.toFixed((GameCanvas.screenHeight
                            - goalLeftEnd.getHeight()) / 2 + aimPosY));
            aimSprite.render(g);
        }

        drawBall(g);

        // Unless the last shot was saved or blocked, the keeper is drawn again over the ball,
        // hiding a ball that passes behind it; after a failure the ball stays on top.
        if (!wasSaved && !wasBlocked) {
            goalkeeperSprite.setPosition(GameCanvas.toFixed(((GameCanvas.screenWidth - goalWidth) / 2)
                    + keeperX), GameCanvas.toFixed((GameCanvas.screenHeight
                    - goalLeftEnd.getHeight()) / 2 + keeperY));
            goalkeeperSprite.render(g);
            g.setColor(0, 0, 0);
            g.drawLine((GameCanvas.screenWidth - goalWidth + goalkeeperSprite
                    .getWidth()) / 2 + keeperX - viewX,
                    (GameCanvas.screenHeight
                            - goalLeftEnd.getHeight()) / 2
                            + 5 - viewY, (GameCanvas.screenWidth
                            - goalWidth + goalkeeperSprite.getWidth()) / 2
                            + keeperX - viewX, (GameCanvas.screenHeight
                            - goalLeftEnd.getHeight()) / 2
                            + 5 - viewY + keeperY - 5);
        }

        // shadowSprites[1] sits under the player's feet, three quarters of its height above the
        // player's bottom edge.
        shadowSprites[1].setPosition(
                GameCanvas.toFixed(geekX
                        + (geekSprites[animState].getWidth() - shadowSprites[1].getWidth()) / 2),
                GameCanvas.toFixed(geekY + geekSprites[animState].getHeight() - (shadowSprites[1]
                        .getHeight() * 3 / 4)));
        shadowSprites[1].render(g);

        if (showGoalBanner) {
            goalBanner.setPosition(
                    GameCanvas.toFixed((GameCanvas.screenWidth - goalBanner.getWidth()) / 2),
                    GameCanvas.toFixed((GameCanvas.screenHeight - goalBanner.getHeight()) / 2));
            goalBanner.render(g);
        }
        if (wasSaved || wasBlocked) {
            missBanner.setPosition(
                    GameCanvas.toFixed((GameCanvas.screenWidth - missBanner.getWidth()) / 2),
                    GameCanvas.toFixed((GameCanvas.screenHeight - missBanner.getHeight()) / 2));
            missBanner.render(g);
        }
        // animFrame is copied into the sprite here; update only changes the number.
        geekSprites[animState].setPosition(GameCanvas.toFixed(geekX),
                GameCanvas.toFixed(geekY));
        geekSprites[animState].frameIndex = animFrame;
        geekSprites[animState].render(g);

        // resultType 0 prints labels[0] in font 2 a third of the way down; 1 prints the wrapped
        // penalty text in font 0 from two thirds down.
        if (showResult) {
            drawTitle(g);
            String[] lines = new String[1];
            int textY;

            if (resultType == 0) {
                canvas.applyFont(g, 2);
                lines[0] = labels[resultType];
                // One line plus one line of spacing, i.e. two font-2 heights.
                int h = canvas.fontHeight(2) * (lines.length + 1);

                textY = (GameCanvas.screenHeight - h) / 3;
            } else {
                canvas.applyFont(g, 0);
                lines = penaltyTexts;

                textY = (GameCanvas.screenHeight * 2 / 3);
            }

            g.setColor(255, 255, 255);
            if (resultType == 0) {
                canvas.drawShadowedText(g, 2, lines[0],
                        (GameCanvas.screenWidth - canvas.measureWidth(lines[0],
                                2)) / 2,
                        textY, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                for (int index = 0; index < lines.length; index++) {
                    // Each line is centred by its own measured width, and rows are spaced by the
                    // font-2 height.
                    canvas.drawShadowedText(g, 0, lines[index],
                            (GameCanvas.screenWidth - canvas.measureWidth(lines[index],
                                    0)) / 2,
                            textY + canvas.fontHeight(2) * index,
                            Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }

        if (showBars) {
            drawBar(g);
        }

        // The base class paints last, over everything above.
        super.paint(g);
    }

    /**
     * Puts the kicker below and left of the screen, e.g. on 240 x 320 x is ~60 + 5 = -56 and y is
     * 320 + 48 = 368, in view once state 1 has panned the camera there.
     */
    private void resetPlayerPosition() {
        geekX = ~(GameCanvas.screenWidth / 4) + 5;
        geekY = GameCanvas.screenHeight + GameCanvas.screenWidth / 5;
    }

    /**
     * Moves the bar 1 px per call, out towards a quarter of its width or in towards minus its full
     * width, stopping at each limit. E.g. width 20 runs from -20 to 5 in 25 calls.
     */
    private void scrollBar(boolean out) {
        if (out) {
            if (barBottom.getWidth() / 4 > barOffset) {
                barOffset++;
            }
        } else {
            if (-barBottom.getWidth() < barOffset) {
                barOffset--;
            }
        }
    }


    /**
     * Draws the two-piece bar at barOffset, centred vertically, with a pointer that rises with the
     * vertical gap between the kicker's top and the ball's middle.
     */
    private void drawBar(Graphics g) {
        // Measures with the same two sprites that state 5 tests for contact.
        if (needsMeasure) {
            geekSprites[2].setPosition(GameCanvas.toFixed(geekX),
                    GameCanvas.toFixed(geekY));
            playerTopY = geekSprites[2].getCollisionRect(0)[1]
                    + GameCanvas.getInstance().toCameraY(geekSprites[2].posY);
            int[] temp = ballSprites[0].getCollisionRect(0);
            ballMiddleY = temp[1] + temp[3] / 2 + GameCanvas.getInstance()
                    .toCameraY(ballSprites[0].posY);
        }

        // Adds 55, then scales by screenHeight * 11 / 1500, multiplying first to keep integer
        // precision. E.g. ballMiddleY - playerTopY of -35 on a 320 px screen: 20 * 320 * 11 / 100
        // / 15 = 46 px above the pointer's rest.
        int barPosY = (-playerTopY + ballMiddleY)
                + 55;
        barPosY = GameCanvas.screenHeight * barPosY * 11 / 100 / 15;
        // barTop sits directly above barBottom, the pair centred on the screen's middle.
        barBottom.drawFrame(g, barOffset,
                (GameCanvas.screenHeight - barTotalHeight) / 2 + barTop.getHeight());
        barTop.drawFrame(g, barOffset,
                (GameCanvas.screenHeight - barTotalHeight) / 2);
        // At barPosY 0 the pointer rests one and a half pointer heights above the bar's bottom.
        barPointer.drawFrame(g,
                barOffset + (barTop.getWidth() - barPointer.getWidth()) / 2,
                (GameCanvas.screenHeight - barTotalHeight) / 2
                        + barTotalHeight - barPointer.getHeight() * 3 / 2 - barPosY);
    }

    /**
     * Draws the ball's ground shadow. Nothing is drawn when bounceHeight holds the 1000000 value
     * from a central block.
     */
    private void drawShadows(Graphics g) {

        /* Render the shadows of the front ball */
        if (bounceHeight < 10000) {

            /* Render different sprites less than the shot frame range */
            if (kickFrame < flightFrames) {

                /* Aiming left */
                if (aimPosX < goalWidth / 2) {
                    // During flight the shadow index follows kickFrame / frameDivisor, 0 to 3 over
                    // a normal flight or 3 down to 0 while rollBallBack counts kickFrame down from
                    // 48 at divisor 12; it sits half its height above the screen bottom.
                    ballShadowSprites[kickFrame / frameDivisor].setPosition(GameCanvas
                                    .toFixed((GameCanvas.screenWidth - ballShadowSprites[kickFrame
                                            / frameDivisor].getWidth())
                                            / 2 - kickOffsetX), GameCanvas
                                    .toFixed(GameCanvas.screenHeight
                                            - ballShadowSprites[kickFrame / frameDivisor].getHeight() / 2 + kickOffsetY
                                            - shadowOffset));

                    /* Aiming right */
                } else {
                    ballShadowSprites[kickFrame / frameDivisor]
                            .setPosition(
                                    GameCanvas
                                            .toFixed((GameCanvas.screenWidth - ballShadowSprites[kickFrame
                                                    / frameDivisor].getWidth()) / 2 + kickOffsetX),
                                    GameCanvas
                                            .toFixed(GameCanvas.screenHeight
                                                    - ballShadowSprites[kickFrame / frameDivisor].getHeight() / 2
                                                    + kickOffsetY - shadowOffset));
                }
                ballShadowSprites[kickFrame / frameDivisor].render(g);
            }

            /* The difference in shadow rendering */
            else {

                /* Aiming left */
                if (aimPosX < goalWidth / 2) {
                    // After the flight the final shadow sprite sits only a quarter of its height
                    // above the bottom; kickOffsetX is applied per aim side as in drawBall.
                    ballShadowSprites[flightFrames / frameDivisor].setPosition(
                            GameCanvas
                                    .toFixed((GameCanvas.screenWidth
                                            - ballShadowSprites[flightFrames / frameDivisor]
                                            .getWidth())
                                            / 2 - kickOffsetX), GameCanvas
                                    .toFixed(GameCanvas.screenHeight
                                            - ballShadowSprites[flightFrames / frameDivisor].getHeight()
                                            / 4 + kickOffsetY - shadowOffset));

                    /* Aiming right */
                } else {
                    ballShadowSprites[flightFrames / frameDivisor]
                            .setPosition(
                                    GameCanvas
                                            .toFixed((GameCanvas.screenWidth - ballShadowSprites[flightFrames
                                                    / frameDivisor].getWidth()) / 2 + kickOffsetX),
                                    GameCanvas
                                            .toFixed(GameCanvas.screenHeight
                                                    - ballShadowSprites[flightFrames / frameDivisor].getHeight()
                                                    / 4 + kickOffsetY - shadowOffset));
                }
                ballShadowSprites[flightFrames / frameDivisor].render(g);
            }
        }
    }

    /**
     * Draws ballSprites[kickFrame / frameDivisor] until the flight ends and
     * ballSprites[flightFrames / frameDivisor] after, at the centred x shifted by kickOffsetX and
     * at y screenHeight - height + kickOffsetY + ballOffset.
     */
    private void drawBall(Graphics g) {

        /* Render different sprites less than the shot frame range */
        if (kickFrame < flightFrames) {
            if (aimPosX < goalWidth / 2) {
                ballSprites[kickFrame / frameDivisor].setPosition(
                        GameCanvas
                                .toFixed((GameCanvas.screenWidth - ballSprites[kickFrame
                                        / frameDivisor].getWidth())
                                        / 2 - kickOffsetX), GameCanvas
                                .toFixed(GameCanvas.screenHeight
                                        - ballSprites[kickFrame / frameDivisor].getHeight()
                                        + (kickOffsetY + ballOffset)));

                /* Aiming right */
            } else {
                ballSprites[kickFrame / frameDivisor].setPosition(
                        GameCanvas
                                .toFixed((GameCanvas.screenWidth - ballSprites[kickFrame
                                        / frameDivisor].getWidth())
                                        / 2 + kickOffsetX), GameCanvas
                                .toFixed(GameCanvas.screenHeight
                                        - ballSprites[kickFrame / frameDivisor].getHeight()
                                        + (kickOffsetY + ballOffset)));
            }
            // swayIndex picks the spin frame.
            ballSprites[kickFrame / frameDivisor].frameIndex = swayIndex;
            ballSprites[kickFrame / frameDivisor].render(g);

        } else {

            /* Aiming left */
            if (aimPosX < goalWidth / 2) {
                ballSprites[flightFrames / frameDivisor].setPosition(
                        GameCanvas
                                .toFixed((GameCanvas.screenWidth
                                        - ballSprites[flightFrames / frameDivisor].getWidth())
                                        / 2 - kickOffsetX), GameCanvas
                                .toFixed(GameCanvas.screenHeight
                                        - ballSprites[flightFrames / frameDivisor].getHeight()
                                        + (kickOffsetY + ballOffset)));

                /* Aiming right */
            } else {
                ballSprites[flightFrames / frameDivisor].setPosition(
                        GameCanvas
                                .toFixed((GameCanvas.screenWidth - ballSprites[flightFrames
                                        / frameDivisor].getWidth())
                                        / 2 + kickOffsetX), GameCanvas
                                .toFixed(GameCanvas.screenHeight
                                        - ballSprites[flightFrames / frameDivisor].getHeight()
                                        + (kickOffsetY + ballOffset)));
            }
            ballSprites[flightFrames / frameDivisor].frameIndex = swayIndex;
            ballSprites[flightFrames / frameDivisor].render(g);
        }
    }

    /**
     * Before a result the keeper sweeps sideways at difficulty + 1 px per frame between 0 and
     * goalWidth minus its width while bobbing between y 5 and the goal height minus its height;
     * once kickInProgress is set only the bob continues, and it fades out.
     */
    private void moveGoalkeeper() {

        /* Goalkeeper dive */
        if (kickInProgress) {
            if (keeperMovingDown) {
                // keeperSpeed / 350 is the pixel step, e.g. 1000 gives 2. Going down loses a tenth
                // of keeperSpeed per frame and going up gains a fourteenth.
                keeperY = keeperY + (keeperSpeed / 350);
                keeperSpeed -= keeperSpeed / 10;
                // Sprite frames step back while sinking and forward while rising, on odd frames
                // only.
                if (goalkeeperSprite.frameIndex > 0 && frameCount % 2 == 1) {
                    goalkeeperSprite.frameIndex--;
                }
                if (keeperY > goalLeftEnd.getHeight() - goalkeeperSprite.getHeight()) {
                    keeperMovingDown = false;
                }
            } else {
                if (goalkeeperSprite.frameIndex < goalkeeperSprite
                        .getFrameCount() - 1 && frameCount % 2 == 1) {
                    goalkeeperSprite.frameIndex++;
                }
                keeperY = keeperY - keeperSpeed / 350;
                keeperSpeed += keeperSpeed / 14;
                if (keeperY < 5) {
                    keeperMovingDown = true;
                }
            }
            // Once the step drops under 1 px (keeperSpeed below 350) the keeper sinks 1 px per
            // frame to the bottom while its frames run forward.
            if (keeperSpeed / 350 < 1) {
                if (keeperY < goalLeftEnd.getHeight()
                        - goalkeeperSprite.getHeight()) {
                    keeperY++;
                }
                if (goalkeeperSprite.frameIndex < goalkeeperSprite
                        .getFrameCount() - 1 && frameCount % 2 == 1) {
                    goalkeeperSprite.frameIndex++;
                }
            }

            /* Goalkeeper moving left to right */
        } else {
            if (keeperMovingRight) {
                keeperX += difficulty + 1;
                if (keeperX > goalWidth - goalkeeperSprite.getWidth()) {
                    keeperMovingRight = false;
                }
            } else {
                keeperX -= difficulty + 1;
                if (keeperX < 0) {
                    keeperMovingRight = true;
                }
            }
            if (keeperMovingDown) {
                keeperY = keeperY + (keeperSpeed / 350);
                // In the sweep the bob changes more gently: a seventeenth lost going down, a
                // twelfth gained going up, e.g. 1000 becomes 942 and then 887.
                keeperSpeed -= keeperSpeed / 17;
                if (goalkeeperSprite.frameIndex > 0 && frameCount % 2 == 1) {
                    goalkeeperSprite.frameIndex--;
                }

                if (keeperY > goalLeftEnd.getHeight() - goalkeeperSprite.getHeight()) {
                    keeperMovingDown = false;
                }
            } else {

                if (goalkeeperSprite.frameIndex < goalkeeperSprite
                        .getFrameCount() - 1 && frameCount % 2 == 1) {
                    goalkeeperSprite.frameIndex++;
                }

                keeperY = keeperY - (keeperSpeed / 350);
                keeperSpeed += keeperSpeed / 12;
                if (keeperY < 5) {
                    keeperMovingDown = true;
                }
            }

            // Keeps the sweep's bob speed between 300 and 1300, a 0 to 3 px step; anything under
            // 250 jumps to 300.
            if (keeperSpeed > 1300) {
                keeperSpeed = 1300;
            }

            if (keeperSpeed < 250) {
                keeperSpeed = 300;
            }
        }
    }

    /**
     * Bounces the ball. ballOffset moves by swingSpeed / 425 px per frame. Each landing cuts
     * bounceHeight, and the bouncing stops once bounceHeight is at most 1.
     */
    private void bounceBall() {

        // After the flight, when kickFrame is at least flightFrames, the final sprite pair is
        // tracked; the next branch covers the rollback, when kickFrame has counted below
        // flightFrames.
        if (bounceHeight > 1 && kickFrame >= flightFrames && bounceHeight < 10000) {

            if (!ballRising) {
                // Falling: the ball drops until its y passes the shadow's y minus the ball's
                // height, then turns up, losing a sixth of swingSpeed.
                if (GameCanvas.fromFixed(ballSprites[flightFrames / frameDivisor].posY) > GameCanvas
                        .fromFixed(ballShadowSprites[flightFrames / frameDivisor].posY)
                        - ballSprites[flightFrames / frameDivisor].getHeight()) {
                    ballRising = true;
                    ballOffset -= swingSpeed / 425;
                    swingSpeed -= swingSpeed / 6;
                } else {
                    ballOffset += swingSpeed / 425;
                    swingSpeed += swingSpeed / 18;
                }
            } else {
                // The ball has risen bounceHeight px above its shadow and falls again. Halving
                // bounceHeight makes each bounce lower.
                if (GameCanvas.fromFixed(ballSprites[flightFrames / frameDivisor].posY) < GameCanvas
                        .fromFixed(ballShadowSprites[flightFrames / frameDivisor].posY) - bounceHeight) {
                    ballRising = false;
                    bounceHeight /= 2;
                    ballOffset += swingSpeed / 425;
                    swingSpeed += swingSpeed / 18;
                } else {
                    ballOffset -= swingSpeed / 425;
                    swingSpeed -= swingSpeed / 20;
                    // If the rise slows under 1 px per frame (swingSpeed below 425), the ball
                    // turns to fall early and 425 is added back so it keeps moving.
                    if (swingSpeed / 425 < 1) {
                        ballRising = false;
                        swingSpeed += 425;
                    }
                }
            }

            // The spin frame turns backward for a left aim and forward for a right aim, wrapping
            // at 0 and spinFrames.
            if (aimPosX < goalWidth / 2) {
                if (--swayIndex < 0)
                    swayIndex = spinFrames;
            } else {
                if (++swayIndex > spinFrames) {
                    swayIndex = 0;
                }
            }

        } else if (bounceHeight > 1 && bounceHeight < 10000) {

            if (!ballRising) {
                if (GameCanvas.fromFixed(ballSprites[kickFrame / frameDivisor].posY) > GameCanvas
                        .fromFixed(ballShadowSprites[kickFrame / frameDivisor].posY)
                        - ballSprites[kickFrame / frameDivisor].getHeight()) {
                    ballRising = true;
                    ballOffset -= swingSpeed / 425;
                    swingSpeed -= swingSpeed / 5;
                } else {
                    ballOffset += swingSpeed / 425;
                    swingSpeed += swingSpeed / 18;
                }
            } else {
                if (GameCanvas.fromFixed(ballSprites[kickFrame / frameDivisor].posY) < GameCanvas
                        .fromFixed(ballShadowSprites[kickFrame / frameDivisor].posY) - bounceHeight) {
                    ballRising = false;
                    // During the rollback each turn keeps a third of the height, e.g. 30 becomes
                    // 30 - 20 = 10.
                    bounceHeight -= bounceHeight * 2 / 3;
                    ballOffset += swingSpeed / 425;
                    swingSpeed += swingSpeed / 18;
                } else {
                    ballOffset -= swingSpeed / 425;
                    swingSpeed -= swingSpeed / 18;
                    if (swingSpeed / 425 < 1) {
                        // Running out of upward speed also cuts bounceHeight in this branch.
                        bounceHeight -= bounceHeight * 2 / 3;
                        ballRising = false;
                        swingSpeed += 425;
                    }
                }
            }

            if (aimPosX < goalWidth / 2) {
                if (--swayIndex < 0)
                    swayIndex = spinFrames;
            } else {
                if (++swayIndex > spinFrames) {
                    swayIndex = 0;
                }
            }

        } else {
            if (bounceHeight < 10000) {
                // ~(n - 1) equals -n, so the settled ball shifts by -shadowOffset, the same amount
                // as its shadow.
                ballOffset = ~(shadowOffset - 1);
            } else if (bounceHeight > 10000) {
                // A central block lifts the ball steadily by swingSpeed / 200 px per frame, e.g. 5
                // at 1000.
                ballOffset -= swingSpeed / 200;
            }

        }
    }

    /**
     * Bounces the ball and, while it still bounces and kickFrame is above 0, adds kickPower to
     * kickOffsetX, counts kickFrame down and decrements shadowOffset, so drawBall and drawShadows
     * step back through the sprite indexes. After a block kickFrame starts at 48, allowing at most
     * 48 steps.
     */
    private void rollBallBack() {

        bounceBall();
        if (bounceHeight > 1 && kickFrame > 0) {
            if (aimPosX < goalWidth / 2) {
                kickOffsetX = kickOffsetX + kickPower;
            } else {
                kickOffsetX = kickOffsetX + kickPower;
            }

            kickFrame--;
            shadowOffset--;
        }
    }

    /**
     * Prepares the next kick. purge true follows a failure: it clears bonusCount and the failure
     * flags, and with no shots left moves to state 9 while leaving the player and ball where they
     * are. purge false follows a goal and keeps the goal streak.
     */
    private void resetRound(boolean purge) {
        // Post-increment: calls one to four leave the counter at 1 to 4, and the fifth finds 4,
        // resets it to 0 and raises the difficulty.
        if (roundCounter++ == 4) {
            roundCounter = 0;
            difficulty++;
            kickSpeed++;
            pointsPerShot++;
            skipAnimation = false;
        }
        kickInProgress = false;
        // With shots left, or after a goal, the kicker and ball go back to the start and state 1
        // pans the camera to the kicker.
        if (shotsLeft != 0 || !purge) {
            resetPlayerPosition();
            state = 1;
            animFrame = 0;
            animState = 0;
            kickOffsetX = 0;
            kickOffsetY = 0;
            shadowOffset = 0;
            ballOffset = 0;
            kickFrame = 0;
            bounceHeight = 0;
        }
        // Restores the normal 8 / 2 flight after a block's 48 / 12 and resets the speeds; the
        // keeper's bob speed is reset to 800 here, against 1000 at load.
        flightFrames = 8;
        frameDivisor = 2;
        kickPower = 800;
        swingSpeed = 1000;
        keeperSpeed = 800;
        ballRising = false;
        keeperContact = false;
        showGoalBanner = false;
        // Places the shot sprite back at the kicker's start and rewinds it and the air-fall sprite
        // to frame 0.
        geekSprites[2].setPosition(GameCanvas.toFixed(geekX),
                GameCanvas.toFixed(geekY));
        geekSprites[2].frameIndex = 0;
        geekSprites[3].frameIndex = 0;
        resultType = 0;
        showResult = false;
        if (purge) {
            bonusCount = 0;
            wasSaved = false;
            wasBlocked = false;

            if (shotsLeft <= 0) {
                state = 9;
            }
        }
    }

}
