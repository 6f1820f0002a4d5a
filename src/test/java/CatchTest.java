/*
 * JUnit tests for mini-game 103, whose ReelGame state is read and set through the emulator's
 * reflection helpers. Before each test the emulator is started, and if no game is in play it goes
 * from the menu into game 103 and waits until states[0] is 4. Tests that leave the level at 4 let
 * the next one skip that path. Input comes as key presses, through keyPressed on the canvas, or as
 * direct calls to onSymbolHit.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Mini-game 103: the catch game; the level's end comes last, as it leaves for the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchTest
{
    @Before
    public void level()
    {
        Emulator.start();
        // Skipped when an earlier test left the level in play, so the tests share one running
        // level.
        if(SummerHot.state != GameCanvas.ST_PLAYGAME)
        {
            Emulator.waitForMode(MenuScreen.MODE_MENU);
            Emulator.play(103);
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.waitFor("the reels", () -> state() == 4);
        }
    }

    static int state()
    {
        // The first element of ReelGame's states array, read by reflection.
        return ((int[])Emulator.get(ReelGame.class, "states"))[0];
    }

    static int caught()
    {
        // The bonus symbols caught so far, summed over every counter.
        int n = 0;
        for(int i = 0; i < ReelGame.bonusCount.length; i++)
            n += ReelGame.bonusCount[i];
        return n;
    }

    // steers the catcher, as a player does, to the row of the next bonus symbol until one is caught
    static void catchBonus()
    {
        // waitFor keeps polling the lambda. Each poll scans reel columns from 1 on, in each of the
        // three rows, for the first bonus symbol whose counter is below its maximum. Column c of
        // row r is at r * rows + c. The current row is curRow divided by the row height. One key
        // per poll moves toward that symbol's row: '8' goes to a higher row, '2' to a lower one.
        // Polling ends once the caught count has grown.
        int before = caught();
        Emulator.waitFor("a bonus caught", () -> {
            byte[] reels = (byte[])Emulator.get(ReelGame.class, "reelData");
            int rows = reels.length / 3;
            int at = Emulator.getInt(ReelGame.class, "curRow") / Emulator.getInt(ReelGame.class, "columnOffset");
            for(int c = 1; c < rows; c++)
                for(int r = 0; r < 3; r++)
                    for(int i = 0; i < ReelGame.bonusIds.length; i++)
                        if(reels[r * rows + c] == ReelGame.bonusIds[i] && ReelGame.bonusCount[i] < ReelGame.bonusMax[i])
                        {
                            if(r != at)
                                SummerHot.canvas.keyPressed(r > at ? '8' : '2');
                            return caught() > before;
                        }
            return caught() > before;
        });
    }

    static void hit(int symbol)
    {
        // Calls ReelGame's private onSymbolHit as if the catcher had met that symbol.
        Emulator.call(ReelGame.class, "onSymbolHit", new Class[] {int.class}, symbol);
    }

    @Test
    public void eightAndTwoMoveTheCatcherBetweenTheRows()
    {
        int row = Emulator.getInt(ReelGame.class, "curRow");
        int rowHeight = Emulator.getInt(ReelGame.class, "columnOffset");
        // At the starting row '2' leaves targetRow unchanged. '8' then moves curRow down one row
        // height, and '2' brings it back.
        Emulator.press('2');
        assertEquals(row, Emulator.getInt(ReelGame.class, "targetRow"));
        Emulator.press('8');
        Emulator.waitFor("the move", () -> Emulator.getInt(ReelGame.class, "curRow") == row + rowHeight);
        Emulator.press('2');
        Emulator.waitFor("the move back", () -> Emulator.getInt(ReelGame.class, "curRow") == row);
    }

    // stage 5, the mini-game's, collects two symbols and avoids three, none of the five twice
    static void assertFiveDistinctSymbols()
    {
        // Two bonus and three normal symbols. A mask of 0x3e is bits 1 to 5, so the five ids are
        // exactly 1..5, each once.
        assertEquals(2, ReelGame.bonusIds.length);
        assertEquals(3, ReelGame.normalIds.length);
        int seen = 0;
        for(int i = 0; i < 2; i++)
            seen |= 1 << ReelGame.bonusIds[i];
        for(int i = 0; i < 3; i++)
            seen |= 1 << ReelGame.normalIds[i];
        assertEquals(0x3e, seen);
    }

    @Test
    public void stageFivePicksFiveDistinctSymbols()
    {
        assertFiveDistinctSymbols();
        assertArrayEquals(new int[] {30, 30}, ReelGame.bonusMax);
    }

    @Test
    public void wrongSymbolsCostLivesAndTheLastEndsTheGame()
    {
        // A wrong symbol costs one life and play stays at state 4. Hits go on until lives drop
        // below 0. State 5 then shows text 35. Answering moves to state 2, where the symbols are
        // still five distinct ones, and a second answer returns to 4 for the next test.
        int lives = Emulator.getInt(ReelGame.class, "lives");
        int wrong = ReelGame.normalIds[0];
        hit(wrong);
        assertEquals(lives - 1, Emulator.getInt(ReelGame.class, "lives"));
        assertEquals(4, state());
        while(Emulator.getInt(ReelGame.class, "lives") >= 0)
            hit(wrong);
        Emulator.waitFor("the question", () -> state() == 5);
        assertEquals(AnimLibrary.getText(35), GameCanvas.popupLines[0]);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the goal again", () -> state() == 2);
        assertFiveDistinctSymbols();
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the reels", () -> state() == 4);
    }

    @Test
    public void zCatchingEveryBonusFillsTheCountersAndEndsWithTheScore()
    {
        // With 100 lives, wrong symbols hit while steering don't end the level first.
        Emulator.set(ReelGame.class, "lives", new Integer(100));
        catchBonus();
        // Every counter is set one short of its maximum, and the first one full. One more catch
        // then fills them all: with two counters, 30 and 29 give 59 before and 60 after, which is
        // before + 2 - 1.
        for(int i = 0; i < ReelGame.bonusCount.length; i++)
            ReelGame.bonusCount[i] = ReelGame.bonusMax[i] - 1;
        ReelGame.bonusCount[0] = ReelGame.bonusMax[0];
        int before = caught();
        catchBonus();
        Emulator.waitFor("the score", () -> state() == 5);
        for(int i = 0; i < ReelGame.bonusCount.length; i++)
            assertEquals(ReelGame.bonusMax[i], ReelGame.bonusCount[i]);
        assertEquals(before + ReelGame.bonusCount.length - 1, caught());
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        // Finishing the level leaves a positive first entry in score row 3.
        assertTrue(GameCanvas.scores[3][0] > 0);
    }
}
