/*
 * Keeps the game's shared static state and helpers in one place. It loads resources from the class
 * path and keeps one record store record: write calls fill a buffer that saveStore stores, and
 * openStore copies a record into memory for the read calls. It parses its text formats (text
 * table, bank descriptions, animation files, geometry sections) into tables keyed by name. Drawing
 * goes through a library-wide clip rectangle that drawText and the sprite calls install on the
 * Graphics. Calls must follow an order: createBank before addSprite or addImage, loadAnim or
 * loadMovie before drawing, loadMovie before createMovie, openGeometry before readGeometry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's own library: resources, the record store, numbers, the text table and text,
// sprite banks and clipped drawing, animations with their layers, movies, geometry and
// the primitives of the map file.
final class AnimLibrary
{
    /**
     * Milliseconds per animation frame, so 1000 ms after a clip's start it is at frame 20.
     */
    static final int frameTime = 50;

    static SpriteSheet fontSheet;
    /**
     * Animation file name to a table of clip name to Keyframe; an entry lasts from loadAnim until
     * unloadAnim.
     */
    static Hashtable animations = new Hashtable();
    /**
     * The x that the last evaluate call produced.
     */
    static int lastValue;
    /**
     * A shared {x, y, cell} buffer that drawClip refills for each layer, so drawing allocates no
     * array.
     */
    static int[] scratch = new int[3];

    /**
     * The font argument of the text methods indexes this array: 0 is medium bold, 1 is small bold.
     */
    static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    /**
     * Kept parallel to fonts, so lineHeights[font] is the height of one line in that font.
     */
    static final int[] lineHeights = {fonts[0].getHeight(), fonts[1].getHeight()};

    private static MIDlet midlet;
    private static final Random random = new Random();
    /**
     * The copy of the record opened by openStore; null when no record is open.
     */
    private static DataInputStream storeIn;
    /**
     * beginWrite replaces this buffer and its stream; saveStore stores whatever bytes they hold.
     */
    private static ByteArrayOutputStream storeBytes;
    private static DataOutputStream storeOut;
    /**
     * Built on the first getText call and kept after that.
     */
    private static Hashtable texts;

    // bank -> (picture -> SpriteSheet); bank -> (picture -> Rect[]) while loading
    private static Hashtable banks = new Hashtable();
    private static Hashtable bankCells = new Hashtable();
    /**
     * The bank that createBank last parsed; readSheetInfo looks cells up in it.
     */
    private static String openBank;

    /**
     * The clip that drawText and the sprite calls set on the Graphics; resetClip makes it the
     * whole screen.
     */
    private static int clipX, clipY, clipW, clipH;

    // movie player name -> {movie file, start time}
    private static Hashtable movies = new Hashtable();
    /**
     * The file that loadMovie last loaded; createMovie binds a name to it.
     */
    private static String movieFile;
    /**
     * The text that openGeometry loaded; each readGeometry call parses all of it again.
     */
    private static String geometry;

    static
    {
        // Copies the screen size from GameCanvas when this class is first initialised; later
        // changes to those fields take effect only through another resetClip.
        resetClip();
    }

    private AnimLibrary()
    {
    }

    static void setMidlet(MIDlet m)
    {
        midlet = m;
    }

    // ---- resources

    static DataInputStream openStream(String name)
    {
        // Adds a leading slash if missing, so "a.png" and "/a.png" name the same resource; null
        // when no such resource exists.
        InputStream is = AnimLibrary.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        return is == null ? null : new DataInputStream(is);
    }

    static byte[] loadBytes(String path)
    {
        // Returns null when the resource is missing or a read fails.
        DataInputStream dis = openStream(path);
        if(dis == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try
        {
            // read returns -1 at the end of the stream, which ends the loop.
            for(int n; (n = dis.read(buf)) > 0;)
                out.write(buf, 0, n);
            dis.close();
        }
        catch(IOException e)
        {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * A missing resource gives "", which the parsers see as one empty row. If the platform has no
     * UTF-8, the UnsupportedEncodingException it throws is an IOException, so the bytes are
     * decoded with the default encoding instead.
     */
    private static String loadString(String path)
    {
        byte[] bytes = loadBytes(path);
        if(bytes == null)
            return "";
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(IOException e)
        {
            return new String(bytes);
        }
    }

    static Image loadImage(String name)
    {
        // Normalises the name, so "title" loads "/title.png"; null when the image can't be
        // created.
        if(!name.startsWith("/"))
            name = "/" + name;
        if(!name.endsWith(".png"))
            name = name + ".png";
        try
        {
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    static Image createImage(int w, int h)
    {
        return Image.createImage(w, h);
    }

    // ---- record store: one record built with the write calls, read back with the read calls

    static boolean openStore(String name, int rec)
    {
        // Opens an existing store only, because false disables creation. Any failure (no store, no
        // record with that id) returns false and leaves no record open.
        closeStore();
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try
            {
                // The whole record is copied into memory, so the store can be closed at once and
                // reads come from the copy.
                storeIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rec)));
            }
            finally
            {
                rs.closeRecordStore();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads go through the record in the order it was written; reading past its end throws
     * EOFException, which is an IOException.
     */
    static byte readByte() throws IOException
    {
        return storeIn.readByte();
    }

    static boolean readBoolean() throws IOException
    {
        return storeIn.readBoolean();
    }

    static int readInt() throws IOException
    {
        return storeIn.readInt();
    }

    static void closeStore()
    {
        storeIn = null;
    }

    static void beginWrite()
    {
        // Starts an empty record; anything written earlier and not saved is dropped.
        storeBytes = new ByteArrayOutputStream();
        storeOut = new DataOutputStream(storeBytes);
    }

    static void writeByte(int v) throws IOException
    {
        storeOut.writeByte(v);
    }

    static void writeBoolean(boolean v) throws IOException
    {
        storeOut.writeBoolean(v);
    }

    static void writeInt(int v) throws IOException
    {
        storeOut.writeInt(v);
    }

    static void saveStore(String name, int rec) throws IOException
    {
        // Creates the store if needed. Record ids are handed out in order from 1, so empty records
        // are added until id rec exists: in a new store with rec 3, ids 1, 2 and 3 are added, then
        // 3 is overwritten. Any failure is thrown again as an IOException that carries the
        // original message.
        byte[] data = storeBytes.toByteArray();
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try
            {
                while(rs.getNextRecordID() <= rec)
                    rs.addRecord(null, 0, 0);
                rs.setRecord(rec, data, 0, data.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    // ---- numbers

    static int randomInt(int n)
    {
        // Clearing the sign bit makes the value non-negative, and the modulo gives 0..n-1; n of
        // zero or less gives 0.
        return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
    }

    static int randomSpread(int center, int pct, int dir)
    {
        // Spread is pct percent of center. With center 200 and pct 10 the spread is 20: dir > 0
        // gives 200..220, dir < 0 gives 180..200, and 0 gives 180..220.
        int spread = Math.abs(percentOf(center, pct));
        if(dir > 0)
            return center + randomInt(spread + 1);
        if(dir < 0)
            return center - randomInt(spread + 1);
        return center - spread + randomInt(2 * spread + 1);
    }

    static int percentOf(int v, int pct)
    {
        // Integer division truncates toward zero: 7 at 50% is 3 and -7 at 50% is -3.
        return v * pct / 100;
    }

    static int toPercent(int a, int b)
    {
        // Truncated, so 1 of 3 gives 33; b of 0 gives 0 rather than throwing.
        return b == 0 ? 0 : a * 100 / b;
    }

    static int clampInt(int v, int min, int max)
    {
        return v < min ? min : v > max ? max : v;
    }

    static int sqrt(int v)
    {
        return (int)Math.sqrt(v);
    }

    static int sin(int deg)
    {
        // sin scaled by 1000 and rounded half up: 30 degrees gives 500, 90 gives 1000.
        return (int)Math.floor(Math.sin(Math.toRadians(deg)) * 1000 + 0.5);
    }

    static int ease(int from, int to, long duration, long elapsed)
    {
        // Linear and clamped at both ends. From 0 to 100 over 1000 ms, 250 ms elapsed gives 25.
        // The product is taken in long, so it can't overflow int.
        if(elapsed >= duration)
            return to;
        if(elapsed <= 0)
            return from;
        return from + (int)((to - from) * elapsed / duration);
    }

    static int interpolate(int from, int to, long duration, long elapsed, long steps)
    {
        if(elapsed >= duration)
            return to;
        if(elapsed <= 0)
            return from;
        // Progress moves in whole steps. From 0 to 100 over 1000 ms in 4 steps, 499 ms gives
        // 499*4/1000 = 1 step, so 100*1/4 = 25.
        return from + (int)((to - from) * (elapsed * steps / duration) / steps);
    }

    static boolean intersects(Rect a, Rect b)
    {
        // Edges are half-open, so rectangles that only touch don't intersect: a at x 0 width 10
        // and b at x 10 fail on 10 < 10.
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    // ---- map file primitives

    static int unsigned(byte b)
    {
        // Byte -1 gives 255.
        return b & 0xff;
    }

    static short getShort(byte[] bytes, int off)
    {
        // Big-endian. The low byte is masked and the high byte keeps its sign: bytes 1 and -1 give
        // 511, and bytes -1 and -2 give -2.
        return (short)((bytes[off] << 8) | (bytes[off + 1] & 0xff));
    }

    static short readShort(DataInputStream dis) throws IOException
    {
        return dis.readShort();
    }

    static int readSize(DataInputStream dis) throws IOException
    {
        // 0..65535, never negative.
        return dis.readUnsignedShort();
    }

    static String readString(DataInputStream dis) throws IOException
    {
        // Modified UTF-8 after an unsigned-short length, the form that writeUTF produces, as
        // parseAnim writes it.
        return dis.readUTF();
    }

    static char decodeChar(int code)
    {
        return (char)code;
    }

    // ---- text

    // text.txt: a line "id=text" a string, "\n" in the text breaks the line
    static String getText(int id)
    {
        // The rows are parsed once. Only rows with '=' after their first character that don't
        // start with '#' count. The key is trimmed but the value is not. The two characters
        // backslash and n in a value become a line break, and if an id appears twice the later row
        // wins.
        if(texts == null)
        {
            texts = new Hashtable();
            String[] rows = split(loadString("/text.txt"), '\n');
            for(int i = 0; i < rows.length; i++)
            {
                int eq = rows[i].indexOf('=');
                if(eq > 0 && !rows[i].startsWith("#"))
                    texts.put(rows[i].substring(0, eq).trim(), replace(rows[i].substring(eq + 1), "\\n", "\n"));
            }
        }
        String s = (String)texts.get(String.valueOf(id));
        // An unknown id gives "" rather than null.
        return s == null ? "" : s;
    }

    static void drawText(Graphics g, int x, int y, String s, int font)
    {
        // Draws a black copy one pixel right and down, then the white text over it, both inside
        // the library clip.
        g.setClip(clipX, clipY, clipW, clipH);
        g.setFont(fonts[font]);
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static int stringWidth(String s, int font)
    {
        return fonts[font].stringWidth(s);
    }

    static String[] wrapText(String s, int font, int width)
    {
        // Each '\n' paragraph is filled greedily, one word at a time. Runs of spaces count as one
        // because split drops empty words. An empty paragraph still gives one empty line.
        Vector out = new Vector();
        String[] paragraphs = split(s, '\n');
        for(int p = 0; p < paragraphs.length; p++)
        {
            String line = "";
            String[] words = split(paragraphs[p], ' ');
            for(int w = 0; w < words.length; w++)
            {
                String next = line.length() == 0 ? words[w] : line + " " + words[w];
                // A word is always placed on an empty line, so a word wider than width stands
                // alone on its line and is never split.
                if(line.length() > 0 && stringWidth(next, font) > width)
                {
                    out.addElement(line);
                    next = words[w];
                }
                line = next;
            }
            out.addElement(line);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    static int drawTextLines(Graphics g, String[] lines, int x, int y, int height, int font, int first, boolean centred)
    {
        int count = 0;
        for(int i = first; i < lines.length && (count + 1) * lineHeights[font] <= height; i++, count++)
            drawText(g, centred ? x - stringWidth(lines[i], font) / 2 : x, y + count * lineHeights[font], lines[i], font);
        return count;
    }

    // ---- sprite banks

    // a bank's description (inter.obj, ...): a line "picture cell x y width height" a cell
    static void createBank(String bank)
    {
        // Sheets already loaded for a known bank are kept, but its cell table is always replaced
        // by a fresh parse. Rows with fewer than six fields or starting with '#' are skipped, and
        // a non-numeric field throws NumberFormatException.
        openBank = bank;
        if(banks.get(bank) == null)
            banks.put(bank, new Hashtable());
        Hashtable cells = new Hashtable();
        String[] rows = split(loadString("/" + bank), '\n');
        for(int i = 0; i < rows.length; i++)
        {
            String[] f = split(rows[i].trim(), ' ');
            if(f.length < 6 || f[0].startsWith("#"))
                continue;
            int cell = Integer.parseInt(f[1]);
            Rect[] rects = (Rect[])cells.get(f[0]);
            // The picture's array grows to the highest cell index seen, so cells 0 and 3 give
            // length 4 with nulls at 1 and 2.
            if(rects == null || rects.length <= cell)
            {
                Rect[] grown = new Rect[cell + 1];
                if(rects != null)
                    System.arraycopy(rects, 0, grown, 0, rects.length);
                cells.put(f[0], rects = grown);
            }
            rects[cell] = new Rect(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        }
        bankCells.put(bank, cells);
    }

    static void addSprite(String bank, String picture, byte[] bytes)
    {
        // Decodes PNG bytes and files the image like addImage.
        addImage(bank, picture, Image.createImage(bytes, 0, bytes.length));
    }

    static void addImage(String bank, String picture, Image image)
    {
        // The bank must already exist through createBank, since loadSheet fetches its sheet table
        // without a null check. The cells are null if the bank's description lacks the picture.
        Hashtable cells = (Hashtable)bankCells.get(bank);
        loadSheet(bank, picture, image, cells == null ? null : (Rect[])cells.get(picture));
    }

    static Rect[] readSheetInfo(String picture)
    {
        // Looks in the bank last given to createBank, whatever bank the caller means.
        return (Rect[])((Hashtable)bankCells.get(openBank)).get(picture);
    }

    static void loadSheet(String bank, String picture, Rect[] info)
    {
        // Loads the picture as a class path image, with the name normalised by loadImage.
        loadSheet(bank, picture, loadImage(picture), info);
    }

    private static void loadSheet(String bank, String picture, Image image, Rect[] cells)
    {
        ((Hashtable)banks.get(bank)).put(picture, new SpriteSheet(image, cells));
    }

    static SpriteSheet getSprite(String bank, String picture)
    {
        Hashtable bankSheets = (Hashtable)banks.get(bank);
        // Null if the bank or the picture is unknown.
        return bankSheets == null ? null : (SpriteSheet)bankSheets.get(picture);
    }

    static void removeFromPack(String bank, String picture)
    {
        Hashtable bankSheets = (Hashtable)banks.get(bank);
        if(bankSheets != null)
            bankSheets.remove(picture);
    }

    static void freeBank(String bank)
    {
        // Forgets both the loaded sheets and the cell description.
        banks.remove(bank);
        bankCells.remove(bank);
    }

    static void clearBanks()
    {
        // Drops only the cell descriptions; sheets already loaded stay reachable through
        // getSprite.
        bankCells.clear();
    }

    static void clear()
    {
        clearBanks();
        // Also asks the virtual machine to collect garbage.
        System.gc();
    }

    // ---- clipped drawing

    static void clipRect(int x, int y, int w, int h)
    {
        // Later drawText and sprite calls stay inside this rectangle until resetClip or another
        // clipRect.
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    static void resetClip()
    {
        clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawSprite(Graphics g, SpriteSheet sheet, int cell, int x, int y)
    {
        drawSpriteClipped(g, sheet, cell, x, y, clipX, clipY, clipW, clipH);
    }

    static void drawSpriteClipped(Graphics g, SpriteSheet sheet, int cell, int x, int y, int cx, int cy, int cw, int ch)
    {
        // The clip becomes the library clip, intersected with the given rectangle and the cell's
        // own rectangle placed at x, y. Then the whole sheet is drawn shifted by the cell's
        // origin, so only the cell shows. A cell at (40, 0, 20, 20) drawn at (5, 5) puts the image
        // at (-35, 5) with the clip at (5, 5, 20, 20). The library clip is set again at the end.
        Rect r = sheet.cells[cell];
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(cx, cy, cw, ch);
        g.clipRect(x, y, r.width, r.height);
        g.drawImage(sheet.image, x - r.x, y - r.y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void blitRegion(int[] pixels, int x, int y, int scan, int cx, int cy, int cw, int ch, Image image, Rect r)
    {
        // Copies cell r of image into an ARGB array with row stride scan, at x, y, inside (cx, cy,
        // cw, ch). Rows past the array's end are skipped. Pixels with alpha 0 are skipped, and
        // every other pixel overwrites the target without blending.
        int[] row = new int[r.width];
        for(int j = 0; j < r.height; j++)
        {
            int py = y + j;
            if(py < cy || py >= cy + ch || py * scan >= pixels.length)
                continue;
            image.getRGB(row, 0, r.width, r.x, r.y + j, r.width, 1);
            for(int i = 0; i < r.width; i++)
            {
                int px = x + i;
                if(px >= cx && px < cx + cw && (row[i] >>> 24) != 0)
                    pixels[py * scan + px] = row[i];
            }
        }
    }

    // ---- animations

    // an animation file (pre.anm2, ...): "clip name duration [next]" starts a clip (duration in
    // frames of frameTime ms, next the index of the clip that follows); each "layer name bank
    // picture cell  frame x y  frame x y ..." line below it adds a layer, drawn as that cell of
    // the sheet (bank "-" draws nothing), at the keyframes' positions, moving in between.
    static void loadAnim(String file)
    {
        // Each file is parsed only once, so a second call keeps the existing clips and their
        // timestamps.
        if(animations.get(file) == null)
            animations.put(file, parseAnim(file));
    }

    private static Hashtable parseAnim(String file)
    {
        // Each clip becomes a Keyframe with its duration, a nextIndex of -1 when no next clip is
        // given, a payload that joins its layer records, and values holding each record's offset
        // in the payload. Layer rows before the first clip are ignored.
        Hashtable clips = new Hashtable();
        String[] rows = split(loadString(file), '\n');
        Keyframe clip = null;
        Vector starts = new Vector();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The extra pass past the last row pretends to read a "clip" row, so the last clip's
        // layers are stored too.
        for(int i = 0; i <= rows.length; i++)
        {
            String[] f = i < rows.length ? split(rows[i].trim(), ' ') : new String[] {"clip"};
            if(f[0].equals("clip"))
            {
                if(clip != null)
                {
                    clip.payload = payload.toByteArray();
                    clip.values = new short[starts.size()];
                    for(int k = 0; k < clip.values.length; k++)
                        clip.values[k] = ((Short)starts.elementAt(k)).shortValue();
                }
                if(f.length < 3)
                    continue;
                clip = new Keyframe();
                clip.duration = Integer.parseInt(f[2]);
                clip.nextIndex = (short)(f.length > 3 ? Integer.parseInt(f[3]) : -1);
                clips.put(f[1], clip);
                starts.removeAllElements();
                payload.reset();
            }
            else if(f[0].equals("layer") && clip != null)
            {
                // The offset is recorded before the record is written, so it points at the
                // record's first byte.
                starts.addElement(new Short((short)payload.size()));
                DataOutputStream out = new DataOutputStream(payload);
                try
                {
                    // Record layout: the layer name, bank and picture as UTF strings, then the
                    // cell, the keyframe count, and one (frame, x, y) triple of shorts per
                    // keyframe.
                    out.writeUTF(f[1]);
                    out.writeUTF(f[2]);
                    out.writeUTF(f[3]);
                    out.writeShort(Integer.parseInt(f[4]));
                    // Only whole triples count and trailing fields are dropped: 13 fields give
                    // (13-5)/3 = 2 keyframes, and the loop writes fields 5..10.
                    out.writeShort((f.length - 5) / 3);
                    for(int k = 5; k < f.length - (f.length - 5) % 3; k++)
                        out.writeShort(Integer.parseInt(f[k]));
                }
                catch(IOException e)
                {
                }
            }
        }
        return clips;
    }

    static void unloadAnim(String file)
    {
        animations.remove(file);
    }

    static Keyframe getKeyframe(String file, String clip, boolean flag)
    {
        Hashtable clips = (Hashtable)animations.get(file);
        // Null if the file isn't loaded or has no such clip.
        return clips == null ? null : (Keyframe)clips.get(clip);
    }

    static void startAnim(String clip, String file, long t)
    {
        Keyframe k = getKeyframe(file, clip, false);
        // Sets when the clip started; drawAnim counts frames from it when its start is -1.
        if(k != null)
            k.timestamp = t;
    }

    static void startAnim(String file, long t)
    {
        // Gives every clip of the file the same start time.
        Hashtable clips = (Hashtable)animations.get(file);
        if(clips != null)
            for(Enumeration e = clips.elements(); e.hasMoreElements();)
                ((Keyframe)e.nextElement()).timestamp = t;
    }

    // an ended clip that does not loop stays at its last frame
    static boolean drawAnim(Graphics g, String clip, String file, int x, int y, long now, long start, boolean loop)
    {
        // Frame = elapsed ms / frameTime, from start, or from the clip's timestamp when start is
        // -1, and never below 0. For a 40-frame clip started at 1000, now 3000 is frame 40.
        // Without loop that is the end: frame 40 is drawn and false is returned. With loop it
        // wraps to frame 0. Math.max keeps a zero-duration clip from dividing by zero.
        Keyframe k = getKeyframe(file, clip, false);
        if(k == null)
            return false;
        int frame = (int)((now - (start == -1 ? k.timestamp : start)) / frameTime);
        if(frame < 0)
            frame = 0;
        boolean ended = !loop && frame >= k.duration;
        frame = ended ? k.duration : frame % Math.max(1, k.duration);
        drawClip(g, k, x, y, frame);
        return !ended;
    }

    private static void drawClip(Graphics g, Keyframe k, int x, int y, int frame)
    {
        // Layers are drawn in file order, so later ones cover earlier ones. A layer whose bank and
        // picture have no loaded sheet, such as bank "-", is skipped, and so is a layer whose
        // record can't be read.
        for(int i = 0; i < k.values.length; i++)
        {
            try
            {
                DataInputStream in = layerStream(k.payload, k.values[i]);
                in.readUTF();
                SpriteSheet sheet = getSprite(in.readUTF(), in.readUTF());
                layerAt(in, frame, scratch);
                if(sheet != null)
                    drawSprite(g, sheet, scratch[2], x + scratch[0], y + scratch[1]);
            }
            catch(IOException e)
            {
            }
        }
    }

    private static DataInputStream layerStream(byte[] payload, int at)
    {
        // A stream over the payload that starts at the record's offset.
        return new DataInputStream(new ByteArrayInputStream(payload, at, payload.length - at));
    }

    static String getLayerName(byte[] payload, int at, boolean flag)
    {
        try
        {
            // The name is the record's first string; "" if it can't be read.
            return layerStream(payload, at).readUTF();
        }
        catch(IOException e)
        {
            return "";
        }
    }

    // a layer's cell and position at a frame into state {x, y, cell}, mixed mix% towards the second layer
    static void evaluate(byte[] p1, byte[] p2, int at1, int at2, int mix, int frame, int[] state)
    {
        // The cell always comes from the first layer. With mix 0 the second layer isn't read at
        // all. Otherwise, x 10 against 30 at mix 25 gives 10 + 20*25/100 = 15.
        layerAt(p1, at1, frame, state);
        if(mix != 0)
        {
            int x = state[0], y = state[1];
            layerAt(p2, at2, frame, state);
            state[0] = x + (state[0] - x) * mix / 100;
            state[1] = y + (state[1] - y) * mix / 100;
        }
        lastValue = state[0];
    }

    private static void layerAt(byte[] payload, int at, int frame, int[] state)
    {
        try
        {
            // Skips name, bank and picture; a read error leaves state partly updated.
            DataInputStream in = layerStream(payload, at);
            in.readUTF();
            in.readUTF();
            in.readUTF();
            layerAt(in, frame, state);
        }
        catch(IOException e)
        {
        }
    }

    // the layer's cell and keyframes, read from just after its name, bank and picture
    private static void layerAt(DataInputStream in, int frame, int[] state) throws IOException
    {
        // Keyframes are taken to be in ascending frame order. From the last keyframe passed on,
        // its position holds. Between two keyframes the position is linear and truncated: y -60 at
        // frame 0 and -17 at frame 10 give -60 + 43*5/10 = -39 at frame 5. No keyframes give (0,
        // 0).
        state[2] = in.readShort();
        int count = in.readShort();
        int f0 = 0, x0 = 0, y0 = 0;
        for(int i = 0; i < count; i++)
        {
            int f1 = in.readShort(), x1 = in.readShort(), y1 = in.readShort();
            if(i == 0 || frame >= f1)
            {
                f0 = f1;
                x0 = x1;
                y0 = y1;
                continue;
            }
            x0 += (x1 - x0) * (frame - f0) / (f1 - f0);
            y0 += (y1 - y0) * (frame - f0) / (f1 - f0);
            break;
        }
        state[0] = x0;
        state[1] = y0;
    }

    // ---- movies: a movie file has the form of an animation file; a player named after it
    // plays its clips from clip "0" on, each followed by its next

    static void loadMovie(String file)
    {
        // Loads the file like an animation and remembers it for the next createMovie.
        loadAnim(file);
        movieFile = file;
    }

    static void createMovie(String name)
    {
        // Binds the name to the file last loaded with loadMovie.
        movies.put(name, movieFile);
    }

    static void startMovie(String name, long t)
    {
        // Starts every clip of the movie's file at t.
        startAnim((String)movies.get(name), t);
    }

    static boolean drawMovie(Graphics g, String name, int x, int y, long now, long start, boolean loop)
    {
        String file = (String)movies.get(name);
        // Frames count from clip "0", by its timestamp when start is -1. Each clip's duration is
        // taken off in turn, following nextIndex as a clip name. Where the chain ends, play goes
        // back to clip "0" if loop is set and otherwise returns false. With clip 0 of 20 frames
        // pointing to clip 1 of 30, frame 45 is frame 25 of clip 1, and frame 50 is frame 0 of
        // clip 0 only with loop.
        Keyframe first = getKeyframe(file, "0", false);
        if(first == null)
            return false;
        int frame = Math.max(0, (int)((now - (start == -1 ? first.timestamp : start)) / frameTime));
        Keyframe k = first;
        while(frame >= k.duration)
        {
            // A clip of zero duration still uses one frame, so the walk always reaches a clip
            // where the frame is inside.
            frame -= Math.max(1, k.duration);
            k = k.nextIndex >= 0 ? getKeyframe(file, String.valueOf(k.nextIndex), false) : loop ? first : null;
            if(k == null)
                return false;
        }
        drawClip(g, k, x, y, frame);
        return true;
    }

    static void releaseMovies()
    {
        // Unloads the file of every movie name, then forgets the names.
        for(Enumeration e = movies.elements(); e.hasMoreElements();)
            unloadAnim((String)e.nextElement());
        movies.clear();
    }

    // ---- geometry: "[section]" starts a section, a line "key = v0 v1 v2 ..." an entry

    static void openGeometry(String file)
    {
        // A missing file gives "", so its sections are empty.
        geometry = loadString(file);
    }

    static Hashtable readGeometry(String section)
    {
        Hashtable table = new Hashtable();
        // Needs openGeometry first. A "[name]" row switches collection on for the wanted section
        // and off for any other, and rows before the first header are ignored. Under "[menu]" the
        // row "title = 10 20" maps "title" to {10, 20}. A later duplicate key wins.
        String[] rows = split(geometry, '\n');
        boolean inside = false;
        for(int i = 0; i < rows.length; i++)
        {
            String row = rows[i].trim();
            if(row.startsWith("["))
                inside = row.equals("[" + section + "]");
            int eq = row.indexOf('=');
            if(!inside || eq < 0)
                continue;
            String[] f = split(row.substring(eq + 1).trim(), ' ');
            int[] values = new int[f.length];
            for(int k = 0; k < f.length; k++)
                values[k] = Integer.parseInt(f[k]);
            table.put(row.substring(0, eq).trim(), values);
        }
        return table;
    }

    static void closeGeometry()
    {
        geometry = null;
    }

    // ---- strings

    private static String[] split(String s, char c)
    {
        Vector parts = new Vector();
        int from = 0;
        // Splits at every c. On ' ' empty parts are dropped, so "a  b" gives {"a", "b"}. On '\n'
        // each part loses one trailing '\r', so CRLF text parses like LF text. The result is never
        // empty: "  " on ' ' gives {""}.
        for(int i = s.indexOf(c); i >= 0; i = s.indexOf(c, from))
        {
            parts.addElement(s.substring(from, i));
            from = i + 1;
        }
        parts.addElement(s.substring(from));
        for(int i = parts.size() - 1; i >= 0; i--)
            if(c == ' ' && ((String)parts.elementAt(i)).length() == 0)
                parts.removeElementAt(i);
            else if(c == '\n')
                parts.setElementAt(trimEnd((String)parts.elementAt(i)), i);
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out.length == 0 ? new String[] {""} : out;
    }

    private static String trimEnd(String s)
    {
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static String replace(String s, String from, String to)
    {
        StringBuffer out = new StringBuffer();
        int at = 0;
        // Replaces every occurrence, left to right, without overlaps.
        for(int i = s.indexOf(from); i >= 0; i = s.indexOf(from, at))
        {
            out.append(s.substring(at, i)).append(to);
            at = i + from.length();
        }
        return out.append(s.substring(at)).toString();
    }
}
