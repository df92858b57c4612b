/*
 * Screen layer base: an active flag and empty update and render hooks.
 */
import javax.microedition.lcdui.Graphics;

abstract class GameLayer {

    boolean active = false;

    void update() {
    }

    void render(Graphics g) {
    }

}
