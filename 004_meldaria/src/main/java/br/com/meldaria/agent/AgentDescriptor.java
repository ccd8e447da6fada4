/*
 * Parses an agent's XML descriptor into one object holding its identity, environment filters,
 * permissions, hub deploy info, entry points and signature. The constructor calls parseDescriptor,
 * which reads elements in a fixed order through selectElement and selectRequiredElement and fills
 * the fields and the inner-class instances directly, since those classes have no setters for most
 * fields. Any failure while parsing is turned into an IllegalArgumentException by the constructor.
 * A static helper also turns an encoded string back into text, using a key taken from the class
 * and method that call it.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * All fields except agentDir are set only by parseDescriptor, so a constructed instance is always
 * fully parsed; agentDir can be replaced later through setAgentDir.
 */
public class AgentDescriptor {
    
    private String id;
    private String version;
    private String shortName;
    private String description;
    private EnvironmentFilters environmentFilters;
    private EntryPoint[] entryPoints;
    private String signature;
    /**
     * Holds a fixed-size list from Arrays.asList when permissions are listed, otherwise an empty
     * ArrayList, so whether add or remove works depends on the descriptor.
     */
    private List<String> requiredPermissions;
    private File agentDir;
    private HubDeployInfo hubDeployInfo;

    /**
     * Non-static inner class, so each instance is bound to its AgentDescriptor; parseDescriptor
     * writes clazz and schedule straight into the private fields.
     */
    public class EntryPoint {
        private String clazz;
        private Schedule schedule;

        public class Schedule {
            private String cronExpression;
            /**
             * Holds either an UNTIL_TYPES constant or a count parsed from the descriptor text.
             */
            private int until;

            public String getCronExpression() {
                return cronExpression;
            }

            public int getUntil() {
                return until;
            }
        }

        public String getClazz() {
            return clazz;
        }

        public Schedule getSchedule() {
            return schedule;
        }
    }

    /**
     * so and db hold SO_TYPES and DB_TYPES codes; the version fields keep the raw attribute values
     * and may be null when the attribute is absent.
     */
    public class EnvironmentFilters {
        private int so;
        private int db;
        private String customerID;
        private String minimumVersion;
        private String maximumVersion;
        private String minVersionBuild;
        private String maxVersionBuild;

        public int getSo() {
            return so;
        }

        public int getDb() {
            return db;
        }

        public String getCustomerID() {
            return customerID;
        }

        public String getMinimumVersion() {
            return minimumVersion;
        }

        public String getMaximumVersion() {
            return maximumVersion;
        }

        public String getMinVersionBuild() {
            return minVersionBuild;
        }

        public String getMaxVersionBuild() {
            return maxVersionBuild;
        }

        public void setMinVersionBuild(String minVersionBuild) {
            this.minVersionBuild = minVersionBuild;
        }

        public void setMaxVersionBuild(String maxVersionBuild) {
            this.maxVersionBuild = maxVersionBuild;
        }
    }

    /**
     * A parsed count shares this int range, so a parsed 1 equals ONCE and a parsed 0 equals EVER.
     */
    public interface UNTIL_TYPES {
        public static final int EVER = 0;
        public static final int SCHEDULE = -1;
        public static final int ONCE = 1;
    }

    public interface SO_TYPES {
        public static final int ALL = 0;
        public static final int LINUX = 1;
        public static final int WINDOWS = 2;
    }

    public interface DB_TYPES {
        public static final int ALL = 0;
        public static final int ORACLE = 1;
        public static final int SQLSERVER = 2;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public EnvironmentFilters getEnvironmentFilters() {
        return environmentFilters;
    }

    /**
     * Returns the first entry point; a descriptor with no entry-point elements yields a
     * zero-length array, and this call then throws ArrayIndexOutOfBoundsException.
     */
    public EntryPoint getMainEntryPoint() {
        return entryPoints[0];
    }

    public File getAgentDir() {
        return agentDir;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Returns the stored list itself; when it came from Arrays.asList, callers that try to add or
     * remove get UnsupportedOperationException.
     */
    public Collection<String> getRequiredPermissions() {
        return requiredPermissions;
    }

    public class HubDeployInfo {
        private String dataSaver;

        public String getDataSaver() {
            return dataSaver;
        }
    }

    private Element selectElement(Element element, String xPathExp) throws ParseException {
        return XMLUtils.SimpleXPath.selectSingleNode(element, xPathExp);
    }

    /**
     * The error message uses the part of xPathExp after its first separator, so an expression with
     * no separator throws ArrayIndexOutOfBoundsException here instead of the ParseException.
     */
    private Element selectRequiredElement(Element element, String xPathExp) throws ParseException {
        Element node = XMLUtils.SimpleXPath.selectSingleNode(element, xPathExp);
        if (node == null) {
            throw (ParseException) SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new ParseException(PermissaoAgenteInfo.decryptLiteral("") + xPathExp.split(SandboxSecurityPolicy.decodeText(""))[1] + PermissaoAgenteInfo.decryptLiteral(""), 0));
        }
        return node;
    }

