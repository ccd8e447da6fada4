/*
 * Creates a purchase quotation ("cotação") from a confirmed sales or requisition document so that
 * its pending items can be bought. `incluirSolicitacao` checks the document header and reads the
 * pending item quantities through `getItensSolicitacao`. It creates the quotation header the first
 * time an item qualifies, then adds one quotation item per qualifying row, each with a
 * DIFERENCIADOR from `getProximoDiferenciador` so that repeated product/control/location rows
 * don't collide. The header's NUMCOTACAO is saved back only when at least one item was created.
 * `incluirSolicitacaoAssincrona` queues the same work to run later in its own session and
 * transaction.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class SolicitacaoCompraHelper
{
  /**
   * Returns as soon as the task is queued, so the caller gets no quotation number; any failure
   * inside the task is wrapped in an IllegalStateException, registered under an error code and
   * thrown in the background thread, not to the caller.
   */
  public static void incluirSolicitacaoAssincrona(final BigDecimal nuNota, final BigDecimal codUsuLogado, final boolean confirmando, final boolean validarEstoque) throws Exception
  {
    AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SolicitacaoCompraHelper.incluirSolicitacaoAssincrona", false, false);
    t.setTaskBody(new Runnable()
    {
      public void run()
      {
        JapeSession.SessionHandle hnd = null;
        try
        {
          hnd = JapeSession.open();
          // The background session gets zero as its logged user; the requester is still recorded
          // in the quotation through codUsuLogado.
          JapeSessionContext.putProperty("usuario_logado", BigDecimal.ZERO);
          hnd.execWithTX(new JapeSession.TXBlock()
          {
            public void doWithTx() throws Exception
            {
              // A null buyer means the buyer comes from the document header, from the buyer check
              // below, or falls back to zero.
              SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, null, confirmando, validarEstoque);
            }
          });
        }
        catch (Exception e)
        {
          throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05721", new IllegalStateException(e));
        }
        finally
        {
          JapeSession.close(hnd);
        }
      }
    });
    AsyncAction.addTask(t);
  }
  
  /**
   * Same as the full overload with no buyer given.
   */
  public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, boolean confirmando, boolean validarEstoque) throws Exception
  {
    return incluirSolicitacao(nuNota, codUsuLogado, null, confirmando, validarEstoque);
  }
  
  /**
   * Returns the new NUMCOTACAO; returns null when it has to stop to ask for a buyer, or when
   * confirming and no item qualified.
   */
  public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, BigDecimal codComprador, boolean confirmando, boolean validarEstoque)
    throws Exception
  {
    JdbcWrapper jdbc = null;
    try
    {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
      DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
      // Only TIPMOV values P, V, Q or J pass; any other letter is found nowhere in the string and
      // the method stops here.
      if ("P-V-Q-J".indexOf(cabVO.asString("TIPMOV")) == -1) {
        throw (SolicitacaoCompraException)SKError.registry(TSLevel.ERROR, "CORE_E03222", new SolicitacaoCompraException("O sistema está preparado para gerar solicitação de compra apenas para os seguintes movimentos:\n\n - Pedido de venda\n - Nota de venda\n - Pedido de requisição\n - Requisição"));
      }
      // A nonzero NUMCOTACAO means the document already points to a quotation, so a second one is
      // refused.
      if (cabVO.asInt("NUMCOTACAO") != 0) {
        throw (SolicitacaoCompraException)SKError.registry(TSLevel.ERROR, "CORE_E03223", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois já existe cotação para este documento."));
      }
      if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
        throw (SolicitacaoCompraException)SKError.registry(TSLevel.ERROR, "CORE_E03224", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois o documento ainda não foi confirmado."));
      }
      boolean usaRespCotacao = ((Boolean)MGECoreParameter.getParameter("com.usa.responsavel.cotacao")).booleanValue();
      boolean agrupaProdutosRepetidos = ((Boolean)MGECoreParameter.getParameter("mge.cotacao.agrupa.produtos.repetidos")).booleanValue();
      boolean usaNumeroOs = ((Boolean)MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao")).booleanValue();
      // A buyer set on the header overrides the codComprador argument.
      if (cabVO.asBigDecimal("CODUSUCOMPRADOR") != null) {
        codComprador = cabVO.asBigDecimal("CODUSUCOMPRADOR");
      }
      // When the parameter requires a responsible buyer and there is none, batch confirmation (a
      // summary present in the session) gets a warning line. Otherwise a client event is raised
      // that carries nuNota, confirmando and validarEstoque. In both cases nothing is created and
      // null is returned.
      if ((usaRespCotacao) && (codComprador == null))
      {
        ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote)JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
        if (resumo != null)
        {
          resumo.addMensagem(nuNota, new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, "A solicitação de compra não foi gerada porque o documento não possui um comprador definido."));
          return null;
        }
        Element clientCtx = new Element("ctx");
        XMLUtils.addAttributeElement(clientCtx, "nuNota", nuNota);
        XMLUtils.addAttributeElement(clientCtx, "confirmando", String.valueOf(confirmando));
        XMLUtils.addAttributeElement(clientCtx, "validarEstoque", String.valueOf(validarEstoque));
        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.compra.SolicitacaoComprador", clientCtx);
        return null;
      }
      // Without that parameter, a missing buyer is stored as zero.
      if (codComprador == null) {
        codComprador = BigDecimal.ZERO;
      }
      // confirmando is passed as consideraSolCompra, so during confirmation only item lines marked
      // SOLCOMPRA = 'S' are read.
      Collection<ItemSolicitacao> itensComSolCompra = getItensSolicitacao(jdbc, cabVO.asBigDecimal("NUNOTA"), agrupaProdutosRepetidos, usaNumeroOs, confirmando);
      if (itensComSolCompra.isEmpty()) {
        throw (SolicitacaoCompraException)SKError.registry(TSLevel.ERROR, "CORE_E03225", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois não foram encontrados itens nesse documento com solicitação de compra."));
      }
      BigDecimal numCotacao = null;
      // The header is only filled in memory here; it is persisted below, when the first item
      // qualifies.
      DynamicVO cotacaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoCotacao");
      cotacaoVO.setProperty("CODUSUREQ", codUsuLogado);
      cotacaoVO.setProperty("DHINIC", new Timestamp(TimeUtils.getToday()));
      cotacaoVO.setProperty("DTALTER", TimeUtils.getNow());
      cotacaoVO.setProperty("CODUSURESP", codComprador);
      cotacaoVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
      cotacaoVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
      cotacaoVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
      cotacaoVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
      cotacaoVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA"));
      cotacaoVO.setProperty("NUMNOTAORIG", cabVO.asBigDecimal("NUMNOTA"));
      cotacaoVO.setProperty("OBSERVACAO", cabVO.asString("OBSERVACAO"));
      cotacaoVO.setProperty("PESOPRECO", BigDecimal.ONE);
      boolean gerouCotacao = false;
      // Stock is checked only when validarEstoque is set and the document is not being confirmed.
      // For example, with validarEstoque=true and confirmando=false, items with enough stock are
      // skipped.
      boolean validarEstoqueConfirmacao = (validarEstoque) && (!confirmando);
      boolean cabecalhoCotacaoCriado = false;
      NativeSql queExisteItem = null;
      try
      {
        queExisteItem = new NativeSql(jdbc);
        // Statements are reused because this query runs once for each item and each DIFERENCIADOR
        // it tries.
        queExisteItem.setReuseStatements(true);
        // Matches the quotation's header-level rows, the ones with partner zero or CABECALHO 'S',
        // which is how the items below are created.
        queExisteItem.appendSql(" SELECT 1 FROM TGFITC WHERE (CODPARC = 0 OR CABECALHO = 'S') ");
        queExisteItem.appendSql(" AND NUMCOTACAO = :NUMCOTACAO");
        queExisteItem.appendSql(" AND CODPROD = :CODPROD ");
        queExisteItem.appendSql(" AND CONTROLE = :CONTROLE ");
        queExisteItem.appendSql(" AND CODLOCAL = :CODLOCAL ");
        queExisteItem.appendSql(" AND DIFERENCIADOR = :DIFERENCIADOR ");
        for (ItemSolicitacao item : itensComSolCompra)
        {
          boolean temSolCompra = true;
          // When confirming, the product must allow a purchase request on itself or on its group.
          // A PERMCOMPPROD of 'N' excludes it either way.
          if (confirmando)
          {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { item.codProd });
            if (("S".equals(produtoVO.asString("SOLCOMPRA"))) || ("S".equals(produtoVO.asString("GrupoProduto.SOLCOMPRA")))) {
              temSolCompra = true;
            } else {
              temSolCompra = false;
            }
            if ("N".equals(produtoVO.asString("PERMCOMPPROD"))) {
              temSolCompra = false;
            }
          }
          if (temSolCompra)
          {
            DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(item.codProd, item.codVol, item.controle);
            // When an alternative volume exists for the product, volume and control, the pending
            // quantity is converted through it.
            BigDecimal qtdCotada = volAltVO != null ? UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(item.qtdCotada, volAltVO) : item.qtdCotada;
            BigDecimal diferenciador = BigDecimal.ZERO;
            // Before the header exists there are no item rows to clash with, so DIFERENCIADOR 0 is
            // used without querying.
            if (cabecalhoCotacaoCriado)
            {
              queExisteItem.setNamedParameter("NUMCOTACAO", numCotacao);
              queExisteItem.setNamedParameter("CODPROD", item.codProd);
              queExisteItem.setNamedParameter("CONTROLE", item.controle);
              queExisteItem.setNamedParameter("CODLOCAL", item.codLocal);
              
              diferenciador = getProximoDiferenciador(queExisteItem, 0);
            }
            DynamicVO itemCotacaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemCotacao");
            itemCotacaoVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
            itemCotacaoVO.setProperty("CODPARC", BigDecimal.ZERO);
            itemCotacaoVO.setProperty("CODPROD", item.codProd);
            itemCotacaoVO.setProperty("CODLOCAL", item.codLocal);
            itemCotacaoVO.setProperty("CONTROLE", item.controle);
            itemCotacaoVO.setProperty("CODVOL", item.codVol);
            itemCotacaoVO.setProperty("CABECALHO", "S");
            itemCotacaoVO.setProperty("DIFERENCIADOR", diferenciador);
            itemCotacaoVO.setProperty("QTDCOTADA", qtdCotada);
            itemCotacaoVO.setProperty("OBS", item.observacao);
            itemCotacaoVO.setProperty("NUMEROOS", item.numOs);
            itemCotacaoVO.setProperty("DTLIMITE", item.dtEntrega);
            itemCotacaoVO.setProperty("DHENTREGA", item.dtEntrega);
            itemCotacaoVO.setProperty("STATUSPRODCOT", "O");
            // Rows with nothing pending are skipped. For example, QTDNEG 10, QTDENTREGUE 10 and
            // QTDCONFERIDA 0 give 0.
            if (itemCotacaoVO.asDouble("QTDCOTADA") > 0.0D)
            {
              ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"), itemCotacaoVO.asBigDecimal("CODLOCAL"), itemCotacaoVO.asBigDecimal("CODPROD"), itemCotacaoVO.asString("CONTROLE"), null);
              
              // For example, stock 3 against a quoted quantity of 5 gives true.
              boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < itemCotacaoVO.asDouble("QTDCOTADA");
              // The item is created when stock validation is off, or when stock is short.
              if ((!validarEstoqueConfirmacao) || (produtoSemEstoque))
              {
                if (!cabecalhoCotacaoCriado)
                {
                  EntityDAO cotacaoDAO = dwfEntityFacade.getDAOInstance("CabecalhoCotacao");
                  // The quotation number comes from the key generator under a transaction lock.
                  // The header is created only once, and its number is reused for every later
                  // item.
                  TgfNumKeyGen keyGen = new TgfNumKeyGen("CabecalhoCotacao", "TGFCOT", "NUMCOTACAO");
                  keyGen.setUseTxLock(true);
                  numCotacao = (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(cotacaoDAO, jdbc, null));
                  
                  cotacaoVO.setProperty("NUMCOTACAO", numCotacao);
                  dwfEntityFacade.createEntity("CabecalhoCotacao", (EntityVO)cotacaoVO);
                  // The document header is changed only in memory here; it is written at the end,
                  // and only if at least one item was created.
                  cabVO.setProperty("NUMCOTACAO", numCotacao);
                  cabecalhoCotacaoCriado = true;
                }
                itemCotacaoVO.setProperty("NUMCOTACAO", numCotacao);
                dwfEntityFacade.createEntity("ItemCotacao", (EntityVO)itemCotacaoVO);
                gerouCotacao = true;
              }
            }
          }
        }
      }
      finally
      {
        NativeSql.releaseResources(queExisteItem);
      }
      // If no item qualified, the header was never created either. When confirming, the message is
      // left in the session and null is returned; otherwise the message is thrown as an error.
      if (!gerouCotacao)
      {
        String msg = "Não será gerada solicitação de compra, pois os produtos originais já foram todos entregues ou cortados.";
        if (confirmando)
        {
          JapeSession.putProperty("resumo.incluir.solicitacao.compra", msg);
          numCotacao = null;
        }
        else
        {
          throw (SolicitacaoCompraException)SKError.registry(TSLevel.ERROR, "CORE_E03226", new SolicitacaoCompraException(msg));
        }
      }
      else
      {
        cabEntity.setValueObject((EntityVO)cabVO);
      }
      return numCotacao;
    }
    finally
    {
      // The JDBC session taken from the facade is closed on every exit path.
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Tries dif, then dif+1, and so on, recursing until the existence query finds no row. For
   * example, if rows with 0 and 1 exist, it returns 2. The recursion depth equals the number of
   * values already taken.
   */
  private static BigDecimal getProximoDiferenciador(NativeSql queryExists, int dif)
    throws Exception
  {
    queryExists.setNamedParameter("DIFERENCIADOR", new BigDecimal(dif));
    ResultSet rs = queryExists.executeQuery();
    if (rs.next())
    {
      rs.close();
      dif++;
      return getProximoDiferenciador(queryExists, dif);
    }
    rs.close();
    return new BigDecimal(dif);
  }
  
  /**
   * Reads the document's pending quantity (negotiated minus delivered minus checked) per item
   * line, or per distinct key set when grouping.
   */
  private static Collection<ItemSolicitacao> getItensSolicitacao(JdbcWrapper jdbc, BigDecimal nuNota, boolean agrupaProdutosRepetidos, boolean usaNumeroOs, boolean consideraSolCompra)
    throws Exception
  {
    // Dialect 1 is treated as SQL Server. There OBSERVACAO is cast to VARCHAR(8000) in both the
    // SELECT and the GROUP BY, so that the two expressions match.
    boolean isSqlServer = jdbc.getDialect() == 1;
    NativeSql query = new NativeSql(jdbc);
    query.appendSql(" SELECT ");
    query.appendSql(" \t\tCODPROD, ");
    query.appendSql(" \t\tCODLOCALORIG, ");
    query.appendSql(" \t\tCONTROLE, ");
    query.appendSql(" \t\tCODVOL, ");
    if (isSqlServer) {
      query.appendSql(" \t\tCAST(OBSERVACAO AS VARCHAR(8000)) AS OBSERVACAO, ");
    } else {
      query.appendSql(" \t\tOBSERVACAO, ");
    }
    query.appendSql(" \t\tDTINICIO, ");
    if (usaNumeroOs) {
      query.appendSql(" \tNUMEROOS, ");
    }
    // When grouping, lines with the same product, location, control, volume, note and date are
    // summed. For example, pending 5 and 3 become one item of 8.
    if (agrupaProdutosRepetidos) {
      query.appendSql(" \tSUM(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");
    } else {
      query.appendSql(" \t(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");
    }
    query.appendSql(" FROM ");
    query.appendSql(" \t\tTGFITE ");
    query.appendSql(" WHERE ");
    query.appendSql(" \t\tNUNOTA = :NUNOTA");
    if (consideraSolCompra) {
      query.appendSql(" AND SOLCOMPRA = 'S' ");
    }
    if (agrupaProdutosRepetidos)
    {
      query.appendSql(" GROUP BY");
      query.appendSql(" \t\tCODPROD, ");
      query.appendSql(" \t\tCODLOCALORIG, ");
      query.appendSql(" \t\tCONTROLE, ");
      query.appendSql(" \t\tCODVOL, ");
      if (isSqlServer) {
        query.appendSql(" \t\tCAST(OBSERVACAO AS VARCHAR(8000)), ");
      } else {
        query.appendSql(" \t\tOBSERVACAO, ");
      }
      query.appendSql(" \t\tDTINICIO ");
      // NUMEROOS joins the grouping only when it is also selected.
      if (usaNumeroOs) {
        query.appendSql(", NUMEROOS ");
      }
    }
    ArrayList<ItemSolicitacao> itens = new ArrayList<>();
    query.setNamedParameter("NUNOTA", nuNota);
    ResultSet rs = query.executeQuery();
    while (rs.next())
    {
      ItemSolicitacao item = new ItemSolicitacao();
      item.codProd = rs.getBigDecimal("CODPROD");
      item.codLocal = rs.getBigDecimal("CODLOCALORIG");
      item.controle = rs.getString("CONTROLE");
      item.codVol = rs.getString("CODVOL");
      item.qtdCotada = rs.getBigDecimal("QTD");
      item.observacao = rs.getString("OBSERVACAO");
      item.dtEntrega = rs.getTimestamp("DTINICIO");
      // numOs stays null unless the work-order parameter is on.
      if (usaNumeroOs) {
        item.numOs = rs.getBigDecimal("NUMEROOS");
      }
      itens.add(item);
    }
    rs.close();
    return itens;
  }
  
  /**
   * One row of the item query, holding the values that are copied into a quotation item.
   */
  private static class ItemSolicitacao
  {
    private BigDecimal codProd;
    private BigDecimal codLocal;
    private String controle;
    private String codVol;
    private String observacao;
    private BigDecimal numOs;
    private Timestamp dtEntrega;
    private BigDecimal qtdCotada;
  }
}
