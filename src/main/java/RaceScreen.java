/*
 * Runs a three-lane vertical scrolling road mini-game. The player's car changes lanes, speeds up
 * or brakes, avoids traffic that moves at a fixed speed in each lane, and collects roadside signs
 * in the outer lanes until maxHits are taken or maxTime runs out. All state is static. startGame
 * loads the graphics, prebuilds tiled images and enters the tutorial. Each frame the canvas calls
 * update(now) and then render(g), with onKey and clearInput driving input. Every state change goes
 * through setState, which first lets finishState settle the state being left, then runs the new
 * state's entry actions and stamps its start time in stateTimes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance only stores the canvas; update and render work entirely on the static fields, so at
 * most one race is live at a time.
 */
public final class RaceScreen implements AudioControl {
	/**
	 * Values held in stateArray[0]; stateArray[1] separately holds the tutorial page, 1 or 2.
	 */
	private static final int STATE_TUTORIAL = 1;
	private static final int STATE_INFO = 2;
	private static final int STATE_TITLE = 3;
	private static final int STATE_RACE = 4;
	private static final int STATE_OVER = 5;
	private static final int STATE_EXIT = 6;
	/**
	 * Level 0..4 chosen in startGame, where mode 100 becomes 4.
	 */
	private static int difficultyMode;
	/**
	 * Needle length in pixels, one less than the height of interface cell 31.
	 */
	private static int gaugeHeight;
	/**
	 * Speed limits in pixels per second, derived from the car sprite height through
	 * AnimLibrary.percentOf; update stops acceleration when carY crosses either one.
	 */
	private static int maxSpeed;
	private static int minSpeed;
	private static int accelRate;
	private static int carAccel;
	/**
	 * Centre around which generateTracks randomises each lane's traffic speed.
	 */
	private static int speedCenter;
	/**
	 * Start of the current motion segment; update computes both scroll and sideways position from
	 * now - startTime.
	 */
	private static long startTime;
	/**
	 * Sideways speed in pixels per second during a lane change: -stopDistance to the left,
	 * +stopDistance to the right, 0 otherwise.
	 */
	private static int carVelocity;
	/**
	 * Holds the player's forward speed in pixels per second, not a coordinate; it is compared with
	 * minSpeed, maxSpeed and trackSpeeds.
	 */
	private static int carY;
	/**
	 * Forward speed at the start of the current segment, set by resetPosition.
	 */
	private static int carBaseY;
	/**
	 * Race time limit, in milliseconds once setDifficulty has multiplied it by 1000.
	 */
	private static int maxTime;
	private static int maxHits;
	/**
	 * Sideways lane-change speed, recomputed by resetPosition from the current forward speed.
	 */
	private static int stopDistance;
	/**
	 * World Y at which the track ends; it is 320 for the first layout and is set by generateTracks
	 * afterwards.
	 */
	private static int roadEnd;
	/**
	 * Distance the player has travelled. World Y grows forward, and scrollY + Layout.anchor is the
	 * world Y of the top screen edge, so a world point is drawn at that value minus its Y.
	 */
	private static int scrollY;
	private static int[] stateArray;
	/**
	 * Start time of each state category; finishState sets it to -1 when that category's state
	 * ends.
	 */
	private static long[] stateTimes;
	private static boolean goalReached;
	private static int score;
	/**
	 * Counts crashes during a race; on a win finishState triples it and caps it at 50 before using
	 * it to cut the score.
	 */
	private static int multiplier;
	/**
	 * Set by render when a one-shot animation stops playing; in the title state update uses it to
	 * begin the race.
	 */
	private static boolean introActive;
	private static GameCanvas screen;
	private static Image[] tileImages;
	private static SpriteSheet spriteSheet;
	/**
	 * Most recent key code; update reads it to decide whether a lane change continues into the
	 * next lane, and clearInput zeroes it.
	 */
	private static int lastKey;
	/**
	 * Width of the three-lane road image, which is three lane widths.
	 */
	private static int sideWidth;
	private static int tileAreaH;
	/**
	 * Car pose: 0 cruise, 1 accelerate, 2 brake, 3 and 4 shift left and right, 5 hit from ahead, 6
	 * and 7 side hit while shifting left and right.
	 */
	private static int carPose;
	private static int carW;
	private static int carH;
	private static int carHalfW;
	private static int carHalfH;
	private static int carX;
	/**
	 * Sideways origin of the current segment, which resetPosition sets to carX; update adds
	 * velocity times elapsed time to it.
	 */
	private static int carTargetX;
	private static int scrollBase;
	/**
	 * Sideways nudge applied at the start of a lane change, so the car leaves the lane centre at
	 * once.
	 */
	private static int laneStep;
	/**
	 * Time the current pose began; it drives the 350 ms and 1000 ms limits and the blinking after
	 * a crash.
	 */
	private static long phaseStart;
	/**
	 * Per-sign animation start times, set to the generation time and then to the pickup time when
	 * a sign is collected.
	 */
	private static long[] leftHitTimes;
	private static long[] rightHitTimes;
	/**
	 * Left edge of the right scenery strip.
	 */
	private static int rightX;
	/**
	 * X of lane 0's left edge; the road is centred in the 240 pixel width.
	 */
	private static int roadLeft;
	/**
	 * False once the time limit passes or the goal is met; update then moves to STATE_OVER.
	 */
	private static boolean racing;
	private static boolean startedFlag;
	/**
	 * Pickup feedback: messageLeft covers the heart animation over the car, messageRight the
	 * counter animation; messageActive stays true while either is playing.
	 */
	private static boolean messageActive;
	private static boolean messageLeft;
	private static boolean messageRight;
	private static int hitCount;
	/**
	 * Traffic in three lane blocks of obsCount entries with four ints each: type 1..4, base world
	 * Y at stateTimes[0], current world Y, and half height. Within a lane, a higher index sits
	 * further ahead.
	 */
	private static int[] obstacleData;
	/**
	 * For each lane, [2*ln] is the highest index not fully ahead of the car front and [2*ln+1] is
	 * the lowest index fully ahead; checkCollision scans the range between them.
	 */
	private static int[] trackIndex;
	/**
	 * Traffic speed in pixels per second for each lane.
	 */
	private static int[] trackSpeeds;
	/**
	 * Sign triples per side: world Y, collected flag (0 or 1) and variant 0..2; entries are in
	 * ascending Y.
	 */
	private static int[] leftSigns;
	private static int[] rightSigns;
	/**
	 * Roadside decoration pairs: kind 1..6, where 0 marks an empty slot, and world Y of the sprite
	 * top.
	 */
	private static int[] leftTrack;
	private static int[] rightTrack;
	/**
	 * Highest slot already scrolled past the bottom edge; drawRoadside skips slots up to this one,
	 * and -1 means none.
	 */
	private static int leftSkip;
	private static int rightSkip;
	/**
	 * Road area; its left and right x edges anchor the sign animations.
	 */
	private static Rect signRect;
	private static int laneWidth;
	/**
	 * Height of cell 13, used as the vertical step for the lane-divider tiles.
	 */
	private static int signWidth;
	/**
	 * Height of the divider strip image: 320 rounded down to a whole number of tiles.
	 */
	private static int stripStep;
	/**
	 * Start time of the race; update resets it on the first race frame so the time limit counts
	 * from there.
	 */
	private static long raceStart;
	/**
	 * Timestamp of the current frame, shared by all static helpers.
	 */
	private static long now;
	/**
	 * Player collision box in world Y, spanning scrollY plus or minus carHalfH.
	 */
	private static Rect carRect;
	/**
	 * currentLane and targetLane are equal except during a lane change.
	 */
	private static int currentLane = -1;
	private static int targetLane = -1;
	/**
	 * Animation names indexed by variant*2 plus the collected flag, as read by drawBonus.
	 */
	private static String[] signTextsLeft;
	private static String[] signTextsRight;
	private static int[] signImages;

