/*
 * Checks that JSON calendar-event lists read from classpath resources deserialize into
 * CalendarEventList through the Gson from JsonEntity.buildGson(). One case covers a page without a
 * next link and the other a page with one, each checking the event count, the first event's
 * subject and the link.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import br.com.meldaria.skw.environment.utils.FileUtil;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

public class CalendarEventListFromJsonTest {

    private Gson gson;

    /**
     * JUnit runs this before each test, so every test gets a fresh Gson.
     */
    @Before
    public void setUp() throws Exception {
        gson = JsonEntity.buildGson();
    }

    @Test
    public void testReadJsonFile() throws Exception {
        // The resource name has no leading slash, so it resolves inside this class's package, and
        // the JSON file must sit beside the class on the classpath.
        String json = FileUtil.readStream(CalendarEventListFromJsonTest.class.getResourceAsStream("CalendarEventListNoNextLink.json"));
        CalendarEventList calendarEvents = gson.fromJson(json, CalendarEventList.class);
        assertThat("Quantidade de eventos na lista", calendarEvents.getEvents().length, is(1));
        assertThat("Descrição abreviada", calendarEvents.getEvents()[0].getDescrAbrev(), is("Isto é um teste"));
        // The file without a link must leave the field null, not an empty string.
        assertThat("Next Link", calendarEvents.getNextLink(), nullValue());
    }

    @Test
    public void testReadJsonFileWithNextLink() throws Exception {
        String json = FileUtil.readStream(CalendarEventListFromJsonTest.class.getResourceAsStream("CalendarEventListWithNextLink.json"));
        CalendarEventList calendarEvents = gson.fromJson(json, CalendarEventList.class);
        assertThat("Quantidade de eventos na lista", calendarEvents.getEvents().length, is(10));
        assertThat("Descrição abreviada", calendarEvents.getEvents()[0].getDescrAbrev(), is("Um evento"));
        // The expected link must match exactly, since is() compares strings with equals.
        assertThat("Next Link", calendarEvents.getNextLink(), is("https://outlook.office.com/api/v2.0/me/calendars/AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAAAAEGAABbOHC8gATPQaT3Bq2FpWVwAAAx0b5eAAA=/calendarview/?StartDateTime=2015-01-01&EndDateTime=2016-01-01&%24top=10&%24skip=10"));
    }
}
