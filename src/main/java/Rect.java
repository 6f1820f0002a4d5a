/**
 * A rectangle whose origin and size are set once by the constructor.
 */
final class Rect
{
    final int x;
    final int y;
    final int width;
    final int height;

    Rect(int i, int j, int k, int l)
    {
        x = i;
        y = j;
        width = k;
        height = l;
    }
}
