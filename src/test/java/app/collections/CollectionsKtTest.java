/*
 * Checks that CollectionsKt and SetsKt choose a read-only collection by size. Empty input must
 * give the shared EmptyList or EmptySet instance, one element an equal single-element collection,
 * and two or more the very instance passed in. A null list must throw NullPointerException.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CollectionsKtTest {

    @Test
    public void listsBySize() {
        assertSame(EmptyList.INSTANCE, CollectionsKt.listOf());
        assertEquals(Arrays.asList("a", "b"), CollectionsKt.listOf("a", "b"));
        assertSame(EmptyList.INSTANCE, CollectionsKt.optimizeReadOnlyList(Arrays.asList()));
        assertEquals(List.of("x"), CollectionsKt.optimizeReadOnlyList(Arrays.asList("x")));
        List<String> two = Arrays.asList("x", "y");
        // assertSame rather than assertEquals, so the test fails if a copy is made.
        assertSame(two, CollectionsKt.optimizeReadOnlyList(two));
    }

    @Test
    public void setsBySize() {
        assertSame(EmptySet.INSTANCE, SetsKt.optimizeReadOnlySet(new HashSet<>()));
        assertEquals(Set.of("x"), SetsKt.optimizeReadOnlySet(new HashSet<>(Set.of("x"))));
        Set<String> two = new HashSet<>(Set.of("x", "y"));
        assertSame(two, SetsKt.optimizeReadOnlySet(two));
    }

    @Test(expected = NullPointerException.class)
    public void nullListIsRefused() {
        CollectionsKt.optimizeReadOnlyList(null);
    }
}
