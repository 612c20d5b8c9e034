/*
 * Parses base-10 Int and Long text, returning null rather than throwing for empty input, a lone
 * sign, a non-digit or an out-of-range value. Both parsers build the number as a negative value,
 * because MIN_VALUE has one more unit of magnitude than MAX_VALUE.
 */
package app.numeric

import app.util3.Helpers

abstract class NumberParser : JsonDecoderBase() {
    companion object {
        @JvmStatic
        fun throwInvalidFormat(s: String): Nothing {
            throw NumberFormatException("Invalid number format: '$s'")
        }

        @JvmStatic
        fun parseIntOrNull(s: String): Int? {
            Helpers.checkRadix(10)
            val len = s.length
            if (len == 0)
                return null

            val firstChar = s[0]
            var start = 0
            val isNegative: Boolean
            val limit: Int

            // Characters below '0' can only be a sign. Any other character there, or a sign with
            // no digits after it, gives null.
            if (firstChar < '0') {
                if (len == 1)
                    return null
                when (firstChar) {
                    '-' -> {
                        isNegative = true
                        limit = Int.MIN_VALUE
                    }
                    '+' -> {
                        isNegative = false
                        // Positive input is capped at -MAX_VALUE, so negating the result at the
                        // end cannot overflow.
                        limit = -Int.MAX_VALUE
                    }
                    else -> return null
                }
                start++
            }
            else {
                isNegative = false
                limit = -Int.MAX_VALUE
            }

            // starts at the bound for the largest radix and is narrowed to limit / 10 on first need
            var multmin = -Int.MAX_VALUE / 36
            var result = 0

            var i = start
            while (i < len) {
                // Character.digit accepts any Unicode decimal digit, not only ASCII 0 to 9.
                val digit = Character.digit(s[i], 10)
                if (digit < 0)
                    return null
                // multmin starts at -59652323. The first time result falls below it, multmin
                // narrows to limit / 10, for example -214748364 for both signs. Falling below it a
                // second time means that multiplying by 10 would pass limit.
                if (result < multmin) {
                    if (multmin != (-Int.MAX_VALUE / 36)) {
                        return null
                    }
                    multmin = limit / 10
                    if (result < multmin)
                        return null
                }
                result *= 10
                // For "2147483648", result is -2147483640 after ×10, and limit + 8 is -2147483639,
                // so this returns null. For "-2147483648", limit + 8 is -2147483640, so the digit
                // fits and Int.MIN_VALUE is returned.
                if (result < limit + digit)
                    return null
                result -= digit
                i += 1
            }
            return if (isNegative) result else -result
        }

        @JvmStatic
        fun parseLongOrNull(s: String): Long? {
            Helpers.checkRadix(10)
            val len = s.length
            if (len == 0)
                return null

            val firstChar = s[0]
            var start = 0
            val isNegative: Boolean
            val limit: Long

            if (firstChar < '0') {
                if (len == 1)
                    return null
                when (firstChar) {
                    '-' -> {
                        isNegative = true
                        limit = Long.MIN_VALUE
                    }
                    '+' -> {
                        isNegative = false
                        limit = -Long.MAX_VALUE
                    }
                    else -> return null
                }
                start++
            }
            else {
                isNegative = false
                limit = -Long.MAX_VALUE
            }

            // starts at the bound for the largest radix and is narrowed to limit / 10 on first need
            var multmin = -Long.MAX_VALUE / 36
            var result = 0L

            var i = start
            while (i < len) {
                val digit = Character.digit(s[i], 10)
                if (digit < 0)
                    return null
                if (result < multmin) {
                    if (multmin != (-Long.MAX_VALUE / 36)) {
                        return null
                    }
                    multmin = limit / 10
                    if (result < multmin)
                        return null
                }
                result *= 10
                if (result < limit + digit)
                    return null
                result -= digit
                i += 1
            }
            return if (isNegative) result else -result
        }
    }
}
