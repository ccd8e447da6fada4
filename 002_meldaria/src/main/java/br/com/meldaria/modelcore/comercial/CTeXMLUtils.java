/*
 * Reads a CT-e XML tree (jdom Element) to find the service taker and its CNPJ or CPF, the party
 * that paid the toll voucher, and the collection and delivery municipalities, and checks
 * cancellation event files. Most lookups go through getElementText and XMLUtils.SimpleXPath with
 * descendant paths, so the first matching node anywhere below the given element is used.
 * getCpfCnpjTomador uses getTipoTomador and the TipoTomador tags to pick which party element holds
 * the document number. isEmpresaTomadora passes that number to a database check in empresaExiste.
 * Failures throw exceptions registered through SKError with a CORE_E code.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

/**
 * Classe que tem utilitários à respeito do XML do CTe
 *
 */

public class CTeXMLUtils {

    /**
     * Value that retEventoCTe/infEvento/cStat must carry for validarXMLCancelamentoCTe to accept a
     * cancellation file.
     */
    private static final String STATUS_EVENTO_AUTORIZADO = "135";

    /**
     * Returns the taker's CNPJ, or its CPF when there is no CNPJ child. For an OS model the number
     * is read straight from the toma node. Otherwise toma03 (or toma3) means the taker is one of
     * the listed parties: getTipoTomador reads its code and buscaCnpjCpfTag reads the number from
     * that party's element, so code "1" leads to the .//exped node. A toma4 node carries the
     * number itself. toma03 is checked before toma4, so it wins when both exist, and a null or
     * empty result throws CORE_E00284.
     */
    public static String getCpfCnpjTomador(Element xml) throws Exception {
        String cpfCnpjTomador;
        String modeloDocumento = getElementText(xml, ".//ide/mod");
        if (CTeUtils.ehCTeOS(modeloDocumento)) {
            Element toma = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma");
            if (toma == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00283", new Exception("Sistema não esta preparado para tratar CT-e OS sem tomador."));
            }
            cpfCnpjTomador = getElementText(toma, "CNPJ");
            if (cpfCnpjTomador == null) {
                cpfCnpjTomador = getElementText(toma, "CPF");
            }
        } else {
            Element toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma03");
            Element toma4 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma4");

            // The toma3 spelling is used only when toma03 is absent; getTipoTomador applies the
            // same fallback, so both methods agree on which node is read.
            if (toma03 == null) {
                toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma3");
            }

            if (toma03 != null) {
                cpfCnpjTomador = buscaCnpjCpfTag(getTipoTomador(xml), xml);
            } else if (toma4 != null) {
                cpfCnpjTomador = getElementText(toma4, "CNPJ");
                if (cpfCnpjTomador == null) {
                    cpfCnpjTomador = getElementText(toma4, "CPF");
                }
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00282", new Exception("Tomador do Serviço não encontrado no arquivo."));
            }
        }

        if (cpfCnpjTomador == null || cpfCnpjTomador.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00284", new Exception("CPF ou CNPJ do Tomador do Serviço não encontrado no arquivo."));
        }

        return cpfCnpjTomador;
    }

    /**
     * Strict variant: a missing or unrecognized taker throws instead of returning null.
     */
    public static TipoTomador getTipoTomador(Element xml) throws Exception {
        return getTipoTomador(xml, true);
    }

