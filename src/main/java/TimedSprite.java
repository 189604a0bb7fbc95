import java.util.Enumeration;

/*
 * Sprite that is removed 100 ms after the time it was created with.
 */
class TimedSprite extends Sprite {

    long spawnTime = 0;

    public TimedSprite(SpriteList list, int x, int y, long startTime) {
        super(list, TYPE_EFFECT, x, y, startTime, null, -1, -1, null);

        this.image = GameScreen.flashImage;
        spawnTime = startTime;
    }

    boolean advance(long elapsed, int index, Enumeration enumeration) {

        // Expires more than 100 ms after spawnTime. Sprite.advance is never called, so the frame
        // never changes.
        if (spawnTime + 100 < elapsed) return false;
        
        return true;
    }
}
