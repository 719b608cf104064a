/*
 * Drives the menu layer on top of GameScreen3. It builds the main, pause, play, level-select,
 * settings and high-score panels, sends chosen menu items through handleAction, and paints panel
 * backgrounds, highlights and the loading splash. Campaign progress (maxLevel, highestLevel,
 * score, flags, bestScore) lives in static fields, so the static addScore can update it during
 * play and persist it through saveState(1); readState and writeState serialize those fields in the
 * same order. handleAction matches items by identity against objects made in createContentPanel,
 * so that method has to run first. Starting play sets GameScreen2.savedSlot and gameMode before
 * the inherited startGame; endGame then picks the next panel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen3 {

    private MenuItem playCommand;
    private MenuItem exitCommand;
    private MenuItem helpCommand;
    private MenuItem creditsCommand;
    private MenuItem highScoreCommand;
    private MenuItem restartLevelCommand;
    private MenuItem backToMainItem;
    private MenuItem backToPauseItem;
    private MenuItem backToPlayMenuItem;
    private MenuItem levelSelectCommand;
    private MenuItem directNewGameCommand;
    private MenuItem startLevelCommand;
    private MenuItem startCampaignCommand;
    private TextList playMenu;
    private MenuItem newGameCommand;
    private MenuItem confirmNewGameCommand;
    private MenuItem continueCommand;
    /**
     * Stored and restored with the campaign record in readState and writeState; separate from
     * GameScreen2.savedSlot, which picks the level to start.
     */
    private static int savedSlot = -1;
    /**
     * Starts at -1, so the first campaign score of 0 or more in addScore beats it; the high-score
     * panel shows the number and the submit item only when it is above 0.
     */
    private static int bestScore = -1;
    private TextList highScorePanel;
    private MenuItem quitCommand;
    private MenuItem resumeCommand;
    private MenuItem confirmQuitCommand;
    private MenuItem confirmExitCommand;
    private MenuItem settingsCommand;
    private TextList settingsPanel;
    private TextList pauseSettingsPanel;
    private MenuItem settingsDoneCommand;
    private MenuItem soundOption;
    private MenuItem languageOption;
    private MenuItem moreGamesCommand;
    private TextList messagePanel;
    private MenuItem submitScoreCommand;
    private MenuItem demoLinkCommand;
    /**
     * Set by any settings option change so that settingsDoneCommand writes the global record only
     * when something changed.
     */
    private boolean dirty;

    /**
     * Filled by readExtraData; entries from index 8 on are read as stage labels (stage + 8) and
     * index 55 labels the submit item.
     */
    public static String[] levelNames;
    /**
     * Reset to 0 before play starts, after a game ends and when the play menu opens.
     */
    private static int selectedIndex = 0;
    // 0: single level chosen from the list, 2: campaign
    static int gameMode;
    /**
     * Incremented on every paintPanel call; paintItem hides the selected language entry while bit
     * value 4 is clear, so it is hidden for four paints, then shown for four.
     */
    private static int paintCount;

    /**
     * URL opened when the left item of messagePanel is chosen; set by the portal, score-submit and
     * demo branches just before they build that panel.
     */
    private String pendingUrl;
    private TextList emptyPanel;
    private TextList fullScreenPanel;
    private TextList levelListPanel;

    /**
     * Level picked from the level list; also the list's initial selection and the level replayed
     * by restart in single-level mode.
     */
    private int currentLevel;
    // bit 1: a campaign in progress can be continued
    private static int flags;
    /**
     * Next campaign level; addScore sets it to the finished level + 1, so a value equal to
     * GameScreen2.pathIds.length means the campaign is complete.
     */
    private static int maxLevel;
    /**
     * Highest maxLevel ever reached; resetScores leaves it alone, so the level list keeps its
     * unlocked entries after a new game.
     */
    private static int highestLevel;
    /**
     * Running campaign score, added to in addScore and cleared by resetScores.
     */
    static int score;
    private int startTick;
    /**
     * Loader step: 0 loads splash images, 1 shows the splash for 4000 ms, 2 shows the progress bar
     * for another 4000 ms.
     */
    private int loaderPhase;
    private Image splashImage;
    private Image splashBorder;
    /**
     * One color per row of the 4-row progress bar in paintLoader; both arrays need at least
     * barHeight entries.
     */
    private static final int[] progressColorsLight = {12565441, 12565441, 12565441, 12565441};
    private static final int[] progressColorsDark = {0, 0, 0, 0};

    /**
     * emptyPanel exists from construction; createContentPanel later gives it backToMainItem as its
     * left item.
     */
    public GameScreen() {
        new TextList(0, 0);
        emptyPanel = new TextList(0, 0);
    }

    protected final void onLoad() {
        // Campaign fields are cleared before loadState(1) so they start from zero when readState
        // gets no stream, since it returns early on null.
        resetScores();
        loadState(1);
        TileMap.init(8);
    }

    /**
     * Treats type as a packed code of index 4-bit nibbles; returns true when the code was consumed
     * and false when it is not recognised.
     */
    protected final boolean applyCheatCode(int type, int index) {
        int token;
        // token is the most significant of the index nibbles, e.g. type 0x912 with index 3 shifts
        // right by 8 and gives 9.
        if ((token = type >>> index * 4 - 4) == 9) {
            // level code: two decimal digits packed as nibbles
            int start = type & (1 << index * 4 - 4) - 1;
            // Reads the two nibbles as decimal digits and makes them zero-based: 0x12 gives 1*10 +
            // 2 - 1 = 11, then clamps into 0..pathIds.length-1 so later lookups in pathKind stay
            // in range.
            int startLevel = Util.clamp((start >> 4 & 0xf) * 10 + (start & 0xf) - 1, 0, GameScreen2.pathIds.length - 1);
            maxLevel = startLevel;
            highestLevel = Math.max(highestLevel, maxLevel);
            return true;
        }

        // Every other code must be exactly two nibbles long; longer or shorter ones are left
        // unconsumed.
        if (index != 2)
            return false;

        // Any two-nibble code returns true, even when no case matches: 17 stops sound and quits,
        // the listed codes go to the active view only while super.state is 3, and 121 unlocks
        // every level.
        switch (type) {
            case 17:
                SoundPlayer.stopCurrent();
                GMIDlet.quitApp();
                break;
            case 34:
            case 0x44:
            case 0x45:
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x57:
                if (super.state == 3) {
                    GameScreen3.activeView.onKeyEvent(type);
                }
                break;
            case 121:
                maxLevel = GameScreen2.pathIds.length - 1;
                highestLevel = Math.max(highestLevel, maxLevel);
                break;
            default:
                break;
        }
        return true;
    }

    protected final TextList createLanguagePanel() {
        TextList panel = super.createLanguagePanel();
        // Adds style bit 1 to whatever panel the base class builds.
        panel.style |= 1;
        return panel;
    }

    /**
     * Checks run in a fixed order and the first match returns, so panel-style checks win over item
     * identity; some later branches rewrite value and fall through to the campaign start at the
     * end.
     */
    public final void handleAction(MenuItem value, TextList list) {
        if (value == null)
            return;
        if ((list.style & 0x1000) != 0) {
            // set language from option
            GameScreen3.langIndex = value.commandId;
            // The global record (mode 0) holds langIndex, so it is saved before texts and font are
            // reloaded and the main menu is rebuilt with the new language.
            saveState(0);
            reloadMessages();
            loadFont();
            setPanel(buildMainMenu());
            return;
        }
        if ((list.style & 0x2000) != 0) {
            // In a panel with style bit 0x2000 only the item's commandId matters: a positive id
            // sets option 2 to 1, anything else does nothing.
            if (value.commandId > 0)
                GMIDlet.setOption(2, 1);
            return;
        }
        if (value == moreGamesCommand) {
            // The portal URL waits in pendingUrl until the message panel's left item is chosen.
            pendingUrl = GameScreen3.portalUrl;
            messagePanel = createListPanel(startLevelCommand, basePanel, GameScreen3.messages[26]);
            setPanel(messagePanel);
            return;
        }
        if (value == submitScoreCommand) {
            // writeState(0) clears firstKeyPressed, so the global record is written at most once
            // after the first key before a link is built.
            if (GameScreen3.firstKeyPressed) {
                saveState(0);
            }
            int best = bestScore;
            String langName = GameScreen3.langCodes[GameScreen3.langIndex];
            // LinkBuilder takes its inputs through static fields, so they are all assigned before
            // build is called with the best score and language code.
            LinkBuilder.baseUrl = GameScreen3.communityUrl;
            LinkBuilder.startTime = GameScreen3.startTime;
            LinkBuilder.firstKeyTime = GameScreen3.firstKeyTime;
            LinkBuilder.firstKeyValue = GameScreen3.firstKeyValue;
            pendingUrl = LinkBuilder.build(best, langName);
            messagePanel = createListPanel(startLevelCommand, basePanel, GameScreen3.messages[56]);
            setPanel(messagePanel);
            return;
        }
        // Opens whichever URL the branch that built this messagePanel stored.
        if (list == messagePanel && value == messagePanel.leftItem) {
            GameScreen3.openUrl(pendingUrl);
            return;
        }
        if (value == resumeCommand) {
            resumeGame();
            return;
        }
        if (value == creditsCommand) {
            // Credits and help return to the pause panel when opened from it, otherwise to the
            // main menu.
            showAboutScreen(list != pausePanel ? backToMainItem : backToPauseItem);
            return;
        }
        if (value == helpCommand) {
            MenuItem back = list != pausePanel ? backToMainItem : backToPauseItem;
            GameScreen3.showLoading();
            showSimpleScreen(back);
            return;
        }
        if (value == exitCommand) {
            // Exit and quit first show a confirmation panel; only the confirm items carry out the
            // action.
            setPanel(createOptionPanel(confirmExitCommand, basePanel, GameScreen3.messages[34]));
            return;
        }
        if (value == confirmExitCommand) {
            stopGame();
            return;
        }
        if (value == quitCommand) {
            setPanel(createOptionPanel(confirmQuitCommand, pausePanel, GameScreen3.messages[11]));
            return;
        }
        if (value == confirmQuitCommand) {
            // The exit code is set to 3 before endGame so the view sees the run as quit rather than
            // finished.
            GameScreen2.exitRequested = 3;
            endGame();
            return;
        }
        if (value == settingsCommand) {
            // The option items are synced to the current language and sound setting before
            // display, and dirty is cleared so an untouched visit saves nothing.
            if (languageOption != null) {
                languageOption.setValue(GameScreen3.langIndex);
            }
            soundOption.setValue(GMIDlet.getOption(2));
            dirty = false;
            // No active game view means the menu is outside a game, so the panel with the language
            // option is shown; otherwise the in-game one.
            if (GameScreen3.activeView == null) {
                setPanel(settingsPanel);
                return;
            }
            setPanel(pauseSettingsPanel);
            return;
        }
        if (value == null) {
            dirty = true;
            GMIDlet.setOption(1, value.getValue());
            return;
        }
        if (value == soundOption) {
            dirty = true;
            GMIDlet.setOption(2, soundOption.getValue());
            return;
        }
        if (value == languageOption) {
            dirty = true;
            // The new language takes effect at once; the record is written only when the settings
            // panel is closed.
            GameScreen3.langIndex = (byte) languageOption.getValue();
            reloadMessages();
            loadFont();
            return;
        }
        if (value == null) {
            dirty = true;
            GMIDlet.setOption(5, value.getValue());
            return;
        }
        if (value == settingsDoneCommand) {
            // Saves only if an option changed; the language option's choice is reset to 0 on the
            // way out.
            if (dirty)
                saveState(0);
            if (languageOption != null)
                languageOption.choice = 0;
            if (GameScreen3.activeView == null) {
                setPanel(basePanel);
                return;
            }
            setPanel(pausePanel);
            return;
        }
        if (value == highScoreCommand) {
            // The submit item is offered only when there is a positive best score; paintPanel
            // draws an extra hint line when this left item is set.
            highScorePanel.leftItem = bestScore > 0 ? submitScoreCommand : null;
            setPanel(highScorePanel);
            return;
        }
        if (value == restartLevelCommand) {
            // Single-level mode replays currentLevel; campaign mode replays from the first level
            // of the stage holding maxLevel.
            if (gameMode == 0)
                GameScreen2.savedSlot = currentLevel;
            if (gameMode == 2)
                GameScreen2.savedSlot = findLevelIndex(maxLevel);
            super.startGame();
            return;
        }
        if (value == playCommand) {
            selectedIndex = 0;
            // Rebuilds the play menu so the continue entry reflects the current campaign state.
            createPanel();
            setPanel(playMenu);
            return;
        }
        if (value == levelSelectCommand) {
            Vector items = levelListPanel.items;
            int size = items.size();
            // Levels considered are those up to highestLevel, capped at the level count:
            // highestLevel 4 with 10 levels gives 5.
            int visibleStages = Math.min(highestLevel + 1, GameScreen2.pathIds.length);
            // The list is rebuilt when its entry count differs from that number.
            if (size != visibleStages) {
                items.removeAllElements();
                int prevStage = -1;
                // one entry per stage, pointing at its first level
                for (int i = 0; i < visibleStages; i++) {
                    int stage;
                    // pathKind gives each level's stage; consecutive levels with the same stage
                    // share one entry whose commandId is the stage's first level, e.g. pathKind
                    // {0,0,1,1,1} gives entries for levels 0 and 2.
                    if ((stage = GameScreen2.pathKind[i]) != prevStage) {
                        prevStage = stage;
                        // Label is taken from levelNames at stage + 8.
                        MenuItem subItem = createItem(stage + 8, levelNames);
                        subItem.alignment = 1;
                        subItem.fontId = 1;
                        subItem.commandId = (byte) i;
                        levelListPanel.items.addElement(subItem);
                    }
                }
                levelListPanel.selectedIndex = currentLevel;
                levelListPanel.layout();
            }
            setPanel(levelListPanel);
            return;
        }
        // Choosing an entry stores its level and continues as if the panel's left item,
        // startLevelCommand, had been chosen; the back item does nothing here.
        if (list == levelListPanel) {
            if (value == levelListPanel.rightItem) {
                return;
            }
            currentLevel = value.commandId;
            if (currentLevel == -1)
                return;
            value = levelListPanel.leftItem;
        }

        if (value == startLevelCommand) {
            // Single-level mode: the game starts at currentLevel with the event counter cleared.
            selectedIndex = 0;
            gameMode = 0;
            GameScreen2.savedSlot = currentLevel;
            GameScreen2.eventCount = 0;
            super.startGame();
            return;
        }
        // The direct new-game item, and new game when no campaign can be continued, skip the
        // confirmation panel.
        if (value == directNewGameCommand)
            value = confirmNewGameCommand;
        if (value == newGameCommand && !playMenu.items.contains(continueCommand))
            value = confirmNewGameCommand;
        // A confirmed new game wipes campaign progress, rebuilds the play menu and goes on to
        // start the campaign.
        if (value == confirmNewGameCommand) {
            resetScores();
            createPanel();
            value = startCampaignCommand;
        }
        // New game with a continuable campaign asks for confirmation first; any other item
        // reaching here is ignored.
        if (value != startCampaignCommand && value != continueCommand) {
            if (value == newGameCommand) {
                setPanel(createOptionPanel(confirmNewGameCommand, playMenu, GameScreen3.messages[40]));
                return;
            }
            return;
        }
        // In demo mode the campaign stops past level 2 and shows the demo info panel.
        if (GameScreen3.demoMode && maxLevel > 2) {
            showLevelInfo();
            return;
        }
        selectedIndex = 0;
        gameMode = 2;
        // The campaign restarts at the first unlocked level of the stage holding maxLevel.
        GameScreen2.savedSlot = findLevelIndex(maxLevel);
        GameScreen2.eventCount = 0;
        super.startGame();
    }

    protected final void paintItem(TextList panel, MenuItem item, int anchor) {
        Graphics g = GMIDlet.graphics;
        // The highlight applies only in panels with style bit 0x20 and only to their selected
        // item.
        boolean selectedPanel = (panel.style & 0x20) != 0 && panel.selectedItem == item;
        // Panels with style bit 0x1000 get no highlight bar; their selected item blinks with
        // paintCount.
        if ((panel.style & 0x1000) != 0) {
            // selected entry blinks
            if (selectedPanel && (paintCount & 4) == 0) {
                return;
            }
            item.paint(g, anchor);
            return;
        }
        if (selectedPanel) {
            MenuItem selected = item;
            TextList panel0 = panel;
            Graphics g1 = GMIDlet.graphics;
            // The translation is removed so the bar is drawn in screen coordinates, then restored
            // before the item is painted.
            int oldTranslateX = g1.getTranslateX();
            int oldTranslateY = g1.getTranslateY();
            g1.translate(-oldTranslateX, -oldTranslateY);

            Image img = GMIDlet.images[9];
            int pdy = img.getHeight();
            int fontHeight = FontLoader.getLineHeight(selected.fontId);
            // Bar width is panel width plus twice the frame image height minus 6: width 100 and
            // image height 8 give 110, centred as left 65 on a 240-wide screen.
            int w = panel0.width + pdy * 2 - 6;
            int left = (screenWidth - w) / 2;
            // The bar starts 4 px above the item's y and is 4 px taller than the item's line
            // height.
            Util.drawTiled(left, selected.y - 2 - 2, w, fontHeight + 4, GMIDlet.images[14]);
            g1.setClip(0, 0, screenWidth, screenHeight);
            g1.translate(oldTranslateX, oldTranslateY);
        }
        item.paint(g, anchor);
    }

    /**
     * The arrow image is a strip of four equal frames; frame 2 is drawn right-anchored just left
     * of the bottom centre when right is set, and frame 3 left-anchored just right of it when left
     * is set.
     */
    public static void drawArrows(boolean left, boolean right, boolean up, boolean down) {
        if (left || right || up || down) {
            Image arrImg = GMIDlet.images[0];
            int arrW = arrImg.getWidth() / 4;
            int arrH = arrImg.getHeight();
            Graphics g = GMIDlet.graphics;
            int arrX0 = screenWidth / 2;
            int arrY = screenHeight - arrH - 1;
            if (right)
                Util.drawRegion(g, arrImg, arrW * 2, 0, arrW, arrH, arrX0 - 1, arrY, Graphics.TOP | Graphics.RIGHT);
            if (left)
                Util.drawRegion(g, arrImg, arrW * 3, 0, arrW, arrH, arrX0 + 1, arrY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears campaign progress only; highestLevel and bestScore survive, so unlocked levels and
     * the high score remain.
     */
    private static void resetScores() {
        maxLevel = score = flags = 0;
    }

    /**
     * Continue is offered only when a campaign has started and is not complete; handleAction
     * checks for it to decide whether new game needs confirming.
     */
    private void createPanel() {
        playMenu.items.removeAllElements();
        if (GameScreen.flags != 0 && maxLevel < GameScreen2.pathIds.length) {
            playMenu.addItem(continueCommand);
        }
        playMenu.addItem(newGameCommand);
        if (!GameScreen3.demoMode) {
            playMenu.addItem(levelSelectCommand);
        }
        playMenu.layout();
    }

    /**
     * Creates every menu item and panel once; soundOption and languageOption have to exist before
     * createSettingsPanel runs, and backToMainItem before the panels that use it as their back
     * item.
     */
    protected final TextList createContentPanel() {
        TextList menu = createRootPanel();
        menu.style |= 0x201;
        playCommand = createItem(42, GameScreen3.messages);
        highScoreCommand = createItem(33, GameScreen3.messages);
        settingsCommand = createItem(18, GameScreen3.messages);
        helpCommand = createItem(2, GameScreen3.messages);
        creditsCommand = createItem(3, GameScreen3.messages);
        exitCommand = createItem(1, GameScreen3.messages);
        menu.rightItem = exitCommand;
        menu.addItem(playCommand);
        menu.addItem(highScoreCommand);
        if (GameScreen3.portalUrl != null) {
            moreGamesCommand = createItem(25, GameScreen3.messages);
            menu.addItem(moreGamesCommand);
        }
        if (GameScreen3.communityUrl != null) {
            // The submit item exists only when a community URL is configured and takes its label
            // from levelNames.
            submitScoreCommand = createItem(55, levelNames);
        }
        menu.addItem(settingsCommand);
        menu.addItem(helpCommand);
        menu.addItem(creditsCommand);
        soundOption = new MenuItem(0, new int[]{8, 7}, null);
        soundOption.labelId = 22;
        soundOption.alignment = 1;
        soundOption.fontId = 1;
        if (GameScreen3.langCount > 1) {
            // One value slot per language, all initialised to 0.
            int[] values = new int[GameScreen3.langCount];
            for (int i = 0; i < GameScreen3.langCount; i++) {
                values[i] = 0;
            }
            languageOption = new MenuItem(0, values, null);
            languageOption.labelId = 19;
            languageOption.alignment = 1;
            languageOption.fontId = 1;
        }
        resumeCommand = createItem(14, GameScreen3.messages);
        restartLevelCommand = createItem(36, GameScreen3.messages);
        quitCommand = createItem(4, GameScreen3.messages);
        confirmQuitCommand = new MenuItem(0, 9, menu);
        confirmExitCommand = new MenuItem(0, 9, menu);
        new MenuItem(0, 9, menu);
        new MenuItem(3, 17, menu);
        backToMainItem = new MenuItem(3, 5, menu);
        new MenuItem(3, 32, menu);
        pausePanel = createRootPanel();
        pausePanel.style |= 0x201;
        pausePanel.addItem(resumeCommand);
        pausePanel.addItem(restartLevelCommand);
        pausePanel.addItem(settingsCommand);
        pausePanel.addItem(helpCommand);
        pausePanel.addItem(quitCommand);
        pausePanel.layout();
        backToPauseItem = new MenuItem(3, 5, pausePanel);
        levelSelectCommand = createItem(27, GameScreen3.messages);
        createItem(30, GameScreen3.messages);
        directNewGameCommand = createItem(31, GameScreen3.messages);
        playMenu = createRootPanel();
        playMenu.style |= 0x201;
        playMenu.rightItem = backToMainItem;
        playMenu.listener = this;
        backToPlayMenuItem = new MenuItem(3, 5, playMenu);
        continueCommand = createItem(32, GameScreen3.messages);
        newGameCommand = createItem(29, GameScreen3.messages);
        confirmNewGameCommand = createItem(9, GameScreen3.messages);
        highScorePanel = createRootPanel();
        highScorePanel.style |= 1;
        highScorePanel.rightItem = backToMainItem;
        highScorePanel.leftItem = null;
        highScorePanel.listener = this;
        highScorePanel.layout();
        new MenuItem(0, 20);
        // Start-level and start-campaign items are separate objects with the same label, so
        // handleAction can tell them apart by identity.
        startLevelCommand = createItem(32, GameScreen3.messages);
        startCampaignCommand = createItem(32, GameScreen3.messages);
        settingsPanel = createSettingsPanel(false);
        pauseSettingsPanel = createSettingsPanel(true);
        fullScreenPanel = new TextList(screenWidth, screenHeight);
        fullScreenPanel.listener = this;
        levelListPanel = createRootPanel();
        levelListPanel.style |= 1;
        levelListPanel.rightItem = backToPlayMenuItem;
        // The left item is the one the level-list branch of handleAction substitutes when a level
        // entry is chosen.
        levelListPanel.leftItem = startLevelCommand;
        levelListPanel.listener = this;
        emptyPanel.leftItem = backToMainItem;
        menu.layout();
        return menu;
    }

    /**
     * Both settings panels share the same option items, so a value set in one shows in the other;
     * settingsDoneCommand is made once and shared.
     */
    private TextList createSettingsPanel(boolean inGame) {
        TextList panel = createRootPanel();
        panel.style |= 0x10001;
        panel.addItem(soundOption);
        // the language can only be changed outside a running game
        if (!inGame && GameScreen3.langCount > 1) {
            panel.addItem(languageOption);
            // Style bit 0x40 is added only when the language option is in the panel.
            panel.style |= 0x40;
        }
        if (settingsDoneCommand == null)
            settingsDoneCommand = new MenuItem(0, 5);
        panel.rightItem = settingsDoneCommand;
        panel.listener = this;
        panel.layout();
        return panel;
    }

    /**
     * Mode 0 is the global record (option bytes, language, timing values); modes 1 to 3 are the
     * campaign record. Field order must match writeState exactly.
     */
    protected final void readState(int loadingMode, DataInputStream is) {
        try {
            if (null == is)
                return;
            switch (loadingMode) {
                case 0:
                    // readFully fills the existing GMIDlet.flags array, so that part of the record
                    // is exactly the array's length.
                    is.readFully(GMIDlet.flags);
                    GameScreen3.langIndex = is.readByte();
                    GameScreen3.startTime = is.readLong();
                    GameScreen3.firstKeyTime = is.readInt();
                    GameScreen3.firstKeyValue = is.readInt();
                    return;
                case 1:
                case 2:
                case 3:
                    // maxLevel is stored as an unsigned short, so it reads back in 0..65535.
                    maxLevel = is.readUnsignedShort();
                    score = is.readInt();
                    highestLevel = is.readInt();
                    flags = is.readInt();
                    savedSlot = is.readInt();
                    bestScore = is.readInt();
                    break;
                default:
                    break;
            }
        } catch (Throwable ex) {
            // Any failure, including end of stream on a short record, is rethrown unchecked to the
            // caller.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Writes the same fields in the same order readState expects for each mode.
     */
    protected final void writeState(int writeMode, DataOutputStream os) {
        try {
            switch (writeMode) {
                case 0:
                    os.write(GMIDlet.flags);
                    os.writeByte(GameScreen3.langIndex);
                    // Clearing firstKeyPressed marks the first-key timing as saved, so the
                    // score-submit branch does not write the record again.
                    GameScreen3.firstKeyPressed = false;
                    os.writeLong(GameScreen3.startTime);
                    os.writeInt(GameScreen3.firstKeyTime);
                    os.writeInt(GameScreen3.firstKeyValue);
                    return;
                case 1:
                case 2:
                case 3:
                    // writeShort keeps only the low 16 bits of maxLevel.
                    os.writeShort(maxLevel);
                    os.writeInt(score);
                    os.writeInt(highestLevel);
                    os.writeInt(flags);
                    os.writeInt(savedSlot);
                    os.writeInt(GameScreen.bestScore);
                    break;
                default:
                    break;
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    protected final void readExtraData(DataInputStream dis) {
        // Extra strings are merged into levelNames, and messagePanel is cleared so the next
        // message panel is built from current text.
        levelNames = GameScreen3.mergeMessages(levelNames, dis);
        messagePanel = null;
    }

    protected final void onLoadData(DataInputStream gameRecord) {
        // level data
        GameScreen2.loadData(gameRecord);
    }

    /**
     * Only panels with a style bit in 0x38 get a background: the running game view if one is
     * active, otherwise a solid fill, then a frame 2 px larger than the panel.
     */
    protected final void paintBackground(TextList panel) {
        if ((panel.style & 0x38) != 0) {
            // background
            if (GameScreen3.activeView != null) {
                GameScreen3.activeView.draw();
            } else {
                Graphics g = GMIDlet.graphics;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x4a6b94);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            int y = panel.offsetY - 2;
            int h = panel.fixedHeight + 2;
            int w = panel.width + 2;
            int x = (screenWidth - w) / 2;
            // Panels with bit 0x08 or 0x10 use image 17 for the frame, the rest image 9.
            if ((panel.style & 0x18) != 0) {
                GameScreen2.drawFrame(GMIDlet.images[17], x, y, w, h);
                return;
            }
            GameScreen2.drawFrame(GMIDlet.images[9], x, y, w, h);
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    protected final void paintPanel(TextList panel) {
        // Counted before the null check, so the blink in paintItem advances even while no panel is
        // shown.
        paintCount++;
        if (panel == null)
            return;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        super.paintPanel(panel);
        // The high-score panel adds a title, the best score only when it is positive, and the
        // submit hint only when the submit item is offered.
        if (panel == highScorePanel) {
            Graphics g1 = GMIDlet.graphics;
            g1.setClip(0, 0, screenWidth, screenHeight);
            int y = currentPanel.offsetY - 2;
            FontLoader.drawString(0, GameScreen3.messages[33], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += FontLoader.getLineHeight(0) + 2;
            int x = screenWidth / 2;
            int lineHeight = FontLoader.getLineHeight(1);
            if (bestScore > 0) {
                FontLoader.drawString(1, String.valueOf(bestScore), x, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight + 2;
            }
            if (highScorePanel.leftItem != null) {
                y += 2;
                FontLoader.drawString(1, GameScreen3.messages[64], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected final void onPaintLoading() {
        Graphics g = GMIDlet.graphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Loading screen: black fill with a message anchored bottom-left.
        FontLoader.drawString(1, GameScreen3.messages[16], 1, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final void handleKey(TextList menu, int key) {
        super.handleKey(menu, key);
    }

    // first level of the stage that contains the given level, if that stage is unlocked
    private static int findLevelIndex(int level) {
        int stage = GameScreen2.pathKind[level];
        // Returns the first level whose stage matches, searching only unlocked levels: pathKind
        // {0,0,1,1} and level 3 give 2. If no unlocked level matches, level comes back unchanged;
        // level must be a valid index into pathKind.
        int visibleStages = Math.min(highestLevel + 1, GameScreen2.pathIds.length);
        for (int i = 0; i < visibleStages; i++)
            if (stage == GameScreen2.pathKind[i])
                return i;
        return level;
    }

    protected final GameScreen2 createGameView() {
        // Each game run gets a new GameLevel as its view.
        return new GameLevel();
    }

    protected final void startGame() {
        super.startGame();
    }

    protected final void endGame() {
        super.endGame();
        // A finished run in demo mode past level 2 ends on the demo info panel.
        if (GameScreen3.demoMode && maxLevel > 2) {
            showLevelInfo();
            return;
        }
        // The campaign counts as complete once maxLevel reaches the level count; then the
        // high-score panel opens instead of the main menu.
        boolean complete = gameMode == 2 && maxLevel >= GameScreen2.pathIds.length;
        selectedIndex = 0;
        if (complete) {
            handleAction(highScoreCommand, basePanel);
            return;
        }
        setPanel(basePanel);
    }

    /**
     * Only campaign mode records progress; single-level runs change nothing and save nothing.
     */
    public static void addScore(int levelIndex, int points) {
        boolean writeHigh = false;
        boolean saveGame = false;
        if (gameMode == 2) {
            // Setting bit 1 makes createPanel offer continue from now on.
            if (flags == 0)
                flags |= 1;
            saveGame = true;
            maxLevel = levelIndex + 1;
            highestLevel = Math.max(highestLevel, maxLevel);
            // Example: score 500, points 200, best 600 gives 700, which becomes the new best.
            if ((score += points) > bestScore) {
                bestScore = score;
                writeHigh = true;
            }
        }
        if (writeHigh || saveGame) {
            // Static method, so the save goes through the shared GameScreen3 instance; the
            // campaign record is written after every campaign level.
            GameScreen3.instance.saveState(1);
        }
    }

    private void showLevelInfo() {
        // URL and message are picked per language; without a URL the panel only offers the way
        // back.
        String url = GameScreen3.demoUrls[GameScreen3.langIndex];
        String message = GameScreen3.demoMessages[GameScreen3.langIndex];
        if (url != null) {
            if (demoLinkCommand == null)
                demoLinkCommand = createItem(32, GameScreen3.messages);
            pendingUrl = url;
            // The URL goes into pendingUrl and the panel into messagePanel, the two fields the
            // messagePanel branch of handleAction reads.
            messagePanel = createButtonPanel(message, demoLinkCommand, backToMainItem);
            setPanel(messagePanel);
            return;
        }
        setPanel(createButtonPanel(message, null, backToMainItem));
    }

    protected final void onResourcesLoaded() {
        // Splash images are dropped once loading finishes.
        splashImage = null;
        splashBorder = null;
    }

    /**
     * Called repeatedly; returns false while the splash sequence runs and true when it is done.
     * Each phase measures time from startTick, which is reset on every phase change.
     */
    protected final boolean tickLoader() {
        int time = GameScreen3.timeMillis() - startTick;
        switch (loaderPhase) {
            case 0: {
                loaderPhase = 1;
                // Both splash images come from one resource stream in sequence; a load failure is
                // ignored and leaves them null, and paintLoader then draws nothing.
                InputStream is = getClass().getResourceAsStream("/lm");
                try {
                    DataInputStream diw = new DataInputStream(is);
                    splashImage = GMIDlet.loadImage(diw, -1);
                    splashBorder = GMIDlet.loadImage(diw, -1);
                } catch (Exception ex) {
                } finally {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
                GameScreen3.repaintAndWait();
                startTick = GameScreen3.timeMillis();
                return false;
            }
            case 1:
                if (time > 4000) {
                    loaderPhase = 2;
                    startTick = GameScreen3.timeMillis();
                }
                return false;
            case 2:
                // frameCounter drives the progress bar width in paintLoader; it is full after 20
                // ticks.
                ++GameScreen3.frameCounter;
                GameScreen3.repaintAndWait();
                if (time > 4000)
                    return true;
                return false;
            default:
                return true;
        }
    }

    protected final void paintLoader() {
        // Nothing is drawn until the splash image has loaded.
        if (splashImage == null)
            return;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (loaderPhase) {
            case 1:
                if (splashImage != null && splashBorder != null) {
                    Graphics g2 = GMIDlet.graphics;
                    g2.setColor(255, 255, 255);
                    g2.setClip(0, 0, screenWidth, screenHeight);
                    g2.fillRect(0, 0, screenWidth, screenHeight);
                    // White screen, splash image centred, border image tiled along the top and
                    // bottom edges.
                    GMIDlet.graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    int size = splashBorder.getHeight();
                    Util.drawTiled(0, 0, screenWidth, size, splashBorder);
                    Util.drawTiled(0, screenHeight - size, screenWidth, size, splashBorder);
                    return;
                }
                break;
            case 2: {
                // progress bar
                int fullWidth = screenWidth * 80 / 100;
                // Bar area is 80% of screen width and fills by 1/20 per frameCounter step, capped
                // at full: a 240 px screen gives 192, and frameCounter 5 gives 48.
                int w = Math.min(fullWidth, fullWidth * GameScreen3.frameCounter / 20);
                int x = screenWidth / 2;
                int y = screenHeight - 4;
                int gradientWidth = fullWidth;
                int progressWidth = w;
                int barHeight = 4;
                int startY = y;
                int startX = x;
                g = GMIDlet.graphics;
                g.setClip(0, 0, screenWidth, screenHeight);

                int progX = startX - (gradientWidth + 2) / 2;
                // The 4-row bar starts 6 px above y, i.e. 10 px above the bottom edge, with a 1 px
                // black border drawn first around it.
                int progY = startY - 6;
                g.setColor(0);
                g.fillRect(progX - 1, progY - 1, gradientWidth + 2, barHeight + 2);
                // Each row is drawn in light color up to the progress width and in dark color for
                // the rest.
                for (int i = 0; i < barHeight; i++) {
                    if (progressWidth > 1) {
                        g.setColor(progressColorsLight[i]);
                        g.drawLine(progX, progY, progX + progressWidth - 1, progY);
                    }
                    if (progressWidth < gradientWidth) {
                        g.setColor(progressColorsDark[i]);
                        g.drawLine(progX + progressWidth, progY, progX + gradientWidth - 1, progY);
                    }
                    ++progY;
                }
                break;
            }
            default:
                break;
        }
    }

    // rethrows checked stream exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
