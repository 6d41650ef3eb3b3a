/*
 * MenuScreen is the singleton held in `instance`, and it runs the menu and in-game flow. Each
 * frame, update reads keys and advances the current state, then render draws that state. The
 * MenuController in `screens` owns every panel and dialog, and `scene` is the live GameScreen. A
 * level goes through startLevel to state 1, where Ui.advance loads one step per frame, then to
 * play in state 3 or a goal splash. A finished round goes through showResult to state 8, and once
 * its message has been drawn, to state 4. Opening the pause menu saves `previousState`, so
 * resumeFromState can return to an interrupted dialog. Flags are shared as statics on GameCanvas,
 * Ui and Cleanup.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the menu and game screens as a state machine on `state`: 0 loading, 1 level loading, 2
 * menu panels, 3 play, 4 paged result, 5 tools dialog, 6 no-moves dialog, 8 result message.
 */
public final class MenuScreen {

    /**
     * Set by the constructor, so it refers to the most recently built MenuScreen.
     */
    public static MenuScreen instance;

    int state;

    /**
     * The state saved when the pause menu opens. resumeFromState reads it to choose where to
     * return.
     */
    private int previousState;

    private MenuController screens;

    GameScreen scene;

    /**
     * Set by showResult. While it is true, state 4 ignores input, and render in state 8 keeps
     * drawing the message until scene.drawMessage returns true.
     */
    private boolean messageShowing;

    /**
     * Chosen in showResult for mode 1, depending on whether the bonus was reached.
     */
    private String message;

    /**
     * When true, showResult never appends a next level to the level menu.
     */
    boolean levelListFull;

    private int countdown = -1;

    /**
     * Set to true when loading finishes in demo mode.
     */
    public static boolean gameStarted = false;

    /**
     * The running sum of key codes typed between the star and pound keys in state 2.
     */
    private int cheatCounter = 0;

    private boolean cheatEnabled = false;

    /**
     * The zero-based index of the level being played. The menu label shown for the next level is
     * this index plus 2.
     */
    int levelIndex = 0;

    /**
     * Starts in loading state 0. Setting `menuCreated` here is what allows the star key to begin
     * cheat entry.
     */
    public MenuScreen() {
        instance = this;
        levelListFull = false;
        this.state = 0;
        this.screens = new MenuController();
        new Ui();
        GameCanvas.menuCreated = true;
    }