    public EntryPoint[] getEntryPoints() {
        return entryPoints;
    }

    private Document buildDocument(InputStream inputStream) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        return builder.build(inputStream);
    }

    @SuppressWarnings("unchecked")
    private void parseDescriptor(String xml) throws Exception {
        Document doc = XMLUtils.buildDocumentFromString(xml);

        Element root = doc.getRootElement();

        Element idNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));
        this.id = idNode.getAttributeValue(PermissaoAgenteInfo.decryptLiteral("")).trim();

        Element versionNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));
        this.version = versionNode.getText().trim();

        Element shortNameNode = selectElement(root, PermissaoAgenteInfo.decryptLiteral(""));
        if (shortNameNode != null)
            this.shortName = shortNameNode.getText().trim();

        Element descriptionNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));
        this.description = descriptionNode.getText().trim();
        // Created before the so and db checks because those branches write into its fields
        // directly.
        this.environmentFilters = new EnvironmentFilters();
        Element soNode = selectRequiredElement(root, PermissaoAgenteInfo.decryptLiteral(""));
        String soText = soNode.getText().trim();
        // Only three exact texts, compared after trimming, are accepted; any other
        // operating-system value is rejected with an exception.
        if (SandboxSecurityPolicy.decodeText("").equals(soText)) {
            this.environmentFilters.so = SO_TYPES.ALL;
        } else if (PermissaoAgenteInfo.decryptLiteral("").equals(soText)) {
            this.environmentFilters.so = SO_TYPES.LINUX;
        } else if (SandboxSecurityPolicy.decodeText("").equals(soText)) {
            this.environmentFilters.so = SO_TYPES.WINDOWS;
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new Exception(SandboxSecurityPolicy.decodeText("")));
        }
        Element dbNode = selectRequiredElement(root, PermissaoAgenteInfo.decryptLiteral(""));
        String dbText = dbNode.getText().trim();
        // Same three-way match as the operating-system value, mapped to DB_TYPES.
        if (SandboxSecurityPolicy.decodeText("").equals(dbText)) {
            this.environmentFilters.db = DB_TYPES.ALL;
        } else if (PermissaoAgenteInfo.decryptLiteral("").equals(dbText)) {
            this.environmentFilters.db = DB_TYPES.ORACLE;
        } else if (SandboxSecurityPolicy.decodeText("").equals(dbText)) {
            this.environmentFilters.db = DB_TYPES.SQLSERVER;
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new Exception(SandboxSecurityPolicy.decodeText("")));
        }

        // Optional node: when it is absent, customerID stays null.
        Element customeIDNode = selectElement(root, PermissaoAgenteInfo.decryptLiteral(""));

        if (customeIDNode != null) {
            this.environmentFilters.customerID = customeIDNode.getText().trim();
        }
        Element minimumNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));

        if (minimumNode != null) {
            this.environmentFilters.minimumVersion = minimumNode.getAttributeValue(PermissaoAgenteInfo.decryptLiteral(""));
            this.environmentFilters.minVersionBuild = minimumNode.getAttributeValue(SandboxSecurityPolicy.decodeText(""));
        }
        Element maximumNode = selectRequiredElement(root, PermissaoAgenteInfo.decryptLiteral(""));
        if (maximumNode != null) {
            this.environmentFilters.maximumVersion = maximumNode.getAttributeValue(SandboxSecurityPolicy.decodeText(""));
            this.environmentFilters.maxVersionBuild = maximumNode.getAttributeValue(PermissaoAgenteInfo.decryptLiteral(""));
        }
        Element requiredPermsNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));
        String perms = requiredPermsNode.getText().trim();
        // Without this check an empty text would split into one empty string, giving a list with
        // one blank permission instead of an empty list.
        if (!perms.isEmpty())
            this.requiredPermissions = Arrays.asList(perms.split(PermissaoAgenteInfo.decryptLiteral("")));
        else
            this.requiredPermissions = new ArrayList<String>();
        this.hubDeployInfo = new HubDeployInfo();

        Element dataSaverNode = selectRequiredElement(root, SandboxSecurityPolicy.decodeText(""));
        this.hubDeployInfo.dataSaver = dataSaverNode.getText().trim();

        // Copied into an ArrayList so the loop can index it; zero matching nodes give a
        // zero-length entryPoints array.
        List<Element> entryPointsNode = new ArrayList(XMLUtils.SimpleXPath.selectNodes(root, PermissaoAgenteInfo.decryptLiteral("")));
        this.entryPoints = new EntryPoint[entryPointsNode.size()];
        for (int i = 0; i < entryPointsNode.size(); i++) {
            this.entryPoints[i] = new EntryPoint();

            Element classNode = selectRequiredElement(entryPointsNode.get(i), SandboxSecurityPolicy.decodeText(""));
            this.entryPoints[i].clazz = classNode.getText().trim();
            // The qualified new is needed because Schedule is an inner class of EntryPoint and
            // needs that enclosing instance.
            this.entryPoints[i].schedule = this.entryPoints[i].new Schedule();
            Element cronExpression = selectRequiredElement(entryPointsNode.get(i), PermissaoAgenteInfo.decryptLiteral(""));
            this.entryPoints[i].schedule.cronExpression = cronExpression.getText().trim();
            Element until = selectRequiredElement(entryPointsNode.get(i), SandboxSecurityPolicy.decodeText(""));
            String untilText = until.getText().trim();
            if (PermissaoAgenteInfo.decryptLiteral("").equals(untilText)) {
                this.entryPoints[i].schedule.until = UNTIL_TYPES.SCHEDULE;
            } else if (SandboxSecurityPolicy.decodeText("").equals(untilText)) {
                this.entryPoints[i].schedule.until = UNTIL_TYPES.EVER;
            } else if (PermissaoAgenteInfo.decryptLiteral("").equals(untilText)) {
                this.entryPoints[i].schedule.until = UNTIL_TYPES.ONCE;
            } else {
                // Any until text that is not one of the three keywords must split into at least
                // two parts, and the second part is read as the count.
                String[] untilArgs = untilText.split(SandboxSecurityPolicy.decodeText(""));
                if (untilArgs.length > 1) {
                    // For example, a second part of 3 stores until = 3, while a non-numeric part
                    // throws NumberFormatException, which the constructor also catches.
                    this.entryPoints[i].schedule.until = Integer.parseInt(untilArgs[1]);
                } else {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new IllegalArgumentException(SandboxSecurityPolicy.decodeText("")));
                }
            }
        }
        // Read after all other parts; the signature is stored as trimmed text and is not checked
        // here.
        Element signatureNode = selectRequiredElement(root, PermissaoAgenteInfo.decryptLiteral(""));
        this.signature = signatureNode.getText().trim();
    }

    /**
     * Wraps every exception from parsing, including NumberFormatException and ParseException, into
     * a new IllegalArgumentException after printing the trace to standard error, so callers only
     * need to handle one type.
     */
    public AgentDescriptor(String xml, File agentDir) throws IllegalArgumentException {
        this.agentDir = agentDir;
        try {
            parseDescriptor(xml);
        } catch (Exception ex) {
            System.err.println(SandboxSecurityPolicy.decodeText(""));
            ex.printStackTrace();
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new IllegalArgumentException());
        }
    }

    public HubDeployInfo getHubDeployInfo() {
        return hubDeployInfo;
    }

    public void setAgentDir(File agentDir) {
        this.agentDir = agentDir;
    }

    // Decodes an obfuscated string, keyed by the calling class and method names.
    public static String decodeString(String toDecode) {
        // Frame 1 of a new exception's stack trace is the method that called decodeString, so the
        // key depends on who calls it: the same input gives different output for different
        // callers.
        StackTraceElement currentCallDescriptor = ((StackTraceElement[]) (new CloneNotSupportedException()).getStackTrace())[1];
        String key = currentCallDescriptor.getMethodName();
        // The key is the caller's class name followed by its method name.
        key = (new StringBuffer(key)).insert(0, currentCallDescriptor.getClassName()).toString();
        // Two fixed masks; characters taken at even steps from the end are XORed with the second
        // mask and the others with the first.
        int keyPointer = (2 ^ 5) << 4 ^ 3 << 1;
        int toDecodePointer = (3 ^ 5) << 4 ^ 4 << 1;
        int keyLen = key.length();
        int toDecodeLen = toDecode.length();
        int cont = toDecodeLen - 1;
        int keyStep = keyLen - 1;
        int contRightmost = keyStep;
        char ret[] = new char[toDecodeLen];
        // Walks the input from its last character to its first, two characters per pass, writing
        // each result back at the same index, so the output has the same length as the input.
        do {
            if (cont < 0)
                break;
            char x = (char) (toDecode.charAt(cont--) ^ key.charAt(keyStep));
            ret[cont + 1] = (char) (toDecodePointer ^ x);
            if (cont < 0)
                break;
            // The key index moves back only once per pair, so both characters of a pair use the
            // same key character.
            char y = (char) (toDecode.charAt(cont--) ^ key.charAt(keyStep--));
            ret[cont + 1] = (char) (keyPointer ^ y);
            // Wraps to the last key character, so a key shorter than the input is reused
            // cyclically from the end.
            if (keyStep < 0)
                keyStep = contRightmost;
        } while (true);
        return new String(ret);
    }
}
