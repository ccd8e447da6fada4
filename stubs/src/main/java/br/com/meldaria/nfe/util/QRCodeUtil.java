// Replacement for br.com.meldaria.nfe.util.QRCodeUtil (the maker's NF-e library, not served by any registry).
// A QR Code encoder (ISO/IEC 18004: byte mode, error correction level M, versions 1 to 40).
package br.com.meldaria.nfe.util;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

/**
 * Draws a text as a QR Code image (for the fiscal documents' printouts).
 */
public class QRCodeUtil {

	// Error correction level M: codewords per block and number of blocks, by version (index 0 unused).
	private static final int[] ECC_PER_BLOCK = { -1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28,
			28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28 };
	private static final int[] NUM_BLOCKS = { -1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31,
			33, 35, 37, 38, 40, 43, 45, 47, 49 };
	private static final int FORMAT_LEVEL_M = 0;

	private QRCodeUtil() {
	}

	/**
	 * The text (UTF-8) as a black-on-white QR Code of width x height pixels, with a quiet zone of 4
	 * modules.
	 */
	public static BufferedImage encodeTextToImage(String text, int width, int height) {
		boolean[][] m = encode(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
		int size = m.length;
		int total = size + 8;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int py = 0; py < height; py++) {
			int my = py * total / height - 4;
			for (int px = 0; px < width; px++) {
				int mx = px * total / width - 4;
				boolean dark = mx >= 0 && my >= 0 && mx < size && my < size && m[my][mx];
				img.setRGB(px, py, dark ? 0x000000 : 0xFFFFFF);
			}
		}
		return img;
	}

	/**
	 * The modules (true = dark), [y][x].
	 */
	static boolean[][] encode(byte[] data) {
		int version = 0;
		for (int v = 1; v <= 40; v++) {
			int ccBits = v < 10 ? 8 : 16;
			if (4 + ccBits + data.length * 8 <= dataCodewords(v) * 8) {
				version = v;
				break;
			}
		}
		if (version == 0) {
			throw new IllegalArgumentException("Text too long for a QR Code: " + data.length + " bytes");
		}
		int capacity = dataCodewords(version);
		BitBuffer bb = new BitBuffer();
		bb.append(4, 4);
		bb.append(data.length, version < 10 ? 8 : 16);
		for (byte b : data) {
			bb.append(b & 0xFF, 8);
		}
		bb.append(0, Math.min(4, capacity * 8 - bb.length));
		bb.append(0, (8 - bb.length % 8) % 8);
		for (int pad = 0xEC; bb.length < capacity * 8; pad ^= 0xEC ^ 0x11) {
			bb.append(pad, 8);
		}
		byte[] codewords = new byte[capacity];
		for (int i = 0; i < bb.length; i++) {
			if (bb.get(i)) {
				codewords[i >>> 3] |= 1 << (7 - (i & 7));
			}
		}
		byte[] all = addEccAndInterleave(codewords, version);
		Symbol best = null;
		int bestPenalty = Integer.MAX_VALUE;
		for (int mask = 0; mask < 8; mask++) {
			Symbol s = new Symbol(version);
			s.drawFunctionPatterns();
			s.drawCodewords(all);
			s.applyMask(mask);
			s.drawFormatBits(mask);
			int p = s.penalty();
			if (p < bestPenalty) {
				bestPenalty = p;
				best = s;
			}
		}
		return best.modules;
	}

	static int rawDataModules(int ver) {
		int result = (16 * ver + 128) * ver + 64;
		if (ver >= 2) {
			int numAlign = ver / 7 + 2;
			result -= (25 * numAlign - 10) * numAlign - 55;
			if (ver >= 7) {
				result -= 36;
			}
		}
		return result;
	}

	static int dataCodewords(int ver) {
		return rawDataModules(ver) / 8 - ECC_PER_BLOCK[ver] * NUM_BLOCKS[ver];
	}