    public final void update() {
        if (this.state == 2) {
            // This block runs before the star check. Once entry is active, every key except pound,
            // including another star, is added to the sum and consumed, so the menu panels never
            // see it.
            if (GameCanvas.cheatEntry && GameCanvas.lastKey != GameCanvas.KEY_POUND) {
                this.cheatCounter += GameCanvas.lastKey;
                GameCanvas.lastKey = 0;
                GameCanvas.keyState = 0;
            }
            // The star key begins entry and resets the sum to 0.
            if (GameCanvas.menuCreated && GameCanvas.lastKey == GameCanvas.KEY_STAR) {
                GameCanvas.cheatEntry = true;
                this.cheatCounter = 0;
                GameCanvas.lastKey = 0;
                GameCanvas.keyState = 0;
            }
            // Any pound press in state 2 sets cheat mode on only when the sum is exactly 144, and
            // otherwise turns it off. The sum is not reset, so a second pound press without a new
            // entry keeps the previous outcome.
            if (GameCanvas.lastKey == GameCanvas.KEY_POUND) {
                if (this.cheatCounter == 144) {
                    GameCanvas.cheatMode = true;
                } else {
                    GameCanvas.cheatMode = false;
                }
                // A sum of 165 unlocks every tile set.
                if (this.cheatCounter == 165) {
                    for (int i = 0; i < Cleanup.lockedThemes.length; i++) {
                        Cleanup.lockedThemes[i] = false;
                    }
                }
                GameCanvas.cheatEntry = false;
                GameCanvas.lastKey = 0;
                GameCanvas.keyState = 0;
            }
        }
        switch (this.state) {
            case 0:
                // A `stage` of -1 means loading is done; until then one step is loaded per
                // frame.
                if (this.screens.stage == -1) {
                    // Demo builds go to the buy panel and mark the game as started. Other builds
                    // ask for the sound setting first.
                    if (GameCanvas.demoMode) {
                        this.screens.show(this.screens.buyPanel);
                        gameStarted = true;
                    } else {
                        this.screens.show(this.screens.soundPanel);
                    }
                    this.screens.animFrame = 0;
                    this.state = 2;
                } else
                    this.screens.advance();
                break;
            case 1:
                // Ui.advance returns true once the level for `levelIndex` has been loaded. Until
                // then, `animFrame` grows by 17 each frame.
                if (Ui.advance(this.scene, this.levelIndex)) {
                    this.screens.animFrame = 0;
                    // Mode 1 first shows a splash panel with the goal score, from menu state 2.
                    // Mode 0 goes straight to play.
                    if (GameScreen.gameMode == 1) {
                        this.state = 2;
                        this.screens.show(this.screens.splashPanel);
                        // The splash text is Strings.text[9], a space and the goal score, wrapped
                        // to the canvas width. For example, a goal of 500 is appended as " 500".
                        String str = new StringBuffer().append(Strings.text[9]).append(" ").append(
                                GameScreen.instance.getGoalScore()).toString();
                        this.screens.splashPanel.background.text = str;
                        this.screens.splashPanel.background.lines = GameCanvas.wrapText(str, 0,
                                GameCanvas.canvasWidth);
                    } else
                        this.state = 3;
                } else
                    this.screens.animFrame += 17;
                break;
            case 2:
                this.screens.handleInput();
                // A `countdown` of -1 means idle. Otherwise it fires `playSound(0, -1)` once,
                // on the frame it reaches 0.
                if (this.countdown != -1) {
                    this.countdown--;
                    if (this.countdown == 0) {
                        this.countdown = -1;
                        GameCanvas.instance.playSound(0, -1);
                    }
                }
                break;
            case 4:
                if (!this.messageShowing) {
                    this.screens.resultLabel.handleKeys();
                    this.screens.handleInput();
                }
                break;
            case 5:
                this.screens.toolsDialog.foreground.update();
                // The key masks 1024 or 256 trigger the dialog's OK command, and 2048 triggers
                // cancel. Keys are cleared so the same press is not handled again on the next
                // frame.
                if (GameCanvas.isKeyDown(1024) || GameCanvas.isKeyDown(256)) {
                    this.screens.handleAction(this.screens.toolsDialog.okCommand);
                    GameCanvas.clearKeys();
                } else if (GameCanvas.isKeyDown(2048)) {
                    this.screens.handleAction(this.screens.toolsDialog.cancelCommand);
                    GameCanvas.clearKeys();
                }
                break;
            case 6:
                this.screens.handleInput();
                break;
            case 3:
                // Once the demo storage reports zero elapsed seconds, `ready` is set. In demo mode
                // that later diverts play to the buy confirmation panel.
                if (GameCanvas.gameStorage.getElapsedTime() == 0L) {
                    GameCanvas.ready = true;
                }
                // Priority order: a finished result, then a lost round, then a classic board with
                // no moves left. Only when none apply are keys read.
                if (Ui.resultReady)
                    showResult();
                else if (Ui.roundLost)
                    showTryAgain();
                else if (GameScreen.gameMode == 0 && this.scene.levelDone)
                    showNoMoves();
                else {
                    // Set when a key was consumed this frame, so the scene is neither updated nor
                    // given that input.
                    boolean flag = false;
                    if (GameCanvas.isKeyDown(2048)) {
                        this.showPauseMenu();
                        GameCanvas.clearKeys();
                        flag = true;
                    } else if (GameScreen.gameMode == 0 && this.scene.isStartState() && GameCanvas.isKeyDown(1024)) {
                        this.showTools();
                        GameCanvas.clearKeys();
                        flag = true;
                    } else if (GameCanvas.cheatMode && GameCanvas.isKeyDown(16384)) {
                        this.scene.addBonus();
                        GameCanvas.clearKeys();
                        flag = true;
                    }

                    if (!flag)
                        if (GameCanvas.demoMode && GameCanvas.ready && this.screens.buyConfirmPanel != null) {
                            this.state = 2;
                            this.screens.show(this.screens.buyConfirmPanel);
                        } else {
                            // The scene is updated before it reads input on the same frame.
                            this.scene.update();
                            this.scene.handleInput();
                        }
                }
                break;
        }
    }

