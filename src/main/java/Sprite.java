import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite class
 */
/*----------------------------------------------------------------------------*/
final class Sprite extends GameLayer {


   /**
    * Layout: [0] is an Image array, [1] the base rect {x, y, w, h}, [2] and [3] optional per-frame
    * draw and collision rects, either may be null.
    */
   private Object[] frames;           //frame images and rectangles
   int posX, posY;               //co-ords
   /**
    * With a frame map this indexes the map, not the image array.
    */
   int frameIndex;               //current frame, or index into frameMap
    /**
     * When set, render draws the frame repeatedly across the view width instead of once.
     */
    boolean tiled;        //draw tiled horizontally across the view
   byte[] frameMap;            //array for frame indexes

   /**
    * Sprite
    */
   /*----------------------------------------------------------------------------*/
   Sprite() {

      reset();
   }

   /**
    * Sprite
    * @param frames Object[]
    */
   /*----------------------------------------------------------------------------*/
   Sprite(Object[] frames) {
      // Runs reset first so position and frame map start cleared before the data is set.
      this();

      active = true;
      setData(frames);
   }

   //sets sprite data, resetting current frameindex to zero and no frame-map
   private void setData(final Object[] sprData) {

      frames = sprData;
      frameMap = null;
      frameIndex = 0;
   }

   //reset sprite data
   private void reset() {

      posX = 0;
      posY = 0;
      active = false;

      frameIndex = 0;
      frameMap = null;
   }

   /**
    * setPosition
    * @param x int
    * @param y int
    */
   /*----------------------------------------------------------------------------*/
   final void setPosition(int x, int y) {

      posX = x;
      posY = y;
   }

   /**
    * currentFrame
    * @return int
    */
   /*----------------------------------------------------------------------------*/
   private int currentFrame() {

      if (frameMap == null) {

         return frameIndex;
      } else {

         // A negative map entry makes drawFrame draw nothing for this step.
         return frameMap[frameIndex];
      }
   }

   /**
    * drawFrame
    * @param g Graphics
    * @param x int
    * @param y int
    */
   /*----------------------------------------------------------------------------*/
   final void drawFrame(Graphics g, int x, int y) {

      final int animFrame;
      final int[] rect;
      final int width;
      final int height;

      animFrame = currentFrame();

      // A negative frame is a blank step and is skipped entirely.
      if (animFrame >= 0) {

         rect = getFrameRect(animFrame);

         // Uses the full screen size for culling, not the view width used by drawTiled.
         width = GameCanvas.screenWidth;
         height = GameCanvas.screenHeight;

         //only draw when the frame is at least partly on screen
         if (x + rect[0] > -getWidth() && y + rect[1] > -getHeight() &&
            x + rect[0] < width && y + rect[1] < height) {

            g.drawImage(getImage(animFrame), x + rect[0], y + rect[1], 0);
         }
      }
   }

   private void drawTiled(Graphics g, int xIn, int yIn) {

      int x = xIn;
      final int y = yIn;
      final GameCanvas canvas;
      final int width;

      canvas = GameCanvas.getInstance();

      width = getWidth();
      // Brings the start into one tile width so the loop covers the view. Width 40 and x 130 gives
      // 10, drawing at 10, 50, 90 and on. A negative x keeps its sign, so the first tile starts
      // left of the view.
      x = x % width;

      for (; x < canvas.viewWidth; x += width) {

         drawFrame(g, x, y);
      }
   }

   /**
    * render
    * @param g Graphics
    */
   /*----------------------------------------------------------------------------*/
   final void render(Graphics g) {

      int x;
      int y;
      GameCanvas canvas;

      if (!active) {

         return;
      }


      canvas = GameCanvas.getInstance();

      // Positions are fixed-point world co-ordinates; the canvas turns them into screen pixels.
      x = canvas.toCameraX(posX);
      y = canvas.toCameraY(posY);


      if (tiled) {

         drawTiled(g, x, y);
      } else {

         drawFrame(g, x, y);
      }
   }

   /**
    * getWidth
    * @return int
    */
   /*----------------------------------------------------------------------------*/
   final int getWidth() {

      // Size comes from the base rect, so it is the same for every frame.
      return ((int[]) (frames[1]))[2];
   }

   /**
    * getHeight
    * @return int
    */
   /*----------------------------------------------------------------------------*/
   final int getHeight() {

      return ((int[]) (frames[1]))[3];
   }

   /**
    * getFrameCount
    * @return int
    */
   /*----------------------------------------------------------------------------*/
   final int getFrameCount() {

      return ((Image[]) (frames[0])).length;
   }

   /**
    * getImage
    * @param animFrame int
    * @return Image
    */
   /*----------------------------------------------------------------------------*/
   private Image getImage(final int animFrame) {

      return ((Image[]) (frames[0]))[animFrame];
   }

   /**
    * getFrameRect
    * @return int[]
    */
   /*----------------------------------------------------------------------------*/
   private int[] getFrameRect(final int animFrame) {

      final int[] r;

      if (animFrame >= 0) {

         if ((frames[2] != null) &&
            (r = ((int[][]) frames[2])[animFrame]) != null) {

            return r;
         } else {

            // Frames without their own rect fall back to the base rect.
            return (int[]) frames[1];
         }
      } else {

         // Blank frames return the canvas bounds.
         return GameCanvas.bounds;
      }
   }

   /**
    * getCollisionRect
    * @return int[]
    */
   /*----------------------------------------------------------------------------*/
   final int[] getCollisionRect(final int animFrame) {
      int[] r;

      if (animFrame >= 0) {

         // The collision rect falls back to the frame rect, then to the base rect.
         if (frames[3] != null &&
            (r = ((int[][]) frames[3])[animFrame]) != null) {

            return r;
         } else {

            return getFrameRect(animFrame);
         }
      } else {

         return GameCanvas.bounds;
      }
   }

   /**
    * collidesWith
    * @param obj Sprite
    * @return boolean
    */
   final boolean collidesWith(Sprite obj) {

      //fetch collision rectangle of sprite 1
      int[] r1 = getCollisionRect(currentFrame());
      // posX and posY are fixed-point, so they are converted before adding the pixel offsets.
      int a1x = r1[0] + GameCanvas.fromFixed(posX);
      int a1y = r1[1] + GameCanvas.fromFixed(posY);
      int a2x = a1x + r1[2];
      int a2y = a1y + r1[3];

      //fetch collision rectangle of sprite 2
      int[] r2 = obj.getCollisionRect(obj.currentFrame());
      int b1x = r2[0] + GameCanvas.fromFixed(obj.posX);
      int b1y = r2[1] + GameCanvas.fromFixed(obj.posY);
      int b2x = b1x + r2[2];
      int b2y = b1y + r2[3];

      //return value
      return overlaps(a1x, a1y, a2x, a2y, b1x, b1y, b2x, b2y);
   }

   //does A overlap B?
   private static boolean overlaps(final int a1x, final int a1y, final int a2x, final int a2y,
      final int b1x, final int b1y, final int b2x, final int b2y) {

      // Edges that only touch count as overlapping, since the tests use <= and >=.
      if (a1x <= b2x && a2x >= b1x &&
         a1y <= b2y && a2y >= b1y) {

         return true;
      }

      return false;
   }


}
