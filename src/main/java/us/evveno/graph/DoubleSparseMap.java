package us.evveno.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps double keys to Objects, kept sorted by key. Removed entries are marked
 * and only dropped when the arrays are compacted.
 */
public class DoubleSparseMap<E>
          implements Cloneable, Iterable<E>
{
    /**
     * Private sentinel compared by identity, so a caller-supplied value can never be mistaken for
     * a removed slot.
     */
    private static final Object tombstone = new Object();

    /**
     * Set by removeAt. Compaction is put off until index access, size(), or an insert into full
     * arrays.
     */
    private boolean needsCompaction = false;

    private double[] keys;

    private Object[] vals;

    /**
     * Until compaction runs, size also counts tombstoned slots.
     */
    private int size;

    /**
     * Creates a new map containing no mappings.
     */
    public DoubleSparseMap()
    {
        this(14);
    }

    /**
     * Creates a new map containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.
     */
    public DoubleSparseMap(int initialCapacity)
    {
        keys = new double[initialCapacity];
        vals = new Object[initialCapacity];
        size = 0;
    }

    /**
     * Searches only the first size slots. Returns the index on a hit, or the complement of the
     * insertion point on a miss.
     */
    static int binarySearch(double[] array, int size, double value)
    {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi)
        {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            final int mid = (lo + hi) >>> 1;
            final double midVal = array[mid];

            if (midVal < value)
                lo = mid + 1;
            else if (midVal > value)
                hi = mid - 1;
            else
            {
                // Neither smaller nor larger: order by bit pattern (signed zeros, NaN)
                long midBits = Double.doubleToLongBits(midVal);
                long valBits = Double.doubleToLongBits(value);

                if (midBits == valBits)
                    return mid;
                else if (midBits < valBits)
                    lo = mid + 1;
                else
                    hi = mid - 1;
            }
        }
        // For example, searching 2.5 in [1, 2, 3] ends with lo = 2 and returns -3; callers recover
        // 2 with ~.
        return ~lo; // value not present
    }

    /**
     * Removes any deleted items from the array.
     */
    private void compact()
    {
        final int size = this.size;
        final double[] keys = this.keys;
        final Object[] vals = this.vals;

        // The holes are overwritten in place; the arrays are not shrunk.
        int a = 0;
        // Moves live entries down in their original order, so keys stay sorted and indices shift
        // down past each removed slot.
        for (int b = 0; b < size; b++)
        {
            // Don't copy deleted elements
            Object val = vals[b];
            if (val != tombstone)
            {
                if (b != a)
                {
                    keys[a] = keys[b];
                    vals[a] = val;
                    vals[b] = null;
                }
                a++;
            }
        }

        needsCompaction = false;
        this.size = a;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(double key)
    {
        return getOrDefault(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public E getOrDefault(double key, E valueIfNull)
    {
        int i = binarySearch(keys, size, key);
        // A tombstoned slot reads as absent.
        return (i < 0 || vals[i] == tombstone) ? valueIfNull : (E)vals[i];
    }

    /**
     * Returns a shallow copy of this map.
     */
    public DoubleSparseMap<E> copy()
    {
        DoubleSparseMap<E> clone = null;
        try
        {
            // Shallow copy: the arrays are cloned but the value objects are shared. The class
            // implements Cloneable, so the catch is not expected to run.
            clone = (DoubleSparseMap<E>)super.clone();
            clone.keys = keys.clone();
            clone.vals = vals.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            /* ignore */
        }
        return clone;
    }

    /**
     * Removes the mapping at the specified index.
     */
    public void removeAt(int index)
    {
        // Takes a raw slot index and does not compact first. Removing the same slot twice has no
        // further effect.
        if (vals[index] != tombstone)
        {
            vals[index] = tombstone;
            needsCompaction = true;
        }
    }

    /**
     * Compacts first, so an index obtained before a removal may now point at a different entry.
     */
    public double keyAt(int index)
    {
        if (needsCompaction)
            compact();

        return keys[index];
    }

    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size()
    {
        if (needsCompaction)
            compact();

        return size;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there 
     * was one.
     */
    public void put(double key, E value)
    {
        int i = binarySearch(keys, size, key);
        if (i >= 0)
            vals[i] = value;
        else
        {
            i = ~i;

            // A tombstone at the insertion point holds a larger key and follows a smaller one, so
            // overwriting it keeps the order without shifting.
            if (i < size && vals[i] == tombstone)
            {
                keys[i] = key;
                vals[i] = value;
                return;
            }

            // Compacts only when the arrays are full, to avoid growing. The search is repeated
            // because compaction moves slots.
            if (needsCompaction && size >= keys.length)
            {
                compact();

                // find again index for i because compact() changes it
                i = ~binarySearch(keys, size, key);
            }

            if (size >= keys.length)
            {
                // Grows by a fixed 16 slots; for example, a full array of 14 grows to 30.
                int n = size + 16;

                double[] nkeys = new double[n];
                Object[] nvals = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(vals, 0, nvals, 0, vals.length);

                keys = nkeys;
                vals = nvals;
            }

            // Shifts the tail right by one to open slot i.
            if (size - i != 0)
            {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(vals, i, vals, i + 1, size - i);
            }

            keys[i] = key;
            vals[i] = value;
            size++;
        }
    }

    /**
     * Returns the value for the <code>index</code>th key-value mapping that
     * this map stores.
     */
    public E valueAt(int index)
    {
        if (needsCompaction)
            compact();

        return (E)vals[index];
    }

    /**
     * Appends the specified key-value mapping to the end of this map.
     * 
     * <p>
     * If the key is not larger than the last key, the mapping is inserted
     * with {@link #put(double, Object)} instead.
     * </p>
     * 
     * @param key key index mapping from.
     * @param value value mapped from {@code key}.
     */
    public void append(double key, E value)
    {
        // Fast path only for a key above the last one. Equal or smaller keys go through put, so
        // order and uniqueness hold.
        if (size != 0 && key <= keys[size - 1])
        {
            put(key, value);
            return;
        }

        if (needsCompaction && size >= keys.length)
            compact();

        int pos = size;
        if (pos >= keys.length)
        {
            int n = size + 16;

            double[] nkeys = new double[n];
            Object[] nvals = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(vals, 0, nvals, 0, vals.length);

            keys = nkeys;
            vals = nvals;
        }

        keys[pos] = key;
        vals[pos] = value;
        size = pos + 1;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    @SuppressWarnings("unchecked")
    public Iterator<E> iterator()
    {
        return new Iterator<E>()
        {
            int index = 0;

            // end is taken after size() compacts, so it counts live entries only.
            int end = size();

            @Override
            public boolean hasNext()
            {
                return index < end;
            }

            @Override
            public E next()
            {
                if (index >= size)
                    throw new NoSuchElementException();

                return valueAt(index++);
            }

            @Override
            public void remove()
            {
                if (index <= 0 || (index < size && vals[index] == tombstone))
                    throw new IllegalStateException();

                removeAt(--index);
                end--;
            }
        };
    }

    /**
     * Provides a meaningful String identifying the contents of this object.
     * @return a non-null String
     */
    @Override
    public String toString()
    {
        String toString;
        int size = size();
        if (size <= 0)
        {
            toString = "{}";
        }
        else
        {
            StringBuilder res = new StringBuilder(size * 28);
            res.append('{');
            for (int i = 0; i < size; i++)
            {
                if (i > 0)
                {
                    res.append(", ");
                }
                final double key = keyAt(i);
                res.append(key);
                res.append('=');
                E value = valueAt(i);
                // A map stored inside itself prints as a marker instead of recursing forever.
                if (value != this)
                {
                    res.append(value);
                }
                else
                {
                    res.append("(this Map)");
                }
            }
            res.append('}');
            toString = res.toString();
        }
        return toString;
    }

}
