/*
 * Checks that the Gson built by JsonEntity.buildGson turns event JSON resources into EventJson
 * objects whose flags, texts, timestamps, location, iCal expression and recurrence match known
 * values. Most tests read a UTF-8 resource, deserialize it, assign the America/Sao_Paulo zone and
 * then assert field by field. Expected instants come from xsd:dateTime strings passed through
 * parseTimestamp. The Mother's Day tests share validateEventDiaDasMaes, so a parsed event, a
 * hand-built event and a Gson round trip must all satisfy the same assertions. The daily test
 * compares a recurrence read from JSON with one rebuilt from iCal text, after mapping empty and
 * zero values to null.
 */
package br.com.meldaria.modelcore.sincagenda.office.json;

import br.com.meldaria.modelcore.sincagenda.office.EventJson;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrence;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrenceRange;
import br.com.meldaria.modelcore.sincagenda.office.JsonEntity;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.google.gson.Gson;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.nullValue;

import org.junit.Before;
import org.junit.Test;

public class EventJsonTest
{
    /**
     * Rebuilt by setUp before every test, so no test sees Gson state left by another.
     */
    private Gson gson;

    /**
     * Returns the start of the given day in the JVM default time zone. mes is Calendar's
     * zero-based month, so onlyDateTimestamp(8, 4, 2016) gives midnight of 8 May 2016.
     */
    public static Timestamp onlyDateTimestamp( int dia, int mes, int ano )
    {
        // A new GregorianCalendar starts at the current instant. Every time field not cleared
        // below would keep the current clock value.
        Calendar calendar = new GregorianCalendar();
        calendar.set( Calendar.DAY_OF_MONTH, dia );
        calendar.set( Calendar.MONTH, mes );
        calendar.set( Calendar.YEAR, ano );
        // HOUR_OF_DAY, HOUR and AM_PM are all cleared because Calendar can resolve the hour from
        // either HOUR_OF_DAY or HOUR with AM_PM. Cleared fields count as zero when getTimeInMillis
        // recomputes the time.
        calendar.clear( Calendar.HOUR_OF_DAY );
        calendar.clear( Calendar.HOUR );
        calendar.clear( Calendar.MINUTE );
        calendar.clear( Calendar.SECOND );
        calendar.clear( Calendar.MILLISECOND );
        calendar.clear( Calendar.AM_PM );
        return new Timestamp( calendar.getTimeInMillis() );
    }


    /**
     * Parses an xsd:dateTime string into a Timestamp. A "Z" or offset suffix fixes the instant. A
     * string with no zone designator is read in the JVM default zone, so all-day expectations
     * depend on that zone. Calendar keeps only milliseconds, so fraction digits past the third do
     * not reach the Timestamp.
     */
    private static Timestamp parseTimestamp( String w3cDateTime )
    {
        Calendar calendar = DatatypeConverter.parseDateTime( w3cDateTime );
        return new Timestamp( calendar.getTimeInMillis() );
    }

    @Before
    public void setUp() throws Exception
    {
        // Every test uses the same Gson configuration, taken from JsonEntity.
        this.gson = JsonEntity.buildGson();
    }

