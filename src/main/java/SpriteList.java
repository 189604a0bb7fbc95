/*
 * Keeps the game's sprites in a Vector and runs the current level's enemy waves. resetStage
 * rewinds to stage 0 and counts the level's enemy types. spawnNext adds one Alien per call from
 * the current stage. Sprite.destroy calls advanceWave, which opens the next stage only when no
 * live SHELL..JELLYFISH sprite remains. drawLayer draws in two passes, and updateEntities keeps
 * sprite timers in step across pauses.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList extends Vector
{
  public SpriteList()
  {
    random = new Random();
    random.setSeed(System.currentTimeMillis());
  }
  
  void clearEntities()
  {
    removeAllElements();
  }
  
  void resetStage()
  {
    updateEntities(true);
    
    spawnIndex = 0;

    stage = 0;
    
    // GameController.level is one-based, so its index is level - 1. Each waves entry is a sprite
    // type.
    int levelIndex = GameController.level - 1;
    
    for (int i = 0; i < typeCounts.length; i++)
      typeCounts[i] = 0;

    // Counts every type in all stages of the level into slot type - 2, so waves holding 2, 3, 3
    // give typeCounts {1, 2, 0, 0}; Sprite.destroy decrements the slot when that type explodes.
    for (int s = 0; s < GameData.waves[levelIndex].length; s++)
      for (int i = 0; i < GameData.waves[levelIndex][s].length; i++)
        typeCounts[GameData.waves[levelIndex][s][i] - 2]++;
  }

  void removeExpired(long time)
  {
    Sprite entity;
    Enumeration e;
    int index = 0;

    for (e = elements(); e.hasMoreElements(); /* no action */)
    {
      entity = (Sprite)e.nextElement();
      
      // advance returns false once the animation reaches its end marker, and the sprite is then
      // dropped.
      if (entity != null)
        if (!entity.advance(time, index++, elements()))
          removeElement(entity);
    }
  }

  boolean advanceWave(long time)
  {
    Sprite entity;
    Enumeration e;

    for (e = elements(); e.hasMoreElements(); /* no action */)
    {
      entity = (Sprite)e.nextElement();
      
      if (entity == null)
        continue;
      
      // Sprite.destroy sets STATE_EXPLODE before calling here, so the sprite just destroyed does
      // not keep the wave open.
      if ((entity.type >= Sprite.TYPE_SHELL) && 
          (entity.type <= Sprite.TYPE_JELLYFISH) &&
          (entity.state != Sprite.STATE_EXPLODE)) 
            return true;         
    }
    
    // On the last stage this returns false, and destroy then plays sound 4 and starts message
    // group 2.
    if (stage >= GameData.waves[GameController.level - 1].length-1)
      return false;
    
    stage++;

    spawnIndex = 0;
    
    // Only the new stage's first enemy is spawned here.
    return spawnNext(time, false);
  }

  void update()
  {
    updateEntities(false);
  }

  void setLastUpdate()
  {
    // The next update shifts each sprite's timers by the time since this call: set at 5000 and
    // updated at 8000, they move by 3000.
    lastUpdate = System.currentTimeMillis();
  }

  boolean spawnNext(long time, boolean firstWave)
  {
    int levelIndex = GameController.level - 1;
    
    // False once every enemy of the current stage has been added.
    if (spawnIndex >= GameData.waves[levelIndex][stage].length) 
      return false;    
    
    // The image index is type - 2, but the size and mask tables are one slot further on: type 2
    // uses enemyImages[0] and spriteMaskStrides[1].
    addElement(new Alien(this, GameData.waves[levelIndex][stage][spawnIndex], -1, -1, time, GameScreen.enemyImages[GameData.waves[levelIndex][stage][spawnIndex]-2], GameScreen.spriteMaskStrides[(GameData.waves[levelIndex][stage][spawnIndex]-2)+1], GameScreen.spriteMaskRows[(GameData.waves[levelIndex][stage][spawnIndex]-2)+1], GameScreen.spriteMasks[(GameData.waves[levelIndex][stage][spawnIndex]-2)+1]));

    spawnIndex++;
    
    // The first wave spawns silently.
    if (!firstWave)
      Main.playSound(1, 1);
    
    return true;
  }

  void drawLayer(Graphics g, int layer)
  {
    Sprite entity;
    Enumeration e;
    
    for (e = elements(); e.hasMoreElements(); /* no action */)
    {
      entity = (Sprite)e.nextElement();
      
      if (entity == null)
        continue;
      
      if ((layer == 0) &&
          (((entity.type >= Sprite.TYPE_PUFF) && 
            (entity.type <= Sprite.TYPE_CLAM)) || 
           (entity.state == Sprite.STATE_EXPLODE)))
      {
        entity.draw(g);
        continue;
      }

      if ((layer == 1) &&
          ((entity.type < Sprite.TYPE_PUFF) || 
           (entity.type > Sprite.TYPE_CLAM)) && 
          (entity.state != Sprite.STATE_EXPLODE))
      {
        entity.draw(g);
        continue;
      }
        
      // A live MOON..JELLYFISH sprite falls through to here only in the layer-0 pass, because in
      // the layer-1 pass it is drawn and skipped, so health bars are drawn once per frame, during
      // layer 0.
      if ((entity.type >= Sprite.TYPE_MOON) && 
          (entity.type <= Sprite.TYPE_JELLYFISH) &&
          (entity.state != Sprite.STATE_EXPLODE)) 
            entity.drawHealth(g);
    }
  }
  
  void updateEntities(boolean reset)
  {
    Sprite entity;
    Enumeration e;
    long time;
    
    time = System.currentTimeMillis();
    
    for (e = elements(); e.hasMoreElements(); /* no action */)
    {
      entity = (Sprite)e.nextElement();
      
      if (entity == null)
        continue;
      
      if (reset)
        entity.resetTimers(time);
      else
        entity.advanceTimers(time - lastUpdate);
    }
  }
  
  long lastUpdate = 0;
  Random random;
  int spawnIndex;
  int[] typeCounts = { 0, 0, 0, 0 };
  int stage = 0;
}
