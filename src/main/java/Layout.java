/**
 * Shares one layout constant, AnimLibrary.percentOf applied to 320 and 60.
 */
public interface Layout
{
    public static final int anchor = AnimLibrary.percentOf(320, 60);

}
