/*
 * Decides whether dictionary fields and entity links are shown for the current profile and SAS
 * license, checks that a company is licensed, and keeps the resources licensed by procedure.
 * loadProperties registers this object as the license listener, reads APP_PROFILE expressions for
 * fields (TDDPCO) and links (TDDLIG), and parses each one into ProfileProperties. isFieldVisible
 * and isReferenceVisible look up those rules, compare them with the profileID given to
 * setProfileID and ask the subclass through isSasLicensedProduct. Each answer is cached until
 * licenseUpdated clears the caches. licenseUpdated also rebuilds the shared static PROCEDIMENTOS
 * from an XML resource, and isSasLicensedResource reads it.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.util.CryptStreamBuilder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class ApplicationProfile implements SASComm.SASLicenseUpdatedListener {

	/**
	 * Letter codes that open an APP_PROFILE expression; the type strings are compared with the
	 * groups captured by patternPropertyStructure.
	 */
	enum PropertyTypes {
		PROFILE("P"), OPCIONAL("O"), CONDICIONAL("C");

		String type;

		PropertyTypes(String type) {
			this.type = type;
		}

	}

	/**
	 * Kind of a procedure resource; when the XML attribute tipo is exactly "BT" the resource is
	 * BT, and any other value or a missing attribute gives TL.
	 */
	enum Tipo {
		TL, BT
	}

	/**
	 * Parsed rules keyed by the NUCAMPO read from TDDPCO; a field with no entry is always visible.
	 */
	protected Map<BigDecimal, ProfileProperties> fields = Collections.synchronizedMap(new HashMap<BigDecimal, ProfileProperties>());

	/**
	 * Parsed rules keyed by "originInstanceName-destinationInstanceName", built in
	 * loadReferencesProperties; a key with no entry is always visible.
	 */
	protected Map<String, ProfileProperties> references = new HashMap<String, ProfileProperties>();

	/**
	 * Memoized isFieldVisible results per field number; licenseUpdated clears them.
	 */
	protected final Map<BigDecimal, Boolean> visibleFieldsCache = Collections.synchronizedMap(new HashMap<BigDecimal, Boolean>());

	protected final Map<String, Boolean> visibleReferencesCache = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * Company code to licensed flag, filled by validaLicencaEmpresa and cleared on license update
	 * or per company.
	 */
	protected final Map<BigDecimal, Boolean> empresasLicenciadasCache = Collections.synchronizedMap(new HashMap<BigDecimal, Boolean>());

	/**
	 * Accepts either a bare "C" or "P:(...)" / "O:(...)", with group 1 holding the letter and
	 * group 2 the text inside the parentheses, which may not contain ')'.
	 */
	private static final Pattern patternPropertyStructure = Pattern.compile("^(?:C|(P|O)\\:\\(([^)]+)\\))$");

	/**
	 * Static, so every profile instance shares one set of licensed procedures and resources.
	 */
	private static final Procedimentos PROCEDIMENTOS = new Procedimentos();

	private final static String PROPERTY_NAME = "APP_PROFILE";

	private String profileID;

	private long lastUpdateLicense;

	public ApplicationProfile() {
		if (!SASComm.validaLicencaEmpresa())
			System.out.println("Encontrado token para validação de empresa!");
		lastUpdateLicense = System.currentTimeMillis();
	}

	protected void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/**
	 * Any failure while reading, including an invalid expression, is rethrown as
	 * IllegalArgumentException, and the session is closed in every case.
	 */
	protected void loadProperties() {
		SASComm.setSASLicenseUpdatedListener(this);

		JdbcWrapper jdbc = null;
		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT VALOR, NUCAMPO FROM TDDPCO WHERE UPPER(NOME) = :NOME");
			sql.setNamedParameter("NOME", PROPERTY_NAME);
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				// Non-P expressions come back null and are skipped, so only profile rules end up
				// in fields.
				ProfileProperties profProperties = getProfileProperties(rset.getString(1));
				if (profProperties == null) {
					continue;
				}
				fields.put(rset.getBigDecimal(2), profProperties);
			}

			loadReferencesProperties(jdbc);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs on the session opened by loadProperties, which is still open here and is closed only by
	 * its finally block.
	 */
	private void loadReferencesProperties(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("	SELECT LIG.EXPRESSAO, INSTORIG.NOMEINSTANCIA, INSTDEST.NOMEINSTANCIA " + "		FROM TDDLIG LIG, TDDINS INSTORIG, TDDINS INSTDEST "
				+ "		WHERE INSTORIG.NUINSTANCIA = LIG.NUINSTORIG " + "		AND INSTDEST.NUINSTANCIA = LIG.NUINSTDEST ");
		// Dialect 1 gets the expression cast to VARCHAR(4000) before LIKE, and other dialects
		// apply LIKE to the column directly.
		if (jdbc.getDialect() != 1) {
			sql.appendSql(" AND LIG.EXPRESSAO LIKE :EXP");
		} else {
			sql.appendSql(" AND CAST(LIG.EXPRESSAO AS VARCHAR(4000)) LIKE :EXP");
		}
		sql.setNamedParameter("EXP", "%" + PROPERTY_NAME + "%");
		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			String criterio = rset.getString(1);
			// Cuts the text between "@ref-param[" and the first ']', then splits it on ';' into
			// name=value pairs and keeps only the APP_PROFILE pair. For example
			// "@ref-param[APP_PROFILE=P:(SW)]" yields the value "P:(SW)".
			String cfg = criterio.substring(criterio.indexOf("@ref-param["), criterio.indexOf(']') + 1);
			cfg = cfg.substring(cfg.indexOf('[') + 1, cfg.indexOf(']')).trim();
			StringTokenizer tokenizer = new StringTokenizer(cfg, ";");
			while (tokenizer.hasMoreTokens()) {
				String cmd = tokenizer.nextToken();
				int attribIndex = cmd.indexOf('=');
				String propName = cmd.substring(0, attribIndex).trim().toUpperCase();
				String propertyValue = cmd.substring(attribIndex + 1).trim();
				if (!PROPERTY_NAME.equals(propName))
					continue;
				ProfileProperties profProperties = getProfileProperties(propertyValue);
				if (profProperties == null)
					continue;
				references.put(rset.getString(2) + "-" + rset.getString(3), profProperties);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ProfileProperties getProfileProperties(String propertyValue) throws Exception {
		ProfileProperties profileProperties = new ProfileProperties();
		Matcher matcher = patternPropertyStructure.matcher(propertyValue.trim());
		if (matcher.find()) {
			// Group 0 is the whole match, so it equals "C" only for the bare conditional form, and
			// group 1 is null in that case.
			if (PropertyTypes.CONDICIONAL.type.equals(matcher.group(0))) {
				profileProperties.type = matcher.group(0);
			} else {
				profileProperties.type = matcher.group(1);
			}
			if (PropertyTypes.PROFILE.type.equals(profileProperties.type)) {
				String values = matcher.group(2);
				values = StringUtils.replaceString(values, "(", "").trim();
				values = StringUtils.replaceString(values, ")", "").trim();
				StringTokenizer tokenizer = new StringTokenizer(values, ",");
				while (tokenizer.hasMoreTokens()) {
					String value = tokenizer.nextToken().trim();
					int profileOptStartIndex = value.indexOf("{");
					int profileOptEndIndex = value.indexOf("}");
					if ((profileOptStartIndex > -1) && (profileOptEndIndex > -1)) {
						String opts = value.substring(profileOptStartIndex + 1, profileOptEndIndex).trim();
						// Keeps only digits and commas inside the braces, so "{ 12, x15 }" becomes
						// "12,15".
						opts = opts.replaceAll("[^\\d,]", "");
						// The profile name without its braces is what gets added to values and
						// used as the key in profileOpts.
						value = value.substring(0, profileOptStartIndex).trim();
						if (!StringUtils.isEmpty(opts)) {
							profileProperties.profileOpts.put(value, Arrays.asList(opts.split(",")));
						} else {
							throw new IllegalStateException("Expressão inválida: " + propertyValue);
						}
					}
					profileProperties.values.add(value);
				}
			} else {
				return null;
			}

		} else {
			throw new IllegalStateException("Expressão inválida: " + propertyValue);
		}
		return profileProperties;
	}

	/**
	 * The field argument is not used. The result depends on nuCampo and the rules loaded earlier.
	 * Any type other than P or O caches and returns false.
	 */
	public boolean isFieldVisible(BigDecimal nuCampo, Object field) {
		if (fields.containsKey(nuCampo)) {

			if (visibleFieldsCache.containsKey(nuCampo)) {
				return visibleFieldsCache.get(nuCampo);
			}

			ProfileProperties profileProperties = fields.get(nuCampo);
			String type = profileProperties.getType();
			boolean isVisible = false;
			if (PropertyTypes.PROFILE.type.equals(type)) {
				isVisible = isVisibleInProfile(profileProperties);
			} else if (PropertyTypes.OPCIONAL.type.equals(type)) {
				isVisible = isVisibleInOpcional(profileProperties);
			}
			visibleFieldsCache.put(nuCampo, isVisible);

			return isVisible;
		} else {
			return true;
		}
	}

	/**
	 * Works like isFieldVisible but for link keys, and upper-cases the stored type before
	 * comparing it.
	 */
	public boolean isReferenceVisible(String chaveLigacao, EntityReference reference) {
		if (references.containsKey(chaveLigacao)) {
			if (visibleReferencesCache.containsKey(chaveLigacao)) {
				return visibleReferencesCache.get(chaveLigacao);
			}

			ProfileProperties profileProperties = references.get(chaveLigacao);
			String type = profileProperties.getType().toUpperCase();
			boolean isVisible = false;
			if (PropertyTypes.PROFILE.type.equals(type)) {
				isVisible = isVisibleInProfile(profileProperties);
			} else if (PropertyTypes.OPCIONAL.type.equals(type)) {
				isVisible = isVisibleInOpcional(profileProperties);
			}
			visibleReferencesCache.put(chaveLigacao, isVisible);

			return isVisible;
		} else {
			return true;
		}
	}

	/**
	 * Visible only if the current profileID is listed. If that profile also has product options,
	 * at least one of them must be licensed. For example, with values [SW] and opts SW→[12,15],
	 * visibility depends on whether 12 or 15 is licensed.
	 */
	private boolean isVisibleInProfile(ProfileProperties profileProperties) {
		if (!profileProperties.getValues().contains(this.profileID)) {
			return false;
		}
		if (!profileProperties.getProfileOpts().containsKey(this.profileID)) {
			return true;
		}
		for (String product : profileProperties.getProfileOpts().get(this.profileID)) {
			if (isSasLicensedProduct(product)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * For O rules, values hold product ids, and one licensed product is enough.
	 */
	private boolean isVisibleInOpcional(ProfileProperties profileProperties) {
		for (String product : profileProperties.getValues()) {
			if (isSasLicensedProduct(product)) {
				return true;
			}
		}
		return false;
	}

	abstract public String getProfileId();

	abstract public String getIdLinha();

	abstract public boolean isMeldariaW();

	abstract public boolean isMeldariaWExpress();

	abstract public boolean isJivaW();

	abstract public String getDescriptionModuleID();

	abstract public String getDescriptionOptID();

	abstract public boolean isSasLicensedProduct(String id);

	abstract public boolean isResourceIDAllowedWithoutProduct(String resId);

	abstract public String getPkgRepositoryDefaultUrl();

	public long getLastUpdateLicense() {
		return lastUpdateLicense;
	}

	@Override
	public synchronized void licenseUpdated() throws Exception {
		visibleFieldsCache.clear();
		visibleReferencesCache.clear();
		empresasLicenciadasCache.clear();
		lastUpdateLicense = System.currentTimeMillis();
		if (SASComm.isControlledByProcedures()) {
			loadResourcesByProcedures(SASComm.getContractVersion(), SASComm.getProcedures());
		} else {
			// Without procedure control only the procedure list is emptied, and
			// isSasLicensedResource then allows everything.
			PROCEDIMENTOS.getList().clear();
		}
	}

	/**
	 * Exceptions from the registry are swallowed, so the cache entry is removed even if the
	 * registry fails.
	 */
	public void removeEmpresaLicenciadaFromCache(BigDecimal codEmp) {
		empresasLicenciadasCache.remove(codEmp);
		try {
			RegistroEmpresaSemLicenca.getInstance().remove(codEmp);
		} catch (Exception e) {

		}
	}

	/**
	 * Read-only view, and changes to the cache still show through it.
	 */
	public Map<BigDecimal, Boolean> getEmpresasLicenciadasCache() {
		return Collections.unmodifiableMap(empresasLicenciadasCache);
	}

	class ProfileProperties {
		private String type;

		private Collection<String> values = new ArrayList<String>();

		private Map<String, Collection<String>> profileOpts = new HashMap<String, Collection<String>>();

		public ProfileProperties() {

		}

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
	 * Does nothing when SAS is absent, company validation is off, or the code is null or zero. A
	 * cached true skips the query, while null or false queries TSIEMP again. A company with no row
	 * leaves licenced null and is treated as licensed. For example, if code 5 has a CGC that is
	 * not in the licensed set, the cache stores false, and once the registry reports that its
	 * extra period has expired an AuthorizationException is thrown.
	 */
	public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		if (!MGEUtils.isSasPresent() || !SASComm.validaLicencaEmpresa())
			return;

		if (codEmp == null || codEmp.intValue() == 0)
			return;

		Boolean licenced = empresasLicenciadasCache.get(codEmp);
		if (licenced == null || !licenced) {
			NativeSql sql = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT RTRIM(CGC) AS CGC FROM TSIEMP WHERE CODEMP = ? ");
				sql.addParameter(codEmp);

				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					licenced = SASComm.getLicensedCnpjCpf().contains(rs.getBigDecimal("CGC"));
					empresasLicenciadasCache.put(codEmp, licenced);
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}

		RegistroEmpresaSemLicenca regEmpresaSemLicenca = RegistroEmpresaSemLicenca.getInstance();
		if (licenced == null || licenced) {
			regEmpresaSemLicenca.remove(codEmp);
		} else if (regEmpresaSemLicenca.expirouPrazoExtra(codEmp)) {
			StringBuilder valErrMsg = new StringBuilder();
			valErrMsg.append("A empresa ");
			valErrMsg.append(codEmp);
			valErrMsg.append(" não está licenciada para uso no sistema!");
			throw new AuthorizationException(valErrMsg.toString());
		}
	}

	/**
	 * Builds PROCEDIMENTOS from ResourcesByProcedures.xml read through CryptStreamBuilder. A
	 * procedure is kept only if its linhas match and its nuProc is licensed. Each resource is also
	 * filtered by linhas and by an inclusive min..max contract-version range, where a missing
	 * bound is open. For example, with min 3 and no max, version 5 is included and version 2 is
	 * not. Any error becomes an IllegalStateException without its cause.
	 */
	private void loadResourcesByProcedures(Integer versaoContrato, Collection<Integer> licensedProcedures) {
		try {
			CryptStreamBuilder.buildStreams();
			InputStream is = CryptStreamBuilder.wrapInputStream(getClass().getResourceAsStream("ResourcesByProcedures.xml"));
			if (is != null) {
				PROCEDIMENTOS.getList().clear();
				SAXBuilder builder = new SAXBuilder();
				Document doc = builder.build(is);
				List<Element> procedimentos = doc.getRootElement().getChildren();
				for (Element procedimento : procedimentos) {
					Integer nuProc = Integer.valueOf(procedimento.getAttributeValue("nuProc"));
					if (nuProc == null)
						continue;

					String linhasStr = procedimento.getAttributeValue("linhas");
					if (!possuiLinha(linhasStr))
						continue;
					Procedimento novoProcedimento = new Procedimento();
					novoProcedimento.nuProc = nuProc;
					if (licensedProcedures != null && (!licensedProcedures.isEmpty()) && licensedProcedures.contains(nuProc)) {
						List<Element> recursos = procedimento.getChildren("recurso");
						novoProcedimento.recursos = new ArrayList<Procedimento.Recurso>();
						novoProcedimento.descr = procedimento.getAttributeValue("descr");
						for (Element recurso : recursos) {
							String linhasRec = recurso.getAttributeValue("linhas");
							if (!possuiLinha(linhasRec))
								continue;
							String resourceID = recurso.getAttributeValue("resourceID");
							Integer min = null;
							Integer max = null;

							// A missing or non-integer min or max leaves the bound null, so that
							// side is not checked.
							try {
								min = recurso.getAttribute("min").getIntValue();
							} catch (Exception e) {
							}

							try {
								max = recurso.getAttribute("max").getIntValue();
							} catch (Exception e) {
							}

							boolean validaVerMin = min == null || versaoContrato >= min;
							boolean validaVerMax = max == null || versaoContrato <= max;
							if (validaVerMax && validaVerMin) {
								Procedimento.Recurso novoRecurso = new Procedimento.Recurso();
								novoRecurso.descr = recurso.getAttributeValue("descr");
								novoRecurso.max = max;
								novoRecurso.min = min;
								novoRecurso.resourceID = resourceID;
								novoRecurso.seqRec = Integer.valueOf(recurso.getAttributeValue("seqRec"));
								novoRecurso.subID = recurso.getAttributeValue("subID");
								novoRecurso.tipo = Tipo.BT.name().equals(recurso.getAttributeValue("tipo")) ? Tipo.BT : Tipo.TL;
								novoProcedimento.recursos.add(novoRecurso);
								// Records which procedure licenses each resourceID, and
								// isSasLicensedResource looks resources up here.
								PROCEDIMENTOS.getRecursos().put(resourceID, nuProc);
							}
						}
						PROCEDIMENTOS.getList().add(novoProcedimento);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao carregar recursos por procedimentos!");
		}
	}

	public boolean isSasLicensedResource(String resourceID) {
		if (!SASComm.isControlledByProcedures()) {
			return true;
		}
		return PROCEDIMENTOS.getRecursos().containsKey(resourceID);
	}

	public Procedimentos getProcedimentos() {
		return PROCEDIMENTOS;
	}

	/**
	 * Verifica se o recurso se aplica à linha do sistema. Regras: 1 - Caso a linha obtida por
	 * getIdLinha() seja vazia ou nula, considera "JV" como default. 2 - Caso seja informada apenas
	 * uma linha, ela é comparada com a linha da implantação. 3 - Caso sejam informadas múltiplas
	 * linhas separadas por vírgula, basta uma delas ser igual à linha da implantação. Sem linhas
	 * informadas, o valor é true.
	 * 
	 * @param linhasStr
	 * @return true, caso o recurso se aplique à linha da implantação
	 */
	private boolean possuiLinha(String linhasStr) {
		String id = getIdLinha();
		if (id == null || id.length() == 0) {
			id = "JV";
		}
		if (linhasStr != null && linhasStr.length() > 0) {
			// With an empty getIdLinha, "SW,JV" matches through the default JV, and the single
			// value "SW" returns false.
			if (linhasStr.contains(",")) {
				String[] linhas = linhasStr.split(",");
				boolean possui = false;
				for (String linha : linhas) {
					if (id.equals(linha)) {
						possui = true;
					}
				}
				return possui;
			} else if (!id.equals(linhasStr)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Holder of the loaded procedures and of the resourceID-to-procedure map; both are returned
	 * directly and modified in place by the loader.
	 */
	public static class Procedimentos {
		public Collection<Procedimento> getList() {
			return procedimentos;
		}

		public Map<String, Integer> getRecursos() {
			return recursosPorProcedimentos;
		}

		private Collection<Procedimento> procedimentos = new ArrayList<Procedimento>();

		private Map<String, Integer> recursosPorProcedimentos = new HashMap<String, Integer>();
	}

	public static class Procedimento {
		/**
		 * Equality and hash use resourceID only, so resourceID must be non-null before these are
		 * used.
		 */
		public static class Recurso {
			public String descr;
			public Integer max;
			public Integer min;
			public String resourceID;
			public Integer seqRec;
			public String subID;
			public Tipo tipo;

			@Override
			public int hashCode() {
				return resourceID.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof Recurso) {
					Recurso recurso = (Recurso) o;
					return recurso.resourceID.equals(resourceID);
				}
				return false;
			}

		}

		public Collection<Recurso> recursos;

		public Integer nuProc;

		public String descr;

		/**
		 * Linear scan of recursos, which is null for procedures built without licensed resources.
		 */
		public boolean contains(String recursoID) {
			for (Recurso r : recursos) {
				if (r.resourceID.equals(recursoID)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Procedures are equal when their nuProc is equal, and nuProc must be set first.
		 */
		@Override
		public int hashCode() {
			return nuProc.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Procedimento) {
				Procedimento proc = (Procedimento) o;
				return proc.nuProc.equals(nuProc);
			}
			return false;
		}
	}
}
