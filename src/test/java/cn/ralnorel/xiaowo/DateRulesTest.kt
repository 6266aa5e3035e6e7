/*
 * Checks DateRules at a fixed today, 2026-06-15. togetherDays counts both ends, while a past
 * one-off date counts only the days between, as the worked numbers below show.
 */
package cn.ralnorel.xiaowo

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class DateRulesTest {
    private val today = LocalDate.of(2026, 6, 15)

    @Test
    fun togetherDaysCountsBothEndsAndNeverGoesNegative() {
        assertEquals(1, DateRules.togetherDays("2026-06-15", today))
        // From 2025-06-15 to 2026-06-15 is 365 days, and counting both ends gives 366.
        assertEquals(366, DateRules.togetherDays("2025-06-15", today))
        // A date still to come gives 0, never a negative count.
        assertEquals(0, DateRules.togetherDays("2026-07-01", today))
    }

    @Test
    fun annualDatesMoveToTheNextOccurrence() {
        // This year's 1 March has passed, so the next one is in 2027, and the days from 15 June
        // add up to 259.
        assertEquals(LocalDate.of(2027, 3, 1), DateRules.nextOccurrence("2020-03-01", true, today))
        assertEquals("还有 259 天", DateRules.describe("2020-03-01", true, today))
        assertEquals("就是今天", DateRules.describe("2019-06-15", true, today))
        assertEquals("还有 1 天", DateRules.describe("2019-06-16", true, today))
    }

    @Test
    fun oneOffDatesStayAndCountBack() {
        assertEquals(LocalDate.of(2020, 3, 1), DateRules.nextOccurrence("2020-03-01", false, today))
        // From 5 June to 15 June is 10 days, with no extra day for the end.
        assertEquals("已经 10 天", DateRules.describe("2026-06-05", false, today))
    }
}
