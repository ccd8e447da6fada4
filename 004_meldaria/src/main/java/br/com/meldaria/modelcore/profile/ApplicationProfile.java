/*
 * Decides whether data-dictionary fields and entity references are shown for the current profile
 * and licensed products, and keeps the licensing procedures and resources that apply.
 * loadProperties registers this object as the license listener, then reads profile rules from the
 * database into fields and references, parsing each with parseProfileRule. isFieldVisible and
 * isReferenceVisible evaluate those rules on first use and memoize the answer in synchronized
 * caches. licenseUpdated clears every cache and rebuilds the shared static procedimentos from an
 * encrypted XML resource or a JSON string. validaLicencaEmpresa checks a company's registry number
 * against the licensed set and can refuse access with AuthorizationException.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgenteInfo;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthorizationException;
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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Subclasses supply the profile identity and the product license test. They must call setProfileID
 * before any visibility check, because isVisibleForProfile compares rule entries against
 * profileID.
 */
public abstract class ApplicationProfile implements SASComm.SASLicenseUpdatedListener {

    /**
     * Maps a company code to its last license result. validaLicencaEmpresa fills it,
     * licenseUpdated and removeEmpresaLicenciadaFromCache empty it, and
     * getEmpresasLicenciadasCache exposes it read-only.
     */
    protected final Map<BigDecimal, Boolean> empresasLicenciadasCache;
    /**
     * Upper bound that verificacaoPoolConexaoInterno applies to both the minimum and maximum
     * connection pool size.
     */
    private static final int POOL_SIZE_LIMIT = 20;

    /**
     * Reference rules keyed by a path built from two query columns in loadReferences; filled once
     * during loadProperties and read afterwards.
     */
    protected Map<String, ProfileProperties> references = new HashMap();
    /**
     * Field rules keyed by the instance number read from the second column in loadProperties.
     */
    protected Map<BigDecimal, ProfileProperties> fields = Collections.synchronizedMap(new HashMap());
    private String profileID;

    /**
     * Memoized visibility per instance number; a missing key means not yet evaluated, and
     * licenseUpdated clears the map so rules are rechecked against new licenses.
     */
    protected final Map<BigDecimal, Boolean> visibleFieldsCache = Collections.synchronizedMap(new HashMap<>());
    protected final Map<String, Boolean> visibleReferencesCache = Collections.synchronizedMap(new HashMap<>());

    public abstract String getProfileId();

    protected void setProfileID(String id) {
        this.profileID = id;
    }

    /**
     * When procedures do not control licensing every resource passes, as does any id with the
     * decoded prefix; otherwise the id must be a key of the recursos map filled by the procedure
     * loaders. A null id skips the prefix test and goes straight to the map lookup.
     */
    public boolean isSasLicensedResource(String resourceId) {
        if (!SASComm.isControlledByProcedures())
            return true;
        if (resourceId != null && resourceId.startsWith(BaseAgentClassLoader.decodeString("")))
            return true;

        return procedimentos.getRecursos().containsKey(resourceId);
    }

    public abstract boolean isResourceIDAllowedWithoutProduct(String resourceId);

    public abstract boolean isSasLicensedProduct(String resourceId);

    public abstract boolean isMeldariaWExpress();

    public abstract String getIdLinha();

    public abstract String getDescriptionOptID();

    public abstract String getDescriptionModuleID();

    public abstract boolean isMeldariaW();

    public abstract boolean isJivaW();

    public abstract String getPkgRepositoryDefaultUrl();

    /**
     * An instance number with no rule is always visible. Otherwise the rule's type picks the test:
     * PROFILE uses the profile and its products, OPCIONAL needs any listed product licensed, and
     * any other type yields false. The answer is cached until the next license update, so later
     * calls for the same number skip rule evaluation.
     */
    public boolean isFieldVisible(BigDecimal instanceNumber, Object fieldControlDescriptor) {
        if (!this.fields.containsKey(instanceNumber))
            return true;

        if (this.visibleFieldsCache.containsKey(instanceNumber))
            return ((Boolean) this.visibleFieldsCache.get(instanceNumber)).booleanValue();

        ProfileProperties rule = this.fields.get(instanceNumber);
        fieldControlDescriptor = rule;

        String type = rule.getType();
        boolean diplayed = false;

        // The stored type is compared as is here, while isReferenceVisible uppercases it first.
        if (PropertyTypes.PROFILE.type.equals(type)) {
            diplayed = isVisibleForProfile(rule);

        } else if (PropertyTypes.OPCIONAL.type.equals(type)) {
            diplayed = anyProductLicensed(rule);
        }
        // The result is cached even when false, so a hidden field stays hidden until
        // licenseUpdated clears the cache.
        this.visibleFieldsCache.put(instanceNumber, Boolean.valueOf(diplayed));
        return diplayed;
    }

