/*
 * Scheduled job that rebuilds a word-token index for the products queued in TGFATUTOK. onTime runs
 * at most once every five minutes, seeds a default configuration and a full queue when they are
 * empty, then walks the queued product codes in blocks of 500. For each block it deletes the old
 * TSITOKP links, reads the configured text columns with one query per entity, and splits them into
 * tokens keyed by the CRC32 of their bytes. It inserts unseen tokens into TSITOK, resolving code
 * clashes, then inserts product–token links with the highest relevance found, removes the block
 * from the queue and persists the run time. The static fields ultimaExecucao and executando are
 * shared by every instance in the JVM.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.CampoToken;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.BlockNavigator;
import com.meldaria.util.BlockNavigator.BlockBuilder;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * Scheduler entry point. All per-run state lives in local variables of onTime, apart from the two
 * static fields below.
 */
public class TokenProdutoScheduledAction implements ScheduledAction {
	/**
	 * Start time of the latest run that passed the five-minute check. It drives that check and is
	 * the value saved through salvarUltimaExecucao after each block.
	 */
	private static Timestamp ultimaExecucao;
	/**
	 * True from the start of a run until its finally block, and read from outside through
	 * isExecutando.
	 */
	private static boolean executando;
	public void onTime(ScheduledActionContext ctx) {
		Timestamp agora = TimeUtils.getNow();
		// Throttle: with a previous start at 10:00 and now 10:04 the difference is 4, so the
		// method returns without touching executando or the timestamp.
		if(getUltimaExecucao()!=null && TimeUtils.getDifferenceInMinutes(agora, getUltimaExecucao())<5) return;
		setExecutando(true);
		// The timestamp is recorded before any work, so a run that fails still holds off the next
		// attempt for five minutes.
		setUltimaExecucao(agora);
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Seeds a default configuration before it is read on the next lines, so a fresh
			// database still yields entity and column settings.
			verificaConfigVazia(jdbc);
			
			TokenProdutoHelper.TokenProduto tp = TokenProdutoHelper.getConfigToken();
			Map<String, Collection<TokenProdutoHelper.CampoToken>> camposPorEntidade = tp.getCampos();
			
			// When no links and no queue rows exist, the whole catalogue is queued, so the first
			// run indexes every product.
			verificaTokensVazio(jdbc);
			
			int blockSize = 500;
			// Iterates the distinct queued product codes in blocks of blockSize. An empty queue
			// ends the run here, before any statement is prepared.
			BlockNavigator navigator = getBlockNavigator(jdbc, blockSize);
			if(!navigator.hasNext()) return;
			
			// Insertion order keeps the entity queries in configuration order, so they run in the
			// same order for every block.
			Map<String, NativeSql> querys = new LinkedHashMap<String, NativeSql>();
			Iterator<Map.Entry<String, Collection<CampoToken>>> it = camposPorEntidade.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Collection<CampoToken>> entry = it.next(); 
				String entityName = entry.getKey();
				Collection<CampoToken> campos = entry.getValue();
				
				EntityDAO dao = dwfFacade.getDAOInstance(entityName);
				EntityMetaData em = dao.getEntity();
				
				NativeSql query = new NativeSql(jdbc);
				query.setReuseStatements(true);
				query.appendSql("SELECT TGFPRO.CODPROD, ");
				String tableName = null;
				// These two entities are reached through link tables joined below, so their
				// columns are prefixed with the joined table's name. The others use the table of
				// the entity's main object.
				if(entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					tableName = "TGFCLA";
				} else if(entityName.equalsIgnoreCase("ModeloVeiculo")) {
					tableName = "TGFMVE";
				} else {
					tableName = em.getEntityObject(em.getMainObject()).getTable();
				}
				Iterator<CampoToken> it2 = campos.iterator();
				while(it2.hasNext()) {
					CampoToken campo = it2.next();
					query.appendSql(tableName).appendSql(".").appendSql(campo.getNome());
					if(it2.hasNext()) {
						query.appendSql(", ");
					}
				}
				query.appendSql(" FROM ").appendSql(" TGFPRO TGFPRO");
				if(entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					query.appendSql(" 	INNER JOIN TGFCLP TGFCLP ON (TGFPRO.CODPROD = TGFCLP.CODPROD)");
					query.appendSql(" 	INNER JOIN TGFCLA TGFCLA ON (TGFCLP.CODCLASSIF = TGFCLA.CODCLASSIF) ");
				}
				if(entityName.equalsIgnoreCase("ModeloVeiculo")) {
					query.appendSql(" 	INNER JOIN TGFPLM TGFPLM ON (TGFPRO.CODPROD = TGFPLM.CODPROD)");
					query.appendSql(" 	INNER JOIN TGFMVE TGFMVE ON (TGFPLM.CODMODVEI = TGFMVE.CODMODVEI) ");
				}
				query.appendSql(" WHERE ");
				// preparedQuery binds parameters named P0 upward up to blockSize, so this IN
				// clause is built for exactly blockSize placeholders.
				query.appendSql(SQLUtils.buildINClause("TGFPRO.CODPROD", blockSize, blockSize*2, true));
				
				querys.put(entityName, query);
			}
			
