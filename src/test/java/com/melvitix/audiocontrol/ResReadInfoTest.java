/*
 * Builds ResReadInfo waiters by hand and feeds them message lists to pin down how isOK matches.
 * Every listed position must hold its byte, and the first such message is kept as result.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** A waiter matches the first message that holds its bytes at its positions. */
public class ResReadInfoTest {

    /**
     * match_seq lists positions, and match_data holds the byte expected at each, pairwise.
     */
    private static ResReadInfo waiter(int[] positions, byte[] data) {
        ResReadInfo waiter = new ResReadInfo();
        waiter.match_seq = positions;
        waiter.match_data = data;
        return waiter;
    }

    @Test
    public void theFirstMessageMatchingEveryPositionBecomesTheResult() {
        ResReadInfo waiter = waiter(new int[] {0, 3}, new byte[] {0x55, 0x01});
        byte[] tooShort = {0x55, 0x00, 0x01};
        byte[] other = {0x55, 0x00, 0x00, 0x02};
        byte[] match = {0x55, 0x00, 0x00, 0x01, 0x09};
        byte[] later = {0x55, 0x07, 0x07, 0x01};
        // Too short to reach position 3, a null entry, and a wrong byte at 3 give no match.
        assertFalse(waiter.isOK(Arrays.asList(tooShort, null, other)));
        // match is picked rather than later, though both fit the pattern.
        assertTrue(waiter.isOK(Arrays.asList(other, match, later)));
        assertArrayEquals(match, waiter.result);
        // Once a result is held, isOK returns true even for a list with no match, and so does the
        // int overload.
        assertTrue(waiter.isOK(Collections.singletonList(other)));
        assertTrue(waiter.isOK(0));
    }

    @Test
    public void anEmptyOrUnevenPatternNeverMatches() {
        byte[] message = {0x02, 0x01, 0x00};
        // An empty pattern, pattern arrays of different lengths, or a null array never match, even
        // where the bytes agree.
        assertFalse(waiter(new int[0], new byte[0]).isOK(Collections.singletonList(message)));
        assertFalse(waiter(new int[] {0, 1}, new byte[] {0x02}).isOK(Collections.singletonList(message)));
        assertFalse(waiter(null, new byte[] {0x02}).isOK(Collections.singletonList(message)));
        assertFalse(waiter(new int[] {0}, null).isOK(Collections.singletonList(message)));
        // Without a held result, isOK(10) is false.
        assertFalse(waiter(new int[] {0}, new byte[] {0x02}).isOK(10));
    }
}