    /**
     * Same decision as isFieldVisible, but keyed by reference path and with the rule type
     * uppercased before comparison; the entityReference argument is not consulted.
     */
    public boolean isReferenceVisible(String path, EntityReference entityReference) {
        if (!this.references.containsKey(path))
            return true;

        if (this.visibleReferencesCache.containsKey(path))
            return ((Boolean) this.visibleReferencesCache.get(path)).booleanValue();

        ProfileProperties rule = this.references.get(path);

        String type = rule.getType().toUpperCase();
        boolean diplayed = false;

        if (PropertyTypes.PROFILE.type.equals(type)) {
            diplayed = isVisibleForProfile(rule);

        } else if (PropertyTypes.OPCIONAL.type.equals(type)) {
            diplayed = anyProductLicensed(rule);
        }
        this.visibleReferencesCache.put(path, Boolean.valueOf(diplayed));
        return diplayed;
    }

    /**
     * The current profile must be listed in the rule's values. If the rule also lists products for
     * that profile, at least one must be licensed. Example: values [A, B] and opts {A: [P1, P2]}.
     * Profile A is visible only when P1 or P2 is licensed, B is always visible, and C is hidden.
     */
    private boolean isVisibleForProfile(ProfileProperties rule) {
        if (!rule.getValues().contains(this.profileID)) {
            return false;
        }
        // No product restriction for this profile
        if (!rule.getProfileOpts().containsKey(this.profileID))
            return true;

        for (String resourceId : rule.getProfileOpts().get(this.profileID)) {
            if (isSasLicensedProduct(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one listed product is licensed; an empty value list gives false.
     */
    private boolean anyProductLicensed(ProfileProperties rule) {
        for (String str : rule.getValues()) {

            if (isSasLicensedProduct(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the caller's open session and must run inside loadProperties. The query's last fragment
     * depends on the SQL dialect. Column 1 must hold option text with the decoded marker followed
     * by a bracketed list of key=value tokens. Only tokens whose uppercased key equals the decoded
     * constant become reference rules. A token without '=' or a row without the marker makes
     * substring throw, which aborts the whole load.
     */
    private void loadReferences(JdbcWrapper jdbcw) throws Exception {
        NativeSql nat = new NativeSql(jdbcw);

        nat.appendSql(BaseAgentClassLoader.decodeString(""));
        nat.appendSql(AgenteInfo.decodeString(""));
        nat.appendSql(BaseAgentClassLoader.decodeString(""));
        nat.appendSql(AgenteInfo.decodeString(""));

        if (jdbcw.getDialect() != 1) {
            nat.appendSql(BaseAgentClassLoader.decodeString(""));
        } else {
            nat.appendSql(AgenteInfo.decodeString(""));
        }

        nat.setNamedParameter(BaseAgentClassLoader.decodeString(""), AgenteInfo.decodeString(""));

        ResultSet rs = nat.executeQuery();

        while (rs.next()) {
            String row = rs.getString(1);
            // Options are written as key=value pairs between brackets
            int bI = row.indexOf(BaseAgentClassLoader.decodeString(""));
            // Cutting from the marker through the first ']' means the following indexOf('[') finds
            // the bracket belonging to that marker, not an earlier one in the row.
            row = row.substring(bI, row.indexOf(']') + 1);
            bI = row.indexOf('[') + 1;
            String opts = row.substring(bI, row.indexOf(']')).trim();
            for (StringTokenizer st = new StringTokenizer(opts, AgenteInfo.decodeString("")); st.hasMoreTokens(); ) {
                String str = st.nextToken();

                int separator = str.indexOf('=');
                String key = str.substring(0, separator).trim().toUpperCase();
                String value = str.substring(separator + 1).trim();
                if (!BaseAgentClassLoader.decodeString("").equals(key)) {
                    continue;
                }

                // parseProfileRule returns null for rule types other than PROFILE, so those
                // options are dropped.
                ProfileProperties rule = parseProfileRule(value);

                if (rule == null) {
                    continue;
                }

                // A later row with the same two columns overwrites the earlier rule for that path.
                this.references.put(rs.getString(2) + AgenteInfo.decodeString("") + rs.getString(3), rule);
            }
        }
    }

    /**
     * The whole entry must match entryPattern, or an error is registered and IllegalStateException
     * is thrown. The type comes from the whole match when it equals CONDICIONAL, otherwise from
     * group 1, and only PROFILE rules survive. The body in group 2 has two decoded substrings
     * removed. A second pattern then walks repeated profile entries, where group 1 is a profile id
     * and the optional group 2 is its list of products.
     */
    private static ProfileProperties parseProfileRule(String entry) throws Exception {
        ProfileProperties rule = new ProfileProperties();

        Matcher m = entryPattern.matcher(entry.trim());

        if (!m.find()) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new IllegalStateException(
                    AgenteInfo.decodeString("") + entry));
        }

        if (PropertyTypes.CONDICIONAL.type.equals(m.group(0))) {
            rule.type = m.group(0);

        } else {
            rule.type = m.group(1);
        }

        // Only profile rules are kept
        if (!PropertyTypes.PROFILE.type.equals(rule.type)) {
            return null;
        }

        String toParse = m.group(2);

        toParse = StringUtils.replaceString(toParse, BaseAgentClassLoader.decodeString(""), "").trim();

        toParse = StringUtils.replaceString(toParse, AgenteInfo.decodeString(""), "").trim();

        Matcher m2 = Pattern.compile(BaseAgentClassLoader.decodeString("")).matcher(toParse);

        Collection<String> commonValues = new ArrayList();

        while (m2.find()) {
            String type = m2.group(1);
            // Reusing the stored list means a profile that appears twice accumulates products from
            // both occurrences.
            Collection<String> values = rule.profileOpts.get(type);

            if (values == null) {
                values = new ArrayList();
            }

            // The product list is optional; a profile listed without products still lands in
            // values below.
            if (m2.group(2) != null) {
                String data = m2.group(2).replaceAll(AgenteInfo.decodeString(""), "");

                for (StringTokenizer st = new StringTokenizer(data, BaseAgentClassLoader.decodeString(""));
                     st.hasMoreTokens(); ) {

                    String token = st.nextToken().trim();

                    // Blank tokens, for example from two delimiters in a row, are skipped rather
                    // than stored as empty product ids.
                    if (StringUtils.getEmptyAsNull(token) == null) {
                        continue;
                    }

                    values.add(token);

                    if (type.equals(AgenteInfo.decodeString(""))) {
                        commonValues.add(token);
                    }
                }
            }
            // A profile without products gets no profileOpts entry, which isVisibleForProfile
            // treats as having no product restriction.
            if (!values.isEmpty()) {
                rule.profileOpts.put(type, values);
            }

            // Every matched profile id is appended, so a profile repeated in the body appears more
            // than once in values.
            rule.values.add(m2.group(1));
        }
        // Products collected under the decoded common key are appended to the list stored under
        // another decoded key, but only when that list already exists and is non-empty. The
        // combined list is then stored under a decoded key.
        if (!(commonValues.isEmpty())) {
            Collection<String> universalValues = rule.profileOpts.get(BaseAgentClassLoader.decodeString(""));
            if (universalValues != null && !(universalValues.isEmpty())) {
                universalValues.addAll(commonValues);
                rule.profileOpts.put(AgenteInfo.decodeString(""), universalValues);
            }
        }
        return rule;
    }

    /**
     * Registers the license listener before any query, so license changes reach this object even
     * if loading fails later. Field rules come from one query, where column 1 is the rule text and
     * column 2 the instance number. Reference rules are then loaded on the same session. Any
     * failure is registered and rethrown as IllegalArgumentException, and the session is closed in
     * every case.
     */
    protected void loadProperties() {
        SASComm.setSASLicenseUpdatedListener(this);

        JdbcWrapper jdbcw = null;
        try {

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcw = dwf.getJdbcWrapper();
            jdbcw.openSession();

            NativeSql nat = new NativeSql(jdbcw);
            nat.appendSql(BaseAgentClassLoader.decodeString(""));

            nat.setNamedParameter(AgenteInfo.decodeString(""), BaseAgentClassLoader.decodeString(""));

            ResultSet rs = nat.executeQuery();

            while (rs.next()) {
                ProfileProperties rule = parseProfileRule(rs.getString(1));

                if (rule == null) {
                    continue;
                }

                // Rows with the same instance number overwrite earlier ones, so the last row read
                // wins.
                this.fields.put(rs.getBigDecimal(2), rule);
            }

            loadReferences(jdbcw);

        } catch (Exception e) {

            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgenteInfo.decodeString(""), new IllegalArgumentException(e));

        } finally {
            JdbcWrapper.closeSession(jdbcw);
        }
    }

    /**
     * A failed company-license check only prints a message; construction still succeeds.
     * lastUpdateTime starts at construction so getLastUpdateLicense has a value before any license
     * update.
     */
    public ApplicationProfile() {
        boolean freeLicenseEnabled = SASComm.validaLicencaEmpresa();

        if (!freeLicenseEnabled) {
            System.out.println(AgenteInfo.decodeString(""));
        }

        this.empresasLicenciadasCache = Collections.synchronizedMap(new HashMap<>());
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Holds the loaded procedures and a map from resource id to procedure number. One static
     * instance is shared by every profile object and rebuilt by the loaders.
     */
    public static class Procedimentos {
        private Collection<Procedimento> procedures = new ArrayList<>();

        /**
         * Looked up by isSasLicensedResource. When a resource id belongs to several procedures,
         * the procedure loaded last is stored.
         */
        private Map<String, Integer> recursos = new HashMap<>();

        public Collection<Procedimento> getList() {
            return this.procedures;
        }

        public Map<String, Integer> getRecursos() {
            return this.recursos;
        }
    }

    /**
     * Equality and hash use nuProc alone, so nuProc must be set before an instance is compared or
     * put in a hash collection.
     */
    public static class Procedimento {
        public Integer nuProc;

        public String descr;

        public Collection<Recurso> recursos;

        /**
         * Linear search by resource id; recursos must already be assigned, as both loaders do on
         * creation.
         */
        public boolean contains(String resourceID) {
            for (Recurso r : this.recursos) {
                if (r.resourceID.equals(resourceID))
                    return true;
            }

            return false;
        }

        /**
         * Two resources with the same resourceID are equal regardless of version bounds, subID or
         * type.
         */
        public static class Recurso {
            public String resourceID;
            public Tipo tipo;
            public String descr;
            public String subID;
            public Integer min;
            public Integer max;
            public Integer seqRec;

            public boolean equals(Object obj) {
                if (obj instanceof Recurso) {
                    return ((Recurso) obj).resourceID.equals(this.resourceID);
                }
                return false;
            }

            public int hashCode() {
                return this.resourceID.hashCode();
            }
        }

        public boolean equals(Object obj) {
            if (obj instanceof Procedimento) {
                return ((Procedimento) obj).nuProc.equals(this.nuProc);
            }
            return false;
        }

        public int hashCode() {
            return this.nuProc.hashCode();
        }
    }

    /**
     * Compiled once at class load. parseProfileRule reads group 1 as the rule type and group 2 as
     * the body.
     */
    private static final Pattern entryPattern = Pattern.compile(AgenteInfo.decodeString(""));
    /**
     * Static, so every ApplicationProfile instance reads and reloads the same procedure set.
     */
    private static final Procedimentos procedimentos = new Procedimentos();

    enum Tipo {
        TL, BT
    }

    /**
     * Each constant holds the text that parsed rule types are compared against.
     */
    enum PropertyTypes {
        PROFILE(""), OPCIONAL(""), CONDICIONAL("");

        String type;

        PropertyTypes(String t) {
            this.type = t;
        }
    }

    /**
     * A parsed rule. values holds profile ids for PROFILE rules and product ids for OPCIONAL ones,
     * and profileOpts maps a profile id to the products that unlock it.
     */
    static class ProfileProperties {
        private String type;
        private Collection<String> values = new ArrayList<>();
        private Map<String, Collection<String>> profileOpts = new HashMap<>();

        public String getType() {
            return this.type;
        }

        public Collection<String> getValues() {
            return this.values;
        }

        public Map<String, Collection<String>> getProfileOpts() {
            return this.profileOpts;
        }
    }

    private static final String profileKeyPrefix = AgenteInfo.decodeString("");
    private static final String defaultKey = BaseAgentClassLoader.decodeString("");

    /**
     * Synchronized so concurrent license notifications do not interleave cache clearing and
     * reloading. The data dictionary cache is invalidated only when some field visibility was
     * already computed. All caches are cleared and the timestamp renewed before reloading, so
     * lookups made during the reload recompute their answers. Pack control reloads from XML
     * filtered by the license packs, procedure control reloads from JSON, and otherwise the
     * procedure list is emptied.
     */
    public synchronized void licenseUpdated() throws Exception {
        if (this.visibleFieldsCache.size() != 0)
            DataDictionaryCache.getSingleton().invalidateCache();

        this.visibleFieldsCache.clear();
        this.visibleReferencesCache.clear();
        this.empresasLicenciadasCache.clear();
        this.lastUpdateTime = System.currentTimeMillis();

        if (SASComm.isControlledByPack()) {
            loadProceduresXml(SASComm.getContractVersion(), SASComm.getLicensePacks());
        } else if (SASComm.isControlledByProcedures()) {
            loadProceduresJson(SASComm.getContractVersion(), SASComm.getProcedures());
        } else {
            procedimentos.getList().clear();
        }
    }

    /**
     * Read-only view of the live map, so it reflects later changes without allowing callers to
     * modify it.
     */
    public Map<BigDecimal, Boolean> getEmpresasLicenciadasCache() {
        return Collections.unmodifiableMap(this.empresasLicenciadasCache);
    }

    /**
     * Does nothing when the decoded system property is true or the email controller is not
     * internal. The server configuration file comes from a system property, and any load failure
     * is printed and ignored. The larger of min and max decides the cap. For example, min 10 and
     * max 50 gives 50, above 20, so both become 20 and the file is saved. Min 5 and max 15 is left
     * unchanged.
     */
    public void verificacaoPoolConexaoInterno() {
        if (Boolean.getBoolean(AgenteInfo.decodeString("")))
            return;

        if (!EmailController.getInstance().isInternal())
            return;

        Server server;
        DataSource datasource;
        int poolSize;

        try {
            File jappConfig = new File(System.getProperty(BaseAgentClassLoader.decodeString("")));
            server = Server.instance(jappConfig);
            server.loadDataSource(new DefaultMsgHandler());
            datasource = server.getDataSource();
            poolSize = Math.max(datasource.getPoolSizeMin(), datasource.getPoolSizeMax());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // If saving the capped settings fails, a message is printed and IllegalStateException is
        // thrown.
        if (poolSize > POOL_SIZE_LIMIT) {
            datasource.setPoolSizeMin(POOL_SIZE_LIMIT);
            datasource.setPoolSizeMax(POOL_SIZE_LIMIT);
            File jappConfigSer = new File(server.getDeploymentDir(), AgenteInfo.decodeString(""));
            try {
                datasource.save(jappConfigSer, BaseAgentClassLoader.decodeString(""));
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append(AgenteInfo.decodeString(""));
                sb.append(POOL_SIZE_LIMIT);
                sb.append(BaseAgentClassLoader.decodeString(""));
                System.err.println(AgenteInfo.decodeString(""));
                System.err.println(sb.toString());
                System.err.println(BaseAgentClassLoader.decodeString(""));
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgenteInfo.decodeString(""), new IllegalStateException(sb.toString()));
            }
        }
    }

    /**
     * Returns silently when SAS is absent, company licensing is disabled, or the code is null or
     * zero. The zero test uses intValue, so a fraction such as 0.5 also returns early. Only a
     * cached true skips the query; a null or false entry is re-queried on every call. If no row
     * comes back, the previous value stays in use. A true or unknown result clears the company
     * from the unlicensed registry. A false result throws AuthorizationException once that
     * company's extra period has expired.
     */
    public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbcw) throws Exception {

        if (!MGEUtils.isSasPresent())
            return;

        boolean isEnabled = SASComm.validaLicencaEmpresa();

        if (!isEnabled)
            return;

        if (codEmp == null || BigDecimal.ZERO.intValue() == codEmp.intValue())
            return;

        Boolean licencaPorEmpresa = this.empresasLicenciadasCache.get(codEmp);

        if (licencaPorEmpresa == null || !licencaPorEmpresa) {

            logDebug(AgenteInfo.decodeString("") + licencaPorEmpresa);
            NativeSql query = null;

            try {
                query = new NativeSql(jdbcw);
                query.appendSql(BaseAgentClassLoader.decodeString(""));
                query.addParameter(codEmp);

                ResultSet rs = query.executeQuery();

                if (rs.next()) {
                    BigDecimal cnpj = rs.getBigDecimal(AgenteInfo.decodeString(""));
                    logDebug(BaseAgentClassLoader.decodeString("") + cnpj);
                    // The company is licensed when its registry number from the query is in the
                    // licensed set reported by SASComm.
                    licencaPorEmpresa = Boolean.valueOf(SASComm.getLicensedCnpjCpf().contains(cnpj));
                    logDebug(AgenteInfo.decodeString("") + cnpj + BaseAgentClassLoader.decodeString("") + licencaPorEmpresa);
                    this.empresasLicenciadasCache.put(codEmp, licencaPorEmpresa);
                }
            } finally {
                NativeSql.releaseResources(query);
            }
        }

        RegistroEmpresaSemLicenca registro = RegistroEmpresaSemLicenca.getInstance();

        // Treating null as licensed means a company with no queryable row is never refused here.
        if (licencaPorEmpresa == null || licencaPorEmpresa.booleanValue()) {
            registro.remove(codEmp);
            logDebug(AgenteInfo.decodeString("") + codEmp);
        } else {
            logDebug(BaseAgentClassLoader.decodeString("") + codEmp);

            if (registro.expirouPrazoExtra(codEmp)) {
                logDebug(AgenteInfo.decodeString("") + codEmp);
                StringBuilder sb = new StringBuilder();
                sb.append(BaseAgentClassLoader.decodeString(""));
                sb.append(codEmp);
                sb.append(AgenteInfo.decodeString(""));
                throw (AuthorizationException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new AuthorizationException(sb.toString()));
            }
        }
    }

    /**
     * The cache entry is removed first, and registry failures are swallowed, so this call never
     * throws for registry problems.
     */
    public void removeEmpresaLicenciadaFromCache(BigDecimal codEmp) {
        this.empresasLicenciadasCache.remove(codEmp);

        try {
            RegistroEmpresaSemLicenca registro = RegistroEmpresaSemLicenca.getInstance();
            registro.remove(codEmp);
        } catch (Exception exception) {
        }
    }

    /**
     * Prints only when the decoded system property is true or the MBean property equals the
     * decoded constant.
     */
    private void logDebug(String m) {
        if (Boolean.getBoolean(BaseAgentClassLoader.decodeString("")) || AgenteInfo.decodeString("").equals(SankhyawMBeanImpl.getMBeanProperty(BaseAgentClassLoader.decodeString("")))) {
            System.out.println(
                    AgenteInfo.decodeString("") + m);
        }
    }

    /**
     * If the resource stream is null the current list is left untouched. Otherwise the list is
     * cleared and rebuilt. A procedure must match the product line, and it is built only when ids
     * is non-empty and contains its number, so null or empty ids leaves the list empty. Each
     * resource must match the line and the version bounds, and is also added to the recursos map.
     * Any exception becomes IllegalStateException.
     */
    private void loadProceduresXml(Integer version, Collection<Integer> ids) {
        InputStream is = null;
        Procedimento proc;

        try {
            CryptStreamBuilder.buildStreams();

            is = CryptStreamBuilder.wrapInputStream(getClass().getResourceAsStream(BaseAgentClassLoader.decodeString("")));
            if (is != null) {
                procedimentos.getList().clear();
                SAXBuilder sb = new SAXBuilder();
                Element root = sb.build(is).getRootElement();
                for (Iterator<?> iter = root.getChildren().iterator(); iter.hasNext(); ) {

                    Element procedimento = (Element) iter.next();

                    Integer nuProc = Integer.valueOf(procedimento.getAttributeValue(AgenteInfo.decodeString("")));
                    if (nuProc == null)
                        continue;

                    if (!matchesIdLinha(procedimento.getAttributeValue(BaseAgentClassLoader.decodeString(""))))
                        continue;

                    proc = new Procedimento();
                    proc.nuProc = nuProc;

                    if (ids != null && !(ids.isEmpty())) {

                        if (!ids.contains(nuProc))
                            continue;

                        List<?> children = procedimento.getChildren(AgenteInfo.decodeString(""));

                        proc.recursos = new ArrayList<>();
                        proc.descr = procedimento.getAttributeValue(BaseAgentClassLoader.decodeString(""));

                        for (Iterator<?> iter2 = children.iterator(); iter2.hasNext(); ) {

                            Element rec = (Element) iter2.next();

                            if (!(matchesIdLinha(rec.getAttributeValue(AgenteInfo.decodeString("")))))
                                continue;

                            String resourceID = rec.getAttributeValue(BaseAgentClassLoader.decodeString(""));

                            Integer maxVersion = null;
                            Integer minVersion = null;
                            // A missing or invalid bound leaves that side unrestricted
                            try {
                                minVersion = Integer.valueOf((rec.getAttribute(AgenteInfo.decodeString("")).getIntValue()));
                            } catch (Exception e) {
                            }
                            try {
                                maxVersion = Integer.valueOf((rec.getAttribute(BaseAgentClassLoader.decodeString("")).getIntValue()));
                            } catch (Exception e) {
                            }

                            // Inclusive bounds. For example, version 5 with min 3 and max 4 fails
                            // the max test and the resource is skipped, while min 3 and max 5
                            // keeps it.
                            boolean isCompatibleWithMin = (minVersion == null) ? true : (version.intValue() >= minVersion
                                    .intValue());
                            boolean isCompatibleWithMax = (maxVersion == null) ? true : (version.intValue() <= maxVersion
                                    .intValue());

                            if (!isCompatibleWithMax || !isCompatibleWithMin) {
                                continue;
                            }
                            Procedimento.Recurso recurso = new Procedimento.Recurso();

                            recurso.descr = rec.getAttributeValue(AgenteInfo.decodeString(""));
                            recurso.max = maxVersion;
                            recurso.min = minVersion;
                            recurso.resourceID = resourceID;
                            recurso.seqRec = Integer.valueOf(rec.getAttributeValue(BaseAgentClassLoader.decodeString("")));
                            recurso.subID = rec.getAttributeValue(AgenteInfo.decodeString(""));
                            recurso.tipo = Tipo.TL.equals(rec.getAttributeValue(BaseAgentClassLoader.decodeString("")))
                                    ? Tipo.TL
                                    : Tipo.BT;

                            proc.recursos.add(recurso);
                            procedimentos.getRecursos().put(resourceID, nuProc);
                        }
                        procedimentos.getList().add(proc);
                    }
                }
            }
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgenteInfo.decodeString(""),
                    new IllegalStateException(BaseAgentClassLoader.decodeString("")));
        }
    }

    /**
     * A null or empty string, or an empty JSON array, returns before clearing, so the previous
     * procedures stay. Entries are grouped by procedure number, so repeated entries for one
     * procedure merge their resources and keep the first description. Resources must satisfy
     * inclusive version bounds, and duplicates by resourceID within a procedure are skipped. Only
     * procedures left with at least one resource are published. Cast or parse failures become
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private void loadProceduresJson(final Integer version, final String procedures) {

        try {

            if (procedures == null || procedures.isEmpty())
                return;

            ObjectMapper objectMapper = new ObjectMapper();

            List<Map<String, Object>> listProcedures = objectMapper.readValue(procedures, objectMapper
                    .getTypeFactory().constructCollectionType(List.class, Map.class));

            if (listProcedures.isEmpty())
                return;

            procedimentos.getList().clear();

            Map<Integer, Procedimento> procMap = new HashMap<>();

            for (Map<String, Object> p : listProcedures) {

                Integer proc = (Integer) p.get(AgenteInfo.decodeString(""));
                String descr = (String) p.get(BaseAgentClassLoader.decodeString(""));
                String linha = (String) p.get(AgenteInfo.decodeString(""));
                List<Map<String, Object>> listRecursos = (List<Map<String, Object>>) p
                        .get(BaseAgentClassLoader.decodeString(""));

                // computeIfAbsent keeps the procedure created for the first entry with this
                // number, so later entries only add resources to it.
                Procedimento procedimento = procMap.computeIfAbsent(proc, i -> {

                    Procedimento novo = new Procedimento();
                    novo.nuProc = proc;
                    novo.descr = descr;
                    novo.recursos = new ArrayList<>();

                    return novo;
                });

                for (Map<String, Object> r : listRecursos) {

                    String resourceID = (String) r.get(AgenteInfo.decodeString(""));
                    Integer min = (Integer) r.get(BaseAgentClassLoader.decodeString(""));
                    Integer max = (Integer) r.get(AgenteInfo.decodeString(""));
                    String rDescr = (String) r.get(BaseAgentClassLoader.decodeString(""));
                    Integer seqRec = (Integer) r.get(AgenteInfo.decodeString(""));

                    boolean isCompatibleWithMin = (min == null) || version >= min;
                    boolean isCompatibleWithMax = (max == null) || version <= max;

                    if (!isCompatibleWithMax || !isCompatibleWithMin) {
                        continue;
                    }

                    Procedimento.Recurso recurso = new Procedimento.Recurso();

                    recurso.descr = rDescr;
                    recurso.max = max;
                    recurso.min = min;
                    recurso.resourceID = resourceID;
                    recurso.seqRec = seqRec;
                    // A resource is typed TL when its id equals the decoded constant; every other
                    // id is BT.
                    recurso.tipo = BaseAgentClassLoader.decodeString("").equals(resourceID) ? Tipo.TL
                            : Tipo.BT;

                    if (!procedimento.contains(resourceID))
                        procedimento.recursos.add(recurso);

                }
            }

            // The list is filled from a HashMap, so its order need not follow the JSON order.
            procMap.values().stream().filter((p) -> {
                if (!p.recursos.isEmpty())
                    return true;
                else
                    return false;
            }).forEach((p) -> {
                procedimentos.getList().add(p);
                p.recursos.forEach((r) -> {
                    procedimentos.getRecursos().put(r.resourceID, p.nuProc);
                });
            });

        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgenteInfo.decodeString(""),
                    new IllegalStateException(BaseAgentClassLoader.decodeString("")));
        }
    }

    /**
     * Returns the shared static instance itself, so callers see reloads and any changes they make
     * affect every profile.
     */
    public Procedimentos getProcedimentos() {
        return procedimentos;
    }

    /**
     * A blank current line falls back to the decoded default. A null or empty line value matches
     * everything. A value containing the decoded separator is split and matches when any part
     * equals the current line. Any other value must equal the current line exactly.
     */
    private boolean matchesIdLinha(String linha) {

        String currentLinha = getIdLinha();

        if (currentLinha == null || currentLinha.length() == 0) {
            currentLinha = BaseAgentClassLoader.decodeString("");
        }

        // An empty value matches every line
        if (linha != null && linha.length() > 0) {

            if (linha.contains(AgenteInfo.decodeString(""))) {

                String[] linhas = linha.split(BaseAgentClassLoader.decodeString(""));

                boolean isValid = false;

                for (String l : linhas)
                    if (currentLinha.equals(l))
                        isValid = true;

                return isValid;

            } else {

                if (!currentLinha.equals(linha))
                    return false;

            }
        }

        return true;
    }

    /**
     * Renewed at construction and on each license update; callers can compare it to tell whether
     * licenses were reloaded.
     */
    private long lastUpdateTime;

    public long getLastUpdateLicense() {
        return this.lastUpdateTime;
    }

    /**
     * Looks up the menu's resource id with a flag chosen by isJivaW. Under JivaW, if no id is
     * found, the lookup is repeated with the other flag. The result is false when an id exists
     * there and true when none exists. Outside JivaW a missing id means the menu is unrestricted.
     * Any id that is found is checked with isSasLicensedProduct.
     */
    public boolean isSasLicencedMenu(BigDecimal menuId, JdbcWrapper jdbcw) throws Exception {

        String resourceIdJiva = (String) NativeSql.getColumnValue(BaseAgentClassLoader.decodeString(""), AgenteInfo.decodeString(""), BaseAgentClassLoader.decodeString(""), new Object[]{menuId,
                isJivaW() ? AgenteInfo.decodeString("") : BaseAgentClassLoader.decodeString("")});
        if (resourceIdJiva == null && isJivaW()) {
            String resourceIdJava = (String) NativeSql.getColumnValue(AgenteInfo.decodeString(""), BaseAgentClassLoader.decodeString(""), AgenteInfo.decodeString(""), new Object[]{menuId, BaseAgentClassLoader.decodeString("")});

            if (resourceIdJava == null) {
                return true;
            }
            return false;
        }

        if (resourceIdJiva == null) {
            return true;
        }
        return isSasLicensedProduct(resourceIdJiva);
    }
}
