package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class WmsHelper {

	/**
	 * The stored codes are not contiguous (13, 15), so use getCodTarefa, never the ordinal.
	 */
	public static enum TipoTarefa {
		CONFERENCIA(1),
		ARMAZENAGEM(2),
		SEPARACAO(3),
		REABASTECIMENTO(4),
		TRANSFERENCIA(5),
		INVENTARIO(6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);
		
		private final int codTarefa;
		
		private TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}
		
		public int getCodTarefa() {
			return this.codTarefa;
		}
	}

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean paramUtilizaMultProdutoConexao;
	
	public static boolean utilizaRegistroVolumeFaturamento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// A non-null company column overrides the global parameter, and any value but "S" means
		// false. A null or zero codEmp, or a null column, falls back to the parameter.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String usaRegVolFat = empresaVO.asString("WMSUSAREGVOLFAT");
			if (usaRegVolFat != null) {
				return usaRegVolFat.equals("S");
			}
		}
		
		return MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento");
	}

	public static boolean imprimirEtiquetaSepOc(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Same precedence as above: the company column wins, and otherwise the global parameter
		// decides.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String impEtiqSepOc = empresaVO.asString("IMPETIQSEPOC");
			if (impEtiqSepOc != null) {
				return impEtiqSepOc.equals("S");
			}
		}
		
		return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.separacao.oc");
	}

	// Returns the first secondary address under the given parent that can be used, or zero if none.
	private BigDecimal buscaEndMovVertSec(BigDecimal codEndPai) throws Exception {
		BigDecimal codEnd = BigDecimal.ZERO;
		String fileName = "queEndSec.sql";
		// The query is cached by file name, so the MULTPRO section is removed only when it is
		// first built. Whatever paramUtilizaMultProdutoConexao held at that moment decides the SQL
		// for every later call.
		NativeSql queEndSec = CacheCenter.getInstance().getSQLFromCache(fileName);
		if (queEndSec == null) {
			queEndSec = new NativeSql(CacheCenter.getJdbc());
			queEndSec.loadSql(WmsHelper.class, fileName);
			if (paramUtilizaMultProdutoConexao) {
				queEndSec.removeSQLComment("MULTPRO");
			}
			queEndSec.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache(fileName, queEndSec);
		}
		queEndSec.setNamedParameter("CODENDPAI", codEndPai);
		ResultSet rset = queEndSec.executeQuery();
		while (rset.next()) {
			// With the multi-product flag set, the first row is taken even if it holds stock.
			// Otherwise it keeps scanning for the first address without stock.
			if (paramUtilizaMultProdutoConexao || !existeEstoqueEndereco(rset.getBigDecimal("CODEND"))) {
				codEnd = rset.getBigDecimal("CODEND");
				break;
			}
		}
		return codEnd;
	}

    public void cancelaDependencias(DynamicVO ittVO) throws Exception {
    	processaCancelamentoDependencia(ittVO);
    }

    private void processaCancelamentoDependenciasSepMae(BigDecimal nuTarefaMae) throws Exception {
    	Collection<DynamicVO> itensTarefaMae = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[]{ nuTarefaMae }));
        for (DynamicVO itemTarefaMaeVO : itensTarefaMae) {
        	processaCancelamentoDependencia(itemTarefaMaeVO);
		}
    }

    private void processaCancelamentoDependencia(DynamicVO ittVO) throws Exception, PersistenceException,
            RemoveException {
        Collection<PersistentLocalEntity> reabastecimentos = getTarefasReabastecimentoPendentes(
                ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA"));
        for (PersistentLocalEntity reabEntity : reabastecimentos) {
            DynamicVO ittReabVO = (DynamicVO) reabEntity.getValueObject();
            BigDecimal nuTarefa = ittReabVO.asBigDecimal("NUTAREFA");
            if ("A".equals(ittReabVO.asString("SITUACAO"))) {
                // Only open ('A') replenishments are undone. Their stock is reversed with negated
                // quantities before the item is removed. The task header goes when its last item
                // is gone.
                atualizaEstoqueTarefa(ittReabVO,ittReabVO.asBigDecimal("QTDORIG").negate(),ittReabVO.asBigDecimal("QTDDEST").negate(),null);
                reabEntity.remove();
                if (!existeItemTarefa(nuTarefa)) {
                    dwfEntityFacade.removeEntity("Tarefa",new Object[] { nuTarefa });
                }
            }
        }
    }

    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception {
    	return processarRetornoSeparacaoCancelada(nuSeparacao, false);
    }
    
    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao, boolean isConferenciaVolume) throws Exception {
        if (nuSeparacao == null) {
            return false;
        }

        boolean separacaoRetornada = false;
		BigDecimal codEndRetornoExpedicao = null;

        PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
        DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
        
        // The company comes from CODEMPOC, otherwise from the note header linked through TGWSXN.
        // If neither gives one, this throws. The JDBC session is closed in every case.
        BigDecimal codEmp = separacaoVO.asBigDecimal("CODEMPOC");
        if (codEmp == null) {
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			try {
				NativeSql sql = getSqlCodEmpNota(jdbc);
				sql.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));
	        	ResultSet rsetCodEmpPed = sql.executeQuery();
	        	if (rsetCodEmpPed.next()) {
	        		codEmp = rsetCodEmpPed.getBigDecimal("CODEMP");
	        	}
	        	
	        	if (codEmp == null) {
	        		throw new Exception(String.format("Empresa não encontrada na separacao %s", separacaoVO.asBigDecimal("NUSEPARACAO")));
	        	}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
        }
        
		try {
	        // A separation that is not cancelled returns false without touching stock.
	        if (!"S".equals(separacaoVO.asString("CANCELADA")) || codEmp == null) {
	        	return separacaoRetornada;
	        }

	        // The per-product map is reset before any stock update below runs. The finally block
	        // removes it only when it has entries, so an empty map stays set.
	        MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
	        	
	        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			codEndRetornoExpedicao = empresaVO.asBigDecimal("CODENDRETEXP");
			if (codEndRetornoExpedicao == null) {
				throw new Exception(new StringBuilder("Separação ").append(nuSeparacao).append(" cancelada, porém o end. de retorno não foi configurado. Verique!").toString());
			}
            // When isConferenciaVolume is true, a cancelled separation moves no stock and the
            // method falls through to return true.
            if (!isConferenciaVolume) {
                BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");
                Collection<ItemTarefaVO> itensTarefaAtomicaVO = new ArrayList<ItemTarefaVO>();
                Collection<PersistentLocalEntity> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                        "this.NUTAREFA = ? AND this.SITUACAO IN('A','F')", new Object[] {
                        nuTarefa }));
                // Each open or finished item ('A','F') is marked cancelled. A transfer is built
                // from the separation destination back to the company's return address.
                // CODENDORIGEMTAR is a transient property carrying the item's original source, so
                // the storage item built later can send the goods back there.
                for (PersistentLocalEntity ittEntity : itensTarefa) {
                    DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                    ProdutoVO produtoVO = (ProdutoVO) ittVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
                    ittVO.setProperty("SITUACAO", "C");
                    ittEntity.setValueObject((EntityVO) ittVO);

                    BigDecimal codEndOrigem = buscaDestinoSeparacao(separacaoVO, ittVO.asBigDecimal("SEQUENCIA"));
                    EstoqueEnderecoPK estOrigemPK = new EstoqueEnderecoPK(ittVO, false);
                    estOrigemPK.setCodEnd(codEndOrigem);
                    EstoqueEnderecoPK estDestinoPK = new EstoqueEnderecoPK(ittVO, false);
                    estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                    ItemTarefaVO ittTransferencia = geraTransferenciaEntreEstoques(produtoVO, estOrigemPK, estDestinoPK,
                            ittVO.asBigDecimal("QTDORIG"), AuthenticationInfo.getCurrent().getUserID(), true);
                    // Without this, the transient CODENDORIGEMTAR property set next is not
                    // accepted.
                    ittTransferencia.setAceptTransientProperties(true);
                    ittTransferencia.setProperty("CODENDORIGEMTAR", ittVO.asBigDecimal("CODENDORIGEM"));
                    itensTarefaAtomicaVO.add(ittTransferencia);

                }

                // The picking task is finished only after all its items are cancelled and before
                // the storage task is created.
                finalizaTarefa(nuTarefa);

				List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

				for (ItemTarefaVO itemTarefaVO : itensTarefaAtomicaVO) {
					// Key, task and sequence are cleared so the created entity gets new ones. Both
					// quantities take the transfer's QTDDEST. For example, a transfer of 10 yields
					// a storage item with QTDORIG = QTDDEST = 10, from the return address to the
					// original source.
					ItemTarefaVO novaIttArmazenagemVO = (ItemTarefaVO) itemTarefaVO.buildClone().wrapInterface(ItemTarefaVO.class);
					novaIttArmazenagemVO.setPrimaryKey(null);
					novaIttArmazenagemVO.setNUTAREFA(null);
					novaIttArmazenagemVO.setSEQUENCIA(null);
					
					BigDecimal quantidadeArmazenar = itemTarefaVO.getQTDDEST();
					
					novaIttArmazenagemVO.setSITUACAO("A");
					novaIttArmazenagemVO.setCODUSUEXEC(null);
					novaIttArmazenagemVO.setDHINICIALEXEC(null);
					novaIttArmazenagemVO.setDHFINALEXEC(null);
					novaIttArmazenagemVO.setCODENDORIGEM(codEndRetornoExpedicao);
					novaIttArmazenagemVO.setCODENDDESTINO(itemTarefaVO.asBigDecimal("CODENDORIGEMTAR"));
					novaIttArmazenagemVO.setQTDORIG(quantidadeArmazenar);
					novaIttArmazenagemVO.setQTDDEST(quantidadeArmazenar);
						
					itensTarefasGerados.add(novaIttArmazenagemVO);
				}

				List<DynamicVO> itensTarefas = new ArrayList<DynamicVO>();
				itensTarefas.addAll(itensTarefasGerados);

				PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
				DynamicVO tarArmazenagemVO = (DynamicVO) tarEntity.getValueObject();

				// NUTAREFA must be set before the stock update and the insert. The VO is re-read
				// after creation so the vertical movement sees the stored row.
				for (DynamicVO ittVO : itensTarefas) {
					ittVO.setProperty("NUTAREFA", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
					atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);
					PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
					ittVO = (DynamicVO) ittEntity.getValueObject();
					insereMovimentacaoVertical(ittVO);
				}

				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));

				FinderWrapper finder = new FinderWrapper("NotaSeparacao", " this.NUSEPARACAO = ? ", nuSeparacao);
				Collection<PersistentLocalEntity> notasSepEntity = dwfEntityFacade.findByDynamicFinder(finder);
				for (PersistentLocalEntity sxnEntity : notasSepEntity) {
					DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
					sxnVO.setProperty("STATUSNOTA", "C");
					// NUTAREFACAN links each cancelled note to the storage task that returns its
					// goods.
					sxnVO.setProperty("NUTAREFACAN", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
					sxnEntity.setValueObject((EntityVO) sxnVO);
				}

				atualizaEnderecosAuxiliares(nuSeparacao, dwfEntityFacade);

				separacaoVO.setProperty("NUNOTA", null);
				separacaoEntity.setValueObject((EntityVO) separacaoVO);

				BigDecimal codDoca = separacaoVO.asBigDecimal("CODDOCA");
				BigDecimal codEmpOC = separacaoVO.asBigDecimal("CODEMPOC");
				BigDecimal ordemCarga = separacaoVO.asBigDecimal("ORDEMCARGA");

				DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

				// The dock is freed only when its address has no stock, no other separation reuses
				// it, and no load order reserves it.
				if (!existeEstoqueEndereco(docaVO.asBigDecimal("CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, separacaoVO.asBigDecimal("NUSEPARACAO"))
						&& !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
					setaDocaLiberada(codDoca);
				}

				separacaoRetornada = true;
				return separacaoRetornada;
            }
		} finally {
				if (MgeWmsSPListener.produtosAtualizadosPorEndereco.get() != null && MgeWmsSPListener.produtosAtualizadosPorEndereco.get().size() > 0) {
					MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
				}
		}

        return true;
    }
    
    /**
     * The caller owns the JDBC session. The statement id lets the prepared statement be reused
     * across calls.
     */
    public static NativeSql getSqlCodEmpNota(JdbcWrapper jdbc) {
    	NativeSql sqlBuscaEmpSeparacao = new NativeSql(jdbc);
		sqlBuscaEmpSeparacao.setIdStatementFromCache("CancelamentoSeparacao_sqlBuscaEmpSeparacao");
		sqlBuscaEmpSeparacao.setReuseStatements(true);
		sqlBuscaEmpSeparacao.appendSql(" SELECT CODEMP");
        sqlBuscaEmpSeparacao.appendSql(" FROM TGFCAB CAB");
    	sqlBuscaEmpSeparacao.appendSql(" \tINNER JOIN TGWSXN SXN ON (SXN.NUNOTA = CAB.NUNOTA)");
       	sqlBuscaEmpSeparacao.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO");
       	return  sqlBuscaEmpSeparacao;
    }

    public static void atualizaEnderecosAuxiliares(BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
		// Only open auxiliary addresses (DHFIN null) are closed, each stamped with the current
		// time.
		Collection<PersistentLocalEntity> col = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EnderecoAuxiliar", "this.DHFIN IS NULL AND this.NUSEPARACAO = ?", nuSeparacao));
		for (PersistentLocalEntity persistent : col) {
			DynamicVO voEndAuxiliar = (DynamicVO)persistent.getValueObject();
			voEndAuxiliar.setProperty("DHFIN", TimeUtils.getNow());
			persistent.setValueObject((EntityVO)voEndAuxiliar);
		}
    }

    private void cancelaNotaTGWSXN(BigDecimal nuSeparacao, BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {
		try {
        	PersistentLocalEntity sxnEntity = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{nuNota, nuSeparacao});
			DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
			sxnVO.setProperty("STATUSNOTA", "C");
    		sxnVO.setProperty("NUTAREFACAN", nuTarefa);
    		sxnEntity.setValueObject((EntityVO)sxnVO);
		} catch (FinderException e) {
		}
                
    	Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? AND this.NUNOTA = ? ", new Object[]{ nuSeparacao, nuNota }));
    	PersistentLocalEntity iteNotaWMSEntity = (PersistentLocalEntity) itensNotaWms.iterator().next();
    	iteNotaWMSEntity.remove();
                
        Collection<?> notasSeparacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[] { nuSeparacao }));

        boolean temNotasSep = false;
        for (Iterator<?> ite = notasSeparacao.iterator(); ite.hasNext();) {
            DynamicVO sxnVO = (DynamicVO) ite.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", sxnVO.asBigDecimal("NUNOTA"));

            if ("N".equals(cabVO.asString("STATUSNOTA"))) {
                temNotasSep = true;
                break;
            }
        }

        // Missing dock, company or load order values read as zero here.
        DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
        BigDecimal codDoca = sepVO.asBigDecimalOrZero("CODDOCA");
        
        BigDecimal codEmpOC = sepVO.asBigDecimalOrZero("CODEMPOC");
    	BigDecimal ordemCarga = sepVO.asBigDecimalOrZero("ORDEMCARGA");
    	
        // The dock is freed only when some note of the separation still has header STATUSNOTA 'N',
        // and the same stock, reuse and reservation checks pass.
        if (temNotasSep && !existeEstoqueEndereco(sepVO.asBigDecimal("Doca.EnderecoArmazenagem.CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, nuSeparacao)
        		&& !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
        	setaDocaLiberada(codDoca);
        }

    }

    /**
     * With a note, only situation 1 allows cancelling. Without one, any non-negative situation
     * except 8 does.
     */
    private boolean isSituacaoValidaParaCancelamento(BigDecimal nuNota, int situacao) {
        if (nuNota != null) {
            if (situacao == 1) {
                return true;
            } else {
                return false;

            }
        } else {
            if (situacao < 0 || situacao == 8) {
                return false;
            } else {
                return true;
            }
        }
    }
}
