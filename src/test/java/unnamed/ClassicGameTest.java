package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job: the classic game, played with keys. The tests run in order on one MIDlet start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGameTest {
    /** The keys of the cursor's directions 0..7: up, down, left, right, 1, 3, 7, 9. */
    static final int[] KEYS = {Host.UP, Host.DOWN, Host.LEFT, Host.RIGHT, 49, 51, 55, 57};

    @Test
    public void a_clearsAClassicBoardWithKeysToTheResultAndANewBoard() {
        Host.toMainMenu(false);
        Host.press(Host.FIRE);
        GameScreen game = playing(null);
        MahjongBoard board = game.board;
        int tiles = board.tileTotal;
        assertTrue("a classic layout", classicRow(tiles) >= 0);
        // The right soft key opens panel 12 and fire leaves it; the loop below starts only once
        // the state is back to 3.
        Host.press(Host.RSK);
        Host.shows(12);
        Host.press(Host.FIRE);
        Host.waitFor("resume", () -> MenuScreen.instance.state == 3);
        // Only the loop's frame pacing: a whole board then takes seconds, not a minute.
        GameCanvas.setFrameRate(30);
        boolean mismatched = false;
        Tile[] last = null;
        // Each round removes the open pair the cursor reaches in the fewest keys, so the board
        // always clears.
        while (board.remaining > 0) {
            int[] pair = nearestPair(board, game.selectedIndex);
            Tile a = MahjongBoard.getTile(pair[0]), b = MahjongBoard.getTile(pair[1]);
            int score = game.getTotalScore(), left = board.remaining;
            // The status figure is checked before every pair, with the count from openPairs.
            assertEquals("open pairs shown", openPairs(board), board.freePairs);
            select(game, a, () -> board.selected[0] == a.index);
            // Once a board: a tile of another kind replaces the first selection instead of making
            // a second one, selecting it again clears the selection, and then the real first tile
            // is selected again.
            if (!mismatched) {
                Tile c = unlike(board, a);
                select(game, c, () -> board.selected[0] == c.index);
                assertEquals("a mismatch keeps the second tile", -1, board.selected[1]);
                select(game, c, () -> board.selected[0] == -1);
                select(game, a, () -> board.selected[0] == a.index);
                mismatched = true;
            }
            // Fire on the last tile ends the board, so the removal is not awaited here; panel 16
            // and the final positions are checked after the loop.
            if (left == 2) {
                last = new Tile[] {a, b};
                select(game, b, () -> true);
                break;
            }
            select(game, b, () -> !a.isActive() && !b.isActive() && board.remaining == left - 2);
            int frame = GameScreen.frameCount;
            // Two frames, so the score has been counted; every pair adds 200, 100 a tile.
            Host.waitFor("the counts", () -> GameScreen.frameCount > frame + 1);
            assertEquals(score + 200, game.getTotalScore());
        }
        Host.shows(16);
        assertEquals("the last pair flew to the centre", 48, last[0].curX);
        assertEquals(64, last[1].curX);
        assertEquals(55, last[1].curY);
        // Time limit, time, speed bonus, score, total.
        String[] result = MenuController.instance.resultLabel.text.replace("%%", "%").substring(1).split("%");
        // The total is the score times the speed bonus: 144 tiles give 14400, and x 4 gives 57600.
        assertEquals(Arrays.asList("00:05:00", game.getScoreText(), "x 4", "" + tiles * 100, "" + tiles * 400),
                Arrays.asList(result));
        Host.press(Host.LSK);
        GameScreen next = playing(game);
        assertTrue("a classic layout", classicRow(next.board.tileTotal) >= 0);
        // A layout is known by its tile count, as in classicRow, so a new count means a new
        // layout.
        assertNotEquals("not the layout just played", tiles, next.board.tileTotal);
    }

    @Test
    public void b_toolsDialogAndStarAndHashShuffleAndRetryWhileAnyLeft() {
        GameScreen game = playing(null);
        MahjongBoard board = game.board;
        MenuList rows = (MenuList) MenuController.instance.toolsDialog.foreground;
        key(Host.LSK);
        assertEquals(5, MenuScreen.instance.state);
        // The dialog rows show the counts left and the key for each action.
        assertEquals("Retry x 3 (*)", rows.items[1].text);
        assertEquals("Shuffle x 5 (#)", rows.items[2].text);
        String kinds = kinds(board), deal = Arrays.toString(deal(board));
        // Row 2 is Shuffle; fire uses one of the 5 and goes back to play (state 3).
        key(Host.DOWN);
        key(Host.DOWN);
        key(Host.FIRE);
        assertEquals(3, MenuScreen.instance.state);
        assertEquals(4, game.extras);
        // A shuffle keeps the same tiles, sorted kinds equal, but deals them to other places.
        assertEquals("the same kinds", kinds, kinds(board));
        assertNotEquals("dealt anew", deal, Arrays.toString(deal(board)));
        // Key 35 is '#', the shuffle key, which takes the next extra.
        key(35);
        assertEquals(3, game.extras);
        // '*' (key 42) right after another key would fall in the cool-down and be ignored.
        Host.waitFor("the retry key's cool-down", () -> GameScreen.cooldown < 0);
        int seconds = game.scoreTracker.getElapsedSeconds();
        deal = Arrays.toString(deal(board));
        key(42);
        assertEquals(2, game.retries);
        Host.waitFor("the flip", () -> game.state == 0);
        // A retry costs 20 seconds of elapsed time, which is why the bound is >= and not ==.
        assertTrue("20 s added", game.scoreTracker.getElapsedSeconds() >= seconds + 20);
        assertEquals(kinds, kinds(board));
        assertNotEquals(deal, Arrays.toString(deal(board)));
        key(Host.LSK);
        assertEquals("Retry x 2 (*)", rows.items[1].text);
        assertEquals("Shuffle x 3 (#)", rows.items[2].text);
        key(Host.FIRE);
        assertEquals(3, MenuScreen.instance.state);
        // With 3 left, the fourth press must leave the count at 0, not below.
        for (int i = 0; i < 4; i++)
            key(35);
        assertEquals("no shuffle without any left", 0, game.extras);
    }

    @Test
    public void c_noMovesOffersARetryOrGivingUp() {
        GameScreen game = playing(null);
        MahjongBoard board = game.board;
        // In the tools dialog the game stands still: leave one open pair, every other tile a kind of its own.
        key(Host.LSK);
        int[] pair = nearestPair(board, game.selectedIndex);
        for (Tile t : board.getTiles())
            if (t.index != pair[0] && t.index != pair[1])
                t.unitType = 100 + t.index;
        key(Host.FIRE);
        Tile a = MahjongBoard.getTile(pair[0]), b = MahjongBoard.getTile(pair[1]);
        select(game, a, () -> true);
        select(game, b, () -> true);
        // Once that pair is gone no open pair is left, so panel 15 shows in state 6.
        Host.shows(15);
        assertEquals(6, MenuScreen.instance.state);
        // The left key retries: retries drop from 2 to 1. The new deal keeps the same kinds, so
        // there are still no moves.
        key(Host.LSK);
        assertEquals(1, game.retries);
        Host.waitFor("no moves after the retry", () -> MenuScreen.instance.state == 6);
        // The right key gives up: panel 20, no retries left, and the game counts as lost.
        key(Host.RSK);
        Host.shows(20);
        assertEquals(0, game.retries);
        assertTrue(game.lost);
        assertEquals("a loss scores the points once", game.getTotalScore(), game.getRoundScore());
    }

    /** A key press, then the wait until the game has taken it. */
    private static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        // keyState goes back to 0 once the game loop has taken the key.
        Host.waitFor("key " + code + " taken", () -> GameCanvas.keyState == 0);
    }

    /** Waits for a classic game in play other than the one given. */
    private static GameScreen playing(GameScreen old) {
        // selectedIndex >= 0 so the cursor is on a tile before any direction key is sent.
        Host.waitFor("play", () -> MenuScreen.instance.state == 3 && GameScreen.instance != old
                && GameScreen.instance != null && GameScreen.instance.state == 0 && GameScreen.instance.selectedIndex >= 0);
        return GameScreen.instance;
    }

    /** The Name.txt row of the unlocked classic layout with this many tiles, or -1. */
    static int classicRow(int tiles) {
        // Column 0 holds the tile count as text, and names starting with "QP" are the classic
        // rows; the first row with that count decides, even when it is locked.
        for (int i = 0; i < Cleanup.layouts.length; i++)
            if (Cleanup.layouts[i][1].startsWith("QP") && Integer.parseInt(Cleanup.layouts[i][0]) == tiles)
                return Cleanup.unlockedLayouts[i] ? i : -1;
        return -1;
    }

    /** Moves the cursor onto the tile with direction keys, each move checked, and presses fire. */
    private static void select(GameScreen game, Tile t, BooleanSupplier done) {
        // The path follows this class's own step rule, so every key is checked against the tile it
        // should reach, and a timeout names the direction and both tiles.
        int[] path = path(game.board, game.selectedIndex, t.index);
        if (path == null)
            fail("no key path to tile " + t.index);
        for (int dir : path) {
            int from = game.selectedIndex, to = step(game.board, MahjongBoard.getTile(from), dir);
            GameCanvas.instance.keyPressed(KEYS[dir]);
            Host.waitFor("direction " + dir + " from tile " + from + " to " + to, () -> game.selectedIndex == to);
        }
        GameCanvas.instance.keyPressed(Host.FIRE);
        Host.waitFor("fire on tile " + t.index, () -> GameCanvas.keyState == 0 && done.getAsBoolean());
    }

    /** The shortest list of directions from one tile to another, by the rule in step. */
    private static int[] path(MahjongBoard board, int from, int to) {
        // Breadth-first search: via is -2 for a tile not yet reached and -1 for the start.
        int[] via = new int[board.getTiles().length], dirOf = new int[via.length];
        Arrays.fill(via, -2);
        via[from] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (queue.add(from); !queue.isEmpty();) {
            int i = queue.poll();
            if (i == to) {
                ArrayDeque<Integer> dirs = new ArrayDeque<>();
                // Walks back from the target; push reverses the order, so the directions come out
                // from start to target.
                for (int j = to; j != from; j = via[j])
                    dirs.push(dirOf[j]);
                return dirs.stream().mapToInt(Integer::intValue).toArray();
            }
            for (int dir = 0; dir < 8; dir++) {
                int j = step(board, MahjongBoard.getTile(i), dir);
                if (j >= 0 && via[j] == -2) {
                    via[j] = i;
                    dirOf[j] = dir;
                    queue.add(j);
                }
            }
        }
        return null;
    }

    /**
     * Where a direction key takes the cursor: up and down first try the rows that way, each in the
     * cursor's column, then the one left and right of it, for a top tile whose face shows;
     * otherwise as nearest.
     */
    private static int step(MahjongBoard board, Tile from, int dir) {
        int x = from.cellX;
        // Runs only for up (0) and down (1): for other directions dir < 2 is false. Up goes to
        // lower cellY and down to higher.
        for (int y = from.cellY + (dir == 0 ? -1 : 1); dir < 2 && y >= 0 && y < board.layout[0][0].length; y += dir == 0 ? -1 : 1)
            for (int dx : new int[] {0, -1, 1}) {
                int top = -1;
                // From the highest layer down, the first active tile in the column is the top one.
                for (int z = board.layout.length - 1; z >= 0 && top < 0 && x + dx >= 0 && x + dx < board.layout[0].length; z--)
                    if (board.layout[z][x + dx][y] >= 0 && MahjongBoard.getTile(board.layout[z][x + dx][y]).isActive())
                        top = board.layout[z][x + dx][y];
                // A top tile whose face is hidden skips the whole column; the tile under it is not
                // tried.
                if (top >= 0 && MahjongBoard.getTile(top).visible)
                    return top;
            }
        return nearest(board, from.cellX, from.cellY, dir);
    }

    /**
     * The nearest active tile whose face shows (in cells, ties to the higher index) strictly that
     * way from cell (x, y): up/down by cellY, left/right by cellX, 1/3/7/9 both; other dir values:
     * any way. -1 for none.
     */
    static int nearest(MahjongBoard board, int x, int y, int dir) {
        // Direction to signs: 4 (key 1) gives (-1, -1), 5 (key 3) gives (1, -1), 6 (key 7) gives
        // (-1, 1), 7 (key 9) gives (1, 1); 8 or -1 gives (0, 0), any way.
        int sx = dir == 2 || dir == 4 || dir == 6 ? -1 : dir == 3 || dir == 5 || dir == 7 ? 1 : 0;
        int sy = dir == 0 || dir == 4 || dir == 5 ? -1 : dir == 1 || dir == 6 || dir == 7 ? 1 : 0;
        int best = -1, distance = Integer.MAX_VALUE;
        Tile[] tiles = board.getTiles();
        // Going down from the highest index with a strict < keeps the higher index on equal
        // distance.
        for (int i = tiles.length - 1; i >= 0; i--) {
            Tile t = tiles[i];
            int d = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
            if (t.isActive() && t.visible && (sx == 0 || Integer.signum(t.cellX - x) == sx)
                    && (sy == 0 || Integer.signum(t.cellY - y) == sy) && d < distance) {
                best = i;
                distance = d;
            }
        }
        return best;
    }

    /** Equal kinds, or two winds (34-37), or two dragons (38-41). */
    private static boolean matches(Tile a, Tile b) {
        // && binds tighter than ||, and a < 38 == b < 38 compares two booleans: 34 with 37 match,
        // 37 with 38 do not.
        return a.unitType == b.unitType || a.unitType >= 34 && b.unitType >= 34 && a.unitType < 38 == b.unitType < 38;
    }

    private static boolean open(Tile t) {
        return t.isActive() && t.isFree();
    }

    /**
     * The open pair of one kind the cursor reaches in the fewest keys. Each kind is dealt twice,
     * so taking only such pairs can never block the board.
     */
    private static int[] nearestPair(MahjongBoard board, int cursor) {
        int[] best = null;
        int keys = Integer.MAX_VALUE;
        for (Tile a : board.getTiles())
            for (Tile b : board.getTiles())
                if (a != b && a.canMove() && b.canMove() && a.unitType == b.unitType) {
                    int[] p = path(board, cursor, a.index), q = path(board, a.index, b.index);
                    // The key count includes moving the cursor to the first tile.
                    if (p != null && q != null && p.length + q.length < keys) {
                        keys = p.length + q.length;
                        best = new int[] {a.index, b.index};
                    }
                }
        if (best == null)
            fail("no open pair within reach");
        return best;
    }

    private static Tile unlike(MahjongBoard board, Tile tile) {
        for (Tile t : board.getTiles())
            if (t.canMove() && !matches(t, tile))
                return t;
        throw new AssertionError("no open tile unlike tile " + tile.index);
    }

    /** The status figure for open pairs: the open tiles with an open match later in the tile list. */
    private static int openPairs(MahjongBoard board) {
        Tile[] tiles = board.getTiles();
        int n = 0;
        // The break counts each tile at most once, so three open tiles of one kind count 2.
        for (int i = 0; i < tiles.length; i++)
            for (int j = i + 1; j < tiles.length; j++)
                if (open(tiles[i]) && open(tiles[j]) && matches(tiles[i], tiles[j])) {
                    n++;
                    break;
                }
        return n;
    }

    /** The kinds of the active tiles, in order of their places on the board. */
    private static int[] deal(MahjongBoard board) {
        return Arrays.stream(board.getTiles()).filter(Tile::isActive)
                .sorted((s, t) -> s.layer != t.layer ? s.layer - t.layer : s.cellX != t.cellX ? s.cellX - t.cellX : s.cellY - t.cellY)
                .mapToInt(t -> t.unitType).toArray();
    }

    private static String kinds(MahjongBoard board) {
        int[] kinds = deal(board);
        Arrays.sort(kinds);
        return Arrays.toString(kinds);
    }
}
