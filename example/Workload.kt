/*
 * Endless CPU load that sums square roots; the end-to-end test expects busyWork to appear in the
 * profile.
 */
package example

fun main() {
  while (true) busyWork()
}

private fun busyWork() = (1..100_000).sumOf { Math.sqrt(it.toDouble()) }
