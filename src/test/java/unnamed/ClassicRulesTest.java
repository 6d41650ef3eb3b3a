/*
 * Checks the classic game's rules on boards this thread deals while the started MIDlet stays
 * hidden: which layouts are dealt and cleared, a shuffle with no removal sequence left, a frame
 * stored with width 0, the direction search, which kinds match, and the speed bonus bands. Each
 * test gets a fresh GameScreen from deal(), which relies on startHidden having started the MIDlet
 * and loaded the tiles. The tests set tile kinds and activity on the board directly, then read
 * scores and counts back from the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the classic game, on boards this thread deals through the game's own steps
 * while the MIDlet stands hidden (its loop then takes no key but the left soft key).
 */
public class ClassicRulesTest {
    @BeforeClass
    public static void startHidden() {
        Host.start(Host.JAD);
        GameCanvas.instance.hideNotify();
        GameScreen.loadTiles();
    }

    /** A classic board dealt by the steps Ui.advance runs, then one frame into play. */
    private static GameScreen deal() {
        GameScreen game = new GameScreen(false);
        GameScreen.gameMode = 0;
        // The five steps run in order, as Ui.advance runs them; the update after them takes the
        // game one frame into play, which the state check confirms.
        for (int step = 0; step < 5; step++)
            game.onCommand(0, step);
        game.update();
        assertEquals(0, game.state);
        return game;
    }

    @Test
    public void everyUnlockedClassicLayoutIsDealtInTurnAndCanBeCleared() {
        Set<Integer> rows = new HashSet<>(), seen = new HashSet<>();
        for (int i = 0; i < Cleanup.layouts.length; i++)
            if (Cleanup.layouts[i][1].startsWith("QP") && Cleanup.unlockedLayouts[i])
                rows.add(i);
        int previous = -1;
        // Sixty deals bound the loop, so a rotation that never reaches some layout fails at the
        // final assertEquals instead of hanging. The loop stops early once every unlocked row has
        // been seen.
        for (int n = 0; n < 60 && seen.size() < rows.size(); n++) {
            MahjongBoard board = deal().board;
            int row = ClassicGameTest.classicRow(board.tileTotal);
            assertTrue("an unlocked classic layout", rows.contains(row));
            // previous holds the row of the deal before, or -1 before the first, so two deals in a
            // row never give one layout.
            assertNotEquals("not the one just dealt", previous, row);
            seen.add(previous = row);
            // Each kind is dealt to two tiles: take open pairs of one kind while any are left.
            for (boolean took = true; took;) {
                took = false;
                for (Tile a : board.getTiles())
                    for (Tile b : board.getTiles())
                        if (a != b && a.isActive() && b.isActive() && a.unitType == b.unitType
                                && a.isFree() && b.isFree()) {
                            a.deactivate();
                            b.deactivate();
                            took = true;
                        }
            }
            // When a pass takes no pair while tiles remain, the loop ends and this check fails,
            // naming the layout row.
            assertTrue("layout row " + row + " cleared", board.isCleared());
        }
        assertEquals(rows, seen);
    }

    @Test
    public void aShuffleWithNoFullRemovalLeftStillLaysOutAndDrawsTheNewTiles() {
        GameScreen game = deal();
        MahjongBoard board = game.board;
        // Leave one tile and the tile it covers: the pair search then finds no removal sequence.
        Tile top = null, under = null;
        // The last overlapping pair found is kept: the upper tile lies one layer higher and within
        // one cell each way, so it covers the lower one.
        for (Tile a : board.getTiles())
            for (Tile b : board.getTiles())
                if (a.layer == b.layer + 1 && Math.abs(a.cellX - b.cellX) < 2 && Math.abs(a.cellY - b.cellY) < 2) {
                    top = a;
                    under = b;
                }
        for (Tile t : board.getTiles())
            if (t != top && t != under)
                t.deactivate();
        // The shuffle must keep both tiles and put each back at its own layout cell. Redrawing the
        // dirty buffer must then finish without throwing.
        game.useExtra();
        assertEquals(2, board.getTiles().length);
        for (Tile t : board.getTiles())
            assertEquals(t.index, board.layout[t.layer][t.cellX][t.cellY]);
        board.dirty = true;
        board.updateBuffer();
    }

