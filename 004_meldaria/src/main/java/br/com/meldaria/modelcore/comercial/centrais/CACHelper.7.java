package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Element;

public class CACHelper {

    public void validarTabelaDePrecoEmMoeda(EntityFacade dwfEntityFacade, BigDecimal nuNota, DynamicVO topVO, BigDecimal codProd, BigDecimal nutab) throws Exception {
        // Checks only apply when the TOP uses USARPRECOCUSTO "P", and both the note and a price
        // table are given.
        if ("P".equals(topVO.asString("USARPRECOCUSTO"))) {
            if (nuNota != null) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                if (nutab != null) {
                    DynamicVO tabelaPrecoVO;
                    try {
                        tabelaPrecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[]{nutab});
                    } catch (FinderException e) {
                        // An unknown price table ends the check without error.
                        return;
                    }
                    DynamicVO nomeTabelasPrecoVO = tabelaPrecoVO.asDymamicVO("NomeTabelasPreco");
                    DynamicVO moeCabVO = cabVO.asDymamicVO("Moeda");
                    DynamicVO moeNtaVO = nomeTabelasPrecoVO.asDymamicVO("Moeda");
                    String mensagem = "";
                    if (moeNtaVO == null) {
                        mensagem = "Configuração incoerente: Moeda não encontrada.\nVerifique se a moeda " + nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA") + " está configurada na tela Valores de Moeda.";
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04178", new Exception(mensagem));
                    }
                    // For a currency operation, the table's currency must be non-zero and equal to
                    // the header's. An absent CODMOEDA counts as 0 on both sides.
                    if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                        if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) == 0) {
                            mensagem = new StringBuilder().append("Configurações incoerentes:\nA TOP ").append(topVO.asBigDecimal("CODTIPOPER")).append(" possui a marcação 'Operação em Moeda'").append(" mas fora encontrada a moeda ").append(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")).append(" - ").append(moeNtaVO.asString("NOMEMOEDA")).append(" na tabela de preço ").append(nomeTabelasPrecoVO.asBigDecimal("CODTAB")).append(" - ").append(nomeTabelasPrecoVO.asString("NOMETAB")).append(". É necessário informar uma moeda diferente da moeda 0 na tabela de preço mencionada ou a TOP não deve ser ").append(" uma operação em moeda.").toString();
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04179", new Exception(StringUtils.htmlScape(mensagem)));
                        }
                        if (cabVO.asBigDecimalOrZero("CODMOEDA").compareTo(nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
                            mensagem = new StringBuilder().append("Configurações incoerentes:\nEncontrado um valor unitário para o item especificado na moeda ").append(nomeTabelasPrecoVO.asBigDecimal("CODMOEDA")).append(" - ").append(moeNtaVO.asString("NOMEMOEDA")).append(" através da tabela de preço ").append(nomeTabelasPrecoVO.asBigDecimal("CODTAB")).append(" - ").append(nomeTabelasPrecoVO.asString("NOMETAB")).append(", mas a moeda ").append(cabVO.asBigDecimal("CODMOEDA")).append(" - ").append(moeCabVO.asString("NOMEMOEDA")).append("foi encontrada neste cabeçalho. ").append("As moedas devem ser as mesmas.").toString();
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04179", new Exception(StringUtils.htmlScape(mensagem)));
                        }
                    } else if (nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
                        mensagem = "Configurações incoerentes:\nA tabela de preço " + nomeTabelasPrecoVO.asBigDecimalOrZero("CODMOEDA") + " - " + moeNtaVO.asString("NOMEMOEDA") + " possui operação em moeda, mas a TOP " + topVO.asBigDecimal("CODTIPOPER") + " não está configurada para efetuar operações em moeda. Configure a TOP corretamente ou informe a moeda 0 na tabela de preço.";
                        throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05584", new BusinessException(StringUtils.htmlScape(mensagem)));
                    }
                }
            }
        }
    }

    private void validarVinculoFinanceiro(DynamicVO newCabVO) throws Exception {
        boolean habVincPedFin = ((Boolean) MGECoreParameter.getParameter("utiliza.vinculos.pedido.no.financeiro")).booleanValue();
        // Substring test against "P-O", so TIPMOV "P" or "O" passes.
        if ("P-O".indexOf(newCabVO.asString("TipoOperacao.TIPMOV")) >= 0) {
            if (habVincPedFin) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                JdbcWrapper jdbc = null;
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    // The header is read again from the database, so the stored VLRNOTA is
                    // compared, not the value in newCabVO.
                    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{newCabVO.asBigDecimal("NUNOTA")});
                    BigDecimal vlrNota = cabVO.asBigDecimal("VLRNOTA");
                    NativeSql sqlValorVinculos = new NativeSql(jdbc);
                    sqlValorVinculos.loadSql(ItemFaturadoHelper.class, "ItemFaturadoHelper_queValorVinculados.sql");
                    sqlValorVinculos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    BigDecimal vlrVinculo = BigDecimalUtil.ZERO_VALUE;
                    ResultSet rsValorVinculo = sqlValorVinculos.executeQuery();
                    if (rsValorVinculo.next()) {
                        vlrVinculo = BigDecimalUtil.getValueOrZero(rsValorVinculo.getBigDecimal("VLRVINC"));
                    }
                    rsValorVinculo.close();
                    // Equal values are accepted; only a note value below the linked total fails.
                    // Example: VLRNOTA 100 with VLRVINC 120 raises CORE_E04180. With no row
                    // returned, the linked total is 0.
                    if (vlrNota.doubleValue() < vlrVinculo.doubleValue()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04180", new Exception("Valor do pedido não pode ser menor que o valor vinculado!"));
                    }
                } finally {
                    // Closed in finally so the JDBC session is released even when the validation
                    // throws.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

    public void inicializaProdutoItemNota(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "NUNOTA");
            String codVol = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(notaElem, "CODVOL"));
            BigDecimal codProduto = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODPROD");
            BigDecimal codProdutoPaiMP = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODPRODPAIMP");
            BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(notaElem, "CODLOCALORIG"));
            String controle = XMLUtils.getAttributeAsString(notaElem, "CONTROLE", true);
            BigDecimal codTpa = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTPA");
            BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(notaElem, "VLRUNIT");
            boolean fMP = XMLUtils.getAttributeAsBoolean(notaElem, "EHMATERIAPRIMA");
            String serieReserva = XMLUtils.getAttributeAsString(notaElem, "NRSERIERESERVA");
            BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODVEND");
            XMLUtils.getAttributeAsBigDecimal(notaElem, "NUTAB");
            BigDecimal seqNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "SEQUENCIA");
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP(codProdutoPaiMP);
            BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "CODTAB");
            // A service type, when given, replaces any CODTAB sent in the request with the one
            // configured on that type.
            if (codTpa != null) {
                DynamicVO tipoAtendimentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoAtendimento", codTpa);
                codTab = tipoAtendimentoVO.asBigDecimal("CODTAB");
            }
            CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
            params.codProd = codProduto;
            params.codVol = codVol;
            params.codLocal = codLocal;
            params.controle = controle;
            params.nuNota = nuNota;
            params.codTab = codTab;
            params.chamadoPelaTela = true;
            params.fMP = fMP;
            params.nrSerieReserva = serieReserva;
            params.codVend = codVend;
            // Zero-price validation is skipped only outside independent-kit mode, and only when
            // the raw-material rule for this note allows it.
            params.ignorarValidacaoPrecoZero = !KitIndependenteHelper.isKitIndependente() && SuporteKitHelper.isIgnorarValidacaoPrecoZeroMateriaPrima(nuNota);
            params.seqNota = seqNota;
            params.zerarDesconto = true;
            ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);
            // Only a positive requested price overrides the initialized price; null or zero keeps
            // what inicializaProduto computed.
            if ((vlrUnit != null) && (vlrUnit.doubleValue() > 0.0D)) {
                // With discount calculation on, the unit price stays at cost and the requested
                // price is expressed as a discount. Otherwise the requested price replaces the
                // computed one.
                if (pui.isCalculaDesconto()) {
                    pui.setVlrUnit(pui.getVlrCus());
                    BigDecimal vlrPercDesc = BigDecimal.ZERO;
                    // A zero or missing cost leaves the discount at 0 and avoids dividing by zero.
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0.0D) {
                        // Discount percent is cost minus the requested price, over cost, times
                        // 100, rounded to 6 places. Example: cost 50, requested 40 gives (50 - 40)
                        // / 50 * 100 = 20.000000. A requested price above cost gives a negative
                        // percent.
                        vlrPercDesc = BigDecimalUtil.getRounded(pui.getVlrCus().subtract(vlrUnit).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 6);
                    }
                    pui.setPercDesc(vlrPercDesc);
                    pui.setPercDescTGFDES(vlrPercDesc);
                } else {
                    pui.setVlrUnit(vlrUnit);
                }
            }
            pui.setProdutoAlternativo("S".equals(XMLUtils.getAttributeAsString(notaElem, "PRODUTOALTERNATIVO")) ? "S" : "N");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            cabVO.asDymamicVO("TipoOperacao");
            // Maps pui property names to the XML attribute names expected in the response.
            Map<String, String> nameExceptions = new HashMap();
            nameExceptions.put("decQtd", "Produto_DECQTD");
            nameExceptions.put("decVlr", "Produto_DECVLR");
            serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(pui, "NOTA", nameExceptions));
            serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
            // The REFERENCIA element is only added when the product is identified by reference.
            if (centralItemNota.utilizaProdutoPorReferencia()) {
                Map infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProduto);
                Element refElem = new Element("REFERENCIA");
                XMLUtils.addAttributeElement(refElem, "referencia", infoProduto.get("REFERENCIA"));
                XMLUtils.addAttributeElement(refElem, "refforn", infoProduto.get("REFFORN"));
                XMLUtils.addAttributeElement(refElem, "descricao", infoProduto.get("DESCRICAO"));
                serviceCtx.getBodyElement().addContent(refElem);
            }
        } finally {
            // Closed in finally so the Jape session opened above is released on any failure.
            JapeSession.close(hnd);
        }
    }

    /**
     * Defaults to execAndCommit = true: own transaction and lock.
     */
    public FinalWrapper confirmarNota(final BigDecimal nuNota, final BarramentoRegra bRegras) throws Exception {
        return confirmarNota(nuNota, bRegras, true);
    }

    public FinalWrapper confirmarNota(final BigDecimal nuNota, final BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
        JapeSession.SessionHandle hnd = null;
        FinalWrapper cabState = new FinalWrapper();
        try {
            hnd = JapeSession.open();
            // Stored on the session before confirmation starts, so the confirmation code can read
            // whether this is a web order.
            JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", Boolean.valueOf(isPedidoWeb()));
            ServiceContext serviceCtx = ServiceContext.getCurrent();
            setupContext(serviceCtx);
            // true runs confirmation in its own redoable transaction with the note locked. false
            // calls the helper directly, inside whatever transaction the caller already has. In
            // both cases the auxiliary documents are processed afterwards in the same session.
            if (execAndCommit) {
                cabState.setWrapperReference(confirmarNota(hnd, nuNota, bRegras));
            } else {
                cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
            }
            confirmarDocumentosAuxiliares(nuNota, bRegras, execAndCommit, hnd);
        } finally {
            JapeSession.close(hnd);
        }
        return cabState;
    }

    private PrePersistEntityState confirmarNota(final JapeSession.SessionHandle hnd, final BigDecimal nuNota, final BarramentoRegra bRegras) throws Exception {
        FinalWrapper<PrePersistEntityState> cabState = new FinalWrapper();
        // Redoable block: if the transaction is retried, the before-redo action resets the rules
        // bus first, so state left by the failed attempt is not carried into the next run. The
        // result goes through a FinalWrapper because the anonymous block can only capture final
        // references.
        hnd.execWithTX(new JapeSession.TXBlockRedoable() {
            public void doWithTx() throws Exception {
                hnd.setTxBeforeRedoAction(new Runnable() {
                    public void run() {
                        bRegras.reset();
                    }
                });
                // The lock on the note is taken inside the transaction and before confirmation, so
                // concurrent confirmations of the same NUNOTA run one after the other.
                LockTableUtils.lockNotaBD(nuNota);
                cabState.setWrapperReference(ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras));
            }
        });
        return (PrePersistEntityState) cabState.getWrapperReference();
    }

    private void confirmarDocumentosAuxiliares(BigDecimal nuNotaOrigem, final BarramentoRegra bRegras, boolean execAndCommit, JapeSession.SessionHandle hnd) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaOrigem});
        // Auxiliary documents are only handled once the origin note is confirmed ("L"). They also
        // need a conference configuration on the TOP and a conference header; without either,
        // nothing is done.
        if ("L".equals(cabOrigemVO.asString("STATUSNOTA"))) {
            DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");
            DynamicVO configuracaoConfVO = topVO.asDymamicVO("ConfiguracaoConferencia");
            if (configuracaoConfVO == null) {
                return;
            }
            DynamicVO conferenciaVO = cabOrigemVO.asDymamicVO("CabecalhoConferencia");
            if (conferenciaVO == null) {
                return;
            }
            try {
                // A zero or absent NUPEDCOMP means there is no complementary order. An order
                // already at "L" is not confirmed again, and confirmation only happens when the
                // configuration asks for it with "S".
                if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
                    DynamicVO pedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimalOrZero("NUPEDCOMP")});
                    if (!"L".equals(pedidoComplementarVO.asString("STATUSNOTA"))) {
                        if ("S".equals(configuracaoConfVO.asString("PEDCOMPLCONFIRMADO"))) {
                            // Set before each auxiliary confirmation so that processing does not
                            // overwrite the result of the note being confirmed. It is set back to
                            // "false" in the finally of the return-note step.
                            ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
                            processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is rethrown as CORE_E04181, carrying the complementary order number
                // and the original message.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04181", new Exception("Erro ao confirmar o pedido complementar " + conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") + ".\n" + e.getMessage()));
            }
            try {
                // Same rules as the complementary order, using NUNOTADEV and NOTADEVCONFIRMADA;
                // failures become CORE_E04182.
                if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
                    DynamicVO notaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimalOrZero("NUNOTADEV")});
                    if (!"L".equals(notaDevolucaoVO.asString("STATUSNOTA"))) {
                        if ("S".equals(configuracaoConfVO.asString("NOTADEVCONFIRMADA"))) {
                            ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "true");
                            processarConfirmacao(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
                        }
                    }
                }
            } catch (Exception e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04182", new Exception("Erro ao confirmar a nota de devolução " + conferenciaVO.asBigDecimalOrZero("NUNOTADEV") + ".\n" + e.getMessage()));
            } finally {
                ServiceContext.getCurrent().setAttribute("NAO_SOBRESCREVER_RESULTADO", "false");
            }
        }
    }

    /**
     * Defaults the fourth argument to true.
     */
    public void processarNotaConfirmada(final BigDecimal nuNota, final BarramentoRegra bRegras, FinalWrapper cabState) throws Exception {
        processarNotaConfirmada(nuNota, bRegras, cabState, true);
    }
}
