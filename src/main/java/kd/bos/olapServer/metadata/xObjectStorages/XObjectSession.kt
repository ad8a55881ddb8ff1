package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.tools.Res

/**
 * Unit of work over one store: an identity map of objects, loaded lazily, and save() of what
 * is reachable from the root.
 */
class XObjectSession(val storage: XObjectStorage) {
    private val objects = HashMap<Int, XObject>()

    fun getObject(id: Int): XObject {
        return objects.getOrPut(id) { XObject().also { XObject.__attach(it, id, this) } }
    }

    /** The root object; a new one when the store is empty. */
    fun getRoot(): XObject {
        val rootId = storage.rootId
        if (rootId == 0) return XObject()
        val root = getObject(rootId)
        if (!root.isLoaded()) XObject.__loadObject(root, storage.getFieldValues(rootId), this)
        return root
    }

    /**
     * Gives ids to new objects, writes every loaded object reachable from root, drops what is no
     * longer reachable, and flushes the file.
     */
    fun save(root: XObject) {
        val reached = HashSet<Int>()
        val stack = ArrayList<XObject>()
        stack.add(root)
        while (stack.isNotEmpty()) {
            val o = stack.removeAt(stack.size - 1)
            val detached = o.session == null
            if (o.isNew()) XObject.__attach(o, storage.assignId(), this)
            else if (detached) XObject.__attach(o, o.id, this)
            if (!reached.add(o.id)) continue
            objects[o.id] = o
            if (detached || o.isLoaded() || !storage.contains(o.id)) {
                val values = XObject.__getValues(o) {
                    if (it.isNew()) XObject.__attach(it, storage.assignId(), this)
                    stack.add(it)
                }
                storage.put(o.id, values)
            } else {
                for (v in storage.getFieldValues(o.id).values)
                    if (v is IntArray) v.forEach { stack.add(getObject(it)) }
            }
        }
        if (root.id <= 0) throw Res.getRuntimeException(Res.XObjectSessionException_1)
        storage.rootId = root.id
        storage.retainOnly(reached)
        storage.flush()
    }
}
