/*
 * Plays mini-game 102, whose state is static on RaceScreen, so every read and write passes the
 * class itself. Setup enters the race once and, on later tests, only waits for the car to stop
 * changing pose. The lane, sign and pickup helpers chain: toLane moves the car, signAhead scrolls
 * a sign up to it, and pickUp waits until the sign is alongside and presses 5. Name order runs the
 * end last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Mini-game 102: the race; the level's end comes last, as it leaves for the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
    static final Class R = RaceScreen.class;

    @Before
    public void level()
    {
        Emulator.start();
        if(SummerHot.state != GameCanvas.ST_PLAYGAME)
        {
            Emulator.waitForMode(MenuScreen.MODE_MENU);
            Emulator.play(102);
            // Three popups come before the race, state 4.
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.answer(Emulator.SOFT_LEFT);
            Emulator.waitFor("the race", () -> state() == 4);
        }
        Emulator.waitFor("the car to settle", () -> Emulator.getInt(R, "carPose") == 0);
    }

    static int state()
    {
        return ((int[])Emulator.get(R, "stateArray"))[0];
    }

    static int lane()
    {
        return (Integer)Emulator.call(R, "getLane", new Class[0]);
    }

    static void toLane(int target)
    {
        // Each press moves one lane toward the target, and carPose 0 marks the change finished
        // before the next press.
        while(lane() != target)
        {
            Emulator.press(target < lane() ? '4' : '6');
            Emulator.waitFor("the lane change", () -> Emulator.getInt(R, "carPose") == 0);
        }
    }

    // puts the next sign on the left just ahead of the car
    static int signAhead()
    {
        // Signs are laid out in triples: [i] is the road position and [i + 1] is 0 until the sign
        // is taken, then 1.
        int[] signs = (int[])Emulator.get(R, "leftSigns");
        int y = Emulator.getInt(R, "scrollY");
        for(int i = 0; i < signs.length; i += 3)
            if(signs[i + 1] == 0 && signs[i] > y)
            {
                // The road is shifted by the gap less 40. A sign at 1000 with scrollY at 900 adds
                // 60, leaving the sign 40 short of the car.
                Emulator.set(R, "scrollBase", new Integer(Emulator.getInt(R, "scrollBase") + signs[i] - y - 40));
                return i;
            }
        throw new AssertionError("no sign ahead");
    }

    static void pickUp(int sign)
    {
        int[] signs = (int[])Emulator.get(R, "leftSigns");
        // The array is the screen's live field, so the wait sees its positions change. A sign
        // within half the car's half-height counts as beside it.
        Emulator.waitFor("the sign beside the car", () -> Math.abs(signs[sign] - Emulator.getInt(R, "scrollY")) < Emulator.getInt(R, "carHalfH") / 2);
        Emulator.press('5');
    }

    @Test
    public void lanesChangeWithFourAndSixUpToTheRoadsEdges()
    {
        toLane(0);
        // At the edge lanes 0 and 2, a further press does nothing and no change pose starts.
        Emulator.press('4');
        assertEquals(0, Emulator.getInt(R, "carPose"));
        assertEquals(0, lane());
        toLane(2);
        Emulator.press('6');
        assertEquals(0, Emulator.getInt(R, "carPose"));
        assertEquals(2, lane());
    }

    @Test
    public void timeUpAsksToTryAgainAndYesRacesAgain()
    {
        // Backdating the start by one more than maxTime runs the clock out on the next frame.
        Emulator.set(R, "raceStart", new Long(GameCanvas.gameTime - Emulator.getInt(R, "maxTime") - 1));
        Emulator.waitFor("the question", () -> state() == 5 && GameCanvas.popupDone);
        assertEquals(AnimLibrary.getText(35), GameCanvas.popupLines[0]);
        // Yes leads to another popup and the ready clip, state 3, and the new race begins with no
        // pickups.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the ready clip", () -> state() == 3);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the race", () -> state() == 4 && Emulator.getInt(R, "hitCount") == 0);
    }

    @Test
    public void twoSpeedsUpWhileHeldAndEightSlowsDown()
    {
        // carY is read as the speed here. Holding 2 must raise it by more than 50, and holding 8
        // must lower it again.
        int speed = Emulator.getInt(R, "carY");
        SummerHot.canvas.keyPressed('2');
        Emulator.waitFor("the speed up", () -> Emulator.getInt(R, "carY") > speed + 50);
        SummerHot.canvas.keyReleased('2');
        int fast = Emulator.getInt(R, "carY");
        SummerHot.canvas.keyPressed('8');
        Emulator.waitFor("the slow down", () -> Emulator.getInt(R, "carY") < fast - 50);
        SummerHot.canvas.keyReleased('8');
    }

    @Test
    public void aCarAheadInTheLaneIsHitAndCostsPoints()
    {
        toLane(1);
        int[] cars = (int[])Emulator.get(R, "obstacleData");
        int[] speeds = (int[])Emulator.get(R, "trackSpeeds");
        int count = cars.length / 12;
        // Cars take four ints each, and count is a third of them. This index is the last car of
        // the middle third, which the test treats as lane 1. For example, 36 ints give count 3 and
        // i 20.
        int i = (count + count - 1) * 4;
        int speed = speeds[1];
        // Lane 1's speed is set to 0 so that the placed car waits 10 units beyond touching
        // distance until the car drives into it.
        speeds[1] = 0;
        cars[i + 1] = Emulator.getInt(R, "scrollY") + Emulator.getInt(R, "carHalfH") + cars[i + 3] + 10;
        int score = Emulator.getInt(R, "score");
        Emulator.waitFor("the crash", () -> Emulator.getInt(R, "carPose") == 5);
        // A crash costs 22 points and is counted in multiplier.
        assertEquals(score - 22, Emulator.getInt(R, "score"));
        assertEquals(1, Emulator.getInt(R, "multiplier"));
        // The car is moved 2000 ahead and the lane speed restored so that later tests meet no
        // stalled car.
        cars[i + 1] += 2000;
        speeds[1] = speed;
    }

    @Test
    public void fivePicksUpOnlyBesideASignAndOnlyOnce()
    {
        toLane(1);
        int sign = signAhead();
        pickUp(sign);
        // From lane 1, 5 does not pick up a left-hand sign.
        assertEquals(0, Emulator.getInt(R, "hitCount"));
        toLane(0);
        int next = signAhead();
        int score = Emulator.getInt(R, "score");
        int crashes = Emulator.getInt(R, "multiplier");
        pickUp(next);
        assertEquals(1, Emulator.getInt(R, "hitCount"));
        // a car met on the way costs its 22 besides
        assertEquals(score + 45 - 22 * (Emulator.getInt(R, "multiplier") - crashes), Emulator.getInt(R, "score"));
        assertEquals(1, ((int[])Emulator.get(R, "leftSigns"))[next + 1]);
        // The sign is now marked taken, so a second 5 adds nothing.
        Emulator.press('5');
        assertEquals(1, Emulator.getInt(R, "hitCount"));
    }

    @Test
    public void zPickingUpTheLastGirlEndsWithTheScore()
    {
        toLane(0);
        // One short of maxHits, this pickup ends the race with the score popup, and answering it
        // files the score in table 2.
        Emulator.set(R, "hitCount", new Integer(Emulator.getInt(R, "maxHits") - 1));
        pickUp(signAhead());
        Emulator.waitFor("the score", () -> state() == 5 && GameCanvas.popupDone);
        assertTrue(Emulator.getInt(R, "score") > 0);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        assertTrue(GameCanvas.scores[2][0] > 0);
    }
}
