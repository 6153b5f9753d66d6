/*
 * Keeps released objects in a fixed-size array used as a stack, so acquire hands back the most
 * recently released instance first. size counts the filled slots from index 0, and slots at or
 * above size are kept null by acquire. Both constructors give the same acquire and release
 * behaviour and differ only in capacity.
 */
package app.pool


class SimplePool {
    val mode: Int
    val pool: Array<Any?>
    var size: Int

    /**
     * Rejects zero or negative capacities before allocating, so the array always has at least one
     * slot.
     */
    constructor(maxPoolSize: Int) {
        mode = 0
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxPoolSize)
        size = 0
    }

    /**
     * Uses a fixed capacity of 256 slots.
     */
    constructor() {
        mode = 1
        pool = arrayOfNulls(256)
        size = 0
    }

    /**
     * Pops the top slot: with size 3 it returns pool[2], nulls that slot so the pool no longer
     * holds a reference to it, and leaves size at 2. Returns null when the pool is empty.
     */
    fun acquire(): Any? {
        return when (mode) {
            0 -> {
                if (size > 0) {
                    val pos = size - 1
                    val last = pool[pos]
                    pool[pos] = null
                    size--
                    last
                } else {
                    null
                }
            }
            else -> {
                if (size > 0) {
                    val pos = size - 1
                    val last = pool[pos]
                    pool[pos] = null
                    size--
                    last
                } else {
                    null
                }
            }
        }
    }

    /**
     * Pushes onto the top while room remains; once size equals the capacity, the instance is
     * dropped without any signal to the caller.
     */
    fun release(instance: Any) {
        when (mode) {
            0 -> {
                val poolArray = pool
                if (size < poolArray.size) {
                    poolArray[size] = instance
                    size++
                }
            }
            else -> {
                val poolArray = pool
                if (size < poolArray.size) {
                    poolArray[size] = instance
                    size++
                }
            }
        }
    }

    /**
     * Scans the filled slots by reference identity, not equals, and throws if the instance is
     * already pooled. Otherwise it behaves like release but returns false when the pool is full.
     */
    fun releaseChecked(instance: Any): Boolean {
        when (mode) {
            0 -> {
                val poolArray = pool
                val poolSize = size

                for (i in 0 until poolSize) {
                    if (poolArray[i] === instance) {
                        throw IllegalStateException("Already in the pool!")
                    }
                }

                if (size < poolArray.size) {
                    poolArray[size] = instance
                    size++
                    return true
                }
                return false
            }
            else -> {
                val poolArray = pool
                val poolSize = size

                for (i in 0 until poolSize) {
                    if (poolArray[i] === instance) {
                        throw IllegalStateException("Already in the pool!")
                    }
                }

                if (size < poolArray.size) {
                    poolArray[size] = instance
                    size++
                    return true
                }
                return false
            }
        }
    }
}
