package unnamed;

/**
 * Fixed-point helpers with 8 fraction bits, for pixel distances: toInt(sqrt(toFixed(n))) is the
 * square root of n (n up to about 8 000 000, a distance of 2 800 px).
 */
public final class FixedMath {

	private static final int SHIFT = 8;

	public static int toFixed(int n) {
		return n << SHIFT;
	}

	public static int toInt(int fx) {
		return fx >> SHIFT;
	}

	/** The fixed-point square root of a fixed-point value (bitwise integer root of fx << 8). */
	public static int sqrt(int fx) {
		long rest = (long) fx << SHIFT;
		long root = 0;
		long bit = 1L << 62;
		while (bit > rest) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}
}
