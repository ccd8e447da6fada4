/*
 * Tracks, per UF key, the current time and UTC offset to use for a state. It prefers values
 * learned at run time, falls back to a fixed UF-to-zone table, and then falls back to the server's
 * own zone. updateUfTime stores the gap between a supplied time and the server clock, and
 * updateUfTimeZone attaches an offset string to an existing entry, so it only has effect after
 * updateUfTime for the same key. getTimeByUf, applyTimeZoneTo and getTimeZoneByUf read that state
 * through the shared instance from getInstance. Keys may carry a cte_ prefix, which is stripped
 * only when falling back to the table.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import com.meldaria.util.StringUtils;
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

public class NfeTimeZone
{

	private static NfeTimeZone	singleton;

	/**
	 * Keyed by the UF string exactly as passed in, prefix included, so XX and cte_XX are tracked
	 * separately.
	 */
	private Map<String, DateTime> ufTimeDifference = new HashMap<String, DateTime>();
	
	/**
	 * time is the millisecond gap between a reported time and the server clock. timeZone is a
	 * ±hh:mm string that stays null until updateUfTimeZone sets it.
	 */
	private class DateTime {
		Long time;
		String timeZone;
	}

	/**
	 * The Z pattern renders the offset without a colon, for example -0300, which getTimeZoneByUf
	 * rewrites to -03:00.
	 */
	private static final SimpleDateFormat	formatDhTimeZoneFormat	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Matches exactly 25 characters ending in ±hh:mm, so the offset always sits at indexes 19 to
	 * 24.
	 */
	private static final Pattern					regexTime		= Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{2}:\\d{2}$", Pattern.DOTALL);

        /**
         * Used only when no runtime entry exists. A UF missing here yields plain server time in
         * convertCurrentTimeToUF and null in getCurrentTimeZone.
         */
        private static Map<String, TimeZone> timeZonePorEstado = new HashMap<String, TimeZone>();

        static{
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
	
	public static NfeTimeZone getInstance() {
	  if (singleton == null) {
	    singleton = new NfeTimeZone();
	  }
	  return singleton;
	}
	
	public void updateUfTime(String uf, Timestamp time) {
		DateTime dateTime = ufTimeDifference.get(uf);
		if (dateTime == null) {
			dateTime = new DateTime();
			ufTimeDifference.put(uf, dateTime);
		}
		// The gap is positive when the supplied time is ahead of the server. For example, one hour
		// ahead stores 3600000, which getTimeByUf later adds to the current millis. A null time
		// throws.
		dateTime.time = time.getTime() - TimeUtils.getNow().getTime();
	}
	
	public long getTimeByUf(String uf) {
		if (!ufTimeDifference.containsKey(uf)) {
                    // The runtime lookup above used the prefixed key; only the table lookup needs
                    // the plain UF.
                    uf = uf.replace("cte_", "");
                    return convertCurrentTimeToUF(uf);
		}
		return System.currentTimeMillis() + ufTimeDifference.get(uf).time;
	}
	
	public Timestamp applyTimeZoneTo(Timestamp time, String uf) {
		if (!ufTimeDifference.containsKey(uf)) {
			return time;
		}
		// With no runtime entry the input comes back unchanged; the table zone is not applied
		// here.
		return new Timestamp(time.getTime() + ufTimeDifference.get(uf).time);
	}

	public void updateUfTimeZone(String uf, String time) {
		if (ufTimeDifference.containsKey(uf)) {
			Matcher timeMatcher = regexTime.matcher(time);
			if (timeMatcher.find()) {
				// An offset is stored only for a UF already present, and unknown UFs are ignored
				// silently. A value that does not match is reported on stderr and leaves the
				// stored offset unchanged.
				ufTimeDifference.get(uf).timeZone = time.substring(19, 25);
			} 
			else
				System.err.println("O valor '" + time + "' não corresponde ao formato de data/timezone válido (AAAA-MM-DDTHH:MM:SS[-+]HH:MM).");		
		}
	}
	
	public String getTimeZoneByUf(String uf) {
		String timeZone = null;
		DateTime dateTime = ufTimeDifference.get(uf);
		if(dateTime != null)
			timeZone = dateTime.timeZone; 
		if (timeZone == null)
		{
                    uf = uf.replace("cte_", "");
                    timeZone = NfeTimeZone.getCurrentTimeZone(uf);
                    // Sem fuso conhecido para a UF: usa o fuso do servidor
                    if (timeZone == null)  {
                        Date dt = new Date(System.currentTimeMillis());
                        String strData = NfeTimeZone.formatDhTimeZoneFormat.format(dt);
			// Inserts a colon before the last two digits, turning the 24-character form ending in
			// -0300 into 25 characters ending in -03:00. Indexes 19 to 24 are then taken.
			strData = strData.substring(0, strData.length() - 2) + ":" + strData.substring(strData.length() - 2);
	                timeZone = strData.substring(19, 25);
		    }
                }
		
		return timeZone;
	}

    // Converte a hora atual do servidor para o fuso horário da UF
    public static long convertCurrentTimeToUF(String uf){
        if (!timeZonePorEstado.containsKey(uf)) {
            return System.currentTimeMillis();
        }
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Removes the server's own zone and DST offsets and adds the UF zone's, so the returned
        // millis, read as server local time, show the UF wall clock. For example, a server at
        // -03:00 and a UF zone at -05:00 shift the value back by two hours.
        cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET)-cal.get(Calendar.DST_OFFSET));
        TimeZone tz = timeZonePorEstado.get(uf);
        cal.add(Calendar.MILLISECOND, tz.getRawOffset()+(tz.inDaylightTime(new Date())?tz.getDSTSavings():0));
        return cal.getTimeInMillis();
    }

   public static String getCurrentTimeZone(String uf){

        String timeZone = null;
        TimeZone tz = timeZonePorEstado.get(uf);
        if(tz != null) {
            long fuso = tz.getRawOffset()+(tz.inDaylightTime(new Date())?tz.getDSTSavings():0);
            // Dividing millis by 36000 gives hours times 100, so -10800000 becomes -300. That is
            // padded by stringZero to four digits and signed as -0300, then split into -03:00
            // below.
            fuso = fuso / 60 / 60 /10; // Milissegundos para o formato HHMM (horas inteiras)
            String strData = "";

            if (fuso < 0) {
                fuso *= -1;
                strData = String.valueOf(StringUtils.stringZero(fuso, 4));
                strData = "-"+strData;
            }
            else {
                strData = String.valueOf(StringUtils.stringZero(fuso, 4));
            }
            timeZone = strData.substring(0, strData.length() - 2) + ":" + strData.substring(strData.length() - 2);
        }
        return timeZone;
    }

    /**
     * Prints the shifted current time for AC and the table offset for BA.
     */
    public static void main(String[] args){
        System.out.println(new Timestamp(NfeTimeZone.convertCurrentTimeToUF("AC")));

        System.out.println(NfeTimeZone.getCurrentTimeZone("BA"));
    }


}
