/*
 * Runs a tile-map game's shared state and rendering on the MIDP lcdui API, with nearly all state
 * held in static fields. loadLevel reads a level script, a sprite bank, a string table, an
 * optional cover layer, tile sheets and a map from resources. It then sizes the view and rebuilds
 * a wrapped cache image of tiles. Each frame, setTarget and updateScroll move a fixed-point camera
 * and redraw only the cache cells newly exposed. paint tiles the cache over the view, then replays
 * draw commands that writers packed with putBits into one of three slots of a shared int buffer.
 * Strings sit in one byte array split by textOffsets, with per-string size and flag caches filled
 * by measureText.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Engine {
    
    private static boolean gameLoaded=false;
    public static boolean debugMode=false;
    public static int frameTicks=0;
    private static boolean enginePaused=false;
    private static boolean wasPausedByUser =false;
    public static boolean blackout=false;
    public static int cmdIndex =-1;
    public static boolean paused =false;
    public static long startTime=0;
    public static int speed=1;
    public static int stage;
    private static int level;
    public static boolean reloadFlag=false;
    public static Sprite mapSprite;
    public static Sprite loadingSprite;
    public static short tempShort;
    public static boolean viewDirty;
    public static Random rng=new Random();
    public static boolean scrollDirty;
    /**
     * Holds the body of the level record read by loadScript; each load replaces it with a new
     * array.
     */
    public static byte[] script;
    public static boolean loadingScene=false;
    public static int progress;
    public static boolean showProgressBar;
    public static boolean clearBackground;
    public static boolean showLoadingSprite;
    public static boolean stopped;
    public static String lastName="";
    public static int frameCounter =0;
    public static int sampleCount =0;
    public static int sampleSum=0;
    public static int sampleMax=0;
    public static int scratchA=0;
    public static int scratchB=0;
    public static boolean strictMode=false;
    public static int scratchC=0;
    public static int scratchD=0;
    public static short score;
    public static short shortB;
    public static short shortC;
    protected static boolean forceRebuild=false;
    protected static int viewMode=0;
    public static int imageMask=65535;
    public static int scaleFactor=1;
    public static int unitScale=0;
    public static int spriteDepth;
    /**
     * Main map cells, one per tile in row-major order (index x+y*mapW); loadTiles fills either
     * tileBytes or tileShorts from the map file's layout byte, and byteTiles says which one is in
     * use.
     */
    private static byte[] tileBytes;
    private static short[] tileShorts;
    private static boolean byteTiles=false;
    /**
     * One attribute byte per map cell, left as zeros when the map file has no attribute block.
     */
    public static byte[] tileAttributes;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTmp;
    public static int tmpX;
    public static int tmpY;
    public static int tmpZ;
    public static boolean noTileMap=true;
    public static short colorR=0xFF;
    public static short colorG=0xFF;
    public static short colorB=0xFF;
    public static int mapW;
    private static int mapH;
    public static int mapStride;
    public static int mapCells;
    private static int mapPixelW;
    private static int mapPixelH;
    public static int tileW;
    public static int tileH;
    private static int alignedW;
    private static int alignedH;
    /**
     * Camera clamp bounds in 1/128 pixel units: the camera centre stays at least half a view away
     * from each map edge; computeView sets them and clampTarget applies them.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int tilesX;
    private static int tilesY;
    /**
     * Ring cache size in cells, one more than the tiles needed to cover the aligned view so a
     * partly scrolled extra column and row fit; map column x lives in cache column x % cacheW.
     */
    private static int cacheW;
    private static int cacheH;
    private static int cachePixelW;
    private static int cachePixelH;
    private static int tileCols;
    /**
     * Tile ids below altCount come from altImage, higher ids from tileImage after subtracting
     * altCount; both counts are 0 when no alternate sheet is set.
     */
    private static int altCols;
    private static int altCount;
    /**
     * Pixel position of the view's top-left corner on the map, derived from posX/posY minus
     * originX/originY.
     */
    public static int scrollX;
    public static int scrollY;
    private static int lastScrollX;
    private static int lastScrollY;
    /**
     * Current and wanted camera centre in 1/128 pixel units (a pixel value shifted left by 7);
     * updateScroll moves posX toward targetX.
     */
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static int deltaX;
    public static int deltaY;
    /**
     * Easing divisor: each updateScroll in modes 0 and 4 covers 1/easeDiv of the remaining
     * distance to the target.
     */
    public static int easeDiv=8;
    private static int halfViewW;
    private static int halfViewH;
    /**
     * Half the view size in 1/128 pixel units, subtracted from the camera centre to give the
     * top-left scroll position.
     */
    public static int originX;
    public static int originY;
    private static Image altImage;
    private static Image tileImage;
    public static boolean moved=false;
    public static boolean drawCmds=false;
    public static String textFileName="text.txt";
    public static String tileSheetName;
    public static String altSheetName;
    public static String spriteBankName;
    public static String loadingSpriteName;
    public static String mapBinName;
    public static String coverMapName;
    private static String cachedName;
    public static String coverName;
    /**
     * Name hashes of what is loaded, so loadLevel can skip reloads: slot 0 tile sheet, 1 alternate
     * sheet, 2 sprite bank, 5 cover image, 7 level id, 9 text file; slots 6 and 8 are only ever
     * set to -1 here, and -1 means nothing loaded.
     */
    private static int[] cacheKeys;
    /**
     * Clip rectangle recorded by display-list opcode 13; all four are 0 when that record had zero
     * width or height.
     */
    public static int clipX0;
    public static int clipY0;
    public static int clipX1;
    public static int clipY1;
    public short extraA;
    public short extraB;
    /**
     * Slot numbers 0 to 2 of the three bufWords-sized regions of bits: commands are written into
     * writeSlot, and paint swaps readSlot with spareSlot before decoding.
     */
    public static int readSlot;
    public static int writeSlot;
    private static int spareSlot;
    /**
     * Cover layer cells, stored like the main map cells and selected by alphaIsBytes; loadTiles
     * fills them when called with layer 1.
     */
    private static byte[] alphaBytes;
    private static short[] alphaShorts;
    private static boolean alphaIsBytes;
    public static boolean overlayOn;
    public static Image coverImage;
    private static int coverCols;
    /**
     * Font metrics indexed by font id; drawing and measuring fall back to font 0 for ids out of
     * range.
     */
    public static GlyphMetrics[] fonts;
    public static boolean wordWrap=false;
    public static int maxSprites=100;
    private static int frameSeq=0;
    
    /**
     * When false, loadImage ignores any palette file and decodes images unchanged.
     */
    private static boolean usePalette=true;
    public static int scaleX=1;
    /**
     * Together with overlayOn, enables the cover layer that is drawn beneath the main tile in each
     * cache cell.
     */
    private static boolean dualLayer=true;
    public static int thresholdA=51;
    public static int thresholdB=5120;
    public static int gainR=128;
    public static int gainG=128;
    public static int gainB=128;
    public static int maskR=255;
    public static int maskG=255;
    public static int maskB=255;
    public static int offsetR=0;
    public static int offsetG=0;
    public static int offsetB=0;
    public static int biasR=0;
    public static int biasG=0;
    public static int biasB=0;
    public static boolean enabledFlag=true;
    public static int countA=0;
    public static int limitA=10;
    public static int limitB=10;
    public static int limitC=6;
    public static int limitD=2;
    private static int tileStartX;
    private static int tileStartY;
    private static int lastTileX;
    private static int lastTileY;
    /**
     * Off-screen image holding the wrapped tile cache; cacheGraphics draws into it, and
     * cacheTiles/cacheTilesAlt record the raw map value last drawn into each cell, with -1 meaning
     * none.
     */
    private static Image cacheImage=null;
    private static Graphics cacheGraphics;
    private static short[] cacheTiles;
    private static short[] cacheTilesAlt;
    private static String loadedName;
    private static int textCount;
    /**
     * Holds textCount+1 offsets into textData; string id occupies bytes textOffsets[id] up to
     * textOffsets[id+1], ending early at a 0 byte.
     */
    public static int[] textOffsets;
    public static byte[] textData;
    /**
     * Cached pixel width and height per string; a width of -1 marks the entry stale.
     */
    public static short[] textWidths;
    private static short[] textHeights;
    /**
     * Measurement flags per string: low 4 bits hold the font measured with, 0x10 means the string
     * opens with its own font code, 0x20 means inline codes later on, 0x40 a '^' placeholder, and
     * 0x80 a single line.
     */
    private static byte[] textFlags;
    public static byte textFont;
    /**
     * Extra spacing set by inline code byte 172 to its digit minus '4' (so '6' gives 2 and '2'
     * gives -2); it is added per digit in the '^' width sum and reset to 0 before each measure or
     * draw.
     */
    public static byte textExtra;
    /**
     * Packed display-list buffer of three regions of bufWords ints; putBits fills it least
     * significant bit first, and getBits reads it back in the same order.
     */
    private static int[] bits;
    private static int bufWords=17000;
    /**
     * Write cursor (word index, with bits pending in accum) and read cursor (word index, bit
     * offset and current word) into bits.
     */
    private static int writeIdx;
    private static int bitCount;
    private static int readIdx;
    private static int readBit;
    private static int accum;
    private static int readWord;
    public static boolean needsUpdate;
    public static short curTileWidth;
    public static short curTileHeight;
    public static int localVarCount=60;
    public static int saveDataSize=256;
    public static int currentIndex;
    public static int execIndex;
    public static boolean filterById;
    public static int targetId;
    public static int frozenFlag;
    public static int loadingFirstFrame;
    public static int loadingFrameCount;
    public static int loadingFramesPerStep;
    public static boolean loadingAnimated;
    public static int loadingX;
    public static int loadingY;
    public static short backgroundRed;
    public static short backgroundGreen;
    public static short backgroundBlue;
    public static int timerValue;
    public static int soundLoopMode;
    public static boolean pendingRequest;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int keyMapRevision;
    public static long notifyBlockedUntil;
    public static boolean drawEnabled=true;
    public static int barMarginLeft=10;
    public static int barMarginRight=10;
    public static int barMarginBottom=10;
    public static int barHeight=6;
    public static boolean barFillBackground=true;
    public static int barBorderRed=255;
    public static int barBorderGreen=255;
    public static int barBorderBlue=255;
    public static int barFillRed=255;
    public static int barFillGreen=255;
    public static int barFillBlue=255;
    public static short spriteFlags;
    
    static {
        // table of special characters and the font codes they map to; built but never stored
        char[] specialChars= {'\u0104','\u0105','\u0106','\u0107','\u010c','\u010d','\u010e','\u010f','\u0110','\u0111',
                '\u0118','\u0119','\u011a','\u011b','\u011e','\u011f','\u0130','\u0131','\u0132','\u0133',
                '\u013a','\u013d','\u013e','\u0141','\u0142','\u0143','\u0144','\u0147','\u0148','\u0150',
                '\u0151','\u0152','\u0153','\u0154','\u0155','\u0158','\u0159','\u015a','\u015b','\u015e',
                '\u015f','\u0170','\u0171','\u0160','\u0161','\u0164','\u0165','\u016e','\u016f','\u0178',
                '\u0179','\u017a','\u017b','\u017c','\u017d','\u017e','\u0401','\u0451','\u2026','\u20ac',
                '\u2010','\u2011','\u2012','\u2013','\u2014','\u2015','\u2018','\u2019','\u201a','\u201b',
                '\u201c','\u201d','\u201e','\u201f','\u2024','\u2025'};
        int[][] fontCodes= {{128},{129},{130},{131},{132},{133},{134},{100,39},{135},{136},{137},{138},{139},
                {140},{141},{142},{185},{143},{73,74},{105,106},{205},{76,39},{108,39},{144},{145},
                {146},{147},{148},{149},{213},{214},{208},{240},{150},{151},{152},{153},{154},{155},{156},
                {157},{158},{159},{162},{163},{165},{116,39},{178},{179},{184},{167},{175},{174},{171},
                {181},{182},{189},{190},{46,46,46},{36},{45},{45},{45},{45},{45},{45},{39},{39},{39},
                {39},{34},{34},{34},{34},{46},{46,46}};
    }
    
    public Engine() {
    }
    
    /**
     * Creates a one-sprite table, loads script 0 and resets sprites, marks every cacheKeys slot -1
     * so the first loadLevel loads everything, and allocates the command buffer at three times
     * bufWords (51000 ints for the default 17000).
     */
    public static boolean init() {
        ScriptedSprite[] newSprites=new ScriptedSprite[1];
        ScriptedSprite.sprites=newSprites;
        newSprites[0]=new ScriptedSprite(0,(short)0);
        ScriptedSprite.loadScript(0);
        scrollX =0;
        scrollY=0;
        ScriptedSprite.resetSprites();
        cacheKeys=new int[10];
        for(int i=0;i<10;i++) {
            cacheKeys[i]=-1;
        }
        int words=bufWords*3;
        bits=new int[words];
        beginBits(1);
        // Encodes a full-screen opcode 7 record (a filled rectangle in colorR/G/B) at the start of
        // slot 1; beginBits(writeSlot) below rewinds to the start of slot 1 again for the writes
        // that follow.
        writeOpSized(false,7,0,0,CGame.canvas.screenWidth(),CGame.canvas.screenHeight());
        writeIdx =0;
        bitCount =0;
        readIdx =0;
        readBit =0;
        // Slot roles at start: read from 0, write into 1, keep 2 spare; paint rotates readSlot and
        // spareSlot.
        readSlot =0;
        writeSlot =1;
        spareSlot =2;
        beginBits(writeSlot);
        GameScreen.requestRedraw=true;
        return true;
    }
    
    /**
     * Reads allscripts1.bin: two leading bytes, then a table of 3-byte little-endian offsets. The
     * record for index starts at offset+2+2*index from the file start and holds a 4-byte
     * little-endian length, one skipped byte, then the script bytes. Returns false on an
     * IOException.
     */
    public static boolean loadScript(int index) {
        InputStream in=openStream("/allscripts1.bin");
        try {
            in.read();
            in.read();
            in.skip(index*3);
            byte b0=(byte)in.read();
            byte b1=(byte)in.read();
            byte b2=(byte)in.read();
            int offset=(b0&0xFF)|((b1&0xFF)<<8)|((b2&0xFF)<<16);
            // After the entry is read the stream sits at 5+3*index, so this skip lands on
            // offset+2+2*index; for index 0 and offset 100 it skips 97 bytes to position 102.
            in.skip(offset-3-index*3+(index<<1));
            setProgress(10);
            int len=readInt(in);
            in.skip(1);
            script=new byte[len];
            readFully(in,script,0,len);
            in.close();
            return true;
        }catch(IOException e) {}
        return false;
    }
    
    /**
     * Reallocates the sprite table and sort arrays at maxSprites entries and leaves one live
     * sprite, slot 0, listed first in activeIndices.
     */
    public static void resetSprites() {
        ScriptedSprite.activeIndices=new short[maxSprites];
        ScriptedSprite.sortKeys=new int[ScriptedSprite.activeIndices.length];
        ScriptedSprite.activeCount=1;
        ScriptedSprite.spriteCount=1;
        ScriptedSprite[] runtime=new ScriptedSprite[maxSprites];
        ScriptedSprite.sprites=runtime;
        runtime[0]=new ScriptedSprite(0,(short)0);
        ScriptedSprite.activeIndices[0]=0;
    }
    
    /**
     * Repaints at once only while a progress bar or loading sprite is shown; otherwise the value
     * is not stored and no repaint happens.
     */
    public static void setProgress(int pct) {
        if(!showLoadingSprite&&!showProgressBar) {
            return;
        }
        progress=pct;
        CGame.canvas.repaintNow();
    }
    
    /**
     * Loads level id in a fixed order, reporting progress 0 to 100: script, sprite bank and text,
     * cover layer, tile sheet, map and view geometry, alternate sheet, tile cache, then sprites.
     * Sheets, the sprite bank, text and the cover image reload only when their name hashes differ
     * from cacheKeys. The method returns early, leaving loadingScene set, if the script fails to
     * load or CGame.running is false after the sprite bank is built.
     */
    public static void loadLevel(int id) {
        loadingScene=true;
        setProgress(0);
        stage=1;
        level=0;
        noTileMap=false;
        if(loadingSpriteName!=null) {
            loadingSprite=null;
            // The display flags are saved before the loading sprite is built and restored after
            // it, so its construction cannot change whether a bar, a sprite or a cleared
            // background is shown.
            boolean prevProgressBar=showProgressBar;
            boolean prevLoadingSprite=showLoadingSprite;
            boolean prevClearBackground=clearBackground;
            loadingSprite=new Sprite(loadingSpriteName,true);
            showProgressBar=prevProgressBar;
            showLoadingSprite=prevLoadingSprite;
            clearBackground=prevClearBackground;
            loadingSpriteName=null;
        }
        setProgress(5);
        if(!loadScript(id)) {
            return;
        }
        cacheKeys[7]=id;
        setProgress(20);
        ScriptedSprite.spriteCount=0;
        ScriptedSprite[] minimal=new ScriptedSprite[1];
        ScriptedSprite.sprites=minimal;
        minimal[0]=new ScriptedSprite(0,(short)0);
        // activeIndices stays null until ScriptedSprite.resetSprites runs near the end of loading.
        ScriptedSprite.activeIndices=null;
        cacheImage=null;
        cacheGraphics=null;
        if(spriteBankName!=null) {
            int mapHash=spriteBankName.hashCode();
            int textHash=textFileName.hashCode();
            // With the same sprite bank and text file, only the bank's images are reloaded.
            // Otherwise the bank is rebuilt, its second argument true when only the text file
            // changed, and the text is reloaded if any fonts exist.
            if(mapHash==cacheKeys[2]&&textHash==cacheKeys[9]) {
                mapSprite.loadImages();
            }else {
                mapSprite=null;
                mapSprite=new Sprite(spriteBankName,mapHash==cacheKeys[2]);
                if(!CGame.running) {
                    return;
                }
                setProgress(40);
                if(fonts!=null&&fonts.length>0) {
                    loadText(textFileName);
                }
                cacheKeys[2]=mapHash;
                cacheKeys[9]=textHash;
            }
        }
        setProgress(80);
        viewDirty=true;
        // The cover layer is read before the main map; loadTiles overwrites mapW, mapH, tileW and
        // tileH for either layer, so the main map's values are the ones left in place.
        if(dualLayer&&overlayOn) {
            int coverHash=coverName.hashCode();
            int altHash=-1;
            // altHash is fixed at -1, so the cover image reloads when coverName's hash differs
            // from slot 5 or slot 6 holds anything but -1.
            if(coverHash!=cacheKeys[5]||altHash!=cacheKeys[6]) {
                coverImage=loadImage("/"+coverName+".png",null);
            }
            cacheKeys[5]=coverHash;
            cacheKeys[6]=altHash;
            loadTiles(coverMapName,1);
        }else {
            coverImage=null;
            cacheKeys[5]=-1;
            cacheKeys[6]=-1;
        }
        setProgress(85);
        int hash=-1;
        String mapName;
        int sheetHash=-1;
        // A missing map name or '*' means the map file shares the tile sheet's name.
        if(mapBinName==null||mapBinName.equals("*")) {
            mapName=tileSheetName;
        }else {
            mapName=mapBinName;
        }
        // No tile sheet, or '*', turns the tile map off, and its hash then stays -1.
        if(tileSheetName==null||tileSheetName.equals("*")) {
            noTileMap=true;
        }else {
            noTileMap=false;
            hash=tileSheetName.hashCode();
        }
        if(altSheetName!=null) {
            sheetHash=altSheetName.hashCode();
        }
        boolean refreshed=false;
        // The tile sheet reloads when its hash differs from slot 0 or slot 8 is not -1; refreshed
        // then forces the alternate sheet to reload as well, because that sheet takes its palette
        // from the tile sheet.
        if((hash!=cacheKeys[0])||(-1!=cacheKeys[8])) {
            tileImage=null;
            if(!noTileMap) {
                tileImage=loadImage("/"+tileSheetName+".png",null);
            }
            cacheKeys[0]=hash;
            cacheKeys[8]=-1;
            refreshed=true;
        }
        setProgress(90);
        if(!noTileMap) {
            if(loadTiles(mapName,0)) {
                computeView();
                // Sheet width divided by tile width gives the column count blitTile uses; a
                // 128-pixel sheet of 16-pixel tiles has 8 columns.
                tileCols=tileImage.getWidth()/tileW;
                if(dualLayer&&overlayOn) {
                    coverCols=coverImage.getWidth()/tileW;
                }
            }
        }else {
            // Without a tile map, a 100 by 100 grid of 16-pixel tiles is assumed so computeView
            // still gives the camera its bounds.
            int size=100;
            tileH=16;
            tileW=16;
            mapW=size;
            mapH=size;
            mapStride=size;
            computeView();
        }
        if(altSheetName==null||altSheetName.equals("*")) {
            altCount=0;
            altCols=0;
        }else if(sheetHash!=cacheKeys[1]||refreshed) {
            String altColorSheet=null;
            if(usePalette) {
                if(tileSheetName!=null&&!tileSheetName.equals("*")) {
                    altColorSheet="/"+tileSheetName+".png";
                }
            }else {
                if(tileSheetName!=null&&!tileSheetName.equals("*")) {
                    altColorSheet="/"+tileSheetName+".png";
                }
            }
            // The alternate sheet is loaded with the tile sheet's palette copied in; altCount is
            // its tile count, so a 64 by 80 sheet of 16-pixel tiles gives 4 columns and 20 tiles.
            altImage=loadImage("/"+altSheetName+".png",altColorSheet);
            altCols=altImage.getWidth()/tileW;
            altCount=(altCols*altImage.getHeight())/tileH;
        }
        cacheKeys[1]=sheetHash;
        // A tile sheet only 1 pixel wide is dropped, so blitTile draws nothing from it.
        if(tileImage!=null&&tileImage.getWidth()==1) {
            tileImage=null;
        }
        setProgress(95);
        if(!noTileMap) {
            rebuildCache();
        }else {
            cacheTiles=null;
            cacheTilesAlt=null;
            cacheImage=null;
        }
        setProgress(97);
        // Sprite slot 0 is given layer -1 after the reset.
        ScriptedSprite.resetSprites();
        ScriptedSprite.sprites[0].layer=-1;
        moved=false;
        drawCmds=false;
        imageMask=0xFFFF;
        setProgress(100);
        if(loadingSprite!=null) {
            loadingSprite=null;
        }
        // The tile sheet name is consumed here: a later loadLevel sees null and turns the tile map
        // off unless the name is set again.
        tileSheetName=null;
        if(usePalette) {
            cachedName=null;
        }
        loadingScene=false;
        showProgressBar=false;
        stopped=false;
        // Input is ignored for 200 ms after loading and pending keys are cleared, so presses made
        // during loading do not reach the new level.
        GameScreen.inputBlockedUntil=System.currentTimeMillis()+50*4;
        GameScreen.clearKeys(false);
    }
    
    /**
     * Reads until len bytes arrive or read returns 0 or less; a len of -1 means the whole buffer.
     * Returns the number of bytes read, or 0 if an IOException occurs, even after partial reads.
     */
    public static int readFully(InputStream in,byte[] buf,int off,int len) {
        if(len==-1) {
            len=buf.length;
        }
        try {
            int total=0;
            int got;
            while(total<len&&(got=in.read(buf,total,len-total))>0) {
                total+=got;
            }
            return total;
        }catch(IOException e) {}
        return 0;
    }
    
    /**
     * Reads an unsigned 16-bit little-endian value: bytes 0x34 0x12 give 0x1234.
     */
    public static int readShort(InputStream in) {
        try {
            int lo=in.read();
            return lo|(in.read()<<8);
        }catch(IOException e) {
            return 0;
        }
    }
    
    /**
     * Reads a 32-bit little-endian value: bytes 0x10 0x27 0x00 0x00 give 10000.
     */
    public static int readInt(InputStream in) {
        try {
            int b0=in.read();
            int b1=in.read();
            int b2=in.read();
            return b0|(b1<<8)|(b2<<16)|(in.read()<<24);
        }catch(IOException e) {
            return 0;
        }
    }
    
    /**
     * Big-endian counterpart of readInt, matching the byte order of PNG chunk lengths.
     */
    private static int readIntBE(InputStream in) {
        try {
            int b0=in.read();
            int b1=in.read();
            int b2=in.read();
            return(b0<<24)|(b1<<16)|(b2<<8)|in.read();
        }catch(IOException e) {
            return 0;
        }
    }
    
    /**
     * Returns a resource's byte count, or 0 when it cannot be opened. A nonzero available() is
     * used as is; otherwise the stream is read to the end in 128-byte chunks and counted. The
     * stream is closed in every case.
     */
    private static int resourceSize(String path) {
        if(!path.startsWith("/")) {
            path="/"+path;
        }
        InputStream in=null;
        if((in=CGame.openResource(path))==null) {
            return 0;
        }
        int size=0;
        try {
            if((size=in.available())!=0) {
                return size;
            }
            byte[] scratch=new byte[128];
            long got;
            while((got=in.read(scratch))>0) {
                size+=got;
            }
            return size;
        }catch(IOException e) {
            return size;
        }finally {
            try {
                in.close();
            }catch(IOException e) {
            }
        }
    }
    
    /**
     * Adds a leading '/' and lowercases the whole path, so mixed-case names resolve to the
     * lowercase resource path; returns null when the resource is missing or opening throws.
     */
    public static InputStream openStream(String path) {
        InputStream in=null;
        if(!path.startsWith("/")) {
            path="/"+path;
        }
        path=path.toLowerCase();
        try {
            in=CGame.openResource(path);
        }catch(Exception e) {
        }
        return in;
    }
    
    /**
     * Reads the whole PNG into memory, using resourceSize for the buffer, optionally replaces its
     * palette with another PNG's, then decodes it. Returns null when the file is missing, the read
     * falls short, the palette lengths differ, or anything throws.
     */
    public static Image loadImage(String name,String paletteName) {
        try {
            byte[] data=null;
            if(!usePalette) {
                paletteName=null;
            }
            String normalized=name.toLowerCase();
            int size=resourceSize(normalized);
            InputStream in=openStream(normalized);
            if(in==null) {
                data=null;
            }else {
                byte[] scratch=new byte[size];
                if(size==readFully(in,scratch,0,size)) {
                    data=scratch;
                }else {
                    data=null;
                }
                in.close();
            }
            if(data==null) {
                return null;
            }
            if(usePalette&&paletteName!=null) {
                // copy the PLTE chunk of the palette PNG over the PLTE chunk of this image
                InputStream palIn=openStream(paletteName);
                // Skips the 8-byte PNG signature, then walks the chunks (4-byte length, 4-byte
                // type, data, 4-byte CRC) until the type matches.
                palIn.skip(8);
                byte[] tag=new byte[4];
                int len;
                while(true) {
                    len=readIntBE(palIn);
                    readFully(palIn,tag,0,4);
                    if(tag[0]!=80||tag[1]!=76||tag[2]!=84||tag[3]!=69) {
                        palIn.skip(len+4);
                    }else {
                        break;
                    }
                }
                // palRecord takes the palette data plus its CRC; the type bytes are the same in
                // both files, so copying the CRC as well keeps the target chunk's checksum valid.
                byte[] palRecord=new byte[len+4];
                readFully(palIn,palRecord,0,palRecord.length);
                palIn.close();
                int pos=8;
                int chunkLen;
                while(true) {
                    // Same chunk walk over the in-memory image: pos+=chunkLen+8 steps over the
                    // type, data and CRC that follow the length.
                    chunkLen=((data[pos++]&0xFF)<<24)|
                            ((data[pos++]&0xFF)<<16)|
                            ((data[pos++]&0xFF)<<8)|
                            (data[pos++]&0xFF);
                    if(data[pos]==80&&data[pos+1]==76
                            &&data[pos+2]==84&&data[pos+3]==69) {
                        break;
                    }
                    pos+=chunkLen+8;
                }
                // pos now points at the palette data; palettes of different length are rejected
                // because the copy would not fit the existing chunk.
                pos+=4;
                if(chunkLen!=palRecord.length-4) {
                    return null;
                }
                System.arraycopy(palRecord,0,data,pos,palRecord.length);
            }
            return Image.createImage(data,0,data.length);
        }catch(Throwable err) {
            return null;
        }
    }
    
    /**
     * Parses a map file: a width byte (0 means 16-bit little-endian width and height follow,
     * otherwise a height byte follows), tile width and height bytes, and a layout byte (1 for one
     * byte per cell, otherwise 16-bit little-endian cells). For layer 0 an attribute flag byte
     * comes next, and when it is 1, one attribute byte per cell. Layer 1 fills the cover arrays
     * instead of the main ones. Returns false on any exception.
     */
    private static boolean loadTiles(String name,int layer) {
        InputStream in=openStream("/"+name+".bin");
        try {
            int rawW=in.read();
            if(rawW==0) {
                int len=readShort(in);
                mapW=len;
                mapH=readShort(in);
            }else {
                mapW=rawW;
                mapH=in.read();
            }
            mapStride=mapW;
            tileW=in.read();
            tileH=in.read();
            // A 100 by 60 map gives 6000 cells and needs 6000 bytes, or 12000 in the 16-bit
            // layout.
            mapCells=mapW*mapH;
            if(in.read()==1) {
                if(!dualLayer||layer==0) {
                    tileBytes=new byte[mapCells];
                    tileShorts=null;
                    byteTiles=true;
                }else {
                    alphaBytes=new byte[mapCells];
                    alphaShorts=null;
                    alphaIsBytes=true;
                }
                byte[] dst=tileBytes;
                if(dualLayer&&layer==1) {
                    dst=alphaBytes;
                }
                readFully(in,dst,0,mapCells);
            }else {
                if(!dualLayer||layer==0) {
                    tileShorts=new short[mapCells];
                    tileBytes=null;
                    byteTiles=false;
                }else {
                    alphaShorts=new short[mapCells];
                    alphaBytes=null;
                    alphaIsBytes=false;
                }
                // byteTiles is cleared on the 16-bit path for either layer; loadLevel reads the
                // main map after the cover, so the final value matches the main map.
                byteTiles=false;
                short[] dst=tileShorts;
                if(dualLayer&&layer==1) {
                    dst=alphaShorts;
                }
                for(int i=0;i<mapCells;i++) {
                    dst[i]=(short)readShort(in);
                }
            }
            if(!dualLayer||layer==0) {
                tileAttributes=new byte[mapCells];
                if(in.read()==1) {
                    readFully(in,tileAttributes,0,mapCells);
                }
            }
            in.close();
            return true;
        }catch(Exception e) {
        }
        return false;
    }
    
    /**
     * Derives camera and cache geometry from the view and tile sizes. A view that is not a whole
     * number of tiles wide is padded by one tile: a 176-pixel view with 16-pixel tiles gives
     * alignedW 176, tilesX 11, cacheW 12 and cachePixelW 192, while 180 pixels would give alignedW
     * 196.
     */
    private static void computeView() {
        halfViewW=viewWidth>>1;
        halfViewH=viewHeight>>1;
        originX=halfViewW<<7;
        originY=halfViewH<<7;
        mapPixelW=mapW*tileW;
        mapPixelH=mapH*tileH;
        if(viewWidth%tileW==0) {
            alignedW=viewWidth;
        }else {
            alignedW=viewWidth+tileW;
        }
        if(viewHeight%tileH==0) {
            alignedH=viewHeight;
        }else {
            alignedH=viewHeight+tileH;
        }
        // viewWidth<<6 is half the view width times 128. For a 176-pixel view over a 1600-pixel
        // map, minX is 11264 (88 px) and maxX is 193536 (1512 px).
        minX=viewWidth<<6;
        maxX=(mapPixelW<<7)-minX;
        minY=viewHeight<<6;
        maxY=(mapPixelH<<7)-minY;
        tilesX=alignedW/tileW;
        tilesY=alignedH/tileH;
        cacheW=tilesX+1;
        cacheH=tilesY+1;
        cachePixelW=cacheW*tileW;
        cachePixelH=cacheH*tileH;
    }
    
    /**
     * Clamps the camera target into the bounds set by computeView, so that the view does not show
     * past the map edges.
     */
    protected static void clampTarget() {
        if(targetX<minX) {
            targetX=minX;
        }else if(targetX>maxX) {
            targetX=maxX;
        }
        if(targetY<minY) {
            targetY=minY;
            return;
        }
        if(targetY>maxY) {
            targetY=maxY;
        }
    }
    
    /**
     * Sets the camera target from a pixel position, shifted into 1/128 units, and clamps it. Modes
     * 1 and 5 snap the camera straight to the target; a jump of more than one aligned view in
     * either axis, a pending rebuild, or viewDirty left set by loadLevel sets scrollX/Y at once
     * and forces a full cache redraw. Other modes leave posX/Y for updateScroll to ease. moved is
     * set in all cases so updateScroll acts.
     */
    public static void setTarget(int camX,int camY) {
        targetX=camX<<7;
        targetY=camY<<7;
        clampTarget();
        if(viewMode==1||viewMode==5) {
            if(Math.abs(posX-targetX)>(alignedW<<7)||
                    Math.abs(posY-targetY)>(alignedH<<7)||
                    forceRebuild) {
                viewDirty=true;
            }
            if(viewDirty) {
                scrollX=(targetX-originX)>>7;
                scrollY=(targetY-originY)>>7;
                scrollDirty=true;
                forceRebuild=true;
                viewDirty=false;
            }
            posX=targetX;
            posY=targetY;
        }
        moved=true;
    }
    
    /**
     * Moves the camera when moved is set, converts its centre to the top-left scroll position, and
     * keeps the tile ring cache in step with it; sprites are updated on every call.
     */
    protected static void updateScroll() {
        if(moved) {
            if(viewMode==0||viewMode==4) {
                deltaX=targetX-posX;
                deltaY=targetY-posY;
                // Integer easing: with easeDiv 8, a remaining distance of 800 units moves 100 on
                // this call, and once the distance is below easeDiv units the step is 0 and the
                // camera stays put.
                posX+=deltaX/easeDiv;
                posY+=deltaY/easeDiv;
            }
            // The >>7 converts 1/128 units to pixels: posX 25600 with originX 11264 gives scrollX
            // 112.
            scrollX=(posX-originX)>>7;
            scrollY=(posY-originY)>>7;
            if(!noTileMap) {
                int endX=0;
                int startX=-1;
                int shiftLeft=0;
                int shiftRight=0;
                int shiftUp=0;
                int shiftDown=0;
                int newX=scrollX/tileW;
                int newY=scrollY/tileH;
                tileStartX=newX;
                tileStartY=newY;
                // Negative tile positions skip the cache update.
                if(newX>=0&&newY>=0) {
                    // A move of a whole cache width or height, or a forced rebuild, leaves no
                    // reusable cells, so refreshCache redraws everything; smaller moves redraw
                    // only the newly exposed strips.
                    boolean needsRedraw=
                            newX-lastTileX>=cacheW||
                            newX-lastTileX<=-cacheW||
                            newY-lastTileY>=cacheH||
                            newY-lastTileY<=-cacheH||
                            forceRebuild;
                    if(!needsRedraw) {
                        // redraw only the columns and rows that scrolled into view
                        int firstCellX=newX%cacheW;
                        int cellX=firstCellX;
                        int cellY=newY%cacheH;
                        // Horizontal pass. Moving right redraws columns from lastTileX+cacheW on:
                        // lastTileX 3, newX 5 and cacheW 12 redraw map columns 15 and 16 into
                        // cache columns 3 and 4. Moving left redraws columns newX up to lastTileX
                        // over the full cache height.
                        if(lastTileX!=newX) {
                            int span;
                            if(lastTileX<newX) {
                                startX=lastTileX+cacheW;
                                span=newX-lastTileX;
                                shiftRight=1;
                            }else {
                                span=lastTileX-newX;
                                startX=newX;
                                shiftLeft=1;
                            }
                            if(span>cacheW) {
                                span=cacheW;
                            }
                            endX=startX+span;
                            int endRow=newY+cacheH;
                            if(endX>mapW) {
                                endX=mapW;
                            }
                            if(endRow>mapH) {
                                endRow=mapH;
                            }
                            for(int x=newX;x<endX;x++) {
                                // The loop walks from newX so that cellX advances in step with x,
                                // even for columns that are skipped.
                                if((shiftRight!=0&&x>=startX)||shiftLeft!=0) {
                                    int row=cellY;
                                    for(int y=newY;y<endRow;y++) {
                                        cacheTile(x,y,cellX,row,null);
                                        if(++row==cacheH) {
                                            row=0;
                                        }
                                    }
                                }
                                if(++cellX==cacheW) {
                                    cellX=0;
                                }
                            }
                        }
                        // Vertical pass over newly exposed rows, limited to columns the horizontal
                        // pass did not already redraw: after a move left it starts at endX, and
                        // after a move right it stops at startX with cellX rewound to the first
                        // visible column.
                        if(lastTileY!=newY) {
                            int span;
                            int startRow;
                            if(lastTileY<newY) {
                                startRow=lastTileY+cacheH;
                                span=newY-lastTileY;
                                shiftDown=1;
                            }else {
                                span=lastTileY-newY;
                                startRow=newY;
                                shiftUp=1;
                            }
                            int colStart=newX;
                            if(lastTileX>newX) {
                                colStart=endX;
                            }
                            int colEnd=newX+cacheW;
                            if(lastTileX<newX) {
                                colEnd=startX;
                                cellX=firstCellX;
                            }
                            if(span>cacheH) {
                                span=cacheH;
                            }
                            int rowEnd=startRow+span;
                            if(colEnd>mapW) {
                                colEnd=mapW;
                            }
                            if(rowEnd>mapH) {
                                rowEnd=mapH;
                            }
                            for(int x=colStart;x<colEnd;x++) {
                                int cy=cellY;
                                for(int y=newY;y<rowEnd;y++) {
                                    // Moving down redraws rows from lastTileY+cacheH; moving up
                                    // redraws from newY up to lastTileY.
                                    if((shiftDown!=0&&y>=startRow)||shiftUp!=0) {
                                        cacheTile(x,y,cellX,cy,null);
                                    }
                                    if(++cy==cacheH) {
                                        cy=0;
                                    }
                                }
                                if(++cellX==cacheW) {
                                    cellX=0;
                                }
                            }
                        }
                        lastTileX=newX;
                        lastTileY=newY;
                    }else {
                        refreshCache();
                    }
                }
            }
        }
        // Sprites update on every call, whether or not the camera moved.
        ScriptedSprite.updateAll();
    }
    
    /**
     * Closes any sound player and restores the sound setting saved in GameScreen.savedSound
     * (nonzero means on), then hands the URL to the platform and waits one second. If the request
     * and the wait took under five seconds, CGame.running is cleared.
     */
    public static void openUrl(String url) {
        if(CGame.manager!=null) {
            CGame.manager.stop();
            CGame.manager.close();
            CGame.manager=null;
        }
        if(GameScreen.savedSound!=-1) {
            CGame.soundOn=GameScreen.savedSound!=0;
        }
        GameScreen.savedSound=-1;
        long start=System.currentTimeMillis();
        try {
            CGame.instance.platformRequest(url);
            Thread.sleep(1000);
        }catch(Exception e) {
        }catch(Throwable t) {
        }
        long end=System.currentTimeMillis();
        if(end-start<5000L) {
            CGame.running=false;
        }
    }
    
    /**
     * Draws the tile cache, or a black screen when blackout is set, then replays the display list
     * from the command buffer when drawCmds is set.
     */
    protected static void paint(Graphics g) {
        if(!blackout) {
            if(!noTileMap) {
                int offX;
                int offY;
                if(viewMode!=2) {
                    // The cache is a ring, so the view's pixel offset into it is -scrollX modulo
                    // the cache size, and four copies cover the wrap in both axes; scrollX 200
                    // with cachePixelW 192 puts copies at x -8 and 184. Mode 2 instead centres an
                    // unscrolled cache.
                    offX=-scrollX%cachePixelW;
                    offY=-scrollY%cachePixelH;
                }else {
                    offX=(viewWidth-alignedW)>>1;
                    offY=(viewHeight-alignedH)>>1;
                }
                g.setClip(0,0,viewWidth,viewHeight);
                g.drawImage(cacheImage,offX,offY,0);
                g.drawImage(cacheImage,offX+cachePixelW,offY,0);
                g.drawImage(cacheImage,offX,offY+cachePixelH,0);
                g.drawImage(cacheImage,offX+cachePixelW,offY+cachePixelH,0);
            }
        }else {
            g.setClip(0,0,CGame.canvas.screenWidth(),CGame.canvas.screenHeight());
            g.setColor(0,0,0);
            g.fillRect(0,0,
                    CGame.canvas.screenWidth(),
                    CGame.canvas.screenHeight());
        }
        if(drawCmds) {
            Graphics gfx=g;
            // After the swap, decoding reads the slot that was readSlot before this call.
            int temp=spareSlot;
            spareSlot=readSlot;
            readSlot=temp;
            readIdx=bufWords*spareSlot;
            readBit=0;
            readWord=bits[readIdx];
            Sprite primary=mapSprite;
            int op;
            // Record layout: a 5-bit opcode (0 ends the list), 1 flag bit ignored here, then
            // signed 12-bit x and y; the <<20>>20 pair sign-extends, so 0xFFF reads as -1.
            while((op=getBits(5))!=0) {
                // unknown opcodes are skipped
                if(op>17&&op!=25&&op!=26) {
                    continue;
                }
                getBits(1);
                int x=getBits(12)<<20>>20;
                int y=getBits(12)<<20>>20;
                switch(op) {
                    // Opcodes 1 and 2 draw the mapSprite frame given by a 16-bit id.
                    case 1:
                        primary.paintFrame(gfx,getBits(16),x,y);
                        continue;
                    case 2:
                        primary.paintFrame(gfx,getBits(16),x,y);
                        continue;
                    case 3:
                    case 4:
                    case 5: {
                        // Text records hold 2-bit horizontal and vertical alignment (1 for centre,
                        // 2 for right or bottom), a 5-bit font, a 16-bit text id sign-extended
                        // from bit 15, and a 31-bit number sign-extended by <<1>>1.
                        int halign=getBits(2);
                        int valign=getBits(2);
                        int fontId=getBits(5);
                        int textId=getBits(16);
                        int number=getBits(31)<<1>>1;
                        if((textId&0x8000)!=0) {
                            textId|=0xFFFF0000;
                        }
                        switch(op) {
                            case 3:
                                // -999999 tells drawTextSlot there is no number to put in place of
                                // '^'.
                                drawTextSlot(gfx,fontId,x,y,halign,valign,textId,-999999);
                                continue;
                            case 4:
                                drawTextSlot(gfx,fontId,x,y,halign,valign,textId,number);
                                continue;
                            case 5: {
                                // draws a number padded to a fixed count of digits
                                int padMode=textId>>4;
                                int digitCount=textId&0xF;
                                GlyphMetrics tf=fonts[fontId];
                                textExtra=0;
                                int charW=tf.charAdvance(48);
                                int textX=x;
                                String text=Integer.toString(number);
                                int len=text.length();
                                int pad=digitCount-len;
                                if(pad<0) {
                                    pad=0;
                                }
                                byte[] padded=new byte[len+pad];
                                for(int i=0;i<pad;i++) {
                                    padded[i]=(byte)(padMode==1?48:32);
                                }
                                for(int i=0;i<len;i++) {
                                    padded[pad+i]=(byte)text.charAt(i);
                                }
                                int total;
                                // The width uses the '0' advance for each digit, minus 1; 5 digits
                                // of an 8-pixel font span 39 pixels.
                                if(len<digitCount) {
                                    total=digitCount*charW-1;
                                }else {
                                    total=len*charW-1;
                                }
                                if(halign==1) {
                                    textX-=total>>1;
                                }else if(halign==2) {
                                    textX-=total;
                                }
                                int lineH=tf.lineHeight();
                                // The y passed to drawText is y plus half a line for top
                                // alignment, y for middle, and y minus half a line for bottom.
                                int textY=y+(lineH>>1);
                                if(valign==1) {
                                    textY-=lineH>>1;
                                }else if(valign==2) {
                                    textY-=lineH;
                                }
                                tf.drawText(gfx,padded,0,len+pad,textX,textY,true);
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 25:
                    case 26: {
                        // Shape and clip records carry an 11-bit width and height; opcodes 6, 7,
                        // 25 and 26 add 8-bit red, green and blue.
                        int w=getBits(11);
                        int h=getBits(11);
                        switch(op) {
                            case 6:
                            case 7:
                            case 25:
                            case 26:
                                int r=getBits(8);
                                int g2=getBits(8);
                                int b=getBits(8);
                                gfx.setColor(r,g2,b);
                                // Each shape is drawn only when Sprite.setClipRect returns true
                                // for the view rectangle.
                                if(op==7) {
                                    if(Sprite.setClipRect(gfx,0,0,viewWidth,viewHeight)) {
                                        // A filled rectangle covers w+1 by h+1 pixels.
                                        gfx.fillRect(x,y,w+1,h+1);
                                    }
                                }else if(op==6) {
                                    if(Sprite.setClipRect(gfx,0,0,viewWidth,viewHeight)) {
                                        // The opcode 6 outline spans w by h pixels, with its far
                                        // edges at x+w-1 and y+h-1.
                                        w--;
                                        h--;
                                        gfx.drawLine(x,y,x+w,y);
                                        gfx.drawLine(x+w,y,x+w,y+h);
                                        gfx.drawLine(x+w,y+h,x,y+h);
                                        gfx.drawLine(x,y+h,x,y);
                                    }
                                }else if(op==25) {
                                    if(Sprite.setClipRect(gfx,0,0,viewWidth,viewHeight)) {
                                        // Opcode 25 outlines, and opcode 26 fills, a full
                                        // 360-degree ellipse in the w by h box.
                                        gfx.drawArc(x,y,w,h,0,360);
                                    }
                                }else if(op==26) {
                                    if(Sprite.setClipRect(gfx,0,0,viewWidth,viewHeight)) {
                                        gfx.fillArc(x,y,w,h,0,360);
                                    }
                                }
                                continue;
                            case 13:
                                // Opcode 13 stores a clip rectangle in clipX0..clipY1; a zero
                                // width or height sets all four to zero.
                                if(w==0||h==0) {
                                    clipX0=0;
                                    clipX1=0;
                                    clipY0=0;
                                    clipY1=0;
                                }else {
                                    clipX0=x;
                                    clipX1=x+w;
                                    clipY0=y;
                                    clipY1=y+h;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    default:
                        continue;
                }
            }
        }
    }
    
    /**
     * Allocates the cache image one tile larger than the aligned view in each axis and resets
     * every cell record to -1, so each later cacheTile call draws. Sets forceRebuild so the next
     * scroll pass repaints the whole cache.
     */
    private static void rebuildCache() {
        int cols=cacheW;
        int rows=cacheH;
        cacheTiles=null;
        cacheTilesAlt=null;
        forceRebuild=true;
        try {
            cacheImage=null;
            cacheGraphics=null;
            if(cacheImage==null) {
                cacheImage=Image.createImage(
                        alignedW+tileW,
                        alignedH+tileH);
            }
        }catch(NullPointerException e) {
        }
        cacheGraphics=cacheImage.getGraphics();
        cacheTiles=new short[cols*rows];
        if(dualLayer) {
            cacheTilesAlt=new short[cols*rows];
        }
        for(int i=0;i<cols*rows;i++) {
            cacheTiles[i]=-1;
            if(dualLayer) {
                cacheTilesAlt[i]=-1;
            }
        }
    }
    
    /**
     * Redraws every cache cell for the visible tile window, wrapping map columns and rows into the
     * ring cache, then records the window in lastTileX/Y for updateScroll's incremental pass.
     * Returns at once if nothing forces a redraw and the scroll position is unchanged.
     */
    static void refreshCache() {
        int cols=cacheW;
        int rows=cacheH;
        if(!forceRebuild&&!scrollDirty&&
                scrollX==lastScrollX&&scrollY==lastScrollY) {
            return;
        }
        lastScrollX=scrollX;
        lastScrollY=scrollY;
        forceRebuild=false;
        tileStartX=scrollX/tileW;
        tileStartY=scrollY/tileH;
        int endX=tileStartX+cols;
        if(endX>mapW) {
            endX=mapW;
        }
        int endY=tileStartY+rows;
        if(endY>mapH) {
            endY=mapH;
        }
        int srcX=0;
        int srcY=0;
        // Mode 2 paints the cache unscrolled, so cells start at 0 rather than at their ring
        // position.
        if(viewMode!=2) {
            srcX=tileStartX%cols;
            srcY=tileStartY%rows;
        }
        int i=tileStartX;
        while(i<endX) {
            int row=srcY;
            int j=tileStartY;
            while(j<endY) {
                cacheTile(i,j,srcX,row,null);
                if(++row==rows) {
                    row=0;
                }
                ++j;
            }
            if(++srcX==cols) {
                srcX=0;
            }
            ++i;
        }
        lastTileX=tileStartX;
        lastTileY=tileStartY;
    }
    
    /**
     * Draws map cell (mapX, mapY) into cache cell (screenX, screenY). Indices out of range are
     * skipped, and so are cells whose recorded raw value already matches, which keeps repeated
     * calls for unchanged cells cheap.
     */
    private static void cacheTile(int mapX,int mapY,int screenX,int screenY,Graphics gfx) {
        int i;
        int tHi;
        int tLo;
        int altTHi=-1;
        int altTLo=-1;
        int altRaw=-1;
        int mIdx=mapX+mapY*mapW;
        int cIdx=screenX+screenY*cacheW;
        if(mIdx<0||cIdx<0) {
            return;
        }
        if(byteTiles) {
            if(mIdx>=tileBytes.length) {
                return;
            }
            // In byte cells the top 2 bits are flip bits and the low 6 bits the tile id, so 0x85
            // is flip 2, tile 5; 16-bit cells split into the top 2 bits and the low 14 bits the
            // same way.
            i=tileBytes[mIdx]&0xFF;
            tHi=i>>>6;
            tLo=i&0x3F;
        }else {
            if(mIdx>=tileShorts.length) {
                return;
            }
            i=tileShorts[mIdx]&0xFFFF;
            tHi=i>>>14;
            tLo=i&0x3FFF;
        }
        if(dualLayer&&overlayOn) {
            if(alphaIsBytes) {
                if(alphaBytes==null) {
                    return;
                }else if(mIdx<0||mIdx>=alphaBytes.length) {
                    return;
                }
                altRaw=alphaBytes[mIdx]&0xFF;
                altTHi=altRaw>>>6;
                altTLo=altRaw&0x3F;
            }else {
                if(alphaShorts==null) {
                    return;
                }else if(mIdx<0||mIdx>=alphaShorts.length) {
                    return;
                }
                altRaw=alphaShorts[mIdx]&0xFFFF;
                altTHi=altRaw>>>14;
                altTLo=altRaw&0x3FFF;
            }
        }
        if(cacheTiles==null) {
            return;
        }
        if(dualLayer&&overlayOn) {
            // With the cover layer on, both raw values must match for the cell to be skipped.
            if(cacheTiles[cIdx]==i&&
                    cacheTilesAlt[cIdx]==altRaw) {
                return;
            }
            cacheTilesAlt[cIdx]=(short)altRaw;
        }else {
            if(cacheTiles[cIdx]==i) {
                return;
            }
        }
        cacheTiles[cIdx]=(short)i;
        int drawX=screenX*tileW;
        int drawY=screenY*tileH;
        // The cover tile is drawn first; a main tile id of 0 leaves the cover showing alone.
        if(dualLayer&&overlayOn) {
            blitTile(drawX,drawY,altTLo,altTHi,1,null);
            if(tLo==0) {
                return;
            }
        }
        blitTile(drawX,drawY,tLo,tHi,0,null);
    }
    
    /**
     * Copies one tile from a sheet into the cache at (dstX, dstY). Cover tiles come from
     * coverImage; main ids below altCount come from altImage, and the rest from tileImage with
     * altCount subtracted. With altCount 40, tileId 45 picks tile 5 of tileImage, which with 8
     * columns of 16-pixel tiles starts at source x 80, y 0.
     */
    private static void blitTile(int dstX,int dstY,
            int tileId,int tileCategory,
            int dualFlag,Graphics gfx) {
        int srcX;
        int srcY;
        Image img=altImage;
        Graphics gc=gfx;
        if(gc==null) {
            gc=cacheGraphics;
        }
        if(dualLayer&&dualFlag==1) {
            img=coverImage;
            int id=tileId;
            int cols=coverCols;
            srcX=(id%cols)*tileW;
            srcY=(id/cols)*tileH;
        }else {
            if(altImage==null) {
                img=tileImage;
            }
            if(tileId>=altCount) {
                tileId-=altCount;
                img=tileImage;
                int id=tileId;
                int cols=tileCols;
                srcX=(id%cols)*tileW;
                srcY=(id/cols)*tileH;
            }else {
                int id=tileId;
                int cols=altCols;
                srcX=(id%cols)*tileW;
                srcY=(id/cols)*tileH;
            }
        }
        if(img==null) {
            return;
        }
        // Clipping to the destination cell lets an unflipped tile be drawn by placing the whole
        // sheet so that only the wanted tile falls inside the clip.
        gc.setClip(dstX,dstY,tileW,tileH);
        if(tileCategory==0) {
            gc.drawImage(img,dstX-srcX,dstY-srcY,0);
            return;
        }
        // map the tile's flip bits to a drawRegion transform
        switch(tileCategory) {
            // In MIDP Sprite transform values, flip 1 becomes TRANS_MIRROR (2), flip 2 becomes
            // TRANS_MIRROR_ROT180 (1), and 3 stays TRANS_ROT180: a horizontal flip, a vertical
            // flip, and both.
            case 1:
                tileCategory=2;
                break;
            case 2:
                tileCategory=1;
                break;
            case 3:
                tileCategory=3;
                break;
            default:
                break;
        }
        gc.drawRegion(img,
                srcX,srcY,tileW,tileH,
                tileCategory,
                dstX,dstY,0);
    }
    
    /**
     * Marks every string's size as stale, so the next width or height query remeasures it.
     */
    public static void clearTextCache() {
        for(int i=0;i<textCount;i++) {
            textWidths[i]=-1;
        }
    }
    
    /**
     * Overwrites string id in place, storing each char as its low byte and truncating to the fixed
     * slot. A trailing '|' is appended if it is missing and fits, and a 0 byte ends the string if
     * room is left; with an 8-byte slot, HELLO is stored as HELLO| followed by 0. The cached width
     * is invalidated.
     */
    public static void setText(int id,String newText) {
        int start=textOffsets[id];
        int newLen=newText.length();
        for(int i=0;i<newText.length()&&start<textOffsets[id+1];i++) {
            textData[start++]=(byte)newText.charAt(i);
        }
        if((newLen==0||newText.charAt(newLen-1)!='|')&&start<textOffsets[id+1]) {
            textData[start++]=124;
        }
        if(start!=textOffsets[id+1]) {
            textData[start]=0;
        }
        textWidths[id]=-1;
    }
    
    /**
     * Counts bytes up to the first 0 or the slot end, minus one, so the final byte (normally the
     * trailing '|') is excluded; AB| followed by 0 gives 2. Returns 0 for empty strings or on any
     * exception, such as a bad id.
     */
    private static int textLength(int id) {
        try {
            int end=textOffsets[id+1];
            int pos=textOffsets[id];
            int len=-1;
            while(pos<end) {
                if(textData[pos]==0) {
                    break;
                }
                pos++;
                len++;
            }
            if(len<=0) {
                return 0;
            }else {
                return len;
            }
        }catch(Exception err) {
            return 0;
        }
    }
    
    /**
     * Remeasures with textFont when the cached value is stale, or when it was measured with
     * another font and the string does not fix its own font (flag 0x10).
     */
    public static int textWidth(int id) {
        if((textWidths[id]==-1)
                ||((textFlags[id]&0xF)!=textFont
                &&(textFlags[id]&0x10)==0)) {
            measureText(id,textFont);
        }
        return textWidths[id];
    }
    
    /**
     * Same cache check as textWidth, but returns the height.
     */
    public static int textHeight(int id) {
        if((textWidths[id]==-1)
                ||((textFlags[id]&0xF)!=textFont
                &&(textFlags[id]&0x10)==0)) {
            measureText(id,textFont);
        }
        return textHeights[id];
    }
    
    public static String getString(int id) {
        int length=textLength(id);
        int base=textOffsets[id];
        char[] out=new char[length];
        for(int i=0;i<length;i++) {
            out[i]=(char)textData[base+i];
        }
        return new String(out,0,length);
    }
    
    /**
     * Loads a string table unless the same file is already loaded, replacing any extension with
     * .txt. Layout: a 4-byte header, a 4-byte count, count+1 offsets (4 bytes each when the header
     * exceeds 65535, otherwise 2), then the string bytes. Every string is then measured with font
     * 0. Returns false when reading fails; loadedName is then cleared, so the next call tries
     * again.
     */
    public static boolean loadText(String filename) {
        if(filename==null||filename.length()==0) {
            filename="text.txt";
        }
        if(loadedName==null) {
            loadedName="";
        }
        if(filename.compareTo(loadedName)==0) {
            return true;
        }
        textWidths=null;
        textHeights=null;
        textData=null;
        textOffsets=null;
        textFont=0;
        loadedName=filename;
        boolean startedHere=false;
        // Called outside loadLevel, this method owns the loading screen: progress runs from 0 to
        // 100 and the indicators are turned off at the end. Inside loadLevel it reports 40 to 80,
        // between loadLevel's own 40 and 80 marks.
        if(!loadingScene) {
            loadingScene=true;
            startedHere=true;
            setProgress(0);
        }
        String dataFile;
        int dot=loadedName.lastIndexOf('.');
        if(dot!=-1) {
            dataFile=loadedName.substring(0,dot)+".txt";
        }else {
            dataFile=loadedName+".txt";
        }
        InputStream in=openStream("/"+dataFile);
        try {
            int format=readInt(in);
            int count=readInt(in);
            textCount=count;
            textOffsets=new int[count+1];
            textWidths=new short[count];
            textHeights=new short[count];
            textFlags=new byte[count];
            if(format>65535) {
                for(int i=0;i<=textCount;i++) {
                    textOffsets[i]=readInt(in);
                }
            }else {
                for(int i=0;i<=textCount;i++) {
                    textOffsets[i]=readShort(in);
                }
            }
            int totalLen=textOffsets[textCount];
            byte[] raw=new byte[totalLen+2];
            textData=raw;
            readFully(in,raw,0,totalLen);
            // step spaces progress updates about five times, and the +1 avoids a zero step for
            // short tables; 1000 bytes give updates at 0, 201, 402, 603 and 804.
            int step=totalLen/5+1;
            for(int i=0;i<totalLen;i++) {
                byte b=raw[i];
                // keep punctuation on the same line as the preceding word
                if(i>0
                        &&(b=='?'||b=='!'||b==':')
                        &&raw[i-1]==' ') {
                    // The space before ?, ! or : becomes byte 160, which layoutText does not treat
                    // as a break point.
                    raw[i-1]=(byte)160;
                }
                if(i%step==0) {
                    int pct=startedHere?(i*50/totalLen):
                        (40+i*20/totalLen);
                    setProgress(pct);
                }
            }
            in.close();
        }catch(Exception err) {
            loadedName=null;
            textCount=0;
        }
        textExtra=0;
        int globalStep=textCount/5+1;
        for(int i=0;i<textCount;i++) {
            measureText(i,textFont);
            if(i%globalStep==0) {
                int pct=startedHere?(50+i*50/textCount):
                    (60+i*20/textCount);
                setProgress(pct);
            }
        }
        if(startedHere) {
            loadingScene=false;
            showProgressBar=false;
            showLoadingSprite=false;
            clearBackground=false;
        }
        return loadedName!=null;
    }
    
    /**
     * Draws string textId at (x, y) with alignment h and v (1 for centre, 2 for right or bottom),
     * putting overrideNum in place of '^' unless it is -999999. The size cache is refreshed first
     * if it is stale for fontId. Single-line strings without mid-string codes are drawn in one
     * call; all others are laid out line by line.
     */
    private static void drawTextSlot(Graphics g,int fontId,int x,int y,
            int h,int v,int textId,int overrideNum) {
        if(fontId<0||fontId>=fonts.length||fonts[fontId]==null) {
            fontId=0;
        }
        textExtra=0;
        int lineH=fonts[fontId].lineHeight();
        int textLen=textLength(textId)+1;
        if(textWidths[textId]==-1||
                ((textFlags[textId]&0xF)!=
                fontId&&(textFlags[textId]&0x10)==0)) {
            measureText(textId,fontId);
        }
        byte cacheFlags=textFlags[textId];
        // single line without inline codes: draw in one call
        if((cacheFlags&0x80)!=0&&
                (((cacheFlags&0x40)==0)||overrideNum==-999999)&&
                (cacheFlags&0x20)==0) {
            int skip=0;
            int usable=textLength(textId);
            if(usable<=0) {
                return;
            }
            // A leading font code (byte 170 followed by a digit) selects the font for the whole
            // string and is not drawn; '2' selects font 2, falling back to 0 if that font is
            // absent.
            if(textData[textOffsets[textId]]==(byte)170) {
                fontId=textData[textOffsets[textId]+1]-48;
                if(fontId<0||fontId>=fonts.length||fonts[fontId]==null) {
                    fontId=0;
                }
                skip+=2;
                usable-=2;
                lineH=fonts[fontId].lineHeight();
            }
            GlyphMetrics face=fonts[fontId];
            int anchorX=x;
            if(h==1) {
                anchorX-=textWidths[textId]>>1;
            }else if(h==2) {
                anchorX-=textWidths[textId];
            }
            int anchorY=y+(lineH>>1);
            if(v==1) {
                anchorY-=textHeights[textId]>>1;
            }else if(v==2) {
                anchorY-=textHeights[textId];
            }
            face.drawText(g,textData,
                    textOffsets[textId]+skip,
                    usable,
                    anchorX,
                    anchorY,
                    false);
            return;
        }
        GlyphMetrics face=fonts[fontId];
        // With no number, the placeholder is drawn as '^' itself.
        String literal=(overrideNum!=-999999)?
                Integer.toString(overrideNum):
                "^";
        byte[] digits=new byte[literal.length()];
        for(int i=literal.length()-1;i>=0;i--) {
            digits[i]=(byte)literal.charAt(i);
        }
        int segmentStart=0;
        int measured=0;
        int drawY=y;
        if(v==1) {
            drawY-=textHeights[textId]>>1;
        }else if(v==2) {
            drawY-=textHeights[textId];
        }
        boolean centered=false;
        boolean reset=false;
        int fontStackHeight=lineH;
        GlyphMetrics fallbackFont=face;
        byte savedExtra=textExtra;
        // First pass over each line: sums glyph advances into measured and sets reset when the
        // line holds '^' or an inline code, which forces the slower replay when drawing.
        for(int c=0;c<textLen;c++) {
            int idx=textData[textOffsets[textId]+c]&0xFF;
            switch(idx) {
                case 94: {
                    int totalW=0;
                    byte[] arr=digits;
                    GlyphMetrics fctx=face;
                    byte savedCtx=textExtra;
                    for(int i=0,l=arr.length;i<l&&(arr[i]!=0);i++) {
                        // The number's width is the sum of its digits' advances plus textExtra per
                        // digit.
                        totalW+=fctx.advances[GlyphMetrics.glyphIndex(arr[i])]+savedCtx;
                    }
                    measured+=totalW;
                    reset=true;
                    break;
                }
                case 124:
                    break;
                case 164: {
                    // Each code byte takes the next byte as its argument; a '|' there cancels the
                    // code and is consumed, so it does not end the line.
                    int next=textData[textOffsets[textId]+c+1];
                    if(next==124) {
                        c++;
                        break;
                    }
                    // The line height becomes the font's height plus the digit minus 4, so '7'
                    // adds 3 pixels.
                    lineH=face.lineHeight()+next-48-4;
                    if(!centered) {
                        drawY+=lineH>>1;
                    }
                    centered=true;
                    reset=true;
                    c++;
                    break;
                }
                case 170: {
                    int next=textData[textOffsets[textId]+c+1];
                    if(next==124) {
                        c++;
                        break;
                    }
                    face=fonts[next-48];
                    lineH=face.lineHeight();
                    reset=true;
                    c++;
                    break;
                }
                case 172: {
                    int next=textData[textOffsets[textId]+c+1];
                    if(next==124) {
                        c++;
                        break;
                    }
                    textExtra=(byte)(next-48-4);
                    reset=true;
                    c++;
                    break;
                }
                default:
                    measured+=face.charAdvance(idx);
                    break;
            }
            // A line ends at '|' or at the last byte; measured drops by 1 to remove trailing
            // spacing before the line is aligned.
            if(c==textLen-1||idx==124) {
                if(measured>0) {
                    measured--;
                    int drawX=x;
                    if(h==1) {
                        drawX-=measured>>1;
                    }else if(h==2) {
                        drawX-=measured;
                    }
                    // The first drawn line moves down by half its height, matching the single-line
                    // path's y plus half a line.
                    if(!centered) {
                        drawY+=lineH>>1;
                        centered=true;
                    }
                    if(!reset) {
                        // Lines without codes or a placeholder are drawn in one call, from
                        // segmentStart up to but not including position c.
                        int drawN=c-segmentStart;
                        face.drawText(g,textData,
                                textOffsets[textId]+segmentStart,
                                drawN,
                                drawX,drawY,false);
                    }else {
                        // replay the line from the state at its start, applying inline codes
                        lineH=fontStackHeight;
                        // fontStackHeight, fallbackFont and savedExtra hold the line height, font
                        // and spacing in force when the line began, because the first pass has
                        // already changed them.
                        face=fallbackFont;
                        textExtra=savedExtra;
                        int ix;
                        int cx=drawX;
                        // The text before each code or '^' is drawn, and the x that drawText
                        // returns is where the next piece starts.
                        for(ix=segmentStart;ix<c;ix++) {
                            switch(textData[textOffsets[textId]+ix]&0xFF) {
                                case 94: {
                                    int end=face.drawText(g,textData,
                                            textOffsets[textId]+segmentStart,
                                            ix-segmentStart,cx,drawY,false);
                                    cx=face.drawText(g,digits,0,digits.length,end,drawY,false);
                                    segmentStart=ix+1;
                                    break;
                                }
                                case 164: {
                                    if((ix-segmentStart)>0) {
                                        cx=face.drawText(g,textData,
                                                textOffsets[textId]+segmentStart,
                                                ix-segmentStart,cx,
                                                drawY,false);
                                    }
                                    int next=textData[textOffsets[textId]+ix+1];
                                    if(next==124) {
                                        ix++;
                                        segmentStart=ix+1;
                                        break;
                                    }
                                    lineH=face.lineHeight()+next-48-4;
                                    ix++;
                                    segmentStart=ix+1;
                                    break;
                                }
                                case 170: {
                                    if((ix-segmentStart)>0) {
                                        cx=face.drawText(g,textData,
                                                textOffsets[textId]+segmentStart,
                                                ix-segmentStart,cx,
                                                drawY,false);
                                    }
                                    int next=textData[textOffsets[textId]+ix+1];
                                    if(next==124) {
                                        ix++;
                                        segmentStart=ix+1;
                                        break;
                                    }
                                    face=fonts[next-48];
                                    lineH=face.lineHeight();
                                    ix++;
                                    segmentStart=ix+1;
                                    break;
                                }
                                case 172: {
                                    if((ix-segmentStart)>0) {
                                        cx=face.drawText(g,textData,
                                                textOffsets[textId]+segmentStart,
                                                ix-segmentStart,cx,
                                                drawY,false);
                                    }
                                    int next=textData[textOffsets[textId]+ix+1];
                                    if(next==124) {
                                        ix++;
                                        segmentStart=ix+1;
                                        break;
                                    }
                                    textExtra=(byte)(next-48-4);
                                    ix++;
                                    segmentStart=ix+1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if((ix-segmentStart)>0) {
                            face.drawText(g,textData,
                                    textOffsets[textId]+segmentStart,
                                    ix-segmentStart,cx,drawY,false);
                        }
                        // The state at the end of this line becomes the starting state for the
                        // next one.
                        fontStackHeight=lineH;
                        fallbackFont=face;
                        savedExtra=textExtra;
                    }
                }
                reset=false;
                measured=0;
                segmentStart=c+1;
                // drawY advances by the line height in force at the end of the line.
                drawY+=lineH;
            }
        }
    }
    
    /**
     * Measures string id starting from baseFont (0 if out of range), applies inline codes as it
     * goes, and stores the width, height and flags in the caches. The width is the widest line,
     * with each '^' counted as three '0' advances, minus the font's minAdvance, or plus 1 when
     * minAdvance is Integer.MAX_VALUE. The height is the final line height times the number of
     * lines.
     */
    private static void measureText(int id,int baseFont) {
        if(fonts==null) {
            return;
        }
        if(baseFont<0||baseFont>=fonts.length) {
            baseFont=0;
        }
        GlyphMetrics face=fonts[baseFont];
        int width=0;
        int usedLines=1;
        int lineH=face.lineHeight();
        int maxLen=textLength(id);
        textExtra=0;
        int runWidth=0;
        int flags=baseFont;
        int c=0;
        for(;c<maxLen;c++) {
            int idx=textData[textOffsets[id]+c]&0xFF;
            switch(idx) {
                case 164:
                    c++;
                    if(textData[textOffsets[id]+c]==124) {
                        break;
                    }
                    int adj=textData[textOffsets[id]+c];
                    lineH=face.lineHeight()+adj-48-4;
                    flags|=32;
                    break;
                case 170:
                    c++;
                    if(textData[textOffsets[id]+c]==124) {
                        break;
                    }
                    int bf=textData[textOffsets[id]+c]-48;
                    if(bf>=0&&bf<fonts.length) {
                        face=fonts[bf];
                    }else {
                        face=fonts[0];
                    }
                    lineH=face.lineHeight();
                    // A font code at the very start (its argument at position 1) sets flag 0x10
                    // with that font in the low bits, replacing baseFont; later font codes set
                    // 0x20 instead.
                    if(c==1) {
                        flags=(byte)(bf|16);
                    }else {
                        flags|=32;
                    }
                    break;
                case 172:
                    c++;
                    if(textData[textOffsets[id]+c]==124) {
                        break;
                    }
                    byte x=textData[textOffsets[id]+c];
                    textExtra=(byte)(x-48-4);
                    flags|=32;
                    break;
                case 94:
                    runWidth+=face.charAdvance('0')*3;
                    flags|=64;
                    break;
                case 124:
                    usedLines++;
                    if(runWidth>width) {
                        width=runWidth;
                    }
                    runWidth=0;
                    break;
                default:
                    runWidth+=face.charAdvance(idx);
                    break;
            }
        }
        if(width<runWidth) {
            width=(short)runWidth;
        }
        if(face.minAdvance==Integer.MAX_VALUE) {
            runWidth=-1;
        }else {
            runWidth=face.minAdvance;
        }
        // Lines of 40 and 55 pixels with minAdvance 1 give a width of 54, and two lines at a
        // 12-pixel height give a height of 24.
        textWidths[id]=(short)(width-runWidth);
        textHeights[id]=(short)(lineH*usedLines);
        if(usedLines==1) {
            flags|=128;
        }
        textFlags[id]=(byte)flags;
    }
    
    /**
     * Word-wraps string srcId to maxWidth pixels using textFont. Spaces and '|' are break points,
     * with '|' counting as a space's width; '~' is a zero-width break that appends '-' when a line
     * is cut there. Codes 164, 170 and 172 consume their argument, and 170 and 172 update the font
     * and spacing. Bit 0x1 of splitFlags joins all lines into destId, otherwise each line goes to
     * its own id counting up from destId; with bit 0x2, each '|' ends a line. Returns the line
     * count, or 0 for bad ids.
     */
    public static int layoutText(int splitFlags,int destId,int srcId,int maxWidth) {
        int count=0;
        if(srcId<0||destId<0||srcId>=textCount||destId>=textCount) {
            return 0;
        }
        // A '|' is appended so that the final line ends at a break.
        String src=getString(srcId)+'|';
        String newRec="";
        int textWidth=0;
        int i=0;
        int lastBreak=-1;
        int lastHard=-1;
        int srcLen=src.length();
        int breakPos=0;
        GlyphMetrics face=fonts[textFont];
        textExtra=0;
        while(i<srcLen) {
            char ch=src.charAt(i);
            switch(ch&0xFF) {
                // Case 32 falls through to default, so a space both marks a break and adds its
                // width.
                case 32:
                    lastBreak=i;
                default:
                    textWidth+=face.charAdvance(ch);
                    break;
                case 124:
                    if((splitFlags&0x2)!=0) {
                        lastBreak=-1;
                        textWidth=9999;
                        break;
                    }
                    lastBreak=i;
                    textWidth+=face.charAdvance(32);
                    break;
                case 126:
                    lastBreak=i;
                    lastHard=i;
                    break;
                case 164:
                    i++;
                    break;
                case 170: {
                    i++;
                    int newFont=src.charAt(i)-48;
                    if(newFont>=0&&newFont<fonts.length) {
                        face=fonts[newFont];
                    }
                    break;
                }
                case 172:
                    i++;
                    textExtra=(byte)(src.charAt(i)-48-4);
                    break;
            }
            i++;
            int lineWidth=textWidth;
            // When the last break is a '~', room is reserved for the '-' that would be appended.
            if(lastHard!=-1&&lastHard==lastBreak) {
                lineWidth+=face.charAdvance(45);
            }
            // With 6-pixel glyphs, maxWidth 50 and AAAA BBBB CCCC, the width reaches 54 at the
            // fourth B, so the line is cut at the space to give AAAA; BBBB is cut the same way,
            // and CCCC at the end, for 3 lines, each stored with a trailing '|'.
            if(lineWidth<=maxWidth&&i<srcLen) {
                continue;
            }
            int cut;
            if(lineWidth>maxWidth&&lastBreak!=-1) {
                cut=lastBreak;
            }else {
                // With no usable break, or at the end of the text, the cut falls at the current
                // position, placed before a '|' just read.
                cut=i;
                if(src.charAt(i-1)=='|') {
                    cut--;
                }
                lastBreak=cut;
            }
            String seg=""+src.substring(breakPos,cut);
            // Only splitFlags values 0 and 1 turn embedded '|' bytes into spaces.
            if(splitFlags<2) {
                seg=seg.replace('|',' ');
            }
            StringBuffer sb=new StringBuffer(seg);
            for(int k=0;k<sb.length();k++) {
                if(sb.charAt(k)=='~') {
                    sb.deleteCharAt(k);
                    k--;
                }
            }
            if(lastBreak==lastHard) {
                sb.append('-');
            }
            sb.append('|');
            if((splitFlags&0x1)!=0) {
                newRec+=sb.toString();
            }else {
                setText(destId,sb.toString());
                destId++;
            }
            // The next line starts after the space, '|' or '~' where this one was cut.
            char k=src.charAt(lastBreak);
            if(k==' '||k=='|'||k=='~') {
                lastBreak++;
            }
            breakPos=lastBreak;
            i=lastBreak;
            lastHard=-1;
            lastBreak=-1;
            textWidth=0;
            count++;
        }
        if((splitFlags&0x1)!=0) {
            if(newRec.endsWith("|")) {
                newRec=newRec.substring(0,newRec.length()-1);
            }
            setText(destId,newRec);
        }
        return count;
    }
    
    /**
     * Starts writing at the first word of slot and discards any bits not yet stored.
     */
    public static void beginBits(int slot) {
        writeIdx=bufWords*slot;
        bitCount=0;
        accum=0;
    }
    
    /**
     * Appends the low count bits of value, least significant bit first. When the accumulator
     * passes 31 bits, it is stored and keeps only the overflow: with 30 bits pending, the 5 bits
     * 10111 put 11 into bits 30 and 31 of the stored word and leave 101 pending with bitCount 3.
     * Nothing is stored past the end of bits.
     */
    public static void putBits(int value,int count) {
        int value1=value&((1<<count)-1);
        accum|=(value1<<bitCount);
        if((bitCount+=count)>31) {
            if(writeIdx>=bits.length) {
                return;
            }
            bits[writeIdx]=accum;
            writeIdx++;
            bitCount-=32;
            accum=(value1>>>(count-bitCount));
        }
    }
    
    /**
     * Reads count bits in the order putBits wrote them; when a read crosses a word boundary, the
     * next word is loaded and its low bits are joined above the bits already taken.
     */
    private static int getBits(int count) {
        int i=readWord>>>readBit;
        int result=i&((1<<count)-1);
        if((readBit+=count)>31) {
            readIdx++;
            readBit-=32;
            readWord=bits[readIdx];
            result|=(readWord&((1<<readBit)-1))<<(count-readBit);
        }
        return result;
    }
    
    /**
     * Writes an opcode 1 record that draws mapSprite frame cmd at (x, y); positions outside
     * -2048..2047 are dropped because they do not fit the signed 12-bit fields.
     */
    public static void writeOpShort(boolean is16bit,int cmd,int x,int y) {
        if(x<-2048||x>2047) {
            return;
        }
        if(y<-2048||y>2047) {
            return;
        }
        putBits(1,5);
        putBits(is16bit?1:0,1);
        putBits(x,12);
        putBits(y,12);
        putBits(cmd,16);
    }
    
    /**
     * Writes a text record in the layout paint expects for opcodes 3 to 5, taking the font from
     * textFont; extraA and extraB are the 2-bit alignments, data1 the text id, and data2 the
     * number.
     */
    public static void writeOpFull(boolean is16bit,int cmd,int x,int y,int extraA,int extraB,int data1,int data2) {
        if(x<-2048||x>2047) {
            return;
        }
        if(y<-2048||y>2047) {
            return;
        }
        putBits(cmd,5);
        putBits(is16bit?1:0,1);
        putBits(x,12);
        putBits(y,12);
        putBits(extraA,2);
        putBits(extraB,2);
        putBits(textFont,5);
        putBits(data1,16);
        putBits(data2,31);
    }
    
    /**
     * Writes a shape or clip record with an 11-bit width and height (up to 2047), adding the
     * current colorR, colorG and colorB for opcodes 6, 7, 15, 25 and 26.
     */
    public static void writeOpSized(boolean is16bit,int cmd,int x,int y,int width,int height) {
        if(x<-2048||x>2047) {
            return;
        }
        if(y<-2048||y>2047) {
            return;
        }
        putBits(cmd,5);
        putBits(is16bit?1:0,1);
        putBits(x,12);
        putBits(y,12);
        if(cmd==6||cmd==7||cmd==15||cmd==25||cmd==26) {
            putBits(width,11);
            putBits(height,11);
            putBits(colorR,8);
            putBits(colorG,8);
            putBits(colorB,8);
        }else {
            putBits(width,11);
            putBits(height,11);
        }
    }
    
}
