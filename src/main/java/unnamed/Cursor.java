/*
 * Moves the board's selection cursor in response to direction keys. The game screen's
 * selectedIndex and player position are shared state: each moveCursor call reads them, picks a
 * tile and writes them back through syncCursor. This class handles up and down moves by walking
 * rows and checking the same column and its two neighbours. The other six directions, and vertical
 * moves that find nothing, go to the game screen's findNearestTile.
 */
package unnamed;

public final class Cursor implements GameConstants
{
  private int pixelX, pixelY;
  private short pointIndex;
  private GameScreen game;
  private MahjongBoard points;
  
  /**
   * Starts on the given tile and moves the game's player position to that tile's home pixel.
   */
  Cursor(Tile point)
  {
    game = GameScreen.instance;
    points = game.board;
    pointIndex = point.index;
    syncCursor();
  }
  
  protected final void moveCursor()
  {
    // direction 0 moves to a lower row, 1 to a higher row, 2..7 are searched by the game screen
    int direction = -1;
    // Only the first pressed key in this order is used, and clearKeys drops the rest, so one press
    // moves once.
    if (GameCanvas.isKeyDown(1))
    {
      direction = 0;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(2))
    {
      direction = 1;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(4))
    {
      direction = 2;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(8))
    {
      direction = 3;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(32768))
    {
      direction = 4;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(65536))
    {
      direction = 5;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(131072))
    {
      direction = 6;
      GameCanvas.clearKeys();
    }
    else if (GameCanvas.isKeyDown(262144))
    {
      direction = 7;
      GameCanvas.clearKeys();
    }
    
    // Read on every call, even with no key pressed, so a selection or position changed elsewhere
    // is picked up.
    pointIndex = game.selectedIndex;
    pixelX = game.playerX;
    pixelY = game.playerY;
    
    if (direction >= 0)
    {
      int currentGridX;
      int currentGridY;
      // With no tile selected, the cell comes from the pixel position in cells 7 px wide and 8 px
      // tall: pixel x 50 with offsetX 8 gives column 6.
      if (pointIndex < 0)
      {
        currentGridX = (pixelX - game.offsetX) / 7;
        currentGridY = (pixelY - game.offsetY) / 8;
      }
      else
      {
        Tile current = points.getTiles()[pointIndex];
        currentGridX = current.cellX;
        currentGridY = current.cellY;
      }
      
      short bestMatch = -1;
      
      
      if ((direction == 0) || (direction == 1))
      {
        int gridX = currentGridX;
        int nextGridY = currentGridY;
        // Steps one row at a time until a match is found or nextGridY leaves 0..columnCount - 1.
        for (;;)
        {
          boolean rowValid = true;
          if (direction == 0)
          {
            nextGridY--;
            if (nextGridY < 0)
            {
              rowValid = false;
            }
          }
          else if (direction == 1)
          {
            nextGridY++;
            if (nextGridY >= game.columnCount)
            {
              rowValid = false;
            }
          }
          if (!rowValid) {
            break;
          }
          // Tries the same column first, then the one to the left, then the one to the right.
          int[] offsets = { 0, -1, 1 };
          for (int i = 0; i < offsets.length; i++)
          {
            int gridNewX = gridX + offsets[i];
            // topmost active tile in this cell
            short topTile = -1;
            // Scans from the top layer down, skipping inactive tiles, so the tile taken is the
            // highest active one in that cell.
            for (int layer = game.layerCount - 1; layer >= 0; layer--) {
              if (game.isInBounds(gridNewX, nextGridY, layer))
              {
                short pointUnderCursor = points.layout[layer][gridNewX][nextGridY];
                if (pointUnderCursor >= 0)
                {
                  if (points.getTiles()[pointUnderCursor].isActive()) {
                    topTile = pointUnderCursor;
                    break;
                  }
                  
                }
              }
            }
            
            if (topTile >= 0)
            {
              Tile testPoint = MahjongBoard.getTile(topTile);
              // A top tile that is not visible gives nothing for that cell; lower tiles there are
              // not tried.
              if (testPoint.visible) {
                bestMatch = topTile;
                break;
              }
            }
          }
          if (bestMatch >= 0) {
            break;
          }
        }
        if (bestMatch < 0) {
          bestMatch = findPoint(direction, currentGridX, currentGridY);
        }
      }
      else {
        bestMatch = findPoint(direction, currentGridX, currentGridY);
      }
      
      // If no tile is found, the selection stays, but syncCursor still runs and snaps the player
      // to that tile's home.
      if (bestMatch >= 0) {
        pointIndex = bestMatch;
      }
      syncCursor();
    }
  }
  
  private final void syncCursor()
  {
    game.selectedIndex = pointIndex;
    
    // When getTile gives null, the player position is left as it was.
    Tile point = MahjongBoard.getTile(pointIndex);
    if (point == null)
    {
      System.out.println("Erro: pointIndex = -1");
      return;
    }
    pixelX = point.homeX;
    pixelY = point.homeY;
    game.playerX = pixelX;
    game.playerY = pixelY;
  }
  
  private final short findPoint(int direction, int startScreenX, int startScreenY)
  {
    short index = game.findNearestTile(direction, startScreenX, startScreenY);
    return index;
  }
}
