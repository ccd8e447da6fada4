/*
 * Fills transient fields on note headers (TGFCAB) after a query, narrows finder queries to the
 * notes the logged user may see, and sets the pending-release flag before a single record loads.
 * Each database-backed hook opens one JDBC session from the DWF facade and closes it in a finally
 * block. Queries are built once per call by the private builders with statement reuse, so each
 * record only rebinds NUNOTA. For each record, afterResult sets default NF-e/CT-e statuses, then
 * LIBPENDENTE, TIPLIBERACAO, an optional compensation value, the conference status, and optionally
 * whether the order was printed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CabecalhoNotaListenerAdapter extends CRUDServiceListenerAdapter {

	/**
	 * Quando é realizada a consulta de cabeçalhos de nota,
	 * preenche os campos transientes relativos à liberação de limites.
	 */
	@Override
	public void afterResult(Collection result) throws Exception {
		// Declared before the try so the finally block can close whatever session was obtained,
		// even if opening it failed.
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Pega uma conexão com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

  			// Both queries are built once and reused for every record; only the NUNOTA parameter
  			// changes inside the loop.
  			NativeSql sqlLibLim = getSqlLiberacaoLimite(jdbc);
  			NativeSql sqlLibNota = getSqlLiberacaoNota(jdbc);

			Collection<DynamicVO> cabVOCollection = result;
			// Built lazily on the first record, and only when print registration is enabled, so an
			// empty result or a disabled parameter never prepares it.
			NativeSql sqlVerificaPedido = null;
			boolean registraImpressaoPedido = MGECoreParameter.getParameterAsBoolean("com.registrar.impressao.pedido");
			// One executor bound to this same session serves every record in the loop.
			CompensacaoDevolucaoHelper.ValorCompensacaoExecutor vlrCompensacaoExec = new CompensacaoDevolucaoHelper.ValorCompensacaoExecutor(jdbc);

			for (DynamicVO cabVO : cabVOCollection) {
				// Must come before the setProperty calls below, because fields such as
				// LIBPENDENTE, TIPLIBERACAO and PEDIDOIMPRESSO are transient and not table
				// columns.
				cabVO.setAceptTransientProperties(true);
				BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");
				sqlLibLim.setNamedParameter("NUNOTA", numeroNota);
				ResultSet rsLiberacao = sqlLibLim.executeQuery();
				
				// Define o status padrão da NFE, baseado no valor do campo NFE da TOP.
				String statusNfe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
				String nfe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFE"));
				// The status is set only when empty: TOP value "T" gives "T", "M" gives "M", and
				// any other value leaves STATUSNFE null.
				if(statusNfe == null) {
					if("T".equals(nfe)) {
						cabVO.setProperty("STATUSNFE", "T");
					} else if("M".equals(nfe)) {
						cabVO.setProperty("STATUSNFE", "M");
					}
				}
				if (ComercialUtils.ehCTE(cabVO) && StringUtils.isEmpty(cabVO.asString("SITUACAOCTE"))) {
					cabVO.setProperty("SITUACAOCTE", "N");
				}
				
				// Define o status padrão do CTE, baseado no valor do campo CTE da TOP.
				String cte = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CTE"));
				// This applies to every header, not only CT-e ones: an empty or "M" CTE on the TOP
				// with no STATUSCTE gives "M".
				if((StringUtils.isEmpty(cte) || "M".equals(cte)) && StringUtils.isEmpty(cabVO.asString("STATUSCTE"))) {
					cabVO.setProperty("STATUSCTE", "M");
				}		
				
				// "S" when at least one release row for this note is unreleased, rejected, or has
				// a current value above the released value; only existence matters.
				cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");

    			sqlLibNota.setNamedParameter("NUNOTA", numeroNota);
	    		ResultSet rsetLibNota = sqlLibNota.executeQuery();
				// When no header matches NUNOTA there is no row, and TIPLIBERACAO stays unset.
				if (rsetLibNota.next()) {
					cabVO.setProperty("TIPLIBERACAO", rsetLibNota.getString("TIPLIBERACAO"));
				}
				
				// Read from the session on every record; it defaults to true when the property is
				// absent.
				boolean isShowVlrCompensacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.consulta.produto.vlrcompensacao.visivel", true);
				// Só envia o Valor da Compensação quando o tipo de movimento exige aviso de compensação
				if(isShowVlrCompensacao && CompensacaoDevolucaoHelper.getAvisarCompensacao(cabVO.asString("TIPMOV"))) {
					
					DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
					// The TOP's ATUALFIN is passed as an int to the shared executor; the result
					// becomes the transient VLRCOMPENSACAO.
					cabVO.setProperty("VLRCOMPENSACAO", vlrCompensacaoExec.getValorCompensacao(cabVO, topVO.asInt("ATUALFIN")));
				}
				
				cabVO.setProperty("STATUSCONFERENCIA", ConferenciaHelper.getStatusConferencia(cabVO));
				
				if (registraImpressaoPedido) {
					if(sqlVerificaPedido == null) {
						sqlVerificaPedido = getSqlVerificaPedido(jdbc);
					}
					
					String ehPedidoImpresso;
					sqlVerificaPedido.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = sqlVerificaPedido.executeQuery();
					// "S" only when the note is an order (TIPMOV 'P') and has at least one TGFACT
					// entry with the print-of-order occurrence text.
					ehPedidoImpresso = rset.next() ? "S" : "N";
					rset.close();
					cabVO.setProperty("PEDIDOIMPRESSO", ehPedidoImpresso);
				}
				
				// Result sets are closed each iteration, while the reused statements stay open
				// until the session closes.
				rsLiberacao.close();
				rsetLibNota.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private NativeSql getSqlVerificaPedido(JdbcWrapper jdbc) {
		NativeSql sqlVerificaPedido;
		sqlVerificaPedido = new NativeSql(jdbc);
		sqlVerificaPedido.appendSql(" SELECT CAB.NUNOTA");
		sqlVerificaPedido.appendSql("  FROM TGFCAB CAB ");
		sqlVerificaPedido.appendSql(" WHERE  CAB.TIPMOV = 'P'");
		sqlVerificaPedido.appendSql(" AND CAB.NUNOTA = :NUNOTA");
		sqlVerificaPedido.appendSql(" AND EXISTS (SELECT 1 FROM TGFACT ACT WHERE ACT.NUNOTA = CAB.NUNOTA AND ACT.OCORRENCIAS LIKE 'IMPRESSÃO DE PEDIDO')");
		sqlVerificaPedido.setReuseStatements(true);
		return sqlVerificaPedido;
	}

	/**
	 * CASE branches are tested in order and the first match wins: 'S' when there are no
	 * TGFCAB/TGFITE release rows, 'R' if any is rejected, 'P' if any is undated or has a previous
	 * value or percent above zero, otherwise 'A'. For example, one rejected row plus one undated
	 * row gives 'R'.
	 */
	private NativeSql getSqlLiberacaoNota(JdbcWrapper jdbc) {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" \tCASE");
		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t        \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE')) = 0 THEN 'S' ");
		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t  \t    \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE') AND ");
		sql.appendSql("\t\t\t   \t\tLIB.REPROVADO = 'S') > 0 THEN 'R' ");
		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t  \t    \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE') AND ");
		sql.appendSql("\t\t\t   \t\t(LIB.DHLIB IS NULL OR LIB.VLRANTERIOR > 0 OR LIB.PERCANTERIOR > 0))> 0 THEN 'P' ");
		sql.appendSql("\t\t\t\tELSE 'A' ");
		sql.appendSql(" \tEND AS TIPLIBERACAO ");
		sql.appendSql(" \tFROM TGFCAB CAB WHERE CAB.NUNOTA = :NUNOTA ");
		sql.setReuseStatements(true);
		return sql;
	}

	/**
	 * Unlike the release-type query, this one does not filter by TABELA. For example, a row with
	 * DHLIB set, not rejected, VLRATUAL 150 and VLRLIBERADO 100 still matches.
	 */
	private NativeSql getSqlLiberacaoLimite(JdbcWrapper jdbc) {
		NativeSql sqlLibLim = new NativeSql(jdbc);
		sqlLibLim.appendSql("SELECT 1 FROM TSILIB WHERE NUCHAVE = :NUNOTA AND (DHLIB IS NULL OR REPROVADO = 'S' OR VLRATUAL > VLRLIBERADO)"); 
		sqlLibLim.setReuseStatements(true);
		return sqlLibLim;
	}

	/**
	 * Filtra as notas e pedidos de acordo com a visibilidade
	 * configurada para o usuário
	 */
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			StringBuffer sql = new StringBuffer();
			String where = finder.getWhere();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			// A null filter means no visibility restriction, and the finder's where clause is left
			// untouched.
			String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado,"this"); //Constrói o filtro para pesquisa baseado nas configurações de visibilidade dos usuários
			if (filtroCab != null) {
				// An existing clause is kept and joined with AND: where "X" and filter "F" become
				// "X AND F"; with no where, the clause becomes just "F".
				if (where != null) {
					sql.append( where ).append( " AND " );
				}
				sql.append(filtroCab);
				finder.setWhere( sql.toString() );
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Verifica se a nota a ser carregada está com liberação pendente
	 */
	@Override
	public void beforeLoadRecord(DynamicVO cabVO) throws Exception {
		// Skips the query when the flag is already filled, for example by afterResult on a record
		// from a previous query.
		if(cabVO.getProperty("LIBPENDENTE") == null) {
			JdbcWrapper jdbc = null;
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				// Pega uma conexão com o banco de dados
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
    			NativeSql sqlLibLim = getSqlLiberacaoLimite(jdbc);
				sqlLibLim.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rsLiberacao = sqlLibLim.executeQuery();
				cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}


}