	/**
	 * Runs exit actions for the state being left. Only category 0 has any, and the state is read
	 * from stateArray[0] before setState overwrites it.
	 */
	private static void finishState(int category) {
		switch (category) {
		case 0: {
			switch (stateArray[0]) {
			case STATE_TUTORIAL:
			case STATE_INFO:
			case STATE_OVER:
				GameCanvas.clearPopup();
				initLayout();
				break;
			case STATE_RACE:
				int newScore;
				if (goalReached) {
					// Time bonus: elapsed race time divided by the time allowed per item, then
					// halved. For example, with 40000 ms and 4 hits there are 10000 ms per item,
					// so 25000 ms elapsed gives 2 >> 1 = 1.
					score += (int) ((now - stateTimes[0]) / (maxTime / maxHits) >> 1);
					// With two crashes the multiplier becomes 6 and 100 - 6 is passed to
					// percentOf; with twenty crashes it would be 60, which is capped to 50.
					multiplier *= 3;
					if (multiplier > 50) {
						multiplier = 50;
					}
					newScore = AnimLibrary.percentOf(score,
							(100 - multiplier));
				} else {
					newScore = 0;
				}
				score = newScore;
				break;
			}
			break;
		}
		}
		// Marks the category as having no running state until setState stamps the new time.
		stateTimes[category] = -1L;
	}

	/**
	 * Does nothing once releaseResources has cleared stateArray. The order matters: finishState
	 * must see the old state, entry actions run next, and the new sub-state and time are stored
	 * last.
	 */
	private static void setState(int category, int sub) {
		if (stateArray == null) {
			return;
		}
		finishState(category);
		switch (category) {
		case 0: {
			switch (sub) {
			case STATE_TUTORIAL:
				// Puts the car in the middle lane, at roadLeft + 1.5 lane widths.
				carTargetX = carX = roadLeft + laneWidth + (laneWidth >> 1);
				scrollBase = scrollY;
				currentLane = targetLane = (carX - roadLeft) / laneWidth;
				setCarState(0);
				// The tutorial starts on page 1; onKey moves it to page 2 through category 1 and
				// then to STATE_INFO.
				stateArray[1] = 1;
				GameCanvas.showPopup(0, getMaxPopupHeight(),
						AnimLibrary.getText(29), AnimLibrary.getText(GameCanvas.getRulesTextId()),
						now, true, true, 0, 0);
				// Called after the popup so the scroll and skip indices start over for the new
				// state.
				initLayout();
				break;
			case STATE_INFO:
				carTargetX = carX = roadLeft + laneWidth + (laneWidth >> 1);
				currentLane = targetLane = (carX - roadLeft) / laneWidth;
				setCarState(0);
				GameCanvas.setSoftKeys(2, 0);
				// Builds traffic and signs for the level, then extends the roadside decorations to
				// the new roadEnd; layoutObstacles keeps the slots placed for the first screen.
				setDifficulty(difficultyMode);
				layoutObstacles(roadEnd);
				GameCanvas.showPopup(0, getMaxPopupHeight(),
						AnimLibrary.getText(26), AnimLibrary.getText(GameCanvas.getGoalTextId()),
						now, false, true, 0, 0);
				break;
			case STATE_TITLE:
				introActive = false;
				// render sets introActive when this animation ends, and update then enters the
				// race.
				AnimLibrary.startAnim("10", "pre.anm2", now);
				break;
			case STATE_RACE:
				// The race starts at the traffic speed of the lane the car is in, with counters
				// and flags cleared.
				carY = trackSpeeds[getLane()];
				multiplier = 0;
				score = 0;
				racing = true;
				startedFlag = false;
				hitCount = 0;
				goalReached = false;
				setCarState(0);
				messageActive = false;
				racing = true;
				raceStart = now;
				break;
			case STATE_OVER:
				// A lost race shows a two-choice popup whose selection onKey toggles; a win shows
				// the score message with a single soft key.
				if (!goalReached) {
					GameCanvas.setSoftKeys(3, 4);
					GameCanvas.showPopup(0, 0, "",
							AnimLibrary.getText(35), now, false, true, 3,
							4);
					break;
				} else {
					GameCanvas.setSoftKeys(2, 0);
					GameCanvas.showPopup(0, 0, "",
							screen.buildMessage(score),
							now, false, true, 0, 0);
					break;
				}
			case STATE_EXIT:
				GameCanvas.startTransition();
				break;
			}
			break;
		}
		case 1: {
			switch (sub) {
			case 2:
				introActive = false;
				AnimLibrary.startAnim("viz_big", "anim_interface.anm2", now);
				// Sums the text line height and several interface frame heights, then passes the
				// same value as the popup's first two arguments.
				int popupSize = AnimLibrary.lineHeights[0]
						+ 2 * (2 + GameCanvas.frames[26].height)
						+ (GameCanvas.frames[80].height + 2 * (2 + GameCanvas.frames[26].height))
						+ AnimLibrary.getSprite("gfx_picup.obj",
								"interface_detali.png").cells[19].height + 4;
				GameCanvas.showPopup(popupSize, popupSize,
						AnimLibrary.getText(29), "", now, true, false, 0, 0);
				break;
			}
			break;
		}
		}
		stateArray[category] = sub;
		stateTimes[category] = now;
	}

	/**
	 * Sets scrollY so the top edge sits at world Y 320 and the view covers world 0..320. It also
	 * marks no decoration as scrolled off and starts a fresh traffic index table.
	 */
	private static void initLayout() {
		scrollY = 320 - Layout.anchor;
		rightSkip = leftSkip = -1;
		trackIndex = new int[6];
	}

	/**
	 * Places roadside decorations on each side in empty slots only, keeping existing entries by
	 * copying the old array. There are trackLength / 320 * 2 slots; for example, 6320 gives 19 * 2
	 * = 38.
	 */
	private static void layoutObstacles(int trackLength) {
		int count = trackLength / 320 * 2;

		// Left roadside decorations
		int[] newArr = new int[count * 2];
		if (leftTrack != null)
			System.arraycopy(leftTrack, 0, newArr, 0,
					Math.min(newArr.length, leftTrack.length));
		leftTrack = newArr;

		// First placement window is half the average gap per slot.
		int zone = trackLength / count >> 1;
		int baseY = AnimLibrary.randomInt(160);
		int idx = 0;
		int slot = 0;
		while (idx < leftTrack.length) {
			int nextY;
			if (leftTrack[idx + 0] == 0) {
				leftTrack[idx + 0] = 1 + AnimLibrary.randomInt(6);
				Rect r = spriteSheet.cells[laneImageId(leftTrack[idx + 0],
						true)];
				// Tries the new item one window above the base; if its bottom would still reach
				// below the base, it is lifted to clear the base by its own height plus a random
				// amount, and that Y becomes the next base.
				leftTrack[idx + 1] = baseY + zone;
				if (idx == 0
						|| leftTrack[idx + 1] - r.height > baseY) {
					// When the item fits, the next base moves a window plus a random extra beyond
					// the current base, not beyond the item.
					nextY = baseY + (zone + AnimLibrary.randomInt(zone));
				} else {
					leftTrack[idx + 1] = baseY + r.height + AnimLibrary.randomInt(zone);
					nextY = leftTrack[idx + 1];
				}
			} else {
				// An already filled slot just passes its Y on as the next base.
				nextY = leftTrack[idx + 1];
			}
			baseY = nextY;
			// Spreads the remaining track over the slots still left, counting the current one, so
			// the divisor is never below 1 inside the loop.
			zone = (trackLength - baseY) / (count - slot);
			idx += 2;
			slot++;
		}

		// Right roadside decorations
		newArr = new int[count * 2];
		if (rightTrack != null)
			System.arraycopy(rightTrack, 0, newArr, 0,
					Math.min(newArr.length, rightTrack.length));
		rightTrack = newArr;

		zone = trackLength / count >> 1;
		baseY = AnimLibrary.randomInt(160);
		idx = 0;
		slot = 0;
		while (idx < rightTrack.length) {
			int nextY;
			if (rightTrack[idx + 0] == 0) {
				rightTrack[idx + 0] = 1 + AnimLibrary.randomInt(6);
				Rect r = spriteSheet.cells[laneImageId(rightTrack[idx + 0],
						false)];
				rightTrack[idx + 1] = baseY + zone;
				if (idx == 0
						|| rightTrack[idx + 1] - r.height > baseY) {
					nextY = baseY + (zone + AnimLibrary.randomInt(zone));
				} else {
					rightTrack[idx + 1] = baseY + r.height + AnimLibrary.randomInt(zone);
					nextY = rightTrack[idx + 1];
				}
			} else {
				nextY = rightTrack[idx + 1];
			}
			baseY = nextY;
			zone = (trackLength - baseY) / (count - slot);
			idx += 2;
			slot++;
		}
	}

