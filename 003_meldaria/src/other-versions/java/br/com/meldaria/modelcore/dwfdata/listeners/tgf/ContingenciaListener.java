/*
 * Guards the opening and closing of contingency records. Inserts validate the contingency type and
 * dates, then reject the record when another open one (no DHFECHAMENTO) exists for the same
 * company, emission type, contingency type and document type. Updates only check the dates.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ContingenciaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		// A missing TIPODOC is treated as "N", and that default is also used in the duplicate
		// search.
		final String tipoDoc = (vo.asString("TIPODOC") == null) ? "N" : vo.asString("TIPODOC");
		
		// The value passes only when it occurs inside "M-A", so "M" and "A" are accepted.
		if ("M-A".indexOf(vo.asString("TIPOCONTING")) == -1) {
			throw new Exception("Tipo de Contingência está inválido!");
		}
		
		this.validarDataFechamento(vo);
		
		String fieldEmissao = "TPEMISNFE";
		
		// For document type "C" the emission type is read from TPEMISCTE instead of TPEMISNFE.
		if ("C".equals(tipoDoc)) {
			fieldEmissao = "TPEMISCTE";
		}
		
		final String where = "this.CODEMP = ? AND this." + fieldEmissao + "= ? AND this.TIPOCONTING = ? AND this.DHFECHAMENTO IS NULL AND this.TIPODOC = ? AND this.NUCONTING <> ?";
		// NUCONTING <> ? excludes the record itself from the search.
		final FinderWrapper finderContingencia = new FinderWrapper("Contingencia", where, new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal(fieldEmissao), vo.asString("TIPOCONTING"), tipoDoc, vo.asBigDecimal("NUCONTING")});
		
		final Collection<PersistentLocalEntity> contingencias = entity.findByDynamicFinder(finderContingencia);
		
		if (!contingencias.isEmpty()) {
			throw new Exception(String.format("Já existe uma contingência aberta para esta Empresa, Emissão %s e Tipo Contingência.", "C".equals(tipoDoc) ? "CT-e" : "NF-e"));
		}
		
	}
	
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		
		this.validarDataFechamento(vo);
	}
	
	/**
	 * A closing equal to the opening passes; only a closing strictly before the opening is
	 * rejected.
	 */
	private void validarDataFechamento(final DynamicVO vo) throws Exception {
		
		if ((vo.asTimestamp("DHFECHAMENTO") != null) && vo.asTimestamp("DHFECHAMENTO").before(vo.asTimestamp("DHABERTURA"))) {
			throw new Exception("Data do Fechamento deve ser maior ou igual a Data da Abertura");
		}
		
	}

}
