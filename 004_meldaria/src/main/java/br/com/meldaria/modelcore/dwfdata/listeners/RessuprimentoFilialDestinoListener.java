/*
 * Validates the destination company of a replenishment schedule before insert, and before update
 * only when CODEMPDEST changes. Two checks run in order. First, TGFRFD must not already hold the
 * same destination for this schedule. Second, for schedules of type "RES", the destination must
 * differ from the origin company stored in the schedule's configuration.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class RessuprimentoFilialDestinoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaEmpresaCadastrada(event);
		validarEmpresaDestino(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields fields = event.getModifingFields();

		if (fields.isModifing("CODEMPDEST")) {
			validaEmpresaCadastrada(event);
			validarEmpresaDestino(event);
		}
	}

	private void validaEmpresaCadastrada(PersistenceEvent event) throws Exception {
		DynamicVO destinoVO = (DynamicVO) event.getVo();

		BigDecimal nuAgendamento = destinoVO.asBigDecimal("NUAGENDAMENTO");
		BigDecimal codEmp = destinoVO.asBigDecimal("CODEMPDEST");

		// Any non-zero count of rows with this destination and schedule raises CORE_E07278.
		BigDecimal qtdReg = NativeSql.getBigDecimal("COUNT(*)", "TGFRFD", "CODEMPDEST = ? AND NUAGENDAMENTO = ?",
				new Object[] { codEmp, nuAgendamento });

		if (!BigDecimalUtil.isEmpty(qtdReg)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07278",
					new Exception("A 'Empresa Destino' já foi cadastrada neste agendador."));
		}
	}
	
	/**
	 * The task is loaded by (NUAGENDAMENTO, TIPOAGE, SEQUENCIA). Its CONFIG is Base64-decoded and
	 * parsed as JSON to read codEmp. For example, codEmp 1 with CODEMPDEST 1 raises CORE_E07203,
	 * while CODEMPDEST 2 passes.
	 */
	private void validarEmpresaDestino(PersistenceEvent event) throws Exception {
		 DynamicVO agendamentoRFD = (DynamicVO) event.getVo();
		
		BigDecimal nuAgendamento = agendamentoRFD.asBigDecimal("NUAGENDAMENTO");
		String tipoAge = agendamentoRFD.asString("TIPOAGE");
		BigDecimal sequencia = agendamentoRFD.asBigDecimal("SEQUENCIA");
		agendamentoRFD.asBigDecimal("NURFD");
		int codEmDest = agendamentoRFD.asInt("CODEMPDEST");

		DynamicVO agendamentoTarefa = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("AgendamentoTarefa",
						new Object[] { nuAgendamento, tipoAge, sequencia });
		
		JsonParser parser = new JsonParser();

		if ("RES".equals(agendamentoRFD.asString("TIPOAGE")) && agendamentoTarefa != null) {

			JsonObject jsonObject = (JsonObject) parser
					.parse(new String(Base64Impl.decode(agendamentoTarefa.asString("CONFIG"))));

			int codEmp = jsonObject.get("codEmp").getAsInt();
			
			if(codEmDest == codEmp)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07203",
					new Exception("O campo 'Empresa Destino' deve ser diferente do campo 'Empresa Origem'."));
		}
	}
}