	private static byte[] addEccAndInterleave(byte[] data, int ver) {
		int numBlocks = NUM_BLOCKS[ver];
		int blockEccLen = ECC_PER_BLOCK[ver];
		int rawCodewords = rawDataModules(ver) / 8;
		int numShortBlocks = numBlocks - rawCodewords % numBlocks;
		int shortBlockLen = rawCodewords / numBlocks;
		byte[][] blocks = new byte[numBlocks][];
		byte[] divisor = rsDivisor(blockEccLen);
		for (int i = 0, k = 0; i < numBlocks; i++) {
			int datLen = shortBlockLen - blockEccLen + (i < numShortBlocks ? 0 : 1);
			byte[] dat = new byte[datLen];
			System.arraycopy(data, k, dat, 0, datLen);
			k += datLen;
			byte[] ecc = rsRemainder(dat, divisor);
			byte[] block = new byte[shortBlockLen + 1];
			System.arraycopy(dat, 0, block, 0, datLen);
			System.arraycopy(ecc, 0, block, block.length - blockEccLen, blockEccLen);
			blocks[i] = block;
		}
		byte[] result = new byte[rawCodewords];
		for (int i = 0, k = 0; i < blocks[0].length; i++) {
			for (int j = 0; j < blocks.length; j++) {
				if (i != shortBlockLen - blockEccLen || j >= numShortBlocks) {
					result[k++] = blocks[j][i];
				}
			}
		}
		return result;
	}

	private static byte[] rsDivisor(int degree) {
		byte[] result = new byte[degree];
		result[degree - 1] = 1;
		int root = 1;
		for (int i = 0; i < degree; i++) {
			for (int j = 0; j < result.length; j++) {
				result[j] = (byte) gfMultiply(result[j] & 0xFF, root);
				if (j + 1 < result.length) {
					result[j] ^= result[j + 1];
				}
			}
			root = gfMultiply(root, 0x02);
		}
		return result;
	}

	private static byte[] rsRemainder(byte[] data, byte[] divisor) {
		byte[] result = new byte[divisor.length];
		for (byte b : data) {
			int factor = (b ^ result[0]) & 0xFF;
			System.arraycopy(result, 1, result, 0, result.length - 1);
			result[result.length - 1] = 0;
			for (int i = 0; i < result.length; i++) {
				result[i] ^= gfMultiply(divisor[i] & 0xFF, factor);
			}
		}
		return result;
	}

	private static int gfMultiply(int x, int y) {
		int z = 0;
		for (int i = 7; i >= 0; i--) {
			z = (z << 1) ^ ((z >>> 7) * 0x11D);
			z ^= ((y >>> i) & 1) * x;
		}
		return z;
	}

	private static final class BitBuffer {
		private boolean[] bits = new boolean[256];
		int length;

		void append(int value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				if (length == bits.length) {
					bits = java.util.Arrays.copyOf(bits, length * 2);
				}
				bits[length++] = ((value >>> i) & 1) != 0;
			}
		}