			NativeSql queExisteToken = new NativeSql(jdbc);
			queExisteToken.setReuseStatements(true);
			queExisteToken.appendSql("SELECT COUNT(1) AS QTD FROM TSITOK WHERE CODTOK = :CODTOK");
			
			NativeSql queConteudoToken = new NativeSql(jdbc);
			queConteudoToken.setReuseStatements(true);
			queConteudoToken.appendSql("SELECT CONTEUDO FROM TSITOK WHERE CODTOK = :CODTOK");
			
			NativeSql queExisteTokenProduto = new NativeSql(jdbc);
			queExisteTokenProduto.setReuseStatements(true);
			queExisteTokenProduto.appendSql("SELECT COUNT(1) AS QTD FROM TSITOKP WHERE CODPROD = :CODPROD AND CODTOK = :CODTOK");
			
			NativeSql insertToken = new NativeSql(jdbc);
			insertToken.setReuseStatements(true);
			insertToken.setBatchUpdateSize(100);
			insertToken.appendSql("INSERT INTO TSITOK (CONTEUDO, CODTOK) VALUES ( :CONTEUDO, :CODTOK )");

			NativeSql insertLigacaoTokenProduto = new NativeSql(jdbc);
			insertLigacaoTokenProduto.setReuseStatements(true);
			insertLigacaoTokenProduto.setBatchUpdateSize(100);
			insertLigacaoTokenProduto.appendSql("INSERT INTO TSITOKP (CODPROD, CODTOK, RELEVANCIA) VALUES ( :CODPROD, :CODTOK, :RELEVANCIA )");
			
