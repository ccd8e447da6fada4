/*
 * Guards CT-e transport note rows attached to a CabecalhoNota: before insert, update and delete,
 * validarAlteracao checks that the header may be changed, and after insert and update,
 * validarCamposObrigatoriosCTe requires fiscal fields by document model. On delete the related
 * RelacaoItemCTe rows are also removed, matched by NUNOTA and SEQUENCIA. Both helpers load the
 * header by the row's NUNOTA through the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Listener de alterações para a entidade <i>NotaConhecimentoTransporte</i>.
 */
public class NotaConhecimentoTransporteListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		DynamicVO nctVO = (DynamicVO) event.getVo();
		// The row's SEQUENCIA is matched against SEQNOTA in RelacaoItemCTe; removal happens only
		// after validarAlteracao passes, since a failure throws first.
		FinderWrapper itensNCT = new FinderWrapper("RelacaoItemCTe",
				"this.NUNOTA = ? AND this.SEQNOTA = ?", 
				new Object[] { nctVO.asBigDecimal("NUNOTA"), nctVO.asBigDecimal("SEQUENCIA") }
		);
		EntityFacadeFactory.getDWFFacade().removeByCriteria(itensNCT);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// The mandatory-field check runs after insert and update only, never on delete.
		validarCamposObrigatoriosCTe(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		validarCamposObrigatoriosCTe(event);
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO notaConhecTranspVO = (DynamicVO)event.getVo();
		DynamicVO cabVO =  (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaConhecTranspVO.asBigDecimal("NUNOTA") });
		// The permission check applies only when the session property is the string "true"; then a
		// confirmed header (STATUSNOTA L) whose movement type the logged user can access needs
		// authorization A.
		if ("true".equals((String) JapeSession.getProperty("br.com.meldaria.mgecomercial.gradeconhecimento.EhCentralNotas"))) {
			String tipMov = cabVO.asString("TIPMOV");
			boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));
			BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			// If getTipoMovimentoWithAccess returns null, or the authorization is null, no
			// permission error is raised.
			if (isConfirmada && tipMovAcess != null) {
				MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
				if ((autho != null) && (!autho.hasAuthorization("A")))
					throw new IllegalStateException(
							"O usuário logado não possui permissão para alterar o documento \""
							+ tipMovAcess.getTipoMovimento().getDescricao() + "\".");
			}
		}
		// The property defaults to "N", so the status validation runs unless the session marks the
		// note as being cancelled with "S".
		if(!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			ComercialUtils.validarStatusAlteracaoCTe(cabVO);
		}
	}
	
	private void validarCamposObrigatoriosCTe(PersistenceEvent event) throws Exception {
		DynamicVO nctVO = (DynamicVO) event.getVo();
		DynamicVO cteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", nctVO.asBigDecimal("NUNOTA"));
		// Headers that are not CT-e skip every check. Models 1 and 4 need all six ICMS,
		// substitution, product total and CFOP values, model 55 needs a non-empty CHAVENFE, and
		// other models have no requirement.
		if (ComercialUtils.ehCTE(cteVO)) {
			int codModDoc = nctVO.asInt("CODMODDOC");
			if (codModDoc == 1 || codModDoc == 4) {
				// Fields are checked in this order and the first null one is reported, for example
				// a model 4 row missing both VLRICMS and CFOP fails on Valor ICMS.
				if (nctVO.asBigDecimal("BASEICMS") == null) {
					throw new Exception("O campo \"Base ICMS\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
				if (nctVO.asBigDecimal("VLRICMS") == null) {
					throw new Exception("O campo \"Valor ICMS\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
				if (nctVO.asBigDecimal("BASEST") == null) {
					throw new Exception("O campo \"Base substit.\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
				if (nctVO.asBigDecimal("VLRST") == null) {
					throw new Exception("O campo \"Valor substit.\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
				if (nctVO.asBigDecimal("VLRTOTPROD") == null) {
					throw new Exception("O campo \"Valor Total dos produtos\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
				if (nctVO.asBigDecimal("CFOP") == null) {
					throw new Exception("O campo \"CFOP\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
			} else if (codModDoc == 55) {
				if (StringUtils.isEmpty(nctVO.asString("CHAVENFE"))) {
					throw new Exception("O campo \"Chave NF-e\" deve ser informado para o modelo de documento " + codModDoc + ".");
				}
			}
		}
	}
	
}