    public final void render(Graphics g) {
        // A last result of 4 from the controller sets `loaded`, which the timer overlay below
        // requires.
        if (this.screens.getLastResult() == 4)
            GameCanvas.loaded = true;
        switch (this.state) {
            case 1:
            case 0:
                this.screens.paintProgress(g);
                break;
            case 2:
                this.screens.paint(g);
                break;
            case 4:
                this.screens.paint(g);
                this.screens.resultLabel.paint(g);
                break;
            case 8:
                this.scene.paint(g);
                // The message is drawn over the scene until drawMessage reports it finished. Then
                // the detail panel's OK command becomes 29 and the paged result in state 4 takes
                // over.
                if (this.messageShowing && scene.drawMessage(g, this.message)) {
                    this.messageShowing = false;
                    this.screens.detailPanel.okCommand = 29;
                    this.state = 4;
                }
                break;
            case 5:
                this.scene.paint(g);
                // The frame is 3 px wider than the 120x63 dialog on each side. On a 176x208 canvas
                // it starts at x 25, y 72 and is 126 px wide.
                MenuController.drawFramedRect(g, (GameCanvas.canvasWidth - 120) / 2 - 3,
                        (GameCanvas.canvasHeight - 63) / 2, 126, 63);
                this.screens.toolsDialog.draw(g);
                break;
            case 6:
                this.scene.paint(g);
                this.screens.paintBox(g);
                this.screens.noMovesDialog.draw(g);
                break;
            case 3:
                this.scene.paint(g);
                // The images are pinned to the lower corners.
                g.drawImage(MenuController.instance.directionImage, GameCanvas.canvasWidth, GameCanvas.canvasHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
                if (GameScreen.gameMode == 0 && this.scene.isStartState()) {
                    g.drawImage(MenuController.instance.toolsImage, 0, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
        // The demo timer is drawn after every state once `loaded` is set.
        if (GameCanvas.gameStorage != null && GameCanvas.loaded)
            GameCanvas.gameStorage.drawTimer(g);
        // During cheat entry, "C" and the running sum are drawn in green at the top left, and the
        // previous colour is restored afterwards.
        if (GameCanvas.cheatEntry) {
            g.setFont(Font.getDefaultFont());
            int z = g.getColor();
            g.setColor(0, 255, 0);
            g.drawString("C" + this.cheatCounter, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(z);
        }
        if (GameCanvas.cheatMode) {
            int z = g.getColor();
            g.setColor(0, 255, 0);
            g.setColor(z);
        }
    }

    /**
     * True for the states that draw the scene behind them: play, tools and no-moves dialog.
     */
    public final boolean isInGame() {
        if (this.state == 3 || this.state == 5 || this.state == 6)
            return true;
        return false;
    }

    /**
     * Menu music is off on the listed panels and before any panel switch has recorded a
     * `previousPanel`.
     */
    public final boolean playsMenuMusic() {
        if (this.screens == null)
            return false;
        if (this.screens.previousPanel == null || MenuController.currentPanel == null)
            return false;
        // `&&` binds tighter than `||`. The help panel blocks music only when it was opened from
        // the pause menu, while quit, sound, intro and splash block it always.
        if (MenuController.currentPanel.equals(this.screens.helpPanel) && this.screens.previousPanel.equals(
                this.screens.pauseMenu) || MenuController.currentPanel.equals(this.screens.quitPanel) ||
                MenuController.currentPanel.equals(this.screens.soundPanel) || MenuController.currentPanel.equals(
                this.screens.introPanel) || MenuController.currentPanel.equals(this.screens.splashPanel))
            return false;
        // Otherwise music needs sound on, menu state 2 and a panel other than the pause menu.
        return ((GameCanvas.soundOn) && this.state == 2 && !MenuController.currentPanel.equals(
                this.screens.pauseMenu));
    }

    /**
     * The old game's resources are released and collected before the new `GameScreen` is built, so both
     * are never held together. The `Ui` flags are reset so state 1 starts a fresh load.
     */
    public final void startLevel(int mode, int level) {
        if (this.scene != null) {
            GameScreen.releaseResources();
            this.scene = null;
            System.gc();
        }
        this.state = 1;
        this.screens.animFrame = 0;
        // The mode is set on the static before the new GameScreen is built.
        GameScreen.gameMode = mode;
        Ui.step = 0;
        Ui.roundLost = false;
        Ui.resultReady = false;
        this.levelIndex = level;
        this.scene = new GameScreen(false);
        GameCanvas.stopSound();
    }

    public final void showPauseMenu() {
        // Saved so `resumeFromState` can return to a tools or no-moves dialog the menu was opened
        // over.
        this.previousState = this.state;
        this.state = 2;
        // The scene clock is paused, and gameStorage.startTimer forwards to the demo timer's
        // pause.
        this.scene.pauseTimer();
        GameCanvas.gameStorage.startTimer();
        this.screens.show(this.screens.pauseMenu);
        MenuList list = (MenuList) this.screens.pauseMenu.foreground;
        // Item 1 is rebuilt from text 77 each time the menu opens, followed by text 78 or 79
        // depending on `soundOn`, so it shows the current sound setting.
        list.items[1].text = MenuController.textTable.getText(77);
        if (GameCanvas.soundOn)
            list.items[1].text = new StringBuffer().append(list.items[1].text).append(" ").append(
                    MenuController.textTable.getText(78)).toString();
        else
            list.items[1].text = new StringBuffer().append(list.items[1].text).append(" ").append(
                    MenuController.textTable.getText(79)).toString();
    }

    /**
     * Enters state 5 without switching panels, because render draws the tools dialog over the
     * scene. Items 1 and 2 show the retry and extra counts, for example text 97 followed by " x 2
     * (*)".
     */
    private void showTools() {
        this.state = 5;
        this.scene.pauseTimer();
        MenuList list = (MenuList) this.screens.toolsDialog.foreground;
        list.items[1].text = new StringBuffer().append(MenuController.textTable.getText(97)).append(" x ").append(
                this.scene.retries).append(" (*)").toString();
        list.items[2].text = new StringBuffer().append(MenuController.textTable.getText(98)).append(" x ").append(
                this.scene.extras).append(" (#)").toString();
        list.onReset();
    }

    private void showNoMoves() {
        this.scene.pauseTimer();
        // `levelDone` is cleared so that state 3 does not reopen this dialog as soon as play
        // resumes.
        this.scene.levelDone = false;
        this.state = 6;
        this.screens.show(this.screens.noMovesDialog);
    }

    /**
     * Returns to the dialog the pause menu interrupted, otherwise resumes play and calls
     * `gameStorage.pauseTimer`.
     */
    public final void resumeFromState() {
        // Both dialog cases require state 2, meaning the pause menu is showing.
        if (this.previousState == 5 && this.state == 2) {
            showTools();
        } else if (this.previousState == 6 && this.state == 2) {
            showNoMoves();
        } else {
            this.state = 3;
            this.scene.resumeGame();
            GameCanvas.gameStorage.pauseTimer();
        }
    }

    public final void giveUp() {
        // Retries are zeroed before the forced end. State 3 then lets the next update pick up the
        // Ui result or lost-round flag.
        this.scene.retries = 0;
        this.scene.forceEnd();
        this.state = 3;
    }

    public final void showTryAgain() {
        this.state = 2;
        this.screens.show(this.screens.tryAgainPanel);
    }

    public final void retryLevel() {
        // The layout is recorded before startLevel releases the current scene.
        GameScreen.rememberLayout();
        startLevel(GameScreen.gameMode, this.levelIndex);
    }

    public static int getSelectedTheme() {
        return Cleanup.selectedTheme;
    }

    public static void selectTheme(int v) {
        Cleanup.selectedTheme = v;
    }

    public static boolean isLocked(int i) {
        return Cleanup.lockedThemes[i];
    }

    public static int getHighestLevel() {
        return Cleanup.getSlot(1, 0).maxStage;
    }

    /**
     * Returns to play after the scene applies a retry.
     */
    public final void useRetry() {
        this.scene.retryLevel();
        this.state = 3;
    }

    /**
     * Returns to play after the scene uses an extra.
     */
    public final void shuffle() {
        this.scene.useExtra();
        this.state = 3;
    }

    private void showResult() {
        this.state = 8;
        // Fields are separated by "%" pairs: "%" time "%%" score "%%" multiplier "%%" total "%%"
        // round. Mode 1 appends "%%" and the goal score.
        String str = new StringBuffer().append("%").append(this.scene.formatTime()).append("%").append("%").append(
                this.scene.getScoreText()).append("%").append("%").append(
                this.scene.getMultiplierText()).append("%").append("%").append(
                this.scene.getTotalScore()).append("%").append("%").append(this.scene.getRoundScore()).toString();
        // Mode 0 shows the stats panel. Mode 1 shows the detail panel, and its OK command stays 0
        // until render finishes the message.
        if (GameScreen.gameMode == 0) {
            this.screens.show(this.screens.statsPanel);
            this.messageShowing = true;
        } else if (GameScreen.gameMode == 1) {
            this.screens.show(this.screens.detailPanel);
            str = new StringBuffer().append(str).append("%%").append(this.scene.getGoalScore()).toString();
            this.messageShowing = true;
            this.screens.detailPanel.okCommand = 0;
            BubbleHint.current.reset();
            if (this.scene.bonusReached) {
                this.message = MenuController.textTable.getText(102);
                GameCanvas.instance.playSound(6, 1);
            } else {
                this.message = MenuController.textTable.getText(103);
                GameCanvas.instance.playSound(7, 1);
            }
            this.screens.retrying = false;
            boolean v0 = false;
            // `v0` is true when the level menu already lists an entry after the current level, and
            // then nothing is added.
            int v1 = ((MenuList) this.screens.levelMenu.foreground).size();
            if (this.levelIndex + 1 < v1)
                v0 = true;
            if (v0) {
                ;
            } else if (this.scene.bonusReached && !this.levelListFull && this.levelIndex + 1 < 50) {
                // unlock the next level in the level menu
                MenuList l3 = (MenuList) this.screens.levelMenu.foreground;
                // For `levelIndex` 4, this appends "6. " followed by levelName(5), with command
                // 205.
                l3.add(new Label(new StringBuffer().append(this.levelIndex + 2).append(". ").append(
                        Cleanup.levelName(this.levelIndex + 1)).toString(), 200 + this.levelIndex + 1));
                this.screens.retrying = true;
                GameScreen.claimLayoutName();
            }
        }
        // The paged result label is laid out inside a 10 px left and right margin and a 20 px top
        // offset.
        this.screens.resultLabel = new PagedLabel(str, 10, 20, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 20,
                2, 1);
        String str1 = MenuController.currentPanel.foreground.text;
        boolean z = false;
        String str2 = "";
        // Rewrites the panel text one character at a time. A lone "%" that is not at index 0 and
        // has no "%" neighbour is kept and opens a span. The next "%" closes the span, is kept,
        // and the character after it is skipped. For example, "a%b%c" becomes "a%b%".
        for (int i = 0; i < str1.length(); i++) {
            char ch = str1.charAt(i);
            if (ch == '%') {
                if (z) {
                    z = false;
                    str2 = new StringBuffer().append(str2).append('%').toString();
                    i++;
                    continue;
                } else if (i + 1 < str1.length() && str1.charAt(i + 1) != '%' && i != 0 && str1.charAt(i - 1) != '%')
                    z = true;
            }
            str2 = new StringBuffer().append(str2).append(ch).toString();
        }
        // The rewritten text is stored and then laid out again, so `pageCount` reflects it.
        MenuController.currentPanel.foreground.text = str2;
        ((PagedLabel) MenuController.currentPanel.foreground).layout();
        // Both labels take the larger page count so they page together. Counts of 3 and 2 both
        // become 3.
        int newPageCount = ((PagedLabel) MenuController.currentPanel.foreground).pageCount;
        int existingPageCount = this.screens.resultLabel.pageCount;
        if (newPageCount != existingPageCount) {
            if (newPageCount > existingPageCount)
                this.screens.resultLabel.pageCount = newPageCount;
            else
                ((PagedLabel) MenuController.currentPanel.foreground).pageCount = existingPageCount;
        }
    }
}
