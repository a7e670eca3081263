/*
 * Interprets a byte-coded script for each sprite, once per frame. updateAll walks activeIndices in
 * depth order, skips sprites outside the view plus a layer margin, and calls runScript until the
 * sprite yields or hands control to another sprite through currentIndex. runScript decodes opcodes
 * from the shared script array, and a per-instruction flag mask lets resolveArg turn operands into
 * shared registers, this sprite's locals or the locals of collidedIndex. Moves keep a 1/128-pixel
 * fixed-point position, pixel bounds and tile cells in step, and every draw passes isOnScreen
 * first. Spawns, drops and depth changes set resortTimer so updateAll re-sorts at its end.
 */
import javax.microedition.rms.RecordStore;

/**
 * Static members used here but not declared in this class, such as script, currentIndex,
 * execIndex, readSlot and writeSlot, come from the Engine base class. Every sprite shares them, so
 * only one script runs at a time.
 */
final class ScriptedSprite extends Engine
{
    /**
     * Opcode being decoded. Extended and sub-operation bytes are shifted into it, so the
     * unknown-command message shows the whole byte sequence.
     */
    private static int opcode;
    /**
     * Operand resolution mask for the current instruction. Each readArg call tests bit 0, where
     * set means the operand names a variable slot, and then shifts right. Mode 1 stores -1, which
     * stays -1 under the arithmetic shift, so every operand is resolved. Mode 3 stays 3, so the
     * first two operands are resolved.
     */
    private static int argFlags;
    /**
     * High-water mark of used slots in sprites. Scans run up to it, and spawn raises it when no
     * slot below it is free.
     */
    public static int spriteCount;
    /**
     * Sprite slots indexed by selfId; null marks a free slot that spawn may reuse.
     */
    public static ScriptedSprite[] sprites;
    /**
     * Number of valid entries in activeIndices, which is the update and draw order.
     */
    public static int activeCount;
    /**
     * Slot numbers in update and draw order. Entries of -9999 are skipped by updateAll, and any
     * negative entry sorts to the end.
     */
    public static short[] activeIndices;
    /**
     * Sort keys kept parallel to activeIndices, filled just before quickSort runs.
     */
    public static int[] sortKeys;
    /**
     * Cleared at the start of each updateAll; any positive value at the end of the pass triggers a
     * re-sort. Spawning, dropping and opcode 63/73 raise it.
     */
    private static short resortTimer;
    /**
     * Position in activeIndices of the sprite updateAll is serving. It is static so spawn can move
     * it back when it removes entries before it.
     */
    private static int scanIndex;
    /**
     * Shared variables. Slots 0-59 use indices 0-59 and slots 120-127 use indices 56-63, so
     * indices 56-59 are reachable through two slot numbers.
     */
    private static int[] registers;
    /**
     * Persistent game-state bytes sized by Engine.saveDataSize. Opcodes 63/2 and 63/3 read and
     * write them as little-endian 16-bit words, and saveGame stores the buffer whole.
     */
    private static byte[] saveData;
    /**
     * Set by another sprite's removeTarget. The slot is nulled the next time updateAll reaches
     * this sprite, before its script runs.
     */
    private boolean removed;
    /**
     * Index of the next byte to execute in the shared script array.
     */
    private int pc;
    /**
     * Set by opcode 22 to the address after it; opcode 13 jumps back here.
     */
    private int loopStart;
    /**
     * Condition and accumulator register. Comparisons store 1 or 0, arithmetic opcodes store their
     * result, and the branch opcodes test it.
     */
    private int compareResult;
    /**
     * Offset of the current step from the sequence's base frame in playAnimation, always a
     * multiple of the frames-per-step count.
     */
    private short frameOffset;
    /**
     * Calls left before playAnimation advances to the next step. Zero or below makes the next call
     * reload it.
     */
    private byte frameRepeat;
    /**
     * 1 when the last isOnScreen test passed, 0 otherwise. Opcode 63/75 copies it into
     * compareResult.
     */
    private byte inView;
    /**
     * 0 keeps the sprite in map coordinates that scroll with the view. Any other value places it
     * relative to the screen using offsetX/offsetY and, through setViewMode, turns culling off.
     */
    private byte mode;
    /**
     * Culling rule used by updateAll. -1 is never culled, -3 is skipped entirely unless
     * Engine.frozenFlag is set, and positive values widen the visibility margin by that many
     * tiles.
     */
    public byte layer;
    /**
     * Base frame of the sequence playAnimation last ran; a different base restarts the sequence.
     */
    private short lastSeq;
    /**
     * Destination of the last branch, jump or call. pushAndJump sends the called sprite to the
     * caller's jumpTarget, so the call opcodes set it just before calling.
     */
    private int jumpTarget;
    /**
     * Frame last chosen by setFrame. -1, set by setCellPosition, exempts the sprite from culling.
     */
    private short frameIndex;
    /**
     * Pixel position, equal to preciseX >> 7 after every move. A worldX of -1 marks a freshly
     * spawned sprite, which updateAll never culls.
     */
    private short worldX;
    private short worldY;
    /**
     * Added to worldY to form the draw-order key. Opcodes store depth << 16, so depth outranks any
     * y difference: depth 1 at y 300 sorts after depth 0 at y 5000.
     */
    private int sortDepth;
    /**
     * Bounding box in map pixels, used for culling and collision. setFrame, playAnimation,
     * drawWithBounds, drawBox and opcode 63/154 set it, and every move shifts it.
     */
    private short left;
    private short right;
    private short top;
    private short bottom;
    /**
     * Screen position computed by isOnScreen for the next draw command.
     */
    private short screenX;
    private short screenY;
    /**
     * Position in 1/128-pixel units. Script distances are in 1/64 of a tile, and toPixelX converts
     * them into this scale.
     */
    private int preciseX;
    private int preciseY;
    /**
     * Pixel offset inside the current tile, kept within 0 to tile size minus 1 by
     * updateTileCoords; tileX/tileY hold the cell itself.
     */
    private short subX;
    private short subY;
    private short tileX;
    private short tileY;
    /**
     * Per-sprite variables. They are slots 60-119 for this sprite and slots 128 and up when
     * another sprite's collidedIndex names this one.
     */
    private int[] localVars;
    /**
     * Other sprite this one refers to, or -1 for none. It is set by collision scans, by opcode 45
     * and by spawn (to the new child). Slots 128 and up and removeTarget act on it.
     */
    private short collidedIndex;
    /**
     * selfId of the sprite that spawned this one, read by opcode 63/131.
     */
    private short parentId;
    /**
     * This sprite's index in sprites. Call and return compare it with execIndex.
     */
    private short selfId;
    /**
     * True while the current animation plays its steps backwards.
     */
    private boolean negativeStep;
    /**
     * Screen offset used in non-zero modes. setViewMode sets it and setPosition subtracts it.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Round-robin cursor for collision scans. Each scan starts one past the last checked slot, so
     * repeated checks cycle through overlapping sprites rather than always reporting the lowest
     * index.
     */
    private short scanCursor;
    /**
     * Call stack of 5-byte frames: two bytes of caller index, then three bytes of program counter,
     * giving room for 20 nested calls. Only the sprite updateAll is serving (execIndex) pushes
     * onto or pops from it.
     */
    private byte[] stateStack;
    private int stackPtr;
    /**
     * Tile size captured at the start of runScript and by setViewMode. setCellPosition and opcode
     * 63/211 use it.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Scratch values shared by the helper methods; they carry nothing from one instruction to the
     * next.
     */
    private int argA;
    private int argB;
    private int shift;
    private int subOp;
    
    /**
     * Starts a sprite at the given script address with a zeroed local variable array and an empty
     * call stack. It also resets Engine.curTileWidth/Height to the map tile size, so every spawn
     * undoes any view-mode tile size for code that runs afterwards.
     */
    ScriptedSprite(final int pc, final short selfId) {
        this.localVars = new int[Engine.localVarCount];
        this.pc = pc;
        Engine.curTileWidth = (short)Engine.tileW;
        Engine.curTileHeight = (short)Engine.tileH;
        this.collidedIndex = -1;
        this.selfId = selfId;
        this.stateStack = new byte[100];
        this.stackPtr = 0;
    }
    
    /**
     * Hoare-partition quicksort over sortKeys[low..high] that moves activeIndices in step, so each
     * slot keeps its key. Equal keys are not exchanged, but both indices still advance past them.
     * updateAll calls it with 0 and activeCount-1.
     */
    private static void quickSort(final int low, final int high) {
        final int pivot = ScriptedSprite.sortKeys[(low + high) / 2];
        int i = low;
        int j = high;
        while (i <= j) {
            while (ScriptedSprite.sortKeys[i] < pivot) {
                ++i;
            }
            while (ScriptedSprite.sortKeys[j] > pivot) {
                --j;
            }
            if (i <= j) {
                if (ScriptedSprite.sortKeys[i] != ScriptedSprite.sortKeys[j]) {
                    final short index = ScriptedSprite.activeIndices[i];
                    ScriptedSprite.activeIndices[i] = ScriptedSprite.activeIndices[j];
                    ScriptedSprite.activeIndices[j] = index;
                    final int key = ScriptedSprite.sortKeys[i];
                    ScriptedSprite.sortKeys[i] = ScriptedSprite.sortKeys[j];
                    ScriptedSprite.sortKeys[j] = key;
                }
                ++i;
                --j;
            }
        }
        if (low < j) {
            quickSort(low, j);
        }
        if (i < high) {
            quickSort(i, high);
        }
    }
    
