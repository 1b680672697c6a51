package eu.quatavan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prices as search results, route details and the add-route form show them. */
public class OtoLocaleTest {

    @Test
    public void priceShowsDecimalsOnlyWhenNotWhole() {
        assertEquals("20", OtoLocale.priceFormat(20f));
        assertEquals("12,50", OtoLocale.priceFormat(12.5f));
        assertEquals("0,05", OtoLocale.priceFormat(0.05f));
        assertEquals("1 234", OtoLocale.priceFormat(1234f));
        assertEquals("1 234 567,50", OtoLocale.priceFormat(1234567.5f));
    }
}
