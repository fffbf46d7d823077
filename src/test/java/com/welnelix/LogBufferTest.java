/*
 * Checks LogBuffer as a fixed-size history, read back by index from 0 to numEntries() - 1.
 */
package com.welnelix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogBufferTest {
    private static String read(LogBuffer log) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < log.numEntries(); i++) {
            entries.append(log.readEntry(i));
        }
        return entries.toString();
    }

    @Test
    public void replaysOldestFirstOnceFull() {
        LogBuffer log = new LogBuffer(3);
        log.addEntry("a");
        log.addEntry("b");
        log.addEntry("c");
        assertEquals("abc", read(log));
        // With room for 3, adding d drops a, the oldest, and index 0 then reads b.
        log.addEntry("d");
        assertEquals("bcd", read(log));
    }

    @Test
    public void buffersKeepTheirOwnEntries() {
        LogBuffer log = new LogBuffer(3);
        log.addEntry("a");
        LogBuffer other = new LogBuffer(3);
        other.addEntry("b");
        other.addEntry("c");
        assertEquals("a", read(log));
    }
}
