/*
 * Prepares a standalone weighing record before it is stored. On insert and update it stamps who
 * and when recorded the tare and gross weight, sets net weight PESFIN to PESINI minus TARA, and
 * recomputes STATUS. On update it first refuses to overwrite a nonzero TARA or PESINI unless the
 * session flag zera_tara or zera_peso is true, and then runs the same derivation. All results are
 * written into the event's VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PesagemAvulsaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		atualizaStatus(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields mod = event.getModifingFields();

		// A missing session flag counts as false, so by default an update cannot replace a weight
		// that is already recorded.
		Boolean isZeraPeso = JapeSessionContext.getProperty("zera_peso") == null ? false
				: (Boolean) JapeSessionContext.getProperty("zera_peso");
		Boolean isZeraTara = JapeSessionContext.getProperty("zera_tara") == null ? false
				: (Boolean) JapeSessionContext.getProperty("zera_tara");
		// The check reads the old value, so a first tare on a zero record passes, while changing a
		// tare from 500 to 600 raises CORE_E07647.
		if (mod.isModifing("TARA") && BigDecimal.ZERO.compareTo(oldVO.asBigDecimalOrZero("TARA")) != 0 && !isZeraTara)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07647",
					new Exception("A Tara já está informada para esta Pesagem Avulsa."));

		if (mod.isModifing("PESINI") && BigDecimal.ZERO.compareTo(oldVO.asBigDecimalOrZero("PESINI")) != 0
				&& !isZeraPeso)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07648",
					new Exception("O Peso Bruto já está informado para esta Pesagem Avulsa."));
		
		atualizaStatus(event);
	}

	public void atualizaStatus(PersistenceEvent event) {
		DynamicVO pesagemVO = (DynamicVO) event.getVo();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		// Se o registro estiver cancelado não processa trigger.
		if ("X".equals(pesagemVO.asString("STATUS"))) {
			return;
		}		

		// The stamp is applied only while CODUSUTARA still reads as zero, so the first nonzero
		// tare keeps its user and DHPEFIM time across later updates.
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("TARA")) != 0 && BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("CODUSUTARA")) == 0) {
			pesagemVO.setProperty("DHPEFIM", new Timestamp(System.currentTimeMillis()));
			pesagemVO.setProperty("CODUSUTARA", codUsuLogado);
		}

		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) != 0
				&& BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("CODUSUPB")) == 0) {
			pesagemVO.setProperty("DHPESAGEM", new Timestamp(System.currentTimeMillis()));
			pesagemVO.setProperty("CODUSUPB", codUsuLogado);
			// For TIPO U, recording a gross weight zeroes the tare, so PESFIN equals PESINI and
			// the check below clears CODUSUTARA.
			if ("U".equals(pesagemVO.asString("TIPO"))) 
				pesagemVO.setProperty("TARA", BigDecimal.ZERO);
		}

		// Clearing the user when a weight is back at zero lets the next nonzero value be stamped
		// again.
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) == 0)
			pesagemVO.setProperty("CODUSUPB", null);

		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("TARA")) == 0)
			pesagemVO.setProperty("CODUSUTARA", null);

		pesagemVO.setProperty("PESFIN",
				pesagemVO.asBigDecimalOrZero("PESINI").subtract(pesagemVO.asBigDecimalOrZero("TARA")));

		// Later checks override earlier ones. PESINI 1000 with TARA 200 gives C and PESFIN 800.
		// Exactly one nonzero weight gives F, except TIPO U with a gross weight, which gives C. No
		// weights gives A, and a stored E is always kept.
		String status = "A";
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("TARA")) != 0
				&& BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) == 0)
			status = "F";
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) != 0
				&& BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("TARA")) == 0)
			status = "F";
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) != 0
				&& BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("TARA")) != 0) {
			status = "C";
		}
		if (BigDecimal.ZERO.compareTo(pesagemVO.asBigDecimalOrZero("PESINI")) != 0
				&& "U".equals(pesagemVO.asString("TIPO"))) {
			status = "C";
		}
		if ("E".equals(pesagemVO.asString("STATUS"))) {
			status = "E";
		}
		pesagemVO.setProperty("STATUS", status);
	}

}
