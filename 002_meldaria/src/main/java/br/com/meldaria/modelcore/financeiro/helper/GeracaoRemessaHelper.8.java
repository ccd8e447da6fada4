package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

/**
 * Builds one remittance file from a set of financial titles: it validates the layout and titles,
 * fills the helper's settings, generates the file, then logs and records history asynchronously.
 */
public class GeracaoRemessaHelper {
    private EntityFacade dwfEntityFacade;
    private BigDecimal codLayout;
    private BigDecimal codUsuLogado;
    private BigDecimal valorTotalCheque;
    private BigDecimal tipoTitulo;
    private BigDecimal numeroRemessa;
    private boolean agruparPagamentos;
    private boolean gerarNossoNum;
    private boolean gerarLinhaDigitavel;
    private boolean registrarBancoConta;
    /**
     * Stays true unless gerarArquivoRemessa has already checked inactive title types against the
     * filtered query, in which case it is switched off.
     */
    private boolean validarTipoTituloInativo = true;
    private int numTotalDetalhe;
    private String nomeArquivo;
    private String nomeArquivoAgendador;
    private Boolean utilizarContaTitulo;

    /**
     * Returned by gerarArquivoRemessa; totais is never null and tamanhoArquivo is zero until a
     * file is generated.
     */
    public static class RemessaResult{
        private BigDecimal numeroRemessa;
        private String nomeArquivo;
        private File arquivoGerado;
        private TotaisRemessa totais;
        private Timestamp dataGeracao;
        private BigDecimal tamanhoArquivo = BigDecimal.ZERO;

        public RemessaResult() {
            totais = new TotaisRemessa();
        }

        public BigDecimal getNumeroRemessa() {
            return numeroRemessa;
        }

        public String getNomeArquivo() {
            return nomeArquivo;
        }

        public File getArquivoGerado() {
            return arquivoGerado;
        }

        public TotaisRemessa getTotais() {
            return totais;
        }

        public Timestamp getDataGeracao() {
            return dataGeracao;
        }

        public BigDecimal getTamanhoArquivo() {
            return tamanhoArquivo;
        }
    }

    /**
     * Thrown only on the scheduler path when the filter yields no titles, so that case can be told
     * apart from other generation errors.
     */
    public static class DataNotFoundFilter extends Exception {
        public DataNotFoundFilter() {
        }

        public DataNotFoundFilter(String message) {
            super(message);
        }

        public DataNotFoundFilter(Throwable cause) {
            super(cause);
        }
    }


