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

/**
 * Listener responsável por manipular os dados da OcorrenciaContrato.
 */
public class OcorrenciaContratoListener extends PersistenceEventAdapter{

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		verificaAlteracaoSitProd(event);
		//Verifica se para o contrato / produto informado, existe alguma pendência
		//e atualiza a referência
		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
	}
	
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("CODOCOR")){
			verificaAlteracaoSitProd(event);
			//Verifica se para o contrato / produto informado, existe alguma pendência
			//e atualiza a referência
			FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
			
		}
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The session property defaults to TRUE. A caller can set it to false to skip
		// recalculating the product situation on delete. The pending pro-rata update below still
		// runs either way.
		if (((Boolean)JapeSessionContext.getProperty("ocorrencia.fazer.alteracao.produto",Boolean.TRUE)).booleanValue()){
		verificaAlteracaoSitProd(event);
		}
		
		//Quando uma ocorrência é excluida, deve-se verificar novamente se existe uma
		//pendência para o contrato / produto
		FaturamentoProRataHelpper.atualizarPendenciaDeOcorrencia(event);
				
	}
	
	/**
	 * Validações de codigo de ocorrencia exitem pendencia
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		// Pendencies are looked up from the old values, because they are tied to the occurrence
		// code being replaced. This block applies only when pro-rata billing is enabled.
		if(event.getModifingFields().isModifingAny("CODOCOR") &&
				MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")){
			
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper.getPendenciasOcorrencia((DynamicVO)event.getOldVO());
			
			if (pendencias.size() > 0){
				throw SKError.registry(TSLevel.ERROR, "CORE_E01593", new IllegalStateException("Não é possível editar o código de uma ocorrência que possua pendência."));
			}
		}
        /*Quando estiver alterando o código da ocorrência lançada, 
        verificar a atualização das pendências de prorata da mesma*/
        if (event.getModifingFields().isModifing("CODOCOR")) {
               // This runs whenever CODOCOR changes, even with pro-rata billing disabled.
               FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
        }
	}
	
	/**
	 * The date check runs first, so a delete it rejects never reaches the removal of pendencies.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validarDeleteOcorrencia(event);
		validarDeleteOcorrenciaProRata(event);	
	}
	
	

	/**
	 * Validacao de exclusão de ocorrencia
	 * @param event
	 * @throws Exception
	 */
	private void validarDeleteOcorrencia(PersistenceEvent event) throws Exception {
		
		NativeSql queOcorrencia = null;
		try {
			DynamicVO ocorrenciaVO = (DynamicVO) event.getVo();
			
			queOcorrencia = new NativeSql(event.getJdbcWrapper());
			// The MAX includes the row being deleted. Only occurrences on the latest day of the
			// contract/product can be deleted. Dates are compared without time, so several
			// occurrences on the same day can each be deleted.
			queOcorrencia.appendSql(" SELECT MAX(DTOCOR) AS DTOCOR FROM TCSOCC WHERE NUMCONTRATO = :NUMCONTRATO AND CODPROD = :CODPROD ");
			
			queOcorrencia.setNamedParameter("NUMCONTRATO", ocorrenciaVO.asBigDecimal("NUMCONTRATO"));
			queOcorrencia.setNamedParameter("CODPROD",ocorrenciaVO.asBigDecimal("CODPROD"));
			
			ResultSet rset = queOcorrencia.executeQuery();
			
			if(rset.next()){
				if( TimeUtils.clearTime(ocorrenciaVO.asTimestamp("DTOCOR"))
						.before(TimeUtils.clearTime(rset.getTimestamp("DTOCOR")))) {
					
					throw SKError.registry(TSLevel.ERROR, "CORE_E01594", new IllegalStateException("Não é possível excluir uma ocorrência " +
							"com data anterior a outra ocorrência."));
					
				}
			}
			
		} finally {
			NativeSql.releaseResources(queOcorrencia);
		}
	}
	
	public void validarDeleteOcorrenciaProRata(PersistenceEvent event) throws Exception {

		if (MGECoreParameter
				.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata")) {
			
			
			Collection<PersistentLocalEntity> pendencias = FaturamentoProRataHelpper
					.getPendenciasOcorrencia((DynamicVO)event.getVo());
			
			/* Validando se a ocorrência está sendo usada e que já tenha sido confirmado pelo usuário
				a exclusão de ocorrência que possui pendência parcial 	
			*/
			boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean("deletar.ocorrencia.pendencia.parcial", Boolean.FALSE);

			if (!usuarioConfirmou) {
				
				boolean contemParcial = false;
				
				for (PersistentLocalEntity pendenciaEntity : pendencias) {
					
					DynamicVO pendenciaVO = ((DynamicVO)pendenciaEntity.getValueObject()); 
					
			    	double vlrAcertado = pendenciaVO.asBigDecimalOrZero("VLRACERTADO").doubleValue();
					double valor = pendenciaVO.asBigDecimalOrZero("VALOR").doubleValue();
					
					// A pendency counts as partial when something was settled but not the full
					// amount. Example: VALOR 100 with VLRACERTADO 40 is partial; 0 or 100 is not.
					if (vlrAcertado > 0 && vlrAcertado != valor) {
						contemParcial = true;
						break;
					}
					
				}
				/*
				 * Chamada do clientEvent para que seja feito uma renderização e a confirmação do usuário
				 */
				if(contemParcial) {
					ServiceContext
					.getCurrent()
					.addClientEvent(
							"br.com.meldaria.mgeos.deletar.ocorrencia.pendencia.parcial",
							new Element("clientEvent"));
					
					// The cancellation aborts the delete after the client event is queued, so
					// nothing is removed.
					throw SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E01595",
							new ServiceCanceledException());
				}
			}

			// Every pendency of the occurrence is removed, partial or not, before the row itself
			// is deleted.
			for (PersistentLocalEntity pendenciaEntity : pendencias) {
				pendenciaEntity.remove();
			}
			
		}
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", vo.asBigDecimal("NUMCONTRATO"));
		
		// Assumes the contract exists; a missing contract fails here.
		if (contratoVO.asBoolean("FATURPRORATA")) {
			//Nao pode ter ocorrencia sem preencher prorata mes anterior
			FaturamentoProRataHelpper.validarOcorrenciaComPendenciaAnterior(event.getJdbcWrapper(), vo.asBigDecimal("NUMCONTRATO"), vo.asTimestamp("DTOCOR"));
			//Atualiza a situação da pendência
			FaturamentoProRataHelpper.verificarAtualizacaoPendencia(event);
		}
	}
	
	/**
	 * Atualiza a situação do produto de acordo com a ocorrência com base nos registros da TCSOCC.
	 * 
	 * @param event
	 * @throws Exception
	 */
	private void verificaAlteracaoSitProd(PersistenceEvent event) throws Exception {
		
		
		// The product situation comes from the latest occurrence dated up to today, ignoring types
		// whose SITPROD is 'E' or 'L'. With none, or an empty value, it is "A". Future-dated
		// occurrences do not count. On delete, the event VO supplies only the keys.
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		BigDecimal codProduto = vo.asBigDecimal("CODPROD");
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity produtoEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato", new Object[]{numContrato, codProduto});
		DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();

		Timestamp hoje = new Timestamp(TimeUtils.getToday());

		FinderWrapper finderUltOco = new FinderWrapper(
				"OcorrenciaContrato",
				"this.NUMCONTRATO = ? AND this.CODPROD = ? AND this.DTOCOR <= ? "
						+ "AND Ocorrencia->SITPROD NOT IN ('E','L')",
				new Object[]{ numContrato, codProduto, hoje });

		// por data (ordem decrescente)
		finderUltOco.setOrderBy("this.DTOCOR desc");

		Collection ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(finderUltOco);

		String sitProd = null;
		if (ocorrencias.size() > 0) {
			// The first row is the latest date. Among occurrences on the same DTOCOR the pick is
			// not defined.
			sitProd = ((DynamicVO) ocorrencias.iterator().next()).asString("Ocorrencia.SITPROD");
		}

		if (StringUtils.getEmptyAsNull(sitProd) == null) {
			sitProd = "A";
		}

		// The product is written only when its situation changes, so the cleanup below runs only
		// on the transition into "C".
		if (!sitProd.equals(produtoVO.asString("SITPROD"))) {
			produtoVO.setProperty("SITPROD", sitProd);
			produtoEntity.setValueObject((EntityVO)produtoVO);
 
			if ("C".equals(sitProd)) {

				//Quando houver monitoria cancelada, todas a OS de monitoria pendentes devem ser removidas
				BigDecimal servMonitoria = (BigDecimal) MGECoreParameter.getParameter("servico.monitoria");
				// A parameter of 0 turns the monitoring cleanup off.
				if (servMonitoria.intValue() != 0) {

					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemOrdemServico", 
							"this.CODSERV = ? AND this.CODPROD = ? AND this.HRFINAL IS NULL AND this.NUMOS IN (SELECT OSE.NUMOS FROM TCSOSE OSE WHERE OSE.NUMCONTRATO = ?)",
							new Object[]{ servMonitoria, codProduto, numContrato }
					));
					// Must run after the item removal. It deletes every OS of the contract left
					// without items, not only the ones just emptied.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("OrdemServico", " this.NUMCONTRATO = ? AND NOT EXISTS (SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = this.NUMOS)", new Object[]{ numContrato }));
				}

			}

		}

	}

}
