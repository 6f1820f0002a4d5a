/**
 * Holds one keyframe's fields with no behavior; nextIndex starts at -1.
 */
final class Keyframe {

	int duration;
	byte easing;
	short[] values;
	byte[] payload;
	long timestamp;
	short nextIndex = -1;

}
