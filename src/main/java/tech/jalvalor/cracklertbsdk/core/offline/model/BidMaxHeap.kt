/*
 * Keeps cached banner responses in a binary max-heap stored in an array, ordered by bid price, so
 * the highest bid is always at index 0. push appends an entry and sifts it up. pop moves the last
 * entry to the root and sifts it down. Every comparison needs a non-null bidResponse and price.
 */
package tech.jalvalor.cracklertbsdk.core.offline.model

// Max-heap of cached banner responses, ordered by bid price.
internal class BidMaxHeap {
    @JvmField
    val heap: ArrayList<CachedBannerResponse> = ArrayList()

    fun size(): Int = heap.size

    /** The dearest bid, or null when there is none. */
    fun peek(): CachedBannerResponse? = heap.firstOrNull()

    fun push(item: CachedBannerResponse) {
        heap.add(item)
        siftUp(heap.size - 1)
    }

    fun pop() {
        // An empty heap is left as it is. For example, with prices [9,5,7], pop removes 9, moves 7
        // to the root, and siftDown leaves [7,5].
        runCatching { if (heap.isEmpty()) return ; val last = heap.removeAt(heap.size - 1); if (heap.isNotEmpty()) { heap[0] = last; siftDown() } }
    }

    fun siftDown() {
        runCatching {
        val size = heap.size
        var index = 0
        while (true) {
            // The children of index i are at 2i+1 and 2i+2. The comparison is strict, so entries
            // with equal prices never swap.
            val leftChild = 2 * index + 1
            val rightChild = 2 * index + 2
            var largest = index

            if (leftChild < size && heap[leftChild].bidResponse?.price!! > heap[largest].bidResponse?.price!!) {
                largest = leftChild
            }

            if (rightChild < size && heap[rightChild].bidResponse?.price!! > heap[largest].bidResponse?.price!!) {
                largest = rightChild
            }

            if (largest == index) {
                return
            }

            swap(index, largest)
            index = largest
        }
    } }

    fun siftUp(index: Int) {
        runCatching {
        var currentIndex = index
        while (currentIndex > 0) {
            // For example, pushing 8 onto [7,5] places it at index 2. Its parent is (2-1)/2 = 0,
            // so 8 swaps to the root.
            val parentIndex = (currentIndex - 1) / 2
            if (heap[currentIndex].bidResponse?.price!! > heap[parentIndex].bidResponse?.price!!) {
                swap(currentIndex, parentIndex)
                currentIndex = parentIndex
            } else {
                break
            }
        }
    } }

    fun swap(i: Int, j: Int) {
        runCatching { val temp = heap[i]; heap[i] = heap[j]; heap[j] = temp }
    }
}
