package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collection;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CentralCabecalhoNota {
    /**
     * Used for the DESCMAX / 100 percentage, with rounding to 2 decimals applied afterwards.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    /**
     * Release requests still pending after processing, filled by the discount checks.
     */
    private Collection liberacoesSolicitadas;// List<LiberacaoSolicitada>
    /**
     * Warning texts collected when paramValidaDescMaximo is 1 instead of failing.
     */
    private Collection mensagens;//List<String>

    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean paramDistribuiDescontoConfNota;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramUsaLiberacaoLimites;
    private int paramAliqDesc;
    private int paramValidaDescMaximo;
    private boolean paramValidaDescontoMaximoTipoNegociacao;

    private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx) throws Exception {

        // The substitute check uses the values held before the reload below. Cancelling a
        // substitute note is blocked unless an NFS-e substitution is being validated or the note
        // is itself being substituted.
        BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");

        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
        boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse",Boolean.FALSE);
        boolean notaSendoCanceladaNormalmente = !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaSendoSubstituida", Boolean.FALSE);
        String prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";

        if (!validandoSubstituicaoNfse && ehNotaSubstituta && notaSendoCanceladaNormalmente)
            throw new Exception(prefixoSubstituta +"A nota "+cabVO.asBigDecimal("NUNOTA")+" é uma nota substituta e não pode ser cancelada.");

        //A nota é sempre recarregada do banco antes das validações.
        try {
            // Replaces cabVO, so every later check and every caller sees the stored row, not the
            // edited one. A missing row means it was changed or deleted concurrently.
            cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[]{cabVO.asBigDecimal("NUNOTA")});
        } catch (FinderException e) {
            throw new IllegalStateException( "Nota " + cabVO.asBigDecimal("NUNOTA") + " não encontrada, alguém alterou enquanto você digitava." );
        }

        if (ehNotaPreVenda(cabVO))
            throw new IllegalStateException( "Por determinação da SEFAZ é vedado o cancelamento da nota " + cabVO.asBigDecimal("NUNOTA") + ", pois ela é uma Pré-Venda");


        // Remittance packages skip the confirmed-status and non-zero-number rules.
        boolean ehPacoteRemessa = ehPacoteRemessa(cabVO);

        if (!ehPacoteRemessa) {
            if (!"L".equals(cabVO.asString("STATUSNOTA")))
                throw new IllegalStateException("Não pode cancelar, não foi confirmada ainda.");

            if (cabVO.asInt("NUMNOTA") == 0)
                throw new IllegalStateException("Não pode cancelar com a numeração igual a ZERO.");
        }
        if ("E".equals(cabVO.asString("TIPMOV")))
            validaOcorrenciaEstoqueWMS();

        Collection financeirosRenegociados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NURENEG is not NULL", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        if (!financeirosRenegociados.isEmpty())
            throw new Exception(( prefixoSubstituta + "O Financeiro foi renegociado. A nota não pode ser cancelada."));

        // Only settled records that are not provisions block cancellation. Open or provisional
        // entries do not.
        Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinder( new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL AND this.PROVISAO <> 'S'", new Object[]{cabVO.asBigDecimal("NUNOTA")}) );

        if (financeiros != null && !financeiros.isEmpty()) throw new Exception(prefixoSubstituta + "Financeiro baixado, nota não pode ser cancelada.");

        Collection movsCaixa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentacaoCaixa", "this.NROUNICO = ? AND this.ORIGEM = ?", new Object[]{cabVO.asBigDecimal("NUNOTA"), "E",}));
        boolean temMovimentoCaixa = movsCaixa != null && !movsCaixa.isEmpty();

        // Cash movements originating from this note block everyone except a stock manager.
        if ( !ComercialUtils.isGerenteEstoque(cancelCtx.codUsuLogado) && temMovimentoCaixa)
            throw new Exception( "A nota " + cabVO.asBigDecimal("NUNOTA") + " possui movimentações de caixa. Pode ser excluída somente pelo gerente." );

        RestricaoTopUtil.validarRestricaoExcecao(cabVO, cancelCtx.codUsuLogado);

        // The reason is cut to the MOTCANCEL column size only when the operation type's
        // ATUALLIVFIS is "E".
        if ("E".equals(topVO.asString("ATUALLIVFIS"))) {
            EntityDAO daoNotaCanc = dwfEntityFacade.getDAOInstance("NotaCancelada");
            EntityPropertyDescriptor motCancelField = (EntityPropertyDescriptor)daoNotaCanc.getSQLProvider().getAllFieldsByName().get("MOTCANCEL");
            cancelCtx.motivoCancelamento = StringUtils.left(cancelCtx.motivoCancelamento, motCancelField.getColumnMetadata().getColumnSize());
        }

        if (ComercialUtils.ehNFE(cabVO)) {
            ServicosNFeHelper2.validarCancelamentoNFE(cancelCtx);
        } else if (ComercialUtils.ehCTE(cabVO)) {
            ServicosCTeHelper.validarCancelamentoNFE(cancelCtx);
        }
    }

    /**
     * Cancellation stops while the note has WMS stock occurrences. The client receives an event
     * carrying NUNOTA, and DevolucaoCompraWMSException is thrown, unless the session property
     * "confirmacao.cancelar.nota.devolucao.WMS" is true.
     */
    private void validaOcorrenciaEstoqueWMS() throws Exception {

        JdbcWrapper jdbc = null;

        try {

            jdbc = dwfEntityFacade.getJdbcWrapper();

            if (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
                Element notaDevolucaoWMS = new Element("notaDevolucaoWMS");
                notaDevolucaoWMS.addContent(new Element("NUNOTA").addContent(cabVO.asBigDecimal("NUNOTA").toString()));
                boolean podeCancelarNotaDevolucaoWMS = JapeSession.getPropertyAsBoolean("confirmacao.cancelar.nota.devolucao.WMS", false);
                if (!podeCancelarNotaDevolucaoWMS) {
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.modelcore.comercial.cancela.nota.devolucao.wms", notaDevolucaoWMS);

                    throw new DevolucaoCompraWMSException();
                }
            }

        } finally {

            // Runs even when the exception above is thrown.
            JdbcWrapper.closeSession(jdbc);

        }
    }

    @SuppressWarnings("unused")
    private void barraCancelamentoSeVinculadaMDFe(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

        NativeSql queMDFeAprovado = new NativeSql(jdbc);
        queMDFeAprovado.appendSql("SELECT 1 FROM TGFNMDFE WHERE NUNOTA = :NUNOTA");
        queMDFeAprovado.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;

        try {

            rset = queMDFeAprovado.executeQuery();

            if (rset.next())
                throw new Exception("Não foi possível cancelar a NF-e porque ela está vinculada a um MDF-e.");

        } finally {

            JdbcUtils.closeResultSet(rset);

        }

    }

    /**
     * Applies only to notes coming from a remittance (NUREM > 0). A TGFVAR row linking this note
     * to the remittance note blocks cancellation until the remittance note is cancelled.
     */
    private void barraCancelamentoSeOrigemRemessa( CancelamentoNotaCtx cancelCtx ) throws Exception
    {
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            if (cabVO.asInt("NUREM") > 0) { // Significa que vem de remessa

                BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                BigDecimal nuRem  = cabVO.asBigDecimal("NUREM");

                NativeSql sqlVar = new NativeSql(jdbc);
                sqlVar.appendSql("SELECT 1 FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND NUNOTA = :NUREM");
                sqlVar.setNamedParameter("NUNOTA", nuNota);
                sqlVar.setNamedParameter("NUREM", nuRem);

                ResultSet rset = null;

                try {

                    rset = sqlVar.executeQuery();

                    if (rset.next()) {

                        String msg = "Nota " + nuNota + " não pode ser cancelada,";
                        msg += "a nota de remessa " + nuRem + " deve ser cancelada primeiro!";

                        throw new IllegalArgumentException(msg);

                    }

                } finally {

                    JdbcUtils.closeResultSet(rset);

                }

            }

        } finally {

            JdbcWrapper.closeSession(jdbc);

        }

    }

    // Validar Desconto Máximo por Tipo de Negociação
    private void validarDescMaxTipoNeg(BigDecimal descDif, BigDecimal prodCurDescDistribuido, BigDecimal servCurDescDistribuido, BigDecimal descTot) throws Exception {

        JdbcWrapper jdbc = null;

        boolean removerSolicitacoes = true;

        try {
            // Runs only when the flag is on and the negotiation type has a DESCMAX of zero or
            // more. A DESCMAX of 0 still runs, and then only descDif can be allowed. When skipped,
            // the unreleased event-1 requests below are still removed.
            if (paramValidaDescontoMaximoTipoNegociacao && tpvVO.getProperty("DESCMAX") != null && tpvVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) >= 0) {

                jdbc = dwfEntityFacade.getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                sql.loadSql(this.getClass(), "queSomaITEDesc.sql");

                sql.setNamedParameter("APENASDESCPERMITIDO", paramDistribuiDescontoConfNota ? "S" : "N");
                sql.setNamedParameter("COMKIT", paramEditMPSomaApenasKit ? "S" : "N");
                String consideraPromocao = (paramValidaDescMaximo != 3) ? "S" : "N";
                sql.setNamedParameter("COMPROMOCAO", consideraPromocao);

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                // Each flag combination uncomments a different block of queSomaITEDesc.sql.
                // Without distributed discount, neither block is active.
                if (paramDistribuiDescontoConfNota) {
                    if (paramEditMPSomaApenasKit) {
                        sql.removeSQLComment("BLOCO_CHECAR_TGFVAR");
                    } else {
                        sql.removeSQLComment("BLOCO_EXCETO_MPS");
                    }
                }

                ResultSet rset = sql.executeQuery();

                BigDecimal soma = BigDecimal.ZERO;
                BigDecimal somaPreco = BigDecimal.ZERO;
                if (rset.next()) {

                    soma = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMA"));
                    somaPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAPRECO"));

                }

                // The descTot argument is ignored here and recomputed from the header, and descDif
                // is also overwritten below.
                descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
                BigDecimal curTotalNota;

                // With no SOMAPRECO, item discounts come from VLRDESCTOTITEM. With SOMAPRECO, they
                // come from SOMAPRECO - SOMA. For example, SOMAPRECO 1000, SOMA 950 and VLRDESCTOT
                // 20 give descTot 70 and a base of 1000.
                if (somaPreco.doubleValue() == 0) {

                    if (soma.doubleValue() > 0) {
                        descTot = BigDecimalUtil.getRounded(descTot.add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"), BigDecimalUtil.MATH_CTX), 2);
                        curTotalNota = BigDecimalUtil.getRounded(soma, 2).add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
                    } else {

                        // Nothing counts toward the base, so any header discount above zero is
                        // rejected outright.
                        curTotalNota = BigDecimal.ZERO;

                        if (descTot.doubleValue() > 0) // Existe desconto na nota.
                            throw new Exception("Esta nota não tem produtos que estejam fora da promoção para poder dar desconto.");
                    }
                } else {
                    curTotalNota = BigDecimalUtil.getRounded(somaPreco, 2);
                    descTot = BigDecimalUtil.getRounded(descTot.add(somaPreco.subtract(soma, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX), 2);
                }

                curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("VLRSEG")).add(cabVO.asBigDecimalOrZero("VLRDESTAQUE")).add(cabVO.asBigDecimalOrZero("VLRJURO"));

                if ("I".equals(cabVO.asString("TIPIPIEMB")))
                    curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("IPIEMB")).add(cabVO.asBigDecimalOrZero("VLREMB"));

                //Inclusão do valor do frete
                if ("S".equals(cabVO.asString("TIPFRETE"))) {
                    curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("VLRFRETE"));
                }

                // The extra allowance descDif applies only when the ICMS classification is not
                // "C", paramAliqDesc is non-zero and the CFO is out of state.
                if ("C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("NUNOTA"), topVO, parcVO))) {
                    descDif = BigDecimal.ZERO;
                } else if (paramAliqDesc == 0) {
                    descDif = BigDecimal.ZERO;
                } else if (!getImpostosHelpper().getCFOForaEstado())
                    descDif = BigDecimal.ZERO;

                BigDecimal descMax = BigDecimal.ZERO;

                // With a zero base, descMax stays 0 and descDif is not added, so any positive
                // discount exceeds it. Example: base 1000 and DESCMAX 5 give 50 + descDif.
                if (curTotalNota.doubleValue() != 0)
                    descMax = BigDecimalUtil.getRounded(curTotalNota.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)), 2).add(descDif);

                // Discount already spread onto products and services is not counted again.
                // Absolute values are used, so the sign of the passed amounts does not matter.
                if (paramDistribuiDescontoConfNota) {
                    descTot = descTot.subtract(BigDecimalUtil.getValueOrZero(prodCurDescDistribuido).abs()).subtract(BigDecimalUtil.getValueOrZero(servCurDescDistribuido).abs());
                }

                if (descTot.doubleValue() > descMax.doubleValue()) {

                    // Desconto da nota acima do desconto máximo permitido pelo tipo de negociação
                    DecimalFormat df = new DecimalFormat("#,###,##0.00");

                    StringBuffer msg = new StringBuffer();

                    msg.append("Desconto acima do permitido no tipo de negociação!!\n\n");
                    msg.append("Desconto: ").append(df.format(descTot)).append("\n");
                    msg.append("Limite permitido: ").append(df.format(descMax));

                    // 1 only warns. Without limit releases the save fails. Otherwise an event-1
                    // release request is raised, and pending ones are handed back through
                    // liberacoesSolicitadas.
                    if (paramValidaDescMaximo == 1) {

                        mensagens.add(msg.toString());

                    } else if (!paramUsaLiberacaoLimites) {

                        throw new Exception(msg.toString());

                    } else {

                        // Keeps existing requests for event 1 from being deleted by the cleanup
                        // below.
                        removerSolicitacoes = false;

                        LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 1, BigDecimal.ZERO);
                        ls.setVlrLimite(descMax);
                        ls.setVlrAtual(descTot);
                        ls.setVlrTotal(curTotalNota);
                        ls.setLiberador(BigDecimal.ZERO);
                        ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                        LiberacaoAlcadaHelper.processarLiberacao(ls);

                        if (ls.isPendente())
                            liberacoesSolicitadas.add(ls);

                    }
                }
            }

            if (removerSolicitacoes) {
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    // Validar Desconto Máximo por Fórmula
    private void validarFormulaDescMaxTipoNegociacao(BigDecimal totalProdutos, BigDecimal totalServicos, BigDecimal descTotal) throws Exception {

        boolean apagarSolicitacao = true;

        // A CODFORMDESCMAX of 0 means no formula, so any unreleased event-21 requests are removed.
        if (tpvVO.asInt("CODFORMDESCMAX") != 0) {

            BigDecimal descMax = avaliaFormulaDescontoMaximo();

            if (descTotal.compareTo(descMax) > 0) {

                // Unlike the type-level check, this one never throws. Anything other than 1 always
                // raises an event-21 release request, whatever paramUsaLiberacaoLimites says.
                if (paramValidaDescMaximo == 1) {

                    mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");

                } else {

                    apagarSolicitacao = false;

                    LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 21, BigDecimal.ZERO);

                    BigDecimal totalNota = totalProdutos.add(totalServicos);
                    // With no product or service total, the header VLRNOTA is reported as the
                    // total.
                    if (totalNota.compareTo(BigDecimal.ZERO) == 0)
                        totalNota = cabVO.asBigDecimal("VLRNOTA");

                    ls.setVlrLimite(descMax);
                    ls.setVlrAtual(descTotal);
                    ls.setVlrTotal(totalNota);
                    ls.setDescricao("");
                    ls.setLiberador(BigDecimal.ZERO);
                    ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                    LiberacaoAlcadaHelper.processarLiberacao(ls);

                    if (ls.isPendente())
                        liberacoesSolicitadas.add(ls);

                }
            }
        }

        if (apagarSolicitacao) {
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 21);
        }
    }

    /**
     * Holds the protocol number and timestamp of a cancellation; the fields have no validation.
     */
    public static class ProtocoloCancelamentoNfeAcimaTolerancia {
        String numeroProtocolo;
        Timestamp dataHoraProtocolo;

        public String getNumeroProtocolo() {
            return numeroProtocolo;
        }

        public void setNumeroProtocolo( String numeroProtocolo ) {
            this.numeroProtocolo = numeroProtocolo;
        }

        public Timestamp getDataHoraProtocolo() {
            return dataHoraProtocolo;
        }

        public void setDataHoraProtocolo( Timestamp dataHoraProtocolo ) {
            this.dataHoraProtocolo = dataHoraProtocolo;
        }
    }

}
