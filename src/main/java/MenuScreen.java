/*
 * Builds, draws and answers keys for the game's menu screens, plus a separate car-setup screen,
 * all driven by screenId. openScreen fills items from the string bank for the chosen screen, sets
 * the cursor to the given row and stores the screen id; paint then picks a layout from screenId
 * ranges, and handleKey moves the cursor or acts on the selected row. Most actions pair
 * game.setPendingCommand with setAction, or change level fields on the shared RaceCanvas before
 * starting a round. The car-setup path uses handleSelectionKey, drawCarSetup and loadSelections
 * over the selections array, and it needs rowPictures and rowIcons to be set before it runs.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    RaceCanvas game = null; // the main game canvas

    /**
     * Created on first use in drawCarSetup and drawn at (42, 22) there.
     */
    protected Sprite bannerSprite; // picture drawn on the setup screen
    
    /**
     * Frame 0 is drawn 10 pixels left of the selected item's text and frame 1 is drawn 2 pixels
     * right of it, on every list layout.
     */
    private Sprite iconSprite = null; // markers drawn beside the selected menu item
    /**
     * In each car-setup row, frame 1 is drawn at x 63 as the left arrow and frame 0 at x 118 as
     * the right arrow.
     */
    public Sprite arrowSprite = null; // selector arrows during tuning setup
    /**
     * Created on demand in paint for menu screens 0, 1, 2 and 4. Selecting on screen 1 releases it
     * and sets it to null, so the next paint loads it again.
     */
    protected Sprite headerIcon; // small icon drawn in the menu header

    // item icon positions for the car customisation screen
    // each row has one or more icons: x in iconX, y in iconY

    byte[][] iconX = {{49, 98}, {62}, {52, 101}, {47, 96}, {50}};
    /**
     * Indexed by cursorIndex in drawCarSetup, so there is one row per setup row (five) and each
     * iconY row must be as long as its iconX row.
     */
    byte[][] iconY = {{39, 39}, {30}, {36, 36}, {39, 39}, {32}};

    /**
     * On screens 7 to 10, entry 0 is the heading and the later entries are body lines. paint reads
     * items[cursorIndex], so the cursor must stay inside this array.
     */
    private String[] items = null; // current list of menu text items being displayed

    /**
     * Kept between 1 and 9 by openScreen for screen 12, and equal to the length of the level list.
     */
    int levelCount = 0; // number of entries in the level list

    /**
     * Drawn with frame number cursorIndex, and released when the setup screen starts the track.
     */
    protected Sprite rowPictures = null; // picture of the selected setup row
    
    /**
     * Frame 0 is used for setup row 0 and frame 1 for every other row.
     */
    protected Sprite rowIcons = null; // icons for each row type

    /**
     * Set to 5 on a change and counted down once per drawCarSetup, so the arrow is nudged for five
     * paints.
     */
    private int leftArrowTimer = 0; // frames remaining to show the left arrow highlighted
    private int rightArrowTimer = 0; // frames remaining to show the right arrow highlighted

    /**
     * Five labels, string ids 26 to 30, one for each setup row.
     */
    private String[] rowLabels = null; // display labels for each item row in car setup

    /**
     * Each entry stays between 0 and optionCounts[row] - 1, because the key handler wraps at both
     * ends. Screen 3's restart reads these entries to index the car's tuning tables.
     */
    public int[] selections = new int[5]; // current selection index for each of the 5 setup rows

    /**
     * rowValues[row][selections[row]] is the text shown for a row. The constructor loads 3, 2, 3,
     * 2 and 2 strings, matching optionCounts.
     */
    public String[][] rowValues = new String[5][]; // array of display strings for each row

    /**
     * Each count must equal the length of the matching rowValues row, or drawCarSetup would index
     * past the end.
     */
    private int[] optionCounts = {3, 2, 3, 2, 2}; // number of options in each of the 5 setup rows

    /**
     * On list screens this is the highlighted row. On screens 7 to 11 it is the scroll offset: the
     * first body line or the first record shown.
     */
    public int cursorIndex = 0; // currently selected menu item index
    public int screenId = 0; // current screen constant - drives paint() and key handling

    // string bank ids of the text shown on each screen

    int[] stringIds = {0, 6, 25, 9, 18, 12, 16, 24};
    
    // number of strings read for each screen
    
    int[] stringCounts = {6, 3, 1, 3, 3, 4, 2, 1}; 

    /**
     * Changing the code to 0 also clears game.timeTrialMode.
     */
    public int actionCode = 0; // action code set by setAction

    public int actionArg = 0; // argument passed with the action code

    /**
     * Any exception while loading is swallowed, so a failed load leaves the later fields at their
     * defaults (null for the sprites and strings).
     */
    public MenuScreen(RaceCanvas game) {

        try {
            
            this.game = game;
            this.arrowSprite = new Sprite(2, 8, 9);
            this.iconSprite = new Sprite(20, 8, 9);
            this.rowLabels = RaceCanvas.strings.getStrings(26, 5);
            // The value strings come from consecutive ids: 31-33, 34-35, 36-38, 39-40 and 41-42.
            // Their counts match optionCounts.
            this.rowValues[0] = RaceCanvas.strings.getStrings(31, 3);
            this.rowValues[1] = RaceCanvas.strings.getStrings(34, 2);
            this.rowValues[2] = RaceCanvas.strings.getStrings(36, 3);
            this.rowValues[3] = RaceCanvas.strings.getStrings(39, 2);
            this.rowValues[4] = RaceCanvas.strings.getStrings(41, 2);
            
        } catch (Exception e) {
        }

    }

    /**
     * Records an action and its argument. handleKey calls this together with
     * game.setPendingCommand(0, n), passing the same screen number n to both.
     */
    public final void setAction(int code, int arg) {
        
        this.actionCode = code;
        
        if (code == 0) {
            this.game.timeTrialMode = false;
        }

        this.actionArg = arg;
        
    }

    /**
     * Loads the text for the given screen, then sets cursorIndex to row, game.state to 0 and
     * screenId to screen. Screen 12 builds a level list, other screens of 11 or more get ten empty
     * slots, 7 to 10 get wrapped text, 5 and 6 get formatted strings, and the rest use stringIds
     * and stringCounts. row must be a valid index into the new items, because paint reads
     * items[cursorIndex].
     */
    public final void openScreen(int screen, int row) {

        // list items based on selected screen

        if (screen >= 11) {
            
            if (screen == 12) {

                // The unlocked level is clamped to 1..9 entries. For example, unlockedLevel 0
                // gives one entry (string 76), and unlockedLevel 4 gives string 76 followed by
                // string 52 with " 1", " 2" and " 3".
                this.levelCount = this.game.unlockedLevel;
                
                if (this.levelCount == 0) {
                    this.levelCount = 1;
                }

                if (this.levelCount > 9) {
                    this.levelCount = 9;
                }

                if (this.levelCount > 0) {

                    if (this.levelCount == 1) {
                        this.items = new String[1];
                    } else {
                        this.items = new String[this.levelCount];
                    }

                    this.items[0] = RaceCanvas.strings.getString(76);
                    int last = this.levelCount - 1;

                    for (int slot = 1; slot <= last; ++slot) {
                        
                        this.items[slot] = RaceCanvas.strings.getString(52) + " " + slot;
                        
                    }

                }

            } else {
                // Screen 11 draws records from the game rather than from these slots. Its
                // ten-entry length still bounds the down key there.
                this.items = new String[10];
            }

        } else if (screen == 7) {

            // Asks for garbage collection before and after building the wrapped text.
            System.gc();

            // String 24 is formatted with the MIDlet-Version application property and wrapped to
            // 118 pixels in the small font, giving one string per line.
            this.items = RaceCanvas.strings.wrapFormattedText(24, new String[]{RallyMidlet.instance.getAppProperty("MIDlet-Version")},
                            RaceCanvas.smallFont, 118);

            System.gc();

        } else {

            if (screen != 5 && screen != 6) {
            
                if (screen == 8) {
                    // Screens 8, 9 and 10 show string 21, 22 and 23, wrapped to 118 pixels.
                    // drawScrollList then uses the first line as the heading.
                    this.items = RaceCanvas.strings.wrapText(21, RaceCanvas.smallFont, 118);
                } else if (screen == 9) {
                    this.items = RaceCanvas.strings.wrapText(22, RaceCanvas.smallFont, 118);
                } else if (screen == 10) {
                    this.items = RaceCanvas.strings.wrapText(23, RaceCanvas.smallFont, 118);
                } else {
                    // For example, screen 0 reads six strings from id 0, matching the six select
                    // cases in handleKey. Screen 3 reads three from id 9, and screen 4 reads three
                    // from id 18.
                    this.items = RaceCanvas.strings.getStrings(this.stringIds[screen], this.stringCounts[screen]);
                }

            } else {

                // Screens 5 and 6 read 4 and 2 strings from ids 12 and 16. Each is formatted with
                // one argument: string 76 when the level is 0, otherwise string 52.
                this.items = RaceCanvas.strings.getFormattedStrings(this.stringIds[screen], this.stringCounts[screen],
                        new String[]{this.game.level == 0 ? RaceCanvas.strings.getString(76) : RaceCanvas.strings.getString(52)});
                
            }

        // the second entry only shows when there is a save
            
            if (screen == 1 && !this.game.hasSave) {
                // Keeps entries 0 and 2 only, so the list has two rows. Selection on screen 1
                // shifts its later row checks by one to match.
                this.items = new String[]{this.items[0], this.items[2]};
            }

        }

        this.cursorIndex = row;
        this.game.state = 0;
        this.screenId = screen;
        
    }

    /**
     * Keys -1/50 move up and -2/56 move down. Keys -4/54 and -3/52 toggle music on screen 2 row 0,
     * and 53 selects the current row. Ordinary lists wrap at both ends; screens 7 to 11 scroll and
     * stop at their limits instead.
     */
    public final void handleKey(int key) {
        
        switch (key) {

        case -1:
        case 50:
            if (this.cursorIndex > 0) {
                --this.cursorIndex;
                return;
            }

            // Only list screens wrap from the top row to the last. Scrolling screens 7 to 11 stay
            // at 0.
            if (this.screenId < 7 || this.screenId > 11) {
                this.cursorIndex = this.items.length - 1;
            }

            return;

        case -4:
        case 54:
            if (this.screenId == 2 && this.cursorIndex == 0) {
                // Flips the music option, starts or stops the music to match, and saves through
                // persist(false, true). The left key and select on this row do the same.
                RaceCanvas.options[0] = !RaceCanvas.options[0];

                if (RaceCanvas.options[0]) {
                    this.game.startMusic();
                } else {
                    this.game.stopMusic();
                }

                this.game.persist(false, true);
            }
            break;

         case -2:
         case 56:
             if (this.cursorIndex < this.items.length - 1) {

			if (this.screenId >= 7 && this.screenId <= 10 && this.cursorIndex >= this.items.length - 1 - 98/(RaceCanvas.smallFont.getHeight() + 4))
			    return;

			// Four records are shown at a time, so the offset stops at recordCount - 4.
			if (this.screenId == 11 && this.cursorIndex >= this.game.recordCount - 4)
			    return;

			++this.cursorIndex;
			return;

                }

                // At the bottom, scrolling screens stay put, while other lists wrap back to row 0.
                if (this.screenId >= 7 && this.screenId <= 11) {
                    break;
                }

                this.cursorIndex = 0;
                return;

         case -3:
         case 52:
             if (this.screenId == 2 && this.cursorIndex == 0) {
                    RaceCanvas.options[0] = !RaceCanvas.options[0];

                    if (RaceCanvas.options[0]) {
                        this.game.startMusic();
                    } else {
                        this.game.stopMusic();
                    }

                    this.game.persist(false, true);
                }
                break;

            case 53:
                if (this.screenId == 0) {
                    // Rows 0 to 4 open screens 1, 2, 4, 7 and 11 through a command and a matching
                    // action. Row 5 only sends command 23 with argument -1.
                    switch (this.cursorIndex) {

                        case 0:
                            this.game.setPendingCommand(0, 1);
                            this.setAction(1, 0);
                            break;

                        case 1:
                            this.game.setPendingCommand(0, 2);
                            this.setAction(2, 0);
                            break;

                        case 2:
                            this.game.setPendingCommand(0, 4);
                            this.setAction(4, 0);
                            break;

                        case 3:
                            this.game.setPendingCommand(0, 7);
                            this.setAction(7, 0);
                            break;

                        case 4:
                            this.game.setPendingCommand(0, 11);
                            this.setAction(11, 0);
                            break;

                        case 5:
                            this.game.setPendingCommand(23, -1);
                    }

                    return;

                } else if (this.screenId == 1) {

                    if (this.headerIcon != null) {
                        this.headerIcon.release();
                        this.headerIcon = null;
                    }

                    int offset = 0;

                    if (!this.game.hasSave) {
                        offset = 1;
                    }

                    if (this.cursorIndex == 0) {
                        this.game.newCareer();
                        this.game.setPendingCommand(22, -1);
                        return;
                    }

                    if (this.cursorIndex == 1 - offset) {

                        // Saves through persist(true, false), then moves on by one. For example,
                        // level 2 subLevel 0 becomes subLevel 1; level 2 subLevel 1 becomes level
                        // 3 subLevel 0, which is generated; level 0 always moves to level 1.
                        this.game.persist(true, false);

                        if (this.game.subLevel == 0 && this.game.level != 0) {
                            ++this.game.subLevel;
                        } else {
                            this.game.subLevel = 0;
                            ++this.game.level;
                            this.game.generateLevel(this.game.level);
                        }

                        this.game.setPendingCommand(22, -1);
                        return;

                    }

                    if (this.cursorIndex == 2 - offset) {
                        // The flag is set before the level list opens, and loadSelections later
                        // reads it to fix setup rows 1 and 3.
                        this.game.timeTrialMode = true;
                        this.game.setPendingCommand(0, 12);
                        this.setAction(12, 0);
                        return;
                    }

                    if (this.cursorIndex == 3 - offset) {
                        this.game.setPendingCommand(0, 13);
                        this.setAction(13, 0);
                        return;
                    }

                } else if (this.screenId == 2) {

                    if (this.cursorIndex == 0) {

                        RaceCanvas.options[0] = !RaceCanvas.options[0];

                        if (RaceCanvas.options[0]) {
                            this.game.startMusic();
                        } else {
                            this.game.stopMusic();
                        }

                        this.game.persist(false, true);
                        return;

                    }

                } else if (this.screenId == 3) {
                    // Row 0 puts game.state back to RaceCanvas.lastState, row 1 restarts the
                    // current round, and row 2 quits to screen 0 with music.
                    switch (this.cursorIndex) {

                        case 0:
                            this.game.state = RaceCanvas.lastState;
                            break;

                        case 1:
                            this.game.car.reset();
                            // The door's tile coordinates are multiplied by 16 (<< 4) to get
                            // pixels, with 8 pixels added on x, and then converted to world units.
                            this.game.car.position = FixedMath.makeVector(this.game.car.pixelsToWorld((RaceCanvas.game.doorX << 4) + 8),
                                    this.game.car.pixelsToWorld((RaceCanvas.game.doorY << 4)));
                            this.game.car.setAngle(205887);
                            this.game.car.setPosition(this.game.car.position);
                            // Each setup row indexes a car table: row 0 is the tyre setting, row 1
                            // picks both steer limit and turn rate, row 2 the engine, row 3 the
                            // damping and row 4 the gear table with its top speed. The tables must
                            // hold at least optionCounts entries.
                            this.game.car.tyreSetting = this.selections[0];
                            this.game.car.maxSteer = this.game.car.steerLimits[this.selections[1]];
                            this.game.car.steerSpeed = this.game.car.turnRates[this.selections[1]];
                            this.game.car.engineSetting = this.selections[2];
                            this.game.car.dampFactor = this.game.car.dampTable[this.selections[3]];
                            if (this.selections[4] == 0) {
                                this.game.car.gearTable = this.game.car.gearSpeedsA;
                                this.game.car.maxSpeed = 268697;
                            } else {
                                this.game.car.gearTable = this.game.car.gearSpeedsB;
                                this.game.car.maxSpeed = 281804;
                            }

                            // Lap counters and all five lap differences are cleared so the
                            // restarted round starts from zero.
                            RaceCanvas.currentLap = 0;
                            RaceCanvas.lapResult = 0;

                            for (int i = 0; i < 5; ++i) {
                                this.game.lapDiffs[i] = 0L;
                            }

                            this.game.car.finished = false;
                            this.game.car.speed = 0;
                            this.game.displayedSpeed = 0;
                            // Sets the drive direction along negative y, then finds a point 64
                            // pixels ahead of the car along that direction.
                            this.game.car.driveDirection = FixedMath.makeVector(0, -65536);
                            int[] ahead = FixedMath.addVector(this.game.car.position, FixedMath.scaleVector(this.game.car.driveDirection, this.game.car.pixelsToWorld(64)));
                            int aheadX = this.game.car.worldToPixels(ahead[0]);
                            int aheadY = this.game.car.worldToPixels(ahead[1]);
                            int halfScreenWidth = this.game.getWidth() >> 1;
                            int halfScreenHeight = this.game.getHeight() >> 1;
                            // Centres the view on that point in 16-pixel tile units. For example,
                            // on a 128x128 screen a point at (400, 300) gives centerOn(21, 14),
                            // because 236 / 16 rounds down to 14.
                            RaceCanvas.game.centerOn((aheadX - halfScreenWidth) / 16, (aheadY - halfScreenHeight) / 16);

                            for (int step = 0; step < 16; ++step) {
                                this.game.scrollCamera();
                            }

                            this.game.prepareRound();
                            break;

                        case 2:
                            this.game.timeTrialMode = false;
                            this.game.releaseResources();
                            this.game.setPendingCommand(0, 0);
                            this.setAction(0, 0);
                            this.game.startMusic();
                        }

                    return;

                } else if (this.screenId == 4) {

                    // The three rows open the wrapped-text screens 8, 9 and 10.
                    switch (this.cursorIndex) {

                        case 0:
                            this.game.setPendingCommand(0, 8);
                            this.setAction(8, 0);
                            break;

                        case 1:
                            this.game.setPendingCommand(0, 9);
                            this.setAction(9, 0);
                            break;

                        case 2:
                            this.game.setPendingCommand(0, 10);
                            this.setAction(10, 0);
                    }

                    return;
                    
                } else if (this.screenId == 5) {
                    
                    switch (this.cursorIndex) {
                    
                        case 0:
                            // Levels go no higher than 8. For example, level 7 advances to a
                            // generated level 8, while level 8 sends command 20 instead.
                            if (this.game.level < 8) {
                                ++this.game.level;
                                this.game.subLevel = 0;
                                this.game.generateLevel(this.game.level);
                                this.game.setPendingCommand(22, -1);
                            } else {
                                this.game.setPendingCommand(20, -1);
                            }
                            break;
                            
                            // Retry replays the level from subLevel 0 after subtractLevelTimes,
                            // without generating a new level.
                            case 1:
                                this.game.subLevel = 0;
                                this.game.subtractLevelTimes();
                                this.game.prepareRound();
                                this.game.setPendingCommand(22, -1);
                                break;
                                
                            case 2:
                                this.game.newCareer();
                                this.game.setPendingCommand(22, -1);
                                break;
                                
                            case 3:
                                this.game.setPendingCommand(0, 0);
                                this.setAction(0, 0);
                    }

                    return;
                    
                } else if (this.screenId == 12) {
                    
                    if (this.levelCount > 0) {
                        // Entry index equals level number (see the labels built in openScreen).
                        // The list is then dropped and collection is requested.
                        this.game.level = (byte) this.cursorIndex;
                        this.game.subLevel = 0;
                        this.game.setPendingCommand(22, -1);
                        this.items = null;
                        System.gc();
                        return;
                    }

                } else if (this.screenId == 6) {

                    switch (this.cursorIndex) {

                        case 0:
                            this.game.subLevel = 0;
                            this.game.setPendingCommand(22, -1);
                            break;

                        case 1:
                            this.game.setPendingCommand(0, 12);
                            this.setAction(12, 0);
                            // After opening the level list, the cursor is placed on the current
                            // level.
                            this.cursorIndex = this.game.level;
                    }

                    return;

                } else if (this.screenId == 13) {

                    // Row 0 is level 0. Later rows come in pairs per level, and cursorIndex is
                    // decremented in place. For example, cursor 4 becomes 3, giving level 2 and
                    // subLevel 1; cursor 1 gives level 1 and subLevel 0. Only subLevel 0 generates
                    // the level.
                    if (this.cursorIndex == 0) {
                        this.game.level = 0;
                        this.game.subLevel = 0;
                    } else {
                        --this.cursorIndex;
                        this.game.level = (byte) (this.cursorIndex / 2 + 1);
                        this.game.subLevel = (byte) (this.cursorIndex % 2);
                    }

                    if (this.game.subLevel == 0) {
                        this.game.generateLevel(this.game.level);
                    }

                    this.game.setPendingCommand(22, -1);
                    return;
                }

        default:
        }
    }

    /**
     * Keys -4/54 and -3/52 step the value of the highlighted row and wrap, up and down keys move
     * among the five rows with wrap, and 53 frees the setup sprites and starts the track.
     */
    public final void handleSelectionKey(int key) {
        switch (key) {
            case -4:
            case 54:
                // For example, row 1 has 2 options, so value 1 wraps to 0; row 0 at value 1
                // becomes 2.
                if (this.selections[this.cursorIndex] >= this.optionCounts[this.cursorIndex] - 1)
                    this.selections[this.cursorIndex] = 0;
                else
                    this.selections[this.cursorIndex] += 1;

                this.rightArrowTimer = 5;
                break;

            case -1:
            case 50:
                if (this.cursorIndex > 0)
                    this.cursorIndex -= 1;
                else this.cursorIndex = 4;
                break;

            case -3:
            case 52:
                // Stepping below 0 wraps to the last option. For example, row 2 at 0 becomes 2.
                if (this.selections[this.cursorIndex] <= 0) this.selections[this.cursorIndex] = this.optionCounts[this.cursorIndex] - 1;
                else {selections[cursorIndex]--;}

                this.leftArrowTimer = 5;

            // The left-key case falls through to here, so it ends with the same break.
            default:
                break;

            case -2:
            case 56:
                
                if (this.cursorIndex < 4) {
                    this.cursorIndex++;
                } else {
                    this.cursorIndex = 0;
                }

                break;

            case 53:
                // Both setup sprites are released before the track starts, so they must be
                // non-null whenever this key arrives.
                this.rowPictures.release();
                this.rowIcons.release();
                System.gc();
                this.game.startTrack();
        }

    }

    public final void paint(Graphics graphics) {
        // Screens 0 to 4 are menus over the backdrop, except 3, which overlays the track. Screens
        // 5 and 6 show results, 7 to 10 scroll text, 11 shows records, and higher ids show a list
        // from the top.
        if (this.screenId < 5) {
            if (this.screenId == 3) {

                RaceCanvas.game.drawWrapped(graphics);
                this.game.car.paint(graphics);
                this.game.drawHud(graphics);

                // The minimap is centred on the middle of the car sprite, converted to 16-pixel
                // tiles.
                RaceCanvas.game.drawMinimap(graphics,
                        (this.game.car.screenX + (this.game.car.carSprite.frameWidth >> 1)) / 16,
                        (this.game.car.screenY + (this.game.car.carSprite.frameHeight >> 1)) / 16);

                RaceCanvas.drawTitle(graphics, RaceCanvas.strings.getString(75),
                        64, 40, 16777215, 17);

                int i = 0;
                while (i < this.items.length) {
                    RaceCanvas.drawTitle(graphics, this.items[i], 64, 55 + 11 * i,
                            16777215, 17);
                    i++;
                }

                // For example, a selected text 40 pixels wide gives halfWidth 20, so the markers
                // sit at x 34 and x 86.
                int halfWidth = RaceCanvas.smallFont
                        .stringWidth(this.items[this.cursorIndex]) >> 1;

                this.iconSprite.drawFrame(graphics, 64 - halfWidth - 10, 55 + 11
                        * this.cursorIndex, 0);
                this.iconSprite.drawFrame(graphics, 64 + halfWidth + 2, 55 + 11
                        * this.cursorIndex, 1);

                // Fills a black strip from y 114 to 127, then draws the two soft-key labels at its
                // bottom-left and bottom-right corners.
                graphics.setColor(0);
                graphics.fillRect(0, 114, 128, 14);
                graphics.setColor(16777215);
                graphics.drawString(RaceCanvas.strings.getString(59), 2, 126, 36);
                graphics.drawString(RaceCanvas.strings.getString(9), 126, 126, 40);

            } else {
                this.game.drawBackdrop(graphics, false);
                graphics.setColor(12582912);
                graphics.fillRect(0, 0, 128, 18);
                // Recreated here whenever screen 1's selection has released it.
                if (this.headerIcon == null)
                    this.headerIcon = new Sprite((byte) 4);
                this.headerIcon.draw(graphics, 24, 5);

                // footer text varies by screen
                this.game.drawFooter(
                        graphics,
                        RaceCanvas.strings.getString(59),
                        this.screenId == 0 ? RaceCanvas.strings.getString(63)
                                : RaceCanvas.strings.getString(60),
                        16777215);

                int i = 0;
                while (i < this.items.length) {
                    RaceCanvas.drawTitle(graphics, this.items[i], 64, 45 + i * 11,
                            16777215, 17);
                    i++;
                }

                this.game.needRepaint = false;
                int textWidth;
                // On screen 2, string 25 is the only entry and is centred at x 64. The on/off text
                // (string 100 or 101) is placed at 64 plus half that entry's width.
                if (this.screenId == 2) {
                    textWidth = RaceCanvas.smallFont.stringWidth(RaceCanvas.strings
                            .getString(25));
                    RaceCanvas.drawTitle(graphics, RaceCanvas.options[0] ? RaceCanvas.strings
                            .getString(100)
                            : RaceCanvas.strings.getString(101),
                            64 + (textWidth >> 1), 45, 16777215, 24);
                }

                textWidth = RaceCanvas.smallFont
                        .stringWidth(this.items[this.cursorIndex]);
                this.iconSprite.drawFrame(graphics, 64 - (textWidth >> 1) - 10, 45
                        + this.cursorIndex * 11, 0);
                this.iconSprite.drawFrame(graphics, 64 + (textWidth >> 1) + 2, 45
                        + this.cursorIndex * 11, 1);

            }
        } else if (this.screenId < 7) {
            // Screens 5 and 6 show string 49 and the game's time text as a title.
            this.game.drawBackdrop(graphics, true);
            this.game.drawFooter(graphics, RaceCanvas.strings.getString(59),
                    RaceCanvas.strings.getString(63), 12582912);
            RaceCanvas.drawTitle(graphics, (new StringBuffer()).append(
                    RaceCanvas.strings.getString(49)).append(" ").toString()
                    + this.game.timeText, 6, 7, 0, 20);

            if (this.screenId == 5) {
                String suffix = null;
                StringBuffer buffer = new StringBuffer();
                String label = RaceCanvas.strings.getString(53);
                // Positions 1, 2 and 3 get " st", " nd" and " rd"; every other position gets "
                // th". For example, position 2 becomes "<label> 2 nd".
                suffix = this.game.position != 1 ? (this.game.position != 2 ? (this.game.position != 3 ? " th"
                        : " rd")
                        : " nd")
                        : " st";
                String line = buffer.append(label).append(" ").append(this.game.position)
                        .append(suffix).toString();
                RaceCanvas.drawTitle(graphics, line, 6, 17, 0, 20);
            }

            graphics.setFont(RaceCanvas.smallFont);
            graphics.setColor(0);

            int i = 0;
            while (i < this.items.length) {
                RaceCanvas.drawTitle(graphics, this.items[i], 64, 55 + i * 11, 0, 17);
                i++;
            }

            this.game.needRepaint = false;
            int textWidth = RaceCanvas.smallFont.stringWidth(this.items[this.cursorIndex]);
            this.iconSprite.drawFrame(graphics, 64 - (textWidth >> 1) - 10, 55
                    + this.cursorIndex * 11, 0);
            this.iconSprite.drawFrame(graphics, 64 + (textWidth >> 1) + 2, 55
                    + this.cursorIndex * 11, 1);
            
        } else if (this.screenId < 11) {
            // Screens 7 to 10 draw a header bar and a footer, then hand the text layout to
            // drawScrollList.
            this.game.drawBackdrop(graphics, true);
            graphics.setColor(7039851);
            graphics.fillRect(0, 0, 128, 18);
            this.game.drawFooter(graphics, "", RaceCanvas.strings
                    .getString(60), 12582912);

            this.game.needRepaint = false;

            drawScrollList(graphics);

        } else if (this.screenId == 11) {
            // The background, headings and panel are redrawn only while needRepaint is set. The
            // record rows below are redrawn on every paint.
            if (this.game.needRepaint) {
                this.game.drawBackdrop(graphics, true);
                graphics.setColor(7039851);
                graphics.fillRect(0, 0, 128, 18);
                this.game.drawPanel(graphics);

                this.game.drawFooter(graphics, "", RaceCanvas.strings
                        .getString(60), 12582912);
                RaceCanvas.drawTitle(graphics, RaceCanvas.strings.getString(77), 6, 5, 16777215, 20);

                graphics.setFont(RaceCanvas.smallFont);
                graphics.setColor(0);
                graphics.drawString(
                        RaceCanvas.strings.getString(47),
                        9,
                        21 + (this.game.rowHeight >> 1)
                                + 2, 68);
                graphics.drawString(
                        RaceCanvas.strings.getString(50),
                        119,
                        21 + (this.game.rowHeight >> 1)
                                + 2, 72);

                this.game.needRepaint = false;

            }
            
            graphics.setFont(RaceCanvas.smallFont);
            graphics.setColor(0);

            // Draws at most four records starting at the scroll offset. For example, 10 records
            // with cursor 6 shows records 6 to 9.
            for (int record = this.cursorIndex; record < this.cursorIndex
                    + Math.min(4, this.game.recordCount); record++) {

                /**
                 * The row of the newly set record gets a highlight bar while recordsChanged is
                 * set.
                 */
                if (this.game.recordsChanged
                        && record == this.game.newRecordIndex) {
                    graphics.setColor(12307694);
                    graphics
                            .fillRect(6, 21 + this.game.rowHeight + (record - this.cursorIndex)
                                    * this.game.lineHeight, 118,
                                    this.game.lineHeight - 1);
                }

                graphics.setColor(0);

                /**
                 * Ranks are shown 1-based before the name, on the same baseline as the time drawn
                 * at the right edge.
                 */
                graphics.drawString(
                        (new StringBuffer()).append("").append(record + 1).append(". ").append(
                                this.game.recordNames[record]).toString(),
                        9,
                        21 + this.game.rowHeight + (this.game.lineHeight >> 1) + 1
                                + this.game.lineHeight * (record - this.cursorIndex), 68);

                graphics.drawString(
                        this.game.formatTime(this.game.recordTimes[record]),
                        120,
                        21 + this.game.rowHeight + (this.game.lineHeight >> 1) + 1
                                + this.game.lineHeight * (record - this.cursorIndex), 72);

            }

            // The arrow limit recordCount - 4 matches the down-key stop in handleKey.
            this.game.drawScrollArrows(graphics, this.cursorIndex,
                    this.game.recordCount - 4);
            
        } else {
            
            // Screen 12, 13 and any other higher id draw their list from y 5 with the same
            // markers.
            this.game.drawBackdrop(graphics, true);
            this.game.drawFooter(graphics, RaceCanvas.strings.getString(59),
                    RaceCanvas.strings.getString(60), 12582912);

            int i = 0;
            while (i < this.items.length) {
                RaceCanvas.drawTitle(graphics, this.items[i], 64, 5 + 11 * i, 0, 17);
                i++;
            }

            this.game.needRepaint = false;

            int textWidth = RaceCanvas.smallFont
                    .stringWidth(this.items[this.cursorIndex]);
            this.iconSprite.drawFrame(graphics, 64 - (textWidth >> 1) - 10, 5
                    + this.cursorIndex * 11, 0);
            this.iconSprite.drawFrame(graphics, 64 + (textWidth >> 1) + 2, 5
                    + this.cursorIndex * 11, 1);

        }
    }

    public final void drawScrollList(Graphics graphics) {
        int lineHeight = RaceCanvas.smallFont.getHeight() + 4;
        int totalHeight = 20 + (this.items.length - 1) * lineHeight;
        int lineCount;
        int lineIndex;
        int y;
        if (totalHeight > 108) {
            y = 20;
            lineIndex = this.cursorIndex + 1;
            lineCount = 98 / lineHeight;
            // The scroll limit (items minus heading minus page size) matches the down-key stop in
            // handleKey.
            this.game.drawScrollArrows(graphics, this.cursorIndex, this.items.length
                    - 1 - lineCount);
        } else {
            lineIndex = 1;
            // Subtraction binds tighter than the shift, so this computes (98 - totalHeight) / 2 +
            // 20.
            y = (98 - totalHeight >> 1) + 20;
            lineCount = this.items.length - 1;
        }

        // the first item is the heading, the rest are the body lines
        RaceCanvas.drawTitle(graphics, this.items[0], 5, 5, 16777215, 20);

        graphics.setColor(0);
        int drawn = 0;

        while (drawn < lineCount) {

            graphics.drawString(this.items[lineIndex], 5, y, 20);

            y += lineHeight;
            lineIndex++;
            drawn++;
        }
    }

    /**
     * Draws the car-setup screen. The selected row is shown inverted, along with its picture and
     * its icons from iconX and iconY. Row 0 uses icon frame 0 and the other rows use
     * frame 1.
     */
    public final void drawCarSetup(Graphics graphics) {
        this.game.drawBackdrop(graphics, true);
        if (this.bannerSprite == null) {
            this.bannerSprite = new Sprite((byte) 6);
        }
        this.bannerSprite.draw(graphics, 42, 22);
        graphics.setColor(7039851);
        graphics.fillRect(0, 0, 128, 18);
        RaceCanvas.drawTitle(graphics, RaceCanvas.strings.getString(62), 4, 5,
                16777215, 20);
        this.game.drawFooter(graphics, RaceCanvas.strings.getString(61),
                RaceCanvas.strings.getString(60), 12582912);
        this.game.needRepaint = false;

        graphics.setColor(0);
        // A black 11-pixel bar marks the selected row, and that row's text is then drawn in white.
        graphics.fillRect(0, 56 + this.cursorIndex * 11, 128, 11);
        this.rowPictures.drawFrame(graphics, 4, 21, this.cursorIndex);

        int icon = 0;
        while (icon < this.iconX[this.cursorIndex].length) {
            this.rowIcons.drawFrame(graphics, this.iconX[this.cursorIndex][icon],
                    this.iconY[this.cursorIndex][icon],
                    this.cursorIndex == 0 ? 0 : 1);
            icon++;
        }

        graphics.setFont(RaceCanvas.smallFont);

        for (int row = 0; row < 5; row++) {

            if (row != this.cursorIndex) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(this.rowLabels[row], 5, 57 + row * 11 - 3, 20);
            // Labels are left-aligned at x 5, and values are centred at x 94 between the arrows.
            graphics.drawString(this.rowValues[row][this.selections[row]], 94, 57 + row
                    * 11 - 3, 17);
            // While a timer is positive, the selected row's arrow moves one pixel outward. For
            // example, after a right press the right arrow is drawn at x 119 for five paints, then
            // back at 118.
            int leftShift = 0;
            if (row == this.cursorIndex && this.leftArrowTimer > 0) {
                this.leftArrowTimer--;
                leftShift = -1;
            }
            this.arrowSprite.drawFrame(graphics, 63 + leftShift, 57 + row * 11, 1);
            int rightShift = 0;
            if (row == this.cursorIndex && this.rightArrowTimer > 0) {
                this.rightArrowTimer--;
                rightShift = 1;
            }
            this.arrowSprite.drawFrame(graphics, 118 + rightShift, 57 + row * 11, 0);
        }
    }

    /**
     * Only the first of the three levelOptions entries for the level is read. It sets row 0
     * directly and row 2 as 2 minus it, so 0 gives rows 0 and 2 the values 0 and 2. The value must
     * be 0..2 to stay within those rows' options. Time trial forces rows 1 and 3 to 1 and 0, and
     * any other row keeps its previous value.
     */
    public final void loadSelections() {

        selections[0] = this.game.levelOptions[this.game.level * 3];
        selections[2] = 2 - this.game.levelOptions[this.game.level * 3];
        
        if (this.game.timeTrialMode) {

            this.selections[1] = 1;
            this.selections[3] = 0;
            
        }

    }
}
