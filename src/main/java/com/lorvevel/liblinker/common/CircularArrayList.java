/*
 * Stores elements in a fixed array starting at mHead and wrapping around, with mSize counting the
 * live slots. Index i lives at (mHead + i) modulo capacity, and capacity never changes.
 */
package com.lorvevel.liblinker.common;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A fixed-capacity list kept in a ring buffer, so removing the front is O(1). Adding to a full list
 * throws IllegalStateException.
 */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {
    private final Object[] mBuf;
    private int mHead;
    private int mSize;

    public CircularArrayList(int capacity) {
        mBuf = new Object[capacity];
    }

    @Override
    public int size() {
        return mSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        checkIndex(index);
        // Capacity 4, head 3: index 2 sits in slot (3 + 2) % 4 = 1.
        return (E) mBuf[(mHead + index) % mBuf.length];
    }

    @Override
    public boolean add(E e) {
        if (mSize == mBuf.length) {
            throw new IllegalStateException("list is full: " + mBuf.length);
        }
        mBuf[(mHead + mSize) % mBuf.length] = e;
        mSize++;
        return true;
    }

    @Override
    public E remove(int index) {
        E e = get(index);
        // Removing the front just advances mHead; any other index shifts the later elements one
        // slot toward the head, which costs O(n).
        if (index == 0) {
            mBuf[mHead] = null;
            mHead = (mHead + 1) % mBuf.length;
        } else {
            for (int i = index; i < mSize - 1; i++) {
                mBuf[(mHead + i) % mBuf.length] = mBuf[(mHead + i + 1) % mBuf.length];
            }
            // Cleared so the removed element is no longer held by the array.
            mBuf[(mHead + mSize - 1) % mBuf.length] = null;
        }
        mSize--;
        return e;
    }

    @Override
    public void clear() {
        // Slots are nulled so the array holds no stale references.
        for (int i = 0; i < mSize; i++) {
            mBuf[(mHead + i) % mBuf.length] = null;
        }
        // The head resets to 0 so the next add starts at slot 0.
        mHead = 0;
        mSize = 0;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
    }
}