    /**
     * Runs one frame. It executes each visible sprite's script in draw order, re-sorts the order
     * when something changed, rebuilds the map cache if a script moved the view, and swaps the
     * command buffers. An early return when CGame.running drops skips the re-sort and the buffer
     * swap.
     */
    public static void updateAll() {
        ScriptedSprite.resortTimer = 0;
        Engine.needsUpdate = false;
        // GameScreen.tick counts passes; branchIfReleased compares key latches against it.
        ++GameScreen.tick;
        // activeCount is re-read on every iteration, so children spawned during the pass and
        // appended to the list run in this same pass.
        for (ScriptedSprite.scanIndex = 0; ScriptedSprite.scanIndex < ScriptedSprite.activeCount; ++ScriptedSprite.scanIndex) {
            final short n = ScriptedSprite.activeIndices[ScriptedSprite.scanIndex];
            // Engine.filterById limits the pass to the single sprite Engine.targetId.
            if (n == -9999 || (Engine.filterById && n != Engine.targetId)) {
                continue;
            }
            if (!CGame.running) {
                return;
            }
            if (ScriptedSprite.sprites[n] == null) {
                continue;
            }
            // A sprite flagged by removeTarget is freed here without running. activeIndices still
            // lists the slot until spawn compacts it.
            if (ScriptedSprite.sprites[n].removed) {
                ScriptedSprite.sprites[n] = null;
            }
            else {
                byte layer;
                // Layer -3 sprites run only while Engine.frozenFlag is non-zero, and are then
                // treated as layer -1 so they are never culled.
                if ((layer = ScriptedSprite.sprites[n].layer) == -3) {
                    if (Engine.frozenFlag == 0) {
                        continue;
                    }
                    layer = -1;
                }
                // Sprites on layer -1, sprites not yet placed (worldX -1) and sprites with no
                // frame (frameIndex -1) skip the visibility test.
                if (layer != -1 && ScriptedSprite.sprites[n].worldX != -1 && ScriptedSprite.sprites[n].frameIndex != -1) {
                    int n3 = 0;
                    int n4 = 0;
                    // A positive layer widens the test area on every side by that many tiles. With
                    // layer 2 and 16x16 tiles, a sprite up to 32 pixels outside the view still
                    // runs.
                    if (ScriptedSprite.sprites[n].layer > 0) {
                        n4 = layer * Engine.tileW;
                        n3 = layer * Engine.tileH;
                    }
                    if (ScriptedSprite.sprites[n].right < Engine.scrollX - n4 || ScriptedSprite.sprites[n].left > Engine.scrollX + Engine.viewWidth + n4 || ScriptedSprite.sprites[n].top > Engine.scrollY + Engine.viewHeight + n3 || ScriptedSprite.sprites[n].bottom < Engine.scrollY - n3) {
                        continue;
                    }
                }
                // Both start at this sprite. runScript resets currentIndex to -1, and only a
                // cross-sprite call or return sets it to another index. That keeps the loop going
                // with the other sprite, while execIndex stays on the sprite whose stack holds the
                // frames.
                ScriptedSprite.currentIndex = n;
                ScriptedSprite.execIndex = n;
                do {
                    final boolean dropped = ScriptedSprite.sprites[ScriptedSprite.currentIndex].runScript(ScriptedSprite.currentIndex);
                    if (!CGame.running) {
                        return;
                    }
                    // A drop request always frees the sprite updateAll picked, even when it came
                    // from a sprite borrowed through a call. The large timer value forces the
                    // re-sort below.
                    if (dropped) {
                        ScriptedSprite.sprites[n] = null;
                        ScriptedSprite.resortTimer = 100;
                    }
                } while (ScriptedSprite.currentIndex != -1);
            }
        }
        // Entries that are negative, free, or have selfId -1 get Integer.MAX_VALUE and collect at
        // the end. The others sort by sortDepth + worldY, so lower sprites are drawn later.
        if (ScriptedSprite.resortTimer > 0) {
            for (int i = 0; i < ScriptedSprite.activeCount; ++i) {
                final short n5;
                ScriptedSprite.sortKeys[i] = ((n5 = ScriptedSprite.activeIndices[i]) >= 0 && ScriptedSprite.sprites[n5] != null && ScriptedSprite.sprites[n5].selfId != -1) ? (ScriptedSprite.sprites[n5].sortDepth + ScriptedSprite.sprites[n5].worldY) : Integer.MAX_VALUE;
            }
            quickSort(0, ScriptedSprite.activeCount - 1);
        }
        // needsUpdate is cleared at the start of the pass and set by setViewport. The map cache is
        // therefore rebuilt only when a script moved the view and the game is not paused.
        if (!Engine.paused && Engine.needsUpdate) {
            Engine.scrollDirty = false;
            Engine.refreshCache();
        }
        // Swaps the read and write slots of the double-buffered command stream, writes two zero
        // 31-bit fields, and then starts bit output into the new write slot.
        final int backBuffer = ScriptedSprite.readSlot;
        ScriptedSprite.readSlot = ScriptedSprite.writeSlot;
        ScriptedSprite.writeSlot = backBuffer;
        Engine.putBits(0, 31);
        Engine.putBits(0, 31);
        Engine.beginBits(ScriptedSprite.writeSlot);
    }
    
    /**
     * Reads a zero-terminated string from the script, one char per byte, and leaves pc after the
     * terminator. An empty string consumes just the zero byte.
     */
    private String readString() {
        final StringBuffer stringBuffer = new StringBuffer();
        while (ScriptedSprite.script[this.pc] != 0) {
            stringBuffer.append((char)ScriptedSprite.script[this.pc++]);
        }
        ++this.pc;
        return stringBuffer.toString();
    }
    
    /**
     * Reads one signed byte (-128..127). If the low argFlags bit is set, the byte is replaced by
     * the variable it names. The mask shifts once per call, so operands must be read in encoding
     * order.
     */
    private int readArg8() {
        int resolveArg = ScriptedSprite.script[this.pc++];
        if ((ScriptedSprite.argFlags & 0x1) != 0x0) {
            resolveArg = this.resolveArg(resolveArg);
        }
        ScriptedSprite.argFlags >>= 1;
        return resolveArg;
    }
    
    /**
     * Little-endian 16-bit operand whose high byte is sign-extended: bytes 0x34 0x12 give 4660,
     * and 0xFF 0xFF give -1. When the operand is resolved, only its low byte picks the slot.
     */
    private int readArg16() {
        int n = (ScriptedSprite.script[this.pc + 1] << 8) | (ScriptedSprite.script[this.pc] & 0xFF);
        this.pc += 2;
        if ((ScriptedSprite.argFlags & 0x1) != 0x0) {
            n = this.resolveArg(n);
        }
        ScriptedSprite.argFlags >>= 1;
        return n;
    }
    
    /**
     * Little-endian 32-bit operand, following the same flag-bit rule as the other readers.
     */
    private int readArg32() {
        final int n = (((ScriptedSprite.script[this.pc + 3] << 8) | (ScriptedSprite.script[this.pc + 2] & 0xFF)) << 8 | (ScriptedSprite.script[this.pc + 1] & 0xFF)) << 8 | (ScriptedSprite.script[this.pc] & 0xFF);
        this.pc += 4;
        int resolveArg;
        if ((ScriptedSprite.argFlags & 0x1) != 0x0) {
            resolveArg = this.resolveArg(n);
        }
        else {
            resolveArg = n;
        }
        ScriptedSprite.argFlags >>= 1;
        return resolveArg;
    }
    
    /**
     * Little-endian 24-bit operand with the top byte sign-extended, giving a range of
     * -8388608..8388607. The script uses it for addresses.
     */
    private int readArg24() {
        final int n = ((ScriptedSprite.script[this.pc + 2] << 8) | (ScriptedSprite.script[this.pc + 1] & 0xFF)) << 8 | (ScriptedSprite.script[this.pc] & 0xFF);
        this.pc += 3;
        int resolveArg;
        if ((ScriptedSprite.argFlags & 0x1) != 0x0) {
            resolveArg = this.resolveArg(n);
        }
        else {
            resolveArg = n;
        }
        ScriptedSprite.argFlags >>= 1;
        return resolveArg;
    }
    