		boolean get(int i) {
			return bits[i];
		}
	}

	private static final class Symbol {
		final int version;
		final int size;
		final boolean[][] modules;
		final boolean[][] isFunction;

		Symbol(int version) {
			this.version = version;
			this.size = version * 4 + 17;
			this.modules = new boolean[size][size];
			this.isFunction = new boolean[size][size];
		}

		void set(int x, int y, boolean dark) {
			modules[y][x] = dark;
			isFunction[y][x] = true;
		}

		void drawFunctionPatterns() {
			for (int i = 0; i < size; i++) {
				set(6, i, i % 2 == 0);
				set(i, 6, i % 2 == 0);
			}
			finder(3, 3);
			finder(size - 4, 3);
			finder(3, size - 4);
			int[] pos = alignmentPositions();
			int n = pos.length;
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					if (!(i == 0 && j == 0 || i == 0 && j == n - 1 || i == n - 1 && j == 0)) {
						for (int dy = -2; dy <= 2; dy++) {
							for (int dx = -2; dx <= 2; dx++) {
								set(pos[i] + dx, pos[j] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
							}
						}
					}
				}
			}
			drawFormatBits(0);
			if (version >= 7) {
				int rem = version;
				for (int i = 0; i < 12; i++) {
					rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
				}
				int bits = version << 12 | rem;
				for (int i = 0; i < 18; i++) {
					boolean bit = ((bits >>> i) & 1) != 0;
					int a = size - 11 + i % 3;
					int b = i / 3;
					set(a, b, bit);
					set(b, a, bit);
				}
			}
		}

		private void finder(int x, int y) {
			for (int dy = -4; dy <= 4; dy++) {
				for (int dx = -4; dx <= 4; dx++) {
					int dist = Math.max(Math.abs(dx), Math.abs(dy));
					int xx = x + dx;
					int yy = y + dy;
					if (xx >= 0 && xx < size && yy >= 0 && yy < size) {
						set(xx, yy, dist != 2 && dist != 4);
					}
				}
			}
		}

		private int[] alignmentPositions() {
			if (version == 1) {
				return new int[0];
			}
			int numAlign = version / 7 + 2;
			int step = version == 32 ? 26 : (version * 4 + numAlign * 2 + 1) / (numAlign * 2 - 2) * 2;
			int[] result = new int[numAlign];
			result[0] = 6;
			for (int i = 0, pos = size - 7; i < numAlign - 1; i++, pos -= step) {
				result[numAlign - 1 - i] = pos;
			}
			return result;
		}

		void drawFormatBits(int mask) {
			int data = FORMAT_LEVEL_M << 3 | mask;
			int rem = data;
			for (int i = 0; i < 10; i++) {
				rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
			}
			int bits = (data << 10 | rem) ^ 0x5412;
			for (int i = 0; i <= 5; i++) {
				set(8, i, bit(bits, i));
			}
			set(8, 7, bit(bits, 6));
			set(8, 8, bit(bits, 7));
			set(7, 8, bit(bits, 8));
			for (int i = 9; i < 15; i++) {
				set(14 - i, 8, bit(bits, i));
			}
			for (int i = 0; i < 8; i++) {
				set(size - 1 - i, 8, bit(bits, i));
			}
			for (int i = 8; i < 15; i++) {
				set(8, size - 15 + i, bit(bits, i));
			}
			set(8, size - 8, true);
		}

		private static boolean bit(int x, int i) {
			return ((x >>> i) & 1) != 0;
		}

		void drawCodewords(byte[] data) {
			int i = 0;
			for (int right = size - 1; right >= 1; right -= 2) {
				if (right == 6) {
					right = 5;
				}
				for (int vert = 0; vert < size; vert++) {
					for (int j = 0; j < 2; j++) {
						int x = right - j;
						boolean upward = ((right + 1) & 2) == 0;
						int y = upward ? size - 1 - vert : vert;
						if (!isFunction[y][x] && i < data.length * 8) {
							modules[y][x] = bit(data[i >>> 3], 7 - (i & 7));
							i++;
						}
					}
				}
			}
		}

		void applyMask(int mask) {
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					boolean invert;
					switch (mask) {
					case 0: invert = (x + y) % 2 == 0; break;
					case 1: invert = y % 2 == 0; break;
					case 2: invert = x % 3 == 0; break;
					case 3: invert = (x + y) % 3 == 0; break;
					case 4: invert = (x / 3 + y / 2) % 2 == 0; break;
					case 5: invert = x * y % 2 + x * y % 3 == 0; break;
					case 6: invert = (x * y % 2 + x * y % 3) % 2 == 0; break;
					default: invert = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
					}
					if (!isFunction[y][x] && invert) {
						modules[y][x] = !modules[y][x];
					}
				}
			}
		}

		/** Runs of 5 or more, 2x2 blocks and the dark/light balance (the standard's rules 1, 2 and 4). */
		int penalty() {
			int p = 0;
			for (int a = 0; a < size; a++) {
				int runRow = 1;
				int runCol = 1;
				for (int b = 1; b < size; b++) {
					if (modules[a][b] == modules[a][b - 1]) {
						runRow++;
					} else {
						p += runRow >= 5 ? runRow - 2 : 0;
						runRow = 1;
					}
					if (modules[b][a] == modules[b - 1][a]) {
						runCol++;
					} else {
						p += runCol >= 5 ? runCol - 2 : 0;
						runCol = 1;
					}
				}
				p += (runRow >= 5 ? runRow - 2 : 0) + (runCol >= 5 ? runCol - 2 : 0);
			}
			int dark = 0;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (modules[y][x]) {
						dark++;
					}
					if (x + 1 < size && y + 1 < size) {
						boolean c = modules[y][x];
						if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) {
							p += 3;
						}
					}
				}
			}
			int total = size * size;
			int k = (Math.abs(dark * 20 - total * 10) + total - 1) / total - 1;
			return p + Math.max(0, k) * 10;
		}
	}
}
