package eu.quatavan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prices as search results, route details and the add-route form show them, and the wallet's amount steps. */
public class OtoLocaleTest {

    @Test
    public void priceShowsDecimalsOnlyWhenNotWhole() {
        assertEquals("20", OtoLocale.priceFormat(20f));
        assertEquals("12,50", OtoLocale.priceFormat(12.5f));
        assertEquals("0,05", OtoLocale.priceFormat(0.05f));
        assertEquals("1 234", OtoLocale.priceFormat(1234f));
        assertEquals("1 234 567,50", OtoLocale.priceFormat(1234567.5f));
    }

    /** Plus and minus of the deposit and withdrawal amounts. */
    @Test
    public void anAmountBetweenStepsMovesToTheNextStepInTheTappedDirection() {
        assertEquals(15f, OtoLocale.getNextStep(12f, 5f, 1), 0f);
        assertEquals(10f, OtoLocale.getNextStep(12f, 5f, -1), 0f);
        // a balance of 52,50 zł as the maximum: plus keeps it
        assertEquals(52.5f, OtoLocale.getNextStep(52.5f, 5f, 1, 20f, 52.5f), 0f);
    }
}