    /**
     * OS models always yield TOMA without looking at the taker nodes. Otherwise toma03/toma3 takes
     * priority over toma4, and its toma child is compared with the enum codes 0 to 3, so "3" gives
     * DESTINARIO. Any other value, including "4" or a missing child, throws CORE_E00286 when
     * validar is true and returns null when it is false. When only toma4 is present the result is
     * OUTROS. When neither node exists the method throws CORE_E00285 or returns null.
     */
    public static TipoTomador getTipoTomador(Element xml, boolean validar) throws Exception {
        String modeloDocumento = getElementText(xml, ".//ide/mod");
        if (CTeUtils.ehCTeOS(modeloDocumento)) {
            return TipoTomador.TOMA;
        }

        Element toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma03");
        if (toma03 == null) {
            toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma3");
        }
        Element toma4 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma4");
        if (toma03 != null) {
            String codTipoTomador = getElementText(toma03, "toma");
            if (TipoTomador.REMETENTE.getCodigo().equals(codTipoTomador)) {
                return TipoTomador.REMETENTE;
            } else if (TipoTomador.EXPEDIDOR.getCodigo().equals(codTipoTomador)) {
                return TipoTomador.EXPEDIDOR;
            } else if (TipoTomador.RECEBEDOR.getCodigo().equals(codTipoTomador)) {
                return TipoTomador.RECEBEDOR;
            } else if (TipoTomador.DESTINARIO.getCodigo().equals(codTipoTomador)) {
                return TipoTomador.DESTINARIO;
            } else {
                if (validar) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00286", new Exception("Tomador do Serviço inválido."));
                } else {
                    return null;
                }
            }
        } else if (toma4 != null) {
            return TipoTomador.OUTROS;
        } else {
            if (validar) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00285", new Exception("Tomador do Serviço não encontrado no arquivo."));
            } else {
                return null;
            }
        }
    }


    /**
     * Decides who paid the toll voucher by comparing CNPJPg under valPed with the CNPJ of rem,
     * dest, exped, receb and emit, in that order, each searched from xml. Each later check runs
     * only while the result is still OUTROS, so the first match wins: if remetente and emitente
     * share the paying CNPJ, REMETENTE is returned. No match, or parties identified only by CPF,
     * leave OUTROS. A missing or empty CNPJPg throws CORE_E00287 before any comparison.
     */
    public static CteXmlEmissaoPropria.TipoPaganteValePedagio getTipoPaganteValePedagio(Element xml, Element valPed) throws Exception {
        String cnpjPagante = getElementText(valPed, "CNPJPg");
        CteXmlEmissaoPropria.TipoPaganteValePedagio tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS;

        if (cnpjPagante == null || cnpjPagante.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00287", new Exception("Não foi possível identificar o CNPJ do pagante do vale pedágio"));
        }

        Element rem = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//rem");
        if (rem != null) {
            String cnpjRemetente = getElementText(rem, "CNPJ");
            if (cnpjPagante.equals(cnpjRemetente)) {
                tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.REMETENTE;
            }

        }

        Element dest = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//dest");
        if (dest != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
            String cnpjDestinatario = getElementText(dest, "CNPJ");
            if (cnpjPagante.equals(cnpjDestinatario)) {
                tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.DESTINATARIO;
            }
        }

        Element exped = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//exped");
        if (exped != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
            String cnpjExpedidor = getElementText(exped, "CNPJ");
            if (cnpjPagante.equals(cnpjExpedidor)) {
                tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.EXPEDIDOR;
            }
        }

        Element receb = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//receb");
        if (receb != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
            String cnpjRecebedor = getElementText(receb, "CNPJ");
            if (cnpjPagante.equals(cnpjRecebedor)) {
                tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.RECEBEDOR;
            }
        }

        Element emit = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//emit");
        if (emit != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
            String cnpjEmitente = getElementText(emit, "CNPJ");
            if (cnpjPagante.equals(cnpjEmitente)) {
                tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.EMITENTE;
            }
        }

        return tipoPaganteValePedagio;
    }

    /**
     * Deletes the FreteNotaFinanceiro rows tied to the financial entries of note nuNota, but only
     * when at least one ImportacaoXMLNotas row linked to those same entries has TIPIMPCTE 'T' and
     * TIPO 'C' or 'O'; a null nuNota does nothing. The first query only gates the delete, and the
     * delete then covers every FreteNotaFinanceiro row of the note's entries, not just those tied
     * to the matching import rows.
     */
    public static void removeDadosImportacaoXmlCTeTerceiros(BigDecimal nuNota) throws Exception {
        if (nuNota == null) {
            return;
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        StringBuilder strBuilderCriteria = new StringBuilder();
        strBuilderCriteria.append(" nullValue(this.TIPIMPCTE,'*') = 'T' ");
        strBuilderCriteria.append(" AND nullValue(this.TIPO,'*') IN ('C', 'O') ");
        strBuilderCriteria.append(" AND this.NUFIN IN ( SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ?) ");

        FinderWrapper finderImportacaoXML = new FinderWrapper("ImportacaoXMLNotas", strBuilderCriteria.toString());
        finderImportacaoXML.setFinderArguments(new Object[]{nuNota});

        Collection<DynamicVO> impXmlVO = dwfEntityFacade.findByDynamicFinderAsVO(finderImportacaoXML);

        if (!impXmlVO.isEmpty()) {
            FinderWrapper finderForRemove = new FinderWrapper("FreteNotaFinanceiro", " this.NUFIN IN (SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ?)");
            finderForRemove.setFinderArguments(new Object[]{nuNota});
            dwfEntityFacade.removeByCriteria(finderForRemove);
        }
    }

    /**
     * Resolves the party element from the enum's XPath tag, so the search covers the whole tree
     * below xml.
     */
    public static String buscaCnpjCpfTag(TipoTomador tipoTomador, Element xml) throws Exception {
        return buscaCnpjCpfTag(tipoTomador.getTag(), xml);
    }

    /**
     * Returns null when no node matches nomeTag; otherwise it delegates to the Element overload.
     */
    public static String buscaCnpjCpfTag(String nomeTag, Element xml) throws Exception {
        String cnpjCpf = null;
        Element tag = XMLUtils.SimpleXPath.selectSingleNode(xml, nomeTag);
        if (tag != null) {
            cnpjCpf = buscaCnpjCpfTag(tag);
        }

        return cnpjCpf;
    }


    /**
     * CNPJ takes priority, and CPF is read only when no CNPJ text is returned; a null tag gives
     * null.
     */
    public static String buscaCnpjCpfTag(Element tag) throws Exception {
        String cnpjCpf = null;
        if (tag != null) {
            cnpjCpf = getElementText(tag, "CNPJ");

            if (cnpjCpf == null) {
                cnpjCpf = getElementText(tag, "CPF");
            }
        }

        return cnpjCpf;
    }


    /**
     * Every text read in this class goes through here, and callers treat a null result as an
     * absent node.
     */
    private static String getElementText(Element base, String path) throws Exception {
        return XMLUtils.SimpleXPath.getNodeText(base, path);
    }


    /**
     * Links each taker kind to the code found in the toma child of toma03 (compared in
     * getTipoTomador) and to the XPath of the element holding its CNPJ or CPF (used by
     * buscaCnpjCpfTag). The code comparison never returns OUTROS or TOMA; getTipoTomador picks
     * them from the presence of toma4 or from the OS model.
     */
    public enum TipoTomador {
        REMETENTE("0", ".//rem"),
        EXPEDIDOR("1", ".//exped"),
        RECEBEDOR("2", ".//receb"),
        DESTINARIO("3", ".//dest"),
        OUTROS("4", ".//toma4"),
        TOMA("5", ".//toma");

        private final String codigo;
        private final String tag;

        TipoTomador(String codigo, String tag) {
            this.codigo = codigo;
            this.tag = tag;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * A file counts as a cancellation when an evCancCTe node exists at any depth; a null xml gives
     * false instead of throwing.
     */
    public static boolean xmlCancelamentoCTe(Element xml) {
        if (xml == null) {
            return false;
        }

        Element tagEvCancCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//evCancCTe");
        if (tagEvCancCTe != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order and stop at the first failure, each with its own code: cancellation
     * event present (E00288), retEventoCTe present (E00289), infEvento inside it (E00290), cStat
     * equal to STATUS_EVENTO_AUTORIZADO (E00291), and a non-empty nProt (E00292). A normal return
     * means all five checks passed.
     */
    public static void validarXMLCancelamentoCTe(Element xml) throws Exception {
        if (!xmlCancelamentoCTe(xml)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00288", new Exception("Arquivo não e um XML de Cancelamento válido."));
        }

        Element retEventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//retEventoCTe");
        if (retEventoCTe == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00289", new Exception("Não foi possível localiar a tag 'retEventoCTe' no XML."));
        }

        Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(retEventoCTe, ".//infEvento");
        if (infEvento == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00290", new Exception("Não foi possível localiar a tag 'retEventoCTe/infEvento' no XML."));
        }

        String cStat = getElementText(infEvento, "cStat");
        if (!STATUS_EVENTO_AUTORIZADO.equals(cStat)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00291", new Exception("XML de Cancelamento de CT-e não esta autorizado."));
        }

        String protoloco = getElementText(infEvento, "nProt");
        if (StringUtils.isEmpty(protoloco)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00292", new Exception("Não foi encontrado o protocolo de cancelamento do CT-e"));
        }
    }

    /**
     * @return Element Retorna uma nova tag contendo os dados do municipio de coleta e entrega
     */
    public static Element getInfColetaEntregaCTe(Element root) throws Exception {
        // The result is a detached coletaEntrega element. It holds municipioInicio when the
        // sender's municipality differs from ide/cMunIni, and municipioFim when the recipient's
        // differs from ide/cMunFim, each with codMunicipio and descrMun attributes. A missing ide
        // throws CORE_E00293, while a missing rem or dest returns null without error.
        Element coletaEntrega = new Element("coletaEntrega");

        Element ide = XMLUtils.SimpleXPath.selectSingleNode(root, ".//ide");
        String municipioInicio = "";
        String municipioFim = "";
        String municipioRemetente = "";
        String municipioDestinatario = "";
        String descrMunIni = "";
        String descrMunFim = "";
        boolean temColeta = false;
        boolean temEntrega = false;

        if (ide == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00293", new Exception("Não foi possível localizar a tag 'ide'"));
        }

        Element rem = XMLUtils.SimpleXPath.selectSingleNode(root, ".//rem");
        if (rem == null) {
            return null;
        }

        Element dest = XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest");
        if (dest == null) {
            return null;
        }

        Element exped = XMLUtils.SimpleXPath.selectSingleNode(root, ".//exped");

        municipioInicio = getElementText(ide, "cMunIni");
        municipioFim = getElementText(ide, "cMunFim");
        municipioRemetente = getElementText(rem, ".//enderReme/cMun");

        // When the com.prioriza.exped.imp.cte.prop parameter is on and an exped node exists, the
        // expedidor's municipality replaces the remetente's in the collection comparison.
        if (exped != null && MGECoreParameter.getParameterAsBoolean("com.prioriza.exped.imp.cte.prop")) {
            municipioRemetente = getElementText(exped, ".//enderExped/cMun");
        }

        municipioDestinatario = getElementText(dest, ".//enderDest/cMun");
        descrMunIni = getElementText(ide, "xMunIni");
        descrMunFim = getElementText(ide, "xMunFim");
        // Example: cMunIni 100 with sender cMun 200 sets temColeta to true. A recipient cMun equal
        // to cMunFim leaves temEntrega false, so the result holds only municipioInicio.
        temColeta = !municipioRemetente.equals(municipioInicio);
        temEntrega = !municipioDestinatario.equals(municipioFim);

        if (temColeta) {
            Element munInicio = new Element("municipioInicio");
            munInicio.setAttribute("codMunicipio", municipioInicio);
            munInicio.setAttribute("descrMun", descrMunIni);
            coletaEntrega.addContent(munInicio);
        }

        // The importa.xml.cte.emissao.prop.sem.parc.entrega parameter suppresses the municipioFim
        // child, but temEntrega still counts in the final check. A difference in the delivery
        // municipality alone therefore returns an empty coletaEntrega rather than null.
        if (temEntrega && !MGECoreParameter.getParameterAsBoolean("importa.xml.cte.emissao.prop.sem.parc.entrega")) {
            Element munFim = new Element("municipioFim");
            munFim.setAttribute("codMunicipio", municipioFim);
            munFim.setAttribute("descrMun", descrMunFim);
            coletaEntrega.addContent(munFim);
        }

        // The result is null only when both municipalities match the ide values.
        return !temColeta && !temEntrega ? null : coletaEntrega;
    }

    /**
     * True when the query finds a TSIEMP row whose CGC equals cnpj and whose CODEMP has a TGFEMP
     * row with ATIVO 'S'. Any exception during the query is caught, and the method then returns
     * false.
     */
    public static boolean empresaExiste(String cnpj) throws Exception {
        EntityFacade dwfFacade = null;
        ResultSet rs = null;
        boolean existe = false;

        try {
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT EMP.CGC ");
            sql.appendSql(" FROM TSIEMP EMP ");
            sql.appendSql(" WHERE EMP.CGC = :CGC");
            sql.appendSql(" AND EXISTS(SELECT 1 FROM TGFEMP EMP1 WHERE EMP1.CODEMP = EMP.CODEMP AND EMP1.ATIVO = 'S')");

            sql.setNamedParameter("CGC", cnpj);
            rs = sql.executeQuery();
            existe = rs.next();
        } catch (Exception e) {

        }

        return existe;
    }

    /**
     * The taker's number must belong to an active company according to empresaExiste and must also
     * equal cnpjCpfEmpCurrent. The database check runs first, even when the strings differ. A null
     * xml gives false, but an xml without a taker number throws from getCpfCnpjTomador.
     */
    public static boolean isEmpresaTomadora(Element xml, String cnpjCpfEmpCurrent) throws Exception {
        boolean isTomadora = false;

        if (xml != null) {
            String cnpj = getCpfCnpjTomador(xml);

            if (!StringUtils.isEmpty(cnpj)) {
                isTomadora = empresaExiste(cnpj) && cnpj.equals(cnpjCpfEmpCurrent);
            }
        }

        return isTomadora;
    }
}
