/*
 * Keeps contract products and pro-rata billing in step with contract occurrences. After an insert,
 * a delete, or an update that changes CODOCOR, verificaAlteracaoSitProd recomputes the product's
 * SITPROD from the latest effective occurrence and FaturamentoProRataHelpper refreshes the
 * occurrence's pending billing. Before changes, pro-rata rules refuse a code change while pending
 * items exist, ask the client before deleting partly settled pending items, and validate inserts
 * into pro-rata contracts.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

public class OcorrenciaContratoListener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The session flag defaults to TRUE, so SITPROD is recalculated unless a caller sets it
		// false; the pending-billing update runs either way.
		if(((Boolean) JapeSessionContext.getProperty("ocorrencia.fazer.alteracao.produto", Boolean.TRUE))) {
			verificaAlteracaoSitProd(event);
		}

		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		verificaAlteracaoSitProd(event);
		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("CODOCOR")) {
			verificaAlteracaoSitProd(event);
			FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Pending items are looked up from the old record, since they belong to the code being
		// replaced; with the pro-rata parameter off this check is skipped.
		if(event.getModifingFields().isModifingAny("CODOCOR") && MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")) {
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper.getPendenciasOcorrencia((DynamicVO) event.getOldVO());
			if (pendencias.size() > 0) {
				throw new IllegalStateException("Não é possível editar o código de uma ocorrência que possua pendência.");
			}
			
		}

		if (event.getModifingFields().isModifing("CODOCOR")) {
			FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
		}
	}
	

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validarDeleteOcorrenciaProRata(event);
	}
	
	/**
	 * Does nothing unless the pro-rata parameter is on. A pending item counts as partial when
	 * VLRACERTADO is above zero and differs from VALOR: VALOR 100 with 40 settled is partial,
	 * while 100 or 0 settled is not. Without the session confirmation, the first partial item
	 * makes it send a client event and throw ServiceCanceledException, so the client can confirm
	 * and retry; with confirmation, or with no partial item, every pending item is removed.
	 */
	public void validarDeleteOcorrenciaProRata(PersistenceEvent event) throws Exception{
		if(MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")) {
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper.getPendenciasOcorrencia((DynamicVO) event.getVo());
			boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean("deletar.ocorrencia.pendencia.parcial", Boolean.FALSE);
			
			if (!usuarioConfirmou) {
				boolean contemParcial = false;
				
				for (PersistentLocalEntity pendenciaEntity : pendencias) {
					DynamicVO pendenciaVO = (DynamicVO) pendenciaEntity.getValueObject();
					
					// Null amounts read as zero, so an item with no settled value never counts as
					// partial.
					double vlrAcertado = pendenciaVO.asBigDecimalOrZero("VLRACERTADO").doubleValue();
					double valor = pendenciaVO.asBigDecimalOrZero("VALOR").doubleValue();
					
					if (vlrAcertado > 0 && vlrAcertado != valor) {
						contemParcial = true;
						break;
					}
				}
				
				if (contemParcial) {
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.deletar.ocorrencia.pendencia.parcial", new Element("clientEvent")); 
					
					throw new ServiceCanceledException();
				}
			}
			
			for (PersistentLocalEntity pendenciaEntity : pendencias) {
				pendenciaEntity.remove();
			}
		}

	}


	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Contract lookup by NUMCONTRATO; both pro-rata checks run only when the contract has
		// FATURPRORATA set.
		DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", vo.asBigDecimal("NUMCONTRATO"));
		if (contratoVO.asBoolean("FATURPRORATA")) {
			// Validando se já existe ocorrência criada em data menor que a data de referência
			FaturamentoProRataHelpper.validarOcorrenciaComPendenciaAnterior(event.getJdbcWrapper(), vo.asBigDecimal("NUMCONTRATO"), vo.asTimestamp("DTOCOR"));
			FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
		}
	}

	/**
	 * Finds occurrences of this contract and product dated today or earlier whose occurrence type
	 * has SITPROD other than E or L, newest first, and takes the first one's SITPROD, falling back
	 * to A when none is found or the value is empty. The product entity is written only when that
	 * value differs from its stored SITPROD.
	 */
	private void verificaAlteracaoSitProd(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		BigDecimal codProduto = vo.asBigDecimal("CODPROD");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscando o produto para alterar SITPROD
		PersistentLocalEntity produtoEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato", new Object[] { numContrato, codProduto });
		DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		FinderWrapper finderUltOco = new FinderWrapper("OcorrenciaContrato",
				"this.NUMCONTRATO = ? AND this.CODPROD = ? AND this.DTOCOR <= ? AND Ocorrencia->SITPROD NOT IN ('E','L')",
				new Object[] { numContrato, codProduto, hoje });
		finderUltOco.setOrderBy("this.DTOCOR desc");
		Collection<DynamicVO> ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(finderUltOco);
		
		String sitProd = null;
		if (ocorrencias.size() > 0) {
			sitProd = ocorrencias.iterator().next().asString("Ocorrencia.SITPROD");
		}

		if (StringUtils.getEmptyAsNull(sitProd) == null) {
			sitProd = "A";
		}

		if (!sitProd.equals(produtoVO.asString("SITPROD"))) {
			produtoVO.setProperty("SITPROD", sitProd);
			produtoEntity.setValueObject((EntityVO) produtoVO);
			// Moving to C also removes, when the servico.monitoria parameter is nonzero, the open
			// items (HRFINAL null) of that service for this product in the contract's service
			// orders, then every service order of the contract with no items; items go first so
			// the second pass sees the emptied orders.
			if ("C".equals(sitProd)) {
				BigDecimal servMonitoria = (BigDecimal) MGECoreParameter.getParameter("servico.monitoria");
				
				if(servMonitoria.intValue() != 0 ) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemOrdemServico", "this.CODSERV = ? AND this.CODPROD = ? AND this.HRFINAL IS NULL AND this.NUMOS IN (SELECT OSE.NUMOS FROM TCSOSE OSE WHERE OSE.NUMCONTRATO = ?)", new Object[] {servMonitoria, codProduto, numContrato}));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("OrdemServico", " this.NUMCONTRATO = ? AND NOT EXISTS (SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = this.NUMOS)", new Object[] {numContrato}));
				}
			}
		}
	}
}
