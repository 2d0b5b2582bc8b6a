/*
 * Reads 16-bit values from a ByteBuffer window set by offset and length; each construction creates
 * the shared ClockSource if it is still null.
 */
package unnamed;

import java.nio.ByteBuffer;

public class BufferTable {

    public int index;
    public ByteBuffer buffer;
    public int offset;
    public int length;

    public BufferTable() {
        // make sure the shared instance exists
        if (ClockSource.clockSourceInstance == null)
            ClockSource.clockSourceInstance = new ClockSource();
    }

    public final int getShortAt(int idx) {
        int value = 0;
        // An index at or past length returns 0 without reading the buffer.
        if (idx < this.length)
            value = this.buffer.getShort(this.offset + idx);
        return value;
    }
}
