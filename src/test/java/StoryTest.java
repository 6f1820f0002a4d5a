/*
 * Plays the story through the real menus, in name order, so that each test inherits the saved
 * level, options and scores left by the ones before. It covers finishing level 0 into level 1's
 * catch game, the pause menu, Continue, New game over a saved level, a locked mini-game, unlock
 * messages, the score tables and the last level. Helpers share the pause and return paths, and
 * reelState reads the catch game's state array, giving -1 before that array exists.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The story across levels, the pause menu, Continue, unlocks and the high-score tables, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    @Before
    public void host()
    {
        Emulator.start();
    }

    static void pause()
    {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForMode(MenuScreen.MODE_PAUSE);
    }

    static int reelState()
    {
        int[] states = (int[])Emulator.get(ReelGame.class, "states");
        return states == null ? -1 : states[0];
    }

    // the catch game of story level 1, past its rules and goal
    static void catchGame()
    {
        // The catch game opens at state 1 and runs at state 4 after two popups.
        Emulator.waitFor("the catch game", () -> SummerHot.state == GameCanvas.ST_PLAYGAME && !GameCanvas.loading && reelState() == 1);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the reels", () -> reelState() == 4);
    }

    static void toMainMenu()
    {
        pause();
        // Pause item 27 asks a question before leaving. Yes returns to the main menu.
        Emulator.choose(27);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
    }

    @Test
    public void aStoryLevelEndsWithItsScoreAndTheNextLevelStartsAndIsSaved() throws IOException
    {
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        Emulator.play(0);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the run", () -> RhythmScreen.phase == 0 && GameCanvas.popupImage == null);
        RhythmScreen.score = 40;
        RhythmScreen.timeLimit = 1;
        Emulator.waitFor("the score", () -> GameCanvas.popupDone);
        assertEquals(AnimLibrary.getText(94), GameCanvas.popupLines[0]);
        assertEquals(AnimLibrary.getText(105) + 40 + AnimLibrary.getText(106), GameCanvas.popupLines[1]);
        Emulator.press(Emulator.SOFT_LEFT);
        catchGame();
        assertEquals(40, GameCanvas.pendingScore);
        // Record 1 of the options store begins with 1, the level just reached.
        assertTrue(AnimLibrary.openStore("options", 1));
        assertEquals(1, AnimLibrary.readByte());
        AnimLibrary.closeStore();
    }

    @Test
    public void bThePauseMenuResumesRestartsAndComesBackFromHelpAndOptions()
    {
        pause();
        // The pause menu's first five items are Continue, restart, Help, Options and the exit to
        // the menu, the last of which toMainMenu uses.
        assertArrayEquals(new int[] {25, 1, 4, 7, 27}, java.util.Arrays.copyOf(Emulator.menu().itemIds, 5));
        Emulator.choose(4);
        Emulator.waitForMode(MenuScreen.MODE_HELP);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMode(MenuScreen.MODE_PAUSE);
        Emulator.choose(7);
        Emulator.waitForMode(MenuScreen.MODE_OPTIONS);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMode(MenuScreen.MODE_PAUSE);
        Emulator.choose(25);
        Emulator.waitFor("the game again", () -> SummerHot.canvas.overlay == null);
        // Resuming leaves the reels in state 4, where pausing found them. Restarting goes back
        // through the rules.
        assertEquals(4, reelState());
        pause();
        Emulator.choose(1);
        catchGame();
        toMainMenu();
        // With a level saved, Continue, item 25, now heads the main menu.
        assertEquals(25, Emulator.menu().itemIds[0]);
    }

    @Test
    public void cContinueResumesAtTheSavedLevel()
    {
        Emulator.choose(25);
        catchGame();
        assertEquals(1, GameCanvas.levelIndex);
        toMainMenu();
    }

    @Test
    public void dNewGameOverASavedLevelAsksFirstEvenAfterDecliningToExit()
    {
        // Soft right asks to exit, and 8 then soft left declines. New game must still ask about
        // the saved level, and yes starts level 0 without quitting.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.answer('8');
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        Emulator.choose(2);
        Emulator.waitFor("the question", () -> GameCanvas.popupDone);
        // Text 110 is split over two popup lines, joined here with a space.
        assertEquals(AnimLibrary.getText(110), GameCanvas.popupLines[0] + " " + GameCanvas.popupLines[1]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("story level 0", () -> SummerHot.state == GameCanvas.ST_PLAYGAME && GameCanvas.levelIndex == 0 && !GameCanvas.loading);
        assertTrue(SummerHot.running);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the run", () -> RhythmScreen.phase == 0 && GameCanvas.popupImage == null);
        toMainMenu();
    }

    @Test
    public void eALockedMiniGameDoesNothing()
    {
        GameCanvas.miniGamesUnlocked[1] = false;
        Emulator.choose(3);
        Emulator.waitForMode(MenuScreen.MODE_MINI_GAMES);
        Emulator.press('8');
        Emulator.waitFor("the race", () -> MenuScreen.moveStart == 0);
        Emulator.press(Emulator.SOFT_LEFT);
        // After a second the menu is still in the mini-games mode, unchanged, and the state is
        // ST_MENU: selecting the locked race did nothing.
        Emulator.sleep(1000);
        Emulator.waitForMode(MenuScreen.MODE_MINI_GAMES);
        assertEquals(GameCanvas.ST_MENU, SummerHot.state);
        assertFalse(MenuScreen.finished);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
    }

    @Test
    public void fLevelsUnlockMiniGamesAndPicturesOnce()
    {
        byte saved = GameCanvas.levelIndex;
        GameCanvas.levelIndex = 3;
        // At level 3, message 10 first announces the unlock with text 93 and sets the flag. A
        // second call finds it set and falls back to text 94.
        assertTrue(SummerHot.canvas.buildMessage(10).startsWith(AnimLibrary.getText(93)));
        assertTrue(GameCanvas.miniGamesUnlocked[0]);
        assertTrue(SummerHot.canvas.buildMessage(10).startsWith(AnimLibrary.getText(94)));
        GameCanvas.levelIndex = 17;
        // Level 17 unlocks picture 4 with text 92, and level 19 gives text 108.
        assertTrue(SummerHot.canvas.buildMessage(10).startsWith(AnimLibrary.getText(92)));
        assertTrue(GameCanvas.picturesUnlocked[4]);
        GameCanvas.levelIndex = 19;
        assertTrue(SummerHot.canvas.buildMessage(10).startsWith(AnimLibrary.getText(108)));
        GameCanvas.levelIndex = saved;
        // Clearing the flag in memory only, then reloading, shows that both unlocks were stored.
        GameCanvas.picturesUnlocked[4] = false;
        assertTrue(SummerHot.loadOptions());
        assertTrue(GameCanvas.miniGamesUnlocked[0]);
        assertTrue(GameCanvas.picturesUnlocked[4]);
    }

    @Test
    public void gAScoreTakesItsPlaceInATableOfFive()
    {
        GameCanvas.scores[1] = new int[] {500, 400, 300, 200, 100};
        GameCanvas.pendingScore = 350;
        Emulator.call(SummerHot.canvas, "saveScore", new Class[] {int.class}, 1);
        // 350 is inserted in descending order and 100 drops off the end. The table is stored and
        // pendingScore cleared.
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, GameCanvas.scores[1]);
        assertEquals(0, GameCanvas.pendingScore);
        GameCanvas.scores[1] = new int[5];
        assertTrue(SummerHot.loadOptions());
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, GameCanvas.scores[1]);
    }

    @Test
    public void hTheLastLevelPutsTheTotalInTheStoryTable()
    {
        // With the saved level set to 19, the Help round trip ends on the main menu, and play(19)
        // then continues at that level, a dance.
        SummerHot.level = 19;
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        Emulator.choose(4);
        Emulator.waitForMode(MenuScreen.MODE_HELP);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        GameCanvas.pendingScore = 1000;
        Emulator.play(19);
        DanceScreen dance = GameCanvas.danceScreen;
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the dance", () -> Emulator.getInt(dance, "state") == 8);
        // Backdating lastInput ends the dance, and 5 answers its last popup.
        Emulator.set(dance, "lastInput", new Long(GameCanvas.gameTime - 1000000));
        Emulator.answer('5');
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        // The story table gets the 1000 carried in plus the dance's 100, and the saved level
        // resets to 0, so New game heads the menu again.
        assertEquals(1100, GameCanvas.scores[0][0]);
        assertEquals(0, SummerHot.level);
        assertEquals(2, Emulator.menu().itemIds[0]);
    }
}
