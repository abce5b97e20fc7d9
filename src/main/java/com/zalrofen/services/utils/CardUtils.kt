package com.zalrofen.services.utils

object CardUtils {
    /** The brand from the number's prefix: "Visa", "MasterCard", "American Express", "Discover", or "UNKNOWN". */
    fun getCardType(cardNumber: String): String {
        val n = cardNumber.filter { it.isDigit() }
        val two = n.take(2).toIntOrNull() ?: -1
        val four = n.take(4).toIntOrNull() ?: -1
        return when {
            n.startsWith("4") -> "Visa"
            two in 51..55 || four in 2221..2720 -> "MasterCard"
            two == 34 || two == 37 -> "American Express"
            n.startsWith("6011") || two == 65 || n.take(3).toIntOrNull() in 644..649 -> "Discover"
            else -> "UNKNOWN"
        }
    }

    /** Luhn check of a 12 to 19 digit number (spaces allowed). */
    fun isCreditCardReal(cardNumber: String): Boolean {
        val n = cardNumber.filter { it != ' ' }
        if (n.length !in 12..19 || !n.all { it.isDigit() }) return false
        return n.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0
    }
}
