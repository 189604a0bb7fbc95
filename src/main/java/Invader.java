/*
 * Invader enemies: placement on creation, per-type movement decisions, trail particles and a
 * per-tick update. tryStep runs once per tick for each invader: it handles the intro pause and
 * side entry, advances the animation, calls spawnTrail and then updateAi, and applies the queued
 * horizontal and vertical steps before checking collisions. updateAi only queues moves through the
 * start* methods. tryStep then carries those moves out one pixel at a time, using the stepDelay
 * tables and the counters pathLength and moveIndex. Type 5 invaders also create up to three type 6
 * children and add them to the shared entity list.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

class Invader extends Sprite
{
    /**
     * Used by the default AI: true while a burst may go on, false during the rest period that ends
     * at delayTime.
     */
    boolean firing;
    /**
     * Fixed three slots for the children of a type 5 invader; a slot can be reused once it is null
     * or its child has state 1.
     */
    Invader[] children = null;   // children

    /**
     * The image is assigned after the superclass constructor, which receives null in its place;
     * types 2 to 5 also get a new starting position.
     */
    public Invader(SpriteList e, byte t, int x, int y, long cTime,
            Image im, int width, int cols, byte[] g)
    {
        super(e, t, x, y, cTime, null, width, cols, g);
        firing = true;
        // set the sprite image
        image = im;
        if (     t >= 2 &&
             t <= 5)
        {
            // these types start on the left or right
            posX = Hud.hero.posX < GameCanvas.screenWidth / 2 ?
                    GameCanvas.screenWidth + this.width : -this.width;
            // Picks a row in the middle half of the field: with fieldHeight 200 this gives posY
            // from 50 to 149.
            posY = Math.abs(e.random.nextInt()) % (Hud.fieldHeight / 2) + (Hud.fieldHeight / 4);
            // Lets the sprite sit off screen without wrapping; tryStep clears this once the sprite
            // is fully inside.
            noWrap = true;
        }
        children = new Invader[3];
    }
   /**
    * Throttled by aiDelay[type]: queues horizontal and vertical moves toward or away from the
    * hero, with a special case for type 5.
    */
   void updateAi( long now )
     {
        // Only types 2 to 6 have AI; the others rely on tryStep's default drift.
        if (syncTime + GameConfig.aiDelay[type] > now ||
                (       type < 2 ||
                 type > 6))
        {
            // too early to move or not a type with special behavior
            return;
        }
        // Example with aiDelay 100 and syncTime 1000: at now 1250 syncTime becomes 1100, so no
        // ticks are lost. At now 1400, which is past 1300, it jumps to 1400 and the lost ticks are
        // skipped.
        if (now > syncTime + (GameConfig.aiDelay[type] * 3))
            // fell too far behind: resynchronise
            syncTime = now;
        else
            syncTime += (long)(GameConfig.aiDelay[type]);
        Sprite target = Hud.hero;
         // No decisions are made while the hero is in state 1.
         if (target.state == 1)
             return;
        // the specific actions of each type are now implemented as cases
        switch (type)
        {
            // Type 5 tracks the hero sideways only within three of its own widths, and holds a
            // vertical band just above mid-field.
            case 5:
                // follow the hero horizontally within range
                if (target.posX + target.width < posX &&
                    posX - target.posX - target.width <  width * 3)
                {
                    startAdvance(now, false);
                }
                else if (posX + width < target.posX &&
                 target.posX - posX - width < width * 3)
                    startRetreat(now, false);
                // With fieldHeight 200 and height 20 it backs off above posY 80 and moves forward
                // below posY 60, so it settles between those rows.
                if (posY > (Hud.fieldHeight >> 1) - height)
                    startMoveBackward(now, false);
                else if (posY < (Hud.fieldHeight >> 1) - (height << 1))
                    startMoveForward(now, false);
                // spawn a child every 7 seconds
                if (lastTickTime == 0)
                    lastTickTime = now;
                else if (lastTickTime + 7000 < now)
                    if (state != 1)
                    {
                        // Scans the three slots for the first one that is empty or whose child has
                        // state 1; ii ends at 3 when all are busy.
                        int ii = 0;
                        // look for a free child slot
                        while (ii < 3)
                        {
                            if (children[ii] == null ||
                                children[ii].state == 1)
                                break;
                            ii++;
                        }
                        // found one
                        if (ii < 3)
                        {
                            // The 7 second timer restarts only when a child is actually created,
                            // so a full brood retries on every AI tick.
                            lastTickTime = now;
                            // The child is type 6, placed at this invader's shot offset and drawn
                            // with image and sprite data index 5.
                            children[ii] = new Invader(
                                entities, (byte)6,
                                posX + GameConfig.shotOffset[type][0],
                                posY + GameConfig.shotOffset[type][1],
                                now, Hud.images[4],
                                Hud.spriteWidths[5],
                                Hud.spriteCols[5],
                                Hud.spriteData[5]);
                            entities.addElement(children[ii]);
                        }
                    }
                break;
            default:
                // Types 2, 3, 4 and 6 alternate bursts and rests: once pushCount reaches
                // burstSize[type], firing stops until restTime[type] has passed.
                if (firing)
                {
                    // shots per cycle can vary with type
                    if (pushCount >= GameConfig.burstSize[type])
                    {
                        // switch to idle state and record end time
                        firing = false;
                        pushCount = 0;
                        delayTime = now + GameConfig.restTime[type];
                    }
                }
                else if (now >= delayTime)
                    firing = true;
                // bounds[type][2] sets how far below the invader the hero must be to count as
                // below; it is only chased while firing.
                if (target.posY > posY + GameConfig.bounds[type][3 - 1])     // target is below
                {
                    if (firing)
                    {
                        if (target.posY > posY + height - 6)
                            startMoveForward(now, false);
                        if (target.posX > posX + (width >> 1))
                            startAdvance(now, false);
                        else if (posX > target.posX + (target.width >> 1))
                            startRetreat(now, false);
                    }
                }
                else
                {
                    // Not below: type 6 backs off once posY passes one full height, the other
                    // types once it passes half a height.
                    if ((type == 6 && posY > height) || type != 6 && posY > (height >> 1))
                        startMoveBackward(now, false);
                    // Hero to the right or level: keeps a gap between two and three invader
                    // widths, but moves away only while firing.
                    if (target.posX >= posX)
                    {
                        // too close
                        if (target.posX - posX < (width << 1))
                        {
                            if (firing)
                                startRetreat(now, false);
                        }
                        // far right
                        else if (target.posX - posX > (3 * width))
                            startAdvance(now, false);
                    }
                    else
                        if (posX - target.posX < (target.width + width))
                        {
                        // too close
                        if (firing)
                                startAdvance(now, false);
                    }       else if (posX - target.posX > (target.width + (width << 1)))
                        startRetreat(now, false);
            }
        }
        // edge protection
        if (posX < 0)
                  {
                       // Three calls push harder back toward the screen once the sprite has
                       // crossed an edge.
                       startAdvance(now, false);
                        startAdvance(now, false);
                        startAdvance(now, false);
                   }
                   else if (posX + width > GameCanvas.screenWidth)
                   {
                        startRetreat(now, false);
                        startRetreat(now, false);
                        startRetreat(now, false);
                    }
    }

    /**
     * Emits a Particle at the shot offset for types 1 to 5, rate-limited by fireDelay[gauge];
     * gauge values above 5 produce nothing.
     */
    void spawnTrail( long now )
     {
        if ((type < 1 || type > 5) || (gauge > 5) || cooldownTime + GameConfig.fireDelay[gauge] > now)
              return;
        // Uses the same catch-up rule as updateAi: after more than three missed delays the timer
        // restarts at now.
        if (cooldownTime + GameConfig.fireDelay[gauge]*3L < now)
              cooldownTime = now; else cooldownTime += GameConfig.fireDelay[gauge];
              entities.addElement
              (
                 new Particle(entities,
                 posX + GameConfig.shotOffset[type][0],
                 posY + GameConfig.shotOffset[type][1],
                 now));
 }

    // advance the state of the invader according to current time
    boolean tryStep(long now, int i, Enumeration e)
    {
         // Returns false when the sprite should be removed, either because advanceFrame fails or
         // because a state 1 sprite falls past the bottom.
         moved = false;
         // During intro state STATE_11B invaders freeze, and type 1 stays frozen for the rest of
         // the intro.
         if (Main.state == Main.STATE_11B &&
            (Hud.introStep <= 1 ||
              Hud.introStep >= 2 &&
              type == 1))
              return true;
         // The first time a side-entering sprite is fully on screen, wrapping is enabled and the
         // list is told about its entry.
         if (noWrap && posX >= 0 &&
             posX < GameCanvas.screenWidth - width)
         {
             noWrap = false;
             entities.notifyEntry(now, false);
         }

         // idleTime keeps being refreshed while spawned is set and is cleared 500 ms after the
         // last refresh.
         if (spawned) idleTime = now;
         if (idleTime != 0 &&
            idleTime + 500 < now)
             idleTime = 0;
         spawned = false;
         if (!advanceFrame(now))
             return false;
        spawnTrail( now );

        updateAi( now );
        // A queued horizontal move takes one pixel of direction per step, with each step waiting
        // for its stepDelay entry.
        if (stateStartTime != 0 &&
            stateStartTime + GameConfig.stepDelay[type][pathLength - 1] <= now)
        {
            posX += direction;
            if (!noWrap)
            {
                if (posX < 0)
                    posX = GameCanvas.screenWidth - 1;
                else if (posX >= GameCanvas.screenWidth)
                    posX = 0;
            }
            // The delays are used from last to first: with pathLength 3, the entries at indexes 2,
            // 1 and 0 are used in turn.
            stateStartTime += (long)(GameConfig.stepDelay[type][--pathLength]);
            if (pathLength == 0)
            {
                // When a horizontal move in state 2 or 3 finishes, the sprite returns to state 0
                // and its animation restarts.
                if (state == 2 ||
                    state == 3)
                {
                    direction = 0;
                    state = 0;
                    frame = 0;
                    frameCount = (byte)(GameConfig.frames[type][state].length);
                    stateTime = now;
                }
                stateStartTime = 0;
            }
        }

        // With no vertical move queued, the invader sinks one pixel per frameDuration.
        if (moveStartTime == 0)
        {
            if (pauseTime == 0)
                pauseTime = now;
            else if (pauseTime + frameDuration > now)
                return true;              // keep waiting for a move
            pauseTime += frameDuration;
            posY++;
            // A state 1 sprite is allowed to fall through the bottom and is dropped there; the
            // others are held just above it.
            if (state == 1 && posY >= Hud.fieldHeight)
                return false;
            if (posY + height >= Hud.fieldHeight &&
                state != 1)
                // cap off at the bottom
                posY = Hud.fieldHeight - height - 1;
        }
        else if (moveStartTime != 0 &&
            moveStartTime + GameConfig.stepDelay[type][moveIndex - 1] <= now)
        {
            // moveMode gives the size and sign of each vertical step; reaching the top clamps the
            // sprite and stuns it.
            posY += moveMode;
            if (posY < 0)
            {
                posY = 0;
                startStunned(now);
            }
            else if (posY + height >= Hud.fieldHeight &&
                    state != 1)
                // cap off at the bottom
                posY = Hud.fieldHeight - height - 1;
            // Same reverse use of stepDelay as the horizontal path; when the move ends, drift
            // timing restarts from the next tick.
            moveStartTime += (long)(GameConfig.stepDelay[type][--moveIndex]);
            if (moveIndex == 0)
            {
                moveMode = 0;
                moveStartTime = 0;
                pauseTime = 0;
            }
        }
        // perform the collision checking
        checkCollisions(i, e, now);
        return true;
     }
}
