/**
 * Two mutable static ints, initially 57 and 90, open to package code.
 */
public class Layout {
    static int offsetX = 57;
    static int offsetY = 90;
}
