/*
 * Keeps, per state code, a millisecond difference between a supplied reference time and the local
 * clock, plus an optional offset text such as "-03:00". When nothing is stored for a state, it
 * falls back to a fixed table of state codes to Java time zones. updateUfTime creates the entry,
 * while updateUfTimeZone only fills the offset text for an entry that already exists, so it must
 * be called after updateUfTime. getTimeByUf, applyTimeZoneTo and getTimeZoneByUf read that stored
 * state. invalidateCache discards the stored state, and the static table stays as it is.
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

public class NfeTimeZone {

	/**
	 * The Z pattern letter writes the offset without a colon, for example "-0300", so
	 * getTimeZoneByUf has to insert one.
	 */
	private static final SimpleDateFormat formatDhTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Keys are used exactly as given; a "cte_" prefix is stripped only on the fallback paths, so a
	 * prefixed key and a plain key are separate entries.
	 */
	private Map<String, DateTime> ufTimeDifference = new HashMap<String, NfeTimeZone.DateTime>();
	private static NfeTimeZone singleton;
	/**
	 * Accepts 19 characters of date and time followed by a sign, two hour digits, a colon and two
	 * minute digits, so characters 19 to 25 are always the offset text.
	 */
	private static final Pattern regexTime = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{2}:\\d{2}$", Pattern.DOTALL);
	/**
	 * Several states share one zone; a state code missing from the table sends callers to
	 * server-clock fallbacks.
	 */
	private static Map<String, TimeZone> timeZonePorEstado = new HashMap<>();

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
	 * time holds the reference minus the local clock in milliseconds, and timeZone holds the
	 * six-character offset text or null until updateUfTimeZone sets it.
	 */
	private class DateTime {
		Long time;
		String timeZone;
	}

	/**
	 * The instance is created lazily on the first call and then reused, so all callers share one
	 * set of stored entries.
	 */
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
		// For example, a timestamp 5000 ms ahead of TimeUtils.getNow() stores 5000, and
		// getTimeByUf later returns System.currentTimeMillis() plus 5000.
		dateTime.time = time.getTime() - TimeUtils.getNow().getTime();
	}

	/**
	 * Caso não exista uma diferença de horario salva para esta UF, retorna o
	 * horario atual no fuso da UF (ou o do servidor, se a UF não for conhecida).
	 * 
	 * @return A data com as horas atualizadas para o UF ou do Servidor.
	 */
	public long getTimeByUf(String uf) {
		// With no stored entry, any "cte_" prefix is removed and the time comes from the static
		// zone table, or from the server clock for an unknown state.
		if (!ufTimeDifference.containsKey(uf)) {
			uf = uf.replace("cte_", "");
			return convertCurrentTimeToUF(uf);
		}
		return System.currentTimeMillis() + ufTimeDifference.get(uf).time;
	}

	public Timestamp applyTimeZoneTo(Timestamp time, String uf) {
		// With no stored difference the timestamp is returned unchanged rather than converted
		// through the zone table.
		if (!ufTimeDifference.containsKey(uf)) {
			return time;
		}

		return new Timestamp(time.getTime() + ufTimeDifference.get(uf).time);
	}

	public void updateUfTimeZone(String uf, String time) {
		// Has no effect for a state without an entry from updateUfTime, and a malformed value only
		// produces a message on standard error.
		if (ufTimeDifference.containsKey(uf)) {
			Matcher timeMatcher = regexTime.matcher(time);
			if (timeMatcher.find()) {
				// The substring takes the sign, hours, colon and minutes that follow the 19
				// date-time characters.
				ufTimeDifference.get(uf).timeZone = time.substring(19, 25);
			} else {
				System.err.println("O valor '" + time + "' não corresponde ao formato de data/timezone válido (AAAA-MM-DDTHH:MM:SS[-+]HH:MM).");
			}
		}
	}

	public String getTimeZoneByUf(String uf) {
		String timeZone = null;

		DateTime dateTime = ufTimeDifference.get(uf);
		if (dateTime != null) {
			timeZone = dateTime.timeZone;
		}
		// The offset is chosen in this order: stored text first, then the state's zone from the
		// table, then the server's own zone.
		if (timeZone == null) {
			uf = uf.replace("cte_", "");
			timeZone = getCurrentTimeZone(uf);
			if (timeZone == null) {
				Date dt = new Date(System.currentTimeMillis());
				String strData = formatDhTimeZoneFormat.format(dt);
				// This turns "-0300" into "-03:00", so substring(19, 25) then picks out the six
				// offset characters after the date and time.
				strData = strData.substring(0, strData.length() - 2) + ":" + strData.substring((strData.length() - 2));
				timeZone = strData.substring(19, 25);
			}
		}
		return timeZone;
	}
	
	public static long convertCurrentTimeToUF(String uf) {
		if (!timeZonePorEstado.containsKey(uf)) {
			return System.currentTimeMillis();
		}

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Subtracting the server's zone and daylight offsets, and then adding the state's offsets,
		// shifts the instant by the difference between the two zones. For example, a server at
		// -03:00 and a state at -05:00 give a result two hours earlier.
		cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));

		TimeZone tz = timeZonePorEstado.get(uf);
		cal.add(Calendar.MILLISECOND, tz.getRawOffset() + (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0));

		return cal.getTimeInMillis();
	}

	public static String getCurrentTimeZone(String uf) {

		String timeZone = null;
		TimeZone tz = timeZonePorEstado.get(uf);

		if (tz != null) {
			// This is the state's current offset in milliseconds, including daylight saving time
			// when the zone is in it now.
			long fuso = tz.getRawOffset() + (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0);
			// Dividing milliseconds by 36000 gives hours times 100, so -10800000 becomes -300. The
			// sign is removed and the number is padded to four digits by stringZero, giving
			// "-0300" and then "-03:00".
			fuso = (fuso / 60 / 60 / 10);
			String strData = "";
			if (fuso < 0) {
				fuso = fuso * -1;
				strData = String.valueOf(StringUtils.stringZero(fuso, 4));
				strData = "-" + strData;
			} else {
				strData = String.valueOf(StringUtils.stringZero(fuso, 4));
			}
			timeZone = strData.substring(0, strData.length() - 2) + ":" + strData.substring((strData.length() - 2));
		}

		return timeZone;
	}

	/**
	 * Prints the converted current time for one state and the offset text for another, as a manual
	 * check.
	 */
	public static void main(String[] args) {
		System.out.println(new Timestamp(convertCurrentTimeToUF("AC")));
		System.out.println(getCurrentTimeZone("BA"));
	}

	public void invalidateCache() {
		// Only the per-state entries are cleared; later lookups use the static table until
		// updateUfTime is called again.
		ufTimeDifference.clear();
	}
}
