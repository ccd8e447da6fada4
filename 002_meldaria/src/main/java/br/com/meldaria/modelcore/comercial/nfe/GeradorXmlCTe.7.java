package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import org.jdom.Element;

/**
 * Builds CT-e XML sections for the note in the current rsetTGFCAB row. Every query is bound to
 * that row's NUNOTA before it runs, so the row must be positioned first.
 */
public class GeradorXmlCTe {
    /**
     * Two fixed decimals with no grouping, for example 1234.5 becomes "1234.50". DecimalFormat
     * rounds half-even, so 0.125 becomes "0.12".
     */
    protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCTe.DS_POINT);
    private String paramUfPer8CTagCBene;

    private boolean utilizaNtCTe2024001v100 = false;
    private boolean utilizaNtCTe2024002v104 = false;
    protected NativeSql queTotIcmsTGFITE;
    private NativeSql queTGFNCE;
    private NativeSql queComponentesVlrPrestacao;
    private NativeSql queTotComponentesVlrPrestacao;
    private NativeSql queMultiplosComponentesVlrPrestacao;
    protected NativeSql queVReceber;
    protected NativeSql queCredConvICMS;
    protected ResultSet rsetTGFCAB;
    protected DynamicVO tipoOperacaoVO;
    protected DynamicVO parceiroVO;
    protected DynamicVO empresaVO;
    protected EntityFacade dwfFacade;
    protected int versao;

    protected TotTributacao totTributacao = new TotTributacao();

    /**
     * Values read from one row of the ICMS total query, in the units stored there.
     */
    private static class ImpostoICMS {
        public double valor;
        public double base;
        public double baseReduzida;
        public double percentualReducaoBase;
        public double aliquota;
        public int codTrib;
        public boolean isIcmsUfOrigDifUfDest;
        public String codBenefNaUF;
        public double vlrRepRed;
        public double vlrRepRedSemDesc;
    }

    private void addICMSto(Element imp) throws Exception {
        Element icmsElement = new Element("ICMS");
        // For Simples Nacional companies the ICMS element is always attached and the item totals
        // are never queried.
        if (br.com.meldaria.modelcore.comercial.nfe.NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) {
            addSimplesNacional(icmsElement);

            imp.addContent(icmsElement);
        } else {
            boolean temICMS = false;
            // This query is shared with addValorReceber, which sets the same NUNOTA before running
            // it again.
            this.queTotIcmsTGFITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            ResultSet rsIcms = null;
            try {
                rsIcms = queTotIcmsTGFITE.executeQuery();

                while (rsIcms.next()) {
                    temICMS = true;
                    ImpostoICMS icms = new ImpostoICMS();
                    icms.codTrib = rsIcms.getInt("CODTRIB");
                    icms.base = rsIcms.getDouble("BASEICMS");
                    icms.baseReduzida = rsIcms.getDouble("BASEREDICMS");
                    icms.percentualReducaoBase = rsIcms.getDouble("PERCREDBASE");
                    icms.aliquota = rsIcms.getDouble("ALIQUOTA");
                    icms.valor = rsIcms.getDouble("VLRICMS");
                    icms.isIcmsUfOrigDifUfDest = "S".equals(rsIcms.getString("ICMSUFORIGDIFEMIT"));
                    icms.codBenefNaUF = rsIcms.getString("CODBENEFNAUF");
                    icms.vlrRepRed = rsIcms.getDouble("VLRREPRED");
                    icms.vlrRepRedSemDesc = rsIcms.getDouble("VLRREPREDSEMDESC");

                    // Rows whose CODTRIB is not listed here add no child, but temICMS is already
                    // true, so the ICMS element is still attached, possibly empty.
                    switch (icms.codTrib) {
                        case 0:
                            addIcmsIntegral(icmsElement, icms);
                            break;
                        case 20:
                        case 90:
                            addIcmsComReducaoBase(icmsElement, icms, icms.codTrib == 90);
                            break;
                        case 40:
                        case 41:
                        case 51:
                            addIcmsNaoTributado(icmsElement, icms);
                            break;
                        case 60:
                            addIcmsST(icmsElement, icms);
                            break;
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsIcms);
            }

            // Without any ICMS row, no ICMS element is added.
            if (temICMS) {
                imp.addContent(icmsElement);
            }
        }
    }

    private void addSimplesNacional(Element icmsElement) throws Exception {
        Element indSN = new Element("ICMSSN");

        // CST 90 is emitted only from CT-e version 3 on; indSN is always "1".
        if (br.com.meldaria.modelcore.comercial.nfe.CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
            XMLUtils.addContentElement(indSN, "CST", "90");
        }

        XMLUtils.addContentElement(indSN, "indSN", "1");
        icmsElement.addContent(indSN);
    }

    private void addIcmsNaoTributado(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icms45 = new Element("ICMS45");

        XMLUtils.addContentElement(icms45, "CST", icms.codTrib);
        icmsElement.addContent(icms45);
    }

    private void addIcmsIntegral(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icms00 = new Element("ICMS00");
        icmsElement.addContent(icms00);
        XMLUtils.addContentElement(icms00, "CST", "00");
        XMLUtils.addContentElement(icms00, "vBC", dfValor2_en.format(icms.base));
        XMLUtils.addContentElement(icms00, "pICMS", dfValor2_en.format(icms.aliquota));
        XMLUtils.addContentElement(icms00, "vICMS", dfValor2_en.format(icms.valor));
    }

    private void addIcmsComReducaoBase(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
        // Only CST 90 can reach this branch, because pRedBcOpcional is true only for 90.
        if (icms.isIcmsUfOrigDifUfDest && icms.codTrib == 90) {
            addIcmsOutraUf(icmsElement, icms, pRedBcOpcional);
        } else {
            Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));
            XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));
            // pRedBC is always written for CST 20. For CST 90 it is left out when the reduction is
            // zero.
            if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
                XMLUtils.addContentElement(icmsXX, "pRedBC", dfValor2_en.format(icms.percentualReducaoBase));
            }
            XMLUtils.addContentElement(icmsXX, "vBC", dfValor2_en.format(icms.baseReduzida));
            XMLUtils.addContentElement(icmsXX, "pICMS", dfValor2_en.format(icms.aliquota));
            XMLUtils.addContentElement(icmsXX, "vICMS", dfValor2_en.format(icms.valor));
            if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
                this.adicionaTagvICMSDesonECBenef(icmsXX, icms);
            }

            icmsElement.addContent(icmsXX);
        }
    }

    private void addIcmsST(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));

        XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));
        XMLUtils.addContentElement(icmsXX, "vBCSTRet", dfValor2_en.format(icms.baseReduzida));
        XMLUtils.addContentElement(icmsXX, "vICMSSTRet", dfValor2_en.format(icms.valor));
        XMLUtils.addContentElement(icmsXX, "pICMSSTRet", dfValor2_en.format(icms.aliquota));
        if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
            this.adicionaTagvICMSDesonECBenef(icmsXX, icms);
        }

        icmsElement.addContent(icmsXX);
    }

    private void addIcmsOutraUf(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional)
            throws Exception {
        Element icmsOutraUf = new Element("ICMSOutraUF");
        XMLUtils.addContentElement(icmsOutraUf, "CST", StringUtils.stringZero(icms.codTrib, 2));

        if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
            XMLUtils.addContentElement(icmsOutraUf, "pRedBCOutraUF", dfValor2_en.format(icms.percentualReducaoBase));
        }

        XMLUtils.addContentElement(icmsOutraUf, "vBCOutraUF", dfValor2_en.format(icms.baseReduzida));
        XMLUtils.addContentElement(icmsOutraUf, "pICMSOutraUF", dfValor2_en.format(icms.aliquota));
        XMLUtils.addContentElement(icmsOutraUf, "vICMSOutraUF", dfValor2_en.format(icms.valor));
        if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
            this.adicionaTagvICMSDesonECBenef(icmsOutraUf, icms);
        }

        icmsElement.addContent(icmsOutraUf);
    }

    private void adicionaTagvICMSDesonECBenef(Element element, ImpostoICMS icms) {
        // Both replacement values are summed into one vICMSDeson.
        double vlrDesoneracao = icms.vlrRepRed + icms.vlrRepRedSemDesc;
        String uf = StringUtils.trim(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"));
        int qtdCaracteresTagCBenef = 10;
        // indexOf matches any substring of the parameter, so the UF only has to appear somewhere
        // in it to get 8 characters instead of 10.
        if (this.paramUfPer8CTagCBene.indexOf(uf) > -1) {
            qtdCaracteresTagCBenef = 8;
        }

        String codBenef = StringUtils.trim(icms.codBenefNaUF);
        // Emptiness is tested on the trimmed code, while the untrimmed value is what gets
        // normalised below.
        if (StringUtils.isNotEmpty(codBenef)) {
            XMLUtils.addContentElement(element, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
            boolean truncOverFlow = false;
            String cBenefNormalizado = StringUtils.stringZero(ComercialNFEUtils.trocaCaracterPorEspaco(icms.codBenefNaUF), qtdCaracteresTagCBenef, truncOverFlow);
            XMLUtils.addContentElement(element, "cBenef", cBenefNormalizado);
        } else {
            // Without a benefit code neither vICMSDeson nor cBenef is emitted, and any existing
            // copies are removed from the element.
            XMLUtils.removeChildIgnoringNameSpace(element, "vICMSDeson");
            XMLUtils.removeChildIgnoringNameSpace(element, "cBenef");
        }

    }

    private void addPrestTo(Element infCte) throws Exception {
        Element vPrest = new Element("vPrest");

        // vTPrest, vRec and the Comp list are added in this order.
        addTotalPrestacaoServico(vPrest);
        addValorReceber(vPrest);
        // The plain component query runs only when the multiple-component query returned no rows
        // at all. Rows that produced no Comp still count as found.
        if (!addMultiplosComponentesPrestacaoServico(vPrest)) {
            addComponentesPrestacaoServico(vPrest);
        }

        infCte.addContent(vPrest);
    }

    protected void addValorReceber(Element vPrest) throws Exception {
        ResultSet rs = null;
        ResultSet icms = null;
        ResultSet tgfIte = null;
        boolean calcCred = false;

        double vRec = 0.0D;
        double icmsRetSt = 0.0D;

        try {
            this.queVReceber.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            this.queCredConvICMS.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            this.queTotIcmsTGFITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            rs = this.queVReceber.executeQuery();
            icms = this.queTotIcmsTGFITE.executeQuery();
            tgfIte = this.queCredConvICMS.executeQuery();

            // Only the first row of the credit query decides calcCred.
            calcCred = tgfIte.next() && "S".equals(tgfIte.getString("CALCREDPREICMCON"));

            // Only the first row of the ICMS total query is read. If calcCred is true but that
            // query has no rows, the VREC branch below is used instead.
            if (calcCred && icms.next()) {
                icmsRetSt = icms.getDouble("VLRICMS");

                // Credit on presumed ICMS: total minus ICMS plus the credited share. Example:
                // VLRTOT 1000, VLRICMS 120, PERCREDPREICMCON 20 gives 1000 - 120 + 24 = 904.
                vRec = tgfIte.getDouble("VLRTOT") - icmsRetSt + (icmsRetSt * (tgfIte.getDouble("PERCREDPREICMCON") / 100.0));
            } else if (rs.next()) {
                vRec = rs.getDouble("VREC");
                // The total tributes are added only in the VREC branch, never to the credit
                // result. addTotalPrestacaoServico applies the same rule to vTPrest, so both
                // should be changed together.
                if ("S".equals(this.parceiroVO.asString("CONSIDTOTITENSTRIB"))) {
                    vRec = vRec + this.totTributacao.getVlrTotTrib();
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeResultSet(icms);
            JdbcUtils.closeResultSet(tgfIte);
        }

        // vRec is always written; with no qualifying rows it is 0.00.
        preencherTagVRec(vPrest, vRec);
    }

    protected void preencherTagVRec(Element vPrest, double vRec) {
        XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));
    }

    protected void addTotalPrestacaoServico(Element elem) throws Exception {
        this.queTotComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsTPrest = null;
        double vTPrest = 0;

        try {
            rsTPrest = this.queTotComponentesVlrPrestacao.executeQuery();
            // With no total row, vTPrest is left out entirely rather than written as zero.
            if (rsTPrest.next()) {
                vTPrest = rsTPrest.getDouble("VTPREST");
                if ("S".equals(this.parceiroVO.asString("CONSIDTOTITENSTRIB"))) {
                    vTPrest = vTPrest + this.totTributacao.getVlrTotTrib();
                }
                XMLUtils.addContentElement(elem, "vTPrest", dfValor2_en.format(vTPrest));
            }
        } finally {
            JdbcUtils.closeResultSet(rsTPrest);
        }
    }

    protected boolean addMultiplosComponentesPrestacaoServico(Element vPrest) throws Exception {
        this.queMultiplosComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsetMultComp = null;
        boolean existeComponente = false;

        try {
            rsetMultComp = this.queMultiplosComponentesVlrPrestacao.executeQuery();
            while (rsetMultComp.next()) {
                existeComponente = true;

                Element comp = new Element("Comp");
                String nome = StringUtils.getNullAsEmpty(rsetMultComp.getString("DESCRCOMP"));

                // xNome is cut to its first 15 characters.
                if (nome.length() > 15) {
                    nome = nome.substring(0, 15);
                }

                // TIPCOMP 1 is always written with 0.00, and 2 with its value even when zero. 3 is
                // written only when positive. Other types are skipped but still count as existing.
                if (rsetMultComp.getInt("TIPCOMP") == 1) {
                    XMLUtils.addContentElement(comp, "xNome", nome);
                    XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(0L));
                    vPrest.addContent(comp);
                } else if (rsetMultComp.getInt("TIPCOMP") == 2) {
                    XMLUtils.addContentElement(comp, "xNome", nome);
                    XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetMultComp.getDouble("VLRCOMP")));
                    vPrest.addContent(comp);
                } else if (rsetMultComp.getInt("TIPCOMP") == 3) {
                    if (rsetMultComp.getDouble("VLRCOMP") > 0.0) {
                        XMLUtils.addContentElement(comp, "xNome", nome);
                        XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetMultComp.getDouble("VLRCOMP")));
                        vPrest.addContent(comp);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetMultComp);
        }

        return existeComponente;
    }

    protected void addComponentesPrestacaoServico(Element vPrest) throws Exception {
        this.queComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsetComp = null;

        try {
            rsetComp = this.queComponentesVlrPrestacao.executeQuery();
            while (rsetComp.next()) {
                Element comp = new Element("Comp");
                String nome = StringUtils.getNullAsEmpty(rsetComp.getString("DESCRCOMP"));

                // Same 15-character limit as in the multiple-component path.
                if (nome.length() > 15) {
                    nome = nome.substring(0, 15);
                }

                XMLUtils.addContentElement(comp, "xNome", nome);
                XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getDouble("VLRCOMP")));
                vPrest.addContent(comp);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetComp);
        }
    }

    private void addDestTo(Element infCte) throws Exception {
        // dest may be omitted only when TIPSERVCTE is 3 or 4 and no CODPARCDEST is given. In every
        // other case a destinatário is required.
        if ((this.tipoOperacaoVO.asInt("TIPSERVCTE") != 3 && this.tipoOperacaoVO.asInt("TIPSERVCTE") != 4) || (this.rsetTGFCAB.getInt("CODPARCDEST") != 0)) {
            if (this.rsetTGFCAB.getInt("CODPARCDEST") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04267", new Exception("O parceiro destinatário deve ser informado."));
            }

            Element exped = new Element("dest");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCDEST")});

            // Each party block passes its own getVlrToma comparison: rem 0, exped 1, receb 2, dest
            // 3.
            addDadosCadastraisDest(exped, "enderDest", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, this.getVlrToma() == 3);

            infCte.addContent(exped);
        }
    }

    private void addRecebTo(Element infCte) throws Exception {
        if (this.rsetTGFCAB.getInt("CODPARCREDESPACHO") > 0) {
            Element exped = new Element("receb");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCREDESPACHO")});

            addDadosCadastrais(exped, "enderReceb", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true, this.getVlrToma() == 2);

            infCte.addContent(exped);
        }
    }

    private void addExpedTo(Element infCte) throws Exception {
        // exped is built from CODPARCCONSIGNATARIO; receb, above, comes from CODPARCREDESPACHO.
        if (this.rsetTGFCAB.getInt("CODPARCCONSIGNATARIO") > 0) {
            Element exped = new Element("exped");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCCONSIGNATARIO")});

            addDadosCadastrais(exped, "enderExped", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
                    this.getVlrToma() == 1);

            infCte.addContent(exped);
        }
    }

    private void addRemTo(Element infCte) throws Exception {
        // A null remetente is treated as zero.
        BigDecimal codParcRem = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));

        if (codParcRem.intValue() == 0) {
            // Only TIPSERVCTE 5 allows a CT-e without remetente; any other type fails.
            if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 5) {
                return;
            }

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04268",
                    new Exception("O código do parceiro remetente não foi informado."));
        }

        Element rem = new Element("rem");

        DynamicVO parcRemVO = (DynamicVO) dwfFacade
                .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcRem});

        // A global CT-e whose tomador is the destinatário takes the sender data from
        // addDadosCadastraisGlobalizado instead of the partner record.
        if (this.ehCTeGlobal() && this.ehTomadorDestinatario()) {
            addDadosCadastraisGlobalizado(rem, "enderReme");
        } else {
            addDadosCadastrais(rem, "enderReme", parcRemVO, NFeUtils.InscricaoEstadual.EMITENTE, true, false, (this.getVlrToma() == 0));
        }

        infCte.addContent(rem);
    }

    private void addLocColetaEntregaTo(Element pai, String tag, String tipo) throws Exception {
        Element locColeta = new Element(tag);
        this.queTGFNCE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsTGFNCE = null;
        boolean temLocalColeta = false;

        try {
            rsTGFNCE = this.queTGFNCE.executeQuery();

            // Only the first row of the requested type with TIPOTRANSP 0 is used
            while (rsTGFNCE.next()) {
                if ((rsTGFNCE.getInt("TIPOTRANSP") != 0) || (!tipo.equals(rsTGFNCE.getString("TIPO")))) {
                    continue;
                }

                DynamicVO parceiroVO = (DynamicVO) this.dwfFacade
                        .findEntityByPrimaryKeyAsVO("Parceiro", rsTGFNCE.getBigDecimal("CODPARC"));


                // Only TIPPESSOA "J" gives CNPJ; any other value, null included, gives CPF.
                if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
                    XMLUtils.addContentElement(locColeta, "CNPJ", parceiroVO.asString("CGC_CPF"));
                } else {
                    XMLUtils.addContentElement(locColeta, "CPF", parceiroVO.asString("CGC_CPF"));
                }

                XMLUtils.addContentElement(locColeta, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

                String tipoEndereco = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
                String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),
                        parceiroVO.asString("Endereco.NOMEEND"));
                XMLUtils.addContentElement(locColeta, "xLgr", (tipoEndereco + " " + logradouro).trim());
                XMLUtils.addContentElement(locColeta, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

                String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
                // The complement is written only when it is not empty, with leading spaces
                // removed.
                if (!StringUtils.isEmpty(complemento)) {
                    complemento = StringUtils.ltrim(complemento);
                    XMLUtils.addContentElement(locColeta, "xCpl", complemento);
                }

                String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),
                        parceiroVO.asString("Bairro.NOMEBAI"));
                XMLUtils.addContentElement(locColeta, "xBairro", bairro);

                XMLUtils.addContentElement(locColeta, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
                String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
                XMLUtils.addContentElement(locColeta, "xMun", nomeCidade.trim());

                XMLUtils.addContentElement(locColeta, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

                temLocalColeta = true;
                break;
            }
        } finally {
            JdbcUtils.closeResultSet(rsTGFNCE);
        }

        // The tag is attached only when a row of the requested type with TIPOTRANSP 0 was found.
        if (temLocalColeta)
            pai.addContent(locColeta);
    }
}