    @Test
    public void testReadEventSemRecorrenciaJson() throws Exception
    {
        //@formatter:off
        String json  = FileUtil.readStream(EventJsonTest.class.getResourceAsStream( "testresource/eventoSemRecorrencia.json" ), "UTF-8");
        // The zone is assigned only after fromJson and before any getter or buildIcalExp is read,
        // and the other read tests keep that order.
        EventJson event = gson.fromJson(json, EventJson.class);  event.setTimeZone("America/Sao_Paulo");
        assertThat( "Dia todo"               , event.isDiaTodo() 			, is( Boolean.FALSE ) );
        assertThat( "Cancelado"              , event.isCancelado()      , is( false )  );
        assertThat( "Confirmado"             , event.isConfirmado()		   , is ( true ) );
        assertThat( "Descricação abreviada" , event.getDescrAbrev()	     , is( "Back to the Future" )  ) ;
        assertThat( "Descrição longa (texto plano)"    , event.getDescrLonga() ,  is ( "Esta é a data futura que o Martin McFly e Dr. Brown viajam no filme" ) );
        // The seven-digit fraction in the expected string is cut down to milliseconds by
        // parseTimestamp, so the value read from JSON is compared at millisecond precision.
        Timestamp dhLancamento =  parseTimestamp("2015-11-23T20:16:49.6471284Z");
        assertThat("Data de lançamento", event.getDhLancamento()   , is( dhLancamento ));
        Timestamp dhSinc = parseTimestamp("2015-11-23T20:17:20.3515136Z");
        assertThat("Data de alteração Sinc." , event.getUltimaAlteracao() , is( dhSinc ) );
        Timestamp dhFim = parseTimestamp("2015-10-22T01:30:00.0000000Z") ;
        assertThat("Data final", event.getDhFinal()                ,  is( dhFim ) );
        Timestamp dhInicio = parseTimestamp("2015-10-21T15:28:00.0000000Z");
        assertThat("Data Inicial", event.getDhInicio()             , is( dhInicio ) );
        assertThat("ID do evento", event.getId()                   , is( "AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAx0baPAABbOHC8gATPQaT3Bq2FpWVwAAA0hjL6AAA="));
        assertThat( "ChangeKey)", event.getChangeKey(), is("WzhwvIAEz0Gk9wathaVlcAAANIle5w=="));
        assertThat( "Local evento", event.getLocalEvento().getDisplayName(), is("Hill Valley"));
        // For this event buildIcalExp must return null, not an empty string.
        assertThat("Ical expression", event.buildIcalExp(), nullValue());
        //@formatter:on
    }

    @Test
    public void testReadEventoDiaTodoIniciFimIguaisJson() throws Exception
    {
        //@formatter:off
        String json  = FileUtil.readStream(EventJsonTest.class.getResourceAsStream( "testresource/eventoDiaTodoInicioFimIguais.json" ), "UTF-8");
        EventJson event = gson.fromJson(json, EventJson.class);  event.setTimeZone("America/Sao_Paulo");
        // This fixture is an all-day event, so the flag must come back TRUE. The previous test
        // expected FALSE.
        assertThat( "Dia todo"               , event.isDiaTodo() 			, is( Boolean.TRUE ) );
        assertThat( "Cancelado"              , event.isCancelado()      , is( false )  );
        assertThat( "Confirmado"             , event.isConfirmado()		   , is ( true ) );
        assertThat( "Descricação abreviada" , event.getDescrAbrev()	     , is( "Evento RD Station" )  ) ;
        assertThat( "Descrição longa (texto plano)"    , event.getDescrLonga() ,  isEmptyString() );
        Timestamp dhLancamento =  parseTimestamp("2016-05-03T10:24:43.1845529Z");
        assertThat("Data de lançamento", event.getDhLancamento()   , is( dhLancamento ));
        Timestamp dhSinc = parseTimestamp("2016-05-03T10:24:43.231433Z");
        assertThat("Data de alteração Sinc." , event.getUltimaAlteracao() , is( dhSinc ) );
        // Start and end are the same zoneless midnight, so both are read in the default zone and
        // must equal the same instant.
        Timestamp dhFim = parseTimestamp("2016-05-04T00:00:00.0000000") ;
        assertThat("Data final", event.getDhFinal()                ,  is( dhFim ) );
        Timestamp dhInicio = parseTimestamp("2016-05-04T00:00:00.0000000");
        assertThat("Data Inicial", event.getDhInicio()             , is( dhInicio ) );
        assertThat("ID do evento", event.getId()                   , is(  "AAMkAGZhODFjNDdmLTBkYWEtNDMwNC04OWQ4LTY3YzRjMmU5YWRjNgBGAAAAAABt6wk4uSSQTKy3znZljaz2BwCYrNAeGWicR7FNWygrmDCYAAAAAAENAACYrNAeGWicR7FNWygrmDCYAACof96HAAA=" ) );
        assertThat( "ChangeKey)", event.getChangeKey(), is(  "mKzQHhlonEexTVsoK5gwmAAAqJFFSA==" ) );
        // isEmptyString requires getLocalEvento to return an object even when the display name is
        // blank. A null location would fail with an exception here, not an assertion.
        assertThat( "Local evento", event.getLocalEvento().getDisplayName(), isEmptyString() );
        assertThat("Ical expression", event.buildIcalExp(),  nullValue());
        //@formatter:on
    }

