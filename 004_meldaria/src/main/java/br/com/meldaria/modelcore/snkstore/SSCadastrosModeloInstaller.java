/*
 * Installs a zipped template of registry records. One zip entry, instanciaAlvoMetadata, holds a
 * root element whose attributes give the record count (nr) and two S flags (pu, al); every other
 * entry is an XML instance tree that is parsed and persisted inside its own JapeSession
 * transaction. Each entry becomes an Instancia whose InstanciaMetadata, cached per instance name,
 * describes fields, key order, unique-field groups and numbering; each Entidade persists its
 * one-to-one targets first, then its own row, then its one-to-many children, carrying key values
 * along Ligacao field pairs. Persisted entities are remembered in entidadesInstaladas by parent
 * dictionary name and exported key, so repeated records update or reuse earlier rows instead of
 * inserting again.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SSCadastrosModeloInstaller extends SSTemplateInstaller {
	private long tempoQuerys = 0;
	/**
	 * Millisecond totals summed around the insert and update calls in Entidade.persisteCampos;
	 * install prints them divided by 1000, so values under a second show as 0s.
	 */
	private long tempoInserts = 0;
	private long tempoUpdates = 0;
	/**
	 * Set from the pu attribute of the target metadata. When true and algumaInstPossuiAutoLig is
	 * false, install replaces the installed-entity map and the cached unique statements with empty
	 * ones before every template entry, so the map only holds one entry's entities and matches
	 * across entries go through the database query alone.
	 */
	boolean todasInstPossuemCampoUn ;
	/**
	 * Set from the al attribute. When true, persisteCampos loads the PersistentLocalEntity of
	 * every found or inserted row, which is what lets a later record with the same exported key
	 * update it; it also stops the per-entry cache reset in install.
	 */
	boolean algumaInstPossuiAutoLig;
	private EntityFacade dwfFacade;
	/**
	 * Parent dictionary entity name mapped to a map from exported key text (values joined with |)
	 * to the Entidade persisted for it; one-to-one links and repeated records resolve against it.
	 */
	private Map<String, Map> entidadesInstaladas;
	/**
	 * Nested instances with no e children are built once per name and shared, so every entity
	 * linking to that name reuses the same Instancia object.
	 */
	private Map<String, Instancia> instanciasSemEntidades;
	/**
	 * Per parent entity name, one default value object reused for each insert after clean(), and
	 * (next field) one EntityInstance reused by insertEntity, so neither is rebuilt per row.
	 */
	private HashMap<String, DynamicVO> defaultVOs;
	private HashMap<String, EntityInstance> defaultBMPs;
	/**
	 * Metadata cache per instance name: the first element seen for a name fixes its fields, key,
	 * unique groups and numbering for the rest of the install.
	 */
	private Map<String, InstanciaMetadata> instanciasMetadata;
	/**
	 * Prepared unique-field lookup per parent entity name, generated once from whereCamposUnicos
	 * and reused with new bound values for each row.
	 */
	private Map<String, PreparedStatement> camposUnicosStatement;
	// Instâncias cujos eventos de inserção são ignorados
	private static final String INSTANCIAS_SEM_LISTENERS = "Bairro-CEP-Cidade-Endereco-UnidadeFederativa-Pais";

	/**
	 * Keeps its own reference to the facade for the inner classes, starts every cache empty and
	 * both flags false; install sets the flags from the template before any record is read.
	 */
	public SSCadastrosModeloInstaller(EntityFacade dwfFacade,
			BigDecimal codUsu, String chaveMeldariaStore,
			String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore,
				nomeItem, codHis);
		this.dwfFacade = dwfFacade;
		this.entidadesInstaladas = new HashMap<String, Map>();
		this.instanciasSemEntidades = new HashMap<String, Instancia>();
		this.instanciasMetadata = new HashMap<String, InstanciaMetadata>();
		this.camposUnicosStatement = new HashMap<String, PreparedStatement>();
		this.defaultVOs = new HashMap<String, DynamicVO>();
		this.defaultBMPs = new HashMap<String, EntityInstance>();
		this.todasInstPossuemCampoUn = false;
		this.algumaInstPossuiAutoLig = false;
	}

	/**
	 * Reads the zip twice: the first pass only extracts instanciaAlvoMetadata, the second persists
	 * every other entry in archive order, each in its own execWithTX block. Any failure in the
	 * second pass is wrapped in an MGEModelException (CORE_E01353) with the original as cause;
	 * success returns 0 and prints a timing report.
	 */
	@Override
	public int install(byte[] templateContent) throws Exception {
		// Gravar na memoria o template
		ByteArrayInputStream bais = new ByteArrayInputStream(templateContent);
		// A ZipInputStream cannot rewind, so this first pass exists to find the metadata entry
		// wherever it sits in the archive before any record entry is handled.
		ZipInputStream zip = new ZipInputStream(bais);
		ZipEntry zipEntry = null;
		Element instanciaAlvoElem = null;
		// Ler a instancia do zip para verificar o numero de registros de dados.
		while ((zipEntry = zip.getNextEntry()) != null) {
			if (zipEntry.getName().equals("instanciaAlvoMetadata")) {
				long size = zipEntry.getSize();
				// getSize returns -1 when the size is unknown; sizes above Integer.MAX_VALUE are
				// rejected because the buffer capacity below is an int.
				if (size > 0x7fffffffL) {
					throw (IOException) SKError.registry(TSLevel.ERROR,
							"CORE_E01352", new IOException("File too large: "
									+ zipEntry.getName()));
				}
				// Unknown size falls back to an 8192-byte starting capacity; the buffer grows as
				// needed, so this only affects the initial allocation.
				int reserved = size == -1L ? 8192 : (int) size;
				ByteArrayOutputStream baos = new ByteArrayOutputStream(reserved);
				// IOUtils.copy stops at the end of the current entry because ZipInputStream
				// reports end of stream at each entry boundary.
				IOUtils.copy(zip, baos);
				zip.closeEntry();
				// ISO-8859-1 maps each byte to one char, and parsing from a StringReader ignores
				// any encoding named in the XML prolog, so text is always read under this charset.
				String instanciaAlvoMetadata = new String(
						baos.toByteArray(), "ISO-8859-1");
				baos.close();
				// criaSAXBuilder disables external entities, so the parse reads nothing outside
				// this string.
				Document instanciaAlvoAsXml = criaSAXBuilder()
						.build(new StringReader(instanciaAlvoMetadata));
				instanciaAlvoElem = instanciaAlvoAsXml.getRootElement();
			}
		}

		// The first stream is exhausted; a fresh stream over the same byte array restarts at the
		// first entry.
		zip.close();
		bais.close();
		zip = null;
		bais = null;

		bais = new ByteArrayInputStream(templateContent);
		zip = new ZipInputStream(bais);
		// The template must contain instanciaAlvoMetadata; without it instanciaAlvoElem is still
		// null and this call throws NullPointerException before any record is installed.
		String numRegistros = instanciaAlvoElem.getAttributeValue("nr");
		// Only the exact value S sets either flag; a missing attribute leaves it false.
		todasInstPossuemCampoUn = "S".equals(instanciaAlvoElem.getAttributeValue("pu"));
		algumaInstPossuiAutoLig = "S".equals(instanciaAlvoElem.getAttributeValue("al"));
		// Counts record entries whose transaction completed; it is used only in the error message.
		int k = 0;

		long antesInstalacao = new Date().getTime();
		try {
			// Ler o template localizado dentro do array de byte, separando
			// as instâncias e persistindo-as
			while ((zipEntry = zip.getNextEntry()) != null) {
				if (zipEntry.getName().equals("instanciaAlvoMetadata") == false) {
					// In this mode each entry starts with empty entity and statement caches, so a
					// record can match a row from an earlier entry only through the unique-field
					// query.
					if (todasInstPossuemCampoUn && !algumaInstPossuiAutoLig){
						entidadesInstaladas = new HashMap<String, Map>();
						camposUnicosStatement = new HashMap<String, PreparedStatement>();
					}
					long size = zipEntry.getSize();
					if (size > 0x7fffffffL) {
						throw (IOException) SKError.registry(TSLevel.ERROR,
								"CORE_E01352", new IOException(
										"File too large: " + zipEntry.getName()));
					}
					int reserved = size == -1L ? 8192 : (int) size;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(
							reserved);
					IOUtils.copy(zip, baos);
					zip.closeEntry();
					String strInstanciaElem = new String(
							baos.toByteArray(), "ISO-8859-1");
					baos.close();
					baos = null;
					Document docInstanciaElem = criaSAXBuilder()
							.build(new StringReader(strInstanciaElem));
					final Element instanciaElem = docInstanciaElem
							.getRootElement();
					// Building Instancia and persisting it both run inside the transaction,
					// because building InstanciaMetadata can query the facade and rewrite a system
					// parameter.
					JapeSession.SessionHandle sessionHandle = null;
					try {
						sessionHandle = JapeSession.open();
						sessionHandle.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								Instancia instancia = new Instancia(instanciaElem);
								instancia.persiste();
							}
						});
					} finally {
						// Runs in finally so the session is released even when the transaction
						// block throws.
						JapeSession.close(sessionHandle);
					}
					k++;
				}
			}
		} catch (Exception e) {
			k = k * 1000;
			MGEModelException ex = (MGEModelException) SKError
					.registry(TSLevel.ERROR, "CORE_E01353",
							new MGEModelException("Foram instalados " + k
									+ " registros de um total de " + numRegistros
									+ ". Erro: " + e.getMessage()));
			// The original exception becomes the cause, so its stack trace survives the wrap.
			ex.initCause(e);
			throw ex;
		}

		long depoisInstalacao = new Date().getTime();
		// Measures only the second pass; the metadata scan is not included.
		long tempoInstalacao = depoisInstalacao - antesInstalacao;

		zip.close();
		bais.close();
		zip = null;
		bais = null;

		// The report goes to standard output and gives numRegistros as read from the template, not
		// a count taken during the install.
		System.out.println("---Relatório Instalação Engine---");
		System.out.println("N\u00b0 de Registros Instalados: " + numRegistros);
		System.out.println("Tempo total instalaçao: " + tempoInstalacao / 1000
				+ "s");
		System.out.println("Tempo em Querys: " + (tempoQuerys / 1000) + "s");
		System.out.println("Tempo em Inserts: " + (tempoInserts / 1000) + "s");
		System.out.println("Tempo em Updates: " + (tempoUpdates / 1000) + "s");

		return 0;
	}

	/**
	 * Field description read from one child of the f element: the element name is the field name,
	 * t gives the type (Number and Timestamp are converted elsewhere, any other type is treated as
	 * text) and u names the unique group, where N or no attribute means not unique.
	 */
	private class CampoMetadata {

		private String nomeCampo;
		private InstanciaMetadata instanciaMetadata;
		private String tipo;
		private String unico;

		public CampoMetadata(Element fieldMetadata, InstanciaMetadata instancia) {
			this.instanciaMetadata = instancia;
			this.nomeCampo = fieldMetadata.getName();
			this.tipo = fieldMetadata.getAttributeValue("t");
			this.unico = fieldMetadata.getAttributeValue("u");
		}

		public String getNomeCampo() {
			return nomeCampo;
		}

		public InstanciaMetadata getInstanciaMetadata() {
			return instanciaMetadata;
		}

		public String getTipo() {
			return tipo;
		}

		public String getUnico() {
			return unico;
		}

		/**
		 * Equal when both belong to equal instance metadata and share the field name;
		 * camposPKMetadata.contains in persisteCampos depends on this to tell key fields from the
		 * rest.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;
			CampoMetadata comparado = (CampoMetadata) obj;
			if ((comparado.getInstanciaMetadata() == null)
					|| (comparado.getNomeCampo() == null)) {
				return false;
			}
			return comparado.getInstanciaMetadata().equals(instanciaMetadata)
					&& comparado.getNomeCampo().equals(nomeCampo);
		}
	}

	/**
	 * One field value of one entity. conteudo is mutable because key values are rewritten after
	 * insert, after a unique match and when copied across links; the entity argument is not kept.
	 */
	private class Campo {
		private CampoMetadata campoMetadata;
		private String conteudo;

		public Campo(CampoMetadata campoMetadata, String conteudo,
				Entidade entidade) {
			this.campoMetadata = campoMetadata;
			this.conteudo = conteudo;
		}

		public CampoMetadata getCampoMetadata() {
			return campoMetadata;
		}

		public String getConteudo() {
			return conteudo;
		}

		public void setConteudo(String conteudo) {
			this.conteudo = conteudo;
		}

		/**
		 * Equal when metadata and text both match; when the other's text is null, the result
		 * depends only on whether this text is null too, and metadata is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;
			Campo comparado = (Campo) obj;
			if (comparado.getCampoMetadata() == null) {
				return false;
			} else if (comparado.getConteudo() == null) {
				if (conteudo == null) {
					return true;
				} else {
					return false;
				}
			}
			return comparado.getCampoMetadata().equals(campoMetadata)
					&& comparado.getConteudo().equals(conteudo);
		}
	}

	private class Instancia {
		private InstanciaMetadata instanciaMetadata;
		private List<Entidade> entidades;

		// -----------------------------------------------------------------------------------
		// Construtor
		// -----------------------------------------------------------------------------------
		public Instancia(Element instanciaElement) throws Exception {
			// The n attribute is the instance name and the key of the instanciasMetadata cache.
			String nome = instanciaElement.getAttributeValue("n");
			instanciaMetadata = instanciasMetadata.get(nome);

			if (instanciaMetadata == null) {
				JapeSession jsession = JapeSession.getCurrentSession();
				// Insertion events are ignored for this name when the session property
				// SS_IGNORE_INSERTION is true or the name occurs in INSTANCIAS_SEM_LISTENERS;
				// indexOf tests containment, so any substring of that text also matches. This
				// check runs only when the metadata is first built for the name.
				if ("true".equals(JapeSession
						.getProperty("SS_IGNORE_INSERTION"))
						|| (INSTANCIAS_SEM_LISTENERS.indexOf(nome) > -1)) {
					jsession.ignoreInsertionEntityEvents(nome);
				}
				instanciaMetadata = new InstanciaMetadata(instanciaElement);
				instanciasMetadata.put(nome, instanciaMetadata);
			}
			entidades = new ArrayList<Entidade>();
			List<Element> entidadesElemetList = instanciaElement
					.getChildren("e");
			for (Element entidadeElement : entidadesElemetList) {
				// Instances whose dictionary entity has a mask parameter get EntidadeHierarquica,
				// which renumbers tree codes instead of matching unique fields.
				entidades
						.add(instanciaMetadata.hierarquico ? new EntidadeHierarquica(
								entidadeElement, this) : new Entidade(
								entidadeElement, this));
			}
		}

		/**
		 * Persists the entities in document order and returns them; a one-to-one caller uses only
		 * the first of the list.
		 */
		public List<Entidade> persiste() throws Exception {
			List<Entidade> entidades = new ArrayList<Entidade>();
			for (Entidade entidade : this.entidades) {
				entidades.add(entidade.persiste());
			}
			return entidades;
		}

		// -----------------------------------------------------------------------------------
		// Getters and Setters
		// -----------------------------------------------------------------------------------
		public List<Entidade> getEntidades() {
			return entidades;
		}
	}

	/**
	 * Built once per instance name from its first element: field metadata, key order, unique
	 * groups, the numbering field and, for hierarchical entities, the mask and the last codes used
	 * while renumbering.
	 */
	private class InstanciaMetadata {
		private String nomeInstancia;
		private String nomeInstanciaPaiDD;
		private Map<String, CampoMetadata> camposMetadata;
		private List<CampoMetadata> camposPKMetadata;
		private Map<String, List<CampoMetadata>> gruposCamposUnicosMetadata;

		private CampoMetadata campoIncrementalMetadata;
		/**
		 * Last number handed out: for hierarchical instances the highest existing grade-1 code,
		 * for manual numbering the current column maximum.
		 */
		private BigDecimal ultimoNum;
		private String mascaraOrig;
		private String mascaraDest;
		private Boolean hierarquico;
		private Boolean numeracaoManual = false;
		/**
		 * Hierarchical only: maps exported codes to codes assigned in this install, both a
		 * record's own old code and, for a parent's old code, the last code given beneath it.
		 */
		private Map<BigDecimal, BigDecimal> ultimosNumMap;
		private String nomeTabela;
		private CampoMetadata campoPaiMetadata;
		/**
		 * Mask parsed by BuilderHierarqUtil.buildMascara from mascaraDest and passed to
		 * buildCodigo for each new code.
		 */
		private int[] mask;
		/**
		 * OR of one parenthesised AND group per unique group, built at the end of the constructor;
		 * null when no field is unique.
		 */
		private String whereCamposUnicos;

		
		// -----------------------------------------------------------------------------------
		// Construtor
		// -----------------------------------------------------------------------------------
		private InstanciaMetadata(Element instanciaElement) throws Exception {
			// Info instancia
			nomeInstancia = instanciaElement.getAttributeValue("n").trim();
			// Parent dictionary entity name; caches, unique lookups and plain inserts all use this
			// name rather than the instance name.
			nomeInstanciaPaiDD = DataDictionaryUtils
					.getNomeEntidadePai(nomeInstancia);

			// Info Campos
			Element fieldsMetadata = instanciaElement.getChild("f");
			// Every child of f becomes a field; the f element must exist or this throws
			// NullPointerException.
			List<Element> fieldsMetadataList = fieldsMetadata.getChildren();
			this.camposMetadata = new HashMap<String, CampoMetadata>();
			this.gruposCamposUnicosMetadata = new HashMap<String, List<CampoMetadata>>();
			for (Element fieldMetadata : fieldsMetadataList) {
				CampoMetadata campoMetadata = new CampoMetadata(fieldMetadata,
						this);
				this.camposMetadata
						.put(fieldMetadata.getName(), campoMetadata);

				// Info campo unicos
				String grupoUnicidade = (campoMetadata.getUnico() == null) ? "N"
						: campoMetadata.getUnico();
				// campos unicos
				if (!"N".equals(grupoUnicidade)) {
					// Fields sharing a u value form one group in order of appearance; later every
					// field of a group must match together, and any one matching group is enough.
					List<CampoMetadata> camposUnicosDoGrupo = this.gruposCamposUnicosMetadata
							.get(grupoUnicidade);
					if (camposUnicosDoGrupo == null) {
						camposUnicosDoGrupo = new ArrayList<CampoMetadata>();
						this.gruposCamposUnicosMetadata.put(grupoUnicidade,
								camposUnicosDoGrupo);
					}
					camposUnicosDoGrupo.add(campoMetadata);
				}
			}

			// Info Especifica da Instancia
			// Propriedades
			Element propertiesElement = instanciaElement.getChild("p");
			if (propertiesElement != null) {
				List<Element> propertyList = propertiesElement.getChildren();
				for (Element propertyElement : propertyList) {
					// Each child of p is stored as a JapeSession property, name to text, so it is
					// visible to instances whose metadata is built afterwards, for example the
					// SS_IGNORE_INSERTION check.
					JapeSession.putProperty(propertyElement.getName(),
							propertyElement.getText());
				}
			}
			// Info Especifica da Instancia
			// Campos de PK
			String ordemPK = instanciaElement.getAttributeValue("pk");
			// Without pk, the key order comes from the attribute named after the instance plus
			// _col; with both absent, split throws NullPointerException.
			if (ordemPK == null) {
				ordemPK = instanciaElement
						.getAttributeValue(nomeInstancia + "_col");
			}
			// Key fields are comma separated, e.g. A,B; a name not declared under f adds null to
			// camposPKMetadata.
			List<String> ordemPKList = Arrays.asList(ordemPK.split(","));
			camposPKMetadata = new ArrayList<CampoMetadata>();
			for (String campoMetadataPK : ordemPKList) {
				camposPKMetadata.add(camposMetadata.get(campoMetadataPK));
			}

			// Campo Incremental
			String campoIncremental = instanciaElement.getAttributeValue("ci");
			// ci selects the incremental field only when it names a declared field; otherwise it
			// stays unset here.
			if ((campoIncremental != null)
					&& (camposMetadata.containsKey(campoIncremental))) {
				campoIncrementalMetadata = camposMetadata.get(campoIncremental);
			}

			// Busca da máscara
			mascaraOrig = instanciaElement.getAttributeValue("m");

			// Buscar nome tabela instancia
			Collection<DynamicVO> instanciaColVO = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Instancia",
							"this.NOMEINSTANCIA = ?", new Object[] { nomeInstancia }));
			// nomeTabela stays null when no Instancia row carries this name.
			if (instanciaColVO.iterator().hasNext()) {
				DynamicVO instanciaVO = instanciaColVO.iterator().next();
				nomeTabela = instanciaVO.asString("NOMETAB");
			}

			// Entidade hierárquica
			String mascaraDestParam = DataDictionaryUtils
					.getMaskParameterByEntity(nomeInstancia);
			// An entity is hierarchical exactly when the data dictionary returns a mask parameter
			// for it.
			hierarquico = false;
			if (mascaraDestParam != null) {
				hierarquico = true;

				// Busca da máscara
				mascaraDest = (String) MGECoreParameter.getParameter(
						mascaraDestParam, 0);
				ultimosNumMap = new HashMap<BigDecimal, BigDecimal>();

				// Hierarchical instances need their table; an unknown instance stops the entry
				// with CORE_E01354.
				if (nomeTabela == null) {
					throw (MGEModelException) SKError.registry(
							TSLevel.ERROR,
							"CORE_E01354",
							new MGEModelException("A Instância ("
									+ nomeInstancia + ") não existe no sistema."));
				}
				DynamicVO instanciaVO = instanciaColVO.iterator().next();
				nomeTabela = instanciaVO.asString("NOMETAB");

				// Campo de referência ao registro pai
				campoPaiMetadata = camposMetadata
						.get(getNomeCampoPai(nomeTabela, dwfFacade.getJdbcWrapper()));

				StringBuilder whereMaxHieSB = new StringBuilder();
				// Without ci, the first Number field of the key becomes the incremental field; if
				// none exists, getNomeCampo below throws NullPointerException.
				if (campoIncrementalMetadata == null) {
					for (CampoMetadata campoMetadata : camposPKMetadata) {
						if ("Number".equals(campoMetadata.getTipo())) {
							campoIncrementalMetadata = campoMetadata;
							break;
						}
					}
				}
				String nomeCampoAutoInc = campoIncrementalMetadata
						.getNomeCampo();
				// Builds a finder for the row holding the highest code among grade-1 rows, e.g.
				// this.COD = (SELECT MAX(REF.COD) FROM TAB REF WHERE REF.GRAU = 1).
				whereMaxHieSB.append("this." + nomeCampoAutoInc
						+ " = (SELECT MAX(REF." + nomeCampoAutoInc + ") ");
				whereMaxHieSB.append("\t\t\t\t FROM  " + nomeTabela
						+ " REF ");
				whereMaxHieSB.append("\t\t\t\t WHERE REF.GRAU = 1 )");
				FinderWrapper finder = new FinderWrapper(nomeInstanciaPaiDD, whereMaxHieSB.toString()); 
				Collection<DynamicVO> entidadeHieMaxColVO = dwfFacade.findByDynamicFinderAsVO(finder);
				// With grade-1 rows present, new grade-1 codes continue after the highest one;
				// otherwise numbering starts from zero.
				if(entidadeHieMaxColVO.size() > 0){
					ultimoNum = ((DynamicVO)entidadeHieMaxColVO.iterator().next()).asBigDecimal(nomeCampoAutoInc);
				}else {
					// With no grade-1 rows and masks that differ, the destination parameter's
					// TEXTO is set to the template mask, and that mask is used from here on to
					// build codes.
					if (!SSInstallerExporterHelper.comparaMascaras(mascaraOrig, mascaraDest)) {
						PersistentLocalEntity mascEntity = dwfFacade
								.findEntityByPrimaryKey("ParametroSistema",
										new Object[] { mascaraDestParam,
												new BigDecimal(0) });

						DynamicVO mascVO = (DynamicVO) mascEntity.getValueObject();
						mascVO.setProperty("TEXTO", mascaraOrig);
						mascEntity.setValueObject((EntityVO) mascVO);
						mascaraDest = mascaraOrig;
					} 
					ultimoNum = BigDecimal.ZERO;
				}
				mask = BuilderHierarqUtil.buildMascara(mascaraDest);
			}  else {
				// Non-hierarchical: looks up the dictionary numbering field of the instance's
				// table when its numbering type is not M. No row means manual numbering, with the
				// next numbers counted on from the column maximum.
				FinderWrapper finder = new FinderWrapper("Campo", "this.NUCAMPO = (SELECT NUCAMPONUMERACAO FROM TDDTAB WHERE TIPONUMERACAO <> 'M' AND NOMETAB = (SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?))", new Object[] { nomeInstancia });
				Collection<DynamicVO> campoNumeracaoCol = dwfFacade.findByDynamicFinderAsVO(finder);
				if (campoNumeracaoCol.isEmpty()){
					numeracaoManual = true;
					// getUltimoNumero needs an incremental field from ci; without one it returns
					// null and ultimoNum stays null.
					ultimoNum = getUltimoNumero(dwfFacade.getJdbcWrapper());
				} else {
					DynamicVO campoNumeracaoVO = campoNumeracaoCol.iterator().next();
					String nomeCampoNumeracao = campoNumeracaoVO.asString("NOMECAMPO");
					// Automatic numbering: the dictionary's numbering field becomes the
					// incremental field, and persisteCampos leaves it unset in the inserted value
					// object.
					campoIncrementalMetadata = camposMetadata.get(nomeCampoNumeracao);
				}
			}

			// Example: group 1 with NOME (text) and group 2 with COD (Number) give (
			// Trim(ignoreCase(this.NOME)) = Trim(ignoreCase(?)) ) OR ( this.COD = ? ).
			// persisteCampos collects values by walking this same map, so parameters line up with
			// the placeholders.
			StringBuffer whereCamposUnicos = new StringBuffer();
			Iterator iteradorGruposUnicos = gruposCamposUnicosMetadata
					.entrySet().iterator();
			while (iteradorGruposUnicos.hasNext()) {
				Map.Entry entry = (Map.Entry) iteradorGruposUnicos.next();
				String grupoUnicidade = (String) entry.getKey();
				List<CampoMetadata> camposUnicosDoGrupo = (List<CampoMetadata>) entry
						.getValue();
				whereCamposUnicos.append(" ( ");
				Iterator<CampoMetadata> camposUnicosMetadataIter = camposUnicosDoGrupo
						.iterator();
				while (camposUnicosMetadataIter.hasNext()) {
					CampoMetadata campoUnicoMetadata = camposUnicosMetadataIter
							.next();
					String nomeCampo = campoUnicoMetadata.getNomeCampo();
					String tipo = campoUnicoMetadata.getTipo();
					// Number and Timestamp compare directly; every other type compares trimmed and
					// case-insensitive.
					boolean eeString = ("Number".equals(tipo) || "Timestamp"
							.equals(tipo)) ? false : true;
					if (eeString) {
						whereCamposUnicos.append("Trim(ignoreCase(this.").append(
								nomeCampo).append("))");
						whereCamposUnicos.append(" = ").append(
								"Trim(ignoreCase(?)) ");
					} else {
						whereCamposUnicos.append("this.").append(nomeCampo)
								.append(" = ").append("? ");
					}
					if (camposUnicosMetadataIter.hasNext()) {
						whereCamposUnicos.append(" AND ");
					}
				}
				whereCamposUnicos.append(" ) ");
				if (iteradorGruposUnicos.hasNext()) {
					whereCamposUnicos.append(" OR ");
				}
			}
			// An instance without unique fields stores null; persisteCampos never reads it then,
			// because entidadeHasCamposUnicos stays false.
			this.whereCamposUnicos = whereCamposUnicos.toString().isEmpty() ? null
					: whereCamposUnicos.toString();
		}

		/**
		 * Returns null with no incremental field, the stored ultimoNum when already set, otherwise
		 * the column's MAX, which JDBC gives as null on an empty table since MAX still returns one
		 * row. The JDBC session is closed in finally on every path.
		 */
		private BigDecimal getUltimoNumero(JdbcWrapper jdbc) throws Exception {
			try {
				jdbc.openSession();

				if(campoIncrementalMetadata == null){
					return null;
				}
				
				String nomeCampoIncremental = campoIncrementalMetadata.getNomeCampo();
				PreparedStatement pstm = jdbc.getPreparedStatement("SELECT MAX(" + nomeCampoIncremental + ") FROM " + nomeTabela);
				if(ultimoNum == null){
					ResultSet rset = pstm.executeQuery();
					if(rset.next()){
						return rset.getBigDecimal(1);
					}
					return BigDecimal.ZERO;
				}
				return ultimoNum;
			} finally {
				jdbc.closeSession();
			}
		}

		private String getNomeCampoPai(String tabela, JdbcWrapper jdbc)
				throws Exception {
			try {
				jdbc.openSession();
				// Table names are compared upper-cased on both sides; no field ending in PAI
				// raises CORE_E01355.
				PreparedStatement pstm = jdbc
						.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) LIKE '%PAI'");
				pstm.setString(1, tabela.toUpperCase());
				ResultSet rset = pstm.executeQuery();
				if (rset.next()) {
					return rset.getString(1);
				}
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E01355",
								new Exception(
										"Erro interno: Não foi encontrado campo de referência ao registro pai para a tabela '"
												+ tabela + "'."));
			} finally {
				jdbc.closeSession();
			}
		}

		public Boolean isNumeracaoManual() {
			return numeracaoManual;
		}
		
		// -----------------------------------------------------------------------------------
		// Getters and Setters
		// -----------------------------------------------------------------------------------
		public String getNomeInstancia() {
			return nomeInstancia;
		}

		public Map<String, CampoMetadata> getCamposMetadata() {
			return camposMetadata;
		}

		public CampoMetadata getCampoIncrementalMetadata() {
			return campoIncrementalMetadata;
		}

		/**
		 * Adds one and returns the new value: with ultimoNum 41 the next row gets 42. ultimoNum
		 * must be non-null.
		 */
		public BigDecimal incUltimoNum() {
			this.ultimoNum = this.ultimoNum.add(BigDecimal.ONE);
			return this.ultimoNum;
		}

		public BigDecimal getUltimoNum() {
			return ultimoNum;
		}

		public synchronized void setUltimoNum(BigDecimal ultimoNum) {
			this.ultimoNum = ultimoNum;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;
			Instancia comparada = (Instancia) obj;
			if (comparada.instanciaMetadata.getNomeInstancia() == null) {
				return false;
			}
			return comparada.instanciaMetadata.getNomeInstancia().equals(
					nomeInstancia);
		}

		public CampoMetadata getCampoPaiMetadata() {
			return campoPaiMetadata;
		}

		public int[] getMask() {
			return mask;
		}

		public Map<BigDecimal, BigDecimal> getUltimosNumMap() {
			return ultimosNumMap;
		}
	}

	/**
	 * One e element: its field values, its exported key, and links to the nested instances
	 * declared by its i children.
	 */
	private class Entidade {

		private Instancia instancia;
		private Map<String, Campo> campos;
		protected List<Campo> camposPK;
		protected String oldPK;
		private Map<String, Ligacao> ligacoes;
		private List<Ligacao> ligacoesOneToMany;
		private List<Ligacao> ligacoesOneToOne;
		private PersistentLocalEntity entity;
		private boolean foiInseridoNaInstalacao = true;

		// -----------------------------------------------------------------------------------
		// Construtor
		// -----------------------------------------------------------------------------------
		public Entidade(Element entidadeElement, Instancia instancia)
				throws Exception {
			this.instancia = instancia;

			// The i children are copied out and then removed, so every remaining child is a field
			// element.
			List<Element> entidadesElementList = new ArrayList<Element>(
					entidadeElement.getChildren("i"));
			entidadeElement.removeChildren("i");
			List<Element> camposElementList = entidadeElement.getChildren();
			campos = new HashMap<String, Campo>();
			// A field name not declared in the metadata still gets a Campo, with null metadata.
			for (Element campoElement : camposElementList) {
				String nomeCampo = campoElement.getName();
				campos.put(
						nomeCampo,
						new Campo((CampoMetadata) this.instancia.instanciaMetadata
								.getCamposMetadata().get(nomeCampo),
								campoElement.getText(), this));
			}
			// oldPK joins the exported key values each followed by |, e.g. 10 and 3 give 10|3|; it
			// keeps identifying the record in entidadesInstaladas after the key fields are
			// rewritten.
			camposPK = new ArrayList<Campo>();
			StringBuilder oldPKsb = new StringBuilder();
			for (CampoMetadata campoPKMetadata : this.instancia.instanciaMetadata.camposPKMetadata) {
				camposPK.add(campos.get(campoPKMetadata.getNomeCampo()));
				// An entity with no fields gets an empty oldPK, and its camposPK list holds nulls.
				if (!campos.isEmpty()) {
					oldPKsb.append(campos.get(campoPKMetadata.getNomeCampo())
							.getConteudo());
					oldPKsb.append("|");
				}
			}
			oldPK = oldPKsb.toString();
			ligacoes = new HashMap<String, Ligacao>();
			ligacoesOneToOne = new ArrayList<Ligacao>();
			ligacoesOneToMany = new ArrayList<Ligacao>();
			// Nested instances with entities get their own Instancia; empty ones are shared
			// through instanciasSemEntidades.
			for (Element instanciaElement : entidadesElementList) {
				Instancia instanciaDest = null;
				if (instanciaElement.getChildren("e").size() > 0) {
					instanciaDest = new Instancia(instanciaElement);
				} else {
					String nome = instanciaElement.getAttributeValue("n");
					instanciaDest = instanciasSemEntidades.get(nome);
					if (instanciaDest == null) {
						instanciaDest = new Instancia(instanciaElement);
						instanciasSemEntidades.put(nome, instanciaDest);
					}
				}
				// Only ONE_TO_ONE_RELATION and ONE_TO_MANY_RELATION links are persisted; any other
				// tl value is kept only in ligacoes.
				Ligacao ligacao = new Ligacao(instancia, instanciaDest,
						instanciaElement);
				ligacoes.put(
						instanciaDest.instanciaMetadata.getNomeInstancia(),
						ligacao);
				if ("ONE_TO_ONE_RELATION".equals(ligacao.tipo)) {
					ligacoesOneToOne.add(ligacao);
				} else if ("ONE_TO_MANY_RELATION".equals(ligacao.tipo)) {
					ligacoesOneToMany.add(ligacao);
				}
			}
		}

		// -----------------------------------------------------------------------------------
		// Persiste
		// -----------------------------------------------------------------------------------
		public Entidade persiste() throws Exception {
			// Order matters: one-to-one targets are persisted first so their new keys reach this
			// entity's fields before its insert, and one-to-many children follow so they receive
			// this entity's new key. An entity with no fields is skipped entirely.
			if (!this.campos.isEmpty()) {
				persisteOneToOne();
				persisteCampos();
				persiteOneToMany();
			}
			return this;
		}

		/**
		 * For each one-to-one link, persists the target instance and copies mapped values from its
		 * first entity. Pairs the target cannot supply are collected from this entity's own values
		 * joined by |, then looked up among installed entities of the target's parent name, first
		 * exactly and then as a key prefix, e.g. 7| matches an entry 7|1|.
		 */
		public void persisteOneToOne() throws Exception {
			for (Ligacao ligacao : this.ligacoesOneToOne) {
				List<Entidade> entidadeOneToOneList = ligacao.getInstanciaDest()
						.persiste();
				Entidade entidadeOneToOne = null;
				if (entidadeOneToOneList.size() > 0) {
					entidadeOneToOne = entidadeOneToOneList.get(0);
				}
				StringBuffer buffPksOldEntidade = new StringBuffer();
				Iterator iteradorCamposOrigDest = ligacao.getCamposOrigDest()
						.entrySet().iterator();
				while (iteradorCamposOrigDest.hasNext()) {
					Map.Entry entry = (Map.Entry) iteradorCamposOrigDest.next();
					CampoMetadata campoMetadataOrig = (CampoMetadata) entry
							.getKey();
					CampoMetadata campoMetadataDest = (CampoMetadata) entry
							.getValue();

					if ((entidadeOneToOne != null)
							&& entidadeOneToOne.getCampos().get(
									campoMetadataDest.getNomeCampo()) != null) {
						if (campoMetadataOrig != null) {
							this.campos
									.get(campoMetadataOrig.getNomeCampo())
									.setConteudo(
											entidadeOneToOne.getCampos()
													.get(campoMetadataDest
															.getNomeCampo())
													.getConteudo());
						}
					} else {
						// The target has no value for this pair, so this entity's own value
						// becomes part of the lookup key.
						buffPksOldEntidade.append(
								this.campos.get(
										campoMetadataOrig.getNomeCampo())
										.getConteudo()).append("|");
					}
				}
				String pksOldEntidade = buffPksOldEntidade.toString();
				if (!pksOldEntidade.isEmpty()) {
					Map<String, Entidade> entidadesOldNew = entidadesInstaladas
							.get(ligacao.getInstanciaDest().instanciaMetadata.nomeInstanciaPaiDD);
					if (entidadesOldNew != null) {
						entidadeOneToOne = entidadesOldNew.get(pksOldEntidade);
						if (entidadeOneToOne == null) {
							// With several keys sharing the prefix, the first one the HashMap
							// yields is taken.
							for(String pkInteira : entidadesOldNew.keySet()){
								if(pkInteira.startsWith(pksOldEntidade)){
									pksOldEntidade = pkInteira;
									break;
								}
							}
							entidadeOneToOne = entidadesOldNew.get(pksOldEntidade);
						}
						iteradorCamposOrigDest = ligacao.getCamposOrigDest()
								.entrySet().iterator();
						while (iteradorCamposOrigDest.hasNext()) {
							Map.Entry entry = (Map.Entry) iteradorCamposOrigDest.next();
							CampoMetadata campoMetadataOrig = (CampoMetadata) entry
									.getKey();
							CampoMetadata campoMetadataDest = (CampoMetadata) entry
									.getValue();
							if ((entidadeOneToOne.getCampos().get(
									campoMetadataDest.getNomeCampo()) != null)
									&& (campoMetadataOrig != null)) {
								this.campos
										.get(campoMetadataOrig.getNomeCampo())
										.setConteudo(
												entidadeOneToOne
														.getCampos()
														.get(campoMetadataDest
																.getNomeCampo())
														.getConteudo());
							}
						}
					}
				}
			}
		}

		/**
		 * Writes this entity under its parent dictionary name. A record already in
		 * entidadesInstaladas under oldPK is updated only if it was inserted in this install and
		 * has a loaded entity, otherwise left alone. New records are matched by unique fields and
		 * inserted only if no row matches; key fields then hold database values and the entity is
		 * registered under oldPK.
		 */
		public void persisteCampos() throws Exception {
			Map<String, Entidade> entidadesOldNew = entidadesInstaladas
					.get(instancia.instanciaMetadata.nomeInstanciaPaiDD);
			if (entidadesOldNew != null) {
				Entidade entidadePresenteBD = entidadesOldNew.get(this.oldPK);
				if (entidadePresenteBD != null) {
					PersistentLocalEntity voEntidadePresenteDB = entidadePresenteBD.entity;
					// Rows matched to existing data, and rows without a loaded entity because
					// algumaInstPossuiAutoLig is false, are not updated again.
					if ((voEntidadePresenteDB == null)
							|| (!entidadePresenteBD.foiInseridoNaInstalacao)) {
						return;
					}
					this.entity = voEntidadePresenteDB;
					// Key fields take the earlier entity's values, so one-to-many children copy
					// the database keys.
					for (Campo campo : camposPK) {
						campo.setConteudo(entidadePresenteBD.campos
								.get(campo.campoMetadata.nomeCampo).conteudo);
					}
					DynamicVO entidadeVO = (DynamicVO) this.entity
							.getValueObject();
					Iterator iteradorCampos = this.campos.entrySet().iterator();
					while (iteradorCampos.hasNext()) {
						Map.Entry entry = (Map.Entry) iteradorCampos.next();
						String nomeCampo = (String) entry.getKey();
						Campo campo = (Campo) entry.getValue();
						String conteudoCampo = campo.getConteudo();
						// Updates set only non-key fields with non-empty text; empty text never
						// clears a column.
						if ((!this.instancia.instanciaMetadata.camposPKMetadata
								.contains(campo.campoMetadata))
								&& (StringUtils.getEmptyAsNull(campo
										.getConteudo()) != null)) {
							if ("Number".equals(campo.getCampoMetadata()
									.getTipo())) {
								// Number text must be accepted by BigDecimal, e.g. 12.50; other
								// text throws NumberFormatException and the entry fails.
								entidadeVO.setProperty(nomeCampo,
										new BigDecimal(conteudoCampo));
							} else if ("Timestamp".equals(campo
									.getCampoMetadata().getTipo())) {
								Object conteudoCampoTemp = conteudoCampo;
								try{
									// Text that does not fit the pattern dd/MM/yyyy HH:mm:ss.SSS
									// is passed on as the raw string.
									conteudoCampoTemp = TimeUtils.toTimestamp(
											conteudoCampo.toString(),
											"dd/MM/yyyy HH:mm:ss.SSS");
								} catch(Exception ignore){
									conteudoCampoTemp = conteudoCampo;
								}
								entidadeVO.setProperty(nomeCampo,
										conteudoCampoTemp);
							} else {
								entidadeVO.setProperty(nomeCampo, conteudoCampo);
							}
						}
					}

					long antesUpdate = new Date().getTime();
					this.entity.setValueObject((EntityVO) entidadeVO);

					long depoisUpdate = new Date().getTime();
					tempoUpdates = tempoUpdates + (depoisUpdate - antesUpdate);

					return;
				}
			} else {
				// The first entity of this parent name creates its map, so no match is possible in
				// it yet.
				entidadesOldNew = new HashMap();
				entidadesInstaladas.put(
						instancia.instanciaMetadata.nomeInstanciaPaiDD,
						entidadesOldNew);
			}
			// Values are collected in the same group and field order as whereCamposUnicos, since
			// both walk the same HashMap. Each is tried as a Timestamp with the export pattern
			// whatever its type and kept as text when parsing fails; a null value throws inside
			// the try and stays null.
			List arrValoresCamposUnicos = new ArrayList<Object>();
			boolean entidadeHasCamposUnicos = false;
			Iterator iteradorGruposUnicos = instancia.instanciaMetadata.gruposCamposUnicosMetadata
					.entrySet().iterator();
			while (iteradorGruposUnicos.hasNext()) {
				Map.Entry entry = (Map.Entry) iteradorGruposUnicos.next();
				String grupoUnicidade = (String) entry.getKey();
				List<CampoMetadata> camposUnicosDoGrupo = (List<CampoMetadata>) entry
						.getValue();
				Iterator<CampoMetadata> camposUnicosMetadataIter = camposUnicosDoGrupo
						.iterator();
				while (camposUnicosMetadataIter.hasNext()) {
					entidadeHasCamposUnicos = true;
					CampoMetadata campoUnicoMetadata = camposUnicosMetadataIter
							.next();
					String nomeCampo = campoUnicoMetadata.getNomeCampo();
					String tipo = campoUnicoMetadata.getTipo();
					Object conteudoCampo = this.campos.get(nomeCampo)
							.getConteudo();
					Object conteudoCampoTemp = conteudoCampo;
					try{
						conteudoCampo = TimeUtils.toTimestamp(
								conteudoCampo.toString(),
								"dd/MM/yyyy HH:mm:ss.SSS");
					} catch(Exception ignore){
						conteudoCampo = conteudoCampoTemp;
					}
					arrValoresCamposUnicos.add(conteudoCampo);
				}
			}
			DynamicVO entidadeVO = null;
			boolean foundSameEntity = true;
			String nomeInstanciaPai = instancia.instanciaMetadata.nomeInstanciaPaiDD;
			if (entidadeHasCamposUnicos) {
				// Built once per parent name: the finder runs with placeholder values 1 only so
				// the facade generates executable SQL, which is then prepared on the facade's JDBC
				// session and cached.
				PreparedStatement stmt = camposUnicosStatement.get(nomeInstanciaPai );
				if(stmt == null){
					// Gera o SQL da busca por campos únicos com valores provisórios
					String whereSB = instancia.instanciaMetadata.whereCamposUnicos.toString();
					List<String> tempValues = new ArrayList<String>();
					for (Object value : arrValoresCamposUnicos) {
						tempValues.add("1");
					}
					FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, whereSB.toString(), tempValues.toArray());
					finder.setMaxResults(-1);
					finder.setBuildExecutableSql(true);
					dwfFacade.findByDynamicFinder(finder);
					
					JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					String sqlCommand = ((EntityDAO.PlainExecutableSQLCommand)finder.getExecutableSqlCommand()).getSqlCommand();
					stmt = jdbc.getPreparedStatement(sqlCommand );
					camposUnicosStatement.put(nomeInstanciaPai, stmt);
				}
				fillParameters(stmt, arrValoresCamposUnicos);
				ResultSet rs = stmt.executeQuery();
				// Only the first matching row is used; its key columns build the primary key, with
				// java.sql.Date values read again as Timestamp.
				if (rs.next()) {
					Object[] pksValues = new Object[instancia.instanciaMetadata.camposPKMetadata.size()];
					int i = 0;
					Object value;
					for (CampoMetadata campoPk : instancia.instanciaMetadata.camposPKMetadata) {
						value = rs.getObject(campoPk.getNomeCampo());
						if(value instanceof java.sql.Date){
							value = rs.getTimestamp(campoPk.getNomeCampo());
						}
						pksValues[i] = value ;
						i++;
					}
					EntityPrimaryKey pk = new EntityPrimaryKey(pksValues);
					PersistentLocalEntity entidadeEncontrada = dwfFacade.findEntityByPrimaryKey(nomeInstanciaPai,  pk );
					// The found entity is kept only with automatic links; foiInseridoNaInstalacao
					// false stops a later record with the same oldPK from updating it.
					if(SSCadastrosModeloInstaller.this.algumaInstPossuiAutoLig){
						this.entity = entidadeEncontrada;
					}
					entidadeVO = (DynamicVO) entidadeEncontrada.getValueObject();
					foiInseridoNaInstalacao = false;
					// Key fields take the existing row's key as text, so links and children point
					// at that row.
					for (Campo campo : camposPK) {
						campo.setConteudo(new String(entidadeVO.getProperty(
								campo.getCampoMetadata().getNomeCampo())
								.toString()));
					}
				} else {
					foundSameEntity = false;
				}
				rs.close();
			}
			// Inserts when there are no unique fields or none matched.
			if ((entidadeHasCamposUnicos && (!foundSameEntity))
					|| (!entidadeHasCamposUnicos)) {
				// Modifica e/ou cria o VO da entidade
				entidadeVO = defaultVOs.get(nomeInstanciaPai);
				// The cached default value object is reused for each row and emptied with clean()
				// before being filled.
				if(entidadeVO == null){
					entidadeVO = (DynamicVO) dwfFacade
							.getDefaultValueObjectInstance(instancia.instanciaMetadata.nomeInstanciaPaiDD);
					defaultVOs.put(nomeInstanciaPai, entidadeVO);
				}else{
					entidadeVO.clean();
				}
				Iterator iteradorCampos = this.campos.entrySet().iterator();
				while (iteradorCampos.hasNext()) {
					Map.Entry entry = (Map.Entry) iteradorCampos.next();
					String nomeCampo = (String) entry.getKey();
					Campo campo = (Campo) entry.getValue();
					String conteudoCampo = campo.getConteudo();
	
					CampoMetadata campoIncrementalMetadata = instancia.instanciaMetadata
							.getCampoIncrementalMetadata();
					String nomeCampoIncremental = campoIncrementalMetadata != null ? campoIncrementalMetadata
							.getNomeCampo() : null;
	
					// The incremental field is not copied from the template: with manual numbering
					// it gets the next number, so a column maximum of 41 gives 42, then 43; with
					// dictionary numbering it is left unset.
					if (!nomeCampo.equals(nomeCampoIncremental)) {
						if (StringUtils.getEmptyAsNull(campo.getConteudo()) != null) {
							if ("Number".equals(campo.getCampoMetadata().getTipo())) {
								entidadeVO.setProperty(nomeCampo,
										new BigDecimal(conteudoCampo));
							} else if ("Timestamp".equals(campo
									.getCampoMetadata().getTipo())) {
								Object conteudoCampoTemp = conteudoCampo;
								try{
									conteudoCampoTemp = TimeUtils.toTimestamp(conteudoCampo.toString(),
											"dd/MM/yyyy HH:mm:ss.SSS");
								} catch(Exception ignore){
									conteudoCampoTemp = conteudoCampo;
								}
								entidadeVO.setProperty(nomeCampo,
										conteudoCampoTemp);
							} else {
								entidadeVO.setProperty(nomeCampo, conteudoCampo);
							}
						}
					} else if(getInstancia().instanciaMetadata.isNumeracaoManual()){
						// numeração manual: usa o próximo número da sequência
						entidadeVO.setProperty(nomeCampo, getInstancia().instanciaMetadata
								.incUltimoNum());
					}
				}
				long antesInsert = new Date().getTime();
				EntityDAO dao = dwfFacade.getDAOInstance(nomeInstanciaPai);
				EntityInstance entityInstance = defaultBMPs.get(nomeInstanciaPai);
				if(entityInstance == null){
					entityInstance = new EntityInstance(dao);
					defaultBMPs.put(nomeInstanciaPai, entityInstance);
				}
				// Inserts through the DAO with the cached EntityInstance rather than through
				// createEntity.
				EntityPrimaryKey entityPk = dao.insertEntity(entityInstance, (EntityVO)entidadeVO);
				// With automatic links the new row is loaded as an entity so a later record with
				// the same oldPK can update it.
				if(SSCadastrosModeloInstaller.this.algumaInstPossuiAutoLig){
					this.entity = dwfFacade.findEntityByPrimaryKey(nomeInstanciaPai,  entityPk );
				}
				// Key fields now hold the values the value object carries after insert.
				for (Campo campo : camposPK) {
					campo.setConteudo(new String(entidadeVO.getProperty(
							campo.getCampoMetadata().getNomeCampo())
							.toString()));
				}
				long depoisInsert = new Date().getTime();
				tempoInserts = tempoInserts + (depoisInsert - antesInsert);
	
				logTemplateItem(instancia.instanciaMetadata.getNomeInstancia(),
						entidadeVO.getPrimaryKey().toString());
			}
			// Reached only by inserted or unique-matched entities; the update and skip paths above
			// return earlier.
			entidadesOldNew.put(this.oldPK, this);
		}

		/**
		 * Copies each mapped field from this entity, whose key fields now hold database values,
		 * into every child of the linked instance, then persists that child; e.g. a parent stored
		 * with key 55 sets each child's mapped field to 55 before the child's own insert.
		 */
		public void persiteOneToMany() throws Exception {
			for (Ligacao ligacao : this.ligacoesOneToMany) {
				List<Entidade> entidadesOneToMany = ligacao.getInstanciaDest()
						.getEntidades();
				for (Entidade entidadeOneToMany : entidadesOneToMany) {
					Iterator iteradorCamposOrigDest = ligacao
							.getCamposOrigDest().entrySet().iterator();
					while (iteradorCamposOrigDest.hasNext()) {
						Map.Entry entry = (Map.Entry) iteradorCamposOrigDest.next();
						CampoMetadata campoMetadataOrig = (CampoMetadata) entry
								.getKey();
						CampoMetadata campoMetadataDest = (CampoMetadata) entry
								.getValue();
						entidadeOneToMany
								.getCampos()
								.get(campoMetadataDest.getNomeCampo())
								.setConteudo(
										this.getCampos()
												.get(campoMetadataOrig
														.getNomeCampo())
												.getConteudo());
					}
					entidadeOneToMany.persiste();
				}
			}
		}

		// -----------------------------------------------------------------------------------
		// Getters and Setters
		// -----------------------------------------------------------------------------------
		public Instancia getInstancia() {
			return instancia;
		}

		public void setInstancia(Instancia instancia) {
			this.instancia = instancia;
		}

		public Map<String, Campo> getCampos() {
			return campos;
		}

		public void setCampos(Map<String, Campo> campos) {
			this.campos = campos;
		}

		public void setCamposPK(List<Campo> camposPK) {
			this.camposPK = camposPK;
		}

		public Map<String, Ligacao> getLigacoes() {
			return ligacoes;
		}

		public void setLigacoes(Map<String, Ligacao> ligacoes) {
			this.ligacoes = ligacoes;
		}

		public List<Ligacao> getLigacoesOneToMany() {
			return ligacoesOneToMany;
		}

		public void setLigacoesOneToMany(List<Ligacao> ligacoesOneToMany) {
			this.ligacoesOneToMany = ligacoesOneToMany;
		}

		public List<Ligacao> getLigacoesOneToOne() {
			return ligacoesOneToOne;
		}

		public void setLigacoesOneToOne(List<Ligacao> ligacoesOneToOne) {
			this.ligacoesOneToOne = ligacoesOneToOne;
		}

		/**
		 * Entities are equal when their key field lists have the same size and match pairwise by
		 * Campo.equals.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;

			Entidade comparado = (Entidade) obj;
			List<Campo> camposPKComparado = comparado.camposPK;
			if (camposPKComparado == null) {
				return false;
			}
			if (camposPKComparado.size() != camposPK.size()) {
				return false;
			}
			Iterator<Campo> camposPKComparadoIter = camposPKComparado
					.iterator();
			Iterator<Campo> camposIter = camposPK.iterator();
			while (camposIter.hasNext()) {
				Campo campo = camposIter.next();
				Campo campoComparado = camposPKComparadoIter.next();
				if (!campo.equals(campoComparado)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Renumbers tree-coded records with SSInstallerExporterHelper.buildCodigo and the instance
	 * mask: grade-1 codes continue after ultimoNum, deeper codes continue after the last code
	 * given under the same parent. It inserts through createEntity under the instance name and
	 * bypasses unique matching and entidadesInstaladas.
	 */
	public class EntidadeHierarquica extends Entidade {

		public EntidadeHierarquica(Element entidadeElement,
				Instancia instancia) throws Exception {
			super(entidadeElement, instancia);
		}

		@Override
		public void persisteCampos() throws Exception {
			// Modifica e/ou cria o VO da entidade
			DynamicVO entidadeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance(this.getInstancia().instanciaMetadata.getNomeInstancia());
			// A record whose incremental value is the text 0 is skipped, and nothing is inserted
			// for it.
			if (!"0".equals(this
					.getCampos()
					.get(this.getInstancia().instanciaMetadata.getCampoIncrementalMetadata()
							.getNomeCampo()).getConteudo())) {
				Iterator iteradorCampos = this.getCampos().entrySet().iterator();
				while (iteradorCampos.hasNext()) {
					Map.Entry entry = (Map.Entry) iteradorCampos.next();
					String nomeCampo = (String) entry.getKey();
					Campo campo = (Campo) entry.getValue();
					String conteudoCampo = campo.getConteudo();
					if (this.getInstancia().instanciaMetadata
							.getCampoIncrementalMetadata().getNomeCampo()
							.equals(nomeCampo)) {

						// Grade 1: the next code is built from ultimoNum and becomes the new
						// ultimoNum, and the record's exported code maps to it so its children can
						// find their parent.
						if ("1".equals(this.getCampos().get("GRAU")
								.getConteudo())) {
							this.getInstancia().instanciaMetadata.setUltimoNum(new BigDecimal(SSInstallerExporterHelper.buildCodigo(getInstancia().instanciaMetadata.getMask(),
											1, this.getInstancia().instanciaMetadata.getUltimoNum().toString())));
							entidadeVO.setProperty(nomeCampo,
									this.getInstancia().instanciaMetadata.getUltimoNum());
							this.getInstancia().instanciaMetadata.getUltimosNumMap().put(
											new BigDecimal(campo.getConteudo()),
											this.getInstancia().instanciaMetadata.getUltimoNum());
						} else {
							// Deeper grades read the map under the old parent code: the parent's
							// new code for a first child, the previous sibling's code afterwards.
							// Parent 1 given 101 maps 1 to 101; its first child builds from 101,
							// then 1 maps to that child's code for the next sibling. Parents must
							// come before children, or get returns null and toString throws.
							int grau = Integer.parseInt(this.getCampos()
									.get("GRAU").getConteudo());

							BigDecimal oldPai = new BigDecimal(this
									.getCampos()
									.get(this.getInstancia().instanciaMetadata
											.getCampoPaiMetadata().getNomeCampo())
									.getConteudo());
							String anterior = getInstancia().instanciaMetadata.getUltimosNumMap()
									.get(oldPai).toString();

							BigDecimal novoCod = new BigDecimal(
									SSInstallerExporterHelper.buildCodigo(getInstancia().instanciaMetadata.getMask(), grau,
											anterior));
							getInstancia().instanciaMetadata.getUltimosNumMap().put(oldPai, novoCod);
							getInstancia().instanciaMetadata.getUltimosNumMap().put(
									new BigDecimal(conteudoCampo), novoCod);
							entidadeVO.setProperty(nomeCampo, novoCod);
						}
					} else if ((StringUtils.getEmptyAsNull(campo.getConteudo()) != null)
							&& (!this.getInstancia().instanciaMetadata.getCampoPaiMetadata().getNomeCampo().equals(nomeCampo))) {
						if ("Number".equals(campo.getCampoMetadata().getTipo())) {
							entidadeVO.setProperty(nomeCampo,
									new BigDecimal(conteudoCampo));
						} else {
							entidadeVO.setProperty(nomeCampo, conteudoCampo);
						}
					}
				}
				dwfFacade.createEntity(this.getInstancia().instanciaMetadata.getNomeInstancia(), (EntityVO) entidadeVO);
				logTemplateItem(this.getInstancia().instanciaMetadata.getNomeInstancia(), entidadeVO.getPrimaryKey().toString());

				// Key fields take the inserted values, so one-to-many children copy the new codes.
				for (Campo campo : camposPK) {
					campo.setConteudo(entidadeVO.getProperty(
							campo.getCampoMetadata().getNomeCampo())
							.toString());
				}
			}
		}
	}

	/**
	 * Link from one instance to a nested one: the nested element lists paired fields in attributes
	 * named after each instance plus _col, and tl gives the relation type.
	 */
	private class Ligacao {
		private Instancia instanciaOrig;
		private Instancia instanciaDest;
		private Map<CampoMetadata, CampoMetadata> camposOrigDest;
		private String tipo;

		public Ligacao(Instancia instanciaOrig, Instancia instanciaDest,
				Element instanciaDestElement) {
			this.instanciaOrig = instanciaOrig;
			this.instanciaDest = instanciaDest;

			this.camposOrigDest = new HashMap<CampoMetadata, CampoMetadata>();

			String camposLigOrig = instanciaDestElement
					.getAttributeValue(instanciaOrig.instanciaMetadata
							.getNomeInstancia() + "_col");
			String camposLigDest = instanciaDestElement
					.getAttributeValue(instanciaDest.instanciaMetadata
							.getNomeInstancia() + "_col");
			this.tipo = instanciaDestElement.getAttributeValue("tl");
			List<String> camposLigOrigList = Arrays.asList(camposLigOrig
					.split(","));
			List<String> camposLigDestList = Arrays.asList(camposLigDest
					.split(","));
			Iterator<String> camposLigOrigIter = camposLigOrigList.iterator();
			Iterator<String> camposLigDestIter = camposLigDestList.iterator();
			// Pairs are zipped by position and driven by the destination list: an origin list
			// shorter than the destination throws NoSuchElementException, extra origin names are
			// ignored, and names missing from metadata map to null.
			while (camposLigDestIter.hasNext()) {
				String campoOrig = camposLigOrigIter.next();
				String campoDest = camposLigDestIter.next();
				this.camposOrigDest.put(
						this.instanciaOrig.instanciaMetadata
								.getCamposMetadata().get(campoOrig),
						this.instanciaDest.instanciaMetadata.getCamposMetadata()
								.get(campoDest));
			}
		}

		// -----------------------------------------------------------------------------------
		// Getters and Setters
		// -----------------------------------------------------------------------------------
		public Instancia getInstanciaOrig() {
			return instanciaOrig;
		}

		public Instancia getInstanciaDest() {
			return instanciaDest;
		}

		public Map<CampoMetadata, CampoMetadata> getCamposOrigDest() {
			return camposOrigDest;
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;

			Ligacao comparada = (Ligacao) obj;
			if ((comparada.getInstanciaDest() == null)
					|| (comparada.getInstanciaOrig() == null)) {
				return false;
			}
			return comparada.getInstanciaDest().equals(instanciaDest)
					&& comparada.getInstanciaOrig().equals(instanciaOrig);
		}
	}

	/**
	 * Binds by runtime type: null goes through setString, NullParameter carries its own SQL type,
	 * and any other type goes to setObject.
	 */
	private static void setTypedSqlParameter(PreparedStatement pstm, int paramIndex,
			Object paramValue) throws Exception {
		if (paramValue == null) {
			pstm.setString(paramIndex, null);
		} else if (paramValue instanceof String) {
			pstm.setString(paramIndex, (String) paramValue);
		} else if (paramValue instanceof BigDecimal) {
			pstm.setBigDecimal(paramIndex, (BigDecimal) paramValue);
		} else if (paramValue instanceof Timestamp) {
			pstm.setTimestamp(paramIndex, (Timestamp) paramValue);
		} else if (((paramValue instanceof NullParameter))) {
			pstm.setNull(paramIndex, ((NullParameter) paramValue).getSQLType());
		} else {
			pstm.setObject(paramIndex, paramValue);
		}
	}

	// -----------------------------------------------------------------------------------
	// Métodos auxiliares
	// -----------------------------------------------------------------------------------
	private static SAXBuilder criaSAXBuilder() {
		// Turns off external general and parameter entities and resolves any remaining entity
		// reference to empty text, so parsing never loads outside content.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	/**
	 * Binds params in iteration order from index 1; any failure is rethrown as SQLException
	 * CORE_E01356 with the original as cause.
	 */
	private static void fillParameters(PreparedStatement pstm,
			Collection<Object> params) throws SQLException {
		int paramIndex = 1;
		try {
			Iterator ite = params.iterator();
			while (ite.hasNext()) {
				setTypedSqlParameter(pstm, paramIndex++, ite.next());
			}
		} catch (Exception e) {
			SQLException error = (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E01356", new SQLException(e.getMessage())) ;
			error.initCause(e)  ;  
			throw error;
		}
	}
	
}
