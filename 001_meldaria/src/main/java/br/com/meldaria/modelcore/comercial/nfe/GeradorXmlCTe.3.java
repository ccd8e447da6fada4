package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds CT-e XML from a note loaded by carregaNota. All per-note state lives in fields, so one
 * instance handles one note at a time, and carregaNota must run before any builder.
 */
public class GeradorXmlCTe {
    /**
     * Two decimals with a point separator, e.g. 1234.5 becomes "1234.50".
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private static final Timestamp DATA_NT_02_2018_CTE = TimeUtils.buildData(15, 9, 2018);
    private int paramCODTABPMC;
    private int paramORDITENS;
    private int paramTIPTITGNREST;
    private Timestamp paramDtInicioUltimaNT;
    private NativeSql queTGFCAB;
    private NativeSql queTGFDIN;
    private NativeSql queTGFITE;
    private NativeSql queTotIcmsTGFITE;
    private NativeSql queTitulosDaNota;
    private NativeSql queTGFTAB;
    private StringBuffer sqlQueTGFITE;
    private StringBuffer sqlQueTGFDIN;
    private ResultSet rsetTGFCAB;
    private DynamicVO tipoOperacaoVO;
    private DynamicVO parceiroVO;
    private DynamicVO empresaVO;
    private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
    private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos = new HashMap<Timestamp, BigDecimal>();
    private EntityFacade dwfFacade;
    private JdbcWrapper jdbc;
    private boolean homologacao;
    private boolean agruparProdutosNfe;
    private int tipoImpItensNota;
    private int versao;
    private boolean ehCTeOS;

    public Element gerarXmlEPEC(BigDecimal numeroUnicoNota, String justificativa, ChaveNFe chaveCTe, Empresa empresa) throws Exception {
        carregaNota(numeroUnicoNota);

        Element eventoCTeElem = new Element("eventoCTe");
        eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(versao).toString());

        Element infEventoElem = new Element("infEvento");
        eventoCTeElem.addContent(infEventoElem);

        // The EPEC is always sent as sequence 1. The Id is "ID" + event code + CHAVECTE + the
        // sequence padded to two digits, e.g. "01".
        BigDecimal sequenciaEnvio = BigDecimal.ONE;

        StringBuilder idBuf = new StringBuilder();
        idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC)
                .append(rsetTGFCAB.getString("CHAVECTE"))
                .append(StringUtils.stringZero(sequenciaEnvio, 2));
        infEventoElem.setAttribute("Id", idBuf.toString());

        XMLUtils.addContentElement(infEventoElem, "cOrgao", SvcCTePorUf.buscaSvcPorUf(empresa.uf) == 7 ? "43" : "35");
        XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
        XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
        XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCTe.getChave());

        Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));

        SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String data = null;
        // From version 3 on, dhEvento carries the UF timezone suffix. Earlier versions send local
        // time without an offset.
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
        } else {
            data = formatDhEventoFormat.format(dhEvento);
        }

        XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
        XMLUtils.addContentElement(infEventoElem, "tpEvento", ServicosCTeHelper.EventosCTe.EPEC);
        XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

        Element detEventoElem = new Element("detEvento");

        detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(versao).toString());

        Element evEPECCTe = new Element("evEPECCTe");

        XMLUtils.addContentElement(evEPECCTe, "descEvento", "EPEC");
        XMLUtils.addContentElement(evEPECCTe, "xJust", justificativa);
        detEventoElem.addContent(evEPECCTe);

        queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

        ResultSet rset = null;
        BigDecimal vICMS = BigDecimal.ZERO;

        try {
            rset = queTotIcmsTGFITE.executeQuery();
            while (rset.next()) {
                // A null VLRICMS counts as zero, and a note without rows yields "0.00".
                vICMS = vICMS.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRICMS")));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        XMLUtils.addContentElement(evEPECCTe, "vICMS", dfValor2_en.format(vICMS));
        XMLUtils.addContentElement(evEPECCTe, "vTPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

        XMLUtils.addContentElement(evEPECCTe, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));

        // The tag name depends on the version: toma4 from version 3 on, toma04 before that.
        Element toma04 = null;
        if(CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            toma04 = new Element("toma4");
        } else {
            toma04 = new Element("toma04");
        }
        XMLUtils.addContentElement(toma04, "toma", getVlrToma());
        XMLUtils.addContentElement(toma04, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

        // Only TIPPESSOA "J" sends CNPJ. Any other value, including null, sends the document as
        // CPF.
        if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
            XMLUtils.addContentElement(toma04, "CNPJ", parceiroVO.asString("CGC_CPF"));
        } else {
            XMLUtils.addContentElement(toma04, "CPF", parceiroVO.asString("CGC_CPF"));
        }

        // The homologation flag picks which inscription format is applied to the tomador.
        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO
                .asString("IDENTINSCESTAD"), homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO
                : NFeUtils.InscricaoEstadual.TRANSPORTADORA);

        XMLUtils.addContentElement(toma04, "IE", inscricaoEstadual);
        evEPECCTe.addContent(toma04);

        XMLUtils.addContentElement(evEPECCTe, "modal", "01");

        DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
        XMLUtils.addContentElement(evEPECCTe, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

        DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
        XMLUtils.addContentElement(evEPECCTe, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

        // detEvento is attached before tpCTe and dhEmi are added to evEPECCTe. The JDOM tree holds
        // references, so those later elements still appear, placed after UFFim.
        infEventoElem.addContent(detEventoElem);

        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            // Only version 3 or later carries tpCTe and dhEmi. dhEmi is DTMOV plus the timezone of
            // the company's UF.
            XMLUtils.addContentElement(evEPECCTe, "tpCTe", CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));
            String dhEmi = buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                    + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));
            XMLUtils.addContentElement(evEPECCTe, "dhEmi", dhEmi);
        }

        return eventoCTeElem;

    }

    private void prepararQueryTitulosDaNota(BigDecimal numeroUnicoNota) throws Exception {
        queTitulosDaNota = new NativeSql(jdbc);
        queTitulosDaNota.loadSql(getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");

        List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();

        // With an empty list the placeholder comment stays in the SQL, so no nature filter
        // applies.
        if (!listNaturezaIgnoradas.isEmpty()) {
            StringUtils.replaceString("/*FILTRO_NATUREZA*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas), queTitulosDaNota.getSqlBuf(), false);
        }

        queTitulosDaNota.setReuseStatements(true);
        queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
        queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
    }

    /**
     * This loads once per instance; null means not yet loaded. If a product has several
     * alternative units with UNIDTRIB = 'S', the last one read wins.
     */
    private void iniciaUnidadesAlternativasTributacao() throws Exception {
        if (cacheUnidadesAlternativasTributacao != null) {
            return;
        }

        cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal, DynamicVO>();
        FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");

        Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);
        for (DynamicVO volumeAlternativoVO : volumesAlternativos) {
            cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
        }
    }

    /**
     * Order matters here. The note row must be positioned before the entity lookups read it, and
     * atualizaQueTGFITE needs both tipoOperacaoVO and the row, so it runs after them. rsetTGFCAB
     * stays open because later methods keep reading this row. It throws when the note does not
     * exist or the partner has no CLASSIFICMS.
     */
    private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
        queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
        rsetTGFCAB = queTGFCAB.executeQuery();

        if (!rsetTGFCAB.next()) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04240",
                    new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!"));
        }

        empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
        tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
        parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

        if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04241", new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique."));
        }

        // TPAMBCTE "2" sets homologacao. versao read here drives every version-dependent tag.
        homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
        versao = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");

        atualizaQueTGFITE();

        queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

        ehCTeOS = ComercialUtils.ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"), tipoOperacaoVO.asInt("TIPSERVCTE"), tipoOperacaoVO.asString("TIPMODALCTE"));

        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresaVO.asString("Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_ULT_NT_CTE);
    }

    /**
     * The item SQL is rebuilt from the stored text on every call, so comment markers removed for a
     * previous note do not carry over to this one.
     */
    private void atualizaQueTGFITE() throws Exception {
        queTGFITE.resetSqlBuf();
        queTGFITE.appendSql(sqlQueTGFITE.toString());

        queTGFDIN.resetSqlBuf();
        queTGFDIN.appendSql(sqlQueTGFDIN.toString());

        tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));

        // Type 0 opens the marker in both item queries and type 1 only in the item query. Type 2
        // opens neither and also disables grouping below.
        if (tipoImpItensNota == 0) {
            queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
            queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
        } else if (tipoImpItensNota == 1) {
            queTGFITE.removeSQLComment("IMPITENSNFE_UM");
        }

        // Grouping needs AGRUPAPRODNFE = "S", DIGINFIMPORTA = "N" and an item print type other
        // than 2.
        agruparProdutosNfe = "S".equals(tipoOperacaoVO.asString("AGRUPAPRODNFE")) && "N".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && tipoImpItensNota != 2;

        if (agruparProdutosNfe) {
            // When grouping, ORDITENS 3 keeps its own ordering. Any other value uses ORDITENS_UM
            // with the product join and appends ITE.CODPROD. The shared column list below is
            // appended after that, so it always comes last in the SQL text.
            if (paramORDITENS == 3) {
                queTGFITE.removeSQLComment("ORDITENS_TRES");
            } else {
                queTGFITE.removeSQLComment("ORDITENS_UM");
                queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                queTGFITE.appendSql(", ITE.CODPROD");
            }

            queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, " + "ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
        } else {
            // Cases 1, 2, 4, 8 and 9 also need LIGACAO_PRODUTO. Unknown values fall back to the
            // same ordering as 0.
            switch (paramORDITENS) {
                case 0:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
                    break;
                case 1:
                    queTGFITE.removeSQLComment("ORDITENS_UM");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 2:
                    queTGFITE.removeSQLComment("ORDITENS_DOIS");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 3:
                    queTGFITE.removeSQLComment("ORDITENS_TRES");
                    break;
                case 4:
                    queTGFITE.removeSQLComment("ORDITENS_QUATRO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 5:
                    queTGFITE.removeSQLComment("ORDITENS_CINCO");
                    break;
                case 6:
                    queTGFITE.removeSQLComment("ORDITENS_SEIS");
                    break;
                case 7:
                    queTGFITE.removeSQLComment("ORDITENS_SETE");
                    break;
                case 8:
                    queTGFITE.removeSQLComment("ORDITENS_OITO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 9:
                    queTGFITE.removeSQLComment("ORDITENS_NOVE");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                default:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
            }
        }
    }

    /**
     * Nothing happens when paramCODTABPMC is 0. Results are cached per DTNEG. When no table is in
     * force, nothing is cached and the next call queries again.
     */
    private void carregarTGFTAB() throws Exception {
        if (paramCODTABPMC == 0) {
            return;
        }
        Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
        BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
        if (numeroTabela != null) {
            return;
        }

        ResultSet rsetTGFTAB = null;
        try {
            queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
            rsetTGFTAB = queTGFTAB.executeQuery();
            if (rsetTGFTAB.next()) {
                cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsetTGFTAB);
        }
    }

    /**
     * The order of these calls is the order of the children of infCte. For CT-e OS, the tomador
     * and the provider come before the shipper and the receiver. Otherwise the sender comes first,
     * and the recipient and the provider follow the receiver.
     */
    private void addInfCTe(Element cte, ChaveNFe chaveCTe) throws SQLException, Exception {
        Element infCte = new Element("infCte");
        infCte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
        infCte.setAttribute("Id", "CTe" + chaveCTe.getChave());

        addIdeTo(infCte, chaveCTe);
        addComplTo(infCte);
        addEmitenteTo(infCte);
        if (!ehCTeOS) {
            addRemTo(infCte);
        }

        if (ehCTeOS) {
            addTomador(infCte);
            addPrestTo(infCte);
        }

        addExpedTo(infCte);
        addRecebTo(infCte);

        if (!ehCTeOS) {
            addDestTo(infCte);
            addPrestTo(infCte);
        }

        addImpTo(infCte);

        List<String> emissaoCte = Arrays.asList(new String[]{"N", "E"});
        String topCte = tipoOperacaoVO.asString("CTE");
        String tipoCTe = tipoOperacaoVO.asString("TIPOCTE");
        BigDecimal tipServCTe = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
        // Type-specific content is added only when the TOP's CTE is "N" or "E". In that case
        // TIPOCTE and TIPSERVCTE are both mandatory.
        if (!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte)) {
            if (StringUtils.isEmpty(tipoCTe) || StringUtils.isEmpty(tipServCTe)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04242",
                        new Exception("Para TOP de CT-e que não seja 'Convencional' \n" +
                                "devem ser informados na TOP os campos \n'Tipo de serviço CT-e' \n'Tipo de emissão CT-e'"));
            }

            // A TIPOCTE found inside "N-S" (for example N or S) takes the normal path. Other
            // values not handled below add nothing.
            if ("N-S".indexOf(tipoCTe) > -1) {
                addInfCTeNorm(infCte, chaveCTe.getChave(), tipoCTe, tipServCTe.intValue());
            } else if ("A".equals(tipoCTe)) {
                addInfCteAnu(infCte);
            } else if ("C".equals(tipoCTe)) {
                addInfCteComp(infCte);
            }
        }

        addAutXmlCnpjANTT(infCte);

        gerarInfRespTec(infCte);

        cte.addContent(infCte);
    }

    /**
     * autXML is added only when the parameter holds a non-empty value.
     */
    private void addAutXmlCnpjANTT(Element infCte) throws Exception {
        String cnpjAntt = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
        if (cnpjAntt != null) {
            Element cpnjAnttInfo = new Element("autXML");
            XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
            infCte.addContent(cpnjAnttInfo);
        }
    }

    /**
     * infRespTec is added only once the current clock reaches the start date. That date comes from
     * the per-UF parameter, defaulting to DATA_NT_02_2018_CTE, and the check ignores the emission
     * date.
     */
    private void gerarInfRespTec(Element infCte) {
        Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.cte.02.2018", empresaVO.asString("Cidade.UnidadeFederativa.UF"), DATA_NT_02_2018_CTE);
        if (System.currentTimeMillis() >= dataInicio.getTime()) {
            Element infRespTec = new Element("infRespTec");
            XMLUtils.addContentElement(infRespTec, "CNPJ", "00000000000000");
            XMLUtils.addContentElement(infRespTec, "xContato", "Contato Responsavel");
            XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
            XMLUtils.addContentElement(infRespTec, "fone", "0000000000");
            infCte.addContent(infRespTec);
        }
    }
}
