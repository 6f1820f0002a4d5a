/*
 * Starts the application: the constructor builds the game canvas, startApp loads saved options and
 * starts the canvas, and destroyApp waits 200 ms before notifying the platform. loadOptions and
 * saveOptions keep the level, unlocks, scores, vibration and sound settings in the "options"
 * record store. Both read and write the fields in the same fixed order, and vibrate honours the
 * stored vibration setting.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SummerHot extends MIDlet implements AudioControl
{

    public SummerHot()
    {
        midlet = this;
        canvas = new GameCanvas(midlet);
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        // startApp can be called again after a pause; this work only runs while thread is null.
        if(thread == null)
        {
            AnimLibrary.setMidlet(midlet);
            loadOptions();
            canvas.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected synchronized void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        try
        {
            Thread.sleep(200L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Sets defaults first: vibration on, level 0, only the first picture unlocked, and arrays
     * created if missing. Then it reads the store in a fixed order: level byte, 4 mini-game flags,
     * 5 picture flags, 5 by 5 scores, vibration byte, sound flag. Returns true only when every
     * read succeeded; after an IOException, the values read so far stay.
     */
    static boolean loadOptions()
    {
        boolean flag = false;
        vibrateOn = 1;
        if(GameCanvas.miniGamesUnlocked == null)
            GameCanvas.miniGamesUnlocked = new boolean[4];
        if(GameCanvas.picturesUnlocked == null)
            GameCanvas.picturesUnlocked = new boolean[5];
        if(GameCanvas.scores == null)
        {
            GameCanvas.scores = new int[5][];
            for(int i = 0; i < 5; i++)
                GameCanvas.scores[i] = new int[5];

        }
        level = 0;
        GameCanvas.levelIndex = 0;
        GameCanvas.picturesUnlocked[0] = true;
        if(AnimLibrary.openStore("options", 1))
        {
            try
            {
                GameCanvas.levelIndex = AnimLibrary.readByte();
                level = GameCanvas.levelIndex;
                for(int j = 0; j < 4; j++)
                    GameCanvas.miniGamesUnlocked[j] = AnimLibrary.readBoolean();

                for(int k = 0; k < 5; k++)
                    GameCanvas.picturesUnlocked[k] = AnimLibrary.readBoolean();

                for(int l = 0; l < 5; l++)
                {
                    for(int i1 = 0; i1 < 5; i1++)
                        GameCanvas.scores[l][i1] = AnimLibrary.readInt();

                }

                vibrateOn = AnimLibrary.readByte();
                SoundPlayer.setEnabled(AnimLibrary.readBoolean());
                flag = true;
            }
            catch(IOException ioexception) { }
            AnimLibrary.closeStore();
        }
        return flag;
    }

    static void saveOptions()
    {
        AnimLibrary.beginWrite();
        // A levelIndex of 100 or more is not stored; the previously kept level is written instead.
        level = GameCanvas.levelIndex >= 100 ? level : GameCanvas.levelIndex;
        try
        {
            AnimLibrary.writeByte(level);
            for(int i = 0; i < 4; i++)
                AnimLibrary.writeBoolean(GameCanvas.miniGamesUnlocked[i]);

            for(int j = 0; j < 5; j++)
                AnimLibrary.writeBoolean(GameCanvas.picturesUnlocked[j]);

            for(int k = 0; k < 5; k++)
            {
                for(int l = 0; l < 5; l++)
                    AnimLibrary.writeInt(GameCanvas.scores[k][l]);

            }

            AnimLibrary.writeByte(vibrateOn);
            AnimLibrary.writeBoolean(SoundPlayer.isEnabled());
            // Reached only when every write above succeeded; an IOException skips saving without
            // any report.
            AnimLibrary.saveStore("options", 1);
        }
        catch(IOException ioexception) { }
    }

    public static void vibrate(int i)
    {
        // Vibrates only when the stored setting is 1, and any error from the display is ignored.
        if(vibrateOn == 1)
        {
            try
            {
                display.vibrate(i);
            }
            catch(Throwable throwable) { }
        }
    }

    static GameCanvas canvas;
    static byte state = -1;
    static boolean running = true;
    static Thread thread;
    static Display display;
    /**
     * 1 enables vibration; loaded and saved with the other options.
     */
    static byte vibrateOn;
    private static SummerHot midlet;
    static byte level;
}
