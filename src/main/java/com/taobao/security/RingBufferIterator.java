/*
 * Walks a RingBuffer in FIFO order by an offset, cursor, counted from head; the array slot is
 * (head + cursor) % capacity. next and remove throw ConcurrentModificationException once the
 * buffer's modCount differs from the value captured at creation. remove changes head, tail and
 * size but not modCount, so removeAll and retainAll can keep iterating.
 */
package com.taobao.security;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

final class RingBufferIterator
  implements Iterator
{
  final RingBuffer buffer;
  int cursor = 0;

  int lastReturned = -1;

  int expectedModCount;

  RingBufferIterator(RingBuffer buffer)
  {
    this.buffer = buffer;
    this.expectedModCount = this.buffer.modCount;
  }

  private synchronized void checkModCount() {
    if (this.buffer.modCount != this.expectedModCount)
      throw new ConcurrentModificationException();
  }

  @Override
  public final synchronized boolean hasNext()
  {
    // Compares against the live size, so each removal moves the end in by one.
    return this.cursor != this.buffer.size();
  }

  @Override
  public final synchronized Object next() {
    checkModCount();
    Object element = this.buffer.elements[((this.buffer.head + this.cursor) % this.buffer.capacity)];
    this.lastReturned = (this.cursor++);
    return element;
  }

  @Override
  public final synchronized void remove() {
    if (this.lastReturned == -1) {
      throw new IllegalStateException();
    }
    checkModCount();

    // Turns the offset back into an array slot, then applies the same two shifts as
    // RingBuffer.remove(Object).
    int i = (this.buffer.head + this.lastReturned) % this.buffer.capacity;

    if (i >= this.buffer.head) {
      System.arraycopy(this.buffer.elements, this.buffer.head, this.buffer.elements, (this.buffer.head + 1) % this.buffer.capacity, this.lastReturned);
      this.buffer.head = ((this.buffer.head + 1) % this.buffer.capacity);

      this.buffer.size -= 1;
    } else {
      System.arraycopy(this.buffer.elements, i + 1, this.buffer.elements, i, this.buffer.size - this.lastReturned - 1);
      this.buffer.tail = ((this.buffer.tail - 1) % this.buffer.capacity);

      this.buffer.size -= 1;
    }

    // Either shift moves every later element down one offset, so stepping cursor back keeps the
    // next call on the first unvisited element. Clearing lastReturned blocks a second remove
    // before next.
    if (this.lastReturned < this.cursor) {
      this.cursor -= 1;
    }
    this.lastReturned = -1;
  }
}
