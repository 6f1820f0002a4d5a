/*
 * Choosing item 9 from the main menu raises the exit question. Soft left answers it, and joining
 * the game thread shows that the MIDlet has stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksThenYesEndsTheMidlet() throws Exception
    {
        Emulator.start();
        Emulator.waitForMode(MenuScreen.MODE_MENU);
        Emulator.choose(9);
        Emulator.waitFor("the question", () -> GameCanvas.popupDone);
        assertTrue(SummerHot.thread.isAlive());
        Emulator.press(Emulator.SOFT_LEFT);
        SummerHot.thread.join(5000);
        assertFalse(SummerHot.running);
        assertFalse(SummerHot.thread.isAlive());
    }
}
