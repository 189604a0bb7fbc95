/*
 * Sprite using GameScreen.pulseImage that, once the base advance succeeds, moves down a pixel
 * every 20 ms below frame 3, then every 150 ms, until y reaches GameScreen.levelMaxHeight.
 */
import java.util.Enumeration;

class PulseSprite extends Sprite {

    int jitter = 0;

    public PulseSprite(SpriteList list, int x, int y, long startTime) {
        super(list, TYPE_CLOUD, x, y, startTime, null, -1, -1, null);

        this.image = GameScreen.pulseImage;
        // nextInt() % 10 ranges from -9 to 9, so jitter can shorten frameTime as well as lengthen
        // it.
        jitter = list.random.nextInt() % 10;
    }

    boolean advance(long elapsed, int index, Enumeration enumeration) {

        // Once frameTime is nonzero, jitter is added to it on every call.
        if (frameTime != 0) frameTime += jitter;

        boolean result = super.advance(elapsed, index, enumeration);
        if (!result) return false;

        tickInterval = (frame < 3) ? 20 : 150;

        if (timer == 0) timer = elapsed;
        else if (timer + tickInterval > elapsed) return true;
        timer += tickInterval;
        y++;

        if (y >= GameScreen.levelMaxHeight) return false;

        return true;
    }
}