	/**
	 * Screen height minus two heights of frame 33.
	 */
	private static int getMaxPopupHeight() {
		return 320 - (GameCanvas.frames[33].height << 1);
	}

	/**
	 * Sets the time limit and the hit goal for levels 0..4, then builds the tracks. trackLength
	 * becomes the number of cars per lane and signDensity the number of signs per side; for
	 * example, level 0 gives 40000 ms, 14 cars per lane, 6 signs per side and 4 hits to win.
	 */
	private static void setDifficulty(int level) {
		int trackLength = 10;
		int signDensity = 4;
		switch (level) {
		case 0:
			maxTime = 40;
			trackLength = 14;
			signDensity = 6;
			maxHits = 4;
			break;
		case 1:
			maxTime = 60;
			trackLength = 19;
			signDensity = 5;
			maxHits = 6;
			break;
		case 2:
			maxTime = 80;
			trackLength = 25;
			signDensity = 6;
			maxHits = 8;
			break;
		case 3:
			maxHits = 12;
			trackLength = 32;
			signDensity = 11;
			maxTime = 105;
			break;
		case 4:
			maxHits = 15;
			trackLength = 36;
			signDensity = 13;
			maxTime = 120;
			break;
		}
		maxTime *= 1000;
		generateTracks(maxTime, signDensity, trackLength);
	}

	/**
	 * Must run before startGame, which reports progress and builds messages through this canvas.
	 */
	public RaceScreen(GameCanvas screen) {
		RaceScreen.screen = screen;
	}

	/**
	 * Loads everything the race needs, reporting progress as it goes, derives all sizes from
	 * sprite cells, and ends in STATE_TUTORIAL. It must run before update, render or onKey, which
	 * index stateArray.
	 */
	static void startGame(long now, int mode) {
		difficultyMode = mode == 100 ? 4 : mode;

		stateArray = new int[3];
		stateTimes = new long[stateArray.length];

		AnimLibrary.createBank("gfx_picup.obj");

		screen.setLoadProgress(10);
		AnimLibrary.addImage("gfx_picup.obj", "doroga.png",
				AnimLibrary.loadImage("/doroga.png"));
		AnimLibrary.addImage("gfx_picup.obj", "interface_detali.png",
				AnimLibrary.loadImage("/interface_detali.png"));

		screen.setLoadProgress(30);
		AnimLibrary.addImage("gfx_picup.obj", "bliki.png",
				AnimLibrary.loadImage("/bliki.png"));
		AnimLibrary.addImage("gfx_picup.obj", "girl.png",
				AnimLibrary.loadImage("/girl.png"));

		screen.setLoadProgress(50);
		spriteSheet = AnimLibrary.getSprite("gfx_picup.obj", "doroga.png");
		AnimLibrary.loadAnim("anim_girl2.anm2");
		screen.setLoadProgress(60);
		AnimLibrary.loadAnim("anim_car2.anm2");
		screen.setLoadProgress(70);
		AnimLibrary.loadAnim("anim_interface.anm2");
		screen.setLoadProgress(80);

		Rect[] cells = spriteSheet.cells;

		// A one-screen road for the first decoration layout; STATE_INFO replaces it through
		// setDifficulty.
		roadEnd = 320;
		trackSpeeds = new int[3];

		signWidth = cells[13].height;
		laneWidth = cells[12].width;
		carW = cells[1].width;
		carH = cells[1].height;
		carHalfW = carW >> 1;
		carHalfH = carH >> 1;
		laneStep = AnimLibrary.percentOf(carW, 25);

		// Speed constants are multiples of the car height, so they follow the sprite size.
		maxSpeed = AnimLibrary.percentOf(carH, 380);

		minSpeed = AnimLibrary.percentOf(carH, 90);

		speedCenter = AnimLibrary.percentOf(carH, 210);

		accelRate = AnimLibrary.percentOf(carH, 500);

		gaugeHeight = AnimLibrary.getSprite("gfx_picup.obj",
				"interface_detali.png").cells[31].height - 1;

		// Build tiled background image buffers
		{
			tileImages = new Image[4];
			int colTileH = cells[12].height;
			sideWidth = cells[12].width * 3;
			// Rounds 320 up to whole column tiles; for example, tiles 48 high give 6 full tiles
			// plus a remainder, so 7 * 48 = 336.
			tileAreaH = (320 / colTileH + (320 % colTileH != 0 ? 1 : 0)) * colTileH;
			stripStep = 320 / signWidth * signWidth;

			Image img = AnimLibrary.createImage(sideWidth, tileAreaH);
			tileImages[0] = img;
			Graphics g = img.getGraphics();
			// Fills the road image with cell 12, one column per lane.
			for (int x = 0; x < sideWidth; x += laneWidth) {
				for (int ty0 = 0; ty0 < tileAreaH; ty0 += colTileH) {
					AnimLibrary.drawSpriteClipped(g, spriteSheet, 12, x, ty0, 0, 0,
							img.getWidth(), img.getHeight());
				}
			}

			// The left scenery strip takes half the width left beside the road, with its tiles
			// right-aligned against the road.
			int sideTileH = cells[14].height;
			img = AnimLibrary
					.createImage((240 - sideWidth) >> 1, (320 / sideTileH) * sideTileH);
			tileImages[1] = img;
			g = img.getGraphics();
			for (int ty0 = 0; ty0 < img.getHeight(); ty0 += sideTileH) {
				AnimLibrary.drawSpriteClipped(g, spriteSheet, 14,
						img.getWidth() - cells[14].width, ty0, 0, 0,
						img.getWidth(), img.getHeight());
			}

			// The right strip takes the rest of the width, so an odd pixel goes to the right. With
			// a 181 pixel road the left strip is 29 wide and the right strip 30.
			int farTileH = cells[16].height;
			img = AnimLibrary.createImage(240 - sideWidth - tileImages[1].getWidth(),
					(320 / farTileH) * farTileH);
			tileImages[2] = img;
			g = img.getGraphics();
			for (int ty0 = 0; ty0 < img.getHeight(); ty0 += farTileH) {
				AnimLibrary.drawSpriteClipped(g, spriteSheet, 16, 0, ty0, 0, 0,
						img.getWidth(), img.getHeight());
			}
		}

		rightX = 240 - tileImages[2].getWidth();

		// Build lane-strip image
		{
			// One divider strip, stripStep tall, drawn twice per pass by drawBackground.
			Image img = AnimLibrary.createImage(cells[13].width, stripStep);
			tileImages[3] = img;
			drawTiles(img.getGraphics(), 0, 0, img.getWidth(), img.getHeight());
		}
		// Equals the left strip width, so the road starts where that strip ends.
		roadLeft = (240 - sideWidth) >> 1;

		// Sign text labels
		signTextsLeft = new String[6];
		signTextsRight = new String[6];
		signTextsLeft[0] = "3";
		signTextsLeft[1] = "3.2";
		signTextsLeft[2] = "4";
		signTextsLeft[3] = "4.2";
		signTextsLeft[4] = "5";
		signTextsLeft[5] = "5.2";
		signTextsRight[0] = "1";
		signTextsRight[1] = "1.2";
		signTextsRight[2] = "2";
		signTextsRight[3] = "2.2";
		signTextsRight[4] = "6";
		signTextsRight[5] = "6.2";

		signRect = new Rect(roadLeft, 0, laneWidth * 3,
				320 - GameCanvas.sprites.cells[17].height);
		signImages = new int[3];
		signImages[0] = 18;
		signImages[1] = 19;
		signImages[2] = 20;

		// Decorations for the first screen only; STATE_INFO extends them later.
		layoutObstacles(320);
		// Stored before setState, because the entry actions and time stamps use it.
		RaceScreen.now = now;

		setState(0, STATE_TUTORIAL);

		screen.setLoadProgress(100);
	}

