/*
 * Checks decoding of standard Base64 text, padded and unpadded, including the '+' and '/'
 * characters, and checks that a final character carrying leftover non-zero bits is refused.
 */
package com.belsavik.frontlinesms.forms;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64DecoderTest {
	
	@Test
	public void decodesPaddedAndUnpaddedTextAndRefusesLeftoverBits() throws Base64DecodingException {
		assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TWFu".getBytes()));
		assertArrayEquals("Ma".getBytes(), Base64Decoder.decode("TWE=".getBytes()));
		assertArrayEquals("Ma".getBytes(), Base64Decoder.decode("TWE".getBytes()));
		assertArrayEquals("M".getBytes(), Base64Decoder.decode("TQ==".getBytes()));
		// '+' is 62, '/' is 63 and '8' is 60; their bits 111110 111111 111100 give the bytes 0xFB
		// (-5) and 0xFF (-1), with two zero bits left over.
		assertArrayEquals(new byte[] { -5, -1 }, Base64Decoder.decode("+/8=".getBytes()));
		try {
			// 'T' then 'R' leave the bits 0001 after the byte 'M'; with 'Q' in the padded case
			// above, those bits are 0000.
			Base64Decoder.decode("TR==".getBytes());
			fail();
		} catch(Base64DecodingException ex) {
			assertTrue(ex.getMessage().contains("buffer"));
		}
	}
}
