/*
 * Decodes Base64 bytes into raw bytes, using a lookup table built once at class load and a bit
 * buffer that gives up one byte for each 8 bits gathered.
 */
package com.belsavik.frontlinesms.forms;

final class Base64Decoder {
	
	/** Maps (character - '+') to its 6-bit value, or -1 for characters that are not valid */
	private static final byte[] decodeTable;

	static {
		// Indexed by character minus '+'; 80 slots span the valid characters, and every slot not
		// filled below stays -1.
		decodeTable = new byte[80];
		for(int i = 0; i < decodeTable.length; ++i) {
			decodeTable[i] = -1;
		}
		for(int i = 25; i >= 0; --i) {
			decodeTable[22 + i] = (byte) i;
			decodeTable[54 + i] = (byte) (26 + i);
		}
		for(int i = 9; i >= 0; --i) {
			decodeTable[5 + i] = (byte) (52 + i);
		}
		decodeTable[0] = 62;
		decodeTable[4] = 63;
	}

	public static byte[] decode(byte[] data) throws Base64DecodingException {
		// Output size: 6 unpadded characters give 3*2 + (6 - 8) = 4 bytes, and each trailing '='
		// removes one more.
		int l = 3 * ((data.length + 2) >> 2);
		if(l == 0) return data;
		l += data.length - (((data.length + 2) >> 2) << 2);
		if(data[data.length - 1] == '=') {
			if(data[data.length - 2] == '=') --l;
			--l;
		}
		byte[] bytes = new byte[l];
		int bytepos = 0;
		int buffer = 0;
		int bufferlen = 2 * 8;
		for(int i = 0; i < data.length && data[i] != '='; ++i) {
			// Masking makes characters below '+' wrap to large indexes, so they fail the range
			// check.
			final int tableIndex = (data[i] - '+') & 255;
			if(tableIndex > 79 || decodeTable[tableIndex] < 0) {
				throw new Base64DecodingException("Illegal Base64 data - character '" + (char)data[i] + "' is not valid");
			} else {
				bufferlen -= 6;
				buffer |= decodeTable[tableIndex] << bufferlen;
				if(bufferlen <= 8) {
					bytes[bytepos++] = (byte) (buffer >> 8);
					buffer = (buffer & 255) << 8;
					bufferlen += 8;
				}
			}
		}
		if(buffer != 0x0) throw new Base64DecodingException("something wrong with the data: buffer still contains data");
		return bytes;
	}
}
