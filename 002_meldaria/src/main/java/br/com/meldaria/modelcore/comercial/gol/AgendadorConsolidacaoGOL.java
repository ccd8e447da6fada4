/*
 * Computes the next run time of a job from one or two daily times given as "HH:mm" or "HHmm" text.
 * The current time comes from a Clock, so tests can fix it.
 */
package br.com.meldaria.modelcore.comercial.gol;

import com.meldaria.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class AgendadorConsolidacaoGOL {

	/**
	 * Source of the current time; DEFAULT_CLOCK returns the system time.
	 */
	public interface Clock {
		public Date now();
	}
	
	public static final Clock DEFAULT_CLOCK = new Clock() {
		@Override
		public Date now() {
			return new Date();
		}
	};

	public static Date getDataHoraProximaExecucao(String horaAgenda1Str, String horaAgenda2Str, Clock clock) {
		
		// Both times are set on the system's current day from Calendar.getInstance, not on the
		// Clock's day.
		Date horaAgenda1 = horaToDateHoje(horaAgenda1Str);
		Date horaAgenda2 = horaToDateHoje(horaAgenda2Str);
		
		// Callers must pass at least one non-null time; when only the second is given it becomes
		// the first.
		if(horaAgenda1 == null && horaAgenda2 != null) {
			horaAgenda1 = horaAgenda2;
			horaAgenda2 = null;
		}
		
		// After the swap, horaAgenda1 is the earlier of the two times.
		if(horaAgenda2 != null && horaAgenda1.after(horaAgenda2)) {
			Date tmp = horaAgenda1;
			horaAgenda1 = horaAgenda2;
			horaAgenda2 = tmp;
		}
		
		// agora
		Date now = clock.now();
		Date proximaExecucao;
		
		if(now.before(horaAgenda1)) {
			proximaExecucao = horaAgenda1;
		}
		else if(horaAgenda2 != null && now.before(horaAgenda2)) {
			proximaExecucao = horaAgenda2;
		}
		else {
			// Once both times have passed, the run is the earlier time plus one day, for example
			// 07:00 tomorrow.
			proximaExecucao = new Date(TimeUtils.add(horaAgenda1.getTime(), 1, Calendar.DAY_OF_MONTH));
		}
		
		return proximaExecucao;
	}

	/**
	 * "7:00" loses its colon and is padded to "0700", giving 07:00:00.000 today.
	 */
	private static Date horaToDateHoje(String horaAgenda) {
		if(horaAgenda == null) {
			return null;
		}
		horaAgenda = horaAgenda.replace(":", "");
		horaAgenda = StringUtils.leftPad(horaAgenda, 4, "0");
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(horaAgenda.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.valueOf(horaAgenda.substring(2, 4)));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}
	
}
