/*
 * Reacts to persistence events on task items (TGWITT rows). Before insert, update and delete, when
 * the parameter for validating pending entries and exits is on, it records each item's origin and
 * destination address, with product, unit and control, into the map held by MgeWmsSPListener.
 * Before update it also flags items changed while the OCORRENCIA_WMS session property is set.
 * After an insert, or an update of destination or destination quantity, it finds items of tasks
 * with CODTAREFA 4 or 15 that go to a picking address and gathers them in a set stored in the
 * session. The first time that set is created it also registers a close listener, which logs each
 * item whose projected stock exceeds the configured maximum.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ItemTarefaListener extends PersistenceEventAdapter {
	
	/**
	 * Session property key read by marcarAlteracaoPorOcorrencia; while it is true, edits to
	 * quantity, address or volume fields mark the item with OCORRENCIA = 'S'.
	 */
	public static final String OCORRENCIA_WMS = "br.com.meldaria.wms.lancamento.ocorrencia";
	/**
	 * Session property key for the set of DadosTarefaValidacao waiting for the close-time check;
	 * logExtrapolacaoEstoquePicking fills it and ValidadorEstoquePickingPosReabastecimento reads
	 * it.
	 */
	private static final String ITTS_VALIDAR_ESTOQUE = "ItemTarefaListener.itens.tarefa.reabastecimento.para.validacao.estoque";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		adicionarItemTarefaParaValidacao(event);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		logExtrapolacaoEstoquePicking(event, true);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		marcarAlteracaoPorOcorrencia(event);
		adicionarItemTarefaParaValidacao(event);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		adicionarItemTarefaParaValidacao(event);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		// Passing false means the picking check runs only when CODENDDESTINO or QTDDEST changed,
		// while afterInsert passes true so every insert is checked.
		logExtrapolacaoEstoquePicking(event, false);
	}

	/**
	 * Marca o item de tarefa com OCORRENCIA = 'S' quando quantidades, endereços ou volumes
	 * são alterados enquanto a propriedade de sessão OCORRENCIA_WMS está ativa.
	 */
	private void marcarAlteracaoPorOcorrencia(PersistenceEvent event)throws Exception{
		ModifingFields modFields = event.getModifingFields();
		
		if (JapeSession.getPropertyAsBoolean(OCORRENCIA_WMS, Boolean.FALSE) &&
			modFields.isModifingAny("QTDORIG,QTDDEST,CODENDDESTINO,CODENDORIGEM,CODVOLORIG,CODVOLDEST")){
			DynamicVO ittVO = (DynamicVO) event.getVo();
			ittVO.setProperty("OCORRENCIA", "S");
			// Marks the modified fields for re-evaluation so the OCORRENCIA value set above is
			// taken into account.
			modFields.setReavaliate(true);
		}
	}
	
	
	private void adicionarItemTarefaParaValidacao(PersistenceEvent event) throws Exception {
		boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
		
		// With the parameter off, no addresses are recorded for any insert, update or delete.
		if (!validarEntradasSaidasPendentes) return;

		
		DynamicVO ittVO = (DynamicVO) event.getVo();
		Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
		
		// The map must already be in place from MgeWmsSPListener before this listener runs;
		// without it the persistence operation fails with this exception.
		if (produtosAtualizadosPorEndereco == null) {
			throw new Exception("Erro interno: cache de produtos atualizados não encontrado.");
		}

		BigDecimal codProd = ittVO.asBigDecimal("CODPROD");
		
		BigDecimal codEndOrigem = ittVO.asBigDecimal("CODENDORIGEM");
		
		// Entries are grouped by address. The first item that touches an address creates its list
		// and later ones append, so repeated products stay as separate entries.
		if (!produtosAtualizadosPorEndereco.containsKey(codEndOrigem)) {
			produtosAtualizadosPorEndereco.put(codEndOrigem, new ArrayList<Map<String, Object>>());
		}
		
		// The origin entry uses CODVOLORIG; the destination entry below uses CODVOLDEST, and both
		// share CODPROD and the trimmed CONTROLE.
		Map<String, Object> produto = new HashMap<String, Object>();
		
		produto.put("CODPROD", codProd);
		produto.put("CODVOL", ittVO.asString("CODVOLORIG"));
		produto.put("CONTROLE", ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
		
		produtosAtualizadosPorEndereco.get(codEndOrigem).add(produto);
		
		
		
		// The destination is recorded the same way as the origin; when both addresses are equal,
		// that address's list gets two entries from this one item.
		BigDecimal codEndDestino = ittVO.asBigDecimal("CODENDDESTINO");
		
		produto = new HashMap<String, Object>();
		produto.put("CODPROD", codProd);
		produto.put("CODVOL", ittVO.asString("CODVOLDEST"));
		produto.put("CONTROLE", ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
		
		if (!produtosAtualizadosPorEndereco.containsKey(codEndDestino)) {
			produtosAtualizadosPorEndereco.put(codEndDestino, new ArrayList<Map<String, Object>>());
		}
		
		produtosAtualizadosPorEndereco.get(codEndDestino).add(produto);
	}
	
	
	private void logExtrapolacaoEstoquePicking(PersistenceEvent event, boolean isInsert) throws Exception {
		// On insert the check always runs; on update it runs only if the destination address or
		// destination quantity changed.
		if (isInsert || event.getModifingFields().isModifingAny("CODENDDESTINO,QTDDEST")) {
			NativeSql queIttsValidar = new NativeSql(event.getJdbcWrapper());
			
			queIttsValidar.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA, ITT.CODVOLDEST, EDN.CODEND, PXE.ESTMAX, PXE.ESTMAXVOLPAD ");
			queIttsValidar.appendSql(" FROM TGWITT ITT ");
			queIttsValidar.appendSql(" INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			queIttsValidar.appendSql(" INNER JOIN TGWEXP PXE ON (PXE.CODEND = ITT.CODENDDESTINO AND PXE.CODPROD = ITT.CODPROD AND PXE.CONTROLE = ITT.CONTROLE) ");
			queIttsValidar.appendSql(" INNER JOIN TGWEND EDN ON (EDN.CODEND = ITT.CODENDDESTINO) ");
			queIttsValidar.appendSql(" WHERE  ");
			queIttsValidar.appendSql(" ITT.NUTAREFA = :NUTAREFA ");
			queIttsValidar.appendSql(" AND ITT.SEQUENCIA = :SEQUENCIA ");
			// Only task types 4 and 15 into a picking address qualify. The inner join with TGWEXP
			// also needs a product-address row with the same control; without one, no row comes
			// back and nothing is queued.
			queIttsValidar.appendSql(" AND TAR.CODTAREFA IN (4, 15) ");
			queIttsValidar.appendSql(" AND EDN.PICKING = 'S' ");
			
			DynamicVO ittVO = (DynamicVO) event.getVo();
			
			queIttsValidar.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
			queIttsValidar.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));
			
			ResultSet rset = null;
			
			try {
				rset = queIttsValidar.executeQuery();
				
				// Only the first row is used; it supplies the picking address, destination unit
				// and both maximums for the snapshot.
				if (rset.next()) {
					DadosTarefaValidacao itt = new DadosTarefaValidacao(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));
					itt.codEndPicking = rset.getBigDecimal("CODEND");
					itt.codVol = rset.getString("CODVOLDEST");
					itt.estMaximo = rset.getBigDecimal("ESTMAX");
					itt.estMaximoVolPad = rset.getBigDecimal("ESTMAXVOLPAD");
					
					@SuppressWarnings("unchecked")
					Collection<DadosTarefaValidacao> itensTarefa = (Collection<DadosTarefaValidacao>) JapeSession.getProperty(ITTS_VALIDAR_ESTOQUE);
					
					// The first qualifying item creates the set, stores it in the session and
					// registers the close listener. Later items only join the existing set, so the
					// listener is added once per set.
					if (itensTarefa == null) {
						itensTarefa = new HashSet<DadosTarefaValidacao>();
						itensTarefa.add(itt);

						JapeSession.putProperty(ITTS_VALIDAR_ESTOQUE, itensTarefa);
						
						JapeSession.getCurrentSession().addCloseListener(new ValidadorEstoquePickingPosReabastecimento());
					} else {
						// Membership is decided by DadosTarefaValidacao.equals on task number and
						// sequence, so an item touched twice keeps the values captured on its
						// first event.
						if (!itensTarefa.contains(itt)) {
							itensTarefa.add(itt);
						}
						//else : não se preocupa com itt já contido
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		
	}
	
	/**
	 * Snapshot of one task item to check at session close: its key plus the picking address,
	 * destination unit and maximum stock read in logExtrapolacaoEstoquePicking.
	 */
	private static class DadosTarefaValidacao {
		private BigDecimal nuTarefa;
		private BigDecimal sequencia;
		private BigDecimal estMaximo;
		private BigDecimal estMaximoVolPad;
		private BigDecimal codEndPicking;
		private String codVol;
		/**
		 * Precomputed from the key text with nulls as zero; for example, task 10 with sequence 2
		 * hashes the string "10:2".
		 */
		private int hash;
		
		public DadosTarefaValidacao(BigDecimal nuTarefa, BigDecimal sequencia) {
			this.nuTarefa = nuTarefa;
			this.sequencia = sequencia;
			
			this.hash = new StringBuilder(BigDecimalUtil.getValueOrZero(this.nuTarefa).toString())
								.append(":")
								.append(BigDecimalUtil.getValueOrZero(this.sequencia).toString())
								.toString()
								.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			DadosTarefaValidacao itt = (DadosTarefaValidacao) obj;
			
			// Keys are compared by their int values with null treated as zero, the same way hash
			// treats nulls.
			boolean mesmoNutarefa = (BigDecimalUtil.getValueOrZero(this.nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue());
			boolean mesmaSequencia = (BigDecimalUtil.getValueOrZero(this.sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue());
			
			if (mesmoNutarefa && mesmaSequencia) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return hash;
		}
	}
	
	/**
	 * Runs when the session closes, using its own JDBC wrapper from the DWF facade, and only
	 * writes log output. An exception on one item is printed and the loop moves on to the next
	 * item.
	 */
	private static class ValidadorEstoquePickingPosReabastecimento implements Runnable {
		@Override
		public void run() {
			JdbcWrapper jdbc = null;
			
			try {
				@SuppressWarnings("unchecked")
				Collection<DadosTarefaValidacao> itensTarefa = (Collection<DadosTarefaValidacao>) JapeSession.getProperty(ITTS_VALIDAR_ESTOQUE);
				
				if (itensTarefa == null || itensTarefa.isEmpty()) return;
				
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				
				NativeSql queValEstPicking = new NativeSql(jdbc);
				
				queValEstPicking.appendSql(" SELECT EST.ESTOQUE, EST.SAIDASPEND, EST.ENTRADASPEND ");
				queValEstPicking.appendSql(" FROM TGWITT ITT ");
				queValEstPicking.appendSql(" INNER JOIN TGWEST EST ON (EST.CODEMP = ITT.CODEMP  ");
				queValEstPicking.appendSql("                           AND EST.CODLOCAL = ITT.CODLOCAL ");
				queValEstPicking.appendSql("                           AND EST.CONTROLE = ITT.CONTROLE  ");
				queValEstPicking.appendSql("                           AND EST.CODEND = ITT.CODENDDESTINO  ");
				queValEstPicking.appendSql("                           AND EST.CODPROD = ITT.CODPROD  ");
				queValEstPicking.appendSql("                           AND EST.CODVOL = ITT.CODVOLDEST) ");
				queValEstPicking.appendSql(" WHERE  ");
				queValEstPicking.appendSql(" ITT.NUTAREFA = :NUTAREFA ");
				queValEstPicking.appendSql(" AND ITT.SEQUENCIA = :SEQUENCIA ");
				// A row comes back only when stock in standard units, plus pending entries, minus
				// pending exits, is above ESTMAXVOLPAD. For example, 80 in stock with 30 entering
				// and 5 leaving gives 105, which is logged against a maximum of 100.
				queValEstPicking.appendSql(" AND EST.ESTOQUEVOLPAD + EST.ENTRPENDVOLPAD - EST.SAIDPENDVOLPAD > :ESTMAXVOLPAD ");
				
				// The same statement serves every item in the loop; only the three parameters
				// change.
				queValEstPicking.setReuseStatements(true);
				

				for (DadosTarefaValidacao itt : itensTarefa) {
					queValEstPicking.setNamedParameter("NUTAREFA", itt.nuTarefa);
					queValEstPicking.setNamedParameter("SEQUENCIA", itt.sequencia);
					queValEstPicking.setNamedParameter("ESTMAXVOLPAD", itt.estMaximoVolPad);
					
					ResultSet rset = null;
					
					try {
						rset = queValEstPicking.executeQuery();
						
						if (rset.next()) {
							// The logged total uses ESTOQUE, ENTRADASPEND and SAIDASPEND with
							// nulls as zero, and is shown with codVol next to ESTMAX rather than
							// in standard units.
							BigDecimal estTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE"))
									.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")))
									.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));

							StringBuffer logMsg = new StringBuffer();
							logMsg.append("O item de tarefa com PK[").append(itt.nuTarefa).append(",").append(itt.sequencia).append("]");
							logMsg.append(" reabastece o picking ").append(itt.codEndPicking);
							logMsg.append(" e o deixará com estoque total ").append(estTotal).append(" ").append(itt.codVol); 
							logMsg.append(" sendo que o máximo configurado é ").append(itt.estMaximo).append(" ").append(itt.codVol);
							logMsg.append(".\nStack Trace:\n");
							
							// Appends the current thread's stack so the log shows the call path
							// that led to the close.
							for (StackTraceElement stackElement : Thread.currentThread().getStackTrace()) {
								logMsg.append(stackElement).append("\n");
							}
							
							System.out.println(logMsg.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						JdbcUtils.closeResultSet(rset);
					}
				}
			} finally {
				// Releases the wrapper taken from the DWF facade once every item has been checked.
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

}
