/*
 * Keeps every stored object's field map in memory, keyed by object id, and writes them all back as
 * one JSON document. The constructor parses the file if it exists. put, retainOnly and rootId
 * change only memory until flush, which writes a temporary file and moves it over the original.
 * nextId stays above every stored id, so newly assigned ids do not collide with existing ones.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * File-backed object store: one JSON file {"nextId":n,"rootId":r,"objects":{"id":{"fieldId":value}}}.
 * List fields are kept as id arrays. The file is read whole and replaced whole on flush.
 */
class XObjectStorage(private val file: File) {
    private val objects = HashMap<Int, Map<Int, Any?>>()
    private var nextId = 1
    var rootId = 0
        internal set

    init {
        if (file.exists()) {
            val root = JsonHelper.mapper.readTree(file)
            // Missing counters fall back to 1 and 0, and a root id of 0 means the store is empty.
            nextId = root.path("nextId").asInt(1)
            rootId = root.path("rootId").asInt(0)
            val fields = root.path("objects").fields()
            while (fields.hasNext()) {
                val (k, v) = fields.next()
                val values = HashMap<Int, Any?>()
                val fs = v.fields()
                while (fs.hasNext()) {
                    val (fk, fv) = fs.next()
                    values[fk.toInt()] = fromNode(fv)
                }
                objects[k.toInt()] = values
            }
        }
    }

    fun contains(id: Int): Boolean = objects.containsKey(id)

    fun getFieldValues(id: Int): Map<Int, Any?> {
        return objects[id] ?: throw Res.getRuntimeException(Res.XObjectStorageException_1, id, file.path)
    }

    internal fun assignId(): Int = nextId++

    internal fun put(id: Int, values: Map<Int, Any?>) {
        objects[id] = values
        // For example, putting id 7 while nextId is 5 raises nextId to 8.
        if (id >= nextId) nextId = id + 1
    }

    internal fun retainOnly(ids: Set<Int>) {
        objects.keys.retainAll(ids)
    }

    fun flush() {
        val factory = JsonNodeFactory.instance
        val root = factory.objectNode()
        root.put("nextId", nextId)
        root.put("rootId", rootId)
        val os = root.putObject("objects")
        // Objects and their fields are written in ascending id order, so the same content always
        // produces the same file text.
        for (id in objects.keys.sorted()) {
            val o = os.putObject(id.toString())
            val values = objects[id]!!
            for (fid in values.keys.sorted()) o.set<JsonNode>(fid.toString(), toNode(values[fid]))
        }
        file.parentFile?.mkdirs()
        // The document is written in full to a .tmp sibling first, then moved over the target
        // file.
        val tmp = File(file.path + ".tmp")
        JsonHelper.mapper.writeValue(tmp, root)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Types not listed are stored as their toString text and read back as strings.
     */
    private fun toNode(v: Any?): JsonNode {
        val f = JsonNodeFactory.instance
        return when (v) {
            null -> f.nullNode()
            is String -> f.textNode(v)
            is Int -> f.numberNode(v)
            is Boolean -> f.booleanNode(v)
            is IntArray -> f.arrayNode().also { a -> v.forEach { a.add(it) } }
            else -> f.textNode(v.toString())
        }
    }

    private fun fromNode(n: JsonNode): Any? = when {
        n.isNull -> null
        n.isTextual -> n.asText()
        n.isBoolean -> n.asBoolean()
        // asInt narrows any integral number to an Int.
        n.isIntegralNumber -> n.asInt()
        // Every JSON array is read as an id array, with each element converted by asInt.
        n.isArray -> IntArray(n.size()) { n[it].asInt() }
        else -> n.toString()
    }
}
