/*
 * Before each insert or update of an operation-purpose row, rejects SIGLA values "0" through "8"
 * while the boolean parameter "util.orig.prod.localizar.aliq.PisCofinsCsll" is on. When the
 * parameter is off, any SIGLA is accepted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.util.Arrays;

/**
 * Listener utilizado para que o usuário não crie finalidades com valores de 0 a 8 na variável "SIGLA" (finalidade de operação) caso o parâmetro
 * UTILORIGPRODPCC esteja ligado
 */
public class FinalidadeOperacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validation((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validation((DynamicVO) event.getVo());
	}

	private void validation (DynamicVO finalidadeVO) throws Exception {

		// A null SIGLA becomes empty, and an empty value is not in the blocked list, so it passes.
		String sigla = StringUtils.getNullAsEmpty(finalidadeVO.asString("SIGLA"));

		// The match is exact string equality. "5" is rejected, while "05", " 5" and "9" are
		// accepted.
		if (MGECoreParameter.getParameterAsBoolean("util.orig.prod.localizar.aliq.PisCofinsCsll") && Arrays.asList("0", "1","2","3","4","5","6","7","8").contains(sigla)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06555", new PersistenceException("Com o parâmetro UTILORIGPRODPCC ligado, não é permitido cadastrar siglas com valores de 0 a 8"));
		}
	}
}
