/*
 * Sizes hash collections so n entries fit without a resize: n = 6 gives 6 / 0.75 + 1 = 9.
 */
package unnamed;

public final class CollectionSizes {
    private CollectionSizes() {}

    /** A hash capacity that holds n entries at the default load factor (0.75) without resizing. */
    public static int mapCapacity(int n) {
        return (int) (n / 0.75f) + 1;
    }
}
