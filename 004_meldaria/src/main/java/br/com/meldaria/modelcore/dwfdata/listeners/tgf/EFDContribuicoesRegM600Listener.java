/*
 * Numbers and checks TGFEFDCM600 rows through EFDContribuicoesUtil in the before-insert,
 * before-update and before-delete hooks. Inserts pass register code M600 and the JDBC wrapper,
 * then fill a missing ORDEM. Deletes make one validation call and call removerRegistroFilho for no
 * register.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

/**
 * Listener: TGFEFDCM600, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM600Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM600VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM600VO, "M600", event.getJdbcWrapper());
		// A caller-supplied ORDEM is kept. The lookup reads CODEMP, DTREF and REGNIV1 after the
		// fill call has run.
		if (efdContribuicoesRegM600VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM600VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM600VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM600VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM600VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM600VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM600VO);
	}

	/**
	 * Gives the next order within the company, date and REGNIV1: existing orders 1 and 3 give 4,
	 * and none gives 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM600VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM600", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
				efdContribuicoesRegM600VO.asBigDecimal("CODEMP"), efdContribuicoesRegM600VO.asTimestamp("DTREF"), efdContribuicoesRegM600VO.asString("REGNIV1") });
	}
}
