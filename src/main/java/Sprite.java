import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Type and state values index the GameData tables. The code tests ranges (SHELL..JELLYFISH, below
 * PUFF, PUFF..CLAM), so the order of these constants matters.
 */
public class Sprite
{
  static final byte TYPE_FISHBOWL = 0;
  static final byte TYPE_MOON = 1;
  static final byte TYPE_SHELL = 2;
  static final byte TYPE_PEARL = 3;
  static final byte TYPE_CORAL = 4;
  static final byte TYPE_ANCHOR = 5;
  static final byte TYPE_JELLYFISH = 6;
  static final byte TYPE_PUFF = 7;
  static final byte TYPE_CLOUD = 8;
  static final byte TYPE_CLAM = 9;
  static final byte TYPE_EFFECT = 10;

  static final byte STATE_NORMAL = 0;
  static final byte STATE_EXPLODE = 1;
  static final byte STATE_STRETCH = 2;
  static final byte STATE_SPLIT = 3;
  static final byte STATE_SQUEEZE = 4;

  static final byte DIR_NONE = 0;
  static final byte DIR_BACK = -2;
  static final byte DIR_FORWARD = 2;
  static final byte DIR_FALL = 4;
  
  
  /**
   * Size, frame table and starting health come from GameData by type. The mask holds one bit per
   * pixel, with maskStride bytes per row.
   */
  public Sprite(SpriteList list, byte type, int x, int y, long time, String spriteImage, int spriteStride, int spriteRows, byte[] spritePixels)
  {
    state = Sprite.STATE_NORMAL;
    frame = 0;
    frameTotal = 0;
    
    health = 0;
    
    this.x = 0;
    this.y = 0;
    
    width = 0;
    height = 0;
    
    stepX = DIR_NONE;
    stepY = DIR_NONE;
    
    bounced = false;
    damaged = false;
    
    stepTime = 0;
    frameTime = 0;
    bubbleTime = 0;
    
    image = null;
    maskStride = 0;
    maskRows = 0;
    mask = null;
    
    stepsX = 0;
    stepsY = 0;
    hitCount = 0;
    stepXTime = 0;
    stepYTime = 0;
    
    timer = 0;
    damageTime = 0;
    restUntil = 0;
    behaviorTime = 0;
    tickInterval = 0;
    
    childTime = 0;
    
    noWrap = false;
    
    this.list = list;
    this.type = type;
    
    this.x = x;
    this.y = y;
    
    width = GameData.spriteSizes[type][0];
    height = GameData.spriteSizes[type][1];
    
    state = Sprite.STATE_NORMAL;
    frame = 0;
    // The length is cast to byte, so a frame list must stay under 128 entries.
    frameTotal = (byte)GameData.animations[type][state].length;
    health = GameData.startHealth[type];
    
    frameTime = time;
    behaviorTime = time;
    stepTime = time;
    
    if (spriteImage != null)
      image = Main.loadImage(spriteImage);
    
    maskStride = spriteStride;
    maskRows = spriteRows;
    mask = spritePixels;
    
    tickInterval = 100;
  }
  
  /**
   * Shifts stored timestamps forward by a paused interval. A frameTime of zero or less means not
   * running. restUntil, bubbleTime and timer move only while set, so zero stays unset.
   */
  void advanceTimers(long timeDelta)
  {
    if (frameTime <= 0)
      return;
    
    if (restUntil > 0)
      restUntil += timeDelta;
    
    if (bubbleTime > 0)
      bubbleTime += timeDelta;
    
    if (timer > 0)
      timer += timeDelta; 
    
    behaviorTime += timeDelta;
    frameTime += timeDelta;
    stepTime += timeDelta;
  }
      
  void resetTimers(long time)
  {
    frameTime = time;
    behaviorTime = time;
    stepTime = time;
  }
      
  /**
   * A false result makes the list remove this sprite. bounced and damaged are cleared so the next
   * frame can react and take damage again.
   */
  boolean advance(long time, int index, Enumeration e)
  {
    if (!animate(time))
      return false;
    
    bounced = false;
    damaged = false;
    
    return true;
  }
  
      
  /**
   * animations[type][state][frame] is {tile column, duration ms}, and a zero duration holds the
   * frame. At most one frame steps per call, and frameTime grows by the duration rather than
   * jumping to time, so lag is caught up over later calls. With duration 100, frameTime 1000 and
   * time 1250, frameTime becomes 1100 and the next call steps again.
   */
  boolean animate(long time)
  {
    if (frameTime == 0)
      return true;
    
    if (GameData.animations[type][state][frame][1] == 0)
      return true;
    
    if (frameTime + GameData.animations[type][state][frame][1] <= time)
    {
      frameTime += GameData.animations[type][state][frame][1];
      
      frame++;
      
      if (frame >= frameTotal)
        frame = 0;
      
      // A -1 tile ends the sprite's life. It is checked after wrapping, so frame 0 can carry it
      // too.
      if (GameData.animations[type][state][frame][0] == -1)
        return false;
    }

    return true;
  }
  
