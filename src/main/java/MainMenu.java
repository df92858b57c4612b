/*
 * Runs a menu layer with a main screen and five entries. Around it sit other screens one screen
 * away: settings above, about below, high scores to the right and game select to the left, with
 * the exit panel sliding in from the right. update() reads the tapped keys for the current state
 * and moves the slide counters toward the target screen. It turns those counters into camera
 * offsets through an eased cubic curve. render() then draws every screen whose bit is set in
 * screenMask, so both the old and the new screen show while a slide runs. loadAssets() must run
 * first because it loads sprites, text, curve coefficients and saved settings. The state, slide
 * and label fields are public static, so other code can read or set them.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game layer whose screen state is advanced by update() and drawn by render(). Each screen's
 * content is offset by one screen width or height from the main screen.
 */
public final class MainMenu
  extends GameLayer
{
  /**
   * Current screen code: 4 main, 8 settings, 16 high scores, 32 about, 64 game select, 128 exit.
   * Choosing an entry switches it to the target at once, before the slide finishes.
   */
  public static int state = 4;
  /**
   * Bit set of the screens render() draws. During a slide it holds the old and new bits, for
   * example 4|16 = 20. When a slide arrives it is reset to the single bit of that screen.
   */
  public static int screenMask = 4;
  /**
   * One-based row of the shown high-score board that is drawn bold; -1 bolds nothing. Switching
   * boards resets it to -1.
   */
  public static int highlight = -1;
  /**
   * True while a slide runs or the logo shake lasts. It hides the soft-key labels, and in the main
   * state it lets the slide-back code run.
   */
  private boolean transitioning;
  /**
   * Slide progress per axis, where 256 means one full screen. The sign gives the direction:
   * negative x is game select, positive x is high scores, negative y is settings and positive y is
   * about.
   */
  public static int slideX = 0;
  public static int slideY = 0;
  /**
   * Amount added to a slide counter per update. At 30, a full 256 slide takes 9 updates: 8 * 30 =
   * 240, then 270 is clamped to 256.
   */
  public static int slideSpeed = 30;
  /**
   * Set only when the exit slide completes, together with active = false.
   */
  protected boolean finished;
  /**
   * Asks the next update() to start track 0. It is static, so a menu object built later still sees
   * it.
   */
  private static boolean needsRefresh;
  /**
   * When true, the high-score screen shows a letter grid for typing a name instead of a board.
   */
  protected static boolean enteringName;
  /**
   * Index into alphabet. The value alphabet.length() (26) selects the end entry rather than a
   * letter.
   */
  private int charCursor;
  /**
   * Name being typed, capped at 10 characters by the select handler.
   */
  private String enteredName = "";
  /**
   * Number of letters render() placed on the first grid row. It is used to line the end entry up
   * with an existing column.
   */
  private int firstRowLength = -1;
  private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * One slot per letter plus one for the end entry. Each slot holds the on-screen x of a letter
   * centre as drawn by the last render(), and update() reads these values for up and down moves.
   */
  private int[] charPositions = new int[alphabet.length() + 1];
  /**
   * Left x of each drawn glyph: its centre minus half the glyph width.
   */
  private int[] charOffsets = new int[alphabet.length() + 1];
  private String highscoreEnterHint;
  private String highscoreEnterEndHint;
  private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final int screenWidth = GameCanvas.screenWidth;
  public static final int screenHeight = GameCanvas.screenHeight;
  /**
   * Fixed seed, so the landing shake follows the same offsets on every run.
   */
  private Random random = new Random(132112890L);
  private String[] menuItems = new String[5];
  private int selectedMenuIndex;
  private Sprite poleEnd;
  private Sprite poleMiddle;
  private Sprite poleShadow;
  private Sprite poleTop;
  private Sprite signBolt;
  private Sprite signMiddle;
  private Sprite signPanel;
  /**
   * Board titles; the index matches the board index into SaveData.names and SaveData.scores.
   */
  private String[] highscoreOptions = new String[3];
  /**
   * Board currently shown. After a name is saved, it is set to the board that received the score.
   */
  private int highscoreIndex;
  private String[] gameNames = new String[3];
  /**
   * Sign picked on the game-select screen; 0 is the top sign. It is copied to FCNerds.selectedGame
   * when a match starts.
   */
  private int gameSelection;
  /**
   * Time the logo landed; -1 means it has not landed yet. Because of this sentinel, the shake and
   * the music request happen once.
   */
  private long animStartTime = -1L;
  /**
   * Frame of the dirt sprite. It is advanced once per update during the shake until the last
   * frame.
   */
  private int logoFrame;
  private Sprite gradient;
  private Sprite logo;
  private Sprite logoDirt;
  private Sprite menuArrow;
  private Sprite highscoreArrow;
  private Sprite scoreboardFrame;
  private Sprite scoreboardBottom;
  private Sprite pointer;
  /**
   * Bob offset of the game-select pointer, stepped once per render. Together with pointerDirection
   * it swings between -1 and 6.
   */
  private int pointerOffset;
  private int pointerDirection = 0;
  private String[] aboutLines;
  public static String backLabel;
  public static String selectLabel;
  public static String okLabel;
  private String deleteLabel;
  /**
   * Row labels of the settings screen: index 0 is sound, index 1 is difficulty. The last row is
   * read as the level.
   */
  private static String[] settingsLabels = new String[2];
  /**
   * Choices per settings row, filled in loadAssets with 2 entries for sound and 3 for difficulty.
   */
  private String[][] settingsValues;
  /**
   * Chosen entry per settings row. The last row also becomes FCNerds.level when leaving settings
   * or starting a match.
   */
  public static int[] settingsSelection = new int[settingsLabels.length];
  /**
   * Last stored choice per row, compared on leaving settings to decide whether to write save data.
   */
  public static int[] settingsSavedSelection = new int[settingsLabels.length];
  private int settingsIndex;
  /**
   * Logo fall speed in 16.16 fixed point. It grows by 100000 per update, about 1.5 px per update.
   */
  private int scrollVelocity;
  /**
   * Logo fall distance in 16.16 fixed point. Its integer part is the y of the logo's bottom edge.
   */
  private int scrollPosition;
  private int scrollLimit;
  /**
   * Cubic coefficients used by curveValue. curveDivisor scales the output so that an input of 256
   * gives 256.
   */
  private static long curveCoefA;
  private static long curveCoefB;
  private static int curveDivisor;
  
  /**
   * Computes the curve once with divisor 256, then stores that raw result as the divisor. The raw
   * value at 256 is (-10752 + 16384) / 256 = 22, so afterwards curveValue(256) = 5632 / 22 = 256.
   * This must run before any curveValue call, because the divisor starts at 0.
   */
  private static void initCurve()
  {
    curveDivisor = 256;
    curveCoefA = -42L;
    curveCoefB = 64L;
    curveDivisor = curveValue(256);
  }
  
  // Eases slide progress (0..256) into a 0..256 offset
  private static int curveValue(int value)
  {
    // Evaluates -42 v³/65536 + 64 v²/256, divided by curveDivisor. Traced values: 64 gives 38, 128
    // gives 125, 192 gives 212 and 256 gives 256, so motion starts slow, speeds up mid-way and
    // settles at the end. 257 also gives 256. The curve is not odd, so callers pass the magnitude
    // and restore the sign themselves.
    long v = value;long v2 = v * v;
    return (int)(((curveCoefA * v * v2 >> 16) + (curveCoefB * v2 >> 8)) / curveDivisor);
  }
  
  private int frameCount = 0;
  
  /**
   * Must run before the first update or render. It builds every sprite, all text, the curve and
   * the settings defaults.
   */
  public final void loadAssets()
  {
    this.poleEnd = new Sprite(ResourceLoader.getInstance().load("poleend.s"));
    this.poleMiddle = new Sprite(ResourceLoader.getInstance().load("polemiddle.s"));
    this.poleShadow = new Sprite(ResourceLoader.getInstance().load("poleshadow.s"));
    this.poleTop = new Sprite(ResourceLoader.getInstance().load("poletop.s"));
    this.signBolt = new Sprite(ResourceLoader.getInstance().load("signbolt.s"));
    this.signMiddle = new Sprite(ResourceLoader.getInstance().load("signmiddle.s"));
    this.signPanel = new Sprite(ResourceLoader.getInstance().load("signmiddle.s"));
    this.logo = new Sprite(ResourceLoader.getInstance().load("nerdslogo.s"));
    this.logoDirt = new Sprite(ResourceLoader.getInstance().load("logodirt.s"));
    // The dirt stays hidden until the logo lands, and while it is inactive the select and delete
    // labels are not drawn.
    this.logoDirt.active = false;
    this.menuArrow = new Sprite(ResourceLoader.getInstance().load("menuarrows.s"));
    // Second arrow sprite from the same file. It is used for the arrows beside a settings value
    // and beside the board name.
    this.highscoreArrow = new Sprite(ResourceLoader.getInstance().load("menuarrows.s"));
    this.scoreboardFrame = new Sprite(ResourceLoader.getInstance().load("scoreboardframe.s"));
    this.scoreboardBottom = new Sprite(ResourceLoader.getInstance().load("scoreboardbottom.s"));
    this.pointer = new Sprite(ResourceLoader.getInstance().load("pointer.s"));
    try
    {
      // If the pak fails to load, the error is printed and loading continues with the gradient
      // sprite and the text.
      ResourceLoader.getInstance().loadPak("/res/res.pak", false);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    this.gradient = new Sprite(ResourceLoader.getInstance().load("gradient.s"));
    this.highscoreEnterHint = Strings.get("MenuHighscoreEnter");
    this.highscoreEnterEndHint = Strings.get("MenuHighscoreEnterEnd");
    // Wrapping to screenWidth - 6 pairs with the x of 3 used when drawing, which leaves 3 px on
    // each side.
    this.aboutLines = GameCanvas.getInstance().wrapText(Strings.get("MenuAboutText"), 0, GameCanvas.screenWidth - 6);
    backLabel = Strings.get("MenuBack");
    selectLabel = Strings.get("MenuSelect");
    this.deleteLabel = Strings.get("MenuDelete");
    okLabel = Strings.get("MenuOK");
    // Filled from Strings here. The static selection arrays sized from it at class load stay at
    // length 2, matching the two labels.
    settingsLabels = new String[2];
    settingsLabels[0] = Strings.get("MenuSettingsSounds");
    settingsLabels[1] = Strings.get("MenuSettingsDifficulty");
    this.settingsValues = new String[settingsLabels.length][];
    this.settingsValues[0] = new String[2];
    this.settingsValues[1] = new String[3];
    this.settingsValues[0][0] = Strings.get("MenuSettingsSoundsOn");
    this.settingsValues[0][1] = Strings.get("MenuSettingsSoundsOff");
    this.settingsValues[1][0] = Strings.get("MenuSettingsDifficulty1");
    this.settingsValues[1][1] = Strings.get("MenuSettingsDifficulty2");
    this.settingsValues[1][2] = Strings.get("MenuSettingsDifficulty3");
    this.menuItems[0] = Strings.get("MenuStart");
    this.menuItems[1] = Strings.get("MenuHighscore");
    this.menuItems[2] = Strings.get("MenuSettings");
    this.menuItems[3] = Strings.get("MenuAbout");
    this.menuItems[4] = Strings.get("MenuExit");
    this.highscoreOptions[0] = Strings.get("MenuHighscorePenalty");
    this.highscoreOptions[1] = Strings.get("MenuHighscoreHandling");
    this.highscoreOptions[2] = Strings.get("MenuHighscoreTackling");
    // The game-select signs reuse the board titles, so sign i and board i share a name.
    this.gameNames[0] = this.highscoreOptions[0];
    this.gameNames[1] = this.highscoreOptions[1];
    this.gameNames[2] = this.highscoreOptions[2];
    
    initCurve();
    // The logo is drawn with its bottom at the fall distance. Stopping here leaves its top at
    // (screenHeight - logoHeight) / 2 + 10, which is centred and 10 px lower.
    this.scrollLimit = (this.logo.getHeight() + (GameCanvas.screenHeight - this.logo.getHeight()) / 2 + 10);
    // Defaults: the sound row on entry 1 (off) and difficulty on entry 1, each also stored as the
    // saved value.
    settingsSelection[0] = 1;settingsSavedSelection[0] = 1;
    settingsSelection[1] = 1;settingsSavedSelection[1] = 1;
    // Entry 0 of the sound row is the "on" text, so an active sound flag moves the selection
    // there.
    if (FCNerds.soundOn)
    {
      settingsSelection[0] = 0;MainMenu.settingsSavedSelection[0] = 0;
    }
    // Saved data is read after the settings defaults above, so the saved level wins.
    SaveData.load();
    GameCanvas.getInstance().reset();
  }
  
  /**
   * Runs one frame: it starts pending music, turns the slide counters into camera offsets, then
   * handles the keys for the current state.
   */
  public final void update()
  {
    // needsRefresh is set when the logo lands or when a match starts. The track starts on a later
    // update, and only while sound is on.
    if ((FCNerds.soundOn) && (this.needsRefresh))
    {
      MidiPlayer.playTrack(0);
      this.needsRefresh = false;
    }
    // The magnitude is eased and the sign restored. Example: width 240 and slideX 128 give 125 *
    // 240 >> 8 = 117 px of camera offset.
    if (slideX > 0) {
      GameCanvas.getInstance().cameraX = (curveValue(slideX) * GameCanvas.screenWidth >> 8);
    } else {
      GameCanvas.getInstance().cameraX = (-(curveValue(-slideX) * GameCanvas.screenWidth >> 8));
    }
    // Same mapping for the vertical axis. For example, slideY -256 puts cameraY exactly one screen
    // height up.
    if (slideY > 0) {
      GameCanvas.getInstance().cameraY = (curveValue(slideY) * GameCanvas.screenHeight >> 8);
    } else {
      GameCanvas.getInstance().cameraY = (-(curveValue(-slideY) * GameCanvas.screenHeight >> 8));
    }
    switch (state)
    {
    default: 
      break;
    // Main screen. When returning, each axis moves toward zero by slideSpeed and is clamped so it
    // cannot pass zero. Once both axes are zero, only the main bit stays in screenMask.
    case 4: 
      if (this.transitioning)
      {
        if (slideY < 0)
        {
          slideY += slideSpeed;
          if (slideY > 0) {
            slideY = 0;
          }
        }
        if (slideY > 0)
        {
          slideY -= slideSpeed;
          if (slideY < 0) {
            slideY = 0;
          }
        }
        if (slideX > 0)
        {
          slideX -= slideSpeed;
          if (slideX < 0) {
            slideX = 0;
          }
        }
        if (slideX < 0)
        {
          slideX += slideSpeed;
          if (slideX > 0) {
            slideX = 0;
          }
        }
        if ((slideX == 0) && (slideY == 0))
        {
          this.transitioning = false;state = 4;screenMask = 4;
        }
      }
      // Bits 0x4 and 0x20 step backward and forward through the five entries, wrapping at both
      // ends.
      if ((GameCanvas.getInstance().getTappedKeys() & 0x4) != 0)
      {
        this.selectedMenuIndex -= 1;
        if (this.selectedMenuIndex < 0) {
          this.selectedMenuIndex = (this.menuItems.length - 1);
        }
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x20) != 0)
      {
        this.selectedMenuIndex += 1;
        if (this.selectedMenuIndex >= this.menuItems.length) {
          this.selectedMenuIndex = 0;
        }
      }
      // Either select bit starts a slide toward the chosen entry's screen. The main bit stays set,
      // so both screens draw during the slide.
      if (((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0) || ((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0))
      {
        this.transitioning = true;
        switch (this.selectedMenuIndex)
        {
        case 0: 
          state = 64;screenMask |= 0x40;
          break;
        case 1: 
          state = 16;screenMask |= 0x10;
          break;
        case 2: 
          state = 8;screenMask |= 0x8;
          break;
        case 3: 
          state = 32;screenMask |= 0x20;
          break;
        case 4: 
          state = 128;screenMask |= 0x80;
          break;
        }
      }
      // Logo fall uses plain gravity on 16.16 values. Keys are handled above this, so an entry can
      // be chosen before the logo lands.
      this.scrollPosition += this.scrollVelocity;
      this.scrollVelocity += 100000;
      // On landing, the position is clamped to the limit and speed drops to zero. animStartTime is
      // set only on the first landing, so music is requested once.
      if (this.scrollPosition >> 16 > this.scrollLimit)
      {
        this.scrollPosition = (this.scrollLimit << 16);
        this.logoDirt.active = true;
        this.scrollVelocity = 0;
        if (this.animStartTime == -1L)
        {
          this.animStartTime = System.currentTimeMillis();
          if (FCNerds.soundOn) {
            this.needsRefresh = true;
          }
        }
      }
      // For 500 ms after landing, the camera shakes by -3 to +2 px and transitioning is held true,
      // which hides the labels. The slide-back step at the top of the next update clears it again,
      // because both counters are zero.
      if ((System.currentTimeMillis() - this.animStartTime < 500L) && (this.animStartTime != -1L))
      {
        
        GameCanvas.getInstance().cameraY += Math.abs(this.random.nextInt()) % 6 - 3;
        this.transitioning = true;
        // The early return only skips the break; nothing else follows in this case.
        if (this.logoFrame < this.logoDirt.getFrameCount() - 1)
        {
          this.logoFrame += 1;
          return;
        }
      }
      break;
    // Settings screen, above the main one. The slide runs to -257 rather than -256, but
    // curveValue(257) is also 256, so the camera still ends exactly one screen up. The clamp makes
    // the equality test reachable: steps of 30 reach -270, which is clamped to -257.
    case 8: 
      if (this.transitioning)
      {
        slideY -= slideSpeed;
        if (slideY < -257) {
          slideY = -257;
        }
        if (slideY == -257)
        {
          this.transitioning = false;state = 8;screenMask = 8;
        }
      }
      // The back bit stores the last row as the level and copies rows into the saved copy. The
      // loop starts at 1, so only rows after the sound row are compared and copied, and
      // saveBoard(1) runs only if one of them changed.
      if ((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0)
      {
        FCNerds.level = settingsSelection[(settingsSelection.length - 1)];
        boolean save = false;
        for (int i = 1; i < settingsSelection.length; i++)
        {
          if (settingsSelection[i] != settingsSavedSelection[i]) {
            save = true;
          }
          settingsSavedSelection[i] = settingsSelection[i];
        }
        if (save) {
          SaveData.saveBoard(1);
        }
        state = 4;screenMask |= 0x4;
        this.transitioning = true;
      }
      // Bits 0x2 and 0x40 move between rows with wrap-around.
      if ((GameCanvas.getInstance().getTappedKeys() & 0x2) != 0)
      {
        this.settingsIndex -= 1;
        if (this.settingsIndex < 0) {
          this.settingsIndex = (settingsSelection.length - 1);
        }
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x40) != 0)
      {
        this.settingsIndex += 1;
        if (this.settingsIndex >= settingsSelection.length) {
          this.settingsIndex = 0;
        }
      }
      // The sound flag is set from the value before the step. Row 0 has two entries, so a step
      // always leaves the current one: leaving entry 0 (on) stops playback, and leaving entry 1
      // starts track 0.
      if ((GameCanvas.getInstance().getTappedKeys() & 0x4) != 0)
      {
        if (this.settingsIndex == 0) {
          if (settingsSelection[this.settingsIndex] == 0)
          {
            MidiPlayer.stopPlayback();
            FCNerds.soundOn = false;
          }
          else
          {
            FCNerds.soundOn = true;
            MidiPlayer.playTrack(0);
          }
        }
        if (this.settingsIndex == 1) {
          if (settingsSelection[this.settingsIndex] == 0) {
            FCNerds.musicOn = false;
          } else {
            FCNerds.musicOn = true;
          }
        }
        // Steps the row's value with wrap-around over that row's choice count. For difficulty, 0
        // steps back to 2.
        settingsSelection[this.settingsIndex] -= 1;
        if (settingsSelection[this.settingsIndex] < 0) {
          settingsSelection[this.settingsIndex] = (this.settingsValues[this.settingsIndex].length - 1);
        }
      }
      // Mirror of the previous branch with the step going forward; the same pre-step flag logic
      // applies.
      if ((GameCanvas.getInstance().getTappedKeys() & 0x20) != 0)
      {
        if (this.settingsIndex == 0) {
          if (settingsSelection[this.settingsIndex] == 0)
          {
            MidiPlayer.stopPlayback();
            FCNerds.soundOn = false;
          }
          else
          {
            FCNerds.soundOn = true;
            MidiPlayer.playTrack(0);
          }
        }
        if (this.settingsIndex == 1) {
          if (settingsSelection[this.settingsIndex] == 0) {
            FCNerds.musicOn = false;
          } else {
            FCNerds.musicOn = true;
          }
        }
        settingsSelection[this.settingsIndex] += 1;
        if (settingsSelection[this.settingsIndex] >= this.settingsValues[this.settingsIndex].length) {
          settingsSelection[this.settingsIndex] = 0;
        }
      }
      break;
    // High-score screen, right of the main one; slideX runs to 256.
    case 16: 
      if (this.transitioning)
      {
        slideX += slideSpeed;
        if (slideX > 256) {
          slideX = 256;
        }
        if (slideX == 256)
        {
          this.transitioning = false;state = 16;screenMask = 16;
        }
      }
      // Browsing mode: bits 0x4 and 0x20 switch among the three boards and clear the bold row.
      // Back returns to the main screen. While a name is being typed, back deletes a character
      // instead.
      if (!enteringName)
      {
        if ((GameCanvas.getInstance().getTappedKeys() & 0x4) != 0)
        {
          this.highscoreIndex -= 1;
          if (this.highscoreIndex < 0) {
            this.highscoreIndex = (this.highscoreOptions.length - 1);
          }
          highlight = -1;
        }
        if ((GameCanvas.getInstance().getTappedKeys() & 0x20) != 0)
        {
          this.highscoreIndex += 1;
          if (this.highscoreIndex >= this.highscoreOptions.length) {
            this.highscoreIndex = 0;
          }
          highlight = -1;
        }
        if ((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0)
        {
          state = 4;screenMask |= 0x4;
          this.transitioning = true;
          highlight = -1;
          return;
        }
      }
      else
      {
        // Typing mode. Left and right move one step in alphabet order, between 0 and the end
        // entry, without wrapping.
        if (((GameCanvas.getInstance().getTappedKeys() & 0x4) != 0) && (this.charCursor > 0)) {
          this.charCursor -= 1;
        }
        if (((GameCanvas.getInstance().getTappedKeys() & 0x20) != 0) && (this.charCursor < this.alphabet.length())) {
          this.charCursor += 1;
        }
        // Up and down jump to the nearest earlier or later slot whose x equals the current one,
        // which is the same grid column. If no slot matches, the cursor stays where it is. The x
        // values come from the last render, so this relies on render having run since the grid
        // appeared.
        if ((GameCanvas.getInstance().getTappedKeys() & 0x2) != 0)
        {
          int column = this.charPositions[this.charCursor];
          for (int i = this.charCursor - 1; i >= 0; i--) {
            if (this.charPositions[i] == column)
            {
              this.charCursor = i;
              break;
            }
          }
        }
        if ((GameCanvas.getInstance().getTappedKeys() & 0x40) != 0)
        {
          int column = this.charPositions[this.charCursor];
          for (int i = this.charCursor + 1; i < this.alphabet.length() + 1; i++) {
            if (this.charPositions[i] == column)
            {
              this.charCursor = i;
              break;
            }
          }
        }
        // A select bit on a letter appends it only while the name is shorter than 10. On the end
        // entry it saves the score.
        if (((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) || ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0))
        {
          if (this.charCursor < this.alphabet.length())
          {
            if (this.enteredName.length() < 10) {
              this.enteredName = (this.enteredName + this.alphabet.charAt(this.charCursor));
            }
          }
          else
          {
            // Choosing "end" stores the score on board FCNerds.selectedGame and then shows that
            // board. An empty name is saved as a single space.
            enteringName = false;state = 16;screenMask |= 0x10;
            if ((this.enteredName == null) || (this.enteredName.length() == 0)) {
              this.enteredName = " ";
            }
            SaveData.addScore(FCNerds.selectedGame, this.enteredName, MatchScreen.matchScore);
            this.highscoreIndex = FCNerds.selectedGame;
          }
        }
        // Back removes the last character. With an empty name it does nothing, and the screen
        // stays in typing mode.
        if (((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0) && 
          (this.enteredName.length() > 0))
        {
          this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
          return;
        }
      }
      break;
    // About screen, below the main one; slideY runs to 256.
    case 32: 
      if (this.transitioning)
      {
        slideY += slideSpeed;
        if (slideY > 256) {
          slideY = 256;
        }
        if (slideY == 256)
        {
          this.transitioning = false;state = 32;screenMask = 32;
        }
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0)
      {
        state = 4;screenMask |= 0x4;
        this.transitioning = true;
        return;
      }
      break;
    // Game-select screen, left of the main one; slideX runs to -256. Bits 0x2 and 0x40 cycle the
    // three signs with wrap-around.
    case 64: 
      if (this.transitioning)
      {
        slideX -= slideSpeed;
        if (slideX < -256) {
          slideX = -256;
        }
        if (slideX == -256)
        {
          this.transitioning = false;state = 64;screenMask = 64;
        }
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x2) != 0)
      {
        this.gameSelection -= 1;
        if (this.gameSelection < 0) {
          this.gameSelection = (this.gameNames.length - 1);
        }
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x40) != 0)
      {
        this.gameSelection += 1;
        if (this.gameSelection >= this.gameNames.length) {
          this.gameSelection = 0;
        }
      }
      // Starting a match stops the music, deactivates this layer, and passes on the selected sign
      // and the last setting. needsRefresh is static, so the menu rebuilt after the match restarts
      // the music on its first update() if sound is on.
      if (((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0) || ((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0))
      {
        MidiPlayer.stopPlayback();
        this.needsRefresh = true;
        this.active = false;
        FCNerds.selectedGame = this.gameSelection;
        FCNerds.level = settingsSelection[(settingsSelection.length - 1)];
      }
      if ((GameCanvas.getInstance().getTappedKeys() & 0x400) != 0)
      {
        state = 4;screenMask |= 0x4;
        this.transitioning = true;
        return;
      }
      break;
    // Exit. slideX is not clamped here: at 30 per step it passes 256 + 30 on the tenth update
    // (300). The layer then stops the music, turns itself off and marks itself finished.
    case 128: 
      if (this.transitioning)
      {
        slideX += slideSpeed;
        if (slideX > 256 + slideSpeed)
        {
          this.transitioning = false;this.finished = true;
          MidiPlayer.stopPlayback();
          this.active = false;
        }
      }
      break;
    }
  }
  
  /**
   * Draws the back text in the bottom-right corner in the small font, hidden during slides and the
   * shake.
   */
  private void drawBackLabel(Graphics g)
  {
    if (!this.transitioning)
    {
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String label = backLabel;
      int buttonWidth = g.getFont().stringWidth(label);
      int buttonHeight = g.getFont().getHeight();
      g.setColor(255, 255, 255);
      g.drawString(label, GameCanvas.screenWidth - buttonWidth, GameCanvas.screenHeight - buttonHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Draws the select text in the bottom-left corner. It also waits until the logo has landed.
   */
  private void drawSelectLabel(Graphics g)
  {
    if ((!this.transitioning) && (this.logoDirt.active))
    {
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String label = selectLabel;
      int buttonHeight = g.getFont().getHeight();
      g.setColor(255, 255, 255);
      g.drawString(label, 2, GameCanvas.screenHeight - buttonHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Uses the same corner as the back text, so on the name screen it takes that spot. It has the
   * same conditions as the select label.
   */
  private void drawDeleteLabel(Graphics g)
  {
    if ((!this.transitioning) && (this.logoDirt.active))
    {
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String label = this.deleteLabel;
      int buttonWidth = g.getFont().stringWidth(label);
      int buttonHeight = g.getFont().getHeight();
      g.setColor(255, 255, 255);
      g.drawString(label, GameCanvas.screenWidth - buttonWidth, GameCanvas.screenHeight - buttonHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Draws sky and grass, then each screen whose bit is in screenMask, in the order settings, main,
   * about, game select, high scores, exit. Sprites are positioned by world position, with screen
   * offsets such as +screenWidth and no camera term. Direct drawString calls subtract the camera
   * offsets they need by hand.
   */
  public final void render(Graphics g)
  {
    // The sky spans 1.5 screens, from one screen above the main one down to its middle, so it
    // fills the settings screen. The grass starts at the middle and reaches through the about
    // screen.
    g.setColor(68, 166, 252);
    g.fillRect(0, -GameCanvas.screenHeight - GameCanvas.getInstance().cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.screenHeight / 2);
    g.setColor(115, 178, 22);
    g.fillRect(0, GameCanvas.screenHeight / 2 - GameCanvas.getInstance().cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.screenHeight / 2);
    
    // The gradient strip starts one screen to the left, is tiled and is centred vertically.
    this.gradient.tiled = true;
    this.gradient.setPosition(GameCanvas.toFixed(-GameCanvas.screenWidth), 
      GameCanvas.toFixed((GameCanvas.screenHeight - this.gradient.getHeight()) / 2));
    this.gradient.render(g);
    // Settings screen, one screen height up. ~cameraY is -cameraY - 1, so each y is one pixel
    // higher than y - screenHeight - cameraY.
    if ((0x8 & screenMask) == 8)
    {
      g.setFont(this.font);
      String s = this.menuItems[2];
      int w = g.getFont().stringWidth(s);
      int h = g.getFont().getHeight();
      int x = (GameCanvas.screenWidth - w) / 2;
      int y = h / 2 - 5;
      g.setColor(255, 255, 255);
      g.drawString(s, x, y + ~GameCanvas.getInstance().cameraY - screenHeight, Graphics.TOP | Graphics.LEFT);
      
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // Rows are three font lines apart: the label, the value on the next line, then a gap. The
      // block is centred and moved 10 px down; with a 12 px font and 2 rows this is (H - 72) / 2 +
      // 10.
      y = (GameCanvas.screenHeight - g.getFont().getHeight() * settingsLabels.length * 3) / 2 + 10;
      for (int i = 0; i < settingsLabels.length; i++)
      {
        w = g.getFont().stringWidth("" + settingsLabels[i]);
        g.drawString("" + settingsLabels[i], (GameCanvas.screenWidth - w) / 2, y + i * (3 * g.getFont().getHeight()) + ~GameCanvas.getInstance().cameraY - screenHeight, Graphics.TOP | Graphics.LEFT);
      }
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      for (int i = 0; i < this.settingsValues.length; i++)
      {
        w = g.getFont().stringWidth("" + this.settingsValues[i][settingsSelection[i]]);
        g.drawString("" + this.settingsValues[i][settingsSelection[i]], (GameCanvas.screenWidth - w) / 2, g.getFont().getHeight() + y + i * (3 * g.getFont().getHeight()) + ~GameCanvas.getInstance().cameraY - screenHeight, Graphics.TOP | Graphics.LEFT);
        // The selected row's value gets an arrow on each side, 4 px from the text.
        if (this.settingsIndex == i)
        {
          this.highscoreArrow.frameIndex = 0;
          this.highscoreArrow.drawFrame(g, (GameCanvas.screenWidth - w) / 2 - (this.highscoreArrow.getWidth() + 4), 4 + g.getFont().getHeight() + y + i * (3 * g.getFont().getHeight()) + ~GameCanvas.getInstance().cameraY - screenHeight);
          
          this.highscoreArrow.frameIndex = 1;
          this.highscoreArrow.drawFrame(g, (GameCanvas.screenWidth - w) / 2 + w + 4, 4 + g.getFont().getHeight() + y + i * (3 * g.getFont().getHeight()) + ~GameCanvas.getInstance().cameraY - screenHeight);
        }
      }
      drawBackLabel(g);
    }
    // Main screen. The dirt sprite is aligned to the logo's bottom edge and shows logoFrame.
    if ((0x4 & screenMask) == 4)
    {
      this.logo.setPosition(GameCanvas.toFixed((GameCanvas.screenWidth - this.logo.getWidth()) / 2), 
        GameCanvas.toFixed(-this.logo.getHeight() + (this.scrollPosition >> 16)));
      this.logo.render(g);
      this.logoDirt.setPosition(this.logo.posX, this.logo.posY + GameCanvas.toFixed(this.logo.getHeight() - this.logoDirt.getHeight()));
      this.logoDirt.frameIndex = this.logoFrame;
      this.logoDirt.render(g);
      
      g.setFont(this.font);
      String s = this.menuItems[this.selectedMenuIndex];
      int w = g.getFont().stringWidth(s);
      int h = g.getFont().getHeight();
      int x = (GameCanvas.screenWidth - w) / 2;
      // The entry title sits near the top at h / 2 - 5. The arrows sit 8 px in from each side,
      // centred on the title line.
      int y = h / 2 - 5;
      g.setColor(255, 255, 255);
      g.drawString(s, x - GameCanvas.getInstance().cameraX, y - GameCanvas.getInstance().cameraY, Graphics.TOP | Graphics.LEFT);
      this.menuArrow.setPosition(GameCanvas.toFixed(8), GameCanvas.toFixed(y + (h - this.menuArrow.getHeight()) / 2));
      this.menuArrow.frameIndex = 0;
      this.menuArrow.render(g);
      this.menuArrow.setPosition(GameCanvas.toFixed(GameCanvas.screenWidth - (this.menuArrow.getWidth() + 8)), GameCanvas.toFixed(y + (h - this.menuArrow.getHeight()) / 2));
      this.menuArrow.frameIndex = 1;
      this.menuArrow.render(g);
      
      drawSelectLabel(g);
    }
    // About screen, one screen height down. Text lines start two font lines below the title, at x
    // = 3.
    if ((0x20 & screenMask) == 32)
    {
      g.setFont(this.font);
      String s = this.menuItems[3];
      int w = g.getFont().stringWidth(s);
      int h = g.getFont().getHeight();
      int x = (GameCanvas.screenWidth - w) / 2;
      int y = h / 2 - 5;
      g.setColor(255, 255, 255);
      g.drawString(s, x, y + screenHeight - GameCanvas.getInstance().cameraY, Graphics.TOP | Graphics.LEFT);
      
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      for (int i = 0; i < this.aboutLines.length; i++) {
        g.drawString(this.aboutLines[i], 3, y + screenHeight - GameCanvas.getInstance().cameraY + (i + 2) * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      drawBackLabel(g);
    }
    // Game select, one screen width left. The two pole centres are the pole-end width plus 40
    // apart and symmetric about the middle; with width 240 and a 10 px pole end they are 95 and
    // 145.
    if ((0x40 & screenMask) == 64)
    {
      drawBackLabel(g);
      g.setFont(this.font);
      String s = this.menuItems[0];
      int w = g.getFont().stringWidth(s);
      int h = g.getFont().getHeight();
      
      int leftPole = (GameCanvas.screenWidth - this.poleEnd.getWidth() - 40) / 2;
      int rightPole = (GameCanvas.screenWidth + this.poleEnd.getWidth() + 40) / 2;
      
      this.poleEnd.setPosition(GameCanvas.toFixed(leftPole - this.poleEnd.getWidth() / 2 - screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - this.poleEnd.getHeight() - 15));
      this.poleEnd.render(g);
      int i;
      // The left pole stacks 16 middle segments up from a base that sits 15 px above the screen
      // bottom. i-- brings i back to the last segment index, so the top piece rests on it. The
      // right pole uses 15 segments.
      for (i = 1; i < 17; i++)
      {
        this.poleMiddle.setPosition(GameCanvas.toFixed(leftPole - this.poleMiddle.getWidth() / 2 - screenWidth), 
          GameCanvas.toFixed(GameCanvas.screenHeight - this.poleEnd.getHeight() / 2 - this.poleMiddle.getHeight() * i - 15));
        this.poleMiddle.render(g);
      }
      i--;
      this.poleTop.setPosition(GameCanvas.toFixed(leftPole - this.poleTop.getWidth() / 2 - screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - (this.poleEnd.getHeight() / 2 + this.poleTop.getHeight()) - this.poleMiddle.getHeight() * i - 15));
      this.poleTop.render(g);
      
      this.poleEnd.setPosition(GameCanvas.toFixed(rightPole - this.poleEnd.getWidth() / 2 - screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - this.poleEnd.getHeight() - 15));
      this.poleEnd.render(g);
      for (i = 1; i < 16; i++)
      {
        this.poleMiddle.setPosition(GameCanvas.toFixed(rightPole - this.poleMiddle.getWidth() / 2 - screenWidth), 
          GameCanvas.toFixed(GameCanvas.screenHeight - this.poleEnd.getHeight() / 2 - this.poleMiddle.getHeight() * i - 15));
        this.poleMiddle.render(g);
      }
      i--;
      this.poleTop.setPosition(GameCanvas.toFixed(rightPole - this.poleTop.getWidth() / 2 - screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - (this.poleEnd.getHeight() / 2 + this.poleTop.getHeight()) - this.poleMiddle.getHeight() * i - 15));
      this.poleTop.render(g);
      
      // Signs are stacked bottom to top: gameNames[2] lowest, then [1], then [0]. Each step
      // moves up by one panel height plus one pole segment.
      this.signPanel.setPosition(GameCanvas.toFixed(leftPole + 5 - screenWidth - this.signPanel.getWidth()), 
        GameCanvas.toFixed(GameCanvas.screenHeight - this.poleEnd.getHeight() - this.signPanel.getHeight() - this.poleMiddle.getHeight() - 15));
      // Each sign is a left panel followed by 6 middle pieces, with a shadow under it at each pole
      // and a bolt over each pole centre.
      this.signPanel.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(leftPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + 
        GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(rightPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      for (i = 0; i < 6; i++)
      {
        this.signMiddle.setPosition(this.signPanel.posX + GameCanvas.toFixed(i * this.signMiddle.getWidth() + this.signPanel.getWidth()), this.signPanel.posY);
        this.signMiddle.render(g);
      }
      this.signBolt.setPosition(GameCanvas.toFixed(leftPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      this.signBolt.setPosition(GameCanvas.toFixed(rightPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      
      g.setFont(this.font);
      s = this.gameNames[2];
      w = g.getFont().stringWidth(s);
      int x = (GameCanvas.screenWidth - w) / 2;
      // Sign text y comes from the panel's fixed-point y so the text centres on the sign. There is
      // no camera term in y, while x uses ~cameraX (= -cameraX - 1) and the one-screen shift.
      int y = GameCanvas.fromFixed(this.signPanel.posY) + (this.signPanel.getHeight() - g.getFont().getHeight()) / 2;
      g.setColor(255, 255, 255);
      g.drawString(s, x + ~GameCanvas.getInstance().cameraX - screenWidth, y, Graphics.TOP | Graphics.LEFT);
      
      // Each next sign moves up from the previous panel y by one panel height plus one pole
      // segment.
      this.signPanel.setPosition(GameCanvas.toFixed(leftPole - screenWidth - this.signPanel.getWidth()), this.signPanel.posY + GameCanvas.toFixed(-(this.signPanel.getHeight() + this.poleMiddle.getHeight())));
      
      this.signPanel.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(leftPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + 
        GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(rightPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + 
        GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      for (i = 0; i < 6; i++)
      {
        this.signMiddle.setPosition(this.signPanel.posX + GameCanvas.toFixed(i * this.signMiddle.getWidth() - 5 + this.signPanel.getWidth()), this.signPanel.posY);
        
        this.signMiddle.render(g);
      }
      this.signBolt.setPosition(GameCanvas.toFixed(leftPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      this.signBolt.setPosition(GameCanvas.toFixed(rightPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      
      g.setFont(this.font);
      s = this.gameNames[1];
      w = g.getFont().stringWidth(s);
      x = (GameCanvas.screenWidth - w) / 2;
      y = GameCanvas.fromFixed(this.signPanel.posY) + (this.signPanel.getHeight() - g.getFont().getHeight()) / 2;
      g.setColor(255, 255, 255);
      g.drawString(s, x + ~GameCanvas.getInstance().cameraX - screenWidth, y, Graphics.TOP | Graphics.LEFT);
      
      this.signPanel.setPosition(GameCanvas.toFixed(leftPole - screenWidth - this.signPanel.getWidth()), this.signPanel.posY + GameCanvas.toFixed(-(this.signPanel.getHeight() + this.poleMiddle.getHeight())));
      
      this.signPanel.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(leftPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + 
        GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      
      this.poleShadow.setPosition(GameCanvas.toFixed(rightPole - this.poleShadow.getWidth() / 2 - screenWidth), this.signPanel.posY + 
        GameCanvas.toFixed(this.signPanel.getHeight()));
      this.poleShadow.render(g);
      for (i = 0; i < 6; i++)
      {
        this.signMiddle.setPosition(this.signPanel.posX + GameCanvas.toFixed(i * this.signMiddle.getWidth() + this.signPanel.getWidth()), this.signPanel.posY);
        
        this.signMiddle.render(g);
      }
      this.signBolt.setPosition(GameCanvas.toFixed(leftPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      this.signBolt.setPosition(GameCanvas.toFixed(rightPole - screenWidth - this.signBolt.getWidth() / 2), this.signPanel.posY);
      this.signBolt.render(g);
      
      g.setFont(this.font);
      s = this.gameNames[0];
      w = g.getFont().stringWidth(s);
      x = (GameCanvas.screenWidth - w) / 2;
      y = GameCanvas.fromFixed(this.signPanel.posY) + (this.signPanel.getHeight() - g.getFont().getHeight()) / 2;
      g.setColor(255, 255, 255);
      g.drawString(s, x + ~GameCanvas.getInstance().cameraX - screenWidth, y, Graphics.TOP | Graphics.LEFT);
      // The pointer bobs once per render, not per update. Its direction flips once the offset
      // leaves 0..5, so it runs from -1 to 6. It moves diagonally: +offset in x and -offset in y.
      if (this.pointerDirection == 1) {
        this.pointerOffset += 1;
      } else {
        this.pointerOffset -= 1;
      }
      if ((this.pointerOffset > 5) || (this.pointerOffset < 0)) {
        this.pointerDirection ^= 1;
      }
      // The y uses (2 - gameSelection) because index 2 is the bottom sign and each higher
      // index sits one panel plus one segment further up.
      this.pointer.drawFrame(g, this.pointerOffset + leftPole - this.pointer.getWidth() / 2 - screenWidth - GameCanvas.getInstance().cameraX - 7, 
        this.signPanel.getHeight() - this.pointer.getHeight() - this.pointerOffset - 15 + GameCanvas.screenHeight - (this.poleEnd.getHeight() + this.signPanel.getHeight() + this.poleMiddle.getHeight()) - (2 - this.gameSelection) * (this.signPanel.getHeight() + this.poleMiddle.getHeight()) + g.getFont().getHeight() / 2);
      
      // The screen title uses the h measured from the same font at the top of this block.
      g.setFont(this.font);
      s = this.menuItems[0];
      w = g.getFont().stringWidth(s);
      x = (GameCanvas.screenWidth - w) / 2;
      y = h / 2 - 5;
      g.setColor(255, 255, 255);
      g.drawString(s, x + ~GameCanvas.getInstance().cameraX - screenWidth, y, Graphics.TOP | Graphics.LEFT);
      drawBackLabel(g);
      drawSelectLabel(g);
    }
    // High-score screen, one screen width right. The title switches to the entry hint while a name
    // is typed.
    if ((0x10 & screenMask) == 16)
    {
      g.setFont(this.font);
      String s;
      if (!enteringName) {
        s = this.menuItems[1];
      } else {
        s = this.highscoreEnterHint;
      }
      int w = g.getFont().stringWidth(s);
      int h = g.getFont().getHeight();
      int x = (GameCanvas.screenWidth - w) / 2;
      int y = h / 2 - 5;
      this.menuArrow.setPosition(GameCanvas.toFixed(8), GameCanvas.toFixed(y + (h - this.menuArrow.getHeight()) / 2));
      this.menuArrow.frameIndex = 0;
      this.menuArrow.render(g);
      this.menuArrow.setPosition(GameCanvas.toFixed(GameCanvas.screenWidth - (this.menuArrow.getWidth() + 8)), GameCanvas.toFixed(y + (h - this.menuArrow.getHeight()) / 2));
      this.menuArrow.frameIndex = 1;
      this.menuArrow.render(g);
      
      // The board spans from just below the top frame (font height plus frame height) down to the
      // top of the bottom pieces, centred in the right-hand screen.
      int boardX = (GameCanvas.screenWidth - this.scoreboardFrame.getWidth()) / 2 + screenWidth;
      int boardY = h * 1 + this.scoreboardFrame.getHeight();
      int boardHeight = GameCanvas.screenHeight - (boardY + this.scoreboardBottom.getHeight());
      int boardWidth = this.scoreboardFrame.getWidth();
      // Dark fill with a grey 2 px stripe just inside each side.
      g.setColor(30, 30, 30);
      g.fillRect(boardX - GameCanvas.getInstance().cameraX + 2, boardY - GameCanvas.getInstance().cameraY, boardWidth - 4, boardHeight);
      g.setColor(73, 73, 73);
      g.fillRect(boardX - GameCanvas.getInstance().cameraX + 3, boardY - GameCanvas.getInstance().cameraY, 2, boardHeight);
      g.setColor(73, 73, 73);
      g.fillRect(boardX - GameCanvas.getInstance().cameraX + (boardWidth - 5), boardY - GameCanvas.getInstance().cameraY, 2, boardHeight);
      
      // Two bottom pieces sit 20 px on either side of the centre. Frame pieces cap the top and
      // bottom of the board.
      this.scoreboardBottom.setPosition(GameCanvas.toFixed((GameCanvas.screenWidth - this.scoreboardBottom.getWidth()) / 2 + 20 + screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - this.scoreboardBottom.getHeight()));
      this.scoreboardBottom.render(g);
      this.scoreboardBottom.setPosition(GameCanvas.toFixed((GameCanvas.screenWidth - this.scoreboardBottom.getWidth()) / 2 - 20 + screenWidth), 
        GameCanvas.toFixed(GameCanvas.screenHeight - this.scoreboardBottom.getHeight()));
      this.scoreboardBottom.render(g);
      this.scoreboardFrame.setPosition(GameCanvas.toFixed(boardX), GameCanvas.toFixed(boardY));
      this.scoreboardFrame.render(g);
      this.scoreboardFrame.setPosition(GameCanvas.toFixed(boardX), GameCanvas.toFixed(boardY + boardHeight - this.scoreboardFrame.getHeight()));
      this.scoreboardFrame.render(g);
      
      g.setFont(this.font);
      // Browsing: the board name with arrows, then that board's names and scores from SaveData.
      if (!enteringName)
      {
        g.setColor(255, 255, 255);
        g.drawString(s, x + screenWidth - GameCanvas.getInstance().cameraX, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String option = this.highscoreOptions[this.highscoreIndex];
        int optionWidth = g.getFont().stringWidth(option);
        int optionX = (GameCanvas.screenWidth - optionWidth) / 2;
        int optionY = boardY + this.scoreboardFrame.getHeight() + 1;
        g.setColor(255, 255, 255);
        g.drawString(option, optionX + screenWidth - GameCanvas.getInstance().cameraX, optionY, Graphics.TOP | Graphics.LEFT);
        // The left arrow's x is its left edge, so it sits two arrow widths before the text; the
        // right arrow starts one arrow width after it.
        this.highscoreArrow.setPosition(GameCanvas.toFixed(optionX - this.highscoreArrow.getWidth() * 2 + screenWidth), GameCanvas.toFixed(optionY - 3 + (h - this.menuArrow.getHeight()) / 2));
        this.highscoreArrow.frameIndex = 0;
        this.highscoreArrow.render(g);
        this.highscoreArrow.setPosition(GameCanvas.toFixed(optionX + optionWidth + this.highscoreArrow.getWidth() + screenWidth), GameCanvas.toFixed(optionY - 3 + (h - this.menuArrow.getHeight()) / 2));
        this.highscoreArrow.frameIndex = 1;
        this.highscoreArrow.render(g);
        
        String[] names = SaveData.names[this.highscoreIndex];
        int[] scores = SaveData.scores[this.highscoreIndex];
        
        // The list is centred vertically in the board. Names are drawn 6 px from the left, and
        // scores are right-aligned 6 px from the right.
        int listY = optionY + (boardHeight - g.getFont().getHeight() * names.length) / 2;
        g.setColor(255, 255, 255);
        for (int i = 0; i < names.length; i++)
        {
          // highlight is one-based, so highlight 3 bolds row index 2.
          if (highlight - 1 == i) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
          } else {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          }
          g.drawString(names[i], 6 + boardX - GameCanvas.getInstance().cameraX, listY + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
          int scoreWidth = g.getFont().stringWidth("" + scores[i]);
          g.drawString("" + scores[i], -6 + boardWidth - scoreWidth + boardX - GameCanvas.getInstance().cameraX, listY + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        drawBackLabel(g);
      }
      else
      {
        // Typing: letters in a grid whose cells are twice the width of the first letter. Each
        // letter's centre is stored in charPositions in screen x, with the camera removed, for
        // column moves in update.
        g.setColor(255, 255, 255);
        g.drawString(s, x + screenWidth - GameCanvas.getInstance().cameraX, y, Graphics.TOP | Graphics.LEFT);
        String s2 = this.alphabet;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        boolean firstRow = true;
        int cX = 0;
        int cY = this.scoreboardFrame.getHeight() + 5;
        int charWidth = g.getFont().charWidth(s2.charAt(0)) * 2;
        this.firstRowLength = 0;
        g.setColor(180, 180, 180);
        for (int i = 0; i < s2.length(); i++)
        {
          g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          this.charPositions[i] = (10 + boardX - GameCanvas.getInstance().cameraX + cX + charWidth / 2);
          this.charOffsets[i] = (this.charPositions[i] - g.getFont().charWidth(s2.charAt(i)) / 2);
          g.drawChar(s2.charAt(i), this.charOffsets[i] - 4, boardY - GameCanvas.getInstance().cameraY + cY, Graphics.TOP | Graphics.LEFT);
          // The cursor's letter is drawn again, bold and white, over its grey copy.
          if (this.charCursor == i)
          {
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawChar(s2.charAt(i), this.charOffsets[i] - 4, boardY - GameCanvas.getInstance().cameraY + cY, Graphics.TOP | Graphics.LEFT);
            g.setColor(180, 180, 180);
          }
          cX += charWidth;
          // firstRowLength counts letters up to the first wrap, including the letter that pushes
          // cX past boardWidth - 20. A row always ends after the letter that crosses that limit.
          if (firstRow) {
            this.firstRowLength += 1;
          }
          if (cX > boardWidth - 20)
          {
            firstRow = false;
            cX = 0;
            cY += g.getFont().getHeight() + 7;
          }
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The end entry is bold and white when the cursor is on it, at index alphabet.length().
        if (this.charCursor == this.alphabet.length()) {
          g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        if (this.charCursor == s2.length()) {
          g.setColor(255, 255, 255);
        } else {
          g.setColor(180, 180, 180);
        }
        // The end entry borrows the x of letter alphabet.length() - firstRowLength and records it
        // in its slot, so up and down moves can reach it from that column. With 13 letters per row
        // that is letter 13, the start of row two, and the hint lands on the fresh line after the
        // last row. If the text would not fit, it takes column 0's x one line lower.
        if (g.getFont().stringWidth(this.highscoreEnterEndHint) + this.charPositions[(s2.length() - this.firstRowLength)] < boardWidth - 20)
        {
          this.charPositions[s2.length()] = this.charPositions[(s2.length() - this.firstRowLength)];
          this.charOffsets[s2.length()] = this.charOffsets[(s2.length() - this.firstRowLength)];
          g.drawString(this.highscoreEnterEndHint, this.charPositions[(s2.length() - this.firstRowLength)], boardY - GameCanvas.getInstance().cameraY + cY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          this.charPositions[s2.length()] = this.charPositions[0];
          this.charOffsets[s2.length()] = this.charOffsets[0];
          cY += g.getFont().getHeight() + 2;
          g.drawString(this.highscoreEnterEndHint, this.charOffsets[s2.length()], boardY - GameCanvas.getInstance().cameraY + cY, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        // The name is shown in quotes, 4/3 of a line below the last grid line.
        s = "\"" + this.enteredName + "\"";
        cY += g.getFont().getHeight() * 4 / 3;
        g.setColor(255, 255, 255);
        g.drawString(s, 
          (GameCanvas.screenWidth - g.getFont().stringWidth(s)) / 2 - GameCanvas.getInstance().cameraX + screenWidth, boardY + cY - GameCanvas.getInstance().cameraY, Graphics.TOP | Graphics.LEFT);
        // Select shows while a letter can still be added or the cursor is on the end entry. Delete
        // shows only when there is a character to remove.
        if ((this.enteredName.length() < 10) || (this.charCursor == s2.length())) {
          drawSelectLabel(g);
        }
        if (this.enteredName.length() > 0) {
          drawDeleteLabel(g);
        }
      }
    }
    // Exit: a white screen-sized panel one screen to the right, which slides in as the camera
    // moves.
    if ((0x80 & screenMask) == 128)
    {
      g.setColor(255, 255, 255);
      g.fillRect(-GameCanvas.getInstance().cameraX + GameCanvas.screenWidth, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    this.frameCount += 1;
  }
}
