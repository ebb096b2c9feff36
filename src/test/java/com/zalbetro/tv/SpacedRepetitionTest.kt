/*
 * Checks the spaced-repetition scheduler on fixed states and times: intervals multiply by ease, a
 * low rating resets the card, ease has a floor, and preview labels name the next interval.
 */
package com.zalbetro.tv

import com.zalbetro.tv.SpacedRepetition.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpacedRepetitionTest {
    private val day = 86_400_000L

    @Test
    fun intervalsGrowWithEaseAndALapseStartsOver() {
        // Six days times ease 2.6 is 15.6, which is expected as 16 days, due 16 days after time
        // zero.
        val third = SpacedRepetition.next(State(2, 6L, 2.6), 3, 0L)
        assertEquals(16L, third.intervalDays)
        assertEquals(16 * day, third.dueAt)
        // Rating 2 resets repetitions to 0 and the interval to one day, keeps ease 2.46, and sets
        // the due time one day after now (5 ms).
        val lapse = SpacedRepetition.next(State(3, 16L, 2.46), 2, 5L)
        assertEquals(listOf(0, 1L, 2.46, 5L + day), listOf(lapse.repetitions, lapse.intervalDays, lapse.ease, lapse.dueAt))
        // Rating 3 lowers the ease from 1.35, and the test expects it held at 1.3.
        assertEquals(1.3, SpacedRepetition.next(State(4, 10L, 1.35), 3, 0L).ease, 1e-9)
    }

    @Test
    fun previewLabelsNameTheNextIntervalPerRating() {
        // A 100-day interval at ease 2.5 grows to roughly 250 days, which is shown in months.
        assertEquals("8个月", SpacedRepetition.previewLabels(State(3, 100L, 2.5)).getString("5"))
    }
}
