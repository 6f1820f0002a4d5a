/*
 * Each test starts from the main menu that Emulator.start reaches once per JVM. It must leave the
 * game back there, usually with soft right, because the next test's setup waits for that mode.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The start and the main menu's jobs, each back at the main menu at its end.
public class MenuTest
{
    MenuScreen menu;

    @Before
    public void mainMenu()
    {
        Emulator.start();
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        menu = Emulator.menu();
    }

    @Test
    public void startsAtTheMainMenuWithTheSoundAnswered()
    {
        assertEquals(GameCanvas.ST_MENU, SummerHot.state);
        // Item 2, New game, is first because no Continue is offered yet.
        assertEquals(2, menu.itemIds[0]);
        assertEquals(8, menu.itemCount);
        assertNotNull(GameCanvas.frames[100]);
    }

    @Test
    public void upFromTheTopWrapsToExitAndScrollsTheList()
    {
        int top = MenuScreen.rowY;
        Emulator.press('2');
        Emulator.waitFor("the scroll", () -> MenuScreen.moveStart == 0 && menu.lastSelected == menu.selected);
        // Going up from the top item wraps to Exit at the bottom, which scrolls the rows up. Going
        // down again wraps back to the first row at its old place.
        assertEquals(9, menu.itemIds[menu.selected]);
        assertTrue(MenuScreen.rowY < top);
        Emulator.press('8');
        Emulator.waitFor("the scroll", () -> MenuScreen.moveStart == 0 && menu.lastSelected == menu.selected);
        assertEquals(0, menu.selected);
        assertEquals(top, MenuScreen.rowY);
    }

    @Test
    public void backAsksToExitAndNoStays()
    {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the question", () -> GameCanvas.popupDone);
        // 8 moves the highlight to No before soft left confirms. The popup is already gone after
        // press's 250 ms wait.
        Emulator.press('8');
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(GameCanvas.popupImage);
        assertTrue(SummerHot.running);
    }

    @Test
    public void helpTextScrolls()
    {
        Emulator.choose(4);
        Emulator.waitForMode(MenuScreen.MODE_HELP);
        assertTrue(menu.lines.length > 10);
        int y = MenuScreen.rowY;
        Emulator.press('8');
        // One press of 8 scrolls the help text by exactly one row.
        assertEquals(y - MenuScreen.rowHeight, MenuScreen.rowY);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void highScoresShowFiveTablesThenFiveScoresThatStayInPlace()
    {
        // Table 2 belongs to mini-game 102, which item 102 opens below.
        GameCanvas.scores[2][0] = 1234;
        Emulator.choose(5);
        Emulator.waitForMode(MenuScreen.MODE_HIGH_SCORES);
        assertEquals(5, menu.itemCount);
        Emulator.choose(102);
        Emulator.waitForMode(MenuScreen.MODE_SCORES);
        assertArrayEquals(new String[] {"1234", "0", "0", "0", "0"}, menu.lines);
        int y = MenuScreen.rowY;
        Emulator.press('8');
        // Five scores fit without scrolling, so 8 leaves them in place.
        assertEquals(y, MenuScreen.rowY);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMode(MenuScreen.MODE_HIGH_SCORES);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void galleryShowsTheUnlockedPictures()
    {
        Emulator.choose(6);
        Emulator.waitForMode(MenuScreen.MODE_GALLERY);
        assertEquals(1, menu.itemCount);
        assertNotNull(MenuScreen.itemImage);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void optionsToggleAndAreRestoredAtTheNextStart()
    {
        Emulator.choose(7);
        Emulator.waitForMode(MenuScreen.MODE_OPTIONS);
        assertEquals(1, SummerHot.vibrateOn);
        // After these two selections vibration is off and sound is on. The in-memory values are
        // then changed so that loadOptions can show the stored ones come back.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(28);
        assertEquals(0, SummerHot.vibrateOn);
        assertTrue(SoundPlayer.isEnabled());
        SummerHot.vibrateOn = 1;
        SoundPlayer.setEnabled(false);
        assertTrue(SummerHot.loadOptions());
        assertEquals(0, SummerHot.vibrateOn);
        assertTrue(SoundPlayer.isEnabled());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheJadPropertiesThenTheText()
    {
        Emulator.choose(8);
        Emulator.waitForMode(MenuScreen.MODE_ABOUT);
        // The first three lines come from target/SummerHot.jad, which the host loads at start.
        // Only the first five characters of text 99 are compared.
        assertEquals("Shamrock", menu.lines[0]);
        assertEquals("SummerHot", menu.lines[1]);
        assertEquals("1.0.0", menu.lines[2]);
        assertTrue(menu.lines[3].startsWith(AnimLibrary.getText(99).substring(0, 5)));
        Emulator.press(Emulator.SOFT_RIGHT);
    }
}
