/*
 * Builds its own Gson with three adapters and checks each one's reading, writing and failure
 * cases. The adapters are Time, a DateAdapter for the Day subclass with a yyyy-MM-dd pattern, and
 * an anonymous NullNumberAdapter for Integer. In every case shown, an empty string reads as null,
 * and text that does not fit the expected form throws JsonParseException.
 */
package eu.quatavan.rest.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

import java.io.IOException;
import java.util.Date;

/** The adapters that read the server's dates, times and numbers. */
public class GsonAdaptersTest {

    /**
     * An empty Date subclass, so the test can check that DateAdapter builds the class it is given
     * rather than a plain Date.
     */
    public static class Day extends Date {
    }

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Time.class, new Time.TimeAdapter())
            .registerTypeAdapter(Day.class, new DateAdapter<>("yyyy-MM-dd", Day.class))
            .registerTypeAdapter(Integer.class, new NullNumberAdapter() {
                @Override
                public Number parse(String value) throws IOException {
                    return Integer.valueOf(value);
                }
            })
            .create();

    @Test
    public void timeReadsSecondsOrMinutesAndWritesSeconds() {
        Time withSeconds = gson.fromJson("\"07:30:15\"", Time.class);
        Time withoutSeconds = gson.fromJson("\"07:30\"", Time.class);
        assertEquals("07:30:15", withSeconds.toStringHMS());
        // Input with minutes only gets zero seconds. equalsHM matches 07:30:15 with 07:30, so it
        // compares hours and minutes only.
        assertTrue(withSeconds.equalsHM(withoutSeconds));
        // The written form has seconds even when the input had none: 07:30 comes back as 07:30:00.
        assertEquals("\"07:30:00\"", gson.toJson(withoutSeconds, Time.class));
        assertNull(gson.fromJson("\"\"", Time.class));
    }

    @Test(expected = JsonParseException.class)
    public void timeRejectsText() {
        gson.fromJson("\"noon\"", Time.class);
    }

    @Test
    public void dateAdapterGivesTheRequestedType() {
        Object day = gson.fromJson("\"2026-12-17\"", Day.class);
        assertEquals(Day.class, day.getClass());
        // Writing uses the same pattern, so this day round-trips unchanged.
        assertEquals("\"2026-12-17\"", gson.toJson(day, Day.class));
        assertNull(gson.fromJson("\"\"", Day.class));
    }

    @Test(expected = JsonParseException.class)
    public void dateAdapterRejectsAnotherPattern() {
        // A day.month.year string does not fit yyyy-MM-dd and throws instead of being read some
        // other way.
        gson.fromJson("\"17.12.2026\"", Day.class);
    }

    @Test
    public void numbersMayComeAsStringsOrEmpty() {
        assertEquals(Integer.valueOf(5), gson.fromJson("5", Integer.class));
        // A quoted number reads the same as a bare one.
        assertEquals(Integer.valueOf(5), gson.fromJson("\"5\"", Integer.class));
        assertNull(gson.fromJson("\"\"", Integer.class));
    }
}
