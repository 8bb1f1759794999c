/*
 * Fixed-capacity FIFO queue over a circular array; when full, add overwrites the oldest element
 * instead of failing. head indexes the oldest live slot, tail the newest, and size counts live
 * slots. Readers walk from head for size steps modulo capacity. Mutators bump modCount, which
 * RingBufferIterator checks; its remove also edits head, tail and size directly. Every public
 * method except size is synchronized on the buffer.
 */
package com.taobao.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

public final class RingBuffer
  implements Queue
{
  /**
   * Backing array; its length must equal capacity, and setCapacity changes both together.
   */
  Object[] elements = new Object[5];

  int capacity = 5;

  int head = 0;

  /**
   * Java's % keeps the sign, so tail starts at -1 and the first add moves it to 0.
   */
  int tail = (this.head - 1) % this.capacity;

  int size = 0;

  int modCount;

  /**
   * Shrinking below size first polls away the oldest surplus, so the newest elements survive. The
   * rest are then drained in order into a new array starting at slot 0. Example: capacity 5
   * holding a..e, setCapacity(3) polls a and b, leaving c, d, e in slots 0..2 with head 0 and tail
   * 2.
   */
  public final synchronized void setCapacity(int newCapacity)
  {
    if (newCapacity != this.capacity) {
      if ((newCapacity < this.capacity) && (newCapacity < this.size))
      {
        int i = this.size - newCapacity;

        for (int j = 0; j < i; j++) {
          poll();
        }
      }
      int i = 0; int j = 0;
      Object[] resized = new Object[newCapacity]; j = this.size;

      for (i = 0; i < j; i++) {
        resized[i] = poll();
      }

      this.elements = resized;
      this.head = 0;
      this.tail = (j - 1);

      this.size = j;
      this.modCount = 0;

      this.capacity = newCapacity;
    }
  }

  /**
   * Layout: one count byte (size & 0xFF), then for each element a two-byte big-endian length
   * followed by its default-charset bytes. Example: ["ab"] gives 01 00 02 61 62. Null elements
   * write nothing but are still included in the count. Non-String elements throw
   * ClassCastException.
   */
  public final synchronized byte[] toBytes()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write((byte)(this.size & 0xFF));
    int i = this.head;
    for (int n = 0; n < this.size; n++) {
      if (this.elements[i] != null) {
        byte[] elementBytes = ((String)this.elements[i]).getBytes();
        if (elementBytes != null) {
          out.write((byte)(elementBytes.length >> 8));
          out.write((byte)elementBytes.length);

          try
          {
            out.write(elementBytes, 0, elementBytes.length & 0xFFFF);
          } catch (Exception writeError) {
            try {
              out.close();
            } catch (IOException closeError) {
              closeError.printStackTrace();
            }
            return null;
          }
        }
      }

      i = (i + 1) % this.capacity;
    }

    byte[] bytes = out.toByteArray();
    try
    {
      out.close();
    } catch (IOException closeError) {
      closeError.printStackTrace();
    }
    return bytes;
  }

  /**
   * When full, tail steps onto the oldest slot and overwrites it, and size stays at capacity.
   * Example: capacity 5, head 0, tail 4; add sets tail to 0, and head becomes (0+1+5-5)%5 = 1.
   */
  @Override
  public final synchronized boolean add(Object element)
  {
    this.modCount += 1;

    this.tail = ((this.tail + 1) % this.capacity);

    this.elements[this.tail] = element;

    this.size = (this.size + 1 > this.capacity ? this.capacity : this.size + 1);

    // Adding capacity keeps the operand non-negative, since tail+1 is at least 0 and size never
    // exceeds capacity.
    this.head = ((this.tail + 1 + this.capacity - this.size) % this.capacity);

    return true;
  }

  /**
   * A collection larger than capacity leaves only its last capacity elements, in iteration order.
   */
  @Override
  public final synchronized boolean addAll(Collection collection) {
    Iterator iterator = collection.iterator();

    while (true) { if (!iterator.hasNext()) break; Object element = iterator.next();
      add(element);
    }
    return true;
  }

  /**
   * Only the indices reset. Old references stay in elements until later adds overwrite them.
   */
  @Override
  public final synchronized void clear()
  {
    this.modCount += 1;

    this.size = 0;
    this.head = 0;

    this.tail = ((this.head - 1) % this.capacity);
  }

  @Override
  public final synchronized boolean contains(Object element)
  {
    if (element == null) {
      // Scans only the live range, from head for size elements.
      int i = this.head;
      for (int n = 0; n < this.size; n++) {
        if (this.elements[i] == null) {
          return true;
        }
        i = (i + 1) % this.capacity;
      }

    }
    else
    {
      int k = this.head;
      for (int n = 0; n < this.size; n++) {
        if (element.equals(this.elements[k])) {
          return true;
        }
        k = (k + 1) % this.capacity;
      }
    }
    return false;
  }

  @Override
  public final synchronized boolean containsAll(Collection collection)
  {
    // A larger collection fails here even if its extra members are duplicates of elements held
    // here.
    if (collection.size() > this.size) {
      return false;
    }

    Iterator iterator = collection.iterator();

    while (true) { if (!iterator.hasNext()) break; Object element = iterator.next();
      if (!contains(element)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final synchronized Object element()
  {
    if (this.size == 0) {
      throw new NoSuchElementException();
    }

    return this.elements[this.head];
  }

  @Override
  public final synchronized boolean isEmpty()
  {
    return this.size == 0;
  }

  @Override
  public final synchronized Iterator iterator()
  {
    return new RingBufferIterator(this);
  }

  @Override
  public final synchronized boolean offer(Object element)
  {
    return add(element);
  }

  @Override
  public final synchronized Object peek()
  {
    if (this.size == 0) return null;

    return this.elements[this.head];
  }

  @Override
  public final synchronized Object poll()
  {
    // modCount rises even when the buffer is empty. The vacated slot keeps its reference until it
    // is overwritten.
    Object oldest = null;
    this.modCount += 1;

    if (this.size == 0) return oldest;

    oldest = this.elements[this.head];

    this.head = ((this.head + 1) % this.capacity);

    this.size -= 1;

    return oldest;
  }

  @Override
  public final synchronized Object remove()
  {
    this.modCount += 1;

    if (this.size == 0) {
      throw new NoSuchElementException();
    }

    Object oldest = this.elements[this.head];
    this.head = ((this.head + 1) % this.capacity);

    this.size -= 1;
    return oldest;
  }

  /**
   * A match at or after head is removed by shifting the j earlier elements one slot forward and
   * advancing head. Example: head 1 holding b, c, d in slots 1..3; removing c copies b into slot
   * 2, so head becomes 2 and the queue reads b, d. A match that wrapped to before head instead
   * pulls the later elements back by one and retracts tail.
   */
  @Override
  public final synchronized boolean remove(Object element)
  {
    int j = 0;
    this.modCount += 1;

    if (element == null) {
      int i = this.head;

      while (j < this.size) {
        if (this.elements[i] == null) {
          if (i >= this.head) {
            System.arraycopy(this.elements, this.head, this.elements, (this.head + 1) % this.capacity, j);
            this.head = ((this.head + 1) % this.capacity);

            this.size -= 1;
            return true;
          }

          System.arraycopy(this.elements, i + 1, this.elements, i, this.size - j - 1);
          // tail may become -1 here, and add's (tail + 1) % capacity brings it back to 0.
          this.tail = ((this.tail - 1) % this.capacity);

          this.size -= 1;
          return true;
        }

        j++;
        i++;
        i %= this.capacity;
      }
    } else {
      // Same shift rules as the null branch, matching with equals.
      int k = this.head;
      while (j < this.size) {
        if (element.equals(this.elements[k])) {
          if (k >= this.head) {
            System.arraycopy(this.elements, this.head, this.elements, (this.head + 1) % this.capacity, j);
            this.head = ((this.head + 1) % this.capacity);

            this.size -= 1;
            return true;
          }

          System.arraycopy(this.elements, k + 1, this.elements, k, this.size - j - 1);
          this.tail = ((this.tail - 1) % this.capacity);

          this.size -= 1;
          return true;
        }

        j++;
        k++;
        k %= this.capacity;
      }
    }

    return false;
  }

  @Override
  public final synchronized boolean removeAll(Collection collection)
  {
    int i = 0;
    Iterator iterator = iterator();
    // Removing through the iterator keeps its cursor in step. modCount is raised afterwards, by
    // the number removed.
    while (iterator.hasNext()) {
      if (collection.contains(iterator.next())) {
        iterator.remove();
        i++;
      }
    }
    this.modCount += i;

    return i != 0;
  }

  @Override
  public final synchronized boolean retainAll(Collection collection) {
    int i = 0;
    Iterator iterator = iterator();
    while (iterator.hasNext())
      if (!collection.contains(iterator.next())) {
        iterator.remove();
        i++;
      }
    this.modCount += i;

    return i != 0;
  }

  @Override
  public final int size() {
    return this.size;
  }

  @Override
  public final synchronized Object[] toArray()
  {
    Object[] copy = new Object[this.size];
    int i = 0; int j = this.head;
    while (i < this.size) {
      copy[i] = this.elements[j];

      j = (j + 1) % this.capacity;

      i++;
    }

    return copy;
  }

  @Override
  public final synchronized Object[] toArray(Object[] array)
  {
    // An array that is too small is replaced by a new one of the same component type, filled in
    // FIFO order.
    if (array.length < this.size) {
      Object[] copy = (Object[])Array.newInstance(array.getClass().getComponentType(), this.size);

      int i = 0; for (int j = this.head; i < this.size; ) {
        copy[i] = this.elements[j];

        j = (j + 1) % this.capacity;

        i++;
      }
      return copy;
    }

    int k = 0; for (int m = this.head; k < this.size; ) {
      array[k] = this.elements[m];

      m = (m + 1) % this.capacity;

      k++;
    }

    // One null is written after the last element, so callers can find the end.
    if (array.length > this.size) {
      array[this.size] = null;
    }

    return array;
  }

  @Override
  public final synchronized String toString()
  {
    // Comma-joined in FIFO order with no brackets; an empty buffer gives "".
    StringBuilder text = new StringBuilder();
    int i = this.head;
    for (int n = 0; n < this.size; n++) {
      if (n != 0) {
        text.append(',');
      }
      text.append(this.elements[i]);

      i = (i + 1) % this.capacity;
    }

    return text.toString();
  }
}
