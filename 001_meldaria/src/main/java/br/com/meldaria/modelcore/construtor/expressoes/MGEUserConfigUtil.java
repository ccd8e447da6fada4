/*
 * Stores per-form, per-user settings as one text blob in the CONF column of the
 * ConfiguracaoUsuario entity, keyed by form and user code. read and readContasBcoCfg load that
 * blob, turn CRLF into LF and split it into lines: read builds a key=value map, and
 * readContasBcoCfg returns the raw lines. write and writeContasBcoCfg do the reverse, joining
 * entries with "\n". They update the existing row, or create one when the primary-key lookup
 * throws FinderException.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

public class MGEUserConfigUtil {

	/**
	 * Returns an empty map when no row exists or CONF is empty. Otherwise each line is split at
	 * its first '=' and line order is kept by the LinkedHashMap. Example: "a=1\r\nb=x=y\nc" gives
	 * {a=1, b=x=y}, and "c" is dropped because it has no '='. A repeated key overwrites the
	 * earlier value but keeps its first position.
	 */
	public static Map read(String form, BigDecimal userCode) throws Exception {
		ConfiguracaoUsuarioVO vo = null;
		try {
			// A FinderException is swallowed and vo stays null, so a missing row gives the empty
			// result instead of an error.
			vo = (ConfiguracaoUsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoUsuario", new Object[] { form, userCode }, ConfiguracaoUsuarioVO.class);
		} catch (FinderException ignored) {
		}

		if ((vo == null) || (StringUtils.getEmptyAsNull(vo.getCONF()) == null)) {
			return new HashMap(0);
		}

		StringBuffer config = new StringBuffer(vo.getCONF());
		// CRLF is turned into LF first so no '\r' is left at the end of values. StringTokenizer
		// skips empty tokens, so blank lines add nothing.
		StringUtils.replaceString("\r\n", "\n", config, true);

		Map props = new LinkedHashMap();
		StringTokenizer st = new StringTokenizer(config.toString(), "\n");
		while (st.hasMoreTokens()) {
			String prop = (String) st.nextToken();
			int equalIndex = prop.indexOf("=");
			if (equalIndex != -1) {
				props.put(prop.substring(0, equalIndex), prop.substring(equalIndex + 1));
			}
		}
		return props;
	}

	/**
	 * Does the same lookup and empty handling as read, but returns every non-blank line unchanged,
	 * in stored order, with duplicates kept and no '=' split.
	 */
	public static Collection readContasBcoCfg(String form, BigDecimal userCode) throws Exception {
		ConfiguracaoUsuarioVO vo = null;
		try {
			vo = (ConfiguracaoUsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoUsuario", new Object[] { form, userCode }, ConfiguracaoUsuarioVO.class);
		} catch (FinderException ignored) {
		}

		if ((vo == null) || (StringUtils.getEmptyAsNull(vo.getCONF()) == null)) {
			return new ArrayList(0);
		}

		StringBuffer config = new StringBuffer(vo.getCONF());
		StringUtils.replaceString("\r\n", "\n", config, true);

		Collection props = new ArrayList();
		StringTokenizer st = new StringTokenizer(config.toString(), "\n");
		while (st.hasMoreTokens()) {
			props.add(st.nextToken());
		}
		return props;
	}

	/**
	 * Writes props in the map's iteration order as key=value lines with no trailing newline. A
	 * null value is written as an empty string, so read returns "" for it. Keys are cast to
	 * String. Keys must not contain '=' and values must not contain line breaks, or read splits
	 * them differently. An empty map stores an empty CONF, which read treats like a missing row.
	 */
	public static void write(String form, BigDecimal userCode, Map props) throws Exception {
		StringBuffer conf = new StringBuffer();

		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			conf.append((String) entry.getKey());
			conf.append("=");
			conf.append(entry.getValue() == null ? "" : entry.getValue().toString());
			if (iter.hasNext()) {
				conf.append("\n");
			}
		}
		Map values = new HashMap();

		values.put("FORM", form);
		values.put("CODUSU", userCode);
		values.put("CONF", conf.toString());

		PersistentLocalEntity entity = null;
		try {
			// For an existing row, FORM, CODUSU and CONF are patched into its value object and
			// written back. FinderException means no row, so the catch creates one from the entity
			// defaults plus the same three fields.
			entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ConfiguracaoUsuario", new Object[] { form, userCode });

			EntityVO vo = entity.getValueObject();
			ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, values);
			entity.setValueObject(vo);
		} catch (FinderException e) {
			ConfiguracaoUsuarioVO configUsuVO = (ConfiguracaoUsuarioVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ConfiguracaoUsuario", ConfiguracaoUsuarioVO.class);

			configUsuVO.setFORM((String) values.get("FORM"));
			configUsuVO.setCODUSU((BigDecimal) values.get("CODUSU"));
			configUsuVO.setCONF((String) values.get("CONF"));
			entity = EntityFacadeFactory.getDWFFacade().createEntity("ConfiguracaoUsuario", configUsuVO);
		}
	}

	/**
	 * Same update-or-create as write, but each element is cast to String and stored on its own
	 * line. An empty collection stores "".
	 */
	public static void writeContasBcoCfg(String form, BigDecimal userCode, Collection codContas) throws Exception {
		StringBuffer conf = new StringBuffer();

		Iterator iter = codContas.iterator();
		while (iter.hasNext()) {
			String codConta = (String) iter.next();
			conf.append(codConta);
			if (iter.hasNext()) {
				conf.append("\n");
			}
		}
		Map values = new HashMap();

		values.put("FORM", form);
		values.put("CODUSU", userCode);
		values.put("CONF", conf.toString());

		PersistentLocalEntity entity = null;
		try {
			entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ConfiguracaoUsuario", new Object[] { form, userCode });

			EntityVO vo = entity.getValueObject();
			ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, values);
			entity.setValueObject(vo);
		} catch (FinderException e) {
			ConfiguracaoUsuarioVO configUsuVO = (ConfiguracaoUsuarioVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ConfiguracaoUsuario", ConfiguracaoUsuarioVO.class);

			configUsuVO.setFORM((String) values.get("FORM"));
			configUsuVO.setCODUSU((BigDecimal) values.get("CODUSU"));
			configUsuVO.setCONF((String) values.get("CONF"));
			entity = EntityFacadeFactory.getDWFFacade().createEntity("ConfiguracaoUsuario", configUsuVO);
		}
	}
}
