/*
 * Loads a race level from bundled resources, draws it, and answers tile queries about it. loadMeta
 * must run before loadLevel, because loadLevel sizes the map from tileWidth/tileHeight and walks
 * the meta tiles in tileGrid; the attribute queries also need loadTileAttrs. loadLevel reads the
 * grid of meta cells, objects, path boxes and door, then derives path directions, drops unused
 * overlay frames and builds the minimap. Drawing goes through a 144x144 ring buffer of 9x9 tiles:
 * centerOn fills it, the scroll methods repaint one edge row or column per 16 pixels, and
 * drawWrapped copies out the 128x128 view. The scroll state and tileIndexMap are static, so every
 * instance shares them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  RaceCanvas host = null;
  Sprite overlaySprite;
  Sprite baseTileSprite;
  /**
   * Per meta tile (20 slots), the local 0..11 coordinates of the first and second path tile found
   * on its border, set by findEndpoints; -1 means none was found.
   */
  int[] entryX;
  int[] entryY;
  int[] exitX;
  int[] exitY;
  int levelIndex;

  private Graphics bufferGraphics;
  /**
   * Holds 9x9 tiles of 16 pixels, one tile more than the 8 that fit on the 128-pixel screen, so an
   * edge column or row can be repainted while it is out of view.
   */
  private Image bufferImage;

  /**
   * The map size in 16-pixel tiles; scrollLimitX/Y hold the size in pixels.
   */
  public int widthInTiles;
  public int heightInTiles;

  /**
   * Static, row-major map of meta cells. The low 7 bits pick a meta tile. Bit 7 marks a cell whose
   * path runs reversed and is set by markReversedCells.
   */
  protected static byte[] tileIndexMap;

  /**
   * Top-left of the view in map pixels, kept in step with viewCellX/Y and fineX/Y by centerOn and
   * the scroll methods.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Buffer pixel (0..143) that appears at the screen's left or top edge; drawWrapped splits the
   * copy at this point.
   */
  private static int fineX;
  private static int fineY;
  /**
   * Ring slot (0..8) of the buffer row and column that hold the top and left map tiles (viewCellY,
   * viewCellX).
   */
  private static int rowStart;
  private static int colStart;
  /**
   * Map tile shown in the top-left buffer slot; the scroll methods paint map tile viewCellX+9 or
   * viewCellX-1 next.
   */
  private static int viewCellX;
  private static int viewCellY;
  /**
   * Pixels moved within the current tile, 0..15; reaching 16 or going below 0 triggers a column or
   * row repaint.
   */
  private static int stepX;
  private static int stepY;

  private Image minimapImage;
  int minimapWidth;
  int minimapHeight;

  /**
   * Map size in pixels, set by loadLevel; scrollRight and scrollDown stop 129 pixels short of it.
   */
  int scrollLimitX;
  int scrollLimitY;
  /**
   * Highest progress row drawDrawLevelBar has shown; it only grows, so a caller must reset it when
   * a new segment starts.
   */
  public int lastMarkerRow = 0;

  public TileMap(RaceCanvas raceCanvas)
  {
    try
    {
      // If this throws, bufferGraphics stays null and every later drawTile call will fail.
      bufferImage = Image.createImage(144, 144);
      bufferGraphics = bufferImage.getGraphics();
    }
    catch (Exception e)
    {
    }

    // -1 marks that no level kind has been set yet.
    levelIndex = -1;
    this.host = raceCanvas;
  }

  public final void drawWrapped(Graphics graphics)
  {
    int leftWidth;
    // The left piece is the buffer from fineX to its right edge. For fineX=100 the left piece is
    // 44 wide and shows buffer columns 100..143, and the right piece is 84 wide and shows columns
    // 0..83. The width is capped at 128 because at fineX 0..16 the whole screen fits in one piece.
    if ((leftWidth = 144 - fineX) > 128)
    {
      leftWidth = 128;
    }
    int rightWidth = 128 - leftWidth;

    // Heights of the upper piece and of the lower piece that wraps.
    int topHeight;
    if ((topHeight = 144 - fineY) > 128)
    {
      topHeight = 128;
    }
    int bottomHeight = 128 - topHeight;

    if (leftWidth > 0)
    {
      if (topHeight > 0)
      {
        graphics.setClip(0, 0, leftWidth, topHeight);
        // Anchor 20 is TOP|LEFT. The negative offsets place buffer pixel (fineX, fineY) at screen
        // (0,0).
        graphics.drawImage(bufferImage, 0 - fineX, 0 - fineY, 20);
        graphics.clipRect(0, 0, 128, 128);
      }
      if (bottomHeight > 0)
      {
        graphics.setClip(0, topHeight, leftWidth, bottomHeight);
        // This piece wraps vertically, so buffer row 0 lands at screen y = topHeight.
        graphics.drawImage(bufferImage, 0 - fineX, topHeight, 20);
        graphics.clipRect(0, 0, 128, 128);
      }

    }

    if (rightWidth > 0)
    {
      if (topHeight > 0)
      {
        graphics.setClip(leftWidth, 0, rightWidth, topHeight);
        // This piece wraps horizontally, so buffer column 0 lands at screen x = leftWidth, just
        // after the left piece.
        graphics.drawImage(bufferImage, leftWidth, 0 - fineY, 20);
        graphics.clipRect(0, 0, 128, 128);
      }
      if (bottomHeight > 0)
      {
        graphics.setClip(leftWidth, topHeight, rightWidth, bottomHeight);
        graphics.drawImage(bufferImage, leftWidth, topHeight, 20);
        graphics.clipRect(0, 0, 128, 128);
      }
    }
  }

  /**
   * Overlay ids are one-based (0 means none), so id n draws frame n-1.
   */
  public final void drawTileAt(int x, int y, Sprite sprite, int frameIndex)
  {
    sprite.drawFrameBounded(bufferGraphics, x, y, frameIndex - 1);
  }

  /**
   * Callers pass pixels here and divide worldToPixels by 16. 8426 × 509724 / 65536² ≈ 1.0, so the
   * two are near inverses. 32768 is half of 65536.
   */
  public final int pixelsToWorld(int x) { return FixedMath.mul(FixedMath.pack(x, 0), 8426); }

  /**
   * Rounds to the nearest pixel instead of truncating before the integer part is taken.
   */
  public final int worldToPixels(int x) {
    return FixedMath.toInt(FixedMath.mul(x, 509724) + 32768); }

  public final void setLevel(int index)
  {
    try
    {
      levelIndex = index;

      // Picks this kind's 24-byte slice of tileAttrs, which every base-tile attribute lookup
      // indexes as index + attrOffset; kind 2 starts at 110.
      attrOffset = (24 * index + 62);

      int tileIndex;
      switch (levelIndex)
      {
      case 0:
      case 1:
      case 2:
        // Kinds 0 to 2 share base tile sprite 1000. If creating it throws, baseTileSprite keeps its
        // previous sprite.
        tileIndex = 0;
        break;
      default:
        tileIndex = index;
      }

      // A kind above 2 uses its own sprite id, so kind 3 loads 1003.
      baseTileSprite = new Sprite(1000 + tileIndex, 16, 16);
    }
    catch (Exception e)
    {
    }
  }

  public final int loadLevel(int levelIndex)
  {
    int collisionRecord = 0;
    int levelKind = 0;
    try
    {
      // legs.mrg opens with a table of 2-byte offsets, one per level. The method skips to this
      // level's entry, reads the offset and skips that far from the current position, then skips 2
      // more bytes before the level data. A failure anywhere leaves the fields that were read so
      // far and keeps record and kind at 0.
      InputStream inputStream;
      (inputStream = getClass().getResourceAsStream("/legs.mrg")).skip(levelIndex * 2);

      inputStream.skip(readShort(inputStream));
      inputStream.skip(2L);

      int header;
      // Bits 4-5 of the header pick the collision record in meta.mrg, and bits 6-7 pick the level
      // kind passed to setLevel.
      collisionRecord = (header = inputStream.read()) >> 4 & 0x3;
      levelKind = header >> 6 & 0x3;
      widthInCells = inputStream.read();
      heightInCells = inputStream.read();

      // widthInCells counts meta cells. Multiplying by the meta tile size from loadMeta gives
      // 16-pixel tiles, so 10 cells of 12 tiles give 120 tiles and a scrollLimitX of 1920 pixels.
      widthInTiles = (widthInCells * tileWidth);
      heightInTiles = (heightInCells * tileHeight);
      tileIndexMap = new byte[widthInCells * heightInCells];

      scrollLimitX = (widthInTiles * 16);
      scrollLimitY = (heightInTiles * 16);

      host.setProgress(5);

      for (int k = 0; k < heightInCells; k++)
      {
        for (int m = 0; m < widthInCells; m++)
        {
          // Row-major, one byte per meta cell. Bit 7 arrives clear here and is set later by
          // markReversedCells.
          tileIndexMap[(k * widthInCells + m)] = ((byte)(inputStream.read() & 0xFF));
        }
      }

      host.setProgress(10);

      objectCount = readShort(inputStream);

      objStartX = new int[objectCount];
      objStartY = new int[objectCount];
      objEndX = new int[objectCount];
      objEndY = new int[objectCount];
      objFlags = new int[objectCount];
      objGroup = new int[objectCount];

      for (int k = 0; k < objectCount; k++)
      {
        // Each object is a rectangle in tiles with inclusive bounds. The x is 1 byte and the y is
        // 2. The size byte's high nibble is added to x and its low nibble to y, so size 0x21 at
        // (5,100) covers x 5..7 and y 100..101.
        objStartX[k] = inputStream.read();
        objStartY[k] = readShort(inputStream);

        int sizeByte = inputStream.read();
        objEndX[k] = (objStartX[k] + (sizeByte >> 4 & 0xF));
        objEndY[k] = (objStartY[k] + (sizeByte >> 0 & 0xF));

        // The low nibble is the heading mask tested by getObjectGroup, and the high nibble is its
        // one-based group.
        int flagsByte = inputStream.read();
        objFlags[k] = (flagsByte & 0xF);
        objGroup[k] = (flagsByte >> 4 & 0xF);
      }

      host.setProgress(20);

      pathCount = inputStream.read();

      pathX = new int[pathCount];
      pathStartY = new int[pathCount];
      pathEndX = new int[pathCount];
      pathEndY = new int[pathCount];
      pathFlagA = new boolean[pathCount];
      pathFlagB = new boolean[pathCount];

      for (int k = 0; k < pathCount; k++)
      {
        pathX[k] = inputStream.read();

        short word;
        // A clear bit sets the flag. Bit 13 gives pathFlagA, bit 12 gives pathFlagB, and the low
        // 12 bits hold the y tile.
        pathFlagA[k] = (((word = readShort(inputStream)) >> 13 & 0x1) == 0);
        pathFlagB[k] = ((word >> 12 & 0x1) == 0);
        pathStartY[k] = (word & 0xFFF);

        // Every path box spans 3 tiles past its start in each direction, so the end values are
        // exclusive: x 10 with y 40 gives a box from (10,40) to (13,43).
        pathEndX[k] = (pathX[k] + 3);
        pathEndY[k] = (pathStartY[k] + 3);

        // Ten 2-byte values per path are read and discarded to stay aligned with the next record.
        for (int k1 = 0; k1 < 10; k1++)
          readShort(inputStream);
      }
      host.setProgress(30);

      // Each door record overwrites the fields, so only the last door in the file is kept.
      int doorCount = inputStream.read();

      for (int k = 0; k < doorCount; k++)
      {
        doorX = inputStream.read();
        doorY = readShort(inputStream);

        // Bits 15 and 14 of the y word are inverted into the open flags for the left and right
        // posts, and the low 14 bits are the door's y tile.
        doorOpenLeft = ((doorY >> 15 & 0x1) == 0);
        doorOpenRight = ((doorY >> 14 & 0x1) == 0);
        doorY &= 16383;
      }
      inputStream.close();

      System.gc();
    }
    catch (Exception e)
    {
    }

    try
    {
      overlaySprite = new Sprite(5, 16, 16);

      System.err.println("...objTileSet LOADED");

      // Overlay ids index tileAttrs at id-1, so overlay id 1 reads entry 0.
      tileAttrOffset = -1;
    }
    catch (Exception e)
    {
    }

    // Order matters. The kind sets attrOffset and baseTileSprite. markReversedCells reads the
    // entry/exit tables from computePaths, and loadCollision fills the tileOverlay used just below.
    setLevel(levelKind);

    computePaths();
    // The reversal walk starts from the meta cell that holds the door tile.
    markReversedCells(doorX / tileWidth, doorY / tileHeight);
    loadCollision(collisionRecord);
    host.setProgress(40);

    // Keep only the object frames that the level actually uses
    boolean[] used = new boolean[overlaySprite.frameCount + 1];
    // Flags every frame id that the collision overlay of any meta tile refers to.
    int k = 0; for (int n = tileOverlay.length; k < n; k++)
    {
      used[(tileOverlay[k] & 0x7F)] = true;
    }

    // getTileType and getTileFlags produce ids 1, 2, 3, 5, 60, 61 and 62 on their own for door and
    // path markers, and 133 masks to 5. Their frames must survive even when no overlay byte uses
    // them. Id 0 means "no overlay", so it is never kept.
    used[5] = true;
    used[60] = true;
    used[62] = true;
    used[61] = true;
    used[1] = true;
    used[2] = true;
    used[3] = true;
    used[4] = true;
    used[0] = false;

    // Every id from 0 to frameCount that is not flagged gets killFrame.
    for (k = 0; k < overlaySprite.frameCount + 1; k++) {
      if (!used[k]) {
        overlaySprite.killFrame(k);
      }
    }
    System.gc();

    // Must run after loadCollision and the path arrays are set, because isPathTile and the path
    // boxes decide the colours.
    buildMinimap();

    host.setProgress(50);

    return levelKind;
  }

  /**
   * Takes a top-left tile and clamps it so the 9x9 buffer stays inside the map: on a 40-tile-wide
   * map, x=35 becomes 31 and covers tiles 31..39. It repaints the whole buffer and resets the
   * ring, so it must run before any scroll method.
   */
  public final void centerOn(int x, int y)
  {
    if (x + 8 >= widthInTiles)
    {
      x = widthInTiles - 8 - 1;
    }
    if (y + 8 >= heightInTiles)
    {
      y = heightInTiles - 8 - 1;
    }
    if (x < 0)
    {
      x = 0;
    }
    if (y < 0)
    {
      y = 0;
    }

    for (int k = 0; k < 9; k++)
    {
      for (int i = 0; i < 9; i++)
      {
        drawTile(i * 16, k * 16, i + x, k + y);
      }
    }

    scrollX = (x * 16);
    scrollY = (y * 16);
    TileMap.fineX = 0;
    TileMap.fineY = 0;
    TileMap.viewCellX = x;
    TileMap.viewCellY = y;
    TileMap.colStart = 0;
    TileMap.rowStart = 0;
    stepX = 0;
    stepY = 0;
  }

  /**
   * Follows the chain of meta cells from (x,y), leaving each cell through its entry point, or
   * through its exit point if the cell already has bit 7. Each neighbour whose exit does not meet
   * the leaving point is marked with bit 7. The walk stops only when the next step leaves the map.
   * It needs entryX..exitY from findEndpoints, and the recursion is as deep as the chain is long.
   */
  protected final void markReversedCells(int x, int y)
  {
    int type = tileIndexMap[(y * widthInCells + x)] & 0x7F;
    boolean flag = (tileIndexMap[(y * widthInCells + x)] & 0x80) != 0;

    int nextX = x;
    int nextY = y;
    int adjX = 0; int adjY = 0;

    // A point on column 0 or 11, or on row 0 or 11, leads to the neighbouring cell across that
    // edge. The adjustment of ±12 moves the neighbour's local coordinates into this cell's frame.
    if (!flag) {
      if (entryX[type] == 0) {
        --nextX; adjX = -12;
      }
      if (entryX[type] == 11) {
        ++nextX; adjX = 12;
      }
      if (entryY[type] == 0) {
        --nextY; adjY = -12;
      }
      if (entryY[type] == 11) {
        ++nextY; adjY = 12;
      }
      if ((nextX < 0) || (nextY < 0) || (nextX >= widthInCells) || (nextY >= heightInCells))
        return;
      int s;
      // Example: entry at local (0,5) steps left. A neighbour exit at (11,5) gives 0-11+12 = 1,
      // which counts as joined and leaves the cell unmarked. A neighbour exit at (0,5) gives 12,
      // so that cell is traversed backwards and gets bit 7.
      if ((Math.abs(entryX[type] - exitX[(s = tileIndexMap[(nextY * widthInCells + nextX)] & 0x7F)] - adjX) > 1) || (Math.abs(entryY[type] - exitY[s] - adjY) > 1))
      {
        tileIndexMap[(nextY * widthInCells + nextX)] |= 128;
      }

      markReversedCells(nextX, nextY);
    } else {
      if (exitX[type] == 0) {
        --nextX; adjX = -12;
      }
      if (exitX[type] == 11) {
        ++nextX; adjX = 12;
      }
      if (exitY[type] == 0) {
        --nextY; adjY = -12;
      }
      if (exitY[type] == 11) {
        ++nextY; adjY = 12;
      }
      if ((nextX < 0) || (nextY < 0) || (nextX >= widthInCells) || (nextY >= heightInCells))
        return;
      int s;
      if ((Math.abs(exitX[type] - exitX[(s = tileIndexMap[(nextY * widthInCells + nextX)] & 0x7F)] - adjX) > 1) || (Math.abs(exitY[type] - exitY[s] - adjY) > 1))
      {
        tileIndexMap[(nextY * widthInCells + nextX)] |= 128;
      }

      markReversedCells(nextX, nextY);
    }
  }

  /**
   * Uses the same offset-table layout as legs.mrg, with meta.mrg record mapIndex.
   */
  public final void loadMeta(int mapIndex)
  {
    try
    {
      InputStream inputStream;

      (inputStream = getClass().getResourceAsStream("/meta.mrg")).skip(mapIndex * 2);

      inputStream.skip(readShort(inputStream));
      inputStream.skip(2L);

      // Three header bytes give the meta tile count and each meta tile's size in tiles. The grid
      // that follows holds count × width × height tile bytes.
      metaTileCount = inputStream.read();
      tileWidth = inputStream.read();
      tileHeight = inputStream.read();
      tileGrid = new byte[metaTileCount * tileWidth * tileHeight];
      inputStream.read(tileGrid);
      // Tile bytes of 24 and above are remapped: entry id-24 gives the base tile (A) and a second
      // value (B). getTileHeading treats B as a heading change, and drawTile passes it to the
      // sprite.
      tileRemapCount = inputStream.read();
      tileRemapA = new byte[tileRemapCount];
      tileRemapB = new byte[tileRemapCount];

      for (int k = 0; k < tileRemapCount; k++) {
        tileRemapA[k] = ((byte)inputStream.read());
        tileRemapB[k] = ((byte)inputStream.read());
      }

      inputStream.close();

      System.gc();
    }
    catch (Exception e) { }
  }

  /**
   * For each meta tile it walks the path tiles from the exit back to the entry. It sets bit 7 of
   * every path tile in tileGrid whose rotated heading points against that walking direction, and
   * getHeading later adds half a turn for such tiles.
   */
  public final void computePaths() {
    findEndpoints();

    int[] exitCoord = { 0, 0 };
    int[] prevCoord = { 0, 0 };
    int[] foundCoord = { 0, 0 };

    int[] dirVec = new int[2];

    for (int connectorIdx = 0; connectorIdx < 20; connectorIdx++) {
      if (exitX[connectorIdx] != -1)
      {
        exitCoord[0] = exitX[connectorIdx];
        exitCoord[1] = exitY[connectorIdx];

        prevCoord[0] = exitX[connectorIdx];
        prevCoord[1] = exitY[connectorIdx];

        // Starts the previous point one step outside the border (-1 or 12). The first direction
        // then points into the tile, so an exit at x=0 gives a direction of (+1, 0).
        if (exitX[connectorIdx] == 0)
          prevCoord[0] = -1;
        if (exitX[connectorIdx] == 11) {
          prevCoord[0] = 12;
        }
        if (exitY[connectorIdx] == 0)
          prevCoord[1] = -1;
        if (exitY[connectorIdx] == 11) {
          prevCoord[1] = 12;
        }

        boolean flag = true;
        while (true) {
          if (flag) {
            // Once the entry has been reached, the neighbour search is skipped so the entry tile
            // itself still gets tested before the loop ends.
            findNeighbor(connectorIdx, exitCoord, prevCoord, foundCoord);
          }

          // Rotates the unit vector (0, 1) in 16.16 by the tile's heading and compares it with the
          // step vector through a dot product; a negative result means the two point more than a
          // quarter turn apart.
          int[] matrix = FixedMath.rotationMatrix(getTileHeading(connectorIdx, exitCoord[0], exitCoord[1]));
          int[] up = FixedMath.makeVector(0, 65536);

          int[] tileDirection = FixedMath.multiplyMatrixVector(up, matrix);

          dirVec[0] = ((exitCoord[0] - prevCoord[0]) * 65536);
          dirVec[1] = ((exitCoord[1] - prevCoord[1]) * 65536);

          // Mark tiles whose heading points against the walking direction
          if (FixedMath.dot(tileDirection, dirVec) < 0)
          {
            tileGrid[(connectorIdx * 12 * 12 + exitCoord[1] * 12 + exitCoord[0])] = ((byte)(tileGrid[(connectorIdx * 12 * 12 + exitCoord[1] * 12 + exitCoord[0])] | 0x80));
          }

          if (!flag)
            break;
          prevCoord[0] = exitCoord[0];
          prevCoord[1] = exitCoord[1];
          exitCoord[0] = foundCoord[0];
          exitCoord[1] = foundCoord[1];

          // The walk ends when it arrives at the entry found by findEndpoints.
          if ((exitCoord[0] == entryX[connectorIdx]) && (exitCoord[1] == entryY[connectorIdx]))
            flag = false;
        }
      }
    }
  }

  /**
   * Scans row by row: i is y and j is x. A path tile on the 12x12 border becomes the entry, and
   * the next one becomes the exit. If two such tiles lie side by side on the border, they become
   * entry and exit.
   */
  public final void findEndpoints() {
    entryX = new int[20];
    entryY = new int[20];
    exitX = new int[20];
    exitY = new int[20];

    for (int k = 0; k < 20; k++) {
      entryX[k] = -1;
      entryY[k] = -1;
      exitX[k] = -1;
      exitY[k] = -1;

      scan: for (int i = 0; i < 12; i++) {
        for (int j = 0; j < 12; j++) {
          int type;
          // Remapped ids are replaced by their base tile id before the path-type test.
          if ((type = tileGrid[(k * tileWidth * tileHeight + i * tileWidth + j)] & 0x7F) >= 24) {
            type = tileRemapA[type - 24];
          }

          if (((type == 1) || (type == 4) || (type == 17) || (type == 21)) && ((j == 0) || (j == 11) || (i == 0) || (i == 11)))
          {
            if (entryX[k] != -1) {
              exitX[k] = j;
              exitY[k] = i;
              break scan;
            }
            entryX[k] = j;
            entryY[k] = i;
          }
        }
      }
    }
  }

  /**
   * Returns the first path tile among the 8 neighbours of fromCoord, excluding the tile it came
   * from. The scan runs x-outer and y-inner from the top-left. If nothing matches, foundCoord
   * keeps its old value.
   */
  final void findNeighbor(int connectorIdx, int[] fromCoord, int[] prevCoord, int[] foundCoord)
  {
    int xStart = fromCoord[0] - 1;
    int xEnd = fromCoord[0] + 1;
    int yStart = fromCoord[1] - 1;
    int yEnd = fromCoord[1] + 1;

    for (int i = xStart; i <= xEnd; i++) {
      for (int j = yStart; j <= yEnd; j++) {
        if ((i >= 0) && (j >= 0) && (i < 12) && (j < 12))
        {
          int type;
          if ((type = tileGrid[(connectorIdx * 12 * 12 + j * 12 + i)] & 0x7F) >= 24) {
            type = tileRemapA[type - 24];
          }

          if (((type == 1) || (type == 4) || (type == 17) || (type == 21)) && (
            (i != prevCoord[0]) || (j != prevCoord[1])) && (
            (i != fromCoord[0]) || (j != fromCoord[1]))) {
            foundCoord[0] = i;
            foundCoord[1] = j;
            return;
          }
        }
      }
    }
  }

  /**
   * Reads a second meta.mrg record as the overlay layer. Its three header bytes are skipped, and
   * its size is taken from the metaTileCount and tile dimensions read by loadMeta, so the two
   * records must agree in size.
   */
  public final void loadCollision(int record)
  {
    try
    {
      InputStream inputStream;
      (inputStream = getClass().getResourceAsStream("/meta.mrg")).skip(record * 2);

      inputStream.skip(readShort(inputStream));
      inputStream.skip(2L);

      inputStream.read();
      inputStream.read();
      inputStream.read();

      tileOverlay = new byte[metaTileCount * tileWidth * tileHeight];
      inputStream.read(tileOverlay);
      inputStream.close();

      System.gc();
    }
    catch (Exception e) { }
  }

  /**
   * Layout: entry count, region count, then one byte per entry. Entries whose bits 4-5 equal 1 are
   * followed by four region bytes. Bits as read below: 0 passable, 1 on road, 2-3 kind, 4-5 class,
   * 6-7 surface.
   */
  public final void loadTileAttrs(String resourcePath) {
    try {
      InputStream inputStream;
      int total;
      // The first byte is the total entry count, and the second sizes the region arrays.
      tileAttrs = new byte[total = (inputStream = getClass().getResourceAsStream(resourcePath)).read()];
      tileAttrIndex = new byte[total];

      byte specialCount = (byte)inputStream.read();
      regionX1 = new byte[specialCount];
      regionY1 = new byte[specialCount];
      regionX2 = new byte[specialCount];
      regionY2 = new byte[specialCount];

      int specialIdx = 0;
      for (int i = 0; i < total; i++)
      {
        tileAttrs[i] = ((byte)inputStream.read());

        // Only class-1 entries carry a region. tileAttrIndex stays 0 for the rest, so
        // getTileCorners on them reads region 0.
        if ((tileAttrs[i] >> 4 & 0x3) == 1) {
          tileAttrIndex[i] = ((byte)specialIdx);
          regionX1[specialIdx] = ((byte)inputStream.read());
          regionY1[specialIdx] = ((byte)inputStream.read());
          regionX2[specialIdx] = ((byte)inputStream.read());
          regionY2[specialIdx] = ((byte)inputStream.read());

          // Swapping the bounds keeps X1 ≤ X2 and Y1 ≤ Y2, so the corner pairs in getTileCorners
          // are always min then max.
          if (regionX1[specialIdx] > regionX2[specialIdx]) {
            byte temp = regionX1[specialIdx];
            regionX1[specialIdx] = regionX2[specialIdx];
            regionX2[specialIdx] = temp;
          }
          if (regionY1[specialIdx] > regionY2[specialIdx]) {
            byte temp = regionY1[specialIdx];
            regionY1[specialIdx] = regionY2[specialIdx];
            regionY2[specialIdx] = temp;
          }

          specialIdx++;
        }
      }
      inputStream.close();

      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns the overlay id at a tile. Door and path markers it generates replace that id, so
   * gameplay sees them even though tileOverlay does not hold them.
   */
  final int getTileType(int x, int y){

    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    // Only the collision overlay is read here; the base tile does not take part.
    int type = tileOverlay[(metaIndex * tileWidth * tileHeight + offY * tileWidth + offX)] & 0x7F;

    // The five tiles in the row above the door get ids 5, 60, 61, 62, 5 from left to right,
    // centred on doorX.
    if (y == doorY - 1) {
      if (x == doorX - 2) return 5;
      if (x == doorX + 2) return 5;
      if (x == doorX - 1) return 60;
      if (x == doorX + 1) return 62;
      if (x == doorX) return 61;
    }if (y == pathEndY[(pathCount - 1)]) {
      // The same five-tile marker sits on the last path's end row, centred on the box: pathX 10
      // and end 13 give midX 11 and tiles 9..13.
      int midX = pathX[(pathCount - 1)] + pathEndX[(pathCount - 1)] >> 1;
      if (x == midX - 2) return 5;
      if (x == midX + 2) return 5;
      if (x == midX - 1) return 60;
      if (x == midX + 1) return 62;
      if (x == midX) return 61;
    }

    // For every path but the last, the sides and corners of its box get ids 1, 2 or 3 when a
    // neighbouring heading is close to 205887, which is half of the 411775 full turn. Side tiles
    // need a heading within 8192 of it, id 2 needs one above it plus 8192, and id 3 one below it
    // minus 8192. The first match wins.
    for (int i = 0; i < pathCount - 1; i++)
    {
      if ((x == pathX[i]) && 
        (y == (pathStartY[i] + pathEndY[i] >> 1)) && 
        (Math.abs(getHeading(x + 1, y) - 205887) < 8192)) {
        type = 1; break;
      }if ((x == pathEndX[i] - 1) && 
        (y == (pathStartY[i] + pathEndY[i] >> 1)) && 
        (Math.abs(getHeading(x - 1, y) - 205887) < 8192)) {
        type = 1; break;
      }if ((x == pathX[i]) && (y == pathStartY[i]) && (getHeading(x + 1, y + 1) > 214079))
      {
        type = 2; break;
      }if ((x == pathEndX[i] - 1) && (y == pathEndY[i] - 1) && (getHeading(x - 1, y - 1) > 214079))
      {
        type = 2; break;
      }if ((x == pathX[i]) && (y == pathEndY[i] - 1) && (getHeading(x + 1, y - 1) < 197695))
      {
        type = 3; break;
      }if ((x == pathEndX[i] - 1) && (y == pathStartY[i]) && (getHeading(x - 1, y + 1) < 197695))
      {
        type = 3; break;
      }

    }

    return type;
  }

  /**
   * Mirrors getTileType's marker positions but returns only the marker, or 0. The open door posts
   * and set path flags add bit 7, so 133 is marker 5 with bit 7.
   */
  final int getTileFlags(int x, int y) {
    if (y == doorY - 1) {
      if (x == doorX - 2) return doorOpenLeft ? 133 : 5;
      if (x == doorX + 2) return doorOpenRight ? 133 : 5;
      if (x == doorX - 1) return 60;
      if (x == doorX + 1) return 62;
      if (x == doorX) return 61;
    }if (y == pathEndY[(pathCount - 1)]) {
      int midX = pathX[(pathCount - 1)] + pathEndX[(pathCount - 1)] >> 1;
      if (x == midX - 2) return 5;
      if (x == midX + 2) return 5;
      if (x == midX - 1) return 60;
      if (x == midX + 1) return 62;
      if (x == midX) return 61;
    }

    for (int i = 0; i < pathCount - 1; i++)
    {
      if ((x == pathX[i]) && 
        (y == (pathStartY[i] + pathEndY[i] >> 1)) && 
        (Math.abs(getHeading(x + 1, y) - 205887) < 8192)) {
        return pathFlagA[i] ? 1 | 0x80 : 1; }if ((x == pathEndX[i] - 1) && 
        (y == (pathStartY[i] + pathEndY[i] >> 1)) && 
        (Math.abs(getHeading(x - 1, y) - 205887) < 8192)) {
        return pathFlagB[i] ? 1 | 0x80 : 1; }if ((x == pathX[i]) && (y == pathStartY[i]) && (getHeading(x + 1, y + 1) > 214079))
      {
        return pathFlagA[i] ? 2 | 0x80 : 2; }if ((x == pathEndX[i] - 1) && (y == pathEndY[i] - 1) && (getHeading(x - 1, y - 1) > 214079))
      {
        return pathFlagB[i] ? 2 | 0x80 : 2; }if ((x == pathX[i]) && (y == pathEndY[i] - 1) && (getHeading(x + 1, y - 1) < 197695))
      {
        return pathFlagA[i] ? 3 | 0x80 : 3; }if ((x == pathEndX[i] - 1) && (y == pathStartY[i]) && (getHeading(x - 1, y + 1) < 197695))
      {
        return pathFlagB[i] ? 3 | 0x80 : 3;
      }
    }
    return 0;
  }

  /**
   * Raw overlay id from tileOverlay, without the markers getTileType adds.
   */
  final int getTileLayer(int x, int y)
  {
    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    int overlay = tileOverlay[((metaIndex * tileHeight + offY) * tileWidth + offX)] & 0x7F;

    return overlay;
  }

  /**
   * Returns the zero-based group of the first object whose inclusive rectangle holds (x,y) and
   * whose mask accepts the heading, or -1. With 411775 as a full turn, the ranges are quarter
   * turns: bit 1 covers 51472..154415, bit 3 covers 154415..257359, bit 0 covers 257359..360303,
   * and bit 2 covers the span across 0. Each end is exclusive.
   */
  public final int getObjectGroup(int x, int y, int heading)
  {
    for (int i = 0; i < objectCount; i++) {
      if ((x >= objStartX[i]) && (x <= objEndX[i]) && (y >= objStartY[i]) && (y <= objEndY[i]))
      {
        int flags;
        // Each flag bit selects a heading range (16.16 fixed-point radians)
        if ((((flags = objFlags[i]) & 0x1) != 0) && (heading > 257359) && (heading < 360303)) {
          return objGroup[i] - 1;
        }
        if (((flags & 0x2) != 0) && (heading > 51472) && (heading < 154415)) {
          return objGroup[i] - 1;
        }
        if (((flags & 0x4) != 0) && ((heading > 360303) || (heading < 51472))) {
          return objGroup[i] - 1;
        }
        if (((flags & 0x8) != 0) && (heading > 154415) && (heading < 257359)) {
          return objGroup[i] - 1;
        }
      }
    }
    return -1;
  }

  /**
   * Returns -1 above the box, 1 in its rows start..end-2 with x from pathX to pathEndX inclusive,
   * and 0 otherwise. For a start of 40, rows 40 and 41 can return 1, and row 42 returns 0.
   */
  public final int getPathSection(int index, int x, int y)
  {
    if (y < pathStartY[index]) {
      return -1;
    }
    if ((y < pathEndY[index] - 1) && (x >= pathX[index]) && (x <= pathEndX[index])) {
      return 1;
    }
    return 0;
  }

  public final int getSurfaceAt(int[] coords)
  {
    // 16.16 world coordinates become pixels, and dividing by 16 gives the tile.
    int x = worldToPixels(coords[0]) / 16;
    int y = worldToPixels(coords[1]) / 16;
    // The OR of signed values is negative if any term is; the -2 also rejects the last map row.
    // For height 48, y=47 gives 48-47-2 = -1 and returns 0.
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return 0;
    }
    int cellX = x / tileWidth; int cellY = y / tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)] & 0x7F;

    int index;
    if ((index = tileGrid[(metaIndex * tileWidth * tileHeight + y % tileHeight * tileWidth + x % tileWidth)] & 0x7F) >= 24) {
      index = tileRemapA[(index - 24)];
    }
    // Bits 6-7 of the base tile's attribute byte in this kind's slice.
    return tileAttrs[(index + attrOffset)] >> 6 & 0x3;
  }

  /**
   * Looks up a meta tile's base tile at local (x,y). A base path type gets its fixed heading in
   * 16.16 radians, and any other type gets 0.
   */
  public final int getTileHeading(int cellIndex, int x, int y)
  {
    int heading = 0;
    int overlay;

    int i = tileGrid[(cellIndex * tileWidth * tileHeight + y * tileWidth + x)];
    overlay = 0;
    i &= 127;

    if (i >= 24) {
      int temp = tileRemapA[(i - 24)];
      overlay = tileRemapB[(i - 24)];
      i = temp;
    }

    // Base heading of a path tile, in 16.16 fixed-point radians
    switch (i)
    {
    case 1:
      heading = 240240;
      break;
    case 4:
      heading = 257400;
      break;
    case 17:
      heading = 205920;
      break;
    case 21:
      heading = 257400;
    }

    // The remap's second value adjusts the heading: 1 and 2 replace it per path type, and 4 and 5
    // add or subtract 102944, a quarter of the 411775 full turn.
    switch (overlay)
    {
    case 1:
      if (i == 1) { heading = 171600; }
      else if (i == 4) { heading = 154440; } else {
        if (i == 17) {
          heading = 205920; }
        else if (i == 21) {
          heading = 154440;
        }
      }

      break;
    case 2:
      if (i == 1) { heading = 377520; }
      else if (i == 4) { heading = 360360; } else {
        if (i == 17) {
          heading = 0; }
        else if (i == 21) {
          heading = 360360;
        }
      }

      break;
    case 4:
      heading += 102944;
      break;
    case 5:
      heading -= 102944;
    }

    return heading;
  }

  /**
   * Returns 0 outside the map, or for the last row.
   */
  public final int getHeading(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return 0;
    }
    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    int heading = getTileHeading(metaIndex, offX, offY);

    boolean flag1 = (tileGrid[(metaIndex * tileWidth * tileHeight + y % tileHeight * tileWidth + x % tileWidth)] & 0x80) != 0;

    boolean flag2 = (tileIndexMap[(cellY * widthInCells + cellX)] & 0x80) != 0;

    // A reversed tile (bit 7 in tileGrid) and a reversed cell (bit 7 in tileIndexMap) each add
    // half a turn, so both together add a full turn. The loops then bring the result into
    // 0..411775: for example 205887 + 240240 = 446127 becomes 34352.
    if (flag1) heading += 205887;
    if (flag2) heading += 205887;

    while (heading > 411775) heading -= 411775;
    while (heading < 0) heading += 411775;

    return heading;
  }

  /**
   * Outside the map this reports class 1, and unlike most bounds checks here the last row is
   * allowed.
   */
  public final int getTileClass(int x, int y) {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 1) < 0) {
      return 1;
    }
    int type;
    // Tiles with no overlay or marker are class 0. Otherwise bits 4-5 of the overlay's attribute
    // byte give the class, read at type + tileAttrOffset.
    return (type = getTileType(x, y)) == 0 ? 0 : tileAttrs[(type + tileAttrOffset)] >> 4 & 0x3;
  }

  public final int getTileClassAt(int[] coords)
  {
    return getTileClass(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  /**
   * Writes the min and max corners of a tile's region in world units. The arguments come as y then
   * x. Outside the map the region is the whole 16x16 tile.
   */
  public final void getTileCorners(int[][] coords, int y, int x)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 1) < 0)
    {
      coords[0][0] = pixelsToWorld(x * 16);
      coords[0][1] = pixelsToWorld(y * 16);

      coords[1][0] = pixelsToWorld(x * 16 + 16);
      coords[1][1] = pixelsToWorld(y * 16 + 16);

      return;
    }

    int type = getTileType(x, y);
    int specialIdx;
    // Region offsets are in pixels within the tile, found through the overlay id's index from
    // loadTileAttrs.
    specialIdx = tileAttrIndex[(type + tileAttrOffset)];

    coords[0][0] = pixelsToWorld(x * 16 + regionX1[specialIdx]);
    coords[0][1] = pixelsToWorld(y * 16 + regionY1[specialIdx]);

    coords[1][0] = pixelsToWorld(x * 16 + regionX2[specialIdx]);
    coords[1][1] = pixelsToWorld(y * 16 + regionY2[specialIdx]);
  }

  public final int getTileKind(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) <= 0) {
      return 0;
    }
    int type;
    // Bits 2-3 of the overlay's attribute byte; 0 when the tile has no overlay or marker.
    return (type = getTileType(x, y)) == 0 ? 0 : tileAttrs[(type + tileAttrOffset)] >> 2 & 0x3;
  }

  public final boolean isOnRoadAt(int[] coords) {
    return isOnRoad(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  public final boolean isOnRoad(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return false;
    }
    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    int index = tileGrid[(metaIndex * tileWidth * tileHeight + offY * tileWidth + offX)] & 0x7F;

    // Both branches test bit 1 of the base tile's attribute byte in this kind's slice; remapped
    // ids use their base id.
    if (index >= 24) {
      index = tileRemapA[(index - 24)];

      if ((tileAttrs[(index + attrOffset)] >> 1 & 0x1) != 0) return true;
    } else if ((tileAttrs[(index + attrOffset)] >> 1 & 0x1) != 0) return true;
    return false;
  }

  /**
   * A path tile is one whose base tile, after remapping, is type 1, 4, 17 or 21, the same set
   * findEndpoints and findNeighbor use.
   */
  public final boolean isPathTile(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return false;
    }
    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    int index = tileGrid[(metaIndex * tileWidth * tileHeight + offY * tileWidth + offX)] & 0x7F;

    if (index >= 24) {
      index = tileRemapA[(index - 24)];

      if ((index == 1) || (index == 4) || (index == 17) || (index == 21)) return true;
    } else if ((index == 1) || (index == 4) || (index == 17) || (index == 21)) return true;
    return false;
  }

  public final int getHeadingAt(int[] coords) {
    return getHeading(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  public final boolean isPassableAt(int[] coords)
  {
    return isPassable(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  public final boolean isStairAt(int[] coords)
  {
    return isStairTile(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  public final int getStairDirectionAt(int[] coords)
  {
    return getStairDirection(worldToPixels(coords[0]) / 16, worldToPixels(coords[1]) / 16);
  }

  /**
   * Returns false outside the map and for its last row.
   */
  public final boolean isPassable(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return false;
    }
    int cellX = x / tileWidth; int cellY = y / tileHeight;
    int offX = x % tileWidth; int offY = y % tileHeight;

    int metaIndex = tileIndexMap[(cellX + cellY * widthInCells)];
    metaIndex &= 127;

    int i = tileGrid[(metaIndex * tileWidth * tileHeight + offY * tileWidth + offX)];
    int j = tileOverlay[(metaIndex * tileWidth * tileHeight + offY * tileWidth + offX)];

    i &= 127;
    j &= 127;

    if (i >= 24) {
      i = tileRemapA[(i - 24)];
    }

    // A tile with no overlay needs only bit 0 of its base tile's attributes. With an overlay, the
    // overlay's bit 0 must also be set. This reads tileOverlay directly, so door and path markers
    // do not affect passing.
    if (j == 0) {
      if ((tileAttrs[(i + attrOffset)] & 0x1) != 0) return true;
    }
    else {
      if ((tileAttrs[(i + attrOffset)] & 0x1) != 0)
      {
        if ((tileAttrs[(j + tileAttrOffset)] & 0x1) != 0) return true;
      }
    }
    return false;
  }

  public final boolean isStairTile(int x, int y) {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return false;
    }
    int type;
    // Parsed as (25..27) or 30 or 33.
    if (((type = getTileType(x, y)) >= 25) && (type <= 27) || (type == 30) || (type == 33))
    {
      return true;
    }

    return false;
  }

  /**
   * Type 25 gives 1, 27 gives 2 and 26 gives 0; -1 means not one of these stairs or outside the
   * map.
   */
  public final int getStairDirection(int x, int y)
  {
    if ((x | y | widthInTiles - x - 1 | heightInTiles - y - 2) < 0) {
      return -1;
    }
    int type;
    if (((type = getTileType(x, y)) >= 25) && (type <= 27)) {
      if (type == 25) return 1;
      if (type == 27) return 2;
      return 0;
    }
    return -1;
  }

  private void buildMinimap()
  {
    minimapWidth = (this.widthInTiles / 2);
    minimapHeight = (this.heightInTiles / 2);

    // Sized by floor division, while the loops below still visit a trailing odd row or column.
    minimapImage = Image.createImage(minimapWidth, minimapHeight);

    Graphics graphics = minimapImage.getGraphics();

    // One minimap pixel per 2x2 block of map cells
    int n = 0; int col = 0;
    for (int row = 0; n < heightInTiles; row++) {
      int m = 0;
      for (col = 0; m < widthInTiles; col++) {
        int color = 0;
        int incX = 2;
        int incY = 2;

        // Trims the block at the right and bottom edges of a map with an odd size.
        if (m + 2 > widthInTiles){
          incX = (widthInTiles - m);
        }

        if (n + 2 > heightInTiles) {
          incY = (heightInTiles - n);
        }
        for (int k = 0; k < incX; k++) {
          for (int i = 0; i < incY; i++) {
            if (isPathTile(k + m, i + n)) {
              color = -1;
            }

            // A block touching any path box, bounds inclusive, takes the box colour. Setting i and
            // k to their limits then ends all three loops, so the box colour wins over a path
            // pixel found later.
            for (int j = 0; j < pathCount; j++) {
              if ((k + m >= pathX[j]) && (k + m <= pathEndX[j]) && (i + n >= pathStartY[j]) && (i + n <= pathEndY[j]))
              {
                // setColor uses the low 24 bits, so this draws RGB 0x0000FF, and the -1 above
                // draws white.
                color = 1879048447;
                i = incY;
                k = incX;
                break;
              }
            }
          }
        }

        graphics.setColor(color);
        graphics.fillRect(col, row, 1, 1);

        m += 2;
      }

      n += 2;
    }
  }

  /**
   * Shows a 20x20 window centred on the player and clamped to the minimap, framed at (4,104) with
   * a 1-pixel margin, plus a 4x4 red dot. The clip is reset to the 128x128 screen afterwards.
   */
  public final void drawMinimap(Graphics graphics, int x, int y)
  {
    int i = x / 2; int k = y / 2;
    // Clamps the 20-pixel window to the minimap: with a width of 30 and x=56, i=28 and left=18 is
    // limited to windowX=10.
    int top; int windowY = (top = k - 10) < 0 ? 0 : top > minimapHeight - 20 ? minimapHeight - 20 : top;

    int left; int windowX = (left = i - 10) < 0 ? 0 : left > minimapWidth - 20 ? minimapWidth - 20 : left;

    int mapMargin = 1;

    int leftMargin = 4; int topMargin = 104;

    graphics.setClip(4, 104, 20 + mapMargin * 2, 20 + mapMargin * 2);
    graphics.drawImage(minimapImage, leftMargin + mapMargin - windowX, topMargin + mapMargin - windowY, 20);

    graphics.setColor(16711680);

    graphics.fillArc(leftMargin - windowX + i, topMargin - windowY + k, 4, 4, 0, 360);

    graphics.setColor(16777215);
    graphics.drawRect(leftMargin, topMargin, 20 + mapMargin * 2 - 1, 20 + mapMargin * 2 - 1);

    graphics.setClip(0, 0, 128, 128);
  }

  /**
   * May be called again once released. Lookups that read these arrays throw afterwards.
   */
  public final void release()
  {
    tileGrid = null;

    tileRemapA = null;

    tileRemapB = null;

    System.gc();

    tileAttrs = null;
    tileAttrIndex = null;
    regionX1 = null; regionY1 = null; regionX2 = null; regionY2 = null;

    System.gc();

    minimapImage = null;

    tileIndexMap = null;

    // The base tile sprite and the 144x144 buffer are not released, so drawing can resume after
    // the next load.
    if (overlaySprite != null)
    {
      overlaySprite.release();
      overlaySprite = null;
    }

    objStartX = null;
    objStartY = null;
    objEndX = null;
    objEndY = null;
    objFlags = null;
    objGroup = null;

    pathX = null;
    pathStartY = null;
    pathEndX = null;
    pathEndY = null;
    pathFlagA = null;
    pathFlagB = null;

    this.tileOverlay = null;

    entryX = null; entryY = null; exitX = null; exitY = null;

    System.gc();
  }

  /**
   * Draws the progress icon for segment index at map row dy. Segment 0 runs from the door to the
   * first path's end, and segment n from path n-1's start to path n's end.
   */
  public final void drawLevelBar(Graphics graphics, int index, int dy)
  {
    int i;

    if (index > 0) {
      // Scales progress to 0..19: with doorY 100, end 200 and dy 150, row 10.
      i = (dy - pathStartY[(index - 1)]) * 20 / (
        pathEndY[index] - 
        pathStartY[(index - 1)]);
    }
    else
    {
      i = (dy - doorY) * 20 / (pathEndY[index] - doorY);
    }
    // The marker only moves forward. Values that go backwards, or reach 20, keep the last row
    // shown.
    if ((i >= lastMarkerRow) && (i < 20))
      lastMarkerRow = i;
    else {
      i = lastMarkerRow;
    }

    int k = 117; int offMax = 2;
    // Each segment gets a 20-pixel band, with higher indices higher on screen: index 0 draws
    // between y 82 and 102.
    int baseRow = (4 - index) * 20 + offMax;

    host.wheelIcon.draw(graphics, k, baseRow
      + (20 - i));
  }

  public final void scrollRight()
  {
    // Stops 129 pixels short of the map width, so the 128-pixel view never runs past the last
    // column.
    if (scrollX >= scrollLimitX - 128 - 1) {
      return;
    }
    scrollX += 1;
    TileMap.stepX += 1;
    TileMap.fineX += 1;

    // After 16 pixels, the buffer column that just left the view (colStart) is repainted with map
    // column viewCellX+9. It becomes the new rightmost column, and colStart moves on.
    if (TileMap.stepX >= 16)
    {
      if (viewCellX + 9 < widthInTiles) {
        int n = 8; if (viewCellY + 9 - 1 >= heightInTiles)
          --n;
        // Rows are offset by rowStart and wrap at 144, so each tile lands in the ring slot that
        // drawWrapped shows for that map row. When the ninth row is past the map bottom, one row
        // fewer is drawn.
        int j = colStart * 16;

        for (int i = n; i >= 0; i--) {
          drawTile(j, (i + rowStart) * 16 % 144, viewCellX + 9, viewCellY + i);
        }

      }

      // 144 = 9 × 16, so fineX reaches 144 only on a tile boundary.
      if (TileMap.fineX >= 144) {
        TileMap.fineX = 0;
      }

      TileMap.stepX = 0;
      viewCellX += 1;
      colStart += 1;

      if (colStart >= 9)
        colStart = 0;
    }
  }

  public final void scrollLeft()
  {
    if (scrollX <= 0) {
      return;
    }

    scrollX -= 1;
    TileMap.stepX -= 1;
    TileMap.fineX -= 1;

    if (TileMap.stepX < 0)
    {
      if (viewCellX > 0) {
        int n = 8; if (viewCellY + 9 - 1 >= heightInTiles)
          --n;
        // The slot before colStart is the rightmost column, which has scrolled out of view; it is
        // repainted with map column viewCellX-1.
        int j = (colStart + 9 - 1) % 9 * 16;

        for (int i = n; i >= 0; i--) {
          drawTile(j, (i + rowStart) * 16 % 144, viewCellX - 1, viewCellY + i);
        }

      }

      // -1 and 143 are the same buffer column. Since 144 = 9 × 16, fineX passes 0 only when
      // stepX wraps, so testing it only here is enough.
      if (TileMap.fineX < 0) {
        TileMap.fineX = 143;
      }

      TileMap.stepX = 15;
    }

    // stepX lies in 0..15 on entry and is decremented first, so it equals 15 only after the wrap
    // just above. The cell and ring indices move back only on that wrap.
    if (TileMap.stepX == 15)
    {
      viewCellX -= 1;
      colStart -= 1;

      if (colStart < 0)
        colStart = 8;
    }
  }

  /**
   * Vertical counterpart of scrollRight: after 16 pixels, buffer row rowStart is repainted with
   * map row viewCellY+9.
   */
  public final void scrollDown()
  {
    if (scrollY >= scrollLimitY - 128 - 1) {
      return;
    }
    scrollY += 1;
    TileMap.stepY += 1;
    TileMap.fineY += 1;

    if (TileMap.stepY >= 16)
    {
      if (viewCellY + 9 < heightInTiles) {
        int n = 8; if (viewCellX + 9 - 1 >= widthInTiles)
          --n;
        int j = rowStart * 16;

        for (int i = n; i >= 0; i--) {
          drawTile((i + colStart) * 16 % 144, j, viewCellX + i, viewCellY + 9);
        }

      }

      if (TileMap.fineY >= 144) {
        TileMap.fineY = 0;
      }

      TileMap.stepY = 0;
      viewCellY += 1;
      rowStart += 1;

      if (rowStart >= 9)
        rowStart = 0;
    }
  }

  /**
   * Vertical counterpart of scrollLeft, repainting the row before rowStart with map row
   * viewCellY-1.
   */
  public final void scrollUp()
  {
    if (scrollY <= 0) {
      return;
    }
    scrollY -= 1;
    TileMap.stepY -= 1;
    TileMap.fineY -= 1;

    if (TileMap.stepY < 0)
    {
      if (viewCellY > 0) {
        int n = 8; if (viewCellX + 9 - 1 >= widthInTiles)
          --n;
        int j = (rowStart + 9 - 1) % 9 * 16;

        for (int i = n; i >= 0; i--) {
          drawTile((i + colStart) * 16 % 144, j, viewCellX + i, viewCellY - 1);
        }

      }

      if (TileMap.fineY < 0) {
        TileMap.fineY = 143;
      }

      TileMap.stepY = 15;
    }

    if (TileMap.stepY == 15)
    {
      viewCellY -= 1;
      rowStart -= 1;

      if (rowStart < 0)
        rowStart = 8;
    }
  }

  /**
   * Little-endian signed 16-bit: bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
   */
  private static short readShort(InputStream inputStream) throws Exception
  {
    return (short)(inputStream.read() | inputStream.read() << 8); }

  /**
   * Door tile position, read from the last door record in loadLevel.
   */
  public int doorX;
  public int doorY;
  public boolean doorOpenLeft;
  public boolean doorOpenRight;
  int objectCount;
  int[] objStartX;
  int[] objStartY;
  int[] objEndX;
  int[] objEndY;
  int[] objFlags;
  int[] objGroup;
  public int pathCount;
  int[] pathX;
  int[] pathStartY;
  int[] pathEndX;
  int[] pathEndY;
  boolean[] pathFlagA;
  boolean[] pathFlagB;
  /**
   * Attribute bytes from loadTileAttrs. Base tiles read at index + attrOffset, and overlay ids at
   * id + tileAttrOffset.
   */
  byte[] tileAttrs;
  byte[] tileAttrIndex;
  byte[] regionX1;
  byte[] regionX2;
  byte[] regionY1;
  byte[] regionY2;
  int attrOffset;
  /**
   * Set to -1 by loadLevel, which maps overlay id n to entry n-1.
   */
  int tileAttrOffset;
  int widthInCells;
  int heightInCells;
  /**
   * Every meta tile's base tile bytes, stored one after another. The low 7 bits are the tile id,
   * and bit 7 is set by computePaths on reversed path tiles.
   */
  byte[] tileGrid;
  /**
   * Collision and overlay ids with the same layout as tileGrid; 0 means no overlay.
   */
  byte[] tileOverlay;
  int metaTileCount;
  int tileWidth;
  int tileHeight;
  byte[] tileRemapA;

  byte[] tileRemapB;

  int tileRemapCount;

  /**
   * Paints the tile at map tile (cellX, cellY) into the buffer at (x,y). The base tile is drawn
   * first, then the overlay and markers. A marker without bit 7 replaces the meta overlay, and one
   * with bit 7 is drawn on top of it.
   */
  protected final void drawTile(int x, int y, int cellX, int cellY)
  {
    int chunkX = cellX / tileWidth; int chunkY = cellY / tileHeight;
    int localX = cellX % tileWidth; int localY = cellY % tileHeight;

    int metaIndex = tileIndexMap[(chunkX + chunkY * widthInCells)];
    metaIndex &= 127;

    int j = 0;
    int index;
    // The index form equals meta × width × height + localY × width + localX, the layout the query
    // methods use.
    if ((index = tileGrid[((metaIndex * tileHeight + localY) * tileWidth + localX)] & 0x7F) < 24)
    {
      baseTileSprite.drawFrameAtBounded(bufferGraphics, x, y, index, 0);
    } else {
      byte frameB = tileRemapB[(index - 24)];
      byte frameA = tileRemapA[(index - 24)];
      baseTileSprite.drawFrameAtBounded(bufferGraphics, x, y, frameA, frameB);
    }int metaOverlay = getTileLayer(cellX, cellY);

    int flags = getTileFlags(cellX, cellY);

    // flags never goes above 0xFF, so the 0x7FF test passes only when there is no marker at all;
    // only then is the plain meta overlay drawn.
    if ((flags & 0x80) != 0) {
      if (metaOverlay != 0)
        drawTileAt(x, y, overlaySprite, metaOverlay);
    }
    else if (((flags & 0x7FF) == 0) && 
      (metaOverlay != 0))
      drawTileAt(x, y, overlaySprite, metaOverlay);
    if ((flags & 0x7F) != 0)
      drawTileAt(x, y, overlaySprite, flags & 0x7F);
  }
}
