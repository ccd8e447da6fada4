package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import org.jdom.Element;

public class CACHelper {
	private void excluirItemNota(DynamicVO oldItemVO, EntityFacade dwfEntityFacade, EntityDAO itemDAO, PersistentLocalEntity itemEntity, ServiceContext serviceCtx) throws Exception {
   
		//Armazena informação para gerenciar estoque de kit na rotina CAF.
		//Essa informação deve ter valor apenas quando um item kit principal está sendo excluído.
		
		boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		
		// The parameter decides which kit helper finds the parent product, so both kit modes store
		// the same session key for the removed item.
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido", paramConfKitInd? KitIndependenteHelper.buscaProdutoPai(oldItemVO) : SuporteKitHelper.buscaProdutoPai(oldItemVO));

		DynamicVO newItemVO = oldItemVO.buildClone();
		// The header is read before the item is removed and the note retotalized, so oldCabVO
		// keeps the pre-deletion totals for CentralFinanceiro to compare against newCabVO.
		DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		PrePersistEntityState itemNotaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, itemDAO.getEntityName(), newItemVO, oldItemVO, itemEntity);
		// The rules in regrasCAC.xml see this state as a deletion, and they run before and after
		// the entity is removed.
		itemNotaPrePersistEntityState.setDeleting(true);
		BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		bRegras.executeBefore(itemNotaPrePersistEntityState);

		itemNotaPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(itemNotaPrePersistEntityState);
		ImpostosHelpper impHelper = new ImpostosHelpper();

		impHelper.totalizarNota(oldItemVO.asBigDecimal("NUNOTA"));
		impHelper.salvarNota();

