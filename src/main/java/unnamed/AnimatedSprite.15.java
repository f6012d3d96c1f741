package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

	public static final int[][] stateTable;
	public static final int[][] SIN_TABLE;
	public static final int[][] KART_SHAPES;
	public static final int[][] ATTACK_TABLE;
	public static final int[][] DEFEND_TABLE;
	public static final int[][] DIR_TABLE;
	private static final String[] PALETTE_NAMES;
	private static final String[] SPRITE_FILE_NAMES;
	private static final int[][] rangeFlags;
	public static final int MIN_MOVE_DIST;
	public static final int[] itemLengths;
	public int[] velocity;
	private static AnimatedSprite activeMenu;
	private static int lastTickCount;
	private static AnimatedSprite currentMenu2;
	private static String[] labels1;
	private static int[] pageOffsets;
	private static int[] hitX;
	private static int[] hitY;
	private static int[] scratchBuffer;
	private static int[] slotOffsets;
	private static int lastTick;
	private static int frameCounter;
	private static int bonusCount;
	public static int viewHeight;
	public static int maxIndex;
	public static int maxSectionValue;
	public static AnimatedSprite activeScreen;
	public static AnimatedSprite[] activeUnits;
	public static int startTick;
	public static int finishOffset;
	public static int flagBits;
	public static int gameMode;
	public static boolean soundOn;
	public static AnimatedSprite currentGame;
	public static boolean collidable;
	public static boolean paused;
	public static int hardMode;
	public static int attackStep;
	public static int score;
	public static boolean enabled;
	public static int mapOffsetX;
	public static boolean flagEnabled;
	public static int playerCount;
	public static int cursorMax;
	public static int bestScore;
	public static int activeSection;
	public static int skipFrames;
	public static int itemIndex;
	public static int gameState;
	public static int gaugeValue;
	public static Vector messages;
	public static int cursorIndex;
	public static int itemIndex2;
	public static int textW;
	public static int currentNode;
	public static int defaultIndex;
	public static int bonusDamage;
	public static boolean helpShown;
	public static boolean cameraLocked;
	public static Image backBuffer;
	public static String statusText;
	public static int enterTime;
	public static int editValue;
	public static int editTotal;
	public boolean active3;
	public boolean dirty2;
	public boolean isMoving;
	public boolean visible;
	public byte[] commands;
	public byte[] cellFlags;
	public int anchorY;
	public boolean attacking;
	public boolean attackDone;
	public int anchorX;
	public int[] frontPos;
	private Image spriteImage;
	private short frameIndex4;
	private Image headerImage;
	private String label;
	private short pendingScreen;
	public int fuel;
	public String[] labels;
	public int posX;
	public int alternateAnim;
	public int friction;
	public int focusIndex;
	public int bonusPoints2;
	public int speed;
	public int gear;
	public String[] lines;
	public Unit[] allyUnits;
	public Unit[] activeSprites2;
	public int angle;
	public int animIndex;
	public int firstLine;
	public int accelScaleY;
	public boolean debugDraw;
	public Player player;
	// compared against the shared build constants before each handler runs
	public static int KEY_D = 14934;
	public static int KEY_G = 13553;
	public static int KEY_H = 9271;
	
	public void update() {
		if(Sharpcast.constants[6]!=KEY_G) return;
		// -1 when the selection moved back, 1 when it moved forward
		int direction = 0;
		if (anchorY != -1) {
			if (anchorX > 0 && !this.hasFlag(-1, 32)) {
				int nextKey;
				boolean prevPressed;
				// Flag 4096 takes the selection from left/right (3/4) instead of up/down (5/6).
				if (!this.hasFlag(-1, 4096)) {
					nextKey = 6;
					prevPressed = MainGameCanvas.consumeKey(5);
				} else {
					nextKey = 4;
					prevPressed = MainGameCanvas.consumeKey(3);
				}

				boolean nextPressed = MainGameCanvas.consumeKey(nextKey);
				boolean reversed = this.hasFlag(-1, 8);
				boolean wrapAround = this.hasFlag(-1, 16) ? false : true;
				// Flag 8 swaps which key moves back. Flag 16 clamps the selection to 0..anchorX-1
				// instead of wrapping it.
				if (!reversed && prevPressed || reversed && nextPressed) {
					--this.bonusPoints2;
					if (this.bonusPoints2 < 0) {
						this.bonusPoints2 = wrapAround ? anchorX - 1 : 0;
					}
				} else if (!reversed && nextPressed || reversed && prevPressed) {
					++this.bonusPoints2;
					if (this.bonusPoints2 == anchorX) {
						this.bonusPoints2 = wrapAround ? 0 : anchorX - 1;
					}
				}
			}

			if (this.getFrameCount(-1) > 0 && this.isKeyHeld(this.bonusPoints2)) {
				if ((MainGameCanvas.consumeKey(1) || MainGameCanvas.consumeKey(7))
						&& this.getPackedHigh(-1, this.bonusPoints2) == 551) {
					MainGameCanvas.cheatsOn = !MainGameCanvas.cheatsOn;
					if (MainGameCanvas.cheatsOn) {
						if (MainGameCanvas.gameScreen != null) {
							// When a game screen exists, sound 3 is tried first and sound 0 is the
							// fallback if it fails.
							if (!MainGameCanvas.playSound(3, 66, false)) {
								MainGameCanvas.playSound(0, 1, false);
							}
						} else {
							MainGameCanvas.playSound(0, 1, true);
						}
					} else {
						MainGameCanvas.stopSound();
					}
				}
			} else {
				int nextScreen;
				// With flag 256 or 2048 only key 1 confirms, and the target comes from the
				// screen's own entry (-1) rather than the selected item.
				if (this.hasFlag(-1, 256) || this.hasFlag(-1, 2048)) {
					if (MainGameCanvas.consumeKey(1)) {
						nextScreen = this.getPackedHigh(-1, -1);
						this.changeScreen(nextScreen);
					}
				} else if (MainGameCanvas.consumeKey(7) || MainGameCanvas.consumeKey(1)) {
					nextScreen = this.getPackedHigh(-1, this.bonusPoints2);
					this.changeScreen(nextScreen);
				}
			}

			if (MainGameCanvas.consumeKey(2)) {
				if (this.anchorY == 2) {
					MainGameCanvas.instance.saveGame();
				}

				// Back (key 2) goes to the screen stored at index -2. Screen 2 saves before
				// leaving.
				if (!false) {
					this.changeScreen(this.getPackedHigh(-1, -2));
				}
			}

			if (!this.hasFlag(-1, 2048)) {
				if (MainGameCanvas.consumeKey(3) && !false) {
					--this.alternateAnim;
					direction = -1;
					if (this.alternateAnim < 0) {
						this.alternateAnim = this.animIndex - 1;
					}
				}

				if (MainGameCanvas.consumeKey(4) && !false) {
					direction = 1;
					++this.alternateAnim;
					if (this.alternateAnim >= this.animIndex) {
						this.alternateAnim = 0;
					}
				}

				if (!false) {
					boolean upPressed = false;
					boolean downPressed = false;
					// Flag 64 scrolls one line per press. Otherwise the scroll follows repeat
					// events or the held key state.
					if (!this.hasFlag(-1, 64)) {
						if (MainGameCanvas.repeatEvents) {
							upPressed = MainGameCanvas.consumeKeyState(5);
							downPressed = MainGameCanvas.consumeKeyState(6);
						} else {
							upPressed = MainGameCanvas.checkKeyActive(5);
							downPressed = MainGameCanvas.checkKeyActive(6);
						}
					} else {
						upPressed = MainGameCanvas.consumeKey(5);
						downPressed = MainGameCanvas.consumeKey(6);
					}

					if (upPressed) {
						--this.firstLine;
						if (this.firstLine < 0) {
							this.firstLine = 0;
						}
					}

					if (downPressed) {
						++this.firstLine;
						// This keeps firstLine within 0..speed-1.
						if (this.firstLine >= this.speed) {
							this.firstLine = this.speed - 1;
						}
					}
				}
			}

			if (MainGameCanvas.gameState == 1) {
				if (Dialogs.operatorType != 0 && this.anchorY == 45) {
					if (Dialogs.inputActive && MainGameCanvas.getFrameTimeMs() > Dialogs.keyTimeout) {
						Dialogs.startNewCycle = true;
						Dialogs.keyCycleIndex = -1;
					}

					// The post-increment makes lastKey cycle through ten values, 0 to 9. At 9 the
					// test 9 > 8 passes and it resets to 0.
					if (Dialogs.lastKey++ > 8) {
						Dialogs.lastKey = 0;
					}

					if (Dialogs.operatorType != 2
							&& (MainGameCanvas.lastDigit == MainGameCanvas.gridDepth || MainGameCanvas.lastDigit == MainGameCanvas.gridRows)) {
						Dialogs.inputActive = !Dialogs.inputActive;
					}

					Dialogs.handleKeyPress(Dialogs.inputActive ? Dialogs.registerNameInput : Dialogs.nicknameInput);
					// Replacing lastDigit stops the same digit from toggling inputActive again on
					// the next frame.
					MainGameCanvas.lastDigit = MainGameCanvas.prevDigit;
				}

				if (this.anchorY == 1) {
					// After 10 seconds on screen 1 it moves on by itself to an overlay id, 506 or
					// 511.
					if (MainGameCanvas.getFrameTimeMs() - enterTime > 10000) {
						int nextScreen;
						if (MainGameCanvas.cheatsOn) {
							nextScreen = 506;
						} else {
							nextScreen = 511;
						}
					
						this.changeScreen(nextScreen);
					}
				}

				if (this.anchorY == 18) {
					// Stepping left or right re-enters the same screen so that its content is
					// rebuilt.
					if (direction > 0) {
						if (AnimatedSprite.advanceSection(true)) {
							this.changeScreen(18);
						}
					} else if (direction < 0 && AnimatedSprite.isEnabled(true)) {
						this.changeScreen(18);
					}
				}

				if (this.anchorY == 19) {
					int bonusType = AnimatedSprite.bonusTypeAtLevel();
					if (bonusType == 5 || bonusType == 6) {
						if (MainGameCanvas.scrollText == null) {
							String text = MainGameCanvas.getString(this.getOffsetY(-1));
							if (this.spriteImage != null) {
								int top = MainGameCanvas.centerY + this.spriteImage.getHeight() / 2;
								// This centres one text line between the image bottom and bottomY.
								// For example, centerY 160 and image height 40 give top 180; with
								// bottomY 300 and charHeight 10, textTop is 180 + 60 - 5 = 235.
								int textTop = top + (MainGameCanvas.bottomY - top) / 2 - MainGameCanvas.charHeight / 2;
								MainGameCanvas.showScrollText(text, 0, textTop, MainGameCanvas.screenWidth);
							}
						} else {
							MainGameCanvas.advanceScroll();
						}
					}
				}

				if (this.anchorY == 22) {
					if (direction > 0) {
						if (AnimatedSprite.isForwardAllowed()) {
							this.changeScreen(22);
						}
					} else if (direction < 0 && AnimatedSprite.isBackwardAllowed()) {
						this.changeScreen(22);
					}
				}

				if (this.anchorY == 25) {
					if (direction > 0) {
						if (AnimatedSprite.isForwardAllowed()) {
							this.changeScreen(25);
						}
					} else if (direction < 0 && AnimatedSprite.isBackwardAllowed()) {
						this.changeScreen(25);
					}
				}

				if (this.anchorY == 37 && direction != 0) {
					this.angle = this.alternateAnim;
					AnimatedSprite.loadPalette(this.alternateAnim);
				}

				if (this.anchorY == 36 && direction != 0) {
					this.focusIndex = this.alternateAnim;
					this.buildMenu();
				}
			}
		}

	}
	
	public void changeScreen(int screen) {
		if(Sharpcast.constants[3]!=KEY_D) return;

		// Id 500 is ignored completely and plays no sound.
		if (screen != 500) {
			if (screen < 500) {
				// A pending save failure diverts to screen 13 and keeps the requested id in
				// resumeRequested.
				if (MainGameCanvas.saveFailed) {
					MainGameCanvas.resumeRequested = screen;
					screen = 13;
					MainGameCanvas.saveFailed = false;
				} else if (MainGameCanvas.frameSkipped && !MainGameCanvas.menuTransition) {
					screen = MainGameCanvas.resolveAction(screen);
				}
			}

			// ids of 500 and above are shown as overlays
			if (screen < 500) {
				this.firstLine = 0;
				int target = screen;
				if (screen == 0) {
					if (MainGameCanvas.menuTransition) {
						target = !MainGameCanvas.exitRequested ? 4 : 5;
					}
				}

				// The default range is 15% to 85% of the screen height, for example 48..272 on a
				// 320-pixel screen.
				this.setRange(MainGameCanvas.screenHeight * 3 / 20, MainGameCanvas.screenHeight * 17 / 20);
				// Screen 4 is set up here because the switch has no case for it.
				if (target == 4) {
					this.friction = 4;
					this.showOptions();
				}

				switch (target) {
				case 0:
					this.alternateAnim = 0;
					this.friction = 0;
					this.showMainMenu();
					break;
				case 18:
					this.currentNode = this.cursorIndex;
					this.friction = 18;
					this.showLevelInfo();
					break;
				case 19:
					if (this.headerImage != null) {
						this.setRange(this.headerImage.getHeight(), MainGameCanvas.screenHeight * 17 / 20);
					}

					MainGameCanvas.resetScroll();
					this.friction = 19;
					this.showResults();
					break;
				case 20:
					this.friction = 20;
					this.showPause();
					break;
				case 21:
					this.friction = 21;
					this.showStats();
					break;
				case 22:
					this.friction = 22;
					this.showLoadScreen();
					break;
				case 23:
					this.friction = 23;
					this.showRoster();
					break;
				case 24:
					this.friction = 24;
					this.showIntro();
					break;
				case 25:
					this.friction = 25;
					this.showBanner();
				}

				if (target == 28 || target == 26 || target == 27 || target == 29 || target == 30 || target == 31) {
					if (this.headerImage != null) {
						this.setRange(this.headerImage.getHeight(), MainGameCanvas.screenHeight * 17 / 20);
					}
				}

				this.enterTime = MainGameCanvas.getFrameTimeMs();
				this.bonusPoints2 = 0;
				this.anchorY = target;
				this.anchorX = this.getFrameCount(-1);
				MainGameCanvas.setHudIds(this.getPackedLow(-1, -1), this.getPackedLow(-1, -2));
				if (!false) {
					this.alternateAnim = 0;
					this.animIndex = 0;
				}

				// widest item text of this screen
				if (this.hasFlag(-1, 1024)) {
					int n = 0;
					this.accelScaleY = 0;
					int count = this.getFrameCount(target);

					for (; n < count; ++n) {
						int width = MainGameCanvas.measureString(MainGameCanvas.getString(this.getPackedLow(target, n)));
						if (width > this.accelScaleY) {
							this.accelScaleY = width;
						}
					}
				}

				if (target == 55 || target == 48) {
					// The width measured above centres the item column.
					this.posX = (MainGameCanvas.screenWidth - this.accelScaleY) / 2;
					if (target == 55 && Dialogs.operatorType == 3) {
						this.bonusPoints2 = 5;
					}
				}

				if (target == 44) {
					Dialogs.keyOffset = (3 + MainGameCanvas.charHeight) * 2;
					Dialogs.maxTextLength = MainGameCanvas.screenHeight * 2 / 3;
					// fuel is the number of rows per page and speed is the page count, rounded up.
					// For example, charHeight 12 gives keyOffset 30; screenHeight 300 gives 200 /
					// 30 = 6 rows; 20 entries give 4 pages.
					this.fuel = Dialogs.maxTextLength / Dialogs.keyOffset;
					this.speed = Dialogs.highScoreRank / this.fuel;
					if (Dialogs.highScoreRank % this.fuel != 0) {
						++this.speed;
					}

					String text = MainGameCanvas.getString(123) + " " + Dialogs.scoreBoard.posX;
					if (Dialogs.scoreBoard.posX < 1) {
						text = MainGameCanvas.getString(124);
					}

					this.lines = MainGameCanvas.splitLines(text, 5, MainGameCanvas.screenWidth);
				}

				if (this.anchorY == 37) {
					this.animIndex = AnimatedSprite.lastTickCount;
					// An angle of -1 means no earlier choice, so the saved level is preselected.
					this.alternateAnim = this.angle == -1 ? MainGameCanvas.savedLevel : this.angle;
					AnimatedSprite.loadPalette(this.alternateAnim);
				}

				if (this.anchorY == 36) {
					this.animIndex = itemLengths.length;
					this.alternateAnim = this.focusIndex == -1 ? defaultIndex : this.focusIndex;
					this.buildMenu();
				}

				if (this.getOffsetY(-1) != -1) {
					this.buildHelpText();
				}
			} else {
				this.showOverlay(screen);
			}

			// Every change except to screen 1 plays the transition sound.
			if (screen != 1) {
				MainGameCanvas.playSound(3, 66, false);
			}

		}
	}
	
	private void drawStatus(int state, int stringId) {
		if(Sharpcast.constants[7]!=KEY_H) return;
		
		if (state == 12) {
			int cs;
			if (gameMode != 2) {
				cs = 70;
			} else {
				cs = 1000;
			}
			
			MainGameCanvas.setHudIds(33, cs);
			
			// time bonus: the faster the finish, the larger the bonus
			if ((flagBits & 128) == 0) {
				int[] thresholds = { 120000, 240000, 480000, 960000, 1920000 };
				// The low four bits of flagBits must be 1 to 5 here, because they pick one of the
				// five thresholds, each double the last.
				int slot = (flagBits & 15) - 1;
				int elapsed = MainGameCanvas.getElapsedTime() - startTick;
				if (elapsed <= thresholds[slot]) {
					// Bonus is (threshold - elapsed) * (9 - rateA - rateB - rateC) / 100. For
					// example, slot 0 with elapsed 100000 and rates summing to 3 gives 20000 * 6 /
					// 100 = 1200.
					int timeBonus = (thresholds[slot] - elapsed)
							* (9 - (MainGameCanvas.gameScreen.player.rateA + MainGameCanvas.gameScreen.player.rateB + MainGameCanvas.gameScreen.player.rateC));
					MainGameCanvas.cheatBonus += timeBonus / 100;
				}
			}
			
			AnimatedSprite ss = currentTemplate();
			
			if (gameMode == 1) {
				bestScore = cursorMax;
			} else if (gameMode == 2) {
				
				ss.debugDraw = true;
				activeSection += ss.bonusPoints2;
				// mapOffsetX is capped at 75 in mode 2.
				if(mapOffsetX>75) mapOffsetX = 75;
				
			} else if (gameMode == 3) {
				
				
				ss.debugDraw = true;
			}
			gameState = state;
			
		} else if (state == 13 || state == 14) {
			MainGameCanvas.setHudIds(33, 70);
			gameState = state;
		}
		
		finishOffset = MainGameCanvas.getElapsedTime();
		MainGameCanvas.showDialog(MainGameCanvas.getString(stringId), maxSectionValue, maxIndex + (viewHeight >> 2), itemIndex, 7000);
		boolean clearLanesOnDeath;

		// Item widths 0 and 1 leave units in place. Other widths send activeSprites2 to target
		// -15, and width 4 sends allyUnits there too.
		if(currentItemWidth()==1 || currentItemWidth()==0) clearLanesOnDeath=true;
		else clearLanesOnDeath=false;
		
		if (!clearLanesOnDeath) {
			if (activeSprites2 != null) {
				for (int n = 0; n < activeSprites2.length; ++n) {
					activeSprites2[n].arrived = 1;
					activeSprites2[n].setTarget(-15, -1, 0, false);
				}
			}
			if (currentItemWidth() == 4) {
				if (allyUnits != null) {
					for (int n = 0; n < allyUnits.length; ++n) {
						allyUnits[n].arrived = 1;
						allyUnits[n].setTarget(-15, -1, 0, false);
					}
				}
			}
		}
	}

	public void handleInput(){
		if(Sharpcast.constants[3]!=KEY_D) return;


		// On the end screens, key 1 ends the turn and key 2 moves to state 15.
		if (gameState == 12 || gameState == 13 || gameState == 14) {
			if (MainGameCanvas.consumeKey(1)) {
				this.endTurn(false);
				return;
			}

			if (MainGameCanvas.consumeKey(2)) {
				// In mode 2, back is ignored on state 12.
				if (gameMode == 2 && gameState == 12) {
					return;
				}
				
				gameState = 15;
				return;
			}
		}

		// Confirming state 9 enables exactly one of enabled, soundOn or flagEnabled, chosen by
		// mode and item width, and then moves to state 10.
		if (gameState == 9 && MainGameCanvas.consumeKey(1)) {
			MainGameCanvas.setHudIds(41, 1000);
			MainGameCanvas.clearDialog();
			if (gameMode == 1) {
				enabled = true;
			} else if (currentItemWidth() == 2) {
				AnimatedSprite.soundOn = true;
			} else {
				AnimatedSprite.flagEnabled = true;
			}
			gameState = 10;
			

		} else {
			if (MainGameCanvas.consumeKey(1)) {
				if (MainGameCanvas.isDialogOpen()) {
					MainGameCanvas.setHudIds(41, 1000);
					MainGameCanvas.clearDialog();
					MainGameCanvas.setTimerActive(true);
				} else {
					MainGameCanvas.transitionPending = true;
				}
			}

			// Driving input applies in state 11, or in state 1 once attackStep reaches 3.
			if (gameState == 11 || (gameState == 1 && AnimatedSprite.attackStep == 3)) {
				int delta = MainGameCanvas.getFrameDelta();

				if (!AnimatedSprite.cameraLocked) {
					if (MainGameCanvas.checkKeyActive(6))
						player.decelerate(delta);
					if (MainGameCanvas.isKeyActive(3))
						player.accelerate(delta);
					if (MainGameCanvas.isKeyActive(4))
						player.brake(delta);
					if (MainGameCanvas.checkKeyActive(5))
						player.advance(delta, true);
					
					if (MainGameCanvas.consumeKey(7)) {
						boolean fired;
						// An attack costs one gear and cannot start while one is already running.
						// anchorX records its start time.
						if(player.gear>=1 && !player.attacking ){
							player.gear -=1;
							player.attacking = true;
							player.attackDone = false;
							player.anchorX = MainGameCanvas.getElapsedTime();
							
							int top = (flagBits & 128) == 0 ? 0 : 1;
							int ss = top != 0?50:(50-10);
							// This scales bonusPoints2 by 150% when flag 128 is set and by 140%
							// otherwise. For example, 200 becomes 300 or 280.
							player.anchorY = player.bonusPoints2*(100+(ss))/ 100;
							fired = true;
						
						} else {
							fired = false;
						}
						if(fired) MainGameCanvas.playSound(4, 66, false);
					}

				} else {
				
					// While the camera is locked, the keys move editValue and editTotal by 5 per
					// 50 units of delta instead of steering. For example, delta 100 moves them by
					// 10, and delta under 10 moves them by 0.
					int mov = 5*delta/50;
					if (MainGameCanvas.checkKeyActive(6)) {
						editTotal += mov;
					}
					if (MainGameCanvas.isKeyActive(3)) {
						editValue -= mov;
					}
					if (MainGameCanvas.isKeyActive(4)) {
						editValue += mov;
					}
					if (MainGameCanvas.checkKeyActive(5)) {
						editTotal -= mov; 
						
					}
				}
				
				
			}
		}
	}

}
