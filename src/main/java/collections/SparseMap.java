/*
 * Stores int-keyed values in two parallel arrays, with keys sorted ascending in the first size
 * slots so that lookups can use binary search. put appends directly when the key is larger than
 * the last key, and otherwise falls back to insert, which shifts entries to keep the order. Slots
 * holding the DELETED marker count as absent for lookups and are squeezed out by gc. size, keyAt
 * and valueAt run gc first when the garbage flag is set, so indices passed to keyAt and valueAt
 * refer to the compacted layout. Both arrays always grow together to the length
 * ArrayHelpers.idealIntArraySize picks.
 */
package collections;

/**
 * Maps int keys to objects. Keys are kept sorted; slots marked as deleted are
 * compacted lazily.
 */
public class SparseMap<E> implements Cloneable {
	
	/**
	 * keys[i] pairs with values[i], and only indices below size are live.
	 */
	private int[] keys;
	private Object[] values;
	private int size;
    
    /**
     * The sentinel is compared by identity, and it is private, so no stored value can be mistaken
     * for it.
     */
    private static final Object DELETED = new Object();
    
    private boolean garbage = false;
    
	public SparseMap() {
		this(10);
    }
    
	public SparseMap(int initialCapacity) {
		if (initialCapacity == 0) {
			this.keys = ArrayHelpers.EMPTY_INTS;
			this.values = ArrayHelpers.EMPTY_OBJECTS;
		} else {
			initialCapacity = ArrayHelpers.idealIntArraySize(initialCapacity);
			this.keys = new int[initialCapacity];
			this.values = new Object[initialCapacity];
		}
	}
	
	/**
	 * Slides each live entry down over the DELETED slots in one pass, keeping key order. For
	 * example, values [a, DELETED, b] become [a, b] with size 2, and each moved entry leaves null
	 * behind.
	 */
	private void gc() {

		int n = size;
		int o = 0;
		int[] keys = this.keys;
		Object[] values = this.values;

		for (int i = 0; i < n; i++) {
			Object val = values[i];

			if (val != DELETED) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
					values[i] = null;
				}

				o++;
			}
		}

		garbage = false;
		size = o;
	}
	
	public void put(int key, E value) {
		int i = size;
		// A key at or below the last key needs a sorted position or may replace an existing entry,
		// so it goes through insert; a larger key is simply appended. With keys [3, 7], put(9)
		// appends while put(5) inserts between them.
		if (i != 0 && key <= keys[i - 1]) {
			insert(key, value);
			return;
		}
		
		// Compacting first may free room and avoid growing the arrays.
		if (garbage && size >= keys.length) {
			gc();
		}
		
		i = size;
		if (i >= keys.length) {
			int newSize = ArrayHelpers.idealIntArraySize(i + 1);

			int[] nkeys = new int[newSize];
			Object[] nvalues = new Object[newSize];

			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);

			keys = nkeys;
			values = nvalues;
		}
		
		keys[i] = key;
		values[i] = value;
		size = i + 1;
	}
	
	public void clear() {
		int n = size;
		Object[] values = this.values;

		for (int i = 0; i < n; i++) {
			// Only value slots are nulled, to drop references; stale keys beyond size are ignored.
			values[i] = null;
		}

		size = 0;
		garbage = false;
    }
	
    @SuppressWarnings("unchecked")
    @Override
    public SparseMap<E> clone(){
        SparseMap<E> clone = null;
        try {
            clone = (SparseMap<E>) super.clone();
            // Both arrays are copied so that changes to the clone do not reach this map; the
            // stored value objects themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
        }
        return clone;
    }
	
    public E get(int key) {
    	return getOrDefault(key, null);
    }
    
    @SuppressWarnings("unchecked")
	public E getOrDefault(int key, E valueIfKeyNotFound) {
		int i = ArrayHelpers.binarySearch(keys, size, key);
		if (i < 0 || values[i] == DELETED) {
			return valueIfKeyNotFound;
        } else {
        	return (E) values[i];
        }
    }
	
	public int keyAt(int index) {
		if (garbage) {
			gc();
		}

		return keys[index];	
	}
	
	public void insert(int key, E value) {
		int i = ArrayHelpers.binarySearch(keys, size, key);

		if (i >= 0) {
			values[i] = value;
		} else {
			// binarySearch returns the bitwise complement of the insertion point when the key is
			// absent. For keys [3, 7] and key 5 it returns ~1, so i becomes 1 and 7 shifts one
			// place right.
			i = ~i;

			// A DELETED slot at the insertion point already lies between the right neighbours, so
			// reusing it keeps the order without any shifting.
			if (i < size && values[i] == DELETED) {
				keys[i] = key;
				values[i] = value;
				return;
			}

			if (garbage && size >= keys.length) {
				gc();

				// Search again because indices may have changed.
				i = ~ArrayHelpers.binarySearch(keys, size, key);
			}

			if (size >= keys.length) {
				int n = ArrayHelpers.idealIntArraySize(size + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			if (size - i != 0) {
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}

			keys[i] = key;
			values[i] = value;
			size++;
		}
	}
	
	public int size() {
		if (garbage) {
			gc();
		}

		return size;
	}
	
	@SuppressWarnings("unchecked")
	public E valueAt(int index) {
		if (garbage) {
			gc();
		}

		return (E) values[index];	
	}
	
	@Override
	public String toString() {
	    if (size() <= 0) {
	        return "{}";
	    }
	    StringBuilder buffer = new StringBuilder(size * 28);
	    buffer.append('{');
	    for (int i = 0; i < size; i++) {
	        if (i > 0) {
	            buffer.append(", ");
	        }
	        int key = keyAt(i);
	        buffer.append(key);
	        buffer.append('=');
	        E value = valueAt(i);
	        // A map that holds itself as a value prints a marker instead of recursing forever.
	        if (value != this) {
	            buffer.append(value);
	        } else {
	            buffer.append("(this Map)");
	        }
	    }
	    buffer.append('}');
	    return buffer.toString();
	}
}
