/*
 * Builds and drives the game's menu screens. advance is called repeatedly during loading and
 * builds one group of Hud panels per call, stepping stage from -3 through 0..19 to -2 and then -1,
 * while animFrame grows to fill the bar that paintProgress draws. Once panels exist, show swaps
 * currentPanel and remembers the panel it replaced, handleInput updates that panel and passes its
 * ok or cancel command id to handleAction, and paint draws it. handleAction is the one dispatcher
 * for command ids; the same ids appear as list-row tags, and ids in the 100 and 200 ranges pick
 * tile sets and levels after its switch. Panel fields stay null until their loading stage has run,
 * so commands that show them rely on loading having finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu state manager for intro, main menu, settings sub-menu,
// level selection, and level info screens

public final class MenuController {

    // Command id of the tile-set list's "random" row
    private static int randomThemeId = 100 + LevelTable.themeCount;

    // Global instance reference
    public static MenuController instance = null;

    // Navigation hint sprites
    public Image directionImage = null;
    public Image cursorImage = null;
    public Image lskImage = null;
    public Image rskImage = null;

    public Image noImage = null;

    public Image toolsImage = null;

    // Main background image
    public static Image bgImage = null;

    static {
        // Runs once when the class is initialized, so the background exists before any instance is
        // built and is shared as a static by all of them.
        bgImage = GameCanvas.loadImage("/bg.png");
    }

    // Logo sprite
    public Image logoImage = null;

    // Brand splash graphic
    public Image brandImage = null;

    // Id of the last painted panel
    private int lastResult = -1;

    // Shared text resource loader
    public static TextLoader textTable = null;

    /**
     * Panels start null and are assigned by advance. Command 5 sets soundPanel, introPanel and
     * welcomePanel back to null the first time the main menu is reached, and command 37 tests
     * soundPanel for null to choose between the sound prompt and the main menu.
     */
    public Hud soundPanel;
    public Hud introPanel;
    private Hud welcomePanel;
    private Hud mainMenu; // Main menu list
    private Hud settingsMenu; // Options toggle list
    private Hud themeMenu; // Tile-set selection list
    private Hud resetPanel;
    public Hud helpPanel;
    private Hud aboutPanel;
    private Hud exitPanel;
    public Hud levelMenu;
    public Hud pauseMenu;
    public Hud quitPanel;
    public Hud toolsDialog;
    public Hud noMovesDialog;
    public Hud statsPanel;
    public Hud detailPanel;
    private Hud unlockedPanel;
    public Hud splashPanel;
    public Hud tryAgainPanel;
    private Hud moreGamesPanel;
    /**
     * buyPanel and buyConfirmPanel are only built in demo mode, in loading stage 19, and otherwise
     * stay null.
     */
    public Hud buyPanel;
    public Hud buyConfirmPanel;

    public PagedLabel resultLabel;

    // Flow state machine values
    public int stage = -3;          // current state
    /**
     * Read by command 29: when true the unlocked panel is shown, and when false the flow goes to
     * try-again or straight on to the next level.
     */
    public boolean retrying = false;
    /**
     * Built in the constructor before any text is loaded, so paintProgress can draw from the first
     * loading frame; its background label is replaced on every progress paint.
     */
    private Hud messagePanel; // loading message panel
    /**
     * Loading progress from 0 to 100. The stage increments add up to exactly 100 (seventeen steps
     * of 5, one of 10, then 3 and 2), and paintProgress clamps anything higher so the fill stays
     * inside its 100-pixel track.
     */
    public int animFrame; // progress bar width

    // Panel shown before the current one
    public Hud previousPanel = null;

    // Currently visible panel
    public static Hud currentPanel = null;

    /**
     * Registers this object as the static instance and sets up only the loading message panel;
     * every other panel waits for advance.
     */
    public MenuController() {
        instance = this;
        Label messageLabel = new Label("", GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2 - 20, 17);
        messagePanel = new Hud(0, null, messageLabel, 0, 0, 0);
    }

    // Builds the menu screens one step per call while loading
    public void advance() {
        final int width = GameCanvas.canvasWidth;
        final int height = GameCanvas.canvasHeight;

        // Each call runs one case and moves stage on, so the caller keeps calling until stage is
        // -1, which has no case and leaves later calls doing nothing. Stages -3 and -2 only step
        // forward, giving one idle call before the first build step and one after the last.
        switch (stage) {
            case -3:
                stage = 0;
                break;

            case -2:
                stage = -1;
                break;

            case 0:
                this.lskImage = GameCanvas.loadImage("/lsk.png");
                this.noImage = GameCanvas.loadImage("/no.png");
                this.rskImage = GameCanvas.loadImage("/rsk.png");
                this.directionImage = GameCanvas.loadImage("/direction.png");
                Ui.initAll();
                stage = 1;
                this.animFrame += 5;
                break;

            case 1:
                // The text table must be loaded here, before stage 2, because every later stage
                // reads its strings through getText; the file name uses the first entry of
                // GameCanvas.languages.
                textTable = new TextLoader();
                textTable.load("/text__" + GameCanvas.languages[0] + ".txt");
                textTable.startLoading();
                stage = 2;
                this.animFrame += 5;
                break;

            case 2:
                Label soundLabel = new Label(textTable.getText(65),
                        width / 2, height / 2 - 10, 17);
                // Built with command ids 3 and 4, which handleAction treats as sound on and sound
                // off before it shows introPanel.
                soundPanel = new Hud(1, null, soundLabel, 3, 4, 1);
                ImageLabel delayIcon = new ImageLabel(1, width / 2, height / 2, 3, null, 0, 0, 0);
                // Tag 33 matches handleAction case 33, which moves from this intro panel to
                // welcomePanel and loads the logo.
                delayIcon.tag = 33;
                delayIcon.startCountdown(20);
                introPanel = new Hud(2, null, delayIcon, 0, 0, 0);
                introPanel.setEnabled(false);
                introPanel.setFillColor(0x24469D);
                Label delayWaiting = new ImageLabel(3, width / 2, height / 2, 3,
                        textTable.getText(66), width / 2, height - 35 + 5, 17);
                delayWaiting.layoutLines();
                // Tag 5 matches the command that leaves the intro sequence for the main menu.
                delayWaiting.tag = 5;
                welcomePanel = new Hud(3, null, delayWaiting, 0, 0, 0);
                stage = 3;
                this.animFrame += 5;
                break;

            case 3:
                // Each row's tag is the command handleAction runs for it: 6 starts at level 0, 7
                // opens level selection, 34 shows the more-games panel, 8 settings, 9 help, 10
                // about and 11 the exit prompt.
                MenuList ml = new MenuList(0, 30, width, height - 40, 6);
                ml.add(new Label(textTable.getText(68), 6));
                ml.add(new Label(textTable.getText(69), 7));
                // The more-games row is only added when enabled, so the positions of the rows
                // after it differ with that setting.
                if (GameCanvas.moreGamesEnabled) {
                    ml.add(new Label(textTable.getText(107), 34));
                }
                ml.add(new Label(textTable.getText(70), 8));
                ml.add(new Label(textTable.getText(71), 9));
                ml.add(new Label(textTable.getText(72), 10));
                ml.add(new Label(textTable.getText(73), 11));
                Label mainTitle = new Label(textTable.getText(67), width / 2, 6, 17);
                mainMenu = new Hud(4, mainTitle, ml, 6, 11, 1);
                stage = 4;
                this.animFrame += 5;
                break;

            case 4:
                MenuList optionsList = new MenuList(0, 30, width, height - 40, 3);
                // Row 0 has no text yet; show fills it with the sound state each time the settings
                // panel (index 5) is shown. Row 14 toggles sound, 16 opens tile-set selection and
                // 17 opens the reset prompt.
                optionsList.add(new Label(null, 14));
                optionsList.add(new Label(textTable.getText(80), 16));
                optionsList.add(new Label(textTable.getText(81), 17));
                Label optionsTitle = new Label(textTable.getText(76), width / 2, 6, 17);
                settingsMenu = new Hud(5, optionsTitle, optionsList, 14, 5, 0);
                stage = 5;
                this.animFrame += 5;
                break;

            case 5:
                MenuList themeList = new MenuList(0, 30, width, height - 40, LevelTable.themeCount + 1);
                // The first row carries id randomThemeId and is followed by rows 100 ..
                // 100+themeCount-1, so the list holds themeCount + 1 rows, matching the capacity
                // passed above.
                themeList.add(new Label(textTable.getText(93), randomThemeId));
                for (int i = 0; i < LevelTable.themeCount; i++) {
                    themeList.add(new Label(Strings.themeNames[i], 100 + i));
                }
                Label themeTitle = new Label(textTable.getText(92), width / 2, 6, 17);
                themeMenu = new Hud(6, themeTitle, themeList, randomThemeId, 2, 0);
                stage = 6;
                this.animFrame += 5;
                break;

            case 6:
                PagedLabel resetLabel = new PagedLabel(textTable.getText(83), 10, 30, width - 20, height - 50, 1, 0);
                Label resetTitle = new Label(textTable.getText(82), width / 2, 6, 17);
                // Built with commands 18, which resets progress through refreshLevels, and 2,
                // which goes back one panel.
                resetPanel = new Hud(7, resetTitle, resetLabel, 18, 2, 1);
                stage = 7;
                this.animFrame += 5;
                break;

            case 7:
                PagedLabel exitLabel = new PagedLabel(textTable.getText(75), 10, 50, width - 20, height - 50, 1, 0);
                Label exitTitle = new Label(textTable.getText(74), width / 2, 6, 17);
                // Commands 12 and 13: 12 exits, or shows the buy confirmation first in demo mode,
                // and 13 returns to the main menu or the buy panel.
                exitPanel = new Hud(10, exitTitle, exitLabel, 12, 13, 1);
                stage = 8;
                this.animFrame += 5;
                break;

            case 8:
                PagedLabel helpLabel = new PagedLabel(textTable.getText(85), 10, 20, width - 20, height - 20, 0, 1);
                Label helpTitle = new Label(textTable.getText(84), width / 2, 6, 17);
                helpPanel = new Hud(8, helpTitle, helpLabel, 0, 2, 0);
                stage = 9;
                this.animFrame += 10;
                break;

            case 9:
                // Replace the version marker with the application version
                final String marker = "<version>";
                // The marker is found in text 87 and replaced by GameCanvas.appVersion, keeping
                // the text on both sides; in demo mode "DEMO " is put in front. For "v<version>!"
                // and version 1.2 the result is "v1.2!".
                int startIdx = textTable.getText(87).indexOf(marker);
                int endIdx = startIdx + marker.length();
                String version = textTable.getText(87);
                String result;
                if (GameCanvas.demoMode) {
                    result = "DEMO " + version.substring(0, startIdx)
                            + GameCanvas.appVersion + version.substring(endIdx);
                } else {
                    result = version.substring(0, startIdx)
                            + GameCanvas.appVersion + version.substring(endIdx);
                }
                PagedLabel aboutLabel = new PagedLabel(result, 10, 20, width - 20, height - 20, 1, 1);
                Label aboutTitle = new Label(textTable.getText(86), width / 2, 6, 17);
                aboutPanel = new Hud(9, aboutTitle, aboutLabel, 0, 2, 0);
                stage = 10;
                this.animFrame += 5;
                break;

            case 10:
                MenuList levelList = new MenuList(0, 30, width, height - 40, 50);
                // One row for each reached level plus the next: with highest level 3, numItems is
                // 5, giving rows "1." to "5." with ids 200 to 204.
                int numItems = MenuScreen.getHighestLevel() + 2;
                // At the cap, levelListFull is set so the level flow knows no further row exists.
                if (numItems > 50) {
                    numItems = 50;
                    MenuScreen.instance.levelListFull = true;
                }
                for (int i = 0; i < numItems; i++) {
                    // Each row id is 200 plus its zero-based index, which the range check at the
                    // end of handleAction turns back into the level to start.
                    levelList.add(new Label((i + 1) + ". " + Cleanup.levelName(i), 200 + i));
                }
                Label levelTitle = new Label(textTable.getText(94), width / 2, 6, 17);
                levelMenu = new Hud(11, levelTitle, levelList, 200, 5, 0);
                stage = 11;
                this.animFrame += 5;
                break;

            case 11:
                // Rows: 21 resumes, 14 toggles sound, 9 shows help and 22 opens the quit prompt.
                MenuList extrasList = new MenuList(0, 30, width, height - 40, 4);
                extrasList.add(new Label(textTable.getText(89), 21));
                extrasList.add(new Label(null, 14));
                extrasList.add(new Label(textTable.getText(71), 9));
                extrasList.add(new Label(textTable.getText(90), 22));
                Label extrasTitle = new Label(textTable.getText(88), width / 2, 6, 17);
                pauseMenu = new Hud(12, extrasTitle, extrasList, 21, 21, 0);
                stage = 12;
                this.animFrame += 5;
                break;

            case 12:
                PagedLabel quitLabel = new PagedLabel(textTable.getText(91), 10, 50, width - 20, height - 50, 1, 0);
                // Commands 5 and 20: 5 returns to the main menu through the intro cleanup, and 20
                // reopens the pause menu.
                quitPanel = new Hud(13, null, quitLabel, 5, 20, 1);
                stage = 13;
                this.animFrame += 5;
                break;

            case 13:
                // A centered 120 by 63 box, the same rectangle paintBox frames; its rows run
                // resume (21), retry (23) and shuffle (24).
                MenuList dialogList = new MenuList(
                        (GameCanvas.canvasWidth - 120) / 2,
                        (GameCanvas.canvasHeight - 63) / 2, 120, 63, 3);
                dialogList.add(new Label(textTable.getText(89), 21));
                dialogList.add(new Label(textTable.getText(97), 23));
                dialogList.add(new Label(textTable.getText(98), 24));
                toolsDialog = new Hud(14, null, dialogList, 21, 21, 0);
                toolsDialog.setEnabled(false);
                stage = 14;
                this.animFrame += 5;
                break;

            case 14:
                PagedLabel noMovesLabel = new PagedLabel(textTable.getText(99), 19, 41, 120, 63, 1, 0);
                // Commands 23 and 26 either use a retry or give up the level.
                noMovesDialog = new Hud(15, null, noMovesLabel, 23, 26, 1);
                noMovesDialog.setEnabled(false);
                stage = 15;
                this.animFrame += 5;
                break;

            case 15:
                int panelW = width - 10;
                int panelH = height - 20;
                // Five Strings.text entries joined with "%%"; detailsText appends a sixth, so
                // detailPanel shows the same stats followed by one more entry.
                String statsText =
                        Strings.text[1] + "%%" +
                                Strings.text[0] + "%%" +
                                Strings.text[8] + "%%" +
                                Strings.text[2] + "%%" +
                                Strings.text[3];
                PagedLabel statsLabel = new PagedLabel(statsText, 5, 20, panelW, panelH, 0, 1);
                Label statsTitle = new Label(textTable.getText(101), width / 2, 6, 17);
                // statsPanel's command 28 shares case 6 and starts at level 0; detailPanel, which
                // reuses the same title label object, uses command 29 for the end-of-level
                // branching in handleAction.
                statsPanel = new Hud(16, statsTitle, statsLabel, 28, 0, 0);
                String detailsText =
                        statsText + "%%" +
                                Strings.text[9];
                PagedLabel detailLabel = new PagedLabel(detailsText, 5, 20, panelW, panelH, 0, 1);
                detailPanel = new Hud(17, statsTitle, detailLabel, 29, 0, 0);
                this.resultLabel = null;
                stage = 16;
                this.animFrame += 5;

                break;

            case 16:
                Label delayLoading;
                (delayLoading = new ImageLabel(0, 0, 0, 0,
                        textTable.getText(66), width / 2, height - 35, 17)).layoutLines();
                // Tag 27 matches the command that resumes from the saved state.
                delayLoading.tag = 27;
                Label loadingMsg = new Label(null, width / 2, height / 2, 65);
                splashPanel = new Hud(19, loadingMsg, delayLoading, 0, 0, 0);

                stage = 17;
                this.animFrame += 5;
                break;

            case 17:
                PagedLabel tryAgainLabel = new PagedLabel(textTable.getText(100), 10, 50, width - 20, height - 50, 1, 0);
                // Commands 30 and 5: retry the same level, or return to the main menu.
                tryAgainPanel = new Hud(20, null, tryAgainLabel, 30, 5, 1);

                stage = 18;
                this.animFrame += 5;
                break;

            case 18:
                PagedLabel unlockedLabel = new PagedLabel(
                        textTable.getText(105) + "\n \n" + textTable.getText(106) + "\n ",
                        10, 35, width - 20, height, 1, 0);
                Label unlockedTitle = new Label(textTable.getText(104), width / 2, 6, 17);
                // Command 31 moves on to the next level; command 29 rewrites this panel's text
                // before showing it.
                unlockedPanel = new Hud(18, unlockedTitle, unlockedLabel, 31, 0, 0);
                stage = 19;
                this.animFrame += 3;
                break;

            case 19:
                PagedLabel moreGamesLabel = new PagedLabel(textTable.getText(108), 10, 20, width - 20, height - 20, 0, 1);
                Label moreGamesTitle = new Label(textTable.getText(109), width / 2, 6, 17);
                // Command 35 opens the more-games link only when a URL is set; otherwise it is 0,
                // which handleAction ignores, so the ok key does nothing.
                moreGamesPanel = new Hud(21, moreGamesTitle, moreGamesLabel,
                        GameCanvas.moreGamesUrl == null ? 0 : 35, 2, 0);

                if (GameCanvas.demoMode) {
                    PagedLabel shopInfo = new PagedLabel(
                            textTable.getText(110), 10, 20, width - 20, height - 20, 1, 1);
                    Label shopTitle = new Label(Strings.text[42], width / 2, 6, 17);
                    // buyPanel continues with 37 (sound prompt or main menu) or 38 (exit prompt);
                    // buyConfirmPanel uses 39 to open the demo link when one is set, and 36 to
                    // exit.
                    buyPanel = new Hud(22, shopTitle, shopInfo, 37, 38, 1);

                    PagedLabel confirmInfo = new PagedLabel(
                            textTable.getText(111), 10, 20, width - 20, height - 20, 1, 1);
                    Label confirmTitle = new Label(Strings.text[42], width / 2, 6, 17);
                    buyConfirmPanel = new Hud(23, confirmTitle, confirmInfo,
                            GameCanvas.instance.demoUrl == null ? 0 : 39, 36, 1);
                }

                // Stage -2 follows the last building stage, and one more advance call moves it to
                // -1.
                stage = -2;
                this.animFrame += 2;
                break;
        }
    }

    // Make the specified panel active
    public void show(final Hud panel) {
        // Index 5 is the one settingsMenu is built with. Its first row is refreshed from soundOn
        // on every show, so the label matches even when sound was toggled from the pause menu.
        if (panel.index == 5) {
            MenuList m = (MenuList) settingsMenu.foreground;
            if (GameCanvas.soundOn) {
                m.items[0].text = textTable.getText(77) + " " + textTable.getText(78);
            } else {
                m.items[0].text = textTable.getText(77) + " " + textTable.getText(79);
            }
        }

        // Only one step of history is kept: the panel being replaced overwrites any earlier
        // previousPanel, so command 2 can go back exactly one panel.
        previousPanel = currentPanel;
        currentPanel = panel;
        panel.foreground.onReset();
    }

    // Update the current panel and follow its soft key targets
    public void handleInput() {
        // Nothing is shown until the first show call, so input is ignored before then.
        if (currentPanel == null) {
            return;
        }

        currentPanel.foreground.update();

        // The action check comes first, so when it and key 2048 are both down only okCommand runs.
        if (GameCanvas.isActionPressed()) {
            handleAction(currentPanel.okCommand);
            GameCanvas.clearKeys();
        } else if (GameCanvas.isKeyDown(2048)) {
            handleAction(currentPanel.cancelCommand);
            GameCanvas.clearKeys();
        }
    }

    // Render visible panel content
    public void paint(final Graphics g) {
        // Needs a panel to have been shown. lastResult then holds that panel's index until the
        // next paint, and it stays -1 before the first paint.
        currentPanel.draw(g);
        lastResult = currentPanel.index;
    }

    public int getLastResult() {
        return lastResult;
    }

    // Draw loading bar and related graphics
    public void paintProgress(final Graphics g) {
        final int width = GameCanvas.canvasWidth;
        final int height = GameCanvas.canvasHeight;

        if (this.animFrame > 100) {
            this.animFrame = 100;
        }

        String messageText = "";

        // Strings.text can still be null early in loading, and then an empty message is drawn.
        if (Strings.text != null) {
            messageText = Strings.text[64];
        }


        // A new Label is built on every call, so the message picks up its text once Strings.text
        // is available.
        messagePanel.background = new Label(messageText, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2 - 20, 17);
        messagePanel.draw(g);

        // Four nested rectangles centered across the screen at half height: a 104x6 border, a
        // 102x4 rim, a 100x2 track and a fill animFrame pixels wide. On a 240-pixel canvas the
        // track starts at x 70, and a value of 50 fills pixels 70 to 119.
        g.setColor(0x96641D);
        g.fillRect((width - 100) / 2 - 2, height / 2 - 2, 104, 6);
        g.setColor(0xF1BA02);
        g.fillRect((width - 100) / 2 - 1, height / 2 - 1, 102, 4);
        g.setColor(0x022446);
        g.fillRect((width - 100) / 2, height / 2, 100, 2);
        g.setColor(0x5BD3F2);
        g.fillRect((width - 100) / 2, height / 2, this.animFrame, 2);
    }

    // Paint dialog frame
    public void paintBox(final Graphics g) {
        // Frames the same centered 120x63 area that the toolsDialog list occupies.
        drawFramedRect(g,
                (GameCanvas.canvasWidth - 120) / 2,
                (GameCanvas.canvasHeight - 63) / 2, 120, 63);
    }

    // Render dialog outline
    public static void drawFramedRect(final Graphics g, final int x, final int y, final int w, final int h) {
        // Three outlines step out one pixel at a time around the box, each 2 pixels wider than the
        // one inside it, and the box is then filled.
        g.setColor(0x003D39);
        g.drawRect(x - 3, y - 3, w + 5, 68);
        g.drawRect(x - 1, y - 1, w + 1, 64);
        g.setColor(0xD3C036);
        g.drawRect(x - 2, y - 2, w + 3, 66);
        g.setColor(0x005752);
        g.fillRect(x, y, w, 63);
    }

    public void handleAction(final int cmd) {
        // Command 0 means no action; locked tile-set rows and panels without a link use it.
        if (cmd == 0) {
            return;
        }

        switch (cmd) {
            case 5:
                // The intro panels and splash images are used only once. They are dropped and
                // collected on the first pass so cursor.png is loaded into freed memory. soundPanel
                // being null marks this as done.
                if (soundPanel != null) {
                    soundPanel = null;
                    introPanel = null;
                    welcomePanel = null;
                    brandImage = null;
                    logoImage = null;
                    System.gc();
                    this.cursorImage = GameCanvas.loadImage("/cursor.png");
                }

                show(mainMenu);
                GameCanvas.instance.playSound(0, -1);
                break;
            case 2: // go back
                if (previousPanel != null) {
                    // show sets previousPanel to the panel being left, so it is cleared right
                    // after; otherwise a second back step would bounce between the same two
                    // panels.
                    show(previousPanel);
                    previousPanel = null;
                }
                break;

            case 3:
            case 4:
                if (cmd == 3) {
                    GameCanvas.soundOn = true;
                    ((MenuList) settingsMenu.foreground).setFirstItemText(
                            textTable.getText(77) + " " + textTable.getText(78));
                } else {
                    GameCanvas.soundOn = false;
                    ((MenuList) settingsMenu.foreground).setFirstItemText(
                            textTable.getText(77) + " " + textTable.getText(79));
                }
                // After the sound choice the intro panel is shown and the brand and tools images
                // are loaded; command 5 later drops brandImage.
                show(introPanel);
                brandImage = GameCanvas.loadImage("/disney.png");
                toolsImage = GameCanvas.loadImage("/tools.png");
                break;

            case 6:
            case 28:
                MenuScreen.instance.startLevel(0, 0);
                break;

            case 7: {
                // Once at least one level is reached, the list opens with the next level selected,
                // capped at row 49: highest 3 selects row 4, and highest 60 selects row 49. With
                // none reached, level 0 starts directly.
                if (MenuScreen.getHighestLevel() > -1) {
                    show(levelMenu);
                    MenuList levels = (MenuList) levelMenu.foreground;
                    if (MenuScreen.getHighestLevel() + 1 < 50) {
                        levels.setSelected(MenuScreen.getHighestLevel() + 1);
                        break;
                    }
                    levels.setSelected(49);
                    break;
                }
                MenuScreen.instance.startLevel(1, 0);
                break;
            }

            case 8:
                show(settingsMenu);
                // Returns instead of breaking; for 8 the range checks after the switch would not
                // match anyway.
                return;
            case 9: // Show help panel
                show(helpPanel);
                break;
            case 10: // Show about panel
                show(aboutPanel);
                break;
            case 11:
                show(exitPanel);
                break;
            case 12:
                // In demo mode with storage active, exiting first goes through the buy
                // confirmation.
                if (GameCanvas.gameStorage.isActive() && GameCanvas.demoMode) {
                    show(buyConfirmPanel);
                    break;
                }
                GameCanvas.instance.requestExit();
                break;
            case 13:
                // buyPanel is null outside demo mode, so gameStarted must only be set there.
                if (MenuScreen.gameStarted) {
                    show(buyPanel);
                    break;
                }
                show(mainMenu);
                MenuScreen.gameStarted = false;
                break;
            case 14: {
                // Casts whichever panel is current; row id 14 appears in settingsMenu and
                // pauseMenu, and both are MenuList panels.
                MenuList settings = (MenuList) currentPanel.foreground;
                GameCanvas.instance.toggleSound();
                if (GameCanvas.soundOn) {
                    settings.setFirstItemText(textTable.getText(77) + " " + textTable.getText(78));
                    break;
                }
                settings.setFirstItemText(textTable.getText(77) + " " + textTable.getText(79));
                break;
            }
            case 16: // Show tile-set selection
                show(themeMenu);

                MenuList m = (MenuList) themeMenu.foreground;
                for (int i = 0; i < LevelTable.themeCount; i++) {
                    // Locked tile sets get tag 0, and handleAction returns at once on cmd 0, so
                    // picking a locked row does nothing.
                    if (!MenuScreen.isLocked(i)) {
                        m.items[i + 1].text = Strings.themeNames[i];
                        m.items[i + 1].tag = 100 + i;
                    } else {
                        m.items[i + 1].text = textTable.getText(96);
                        m.items[i + 1].tag = 0;
                    }
                }

                // Row 0 is the randomThemeId entry, so the cursor is shifted by one; the modulo
                // wraps a cursor of themeCount back to row 0. With 10 tile sets and cursor 9, row 10
                // is selected; with cursor 10, row 0.
                m.setSelected((MenuScreen.getSelectedTheme() + 1) % (LevelTable.themeCount + 1));
                break;
            case 17:
                show(resetPanel);
                break;
            case 18:
                // Progress is reset before settings is shown. refreshLevels also turns sound off,
                // and show then puts the off text in row 0.
                refreshLevels();
                show(settingsMenu);
                break;
            case 20:
                MenuScreen.instance.showPauseMenu();
                break;
            case 21:
                MenuScreen.instance.resumeFromState();
                break;
            case 22:
                show(quitPanel);
                break;
            case 23:
                MenuScreen.instance.useRetry();
                break;
            case 24:
                MenuScreen.instance.shuffle();
                break;
            case 26:
                MenuScreen.instance.giveUp();
                break;
            case 27:
                MenuScreen.instance.resumeFromState();
                break;
            case 29:
                MenuScreen.instance.state = 2;

                // The same check runs again after the unlocked panel is filled.
                if (MenuScreen.getHighestLevel() + 1 >= 50) {
                    MenuScreen.instance.levelListFull = true;
                }

                if (retrying) {
                    show(unlockedPanel);

                    // Every fifth completed score below 50 adds the next text to the panel.
                    // Otherwise the panel gets a blank tail. With levelIndex 4, index 5 is
                    // formatted and the extra text is shown.
                    if (((MenuScreen.instance.levelIndex + 1) % 5 == 0) && (MenuScreen.instance.levelIndex + 1 < 50)) {
                        unlockedPanel.foreground.text = textTable.getText(105) + "%"
                                + Cleanup.levelName(MenuScreen.instance.levelIndex + 1)
                                + "%" + textTable.getText(106) + "%" + GameScreen.takeNextText();

                        ((PagedLabel) unlockedPanel.foreground).layout();
                    } else {
                        unlockedPanel.foreground.text = textTable.getText(105) + "%"
                                + Cleanup.levelName(MenuScreen.instance.levelIndex + 1) + "% % ";

                        ((PagedLabel) unlockedPanel.foreground).layout();
                    }

                    if (MenuScreen.getHighestLevel() + 1 >= 50) {
                        MenuScreen.instance.levelListFull = true;
                    }
                } else if (!MenuScreen.instance.scene.bonusReached) {
                    MenuScreen.instance.showTryAgain();
                } else {
                    // With the goal reached, this goes on the same way as cmd 31.
                    handleAction(31);
                }
                break;
            case 30:
                MenuScreen.instance.retryLevel();
                break;
            case 31:
                // Moves to the next level while one exists; after level index 49, the 50th, it
                // returns to the main menu through command 5.
                if (MenuScreen.instance.levelIndex + 1 < 50) {
                    MenuScreen.instance.startLevel(1, MenuScreen.instance.levelIndex + 1);
                } else {
                    handleAction(5);
                }
                break;
            case 33:
                // The second intro step, reached through introPanel's tag 33; the logo is loaded
                // only now and released again by command 5.
                show(welcomePanel);
                logoImage = GameCanvas.loadImage("/logo.png");
                GameCanvas.instance.playSound(0, -1);
                break;
            case 34: // Show more-games panel
                show(moreGamesPanel);
                break;
            case 35:
                GameCanvas.openMoreGames();
                break;
            case 36:
                GameCanvas.instance.requestExit();
                break;
            case 37:
                // Goes on from the buy panel to the sound prompt if the intro has not been passed
                // yet, and otherwise to the main menu.
                show(soundPanel != null ? soundPanel : mainMenu);
                break;
            case 38:
                show(exitPanel);
                break;
            case 39:
                GameCanvas.instance.openDemoUrl();
                break;
            default:
                break;
        }

        // Runs after the switch for every cmd, so ids 100..randomThemeId and 200..249 reach here
        // through the default branch. randomThemeId itself is 100 + themeCount, the id of the list's
        // first row, so it also selects a tile set (index themeCount, random).
        if (100 <= cmd && cmd <= randomThemeId) {
            // With 10 tile sets, cmd 103 selects tile set 3, cmd 110 (the random row) selects 10,
            // and on the next branch cmd 212 starts level 12.
            MenuScreen.selectTheme(cmd - 100);
            show(settingsMenu);
        } else if (200 <= cmd && cmd < 250) {
            MenuScreen.instance.startLevel(1, cmd - 200);
        }
    }

    // Reset progress and rebuild the level list
    private void refreshLevels() {
        // Runs from the reset confirmation. Besides clearing progress it switches sound off, stops
        // playback and puts the off text in the settings row.
        Cleanup.reset();
        MenuScreen.instance.levelListFull = false;

        GameCanvas.soundOn = false;
        MenuList m = (MenuList) settingsMenu.foreground;
        m.items[0].text = textTable.getText(77) + " " + textTable.getText(79);

        GameCanvas.stopSound();

        // The level list is cleared and filled again so its rows match the reset progress.
        m = (MenuList) levelMenu.foreground;
        m.clear();

        // Rebuilt with the same rule as loading stage 10, but without the 50 cap or the
        // levelListFull flag.
        int level = MenuScreen.getHighestLevel() + 2;
        for (int i = 0; i < level; i++) {
            m.add(new Label((i + 1) + ". " + Cleanup.levelName(i), 200 + i));
        }

    }

}
