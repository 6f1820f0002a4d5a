/*
 * Plays story level 0, the rhythm game, mostly through RhythmScreen's static fields. Setup either
 * enters the level from the main menu or, if a game is already running, restarts it from the pause
 * menu. In both cases it clears two popups and waits for the run, phase 0. The helpers find the
 * next obstacle in the pattern lanes and measure how far it is from its take-off point, so that 5
 * can be pressed inside or before the hit window.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Story level 0: the rhythm game; the level's end comes last, as it leaves for the next level.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RhythmTest
{
    @Before
    public void level()
    {
        Emulator.start();
        if(SummerHot.state != GameCanvas.ST_PLAYGAME)
        {
            Emulator.waitForMode(MenuScreen.MODE_MENU);
            Emulator.play(0);
        }
        else
        {
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitForMode(MenuScreen.MODE_PAUSE);
            Emulator.choose(1);
            // Pause item 1 restarts the level and shows phase 3 while it loads.
            Emulator.waitFor("the restart", () -> RhythmScreen.phase == 3 && !GameCanvas.loading);
        }
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the run", () -> RhythmScreen.phase == 0 && GameCanvas.popupImage == null);
    }

    // the next obstacle ahead of Tim on this pass: its lane, -1 for none
    static int nextObstacle(boolean digits)
    {
        for(int j = 0; j < RhythmScreen.patterns.length; j++)
        {
            // Each lane's pattern is indexed by the loop count modulo its length, so lanes of
            // different lengths cycle independently.
            int type = RhythmScreen.patterns[j][RhythmScreen.loops % RhythmScreen.patterns[j].length];
            // A lane is skipped when it is lane 0 on the first loop, when its type is 0, or when
            // its obstacle is at most hitWindow ahead of the view. Only the first lane left is
            // considered: it is returned if its kind matches, else -1.
            if(RhythmScreen.loops == 0 && j == 0 || type == 0 || RhythmScreen.patternOffsets[j][0] - TileMap.viewX <= RhythmScreen.hitWindow)
                continue;
            return (type >= 5 && type <= 9) == digits ? j : -1;
        }
        return -1;
    }

    // how far the obstacle is from where Tim can take off for it
    static int distance(int lane, int[] offsets)
    {
        int type = RhythmScreen.patterns[lane][RhythmScreen.loops % RhythmScreen.patterns[lane].length];
        // With locatorX[2] 0 and prijOffset[2] -60, an obstacle at 380 seen from viewX 100 with a
        // hitWindow of 20 gives 380 - 60 - 100 - 20 = 200.
        return RhythmScreen.patternOffsets[lane][0] - (RhythmScreen.locatorX[type] - offsets[type]) - TileMap.viewX - RhythmScreen.hitWindow;
    }

    static void waitForJumpObstacle(int ahead)
    {
        Emulator.waitFor("an obstacle to jump", () -> {
            int lane = nextObstacle(false);
            // With ahead 10 the wait ends once the distance is below -10, inside the window. With
            // -100 it ends while the distance is still under 100, which may be too early to jump.
            return lane >= 0 && distance(lane, RhythmScreen.prijOffset) < -ahead;
        });
    }

    @Test
    public void fiveInTheWindowJumpsAndScores()
    {
        // A press in the window starts the note and a scoring jump, mode 3, with all 5 lives kept.
        waitForJumpObstacle(10);
        Emulator.press('5');
        assertTrue(RhythmScreen.noteActive);
        Emulator.waitFor("the jump", () -> RhythmScreen.score > 0);
        assertEquals(3, RhythmScreen.mode);
        assertEquals(5, RhythmScreen.lives);
    }

    @Test
    public void whenTheTimeIsUpTheScoreShowsAndTheNextLevelStarts()
    {
        waitForJumpObstacle(10);
        Emulator.press('5');
        Emulator.waitFor("the jump", () -> RhythmScreen.score > 0);
        // A time limit of 1 ends the level once the jump lands, mode 0.
        RhythmScreen.timeLimit = 1;
        Emulator.waitFor("the jump's end", () -> RhythmScreen.mode == 0);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the next level", () -> GameCanvas.levelIndex == 1 && !GameCanvas.loading);
        // Answering the score popup loads story level 1, and the assert checks the first entry of
        // its level data.
        assertEquals(3, GameCanvas.levels[GameCanvas.levelIndex][0]);
    }

    @Test
    public void losingTheLastLifeAsksToTryAgainAndYesRestarts()
    {
        // With no lives left, letting the obstacle arrive unanswered brings the try-again
        // question, phase 2. Yes restores 5 lives and restarts.
        RhythmScreen.lives = 0;
        waitForJumpObstacle(-100);
        Emulator.waitFor("the question", () -> GameCanvas.popupImage != null && RhythmScreen.phase == 2);
        assertEquals(AnimLibrary.getText(35), GameCanvas.popupLines[0]);
        assertEquals(0, RhythmScreen.lives);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the restart", () -> RhythmScreen.phase == 3 && RhythmScreen.lives == 5 && !GameCanvas.loading);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the run", () -> RhythmScreen.phase == 0 && GameCanvas.popupImage == null);
    }

    @Test
    public void theObstaclePlanAndItsLayersAreRead()
    {
        // timgeo.geo [1]: "2 1 5 3 0 = 2 380 0"
        assertArrayEquals(new int[] {1, 5, 3, 0}, RhythmScreen.patterns[1]);
        assertArrayEquals(new int[] {380, 0}, RhythmScreen.patternOffsets[1]);
        assertEquals(0, RhythmScreen.locatorX[2]);
        assertEquals(-10, RhythmScreen.naOffset[2]);
        assertEquals(-60, RhythmScreen.prijOffset[2]);
        assertEquals(-120, RhythmScreen.prijOffset[6]);
    }

    @Test
    public void fiveBeforeTheWindowJumpsOverNothingAndTheMissCostsALife()
    {
        // The press comes more than 20 before the take-off point, so no note starts. Mode 2 turns
        // into a stumble, mode 1, which costs a life and scores nothing.
        waitForJumpObstacle(-100);
        assertTrue(distance(nextObstacle(false), RhythmScreen.prijOffset) > 20);
        Emulator.press('5');
        assertFalse(RhythmScreen.noteActive);
        assertEquals(2, RhythmScreen.mode);
        Emulator.waitFor("the stumble", () -> RhythmScreen.mode == 1);
        Emulator.waitFor("the life lost", () -> RhythmScreen.lives == 4);
        assertEquals(0, RhythmScreen.score);
    }

    @Test
    public void typedDigitsScoreByTheirTimingAndTheJumpMovesTheCamera()
    {
        // Phase 1 with waiting set is a digit prompt. Its type fixes how many digits, beatCounts,
        // must be typed from tapNumbers.
        Emulator.waitFor("a digit prompt", () -> RhythmScreen.phase == 1 && RhythmScreen.waiting);
        int type = RhythmScreen.currentNote;
        long start = RhythmScreen.tapTime;
        for(int i = 0; i < RhythmScreen.beatCounts[type]; i++)
        {
            // Adding the digit to '0' gives that digit's key code.
            Emulator.press('0' + RhythmScreen.tapNumbers[i]);
            assertEquals(i + 1, RhythmScreen.tapIndex);
        }
        assertTrue(RhythmScreen.finishTime != 0);
        int pending = RhythmScreen.pendingScore;
        // Even the worst timing earns at least a fifth of the note's points per beat. The total is
        // held as pendingScore until the jump, mode 4 or above, books it.
        assertTrue(pending >= RhythmScreen.points[type] / 5 * RhythmScreen.beatCounts[type]);
        Emulator.waitFor("the jump", () -> RhythmScreen.mode >= 4);
        assertEquals(pending, RhythmScreen.score);
        int from = TileMap.viewX;
        Emulator.waitFor("the camera", () -> TileMap.viewX > from + 50);
    }
}
