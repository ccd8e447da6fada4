package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Runs after insert and update to normalize HRENTSAI. It throws no validation errors.
 */
public class VerificacoesFinais extends RegraAdapter {

	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#afterInsert(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		this.validacoes(false, ctx);
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#afterUpdate(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		this.validacoes(true, ctx);
	}

	/**
	 * Método chamado por afterInsert e afterUpdate para realizar as validações.
	 * 
	 * @param editando
	 *          -> sinal que indica se está editando
	 * @param ctx
	 *          -> ContextoRegra
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		/*
		 * Se a Hora de Entrada/Saída não estiver preenchida, preenche com a
		 * data informada em Entrada/Saída; senão combina essa data com a hora
		 * informada.
		 */
		if (cabVO.getProperty("HRENTSAI") == null) {
			// Copies DTENTSAI as a whole, including its time. If both are null, HRENTSAI stays
			// null.
			cabVO.setProperty("HRENTSAI", cabVO.getProperty("DTENTSAI"));
		} else {
			// When only HRENTSAI is set, it is left unchanged.
			if (cabVO.getProperty("DTENTSAI") != null) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(cabVO.asTimestamp("HRENTSAI").getTime());
				int hora = cal.get(Calendar.HOUR_OF_DAY);
				int min = cal.get(Calendar.MINUTE);
				int sec = cal.get(Calendar.SECOND);

				cal.setTimeInMillis(cabVO.asTimestamp("DTENTSAI").getTime());
				// Keeps the day of DTENTSAI and the time of HRENTSAI, in the default time zone.
				// For example, an HRENTSAI of 14:30:15.250 becomes 14:30:15.000 on the DTENTSAI
				// day.
				cal.clear(Calendar.MILLISECOND);
				cal.clear(Calendar.AM_PM);
				cal.set(Calendar.HOUR_OF_DAY, hora);
				cal.set(Calendar.MINUTE, min);
				cal.set(Calendar.SECOND, sec);

				cabVO.setProperty("HRENTSAI", new Timestamp(cal.getTimeInMillis()));
			}
		}
	}
}
