package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Builds the CT-e XML sections for the note in rsetTGFCAB. It uses prepared queries that are
 * rebound with that note's NUNOTA on each call, so rsetTGFCAB must be positioned on a row first.
 */
public class GeradorXmlCTe {

    /**
     * Dates are written as year-month-day separated by hyphens.
     */
    private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);

    private NativeSql queryNOTAORIG;
    private NativeSql queryCTeORIG;
    private NativeSql queryNFeAnulacaoORIG;
    private NativeSql queTGFCABOrigem;
    private NativeSql queTGFMOT;
    private NativeSql queContainer;

    private ResultSet rsetTGFCAB;
    private DynamicVO tipoOperacaoVO;
    private DynamicVO parceiroVO;
    private DynamicVO empresaVO;
    private EntityFacade dwfFacade;

    private int versao;
    private boolean ehCTeOS;

    private void addInfCteComp(Element infCte) throws Exception {
        Element infCteComp = new Element("infCteComp");
        queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsNotaOrigem = null;

        try {
            rsNotaOrigem = queryNOTAORIG.executeQuery();

            if (rsNotaOrigem.next()) {
                BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
                queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
                ResultSet rsCabOrigem = null;
                try {
                    rsCabOrigem = queTGFCABOrigem.executeQuery();
                    if (rsCabOrigem.next()) {
                        // The tag name depends on the layout version: chCTe from version 3 on,
                        // chave before.
                        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                            XMLUtils.addContentElement(infCteComp, "chCTe", rsCabOrigem.getString("CHAVECTE"));
                        } else {
                            XMLUtils.addContentElement(infCteComp, "chave", rsCabOrigem.getString("CHAVECTE"));
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsCabOrigem);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
        }

        // Appended even when no origin note or origin header is found; the element then has no
        // children.
        infCte.addContent(infCteComp);
    }

    private void addInfCteSub(Element infCte) throws Exception {
        boolean tomadorContribuinteICMS = true;
        String chaveCTeAnulacao = null;

        Element infCteSub = new Element("infCteSub");
        queryCTeORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsCTeOrigem = null;
        try {
            rsCTeOrigem = queryCTeORIG.executeQuery();
            if (rsCTeOrigem.next()) {
                BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
                DynamicVO cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        new Object[]{nuNotaCTeSubstituido});
                // A replaced CT-e of type "A" switches to the non-ICMS-taxpayer branch and keeps
                // the annulment key for refCteAnu.
                if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
                    tomadorContribuinteICMS = false;
                    chaveCTeAnulacao = cteSubstituidoVO.asString("CHAVECTE");

                    // queryCTeORIG is reused with the annulment's NUNOTA. The row of the first
                    // result set has already been read into nuNotaCTeSubstituido.
                    queryCTeORIG.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
                    ResultSet rsCTeOrigemAnulacao = null;
                    try {
                        rsCTeOrigemAnulacao = queryCTeORIG.executeQuery();
                        boolean temCTeNormalOuSubstituicao = false;
                        while (rsCTeOrigemAnulacao.next()) {
                            // From here on cteSubstituidoVO is replaced by each CT-e referenced by
                            // the annulment. After the break it holds the normal or substitution
                            // CT-e, so chCte and the CODPARC comparison below use that document,
                            // not the annulment.
                            cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                                    new Object[]{rsCTeOrigemAnulacao.getBigDecimal("NUNOTAORIG")});
                            if ("N".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE")) || "S".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
                                temCTeNormalOuSubstituicao = true;
                                break;
                            }
                        }
                        if (!temCTeNormalOuSubstituicao) {
                            // An annulment with no linked "N" or "S" CT-e stops generation, since
                            // there would be no key to substitute.
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04243",
                                    new Exception("Não foi possível encontrar um CT-e normal ou de substituição vinculado ao CT-e de anulação que gerou a substituição."));
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsCTeOrigemAnulacao);
                    }
                }
                XMLUtils.addContentElement(infCteSub, "chCte", cteSubstituidoVO.asString("CHAVECTE"));

                // From version 3 on, refCteAnu goes directly under infCteSub. Older versions nest
                // it in tomaNaoICMS instead, which is why addTomaNaoICMS does nothing for version
                // 3 or later.
                if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                    if (!tomadorContribuinteICMS) {
                        XMLUtils.addContentElement(infCteSub, "refCteAnu", chaveCTeAnulacao);
                    }
                }

                if (tomadorContribuinteICMS) {
                    addTomaICMS(infCteSub, cteSubstituidoVO);
                } else {
                    addTomaNaoICMS(infCteSub, chaveCTeAnulacao);
                }

                // indAlteraToma is emitted only when the current payer differs from the replaced
                // CT-e's partner. A missing partner on the replaced CT-e compares as zero.
                if (rsetTGFCAB.getBigDecimal("CODPARC").compareTo(cteSubstituidoVO.asBigDecimalOrZero("CODPARC")) != 0) {
                    XMLUtils.addContentElement(infCteSub, "indAlteraToma", "1");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsCTeOrigem);
        }

        infCte.addContent(infCteSub);
    }

    private void addTomaICMS(Element infCteSub, DynamicVO cteSubstituidoVO) throws Exception {
        Element tomaICMS = new Element("tomaICMS");
        XMLUtils.addContentElement(tomaICMS, "refNFe", buscaNFeAnulacao(cteSubstituidoVO));
        infCteSub.addContent(tomaICMS);
    }

    /**
     * Finds the NF-e key linked to both the substituting CT-e (the current note) and the replaced
     * CT-e.
     */
    private String buscaNFeAnulacao(DynamicVO cteSubstituidoVO) throws Exception {
        queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUTO", rsetTGFCAB.getBigDecimal("NUNOTA"));
        queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUIDO", cteSubstituidoVO.asBigDecimal("NUNOTA"));
        ResultSet rsetNFeAnulacao = null;

        try {
            rsetNFeAnulacao = queryNFeAnulacaoORIG.executeQuery();

            // With no matching row, refNFe receives null.
            if (!rsetNFeAnulacao.next()) {
                return null;
            }

            return rsetNFeAnulacao.getString("CHAVENFE");
        } finally {
            JdbcUtils.closeResultSet(rsetNFeAnulacao);
        }
    }

    /**
     * For version 3 or later this adds nothing; refCteAnu has already been written in
     * addInfCteSub.
     */
    private void addTomaNaoICMS(Element infCteSub, String chaveCTeAnulacao) throws Exception {
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            Element tomaNaoICMS = new Element("tomaNaoICMS");
            XMLUtils.addContentElement(tomaNaoICMS, "refCteAnu", chaveCTeAnulacao);
            infCteSub.addContent(tomaNaoICMS);
        }
    }

    private void addInfCteAnu(Element infCte) throws Exception {
        Element infCteAnu = new Element("infCteAnu");
        queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsNotaOrigem = null;

        try {
            rsNotaOrigem = queryNOTAORIG.executeQuery();

            if (rsNotaOrigem.next()) {
                BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
                queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
                ResultSet rsCabOrigem = null;
                try {
                    rsCabOrigem = queTGFCABOrigem.executeQuery();
                    if (rsCabOrigem.next()) {
                        XMLUtils.addContentElement(infCteAnu, "chCte", rsCabOrigem.getString("CHAVECTE"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsCabOrigem);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
        }
        // DTDECLARA is mandatory only before version 3. From version 3 on, dEmi is omitted when
        // the date is empty.
        if (rsetTGFCAB.getTimestamp("DTDECLARA") == null) {
            if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04244", new Exception("A data de declaração do CT-e de anulação não foi informada."));
            }
        }
        if (rsetTGFCAB.getTimestamp("DTDECLARA") != null) {
            XMLUtils.addContentElement(infCteAnu, "dEmi", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTDECLARA")));
        }
        infCte.addContent(infCteAnu);
    }

    private void addInfCTeNorm(Element infCte, String chaveCTe, String tipoCTe, int tipServCTe) throws Exception {
        Element infCTeNorm = new Element("infCTeNorm");

        addInfCarga(infCTeNorm);

        // Service types 3 and 4, and every CT-e OS, skip infDoc. CT-e OS also skips docAnt.
        if ((tipServCTe != 3) && (tipServCTe != 4)
                && !ehCTeOS) {
            addInfDoc(infCTeNorm, chaveCTe);
        }

        if (!ehCTeOS) {
            addDocAnt(infCTeNorm);
        }

        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addSeg(infCTeNorm);
        }

        // This test uses TIPSERVCTE from the operation type, not the tipServCTe argument. Type 7
        // produces no infModal.
        if (tipoOperacaoVO.asInt("TIPSERVCTE") != 7) {
            addInfModal(infCTeNorm);
        }

        addDadosCobranca(infCTeNorm);

        // Only a substitution CT-e ("S") gets infCteSub, nested inside infCTeNorm.
        if ("S".equals(tipoCTe)) {
            addInfCteSub(infCTeNorm);
        }

        // infServVinc is added after infCTeNorm is attached, so it ends up as the last child of
        // infCTeNorm.
        infCte.addContent(infCTeNorm);
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addInfServVinc(infCTeNorm);
        }
    }

    private void addInfModal(Element infCTeNorm) throws Exception {
        Element infModal = new Element("infModal");
        XMLUtils.addAttributeElement(infModal, "versaoModal", CTeUtils.getVersaoTag(versao));
        String tipModal = tipoOperacaoVO.asString("TIPMODALCTE");
        // Only TIPMODALCTE "3" produces aquav; any other value, including null, produces rodo.
        if ("3".equals(tipModal)) {
            addAquav(infModal);
        } else {
            addRodo(infModal);
        }
        infCTeNorm.addContent(infModal);
    }

    private void addRodo(Element infModal) throws Exception {
        Element rodo = new Element("rodo");
        if (StringUtils.isEmpty(empresaVO.asString("RNTRC"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04245",
                    new Exception("O RNTRC (Registro Nacional dos Transportadores Rodoviários de Carga) deve ser informado para a empresa do CT-e."));
        }
        XMLUtils.addContentElement(rodo, "RNTRC", empresaVO.asString("RNTRC"));
        // From version 3 on, rodo carries only RNTRC.
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            if (rsetTGFCAB.getTimestamp("DTPREVENT") == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04246", new Exception("A data prevista de entrega deve ser informada."));
            }
            if (rsetTGFCAB.getTimestamp("DTPREVENT") != null) {
                XMLUtils.addContentElement(rodo, "dPrev", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTPREVENT")));
            }

            // lota is "1" only when CTELOTACAO is exactly "S"; any other value, including null,
            // gives "0".
            XMLUtils.addContentElement(rodo, "lota", "S".equals(rsetTGFCAB.getString("CTELOTACAO")) ? "1" : "0");
            if (!BigDecimalUtil.isEmpty(rsetTGFCAB.getBigDecimal("CIOT"))) {
                // Padded with zeros on the left to 12 characters, so 12345 becomes 000000012345.
                XMLUtils.addContentElement(rodo, "CIOT", StringUtils.padl(rsetTGFCAB.getBigDecimal("CIOT"), 12, '0'));
            }
            addValePedagio(rodo);
            addVeic(rodo);
            addLacres(rodo);
            addMoto(rodo);
        }
        infModal.addContent(rodo);
    }

    private void addAquav(Element infModal) throws Exception {
        Element aquav = new Element("aquav");
        // Emptiness is checked on the text value, but the written value is read as a double and
        // formatted with two fixed decimals, so 0.5 becomes 0.50.
        if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRPRESTAFRMM"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04247", new Exception("O campo Vlr. prest. AFRMM deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "vPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRPRESTAFRMM")));
        if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRAFRMM"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04248", new Exception("O campo Valor AFRMM deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "vAFRMM", dfValor2_en.format(rsetTGFCAB.getDouble("VLRAFRMM")));
        if (StringUtils.isEmpty(rsetTGFCAB.getString("IDNAVIO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04249", new Exception("O campo Identificação do navio deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "xNavio", rsetTGFCAB.getString("IDNAVIO"));
        addInfBalsa(aquav);

        if (StringUtils.isEmpty(rsetTGFCAB.getString("DIRECAOVIAG"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04250", new Exception("O campo Direção da viagem deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "direc", rsetTGFCAB.getString("DIRECAOVIAG"));

        if (StringUtils.isEmpty(rsetTGFCAB.getString("IRINNAVIO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04251", new Exception("O campo IRIN do navio deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "irin", rsetTGFCAB.getString("IRINNAVIO"));

        addInfContainer(aquav);
        infModal.addContent(aquav);
    }

    private void addInfBalsa(Element aquav) throws Exception {
        DynamicVO veiVO;
        Collection<BigDecimal> veiculos = new ArrayList<BigDecimal>();
        // getInt returns 0 for SQL NULL, so empty or zero vehicle codes are skipped. The balsa
        // elements follow the order vehicle, trailer 1, trailer 2.
        if (rsetTGFCAB.getInt("CODVEICULO") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("CODVEICULO"));
        }
        if (rsetTGFCAB.getInt("REBOQUE1") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE1"));
        }
        if (rsetTGFCAB.getInt("REBOQUE2") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE2"));
        }
        for (BigDecimal codVei : veiculos) {
            veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVei});
            if (StringUtils.isNotEmpty(veiVO.getProperty("NOMEEMBARCACAO"))) {
                Element balsa = new Element("balsa");
                XMLUtils.addContentElement(balsa, "xBalsa", veiVO.asString("NOMEEMBARCACAO"));
                aquav.addContent(balsa);
            } else {
                // A single listed vehicle without NOMEEMBARCACAO aborts the whole document.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04252",
                        new Exception("É necessário preencher o campo 'Nome Embarcação' na tela de Veículo para os veículos informados."));
            }
        }
    }

    private void addInfContainer(Element aquav) throws Exception {
        ResultSet rset = null;
        try {
            queContainer.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
            rset = queContainer.executeQuery();
            // One detCont per container row; no rows means no detCont.
            while (rset.next()) {
                Element cont = new Element("detCont");
                XMLUtils.addContentElement(cont, "nCont", rset.getString("IDCONTAINERS"));
                aquav.addContent(cont);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void addMoto(Element rodo) throws Exception {
        // Motorista apenas se for lotação
        if ("S".equals(rsetTGFCAB.getString("CTELOTACAO"))) {
            queTGFMOT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
            ResultSet rset = null;
            try {
                rset = queTGFMOT.executeQuery();
                while (rset.next()) {
                    Element moto = new Element("moto");
                    // This local parceiroVO hides the field of the same name for each driver row.
                    DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                            new Object[]{rset.getBigDecimal("CODPARC")});
                    XMLUtils.addContentElement(moto, "xNome", StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));
                    if (StringUtils.isEmpty(parceiroVO.asString("CGC_CPF"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04253",
                                new Exception("RG/CFP não informado para o parceiro " + rset.getBigDecimal("CODPARC") + "."));
                    }
                    // A partner of type "J" is rejected as a driver, even though the CPF tag would
                    // accept the stored CGC_CPF.
                    if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04254",
                                new Exception("O motorista do CT-e de lotação deve ser uma pessoa física."));
                    }
                    XMLUtils.addContentElement(moto, "CPF", StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")));
                    rodo.addContent(moto);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        }
    }

}
