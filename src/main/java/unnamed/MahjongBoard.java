/*
 * Holds a layered Mahjong solitaire board. setup turns a byte grid of occupied cells into tiles
 * and links each tile to its neighbours. It then searches for a full removal order and deals faces
 * as pairs along that order, so the deal can be cleared; each pair's face is drawn at random
 * afterwards. shuffle later redeals the remaining faces along a fresh removal order. Play runs
 * through select, tryMatch, findHint and updateCounts, which keep the selection, hint and counts
 * here and set dirty when updateBuffer must redraw the back buffer. Painting walks drawOrder, and
 * the GameScreen singleton supplies grid sizes, cursor, score and state.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MahjongBoard implements GameConstants
{   
    
    /**
     * Grid indexed by layer, cellX and cellY, holding the index of the tile anchored there or -1
     * for an empty cell; rebuilt by toLayout after each buildTiles.
     */
    protected short[][][] layout;
    /**
     * The two picked tile indices, -1 when a slot is empty; allocated lazily by clearSelection.
     */
    protected short[] selected;
    /**
     * All tiles of the current deal, removed ones included; a tile's index field equals its
     * position here.
     */
    private Tile[] tiles;
    
    private GameScreen game;
    
    /**
     * Indices of the two tiles shown as a hint, or null when none is shown.
     */
    private short[] hint;
    
    /**
     * Next slot of selected to fill; it wraps back to 0 once both slots are used.
     */
    private short selectCount;
    
    /**
     * Tile indices in painting order, back to front; every painting loop skips negative entries.
     */
    private short[] drawOrder;
    
    protected BoardScene log;
    
    public static Random random;
    /**
     * Every tile matched since the last shuffle, appended two at a time by tryMatch.
     */
    private Vector matched;
    /**
     * The most recently matched pair; buildTiles replaces it with a fresh empty array.
     */
    protected Tile[] lastPair;
    
    /**
     * tileTotal counts all tiles of the deal, remaining counts the active ones and freePairs
     * counts tiles that have a matchable partner; updateCounts sets all three.
     */
    protected int tileTotal;
    protected int remaining;
    protected int freePairs;
    
    /**
     * Set by setup; until then updateCounts does nothing.
     */
    private boolean initialized;
    /**
     * True when the back buffer built by updateBuffer is out of date.
     */
    public boolean dirty;

    /**
     * Tiles in the removal order found by matchPairs, with two consecutive entries forming one
     * pair.
     */
    protected Vector pairPath;
    
    public MahjongBoard() {
        // Binds to the screen singleton, so GameScreen.instance must already be set when a board
        // is created.
        this.game = GameScreen.instance;
    }
    
    /**
     * Builds the tiles, then replaces the pair number that buildTiles left in each unitType with a
     * random face code from 0 to 41.
     */
    protected final void setup(final byte[][][] matrix) {
        this.initialized = true;
        this.log = new BoardScene();
        this.buildTiles(matrix);
        // One face per pair: random[p] becomes the face of pair number p.
        final int[] random = new int[this.tiles.length / 2];
        for (int i = 0; i < random.length; ++i) {
            final int abs = Math.abs(MahjongBoard.random.nextInt() % 42);
            boolean flag = true;
            // Only the first 42 pairs get distinct faces, since there are only 42 codes. From the
            // 43rd pair on, repeats are accepted so the loop can finish. A clash steps i back so
            // the same slot is drawn again.
            if (i < 42) {
                for (int j = 0; j < i; ++j) {
                    if (random[j] == abs) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                random[i] = abs;
            } else {
                --i;
            }
        }
        for (int k =0;k <this.tiles.length;++k) {
            // For example, if the draw gives random = {7, 30, 2}, both tiles of pair 1 get face
            // 30. This needs every unitType to be a pair number below tiles.length / 2.
            final int newCardValue = random[this.tiles[k].unitType];
            this.tiles[k].unitType=newCardValue;
        }
        if (this.game.paused) {
        }
        // Refreshes free flags and counts for the new deal and marks the buffer dirty.
        this.updateCounts();
    }
    
    /**
     * Paints only lowered tiles in draw order; raised tiles go into the back buffer through
     * updateBuffer. When b is true the tile paints at its own place, otherwise at curX/curY.
     */
    protected final void paintTiles(final Graphics graphics, final boolean b) {
        for (int length = this.drawOrder.length, i = 0; i < length; ++i) {
            final short n;
            if ((n = this.drawOrder[i]) >= 0 && !this.tiles[n].solid && this.tiles[n].isActive()) {
                if (b) {
                    this.tiles[n].paint(graphics);
                }
                else {
                    this.tiles[n].paintAt(graphics, this.tiles[n].curX, this.tiles[n].curY);
                }
            }
        }
    }
    
    /**
     * Redraws the back buffer only when dirty: first the background, then every active raised tile
     * in draw order, with the selection cursor slotted in by layer.
     */
    protected final void updateBuffer() {
        if (this.dirty) {
            final Graphics backGraphics = GameScreen.backGraphics;
            System.err.println("update card buffer...");
            this.game.drawBackground(backGraphics);
            if (this.game.isNotEndState()) {
                // Stays 1 while the cursor has not been drawn yet.
                int n2 = 1;
                for (int length = this.drawOrder.length, n = 0; n < length; ++n) {
                    final short n3;
                    if ((n3 = this.drawOrder[n]) >= 0 && this.tiles[n3].isActive() && this.tiles[n3].solid) {
                        // The cursor is drawn just before the first tile on a higher layer than
                        // the selected tile. Tiles above the selection cover the cursor, while
                        // tiles on its own layer or below sit beneath it.
                        if (this.game.keepSelection && n2 != 0 && this.game.isSelectionValid()
                                && this.tiles[n3].layer > getTile(this
                                        .game.selectedIndex).layer) {
                            this.game.drawCursor(backGraphics);
                            n2 = 0;
                        }
                        this.tiles[n3].paint(backGraphics);
                    }
                }
                // No tile lay above the selected one, so the cursor goes on top of everything.
                if (this.game.keepSelection && n2 != 0) {
                    this.game.drawCursor(backGraphics);
                }
            }
            // Cleared only here, so any change that sets dirty is picked up on the next call.
            this.dirty = false;
        }
    }
    
    /**
     * Paints arrived tiles first and the rest after, at their current positions. A runtime error is
     * printed rather than thrown, so a bad index skips the rest of this frame but does not end the
     * game.
     */
    protected final void paint(final Graphics graphics) {
        try {
            for (int length = this.drawOrder.length, i = 0; i < length; ++i) {
                final short n;
                if ((n = this.drawOrder[i]) >= 0 && this.tiles[n].isActive() && this.tiles[n].arrived) {
                    this.tiles[n].paint(graphics);
                }
            }
            for (int length2 = this.drawOrder.length, j = 0; j < length2; ++j) {
                final short n2;
                if ((n2 = this.drawOrder[j]) >= 0 && this.tiles[n2].isActive() && !this.tiles[n2].arrived) {
                    this.tiles[n2].paintAt(graphics, this.tiles[n2].curX, this.tiles[n2].curY);
                }
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Advances every active tile by one tick. It reports whether any tick moved the game to
     * another state by comparing the state read before the loop with the state after it.
     */
    protected final boolean updateTiles() {
        final int state = this.game.state;
        for (int length = this.tiles.length, i = 0; i < length; ++i) {
            if (this.tiles[i].isActive()) {
                this.tiles[i].tick();
            }
        }
        return this.game.state != state;
    }
    
    /**
     * Replaces the tile set with one tile per positive cell of array, indexed
     * [layer][row][column]; a cell value of zero or below means empty.
     */
    private void buildTiles(final byte[][][] array) {
        // Old tiles are released before the new set is allocated; System.gc here and below asks
        // the VM to reclaim memory before the next allocations.
        if (this.tiles != null) {
            for (int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i] = null;
            }
        }
        this.tiles = null;
        System.gc();
        this.lastPair = new Tile[2];
        // Grid sizes come from the first row of the first layer, so every layer must have the same
        // shape.
        this.game.layerCount = (byte)array.length;
        this.game.rowCount = (byte)array[0].length;
        this.game.columnCount = (byte)array[0][0].length;
        final byte[][][] array2 = array;
        int n = 0;
        // This first pass only counts tiles, so the array can be sized exactly.
        for (int length = array2.length, j = 0; j < length; ++j) {
            final byte[][] array3 = array2[j];
            for (int k = 0; k < array3.length; ++k) {
                for (int l = 0; l < array3[k].length; ++l) {
                    final byte b;
                    if ((b = array3[k][l]) > 0) {
                        ++n;
                    }
                }
            }
        }
        this.tiles = new Tile[n];
        int n2 = 0;
        // Indices are handed out column by column within each layer, so a tile's position in tiles
        // matches its index.
        for (int n3 = 0; n3 < array2.length; ++n3) {
            final byte[][] array4 = array2[n3];
            for (int n4 = 0; n4 < array4[0].length; ++n4) {
                for (int n5 = 0; n5 < array4.length; ++n5) {
                    final byte b2;
                    if ((b2 = array4[n5][n4]) > 0) {
                        this.tiles[n2] = new Tile(n3, n5, n4, n2);
                        ++n2;
                    }
                }
            }
        }
        // Each tile holds up to two same-layer neighbours per side and up to four above and four
        // below. A layout that gives a tile more than that throws ArrayIndexOutOfBoundsException
        // in the next loop.
        for (int n6 = this.tiles.length - 1; n6 >= 0; --n6) {
            this.tiles[n6].frontIds = null;
            this.tiles[n6].backIds = null;
            this.tiles[n6].upIds = null;
            this.tiles[n6].downIds = null;
            System.gc();
            this.tiles[n6].frontIds = ShortArrays.filled(2, (short)(-1));
            this.tiles[n6].frontCount = 0;
            this.tiles[n6].backIds = ShortArrays.filled(2, (short)(-1));
            this.tiles[n6].backCount = 0;
            this.tiles[n6].upIds = ShortArrays.filled(4, (short)(-1));
            this.tiles[n6].upCount = 0;
            this.tiles[n6].downIds = ShortArrays.filled(4, (short)(-1));
            this.tiles[n6].downCount = 0;
        }
        // Two tiles are neighbours when they lie on equal or adjacent layers, at most two cells
        // apart in cellX and under two apart in cellY. Across layers they must also be under two
        // apart in cellX. On the same layer, the tile with the smaller cellX is in front. Example:
        // for a tile at layer 0, cellX 4, cellY 4, a tile at layer 0, cellX 2, cellY 5 goes to
        // frontIds, and a tile at layer 1, cellX 5, cellY 3 goes to upIds.
        for (int n7 = this.tiles.length - 1; n7 >= 0; --n7) {
            final Tile tile = this.tiles[n7];
            for (int n8 = 0; n8 < this.tiles.length; ++n8) {
                final Tile tile3;
                if (tile != (tile3 = this.tiles[n8]) && Math.abs(tile.layer - tile3.layer) <= 1 && Math.abs(tile.cellX - tile3.cellX) <= 2 && Math.abs(tile.cellY - tile3.cellY) < 2) {
                    if (tile3.layer > tile.layer) {
                        if (Math.abs(tile.cellX - tile3.cellX) < 2) {
                            tile.upIds[tile.upCount++] = tile3.index;
                        }
                    }
                    else if (tile3.layer < tile.layer) {
                        if (Math.abs(tile.cellX - tile3.cellX) < 2) {
                            tile.downIds[tile.downCount++] = tile3.index;
                        }
                    }
                    else if (tile3.cellX < tile.cellX) {
                        tile.frontIds[tile.frontCount++] = tile3.index;
                    }
                    else {
                        tile.backIds[tile.backCount++] = tile3.index;
                    }
                }
            }
        }
        for (int n9 = this.tiles.length - 1; n9 >= 0; --n9) {
            this.tiles[n9].prepare();
        }
        // tiles in random order for pairing
        final Vector<Tile> shiftedTiles = new Vector<Tile>();
        // Each tile is inserted at a random slot from 0 to the current size, which gives the
        // pairing search a random order to try first.
        for (int n11 = this.tiles.length - 1; n11 >= 0; --n11) {
            if (shiftedTiles.size() <= 0) {
                shiftedTiles.addElement(this.tiles[n11]);
            }
            else {
                final int abs = Math.abs(MahjongBoard.random.nextInt() % (shiftedTiles.size() + 1));
                shiftedTiles.insertElementAt(this.tiles[n11], abs);
            }
        }
        this.pairPath = new Vector();
        int n12;
        // On success, pairs are numbered from the last one removed. Example: with six tiles,
        // pairPath entries 5 and 4 get 0, entries 3 and 2 get 1, and entries 1 and 0 get 2.
        if (this.matchPairs(shiftedTiles)) {
            for (int n13 = 0, n14 = this.pairPath.size() - 1; n14 >= 0; n14 -= 2) {
                ((Tile)this.pairPath.elementAt(n14)).unitType = n13;
                ((Tile)this.pairPath.elementAt(n14 - 1)).unitType = n13;
                ++n13;
            }
            n12 = 1;
        }
        else {
            n12 = 0;
        }
        // No full removal sequence was found: the new tiles still get their layout and draw order.
        if (n12 == 0) {
            GameScreen.showDialog("Card style erro.");
            this.layout = this.toLayout();
            this.buildDrawOrder(this.layout);
            return;
        }
        // The search leaves every tile except the final pair deactivated, so all tiles are
        // prepared again before the layout and draw order are built.
        for (int n15 = this.tiles.length - 1; n15 >= 0; --n15) {
            this.tiles[n15].prepare();
        }
        this.layout = this.toLayout();
        this.buildDrawOrder(this.layout);
        this.clearSelection();
    }
    
    /**
     * Redeals the faces of the tiles still on the board along a new removal order. When the search
     * succeeds, each removable pair shares a face.
     */
    protected final void shuffle() {
        this.matched = null;
        this.clearHint();
        for (int i = this.tiles.length - 1; i >= 0; --i) {
            this.tiles[i].hinted = false;
        }
        this.game.selectedIndex = -1;
        // Only active tiles give their faces to the redeal; removed tiles take no part.
        int n = 0;
        for (int k = 0 ; k < this.tiles.length; ++k ) { {
            if (this.tiles[k].isActive()) {
                ++n;
            }
        } }
        final int[] array = new int[n];
        for (int n2 = 0, j = 0; j < this.tiles.length; ++j ) { {
            if (this.tiles[j].isActive()) {
                array[n2] = this.tiles[j].unitType;
                ++n2;
            }
        } }
        final int[] array2;
        final int length = (array2 = array).length;
        new StringBuffer().append("Type length : ").append(length).toString();
        // Sorting puts equal faces side by side, so slots 2k and 2k+1 hold one face as long as
        // each face occurs an even number of times.
        for (int n3 = 0; n3 < array2.length; ++n3) {
            for (int n4 = n3 + 1; n4 < array2.length; ++n4) {
                if (array2[n4] < array2[n3]) {
                    final int n5 = array2[n3];
                    array2[n3] = array2[n4];
                    array2[n4] = n5;
                }
            }
        }
        // Swaps whole pairs with a random even slot, keeping the two halves of each pair together.
        // Example: with six faces, length >> 1 is 3, so n7 is 0, 2 or 4.
        for (int n6 = 0; n6 < array2.length; n6 += 2) {
            final int n7;
            if ((n7 = Math.abs(MahjongBoard.random.nextInt() % (array2.length >> 1)) << 1) != n6) {
                int n8 = array2[n6];
                array2[n6] = array2[n7];
                array2[n7] = n8;
                final int n9 = array2[n6 + 1];
                array2[n6 + 1] = array2[n7 + 1];
                array2[n7 + 1] = n9;
            }
        }
        // The occupancy grid has 1 only where an active tile sits, so buildTiles drops matched
        // tiles and reindexes the rest.
        final byte[][][] array3 = new byte[this.layout.length][this.layout[0].length][this.layout[0][0].length];
        for (int l = 0; l < this.layout.length; ++l) {
            for (int n10 = 0; n10 < this.layout[l].length; ++n10) {
                for (int n11 = 0; n11 < this.layout[l][n10].length; ++n11) {
                    final short n12;
                    if ((n12 = this.layout[l][n10][n11]) >= 0 && this.tiles[n12].isActive()) {
                        array3[l][n10][n11] = 1;
                    }
                }
            }
        }
        this.buildTiles(array3);
        // The rebuild lists removable pairs in consecutive pairPath slots, and applyOrder gives
        // them consecutive shuffled faces, so each removable pair gets matching halves.
        this.applyOrder(array);
        this.updateCounts();
    }
    
    /**
     * Depth-first search for an order that removes every tile in vector two at a time, with each
     * pair free and active when taken. pairPath acts as a stack: a pair is pushed and deactivated,
     * then the rest is searched. On failure the pair is popped and reactivated before the next
     * pair is tried. An odd count ends with a list of one, which fails, and an empty list also
     * fails. In the worst case it tries every order, so the cost grows fast with the tile count.
     */
    private boolean matchPairs(final Vector vector) {
        if (vector.size() == 2) {
            final Tile tile;
            final Tile tile2;
            if (canPair(tile = (Tile)vector.elementAt(0), tile2 = (Tile)vector.elementAt(1))) {
                this.pairPath.addElement(tile);
                this.pairPath.addElement(tile2);
                return true;
            }
            return false;
        }
        else {
            for (int size = vector.size(), i = 0; i < size; ++i) {
                for (int j = i + 1; j < size; ++j) {
                    final Tile tile3;
                    final Tile tile4;
                    if (canPair(tile3 = (Tile)vector.elementAt(i), tile4 = (Tile)vector.elementAt(j))) {
                        this.pairPath.addElement(tile3);
                        this.pairPath.addElement(tile4);
                        tile3.deactivate();
                        tile4.deactivate();
                        final Vector<Object> vector2 = new Vector<Object>();
                        for (int k = 0; k < size; ++k) {
                            if (k != i && k != j) {
                                vector2.addElement(vector.elementAt(k));
                            }
                        }
                        if (this.matchPairs(vector2)) {
                            return true;
                        }
                        // The last two entries are this level's pair, because deeper levels pop
                        // their own pairs before returning false.
                        final Tile tile5 = (Tile)this.pairPath.elementAt(this.pairPath.size() - 1);
                        final Tile tile6 = (Tile)this.pairPath.elementAt(this.pairPath.size() - 2);
                        this.pairPath.removeElement(tile5);
                        this.pairPath.removeElement(tile6);
                        tile5.activate();
                        tile6.activate();
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Checks position and activity only, not faces; used to choose the removal order before faces
     * exist.
     */
    private static boolean canPair(final Tile tile, final Tile tile2) {
        return tile.isFree() && tile.isActive() && tile2.isFree() && tile2.isActive();
    }
    
    /**
     * Gives pairPath entry i the face at array[i]; array needs at least as many entries as
     * pairPath.
     */
    private void applyOrder(final int[] array) {
        for (int i = this.pairPath.size() - 1; i >= 0; --i) {
            ((Tile) this.pairPath.elementAt(i)).unitType = array[i];
        }
    }
    
    /**
     * Cells with no tile stay -1; every tile position must lie inside the grid sizes saved by
     * buildTiles.
     */
    private final short[][][] toLayout() {
        final short[][][] array = new short[this.game.layerCount][this.game.rowCount][this.game.columnCount];
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = -1;
                }
            }
        }
        for (int l = this.tiles.length - 1; l >= 0; --l) {
            final Tile tile;
            array[(tile = this.tiles[l]).layer][tile.cellX][tile.cellY] = tile.index;
        }
        return array;
    }
    
    /**
     * Two tiles match when both are free and active and they share a face, or are both winds, or
     * are both dragons.
     */
    private boolean isMatchable(final Tile tile, final Tile tile2) {
        return canPair(tile, tile2) && (tile.unitType == tile2.unitType || (isWind(tile.unitType) && isWind(tile2.unitType)) || (isDragon(tile.unitType) && isDragon(tile2.unitType)));
    }
    
    private void clearSelection() {
        if (this.selected == null) {
            this.selected = new short[2];
        }
        this.selected[0] = -1;
        this.selected[1] = -1;
        this.selectCount = 0;
    }
    
    /**
     * Puts a movable tile in the next slot. On the second pick selectCount wraps to 0, and picking
     * the same tile twice empties the selection. Negative indices and tiles that cannot move are
     * ignored. Any exception is dropped, and dirty is set in every case.
     */
    protected final void select(final short n) {
        try {
            if (n >= 0 && this.selectCount >= 0 && this.tiles[n].canMove()) {
                this.selected[this.selectCount++] = n;
                if (this.selectCount >= this.selected.length) {
                    this.selectCount = 0;
                    if (this.selected[0] == this.selected[1]) {
                        this.clearSelection();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        this.dirty = true;
    }
    
    /**
     * Compares the two picked tiles and returns whether they match. On a non-match the second pick
     * becomes the first, so the player needs to pick only one more tile.
     */
    public final boolean tryMatch() {
        if (this.selected[0] == -1 || this.selected[1] == -1) {
            return false;
        }
        final Tile tile;
        final Tile tile2;
        // Groups are tested here with typeCode 4 and 6, not with isWind or isDragon, so both
        // rules have to be kept in step.
        final boolean b = ((tile = this.tiles[this.selected[0]]).unitType == (tile2 = this.tiles[this.selected[1]]).unitType) || (tile.typeCode() == 4 && tile2.typeCode() == 4) || (tile.typeCode() == 6 && tile2.typeCode() == 6);
        if (b) {
            // remaining still counts this pair, so a value of 2 or less means it is the last one.
            // In that case the clear sequence runs instead of resolveCommand on each tile.
            if (this.remaining <= 2) {
                this.log.setPhase(11);
                this.log.placeSprites(tile, tile2);
                this.game.scoreTracker.finish();
                this.game.onTimeout(17);
            }
            else {
                tile.resolveCommand();
                tile2.resolveCommand();
            }
            this.clearHint();
            this.clearSelection();
            if (this.matched == null) {
                this.matched = new Vector();
            }
            this.matched.addElement(tile);
            this.matched.addElement(tile2);
            // lastPair is overwritten on every match, and isSelectionEmpty reads it.
            this.lastPair[0] = tile;
            this.lastPair[1] = tile2;
            GameScreen.playEffect(tile.isLightUnit() ? 1 : 2);
            this.dirty = true;
            GameScreen.cooldown = 10;
        }
        else {
            this.selected[0] = this.selected[1];
            this.selected[1] = -1;
            this.selectCount = 1;
            this.dirty = true;
        }
        return b;
    }
    
    /**
     * True when no pair has been matched since the last buildTiles, because buildTiles gives
     * lastPair a fresh array of two nulls.
     */
    protected final boolean isSelectionEmpty() {
        return this.lastPair[0] == null && this.lastPair[1] == null;
    }
    
    /**
     * Draws tile indices at random and, for each active free tile drawn, looks for any matchable
     * partner. Once every index has been drawn at least once, the search gives up and leaves hint
     * null. A found hint marks both tiles and adds 5 to the score tracker.
     */
    protected final void findHint() {
        this.clearHint();
        final boolean[] array = new boolean[this.tiles.length];
        while (true) {
            final int n2 = Math.abs(MahjongBoard.random.nextInt()
                    % this.tiles.length);
            array[n2] = true;
            boolean b = true;
            // b stays true only if every entry of array is set.
            for (int n = 0; n < array.length; b &= array[n++]) {}
            if (b) {
                this.hint = null;
                return;
            }
            final Tile first = this.tiles[n2];
            if (!first.isActive() || !first.isFree()) {
                continue;
            }
            for (int n3 = 0; n3 < this.tiles.length; ++n3) {
                final Tile tile;
                if (first != (tile = this.tiles[n3]) && this.isMatchable(first, tile)) {
                    this.hint = new short[] { first.index, tile.index };
                    first.hinted = true;
                    tile.hinted = true;
                    this.game.scoreTracker.add(5);
                    new StringBuffer().append("Hint type:").append(first.unitType).append(",").append(tile.unitType).toString();
                    return;
                }
            }
        }
    }
    
    private void clearHint() {
        if (this.hint != null) {
            this.tiles[this.hint[0]].hinted = false;
            this.tiles[this.hint[1]].hinted = false;
            this.hint = null;
        }
    }
    
    /**
     * Does nothing before setup. Free flags are updated for all active tiles before visibility is
     * computed for any of them.
     */
    protected final void updateCounts() {
        if (this.initialized) {
            for (int i = this.tiles.length - 1; i >= 0; --i) {
                if (this.tiles[i].isActive()) {
                    this.tiles[i].updateFree();
                }
            }
            for (int j = this.tiles.length - 1; j >= 0; --j) {
                if (this.tiles[j].isActive()) {
                    this.tiles[j].computeVisibility();
                }
            }
            // tileTotal counts removed tiles too; hoverRow on the screen only grows toward it.
            this.tileTotal = this.tiles.length;
            this.game.hoverRow = Math.max(this.tileTotal,this.game.hoverRow);
            // If tiles is empty, remaining keeps its old value, since it is only assigned inside
            // the loop.
            for (int n4 = 0, k = this.tiles.length - 1; k >= 0; --k) {
                if (this.tiles[k].isActive()) {
                    ++n4;
                }
                this.remaining = n4;
            }
            // Counts tiles that have at least one matchable partner later in the array, not
            // distinct pairs. Example: three free tiles A, B and C of one face give 2, since A
            // finds B, B finds C and C finds none.
            int n5 = 0;
            for (int length = this.tiles.length, l = 0; l < length; ++l) {
                for (int n6 = l + 1; n6 < length; ++n6) {
                    if (this.isMatchable(this.tiles[l], this.tiles[n6])) {
                        ++n5;
                        break;
                    }
                }
            }
            this.freePairs = n5;
            this.dirty = true;
        }
    }
    
    protected final boolean isCleared() {
        for (int i = this.tiles.length - 1; i >= 0; --i) {
            if (this.tiles[i].isActive()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Looks up an active tile on layer n3 near grid cell (n, n2). It checks offsets -1 and 0 on
     * both axes in the order (-1,-1), (-1,0), (0,-1), (0,0) and returns the first active one, or
     * -1.
     */
    protected final short findNearby(final int n, final int n2, final int n3) {
        for (int i = -1; i < 1; ++i) {
            for (int j = -1; j < 1; ++j) {
                final short n4;
                if (this.game.isInBounds(n + i, n2 + j, n3) && (n4 = this.layout[n3][n + i][n2 + j]) >= 0) {
                    if (this.tiles[n4].isActive()) {
                        return n4;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Face codes run from 0 to 41 and fall into groups 0–8, 9–17, 18–26, 27–33, 34–37 and 38–41.
     * isBamboo has no lower bound, so negative codes also count as bamboo.
     */
    public static final boolean isBamboo(final int n) {
        return n <= 8;
    }
    
    public static final boolean isCircle(final int n) {
        return n >= 9 && n <= 17;
    }
    
    public static final boolean isCharacter(final int n) {
        return n >= 18 && n <= 26;
    }
    
    public static final boolean isHonor(final int n) {
        return n >= 27 && n <= 33;
    }
    
    public static final boolean isWind(final int n) {
        return n >= 34 && n < 38;
    }
    
    public static final boolean isDragon(final int n) {
        return n >= 38 && n < 42;
    }
    
    /**
     * Reads from the board held by the screen singleton, not from this; returns null for an index
     * outside tiles.
     */
    public static final Tile getTile(final int n) {
        final int length = GameScreen.instance.board.tiles.length;
        if (n >= 0 && n < length) {
            return GameScreen.instance.board.tiles[n];
        }
        return null;
    }
    
    protected final void onIdle() {
    }
    
    /**
     * Insertion sort into painting order. Scanning from the end, each tile goes just after the
     * last sorted tile it must cover. That is a tile on a lower layer, or one on the same layer at
     * least two cells behind on both axes, or two behind on one axis while under two apart on the
     * other. A tile that covers none goes to the front. Example: with A at layer 0, cellX 0, cellY
     * 0 already sorted, B at layer 0, cellX 2, cellY 1 goes after A.
     */
    private boolean buildDrawOrder(final short[][][] array) {
        try {
            final Vector<Tile> sortedTiles = new Vector<Tile>();
            for (int l = 0; l < this.tiles.length; ++l) {
                final Tile tile = this.tiles[l];
                if (sortedTiles.size() > 0) {
                    boolean b = false;
                    for (int n = sortedTiles.size() - 1; n >= 0; --n) {
                        final Tile tile3;
                        if (tile.layer > (tile3 = sortedTiles.elementAt(n)).layer) {
                            sortedTiles.insertElementAt(tile, n + 1);
                            b = true;
                            break;
                        }
                        if (tile.layer < tile3.layer) {
                            continue;
                        }
                        if ((tile.cellX >= tile3.cellX + 2 && tile.cellY >= tile3.cellY + 2)) {
                            sortedTiles.insertElementAt(tile, n + 1);
                            b = true;
                            break;
                        }
                        if (tile.cellX >= tile3.cellX+2 && Math.abs(tile.cellY - tile3.cellY) < 2) {
                            sortedTiles.insertElementAt(tile, n + 1);
                            b = true;
                            break;
                        }
                        if (tile.cellY >= tile3.cellY + 2 && Math.abs(tile.cellX - tile3.cellX) < 2) {
                            sortedTiles.insertElementAt(tile, n + 1);
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        sortedTiles.insertElementAt(tile, 0);
                    }
                }
                else {
                    sortedTiles.addElement(tile);
                }
            }
            final short[] drawOrder = new short[sortedTiles.size()];
            for (int n3 = 0; n3 < sortedTiles.size(); ++n3) {
                drawOrder[n3] = sortedTiles.elementAt(n3).index;
            }
            this.drawOrder = drawOrder;
            if (this.drawOrder != null) {
                return true;
            }
            final short[] drawOrder2 = new short[this.tiles.length];
            for (int n4 = 0; n4 < this.tiles.length; ++n4) {
                drawOrder2[n4] = -1;
            }
            for (int n5 = 0, n6 = 0; n6 < array.length; ++n6) {
                for (int i = 0; i < array[n6][0].length; i += 2) {
                    for (int j = 0; j < array[n6].length; j += 2) {
                        if ((j != array[n6].length - 1) && (i != array[n6][0].length)) {
                            final short n7;
                            if ((n7 = array[n6][j][i]) >= 0) {
                                drawOrder2[n5++] = n7;
                            }
                            final short n8;
                            if ((n8 = array[n6][j + 1][i]) >= 0) {
                                drawOrder2[n5++] = n8;
                            }
                            final short n9;
                            if ((n9 = array[n6][j][i + 1]) >= 0) {
                                drawOrder2[n5++] = n9;
                            }
                            final short n10;
                            if ((n10 = array[n6][j + 1][i + 1]) >= 0) {
                                drawOrder2[n5++] = n10;
                            }
                        }
                    }
                }
            }
            this.drawOrder = drawOrder2;
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.drawOrder = new short[this.tiles.length];
            for (int n11 = 0; n11 < this.tiles.length; ++n11) {
                this.drawOrder[n11] = (short)n11;
            }
            return false;
        }
    }
    
    /**
     * True if any active tile reports hasState.
     */
    protected final boolean hasPlayableTile() {
        for (int i = this.tiles.length - 1; i >= 0; --i) {
            final Tile tile;
            if ((tile = this.tiles[i]) != null && tile.isActive() && tile.hasState()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Makes a detached tile carrying the face, flags and homeId; layer, cells, index and neighbour
     * lists are not copied here.
     */
    public static final Tile copyTile(final Tile tile) {
        final Tile tile2;
        (tile2 = new Tile(tile.unitType)).hinted = tile.hinted;
        tile2.frozen = tile.frozen;
        tile2.finishing = tile.finishing;
        tile2.active = tile.isActive();
        tile2.homeId = tile.homeId;
        return tile2;
    }
    
    /**
     * Copies the same fields as copyTile onto an existing tile, overwriting its face and flags.
     */
    public static final void copyTileInto(final Tile tile, final Tile tile2) {
        tile2.unitType = tile.unitType;
        tile2.frozen = tile.frozen;
        tile2.finishing = tile.finishing;
        tile2.active = tile.isActive();
        tile2.homeId = tile.homeId;
        tile2.hinted = tile.hinted;
    }
    
    public final Tile[] getTiles() {
        return this.tiles;
    }
    
    static {
        // One shared Random serves every board for deals, shuffles and hints.
        MahjongBoard.random = new Random();
    }
}
