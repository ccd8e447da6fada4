package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFinanceiro {

    private DynamicVO cabVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;

    private int paramCodBcoPadrao;
    private int paramContaPadraoFinanceiro;
    private Boolean paramGerarImpostosNoFinanceiro;
    private Boolean paramConsideraImpRetidoNota;
    private boolean paramReterImpostosParceiroNota;
    private int paramTipoBaseImpostoRetidoFinanceiro;
    private String paramConsiderarCrProjNatDaParcelaTipoTitulo;
    private boolean isConfirmacaoCentral;

    // Ajusta os dados do financeiroVO conforme os dados do cabeçalho e regras definidas pela empresa
    private void ajustarFinanceiroVO(DynamicVO financeiroVO, DynamicVO configuracaoTipoOperacao,
            int recDesp, String provisao, BigDecimal codUsuLogado)
            throws Exception, Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        //Grava a % de cubagem, caso exista a mesma
        if (ComercialUtils.temM2()) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = dwfFacade.getJdbcWrapper();

                NativeSql nativeSql = new NativeSql(jdbc);
                // Products without M3 count as zero, and only items with SEQUENCIA above zero
                // enter the sum.
                nativeSql.appendSql("SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) ");
                nativeSql.appendSql("FROM TGFITE ITE ");
                nativeSql.appendSql(", TGFPRO PRO ");
                nativeSql.appendSql("WHERE ITE.NUNOTA = ? ");
                nativeSql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                nativeSql.appendSql("AND ITE.SEQUENCIA > 0 ");

                nativeSql.addParameter(financeiroVO.getProperty("NUNOTA"));

                ResultSet rset = nativeSql.executeQuery();
                if (rset.next()) {
                    // With no matching items the SUM is NULL, which getDouble reads as 0. M2 is
                    // then set to zero and no division happens.
                    if (rset.getDouble(1) == 0d) {
                        financeiroVO.setProperty("M2", BigDecimal.ZERO);
                    } else {
                        // This is the parcel's share of the total cubage: VLRDESDOB / VLRNOTA
                        // times the summed cubage, rounded to 6 decimals. Example: a parcel of 250
                        // on a 1000 note whose items total 8 gives 2.0.
                        financeiroVO.setProperty("M2", BigDecimalUtil.getRounded(
                                (financeiroVO.asDouble("VLRDESDOB")
                                        / cabVO.asDouble("VLRNOTA")) * rset.getDouble(1), 6));
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        // A negative vendor value is stored as zero.
        if (financeiroVO.asDouble("VLRVENDOR") < 0) {
            financeiroVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // Se o financeiro não tiver um banco definido e C.F. padrão for encontrada, os dados dele são usados no financeiroVO.
        if (financeiroVO.asInt("CODCTABCOINT") == 0 && this.paramContaPadraoFinanceiro != 0) {
            // The bank code is set together with the default account so that both come from the
            // parameters. This applies only when the parcel has no account.
            financeiroVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(this.paramContaPadraoFinanceiro));
            financeiroVO.setProperty("CODBCO", BigDecimalUtil.valueOf(this.paramCodBcoPadrao));
        }
        DynamicVO ctaBancVO = null;
        try {
            // When no account is found, the exclusivity check is skipped and processing continues.
            ctaBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ContaBancaria", new Object[]{financeiroVO.asBigDecimalOrZero("CODCTABCOINT")});
            // An exclusive account may only be used by parcels of its own company.
            if ("S".equals(ctaBancVO.asString("EXCLUSIVA")) && ctaBancVO.asInt("CODEMP") != financeiroVO.asInt("CODEMP")) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR
                        , "CORE_E02804"
                        , new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s."
                                , ctaBancVO.asBigDecimal("CODCTABCOINT")
                                , ctaBancVO.asInt("CODEMP"))));
            }
        } catch (FinderException e) {
            //Do nothing, ctaBancVO continua nulo.
        }

        // Dates are compared by day only. A due date before the negotiation date is accepted only
        // for TIPMOV C or O, when it falls on the billing date and SUBTIPOVENDA is "1"; it is then
        // moved to DTNEG. Any other case raises CORE_E02805.
        if (TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"),
                financeiroVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            if ("C".equals(cabVO.asString("TIPMOV")) || "O".equals(cabVO.asString("TIPMOV"))) {
                // se a data de vcto caiu no dia do faturamento da nota atribui a data de negociação como vencimento (D+0)
                if (TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC")
                        , cabVO.asTimestamp("DTFATUR")) == 0 && "1".equals(tipoNegociacaoVO.asString("SUBTIPOVENDA"))) {
                    financeiroVO.setProperty("DTVENC", financeiroVO.getProperty("DTNEG"));
                } else
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                            "CORE_E02805", new IllegalStateException(
                                    "A data de vencimento deve ser maior ou igual a data de negociação."));
            } else
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E02805", new IllegalStateException(
                                "A data de vencimento deve ser maior ou igual a data de negociação."));
        }

        // A zero in any of these defaults means it is not set. Where the code falls back, the
        // header value is used instead.
        BigDecimal codCenCusPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODCENCUSPAD");
        BigDecimal codNatPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODNATPAD");
        BigDecimal codProjPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODPROJPAD");

        //se informado um CR OU NAT OU PROJ NÃO nulo preenche de acordo com o chegar na classe
        //senão preenche com o valor do cabeçalho da nota
        boolean crOuProjOuNatVazio = codCenCusPad.compareTo(BigDecimal.ZERO) == 0
                || codNatPad.compareTo(BigDecimal.ZERO) == 0
                || codProjPad.compareTo(BigDecimal.ZERO) == 0;

        boolean resolveuDica = false;
        boolean tentouPelaConfiguracao = false;
        boolean usaCRProjNatDoCab = MGECoreParameter.getParameterAsBoolean("com.usa.cr.prj.nat.nota");

        boolean deveConsiderarCrProjNat = considerarCrProjNatDaParcelaTipoTitulo(configuracaoTipoOperacao.asBigDecimal("CODTIPTITPAD"));

        // Runs at most twice. When the title type is listed in the parameter and one of the
        // defaults is zero, the first pass only sets tentouPelaConfiguracao, and the second fills
        // each missing default from the header. Every other path fills on the first pass.
        while (resolveuDica == false) {

            if (deveConsiderarCrProjNat) {
                if (crOuProjOuNatVazio) {
                    if (tentouPelaConfiguracao) {
                        this.preencheCrProjetoNatureza(financeiroVO
                                , (codCenCusPad.compareTo(BigDecimal.ZERO) != 0 ? codCenCusPad : cabVO.asBigDecimalOrZero("CODCENCUS"))
                                , (codNatPad.compareTo(BigDecimal.ZERO) != 0 ? codNatPad : cabVO.asBigDecimalOrZero("CODNAT"))
                                , (codProjPad.compareTo(BigDecimal.ZERO) != 0 ? codProjPad : cabVO.asBigDecimalOrZero("CODPROJ")));
                        resolveuDica = true;
                    } else {
                        tentouPelaConfiguracao = true;
                    }
                } else {
                    this.preencheCrProjetoNatureza(financeiroVO, codCenCusPad, codNatPad, codProjPad);
                    resolveuDica = true;
                }
            } else {
                tentouPelaConfiguracao = true;
                resolveuDica = true;

                //Se for config da CONFIGURACOES a precedencia é CR PROJ e NAT DA NOTA
                if (usaCRProjNatDoCab) {
                    //CR PROJ NAT DA NOTA
                    this.preencheCrProjetoNatureza(financeiroVO, cabVO.asBigDecimalOrZero("CODCENCUS"), cabVO.asBigDecimalOrZero("CODNAT"), cabVO.asBigDecimalOrZero("CODPROJ"));
                } else {
                    if (crOuProjOuNatVazio) {
                        this.preencheCrProjetoNatureza(financeiroVO
                                , (codCenCusPad.compareTo(BigDecimal.ZERO) != 0 ? codCenCusPad : cabVO.asBigDecimalOrZero("CODCENCUS"))
                                , (codNatPad.compareTo(BigDecimal.ZERO) != 0 ? codNatPad : cabVO.asBigDecimalOrZero("CODNAT"))
                                , (codProjPad.compareTo(BigDecimal.ZERO) != 0 ? codProjPad : cabVO.asBigDecimalOrZero("CODPROJ")));

                    } else {
                        // Preenche os CRs passados pela ConfiguracaoTipoOperacao
                        this.preencheCrProjetoNatureza(financeiroVO, codCenCusPad, codNatPad, codProjPad);
                    }
                }
            }


        }

        financeiroVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

        // This is set only when empty, so the first due date is kept even if DTVENC changes later.
        if (financeiroVO.getProperty("DTVENCINIC") == null) {
            financeiroVO.setProperty("DTVENCINIC", financeiroVO.getProperty("DTVENC"));
        }

        this.calcularTaxaBoleta(financeiroVO, recDesp);

        this.gerarImpostosNoFinanceiro(financeiroVO);
        financeiroVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));

        // The contact is kept only when the parcel's partner is the note's partner.
        if (financeiroVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            financeiroVO.setProperty("CODCONTATO", null);
        }
    }

    private void preencheCrProjetoNatureza(DynamicVO financeiroVO, BigDecimal valorCenCus, BigDecimal valorCodNat, BigDecimal valorCodProj) {
        financeiroVO.setProperty("CODCENCUS", valorCenCus);
        financeiroVO.setProperty("CODNAT", valorCodNat);
        financeiroVO.setProperty("CODPROJ", valorCodProj);
    }

    private boolean considerarCrProjNatDaParcelaTipoTitulo(BigDecimal codTipTitPad) throws Exception {
        // The parameter is a comma-separated list of title type codes, with spaces around each
        // code ignored: "1, 5" matches 5. The match is on text, so a code must appear exactly as
        // BigDecimal.toString renders it. A null code or an empty parameter gives false.
        if (codTipTitPad != null
                && StringUtils.isNotEmpty(this.paramConsiderarCrProjNatDaParcelaTipoTitulo)) {
            String[] tipTitsPermitidos = this.paramConsiderarCrProjNatDaParcelaTipoTitulo.split(",");

            for (String codTipTitAux : tipTitsPermitidos) {
                if (codTipTitAux.trim().equals(codTipTitPad.toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void validaParceiro(BigDecimal nunota) throws Exception {

        boolean usaParceiroAdmFin = (Boolean) MGECoreParameter.getParameter("fin.usa.parceiro.adm.tef");

        Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nunota}));

        Iterator ite = financeiros.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
            BigDecimal codParcTef = NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[]{financeiroVO.asBigDecimal("CODTIPTIT")});
            String tPagNfce = financeiroVO.asString("TPAGNFCE");
            boolean ehRecebimentoCartao = "03".equals(tPagNfce) || "04".equals(tPagNfce);

            // For card payments (TPAGNFCE 03 or 04) with the parameter on, the partner becomes the
            // title type's CODPARCTEF. A null or zero CODPARCTEF leaves the partner unchanged.
            if (usaParceiroAdmFin && ehRecebimentoCartao && codParcTef != null && codParcTef.signum() != 0) {
                financeiroVO.setProperty("CODPARC", codParcTef);
                persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
            }
        }

    }

    public void atualizaDadosFromNota(DynamicVO cabVO) throws Exception {
        boolean tirarDoCabPraDaNota = (Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota");
        // The header's CR, nature and project are copied to every parcel of the note only when the
        // parameter is on. Otherwise the parcels keep their own values.
        if (tirarDoCabPraDaNota) {
            Collection financeiros = this.dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("Financeiro", "this.NUNOTA = ? ",
                            new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            Iterator ite = financeiros.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO financeiro = (DynamicVO) financeiroEntity.getValueObject();

                financeiro.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                financeiro.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                financeiro.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));

                financeiroEntity.setValueObject((EntityVO) financeiro);
            }
        }
    }

    // Conta os dígitos '9' consecutivos de cada grau da máscara
    private void qtdDigitosPorGrau(String mascaraSelecionada, long[] vetDigitosPorGrau) {
        // Example: mask "99.999.9" stores {2, 3}. A run is stored only when a character other than
        // '9' follows it. Runs past the array length are counted but not stored.
        int vez = 0;
        long digitosSeguidos = 0L;
        for (int i = 0; i < mascaraSelecionada.length(); i++) {
            if (mascaraSelecionada.charAt(i) == '9') {
                digitosSeguidos++;
            } else if (digitosSeguidos > 0) {
                if (vez < vetDigitosPorGrau.length) {
                    vetDigitosPorGrau[vez] = digitosSeguidos;
                }
                vez++;
                digitosSeguidos = 0L;
            }
        }
    }

    // Verifica se há quebra no agrupamento entre a linha atual e a próxima linha do navegador
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean eol, boolean eof) throws Exception {
        // At end of file there is always a break.
        if (eof) {
            return true;
        }
        RowSet.Row oldRow = queTotal.getActualLine();
        String tipoEmp = oldRow.getString("TIPOEMP");
        String tipoPar = oldRow.getString("TIPOPAR");
        int codEmp = oldRow.getInt("CODEMP");
        int codParc = oldRow.getInt("CODPARC");
        String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));

        // This advances the navigator, which stays on the next row unless eol is set.
        RowSet.Row row = queTotal.next();
        boolean compFormula = !exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")));
        // With this parameter, any formula on the next row causes a break, even one equal to the
        // current row's formula.
        if (MGECoreParameter.getParameterAsBoolean("com.calc.parc.formulas.iguais")) {
            compFormula = StringUtils.isNotEmpty(row.getString("FORMULA"));
        }
        boolean result = (!tipoEmp.equals(row.getObject("TIPOEMP"))
                || !tipoPar.equals(row.getObject("TIPOPAR"))
                || codEmp != row.getInt("CODEMP")
                || codParc != row.getInt("CODPARC")
                || compFormula);

        // Com a mesma fórmula, a próxima linha sem empresa e parceiro é a totalizadora, então não há quebra.
        if (result && exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))
                && row.getObject("TIPOEMP") == null
                && row.getObject("TIPOPAR") == null
                && row.getObject("CODEMP") == null
                && row.getObject("CODPARC") == null) {
            result = false;
        }

        // Moves back so the caller stays on the row that was read first.
        if (eol) {
            queTotal.previous();
        }
        return result;
    }

    // Recalcula os impostos retidos dos financeiros da nota, proporcionalmente a cada desdobramento
    private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {
        CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(cabVO);
        boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();
        // This is true when the note's retained taxes are not considered, or when taxes are
        // generated in the financial. When it is false, every retention flag is forced off below.
        boolean combinacaoParamsConsideraEGeraImposto = (!paramConsideraImpRetidoNota) || paramGerarImpostosNoFinanceiro;

        // Sem tabela progressiva, só recalcula se não considerar os impostos retidos da nota
        // ou se gerar impostos no financeiro.
        if (!ehOrigEstAplcTabProg && !combinacaoParamsConsideraEGeraImposto)
            return;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // codParc stays 0 unless the parameter is set, and then the finder's "? = 0" matches
        // parcels of any partner.
        BigDecimal codParc = BigDecimal.ZERO;

        //Soma com objetivo de obter a base total de impostos pelo financeiro
        BigDecimal somaImpostosRetidos = BigDecimal.ZERO;

        // Se o parâmetro "Reter impostos do parceiro da nota" estiver marcados, o parceiro é usado como condição caso contrário não importa o parceiro.
        if (this.paramReterImpostosParceiroNota) {
            codParc = this.cabVO.asBigDecimalOrZero("CODPARC");
        }

        //Localiza o titulo para o qual será gerado os impostos.
        FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)",
                new Object[]{this.cabVO.getProperty("NUNOTA"), codParc, codParc});
        // Parcels are read by due date, so the last one iterated, the latest due, receives the
        // rounding residue after the loop.
        finderFinanceiro.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

        // The method must stop here, because the residue step after the loop works on the last
        // parcel read and would have none.
        if (financeiros.isEmpty())
            return;

        // Identifica se a conta é retida.
        boolean issRetido;
        boolean irrfRetido;
        boolean inssRetido;

        //Somas acumuladas com objetivo de zerar resíduos dos impostos
        double somaVLRINSS = 0;
        double somaVLRISS = 0;
        double somaVLRIRF = 0;

        //Define a quantidade de CASAS DECIMAIS que será calculado o impostos
        final int CASASDECIMAISDEFAULT = 2;

        //Se o recalculo de impostos for por faixa progressiva no financeiro.
        double vlrInss;
        double vlrIrrf;
        if (ehOrigEstAplcTabProg) {
            calculoInssIrpf.setRecalculoPelaCentral(true);
            irrfRetido = false;
            inssRetido = false;
            vlrInss = 0;
            vlrIrrf = 0;

        } else {// Caso contrário, será sempre recalculado no cabeçalho.
            boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
            if ("O,C,E".indexOf(this.cabVO.asString("TIPMOV")) == -1 || !temFunrural) {
                // Fora das notas de compra com Funrural o INSS é sempre retido; nelas, segue o IRFRETIDO do cabeçalho.
                inssRetido = true;
            } else {
                inssRetido = this.cabVO.asBoolean("IRFRETIDO");
            }
            irrfRetido = true;
            vlrInss = this.cabVO.asDouble("VLRINSS");
            vlrIrrf = this.cabVO.asDouble("VLRIRF");
        }

        double vlrIss = 0;
        if (combinacaoParamsConsideraEGeraImposto) {
            issRetido = this.cabVO.asBoolean("ISSRETIDO");
        } else {
            // Se as condições acima não forem válidas, então toda e qualquer forma de imposto retido é desconsiderada.
            irrfRetido = false;
            issRetido = false;
            inssRetido = false;
        }

        // ISS is apportioned even when it is not retained; in that case ISSRETIDO marks the
        // parcels with "N".
        vlrIss = this.cabVO.asDouble("VLRISS");

        // IRRF needs no retention check here. vlrIrrf is nonzero only on the header path, and
        // there irrfRetido is always true once the early return has been passed.
        double impostos = (inssRetido ? vlrInss : 0) + (issRetido ? vlrIss : 0) + vlrIrrf;
        // Base de cálculo dos impostos: valor da nota sem os itens de terceiros, somando os impostos retidos
        // quando o parâmetro "consideraImpRetidoNota" estiver assinalado.

        double vlrNota = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
                + (this.paramConsideraImpRetidoNota ? impostos : 0);

        // Valores proporcínicos por desdobramento.
        PersistentLocalEntity finEntity = null;
        DynamicVO finVO = null;
        for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ) {

            finEntity = (PersistentLocalEntity) ite.next();
            finVO = (DynamicVO) finEntity.getValueObject();

            // Se o financeiro já estiver baixado, o recalculo de impostos não poderá ser executado e uma exceção é lançada.
            if (finVO.asTimestamp("DHBAIXA") != null && !"S".equals(finVO.asString("PROVISAO"))) {
                // A settled parcel that is not a provision blocks the recalculation for the whole
                // note.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02806", new Exception(
                        "A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados."));
            }

            double percentual; // Percentual de participação do desdobramento no total.
            // This is each parcel's share of the base. Example: VLRNOTA 1000 with no third-party
            // items, plus 100 of retained taxes counted into the base, gives 1100; a parcel of 550
            // gets 0.5. With no taxes at all the share is 0, so every apportioned value becomes
            // zero.
            if (impostos != 0) {
                percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
            } else {
                percentual = 0;
            }

            finVO.setProperty("ISSRETIDO", (issRetido ? "S" : "N"));

            finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, CASASDECIMAISDEFAULT));
            somaVLRISS += finVO.asDouble("VLRISS");

            // Na faixa progressiva, INSS e IRPF são calculados pelo CalculoInssIrpf para cada financeiro.
            if (ehOrigEstAplcTabProg) {

                // Não calcula quando a central financeira foi chamada pela confirmação da nota.
                if (!isConfirmacaoCentral) {
                    calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
                    calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
                    calculoInssIrpf.setFinParaRecalculo(finVO.asBigDecimal("NUFIN").toString());
                }
            } else {
                finVO.setProperty("INSSRETIDO", (inssRetido ? "S" : "N"));
                finVO.setProperty("IRFRETIDO", (irrfRetido ? "S" : "N"));
                finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss * percentual, CASASDECIMAISDEFAULT));
                finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrrf * percentual, CASASDECIMAISDEFAULT));
                somaVLRINSS += finVO.asDouble("VLRINSS");
                somaVLRIRF += finVO.asDouble("VLRIRF");
            }

            finEntity.setValueObject((EntityVO) finVO);

            // With base type 1, each parcel's retained taxes are summed for
            // ajustarImpostosRetidos. The sum is taken inside the loop, before the residue step
            // changes the last parcel.
            if (paramTipoBaseImpostoRetidoFinanceiro == 1) {
                somaImpostosRetidos = somaImpostosRetidos.add(totalizarImpRetidosFin(finVO));
            }
        }

        // Os valores calculados proporcinalmente são jogados no último desdobramento para evitar resíduos.
        if (!ehOrigEstAplcTabProg) {
            // The last parcel gets the total minus what the others received, so the parts add up
            // exactly. Example: INSS of 100 over three parcels gives 33.33, 33.33 and 33.34. On
            // the progressive table path, INSS and IRRF come from CalculoInssIrpf and are left as
            // computed.
            somaVLRINSS -= finVO.asDouble("VLRINSS");
            somaVLRIRF -= finVO.asDouble("VLRIRF");
            finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, CASASDECIMAISDEFAULT));
            finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrrf - somaVLRIRF, CASASDECIMAISDEFAULT));
        }

        // The ISS residue is always applied, also on the progressive table path.
        somaVLRISS -= finVO.asDouble("VLRISS");
        finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, CASASDECIMAISDEFAULT));
        // The last parcel is stored again, since its values changed after it was stored inside the
        // loop.
        finEntity.setValueObject((EntityVO) finVO);

        if (paramTipoBaseImpostoRetidoFinanceiro == 1) {
            ajustarImpostosRetidos(somaImpostosRetidos);
        }
    }

    private BigDecimal totalizarImpRetidosFin(DynamicVO finVO) throws Exception {
        BigDecimal totalImpostos = BigDecimal.ZERO;
        FinderWrapper finderFinanceiro = new FinderWrapper("ImpostoFinanceiro"
                , "this.NUFIN = ? AND TIPIMP = -1", new Object[]{finVO.asBigDecimal("NUFIN")});
        Collection<?> impostos = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

        PersistentLocalEntity impostoNotaEntity;
        DynamicVO impostoFinanceiroVO = null;

        // VALOR of each tax row with TIPIMP -1 is added after the row is read. With no rows the
        // total stays zero.
        for (Iterator ite = impostos.iterator(); ite.hasNext(); totalImpostos = totalImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR"))) {
            impostoNotaEntity = (PersistentLocalEntity) ite.next();
            impostoFinanceiroVO = (DynamicVO) impostoNotaEntity.getValueObject();
        }

        // INSS enters the total only when the parcel is marked INSSRETIDO.
        return totalImpostos.add(finVO.asBoolean("INSSRETIDO") ? finVO.asBigDecimalOrZero("VLRINSS") : BigDecimal.ZERO);
    }

}
