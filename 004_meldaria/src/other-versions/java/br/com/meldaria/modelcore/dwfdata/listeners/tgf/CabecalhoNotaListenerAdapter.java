/*
 * Enriches note headers for read-only display and limits which headers a user may find.
 * afterResult walks a result collection on one JDBC session. It fills in default document
 * statuses, liberation flags, the compensation value, the conference status and the printed-order
 * flag. Two liberation queries are built once per call and reused for every row. beforeFind
 * appends the logged user's note/order visibility rule to the finder's WHERE clause.
 * beforeLoadRecord computes only the compensation value and the pending-liberation flag, and only
 * when they are still unset. setValorCompensacao is shared by both paths and needs a TipoOperacao
 * the VO can resolve.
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
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CabecalhoNotaListenerAdapter extends CRUDServiceListenerAdapter {
  
  @SuppressWarnings("rawtypes")
  @Override
  public void afterResult(Collection result) throws Exception {
    JdbcWrapper jdbc = null;

    try {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      // Both statements are built once, before the loop; only the NUNOTA parameter changes for
      // each row.
      NativeSql sqlLibLim = getSqlLiberacaoLimite(jdbc);
      NativeSql sqlLibNota = getSqlLiberacaoNota(jdbc);
      Collection<DynamicVO> cabVOCollection = result;
      CompensacaoDevolucaoHelper.ValorCompensacaoExecutor vlrCompensacaoExec = new CompensacaoDevolucaoHelper.ValorCompensacaoExecutor(jdbc);

      for (DynamicVO cabVO : cabVOCollection) {
        // Enabled before any setProperty below so the computed fields can be stored on the VO.
        cabVO.setAceptTransientProperties(true);
        BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");
        sqlLibLim.setNamedParameter("NUNOTA", numeroNota);
        ResultSet rsLiberacao = sqlLibLim.executeQuery();
        String statusNfe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
        final String nfe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFE"));
        
        // STATUSNFE is filled only when empty, copying the operation type's NFE flag when it is
        // "T" or "M"; any other flag value leaves it empty.
        if (statusNfe == null) {
          if ("T".equals(nfe)) {
            cabVO.setProperty("STATUSNFE", "T");
          } else if ("M".equals(nfe)) {
            cabVO.setProperty("STATUSNFE", "M");
          }
        }
        
        if (ComercialUtils.ehCTE(cabVO) && StringUtils.isEmpty(cabVO.asString("SITUACAOCTE"))) {
          cabVO.setProperty("SITUACAOCTE", "N");
        }
        final String cte = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CTE"));
        // An operation type with no CTE flag or flag "M" marks an empty STATUSCTE as "M"; other
        // flags leave it as it is.
        if ((StringUtils.isEmpty(cte) || "M".equals(cte)) && StringUtils.isEmpty(cabVO.asString("STATUSCTE"))) {
  			cabVO.setProperty("STATUSCTE", "M");
  		}
        
        final String nfcom = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFCOM"));
        // When STATUSNFCOM is empty, the NFCOM flag decides: empty or "M" gives "M", "T" gives
        // "T", anything else leaves it empty.
        if (StringUtils.isEmpty(cabVO.asString("STATUSNFCOM"))) {
			if (StringUtils.isEmpty(nfcom) || "M".equals(nfcom)) {
				cabVO.setProperty("STATUSNFCOM", "M");
			} else if ("T".equals(nfcom)){
				cabVO.setProperty("STATUSNFCOM", "T");
			}
		}
   
        // "S" as soon as the liberation query returns at least one row, else "N".
        cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");
        sqlLibNota.setNamedParameter("NUNOTA", numeroNota);
        ResultSet rsetLibNota = sqlLibNota.executeQuery();

        // No row means NUNOTA is absent from TGFCAB, and TIPLIBERACAO is then left unset.
        if (rsetLibNota.next()) {
        	cabVO.setProperty("TIPLIBERACAO", rsetLibNota.getString("TIPLIBERACAO"));
        }

        setValorCompensacao(vlrCompensacaoExec, cabVO);
        cabVO.setProperty("STATUSCONFERENCIA", ConferenciaHelper.getStatusConferencia(cabVO));
        cabVO.setProperty("PEDIDOIMPRESSO", CACHelper.getPedidoImpresso(cabVO.asBigDecimal("NUNOTA"), jdbc));
        rsLiberacao.close();
        rsetLibNota.close();
      }
    
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  private void setValorCompensacao(CompensacaoDevolucaoHelper.ValorCompensacaoExecutor vlrCompensacaoExec, DynamicVO cabVO) throws Exception {
    // The display property defaults to true. The value is computed only for movement types that
    // getAvisarCompensacao flags.
    boolean isShowVlrCompensacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.consulta.produto.vlrcompensacao.visivel", true);
    if (isShowVlrCompensacao && CompensacaoDevolucaoHelper.getAvisarCompensacao(cabVO.asString("TIPMOV"))) {
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      // A header whose TOP reference resolves to no row cannot be compensated, so the whole load
      // fails with CORE_E01319 naming NUNOTA, CODTIPOPER and DHTIPOPER.
      if (topVO == null) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01319", new Exception(String.format("A nota NUNOTA %s está cadastrada utilizando uma TOP (CODTIPOPER=%s DHTIPOPER=%s) que não existe no banco de dados, corrija essa nota para que seja possível utilizar o Portal.",
            new Object[] { cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") })));
      }

      // The TOP's ATUALFIN setting is passed so the executor can tell how the operation affects
      // finance.
      cabVO.setProperty("VLRCOMPENSACAO", vlrCompensacaoExec.getValorCompensacao(cabVO, topVO.asInt("ATUALFIN")));
    }
  }

  /**
   * Builds a one-row query that classifies the note's liberations from TSILIB rows for TGFCAB or
   * TGFITE keyed by NUNOTA. The CASE branches are tested in order: no rows gives "S", any reproved
   * row gives "R", any row with no DHLIB or VLRATUAL above VLRLIBERADO gives "P", and otherwise
   * "A". Because of that order, a note with one reproved and one pending row gets "R".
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
    sql.appendSql("\t\t\t   \t\t(LIB.DHLIB IS NULL OR LIB.VLRATUAL > LIB.VLRLIBERADO))> 0 THEN 'P' ");
    sql.appendSql("\t\t\t\tELSE 'A' ");
    sql.appendSql(" \tEND AS TIPLIBERACAO "); 
    sql.appendSql(" \tFROM TGFCAB CAB WHERE CAB.NUNOTA = :NUNOTA "); 
    sql.setReuseStatements(true);
    return sql;
  }

  /**
   * Matches any TSILIB row for the NUCHAVE that is unreleased, reproved or exceeds its released
   * value. Unlike the TIPLIBERACAO query, it does not restrict TABELA.
   */
  private NativeSql getSqlLiberacaoLimite(JdbcWrapper jdbc) {
    NativeSql sqlLibLim = new NativeSql(jdbc);
    sqlLibLim.appendSql("SELECT 1 FROM TSILIB WHERE NUCHAVE = :NUNOTA AND (DHLIB IS NULL OR REPROVADO = 'S' OR VLRATUAL > VLRLIBERADO)");
    sqlLibLim.setReuseStatements(true);
    return sqlLibLim;
  }

  @Override
  public void beforeFind(FinderWrapper finder) throws Exception {

	  JapeSession.SessionHandle hnd = null;
	  try{
		  hnd = JapeSession.open();
		  StringBuffer sql = new StringBuffer();

		  String where = finder.getWhere();
		  BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		  // A null rule leaves the finder untouched. Otherwise the rule is ANDed after any
		  // existing WHERE, or becomes the whole WHERE when there was none.
		  String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "this");

		  if(filtroCab != null){
			  if (where != null) {
				  sql.append(where).append(" AND ");
			  }

			  sql.append(filtroCab);
			  finder.setWhere(sql.toString());
		  }
	  }finally{
		  JapeSession.close(hnd);
	  }
  }

  @Override
  public void beforeLoadRecord(final DynamicVO cabVO) throws Exception
  {
    JdbcWrapper jdbc = null;

    try {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      // Each value is computed only when still unset, so values already present on the VO are not
      // recomputed here.
      if (cabVO.asBigDecimal("VLRCOMPENSACAO") == null) {
        this.setValorCompensacao(new CompensacaoDevolucaoHelper.ValorCompensacaoExecutor(jdbc), cabVO);
      }

      if (cabVO.getProperty("LIBPENDENTE") == null) {
        NativeSql sqlLibLim = this.getSqlLiberacaoLimite(jdbc);
        sqlLibLim.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rsLiberacao = sqlLibLim.executeQuery();
        cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");
      }
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
