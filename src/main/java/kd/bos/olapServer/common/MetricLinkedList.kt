package kd.bos.olapServer.common

/**
 * (measure, value) pairs of one cell in insertion order.
 */
class MetricLinkedList {
    private class Node(val name: String, var value: Any?, var next: Node? = null)

    private var head: Node? = null

    fun getValue(name: String): Any? {
        var node = head
        while (node != null) {
            if (node.name == name) return node.value
            node = node.next
        }
        return null
    }

    /**
     * Replaces or appends. For query results a null value removes the pair, or is not added.
     */
    fun update(name: String, value: Any?, isFromQuery: Boolean) {
        val remove = value == null && isFromQuery
        var prev: Node? = null
        var node = head
        while (node != null) {
            if (node.name == name) {
                if (!remove) node.value = value
                else if (prev == null) head = node.next
                else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
        if (!remove) {
            val added = Node(name, value)
            if (prev == null) head = added else prev.next = added
        }
    }
}
