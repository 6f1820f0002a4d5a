import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the library that the menus rest on.
public class AnimLibraryTest
{
    @BeforeClass
    public static void host()
    {
        Emulator.start();
    }

    @Test
    public void aRecordIsReadBackAsWrittenAndAMissingStoreIsNotOpened() throws IOException
    {
        assertFalse(AnimLibrary.openStore("no such store", 1));
        AnimLibrary.beginWrite();
        AnimLibrary.writeByte(7);
        AnimLibrary.writeBoolean(true);
        AnimLibrary.writeInt(-123456);
        AnimLibrary.saveStore("test", 1);
        assertTrue(AnimLibrary.openStore("test", 1));
        assertEquals(7, AnimLibrary.readByte());
        assertTrue(AnimLibrary.readBoolean());
        assertEquals(-123456, AnimLibrary.readInt());
        try
        {
            AnimLibrary.readByte();
            fail("read past the record");
        }
        catch(IOException expected)
        {
        }
        AnimLibrary.closeStore();
    }

    @Test
    public void theTextTableHoldsEveryTextAndBreaksLines()
    {
        assertEquals("New game", AnimLibrary.getText(2));
        assertTrue(AnimLibrary.getText(34).indexOf('\n') > 0);
        assertEquals("", AnimLibrary.getText(31));
    }

    @Test
    public void wrappingBreaksAtNewlinesAndAtTheWidth()
    {
        String[] lines = AnimLibrary.wrapText("one two three four five\nsix", 0, AnimLibrary.stringWidth("one two three", 0));
        assertArrayEquals(new String[] {"one two three", "four five", "six"}, lines);
        assertArrayEquals(new String[] {"unbreakable"}, AnimLibrary.wrapText("unbreakable", 0, 1));
    }

    @Test
    public void aClipEndsAfterItsDurationUnlessItLoops()
    {
        Graphics g = Image.createImage(240, 320).getGraphics();
        AnimLibrary.startAnim("10", "pre.anm2", 1000);
        int duration = AnimLibrary.getKeyframe("pre.anm2", "10", false).duration * AnimLibrary.frameTime;
        assertTrue(AnimLibrary.drawAnim(g, "10", "pre.anm2", 120, 160, 1000 + duration - 1, -1, false));
        assertFalse(AnimLibrary.drawAnim(g, "10", "pre.anm2", 120, 160, 1000 + duration, -1, false));
        assertTrue(AnimLibrary.drawAnim(g, "10", "pre.anm2", 120, 160, 1000 + duration, -1, true));
        assertFalse(AnimLibrary.drawAnim(g, "missing", "pre.anm2", 120, 160, 1000, -1, true));
    }

    @Test
    public void aLayerMovesBetweenItsKeyframes()
    {
        // clip 10's layer: y -60 at frame 0, -17 from frame 10 on
        Keyframe k = AnimLibrary.getKeyframe("pre.anm2", "10", false);
        int[] state = new int[3];
        AnimLibrary.evaluate(k.payload, k.payload, k.values[0], k.values[0], 0, 5, state);
        assertEquals(-30, AnimLibrary.lastValue);
        assertEquals(-60 + (60 - 17) * 5 / 10, state[1]);
        AnimLibrary.evaluate(k.payload, k.payload, k.values[0], k.values[0], 0, 30, state);
        assertEquals(-17, state[1]);
        assertEquals("ready", AnimLibrary.getLayerName(k.payload, k.values[0], true));
    }

    @Test
    public void aSpriteIsDrawnOnlyInsideTheLibrarysClip()
    {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        AnimLibrary.clipRect(0, 0, 15, 40);
        AnimLibrary.drawSprite(g, GameCanvas.sprites, 97, 5, 5);
        AnimLibrary.resetClip();
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 10, 40, 1);
        assertEquals(0, row[4] & 0xffffff);
        assertTrue((row[5] & 0xffffff) != 0);
        assertTrue((row[14] & 0xffffff) != 0);
        assertEquals(0, row[15] & 0xffffff);
    }
}
