/*
 * Stores and loads a per-user XML document as text split across ConfiguracaoUsuario records whose
 * FORM starts with a given prefix and whose CODUSU is the user code. saveDocument deletes the
 * matching records through clearFromStorage, serializes the JDOM document compactly in ISO-8859-1,
 * and writes it back in chunks. buildDocument reads the same records, ordered by FORM, joins their
 * CONF values and parses the result. All three public operations select records through
 * queryUserConfig, so they act on the same record set.
 */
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

public class UserConfigXMLDocumentBuilder implements Serializable {
    public UserConfigXMLDocumentBuilder() {
    }

    public static Document buildDocument(String prefix, BigDecimal userCode) throws Exception {
        Collection c = queryUserConfig(prefix, userCode);
        StringBuffer buf = new StringBuffer();
        Iterator ite = c.iterator();

        while(ite.hasNext()) {
            PersistentLocalEntity confBean = (PersistentLocalEntity)ite.next();
            DynamicVO confVO = (DynamicVO)confBean.getValueObject();
            buf.append(confVO.getProperty("CONF"));
        }

        // The joined text is parsed only when getEmptyAsNull returns a non-null string; otherwise
        // the method returns null.
        String xmlStringStream = StringUtils.getEmptyAsNull(buf.toString());
        Document doc = null;
        if (xmlStringStream != null) {
            SAXBuilder builder = new SAXBuilder();
            // External general and parameter entities are not loaded while the stored text is
            // parsed.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            InputSource inputSource = new InputSource(new CharArrayReader(xmlStringStream.toCharArray()));

            try {
                doc = builder.build(inputSource);
            } catch (Exception e) {
            }
        }

        return doc;
    }

    public static void clearFromStorage(String prefix, BigDecimal userCode) throws Exception {
        Collection c = queryUserConfig(prefix, userCode);
        Iterator ite = c.iterator();

        while(ite.hasNext()) {
            ((PersistentLocalEntity)ite.next()).remove();
        }

    }

    public static void saveDocument(Document doc, String prefix, BigDecimal userCode) throws Exception {
        // Old records are deleted first, so chunks from a longer earlier save cannot be joined
        // onto the new text by buildDocument.
        clearFromStorage(prefix, userCode);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(4000);
        XMLOutputter outter = new XMLOutputter();
        Format format = Format.getCompactFormat();
        // The same charset is used for the byte output and for the decode on the next line, so
        // each byte becomes exactly one character in toSave.
        format.setEncoding("ISO-8859-1");
        outter.setFormat(format);
        outter.output(doc, bout);
        String toSave = bout.toString("ISO-8859-1");

        // Stores the serialized XML in chunks of up to 4000 chars, one record per chunk keyed by prefix + offset
        int end;
        for(int i = 0; i < toSave.length(); i = end) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO)dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario", ConfiguracaoUsuarioVO.class);
            confVO.setCODUSU(userCode);
            confVO.setFORM(prefix + i);
            // For a 9000-character string, the loop runs with i at 0, 4000 and 8000, giving FORM
            // values prefix0, prefix4000 and prefix8000 with chunks of 4000, 4000 and 1000
            // characters.
            end = Math.min(i + 4000, toSave.length());
            confVO.setCONF(toSave.substring(i, end));
            EntityFacadeFactory.getDWFFacade().createEntity("ConfiguracaoUsuario", confVO);
        }

    }

    private static Collection queryUserConfig(String prefix, BigDecimal userCode) throws Exception {
        // The trailing "%" makes the LIKE match every FORM that starts with the prefix, which
        // covers all chunk keys that saveDocument writes.
        FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario", null, "this.FORM like ? and this.CODUSU = ?", new Object[]{prefix + "%", userCode});
        finder.setOrderBy("this.FORM");
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
    }
}
