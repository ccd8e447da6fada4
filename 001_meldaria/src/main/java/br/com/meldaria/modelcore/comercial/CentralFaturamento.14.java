package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFaturamento {
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;

    private int paramNatDevolucao;

    private void zerarAcrescimoDescontoPeNota(DynamicVO cabVO) {
        cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
        cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
        cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
        cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLREMB", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
        cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
        cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
        cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
    }

    /**
     * True when the sale type has no installments or any installment lacks DTFIX. That enables the
     * due-date shift.
     */
    private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (parcelasPagamentos == null || parcelasPagamentos.isEmpty()) {
            return true;
        }

        for (DynamicVO ppgVO : parcelasPagamentos) {
            if (ppgVO.getProperty("DTFIX") == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only if some installment of the sale type has BAIXA "S". No installments gives false.
     */
    private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (parcelasPagamentos == null || parcelasPagamentos.isEmpty()) {
            return false;
        }

        for (DynamicVO ppgVO : parcelasPagamentos) {
            if ("S".equals(ppgVO.asString("BAIXA"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the origin note's financial titles onto cabVO, scaled to its VLRNOTA, with fresh
     * keys, no settlement data and recalculated due dates.
     */
    private void incluiFinanceiro(String provisao, DynamicVO cabVO, Collection<?> financeiros) throws Exception {
        int dias = 0;

        boolean temDtFixEmpty = dtFixIsEmpty(cabVO);
        dtFixIsEmpty(cabVO);
        if (temDtFixEmpty) {
            dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
        }

        DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

        // These billing types never shift due dates.
        if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
            dias = 0;
        }

        // fator de correcao, quando nota nova != nota antiga
        double notaNovaDivAntiga;
        if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
            notaNovaDivAntiga = 1;
        } else {
            // Ratio that scales every copied title to the new note. Example: new 500 over old 1000
            // gives 0.5, so a 300 title (open plus paid) becomes 150.
            notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
        }

        BigDecimal total = BigDecimal.ZERO;
        BigDecimal vendor = BigDecimal.ZERO;

        Iterator<?> ite = financeiros.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
            DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
            total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
            vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
        }

        // Compared after rounding to 2 places, so float noise does not hide an exact match. Totals
        // include paid amounts, the same base the scaling uses.
        boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
        boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);
        // Reused below to sum the new titles for the last-title adjustment.
        total = BigDecimal.ZERO;
        vendor = BigDecimal.ZERO;

        Iterator<?> pesqFin = financeiros.iterator();
        PersistentLocalEntity finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
        DynamicVO finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

        // Pula os titulos ja baixados
        if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
            // Settled titles are never copied for P. Together with the break at the loop end, at
            // most the first unsettled title is copied.
            while ((finVO != null) && (finVO.asTimestamp("DHBAIXA") != null)) {
                finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
                finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;
            }

        }


        CentralFinanceiro centralFinanceiro = null;

        // Created only when a title will be copied. The loop below runs only then, so it is never
        // used while null.
        if (finEntity != null) {
            // Cria e inicializa o objeto CentralFinanceiro
            centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(cabVO, null);
        }

        while (finEntity != null) {
            finVO = (DynamicVO) finEntity.getValueObject();
            DynamicVO novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            novoFinVO = finVO.buildClone();
            // Cleared key and references make the clone persist as a new record under the NUFIN
            // generated below.
            novoFinVO.setPrimaryKey(null);
            novoFinVO.clearReferences();

            // Taken before CODPARC may be replaced by the destination partner. The GNRE check
            // needs the partner of the source title.
            BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");

            if (cfg.isFaturarDestinatario()) {
                novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
            }

            double vlrBaixado = getVlrBaixado(finVO).doubleValue();

            novoFinVO.setProperty("VLRDESDOB",
                    BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga, 2));
            novoFinVO.setProperty("VLRVENDOR",
                    BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));

            // For TIPFATSERV P, S or U with a paid amount, the scaling is undone and the paid part
            // taken back out, leaving the open balance unscaled. Example: open 70, paid 30, ratio
            // 0.5 gives (70+30)*0.5 = 50, then 50/0.5 = 100, minus 30 = 70. With nothing paid, the
            // scaled value stays.
            if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
                double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();

                if (vlrBaixado > 0) {
                    vlrDesdob = vlrDesdob / notaNovaDivAntiga;
                    vlrDesdob -= vlrBaixado;
                }
                vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);

                novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
            }

            total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
            vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

            novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);

            novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
            novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
            novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

            if (finVO.getProperty("DTVENC") != null) {

                // Written on the source title, so the shift below always has an initial due date
                // to start from.
                if (finVO.asTimestamp("DTVENCINIC") == null) {
                    finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
                }

                // Due dates move by the base-date difference only when some installment has no
                // fixed date. It also needs the parameter, a sale that is not cash, or no
                // installment settled on confirmation. Otherwise the source dates are kept.
                if (temDtFixEmpty && (MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista") || !ComercialUtils.isVendaAvista(cabVO) || !baixaNaConfirmacao(cabVO))) {
                    Calendar cal = new GregorianCalendar();

                    cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
                    cal.add(Calendar.DAY_OF_MONTH, dias);
                    Timestamp dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
                    dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, finVO.asBigDecimal("CODPARC"), false);

                    cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
                    cal.add(Calendar.DAY_OF_MONTH, dias);
                    Timestamp dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
                    dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, finVO.asBigDecimal("CODPARC"), false);

                    novoFinVO.setProperty("DTVENCINIC", dtVencInic);
                    novoFinVO.setProperty("DTVENC", dtVenc);
                } else {
                    novoFinVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENCINIC"));
                    novoFinVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
                }
            }

            novoFinVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
            novoFinVO.setProperty("DHBAIXA", null);
            novoFinVO.setProperty("VLRBAIXA", null);
            novoFinVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
            novoFinVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
            novoFinVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.YEAR, 1998);
            novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
            novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            novoFinVO.setProperty("NUBCO", null);
            novoFinVO.setProperty("NURENEG", null);
            novoFinVO.setProperty("NUDEV", null);
            novoFinVO.setProperty("NOSSONUM", null);
            novoFinVO.setProperty("RECEBCARTAO", null);

            FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
            // The key generator reads through this wrapper, so its session is opened first.
            jdbcWrapper.openSession();
            BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
            novoFinVO.setProperty("NUFIN", nuFin);
            novoFinVO.setProperty("PROVISAO", provisao);

            // An unconfirmed note with a non-provisional title gets RECDESP 0. Otherwise the GNRE
            // rule or the fatura TOP decides.
            if (!"L".equals(cabVO.asString("STATUSNOTA")) && "N".equals(novoFinVO.asString("PROVISAO"))) {
                novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
            } else {
                int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.asBigDecimal("CODEMP")});

                // A parameter of 0 turns the GNRE title rule off.
                boolean ehCodTipTitGNRE = (tipTitGNREST != 0) && (novoFinVO.asInt("CODTIPTIT") == tipTitGNREST);
                boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE") && ((cabVO.asDouble("VLRSUBST") != 0) || (cabVO.asDouble("VLRSTEXTRANOTATOT") != 0));
                boolean ehParceiroGnre = BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO)).intValue() == codParcAnterior.intValue() && codParcAnterior.intValue() != 0;

                // A GNRE ST title keeps the original partner, becomes RECDESP -1 and carries no
                // vendor amount.
                if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
                    novoFinVO.setProperty("CODPARC", codParcAnterior);
                    novoFinVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
                    novoFinVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    novoFinVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                } else {
                    novoFinVO.setProperty("RECDESP", topFaturaVO.asBigDecimal("ATUALFIN"));
                }
            }

            // A return uses the configured nature only when that parameter is nonzero.
            if (("D".equals(cabVO.asString("TIPMOV"))) && (paramNatDevolucao != 0)) { // se devolucao coloca a natureza parametrizada
                novoFinVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
            }

            novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
            novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));

            if ("D".equals(cabVO.asString("TIPMOV"))) {
                novoFinVO.setProperty("TIPMARCCHEQ", "I");
            }
            // Advanced here, before the adjustment, so a null next title marks the current one as
            // the last.
            finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
            finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

            // Ultimo titulo: ajusta a diferenca de arredondamento
            if (finVO == null) {
                // Only when the origin titles summed to the origin note does the last title absorb
                // the rounding gap. Example: old note 300 in three titles of 100, new note 100:
                // each becomes 33.33, total 99.99, so the last gets 33.34.
                if (ehFinIgualNota && (total.doubleValue() != cabVO.asDouble("VLRNOTA"))) {
                    novoFinVO.setProperty("VLRDESDOB",
                            novoFinVO.asBigDecimalOrZero("VLRDESDOB").add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
                }

                if (ehVendorIgualNota && (vendor.doubleValue() != cabVO.asDouble("VLRVENDOR"))) {
                    novoFinVO.setProperty("VLRVENDOR",
                            novoFinVO.asBigDecimalOrZero("VLRVENDOR").add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(
                                    vendor));
                }
            }

            // Without a positive currency value on the note, the value cloned from the source
            // title stays.
            if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0.0F) {
                novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
            }

            // Calcula a taxa de boleto
            centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));

            // Gera os impostos no financeiro
            centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);

            // The freshly generated NUFIN normally has no record, so the finder fails and the
            // entity is created. An existing record is overwritten instead.
            try {
                PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{novoFinVO.asBigDecimal("NUFIN")});

                novoFinEntity.setValueObject((EntityVO) novoFinVO);

            } catch (FinderException e) {
                dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
            }

            // P copies one title per call. Other types copy every remaining title.
            if (!"P".equals(topOrigemVO.asString("TIPFATSERV"))) {
                continue;
            }
            break;
        }

        // Accounts are changed only when at least one configured account is nonzero.
        if ((BigDecimalUtil.getValueOrZero(cfg.getConta1()).doubleValue() != 0.0D) || (BigDecimalUtil.getValueOrZero(cfg.getConta2()).doubleValue() != 0.0D)) {
            alterarContas(cabVO.asBigDecimal("NUNOTA"));
        }
    }

    /**
     * The batch provision is processed in finally, so it runs even when item inclusion throws.
     */
    private void incluiItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
            doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota, totalItensNota, notasSelecao);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
        }
    }

}
