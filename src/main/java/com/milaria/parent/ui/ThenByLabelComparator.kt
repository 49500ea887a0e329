/*
 * Orders apps by a base comparator and, on a tie, by lowercased label, so two apps the base order
 * cannot separate still get a fixed alphabetical order.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.InstalledAppInfo

/** Breaks ties of the base order by label, case-insensitive. */
class ThenByLabelComparator(
    private val base: Comparator<InstalledAppInfo>
) : Comparator<InstalledAppInfo> {
    override fun compare(a: InstalledAppInfo, b: InstalledAppInfo): Int {
        // Any non-zero result from base decides on its own; only 0 falls through to the label.
        val result = base.compare(a, b)
        if (result != 0) return result
        // Lowercasing makes "Maps" and "maps" tie; lowercase() uses the root locale.
        return compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
