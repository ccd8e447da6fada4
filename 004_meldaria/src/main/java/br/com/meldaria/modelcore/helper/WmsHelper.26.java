package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import org.jdom.Element;

public class WmsHelper implements IWmsHelper {

	private static EntityFacade dwfEntityFacade;
	
	/**
	 * Codes are not contiguous, so persist getCodTarefa() and never ordinal(): CONFERENCIA_PEDIDO
	 * has ordinal 6 but code 13, and REABASTECIMENTO_CORRETIVO has ordinal 7 but code 15.
	 */
	public enum TipoTarefa {
        CONFERENCIA(1), ARMAZENAGEM(2), SEPARACAO(3), REABASTECIMENTO(4), TRANSFERENCIA(5), INVENTARIO(6), CONFERENCIA_PEDIDO(13), REABASTECIMENTO_CORRETIVO(15);
        
        private final int codTarefa;

        TipoTarefa(int codTarefa) {
            this.codTarefa = codTarefa;
        }

        public int getCodTarefa() {
            return codTarefa;
        }
    }
	
	

	/**
	 * Reverses a WMS outbound note by reserving the dock, recreating a receipt with its items,
	 * returning stock and cancelling any separation. Any failure frees the dock and rethrows.
	 */
	@Override
    public void processarEstornoSaidaWMS(DynamicVO cabVO, Timestamp dtRecebimento, BigDecimal codDoca) throws Exception {        
		// This local hides the static field of the same name. The catch block uses this local.
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
        try {

            // Atualiza a doca
            PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
            DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
            docaVO.setProperty("SITUACAO", "R");
            docaEntity.setValueObject((EntityVO) docaVO);

            // Gerar recebimento e notas recebimento
            // Buscando nota original
            BigDecimal nuNotaOriginal = null;
            BigDecimal notaDevolucaoWMS = cabVO.asBigDecimal("NUNOTA");
            BigDecimal nuNotaModelo = null;

            Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTAORIG <> this.NUNOTA ", new Object[]{notaDevolucaoWMS}));
            
            
            // The meaning of notasOriginaisVO changes here. With no linked origin note it is
            // reloaded as the devolution's own ItemNota rows, and the loop below then reads
            // SEQUENCIA/QTDNEG instead of SEQUENCIAORIG/QTDATENDIDA.
            if(notasOriginaisVO.isEmpty()){ 
            	nuNotaModelo =  criaNotaParaEstonoWMS(notaDevolucaoWMS, cabVO.asBigDecimal("CODEMP"));
                notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaDevolucaoWMS}));
            }else{
            	   // Only the first row's NUNOTAORIG is used, so every receipt item is attached to
            	   // that single origin note.
            	   nuNotaOriginal = notasOriginaisVO.iterator().next().asBigDecimal("NUNOTAORIG");                                
            }

            DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
            // Exactly one of nuNotaOriginal and nuNotaModelo is set at this point. The generated
            // note number can be zero but not null.
            recebimentoVO.setProperty("NUNOTA", nuNotaOriginal != null ? nuNotaOriginal : nuNotaModelo);
            recebimentoVO.setProperty("CODDOCA", codDoca);
            recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
            recebimentoVO.setProperty("DTRECEBIMENTO", dtRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dtRecebimento);
            recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
            recebimentoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
            recebimentoVO.setProperty("OBSERVACAO", "Recebimento gerado por Cancelamento/Exclus\u00e3o de Nota de Devolu\u00e7\u00e3o de Compra n\u00famero " +  notaDevolucaoWMS);           	

            String permConfParcialWMS = cabVO.asDymamicVO("TipoOperacao").asString("PERMCONFPARCIALWMS");

            // Partial conference "S" gives CONFFINAL "N". Null or any other value gives "S".
            recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
            recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);
            
            if(nuNotaModelo!= null){
            	// Set only when the receipt points at the generated adjustment note.
            	recebimentoVO.setProperty("TIPONOTA", BigDecimal.valueOf(2L));
            }
            
            dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
            // Read only after createEntity, because the child rows below are keyed by this number.
            BigDecimal nuRecebimento = recebimentoVO.asBigDecimal("NURECEBIMENTO");

            DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
            notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
            notasRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal != null ? nuNotaOriginal : nuNotaModelo);
            dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);

            // The receipt sequence counts 1, 2, 3 per row and is independent of SEQNOTA, the
            // note's own item sequence.
            int sequencia = 1;
            for(DynamicVO notaOriginalVO:notasOriginaisVO) {
                DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
                itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
                itemNotaRecebimentoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
                if(nuNotaOriginal!= null){
                	itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
                    itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIAORIG"));
                    itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDATENDIDA"));            
                }else {
                	itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaModelo);
                    itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIA"));
                    itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDNEG"));
                }
                dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);

                sequencia++;
            }
            
            
            // With an origin note, the devolution's own stock rows are reversed. With a generated
            // note, that note's rows are reversed instead.
            Collection<PersistentLocalEntity> estoquesDevolucoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", "this.NUNOTA = ? ", new Object[]{(nuNotaOriginal != null ? notaDevolucaoWMS : nuNotaModelo)}));
            
            for(PersistentLocalEntity estoqueDevolucaoEntity:estoquesDevolucoes) {
            	
                DynamicVO estoqueDevolucaoVO = (DynamicVO) estoqueDevolucaoEntity.getValueObject();
                BigDecimal codEmp = estoqueDevolucaoVO.asBigDecimal("CODEMP");
                BigDecimal codProd = estoqueDevolucaoVO.asBigDecimal("CODPROD");
                BigDecimal codEnd = estoqueDevolucaoVO.asBigDecimal("CODEND");
                String controle = ComercialUtils.trimControleEstoque(estoqueDevolucaoVO.asString("CONTROLE"));
                String codVol = estoqueDevolucaoVO.asString("CODVOL");                
                BigDecimal estoque = estoqueDevolucaoVO.asBigDecimal("ESTOQUE");
                BigDecimal estoqueVolPad = estoqueDevolucaoVO.asBigDecimal("ESTOQUEVOLPAD");                
	            BigDecimal nuNota = estoqueDevolucaoVO.asBigDecimal("NUNOTA");
	            
	            // Devolucoes de compra nao atualizam o estoque aqui
	            if(!isDevolucaoCompra(nuNota)) {
	            	
		            EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEnd, codProd, codVol, BigDecimal.ZERO);
		            AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		
		            // The updater is reset before each row so no PK or quantity from an earlier
		            // use carries into this one.
		            atualizador.reset();
		            atualizador.setPK(estoquePK);
		            atualizador.setEstoque(estoque);
		            atualizador.setEstVolPad(estoqueVolPad);
		            atualizador.adicionarEstoque();
		            // The row is removed only after its stock was added back. If adicionarEstoque
		            // throws, the row stays and the catch below runs.
		            estoqueDevolucaoEntity.remove();
	            }
	            
            }

            BigDecimal nuSeparacao = NativeSql.getBigDecimal("NUSEPARACAO", "TGWSXN", "NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));
            // A null or zero NUSEPARACAO means the note has no separation, so nothing is
            // cancelled.
            if(!BigDecimalUtil.isNullOrZero(nuSeparacao)) {
            	PersistentLocalEntity separacaoPorNota = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{cabVO.asBigDecimal("NUNOTA"), nuSeparacao});
                DynamicVO separacaoPorNotaVO = (DynamicVO) separacaoPorNota.getValueObject();
                separacaoPorNotaVO.setProperty("STATUSNOTA", "C");
                separacaoPorNota.setValueObject((EntityVO) separacaoPorNotaVO);
                // This removes every ItemNotaWMS row of the separation, not only the rows of this
                // note.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));                   
            }
            
            
        } catch(Exception e) {
            // This undoes the "R" set on the dock at the start, then rethrows. Only e.getMessage()
            // survives in the wrapped exception.
            PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
            DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
            docaVO.setProperty("SITUACAO", "L");
            docaEntity.setValueObject((EntityVO) docaVO);

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05120", new Exception("Recebimento n\u00e3o gerado: " + e.getMessage()));
        }
    }

	@Override
	public BigDecimal criaNotaParaEstonoWMS(BigDecimal notaDevolucaoWMS, BigDecimal codEmpresa) throws Exception {
		//Monta o barramento das regras de confirmacao da CAC
		BarramentoRegra.build(br.com.meldaria.modelcore.comercial.centrais.CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		
		BigDecimal nuNotaGerencial = null;
		String nuNotaCancelada;
		
		Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaDevolucaoWMS}));
		Collection<DynamicVO> notasGerenciaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EmpresaFinanceiro", "this.CODEMP = ?", new Object[] {codEmpresa}));
		Collection<DynamicVO> itensNotaAjusteCompra = new ArrayList<DynamicVO>();
		CabecalhoNotaVO cabVO;
		DynamicVO cabNotaCancelada, itemVO, novaCabVO, topCompraVO;
		CACHelper cacHelper;
		BigDecimal nuNota;
		Collection<PrePersistEntityState> itensNota; 
		// The partner stays zero and the item list stays empty when the devolution has no ItemNota
		// rows. The adjustment note is then created with CODPARC 0 and no items.
		CodParcItemVO itemNotaAjusteCompra = new CodParcItemVO(BigDecimal.ZERO, new ArrayList<DynamicVO>());
		
		if (notasGerenciaisVO.isEmpty() ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05121", new Exception("Imposs\u00edvel cancelar. Nota original n\u00e3o localizada e modelo de nota gerencial n\u00e3o cadastrada nas configura\u00e7\u00f5es de empresa."));
			
		} else {
			
			//busca Modelo da Nota gerencial nas configurações da empresa.
			nuNotaGerencial = notasGerenciaisVO.iterator().next().asBigDecimal("MODESTCPAWMS");
			
			//Obtem dados das notas selecionadas para cancelamento/exclusão
			for(DynamicVO notasSelecionadasParaCancelamento: notasOriginaisVO) {
				// Every item has the same NUNOTA, so this lookup repeats per item and the last
				// CODPARC read wins.
				nuNotaCancelada = notasSelecionadasParaCancelamento.asBigDecimal("NUNOTA").toString();
				cabNotaCancelada = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaCancelada});
				
				//cria o Item da nota de ajuste em relação ao item da nota selecionada para cancelamento/exclusão
				itemVO = buildItemNotaAjuste(dwfEntityFacade, notasSelecionadasParaCancelamento);
				itensNotaAjusteCompra.add(itemVO);
				itemNotaAjusteCompra.setCodParc(cabNotaCancelada.asBigDecimal("CODPARC"));
				itemNotaAjusteCompra.setItemVO(itensNotaAjusteCompra);
			
			}
		}
		
		// Obtem Dados do Modelo de Nota Ajuste que sera utilizado para ajustar estoque.
		cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaGerencial, CabecalhoNotaVO.class);
		//Cria um novo Cabecalho com base do cabecalho encontrado acima.
		novaCabVO = getNovoCabecalhoNota(cabVO);
		
		// TIPMOV and CODTIPOPER come from the model's operation type. Only the partner comes from
		// the cancelled note.
		topCompraVO = (DynamicVO) cabVO.getTipoOperacao();

		/*
		 * Tipo de movimento e tipo de operacao do modelo; parceiro da nota cancelada.
		 */
		novaCabVO.setProperty("TIPMOV", topCompraVO.asString("TIPMOV"));
		novaCabVO.setProperty("CODPARC", itemNotaAjusteCompra.getCodParc());
		novaCabVO.setProperty("CODTIPOPER", topCompraVO.asBigDecimal("CODTIPOPER"));
		
		CAC: {
			
			// Cria o cabecalho da nota de ajuste e guarda o NUNOTA gerado.
			cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
			// The generated NUNOTA is read after incluirAlterarCabecalho; it becomes zero if none
			// was set.
			nuNota = novaCabVO.asBigDecimalOrZero("NUNOTA");
			
			itensNota = new ArrayList<PrePersistEntityState>();
			
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{ codEmpresa });
			
			for(DynamicVO itemVO2 : itemNotaAjusteCompra.itemVO) {
				// Key, NUNOTA and SEQUENCIA are cleared so each item is inserted as new under
				// nuNota.
				itemVO2.setPrimaryKey(null);
				itemVO2.setProperty("NUNOTA", null);
				itemVO2.setProperty("SEQUENCIA", null);
				
				
				//adiciona ao item o local do estoque
				if(produtoUtilizaLocal(dwfEntityFacade, itemVO2.asBigDecimal("CODPROD"))) {
					// A missing WMSLOCALAJEST becomes zero. Products that do not use a local
					// always get zero.
					itemVO2.setProperty("CODLOCALORIG", empresaVO.asBigDecimalOrZero("WMSLOCALAJEST"));
				}else {
					itemVO2.setProperty("CODLOCALORIG", BigDecimal.ZERO);
				}
				
				itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO2, null, null));
			}
			
			cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNota, true);
			
		}
		
		return nuNota;
	}


	private boolean produtoUtilizaLocal(EntityFacade dwfEntityFacade, BigDecimal codProd) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{ codProd });
		// Only "S" counts; null or any other value returns false.
		return "S".equals(produtoVO.asString("USALOCAL"));
	}


	/**
	 * Only product, company, control, volume and quantity are copied. All other item fields keep
	 * their defaults.
	 */
	private DynamicVO buildItemNotaAjuste(EntityFacade dwfEntityFacade, DynamicVO notasSelecionadasParaCancelamento) throws Exception {
		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		
		itemVO.setProperty("CODPROD", notasSelecionadasParaCancelamento.asBigDecimal("CODPROD"));
		itemVO.setProperty("CODEMP", notasSelecionadasParaCancelamento.asBigDecimal("CODEMP"));
		itemVO.setProperty("CONTROLE", notasSelecionadasParaCancelamento.asString("CONTROLE"));
		itemVO.setProperty("CODVOL", notasSelecionadasParaCancelamento.asString("CODVOL"));
		itemVO.setProperty("QTDNEG", notasSelecionadasParaCancelamento.asBigDecimal("QTDNEG"));
		
		itemVO.setAceptTransientProperties(true);
		
		return itemVO;
	}


	/**
	 * Holds the partner for the adjustment note together with the items to insert.
	 */
	private static class CodParcItemVO {

		private BigDecimal codParc;
		private Collection<DynamicVO> itemVO;

		public CodParcItemVO(BigDecimal codParc, Collection<DynamicVO> itemVO) {
			this.codParc = codParc;
			this.itemVO = itemVO;
		}

		public Collection<DynamicVO> getItemVO() {
			return itemVO;
		}

		public void setItemVO(Collection<DynamicVO> itemVO) {
			this.itemVO = itemVO;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

	}


	/**
	 * Returns true only when the first row's TIPMOV is "E". No matching stock or header row gives
	 * false. The operation type is matched on the version recorded in the header (DHTIPOPER =
	 * DHALTER).
	 */
	private boolean isDevolucaoCompra(BigDecimal nuNota) throws Exception {
		
		JdbcWrapper jdbc = null;
	    NativeSql queCabecalhoNota;
	    ResultSet rsCabecalhoNota = null;

	    try {
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        queCabecalhoNota = new NativeSql(jdbc);
	        queCabecalhoNota.appendSql(" SELECT DISTINCT TOPER.TIPMOV ");
	    	queCabecalhoNota.appendSql("  FROM TGWENP ENP,  ");
	        queCabecalhoNota.appendSql(" \t   TGFCAB CAB,  ");
	        queCabecalhoNota.appendSql("       TGFTOP TOPER ");
	        queCabecalhoNota.appendSql(" WHERE ENP.NUNOTA = :NUNOTA ");  
	        queCabecalhoNota.appendSql("   AND CAB.NUNOTA = :NUNOTA ");
	        queCabecalhoNota.appendSql("   AND CAB.CODTIPOPER = TOPER.CODTIPOPER ");
	        queCabecalhoNota.appendSql("   AND CAB.DHTIPOPER = TOPER.DHALTER ");
	        
	        queCabecalhoNota.setNamedParameter("NUNOTA", nuNota);
	        
	        rsCabecalhoNota = queCabecalhoNota.executeQuery();
	        
	        if (rsCabecalhoNota.next()) {
	        	if ("E".equals(rsCabecalhoNota.getString("TIPMOV"))) {
	                return true;
	            } else {
	                return false;
	            }
	        }

	    } finally {
	        // Only the result set is closed here.
	        JdbcUtils.closeResultSet(rsCabecalhoNota);
	    }
		return false;
	}

   @Override
    public void geraRecontagemDaConferencia(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal ordemCarga, Collection<Element> listaRecontagem) throws Exception {
        // Unboxing throws NullPointerException if the parameter returns null.
        boolean paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
        PersistentLocalEntity tarefaEntity = insereTarefa(TipoTarefa.CONFERENCIA, codEmp, ordemCarga, nuConferencia);
        DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
        int sequencia = 1;

        for(Element itemRecontagem:listaRecontagem) {
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
            String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{ codProd });
            // Control is ignored when the parameter is off, TIPCONTESTWMS is "N", or TIPCONTEST is
            // "V".
            boolean ignoraControleProduto = !paramUtilizaControle || "N".equals(produtoVO.asString("TIPCONTESTWMS")) || "V".equals(produtoVO.asString("TIPCONTEST"));

            StringBuffer where = new StringBuffer();
            where.append(" this.NUCONFERENCIA = ? ");
            where.append(" AND this.CODPROD = ? ");
            where.append(" AND this.RECONTAGEM = 'N' ");
            where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");

            String controleParaBusca = controle;
            if(ignoraControleProduto) {
                controleParaBusca = "*";
            }

            Object[] params = new Object[]{nuConferencia, codProd, controleParaBusca, controleParaBusca};
            Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));

            // Only items not already in recount are marked. A task item is still created when none
            // match.
            for(PersistentLocalEntity itemConferenciaEntity:itensConferenciaEntity) {
                DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
                itemConferenciaVO.setProperty("RECONTAGEM", "S");
                itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
                itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
            }

            DynamicVO itemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
            itemTarefaVO.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
            itemTarefaVO.setProperty("CODEMP", codEmp);
            itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
            itemTarefaVO.setProperty("CODPROD", codProd);
            // The task item keeps the real control even when the search ignored it.
            itemTarefaVO.setProperty("CONTROLE", controle);
            // Post-increment gives 1, 2, 3 in the order of listaRecontagem.
            itemTarefaVO.setProperty("SEQUENCIA", BigDecimal.valueOf((long) sequencia++));
            itemTarefaVO.setProperty("CODENDORIGEM", codEndDoca);
            itemTarefaVO.setProperty("CODENDDESTINO", codEndDoca);
            // A recount task moves nothing: quantities are zero, and origin and destination are
            // both the dock address.
            itemTarefaVO.setProperty("QTDORIG", BigDecimal.ZERO);
            itemTarefaVO.setProperty("QTDDEST", BigDecimal.ZERO);
            itemTarefaVO.setProperty("SITUACAO", "A");
            itemTarefaVO.setProperty("TIPTAREFA", "A");
            dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
        }

    }

}
