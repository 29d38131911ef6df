/*
 * Checks that SparseMap keeps int keys in ascending order whatever the insertion order, replaces
 * the value on a duplicate put, and grows past its starting capacity of 2. A second test checks
 * that a clone changes independently, that a map holding itself prints (this Map), and that clear
 * empties the map.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseMapTest {

    @Test
    public void keepsKeysSortedReplacesDuplicatesAndGrows() {
        SparseMap<String> map = new SparseMap<>(2);
        // Keys 40, 38, down to 2 make 20 entries. insert(5) adds a 21st, and put(10) only replaces
        // a value.
        for (int k = 40; k > 0; k -= 2) {
            map.put(k, "v" + k);
        }
        map.insert(5, "five");
        map.put(10, "ten");

        assertEquals(21, map.size());
        for (int i = 1; i < map.size(); i++) {
            assertEquals(true, map.keyAt(i - 1) < map.keyAt(i));
        }
        assertEquals(2, map.keyAt(0));
        // The keys in order start 2, 4, 5, so five sits at index 2.
        assertEquals("five", map.valueAt(2));
        assertEquals("ten", map.get(10));
        assertNull(map.get(7));
        assertEquals("none", map.getOrDefault(41, "none"));
    }

    @Test
    public void cloneChangesIndependentlyAndClearEmpties() {
        SparseMap<Object> map = new SparseMap<>(0);
        map.put(1, "a");
        SparseMap<Object> copy = map.clone();
        copy.put(2, "b");
        // The map now holds itself as a value, which toString must print as (this Map) rather than
        // recurse.
        map.put(1, map);

        assertEquals("{1=(this Map)}", map.toString());
        assertEquals("{1=a, 2=b}", copy.toString());
        map.clear();
        assertEquals(0, map.size());
        assertEquals("{}", map.toString());
    }
}
