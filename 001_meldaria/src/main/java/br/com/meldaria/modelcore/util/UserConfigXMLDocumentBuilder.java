package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Cria e salva {@link Document}s JDOM de acordo com o usuário.
 */
public class UserConfigXMLDocumentBuilder implements Serializable {

    /**
     * Constrói um XML do usuário {@code userCode} com chave {@code prefix}.
     * 
     * @param prefix
     * @param userCode
     * @return Document
     * @throws Exception
     */
    public static Document buildDocument(String prefix, BigDecimal userCode)
            throws Exception {
        // A document may be stored across several rows. Their CONF texts are joined in the FORM
        // order set by queryUserConfig, so each row must hold the next slice of the same text.
        Collection c = queryUserConfig(prefix, userCode);
        StringBuffer buf = new StringBuffer();
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity confBean = (PersistentLocalEntity) ite.next();
            DynamicVO confVO = (DynamicVO) confBean.getValueObject();
            buf.append(confVO.getProperty("CONF"));
        }
        // No rows, or only empty text, returns a null document without parsing.
        String xmlStringStream = StringUtils.getEmptyAsNull(buf.toString());
        Document doc = null;
        if (xmlStringStream != null) {
            SAXBuilder builder = new SAXBuilder();
            // Não resolve entidades nem DTDs externas
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            InputSource inputSource = new InputSource(new CharArrayReader(
                    xmlStringStream.toCharArray()));
            try {
                // A parse failure also returns null. Callers get null both when nothing is stored
                // and when the stored text does not parse.
                doc = builder.build(inputSource);
            } catch (Exception ex) {
            }
        }
        return doc;
    }

    /**
     * Limpa o banco de dados do usuário {@code userCode} para a chave
     * {@code prefix}.
     * 
     * @param prefix
     * @param userCode
     * @throws Exception
     */
    public static void clearFromStorage(String prefix, BigDecimal userCode)
            throws Exception {
        // Removes every row matched by the prefix search, so all slices of a stored document go
        // together.
        Collection c = queryUserConfig(prefix, userCode);
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            ((PersistentLocalEntity) ite.next()).remove();
        }
    }

    /**
     * Salva o {@code Document} do usuário {@code userCode}, apagando
     * configurações passadas.
     * 
     * @param doc
     * @param prefix
     * @param userCode
     * @throws Exception
     */
    public static void saveDocument(Document doc, String prefix,
            BigDecimal userCode) throws Exception {
        // Limpa as configurações antigas.
        clearFromStorage(prefix, userCode);
        // Grava o XML no stream.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(4000);
        // The compact format is written as ISO-8859-1 and decoded below with the same charset, so
        // the stored text agrees with the encoding it declares.
        XMLOutputter outter = new XMLOutputter();
        Format format = Format.getCompactFormat();
        format.setEncoding("ISO-8859-1");
        outter.setFormat(format);
        outter.output(doc, bout);
        String toSave = bout.toString("ISO-8859-1");
        // Splits the text into slices of at most 4000 characters, one row each, with FORM set to
        // prefix plus the start offset. For 9000 characters this writes prefix0 (4000), prefix4000
        // (4000) and prefix8000 (1000).
        for (int i = 0; i < toSave.length(); i += 4000) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO) dwfEntityFacade
                    .getDefaultValueObjectInstance("ConfiguracaoUsuario",
                            ConfiguracaoUsuarioVO.class);
            confVO.setCODUSU(userCode);
            confVO.setFORM(prefix + i);
            int end = Math.min(i + 4000, toSave.length());
            confVO.setCONF(toSave.substring(i, end));
            EntityFacadeFactory.getDWFFacade().createEntity(
                    "ConfiguracaoUsuario", confVO);
        }
    }

    /**
     * Busca pelo usuário {@code userCode} e prefixo {@code prefix}.
     * 
     * @param prefix
     * @param userCode
     * @return {@link Collection} - {@link PersistentLocalEntity}.
     * @throws Exception
     */
    private static Collection queryUserConfig(String prefix, BigDecimal userCode)
            throws Exception {
        // Matches every FORM that starts with prefix, which covers all slices written by
        // saveDocument.
        FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario", null,
                "this.FORM like ? and this.CODUSU = ?", new Object[] {
                        prefix + "%", userCode });
        finder.setOrderBy("this.FORM");
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
    }

}
