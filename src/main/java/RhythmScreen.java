/*
 * Runs a timing game round: start loads sprites, animations and the level's note layout, update
 * advances clocks, camera and note judgement each frame, draw renders the scene and HUD, and onKey
 * turns key presses into hits, digit taps and popup choices. All state is static and shared
 * between these methods, and reset returns it to its pre-start values. A non-zero lastTick freezes
 * the round: update shifts every time base forward by the elapsed time, so interpolated positions
 * stand still during popups and digit-tap sequences. Notes come from per-column patterns indexed
 * by how many times the camera has wrapped around the map. A note is judged by comparing its map
 * x, less per-note animation offsets, with hitWindow.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class RhythmScreen implements AudioControl
{

    static GameCanvas canvas;
    static SpriteSheet[] sprites;
    /**
     * Maps a clip index, the value kept in mode, to the clip key in /Tim.anm2; setAnimation and
     * draw read timClips[mode].
     */
    static int timClips[] = {9, 1, 4, 2, 6, 7, 3, 8, 5, 11};
    /**
     * Index of the current /Tim.anm2 clip, set only by setAnimation; 0 is restored whenever
     * another clip ends, 1 follows a missed note, 2 a wrong press, and hitTypes values follow
     * scored notes.
     */
    static byte mode;
    /**
     * Start time of the current Tim clip; shifted forward while the round is frozen so the clip
     * does not advance.
     */
    static long animTime;
    /**
     * Round start, measured against timeLimit; shifted forward during freezes so frozen time does
     * not count.
     */
    static long startTime;
    static long timeLimit;
    /**
     * Zero while the round runs; otherwise the time of the last frozen frame, from which update
     * measures the shift applied to every clock.
     */
    static long lastTick;
    /**
     * Round lengths per difficulty, compared against gameTime differences; difficulty 2 gives
     * 120000.
     */
    static long timeLimits[] = {60000L, 90000L, 120000L, 150000L, 180000L, 240000L};
    /**
     * Screen x where notes are judged, two fifths of the screen width: a 240 wide screen gives 240
     * / 5 = 48, shifted left once to 96.
     */
    static int hitWindow;
    static int hudY;
    static boolean reverse;
    static boolean animEnded;
    static int scrollX;
    static int laneX[];
    static int laneY[];
    static int laneStart[];
    static long laneTime[];
    static int slideX[];
    static int slideStart[];
    static long slideTime[];
    static int dropX[];
    static int dropStart[];
    static long dropTime[];
    static long lastHitTime;
    /**
     * patterns[j] lists column j's note for each pass over the map; loops % length picks the
     * current entry, and 0 means no note.
     */
    static int patterns[][];
    /**
     * patternOffsets[j] holds the map x and y of column j's note.
     */
    static int patternOffsets[][];
    /**
     * Number of camera wraps; column 0 is skipped while it is still 0.
     */
    static int loops;
    /**
     * Tim clip index played when a note of this type, the array index, is scored.
     */
    static byte hitTypes[] = {
        3, 3, 3, 3, 3, 4, 5, 6, 7, 8,
        9, 4, 5, 6, 7, 8
    };
    /**
     * Digit taps needed per note; only notes 5 to 9 start a tap sequence, needing 2, 3, 4, 4 and 3
     * taps.
     */
    static byte beatCounts[] = {
        0, 0, 0, 0, 0, 2, 3, 4, 4, 3,
        0, 0, 0, 0, 0, 0
    };
    /**
     * Base score per note: a direct hit banks the full value, a tap sequence a fifth of it per tap
     * times the timing multiplier.
     */
    static int points[] = {
        0, 10, 15, 10, 15, 50, 50, 50, 50, 50,
        60, 60, 60, 60, 60, 60
    };
    /**
     * Camera x where linear scrolling last restarted.
     */
    static int scrollBase;
    /**
     * Camera x after the last linear-scroll frame, the origin for camera moves driven by hit
     * clips.
     */
    static int scrollPrev;
    /**
     * KAM value at the current clip's first frame, subtracted so the camera moves only by the
     * change from it.
     */
    static int kamOffset;
    /**
     * True once a hit has been accepted and pendingScore waits for the note to reach its NA point.
     */
    static boolean noteActive;
    static int score;
    static int pendingScore;
    /**
     * Starts at 5; each finished miss clip removes one, and going below zero ends the round.
     */
    static byte lives;
    /**
     * Round state: 0 running, 1 digit-tap sequence, 2 result popup, 3 first popup after loading, 4
     * goal popup, 5 lives exhausted.
     */
    static byte phase;
    static long resultTime;
    static byte currentNote;
    /**
     * Column whose tap sequence was started, or -1; stops update from starting the same column
     * twice.
     */
    static byte activeLane;
    static byte tapIndex;
    static int tapOffset;
    /**
     * Time the tap marker takes to cross one box; set per sequence from difficulty.
     */
    static int timeWindow;
    static long tapTime;
    static byte tapHits[];
    static long tapTimes[];
    static byte tapNumbers[];
    /**
     * Time of the last needed tap, or 0 while taps remain.
     */
    static long finishTime;
    /**
     * False while a tap sequence's lead-in animation plays; taps are timed only after it turns
     * true.
     */
    static boolean waiting;
    /**
     * Meter position, moved from meterFrom to meterTarget over meterTime; equal from and target
     * means it is at rest.
     */
    static int meterPos;
    static int baseMeter;
    static int meterTarget;
    static int meterFrom;
    /**
     * Start time of the skinxed animation; held still in phase 5 so it can time the wait before
     * the result popup.
     */
    static long restTime;
    static long meterTime;
    static int difficulty;
    /**
     * Section names read from /timgeo.geo, one per difficulty.
     */
    static String levelNames[] = {
        "1", "2", "3", "4", "5", "6"
    };
    static boolean awaitingExit;
    /**
     * Per-note cache of LOCATOR, NA and PRIJ values from /prep.anm2, filled by loadPatterns; index
     * 0 is left at 0.
     */
    static int locatorX[];
    static int naOffset[];
    static int prijOffset[];



    public RhythmScreen(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    /**
     * Sets up a round and leaves it frozen in phase 3 until the first popup is dismissed. A
     * difficultyLevel of 100 selects the last level; any other value indexes levelNames directly.
     */
    final void start(long currentTime, int difficultyLevel)
    {
        difficulty = difficultyLevel == 100 ? levelNames.length - 1 : difficultyLevel;
        scrollBase = 0;
        scrollPrev = 0;
        kamOffset = 0;
        pendingScore = 0;
        awaitingExit = false;
        noteActive = false;
        activeLane = -1;
        tapIndex = 0;
        timeWindow = 0;
        tapOffset = 0;
        finishTime = 0L;
        tapTime = 0L;
        waiting = false;
        canvas.setLoadProgress(1);
        startTime = currentTime;
        hitWindow = GameCanvas.screenWidth / 5 << 1;
        hudY = GameCanvas.screenHeight - 73;
        slideX = new int[5];
        slideStart = new int[5];
        slideTime = new long[5];
        dropX = new int[5];
        dropStart = new int[5];
        dropTime = new long[5];
        laneX = new int[2];
        laneY = new int[2];
        laneStart = new int[2];
        laneTime = new long[2];
        canvas.setLoadProgress(10);
        currentNote = 0;
        tapHits = new byte[4];
        tapTimes = new long[4];
        tapNumbers = new byte[4];
        canvas.setLoadProgress(15);
        AnimLibrary.createBank("timo.obj");
        sprites = new SpriteSheet[2];
        canvas.setLoadProgress(20);
        AnimLibrary.addSprite("timo.obj", "tim.png", AnimLibrary.loadBytes("/tim.png"));
        AnimLibrary.addSprite("timo.obj", "skinxed.png", AnimLibrary.loadBytes("/skinxed.png"));
        canvas.setLoadProgress(25);
        AnimLibrary.addSprite("timo.obj", "f1.png", AnimLibrary.loadBytes("/f1.png"));
        AnimLibrary.addSprite("timo.obj", "f2.png", AnimLibrary.loadBytes("/f2.png"));
        canvas.setLoadProgress(30);
        AnimLibrary.addSprite("timo.obj", "f3.png", AnimLibrary.loadBytes("/f3.png"));
        AnimLibrary.addSprite("timo.obj", "prep.png", AnimLibrary.loadBytes("/prep.png"));
        canvas.setLoadProgress(40);
        // Both sprite sheets must be set before the startLane, startSlide and startDrop calls and
        // scrollX below, which read their cell sizes.
        sprites[0] = AnimLibrary.getSprite("timo.obj", "f3.png");
        sprites[1] = AnimLibrary.getSprite("timo.obj", "f2.png");
        AnimLibrary.loadAnim("/Tim.anm2");
        AnimLibrary.startAnim("/Tim.anm2", animTime);
        // Needs /Tim.anm2 loaded first, because setAnimation reads the clip's KAM value through
        // findAnimValue.
        setAnimation(currentTime, (byte)0);
        canvas.setLoadProgress(50);
        AnimLibrary.loadAnim("/prep.anm2");
        AnimLibrary.startAnim("/prep.anm2", animTime);
        AnimLibrary.startAnim("pre.anm2", animTime);
        canvas.setLoadProgress(60);
        AnimLibrary.loadAnim("/skinxed.anm2");
        AnimLibrary.startAnim("/skinxed.anm2", animTime);
        canvas.setLoadProgress(70);
        // The caches must exist before loadPatterns fills them.
        locatorX = new int[points.length];
        naOffset = new int[points.length];
        prijOffset = new int[points.length];
        AnimLibrary.openGeometry("/timgeo.geo");
        loadPatterns(AnimLibrary.readGeometry(levelNames[difficulty]));
        AnimLibrary.closeGeometry();
        lives = 5;
        // The position arrays are still all zero here, so each helper takes its first-placement
        // branch and spreads the objects across the screen instead of queuing them past the right
        // edge; only 3 of the 5 drop slots are used.
        for(byte b = 0; b < 5; b++)
            startSlide(b);

        for(byte b1 = 0; b1 < 3; b1++)
            startDrop(b1);

        for(byte b2 = 0; b2 < 2; b2++)
            startLane(b2);

        canvas.setLoadProgress(80);
        // The meter starts at rest at one tenth of the screen width.
        int i = GameCanvas.screenWidth / 10;
        meterFrom = i;
        meterTarget = i;
        baseMeter = i;
        meterPos = i;
        meterTime = 0L;
        scrollX = GameCanvas.screenWidth - sprites[0].cells[12].width;
        loops = 0;
        score = 0;
        phase = 0;
        resultTime = restTime = GameCanvas.gameTime;
        timeLimit = timeLimits[difficulty];
        try
        {
            // An IOException from the map load is caught and ignored, and loading carries on.
            TileMap.load(AnimLibrary.openStream("/1.dmp2"));
            TileMap.setMode(false, false);
            TileMap.updateTexts(GameCanvas.gameTime);
            lastHitTime = GameCanvas.gameTime;
            TileMap.setView(0, 0, GameCanvas.screenWidth, TileMap.mapHeight);
        }
        catch (IOException ex){      }
        canvas.setLoadProgress(95);
        // With lastTick non-zero, update stays frozen; onKey moves phase 3 to 4 and then to
        // running.
        phase = 3;
        lastTick = GameCanvas.gameTime;
        canvas.setLoadProgress(100);
    }

    /**
     * Advances one frame. It returns true only when the result popup has closed with the screen
     * covered and without awaitingExit: the score is then passed to GameCanvas.addScore and the
     * round reset. Frozen frames still move the background and may end a tap sequence, but skip
     * camera and judgement.
     */
    final boolean update()
    {
        // While frozen, each clock gains the frame's elapsed time, so anything interpolated from
        // it holds still: 40 units since the last frame add 40 to startTime, animTime and
        // lastHitTime alike.
        if(lastTick != 0L)
        {
            startTime += GameCanvas.gameTime - lastTick;
            animTime += GameCanvas.gameTime - lastTick;
            lastHitTime += GameCanvas.gameTime - lastTick;
            if(phase != 5)
                restTime += GameCanvas.gameTime - lastTick;
            if(meterFrom != meterTarget)
                meterTime += GameCanvas.gameTime - lastTick;
        }
        // Once the lives-lost wait has passed, show text 35 and enter phase 2 with score 0, which
        // gives the two-choice popup that onKey handles.
        if(phase == 5 && Math.abs(GameCanvas.gameTime - restTime) > 2000L)
        {
            GameCanvas.showPopup(0, 0, null, AnimLibrary.getText(35), GameCanvas.gameTime, false, true, 3, 4);
            lastTick = GameCanvas.gameTime;
            score = 0;
            phase = 2;
        }
        // The time-out fires only while running in clip 0, so a clip already playing finishes
        // first.
        if(Math.abs(GameCanvas.gameTime - startTime) > timeLimit && phase == 0 && mode == 0)
        {
            phase = 2;
            lastTick = GameCanvas.gameTime;
            GameCanvas.showPopup(0, 0, null, canvas.buildMessage(score), GameCanvas.gameTime, false, true, 0, 0);
            return false;
        }
        // Phase 2 waits for the popup to close and then for the transition started in onKey to
        // cover the screen.
        if(phase == 2 && GameCanvas.popupImage == null)
        {
            lastTick = GameCanvas.gameTime;
            if(GameCanvas.screenCovered)
            {
                // Without awaitingExit the score is submitted and true returned; with it the round
                // is reset and the canvas switched to ST_PLAYGAME instead.
                if(!awaitingExit)
                {
                    GameCanvas.addScore(score);
                    reset();
                    return true;
                }
                reset();
                awaitingExit = false;
                canvas.setState(GameCanvas.ST_PLAYGAME);
            }
            return false;
        }
        // The progress marker eases from the right edge, less its own width, to 0 over the round's
        // time limit.
        scrollX = AnimLibrary.ease(GameCanvas.screenWidth - sprites[0].cells[12].width, 0, timeLimit, GameCanvas.gameTime - startTime);
        // Each background object moves from its start x to minus its sprite width and is restarted
        // once interpolate returns that end value; its clock shifts like the round clock, so it
        // also holds still while frozen.
        for(byte b = 0; b < 2; b++)
        {
            int k = b != 0 ? 8 : 9;
            if(lastTick != 0L)
                laneTime[b] += GameCanvas.gameTime - lastTick;
            // The rate argument is screenWidth * 10000 / 45000, which gives 53 on a 240 wide
            // screen; slides and drops divide by 15000 instead, giving 160.
            laneX[b] = GameCanvas.interpolate(GameCanvas.gameTime, laneTime[b], laneStart[b], -sprites[0].cells[k].width, (GameCanvas.screenWidth * 10000) / 45000);
            if(laneX[b] == -sprites[0].cells[k].width)
                startLane(b);
        }

        for(byte b1 = 0; b1 < 5; b1++)
        {
            if(lastTick != 0L)
                slideTime[b1] += GameCanvas.gameTime - lastTick;
            slideX[b1] = GameCanvas.interpolate(GameCanvas.gameTime, slideTime[b1], slideStart[b1], -3 * sprites[1].cells[1].width / 2, (GameCanvas.screenWidth * 10000) / 15000);
            if(slideX[b1] == -3 * sprites[1].cells[1].width / 2)
                startSlide(b1);
        }

        for(byte b2 = 0; b2 < 3; b2++)
        {
            if(lastTick != 0L)
                dropTime[b2] += GameCanvas.gameTime - lastTick;
            dropX[b2] = GameCanvas.interpolate(GameCanvas.gameTime, dropTime[b2], dropStart[b2], -sprites[1].cells[2].width, (GameCanvas.screenWidth * 10000) / 15000);
            if(dropX[b2] == -sprites[1].cells[2].width)
                startDrop(b2);
        }

        // The round stays frozen while a popup is open, in phases 2 and 5, or while checkHold
        // reports the tap sequence still running; when checkHold ends it, lastTick is already 0
        // and the next frame runs normally.
        if(lastTick != 0L)
        {
            if(GameCanvas.popupImage != null || phase == 2 || phase == 5 || checkHold())
                lastTick = GameCanvas.gameTime;
            return false;
        }
        // draw sets animEnded when the Tim clip finishes. A finished clip 1, the miss clip, costs
        // a life; any finished clip returns to clip 0 and restarts linear scrolling from the
        // current camera x.
        if(animEnded && phase != 2 && phase != 5)
        {
            if(mode == 1)
                lives--;
            scrollBase = TileMap.viewX;
            lastHitTime = GameCanvas.gameTime;
            setAnimation(GameCanvas.gameTime, (byte)0);
            // Lives start at 5, so the sixth finished miss clip takes them below zero; the round
            // then freezes in phase 5 and sound 2 plays.
            if(lives < 0)
            {
                lives = 0;
                phase = 5;
                lastTick = GameCanvas.gameTime;
                restTime = GameCanvas.gameTime;
                SoundPlayer.play(2);
            }
        }
        // The meter moves at rate ((meterTarget - meterFrom) * 10000) / 400, timed from meterTime;
        // on arrival it comes to rest and its clock is cleared.
        if(meterFrom != meterTarget)
        {
            meterPos = GameCanvas.interpolate(GameCanvas.gameTime, meterTime, meterFrom, meterTarget, ((meterTarget - meterFrom) * 10000) / 400);
            if(meterPos == meterTarget)
            {
                meterFrom = meterTarget;
                meterTime = 0L;
            }
        }
        // After an accepted hit, take the next upcoming note (the first column in index order with
        // a non-zero note still right of hitWindow) and wait until its NA point reaches hitWindow;
        // then play that note's hit clip and bank pendingScore.
        if(noteActive)
        {
            for(int j = 0; j < patterns.length; j++)
            {
                if(loops != 0 || j != 0)
                {
                    int note = patterns[j][loops % patterns[j].length];
                    if(note != 0 && patternOffsets[j][0] - TileMap.viewX > hitWindow)
                    {
                        int na = findAnimValue(-1L, "/prep.anm2", "" + note, "NA");
                        int locator = findAnimValue(-1L, "/prep.anm2", "" + note, "LOCATOR");
                        // Map x of the note's NA point: with x 500, LOCATOR 40 and NA 10 it is 500
                        // - 30 = 470.
                        int startX = patternOffsets[j][0] - (locator - na);
                        if(startX - TileMap.viewX <= hitWindow)
                        {
                            setAnimation(GameCanvas.gameTime, hitTypes[note]);
                            score += pendingScore;
                            pendingScore = 0;
                            noteActive = false;
                        }
                        // Only the first upcoming note is checked, whether or not it triggered.
                        break;
                    }
                }
            }
        }
        // Clips 0 to 3 scroll the camera linearly from scrollBase toward mapWidth, timed from
        // lastHitTime, and scrollPrev follows it so draw's threshold stays at hitWindow.
        if(mode == 0 || mode == 2 || mode == 1 || mode == 3)
        {
            TileMap.viewX = GameCanvas.interpolate(GameCanvas.gameTime, lastHitTime, scrollBase, TileMap.mapWidth,
                                                   (GameCanvas.screenWidth * 10000) / 2400);
            scrollPrev = TileMap.viewX;
        } else
        if(mode >= 4 && mode <= 9)
        {
            int offset = findAnimValue(GameCanvas.gameTime, "/Tim.anm2", "" + timClips[mode], "KAM");
            TileMap.viewX = scrollPrev + offset - kamOffset;
        }
        // Near the map's right end the camera wraps back by mapWidth - 360 and keeps the
        // overshoot: mapWidth 1000 and viewX 650 give viewX 10. Each wrap advances loops, so every
        // column moves to its next pattern entry.
        if(TileMap.viewX >= TileMap.mapWidth - 360)
        {
            TileMap.viewX = scrollBase = TileMap.viewX - (TileMap.mapWidth - 360);
            scrollPrev = TileMap.viewX;
            lastHitTime = GameCanvas.gameTime;
            loops++;
        }
        // Miss and tap-start checks run only in clips 0 and 2 with no hit pending, and only for
        // the nearest upcoming note.
        if(!noteActive && (mode == 0 || mode == 2))
        {
            for(int j = 0; j < patterns.length; j++)
            {
                if(loops == 0 && j == 0)
                    continue;
                int note = patterns[j][loops % patterns[j].length];
                if(note == 0 || patternOffsets[j][0] - TileMap.viewX <= hitWindow)
                    continue;
                // A column whose tap sequence already ran ends the scan; any other column clears
                // the mark.
                if(activeLane != -1)
                {
                    if(activeLane == j)
                        break;
                    activeLane = -1;
                }
                int locator = findAnimValue(-1L, "/prep.anm2", "" + note, "LOCATOR");
                // Notes 1 to 4 are direct notes: if the NA point reaches hitWindow with no
                // accepted hit, it is a miss. Clip 1 plays, the phone vibrates and the meter heads
                // for a target that grows as lives fall. Switching to clip 1 also stops this block
                // until clip 0 returns.
                if(note < 5)
                {
                    int na = findAnimValue(-1L, "/prep.anm2", "" + note, "NA");
                    int hitThreshold = patternOffsets[j][0] - (locator - na);
                    if(hitThreshold - TileMap.viewX <= hitWindow)
                    {
                        setAnimation(GameCanvas.gameTime, (byte)1);
                        SummerHot.vibrate(100);
                        // A meter still on its way starts the new move from its old target, a
                        // resting one from its position.
                        meterFrom = meterFrom == meterTarget ? meterPos : meterTarget;
                        // With hitWindow 96, baseMeter 24 and 3 lives: (72 * 3) / 4 = 54.
                        meterTarget = ((hitWindow - baseMeter) * ((5 - lives) + 1)) / 4;
                        meterTime = GameCanvas.gameTime;
                    }
                    break;
                }
                // Notes 5 to 9 start a digit-tap sequence once their PRIJ point reaches hitWindow;
                // higher notes reach the break with no action.
                if(note <= 9)
                {
                    int prij = findAnimValue(-1L, "/prep.anm2", "" + note, "PRIJ");
                    int hitThreshold = patternOffsets[j][0] - (locator - prij);
                    if(hitThreshold - TileMap.viewX <= hitWindow)
                        beginBeat(GameCanvas.gameTime, j);
                }
                break;
            }

        }
        return false;
    }

    /**
     * Returns every static field to its pre-start value and removes the round's images from the
     * timo.obj bank; the removals are skipped when sprites is null, as it is before start has
     * loaded them.
     */
    final void reset()
    {
        TileMap.reset();
        if(sprites != null)
        {
            AnimLibrary.removeFromPack("timo.obj", "tim.png");
            AnimLibrary.removeFromPack("timo.obj", "skinxed.png");
            AnimLibrary.removeFromPack("timo.obj", "f1.png");
            AnimLibrary.removeFromPack("timo.obj", "f2.png");
            AnimLibrary.removeFromPack("timo.obj", "f3.png");
            AnimLibrary.removeFromPack("timo.obj", "prep.png");
        }
        sprites = null;
        mode = 0;
        lastTick = 0L;
        timeLimit = 0L;
        startTime = 0L;
        animTime = 0L;
        hudY = 0;
        hitWindow = 0;
        animEnded = false;
        reverse = false;
        scrollX = 0;
        laneX = null;
        laneY = null;
        laneStart = null;
        laneTime = null;
        slideX = null;
        slideStart = null;
        slideTime = null;
        dropX = null;
        dropStart = null;
        dropTime = null;
        lastHitTime = 0L;
        patterns = null;
        patternOffsets = null;
        loops = 0;
        kamOffset = 0;
        scrollPrev = 0;
        scrollBase = 0;
        noteActive = false;
        phase = 0;
        lives = 0;
        pendingScore = 0;
        score = 0;
        resultTime = 0L;
        tapIndex = 0;
        currentNote = 0;
        activeLane = -1;
        timeWindow = 0;
        tapOffset = 0;
        tapTime = 0L;
        tapHits = null;
        tapTimes = null;
        tapNumbers = null;
        finishTime = 0L;
        waiting = false;
        meterPos = 0;
        restTime = 0L;
        difficulty = 0;
        awaitingExit = false;
        locatorX = null;
        naOffset = null;
        prijOffset = null;
    }

    /**
     * Enters phase 1 for column laneIdx, freezing the round through lastTick, recording the note
     * and clearing all four tap slots. timeWindow is 3000 - 3000 / (2 * (6 - difficulty)): 2750 at
     * difficulty 0 and 1500 at difficulty 5. waiting stays false until drawBeats finishes the
     * lead-in animation.
     */
    private static void beginBeat(long startTime, int laneIdx)
    {
        int noteType = patterns[laneIdx][loops % patterns[laneIdx].length];
        tapTime = startTime;
        resultTime = startTime;
        lastTick = startTime;
        tapIndex = 0;
        phase = 1;
        activeLane = (byte)laneIdx;
        currentNote = (byte)noteType;
        tapOffset = 0;
        timeWindow = 3000 - 3000 / (2 * (levelNames.length - difficulty));
        finishTime = 0L;
        for(int b = 0; b < 4; b++)
        {
            tapHits[b] = 0;
            tapTimes[b] = startTime;
            // Each slot gets AnimLibrary.randomInt(9) + 1, the digit onKey compares presses
            // against.
            tapNumbers[b] = (byte)(AnimLibrary.randomInt(9) + 1);
        }

        waiting = false;
    }

    /**
     * Scores one correct digit. The marker's offset in the box, measured from tapTime, sets a
     * multiplier that peaks mid-box: the box width is cut into ninths, and the ninth's index plus
     * one is folded above 5, so 6 to 9 become 4 to 1 and 10 becomes 0, then 1. With width 90 and
     * the marker at 45, 45 / 10 + 1 = 5; at 70, 8 folds to 2.
     */
    private static void tapNote()
    {
        tapOffset = GameCanvas.interpolate(GameCanvas.gameTime, tapTime, 0, GameCanvas.frames[23].width, (GameCanvas.frames[23].width * 10000) / timeWindow);
        int multiplier = tapOffset / (GameCanvas.frames[23].width / 9) + 1;
        if(multiplier > 5)
            multiplier -= (multiplier - 5) * 2;
        if(multiplier == 0)
            multiplier = 1;
        pendingScore += (points[currentNote] / 5) * multiplier;
        // Replaces the slot's digit with an animation key from 13 to 17 showing the multiplier.
        tapNumbers[tapIndex] = (byte)(13 + multiplier - 1);
        // Restarts the marker for the next box.
        tapTime = tapTimes[tapIndex] = GameCanvas.gameTime;
        tapIndex++;
        // The last needed tap sets finishTime; after that onKey ignores keys and checkHold holds
        // the result on screen.
        if(beatCounts[currentNote] == tapIndex)
            finishTime = GameCanvas.gameTime;
    }

    /**
     * Tells update whether the tap sequence keeps the round frozen: true while the lead-in plays,
     * for 1500 after the last tap, or while the marker is still crossing the current box. A
     * completed sequence unfreezes with noteActive set, so update banks pendingScore when the note
     * arrives. A marker that reaches the box's end unfreezes without a hit.
     */
    private static boolean checkHold()
    {
        if(!waiting)
            return true;
        if(finishTime != 0L)
        {
            if(Math.abs(GameCanvas.gameTime - finishTime) <= 1500L)
            {
                return true;
            } else
            {
                lastTick = 0L;
                phase = 0;
                noteActive = true;
                return false;
            }
        }
        tapOffset = GameCanvas.interpolate(GameCanvas.gameTime, tapTime, 0, GameCanvas.frames[23].width, (GameCanvas.frames[23].width * 10000) / timeWindow);
        if(tapOffset != GameCanvas.frames[23].width)
            return true;
        lastTick = 0L;
        phase = 0;
        return false;
    }

    /**
     * Draws back to front: background strips and moving objects, the tile map, notes and prompts,
     * Tim, the skinxed figure at meterPos, the bottom bar, lives, score, the tap boxes in phase 1,
     * and the popup. Every path returns false.
     */
    final boolean draw(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for(int x = 0; x < GameCanvas.screenWidth; x += sprites[0].cells[7].width)
            AnimLibrary.drawSprite(g, sprites[0], 7, x, GameCanvas.screenHeight - 155 - sprites[0].cells[7].height);

        AnimLibrary.drawSprite(g, sprites[0], 9, laneX[0], laneY[0]);
        AnimLibrary.drawSprite(g, sprites[0], 8, laneX[1], laneY[1]);
        AnimLibrary.drawSprite(g, sprites[0], 12, scrollX, GameCanvas.screenHeight - 155 - sprites[0].cells[12].height);
        // Repeats cell 10 leftward from scrollX until it leaves the screen.
        for(int tx = scrollX; tx > -sprites[0].cells[10].width; tx -= sprites[0].cells[10].width)
            AnimLibrary.drawSprite(g, sprites[0], 10, tx, GameCanvas.screenHeight - 144 - sprites[0].cells[10].height);

        AnimLibrary.drawSprite(g, sprites[0], 13, scrollX + sprites[0].cells[10].width, GameCanvas.screenHeight - 144 - sprites[0].cells[13].height);
        // tiles after the cell 13 piece: the first step uses its width, later ones cell 10's
        int tx = scrollX + sprites[0].cells[10].width;
        int cell = 13;
        int nextX;
        while((nextX = tx + sprites[0].cells[cell].width) < GameCanvas.screenWidth)
        {
            AnimLibrary.drawSprite(g, sprites[0], 10, nextX, GameCanvas.screenHeight - 144 - sprites[0].cells[10].height);
            tx = nextX;
            cell = 10;
        }

        AnimLibrary.drawSprite(g, sprites[0], 11, scrollX + (sprites[0].cells[12].width - sprites[0].cells[11].width) / 2, (GameCanvas.screenHeight - 155 - sprites[0].cells[12].height) - sprites[0].cells[11].height);
        for(int b = 0; b < 5; b++)
        {
            if(slideX[b] < GameCanvas.screenWidth)
            {
                // Each slide draws cell 1 three times as one cluster, one copy raised above the
                // other two.
                AnimLibrary.drawSprite(g, sprites[1], 1, slideX[b] + sprites[1].cells[1].width / 4, (GameCanvas.screenHeight - 144) - (5 * sprites[1].cells[1].height) / 3);

                AnimLibrary.drawSprite(g, sprites[1], 1, slideX[b], GameCanvas.screenHeight - 144 - sprites[1].cells[1].height);
                AnimLibrary.drawSprite(g, sprites[1], 1, slideX[b] + sprites[1].cells[1].width / 2, GameCanvas.screenHeight - 144 - sprites[1].cells[1].height);
            }
        }

        for(int b1 = 0; b1 < 3; b1++)
            AnimLibrary.drawSprite(g, sprites[1], 2, dropX[b1], GameCanvas.screenHeight - 144 - sprites[1].cells[2].height);

        TileMap.draw(g, 0, GameCanvas.screenHeight - 35 - TileMap.mapHeight, GameCanvas.gameTime);
        // Judging point on screen, corrected for camera moves made by hit clips. In linear clips
        // scrollPrev equals viewX, so threshold is hitWindow; in hit clips it shifts left by the
        // KAM change, so Tim, drawn at threshold, keeps his map position while the camera moves.
        int threshold = hitWindow - (TileMap.viewX - scrollPrev);
        for(int j = 0; j < patterns.length; j++)
        {
            if(loops == 0 && j == 0)
                continue;
            int note = patterns[j][loops % patterns[j].length];
            if(note == 0)
                continue;
            // Only columns whose x lies within 120 of the screen's edges are drawn.
            if(patternOffsets[j][0] - TileMap.viewX + 120 >= 0 && patternOffsets[j][0] - TileMap.viewX - 120 <= GameCanvas.screenWidth)
            {
                AnimLibrary.drawAnim(g, "" + note, "/prep.anm2", patternOffsets[j][0] - TileMap.viewX, (GameCanvas.screenHeight - 35 - TileMap.mapHeight) + patternOffsets[j][1], GameCanvas.gameTime, -1L, true);
                // For notes 1 to 4 and above 9, prompt animation 5 shows above the HUD while the
                // note is right of threshold and its NA point has not yet passed it.
                if((note < 5 || note > 9) && patternOffsets[j][0] - TileMap.viewX > threshold)
                {
                    int naDistance = locatorX[note] - naOffset[note];
                    if(threshold <= (patternOffsets[j][0] - naDistance) - TileMap.viewX)
                        AnimLibrary.drawAnim(g, "5", "pre.anm2", patternOffsets[j][0] - TileMap.viewX, hudY - 2 * GameCanvas.frames[51].height, GameCanvas.gameTime, startTime, true);
                }
            }
        }

        // Skin 2 is used when lives ran out or the result has score 0; Tim is then not drawn, so
        // animEnded cannot be set.
        int skin = phase == 5 ? 2 : 1;
        if(phase == 2 && score == 0)
            skin = 2;
        if(skin != 2)
        {
            if(!AnimLibrary.drawAnim(g, "" + timClips[mode], "/Tim.anm2", threshold, hudY, GameCanvas.gameTime, animTime, reverse))
                animEnded = true;
        }
        AnimLibrary.drawAnim(g, "" + skin, "/skinxed.anm2", meterPos, hudY, GameCanvas.gameTime, restTime, true);
        GameCanvas.drawBottomBar(g, startTime, timeLimit, GameCanvas.popupImage == null);
        for(int i = 0; i < lives; i++)
            AnimLibrary.drawSprite(g, GameCanvas.sprites, 71, 2 * (i + 1) + GameCanvas.frames[71].width * i, 2);
        // Draws the score right-aligned from its lowest digit; digit 0 uses frame 10 and 1 to 9
        // their own frames, each centred against frame 9's height. A score of 0 draws nothing.
        int rest = score;
        int k = GameCanvas.screenWidth - 2;
        for(; rest != 0;)
        {
            int i1;
            if((i1 = rest % 10) == 0)
                i1 = 10;
            int l2 = 2 + (GameCanvas.frames[9].height - GameCanvas.frames[i1].height >> 1);
            AnimLibrary.drawSprite(g, GameCanvas.sprites, i1, k - GameCanvas.frames[i1].width, l2);
            rest /= 10;
            k -= 2 + GameCanvas.frames[i1].width;
        }

        if(phase == 1)
            drawBeats(g, 4 + GameCanvas.frames[71].height);
        if(GameCanvas.popupImage != null)
            if(canvas.overlay == null)
                GameCanvas.drawPopup(g, GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.gameTime);
        return false;
    }

    /**
     * Draws one centred box per required tap. Before waiting, the last box also plays lead-in
     * animation 10; when it ends, waiting turns true and tapTime restarts, which starts the first
     * marker. wasWaiting is read first, so the marker appears from the next frame.
     */
    private static void drawBeats(Graphics g, int y)
    {
        y += 10 + GameCanvas.frames[60].width;
        byte beatCount = beatCounts[currentNote];
        int startX = (GameCanvas.screenWidth - GameCanvas.frames[23].width * beatCount) >> 1;
        boolean wasWaiting = waiting;
        for(int b = 0; b < beatCount; b++)
        {
            boolean finished = false;
            int x = startX + GameCanvas.frames[23].width * b;
            AnimLibrary.drawSprite(g, GameCanvas.sprites, 23, x, y);
            if(!waiting && b == beatCount - 1)
            {
                if(!AnimLibrary.drawAnim(g, "10", "pre.anm2", GameCanvas.halfWidth, GameCanvas.halfHeight + 5, GameCanvas.gameTime, resultTime, false))
                {
                    waiting = true;
                    resultTime = tapTime = GameCanvas.gameTime;
                }
            }
            // The current box shows the marker and its digit, earlier boxes their result keys.
            // Animation 11 is started at the present frame for the current and later boxes,
            // holding it at its start, and plays from the tap time for finished boxes.
            if(wasWaiting)
            {
                if(b == tapIndex)
                    AnimLibrary.drawSprite(g, GameCanvas.sprites, 24, x + tapOffset, y + ((GameCanvas.frames[23].height - GameCanvas.frames[24].height) >> 1));
                if(b == tapIndex)
                {
                    AnimLibrary.drawAnim(g, "" + tapNumbers[b], "pre.anm2", x + GameCanvas.frames[23].width / 2, y - 5, GameCanvas.gameTime, resultTime, true);
                    if(finishTime == 0L)
                        finished = true;
                } else
                if(b < tapIndex)
                    AnimLibrary.drawAnim(g, "" + tapNumbers[b], "pre.anm2", x + GameCanvas.frames[23].width / 2, y - 5, GameCanvas.gameTime, resultTime, true);
                else
                        finished = true;
                if(finished)
                    AnimLibrary.drawAnim(g, "11", "pre.anm2", x + GameCanvas.frames[23].width / 2, y + GameCanvas.frames[23].height + 5, GameCanvas.gameTime, GameCanvas.gameTime, false);
                else
                    AnimLibrary.drawAnim(g, "11", "pre.anm2", x + GameCanvas.frames[23].width / 2, y + GameCanvas.frames[23].height + 5, GameCanvas.gameTime, tapTimes[b], false);
            }
        }

    }

    /**
     * With a popup open, -6 or 5 dismiss it once popupDone, while 2 and 8 scroll it or toggle the
     * choice on the zero-score result. With no popup, -6 opens the pause menu, digit keys answer
     * the current slot in phase 1, and otherwise 5 tries a hit.
     */
    final void onKey(int code)
    {
        if(GameCanvas.popupImage != null)
            switch(code)
            {
            case -6:
            case 53: // '5'
                if(!GameCanvas.popupDone)
                    break;
                GameCanvas.clearPopup();
                // Dismissing in phase 2 starts the exit transition; on a zero-score result the
                // first choice sets awaitingExit, so update restarts play instead of submitting,
                // and the other choice clears and transitions again.
                if(phase == 2)
                {
                    GameCanvas.startTransition();
                    if(score == 0)
                        if(GameCanvas.popupFirstSelected)
                            awaitingExit = true;
                        else
                        {
                            GameCanvas.clearPopup();
                            GameCanvas.startTransition();
                        }
                } else
                if(phase == 3)
                {
                    phase = 4;
                    GameCanvas.showPopup(0, 0, AnimLibrary.getText(26), AnimLibrary.getText(GameCanvas.getGoalTextId()), GameCanvas.gameTime, false, true, 0, 0);
                } else
                {
                    lastTick = 0L;
                    phase = 0;
                }
                GameCanvas.setSoftKeys(2, 0);
                break;

            case 50: // '2'
                if(phase == 2 && score == 0)
                    GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
                else
                    GameCanvas.scrollPopup(-1);
                break;

            case 56: // '8'
                if(phase == 2 && score == 0)
                    GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
                else
                    GameCanvas.scrollPopup(1);
                break;
            }
        else
        if(code == -6)
        {
            canvas.overlay = new MenuScreen(canvas);
            canvas.overlay.setMode(MenuScreen.MODE_PAUSE);
        } else
        if(phase == 1)
        {
            // Keys are ignored once the last tap has landed; a wrong digit, or a non-digit that
            // leaves digit at 0, has no effect.
            if(finishTime != 0L)
                return;
            int digit = 0;
            switch(code)
            {
            default:
                break;

            case 49: // '1'
                digit = 1;
                break;

            case 50: // '2'
                digit = 2;
                break;

            case 51: // '3'
                digit = 3;
                break;

            case 52: // '4'
                digit = 4;
                break;

            case 53: // '5'
                digit = 5;
                break;

            case 54: // '6'
                digit = 6;
                break;

            case 55: // '7'
                digit = 7;
                break;

            case 56: // '8'
                digit = 8;
                break;

            case 57: // '9'
                digit = 9;
                break;
            }
            if(tapNumbers[tapIndex] == digit)
                tapNote();
        } else
        {
            switch(code)
            {
            case 50: // '2'
                break;

            case 53: // '5'
                // A press counts only in clip 0 with no hit pending. The nearest upcoming direct
                // note, skipping 5 to 9, is accepted if its PRIJ point has reached hitWindow while
                // its NA point has not passed it, and its points become pending. An early press,
                // or one with no such note, plays clip 2.
                if(mode == 0 && !noteActive)
                {
                    for(int j = 0; j < patterns.length; j++)
                    {
                        if(loops == 0 && j == 0)
                            continue;
                        int note = patterns[j][loops % patterns[j].length];
                        if(note == 0)
                            continue;
                        if(note >= 5 && note <= 9)
                            continue;
                        if(patternOffsets[j][0] - TileMap.viewX <= hitWindow)
                            continue;
                        int na = findAnimValue(-1L, "/prep.anm2", "" + note, "NA");
                        int prij = findAnimValue(-1L, "/prep.anm2", "" + note, "PRIJ");
                        int locator = findAnimValue(-1L, "/prep.anm2", "" + note, "LOCATOR");
                        int rawDiff = patternOffsets[j][0] - (locator - prij) - TileMap.viewX;
                        int largeDiff = patternOffsets[j][0] - (locator - na) - TileMap.viewX;
                        if(rawDiff <= hitWindow && largeDiff >= hitWindow)
                        {
                            noteActive = true;
                            pendingScore = points[note];
                        }
                        // Only the nearest candidate is judged.
                        break;
                    }

                    if(!noteActive)
                        setAnimation(GameCanvas.gameTime, (byte)2);
                }
                break;
            }
            return;
        }
        return;
    }

    /**
     * Starts clip clipIndex of /Tim.anm2 at animStart and records it as mode. Clip 0 passes true
     * as the last drawAnim argument in draw, others false. kamOffset keeps the clip's first-frame
     * KAM value, so update moves the camera only by the change from it.
     */
    private void setAnimation(long animStart, byte clipIndex)
    {
        AnimLibrary.startAnim("" + timClips[clipIndex], "/Tim.anm2", animStart);
        mode = clipIndex;
        animTime = animStart;
        reverse = clipIndex == 0;
        animEnded = false;
        kamOffset = findAnimValue(-1L, "/Tim.anm2", "" + timClips[clipIndex], "KAM");
    }

    /**
     * On first use (laneX still 0) lane 0 starts at halfWidth / 2 and lane 1 at halfWidth, and
     * later at half a screen past the right edge: width 240 gives 60 and 120, then 360. The start
     * is made even, y is random within the sprite's height plus two thirds of it for lane 1, and
     * the clock restarts.
     */
    private static void startLane(byte laneIndex){
        if(laneX[laneIndex] == 0)
        {
            laneX[laneIndex] = laneStart[laneIndex] = (GameCanvas.halfWidth + laneIndex * GameCanvas.halfWidth) / 2;
        } else
        {
            laneX[laneIndex] = laneStart[laneIndex] = GameCanvas.screenWidth + GameCanvas.halfWidth;
        }
        laneStart[laneIndex] = laneStart[laneIndex] >> 1 << 1;
        laneX[laneIndex] = laneStart[laneIndex];
        int laneSprite = laneIndex != 0 ? 8 : 9;
        laneY[laneIndex] = AnimLibrary.randomInt(sprites[0].cells[laneSprite].height) + (2 * sprites[0].cells[laneSprite].height * laneIndex) / 3;
        laneTime[laneIndex] = GameCanvas.gameTime;
    }

    private static void startSlide(byte slideIndex){
        // The extra distance past the right edge is randomInt(screenWidth) on first use (start
        // still 0) and randomInt(screenWidth / 3) after; the shift pair then clears the lowest
        // bit, making the start even.
        slideStart[slideIndex] = GameCanvas.screenWidth + AnimLibrary.randomInt(slideStart[slideIndex] == 0 ? GameCanvas.screenWidth : GameCanvas.screenWidth / 3);
        slideStart[slideIndex] = slideStart[slideIndex] >> 1 << 1;
        slideX[slideIndex] = slideStart[slideIndex];
        slideTime[slideIndex] = GameCanvas.gameTime;
    }

    private static void startDrop(byte dropIndex){
        // The first placement spreads drops at index * width / 3 + width / 6, so 40, 120 and 200
        // for width 240; later ones restart at the right edge.
        if(dropStart[dropIndex] == 0)
            dropX[dropIndex] = dropStart[dropIndex] = dropIndex * GameCanvas.screenWidth / 3 + GameCanvas.screenWidth / 6;
        else
            dropX[dropIndex] = dropStart[dropIndex] = GameCanvas.screenWidth;
        dropStart[dropIndex] = dropStart[dropIndex] >> 1 << 1;
        dropX[dropIndex] = dropStart[dropIndex];
        dropTime[dropIndex] = GameCanvas.gameTime;
    }

    /**
     * Splits space-separated decimal numbers right to left: each digit adds its value times the
     * current place depth, and a space resets the depth and moves to the slot before. "2 7 15"
     * counts 3 slots and gives {2, 7, 15}; two spaces in a row leave a 0 slot between them.
     */
    private static int[] parseInts(String s)
    {
        byte gapCount = 1;
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
            if(chars[i] == ' ')
                gapCount++;

        int nums[] = new int[gapCount];
        byte depth = 1;
        for(int j = chars.length - 1; j > -1; j--)
            if(chars[j] != ' ')
            {
                nums[gapCount - 1] += (chars[j] - 48) * depth;
                depth *= 10;
            } else
            {
                depth = 1;
                gapCount--;
            }

        return nums;
    }

    /**
     * Builds patterns and patternOffsets from the level table. Each key reads "column note note
     * ..." with a 1-based column, and its int[] value holds the column's map x at index 1 and y at
     * index 2, so "3 5 0 1" fills patterns[2] with {5, 0, 1}. Keys are counted first to size the
     * arrays, so columns must run from 1 to the count with no gaps. Afterwards LOCATOR, NA and
     * PRIJ are cached for notes 1 to 15.
     */
    private void loadPatterns(Hashtable hashtable)
    {
        int keyCount = 0;
        for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
        {
            keyCount++;
            enumeration.nextElement();
        }

        patterns = new int[keyCount][];
        patternOffsets = new int[keyCount][2];
        for(Enumeration enumeration1 = hashtable.keys(); enumeration1.hasMoreElements();)
        {
            String key;
            int parsed[] = parseInts(key = (String)enumeration1.nextElement());
            int value[] = (int[])hashtable.get(key);
            patternOffsets[parsed[0] - 1][0] = value[1];
            patternOffsets[parsed[0] - 1][1] = value[2];
            patterns[parsed[0] - 1] = new int[parsed.length - 1];
            for(int k = 0; k < parsed.length - 1; k++)
                patterns[parsed[0] - 1][k] = parsed[k + 1];

        }

        for(int i = 1; i < points.length; i++)
        {
            locatorX[i] = findAnimValue(-1L, "/prep.anm2", "" + i, "LOCATOR");
            naOffset[i] = findAnimValue(-1L, "/prep.anm2", "" + i, "NA");
            prijOffset[i] = findAnimValue(-1L, "/prep.anm2", "" + i, "PRIJ");
        }

    }

    /**
     * Returns the value of the first layer in keyframe key of the loaded file whose name starts
     * with prefix, evaluated at frame (time - timestamp) / frameTime; time -1 uses the keyframe's
     * own timestamp, so frame 0. It returns -1 when no layer matches; an unloaded file or key
     * makes Hashtable.get return null and throws NullPointerException.
     */
    private static int findAnimValue(long time, String file, String key, String prefix)
    {
        int result = -1;
        Hashtable table = (Hashtable)AnimLibrary.animations.get(file);
        Keyframe frame = (Keyframe)table.get(key);
        for(int i = 0; i < frame.values.length; i++)
        {
            String name;
            if(!(name = AnimLibrary.getLayerName(frame.payload, frame.values[i], true)).startsWith(prefix)){
                continue;
            }
            if(time == -1L){
                time = frame.timestamp;
            }
            AnimLibrary.evaluate(frame.payload, frame.payload, frame.values[i], frame.values[i], 0, (int)((time - frame.timestamp) / AnimLibrary.frameTime), AnimLibrary.scratch);
            result = AnimLibrary.lastValue;
            break;
        }
        return result;
    }

}
