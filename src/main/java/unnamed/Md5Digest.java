package unnamed;

/**
 * MD5 of a string. 32-bit words are held in longs, and only their low 32 bits reach the output.
 */
public final class Md5Digest {
	private static final byte[] PADDING = { -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	/**
	 * state holds the four chaining words, count the message length in bits (low word, high word),
	 * buffer the partial 64-byte block.
	 */
	private long[] state = new long[4];
	private long[] count = new long[2];
	private byte[] buffer = new byte[64];

	private String hexDigest;
	private byte[] digest = new byte[16];

	/**
	 * Creates new Md5Digest instance.
	 */
	private Md5Digest() {
		reset();
	}

	/**
	 * Reset buffers to the initial state.
	 */
	private void reset() {
		count[0] = 0L;
		count[1] = 0L;

		// Load magic initialization constants
		state[0] = 1732584193L;
		state[1] = 4023233417L;
		state[2] = 2562383102L;
		state[3] = 271733878L;
	}

	/**
	 * Round 1 transformation. Adds F(b, c, d), <code>x</code> and <code>t</code>
	 * to <code>a</code>, rotates it left by <code>s</code> and adds <code>b</code>.
	 *
	 * @param a long
	 * @param b long
	 * @param c long
	 * @param d long
	 * @param x long
	 * @param s long
	 * @param t long
	 *
	 * @return long
	 */
	private long ff(long a, long b, long c, long d, long x, long s, long t) {
		long n = a + ((b & c | ~b & d) + x + t);
		// The rotation is done in int, so bits moved past bit 31 are dropped rather than kept in
		// the long.
		return ((int) n << (int) s | (int) n >>> (int) (32L - s)) + b;
	}

	/**
	 * Round 2 transformation: adds G(b, c, d) = (b & d) | (c & ~d), x and t to a, rotates left by
	 * s and adds b.
	 */
	private long gg(long a, long b, long c, long d, long x, long s, long t) {
		long n = a + ((b & d | c & ~d) + x + t);
		return ((int) n << (int) s | (int) n >>> (int) (32L - s)) + b;
	}

	/**
	 * Round 3 transformation. Adds H(b, c, d), <code>x</code> and <code>t</code>
	 * to <code>a</code>, rotates it left by <code>s</code> and adds <code>b</code>.
	 *
	 * @param a long
	 * @param b long
	 * @param c long
	 * @param d long
	 * @param x long
	 * @param s long
	 * @param t long
	 *
	 * @return long
	 */
	private long hh(long a, long b, long c, long d, long x, long s, long t) {
		long n = a + ((b ^ c ^ d) + x + t);
		return ((int) n << (int) s | (int) n >>> (int) (32L - s)) + b;
	}

	/**
	 * Round 4 transformation. Adds I(b, c, d), <code>x</code> and <code>t</code>
	 * to <code>a</code>, rotates it left by <code>s</code> and adds <code>b</code>.
	 *
	 * @param a long
	 * @param b long
	 * @param c long
	 * @param d long
	 * @param x long
	 * @param s long
	 * @param t long
	 *
	 * @return long
	 */
	private long ii(long a, long b, long c, long d, long x, long s, long t) {
		long n = a + ((c ^ (b | ~d)) + x + t);
		return ((int) n << (int) s | (int) n >>> (int) (32L - s)) + b;
	}

	/**
	 * Applies input data to this <code>MD5</code> algorithm.
	 *
	 * @param input byte[]
	 * @param ilen int
	 */
	private void update(byte[] input, int ilen) {
		byte[] buf = new byte[64];
		int i;

		// Compute number of bytes mod 64
		int index = (int) (count[0] >>> 3) & 0x3f;

		// Update number of bits
		count[0] += ilen << 3;
		if (count[0] < ilen << 3)
			count[1]++;
		count[1] += ilen >>> 29;

		// Transform as many times as possible.
		i = 0;
		// partLen bytes complete the buffered block. Whole 64-byte chunks then go straight from
		// input, and the remainder (under 64 bytes) is buffered from index 0.
		int partLen = 64 - index;

		if (ilen >= partLen) {
			copyBytes(buffer, input, index, i, partLen);
			transform(buffer);

			for (i = partLen; i + 63 < ilen; i += 64) {
				copyBytes(buf, input, 0, i, 64);
				transform(buf);
			}

			index = 0;
		}

		copyBytes(buffer, input, index, i, ilen - i);
	}

	/**
	 * Copies <code> len </code> bytes from <code> src </code> starting at element
	 * <code> srcOffset </code> to <code> dst </code> starting at element <code>dstOffset</code>.
	 *
	 * @param dst byte[]
	 * @param src byte[]
	 * @param dstOffset int
	 * @param srcOffset int
	 * @param len int
	 */
	private static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int len) {
		for (int i = 0; i < len; ++i)
			dst[dstOffset + i] = src[srcOffset + i];
	}

