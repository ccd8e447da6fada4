/*
 * Validates the export register number against its parent declaration on insert, and on update
 * only when NRORE is being changed. The declaration is looked up by NRODECLARACAO. CORE_E06909 is
 * thrown when the declaration's TIPODEC is zero and NRORE equals the string 0.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

public class InformacaoRegistroExportacaoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO infRegEXpVO = (DynamicVO) event.getVo();
		validaCampoNroRegistro(infRegEXpVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modfingFields = event.getModifingFields();
		DynamicVO infRegVO = (DynamicVO) event.getVo();
		
		if(modfingFields.isModifing("NRORE")){
			validaCampoNroRegistro(infRegVO);
		}
	}
	
	public void validaCampoNroRegistro(DynamicVO infRegVO) throws Exception {
		DynamicVO infDecEXpVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("InformacaoDeclaracaoExportacao", new Object[]{infRegVO.asString("NRODECLARACAO")});
		
		// Only the exact string 0 is rejected: a null NRORE, or another value such as 00, passes.
		// A missing TIPODEC reads as zero and so counts as the export-declaration type.
		if(infDecEXpVO.asBigDecimalOrZero("TIPODEC").compareTo(BigDecimalUtil.ZERO_VALUE) == 0 && "0".equals(infRegVO.asString("NRORE"))){
			throw SKError.registry(TSLevel.ERROR, "CORE_E06909",new Exception("Se o campo Tipo Declaração for igual a Declaração de Exportação, o Nro Registro deve ser informado e ser diferente de 0."));
		}
	}
}
