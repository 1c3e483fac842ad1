// Stand-in (stubs/): Koin 2.2.3's timing helpers, which it calls when its logger is at INFO (as
// the SDK's androidLogger() is). The served Koin 2.2.3 was built on Kotlin 1.4's kotlin.time, whose
// classes changed shape by the Kotlin 1.7 standard library the build runs on; these measure with
// System.nanoTime instead and shadow Koin's class of the same name. Not part of Koin.
@file:JvmName("MeasureKt")
package org.koin.core.time

private fun millisSince(start: Long): Double = (System.nanoTime() - start) / 1_000_000.0

fun measureDuration(code: () -> Unit): Double {
    val start = System.nanoTime()
    code()
    return millisSince(start)
}

fun measureDuration(message: String, code: () -> Unit) {
    println("$message - ${measureDuration(code)} ms")
}

fun <T> measureDurationForResult(code: () -> T): Pair<T, Double> {
    val start = System.nanoTime()
    val value = code()
    return Pair(value, millisSince(start))
}

fun <T> measureDurationForResult(message: String, code: () -> T): T {
    val (value, duration) = measureDurationForResult(code)
    println("$message - $duration ms")
    return value
}
