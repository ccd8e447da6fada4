/*
 * Builds an export of one entity record and the records reachable from it, zipped as XML and
 * stored in the HTTP session under a key taken from the request. The request names an instance and
 * optional primary-key values. If a "<instance>.plain" resource exists beside LoaderPlain, only
 * the relations and fields listed there are followed; otherwise related entities are followed up
 * to QTD_NIVEIS names deep. carregaTabela and percorreVoCollection recurse through the references
 * and fill the shared tabelas map, one Tabela per database table. Each Tabela then writes its
 * records with scalar fields sorted by name, filtered through addCampo.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.exportadorregistros.planos.LoaderPlain;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ExportadorRegistrosSPBean implements SessionBean {
	private SessionContext sessionContext;
	private Map<Integer, String> espacos;
	/**
	 * In depth mode the path list niveis holds at most this many entity names; a call made when it
	 * is full returns at once, so with root A, A->B->C, a further D under C is not loaded.
	 */
	private static final int QTD_NIVEIS = 3;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

	/**
	 * Runs inside a JapeSession that is always closed in the finally block; any exception is
	 * passed to MGEModelException.throwMe.
	 */
	public void exportarRegistroParaXml(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		try {
			
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			I18nManager.getInstance();
			
			Element instanciaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
			String nomeInstancia = XMLUtils.getRequiredAttributeAsString(instanciaElem, "nome");

			@SuppressWarnings("unchecked")
			List<Element> pksElem = (List<Element>)instanciaElem.getChildren("pk");
			
			EntityPrimaryKey entityPK = null;
			// pk elements whose text is null are skipped; if none remain, entityPK stays null and
			// the lookup below receives null.
			if (pksElem != null && !pksElem.isEmpty()) {
				Map<String, String> pkStrValues = new HashMap<String, String>();
				for (Element pkElem : pksElem) {
					String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
					String value = pkElem.getText();
					if (value != null) {
						pkStrValues.put(pkName, value);
					}
				}

				if (!pkStrValues.isEmpty()) {
					EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(nomeInstancia);

					entityPK = entityDAO.buildPrimaryKeyFromPKValues(pkStrValues);
				}
			}

			DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, entityPK);

			String planoExportacao = nomeInstancia + ".plain";

			// A null buffer means the plan resource does not exist, which selects depth mode.
			StringBuffer bufPlanos = carregarPlano(LoaderPlain.class, planoExportacao);

			Element registrosElem = new Element("registros");
			XMLUtils.addAttributeElement(registrosElem, "entidadeExportada", nomeInstancia);

			// A TreeMap makes the tables come out in table-name order.
			Map<String, Tabela> tabelas = new TreeMap<String, Tabela>();
			if (bufPlanos == null) {
				XMLUtils.addAttributeElement(registrosElem, "tipoExportacao", QTD_NIVEIS + " níveis");
				// Depth mode starts with an empty path list, which carregaTabela treats as a
				// stack.
				carregaTabela(null, nomeInstancia, null, tabelas, dwfEntityFacade, vo, false, new ArrayList());
			} else {
				XMLUtils.addAttributeElement(registrosElem, "tipoExportacao", planoExportacao);
				// Lines are split only on "\r\n" sequences.
				String[] planosArray = bufPlanos.toString().split("\r\n");
				Map<String, Collection<String>> instancias = new HashMap<String, Collection<String>>();
				// Each plan line is a dot-separated instance path ending in a field name
				for (int i = 0; i < planosArray.length; i++) {
					String campo = planosArray[i];
					Collection<String> linha = new ArrayList<String>();

					// Each prefix before a dot goes into linha, leaving the final segment in campo
					// as the field name: "A.B.CAMPO" gives linha [A, B] and campo "CAMPO".
					int posPonto = campo.indexOf(".");
					linha = new ArrayList<String>();
					while (posPonto > 0) {
						linha.add(campo.substring(0, posPonto));
						campo = campo.substring(posPonto + 1, campo.length());
						posPonto = campo.indexOf(".");
					}
					
					Collection<String> campos = null;
					int j = linha.toArray().length - 1;
					String key = null;
					// The key is "parent:child" from the last two instance names, for example
					// "A:B", or the name alone for a single instance. This matches the key
					// carregaTabela builds from nomeInstancia and instanciaAnt.
					if (linha.toArray().length >= 2) {
						int k = linha.toArray().length - 2;
						key = linha.toArray()[k] + ":" + linha.toArray()[j];
						campos = (Collection<String>)instancias.get(key);
					} else {
						key = (String)linha.toArray()[j];
						campos = (Collection<String>)instancias.get(key);
					}
					if (campos == null) {
						campos = new ArrayList<String>();
					}
					campos.add(campo);
					instancias.put(key, campos);
				}
				if (instancias.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03700", new Exception("Plano de exporação " + planoExportacao + " está vazio!"));
				}
				
				// Plan mode passes no path list, because the depth limit and cycle checks apply
				// only when exportaPlano is false.
				carregaTabela(instancias, nomeInstancia, null, tabelas, dwfEntityFacade, vo, true, null);
			}

			Iterator iter = tabelas.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				Tabela tabela = (Tabela)entry.getValue();
				registrosElem.addContent(tabela.buildXML());
			}
			
			if (tabelas.size() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03701", new Exception("Não existe registro para exportação!"));
			}
			
			// The zip is stored in the session under this attribute's value, so the client can
			// fetch it with that key.
			String chaveSessaoArquivo = XMLUtils.getRequiredAttributeAsString(instanciaElem, "chaveSessaoArquivo");

			HttpSession session = ctx.getHttpRequest().getSession();

			String nomeArquivo = "exportar_registros.zip";
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The archive holds a single entry, exportar_registros.xml. out.close() must run
			// before bout.toByteArray() so that the zip is complete in the buffer.
			ZipOutputStream out = new ZipOutputStream(bout);
			ZipEntry entry = new ZipEntry("exportar_registros.xml");
			out.putNextEntry(entry);

			Document doc = new Document(registrosElem);
			Format format = Format.getPrettyFormat();
			// The XML is written as ISO-8859-1, the same charset used to read plan files.
			format.setEncoding("ISO-8859-1");
			XMLOutputter outter = new XMLOutputter(format);
			outter.output(doc, out);
			

			out.closeEntry();
			out.close();
			
			SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo, "application/zip", bout.toByteArray());

			session.setAttribute(chaveSessaoArquivo, sessionFile);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the whole resource in 1024-byte chunks and decodes each chunk as ISO-8859-1. That
	 * charset is one byte per character, so a chunk boundary cannot split a character. Returns
	 * null when the resource is missing.
	 */
	private StringBuffer carregarPlano(Class baseClass, String resourcePath) throws Exception {
		StringBuffer bufPlano = new StringBuffer();

		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		if (inStream == null) {
			return null;
		}
		byte[] buf = new byte[1024];

		int readen;
		while ((readen = inStream.read(buf)) > 0) {
			bufPlano.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		return bufPlano;
	}

	/**
	 * Holds the records of one database table, keyed by primary key in insertion order. A record
	 * added again with the same key replaces its VO but keeps its first position.
	 */
	private class Tabela {
		private String nome;
		private String nomeInstancia;
		private Map<EntityPrimaryKey, DynamicVO> registros;
		private Collection<String> campos;
		private Collection<String> camposPK;

		private Tabela(String nome, Collection<String> pkfields, String nomeInstancia) {
			this.nome = nome;
			this.nomeInstancia = nomeInstancia;
			this.registros = new LinkedHashMap<EntityPrimaryKey, DynamicVO>();
			this.camposPK = pkfields;
		}

		private void addRegistro(EntityPrimaryKey pk, DynamicVO vo) {
			this.registros.put(pk, vo);
		}

		/**
		 * Replaces the field list for the whole table, so in plan mode the list passed with the
		 * last record added applies to every record of the table.
		 */
		private void addRegistro(EntityPrimaryKey pk, DynamicVO vo, Collection<String> campos) {
			this.registros.put(pk, vo);
			this.campos = campos;
		}

		/**
		 * Produces one <tabela> element with nome, instancia and qtdRegistros, and one <registro
		 * pk=...> per record. A null field list or one containing "*" exports every property;
		 * otherwise only the listed names are exported. Fields are sorted by name through the
		 * TreeMap.
		 */
		public Element buildXML() throws Exception {
			Element elem = new Element("tabela");
			String tabela = nome;

			elem.setAttribute("nome", tabela);
			elem.setAttribute("instancia", nomeInstancia);
			XMLUtils.setAttibuteValue(elem, "qtdRegistros", registros.size());

			Iterator iter = registros.entrySet().iterator();
			while (iter.hasNext()) {
				Map<String, Object> camposOrdenados = new TreeMap<String, Object>();
				Element registro = new Element("registro");
				Map.Entry entry = (Map.Entry)iter.next();
				EntityPrimaryKey pk = (EntityPrimaryKey)entry.getKey();
				registro.setAttribute("pk", pk.toString());
				DynamicVO vo = (DynamicVO)entry.getValue();
				
				Iterator ite = vo.iterator();
				while (ite.hasNext()) {
					VOProperty property = (VOProperty)ite.next();
					String name = property.getName();
					Object value = vo.getProperty(name);
					if ((campos == null) || (campos.contains("*"))) {
						addCampo(value, name, camposOrdenados);
					} else if (campos.contains(name)) {
						addCampo(value, name, camposOrdenados);
					}
				}
				
				Iterator ite1 = camposOrdenados.entrySet().iterator();
				while (ite1.hasNext()) {
					Map.Entry ent = (Map.Entry)ite1.next();
					String nomeCampo = (String)ent.getKey();
					Object valorCampo = ent.getValue();
					XMLUtils.addContentElement(registro, nomeCampo, valorCampo);
				}

				elem.addContent(registro);
			}

			return elem;
		}
	}

	/**
	 * Nested VOs and collections are dropped, so only scalar values become XML elements. Strings
	 * have special characters removed and accented characters replaced.
	 */
	private void addCampo(Object value, String name, Map<String, Object> camposOrdenados) throws Exception {
		if ((!(value instanceof DynamicVO)) && (!(value instanceof Collection))) {
			if (value instanceof String) {
				camposOrdenados.put(name, StringUtils.replaceAccentuatedChars(StringUtils.removerCaracteresEspeciais(value.toString())));
			} else {
				camposOrdenados.put(name, value);
			}
		}
	}

	/**
	 * Adds vo to the Tabela of its entity's main table, then scans every field's references.
	 * One-to-one references (relation type 0 or forced cardinality) recurse on the single related
	 * VO; all others go through percorreVoCollection. In plan mode a reference is followed only
	 * when its "parent:child" key is in the plan.
	 */
	private void carregaTabela(Map<String, Collection<String>> instanciasPlano, String nomeInstancia,
							   String instanciaAnt, Map<String, Tabela> tabelas, EntityFacade entityFacade, DynamicVO vo,
						   boolean exportaPlano, Collection<String> niveis) throws Exception {
		// Without a plan, only QTD_NIVEIS levels of related entities are exported
		if (!exportaPlano) 
			if (niveis.size() < QTD_NIVEIS) {
				// The caller removes the child name after the recursive call returns, so niveis
				// always holds the current path from the root.
				niveis.add(nomeInstancia);
			} else {
				return;
			}
		
		EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, entityFacade);
		// Tables are keyed by physical table name, so different instances over the same table
		// share one Tabela, which keeps the first instance name it was created with.
		String nomeTabela = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
		String keyTab = nomeTabela;

		EntityKey entityKey = dao.getEntity().getEntityKey();
		Collection<String> pkfields = new ArrayList<String>();
		Iterator ite = entityKey.getMembers().iterator();
		while (ite.hasNext()) {
			EntityKeyMember keyMember = (EntityKeyMember)ite.next();
			pkfields.add(keyMember.getFieldName());
		}
		Tabela tabela = (Tabela)tabelas.get(keyTab);
		if (tabela == null) {
			tabela = new Tabela(keyTab, pkfields, nomeInstancia);
			tabelas.put(keyTab, tabela);
		}

		EntityPrimaryKey pk = dao.getPrimaryKeyFromValueObject(vo);

		String key = null;
		// Builds the same key the plan parser used, so the record gets the field list written for
		// this parent-to-child step.
		if (exportaPlano) {
			key = nomeInstancia;
			if (instanciaAnt != null) {
				key = instanciaAnt + ":" + nomeInstancia;
			}
			tabela.addRegistro(pk, vo, instanciasPlano.get(key));
		} else {
			tabela.addRegistro(pk, vo);
		}

		Map campos = dao.getSQLProvider().getAllFieldsByName();
		for (EntityPropertyDescriptor epd : (Collection<EntityPropertyDescriptor>)campos.values()) {
			Collection<EntityReference> ligacoes = epd.getReferences();
			if (!ligacoes.isEmpty()) {
				for (EntityReference ligacao : ligacoes) {
					String entidadeFilha = ligacao.getName();
					if (entidadeFilha == null) {
						entidadeFilha = ligacao.getTargetEntity();
					}
					// Skips any entity already on the current path, which stops cycles such as
					// A->B->A in depth mode.
					if (!exportaPlano) {
						if (niveis.contains(entidadeFilha)) 
							continue;
					}
					if ((ligacao.getRelationType() == 0) || (ligacao.isForceOneToOneCardinality())) {
						DynamicVO voFilha = vo.asDymamicVO(entidadeFilha);
						if (voFilha != null) {
							if (exportaPlano) { 
								if (instanciasPlano.containsKey(nomeInstancia + ":" + entidadeFilha))
									carregaTabela(instanciasPlano, entidadeFilha, nomeInstancia, tabelas,
												  entityFacade, voFilha, exportaPlano, niveis);
							} else {
								carregaTabela(instanciasPlano, entidadeFilha, nomeInstancia, tabelas,
											  entityFacade, voFilha, exportaPlano, niveis);
								// Pops the child so that sibling references start from the same
								// depth.
								niveis.remove(entidadeFilha);
							}
						}
					} else if (exportaPlano) {
						if (instanciasPlano.containsKey(nomeInstancia + ":" + entidadeFilha)) 
							percorreVoCollection(instanciasPlano, nomeInstancia, null, tabelas,
												 entityFacade, vo, exportaPlano, niveis, entidadeFilha);
					} else {
						percorreVoCollection(instanciasPlano, nomeInstancia, null, tabelas, entityFacade, vo,
											 exportaPlano, niveis, entidadeFilha);
					}
				}
			}
		}
	}

	/**
	 * Loads each element of the collection reference entidadeFilha through carregaTabela. In depth
	 * mode it pops the child name after each element so every element starts at the same depth.
	 */
	private void percorreVoCollection(Map<String, Collection<String>> instanciasPlano, String nomeInstancia,
				String instanciaAnt, Map<String, Tabela> tabelas, EntityFacade entityFacade,
				DynamicVO vo, boolean exportaPlano, Collection<String> niveis, String entidadeFilha) throws Exception {
		Collection<DynamicVO> voCollection = vo.asCollection(entidadeFilha);
		for (DynamicVO voFilho : voCollection) {
			carregaTabela(instanciasPlano, entidadeFilha, instanciaAnt, tabelas, entityFacade, voFilho,
						  exportaPlano, niveis);
			if (!exportaPlano) {
				niveis.remove(entidadeFilha);
			}
		}
	}
}