    @Test
    public void testDeserializacaoEventoDiaDasMaes() throws Exception
    {
        //@formatter:off
        String json = FileUtil.readStream(EventJsonTest.class.getResourceAsStream("testresource/eventoDiaDasMaes.json"), "UTF-8");
        // The time zone is set before validation, just as in the other read tests.
        EventJson event = gson.fromJson(json, EventJson.class);  event.setTimeZone("America/Sao_Paulo");
        validateEventDiaDasMaes(event);
        //@formatter:on
    }



    @Test
    public void testSerializacaoDiaDasMaes() throws Exception
    {
        //@formatter:off
        EventJson created = new EventJson();
        created.setDiaTodo( Boolean.TRUE );
        // GregorianCalendar months are zero-based, so (2016, 4, 8) is midnight of 8 May 2016 in
        // the default zone. It matches "2016-05-08T00:00:00.0000000" parsed in the same zone by
        // validateEventDiaDasMaes.
        Calendar calendar = new GregorianCalendar(2016,4,8);
        Timestamp dataInicialFinalEventoDiaTodo = new Timestamp( calendar.getTimeInMillis());
        created.setDhInicio( dataInicialFinalEventoDiaTodo );
        // Start and end share one Timestamp instance, giving an all-day event whose start equals
        // its end.
        created.setDhFinal(  dataInicialFinalEventoDiaTodo   );
        created.setCancelado( Boolean.FALSE );
        created.setConfirmado( Boolean.TRUE );
        created.setDescrAbrev( "Dia das mães" );
        // These -02:00 strings equal the ones validateEventDiaDasMaes checks, so both sides
        // describe the same instant.
        created.setDhLancamentop(parseTimestamp("2015-12-11T10:06:47.506569-02:00"));
        created.setUltimAlteracao(parseTimestamp("2015-12-11T10:06:47.5378195-02:00"));
        created.setId("AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAx0baPAABbOHC8gATPQaT3Bq2FpWVwAABAtyFCAAA=");
        created.setChangeKey( "WzhwvIAEz0Gk9wathaVlcAAAQLsjcA==" );
        created.setLocalEvento( "Casa da mamãe" );
        String icalExp = FileUtil.readStream(EventJsonTest.class.getResourceAsStream(  "testresource/ical/diaDasMaes.ical" ) );
        // The same resource later serves as the expected buildIcalExp value, so the iCal text must
        // come back from the event unchanged.
        created.setIcalExp( icalExp );
        // Validated before serializing, so a failure here points at the setters and getters rather
        // than at Gson.
        validateEventDiaDasMaes(created);
        String json = gson.toJson( created );
        // The JSON produced by toJson is parsed back without setting a time zone. Every field,
        // including the iCal expression, must survive the round trip.
        EventJson serialized = gson.fromJson( json, EventJson.class );
        validateEventDiaDasMaes(serialized);
        //@formatter:on
    }

