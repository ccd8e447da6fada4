package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Metas {

    private BigDecimal codTipOper;
    private Timestamp dtNeg;
    private BigDecimal nuNota;
    private Timestamp dtMov;
    private Timestamp dtVenc;
    private BigDecimal nuFin;
    private BigDecimal codParc;
    private BigDecimal codReg;
    private BigDecimal codProd;
    private BigDecimal codGrupoProd;
    // Starts at zero so the cost center is never null before a note is loaded.
    private BigDecimal codCenCus = BigDecimal.ZERO;
    private BigDecimal codNat;
    private BigDecimal codProj;
    private BigDecimal codVend;
    private BigDecimal codLocal;
    private BigDecimal codEmp;
    private Timestamp dtEntSai;
    private NativeSql sqlTGMCFG;
    private double valor;
    private String marca;
    private String controle;
    private EntityFacade dwfEntityFacade;

    private BigDecimal codGrupoNat;
    private BigDecimal valorDesdob;

    public void validaMetasNota(DynamicVO cabVO) throws Exception {
        // Veririca se já existem Transferencias para uma nota validada
        Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

        boolean exiteAprovadas = false;

        // Verificar status quando já existe uma TRA para nota
        for (PersistentLocalEntity transfEntity : transf) {
            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();

            // Caso exista uma Transferencia reprovada ou aguardando validacao retorna uma exceção
            if ("R".equals(transfVO.asString("STATUS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00963",
                        new Exception("Solicitação de liberação foi reprovada."));
            } else if (!"A".equals(transfVO.asString("STATUS"))
                    && !"P".equals(transfVO.asString("STATUS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00964",
                        new Exception("Solicitação de liberação de orçamento em andamento."));
            }

            if ("A".equals(transfVO.asString("STATUS"))) {
                exiteAprovadas = true;
            }

        } // Final FOR
        // When no transfer is approved and this is not a release update, all existing transfers
        // are removed so the validation below can create them again.
        if (!exiteAprovadas && !ehValidacaoAtualizacaoLiberacaoMetas()) {
            limparTra(transf, null);
        }

        // Verifica se a configuracao utiliza a data ou valor do financeiro no lugar da
        // data ou valor da nota.
        // Se return verdadeiro o valor é agrupado por mes
        boolean usaValorFinanceiro = false;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rsetTGMCFG = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            inicializaQueries(jdbcWrapper);
            // The statement is held in a field and reused, so parameters from an earlier run must
            // be cleared.
            sqlTGMCFG.cleanParameters();
            sqlTGMCFG.setNamedParameter("CODTIPOPER", cabVO.asBigDecimal("CODTIPOPER"));
            sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
            rsetTGMCFG = sqlTGMCFG.executeQuery();
            // Financial date and value are used only when a configuration row exists for this
            // operation type with CODMETA 0 and TIPODATA 'V'. No row means the note's own date and
            // value are used.
            usaValorFinanceiro = rsetTGMCFG.next() && "V".equals(rsetTGMCFG.getString("TIPODATA"));
        } finally {
            JdbcUtils.closeResultSet(rsetTGMCFG);
            // Closed in finally so the session is released even when the query fails.
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        Collection<DynamicVO> financeiros = (Collection<DynamicVO>) dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", cabVO.asBigDecimal("NUNOTA")));

        // Agrupa por mes o valor e DTVenc quando a meta está configurada para
        // utilizar o valor/data do financeiro
        if (usaValorFinanceiro) {
            Map<Timestamp, DynamicVO> financeirosPorDtvenc = new HashMap<Timestamp, DynamicVO>();
            for (DynamicVO finVO : financeiros) {
                // Installments are grouped by the first day of their due month. Two installments
                // due on the 10th and 25th of the same month, worth 300 and 200, become one entry
                // of 500. The sum is written into the first installment's VO, which is changed in
                // place.
                Timestamp referencia = TimeUtils.getMonthStart(finVO.asTimestamp("DTVENC"));
                if (financeirosPorDtvenc.containsKey(referencia)) {
                    DynamicVO finAgrupadoVO = financeirosPorDtvenc.get(referencia);
                    finAgrupadoVO.setProperty("VLRDESDOB",
                            finAgrupadoVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB")));
                } else {
                    financeirosPorDtvenc.put(referencia, finVO);
                }
            }
            financeiros = financeirosPorDtvenc.values();

        }

        // Sem nivel de aprovacao e com financeiros, valida as metas por financeiro
        if (!temNivAprov() && !financeiros.isEmpty()) {
            for (DynamicVO finVO : financeiros)
                validarMetasFinanceiro(nuNota, finVO);
        } else {
            // Realiza validacao de metas para cada instancia e rateios;
            {
                JdbcWrapper jdbc = null;
                try {
                    // These fields are overwritten with the header's values. The per-rateio loops
                    // below then replace cost center, nature and project on each pass.
                    nuNota = cabVO.asBigDecimal("NUNOTA");
                    codTipOper = cabVO.asBigDecimal("CODTIPOPER");
                    dtNeg = cabVO.asTimestamp("DTNEG");
                    dtMov = cabVO.asTimestamp("DTMOV");
                    codEmp = cabVO.asBigDecimal("CODEMP");
                    codParc = cabVO.asBigDecimal("CODPARC");
                    codCenCus = cabVO.asBigDecimal("CODCENCUS");
                    codProj = cabVO.asBigDecimal("CODPROJ");
                    codNat = cabVO.asBigDecimal("CODNAT");

                    dtEntSai = cabVO.asTimestamp("DTENTSAI");

                    valorDesdob = cabVO.asBigDecimal("VLRNOTA");

                    boolean temIntervaloUnico = temIntervaloUnico();

                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql queTGFCABRAT = new NativeSql(jdbc);
                    queTGFCABRAT.appendSql("SELECT");
                    queTGFCABRAT.appendSql(" 	CAB.DTNEG,");
                    queTGFCABRAT.appendSql(" 	CAB.CODEMP,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODCENCUS, CAB.CODCENCUS) AS CODCENCUS,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODNAT, CAB.CODNAT) AS CODNAT,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODPROJ, CAB.CODPROJ) AS CODPROJ,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.PERCRATEIO,100) AS PERCRATEIO,");
                    queTGFCABRAT.appendSql("	CAB.CODPARC,");
                    queTGFCABRAT.appendSql("	CAB.CODTIPOPER,");
                    queTGFCABRAT.appendSql("	CAB.CODVEND,");
                    queTGFCABRAT.appendSql("	PAR.CODREG,");
                    queTGFCABRAT.appendSql("	CAB.CODCENCUS AS CABCODCENCUS,");
                    queTGFCABRAT.appendSql("	CAB.CODPROJ AS CABCODPROJ,");
                    queTGFCABRAT.appendSql("	CAB.DTMOV ");
                    queTGFCABRAT.appendSql("FROM TGFCAB CAB");
                    // LEFT JOIN keeps one row with the header's values when the note has no
                    // rateio. The join to TGFPAR is an inner join, so a note whose partner is not
                    // found yields no rows and nothing is validated.
                    queTGFCABRAT.appendSql("	LEFT JOIN TGFRAT RAT ON RAT.ORIGEM = 'E' AND RAT.NUFIN = CAB.NUNOTA");
                    queTGFCABRAT.appendSql("	, TGFPAR PAR ");
                    queTGFCABRAT.appendSql("WHERE CAB.NUNOTA = :NUNOTA");
                    queTGFCABRAT.appendSql("	AND CAB.CODPARC = PAR.CODPARC");
                    queTGFCABRAT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                    Collection<DynamicVO> notas = new ArrayList<DynamicVO>();
                    ResultSet resultSet = queTGFCABRAT.executeQuery();
                    while (resultSet.next()) {
                        DynamicVO notaRateio = (DynamicVO) dwfEntityFacade
                                .getDefaultValueObjectInstance("CabecalhoNota");
                        notaRateio.setAceptTransientProperties(true);
                        notaRateio.setProperty("DTNEG", resultSet.getTimestamp("DTNEG"));
                        notaRateio.setProperty("CODEMP", resultSet.getBigDecimal("CODEMP"));
                        notaRateio.setProperty("CODCENCUS", resultSet.getBigDecimal("CODCENCUS"));
                        notaRateio.setProperty("CODNAT", resultSet.getBigDecimal("CODNAT"));
                        notaRateio.setProperty("CODPROJ", resultSet.getBigDecimal("CODPROJ"));
                        notaRateio.setProperty("PERCRATEIO", resultSet.getBigDecimal("PERCRATEIO"));
                        notaRateio.setProperty("CODPARC", resultSet.getBigDecimal("CODPARC"));
                        notaRateio.setProperty("CODTIPOPER", resultSet.getBigDecimal("CODTIPOPER"));
                        notaRateio.setProperty("CODVEND", resultSet.getBigDecimal("CODVEND"));
                        notaRateio.setProperty("CODREG", resultSet.getBigDecimal("CODREG"));
                        notaRateio.setProperty("CABCODCENCUS", resultSet.getBigDecimal("CABCODCENCUS"));
                        notaRateio.setProperty("CABCODPROJ", resultSet.getBigDecimal("CABCODPROJ"));
                        notaRateio.setProperty("DTMOV", resultSet.getTimestamp("DTMOV"));
                        notas.add(notaRateio);
                    }
                    // Closed before validation so the cursor is not held while metas are checked.
                    resultSet.close();

                    // Caso a regra seja validar o intervalo unico na configuracao de metas,
                    // valida cada rateio da nota contra a meta criada.
                    if (temIntervaloUnico) {
                        for (DynamicVO notaRateio : notas) {
                            // Missing rateio keys become zero before the single-interval check.
                            // contextualizaValorNota later zeroes only the cost center.
                            codCenCus = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODCENCUS"));
                            codNat = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODNAT"));
                            codProj = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODPROJ"));
                            validarIntervaloUnico();
                        }
                    }

                    // Without installments, every rateio line is checked against the full note
                    // value. dtVenc keeps whatever value it already held.
                    if (financeiros.isEmpty()) {

                        contextualizaValorNota(notas, cabVO.asBigDecimal("VLRNOTA"));

                    } else {

                        BigDecimal somaVlrFinanceiros = BigDecimal.ZERO;

                        // valida as metas com o valor acumulado dos financeiros e o DTVENC de cada um
                        for (DynamicVO finVO : financeiros) {
                            dtVenc = finVO.asTimestamp("DTVENC");
                            somaVlrFinanceiros = somaVlrFinanceiros.add(finVO.asBigDecimal("VLRDESDOB"));
                            // Each installment validates against the running total, not its own
                            // amount. With installments of 100 and 50, the first pass checks 100
                            // and the second checks 150, each under that installment's DTVENC.
                            contextualizaValorNota(notas, somaVlrFinanceiros);
                        }
                    }

                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        if (temNivAprov()) {
            Collection<PersistentLocalEntity> transferencias = listTransferencias(nuNota);

            if (!transferencias.isEmpty()) {

                boolean existCompromAnt = existeTransfCompAnteriores(nuNota);
                boolean diffVlrCompromAnt = diffVlrCompAnteriores(cabVO);

                // Se não houver diferença e existir comprometimento anterior,
                // apenas retornamos para aprovada
                if (existCompromAnt && !diffVlrCompromAnt) {
                    limparTra(transferencias, null);
                    Collection<PersistentLocalEntity> transfUpdate = dwfEntityFacade.findByDynamicFinder(
                            new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", nuNota));
                    for (PersistentLocalEntity transfEntity : transfUpdate) {
                        DynamicVO transferenciaVO = (DynamicVO) transfEntity.getValueObject();
                        transferenciaVO.setProperty("STATUS", "A");
                        transfEntity.setValueObject((EntityVO) transferenciaVO);
                    }
                } else {
                    boolean solicitConfirmada = JapeSession
                            .getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                    // Until the session marks the request as confirmed, the request is only sent
                    // to the client. After confirmation, each transfer receives the type and
                    // observation chosen for its CODMETA.
                    if (!solicitConfirmada) {
                        // Quando vier do modulo de faturamento, a solicitação de liberação não é lançada aqui
                        if (!ehFaturamento())
                            lancarSolicitacaoLibOrcamento(transferencias);
                    } else {
                        Map<BigDecimal, String> tipos = getMapTipos();
                        Map<BigDecimal, String> observacoes = getMapObservacoes();

                        for (PersistentLocalEntity transfEntity : transferencias) {
                            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                            // A CODMETA missing from the session property maps to null here.
                            transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                            transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                            transfEntity.setValueObject((EntityVO) transfVO);
                            LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);
                        }
                    }
                }
            }
        }
    }

    private void contextualizaValorNota(Collection<DynamicVO> notas, BigDecimal valorNota) throws Exception {
        for (DynamicVO notaRateio : notas) {

            codCenCus = notaRateio.asBigDecimalOrZero("CODCENCUS");
            codNat = notaRateio.asBigDecimal("CODNAT");
            codProj = notaRateio.asBigDecimal("CODPROJ");

            // Caso exista rateio nas notas. Rodar de acordo com o percentual do rateio
            valor = BigDecimalUtil
                    .getRoundedDouble(valorNota.doubleValue() * notaRateio.asDouble("PERCRATEIO") / 100, 2);

            /*
             * Busca o grupo da natureza do rateio, mantendo o atual quando nao houver.
             */
            if (codGrupoNat.compareTo(BigDecimal.ZERO) > -1) {
                BigDecimal var = NativeSql.getBigDecimal("CODGRUPONAT", "TGFNAT",
                        " CODNAT = ?", notaRateio.asBigDecimal("CODNAT"));
                // A nature without a group row keeps the group already in use.
                codGrupoNat = (var != null) ? var : codGrupoNat;
            }

            validaMetas();
        }
    }

    private Map<BigDecimal, String> getMapObservacoes() {
        Map<BigDecimal, String> observacoes = new HashMap<BigDecimal, String>();
        String obs = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.obs");
        // The property is read as "codmeta;text" entries separated by "|". A value with no "|"
        // leaves the map empty. An entry without ";" throws ArrayIndexOutOfBoundsException.
        if (obs != null && obs.contains("|")) {
            String[] obsArray = obs.split("[|]");
            for (String o : obsArray) {
                String[] item = o.split(";");
                observacoes.put(BigDecimalUtil.valueOf(item[0]), item[1]);
            }
        }
        return observacoes;
    }

    private Map<BigDecimal, String> getMapTipos() {
        Map<BigDecimal, String> tipos = new HashMap<BigDecimal, String>();
        String tipo = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.tipo");
        // Same format as the observations property: "codmeta;type" entries separated by "|".
        if (tipo != null && tipo.contains("|")) {
            String[] tipoArray = tipo.split("[|]");
            for (String i : tipoArray) {
                String[] item = i.split(";");
                tipos.put(BigDecimalUtil.valueOf(item[0]), item[1]);
            }
        }
        return tipos;
    }

    @SuppressWarnings("unchecked")
    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias)
            throws PersistenceException {
        String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA,CODGRUPONAT";
        List<Pair> descrFKs = new ArrayList<Pair>();
        descrFKs.add(new Pair("Usuario", "NOMEUSU"));
        descrFKs.add(new Pair("Usuario2", "NOMEUSU"));
        descrFKs.add(new Pair("CentroResultado", "DESCRCENCUS"));
        descrFKs.add(new Pair("Natureza", "DESCRNAT"));
        descrFKs.add(new Pair("Projeto", "IDENTIFICACAO"));
        descrFKs.add(new Pair("Produto", "DESCRPROD"));
        descrFKs.add(new Pair("LocalFinanceiro", "DESCRLOCAL"));
        descrFKs.add(new Pair("ConfiguracaoMeta", "DESCRMETA"));
        descrFKs.add(new Pair("GrupoNaturezas", "DESCRGRUPONAT"));

        Element elements = new Element("transferencias");
        for (PersistentLocalEntity transfEntity : transferencias) {
            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
            Element entityElem = ValueObjectManager.getSingleton().buildElementFromValueObject(transfVO, true, "entity",
                    fields);
            for (Pair fk : descrFKs) {
                // Each description is read through the foreign key path "Entity.Field" and written
                // under an element named "Entity_Field".
                entityElem.addContent(new Element(fk.getFirst() + "_" + fk.getSecond())
                        .addContent(transfVO.asString((fk.getFirst() + "." + fk.getSecond()))));
            }
            elements.addContent(entityElem);
        }
        // The client event is added before the cancellation below, so the client still receives
        // the transfer list when the service is cancelled.
        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento", elements);

        // From the financial module or the central confirmation, the operation is cancelled until
        // the request is answered.
        if (eFinanceiro() || ehConfirmacaoCentralNotas())
            throw SKError.registry(TSLevel.ERROR, "CORE_E00965", new ServiceCanceledException("Possui solicitação de liberação de orçamento."));
    }

    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        // With no NUFIN, every transfer in the given collection is removed. With a NUFIN, the
        // collection is ignored and removal goes by criteria, keeping types C and M.
        if (nuFin == null) {
            // Removendo todos as transferencias já existentes
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
        } else {
            // Remove por criterio as transferencias do financeiro que nao sejam dos tipos C e M
            dwfEntityFacade.removeByCriteria(
                    new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", nuFin));
        }
    }

    /**
     * Metodo para inicializar todos os dados da nota para realizar A validacao de
     * Metas
     *
     * @param cabVO
     *            DynamicVO
     */
    public void inicializaNota(DynamicVO cabVO) {
        if (cabVO == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00966",
                    new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!"));
        } else {
            nuNota = cabVO.asBigDecimal("NUNOTA");
            nuFin = BigDecimal.ZERO;
            codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
            codEmp = cabVO.asBigDecimalOrZero("CODEMP");
            codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
            codNat = cabVO.asBigDecimalOrZero("CODNAT");
            codProj = cabVO.asBigDecimalOrZero("CODPROJ");
            codParc = cabVO.asBigDecimalOrZero("CODPARC");
            codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
            // Salesperson is the only key here that may stay null. The other codes fall back to
            // zero.
            codVend = cabVO.asBigDecimal("CODVEND");
            // Note-level validation has no product, product group or local, so these start at
            // zero.
            codProd = BigDecimal.ZERO;
            codGrupoProd = BigDecimal.ZERO;
            codLocal = BigDecimal.ZERO;
            dtNeg = cabVO.asTimestamp("DTNEG");
            // Due date and movement date both start at the negotiation date. Installment and
            // header values replace them later in validaMetasNota.
            dtVenc = cabVO.asTimestamp("DTNEG");
            dtMov = cabVO.asTimestamp("DTNEG");
            dtEntSai = cabVO.asTimestamp("DTENTSAI");
            valor = cabVO.asDouble("VLRNOTA");
            marca = "";
            controle = "";

            DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
            // Without a nature, the group is zero.
            codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT")
                    : BigDecimal.ZERO;
        }

    }

}
