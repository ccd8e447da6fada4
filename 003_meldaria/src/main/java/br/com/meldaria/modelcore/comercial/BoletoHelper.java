package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class BoletoHelper {

    private static final String TIPO_ANEXO_IMPRESSAO = "I";

    public static final String PATH_TEMPLATE = "br/com/meldaria/modelcore/templates/";

    public static final String BOLETO_JRXML = "boleto_template.jrxml";

    public static final String DIR_BOLETOS_ANEXOS = "Sistema/boletos";

    public static final int CAMPOS_ADICIONAIS_TEMPLATE = 0;

    public static final int CAMPOS_ADICIONAIS_QUERY = 1;

    public static final int SAIDA_BOLETO_VISUALIZACAO_PDF = 1;
    public static final int SAIDA_BOLETO_IMPRESSAO = 0;

    private static final int AGRUPAMENTO_BOLETO_POR_NUFIN = 1;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO = 2;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO_DUP = 3;
    private static final int AGRUPAMENTO_BOLETO_POR_NOSSO_NUMERO = 4;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO = 5;

    public static final int ORDEM_PARCEIRO_NENHUMA = 1;
    public static final int ORDEM_PARCEIRO_NOME = 2;
    public static final int ORDEM_PARCEIRO_RAZAO_SOCIAL = 3;

    private static final String TIPO_PARAMETRO_TEXTO = "TEXTO";
    private static final String TIPO_PARAMETRO_LOGICO = "LOGICO";
    private static final String TIPO_PARAMETRO_INTEIRO = "INTEIRO";

    private static String IMPRIMIR = "I";
    private static String ENVIAR_POR_EMAIL = "E";
    private static String PREPARAR = "P";

    private Collection<ImpressaoSolicitada> impressoesSolicitadas;

    private InfoBoleto infoBoleto;

    private EntityFacade dwfEntityFacade;
    private boolean emailEnviado = false;
    private ConfiguracaoBoleto configBoleto;
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    private DynamicVO contaBancariaVO = null;

    private DynamicVO filaImpressaoVO = null;

    private DynamicVO finVO = null;
    private DynamicVO naturezaCtaBancariaVO = null;

    private byte[] boletosPDF = null;

    private Collection emailsNaoEnviados;

    private int qtdEmailEnviados;
    private int qtdBoletosGerados;
    private int qtdBoletosPreparados;
    private int qtdBoletosEnviadosParaImpressao;

    private static Map<String, String> descrCampos = initializeDescrCampos();

    private static final long serialVersionUID = 1L;

    public BoletoHelper() throws Exception {

        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

        this.infoBoleto = new InfoBoleto();

        this.emailsNaoEnviados = new ArrayList();
    }

    public boolean getEmailEnviado() {
        return this.emailEnviado;
    }

    /**
     * Valid only after a generation method has set configBoleto with output type 1. Any other
     * output type, or no generated PDF, raises an error.
     */
    public byte[] getBoletosPDF() throws Exception {
        if (this.configBoleto.tipoSaidaBoleto != 1) {
            throw new Exception("Erro interno: impressão de boletos solicitada não houve geração de arquivos!");
        }

        if (this.boletosPDF == null) {
            throw new Exception("Visualização de boletos não gerada!");
        }

        return this.boletosPDF;
    }

    /**
     * Copies every field of the VO into the map under its upper-cased name, with the Java type
     * chosen from the column's Jape and SQL type. Fields whose Jape type matches no case below are
     * left out.
     */
    private void buildMapFromEntity(String instanceName, DynamicVO vo, Map<String, Object> camposQueryBoletos) throws Exception {
        EntityDAO dao = this.dwfEntityFacade.getDAOInstance(instanceName);

        SQLProvider sqlProvider = dao.getSQLProvider();
        Map<String, EntityPropertyDescriptor> fieldsByName = sqlProvider.getAllFieldsByName();

        Iterator iterator = fieldsByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EntityPropertyDescriptor> entry = (Map.Entry) iterator.next();
            String fieldName = ((String) entry.getKey()).toUpperCase();

            // CODBARRA is skipped so that the map's CODBARRA key comes only from CODIGOBARRA,
            // whatever the field order. CODIGOBARRA is still copied under its own name below.
            if (fieldName.equals("CODBARRA")) {
                continue;
            }

            if (fieldName.equals("CODIGOBARRA"))
            {
                String sValue = vo.asString(fieldName);

                camposQueryBoletos.put("CODBARRA", sValue);
            }

            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

            DBColumnMetadata cmd = epd.getColumnMetadata();

            switch (cmd.getJapeType()) {
                case 0:
                    Timestamp tValue = vo.asTimestamp(fieldName);

                    camposQueryBoletos.put(fieldName, tValue);

                    break;

                case 1:
                    String sValue = vo.asString(fieldName);

                    camposQueryBoletos.put(fieldName, sValue);

                    break;

                case 2:
                    switch (cmd.getSqlDataType()) {
                        case 6:
                        case 7:
                        case 8:
                            // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as
                            // 0.1 rather than its binary expansion.
                            BigDecimal bValue = BigDecimal.valueOf(vo.asDouble(fieldName));

                            camposQueryBoletos.put(fieldName, bValue);

                            break;

                        default:
                            // Values more than 9 digits wide are read as long to avoid int
                            // overflow. A null value becomes 0 and any fraction is dropped, so
                            // 12.7 is stored as 12.
                            if ((cmd.getSqlDataType() == 3) && (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1)) {
                                BigDecimal dValue = BigDecimal.valueOf(vo.asDouble(fieldName));

                                camposQueryBoletos.put(fieldName, dValue);
                            } else if (cmd.getColumnSize() > 9) {
                                Long lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());

                                camposQueryBoletos.put(fieldName, BigDecimal.valueOf(lValue.longValue()));
                            } else {
                                Integer iValue = new Integer(vo.asInt(fieldName));

                                camposQueryBoletos.put(fieldName, BigDecimal.valueOf(iValue.intValue()));
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Copies the current row under its column labels, using 1-based JDBC indexes. Only numeric,
     * date and text columns are copied, and CODBARRA is skipped.
     */
    private void buildMapFromResultSet(ResultSet rs, Map<String, Object> camposQueryBoletos) throws Exception {
        ResultSetMetaData metaData = rs.getMetaData();
        int numColumns = metaData.getColumnCount();

        for (int j = 0; j < numColumns; j++) {
            Class<?> type = Class.forName(metaData.getColumnClassName(j + 1));

            String coluna = metaData.getColumnLabel(j + 1);
            if (coluna.equals("CODBARRA")) {
                continue;
            }
            if (Number.class.isAssignableFrom(type)) {
                if ((type.equals(Double.class)) || (type.equals(Float.class))) {
                    camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getDouble(j + 1)));
                } else {
                    // A BigDecimal column can report scale 0 while holding fractions, so the
                    // value's own scale decides. For example, 12.50 has scale 2 and is read as a
                    // double instead of being cut to the int 12.
                    int scale = metaData.getScale(j + 1);

                    if (BigDecimal.class.isAssignableFrom(type)) {
                        BigDecimal b = rs.getBigDecimal(j + 1);
                        if ((b != null) && (scale == 0)) {
                            scale = b.scale();
                        }

                    }

                    if (scale == 0) {
                        // Precision up to 9 digits always fits an int; wider columns are read as
                        // long, since 9999999999 would overflow an int. JDBC getInt and getLong
                        // return 0 for SQL NULL.
                        if (metaData.getPrecision(j + 1) <= 9) {
                            camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getInt(j + 1)));
                        } else {
                            camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getLong(j + 1)));
                        }
                    } else {
                        camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getDouble(j + 1)));
                    }
                }
            } else if ((Timestamp.class.isAssignableFrom(type)) || (Date.class.isAssignableFrom(type)) || (java.util.Date.class.isAssignableFrom(type))) {
                // All date kinds are stored as Timestamp.
                camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getTimestamp(j + 1));
            } else if (String.class.isAssignableFrom(type)) {
                camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getString(j + 1));
            }
        }
    }

    /**
     * Generates the PDF for one group of boletos and adds it, with the related notes when
     * configured, to the partner's bundle in anexosParceiro.
     */
    private void buildAnexosParceiro(Collection<Map<String, Object>> boletosAgrupados, Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
        Map<BigDecimal, BigDecimal> nuNotas = new HashMap();

        BigDecimal codParc = null;

        if (this.configBoleto.isEnviarNotaJuntoComBoleto()) {
            for (Iterator localIterator = boletosAgrupados.iterator(); localIterator.hasNext(); ) {
                Map<String, Object> item = (Map) localIterator.next();

                if (codParc == null) {
                    codParc = (BigDecimal) item.get("CODPARC");
                }

                // When billing produced more than one note, the full list is attached once, filled
                // on the first item. Otherwise each item's NUNOTA is used. Keys equal values, so
                // the map works as a set without duplicates.
                if ((this.configBoleto.notasGeradasFaturamento != null) && (this.configBoleto.notasGeradasFaturamento.size() > 1)) {
                    if (nuNotas.isEmpty()) {
                        for (BigDecimal nuNota : this.configBoleto.notasGeradasFaturamento) {
                            nuNotas.put(nuNota, nuNota);
                        }
                    }
                } else {
                    BigDecimal nuNota = (BigDecimal) item.get("NUNOTA");

                    nuNotas.put(nuNota, nuNota);
                }
            }

            // Items without NUNOTA add a null key, which must not reach adicionaPDFNota.
            nuNotas.remove(null);
        } else {
            // This branch requires a non-empty group. Every group is filed under the partner of
            // its first item.
            codParc = (BigDecimal) ((Map) boletosAgrupados.iterator().next()).get("CODPARC");
        }

        DynamicVO relVO = null;

        if (this.configBoleto.codigoRelatorio != null) {
            relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{this.configBoleto.codigoRelatorio});
        }

        String prefixoAnexo = null;

        if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null)) {
            prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");
        }

        BoletosAnexo anexos = null;
        // Reusing the bundle puts every group of one partner into a single attachment set. The
        // prefix comes only from the call that creates the bundle.
        if (anexosParceiro.containsKey(codParc)) {
            anexos = (BoletosAnexo) anexosParceiro.get(codParc);
        } else {
            anexos = new BoletosAnexo(this.finVO.asBigDecimal("CODEMP"), prefixoAnexo);
        }

        byte[] pdfBoletoParceiro = gerarPdf(boletosAgrupados);

        anexos.addBoletos(pdfBoletoParceiro, boletosAgrupados);

        if (!nuNotas.isEmpty()) {
            for (BigDecimal nuNota : nuNotas.values()) {
                // The bundle is stored only at the end of this method, so a null lookup here means
                // the partner had no bundle before this call and there are no earlier notes to
                // check.
                if (anexosParceiro.get(codParc) == null) {
                    adicionaPDFNota(nuNota, anexos);
                } else {
                    boolean podeAdicionarNota = true;
                    for (BoletoHelper.NotaImpressa notaImp : anexosParceiro.get(codParc).notas) {
                        // Note numbers are compared with intValue, so 10 and 10.0 count as the
                        // same note, which BigDecimal.equals would not. A note already in this
                        // partner's bundle from an earlier group is not attached twice.
                        if (notaImp.nuNota.intValue() == nuNota.intValue()) {
                            podeAdicionarNota = false;
                            break;
                        }
                    }
                    if (podeAdicionarNota)
                        adicionaPDFNota(nuNota, anexos);
                }
            }
        }
        // This counts boletos, one per item in the group, not generated PDFs.
        this.qtdBoletosGerados += boletosAgrupados.size();

        // This store must stay after the note loop, because that loop uses the absence of the key
        // to tell a new partner from a returning one.
        anexosParceiro.put(codParc, anexos);
    }

    /**
     * Prints the note and adds its PDF, plus any non-empty dependent reports, to the bundle. An
     * empty nuNota adds nothing.
     */
    private void adicionaPDFNota(BigDecimal nuNota, BoletosAnexo anexos) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            if (BigDecimalUtil.isEmpty(nuNota)) {
                return;
            }

            ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();

            impressaoNotaHelpper.setIgnorarCopias(true);

            impressaoNotaHelpper.inicializaNota(nuNota);

            impressaoNotaHelpper.validacoesImpressaoNota();

            Collection<DynamicVO> tsiAtaVOs = impressaoNotaHelpper.gerarJasperPrintAnexo();

            if (!tsiAtaVOs.isEmpty()) {
                DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

                DynamicVO tsiAtaVO = (DynamicVO) tsiAtaVOs.iterator().next();

                // The serialized blob is used only when the VO does not already carry a
                // JasperPrint object.
                byte[] jasperPrintAsByteArray = tsiAtaVO.asBlob("CONTEUDO");

                String numeroNota = null;
                // The NFS-e number is preferred for naming. Without it, a null NUMNOTA becomes
                // "0".
                if (StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE")) != null)
                    numeroNota = cabVO.asString("NUMNFSE");
                else {
                    numeroNota = cabVO.asBigDecimalOrZero("NUMNOTA").toString();
                }

                JasperPrint jp = null;

                if (tsiAtaVO.containsProperty("JASPERPRINT")) {
                    jp = (JasperPrint) tsiAtaVO.getProperty("JASPERPRINT");
                } else {
                    jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray)).readObject();
                }

                DynamicVO relVO = null;

                if (impressaoNotaHelpper.getNumeroRelatorioFormatado() != null) {
                    relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{impressaoNotaHelpper.getNumeroRelatorioFormatado()});
                }

                String prefixoAnexo = null;

                if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null)) {
                    prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");
                }

                anexos.addNota(JasperExportManager.exportReportToPdf(jp), numeroNota, nuNota, prefixoAnexo);

                if ((relVO != null) && (relVO.asInt("NURFEDEPENDENTE") > 0)) {
                    jdbc = this.dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();

                    // The parameters are built once and shared by every dependent report, with
                    // NUNOTA set to this note.
                    Map<String, Object> parameters = buildMapParameters(jdbc.getConnection());
                    parameters.put("NUNOTA", nuNota);

                    // This follows the chain of dependent reports until one has no NURFEDEPENDENTE
                    // above zero. The chain must end, because the loop has no other exit.
                    while (relVO.asInt("NURFEDEPENDENTE") > 0) {
                        relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{relVO.asBigDecimal("NURFEDEPENDENTE")});

                        Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"), this.dwfEntityFacade);

                        jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());

                        if (jp.getPages().size() > 0) {
                            // The file name is the description with spaces turned into
                            // underscores, plus the note number. For example, "Ficha Tecnica" and
                            // 1234 give "Ficha_Tecnica_1234".
                            prefixoAnexo = new StringBuilder().append(relVO.asString("DESCRICAO").replaceAll(" ", "_")).append("_").append(numeroNota).toString();

                            anexos.addOutrosRelatorios(prefixoAnexo, JasperExportManager.exportReportToPdf(jp));
                        }
                    }

                }
            }
        } catch (Exception e) {
            // An empty data source means there is nothing to print for the note or a dependent
            // report. The boleto goes on without it, and attachments already added stay.
            if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class))
                return;
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void gerarBoletoPorNota(BigDecimal nuNota) throws Exception {
        gerarBoletoPorNota(nuNota, false, null);
    }

    public void gerarBoletoPorNota(BigDecimal nuNota, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        gerarBoletoPorNota(nuNota, false, configuracaoBoleto);
    }

    public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb) throws Exception {
        gerarBoletoPorNota(nuNota, ehPedidoWeb, null);
    }

    public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        if (configuracaoBoleto == null) {
            this.configBoleto = new ConfiguracaoBoleto();
        } else {

            this.configBoleto = configuracaoBoleto;
        }

        // This is forced even on a configuration passed by the caller, and that object is changed
        // in place.
        this.configBoleto.usaContaBcoFinanceiros = true;

        inicializaNota(nuNota);

        validacoesImpressaoBoleta(true, ehPedidoWeb);

        gerarBoleto();
    }

    private void validaTipoTitulo(BigDecimal tipoTitulo) throws Exception {
        DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{tipoTitulo});

        if ("N".equals(titVO.asString("ATIVO"))) {
            throw new Exception(new StringBuilder().append("Tipo de título '").append(titVO.asInt("CODTIPTIT")).append("-").append(titVO.asString("DESCRTIPTIT")).append("' não está ativo.").toString());
        }
    }

    private void validarGeracaoBoletoGrafico() throws Exception {
        if ((this.configBoleto.tipoTitulo == null) || (this.configBoleto.tipoTitulo.intValue() <= 0)) {
            DynamicVO finVO;
            // Without a title type in the configuration, each selected record's own type is
            // checked, and one inactive type stops the whole run.
            for (Iterator<?> ite = this.configBoleto.financeirosSelecionados.iterator(); ite.hasNext(); ) {
                finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{(BigDecimal) ite.next()});

                validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
            }
        } else {
            validaTipoTitulo(this.configBoleto.tipoTitulo);
        }

        boolean paramBolContaFin = (Boolean) MGECoreParameter.getParameter("fin.gerar.boleto.apenas.conta.financeiro");
        if (paramBolContaFin) {
            // The account check runs only when an account was loaded. Every selected record must
            // then use that same CODCTABCOINT.
            if (this.contaBancariaVO != null) {
                DynamicVO finVO;
                for (Iterator<?> ite = this.configBoleto.financeirosSelecionados.iterator(); ite.hasNext(); ) {
                    finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{(BigDecimal) ite.next()});

                    if (paramBolContaFin) {
                        if (finVO.asInt("CODCTABCOINT") != this.contaBancariaVO.asInt("CODCTABCOINT")) {
                            throw new Exception(new StringBuilder().append("Conta bancária do título diferente da conta bancária '").append(this.contaBancariaVO.asInt("CODCTABCOINT")).append("-").append(this.contaBancariaVO.asString("DESCRICAO")).append("' para gerar nosso número.").toString());
                        }
                    }
                }
            }
        }
    }

    public void gerarBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        if (configuracaoBoleto == null) {
            throw new Exception("Erro Interno! Configuração Boleto nula!");
        }

        this.configBoleto = configuracaoBoleto;

        if (this.configBoleto.financeirosSelecionados.isEmpty()) {
            throw new Exception("Financeiros não encontrados para imprimir boleta!");
        }

        // The account is loaded before validation, which compares each record's account with it.
        if ((this.configBoleto.gerarNumeroBoleto) && (this.configBoleto.codCtaBcoInt != null) && (this.configBoleto.codCtaBcoInt.intValue() != 0)) {
            this.contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", this.configBoleto.codCtaBcoInt);
        }

        validarGeracaoBoletoGrafico();

        this.filaImpressaoVO = ImpressaoUtils.getFilaImpressao(this.dwfEntityFacade);

        gerarBoleto();
    }

    // Fills the entries of other financial records that have no value yet with the group total.
    private void preencheTotaisAgrupamento(Map<BigDecimal, BigDecimal> totaisAgrupamento, BigDecimal nufin, double vlrTotBoleto) throws Exception {
        // Replacing the value of a key that is already present is not a structural change to the
        // map, so this loop can keep iterating. Putting a new key here would break the iteration.
        Iterator<?> ite = totaisAgrupamento.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry) ite.next();
            BigDecimal nunico = (BigDecimal) entry.getKey();
            BigDecimal vlrBoleto = (BigDecimal) entry.getValue();

            if ((nunico.intValue() != nufin.intValue()) && (vlrBoleto == null)) {
                totaisAgrupamento.put(nunico, BigDecimal.valueOf(vlrTotBoleto));
            }
        }
    }

    /**
     * Holds one printed note's PDF. nuNota is what buildAnexosParceiro compares to avoid attaching
     * a note twice.
     */
    private static class NotaImpressa {
        private byte[] pdf;
        private String numeroNota;
        private BigDecimal nuNota;
        private String prefixoAnexo;

        public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota)
        {
            this.pdf = pdf;
            this.numeroNota = numeroNota;
            this.nuNota = nuNota;
        }

        public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
            this.pdf = pdf;
            this.numeroNota = numeroNota;
            this.nuNota = nuNota;
            this.prefixoAnexo = prefixoAnexo;
        }
    }
}
