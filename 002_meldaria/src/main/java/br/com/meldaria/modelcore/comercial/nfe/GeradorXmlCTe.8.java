package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class GeradorXmlCTe {

    protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");
    protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
    protected final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");
    protected String paramVersaoSistema;
    protected boolean paramAddTagxEmiCompl;
    protected NativeSql queOBSITE;
    private NativeSql queCFOP;
    protected NativeSql queContingenciaNota;
    private NativeSql queDocAnterior;
    /**
     * Header row of the note being generated. Every method reads its columns, so it must already
     * be positioned on a row.
     */
    protected ResultSet rsetTGFCAB;
    protected DynamicVO tipoOperacaoVO;
    protected DynamicVO parceiroVO;
    protected DynamicVO empresaVO;
    protected EntityFacade dwfFacade;
    private JdbcWrapper jdbc;
    protected boolean homologacao;
    protected int versao;
    private boolean ehCTeOS;

    protected void addComplTo(Element infCte) throws Exception {
        Element compl = new Element("compl");

        // Observation text is built in this order: the first item's default observation, the first
        // item's own text, the header's default observation, then the header's own text. Each part
        // is trimmed and followed by a space, and the final result is trimmed once.
        StringBuffer obs = new StringBuffer();
        String nomeUsu = "";

        ResultSet rsetObsIte = null;
        try {
            this.queOBSITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            rsetObsIte = this.queOBSITE.executeQuery();
            if (rsetObsIte.next()) {
                if (rsetObsIte.getInt("CODOBSPADRAO") > 0) {
                    DynamicVO obsVO = (DynamicVO) this.dwfFacade
                            .findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
                                    new Object[] { rsetObsIte.getBigDecimal("CODOBSPADRAO") });
                    if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
                        obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
                    }
                }
                if (!StringUtils.isEmpty(rsetObsIte.getString("OBSERVACAO"))) {
                    obs.append(rsetObsIte.getString("OBSERVACAO").trim()).append(" ");
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsetObsIte);
        }

        // Observação Padrão
        if (this.rsetTGFCAB.getInt("CODOBSPADRAO") > 0) {
            DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ObservacaoNotasFiscais",
                    new Object[] { this.rsetTGFCAB.getBigDecimal("CODOBSPADRAO") });
            if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
                obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
            }
        }

        // Observação
        if (!StringUtils.isEmpty(this.rsetTGFCAB.getString("OBSERVACAO"))) {
            obs.append(this.rsetTGFCAB.getString("OBSERVACAO").trim()).append(" ");
        }

        // Usuário
        if (this.rsetTGFCAB.getBigDecimal("CODUSU") != null) {
            DynamicVO usuarioVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
                    this.rsetTGFCAB.getBigDecimal("CODUSU"));
            nomeUsu = StringUtils.isNotEmpty(usuarioVO.asString("NOMEUSUCPLT"))
                    ? usuarioVO.asString("NOMEUSUCPLT")
                    : StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU"));
        }

        if (StringUtils.isNotEmpty(this.rsetTGFCAB.getString("CARACAD"))) {
            String caracAd = limitaTagsCte(this.rsetTGFCAB.getString("CARACAD"), 15);
            XMLUtils.addContentElement(compl, "xCaracAd", caracAd);
        }

        if (StringUtils.isNotEmpty(this.rsetTGFCAB.getString("CARACSER"))) {
            String caracSer = limitaTagsCte(this.rsetTGFCAB.getString("CARACSER"), 30);
            XMLUtils.addContentElement(compl, "xCaracSer", caracSer);
        }

        // xEmi is written only when the parameter is on. The user's full name is preferred over
        // NOMEUSU.
        if (StringUtils.isNotEmpty(nomeUsu) && this.paramAddTagxEmiCompl) {
            XMLUtils.addContentElement(compl, "xEmi", limitaTagsCte(nomeUsu.trim(), 20));
        }

        if (!StringUtils.isEmpty(obs)) {
            // Line breaks are turned into spaces after special characters are stripped, so xObs
            // stays on one line.
            String obsStr = NFeUtils.removeCaracteresEspeciais(obs.toString());
            obsStr = obsStr.replace("\r\n", " ");
            obsStr = obsStr.replace("\n", " ");
            XMLUtils.addContentElement(compl, "xObs", obsStr.trim());
        }

        addObsCont(compl);

        // compl is attached only when at least one child was added, so no empty group is emitted.
        if (!compl.getChildren().isEmpty()) {
            infCte.addContent(compl);
        }
    }

    /**
     * Trims first, then cuts to the limit; for example "  abcdef " with limit 3 gives "abc". The
     * input must not be null, which is why callers test isNotEmpty first.
     */
    protected String limitaTagsCte(String conteudoCampo, int tamanhoDefinido) {
        String conteudoLimitado = conteudoCampo.trim();
        int tamanhoCampo = conteudoLimitado.length();
        if (tamanhoCampo > tamanhoDefinido)
            conteudoLimitado = conteudoLimitado.substring(0, tamanhoDefinido);
        return conteudoLimitado;
    }

    protected void addObsCont(Element compl) throws Exception {
        // An empty parameter counts as not configured and adds nothing. Otherwise the query
        // receives :NUNOTA and must return the columns XCAMPO and XTEXTO. Each row becomes one
        // ObsCont element.
        String queInfoAdicional = StringUtils.getEmptyAsNull((String) MGECoreParameter
                .getParameter("com.cte.query.infoadicional.xmlnota"));
        try {
            if (queInfoAdicional != null) {
                NativeSql infoAdicionalQuery = new NativeSql(jdbc);
                infoAdicionalQuery.appendSql(queInfoAdicional);
                infoAdicionalQuery.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
                ResultSet rs = infoAdicionalQuery.executeQuery();
                while (rs.next()) {
                    Element obsContEl = new Element("ObsCont");
                    obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));
                    XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
                    compl.addContent(obsContEl);
                }
                rs.close();
            }
        } catch (Exception e) {
            // Any failure here, including SQL errors from the configured query, is reported as
            // CORE_E04269 with the original message appended.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04269",
                    new Exception(
                            "Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage()));
        }
    }

    protected void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {
        Element ide = new Element("ide");

        XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(ide, "cCT", chaveCTe.getNumeroAleatorio());
        addCFOP(ide);

        // forPag exists only before version 3. FORMPGTCTE takes precedence over CIF_FOB when both
        // are filled.
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            int formaPagamento = 1;
            if (StringUtils.isNotEmpty(rsetTGFCAB.getString("FORMPGTCTE"))) {
                formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("FORMPGTCTE"));
            } else {
                formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("CIF_FOB"));
            }
            XMLUtils.addContentElement(ide, "forPag", formaPagamento);
        }

        // 57 - CTe; 67 - CTeOS
        XMLUtils.addContentElement(ide, "mod",
                ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
        XMLUtils.addContentElement(ide, "serie",
                CTeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA")));
        XMLUtils.addContentElement(ide, "nCT", chaveCTe.getNumeroNota());

        String dhEmi = null;
        // When DHEMISSEPEC is filled, it and its own stored offset FUSOEMISSEPEC are used instead
        // of DTMOV. From version 3 on, the DTMOV branch appends the issuer state's offset looked
        // up with the "cte_" prefix.
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC"))
                    ? this.buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                            + NfeTimeZone.getInstance().getTimeZoneByUf(
                                    "cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"))
                    : yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC"))
                            + rsetTGFCAB.getString("FUSOEMISSEPEC");
        } else {
            dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC"))
                    ? this.buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                    : yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC"));
        }

        XMLUtils.addContentElement(ide, "dhEmi", dhEmi);
        String tipoDaCte = StringUtils
                .getEmptyAsNull(empresaVO.asString("EmpresaFinanceiro.TIPODACTE"));
        // "1" when the company has no TIPODACTE, "2" for any non-empty value.
        XMLUtils.addContentElement(ide, "tpImp", (tipoDaCte == null ? "1" : "2"));
        int tipoEmissaoCTe = chaveCTe.getTipoEmissao();
        XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoCTe);
        XMLUtils.addContentElement(ide, "cDV", chaveCTe.getDigitoVerificador());

        // The note's environment overrides the company's. If both are missing, the element is
        // written with an empty string.
        String tpAmb = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("TPAMBCTE"));
        if (StringUtils.isEmpty(tpAmb)) {
            tpAmb = StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
        }
        XMLUtils.addContentElement(ide, "tpAmb", tpAmb);
        XMLUtils.addContentElement(ide, "tpCTe",
                CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));

        // Programas de Emissão: 0=Aplicativo do contribuinte
        XMLUtils.addContentElement(ide, "procEmi", "0");
        XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);

        if (ehCTeGlobal()) {
            XMLUtils.addContentElement(ide, "indGlobalizado", "1");
        }

        // The original-CT-e data is written inside ide only before version 3.
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addCTeDeOrigem(ide);
        }
        DynamicVO cidEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
                new Object[] { empresaVO.asBigDecimal("CODCID") });
        String nomeCidadeEmp = ComercialNFEUtils.trocaCaracterPorEspaco(cidEmpVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunEnv",
                cidEmpVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunEnv", nomeCidadeEmp);
        XMLUtils.addContentElement(ide, "UFEnv", cidEmpVO.asString("UnidadeFederativa.UF"));

        // Only 2, 3 and 6 map to their two-digit codes. Any other value, including null, falls
        // back to "01".
        String tipModal = (tipoOperacaoVO.asString("TIPMODALCTE"));
        if ("3".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "03");
        } else if ("6".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "06");
        } else if ("2".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "02");
        } else {
            XMLUtils.addContentElement(ide, "modal", "01");
        }

        XMLUtils.addContentElement(ide, "tpServ", tipoOperacaoVO.asInt("TIPSERVCTE"));
        // indIEToma is placed after tpServ for a CT-e OS, but after retira for a regular CT-e of
        // version 3 or above. Keep these calls in this order.
        if (this.ehCTeOS) {
            this.addIndIEToma(ide);
        }

        // Start and end cities come from the note's own routing lookups, not from the partner
        // record. A missing municipal code is written as 0.
        DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"),
                this.dwfFacade);
        String nomeCidadeParc = ComercialNFEUtils
                .trocaCaracterPorEspaco(cidParcVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunIni",
                cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunIni", nomeCidadeParc);
        XMLUtils.addContentElement(ide, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

        DynamicVO cidParcDestVO = ComercialUtils
                .getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
        String nomeCidadeParcDest = ComercialNFEUtils
                .trocaCaracterPorEspaco(cidParcDestVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunFim",
                cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunFim", nomeCidadeParcDest);
        XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));
        // retira is always "1" for a regular CT-e and is never written for a CT-e OS.
        if (!this.ehCTeOS) {
            XMLUtils.addContentElement(ide, "retira", "1");
        }
        if (CTeUtils.ehCTeVersao3OuSuperior(versao) && !this.ehCTeOS) {
            this.addIndIEToma(ide);
        }
        if (!this.ehCTeOS) {
            this.addTomador(ide);
        }

        // Cte em contingência - início
        // 5 – FS-DA
        if (chaveCTe.getTipoEmissao() == 5) {
            queContingenciaNota.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
            queContingenciaNota.setNamedParameter("TPEMISCTE", 5);
            ResultSet rsetContingencia = null;
            try {
                rsetContingencia = queContingenciaNota.executeQuery();
                Timestamp dataContingencia = null;
                String justificativa = null;
                if (rsetContingencia.next()) {
                    dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
                    if (dataContingencia == null) {
                        dataContingencia = TimeUtils.getNow();
                    }
                    justificativa = rsetContingencia.getString("JUSTIFICATIVA");
                }
                String dhConti = this.yyyyMMddHifenFormat
                        .format(rsetTGFCAB.getTimestamp("DTMOV")) + "T"
                        + this.HHmmssFormat.format(
                                TimeUtils.bigDecimal2Timestamp(rsetTGFCAB.getBigDecimal("HRMOV")));
                XMLUtils.addContentElement(ide, "dhCont", dhConti);
                String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);
                if (StringUtils.isEmpty(xJust)) {
                    xJust = "Contingencia em FSDA em decorrencia de problemas tecnicos.";
                }
                XMLUtils.addContentElement(ide, "xJust", xJust);
            } finally {
                JdbcUtils.closeResultSet(rsetContingencia);
            }
        }
        // Cte em contingência - final

        infCTe.addContent(ide);
    }

    /**
     * Only service type 4 reads a previous document, and only the first row is used; with no row
     * nothing is added to infCTeNorm.
     */
    private void addInfServVinc(Element infCTeNorm) throws Exception {
        if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
            ResultSet rsDocAnteior = null;
            try {
                this.queDocAnterior.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
                rsDocAnteior = this.queDocAnterior.executeQuery();
                if (rsDocAnteior.next()) {
                    Element infServVinc = new Element("infServVinc");
                    infCTeNorm.addContent(infServVinc);
                    Element infCTeMultimodal = new Element("infCTeMultimodal");
                    infServVinc.addContent(infCTeMultimodal);
                    XMLUtils.addContentElement(infCTeMultimodal, "chCTeMultimodal",
                            rsDocAnteior.getString("CHAVEDANT"));
                }
            } finally {
                JdbcUtils.closeResultSet(rsDocAnteior);
            }
        }
    }

    protected void addIndIEToma(final Element ide) {
        final Element indIEToma = new Element("indIEToma");
        indIEToma.setText(getIndIEToma(this.parceiroVO));
        ide.addContent(indIEToma);
    }

    protected String getIndIEToma(final DynamicVO parceiroVO) {
        // Returns "9" for ICMS class C or a foreign partner. An exempt state registration gives
        // "2" only where the partner's state accepts an exempt contributor taker, and "9"
        // otherwise. Every other case gives "1".
        if (("C".equals(parceiroVO.asString("CLASSIFICMS")))
                || (this.ehParceiroEstrangeiro(parceiroVO))) {
            return "9";
        }

        if (!"C".equals(parceiroVO.asString("CLASSIFICMS"))
                && ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))
                && this.ufPermiteTomadorContribuinteIsento(parceiroVO)) {
            return "2";
        }

        if (!"C".equals(parceiroVO.asString("CLASSIFICMS"))
                && ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))
                && !this.ufPermiteTomadorContribuinteIsento(parceiroVO)) {
            return "9";
        }

        return "1";
    }

    protected void addCFOP(Element ide) throws Exception {
        int codCfop = getCodCfop();
        // A missing or zero CFOP stops generation with CORE_E04270. The code is left-padded to
        // four digits, so 353 becomes "0353", and natOp takes the CFOP description.
        if (codCfop > 0) {
            BigDecimal cfop = BigDecimal.valueOf(codCfop);
            XMLUtils.addContentElement(ide, "CFOP", StringUtils.stringZero(cfop, 4));

            DynamicVO cfopVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ClassificacaoFiscalOperacao", new Object[] { cfop });
            XMLUtils.addContentElement(ide, "natOp", cfopVO.asString("DESCRCFO"));
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04270",
                    new Exception("A informação do CFOP é obrigatória."));
        }
    }

    /**
     * Reads the first column of the first row and returns 0 when the query returns nothing.
     */
    private int getCodCfop() throws Exception {
        int codCfop = 0;
        queCFOP.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rset = null;
        try {
            rset = queCFOP.executeQuery();
            if (rset.next()) {
                codCfop = rset.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
        return codCfop;
    }

    private boolean ehOperacaoInterEstadual() throws Exception {
        boolean ehOperacaoInterEstadual = false;
        int cfop = this.getCodCfop();
        // CFOPs in the 2xxx and 6xxx ranges count as interstate; for example, 6353 is interstate
        // and 5353 is not.
        if (((cfop >= 6000) && (cfop < 7000)) || ((cfop >= 2000) && (cfop < 3000))) {
            ehOperacaoInterEstadual = true;
        }
        return ehOperacaoInterEstadual;
    }

    protected void addTomador(Element elem) throws Exception {
        int vlrToma = getVlrToma();
        Element toma = null;

        // Version 3 and above name the group toma3, older versions toma03. A CT-e OS always gets a
        // bare toma element without the toma code.
        if (vlrToma != 4) {
            if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                toma = new Element("toma3");
            } else {
                toma = new Element("toma03");
            }

            if (!this.ehCTeOS) {
                elem.addContent(toma);
                XMLUtils.addContentElement(toma, "toma", vlrToma);
            } else {
                toma = new Element("toma");
                elem.addContent(toma);
            }
        } else {
            if (!this.ehCTeOS) {
                toma = new Element("toma4");
                elem.addContent(toma);
                XMLUtils.addContentElement(toma, "toma", "4");
            } else {
                toma = new Element("toma");
                elem.addContent(toma);
            }
        }

        // Full registration data is written only when the taker is none of the listed roles (4) or
        // the document is a CT-e OS. In every other case the toma code alone identifies the taker.
        if ((vlrToma == 4) || this.ehCTeOS) {
            addDadosCadastrais(toma, "enderToma", parceiroVO,
                    (homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO
                            : NFeUtils.InscricaoEstadual.TRANSPORTADORA),
                    false, false, true);
        }
    }

    /**
     * Indica o tomador do serviço, comparando o parceiro da nota com o remetente,
     * consignatário, redespacho e destinatário.
     *
     * @return 0, 1, 2, 3, 4
     * @throws SQLException
     */
    protected int getVlrToma() throws SQLException {
        // The comparisons run in this order, so when the note's partner matches several roles the
        // first one wins; for example, a partner who is both sender and recipient gives 0. 4 means
        // no role matched.
        int vlrToma = 4;
        if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCREMETENTE")) {
            vlrToma = 0;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCCONSIGNATARIO")) {
            vlrToma = 1;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCREDESPACHO")) {
            vlrToma = 2;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCDEST")) {
            vlrToma = 3;
        }
        return vlrToma;
    }
}
