/*
 * Stores a user's XML configuration in ConfiguracaoUsuario rows, in chunks of up to 4000
 * characters, and reads it back. Each row's FORM is the prefix followed by the chunk's start
 * offset. buildDocument joins the CONF text of every row whose FORM begins with the prefix, in
 * FORM order. saveDocument removes those rows before it writes new ones.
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

/**
 * Usado para ler/persistir Elementos XML com as configurações do usuario
 */
public class UserConfigXMLDocumentBuilder implements Serializable {

	/**
	 * Returns null when no rows match, when the joined text is empty, or when parsing throws.
	 */
	public static Document buildDocument(String prefix, BigDecimal userCode)
			throws Exception {
		Collection c = queryUserConfig(prefix, userCode);
		StringBuffer buf = new StringBuffer();
		Iterator ite = c.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity confBean = (PersistentLocalEntity) ite.next();
			DynamicVO confVO = (DynamicVO) confBean.getValueObject();
			buf.append(confVO.getProperty("CONF"));
		}
		String xmlStringStream = StringUtils.getEmptyAsNull(buf.toString());
		Document doc = null;
		if (xmlStringStream != null) {
			SAXBuilder builder = new SAXBuilder();
			// impede a resolução de entidades e DTDs externos
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource inputSource = new InputSource(new CharArrayReader(
					xmlStringStream.toCharArray()));
			try {
				doc = builder.build(inputSource);
			} catch (Exception e) {
			}
		}
		return doc;
	}

	public static void clearFromStorage(String prefix, BigDecimal userCode)
			throws Exception {
		Collection c = queryUserConfig(prefix, userCode);
		Iterator ite = c.iterator();
		while (ite.hasNext()) {
			((PersistentLocalEntity) ite.next()).remove();
		}
	}

	/**
	 * Old rows are removed first, so a shorter document leaves no stale chunks. Example: 9000
	 * characters become rows prefix0, prefix4000 and prefix8000, holding 4000, 4000 and 1000
	 * characters.
	 */
	public static void saveDocument(Document doc, String prefix,
			BigDecimal userCode) throws Exception {
		clearFromStorage(prefix, userCode);

		ByteArrayOutputStream bout = new ByteArrayOutputStream(4000);
		XMLOutputter outter = new XMLOutputter();
		Format format = Format.getCompactFormat();
		format.setEncoding("ISO-8859-1");
		outter.setFormat(format);
		outter.output(doc, bout);
		// The bytes are decoded with the same ISO-8859-1 encoding that the outputter wrote, so
		// every character maps back one to one.
		String toSave = bout.toString("ISO-8859-1");
		int end;
		for (int i = 0; i < toSave.length(); i = end) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoUsuario",
							ConfiguracaoUsuarioVO.class);

			confVO.setCODUSU(userCode);
			confVO.setFORM(prefix + i);

			end = Math.min(i + 4000, toSave.length());
			confVO.setCONF(toSave.substring(i, end));
			EntityFacadeFactory.getDWFFacade().createEntity(
					"ConfiguracaoUsuario", confVO);
		}

	}

	private static Collection queryUserConfig(String prefix, BigDecimal userCode)
			throws Exception {
		// The LIKE pattern matches every FORM that begins with the prefix, for one user code.
		FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario", null,
				"this.FORM like ? and this.CODUSU = ?", new Object[] {prefix + "%",userCode});
		finder.setOrderBy("this.FORM");
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	}
}
