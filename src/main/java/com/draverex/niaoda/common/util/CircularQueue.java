/*
 * A growable FIFO queue backed by a plain array, where head indexes the oldest live element and
 * tail the next free slot, so the live elements always sit in elements[head..tail-1]. enqueue
 * writes at tail, and only when tail reaches the array end does it call resize, which slides the
 * live run back to index 0 and doubles the array when too little room would be left. dequeue
 * advances head and, once the queue drains, rewinds both indices to 0 so the front slots are used
 * again.
 */
package com.draverex.niaoda.common.util;

import java.io.Serializable;

/**
 * A {@link java.io.Serializable} queue.
 * <br>
 * 队头[&nbsp;&nbsp;dequeue&nbsp;&nbsp;]出队&nbsp;&nbsp;-----------&nbsp;&nbsp;&nbsp;入队&nbsp;&nbsp;[&nbsp;&nbsp;enqueue&nbsp;&nbsp;]队尾
 *
 */
public final class CircularQueue<T> implements Serializable, Cloneable {

    /** 队列实体 */
    Object[] elements;

    /** 扩容阈值 */
    int resizeThreshold = 10;

    /** 队尾元素下标 */
    int tail = 0;

    /** 队头元素下标 */
    int head = 0;

    /**
     * 构造一个指定初始容量和刷新阈值的队列
     *
     * @param initialCapacity 初始容量（大于0）
     * @param resizeThreshold 刷新阈值(0<resizeThreshold<100)
     */
    public CircularQueue(int initialCapacity, int resizeThreshold) {
        // A non-positive capacity falls back to 10, and a threshold of exactly 0 falls back to 10;
        // every other threshold value is kept as given.
        if (initialCapacity <= 0) {
            initialCapacity = 10;
        }
        if (resizeThreshold == 0) {
            resizeThreshold = 10;
        }
        this.resizeThreshold = resizeThreshold;
        this.elements = new Object[initialCapacity];
    }

    /** 构造一个初始容量为10、刷新阈值为10%的队列 */
    public CircularQueue() {
        this(10, 10);
    }

    @Override
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            CircularQueue<T> cq = (CircularQueue<T>) super.clone();
            // super.clone copies the fields, so without this the copy and the original would share
            // one array and write into each other's slots; the elements themselves are still
            // shared.
            cq.elements = elements.clone();
            return cq;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        throw new InternalError();
    }

    /**
     * Moves the elements to the front of the array; the size of the queue
     * is doubled when the free space is within the threshold.
     *
     */
    void resize() {
        Object[] old = elements;
        Object[] ne = elements;
        // Free slots after compaction are compared with resizeThreshold percent of the length, in
        // integer math: with length 10, threshold 10, head 0 and tail 10, 0 free is at most 1, so
        // the array grows to 20; with head 5 and tail 10, 5 free is more than 1, so the same array
        // is reused.
        if (elements.length - (tail - head) <= elements.length * resizeThreshold / 100) {
            ne = new Object[elements.length * 2];
        }
        if (tail > head) {
            // When ne is the same array this is an overlapping copy, which System.arraycopy
            // performs as if through a temporary buffer.
            System.arraycopy(old, head, ne, 0, tail - head);
        }
        elements = ne;
        tail = tail - head;
        head = 0;
    }

    /**
     * Removes the element at the head of this queue.
     *
     * @return
     */
    public T dequeue() {
        T t = null;
        // An empty queue yields null, so a null that was enqueued cannot be told apart from an
        // empty queue.
        if (head < tail) {
            t = (T) elements[head];
            elements[head] = null;
            head++;
            if (head == tail) {
                head = tail = 0;
            }
        }

        return t;
    }

    /**
     * Inserts the specified element into the tail of this queue.
     * @param t
     */
    public void enqueue(T t) {
        if (tail == elements.length) {
            resize();
        }
        elements[tail++] = t;
    }

    /** Returns the number of elements in the queue. */
    public int size() {
        return tail - head;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (int i = head, n = tail - 1; i <= n; i++) {
            sb.append(String.valueOf(elements[i]));

            if (i < n) {
                sb.append(", ");
            }
        }

        sb.append("]");
        return sb.toString();
    }
}
