package us.evveno.graph;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Linked tiles of a fixed size, stored by tile index.
 */
public class TileGrid
{
    public final int tileSize;
    private final ConcurrentMap<Long, Page2D> tiles;

    public TileGrid(int tileSize)
    {
        this.tileSize = tileSize;
        tiles = new ConcurrentHashMap<Long, Page2D>();
    }

    // Floor division, so negative positions map to negative tile indices
    private long tileIndex(long t)
    {
        // With tileSize 10: 15 maps to 1, -1 to -1, -10 to -1, and -11 to -2.
        return (t >= 0) ? t / tileSize : (t + 1) / tileSize - 1;
    }

    public Collection<Page2D> getTiles()
    {
        return tiles.values();
    }

    /**
     * to is exclusive. The method is synchronized so concurrent callers do not create two tiles
     * for the same index; getTiles reads the concurrent map without locking.
     */
    public synchronized Page2DSet tilesBetween(long from, long to)
    {
        long first = tileIndex(from);
        long last = tileIndex(to - 1);

        Page2D prev = null;
        Page2D tile = tiles.get(first);
        // Follows the nextPage links. Where a link is missing, it looks up or creates the tile for
        // x and links it after the one before.
        for (long x = first; x <= last; x++, tile = tile.nextPage)
        {
            if (tile == null)
            {
                // Reuse the tile for this index if it already exists
                tile = tiles.get(x);
                if (tile == null)
                {
                    tile = new Page2D(x, tileSize);
                    tiles.put(x, tile);
                }

                if (prev != null)
                {
                    prev.nextPage = tile;
                    tile.previousPage = prev;
                }
            }
            prev = tile;
        }
        // The count includes both ends; for example, indices -1 through 1 give 3 tiles.
        return new Page2DSet(tiles.get(first), tiles.get(last), (int)((last - first) + 1), tileSize);
    }
}
