/*
 * Exports selected formatted reports, together with every field they use and those fields'
 * ancestors, as one XML file with a RELATORIOS and a CAMPOS section. Import reverses this. It
 * reads all fields, then saves each leaf field and, on demand, the parents it names. An existing
 * field is reused when its definition matches; otherwise the field is saved under a numbered name.
 * Renames are kept per program and applied to each imported report before its entity is created.
 * The result is a JSON summary.
 */
package br.com.meldaria.modelcore.exportadorrelatorio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ExportacaoImportacaoRelatorio {
	/**
	 * The three queries are built once, shared by all reports, and released in finally even if
	 * export fails. camposRelatorios collects fields across reports without duplicates.
	 */
	public static SessionFile exportRelatorio(JdbcWrapper jdbc, Collection<BigDecimal> codigosRelatorio) throws Exception {
		NativeSql queryRelatorio = null;
		NativeSql queryCampos = null;
		NativeSql queryCamposPais = null;
		SessionFile file = null;
		try {
			Map<BigDecimal, CampoRelatorio> camposRelatorios = new HashMap<>();
			queryRelatorio = RelatorioFormatado.buildQueryRelatorio(jdbc);
			queryCampos = CampoRelatorio.buildQueryCampo(jdbc);
			queryCamposPais = CampoRelatorio.buildQueryCampoPai(jdbc);	
			
			Element rootElem = new Element("ARQUIVO");
			Element relatorioElem = new Element("RELATORIOS");
			for (BigDecimal codRel : codigosRelatorio) {
				RelatorioFormatado relatorioFormatado = new RelatorioFormatado(codRel);
				relatorioFormatado.loadFromQuery(queryRelatorio, queryCampos, camposRelatorios, queryCamposPais);
				relatorioElem.addContent(relatorioFormatado.buildXML());		
			}
			
			// Counts the requested codes rather than the elements actually added.
			XMLUtils.addAttributeElement(relatorioElem, "QUANTIDADE", codigosRelatorio.size());
			rootElem.addContent(relatorioElem);
			
						
			Element campoElem = new Element("CAMPOS");
			// HashMap order, so CAMPOS is unordered; import does not depend on order because it
			// resolves parents by key.
			for (CampoRelatorio campoRel : camposRelatorios.values()) {
				campoElem.addContent(campoRel.buildXML());
			}
			
			XMLUtils.addAttributeElement(campoElem, "QUANTIDADE", camposRelatorios.size());
			rootElem.addContent(campoElem);			
			
			Document document = new Document(rootElem);		
			
			// PRESERVE keeps the whitespace inside the CDATA texts, so expressions and joins come
			// back as written.
			Format format = Format.getPrettyFormat();
			format.setEncoding("ISO-8859-1");
			format.setTextMode(Format.TextMode.PRESERVE);

			CustomByteArrayOutputStream out = null;
			try {
				out = new CustomByteArrayOutputStream();
				XMLOutputter xmlOut = new XMLOutputter(format);
				xmlOut.output(document, out);
				file = SessionFile.createSessionFile("relatorios-formatados.xml", "text/xml", out.getInternalBuffer());
			} finally {
				if (out != null)
					out.close();
			}
		} finally {
			NativeSql.releaseResources(queryRelatorio);
			NativeSql.releaseResources(queryCampos);
			NativeSql.releaseResources(queryCamposPais);
		}
		
		return file;
	}

	public static JsonObject importRelatorio(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Element rootElem) throws Exception {
		NativeSql queryCodRel = null;
		NativeSql queryCampo = null;
		JsonObject jsonObject = null;
		try {
			Element camposElem = XMLUtils.getRequiredChild(rootElem, "CAMPOS");  
			
			Map<String, Map<String, String>> mapCamposPorTipo = new HashMap<String, Map<String, String>>();
			
			// Insertion order follows the document. A later element with the same program and
			// description replaces the earlier one.
			Map<String, CampoRelatorio> camposImportacao = new LinkedHashMap<>(); 
			queryCampo = CampoRelatorio.buildQueryCampo(jdbc);
			for (Element campo : (List<Element>) camposElem.getChildren()) {
				CampoRelatorio campoRelatorio = new CampoRelatorio();
				campoRelatorio.loadFromElement(campo);
				camposImportacao.put(getChave(campoRelatorio), campoRelatorio);
			}

			// Only leaves start a save. A parent is saved through the campoPai lookup in
			// salvarCampo, so a field no leaf leads to is never inserted.
			for (CampoRelatorio campo : camposImportacao.values()) {
				if (campo.isEhfolha()) {
					salvarCampo(campo, camposImportacao, queryCampo, mapCamposPorTipo);
				}
			}
			
			Element relatoriosElem = XMLUtils.getRequiredChild(rootElem, "RELATORIOS");						 
			queryCodRel = RelatorioFormatado.buildQueryCodRel(jdbc);

			StringBuffer buffer = new StringBuffer();
			int count = 0;
						
			for (Element relatorio : (List<Element>) relatoriosElem.getChildren()) {
				// getCodCodRel runs the query again for each report, after the previous report's
				// entity has been created.
				RelatorioFormatado rel = new RelatorioFormatado(getCodCodRel(queryCodRel));
				rel.loadFromElement(relatorio);
								
				// Done before fillVO so the report refers to any field descriptions renamed during
				// the field pass.
				rel.atualizaCamposRelatorio(mapCamposPorTipo);
				
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FormatadorRelatorio");
				rel.fillVO(vo);
				
				PersistentLocalEntity persistentLocal = dwfEntityFacade.createEntity("FormatadorRelatorio", (EntityVO) vo);
				vo = (DynamicVO) persistentLocal.getValueObject();
				// One "code - name" line per created report, joined with <br/>, goes into the
				// "relatorios" property.
				buffer.append(rel.getCodRel() + " - "+ rel.getNome());
				buffer.append("<br/>");
				count++;
			}

			jsonObject = new JsonObject();
			jsonObject.addProperty("relatorios", buffer.toString());
			jsonObject.addProperty("quantidade", count);
		} finally {
			NativeSql.releaseResources(queryCodRel);
			NativeSql.releaseResources(queryCampo);			
		}
		return jsonObject;
	}

	/**
	 * Uses CODREL from the first row when present and not empty; otherwise returns 1.
	 */
	private static BigDecimal getCodCodRel(NativeSql query) throws Exception {
		ResultSet resu = query.executeQuery();
		if (resu.next() && !BigDecimalUtil.isEmpty(resu.getBigDecimal("CODREL")) )
			return resu.getBigDecimal("CODREL");
		else
			return BigDecimal.ONE;
	}
	
	/**
	 * Sets campo's code. A non-null code means it was already handled, so a parent shared by
	 * several leaves is saved once.
	 */
	private static void salvarCampo (CampoRelatorio campo, Map<String, CampoRelatorio> camposImportacao, NativeSql queryCampo, Map<String, Map<String, String>> mapCamposPorTipo) throws Exception  {
		if (campo.getCodCampo() != null) 
			return;
			
		CampoRelatorio campoSalvo = carregaDoBanco(queryCampo, campo.getPrograma(), campo.getDescricao());
			
		if (campoSalvo != null) {
			
			// Same name with a different definition: try "name (1)", "name (2)" and so on until a
			// name is free or holds an equal field. Example: "Total" differs and "Total (1)" is
			// equal, so the code of "Total (1)" is reused and the rename Total → Total (1) is
			// recorded.
			if (!campoSalvo.equals(campo)) {
				int i = 1;
				String novaDescricao;
				
				do {						
					novaDescricao = campo.getDescricao() + " (" + i++ + ")";
					campoSalvo = carregaDoBanco(queryCampo, campo.getPrograma(), novaDescricao);
				} while (campoSalvo != null && !campoSalvo.equals(campo));
					
				Map<String, String> mapDescricaoCampo = mapCamposPorTipo.get(campo.getPrograma());
				if (mapDescricaoCampo == null) {
					mapDescricaoCampo = new HashMap<>();
				}
				
				// The rename is recorded in both outcomes, whether the suffixed field was found or
				// is about to be inserted.
				mapDescricaoCampo.put(campo.getDescricao(), novaDescricao);
				mapCamposPorTipo.put(campo.getPrograma(), mapDescricaoCampo);
					
				if (campoSalvo == null) {
					campoSalvo = campo.clone();
					campoSalvo.setDescricao(novaDescricao);
					// The clone has a null code and a name with no row, so the recursive call
					// takes the insert branch and gives the clone a code, which is then copied
					// onto campo.
					salvarCampo(campoSalvo, camposImportacao, queryCampo, mapCamposPorTipo);
				}
			}
			
			campo.setCodCampo(campoSalvo.getCodCampo());
		} else {
			// The parent is found by program plus parent description among the imported fields and
			// saved first so its code exists. If it is absent, codCampoPai stays null and fillVO
			// stores CODIGO_CAMPO_RAIZ.
			CampoRelatorio campoPai = camposImportacao.get(getChave(campo.getPrograma(), campo.getCampoPai()));
			if (campoPai != null)   {					 
				if (campoPai.getCodCampo() == null) {
					salvarCampo(campoPai, camposImportacao, queryCampo, mapCamposPorTipo);
				}
				campo.setCodCampoPai(campoPai.getCodCampo());
			}
			
			// The insert works on a copy; only the generated code is written back to campo.
			campoSalvo = campo.clone();
			campo.setCodCampo(incluiCampoBanco(campoSalvo));
		}
	}
	
	private static BigDecimal incluiCampoBanco(CampoRelatorio campoSalvo) throws Exception  {
		// Uses the facade from the factory rather than the one importRelatorio received.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO campoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RelatorioHierarquico");
		campoSalvo.fillVO(campoVO);
		// Set here because fillVO does not write PROGRAMA.
		campoVO.setProperty("PROGRAMA", campoSalvo.getPrograma());
		PersistentLocalEntity persistentLocal = dwfEntityFacade.createEntity("RelatorioHierarquico", (EntityVO) campoVO);
		campoVO = (DynamicVO) persistentLocal.getValueObject();
		// the code is generated on insert; the clone passed in has none
		return campoVO.asBigDecimal("CODCAMPO");
	}
	
	/**
	 * Both parameters are rebound on every call because the statement is shared. Only the first
	 * row is read, and the result is null when none matches.
	 */
	private static CampoRelatorio carregaDoBanco(NativeSql queryCampo, String programa, String descricao) throws Exception {
		CampoRelatorio campoRelatorio = null;
		
		queryCampo.setNamedParameter("PROGRAMA", programa);
		queryCampo.setNamedParameter("DESCRICAO", descricao);
		ResultSet rs = queryCampo.executeQuery();
		if (rs.next()) {
			campoRelatorio = new CampoRelatorio();
			campoRelatorio.loadFromResultSet(rs); 
		}
		rs.close();
		return campoRelatorio;
	}
	
	/**
	 * Example: program "X" and description "Total" give "X:Total"; with a null program,
	 * concatenation yields "null:Total".
	 */
	private static String getChave(String programa, String descricao) {
		return programa + ":" + descricao;
	}

	private static String getChave(CampoRelatorio c) {
		return getChave(c.getPrograma(), c.getDescricao());
	}
}
