/*
 * Checks the Luhn test and the prefix-based brand lookup in CardUtils.
 */
package com.zalrofen.services.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CardUtilsTest {
    @Test
    fun luhnAcceptsRealNumbersOnly() {
        assertTrue(CardUtils.isCreditCardReal("4242424242424242"))
        assertTrue(CardUtils.isCreditCardReal("378282246310005"))
        // Spaces between groups are expected to be ignored.
        assertTrue(CardUtils.isCreditCardReal("5555 5555 5555 4444"))
        assertFalse(CardUtils.isCreditCardReal("4242424242424241"))
        // Swapping the last two digits moves the Luhn sum by 2, from the doubled 4 (8) to the
        // doubled 2 (4), so the number fails.
        assertFalse(CardUtils.isCreditCardReal("4242424242424224"))
        assertFalse(CardUtils.isCreditCardReal(""))
        assertFalse(CardUtils.isCreditCardReal("0000"))
        assertFalse(CardUtils.isCreditCardReal("42424242424242a2"))
    }

    @Test
    fun brandFromPrefix() {
        assertEquals("Visa", CardUtils.getCardType("4111111111111111"))
        assertEquals("American Express", CardUtils.getCardType("378282246310005"))
        // Two digits are enough to name the brand, so lookup does not depend on length.
        assertEquals("American Express", CardUtils.getCardType("34"))
        assertEquals("MasterCard", CardUtils.getCardType("5105105105105100"))
        // A 2-series prefix is expected to count as MasterCard as well as the 5-series.
        assertEquals("MasterCard", CardUtils.getCardType("2221000000000009"))
        assertEquals("Discover", CardUtils.getCardType("6011111111111117"))
        // A 30 prefix is not among the recognized brands.
        assertEquals("UNKNOWN", CardUtils.getCardType("3056930009020004"))
        assertEquals("UNKNOWN", CardUtils.getCardType(""))
    }
}
