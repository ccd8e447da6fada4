/*
 * Tracks, per UF key, the difference between a reference time reported for that UF and local time,
 * plus the reported offset text, in one lazily created shared instance. updateUfTime must run for
 * a UF before updateUfTimeZone has any effect. When nothing is recorded, the getters fall back to
 * a fixed UF zone table or to the JVM default zone.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NfeTimeZone {

    /**
     * Created on the first getInstance call; all callers then share the same recorded differences.
     */
    private static NfeTimeZone singleton;

    private Map<String ,DateTime> ufTimeDifference = new HashMap<String, DateTime>();

    private static final SimpleDateFormat formatDhTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private static final Pattern regexTime = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{2}:\\d{2}$", Pattern.DOTALL);

    public static NfeTimeZone getInstance() {
        if (singleton == null) {
            singleton = new NfeTimeZone();
        }
        return singleton;
    }

    /**
     * Stores the reported time minus now, so a time 2,000 ms ahead of the local clock stores
     * +2000. A new entry keeps a null offset text until updateUfTimeZone sets it.
     */
    public void updateUfTime(String uf,Timestamp time){
        DateTime dateTime = ufTimeDifference.get(uf);
        if(dateTime == null){
            dateTime = new DateTime();
            ufTimeDifference.put(uf,dateTime);
        }

        dateTime.time = time.getTime() - TimeUtils.getNow().getTime();
    }

    /**
     * With a recorded difference, returns now plus that difference. Otherwise it strips any "cte_"
     * prefix and derives the time from the zone table, so "cte_SP" falls back to the
     * America/Sao_Paulo zone.
     */
    public long getTimeByUf(String uf){

        if(!ufTimeDifference.containsKey(uf)){
            uf = uf.replace("cte_","");
            return  convertCurrentTimeToUF(uf);
        }
        return System.currentTimeMillis() + ufTimeDifference.get(uf).time;
    }

    /**
     * Unknown UFs get the same Timestamp back unchanged; known ones get a new Timestamp shifted by
     * the recorded difference.
     */
    public Timestamp applyTimeZoneTo(Timestamp time,String uf){
        if(!ufTimeDifference.containsKey(uf)){
            return  time;
        }
        return new Timestamp(time.getTime() + ufTimeDifference.get(uf).time);
    }

    public void updateUfTimeZone(String uf,String time){
            // Runs only for UFs already recorded. The pattern requires exactly 19 date-time
            // characters followed by a sign and hh:mm, so substring(19, 25) is the six-character
            // offset, such as -03:00.
            if(ufTimeDifference.containsKey(uf)){

                Matcher timeMatcher = regexTime.matcher(time);
                            if (timeMatcher.find()) {
                                ufTimeDifference.get(uf).timeZone = time.substring(19, 25);
                            } else {
                                System.err.println("O valor '"+time+"' não corresponde ao formato de data/timezone válido " +
                                        "(AAAA-MM-DDTHH:MM:SS[-+]HH:MM).");
                            }

            }
    }


    public String getTimeZoneByUf(String uf){

        String timeZone = null;
        DateTime dateTime = ufTimeDifference.get(uf);
        if(dateTime!=null)
            timeZone = dateTime.timeZone;

        // The fallback uses the JVM default zone, not the UF. Z formats the offset as -0300, a
        // colon is inserted before its last two digits, and characters 19 to 25 give -03:00.
        if(timeZone == null){
            Date dt = new Date(System.currentTimeMillis());
            String strData = formatDhTimeZoneFormat.format(dt);
            strData = strData.substring(0, strData.length()-2)+":"+strData.substring(strData.length()-2);
            timeZone = strData.substring(19, 25);
        }


        return timeZone;
    }


    /**
     * time is the difference in milliseconds set by updateUfTime; timeZone is the offset text,
     * which stays null until updateUfTimeZone succeeds.
     */
    private class DateTime{
        Long time;
        String timeZone;
    }

    /**
     * Consulted only by convertCurrentTimeToUF, when no difference has been recorded for the UF.
     */
    private static Map<String, TimeZone> timeZonePorEstado = new HashMap<String, TimeZone>();

    static {
        timeZonePorEstado.put("RO", TimeZone.getTimeZone("America/Porto_Velho"));
        timeZonePorEstado.put("AC", TimeZone.getTimeZone("America/Rio_Branco"));
        timeZonePorEstado.put("AM", TimeZone.getTimeZone("America/Manaus"));
        timeZonePorEstado.put("RR", TimeZone.getTimeZone("America/Boa_Vista"));
        timeZonePorEstado.put("PA", TimeZone.getTimeZone("America/Belem"));
        timeZonePorEstado.put("AP", TimeZone.getTimeZone("America/Belem"));
        timeZonePorEstado.put("TO", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("MA", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("PI", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("CE", TimeZone.getTimeZone("America/Fortaleza"));
        timeZonePorEstado.put("RN", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("PB", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("PE", TimeZone.getTimeZone("America/Recife"));
        timeZonePorEstado.put("AL", TimeZone.getTimeZone("America/Maceio"));
        timeZonePorEstado.put("SE", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("BA", TimeZone.getTimeZone("America/Bahia"));
        timeZonePorEstado.put("MG", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("ES", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("RJ", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("SP", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("PR", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("SC", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("RS", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("MS", TimeZone.getTimeZone("America/Campo_Grande"));
        timeZonePorEstado.put("MT", TimeZone.getTimeZone("America/Cuiaba"));
        timeZonePorEstado.put("GO", TimeZone.getTimeZone("America/Sao_Paulo"));
        timeZonePorEstado.put("DF", TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    /**
     * Returns a shifted millisecond value, not a true instant; read in the JVM default zone, it
     * shows the UF's local wall clock. With the JVM at UTC and a UF zone three hours behind with
     * no daylight time, it returns now minus 10,800,000. Unknown UFs get the plain current time.
     */
    private long convertCurrentTimeToUF(String uf) {
    	if(!timeZonePorEstado.containsKey(uf)) {
    		return System.currentTimeMillis();
    	}
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Removes the default zone's standard and daylight offsets, so the value reads as UTC wall
        // time before the UF offset is added.
        cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));

        TimeZone tz = timeZonePorEstado.get(uf);
        cal.add(Calendar.MILLISECOND, tz.getRawOffset() + (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0));

        return cal.getTimeInMillis();
    }

}
