/*
 * Plays mini-game 104 by reading and writing the dance screen's private fields through Emulator
 * reflection. All tests share one running game. Setup enters the level only when no game is in
 * play, so each test starts where the one before it left off. Name order fixes the sequence, and
 * the final score check expects the single hundred the holding test earns.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Mini-game 104: the dance; the level's end comes last, as it leaves for the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DanceTest
{
    DanceScreen dance;

    @Before
    public void level()
    {
        Emulator.start();
        if(SummerHot.state != GameCanvas.ST_PLAYGAME)
        {
            Emulator.waitForMode(MenuScreen.MODE_MENU);
            Emulator.play(104);
        }
        dance = GameCanvas.danceScreen;
        // State 1 shows the rules, as the last-fall test's wait for it shows. Two soft-left
        // answers clear them before the dance, state 8.
        if(state() == 1)
        {
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.answer(Emulator.SOFT_LEFT);
        }
        Emulator.waitFor("the dance", () -> state() == 8);
    }

    int state()
    {
        return Emulator.getInt(dance, "state");
    }

    // the sailor at a place on the deck, at rest
    void placeAt(long position)
    {
        // With velocity and acceleration zeroed and the clock restarted at the current game time,
        // motion starts again from position with nothing to move it.
        Emulator.set(dance, "startVelocity", new Long(0));
        Emulator.set(dance, "acceleration", new Long(0));
        Emulator.set(dance, "startTime", new Long(GameCanvas.gameTime));
        Emulator.set(dance, "startPosition", new Long(position));
    }

    long deck()
    {
        // This is the 240-pixel screen width less a margin on each side, in scaled units. With
        // margin 20 and scale 256 it is 200 * 256 = 51200, and half of it puts the indicator near
        // x 120. The cast to long keeps the product in long arithmetic.
        return (240 - 2 * Emulator.getInt(dance, "margin")) * (long)Emulator.getInt(dance, "scale");
    }

    @Test
    public void fourAndSixPushTheSailorAndTheIndicatorFollows()
    {
        placeAt(deck() / 2);
        Emulator.waitFor("the centre", () -> Math.abs(Emulator.getInt(dance, "indicatorX") - 120) < 2);
        // keyPressed without keyReleased holds the key down, unlike Emulator.press. The indicator
        // must get 10 pixels past the centre before the key is released.
        SummerHot.canvas.keyPressed('4');
        Emulator.waitFor("the push left", () -> Emulator.getInt(dance, "indicatorX") < 110);
        SummerHot.canvas.keyReleased('4');
        placeAt(deck() / 2);
        SummerHot.canvas.keyPressed('6');
        Emulator.waitFor("the push right", () -> Emulator.getInt(dance, "indicatorX") > 130);
        SummerHot.canvas.keyReleased('6');
        placeAt(deck() / 2);
    }

    @Test
    public void holdingTheCentreScoresAHundredEachTick()
    {
        Emulator.set(dance, "tickInterval", new Integer(1000));
        int score = Emulator.getInt(dance, "score");
        // The poll re-centres the sailor whenever he drifts more than a pixel, but only during the
        // dance.
        Emulator.waitFor("a tick", () -> {
            if(state() == 8 && Math.abs(Emulator.getInt(dance, "indicatorX") - 120) > 1)
                placeAt(deck() / 2);
            return Emulator.getInt(dance, "score") == score + 100;
        });
        // At a quarter of the deck he is off the centre, so 1500 ms, more than one tick, must pass
        // without scoring.
        placeAt(deck() / 4);
        Emulator.sleep(1500);
        assertEquals(score + 100, Emulator.getInt(dance, "score"));
        Emulator.set(dance, "tickInterval", new Integer(5000));
    }

    @Test
    public void aFallAtEitherEdgeCostsOneLife()
    {
        int lives = Emulator.getInt(dance, "remaining");
        // -1 lies just before the deck and deck() + 1 just past it. Each costs a life, with state
        // 3 on the left and 4 on the right.
        placeAt(-1);
        Emulator.waitFor("the fall left", () -> state() == 3);
        assertEquals(lives - 1, Emulator.getInt(dance, "remaining"));
        Emulator.waitFor("the dance again", () -> state() == 8);
        placeAt(deck() + 1);
        Emulator.waitFor("the fall right", () -> state() == 4);
        assertEquals(lives - 2, Emulator.getInt(dance, "remaining"));
        Emulator.waitFor("the dance again", () -> state() == 8);
    }

    @Test
    public void theLastFallAsksToTryAgain()
    {
        // With one life left, a fall brings the try-again question, state 7. Answering 5 goes back
        // to the rules with three lives, and the next setup clears them.
        Emulator.set(dance, "remaining", new Integer(1));
        placeAt(-1);
        Emulator.waitFor("the question", () -> state() == 7);
        assertEquals(AnimLibrary.getText(35), GameCanvas.popupLines[0]);
        Emulator.answer('5');
        Emulator.waitFor("the rules again", () -> state() == 1);
        assertEquals(3, Emulator.getInt(dance, "remaining"));
    }

    @Test
    public void zWhenTheTimeRunsOutTheScoreShowsAndTheGameEnds()
    {
        Emulator.set(dance, "lastInput", new Long(GameCanvas.gameTime - 1000000));
        Emulator.waitFor("the score", () -> state() == 6);
        assertEquals(100, Emulator.getInt(dance, "score"));
        Emulator.answer('5');
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        // Mini-game 104 keeps its best score in table 4.
        assertEquals(100, GameCanvas.scores[4][0]);
    }
}
