import org.microemu.app.Headless;

// Starts SummerHot in MicroEmulator's Headless host, once per test JVM, and presses its keys.
final class Emulator
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private Emulator()
    {
    }

    // the main menu, after the splash pictures and the sound question (answered No)
    static GameCanvas start()
    {
        // canvas is null only before the first start. Later calls in the same JVM return the
        // running game, so all test classes share one game state.
        if(SummerHot.canvas == null)
        {
            // The 240 by 320 device gives the 240-pixel width that DanceTest builds on.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "target/SummerHot.jad", "SummerHot"});
            waitFor("the sound question", () -> GameCanvas.popupImage != null && SummerHot.state == GameCanvas.ST_MENU);
            waitFor("the popup", () -> GameCanvas.popupDone);
            // The '8' moves the sound question's choice to No, and the left soft key confirms it.
            press('8');
            press(SOFT_LEFT);
            waitFor("the main menu", () -> GameCanvas.popupImage == null && MenuScreen.scrollPos == MenuScreen.viewTop);
        }
        return SummerHot.canvas;
    }

    static MenuScreen menu()
    {
        return SummerHot.canvas.overlay;
    }

    // moves the highlight down to the item and selects it
    static void choose(int itemId)
    {
        MenuScreen m = menu();
        // The loop gives up after more than itemCount presses, so an item not in the menu fails
        // instead of cycling forever. It relies on down wrapping from the last row to the first.
        for(int n = 0; m.itemIds[m.selected] != itemId; n++)
        {
            if(n > m.itemCount)
                throw new AssertionError("no item " + itemId + " in menu mode " + m.mode);
            press('8');
            // The wait lets the highlight settle before the next press, so each press moves one
            // row.
            waitFor("the highlight", () -> m.lastSelected == m.selected && MenuScreen.moveStart == 0);
        }
        press(SOFT_LEFT);
    }

    // the menu panel of that mode, fully in
    static void waitForMode(byte mode)
    {
        // The mode alone is not enough: the panel must also have stopped scrolling and reached
        // viewTop.
        waitFor("menu mode " + mode, () -> menu() != null && menu().mode == mode && !MenuScreen.scrolling && MenuScreen.scrollPos == MenuScreen.viewTop);
    }

    // from the main menu into a level: a story level by New game (0) or Continue, a mini-game (101..104) from its menu
    static void play(int level)
    {
        if(level > 100)
        {
            // The mini-game is unlocked first so a locked one cannot stop the test. Its row is
            // level - 101; for 104 that is 3.
            GameCanvas.miniGamesUnlocked[level - 101] = true;
            choose(3);
            waitForMode(MenuScreen.MODE_MINI_GAMES);
            while(menu().selected != level - 101)
            {
                press('8');
                waitFor("the next game", () -> MenuScreen.moveStart == 0);
            }
            press(SOFT_LEFT);
        }
        else
            choose(level == 0 ? 2 : 25);
        waitFor("the level", () -> SummerHot.state == GameCanvas.ST_PLAYGAME && GameCanvas.levelIndex == level && !GameCanvas.loading);
    }

    // answers the popup that is up, once it is fully in
    static void answer(int key)
    {
        waitFor("a popup", () -> GameCanvas.popupImage != null && GameCanvas.popupDone);
        press(key);
    }

    // a private field of a game screen (static where the target is its class), read or set as the game has it
    static Object get(Object target, String name)
    {
        try
        {
            // A Class target means a static field, read with a null instance.
            return field(target, name).get(target instanceof Class ? null : target);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target instanceof Class ? null : target, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Object target, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only in the class itself, not in its superclasses.
        java.lang.reflect.Field f = (target instanceof Class ? (Class)target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // a private method of a game screen, called as the game calls it
    static Object call(Object target, String name, Class[] types, Object... args)
    {
        try
        {
            java.lang.reflect.Method m = (target instanceof Class ? (Class)target : target.getClass()).getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object c, String name)
    {
        // Going through Number lets byte, int and long fields all be read. A long is cut to its
        // low 32 bits.
        return ((Number)get(c, name)).intValue();
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(String what, Condition c)
    {
        // Each wait polls every 20 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    // a key goes in as the device hands it over, and is taken at the game's next frame
    static void press(int key)
    {
        SummerHot.canvas.keyPressed(key);
        SummerHot.canvas.keyReleased(key);
        // Callers read the key's effect as soon as press returns, as MenuTest does with rowY, so
        // the pause must cover a frame.
        sleep(250);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