    /**
     * Shared by the JSON read test and the build-and-round-trip test. Changing an expected value
     * here changes what both must produce.
     */
    private void validateEventDiaDasMaes(EventJson event) throws  Exception
    {
        //@formatter:off
        assertThat( "Dia todo"               , event.isDiaTodo() 			, is( Boolean.TRUE ) );
        assertThat( "Cancelado"              , event.isCancelado()      , is( Boolean.FALSE )  );
        assertThat( "Confirmado"             , event.isConfirmado()		   , is ( Boolean.TRUE ) );
        assertThat( "Descricação abreviada" , event.getDescrAbrev()	     , is( "Dia das mães" )  ) ;
        // isEmptyOrNullString accepts the hand-built event, whose long description is never set,
        // as well as an empty string from JSON.
        assertThat( "Descrição longa (texto plano)"    , event.getDescrLonga() ,  isEmptyOrNullString() );
        Timestamp dhLancamento =  parseTimestamp("2015-12-11T10:06:47.506569-02:00");
        assertThat("Dt.Lançamento", event.getDhLancamento()   , is( dhLancamento ));
        Timestamp ultimaAlteracao = parseTimestamp("2015-12-11T10:06:47.5378195-02:00");
        assertThat("Dt. Ultima alteração" , event.getUltimaAlteracao() , is( ultimaAlteracao ) );
        Timestamp dhInicio = parseTimestamp("2016-05-08T00:00:00.0000000");
        assertThat("Dt. Inicial", event.getDhInicio()             , is( dhInicio ) );
        Timestamp dhFim = parseTimestamp("2016-05-08T00:00:00.0000000");
        assertThat("Dt Final", event.getDhFinal()                ,  is( dhFim ) );
        assertThat("ID do evento", event.getId()                   , is( "AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAx0baPAABbOHC8gATPQaT3Bq2FpWVwAABAtyFCAAA=") );
        assertThat( "ChangeKey)", event.getChangeKey(), is( "WzhwvIAEz0Gk9wathaVlcAAAQLsjcA==" ) );
        assertThat("Local evento", event.getLocalEvento().getDisplayName() , is( "Casa da mamãe" ) );
        // The expected iCal text is reread on each call, so every caller compares against the
        // resource contents.
        String icalFile = FileUtil.readStream(EventJsonTest.class.getResourceAsStream(  "testresource/ical/diaDasMaes.ical" ) );
        assertThat("Ical expression", event.buildIcalExp(), is( icalFile ) );
        //@formatter:on
    }

    @Test
    public void testReadEventoAniversarioWender() throws Exception
    {
        //@formatter:off
        String json = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/eventoAniversarioWender.json" ), "UTF-8" );
        EventJson event = gson.fromJson( json, EventJson.class );
        event.setTimeZone( "America/Sao_Paulo" );
        assertThat( "Dia todo", event.isDiaTodo(), is( Boolean.FALSE ) );
        assertThat( "Cancelado", event.isCancelado(), is( Boolean.FALSE ) );
        assertThat( "Confirmado", event.isConfirmado(), is( Boolean.TRUE ) );
        assertThat( "Descricação abreviada", event.getDescrAbrev(), is( "Aniversário do Wender" ) );
        assertThat( "Descrição longa (texto plano)", event.getDescrLonga(), is(  "Rock n' Roll até o amanhecer! (31/08 é feriado)" ) );
        Timestamp dhLancamento = parseTimestamp( "2015-11-09T17:36:46.5059892Z" );
        assertThat( "Data de lançamento", event.getDhLancamento() , is( dhLancamento ) );
        Timestamp dhSinc = parseTimestamp( "2015-11-09T17:36:46.5684899Z" );
        assertThat("Data de alteração Sinc.", event.getUltimaAlteracao() , is( dhSinc ) );
        // Start and end use different zones. 23:00 at -02:00 on 30 Aug is 01:00Z on 31 Aug, so the
        // event lasts ten hours until 11:00Z.
        Timestamp dhInicio = parseTimestamp( "2015-08-30T23:00:00.0000000-02:00" );
        assertThat( "Data Inicial", event.getDhInicio() , is( dhInicio ) );
        Timestamp dhFim = parseTimestamp( "2015-08-31T11:00:00.0000000Z" );
        assertThat("Data final", event.getDhFinal() , is( dhFim ) );
        assertThat( "ID do evento", event.getId() , is( "AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAkMdXzAABbOHC8gATPQaT3Bq2FpWVwAAAw01aXAAA=" ) );
        assertThat( "ChangeKey)", event.getChangeKey(), is( "WzhwvIAEz0Gk9wathaVlcAAAMNZyFQ==" ) );
        assertThat( "Local evento", event.getLocalEvento().getDisplayName() , is( "London Pub" ) );
        String icalFile = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/ical/aniversarioWender.ical" ) );
        // The resource holds the iCal text this recurring event must generate.
        assertThat( "Ical expression", event.buildIcalExp(), is( icalFile ) );
        EventRecurrencePattern erPattern = event.getRecurrence().getPattern();
        // The recurrence object is read after setTimeZone, through getRecurrence and getPattern.
        assertThat("Tipo de recorrências" , erPattern.getType(), is( EventRecurrencePattern.RecurrenceType.AbsoluteYearly ));
        assertThat("Intervalo de recorrência", erPattern.getInterval(), is( 1 ));
        assertThat( "Dia do Mês de recorrência", erPattern.getDayOfMonth(), is( 30 ));
        // The month here is 8 for August, a one-based value, unlike the zero-based Calendar months
        // used in this class.
        assertThat( "Mês de recorrência", erPattern.getMonth(), is( 8 ));
        //@formatter:on
    }

