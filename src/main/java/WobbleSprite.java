/*
 * Sprite using GameScreen.bubbleImage that, on each frame change in the base advance, moves 2
 * pixels up and 1 pixel sideways: right when reverse is set, left otherwise.
 */
import java.util.Enumeration;

class WobbleSprite extends Sprite {

    boolean reverse = false;

    public WobbleSprite(SpriteList list, int x, int y, long startTime) {
        super(list, TYPE_PUFF, x, y, startTime, null, -1, -1, null);

        this.image = GameScreen.bubbleImage;
        // nextInt() % 2 is -1, 0 or 1, so odd values of either sign set reverse.
        reverse = ((list.random.nextInt() % 2) != 0);
    }

    boolean advance(long elapsed, int index, Enumeration enumeration) {

    	byte originalFrame = frame;

        boolean result = super.advance(elapsed, index, enumeration);
        if (!result) return false;

        // if frame changed, wobble x and y coordinates
        if (originalFrame != frame) {
            x -= reverse ? -1 : 1;
            y -= 2;
        }
        return true;
    }
}
