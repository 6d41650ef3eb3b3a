/*
 * Drives one of several board animations: setPhase chooses one, update advances it one frame at a
 * time, and paint draws it. setPhase clears the shared flags and gives every tile a start
 * position, a delay in frames, and a step or path toward its target. update counts those delays
 * down and moves each tile whose delay has expired. It sets finished once the phase's exit
 * condition holds. checkFinished reports completion and moves the frame rate from the 50 set by
 * setPhase to 120. setPhase must run before update or paint, and placeSprites must run before
 * phase 11.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoardScene {
   private GameScreen game;
   private MahjongBoard level;
   /**
    * Set by update once the current phase's exit condition holds; checkFinished reports it only
    * while stopped is false.
    */
   private boolean finished;
   /**
    * Makes update return false at once; only setPhase clears it.
    */
   private boolean stopped;
   /**
    * Lets phase 1 tell its first update from later ones.
    */
   private boolean pending;
   private int phase;
   /**
    * Next value of the second layout index whose tiles phase 2 halts; it runs from minColumn up
    * past maxColumn.
    */
   private int column;
   /**
    * Smallest and largest second layout index that hold a tile, found by buildGrid.
    */
   private int minColumn;
   private int maxColumn;
   /**
    * Step of the phase 11 sequence: 0 while the sprites move, 1 while they tick until both are
    * inactive, 4 when done.
    */
   private byte subPhase;
   private Tile leftSprite;
   private Tile rightSprite;
   /**
    * Frame counter for phase 2, which halts a column only when the counter passes 1, so on every
    * third update.
    */
   private int idleTicks = 0;
   /**
    * Per-frame x and y offsets for phase 7, indexed by how many frames a tile's delay has gone
    * past zero.
    */
   private int[] xSteps;
   private int[] ySteps;

   /**
    * Binds to the shared GameScreen instance and its board, so that instance must exist before
    * construction.
    */
   public BoardScene() {
      this.game = GameScreen.instance;
      this.level = this.game.board;
   }

   /**
    * Clears every flag and counter, sets the frame rate to 50 and prepares the tiles for phase n.
    */
   protected final void setPhase(int n) {
      GameCanvas.setFrameRate(50);
      this.finished = false;
      this.stopped = false;
      this.pending = false;
      this.subPhase = 0;
      this.phase = n;
      this.idleTicks = 0;
      switch (n) {
         case 1:
            return;
         case 2:
            this.buildGrid();
            return;
         case 3:
            this.initDirections();
            return;
         case 4:
         case 5:
            for(int ix = this.level.getTiles().length - 1; ix >= 0; --ix) {
               Tile tile = this.level.getTiles()[ix];
               if (this.phase == 4) {
                  // Each layer adds 20 frames, so lower layers start first; within a layer, higher
                  // index values start sooner. Example: layer 1, rowCount 8, index 3, cellY 2
                  // gives 20 + 5 + 2 = 27.
                  tile.delay = (tile.layer << 1) * 10 + (this.game.rowCount - tile.index) + tile.cellY;
                  // The same offset is added to x and y, so tiles start down and to the right by
                  // the screen height less the board's vertical offset.
                  int off = GameCanvas.canvasHeight - this.game.offsetY;
                  tile.setCurrent(off + tile.homeX, off + tile.homeY - 12);
                  tile.setHome(tile.homeX, tile.homeY - 12);
               } else if (this.phase == 5) {
                  // Same layering as phase 4, but low index values start first and tiles start up
                  // and to the left.
                  tile.delay = (tile.layer << 1) * 10 + tile.index + tile.cellY;
                  int off = GameCanvas.canvasHeight - this.game.offsetY;
                  tile.setCurrent(tile.homeX - off, tile.homeY - off - 12);
                  tile.setHome(tile.homeX, tile.homeY - 12);
               }

               // Steps are 8 pixels per frame on each axis, signed to head from the start point
               // toward the target; moveSprites stops each axis at its target.
               tile.stepX = 8 * (tile.startX > tile.targetX ? -1 : 1);
               tile.stepY = 8 * (tile.startY > tile.targetY ? -1 : 1);
            }

            return;
         case 6:
            for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
               Tile tile;
               // cellY in blocks of two picks the side: rows 0 and 1 of each block enter from the
               // right, rows 2 and 3 from the left and 12 pixels higher.
               if ((tile = this.level.getTiles()[i]).cellY % 4 < 2) {
                  tile.delay = tile.layer * 20 + tile.index;
                  tile.setCurrent(GameCanvas.canvasWidth - this.game.offsetX + tile.homeX, tile.homeY);
               } else {
                  // Right-entering tiles start in rising index order and left-entering ones in
                  // falling order, with each layer 20 frames later.
                  tile.delay = tile.layer * 20 + (this.game.rowCount - 1 - tile.index);
                  tile.setCurrent(-(GameCanvas.canvasWidth - this.game.offsetX) + tile.homeX - 16, tile.homeY - 12);
               }

               tile.setHome(tile.homeX, tile.homeY - 12);
               tile.stepX = 8 * (tile.startX > tile.targetX ? -1 : 1);
               tile.stepY = 8 * (tile.startY > tile.targetY ? -1 : 1);
            }

            return;
         case 7:
            this.xSteps = new int[20];
            this.ySteps = new int[20];
            // num is the forward travel spread over the first 17 x steps; num2 is how far left of
            // home each tile starts. Example: a 176 pixel wide canvas gives 196 / 17 = 11 pixels
            // per step, while ySteps run from -10 to 9, so the tile rises and then falls.
            int num = GameCanvas.canvasWidth + 20;
            int num2 = GameCanvas.canvasWidth - this.game.offsetX + 16;

            for(int iy = 0; iy < 20; ++iy) {
               this.xSteps[iy] = num / (20 - 3);
               this.ySteps[iy] = iy - 10;
               // The final entries step back to the left by a third of the gap between num and
               // num2.
               if (iy >= 20 - 3) {
                  this.xSteps[iy] = -Math.abs((num - num2) / 3);
               }
            }

            for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
               Tile tile = this.level.getTiles()[i];
               tile.setCurrent(tile.homeX - num2, tile.homeY);
               tile.setHome(tile.homeX, tile.homeY);
            }

            int count = 0;
            short[][][] lay = this.level.layout;

            // Delays are two frames apart in layout order (layer, then third index, then second
            // index), so tiles launch one after another.
            for(int iz = 0; iz < lay.length; ++iz) {
               for(int ix2 = 0; ix2 < lay[iz][0].length; ++ix2) {
                  for(int iy2 = 0; iy2 < lay[iz].length; ++iy2) {
                     short tileIndex;
                     if ((tileIndex = lay[iz][iy2][ix2]) >= 0) {
                        this.level.getTiles()[tileIndex].delay = count++ << 1;
                     }
                  }
               }
            }

            return;
         case 8:
            // Math.abs of nextInt() % 4 gives 0 to 3: every tile enters from the same edge
            // (bottom, top, right or left) at 12 pixels per frame.
            int dir = Math.abs(MahjongBoard.random.nextInt() % 4);

            for(int ix3 = this.level.getTiles().length - 1; ix3 >= 0; --ix3) {
               Tile tile = this.level.getTiles()[ix3];
               tile.setHome(tile.homeX, tile.homeY);
               tile.stepX = 0;
               tile.stepY = 0;
               switch (dir) {
                  case 0:
                     tile.setCurrent(tile.homeX, GameCanvas.canvasHeight);
                     tile.stepY = -12;
                     break;
                  case 1:
                     tile.setCurrent(tile.homeX, -18);
                     tile.stepY = 12;
                     break;
                  case 2:
                     tile.setCurrent(GameCanvas.canvasWidth, tile.homeY);
                     tile.stepX = -12;
                     break;
                  case 3:
                     tile.setCurrent(-16, tile.homeY);
                     tile.stepX = 12;
               }

               // A delay of 1 expires on the first update, so all tiles move at once.
               tile.delay = 1;
            }

            return;
         case 9:
            GameCanvas.setFrameRate(50);
            // groupDepth counts the slices of the second layout index that hold at least one tile,
            // and each such slice starts 4 frames after the one before. Example: slices 0 and 2
            // filled and slice 1 empty gives delays 0 and 4.
            int groupDepth = -1;
            short[][][] mapLayers = this.level.layout;
            boolean firstInRow = true;

            for(int x = 0; x < mapLayers[0].length; ++x) {
               for(int z = 0; z < mapLayers.length; ++z) {
                  for(int y = mapLayers[z][0].length - 1; y >= 0; --y) {
                     int index;
                     if ((index = mapLayers[z][x][y]) >= 0) {
                        if (firstInRow) {
                           firstInRow = false;
                           ++groupDepth;
                        }

                        Tile tile = this.level.getTiles()[index];
                        tile.delay = groupDepth << 2;
                        // update ticks each tile once its delay expires and waits until hasState
                        // turns false.
                        if (tile.isActive()) {
                           tile.halt();
                        }
                     }
                  }
               }

               firstInRow = true;
            }

            return;
         case 10:
            int pathA = 0;

            // count the steps until the offset drops below -18
            for(int depth = 0; depth > -18; depth = Tile.screenYFor(20, pathA)) {
               ++pathA;
            }

            // All tiles share this vertical step and a horizontal step of 1.
            int stepVerticalSpeed = GameScreen.cellStep;
            (new StringBuffer()).append("initSeven()  speedY:").append(stepVerticalSpeed).toString();

            for(int ix4 = this.level.getTiles().length - 1; ix4 >= 0; --ix4) {
               Tile tile = this.level.getTiles()[ix4];
               // Each tile starts pathA pixels left of home, at the height screenYFor gives its
               // row after pathA steps. A path of points from start to target is built here once.
               tile.setCurrent(tile.homeX - pathA, Tile.screenYFor(tile.cellY, pathA));
               tile.setHome(tile.homeX, tile.homeY);
               tile.stepX = 1;
               tile.stepY = stepVerticalSpeed;
               tile.path = ShortArrays.buildPath(tile.startX, tile.startY, tile.targetX, tile.targetY);
               tile.pathIndex = 0;
            }

            int pathB = 0;
            short[][][] arr = this.level.layout;

            // Delays rise by one per tile in layout order, plus 0 to 4 random frames, and each
            // layer adds 5 more frames, so layers follow one another with jitter.
            for(int x = 0; x < arr.length; ++x) {
               for(int y = 0; y < arr[x][0].length; ++y) {
                  for(int z = 0; z < arr[x].length; ++z) {
                     short unit;
                     if ((unit = arr[x][z][y]) >= 0) {
                        (this.level.getTiles()[unit]).delay = pathB++ + Math.abs(MahjongBoard.random.nextInt() % 5);
                     }
                  }
               }

               pathB += 5;
            }

            return;
      }

   }

   /**
    * Advances the current phase by one frame and returns true once it has finished; while stopped
    * it returns false without running any phase code.
    */
   protected final boolean update() {
      if (this.stopped) {
         return false;
      } else if (this.checkFinished()) {
         return true;
      } else {
         switch (this.phase) {
            case 1:
               // The first update sets stopped and pending, so later updates return false until
               // setPhase clears them.
               if (this.pending) {
                  this.finished = true;
               } else {
                  this.stopped = true;
                  this.pending = true;
               }
               break;
            case 2:
               // Tiles keep updating every frame while the columns are halted one by one.
               this.level.updateTiles();
               boolean columnsDone;
               columnStep: {
                  // every few frames remove the tiles of the next non-empty column
                  if (this.idleTicks++ > 1) {
                     boolean searching = true;
                     while (searching) {
                        // Past the last column the loop ends with columnsDone true; the phase
                        // still needs the board to report no playable tile.
                        if (this.column > this.maxColumn) {
                           columnsDone = true;
                           break columnStep;
                        }

                        // Halts every tile in this column across all layers. An empty column
                        // leaves searching true, so the next column is tried in the same frame.
                        // Example: columns 2 to 4 with column 3 empty; the trigger after column 2
                        // halts column 4 straight away.
                        for(int iz = this.level.layout.length - 1; iz >= 0; --iz) {
                           for(int ix = this.level.layout[0][0].length - 1; ix >= 0; --ix) {
                              short tileIndex;
                              if ((tileIndex = this.level.layout[iz][this.column][ix]) >= 0) {
                                 MahjongBoard.getTile(tileIndex).halt();
                                 searching = false;
                              }
                           }
                        }

                        this.idleTicks = 0;
                        ++this.column;
                     }
                  }

                  columnsDone = false;
               }

               if (columnsDone && !this.level.hasPlayableTile()) {
                  this.finished = true;
               }
               break;
            case 4:
            case 5:
            case 6:
            case 8:
               this.moveSprites();
               break;
            default:
               break;
            case 7:
               boolean allStopped = true;

               for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
                  Tile tile = this.level.getTiles()[i];
                  // Delay counts down first; at zero or below, its magnitude indexes the step
                  // tables. Example: a delay of 4 waits three frames, applies steps 0 to 18 as the
                  // delay goes from 0 to -18, and at -19 snaps to its target with state 6.
                  if (--tile.delay > 0) {
                     allStopped = false;
                  } else {
                     int pathId;
                     if ((pathId = Math.abs(tile.delay)) < this.xSteps.length - 1) {
                        tile.curX += this.xSteps[pathId];
                        tile.curY += this.ySteps[pathId];
                        allStopped = false;
                     } else {
                        tile.curX = tile.targetX;
                        tile.curY = tile.targetY;
                        tile.setState(6);
                     }

                     // Every tile whose delay has expired is ticked, including tiles that have
                     // already snapped.
                     tile.tick();
                  }
               }

               if (allStopped && !this.level.hasPlayableTile()) {
                  this.finished = true;
               }

               return this.checkFinished();
            case 9:
               boolean finishedPhase = true;

               for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
                  Tile tile = this.level.getTiles()[i];
                  // The phase ends when every delay has expired and no ticked tile still has a
                  // state.
                  if (--tile.delay > 0) {
                     finishedPhase = false;
                  } else {
                     tile.tick();
                     if (tile.hasState()) {
                        finishedPhase = false;
                     }
                  }
               }

               if (finishedPhase) {
                  this.finished = true;
               }

               return this.checkFinished();
            case 10:
               boolean flag = true;

               for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
                  Tile tile = this.level.getTiles()[i];
                  if (--tile.delay > 0) {
                     flag = false;
                  } else {
                     if (tile.hasState()) {
                        tile.tick();
                        flag = false;
                     }

                     if (!tile.arrived) {
                        // pathIndex grows by twice the frames past zero, so tiles speed up along
                        // their path: 0, 2, 6, 12, 20 on successive frames.
                        tile.pathIndex += Math.abs(tile.delay) << 1;
                        int idx;
                        if ((idx = tile.pathIndex) < tile.path.length) {
                           tile.moveTo(tile.path[idx][0], tile.path[idx][1]);
                           flag = false;
                        } else {
                           // Past the end of the path the tile snaps to its target, is marked
                           // arrived and gets state 6. flag survives only if every tile has an
                           // expired delay, no state and has arrived.
                           tile.moveTo(tile.targetX, tile.targetY);
                           tile.arrived = true;
                           tile.setState(6);
                        }
                     }
                  }
               }

               if (flag) {
                  this.finished = true;
               }

               return this.checkFinished();
            case 11:
               if (this.subPhase == 0) {
                  // Both sprites follow their paths until both arrive. They then get queueState(0)
                  // and are ticked until neither is active, and subPhase 4 sets finished on the
                  // next update.
                  if (this.leftSprite.arrived && this.rightSprite.arrived) {
                     this.leftSprite.queueState(0);
                     this.rightSprite.queueState(0);
                     this.subPhase = 1;
                  } else {
                     advanceSprite(this.leftSprite);
                     advanceSprite(this.rightSprite);
                  }
               } else if (this.subPhase == 1) {
                  if (!this.leftSprite.isActive() && !this.rightSprite.isActive()) {
                     this.subPhase = 4;
                  } else {
                     this.leftSprite.tick();
                     this.rightSprite.tick();
                  }
               } else if (this.subPhase == 4) {
                  this.finished = true;
               }
               break;
         }

         return this.checkFinished();
      }
   }

   /**
    * Draws by phase: nothing in phases 1 and 2, the board's tiles in 3 to 8, only active tiles
    * with expired delays in 9, the whole board in 10, and the two sprites in 11.
    */
   protected final void paint(Graphics g) {
      switch (this.phase) {
         case 1:
         case 2:
            return;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            this.level.paintTiles(g, false);
            return;
         case 9:
            int n = this.level.getTiles().length;

            for(int i = 0; i < n; ++i) {
               Tile tile;
               if ((tile = this.level.getTiles()[i]).delay <= 0 && tile.isActive()) {
                  tile.paint(g);
               }
            }

            return;
         case 10:
            this.level.paint(g);
            return;
         case 11:
            if (this.subPhase == 0) {
               this.leftSprite.paintAt(g, this.leftSprite.curX, this.leftSprite.curY);
               this.rightSprite.paintAt(g, this.rightSprite.curX, this.rightSprite.curY);
            } else if (this.subPhase == 1) {
               // A sprite stops being drawn once it goes inactive; in subPhase 4 nothing is drawn.
               if (this.leftSprite.isActive()) {
                  this.leftSprite.paintAt(g, this.leftSprite.curX, this.leftSprite.curY);
               }

               if (this.rightSprite.isActive()) {
                  this.rightSprite.paintAt(g, this.rightSprite.curX, this.rightSprite.curY);
               }
            }
         default:
      }
   }

   /**
    * Reports completion only while not stopped, and when it does, sets the frame rate to 120.
    */
   private boolean checkFinished() {
      boolean finished;
      if (finished = this.finished && !this.stopped) {
         GameCanvas.setFrameRate(120);
      }

      return finished;
   }

   /**
    * Moves each tile whose delay has expired one step toward its target, for phases 4, 5, 6 and 8.
    * finished is set once no tile is still waiting or moving and the board has no playable tile.
    */
   private final void moveSprites() {
      boolean allStopped = true;

      Tile tile;
      for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
         tile = this.level.getTiles()[i];
         if (--tile.delay > 0) {
            allStopped = false;
         } else {
            if (tile.arrived) {
               // An arrived tile is pinned to homeX and slides down 8 pixels per frame, clamped at
               // homeY, with state 6.
               tile.curX = tile.homeX;
               tile.curY += 8;
               tile.curY = Math.min(tile.curY, tile.homeY);
               tile.setState(6);
            } else {
               int moveX = tile.stepX;
               int moveY = tile.stepY;
               boolean xDone = true;
               boolean yDone = true;
               if (!tile.arrived) {
                  tile.curX += moveX;
                  tile.curY += moveY;
                  // An axis is done once the current value reaches or passes the target in the
                  // step's direction, and it is then clamped there. A zero step counts as done, as
                  // for the unused axis in phase 8. Example: curX 100, stepX -8, targetX 90 gives
                  // 92, then 84, clamped to 90.
                  if (moveX > 0) {
                     if (tile.curX >= tile.targetX) {
                        xDone = true;
                        tile.curX = tile.targetX;
                     } else {
                        xDone = false;
                     }
                  } else if (moveX < 0) {
                     if (tile.curX <= tile.targetX) {
                        xDone = true;
                        tile.curX = tile.targetX;
                     } else {
                        xDone = false;
                     }
                  }

                  if (moveY > 0) {
                     if (tile.curY >= tile.targetY) {
                        yDone = true;
                        tile.curY = tile.targetY;
                     } else {
                        yDone = false;
                     }
                  } else if (moveY < 0) {
                     if (tile.curY <= tile.targetY) {
                        yDone = true;
                        tile.curY = tile.targetY;
                     } else {
                        yDone = false;
                     }
                  }

                  tile.arrived = xDone && yDone;
               }

               allStopped = false;
               // The next decrement then gives -1, so the tile stays past its delay.
               tile.delay = 0;
            }

            tile.tick();
         }
      }

      if (allStopped && !this.level.hasPlayableTile()) {
         this.finished = true;
      }

   }

   /**
    * Records which tile sits at each layout position and calls level.shuffle(). It then passes
    * each tile now at a position the tile that was there before, through linkTo. It also finds the
    * range of the second layout index that holds tiles, and sets column to its smallest value for
    * phase 2.
    */
   private final void buildGrid() {
      int layers = this.level.layout.length;
      int rows = this.level.layout[0].length;
      int columns = this.level.layout[0][0].length;
      Tile[][][] tempTiles = new Tile[layers][rows][columns];

      int lay;
      int rowIndex;
      int colIndex;
      short tileIndex;
      for(lay = 0; lay < layers; ++lay) {
         for(rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for(colIndex = 0; colIndex < columns; ++colIndex) {
               if ((tileIndex = this.level.layout[lay][rowIndex][colIndex]) >= 0) {
                  tempTiles[lay][rowIndex][colIndex] = MahjongBoard.getTile(tileIndex);
               }
            }
         }
      }

      this.level.shuffle();
      // With no tiles at all, minColumn stays at Integer.MAX_VALUE and maxColumn at 0, so phase 2
      // finds its columns done at once.
      this.minColumn = Integer.MAX_VALUE;
      this.maxColumn = 0;

      for(lay = 0; lay < layers; ++lay) {
         for(rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for(colIndex = 0; colIndex < columns; ++colIndex) {
               if ((tileIndex = this.level.layout[lay][rowIndex][colIndex]) >= 0) {
                  if (rowIndex < this.minColumn) {
                     this.minColumn = rowIndex;
                  }

                  if (rowIndex > this.maxColumn) {
                     this.maxColumn = rowIndex;
                  }

                  MahjongBoard.getTile(tileIndex).linkTo(tempTiles[lay][rowIndex][colIndex]);
               }
            }
         }
      }

      this.column = this.minColumn;
   }

   /**
    * Places every tile at home and gives even index values delay 1 and odd ones -1.
    */
   private void initDirections() {
      this.idleTicks = 0;

      for(int i = this.level.getTiles().length - 1; i >= 0; --i) {
         Tile tile;
         (tile = this.level.getTiles()[i]).setCurrent(tile.homeX, tile.homeY);
         if (tile.index % 2 == 0) {
            tile.delay = 1;
         } else {
            tile.delay = -1;
         }
      }

   }

   /**
    * Calls update repeatedly without painting, so it returns only once the phase sets finished
    * while not stopped.
    */
   public final void runUntilDone() {
      while(true) {
         if (this.update()) {
            return;
         }
      }
   }

   /**
    * Sets the two tiles side by side, 16 pixels apart, centred on the screen's middle, builds a
    * path for each and stores them for phase 11. Example: a 176 by 208 canvas puts left at x 72
    * and right at x 88, both at y (208 - 18) / 2 = 95.
    */
   protected final void placeSprites(Tile left, Tile right) {
      int startX = (GameCanvas.canvasWidth >> 1) - 16;
      int startY = GameCanvas.canvasHeight - 18 >> 1;
      left.setHome(startX, startY);
      right.setHome(startX + 16, startY);
      left.setCurrent(left.homeX, left.homeY);
      right.setCurrent(right.homeX, right.homeY);
      left.path = ShortArrays.buildPath(left.startX, left.startY, left.targetX, left.targetY);
      left.pathIndex = 0;
      right.path = ShortArrays.buildPath(right.startX, right.startY, right.targetX, right.targetY);
      right.pathIndex = 0;
      left.delay = 0;
      right.delay = 0;
      this.leftSprite = left;
      this.rightSprite = right;
      this.leftSprite.reset();
      this.rightSprite.reset();
   }

   /**
    * Moves a sprite five path points per call, counting calls in delay from the 0 that
    * placeSprites sets, so calls 1, 2 and 3 use indexes 5, 10 and 15. Past the end of the path the
    * sprite snaps to its target and is marked arrived, and the method returns that flag.
    */
   private static final boolean advanceSprite(Tile sprite) {
      if (sprite.arrived) {
         return true;
      } else {
         sprite.delay++;
         sprite.pathIndex = Math.abs(sprite.delay) * 5;
         int idx;
         if ((idx = sprite.pathIndex) < sprite.path.length) {
            sprite.moveTo(sprite.path[idx][0], sprite.path[idx][1]);
            sprite.arrived = false;
         } else {
            sprite.moveTo(sprite.targetX, sprite.targetY);
            sprite.arrived = true;
         }

         return sprite.arrived;
      }
   }
}
