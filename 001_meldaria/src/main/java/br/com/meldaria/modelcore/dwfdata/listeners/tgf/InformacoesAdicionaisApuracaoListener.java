/*
 * Numbers the additional-information records of an apuration on insert. The new row's SEQUENCIA is
 * one past the highest already stored for the same company, reference date and code.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class InformacoesAdicionaisApuracaoListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO iaaVO = (DynamicVO) event.getVo();

    // Traz a proxima sequencia :
    iaaVO.setProperty("SEQUENCIA", buscaProximaSequencia(iaaVO, event.getJdbcWrapper()));

  }

  private BigDecimal buscaProximaSequencia(DynamicVO iaaVO, JdbcWrapper jdbc) throws Exception {
    NativeSql queProxSeq = new NativeSql(jdbc);

    // nullValue turns an empty group's MAX into 0, so the first row of a CODEMP/DTREF/CODIGO group
    // gets 1. With sequences 1, 2 and 5 present, the next is 6.
    queProxSeq.appendSql(" SELECT nullValue(MAX(IAA.SEQUENCIA),0) + 1 AS PROXSEQ ");
    queProxSeq.appendSql(" FROM TGFIAA IAA ");
    queProxSeq.appendSql(" WHERE IAA.CODEMP = :CODEMP ");
    queProxSeq.appendSql(" AND IAA.DTREF = :DTREF ");
    queProxSeq.appendSql(" AND IAA.CODIGO = :CODIGO ");

    queProxSeq.setNamedParameter("CODEMP", iaaVO.asBigDecimal("CODEMP"));
    queProxSeq.setNamedParameter("DTREF", iaaVO.asTimestamp("DTREF"));
    queProxSeq.setNamedParameter("CODIGO", iaaVO.asString("CODIGO"));

    ResultSet rs = null;
    try {
      rs = queProxSeq.executeQuery();
      if (rs.next()) {
        return rs.getBigDecimal("PROXSEQ");
      }
    } finally {
      // The result set and the NativeSql resources are released here even when the query fails or
      // a value has already been returned.
      JdbcUtils.closeResultSet(rs);
      NativeSql.releaseResources(queProxSeq);
    }

    // Reached only if the query returns no row, and it gives the same 1 a new group would get.
    return BigDecimal.ONE;
  }
}
