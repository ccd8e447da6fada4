/*
 * Imports and exports EDI layouts as XML for remittance or return. On import, each layout's depth
 * is checked against the group mask from getMascara, then a free code is chosen by
 * getCodigoLayout, and finally the layout is loaded and persisted. On export, one set of named
 * queries is built and shared by the whole layout tree, and each requested code is resolved to the
 * top of its chain by getCodPai. The queries are released before the collected layouts are written
 * to ISO-8859-1 XML in a session file. Codes follow the mask's digit groups, and
 * imcrementaCodigoPorPosicao raises one group while checking its width.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ImportadorExportadorEDI {
    /**
     * Each child of root is a separate layout; the mask is read again for each one because it
     * depends on session parameters.
     */
    public static void importLayoutEDI(JdbcWrapper jdbc, EntityFacade dwfFacade, Element root, String modulo, boolean isRemessa) throws Exception {
        Iterator iterator = root.getChildren().iterator();

        while(iterator.hasNext()) {
            Element layoutElement = (Element)iterator.next();
            int[] mask = BuilderHierarqUtil.buildMascara(getMascara());
            BigDecimal profundidade = XMLUtils.getAttributeAsBigDecimal(layoutElement, "PROFUNDIDADE");
            // Either case stops the whole import. For example, with a three-group mask, a layout
            // declaring PROFUNDIDADE 4 fails with CORE_E02755 before any code is chosen.
            if (mask.length == 0) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02756", new BusinessException("Para importar o layout " + XMLUtils.getContentChildAsString(layoutElement, "TITULO") + " e necessário informar a mascára no parâmetro \"MASCEDI\"."));
            } else if (profundidade.intValue() > mask.length) {
                StringBuffer msgAviso = new StringBuffer();
                msgAviso.append(" O layout ").append(XMLUtils.getContentChildAsString(layoutElement, "TITULO"));
                msgAviso.append(" possui ").append(profundidade).append(" dominio(s)");
                msgAviso.append(" , a mascára da base não suporta adicionar mais de ").append(mask.length);
                msgAviso.append(" dominio(s)");
                throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E02755", new BusinessException(msgAviso.toString()));
            } else {
                RegistroEDI layout = null;

                try {
                    if (isRemessa) {
                        // The new layout's code is the first free one found by scanning the codes
                        // returned by the build query; for remittance that query depends on the
                        // module.
                        layout = new RegistroRemessaEDI(getCodigoLayout(RegistroRemessaEDI.buildCodigolayout(jdbc, modulo)), modulo);
                    } else {
                        layout = new RegistroRetornoEDI(getCodigoLayout(RegistroRetornoEDI.buildCodigolayout(jdbc)));
                    }

                    // Level 1 marks the top of the tree when the layout is loaded, and the layout
                    // is persisted only after its whole XML has loaded.
                    layout.loadFromElement(layoutElement, 1);
                    layout.persistVO(dwfFacade);
                } catch (BusinessException e) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Houve um problema ao importar o layout ");
                    msg.append(XMLUtils.getContentChildAsString(layoutElement, "TITULO")).append(": ");
                    msg.append(e.getMessage());
                    throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E02757", new BusinessException(msg.toString()));
                }
            }
        }

    }

    public static SessionFile exportLayoutEDI(JdbcWrapper jdbc, Collection<BigDecimal> layouts, String fileName, String modulo, boolean isRemessa) throws Exception {
        SessionFile file = null;
        // Keyed by top-level code in first-seen order, so two requested codes from the same tree
        // are exported only once.
        LinkedHashMap<BigDecimal, RegistroEDI> exportados = new LinkedHashMap();
        Map<String, NativeSql> queries = null;

        try {
            // The keys are the names the layout and column classes look up; only return layouts
            // add the occurrence and rejection queries.
            queries = new HashMap();
            if (isRemessa) {
                queries.put("queryLinha", RegistroRemessaEDI.buildQueryRegistro(jdbc, modulo));
                queries.put("queryCampos", RegistroRemessaEDI.buildQueryCampos(jdbc, modulo));
                queries.put("queryFilhos", RegistroRemessaEDI.buildQueryFilhos(jdbc, modulo));
                queries.put("queryCodPai", RegistroRemessaEDI.buildQueryCodPai(jdbc, modulo));
            } else {
                queries.put("queryLinha", RegistroRetornoEDI.buildQueryRegistro(jdbc));
                queries.put("queryCampos", RegistroRetornoEDI.buildQueryCampos(jdbc));
                queries.put("queryFilhos", RegistroRetornoEDI.buildQueryFilhos(jdbc));
                queries.put("queryCodPai", RegistroRetornoEDI.buildQueryCodPai(jdbc));
                queries.put("queryOcorrencias", RegistroRetornoEDI.buildQueryOcorrencias(jdbc));
                queries.put("queryRejeicao", RegistroRetornoEDI.buildQueryRejeicao(jdbc));
            }

            Iterator layoutsIterator = layouts.iterator();

            while(layoutsIterator.hasNext()) {
                BigDecimal codLayout = (BigDecimal)layoutsIterator.next();
                // The requested code is replaced by the top of its parent chain, so the whole tree
                // is exported.
                codLayout = getCodPai(queries.get("queryCodPai"), codLayout);
                if (!exportados.containsKey(codLayout)) {
                    RegistroEDI layout = isRemessa ? new RegistroRemessaEDI(codLayout, modulo) : new RegistroRetornoEDI(codLayout);
                    exportados.put(codLayout, layout);
                    ((RegistroEDI)layout).loadFromQuery(queries, 1);
                }
            }
        } finally {
            // Every query is released even when loading fails; the XML is built afterwards from
            // objects that are already loaded.
            if (queries != null) {
                Iterator queriesIterator = queries.values().iterator();

                while(queriesIterator.hasNext()) {
                    NativeSql query = (NativeSql)queriesIterator.next();
                    NativeSql.releaseResources(query);
                }
            }

        }

        Element layoutsElem = new Element("LAYOUTS");
        Iterator i = exportados.values().iterator();

        while(i.hasNext()) {
            RegistroEDI layout = (RegistroEDI)i.next();
            layoutsElem.addContent(layout.buildXML(true));
        }

        XMLUtils.setAttibuteValueIfNotEmpty(layoutsElem, "MODULO", modulo);
        // QUANTIDADE counts distinct top-level layouts, not the requested codes.
        XMLUtils.addAttributeElement(layoutsElem, "QUANTIDADE", exportados.size());
        XMLUtils.addAttributeElement(layoutsElem, "TIPO", isRemessa ? "Remessa" : "Retorno");
        Document document = new Document(layoutsElem);
        Format format = Format.getPrettyFormat();
        format.setEncoding("ISO-8859-1");
        CustomByteArrayOutputStream out = null;

        try {
            out = new CustomByteArrayOutputStream();
            XMLOutputter xmlOut = new XMLOutputter(format);
            xmlOut.output(document, out);
            // A module of "C" gives the prefix "comercial-", and any other value, null included,
            // gives "financeiro-".
            file = SessionFile.createSessionFile(("C".equals(modulo) ? "comercial-" : "financeiro-") + fileName + ".xml", "text/xml", out.getInternalBuffer());
        } finally {
            if (out != null) {
                out.close();
            }

        }

        return file;
    }

    /**
     * Follows the CODPAI links. Each pass looks up the current code and moves to its CODPAI,
     * stopping when CODPAI equals -999999999, and then returns that row's CODIGO. For example, if
     * 1020 points to 1000 and 1000 points to -999999999, the result is 1000. A code with no row
     * raises CORE_E02758.
     */
    private static BigDecimal getCodPai(NativeSql query, BigDecimal codigo) throws Exception {
        BigDecimal current = null;

        do {
            query.setNamedParameter("CODIGO", codigo);
            ResultSet resu = query.executeQuery();
            if (!resu.next()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02758", new Exception("Erro interno: Registro com código " + codigo + " não encontrado."));
            }

            codigo = resu.getBigDecimal("CODPAI");
            current = resu.getBigDecimal("CODIGO");
        } while(!codigo.equals(BigDecimalUtil.valueOf(-999999999L)));

        return current;
    }

    /**
     * Collects the existing codes whose digit count matches the mask length or is one shorter,
     * then counts up from zero in the first group until it reaches a code not in that list.
     */
    public static BigDecimal getCodigoLayout(NativeSql query) throws Exception {
        BigDecimal codigo = BigDecimal.ZERO;
        List<BigDecimal> codigos = new ArrayList();
        ResultSet resu = null;

        try {
            resu = query.executeQuery();
            int tamMask = BuilderHierarqUtil.getMaskLength(BuilderHierarqUtil.buildMascara(getMascara()));

            while(resu.next()) {
                BigDecimal value = resu.getBigDecimal("CODIGO");
                // The first group is never zero-padded (see imcrementaCodigoPorPosicao), so a
                // top-level code can be one digit shorter than the full mask.
                if (value.toString().length() == tamMask || value.toString().length() + 1 == tamMask) {
                    codigos.add(value);
                }
            }

            do {
                codigo = imcrementaCodigoPorPosicao(0, codigo);
            } while(codigos.contains(codigo));
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02759", new Exception("Erro interno: Não foi possível gerar o código do layout."));
        } finally {
            resu.close();
        }

        return codigo;
    }

    /**
     * The session property br.com.meldaria.edi.modulo picks the parameter. When it is unset,
     * mge.mascara.retornomovimentobancario is read. "B" reads mge.mascara.formatadorremessa, and
     * any other value reads mge.mascara.formatadoredi.
     */
    public static String getMascara() throws Exception {
        String modulo = (String)JapeSession.getProperty("br.com.meldaria.edi.modulo");
        if (modulo == null) {
            return (String)MGECoreParameter.getParameter("mge.mascara.retornomovimentobancario");
        } else {
            return "B".equals(modulo) ? (String)MGECoreParameter.getParameter("mge.mascara.formatadorremessa") : (String)MGECoreParameter.getParameter("mge.mascara.formatadoredi");
        }
    }

    /**
     * The limit is the largest number that fits in the group's width. For example, a group width
     * of 2 allows 99, so a quantity of 100 fails with CORE_E02760.
     */
    public static void validaQtdFilhosPelaMascara(int posicao, int quantidade) throws Exception {
        int[] mask = BuilderHierarqUtil.buildMascara(getMascara());
        int qtdMask = Integer.parseInt(StringUtils.replicate("9", mask[posicao]));
        if (quantidade > qtdMask) {
            throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E02760", new BusinessException(getAvisoMascara(posicao, String.valueOf(qtdMask).length(), String.valueOf(quantidade).length())));
        }
    }

    /**
     * The code is split into dot-separated groups by applying the mask. The group at posicao is
     * raised by one, the groups before it are kept, and every group after it becomes zeros of its
     * mask width. For example, if the mask is [1,2,2] and the groups are "1.03.07", position 0
     * gives 20000 and position 1 gives 10400.
     */
    public static BigDecimal imcrementaCodigoPorPosicao(int posicao, BigDecimal codigo) throws Exception {
        int[] mask = BuilderHierarqUtil.buildMascara(getMascara());
        String[] codigoGrupo = MGEUtils.applyMask(mask, String.valueOf(codigo)).split("\\.");
        String codigoPosMasc = StringUtils.replicate("9", codigoGrupo[posicao].length());
        int codigoPos = Integer.parseInt(codigoGrupo[posicao]);
        // Overflow check: a width-1 group holding 9 would need 10, which exceeds 9, so it fails
        // with CORE_E02761.
        if (codigoPos + 1 > Integer.parseInt(codigoPosMasc)) {
            throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E02761", new BusinessException(getAvisoMascara(posicao, codigoPosMasc.length(), String.valueOf(codigoPos + 1).length())));
        } else {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < codigoGrupo.length; ++i) {
                int maskCod = Integer.parseInt(codigoGrupo[i]);
                if (i > posicao) {
                    buffer.append(StringUtils.replicate("0", mask[i]));
                } else {
                    if (i == posicao) {
                        ++maskCod;
                        // The group's digit count, not its value, is what gets checked against the
                        // mask limit here.
                        validaQtdFilhosPelaMascara(i, codigoGrupo[i].length());
                    }

                    // Groups after the first are left-padded to their mask width, which keeps each
                    // group in its fixed position in the digits.
                    if (i > 0 && String.valueOf(maskCod).length() < mask[i]) {
                        buffer.append(StringUtils.replicate("0", mask[i] - String.valueOf(maskCod).length()));
                    }

                    buffer.append(String.valueOf(maskCod));
                }
            }

            // The joined digits are parsed as a number, so any leading zeros in the first group
            // are lost.
            return BigDecimalUtil.valueOf(buffer.toString());
        }
    }

    /**
     * Builds the message for a group that is too narrow, quoting the current mask, the digit count
     * it allows and the digit count the layout needs.
     */
    private static String getAvisoMascara(int posicao, int qtdMasc, int qtdLayout) throws Exception {
        StringBuffer msg = new StringBuffer();
        msg.append("A máscara definida \"");
        msg.append(getMascara());
        msg.append("\" só tem espaço na posicao[");
        msg.append(posicao);
        msg.append("] para ");
        msg.append(qtdMasc);
        msg.append(" dígito. Este layout para ser importado nesta base, precisa de espaço para ");
        msg.append(qtdLayout);
        msg.append(" dígito.");
        return msg.toString();
    }
}