    @Test
    public void testParseJsonTodasAsSegundasFeirasDiaTodo() throws Exception
    {
        //@formatter:off
        String json = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/eventoRecorrenteDiaTodo.json" ), "UTF-8" );
        EventJson event = gson.fromJson( json, EventJson.class );
        event.setTimeZone( "America/Sao_Paulo" );
        assertThat( "Dia todo", event.isDiaTodo(), is( Boolean.TRUE ) );
        assertThat( "Cancelado", event.isCancelado(), is( Boolean.FALSE ) );
        assertThat( "Confirmado", event.isConfirmado(), is( Boolean.TRUE ) );
        assertThat( "Descricação abreviada", event.getDescrAbrev(), is( "Segundas dia todo" ) );
        assertThat( "Descrição longa (texto plano)", event.getDescrLonga(), isEmptyOrNullString() );
        Timestamp dhLancamento = parseTimestamp( "2015-11-30T17:13:39.8854497Z" );
        assertThat( "Data de lançamento", event.getDhLancamento() , is( dhLancamento ) );
        Timestamp dhSinc = parseTimestamp( "2015-11-30T17:13:39.9167011Z" );
        assertThat("Data de alteração Sinc.", event.getUltimaAlteracao() , is( dhSinc ) );
        Timestamp dhInicio = parseTimestamp( "2015-12-07T00:00:00.0000000" );
        assertThat( "Data Inicial", event.getDhInicio() , is( dhInicio ) );
        Timestamp dhFim = parseTimestamp( "2015-12-07T00:00:00.0000000" );
        assertThat("Data final", event.getDhFinal() , is( dhFim ) );
        assertThat( "ID do evento", event.getId() , is( "AAMkADJlM2MwYmY1LWQ1ZWYtNDI0Ny04YjhkLWJiODdjYzMyN2Y1ZABGAAAAAADaMWLOvbAeQrnaUgzrYmc1BwBbOHC8gATPQaT3Bq2FpWVwAAAx0baPAABbOHC8gATPQaT3Bq2FpWVwAAA8GaNBAAA=" ) );
        assertThat( "ChangeKey)", event.getChangeKey(), is( "WzhwvIAEz0Gk9wathaVlcAAAPB1guA==" ) );
        assertThat( "Local evento", event.getLocalEvento().getDisplayName(), isEmptyOrNullString() );
        String icalFile = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/ical/todaSegundaDiaTodo.ical" ) );
        assertThat( "Ical expression", event.buildIcalExp(), is( icalFile ) );
        EventRecurrencePattern erPattern = event.getRecurrence().getPattern();
        assertThat("Tipo de recorrências" , erPattern.getType(), is( EventRecurrencePattern.RecurrenceType.Weekly ));
        assertThat("Intervalo de recorrência", erPattern.getInterval(), is( 1 ));
        // A weekly pattern reports 0, not null, for the day of month and month it does not use.
        assertThat( "Dia do Mês de recorrência", erPattern.getDayOfMonth(), is( 0 ));
        assertThat( "Mês de recorrência", erPattern.getMonth(), is( 0 ));
        // Exactly one weekday, Monday, must be decoded.
        EventRecurrencePattern.DayOfWeek[] daysOfWeek = erPattern.getDaysOfWeek();
        assertThat("Quantidade de dias da semana", daysOfWeek.length, is( 1 ) );
        assertThat( "Quantidade de dias da semana", daysOfWeek[0], is( EventRecurrencePattern.DayOfWeek.Monday ) );
        //@formatter:on
    }

