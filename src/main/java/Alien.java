import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/**
 * Enemy sprite. Type 5 spawns up to three type-6 children, and types 1 to 5 leak bubbles when
 * damaged.
 */
class Alien extends Sprite {
	boolean attacking = true;
	Alien[] children = null;
	
	public Alien(SpriteList elements, byte shapeId, int initialX,
			int initialY, long startedAt, Image img, int tileH, int tileV,
			byte[] pixels) {
		super(elements, shapeId, initialX, initialY, startedAt, null, tileH, tileV, pixels);
		image = img;

		// Types 2 to 5 enter from the side away from the player at a random height
		if (shapeId >= TYPE_SHELL && shapeId <= TYPE_ANCHOR) {
			// Starts just off the edge opposite the player, for example at x = screenWidth + width
			// when the player is in the left half.
			super.x = GameScreen.player.x < ((GameCanvas.screenWidth / 2)) ? GameCanvas.screenWidth + super.width
					: -super.width;
			// Gives y in [levelHeight/4, 3*levelHeight/4); for a levelHeight of 200 that is 50 to
			// 149.
			super.y = Math.abs(elements.random.nextInt()) % (GameScreen.levelMaxHeight / 2)
					+ (GameScreen.levelMaxHeight / 4);
			// Stays off screen without wrapping until advance sees it enter.
			noWrap = true;
		}
		children = new Alien[3];
	}

	/**
	 * Steer the creature relative to the player
	 */
	void updateBehavior(long now) {
		// General movement behaviour
		if (super.behaviorTime + GameData.behaviorDelays[type] > now || type < TYPE_SHELL || type > TYPE_JELLYFISH) {
			return;
		}

		// When more than three intervals behind, it resyncs to now instead of catching up in a
		// burst.
		if (super.behaviorTime + GameData.behaviorDelays[type] * 3 < now) {
			super.behaviorTime = now;
		} else {
			super.behaviorTime = super.behaviorTime + GameData.behaviorDelays[type];
		}

		Sprite inst = GameScreen.player;

		if (inst.state == STATE_EXPLODE) {
			return;
		}

		if (type == TYPE_ANCHOR) {

			if (inst.x + inst.width < super.x
					&& super.x - inst.x - inst.width < super.width * 3) {
				super.moveRight(now, false);
			} else if (super.x + super.width < inst.x
					&& inst.x - super.x - super.width < super.width * 3) {
				super.moveLeft(now, false);
			}

			if (super.y > (GameScreen.levelMaxHeight >> 1) - height) {
				super.moveUp(now, false);
			} else if (super.y < (GameScreen.levelMaxHeight >> 1) - (height << 1)) {
				super.moveDown(now, false);
			}

			if (super.childTime == 0L) {
				super.childTime = now;
			} else if (super.childTime + 7000L < now
					&& super.state != STATE_EXPLODE) {
				int childCount = 0;
				// The first free slot is one that is empty or holds a child in state 1.
				while (childCount < 3) {
					if (children[childCount] == null
							|| children[childCount].state == STATE_EXPLODE) {
						break;
					}
					++childCount;
				}

				// Spawn a child every 7 seconds while a slot is free
				if (childCount < 3) {
					super.childTime = now;
					children[childCount] = new Alien(super.list, TYPE_JELLYFISH,
							super.x + GameData.spawnOffsets[type][0], super.y
					
					+ GameData.spawnOffsets[type][1], now,
							GameScreen.enemyImages[4],
							GameScreen.spriteMaskStrides[5], GameScreen.spriteMaskRows[5], GameScreen.spriteMasks[5]);
					super.list.addElement(children[childCount]);
				}
			}

		} else {

			if (attacking) {
				// After attackHits[type] hits it stops attacking for restTimes[type] ms.
				if (hitCount >= GameData.attackHits[type]) {
					attacking = false;
					hitCount = 0;
					restUntil = now
							+ GameData.restTimes[type];
				}
			} else if (now >= restUntil) {
				attacking = true;
			}

			if (inst.y > (super.y + GameData.spriteSizes[type][2])) {
				if (attacking) {
					if (inst.y > (super.y + height) - 6)
						super.moveDown(now, false);
					if (inst.x > super.x
							+ (super.width >> 1)) {
						super.moveRight(now, false);
					} else if (super.x > inst.x
									+ (inst.width >> 1)) {
						super.moveLeft(now, false);
					}
				}
			} else {
				if ((type == TYPE_JELLYFISH && super.y > height) || (type != TYPE_JELLYFISH
						&& super.y > height >> 1)) {
					super.moveUp(now, false);
				}

				if (inst.x >= super.x) {

					if (inst.x - super.x < super.width << 1) {
						if (attacking) {
							super.moveLeft(now, false);
						}
					} else if (inst.x - super.x > 3 * super.width) {
						super.moveRight(now, false);
					}

				} else {

					if (super.x - inst.x < inst.width + super.width) {
						if (attacking) {
							super.moveRight(now, false);
						}
					} else if (super.x - inst.x > inst.width + (super.width << 1)) {
						super.moveLeft(now, false);
					}

				}

			}
		}

		// Keep the invader inside the battlefield by chaining several steps in the wanted direction
		if (super.x < 0) {
			super.moveRight(now, false);
			super.moveRight(now, false);
			super.moveRight(now, false);
		} else if (super.x + super.width > GameCanvas.screenWidth) {
			super.moveLeft(now, false);
			super.moveLeft(now, false);
			super.moveLeft(now, false);
		}

	}

