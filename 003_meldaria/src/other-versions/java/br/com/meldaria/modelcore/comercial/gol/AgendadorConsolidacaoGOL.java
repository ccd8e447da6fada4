package br.com.meldaria.modelcore.comercial.gol;

import com.meldaria.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class AgendadorConsolidacaoGOL {
	/**
	 * Obtém a próxima data/hora de execução de acordo com a configuração de horário
	 * definida pelo usuário.
	 * Caso não haja mais nenhum horário a executar no dia atual, será retornado o primeiro
	 * horário configurado no dia seguinte
	 * @param horaAgenda1Str A primeira hora de execução
	 * @param horaAgenda2Str A segunda hora de execução
	 * @param clock O instânte atual no tempo para a avaliação da próxima execução
	 * @return A data e hora de início da próxima execução
	 */
	public static Date getDataHoraProximaExecucao(String horaAgenda1Str, String horaAgenda2Str, Clock clock) {
		// At least one of the two hours must be non-null. With both null, horaAgenda1 stays null
		// and the comparison with now fails.
		Date proximaExecucao;
		Date horaAgenda1 = horaToDateHoje(horaAgenda1Str);
        Date horaAgenda2 = horaToDateHoje(horaAgenda2Str);

        if (horaAgenda1 == null && horaAgenda2 != null) {
            //atribui hora2 a hora1 para caso o usuario tenha preenchido somente um valor
            horaAgenda1 = horaAgenda2;
            horaAgenda2 = null;
        }

        // From here on horaAgenda1 is the earlier hour, so it is tried first and is the one
        // carried over to the next day.
        if (horaAgenda2 != null && horaAgenda1.after(horaAgenda2)) {
            //inverte os valores para garantir a sequencia
            Date tmp = horaAgenda1;
            horaAgenda1 = horaAgenda2;
            horaAgenda2 = tmp;
        }

        Date now = clock.now();
        if (now.before(horaAgenda1)) {
            proximaExecucao = horaAgenda1;
        } else if (horaAgenda2 != null && now.before(horaAgenda2)) {
            proximaExecucao = horaAgenda2;
        } else {
            //agenda o proximo horário para o dia seguinte
            proximaExecucao = new Date(TimeUtils.add(horaAgenda1.getTime(), 1, Calendar.DAY_OF_MONTH)); // agenda sempre o primeiro horario de amanhã
        }
        return proximaExecucao;
	}
	
	private static Date horaToDateHoje(String horaAgenda) {
        if (horaAgenda == null) {
            return null;
        }

        // Hours are read as HHmm, so a three-digit value such as "930" becomes "0930", i.e. 09:30.
        // The date part comes from the default Calendar, not from the clock argument.
        horaAgenda = StringUtils.leftPad(horaAgenda, 4, "0");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(horaAgenda.substring(0, 2)));
        cal.set(Calendar.MINUTE, Integer.valueOf(horaAgenda.substring(2, 4)));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
	
	/**
	 * Source of the current instant, so the schedule can be evaluated at a chosen time.
	 */
	public interface Clock {
		Date now();
	}

    public static final Clock DEFAULT_CLOCK = new Clock() {
        @Override
        public Date now() {
            return new Date();
        }
    };
}
