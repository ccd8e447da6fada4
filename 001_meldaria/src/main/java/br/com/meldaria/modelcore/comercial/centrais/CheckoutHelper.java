/*
 * Loads checkout items from the database and turns them into structures callers use to build or
 * compare invoice items. One path reads the items of a single checkout, merges equal lines and
 * emits an XML `<itens>` element. The other path runs one native query over checkout items, note
 * items or both, converts each row into a detached CheckoutItem value object and can regroup the
 * result by product. The public getItensCheckout overloads all go through one private method;
 * there zero or null means "no filter".
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class CheckoutHelper
{

	/**
	 * Rows are read in SEQCKI order. Rows with the same product, origin location, control, volume
	 * and unit price become one item: their QTDNEG values are summed and their SEQCKI numbers are
	 * joined with commas. Each group yields one `<item>` under `<itens>`.
	 */
	public static Element buildItensCheckoutElement(BigDecimal nuCkc) throws Exception
	{
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();		
		FinderWrapper finder = new FinderWrapper("CheckoutItem", "this.NUCKC = ?",new Object[] {nuCkc});
		finder.setOrderBy("this.SEQCKI");
		Collection<DynamicVO> checkout = dwfFacade.findByDynamicFinderAsVO(finder);
		// The LinkedHashMap keeps groups in first-seen order, so the XML follows the SEQCKI order
		// of each group's first row.
		final Map<String, DynamicVO> itensAgrupados= new LinkedHashMap<String, DynamicVO>();
		ValueObjectManager manager = ValueObjectManager.getSingleton();
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		for (DynamicVO vo : checkout)
		{
			// The converter is set up from each row and runs before the key is built. The key and
			// the sums therefore use whatever QTDNEG and VLRUNIT values the conversion leaves on
			// the row.
			conversor.configurarPeloItemVO(vo);
			conversor.converteCamposVo(vo, new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, false);		
			// Example key: "10:0:A:UN:5.50". A null location becomes 0. VLRUNIT is appended as the
			// BigDecimal text, so 5.5 and 5.50 give different keys and are not merged.
			StringBuffer chave = new StringBuffer();
			chave.append(vo.asBigDecimalOrZero("CODPROD")).append(":");
			chave.append(vo.asBigDecimalOrZero("CODLOCALORIG")).append(":");
			chave.append(vo.asString("CONTROLE")).append(":");
			chave.append(vo.asString("CODVOL")).append(":");
			chave.append(vo.asBigDecimalOrZero("VLRUNIT"));
			DynamicVO voAgrupado = itensAgrupados.get(chave.toString()); 
			if (voAgrupado == null)
			{
				// The group gets a fresh instance instead of the queried row, so later sums never
				// change the row. Transient properties are turned on so the CKC_ fields can be
				// set.
				voAgrupado = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
				voAgrupado.setAceptTransientProperties(true);
				manager.copyValueObject(vo, voAgrupado);
				itensAgrupados.put(chave.toString(), voAgrupado);
				voAgrupado.setProperty("CKC_NUCKC", vo.asBigDecimal("NUCKC"));
				// CKC_SEQCKI is stored as a mutable StringBuffer so later rows in the same group
				// can append to it. For example, rows 1 and 3 produce "1,3".
				voAgrupado.setProperty("CKC_SEQCKI", new StringBuffer(String.valueOf(vo.asBigDecimal("SEQCKI"))));
			}
			else
			{
				// Example: a group holding QTDNEG 2 that meets a row with 3 becomes 5. Null
				// quantities count as zero.
				voAgrupado.setProperty("QTDNEG", voAgrupado.asBigDecimalOrZero("QTDNEG").add(vo.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX));
				((StringBuffer)voAgrupado.getProperty("CKC_SEQCKI")).append(",").append(vo.asBigDecimal("SEQCKI"));
			}
		}
		// NUNOTA and SEQUENCIA are written empty and discount calculation is set to "N". The unit
		// price comes from the checkout row, which INFORMARPRECO signals.
		Element itensElem = new Element("itens");
        XMLUtils.addAttributeElement(itensElem, "INFORMARPRECO", "true");
		for (DynamicVO vo : itensAgrupados.values())
		{		
			Element itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "NUNOTA", "");
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
            XMLUtils.addContentElement(itemElem, "CALCULARDESCONTO", "N");
			XMLUtils.addContentElement(itemElem, "CKC_NUCKC", vo.asBigDecimalOrZero("CKC_NUCKC"));
			// This cast depends on every group having had CKC_SEQCKI set to a StringBuffer when it
			// was created.
			XMLUtils.addContentElement(itemElem, "CKC_SEQCKI", ((StringBuffer)vo.getProperty("CKC_SEQCKI")).toString());
			XMLUtils.addContentElement(itemElem, "CODPROD", vo.asBigDecimalOrZero("CODPROD"));
			XMLUtils.addContentElement(itemElem, "QTDNEG", vo.asBigDecimalOrZero("QTDNEG"));
			XMLUtils.addContentElement(itemElem, "CODLOCALORIG", vo.asBigDecimalOrZero("CODLOCALORIG"));
			XMLUtils.addContentElement(itemElem, "CONTROLE", vo.asString("CONTROLE"));
			XMLUtils.addContentElement(itemElem, "CODVOL", vo.asString("CODVOL"));
			XMLUtils.addContentElement(itemElem, "VLRUNIT", vo.asBigDecimalOrZero("VLRUNIT"));
			XMLUtils.addContentElement(itemElem, "PERCDESC", vo.asBigDecimalOrZero("PERCDESC"));
			itensElem.addContent(itemElem);
		}
		return itensElem;
	}

	/**
	 * Takes all items of the checkout and/or note without a product or barcode filter and buckets
	 * them by CODPROD. The HashMap does not keep product order, but each product's list keeps the
	 * query's sort order.
	 */
	public static Map<BigDecimal, Collection<DynamicVO>> getItensCheckoutPorProduto(BigDecimal nuCkc, BigDecimal nuNota) throws Exception
	{
		Map<BigDecimal, Collection<DynamicVO>> produtos = new HashMap<BigDecimal, Collection<DynamicVO>>();		
		Collection<DynamicVO> itensCheckout = getItensCheckout(nuCkc, nuNota, BigDecimal.ZERO, null);
		for (DynamicVO vo : itensCheckout)
		{
			Collection<DynamicVO> vos = produtos.get(vo.asBigDecimal("CODPROD"));
			if (vos == null)
			{
				vos = new ArrayList<DynamicVO>();
				produtos.put(vo.asBigDecimal("CODPROD"), vos);
			}
			vos.add(vo);
		}
		return produtos;
	}
	public static Collection<DynamicVO> getItensCheckout(BigDecimal nuCkc, BigDecimal nuNota) throws Exception
	{
		return getItensCheckout(nuCkc, nuNota, BigDecimal.ZERO, null);
	}
	public static Collection<DynamicVO> getItensCheckout(BigDecimal nuCkc, BigDecimal nuNota, BigDecimal codProd) throws Exception
	{
		return getItensCheckout(nuCkc, nuNota, codProd, null);
	}
	public static Collection<DynamicVO> getItensCheckout(BigDecimal nuCkc, BigDecimal nuNota, String codBarra) throws Exception
	{
		return getItensCheckout(nuCkc, nuNota, BigDecimal.ZERO, codBarra);		
	}
	/**
	 * Returns an empty list when both nuCkc and nuNota are zero or null. Otherwise it builds a
	 * query from the checkout-item resource SQL, the note-item resource SQL, or both joined by
	 * UNION, with optional product or barcode conditions on each branch.
	 */
	private static Collection<DynamicVO> getItensCheckout(BigDecimal nuCkc, BigDecimal nuNota, BigDecimal codProd, String codBarra) throws Exception
	{
		Collection<DynamicVO> itens = new ArrayList<DynamicVO>();
		if ((BigDecimalUtil.getValueOrZero(nuCkc).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) == 0))
		{
			return itens;
		}
		StringBuffer query = new StringBuffer();
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Only a positive codProd filters. Zero, which the other overloads pass, means all
		// products.
		boolean usaCodProd = BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO)>0;
		boolean usaCodBarra = StringUtils.getEmptyAsNull(codBarra) != null;
		if (usaCodProd) parameters.put("CODPROD", codProd);
		if (usaCodBarra) parameters.put("CODBARRA", codBarra);
		if (BigDecimalUtil.getValueOrZero(nuCkc).compareTo(BigDecimal.ZERO)>0)
		{
			query.append(StringUtils.loadStringFromResource(CheckoutHelper.class, "CheckoutHelper_queTGFCKI.sql"));
			parameters.put("NUCKC", nuCkc);
			// These conditions are appended directly to the loaded SQL, so they need that SQL to
			// accept a trailing AND with item alias I.
			if (usaCodProd) query.append(" AND I.CODPROD = :CODPROD");
			if (usaCodBarra) query.append(" AND I.CODBARRA = :CODBARRA");
		}
		if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO)>0)
		{
			if (query.length() > 0)
			{
				// UNION needs both branches to return compatible columns, and it drops rows that
				// are exact duplicates.
				query.append(" UNION ");
			}
			query.append(StringUtils.loadStringFromResource(CheckoutHelper.class, "CheckoutHelper_queTGFITE.sql"));
			parameters.put("NUNOTA", nuNota);
			if (usaCodProd) query.append(" AND I.CODPROD = :CODPROD");
			// On the note side the barcode is compared with the product's REFERENCIA instead of an
			// item CODBARRA column.
			if (usaCodBarra) query.append(" AND P.REFERENCIA = :CODBARRA");
		}
		// The union is wrapped in a subquery so the ORDER BY applies to the combined rows rather
		// than to one branch.
		query.insert(0, "SELECT X.* FROM (");
		query.append(") X");
		query.append(" ORDER BY X.NUNOTA, X.SEQUENCIA, X.NUCKC, X.SEQCKI");
		// These start as null so the finally blocks can release whatever was actually opened
		// before a failure.
		JdbcWrapper jdbc = null;
		NativeSql queItensCheckout = null;
		ResultSet rs = null;
		try
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			EntityDAO entityDAO = dwfFacade.getDAOInstance("CheckoutItem");
			queItensCheckout = new NativeSql(jdbc);
			queItensCheckout.appendSql(query.toString());
			for (Iterator<Map.Entry<String, Object>> it = parameters.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Object> entry = it.next();
				queItensCheckout.setNamedParameter(entry.getKey(), entry.getValue());
			}
			try
			{
				rs = queItensCheckout.executeQuery();
				// Column names and types are read once and reused for every row.
				Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
				while (rs.next())
				{
					DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
					vo.setAceptTransientProperties(true);
					for (ColumnMetadata cm : columns)
					{
						// All numeric types are read as BigDecimal, DATE and TIMESTAMP as
						// Timestamp, and CLOB as char[]. Any other column type raises an error
						// that aborts the whole load.
						switch (cm.type)
						{
							case java.sql.Types.LONGNVARCHAR:
							case java.sql.Types.LONGVARCHAR:
								vo.setProperty(cm.name, rs.getString(cm.name));
								break;
							case java.sql.Types.NCHAR:
							case java.sql.Types.NVARCHAR:
							case java.sql.Types.CHAR:
							case java.sql.Types.VARCHAR:
								vo.setProperty(cm.name, rs.getString(cm.name));
								break;
							case java.sql.Types.NUMERIC:
							case java.sql.Types.DECIMAL:
							case java.sql.Types.INTEGER:
							case java.sql.Types.SMALLINT:
							case java.sql.Types.FLOAT:
							case java.sql.Types.REAL:
							case java.sql.Types.DOUBLE:
								vo.setProperty(cm.name, rs.getBigDecimal(cm.name));
								break;
							case java.sql.Types.DATE:
							case java.sql.Types.TIMESTAMP:
								vo.setProperty(cm.name, rs.getTimestamp(cm.name));
								break;
							case java.sql.Types.CLOB:
								Clob clob = rs.getClob(cm.name);
								char[] bytes = null;
								if (clob != null)
								{
									bytes = getClobToChar(clob);
								}
								vo.setProperty(cm.name, bytes);
								break;
							default:
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05661", new Exception("CheckoutProdutoSPBean: Tipo de dado não suportado."));
						}
					}
					entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);
					itens.add(vo);
				}
			}
			finally
			{
				// The result set is closed in the inner finally, before the statement and the
				// session are released in the outer one.
				JdbcUtils.closeResultSet(rs);
			}
		}
		finally
		{
			NativeSql.releaseResources(queItensCheckout);
			JdbcWrapper.closeSession(jdbc);
		}
		return itens;
	}

	/**
	 * Reads the whole CLOB with one read into an array sized to the CLOB's length. If the read
	 * returns a positive count below that length, an error is raised; for example, length 100 with
	 * 60 chars read fails. An empty CLOB returns a zero-length array.
	 */
	private static char[] getClobToChar(Clob clob) throws Exception
    {
        char[] result = null;
        if (null != clob)
        {
            final Reader reader = clob.getCharacterStream();
            final char[] charArray = new char[(int) clob.length()];
            final int charsReaden = reader.read(charArray);
            if (charsReaden > 0)
            {
                if (charsReaden != (int) clob.length())
                    throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E04035", new PersistenceError(
                            "Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
            }
            result = charArray;
        }
        return result;
    }

    /**
     * Collects each column's name and JDBC type code, using JDBC's 1-based column indexes.
     */
    private static Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception
	{
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<ColumnMetadata>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		for (int i=1; i<=rsMetaData.getColumnCount(); i++)
		{
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}
	/**
	 * Holds the name and java.sql.Types code that drive the per-column read in getItensCheckout.
	 */
	private static class ColumnMetadata
	{
		private int type;
		private String name;
	}	
}