			NativeSql deleteFilaProcessamentoToken = new NativeSql(jdbc);
			deleteFilaProcessamentoToken.setReuseStatements(true);
			deleteFilaProcessamentoToken.appendSql("DELETE FROM TGFATUTOK WHERE ");
			deleteFilaProcessamentoToken.appendSql(" DHALTER <= :DTEXEC AND ");
			deleteFilaProcessamentoToken.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, blockSize*2, true));
			// DTEXEC is fixed once, before the first block. Queue rows whose DHALTER changes
			// during the run survive the delete and are processed again next time.
			deleteFilaProcessamentoToken.setNamedParameter("DTEXEC", TimeUtils.getNow());
			
			NativeSql deleteLigacaoTokenProduto = new NativeSql(jdbc);
			deleteLigacaoTokenProduto.setReuseStatements(true);
			deleteLigacaoTokenProduto.appendSql("DELETE FROM TSITOKP WHERE ");
			deleteLigacaoTokenProduto.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, blockSize*2, true));
			
			try {
				while(navigator.hasNext()) {
					Collection<BigDecimal> produtos = navigator.nextBlock();
					// Old links for the block are removed first, so the insert loop below rebuilds
					// them from the current column contents.
					executeUpdate(deleteLigacaoTokenProduto, produtos, blockSize);
					
					// One checksum object is reused, and it is reset before each token.
					CRC32 crc = new CRC32();
					
					// Both maps are per block. tokenPorCodTok holds one Token per code, shared
					// across products. tokensPorCodProd lists the Tokens found for each product.
					Map<BigDecimal, Set<Token>> tokensPorCodProd = new HashMap<BigDecimal, Set<Token>>();
					Map<BigDecimal, Token> tokenPorCodTok = new HashMap<BigDecimal, Token>();
			
					Iterator<Map.Entry<String, NativeSql>> itSql = querys.entrySet().iterator();
					while(itSql.hasNext()) { 
						Map.Entry<String, NativeSql> entry = itSql.next();
						String entidade = entry.getKey(); 
						NativeSql nativeSql = entry.getValue();
						
						// Each row pairs a product with its configured columns for this entity.
						// The link-table joins can give several rows per product.
						ResultSet rs = executeQuery(nativeSql, produtos, blockSize);
						try {
							// The list includes CODPROD. Only the character and CLOB cases below
							// assign conteudo.
							Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
							while(rs.next()) {
								BigDecimal codProd = rs.getBigDecimal("CODPROD");
								String conteudo = null;
								for(ColumnMetadata cm : columns) {
									switch(cm.getType()) {
									case Types.CHAR:
									case Types.VARCHAR:
									case Types.LONGVARCHAR:
									case Types.NCHAR:
									case Types.LONGNVARCHAR:
									case Types.NVARCHAR: {
										conteudo = rs.getString(cm.getName());
										break;
									}
									case Types.CLOB: {
										Clob clob = rs.getClob(cm.getName()); char[] bytes = null;
										if(clob!=null) {
											bytes = getClobToChar(clob);
											conteudo = new String(bytes);
										}									
										break;
									}
									}
									
									// A token's code is the unsigned CRC32 of its bytes in the
									// default charset, a value from 0 to 4294967295.
									for(String token : TokenProdutoHelper.getTokens(conteudo)) {
										crc.reset();
										crc.update(token.getBytes());
										BigDecimal codTok = BigDecimal.valueOf(crc.getValue());
										
										Token tk = tokenPorCodTok.get(codTok);
										// Relevance comes from the configuration for this entity
										// and column. When a product has the same token in several
										// columns, the highest is kept: 5 from DESCRPROD and then
										// 3 from MARCA leaves 5.
										BigDecimal newRelevancia = BigDecimal.valueOf(tp.getRelevancia(entidade, cm.getName()));
										if(tk!=null) {
											BigDecimal oldRelevancia = tk.getRelevancia(codProd);
											if(oldRelevancia==null   ||   newRelevancia.compareTo(oldRelevancia)>0) {
												tk.setRelevancia(codProd, newRelevancia);
											}
										} else {
											tk = new Token();
											tk.codTok = codTok;
											tk.token = token;
											tk.setRelevancia(codProd, newRelevancia);
											tokenPorCodTok.put(codTok, tk);
										}

										Set<Token> tokens = tokensPorCodProd.get(codProd);
										if(tokens==null) {
											tokens = new HashSet<Token>();
											tokensPorCodProd.put(codProd, tokens);
										}
										tokens.add(tk);
									}
								}
							}
						} finally {
							JdbcUtils.closeResultSet(rs);
						}
					}
	
					// For each distinct token code in the block: if TSITOK has no row with that
					// code, the token is queued for insert. Otherwise the stored text is compared.
					Iterator<Map.Entry<BigDecimal, Token>> it1 = tokenPorCodTok.entrySet().iterator();
					ResultSet rs = null;
					while(it1.hasNext()) {
						Map.Entry<BigDecimal, Token> entry = it1.next();
						Token token = entry.getValue();
						
						try {
							queExisteToken.setNamedParameter("CODTOK", token.codTok);
							rs = queExisteToken.executeQuery();
							if(rs.next() && rs.getLong("QTD")==0){
								insertToken.setNamedParameter("CONTEUDO", token.token);
								insertToken.setNamedParameter("CODTOK", token.codTok);
								insertToken.addBatch();
							} else {
								// CRC collision with a different stored token: look for a free code
								int tentativasRecuperacao = 0;
								// Runs only when the stored text differs, ignoring case. The first
								// attempt halves the code with integer division and later attempts
								// add one, skipping every code already present. For example, 1000
								// clashes, 500 exists, so 501 is used. The outer check then finds
								// no row at 501 and exits.
								while(colisaoToken(queConteudoToken, token)) {
									do {
										if(tentativasRecuperacao==0) {
											token.codTok = token.codTok.divideAndRemainder(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX)[0];
										} else {
											token.codTok = token.codTok.add(BigDecimal.ONE);
										}
										++tentativasRecuperacao;
									} while(existeToken(queExisteToken, token));
								};
								
								// With no attempts, the stored row already holds this text, so it
								// is reused and nothing is inserted.
								if(tentativasRecuperacao>0) {
									System.out.println("Código para o Token "+token.token+" recuperado em "+tentativasRecuperacao+" tentativa(s). Novo código: "+token.codTok);
									insertToken.setNamedParameter("CONTEUDO", token.token);
									insertToken.setNamedParameter("CODTOK", token.codTok);
									insertToken.addBatch();
								}
							}
						}
						finally {
							JdbcUtils.closeResultSet(rs);
						}
					}
					// Sends the batched token inserts that are left over (batch size 100) before
					// the link rows that reference these codes are written.
					insertToken.flushBatchTail();
					
					Iterator<Map.Entry<BigDecimal, Set<Token>>> it2 = tokensPorCodProd.entrySet().iterator();
					while(it2.hasNext()) {
						Map.Entry<BigDecimal, Set<Token>> entry = it2.next();
						BigDecimal codProd = entry.getKey();
						Collection<Token> tokens = entry.getValue();
						for(Token tk : tokens) {
							try {
								queExisteTokenProduto.setNamedParameter("CODPROD", codProd);
								queExisteTokenProduto.setNamedParameter("CODTOK", tk.codTok);
								rs = queExisteTokenProduto.executeQuery();
								// A link is inserted only when the product–code pair is absent. It
								// carries the relevance this Token kept for that product.
								if(rs.next() && rs.getLong("QTD")==0){
									insertLigacaoTokenProduto.setNamedParameter("CODPROD", codProd);
									insertLigacaoTokenProduto.setNamedParameter("CODTOK", tk.codTok);
									insertLigacaoTokenProduto.setNamedParameter("RELEVANCIA", tk.getRelevancia(codProd));
									insertLigacaoTokenProduto.addBatch();
								}
							}
							finally {
								JdbcUtils.closeResultSet(rs);
							}
						}
					}
					insertLigacaoTokenProduto.flushBatchTail();
					// Queue rows are removed only after the block's tokens and links are written.
					executeUpdate(deleteFilaProcessamentoToken, produtos, blockSize);
					
					// Persists the run's start time, not the time the block finished, inside a
					// transaction after every block.
					hnd.execWithTX(new JapeSession.TXBlock(){
			    		public void doWithTx() throws Exception{
			    			TokenProdutoHelper.salvarUltimaExecucao(ultimaExecucao);
			    		}
			    	});
				}
			} finally {
				NativeSql.releaseResources(queExisteToken);
				NativeSql.releaseResources(queExisteTokenProduto);
				NativeSql.releaseResources(queConteudoToken);
				NativeSql.releaseResources(insertToken);
				NativeSql.releaseResources(insertLigacaoTokenProduto);
				NativeSql.releaseResources(deleteFilaProcessamentoToken);
				NativeSql.releaseResources(deleteLigacaoTokenProduto);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			setExecutando(false);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns true when TSITOK has a row with the token's current codTok, whatever its text.
	 */
	private boolean existeToken(NativeSql queExisteToken, Token token) throws Exception {
		ResultSet rs = null;
		try {
			queExisteToken.setNamedParameter("CODTOK", token.codTok);
			rs = queExisteToken.executeQuery();
			if(rs.next() && rs.getLong("QTD")>0){
				return true;
			}
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
		return false;
	}

	/**
	 * Returns true only when a row exists at codTok and its text differs from the token, ignoring
	 * case. It returns false when there is no row or the text matches.
	 */
	private boolean colisaoToken(NativeSql queConteudoToken, Token token) throws Exception {
		ResultSet rsConteudoTok = null;
		try {
			queConteudoToken.setNamedParameter("CODTOK", token.codTok);
			rsConteudoTok = queConteudoToken.executeQuery();
			if(rsConteudoTok.next()){
				if(!token.token.equalsIgnoreCase(rsConteudoTok.getString(1))) {
					System.out.println("Iniciando recuperação do codTok "+token.codTok+" devido colisão entre tokens (novo/existente): "+token.token+" / "+rsConteudoTok.getString(1));
					return true;
				}
			}
			return false;
		}
		finally {
			JdbcUtils.closeResultSet(rsConteudoTok);
		}
	}
	
	/**
	 * Reads the whole CLOB with one read call into an array sized to the CLOB length, cast to int.
	 * A positive count that differs from that length raises a registered PersistenceError. A count
	 * of 0 or -1 is not treated as an error, and the array is returned as allocated.
	 */
	private char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int)clob.length()];
			int charsReaden = reader.read(charArray);
			
			if ((charsReaden > 0) && (charsReaden != (int)clob.length()))	{
				throw (PersistenceError)SKError.registry(TSLevel.ERROR, "CORE_E03368", new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
			}
			
			result = charArray;
		}
		return result;
	}
	
	/**
	 * One entry per result column, in column order from 1, holding its name, JDBC type and table.
	 */
	private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<ColumnMetadata>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		for(int i=1; i<=rsMetaData.getColumnCount(); ++i) {
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			cm.table = rsMetaData.getTableName(i);
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}
	
	/**
	 * The query's resources are released in the finally block right after the navigator is built
	 * on its ResultSet.
	 */
	private BlockNavigator getBlockNavigator(JdbcWrapper jdbc, int blockSize) throws Exception {
		NativeSql nativeSql = null;
		try {
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT DISTINCT CODPROD FROM TGFATUTOK");
			ResultSet rs = nativeSql.executeQuery();
			return new BlockNavigator(rs, blockSize, new BlockBuilder(){
				@Override
				public Object buildValue(ResultSet rs) throws Exception {
					return rs.getBigDecimal("CODPROD");
				}
			});
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
	}
	
	private ResultSet executeQuery(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
		preparedQuery(query, produtos, blockSize);
		return query.executeQuery();
	}
	
	private void executeUpdate(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
		preparedQuery(query, produtos, blockSize);
		query.executeUpdate();
	}
	
	/**
	 * Binds each product to P0, P1 and so on. When fewer than blockSize are given, the rest are
	 * padded with the first product. With [10, 20, 30] and 500, P0 = 10, P1 = 20, P2 = 30 and P3
	 * to P499 = 10. Repeated values in an IN list do not change the rows matched. Precondition:
	 * produtos must not be empty, since padding reads its first element.
	 */
	private void preparedQuery(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
		int param = 0;
		for(BigDecimal nuNota : produtos) {
			query.setNamedParameter("P"+param++, nuNota);
		}
		if(produtos.size()<blockSize) {
			BigDecimal nuNota = produtos.iterator().next();
			while(param<blockSize) {
				query.setNamedParameter("P"+param++, nuNota);
			}
		}
	}
	
	/**
	 * One distinct token of a block: its code, its text and its relevance per product. codTok can
	 * change during clash recovery.
	 */
	private static class Token {
		BigDecimal codTok;
		String token;
		Map<BigDecimal, BigDecimal> relevanciaPorProduto = new HashMap<BigDecimal, BigDecimal>();
		public void setRelevancia(BigDecimal codProd, BigDecimal relevancia) {
			this.relevanciaPorProduto.put(codProd, relevancia);
		}
		public BigDecimal getRelevancia(BigDecimal codProd) {
			return relevanciaPorProduto.get(codProd);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Token other = (Token) obj;
			if (codTok == null) {
				if (other.codTok != null)
					return false;
			} else if (codTok.compareTo(other.codTok) != 0)
				return false;
			return true;
		}
	}
	
    /**
     * When TGFTOKCFG is empty, inserts configuration 0 as inactive ('N') with five TGFPRO columns
     * of the Produto entity. The five rows come from a UNION ALL of single-row selects from DUAL.
     */
    private void verificaConfigVazia(JdbcWrapper jdbc) throws Exception {
		BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFTOKCFG", null)); 
		if(count.compareTo(BigDecimal.ZERO)==0) {
			NativeSql incAtualTok = null;
			try {
				incAtualTok = new NativeSql(jdbc);
				incAtualTok.appendSql(" INSERT INTO TGFTOKCFG (CODCFG, ATIVO) VALUES (0, 'N') ");
				incAtualTok.executeUpdate();
			} finally {
				NativeSql.releaseResources(incAtualTok);
			}
			
			try {
				incAtualTok = new NativeSql(jdbc);
				incAtualTok.appendSql(" INSERT INTO TGFTOKCAM (CODCFG, ENTIDADE, TABELA, CAMPO) ");
				incAtualTok.appendSql(" SELECT 0, 'Produto', 'TGFPRO', 'DESCRPROD' FROM DUAL UNION ALL ");
				incAtualTok.appendSql(" SELECT 0, 'Produto', 'TGFPRO', 'MARCA' FROM DUAL UNION ALL ");
				incAtualTok.appendSql(" SELECT 0, 'Produto', 'TGFPRO', 'REFERENCIA' FROM DUAL UNION ALL ");
				incAtualTok.appendSql(" SELECT 0, 'Produto', 'TGFPRO', 'CARACTERISTICAS' FROM DUAL UNION ALL ");
				incAtualTok.appendSql(" SELECT 0, 'Produto', 'TGFPRO', 'COMPLDESC' FROM DUAL ");
				incAtualTok.executeUpdate();
			} finally {
				NativeSql.releaseResources(incAtualTok);
			}
		}
    }
    
	/**
	 * Queues every product with the database's current date only when TSITOKP and TGFATUTOK are
	 * both empty. A non-empty queue is left as it is.
	 */
	private void verificaTokensVazio(JdbcWrapper jdbc) throws Exception {
		BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TSITOKP", null)); 
		if(count.compareTo(BigDecimal.ZERO)==0) {
			count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFATUTOK", null)); 
			if(count.compareTo(BigDecimal.ZERO)==0) {
				NativeSql incAtualTok = null;
				try {
					incAtualTok = new NativeSql(jdbc);
					incAtualTok.appendSql(" INSERT INTO TGFATUTOK (CODPROD, DHALTER) ");
					incAtualTok.appendSql("	SELECT CODPROD, dbDate() FROM TGFPRO ");
					incAtualTok.executeUpdate();
				} finally {
					NativeSql.releaseResources(incAtualTok);
				}
			}
		}
	}
    
	/**
	 * Name, JDBC type and table of one result column, as filled by getColumnsMetadata.
	 */
	private static class ColumnMetadata {
		private int type;
		private String name;
		private String table;
		public int getType() {
			return type;
		}
		public String getName() {
			return name;
		}
		public String getTable() {
			return table;
		}
	}
	
	/**
	 * Static accessors for the shared run state, readable from outside the job.
	 */
	public static Timestamp getUltimaExecucao() {
		return ultimaExecucao;
	}
	public static void setUltimaExecucao(Timestamp ultimaExecucao) {
		TokenProdutoScheduledAction.ultimaExecucao = ultimaExecucao;
	}

	public static boolean isExecutando() {
		return executando;
	}

	public static void setExecutando(boolean executando) {
		TokenProdutoScheduledAction.executando = executando;
	}
}
