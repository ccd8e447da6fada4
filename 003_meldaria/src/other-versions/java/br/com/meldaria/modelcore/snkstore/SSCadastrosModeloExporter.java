/*
 * Exports a registration template as a zip of XML batches. export reads records of the instance's
 * parent entity, either all of them in pages or only those whose keys are listed in the item. For
 * each batch of up to 1000 it walks the instance tree returned by a remote metadata service,
 * nesting each record's related child records under it. iteraInstanciasRecursivo drives the walk,
 * resolveInstancia writes each instance's metadata and resolveEntidade each record's values, while
 * the instancias map, replaced per batch, drops records already written. A final entry carries the
 * record count and two flags gathered over the run: whether every instance has a unique field and
 * whether any nested instance repeats an ancestor's entity.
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

/**
 * Export state lives in instance fields that export resets and the helpers read, so one object
 * should not run two exports at the same time.
 */
public class SSCadastrosModeloExporter extends SSTemplateExporter {

	/**
	 * Taken from EntityFacadeFactory at the start of each export and used by every lookup in the
	 * helpers.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Per-batch record of written primary keys, keyed by instance name; export replaces it before
	 * each batch, so a record repeated within a batch appears once but can appear again in another
	 * batch.
	 */
	private HashMap<String, HashSet<String>> instancias = null;

	/**
	 * Cleared by resolveInstancia when an instance lists no field whose unique group differs from
	 * N; reported as the pu attribute.
	 */
	boolean todasInstPossuemCampoUn = true;
	/**
	 * Set by verificaAutoLigacaoRec when a nested instance's parent entity already appears among
	 * its ancestors; reported as al.
	 */
	boolean algumaInstPossuiAutoLig = false;
	private HashSet<String> instanciasPaiDD = null;

