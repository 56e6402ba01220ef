import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer
{

    public short[] pixels;         // Off-screen pixel buffer

    private int colTiles;           // Number of columns of tiles in the off-screen buffer

    private int rowTiles;           // Number of rows of tiles in the off-screen buffer
    private int bufWidth;           // Width of the off-screen buffer
    private int bufHeight;          // Height of the off-screen buffer
    private int scrollTileX;        // Pixel x position of the map area held in the off-screen buffer
    private int scrollTileY;        // Pixel y position of the map area held in the off-screen buffer
    public int cameraX;            // Current camera x position
    public int cameraY;            // Current camera y position

    public short[] undoRects;        // Stores the coordinates of the areas that were drawn on, so they can be removed later.
    public int undoCount;            // Index into undoRects, incremented by 4 for each rect saved
    public short[] deferredOps;      // Stores position, pattern, palette and flip mode of queued sprites
    /**
     * Static, so it is shared by every TileRenderer. beginFrame resets it.
     */
    public static int deferredCount;  // Index into deferredOps, starts at 0 and is incremented by 5 for each sprite queued

    public short[] commands;         // Stores queued drawing commands
    /**
     * Static and shared like deferredCount. Every command takes six entries, the last one being
     * the kind, so 512 entries hold 85 commands.
     */
    public static int commandCount;  // Index into commands.  Starts at 0 and is incremented by 6 for each command

    public byte[] tileData;
    public byte[] tileIndex;
    public byte[][] sprites;
    public short[][] palettes;
    public Image[] images;       // PNG images
    public static int imageCount = 8;    // Number of PNG images

// Map data
    public short[] map;          // Stores the tile map
    public int mapWidth;        // Width of the tile map in tiles
    public int mapHeight;       // Height of the tile map in tiles
    public int tileSize;
    public int mapPixelWidth;   // Width of the tile map in pixels
    public int mapPixelHeight;  // Height of the tile map in pixels

// Font data
    public int fontImageIndex;      // Index of image to use for font
    public int altFontImageIndex;   // Index of an alternate image to use for font
    public int charWidth;           // Character width (pixels)
    public int charHeight;          // Character height (pixels)

    public void acquire( int nCol, int nRow )
    {

        try
        {
            // Set off-screen buffer dimensions
            colTiles = nCol + 2;
            rowTiles = nRow + 2;
            // Two extra tile columns and rows give scroll margin. nCol 16 gives colTiles 18 and
            // bufWidth 144.
            bufWidth = (nCol + 2) << 3;
            bufHeight = (nRow + 2) << 3;

            pixels = new short[ bufWidth * bufHeight ];

            // Allocate space for undo rect buffers
            undoRects = new short[ 384 ];
            // 384 entries hold 76 queued sprites of five values each.
            deferredOps = new short[ 384 ];
            commands = new short[ 512 ];
        } catch ( Exception e )
        {
            System.out.println( "Exception in Acquire " + e );
        }
    }

    public void allocateImages()
    {
        // Replaces the array, so every loaded image is dropped.
        images = new Image[ imageCount ];
    }

    public void loadImage( int imageIndex, String filename )
    {

        try
        {
            // An occupied slot is never reloaded, so releaseImage must be called first. The path
            // is taken from the root of the resources.
            if ( images[ imageIndex ] == null )
            {
                images[ imageIndex ] = Image.createImage( "/" + filename + ".png" );
            }
        } catch ( Exception e )
        {
            // If loading fails, the slot stays null.
            System.out.println( "Problem Creating IMAGE " + imageIndex + " " + e );
        }
    }

    public void releaseImage( int imageIndex )
    {
        if(images[imageIndex]!=null)
        {
         // Clearing the slot lets loadImage load it again.
         images[imageIndex]=null;
        }
    }
    
      private void validateRect( int nX, int nY, int nWidth, int nHeight, int compareOffset )
   
    {

        try
        {
            if ( map != null )
            {
// Calculate starting tile column and row
                int tileCol0 = ( scrollTileX >> 3 ) % colTiles;
                int tileRow0 = ( scrollTileY >> 3 ) % rowTiles;

// Calculate position of scrolling map tile in off-screen buffer
                int subX = ( ( scrollTileX & 7 ) * rowTiles ) >> 3;
                int subY = ( ( scrollTileY & 7 ) * colTiles ) >> 3;

// Base map column and row for the buffer's tile positions; tiles before the wrap point
// belong to the next pass and get colTiles / rowTiles added below
                int baseCol = ( scrollTileX >> 3 ) - tileCol0;
                int baseRow = ( scrollTileY >> 3 ) - tileRow0;

                short[] palette = palettes[ 0 ];

                for ( int y = nY, remH = nHeight; remH > 0; )
                {
                    // Each piece stays within one tile, so it never crosses the buffer edge
                    // either, since bufWidth and bufHeight are multiples of 8.
                    int pixH = 8 - ( y & 7 );

                    if ( pixH > remH )
                    {
                        pixH = remH;
                    }

                    for ( int x = nX, remW = nWidth; remW > 0; )
                    {
                        int pixW = 8 - ( x & 7 );

                        if ( pixW > remW )
                        {
                            pixW = remW;
                        }

                        int mapCol = baseCol + ( x >> 3 );
                        int mapRow = baseRow + ( y >> 3 );

                        if ( ( x >> 3 ) < tileCol0 || ( ( x >> 3 ) == tileCol0 && ( y >> 3 ) < subX ) )
                        {
                            mapCol += colTiles;
                        }

                        if ( ( y >> 3 ) < tileRow0 || ( ( y >> 3 ) == tileRow0 && ( x >> 3 ) < subY ) )
                        {
                            mapRow += rowTiles;
                        }

                        int mapIndex = mapCol + mapRow * mapWidth;
                        short tile = map[ mapIndex ];

                        // A tile is redrawn only if it differs from the tile compareOffset entries
                        // away in the map. scrollTo passes the map distance between the tile now
                        // wanted in a buffer slot and the one the slot held, so matching tiles are
                        // skipped. 0 redraws every tile.
                        if ( compareOffset == 0 || tile != map[ mapIndex + compareOffset ] )
                        {
                            int pixIdx = x + y * bufWidth;

                            int tileVal = tile & 0x7fff;

                            // Tile values below tileIndex.length are solid colour tiles. Higher
                            // values select 64-byte 8x8 patterns, stored row by row. Bit 0x8000
                            // mirrors a pattern, and palette 0 is always used.
                            if ( tileVal < tileIndex.length ) // solid color tile
                            {
                                short color = palette[ tileIndex[tileVal] & 0xff ];

                                int rowCount = 0;
                                while ( rowCount < pixH )
                                {
                                    // Falls through from case pixW, so exactly pixW pixels are
                                    // written.
                                    switch ( pixW )
                                    {
                                    case 8:
                                        pixels[ pixIdx++ ] = color;
                                    case 7:
                                        pixels[ pixIdx++ ] = color;
                                    case 6:
                                        pixels[ pixIdx++ ] = color;
                                    case 5:
                                        pixels[ pixIdx++ ] = color;
                                    case 4:
                                        pixels[ pixIdx++ ] = color;
                                    case 3:
                                        pixels[ pixIdx++ ] = color;
                                    case 2:
                                        pixels[ pixIdx++ ] = color;
                                    case 1:
                                        pixels[ pixIdx++ ] = color;
                                    default:
                                    }
                                    rowCount++;

                                    pixIdx += bufWidth - pixW;
                                }
                            } else
                            {
                                int patIdx = tileVal - tileIndex.length;

                                if ( ( tile & 0x8000 ) == 0 ) // flip bit is 0, so draw normal pattern
                                {
                                    int dataIdx = ( x & 7 ) + ( ( y & 7 ) << 3 ) + ( patIdx << 6 );
                                    int rowCount = 0;
                                    while ( rowCount < pixH )
                                    {
                                        switch ( pixW )
                                        {
                                        case 8:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 7:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 6:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 5:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 4:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 3:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 2:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        case 1:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx++] & 0xff ];
                                        default:
                                        }
                                        rowCount++;
                                        dataIdx += 8 - pixW;

                                        pixIdx += bufWidth - pixW;
                                    }
                                } else // flip bit is 1, so draw the pattern mirrored horizontally
                                {
                                    // Starts at the mirrored column and reads leftwards.
                                    int dataIdx = 7 - ( x & 7 ) + ( ( y & 7 ) << 3 ) + ( patIdx << 6 );
// Pattern bytes are indexed by ( y * 8 + x )
                                    int rowCount = 0;
                                    while ( rowCount < pixH )
                                    {
                                        switch ( pixW )
                                        {
                                        case 8:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 7:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 6:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 5:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 4:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 3:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 2:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        case 1:
                                            pixels[ pixIdx++ ] = palette[ tileData[dataIdx--] & 0xff ];
                                        default:
                                        }
                                        rowCount++;

                                        // Moves back pixW and forward a row: x & 7 = 0 and pixW 8
                                        // end at -1, and -1 + 16 = 15 is row 1, column 7.
                                        dataIdx += 8 + pixW;
                                        pixIdx += bufWidth - pixW;
                                    }
                                }
                            }
                        }

                        x += pixW;

                        // Pieces always start inside the buffer, so a single subtraction wraps
                        // them. nX and nY must already be less than bufWidth and bufHeight.
                        if ( x >= bufWidth )
                        {
                            x -= bufWidth;
                        }

                        remW -= pixW;
                    }

                    y += pixH;

                    if ( y >= bufHeight )
                    {
                        y -= bufHeight;
                    }

                    remH -= pixH;
                }

            }
        } catch ( Exception e )
        {
            e.printStackTrace();

            System.out.println( "Exception in Validate Rect " );
        }
    }

    /**
     * If n_max is below n_min, any n from n_min upwards returns n_max.
     */
    private int clamp( int n, int n_min, int n_max )
    {
        try
        {

            if ( ( n ) < n_min )
            {
                return n_min;
            } else if ( ( n ) <= n_max )
            {
                return n;
            } else
            {
                return n_max;
            }
        } catch ( Exception e )
        {
            System.out.println( "Exception in clamp" );

            return n;
        }
    }

    public void moveTo( int nX, int nY )
    {

        try
        {

// Clamp to boundaries, with a little wiggle room to make sure we hit the edges
            cameraX = clamp( nX, 0, mapPixelWidth - bufWidth + 16 );
            cameraY = clamp( nY, 0, mapPixelHeight - bufHeight + 16 );

// Calculate actual position of map tile in buffer
            scrollTileX = clamp( nX - 8, 0, mapPixelWidth - bufWidth );
            scrollTileY = clamp( nY - 8, 0, mapPixelHeight - bufHeight );

// Check for any tiles that may have changed values because of the scroll
            validateRect( 0, 0, bufWidth, bufHeight, 0 );
        } catch ( Exception e )
        {

            System.out.println( "Exception in MOVE TO" );
        }

    }

    public void scrollTo( int nX, int nY )
    {
        try
        {

        int newCameraX;
        int newCameraY;
        int dX;
        int dY;
        int x;
        int w;
        int y;
        int h;
// Clamp to boundaries, with a little wiggle room to make sure we hit the edges
        newCameraX = clamp( nX, 0, mapPixelWidth - bufWidth + 16 );


// Scroll left
        while ( cameraX > newCameraX )
        {
// Calculate x distance to next tile column
            dX = cameraX - ( ( cameraX - 1 ) & ~7 );

// If that tile column is further than the new location, move by
// the remaining distance instead to prevent moving too far
            if ( dX > cameraX - newCameraX )
            {
                dX = cameraX - newCameraX;
            }

            cameraX -= dX;

                // Only refresh the buffer while the camera is inside the scrollable range
            if (cameraX >= 8 && cameraX < mapPixelWidth - bufWidth + 8)
            {
// Move in the desired direction
                scrollTileX -= dX;

// Validate the new strip
                y = (scrollTileX & 7) * rowTiles & ~7;
                h = ((scrollTileX & 7) + dX) * rowTiles & ~7;
// Starting x coordinate of the new strip, wrapped into the buffer
                validateRect((scrollTileX & ~7) % bufWidth, y, 8, h - y, colTiles);
            }
        }

// Scroll right
        while ( cameraX < newCameraX )
        {

// Calculate x distance to next tile column

            dX = ( ( cameraX + 8 ) & ~7 ) - cameraX;

// If that tile column is further than the new location, move by
// the remaining distance instead to prevent moving too far
            if ( dX > newCameraX - cameraX )
            {
                dX = newCameraX - cameraX;
            }

            cameraX += dX;

                // Only refresh the buffer while the camera is inside the scrollable range
            if (cameraX > 8 && cameraX <= mapPixelWidth - bufWidth + 8)
            {

// Move in the desired direction
                y = ( scrollTileX & 7 ) * rowTiles & ~7;
                h = ( ( scrollTileX & 7 ) + dX) * rowTiles & ~7;
                // The strip uses the old column: the column leaving on the left is reused for the
                // map column colTiles to the right. That is why the compare offset is -colTiles.
                x = scrollTileX;
                scrollTileX += dX;

// Validate the new strip, starting from the old scroll position
                validateRect((x & ~7) % bufWidth, y, 8, h - y, -colTiles);
            }

        }

        // Horizontal scrolling is done in full before the vertical limit is worked out and the
        // vertical loops run.
        newCameraY = clamp( nY, 0, mapPixelHeight - bufHeight + 16 );

        // Scroll up
        while ( cameraY > newCameraY )
        {
// Calculate y distance to next tile row
            dY = cameraY - ( ( cameraY - 1 ) & ~7 );

// If that tile row is further than the new location, move by
// the remaining distance instead to prevent moving too far
            if ( dY > cameraY - newCameraY )
            {
                dY = cameraY - newCameraY;
            }

            cameraY -= dY;

            // Only refresh the buffer while the camera is inside the scrollable range
           if (cameraY >= 8 && cameraY < mapPixelHeight - bufHeight + 8)
          {

// Move in the desired direction
                scrollTileY -= dY;

// Validate the new strip
                x = ( scrollTileY & 7 ) * colTiles & ~7;
                w = ( ( scrollTileY & 7 ) + dY) * colTiles & ~7;
                // A slot row holds the map row rowTiles further on, which is mapWidth * rowTiles
                // entries away in the map.
                validateRect(x, (scrollTileY & ~7) % bufHeight, w - x, 8, mapWidth * rowTiles);

            }
        }

// Scroll down
       while ( cameraY < newCameraY )
        {
// Calculate y distance to next tile row
            dY = ( ( cameraY + 8 ) & ~7 ) - cameraY;

// If that tile row is further than the new location, move by
// the remaining distance instead to prevent moving too far
            if ( dY > newCameraY - cameraY )
            {
                dY = newCameraY - cameraY;
            }

            cameraY += dY;

            // Only refresh the buffer while the camera is inside the scrollable range
           if (cameraY > 8 && cameraY <= mapPixelHeight - bufHeight + 8)
           {

// Move in the desired direction
                x =  (scrollTileY & 7 ) * colTiles & ~7;
                w = ( ( scrollTileY & 7 ) + dY )* colTiles & ~7;
                y = scrollTileY;
                scrollTileY+=dY;
                validateRect( x, (y & ~7) % bufHeight, w - x, 8, -mapWidth * rowTiles );
            }
        }

        } catch( Exception e ) 
        {
            System.out.println("Exception in scroll TO");
        }

    }
  
     public void drawShape( int x, int y, int width, int height, int shape )

    {
        try
        {
            // Stored as five values followed by command kind 0.
            // The last value selects the shape:
            // 0 - set color
            // 1 - draw line
            // 2 - draw circle
            // 3 - fill circle
            // 4 - draw rectangle
            // 5 - fill rectangle
            // 6 - draw round rectangle
            // 7 - fill round rectangle
            commands[commandCount++] = (short)x;
            commands[commandCount++] = (short)y;
            commands[commandCount++] = (short)width;
            commands[commandCount++] = (short)height;
            commands[commandCount++] = (short)shape;
            commands[commandCount++] = 0;
        }
        catch ( Exception ex )
        {
            System.out.println( "Exception ni addGraphics " + commandCount );
        }
    }
  
    public void drawSprite( int x, int y, int nPattern, int nPalette, int flip )

    {
        try
        {
// x,y : map coordinates of the sprite's anchor
            deferredOps[deferredCount++] = (short)x;
            deferredOps[deferredCount++] = (short)y;
            deferredOps[deferredCount++] = (short)nPattern;
            deferredOps[deferredCount++] = (short)nPalette;
            deferredOps[deferredCount++] = (short)flip;
        }
        catch(Exception e ) 
        {
        }
    }

    public void drawImage( int x, int y, int imageIndex, int arg, int anchor )

    {

        // Queued only if within 32 pixels of the 128x128 area at the camera. With cameraX 100, x
        // must be between 69 and 259.
        if ( x > cameraX - 32 && x < cameraX + 128 + 32 && y > cameraY - 32 && y < cameraY + 128 + 32 && commandCount < commands.length - 2 )
        {
// x,y : coordinates; queued as command kind 2
            commands[commandCount++] = (short)x;
            commands[commandCount++] = (short)y;
            commands[commandCount++] = (short)imageIndex;
            commands[commandCount++] = (short)arg;
            commands[commandCount++] = (short)anchor;
            commands[commandCount++] = 2;
        }

    }

    public void addChar( int x, int y, int ch, int altFont, int arg )
    {

        if ( commandCount < commands.length - 2 )
        {
// x,y : screen coordinates; queued as command kind 4
            commands[commandCount++] = (short)x;
            commands[commandCount++] = (short)y;
            commands[commandCount++] = (short)ch;
            commands[commandCount++] = (short)altFont;
            commands[commandCount++] = (short)arg;
            commands[commandCount++] = 4;
        }
    }

    /**
     * undoCount is not reset here; paintPixels empties it after each blit.
     */
    public void beginFrame()
    {
        deferredCount = 0;
        commandCount = 0;
    }

    public void paintPixels( DirectGraphics g, int x, int y )
    {

        byte[] tData = null;
        short[] tPalette = null;
        short patternId = 0;
        short paletteId = 0;
        if ( map != null )
        {
            ///////// PIXELS ///////////
            for ( int i = 0; i < deferredCount; )
            {
                try
                {
                    short sx = deferredOps[i++];
                    short sy = deferredOps[i++];
                    short nPattern = deferredOps[i++];
                    short nPalette = deferredOps[i++];
                    short flip = deferredOps[i++];

                    patternId = nPattern;
                    paletteId = nPalette;
                    if ( sprites == null )
                    {
                        // The five values are read before this check, so i stays aligned with the
                        // next sprite.
                        continue;
                    }
                    tData = sprites[ nPattern ]; // pattern data
                    tPalette = palettes[ nPalette ]; // palette data

                    // Header: format, width, height, x anchor, y anchor
                    byte format = tData[ 0 ];

                    int wr;     // drawn width
                    int hr;     // drawn height
                    int x2;     // left edge in map pixels
                    int y2;     // top edge in map pixels
                    int sxInc;  // source step per drawn column
                    int syInc;  // source step per drawn row
                    int firstSrc;     // source pixel index of the top-left drawn pixel

                    // The flip mode selects the direction the source pattern is walked in
                    switch ( flip )
            {
            case 1:
                wr = tData[ 2 ];
                hr = tData[ 1 ];
                x2 = sx - ( tData[ 2 ] - tData[ 4 ] );
                y2 = sy - tData[ 3 ];
                sxInc = -hr;
                syInc = 1;
                firstSrc = tData[ 1 ] * ( tData[ 2 ] - 1 );
                break;

            case 2:
                wr = tData[ 1 ];
                hr = tData[ 2 ];
                x2 = sx - ( tData[ 1 ] - tData[ 3 ] );
                y2 = sy - ( tData[ 2 ] - tData[ 4 ] );
                sxInc = -1;
                syInc = -wr;
                firstSrc = tData[ 1 ] * tData[ 2 ] - 1;
                break;

            case 3:
                wr = tData[ 2 ];
                hr = tData[ 1 ];
                x2 = sx - tData[ 4 ];
                y2 = sy - ( tData[ 1 ] - tData[ 3 ] );
                sxInc = hr;
                syInc = -1;
                firstSrc = tData[ 1 ] - 1;
                break;

            case 4:
                wr = tData[ 1 ];
                hr = tData[ 2 ];
                sxInc = -1;
                syInc = wr;
                x2 = sx - ( tData[ 1 ] - tData[ 3 ] );
                y2 = sy - tData[ 4 ];
                firstSrc = tData[ 1 ] - 1;
                break;

            case 5:
                wr = tData[ 2 ];
                hr = tData[ 1 ];
                x2 = sx - tData[ 4 ];
                y2 = sy - tData[ 3 ];
                sxInc = hr;
                syInc = 1;
                firstSrc = 0;
                break;

            default:
                wr = tData[ 1 ];
                hr = tData[ 2 ];
                x2 = sx - tData[ 3 ];
                y2 = sy - tData[ 4 ];
                sxInc = 1;
                syInc = wr;
                firstSrc = 0;
                break;
        }

                    //calculate if the picture will go beyond the left and top boundary that will be shown 
                    if ( x2 < cameraX )
                    {
                        // Skipped drawn columns advance the source by sxInc each, so clipping
                        // works for every flip mode.
                        firstSrc += ( cameraX - x2 ) * sxInc;
                        wr -= cameraX - x2;
                        x2 = cameraX;
                    }

                    if ( ( x2 + wr ) > cameraX + bufWidth )
                    {
                        wr = cameraX + bufWidth - x2;
                    }

                    if ( wr <= 0 )
                    {
// nothing left inside the buffer horizontally, so don't draw anything
                        continue;
                    }

                    if ( y2 < cameraY )
                    {
                        firstSrc += ( cameraY - y2 ) * syInc;
                        hr -= cameraY - y2;
                        y2 = cameraY;
                    }

                    if ( ( y2 + hr ) > cameraY + bufHeight )
                    {
                        hr = cameraY + bufHeight - y2;
                    }

                    if ( hr <= 0 )
                    {
// nothing left inside the buffer vertically, so don't draw anything
                        continue;
                    }

                    int x_index = x2 % bufWidth;
                    int y_index = y2 % bufHeight;

                    int y2Store = y_index;
                    int rem = 0;
                    int remStart;
                    // Split rows that run past the right edge of the buffer
                    if ( ( x_index + wr ) > bufWidth )
                    {
                        // A row running past the right edge is split: remStart pixels from
                        // x_index, and rem pixels from column 0 of the same row. With bufWidth
                        // 144, x_index 140 and wr 10, this gives 4 and 6.
                        remStart = bufWidth - x_index;
                        rem = wr - remStart;
                    } else
                    {
                        remStart = wr;
                    }

                    switch ( format )
            {
            case 0: {
// 4-bit pixels, two per byte, after a 5-byte header
                int src = firstSrc + 10;
                for ( int j = 0; j < hr; j++ )
                {
                    // A sprite may run past the bottom of the ring buffer, and its rows continue
                    // from row 0.
                    if ( y_index >= bufHeight )
                    {
                        y_index -= bufHeight;
                    }
                    int ii = x_index + y_index * bufWidth;
                    int end = ii + remStart;
                    while ( ii < end )
                    {
                        // An even src takes the low nibble and an odd src the high one. src 11
                        // reads the high nibble of byte 5.
                        int colorIndex = ( tData[ src >> 1 ] >> ( ( src << 2 ) & 4 ) ) & 0xf;
                        if ( colorIndex != 0 ) // 0 is transparent
                        {
                            pixels[ ii ] = tPalette[ colorIndex ];
                        }
                        ii++;
                        src += sxInc;
                    }

                    // Wrapped part of the row continues at the start of the same buffer row
                    int jj = ii - bufWidth;
                    int jEnd = jj + rem;
                    while ( jj < jEnd )
                    {
                        int colorIndex = ( tData[ src >> 1 ] >> ( ( src << 2 ) & 4 ) ) & 0xf;
                        if ( colorIndex != 0 ) // 0 is transparent
                        {
                            pixels[ jj ] = tPalette[ colorIndex ];
                        }
                        jj++;
                        src += sxInc;
                    }

                    y_index++;
                    // Undoes the wr column steps of this row, including any wrapped part, and
                    // moves one drawn row on.
                    src += syInc - wr * sxInc;
                }

                break;
            }

            case 1: {
// 8-bit pixels, one per byte, after a 5-byte header
                int src = firstSrc + 5;
                for ( int j = 0; j < hr; j++ )
                {
                    if ( y_index >= bufHeight )
                    {
                        y_index -= bufHeight;
                    }
                    int ii = x_index + y_index * bufWidth;
                    int end = ii + remStart;
                    while ( ii < end )
                    {
                        byte colorIndex = tData[ src ];
                        if ( colorIndex != 0 ) // 0 is transparent
                        {
                            pixels[ ii ] = tPalette[ colorIndex & 0xff ];
                        }
                        ii++;
                        src += sxInc;
                    }

                    // Wrapped part of the row continues at the start of the same buffer row
                    int jj = ii - bufWidth;
                    int jEnd = jj + rem;
                    while ( jj < jEnd )
                    {
                        byte colorIndex = tData[ src ];
                        if ( colorIndex != 0 ) // 0 is transparent
                        {
                            pixels[ jj ] = tPalette[ colorIndex & 0xff ];
                        }
                        jj++;
                        src += sxInc;
                    }

                    y_index++;
                    src += syInc - wr * sxInc;
                }

                break;
            }

            default:
                break;
        }

                    //remember values for undo
                    undoRects[undoCount++] = (short) ( hr );
                    undoRects[undoCount++] = (short) ( wr );
                    undoRects[undoCount++] = (short) ( y2Store );
                    undoRects[undoCount++] = (short) ( x_index );
                }
                catch(Exception e )
                {
                    // A sprite that throws is skipped and the rest of the queue is still drawn.
                    System.out.println( patternId + " pos " + paletteId + " pal " + i + " EXP "+e ) ;
                }
            }

            // Draw to the MIDP canvas's graphics context (g)
            int yy, xx;

            // The buffer is a ring, so it is drawn in up to four copies to make the wrapped image
            // continuous. Map column cameraX lands at canvas x 0. With cameraX 20 and bufWidth
            // 144, the copies go at xx = -20 and 124, and the loop stops before bufWidth - 16.
            for ( yy = ( -cameraY % bufHeight ); yy < ( bufHeight - ( 16 ) ); yy += ( bufHeight ) )
            {
                for ( xx = ( -cameraX % bufWidth ); xx < ( bufWidth - ( 16 ) ); xx += bufWidth )
                {
                    // Offset from buffer coordinates to the canvas
                    g.drawPixels( pixels, false, 0, bufWidth, xx + x, yy + y, bufWidth, bufHeight, 0, 444 );
                }
            }

            // Restore the map tiles under the drawn sprites
            while ( undoCount > 0 )
            {
                // The four pops run left to right, so they yield x_index, y2Store, wr and hr in
                // validateRect's argument order. compareOffset 0 redraws every tile under the
                // sprite from the map.
                validateRect( undoRects[--undoCount], undoRects[--undoCount], undoRects[--undoCount], undoRects[--undoCount], 0 );
            }

        }
    }

    public void paintImages( Graphics g )
    {
        try
        {

            short cmdType;
            int y;
            int w;

            for ( int i = 0; i < commandCount; )
            {
// Command kinds (last value):
// 0 - shape, selected by mode:
//     0 - set color ( red y, green w, blue h )
//     1 - draw line
//     2 - draw circle
//     3 - fill circle
//     4 - draw rectangle
//     5 - fill rectangle
//     6 - draw round rectangle
//     7 - fill round rectangle
// 2 - image w, anchored by mode
// 4 - font character w, in the alternate font when h is not 0
                short x = commands[i++];

                y = commands[i++];
                w = commands[i++];

                short h = commands[i++];
                short mode = commands[i++];
                cmdType = commands[i++];

                if ( cmdType == 0 )
                {
                    switch ( mode )
                    {

                    case 0:
                        g.setColor( y, w, h );
                        break;

                    case 1:
                        g.drawLine( x - cameraX, y - cameraY, w - cameraX, h - cameraY );

                        break;

                    case 2:

                        g.drawArc( x - cameraX - ( w >> 1 ), y - cameraY - ( h >> 1 ), w, h, 0, 360 );

                        break;

                    case 3:

                        g.fillArc( x - cameraX - ( w >> 1 ), y - cameraY - ( h >> 1 ), w, h, 0, 360 );

                        break;

                    case 4:
                        g.drawRect( x - cameraX, y - cameraY, w, h );

                        break;

                    case 5:
                        g.fillRect( x - cameraX, y - cameraY, w, h );

                        break;

                    case 6:
                        g.drawRoundRect( x - cameraX, y - cameraY, w, h, 5, 5 );

                        break;

                    case 7:
                        g.fillRoundRect( x - cameraX, y - cameraY, w, h, 10, 10 );
                        break;

                    }
                } else if ( cmdType == 2 )
                {

                    try
                    {
                        // Mode 17 is drawn centred on x,y in both directions, and any other mode
                        // is passed as the anchor. Image commands use map coordinates.
                        if ( mode == 17 )
                        {
                            g.drawImage( images[ w ], x - cameraX, y - cameraY, Graphics.HCENTER | Graphics.VCENTER );
                        } else
                        {
                            g.drawImage( images[ w ], x - cameraX, y - cameraY, mode );
                        }
                    } catch ( Exception e )
                    {
                    }
                } else if ( cmdType == 4 )
                {
// text: font images hold 13 characters per row, starting at ' '
                    char c = ( char ) w;
                    g.setClip( x, y, charWidth, charHeight );
                    // The font image is moved so that the cell of c lands on x,y, and the clip
                    // shows only that cell. 'A' (65) is cell 33: column 7, row 2.
                    g.drawImage( h == 0 ? images[ fontImageIndex ] : images[ altFontImageIndex ], x - ( c - 32 ) % 13 * charWidth, y - ( c - 32 ) / 13 * charHeight, Graphics.TOP | Graphics.LEFT );
                    // The clip is set back to the buffer size for the commands that follow.
                    g.setClip( 0, 0, bufWidth, bufHeight );
                }

            }
        } catch ( Exception e )
        {
            System.out.println( "Exception in png paint function" );
        }

    }
}
