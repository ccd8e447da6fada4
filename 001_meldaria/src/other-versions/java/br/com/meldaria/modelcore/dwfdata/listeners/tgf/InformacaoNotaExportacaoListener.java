/*
 * Validates the export information attached to a note. An insert must point at a note whose TGFCAB
 * header has TIPMOV 'V'. Both insert and update then require that a bill-of-lading number already
 * used on another note carries the same date and type as there. Failures are raised as registered
 * errors whose texts come from the class's i18n bundle.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class InformacaoNotaExportacaoListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO infNotaExpVO = (DynamicVO) event.getVo();

    // validaNotaVenda also returns false when NUNOTA is null, so an insert without a note is
    // rejected with CORE_E04700 as well.
    if (!validaNotaVenda(event.getJdbcWrapper(), infNotaExpVO)) {
      throw SKError.registry(TSLevel.ERROR, "CORE_E04700", new Exception(I18nServerSideBundle
          .getString("msgValidaNunota", InformacaoNotaExportacaoListener.class)));
    }

    validaConhecimento(event.getJdbcWrapper(), infNotaExpVO);
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO infNotaExpVO = (DynamicVO) event.getVo();
    // Updates skip the sales-note check and only re-check the bill of lading.
    validaConhecimento(event.getJdbcWrapper(), infNotaExpVO);
  }

  private void validaConhecimento(JdbcWrapper jdbc, DynamicVO notaVO) throws Exception {
    ResultSet rsetExpNota = null;
    NativeSql sqlNota = new NativeSql(jdbc);

    // Without NROCONHEC there is nothing to compare, and the method returns without querying.
    if (notaVO.asString("NROCONHEC") != null) {
      try {
        sqlNota.appendSql(
            "SELECT NRODECLARACAO, NRORE, DTCONHEC, NUNOTA, TIPOCONHEC FROM TGFEXPN EXPN WHERE EXPN.NROCONHEC = :NROCONHEC " + "AND EXPN.NUNOTA <> :NUNOTA ");
        sqlNota.setNamedParameter("NROCONHEC", notaVO.asString("NROCONHEC"));
        sqlNota.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
        rsetExpNota = sqlNota.executeQuery();
        if (rsetExpNota.next()) {
          String nroConhecimento = notaVO.asString("NROCONHEC");
          // The stored date is formatted as dd/MM/yyyy only for the error text, while the
          // comparison below uses the full timestamps.
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
          String dtConhecimento = sdf.format(rsetExpNota.getDate("DTCONHEC"));
          String registro = rsetExpNota.getString("NRORE");
          String declaracao = rsetExpNota.getString("NRODECLARACAO");
          BigDecimal nunota = rsetExpNota.getBigDecimal("NUNOTA");

          // The date is compared first, so when both date and type differ, only CORE_E04701 is
          // raised.
          if (!rsetExpNota.getTimestamp("DTCONHEC").equals(notaVO.asTimestamp("DTCONHEC"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04701",
                new Exception(I18nServerSideBundle.getString("msgValidaDataConhecimento", InformacaoNotaExportacaoListener.class, nunota,
                    nroConhecimento, dtConhecimento, registro, declaracao)));
          } else if (rsetExpNota.getLong("TIPOCONHEC") != notaVO.asLong("TIPOCONHEC")) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04702", new Exception(I18nServerSideBundle
                .getString("msgValidaTipoConhecimento", InformacaoNotaExportacaoListener.class, nunota, nroConhecimento, registro, declaracao)));
          }
        }
      } finally {
        JdbcUtils.closeResultSet(rsetExpNota);
      }
    }
  }

  private boolean validaNotaVenda(JdbcWrapper jdbc, DynamicVO notaVO) throws Exception {
    boolean isNotaVenda = false;
    ResultSet rsetCabNota = null;
    NativeSql sqlNota = new NativeSql(jdbc);

    if (notaVO.asBigDecimal("NUNOTA") != null) {
      try {
        // Any header row with TIPMOV 'V' for this NUNOTA makes the note count as a sale.
        sqlNota.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.TIPMOV = 'V' AND CAB.NUNOTA = :EXPNUNOTA ");
        sqlNota.setNamedParameter("EXPNUNOTA", notaVO.asBigDecimal("NUNOTA"));
        rsetCabNota = sqlNota.executeQuery();
        if (rsetCabNota.next()) {
          isNotaVenda = true;
        }
      } finally {
        JdbcUtils.closeResultSet(rsetCabNota);
      }
    }
    return isNotaVenda;
  }
}
