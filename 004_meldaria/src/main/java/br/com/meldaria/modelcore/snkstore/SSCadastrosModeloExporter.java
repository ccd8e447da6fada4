/*
 * Exports a registration model (a main entity instance plus its linked child instances) as a zip
 * of XML batches. export asks a remote service (buscaCamposLigacoes) for the tree of linked
 * instances and checks it for self-links with verificaAutoLigacaoRec. It then loads the parent
 * records in batches of 1000, either every row paged by primary key or only the rows matching a
 * stored list of key tuples. For each batch, iteraInstanciasRecursivo walks the instance tree,
 * using resolveInstancia for metadata and resolveEntidade for each record. The duplicate map and
 * the two flags are object state that export resets, so export must run before the public
 * recursive methods.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SSCadastrosModeloExporter extends SSTemplateExporter {

	/**
	 * Set on each export call; every DAO and finder lookup goes through it, so the other methods
	 * rely on export having run first.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Maps an instance name to the primary-key strings already written for it. export replaces it
	 * at the start of every batch, so duplicates are suppressed within one zip entry only, not
	 * across entries.
	 */
	private HashMap<String, HashSet<String>> instancias = null;
	/**
	 * Starts true and is cleared by resolveInstancia as soon as any resolved instance has no field
	 * marked unique; written as the "pu" attribute, "S" or "N".
	 */
	boolean todasInstPossuemCampoUn = true;
	/**
	 * Set by verificaAutoLigacaoRec when an instance's parent entity repeats an ancestor's;
	 * written as the "al" attribute.
	 */
	boolean algumaInstPossuiAutoLig = false;
	private HashSet<String> instanciasPaiDD = null;

	@Override
	public byte[] export(DynamicVO itemVO) throws Exception {
		
		// The flags are reset here because they accumulate across batches and would otherwise
		// carry over from an earlier export by the same object.
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.todasInstPossuemCampoUn = true;
		this.algumaInstPossuiAutoLig = false;
		this.instanciasPaiDD = new HashSet<>();
		
		ByteArrayOutputStream out = null;
		Element response = new Element("ia");

		String nomeInstancia = itemVO.asDymamicVO("InstanciaCadastro").asString("NOMEINSTANCIA");
		// The data-dictionary parent entity, not the instance name itself, supplies the DAO, the
		// table count and the finder.
		String nomeInstanciaPai = DataDictionaryUtils.getNomeEntidadePai(nomeInstancia);

		if ("TODOS".equals(itemVO.asString("ORDEMPK"))) {

			EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPai);
			EntityKey pk = dao.getEntity().getEntityKey();
			// Builds the comma-separated primary-key list used as ORDER BY, e.g. members A and B
			// give "A,B".
			StringBuilder pkSb = new StringBuilder();
			Iterator iter = pk.getMembers().iterator();
			
			while (iter.hasNext()) {
				
				EntityKeyMember keyMember = (EntityKeyMember) iter.next();
				pkSb.append(keyMember.getFieldName());
				
				if (iter.hasNext()) {
					pkSb.append(",");
				}
			}

			String orderBy = pkSb.toString();
			// Counts rows with SELECT COUNT(*) on the table named in the matching Instancia
			// record; the count goes out as "nr".
			int qtdRegistros = getQtdRegistros(dwfFacade.getJdbcWrapper(), getNomeTabelaInstancia(nomeInstanciaPai)).intValue();
			response.setAttribute("nr", Integer.toString(qtdRegistros));

			int TAMANHO_LOTE = 1000;
			// Page count is count/1000 + 1, e.g. 2500 rows give 3 pages (0, 1, 2).
			int qtdIteracoes = (qtdRegistros / TAMANHO_LOTE) + 1;
			int qtdUltimoLote = qtdRegistros % TAMANHO_LOTE;

			Element instanciaElement = new Element("instancia");

			instanciaElement.setAttribute("nome", nomeInstancia);
			// Sends <instancia nome="..."/> to the service; the reply holds the instance tree with
			// CAMPO, expressao and property children that drive the recursion below.
			Document doc = buscaCamposLigacoes(XMLUtils.elementToString(instanciaElement));
			
			Element instanciaPrincipalMetadata = doc.getRootElement().getChild("instancia");
			HashSet<String> instanciasPai = new HashSet<>();
			// The root's parent entity seeds the ancestor set, so any descendant resolving to the
			// same entity counts as a self-link.
			instanciasPai.add(nomeInstanciaPai);

			verificaAutoLigacaoRec(instanciaPrincipalMetadata.getChildren("instancia"), instanciasPai);

			Format format = Format.getCompactFormat().setEncoding("ISO-8859-1");
			XMLOutputter metadataOutputter = new XMLOutputter(format);

			ZipOutputStream zip = null;

			try {
				
				out = new ByteArrayOutputStream();
				zip = new ZipOutputStream(out);

				FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
				pagination.setPageSize(TAMANHO_LOTE);
				// "1=1" selects every row. Ordering by the key gives the pages a fixed sequence,
				// so page m holds rows m*1000 to m*1000+999.
				FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, "1=1");
				finder.setOrderBy(orderBy);
				finder.setMaxResults(-1);
				finder.setPagination(pagination);			
				
				for (int m = 0; m < qtdIteracoes; m++) {
					
					pagination.setPage(m);
					
					// Fresh per batch: duplicate suppression restarts for each zip entry.
					instancias = new HashMap<>();
					Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);

					// An empty page aborts the whole export with error CORE_E04983.
					if (entitiesVO.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04983",
								new Exception("Não é possivel publicar Modelo de Cadastro sem filtro definido."));
					}

					// Batches become entries "lote0", "lote1", and so on, in page order.
					ZipEntry templateEntryLote = new ZipEntry("lote"+m);
					zip.putNextEntry(templateEntryLote);
					// The root instance gets no inherited attributes; only child instances receive
					// the link-column and relation-type attributes.
					Element batchInstancia = iteraInstanciasRecursivo(instanciaPrincipalMetadata,
																	  instanciaPrincipalMetadata.getChildren("instancia"),
																	  entitiesVO, null);
						
					byte[] data = metadataOutputter.outputString(batchInstancia).getBytes();
					InputStream templateStream = new ByteArrayInputStream(data);
					IOUtils.copy(templateStream, zip);
					out.flush();
					zip.closeEntry();
				}

				// Written only after all batches, because resolveInstancia and
				// verificaAutoLigacaoRec may change the flags during any of them.
				response.setAttribute("pu", (this.todasInstPossuemCampoUn ? "S" : "N"));
				response.setAttribute("al", (this.algumaInstPossuiAutoLig ? "S" : "N"));

				ZipEntry templateEntry = new ZipEntry("instanciaAlvoMetadata");
				zip.putNextEntry(templateEntry);
				byte[] data = metadataOutputter.outputString(response).getBytes();
				InputStream templateStream = new ByteArrayInputStream(data);
				IOUtils.copy(templateStream, zip);
				out.flush();
				zip.closeEntry();
				// Closing the zip writes its central directory into out; closing a
				// ByteArrayOutputStream has no effect, so toByteArray still returns the full
				// archive afterwards.
				zip.close();

			} finally {
				if (out != null) {
					try { out.close(); } catch (Exception ignored) {}
				}
			}
		} else {

			// Parentheses become spaces, e.g. "(A,B)" becomes " A,B ", which splits into " A" and
			// " B "; validaCamposOrdem trims before comparing.
			String orderBy = itemVO.asString("ORDEMPK").replace('(', ' ').replace(')', ' ');
			// Example: "((1,2),(3,4))" becomes "(1,2),(3,4)", then "(1,2)@(3,4)", which splits
			// into the tuples "(1,2)" and "(3,4)".
			String valoresPksString = new String(itemVO.asClob("CADASTROPADRAO")).replace("((", "(").replace("))", ")");
			valoresPksString = valoresPksString.replaceAll("\\)\\,\\(","\\)@\\(");
			String[] valoresPks = valoresPksString.split("@");
			String[] ordemPKArray = orderBy.split(",");
			EntityDAO daoPai = dwfFacade.getDAOInstance(nomeInstanciaPai);
			// Every column name must exist on the parent entity's main object (case-insensitive)
			// before these names are put into the SQL text below.
			validaCamposOrdem(ordemPKArray, daoPai.getEntity().getEntityObject(daoPai.getEntity().getMainObject()).getFields());
			// The record count is the number of key tuples, not a table count.
			int qtdRegistros = valoresPks.length;

			response.setAttribute("nr", Integer.toString(qtdRegistros));

			int TAMANHO_LOTE = 1000;
			int qtdIteracoes =  (qtdRegistros / TAMANHO_LOTE) + 1;
			int qtdUltimoLote = qtdRegistros % TAMANHO_LOTE;

			Element instanciaElement = new Element("instancia");

			instanciaElement.setAttribute("nome", nomeInstancia);
			Document doc = buscaCamposLigacoes(XMLUtils.elementToString(instanciaElement));
			
			Element instanciaPrincipalMetadata = doc.getRootElement().getChild("instancia");
			HashSet<String> instanciasPai = new HashSet<>();
			instanciasPai.add(nomeInstanciaPai);

			verificaAutoLigacaoRec(instanciaPrincipalMetadata.getChildren("instancia"), instanciasPai);

			Format format = Format.getCompactFormat().setEncoding("ISO-8859-1");
			XMLOutputter metadataOutputter = new XMLOutputter(format);

			ZipOutputStream zip = null;

			try {
				
				out = new ByteArrayOutputStream();
				zip = new ZipOutputStream(out);

				for(int m = 0; m < qtdIteracoes; m++) {

					instancias = new HashMap<>();

					int qtdRegistrosLote = TAMANHO_LOTE;

					// The last batch takes the remainder, e.g. 2500 tuples give batches of 1000,
					// 1000 and 500.
					if (qtdIteracoes == m + 1 ) {
						qtdRegistrosLote = qtdUltimoLote;
					}

					StringBuilder sbWhere = new StringBuilder();
					// One bind slot per key column per tuple; k fills them in the same order as
					// the "?" marks are written.
					Object[] valoresPKArray = new Object[qtdRegistrosLote * ordemPKArray.length];
					int j;
					int k = 0;

					for (int i = 0; i < qtdRegistrosLote; i++){
						// Absolute index of the tuple in valoresPks for batch m, position i.
						int posicao = (m * TAMANHO_LOTE) + i;
						String valores = valoresPks[posicao].replace("(","").replace(")","");
						String[] valoresArray = valores.split(",");
						StringBuilder campoValue = new StringBuilder("(");

						for(j = 0; j < valoresArray.length; j++){

							// The j-th value of a tuple is paired with the j-th ORDEMPK column,
							// giving e.g. "(A = ?  AND B = ? )".
							campoValue.append(ordemPKArray[j]);
							campoValue.append(" = ? ");

							Object valor = valoresArray[j];

							try {		
								// Each value is first tried as a dd/MM/yyyy HH:mm:ss timestamp; if
								// parsing fails, the text is bound as is.
								valor = TimeUtils.toTimestamp(valor.toString(), "dd/MM/yyyy HH:mm:ss");
							} catch (Exception ex) {
								// Valor nao e data: mantem o texto original
							}
							
							if(j < (valoresArray.length -1)) {
								campoValue.append(" AND ");
							}

							valoresPKArray[k] = valor;
							k++;
						}

						campoValue.append(")");
						sbWhere.append(campoValue);

						// Tuple groups are joined with OR, so the finder returns any row matching
						// one of the tuples in this batch.
						if (i < qtdRegistrosLote - 1) {
							sbWhere.append(" OR ");
						}

					}

					FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, sbWhere.toString(), valoresPKArray);
					finder.setOrderBy(orderBy);
					finder.setMaxResults(-1);

					Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);

					// As in the other mode, a batch matching no row aborts the export with
					// CORE_E04983.
					if (entitiesVO.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04983",
								new Exception("Não é possivel publicar Modelo de Cadastro sem filtro definido."));
					}

					ZipEntry templateEntryLote = new ZipEntry("lote"+m);
					zip.putNextEntry(templateEntryLote);
					Element batchInstancia = iteraInstanciasRecursivo(instanciaPrincipalMetadata, 
																	  instanciaPrincipalMetadata.getChildren("instancia"), 
																	  entitiesVO, 
																	  null);
						
					byte[] data = metadataOutputter.outputString(batchInstancia).getBytes();
					InputStream templateStream = new ByteArrayInputStream(data);
					IOUtils.copy(templateStream, zip);
					out.flush();
					zip.closeEntry();
				}			

				response.setAttribute("pu", (this.todasInstPossuemCampoUn ? "S" : "N"));
				response.setAttribute("al", (this.algumaInstPossuiAutoLig ? "S" : "N"));

				ZipEntry templateEntry = new ZipEntry("instanciaAlvoMetadata");
				zip.putNextEntry(templateEntry);
				byte[] data = metadataOutputter.outputString(response).getBytes();
				InputStream templateStream = new ByteArrayInputStream(data);
				IOUtils.copy(templateStream, zip);
				out.flush();
				zip.closeEntry();
				zip.close();
			} finally {
				if (out != null) {
					try { out.close(); } catch (Exception ignored) {}
				}
			}
		}

		return out.toByteArray();	
	}

	/**
	 * Collects the upper-cased field names, then throws IllegalArgumentException naming the first
	 * ordering column (trimmed) that is not among them.
	 */
	private void validaCamposOrdem(String[] campos, Map entityFields) throws Exception {
		HashSet<String> nomesCampos = new HashSet<>();
		for (Object field : entityFields.values()) {
			nomesCampos.add(((EntityField) field).getName().toUpperCase());
		}
		for (String campo : campos) {
			if (!nomesCampos.contains(campo.trim().toUpperCase())) {
				throw new IllegalArgumentException("Campo inválido na ordem da chave: " + campo.trim());
			}
		}
	}

	/**
	 * Depth-first walk over the child instances. Each child gets its own copy of the ancestor set,
	 * so siblings do not see each other's entities. On the first repeat it sets the flag and
	 * returns from the current level; callers still visit their remaining siblings.
	 */
	public void verificaAutoLigacaoRec(List<Element> elemList, HashSet<String> instanciasPai) throws Exception   {
		if (elemList.size() == 0) {
			return;
		}

		for(Element e : elemList) {      	
			HashSet<String> clonePai = new HashSet<>(instanciasPai);

			String nomeInstancia = e.getAttributeValue("nome");
			String nomeInstanciaPaiDD = DataDictionaryUtils.getNomeEntidadePai(nomeInstancia);

			if (clonePai.contains(nomeInstanciaPaiDD)) {
				this.algumaInstPossuiAutoLig = true;
				return;
			}

			clonePai.add(nomeInstanciaPaiDD);
			verificaAutoLigacaoRec(e.getChildren("instancia"), clonePai);
		}
	}
	
	
	/**
	 * For a leaf instance it resolves metadata and records together. Otherwise it builds the
	 * metadata element and then, for each new parent record, an "e" element holding one nested "i"
	 * element per child instance that has rows; duplicate parents are skipped.
	 */
	@SuppressWarnings({"rawtypes" })
	public Element iteraInstanciasRecursivo(Element instanciaPaiMetadata, 
			List<Element> instanciasFilhasList, 
			Collection<DynamicVO> entitiesVO, 
			HashMap<String, String> attributes) throws Exception {

		String nomeInstanciaPai = instanciaPaiMetadata.getAttributeValue("nome");
		String nomeInstanciaPaiDD = DataDictionaryUtils.getNomeEntidadePai(nomeInstanciaPai);
		
		// Caso não tenha mais filhos
		if (instanciasFilhasList.size() == 0) {
			Element entidadesInstanciaFolha = resolveInstancia(instanciaPaiMetadata, entitiesVO, attributes, nomeInstanciaPaiDD);
			return entidadesInstanciaFolha;
		}

		// Resolve os metadados da instancia pai, sem as entidades
		Element returnElem = resolveInstancia(instanciaPaiMetadata, null, attributes, nomeInstanciaPaiDD);

		EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
		// References are looked up by child instance name, so each child instance in the tree must
		// match a reference of the parent entity.
		Map entityReferences = dao.getEntity().getEntityReferences();
		
		// Itera por cada registro da entidade pai
		for (DynamicVO vo : entitiesVO) {
			Element entityResolvida = resolveEntidade(vo, 
					(List<Element>) instanciaPaiMetadata.getChildren("CAMPO"),   
					nomeInstanciaPaiDD,
					nomeInstanciaPai);
			
			// Ignora entidades pais duplicadas
			if (entityResolvida == null) {
				continue;
			}
			
			// Recursivamente resolve cada filho
			for (Element instanciaFilhaMetadata : instanciasFilhasList) {
				String nomeInstanciaFilha = instanciaFilhaMetadata.getAttributeValue("nome");
				EntityReference ref = (EntityReference) entityReferences.get(nomeInstanciaFilha);

				// A non-empty expressao makes the children come from a finder query; without one
				// they are read from the parent record's own property.
				String where = StringUtils.getEmptyAsNull(instanciaFilhaMetadata.getChildText("expressao"));

				ArrayList<Object> arrayFks = null;
				
				Collection refMembers = ref.getMembers();
				
				if (where != null) {
					
					StringBuffer fksStringBuilder = new StringBuffer();
					arrayFks = new ArrayList<Object>();
					
					Iterator membersIte = refMembers.iterator();
					
					while (membersIte.hasNext()) {
						
						ReferenceLink refLink = (ReferenceLink)membersIte.next();
						
						// Appends the target-side equalities, e.g. targets T1 and T2 give "this.T1
						// = ?  AND this.T2 = ? ", bound in order to the parent record's
						// local-field values. The result is ANDed to the expression.
						if (refLink.getTargetField() != null) {
							fksStringBuilder.append("this.");
							fksStringBuilder.append(refLink.getTargetField());
							fksStringBuilder.append(" = ? ");
							if (membersIte.hasNext()) {
								fksStringBuilder.append(" AND ");
							}
						}
						
						if (refLink.getLocalField() != null) {
							arrayFks.add(vo.getProperty(refLink.getLocalField()));
						}
					}
					
					where = new StringBuffer(where).append(" AND ").append(fksStringBuilder.toString()).toString();
				}
				
				Collection filhasVo = new ArrayList();
				HashMap<String, String> attributesInstanciaFilha = new HashMap<String, String>();
				
				// Relation type 0, or a reference forced to one-to-one, yields at most one child;
				// type 1 yields a collection. Any other type leaves filhasVo empty, so that child
				// is skipped.
				if ((ref.getRelationType() == 0) || (ref.isForceOneToOneCardinality())) {
					
					if (where == null) {
						
						DynamicVO filhaVo = ((DynamicVO)vo.getProperty(nomeInstanciaFilha));
						
						if (filhaVo != null) {
							filhasVo.add(((DynamicVO)vo.getProperty(nomeInstanciaFilha)));
						}
						
					} else {
						String nomeInstanciaFilhaPai = DataDictionaryUtils.getNomeEntidadePai(nomeInstanciaFilha);
						FinderWrapper finder = new FinderWrapper(nomeInstanciaFilhaPai, where, arrayFks);
						filhasVo = dwfFacade.findByDynamicFinderAsVO(finder);
					}
					
					attributesInstanciaFilha.put("tl", "ONE_TO_ONE_RELATION");
					
				} else if (ref.getRelationType() == 1) {
					if (where == null) {
						filhasVo = vo.asCollection(nomeInstanciaFilha);
					} else {
						String nomeInstanciaFilhaPai = DataDictionaryUtils.getNomeEntidadePai(nomeInstanciaFilha);
						FinderWrapper finder = new FinderWrapper(nomeInstanciaFilhaPai, where, arrayFks);
						finder.setMaxResults(-1);
						filhasVo = dwfFacade.findByDynamicFinderAsVO(finder);
					}
					attributesInstanciaFilha.put("tl", "ONE_TO_MANY_RELATION");
				}
				
				// Child instances with no rows for this parent add no element.
				if (filhasVo.isEmpty()) {
					continue;
				}
				
				StringBuilder localSb = new StringBuilder();
				StringBuilder targetSb = new StringBuilder();

				// Builds comma lists of the linking columns on each side; they go on the child's
				// "i" element as "<child>_col" (target fields) and "<parent>_col" (local fields).
				Iterator membersIte = refMembers.iterator();
				while (membersIte.hasNext()) {
					ReferenceLink refLink = (ReferenceLink)membersIte.next();
					
					if (refLink.getLocalField() != null) {
						localSb.append(refLink.getLocalField());
						if (membersIte.hasNext()) {
							localSb.append(",");
						}
					}
					
					if (refLink.getTargetField() != null) {
						targetSb.append(refLink.getTargetField());
						if (membersIte.hasNext()) {
							targetSb.append(",");
						}
					}
				}

				attributesInstanciaFilha.put(nomeInstanciaFilha + "_col", targetSb.toString());
				attributesInstanciaFilha.put(nomeInstanciaPai + "_col", localSb.toString());
				// Recurses with the child's own instancia children and rows; the recursion ends at
				// instances with no children.
				Element filhaResolvida = iteraInstanciasRecursivo(instanciaFilhaMetadata, instanciaFilhaMetadata.getChildren("instancia"), filhasVo, attributesInstanciaFilha);
				
				// Adiciona a entidade filha no XML
				entityResolvida.addContent(filhaResolvida);
			}

			// Adiciona a entidade pai e todos os seus filhos no XML		
			returnElem.addContent(entityResolvida);
		}
		
		return returnElem;
	}

	/**
	 * Builds an "i" element from the passed attributes plus "n", optional "ci" and "m", and "pk".
	 * Its children are "f" (per-field type, description and unique group), "p" (configured
	 * properties) and, when records are given, one "e" per record not already written.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Element resolveInstancia(Element instancia, Collection<DynamicVO> entitiesVO, HashMap<String, String> attributes, String nomeInstanciaPaiDD) throws MGEModelException {
		
		try {
			String nomeInstancia = instancia.getAttributeValue("nome");
			String campoIncremental = instancia.getAttributeValue("campoIncremental");

			List<Element> camposElement = instancia.getChildren("CAMPO");
			
			@SuppressWarnings("unchecked")
			List<Element> settedPropertiesElement = instancia.getChildren("property");
			
			List<String> campos = new ArrayList<String>();
			Map<String, String> gruposCamposUnicos = new HashMap<String, String>();
			
			for (Element campoElement : camposElement) {
				// A "*" CAMPO means all fields: campos becomes null, which both filters below
				// treat as no restriction.
				if (campoElement.getText().equals("*")) {
					campos = null;
					break;
				}
				campos.add(campoElement.getText());
			}
			
			// Each listed field maps to its "unico" attribute; fields without one count as "N"
			// further down.
			for (Element campoElement : camposElement) {
				String nomeCampo = campoElement.getText();
				gruposCamposUnicos.put(nomeCampo, campoElement.getAttributeValue("unico"));
			}
			

			Element instanciaElem = new Element("i");

			if (attributes != null) {
				Iterator<Map.Entry<String, String>> ite = attributes.entrySet().iterator();

				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();

					String nomeAttr = entry.getKey();
					String valorAttr = entry.getValue();

					instanciaElem.setAttribute(nomeAttr, valorAttr);
				}
			}
			
			instanciaElem.setAttribute("n", nomeInstancia);

			if (campoIncremental != null) {
				instanciaElem.setAttribute("ci", campoIncremental);
			}

			// When the data dictionary names a mask parameter for the instance, that parameter's
			// value is written as "m".
			String maskParameter = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);

			if (maskParameter != null) {
				
				String mask = (String) MGECoreParameter.getParameter(maskParameter, 0);
				instanciaElem.setAttribute("m", mask);
			}

			EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
			EntityKey pk = dao.getEntity().getEntityKey();
			StringBuilder pkSb = new StringBuilder();
			Iterator iter = pk.getMembers().iterator();
			
			while (iter.hasNext()) {
				
				EntityKeyMember keyMember = (EntityKeyMember) iter.next();
				pkSb.append(keyMember.getFieldName());
				
				if (iter.hasNext()) {
					pkSb.append(",");
				}
			}

			instanciaElem.setAttribute("pk", pkSb.toString());

			Map entityFields = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getFields();
			Element fieldsMetadaElement = new Element("f");

			boolean temCampoUnico = false;
			
			Iterator iterFields = entityFields.entrySet().iterator();
			while (iterFields.hasNext()) {
				
				Map.Entry entry = (Map.Entry) iterFields.next();
				EntityField entityField = (EntityField) entry.getValue();
				String nomeCampo = entityField.getName();
				int tipoDadosCampo = entityField.getType();
				
				// Fields of type code 3 are left out here and in resolveEntidade, so metadata and
				// record elements list the same fields.
				if (tipoDadosCampo == 3) {
					continue;
				}
				
				if ((campos != null) && (!campos.isEmpty())) {
					if (!campos.contains(nomeCampo)) {
						continue;
					}
				}

				// Padding with three spaces lets substring(0, 3) work on names shorter than three
				// characters; names starting with "AD_" are excluded.
				if ((nomeCampo + "   ").substring(0, 3).equals("AD_")) {
					continue;
				}
				
				Element fieldElement = new Element(nomeCampo);
				
				fieldElement.setAttribute("t", EntityField.TYPE_NAMES[tipoDadosCampo]);
				fieldElement.setAttribute("d", entityField.getDescription());
				
				String grupoCampoUnico = gruposCamposUnicos.get(nomeCampo) == null ? "N" : gruposCamposUnicos.get(nomeCampo);
				if (!"N".equals(grupoCampoUnico)) {
					temCampoUnico = true;
				}
				
				fieldElement.setAttribute("u", grupoCampoUnico);
				
				fieldsMetadaElement.addContent(fieldElement);
			}
			
			// A single instance without a unique field is enough to make "pu" come out as "N" for
			// the whole export.
			if (!temCampoUnico) {
				this.todasInstPossuemCampoUn = false;
			}
			
			instanciaElem.addContent(fieldsMetadaElement);
			
			Element propertiesElement = new Element("p");
			
			for (Element property : settedPropertiesElement) {
				Element propertyElement = new Element(property.getAttributeValue("propertyName"));
				propertyElement.setText(property.getText());
				
				propertiesElement.addContent(propertyElement);
			}
			
			instanciaElem.addContent(propertiesElement);

			if (entitiesVO != null) {
				Iterator iterVo = entitiesVO.iterator();
				
				while (iterVo.hasNext()) {
					
					DynamicVO vo = (DynamicVO) iterVo.next();
					Element entidadeElement = resolveEntidade(vo, campos, (Map) entityFields, nomeInstancia);
					
					if (entidadeElement != null) {
						instanciaElem.addContent(entidadeElement);
					}
				}
			}
			
			return instanciaElem;
			
		} catch (Exception e) {
			// throwMe turns the failure into an MGEModelException; the return below is reached
			// only if it returns normally.
			MGEModelException.throwMe(e);
		}
		
		return null;
	}
	
	
	/**
	 * Returns null when this record's primary-key string was already written for the instance in
	 * the current batch; otherwise it builds an "e" element and records the key. The field
	 * filtering matches resolveInstancia: type code 3, unlisted fields and "AD_" names are
	 * skipped.
	 */
	private Element resolveEntidade(DynamicVO vo, List<String> campos, Map entityFields, String nomeInstancia) throws Exception {
		
		HashSet<String> entidadesInstancia = (HashSet<String>)this.instancias.get(nomeInstancia);

		if (entidadesInstancia == null) {
			entidadesInstancia = new HashSet<>();
			this.instancias.put(nomeInstancia, entidadesInstancia);
		}

		if (entidadesInstancia.contains(vo.getPrimaryKey().toString())) {
			return null;
		}

		Element entidadeElement = new Element("e");

		Iterator iter = entityFields.entrySet().iterator();
		while (iter.hasNext()) {
			
			Map.Entry entry = (Map.Entry) iter.next();
			EntityField entityField = (EntityField) entry.getValue();
			String nomeCampo = entityField.getName();
			int tipoDadosCampo = entityField.getType();
			
			if (tipoDadosCampo == 3) {
				continue;
			}
			
			if ((vo != null) && ((campos == null) || (campos.isEmpty()) || (campos.contains(nomeCampo)))) {
				if ((nomeCampo + "   ").substring(0, 3).equals("AD_")) {
					continue;
				}

				String valorCampoString = getValueAsString(tipoDadosCampo, nomeCampo, vo.getProperty(nomeCampo));
				Element fieldElement = buildEntityFieldXMLElement(entityField, valorCampoString);
				entidadeElement.addContent(fieldElement);
			}
		}
		
		entidadesInstancia.add(vo.getPrimaryKey().toString());
		return entidadeElement;
	}

	/**
	 * Turns CAMPO elements into a field list ("*" meaning all) and takes the fields from the
	 * data-dictionary parent entity before delegating.
	 */
	private Element resolveEntidade(DynamicVO vo, List<Element>  camposElement, String nomeInstanciaPaiDD, 
			                        String nomeInstancia) throws Exception {

		EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
		Map entityFields = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getFields();

		List<String> campos = new ArrayList<String>();
		
		for (Element campoElement : camposElement) {
			if (campoElement.getText().equals("*")) {
				campos = null;
				break;
			}
			
			campos.add(campoElement.getText());
		}
		
		return resolveEntidade(vo, campos, entityFields, nomeInstancia);
	}

	/**
	 * An empty or null value gives an element with no content. For types 1 and 4, line breaks
	 * (CRLF, LF, CR) become the marker "${nl}" and other characters below 32 become spaces before
	 * wrapping in CDATA, e.g. "a\r\nb\t" becomes "a${nl}b ".
	 */
	private Element buildEntityFieldXMLElement(EntityField entityField, String valor) {
		
		Element element = new Element(entityField.getName());
		valor = StringUtils.getEmptyAsNull(valor);
		if (valor != null) {
			if ((entityField.getType() == 1) || (entityField.getType() == 4)) {
				StringBuffer buf = new StringBuffer(valor);
				
				StringUtils.replaceString("\r\n", "${nl}", buf, true);
				StringUtils.replaceString("\n", "${nl}", buf, true);
				StringUtils.replaceString("\r", "${nl}", buf, true);
				
				for (int i = 0; i < buf.length(); i++) {
					int c = buf.charAt(i);
					if (c < 32) {
						buf.setCharAt(i, ' ');
					}
				}
				CDATA cdata = new CDATA(buf.toString());
				
				element.addContent(cdata);
			} else {
				element.addContent(valor);
			}
		}

		return element;
	}

	/**
	 * Posts the body, encoded as ISO-8859-1, to the linked-fields service, raises any error it
	 * reported, and parses the reply into a JDOM document.
	 */
	private Document buscaCamposLigacoes(String body) throws Exception {
		
		SSConnectionStream conn = new SSConnectionStream("/restxml/services/ListaCamposLigacoesService", 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");
		
		wout.write(StringUtils.getNullAsEmpty(body));
		wout.flush();
		
		conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));
		
		conn.executeMethod();
		
		byte[] response = conn.getResponseBody();
		
		conn.throwErrosIfAny();
		
		conn.releaseConnection();
		
		Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
		
		return doc;
	}
	
	/**
	 * Null becomes "", which buildEntityFieldXMLElement writes as an empty element. Type 2 must
	 * hold a BigDecimal, type 0 a date (formatted with milliseconds), type 4 a char array; any
	 * other type is cast to String.
	 */
	public static String getValueAsString(int tipo, String nomeCampo, Object value) {
		
		if (value == null) {
			return "";
		}

		String ret = null;
		
		switch (tipo) {
		
			case 2:
				ret = ((BigDecimal)value).toString();
				break;
				
			case 0:
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
				ret = df.format(value);
				break;
				
			case 4:
				ret = new String((char[])(char[])value);
				break;
				
			default:
				ret = (String)value;
		}
		
		return ret;
	}
	
	/**
	 * Reads the NOMETAB of the first Instancia record with the given name, or null when none
	 * exists.
	 */
	private String getNomeTabelaInstancia(String nomeInstancia) throws Exception {

		  Collection<DynamicVO> instanciaColVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { nomeInstancia }));

		  if (instanciaColVO.iterator().hasNext()) {
			  DynamicVO instanciaVO = instanciaColVO.iterator().next();
		      return instanciaVO.asString("NOMETAB");
		  }

		  return null;
	}
	
	/**
	 * The table name is put straight into the SQL text; the session is closed in finally even when
	 * the query fails, and null is returned if no row comes back.
	 */
	private BigDecimal getQtdRegistros(JdbcWrapper jdbc, String nomeTabela) throws Exception {
	    try {
	      jdbc.openSession();
	      PreparedStatement pstm = jdbc.getPreparedStatement("SELECT COUNT(*) FROM " + nomeTabela);
	      ResultSet rset = pstm.executeQuery();
	      if (rset.next()) {
	        return rset.getBigDecimal(1);
	      }
	    } finally {
	      jdbc.closeSession();
	    }
	    return null;
	}
}
