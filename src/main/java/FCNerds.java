import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FCNerds extends MIDlet implements Runnable {

   private MatchScreen screen;
   /**
    * The menu is dropped and rebuilt around each match, so this reference is null while a match
    * runs.
    */
   private MainMenu menu;

   private SplashScreen splash;
   private MidiPlayer midiPlayer;
   private boolean started;

   public static boolean soundOn;
   public static boolean musicOn;
   public static int selectedGame;
   public static int level;

   public static FCNerds instance = null;

   //called when the MIDlet is destroyed
   /*----------------------------------------------------------------------------*/
   protected final void destroyApp(boolean unconditional) {

      // Clearing the current displayable before notifyDestroyed lets the platform stop showing the
      // canvas first.
      Display.getDisplay(this).setCurrent(null);
      notifyDestroyed();
   }

   //called when the game is paused (generally for phone calls, etc)
   /*----------------------------------------------------------------------------*/
   protected final void pauseApp() {

      // Only the static flag is set; the match reads it to stop advancing while the phone call or
      // other interruption lasts.
      MatchScreen.paused = true;
      notifyPaused();
   }

   //called when MIDlet instance is created
   /*----------------------------------------------------------------------------*/
   public FCNerds() {

      //init the sound player
      try {

         midiPlayer = new MidiPlayer();
      } catch (Exception e) {
         e.printStackTrace();
      }

      //init strings
      Strings.load();

      instance = this;
   }

   //called when the MIDlet is started, restarted or resumed
   /*----------------------------------------------------------------------------*/
   protected final void startApp() {

      // A resume calls this again; the game already runs, so the loading thread starts only once.
      if (started) {
         return;
      }
      started = true;

      //create a loading thread to initialize needed resources
      Thread t = new Thread(this);
      // Loading runs on its own thread so startApp returns promptly, as the MIDlet lifecycle
      // expects.
      t.start();
   }

   /**
    * run
    */
   /*----------------------------------------------------------------------------*/
   public final void run() {

      try {

         //try our best to get the important file loaded
         try {

            // A failed splash pak is only logged; the splash screen still runs, with whatever
            // assets did load.
            ResourceLoader.getInstance().loadPak("/res/splash.pak", false);
         } catch (Exception e) {

            e.printStackTrace();
         }

         //splash screen, logos
         splash = new SplashScreen();
         splash.loadLogos();

         GameCanvas.getInstance().runScene(splash);

         //get the menu pak
         try {

            ResourceLoader.getInstance().loadPak("/res/menu.pak", true);
         } catch (Exception e) {

            e.printStackTrace();
         }

         // A progress of -1 is passed once a pak is loaded, both here and after each reload below.
         GameCanvas.getInstance().setProgress(-1, true);

         // The result is ignored, so the call is kept for its side effect on the player.
         MidiPlayer.isAvailable();

         menu = new MainMenu();
         menu.loadAssets();

         //game loop
         while (!menu.finished) {

            // runScene returns when the menu closes; finished set means quit, otherwise a match
            // was chosen.
            GameCanvas.getInstance().runScene(menu);

            if (!menu.finished) //Kill off any data that isn't used in the game
            {
               // The menu and match are nulled and gc is called between scenes so only one scene's
               // assets are held at a time.
               menu = null;
               System.gc();

               screen = new MatchScreen();
               // loadAssets both loads and plays the match here; by the next line the match is
               // over and dropped.
               screen.loadAssets();

               screen = null;
               System.gc();

               try {

                  // The menu pak is reloaded after every match, since the match pak load passes
                  // true as well.
                  ResourceLoader.getInstance().loadPak("/res/menu.pak", true);
               } catch (Exception e) {

                  e.printStackTrace();
               }
               GameCanvas.getInstance().setProgress(-1, true);

               System.gc();

               menu = new MainMenu();
               menu.loadAssets();

               System.gc();
            }

         }

         MidiPlayer.shutdown();

      } catch (Exception e) {

         //if anything should go wrong, dump to a string and display it
         GameCanvas.getInstance().showError(e.toString());
      }

      // Reached on normal quit and after an error is shown, so the MIDlet always ends here.
      destroyApp(true);
   }
}
