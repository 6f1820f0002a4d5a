/*
 * Runs a timed balancing mini-game. startLevel loads art and level tuning. Then the host loop
 * calls update for physics and state changes, render for drawing, and onKey/onKeyReleased for
 * input. The dancer's place on a 120-pixel track uses integer kinematics, x = x0 + v0*t + a*t²/2,
 * in units of 1/500000 pixel with t in milliseconds. The motion restarts from the current position
 * and velocity whenever a key changes the acceleration. render computes the indicator position
 * that update later tests against the screen center, so scoring uses the previous frame's value.
 * The state field is assigned only in changeState, which starts each state's animations, popups
 * and resets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DanceScreen implements AudioControl {
  private GameCanvas canvas = null;

  public DanceScreen(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Y passed to every drawAnim call in render.
   */
  private int baseY             = 240;          //Уровень пола

  /**
   * The track is 240 - 2*60 = 120 pixels wide, so the dancer is drawn at x from 60 to 180.
   */
  private int margin            = 60;           //Ширина обочин
  private int spriteY           = 65;           //Уровень стрелок на экране
  private int indicatorPad      = 3;            //внутреняя граница для бегунка

  private int speed             = 20;           //Стартовая скорость
  private int accel             = 35;           //Ускорение
  /**
   * A push must last longer than this many milliseconds before render switches the dancer to a
   * leaning animation.
   */
  private int minSwipe          = 100;          //Минимум в миллисекундах для раскачки
  /**
   * After a key release, this many milliseconds pass before render picks an animation from the
   * sign of the drift acceleration.
   */
  private int idleLimit         = 900;

  private int tickInterval      = 5000;         //Мсек на очки. Т.е. 100 очков за 5 сек.
  /**
   * In pixels: the indicator counts as centered while it is between 108 and 132 exclusive.
   */
  private int centerTolerance   = 13;           //Расстояние до центра сектора

  private int initialCount      = 3;            //количество жизней
  /**
   * Overwritten in startLevel from the keyframe duration.
   */
  private int hitDelay          = 3000;         //время активного состояния

  /**
   * Position units per pixel; the full track is 120 * 500000 = 60,000,000 units.
   */
  private int scale             = 500000;       //скэйл для координат

  private int dirLeft           = 1;
  private int dirRight          = 2;
  private int dirNone           = 0;
 
  /**
   * Rows are indexed by level, and level 100 uses the last row. Column 0 is the round length in
   * milliseconds before the state 6 ending.
   */
  private int[][] levelTable = // Time, speed, accel
  {
    {60000,  20, 35},
    {60000,  22, 37},
    {60000,  23, 38},
    {90000,  24, 38},
    {120000, 25, 38},
    {180000, 25, 38},
  };

  //физика. Используем целые.
  private long velocity;        //текущая скорость. Может быть плюсовой или минусовой
  /**
   * Units per ms²; its sign gives the direction of drift.
   */
  private long acceleration;    //текущее ускорение
  private int direction;        //направление
  /**
   * Origin of the current motion segment, reset by every steering key press and release; render
   * also times the animation choice from it.
   */
  private long startTime;       //начальное время фазы
  private long startVelocity;   //начальная скорость
  private long startPosition;   //начальная позиция
  private long position         = 0;

  //игра

  private int score             = 0;
  /**
   * Written by render and read by update.
   */
  private int indicatorX        = 0;

  private long holdStart        = 0;
  private boolean holding       = false;
  /**
   * Lives; decremented on each entry to state 3 or 4.
   */
  private int remaining         = 3;
  
  /**
   * Drives the blinking extra life icon for 2000 ms after a loss.
   */
  private long lastHitTime = 0;

  // визуал

  private Image background      = null;

  /**
   * Static, so it is shared by all instances; unloadAssets clears it.
   */
  private static SpriteSheet sprites;

  private long now              = 0;
  private int lastKey           = 0;

  // стейт 0: стартовая инициализация 1: стартовая анимация 2: прейправиль 3: налево 4: направо 5: пропустил уведомление о смене стейта 6: конец по таймауту 7: мальбо пред 8:сам танцует 9: пропустил из-за проигрывания мальбо 10: конец
  private int state             = 0;

  private long stateStart       = 0;
  /**
   * Set at level start and when leaving state 9. Steering keys do not refresh it, so it measures
   * time since the round began.
   */
  private long lastInput        = 0;
  private long timeout          = 100000L;
  /**
   * Set by render once the pre-round animation reports done, and consumed by update.
   */
  private boolean showPrompt = false;

  /**
   * Recenters the dancer at 120*500000/2 = 30,000,000 with zero velocity. The final acceleration =
   * speed makes it start drifting right.
   */
  private void resetMotion() {
    position = ((240 - (2 * margin)) * scale) / 2;
    startPosition = position;
    direction = dirNone;
    startTime = now;
    startVelocity = 0;
    acceleration = 0;
    velocity = 0;
    acceleration = speed;
  }

  /**
   * Stamps stateStart with the current now, so callers must update now first. startLevel does this
   * before calling changeState(1).
   */
  private void changeState(int newState) {
    state = newState;
    stateStart = now;
    
    // Entering state 3 or 4 means the dancer left the track: start the fall animations, begin the
    // blink and take a life.
    if (state == 3 || state == 4) {
      SummerHot.vibrate(150);
      SoundPlayer.play(4);
      AnimLibrary.startAnim("1", "moryachok.anm2", now);
      AnimLibrary.startAnim("2", "moryachok.anm2", now);
      AnimLibrary.startAnim("4", "tolpa.anm2", now);
      AnimLibrary.startAnim("3", "tolpa.anm2", now);
      lastHitTime = now;
      remaining--;
    }
    // The pre-round state restarts the countdown animation and the hold timer, and removes any
    // popup.
    if (state == 2) {
      AnimLibrary.startAnim("10", "pre.anm2", now);
      showPrompt = false;
    
      holdStart = now;
      holding = false;
      GameCanvas.clearPopup();
    }
    
    // The rules popup also resets motion, lives and score, so choosing retry from state 7 begins a
    // fresh game.
    if (state == 1) {
      GameCanvas.setSoftKeys(2, 0);
      GameCanvas.showPopup(0, getMaxPopupHeight(), AnimLibrary.getText(29), AnimLibrary.getText(GameCanvas.getRulesTextId()), now, true, true, 0, 0);
      
      position = ((240 - (2 * margin)) * scale) / 2;
      startPosition = position;
      direction = dirNone;
      startTime = now;
      startVelocity = 0;
      acceleration = 0;
      velocity = 0;
      acceleration = speed;
      lastInput = now;
      
      remaining = initialCount;
      score = 0;
    }
    // Second popup in the intro: the goal text, shown after the rules are dismissed.
    if (state == 9) {
      GameCanvas.clearPopup();
      GameCanvas.setSoftKeys(2, 0);
      GameCanvas.showPopup(0, getMaxPopupHeight(), AnimLibrary.getText(26), AnimLibrary.getText(GameCanvas.getGoalTextId()), now, false, true, 0, 0);
    }
    
    // The 100-point bonus is added before the message is built, so the shown score includes it.
    if (state == 6) {
      GameCanvas.setSoftKeys(2, 0);
      score += 100;
      GameCanvas.showPopup(0, getMaxPopupHeight(), "", canvas.buildMessage(score), now, false, true, 0, 0);
    }
    // Game-over choice popup; onKey toggles GameCanvas.popupFirstSelected while this state is
    // active.
    if (state == 7) {
      GameCanvas.setSoftKeys(3, 4);
      GameCanvas.showPopup(0, 0, "", AnimLibrary.getText(35), now, false, true, 3, 4);
      SoundPlayer.play(2);
    }
    if (state == 10) {
      GameCanvas.startTransition();
    }
  }

  /**
   * Leaves room for two frame-33 heights plus 2 pixels on a 320-pixel-tall screen.
   */
  private static int getMaxPopupHeight() {
    return 320 - 2 * GameCanvas.frames[33].height - 2;
  }

  /**
   * level must be 0 to 5 or 100, otherwise the levelTable lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  final void startLevel(long startTime, int level) {
    if (level == 100) {
      speed             = levelTable[5][1];
      accel             = levelTable[5][2];
      timeout           = levelTable[5][0];
    } else {
      speed             = levelTable[level][1];
      accel             = levelTable[level][2];
      timeout           = levelTable[level][0];
    }

    AnimLibrary.createBank("dance_gfx.obj");
    
    canvas.setLoadProgress(10);

    //получаем подготовленный фон
    background = AnimLibrary.loadImage("back_dance.png");

    // If any of the three images fails to load, the level aborts with IllegalStateException.
    try {
      AnimLibrary.addImage("dance_gfx.obj", "dance.png", Image.createImage("/dance.png"));
      canvas.setLoadProgress(30);
      AnimLibrary.addImage("dance_gfx.obj", "moryachok.png", Image.createImage("/moryachok.png"));
      canvas.setLoadProgress(50);
      AnimLibrary.addImage("dance_gfx.obj", "interface.png", Image.createImage("/interface.png"));
      canvas.setLoadProgress(70);
    } catch (IOException e) {
      System.out.println("Cannot load images");
      throw new IllegalStateException();
    }

    sprites = AnimLibrary.getSprite("dance_gfx.obj", "interface.png");

    AnimLibrary.loadAnim("moryachok.anm2");
    canvas.setLoadProgress(75);
    AnimLibrary.loadAnim("tolpa.anm2");
    canvas.setLoadProgress(80);

    AnimLibrary.startAnim("1", "tolpa.anm2", startTime);
    AnimLibrary.startAnim("2", "tolpa.anm2", startTime);
    AnimLibrary.startAnim("5", "moryachok.anm2", startTime);
    AnimLibrary.startAnim("3", "moryachok.anm2", startTime);
    AnimLibrary.startAnim("4", "moryachok.anm2", startTime);

    AnimLibrary.startAnim("3", "moryachok.anm2", startTime);
    AnimLibrary.startAnim("4", "moryachok.anm2", startTime);
    AnimLibrary.startAnim("1", "moryachok.anm2", startTime);
    AnimLibrary.startAnim("2", "moryachok.anm2", startTime);
    
    // changeState(1) below stamps stateStart from now, so now must be current first.
    now = GameCanvas.gameTime;

    position = ((240 - (2 * margin)) * scale) / 2;
    startPosition = position;
    direction = dirNone;
    this.startTime = startTime;
    startVelocity = 0;
    acceleration = 0;
    velocity = 0;
    acceleration = speed;
    lastInput = startTime;

    remaining = initialCount;
    
    // The fall pause equals the length of keyframe "1" of the dancer animation times 50.
    hitDelay = AnimLibrary.getKeyframe("moryachok.anm2", "1", false).duration * 50;
    
    changeState(1);
    lastInput = startTime;
    
    remaining = initialCount;
    
    canvas.setLoadProgress(100);
  }

  /**
   * Returns true only once: the frame when state 10 sees the covering transition. Assets are freed
   * on that frame.
   */
  final boolean update(long gameTime) {
    boolean done = false;

    now = gameTime;

    //8 — состояние игры
    if (state == 8) {
      // Example: with speed 20 and no key pressed, at t = 1000 the offset is 20*1000*1000/2 =
      // 10,000,000 units, or 20 pixels. Half the track (30,000,000) is reached after about 1732
      // ms.
      long t = gameTime - startTime;
      //v = v_0 + a*t
      velocity = startVelocity + (acceleration * t);
      //x = x_0 + v_0*t + a*t^2/2
      position = startPosition + (startVelocity * t) + ((acceleration * t * t) / 2);

      // Only one edge can trigger per frame, because clamping to 0 keeps the right-edge test
      // false.
      if (position < 0) {
        changeState(3);
        position = 0;
      }

      if (position > ((240 - (2 * margin)) * scale)) {
         changeState(4);
         position = ((240 - (2 * margin)) * scale);
      }
      
      //точность
      boolean atCenter = false;
      // indicatorX comes from the previous render, and 120 is the screen center.
      if (Math.abs(indicatorX - 120) < centerTolerance) { atCenter = true; }
      
      // Leaving the center zone drops the hold; entering it restarts the hold timer.
      if (holding && atCenter == false) {
        holding = false;
      } else if (!holding && atCenter == true) {
        holding = true;
        holdStart = now;
      }
      // Each full 5000 ms of uninterrupted centering gives 100 points, then the timer restarts.
      if (holding && now - holdStart > tickInterval) {
        score += 100;
        holdStart = now;
      }

      if (now - lastInput > timeout) {
        changeState(6);
      }
    }

    // если в состояниях, когда мальбо машет - перейти в остояние с преппромптом
    // состояния - прощелкал, но типа мы не теряем последнюю жизнь, а просто время потеряли
    if ((state == 3 || state == 4)
     && now - stateStart > hitDelay
    ) {
      // After the fall animation has played for hitDelay ms, the dancer is recentered and the
      // pre-round restarts. With no lives left, state 7 immediately replaces state 2.
      resetMotion();
      changeState(2);
      if (remaining <= 0) {
        SoundPlayer.play(2);
        changeState(7);
      }
    }

    // в преппромтном состоянии, превью уже отыграно и время пошло - стартуем
    if (state == 2 && showPrompt) {
      // Set by render when the countdown animation ends; starts the round with a fresh motion.
      showPrompt = false;
      resetMotion();
      changeState(8);
    }
    
    // Waits for the transition to cover the screen before adding the score and reporting
    // completion.
    if (state == 10 && GameCanvas.screenCovered) {
      GameCanvas.addScore(score);
      done = true;
      GameCanvas.clearPopup();
    }

    if (done) {
      unloadAssets();
    }
    return done;
  }

  /**
   * Frees the bank and both animations loaded by startLevel. render must not run afterwards, since
   * sprites and background are null.
   */
  final void unloadAssets() {
    AnimLibrary.freeBank("dance_gfx.obj");
    AnimLibrary.unloadAnim("moryachok.anm2");
    AnimLibrary.unloadAnim("tolpa.anm2");
    
    AnimLibrary.clear();

    sprites = null;
    background = null;
  }

  final boolean render(Graphics graphics) {

    long timeRef = now;
    // вот это все state == 1 || state == 6 || state == 2 || state == 9 || state == 10 || state == 7 надо как-то обобщить
    if (state == 1 || state == 6 || state == 2 || state == 9 || state == 10 || state == 7) {
      // In intro, popup and pre-round states, crowd and dancer animations are drawn with the
      // state's start time instead of now.
      timeRef = stateStart;
    }

    graphics.setClip(0, 0, 240, 320);

    graphics.drawImage(background, 0, 0, 0);
    
    // The right-hand crowd uses its falling variant only in state 4, and the left-hand crowd does
    // the same in state 3.
    if (state == 4) {
      AnimLibrary.drawAnim(graphics, "4", "tolpa.anm2", 240, baseY, timeRef, -1, true);
    } else {
      AnimLibrary.drawAnim(graphics, "2", "tolpa.anm2", 240, baseY, timeRef, -1, true);
    }

    if (state == 3) {
      AnimLibrary.drawAnim(graphics, "3", "tolpa.anm2", 0, baseY, timeRef, -1, true);
    } else {
      AnimLibrary.drawAnim(graphics, "1", "tolpa.anm2", 0, baseY, timeRef, -1, true);
    }

    // Time since the last key change, so the leaning animation appears only after a sustained push
    // or drift.
    long t = now - startTime;
    String animName = "5";
    if (state == 8) {
      if (direction == dirLeft && t > minSwipe) { animName = "3"; }
      if (direction == dirRight && t > minSwipe) { animName = "4"; }
      if (direction == dirNone && t > idleLimit && acceleration > 0) { animName = "4"; }
      if (direction == dirNone && t > idleLimit && acceleration < 0) { animName = "3"; }
    }
    if (state == 3) { animName = "1"; }
    if (state == 4) { animName = "2"; }
    
    // The dancer's x is the left margin plus the position in pixels.
    AnimLibrary.drawAnim(graphics, animName, "moryachok.anm2", margin + (int) (position / scale), baseY, timeRef, -1, true);

    // Cell 2 is centered at spriteY, and cells 1 and 5 are centered vertically inside cell 2's
    // height.
    AnimLibrary.drawSprite(graphics, sprites, 2, (240 - sprites.cells[2].width) / 2, spriteY);
    AnimLibrary.drawSprite(graphics, sprites, 1, (240 - sprites.cells[1].width) / 2, spriteY + (sprites.cells[2].height - sprites.cells[1].height) / 2);
    AnimLibrary.drawSprite(graphics, sprites, 5, (240 - sprites.cells[5].width) / 2, spriteY + (sprites.cells[2].height - sprites.cells[5].height) / 2);
    
    // Maps position onto the inner width of cell 1 without its padding. At the track center
    // (30,000,000) this gives innerWidth/2 + (240 - width)/2 + pad = 120, apart from integer
    // rounding with odd widths.
    int innerWidth = sprites.cells[1].width - (indicatorPad * 2);
    int trackWidth = 240 - (2 * margin);
    indicatorX = (int) ((position * innerWidth) / trackWidth);
    indicatorX /= scale;
    indicatorX += ((240 - sprites.cells[1].width) / 2) + indicatorPad;
    
    // Hold progress: cell 4 appears after a third of tickInterval, and cell 3 after two thirds.
    if (holding && now - holdStart > tickInterval / 3)
      AnimLibrary.drawSprite(graphics, sprites, 4, (240 - sprites.cells[4].width) / 2, spriteY + (sprites.cells[2].height - sprites.cells[4].height) / 2);        
    if (holding && now - holdStart > (tickInterval * 2) / 3)
      AnimLibrary.drawSprite(graphics, sprites, 3, (240 - sprites.cells[3].width) / 2, spriteY + (sprites.cells[2].height - sprites.cells[3].height) / 2);        
    
    AnimLibrary.drawSprite(graphics, sprites, 6, indicatorX - sprites.cells[6].width / 2, spriteY + (sprites.cells[2].height - sprites.cells[6].height) / 2);
    
    // The countdown animation is drawn at the current time. Its result (false once finished) is
    // turned into showPrompt for update.
    if (state == 2) {
      // считаем что total у анимки один - самый общий и дальше не интересуемся
      showPrompt = !AnimLibrary.drawAnim(graphics, "10", "pre.anm2", 120, 160, now, -1, false);
    }
    
    // One life icon per remaining life, starting half an icon from the corner and spaced 4/3 icon
    // widths apart.
    int counterX = sprites.cells[7].width / 2;
    int counterY = sprites.cells[7].height / 2;
    
    int i = 0;
    while (i != remaining) {
      AnimLibrary.drawSprite(graphics, sprites, 7, counterX, counterY);
      counterX += sprites.cells[7].width * 4 / 3;
      i++;
    }
    // For 2000 ms after a loss, an extra icon at the next slot blinks: it is shown when now % 600
    // is 300 or less.
    if (now - lastHitTime < 2000) {
      boolean shouldDraw = (now % 600) > 300? false : true;
      if (shouldDraw) { AnimLibrary.drawSprite(graphics, sprites, 7, counterX, counterY); }
    }
    
    // Draws the score right-aligned from the screen's right edge, least significant digit first.
    int value = score;
    final int pad = GameCanvas.frames[9].width / 2;
    int placeX = GameCanvas.screenWidth - pad;
    int placeY = pad;
    int height = GameCanvas.frames[9].height;
    // A zero score would skip the loop, so frame 10 is drawn alone.
    if (value == 0) { AnimLibrary.drawSprite(graphics, GameCanvas.sprites, 10, placeX - GameCanvas.frames[10].width, placeY); }
    while (value != 0) {
      int digit = value % 10;
      // Frames 1 to 9 are digits 1 to 9, and frame 10 is the zero. Example: 200 draws 10, 10, then
      // 2, moving left.
      if (digit == 0) { digit = 10; }

      placeY = pad + ((height - GameCanvas.frames[digit].height) >> 1);
      AnimLibrary.drawSprite(graphics, GameCanvas.sprites, digit, placeX - GameCanvas.frames[digit].width, placeY);
      value /= 10;
      placeX -= pad + GameCanvas.frames[digit].width;
    }
    
    boolean lowTime = false;
    // The bottom bar is told the round is running in play and fall states.
    if (state == 8 || state == 3 || state == 4) { lowTime = true; }
    
    GameCanvas.drawBottomBar(graphics, lastInput,
      timeout, lowTime);
	  
    // Popup states draw the popup only once its image exists and no overlay (such as the pause
    // menu) is open.
    switch (state) {
      case 1:
      case 6:
      case 7:
      case 9:
        if (GameCanvas.popupImage == null) {
          break;
        }
        if (canvas.overlay == null) {
          GameCanvas.drawPopup(graphics, 120, 160, now);
        }
        break;
    }

    return false;
  }


  //1 2
  //3 4
  //5 6
  //7 8

  final void onKey(int key) {
    // Remembered so that onKeyReleased only reacts after a key was seen.
    lastKey = key;
    
    // Any key skips the countdown and starts the round.
    if (state == 2) {
      showPrompt = false;
      resetMotion();
      changeState(8);
      return;
    }
    
    if (state == 8) {
      // Steering starts a new motion segment from the current position and velocity with
      // acceleration of magnitude accel. Key 4 pushes left and key 6 pushes right.
      if ( 52 == key /*4*/) {
        direction = dirLeft;
        startTime = now;
        startVelocity = velocity;
        acceleration = -accel;
        startPosition = position;
      }
      if ( 54 == key /*6*/) {
        direction = dirRight;
        startTime = now;
        startVelocity = velocity;
        acceleration = accel;
        startPosition = position;
      }
      // Soft key -6 opens the pause menu as an overlay; render then skips the popup.
      if ( -6 == key) {
        canvas.overlay = new MenuScreen(canvas);
        canvas.overlay.setMode(MenuScreen.MODE_PAUSE);
      }
    }

    // Intro keys are ignored until the popup reports done. Key 5 or the soft key moves to the goal
    // popup, and 2 and 8 scroll.
    if (state == 1) {
      if (!GameCanvas.popupDone) { return; }
      if ( 53 == key /*5*/ || key == -6) {
        changeState(9);
        return;
      }
      if ( 50 == key /*2*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(-1); return; }
      if ( 56 == key /*8*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(1); return; }
    }

    if (state == 9) {
      if (!GameCanvas.popupDone) { return; }
      if ( 53 == key /*5*/ || key == -6) {
        // lastInput is reset here, so the round's timeout starts counting from this point.
        changeState(2);
        lastInput = now;
        return;
      }
      if ( 50 == key /*2*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(-1); return; }
      if ( 56 == key /*8*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(1); return; }
    }

    if (state == 6) {
      if (!GameCanvas.popupDone) { return; }
      // Only key 5 leaves the result popup, which starts the exit transition.
      if ( 53 == key /*5*/) {
        changeState(10);
        return;
      }
      if ( 50 == key /*2*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(-1); return; }
      if ( 56 == key /*8*/ && GameCanvas.popupDone ) { GameCanvas.scrollPopup(1); return; }
    }

    if (state == 7) {
      if (!GameCanvas.popupDone) { return; }
      // Keys 2 and 8 flip the selection; key 5 retries (state 1) if the first option is selected,
      // otherwise exits.
      if ( 50 == key /*2*/ || key == 56 /*8*/ ) {
        GameCanvas.popupFirstSelected = !GameCanvas.popupFirstSelected;
      }
      if ( 53 == key /*5*/) {
        changeState(GameCanvas.popupFirstSelected ? 1 : 10);
        return;
      }
    }
  }

  /**
   * Releasing a key during play starts a drift segment. Outside play it only clears lastKey.
   */
  final void onKeyReleased() {
    if (state == 8) {
      if (lastKey != 0) {
        direction = dirNone;
        startTime = now;
        startVelocity = velocity;
        // The drift follows the current velocity: with positive velocity it accelerates right at
        // speed, otherwise, including at zero, it accelerates left.
        acceleration = startVelocity > 0 ? speed : -speed;
        startPosition = position;
      }
    }
    lastKey = 0;
  }
  
}
