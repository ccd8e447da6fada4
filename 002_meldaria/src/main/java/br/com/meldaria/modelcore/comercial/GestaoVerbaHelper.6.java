package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class GestaoVerbaHelper
{

	private static DynamicVO buildAnexoEmail(GestaoVerbaParams verbaParams) throws Exception
	{
		DynamicVO anexoVO = null;
		if (verbaParams != null && verbaParams.getVerbaVO() != null)
		{
			DynamicVO verbaVO = verbaParams.getVerbaVO();
			boolean exportarPdf = true;
			// Content already present in the params is used as is. Only when it is absent is the
			// agreement document generated as PDF.
			byte[] conteudo = verbaParams.getConteudo() != null ? verbaParams.getConteudo()
					: getAcordoVerbaByte(verbaParams.getInputAcordoVerbaPadrao(), verbaParams.getMensagemRetorno(),
							verbaVO.asBigDecimal("NUVERBA"), verbaVO.asBigDecimal("NUREVIS"),
							verbaVO.asBigDecimal("CODMODVERB"), exportarPdf);
			anexoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AnexoMensagem");
			StringBuilder nomeArquivo = new StringBuilder();
			nomeArquivo.append("Acordo_Verba_");
			// NUVERBA 123 gives the file name "Acordo_Verba_123.pdf".
			nomeArquivo.append(verbaVO.asBigDecimal("NUVERBA").toString());
			nomeArquivo.append(".pdf");
			anexoVO.setProperty("NOMEARQUIVO", nomeArquivo.toString());
			anexoVO.setProperty("TIPO", "application/pdf");
			anexoVO.setProperty("ANEXO", conteudo);
		}
		return anexoVO;
	}

	private static void doEnviarVerbasPorEmail(GestaoVerbaParams verbaParams) throws Exception
	{
		MSDFilaMensagemVO filaMensagemVO = buildFilaMsgAcordoVerba(verbaParams);
		putFilaEmail(filaMensagemVO, verbaParams);
	}

	private static MSDFilaMensagemVO buildFilaMsgAcordoVerba(GestaoVerbaParams verbaParams) throws Exception
	{
		MSDFilaMensagemVO filaVO = null;
		if (verbaParams.getVerbaVO() != null)
		{
			filaVO = createFilaMsgVO();
			BigDecimal codSmtp = verbaParams.getCodSmtp();
			// An empty SMTP code in the params falls back to getCodSmtp.
			if (BigDecimalUtil.isEmpty(codSmtp))
			{
				codSmtp = getCodSmtp(verbaParams);
			}
			filaVO.setCODSMTP(codSmtp);
			HashMap<String, String> vars = getModeloEmailVariables(verbaParams);
			// The template and contact objects are dereferenced without checks, so both must be
			// set whenever a verba is present.
			DynamicVO modeloEmailVO = verbaParams.getModeloEmailVO();
			String modeloEmailConteudo = StringUtils.replaceVars(vars, modeloEmailVO.asString("CONTEUDO"));
			String modeloEmailAssunto = StringUtils.replaceVars(vars, modeloEmailVO.asString("ASSUNTO"));
			// Round-tripping through ISO-8859-1 turns every character outside Latin-1 into "?", so
			// a "€" in the template reaches the queue as "?".
			filaVO.setMENSAGEM(new String(modeloEmailConteudo.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1).toCharArray());
			filaVO.setASSUNTO(modeloEmailAssunto);
			DynamicVO contatoVO = verbaParams.getContatoVO();
			filaVO.setEMAIL(contatoVO.asString("EMAIL"));
		}
		return filaVO;
	}

	private static MSDFilaMensagemVO createFilaMsgVO() throws Exception
	{
		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
		filaVO.setCODCON(BigDecimal.ZERO);
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setTIPODOC("B");
		// The queue entry starts as "Pendente" with at most three send attempts.
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		return filaVO;
	}

	private static HashMap<String, String> getModeloEmailVariables(GestaoVerbaParams verbaParams) throws Exception
	{
		HashMap<String, String> vars = new HashMap<>();
		DynamicVO verbaVO = verbaParams.getVerbaVO();
		if (verbaVO != null)
		{
			vars.put("NUVERBA", verbaVO.asBigDecimal("NUVERBA").toString());
			// OPERAC 0 selects the credit label. Any other value selects the debit label.
			vars.put("OPERACAO",
					(verbaVO.asBigDecimal("OPERAC").intValue() == 0
							? I18nServerSideBundle.getString("lblCredito", GestaoVerbaHelper.class)
							: I18nServerSideBundle.getString("lblDebito", GestaoVerbaHelper.class)));
			vars.put("DTACORDO", TimeUtils.formataDDMMYYYY(verbaVO.asTimestamp("DTACORD")));
			vars.put("DTLIMITE", TimeUtils.formataDDMMYYYY(verbaVO.asTimestamp("DTLIMIT")));
			vars.put("VLRVERBA", BigDecimalUtil.toCurrency(verbaVO.asBigDecimal("VLRVERBA")));
			String formaPag = getVerbaFormaPag(verbaVO);
			vars.put("FORMAPAG", formaPag);
			DynamicVO naturezaVO = verbaVO.asDymamicVO("Natureza");
			// Related records that are absent leave their variables out of the map.
			if (naturezaVO != null)
			{
				vars.put("NATUREZA", naturezaVO.asString("DESCRNAT"));
			}
			DynamicVO empresaVO = verbaParams.getEmpresaVO();
			if (empresaVO != null)
			{
				vars.put("NOMEEMP", empresaVO.asString("NOMEFANTASIA"));
				vars.put("RAZAOEMP", empresaVO.asString("RAZAOSOCIAL"));
			}
			DynamicVO responsavelVO = verbaVO.asDymamicVO("Usuario");
			if (responsavelVO != null)
			{
				vars.put("RESPONSAVEL", responsavelVO.asString("NOMEUSU"));
			}
			DynamicVO parceiroVO = verbaVO.asDymamicVO("Parceiro");
			if (parceiroVO != null)
			{
				vars.put("NOMEPARC", parceiroVO.asString("NOMEPARC"));
				vars.put("RAZAOPARC", parceiroVO.asString("RAZAOSOCIAL"));
			}
			DynamicVO contatoVO = verbaVO.asDymamicVO("Contato");
			if (contatoVO != null)
			{
				vars.put("CONTATO", contatoVO.asString("NOMECONTATO"));
			}
			vars.put("PARCELAS", buildParcelasTable(verbaParams));

		}
		return vars;
	}

	public static String buildParcelasTable(GestaoVerbaParams params) throws Exception
	{
		StringBuilder listaTitulos = new StringBuilder();
		LinkedHashMap<String, FieldMetadata> colunas = buildFieldMetaDataHeadEmail();
		
		listaTitulos.append(buildTableHeadFinanceiros(colunas));

		// With no financial rows the result is just the header row followed by the closing tags.
		for (DynamicVO finVO : params.getFinanceirosVerbaVO())
		{
			listaTitulos.append("<tbody> <tr>");

			for (Map.Entry<String, FieldMetadata> col : colunas.entrySet())
			{

				String columnName = col.getKey();
				String fieldAlig = "center";
				Object fieldValue = "";

				FieldMetadata fieldMetaData = col.getValue();

				if(finVO.containsProperty(columnName))
				{
					fieldValue = finVO.getProperty(columnName);
					fieldAlig = getFieldAlignment(fieldValue);
				}else
				{
					// Column names like "Entity.FIELD" come from a related entity
					String[] parts = columnName.split("\\.");

					if (parts.length > 1)
					{
						// Values read from a related entity keep the "center" alignment set above.
						// A name without a dot that the row lacks renders as an empty cell.
						fieldValue = getFieldValueFromOtherEntity(finVO, parts);
					}
				}
				listaTitulos.append("<td style='padding: 8px; text-align: ").append(fieldAlig).append("; border: 1px solid #ddd;'>")
				.append(getFormatedValue(fieldValue, fieldMetaData)).append("</td>");
			}

			listaTitulos.append("</tr>");

		}

		listaTitulos.append("</tbody> </table>");
		return listaTitulos.toString();
	}

	private static LinkedHashMap<String, FieldMetadata> buildFieldMetaDataHeadEmail() throws Exception
	{
		LinkedHashMap<String, FieldMetadata> values = new LinkedHashMap<>();
		for (String campo : COLUNAS_FINANCEIRO_HEAD_EMAIL)
		{
			String fieldName = StringUtils.getNullAsEmpty(campo).trim();

			FieldMetadata fm = getFieldMetadata(fieldName);

			// Columns without metadata are dropped here. The header and the body both iterate this
			// one map, so their cells stay aligned.
			if (fm != null)
			{
				values.put(fieldName, fm);
			}
		}
		return values;
	}

	private static StringBuilder buildTableHeadFinanceiros(LinkedHashMap<String, FieldMetadata> colunas)
	{
	  StringBuilder listaTitulos = new StringBuilder();

	  listaTitulos.append("<table style=\"border-collapse: collapse;\"> ");
	  listaTitulos.append("<thead> <tr> ");

	  for (Map.Entry<String, FieldMetadata> col : colunas.entrySet())
		{
			FieldMetadata fm = col.getValue();

			if (fm != null)
			{
				listaTitulos.append("<th style='padding: 8px; text-align: center; border: 1px solid #ddd; background-color: #F0F0F0; font-weight: bold;'>").append(fm.getDescription()).append("</th>");
			}
		}
		listaTitulos.append("</tr></thead>");

		return listaTitulos;
	} 
	

	public static FieldMetadata getFieldMetadata(String columnName) throws Exception
	{
		FieldMetadata fm = null;

		if (StringUtils.getEmptyAsNull(columnName) != null)
		{
			String[] parts = columnName.split("\\.");

			String entityName;
			String fieldName;

			if (parts.length == 1)
	   		{
	   			entityName = "Financeiro";
	   			fieldName = columnName;
	   		}
	   		else
	   		{
	   			// Dotted names use their last two parts, so "Parceiro.NOMEPARC" resolves field
	   			// NOMEPARC of entity Parceiro. A plain name is looked up in Financeiro.
	   			entityName = parts[parts.length - 2];
	   			fieldName = parts[parts.length - 1];
	   		}

			fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
		}
		return fm;
	}

	private static Object getFieldValueFromOtherEntity(DynamicVO finVO, String[] parts)
	{
		if (finVO != null && parts.length > 1)
		{
			// Only the first two parts are read, so "A.B.C" reads B from relation A.
			// getFieldMetadata would resolve the same name to C of B.
			String entityName = parts[0];
			String fieldName = parts[1];

			DynamicVO entityVO = finVO.asDymamicVO(entityName);
			if (entityVO != null && entityVO.containsProperty(fieldName))
			{
				return entityVO.getProperty(fieldName);
			}
		}
		return null;
	}

	public static String getFieldAlignment(Object value)
	{
		String alignment;

		if (value instanceof Timestamp)
		{
			alignment = "center";
		}
		else if (value instanceof BigDecimal)
		{
			alignment = "right";
		}
		else
		{
			alignment = "left";
		}

		return alignment;
	}

	public static String getFormatedValue(Object value, FieldMetadata fm)
	{
		String strValue;
		if (value != null)
		{
			if (value instanceof Timestamp)
			{
				strValue = TimeUtils.formataDDMMYYYY(value);
			}
			else if (value instanceof BigDecimal)
			{
				// User type "I" prints the plain number. Every other number is shown as currency
				// with two decimals.
				if (fm != null && "I".equals(fm.getUserType()))
				{
					strValue = BigDecimalUtil.getValueOrZero((BigDecimal) value).toString();
				}
				else
				{
					strValue = BigDecimalUtil.formatCurrency((BigDecimal) value, 2);
				}
			}
			else
			{
				strValue = value.toString();
			}
		}
		else
		{
			strValue = "";
		}

		return strValue;
	}

	private static void putFilaEmail(MSDFilaMensagemVO filaVO, GestaoVerbaParams verbaParams) throws Exception
	{
		// The queue row is created first so that its CODFILA exists for the link. The attachment
		// is then saved for its NUANEXO, and only after both is the link row written.
		PersistentLocalEntity filaEntity = EntityFacadeFactory.getDWFFacade().createEntity("MSDFilaMensagem", filaVO);
		DynamicVO filaVO1 = (DynamicVO)filaEntity.getValueObject();
		BigDecimal codFila = filaVO1.asBigDecimal("CODFILA");
		DynamicVO anexoVO = buildAnexoEmail(verbaParams);
		// A null attachment means the params had no agreement record. The queue entry is then left
		// without any attachment.
		if (anexoVO != null)
		{
			BigDecimal nuAnexo = salvarPDFAnexo(anexoVO);
			anexarAcordoVerba(codFila, nuAnexo);
		}
	}

	private static String getVerbaFormaPag(DynamicVO verbaVO)
	{
		String formaPag = "";
		// A null FORMPAGREC counts as 0. Values outside 0 to 2 give an empty string.
		int formaPagRec = BigDecimalUtil.getValueOrZero(verbaVO.asBigDecimal("FORMPAGREC")).intValue();
		switch (formaPagRec)
		{
		case 0:
			formaPag = I18nServerSideBundle.getString("lblFormPagFinanceiro", GestaoVerbaHelper.class);
			break;
		case 1:
			formaPag = I18nServerSideBundle.getString("lblFormPagMercadoria", GestaoVerbaHelper.class);
			break;
		case 2:
			formaPag = I18nServerSideBundle.getString("lblFormPagAmbos", GestaoVerbaHelper.class);
			break;
		}
		return formaPag;
	}

	private static void anexarAcordoVerba(BigDecimal codFila, BigDecimal nuAnexo) throws Exception
	{
		DynamicVO anexoPorMsgVO = (DynamicVO)EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("AnexoPorMensagem");
		anexoPorMsgVO.setProperty("CODFILA", codFila);
		anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
		EntityFacadeFactory.getDWFFacade().createEntity("AnexoPorMensagem", (EntityVO)anexoPorMsgVO);
	}

	private static BigDecimal salvarPDFAnexo(DynamicVO anexoVO) throws Exception
	{
		EntityFacadeFactory.getDWFFacade().createEntity("AnexoMensagem", (EntityVO)anexoVO);
		return (anexoVO != null) ? anexoVO.asBigDecimal("NUANEXO") : BigDecimal.ZERO;
	}

	public static void alterarStatusVerbaFechada(BigDecimal nuVerba) throws Exception
	{
		// Null, zero and negative numbers are ignored without touching the database.
		if (BigDecimalUtil.getValueOrZero(nuVerba).compareTo(BigDecimal.ZERO) > 0)
		{
			PersistentLocalEntity verbaEntity = getVerbaEntity(nuVerba);
			if (verbaEntity != null)
			{
				DynamicVO newVerbaVO = (DynamicVO)verbaEntity.getValueObject();
				// The status change only takes effect when the value object is written back on the
				// next line.
				newVerbaVO.setProperty("STATUS", "A");
				verbaEntity.setValueObject((EntityVO)newVerbaVO);
			}
		}
	}

	private static Map<String, String> fillRelationship(EntityFacade entityFacade, String entityName) throws Exception
	{
		Map<String, String> descrFKs = new HashMap<>();
		EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
		Collection<EntityReference> entityReferences = dao.getEntity().getEntityReferences().values();
		String referenceName = "";
		for (EntityReference ref : entityReferences)
		{
			referenceName = ref.getName();
			// Only relation type 0 is used, and the first reference with a given name wins. A
			// reference whose presentation field fails is left out of the map and does not stop
			// the loop.
			if (!descrFKs.containsKey(referenceName) && ref.getRelationType() == 0)
			{
				try
				{
					descrFKs.put(referenceName, DataDictionaryUtils.getPresentationField(entityFacade, referenceName));
				}
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}
		}
		return descrFKs;
	}

	private static void fillColunasAdicionais(Element elemOld, Element elemNew, List<String> colunasAdicionais)
			throws Exception
	{
		if (colunasAdicionais != null)
		{
			for (String colAdc : colunasAdicionais)
			{
				Element child = XMLUtils.getChild(elemOld, colAdc);
				if (child != null)
				{
					// Absent columns still get an empty element, so every new element carries
					// every requested column in list order.
					XMLUtils.addContentElement(elemNew, colAdc, child.getText());
				}
				else
				{
					XMLUtils.addContentElement(elemNew, colAdc, "");
				}
			}
		}
	}

	private static void fillNativeSqlWithPersonalizedFilter(NativeSql query, String resourceID, String chave)
			throws Exception
	{
		PersonalizedFilterUtil.FilterInfo filter = getFilterInfo(resourceID, chave);
		EntityDAO.CompiledCriteria criteria = getFiltro(filter);
		if (criteria != null)
		{
			updateTablesAlias(criteria, filter.getAliases());
			if (StringUtils.isNotEmpty(criteria.getFrom()))
			{
				// The SQL comment marker is removed before its placeholder is replaced. When the
				// criteria or its parts are empty, both marker and placeholder stay in the query
				// as they were.
				query.removeSQLComment("FILTRO_PERSON_FROM");
				StringUtils.replaceString("${FILTRO_PERSON_FROM}", criteria.getFrom(), query.getSqlBuf(), true);
			}
			StringBuffer buf = getBasicWhere(criteria);
			if (StringUtils.getEmptyAsNull(buf.toString()) != null)
			{
				query.removeSQLComment("FILTRO_PERSON_WHERE");
				StringUtils.replaceString("${FILTRO_PERSON_WHERE}", buf.toString(), query.getSqlBuf(), true);
			}
		}
	}

	private static PersonalizedFilterUtil.FilterInfo getFilterInfo(String filterResourceID, String chave)
	{
		String entityName = null;
		Map<String, String> aliases = new HashMap<>();
		// An unrecognised key yields a filter with a null root entity and no aliases.
		if ("filtroVerba".equals(chave))
		{
			entityName = "Verbas";
			aliases.put("TGFGEV", "GEV");
			aliases.put("TGFCTT", "CON");
			aliases.put("TGFEMP", "EMP");
			aliases.put("TGFPAR", "PAR");
			aliases.put("TSIUSU", "USU");
			aliases.put("TGFNAT", "NAT");
			aliases.put("TGFTOP", "TOP");
			aliases.put("TCSPRJ", "PRJ");
			aliases.put("TSICUS", "CUS");
		}
		else if ("filtroFinanceiro".equals(chave))
		{
			entityName = "Financeiro";
			aliases.put("TGFFIN", "FIN");
		}
		else if ("filtroDesconto".equals(chave))
		{
			entityName = "Desconto";
			aliases.put("TGFDES", "DES");
		}
		PersonalizedFilterUtil.FilterInfo filter = new PersonalizedFilterUtil.FilterInfo(entityName, filterResourceID,
				BigDecimal.ZERO);
		filter.setAliases(aliases);
		return filter;
	}

	private static EntityDAO.CompiledCriteria getFiltro(PersonalizedFilterUtil.FilterInfo filter) throws Exception
	{
		EntityDAO.CompiledCriteria filterCriteria = null;
		try
		{
			Element selectedFilter = PersonalizedFilterUtil.getSelectedsFilter(EntityFacadeFactory.getDWFFacade(),
					filter.getResourceID(), BigDecimal.ZERO);
			if (selectedFilter != null)
			{
				Element parametersElement = selectedFilter.getChild("parameters");
				Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
				Element expressionElement = selectedFilter.getChild("expression");
				String expression = XMLUtils.getContentAsString(expressionElement);
				EntityDAO entityDao = DataDictionaryUtils.getDao(filter.getRootEntity(),
						EntityFacadeFactory.getDWFFacade());
				filterCriteria = entityDao.buildCompiledCriteria(expression, filter.getAliases(),
						parameters.toArray());
			}
		}
		catch (ObjectNotFoundException ignored)
		{
			ignored.printStackTrace();
		}
		return filterCriteria;
	}

	private static void updateTablesAlias(EntityDAO.CompiledCriteria criteria, Map<String, String> aliases)
	{
		if (criteria != null && aliases != null)
		{
			for (Map.Entry<String, String> entry : aliases.entrySet())
			{
				// Rewrites table prefixes to the query's aliases, e.g. "TGFFIN.VLRDESDOB" becomes
				// "FIN.VLRDESDOB". The plain text replace also hits any other text that contains
				// the table name followed by a dot.
				if (StringUtils.isNotEmpty(criteria.getWhere()) && StringUtils.isNotEmpty(entry.getValue()))
					criteria.setWhere(
							StringUtils.replaceString(criteria.getWhere(), entry.getKey() + ".", entry.getValue() + "."));
			}
		}
	}

	// Replaces each "?" placeholder of the criteria with its literal parameter value
	private static StringBuffer getBasicWhere(EntityDAO.CompiledCriteria criteria) throws Exception
	{
		if (criteria == null)
			return null;
		Collection<Object> params = criteria.getParams();
		StringBuffer buf = new StringBuffer();
		if (params != null && !params.isEmpty())
		{
			Object[] p = params.toArray();
			int i = 0;
			// Each "?" takes the next parameter in order, so the where text must hold no more
			// placeholders than there are parameters. Numbers go in unquoted through doubleValue
			// (10.50 becomes 10.5). Dates go in as quoted day/month/year text. Null becomes ''.
			// Other values are quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'.
			Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());
			while (m.find())
			{
				String strValue;
				Object value = p[i++];
				if (value == null)
				{
					strValue = "''";
				}
				else if (value.getClass() == BigDecimal.class)
				{
					strValue = String.valueOf(((BigDecimal) value).doubleValue());
				}
				else if (value.getClass() == Timestamp.class)
				{
					strValue = "'" + TimeUtils.formataDDMMYYYY(value) + "'";
				}
				else
				{
					strValue = "'" + value.toString().replace("'", "''") + "'";
				}
				// quoteReplacement keeps a "$" or "\" inside a value from being read as a group
				// reference by appendReplacement.
				m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
			}
			m.appendTail(buf);
		}
		else
		{
			buf.append("AND " + criteria.getWhere());
		}
		return buf;
	}

	private static class ColumnMetadata
	{
		private int type;
		private String name;
	}

}