  /**
   * Pixel test of this sprite against those left in e, skipping any index at or below skip.
   * Returns the index of the sprite hit above or below its threshold row, else -1. Sprites of PUFF
   * and above and exploding sprites never collide.
   */
  int checkCollisions(int skip, Enumeration e, long time)
  {
    int i, j, w, h;
    int pass;
    Sprite s;
    int x2, mx;
    int index = 0;
    
    if (type >= Sprite.TYPE_PUFF || state == Sprite.STATE_EXPLODE)
      return -1;
    
    while (e.hasMoreElements())
    {
      s = (Sprite)e.nextElement();
      
      // sprites that do not collide are skipped but counted, so index stays the list position
      // that skip is given in
      if (s.type >= Sprite.TYPE_PUFF || s.state == Sprite.STATE_EXPLODE)
      {
        index++;
        continue;
      }
      
      for (pass = 0; pass < 3; pass++)
      {
        // Passes 1 and 2 shift one sprite by the screen width to catch overlap across the
        // horizontal wrap. noWrap on either sprite disables them.
        if (pass > 0 && (noWrap || s.noWrap))
          break;
        
        switch (pass)
        {
          case 0:
            x2 = s.x;
            mx = x;
            break;
          case 1:
            x2 = s.x + GameCanvas.screenWidth;
            mx = x;
            break;
          case 2:
            x2 = s.x;
            mx = x + GameCanvas.screenWidth;
            break;
          default:
            continue;
        }
        
        if ((s == this) || (index <= skip))
          continue;
          
        if ((x2 >= mx && x2 < (mx + width)) || (mx >= x2 && mx < (x2 + s.width)))
          if ((s.y >= y && s.y < (y + height)) || (y >= s.y && y < (s.y + s.height)))
          {
            // Overlap rectangle: w and h start as its left and top, then become its width and
            // height.
            w = (x2 >= mx ? x2 : mx);
            h = (s.y >= y ? s.y : y);
            w = (x2 + s.width >= mx + width ? mx + width : x2 + s.width) - w;
            h = (s.y + s.height >= y + height ? y + height : s.y + s.height) - h;
            for (j = 0; j < h; j++)
              for (i = 0; i < w; i++)
                if (this.isSolidAt(i + (x2 >= mx ? x2 : mx)-mx, j + (s.y >= y ? s.y : y)-y)) 
                  if (s.isSolidAt(i + (x2 >= mx ? x2 : mx)-x2, j + (s.y >= y ? s.y : y)-s.y))
                  {
                          // spriteSizes[type][2] is a row inside each sprite. A contact below this
                          // sprite's row and above the other's gives the other up=true; the
                          // reverse gives this one up=true. A contact exactly on a row matches
                          // neither, notifies both with up=false, and the scan goes on.
                          if ((j + (s.y >= y ? s.y : y)-y > GameData.spriteSizes[this.type][2]) && (j + (s.y >= y ? s.y : y)-s.y < GameData.spriteSizes[s.type][2]))
                          {
                            this.onCollide(s, false, mx - x2, y - s.y, time);
                            s.onCollide(this, true, x2 - mx, s.y - y, time);

                            // The effect is centred on the contact pixel, so a 16-pixel-wide
                            // effect is shifted left by 8.
                            list.addElement(new TimedSprite(list, (i + (x2 >= mx ? x2 : mx))-(GameData.spriteSizes[Sprite.TYPE_EFFECT][0]>>1), (j + (s.y >= y ? s.y : y))-(GameData.spriteSizes[Sprite.TYPE_EFFECT][1]>>1), time));

                            if (Main.phase != 10)
                              Main.playSound(6, 1);

                            return index;
                          }
                          else
                          if ((j + (s.y >= y ? s.y : y)-y < GameData.spriteSizes[this.type][2]) && (j + (s.y >= y ? s.y : y)-s.y > GameData.spriteSizes[s.type][2]))
                          {
                            this.onCollide(s, true, mx - x2, y - s.y, time);
                            s.onCollide(this, false, x2 - mx, s.y - y, time);

                            list.addElement(new TimedSprite(list, (i + (x2 >= mx ? x2 : mx))-(GameData.spriteSizes[Sprite.TYPE_EFFECT][0]>>1), (j + (s.y >= y ? s.y : y))-(GameData.spriteSizes[Sprite.TYPE_EFFECT][1]>>1), time));

                            if (Main.phase != 10)
                              Main.playSound(5, 1);

                            return index;
                          }
                          else
                          {
                            this.onCollide(s, false, mx - x2, y - s.y, time);
                            s.onCollide(this, false, x2 - mx, s.y - y, time);
                          }
                  }
          }
      }
      index++;
    }
    return -1;
  }
  
