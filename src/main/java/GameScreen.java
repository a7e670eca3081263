/*
 * Full-screen canvas that runs the game loop on its own thread and turns device key events into
 * per-action state arrays. On first run it starts a Watchdog and matches the device against
 * /id.ent records to fill keyCodes. It then loads key map 0 from /k.map into keyMap, sizes the
 * Engine view and calls Engine.init. Each frame it updates scrolling when asked, tracks frames per
 * second, renders either a loading screen or Engine.paint into the off-screen buffer, flushes it,
 * and waits out the rest of the frame. Pause and resume clear the key arrays, latch slots 30 and
 * 31, and mute or restore sound through savedSound.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable,
                                                     PlayerListener {

  //<editor-fold defaultstate="collapsed" desc="Variable declarations">

  private static Graphics graphics;

  /* debugging hooks */
  private static int lastCommand = -1;
  private static String lastTrace = "";

  /**
   * Clock time in milliseconds; until then keyPressed and keyReleased drop the event and clear
   * every key array instead.
   */
  public static long inputBlockedUntil = 0;

  private static boolean loaded = false;

  /**
   * Three key codes per action slot, so 90 entries give 30 slots; loadKeyMap writes only the first
   * 81 entries (27 slots).
   */
  private static short[] keyMap;
  /**
   * Set to 1 on a press and cleared only by clearKeys, so a short tap is still seen after the key
   * is up again.
   */
  public static byte[] keyPressLatch;
  public static byte[] keyReleaseLatch;
  /**
   * Indexed by action slot 0..29, plus slot 30 for any mapped key, 31 for the menu latch and 33
   * for space.
   */
  public static byte[] keyState;

  public static int tick = 0;
  static int targetFrameMs = 50;  // 50 ms per frame, 20 FPS
  private Thread gameThread;
  public static boolean requestRedraw = false;
  private long fpsWindowStart = 0;
  private long now = 0;
  private long frameCountWindow = 0;
  private static int fps;
  private int fpsSum;
  private long lastPaintWindow = 0;

  private long paintStart = 0;
  private long paintCount = 0;

  /**
   * Only checkIdent writes this array, and only entries 0..9, so entries 10..18 stay 0. Entries
   * 0..3 are left, right, up and down, and entry 4 is fire when taken from the device. loadKeyMap
   * refers to entry n-1 by map value n.
   */
  private static int[] keyCodes = new int[19];
  private static boolean firstPaint = true;
  public static byte lastKeyState = 0;

  private static int drawIndex = 0;
  private static int lastFirstFrame = 0;
  private static int frameStep = 0;

  /**
   * Cache of the last loaded map: loadKeyMap returns at once while key and Engine.keyMapRevision
   * are unchanged and mapDirty is false.
   */
  private static int mapKey = -1;
  private static int mapRevision = -1;
  private static boolean mapDirty = false;
  private boolean started = false;

  private Watchdog watchdog;
  /**
   * -1 when no pause is in force; otherwise the sound setting saved by onPause, 1 for on and 0 for
   * off.
   */
  public static byte savedSound = -1;
  /**
   * Set while Engine.paint runs so render never nests it; reset at the end of every render.
   */
  private static boolean painting = false;

  /**
   * render draws only once paintCounter reaches this value, so with 0 every call draws.
   */
  public static int paintInterval = 0;
  public static int paintCounter = 0;

  private static boolean pausedState = false;
  private static long lastFrameTime = 0;
  /**
   * Ring of the last 16 fps samples; fpsSum is kept as their total.
   */
  private int[] fpsHistory = new int[16];
  private int historyIndex = 0;

  private static String CRASHED = "";

  //</editor-fold>

  public final int screenHeight() {
    return getHeight();
  }

  public final int screenWidth() {
    return getWidth();
  }

  /**
   * Looks up the record in /id.ent that matches the screen size and the
   * arrow key codes.
   *
   * @param useFirstRecord if true, the first record is used even when it does not match,
   * with the arrow and fire key codes taken from the device.
   * @return whether a matching record was found
   */
  private boolean checkIdent(boolean useFirstRecord) {
    int width = this.getWidth();
    int height = this.getHeight();
    boolean result = false;
    int record = 0;

    try {
      InputStream fis = Engine.openStream("/id.ent");
      // The first byte is the record count. Each record holds three ints, ten key-code ints and
      // then trailing bytes, of which an unmatched record skips 8.
      int recordCount = fis.read();

      while (record < recordCount) {

        Engine.readInt(fis); // not used
        int surfaceWidth = Engine.readInt(fis);
        int surfaceHeight = Engine.readInt(fis);

        for (int i = 0; i < 10; i++) {
          keyCodes[i] = Engine.readInt(fis);
        }

        // test if width, height and the arrow key codes match this record
        try { // getGameAction throws IllegalArgumentException for invalid key codes
          if (surfaceWidth == width &&
                  surfaceHeight == height &&
                  this.getGameAction(keyCodes[0]) == Canvas.LEFT &&
                  this.getGameAction(keyCodes[1]) == Canvas.RIGHT &&
                  this.getGameAction(keyCodes[2]) == Canvas.UP &&
                  this.getGameAction(keyCodes[3]) == Canvas.DOWN) {
            result = true;
          }
        } catch (IllegalArgumentException ignored) { }

        // With useFirstRecord and no match, the loop stops at the first record. It keeps that
        // record's option byte and key codes 5..9 but takes arrows and fire from the device.
        if (result || useFirstRecord) {
          // no record matched: take the key codes from the device
          if (!result) {
            keyCodes[0] = this.getKeyCode(Canvas.LEFT);
            keyCodes[1] = this.getKeyCode(Canvas.RIGHT);
            keyCodes[2] = this.getKeyCode(Canvas.UP);
            keyCodes[3] = this.getKeyCode(Canvas.DOWN);
            keyCodes[4] = this.getKeyCode(Canvas.FIRE);
          }

          // The byte after the key codes is handed to Audio as a device option.
          Audio.setDeviceOption(fis.read());

          // remaining bytes of the record are not used
          fis.read();
          fis.read();
          fis.read();
          fis.read();
          fis.read();
          fis.read();
          break;
        }
        // Skips the trailing bytes of a record that was not used, reaching the next record.
        fis.skip(8);
        record++;
      }
      fis.close();
    } catch (Exception ignored) { }
    return result;
  }

  /**
   * Finds map number key in /k.map, laid out as one id byte followed by 81 map bytes, repeated.
   * Maps are skipped until the id matches. A null stream, end of file or any exception returns
   * false and leaves the cache unchanged.
   */
  public static boolean loadKeyMap(int key) {
    if (mapKey == key && mapRevision == Engine.keyMapRevision && !mapDirty) {
      return true;
    }

    int i = -1;
    try {
      InputStream dis = Engine.openStream("/k.map");
      if (dis == null) {
        return false;
      }

      while (i != key) {
        i = dis.read();
        if (i == -1) {
          dis.close();
          return false;
        }
        
        if (key != i) {
          dis.skip(81); // skip this map, not the one we need
        }
      }

      // three key codes per action; values 1..19 refer to the identified key codes
      for (int m = 0; m < 81; m++) {
        i = dis.read();
        // Map values 1..19 are replaced by the identified code keyCodes[value-1]; 0 and values of
        // 20 or more are stored as raw key codes. Example: byte 3 becomes keyCodes[2], the up key.
        if (i < 20 && i != 0) {
          i = keyCodes[i - 1];
        }
        keyMap[m] = (short)i;
      }

      mapKey = key;
      mapRevision = Engine.keyMapRevision;
      mapDirty = false;
      dis.close();
      return true;
    } catch (Exception ignored) { }
    return false;
  }

  public GameScreen () {
    super(false); // handles user input
    this.setFullScreenMode(true);
    graphics = this.getGraphics();
    // 34 key slots cover the 30 mapped actions plus the extra slots 30, 31 and 33.
    keyMap = new short[90];
    keyState = new byte[34];
    keyPressLatch = new byte[34];
    keyReleaseLatch = new byte[34];
    // Created here but started only by startThread, which CGame.startApp calls.
    gameThread = new Thread(this);
  }

  public final void startThread() {
    try {
      // A second start on the same thread throws IllegalThreadStateException, which is swallowed,
      // so a repeated startApp does not run a second loop.
      gameThread.start();
    } catch (Exception ignored) { }
  }

  /**
   * Marks every action slot whose three codes include key, so one key can set several slots. Any
   * mapped key also sets slot 30, and space sets 33 and 30 even when unmapped. Code 0 returns
   * early, since unfilled map entries hold 0. Example: if keyMap[6..8] holds 52, pressing 52 sets
   * keyState[2] and keyPressLatch[2].
   */
  private static void setKeyState(int key, byte type) {
    int i = 0;
    if (key == 0) {
      return;
    }
    //press the key
    if (type != 0) {
      if (key == 0x20) { //' '
        keyState[33] = 1;
        keyState[30] = 1;
        keyPressLatch[33] = 1;
        keyPressLatch[30] = 1;
      }
      for (int n = 0; n < keyMap.length; n += 3) {
        if (keyMap[n] == key || keyMap[n + 1] == key || keyMap[n + 2] == key) {
          keyState[i] = 1;
          keyState[30] = 1;
          keyPressLatch[i] = 1;
          keyPressLatch[30] = 1;
        }
        i++;
      }
    } else { //release the key
      // A release clears the state but raises the release latch, so the game sees the key-up edge.
      if (key == 0x20) { //' '
        keyState[33] = 0;
        keyState[30] = 0;
        keyReleaseLatch[33] = 1;
        keyReleaseLatch[30] = 1;
      }
      for (int n = 0; n < keyMap.length; n += 3) {
        if (keyMap[n] == key || keyMap[n + 1] == key || keyMap[n + 2] == key) {
          keyState[i] = 0;
          keyState[30] = 0;
          keyReleaseLatch[i] = 1;
          keyReleaseLatch[30] = 1;
        }
        i++;
      }
    }
  }

  public final void keyPressed(int i) {
    if (inputBlockedUntil > System.currentTimeMillis()) {
      clearKeys(false);
      return;
    }
    
    setKeyState(i, (byte)1);
  }

  public final void keyReleased(int i) {
    if (inputBlockedUntil > System.currentTimeMillis()) {
      clearKeys(false);
      return;
    }
    
    setKeyState(i, (byte)0);
  }

  /**
   * Zeroes state and both latches for every slot. With allowMenu, slot 31 (0x1f) is kept so a
   * pending menu latch survives.
   */
  public static void clearKeys(boolean allowMenu) {
    for (int j = 0; j < keyState.length; j++) {
      if (j != 0x1f || !allowMenu) {
        keyReleaseLatch[j] = (byte)0;
        keyPressLatch[j] = (byte)0;
        keyState[j] = (byte)0;
      }
    }
  }

  /**
   * Ignored until Engine.notifyBlockedUntil has passed. Raises the release latch on slots 30 and
   * 31 and drops the Audio manager, which CGame.ensureManager creates again when next needed.
   * Restores the sound setting saved by onPause.
   */
  public static void onResume() {
    if (System.currentTimeMillis() < Engine.notifyBlockedUntil) {
      return;
    }
    pausedState = false;
    clearKeys(true);
    keyReleaseLatch[0x1f] = keyReleaseLatch[0x1e] = 1;

    if (CGame.manager != null) {
      CGame.manager.update();
      CGame.manager.release();
      CGame.manager = null;
    }

    // Restores sound only when onPause saved it, then marks the save as consumed.
    if (savedSound != -1) {
      CGame.soundOn = savedSound != 0;
    }
    savedSound = -1;
    if (CGame.manager != null) {
      CGame.manager.update();
    }
    painting = false;
    pausedState = false;
  }

  /**
   * Ignored until Engine.notifyBlockedUntil has passed. Raises the press latch on slots 30 and 31
   * and sets pausedState, so run resumes once the canvas is shown again.
   */
  public static void onPause() {
    if (System.currentTimeMillis() < Engine.notifyBlockedUntil) {
      return;
    }
    clearKeys(true);
    keyPressLatch[0x1f] = keyPressLatch[0x1e] = 1;
    pausedState = true;

    // Saves only on the first pause, so a second pause before a resume cannot overwrite the real
    // setting with the forced off.
    if (savedSound == -1) {
      savedSound = CGame.soundOn ? (byte)1 : (byte)0;
      CGame.soundOn = false;
    }

    if (CGame.manager != null) {
      CGame.manager.update();
    }
  }

  protected final void showNotify() {
    if (System.currentTimeMillis() < Engine.notifyBlockedUntil) {
      return;
    }
    // Resets the clip to the full screen, since drawing may have left a narrower one.
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    onResume();
  }

  protected final void hideNotify() {
    if (System.currentTimeMillis() < Engine.notifyBlockedUntil) {
      return;
    }
    onPause();
  }

  /**
   * Draws into the GameCanvas off-screen buffer and then copies it to the display.
   */
  public final void repaintNow() {
    render(graphics);
    flushGraphics();
  }

  /**
   * Draws the loading screen while Engine.loadingScene is set. Otherwise it draws the game picture
   * through Engine.paint, but only after run's setup has set started. Exceptions are swallowed so
   * one bad frame does not stop the loop.
   */
  public final void render(Graphics g) {
    if (!CGame.running) {
      return;
    }
    g.setClip(0, 0, getWidth(), getHeight());

    try {
      if (++paintCounter >= paintInterval) {
        // The first drawn frame fills the whole screen with white, once.
        if (firstPaint) {
          g.setClip(0, 0, getWidth(), getHeight());

          if (firstPaint) {
            g.setColor(0xffffff);
          } else {
            g.setColor(0x000000);
          }
          g.fillRect(0, 0, getWidth(), getHeight());
          firstPaint = false;
        }

        if (CGame.running) {
          if (Engine.loadingScene) {
            if (Engine.clearBackground) {
              g.setClip(0, 0, Engine.viewWidth, Engine.viewHeight);
              g.setColor(Engine.backgroundRed, Engine.backgroundGreen, Engine.backgroundBlue);

              // Fills a square of the larger view side plus one, so the whole view is covered in
              // either orientation.
              int i = Engine.viewWidth > Engine.viewHeight ? Engine.viewWidth : Engine.viewHeight;

              g.fillRect(0, 0, i + 1, i + 1);
            }
            if (Engine.showLoadingSprite && Engine.loadingSprite != null) {
              int firstFrame = Engine.loadingFirstFrame;
              int frameCount = Engine.loadingFrameCount;
              int framesPerStep = Engine.loadingFramesPerStep;

              // frameStep restarts when the loading sprite's first frame changes and advances by
              // framesPerStep on each painted frame.
              if (Engine.loadingAnimated) {
                if (firstFrame != lastFirstFrame) {
                  frameStep = 0;
                }
                lastFirstFrame = firstFrame;
                drawIndex = firstFrame + frameStep;
                frameStep += framesPerStep;
                if (frameStep >= frameCount * framesPerStep) {
                  frameStep = firstFrame;
                }
                if (frameStep < firstFrame) {
                  frameStep = (frameCount - 1) * framesPerStep;
                }
                if (frameStep == 0) {
                  frameStep = framesPerStep;
                }
              } else {
                // Progress is clamped to 0..100 and scaled to a frame. Example: frameCount 5 and
                // progress 50 pick frame 2 (5*50/100), drawn from firstFrame + 2*framesPerStep.
                int value = Engine.progress;
                if (value < 0) {
                  value = 0;
                }
                if (value > 100) {
                  value = 100;
                }
                frameCount = (frameCount * value) / 100;
                drawIndex = firstFrame + framesPerStep * frameCount;
              }

              g.setClip(0, 0, this.getWidth(), this.getHeight());
              int x = Engine.loadingX;
              int y = Engine.loadingY;
              // Each step draws framesPerStep consecutive frames at the same position, one over
              // the other.
              for (int i = 0; i < Engine.loadingFramesPerStep; i++) {
                Engine.loadingSprite.paintFrame(g, drawIndex, x, y);
                drawIndex++;
              }
            }

            if (Engine.showProgressBar && Engine.progress >= 0) {
              // Example: view 240x320, left and right margins 10, bottom margin 20 and progress 50
              // give barW 220, barY 280 and fillW 110. At progress 0 the fill width is -1, and
              // fillRect draws nothing for a width of zero or less.
              int w = Engine.viewWidth;
              int h = Engine.viewHeight;
              int barW = w - (Engine.barMarginLeft + Engine.barMarginRight);
              int barY = h - (2 * Engine.barMarginBottom);
              int fillW = (barW * Engine.progress) / 100;

              // Clips to the bar plus its one-pixel border.
              g.setClip(Engine.barMarginLeft - 1, barY - 1, barW + 1, Engine.barHeight + 1);

              if (Engine.barFillBackground) {
                g.setColor(0);
                g.fillRect(Engine.barMarginLeft, barY, barW, Engine.barHeight);
              }

              g.setColor(Engine.barBorderRed, Engine.barBorderGreen, Engine.barBorderBlue);
              g.drawRect(Engine.barMarginLeft - 1, barY - 1, barW + 1, Engine.barHeight + 1);

              g.setColor(0);
              g.fillRect(Engine.barMarginLeft, barY, barW - 1, Engine.barHeight);

              g.setColor(Engine.barFillRed, Engine.barFillGreen, Engine.barFillBlue);
              g.fillRect(Engine.barMarginLeft, barY, fillW - 1, Engine.barHeight);
            }
          } else if (started && !painting) {
            painting = true;
            try {
              if (Engine.drawEnabled) {
                Engine.paint(g);
              }
              paintStart = System.currentTimeMillis();
              paintCount++;
              // paintCount restarts each time more than a second has passed since the last window.
              if (paintStart - lastPaintWindow > 999) {
                paintCount = 0;
                lastPaintWindow = System.currentTimeMillis();
              }
            } catch (Exception _ex) {
              _ex.printStackTrace();
            }
            painting = false;
          }
        }
      }
    } catch (Exception _ex) { }

    // Cleared here too, so an exception cannot leave painting set and block later frames.
    painting = false;
  }

  public final void run() {
    // Setup runs only on the first call. started then tells render that the engine is ready for
    // Engine.paint.
    if (!started) {
      setFullScreenMode(true);
      clearKeys(false);
      CGame.running = true;

      // start up the watchdog service
      watchdog = new Watchdog(this);
      watchdog.setPriority(Thread.MAX_PRIORITY);
      watchdog.start();

      // identify the device; on failure use the first record with the device's own key codes
      if (!checkIdent(false)) {
        System.err.println("ident failed");
        checkIdent(true);
      }
      loadKeyMap(0);

      Engine.screenWidth = this.getWidth();
      Engine.screenHeight = this.getHeight();
      if (Engine.viewWidth == 0) {
        Engine.viewWidth = Engine.screenWidth;
      }
      if (Engine.viewHeight == 0) {
        Engine.viewHeight = Engine.screenHeight;
      }

      // view size is the screen size divided by the scale factor
      Engine.viewWidth = Engine.screenWidth / Engine.scaleFactor;
      // Example: a 240x320 screen with scaleFactor 2 gives a 120x160 view.
      Engine.viewHeight = Engine.screenHeight / Engine.scaleFactor;
      Engine.viewX = 0;
      Engine.viewY = 0;

      // Drops any keys pressed while the identity and map files were read, before Engine.init
      // runs.
      clearKeys(false);
      Engine.init();

      started = true;
    }
    
    try {
      for (;;) {
        if (!CGame.running) break;

        long startClock = System.currentTimeMillis();

        // resume if paused while the canvas is shown
        if (pausedState && CGame.canvas.isShown()) {
          try {
            // Waits a second after the canvas is shown again before resuming.
            Thread.sleep(1000);
          } catch (InterruptedException e1) { }
          showNotify();
        }

        // Scrolling is updated only on frames where requestRedraw is set.
        if(requestRedraw) {
          Engine.updateScroll();
        }

        now = System.currentTimeMillis();
        frameCountWindow++;
        // fps becomes the number of loop iterations counted in the window of just over a second.
        if (now - fpsWindowStart > 999) {
          fps = (int)frameCountWindow;
          frameCountWindow = 0;
          fpsWindowStart = System.currentTimeMillis();
        }

        // The index wraps through 0..15. The sample leaving the ring is subtracted before the new
        // one is added, so fpsSum/16 is the average of the last 16 samples.
        historyIndex++;
        historyIndex &= 0xf;

        fpsSum -= fpsHistory[historyIndex];
        fpsSum += fps;

        fpsHistory[historyIndex] = fps;

        repaintNow();

        lastFrameTime = System.currentTimeMillis();
        // Example: a 30 ms frame waits 20 ms more. A frame of 45 ms or longer waits the 5 ms
        // floor, so each frame still yields to other threads.
        long delay = targetFrameMs - (lastFrameTime - startClock);
        if (delay <= 5L) {
            delay = 5L;
        }

        long targetTime = System.currentTimeMillis() + delay;
        // Yields in a loop instead of sleeping until the target time.
        do {
          Thread.yield();
        } while(System.currentTimeMillis() <= targetTime);

        if (!CGame.running) break;
      }
    } catch (Throwable exception) {
      exception.printStackTrace();
      // Only the first crash is recorded; the text also carries lastCommand and lastTrace.
      if (CRASHED.length() == 0) {
        CRASHED = "crashed: " + "\n";
        CRASHED += exception.toString() + " " + '\n';
        CRASHED += exception.getMessage();
        CRASHED += "\nlastCommand=" + lastCommand;
        CRASHED += "\n" + lastTrace;
      }
    }
    
    // Leaving the loop, normally or by a crash, pauses (muting sound) and then ends the MIDlet.
    onPause();
    CGame.quit();
  }

  /**
   * When a player reports deviceUnavailable, a pause and a resume run 100 ms apart; every other
   * event is ignored.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (event.equals("deviceUnavailable")) {
      try {
        onPause();
        Thread.sleep(100);
        onResume();
      } catch (InterruptedException exception) { }
    }
  }
}
