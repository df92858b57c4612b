/*
 * Runs one side-scrolling match as a frame-driven state machine: loadAssets prepares sprites and
 * rows, then update advances the player, camera, score and girl rows each tick, and render draws
 * them in depth order. update switches on state (0 waiting, 1 running, 2 kicking, 3 game over, 4
 * hit, 5 getting up); running and getting up test each row's girl against the player, and kicking
 * tests each carried spinner against the kick. Rows live in parallel arrays rowData and rowExtra
 * that updateRow, resetRow, addRow and sortRows share, so a row's index must stay matched across
 * both. frameCount, advanced at the end of update, gates half-speed animation on odd frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen Class
 */
/*---------------------------------------------------------------------------*/
public final class GameScreen extends MatchScreen {

   /**
    * Lets render draw the player once behind every girl before any in-front redraws; it is cleared
    * at the end of each render.
    */
   private boolean drawnThisFrame = false;
   /**
    * Read once when the screen is built, so a later change to FCNerds.level does not affect this
    * match.
    */
   private int difficulty = FCNerds.level;
   private int lives;
   private int score;
   private int level;
   private boolean soundPlayed = false;
   /**
    * Points added per kicked spinner, for example 6 when FCNerds.level is 1.
    */
   private final int scoreBonus = 5 + FCNerds.level;
   /**
    * Scroll distance unit for adding rows, for example 2500 - 1 * 500 = 2000 at difficulty 1.
    */
   private final int levelInterval = 2500 - difficulty * 500;
   private int state;
   private int speed;
   private int scrollX;
   private int groundOffset;
   private int playerX, playerY;
   private int animIndex;
   private int animFrame;
   /**
    * Selects which shadowSprites entry sits under the player: 0 while waiting, running or over, 1
    * while kicking, hit or getting up.
    */
   private int overlayIndex;
   /**
    * The spinner's highest frame index, set from the sprite when the assets are loaded.
    */
   private int spinFrames;

   /**
    * Only entry 0 is filled, and messageIndex is never assigned, so the on-screen message is
    * always that string.
    */
   private String[] messages = new String[3];
   private Sprite tmpSprite;                      //scratch pad sprite
   private Sprite spinner;
   /**
    * Indexed by animIndex: 0 is used while running, 1 while kicking, 2 after being hit and 3 while
    * getting up.
    */
   private Sprite[] playerSprites = new Sprite[4];                //for the player character's sprites
   private Sprite[] girlSprites = new Sprite[4];                  //list of girl sprites
   private Sprite skidmarkSprite;
   private int rowCount = 3;
   /**
    * Columns per row: 0 girl sprite index (0 running, 2 after her spinner is kicked, 3 hitting the
    * player), 1 animation frame, 2 x, 3 y, 4 spinner state (0 none, 1 carried, 2 kicked away), 5
    * countdown before returning to running.
    */
   int[][] rowData = new int[rowCount][6];                            //per-row girl state
   /**
    * Spinner columns per row, matched by index to rowData: 0 frame, 1 x, 2 y, 3 current horizontal
    * speed.
    */
   int[][] rowExtra = new int[rowCount][4];
   /**
    * Ring of five skidmark x,y pairs; trailIndex modulo the length picks the slot, so the oldest
    * mark is overwritten.
    */
   int[][] trailPositions = new int[5][2];
   int trailIndex = 0;
   private boolean showMessage = false;
   private int messageIndex;
   /**
    * Frames the hit state waits before it accepts a tap to continue or moves to game over.
    */
   private int stateTimer = 35;
   
   private Random random = new Random();
   
