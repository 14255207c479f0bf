/*
 * With a limit of 10, LimitOutputStream forwards exactly 10 bytes through its three write forms, 6
 * + 3 + 1, then rejects the eleventh byte and flags the overflow.
 */
package emds.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The size limit of serialized messages counts each written byte once.
 */
class LimitOutputStreamTest
{
    @Test
    void limitCountsEachByteOnce() throws IOException
    {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        LimitOutputStream out = new LimitOutputStream(10, target);
        out.write(new byte[6]);
        // Only the 3 bytes in the given range count toward the limit, not the 8 of the array.
        out.write(new byte[8], 0, 3);
        out.write(1);
        assertFalse(out.isMessageSizeOverLimit());
        assertEquals(10, target.size());
        // The eleventh byte throws, sets the flag and never reaches the target, which stays at 10
        // bytes.
        assertThrows(IOException.class, () -> out.write(2));
        assertTrue(out.isMessageSizeOverLimit());
        assertEquals(10, target.size());
    }
}
