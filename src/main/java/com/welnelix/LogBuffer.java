package com.welnelix;

// Log buffer is a array of strings holding the latest log entries.
class LogBuffer {
    private String[] entry;
    private int maxEntries;
    private int numEntries;
    private int readIndex;
    private int writeIndex;

    LogBuffer(int maxEntries) {
        this.maxEntries = maxEntries;
        this.numEntries = 0;
        this.readIndex = 0;
        this.writeIndex = 0;

        entry = new String[this.maxEntries];
    }

    // Add a log entity to the buffer. Set the write_index to next write position.  If the buffer is full then keep
    // track of read index.  The read index points at the oldest entity, the next one to be overwritten.
    void addEntry(String e) {
        entry[writeIndex] = e;
        writeIndex = (writeIndex + 1) % maxEntries;

        if (numEntries < maxEntries) {
            numEntries = numEntries + 1;
        }

        if (numEntries == maxEntries) {
            readIndex = writeIndex;
        }
    }

    // Return the Nth log entry.
    String readEntry(int n) {
        return entry[(readIndex + n) % maxEntries];
    }

    // Return the number of entries in the log.
    int numEntries() {
        return this.numEntries;
    }

    // Empty the log.
    void reset() {
        for (int i=0; i<maxEntries; i++) {
            entry[i] = "";
            this.numEntries = 0;
            this.readIndex = 0;
            this.writeIndex = 0;
        }
    }
}