   /**
    * loadAssets
    * loads assets that are needed to play the game
    */
   /*----------------------------------------------------------------------------*/
   public final void loadAssets()
   {

      score = 0;
      level = 0;
      speed = 5;
      messages[0] = Strings.get("GameReady");
      scrollX = 0;
      groundOffset = 30;
      
      // A failed pak load is only printed; the sprite loads below still run against whatever the
      // loader holds.
      try
      {

         ResourceLoader.getInstance().loadPak("/res/game3.pak", true);
      } catch(Exception e)
      {

         e.printStackTrace();
      }

      GameCanvas.getInstance().setProgress(-1, true);

      skidmarkSprite = new Sprite(ResourceLoader.getInstance().load("skidmark.s"));
      gameOver = false;

      // Parks every skidmark at -50,-50 so none shows before the first kick lays one.
      trailIndex = 0;
      for(int i = 0; i < trailPositions.length; i++) 
      {
         
         trailPositions[i][0] = -50;
         trailPositions[i][1] = -50;
      }


      // The spinner is the parent's ballSprites[0], so moving it here also moves what render
      // draws; spinFrames is its last valid frame index.
      spinner = ballSprites[0];
      spinFrames = spinner.getFrameCount() - 1;

      playerSprites[0] = new Sprite(ResourceLoader.getInstance().load("politicianrun.s"));
      playerSprites[1] = new Sprite(ResourceLoader.getInstance().load("politiciankick.s"));
      playerSprites[2] = new Sprite(ResourceLoader.getInstance().load("politicianfall.s"));
      playerSprites[3] = new Sprite(ResourceLoader.getInstance().load("politiciangetup.s"));

      playerX = 0;
      playerY = GameCanvas.screenHeight / 2;
      state = 0;
      animIndex = 0;
      animFrame = 0;
      lives = 3;
      // The final per-frame scroll step for this match, overriding the earlier value.
      speed = 2;

      tmpSprite = new Sprite(ResourceLoader.getInstance().load("girlrun.s"));

      // Entry 2 shares the running sprite object with entry 0 and entry 1 stays null; rowData
      // column 0 is only ever set to 0, 2 or 3.
      girlSprites[0] = new Sprite(ResourceLoader.getInstance().load("girlrun.s"));
      girlSprites[2] = girlSprites[0];
      girlSprites[3] = new Sprite(ResourceLoader.getInstance().load("girlkickplayer.s"));

      // Rows are placed only after the girl and ball sprites and spinFrames exist, because
      // resetRow reads their sizes.
      for(int i = 0; i < rowData.length; i++) 
      {

         resetRow(i);
      }
   
      // The match opens with the info box shown; the tap check in update closes it.
      setInfoShown(true);
   }

   /**
    * update
    */
   /*----------------------------------------------------------------------------*/
   public final void update() 
   {
      
      // The parent update runs first, before the info-box and input checks below.
      super.update();

      //a tap on 0x200 or 0x100 closes the info box
      if ((GameCanvas.getInstance().getTappedKeys() & 0x200) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x100) != 0) 
      {
         if(infoShown) 
         {

            setInfoShown(false);
         }
      }
      
      // Returning here also skips the camera update, setMatchScore, trackVictory and frameCount++,
      // so odd-frame animation pauses too.
      if(isInputHeld()) 
      {

         // The game logic is frozen while the info or pause box is shown.
         return;
      }
        
      switch (state) 
      {

         case 0:   //Waiting to start

            // soundPlayed latches each jingle so it starts once per state rather than every frame.
            if(!soundPlayed && FCNerds.soundOn) 
            {

               MidiPlayer.playTrack(1);
               soundPlayed = true;
            }

            if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) 
            {

               //Start game
               state = 1;
               animIndex = 0;
               animFrame = 0;
               soundPlayed = false;
               setInfoShown(false);
             }

            break;
         case 1:   //Running

            overlayIndex = 0;
      
            // Camera and player advance by the same step, so with no keys held the player keeps
            // still on screen.
            scrollX += speed;
            playerX += speed;

            // Thresholds grow as levelInterval * (1, 3, 5, ...); at an interval of 2000 a row is
            // added at 2000, then 6000, then 10000 scrolled units, one per crossing.
            if (scrollX > levelInterval * (1 + level * 2)) 
            {
         
               addRow();
               level++;
            }

            //Shift player up
            if ((GameCanvas.getInstance().getHeldKeys() & 0x2) != 0 && playerY + playerSprites[0].getHeight() / 2 > (GameCanvas.screenHeight + 7) / 2 - playerSprites[animIndex].getHeight() + groundOffset + 3)
               playerY -= speed;

            //Shift player down
            if ((GameCanvas.getInstance().getHeldKeys() & 0x40) != 0 && playerY + playerSprites[0].getHeight() < GameCanvas.screenHeight + groundOffset)
               playerY += speed;

