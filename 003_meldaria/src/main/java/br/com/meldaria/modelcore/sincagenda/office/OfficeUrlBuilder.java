package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.oauth.CalendarAcountData;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Constrói as Url's
 */
public class OfficeUrlBuilder {
    
    /** URL base da API para o usuário autenticado */
    private static final String USER_INFO_URL = "https://outlook.office.com/api/v2.0/me/";
    
    /** URL para recurso de calendários */
    private static final String CALENDARS_URL = USER_INFO_URL + "calendars/";
    
    /**
     * Define o ano, em relação a data atual, para o início do período  de sincronização
     */
    private static final int DEFAULT_BACK_YEARS = 1;
    
    /**
     * Define o ano, em relação a data atual, para o fim do período de sincronização.<br>
     * Valor em anos a ser acrescentado na data atual, para compor a data final para busca.
     */
    private static final int DEFAULT_AHEAD_YEARS = 4;
    
    /**
     * @return Url para acessar os calendários
     */
    public static String getCalendars() {
        return CALENDARS_URL;
    }
    
    /**
     * @return Url para acessar as informações do usuário
     */
    public static String getUserInfo() {
        return USER_INFO_URL;
    }

    /**
     * Both dates and the id are appended unencoded, so callers must pass values already valid in a
     * query string.
     */
    public static String getInstances(String eventId, String startDateTime, String endDateTime) {
        StringBuilder url = new StringBuilder();
        url.append(USER_INFO_URL);
        url.append("events/").append(eventId).append("/");
        url.append("instances");
        url.append("?");
        url.append("startDateTime=").append(startDateTime);
        url.append("&");
        url.append("endDateTime=").append(endDateTime);
        return url.toString();
    }

    public static String getInstances(String eventId, Timestamp ocurrence) {
        String startEvent = null;
        String endEvent = null;

        // Asks for a one-day window, from the occurrence's date to the next day, both in the JVM
        // default time zone.
        SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar thisDate = new GregorianCalendar();

        thisDate.setTimeInMillis(ocurrence.getTime());
        // DateFormat accepts the millisecond value as a Number.
        startEvent = dtFormatter.format(thisDate.getTimeInMillis());

        // Calendar.add rolls over month and year, so the last day of a year moves to January 1 of
        // the next.
        thisDate.add(Calendar.DATE, 1);
        endEvent = dtFormatter.format(thisDate.getTimeInMillis());

        StringBuilder url = new StringBuilder();
        url.append(USER_INFO_URL);
        url.append("events/").append(eventId).append("/");
        url.append("instances");
        url.append("?");
        url.append("startDateTime=").append(startEvent);
        url.append("&");
        url.append("endDateTime=").append(endEvent);
        return url.toString();
    }

    public static String getEvents() {
        StringBuilder url = new StringBuilder();
        url.append(USER_INFO_URL);
        url.append("events");
        return url.toString();
    }
    
    /**
     * Obtém a URL para recuperar exceções de eventos recorrentes
     * @param contaAgenda Conta de agenda com a qual deve se obter a URL do servidor
     * @return Url para recuperar as exceções de eventos desde a ultima sincronização
     */
    public static String getExceptions(CalendarAcountData contaAgenda) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        StringBuilder url = new StringBuilder();
        url.append(USER_INFO_URL);
        url.append("calendarview");
        url.append("?");
        
        url.append("StartDateTime=");   // Data inicial para recuperar as exceções
        Calendar calStartDate = new GregorianCalendar();
        // Starts at the last sync time. An account never synced looks back DEFAULT_BACK_YEARS from
        // now.
        if (contaAgenda.getDhLastSync() != null) {
            calStartDate.setTimeInMillis(contaAgenda.getDhLastSync().getTime());
        } else {
            calStartDate.add(Calendar.YEAR, -DEFAULT_BACK_YEARS);
        }
        url.append(dateFormat.format(calStartDate.getTime()));
        url.append("&");
        
        url.append("EndDateTime=");     // Data final para recuperar as exceções
        // The end is always DEFAULT_AHEAD_YEARS after the current date, whatever the last sync.
        Calendar calEndDate = new GregorianCalendar();
        calEndDate.add(Calendar.YEAR, DEFAULT_AHEAD_YEARS);
        url.append(dateFormat.format(calEndDate.getTime()));
        // This separator joins the dates to the $filter clause below.
        url.append("&");
        
        url.append("$filter=");         // Filtro para recuperar apenas as exceções de eventos recorrentes
        // The spaces are already percent-encoded, so this text must be appended as it stands.
        url.append("Type%20eq%20'2'");
        
        return url.toString();
    }
    
    /**
     * Obtém a URL específica para recuperar um evento com a id recebida como parâmetro
     * @param eventId Id do evento que se deseja recuperar
     * @return Url para busca específica de um evento
     */
    public static String event(String eventId) {
        StringBuilder url = new StringBuilder();
        url.append(USER_INFO_URL);
        // The id is appended unencoded.
        url.append("events/").append(eventId);
        return url.toString();
    }
    
}
