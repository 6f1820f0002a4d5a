/**
 * Holds one map layer's loaded data; every field starts null or -1.
 */
final class MapLayer {

	byte[] commands = null;
	byte[] spriteIds = null;
	byte[] cells = null;
	byte imageIndex = -1;
	byte nameIndex = -1;
	byte type = -1;
	byte scale = -1;
	short cellWidth = -1;
	short cellHeight = -1;

}
