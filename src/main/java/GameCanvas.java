/*
 * Runs a MIDP game on one canvas. A background thread loops: it advances game time, handles the
 * latest key press, updates the current state (splash pages, menu or a level), then asks for a
 * repaint and waits until paint() has drawn that frame. The loop and paint() coordinate through
 * frameReady and wait/notifyAll on the canvas monitor. Each row of the levels table picks one of
 * four mini-game screens by type number, and a levelIndex above 100 plays one mini-game type
 * directly. Shared static helpers draw framed borders, a scrolling popup held in an off-screen
 * image, a closing-wipe transition, a loading bar and a bottom timer bar, while pendingScore
 * collects points until a run ends and they go into a top-five table.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable for the game-loop thread, CommandListener so OK and CANCEL commands act as
 * soft keys, and AudioControl.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, AudioControl {

    /**
     * Sentinel stored in pendingKey when no key press is waiting; update() compares against it.
     */
    static final int KEY_NONE = 1000;
    /**
     * Milliseconds each splash image stays on screen before update() moves on.
     */
    static final long TITLE_DISPLAY_MS = 2000;
    /**
     * Length of the popup opening animation; showPopup can backdate the start by this amount so
     * the popup appears already open.
     */
    private static final int POPUP_ANIM_MS = 500;
    /**
     * Duration in milliseconds of the closing-wipe transition.
     */
    static final int TRANS_DURATION = 500;

    /**
     * State values stored in SummerHot.state. drawSoftKeys relies on their order, since it skips
     * any state below ST_MENU.
     */
    static final byte ST_SPLASH = 0;
    static final byte ST_MENU = 1;
    static final byte ST_PLAYGAME = 2;

    /**
     * Interface sprite sheet and its cell rectangles. Both are set when the first splash page is
     * entered, and every sprite index in this class refers to them.
     */
    static SpriteSheet sprites;
    static Rect[] frames;
    SummerHot midlet;

    // text ids of the popup answer options
    static int[] optionTextIds = {-1, 10, 11, 12, 13, 14, -1, 15, 16, 17, 18, 19, -1, -1};
    /**
     * Index 0 is the left soft key and index 1 the right. A positive value draws that key's label
     * and lets handleKey accept the key; zero hides it and ignores the key.
     */
    static int[] softKeys = new int[2];

    /**
     * Screen sizes are fixed in the constructor and are not read from the canvas.
     */
    static short screenWidth;
    static short screenHeight;
    static short viewHeight;
    static short halfWidth;
    static short halfHeight;

    /**
     * Set by paint() once a frame is drawn (except while loading) and cleared by the loop before
     * it asks for the next repaint; the loop waits while it is false.
     */
    private boolean frameReady;
    /**
     * Guards paint() against drawing again while it is already drawing.
     */
    private boolean painting;
    static boolean keyDown;
    /**
     * Only the most recent press since the last loop step is kept; an earlier unprocessed press is
     * overwritten.
     */
    private int pendingKey;
    /**
     * Wall-clock time when the current splash page was shown.
     */
    static long stateStartTime = 0L;
    /**
     * Menu or pause screen. In play state a non-null overlay is drawn over the level and takes
     * every key.
     */
    MenuScreen overlay;
    /**
     * Set by hideNotify and cleared by showNotify; while set, computeElapsed moves elapsed wall
     * time into pausedTime.
     */
    static boolean paused = false;

    /**
     * computeElapsed keeps accumulatedTime close to now minus startTime minus pausedTime, so time
     * spent paused or stalled never reaches gameTime.
     */
    static long startTime;
    static long gameTime;
    static long pausedTime;
    static long accumulatedTime;

    boolean hideSoftKeys;
    Image logo;
    /**
     * Index into imageNames of the splash page on screen; it is incremented each time a splash
     * page is left.
     */
    static byte pageIndex;

    static String[] imageNames = {"logo_shamrock", "cover"};
    static String[] soundNames = {"menu", "mission", "lose", "win", "wrong", "coin"};

    static ReelGame reelGame;
    static RhythmScreen rhythmScreen;
    static RaceScreen raceScreen;
    static DanceScreen danceScreen;

    /**
     * Row of levels while playing the campaign, or 100 plus a type number when one mini-game is
     * played directly.
     */
    static byte levelIndex;
    /**
     * Becomes true when the transition wipe has fully covered the screen.
     */
    static boolean screenCovered;
    static boolean[] miniGamesUnlocked;
    static boolean[] picturesUnlocked;
    /**
     * Each row is a top-five list kept in descending order by saveScore; row 0 holds campaign
     * scores and row n holds direct mini-game type n.
     */
    static int[][] scores;

    /**
     * Off-screen image holding the fully drawn popup; null when no popup is open.
     */
    static Image popupImage = null;
    /**
     * -1 hides the header sprite above the popup; otherwise it sets how far that sprite overlaps
     * the popup's top.
     */
    static int popupOffsetY;
    static int popupTextTop;
    static int popupTextBottom;
    static String[] popupLines;
    /**
     * Index of the first visible wrapped line; it stays between 0 and popupScrollMax.
     */
    static byte popupScroll;
    static int popupScrollMax;
    static long popupStartTime;
    static int popupInset;
    /**
     * Indexes into optionTextIds for the two answer rows; popupOptionA of 0 means the popup has no
     * answer rows.
     */
    static int popupOptionA;
    static int popupOptionB;
    static boolean popupFirstSelected;
    static int popupArrowY;
    static boolean popupDone;
    static int popupHeight;
    static int popupFooter;
    /**
     * Loading-bar percentage; the bar is drawn only for values 1 to 100.
     */
    static int loadProgress;
    /**
     * True while startLevel runs; it makes paint() show the loading screen and keeps frames from
     * being marked ready.
     */
    static boolean loading;

    // {game type, level param, rules text offset, goal text offset, unlock flag}
    static int[][] levels = {
        {1, 0, 0, 0, 0},
        {3, 0, 1, 1, 0},
        {2, 0, 2, 2, 0},
        {4, 0, 3, 3, 21},
        {1, 1, 4, 4, 51},
        {3, 1, 5, 5, 0},
        {2, 1, 6, 6, 0},
        {4, 1, 7, 7, 22},
        {3, 2, 8, 8, 52},
        {2, 2, 9, 9, 0},
        {1, 2, 10, 10, 0},
        {4, 2, 11, 11, 23},
        {1, 3, 12, 12, 0},
        {2, 3, 13, 13, 53},
        {3, 3, 14, 14, 0},
        {4, 3, 15, 15, 24},
        {2, 4, 16, 16, 0},
        {3, 4, 17, 17, 54},
        {1, 4, 18, 18, 0},
        {4, 0, 19, 19, 0},
    };

    /**
     * Points earned in the current run; saveScore moves them into the score table and resets this
     * to 0.
     */
    static int pendingScore;
    /**
     * Set when addScore receives 0; checkLevelComplete then ends the run instead of moving on to
     * the next level.
     */
    static boolean levelLost;
    static boolean gameRunning;
    /**
     * Cached image of the bottom bar, built on the first drawBottomBar call.
     */
    static Image bottomBar;
    /**
     * Right end of the timer marker's track inside the bottom bar.
     */
    static int barLeftX;
    /**
     * Start of the wipe, measured on the gameTime plus pausedTime clock.
     */
    static long transitionStart;
    static boolean showTransition;

    /**
     * Uses full-screen mode and a hard-coded 240 by 320 screen; viewHeight is set to the full
     * height.
     */
    GameCanvas(SummerHot midlet1) {
        this.pendingKey = KEY_NONE;
        setFullScreenMode(true);
        this.midlet = midlet1;
        softKeys[0] = softKeys[1] = 0;
        screenWidth = 240;
        halfWidth = (short) (screenWidth >> 1);
        screenHeight = 320;
        halfHeight = (short) (screenHeight >> 1);
        viewHeight = screenHeight;
        // Game time is measured from construction, with no time yet paused or credited.
        startTime = System.currentTimeMillis();
        pausedTime = 0;
        accumulatedTime = 0;
        gameTime = 0;
    }

    /**
     * Creates the loop thread, makes this canvas the current displayable, then starts the loop.
     * The method is synchronized on the canvas.
     */
    public final synchronized void start() {
        SummerHot.thread = new Thread(this);
        SummerHot.display = Display.getDisplay(midlet);
        SummerHot.display.setCurrent(this);
        SummerHot.thread.start();
    }

    /**
     * Game loop. Each step runs at most once per painted frame, because it waits for paint() to
     * set frameReady.
     */
    public final void run() {
        try {
            // Enters the first splash page, which also loads the shared sprites and sounds; an
            // exception is printed and the loop still starts.
            setState(ST_SPLASH);
        } catch (Exception exception) {
            System.out.println("e: " + exception.getClass().toString() + " - " + exception.getMessage());
        }
        // Clearing frameReady before repaint() lets paint() draw the first frame and then wake the
        // wait below.
        frameReady = false;
        repaint();
        gameRunning = true;
        do {
            if (!SummerHot.running) {
                break;
            }
            // Returns 0 until more than 80 ms has built up, so game time moves forward in chunks.
            int timeElapsed = computeElapsed();
            if (frameReady) {
                gameTime += timeElapsed;
                accumulatedTime += timeElapsed;
                update();
                // Cleared before repaint() so paint() draws this step's result and the wait below
                // blocks until it has.
                frameReady = false;
                repaint();
            }
            // paint() sets frameReady and calls notifyAll on the same monitor, which ends this
            // wait.
            synchronized (this) {
                try {
                    while (!frameReady) {
                        wait();
                    }
                } catch (Exception exception2) {
                    // intentionally ignored
                }
            }
        } while (true);
        // Reached only after SummerHot.running turns false.
        try {
            midlet.destroyApp(false);
        } catch (Exception exception1) {
            // intentionally ignored
        }
    }

    /**
     * Turns OK into the left soft-key code -6 and CANCEL into the right soft-key code -7, so
     * commands follow the same path as key presses.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            keyPressed(-6);
        } else
        if (command.getCommandType() == Command.CANCEL) {
            keyPressed(-7);
        }
    }

    /**
     * Only records the press; the loop thread handles it in update(), so game state is changed on
     * one thread.
     */
    protected final void keyPressed(int i) {
        pendingKey = i;
        keyDown = true;
    }

    protected final void keyReleased(int i) {
        keyDown = false;
    }

    /**
     * Returns without drawing if it is re-entered, or if a frame is already ready and the loop has
     * not used it yet. While loading, it still draws so setLoadProgress can show the bar.
     */
    public final synchronized void paint(Graphics g) {
        if (painting || frameReady && !loading) {
            return;
        }
        painting = true;
        g.setClip(0, 0, screenWidth, viewHeight);
        // Reset each frame; only a level screen can ask for the soft keys to be hidden.
        hideSoftKeys = false;
        switch (SummerHot.state) {
        default:
            break;
        case ST_SPLASH:
            drawBackground(g);
            break;
        case ST_MENU:
            overlay.paint(g);
            break;
        case ST_PLAYGAME:
            if (loading) {
                drawLoadingScreen(g, loadProgress);
                break;
            }
            // The level screen's return value decides whether soft keys are hidden.
            hideSoftKeys = drawCurrentScreen(g);
            if (overlay != null) {
                overlay.paint(g);
            }
            break;
        }
        if (!hideSoftKeys) {
            drawSoftKeys(g);
        }
        // The wipe is drawn last so it covers everything else.
        if (showTransition) {
            drawTransition(g);
        }
        painting = false;
        // While loading, frameReady stays false, so later repaints from setLoadProgress still
        // draw.
        if (!loading) {
            frameReady = true;
        }
        // Wakes the loop waiting in run().
        notifyAll();
    }

    /**
     * Splash page: white background with the page image centred.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, viewHeight);
        if (logo != null) {
            g.drawImage(logo, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Sends drawing to the screen for the current level type (type 3 uses ReelGame's static
     * render) and passes back that screen's request to hide the soft keys.
     */
    private boolean drawCurrentScreen(Graphics g) {
        boolean flag = false;
        switch (getLevelType(levelIndex)) {
        default:
            break;
        case 1:
            flag = rhythmScreen.draw(g);
            break;
        case 2:
            flag = raceScreen.render(g);
            break;
        case 3:
            flag = ReelGame.render(g);
            break;
        case 4:
            flag = danceScreen.render(g);
            break;
        }
        if (overlay != null) {
            overlay.paint(g);
        }
        return flag;
    }

    /**
     * Draws each soft key whose softKeys entry is non-zero, and nothing before the menu or during
     * loading.
     */
    private void drawSoftKeys(Graphics g) {
        if (SummerHot.state < ST_MENU || loading) {
            return;
        }
        if (softKeys[0] > 0 || softKeys[1] > 0) {
            g.setClip(0, 0, screenWidth, viewHeight);
            for (int i = 0; i < 2; i++) {
                if (i == 0 && softKeys[0] == 0 || i == 1 && softKeys[1] == 0) {
                    continue;
                }
                // The left key uses sprite 13, placed 5 px from the left edge. The right key uses
                // sprite 91, right-aligned 5 px from the right edge: if frame 91 were 30 px wide,
                // x = 240 - 5 - 30 = 205. Both sit 2 px above the bottom of the view.
                int idx = i == 0 ? 13 : 91;
                int x = i == 0 ? 5 : screenWidth - 5 - frames[91].width;
                int y = viewHeight - 2 - frames[idx].height;
                AnimLibrary.drawSprite(g, sprites, idx, x, y);
            }
        }
    }

    private void update() {
        // The pending key is handled once and then cleared.
        if (pendingKey != KEY_NONE) {
            handleKey(pendingKey);
            pendingKey = KEY_NONE;
        }
        // When no key is held, lets the running game clear its held-key state.
        if (!keyDown) {
            releaseKeys();
        }
        switch (SummerHot.state) {
        default:
            break;
        case ST_SPLASH:
            // Math.abs also allows for a clock that moves backwards. With two imageNames, page 0
            // is followed by page 1 and then the menu: re-entering ST_SPLASH increments pageIndex
            // on exit and loads the next image on entry.
            if (Math.abs(System.currentTimeMillis() - stateStartTime) > TITLE_DISPLAY_MS) {
                if (pageIndex < imageNames.length - 1) {
                    setState(ST_SPLASH);
                } else {
                    setState(ST_MENU);
                }
            }
            break;
        case ST_MENU:
            overlay.update();
            break;
        case ST_PLAYGAME:
            checkLevelComplete();
            if (overlay != null) {
                overlay.update();
            }
            break;
        }
    }

    /**
     * Asks the current level screen whether it has finished, then decides where the run goes next.
     */
    private void checkLevelComplete() {
        boolean flag = false;
        switch (getLevelType(levelIndex)) {
        default:
            break;
        case 1:
            flag = rhythmScreen.update();
            break;
        case 2:
            flag = raceScreen.update(gameTime);
            break;
        case 3:
            flag = reelGame.update(gameTime);
            break;
        case 4:
            flag = danceScreen.update(gameTime);
            break;
        }
        if (!flag) {
            return;
        }
        // A direct mini-game saves to row levelIndex - 100; a lost level saves to row 0; a won
        // level starts the next row in place, returning before setState so the state stays
        // ST_PLAYGAME; after the last row the index wraps to 0 and the score is saved. Every path
        // except the next-level one ends in the menu.
        if (levelIndex > 100)
            saveScore(levelIndex - 100);
        else
        if (levelLost) {
            saveScore(0);
            levelLost = false;
        } else
        if (levelIndex + 1 < levels.length) {
            levelIndex++;
            startLevel(levelIndex);
            return;
        } else {
            levelIndex = 0;
            saveScore(0);
        }
        setState(ST_MENU);
    }

    /**
     * Does nothing when there are no points or the row index is negative. Otherwise it inserts
     * pendingScore into the descending row by swapping, carrying each displaced value down.
     * Example: [50,40,30,20,10] with 35 gives [50,40,35,30,20], and 10 drops off. Options are then
     * saved.
     */
    private void saveScore(int idx) {
        if (pendingScore == 0 || idx < 0) {
            return;
        }
        int t;
        for (int i = 0; i < 5; i++) {
            if (scores[idx][i] < pendingScore) {
                t = scores[idx][i];
                scores[idx][i] = pendingScore;
                pendingScore = t;
            }
        }
        pendingScore = 0;
        SummerHot.saveOptions();
    }

    /**
     * Runs the exit step of the current state, stores the new state, then runs the entry step of
     * the new one.
     */
    final void setState(byte newState) {
        screenCovered = false;
        switch (SummerHot.state) {
        default:
            break;
        // Leaving a splash page moves pageIndex on, so entering ST_SPLASH again loads the next
        // image.
        case ST_SPLASH:
            stateStartTime = 0;
            logo = null;
            pageIndex++;
            break;
        case ST_MENU:
            if (overlay != null) {
                overlay.reset();
                overlay = null;
                paused = false;
            }
            break;
        case ST_PLAYGAME:
            // stopLevel frees resources for the type given by levelIndex at the time of this call.
            stopLevel();
            break;
        }
        SummerHot.state = newState;
        switch (SummerHot.state) {
        default:
            break;
        case ST_SPLASH:
            stateStartTime = System.currentTimeMillis();
            logo = AnimLibrary.loadImage(imageNames[pageIndex]);
            // Only the first page loads the interface sheet and font, registers the sounds and
            // starts the shared animation. The sheet and font are fetched from the bank before
            // clearBanks is called.
            if (pageIndex == 0) {
                AnimLibrary.createBank("inter.obj");
                AnimLibrary.addSprite("inter.obj", "interf.png", AnimLibrary.loadBytes("/interf.png"));
                AnimLibrary.addSprite("inter.obj", "shrift1.png", AnimLibrary.loadBytes("/shrift1.png"));
                sprites = AnimLibrary.getSprite("inter.obj", "interf.png");
                frames = sprites.cells;
                AnimLibrary.fontSheet = AnimLibrary.getSprite("inter.obj", "shrift1.png");
                AnimLibrary.clearBanks();
                loadSounds();
                AnimLibrary.loadAnim("pre.anm2");
                AnimLibrary.startAnim("pre.anm2", gameTime);
            }
            break;
        case ST_MENU:
            if (overlay == null) {
                overlay = new MenuScreen(this);
            }
            overlay.setMode(MenuScreen.MODE_MENU);
            // When gameRunning is set, the menu opens with a popup that has two answer rows and a
            // left soft key, and it returns before the menu music plays.
            if (gameRunning) {
                showPopup(0, 0, null, AnimLibrary.getText(23), gameTime + pausedTime, false, true, 3, 4);
                setSoftKeys(2, 0);
                return;
            }
            SoundPlayer.play(0);
            break;
        case ST_PLAYGAME:
            logo = null;
            startLevel(levelIndex);
            break;
        }
    }

    /**
     * A levelIndex above 100 stores the type directly, for example 103 gives type 3.
     */
    private static int getLevelType(int levelIdx) {
        if (levelIdx > 100) {
            return levelIdx - 100;
        }
        return levels[levelIdx][0];
    }

    /**
     * Direct mini-games always use parameter 100.
     */
    private static int getLevelParam(int levelIdx) {
        if (levelIdx > 100) {
            return 100;
        }
        return levels[levelIdx][1];
    }

    /**
     * A direct mini-game picks one of three consecutive texts per type, starting at 56; for
     * example 102 gives 59, 60 or 61. A campaign level uses 36 plus its rules offset.
     */
    static int getRulesTextId() {
        int t;
        if (levelIndex > 100) {
            t = 56 + (levelIndex - 100 - 1) * 3 + AnimLibrary.randomInt(3);
            return t;
        }
        return 36 + levels[levelIndex][2];
    }

    /**
     * Builds the end-of-level message for points s. The first line is 108 on the last level; 92 or
     * 93 when a picture or mini-game is unlocked for the first time; otherwise 94. An unlock value
     * above 50 marks picture value - 50, and other non-zero values mark mini-game value - 21 (21
     * gives 0). Campaign totals add s to pendingScore. New unlocks are saved and sound 3 plays.
     */
    final String buildMessage(int s) {
        int msgId = 0;
        StringBuffer buffer;
        int t;
        if (levelIndex > 100) {
            buffer = new StringBuffer().append(AnimLibrary.getText(94))
                                       .append('\n')
                                       .append(AnimLibrary.getText(105));
            t = s;
        } else {
            if (levelIndex == levels.length - 1) {
                msgId = 108;
            }
            if (levels[levelIndex][4] == 0) {
                if (msgId == 0) {
                    msgId = 94;
                }
            } else
            if (levels[levelIndex][4] > 50) {
                if (msgId == 0) {
                    msgId = picturesUnlocked[levels[levelIndex][4] - 50] ? 94 : 92;
                }
                picturesUnlocked[levels[levelIndex][4] - 50] = true;
            } else {
                if (msgId == 0) {
                    msgId = miniGamesUnlocked[levels[levelIndex][4] - 20 - 1] ? 94 : 93;
                }
                miniGamesUnlocked[levels[levelIndex][4] - 20 - 1] = true;
            }
            buffer = new StringBuffer();
            buffer.append(AnimLibrary.getText(msgId))
                  .append('\n')
                  .append(AnimLibrary.getText(105))
                  .append(s).append(AnimLibrary.getText(106))
                  .append('\n')
                  .append(AnimLibrary.getText(107));
            t = pendingScore + s;
        }
        String message = buffer.append(t).append(AnimLibrary.getText(106)).toString();
        if (msgId == 92 || msgId == 93) {
            SummerHot.saveOptions();
        }
        SoundPlayer.play(3);
        return message;
    }

    /**
     * Direct mini-games use 95 plus type - 1; campaign levels use 72 plus their goal offset.
     */
    static int getGoalTextId() {
        int idx;
        if (levelIndex > 100) {
            idx = 95 + levelIndex - 100 - 1;
            return idx;
        }
        return 72 + levels[levelIndex][3];
    }

    /**
     * Runs on the loop thread. It creates and starts the screen for the level's type, saves
     * options, and keeps the loading screen up for at least three seconds.
     */
    private void startLevel(int i) {
        SoundPlayer.stop();
        long l = System.currentTimeMillis();
        // Makes paint() show the loading screen instead of a level that is not ready yet.
        loading = true;
        switch (getLevelType(i)) {
        default:
            break;
        case 1:
            rhythmScreen = new RhythmScreen(this);
            rhythmScreen.start(gameTime, getLevelParam(i));
            break;
        case 2:
            raceScreen = new RaceScreen(this);
            RaceScreen.startGame(gameTime, getLevelParam(i));
            break;
        case 3:
            reelGame = new ReelGame(this);
            ReelGame.init(gameTime, getLevelParam(i));
            break;
        case 4:
            danceScreen = new DanceScreen(this);
            danceScreen.startLevel(gameTime, getLevelParam(i));
            break;
        }
        SummerHot.saveOptions();
        // keep the loading screen up for at least three seconds
        if (Math.abs(System.currentTimeMillis() - l) < 3000L) {
            // Sleeps for the rest of the three seconds; for example, if setup took 1200 ms it
            // sleeps 1800 ms.
            l = 3000L - Math.abs(System.currentTimeMillis() - l);
            try {
                Thread.sleep(l);
            } catch (Exception exception1) {      }
        }
        // Rhythm levels open with an animated rules popup, capped at half the screen height, with
        // the header sprite shown.
        if (getLevelType(i) == 1) {
            showPopup(0, halfHeight, AnimLibrary.getText(29)
                                  ,AnimLibrary.getText(getRulesTextId()), gameTime,true,true,0,0);
        }
        loading = false;
        loadProgress = 100;
        screenCovered = false;
        SoundPlayer.play(1);
    }

    /**
     * Frees the current level type's screen; types 2 and 3 use static release methods.
     */
    private void stopLevel() {
        switch (getLevelType(levelIndex)) {
        default:
            break;
        case 1:
            rhythmScreen.reset();
            return;
        case 2:
            RaceScreen.releaseResources();
            return;
        case 3:
            ReelGame.release();
            return;
        case 4:
            danceScreen.unloadAssets();
            break;
        }
    }

    static void setSoftKeys(int i, int j) {
        softKeys[0] = i;
        softKeys[1] = j;
    }

    /**
     * In play state, passes a key release to the types that track held keys (2 and 4).
     */
    private void releaseKeys() {
        if (SummerHot.state != ST_PLAYGAME) {
            return;
        }
        switch (getLevelType(levelIndex)) {
        default:
            break;
        case 1:
            break;
        case 2:
            RaceScreen.clearInput();
            break;
        case 3:
            break;
        case 4:
            danceScreen.onKeyReleased();
            break;
        }
    }

    /**
     * Normalises the code with mapKey. '5' acts as the left soft key while an overlay is shown,
     * and soft keys with a hidden label are dropped. In play, an overlay takes the key before the
     * level does.
     */
    private void handleKey(int keyCode) {
        keyCode = mapKey(keyCode);
        if (keyCode == 53 && overlay != null) {
            keyCode = -6;
        }
        // soft keys only work while their label is shown
        if (keyCode == -7 && softKeys[1] <= 0 || keyCode == -6 && softKeys[0] <= 0) {
            return;
        }
        switch (SummerHot.state) {
        default:
            break;
        case ST_SPLASH:
            break;
        case ST_MENU:
            overlay.onKey(keyCode);
            break;
        case ST_PLAYGAME:
            if (overlay != null) {
                overlay.onKey(keyCode);
                return;
            }
            switch (getLevelType(levelIndex)) {
            default:
                break;
            case 1:
                rhythmScreen.onKey(keyCode);
                break;
            case 2:
                RaceScreen.onKey(keyCode);
                break;
            case 3:
                ReelGame.onKey(keyCode);
                break;
            case 4:
                danceScreen.onKey(keyCode);
                break;
            }
            break;
        }
    }

    /**
     * Keypad digits '0' to '9', '#', '*' and the two soft-key codes pass through unchanged. -11
     * becomes the right soft key. Other codes are turned into keypad digits through game actions,
     * so screens see one key scheme: UP becomes '2', LEFT '4', RIGHT '6', DOWN '8' and FIRE '5'.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42 || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            if (keyCode == -11) {
                return -7;
            }
            // An unmapped game action is returned as the action value. If getGameAction throws on
            // an unknown code, the catch leaves the original code.
            switch (keyCode = getGameAction(keyCode)) {
            case UP:
                keyCode = '2';
                break;
            case LEFT:
                keyCode = '4';
                break;
            case RIGHT:
                keyCode = '6';
                break;
            case DOWN:
                keyCode = '8';
                break;
            case FIRE:
                keyCode = '5';
                break;
            default:
                return keyCode;
            }
        } catch (Throwable throwable) {
            // unknown key codes are passed through unchanged
        }
        return keyCode;
    }

    /**
     * Compares wall time since start, less pausedTime, with time already credited. A gap of 80 ms
     * or less returns 0, so it keeps growing until a later call returns it whole (50 ms gives 0;
     * reaching 100 ms returns 100). While paused, or when the gap is over 1500 ms, the gap goes
     * into pausedTime instead; a long gap during play with no overlay or popup also opens the
     * pause menu.
     */
    private int computeElapsed() {
        int timeElapsed;
        if ((timeElapsed = (int) Math.abs(accumulatedTime - (System.currentTimeMillis() - startTime - pausedTime))) > 80) {
            if (paused) {
                pausedTime += timeElapsed;
            } else {
                if (timeElapsed > 1500) {
                    if (SummerHot.state == ST_PLAYGAME && overlay == null && popupImage == null) {
                        overlay = new MenuScreen(this);
                        overlay.setMode(MenuScreen.MODE_PAUSE);
                    }
                    pausedTime += timeElapsed;
                } else {
                    return timeElapsed;
                }
            }
        }
        return 0;
    }

    /**
     * Synchronized on the class, like pause(), so the flag changes from notify callbacks do not
     * interleave.
     */
    private static synchronized void resume() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Stops sound when pausing; resume does not restart it.
     */
    private static synchronized void pause() {
        if (!paused) {
            paused = true;
            SoundPlayer.stop();
        }
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * Sizes the player for every name and registers each as a resource path, in the order of
     * soundNames.
     */
    private static void loadSounds() {
        SoundPlayer.allocate(soundNames.length);
        for (int idx = 0; idx < soundNames.length; idx++) {
            SoundPlayer.addSound("/" + soundNames[idx], 0, 1);
        }
    }

    /**
     * Starts the wipe on the gameTime plus pausedTime clock, which drawTransition also reads.
     */
    static void startTransition() {
        screenCovered = false;
        showTransition = true;
        transitionStart = gameTime + pausedTime;
    }

    /**
     * Four bars close in from the edges. Speeds are pixels per 10000 ms, so each axis reaches the
     * centre in TRANS_DURATION: with halfWidth 120, k = 2400, and after 250 ms the side bars are
     * 60 px wide. Once the vertical bars meet, it draws an empty loading screen, sets
     * screenCovered and ends the wipe.
     */
    private void drawTransition(Graphics g) {
        g.setColor(0x275169);
        int x = interpolate(gameTime + pausedTime, transitionStart, 0, halfWidth, halfWidth * 10000 / TRANS_DURATION);
        g.fillRect(0, 0, x, screenHeight);
        g.fillRect(screenWidth - x, 0, x, screenHeight);
        int y = interpolate(gameTime + pausedTime, transitionStart, 0, halfHeight, halfHeight * 10000 / TRANS_DURATION);
        g.fillRect(0, 0, screenWidth, y);
        g.fillRect(0, screenHeight - y, screenWidth, y);
        if (y == halfHeight) {
            loadProgress = 0;
            drawLoadingScreen(g, loadProgress);
            screenCovered = true;
            showTransition = false;
        }
    }

    /**
     * Repaints and waits for the paint to finish, so the bar updates even while the loop thread is
     * inside startLevel.
     */
    final void setLoadProgress(int i) {
        loadProgress = i;
        repaint();
        serviceRepaints();
    }

    /**
     * Fills the screen, tiles a header strip across the top and frames the rest. The frame extends
     * 20 px past each side, so its side edges are skipped. Progress 1 to 100 adds a bar at y = 320
     * - 50 = 270, 200 px wide, filled by width*progress/100 (50 gives 100 px), with a centred
     * label above it.
     */
    private static void drawLoadingScreen(Graphics g, int progress) {
        g.setColor(0x275169);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = 0;
        AnimLibrary.drawSprite(g, sprites, 36, x, 0);
        x += frames[36].width;
        AnimLibrary.drawSprite(g, sprites, 17, x, 0);
        x += frames[17].width;
        for (; x < screenWidth; ) {
            AnimLibrary.drawSprite(g, sprites, 15, x, 0);
            x += frames[15].width;
        }
        int y = frames[36].height;
        drawFrameBorder(g, -20, y, screenWidth + 40, screenHeight - y - 20);
        if (progress <= 0 || progress > 100) {
            return;
        }
        int width = screenWidth - 40;
        int height = screenHeight - 20 - 20 - 10;

        g.setColor(0xAEDEE2);
        g.fillRect(20, height, width * progress / 100, 20);

        drawFrameBorder(g, 20, height, width, 20);
        String s = AnimLibrary.getText(22);
        AnimLibrary.drawText(g, halfWidth - AnimLibrary.stringWidth(s, 0) / 2,
        height - (AnimLibrary.lineHeights[0] + 4), s, 0);
    }

    /**
     * Moves from i toward j at k units per 10000 ms of the elapsed time l - l1, stopping at j.
     * Before the start it returns i. Example: i=0, j=120, k=2400; after 250 ms t=60, giving 60;
     * after 600 ms t=144, which is clamped to 120.
     */
    static int interpolate(long l, long l1, int i, int j, int k) {
        int result = i;
        int intervalTime = (int) (l - l1);

        if (intervalTime < 0) {
            return i;
        }
        int t = k * intervalTime / 10000;
        if (t > 0) result = t >= Math.abs(j - i) ? j : i + (j > i ? 1 : -1) * t;
        return result;
    }

    /**
     * Tiles edge sprites around the rectangle, then draws the corners. Drawing is clipped to the
     * rectangle's rows that are inside the current clip: top = max(_y, clipY), and the height is
     * cut at whichever bottom comes first. Example: clip 0..320 and a rectangle at y=50 with h=100
     * give top 50 and height 100. Left or right pieces are skipped when they fall off screen, and
     * the caller's clip is restored.
     */
    static void drawFrameBorder(Graphics g, int _x, int _y, int _width, int _height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int top = (_y < clipY) ? clipY : _y;
        int dy = clipY + clipHeight - top;
        if (top + dy > _y + _height) {
            dy = _y + _height - top;
        }
        g.setClip(_x, top, _width, dy);
        AnimLibrary.clipRect(_x, top, _width, dy);
        for (int x = _x; x < _x + _width; ) {
            AnimLibrary.drawSpriteClipped(g, sprites, 26, x, _y, _x, top, _width, dy);
            AnimLibrary.drawSpriteClipped(g, sprites, 30, x, _y + _height - frames[30].height, _x, top, _width, dy);
            x += frames[26].width;
        }
        for (int y = _y; y < _y + _height; ) {
            if (_x >= 0)
                AnimLibrary.drawSpriteClipped(g, sprites, 32, _x, y, _x, top, _width, dy);
            if (_x + _width - frames[28].width < screenWidth)
                AnimLibrary.drawSpriteClipped(g, sprites, 28, _x + _width - frames[28].width, y, _x, top, _width, dy);
            y += frames[32].height;
        }
        if (_x >= 0)
            AnimLibrary.drawSpriteClipped(g, sprites, 25, _x, _y, _x, top, _width, dy);
        if (_x >= 0)
            AnimLibrary.drawSpriteClipped(g, sprites, 31, _x, _y + _height - frames[31].height, _x, top, _width, dy);
        if (_x + _width - frames[27].width < screenWidth)
            AnimLibrary.drawSpriteClipped(g, sprites, 27, _x + _width - frames[27].width, _y, _x, top, _width, dy);
        if (_x + _width - frames[27].width < screenWidth)
            AnimLibrary.drawSpriteClipped(g, sprites, 29, _x + _width - frames[29].width, _y + _height - frames[29].height, _x, top, _width, dy);
        AnimLibrary.resetClip();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the prebuilt popup centred on cx,cy. For the first POPUP_ANIM_MS it grows from 5 by 5,
     * clipping the image to the growing rectangle and framing it. Once fully open it adds the
     * header sprite and answer rows, and returns true.
     */
    static boolean drawPopup(Graphics g, int cx, int cy, long l) {
        int w = popupImage.getWidth();
        int h = popupImage.getHeight();
        int x = cx - w / 2;
        int y = cy - h / 2;
        boolean dialogAppeared = true;
        int k = 0;
        if (popupOffsetY != 0)
            k = frames[33].height - popupOffsetY;
        if (l - popupStartTime < POPUP_ANIM_MS) {
            popupDone = false;
            g.setColor(0x275169);
            w = interpolate(l, popupStartTime, 5, w, w * 10000 / POPUP_ANIM_MS);
            h = interpolate(l, popupStartTime, 5, h, h * 10000 / POPUP_ANIM_MS);
            x = cx - w / 2;
            y = cy - h / 2;
            dialogAppeared = false;
        } else {
            popupDone = true;
        }
        g.setClip(x, y, w, h);
        g.drawImage(popupImage, cx - popupImage.getWidth() / 2, cy - popupImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (popupOffsetY != -1 && dialogAppeared) {
            AnimLibrary.drawSprite(g, sprites, 33, x + popupInset, y - k);
        }
        if (!dialogAppeared) {
            drawFrameBorder(g, x, y, w, h);
        }
        if (popupOptionA != 0 && dialogAppeared) {
            // The two answer rows are 24 px high and start 2 px below the text area; the selected
            // row gets the menu highlight behind its text.
            int y1 = y + popupTextBottom + 2;
            MenuScreen.updateStreaks();
            for (int i = 0; i < 2; i++) {
                if (popupFirstSelected && i == 0 || !popupFirstSelected && i == 1) {
                    MenuScreen.drawBackground(g, y1, 24, 0, viewHeight);
                }
                String s3 = AnimLibrary.getText(optionTextIds[i == 0 ? popupOptionA : popupOptionB]);
                int w1 = AnimLibrary.stringWidth(s3, 0);
                int h1 = (24 - AnimLibrary.lineHeights[0]) >> 1;
                AnimLibrary.drawText(g, halfWidth - w1 / 2, y1 + h1, s3, 0);
                y1 += 24;
            }
        }
        return dialogAppeared;
    }

    /**
     * Ignores a scroll that would leave the range 0 to popupScrollMax. Otherwise it clears the
     * text area inside the popup image and redraws the lines from the new first line.
     */
    static void scrollPopup(int delta) {
        if (popupImage == null || popupLines == null || (popupScrollMax < popupScroll + delta) || (popupScroll + delta < 0)) {
            return;
        }
        Graphics g = popupImage.getGraphics();
        popupScroll += delta;
        popupScroll = (byte) AnimLibrary.clampInt(popupScroll, 0, popupScrollMax);
        g.setColor(0x275169);
        int py1 = frames[26].height;
        int w = popupImage.getWidth();

        g.fillRect(py1, popupTextTop, w - (py1 << 1), popupTextBottom - popupTextTop);
        int deltaY = (w - (20 - sprites.cells[93].width - 2)) / 2;
        AnimLibrary.drawTextLines(g, popupLines, deltaY, popupTextTop, popupTextBottom - popupTextTop, 0, popupScroll, true);
        if (popupScrollMax > 0) {
            g.setColor(0x275169);
            int yd = frames[80].height + 4;
            g.fillRect(10, popupImage.getHeight() - frames[26].height - yd, popupImage.getWidth() - 20, yd);

            // Arrow "22" shows when lines lie above and arrow "21" when lines lie below; when both
            // show, each moves half an arrow width plus 2 px off centre.
            boolean flag = popupScroll > 0;
            boolean t = popupScroll < popupScrollMax;
            int l = flag && t ? frames[80].width / 2 + 2 : 0;
            if (flag) {
               AnimLibrary.drawAnim(g, "22", "pre.anm2", w / 2 - l, popupArrowY, gameTime, gameTime, false);
            }
            if (t) {
               AnimLibrary.drawAnim(g, "21", "pre.anm2", w / 2 + l, popupArrowY, gameTime, gameTime, false);
            }
        }
    }

    /**
     * Parameters: sh2 is the minimum height, sh1 the height cap (0 means screen height), s1 the
     * title, s2 the body, flag shows the header sprite, flag1 animates the opening, and f1 and f2
     * are the answer options. The total height is wrapped body + 4, plus the title band, footer
     * and 52 px for answers, clamped between min(sh2, cap) and the cap.
     */
    static void showPopup(int sh2, int sh1, String s1, String s2, long l, boolean flag, boolean flag1, int f1, int f2) {
        clearPopup();
        popupStartTime = flag1 ? l : l - POPUP_ANIM_MS;
        popupFirstSelected = true;
        int sw = screenWidth;
        popupLines = s2 == null ? null : AnimLibrary.wrapText(s2, (byte) 0, sw - 20);
        int scrH = s2 == null ? 0 : popupLines.length * AnimLibrary.lineHeights[0] + 4;
        int curH = sh1 == 0 ? (int) screenHeight : sh1;
        int minH = (sh2 < curH) ? sh2 : curH;
        int topH = AnimLibrary.lineHeights[0] + 2 * (2 + frames[26].height);
        // Without a title, the top band is only the border height.
        if (s1 == null || s1.length() == 0) {
            topH = frames[26].height;
        }
        popupFooter = frames[80].height + 2 * (2 + frames[26].height);
        int h2 = scrH + topH + popupFooter;
        popupOptionA = f1;
        popupOptionB = f2;
        int dlgHeight = 0;
        if (f1 != 0) {
            dlgHeight = 52;
            h2 += 52;
            MenuScreen.initBands();
        }
        // When the content fits under the cap, the footer shrinks to a plain border because no
        // scroll arrows are needed.
        if (h2 < curH) {
            popupFooter = frames[26].height;
        }

        int h = AnimLibrary.clampInt(h2, minH, curH);
        popupImage = null;
        popupHeight = h;
        popupImage = AnimLibrary.createImage(sw, h);
        Graphics g = popupImage.getGraphics();
        g.setColor(0x275169);
        g.fillRect(0, 0, sw, h);
        popupTextTop = topH;
        if (flag) {
            popupOffsetY = popupTextTop >> 1;
            popupInset = sw * 5 / 100;
        } else {
            popupOffsetY = -1;
            popupInset = 0;
        }
        popupTextTop += 2;
        popupTextBottom = h - dlgHeight - popupFooter - 2;
        g.setClip(0, 0, sw, h);
        drawFrameBorder(g, -10, 0, sw + 20, topH);
        drawFrameBorder(g, -10, h - popupFooter, sw + 20, popupFooter);
        if (s1 != null) {
            AnimLibrary.drawText(g, (sw - AnimLibrary.stringWidth(s1, 0)) >> 1, frames[26].height + ((frames[72].height - AnimLibrary.lineHeights[0]) >> 1), s1, 0);
        }
        if (s2 == null) {
            return;
        }
        int j1 = popupTextTop;
        int k1 = scrH > (popupTextBottom - popupTextTop) ? (20 - frames[93].width - 2) / 2 : 0;
        int sw2 = sw / 2 - k1;
        // A body that fits is centred vertically in the text area.
        if (scrH < (popupTextBottom - popupTextTop)) {
            j1 += (popupTextBottom - popupTextTop - scrH) >> 1;
        }
        popupScroll = 0;
        // drawTextLines returns how many lines fit, so popupScrollMax is the number of lines left
        // below; for example, 10 lines with 6 drawn gives 4.
        popupScrollMax = popupLines.length - AnimLibrary.drawTextLines(g, popupLines, sw2, j1, popupTextBottom - popupTextTop, 0, popupScroll, true);
        popupArrowY = h - popupFooter + 2 + frames[26].height + frames[80].height / 2;
        if (popupScrollMax > 0) {
            AnimLibrary.drawAnim(g, "21", "pre.anm2", sw / 2, popupArrowY, gameTime, gameTime, false);
        }
    }

    /**
     * Drops the popup image and resets text and scroll state, so the next showPopup starts from
     * zero.
     */
    static void clearPopup() {
        popupImage = null;
        popupLines = null;
        popupTextBottom = 0;
        popupTextTop = 0;
        popupOffsetY = 0;
        popupScroll = 0;
        popupScrollMax = 0;
        popupStartTime = 0;
        popupDone = false;
    }

    /**
     * On the first call it builds the 35 px bar image right to left from sprites and caches it;
     * each call then blits it to the screen bottom. With clear set, a marker moves along the track
     * over tt ms from gt, and the remaining time is drawn right-aligned as m:ss.
     */
    static void drawBottomBar(Graphics g, long gt, long tt, boolean clear) {
        boolean flag = false;
        if (bottomBar == null) {
            bottomBar = Image.createImage(screenWidth, 35);
            flag = true;
        }
        // The first call draws into the new image; later calls never redraw it.
        Graphics g2 = flag ? bottomBar.getGraphics() : g;
        if (flag) {
            int x = screenWidth - frames[18].width;
            int yOffset = 35 - (35 + frames[21].height >> 1);
            AnimLibrary.drawSprite(g2, sprites, 18, x, 0);
            for (byte i = 0; i < 3; i++) {
                x -= frames[15].width;
                AnimLibrary.drawSprite(g2, sprites, 15, x, 0);
            }

            barLeftX = x - frames[22].width;
            x = x - frames[17].width;
            AnimLibrary.drawSprite(g2, sprites, 17, x, 0);
            AnimLibrary.drawSprite(g2, sprites, 22, barLeftX, yOffset);
            AnimLibrary.drawSprite(g2, sprites, 21, x, yOffset);
            for (int i = frames[16].width; i < x; ) {
                AnimLibrary.drawSprite(g2, sprites, 15, i, 0);
                AnimLibrary.drawSprite(g2, sprites, i == frames[16].width ? 19 : 20, i == frames[16].width ? i + frames[15].width - frames[19].width : i, yOffset);
                i += frames[15].width;
            }
            AnimLibrary.drawSprite(g2, sprites, 16, 0, 0);
        }
        g.drawImage(bottomBar, 0, screenHeight - 35, Graphics.TOP | Graphics.LEFT);
        if (!clear)
            return;
        int y1 = screenHeight - 17;
        int xa = frames[16].width + frames[15].width;
        int span = barLeftX - xa;
        xa = interpolate(gameTime, gt, xa, barLeftX, (int) (span * 10000 / tt));
        AnimLibrary.drawSprite(g, sprites, 24, xa, y1 - frames[24].height / 2);
        // digit sprites: 1..9 at their own index, 0 at index 10
        int k = (int) ((tt + gt - gameTime) / 1000L);
        int d = k % 60 % 10;
        d = d > 0 ? d : 10;
        xa = screenWidth - 5 - frames[d].width;
        AnimLibrary.drawSprite(g, sprites, d, xa, y1 - frames[d].height / 2);
        d = k % 60 / 10;
        d = d > 0 ? d : 10;
        xa = xa - frames[d].width;
        AnimLibrary.drawSprite(g, sprites, d, xa, y1 - frames[d].height / 2);
        xa -= frames[11].width;
        AnimLibrary.drawSprite(g, sprites, 11, xa, y1 - frames[11].height / 2);
        d = k / 60;
        d = d > 0 ? d : 10;
        xa = xa - frames[d].width;
        AnimLibrary.drawSprite(g, sprites, d, xa, y1 - frames[d].height / 2);
    }

    /**
     * A score of 0 marks the level as lost instead of adding points.
     */
    static void addScore(int scores) {
        if (scores == 0) {
            levelLost = true;
            return;
        }
        pendingScore += scores;
    }
}
