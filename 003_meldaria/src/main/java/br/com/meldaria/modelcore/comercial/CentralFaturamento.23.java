package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class CentralFaturamento {
  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
  private JdbcWrapper jdbcWrapper;

  private boolean faturarPelaConferencia;

  /**
   * Atualiza, no cabeçalho da nota atual, as informações de peso bruto e cubagem. Estes campos são
   * definidos conforme a soma destas informações na ou nas notas de origem do armazenamento ou da
   * entrega (ocorre armazenamento —> entrega, quando existe um contrato a partir da nota de origem
   * do armazenamento).
   * 
   * @param nuNota A nota destino onde as informações serão atualizadas.
   */
  private void atualizarPesoM3(BigDecimal nuNota) throws Exception {
    ResultSet rsPedidoOrigem = null;

    try {
      NativeSql quePedidoOrigem = new NativeSql(jdbcWrapper);
      quePedidoOrigem.setReuseStatements(true);
      quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
      quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
      quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
      // DISTINCT stops an origin note linked by several TGFVAR rows from being summed more than
      // once.
      quePedidoOrigem.appendSql(
          " WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
      quePedidoOrigem.setNamedParameter("NUNOTA", nuNota);

      rsPedidoOrigem = quePedidoOrigem.executeQuery();

      // SUM without GROUP BY always returns one row. With no origin notes both sums are null, and
      // null is written into the header fields.
      if (rsPedidoOrigem.next()) {
        PersistentLocalEntity cabEntity =
            dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
                new Object[] {nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
        cabVO.setProperty("PESOBRUTO", rsPedidoOrigem.getBigDecimal("PESOBRUTO"));
        cabVO.setProperty("M3", rsPedidoOrigem.getBigDecimal("M3"));

        cabEntity.setValueObject((EntityVO) cabVO);
      }
    } finally {
      JdbcUtils.closeResultSet(rsPedidoOrigem);
    }
  }

  private void configurarFaturamentoPelaConferencia(Collection notasSelecao) throws Exception {
    // The flag must be set before the procedure call, which receives it as "S" or "N".
    faturarPelaConferencia = isFaturarPelaConferencia(notasSelecao);

    atualizarPkgEstoqueConferido();
  }

  /**
   * Retorna true quando todas as notas selecionadas para o faturamento possuem conferência e quando
   * seus TOPs tem a definição de confererir estoque nas CCOs.
   * 
   * @return boolean
   */
  private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
    boolean todosPossuemConferencia = false;

    NativeSql queFatEstConf = null;
    ResultSet rsFatEstConf = null;

    try {
      queFatEstConf = new NativeSql(jdbcWrapper);
      queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
      queFatEstConf.appendSql("FROM TGFCAB CAB ");
      // Inner joins drop notes with no current conference, or whose operation type at its recorded
      // version has no CCO marked 'S', so those notes are not counted.
      queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
      queFatEstConf
          .appendSql("INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
      queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
      queFatEstConf
          .appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
      queFatEstConf
          .appendSql("AND ${inClause}");
      String inNuMet =
          SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);

      // The IN clause is spliced in as text through the placeholder, since its length depends on
      // the selection.
      StringUtils.replaceString("${inClause}", String.format(" %s ", inNuMet),
          queFatEstConf.getSqlBuf(), false);
      rsFatEstConf = queFatEstConf.executeQuery();

      if (rsFatEstConf.next()) {
        int qtdConferido = rsFatEstConf.getInt("QTDCONFERIDO");
        int qtdNotas = notasSelecao.size();
        // An empty selection gives false because the count must be positive. A count equal to the
        // selection size means every selected note passed all the joins and the CONSIDERAESTCONF
        // filter.
        todosPossuemConferencia = ((qtdConferido > 0) && (qtdConferido == qtdNotas)) ? true : false;
      }
    } finally {
      JdbcUtils.closeResultSet(rsFatEstConf);
      NativeSql.releaseResources(queFatEstConf);
    }

    return todosPossuemConferencia;
  }

  private void atualizarPkgEstoqueConferido() throws Exception {
    CallableStatement cstm = null;

    cstm = jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
    cstm.setString(1, (faturarPelaConferencia) ? "S" : "N");
    cstm.execute();

    JdbcUtils.closeStatement(cstm);
  }

  private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO,
      BigDecimal nuNotaDestino) throws Exception {
    DynamicVO cabDestinoVO =
        (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
            new Object[] {nuNotaDestino});
    // The due date is fixed only for order-to-sale (P to V) and purchase order-to-purchase (O to
    // C) pairs; every other pair is left untouched.
    boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV"))
        && "V".equals(cabDestinoVO.asString("TIPMOV"));
    boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV"))
        && "C".equals(cabDestinoVO.asString("TIPMOV"));

    if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
      DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");

      if (tpvVO.asBoolean("VENCPREFIXPED")) {
        // Reuses one CentralFinanceiro per session
        String cacheKey = new StringBuilder(String.valueOf(getClass().getName()))
            .append(":tratarVencimentoPrefixadoNoPedido_cache@CentralFinanceiro").toString();
        // The key carries the class name so it does not clash with other session properties. The
        // cached instance lives for the whole session.
        CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
        if (centralFinanceiro == null) {
          centralFinanceiro = new CentralFinanceiro();
          JapeSession.putProperty(cacheKey, centralFinanceiro);
        }
        // This runs on every call, before fixarVencimentoConformePedido, because the cached
        // instance is reused across notes.
        centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
        centralFinanceiro.fixarVencimentoConformePedido();
      }
    }
  }
}
