/*
 * Drives the game's menu screens. A mode value picks which text IDs or wrapped text lines setMode
 * builds, and layout turns them into row height, content height, a visible window and a starting
 * Y. Each frame, update moves the panel's slide position (scrollPos) and any eased row scroll.
 * paint hands off to one of three drawers (item list, text lines or icon pages), and each of them
 * draws the shared backdrop first. onKey either answers an open popup or moves the selection,
 * while select and cancel first start the panel sliding out and run their action only when update
 * calls them again after the slide. The band and streak animation state is static, so every
 * instance shares it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements AudioControl{
  /**
   * paint groups these values: menu, high scores, pause and options use the item list; help,
   * scores and about use text lines; mini games and gallery use one-item-per-page icons.
   */
  final static byte MODE_MENU = 0;

  final static byte MODE_HELP = 2;

  final static byte MODE_MINI_GAMES = 3;

  final static byte MODE_GALLERY = 4;

  final static byte MODE_HIGH_SCORES = 5;

  final static byte MODE_SCORES = 6;

  final static byte MODE_PAUSE = 7;

  final static byte MODE_ABOUT = 8;

  final static byte MODE_OPTIONS = 9;

  /**
   * The owning canvas: it supplies the MIDlet, the cover logo, the overlay and setState, which is
   * how leaving the menu switches the game state.
   */
  GameCanvas game;

  // the current screen mode
  byte mode;

  // number of menu items
  byte itemCount;

  // the IDs of the menu item
  int[] itemIds;

  // array of item flags
  byte[] itemFlags;

  // the animation time of the menu item
  long[] itemTimes;

  // the currently selected menu item
  byte selected;

  // the last selected menu item
  byte lastSelected;

  // the wrapped text lines shown instead of items
  String[] lines;

  // bands time of menu
  static long timeBase;

  // the streaks drawn over the bands
  static int[][] streaks;

  // the start times of the streaks
  static long[] streakTimes;

  // bands properties array: {y, thickness, swing, thickness_swing, swing_period, thickness_period, color_r1, color_g1, color_b1, color_r2, color_g2, color_b2, color_period}
  static int[][] bands =
  {
    {0, 4, 2, 2, 3222, 1514, 153, 154, 65, 190, 191, 61, 2501},
    {6, 7, 2, 2, 5314, 2378, 206, 189, 46, 242, 223, 105, 1438},
    {11, 2, 2, 2, 4781, 2145, 255, 236, 121, 255, 242, 164, 2741},
    {14, 4, 2, 2, 3041, 1652, 255, 253, 221, 255, 255, 254, 1654},
    {19, 7, 2, 2, 5003, 2210, 206, 189, 46, 242, 223, 105, 2316},
    {24, 4, 2, 2, 3458, 1875, 153, 154, 65, 190, 191, 61, 1932}
  };

  // bands draw order of menu
  static int[] bandOrder =  {5, 2, 6, 1, 3, 4};

  // set once the selection was confirmed
  static boolean finished;

  // the sprite of item
  static Image itemImage;

  // the cached index of item's sprite
  static byte imageIndex;

  // the save selected menu item
  static byte savedSelected;

  // the scroll position when the menu moves
  static int scrollPos;

  // the scroll start time when the menu moves
  static long scrollStart;

  // is scroll ?
  static boolean scrolling;

  // is select/cancel ?
  static boolean selecting;

  // the offset of menu item show
  static int offsetY;

  // the draw Y point of the menu item
  static int rowY;

  // the target Y point of the menu item move
  static int targetY;

  // the start Y point of the menu item move
  static int fromY;

  // the start time of the menu item move
  static long moveStart;

  // the view area's height of menu items draw 
  static int viewHeight;

  // the menu item total height
  static int contentHeight;

  // the height of one menu item 
  static int rowHeight;

  // the top Y of the view area
  static int viewTop;

  // the animation time of up sprite
  static long upTime;

  // the animation time of down sprite
  static long downTime;

  // hidden items number above view
  static int hiddenAbove;
  
  // set when exit was requested
  static boolean menuDone = true;

  /**
   * Places the panel fully below its resting place (scrollPos equals the canvas view height) and
   * stamps the slide start, so update animates it up into view. setMode must run before update or
   * paint, because the item arrays and all layout values are only created there.
   */
  public MenuScreen(GameCanvas game) {
    this.game = game;
    
    scrollPos = GameCanvas.viewHeight;
    scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
    scrolling = false;
    GameCanvas.paused = true;
  }

  /**
   * Resets selection and flags, allocates the item arrays on first use, fills itemIds with text
   * IDs for the mode, sets the soft keys and lays out. Pause and options call layout and return
   * early, which matches the shared call at the end; the default branch returns without any
   * layout.
   */
  public final void setMode(final byte mode) {
    this.mode = mode;
    reset();
    // The arrays are reused across modes and hold 15 entries, so the menu's nine IDs and the
    // gallery's one ID per unlocked picture must fit in that capacity.
    if (itemIds == null) {
      itemIds = new int[15];
      itemFlags = new byte[15];
      itemTimes = new long[15];
    }
    switch (this.mode) {
      case MODE_MENU:
        initBands();
        GameCanvas.levelIndex = SummerHot.level;
        // A nonzero saved level puts item 25 first, giving nine entries instead of eight; select
        // starts play at SummerHot.level for 25 and at level 0 for item 2.
        if (GameCanvas.levelIndex == 0) {
          byte index = 0;
          itemIds[index++] = 2;
          itemIds[index++] = 3;
          itemIds[index++] = 4;
          itemIds[index++] = 7;
          itemIds[index++] = 5;
          itemIds[index++] = 8;
          itemIds[index++] = 6;
          itemIds[index++] = 9;
          itemCount = index;
        } else {
          byte index = 0;
          itemIds[index++] = 25;
          itemIds[index++] = 2;
          itemIds[index++] = 3;
          itemIds[index++] = 4;      
          itemIds[index++] = 7;
          itemIds[index++] = 5;      
          itemIds[index++] = 8;      
          itemIds[index++] = 6;
          itemIds[index++] = 9;      
          itemCount = index;
        }
        GameCanvas.setSoftKeys(2, 1);
        break;
      case MODE_HELP:
        // Text modes set itemCount to 0 and fill lines, which makes layout use line geometry and
        // makes onKey scroll the text instead of moving a selection.
        lines = AnimLibrary.wrapText(AnimLibrary.getText(34), (byte)0, GameCanvas.screenWidth - 20);
        itemCount = 0;
        GameCanvas.setSoftKeys(0, 5);
        break;
      case MODE_MINI_GAMES:
        itemIds[0] = 68;
        itemIds[1] = 69;
        itemIds[2] = 70;
        itemIds[3] = 71;
        itemCount = 4;
        GameCanvas.setSoftKeys(2, 5);
        break;
      case MODE_GALLERY:
        // The count starts at the full array length and is cut at the first locked picture, so
        // only the leading run of unlocked pictures is listed. For example {true, true, false,
        // true} gives itemCount 2, and each ID is simply the picture index.
        itemCount = (byte) GameCanvas.picturesUnlocked.length;
        for (byte i = 0; i < GameCanvas.picturesUnlocked.length; i++) {
          if (GameCanvas.picturesUnlocked[i] == false) {
            itemCount = i;
            break;
          }
          itemIds[i] = i;
        }
        itemImage = null;
        imageIndex = 0;
        // Picture 0 is loaded here because layout reads this image's height for the row and window
        // size of every gallery page.
        itemImage =  AnimLibrary.loadImage(imageIndex+"");
        GameCanvas.setSoftKeys(0, 5);
        break;
      case MODE_HIGH_SCORES:
        itemIds[0] = 100;
        itemIds[1] = 101;
        itemIds[2] = 102;
        itemIds[3] = 103;
        itemIds[4] = 104;
        itemCount = 5;
        GameCanvas.setSoftKeys(2, 5);
        break;
      case MODE_SCORES:
        String result = "";
        // Builds five score lines from the table picked in high scores (savedSelected), separated
        // by newlines with none after the last, and uses them as the text lines.
        for (int i = 0; i < 5; i++) {
          result += "" + GameCanvas.scores[savedSelected][i];
          if (i < 4) {
            result += '\n';
          }
        }
    
        lines = AnimLibrary.wrapText(result, (byte)0, GameCanvas.screenWidth - 20);
        itemCount = 0;
        GameCanvas.setSoftKeys(0, 5);
        break;
      case MODE_PAUSE:
        initBands();
        itemIds[0] = 25;
        itemIds[1] = 1;
        itemIds[2] = 4;
        itemIds[3] = 7;
        itemIds[4] = 27;
        itemCount = 5;
        layout();
        GameCanvas.setSoftKeys(2, 5);
        return;
      case MODE_ABOUT:
        // Vendor, name and version come from the application descriptor through
        // MIDlet.getAppProperty, followed by the localized text 99.
        lines = AnimLibrary.wrapText(game.midlet.getAppProperty("MIDlet-Vendor") + '\n'
                         + game.midlet.getAppProperty("MIDlet-Name") + '\n'
                         + game.midlet.getAppProperty("MIDlet-Version") + '\n'
                         + AnimLibrary.getText(99), (byte)0, GameCanvas.screenWidth - 20);
        itemCount = 0;
        GameCanvas.setSoftKeys(0, 5);
        break;
      case MODE_OPTIONS:
        itemIds[0] = 30; // vibration
        itemIds[1] = 28; // sound
        itemCount = 2;
        layout();
        GameCanvas.setSoftKeys(2, 5);
        return;
      default: 
        return;
    }
    layout();
  }

  /**
   * Derives the row geometry, where offset is the gap added to each row. In list modes a row is 21
   * pixels and offset is -3, so eight items give contentHeight 168 + 3 = 171. Mini games example:
   * halfHeight 160 and icon height 40 give offset (60 - 40) >> 1 = 10, rowHeight 50 and a 60-pixel
   * window. In the gallery, rowHeight is twice the picture height and the window is one picture
   * high, so only one picture shows at a time.
   */
  private void layout() {
    int offset = 0;
    if (itemCount > 0) {
      if (mode == MODE_MINI_GAMES) {
        offset = ((GameCanvas.halfHeight / 2 - 20) - GameCanvas.frames[97].height) >> 1;
        rowHeight = offset + GameCanvas.frames[97].height;
        contentHeight = rowHeight * itemCount;
      } else if (mode == MODE_GALLERY) {
        offset = itemImage.getHeight();
        rowHeight = offset + offset;
        contentHeight = (rowHeight * itemCount) - offset;
      } else {
        offset = -3;
        rowHeight = 21;
        contentHeight = (rowHeight * itemCount) - offset;
      }
    } else if (lines != null && lines.length > 0) {
      offset = 2;
      // Text rows are the first font's line height plus a 2-pixel gap.
      rowHeight = offset + AnimLibrary.lineHeights[0];
      contentHeight = rowHeight * lines.length;
    }
    if (mode == MODE_MINI_GAMES) {
      viewHeight = (GameCanvas.halfHeight / 2 - 20) * rowHeight / rowHeight;
    } else if (mode == MODE_GALLERY) {
      viewHeight = itemImage.getHeight();
    } else {
      viewHeight = (GameCanvas.halfHeight - 20) * rowHeight / rowHeight;
    }
    // The window ends 20 pixels above the bottom of the canvas view. For example, a canvas view of
    // 320 and a window of 140 give viewTop 160.
    viewTop = GameCanvas.viewHeight - 20 - viewHeight;
    offsetY =  mode == MODE_GALLERY ? viewTop : mode == MODE_MINI_GAMES ? viewTop + offset : viewTop + (offset > 0 ? offset : 0);
    if (contentHeight < viewHeight) {
      // Content shorter than the window is centred in it. For example, three list items give
      // contentHeight 66 in a 140-pixel window, so offsetY grows by (74 >> 1) + 3 = 40.
      offsetY +=  ((viewHeight - contentHeight) >> 1) - offset;
    }
    // Equal fromY and targetY mean no eased move is pending, since update only eases while they
    // differ. moveStart 0 is also one of the conditions onKey requires before it accepts up or
    // down.
    fromY = targetY = rowY = offsetY;
    moveStart = 0;
  }

  // init menu bands 
  static void initBands() {
    // timeBase is the phase origin that easeValue measures band colour and wobble from. Like all
    // timing here, it uses gameTime plus pausedTime as the clock.
    timeBase = GameCanvas.gameTime + GameCanvas.pausedTime;
    int bigCount = 10 + AnimLibrary.randomInt(5);
    int smallCount = 15 + AnimLibrary.randomInt(5);
    // Big streaks take the first bigCount slots, so the test i < bigCount marks type 1 both here
    // and when the type decides width, direction and colour.
    streaks = new int[bigCount + smallCount][];
    streakTimes = new long[bigCount + smallCount];
    for (int i = 0; i < streaks.length; i++) {
    // streak properties array: {cur_x, y, duration, end_x, width, start_x, type, color}
      streaks[i] = new int[8];
      streaks[i][6] = i < bigCount ? 1 : 2;
      streaks[i][0] = streaks[i][5];
      // The streak y is an offset inside the 24-pixel highlight bar that drawItems passes to
      // drawBackground.
      streaks[i][1] = AnimLibrary.randomInt(22);
      streaks[i][2] = i < bigCount ? 2500 : 1700;
      streaks[i][4] = streaks[i][6] == 1 ? 10 + AnimLibrary.randomInt(8) : 4 + AnimLibrary.randomInt(4);
      // Type 1 streaks start at the right edge and end at minus their width, so they move left.
      // Type 2 streaks start at minus their width and end at the screen width, so they move right.
      streaks[i][5] = streaks[i][6] == 1 ? GameCanvas.screenWidth : -streaks[i][4];
      streaks[i][3] = streaks[i][5] == GameCanvas.screenWidth ? -streaks[i][4] : GameCanvas.screenWidth;
      streaks[i][7] = streaks[i][6] == 1 ? 16766484 : 16774477;
      // Start times are spread up to 3000 ms ahead of now, so the streaks do not all begin
      // together.
      streakTimes[i] = GameCanvas.gameTime + GameCanvas.pausedTime + AnimLibrary.randomInt(3000);
    }
  }

  /**
   * Clears the per-mode state that setMode rebuilds. The scroll-hint timers are set 3000 ms before
   * startTime, but never below 0.
   */
  public final void reset() {
    lines = null;
    itemImage = null;
    selected = lastSelected = 0;
    downTime = upTime = GameCanvas.startTime - 3000 < 0 ? 0 : GameCanvas.startTime - 3000;
    hiddenAbove = 0;
    finished = false;
    menuDone = false;
  }

  public final void update() {
    // This branch runs when the screen is covered, or when the panel has finished sliding out
    // (scrolling is on and scrollPos has reached the canvas view height). It calls select or
    // cancel again, whichever started the slide. On this second call scrolling is already on, so
    // they clear it and perform the action, and the panel then slides back in.
    if (GameCanvas.screenCovered || scrolling && scrollPos == GameCanvas.viewHeight) {
      if (selecting) {
        select();
        return;
      }
      cancel();
      return;
    }

    if (lines == null) {
      if (scrolling) {
        // Sliding out goes from viewTop to the canvas view height. The last argument uses the same
        // distance * 10000 / 600 formula in both directions, so sliding in and sliding out run at
        // the same rate.
        scrollPos = GameCanvas.interpolate(GameCanvas.gameTime + GameCanvas.pausedTime, scrollStart, viewTop, GameCanvas.viewHeight, (GameCanvas.viewHeight - viewTop) * 10000 / 600);
      } else {
        if (GameCanvas.popupImage == null) {
          scrollPos = GameCanvas.interpolate(GameCanvas.gameTime + GameCanvas.pausedTime, scrollStart, GameCanvas.viewHeight, viewTop, (GameCanvas.viewHeight - viewTop) * 10000 / 600);
        } else {
          // While a popup is open, the slide-in start keeps being moved to now, so the slide-in
          // only starts counting once the popup closes.
          scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
        }
      }
  
      // Streaks are only updated in modes whose rows use the banded highlight bar; the icon modes
      // never draw it.
      if (mode != MODE_MINI_GAMES && mode != MODE_GALLERY) {
        updateStreaks();
      }
  
      if (fromY != targetY) {
        // Rows ease from fromY to targetY over 400 ms. On arrival, offsetY takes the new position
        // and moveStart returns to 0, which lets onKey accept the next step.
        rowY = AnimLibrary.ease(fromY, targetY, 400, GameCanvas.gameTime + GameCanvas.pausedTime - moveStart);
        if (rowY == targetY) {
          offsetY = targetY = fromY = rowY;
          moveStart = 0;
        }
      }
    }
    else {
      // Text modes only slide the panel, because onKey moves text rows by setting rowY directly.
      if (scrolling) {
        scrollPos = GameCanvas.interpolate(GameCanvas.gameTime + GameCanvas.pausedTime, scrollStart, viewTop, GameCanvas.viewHeight, (GameCanvas.viewHeight - viewTop) * 10000 / 600);
        return;
      } 
      if (GameCanvas.popupImage == null) {
        scrollPos = GameCanvas.interpolate(GameCanvas.gameTime + GameCanvas.pausedTime, scrollStart, GameCanvas.viewHeight, viewTop, (GameCanvas.viewHeight - viewTop) * 10000 / 600);
      } else {
        scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
      }
    }
  }

  // move the streaks over the bands
  static void updateStreaks() {
    // Relies on initBands having run earlier, because streaks is only created there. The speed
    // argument is screenWidth * 10000 / duration; for example, a 240-pixel screen and 2500 ms give
    // 960.
    for (int i = 0; i < streaks.length; i++) {
      streaks[i][0] = GameCanvas.interpolate(GameCanvas.gameTime + GameCanvas.pausedTime, streakTimes[i], streaks[i][5], streaks[i][3], GameCanvas.screenWidth * 10000 / streaks[i][2]);
      // A streak that reaches its end gets a new width, row and delayed start, in its original
      // direction.
      if (streaks[i][0] == streaks[i][3]) {
        streaks[i][4] = streaks[i][6] == 1 ? 10 + AnimLibrary.randomInt(8) : 4 + AnimLibrary.randomInt(4);
        streaks[i][5] = streaks[i][6] == 1 ? GameCanvas.screenWidth : -streaks[i][4];
        streaks[i][0] = streaks[i][5];
        streaks[i][1] = AnimLibrary.randomInt(22);
        streaks[i][3] = streaks[i][5] == GameCanvas.screenWidth ? -streaks[i][4] : GameCanvas.screenWidth;
        streakTimes[i] = GameCanvas.gameTime + GameCanvas.pausedTime + AnimLibrary.randomInt(3000);
      }
    }
  }

  // draw menu bands to view 
  private void drawBackdrop(Graphics g) {
    // baseY is how far the panel sits below its resting place and is 0 when it is fully in. Every
    // drawer adds it to its Y values, so the whole panel slides as one piece.
    int baseY = scrollPos - viewTop;
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.viewHeight);
    // The cover image is drawn only outside gameplay and is loaded once, then kept on the canvas.
    if (SummerHot.state != GameCanvas.ST_PLAYGAME) {
      if (game.logo == null) {
        game.logo = AnimLibrary.loadImage("cover");
      }
      g.drawImage(game.logo, GameCanvas.halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(0x295258);
    // The panel fill runs from its top to the bottom of the screen. Sprite 26 is then tiled across
    // the width, just above the panel top and 20 pixels above the screen bottom.
    g.fillRect(0, viewTop + baseY, GameCanvas.screenWidth, GameCanvas.screenHeight - viewTop);
    int x = 0;
    while (x < GameCanvas.screenWidth) {
      AnimLibrary.drawSprite(g, GameCanvas.sprites, 26, x, viewTop + baseY - GameCanvas.frames[26].height);
      AnimLibrary.drawSprite(g, GameCanvas.sprites, 26, x, GameCanvas.screenHeight + baseY - 20);
      x += GameCanvas.frames[26].width;
    }
  }

  // draw menu items text to view
  private void drawText(Graphics g) {
    drawBackdrop(g);
    int baseY = scrollPos - viewTop;
    int y = rowY + baseY;
    // hiddenAbove is recounted every frame as the number of lines lying fully above the window.
    // drawScrollHints uses it in text modes.
    hiddenAbove = 0;  // reset
    // The width of ". 99999999" sizes the score column, which is centred on the screen. Each rank
    // is right-aligned to the column's left edge and each score to its right edge. For example, a
    // width of 60 and halfWidth 120 give sx 90: ranks end at 90 and scores end at 150.
    String suffix = ". ";
    for (int i = 0; i < 8; i++) {
      suffix += "9";
    }
    int suffixWidth = AnimLibrary.stringWidth(suffix, 0);
    for (int i = 0; i < lines.length; i++) {
      // Both the Graphics clip and AnimLibrary's own clip are set to the window, so rows that are
      // only partly visible are cut at its edges.
      g.setClip(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      AnimLibrary.clipRect(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      if (y + rowHeight > viewTop + baseY && y < viewTop + baseY + viewHeight) {// only draw if visible
        int textWidth = AnimLibrary.stringWidth(lines[i], 0);
        if (mode == MODE_SCORES) {
          int sx = GameCanvas.halfWidth - (suffixWidth >> 1);
          AnimLibrary.drawText(g, sx - AnimLibrary.stringWidth("" + (i + 1) + ". ", 0), y, "" + (i + 1) + ". ", 0);
          AnimLibrary.drawText(g, sx + suffixWidth - AnimLibrary.stringWidth(lines[i], 0), y, lines[i], 0);
        } else {
          AnimLibrary.drawText(g, GameCanvas.halfWidth - (textWidth >> 1), y, lines[i], 0);
        }
      }
      else if (y + rowHeight < viewTop + baseY) {
        hiddenAbove++;
      }
      y += rowHeight;
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.viewHeight);
    AnimLibrary.resetClip();
    // Hints are only drawn once the panel is fully in place (baseY is 0).
    if (baseY == 0) {// only draw scroll indicators if fully visible
      drawScrollHints(g, true);
    }
  }

  // draw menu items and icon to view
  private void drawIcons(Graphics g) {
    drawBackdrop(g);
    int baseY = scrollPos - viewTop;
    int y = rowY + baseY;
    // Each page row is icon 97 + i followed by panel frame 17, and the pair is centred. For
    // example, widths 40 and 120 on a 240-pixel screen give x = 40.
    int width = GameCanvas.frames[17].width + GameCanvas.frames[97].width;
    int height = GameCanvas.frames[17].height;
    int x = GameCanvas.screenWidth - width >> 1;
    for (int i = 0; i < itemCount; i++) {
      g.setClip(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      AnimLibrary.clipRect(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      if (y + rowHeight <= viewTop + baseY || y >= viewTop + baseY + viewHeight) {
        y += rowHeight;// only draw if visible
        continue;
      }
      if (mode == MODE_MINI_GAMES) {
        AnimLibrary.drawSprite(g, GameCanvas.sprites, 97 + i, x, y);
        AnimLibrary.drawSprite(g, GameCanvas.sprites, 17, x + GameCanvas.frames[97].width, y);
        // Centres the label inside the frame-17 part: its centre is x + width - frame17.width / 2,
        // and half the text width is subtracted from that.
        AnimLibrary.drawText(g, x + width -((GameCanvas.frames[17].width + AnimLibrary.stringWidth(AnimLibrary.getText(itemIds[i]), 0)) >> 1), y + ((GameCanvas.frames[17].height - AnimLibrary.lineHeights[0]) >> 1),
                    AnimLibrary.getText(itemIds[i]), 0);
        // A lock sprite marks each mini game whose miniGamesUnlocked entry is false; select
        // ignores such entries.
        if (!GameCanvas.miniGamesUnlocked[i]) {// locked
          int lockX = x + width - 2 - GameCanvas.frames[96].width - GameCanvas.frames[26].height;
          int lockY = y + 2 + GameCanvas.frames[26].height;
          AnimLibrary.drawSprite(g, GameCanvas.sprites, 96, lockX, lockY);
        }
        g.setClip(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
        GameCanvas.drawFrameBorder(g, x, y, width, height);
        // In mini-games mode lastSelected catches up as soon as a row is drawn, so onKey's
        // condition lastSelected == selected is met again on the next frame.
        lastSelected = selected;
      } else {
        if (mode == MODE_GALLERY) {
          // A single cached image is reloaded whenever the visible row index changes. Only the
          // selected and previously selected pictures are drawn, so both appear while a page move
          // is under way.
          if (imageIndex != i) {
            imageIndex = (byte) i;
            itemImage = AnimLibrary.loadImage(i+"");
          }
          if (i == selected || i == lastSelected) {
            g.drawImage(itemImage, GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            // lastSelected only catches up once the eased move has finished, so onKey accepts no
            // further navigation until then.
            if (fromY == targetY) {// swap only when the move is done
              lastSelected = selected;
            }
          }
        }
      }
      y += rowHeight;
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.viewHeight);
    AnimLibrary.resetClip();
    if (baseY == 0) {// only draw scroll indicators if fully visible
      drawScrollHints(g, false);
    }
  }
  
  // draw menu items to view
  private void drawItems(Graphics g) {
    drawBackdrop(g);
    int baseY = scrollPos - viewTop;
    // While the panel is slid down by viewTop or more, only the backdrop is drawn.
    if (baseY >= viewTop) {
      return;
    }
    int y = rowY + baseY;
    boolean animsDone = true;
    for (int i = 0; i < itemCount; i++) {
      g.setClip(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      AnimLibrary.clipRect(0, viewTop + baseY, GameCanvas.screenWidth, viewHeight);
      if (y + rowHeight <= viewTop + baseY || y >= viewTop + viewHeight + baseY) {
        y += rowHeight;// only draw if visible
        continue;
      }
      // A nonzero flag names a selection-change animation: onKey sets 18 on the new row and 19 on
      // the row being left. When drawAnim reports the animation done, the flag is cleared. While
      // any visible row still animates, animsDone stays false and lastSelected does not advance.
      if (itemFlags[i] != 0) {
        animsDone = false;
        // the flag is the name of the selection change animation
        if (!AnimLibrary.drawAnim(g, itemFlags[i] + "", "pre.anm2", GameCanvas.halfWidth, y + 12, GameCanvas.gameTime + GameCanvas.pausedTime, itemTimes[i], false)) {// done ?
          itemFlags[i] = 0;
          itemTimes[i] = 0;
        }
      } else {
        if (i == selected) {
          // Once its animation is over, the selected row gets the animated 24-pixel bar, clipped
          // to the window.
          drawBackground(g, y, 24, viewTop + baseY, viewHeight);
        }
      }

      String item = AnimLibrary.getText(itemIds[i]);

      // draw additional options string
      if (mode == MODE_OPTIONS) {
        if (itemIds[i] == 30) {
          item = item + " " + AnimLibrary.getText(SummerHot.vibrateOn == 1 ? 32 : 33);
        } else {
          if (itemIds[i] == 28) {
            item = item + " " + AnimLibrary.getText(SoundPlayer.isEnabled() ? 32 : 33);
          }
        }
      }
      int itemWidth = AnimLibrary.stringWidth(item, 0);
      // Text is centred vertically in the 24-pixel bar: shifts bind looser than minus, so this is
      // y + ((24 - lineHeight) >> 1).
      int itemY = y + (24 - AnimLibrary.lineHeights[0] >> 1);
      AnimLibrary.drawText(g, GameCanvas.halfWidth - (itemWidth >> 1), itemY, item, 0);
      y += rowHeight;
    }

    if (animsDone) {
      lastSelected = selected;
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.viewHeight);
    AnimLibrary.resetClip();
    if (baseY == 0) {// only draw scroll indicators if fully visible
      drawScrollHints(g, false);
    }
  }

  // draw item scroll indicators up&down
  private void drawScrollHints(Graphics g, boolean scroll) {
    if (GameCanvas.popupImage != null) {
      return;
    }

    // Text modes judge the arrows by hidden line counts, item modes by rowY against the window.
    // For example, 20 text rows of 14 pixels in a 140-pixel window show the down arrow until 10
    // lines are hidden.
    boolean scrollUp = scroll ? hiddenAbove > 0 : rowY < viewTop;
    boolean scrollDown = scroll ? hiddenAbove < (contentHeight - viewHeight) / rowHeight : rowY + contentHeight > viewTop + viewHeight;
    // When both arrows show, each is moved half the width of frame 80 plus 2 pixels away from the
    // centre.
    int spaceBetween = scrollUp && scrollDown ? GameCanvas.frames[80].width / 2 + 2 :0;
    if (scrollUp) {
      // A start time later than now is replaced by one 2000 ms in the past before the arrow
      // animation is drawn.
      if (upTime > GameCanvas.gameTime + GameCanvas.pausedTime) {
        upTime = GameCanvas.gameTime + GameCanvas.pausedTime - 2000;
      }
      AnimLibrary.drawAnim(g, "22", "pre.anm2", GameCanvas.halfWidth - spaceBetween, GameCanvas.screenHeight - 10, GameCanvas.gameTime + GameCanvas.pausedTime, upTime, false);
    }
    if (scrollDown) {
      if (downTime > GameCanvas.gameTime + GameCanvas.pausedTime) {
        downTime = GameCanvas.gameTime + GameCanvas.pausedTime - 2000;
      }
      AnimLibrary.drawAnim(g, "21", "pre.anm2", GameCanvas.halfWidth + spaceBetween, GameCanvas.screenHeight - 10, GameCanvas.gameTime + GameCanvas.pausedTime, downTime, false);
    }
  }
  
  // get angle in playing bands animation
  private static int easeValue(final int range, final int period, final int maxAngle) {
    // The elapsed time modulo period is scaled to 0..maxAngle degrees, and the result is range *
    // sin / sin(90). With 180 the value rises from 0 to range and back; with 360 it swings to plus
    // and minus range. For example, an elapsed time of half the period with maxAngle 180 gives
    // angle 90 and the full range.
    int angle = (int) (Math.abs(GameCanvas.gameTime + GameCanvas.pausedTime - timeBase) % period * maxAngle / period);
    return range * AnimLibrary.sin(angle) / AnimLibrary.sin(90);
  }
  
  // draw menu backgound
  static void drawBackground(final Graphics g, int y, final int height, int minY, int maxHeight) {
    // Fills the bar, then clips to where the bar and the window overlap. For example, a bar at 150
    // with height 24 and a window starting at 160 gives a clip from 160 with height 14.
    final int top = y;
    g.setColor(0xF9E987);
    g.fillRect(0, y, GameCanvas.screenWidth, height);

    int clipY = y < minY ? minY : y; // top clip set
    int clipHeight = minY + maxHeight - clipY;
    clipHeight = clipY + clipHeight > top + height ? top + height - clipY : clipHeight;    // bottom clip set
    g.setClip(0, clipY, GameCanvas.screenWidth, clipHeight);

    for (int i = 0; i < bands.length; i++) {
      // bandOrder lists 1-based band indexes, so 1 is subtracted. Each band's colour eases between
      // its two colours over the colour period. It wobbles by the swing over its own period and
      // thickens by up to the thickness swing, centred on its y.
      final int index = bandOrder[i] - 1;

      g.setColor(bands[index][6] + easeValue(bands[index][9] - bands[index][6], bands[index][12], 180),
             bands[index][7] + easeValue(bands[index][10] - bands[index][7], bands[index][12], 180),
             bands[index][8] + easeValue(bands[index][11] - bands[index][8], bands[index][12], 180));

      int offsetY = easeValue(bands[index][2], bands[index][4], 360);
      int height1 = bands[index][1] + easeValue(bands[index][3], bands[index][5], 180);
      g.fillRect(0, top + bands[index][0] + offsetY - height1 / 2, GameCanvas.screenWidth, height1);
    }

    // Streaks are drawn 2 pixels tall at their current x. The clip is then restored to the window,
    // because the caller draws the row text after this.
    for (int i = 0; i < streaks.length; i++) {
      g.setColor(streaks[i][7]);
      g.fillRect(streaks[i][0],  top + streaks[i][1], streaks[i][4], 2);
    }
    g.setClip(0, minY, GameCanvas.screenWidth, maxHeight);
  }

  /**
   * In every mode except options, the first call starts the slide-out and returns, and update
   * calls again once the panel is out. Play items then set finished and start a transition. A
   * later call with finished set skips the slide block and switches to gameplay.
   */
  private void select() {
    selecting = true;
    if (!finished && mode != MODE_OPTIONS) {// the panel scrolls out before the action
      if (!scrolling) {
        scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
        scrolling = true;
        return;
      }
      if (scrolling && !finished) {
        scrolling = false;
        scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
      }
    }
    switch (mode) {
      case MODE_MENU:
        switch (itemIds[selected]) {
          case 2:
          case 25:
            if (finished) {
              GameCanvas.levelIndex = itemIds[selected] == 2 ? 0 : SummerHot.level;
              GameCanvas.setSoftKeys(2, 0);
              game.setState(GameCanvas.ST_PLAYGAME);
            } else {
              if (itemIds[selected] == 2) {
                // Item 2 in a later position means a saved level exists, so a confirmation popup
                // opens instead. onKey starts the same transition if it is confirmed.
                if (selected == 0) {
                  GameCanvas.startTransition();
                  GameCanvas.paused = false;
                  finished = true;
                } else {
                  GameCanvas.showPopup(0, 0, null, AnimLibrary.getText(110), GameCanvas.gameTime + GameCanvas.pausedTime, false, true, 3, 4);
                }
              } else {
                GameCanvas.startTransition();
                GameCanvas.paused = false;
                finished = true;
              }
            }
            break;
          case 3:
            setMode(MODE_MINI_GAMES);
            break;
          case 4:
            setMode(MODE_HELP);
            break;
          case 5:
            setMode(MODE_HIGH_SCORES);
            break;
          case 6:
            setMode(MODE_GALLERY);
            break;
          case 7:
            setMode(MODE_OPTIONS);
            break;
          case 8:
            setMode(MODE_ABOUT);
            break;
          case 9:
            // Exit shows popup 24 and sets menuDone; confirming it in onKey clears
            // SummerHot.running.
            GameCanvas.showPopup(0, 0, null, AnimLibrary.getText(24), GameCanvas.gameTime + GameCanvas.pausedTime, false, true, 3, 4);
            menuDone = true;
            break;
        }
        break;
      case MODE_MINI_GAMES:
        if (!GameCanvas.miniGamesUnlocked[selected]) {// locked
          return;
        }
        if (!finished) {
          GameCanvas.startTransition();
          finished = true;
        } else {
          // Mini-game levels are numbered from 101: selection 0 gives 101 and selection 3 gives
          // 104.
          GameCanvas.levelIndex = (byte)(100 + selected + 1);
          GameCanvas.setSoftKeys(2, 0);
          game.setState(GameCanvas.ST_PLAYGAME);
        }
        break;
      case MODE_HIGH_SCORES:
        // The chosen table is saved because setMode resets selected before scores mode reads it.
        savedSelected = selected;
        setMode(MODE_SCORES);
        break;
      case MODE_PAUSE:
        switch(itemIds[selected]) {
          case 1:
            if (!finished) {
              GameCanvas.startTransition();
              GameCanvas.paused = false;
              finished = true;
            } else {
              reset();
              game.overlay = null;
              GameCanvas.paused = false;
              GameCanvas.setSoftKeys(2, 0);
              game.setState(GameCanvas.ST_PLAYGAME);
            }
            break;
          case 4:
            setMode(MODE_HELP);
            break;
          case 7:
            setMode(MODE_OPTIONS);
            break;
          case 8:
            setMode(MODE_ABOUT);
            break;
          case 25:
            reset();
            game.overlay = null;
            GameCanvas.paused = false;
            GameCanvas.setSoftKeys(2, 0);
            break;
          case 27:
            GameCanvas.showPopup(0, 0, null, AnimLibrary.getText(24), GameCanvas.gameTime + GameCanvas.pausedTime, false, true, 3, 4);
            break;
          default:
            break;
        }
        break;
      case MODE_OPTIONS:
        // Options toggle in place without a slide and are saved after each change. Turning sound
        // off also stops playback.
        if (itemIds[selected] == 30) {
          SummerHot.vibrateOn = SummerHot.vibrateOn == 1 ? (byte)0 : 1;
        } else {
          if (itemIds[selected] == 28) {
            SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
            if (!SoundPlayer.isEnabled()){
              SoundPlayer.stop();
            }
          }
        }
        SummerHot.saveOptions();
        break;
    }
  }

  /**
   * Always takes the slide-out step first, then on its second call moves back one level. Sub-menus
   * return to the main menu and scores return to high scores. Help, about and options return to
   * the menu or to pause, depending on whether the game is in play.
   */
  private void cancel() {
    selecting = false;
    if (!scrolling) {
      scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
      scrolling = true;
      return;
    } else if (scrolling && !finished) {
      scrolling = false;
      scrollStart = GameCanvas.gameTime + GameCanvas.pausedTime;
    }

    switch (mode) {
      case MODE_MENU:
        GameCanvas.showPopup(0, 0, null, AnimLibrary.getText(24), GameCanvas.gameTime + GameCanvas.pausedTime, false, true, 3, 4);
        menuDone = true;
        break;
      case MODE_MINI_GAMES:
      case MODE_HIGH_SCORES:
        setMode(MODE_MENU);
        break;
      case MODE_GALLERY:
        itemImage = null;
        setMode(MODE_MENU);
        break;
      case MODE_SCORES:
        setMode(MODE_HIGH_SCORES);
        break;
      case MODE_PAUSE:
        reset();
        game.overlay = null;
        GameCanvas.paused = false;
        GameCanvas.setSoftKeys(2, 0);
        break;
      case MODE_HELP:
      case MODE_ABOUT:
      case MODE_OPTIONS:
        if (SummerHot.state != GameCanvas.ST_PLAYGAME){
          setMode(MODE_MENU);
        }
         else {
          setMode(MODE_PAUSE);
        }
        break;
    }
  }

  public final void onKey(final int key) {
    // Key codes 50 and 56 are the characters '2' and '8' and act as up and down. -6 and -7 are the
    // select and cancel keys handled below.
    if (GameCanvas.popupImage != null) {
      if (key == 50 || key == 56) {
        // Up and down switch the popup between its two choices.
        GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
      }

      if (key == -6) {
        // In this popup the first choice decides whether sound is on, and then sound 0 starts.
        if (GameCanvas.gameRunning) {
          SoundPlayer.setEnabled(GameCanvas.popupFirstSelected);  // set_active sound
          GameCanvas.clearPopup();
          GameCanvas.setSoftKeys(2, 1);
          GameCanvas.gameRunning = false;
          SoundPlayer.play(0);
          return;
        }

        GameCanvas.clearPopup();
        // Choosing the second option clears menuDone, so a declined exit leaves the menu running.
        if (!GameCanvas.popupFirstSelected) {
          GameCanvas.clearPopup();
          menuDone = false;
          return;
        }
        // A confirmation during gameplay returns to the menu state. Otherwise it exits the
        // application if exit was asked for, or starts the item-2 transition.
        if (SummerHot.state == GameCanvas.ST_PLAYGAME) {
          reset();
          game.overlay = null;
          GameCanvas.paused = false;
          GameCanvas.setSoftKeys(2, 0);
          game.setState(GameCanvas.ST_MENU);
          return;
        }
        if (menuDone) {
          SummerHot.running = false;
          return;
        }
        if (mode == MODE_MENU) {
          switch(itemIds[selected]) {
            case 2:
              GameCanvas.startTransition();
              GameCanvas.paused = false;
              finished = true;
          }
        }
      } else if (key == -7) {
        if (!GameCanvas.gameRunning) {
          GameCanvas.clearPopup();
        }
      }
    } else {// popup is hidden
      // Navigation is ignored during a transition, while the panel is not at rest, and while it
      // slides.
      if (finished || scrollPos != viewTop) {
        return;
      }
      
      if (scrolling) {
        return;
      }
      else if (key == -6) {// select
        select();
      } else if (key == -7) {// cancel
        cancel();
      } else if (lastSelected == selected && moveStart == 0) {
        if (key == 50) {
          selected--;
          upTime = GameCanvas.gameTime + GameCanvas.pausedTime;
        }
        if (key == 56) {
          selected++;
          downTime = GameCanvas.gameTime + GameCanvas.pausedTime;
        }
        // Selection wraps around. A step to a neighbour moves one row, and a wrap jumps to the
        // first or last page. For example, with four items, going from 0 to 3 gives targetY =
        // viewTop + offset - 3 * rowHeight.
        if (mode == MODE_MINI_GAMES || mode == MODE_GALLERY) {// one item per page
          if (selected < 0) {
            selected = (byte)(itemCount - 1);
          } else if (selected > itemCount - 1) {
            selected = 0;
          }
          if (selected != lastSelected) {
            fromY = offsetY;
            moveStart = GameCanvas.gameTime + GameCanvas.pausedTime;
            if (Math.abs(selected - lastSelected) == 1) {
              int dir = selected > lastSelected ? -1 : 1;
              targetY = offsetY + dir * rowHeight;
            } else {
              int offset = (GameCanvas.halfHeight / 2 - 20 - GameCanvas.frames[97].height) >> 1;
              if (mode == MODE_GALLERY) {
                offset = 0;
              }
              targetY = viewTop + offset;
              if (selected != 0) {
                targetY -= rowHeight * (itemCount - 1);
              }
            }
          }
        } else {// menu item options
          if (lines == null) {
            if (selected < 0) {
              selected = (byte)(itemCount - 1);
            } else if (selected > itemCount - 1) {
              selected = 0;
            }

            if (selected != lastSelected) {
              itemFlags[selected] = (byte)18;
              itemFlags[lastSelected] = (byte)19;
              itemTimes[selected] = itemTimes[lastSelected]  = GameCanvas.gameTime + GameCanvas.pausedTime;
          
              if (Math.abs(selected - lastSelected) == 1) {// one row up/down
                if (selected > lastSelected) {// one row down
                  // Scrolls down one row only if content extends below the window and the new row
                  // falls within the last two rows. For example, viewTop 160, viewHeight 140 and
                  // rowHeight 21 give a limit of 255, so selecting row 5 (160 + 105 = 265)
                  // scrolls.
                  if (offsetY + contentHeight > viewTop - 3 + viewHeight) {
                    if (offsetY + selected * rowHeight > viewTop - 3 + viewHeight - (2 * rowHeight)) {
                      fromY = offsetY;
                      targetY = offsetY - rowHeight;
                      moveStart = GameCanvas.gameTime + GameCanvas.pausedTime;
                    }
                  }
                } else {// one row up
                  if (offsetY < viewTop) {
                    // Scrolls up one row only if content lies above the window and the new row
                    // would sit within the top row.
                    if (offsetY + selected * rowHeight < viewTop - 3 + (1 * rowHeight)) {
                      fromY = offsetY;
                      targetY = offsetY + rowHeight;
                      moveStart = GameCanvas.gameTime + GameCanvas.pausedTime;
                    }
                  }
                }
              } else {// one of the outer rows
                // On a wrap, the list jumps so that either row 0 is at the window top or the last
                // row sits at the window bottom. For example, 160 - 3 + 140 - 168 gives 129.
                if (contentHeight > viewHeight) {
                  if (selected == 0) {
                    fromY = offsetY;
                    targetY = viewTop + 0;
                    moveStart = GameCanvas.gameTime + GameCanvas.pausedTime;
                  } else {
                    fromY = offsetY;
                    targetY = viewTop - 3 + viewHeight - rowHeight * itemCount;
                    moveStart = GameCanvas.gameTime + GameCanvas.pausedTime;
                  }
                }
              }
            }
          } else {// text scrolling
            if (selected < 0) {
              selected = 0;
            }
            // In text modes, selected counts lines scrolled and is clamped to 0..max. For example,
            // contentHeight 280, viewHeight 140 and rowHeight 14 give max 11. rowY is set directly
            // and lastSelected matches at once, so the next key is accepted.
            final int max = Math.max(0, (contentHeight - viewHeight + rowHeight) / rowHeight);
            if (selected > max) {
              selected = (byte)max;
            }
            rowY = offsetY - selected * rowHeight;
            lastSelected = selected;
          }
        }
      }
    }
  }

  public final void paint(final Graphics g) {
    switch (this.mode) {
      case MODE_HIGH_SCORES:
      case MODE_MENU:
      case MODE_PAUSE:
      case MODE_OPTIONS:
        drawItems(g);
        break;
      case MODE_SCORES:
      case MODE_HELP:
      case MODE_ABOUT:
        drawText(g);
        break;
      case MODE_MINI_GAMES:
      case MODE_GALLERY:
        drawIcons(g);
        break;
      default:
        break;
    }

    // Soft keys stay hidden until the panel reaches viewTop.
    if (scrollPos != viewTop) {// not fully scrolled into view
      game.hideSoftKeys = true;
    }

    // The popup is drawn last, so it sits above the panel.
    if (GameCanvas.popupImage != null) {
      GameCanvas.drawPopup(g, GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.gameTime + GameCanvas.pausedTime);
    }
  }
}