	/**
	 * Tiles cell 13 down the given area at signWidth steps, clipped to that area.
	 */
	private static void drawTiles(Graphics g, int x, int top, int w, int h) {
		for (int y = top; y < top + h; y += signWidth) {
			AnimLibrary.drawSpriteClipped(g, spriteSheet, 13, x, y, x, top, w, h);
		}
	}

	/**
	 * Advances one frame. In STATE_RACE it moves the car sideways, integrates forward motion,
	 * moves and recycles traffic, resolves hits and checks the time limit. Returns true only after
	 * the exit transition has covered the screen; by then resources are freed and render and onKey
	 * must not be called again.
	 */
	final boolean update(long now) {
		RaceScreen.now = now;
		boolean done = false;

		switch (stateArray[0]) {
		case STATE_TITLE:
			if (introActive) {
				setState(0, STATE_RACE);
			}
			break;
		case STATE_RACE:
			if (racing) {
				if (!startedFlag) {
					raceStart = now;
					startedFlag = true;
				}

				// Cars per lane: the array length over 3 lanes and 4 ints per car.
				int obsCount = obstacleData.length / 3 / 4;
				boolean wasFlag = false;
				int newPhase = -1;

				switch (carPose) {
				case 3:
				case 4: {
					boolean movingLeft = carPose == 3;
					// If the target lane is blocked, the change is aborted with a side-hit pose
					// and a 22 point penalty; setCarState rebases the segment at the current carX.
					if (wasFlag = checkCollision(obstacleData, trackIndex, obsCount)) {
						carTargetX = roadLeft + (currentLane * laneWidth)
								+ (laneWidth >> 1);
						setCarState(movingLeft ? 6 : 7);
						wasFlag = false;
						score -= 22;
						break;
					}

					// Sideways position grows linearly from the segment start; at -90 px/s, 200 ms
					// moves the car 18 pixels left.
					carX = (int) (carTargetX + ((now - startTime) * carVelocity / 1000L));

					// Keeps the car between the outer lane centres.
					if (carX < roadLeft + (laneWidth >> 1)) {
						carX = roadLeft + (laneWidth >> 1);
						newPhase = 0;
					} else if (carX > roadLeft + 3 * laneWidth - (laneWidth >> 1)) {
						carX = roadLeft + 3 * laneWidth - (laneWidth >> 1);
						newPhase = 0;
					}
					int laneCenter = roadLeft + targetLane * laneWidth + (laneWidth >> 1);
					// Keeps shifting until the car reaches or passes the target lane centre in its
					// direction of travel.
					if (Math.abs(laneCenter - carX) >= 1
							&& (!movingLeft || carX >= laneCenter)
							&& (movingLeft || carX <= laneCenter)) {
						break;
					}
					// On arrival, the move continues only while the last key is still a lane key;
					// otherwise the car snaps to the centre and cruises.
					if (lastKey != 52 && lastKey != 54) {
						carX = laneCenter;
						newPhase = 0;
						break;
					}
					if (!movingLeft) {
						// A continued move steps one more lane in the same direction, or stops at
						// the road edge.
						if (targetLane != 2) {
							currentLane++;
							targetLane++;
							newPhase = 4;
						} else {
							carX = laneCenter;
							newPhase = 0;
						}
					} else if (targetLane > 0) {
						currentLane--;
						targetLane--;
						newPhase = 3;
					} else {
						carX = laneCenter;
						newPhase = 0;
					}
					// The continued move must also pass the collision test for the new target
					// lane.
					if (carPose != 0 && newPhase != 0) {
						if (wasFlag = checkCollision(obstacleData, trackIndex, obsCount)) {
							carTargetX = roadLeft + (currentLane * laneWidth)
									+ (laneWidth >> 1);
							newPhase = movingLeft ? 6 : 7;
							score -= 22;
							wasFlag = false;
						}
					}
					break;
				}
				case 5:
				case 6:
				case 7:
					// Crash poses give control back after one second; after 350 ms a car that has
					// not moved sideways snaps to its lane centre.
					if (now - phaseStart > 1000L) {
						setCarState(0);
					}
					if (now - phaseStart > 350L && carX == carTargetX) {
						carX = roadLeft + (currentLane * laneWidth)
								+ (laneWidth >> 1);
					}
					break;
				}

				int dt = (int) (now - startTime);
				// Uniform acceleration with t in milliseconds: distance is v0*t + a*t^2/2 and
				// speed is v0 + a*t. For v0 = 200, a = 500 and t = 400, scroll grows by 80 + 40 =
				// 120 and speed reaches 400.
				scrollY = scrollBase + (carBaseY * dt / 1000) + carAccel * dt / 2 * dt / 1000000;
				carY = carBaseY + carAccel * dt / 1000;
				// Reaching a speed limit ends acceleration and starts a constant-speed segment,
				// with resetPosition holding speed at or above minSpeed.
				if (carY >= maxSpeed && carAccel > 0 || carY <= minSpeed
						&& carAccel < 0) {
					carAccel = 0;
					resetPosition();
				}
				// Applied after the scroll update so the new segment starts from this frame's
				// position.
				if (newPhase != -1) {
					setCarState(newPhase);
				}

				updateCarRect(scrollY);
				int carScreenY = scrollY + Layout.anchor;
				// Lanes the car covers: one when cruising, two while shifting.
				int minLane = (currentLane == targetLane) ? currentLane
						: Math.min(currentLane, targetLane);
				int maxLane = (currentLane == targetLane) ? currentLane
						: Math.max(currentLane, targetLane);

				for (int ln = 0; ln < 3; ln++) {
					boolean nearest = false;
					int i = obsCount - 1;
					int idx = (ln + 1) * obsCount * 4 - 4;
					while (i >= 0) {
						// Current Y is the base Y plus lane speed times the time since the race
						// state began.
						obstacleData[idx + 2] = (int) (obstacleData[idx + 1]
								+ (now - stateTimes[0]) * trackSpeeds[ln] / 1000L);
						// Walking from the top index down, the last car fully ahead of the car
						// front and the first car not fully ahead fill this lane's trackIndex
						// pair.
						if (obstacleData[idx + 2] - obstacleData[idx + 3] > scrollY
								+ carHalfH) {
							trackIndex[ln * 2 + 1] = i;
						} else if (!nearest) {
							trackIndex[ln * 2] = i;
							nearest = true;
						}
						int hSpan = obstacleData[idx + 3] + obstacleData[idx + 3];
						// Only cars within a screen of roadEnd can be recycled, and such cars are
						// not tested against the player.
						if (obstacleData[idx + 2] > roadEnd - 320) {
							int spacing = (obstacleData[idx + 2] - obstacleData[(idx - 4) + 2]) >> 1;
							if (obstacleData[idx + 2] - hSpan > roadEnd) {
								// Recycle car
								int cx = obstacleData[idx + 0];
								int cy = obstacleData[idx + 3];
								int ti = ln * obsCount * 4;
								// Shifts the lane block up by one entry, dropping the top car, and
								// reuses its type and size at index 0 behind the former lowest
								// car, with a random gap.
								System.arraycopy(obstacleData, ti, obstacleData, ti + 4,
										4 * (obsCount - 1));
								// Cancels the decrement at the end of the loop, so the same index
								// is checked again, now holding the car shifted up from below; the
								// trackIndex values shift with it.
								i++;
								idx += 4;
								trackIndex[ln * 2]++;
								trackIndex[ln * 2 + 1]++;
								obstacleData[ti + 0] = cx;
								obstacleData[ti + 3] = cy;
								obstacleData[ti + 1] = obstacleData[ti + 4 + 2] - cy;
								obstacleData[ti + 1] -= obstacleData[ti + 4 + 3] + spacing
										+ AnimLibrary.randomInt(spacing);
								// Keeps the reinserted car at least a screen below the visible
								// bottom edge, so it never pops into view.
								if (obstacleData[ti + 1] + hSpan > carScreenY - 320) {
									obstacleData[ti + 1] = carScreenY - 320 - hSpan;
								}
								// Turns the wanted current Y back into a base Y by removing the
								// travel already elapsed.
								obstacleData[ti + 1] = (int) (obstacleData[ti + 1]
										- (now - stateTimes[0]) * trackSpeeds[ln] / 1000L);
								obstacleData[ti + 2] = obstacleData[ti + 1];
							}
						} else if (ln >= minLane && ln <= maxLane) {
							// Check hit
							Rect r = new Rect(roadLeft + ln
									* laneWidth - 1, obstacleData[idx + 2]
									- obstacleData[idx + 3], laneWidth + 2,
									hSpan);
							if (AnimLibrary.intersects(carRect, r)) {
								// The car's lower edge is at or behind the player's, so it has run
								// into the player from behind. It and the cars behind it are
								// pushed back by the overlap plus 1 while below scrollY, with no
								// penalty.
								if (r.y <= carRect.y) {
									int adj = r.y + r.height - carRect.y + 1;
									int ci = (ln * obsCount + i) * 4;
									for (int k = i; k >= 0
											&& obstacleData[ci + 2] < scrollY; k--) {
										obstacleData[ci + 1] -= adj;
										obstacleData[ci + 2] -= adj;
										ci -= 4;
									}
									break;
								}
								// The player ran into a car ahead while in a single lane. Scroll
								// is pulled back so the front sits 1 pixel behind it; with a front
								// at 140 and the car's rear at 130, scrollY drops by 11.
								if (minLane == maxLane) {
									wasFlag = true;
									scrollY -= carRect.y
											+ carRect.height - r.y + 1;
								}
							}
						}
						i--;
						idx -= 4;
					}
				}
				if (wasFlag) {
					// setCarState rebases the segment on the pulled-back scrollY, so the
					// correction holds.
					setCarState(5);
					score -= 22;
				}
				if ((now - raceStart > maxTime)) {
					// The next frame takes the else branch into STATE_OVER with goalReached still
					// false.
					racing = false;
				}
			} else {
				setState(0, STATE_OVER);
			}
			break;
		case STATE_EXIT:
			if (GameCanvas.screenCovered) {
				GameCanvas.addScore(score);
				done = true;
			}
			break;
		}
		if (done)
			releaseResources();
		return done;
	}