    // Slots 0-59 and 120-127 are shared registers, 60-119 this sprite's locals, 128+ the locals of the collided sprite
    private int resolveArg(final int n) {
        int n2;
        // Only the low 8 bits select the slot. A signed byte operand of -1 is therefore slot 255,
        // which reads localVars[127] of the collided sprite.
        if ((n2 = (n & 0xFF)) < 60) {
            return ScriptedSprite.registers[n2];
        }
        if (n2 < 120) {
            return this.localVars[n2 - 60];
        }
        if (n2 < 128) {
            return ScriptedSprite.registers[n2 - 120 + 56];
        }
        // Slot 130 reads localVars[2] of sprites[collidedIndex]. When collidedIndex is -1 or the
        // slot lies past that sprite's localVars, the exception is printed and the read yields 0.
        try {
            return ScriptedSprite.sprites[this.collidedIndex].localVars[n2 - 128];
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Writes through the same slot map as resolveArg. A failed write to another sprite's locals is
     * dropped without any message.
     */
    private void setVar(final int n, final int n2) {
        int n3;
        if ((n3 = (n & 0xFF)) < 60) {
            ScriptedSprite.registers[n3] = n2;
            return;
        }
        if (n3 < 120) {
            this.localVars[n3 - 60] = n2;
            return;
        }
        if (n3 < 128) {
            ScriptedSprite.registers[n3 - 120 + 56] = n2;
            return;
        }
        try {
            ScriptedSprite.sprites[this.collidedIndex].localVars[n3 - 128] = n2;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Converts a distance in 1/64 of a tile into 1/128-pixel units using the current tile size.
     * With 16-pixel tiles, 64 becomes 64*16*2 = 2048, which is 16 pixels after >> 7.
     */
    private int toPixelX(final int n) {
        return n * Engine.curTileWidth << 1;
    }
    
    private int toPixelY(final int n) {
        return n * Engine.curTileHeight << 1;
    }
    
    /**
     * Inverse of toPixelY: turns a 1/128-pixel value back into 1/64-tile units. With 16-pixel
     * tiles, 2048 gives 1024/16 = 64.
     */
    private int pixelToTileY(final int n) {
        return (n >> 1) / Engine.curTileHeight;
    }
    
    /**
     * Inverse of toPixelX for the x axis, dividing by curTileWidth.
     */
    private int pixelToTileX(final int n) {
        return (n >> 1) / Engine.curTileWidth;
    }
    
    /**
     * Sets the frame and rebuilds the bounding box from the frame's offset and size in
     * Engine.mapSprite. A 16x16 frame with offset (-8, -16) drawn at (100, 200) spans x 92-108 and
     * y 184-200.
     */
    private void setFrame(final short n) {
        this.frameIndex = n;
        this.left = (short)(this.worldX + Engine.mapSprite.getOffsetX(this.frameIndex));
        this.top = (short)(this.worldY + Engine.mapSprite.getOffsetY(this.frameIndex));
        this.right = (short)(this.left + Engine.mapSprite.getFrameWidth(this.frameIndex));
        this.bottom = (short)(this.top + Engine.mapSprite.getFrameHeight(this.frameIndex));
    }
    
    /**
     * Decides whether a draw command gets written and fills screenX/screenY for it. Nothing counts
     * as visible while Engine.moved is false. In mode 0 the box is tested against the scrolled
     * view, and a box straddling an edge passes. Other modes are always visible and are placed at
     * world position plus the mode offset.
     */
    private boolean isOnScreen() {
        this.inView = 0;
        if (!Engine.moved) {
            return false;
        }
        if (this.mode == 0) {
            this.screenX = (short)(this.worldX - Engine.scrollX);
            this.screenY = (short)(this.worldY - Engine.scrollY);
            if (this.left > Engine.scrollX + Engine.viewWidth) {
                return false;
            }
            if (this.top > Engine.scrollY + Engine.viewHeight) {
                return false;
            }
            if (this.left < Engine.scrollX && this.right < Engine.scrollX) {
                return false;
            }
            if (this.top < Engine.scrollY && this.bottom < Engine.scrollY) {
                return false;
            }
        }
        else {
            this.screenX = (short)(this.worldX + this.offsetX);
            this.screenY = (short)(this.worldY + this.offsetY);
        }
        this.inView = 1;
        return true;
    }
    
    /**
     * Emits the current frame at the screen position. The boolean tells the command whether the
     * coordinates are screen-fixed, and drawCmds records that this sprite produced output.
     */
    private void drawFrame() {
        if (!this.isOnScreen()) {
            return;
        }
        writeOpShort(this.mode != 0, this.frameIndex, this.screenX, this.screenY);
        super.drawCmds = true;
    }
    
    /**
     * Builds the bounding box for a text or number draw and emits the command if visible. Ops 3
     * and 4 size the box from text slot textId: alignment 0 extends right or down from the anchor,
     * 1 centres, and 2 extends left or up. Width 40 with alignment 1 at x 100 spans 80-120. Any
     * other op leaves a zero-size box at the anchor.
     */
    private void drawWithBounds(final int op, final int halign, final int valign, final int textId, final int number) {
        this.left = this.right = this.worldX;
        this.top = this.bottom = this.worldY;
        if (op == 4 || op == 3) {
            final int textWidth = textWidth(textId);
            switch (halign) {
                case 0: {
                    this.right += textWidth;
                    break;
                }
                case 1: {
                    this.left -= textWidth >> 1;
                    this.right += textWidth >> 1;
                    break;
                }
                case 2: {
                    this.left -= textWidth;
                    break;
                }
            }
            final int textHeight = textHeight(textId);
            switch (valign) {
                case 0: {
                    this.bottom += textHeight;
                    break;
                }
                case 1: {
                    this.top -= textHeight >> 1;
                    this.bottom += textHeight >> 1;
                    break;
                }
                case 2: {
                    this.top -= textHeight;
                    break;
                }
            }
        }
        if (!this.isOnScreen()) {
            return;
        }
        writeOpFull(this.mode != 0, op, this.screenX, this.screenY, halign, valign, textId, number);
        super.drawCmds = true;
    }
    
    /**
     * Emits a rectangle command of kind n, size n2 x n3, aligned like drawWithBounds; width 30
     * centred at x 100 spans 85-115. The world position moves to the box corner only for the
     * visibility test, so screenX/screenY describe the corner, and it is restored on both paths.
     * Kind 13 is written even when the test fails.
     */
    private void drawBox(final short n, final short n2, final short n3, final short n4, final short n5) {
        final short worldX = this.worldX;
        final short worldY = this.worldY;
        this.left = (this.right = this.worldX);
        this.top = (this.bottom = this.worldY);
        if (n4 == 1) {
            this.left -= n2 >> 1;
        }
        else if (n4 == 2) {
            this.left -= n2;
        }
        this.right = (short)(this.left + n2);
        if (n5 == 1) {
            this.top -= n3 >> 1;
        }
        else if (n5 == 2) {
            this.top -= n3;
        }
        this.bottom = (short)(this.top + n3);
        this.worldX = this.left;
        this.worldY = this.top;
        if (!this.isOnScreen() && n != 13) {
            this.worldX = worldX;
            this.worldY = worldY;
            return;
        }
        this.worldX = worldX;
        this.worldY = worldY;
        writeOpSized(this.mode != 0, n, this.screenX, this.screenY, n2, n3);
        super.drawCmds = true;
    }
    
    /**
     * Moves by script distances in 1/64 of a tile. The fixed-point position accumulates exactly
     * and worldX/worldY are re-derived from it, so sub-pixel steps add up over frames. With
     * 16-pixel tiles, a step of 32 adds 1024, or 8 pixels. updateTileCoords receives old minus
     * new, the negated movement.
     */
    private void moveDelta(final int n, final int n2) {
        if (n != 0) {
            this.preciseX += this.toPixelX(n);
        }
        if (n2 != 0) {
            this.preciseY += this.toPixelY(n2);
        }
        final short worldX = this.worldX;
        this.worldX = (short)(this.preciseX >> 7);
        final short n3 = (short)(worldX - this.worldX);
        final short worldY = this.worldY;
        this.worldY = (short)(this.preciseY >> 7);
        this.updateTileCoords(n3, (short)(worldY - this.worldY));
    }
    
    /**
     * Moves by whole pixels, keeping the fixed-point and pixel positions in step. As in moveDelta,
     * the delta is negated for updateTileCoords.
     */
    private void shiftPosition(final int n, final int n2) {
        this.preciseX += n << 7;
        this.preciseY += n2 << 7;
        this.worldX += n;
        this.worldY += n2;
        this.updateTileCoords(-n, -n2);
    }
    
    /**
     * Takes the negated displacement, subtracts it from the bounds and the in-tile offsets, then
     * carries whole tiles into tileX/tileY. With 16-pixel tiles, subX 12 and tileX 3, a move of +8
     * makes subX 20, which carries to subX 4 and tileX 4. The loops also handle moves longer than
     * one tile.
     */
    private void updateTileCoords(final int n, final int n2) {
        this.left -= n;
        this.right -= n;
        this.top -= n2;
        this.bottom -= n2;
        this.subX -= n;
        while (this.subX < 0) {
            this.subX += Engine.curTileWidth;
            --this.tileX;
        }
        while (this.subX >= Engine.curTileWidth) {
            this.subX -= Engine.curTileWidth;
            ++this.tileX;
        }
        this.subY -= n2;
        while (this.subY < 0) {
            this.subY += Engine.curTileHeight;
            --this.tileY;
        }
        while (this.subY >= Engine.curTileHeight) {
            this.subY -= Engine.curTileHeight;
            ++this.tileY;
        }
    }
    
    /**
     * Reads record 1 of the named record store into saveData and reports whether that worked.
     * saveData is zeroed first, so any failure leaves it empty. The name is lower-cased, and an
     * empty name means a fixed default store. A missing or empty store, a record larger than the
     * buffer, or a failing close returns false with only loadingScene cleared.
     */
    private static boolean loadGame(final String s) {
        final String lowerCase = s.toLowerCase();
        Engine.loadingScene = true;
        Engine.setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        for (int i = 0; i < ScriptedSprite.saveData.length; ++i) {
            ScriptedSprite.saveData[i] = 0;
        }
        String s2 = lowerCase;
        if (lowerCase.length() == 0) {
            s2 = "C4M0";
        }
        RecordStore open;
        int numRecords;
        try {
            // Opening with createIfNecessary false makes a missing store fail here instead of
            // creating an empty one.
            numRecords = (open = RecordStore.openRecordStore(s2, false)).getNumRecords();
        }
        catch (Exception ex) {
            Engine.loadingScene = false;
            return false;
        }
        if (numRecords == 0) {
            try {
                open.closeRecordStore();
            }
            catch (Exception ex) {}
            Engine.loadingScene = false;
            return false;
        }
        try {
            open.getRecord(1, ScriptedSprite.saveData, 0);
            setProgress(80);
        }
        catch (Exception ex2) {
            Engine.loadingScene = false;
            return false;
        }
        try {
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (Exception ex3) {
            Engine.loadingScene = false;
            return false;
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        Engine.loadingScene = false;
        Engine.showProgressBar = false;
        Engine.showLoadingSprite = false;
        Engine.clearBackground = false;
        return true;
    }
    
    /**
     * Writes the whole saveData buffer as the store's record and returns whether the write call
     * finished. The store is deleted first, ignoring failure, so a fresh store normally gets the
     * data through addRecord as record 1. setRecord covers a store that survived deletion. Close
     * failures are ignored, and the loading flags are reset either way.
     */
    private static boolean saveGame(final String s) {
        final String lowerCase = s.toLowerCase();
        RecordStore open = null;
        Engine.loadingScene = true;
        Engine.setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        String s2 = lowerCase;
        if (lowerCase.length() == 0) {
            s2 = "C4M0";
        }
        boolean b = false;
        try {
            try {
                RecordStore.deleteRecordStore(s2);
            }
            catch (Exception ex) {}
            open = RecordStore.openRecordStore(s2, true);
            if (open.getNumRecords() > 0) {
                open.setRecord(1, ScriptedSprite.saveData, 0, ScriptedSprite.saveData.length);
            }
            else {
                open.addRecord(ScriptedSprite.saveData, 0, ScriptedSprite.saveData.length);
            }
            b = true;
            setProgress(80);
        }
        catch (Exception ex2) {}
        if (open != null) {
            try {
                open.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        Engine.loadingScene = false;
        Engine.showProgressBar = false;
        Engine.showLoadingSprite = false;
        Engine.clearBackground = false;
        return b;
    }
    
    // Each stack frame holds the caller index (2 bytes) followed by the saved 24-bit program counter
    private boolean popState(final int n) {
        // Returns from a call. It restores sprite n's pc, and when the saved caller is another
        // sprite it makes that sprite currentIndex and returns true so updateAll continues with
        // it. Frames live on the sprite updateAll is serving, so a borrowed sprite's return is
        // delegated there. Bytes come off in reverse push order.
        if (Engine.execIndex != this.selfId) {
            return ScriptedSprite.sprites[Engine.execIndex].popState(n);
        }
        --this.stackPtr;
        final int savedPc = (this.stateStack[this.stackPtr--] & 0xFF) | (this.stateStack[this.stackPtr--] & 0xFF) << 8 | (this.stateStack[this.stackPtr--] & 0xFF) << 16;
        final int caller = (this.stateStack[this.stackPtr--] & 0xFF) | (this.stateStack[this.stackPtr] & 0xFF) << 8;
        ScriptedSprite.sprites[n].pc = (savedPc & 0xFFFFFF);
        if (caller == n) {
            return false;
        }
        ScriptedSprite.currentIndex = caller;
        return true;
    }
    
    private boolean pushAndJump(final int n, final int n2) {
        // Calls into sprite n: pushes caller index n2 and n's current pc, then sends n to n2's
        // jumpTarget. A call within one sprite returns false and continues in place. A call into
        // another sprite sets currentIndex, so runScript yields and updateAll runs n next. Like
        // popState, it always uses the stack of the sprite execIndex names.
        if (Engine.execIndex != this.selfId) {
            return ScriptedSprite.sprites[Engine.execIndex].pushAndJump(n, n2);
        }
        this.stateStack[this.stackPtr++] = (byte)(n2 >> 8);
        this.stateStack[this.stackPtr++] = (byte)n2;
        final int savedPc = ScriptedSprite.sprites[n].pc;
        this.stateStack[this.stackPtr++] = (byte)(savedPc >> 16);
        this.stateStack[this.stackPtr++] = (byte)(savedPc >> 8);
        this.stateStack[this.stackPtr++] = (byte)savedPc;
        ScriptedSprite.sprites[n].pc = ScriptedSprite.sprites[n2].jumpTarget;
        if (n == n2) {
            return false;
        }
        ScriptedSprite.currentIndex = n;
        return true;
    }
    
    /**
     * Creates a child sprite that runs from script address entry at the given sort depth. It
     * leaves collidedIndex on the child, so the parent can reach the child's locals through slots
     * 128 and up. The loop keeps the highest free slot below spriteCount. With no free slot, a new
     * one is added unless the pool is full; then nothing is created and collidedIndex stays -1.
     */
    private void spawn(final int entry, final int depth) {
        this.collidedIndex = -1;
        for (int i = 0; i < ScriptedSprite.spriteCount; ++i) {
            if (ScriptedSprite.sprites[i] == null) {
                this.collidedIndex = (short)i;
            }
        }
        if (this.collidedIndex == -1) {
            if (ScriptedSprite.spriteCount >= Engine.maxSprites - 1) {
                return;
            }
            ScriptedSprite.activeIndices[this.collidedIndex = (short)ScriptedSprite.spriteCount] = this.collidedIndex;
            ++ScriptedSprite.spriteCount;
        }
        ScriptedSprite.sprites[this.collidedIndex] = new ScriptedSprite(entry, this.collidedIndex);
        // worldX -1 keeps the child from being culled until its script positions it.
        ScriptedSprite.sprites[this.collidedIndex].worldX = -1;
        ScriptedSprite.sprites[this.collidedIndex].parentId = this.selfId;
        ScriptedSprite.sprites[this.collidedIndex].sortDepth = depth;
        final short collidedIndex = this.collidedIndex;
        // Compacts activeIndices by removing freed slots and any earlier entry for the reused
        // index; negative entries stay. scanIndex moves back with each entry removed before it, so
        // updateAll does not skip a sprite. The child is then appended once at the end.
        for (int j = 0; j < ScriptedSprite.activeCount; ++j) {
            final short n3;
            if ((n3 = ScriptedSprite.activeIndices[j]) != collidedIndex) {
                if (n3 < 0 || ScriptedSprite.sprites[n3] != null) {
                    continue;
                }
            }
            System.arraycopy(ScriptedSprite.activeIndices, j + 1, ScriptedSprite.activeIndices, j, ScriptedSprite.activeCount - j - 1);
            ScriptedSprite.activeIndices[--ScriptedSprite.activeCount] = 0;
            if (ScriptedSprite.scanIndex > j) {
                --ScriptedSprite.scanIndex;
            }
            --j;
        }
        ScriptedSprite.activeIndices[ScriptedSprite.activeCount++] = collidedIndex;
    }
    
    /**
     * Places the sprite at (n, n2) relative to an anchor of the view. Bits 0-1 select left, centre
     * or right, and bits 2-3 select top, middle or bottom. Flags 5 with a 176x208 view place (0,
     * 0) at (88, 104). Mode 0 adds the scroll to stay in map pixels, then the mode offset is
     * removed. Fixed-point and tile values are rebuilt, but the bounds are not.
     */
    private void setPosition(int n, int n2, final int n3) {
        switch (n3 & 0x3) {
            case 1: {
                n += Engine.viewWidth >> 1;
                break;
            }
            case 2:
            case 3: {
                n += Engine.viewWidth;
                break;
            }
        }
        switch (n3 & 0xC) {
            case 4: {
                n2 += Engine.viewHeight >> 1;
                break;
            }
            case 8:
            case 12: {
                n2 += Engine.viewHeight;
                break;
            }
        }
        if (this.mode == 0) {
            n += Engine.scrollX;
            n2 += Engine.scrollY;
        }
        this.worldX = (short)(n - this.offsetX);
        this.worldY = (short)(n2 - this.offsetY);
        this.preciseX = this.worldX << 7;
        this.preciseY = this.worldY << 7;
        // Skips the tile values when a tile size is zero, avoiding a division by zero.
        if (Engine.curTileWidth > 0 && Engine.curTileHeight > 0) {
            this.tileX = (short)(this.worldX / Engine.curTileWidth);
            this.tileY = (short)(this.worldY / Engine.curTileHeight);
            this.subX = (short)(this.worldX % Engine.curTileWidth);
            this.subY = (short)(this.worldY % Engine.curTileHeight);
        }
    }
    
    /**
     * Reads base frame, step count, frames per step, repeat (negative plays backwards) and a frame
     * mask, then draws the current step. The union of the drawn frames becomes the bounds. With
     * base 10, 3 steps, 2 frames per step and repeat 4, frames 10-11, 12-13 and 14-15 each show
     * for 4 calls before wrapping. A repeat of 0 never advances, and a zero mask collapses the
     * bounds to zero.
     */
    private void playAnimation() {
        short n = 0;
        short n2 = 0;
        short n3 = 0;
        short n4 = 0;
        final short n5 = (short)this.readArg8();
        final short n6 = (short)this.readArg8();
        final short n7 = (short)this.readArg8();
        boolean b = false;
        boolean b2 = false;
        int repeat = this.readArg8();
        if (repeat < 0) {
            b2 = true;
            repeat = -repeat;
        }
        // A new sequence or direction resets the step, and backwards play starts at the last step.
        // An exhausted count only reloads the repeat.
        if (n5 != this.lastSeq || this.negativeStep != b2 || this.frameRepeat <= 0) {
            this.frameRepeat = (byte)repeat;
            if (n5 != this.lastSeq || this.negativeStep != b2) {
                this.frameOffset = (b2 ? ((short)((n6 - 1) * n7)) : 0);
            }
        }
        this.negativeStep = b2;
        int j = this.readArg8();
        this.lastSeq = n5;
        // The frame is chosen before the step advances, so the advance shows on the next call.
        short n8 = (short)(this.frameOffset + n5);
        --this.frameRepeat;
        if (this.frameRepeat == 0) {
            if (b2) {
                this.frameOffset -= n7;
            }
            else {
                this.frameOffset += n7;
            }
        }
        if (this.frameOffset >= n6 * n7) {
            this.frameOffset = 0;
        }
        if (this.frameOffset < 0) {
            this.frameOffset = (short)((n6 - 1) * n7);
        }
        // Bit i of the mask, lowest first, enables frame base + offset + i of the step.
        for (int i = 0; i < n7; ++i) {
            if ((j & 0x1) == 0x1) {
                this.setFrame(n8);
                this.drawFrame();
                if (!b) {
                    b = true;
                    n = this.left;
                    n3 = this.right;
                    n2 = this.top;
                    n4 = this.bottom;
                }
                else {
                    if (n > this.left) {
                        n = this.left;
                    }
                    if (n3 < this.right) {
                        n3 = this.right;
                    }
                    if (n2 > this.top) {
                        n2 = this.top;
                    }
                    if (n4 < this.bottom) {
                        n4 = this.bottom;
                    }
                }
            }
            ++n8;
            j >>>= 1;
        }
        this.left = n;
        this.right = n3;
        this.top = n2;
        this.bottom = n4;
    }
    
    // Runs this sprite's bytecode until it yields; true means the sprite is to be dropped
    private boolean runScript(final int index) {
        try {
            // The tile size in effect when the sprite starts running is cached for setCellPosition
            // and opcode 63/211.
            this.tileWidth = Engine.curTileWidth;
            this.tileHeight = Engine.curTileHeight;
            // -1 makes updateAll stop after this sprite unless a cross-sprite call or return below
            // names another one.
            ScriptedSprite.currentIndex = -1;
            while (true) {
                // The low six bits are the opcode. The top two pick the operand mask: 0 for none,
                // 1 for all operands, 2 for a mask byte that follows, 3 for the first two
                // operands.
                ScriptedSprite.argFlags = ((ScriptedSprite.opcode = ScriptedSprite.script[this.pc++]) & 0xC0) >> 6;
                ScriptedSprite.opcode &= 0x3F;
                if (ScriptedSprite.argFlags == 1) {
                    ScriptedSprite.argFlags = -1;
                }
                else if (ScriptedSprite.argFlags == 2) {
                    ScriptedSprite.argFlags = (ScriptedSprite.script[this.pc++] & 0xFF);
                }
                switch (ScriptedSprite.opcode) {
                    case 0: {
                        // Opcode 0 stores an immediate byte into the destination slot, or the
                        // variable that byte names when any flag is set.
                        this.setVar(ScriptedSprite.script[this.pc++], (ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                        continue;
                    }
                    case 1: {
                        int value = ScriptedSprite.script[this.pc++];
                        if (ScriptedSprite.argFlags != 0) {
                            value = this.resolveArg(value);
                        }
                        // Branch offsets are signed bytes counted from the offset byte itself: at
                        // address 200, an offset of 5 lands on 205. A branch not taken steps over
                        // the byte.
                        final byte offset = ScriptedSprite.script[this.pc];
                        if (this.compareResult == value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }
                    // Opcode 2 uses the same encoding as opcode 1 but branches when compareResult
                    // differs from the value.
                    case 2: {
                        int value = ScriptedSprite.script[this.pc++];
                        if (ScriptedSprite.argFlags != 0) {
                            value = this.resolveArg(value);
                        }
                        final byte offset = ScriptedSprite.script[this.pc];
                        if (this.compareResult != value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }
                    case 3: {
                        // Opcode 3 stores a 16-bit value, or the variable its low byte names when
                        // flagged.
                        this.setVar(ScriptedSprite.script[this.pc++], this.readArg16());
                        continue;
                    }
                    case 4: {
                        // Opcode 4 is a short jump by an unsigned byte counted from the offset
                        // byte. It goes forward normally and backward when any flag bit is set.
                        int offset = ScriptedSprite.script[this.pc] & 0xFF;
                        if (ScriptedSprite.argFlags != 0) {
                            offset = -offset;
                        }
                        this.pc += offset;
                        this.jumpTarget = this.pc;
                        continue;
                    }
                    case 5: {
                        // Opcode 5 is an absolute jump to a 24-bit address.
                        this.jumpTarget = this.readArg24();
                        this.pc = this.jumpTarget;
                        continue;
                    }
                    case 6: {
                        // Opcodes 6, 14 and 16 compare a variable, always resolved, with an
                        // immediate or flagged second operand. They store 1 or 0 in compareResult
                        // for the branch opcodes.
                        if (this.resolveArg(ScriptedSprite.script[this.pc++]) == ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 7: {
                        this.jumpTarget = this.readArg24();
                        // Opcode 7 is a subroutine call within this sprite. The return address is
                        // the pc after the operand, and opcode 15 returns to it.
                        this.pushAndJump(this.selfId, this.selfId);
                        continue;
                    }
                    case 8: {
                        // Opcode 8 loads compareResult directly.
                        this.compareResult = ScriptedSprite.script[this.pc++];
                        if (ScriptedSprite.argFlags != 0) {
                            this.compareResult = this.resolveArg(this.compareResult);
                        }
                        continue;
                    }
                    case 9: {
                        this.moveDelta(this.readArg8(), this.readArg8());
                        continue;
                    }
                    case 10: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        // Opcodes 10, 11, 12 and 20 update a variable in place and also leave the
                        // result in compareResult, so a following branch can test it.
                        this.compareResult = this.resolveArg(target) + ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                        this.setVar(target, this.compareResult);
                        continue;
                    }
                    case 11: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        this.compareResult = this.resolveArg(target) + 1;
                        this.setVar(target, this.compareResult);
                        continue;
                    }
                    case 12: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        this.compareResult = this.resolveArg(target) - ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                        this.setVar(target, this.compareResult);
                        continue;
                    }
                    case 13: {
                        // Opcode 13 jumps back to the address opcode 22 recorded; before any
                        // opcode 22 it jumps to address 0.
                        this.pc = this.loopStart;
                        continue;
                    }
                    case 14: {
                        if (this.resolveArg(ScriptedSprite.script[this.pc++]) < ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 15: {
                        // Opcode 15 returns from a call. When control goes back to another sprite,
                        // this one yields so updateAll can switch.
                        if (this.popState(this.selfId)) {
                            return false;
                        }
                        continue;
                    }
                    case 16: {
                        if (this.resolveArg(ScriptedSprite.script[this.pc++]) > ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 17: {
                        // Opcode 17 ends this sprite's turn; the next frame resumes after it.
                        return false;
                    }
                    case 18: {
                        // Opcode 18 positions the sprite using the anchor flags in the low four
                        // bits of its third operand.
                        this.setPosition(this.readArg8(), this.readArg8(), this.readArg8() & 0xFF);
                        continue;
                    }
                    case 19: {
                        this.branchIfPressed();
                        continue;
                    }
                    case 20: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        this.compareResult = this.resolveArg(target) - 1;
                        this.setVar(target, this.compareResult);
                        continue;
                    }
                    case 21: {
                        this.setVar(ScriptedSprite.script[this.pc++], this.compareResult);
                        continue;
                    }
                    case 22: {
                        this.loopStart = this.pc;
                        continue;
                    }
                    case 23: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        // Opcode 23 multiplies in place, wrapping on int overflow as Java
                        // arithmetic does.
                        this.setVar(target, this.resolveArg(target) * ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                        continue;
                    }
                    case 24: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        int divisor = ScriptedSprite.script[this.pc++];
                        if (ScriptedSprite.argFlags != 0) {
                            divisor = this.resolveArg(divisor);
                        }
                        // Opcode 24 skips a division by zero and leaves the variable unchanged.
                        // Otherwise Java division truncates toward zero, so -7 / 2 gives -3.
                        if (divisor != 0) {
                            this.setVar(target, this.resolveArg(target) / divisor);
                        }
                        continue;
                    }
                    case 25: {
                        // Opcodes 25 and 26 select and draw a frame; 26 then ends the turn.
                        this.setFrame((short)((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                        this.drawFrame();
                        continue;
                    }
                    case 26: {
                        this.setFrame((short)((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                        this.drawFrame();
                        return false;
                    }
                    case 27: {
                        // Opcode 27 draws a text slot. Text slot ids are encoded with an offset of
                        // 2, here and in every text opcode, so operand 2 means slot 0. The number
                        // argument is fixed at -32768.
                        final int cell = this.readArg8() - 2;
                        this.drawWithBounds(3, this.readArg8(), this.readArg8(), cell, -32768);
                        continue;
                    }
                    case 28: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        final int address = this.readArg24();
                        final int offset = this.readArg8() << 1;
                        // Opcode 28 reads a little-endian word from a script table at address + 2
                        // * index, with a signed high byte. Opcode 29 reads a signed byte at
                        // address + index.
                        this.setVar(target, (ScriptedSprite.script[address + offset] & 0xFF) + (ScriptedSprite.script[address + offset + 1] << 8));
                        continue;
                    }
                    case 29: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        final int address = this.readArg24();
                        final int offset = this.readArg8();
                        this.setVar(target, ScriptedSprite.script[address + offset]);
                        continue;
                    }
                    case 30: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        this.setVar(target, this.resolveArg(target) << ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                        continue;
                    }
                    case 31: {
                        final byte target = ScriptedSprite.script[this.pc++];
                        this.setVar(target, this.resolveArg(target) >> ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                        continue;
                    }
                    case 32: {
                        Engine.colorR = (short)(this.readArg8() & 0xFF);
                        Engine.colorG = (short)(this.readArg8() & 0xFF);
                        Engine.colorB = (short)(this.readArg8() & 0xFF);
                        continue;
                    }
                    case 35: {
                        this.setCellPosition();
                        continue;
                    }
                    case 37: {
                        final int value = this.readArg8();
                        final int low = this.readArg16();
                        final int high = this.readArg16();
                        final int base = this.pc;
                        if (value >= low && value <= high) {
                            this.pc += (value - low << 1) + 2;
                            this.pc = base + this.readArg16();
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        this.pc = base + this.readArg16();
                        continue;
                    }
                    case 38: {
                        final int value = this.readArg8();
                        final int address = this.readArg24();
                        final int offset = this.readArg8();
                        // Opcodes 38 and 39 write a byte or a little-endian word back into the
                        // script array, so scripts can keep tables that they later read with 28
                        // and 29.
                        ScriptedSprite.script[address + offset] = (byte)value;
                        continue;
                    }
                    case 39: {
                        final int value = this.readArg8();
                        final int address = this.readArg24();
                        final int offset = this.readArg8() << 1;
                        ScriptedSprite.script[address + offset] = (byte)value;
                        ScriptedSprite.script[address + offset + 1] = (byte)(value >> 8);
                        continue;
                    }
                    case 42: {
                        // Opcode 42 stores a 32-bit constant plus the address of its last byte.
                        // Java evaluates operands left to right, so pc - 1 is taken after all four
                        // bytes are read. A constant of 10 stored from bytes at 500-503 yields
                        // 513.
                        this.setVar(ScriptedSprite.script[this.pc++], ((ScriptedSprite.script[this.pc++] & 0xFF) | (ScriptedSprite.script[this.pc++] & 0xFF) << 8 | (ScriptedSprite.script[this.pc++] & 0xFF) << 16 | (ScriptedSprite.script[this.pc++] & 0xFF) << 24) + (this.pc - 1));
                        continue;
                    }
                    case 43: {
                        this.playAnimation();
                        return false;
                    }
                    case 45: {
                        // Opcode 45 selects another sprite by the index held in a variable; the
                        // operand is always resolved.
                        this.collidedIndex = (short)this.resolveArg(ScriptedSprite.script[this.pc++]);
                        continue;
                    }
                    case 46: {
                        this.branchIfReleased();
                        continue;
                    }
                    case 47: {
                        this.branchIfDown();
                        continue;
                    }
                    case 48: {
                        Engine.spriteBankName = this.readString();
                        continue;
                    }
                    case 49: {
                        final int depth = this.readArg8();
                        // Opcode 49 reads the depth before the address, matching the encoding
                        // order. depth << 16 puts the child in a later drawing band, and the timer
                        // forces a re-sort. Opcode 53 spawns at depth 0 without requesting a
                        // re-sort.
                        this.spawn(this.readArg24(), depth << 16);
                        ScriptedSprite.resortTimer = 1000;
                        continue;
                    }
                    case 50: {
                        // Opcode 50 asks updateAll to free this sprite.
                        return true;
                    }
                    case 51: {
                        Engine.tileSheetName = this.readString();
                        Engine.pendingRequest = true;
                        continue;
                    }
                    case 52: {
                        GameScreen.clearKeys(false);
                        continue;
                    }
                    case 53: {
                        this.spawn(this.readArg24(), 0);
                        continue;
                    }
                    case 54: {
                        Engine.coverName = this.readString();
                        // Opcode 54: the name "*" removes the cover image and turns the overlay
                        // off. Any other name requests that image and turns the overlay on.
                        if (Engine.coverName.equals("*")) {
                            ScriptedSprite.coverImage = null;
                            Engine.overlayOn = false;
                            continue;
                        }
                        Engine.pendingRequest = true;
                        Engine.overlayOn = true;
                        continue;
                    }
                    case 55: {
                        Engine.coverMapName = this.readString();
                        continue;
                    }
                    case 63: {
                        final short extended = (short)(ScriptedSprite.script[this.pc++] & 0xFF);
                        // Extended opcodes. The next byte selects the operation and is appended to
                        // opcode for the diagnostic message.
                        ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | extended;
                        switch (extended) {
                            case 0: {
                                Engine.altSheetName = this.readString();
                                Engine.pendingRequest = true;
                                continue;
                            }
                            case 1: {
                                this.setViewMode();
                                continue;
                            }
                            case 2: {
                                final int value = this.readArg8();
                                int offset = this.readArg8() << 1;
                                // 63/2 stores the low 16 bits of a value as a little-endian word
                                // at saveData index*2. 63/3 reads it back with the high byte
                                // sign-extended, so 40000 returns as -25536.
                                ScriptedSprite.saveData[offset++] = (byte)value;
                                ScriptedSprite.saveData[offset] = (byte)(value >> 8);
                                continue;
                            }
                            case 3: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                final int offset = this.readArg8() << 1;
                                this.setVar(target, (ScriptedSprite.saveData[offset] & 0xFF) + (ScriptedSprite.saveData[offset + 1] << 8));
                                continue;
                            }
                            case 4: {
                                this.layer = (byte)this.readArg8();
                                continue;
                            }
                            case 6: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                // 63/6, 63/7 and 63/8 are logical OR, NOT and AND on zero/non-zero
                                // values. Each stores 0 or 1 in both the variable and
                                // compareResult.
                                this.compareResult = (((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]) == 0 && this.resolveArg(target) == 0) ? 0 : 1;
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 7: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                this.compareResult = (this.resolveArg(target) == 0) ? 1 : 0;
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 8: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                this.compareResult = (((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]) != 0 && this.resolveArg(target) != 0) ? 1 : 0;
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 9: {
                                // 63/9 clears the sign bit of the random number, so the remainder
                                // runs from 0 to n-1 for a positive bound. A zero bound throws,
                                // and the outer handler then stops the game.
                                this.setVar(ScriptedSprite.script[this.pc++], (Engine.rng.nextInt() & 0x7FFFFFFF) % this.readArg8());
                                continue;
                            }
                            case 11: {
                                // 63/11 loads a level and ends the turn.
                                loadLevel(this.readArg8());
                                return false;
                            }
                            case 12: {
                                this.checkCollision();
                                continue;
                            }
                            case 13: {
                                final int first = this.readArg8() - 2;
                                final int second = this.readArg8() - 2;
                                final StringBuffer buffer = new StringBuffer(Engine.getString(first));
                                String text;
                                // 63/13 appends the second text slot, followed by a "|" separator,
                                // to the first and writes the result back into the first slot.
                                if ((text = new String(Engine.getString(second))) != "|") {
                                    text = text + "|";
                                }
                                buffer.append(text);
                                Engine.setText(first, buffer.toString());
                                continue;
                            }
                            case 14: {
                                // 63/14 selects the text font from an immediate or flagged
                                // operand.
                                Engine.textFont = (byte)((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                                continue;
                            }
                            case 15: {
                                this.centerOnSelf();
                                continue;
                            }
                            case 16: {
                                Engine.mapBinName = this.readString();
                                continue;
                            }
                            case 18: {
                                final int value = this.readArg8();
                                final int target = this.readArg24();
                                // 63/18 and 63/19 branch to an absolute 24-bit address when
                                // compareResult equals or differs from the value.
                                if (this.compareResult == value) {
                                    this.pc = target;
                                    this.jumpTarget = this.pc;
                                }
                                continue;
                            }
                            case 19: {
                                final int value = this.readArg8();
                                final int target = this.readArg24();
                                if (this.compareResult != value) {
                                    this.pc = target;
                                    this.jumpTarget = this.pc;
                                }
                                continue;
                            }
                            case 20: {
                                final int value = this.readArg8();
                                // 63/20 is followed by a table of count (key, offset) word pairs.
                                // The first matching key jumps to base + its offset, where base is
                                // the address after the count. Without a match, pc ends just past
                                // the table. With keys 3 and 9, offsets 10 and 20, and value 9, it
                                // jumps to base + 20.
                                final int count = this.readArg16();
                                final int base = this.pc;
                                for (int i = 0; i < count; ++i) {
                                    if (value == this.readArg16()) {
                                        this.pc = base + this.readArg16();
                                        this.jumpTarget = this.pc;
                                        break;
                                    }
                                    this.pc += 2;
                                }
                                continue;
                            }
                            case 21: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.readArg32());
                                continue;
                            }
                            case 22: {
                                // 63/22 is a 16-bit signed jump measured from the offset's high
                                // byte, because pc has only been advanced past the low byte.
                                final int offset = (ScriptedSprite.script[this.pc++] & 0xFF) | ScriptedSprite.script[this.pc] << 8;
                                this.pc += offset;
                                this.jumpTarget = this.pc;
                                continue;
                            }
                            case 24: {
                                // 63/24 stops the game loop and drops this sprite.
                                CGame.running = false;
                                return true;
                            }
                            case 27: {
                                this.removeTarget();
                                continue;
                            }
                            case 28: {
                                // 63/28 and 63/29 report the position in 1/64-tile units, derived
                                // from the fixed-point value.
                                this.setVar(ScriptedSprite.script[this.pc++], this.pixelToTileX(this.preciseX));
                                continue;
                            }
                            case 29: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.pixelToTileY(this.preciseY));
                                continue;
                            }
                            case 30: {
                                // 63/30 sets Engine.viewMode from a raw byte, which is never
                                // resolved.
                                Engine.viewMode = ScriptedSprite.script[this.pc++];
                                continue;
                            }
                            case 32: {
                                final int param = this.readArg8();
                                // 63/32 combines two operands into one id, low nibble first, and
                                // draws it as op 5 with a zero-size box.
                                final int cell = this.readArg8() | this.readArg8() << 4;
                                this.drawWithBounds(5, this.readArg8(), this.readArg8(), cell, param);
                                continue;
                            }
                            case 33: {
                                // 63/33 and 63/34 store the tile cell in both the variable and
                                // compareResult.
                                this.setVar(ScriptedSprite.script[this.pc++], this.compareResult = this.tileX);
                                continue;
                            }
                            case 34: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.compareResult = this.tileY);
                                continue;
                            }
                            case 35: {
                                GameScreen.loadKeyMap((byte)this.readArg8());
                                continue;
                            }
                            case 36: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.collidedIndex);
                                continue;
                            }
                            case 38: {
                                this.handleSaveLoadOp();
                                continue;
                            }
                            case 45: {
                                this.storeViewTile();
                                continue;
                            }
                            case 49: {
                                GameScreen.targetFrameMs = this.readArg8();
                                continue;
                            }
                            case 50: {
                                final int next = ScriptedSprite.script[this.pc++] & 0xFF;
                                // 63/50 only consumes one byte, which is recorded in opcode.
                                ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | next;
                                continue;
                            }
                            case 51: {
                                // Integer square root by Newton iteration
                                final int value = this.readArg8();
                                final int iterations = this.readArg8();
                                int root;
                                // 0 and 1 are returned as they are. Otherwise Newton steps start
                                // from half the value, for as many iterations as the script asks:
                                // 100 goes 50, 26, 14, 10, 10.
                                if ((root = value >> 1) == 0) {
                                    this.compareResult = value;
                                    continue;
                                }
                                for (int i = 0; i < iterations; ++i) {
                                    root = root + value / root >> 1;
                                }
                                this.compareResult = root;
                                continue;
                            }
                            case 62: {
                                this.setViewport(false);
                                continue;
                            }
                            case 69: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                this.compareResult = this.resolveArg(target) | ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 73: {
                                // 63/73 adds to resortTimer, so a non-zero operand forces a
                                // re-sort at the end of this pass.
                                ScriptedSprite.resortTimer += ScriptedSprite.script[this.pc++] & 0xFF;
                                continue;
                            }
                            case 75: {
                                // 63/75 tells the script whether the last visibility test passed.
                                this.compareResult = this.inView;
                                continue;
                            }
                            case 76: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                // 63/76: Math.abs of Integer.MIN_VALUE stays negative.
                                this.setVar(target, Math.abs(this.resolveArg(target)));
                                continue;
                            }
                            case 79: {
                                final int textIndex = this.readArg8() - 2;
                                // 63/79 empties a text slot. Its first byte becomes "|" (124), the
                                // next becomes a zero terminator when the slot has room, and its
                                // textWidths entry is reset to -1, as 63/80 also does.
                                int position = Engine.textOffsets[textIndex];
                                Engine.textData[position] = 124;
                                ++position;
                                if (position < Engine.textOffsets[textIndex + 1]) {
                                    Engine.textData[position] = 0;
                                }
                                Engine.textWidths[textIndex] = -1;
                                continue;
                            }
                            case 80: {
                                final int destIndex = this.readArg8() - 2;
                                final int srcIndex = this.readArg8() - 2;
                                final int srcEnd = Engine.textOffsets[srcIndex + 1];
                                final int destEnd = Engine.textOffsets[destIndex + 1];
                                int destPos = Engine.textOffsets[destIndex];
                                // 63/80 copies text from the source slot into the destination
                                // until it reaches a zero byte, the source end or the destination
                                // capacity. It adds a terminator when room remains, so a longer
                                // source is cut to the destination's size.
                                for (int srcPos = Engine.textOffsets[srcIndex]; srcPos < srcEnd && Engine.textData[srcPos] != 0 && destPos < destEnd; ++srcPos) {
                                    Engine.textData[destPos] = Engine.textData[srcPos];
                                    ++destPos;
                                }
                                if (destPos < destEnd) {
                                    Engine.textData[destPos] = 0;
                                }
                                Engine.textWidths[destIndex] = -1;
                                continue;
                            }
                            case 85: {
                                final int target = this.readArg8();
                                this.jumpTarget = this.readArg24();
                                // 63/85 calls into another sprite, which continues at this
                                // sprite's jumpTarget. When the target is not this sprite, the
                                // turn ends so updateAll runs the target next, and the target's
                                // opcode 15 later returns control here.
                                if (this.pushAndJump(target, this.selfId)) {
                                    return false;
                                }
                                continue;
                            }
                            case 86: {
                                // 63/86 sets the depth band directly; it takes effect at the next
                                // re-sort.
                                this.sortDepth = this.readArg8() << 16;
                                continue;
                            }
                            case 91: {
                                // 63/91 stores the index this run was started with.
                                this.setVar(ScriptedSprite.script[this.pc++], index);
                                continue;
                            }
                            case 95: {
                                final byte widthTarget = ScriptedSprite.script[this.pc++];
                                final byte heightTarget = ScriptedSprite.script[this.pc++];
                                // 63/95 writes the view width and height into two raw slot bytes.
                                this.setVar(widthTarget, Engine.viewWidth);
                                this.setVar(heightTarget, Engine.viewHeight);
                                continue;
                            }
                            case 96: {
                                // 63/96 reads and discards one operand, still consuming its flag
                                // bit.
                                this.readArg8();
                                continue;
                            }
                            case 97: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                final int divisor;
                                // 63/97 takes the remainder in place and is skipped for a zero
                                // divisor. The sign follows the dividend, so -7 % 3 is -1.
                                if ((divisor = this.readArg8()) != 0) {
                                    this.setVar(target, this.resolveArg(target) % divisor);
                                }
                                continue;
                            }
                            case 100: {
                                final int sub = ScriptedSprite.script[this.pc++] & 0xFF;
                                ScriptedSprite.opcode = (ScriptedSprite.opcode << 8 | sub);
                                switch (sub) {
                                    case 0: {
                                        // 63/100/0 moves by signed 16-bit pixel deltas.
                                        this.shiftPosition((short)this.readArg16(), (short)this.readArg16());
                                        continue;
                                    }
                                    case 3: {
                                        final int arg16 = this.readArg16();
                                        final int width = this.readArg16();
                                        final int height = this.readArg16();
                                        final int alignX = this.readArg16();
                                        final int alignY = this.readArg16();
                                        int kind;
                                        // 63/100/3 draws a box of kind 7 when the first operand is
                                        // 0 and kind 6 otherwise. Width, height and the two
                                        // alignments come from the next four words.
                                        if (arg16 == 0) {
                                            kind = 7;
                                        }
                                        else {
                                            kind = 6;
                                        }
                                        this.drawBox((short)kind, (short)width, (short)height, (short)alignX, (short)alignY);
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 123: {
                                // 63/123 is opcode 43 without ending the turn, so several
                                // animations can be drawn in one frame.
                                this.playAnimation();
                                continue;
                            }
                            case 124: {
                                Engine.textFileName = this.readString();
                                // 63/124 loads the named text file immediately.
                                Engine.loadText(Engine.textFileName);
                                continue;
                            }
                            case 127: {
                                final int first = this.readArg8() - 2;
                                final int second = this.readArg8() - 2;
                                // 63/127 puts the String.compareTo result in compareResult: zero
                                // when the texts are equal, otherwise its sign gives the order.
                                this.compareResult = Engine.getString(first).compareTo(Engine.getString(second));
                                continue;
                            }
                            case 131: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.parentId);
                                continue;
                            }
                            case 147: {
                                this.handleSplitText();
                                continue;
                            }
                            case 154: {
                                // 63/154 sets custom bounds from corner offsets x1, y1, x2, y2 in
                                // 1/64-tile units, relative to the position. With 16-pixel tiles
                                // an operand of 32 is 8 pixels. A box with x2 < x1 or y2 < y1 is
                                // ignored.
                                final int x1 = this.toPixelX(this.readArg8()) >> 7;
                                final int y1 = this.toPixelY(this.readArg8()) >> 7;
                                final int x2 = this.toPixelX(this.readArg8()) >> 7;
                                final int y2 = this.toPixelY(this.readArg8()) >> 7;
                                if (x2 >= x1 && y2 >= y1) {
                                    this.left = (short)(this.worldX + x1);
                                    this.top = (short)(this.worldY + y1);
                                    this.right = (short)(this.worldX + x2);
                                    this.bottom = (short)(this.worldY + y2);
                                }
                                continue;
                            }
                            case 156: {
                                // 63/156 tests an area against other sprites, with operands in the
                                // order x1, x2, y1, y2, which differs from 63/154. It follows the
                                // same round-robin and inclusive-edge rules as checkCollision and
                                // leaves this sprite's bounds unchanged.
                                final int x1 = this.toPixelX(this.readArg8()) >> 7;
                                final int x2 = this.toPixelX(this.readArg8()) >> 7;
                                final int y1 = this.toPixelY(this.readArg8()) >> 7;
                                final int y2 = this.toPixelY(this.readArg8()) >> 7;
                                final int areaLeft = x1 + this.worldX;
                                final int areaRight = x2 + this.worldX;
                                final int areaTop = y1 + this.worldY;
                                final int areaBottom = y2 + this.worldY;
                                this.compareResult = 0;
                                this.collidedIndex = -1;
                                for (int k = 0; k < ScriptedSprite.spriteCount; ++k) {
                                    ++this.scanCursor;
                                    if (this.scanCursor >= ScriptedSprite.spriteCount) {
                                        this.scanCursor = 0;
                                    }
                                    if (ScriptedSprite.sprites[this.scanCursor] != null && ScriptedSprite.sprites[this.scanCursor] != this && !ScriptedSprite.sprites[this.scanCursor].removed && ScriptedSprite.sprites[this.scanCursor].left <= areaRight && ScriptedSprite.sprites[this.scanCursor].right >= areaLeft && ScriptedSprite.sprites[this.scanCursor].top <= areaBottom && ScriptedSprite.sprites[this.scanCursor].bottom >= areaTop) {
                                        this.compareResult = 1;
                                        this.collidedIndex = this.scanCursor;
                                        break;
                                    }
                                }
                                continue;
                            }
                            case 165: {
                                this.compareResult = 0;
                                continue;
                            }
                            case 166: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                this.compareResult = this.resolveArg(target) ^ ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]);
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 167: {
                                // 63/167 leaves the masked bit itself in compareResult, not 1:
                                // testing bit 3 of 12 gives 8.
                                this.compareResult = (this.resolveArg(ScriptedSprite.script[this.pc++]) & 1 << ((ScriptedSprite.argFlags != 0) ? this.resolveArg(ScriptedSprite.script[this.pc++]) : ScriptedSprite.script[this.pc++]));
                                continue;
                            }
                            case 168: {
                                final byte target = ScriptedSprite.script[this.pc++];
                                final int bit = this.readArg8();
                                final int value;
                                // 63/168 clears the bit when the value is 0 and otherwise ORs in
                                // value << bit, so a value of 3 sets two bits.
                                if ((value = this.readArg8()) == 0) {
                                    this.compareResult = (this.resolveArg(target) & ~(1 << bit));
                                }
                                else {
                                    this.compareResult = (this.resolveArg(target) | value << bit);
                                }
                                this.setVar(target, this.compareResult);
                                continue;
                            }
                            case 170: {
                                // 63/170 and 63/171 convert 1/64-tile units into pixels: 32 with
                                // 16-pixel tiles gives 8.
                                this.setVar(ScriptedSprite.script[this.pc++], this.readArg8() * Engine.curTileWidth >> 6);
                                continue;
                            }
                            case 171: {
                                this.setVar(ScriptedSprite.script[this.pc++], this.readArg8() * Engine.curTileHeight >> 6);
                                continue;
                            }
                            case 176: {
                                // 63/176 draws a kind 13 box sized in 1/64-tile units, which
                                // drawBox emits even when off screen.
                                this.drawBox((short)13, (short)(this.toPixelX(this.readArg16()) >> 7), (short)(this.toPixelY(this.readArg16()) >> 7), (short)this.readArg16(), (short)this.readArg16());
                                continue;
                            }
                            case 178: {
                                this.setViewport(true);
                                continue;
                            }
                            case 187: {
                                this.handleLoadingScreenOp();
                                continue;
                            }
                            case 188: {
                                this.skipOperand();
                                continue;
                            }
                            case 189: {
                                this.skipArgument();
                                continue;
                            }
                            case 190: {
                                this.readSubOpcode();
                                continue;
                            }
                            case 194: {
                                this.handleGraphicsOp();
                                continue;
                            }
                            case 195: {
                                // 63/195 skips one byte, as 188 and 189 do.
                                ++this.pc;
                                continue;
                            }
                            case 198: {
                                this.handleSoundOp();
                                continue;
                            }
                            case 202: {
                                this.compareResult = 44;
                                continue;
                            }
                            case 211: {
                                int column = this.readArg8();
                                int row = this.readArg8();
                                final byte target = ScriptedSprite.script[this.pc++];
                                if (this.mode != 0) {
                                    // In screen-relative modes, the screen cell is shifted to a
                                    // map cell by the scroll plus mode offset counted in tiles,
                                    // rounding a half tile up. With 40 pixels and 16-pixel tiles,
                                    // 80 / 16 = 5 half-tiles, which adds 3 columns.
                                    final int halfColumns = (Engine.scrollX + this.offsetX << 1) / this.tileWidth;
                                    column += halfColumns >> 1;
                                    if ((halfColumns & 0x1) != 0x0) {
                                        ++column;
                                    }
                                    final int halfRows = (Engine.scrollY + this.offsetY << 1) / this.tileHeight;
                                    row += halfRows >> 1;
                                    if ((halfRows & 0x1) != 0x0) {
                                        ++row;
                                    }
                                }
                                final int cell;
                                // A cell outside 0..mapCells-1 leaves both the variable and
                                // compareResult unchanged.
                                if ((cell = column + row * Engine.mapStride) < Engine.mapCells && cell >= 0) {
                                    this.compareResult = Engine.tileAttributes[cell];
                                    this.setVar(target, this.compareResult);
                                }
                                continue;
                            }
                            case 229: {
                                Engine.timerValue = this.readArg32();
                                continue;
                            }
                            case 240: {
                                switch (ScriptedSprite.script[this.pc++] & 0xFF) {
                                    case 123: {
                                        final int keyIndex = this.readArg8() - 2;
                                        final int resultIndex = this.readArg8() - 2;
                                        final String key = Engine.getString(keyIndex);
                                        final String appProperty;
                                        // 240/123 reads an application property whose key is held
                                        // in a text slot; 240/125 takes the key from an inline
                                        // string. A found value goes into the result slot with
                                        // compareResult 1. Otherwise compareResult is 0 and the
                                        // slot is kept.
                                        if ((appProperty = CGame.instance.getAppProperty(key)) != null) {
                                            Engine.setText(resultIndex, appProperty);
                                            this.compareResult = 1;
                                            continue;
                                        }
                                        this.compareResult = 0;
                                        continue;
                                    }
                                    case 125: {
                                        final String key = this.readString();
                                        final int resultIndex = this.readArg8() - 2;
                                        final String appProperty2;
                                        if ((appProperty2 = CGame.instance.getAppProperty(key)) != null) {
                                            Engine.setText(resultIndex, appProperty2);
                                            this.compareResult = 1;
                                            continue;
                                        }
                                        this.compareResult = 0;
                                        continue;
                                    }
                                    case 126: {
                                        // 240/126 opens the text in a slot as a URL and ends the
                                        // turn.
                                        Engine.openUrl(Engine.getString(this.readArg8() - 2));
                                        return false;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 255: {
                                this.handleSystemOp();
                                continue;
                            }
                            default: {
                                // Extended opcodes without a handler print the accumulated opcode
                                // in hex and execution continues.
                                System.err.println("Debug-Info: Unknown command: 0x3f" + Integer.toHexString(ScriptedSprite.opcode));
                                continue;
                            }
                        }
                    }
                    default: {
                        // Base opcodes without a case are ignored.
                        continue;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception thrown by an instruction stops the game and reports this sprite as
            // dropped.
            ex.printStackTrace();
            CGame.running = false;
            return true;
        }
    }
    
    /**
     * Opcode 19 branches to an absolute address on a key press. A positive key index branches when
     * its latch is set and clears the latch, so each press is taken once. A negative index
     * branches while the latch is clear and leaves it alone. jumpTarget is updated whether or not
     * the branch is taken.
     */
    private void branchIfPressed() {
        this.argA = this.readArg8();
        this.jumpTarget = this.readArg24();
        if (this.argA < 0) {
            if (GameScreen.keyPressLatch[-this.argA] == 0) {
                this.pc = this.jumpTarget;
            }
            return;
        }
        if (GameScreen.keyPressLatch[this.argA] != 0) {
            this.pc = this.jumpTarget;
            GameScreen.keyPressLatch[this.argA] = 0;
        }
    }
    
    /**
     * Opcode 46 follows the same scheme using the release latch. The negated form also branches
     * while the latch holds a tick later than GameScreen.tick.
     */
    private void branchIfReleased() {
        this.argA = this.readArg8();
        this.jumpTarget = this.readArg24();
        if (this.argA < 0) {
            if (GameScreen.keyReleaseLatch[-this.argA] == 0 || GameScreen.keyReleaseLatch[-this.argA] > GameScreen.tick) {
                this.pc = this.jumpTarget;
            }
            return;
        }
        if (GameScreen.keyReleaseLatch[this.argA] != 0) {
            this.pc = this.jumpTarget;
            GameScreen.keyReleaseLatch[this.argA] = 0;
        }
    }
    
    /**
     * Opcode 47 branches while the key is held (positive index) or while it is up (negative
     * index). It tests keyState against 1 or 0 and clears nothing.
     */
    private void branchIfDown() {
        this.argA = this.readArg8();
        this.jumpTarget = this.readArg24();
        this.argB = 1;
        if (this.argA < 0) {
            this.argB = 0;
            this.argA = -this.argA;
        }
        if (GameScreen.keyState[this.argA] == this.argB) {
            this.pc = this.jumpTarget;
        }
    }
    
    /**
     * Opcode 35 places the sprite at a position in 1/64-tile units, using the tile size cached for
     * this run. It sets the frame to -1, so updateAll stops culling the sprite. subX is derived as
     * the remainder by multiplication, and the bounds are left as they were.
     */
    private void setCellPosition() {
        this.frameIndex = -1;
        this.preciseX = this.toPixelX(this.readArg16());
        this.preciseY = this.toPixelY(this.readArg16());
        this.worldX = (short)(this.preciseX >> 7);
        this.worldY = (short)(this.preciseY >> 7);
        this.tileX = (short)(this.worldX / this.tileWidth);
        this.tileY = (short)(this.worldY / this.tileHeight);
        this.subX = (short)(this.worldX - this.tileX * this.tileWidth);
        this.subY = (short)(this.worldY - this.tileY * this.tileHeight);
    }
    
    /**
     * 63/1 switches the coordinate mode and the global tile size that all later conversions use.
     * Modes 1, 2 and 3 split the view into 8, 16 or 15 cells per side and centre the leftover: a
     * 180-pixel-wide view in mode 1 gets 22-pixel cells and an offset of (180 - 176) / 2 = 2.
     * Modes 4 to 6 keep the map tile size and shift the origin toward the view centre. Any
     * non-zero mode sets layer -1.
     */
    private void setViewMode() {
        this.mode = (byte)this.readArg8();
        if (this.mode != 0) {
            this.layer = -1;
        }
        switch (this.mode) {
            case 0: {
                Engine.curTileWidth = (short)Engine.tileW;
                Engine.curTileHeight = (short)Engine.tileH;
                this.offsetX = 0;
                this.offsetY = 0;
                break;
            }
            case 1: {
                Engine.curTileWidth = (short)(Engine.viewWidth >> 3);
                Engine.curTileHeight = (short)(Engine.viewHeight >> 3);
                this.offsetX = (short)(Engine.viewWidth - (Engine.curTileWidth << 3) >> 1);
                this.offsetY = (short)(Engine.viewHeight - (Engine.curTileHeight << 3) >> 1);
                break;
            }
            case 2: {
                Engine.curTileWidth = (short)(Engine.viewWidth >> 4);
                Engine.curTileHeight = (short)(Engine.viewHeight >> 4);
                this.offsetX = (short)(Engine.viewWidth - (Engine.curTileWidth << 4) >> 1);
                this.offsetY = (short)(Engine.viewHeight - (Engine.curTileHeight << 4) >> 1);
                break;
            }
            case 3: {
                Engine.curTileWidth = (short)(Engine.viewWidth / 15);
                Engine.curTileHeight = (short)(Engine.viewHeight / 15);
                this.offsetX = (short)(Engine.viewWidth - Engine.curTileWidth * 15 >> 1);
                this.offsetY = (short)(Engine.viewHeight - Engine.curTileHeight * 15 >> 1);
                break;
            }
            case 4: {
                Engine.curTileWidth = (short)Engine.tileW;
                Engine.curTileHeight = (short)Engine.tileH;
                this.offsetX = (short)(Engine.viewWidth - Engine.tileW >> 1);
                this.offsetY = (short)(-Engine.tileH >> 1);
                break;
            }
            case 5: {
                Engine.curTileWidth = (short)Engine.tileW;
                Engine.curTileHeight = (short)Engine.tileH;
                this.offsetX = (short)(Engine.viewWidth - Engine.tileW >> 1);
                this.offsetY = (short)(Engine.viewHeight - Engine.tileH >> 1);
                break;
            }
            case 6: {
                Engine.curTileWidth = (short)Engine.tileW;
                Engine.curTileHeight = (short)Engine.tileH;
                this.offsetX = (short)(Engine.viewWidth - Engine.tileW >> 1);
                this.offsetY = (short)(Engine.viewHeight - (Engine.tileH >> 1));
                break;
            }
            // An unknown mode still becomes the sprite's mode but keeps the previous tile size and
            // offsets.
            default: {
                break;
            }
        }
        this.tileWidth = Engine.curTileWidth;
        this.tileHeight = Engine.curTileHeight;
    }
    
    /**
     * 63/12 optionally switches frame to refresh the box (-1 keeps the current one). It then
     * visits every slot once, starting after scanCursor, and reports the first other live sprite
     * whose box overlaps, touching edges included, through compareResult 1 and collidedIndex.
     */
    private void checkCollision() {
        this.argA = this.readArg8();
        if (this.argA != -1) {
            this.setFrame((short)this.argA);
        }
        this.compareResult = 0;
        this.collidedIndex = -1;
        for (int i = 0; i < ScriptedSprite.spriteCount; ++i) {
            ++this.scanCursor;
            if (this.scanCursor >= ScriptedSprite.spriteCount) {
                this.scanCursor = 0;
            }
            if (ScriptedSprite.sprites[this.scanCursor] != null && ScriptedSprite.sprites[this.scanCursor] != this && !ScriptedSprite.sprites[this.scanCursor].removed && ScriptedSprite.sprites[this.scanCursor].left <= this.right && ScriptedSprite.sprites[this.scanCursor].right >= this.left && ScriptedSprite.sprites[this.scanCursor].top <= this.bottom && ScriptedSprite.sprites[this.scanCursor].bottom >= this.top) {
                this.compareResult = 1;
                this.collidedIndex = this.scanCursor;
                return;
            }
        }
    }
    
    /**
     * 63/15 passes the sprite's pixel position to Engine.setTarget.
     */
    private void centerOnSelf() {
        setTarget(this.worldX, this.worldY);
    }
    
    /**
     * 63/27 flags the collided sprite for removal. A sprite cannot flag itself, and an
     * out-of-range or free index is ignored. The slot is freed when updateAll next reaches it.
     */
    private void removeTarget() {
        if (this.collidedIndex == this.selfId) {
            return;
        }
        if (this.collidedIndex >= 0 && this.collidedIndex < ScriptedSprite.spriteCount && ScriptedSprite.sprites[this.collidedIndex] != null) {
            ScriptedSprite.sprites[this.collidedIndex].removed = true;
        }
    }
    
    /**
     * 63/38: sub-op 0 saves and sub-op 1 loads saveData using the default store, reporting 1 or 0
     * in compareResult. Other sub-ops do nothing.
     */
    private void handleSaveLoadOp() {
        this.subOp = ScriptedSprite.script[this.pc++];
        ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | this.subOp;
        switch (this.subOp) {
            case 0: {
                this.compareResult = saveGame("") ? 1 : 0;
                return;
            }
            case 1: {
                this.compareResult = loadGame("") ? 1 : 0;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * 63/45 stores the view's top-left corner, minus the mode offset, in 1/64-tile units into two
     * raw slot bytes. Screen-relative modes use 0 for the view origin.
     */
    private void storeViewTile() {
        this.argA = ScriptedSprite.script[this.pc++];
        this.argB = ScriptedSprite.script[this.pc++];
        int viewLeft = 0;
        int viewTop = 0;
        if (this.mode == 0) {
            viewLeft = Engine.scrollX;
            viewTop = Engine.scrollY;
        }
        final int x = viewLeft - this.offsetX;
        final int y = viewTop - this.offsetY;
        this.setVar(this.argA, this.pixelToTileX(x << 7));
        this.setVar(this.argB, this.pixelToTileY(y << 7));
    }
    
    /**
     * Moves the camera at once to a target position and marks the view as moved, so updateAll
     * rebuilds the map cache. Coarse targets (63/62) count whole tiles: shift 7 turns 3 tiles of
     * 16 pixels into 3 * 16 << 7 = 6144, which is 48 pixels in 1/128 units. Fine targets (63/178)
     * use shift 1, the 1/64-tile scale of toPixelX. clampTarget runs before the target is copied
     * and the deltas are zeroed.
     */
    private void setViewport(final boolean fine) {
        this.argA = this.readArg8();
        this.argB = this.readArg8();
        this.shift = 7;
        if (fine) {
            this.shift = 1;
        }
        Engine.targetX = this.argA * Engine.tileW << this.shift;
        Engine.targetY = this.argB * Engine.tileH << this.shift;
        clampTarget();
        Engine.posX = Engine.targetX;
        Engine.posY = Engine.targetY;
        Engine.deltaX = 0;
        Engine.deltaY = 0;
        Engine.scrollX = Engine.posX - Engine.originX >> 7;
        Engine.scrollY = Engine.posY - Engine.originY >> 7;
        Engine.moved = true;
        Engine.needsUpdate = true;
    }
    
    /**
     * 194/12 writes a text slot's width and height into two raw slot bytes; other sub-ops only
     * consume their selector. The result is always true, and the interpreter ignores it.
     */
    private boolean handleGraphicsOp() {
        final int sub = ScriptedSprite.script[this.pc++] & 0xFF;
        ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | sub;
        switch (sub) {
            case 12: {
                this.argA = this.readArg8() - 2;
                this.argB = ScriptedSprite.script[this.pc++];
                this.shift = ScriptedSprite.script[this.pc++];
                this.setVar(this.argB, textWidth(this.argA));
                this.setVar(this.shift, textHeight(this.argA));
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }
    
    /**
     * 198: sub-op 0 plays sound argA only while sound is on, creating the manager on demand; an
     * argument of -3 drops the manager reference instead. Sub-op 3 records the loop mode and, when
     * a manager exists, maps 0 and 1 to a loop count of 1 and anything else to -1. Sub-op 4 with 0
     * stops playback and turns sound off; any other value turns it on.
     */
    private void handleSoundOp() {
        this.subOp = ScriptedSprite.script[this.pc++] & 0xFF;
        ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | this.subOp;
        switch (this.subOp) {
            case 0: {
                this.argA = this.readArg8();
                if (this.argA == -3) {
                    CGame.manager = null;
                    return;
                }
                if (CGame.soundOn) {
                    if (CGame.manager == null) {
                        CGame.ensureManager();
                    }
                    CGame.manager.play(this.argA);
                    return;
                }
                break;
            }
            case 3: {
                this.argA = this.readArg8();
                Engine.soundLoopMode = this.argA;
                if (CGame.manager != null) {
                    if (this.argA == 0) {
                        this.argA = 1;
                    }
                    if (this.argA != 1) {
                        this.argA = -1;
                    }
                    Audio.setLoopCount(this.argA);
                    return;
                }
                break;
            }
            case 4: {
                this.argA = this.readArg8();
                if (this.argA == 0) {
                    if (CGame.manager != null) {
                        CGame.manager.stop();
                    }
                    CGame.soundOn = false;
                    return;
                }
                CGame.soundOn = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * 63/147 lays out text through Engine.layoutText with a mode value, two text slots and a
     * width, and stores the result in compareResult. Sub-op 0 gives the width in cells, multiplied
     * by the tile width; sub-op 1 gives it in pixels.
     */
    private void handleSplitText() {
        switch (ScriptedSprite.script[this.pc++] & 0xFF) {
            case 0: {
                this.compareResult = Engine.layoutText(this.readArg8(), this.readArg8() - 2, this.readArg8() - 2, this.readArg8() * Engine.curTileWidth);
                return;
            }
            case 1: {
                this.compareResult = Engine.layoutText(this.readArg8(), this.readArg8() - 2, this.readArg8() - 2, this.readArg8());
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * 63/188 consumes one byte without using it.
     */
    private void skipOperand() {
        ++this.pc;
    }
    
    /**
     * 63/190 consumes one selector byte, kept only in opcode for diagnostics.
     */
    private void readSubOpcode() {
        this.subOp = ScriptedSprite.script[this.pc++] & 0xFF;
        ScriptedSprite.opcode = ScriptedSprite.opcode << 8 | this.subOp;
    }
    
    /**
     * 63/189 also consumes one byte without using it.
     */
    private void skipArgument() {
        ++this.pc;
    }
    
    /**
     * 63/187 configures the loading screen. Sub-op 0 shows the progress bar. Sub-op 1 sets up a
     * loading sprite with name, first frame, frame count, frames per step and an animate flag.
     * Sub-op 2 sets the background colour. The loading sprite sits at this sprite's screen
     * position when that is visible, and at the view centre otherwise.
     */
    private void handleLoadingScreenOp() {
        switch (ScriptedSprite.script[this.pc++] & 0xFF) {
            case 0: {
                Engine.showProgressBar = true;
                return;
            }
            case 1: {
                Engine.showLoadingSprite = true;
                Engine.loadingSpriteName = this.readString();
                Engine.loadingFirstFrame = this.readArg8();
                Engine.loadingFrameCount = this.readArg8();
                Engine.loadingFramesPerStep = this.readArg8();
                this.argA = this.readArg8();
                Engine.loadingAnimated = this.argA != 0;
                if (this.isOnScreen()) {
                    Engine.loadingX = this.screenX;
                    Engine.loadingY = this.screenY;
                    return;
                }
                Engine.loadingX = Engine.viewWidth >> 1;
                Engine.loadingY = Engine.viewHeight >> 1;
                return;
            }
            case 2: {
                ScriptedSprite.clearBackground = true;
                Engine.backgroundRed = (short)this.readArg8();
                Engine.backgroundGreen = (short)this.readArg8();
                Engine.backgroundBlue = (short)this.readArg8();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * 63/255: sub-op 3 reads one operand and discards it; other sub-ops consume only the selector
     * byte.
     */
    private void handleSystemOp() {
        switch (ScriptedSprite.script[this.pc++] & 0xFF) {
            case 3: {
                this.argA = this.readArg8();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static {
        // registers holds the 64 shared variables reached through slots 0-59 and 120-127. saveData
        // needs Engine.saveDataSize to be set when this class is initialised.
        ScriptedSprite.registers = new int[64];
        ScriptedSprite.saveData = new byte[Engine.saveDataSize];
    }
}
