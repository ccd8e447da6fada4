/*
 * Guards collection and delivery records that belong to a CabecalhoNota header, linked by NUNOTA,
 * and keeps the header's taxes in step with them. Before insert and update it runs the header's
 * access rules and then checks how the record identifies its party. Before delete it runs only the
 * access rules. After insert, update or delete it updates the CFO of the note's items,
 * recalculates ICMS and sends a client event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorMunicipioDomicilioFiscal;

import javax.ejb.FinderException;

public class ColetaEntregaPorNotaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificarAcessos(vo);
		
		validator(vo);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// After insert the header is fetched again by primary key, while afterUpdate and
		// afterDelete read it through the record's CabecalhoNota reference.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
		atualizaCFOItensNota(cabVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificarAcessos(vo);
		
		validator(vo);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		atualizaCFOItensNota(vo.asDymamicVO("CabecalhoNota"));
	}
		
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificarAcessos(vo);
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		atualizaCFOItensNota(vo.asDymamicVO("CabecalhoNota"));
	}
	
	/**
	 * Runs the rule bus built from CACHelper and regrasCAC.xml against the note header as if it
	 * were being saved unchanged. The stored header is loaded by NUNOTA and cloned, and the clone
	 * is passed as the new state with the loaded copy as the old state, so the rules see the
	 * header's current values. Any exception the rules raise propagates out of the before-handler
	 * that called this.
	 */
	private void verificarAcessos(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = null;
		DynamicVO oldVO = null;
		PersistentLocalEntity entity = null;
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		try {
			entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), new Object[]{vo.asBigDecimal("NUNOTA")});
			oldVO = (DynamicVO) entity.getValueObject();
			newVO = oldVO.buildClone();
		} catch (FinderException e) {
			// A header that cannot be found means the note was never saved, and the message shows
			// NUNOTA as an int.
			throw new IllegalArgumentException("A nota " + vo.asBigDecimal("NUNOTA").intValue() + " não foi encontrada. Ela deve ser salva antes de ser aprovada.");
		}

		PrePersistEntityState cabPrePersistState = PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
		BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", AuthenticationInfo.getCurrent());
		barramento.executeBefore(cabPrePersistState);	
	}
	
	/**
	 * Enforces that a record names its party in exactly one way: either CODPARC, or all of
	 * CGC_CPF, INSCESTAD and CODMUNFIS, never a mix. Blank strings count as absent through
	 * getEmptyAsNull, and BigDecimalUtil.isEmpty decides for the numbers.
	 */
	private void validator(DynamicVO vo) throws PersistenceException {
		
		final String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC_CPF"));
		final String inscEstad = StringUtils.getEmptyAsNull(vo.asString("INSCESTAD"));
		
		if(BigDecimalUtil.isEmpty(vo.asBigDecimal("CODPARC"))) {
			// Without a partner all three fields are required, so a filled CGC_CPF with a blank
			// INSCESTAD fails here before any digit check.
			if(cgcCpf == null || inscEstad== null || BigDecimalUtil.isEmpty(vo.asBigDecimal("CODMUNFIS"))) { 
				throw new PersistenceException("Parceiro não foi informado, deve-se informar CNPJ, IE e Município.");
			}
			
			ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();
			// The length picks the validator mode: 11 characters set type 1 and 14 set type 2. Any
			// other length, such as 12, is rejected before setNumber is called.
			if (cgcCpf.length() == 11) {
				validadorCpf.setTypenumber(1);
	        } else if (cgcCpf.length() == 14) {
	        	validadorCpf.setTypenumber(2);
	        } else {
	        	throw new PersistenceException("Tamanho do CNPJ/CPF inválido.");
	        }

			validadorCpf.setNumber(cgcCpf);
			
			if(!validadorCpf.isValid()) {
				throw new PersistenceException("CNPJ/CPF inválido!");
			}
			
			// Reached only once the number is valid, so the municipality check always runs last.
			if(!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimal("CODMUNFIS"))) {
				throw new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido.");
			}
		} else if(cgcCpf != null || inscEstad != null || !BigDecimalUtil.isEmpty(vo.asBigDecimal("CODMUNFIS"))){
			throw new PersistenceException("Quando parceiro estiver informado, não pode informar CNPJ, IE e Município.");
		}
	}
	
	/**
	 * Order matters here: the note is loaded into the helper before atualizaCFO, and the
	 * forced-recalculation flag is set before calculaICMS runs. The client event is queued only
	 * when every earlier step returns without an exception.
	 */
	private void atualizaCFOItensNota(DynamicVO cabVO) throws Exception {
		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.carregarNota(cabVO);
		impostosHelper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		impostosHelper.setForcarRecalculo(true);
		impostosHelper.calculaICMS(true);
		
		ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.coleta.entrega.recalculado", null);
	}
}
