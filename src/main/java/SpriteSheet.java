/*
 * Pairs a sheet image with the cell rectangles that index sprites within it.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    public Image image;
    public Rect cells[];

    private SpriteSheet()
    {
    }

    SpriteSheet(Image image1, Rect arect[])
    {
        image = image1;
        cells = arect;
    }
}
