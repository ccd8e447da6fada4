/*
 * Rebuilds the search tokens of the products queued in TGFATUTOK. onTime builds one SELECT per
 * configured entity on TGFPRO, deletes the queued products' TSITOKP links, then splits each text
 * or CLOB value into tokens. Every token is keyed by its CRC32, and the highest relevance per
 * product is kept. It then batch-inserts tokens missing from TSITOK and links missing from
 * TSITOKP, deletes the handled queue rows and saves the run's start time. All work shares one
 * JapeSession and one JDBC session, and the static fields are shared by every instance.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.CampoToken;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.TokenProduto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.CRC32;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class TokenProdutoScheduledAction implements ScheduledAction {

	/**
	 * Start time of the latest run. onTime skips while it is under five minutes old, and a run
	 * that reaches the end saves it through TokenProdutoHelper.
	 */
	private static Timestamp ultimaExecucao;

	/**
	 * True from the start of a run until its finally block. onTime only writes it; it can be read
	 * through isExecutando.
	 */
	private static boolean executando = false;
	
	@SuppressWarnings("deprecation")
	public void onTime(ScheduledActionContext ctx) {
		Timestamp agora = TimeUtils.getNow();
		// With the previous start 3 minutes back the call returns at once; at 5 minutes or more it
		// proceeds.
		if ((getUltimaExecucao() != null) && (TimeUtils.getDifferenceInMinutes(agora, getUltimaExecucao()) < 5)) {
			return;
		}

		// The start time is set before any work, so a run that fails or finds nothing to do also
		// blocks the next five minutes.
		setExecutando(true);
		setUltimaExecucao(agora);

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Disables the session timeout for the possibly long run.
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			TokenProduto tp = TokenProdutoHelper.getConfigToken();
			Map<String, Collection<CampoToken>> camposPorEntidade = tp.getCampos();
			// Insertion-ordered map from entity name to its query. Each query ends at WHERE and
			// gets its IN clause once the queued product codes are known.
			Map<String, NativeSql> querys = new LinkedHashMap<String, NativeSql>();

			Iterator<Entry<String, Collection<CampoToken>>> it = camposPorEntidade.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Collection<CampoToken>> entry = it.next();
				String entityName = entry.getKey();
				Collection<CampoToken> campos = entry.getValue();
				EntityDAO dao = dwfFacade.getDAOInstance(entityName);
				EntityMetaData em = dao.getEntity();

				NativeSql query = new NativeSql(jdbc);
				query.appendSql("SELECT TGFPRO.CODPROD, ");

				String tableName = null;
				// The two special entities get fixed table names matching the aliases joined
				// below. Other entities use the table of their main metadata object, with no join
				// added.
				if (entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					tableName = "TGFCLA";
				} else if (entityName.equalsIgnoreCase("ModeloVeiculo")) {
					tableName = "TGFMVE";
				} else {
					tableName = em.getEntityObject(em.getMainObject()).getTable();
				}

				Iterator<CampoToken> it2 = campos.iterator();
				while (it2.hasNext()) {
					CampoToken campo = it2.next();
					// Columns follow CODPROD as table.field, so fields X and Y of table T give
					// SELECT TGFPRO.CODPROD, T.X, T.Y.
					query.appendSql(tableName).appendSql(".").appendSql(campo.getNome());
					if (it2.hasNext()) {
						query.appendSql(", ");
					}
				}

				query.appendSql(" FROM ").appendSql(" TGFPRO TGFPRO");
				if (entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					query.appendSql(" \tINNER JOIN TGFCLP TGFCLP ON (TGFPRO.CODPROD = TGFCLP.CODPROD)");
					query.appendSql(" \tINNER JOIN TGFCLA TGFCLA ON (TGFCLP.CODCLASSIF = TGFCLA.CODCLASSIF) ");
				}
				if (entityName.equalsIgnoreCase("ModeloVeiculo")) {
					query.appendSql(" \tINNER JOIN TGFPLM TGFPLM ON (TGFPRO.CODPROD = TGFPLM.CODPROD)");
					query.appendSql(" \tINNER JOIN TGFMVE TGFMVE ON (TGFPLM.CODMODVEI = TGFMVE.CODMODVEI) ");
				}
				query.appendSql(" WHERE ");

				querys.put(entityName, query);
			}

			Collection<BigDecimal> produtos = this.getAllTokenAtualizar(jdbc);
			// With an empty queue the method returns here, and the finally block still clears the
			// flag and closes both sessions.
			if (produtos.isEmpty()) {
				return;
			}

			// The check and insert statements are reused across the loops, and inserts go in
			// batches of 100.
			NativeSql queToken = new NativeSql(jdbc);
			queToken.setReuseStatements(true);
			queToken.appendSql("SELECT COUNT(1) AS QTD FROM TSITOK WHERE CODTOK = :CODTOK");

			NativeSql queTokenProduto = new NativeSql(jdbc);
			queTokenProduto.setReuseStatements(true);
			queTokenProduto.appendSql("SELECT COUNT(1) AS QTD FROM TSITOKP WHERE CODPROD = :CODPROD AND CODTOK = :CODTOK");

			NativeSql insertToken = new NativeSql(jdbc);
			insertToken.setReuseStatements(true);
			insertToken.setBatchUpdateSize(100);
			insertToken.appendSql("INSERT INTO TSITOK (CONTEUDO, CODTOK) VALUES ( :CONTEUDO, :CODTOK )");

			NativeSql insertTokenProduto = new NativeSql(jdbc);
			insertTokenProduto.setReuseStatements(true);
			insertTokenProduto.setBatchUpdateSize(100);
			insertTokenProduto.appendSql("INSERT INTO TSITOKP (CODPROD, CODTOK, RELEVANCIA) VALUES ( :CODPROD, :CODTOK, :RELEVANCIA )");

			// Queue rows are deleted only at the end, and only up to this instant, which is taken
			// before tokenizing. Products queued again during the run therefore stay for the next
			// one.
			NativeSql deleteTokenProduto = new NativeSql(jdbc);
			deleteTokenProduto.setReuseStatements(true);
			deleteTokenProduto.appendSql("DELETE FROM TGFATUTOK WHERE ");
			deleteTokenProduto.appendSql(" DHALTER <= :DTEXEC AND ");
			deleteTokenProduto.appendSql(SQLUtils.buildINClauseByValues("CODPROD", produtos));
			deleteTokenProduto.setNamedParameter("DTEXEC", TimeUtils.getNow());

			// Existing links of the queued products are removed at once, so links are rebuilt from
			// current data. TSITOK token rows are only ever added here.
			NativeSql clearTokenProduto = new NativeSql(jdbc);
			clearTokenProduto.setReuseStatements(true);
			clearTokenProduto.appendSql("DELETE FROM TSITOKP WHERE ");
			clearTokenProduto.appendSql(SQLUtils.buildINClauseByValues("CODPROD", produtos));
			clearTokenProduto.executeUpdate();

			CRC32 crc = new CRC32();
			// tokenPorCodTok holds one Token per checksum and tokensPorCodProd holds the tokens
			// found for each product. Both span every entity query.
			Map<BigDecimal, Set<Token>> tokensPorCodProd = new HashMap<BigDecimal, Set<Token>>();
			Map<BigDecimal, Token> tokenPorCodTok = new HashMap<BigDecimal, Token>();

			Iterator<Entry<String, NativeSql>> itSql = querys.entrySet().iterator();
			while (itSql.hasNext()) {
				Entry<String, NativeSql> entry = itSql.next();
				String entidade = entry.getKey();
				NativeSql nativeSql = entry.getValue();
				nativeSql.appendSql(SQLUtils.buildINClauseByValues("TGFPRO.CODPROD", produtos));

				try {
					ResultSet rSet = nativeSql.executeQuery();
					// Metadata covers every selected column, CODPROD included.
					Collection<ColumnMetadata> columns = getColumnsMetadata(rSet);
					while (rSet.next()) {
						BigDecimal codProd = rSet.getBigDecimal("CODPROD");
						String conteudo = null;

						for (ColumnMetadata cm : columns) {
							// Only character and CLOB columns set conteudo; a null CLOB leaves it
							// unchanged.
							switch (cm.getType()) {
								case Types.CHAR:
								case Types.VARCHAR:
								case Types.LONGVARCHAR:
								case Types.NCHAR:
								case Types.NVARCHAR:
								case Types.LONGNVARCHAR: {
									conteudo = rSet.getString(cm.getName());
									break;
								}
								case Types.CLOB: {
									Clob clob = rSet.getClob(cm.getName());
									char[] chars = null;
									if(clob != null) {
										chars = getClobToChar(clob);
										conteudo = new String(chars);
									}
									break;
								}
								default: {
									break;
								}
							}

							for (String token : TokenProdutoHelper.getTokens(conteudo)) {
								crc.reset();
								crc.update(token.getBytes());
								// The unsigned 32-bit checksum of the token's bytes in the
								// platform default charset, between 0 and 4294967295. Different
								// strings with the same checksum share one Token, which keeps the
								// first string.
								BigDecimal codTok = BigDecimal.valueOf(crc.getValue());
								Token tk = tokenPorCodTok.get(codTok);
								// Relevance is configured per entity and column name.
								BigDecimal newRelevancia = BigDecimal.valueOf(tp.getRelevancia(entidade, cm.getName()));

								if (tk != null) {
									BigDecimal oldRelevancia = tk.getRelevancia(codProd);
									// Only a higher value replaces a product's stored relevance,
									// so 3, then 5, then 2 leave 5.
									if ((oldRelevancia == null) || (newRelevancia.compareTo(oldRelevancia) > 0)) {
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
								if(tokens == null) {
									tokens = new HashSet<Token>();
									tokensPorCodProd.put(codProd, tokens);
								}
								
								// A checksum always maps to the same Token object, so adding it
								// again for a product finds that instance and the set keeps one
								// entry.
								tokens.add(tk);
							}

						}
					}
				} finally {
					NativeSql.releaseResources(nativeSql);
				}
			}

			ResultSet rs = null;
			// A token is queued for insert only when TSITOK has no row for its code. Codes are
			// unique in tokenPorCodTok, so a batch never repeats one.
			Iterator<Entry<BigDecimal, Token>> it1 = tokenPorCodTok.entrySet().iterator();
			while (it1.hasNext()) {
				Entry<BigDecimal, Token> entry = it1.next();
				Token token = entry.getValue();
				try {
					queToken.setNamedParameter("CODTOK", token.codTok);
					rs = queToken.executeQuery();
					if (rs.next() && (rs.getLong("QTD") == 0)) {
						insertToken.setNamedParameter("CONTEUDO", token.token);
						insertToken.setNamedParameter("CODTOK", token.codTok);
						insertToken.addBatch();
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			}

			// Sends the partial last batch, so all token rows are written before any link.
			insertToken.flushBatchTail();
	
			Iterator<Entry<BigDecimal, Set<Token>>> it2 = tokensPorCodProd.entrySet().iterator();
			while (it2.hasNext()) {
				Entry<BigDecimal, Set<Token>> entry = it2.next();
				BigDecimal codProd = entry.getKey();
				Collection<Token> tokens = entry.getValue();
				for(Token tk : tokens) {
					try {
						queTokenProduto.setNamedParameter("CODPROD", codProd);
						queTokenProduto.setNamedParameter("CODTOK", tk.codTok);
						rs = queTokenProduto.executeQuery();
						if (rs.next() && (rs.getLong("QTD") == 0)) {
							insertTokenProduto.setNamedParameter("CODPROD", codProd);
							insertTokenProduto.setNamedParameter("CODTOK", tk.codTok);
							insertTokenProduto.setNamedParameter("RELEVANCIA", tk.getRelevancia(codProd));
							insertTokenProduto.addBatch();
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}
			}
			
			insertTokenProduto.flushBatchTail();

			// The queue is cleared only after both batches succeed, and the start time is saved in
			// its own transaction. An earlier exception leaves the queue rows for a later run.
			deleteTokenProduto.executeUpdate();
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					TokenProdutoHelper.salvarUltimaExecucao(ultimaExecucao);
				}
			});
		} catch (Exception e) {
			// Errors are printed and swallowed, so the scheduler sees a normal return.
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return; hnd or jdbc may still be null here
			// if opening failed.
			setExecutando(false);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Reads the CLOB with one read call into an array sized to its length. A positive count other
	 * than the length, such as 4 of 10, registers CORE_E03368 and throws. A count of 0 or -1
	 * returns the zero-filled array.
	 */
	private char[] getClobToChar(Clob clob)	throws Exception{
		char[] result = null;
		if(clob != null){
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int) clob.length()];
			int charsReaden = reader.read(charArray);
			if(charsReaden > 0 && charsReaden != (int) clob.length()) throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03368", new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
			result = charArray;
		}
		return result;
	}

	/**
	 * Records the name, JDBC type and table of each column, using JDBC's 1-based column indices.
	 */
	private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<ColumnMetadata>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			cm.table = rsMetaData.getTableName(i);
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}

	/**
	 * Returns the distinct product codes queued in TGFATUTOK, empty when there are none. The
	 * statement is released even on failure.
	 */
	private Collection<BigDecimal> getAllTokenAtualizar(JdbcWrapper jdbc) throws Exception {
		Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();
		NativeSql nativeSql = null;
		try {
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT DISTINCT CODPROD FROM TGFATUTOK");
			ResultSet rs = nativeSql.executeQuery();
			while (rs.next()) {
				produtos.add(rs.getBigDecimal("CODPROD"));
			}
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
		return produtos;
	}

	/**
	 * The name and JDBC type decide how onTime reads a column.
	 */
	private static class ColumnMetadata {
		private int type;
		private String name;
		private String table;

		public int getType() {
			return this.type;
		}

		public String getName() {
			return this.name;
		}

		public String getTable() {
			return this.table;
		}
	}

	/**
	 * A token string, its CRC32 code and its relevance per product code.
	 */
	private static class Token {
		BigDecimal codTok;
		String token;
		Map<BigDecimal, BigDecimal> relevanciaPorProduto = new HashMap<BigDecimal, BigDecimal>();
		
		Token() { }
		
		public void setRelevancia(BigDecimal codProd, BigDecimal relevancia) {
			this.relevanciaPorProduto.put(codProd, relevancia);
		}
		
		public BigDecimal getRelevancia(BigDecimal codProd) {
			return this.relevanciaPorProduto.get(codProd);
		}
		
		/**
		 * Equal when both codes are null or compare equal, with scale ignored, so 5 and 5.0 match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Token other = (Token) obj;
			if (codTok == null) {
				if (other.codTok != null) {
					return false;
				}
			} else if (codTok.compareTo(other.codTok) != 0) {
				return false;
			}
			return true;
		}
	}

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
