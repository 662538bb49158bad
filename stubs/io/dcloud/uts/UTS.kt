/*
 * Stand-ins for the uni-app runtime's UTS types and globals that the plugins call, which no
 * registry serves: errors, objects, arrays, Number arithmetic across Int, Long and Double, Date,
 * console, and timers that run on the main looper.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log

annotation class JsonNotNull

open class UTSError(message: String? = null) : Exception(message)

open class UTSObject

open class UTSJSONObject : UTSObject()

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(item: E): Number {
        add(item)
        return size
    }

    fun includes(item: E): Boolean = contains(item)
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    items.forEach { array.push(it) }
    return array
}

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) toLong() + other.toLong() else toDouble() + other.toDouble()

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** Like JS Number.prototype.toString: a whole number is written without a fraction. */
fun Number.toString(radix: Int): String {
    val value = toDouble()
    return if (value == Math.floor(value) && !value.isInfinite()) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

class Date {
    companion object {
        fun now(): Number = System.currentTimeMillis().toDouble()
    }
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}

private val timers = HashMap<Int, Pair<Handler, Runnable>>()
private var lastTimer = 0

/** Runs the callback on the main looper after timeout ms; the id it returns is never 0. */
fun setTimeout(callback: () -> Unit, timeout: Number? = null): Number {
    val id = ++lastTimer
    val handler = Handler(Looper.getMainLooper())
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = handler to task
    handler.postDelayed(task, timeout?.toLong() ?: 0)
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt())?.let { (handler, task) -> handler.removeCallbacks(task) }
}
