/*
 * Keeps a bounded lock-free stack of items: push links a new node in front of the head, and tryPop
 * and popTo take from the head, so items come out newest first. The head is replaced by Unsafe
 * compare-and-swap at headOffset, and a separate atomic counter holds the count checked against
 * blockSize. Each loop retries a failed swap, busy-looping 200 times before it hands off to a
 * SpinWait.
 */
package kd.bos.olapServer.collections

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

public class LockFreeQueue<T>(public val blockSize: Int = 512, public val allowDiscard: Boolean = false) {
    init {
        require(blockSize in 1..Int.MAX_VALUE)
    }

    private class Node<T>(var next: Node<T>?, public val value: T)

    @Volatile
    private var _head: Node<T>? = null
    private val _size = AtomicInteger()

    /**
     * While the counter is at blockSize the call keeps retrying until room appears, unless
     * allowDiscard is set, in which case the item is dropped.
     */
    fun push(item: T) {
        val node = Node(null, item)
        var spin: SpinWait? = null
        var iterations = 0
        while (true) {
            if (_size.get() < blockSize) {
                val head = _head
                node.next = head
                if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, node)) {
                    _size.incrementAndGet()
                    break
                }
            } else
                if (allowDiscard)
                    break

            if (spin == null) {
                if (++iterations > 200)
                    spin = SpinWait()
            } else
                spin.spinOnce()
        }
    }

    /**
     * Returns null as soon as the head is null; the counter is lowered only after a successful
     * swap.
     */
    fun tryPop(): T? {
        var spin: SpinWait? = null
        var iterations = 0
        while (true) {
            val head = _head
            if (head == null)
                return null
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, head.next)) {
                _size.decrementAndGet()
                return head.value
            }
            if (spin == null) {
                if (++iterations > 200)
                    spin = SpinWait()
            } else
                spin.spinOnce()
        }
    }

    public fun popTo(items: MutableList<T>) {
        var spin: SpinWait? = null
        var iterations = 0
        while (true) {
            val head = _head
            // Swapping the head to null detaches the whole chain in one step, so later pushes
            // start a fresh chain.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, null)) {
                addToList(head, items)
                break
            }
            if (spin == null) {
                if (++iterations > 200)
                    spin = SpinWait()
            } else
                spin.spinOnce()
        }
    }

    @Suppress("NAME_SHADOWING")
    private fun addToList(node: Node<T>?, items: MutableList<T>) {
        var removeSize = 0
        var node = node
        while (node != null) {
            items.add(node.value)
            node = node.next
            --removeSize
        }
        if (removeSize < 0)
            _size.addAndGet(removeSize)
    }

    @Suppress("KDocUnresolvedReference")
    public val isEmpty: Boolean
        get() = _head == null

    companion object {
        // field offsets used for the Unsafe compare-and-swap
        @Suppress("KDocUnresolvedReference")
        private val valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))!!

        @Suppress("KDocUnresolvedReference")
        private val headOffset = Bits.unsafe.objectFieldOffset(LockFreeQueue::class.java.getDeclaredField("_head"))!!
    }
}