  /**
   * damaged limits damage to once per frame. Health above 1 only drops. At 1 or less the sprite
   * explodes once, and an exploding sprite ignores further calls.
   */
  void destroy(long time)
  {
    int i;
    int ox = 0;
    
    if (damaged)
      return;
    
    if (health > 1)
      health--;
    else
    {
      if (state == Sprite.STATE_EXPLODE)
        return;
        
      health = 0;
      state = Sprite.STATE_EXPLODE;
      tickInterval = ((type == TYPE_JELLYFISH) ? 15 : 30);
      frame = 0;
      frameTotal = (byte)GameData.animations[type][state].length;
      frameTime = time;
      
      if (type >= TYPE_MOON && type <= TYPE_ANCHOR)
      {
        // Spawns pulseCounts[type] pulses at x offsets right edge, left edge, middle, 4/5 and 2/5,
        // so width 50 gives 50, 0, 25, 40, 20. Past five the last offset repeats.
        for (i = 0; i < GameData.pulseCounts[type]; i++)
        {
          switch (i)
          {
            case 0:
              ox = this.width;
              break;
            case 1:
              ox = 0;
              break;
            case 2:
              ox = this.width>>1;
              break;
            case 3:
              ox = (this.width*4)/5;
              break;
            case 4:
              ox = (this.width*2)/5;
              break;
            default:
              // keep the previous offset
              break;
          }

          list.addElement(new PulseSprite(list, (x + ox), (y + (this.height>>1) + GameData.spawnOffsets[type][1]), time));          
        }
      }
      
      // state is already EXPLODE here, so advanceWave does not count this sprite as alive.
      if (type == TYPE_MOON)
      {
        Main.playSound(3, 1);
        GameScreen.startMessageGroup3();
      }
      else
      if (!list.advanceWave(time))
      {
        Main.playSound(4, 1);
        GameScreen.startMessageGroup2();
      }
      else
        Main.playSound(2, 1);
      
      // typeCounts covers SHELL..ANCHOR only and never drops below zero.
      if (type >= TYPE_SHELL && type <= TYPE_ANCHOR && list.typeCounts[type - TYPE_SHELL] > 0)
        list.typeCounts[type - TYPE_SHELL]--;
      
      if (type >= TYPE_SHELL && type <= TYPE_JELLYFISH) 
        list.addElement(new ScorePopup(list, x + GameData.spawnOffsets[type][0], y + GameData.spawnOffsets[type][1], time, GameData.points[type]));
    }
    
    damaged = true;
  }
    
  
  /**
   * The image is a strip of frames, each width wide. The tile column shifts it left under a
   * one-frame clip, so width 20 and tile 3 draw at x - 60. Visibility is tested on this.x, not the
   * parameter.
   */
  void drawAt(Graphics g, int x, int y) 
  {
    if (image == null || this.x < -width || this.x >= GameCanvas.screenWidth)
      return; 

    GameScreen.setClipRect(g, x, y - GameScreen.viewY, width, height);
    
    g.drawImage(image, (x - (width*GameData.animations[type][state][frame][0])), y - GameScreen.viewY, Graphics.TOP | Graphics.LEFT);
  }


  void drawHealth(Graphics g)
  {  
    // SHELL..JELLYFISH show the bar only while damageTime is set or after damage this frame. Bar
    // length in pixels equals health.
    if ((type >= TYPE_SHELL && type <= TYPE_JELLYFISH) && damageTime == 0 && !damaged)
      return;
    
    g.setColor(type == TYPE_MOON ? 0x00FF0000 : 0x000000FF);
    g.fillRect(x + 2, y + height - 1 - GameScreen.viewY, health, 2);
    
    // Second bar for the wrapped copy that draw paints.
    if (x > GameCanvas.screenWidth - width && !noWrap)
      g.fillRect(x + 2 - GameCanvas.screenWidth, y + height - 1 - GameScreen.viewY, health, 2);
  }
 
  boolean isSolidAt(int px, int py)
  {
    // Bits are read MSB first, with px offset by the frame's column. Width 16, tile 1 and px 3
    // read bit column 19, which is byte 2 with mask 0x10. Points past the right or bottom edge
    // count as empty.
    if (mask == null || ((px + (width*GameData.animations[type][state][frame][0]))>>3) >= maskStride || py >= maskRows)
      return false;
    
    return ((mask[py*maskStride + ((px + (width*GameData.animations[type][state][frame][0]))>>3)] & (1<<(7-((px + (width*GameData.animations[type][state][frame][0])))%8))) != 0);
  }
  
