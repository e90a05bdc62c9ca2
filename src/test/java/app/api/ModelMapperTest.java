/*
 * Checks that ModelMapper turns a ClassData into a ClassTypeObject. The ClassData is parsed from
 * JSON by a Gson set to the API's date-time format. The mapping covers start and end times,
 * capacity and booking counts, location and visits, plus a status id chosen from the class state
 * or overridden by a waitlist entry. It also checks locale parsing and null staff. Each class test
 * builds its input through classData, which fills one fixed class and lets the test splice in
 * extra fields.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Visit;
import com.weldaza.fma.model.ClassData;

import java.util.Locale;

import org.junit.Test;

public class ModelMapperTest {

    /**
     * The same Gson parses the fixture and builds the expected dates, so both sides of each date
     * comparison go through one formatter and one default zone.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    /**
     * extra is spliced in just before the closing brace, so it must be empty or begin with a
     * comma, as every caller's string does.
     */
    private static ClassData classData(String extra) {
        return GSON.fromJson("{\"id\":7,\"classScheduleId\":12,\"startDateTime\":\"2026-12-11T09:30:00\","
                + "\"endDateTime\":\"2026-12-11T10:25:00\",\"webCapacity\":10,\"webBooked\":4,"
                + "\"classDescription\":{\"id\":3,\"name\":\"Mat Pilates\",\"description\":\"Core work\"},"
                + "\"location\":{\"id\":1,\"city\":\"Leeds\",\"latitude\":53.8},"
                + "\"visits\":[{\"id\":77,\"signedIn\":true}]" + extra + "}", ClassData.class);
    }

    @Test
    public void mapsAClassWithItsTimesCountsAndVisits() {
        ClassTypeObject mapped = ModelMapper.toClassObject(classData(",\"classState\":\"FULL\""));
        // A FULL class state maps to status id 5, as the table in the next test also asserts.
        assertEquals(5, mapped.getStatus().getId());
        assertEquals("Mat Pilates", mapped.getName());
        assertEquals(3, mapped.getClassDescriptionId());
        // The class type id comes from classScheduleId (12), not from the class's own id (7) or
        // the description's id (3).
        assertEquals(12, (int) mapped.getClassTypeId());
        assertEquals(10, mapped.getCapacity());
        assertEquals(4, mapped.getNumberRegistered());
        assertEquals("Leeds", mapped.getLocation().getCity());
        assertEquals(GSON.fromJson("\"2026-12-11T09:30:00\"", java.util.Date.class), mapped.getStartDate());
        assertEquals(GSON.fromJson("\"2026-12-11T10:25:00\"", java.util.Date.class), mapped.getEndDate());
        // The fixture has exactly one visit, so index 0 is it; its id 77 becomes the site visit
        // id.
        Visit visit = mapped.getVisits()[0];
        assertEquals(77, visit.getSiteVisitId());
        assertEquals(true, visit.isSignedIn());
    }

    @Test
    public void mapsEachClassStateToItsStatus() {
        String[] states = {"AVAILABLE", "NOT_AVAILABLE", "CANCELED", "FULL", "RESERVED", "HAS_WAITLIST"};
        // Paired by index with states: NOT_AVAILABLE and CANCELED both map to 9.
        int[] expected = {1, 9, 9, 5, 2, 6};
        int[] actual = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            // Collecting every status and comparing once reports all mismatching states in a
            // single failure.
            actual[i] = ModelMapper.toClassObject(classData(",\"classState\":\"" + states[i] + "\"")).getStatus().getId();
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void aWaitlistEntryOverridesTheState() {
        ClassTypeObject mapped = ModelMapper.toClassObject(
                classData(",\"classState\":\"FULL\",\"waitlistEntry\":{\"id\":44,\"position\":2}"));
        // With a waitlist entry present the status is 13, although FULL alone gives 5; the entry's
        // id and position are copied onto the class.
        assertEquals(13, mapped.getStatus().getId());
        assertEquals(44, mapped.getWaitlistID());
        assertEquals(2, mapped.getWaitlistPosition());
    }

    @Test
    public void parsesALanguageTagIntoALocale() {
        // A hyphenated tag splits into language and country, a bare tag gives a language-only
        // locale, and null gives null rather than an exception.
        assertEquals(new Locale("en", "GB"), ModelMapper.parseLocale("en-GB"));
        assertEquals(new Locale("fr"), ModelMapper.parseLocale("fr"));
        assertNull(ModelMapper.parseLocale(null));
        assertNull(ModelMapper.toStaff(null));
    }
}