		// The header is read again only after totalizarNota and salvarNota, so newCabVO carries
		// the totals without the removed item.
		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		bRegras.addMensagem(impHelper.getMensagens().getWarnings());

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
		// This is set before checarFinanceiro and is not reset in this method.
		JapeSessionContext.putProperty("calcular.outros.impostos", "false");
		centralFinanceiro.checarFinanceiro();
		bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		bRegras.addMensagem(centralFinanceiro.getMensagens());
	}

	/**
	 * Deletes every note listed as a nota child of the notas element in the request. All notes are
	 * validated before any removal. A remessa package that would need confirmation makes the call
	 * return with nothing deleted.
	 */
	public void excluirNotas(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			// This flag stays set for the whole session opened above, so listeners fired during
			// the removals can see that a note is being deleted.
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida", "S");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			//Inicia o cache do WMS para as notas deste serviço
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			
			br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap());

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<>();
			List<PersistentLocalEntity> cabecalhoRemessasEntities = new ArrayList<>();
			PersistentLocalEntity entity = null;
			BigDecimal codUsu = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
			int topFix = ((BigDecimal) MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
			int topFixCompl = ((BigDecimal) MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
			int topNFDevAgr = ((BigDecimal) MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();
			boolean podeExcluirRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			// TreeSet drops duplicate numbers when several package notes share remessa notes, and
			// it sends them to the client in ascending order.
			Collection<BigDecimal> notasRemessaExcluir = new TreeSet<>();
			for (Iterator iterator = notasElem.getChildren("nota").iterator(); iterator.hasNext();) {
				Element notaElem = (Element) iterator.next();

				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				entity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO)entity.getValueObject();
				int top = cabVO.asBigDecimal("CODTIPOPER").intValue();
				// A package note can only be deleted when it and every note of its package are
				// third-party entries. Any other case throws here, before anything is removed.
				if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {
					if (!ehEntradaDeTerceiros(cabVO)) {
						throw new IllegalStateException("Nota que participa de pacote de remessa tem que ser cancelada, não pode ser excluída.");
					}
					
					Collection<BigDecimal> nuNotasRemessaGeradas = centralCabNota.getNotasRemessa(nuNota);
					for (BigDecimal nuNotaRem : nuNotasRemessaGeradas) {
						PersistentLocalEntity cabRemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRem);
						if (!ehEntradaDeTerceiros(((DynamicVO)cabRemEntity.getValueObject()))) {
							throw new Exception("A nota com número único "+nuNotaRem+" faz parte do pacote de remessa da nota com número único "+nuNota+" mas não é uma entrada de terceiros. Portanto, o pacote não pode ser excluído, apenas cancelado.");
						}
						
						if (podeExcluirRemessas) {
							cabecalhoRemessasEntities.add(cabRemEntity);	
						} else {
							notasRemessaExcluir.add(nuNotaRem);
						}
					}
				} else {
					cabecalhoEntities.add(entity);
				}
				
				/*
				 * Caso seja fixação/incremento de preço, deve ser achado o pai para negar a
				 * geração do financeiro, zerando a variação.
				 */
				String critCabecalhoPrecoFix = null;

				// For a price fixation note, the finder returns the notes whose TGFVAR row points
				// back to it with FIXACAO = 'N'. For a complement, it returns the origin note of
				// that row. Both are queued for deletion as well.
				if (top == topFix) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
				} else if (top == topFixCompl) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
				}

				if (critCabecalhoPrecoFix != null) {
					cabecalhoEntities.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
				}
			}
			
			// This return happens after the loop has queued notes but before any of them is
			// removed, so no note from the request is deleted.
			if (!podeExcluirRemessas && !notasRemessaExcluir.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				for (BigDecimal nuNota : notasRemessaExcluir) {
					Element nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				//Apesar do evento que aguarda confirmação existir, por hora será impossível seguir com a exclusão de notas de remessas.
				return;
			}
			
			// Remessa notes have NUREM cleared and their remessa history removed first, and are
			// appended so they are deleted after the notes of the request.
			if (!cabecalhoRemessasEntities.isEmpty()) {
				preparaNotaRemessaParaExclusao(cabecalhoRemessasEntities, dwfEntityFacade);
				cabecalhoEntities.addAll(cabecalhoRemessasEntities);
			}

			for (PersistentLocalEntity entity1 : cabecalhoEntities) {
   				DynamicVO oldVO = (DynamicVO) entity1.getValueObject();
				BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
				BigDecimal nuNota = oldVO.asBigDecimal("NUNOTA");

				if ((nuTranf != null) && (nuTranf.intValue() != 0)) {
					throw new IllegalStateException("Exclusão em pacotes não implementada.");
				}
				
				if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
					throw new IllegalStateException("Exclusão de pedidos de devolução de armazenagem não implementada.");
				}

				DynamicVO newVO = oldVO.buildClone();
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, cabDAO.getEntityName(), newVO, oldVO, entity1);

				notaPrePersistEntityState.setDeleting(true);
				
				BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
				bRegras.executeBefore(notaPrePersistEntityState);
				// A fiscal coupon gets its financeiro reversed. Any other note with settled
				// financeiro blocks the deletion, after the before-rules have run.
				if (ComercialUtils.ehCupomFiscal(nuNota)) {
					ComercialUtils.estornaFinanceiro(nuNota, codUsu, dwfEntityFacade);
				}
				else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota, jdbc)) {
					throw new MGEModelException("Impossível excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, não podem ser excluídas.");
				}

				// Freight billing is undone only for notes with STATUSNOTA 'L' that are linked to
				// a freight order.
				if (("L".equals(oldVO.getProperty("STATUSNOTA"))) && (oldVO.getProperty("NUNOTAPEDFRET") != null)) {
					ComercialUtils.excluirFaturamentoFrete(oldVO, dwfEntityFacade);
				}

				// Attachments, payment simulations, CT-e links and WMS stock occurrences are
				// removed before the header.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO='N'", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				ComercialUtils.removeRelacionamentosCTe(oldVO, dwfEntityFacade);
 
				WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);

				notaPrePersistEntityState.getEntity().remove();

				bRegras.executeAfter(notaPrePersistEntityState);

			}
		} finally {
			// The session and the JDBC session are closed even when validation throws or the
			// method returns early.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter.unregistry();
			br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
		}
	}
	
	/**
	 * Elimina os historicos de remessa das notas passadas.
	 * @param notasRemessa, Notas que serão eliminadas o histórico.
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	private void preparaNotaRemessaParaExclusao(Collection<PersistentLocalEntity> notasRemessa, EntityFacade dwfEntityFacade) throws Exception{
		// A single finder is reused, and its argument is replaced for each note.
		FinderWrapper remessaFinder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?");
		DynamicVO cabRemessaVO;
		for (PersistentLocalEntity notaRemessaEntity : notasRemessa) {
			cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
			//Desmarca a flag de nota em remessa, para permitir salvar a nota sem erro.
			if (cabRemessaVO.asInt("NUREM") > 0) {
				cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
				cabRemessaVO.setProperty("NUREM", null);
				notaRemessaEntity.setValueObject((EntityVO) cabRemessaVO);
				
				remessaFinder.setFinderArguments(new Object[]{cabRemessaVO.asBigDecimal("NUNOTA")});
				dwfEntityFacade.removeByCriteria(remessaFinder);
			}
		}
	}
	
	private boolean ehEntradaDeTerceiros(DynamicVO cabVO) {
		// A third-party entry must be an entry by ATUALLIVFIS and TIPMOV, and also a third-party
		// NF-e.
		if (ComercialUtils.ehEntrada(cabVO.asString("TipoOperacao.ATUALLIVFIS"), cabVO.asString("TIPMOV"))
				&& NFeUtils.ehNFeDeTerceiro(cabVO)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes one note, plus the price fixation notes linked to it. The authentication comes from
	 * the current ServiceContext. This path has no remessa package check and sets no WMS cache or
	 * deletion flag.
	 */
	public void excluirNota(BigDecimal nuNota) throws Exception
	  {
	    JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    EntityFacade dwfFacade = null;
	    try
	    {
	      hnd = JapeSession.open();
	      dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfFacade.getJdbcWrapper();
	      jdbc.openSession();
	      
	      int topFix = ((BigDecimal)MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
	      int topFixCompl = ((BigDecimal)MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
	      int topNFDevAgr = ((BigDecimal)MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
	      List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<>();
	      PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
	      cabecalhoEntities.add(notaEntity);
	      
	      DynamicVO cabVO = (DynamicVO)notaEntity.getValueObject();
	      int top = cabVO.asBigDecimal("CODTIPOPER").intValue();
	      String critCabecalhoPrecoFix = null;
	      if (top == topFix) {
	        critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
	      } else if (top == topFixCompl) {
	        critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
	      }
	      if (critCabecalhoPrecoFix != null) {
	        cabecalhoEntities.addAll(dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
	      }
	      for (PersistentLocalEntity entity : cabecalhoEntities)
	      {
	        DynamicVO oldVO = (DynamicVO)entity.getValueObject();
	        BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
	        // The parameter is reused, so the coupon and settled-financeiro checks below apply to
	        // each linked note and not only to the one requested.
	        nuNota = oldVO.asBigDecimal("NUNOTA");
	        if ((nuTranf != null) && (nuTranf.intValue() != 0)) {
	          throw new IllegalStateException("Exclusão em pacotes não implementada.");
	        }
	        if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
	          throw new IllegalStateException("Exclusão de pedidos de devolução de armazenagem não implementada.");
	        }
	        DynamicVO newVO = oldVO.buildClone();
	        
	        EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
	        
	        PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfFacade, cabDAO
	          .getEntityName(), newVO, oldVO, entity);
	        notaPrePersistEntityState.setDeleting(true);
	        
	        ServiceContext serviceCtx = ServiceContext.getCurrent();
	        AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
	        BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", authInfo);
	        bRegras.executeBefore(notaPrePersistEntityState);
	        if (ComercialUtils.ehCupomFiscal(nuNota)) {
	          ComercialUtils.estornaFinanceiro(nuNota, authInfo.getUserID(), dwfFacade);
	        } else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota)) {
	          throw new MGEModelException("Impossível excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, não podem ser excluídas.");
	        }
	        if (("L".equals(oldVO.getProperty("STATUSNOTA"))) && (oldVO.getProperty("NUNOTAPEDFRET") != null)) {
	          ComercialUtils.excluirFaturamentoFrete(oldVO, dwfFacade);
	        }
	        dwfFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
	        try
	        {
	          // Financial provision is batched around the removal. processaProvisaoFinBatch sits
	          // in finally, so the batch is processed even when remove throws.
	          ComercialUtils.ligaProvisaoFinBatch(jdbc);
	          
	          notaPrePersistEntityState.getEntity().remove();
	        }
	        finally
	        {
	          ComercialUtils.processaProvisaoFinBatch(jdbc);
	        }
	        bRegras.executeAfter(notaPrePersistEntityState);
	      }
	      return;
	    }
	    finally
	    {
	      JapeSession.close(hnd);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }

}