            // Forward moves an extra step only while the player's right edge is inside the view,
            // and steps the run animation every frame.
            if ((GameCanvas.getInstance().getHeldKeys() & 0x20) != 0)
            {

               if (playerX + playerSprites[0].getWidth() < GameCanvas.screenWidth + scrollX)
                  playerX += speed;

               animFrame++;

               if (animFrame > playerSprites[animIndex].getFrameCount() - 1)
                  animFrame = 0;
            } 
            else if ((GameCanvas.getInstance().getHeldKeys() & 0x4) != 0)
            {

               // Back plays the run backwards and subtracts two steps, which after the scroll
               // above gives a net step back, until the player reaches the view's left edge.
               animFrame--;

               if (animFrame < 0)
                  animFrame = playerSprites[animIndex].getFrameCount() - 1;

               if (playerX > scrollX)
                  playerX = playerX - (speed * 2);
            } 
            else
            {

               // With no horizontal key the run animation advances only on odd frames, at half
               // speed.
               if(frameCount % 2 == 1) 
               {
         
                  animFrame++;

                  if (animFrame > playerSprites[animIndex].getFrameCount() - 1)
                     animFrame = 0;
               }
            }

            //Player kicks
            if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) 
            {

               // A tap switches to the kick animation; the kick itself is tested in state 2.
               animIndex = 1;
               animFrame = 0;
               state = 2;
            }        

            // Only girls without a spinner hit the player; the kick sprite is placed at her
            // position and tested against playerSprites[0] where it was last drawn.
            for(int i = 0; i < rowData.length; i++) 
            {
         
               updateRow(i);

               if(rowData[i][4] == 0) 
               {

                  tmpSprite = girlSprites[3];
                  tmpSprite.setPosition(GameCanvas.toFixed(rowData[i][2]), GameCanvas.toFixed(rowData[i][3]));

                  if(tmpSprite.collidesWith(playerSprites[0])) 
                  {

                     if(!soundPlayed && FCNerds.soundOn) 
                     {

                        MidiPlayer.playTrack(5);
                        soundPlayed = true;
                     }

                     // The girl switches to her hit-player sprite from frame 0 while the player
                     // plays the fall animation and loses a life.
                     rowData[i][0] = 3;
                     rowData[i][1] = 0;

                     animIndex = 2;
                     animFrame = 0;
                     state = 4;
                     lives--;
                  }
               }
            }

            break;
         case 2:   //Kicking
         
            overlayIndex = 1;

            scrollX += speed;

            // The player moves twice the scroll step, so during a kick they lunge forward one step
            // per frame relative to the view.
            playerX += speed * 2;         

            //Add skidmark
            if(animFrame > 0) 
            {
            
               trailPositions[trailIndex % trailPositions.length][0] = playerX + playerSprites[animIndex].getWidth() / 2;
               trailPositions[trailIndex % trailPositions.length][1] = playerY + playerSprites[animIndex].getHeight() - skidmarkSprite.getHeight() / 2;
               trailIndex++;

            }

            // The kick animation steps on odd frames; after its last frame the player goes to the
            // getting-up state.
            if(frameCount % 2 == 1) 
            {

               animFrame++;
            
               if (animFrame > playerSprites[animIndex].getFrameCount() - 1)
               {

                  state = 5;
                  animIndex = 3;
                  animFrame = 0;
          
               }
            }

            for(int i = 0; i < rowData.length; i++) 
            {

               updateRow(i);

               // Only rows still carrying their spinner can be kicked; the kick sprite is moved to
               // the player first so the test uses the current spot.
               if(rowData[i][4] == 1) 
               {

                  spinner.setPosition(GameCanvas.toFixed(rowExtra[i][1]), GameCanvas.toFixed(rowExtra[i][2]));

                  playerSprites[1].setPosition(GameCanvas.toFixed(playerX), GameCanvas.toFixed(playerY));

                  // The spinner here is ballSprites[0], so every row shares one sprite for collision.
                  if(spinner.collidesWith(playerSprites[1])) 
                  {

                     if(!soundPlayed && FCNerds.soundOn) 
                     {

                        MidiPlayer.playTrack(4);
                        soundPlayed = true;
                     }

                     // The spinner flies off at a quarter of the screen width per frame, for
                     // example 60 on a 240-wide screen, and updateRow slows it by a tenth each
                     // frame.
                     rowData[i][4] = 2;
                     rowExtra[i][3] = GameCanvas.screenWidth / 4;
   
                     score += scoreBonus;
                     // Cleared so the next spinner kicked in this same kick can play its sound.
                     soundPlayed = false;
               
                  }
               }               
            }
      
            break;
         case 3:   //Game over
         
            // Rows keep moving behind the game-over state, and any of the three listed keys ends
            // the match and stops the music.
            gameOver = true;

            for(int i = 0; i < rowData.length; i++) 
            {

               updateRow(i);
      
            }

            if(!soundPlayed && FCNerds.soundOn) 
            {

               MidiPlayer.playTrack(2);
               soundPlayed = true;
            }

            overlayIndex = 0;
            
            if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) 
            {

               super.endMatch();

               soundPlayed = false;
               MidiPlayer.stopPlayback();
               active = false;
            }
         
            break;
         case 4:   //Player hit

            // The camera does not scroll here, and the player is pushed back 5 units per frame
            // while the fall animation plays.
            overlayIndex = 1;

            for(int i = 0; i < rowData.length; i++)
            {

               updateRow(i);
            }

            if (animFrame < playerSprites[animIndex].getFrameCount() - 1)
            {

               // The hit sound starts once the fall animation is past its middle frame.
               if(animFrame > (playerSprites[animIndex].getFrameCount() - 1) / 2 && !soundPlayed && FCNerds.soundOn) 
               {

                  MidiPlayer.playTrack(2);
                  soundPlayed = true;               
               }

               animFrame++;
               playerX -= 5;
            }

            // The message shows during the last frames of the wait, only if a life remains.
            if(stateTimer < 15 && lives > 0) 
            {

               showMessage = true;
            }

            // The test uses the value before the decrement, so starting from 35 it first succeeds
            // on the 37th frame in this state and stays true until a tap.
            if(stateTimer-- < 0) 
            {

               if(lives <= 0) 
               {

                  state = 3;
                  soundPlayed = false;
               }
               else if ((GameCanvas.getInstance().getTappedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getTappedKeys() & 0x200) != 0) 
               {

                  state = 1;
                  animIndex = 0;
                  animFrame = 0;
                  // The player restarts at the view's left edge.
                  playerX = scrollX;
                  showMessage = false;
                  soundPlayed = false;
                  stateTimer = 35;
         
                  // Each row is zeroed and then updated; with x at 0 and the camera past a girl's
                  // width, updateRow respawns it ahead of the view.
                  for(int i = 0; i < rowData.length; i++) 
                  {
            
                     rowData[i][0] = 0;
                     rowData[i][1] = 0;
                     rowData[i][2] = 0;
                     rowData[i][3] = 0;
                     rowData[i][4] = 0;

                     updateRow(i);
                  }
               }               
            }
            
            break;
         case 5:   //Getting up after a kick

            // The camera scrolls but the player does not, so the player drifts back one step per
            // frame while getting up.
            scrollX += speed;
            overlayIndex = 1;
            // Unlike the other animations, getting up advances every frame.
            animFrame++;

            if (animFrame > playerSprites[animIndex].getFrameCount() - 1) 
            {

               state = 1;
               animIndex = 0;
               animFrame = 0;
            }

            for(int i = 0; i < rowData.length; i++) 
            {
         
               updateRow(i);

               if(rowData[i][4] == 0) 
               {

                  tmpSprite = girlSprites[3];
                  tmpSprite.setPosition(GameCanvas.toFixed(rowData[i][2]), GameCanvas.toFixed(rowData[i][3]));

                  if(tmpSprite.collidesWith(playerSprites[0])) 
                  {

                     if(!soundPlayed && FCNerds.soundOn) 
                     {

                        MidiPlayer.playTrack(5);
                        soundPlayed = true;
                     }

                     rowData[i][0] = 3;
                     rowData[i][1] = 0;

                     animIndex = 2;
                     animFrame = 0;
                     state = 4;
                     lives--;
                     soundPlayed = false;
                  }
               }
            }

            break;                 
         default:
            break;
      }
      
      // Camera follows scrollX horizontally and is held at groundOffset vertically.
      GameCanvas.getInstance().cameraX = scrollX;
      GameCanvas.getInstance().cameraY = groundOffset;
      
      setMatchScore(score);   

      trackVictory(lives);
      
      // Drives the odd-frame checks in update and updateRow.
      frameCount++;
   }

   /**
    * render
    * @param g Graphics
    */
   /*----------------------------------------------------------------------------*/
   public final void render(Graphics g) 
   {

      // Set again so drawing uses the current camera even when update returned early.
      GameCanvas.getInstance().cameraX = scrollX;
      GameCanvas.getInstance().cameraY = groundOffset;
      
      super.render(g);

      for(int i = 0; i < rowData.length; i++) 
      {

         // Each girl's shadow sits a quarter of its width in from her x and three quarters of its
         // height above her bottom edge.
         shadowSprites[0].setPosition(GameCanvas.toFixed(rowData[i][2] + shadowSprites[0].getWidth() / 4), GameCanvas.toFixed(rowData[i][3] + girlSprites[rowData[i][0]].getHeight() - shadowSprites[0].getHeight() * 3 / 4));
         shadowSprites[0].render(g);

         if(rowData[i][4] > 0) 
         {
         
            // A spinner's shadow is drawn four fifths of the ball height below its top, for
            // carried and kicked spinners.
            ballShadowSprites[0].setPosition(GameCanvas.toFixed(rowExtra[i][1]), GameCanvas.toFixed(rowExtra[i][2] + ballSprites[0].getHeight() * 4 / 5));
            ballShadowSprites[0].render(g);
         }
      }

      //Render the marker under the player
      drawPlayerShadow(g);

      //Render skidmarks
      for(int i = 0; i < trailPositions.length; i++)
      {

         skidmarkSprite.setPosition(GameCanvas.toFixed(trailPositions[i][0]), GameCanvas.toFixed(trailPositions[i][1]));
         skidmarkSprite.render(g);
      }

      for(int i = 0; i < rowData.length; i++) 
      {

         // The first pass draws the player behind every girl; later draws below put them in front
         // where needed.
         if(!drawnThisFrame) 
         {

            drawPlayer(g);
            drawnThisFrame = true;
         }
         
         // Each girl's shared sprite takes this row's frame and position just before drawing,
         // since several rows use the same sprite object.
         girlSprites[rowData[i][0]].frameIndex = rowData[i][1];
         girlSprites[rowData[i][0]].setPosition(GameCanvas.toFixed(rowData[i][2]), GameCanvas.toFixed(rowData[i][3]));
         girlSprites[rowData[i][0]].render(g);

         if(rowData[i][4] > 0) 
         {

            //Draw spinny thing
            ballSprites[0].frameIndex = rowExtra[i][0];
            ballSprites[0].setPosition(GameCanvas.toFixed(rowExtra[i][1]), GameCanvas.toFixed(rowExtra[i][2]));
            ballSprites[0].render(g);
         }

         //Player is lower on screen than this girl, so draw it over her
         if(GameCanvas.fromFixed(playerSprites[animIndex].posY) + playerSprites[animIndex].getHeight() > GameCanvas.fromFixed(girlSprites[rowData[i][0]].posY) + girlSprites[rowData[i][0]].getHeight()) 
         {

            drawPlayer(g);
         }
      }

      if (showMessage) 
      {

         drawTitle(g);                  
         String line = messages[messageIndex];
         canvas.applyFont(g, 2);
         int width = canvas.measureWidth(line, 2);
         int height = canvas.fontHeight(2);
         // The message is centred horizontally and placed a third of the way down.
         int x = (GameCanvas.screenWidth - width) / 2;
         int y = (GameCanvas.screenHeight - height) / 3;
         g.setColor(255, 255, 255);
         canvas.drawShadowedText(g, 2, line, x, y, Graphics.TOP | Graphics.LEFT, 0);
      }
      
      drawnThisFrame = false;

      super.paint(g);
   }

   /**
    * drawPlayerShadow
    * @param g Graphics
    */
   /*----------------------------------------------------------------------------*/
   private void drawPlayerShadow(Graphics g) 
   {

      // Places the selected shadow at the player's feet: a quarter of its width in and
      // bottom-aligned with the current animation.
      shadowSprites[overlayIndex].setPosition(GameCanvas.toFixed(playerX + shadowSprites[overlayIndex].getWidth() / 4), GameCanvas.toFixed(playerY + playerSprites[animIndex].getHeight() - shadowSprites[overlayIndex].getHeight()));
      shadowSprites[overlayIndex].render(g);
   }

   /**
    * drawPlayer
    * @param g Graphics
    */
   /*----------------------------------------------------------------------------*/
   private void drawPlayer(Graphics g)
   {

      playerSprites[animIndex].setPosition(GameCanvas.toFixed(playerX), GameCanvas.toFixed(playerY));
      if(animIndex == 0)
      {

         // Both branches use animFrame, so whichever animation is selected shows the player's
         // current frame.
         playerSprites[animIndex].frameIndex = animFrame;
      }
      else
      {

         playerSprites[animIndex].frameIndex = animFrame;
      }

      playerSprites[animIndex].render(g);
   }

   /**
    * updateRow
    * @param index int
    */
   /*----------------------------------------------------------------------------*/
   private void updateRow(int index) 
   {

      // Rows are driven by their girl sprite index; rows in state 1 or any other index do nothing.
      switch(rowData[index][0]) 
      {
      
         case 0:   //Running
   
            // Running girls animate on odd frames and walk left one unit per frame, independent of
            // the scroll.
            if(frameCount % 2 == 1) 
            {

               rowData[index][1]++;

               if(rowData[index][1] > girlSprites[rowData[index][0]].getFrameCount() - 1)
                  rowData[index][1] = 0;
            }

            // A girl fully left of the view respawns ahead of it through resetRow.
            if(rowData[index][2] < scrollX - girlSprites[rowData[index][0]].getWidth())
               resetRow(index);

            rowData[index][2]--;

            if(rowData[index][4] == 1)   //Spinny 
            {

               spinner.setPosition(GameCanvas.toFixed(rowExtra[index][1]), GameCanvas.toFixed(rowExtra[index][2]));

               tmpSprite = girlSprites[0];
               tmpSprite.setPosition(GameCanvas.toFixed(rowData[index][2]), GameCanvas.toFixed(rowData[index][3]));
            
               // A running girl touching her spinner knocks it left at speed 10; the speed then
               // shrinks by a fifth each frame (10, 8, 6, 4, 3, 2, 1, 0), moving it 34 units while
               // it spins backwards.
               if(tmpSprite.collidesWith(spinner)) 
               {

                  rowExtra[index][3] = 10;            
                  rowData[index][1] = 0;
               }

               if(rowExtra[index][3] > 0) 
               {

                  rowExtra[index][0]--;                  

                  if(rowExtra[index][0] < 0) 
                     rowExtra[index][0] = spinFrames;
            
                  rowExtra[index][1] -= rowExtra[index][3];
                  rowExtra[index][3] = rowExtra[index][3] * 4 / 5;
               }
            }

            // Once the player has kicked the spinner, the girl switches to sprite 2 and restarts
            // its animation.
            if(rowData[index][4] == 2)
            {

               rowData[index][0] = 2;
               rowData[index][1] = 0;
            }
            break;
         case 2:   //Spinner kicked away
   
            // Post-decrement means the reset fires when the value was 0, so from 15 the girl waits
            // 16 frames, standing still, before running again without a spinner.
            if(rowData[index][5]-- == 0) 
            {

               rowData[index][4] = 0;
               rowData[index][5] = 15;
               rowData[index][0] = 0;
            }

            if(rowData[index][4] == 2) 
            {

               if(rowExtra[index][3] > 0) 
               {

                  rowExtra[index][0]++;

                  if(rowExtra[index][0] > spinFrames)
                     rowExtra[index][0] = 0;

                  // The kicked spinner moves right and keeps nine tenths of its speed each frame,
                  // for example 60, 54, 48, 43.
                  rowExtra[index][1] += rowExtra[index][3];

                  rowExtra[index][3] = rowExtra[index][3] * 9 / 10;
               }
            }

            if(rowData[index][2] < scrollX - girlSprites[0].getWidth()) 
            {
                  
               resetRow(index);
               return;
            }

            break;
         case 3:   //Hitting player
      
            // The hit animation runs to its last frame and holds it until the 16-frame countdown
            // sends the girl back to running.
            if(rowData[index][1] < girlSprites[rowData[index][0]].getFrameCount() - 1) 
               rowData[index][1]++;

            if(rowData[index][5]-- == 0) 
            {

               rowData[index][4] = 0;
               rowData[index][5] = 15;
               rowData[index][1] = 0;
               rowData[index][0] = 0;
            }

            break;
         default:
            break;
      }
   }

   /**
    * resetRow
    * @param index int
    */
   /*----------------------------------------------------------------------------*/
   private void resetRow(int index) 
   {

      // Flipping the bits of a negative value gives a non-negative one, so the modulo results
      // below are never negative.
      int rnd = random.nextInt();
      if(rnd < 0) rnd = ~rnd;

      rowData[index][0] = 0;
      rowData[index][1] = 0;
      // Spawns between one and three screen widths past the view's left edge, for example 1240 to
      // 1719 with a 240-wide screen at scrollX 1000.
      rowData[index][2] = GameCanvas.screenWidth + scrollX + rnd % (GameCanvas.screenWidth * 2);
      // Lanes split the lower half of the screen by the current row count, plus jitter under half
      // a girl's height; with height 320, groundOffset 30 and 3 rows the bases are 140, 193 and
      // 246.
      rowData[index][3] = 10 + GameCanvas.screenHeight / 2 - groundOffset + (GameCanvas.screenHeight - (GameCanvas.screenHeight / 2)) / rowData.length * index + rnd % (girlSprites[rowData[index][0]].getHeight() / 2);
      // Roughly half the spawns carry a spinner.
      rowData[index][4] = rnd % 2;
      rowData[index][5] = 15;

      if(rowData[index][4] == 1) 
      {
         
         // A carried spinner starts at rest on its last frame, bottom-aligned with the girl and
         // overlapping her left side.
         rowExtra[index][0] = spinFrames;
         rowExtra[index][1] = rowData[index][2] - ballSprites[0].getWidth() + (girlSprites[rowData[index][0]].getWidth() / 2);
         rowExtra[index][2] = rowData[index][3] + girlSprites[rowData[index][0]].getHeight() - ballSprites[0].getHeight();
         rowExtra[index][3] = 0;         
      }
   }

   //insertion sort of the rows by their y position
   private void sortRows() 
   {

      // Stable insertion sort by y that moves whole row arrays, keeping each girl's spinner row at
      // the same index.
      for(int i = 1; i < rowData.length; i++)
      {

         int[] temp = rowData[i];
         int[] tempExtra = rowExtra[i];
         int j;
    
         // Rows are ordered by y so that girls further down are drawn later and appear in front.
         // A row's spinner moves with it.
         for(j = i; j > 0 && (temp[3] < rowData[j - 1][3]); j--)
         {
            rowData[j] = rowData[j - 1];
            rowExtra[j] = rowExtra[j - 1];
         }

         rowData[j] = temp;
         rowExtra[j] = tempExtra;
      }
   }

   private void addRow() 
   {

      // Old values are staged in temporary arrays because rowData and rowExtra are replaced below.
      int[][] newGirls = new int[rowCount][6];
      int[][] newSpinner = new int[rowCount][4];

      //Move old row data into the temp arrays
      for(int i = 0; i < rowData.length; i++) 
      {

         newGirls[i][0] = rowData[i][0];
         newGirls[i][1] = rowData[i][1];
         newGirls[i][2] = rowData[i][2];
         newGirls[i][3] = rowData[i][3];
         newGirls[i][4] = rowData[i][4];
         newGirls[i][5] = rowData[i][5];
         
         // Spinner data is copied only for rows with a spinner; others keep zeros.
         if(rowData[i][4] > 0) 
         {

            newSpinner[i][0] = rowExtra[i][0];
            newSpinner[i][1] = rowExtra[i][1];
            newSpinner[i][2] = rowExtra[i][2];
            newSpinner[i][3] = rowExtra[i][3];
         }
      }

      rowCount++;

      //Now re-create the arrays to add an extra row
      rowData = new int[rowCount][6];
      rowExtra = new int[rowCount][4];

      // The new row is spawned first, so its lane spacing uses the new row count while old rows
      // keep their y values.
      resetRow(rowCount - 1);

      for(int i = 0; i < rowData.length - 1; i++) 
      {

         rowData[i][0] = newGirls[i][0];
         rowData[i][1] = newGirls[i][1];
         rowData[i][2] = newGirls[i][2];
         rowData[i][3] = newGirls[i][3];
         rowData[i][4] = newGirls[i][4];
         rowData[i][5] = newGirls[i][5];
         
         if(rowData[i][4] > 0) 
         {

            rowExtra[i][0] = newSpinner[i][0];
            rowExtra[i][1] = newSpinner[i][1];
            rowExtra[i][2] = newSpinner[i][2];
            rowExtra[i][3] = newSpinner[i][3];
         }
      }

      // Sorting after the copy puts the new row in draw order by y.
      sortRows();
   }
}
