package com.esri.arcgis.discovery.security;

/**
 * BASE64 Encoder and Decoder implementation.
 */
public class Base64 {
	private static final int DECODE_TABLE_SIZE = 255;
	private static final int ENCODE_TABLE_SIZE = 64;
	private static final int BITS_PER_GROUP = 24;
	private static final int BYTE_BITS = 8;
	private static final int SHORT_BITS = 16;
	private static final int HALF_BYTE_BITS = 4;
	private static final int HIGH_BIT_MASK = -128;

	/**
	 * Table mapping of BASE64 8 bit values to 6 bit values.
	 */
	private static byte[] DECODE_TABLE = new byte[DECODE_TABLE_SIZE];

	/**
	 * Table mapping of 6 bit values to BASE64 8 bit values.
	 */
	private static byte[] ENCODE_TABLE = new byte[ENCODE_TABLE_SIZE];

	/**
	 * Initialize the Decode and Encode tables.
	 */
	static {
		// fill decode table with -1
		for (int j = 0; j < DECODE_TABLE_SIZE; j++)
			DECODE_TABLE[j] = -1;

		// Create mapping table to map 8bit BASE64 characters to 6 bit values.
		for (int j = 'Z'; j >= 'A'; j--) {
			DECODE_TABLE[j] = (byte) (0 + (j - 'A'));
		}
		for (int j = 'z'; j >= 'a'; j--) {
			DECODE_TABLE[j] = (byte) (26 + (j - 'a'));
		}
		for (int j = '9'; j >= '0'; j--) {
			DECODE_TABLE[j] = (byte) (52 + (j - '0'));
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		// Create mapping table to map 6 bit values to BASE64 8 bit character.
		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (byte) ('A' + i);
		}
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE_TABLE[i] = (byte) ('a' + j);
		}

