package kd.bos.olapServer.common

/**
 * Registers resources in the owner's list, which closes them.
 */
class ManagedResourceList(private val list: MutableList<in AutoCloseable>) {
    fun <T : AutoCloseable> put(resource: T): T {
        list.add(resource)
        return resource
    }
}
