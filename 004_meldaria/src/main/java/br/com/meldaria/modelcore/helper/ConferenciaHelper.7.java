package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ConferenciaHelper {

    /**
     * Resolved once per instance and used by all instance methods.
     */
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private DynamicVO cabVO;

    /**
     * One product line of a conference: counted against ordered quantity, with lot and unit data.
     * toString prints only the fields used when tracing divergences.
     */
    public static class InfoProdutoConferencia {
        public BigDecimal codProd;
        public BigDecimal qtdConf;
        public BigDecimal qtdPedido;
        public BigDecimal minseq;
        public String codVol;
        public String codVolConf;
        public String controle;
        public String referencia;
        public String refForn;
        public String descricaoProduto;
        public String complementoDescricao;
        public String tipControle;
        public boolean usouLoteGenerico;
        public BigDecimal codUma;
        public String marca;
        public BigDecimal decQtd;
        public BigDecimal codGrupoProd;
        public String descrGrupoProd;

        @Override
        public String toString() {
            return "\n-------\n" +
                    "CODPROD: " + codProd + "\n" +
                    "QTDCONFERIDA: " + qtdConf + "\n" +
                    "QTDPEDIDO: " + qtdPedido + "\n" +
                    "CONTROLE: " + controle + "\n" +
                    "USOULTGENERICO: " + usouLoteGenerico + "\n" +
                    "CODUMA: " + codUma + "\n" +
                    "-------\n";
        }
    }

    private static boolean existeProdutoParaConferir(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("\tSELECT 1 ");
            sql.appendSql(" FROM TGFITE ITE ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("   ITE.NUNOTA = :NUNOTA ");
            // An item counts if it is pending, or if the note's TIPMOV is V, C, D, E or T, which
            // need no pending item.
            sql.appendSql("   AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T'))) ");
            sql.appendSql("   AND EXISTS(SELECT 1 ");
            sql.appendSql("              FROM TGFPRO PROD ");
            // A null EXCLUIRCONF is treated the same as 'N'.
            sql.appendSql("              WHERE (PROD.EXCLUIRCONF IS NULL OR PROD.EXCLUIRCONF = 'N') ");
            sql.appendSql("                 AND PROD.CODPROD = ITE.CODPROD) ");
            sql.setNamedParameter("NUNOTA", nuNota);
            ResultSet rs = sql.executeQuery();

            return rs.next();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Converts qtdConferida using the product's alternative volume codVol. When codVol is null,
     * qtdConferida is returned as is.
     */
    public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtdConferida) throws Exception {
        BigDecimal qtdVolumePadrao = qtdConferida;

        DynamicVO volumeAlternativoVO = null;
        if (codVol != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The key column stores a single space for "no lot", so null or empty controle is
            // mapped to it.
            controle = StringUtils.getEmptyAsNull(controle) == null ? " " : controle;
            try {
                volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVol, controle});
            } catch (FinderException e) {
                // If there is no row for this lot, the generic-lot row is tried. If neither
                // exists, the quantity is returned unconverted.
                try {
                    volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVol, " "});
                } catch (FinderException e1) {

                }
            }

            if (volumeAlternativoVO != null) {
                ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();

                conversor.configurarPeloVolumeAlternativoVO(volumeAlternativoVO);

                qtdVolumePadrao = conversor.converte(qtdConferida, true);
            }
        }

        return qtdVolumePadrao;
    }

    public static boolean itensParticipamConferencia(BigDecimal nuNota) throws Exception {
        // SEQUENCIA > 0 keeps items with zero or negative sequence out of the check.
        Collection itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? AND this.SEQUENCIA > 0",
                        new Object[]{nuNota}));

        // The two flags are gathered independently. The pending item does not have to be the one
        // whose product requires conference. An empty item list returns false.
        boolean existeProdutoQueExigeConferencia = false;
        boolean existeItemPendente = false;

        boolean exigeItemPendenteParaTipMov = exigeItemPendenteParaTipMov(nuNota);

        Iterator iteItens = itens.iterator();

        while (iteItens.hasNext()) {
            DynamicVO itemVO = (DynamicVO) iteItens.next();

            DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

            if (!("S".equals(produtoVO.asString("EXCLUIRCONF")))) {
                existeProdutoQueExigeConferencia = true;
            }

            if ("S".equals(itemVO.asString("PENDENTE"))) {
                existeItemPendente = true;
            }
        }

        return existeProdutoQueExigeConferencia && (existeItemPendente || !exigeItemPendenteParaTipMov);
    }

    private static boolean exigeItemPendenteParaTipMov(BigDecimal nuNota) throws Exception {
        boolean exigeItemPendente = false;

        if (nuNota != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "CabecalhoNota", new Object[]{nuNota});

            // True when TIPMOV is found inside the string "O-P", as with O or P. When nuNota is
            // null, the result is false.
            exigeItemPendente = ("O-P").indexOf(cabVO.asString("TIPMOV")) > -1;
        }

        return exigeItemPendente;
    }

    public void atualizaPesoVolNota(BigDecimal nuNota, BigDecimal numConf, BigDecimal peso, BigDecimal qtdVol) throws Exception {
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO notaVO = (DynamicVO) cabEntity.getValueObject();

        if (notaVO != null) {

            // Weight and PESOBRUTOMANUAL are written together. An empty peso, per
            // BigDecimalUtil.isEmpty, leaves both as they were.
            if (!BigDecimalUtil.isEmpty(peso)) {
                notaVO.setProperty("PESOBRUTO", peso);
                notaVO.setProperty("PESOBRUTOMANUAL", "S");
            }

            // The volume count is written to both the note header and the conference header so
            // they stay equal.
            if (!BigDecimalUtil.isEmpty(qtdVol)) {
                notaVO.setProperty("QTDVOL", qtdVol);
                PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{numConf});
                DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

                conferenciaVO.setProperty("QTDVOL", qtdVol);
                conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
            }

            // The note header is saved after the conference header.
            cabEntity.setValueObject((EntityVO) notaVO);
        }
    }

    public void imprimeEtiqueta(BigDecimal nuEtiqPeso, BigDecimal codPesoCon, BigDecimal nuConf, BigDecimal seqConf) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Null is read as zero. A label is printed only when both the report number and the
            // weighing code are non-zero.
            if ((BigDecimalUtil.getValueOrZero(nuEtiqPeso).compareTo(BigDecimal.ZERO) != 0) &&
                    (BigDecimalUtil.getValueOrZero(codPesoCon).compareTo(BigDecimal.ZERO) != 0)) {
                Map<String, Object> reportParams = buildReportParams(codPesoCon, nuConf, seqConf);
                Report report = ReportManager.getInstance().getReport(nuEtiqPeso, dwfEntityFacade);

                // An unknown report number prints nothing and raises no error.
                if (report != null) {
                    // The report is filled over the same connection as the session opened above.
                    JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
                    byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

                    PrintManager printManager = PrintManager.getInstance();

                    AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                    BigDecimal userId = authInfo.getUserID();
                    String userName = authInfo.getName();

                    String jobDescription = jasperPrint.getName();

                    PrintInfo printInfo = new PrintInfo();

                    // Always one copy, sent to the fixed local printer name given below.
                    printInfo.setCopies(1);
                    printInfo.setDocument(conteudo);
                    printInfo.setDocTaste(DocTaste.JASPER);
                    printInfo.setDocType(DocType.RELATORIO);
                    printInfo.setLocalPrinterName("SEM IMPRESSORA");
                    printInfo.setJobDescription(jobDescription);
                    printInfo.setUserId(userId);
                    printInfo.setUserName(userName);

                    printManager.print(printInfo);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private Map<String, Object> buildReportParams(final BigDecimal codPesoConf, final BigDecimal nuConf, final BigDecimal seqConf) throws Exception {
        JdbcWrapper jdbc = null;
        jdbc = dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        Map<String, Object> reportParams = new HashMap<>();

        // An empty directory parameter is passed to the report as null.
        String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

        // The report queries through this connection, which comes from a session this method opens
        // itself.
        reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
        reportParams.put("PK_CODPCON", codPesoConf);
        reportParams.put("PK_NUCONF", nuConf);
        reportParams.put("PK_SEQCONF", seqConf);

        reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
        reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());

        return reportParams;
    }

    public static Element getProdutosDivergentes(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            ConferenciaHelper helper = new ConferenciaHelper(nuNota);
            Collection<InfoProdutoConferencia> lista = helper.getListaProdutosConferidos(jdbc, false);
            final Map<BigDecimal, BigDecimal> saldoLotesProduto = new HashMap<>();
            Element divergencias = new Element("DIVERGENCIAS");

            // When nothing has been counted, the element is returned with no CONFERENCIA_INICIADA
            // attribute and no children.
            if (!lista.isEmpty()) {
                XMLUtils.setAttibuteValue(divergencias, "CONFERENCIA_INICIADA", "true");
                for (InfoProdutoConferencia infoProduto : lista) {
                    // Per product, sums qtdConf - qtdPedido over lot-controlled lines that used
                    // the generic lot. For example, lines 5/3 and 1/4 give a SALDO of -1.
                    if (("L").equals(infoProduto.tipControle) && infoProduto.usouLoteGenerico) {
                        BigDecimal saldo = BigDecimalUtil.getValueOrZero(saldoLotesProduto.get(infoProduto.codProd));
                        saldoLotesProduto.put(infoProduto.codProd, saldo.add(infoProduto.qtdConf.subtract(infoProduto.qtdPedido)));
                    }

                    // compareTo ignores scale, so 2.0 and 2.00 do not count as a divergence.
                    if (infoProduto.qtdConf.compareTo(infoProduto.qtdPedido) != 0) {
                        Element produto = new Element("PRODUTO");
                        XMLUtils.addContentElement(produto, "CODPROD", infoProduto.codProd);
                        XMLUtils.addContentElement(produto, "QTDCONF", infoProduto.qtdConf);
                        XMLUtils.addContentElement(produto, "QTDPED", infoProduto.qtdPedido);
                        XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);

                        divergencias.addContent(produto);
                    }
                }

                // SALDOLOTE elements come out in HashMap order, which is not the product order.
                for (BigDecimal codProd : saldoLotesProduto.keySet()) {
                    Element sl = new Element("SALDOLOTE");
                    XMLUtils.setAttibuteValue(sl, "CODPROD", codProd);
                    XMLUtils.setAttibuteValue(sl, "SALDO", saldoLotesProduto.get(codProd));
                    divergencias.addContent(sl);
                }
            }

            return divergencias;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Scales each positive field in CAMPOS_TOTAL_ITEM by qtdEnt / qtdOri, rounded to 2 places. For
     * example, 100.00 with qtdOri 10 and qtdEnt 4 becomes 40.00. A null or zero quantity on either
     * side leaves every field unchanged, which also keeps the division away from zero.
     */
    private void proporcional(DynamicVO itemVO, BigDecimal qtdOri, BigDecimal qtdEnt) {
        if (BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue() != 0) {
            for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
                double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
                if (valor > 0) {
                    itemVO.setProperty(CAMPOS_TOTAL_ITEM[i], BigDecimalUtil.getRounded(valor / qtdOri.doubleValue() * qtdEnt.doubleValue(), 2));
                }
            }
        }
    }

    public static void resolverCamposItemPedido(DynamicVO itemVO) throws Exception {
        // Needed so the CODBARRAS and REFERENCIA properties, which are not entity fields, can be
        // set on the VO.
        itemVO.setAceptTransientProperties(true);
        String codBarras = null;
        String referencia = null;
        String exibirCodaArras = NativeSql.getString("EXIBIRCODBARRAS", "TGFCCO",
                "exists (select 1 from tgfcab c inner join tgftop t on t.codtipoper = c.codtipoper and t.dhalter = c.dhtipoper where c.nunota = ? and tgfcco.NUCCO = t.nucco)", new Object[]{itemVO.asBigDecimal("NUNOTA")});

        // A null or "N" setting leaves both CODBARRAS and REFERENCIA null. "A" tries stock, then
        // alternative volume, then unit, then any code for the product. Every other value tries
        // unit first and stock third. Both chains fall back to the product's REFERENCIA.
        if ((exibirCodaArras == null) || ("N").equals(exibirCodaArras)) {
            //noop
        } else if ("A".equals(exibirCodaArras)) {
            codBarras = getCobBarraEstoque(itemVO);
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraVolumeAlternativo(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraUsandoUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraSemUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = itemVO.asString("Produto.REFERENCIA");
            }
        } else {
            codBarras = getCobBarraUsandoUnidade(itemVO);
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraSemUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraEstoque(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraVolumeAlternativo(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = itemVO.asString("Produto.REFERENCIA");
            }
        }

        // Order matters: the remaining quantity is worked out in the item's own unit first, and
        // only then converted. For example, QTDNEG 10, QTDENTREGUE 3 and QTDCONFERIDA 2 give 5,
        // and that 5 is what gets converted.
        processaQuantidade(itemVO);
        processaUnidadeAlternativa(itemVO);

        itemVO.setProperty("CODBARRAS", codBarras);
        // REFERENCIA is filled only when some barcode, or the reference fallback, produced a
        // non-null value.
        if (codBarras != null) {
            referencia = itemVO.asString("Produto.REFERENCIA");
        }
        itemVO.setProperty("REFERENCIA", referencia);
    }

    /**
     * Only products whose TIPCONTEST is not N or E are looked up in stock. With several stock
     * rows, the first returned is used.
     */
    private static String getCobBarraEstoque(DynamicVO itemVO) throws Exception {
        DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
        String codBarras = null;

        // A null TIPCONTEST makes indexOf throw.
        if ("N-E".indexOf(produtoVO.asString("TIPCONTEST")) == -1) {
            Collection estoques = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinder(new FinderWrapper("Estoque",
                            "this.CODPROD = ? AND this.CONTROLE = ? ",
                            new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")}));

            if (!estoques.isEmpty()) {
                PersistentLocalEntity estoque = (PersistentLocalEntity) estoques.iterator().next();
                DynamicVO estoqueVO = (DynamicVO) estoque.getValueObject();

                codBarras = estoqueVO.asString("CODBARRA");
            }
        }

        return codBarras;
    }

    private static String getCobBarraVolumeAlternativo(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        FinderWrapper finder = new FinderWrapper("VolumeAlternativo",
                "this.CODPROD = ? AND "
                        + "this.CODVOL = ? AND "
                        + "(this.CONTROLE = ' ' OR "
                        + "this.CONTROLE = ?) ",
                new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE")});

        // A blank-space CONTROLE sorts after any real lot in descending order, so the lot-specific
        // row is preferred over the generic one.
        finder.setOrderBy("this.CONTROLE DESC");

        Collection volumes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

        if (!volumes.isEmpty()) {
            PersistentLocalEntity volumeAlternativo = (PersistentLocalEntity) volumes.iterator().next();
            DynamicVO volumeAlternativoVO = (DynamicVO) volumeAlternativo.getValueObject();

            codBarras = volumeAlternativoVO.asString("CODBARRA");
        }

        return codBarras;
    }

    private static String getCobBarraUsandoUnidade(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("CodigoBarras",
                        "this.CODPROD = ? AND this.CODVOL = ? ",
                        new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL")}));

        if (!codigosBarras.isEmpty()) {
            PersistentLocalEntity codigoBarras = (PersistentLocalEntity) codigosBarras.iterator().next();
            DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();

            codBarras = codBarrasVO.asString("CODBARRA");
        }

        return codBarras;
    }

    /**
     * Takes the first code found for the product, whatever its unit.
     */
    private static String getCobBarraSemUnidade(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("CodigoBarras",
                        "this.CODPROD = ? ",
                        new Object[]{itemVO.asBigDecimal("CODPROD")}));

        if (!codigosBarras.isEmpty()) {
            PersistentLocalEntity codigoBarras = (PersistentLocalEntity) codigosBarras.iterator().next();
            DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();

            codBarras = codBarrasVO.asString("CODBARRA");
        }

        return codBarras;
    }

    private static void processaQuantidade(DynamicVO itemVO) throws Exception {
        BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
        BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
        BigDecimal qtdConferida = itemVO.asBigDecimalOrZero("QTDCONFERIDA");

        itemVO.setProperty("QTDNEG", qtdNeg.subtract(qtdEntregue).subtract(qtdConferida));
    }

    private static void processaUnidadeAlternativa(DynamicVO itemVO) throws Exception {
        DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

        // Runs only when the item's unit differs from the product's base unit. Without an
        // alternative volume row, QTDNEG stays unconverted.
        if (!produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"))) {
            DynamicVO unidAlternativaVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
                    itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), false);

            if (unidAlternativaVO != null) {
                itemVO.setProperty("QTDNEG",
                        UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimalOrZero("QTDNEG"), unidAlternativaVO));
            }
        }
    }

    /**
     * A stored configuration under code zero wins. Otherwise the JSON resource bundled with this
     * class is converted to XML under a "config" root.
     */
    public static Element getConfiguracaoColetorPadrao() throws Exception {
        Element configAsXML = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.mgecom.conf.layout.coletor.conferencia.ConfiguracaoLayoutColetorConferenciaID");
        if (configAsXML != null) {
            return configAsXML;
        }

        JsonObject configAsJson = JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(ConferenciaHelper.class, "ConferenciaHelper_configuracaoPadraoColetor.json"));
        return Json2XMLParser.jsonToElement("config", configAsJson);
    }
}