	@Override
	public byte[] export(DynamicVO itemVO) throws Exception {
		dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Both flags are reset here because the same object keeps them between calls.
		todasInstPossuemCampoUn = true;
		algumaInstPossuiAutoLig = false;
		
		instanciasPaiDD = new HashSet<String>();
		
		ByteArrayOutputStream out = null;
		
		// Root of the final metadata entry; it collects nr, pu and al before being written as
		// instanciaAlvoMetadata.
		Element response = new Element("ia");
		
		String nomeInstancia = itemVO.asDymamicVO("InstanciaCadastro").asString("NOMEINSTANCIA");
		// Records, keys and counts are taken from the parent entity that the data dictionary
		// resolves for this instance name.
		String nomeInstanciaPai = DataDictionaryUtils.getNomeEntidadePai(nomeInstancia);
        
		if("TODOS".equals(itemVO.asString("ORDEMPK"))) {
			EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPai);

			EntityKey pk = dao.getEntity().getEntityKey();

			StringBuilder pkSb = new StringBuilder();
			// Joins the primary key columns with commas, e.g. KEY1,KEY2, and uses that as the
			// order of the pages so each page boundary stays fixed.
			for (Iterator iter = pk.getMembers().iterator(); iter.hasNext();) {
				EntityKeyMember keyMember = (EntityKeyMember) iter.next();
				pkSb.append(keyMember.getFieldName());
				if (iter.hasNext()) {
					pkSb.append(",");
				}
			}
			String orderBy = pkSb.toString();

			// The total comes from a COUNT(*) on the table named for the parent instance and is
			// published as nr.
			int qtdRegistros = getQtdRegistros(dwfFacade.getJdbcWrapper(), getNomeTabelaInstancia(nomeInstanciaPai)).intValue();
			response.setAttribute("nr", Integer.toString(qtdRegistros));
			
			int TAMANHO_LOTE = 1000;
			// Pages are numbered from 0: 2500 records give 2500/1000 + 1 = 3 pages, 0, 1 and 2.
			int qtdIteracoes = (qtdRegistros / TAMANHO_LOTE) + 1;
			int qtdUltimoLote = qtdRegistros % TAMANHO_LOTE;

			// Constrói um XML que vai seguir durante toda a montagem do XML.
			Element instanciaElement = new Element("instancia");
			instanciaElement.setAttribute("nome", nomeInstancia);
			// The service reply holds the instance tree: nested instancia elements with their
			// CAMPO, property and expressao children, which steer the whole walk.
			Document doc = buscaCamposLigacoes(XMLUtils.elementToString(instanciaElement));
			Element instanciaPrincipalMetadata = (Element) doc.getRootElement().getChild("instancia");
			
			HashSet<String> instanciasPai = new HashSet<String>();
			instanciasPai.add(nomeInstanciaPai);
			
			// Only the child instances are walked; the root's parent entity seeds the ancestor
			// set, so a child that resolves back to it counts as a self link.
			verificaAutoLigacaoRec(instanciaPrincipalMetadata.getChildren("instancia"), instanciasPai);

			// Compact output declaring ISO-8859-1, the same encoding used for the service request
			// body.
			Format format = Format.getCompactFormat().setEncoding("ISO-8859-1");
			XMLOutputter metadataOutputter = new XMLOutputter(format);
			
			ZipOutputStream zip = null;
			
			try {
				out = new ByteArrayOutputStream();
				 zip = new ZipOutputStream(out);

				// One finder with a 1000-row page size is reused; only the page number changes per
				// iteration.
				FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
				pagination.setPageSize(TAMANHO_LOTE);
			      FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, "1=1");
			      finder.setOrderBy(orderBy);
			      finder.setMaxResults(-1);
			      finder.setPagination(pagination);
				for (int m = 0; m < qtdIteracoes; m++) {
					pagination.setPage(m);
					// A fresh map per batch limits duplicate suppression to the batch being
					// written.
					instancias = new HashMap<String, HashSet<String>>();
					Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);
					// A page with no rows aborts the export; with zero records the single page 0
					// is empty and this throws.
					if(entitiesVO.isEmpty()) {
						throw new Exception("N\u00e3o \u00e9 possivel publicar Modelo de Cadastro sem filtro definido.");
					}
					
					// Each batch becomes its own zip entry, lote0, lote1 and so on, holding the
					// XML tree for that batch's records.
					ZipEntry templateEntryLote = new ZipEntry("lote" + m);
					zip.putNextEntry(templateEntryLote);
					// The root metadata element is passed both as the parent and for its child
					// list; null attributes leave the top i element without relation info.
					Element batchInstancia = iteraInstanciasRecursivo(instanciaPrincipalMetadata, instanciaPrincipalMetadata.getChildren("instancia"), entitiesVO, null);
					byte[] data = metadataOutputter.outputString(batchInstancia).getBytes();
					InputStream templateStream = new ByteArrayInputStream(data);
					IOUtils.copy(templateStream, zip);
					out.flush();
					zip.closeEntry();
				}

				// Written only after all batches, since the flags are final only once every
				// instance of every batch has been resolved.
				response.setAttribute("pu", todasInstPossuemCampoUn ? "S" : "N");
				response.setAttribute("al", algumaInstPossuiAutoLig ? "S" : "N");
				ZipEntry templateEntry = new ZipEntry("instanciaAlvoMetadata");
				zip.putNextEntry(templateEntry);
				byte[] data = metadataOutputter.outputString(response).getBytes();
				InputStream templateStream = new ByteArrayInputStream(data);
				IOUtils.copy(templateStream, zip);
				out.flush();
				zip.closeEntry();
				