	void leakBubble(long now) {

		// health indexes bubbleDelays, so values above 5 never leak a bubble.
		if (type < TYPE_MOON || type > TYPE_ANCHOR
				|| health > 5) {
			return;
		}

		if (super.bubbleTime + GameData.bubbleDelays[health] > now) {
			return;
		}

		// Same resync rule as updateBehavior.
		if (super.bubbleTime + GameData.bubbleDelays[health] * 3L < now) {
			super.bubbleTime = now;
		} else {
			super.bubbleTime = super.bubbleTime + GameData.bubbleDelays[health];
		}

		super.list.addElement(new WobbleSprite(super.list, super.x + GameData.spawnOffsets[type][0], super.y
		
		+ GameData.spawnOffsets[type][1], now));
	}	

	/**
	 * Advance the creature by one step; returns false once it should be removed
	 */
	boolean advance(long now, int index, Enumeration others) {
		super.bounced = false;

		// While a message is shown the creatures stay frozen
		if (Main.state == 11 && (GameScreen.messageGroup <= 1 || GameScreen.messageGroup >= 2
				&& type == TYPE_MOON)) {
			return true;
		}

		// Notify the list once the creature has fully entered the visible region
		if (noWrap && super.x >= 0 && super.x < GameCanvas.screenWidth - super.width) {
			noWrap = false;
			super.list.spawnNext(now, false); 
		}

		if (super.damaged) {
			super.damageTime = now;
		}
		// damageTime clears 500 ms after the last trigger.
		if (super.damageTime != 0L && super.damageTime + 500L < now) {
			super.damageTime = 0L;
		}
		
		super.damaged = false;

		if (!super.animate(now)) {
			return false;
		}

		leakBubble(now);

		updateBehavior(now);

		// Horizontal movement steps
		if (super.stepXTime != 0L
				&& super.stepXTime
						+ GameData.stepDelays[type][super.stepsX - 1] <= now) {

			super.x += super.stepX;
			if (!noWrap) {
				if (super.x < 0) {
					super.x = GameCanvas.screenWidth - 1;
				} else if (super.x >= GameCanvas.screenWidth) {
					super.x = 0;
				}
			}
			super.stepXTime = super.stepXTime
					+ GameData.stepDelays[type][--super.stepsX];

			// When the steps run out, states 2 and 3 fall back to state 0 with a restarted
			// animation.
			if (super.stepsX == 0) {
				if (super.state == STATE_STRETCH || super.state == STATE_SPLIT) {
					super.stepX = DIR_NONE;
					super.state = STATE_NORMAL;
					frame = 0;
					frameTotal = (byte) GameData.animations[type][state].length;
					super.frameTime = now;
				}
				super.stepXTime = 0L;
			}
		}

		// With no vertical move active, the alien sinks one pixel every tickInterval ms.
		if (super.stepYTime == 0L) {

			if (super.timer == 0L) {
				super.timer = now;
			} else if (super.timer + tickInterval > now) {
				checkCollisions(index, others, now);
				return true;
			}
			super.timer = super.timer + tickInterval;
			// Sink by one pixel per tick when no vertical move is active
			super.y++;
			// In state 1 it is removed after leaving the bottom; otherwise it is held at
			// levelHeight - height - 1.
			if (super.state == STATE_EXPLODE && super.y >= GameScreen.levelMaxHeight) {
				return false;
			}
			if (super.y + height >= GameScreen.levelMaxHeight
					&& super.state != STATE_EXPLODE) {
				super.y = GameScreen.levelMaxHeight - height - 1;
			}

		} else if (super.stepYTime != 0L
				&& super.stepYTime
						+ GameData.stepDelays[type][super.stepsY - 1] <= now) {
			
			super.y = super.y + super.stepY;

			if (super.y < 0) {
				super.y = 0;
				fall(now);
			} else if (super.y + height >= GameScreen.levelMaxHeight
					&& super.state != STATE_EXPLODE) {
				super.y = GameScreen.levelMaxHeight - height - 1;
			}

			super.stepYTime = super.stepYTime
					+ GameData.stepDelays[type][--super.stepsY];

			if (super.stepsY == 0) {
				super.stepY = DIR_NONE;
				super.stepYTime = 0L;
				super.timer = 0L;
			}

		}

		checkCollisions(index, others, now);
		return true;
	}

}