	/**
	 * Checks whether the car's box overlaps any car in the target lane between the two trackIndex
	 * bounds. Two spans overlap when their union is shorter than their summed heights: a car at
	 * 100..140 and a car at 130..170 give 70 < 80.
	 */
	private static boolean checkCollision(int[] obstArray, int[] trackIdx, int obsCount) {
		if (targetLane < 0 || targetLane >= 3) return false;
		boolean collision = false;
		for (int i = trackIdx[targetLane * 2]; i <= trackIdx[targetLane * 2 + 1]; i++) {
			int ri = (targetLane * obsCount + i) * 4;
			Rect obsRect = new Rect(
					roadLeft + (targetLane * laneWidth) - 1,
					obstArray[ri + 2] - obstArray[ri + 3],
					laneWidth + 2,
					obstArray[ri + 3] + obstArray[ri + 3]);
			int span = Math.max(carRect.y + carRect.height, obsRect.y + obsRect.height)
					- Math.min(carRect.y, obsRect.y);
			int combinedH = obsRect.height + carRect.height;
			if (span < combinedH) {
				collision = true;
			}
		}
		return collision;
	}

	/**
	 * Recomputes both lanes from carX, so every pose starts with them equal; poses 3 and 4 then
	 * aim one lane over and nudge carX by laneStep.
	 */
	private static void setCarState(int pose) {
		currentLane = targetLane = (carX - roadLeft) / laneWidth;
		switch (pose) {
		case 0:
			carVelocity = carAccel = 0;
			break;
		case 1:
			carAccel = accelRate;
			carVelocity = 0;
			break;
		case 2:
			// Braking only takes effect above minSpeed.
			carAccel = (carY > minSpeed) ? -accelRate : 0;
			carVelocity = 0;
			break;
		case 3:
			carVelocity = -stopDistance;
			targetLane = currentLane - 1;
			carX -= laneStep;
			carAccel = 0;
			break;
		case 4:
			carVelocity = stopDistance;
			targetLane = currentLane + 1;
			carX += laneStep;
			carAccel = 0;
			break;
		case 5:
		case 6:
		case 7:
			// A crash drops speed to that lane's traffic speed and then decelerates; multiplier++
			// feeds the penalty applied in finishState.
			carY = trackSpeeds[getLane()];
			carVelocity = 0;
			carAccel = -accelRate;
			multiplier++;
			SoundPlayer.play(4);
			SummerHot.vibrate(150);
			break;
		}
		if (carAccel < 0) {
			AnimLibrary.startAnim("6", "anim_car2.anm2", now);
		}
		// Each pose change starts a new motion segment from the current position, speed and time.
		resetPosition();
		carPose = pose;
		phaseStart = now;
		updateCarRect(scrollY);
	}

	/**
	 * Starts a motion segment: it raises speed to at least minSpeed, then records carX, scrollY,
	 * speed and now as the origins that update builds on. Lane-change speed is then set from the
	 * new speed.
	 */
	private static void resetPosition() {
		if (carY < minSpeed) {
			carY = minSpeed;
		}
		carTargetX = carX;
		scrollBase = scrollY;
		carBaseY = carY;
		startTime = now;
		stopDistance = AnimLibrary.percentOf(carY, 75);
	}

	/**
	 * While shifting, the box spans both lanes involved: from the target lane when moving left and
	 * from the current lane when moving right. Unknown poses keep the previous box.
	 */
	private static void updateCarRect(int screenY) {
		switch (carPose) {
		default:
			return;
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
			carRect = new Rect(carX - carHalfW, screenY - carHalfH, carW, carH);
			break;
		case 3:
			carRect = new Rect(roadLeft + (targetLane * laneWidth), screenY - carHalfH,
					laneWidth * 2, carH);
			break;
		case 4:
			carRect = new Rect(roadLeft + (currentLane * laneWidth), screenY - carHalfH,
					laneWidth * 2, carH);
			break;
		}
	}

	/**
	 * After this, stateArray is null, so setState does nothing and every other entry point must
	 * stop.
	 */
	static void releaseResources() {
		clearTracks();
		trackSpeeds = null;
		stateArray = null;
		stateTimes = null;
		AnimLibrary.freeBank("gfx_picup.obj");
		AnimLibrary.unloadAnim("anim_girl2.anm2");
		AnimLibrary.unloadAnim("anim_car2.anm2");
		AnimLibrary.unloadAnim("anim_interface.anm2");
		tileImages = null;
		carRect = null;
		signTextsRight = null;
		signTextsLeft = null;
		rightSigns = leftSigns = signImages = trackIndex = null;
		signRect = null;
		spriteSheet = null;
	}