  void moveDown(long time, boolean force)
  {
    // An unforced move needs no fall in progress, zero damageTime and no damage this frame. A
    // forced move only needs the sprite not to be exploding. stepYTime is backdated by the last
    // stepDelays entry.
    if (state != STATE_EXPLODE && ((stepY != DIR_FALL && damageTime == 0 && !damaged) || force))
    {
      stepY = DIR_FORWARD;
      
      stepsY = GameData.stepDelays[type].length;
      stepYTime = time - GameData.stepDelays[type][stepsY-1];
    }
  }
  
  void moveLeft(long time, boolean force)
  {
    // Restarts the STRETCH animation at frame 0. Setting frameTime resets its frame timing.
    if (state != STATE_EXPLODE && ((damageTime == 0 && !damaged) || force))
    {
      stepX = DIR_BACK;
      
      stepsX = GameData.stepDelays[type].length;
      stepXTime = time - GameData.stepDelays[type][stepsX-1];
      
      state = Sprite.STATE_STRETCH;
      frame = 0;
      frameTotal = (byte)GameData.animations[type][state].length;
      frameTime = time;
    }
  }
  
  void moveRight(long time, boolean force)
  {
    // Same as moveLeft, but with STATE_SPLIT and DIR_FORWARD.
    if (state != STATE_EXPLODE && ((damageTime == 0 && !damaged) || force))
    {
      stepX = DIR_FORWARD;
      
      stepsX = GameData.stepDelays[type].length;
      stepXTime = time - GameData.stepDelays[type][stepsX-1];
      
      state = Sprite.STATE_SPLIT;
      frame = 0;
      frameTotal = (byte)GameData.animations[type][state].length;
      frameTime = time;
    }
  }
    
  void moveUp(long time, boolean force)
  {
    if (state != STATE_EXPLODE && ((stepY != DIR_FALL && damageTime == 0 && !damaged) || force))
    {
      stepY = DIR_BACK;
      
      stepsY = GameData.stepDelays[type].length;
      stepYTime = time - GameData.stepDelays[type][stepsY-1];
    }
  }

  void draw(Graphics g)
  {
    // A sprite past the right edge is drawn again one screen width to the left unless noWrap is
    // set.
    drawAt(g, x, y);
    
    if (x > GameCanvas.screenWidth - width && !noWrap)
      drawAt(g, x - GameCanvas.screenWidth, y);
  }
  
  void onCollide(Sprite s, boolean up, int vx, int vy, long time)
  {    
    // Between MOON and SHELL..JELLYFISH, the side given up=true is destroyed and the other counts
    // a hit.
    if ((type == TYPE_MOON && s.type >= TYPE_SHELL && s.type <= TYPE_JELLYFISH) || 
        (type >= TYPE_SHELL && type <= TYPE_JELLYFISH && s.type == TYPE_MOON))
      if (up)
        destroy(time);
      else
        hitCount++;
    
    // The bounce runs once per frame. The moves are forced, so damageTime and damage do not block
    // them.
    if (bounced)
      return;
    
    bounced = true;
    
    // vx is this x minus the other's, so a sprite left of the other moves left.
    if (vx < 0)
      moveLeft(time, true);
    else if (vx > 0)
      moveRight(time, true);
    
    if (vy < 0)
      moveUp(time, true);
    else if (vy > 0)
      moveDown(time, true);
  }
  
  void fall(long time)
  {
    if (state == STATE_EXPLODE)
      return;
    
    // DIR_FALL blocks unforced moveUp and moveDown.
    stepY = DIR_FALL;
    
    stepsY = GameData.stepDelays[type].length;
    stepYTime = time - GameData.stepDelays[type][stepsY-1];
  }
  
  SpriteList list = null;
  
  byte state = 0;
  byte type = 0;
  byte frame = 0;
  byte frameTotal = 0;
  
  int health = 0;
  
  int x = 0;
  int y = 0;
  
  int width = 0;
  int height = 0;
  
  int stepX = DIR_NONE;
  int stepY = DIR_NONE;
  
  boolean bounced = false;
  boolean damaged = false;
  
  long stepTime = 0;
  long frameTime = 0;
  long bubbleTime = 0;
  
  Image image = null;
  int maskStride = 0;
  int maskRows = 0;
  byte[] mask = null;
  
  int stepsX = 0;
  int stepsY = 0;
  byte hitCount = 0;
  long stepXTime = 0;
  long stepYTime = 0;
  
  long timer = 0;
  long damageTime = 0;
  long restUntil = 0;
  long behaviorTime = 0;
  long tickInterval = 0;
  
  long childTime = 0;
  
  boolean noWrap = false;
}
