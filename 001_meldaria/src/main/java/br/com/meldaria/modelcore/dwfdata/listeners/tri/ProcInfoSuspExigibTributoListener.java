/*
 * Rejects inserting or updating a row whose DTDECISAO, DTINIVIGOR or DTFIMVIGOR date falls outside
 * the validity period of the ProcessoAdmJudicial it references through NUPROCESSO. Inserts are
 * always checked, while updates are checked only when one of those three fields changes.
 * validarCamposData loads the parent process, builds its period and tests each date with
 * isDataForaIntervaloProcesso. The first date found out of range raises the registered error
 * CORE_E00886.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class ProcInfoSuspExigibTributoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO infoSuspensaoVO = (DynamicVO) event.getVo();
		validarCamposData(infoSuspensaoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO infoSuspensaoVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		if(modFields.isModifingAny("DTDECISAO,DTINIVIGOR,DTFIMVIGOR")) {
			validarCamposData(infoSuspensaoVO);
		}
	}

	private void validarCamposData(DynamicVO infoSuspensaoVO) throws Exception {
		//busca data início e data fim do processo
		DynamicVO processoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
				findEntityByPrimaryKeyAsVO("ProcessoAdmJudicial", infoSuspensaoVO.asBigDecimal("NUPROCESSO"));

		Timestamp dtIniValidade = processoVO.asTimestamp("DTINIVALIDADE");
		// A process with no DTFIMVALIDADE is treated as ending now, so a date later than today
		// fails the check.
		Timestamp dtFimValidade = processoVO.asTimestamp("DTFIMVALIDADE") == null 
				? TimeUtils.getNow() : processoVO.asTimestamp("DTFIMVALIDADE");
		
		// The || short-circuits, so checking stops at the first out-of-range date, and all three
		// dates share one error message.
		if(isDataForaIntervaloProcesso(infoSuspensaoVO.asTimestamp("DTDECISAO"),
				dtIniValidade, dtFimValidade) || 
				isDataForaIntervaloProcesso(infoSuspensaoVO.asTimestamp("DTINIVIGOR"),
						dtIniValidade, dtFimValidade) || 
				isDataForaIntervaloProcesso(infoSuspensaoVO.asTimestamp("DTFIMVIGOR"),
						dtIniValidade, dtFimValidade)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00886",
					new Exception("Os campos de data das Informações de Suspensão de Exigibilidade de Tributos: \"Data Decisão\", \"Data Início Vigor\" e \"Data Fim Vigor\" devem estar dentro do perído de validade do processo. Verifique!"));
		}
	}

	
	private boolean isDataForaIntervaloProcesso(Timestamp dateParaValidar, Timestamp dtIniValidade, Timestamp dtFimValidade) throws Exception {
		boolean isDataForaIntervaloProcesso = false;
		if(dateParaValidar != null) {
			// Only calendar days are compared, so a date on the same day as either bound passes at
			// any time of day, while one day past the end fails. A null date always counts as
			// inside the period.
			isDataForaIntervaloProcesso = TimeUtils.compareOnlyDates(dateParaValidar, dtIniValidade) < 0 || 
					TimeUtils.compareOnlyDates(dateParaValidar, dtFimValidade) > 0;
		}
		return isDataForaIntervaloProcesso;
	}
}