    /**
     * Checks in two directions: the JSON event must generate the expected iCal text, and the
     * pattern and range read from JSON must match those an EventJson derives from that same iCal
     * text.
     */
    @Test
    public void testEventoDiarioDiaTodo14a18Dez2015() throws Exception
    {
        //@formatter:off
        String json = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/eventoDiarioDiaTodo14a18Dez2015.json" ), "UTF-8" );
        EventJson event = gson.fromJson( json, EventJson.class );
        event.setTimeZone( "America/Sao_Paulo" );
        String icalBuild = event.buildIcalExp();
        String icalSkw = FileUtil.readStream( EventJsonTest.class.getResourceAsStream( "testresource/ical/diarioDiaTodo14a18Dez2015.ical" ), "UTF-8" );
        assertThat("Expressão Ical", icalBuild, is( icalSkw ));
        EventRecurrencePattern patternOffice = event.getRecurrence().getPattern();
        // Same recurrence rebuilt from the expected iCal expression
        EventJson eventSkw = new EventJson();
        // eventSkw gets no time zone. Its recurrence comes only from the iCal expression and the
        // all-day flag.
        eventSkw.setDiaTodo( true );
        eventSkw.setIcalExp( icalSkw );
        EventRecurrence recurrenceSkw = eventSkw.getRecurrence();
        EventRecurrencePattern patternSkw = recurrenceSkw.getPattern();
        // JSON and iCal may express "not set" differently: an empty array or 0 on one side, null
        // on the other. The helpers map both to null first. Hamcrest's is compares arrays element
        // by element, so only their contents matter.
        assertThat("Dias da semana", emptyAsNull(patternOffice.getDaysOfWeek()), is( emptyAsNull( patternSkw.getDaysOfWeek() ) ) );
        assertThat("Dia do Mês", zeroAsNull( patternOffice.getDayOfMonth()), is( zeroAsNull( patternSkw.getDayOfMonth() )) );
        assertThat("Interval", zeroAsNull( patternOffice.getInterval()), is( zeroAsNull( patternSkw.getInterval() ) ) );
        assertThat("Month", zeroAsNull( patternOffice.getMonth()), is( zeroAsNull( patternSkw.getMonth() ) ) );
        assertThat("Padrão de recorrência", patternOffice.getType(), is( patternSkw.getType() ) );
        EventRecurrencePattern.WeekIndex weekIndexSkw = patternSkw.getWeekIndex();
        // A missing week index on the iCal side is treated as First, so it can match the value
        // read from JSON.
        if( weekIndexSkw == null ) {
            weekIndexSkw = EventRecurrencePattern.WeekIndex.First;
        }
        assertThat("Índice do dia da semana", patternOffice.getWeekIndex(), is( weekIndexSkw ) );
        // The end of the recurrence is checked through the range. Its start, end, type and
        // occurrence count must all agree.
        EventRecurrenceRange rangeOffice = event.getRecurrence().getRange();
        EventRecurrenceRange rangeSkw  = recurrenceSkw.getRange();
        assertThat( "Início da recorrência", rangeOffice.getStartDate(), is( rangeSkw.getStartDate() ) );
        assertThat("Fim da recorrência", rangeOffice.getEndDate(), is( rangeSkw.getEndDate() ) );
        assertThat("Tipo do término da recorrência", rangeOffice.getType(), is( rangeSkw.getType() ) );
        assertThat("Quantidade de vezes (precisa ser maior que zero se o range é Numbered)", rangeOffice.getNumberOfOcurrences(),
                is( rangeSkw.getNumberOfOcurrences() ));
        //@formatter:on
    }

    /**
     * Maps null and zero-length arrays to null and returns any other array as is. For example, new
     * Object[0] gives null, while {Monday} comes back unchanged.
     */
    private static Object[] emptyAsNull( Object[] o ) {
        if( o == null ) {
            return null;
        }
        if( o.length == 0 ) {
            return null;
        }
        return o;
    }

    /**
     * Maps null and zero to null and returns any other value unchanged. For example, 0 gives null
     * and 1 stays 1. The check uses intValue, so a fractional value such as 0.5 would also count
     * as zero.
     */
    private <T extends Number> T zeroAsNull( T value )
    {
        if( value == null) {
            return null;
        }
        if( value.intValue() == 0 ){
            value = null;
        }
        return value;
    }
}
