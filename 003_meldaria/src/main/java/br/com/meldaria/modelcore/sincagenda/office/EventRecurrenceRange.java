package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

/**
 * Define a duração das ocorrências do evento
 * 
 */
public class EventRecurrenceRange extends JsonEntity {

    /**
     * Define os tipos de intervalo de recorrência
     */
    public enum RangeType {
        /**
         * These names are the JSON values read and written by Gson.
         */
        EndDate,        // Eventos repetidos até a data especificada na Data Final.
        
        NoEnd,          // Os eventos continuam infinitamente.
        
        Numbered,       // A série de eventos repete o número de eventos especificados numberOfOccurrences.
    }

    /**
     * O tipo de padrão de recorrência de eventos, com propriedades em Padrão.
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("Type")
    private RangeType type;

    /**
     * Data/Hora de início da recorrência de eventos.
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("StartDate")
    private String startDate;

    /**
     * Data/Hora de término da recorrência de eventos
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("EndDate")
    private String endDate;

    /**
     * O número de ocorrências do evento. Esta propriedade é exibida apenas para "Numbered"
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("NumberOfOccurrences")
    private int numberOfOcurrences;

    public RangeType getType() {
        return type;
    }

    public void setType(RangeType type) {
        this.type = type;
    }

    /**
     * Parses the text as an XML Schema date. A malformed value throws IllegalArgumentException.
     * Unlike getEndDate, there is no null check.
     */
    public Timestamp getStartDate() {
        Calendar cal = DatatypeConverter.parseDate(startDate);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Keeps only the calendar date in the JVM default time zone, so 14:30 on day D is stored as
     * "D" and the time is lost.
     */
    public void setStartDate(Timestamp startDate) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startDate.getTime());
        SimpleDateFormat dtformat = new SimpleDateFormat(JsonEntity.DATEFORMAT_ONLYDATE);
        this.startDate = dtformat.format(cal.getTime());
    }

    public Timestamp getEndDate() {
        
        // A range without an end date, as with NoEnd or Numbered, returns null instead of failing.
        if (endDate == null) return null;
        
        try {
            SimpleDateFormat dtformat = new SimpleDateFormat(JsonEntity.DATEFORMAT_ONLYDATE);
            return new Timestamp(dtformat.parse(endDate).getTime());
        } catch (Exception e) {
            throw new IllegalArgumentException("A data final do evento está num formato inválido!");
        }
    }

    public void setEndDate(Timestamp endDate) {
        SimpleDateFormat dtformat = new SimpleDateFormat(JsonEntity.DATEFORMAT_ONLYDATE);
        // DateFormat accepts a Number, so the millisecond value is formatted directly. A null
        // argument throws NullPointerException.
        this.endDate = dtformat.format(endDate.getTime());
    }

    /**
     * The field is a primitive, so it reads 0 when the JSON omits it.
     */
    public int getNumberOfOcurrences() {
        return numberOfOcurrences;
    }

    public void setNumberOfOcurrences(int numberOfOcurrences) {
        this.numberOfOcurrences = numberOfOcurrences;
    }
}
