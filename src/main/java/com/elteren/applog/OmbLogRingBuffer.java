/*
 * Fixed-capacity in-memory log buffer that overwrites its oldest line once full. All access is
 * synchronized.
 */
package com.elteren.applog;

import java.util.ArrayList;
import java.util.List;

final class OmbLogRingBuffer {
  private final int capacity;
  private final List<String> lines;
  private int start;

  OmbLogRingBuffer(int capacity) {
    this.capacity = capacity;
    this.lines = new ArrayList<>(capacity);
    this.start = 0;
  }

  synchronized void append(String line) {
    if (lines.size() < capacity) {
      lines.add(line);
    } else {
      // When the buffer is full, start marks the oldest slot. With capacity 3, appending a, b, c,
      // d leaves [d, b, c] and start 1, so snapshot rebuilds b, c, d in order.
      lines.set(start, line);
      start = (start + 1) % capacity;
    }
  }

  synchronized List<String> snapshot() {
    if (lines.size() < capacity) {
      return new ArrayList<>(lines);
    }
    List<String> out = new ArrayList<>(capacity);
    for (int i = 0; i < capacity; i += 1) {
      out.add(lines.get((start + i) % capacity));
    }
    return out;
  }

  synchronized int size() {
    return lines.size();
  }

  synchronized void clear() {
    lines.clear();
    start = 0;
  }
}
