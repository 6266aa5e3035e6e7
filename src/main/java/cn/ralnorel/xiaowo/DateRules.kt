/*
 * Works with ISO dates parsed by LocalDate, which throws on bad input. It finds the next
 * occurrence of a one-off or yearly date and phrases the day gap. It also counts days since a
 * start date.
 */
package cn.ralnorel.xiaowo

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object DateRules {
    fun nextOccurrence(date: String, annual: Boolean, today: LocalDate): LocalDate {
        val raw = LocalDate.parse(date)
        if (!annual) return raw
        // Example: raw 2020-03-01 with today 2024-05-10 gives 2024-03-01, which is past, so
        // 2025-03-01 is returned.
        val thisYear = raw.withYear(today.year)
        return if (thisYear.isBefore(today)) raw.withYear(today.year + 1) else thisYear
    }

    fun describe(date: String, annual: Boolean, today: LocalDate): String {
        val days = ChronoUnit.DAYS.between(today, nextOccurrence(date, annual, today))
        return when {
            days == 0L -> "就是今天"
            days > 0L -> "还有 $days 天"
            else -> "已经 ${-days} 天"
        }
    }

    /**
     * The +1 counts the start day itself, so a start of today gives 1; a start after today is
     * clamped to 0.
     */
    fun togetherDays(start: String, today: LocalDate): Long =
        (ChronoUnit.DAYS.between(LocalDate.parse(start), today) + 1).coerceAtLeast(0)
}
