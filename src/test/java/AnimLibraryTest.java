/*
 * JUnit tests that start the emulator once, then check the library against the game's own
 * resources. They cover a record written and read back, the text table, wrapping, how a clip ends,
 * keyframe interpolation and clipped sprite drawing. They also build maps byte by byte for
 * TileMap.load and check what they start and draw.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the library that the menus rest on, and of the rhythm game's map.
public class AnimLibraryTest
{
    @BeforeClass
    public static void host()
    {
        // Runs once before every test in the class. The clip tests read pre.anm2's clips without
        // loading the file themselves.
        Emulator.start();
    }

    @Test
    public void aRecordIsReadBackAsWrittenAndAMissingStoreIsNotOpened() throws IOException
    {
        // A store that doesn't exist is reported as false, not thrown.
        assertFalse(AnimLibrary.openStore("no such store", 1));
        AnimLibrary.beginWrite();
        AnimLibrary.writeByte(7);
        AnimLibrary.writeBoolean(true);
        AnimLibrary.writeInt(-123456);
        // saveStore adds empty records until id 1 exists, then fills it.
        AnimLibrary.saveStore("test", 1);
        assertTrue(AnimLibrary.openStore("test", 1));
        assertEquals(7, AnimLibrary.readByte());
        assertTrue(AnimLibrary.readBoolean());
        assertEquals(-123456, AnimLibrary.readInt());
        try
        {
            // The record holds 1 + 1 + 4 = 6 bytes, so a seventh read reaches the end and throws
            // EOFException.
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
        // An id that yields no text gives an empty string.
        assertEquals("", AnimLibrary.getText(31));
    }

    @Test
    public void wrappingBreaksAtNewlinesAndAtTheWidth()
    {
        // The width is exactly that of "one two three", so adding "four" overflows it, and the
        // newline puts "six" on its own line. A single word wider than the width of 1 stays whole.
        String[] lines = AnimLibrary.wrapText("one two three four five\nsix", 0, AnimLibrary.stringWidth("one two three", 0));
        assertArrayEquals(new String[] {"one two three", "four five", "six"}, lines);
        assertArrayEquals(new String[] {"unbreakable"}, AnimLibrary.wrapText("unbreakable", 0, 1));
    }

    @Test
    public void aClipEndsAfterItsDurationUnlessItLoops()
    {
        Graphics g = Image.createImage(240, 320).getGraphics();
        AnimLibrary.startAnim("10", "pre.anm2", 1000);
        // Duration in ms is the clip's frames times 50.
        int duration = AnimLibrary.getKeyframe("pre.anm2", "10", false).duration * AnimLibrary.frameTime;
        // One millisecond before the end the clip still runs. At the end a non-looping clip
        // reports false, while a looping one wraps to frame 0 and reports true.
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
        // Mix 0 ignores the second layer. At frame 5 y is -60 + 43*5/10 = -39, and lastValue holds
        // the x, -30.
        AnimLibrary.evaluate(k.payload, k.payload, k.values[0], k.values[0], 0, 5, state);
        assertEquals(-30, AnimLibrary.lastValue);
        assertEquals(-60 + (60 - 17) * 5 / 10, state[1]);
        // Frame 30 is past the last keyframe, so its y of -17 holds.
        AnimLibrary.evaluate(k.payload, k.payload, k.values[0], k.values[0], 0, 30, state);
        assertEquals(-17, state[1]);
        assertEquals("ready", AnimLibrary.getLayerName(k.payload, k.values[0], true));
    }

    @Test
    public void aSpriteIsDrawnOnlyInsideTheLibrarysClip()
    {
        // A black 40x40 target, with the library clip narrowed to x 0..14 and cell 97 drawn at (5,
        // 5). On row 10, pixel 4 lies left of the sprite and pixel 15 outside the clip, so both
        // stay black. Pixels 5 and 14 lie in both, so they take the sprite's non-black colour.
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        AnimLibrary.clipRect(0, 0, 15, 40);
        AnimLibrary.drawSprite(g, GameCanvas.sprites, 97, 5, 5);
        // Restores the full-screen clip for the tests that follow.
        AnimLibrary.resetClip();
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 10, 40, 1);
        assertEquals(0, row[4] & 0xffffff);
        assertTrue((row[5] & 0xffffff) != 0);
        assertTrue((row[14] & 0xffffff) != 0);
        assertEquals(0, row[15] & 0xffffff);
    }

    // a map 240x40 of one layer on timo.obj's f1.png (cell 0: 40x40) with pre.anm2's clips, as TileMap.load reads it
    private static DataInputStream map(int scale, int type, byte[] commands, byte[] objects, byte[] cells) throws IOException
    {
        // Header: byte 1, width 240, height 40, one bank with its picture, one animation file,
        // then the layer count 1 and the layer's nine bytes, which begin with scale and type.
        // After that come the commands, objects and cells, each behind an unsigned-short length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(240);
        out.writeShort(40);
        out.writeByte(1);
        out.writeUTF("timo.obj");
        out.writeUTF("f1.png");
        out.writeShort(1);
        out.writeUTF("pre.anm2");
        out.writeByte(1);
        out.write(new byte[] {(byte)scale, (byte)type, 0, 0, 0, 40, 0, 40, 0});
        for(byte[] b : new byte[][] {commands, objects, cells})
        {
            out.writeShort(b.length);
            out.write(b);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void aMapTextWithScaledCoordinatesStartsItsClip() throws IOException
    {
        // The last two command bytes spell clip name "10", whose timestamp updateTexts sets to its
        // time of 5000.
        TileMap.load(map(2, 2, new byte[] {2, 10, 5, 0, 0, 2, '1', '0'}, new byte[] {0, 0}, new byte[0]));
        TileMap.updateTexts(5000);
        assertEquals(5000, AnimLibrary.getKeyframe("pre.anm2", "10", false).timestamp);
    }

    @Test
    public void aMapOfManyObjectsInCellsIsDrawnScrolledOrNot() throws IOException
    {
        // objects 0..127 at x 0, 128 and 129 at x 200, listed in three cell records
        byte[] commands = new byte[130 * 7];
        byte[] objects = new byte[130 * 2];
        byte[] cells = new byte[3 + 64 + 3 + 64 + 3 + 2];
        // Each object has a 7-byte command that starts with 1 and holds its x in the third byte.
        // The object table stores each command's offset i*7 big-endian. A cell record starts every
        // 64 objects with a 3-byte header. Its first byte is the record size: 67, 67, then 3 + 2 =
        // 5. Its third byte is 0, 0, then 5. After the header comes one byte per object index, and
        // 128 and 129 are stored as -128 and -127.
        for(int i = 0, c = 0; i < 130; i++)
        {
            commands[i * 7] = 1;
            commands[i * 7 + 2] = (byte)(i < 128 ? 0 : 200);
            objects[i * 2 + 1] = (byte)(i * 7);
            objects[i * 2] = (byte)(i * 7 >> 8);
            if(i % 64 == 0)
            {
                cells[c] = (byte)(3 + Math.min(64, 130 - i));
                cells[c + 2] = (byte)(i / 128 * 5);
                c += 3;
            }
            cells[c++] = (byte)i;
        }
        // The map's bank and its f1.png sheet must exist before the map is drawn.
        AnimLibrary.createBank("timo.obj");
        AnimLibrary.addSprite("timo.obj", "f1.png", AnimLibrary.loadBytes("/f1.png"));
        // The same map is drawn unscrolled and then scrolled. Pixel 220 of row 20 lies within the
        // 40-wide cell drawn for the objects at x 200, and must have the same colour both times.
        for(int scrolled = 0; scrolled < 2; scrolled++)
        {
            TileMap.load(map(1, 1, commands, objects, cells));
            TileMap.setMode(scrolled == 1, false);
            TileMap.setView(0, 0, 240, 40);
            Image image = Image.createImage(240, 40);
            TileMap.draw(image.getGraphics(), 0, 0, 0);
            int[] row = new int[240];
            image.getRGB(row, 0, 240, 0, 20, 240, 1);
            assertEquals(0xace550, row[220] & 0xffffff);
        }
    }
}