		for (int i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE_TABLE[i] = (byte) ('0' + j);
		}
		ENCODE_TABLE[62] = (byte) '+';
		ENCODE_TABLE[63] = (byte) '/';
	}

	private static final byte PAD_BYTE = (byte) '=';

	/**
	 * Tests if a string is in BASE64 format.
	 * 
	 * @param isValidString
	 *            is the input string.
	 * @return boolean indicating if string is in BASE64 format.
	 */
	public static boolean isBase64(String isValidString) {
		return isArrayByteBase64(isValidString.getBytes());
	}

	/**
	 * Tests if an octet in matches a legal 8 bit BASE64 character (MIME).
	 * 
	 * @param octect
	 *            is the input byte.
	 * @return boolean indicating if byte is legal.
	 */
	public static boolean isBase64(byte octect) {

		/*
		 * shortcircuit '==' first test ensures pad_byte is legal, even if it is
		 * an invalid member in the decode table
		 */

		return octect == PAD_BYTE || (octect >= 0 && DECODE_TABLE[octect] != -1);
	}

	/**
	 * Tests if a byte array is legal BASE64 payload.
	 * 
	 * @param arrayOctect
	 *            is the input byte.
	 * @return boolean indicating if array is legal.
	 */
	public static boolean isArrayByteBase64(byte[] arrayOctect) {

		for (int i = 0, length = arrayOctect.length; i < length; i++) {

			if (!isBase64(arrayOctect[i]))
				return false;
		}

		return true;
	}

	/**
	 * Encodes a byte array into a BASE64 representation.
	 * 
	 * @param binaryData
	 *            is the input data to encode.
	 * @return an array of bytes with the encoded results.
	 */
	public static byte[] encode(byte[] binaryData) {

		int byteLength = binaryData.length * BYTE_BITS;
		int remainder = byteLength % BITS_PER_GROUP;
		int iterations = byteLength / BITS_PER_GROUP;
		byte[] base64;
		if (remainder != 0)
			base64 = new byte[(iterations + 1) * 4];
		else
			base64 = new byte[iterations * 4];

		int boctet;
		byte b1;
		byte b2;
		byte b3;
		byte d1;
		byte d2;
		byte sixBits;
		byte sixBits2;
		byte fourBits;
		byte twoBits;
		byte twoBits2;
		int offset;

		for (int i = 0; i < iterations; i++) {
			offset = i * 3;
			b1 = binaryData[offset];
			b2 = binaryData[offset + 1];
			b3 = binaryData[offset + 2];

			fourBits = (byte) (b2 & 0x0f);
			twoBits = (byte) (b1 & 0x03);

			offset = i * 4;

			sixBits = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? b1 >> 2
					: (b1) >> 2 ^ 0xc0);
			sixBits2 = (byte) ((b2 & HIGH_BIT_MASK) == 0 ? b2 >> 4
					: (b2) >> 4 ^ 0xf0);
			twoBits2 = (byte) ((b3 & HIGH_BIT_MASK) == 0 ? b3 >> 6
					: (b3) >> 6 ^ 0xfc);
			base64[offset] = ENCODE_TABLE[sixBits];
			base64[offset + 1] = ENCODE_TABLE[sixBits2
					| (twoBits << HALF_BYTE_BITS)];
			base64[offset + 2] = ENCODE_TABLE[(fourBits << 2) | twoBits2];
			base64[offset + 3] = ENCODE_TABLE[(b3 & 0x3f)];
		}

		offset = iterations * 3;
		boctet = iterations * 4;
		if (remainder == BYTE_BITS) {
			b1 = binaryData[offset];
			twoBits = (byte) (b1 & 0x03);
			d1 = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? b1 >> 2
					: (b1) >> 2 ^ 0xc0);

			base64[boctet] = ENCODE_TABLE[d1];
			base64[boctet + 1] = ENCODE_TABLE[twoBits << HALF_BYTE_BITS];
			base64[boctet + 2] = PAD_BYTE;
			base64[boctet + 3] = PAD_BYTE;
		}

		if (remainder == SHORT_BITS) {
			b1 = binaryData[offset];
			b2 = binaryData[offset + 1];

			fourBits = (byte) (b2 & 0x0f);
			twoBits = (byte) (b1 & 0x03);

			d1 = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? b1 >> 2
					: (b1) >> 2 ^ 0xc0);
			d2 = (byte) ((b2 & HIGH_BIT_MASK) == 0 ? b2 >> 4
					: (b2) >> 4 ^ 0xf0);

			base64[boctet] = ENCODE_TABLE[d1];
			base64[boctet + 1] = ENCODE_TABLE[d2
					| (twoBits << HALF_BYTE_BITS)];
			base64[boctet + 2] = ENCODE_TABLE[fourBits << 2];
			base64[boctet + 3] = PAD_BYTE;
		}
		
		return base64;
	}

	/**
	 * Decodes a byte array from a BASE64 format to an byte array.
	 * 
	 * @param base64Data
	 *            is the BASE64 array of data to decode.
	 * @return a byte array containing the decoded data bytes.
	 */
	public static byte[] decode(byte[] base64Data) {
		// handle the edge case, so we don't have to worry about it later
		if (base64Data.length == 0)
			return new byte[0];

		byte
		// third letter of a quartet
		sep1,
		// fourth letter of a quartet
		sep2,
		// sextet for the first letter
		pos1,
		// sextet for the second letter
		pos2;

		int iterations = base64Data.length / 4;

		int end = base64Data.length;
		while (base64Data[end - 1] == '=')
			if (--end == 0)
				return new byte[0];

		byte[] decoded = new byte[end - iterations];

		byte d1;
		byte d2;
		byte plain1;
		byte plain2;
		byte plain3;

		int inIx,
		outIx = 0;
		for (int i = 0; i < iterations; i++) {
			inIx = i * 4;
			sep1 = base64Data[inIx + 2];
			sep2 = base64Data[inIx + 3];

			pos1 = DECODE_TABLE[base64Data[inIx + 0]];
			pos2 = DECODE_TABLE[base64Data[inIx + 1]];
			if (sep1 == '=' || sep2 == '=') {
				if (sep1 == '=')
					decoded[outIx++] = (byte) ((pos1 << 2) | (pos2 >> 4));

				else if (sep2 == '=') {
					sep1 = DECODE_TABLE[sep1];
					decoded[outIx++] = (byte) ((pos1 << 2) | (pos2 >> 4));
					decoded[outIx++] = (byte) ((0x00f & pos2) << 4
							| ((sep1 >> 2) & 0x00f));
				}
			} else {
				d1 = DECODE_TABLE[sep1];
				d2 = DECODE_TABLE[sep2];

				plain2 = (byte) (((pos2 & 0x00f) << 4) | ((d1 >> 2) & 0x00f));
				plain3 = (byte) ((d1 << 6) | d2);

				plain1 = (byte) ((pos1 << 2) | (pos2 >> 4));

				decoded[outIx++] = plain1;
				decoded[outIx++] = plain2;
				decoded[outIx++] = plain3;
			}
		}

		return decoded;
	}
}
