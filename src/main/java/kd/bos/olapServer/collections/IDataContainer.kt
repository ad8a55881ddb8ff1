package kd.bos.olapServer.collections

import java.io.Closeable

/**
 * Data held in mapped files; force writes it out.
 */
interface IDataContainer : Closeable {
    fun force()
}

interface ICloneable<T> {
    fun clone(): T
}

/**
 * Cursor: next moves to the following item and returns false at the end.
 */
interface IIterator<out T> {
    fun next(): Boolean
}

/**
 * current is the same object after each next, refilled in place.
 */
interface IReferenceIterator<out T> : IIterator<T> {
    val current: T
}