	/**
	 * Draws in layers: background, scenery, player, then traffic and signs while racing, then the
	 * gauge, the bar and state overlays. It always returns false.
	 */
	final boolean render(Graphics g) {
		int carScreenY = scrollY + Layout.anchor;
		drawBackground(g, carScreenY);
		drawRoadside(g, carScreenY);
		drawPlayerCar(g, carScreenY);

		switch (stateArray[0]) {
		case STATE_TITLE:
			introActive = !AnimLibrary.drawAnim(g, "10", "pre.anm2",
					120, 160, now, -1L, false);
			break;
		case STATE_RACE:
			if (racing) {
				drawCars(g, carScreenY);
				drawSigns(g, carScreenY);
			}
			break;
		}
		drawSpeedGauge(g);
		drawHud(g, stateArray[0], stateTimes[0], maxTime);
		AnimLibrary.drawAnim(g, "viz0", "anim_interface.anm2", 0, 303,
				now, now, true);

		switch (stateArray[0]) {
		case STATE_TUTORIAL:
			GameCanvas.drawPopup(g, 120, 160, now);
			// On tutorial page 2 the animation is centred in the popup's text area.
			if (stateArray[1] == 2) {
				introActive = !AnimLibrary.drawAnim(g, "viz_big", "anim_interface.anm2",
						120, 160 - GameCanvas.popupHeight / 2 + GameCanvas.popupTextTop
								+ (GameCanvas.popupTextBottom - GameCanvas.popupTextTop) / 2,
						now, -1L, false);
			}
			break;
		case STATE_INFO:
		case STATE_OVER:
			GameCanvas.drawPopup(g, 120, 160, now);
			break;
		case STATE_RACE:
			AnimLibrary.drawText(g, 0,
					303 - AnimLibrary.lineHeights[1],
					"" + (maxHits - hitCount), 1);
			if (messageActive) {
				if (messageLeft) {
					// Each feedback animation runs until drawAnim returns false; messageActive
					// clears when both have stopped.
					messageLeft = AnimLibrary.drawAnim(
							g,
							(getLane() == 0) ? "hart_left" : "hart_right",
							"anim_interface.anm2", carX, carScreenY
									- scrollY, now, -1L, false);
				}
				if (messageRight) {
					messageRight = AnimLibrary.drawAnim(g, "viz",
							"anim_interface.anm2", 0,
							303, now, -1L, false);
				}
				messageActive = messageLeft || messageRight;
			}
			break;
		}
		return false;
	}

	private static void drawSpeedGauge(Graphics g) {
		AnimLibrary.drawAnim(g, "speed", "anim_interface.anm2",
				240, 285, now, stateTimes[0], false);
		if (stateArray[0] == STATE_RACE) {
			// Maps speed to 0..100 percent of the min-max range and then to an angle. The code
			// treats AnimLibrary.sin as scaled so that 1000 is one, getting the other component
			// from sqrt(1000000 - c*c).
			int pct = AnimLibrary.toPercent(carY - minSpeed, maxSpeed - minSpeed);
			if (pct < 0) {
				pct = 0;
			}
			if (pct > 100) {
				pct = 100;
			}
			int arcAngle = AnimLibrary.percentOf(90, pct);
			int cosArc = AnimLibrary.sin(arcAngle);
			if (cosArc > 1000) {
				cosArc = 1000;
			}
			int vertLen = cosArc * gaugeHeight / 1000;
			// At 0 percent the vertical part is 0, raised to 2, so the needle lies almost flat to
			// the left of the dial. Zero lengths are forced up so the needle is never a single
			// point.
			if (vertLen == 0) {
				vertLen = 2;
			}
			int sinArc = AnimLibrary.sqrt((1000000) - (cosArc * cosArc));
			int horizLen = sinArc * gaugeHeight / 1000;
			if (horizLen == 0) {
				horizLen = 1;
			}
			int dialCx = 240;
			int dialCy = 285;
			int needleX = dialCx - horizLen;
			int needleY = dialCy - vertLen;
			// The needle is four adjacent lines, dark blue outside and white inside.
			g.setColor(0x000080);
			g.drawLine(dialCx - 1, dialCy, needleX, needleY);
			g.setColor(0xFFFFFF);
			g.drawLine(dialCx - 2, dialCy, needleX, needleY);
			g.drawLine(dialCx - 3, dialCy, needleX, needleY);
			g.setColor(0x000080);
			g.drawLine(dialCx - 4, dialCy, needleX, needleY);
		}
	}

	/**
	 * Draws signs from the top edge down to 160 pixels below the screen. For a sign ahead that the
	 * car will reach in under 2.5 s at its speed, it shows a warning at the top of that side's
	 * strip; 500 pixels at 250 px/s is 2000 ms.
	 */
	private static void drawSigns(Graphics g, int carScreenY) {
		for (int i = 0; i < leftSigns.length; i += 3) {
			if (leftSigns[i + 0] < carScreenY
					&& leftSigns[i + 0] > carScreenY - 320 - 160) {
				drawBonus(g, leftSigns, i, carScreenY);
			} else {
				if (leftSigns[i + 0] > carScreenY
						&& (leftSigns[i + 0] - carScreenY) * 1000 / carY < 2500) {
					AnimLibrary.drawAnim(g, "znak2", "anim_interface.anm2",
							(spriteSheet.cells[14].width) >> 1, 0, now,
							stateTimes[0], true);
				}
			}
		}

		for (int i = 0; i < rightSigns.length; i += 3) {
			if (rightSigns[i + 0] < carScreenY
					&& rightSigns[i + 0] > carScreenY - 320 - 160) {
				drawBonus(g, rightSigns, i, carScreenY);
			} else {
				if (rightSigns[i + 0] > carScreenY
						&& (rightSigns[i + 0] - carScreenY) * 1000 / carY < 2500) {
					AnimLibrary.drawAnim(g, "znak2", "anim_interface.anm2",
							rightX + (spriteSheet.cells[14].width >> 1), 0,
							now, stateTimes[0], true);
				}
			}
		}
	}

	/**
	 * Draws each visible car centred in its lane. When the player is faster than a lane and will
	 * close on a car above the screen in under 2 s, a warning shows at the top of that lane; 300
	 * pixels at a 200 px/s closing speed gives 1500 ms.
	 */
	private static void drawCars(Graphics g, int carScreenY) {
		int obsCount = obstacleData.length / 3 / 4;
		for (int ln = 0; ln < 3; ln++) {
			int laneCx = roadLeft + ln * laneWidth + (laneWidth >> 1);
			int i = obsCount - 1;
			int idx = (ln + 1) * obsCount * 4 - 4;
			while (i >= 0) {
				int cellIndex = imageIndex(obstacleData[idx + 0]);
				Rect cellRect = spriteSheet.cells[cellIndex];

				int carTopY = obstacleData[idx + 2] - obstacleData[idx + 3];
				if (obstacleData[idx + 2] - obstacleData[idx + 3] < carScreenY
						&& (obstacleData[idx + 2] + obstacleData[idx + 3] / 2) > carScreenY - 320) {
					AnimLibrary.drawSprite(g, spriteSheet, cellIndex,
							laneCx - cellRect.width / 2,
							carScreenY - obstacleData[idx + 2]
									- cellRect.height / 2);
				}
				if (carY > trackSpeeds[ln] && carTopY > carScreenY
						&& (carTopY - carScreenY) * 1000
								/ (carY - trackSpeeds[ln]) < 2000) {
					AnimLibrary.drawAnim(g, "7", "anim_interface.anm2",
							laneCx, 0, now, stateTimes[0], true);
				}
				i--;
				idx -= 4;
			}
		}
	}

