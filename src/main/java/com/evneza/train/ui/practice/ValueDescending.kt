/*
 * Orders map entries by their Int value, largest first; passing b before a reverses compareValues.
 */
package com.evneza.train.ui.practice

import java.util.Comparator

import kotlin.comparisons.compareValues

class ValueDescending<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int =
        compareValues(b.value, a.value)
}
