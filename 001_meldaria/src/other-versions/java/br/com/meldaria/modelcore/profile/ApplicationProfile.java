/*
 * Decides whether data-dictionary fields, entity references, menus, resources and companies count
 * as licensed, by combining profile rules read from the database with license data from SASComm.
 * loadProperties registers the instance as the license listener and parses rule text into
 * ProfileProperties, keyed by field number and by reference name. isFieldVisible and
 * isReferenceVisible evaluate a rule once and memoize the boolean. licenseUpdated clears every
 * cache and rebuilds the shared static procedure catalog from an encrypted XML resource when
 * licensing is controlled by procedures. Subclasses supply the profile id, the line id and the
 * per-product license check.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.senders.EmailController;
import br.com.meldaria.modelcore.util.CryptStreamBuilder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class ApplicationProfile implements SASComm.SASLicenseUpdatedListener {
	private String profileId;
	/**
	 * Millisecond timestamp, set by the constructor and refreshed on every licenseUpdated call.
	 */
	private long lastUpdateLicense;
	/**
	 * Rules for entity references, keyed by the second and third result columns of
	 * carregarReferencias joined by a separator; filled only while loadProperties runs.
	 */
	protected Map<String, ProfileProperties> references = new HashMap<String, ProfileProperties>();
	/**
	 * Rules for fields, keyed by the numeric second column of the query in loadProperties; fields
	 * without an entry are always visible.
	 */
	protected Map<BigDecimal, ProfileProperties> fields = Collections.synchronizedMap(new HashMap<BigDecimal, ProfileProperties>());
	/**
	 * Memoized field decisions; created as a synchronized map in the constructor and emptied by
	 * licenseUpdated.
	 */
	protected final Map<BigDecimal, Boolean> visibleFieldsCache;
	protected final Map<String, Boolean> visibleReferencesCache;
	/**
	 * Company code to licensed flag, consulted by validaLicencaEmpresa and exposed read-only by
	 * getEmpresasLicenciadasCache.
	 */
	protected final Map<BigDecimal, Boolean> empresasLicenciadasCache;

	private static final String nomeRecurso = ArquivoUpload.K("");

	private static final String descritorAgente = AgentContext.K("");

	/** Expressão regular que separa as palavras chave do profile */
	private static final Pattern padrao = Pattern.compile(AgentContext.K(""));
	
	/**
	 * Upper bound applied to both the minimum and maximum pool size in
	 * verificacaoPoolConexaoInterno.
	 */
	private static final int TAMANHO_POOL = 20;

	/**
	 * Static, so every profile instance shares one catalog; carregarProcedimentos clears its list
	 * before refilling it.
	 */
	private static final Procedimentos procedimentos = new Procedimentos();

	/**
	 * Type tags compared against the type parsed from a rule; a rule whose type is neither PROFILE
	 * nor OPCIONAL evaluates to not visible.
	 */
	static enum PropertyTypes {
		PROFILE(""), OPCIONAL(""), CONDICIONAL("");

		String type;

		private PropertyTypes(String type) {
			this.type = type;
		}
	}

	enum Tipo {
		TL, BT
	}

	/**
	 * Parsed rule: values holds the profile ids the rule names, and profileOpts maps a profile id
	 * to products of which at least one must be licensed.
	 */
	static class ProfileProperties {
		private String type;
		private Collection<String> values = new ArrayList<String>();
		private Map<String, Collection<String>> profileOpts = new HashMap<String, Collection<String>>();

		public String getType() {
			return type;
		}

		public Collection<String> getValues() {
			return values;
		}

		public Map<String, Collection<String>> getProfileOpts() {
			return profileOpts;
		}
	}

	/**
	 * Equality and hash use nuProc only, so two procedures with the same number are equal whatever
	 * their resources; contains scans recursos linearly and needs it to be non-null.
	 */
	public static class Procedimento {
		public Integer nuProc;
		public String descr;
		public Collection<Recurso> recursos;

		@Override
		public int hashCode() {
			return nuProc.hashCode();
		}

		public boolean contains(String resourceID) {
			for (Recurso recurso : recursos) {
				if (recurso.resourceID.equals(resourceID)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Procedimento) {
				return ((Procedimento) obj).nuProc.equals(nuProc);
			}
			return false;
		}

		/**
		 * Equality and hash use resourceID only.
		 */
		public static class Recurso {
			public String descr;
			public Integer max;
			public Integer seqRec;
			public String subID;
			public Integer min;
			public Tipo tipo;
			public String resourceID;

			@Override
			public int hashCode() {
				return resourceID.hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof Recurso) {
					return ((Recurso) obj).resourceID.equals(resourceID);
				}
				return false;
			}
		}
	}

	/**
	 * Holds the loaded procedures plus a map from resource id to the number of the procedure that
	 * granted it; both getters hand out the live collections.
	 */
	public static class Procedimentos {
		private Collection<Procedimento> list = new ArrayList<Procedimento>();
		private Map<String, Integer> recursos = new HashMap<String, Integer>();

		public Collection<Procedimento> getList() {
			return list;
		}

		public Map<String, Integer> getRecursos() {
			return recursos;
		}
	}

	public abstract String getProfileId();

	public abstract String getIdLinha();

	public abstract String getPkgRepositoryDefaultUrl();

	public abstract String getDescriptionOptID();

	public abstract String getDescriptionModuleID();

	public abstract boolean isMeldariaW();

	public abstract boolean isMeldariaWExpress();

	public abstract boolean isJivaW();

	public abstract boolean isResourceIDAllowedWithoutProduct(String resourceId);

	public abstract boolean isSasLicensedProduct(String strProduct);

	/**
	 * Synchronized so that cache clearing and catalog reload are not interleaved; the data
	 * dictionary cache is invalidated only when at least one field decision had been memoized.
	 */
	@Override
	public synchronized void licenseUpdated() throws Exception {
		if (visibleFieldsCache.size() != 0) {
			DataDictionaryCache.getSingleton().invalidateCache();
		}
		this.visibleFieldsCache.clear();
		this.visibleReferencesCache.clear();
		this.empresasLicenciadasCache.clear();
		this.lastUpdateLicense = System.currentTimeMillis();

		if (SASComm.isControlledByProcedures()) {
			this.carregarProcedimentos(SASComm.getContractVersion(), SASComm.getProcedures());
		} else {
			procedimentos.getList().clear();
		}
	}

	/**
	 * Fields with no rule are visible; otherwise the first call evaluates the rule and caches the
	 * result until licenseUpdated. For example, a field whose PROFILE rule lists the current
	 * profile with no product options yields true and later calls return that cached true.
	 */
	public boolean isFieldVisible(BigDecimal fieldName, Object value) {
		if (fields.containsKey(fieldName)) {
			if (this.visibleFieldsCache.containsKey(fieldName)) {
				return this.visibleFieldsCache.get(fieldName);
			} else {
				value = fields.get(fieldName);
				ProfileProperties prop = (ProfileProperties) value;
				String type = prop.getType();
				boolean license = false;
				if (PropertyTypes.PROFILE.type.equals(type)) {
					license = temPerfilLicenciado((ProfileProperties) value);
				} else if (PropertyTypes.OPCIONAL.type.equals(type)) {
					license = this.temProdutoLicenciado((ProfileProperties) value);
				}
				this.visibleFieldsCache.put(fieldName, license);
				return license;
			}
		} else {
			return true;
		}
	}

	/**
	 * Same scheme as isFieldVisible, except the rule type is upper-cased before it is compared.
	 */
	public boolean isReferenceVisible(String referenceName, EntityReference reference) {
		if (references.containsKey(referenceName)) {
			if (this.visibleReferencesCache.containsKey(referenceName)) {
				return this.visibleReferencesCache.get(referenceName);
			} else {
				ProfileProperties prop = references.get(referenceName);
				String type = prop.getType().toUpperCase();
				boolean license = false;
				if (PropertyTypes.PROFILE.type.equals(type)) {
					license = temPerfilLicenciado(prop);
				} else if (PropertyTypes.OPCIONAL.type.equals(type)) {
					license = this.temProdutoLicenciado(prop);
				}
				this.visibleReferencesCache.put(referenceName, license);
				return license;
			}
		} else {
			return true;
		}
	}

	public long getLastUpdateLicense() {
		return this.lastUpdateLicense;
	}

	/**
	 * The caches are built here because they are final; a message is printed when SASComm reports
	 * company validation as disabled.
	 */
	public ApplicationProfile() {
		this.visibleFieldsCache = Collections.synchronizedMap(new HashMap<BigDecimal, Boolean>());
		this.visibleReferencesCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
		this.empresasLicenciadasCache = Collections.synchronizedMap(new HashMap<BigDecimal, Boolean>());
		if (!SASComm.validaLicencaEmpresa()) {
			System.out.println(AgentContext.K(""));
		}
		this.lastUpdateLicense = System.currentTimeMillis();
	}

	/**
	 * Without procedure control every resource is allowed; with it, a resource must be in the map
	 * filled by carregarProcedimentos.
	 */
	public boolean isSasLicensedResource(String strResource) {
		if (!SASComm.isControlledByProcedures()) {
			return true;
		}
		return ApplicationProfile.procedimentos.getRecursos().containsKey(strResource);
	}

	/**
	 * Looks up the resource id tied to the menu, using a second query parameter chosen by isJivaW.
	 * A menu with no resource id is licensed, except that with isJivaW a second lookup runs and
	 * the menu is licensed only if that lookup also finds nothing; otherwise isSasLicensedProduct
	 * decides.
	 */
	public boolean isSasLicencedMenu(BigDecimal nuMnu, JdbcWrapper wrapper) throws Exception {
		String strResource = 
				(String) NativeSql.getColumnValue(
						ArquivoUpload.K(""), AgentContext.K(""), 
						ArquivoUpload.K(""), new Object[] { nuMnu, 
								this.isJivaW() ? AgentContext.K("") : ArquivoUpload.K("")
				});

		if ((strResource == null) && this.isJivaW()) {
			String strResourceJiva = (String) NativeSql.getColumnValue(
					AgentContext.K(""), ArquivoUpload.K(""), AgentContext.K(""), 
					new Object[] { nuMnu, ArquivoUpload.K("") });

			if (strResourceJiva == null) {
				return true;
			}
			return false;
		}
		if (strResource == null) {
			return true;
		}
		return this.isSasLicensedProduct(strResource);
	}

	/**
	 * Failures from the registry removal are swallowed, so the local cache entry is removed even
	 * when the registry call throws.
	 */
	public void removeEmpresaLicenciadaFromCache(BigDecimal codEmp) {
		this.empresasLicenciadasCache.remove(codEmp);

		// Atualiza o cache do RegistroEmpresaSemLicenca também...
		try {
			RegistroEmpresaSemLicenca.getInstance().remove(codEmp);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing unless SAS is present and company validation is on; a null or zero company code
	 * is skipped as well.
	 */
	public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		if (MGEUtils.isSasPresent() && SASComm.validaLicencaEmpresa()) {
			if ((codEmp == null) || (codEmp.intValue() == 0)) {
				return;
			}

			Boolean isLicensed = this.empresasLicenciadasCache.get(codEmp);
			// Only a cached true skips the query; a missing entry or a cached false leads to a
			// fresh lookup.
			if ((isLicensed == null) || !isLicensed) {
				logDebug(ArquivoUpload.K("") + isLicensed);
				NativeSql sql = null;
				try {
					sql = new NativeSql(jdbc);
					sql.appendSql(AgentContext.K(""));
					sql.addParameter(codEmp);
					ResultSet rset = sql.executeQuery();
					if (rset.next()) {
						BigDecimal cnpj = rset.getBigDecimal(ArquivoUpload.K(""));
						logDebug(AgentContext.K("") + cnpj);
						// The company's number from the query row is checked against the licensed
						// identifier list from SASComm.
						isLicensed = SASComm.getLicensedCnpjCpf().contains(cnpj);
						logDebug(ArquivoUpload.K("") + cnpj + AgentContext.K("") + isLicensed);
						this.empresasLicenciadasCache.put(codEmp, Boolean.FALSE);
					}
				} finally {
					NativeSql.releaseResources(sql);
				}
			}

			RegistroEmpresaSemLicenca registro = RegistroEmpresaSemLicenca.getInstance();

			// A null flag means no row was found for the company, and that case is handled like a
			// licensed one, clearing the company from the registry.
			if ((isLicensed == null) || isLicensed) {
				registro.remove(codEmp);
				logDebug(ArquivoUpload.K("") + codEmp);
			} else {
				logDebug(AgentContext.K("") + codEmp);

				// An unlicensed company is refused with an AuthorizationException only once the
				// registry says its extra period has run out; before that the call returns
				// normally.
				if (registro.expirouPrazoExtra(codEmp)) {
					logDebug(ArquivoUpload.K("") + codEmp);
					StringBuilder sb = new StringBuilder();
					sb.append(AgentContext.K(""));
					sb.append(codEmp);
					sb.append(ArquivoUpload.K(""));

					throw SKError.registry(TSLevel.ERROR, AgentContext.K(""), new AuthorizationException(sb.toString()));
				}
			}
		}
	}

	public Map<BigDecimal, Boolean> getEmpresasLicenciadasCache() {
		return Collections.unmodifiableMap(this.empresasLicenciadasCache);
	}

	/**
	 * Output appears only when a system boolean property is true or an MBean property equals a
	 * fixed value.
	 */
	private void logDebug(String msg) {
		if (Boolean.getBoolean(ArquivoUpload.K("")) || AgentContext.K("").equals(SankhyawMBeanImpl.getMBeanProperty(ArquivoUpload.K("")))) {
			System.out.println(AgentContext.K("")  + msg);
		}
	}

	/**
	 * True as soon as any listed product is licensed; an empty list gives false.
	 */
	private boolean temProdutoLicenciado(ProfileProperties prop) {
		Collection<String> values = prop.getValues();
		for (String prodUID : values) {
			if (this.isSasLicensedProduct(prodUID)) {
				return true;
			}
		}
		return false;
	}

	public Procedimentos getProcedimentos() {
		return ApplicationProfile.procedimentos;
	}

	/**
	 * Each row's first column holds text with a bracketed list of key=value pairs; the code cuts
	 * from a marker up to the first ']', keeps what is inside the brackets and tokenizes it. A
	 * token without '=' makes substring throw and aborts the whole load.
	 */
	private void carregarReferencias(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(ArquivoUpload.K(""));
		sql.appendSql(AgentContext.K(""));
		sql.appendSql(ArquivoUpload.K(""));
		sql.appendSql(AgentContext.K(""));
		// Dialect 1 gets a different SQL fragment from every other dialect.
		if (jdbc.getDialect() != 1) {
			sql.appendSql(ArquivoUpload.K(""));
		} else {
			sql.appendSql(AgentContext.K(""));
		}
		sql.setNamedParameter(ArquivoUpload.K(""), AgentContext.K(""));

		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			String linha = rset.getString(1);
			int inicio = linha.indexOf(ArquivoUpload.K(""));
			linha = linha.substring(inicio, linha.indexOf(']') + 1);
			inicio = linha.indexOf('[') + 1;
			linha = linha.substring(inicio, linha.indexOf(']')).trim();
			StringTokenizer tk = new StringTokenizer(linha, AgentContext.K(""));
			while (tk.hasMoreTokens()) {
				String propriedade = tk.nextToken();
				int i = propriedade.indexOf('=');
				String chave = propriedade.substring(0, i).trim().toUpperCase();
				String valor = propriedade.substring(i + 1).trim();

				// Only the matching key is parsed into a rule; rules that parse to null are
				// skipped.
				if (ArquivoUpload.K("").equals(chave)) {
					ProfileProperties prop = parseReferencia(valor);
					if (prop == null) {
						continue;
					}
					this.references.put(rset.getString(2) + AgentContext.K("") + rset.getString(3), prop);
				}
			}
		}
	}

	/**
	 * When the resource stream is null, nothing is cleared and the previous catalog stays. Any
	 * exception while reading or parsing is turned into a registered IllegalStateException.
	 */
	private void carregarProcedimentos(Integer versaoContrato, Collection<Integer> procedimentos) {
		InputStream stream = null;
		try {
			CryptStreamBuilder.buildStreams();

			String contextPath = ArquivoUpload.K("");

			stream = CryptStreamBuilder.wrapInputStream(getClass().getResourceAsStream(contextPath));
			if (stream != null) {
				ApplicationProfile.procedimentos.getList().clear();
				Document doc = new SAXBuilder().build(stream);
				Element raiz = doc.getRootElement();
				Collection<Element> childs = raiz.getChildren();

				for (Element eProc : childs) {
					Integer nuProc = Integer.valueOf(eProc.getAttributeValue(AgentContext.K("")));

					if (nuProc == null) {
						continue;
					}

					// Procedures are kept only when their line attribute matches this profile's
					// line id.
					if (!this.idLinhaCorresponde(eProc.getAttributeValue(ArquivoUpload.K("")))) {
						continue;
					}

					Procedimento proc = new Procedimento();
					proc.nuProc = nuProc;

					// A null or empty procedure collection skips every procedure, leaving the
					// catalog list empty.
					if ((procedimentos == null) || procedimentos.isEmpty()) {
						continue;
					}

					if (!procedimentos.contains(nuProc)) {
						continue;
					}

					// Resources are filtered by line id and by the contract version range before
					// they are added.
					List<Element> recs = eProc.getChildren(AgentContext.K(""));
					proc.recursos = new ArrayList<Procedimento.Recurso>();
					proc.descr = eProc.getAttributeValue(ArquivoUpload.K(""));

					for (Element eRecurso : recs) {
						if (this.idLinhaCorresponde(eRecurso.getAttributeValue(AgentContext.K("")))) {
							String rid = eRecurso.getAttributeValue(ArquivoUpload.K(""));

							Integer min = null;
							Integer max = null;
							try {
								min = eRecurso.getAttribute(AgentContext.K(""))
										.getIntValue();
							} catch (Exception e) {
							}
							try {
								max = eRecurso.getAttribute(ArquivoUpload.K(""))
										.getIntValue();
							} catch (Exception e) {
							}
							// Bounds are inclusive, and a missing or unparsable bound means no
							// limit. For example, contract version 5 with min 3 and no max passes,
							// while min 6 fails.
							boolean condMin = (min == null) || (versaoContrato.intValue() >= min.intValue());

							boolean condMax = (max == null) || (versaoContrato.intValue() <= max.intValue());

							if (condMax && condMin) {
								Procedimento.Recurso recurso = new Procedimento.Recurso();
								recurso.descr = eRecurso.getAttributeValue(AgentContext.K(""));
								recurso.max = max;
								recurso.min = min;
								recurso.resourceID = rid;
								recurso.seqRec = Integer.valueOf(eRecurso.getAttributeValue(ArquivoUpload.K("")));
								recurso.subID = eRecurso.getAttributeValue(AgentContext.K(""));
								recurso.tipo = Tipo.TL.equals(eRecurso.getAttributeValue(ArquivoUpload.K(""))) ? Tipo.TL : Tipo.BT;

								proc.recursos.add(recurso);

								// A resource id offered by several procedures ends up mapped to
								// the last one processed.
								ApplicationProfile.procedimentos.getRecursos().put(rid, nuProc);
							}
						}
					}
					ApplicationProfile.procedimentos.getList().add(proc);
				}
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, AgentContext.K(""), new IllegalStateException(
					ArquivoUpload.K("")));
		}
	}

	/**
	 * An empty or null attribute matches every line; a list attribute matches when any element
	 * equals the line id; a single value must match exactly. For example, with line id L an
	 * attribute listing L among others matches, while a single M does not. A blank line id is
	 * replaced by a fixed default first.
	 */
	private boolean idLinhaCorresponde(String atribuidos) {
		String identificacao = this.getIdLinha();
		if ((identificacao == null) || (identificacao.length() == 0)) {
			identificacao = ArquivoUpload.K("");
		}

		boolean corresponde = false;

		if ((atribuidos != null) && (atribuidos.length() > 0)) {
			if (atribuidos.contains(AgentContext.K(""))) {
				String[] atr = atribuidos.split(ArquivoUpload.K(""));
				for (String att : atr) {
					if (identificacao.equals(att)) {
						corresponde = true;
					}
				}
			} else {
				corresponde = identificacao.equals(atribuidos);
			}
		} else {
			corresponde = true;
		}

		return corresponde;
	}

	/**
	 * Registers the listener before loading, so license updates reach this instance from then on.
	 * Field rules load first and reference rules second, on one session; any failure is rethrown
	 * as a registered IllegalArgumentException, and the session is always closed.
	 */
	protected void loadProperties() {
		SASComm.setSASLicenseUpdatedListener(this);

		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(AgentContext.K(""));
			sql.setNamedParameter(ArquivoUpload.K(""), AgentContext.K(""));

			ResultSet rset = sql.executeQuery();

			while (rset.next()) {
				ProfileProperties prop = parseReferencia(rset.getString(1));
				if (prop == null) {
					continue;
				}
				fields.put(rset.getBigDecimal(2), prop);
			}

			this.carregarReferencias(jdbc);
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, ArquivoUpload.K(""), new IllegalArgumentException(
					e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Relies on profileId set through setProfileID. A rule that does not list the profile gives
	 * false; a listed profile without product options gives true; with options, at least one
	 * product must be licensed.
	 */
	private boolean temPerfilLicenciado(ProfileProperties prop) {
		Collection<String> profiles = prop.getValues();
		if (!profiles.contains(this.profileId)) {
			return false;
		}

		if (!prop.getProfileOpts().containsKey(this.profileId)) {
			return true;
		}

		Collection<String> produtos = prop.getProfileOpts().get(this.profileId);
		for (String produto : produtos) {
			if (this.isSasLicensedProduct(produto)) {
				return true;
			}
		}

		return false;
	}

	protected void setProfileID(String profileId) {
		this.profileId = profileId;
	}

	/**
	 * Runs only when a system boolean property is false and the email controller reports an
	 * internal setup. Server settings load from a path held in a system property; if that fails
	 * the trace is printed and the method returns. When the larger of the two pool sizes exceeds
	 * 20, both are set to 20 and saved, so min 5 and max 50 become 20 and 20, while 5 and 15 stay
	 * as they are. A failed save is reported and rethrown.
	 */
	public void verificacaoPoolConexaoInterno() {
		if (!Boolean.getBoolean(AgentContext.K("")) && EmailController.getInstance().isInternal()) {
			Server server;
			DataSource dataSource;
			int max;
			try {
				File file = new File(System.getProperty(ArquivoUpload.K("")));
				server = Server.instance(file);
				server.loadDataSource(new DefaultMsgHandler());
				dataSource = server.getDataSource();
				max = Math.max(dataSource.getPoolSizeMin(), dataSource.getPoolSizeMax());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (max > TAMANHO_POOL) {
				dataSource.setPoolSizeMin(TAMANHO_POOL);
				dataSource.setPoolSizeMax(TAMANHO_POOL);
				File file = new File(server.getDeploymentDir(), AgentContext.K(""));
				try {
					dataSource.save(file, ArquivoUpload.K(""));
				} catch (Exception e) {
					StringBuilder sb = new StringBuilder();
					sb.append(AgentContext.K(""));
					sb.append(TAMANHO_POOL);
					sb.append(ArquivoUpload.K(""));
					System.err.println(AgentContext.K(""));
					System.err.println(sb.toString());
					System.err.println(ArquivoUpload.K(""));
					throw SKError.registry(TSLevel.ERROR, AgentContext.K(""), new IllegalStateException(sb.toString()));
				}
			}
		}
	}

	/**
	 * A value that the keyword pattern does not match raises a registered IllegalStateException.
	 * The type comes from the whole match when that equals CONDICIONAL, otherwise from group 1.
	 * Only PROFILE rules produce an object; every other type returns null, which callers skip.
	 */
	private static ProfileProperties parseReferencia(String valor) throws Exception {
		ProfileProperties p = new ProfileProperties();

		Matcher m = padrao.matcher(valor.trim());
		if (!m.find()) {
			throw SKError.registry(TSLevel.ERROR, AgentContext.K(""), new IllegalStateException(
					ArquivoUpload.K("") + valor));
		}

		if (PropertyTypes.CONDICIONAL.type.equals(m.group(0))) {
			p.type = m.group(0);
		} else {
			p.type = m.group(1);
		}

		if (PropertyTypes.PROFILE.type.equals(p.type)) {
			String licencas = m.group(2);
			StringTokenizer tk = null;

			licencas = StringUtils.replaceString(licencas, AgentContext.K(""), "")
					.trim();
			licencas = StringUtils.replaceString(licencas, ArquivoUpload.K(""), "")
					.trim();

			// Each match yields a profile id in group 1 and an optional product list in group 2;
			// the list is tokenized and blank tokens are dropped.
			Matcher mLicencas = Pattern.compile(AgentContext.K(""))
					.matcher(licencas);

			while (mLicencas.find()) {
				// Reuses an existing list when the same profile id appears twice, so its products
				// accumulate.
				Collection<String> colOpcionais = p.profileOpts.get(mLicencas.group(1));
				if (colOpcionais == null) {
					colOpcionais = new ArrayList<String>();
				}

				if (mLicencas.group(2) != null) {
					licencas = mLicencas.group(2).replaceAll(ArquivoUpload.K(""), "");
					tk = new StringTokenizer(licencas, AgentContext.K(""));
					while (tk.hasMoreTokens()) {
						String licenca = tk.nextToken().trim();
						if (StringUtils.getEmptyAsNull(licenca) == null) {
							continue;
						}
						colOpcionais.add(licenca);
					}
				}

				// Options are stored only when non-empty, so a profile with no products passes
				// temPerfilLicenciado on being listed alone; the profile id is added to values
				// either way.
				if (!colOpcionais.isEmpty()) {
					p.profileOpts.put(mLicencas.group(1), colOpcionais);
				}
				p.values.add(mLicencas.group(1));
			}

			return p;
		}

		return null;
	}
}// end class
