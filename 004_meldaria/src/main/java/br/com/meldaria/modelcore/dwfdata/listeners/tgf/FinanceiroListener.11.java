package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class FinanceiroListener extends PersistenceEventAdapter {


    /**
     * Quando o rateio estiver habilitado na sessão, rateia o valor do frete (e, se configurado,
     * a base e o valor do ICMS do frete) entre as notas informadas, por valor, peso ou M3.
     */
    private void incluirAlterarConhecimentoFrete(PersistenceEvent event)
            throws Exception {

        String efetuarRateio = (String) JapeSession.getProperty("efetuar.rateio");

        if (!"S".equals(efetuarRateio)) {
            return;
        }

        String listaNuNotas = (String) JapeSession.getProperty("lista.nunotas.frete.multiplas.notas");
        // Sharing is by value ("V") when the session does not set a mode.
        String ratearPor = (String) JapeSession.getProperty("ratear.por.frete.multiplas.notas", "V");
        boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
        DynamicVO vo = (DynamicVO) event.getVo();
        // Optional; when missing, the full new ICMS values are shared out.
        IcmsFrete objIcmsFrete = (IcmsFrete) JapeSession.getProperty("icms.frete.antes.atualizacao", null);
        if (listaNuNotas == null) {
            // The list of notas to share across is required once sharing is enabled.
            throw SKError.registry(TSLevel.ERROR, "CORE_E02446", new Exception("Erro interno: 'lista.nunotas.frete.multiplas.notas' está vazio!"));
        }

        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection<BigDecimal> colNuNotas = ListBuilder.buildNumericListFromParameter(listaNuNotas);

            CACHelper cacHelper = new CACHelper();
            Collection<CACHelper.NotasConhecimentoFrete> notas = new ArrayList<>();

            BigDecimal nufinFrete = vo.asBigDecimal("NUFIN");
            BigDecimal vlrFrete = vo.asBigDecimal("VLRDESDOB");
            BigDecimal baseIcmsFrete = vo.asBigDecimalOrZero("BASEICMS");
            BigDecimal icmsFrete = vo.asBigDecimalOrZero("VLRICMS");
            BigDecimal baseIcmsFreteOld = objIcmsFrete != null ? BigDecimalUtil.getValueOrZero(objIcmsFrete.baseIcmsFrete) : BigDecimal.ZERO;
            BigDecimal icmsFreteOld = objIcmsFrete != null ? BigDecimalUtil.getValueOrZero(objIcmsFrete.icmsFrete) : BigDecimal.ZERO;
            double baseIcmsFreteRateado = 0;
            double icmsFreteRateado = 0;
            double vlrFreteRateado = 0;
            double totFreteRateado = 0;
            double totalNota = 0;
            double totalPeso = 0;
            double totalM3 = 0;

            DynamicVO notaVO;
            // totalM3 is summed in the loop's update clause, which runs after the body, so it
            // reads the notaVO just loaded in that pass.
            for (Iterator iterator = colNuNotas.iterator(); iterator.hasNext(); totalM3 += notaVO.asBigDecimalOrZero("M3").doubleValue()) {
                BigDecimal nunota = (BigDecimal) iterator.next();
                // Each nota is loaded once here for the totals and again in the sharing loop for
                // its own share.
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                totalNota += notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue();
                totalPeso += notaVO.asBigDecimalOrZero("PESO").doubleValue();
            }

            // Sharing by weight or M3 divides by the total, so a zero total is rejected before the
            // sharing loop.
            if ("P".equals(ratearPor) && totalPeso == (double) 0.0F) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02447", new EstoqueBusinessException("Não é possível ratear o frete por peso, pois nenhuma nota selecionada possui peso informado.", "WEST000037"));
            }

            if ("M".equals(ratearPor) && totalM3 == (double) 0.0F) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02448", new EstoqueBusinessException("Não é possível ratear o frete por Mês, pois nenhuma nota selecionada possui Mês informado.", "WEST000038"));
            }

            // totFreteRateado is summed in the update clause after each body, so it ends up as the
            // sum of every rounded share.
            for (Iterator notasIterator = colNuNotas.iterator(); notasIterator.hasNext(); totFreteRateado += vlrFreteRateado) {
                BigDecimal nunota = (BigDecimal) notasIterator.next();
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                if ("V".equals(ratearPor)) {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota)), 2);
                    if (isRatICMSFretCTE) {
                        // Only the change in ICMS base since before the update is shared out, so a
                        // repeated update does not add the full amount again. For example, base
                        // 1000 with 600 already recorded shares 400.
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota), 2);
                    }
                } else if ("P".equals(ratearPor)) {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso), 2);
                    }
                } else {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() - baseIcmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() - icmsFreteOld.doubleValue()) * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3), 2);
                    }
                }

                CACHelper.NotasConhecimentoFrete nota = new CACHelper.NotasConhecimentoFrete();
                nota.nunota = nunota;
                nota.vlrfrete = BigDecimal.valueOf(vlrFreteRateado);
                if (isRatICMSFretCTE) {
                    nota.baseIcmsFrete = BigDecimal.valueOf(baseIcmsFreteRateado);
                    nota.icmsFrete = BigDecimal.valueOf(icmsFreteRateado);
                }
                notas.add(nota);
            }

            // Diferença de arredondamento do rateio fica na primeira nota.
            CACHelper.NotasConhecimentoFrete nota = notas.iterator().next();
            // Rounding each share to 2 places can leave the sum off by cents; the difference goes
            // to the first nota. For example, freight 100.00 over three notas of equal value gives
            // 33.33 each, total 99.99, so the first becomes 33.34. Only the freight value is
            // adjusted here, not the ICMS shares.
            if (totFreteRateado != vlrFrete.doubleValue()) {
                nota.vlrfrete = BigDecimal.valueOf(nota.vlrfrete.doubleValue() + BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() - totFreteRateado), 2));
            }

            // Receives the per-nota shares together with the freight NUFIN and the undivided
            // freight value.
            cacHelper.incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete);
        } finally {
            // Closes the session opened above even when the sharing throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Valida o valor da data de entrada e saída, caso esteja configurado o parâmetro <b>mge.utiliza.orcamento.dt.entrega.saida</b>
     *
     * @param financeiroVO
     * @throws Exception
     */
    private void validaDataEntradaSaida(DynamicVO financeiroVO)
            throws Exception {
        boolean usaOrcamentoDtEntDtSai = MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida");
        if (usaOrcamentoDtEntDtSai) {
            if (financeiroVO.asTimestamp("DTENTSAI") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05556", new Exception("A data de entrada e saída deve ser informada."));
            }

            // The check uses before(), so DTENTSAI equal to DTNEG is accepted. When DTNEG is null,
            // only the presence of DTENTSAI is enforced.
            if (financeiroVO.asTimestamp("DTNEG") != null && financeiroVO.asTimestamp("DTENTSAI").before(financeiroVO.asTimestamp("DTNEG"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05555", new Exception("Data de Entrada/Saída deve ser maior ou igual a data de Negociação."));
            }

        }
    }

    /**
     * Holds the freight ICMS base and value from before the update, read from the session. When
     * absent, both are treated as zero.
     */
    public class IcmsFrete {
        private BigDecimal icmsFrete;
        private BigDecimal baseIcmsFrete;

        public IcmsFrete(BigDecimal baseIcmsFrete, BigDecimal icmsFrete) {
            this.icmsFrete = icmsFrete;
            this.baseIcmsFrete = baseIcmsFrete;
        }
    }

    public interface EventoPix {
        String CANCELAMENTO = "C";
        String REVISAO = "R";

    }

    /**
     * True only when a TransacaoPIX of type 'T' exists for this NUFIN. Any error is printed and
     * yields false.
     */
    private boolean ehPixTEF(
            DynamicVO finVO
    ) {
        try {
            Collection transacaoPIXCollection = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                    new FinderWrapper("TransacaoPIX", "this.TIPOPIX = 'T' AND this.NUFIN = ?",
                            new Object[]{finVO.asBigDecimal("NUFIN")})
            );
            if (!transacaoPIXCollection.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Trata alterações em financeiros que compõem um boleto agrupado e registrado.
     *
     * @param event
     * @throws Exception
     */
    private void tratarAlteracoesBoleto(PersistenceEvent event) throws Exception {
        // Set while DTVENC is being propagated to the other financeiros of the same grouped
        // boleto.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", false)) {
            return;
        }

        DynamicVO newVO = (DynamicVO) event.getVo();
        ModifingFields mf = event.getModifingFields();

        ServiceContext scx = ServiceContext.getCurrent();
        boolean tratarAlteracao = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
        // Only financeiros with RECDESP > 0 that already carry all three boleto fields, that are
        // changing one of the listed fields, and whose client has the event registered are
        // handled.
        tratarAlteracao &= newVO.asInt("RECDESP") > 0;
        tratarAlteracao &= newVO.getProperty("NOSSONUM") != null && newVO.getProperty("CODIGOBARRA") != null && newVO.getProperty("LINHADIGITAVEL") != null;
        tratarAlteracao &= mf != null && mf.isModifingAny("DTVENC,VLRDESDOB,VLRDESC,NOSSONUM,CODIGOBARRA,LINHADIGITAVEL");

        try {
            // A failure while checking the client event counts as "not registered".
            tratarAlteracao &= scx != null && scx.clientEventIsRegistered("br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado");
        } catch (Exception ignored) {
            tratarAlteracao = false;
        }

        if (tratarAlteracao) {
            Collection<BigDecimal> financeirosBoleto = new ArrayList<>();

            // Descobre se é um financeiro com boleto agrupado.
            NativeSql queBoletoAgrupado = null;
            try {
                queBoletoAgrupado = new NativeSql(event.getJdbcWrapper());
                // Finds the other financeiros (not this NUFIN) that share this one's NOSSONUM,
                // CODIGOBARRA and LINHADIGITAVEL and whose bank account has a TGFCRAF row.
                queBoletoAgrupado.appendSql("SELECT F.NUFIN FROM TGFFIN F");
                queBoletoAgrupado.appendSql(" WHERE");
                queBoletoAgrupado.appendSql(" \tF.NUFIN <> :NUFIN");
                queBoletoAgrupado.appendSql(" \tAND F.NOSSONUM IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND F.CODIGOBARRA IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND F.LINHADIGITAVEL IS NOT NULL");
                queBoletoAgrupado.appendSql(" \tAND EXISTS (SELECT 1 FROM TGFFIN F2");
                queBoletoAgrupado.appendSql(" \t\t\t\tWHERE F2.NOSSONUM = F.NOSSONUM");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.CODIGOBARRA = F.CODIGOBARRA");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.LINHADIGITAVEL = F.LINHADIGITAVEL");
                queBoletoAgrupado.appendSql(" \t\t\t\tAND F2.NUFIN = :NUFIN)");
                queBoletoAgrupado.appendSql(" \tAND EXISTS (SELECT 1 FROM TGFCRAF R WHERE R.CODCTABCOINT = F.CODCTABCOINT)");
                queBoletoAgrupado.setNamedParameter("NUFIN", newVO.asBigDecimalOrZero("NUFIN"));

                ResultSet rs = queBoletoAgrupado.executeQuery();
                while (rs.next()) {
                    financeirosBoleto.add(rs.getBigDecimal("NUFIN"));
                }
            } finally {
                NativeSql.releaseResources(queBoletoAgrupado);
            }

            if (!financeirosBoleto.isEmpty()) {
                // "S" means the user has confirmed. No option means the user must be asked first.
                // Any other value lets the change go through with no propagation.
                String opcao = StringUtils.getEmptyAsNull(JapeSession.getPropertyAsString("br.com.meldaria.mgefin.opcao.para.alterar.boleto.agrupado.registrado"));

                if ("S".equals(opcao)) {
                    try {
                        // Updating the sibling financeiros below fires this listener again for
                        // each of them. The flag makes those calls return at the top instead of
                        // recursing, and the finally resets it so later changes in the session are
                        // still handled.
                        JapeSession.putProperty("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", true);

                        if (mf.isModifing("DTVENC")) {
                            // Propaga a data de vencimento para os demais financeiros pertencentes ao boleto agrupado.
                            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                            Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", financeirosBoleto));
                            for (PersistentLocalEntity entity : financeiros) {
                                DynamicVO vo = (DynamicVO) entity.getValueObject();
                                vo.setProperty("DTVENC", newVO.getProperty("DTVENC"));
                                entity.setValueObject((EntityVO) vo);
                            }
                        }
                    } finally {
                        JapeSession.putProperty("br.com.meldaria.mgefin.alterando.vencimento.boleto.agrupado.registrado", false);
                    }
                } else if (opcao == null) {
                    // Sends the confirmation message to the client and cancels the service. The
                    // change is only applied when the request comes back with the option set.
                    Element clientEvent = new Element("event");
                    StringBuilder sb = new StringBuilder();

                    sb.append("O financeiro de Nro. Único ").append(newVO.asBigDecimalOrZero("NUFIN"));
                    sb.append(" compõe um boleto agrupado e registrado.");
                    if (mf.isModifingAny("NOSSONUM,CODIGOBARRA,LINHADIGITAVEL")) {
                        sb.append(" O título em questão serão separado do boleto e seu valor serão gerado como abatimento.");
                    } else if (mf.isModifing("DTVENC")) {
                        sb.append(" A data de vencimento informada serão propagada para os demais financeiros.");
                    }
                    sb.append("\n\nDeseja continuar?");

                    XMLUtils.addCDATAContentElement(clientEvent, "msg", sb.toString());

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado", clientEvent);
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06831", new ServiceCanceledException("Tratamento de alteração de dados em boletos agrupados e registrados."));
                }
            }
        }
    }

    /**
     * Validação do INDRECEFDCONT informado via tipo de título
     *
     * @param financeiroVO
     * @throws Exception
     */
    private void tratarTipoTituloF525(DynamicVO financeiroVO) throws Exception {
        // The EFD fields are copied from the tipo de título only when CODTIPTIT is filled.
        // Otherwise the financeiro keeps its own values.
        if (!BigDecimalUtil.isEmpty(financeiroVO.asBigDecimal("CODTIPTIT"))) {
            Collection tiposTitulo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                    new FinderWrapper("TipoTitulo", "this.CODTIPTIT = ?",
                            new Object[]{financeiroVO.asBigDecimal("CODTIPTIT")})
            );
            // Expects the finder to return at least one TipoTitulo for the code given.
            DynamicVO tituloVO = (DynamicVO) tiposTitulo.iterator().next();

            financeiroVO.setProperty("INDRECEFDCONT", tituloVO.asString("INDRECEFDCONT"));
            financeiroVO.setProperty("INFCOMPLEFDCONT", tituloVO.asString("INFCOMPLEFDCONT"));
        }
    }

    /**
     * Logs under the sub-id of the NUNOTA, or "0" when there is none, together with the full
     * current stack trace. Failures are only printed, so logging never interrupts the caller.
     */
    private void log(DynamicVO finVO, String logInfo) {
        try {
            ProcessLoggerHelper.selectSubID(
                    "br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
                    finVO.getProperty("NUNOTA") == null ? "0" : finVO.getProperty("NUNOTA").toString()
            );
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < ste.length; i++) {
                String s = ste[i].toString();
                buf.append(s).append("\n");
            }
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", logInfo + System.lineSeparator() + buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ALTERAÇÃO DO CAMPO NUMOCORRENCIAS NÃO PODE MUDAR, APENAS LIMPAR O REMOVER FINANCEIROS OCORRENCIA RECALCULA
     * O CAMPO.
     *
     * @param newVO
     * @param oldVO
     * @throws Exception
     */
    private void validaNumOcorrencias(DynamicVO newVO, DynamicVO oldVO)
            throws Exception {

        // The field may only be cleared: any non-empty new value is rejected.
        if (!newVO.getProperty("NUMOCORRENCIAS").equals("")) {
            throw SKError.registry(TSLevel.ERROR, "", new MGEModelException("Este campo 'Nr da Ocorrências' não pode ser alterado, apenas limpo!"));
        } else {
            String novaOcorrencia = (String) oldVO.getProperty("NUMOCORRENCIAS");
            // The old value is a comma-separated list that ends with a separator. For example,
            // "10,11," becomes "10,11" and then the ocorrências "10" and "11", each released
            // below.
            String ocorrencias = novaOcorrencia.substring(0, novaOcorrencia.length() - 1);

            String[] arrayOcorrencia = ocorrencias.split(",");

            for (String nuOcorrencia : arrayOcorrencia) {
                removerFinanceirosOcorrencia(nuOcorrencia);
            }
        }
    }

    /**
     * Desvincula o financeiro das ocorrências e das análises de ocorrência da origem informada.
     *
     * @param nuOcorrencia
     * @throws MGEModelException
     */
    private void removerFinanceirosOcorrencia(String nuOcorrencia)
            throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql updateOcorrencia = null;
        NativeSql updateAnalise = null;

        try {

            // Runs in its own JapeSession. The handle and wrapper are closed in the finally block
            // even when an update fails.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            updateOcorrencia = new NativeSql(jdbc);
            updateOcorrencia.appendSql(" UPDATE TGFOCR SET NUFIN = null WHERE CODORIGEM = :nuOcorrencia ");
            updateOcorrencia.setNamedParameter("nuOcorrencia", nuOcorrencia);
            updateOcorrencia.executeUpdate();

            updateAnalise = new NativeSql(jdbc);
            // Besides unlinking the financeiro, the analysis row is marked as not generated and
            // its movement time is cleared.
            updateAnalise.appendSql(" UPDATE TGFANAOC SET FINGERADO = 'N', NUFIN = null, DHMOV = null WHERE CODORIGEM = :nuOcorrencia ");
            updateAnalise.setNamedParameter("nuOcorrencia", nuOcorrencia);
            updateAnalise.executeUpdate();

        } catch (Exception e) {

            // Any failure is rethrown as MGEModelException, matching the declared throws clause.
            MGEModelException.throwMe(e);

        } finally {

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(updateOcorrencia);
            NativeSql.releaseResources(updateAnalise);
        }
    }


}