				// Closing the zip writes its central directory into out, which the toByteArray
				// call at the end depends on.
				zip.close();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// couldnt close..
					}
				}
			}
		}else {
			// Turns a list like (KEY1,KEY2) into " KEY1,KEY2 ", used both as the order and, after
			// splitting, as the column names of the filter.
			String orderBy = itemVO.asString("ORDEMPK").replace('(', ' ').replace(')', ' ');
			// Key tuples arrive as ((1,A),(2,B)); reducing the doubled outer parentheses gives
			// (1,A),(2,B).
			String valoresPksString = new String(itemVO.asClob("CADASTROPADRAO")).replace("((", "(").replace("))", ")");
			// The separators between tuples become @, so (1,A)@(2,B) splits into (1,A) and (2,B).
			valoresPksString = valoresPksString.replaceAll("\\),\\(", ")@(");
			String[] valoresPks = valoresPksString.split("@");
			
			String[] ordemPKArray = orderBy.split(",");
			EntityDAO daoInstanciaPai = dwfFacade.getDAOInstance(nomeInstanciaPai);
			Map camposInstanciaPai = daoInstanciaPai.getEntity().getEntityObject(daoInstanciaPai.getEntity().getMainObject()).getFields();
			// Each ordering column must name a field of the parent entity, compared
			// case-insensitively after trimming; otherwise the export stops before any query.
			for (String nomeCampoPk : ordemPKArray) {
				validaNomeCampo(nomeCampoPk, camposInstanciaPai);
			}
			// Here the record count is the number of key tuples given, not a database count.
			int qtdRegistros = valoresPks.length;
			response.setAttribute("nr", Integer.toString(qtdRegistros));

			int TAMANHO_LOTE = 1000;
			// With 2500 tuples: 3 batches of 1000, 1000 and 2500 % 1000 = 500.
			int qtdIteracoes = (qtdRegistros / TAMANHO_LOTE) + 1;
			int qtdUltimoLote = qtdRegistros % TAMANHO_LOTE;

			// Constrói um XML que vai seguir durante toda a montagem do XML.
			Element instanciaElement = new Element("instancia");
			instanciaElement.setAttribute("nome", nomeInstancia);
			Document doc = buscaCamposLigacoes(XMLUtils.elementToString(instanciaElement));
			Element instanciaPrincipalMetadata = (Element) doc.getRootElement().getChild("instancia");
			
			HashSet<String> instanciasPai = new HashSet<String>();
			instanciasPai.add(nomeInstanciaPai);
			
			verificaAutoLigacaoRec(instanciaPrincipalMetadata.getChildren("instancia"), instanciasPai);

			Format format = Format.getCompactFormat().setEncoding("ISO-8859-1");
			XMLOutputter metadataOutputter = new XMLOutputter(format);
			
			ZipOutputStream zip = null;
			
			try {
				out = new ByteArrayOutputStream();
				zip = new ZipOutputStream(out);
				for (int m = 0; m < qtdIteracoes; m++) {
					instancias = new HashMap<String, HashSet<String>>();
					int qtdRegistrosLote = TAMANHO_LOTE;
					// Only the final batch takes the remainder size.
					if (qtdIteracoes == m+1) {
						qtdRegistrosLote = qtdUltimoLote;
					}

					StringBuilder sbWhere = new StringBuilder();
					// One bind value per key column per tuple, stored in the same order as the
					// placeholders; k tracks the position across all tuples of the batch.
					Object[] valoresPKArray = new Object[qtdRegistrosLote * ordemPKArray.length];
					int k = 0;
					for (int i = 0; i < qtdRegistrosLote; i++) {
						// Absolute index of the tuple: batch 1 with i = 3 reads tuple 1003.
						int posicao = (m * TAMANHO_LOTE) + i;
						String valores = valoresPks[posicao].replace("(", "").replace(")", "");
						
						String[] valoresArray = valores.split(",");
						StringBuilder campoValue = new StringBuilder("(");
						// Values pair with key columns by position, and the tuple's own value
						// count sets how many columns go into its condition.
						for (int j = 0; j < valoresArray.length; j++) {
							
							campoValue.append(ordemPKArray[j]);
							campoValue.append(" = ? ");
							Object valor = valoresArray[j];
							
							try {
								// A value that parses as dd/MM/yyyy HH:mm:ss is bound as a
								// timestamp; anything else is bound as its text.
								valor = TimeUtils.toTimestamp(valor.toString(), "dd/MM/yyyy HH:mm:ss");
							} catch (Exception e) {
								// Não é uma data, não faz nada.
							}
							
							if(j<valoresArray.length - 1) {
								campoValue.append(" AND ");
							}
							valoresPKArray[k] = valor;
							k++;
						}
						campoValue.append(")");
						// Two tuples give (KEY1 = ? AND KEY2 = ? ) OR (KEY1 = ? AND KEY2 = ? ).
						sbWhere.append(campoValue);
						if(i<qtdRegistrosLote - 1) {
							sbWhere.append(" OR ");
						}
					}
					
				      // The batch's own OR filter bounds the rows, so this finder sets no page.
				      FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, sbWhere.toString(), valoresPKArray);
				      finder.setOrderBy(orderBy);
				      finder.setMaxResults(-1);
				      Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);
					// If none of the batch's keys match a record, the export fails.
					if(entitiesVO.isEmpty()) {
						throw new Exception("N\u00e3o \u00e9 possivel publicar Modelo de Cadastro sem filtro definido.");
					}
					
					ZipEntry templateEntryLote = new ZipEntry("lote" + m);
					zip.putNextEntry(templateEntryLote);
					Element batchInstancia = iteraInstanciasRecursivo(instanciaPrincipalMetadata, instanciaPrincipalMetadata.getChildren("instancia"), entitiesVO, null);
					byte[] data = metadataOutputter.outputString(batchInstancia).getBytes();
					InputStream templateStream = new ByteArrayInputStream(data);
					IOUtils.copy(templateStream, zip);
					out.flush();
					zip.closeEntry();
				}

				response.setAttribute("pu", todasInstPossuemCampoUn ? "S" : "N");
				response.setAttribute("al", algumaInstPossuiAutoLig ? "S" : "N");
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
					try {
						out.close();
					} catch (Exception e) {
						// couldnt close..
					}
				}
			}
		}
		
		
		// out holds the finished zip here; toByteArray still works after close on a
		// ByteArrayOutputStream.
		return out.toByteArray();
	}
	
	@SuppressWarnings("rawtypes")
	private void validaNomeCampo(String nomeCampo, Map entityFields) throws Exception {
		// Trimmed because the column list was built by replacing parentheses with spaces.
		String nome = nomeCampo.trim();
		for (Object field : entityFields.values()) {
			if (nome.equalsIgnoreCase(((EntityField) field).getName())) {
				return;
			}
		}
		throw new Exception("Campo inv\u00e1lido na ordem da chave: " + nome);
	}

	/**
	 * Depth-first check for an instance whose parent entity repeats one of its ancestors' along
	 * the same path.
	 */
	public void verificaAutoLigacaoRec(List<Element> elemList, HashSet<String> instanciasPai) throws Exception {
		if(elemList.size() == 0)
			return;
		
		for (Element elem : elemList) {
			// Each child gets its own copy of the ancestor set, so sibling branches never see each
			// other's entities.
			HashSet<String> clonePai = new HashSet<String>(instanciasPai);
			
			String nomeInstancia = elem.getAttributeValue("nome"); 
			String nomeInstanciaPaiDD = DataDictionaryUtils.getNomeEntidadePai(nomeInstancia);
			// Example: root A, child B, grandchild resolving to A; the set holds A and B at that
			// point, so the flag is set. Returning here also skips the remaining siblings, as one
			// hit settles the flag.
			if(clonePai.contains(nomeInstanciaPaiDD)) {
				algumaInstPossuiAutoLig = true;
				return;
			}
			clonePai.add(nomeInstanciaPaiDD);
			
			verificaAutoLigacaoRec(elem.getChildren("instancia"), clonePai);
		}
	}

	/**
	 * Builds one i element for an instance and, for a non-leaf, one e element per record with the
	 * nested child instances' results inside it.
	 */
	public Element iteraInstanciasRecursivo(Element instanciaPaiMetadata, List<Element> instanciasFilhasList,
			Collection<DynamicVO> entitiesVO, HashMap<String, String> attributes) throws Exception {

		String nomeInstanciaPai = instanciaPaiMetadata.getAttributeValue("nome");
		String nomeInstanciaPaiDD = DataDictionaryUtils.getNomeEntidadePai(nomeInstanciaPai);
		// A leaf writes its records directly through resolveInstancia with the record collection.
		if (instanciasFilhasList.size() == 0) {
			// Instancia folha
			Element entidadesInstanciaFolha = resolveInstancia(instanciaPaiMetadata, entitiesVO, attributes, nomeInstanciaPaiDD);
			return entidadesInstanciaFolha;
		}

		// A non-leaf first gets a metadata-only i element; its records are resolved here so
		// children can be nested under each one.
		Element returnElem = resolveInstancia(instanciaPaiMetadata, null, attributes, nomeInstanciaPaiDD);

		EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
		// Child instances are found among the parent entity's references, keyed by the child
		// instance name.
		Map entityReferences = dao.getEntity().getEntityReferences();
		for (DynamicVO vo : entitiesVO) {
			Element entityResolvida = resolveEntidade(vo, instanciaPaiMetadata.getChildren("CAMPO"), nomeInstanciaPaiDD, nomeInstanciaPai);
			// Null means the record was already written in this batch, so neither it nor its
			// children are repeated.
			if(entityResolvida == null) {
				continue;
			}
			for (Element instanciaFilhaMetadata : instanciasFilhasList) {
				String nomeInstanciaFilha = instanciaFilhaMetadata.getAttributeValue("nome");

				EntityReference ref = (EntityReference) entityReferences.get(nomeInstanciaFilha);
				// An optional expressao narrows the children; without it the related records come
				// straight from the parent record.
				String where = StringUtils.getEmptyAsNull(instanciaFilhaMetadata.getChildText("expressao"));
				ArrayList<Object> arrayFks = null;

				Collection refMembers = ref.getMembers();

				// The expression is joined with one this.TARGET = ? condition per reference link,
				// each bound to the parent record's local field value, e.g. expressao X with one
				// link gives X AND this.TARGET = ?.
				if (where != null) {
					StringBuffer fksStringBuilder = new StringBuffer();
					arrayFks = new ArrayList<Object>();

					for (Iterator membersIte = refMembers.iterator(); membersIte.hasNext();) {
						ReferenceLink refLink = (ReferenceLink) membersIte.next();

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

				// Relation type 1 not forced to one-to-one is read as one-to-many; type 0 or a
				// forced one-to-one reads a single record; any other type leaves the list empty
				// and the child is skipped.
				if (ref.getRelationType() != 0 && !ref.isForceOneToOneCardinality()) {
					if (ref.getRelationType() == 1) {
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
				} else {
					// Expressao para pegar uma property..
					if (where == null) {
						// Without an expression the related record is a property of the parent
						// record, which may be null.
						DynamicVO filhaVo = (DynamicVO) vo.getProperty(nomeInstanciaFilha);
						if (filhaVo != null) {
							filhasVo.add((DynamicVO) vo.getProperty(nomeInstanciaFilha));
						}
					} else {
						String nomeInstanciaFilhaPai = DataDictionaryUtils.getNomeEntidadePai(nomeInstanciaFilha);
						FinderWrapper finder = new FinderWrapper(nomeInstanciaFilhaPai, where, arrayFks);
						filhasVo = dwfFacade.findByDynamicFinderAsVO(finder);
					}

					attributesInstanciaFilha.put("tl", "ONE_TO_ONE_RELATION");
				}

				// A child with no related records adds no element at all.
				if (filhasVo.isEmpty()) {
					continue;
				}

				// The link columns go on the child element so child and parent can be matched
				// later: <child>_col holds the target columns and <parent>_col the local ones,
				// comma separated.
				StringBuilder localSb = new StringBuilder();
				StringBuilder targetSb = new StringBuilder();

				for (Iterator membersIte = refMembers.iterator(); membersIte.hasNext();) {
					ReferenceLink refLink = (ReferenceLink) membersIte.next();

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

				// Recurses with the child's own child list; resolveInstancia copies the relation
				// attributes onto the child's i element.
				Element filhaResolvida = iteraInstanciasRecursivo(instanciaFilhaMetadata,
						instanciaFilhaMetadata.getChildren("instancia"), filhasVo, attributesInstanciaFilha);

				entityResolvida.addContent(filhaResolvida);
			}
			
			
			returnElem.addContent(entityResolvida);
		}

		return returnElem;
	}

	/**
	 * Monta o elemento XML de uma instancia, com os metadados dos campos,
	 * as properties e, se informadas, as entidades.
	 */
	@SuppressWarnings("rawtypes")
	private Element resolveInstancia(Element instancia, Collection<DynamicVO> entitiesVO, HashMap<String, String> attributes, String nomeInstanciaPaiDD) throws MGEModelException {
		try {
			String nomeInstancia = instancia.getAttributeValue("nome");
			String campoIncremental = instancia.getAttributeValue("campoIncremental");
			List<Element> camposElement = instancia.getChildren("CAMPO");

			List<Element> settedPropertiesElement = instancia.getChildren("property");
			
			List<String> campos = new ArrayList<String>();
			Map<String,String> gruposCamposUnicos = new HashMap<String, String>();
			// A CAMPO of * sets campos to null, meaning all fields; an empty CAMPO list also
			// exports all fields, since an empty list is not used as a filter.
			for (Element campoElement : camposElement) {
				if(campoElement.getText().equals("*")) {
					campos = null;
					break;
				}
				campos.add(campoElement.getText());
			}
			// Maps each listed field to its unico group; fields without the attribute map to null
			// and are later written as N.
			for (Element campoElement : camposElement) {
				String nomeCampo = campoElement.getText();
				
				gruposCamposUnicos.put(nomeCampo, campoElement.getAttributeValue("unico"));
			}

			Element instanciaElem = new Element("i");

			// Relation attributes built by iteraInstanciasRecursivo (tl and the _col lists) are
			// copied onto the element; the root call passes null.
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
			
			// When the data dictionary names a mask parameter for the entity, that parameter's
			// value is exported as m.
			String maskParameter = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);
			if(maskParameter != null) {
				String mask = (String) MGECoreParameter.getParameter(maskParameter, 0);
				instanciaElem.setAttribute("m", mask);
			}

			// Key and field metadata come from the parent entity resolved for the instance.
			EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
			EntityKey pk = dao.getEntity().getEntityKey();

			StringBuilder pkSb = new StringBuilder();
			for (Iterator iter = pk.getMembers().iterator(); iter.hasNext();) {
				EntityKeyMember keyMember = (EntityKeyMember) iter.next();
				pkSb.append(keyMember.getFieldName());
				if (iter.hasNext()) {
					pkSb.append(",");
				}
			}

			instanciaElem.setAttribute("pk", pkSb.toString());

			Map entityFields = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getFields();

			{
				Element fieldsMetadaElement = new Element("f");
				boolean temCampoUnico = false;
				for (Iterator iter = entityFields.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					EntityField entityField = (EntityField) entry.getValue();

					String nomeCampo = entityField.getName();
					int tipoDadosCampo = entityField.getType();

					// Type 3 fields are skipped here and in resolveEntidade, so the declared
					// fields and the record values match.
					if (tipoDadosCampo == 3) {
						continue;
					}

					// Se tiver campos definidos, e esse campo não pertence
					// a lista, continue a iteração.
					if (campos != null && !campos.isEmpty() && !campos.contains(nomeCampo)) {
						continue;
					}

					// $FIXME: Mudar esse método de ignorar os campos
					// AD_
					if ((nomeCampo + "   ").substring(0, 3).equals("AD_")) {
						continue;
					}

					// Field
					Element element2 = new Element(nomeCampo);
					// t is the type name, d the description and u the unique group, N when none is
					// set.
					element2.setAttribute("t", EntityField.TYPE_NAMES[tipoDadosCampo]);
					element2.setAttribute("d", entityField.getDescription());
					String grupoCampoUnico = gruposCamposUnicos.get(nomeCampo) == null ? "N" : gruposCamposUnicos.get(nomeCampo); 
					if(!"N".equals(grupoCampoUnico)) {
						temCampoUnico = true;
					}
					element2.setAttribute("u", grupoCampoUnico);

					fieldsMetadaElement.addContent(element2);
				}
				// One instance without a unique field is enough to make pu N for the whole export.
				if(!temCampoUnico) {
					todasInstPossuemCampoUn = false;
				}
				instanciaElem.addContent(fieldsMetadaElement);
			}
			
			{
				//Elemento com as properties.
				Element propertiesElement = new Element("p");
				
				//Pega a property e o campo com a coluna.
				for(Element property : settedPropertiesElement) {
					// Each property becomes a child named by its propertyName attribute, with its
					// text as value.
					Element propertyElement = new Element(property.getAttributeValue("propertyName"));
					propertyElement.setText(property.getText());;
					propertiesElement.addContent(propertyElement);
				}
				
				instanciaElem.addContent(propertiesElement);
			}
			
			// Only leaf calls pass records here; non-leaf callers pass null and add their own e
			// elements.
			if(entitiesVO != null) {
				for (Iterator iterVo = entitiesVO.iterator(); iterVo.hasNext();) {
					DynamicVO vo = (DynamicVO) iterVo.next();
					
					Element entidadeElement = resolveEntidade(vo, campos, entityFields, nomeInstancia);
					if(entidadeElement != null) {
						instanciaElem.addContent(entidadeElement);
					}
				}
			}
			
			return instanciaElem;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		}
	}
	
	@SuppressWarnings({ "rawtypes" })
	private Element resolveEntidade(DynamicVO vo, List<String> campos, Map entityFields, String nomeInstancia) throws Exception {
		// Keys already written for this instance in the current batch are kept as primary key
		// strings; a repeat returns null so callers skip it.
		HashSet<String> entidadesInstancia = instancias.get(nomeInstancia);
		
		if(entidadesInstancia == null) {
			entidadesInstancia = new HashSet<String>();
			instancias.put(nomeInstancia, entidadesInstancia);
		}
		
		if(entidadesInstancia.contains(vo.getPrimaryKey().toString())) {
			return null;
		}
		
		Element entidadeElement = new Element("e");

		// Applies the same filters as the f metadata element (type 3, listed fields, AD_ prefix)
		// so the values line up with the declared fields.
		for (Iterator iter = entityFields.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			EntityField entityField = (EntityField) entry.getValue();

			String nomeCampo = entityField.getName();
			int tipoDadosCampo = entityField.getType();

			if (tipoDadosCampo == 3) {
				continue;
			}

			if (vo == null) {
				continue;
			}

			// Se tiver campos definidos, e esse campo não pertence a
			// lista, continue a iteração.
			if (campos != null && !campos.isEmpty() && !campos.contains(nomeCampo)) {
				continue;
			}

			// $FIXME: Mudar esse método de ignorar os campos
			// AD_
			if ((nomeCampo + "   ").substring(0, 3).equals("AD_")) {
				continue;
			}

			// The value is turned into text by type code before being wrapped in an element.
			String valorCampoString = getValueAsString(tipoDadosCampo, nomeCampo, vo.getProperty(nomeCampo));

			// Monta o elemento e então adiciona no elemento principal
			Element fieldElement = buildEntityFieldXMLElement(entityField, valorCampoString);
			entidadeElement.addContent(fieldElement);
		}
		
		
		
		// The key is recorded only after the element is built, so a failure while building leaves
		// the record unmarked.
		entidadesInstancia.add(vo.getPrimaryKey().toString());
		return entidadeElement;
	}

	/**
	 * Builds the field list from CAMPO elements the same way resolveInstancia does, for callers
	 * that only hold the metadata element.
	 */
	private Element resolveEntidade(DynamicVO vo, List<Element> camposElement, String nomeInstanciaPaiDD, String nomeInstancia) throws Exception {
		EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPaiDD);
		Map entityFields = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getFields();
		
		List<String> campos = new ArrayList<String>();
		for (Element campoElement : camposElement) {
			if(campoElement.getText().equals("*")) {
				campos = null;
				break;
			}
			campos.add(campoElement.getText());
		}

		return resolveEntidade(vo, campos, entityFields, nomeInstancia);
	}
	
	private Element buildEntityFieldXMLElement(EntityField entityField, String valor) {
				
		Element element = new Element(entityField.getName());

		// Empty values become null, giving an empty element.
		valor = StringUtils.getEmptyAsNull(valor);

		if (valor != null) {
			if ((entityField.getType() == 1) || (entityField.getType() == 4)) {
				StringBuffer buf = new StringBuffer(valor);
				// CRLF is replaced first so it becomes one ${nl} token rather than two; lone LF
				// and CR follow.
				StringUtils.replaceString("\r\n", "${nl}", buf, true);
				StringUtils.replaceString("\n", "${nl}", buf, true);
				StringUtils.replaceString("\r", "${nl}", buf, true);

				// Remaining control characters below 0x20, such as tabs, become spaces.
				for (int i = 0; i < buf.length(); i++) {
					int c = buf.charAt(i);
					if (c < 0x20) {
						buf.setCharAt(i, ' ');
					}
				}

				// Types 1 and 4 go into CDATA so markup characters in their text need no escaping;
				// other values are added as plain text.
				CDATA cdata = new CDATA(buf.toString());
				element.addContent(cdata);
			} else {
				element.addContent(valor);
			}
		}
		
		return element;
	}
	
	private Document buscaCamposLigacoes(String body) throws Exception {
		
		// Posts the request body to the ListaCamposLigacoesService REST path and parses the reply
		// as XML.
		SSConnectionStream conn = new SSConnectionStream("/restxml/services/ListaCamposLigacoesService", 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is encoded as ISO-8859-1, the same encoding the exported XML declares.
		OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");
		wout.write(StringUtils.getNullAsEmpty(body));
		wout.flush();

		conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

		conn.executeMethod();
		byte[] response = conn.getResponseBody();
		// Service errors surface here, before the reply is parsed.
		conn.throwErrosIfAny();
		conn.releaseConnection();
		
		Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
		
		return doc;
	}
	
	/**
	 * Converts a field value to text by type code; null gives an empty string.
	 */
	public static String getValueAsString(int tipo, String nomeCampo, Object value) {
		if (value == null) {
			return "";
		}

		String ret = null;

		switch (tipo) {
		case 0: {
			// Type 0 values are formatted as day/month/year with time to milliseconds.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
			ret = df.format(value);
			break;
		}
		case 2:
			ret = ((BigDecimal) value).toString();
			break;
		case 4:
			// Type 4 values are read as char arrays.
			ret = new String((char[]) value);
			break;
		default:
			// Any other type must already be a String, or the cast fails.
			ret = (String) value;
			break;
		}
		return ret;
	}
	
	private String getNomeTabelaInstancia(String nomeInstancia) throws Exception{
		// Looks up the Instancia record by name and returns its NOMETAB, or null when none
		// matches.
		Collection<DynamicVO> instanciaColVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { nomeInstancia }));
		if(instanciaColVO.iterator().hasNext()) {
			DynamicVO instanciaVO = (DynamicVO) instanciaColVO.iterator().next();
			return instanciaVO.asString("NOMETAB");
		}
		return null;
	}
	
	private BigDecimal getQtdRegistros(JdbcWrapper jdbc, String nomeTabela) throws Exception {
	    try {
	      jdbc.openSession();
	      // The table name is concatenated into the statement, since JDBC cannot bind it as a
	      // parameter.
	      PreparedStatement pstm = jdbc.getPreparedStatement("SELECT COUNT(*) FROM " + nomeTabela);
	      ResultSet rset = pstm.executeQuery();
	      if (rset.next()) {
	        return rset.getBigDecimal(1);
	      }
	      return null;
	    } finally {
	      // The session is closed whether the count succeeds or fails.
	      jdbc.closeSession();
	    }
	}
}
