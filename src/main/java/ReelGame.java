/*
 * Runs a timed catch game on three horizontal lanes of symbols that scroll left. The player moves
 * a catcher between lanes to collect goal symbols and avoid the others. All state is static.
 * setState steps through a screen sequence (rules popup, goal popup, intro animation, play, result
 * popup, exit transition), doing each state's exit work in updateState before the next state's
 * entry work, while update, render and onKey dispatch on states[0]. init must run before the other
 * methods, since it loads the assets and derives the layout sizes; release frees them and nulls
 * the arrays. During play, update scrolls reelData, spawns symbols and triggers catches, each
 * caught symbol flies to a slot, and onSymbolHit then counts a goal or takes a life; the round
 * ends when every goal count is full, lives run out or the timer expires.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReelGame implements AudioControl
{

    /**
     * Stores the canvas in the static host, so every instance shares the one passed last; init and
     * the result popup call it.
     */
    public ReelGame(GameCanvas gamecanvas)
    {
        host = gamecanvas;
    }

    /**
     * Switches one state category to sub. updateState first runs exit work for the current state
     * and for every higher category, then the entry work for sub runs, then sub and its start time
     * are recorded. Does nothing once release has nulled states.
     */
    private static void setState(int category, int sub)
    {
        if(states == null)
            return;
        updateState(category);
        switch(category)
        {
        case 0: // '\0'
            switch(sub)
            {
            case 1: // '\001'
                showResult = false;
                GameCanvas.showPopup(0, getMaxPopupHeight(), AnimLibrary.getText(29), AnimLibrary.getText(GameCanvas.getRulesTextId()), now, true, true, 0, 0);
                break;

            // Clears showIntro before starting the intro animation; render sets it from drawAnim's
            // result, and update starts play once it is true.
            case 3: // '\003'
                showIntro = false;
                AnimLibrary.startAnim("10", "pre.anm2", now);
                break;

            case 4: // '\004'
                // Entering play resets the round: score 0, three lives, no goal lane picked yet,
                // no flight under way and the scroll back at 0.
                score = 0;
                allDone = false;
                active = true;
                started = false;
                lives = 3;
                lastPick = -1;
                lastPressTime = 0L;
                moving = false;
                // Three lanes of reelRows cells each, stored lane after lane; every cell starts at
                // 0, which marks an empty cell.
                reelData = new byte[reelRows * 3];
                scrollBase = 0;
                scrollPos = 0;
                AnimLibrary.startMovie("myv", now);
                break;

            case 5: // '\005'
                showResult = false;
                // allDone means every goal count reached its maximum: the popup then shows the
                // final score message. Otherwise it shows a two-option prompt whose choice onKey
                // reads from popupFirstSelected.
                if(allDone)
                {
                    GameCanvas.setSoftKeys(2, 0);
                    GameCanvas.showPopup(0, 0, "", host.buildMessage(score), now, false, true, 0, 0);
                } else
                {
                    GameCanvas.setSoftKeys(3, 4);
                    GameCanvas.showPopup(0, 0, "", AnimLibrary.getText(35), now, false, true, 3, 4);
                    SoundPlayer.play(2);
                }
                break;

            case 2: // '\002'
                GameCanvas.setSoftKeys(2, 0);
                // The stage's goals are loaded before the popup opens, because render draws the
                // goal line inside this popup from bonusIds and bonusMax.
                loadLevel(stage);
                // k sums a text line height, the heights of frames 26 and 80 with their margins,
                // two icon heights and 2 pixels; the same value is passed as both size arguments.
                int k = AnimLibrary.lineHeights[0] + 2 * (2 + GameCanvas.frames[26].height);
                k += GameCanvas.frames[80].height + 2 * (2 + GameCanvas.frames[26].height);
                k += 2 * cellH;
                k += 2;
                showResult = false;
                GameCanvas.showPopup(k, k, AnimLibrary.getText(26), "", now, false, true, 0, 0);
                gridY = 0;
                // Centres the goal slots: the total width is slotW per goal plus a gap of cell
                // 36's height between goals, and (240 - width) >> 1 gives the left edge. For
                // example, two 50-pixel slots with a 10-pixel gap give 110, so gridX is 65.
                gridX = slotW * bonusIds.length + (bonusIds.length - 1) * sprites.cells[36].height;
                gridX = 240 - gridX >> 1;
                break;

            // Exit transition: update waits for the canvas to report the screen covered, then adds
            // the score and releases everything.
            case 6: // '\006'
                GameCanvas.startTransition();
                break;
            }
            break;
        }
        // Recorded only after the entry work, so entry code still sees the previous sub-state in
        // states[category].
        states[category] = sub;
        stateTimes[category] = now;
    }

    /**
     * Height left for the rules popup after two frame-33 bars and 2 pixels are taken from the
     * 320-pixel screen height.
     */
    private static int getMaxPopupHeight()
    {
        return 320 - 2 * GameCanvas.frames[33].height - 2;
    }

    /**
     * Sets the scroll speed, time limit, goal ids with their target counts (bonusIds, bonusMax and
     * a zeroed bonusCount) and the ids that cost a life (normalIds) for stages 0..5. Each case
     * rebuilds the arrays at its own size. Any other level keeps two goal ids of 0 with targets of
     * 0 and leaves normalIds as it was.
     */
    private static void loadLevel(int level)
    {
        bonusIds = new int[2];
        bonusCount = new int[bonusIds.length];
        bonusMax = new int[bonusIds.length];
        switch(level)
        {
        case 0: // '\0'
            // Speed is in pixels per second: update multiplies it by elapsed milliseconds and
            // divides by 1000.
            speed = AnimLibrary.percentOf(240, 22);
            levelSeconds = 45;
            bonusIds = new int[1];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 3;
            bonusMax[0] = 20;
            normalIds = new int[1];
            normalIds[0] = 2;
            break;

        case 1: // '\001'
            speed = AnimLibrary.percentOf(240, 26);
            levelSeconds = 50;
            bonusIds = new int[1];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 1;
            bonusMax[0] = 30;
            normalIds = new int[2];
            normalIds[0] = 3;
            normalIds[1] = 5;
            break;

        case 2: // '\002'
            speed = AnimLibrary.percentOf(240, 30);
            levelSeconds = 55;
            bonusIds = new int[2];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 1;
            bonusMax[0] = 15;
            bonusIds[1] = 2;
            bonusMax[1] = 15;
            normalIds = new int[2];
            normalIds[0] = 3;
            normalIds[1] = 4;
            break;

        case 3: // '\003'
            speed = AnimLibrary.percentOf(240, 33);
            levelSeconds = 65;
            bonusIds = new int[2];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 4;
            bonusMax[0] = 20;
            bonusIds[1] = 5;
            bonusMax[1] = 20;
            normalIds = new int[3];
            normalIds[0] = 2;
            normalIds[1] = 1;
            normalIds[2] = 3;
            break;

        case 4: // '\004'
            speed = AnimLibrary.percentOf(240, 35);
            levelSeconds = 75;
            bonusIds = new int[2];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 3;
            bonusMax[0] = 30;
            bonusIds[1] = 1;
            bonusMax[1] = 30;
            normalIds = new int[3];
            normalIds[0] = 2;
            normalIds[1] = 4;
            normalIds[2] = 5;
            break;

        // Stage 5, which init uses for level 100, picks two goal ids and three normal ids at
        // random. Each loop retries until its id differs from every id already chosen, so all five
        // ids end up distinct, and the loops finish only if randomInt(5) can yield five different
        // values.
        case 5: // '\005'
            speed = AnimLibrary.percentOf(240, 35);
            levelSeconds = 75;
            bonusIds = new int[2];
            bonusCount = new int[bonusIds.length];
            bonusMax = new int[bonusIds.length];
            bonusIds[0] = 1 + AnimLibrary.randomInt(5);
            bonusMax[0] = 30;
            do
                bonusIds[1] = 1 + AnimLibrary.randomInt(5);
            while(bonusIds[1] == bonusIds[0]);
            bonusMax[1] = 30;
            normalIds = new int[3];
            do
                normalIds[0] = 1 + AnimLibrary.randomInt(5);
            while(containsBonus(normalIds[0]));
            do
                normalIds[1] = 1 + AnimLibrary.randomInt(5);
            while(containsBonus(normalIds[1]) || normalIds[1] == normalIds[0]);
            do
                normalIds[2] = 1 + AnimLibrary.randomInt(5);
            while(containsBonus(normalIds[2]) || normalIds[2] == normalIds[1] || normalIds[2] == normalIds[0]);
            break;
        }
    }

    /**
     * Runs the exit work of a category's current state, after first recursing into every higher
     * category from the last index down. Only category 0 has exit work, and each visited category
     * ends with its time set to -1.
     */
    private static void updateState(int category)
    {
        for(int j = states.length - 1; j > category; j--)
            updateState(j);

        switch(category)
        {
        case 0: // '\0'
            switch(states[0])
            {
            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
                GameCanvas.clearPopup();
                stateTimes[category] = -1L;
                break;

            case 4: // '\004'
                int k;
                // Leaving play fixes the score. On a win, the time left becomes the distance the
                // reel would still scroll, then whole columns, each worth 10 points ((20 * k) >>
                // 1). For example, 15000 ms left at speed 50 with colStep 40 gives 750 pixels, 18
                // columns and 180 extra points. Any other exit from play sets the score to 0.
                if(allDone)
                {
                    k = (int)((levelSeconds * 1000 - now + startTime) * speed / 1000L);
                    k = k / colStep;
                    k = score + (20 * k >> 1);
                } else
                {
                    k = 0;
                }
                score = k;
                stateTimes[category] = -1L;
                break;

            default:
                stateTimes[category] = -1L;
                break;
            }
            break;
        }
        stateTimes[category] = -1L;
    }

    /**
     * Loads the bank, sprite sheet, movie and animations, reporting progress in steps of 20. It
     * then derives every layout size from sprite cell sizes, prerenders the tiled background and
     * opens the rules popup. Level 100 is played as stage 5. This must run before update, render
     * or onKey, which read the arrays made here.
     */
    static void init(long time, int level)
    {
        stage = level != 100 ? level : 5;
        AnimLibrary.createBank("gfx.obj");
        host.setLoadProgress(20);
        AnimLibrary.loadSheet("gfx.obj", "ingame.png", AnimLibrary.readSheetInfo("ingame.png"));
        host.setLoadProgress(40);
        AnimLibrary.loadMovie("actor.mov2");
        AnimLibrary.createMovie("myv");
        host.setLoadProgress(60);
        // Both tables are indexed by symbol id minus 1: iconIdx gives the reel icon cell, and
        // iconIdx2 the icon drawn inside a goal slot.
        iconIdx = new int[5];
        iconIdx2 = new int[5];
        // Three flight frames per symbol, found at 3 * (id - 1) + frame; render picks the frame
        // from how far the flight has gone vertically.
        cellIdx = new int[3 * iconIdx.length];
        iconIdx[1] = 1;
        iconIdx2[1] = 25;
        iconIdx[0] = 2;
        iconIdx2[0] = 26;
        iconIdx[2] = 3;
        iconIdx2[2] = 27;
        iconIdx[3] = 4;
        iconIdx2[3] = 24;
        iconIdx[4] = 5;
        iconIdx2[4] = 28;
        cellIdx[3] = 1;
        cellIdx[0] = 2;
        cellIdx[6] = 3;
        cellIdx[9] = 4;
        cellIdx[12] = 5;
        cellIdx[4] = 43;
        cellIdx[1] = 44;
        cellIdx[7] = 45;
        cellIdx[10] = 46;
        cellIdx[13] = 47;
        cellIdx[5] = 48;
        cellIdx[2] = 49;
        cellIdx[8] = 50;
        cellIdx[11] = 51;
        cellIdx[14] = 52;
        sprites = AnimLibrary.getSprite("gfx.obj", "ingame.png");
        Rect arect[] = sprites.cells;
        states = new int[3];
        stateTimes = new long[states.length];
        // Half the width and height of symbol 2's three flight frames (cellIdx 3..5). These serve
        // as the centring offset for every symbol's frame of the same index.
        iconOffsets = new int[6];
        iconOffsets[0] = arect[cellIdx[3]].width >> 1;
        iconOffsets[1] = arect[cellIdx[3]].height >> 1;
        iconOffsets[2] = arect[cellIdx[4]].width >> 1;
        iconOffsets[3] = arect[cellIdx[4]].height >> 1;
        iconOffsets[4] = arect[cellIdx[5]].width >> 1;
        iconOffsets[5] = arect[cellIdx[5]].height >> 1;
        AnimLibrary.loadAnim("dop_anim.anm2");
        host.setLoadProgress(80);
        // Lane height is the background tile height, and halfRow is the offset of a lane's centre;
        // catcher positions are always lane centres.
        columnOffset = arect[8].height;
        halfRow = columnOffset >> 1;
        // The play area spans the full 240-pixel width and three lanes, ending at y 285.
        column = new Rect(0, 285 - 3 * columnOffset, 240, 3 * columnOffset);
        cellW = arect[iconIdx[0]].width;
        cellH = arect[iconIdx[0]].height;
        halfW = cellW >> 1;
        halfH = cellH >> 1;
        textH = arect[36].height;
        active = false;
        // rowH is the catch zone width measured from column.x. The catcher is drawn at column.x +
        // rowH, and symbols are caught while inside this zone.
        rowH = AnimLibrary.percentOf(column.width, 10);
        // The catcher starts centred on the top lane with no move pending, because target and
        // current row are equal.
        int j = halfRow;
        curRow = j;
        targetRow = j;
        targetRowFrom = j;
        now = time;
        moveStartRow = time;
        slotY = 1;
        slotX = 1;
        iconW = arect[iconIdx2[0]].width;
        iconH = arect[iconIdx2[0]].height;
        slotW = arect[23].width;
        slotH = arect[23].height;
        // Symbols sit two icon widths apart. visibleReels rounds the column width up to whole
        // steps, and reelRows adds one so a new cell is ready at the right edge. For example,
        // cellW 20 gives colStep 40, 6 visible cells and 7 per lane.
        colStep = 2 * cellW;
        visibleReels = column.width / colStep + (column.width % colStep != 0 ? 1 : 0);
        reelRows = visibleReels + 1;
        background = null;
        // Built and tiled once here; render draws this image every frame instead of redrawing the
        // tiles.
        background = AnimLibrary.createImage(240, column.height);
        Graphics g = background.getGraphics();
        g.setColor(0x32303d);
        g.fillRect(0, 0, background.getWidth(), background.getHeight());
        drawTiles(g, 0, 0, background.getWidth(), background.getHeight(), sprites);
        now = time;
        // now is set before setState so the popup and the recorded state time use the load time.
        setState(0, 1);
        host.setLoadProgress(100);
    }

    /**
     * Repeats cell 8 across the area in steps of its size; drawSpriteClipped is given the area
     * bounds, so edge tiles are cut at its border.
     */
    private static void drawTiles(Graphics g, int x, int y, int width, int height, SpriteSheet sheet)
    {
        for(int tx = x; tx < x + width; tx += sheet.cells[8].width)
            for(int ty = y; ty < y + height; ty += sheet.cells[8].height)
                AnimLibrary.drawSpriteClipped(g, sheet, 8, tx, ty, x, y, width, height);

    }

    /**
     * Advances one frame at the given time. Returns true only when the exit transition has covered
     * the screen; at that point the score is handed to the canvas and everything is released.
     */
    final boolean update(long time)
    {
        boolean done = false;
        now = time;
        switch(states[0])
        {
        case 6: // '\006'
            if(GameCanvas.screenCovered)
            {
                GameCanvas.addScore(score);
                done = true;
            }
            break;

        case 3: // '\003'
            if(showIntro)
                setState(0, 4);
            break;

        case 2: // '\002'
            break;

        case 4: // '\004'
            // onSymbolHit clears active when goals or lives end the round, and this moves play on
            // to the result popup.
            if(!active)
            {
                setState(0, 5);
                break;
            }
            // The round clock starts on the first play frame rather than on entering state 4,
            // together with the catcher animation and the movie restart.
            if(!started)
            {
                scrollStart = startTime = now;
                AnimLibrary.startAnim("xv", "dop_anim.anm2", now);
                AnimLibrary.startMovie("myv", now);
                started = true;
            }
            // A caught symbol flies from the catch point to its target over 1000 ms; once both
            // coordinates arrive, onSymbolHit applies its effect.
            if(moving)
            {
                if(curX != toX)
                    curX = AnimLibrary.interpolate(fromX, toX, 1000L, now - moveStart, 20L);
                if(curY != toY)
                    curY = AnimLibrary.interpolate(fromY, toY, 1000L, now - moveStart, 20L);
                if(curX == toX && curY == toY)
                {
                    onSymbolHit(curSymbol);
                    moving = false;
                }
            }
            // pulse is the percentage of the time limit already used, floored at 25. A cell is
            // filled when randomInt(70) falls below it, so symbols grow denser as the level runs.
            pulse = AnimLibrary.toPercent((int)((now - startTime) / 1000L), levelSeconds);
            pulse = Math.max(pulse, 25);
            // The scroll position is computed from the time since the last rebase rather than
            // added up per frame, so the speed does not depend on frame rate.
            scrollPos = (int)(scrollBase - (now - scrollStart) * speed / 1000L);
            // i follows the first column as it scrolls. While i is inside the catch zone,
            // catchSymbol checks the catcher's lane every frame, and a cell it has already emptied
            // is skipped.
            int i = scrollPos + halfW;
            if(i < column.x + rowH && i > column.x)
                catchSymbol();
            // Once the first column has passed the left edge, the reel shifts by one cell: the
            // position moves forward by colStep from a fresh time base, and each lane's bytes move
            // left by one, freeing the last cell.
            if(i + halfRow < column.x)
            {
                scrollPos = scrollBase = scrollPos + colStep;
                scrollStart = now;
                int k;
                // k is the lane that receives a goal symbol; after the first pick it may differ
                // from the previous pick by at most one lane, so the goal path only steps to a
                // neighbouring lane.
                if(lastPick < 0)
                {
                    k = AnimLibrary.randomInt(3);
                } else
                {
                    do
                        k = AnimLibrary.randomInt(3);
                    while(Math.abs(k - lastPick) > 1);
                }
                lastPick = k;
                int i1 = 0;
                for(int j1 = 0; j1 < 3; j1++)
                {
                    // A goal symbol scrolling off uncaught costs 20 points, but only while the
                    // score is above 20.
                    if(containsBonus(reelData[i1]) && score > 20)
                        score -= 20;
                    System.arraycopy(reelData, i1 + 1, reelData, i1, reelRows - 1);
                    byte byte0;
                    // A filled cell gets a random goal id in lane k and a random normal id in the
                    // other lanes; 0 leaves it empty.
                    if(AnimLibrary.randomInt(70) < pulse)
                        byte0 = (byte)(j1 != k ? normalIds[AnimLibrary.randomInt(normalIds.length)] : bonusIds[AnimLibrary.randomInt(bonusIds.length)]);
                    else
                        byte0 = 0;
                    reelData[(i1 + reelRows) - 1] = byte0;
                    i1 += reelRows;
                }

            }
            // The catcher glides to its target lane over 200 ms; onKey only accepts a new target
            // once this move has finished.
            if(targetRow != curRow)
                curRow = AnimLibrary.interpolate(targetRowFrom, targetRow, 200L, now - moveStartRow, 10L);
            // Running out of time ends the round as not won, and the play exit then sets the score
            // to 0.
            if(now - startTime > 1000 * levelSeconds)
            {
                allDone = false;
                setState(0, 5);
            }
            break;
        }
        if(done)
            release();
        return done;
    }

    /**
     * True when symbol is one of the loaded goal ids; update uses it to find uncaught goals
     * leaving the reel.
     */
    private static boolean containsBonus(int symbol)
    {
        for(int j = 0; j < bonusIds.length; j++)
            if(bonusIds[j] == symbol)
                return true;

        return false;
    }

    /**
     * Takes the first cell of the catcher's lane, empties it and starts its flight. The lane is
     * curRow / columnOffset, so curRow 45 with 30-pixel lanes is lane 1. A goal symbol scores 20
     * while that goal is unfinished; any other symbol costs 10 while the score is above 10.
     */
    private static void catchSymbol()
    {
        int i = curRow / columnOffset;
        int j = reelRows * i;
        int symbol;
        if((symbol = reelData[j]) == 0)
            return;
        reelData[j] = 0;
        // Restarts the catcher animation, which render plays from lastPressTime.
        lastPressTime = now;
        // Only one symbol flies at a time, so a flight still under way is finished at once before
        // the new one starts.
        if(moving)
            onSymbolHit(curSymbol);
        curSymbol = symbol;
        int bonus = 0;
        int j1;
        // j1 is left at the goal's index, which sets its count check and slot position below.
        for(j1 = 0; j1 < bonusIds.length; j1++)
            if(bonusIds[j1] == symbol)
            {
                bonus = 1;
                break;
            }

        curX = fromX = column.x + rowH;
        curY = fromY = column.y + curRow;
        moveStart = now;
        moving = true;
        if(bonus != 0)
        {
            if(bonusCount[j1] < bonusMax[j1])
                score += 20;
            // The target is the horizontal centre of goal slot j1 and the vertical middle of the
            // slot area above its count text.
            toX = gridX + (j1 * (slotW + sprites.cells[36].height) + slotW / 2);
            toY = gridY + (slotH - textH) / 2;
        } else
        {
            if(score > 10)
                score -= 10;
            // The target is the centre of the rightmost life icon, the one this catch removes.
            toX = slotX + (lives - 1) * sprites.cells[37].width + sprites.cells[37].width / 2;
            toY = slotY + sprites.cells[37].height / 2;
            // With no lives left the hit is applied at once without a flight, which takes lives
            // below 0 and ends the round.
            if(lives == 0)
                onSymbolHit(curSymbol);
        }
        if(bonus == 0)
            SoundPlayer.play(4);
    }

    /**
     * Applies a landed symbol. A goal raises its count, clamped at the maximum, and the round is
     * won once every count is full. Any other symbol vibrates and takes a life, ending the round
     * when lives fall below 0, so with three lives the fourth wrong catch loses.
     */
    private static synchronized void onSymbolHit(int symbol)
    {
        int j1;
        // j1 stops at the goal's index, or at bonusIds.length for a symbol that is not a goal.
        for(j1 = 0; j1 < bonusIds.length && bonusIds[j1] != symbol; j1++);
        boolean ended = true;
        if(j1 != bonusIds.length)
        {
            if(++bonusCount[j1] >= bonusMax[j1])
            {
                bonusCount[j1] = bonusMax[j1];
                allDone = true;
                // allDone is set and then cleared again if any other goal is still short of its
                // maximum.
                for(int i1 = 0; i1 < bonusIds.length; i1++)
                    if(bonusCount[i1] != bonusMax[i1])
                    {
                        ended = false;
                        allDone = false;
                        break;
                    }

            } else
            {
                ended = false;
            }
        } else
        {
            SummerHot.vibrate(150);
            if(--lives >= 0)
                ended = false;
        }
        // Clearing active makes update switch to the result popup on its next frame.
        if(ended)
        {
            active = false;
            started = false;
        }
        moving = false;
    }

    /**
     * Exits the current state through setState, so leaving play still applies the score rule, then
     * frees the loaded graphics and drops the arrays. Later setState calls return early because
     * states is null.
     */
    static void release()
    {
        setState(0, 0);
        AnimLibrary.freeBank("gfx.obj");
        AnimLibrary.unloadAnim("dop_anim.anm2");
        AnimLibrary.releaseMovies();
        states = null;
        stateTimes = null;
        normalIds = null;
        iconOffsets = null;
        cellIdx = null;
        reelData = null;
        column = null;
        bonusCount = null;
        bonusIds = null;
        bonusMax = null;
        iconIdx2 = null;
        iconIdx = null;
        background = null;
        sprites = null;
    }

    /**
     * Draws one frame: the movie and prerendered background, then the current state's content,
     * then the timer bar and any popup. Always returns false; the popup's result is kept in
     * showResult.
     */
    static boolean render(Graphics g)
    {
        Rect arect[] = sprites.cells;
        g.fillRect(0, 0, 240, 320);
        // During play the movie runs from the state's start time; in other states it is given now
        // as its start time.
        if(states[0] == 4)
            AnimLibrary.drawMovie(g, "myv", 0, column.y, now, stateTimes[0], true);
        else
            AnimLibrary.drawMovie(g, "myv", 0, column.y, now, now, true);
        g.drawImage(background, 0, column.y, Graphics.TOP | Graphics.LEFT);
        switch(states[0])
        {
        case 3: // '\003'
            showIntro = !AnimLibrary.drawAnim(g, "10", "pre.anm2", 120, 160, now, -1L, false);
            break;

        case 6: // '\006'
        default:
            break;

        case 4: // '\004'
            if(!active)
                break;
            // Symbols are clipped to the play area, so partly scrolled cells are cut at its edges.
            AnimLibrary.clipRect(column.x, column.y, column.width, column.height);
            int j = 0;
            int k = column.y;
            // The first lane's centre is halfRow below column.y, and each following lane's centre
            // is columnOffset lower.
            int j1 = halfRow;
            for(int k1 = 0; k1 < 3; k1++)
            {
                int i2 = k;
                k = i2 + j1;
                j1 = columnOffset;
                // The first column's centre x is column.x + scrollPos + halfRow, and each next
                // cell is colStep further right; icons are drawn centred on it.
                int i3 = column.x + scrollPos + halfRow;
                for(int j3 = 0; j3 < reelRows; j3++)
                {
                    // Cell values are symbol ids, so id - 1 indexes the icon table.
                    if(reelData[j] != 0)
                        AnimLibrary.drawSprite(g, sprites, iconIdx[reelData[j] - 1], i3 - halfW, k - cellH / 2);
                    j++;
                    i3 += colStep;
                }

            }

            AnimLibrary.resetClip();
            int l = 0;
            // One life icon per remaining life, left to right from slotX; none are drawn once
            // lives is 0 or below.
            for(int l1 = slotX; l < lives; l1 += arect[37].width)
            {
                AnimLibrary.drawSprite(g, sprites, 37, l1, slotY);
                l++;
            }

            int j2 = gridX;
            for(int k2 = 0; k2 < bonusIds.length; k2++)
            {
                // A finished goal uses cell 82 as its slot, the others cell 23. The goal icon and
                // a count/max label are centred in the slot, the label in the text strip at the
                // bottom.
                if(bonusCount[k2] == bonusMax[k2])
                    AnimLibrary.drawSprite(g, sprites, 82, j2, gridY);
                else
                    AnimLibrary.drawSprite(g, sprites, 23, j2, gridY);
                int k3 = iconIdx2[bonusIds[k2] - 1];
                AnimLibrary.drawSprite(g, sprites, k3, j2 + (slotW - iconW) / 2, gridY + (slotH - iconH - textH) / 2);
                String s;
                int l3 = AnimLibrary.stringWidth(s = bonusCount[k2] + "/" + bonusMax[k2], 0);
                AnimLibrary.drawText(g, j2 + (slotW - l3) / 2, gridY + slotH - textH + (textH - AnimLibrary.lineHeights[0]) / 2, s, 0);
                j2 += arect[23].width + arect[36].height;
            }

            // The catcher animation sits at the catch point and replays from lastPressTime.
            AnimLibrary.drawAnim(g, "xv", "dop_anim.anm2", column.x + rowH, column.y + curRow, now, lastPressTime, false);
            g.setColor(0);
            if(moving)
            {
                // Picks one of the three flight frames from the share of the vertical distance
                // travelled so far.
                int direction = AnimLibrary.percentOf(2, AnimLibrary.toPercent(fromY - curY, fromY - toY));
                int l2 = curX;
                int i3 = curY;
                // Any exception while choosing or drawing the frame skips the flying symbol for
                // this frame only.
                try
                {
                    l2 -= iconOffsets[direction * 2];
                    i3 -= iconOffsets[direction * 2 + 1];
                    AnimLibrary.drawSprite(g, sprites, cellIdx[3 * (curSymbol - 1) + direction], l2, i3);
                }
                catch(Exception exception) { }
            }
            break;
        }
        // The bar shows elapsed time against the level limit; the last argument is true only
        // during play.
        GameCanvas.drawBottomBar(g, startTime, levelSeconds * 1000, states[0] == 4);
        switch(states[0])
        {
        case 1: // '\001'
            showResult = GameCanvas.drawPopup(g, 120, 160, now);
            break;

        case 2: // '\002'
            showResult = GameCanvas.drawPopup(g, 120, 160, now);
            // When drawPopup returns true, a line of goal icons, each followed by " :max", is
            // drawn across the popup's text area, with half an icon width between goals.
            if(showResult)
            {
                int i1 = 0;
                String s1[] = new String[bonusIds.length];
                int j2[] = new int[s1.length];
                for(int l2 = 0; l2 < bonusIds.length; l2++)
                {
                    // This first pass measures the whole line, so the drawing pass can start at
                    // 120 minus half its width.
                    i1 += cellW;
                    s1[l2] = " :" + bonusMax[l2];
                    j2[l2] = AnimLibrary.stringWidth(s1[l2], 1);
                    i1 += j2[l2];
                    if(l2 != bonusIds.length - 1)
                        i1 += halfW;
                }

                int l2 = 120 - (i1 >> 1);
                // The vertical centre of the popup's text area, with the popup centred on y 160.
                int i3 = 160 - GameCanvas.popupHeight / 2;
                i3 = i3 + GameCanvas.popupTextTop + (GameCanvas.popupTextBottom - GameCanvas.popupTextTop) / 2;
                for(int k3 = 0; k3 < bonusIds.length; k3++)
                {
                    AnimLibrary.drawSprite(g, sprites, iconIdx[bonusIds[k3] - 1], l2, i3 - halfH);
                    l2 += cellW;
                    AnimLibrary.drawText(g, l2, i3 - AnimLibrary.lineHeights[1] / 2, s1[k3], 1);
                    l2 += j2[k3];
                    if(k3 < bonusIds.length - 1)
                        l2 += halfW;
                }

            }
            break;

        case 5: // '\005'
            showResult = GameCanvas.drawPopup(g, 120, 160, now);
            break;
        }
        return false;
    }

    /**
     * Handles one key according to the current state. Keys -6 and 53 confirm; 50 and 56 scroll
     * popups, move the catcher or switch options; -6 during play opens the pause menu. Popup
     * confirms wait until GameCanvas.popupDone is set.
     */
    static void onKey(int key)
    {
        switch(states[0])
        {
        case 6: // '\006'
        default:
            break;

        case 1: // '\001'
            switch(key)
            {
            default:
                return;

            case -6: 
            case 53: // '5'
                if(GameCanvas.popupDone)
                    setState(0, 2);
                break;

            case 50: // '2'
                GameCanvas.scrollPopup(-1);
                break;

            case 56: // '8'
                GameCanvas.scrollPopup(1);
                break;
            }
            break;

        case 2: // '\002'
            switch(key)
            {
            default:
                return;

            case -6: 
            case 53: // '5'
                if(GameCanvas.popupDone)
                    setState(0, 3);
                break;

            case 50: // '2'
                GameCanvas.scrollPopup(-1);
                break;

            case 56: // '8'
                GameCanvas.scrollPopup(1);
                break;
            }
            break;

        // Confirm skips the intro and goes straight into play.
        case 3: // '\003'
            switch(key)
            {
            case -6: 
            case 53: // '5'
                setState(0, 4);
                break;
            }
            break;

        case 4: // '\004'
            // After the round has ended, keys do nothing until update moves on to the result
            // popup.
            if(!active)
                break;
            switch(key)
            {
            default:
                break;

            case 50: // '2'
                // Moves one lane up when no move is running and the catcher is below the top
                // lane's centre. The target is the centre of the lane above: with 30-pixel lanes,
                // curRow 45 gives (1 - 1) * 30 + 15 = 15.
                if(targetRow == curRow && curRow > halfRow)
                {
                    targetRowFrom = curRow;
                    targetRow = (curRow / columnOffset - 1) * columnOffset + halfRow;
                    moveStartRow = now;
                }
                break;

            case 56: // '8'
                // Moves one lane down unless the catcher is already at the bottom lane's centre, 3
                // * columnOffset - halfRow. With 30-pixel lanes, curRow 45 gives (1 + 1) * 30 + 15
                // = 75.
                if(targetRow == curRow && curRow < 3 * columnOffset - halfRow)
                {
                    targetRowFrom = curRow;
                    targetRow = (curRow / columnOffset + 1) * columnOffset + halfRow;
                    moveStartRow = now;
                }
                break;

            case -6: 
                // Opens the pause menu as the host's overlay.
                host.overlay = new MenuScreen(host);
                host.overlay.setMode(MenuScreen.MODE_PAUSE);
                break;
            }
            break;

        case 5: // '\005'
            switch(key)
            {
            case -6: 
            case 53: // '5'
                // After a win, confirm always goes to the exit transition. After a loss, the first
                // option goes back to the goal popup, which reloads the stage for another round,
                // and the second exits.
                if(GameCanvas.popupDone)
                    setState(0, !allDone ? (GameCanvas.popupFirstSelected ? 2 : 6) : 6);
                break;

            case 50: // '2'
            case 56: // '8'
                // Both 2 and 8 toggle between the two options.
                GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
                break;
            }
            break;
        }
    }

    /**
     * Time limit in seconds for the loaded stage.
     */
    private static int levelSeconds;
    /**
     * Reel scroll speed in pixels per second.
     */
    private static int speed;
    private static int stage;
    private static int score;
    /**
     * Current sub-state per category; only index 0 drives behaviour: 1 rules, 2 goals, 3 intro, 4
     * play, 5 result, 6 exit, and 0 after release.
     */
    private static int states[];
    /**
     * Time each category entered its current state.
     */
    private static long stateTimes[];
    /**
     * Last value returned by GameCanvas.drawPopup.
     */
    private static boolean showResult;
    /**
     * Set by render from the intro animation's draw result; update starts play when it becomes
     * true.
     */
    private static boolean showIntro;
    /**
     * Height of one lane in pixels, taken from the background tile.
     */
    private static int columnOffset;
    private static int iconOffsets[];
    private static int iconIdx2[];
    private static int iconIdx[];
    private static int cellIdx[];
    /**
     * Flying symbol's current, start and end position in screen pixels.
     */
    private static int curX;
    private static int fromX;
    private static int toX;
    private static int curY;
    private static int fromY;
    private static int toY;
    private static long moveStart;
    /**
     * True while a caught symbol is in flight; onSymbolHit clears it.
     */
    private static boolean moving;
    private static int curSymbol;
    /**
     * Remaining lives; the round ends when this drops below 0.
     */
    private static int lives;
    /**
     * Top-left corner of the first goal slot.
     */
    private static int gridX;
    private static int gridY;
    private static int rowH;
    /**
     * Play area: three lanes ending at y 285, full screen width.
     */
    private static Rect column;
    private static int slotX;
    private static int slotY;
    private static int visibleReels;
    private static int reelRows;
    /**
     * Symbol id per cell at lane * reelRows + cell, with cell 0 leftmost and 0 meaning empty.
     */
    private static byte reelData[];
    /**
     * Horizontal offset of the first cell. It starts at 0, falls as the reel scrolls and jumps
     * forward by colStep at each shift.
     */
    private static int scrollPos;
    private static int scrollBase;
    /**
     * Time of the last scroll rebase.
     */
    private static long scrollStart;
    private static int pulse;
    /**
     * Lane that got the last goal symbol, or -1 before the first one.
     */
    private static int lastPick;
    private static Image background;
    private static SpriteSheet sprites;
    private static GameCanvas host;
    /**
     * Goal ids, their target counts and caught counts share one index.
     */
    static int bonusIds[];
    static int bonusMax[];
    static int bonusCount[];
    /**
     * Symbol ids that cost a life when they land.
     */
    static int normalIds[];
    private static int cellW;
    private static int halfW;
    private static int cellH;
    private static int halfH;
    private static int iconW;
    private static int iconH;
    private static int slotW;
    private static int slotH;
    /**
     * Horizontal distance between neighbouring cells.
     */
    private static int colStep;
    private static int halfRow;
    /**
     * Cleared by onSymbolHit when goals or lives end the round.
     */
    private static boolean active;
    private static boolean started;
    private static boolean allDone;
    private static int textH;
    /**
     * The catcher's y offset inside the column moves from targetRowFrom to targetRow, starting at
     * moveStartRow.
     */
    private static int targetRowFrom;
    private static int targetRow;
    private static int curRow;
    private static long moveStartRow;
    /**
     * Start time of the catcher animation, set on each catch.
     */
    private static long lastPressTime;
    /**
     * Frame time last passed to update or init.
     */
    private static long now;
    /**
     * Time the round clock started, on the first play frame.
     */
    private static long startTime;
}
