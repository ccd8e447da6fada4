/*
 * Keeps, per state (UF), the millisecond offset between that state's reported clock and local
 * time, plus its textual UTC offset, and uses them to shift timestamps. updateUfTime must run
 * first for a UF. Until then getTimeByUf and applyTimeZoneTo return local time unchanged, and
 * updateUfTimeZone ignores the UF. One shared instance from getInstance holds the map.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDFeTimeZone {

	private static MDFeTimeZone singleton;
	
	private static final SimpleDateFormat formatDhTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Accepts only a full "yyyy-MM-ddTHH:mm:ss" value followed by a signed "HH:MM" offset, so
	 * characters 19 to 24 are always that offset.
	 */
	private static final Pattern regexTime = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{2}:\\d{2}$", Pattern.DOTALL);
	
	private Map<String,DateTime> ufTimeDifference = new HashMap<String,MDFeTimeZone.DateTime>();
	
	public static MDFeTimeZone getInstance(){
		if(singleton==null){
			singleton = new MDFeTimeZone();
		}
		return singleton;
	}
	
	public void updateUfTime(String uf, Timestamp time){
		DateTime dateTime = ufTimeDifference.get(uf);
		if(dateTime==null) {
			dateTime = new DateTime();
			ufTimeDifference.put(uf, dateTime);
		}
		// The offset is the remote time minus local now, e.g. a remote clock 1000 ms ahead stores
		// 1000, which later calls add to local time.
		dateTime.time = time.getTime() - TimeUtils.getNow().getTime();
	}
	
	public long getTimeByUf(String uf){
		if(ufTimeDifference.containsKey(uf)==false){
			return System.currentTimeMillis();
		}
		return System.currentTimeMillis()+ufTimeDifference.get(uf).time;
	}
	
	public Timestamp applyTimeZoneTo(Timestamp time, String uf) {
		if(ufTimeDifference.containsKey(uf)==false){
			return time;
		}
		return new Timestamp(time.getTime() + ufTimeDifference.get(uf).time.longValue());
	}
	
	public void updateUfTimeZone(String uf, String time) {
		if(ufTimeDifference.containsKey(uf)==false){
			return;
		}
		Matcher timeMatcher = regexTime.matcher(time);
		if(timeMatcher.find()) {
			// The substring from 19 to 25 is the signed offset, such as "-03:00".
			ufTimeDifference.get(uf).timeZone = time.substring(19, 25);
		} else {
			System.err.println("O valor '"+time+"' não corresponde ao formato de data/timezone válido (AAAA-MM-DDTHH:MM:SS[-+]HH:MM).");
		}
	}
	
	public String getTimeZoneByUf(String uf){
		String timeZone = null;
		DateTime dateTime = ufTimeDifference.get(uf);
		if(dateTime!=null){
			timeZone = dateTime.timeZone;
		}
		if(timeZone==null) {
			Date dt = new Date(System.currentTimeMillis());
			String strData =formatDhTimeZoneFormat.format(dt);
			// The "Z" pattern gives "-0300". A colon is inserted before the last two digits,
			// giving "-03:00", which then sits at the same positions 19 to 25 as the parsed value.
			strData = strData.substring(0, strData.length()-2) +":"+ strData.substring(strData.length()-2);
			timeZone = strData.substring(19, 25);
		}
		return timeZone;
	}
	
	/**
	 * Per-UF state: offset in milliseconds and offset text, null until updateUfTimeZone matches.
	 */
	private class DateTime {
		Long time;
		String timeZone;
	}
}