    /**
     * Marks the title's active change records for this field and occurrence as sent ("E"), stores
     * the value sent, and stamps the remittance number. Does nothing when CAMPO is null or
     * OCORRENCIA is empty.
     */
    private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO, Iterator ite2) throws Exception {
        Boolean marcadoParaRemover = false;
        if (tituloVO.asString("CAMPO") != null && !StringUtils.isEmpty(tituloVO.asString("OCORRENCIA"))) {
            Collection registrosAlteracaoFinanceiro = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A' AND this.OCORRENCIA = ?", new Object[]{tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO"), tituloVO.asString("OCORRENCIA")}));
            Iterator ite = registrosAlteracaoFinanceiro.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
                DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro.getValueObject();
                if (!"E".equals(StringUtils.getNullAsEmpty(registrosAlteracaoFinanceiroVO.asString("STATUS")))) {
                    registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
                }
                // VALORENVIADO is written only for change records of type "A" whose field name is
                // present in the title view.
                if ("A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO"))) && (StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO"))) != null) {
                    Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));
                    if (objValorEnviado != null) {
                        String valorEnviado = null;
                        // Dates and timestamps are written as "yyyy-MM-dd HH:mm:ss". Integers and
                        // other numbers use their plain string form.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        if (objValorEnviado instanceof Integer) {
                            valorEnviado = String.valueOf(((Integer)objValorEnviado).intValue());
                        } else if (objValorEnviado instanceof Number) {
                            valorEnviado = ((Number)objValorEnviado).toString();
                        } else if (objValorEnviado instanceof Timestamp || objValorEnviado instanceof Date) {
                            valorEnviado = sdf.format(objValorEnviado);
                        } else {
                            valorEnviado = String.valueOf(objValorEnviado);
                        }
                        registrosAlteracaoFinanceiroVO.setProperty("VALORENVIADO", valorEnviado);
                    }
                }
                registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", numeroRemessa);
                persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
                // The caller's map entry is removed at most once per call. A failed removal is
                // ignored, so the records above are still updated.
                if (!marcadoParaRemover) {
                    try {
                        ite2.remove();
                        marcadoParaRemover = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Maps each title to the fields it has active "A" changes for, ordered by DTALTER. A title
     * without such changes gets a single " " placeholder, so it is still processed once. Titles
     * whose RECDESP is -1 are left out of the map.
     */
    private void getFinEditados(Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados) throws Exception {
        BigDecimal recdesp = null;
        for (Long nuFin : titulosGeracaoArquivo) {
            recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?", new Object[]{nuFin}, dwfEntityFacade.getJdbcWrapper());
            if (recdesp == null) {
                // A title missing from VGFFREM is looked up in TGFFIN_EXC. If it is in neither,
                // the whole generation fails.
                recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?", new Object[]{nuFin}, dwfEntityFacade.getJdbcWrapper());
            }
            if (recdesp == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00742", new MGEModelException(String.format("Financeiro Nro \u00danico %s n\u00e3o encontrado", new Object[]{nuFin})));
            }
            if (recdesp.intValue() == -1) continue;
            FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'", new Object[]{BigDecimal.valueOf(nuFin.longValue())});
            finder.setOrderBy("this.DTALTER");
            Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            Collection<String> campos = new ArrayList<String>();
            if (!finRegAltFins.isEmpty()) {
                financeirosEditados.put(nuFin, campos);
                for (DynamicVO finRegAltFinVO : finRegAltFins) {

                    campos = financeirosEditados.get(nuFin);
                    if (campos == null) {
                        campos = new ArrayList<String>();
                    }
                    campos.add(finRegAltFinVO.asString("CAMPO"));
                }
                continue;
            }

            campos.add(" ");
            financeirosEditados.put(nuFin, campos);
        }
        Iterator ite = financeirosEditados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            Long nuFin = (Long) entry.getKey();
            Collection campos = (Collection) entry.getValue();
            Iterator ite2 = campos.iterator();
            while (ite2.hasNext()) {
                ((String) ite2.next()).trim();
            }
        }
    }

    /**
     * Zeroes every totaliser and the detail count before writing. Returns true if at least one
     * detail was processed.
     */
    private boolean geraDetail(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
        boolean result = false;
        Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Double> entry = ite.next();
            entry.setValue(Double.valueOf(0.0D));
        }
        this.numTotalDetalhe = 0;
        if (titAgrupados.isEmpty()) {
            // Only titles absent from financeirosEditados are written here; the rest are written
            // once per edited field below.
            for (Long nuFin : titulosGeracaoArquivo) {
                if (!financeirosEditados.containsKey(nuFin)) {
                    DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);
                    if (processaDetail(tituloVO, totalizadores)) {
                        result = true;
                    }
                }
            }
            if (!financeirosEditados.isEmpty()) {
                DynamicVO tituloVO = null;
                Iterator ite1 = financeirosEditados.entrySet().iterator();
                while (ite1.hasNext()) {
                    Map.Entry entry = (Map.Entry) ite1.next();
                    Long nuFin = (Long) entry.getKey();
                    Collection campos = (Collection) entry.getValue();
                    Iterator ite2 = campos.iterator();
                    while (ite2.hasNext()) {
                        String campo = ((String) ite2.next()).trim();
                        Collection financeiros = null;
                        // The blank placeholder matches rows with CAMPO " " or NULL. Only the
                        // first matching view row is used.
                        if (StringUtils.isEmpty(campo)) {
                            campo = " ";
                            financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
                        } else {
                            financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
                        }
                        if (!financeiros.isEmpty()) {
                            tituloVO = (DynamicVO) financeiros.iterator().next();
                        }
                        if (tituloVO != null && processaDetail(tituloVO, totalizadores)) {
                            // Passes the outer entry iterator so the title's map entry can be
                            // dropped once its change records are marked as sent.
                            atualizaRegistroAlteracaoFinanceiro(tituloVO, ite1);
                            tituloVO = null;
                            result = true;
                        }
                    }
                }
            }
        } else {
            // With grouped titles, only the grouped rows are written, together with their grouping
            // map.
            for (DynamicVO tituloVO : titAgrupados) {
                if (processaDetail(tituloVO, totalizadores, agrupamentos)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Entry point. Titles come from criteria (preferred over filtro) or, when neither is given,
     * from param.titulos as passed.
     */
    public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
        RemessaResult result = new RemessaResult();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Set<BigDecimal> ctas = new HashSet<BigDecimal>();
        NativeSql nSqlContas = null;
        ResultSet rsContas = null;
        try {
            nSqlContas = new NativeSql(jdbc);
            //Existem layouts que estão disponíveis para serem usados em função do codCtaInt.
            // Se for o caso, só efetuamos essa validação quando temos contas relacionadas a esse layout e a conta não está entre elas.
            nSqlContas.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE MODULO='B' AND CODFORMREM = :CODLAYOUT");
            nSqlContas.setNamedParameter("CODLAYOUT", param.codLayout);
            rsContas = nSqlContas.executeQuery();
            while (rsContas.next()) {
                ctas.add(rsContas.getBigDecimal("CODCTABCOINT"));
            }
        } finally {
            NativeSql.releaseResources(nSqlContas);
            JdbcUtils.closeResultSet(rsContas);
        }
        // An empty account set means the layout is not tied to any account, so any account is
        // accepted.
        if (ctas.size() > 0 && !ctas.contains(param.contaBancaria))
            throw SKError.registry(TSLevel.ERROR, "CORE_E00743", new IllegalArgumentException("O layout escolhido possui contas espec\u00edficas e a conta " + param.contaBancaria.toString() + " n\u00e3o consta entre essas."));

        Collection<Long> nuFins = new ArrayList<Long>();
        GeracaoRemessaHelper helper = new GeracaoRemessaHelper();
        if (param.filtro != null || param.criteria != null) {
            EntityDAO.CompiledCriteria compiledCriteria;
            if (param.criteria != null) {
                compiledCriteria = param.criteria;
            } else if (param.filtro != null) {
                String expression = param.filtro.getChildText("expression");
                Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
                compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(expression, filterExpParams.toArray());
            } else {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00744", new Exception("N\u00e3o foi poss\u00edvel gerar o arquivo. Nenhum filtro de t\u00edtulos foi definido."));
            }
            // This branch always throws. Either the totals are sent to the client and the call
            // ends with ServiceCanceledException, or an error is raised because no client event
            // was registered. No file is generated.
            if (param.verTotais) {
                ServiceContext serviceContext = ServiceContext.getCurrent();

                if (serviceContext != null && serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
                    TotaisRemessa totaisRem = getTotais(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                    Element totais = new Element("totais");

                    totais.setAttribute("qtdTitulosEntrada", totaisRem.qtdTitulosEntrada.toString());
                    totais.setAttribute("qtdTitulosAlteracao", totaisRem.qtdTitulosAlteracao.toString());
                    totais.setAttribute("qtdTitulosBaixa", totaisRem.qtdTitulosBaixa.toString());
                    totais.setAttribute("vlrTotDesdob", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobEntrada));
                    totais.setAttribute("vlrTotLiquido", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoEntrada));
                    totais.setAttribute("vlrTotDesdobBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobBaixa));
                    totais.setAttribute("vlrTotLiquidoBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoBaixa));
                    totais.addContent(param.filtro.detach());

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.client.event.totais.remessa", totais);
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00746", new ServiceCanceledException());
                } else {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00745", new Exception("Rotina solicitou visualiza\u00e7\u00e3o de totais mas n\u00e3o registrou um ClientEvent adequado."));
                }
            }

            // The scheduler gets the totals computed before generation.
            if (param.agendadorRemessa) {
                result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
            }

            // Inactive title types are checked on the query rows below. When param.tipoTitulo is
            // set, the list stays empty and no row is rejected.
            helper.validarTipoTituloInativo = false;
            ArrayList<BigDecimal> tipTitInativos = new ArrayList<BigDecimal>();
            if (param.tipoTitulo == null) {
                NativeSql sqlTipTitInativos;
                ResultSet rsTipTitInativos;
                sqlTipTitInativos = null;
                rsTipTitInativos = null;
                try {
                    sqlTipTitInativos = new NativeSql(jdbc);
                    sqlTipTitInativos.appendSql("SELECT CODTIPTIT FROM TGFTIT WHERE ATIVO='N'");
                    rsTipTitInativos = sqlTipTitInativos.executeQuery();
                    while (rsTipTitInativos.next()) {
                        tipTitInativos.add(rsTipTitInativos.getBigDecimal(1));
                    }

                } finally {
                    NativeSql.releaseResources(sqlTipTitInativos);
                    JdbcUtils.closeResultSet(rsTipTitInativos);
                }
            }

            NativeSql sql = null;
            ResultSet rs = null;
            try {
                sql = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                BigDecimal valorTotalCheque = BigDecimal.ZERO;
                try {
                    rs = sql.executeQuery();
                    while (rs.next()) {
                        //O tipo de título usado no financeiro precisa estar ATIVO
                        if (tipTitInativos.contains(rs.getBigDecimal("CODTIPTIT"))) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E00747", new Exception("Tipo de t\u00edtulo " + rs.getBigDecimal("CODTIPTIT") + " usado no Financeiro Nro. \u00danico " + rs.getBigDecimal("NUFIN") + " n\u00e3o est\u00e1 ativo."));
                        }
                        nuFins.add(rs.getLong("NUFIN"));
                        // A null VLRCHEQUE counts as zero in the cheque total.
                        valorTotalCheque = valorTotalCheque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRCHEQUE")));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
                helper.setValorTotalCheque(valorTotalCheque);
                helper.setCompiledCriteriaFiltro(compiledCriteria);
            } finally {
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rs);
            }

            // Outro SQL para filtrar especificamente os financeiros excluídos

            try {
                // Excluded titles for the account are appended after the filtered ones and count
                // toward qtdTitulosProcessados.
                sql = buildSQLFinanceirosExcluidos(jdbc, param.contaBancaria);
                try {
                    rs = sql.executeQuery();

                    while (rs.next()) {
                        nuFins.add(rs.getLong("NUFIN"));

                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(sql);
            }


        } else nuFins = param.titulos;

        if (nuFins.isEmpty()) {
            String msg = "N\u00e3o \u00e9 poss\u00edvel gerar o arquivo.\r\nN\u00e3o foram encontrados titulos para o filtro utilizado.";
            // The scheduler gets DataNotFoundFilter; interactive callers get a plain exception
            // with the same message.
            if (param.agendadorRemessa) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00748", new DataNotFoundFilter(msg));
            }
            throw SKError.registry(TSLevel.ERROR, "CORE_E00749", new Exception(msg));
        }

        // Runs before any file is written, on the full title list, including excluded titles and
        // those passed directly.
        ComplianceRegistrosHelper.isMovBloq("FIN", nuFins);
        helper.setContaBancaria(param.contaBancaria);
        helper.setCodLayout(param.codLayout);
        helper.setAgruparPagamentos(param.agruparPagamentos);
        helper.setRegistrarBancoConta(param.registrarBancoConta);
        helper.setGerarNossoNum(param.gerarNossoNum);
        helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
        helper.setCodUsuLogado(param.codUsuLogado);
        helper.setNomeArquivo(param.nomeArquivo);
        helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
        helper.setTipoTitulo(param.tipoTitulo);
        helper.setUtilizarContaTitulo(param.utilizarContaTitulo);

        File arquivoGerado = helper.gerarArquivo(nuFins);

        BigDecimal logcodLayout = param.codLayout;
        BigDecimal codUsu = param.codUsuLogado;
        BigDecimal contaBancaria = param.contaBancaria;
        GeracaoRemessaHelper helperRemessa = helper;
        // The file content is read now, so the async task depends only on captured values and not
        // on the file.
        String arquivoRemessa = FileUtils.readFileToString(arquivoGerado);
        final Collection<Long> nuFinsRemessa = nuFins;
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logFormatadorRemessa", false, false);
        // Failures in the format log or the remittance history are swallowed and never affect the
        // returned result.
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    InspetorHelper.logFormatadorRemessa(logcodLayout, codUsu);
                    criaHistoricoRemessa(helperRemessa, arquivoRemessa, nuFinsRemessa, logcodLayout, contaBancaria);
                } catch (Exception e) {
                }
            }
        });
        AsyncAction.addTask(task);

        result.numeroRemessa = helper.getNumeroRemessa();
        result.nomeArquivo = helper.getNomeArquivo();
        result.arquivoGerado = arquivoGerado;
        result.dataGeracao = helper.getDataGeracaoArquivo();

        result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
        // File size in bytes, as reported by File.length().
        result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());

        return result;
    }

}