    @Test
    public void aMarkedFrameStoredWithNoWidthCountsAsLoaded() {
        // The shipped frame index and palettes, with frame 0 read from a file that holds width 0.
        TileSet frames = new TileSet("i", "p", "empty-frame-");
        frames.addTile(0);
        boolean ready = false;
        // isReady may need several calls before it reports the frame loaded; five calls bound the
        // wait.
        for (int call = 0; call < 5 && !ready; call++)
            ready = frames.isReady();
        assertTrue(ready);
        assertNull(frames.images[0]);
    }

    @Test
    public void directionSearchTakesTheNearestTileThatWayAndTheFallbackTheNearestAtAll() {
        GameScreen game = deal();
        for (Tile t : game.board.getTiles())
            for (int dir = 0; dir < 9; dir++)
                assertEquals("direction " + dir + " from tile " + t.index,
                        ClassicGameTest.nearest(game.board, t.cellX, t.cellY, dir), game.findNearestTile(dir, t.cellX, t.cellY));
        // With no tile selected and none under the cursor, play takes the nearest tile to the cursor's cell.
        int x = game.rowCount + 4, y = 1;
        GameCanvas.keyState = 0;
        game.selectedIndex = -1;
        game.playerX = game.offsetX + x * 7;
        game.playerY = game.offsetY + y * 8;
        game.handleInput();
        assertEquals(ClassicGameTest.nearest(game.board, x, y, -1), game.selectedIndex);
    }

    @Test
    public void windsMatchWindsDragonsDragonsAndOtherwiseOnlyTheSameKindForAHundredATile() {
        GameScreen game = deal();
        MahjongBoard board = game.board;
        // Each row gives two kinds and 1 if they match. Winds 34-37 match winds and dragons 38-41
        // match dragons, but 33 does not match 34 and a wind does not match a dragon.
        int[][] kinds = {{34, 38, 0}, {8, 9, 0}, {33, 34, 0}, {37, 41, 0}, {34, 37, 1}, {38, 41, 1}, {5, 5, 1}};
        int matched = 0;
        for (int[] k : kinds) {
            Tile a = null, b = null;
            for (Tile t : board.getTiles())
                if (t.canMove() && a == null)
                    a = t;
                else if (t.canMove() && b == null)
                    b = t;
            a.unitType = k[0];
            b.unitType = k[1];
            board.select(a.index);
            board.select(b.index);
            assertEquals(k[0] + " with " + k[1], k[2] == 1, board.tryMatch());
            if (k[2] == 0) {
                assertEquals("the second tile stays selected", b.index, board.selected[0]);
                // Selecting b again clears the selection, so the next pair starts with nothing
                // selected.
                board.select(b.index);
            }
            matched += k[2];
            // Up to 20 updates let the matched pair leave before the score and count are read;
            // after two matches the score is 400.
            for (int i = 0; i < 20 && (a.isActive() || b.isActive()) && k[2] == 1; i++)
                board.updateTiles();
            assertEquals(matched * 200, game.getTotalScore());
            assertEquals(board.tileTotal - matched * 2, board.remaining);
        }
    }

    @Test
    public void theSpeedBonusFollowsTheTimeBands() {
        String[] bonus = {"x 4", "x 3", "x 3", "x 2", "x 2", "none"};
        int[] seconds = {99, 100, 149, 150, 300, 301};
        for (int i = 0; i < seconds.length; i++) {
            GameScreen game = deal();
            game.scoreTracker.add(seconds[i]);
            // One addScore puts 100 points in the round, and the bonus then multiplies them.
            game.addScore(1, game.board.getTiles()[0]);
            for (Tile t : game.board.getTiles())
                t.deactivate();
            game.checkLevelEnd();
            game.update();
            GameCanvas.keyState = 256;
            game.handleInput();
            assertEquals(seconds[i] + " s", bonus[i], game.getMultiplierText());
            // For example, 149 s gives "x 3", so tenths is 30 and the round score is 100 * 30 / 10
            // = 300; "none" leaves 100.
            int tenths = bonus[i].equals("none") ? 10 : (bonus[i].charAt(2) - '0') * 10;
            assertEquals(100 * tenths / 10, game.getRoundScore());
        }
    }
}