	/**
	 * Each layer starts at its travel offset modulo image height, minus 320, and repeats downward,
	 * so the image moves one pixel per pixel travelled. With carScreenY 400 and a 336 high image
	 * the offset is 64, giving copies at -256 and 80.
	 */
	private static void drawBackground(Graphics g, int carScreenY) {
		int tileImgH = tileImages[0].getHeight();
		int sideImgH = tileImages[1].getHeight();
		int offset = carScreenY % tileImgH;
		int ty = offset > 0 ? offset - 320 : 0;
		while (ty < 320) {
			g.drawImage(tileImages[0], roadLeft, ty, Graphics.TOP | Graphics.LEFT);
			ty += tileImgH;
		}
		offset = carScreenY % stripStep;
		int stripSy = offset > 0 ? offset - 320 : 0;
		while (stripSy < 320) {
			// The divider strip is drawn at the left edges of lanes 1 and 2.
			g.drawImage(tileImages[3], roadLeft + laneWidth, stripSy,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(tileImages[3], roadLeft + 2 * laneWidth, stripSy,
					Graphics.TOP | Graphics.LEFT);
			stripSy += stripStep;
		}
		offset = carScreenY % sideImgH;
		ty = offset > 0 ? offset - 320 : 0;
		while (ty < 320) {
			g.drawImage(tileImages[1], 0, ty, Graphics.TOP | Graphics.LEFT);
			g.drawImage(tileImages[2], rightX, ty, Graphics.TOP | Graphics.LEFT);
			ty += sideImgH;
		}
	}

	/**
	 * Walks both sides' slots in ascending Y. An item wholly below the bottom edge raises that
	 * side's skip index so later frames start past it. A side stops at the first item whose bottom
	 * is above the top edge, and the loop ends once both sides have stopped.
	 */
	private static void drawRoadside(Graphics g, int carScreenY) {
		boolean hasLeft = true;
		boolean hasRight = true;
		int idx = 0;
		int slot = 0;
		while (idx < leftTrack.length && (hasLeft || hasRight)) {
			if (leftTrack[idx + 0] != 0 && slot > leftSkip) {
				int cellIndex = laneImageId(leftTrack[idx + 0], true);
				Rect cellRect = spriteSheet.cells[cellIndex];
				if (leftTrack[idx + 1] < carScreenY - 320) {
					leftSkip = slot;
				} else if (leftTrack[idx + 1] - cellRect.height > carScreenY) {
					hasLeft = false;
				} else {
					AnimLibrary.drawSprite(g, spriteSheet, cellIndex, 0,
							carScreenY - leftTrack[idx + 1]);
				}
			}
			if (rightTrack[idx + 0] != 0 && slot > rightSkip) {
				int cellIndex = laneImageId(rightTrack[idx + 0], false);
				Rect cellRect = spriteSheet.cells[cellIndex];
				if (rightTrack[idx + 1] < carScreenY - 320) {
					rightSkip = slot;
				} else if (rightTrack[idx + 1] - cellRect.height > carScreenY) {
					hasRight = false;
				} else {
					AnimLibrary.drawSprite(g, spriteSheet, cellIndex, 240 - cellRect.width,
							carScreenY - rightTrack[idx + 1]);
				}
			}
			idx += 2;
			slot++;
		}
	}

	/**
	 * Frame 1 faces straight ahead and frames 2 and 3 are turned left and right; side-hit poses
	 * show the turned frame for their first 350 ms.
	 */
	private static void drawPlayerCar(Graphics g, int carScreenY) {
		int frame = 1;
		switch (carPose) {
		case 3:
			frame = 2;
			break;
		case 4:
			frame = 3;
			break;
		case 6:
			if (now - phaseStart < 350L) {
				frame = 2;
			}
			break;
		case 7:
			if (now - phaseStart < 350L) {
				frame = 3;
			}
			break;
		}

		switch (carPose) {
		case 0:
		case 1:
		case 2:
			// While racing, cruise, accelerate and brake use the car animation, with the brake
			// animation added while slowing. In other states a still sprite sits at Layout.anchor,
			// which equals carScreenY - scrollY.
			if (stateArray[0] == STATE_RACE) {
				if (carPose == 2 && carAccel < 0) {
					AnimLibrary.drawAnim(g, "6", "anim_car2.anm2", carX,
							carScreenY - scrollY, now, -1L, false);
				}
				AnimLibrary.drawAnim(g, "1", "anim_car2.anm2", carX,
						carScreenY - scrollY, now, raceStart, true);
			} else {
				AnimLibrary.drawSprite(g, spriteSheet, frame, carX - carHalfW,
						Layout.anchor - carHalfH);
			}
			break;
		case 5:
		case 6:
		case 7:
			int blink = (int) ((now - phaseStart) % 500L);
			// Crash poses blink on a 500 ms cycle: pose 5 shows in the second half and side hits
			// in the first.
			if (carPose == 5 && blink > 250 || carPose != 5 && blink < 250) {
				AnimLibrary.drawSprite(g, spriteSheet, frame, carX - carHalfW,
						carScreenY - scrollY - carHalfH);
			}
			break;
		default:
			AnimLibrary.drawSprite(g, spriteSheet, frame, carX - carHalfW,
					carScreenY - scrollY - carHalfH);
			break;
		}
	}

	/**
	 * Both branches make the same call, passing whether the state is STATE_RACE.
	 */
	private static void drawHud(Graphics g, int state, long stateTime,
			long bonusTotal) {
		switch (state) {
		default:
			GameCanvas.drawBottomBar(g, stateTime, bonusTotal, state == 4);
			break;
		case 3:
			GameCanvas.drawBottomBar(g, stateTime, bonusTotal, state == 4);
			break;
		}
	}

	/**
	 * The side is picked by array identity. The animation name comes from variant*2 plus the
	 * collected flag and is started at the sign's hit time, so pickup restarts it. A mark blinks
	 * twice a second beside signs still ahead of the car.
	 */
	private static void drawBonus(Graphics g, int[] trackArr, int idx, int cy) {
		String imgName = null;
		boolean left = trackArr == leftSigns;
		String[] signArr;
		long activationTime;
		int anchorX;
		if (left) {
			signArr = signTextsLeft;
			activationTime = leftHitTimes[idx / 3];
			anchorX = signRect.x;
		} else {
			signArr = signTextsRight;
			activationTime = rightHitTimes[idx / 3];
			anchorX = signRect.x + signRect.width;
		}

		switch (trackArr[idx + 1]) {
		default:
			break;
		case 0:
			imgName = signArr[trackArr[idx + 2] * 2];
			break;
		case 1:
			imgName = signArr[trackArr[idx + 2] * 2 + 1];
			break;
		}

		AnimLibrary.drawAnim(g, imgName, "anim_girl2.anm2", anchorX,
				cy - trackArr[idx + 0], now, activationTime, true);
		if (trackArr[idx + 0] > scrollY && now % 500L < 250L) {
			String mark = "5";
			int markW = AnimLibrary.stringWidth("5", 1);
			AnimLibrary.drawText(
					g,
					anchorX + (left ? -markW : markW),
					cy - trackArr[idx + 0] - AnimLibrary.lineHeights[1], mark,
					1);
		}
	}

	/**
	 * lastKey is stored first so that update can see whether a lane key is still the latest one.
	 * Keys -6 and 53 confirm, and 50 and 56 scroll or toggle popups.
	 */
	static void onKey(int key) {
		lastKey = key;
		switch (stateArray[0]) {
		case STATE_TUTORIAL: {
			switch (stateArray[1]) {
			case 1:
				// Confirm moves from page 1 to page 2, then to STATE_INFO.
				if (key == -6 || key == 53) {
					setState(1, 2);
					return;
				}
				break;
			case 2:
				if (key == -6 || key == 53) {
					setState(0, STATE_INFO);
					return;
				}
				break;
			}
			int navDir;
			switch (key) {
			case 50:
				navDir = -1;
				break;
			case 56:
				navDir = 1;
				break;
			default:
				return;
			}
			GameCanvas.scrollPopup(navDir);
			return;
		}
		case STATE_INFO: {
			int navDir;
			switch (lastKey) {
			case -6:
			case 53:
				// Confirm is ignored until the popup reports it is done.
				if (!GameCanvas.popupDone)
					return;
				setState(0, STATE_TITLE);
				return;
			case 50:
				navDir = -1;
				break;
			case 56:
				navDir = 1;
				break;
			default:
				return;
			}
			GameCanvas.scrollPopup(navDir);
			return;
		}
		case STATE_TITLE:
			switch (key) {
			case -6:
			case 53:
				// Confirm skips the countdown animation.
				setState(0, STATE_RACE);
				break;
			}
			return;
		case STATE_RACE:
			if (!racing)
				break;
			switch (key) {
			case 52:
				// A lane change starts only from cruising and not from the edge lane on that side.
				if (carPose == 0 && getLane() > 0) {
					setCarState(3);
					return;
				}
				break;
			case 54:
				if (carPose == 0 && getLane() < 2) {
					setCarState(4);
					return;
				}
				break;
			case 50:
				// Accelerating, braking and collecting are blocked while shifting or recovering
				// from a crash.
				if ((carPose == 3 || carPose == 4
						|| carPose == 5 || carPose == 6 || carPose == 7))
					return;
				setCarState(1);
				return;
			case 56:
				if ((carPose == 3 || carPose == 4
						|| carPose == 5 || carPose == 6 || carPose == 7))
					return;
				setCarState(2);
				return;
			case 8:
			case 53:
				if ((carPose == 3 || carPose == 4
						|| carPose == 5 || carPose == 6 || carPose == 7))
					return;
				collectItem();
				return;
			case 49:
				// Restarts the motion segment without changing the pose.
				resetPosition();
				return;
			case -6:
				screen.overlay = new MenuScreen(screen);
				screen.overlay.setMode(MenuScreen.MODE_PAUSE);
				return;
			default:
				return;
			}
			break;
		case STATE_OVER:
			switch (key) {
			case -6:
			case 53:
				if (!GameCanvas.popupDone)
					return;
				// A win always exits; after a loss, the first choice goes back to STATE_INFO and
				// the other exits.
				setState(0, (goalReached ? STATE_EXIT : GameCanvas.popupFirstSelected ? STATE_INFO : STATE_EXIT));
				break;
			case 50:
			case 56:
				GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
				return;
			}
			return;
		}
	}

	/**
	 * Only lane 0 reaches the left signs and lane 2 the right signs. It scans in ascending Y,
	 * takes at most one uncollected sign within half a car height of scrollY, and stops at the
	 * first sign beyond the car front.
	 */
	private static void collectItem() {
		int laneIdx = getLane();
		int[] orbArr = null;
		long[] orbTimeArr = null;
		if (laneIdx == 0) {
			orbArr = leftSigns;
			orbTimeArr = leftHitTimes;
		} else if (laneIdx == 2) {
			orbArr = rightSigns;
			orbTimeArr = rightHitTimes;
		}
		if (orbArr == null)
			return;
		for (int i = 0; i < orbArr.length; i += 3) {
			if (orbArr[i + 0] <= scrollY + carHalfH && orbArr[i + 0] >= scrollY - carHalfH
					&& orbArr[i + 1] != 1) {
				orbArr[i + 1] = 1;
				orbTimeArr[i / 3] = now;
				score += 45;
				showMessages();
				hitCount++;
				// Reaching the goal ends the race as a win on the next update.
				if (hitCount == maxHits) {
					goalReached = true;
					racing = false;
				}
				SoundPlayer.play(5);
				return;
			}
			if (orbArr[i + 0] > scrollY + carHalfH)
				return;
		}
	}

	/**
	 * Starts all four feedback animations at the same time; render clears the flags as each
	 * animation stops.
	 */
	private static void showMessages() {
		messageLeft = (messageRight = (messageActive = true));
		AnimLibrary.startAnim("viz", "anim_interface.anm2", now);
		AnimLibrary.startAnim("viz0", "anim_interface.anm2", now);
		AnimLibrary.startAnim("hart_left", "anim_interface.anm2", now);
		AnimLibrary.startAnim("hart_right", "anim_interface.anm2", now);
	}

	/**
	 * Lane from carX by integer division, with lane 0 beginning at roadLeft.
	 */
	private static int getLane() {
		return (carX - roadLeft) / laneWidth;
	}

	/**
	 * Drops acceleration or braking back to cruising at the current speed and clears lastKey, so a
	 * lane change stops at the next lane centre.
	 */
	static void clearInput() {
		switch (stateArray[0]) {
		case STATE_RACE:
			switch (carPose) {
			case 1:
			case 2:
				setCarState(0);
				break;
			}
		}
		lastKey = 0;
	}

	/**
	 * Maps decoration kinds 1..6 to sprite cells, using a different cell for each side; any other
	 * value gives -1.
	 */
	private static int laneImageId(int lane, boolean left) {
		int id = -1;
		switch (lane) {
		case 1:
			id = left ? 11 : 10;
			break;
		case 2:
			id = left ? 9 : 8;
			break;
		case 3:
			id = left ? 17 : 15;
			break;
		case 4:
			id = left ? 22 : 21;
			break;
		case 5:
			id = left ? 24 : 23;
			break;
		case 6:
			id = left ? 26 : 25;
			break;
		}
		return id;
	}

	/**
	 * Maps car types 1..4 to sprite cells 4..7; any other value gives -1.
	 */
	private static int imageIndex(int type) {
		int id = -1;
		switch (type) {
		case 1:
			id = 4;
			break;
		case 2:
			id = 5;
			break;
		case 3:
			id = 6;
			break;
		case 4:
			id = 7;
			break;
		}
		return id;
	}

	/**
	 * Makes the track long enough to drive at maxSpeed for the whole duration plus one screen; for
	 * example, 40000 ms at 150 px/s gives 6000 + 320 = 6320.
	 */
	private static void generateTracks(int duration, int signCount,
			int obstacleCount) {
		roadEnd = duration * maxSpeed / 1000 + 320;
		obstacleData = new int[3 * obstacleCount * 4];
		int minGap = AnimLibrary.percentOf(speedCenter, 25);
		for (int ln = 0; ln < 3; ln++) {
			trackSpeeds[ln] = AnimLibrary.randomSpread(speedCenter, 25, 0);
			if (ln != 0) {
				// Re-rolls the speed until it differs from the previous lane by at least minGap,
				// drawing from one side of the centre depending on where the previous lane fell.
				while (Math.abs(trackSpeeds[ln] - trackSpeeds[ln - 1]) < minGap) {
					if (trackSpeeds[ln - 1] < speedCenter) {
						trackSpeeds[ln] = AnimLibrary.randomSpread(speedCenter, 25, 1);
					} else {
						trackSpeeds[ln] = AnimLibrary.randomSpread(speedCenter, 25, -1);
					}
				}
			}
			int spacing = roadEnd - 320;
			int remaining = obstacleCount + 1;
			int base = ln * obstacleCount * 4;
			// Cars are placed from the top down. Each gets a window of half the average remaining
			// gap below the previous Y and a random spot in it; with 6000 left over 15 gaps, the
			// window is 200 and Y falls in 5600..5800.
			for (int i = obstacleCount - 1; i >= 0; i--) {
				int idx = base + i * 4;
				int spacing0 = spacing / remaining >> 1;
				remaining--;
				int carType = 1 + AnimLibrary.randomInt(4);
				obstacleData[idx + 0] = carType;
				Rect cellRect = spriteSheet.cells[imageIndex(obstacleData[idx + 0])];
				int floatY = cellRect.height >> 1;
				obstacleData[idx + 3] = floatY;
				int startY = spacing - spacing0;
				obstacleData[idx + 1] = startY - AnimLibrary.randomInt(spacing0);
				spacing = obstacleData[idx + 1];
				// Base and current Y start equal, since no race time has passed yet.
				obstacleData[idx + 2] = obstacleData[idx + 1];
			}
		}
		leftSigns = new int[signCount * 3];
		rightSigns = new int[signCount * 3];
		leftHitTimes = new long[signCount];
		rightHitTimes = new long[signCount];
		int i = signCount;
		// Left signs are spread between 0 and two screens before roadEnd, in the same way as cars.
		int spacing = roadEnd - 320 - 320;
		for (int leftI = signCount - 1; leftI >= 0; leftI--) {
			int idx = leftI * 3;
			int spacing0 = spacing / i >> 1;
			i--;
			leftSigns[idx + 2] = AnimLibrary.randomInt(3);
			int startY = spacing - spacing0;
			leftSigns[idx + 0] = startY - AnimLibrary.randomInt(spacing0);
			leftSigns[idx + 1] = 0;
			spacing = leftSigns[idx + 0];
			leftHitTimes[leftI] = now;
		}
		// Right signs use one more gap than left signs and run up to roadEnd.
		i = signCount + 1;
		int spacing1 = roadEnd;
		for (int rightI = signCount - 1; rightI >= 0; rightI--) {
			int idx = rightI * 3;
			int spacing0 = spacing1 / i >> 1;
			i--;
			rightSigns[idx + 2] = AnimLibrary.randomInt(3);
			int startY = spacing1 - spacing0;
			rightSigns[idx + 0] = startY - AnimLibrary.randomInt(spacing0);
			rightSigns[idx + 1] = 0;
			spacing1 = rightSigns[idx + 0];
			rightHitTimes[rightI] = now;
		}
	}

	/**
	 * Drops all per-track arrays; a new layout needs generateTracks and layoutObstacles again.
	 */
	private static void clearTracks() {
		obstacleData = null;
		leftSigns = null;
		rightSigns = null;
		rightHitTimes = null;
		leftHitTimes = null;
		rightTrack = null;
		leftTrack = null;
	}

}