	/**
	 * MD5 block transform process.
	 *
	 * @param b byte[]
	 */
	private void transform(byte[] b) {
		long a, b1, c, d;
		long[] x = new long[16];

		a = state[0];
		b1 = state[1];
		c = state[2];
		d = state[3];

		// Little-endian: byte j is the lowest byte of the word, byte j + 3 the highest.
		for (int i = 0, j = 0; j < 64; ++i, j += 4)
			x[i] = toUnsignedLong(b[j]) | toUnsignedLong(b[j + 1]) << 8 | toUnsignedLong(b[j + 2]) << 16
					| toUnsignedLong(b[j + 3]) << 24;

		//Round 1
		a = ff(a, b1, c, d, x[0], 7, 3614090360L); // 1
		d = ff(d, a, b1, c, x[1], 12, 3905402710L); // 2
		c = ff(c, d, a, b1, x[2], 17, 606105819L); // 3
		b1 = ff(b1, c, d, a, x[3], 22, 3250441966L); // 4
		a = ff(a, b1, c, d, x[4], 7, 4118548399L); // 5
		d = ff(d, a, b1, c, x[5], 12, 1200080426L); // 6
		c = ff(c, d, a, b1, x[6], 17, 2821735955L); // 7
		b1 = ff(b1, c, d, a, x[7], 22, 4249261313L); // 8
		a = ff(a, b1, c, d, x[8], 7, 1770035416L); // 9
		d = ff(d, a, b1, c, x[9], 12, 2336552879L); // 10
		c = ff(c, d, a, b1, x[10], 17, 4294925233L); // 11
		b1 = ff(b1, c, d, a, x[11], 22, 2304563134L); // 12
		a = ff(a, b1, c, d, x[12], 7, 1804603682L); // 13
		d = ff(d, a, b1, c, x[13], 12, 4254626195L); // 14
		c = ff(c, d, a, b1, x[14], 17, 2792965006L); // 15
		b1 = ff(b1, c, d, a, x[15], 22, 1236535329L); // 16

		//Round 2
		a = gg(a, b1, c, d, x[1], 5, 4129170786L); // 17
		d = gg(d, a, b1, c, x[6], 9, 3225465664L); // 18
		c = gg(c, d, a, b1, x[11], 14, 643717713L); // 19
		b1 = gg(b1, c, d, a, x[0], 20, 3921069994L); // 20
		a = gg(a, b1, c, d, x[5], 5, 3593408605L); // 21
		d = gg(d, a, b1, c, x[10], 9, 38016083L); // 22
		c = gg(c, d, a, b1, x[15], 14, 3634488961L); // 23
		b1 = gg(b1, c, d, a, x[4], 20, 3889429448L); // 24
		a = gg(a, b1, c, d, x[9], 5, 568446438L); // 25
		d = gg(d, a, b1, c, x[14], 9, 3275163606L); // 26
		c = gg(c, d, a, b1, x[3], 14, 4107603335L); // 27
		b1 = gg(b1, c, d, a, x[8], 20, 1163531501L); // 28
		a = gg(a, b1, c, d, x[13], 5, 2850285829L); // 29
		d = gg(d, a, b1, c, x[2], 9, 4243563512L); // 30
		c = gg(c, d, a, b1, x[7], 14, 1735328473L); // 31
		b1 = gg(b1, c, d, a, x[12], 20, 2368359562L); // 32

		//Round 3
		a = hh(a, b1, c, d, x[5], 4, 4294588738L); // 33
		d = hh(d, a, b1, c, x[8], 11, 2272392833L); // 34
		c = hh(c, d, a, b1, x[11], 16, 1839030562L); // 35
		b1 = hh(b1, c, d, a, x[14], 23, 4259657740L); // 36
		a = hh(a, b1, c, d, x[1], 4, 2763975236L); // 37
		d = hh(d, a, b1, c, x[4], 11, 1272893353L); // 38
		c = hh(c, d, a, b1, x[7], 16, 4139469664L); // 39
		b1 = hh(b1, c, d, a, x[10], 23, 3200236656L); // 40
		a = hh(a, b1, c, d, x[13], 4, 681279174L); // 41
		d = hh(d, a, b1, c, x[0], 11, 3936430074L); // 42
		c = hh(c, d, a, b1, x[3], 16, 3572445317L); // 43
		b1 = hh(b1, c, d, a, x[6], 23, 76029189L); // 44
		a = hh(a, b1, c, d, x[9], 4, 3654602809L); // 45
		d = hh(d, a, b1, c, x[12], 11, 3873151461L); // 46
		c = hh(c, d, a, b1, x[15], 16, 530742520L); // 47
		b1 = hh(b1, c, d, a, x[2], 23, 3299628645L); // 48

		//Round 4
		a = ii(a, b1, c, d, x[0], 6, 4096336452L); // 49
		d = ii(d, a, b1, c, x[7], 10, 1126891415L); // 50
		c = ii(c, d, a, b1, x[14], 15, 2878612391L); // 51
		b1 = ii(b1, c, d, a, x[5], 21, 4237533241L); // 52
		a = ii(a, b1, c, d, x[12], 6, 1700485571L); // 53
		d = ii(d, a, b1, c, x[3], 10, 2399980690L); // 54
		c = ii(c, d, a, b1, x[10], 15, 4293915773L); // 55
		b1 = ii(b1, c, d, a, x[1], 21, 2240044497L); // 56
		a = ii(a, b1, c, d, x[8], 6, 1873313359L); // 57
		d = ii(d, a, b1, c, x[15], 10, 4264355552L); // 58
		c = ii(c, d, a, b1, x[6], 15, 2734768916L); // 59
		b1 = ii(b1, c, d, a, x[13], 21, 1309151649L); // 60
		a = ii(a, b1, c, d, x[4], 6, 4149444226L); // 61
		d = ii(d, a, b1, c, x[11], 10, 3174756917L); // 62
		c = ii(c, d, a, b1, x[2], 15, 718787259L); // 63
		b1 = ii(b1, c, d, a, x[9], 21, 3951481745L); // 64

		// Adding into state chains this block into the next one. The sums may pass 32 bits, but
		// only the low 32 are encoded.
		state[0] += a;
		state[1] += b1;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * Encodes input <code>long</code> array into output byte array.
	 *
	 * @param out byte[]
	 * @param in long[]
	 * @param len int
	 */
	private static void encodeLongs(byte[] out, long[] in, int len) {
		// Writes the low 32 bits of each long as 4 bytes, least significant first. len counts
		// bytes and must be a multiple of 4.
		for (int i = 0, j = 0; j < len; ++i, j += 4) {
			out[j] = (byte) (in[i] & 0xFFL);
			out[j + 1] = (byte) ((in[i] >>> 8) & 0xFFL);
			out[j + 2] = (byte) ((in[i] >>> 16) & 0xFFL);
			out[j + 3] = (byte) ((in[i] >>> 24) & 0xFFL);
		}
	}

	/**
	 * Returns provided byte as unsigned long.
	 *
	 * @param b byte
	 *
	 * @return long
	 */
	private static long toUnsignedLong(byte b) {
		// Byte -1 becomes 255, so OR-ing bytes into a word does not spread sign bits.
		long x = b;
		if (x >= 0) {
			return x;
		} else {
			x = b & 0xff;
			return x;
		}
	}

	public static String md5Hex(String input) {
		Md5Digest md5Digest = new Md5Digest();
		md5Digest.reset();
		// getBytes uses the platform default encoding, so non-ASCII input can hash differently on
		// different devices.
		byte[] inputBytes = input.getBytes();
		md5Digest.update(inputBytes, inputBytes.length);

		byte[] bits = new byte[8];
		// The bit length is captured before padding, because the padding updates count as well.
		encodeLongs(bits, md5Digest.count, 8);

		// Padd to 56 byte (mod 64)
		int index = (int) (md5Digest.count[0] >>> 3) & 0x3f;
		// Pads the length to 56 mod 64, leaving 8 bytes for the bit length: index 10 gives 46
		// bytes, index 56 gives 64, index 60 gives 60.
		int padLen = (index < 56) ? (56 - index) : (120 - index);
		md5Digest.update(PADDING, padLen);

		md5Digest.update(bits, 8);
		encodeLongs(md5Digest.digest, md5Digest.state, 16);
		md5Digest.hexDigest = "";
		for (int i = 0; i < 16; ++i) {
			byte val = md5Digest.digest[i];
			// Two uppercase hex digits per byte, high nibble first, giving 32 characters.
			md5Digest.hexDigest += new String(new char[]
			{
					"0123456789ABCDEF".toCharArray()[(((val) >>> 4) & 0x0f)],
					"0123456789ABCDEF".toCharArray()[(((val) >>> 0) & 0x0f)]
			});
		}
		return md5Digest.hexDigest;
	}
}
