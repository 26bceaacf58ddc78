/*
 * Wraps an array so that iteration starts at a settable position and wraps around to the front.
 * The public index is shared by current() and every iterator. next() reads index on every call, so
 * a setIndex call also changes iterators that are already running.
 */
package com.mivaria.operate.support.dns;

import java.util.Iterator;

/**
 * 简单的循环数组模型。
 * 开启外部循环，访问数组内容不用关心下标。
 * 迭代从设置的起始下标开始，到达数组末尾后回到数组开头继续。
 *
 * @param <E> Generic Type.
 */
class CycleArray<E> implements Iterable<E> {

    // ================================================================================
    // Properties
    // ================================================================================

    public int index = 0;

    public final E[] array;

    // ================================================================================
    // Constructors
    // ================================================================================

    /**
     * .ctor
     *
     * @param array 待循环访问的原始数组。
     */
    public CycleArray(final E[] array) {
        this.array = array;
    }

    // ================================================================================
    // Methods
    // ================================================================================

    /**
     * 获取当前元素。
     *
     * @return Element.
     */
    public E current() {
        return array[index];
    }

    /**
     * 设置迭代的下一次开始位置。
     *
     * @param index 下标
     */
    public void setIndex(int index) {
        // Out-of-range values are ignored, so a start index set here always lies inside the array.
        if (index > -1 && index < array.length) {
            this.index = index;
        }
    }

    /**
     * 根据下标获取相应的元素。
     *
     * @param index 下标
     * @return Element.
     */
    public E get(int index) {
        // Returns null instead of throwing for an out-of-range index, so null can also mean a
        // stored null element.
        if (index > -1 && index < array.length) {
            return array[index];
        }
        return null;
    }

    /**
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {

            public int offset = 0;

            @Override
            public boolean hasNext() {
                // hasNext counts only offsets, so one pass yields exactly array.length elements
                // whatever the start.
                return offset < array.length;
            }

            @Override
            public E next() {
                // upper is the number of elements from index to the end. For example, with length
                // 5 and index 3, upper is 2: offsets 0 and 1 return array[3] and array[4], then
                // offsets 2 to 4 return array[0] to array[2].
                int upper = array.length - index;

                if (offset < upper) {
                    return array[index + offset++];
                }

                return array[offset++ - upper];
            }
        };
    }
}
