package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import javax.ejb.SessionContext;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Builds JSON rows of released note items tied to general-warehouse contracts, one object per
 * item, using the same keys in all three queries.
 */
public class ArmazensGeraisHelper {
	/**
	 * Lists pending, released items of notes with TIPMOV 'O' whose operation type has ARMTIPAPU
	 * 'C', restricted to the given contracts. The break is subtracted only when the parameter is
	 * on, tipo is "2" and the first contract's TIPQUEBRA is "T".
	 */
	public static JsonArray getComprasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB ");
				// Joining on DHALTER as well as CODTIPOPER ties each note to the operation-type
				// version it was saved with. An operation type with several versions still yields
				// one row per item, not one per version.
				sql.appendSql(" INNER JOIN TGFTOP T ON (T.CODTIPOPER = CAB.CODTIPOPER AND T.DHALTER = CAB.DHTIPOPER), ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = 'O' ");
				sql.appendSql(" 	AND CAB.PENDENTE = 'S' ");
				sql.appendSql(" 	AND T.ARMTIPAPU = 'C' ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
				// Newest movement comes first. NUNOTA breaks date ties so that items of one note
				// stay together in a stable order.
				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");
				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					if (tipOperQuebra && "2".equals(tipo)) {
						// Only the first contract in the collection decides TIPQUEBRA and supplies
						// the movement list. With the parameter on and tipo "2", the collection
						// must therefore hold at least one element.
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					// SimpleDateFormat is not thread-safe, so a fresh instance is made per call
					// and never shared. DTMOV must be non-null, because format rejects null.
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();


						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									// If several entries of the contract's movement list carry
									// this row's NUNOTA with both SALDO and QUEBRA present, the
									// last one's QUEBRA is the one kept. Entries missing SALDO or
									// QUEBRA are skipped.
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						// QTD is the still-undelivered quantity minus the break, while TOTAL below
						// is not reduced. For example, QTDNEG 100, QTDENTREGUE 40 and QUEBRA 2
						// give QTD 58, but TOTAL stays 60 × VLRUNIT.
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				// Statement resources and the result set are released even when mapping a row
				// fails, before the outer session is closed.
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			// Any failure, including one from the contract lookup or a null DTMOV, is passed to
			// throwExceptionRollingBack together with the session context.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order in
			// which they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return listTaskArray;
	}
	
	/**
	 * Same row shape as the purchase query, but TIPMOV and ARMTIPAPU come from a session property
	 * instead of fixed values.
	 */
	public static JsonArray getVendasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		String tiposVendas = JapeSession.getPropertyAsString("armazensgeraishelper.tiposVendas");
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.CONTROLE, ITE.SEQUENCIA");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB ");
				sql.appendSql(" INNER JOIN TGFTOP T ON (T.CODTIPOPER = CAB.CODTIPOPER AND T.DHALTER = CAB.DHTIPOPER), ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = :TIPMOV ");
				sql.appendSql(" 	AND CAB.PENDENTE = 'S' ");
				sql.appendSql(" 	AND T.ARMTIPAPU = :ARMTIPAPU ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");

				// A property value of exactly "T" selects TIPMOV 'V' with ARMTIPAPU 'T'. Any other
				// value, null included, selects 'P' with 'V'.
				sql.setNamedParameter("TIPMOV", "T".equals(tiposVendas)?"V":"P");
				sql.setNamedParameter("ARMTIPAPU", "T".equals(tiposVendas)?"T":"V");

				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					if (tipOperQuebra && "2".equals(tipo)) {
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();


						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null
											&& ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return listTaskArray;
	}

	/**
	 * Lists released items with undelivered quantity for the given contracts. Unlike the other two
	 * methods, this one opens no JapeSession of its own.
	 */
	public static JsonArray getPedidoSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB, ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = '2' ");
				// Instead of the PENDENTE flag, only items with a positive quantity left to
				// deliver are listed. No operation-type filter applies here.
				sql.appendSql(" 	AND (ITE.QTDNEG - ITE.QTDENTREGUE) > 0 ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");

				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");

				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");

				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					// Here the break lookup depends only on the parameter and the contract's
					// TIPQUEBRA, not on tipo.
					if (tipOperQuebra) {
						// The first contract in the collection decides TIPQUEBRA, so with the
						// parameter on the collection must not be empty.
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();
						// Reset on every row so that a break found for one note is never
						// subtracted from another note's quantity.
						BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;

						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return listTaskArray;
	}

}
