/*
 * Keeps contract occurrences consistent with the contract's products and with pro-rata billing
 * pendencies. After an insert, a delete or an update that changes CODOCOR,
 * verificaAlteracaoSitProd recomputes the product's SITPROD from its latest occurrence up to
 * today, and FaturamentoProRataHelpper refreshes the occurrence pendency. Before changes, the
 * listener blocks deleting an occurrence older than the product's newest one and blocks changing
 * CODOCOR while pendencies exist under the pro-rata parameter. On delete, partly settled
 * pendencies make it raise a client event and cancel unless the session property
 * "deletar.ocorrencia.pendencia.parcial" confirms, after which the pendencies are removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

public class OcorrenciaContratoListener extends PersistenceEventAdapter {

	
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The session flag defaults to true. Setting it false skips the product situation
		// recalculation on delete, while the pendency update still runs.
		if((Boolean) JapeSessionContext.getProperty("ocorrencia.fazer.alteracao.produto", Boolean.TRUE)) {
			verificaAlteracaoSitProd(event);
		}
		
		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
	}

	
	public void afterInsert(PersistenceEvent event) throws Exception {
		verificaAlteracaoSitProd(event);
		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
	}

	
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		// An update that leaves CODOCOR unchanged does nothing after saving.
		if (modifingFields.isModifing("CODOCOR")) {
			verificaAlteracaoSitProd(event);
			FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
		}

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Pendencies are read from the old VO, so those of the previous occurrence code are
		// counted, and a single pendency is enough to block the change.
		if (event.getModifingFields().isModifingAny("CODOCOR") && MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")) {
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper.getPendenciasOcorrencia((DynamicVO) event.getOldVO());
			if (pendencias.size() > 0)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01593", new IllegalStateException("Não é possível editar o código de uma ocorrência que possua pendência."));
		}

		// This runs whenever CODOCOR changes, independently of the pro-rata parameter checked
		// above.
		if (event.getModifingFields().isModifing("CODOCOR")) {
			FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The date check runs first, so an older occurrence is refused before any of its
		// pendencies are removed.
		validarDeleteOcorrencia(event);
		
		validarDeleteOcorrenciaProRata(event);
	}

	private void validarDeleteOcorrencia(PersistenceEvent event) throws Exception {
		NativeSql queOcorrencia = null;
		try {
			final DynamicVO ocorrenciaVO = (DynamicVO) event.getVo();
			
			queOcorrencia = new NativeSql(event.getJdbcWrapper());
			// MAX covers all occurrences of the contract and product, including the one being
			// deleted, because this runs before the delete.
			queOcorrencia.appendSql(" SELECT MAX(DTOCOR) AS DTOCOR FROM TCSOCC WHERE NUMCONTRATO = :NUMCONTRATO AND CODPROD = :CODPROD ");
			queOcorrencia.setNamedParameter("NUMCONTRATO", ocorrenciaVO.asBigDecimal("NUMCONTRATO"));
			queOcorrencia.setNamedParameter("CODPROD", ocorrenciaVO.asBigDecimal("CODPROD"));
			ResultSet rset = queOcorrencia.executeQuery();
			
			// Times are cleared, so an occurrence on the same day as the newest one can be
			// deleted. For example, deleting day 1 when the newest is day 5 fails.
			if (rset.next() && TimeUtils.clearTime(ocorrenciaVO.asTimestamp("DTOCOR")).before(TimeUtils.clearTime(rset.getTimestamp("DTOCOR")))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01594", new IllegalStateException("Não é possível excluir uma ocorrência com data anterior a outra ocorrência."));
			}
		} finally {
			// Runs in finally, so the query is released even when the exception above is thrown.
			NativeSql.releaseResources(queOcorrencia);
		}
	}
	
	public void validarDeleteOcorrenciaProRata(PersistenceEvent event) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")) {
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper.getPendenciasOcorrencia((DynamicVO) event.getVo());
			// The default is false, so without explicit confirmation a partial pendency stops the
			// delete.
			boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean("deletar.ocorrencia.pendencia.parcial", Boolean.FALSE);
			if (!usuarioConfirmou) {
				boolean contemParcial = false;
				for (PersistentLocalEntity pendenciaEntity : pendencias) {
					DynamicVO pendenciaVO = ((DynamicVO) pendenciaEntity.getValueObject());
					double vlrAcertado = pendenciaVO.asBigDecimalOrZero("VLRACERTADO").doubleValue();
					double valor = pendenciaVO.asBigDecimalOrZero("VALOR").doubleValue();
					// Partial means partly settled: VLRACERTADO 40 of VALOR 100 is partial, while
					// 0 of 100 or 100 of 100 is not.
					if (vlrAcertado > 0.0 && vlrAcertado != valor) {
						contemParcial = true;
						break;
					}
				}
				if (contemParcial) {
					// The client event lets the UI ask for confirmation, and
					// ServiceCanceledException cancels the current service call.
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.deletar.ocorrencia.pendencia.parcial", new Element("clientEvent"));
					throw new ServiceCanceledException();
				}
			}
			// This is reached only when there is no partial pendency or the user confirmed. Every
			// pendency of the occurrence is then removed, including fully settled ones.
			for (PersistentLocalEntity pendenciaEntity : pendencias) {
				pendenciaEntity.remove();
			}
		}
	}

	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Unlike update and delete, which use the global parameter, insert applies pro-rata
		// handling only when the contract's own FATURPRORATA flag is true.
		DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", vo.asBigDecimal("NUMCONTRATO"));
		if (contratoVO.asBoolean("FATURPRORATA")) {
			FaturamentoProRataHelpper.validarOcorrenciaComPendenciaAnterior(event.getJdbcWrapper(), vo.asBigDecimal("NUMCONTRATO"), vo.asTimestamp("DTOCOR"));
			FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
		}
	}

	private void verificaAlteracaoSitProd(PersistenceEvent event) throws Exception {
		// Se produto possuir ocorrencias, atualiza a sitprod com base na última
		// ocorrencia com data menor ou igual a data de hoje
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		BigDecimal codProduto = vo.asBigDecimal("CODPROD");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The product row is keyed by the composite (NUMCONTRATO, CODPROD).
		PersistentLocalEntity produtoEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato",
				new Object[] { numContrato, codProduto });
		DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		// pega a ultima ocorrência do produto com a sit prod diferente de
		// 'E' e 'L'
		FinderWrapper finderUltOco = new FinderWrapper("OcorrenciaContrato",
				"this.NUMCONTRATO = ? AND this.CODPROD = ? AND this.DTOCOR <= ? AND Ocorrencia->SITPROD NOT IN ('E','L')",
				new Object[] { numContrato, codProduto, hoje });
		// Newest first, so the first row is the latest occurrence dated today or earlier whose
		// occurrence type is not E or L.
		finderUltOco.setOrderBy("this.DTOCOR desc");
		Collection ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(finderUltOco);

		String sitProd = null;
		// Se não possuir ocorrencia, atribui situação Ativo
		if (ocorrencias.size() > 0) {
			sitProd = ((DynamicVO) ocorrencias.iterator().next()).asString("Ocorrencia.SITPROD");
		}
		// When no occurrence qualifies or its SITPROD is empty, the product falls back to "A".
		if (StringUtils.getEmptyAsNull(sitProd) == null) {
			sitProd = "A";
		}
		// atualiza a situação do produto caso seja diferente da atual
		if (!sitProd.equals(produtoVO.asString("SITPROD"))) {
			produtoVO.setProperty("SITPROD", sitProd);
			produtoEntity.setValueObject((EntityVO) produtoVO);
			
			// se ocorrência do produto foi cancelada, exclui os itens de OS de monitoria em aberto
			// desse contrato e as OS do contrato que ficarem sem itens
			
			if ("C".equals(sitProd)) {
				BigDecimal servMonitoria = (BigDecimal) MGECoreParameter.getParameter("servico.monitoria");
				
				// A monitoring service parameter of zero disables the cleanup.
				if (servMonitoria.intValue() != 0) {
					// Open monitoring items (null HRFINAL) of this product in any of the
					// contract's orders are removed first. The following delete then also catches
					// orders left empty, along with any of the contract's orders that already had
					// no items.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemOrdemServico", "this.CODSERV = ? AND this.CODPROD = ? AND this.HRFINAL IS NULL AND this.NUMOS IN (SELECT OSE.NUMOS FROM TCSOSE OSE WHERE OSE.NUMCONTRATO = ?)", 
														new Object[] { servMonitoria, codProduto, numContrato }));
					
					dwfEntityFacade.removeByCriteria(new FinderWrapper("OrdemServico", " this.NUMCONTRATO = ? AND NOT EXISTS (SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = this.NUMOS)",
														new Object[] { numContrato }));
				}
			}
			
		}
	}

}
