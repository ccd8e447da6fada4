/*
 * Builds a purchase-request quotation (a CabecalhoCotacao header plus ItemCotacao rows) from a
 * confirmed sales or requisition document, and writes the new quotation number back onto the
 * document header. incluirSolicitacaoAssincrona queues a task that opens its own session and
 * transaction and then calls the five-argument incluirSolicitacao; the four-argument overload
 * calls the same method with a null buyer. The main method checks the header and resolves the
 * buyer, then reads the pending items through getItensSolicitacao. For each item it filters the
 * product, converts the quantity and checks stock. The header is created only on the first item
 * that qualifies, and getProximoDiferenciador keeps repeated product rows distinct.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Holds only static methods and keeps no state between calls; each call works on the JDBC wrapper
 * it obtains itself.
 */
public class SolicitacaoCompraHelper {


    /**
     * Returns as soon as the task is queued, so the caller gets no quotation number and sees no
     * failure. Errors surface only inside the task. The buyer is always passed as null, so it
     * comes from the document header or the buyer parameter.
     */
    public static void incluirSolicitacaoAssincrona(final BigDecimal nuNota, final BigDecimal codUsuLogado, final boolean confirmando, final boolean validarEstoque) throws Exception {
        // executa a inclusão da solicitação em uma tarefa assíncrona, com sessão e transação próprias
        AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SolicitacaoCompraHelper.incluirSolicitacaoAssincrona", false, false);
        t.setTaskBody(new Runnable() {
            public void run() {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    // The queued task stores ZERO as usuario_logado in the context of its new
                    // session before running the inclusion.
                    JapeSessionContext.putProperty("usuario_logado", BigDecimal.ZERO);

                    // The whole inclusion, from the header checks to the header update, runs
                    // inside this one transaction block of the task's session.
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, null, confirmando, validarEstoque);
                        }
                    });
                } catch (Exception e) {
                    // Any failure is wrapped, registered under an error code and rethrown from the
                    // task body.
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05721", new IllegalStateException(e));
                } finally {
                    // The session is closed on both success and failure, so a failed task does not
                    // leave an open handle.
                    JapeSession.close(hnd);
                }
            }
        });
        AsyncAction.addTask(t);
    }

    /**
     * @param nuNota        Nro único da nota a partir da qual a solicitação será gerada.
     * @param codUsuLogado  Código do usuário logado que está executando esta ação.
     * @param confirmando   ==true se a ação estiver sendo executada dentro da ação de confirmar;
     *                      ==false caso contrário
     * @param validarEstoque se true valida com controle de estoque pois nao estamos confirmando
     * @return Número da cotação gerada ou null caso não tenha sido gerado.
     * @throws SolicitacaoCompraException Quando o documento não permite a geração da solicitação de compra
     */
    public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, boolean confirmando, boolean validarEstoque) throws Exception {
        // With a null buyer, the buyer is taken from the header's CODUSUCOMPRADOR when present,
        // and otherwise depends on the com.usa.responsavel.cotacao parameter.
        return incluirSolicitacao(nuNota, codUsuLogado, null, confirmando, validarEstoque);
    }

    /**
     * @param nuNota        Nro único da nota a partir da qual a solicitação será gerada.
     * @param codUsuLogado  Código do usuário logado que está executando esta ação.
     * @param codComprador  Código do comprador a ser incluido na solicitação. Se vier nulo, fica EXATAMENTE igual à sobrecarga acima, com esse mesmo parâmetro indo nulo.
     * @param confirmando   ==true se a ação estiver sendo executada dentro da ação de confirmar;
     *                      ==false caso contrário
     * @param validarEstoque se true valida com controle de estoque pois nao estamos confirmando
     * @return Número da cotação gerada ou null caso não tenha sido gerado.
     * @throws SolicitacaoCompraException Quando o documento não permite a geração da solicitação de compra
     */
    public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, BigDecimal codComprador, boolean confirmando, boolean validarEstoque) throws Exception {
        // Starts as null so that the finally block can call closeSession even when the facade
        // lookup fails first.
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
            DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

            final String tiposPermitidos = "P-V-Q-J";

            // TIPMOV is looked up as a substring of the allowed list; for example "V" is found at
            // index 2, while a type absent from the list gives -1 and is rejected.
            if (tiposPermitidos.indexOf(cabVO.asString("TIPMOV")) == -1) {
                throw (SolicitacaoCompraException) SKError.registry(TSLevel.ERROR, "CORE_E03222", new SolicitacaoCompraException("O sistema está preparado para gerar solicitação de compra apenas para os seguintes movimentos:\n\n" + " - Pedido de venda\n" + " - Nota de venda\n" + " - Pedido de requisição\n" + " - Requisição"));
            }

            // A non-zero NUMCOTACAO means the document is already linked to a quotation, so a
            // second quotation is refused.
            if (cabVO.asInt("NUMCOTACAO") != 0) {
                throw (SolicitacaoCompraException) SKError.registry(TSLevel.ERROR, "CORE_E03223", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois já existe cotação para este documento."));
            }

            // Only documents with STATUSNOTA "L" pass; any other value, including null, is
            // rejected.
            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                throw (SolicitacaoCompraException) SKError.registry(TSLevel.ERROR, "CORE_E03224", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois o documento ainda não foi confirmado."));
            }

            boolean usaRespCotacao = ((Boolean) MGECoreParameter.getParameter("com.usa.responsavel.cotacao")).booleanValue();
            boolean agrupaProdutosRepetidos = ((Boolean) MGECoreParameter.getParameter("mge.cotacao.agrupa.produtos.repetidos")).booleanValue();
            boolean usaNumeroOs = ((Boolean) MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao")).booleanValue();

            // A buyer stored on the header takes precedence over the codComprador argument.
            if (cabVO.asBigDecimal("CODUSUCOMPRADOR") != null) {
                codComprador = cabVO.asBigDecimal("CODUSUCOMPRADOR");
            }
            // When the responsible-buyer parameter is on and no buyer is known, nothing is created
            // and null is returned. During a batch confirmation, a warning is added to the batch
            // summary found in the session. Otherwise, a client event carrying nuNota, confirmando
            // and validarEstoque is sent, so the client side can ask for a buyer.
            if (usaRespCotacao && codComprador == null) {
                ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
                if (resumo != null) {
                    String msgBody = "A solicitação de compra não foi gerada porque o documento não possui um comprador definido.";
                    resumo.addMensagem(nuNota, new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, msgBody));
                    return null;
                }
                Element clientCtx = new Element("ctx");
                XMLUtils.addAttributeElement(clientCtx, "nuNota", nuNota);
                XMLUtils.addAttributeElement(clientCtx, "confirmando", String.valueOf(confirmando));
                XMLUtils.addAttributeElement(clientCtx, "validarEstoque", String.valueOf(validarEstoque));

                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.compra.SolicitacaoComprador", clientCtx);
                return null;
            }
            // When the parameter is off and no buyer is known, the quotation is stored with
            // responsible user zero.
            if (codComprador == null) {
                codComprador = BigDecimal.ZERO;
            }

            // confirmando is passed as consideraSolCompra, so during confirmation only item rows
            // flagged SOLCOMPRA = 'S' are read.
            Collection<ItemSolicitacao> itensComSolCompra = getItensSolicitacao(jdbc, cabVO.asBigDecimal("NUNOTA"), agrupaProdutosRepetidos, usaNumeroOs, confirmando);

            if (itensComSolCompra.isEmpty()) {
                throw (SolicitacaoCompraException) SKError.registry(TSLevel.ERROR, "CORE_E03225", new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois não foram encontrados itens nesse documento com solicitação de compra."));
            }

            BigDecimal numCotacao = null;
            // The header value object is filled here but is persisted only later, once an item
            // actually qualifies.
            DynamicVO cotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoCotacao");

            cotacaoVO.setProperty("CODUSUREQ", codUsuLogado); // Usuário Requisitante
            cotacaoVO.setProperty("DHINIC", new Timestamp(TimeUtils.getToday())); // Data Início
            cotacaoVO.setProperty("DTALTER", TimeUtils.getNow());
            cotacaoVO.setProperty("CODUSURESP", codComprador); // Usuário Responsável
            cotacaoVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT")); // Natureza
            cotacaoVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS")); // Centro de Custo
            cotacaoVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ")); // Projeto
            cotacaoVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP")); // Empresa
            cotacaoVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA")); // Documento Orig.
            cotacaoVO.setProperty("NUMNOTAORIG", cabVO.asBigDecimal("NUMNOTA"));
            cotacaoVO.setProperty("OBSERVACAO", cabVO.asString("OBSERVACAO"));
            cotacaoVO.setProperty("PESOPRECO", BigDecimal.ONE);

            // The existence query treats rows with partner zero or with CABECALHO 'S' as
            // header-level rows. Items created below use exactly those values.
            final int PARCEIRO_ZERO = 0;
            boolean gerouCotacao = false;

            // Stock is enforced only outside confirmation. For example, validarEstoque=true with
            // confirmando=false gives true, and then only items whose stock is below the quoted
            // quantity are created.
            boolean validarEstoqueConfirmacao = validarEstoque && !confirmando;
            boolean cabecalhoCotacaoCriado = false;
            NativeSql queExisteItem = null;
            try {
                queExisteItem = new NativeSql(jdbc);
                // The same prepared statement is reused for every differentiator probe. Only
                // NUMCOTACAO, CODPROD, CONTROLE and CODLOCAL are set here; DIFERENCIADOR is set in
                // getProximoDiferenciador.
                queExisteItem.setReuseStatements(true);
                queExisteItem.appendSql(" SELECT 1 FROM TGFITC WHERE (CODPARC = " + PARCEIRO_ZERO + " OR CABECALHO = 'S') ");
                queExisteItem.appendSql(" AND NUMCOTACAO = :NUMCOTACAO");
                queExisteItem.appendSql(" AND CODPROD = :CODPROD ");
                queExisteItem.appendSql(" AND CONTROLE = :CONTROLE ");
                queExisteItem.appendSql(" AND CODLOCAL = :CODLOCAL ");
                queExisteItem.appendSql(" AND DIFERENCIADOR = :DIFERENCIADOR ");

                for (ItemSolicitacao item : itensComSolCompra) {
                    boolean temSolCompra = true;
                    // During confirmation, a product qualifies when it or its product group has
                    // SOLCOMPRA "S", unless its PERMCOMPPROD is "N". Outside confirmation, every
                    // item read qualifies.
                    if (confirmando) {
                        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{item.codProd});

                        if (("S".equals(produtoVO.asString("SOLCOMPRA")) || "S".equals(produtoVO.asString("GrupoProduto.SOLCOMPRA")))) {
                            temSolCompra = true;
                        } else {
                            temSolCompra = false;
                        }
                        if ("N".equals(produtoVO.asString("PERMCOMPPROD"))) {
                            temSolCompra = false;
                        }
                    }
                    if (temSolCompra) {
                        // When the item's unit is an alternative volume of the product, the
                        // outstanding quantity is converted with that volume and rounded to
                        // getDecimaisVOA decimals. Otherwise the raw quantity is used.
                        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(item.codProd, item.codVol, item.controle);

                        BigDecimal qtdCotada = item.qtdCotada;
                        if (volAltVO != null) {
                            qtdCotada = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(item.qtdCotada, volAltVO);
                            qtdCotada = BigDecimalUtil.getRounded(qtdCotada, UnidadeProdutoUtils.getDecimaisVOA());
                        }

                        BigDecimal diferenciador = BigDecimal.ZERO;
                        // Before the header exists, no item rows exist either, so the first item
                        // created always gets differentiator zero. Later items that share product,
                        // control and location get the first free value: a second identical
                        // product receives 1.
                        if (cabecalhoCotacaoCriado) {
                            queExisteItem.setNamedParameter("NUMCOTACAO", numCotacao);
                            queExisteItem.setNamedParameter("CODPROD", item.codProd);
                            queExisteItem.setNamedParameter("CONTROLE", item.controle);
                            queExisteItem.setNamedParameter("CODLOCAL", item.codLocal);

                            diferenciador = getProximoDiferenciador(queExisteItem, 0);
                        }

                        DynamicVO itemCotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemCotacao");
                        itemCotacaoVO.setProperty("CODTIPVENDA", BigDecimal.ZERO); // Tipo Negociação
                        itemCotacaoVO.setProperty("CODPARC", BigDecimal.ZERO); // Parceiro         
                        itemCotacaoVO.setProperty("CODPROD", item.codProd); // Produto
                        itemCotacaoVO.setProperty("CODLOCAL", item.codLocal); // Almoxarifado
                        itemCotacaoVO.setProperty("CONTROLE", item.controle);        
                        itemCotacaoVO.setProperty("CODVOL", item.codVol); // Volume
                        itemCotacaoVO.setProperty("CABECALHO", "S");
                        itemCotacaoVO.setProperty("DIFERENCIADOR", diferenciador); // Diferenciador
                        itemCotacaoVO.setProperty("QTDCOTADA", qtdCotada); // Quantidade
                        itemCotacaoVO.setProperty("OBS", item.observacao);  // Observações
                        itemCotacaoVO.setProperty("NUMEROOS", item.numOs);  // Numero OS
                        
                        itemCotacaoVO.setProperty("DTLIMITE", item.dtEntrega);  // Data Limite
                        itemCotacaoVO.setProperty("DHENTREGA", item.dtEntrega); // Data Entrega
                        itemCotacaoVO.setProperty("STATUSPRODCOT", "O");

                        // Items with zero or negative outstanding quantity are skipped entirely.
                        if (itemCotacaoVO.asDouble("QTDCOTADA") > 0) {
                            ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"), itemCotacaoVO.asBigDecimal("CODLOCAL"), itemCotacaoVO.asBigDecimal("CODPROD"), itemCotacaoVO.asString("CONTROLE"), null);
                            // Stock is compared with the converted quantity; for example, stock 5
                            // against quantity 8 marks the product as lacking stock.
                            boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < itemCotacaoVO.asDouble("QTDCOTADA");

                            // With validation off, every positive item is created. With validation
                            // on, only items lacking stock are created.
                            if (!validarEstoqueConfirmacao || produtoSemEstoque) {

                                // The header is created on the first qualifying item, so no empty
                                // quotation is ever stored. Its number comes from the TGFCOT key
                                // generator with a transaction lock. It is then copied into the
                                // in-memory document header, which is saved at the end.
                                if (!cabecalhoCotacaoCriado) {
                                    EntityDAO cotacaoDAO = dwfEntityFacade.getDAOInstance("CabecalhoCotacao");
                                    TgfNumKeyGen keyGen = new TgfNumKeyGen("CabecalhoCotacao", "TGFCOT", "NUMCOTACAO");
                                    keyGen.setUseTxLock(true);
                                    numCotacao = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(cotacaoDAO, jdbc, null));
                                    cotacaoVO.setProperty("NUMCOTACAO", numCotacao);

                                    dwfEntityFacade.createEntity("CabecalhoCotacao", (EntityVO) cotacaoVO);
                                    cabVO.setProperty("NUMCOTACAO", numCotacao);
                                    cabecalhoCotacaoCriado = true;
                                }

                                itemCotacaoVO.setProperty("NUMCOTACAO", numCotacao);

                                dwfEntityFacade.createEntity("ItemCotacao", (EntityVO) itemCotacaoVO);
                                gerouCotacao = true;
                            }
                        }
                    }
                }
            } finally {
                NativeSql.releaseResources(queExisteItem);
            }
            // When no item was created, the empty-result message is thrown outside confirmation.
            // During confirmation it is stored in the session under
            // resumo.incluir.solicitacao.compra, and null is returned instead.
            if (!gerouCotacao) {
                String msg = "Não será gerada solicitação de compra, pois os produtos originais já foram todos entregues ou cortados.";
                if (!confirmando) {
                    throw (SolicitacaoCompraException) SKError.registry(TSLevel.ERROR, "CORE_E03226", new SolicitacaoCompraException(msg));
                } else {
                    JapeSession.putProperty("resumo.incluir.solicitacao.compra", msg);
                    numCotacao = null;
                }
            } else {
                // Persists the NUMCOTACAO set earlier, which links the document to the new
                // quotation. A later call on the same document is then refused by the check above.
                cabEntity.setValueObject((EntityVO) cabVO);
            }

            return numCotacao;
        } finally {
            // The JDBC session is closed on every path, including the early null returns and the
            // thrown validation errors.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Probes differentiators from dif upward, running the query once per value until no row
     * matches. For example, with rows already at 0 and 1 it returns 2. The recursion depth equals
     * the number of values already taken.
     */
    private static BigDecimal getProximoDiferenciador(NativeSql queryExists, int dif) throws Exception {
        queryExists.setNamedParameter("DIFERENCIADOR", new BigDecimal(dif));
        ResultSet rs = queryExists.executeQuery();
        if (rs.next()) {
            rs.close();
            return getProximoDiferenciador(queryExists, dif + 1);
        } else {
            rs.close();
            return new BigDecimal(dif);
        }
    }

    /**
     * Reads the document's item rows with their outstanding quantity QTDNEG - QTDENTREGUE -
     * QTDCONFERIDA; for example, 10 - 3 - 2 gives 5. With grouping on, rows that share every
     * grouped column are summed into one item.
     */
    private static Collection<ItemSolicitacao> getItensSolicitacao(JdbcWrapper jdbc, BigDecimal nuNota, boolean agrupaProdutosRepetidos, boolean usaNumeroOs, boolean consideraSolCompra) throws Exception {
        // dialeto 1 = SQL Server
        boolean isSqlServer = jdbc.getDialect() == 1;
        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql(" 		CODPROD, ");
        query.appendSql(" 		CODLOCALORIG, ");
        query.appendSql(" 		CONTROLE, ");
        query.appendSql(" 		CODVOL, ");
        // The cast is repeated in GROUP BY below, because grouping must use the same expression as
        // the select list.
        if (isSqlServer) {
            query.appendSql(" 		CAST(OBSERVACAO AS VARCHAR(8000)) AS OBSERVACAO, ");
        } else {
            query.appendSql(" 		OBSERVACAO, ");
        }
        query.appendSql(" 		DTINICIO, ");
        // NUMEROOS is added to the select list, the grouping and the row read only when
        // usaNumeroOs is set; these three places must stay in step.
        if (usaNumeroOs) {
            query.appendSql(" 	NUMEROOS, ");
        }
        if (agrupaProdutosRepetidos) {
            query.appendSql(" 	SUM(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");
        } else {
            query.appendSql(" 	(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");
        }
        query.appendSql(" FROM ");
        query.appendSql(" 		TGFITE ");
        query.appendSql(" WHERE ");
        query.appendSql(" 		NUNOTA = :NUNOTA");

        // This filter is applied only when the caller is confirming.
        if (consideraSolCompra) {
            query.appendSql(" AND SOLCOMPRA = 'S' ");
        }

        if (agrupaProdutosRepetidos) {
            query.appendSql(" GROUP BY");
            query.appendSql(" 		CODPROD, ");
            query.appendSql(" 		CODLOCALORIG, ");
            query.appendSql(" 		CONTROLE, ");
            query.appendSql(" 		CODVOL, ");
            if (isSqlServer) {
                query.appendSql(" 		CAST(OBSERVACAO AS VARCHAR(8000)), ");
            } else {
                query.appendSql(" 		OBSERVACAO, ");
            }
            query.appendSql(" 		DTINICIO ");
            if (usaNumeroOs) {
                query.appendSql(", NUMEROOS ");
            }
        }

        ArrayList<ItemSolicitacao> itens = new ArrayList<ItemSolicitacao>();
        query.setNamedParameter("NUNOTA", nuNota);
        ResultSet rs = query.executeQuery();
        while (rs.next()) {
            ItemSolicitacao item = new ItemSolicitacao();
            item.codProd = rs.getBigDecimal("CODPROD");
            item.codLocal = rs.getBigDecimal("CODLOCALORIG");
            item.controle = rs.getString("CONTROLE");
            item.codVol = rs.getString("CODVOL");
            item.qtdCotada = rs.getBigDecimal("QTD");
            item.observacao = rs.getString("OBSERVACAO");
            item.dtEntrega = rs.getTimestamp("DTINICIO");
            if (usaNumeroOs) {
                item.numOs = rs.getBigDecimal("NUMEROOS");
            }


            itens.add(item);
        }
        rs.close();

        return itens;
    }

    /**
     * Mutable holder for one row of the item query. Its fields are read directly by
     * incluirSolicitacao, and numOs stays null when the OS number parameter is off.
     */
    private static class ItemSolicitacao {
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
