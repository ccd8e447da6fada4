package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WmsHelper {
	
	/**
	 * The task codes are not contiguous. Compare tasks by getCodTarefa rather than by ordinal.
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

		TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return codTarefa;
		}
	};

	public static boolean notaPossuiItensWMS(DynamicVO cabVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queItensWMS = new NativeSql(jdbc);
			queItensWMS.loadSql(WmsHelper.class, "queItensWMS.sql");
			// For a transfer ('T') whose operation type has TRANSFWMS 'D', only items with
			// negative sequence are counted. In every other case only items with positive sequence
			// are counted.
			if ("T".equals(cabVO.asString("TIPMOV")) && "D".equals(cabVO.asString("TipoOperacao.TRANSFWMS"))) {
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA < 0 ", queItensWMS.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA > 0 ", queItensWMS.getSqlBuf(), true);
			}
			
			queItensWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			
			rset = queItensWMS.executeQuery();
			if (rset.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset); // NOSONAR
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// 'E' checks receipt links (TGWRXN) and 'B' checks separation links (TGWSXN). Any
			// other value returns false without querying.
			if ("E".equals(topVO.asString("TIPATUALWMS"))) {
				NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
				queRecMultiplasNotas.appendSql("SELECT COUNT(*) FROM TGWRXN WHERE NUNOTA = :NUNOTA");
				queRecMultiplasNotas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rset = queRecMultiplasNotas.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				NativeSql queSeparacoes = new NativeSql(jdbc);
				queSeparacoes.appendSql("SELECT COUNT(*) FROM TGWSXN WHERE NUNOTA = :NUNOTA");
				queSeparacoes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rset = queSeparacoes.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset); // NOSONAR
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	/**
	 * Picks the first task item, in priority order, that this thread can lock and that is still in
	 * the given situation. Returns null for a null or empty list or when no item qualifies.
	 */
	public static DynamicVO organizarTarefas(TipoTarefa tipoTarefa, List<DynamicVO> itensTarefas, String situacao, BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		if (itensTarefas == null || itensTarefas.size() == 0) {
			return null;
		} else if (itensTarefas.size() == 1) {
			// A single item is returned as is, without taking its lock or checking its situation.
			return itensTarefas.iterator().next();
		} else {
			
			NativeSql sqlTemAlgumVinculo = new NativeSql(CacheCenter.getJdbc());
			sqlTemAlgumVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A'");
			sqlTemAlgumVinculo.setNamedParameter("CODUSU", codUsu);
			ResultSet rset = sqlTemAlgumVinculo.executeQuery();
			NativeSql sqlVinculo = null;
			// The per-task query is prepared only if the user has at least one active binding.
			// Otherwise every item is marked unreserved without querying each task.
			if (rset.next()) { //Tem algum vínculo com o usuário
				sqlVinculo = new NativeSql(CacheCenter.getJdbc());
				// The same statement is run once per item, with only NUTAREFA changing.
				sqlVinculo.setReuseStatements(true);
				sqlVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A' AND NUTAREFA = :NUTAREFA");
				sqlVinculo.setNamedParameter("CODUSU", codUsu);

			}
			NativeSql.releaseResources(sqlTemAlgumVinculo);
			for (DynamicVO itemTarefaVO : itensTarefas) {
				itemTarefaVO.setAceptTransientProperties(true);
				// For storage tasks, items whose destination is a picking address get PICKING 0,
				// so they sort ahead of the others.
				if (tipoTarefa.getCodTarefa() == WmsHelper.TipoTarefa.ARMAZENAGEM.getCodTarefa()) {
					DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{itemTarefaVO.asBigDecimal("CODENDDESTINO")});
					if ("S".equals(endVO.asString("PICKING")))
						itemTarefaVO.setProperty("PICKING", 0);
					else
						itemTarefaVO.setProperty("PICKING", 1);
				} else {
					itemTarefaVO.setProperty("PICKING", 1);
					itemTarefaVO.setProperty("TAREFADEPENDENTE", Integer.MAX_VALUE);
				}

				if (sqlVinculo != null) {
					sqlVinculo.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
					ResultSet rsetVinculo = sqlVinculo.executeQuery();
					// A task bound to this user gets 0 and sorts before unbound tasks, which get
					// 1.
					itemTarefaVO.setProperty("TAREFARESERVADA", !rsetVinculo.next() ? 1 : 0);
					rsetVinculo.close();
				} else {
					itemTarefaVO.setProperty("TAREFARESERVADA", 1);
				}

				EnderecoArmazenagemVO enderecoArmazenagemVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDORIGEM"), EnderecoArmazenagemVO.class);
				itemTarefaVO.setProperty("ORDEM", enderecoArmazenagemVO.getORDEM());
				itemTarefaVO.setProperty("ENDERECO", enderecoArmazenagemVO.getENDERECO());

				int oc = itemTarefaVO.asInt("Tarefa.ORDEMCARGA");
				int empOc = itemTarefaVO.asInt("Tarefa.CODEMPOC");
				// A zero load order is replaced by Integer.MAX_VALUE on both parts. For example,
				// oc 12 and company 3 give "12:3", while oc 0 gives "2147483647:2147483647".
				if (oc == 0) {
					oc = Integer.MAX_VALUE;
					empOc = Integer.MAX_VALUE;
				}

				itemTarefaVO.setProperty("OC", String.valueOf(oc) + ":" + String.valueOf(empOc));
			}
			NativeSql.releaseResources(sqlVinculo);

			// Sort keys in order of weight: reserved first, then priority, picking, load order,
			// address order, address and task number.
			ListSorter sorter = new ListSorter("TAREFARESERVADA,Tarefa.PRIORIDADE,PICKING,OC,ORDEM,ENDERECO,NUTAREFA", 1);
			sorter.setDataSource(new ListSorter.DataSource() {
				public Object getPropertyValue(String string, Object object) {
					return ((DynamicVO) object).getProperty(string);
				}
			});

			// Items with a null sort property go after those that have one.
			sorter.setNullGreater(true);

			sorter.sort(itensTarefas);

			Iterator<?> ite = itensTarefas.iterator();
			// Clears cached ItemTarefa entities so that the reload after locking reads the current
			// row.
			dwfEntityFacade.clearSessionCache("ItemTarefa");
			DynamicVO vo = null;
			while (ite.hasNext()) {
// tenta pegar o lock do registro
				try {
					vo = (DynamicVO) ite.next();
					String lockKey = new StringBuilder("item.tarefa.")
							.append(vo.asInt("NUTAREFA")).append(":")
							.append(vo.asInt("SEQUENCIA")).toString();
					// The lock key is per item (task number plus sequence), so two threads cannot
					// take the same item.
					TXLock.getSingleton().lockResource(lockKey, false);

// o lock foi obtido, recarrega a entidade
					vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", (Object) vo.getPrimaryKey());
// se a tarefa ainda tiver na situação esperada, manteém os locks e retorna
					if (situacao.equals(vo.asString("SITUACAO")))
						return vo;
				} catch (TXLock.LockNotAcquiredException e) {
				}
// descarta o registro e tenta com o próximo item
				vo = null;

			}

			// This is reached only after every item failed, so vo is null here.
			return vo;
		}
	}
	
	/**
	 * Rejects a change of load order once a WMS separation of this order has status 'N'. Orders
	 * that do not use WMS pass.
	 */
	public static void validaAlteracaoOC(DynamicVO cabVO) throws Exception {
		if (!notaUsaWMS(cabVO)) {
			return;
		}
			
		// The statement is cached and shared across calls. The NUNOTA parameter is set again on
		// every call before it runs.
		NativeSql queTemSeparacoesWMS = CacheCenter.getInstance().getSQLFromCache("queTemSeparacoesWMS.sql");
		if (queTemSeparacoesWMS == null) {
			queTemSeparacoesWMS = new NativeSql(CacheCenter.getJdbc());
			queTemSeparacoesWMS.appendSql("SELECT 1 FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA = 'N'");
			queTemSeparacoesWMS.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queTemSeparacoesWMS.sql", queTemSeparacoesWMS);
		}
		queTemSeparacoesWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		
		ResultSet rset = null;
		try {
			rset = queTemSeparacoesWMS.executeQuery();
			if (rset.next()) {
				throw new Exception("O pedido com número único " + cabVO.asBigDecimal("NUNOTA") + 
									" já foi enviado para separação no WMS e não pode ter a ordem de carga alterada.");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	/**
	 * The first receipt in situation 0, 1 or 2 stops the confirmation. Any other situation, or
	 * having no receipt, lets it through.
	 */
	public static void validaConfirmacaoRecebimento(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queRecebimentos = new NativeSql(jdbc);
			queRecebimentos.appendSql("SELECT NURECEBIMENTO, SITUACAO FROM TGWREC WHERE NUNOTA = :NUNOTA");
			queRecebimentos.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = queRecebimentos.executeQuery();

			while (rset.next()) {
				int situacao = rset.getInt("SITUACAO");
				int nuRecebimento = rset.getInt("NURECEBIMENTO");

				switch (situacao) {
					case 0:
						throw new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " ainda não passou pelo processo de conferência.");
					case 1:
						throw new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " está em processo de conferência.");
					case 2:
						throw new Exception("Nota não pode ser confirmada. Processo de conferência do recebimento: " + nuRecebimento + " com divergências.");
				}
			}
			rset.close();
		} finally {
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	public static void validaExigenciaNormaPaletizacao(DynamicVO produtoVO, JdbcWrapper jdbc) throws Exception {
		// The check applies only when the parameter is on and the product does not have
		// EXIGELASTROCAMADAS set to 'N'.
		if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao") && !"N".equals(produtoVO.asString("EXIGELASTROCAMADAS"))) {
			boolean erroUNPad = false;
			int errosVOA = 0;

			if (produtoVO.asDouble("LASTRO") == 0 || produtoVO.asDouble("CAMADAS") == 0) {
				erroUNPad = true;
			}

			NativeSql queValLastroCamadasVOA = new NativeSql(jdbc);
			queValLastroCamadasVOA.appendSql(" SELECT COUNT(1) FROM TGFVOA WHERE CODPROD = :CODPROD AND ATIVO = 'S' ");
			// Counts active alternative units whose layer count or number of layers is zero or
			// null.
			queValLastroCamadasVOA.appendSql(" AND (nullValue(LASTRO, 0) = 0 OR nullValue(CAMADAS, 0) = 0) ");
			queValLastroCamadasVOA.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));

			ResultSet rset = null;
			try {
				rset = queValLastroCamadasVOA.executeQuery();
				if (rset.next()) {
					errosVOA = rset.getInt(1);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			if (erroUNPad || errosVOA > 0) {
				String descrProd = new StringBuilder(String.valueOf(produtoVO.asInt("CODPROD"))).append(" - ")
						.append(WmsHelper.getDescricaoProduto(produtoVO))
						.append(StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) != null
								? " [" + produtoVO.asString("COMPLDESC") + "]" : "").toString();

				StringBuffer msgErro = new StringBuffer();
				// Example: a missing standard unit plus 3 alternative units gives "... para sua
				// unidade padrão e 3 unidades alternativas."
				msgErro.append("O produto ").append(descrProd).append(" não possui lastro ou camadas informados para ");
				if (erroUNPad) {
					msgErro.append("sua unidade padrão");
					if (errosVOA > 0) {
						msgErro.append(" e ");
					}
				}
				if (errosVOA > 0) {
					if (errosVOA == 1) {
						msgErro.append("uma unidade alternativa");
					} else {
						msgErro.append(errosVOA).append(" unidades alternativas");
					}
				}
				msgErro.append(".");

				throw new Exception(msgErro.toString());
			}
		}
	}

	public static String getDescricaoProduto(DynamicVO produto) throws Exception {
		boolean mostrarReferenciaDescricaoProduto = MGECoreParameter.getParameterAsBoolean("wms.mostrar.referencia.descricao.produto");
		if (mostrarReferenciaDescricaoProduto) {
			// String.valueOf turns a null REFERENCIA into the text "null".
			return new StringBuilder(String.valueOf(produto.asString("REFERENCIA"))).append(" ")
					.append(produto.asString("DESCRPROD")).toString();
		} else {
			return produto.asString("DESCRPROD");
		}
	}

	public static boolean temOcorrenciaEstoqueWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queTgwenp = new NativeSql(jdbc);
		queTgwenp.appendSql("SELECT 1 FROM TGWENP WHERE NUNOTA = :NUNOTA");
		queTgwenp.setNamedParameter("NUNOTA", nuNota);

		boolean temTGWENP = false;
		ResultSet rset = queTgwenp.executeQuery();

		if (rset.next()) {
			temTGWENP = true;
		}

		rset.close();

		return temTGWENP;
	}

	/**
	 * Adds the stock of each stock row recorded for the note back into inventory, then deletes
	 * that row.
	 */
	public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
		Collection<PersistentLocalEntity> estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? ", nuNota));
		for (PersistentLocalEntity persistentEntity : estoquesNotaEntity) {
			DynamicVO estoqueNotaVO = (DynamicVO) persistentEntity.getValueObject();
			BigDecimal codEmp = estoqueNotaVO.asBigDecimal("CODEMP");
			BigDecimal codLocal = estoqueNotaVO.asBigDecimal("CODLOCAL");
			BigDecimal codProd = estoqueNotaVO.asBigDecimal("CODPROD");
			String controle = estoqueNotaVO.asString("CONTROLE");
			BigDecimal codEnd = estoqueNotaVO.asBigDecimal("CODEND");
			String codVol = estoqueNotaVO.asString("CODVOL");
			
			AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
			// The updater comes from CacheCenter and is reused for every row, so the key and reset
			// must be applied before the new quantities are set.
			atualizador.setPK(codEmp, codLocal, controle, codEnd, codProd, codVol);
			atualizador.reset();
			atualizador.setEstoque(estoqueNotaVO.asBigDecimal("ESTOQUE"));
			atualizador.setEstVolPad(estoqueNotaVO.asBigDecimal("ESTOQUEVOLPAD"));
			atualizador.adicionarEstoque();
			
			persistentEntity.remove();
		}
		
	}
	
	public static boolean tipMovPermiteWms(String tipMov) {
	    if ("C-O-P-V-D-E-J-Q-L-T".indexOf(tipMov) >= 0) {
	        return true;
        } else {
            return false;
        }
    }
}
