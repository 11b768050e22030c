/*
 * Checks NetData's binary encoding with round trips through encode and read. The round trips cover
 * every scalar and array kind, nested and empty child lists, and boolean arrays packed into bits.
 * The tests also check that read fails with EOFException on truncated input and names an unknown
 * type byte in its message.
 */
package com.belsavik.netdata;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class NetDataTest {
    
    /**
     * Decodes exactly the bytes that encode produced, so any mismatch between the two shows up as
     * a difference.
     */
    private static NetData roundTrip(NetData node) throws IOException {
        return NetData.read(new DataInputStream(new ByteArrayInputStream(node.encode())));
    }
    
    @Test
    public void everyTypeReadsBackAsEncoded() throws IOException {
        // The inner node holds one child of each scalar kind plus an empty child list; the root
        // adds one node of each array kind.
        final NetData inner = NetData.ofChildren(20, new NetData[] {
            new NetData(1, 1, 1, null),
            new NetData(2, 2, -7, null),
            new NetData(3, 3, -300, null),
            new NetData(4, 4, 'q', null),
            new NetData(5, 5, 123456789, null),
            new NetData(6, 6, 0, Long.valueOf(-9876543210L)),
            new NetData(7, 7, 0, "text"),
            NetData.ofChildren(8, new NetData[0]),
        });
        final NetData root = NetData.ofChildren(1, new NetData[] {
            inner,
            new NetData(9, 9, 3, new boolean[] { true, false, true }),
            new NetData(10, 10, 2, new byte[] { -1, 2 }),
            new NetData(11, 11, 2, new short[] { -2, 300 }),
            new NetData(12, 12, 2, new char[] { 'a', 'z' }),
            NetData.ofIntArray(13, new int[] { -1, 70000 }),
            new NetData(14, 14, 1, new long[] { Long.MIN_VALUE }),
            new NetData(15, 15, 2, new String[] { "x", "" }),
        });
        
        final NetData back = roundTrip(root);
        // toString compares the whole trees; the asserts after it check payload objects directly,
        // such as the Long and the short array.
        assertEquals(root.toString(), back.toString());
        assertEquals(8, back.getChildren().length);
        assertEquals(Long.valueOf(-9876543210L), back.getChildren()[0].getChildren()[5].data);
        assertEquals(0, back.getChildren()[0].getChildren()[7].getChildren().length);
        assertArrayEquals(new short[] { -2, 300 }, (short[]) back.getChildren()[3].data);
    }
    
    @Test
    public void booleanArraysOfAnyLengthReadBack() throws IOException {
        // A length of 8 fills exactly one byte, while 10 and 17 end partway into a second and a
        // third byte; flags 0, 3, 6 and so on are set.
        for (int n : new int[] { 8, 10, 17 }) {
            final boolean[] flags = new boolean[n];
            for (int i = 0; i < n; i += 3) {
                flags[i] = true;
            }
            final NetData node = NetData.ofChildren(1, new NetData[] { new NetData(9, 4, n, flags) });
            assertTrue(Arrays.equals(flags, (boolean[]) roundTrip(node).getChildren()[0].data));
        }
        // Up to eight flags fit in one byte, element i at bit i.
        final byte[] bytes = NetData.ofChildren(1, new NetData[] { new NetData(9, 4, 3, new boolean[] { true, false, true }) }).encode();
        // With flags 0 and 2 set, the last encoded byte is 1 + 4 = 5.
        assertEquals(5, bytes[bytes.length - 1]);
    }
    
    @Test
    public void readRefusesUnknownTypesAndShortData() throws IOException {
        final byte[] bytes = NetData.ofIntArray(1, new int[] { 1, 2 }).encode();
        // Dropping the final byte leaves read short of input, which must show as an EOFException,
        // checked by the instanceof below.
        final Exception shortData = assertThrows(Exception.class, () ->
                NetData.read(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)))));
        assertTrue(shortData instanceof EOFException);
        final Exception unknown = assertThrows(Exception.class, () ->
                NetData.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 0x25, 16, 1 }))));
        assertEquals("Unknown type: 16", unknown.getMessage());
    }
}
