/*
 * Guards contingency records before they are saved. On insert it checks the contingency type and
 * the closing date, then makes sure no other open contingency exists for the same company,
 * emission type, contingency type and document type. On update only the closing date is checked
 * again. Document type defaults to N, and C switches both the emission field and the error text to
 * CT-e. Each failure is registered through SKError with its own code and rethrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class ContingenciaListener  extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		// A missing TIPODOC is treated as N both in the duplicate query and in the choice of
		// emission field.
		String tipoDoc              = vo.asString("TIPODOC") == null ? "N" : vo.asString("TIPODOC");
		
		// A type is accepted when it occurs within "M-A": "M" gives index 0 and "A" gives 2, while
		// "X" gives -1 and is rejected.
		if ("M-A".indexOf(vo.asString("TIPOCONTING")) == -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01368", new Exception("Tipo de Contingência está inválido!"));
		}
		validarDataFechamento(vo);

		String fieldEmissao =  "TPEMISNFE";
		// Only C selects the CT-e emission column, and every other document type uses the NF-e
		// one.
		if ("C".equals(tipoDoc)) {
			fieldEmissao =  "TPEMISCTE";
		}

		// An open contingency is one with DHFECHAMENTO null, and NUCONTING <> ? keeps the record
		// being inserted from matching itself.
		String where = "this.CODEMP = ? AND this." +fieldEmissao+ "= ? AND this.TIPOCONTING = ? AND this.DHFECHAMENTO IS NULL AND this.TIPODOC = ? AND this.NUCONTING <> ?";
		FinderWrapper finderContingencia =
			    new FinderWrapper(
			        "Contingencia",
			        where,
			        new Object[] {
			        		vo.asBigDecimal("CODEMP"),
			        		vo.asBigDecimal(fieldEmissao),
			        		vo.asString("TIPOCONTING"),
			        		tipoDoc,
			        		vo.asBigDecimal("NUCONTING")
			        });
			
		Collection<PersistentLocalEntity> contingencias = entity.findByDynamicFinder(finderContingencia);
		if(!contingencias.isEmpty()) {
			String tipoEmissao = "C".equals(tipoDoc) ? "CT-e" : "NF-e";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01369", new Exception(String.format("Já existe uma contingência aberta para esta Empresa, Emissão %s e Tipo Contingência.", tipoEmissao)));		
		}			

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarDataFechamento(vo);
	}

	private void validarDataFechamento(DynamicVO vo) throws Exception {
		// A null closing time means still open and passes. Equal timestamps also pass because only
		// before() is rejected.
		if(vo.asTimestamp("DHFECHAMENTO") != null && vo.asTimestamp("DHFECHAMENTO").before(vo.asTimestamp("DHABERTURA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01370", new Exception("Data do Fechamento deve ser maior ou igual a Data da Abertura"));	
		}
		
	}

}
