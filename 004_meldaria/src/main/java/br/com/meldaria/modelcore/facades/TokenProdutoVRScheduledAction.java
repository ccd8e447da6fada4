/*
 * Runs as a scheduled job that rebuilds a word-token index for the products queued in TGFATTKVR,
 * and skips any call within five minutes of the last start. onTime seeds the queue when it is
 * empty, reads queued CODPROD values in blocks of 500, runs one SELECT per configured entity for
 * each block, splits its text and CLOB columns into tokens and keys each token by its CRC32. New
 * tokens go to TSITOKVR, product links with relevance go to TSITOKPVR, and then the block's queue
 * rows are deleted. Static fields hold the last start time and a running flag shared by all
 * instances.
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
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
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

public class TokenProdutoVRScheduledAction implements ScheduledAction {

	/**
	 * Start time of the latest run, shared by every instance. The five-minute gate in onTime reads
	 * it, and salvarUltimaExecucaoVR saves it after each block.
	 */
	private static Timestamp ultimaExecucao;
	/**
	 * Set true once a run passes the gate and false again in the outer finally; exposed through
	 * isExecutando.
	 */
	private static boolean executando;

	public void onTime(ScheduledActionContext ctx) {
		// Padrão de 5 em 5 min
		Timestamp agora = TimeUtils.getNow();
		// Skips the call when less than five minutes separate it from the last start, for example
		// a call at 10:03 after a start at 10:00. The first call after loading always runs because
		// ultimaExecucao starts null.
		if ((getUltimaExecucao() != null) && (TimeUtils.getDifferenceInMinutes(agora, getUltimaExecucao()) < 5)) {
			return;
		}
		setExecutando(true);
		// Stored before any work, so a run that fails still delays the next one by five minutes.
		setUltimaExecucao(agora);
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			TokenProdutoHelper.TokenProduto tp = TokenProdutoHelper.getConfigTokenVR();
			Map<String, Collection<CampoToken>> camposPorEntidade = tp.getCampos();
			// Must run before the navigator is built: when TSITOKPVR and TGFATTKVR are both empty
			// it queues every product, so the first pass indexes the whole catalogue.
			verificaTokensVazio(jdbc);

			// This one value sets the navigator block size, the width of every IN clause built
			// below and the padding done in preparedQuery, which keeps them in step.
			int blockSize = 500;
			BlockNavigator navigator = getBlockNavigator(jdbc, blockSize);
			if (!navigator.hasNext()) {
				return;
			}

			Map<String, NativeSql> querys = new LinkedHashMap<String, NativeSql>();
			for (Iterator<Map.Entry<String, Collection<CampoToken>>> it = camposPorEntidade.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Collection<CampoToken>> entry = it.next();
				String entityName = entry.getKey();
				Collection<CampoToken> campos = entry.getValue();
				EntityDAO dao = dwfFacade.getDAOInstance(entityName);
				EntityMetaData em = dao.getEntity();
				NativeSql query = new NativeSql(jdbc);
				query.setReuseStatements(true);

				query.appendSql("SELECT TGFPRO.CODPROD, ");
				String tableName = null;
				// The two named entities are reached through join tables, so their columns are
				// qualified with the joined table. Any other entity uses the table of its main
				// object from the metadata.
				if (entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					tableName = "TGFCLA";
				} else if (entityName.equalsIgnoreCase("ModeloVeiculo")) {
					tableName = "TGFMVE";
				} else {
					tableName = em.getEntityObject(em.getMainObject()).getTable();
				}
				for (Iterator<CampoToken> it2 = campos.iterator(); it2.hasNext();) {
					CampoToken campo = it2.next();
					// Each configured field becomes a result column, and that column name is later
					// passed to tp.getRelevancia together with the entity name.
					query.appendSql(tableName).appendSql(".").appendSql(campo.getNome());
					if (it2.hasNext()) {
						query.appendSql(", ");
					}
				}
				query.appendSql(" FROM ").appendSql(" TGFPRO TGFPRO");
				// A product linked to several TGFCLA or TGFMVE rows returns one result row per
				// link, and every row is tokenized.
				if (entityName.equalsIgnoreCase("ClassificacaoProduto")) {
					query.appendSql(" 	INNER JOIN TGFCLP TGFCLP ON (TGFPRO.CODPROD = TGFCLP.CODPROD)");
					query.appendSql(" 	INNER JOIN TGFCLA TGFCLA ON (TGFCLP.CODCLASSIF = TGFCLA.CODCLASSIF) ");
				}
				if (entityName.equalsIgnoreCase("ModeloVeiculo")) {
					query.appendSql(" 	INNER JOIN TGFPLM TGFPLM ON (TGFPRO.CODPROD = TGFPLM.CODPROD)");
					query.appendSql(" 	INNER JOIN TGFMVE TGFMVE ON (TGFPLM.CODMODVEI = TGFMVE.CODMODVEI) ");
				}
				query.appendSql(" WHERE ");
				query.appendSql(SQLUtils.buildINClause("TGFPRO.CODPROD", blockSize, blockSize * 2, true));
				querys.put(entityName, query);
			}

			NativeSql queExisteToken = new NativeSql(jdbc);
			queExisteToken.setReuseStatements(true);
			queExisteToken.appendSql("SELECT COUNT(1) AS QTD FROM TSITOKVR WHERE CODTOK = :CODTOK");

			NativeSql queConteudoToken = new NativeSql(jdbc);
			queConteudoToken.setReuseStatements(true);
			queConteudoToken.appendSql("SELECT CONTEUDO FROM TSITOKVR WHERE CODTOK = :CODTOK");

			NativeSql queExisteTokenProduto = new NativeSql(jdbc);
			queExisteTokenProduto.setReuseStatements(true);
			queExisteTokenProduto.appendSql(
					"SELECT COUNT(1) AS QTD FROM TSITOKPVR WHERE CODPROD = :CODPROD AND CODTOK = :CODTOK");

			NativeSql insertToken = new NativeSql(jdbc);
			insertToken.setReuseStatements(true);
			// Token and link inserts are sent in batches of 100, and flushBatchTail sends what is
			// left after each block.
			insertToken.setBatchUpdateSize(100);
			insertToken.appendSql("INSERT INTO TSITOKVR (CONTEUDO, CODTOK) VALUES ( :CONTEUDO, :CODTOK )");

			NativeSql insertLigacaoTokenProduto = new NativeSql(jdbc);
			insertLigacaoTokenProduto.setReuseStatements(true);
			insertLigacaoTokenProduto.setBatchUpdateSize(100);
			insertLigacaoTokenProduto
					.appendSql("INSERT INTO TSITOKPVR (CODPROD, CODTOK, RELEVANCIA) VALUES ( :CODPROD, :CODTOK, :RELEVANCIA )");

			NativeSql deleteFilaProcessamentoToken = new NativeSql(jdbc);
			deleteFilaProcessamentoToken.setReuseStatements(true);
			deleteFilaProcessamentoToken.appendSql("DELETE FROM TGFATTKVR WHERE ");
			deleteFilaProcessamentoToken.appendSql(" DHALTER <= :DTEXEC AND ");
			deleteFilaProcessamentoToken.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, blockSize * 2, true));
			// DTEXEC is fixed once, before the first block. Queue rows whose DHALTER is later than
			// this moment survive the delete and are processed by a later run.
			deleteFilaProcessamentoToken.setNamedParameter("DTEXEC", TimeUtils.getNow());

			NativeSql deleteLigacaoTokenProduto = new NativeSql(jdbc);
			deleteLigacaoTokenProduto.setReuseStatements(true);
			deleteLigacaoTokenProduto.appendSql("DELETE FROM TSITOKPVR WHERE ");
			deleteLigacaoTokenProduto.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, blockSize * 2, true));

			try {
				while (navigator.hasNext()) {

					Collection<BigDecimal> produtos = navigator.nextBlock();

					// apaga tuoken anteriores
					executeUpdate(deleteLigacaoTokenProduto, produtos, blockSize);

					CRC32 crc = new CRC32();

					// tokenPorCodTok holds one Token per code, shared by every product of the
					// block that uses it; tokensPorCodProd lists those Token objects per product.
					Map<BigDecimal, Set<Token>> tokensPorCodProd = new HashMap<BigDecimal, Set<Token>>();
					Map<BigDecimal, Token> tokenPorCodTok = new HashMap<BigDecimal, Token>();

					for (Iterator<Map.Entry<String, NativeSql>> itSql = querys.entrySet().iterator(); itSql.hasNext();) {
						Map.Entry<String, NativeSql> entry = itSql.next();
						String entidade = entry.getKey();
						NativeSql nativeSql = entry.getValue();
						ResultSet rs = executeQuery(nativeSql, produtos, blockSize);
						try {
							Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
							while (rs.next()) {
								BigDecimal codProd = rs.getBigDecimal("CODPROD");
								String conteudo = null;
								for (ColumnMetadata cm : columns) {
									// Only character and CLOB columns set conteudo. Any other
									// column type leaves the value from the previous column of the
									// row, starting from null, and that value is still passed to
									// getTokens.
									switch (cm.getType()) {
									case java.sql.Types.VARCHAR:
									case java.sql.Types.NVARCHAR:
									case java.sql.Types.CHAR:
									case java.sql.Types.NCHAR:
									case java.sql.Types.LONGNVARCHAR:
									case java.sql.Types.LONGVARCHAR:
										conteudo = rs.getString(cm.getName());
										break;
									case java.sql.Types.CLOB:
										java.sql.Clob clob = rs.getClob(cm.getName());
										char[] bytes = null;
										if (clob != null) {
											bytes = getClobToChar(clob);
											conteudo = new String(bytes);
										}
										break;
									}

									for (String token : TokenProdutoHelper.getTokens(conteudo)) {
										crc.reset();
										crc.update(token.getBytes());
										// The CRC32 of the token's default-charset bytes, a value
										// from 0 to 4294967295, becomes its code, so equal text
										// yields equal codes across blocks and runs.
										BigDecimal codTok = BigDecimal.valueOf(crc.getValue());
										Token tk = tokenPorCodTok.get(codTok);
										BigDecimal newRelevancia = BigDecimal
												.valueOf(tp.getRelevancia(entidade, cm.getName()));
										// A token met again for the same product keeps the highest
										// relevance: the values 3, then 5, then 2 leave 5.
										if (tk != null) {
											BigDecimal oldRelevancia = tk.getRelevancia(codProd);
											if ((oldRelevancia == null)
													|| (newRelevancia.compareTo(oldRelevancia) > 0)) {
												tk.setRelevancia(codProd, newRelevancia);
											}
										} else {
											tk = new Token();
											tk.codTok = codTok;
											tk.token = token;
											tk.setRelevancia(codProd, newRelevancia);
											tokenPorCodTok.put(codTok, tk);
										}
										// One Token object is reused per code, so adding it again
										// for the same product leaves the set unchanged.
										Set<Token> tokens = tokensPorCodProd.get(codProd);
										if (tokens == null) {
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

					ResultSet rs = null;
					for (Iterator<Map.Entry<BigDecimal, Token>> it1 = tokenPorCodTok.entrySet().iterator(); it1
							.hasNext();) {
						Map.Entry<BigDecimal, Token> entry = it1.next();
						Token token = entry.getValue();
						try {
							queExisteToken.setNamedParameter("CODTOK", token.codTok);
							rs = queExisteToken.executeQuery();
							if (rs.next() && (rs.getLong("QTD") == 0)) {
								insertToken.setNamedParameter("CONTEUDO", token.token);
								insertToken.setNamedParameter("CODTOK", token.codTok);
								insertToken.addBatch();
							} else {
								// The code is already stored. If the stored text differs, ignoring
								// case, the code is moved until a free one is found. If the text
								// matches, nothing is inserted and the existing row is used.
								int tentativasRecuperacao = 0;
								while (colisaoToken(queConteudoToken, token)) {
									do {
										// The first attempt halves the code and drops the
										// remainder, and each later attempt adds one while the
										// code is taken. For example, a taken 1001 tries 500, then
										// 501, then 502.
										if (tentativasRecuperacao == 0) {
											token.codTok = token.codTok.divideAndRemainder(BigDecimal.valueOf(2),
													BigDecimalUtil.MATH_CTX)[0];
										} else {
											token.codTok = token.codTok.add(BigDecimal.ONE);
										}
										tentativasRecuperacao++;
									} while (existeToken(queExisteToken, token));
								}

								if (tentativasRecuperacao > 0) {
									System.out.println("Código para o Token " + token.token + " recuperado em "
											+ tentativasRecuperacao + " tentativa(s). Novo código: " + token.codTok);
									insertToken.setNamedParameter("CONTEUDO", token.token);
									insertToken.setNamedParameter("CODTOK", token.codTok);
									insertToken.addBatch();
								}
							}
						} finally {
							JdbcUtils.closeResultSet(rs);
						}
					}
					// Tokens are flushed before the links are built, so the codes that TSITOKPVR
					// rows refer to have already been sent to TSITOKVR.
					insertToken.flushBatchTail();

					for (Iterator<Map.Entry<BigDecimal, Set<Token>>> it2 = tokensPorCodProd.entrySet()
							.iterator(); it2.hasNext();) {
						Map.Entry<BigDecimal, Set<Token>> entry = it2.next();
						BigDecimal codProd = entry.getKey();
						Collection<Token> tokens = entry.getValue();
						for (Token tk : tokens) {
							try {
								queExisteTokenProduto.setNamedParameter("CODPROD", codProd);
								queExisteTokenProduto.setNamedParameter("CODTOK", tk.codTok);
								rs = queExisteTokenProduto.executeQuery();
								// A link is added only when the product-token pair is not already
								// stored, using the highest relevance collected for that product.
								if (rs.next() && (rs.getLong("QTD") == 0)) {
									insertLigacaoTokenProduto.setNamedParameter("CODPROD", codProd);
									insertLigacaoTokenProduto.setNamedParameter("CODTOK", tk.codTok);
									insertLigacaoTokenProduto.setNamedParameter("RELEVANCIA",
											tk.getRelevancia(codProd));
									insertLigacaoTokenProduto.addBatch();
								}
							} finally {
								JdbcUtils.closeResultSet(rs);
							}
						}
					}
					insertLigacaoTokenProduto.flushBatchTail();

					// Queue rows are deleted only after the block's tokens and links are written,
					// so an exception earlier in the block leaves them queued.
					executeUpdate(deleteFilaProcessamentoToken, produtos, blockSize);

					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							TokenProdutoHelper.salvarUltimaExecucaoVR(TokenProdutoVRScheduledAction.ultimaExecucao);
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
		} catch (Exception e) {
			// A failure is printed and not rethrown, so the scheduler sees a normal return.
			e.printStackTrace();
		} finally {
			setExecutando(false);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reports whether any TSITOKVR row uses the token's current code; the recovery loop calls it
	 * to find a free code.
	 */
	private boolean existeToken(NativeSql queExisteToken, Token token) throws Exception {
		ResultSet rs = null;
		try {
			queExisteToken.setNamedParameter("CODTOK", token.codTok);
			rs = queExisteToken.executeQuery();
			if (rs.next() && (rs.getLong("QTD") > 0)) {
				return true;
			}
			return false;
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * True only when a row exists under the token's code and its text differs from the token's,
	 * ignoring case. A free code or matching text returns false, which ends recovery.
	 */
	private boolean colisaoToken(NativeSql queConteudoToken, Token token) throws Exception {
		ResultSet rsConteudoTok = null;
		try {
			queConteudoToken.setNamedParameter("CODTOK", token.codTok);
			rsConteudoTok = queConteudoToken.executeQuery();
			if (rsConteudoTok.next() && (!token.token.equalsIgnoreCase(rsConteudoTok.getString(1)))) {
				System.out.println("Iniciando recuperação do codTok " + token.codTok
						+ " devido colisão entre tokens (novo/existente): " + token.token + " / "
						+ rsConteudoTok.getString(1));
				return true;
			}
			return false;
		} finally {
			JdbcUtils.closeResultSet(rsConteudoTok);
		}
	}

	/**
	 * Reads the CLOB in one read call into an array sized by its length. A read that returns more
	 * than zero characters but fewer than that length raises a PersistenceError.
	 */
	private char[] getClobToChar(java.sql.Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int) clob.length()];
			int charsReaden = reader.read(charArray);
			if ((charsReaden > 0) && (charsReaden != (int) clob.length())) {
				throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03368",
						new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden
								+ ").")); // $NON-NLS-1$
			}
			result = charArray;
		}
		return result;
	}

	/**
	 * Records the name, type and table of each result column in order, using JDBC's 1-based
	 * indexes, so onTime can choose how to read each column.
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
	 * Holds one token's text, its code and the highest relevance seen for each product in the
	 * block.
	 */
	private static class Token {
		BigDecimal codTok;
		String token;
		Map<BigDecimal, BigDecimal> relevanciaPorProduto = new HashMap<BigDecimal, BigDecimal>();

		Token() {
		}

		public void setRelevancia(BigDecimal codProd, BigDecimal relevancia) {
			this.relevanciaPorProduto.put(codProd, relevancia);
		}

		public BigDecimal getRelevancia(BigDecimal codProd) {
			return this.relevanciaPorProduto.get(codProd);
		}

		/**
		 * Equality is by code only, compared with compareTo so that 500 and 500.0 count as equal;
		 * the text is ignored.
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
			if (this.codTok == null) {
				if (other.codTok != null) {
					return false;
				}
			} else if (this.codTok.compareTo(other.codTok) != 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Reads the distinct queued product codes and wraps the result set in a BlockNavigator, which
	 * returns them in collections of up to blockSize, each value taken from CODPROD.
	 */
	private BlockNavigator getBlockNavigator(JdbcWrapper jdbc, int blockSize) throws Exception {
		NativeSql nativeSql = null;
		try {
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT DISTINCT CODPROD FROM TGFATTKVR");
			ResultSet rs = nativeSql.executeQuery();
			return new BlockNavigator(rs, blockSize, new BlockNavigator.BlockBuilder() {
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
	 * Binds the codes to P0, P1 and so on in iteration order. A shorter block is padded with its
	 * first code: 3 codes with size 500 fill P0 to P2 and repeat the first code in P3 to P499,
	 * which leaves the IN result unchanged. A short block must not be empty.
	 */
	private void preparedQuery(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
		int param = 0;
		for (BigDecimal nuNota : produtos) {
			query.setNamedParameter("P" + (param++), nuNota);
		}
		if (produtos.size() < blockSize) {
			BigDecimal nuNota = produtos.iterator().next();
			while (param < blockSize) {
				query.setNamedParameter("P" + (param++), nuNota);
			}
		}
	}

	/**
	 * Only when both TSITOKPVR and TGFATTKVR are empty does this copy every TGFPRO product into
	 * the queue, stamped with dbDate().
	 */
	private void verificaTokensVazio(JdbcWrapper jdbc) throws Exception {
		BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TSITOKPVR", null));
		if (count.compareTo(BigDecimal.ZERO) == 0) {
			count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFATTKVR", null));
			if (count.compareTo(BigDecimal.ZERO) == 0) {
				NativeSql incAtualTok = null;
				try {
					incAtualTok = new NativeSql(jdbc);
					incAtualTok.appendSql(" INSERT INTO TGFATTKVR (CODPROD, DHALTER) ");
					incAtualTok.appendSql("	SELECT CODPROD, dbDate() FROM TGFPRO ");

					incAtualTok.executeUpdate();
				} finally {
					NativeSql.releaseResources(incAtualTok);
				}
			}
		}
	}

	public static Timestamp getUltimaExecucao() {
		return ultimaExecucao;
	}

	public static void setUltimaExecucao(Timestamp ultimaExecucaoValue) {
		ultimaExecucao = ultimaExecucaoValue;
	}

	public static boolean isExecutando() {
		return executando;
	}

	public static void setExecutando(boolean executandoValue) {
		executando = executandoValue;
	}

}
