/*
 * Builds per-user field settings for one screen by combining the screen's design metadata with an
 * XML document stored for each user, and evaluates the default values those fields should start
 * with. The constructor loads the logged-in user and derives the storage prefix, then
 * buildDescriptor turns the screen's controls into a FieldConfigSet, caching the result.
 * buildFieldsConfig, evaluateFields and buildDefaultValueResolver all read that cached descriptor
 * and the lazily loaded user settings. Literal defaults are converted to typed values, while
 * scripted defaults run as one batch of BeanShell scriptlets, with the date and user macros bound
 * as local variables. saveFieldsConfig writes edited settings back into the same XML document.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class FieldConfigManager {
    /**
     * Chooses which control map of an EstruturaControle feeds the field set, so one manager can
     * serve the default, filter, context or conditional controls of a screen.
     */
    public static interface FieldProvider {

        public Map getControls( EstruturaControle ec );
    }

    public static class ConditionalFieldProvider implements FieldProvider {


        public Map getControls( EstruturaControle ec ) {
            return ec.getConditionalControls();
        }
    }

    public static class ContextPanelFieldProvider implements FieldProvider {


        public Map getControls( EstruturaControle ec ) {
            return ec.getContextControls();
        }
    }

    public static class DefaultFieldProvider implements FieldProvider {


        public Map getControls( EstruturaControle ec ) {
            return ec.getControles();
        }
    }

    public static class FilterPanelFieldProvider implements FieldProvider {


        public Map getControls( EstruturaControle ec ) {
            return ec.getFilterControls();
        }
    }

    /**
     * Settings one user has saved for one control, filled by buildUserConfigFromXML. That method
     * writes fixed directly because there is no setter for it. Its defaultValue overrides the
     * design default wherever both exist.
     */
    private static class FieldUserConfig implements Serializable {
        private FieldConfig.DefaultFieldValue defaultValue;
        private String lastValue;
        private boolean fixed;
        private boolean visible;
        private int formIndex;

        public void setDefaultValue( FieldConfig.DefaultFieldValue value ) {
            defaultValue = value;
        }

        public FieldConfig.DefaultFieldValue getDefaultValue() {
            return defaultValue;
        }

        public boolean isFixed() {
            return fixed;
        }

        public void setFormIndex( int index ) {
            this.formIndex = index;
        }

        public int getFormIndex() {
            return formIndex;
        }

        public void setLastValue( String value ) {
            this.lastValue = value;
        }

        public String getLastValue() {
            return lastValue;
        }

        public void setVisible( boolean visible ) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * Each macro supplies a local variable to scripted defaults: getStatement is the variable
     * name, getEval its value at evaluation time and getDescription the label listed by getMacros.
     */
    private static class MacroData implements ExpressionMacro {


        public String getDescription() {
            return "Data atual";
        }

        public Object getEval( FieldConfigManager cfm ) {
            // The current instant is passed through TimeUtils.clearTime, so the variable carries
            // today's date with the time part cleared, unlike dh_atual, which keeps the full time.
            java.sql.Timestamp agora = new java.sql.Timestamp( System.currentTimeMillis() );
            return new java.sql.Timestamp( TimeUtils.clearTime( agora.getTime() ) );
        }

        public String getStatement() {
            return "d_atual";
        }
    }

    private static class MacroDataHora implements ExpressionMacro {


        public String getDescription() {
            return "Data e Hora atuais";
        }

        public Object getEval( FieldConfigManager cfm ) {
            return new java.sql.Timestamp( System.currentTimeMillis() );
        }

        public String getStatement() {
            return "dh_atual";
        }
    }

    private static class MacroEmpUsuarioLogado implements ExpressionMacro {


        public String getDescription() {
            return "Cód. empresa do usuário logado";
        }

        public Object getEval( FieldConfigManager cfm ) {
            return cfm.usuarioVO.getCODEMP();
        }

        public String getStatement() {
            return "emp_usu_logado";
        }
    }

    private static class MacroUsuarioLogado implements ExpressionMacro {


        public String getDescription() {
            return "Cód. Usuário logado";
        }

        public Object getEval( FieldConfigManager cfm ) {
            return cfm.usuarioVO.getCODUSU();
        }

        public String getStatement() {
            return "usu_logado";
        }
    }

    /**
     * Inner class whose three fields are filled only by buildDefaultValueResolver, so it must be
     * obtained from there rather than constructed directly.
     */
    public class DefaultValueResolver {
        InstanciaVO rootVO;
        Map fieldConfigsByInstance;
        Map userConfigs;

        /**
         * Resolves defaults for the fields of one instance and returns them keyed by field name.
         * The instanceID must be one of the instance numbers collected by
         * buildDefaultValueResolver, because its map is read here without a check.
         */
        public Map getDefaultValue( BigDecimal instanceID ) throws Exception {
            Map byFieldName = (Map)fieldConfigsByInstance.get( instanceID );
            Map result = new HashMap();
            Map scriptedFields = new HashMap();
            Map nuControleByName = new HashMap();
            Iterator ite = byFieldName.entrySet().iterator();
            while ( ite.hasNext() ) {
                Map.Entry entry = (Map.Entry)ite.next();
                String fName = (String)entry.getKey();
                FieldConfig fcfg = (FieldConfig)entry.getValue();
                // User settings are keyed by control number. A saved user default replaces the
                // design default, and the design default is used only when the user has none.
                FieldUserConfig userCfg = (FieldUserConfig)userConfigs.get( fcfg.getCampoTelaVO().getNumeroControle() );
                FieldConfig.DefaultFieldValue dfv = null;
                if ( userCfg != null ) {
                    dfv = userCfg.getDefaultValue();
                }
                if ( dfv == null ) {
                    dfv = fcfg.getDefaultValue();
                }
                // An absent value or an empty string yields no entry at all, so the field is
                // missing from the result rather than mapped to null.
                if ( ( dfv != null ) && ( StringUtils.getEmptyAsNull( (String)dfv.getValue() ) != null ) ) {
                    // Strategy 0 is a literal that only needs type conversion. Any other strategy
                    // is an expression, collected for a single batch run instead of being
                    // evaluated one field at a time.
                    if ( dfv.getStrategy() == 0 ) {
                        result.put( fName, buildTypedValue( fcfg, (String)dfv.getValue() ) );
                    } else {
                        scriptedFields.put( fcfg.getNumeroControle(), dfv );
                        // The batch returns values keyed by control number, so this map lets them
                        // be translated back to the field names this result is keyed by.
                        nuControleByName.put( fcfg.getNumeroControle(), fName );
                    }
                }
            }
            if ( !( scriptedFields.isEmpty() ) ) {
                Map values = evalScriptedFields( scriptedFields, rootVO );
                ite = values.entrySet().iterator();
                Map.Entry entry;
                while ( ite.hasNext() ) {
                    entry = (Map.Entry)ite.next();
                    result.put( nuControleByName.get( entry.getKey() ), entry.getValue() );
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Pairs the control structure of the screen with the field configurations derived from it. Its
     * constructor is private, so buildDescriptor is the only place one is created.
     */
    public class Descriptor {
        EstruturaControle ec;
        FieldConfigSet fieldSet;

        private Descriptor( EstruturaControle ec, FieldConfigSet fieldSet ) {
            this.ec = ec;
            this.fieldSet = fieldSet;
        }

        public EstruturaControle getEstruturaControle() {
            return ec;
        }

        public FieldConfigSet getFieldSet() {
            return fieldSet;
        }
    }

    /**
     * Contract for the date and user macros bound as local variables when scripted defaults are
     * evaluated.
     */
    private static interface ExpressionMacro {
        public Object getEval( FieldConfigManager paramFieldConfigManager );

        public String getStatement();

        public String getDescription();
    }

    private AuthenticationInfo authInfo;
    private BigDecimal idTela;
    /**
     * Cached by buildDescriptor on first success. Every build and evaluate method shares it, and
     * the FieldConfig objects inside it are changed in place.
     */
    private Descriptor descriptor;
    private EntityFacade mdEntityFacade;
    private FieldProvider fieldProvider;
    /**
     * Loaded once by getUserConfig. The control filter of the first call decides which entries it
     * holds, and later calls reuse it whatever filter they pass.
     */
    private Map userConfig;
    /**
     * Prefix under which UserConfigXMLDocumentBuilder reads and writes this screen's XML document
     * for a user, set in init from idTela.
     */
    private String confPrefix;
    private UsuarioVO usuarioVO;
    private boolean resolveRelations;

    /**
     * Holds the four macros added in the static block below. evalScriptedFields binds every one of
     * them before each batch, and getMacros lists them.
     */
    private static Collection macros = new ArrayList();
    /**
     * Second half of the BSHScriptlet domain key. The first half is the authentication ID, so each
     * session gets its own domain of default-value scriptlets.
     */
    private static final String DOMAIN_DEFAULT_FIELD_VALUE_NAME = "defaultFieldValueDomain:";

    static {
        macros.add( new MacroData() );
        macros.add( new MacroDataHora() );
        macros.add( new MacroUsuarioLogado() );
        macros.add( new MacroEmpUsuarioLogado() );
    }

    /**
     * Returns a fresh map from macro variable name to description, for example "usu_logado" to its
     * label. Changes to the map do not affect the registered macros.
     */
    public static Map getMacros() {
        Map result = new HashMap();
        Iterator ite = macros.iterator();
        while ( ite.hasNext() ) {
            ExpressionMacro macro = (ExpressionMacro)ite.next();
            result.put( macro.getStatement(), macro.getDescription() );
        }
        return result;
    }

    public FieldConfigManager( AuthenticationInfo authInfo, BigDecimal idTela, FieldProvider fieldProvider ) {
        this.authInfo = authInfo;
        // authInfo must be assigned before this call, because getUsuarioVO looks the user up by
        // authInfo.getUserID(). A failed lookup aborts construction with an IllegalStateException.
        this.usuarioVO = getUsuarioVO();
        this.idTela = idTela;
        this.fieldProvider = fieldProvider;

        // Runs after idTela and fieldProvider are set, because init builds the prefix from idTela
        // and replaces a null provider.
        init();
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public void setResolveRelations( boolean resolveRelations ) {
        this.resolveRelations = resolveRelations;
    }

    /**
     * Returns null when the screen has no root instance, since buildDescriptor then yields null.
     */
    public DefaultValueResolver buildDefaultValueResolver() throws Exception {
        DefaultValueResolver result = null;
        // This local provider hides the field. User settings are filtered against the full default
        // control map, while the fields themselves come from the descriptor built with this
        // manager's own provider.
        FieldProvider fieldProvider = new DefaultFieldProvider();

        Descriptor des = buildDescriptor();

        if ( des != null ) {
            Map userCfgs = getUserConfig( fieldProvider.getControls( des.ec ) );
            Map fieldConfigsByInstance = new HashMap();
            Map fieldConfigs;
            Iterator ite = des.fieldSet.asCollection().iterator();
            while ( ite.hasNext() ) {
                FieldConfig fcfg = (FieldConfig)ite.next();
                CampoVO campoVO = fcfg.getCampoVO();
                // Controls without a CampoVO have no field name to be keyed by, so they are left
                // out of the resolver.
                if ( campoVO != null ) {
                    InstanciaVO instVO = fcfg.getCampoTelaVO().getInstancia();
                    fieldConfigs = (Map)fieldConfigsByInstance.get( instVO.getNumero() );
                    if ( fieldConfigs == null ) {
                        fieldConfigs = new HashMap();
                        fieldConfigsByInstance.put( instVO.getNumero(), fieldConfigs );
                    }
                    // Fields are grouped by instance number and then by field name. Two controls
                    // with the same field name in one instance leave only the later one.
                    fieldConfigs.put( campoVO.getNome(), fcfg );
                }
            }
            result = new DefaultValueResolver();
            result.fieldConfigsByInstance = fieldConfigsByInstance;
            result.userConfigs = userCfgs;
            result.rootVO = des.ec.getInstRootVO();
        }
        return result;
    }

    /**
     * Returns the screen's field configurations with the user's saved settings applied, sorted by
     * description. The result is an empty list when the screen has no root instance.
     */
    public Collection buildFieldsConfig() throws Exception {
        Descriptor des = buildDescriptor();
        List sortedFields = new ArrayList();
        if ( des != null ) {
            Iterator ite = getUserConfig( fieldProvider.getControls( des.ec ) ).entrySet().iterator();
            while ( ite.hasNext() ) {
                Map.Entry entry = (Map.Entry)ite.next();
                FieldUserConfig userCfg = (FieldUserConfig)entry.getValue();
                // Settings saved for a control that is no longer in the field set are ignored.
                FieldConfig fieldCfg = des.fieldSet.getByControlId( (BigDecimal)entry.getKey() );
                if ( fieldCfg != null ) {
                    fieldCfg.setFixed( userCfg.isFixed() );
                    fieldCfg.setFormIndex( userCfg.getFormIndex() );
                    fieldCfg.setVisible( userCfg.isVisible() );
                    FieldConfig.DefaultFieldValue dfv = userCfg.getDefaultValue();
                    if ( dfv != null ) {
                        fieldCfg.setDefaultValue( dfv );
                    } else {
                        dfv = fieldCfg.getDefaultValue();
                    }
                    if ( ( dfv != null ) && ( dfv.getStrategy() == 0 ) ) {
                        // Literal defaults are replaced in place by their typed form, such as a
                        // number or date parsed from the stored text. Scripted defaults keep their
                        // expression text.
                        dfv.setValue( buildTypedValue( fieldCfg, (String)dfv.getValue() ) );
                    }
                    PropriedadeControleVO propLastValueVO = fieldCfg.getControle().getPropriedades( "saveLastValue" );
                    // The last value is restored unless the control's saveLastValue property is
                    // present and not "true". Boolean.valueOf treats anything other than a
                    // case-insensitive "true" as false.
                    if ( ( userCfg.getLastValue() != null ) && ( ( propLastValueVO == null ) || ( Boolean.valueOf( propLastValueVO.getValor() ).booleanValue() ) ) ) {
                        fieldCfg.setLastValue( buildTypedValue( fieldCfg, userCfg.getLastValue() ) );
                    }
                }
            }
            if ( resolveRelations ) {
                resolveRelations( des );
            }
            sortedFields.addAll( des.fieldSet.asCollection() );
            // Sorts case-insensitively by description. A field whose description is null is sorted
            // ahead of the one it is compared with.
            Collections.sort( sortedFields, new Comparator() {
                public int compare( Object o1, Object o2 ) {
                    FieldConfig cfg1 = (FieldConfig)o1;
                    FieldConfig cfg2 = (FieldConfig)o2;
                    if ( cfg1.getDescription() == null ) {
                        return -1;
                    } else if ( cfg2.getDescription() == null ) {
                        return 1;
                    }
                    return cfg1.getDescription().compareToIgnoreCase( cfg2.getDescription() );
                }
            } );

            return sortedFields;
        }
        return sortedFields;
    }

    /**
     * Works like DefaultValueResolver.getDefaultValue, but covers every field of the descriptor
     * regardless of instance and keys the result by control number.
     */
    public Map evaluateFields() throws Exception {
        Descriptor des = buildDescriptor();
        Map result = new HashMap();
        if ( des != null ) {
            Map userCfgs = getUserConfig( fieldProvider.getControls( des.ec ) );
            Map scriptedFields = new HashMap();
            Iterator ite = des.fieldSet.asCollection().iterator();
            while ( ite.hasNext() ) {
                FieldConfig fcfg = (FieldConfig)ite.next();
                BigDecimal numeroControle = fcfg.getNumeroControle();
                FieldUserConfig userCfg = (FieldUserConfig)userCfgs.get( numeroControle );
                FieldConfig.DefaultFieldValue dfv = null;
                if ( userCfg != null ) {
                    // Reads the field directly. This is the same user-overrides-design precedence
                    // used by the resolver.
                    dfv = userCfg.defaultValue;
                }
                if ( dfv == null ) {
                    dfv = fcfg.getDefaultValue();
                }
                if ( dfv != null ) {
                    String value = StringUtils.getEmptyAsNull( (String)dfv.getValue() );
                    if ( value != null ) {
                        if ( dfv.getStrategy() == 0 ) {
                            result.put( numeroControle, buildTypedValue( fcfg, (String)dfv.getValue() ) );
                        } else {
                            scriptedFields.put( numeroControle, dfv );
                        }
                    }
                }
            }
            if ( !( scriptedFields.isEmpty() ) ) {
                // Scripted results are keyed by control number too, so they merge directly into
                // the literal results.
                result.putAll( evalScriptedFields( scriptedFields, des.ec.getInstRootVO() ) );
            }
            return result;
        }
        return result;
    }

    /**
     * Persists a single configuration through saveFieldsConfig, then converts a literal default to
     * its typed value so the caller gets back the same shape buildFieldsConfig produces.
     */
    public FieldConfig saveFieldConfig( FieldConfig cfg ) throws Exception {
        Collection fields = new ArrayList();
        fields.add( cfg );

        saveFieldsConfig( fields );

        FieldConfig.DefaultFieldValue dfv = cfg.getDefaultValue();
        if ( ( dfv != null ) && ( dfv.getStrategy() == 0 ) ) {
            dfv.setValue( buildTypedValue( cfg, (String)dfv.getValue() ) );
        }
        return cfg;
    }

    /**
     * Updates the user's XML document in place. Only the elements of the given fields are
     * rewritten, and elements of other controls are kept unchanged.
     */
    public void saveFieldsConfig( Collection fields ) throws Exception {
        Document xmlDoc = UserConfigXMLDocumentBuilder.buildDocument( confPrefix, usuarioVO.getCODUSU() );
        SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );

        // With no document stored yet, a new one is started with an empty "campos" root.
        if ( xmlDoc == null ) {
            xmlDoc = new Document();
            Element root = new Element( "campos" );
            xmlDoc.setRootElement( root );
        }

        final Element root = xmlDoc.getRootElement();

        // Existing "campo" elements are indexed by their numeric id, so each saved field updates
        // its own element instead of appending a duplicate.
        Map xmlFields = ReflectUtils.buildMapFromCollection( root.getChildren( "campo" ), new ReflectUtils.KeyBuilder() {
            public Object build( Object item ) {
                return BigDecimalUtil.valueOf( ( (Element)item ).getAttributeValue( "id" ) );
            }
        } );

        BSHScriptlet.Domain defaultFieldValueDomain = BSHScriptlet.getSharedInstance().getDomain( authInfo.getAuthenticationID().toString(), DOMAIN_DEFAULT_FIELD_VALUE_NAME );

        Iterator ite = fields.iterator();
        while ( ite.hasNext() ) {
            FieldConfig fcfg = (FieldConfig)ite.next();
            Element fieldElement = (Element)xmlFields.get( fcfg.getNumeroControle() );
            // The control is loaded again from the metadata facade so that its current
            // saveLastValue and defaultValueExpression properties decide what is written.
            ControleTelaVO conVO = (ControleTelaVO)mdEntityFacade.findEntityByPrimaryKey( "dd.ControleTela", new Object[] { fcfg.getNumeroControle() } ).getValueObject();
            if ( fieldElement == null ) {
                fieldElement = new Element( "campo" );
                fieldElement.setAttribute( "id", fcfg.getNumeroControle().toString() );
                root.addContent( fieldElement );
            }
            fieldElement.setAttribute( "fixado", ( fcfg.isFixed() ) ? "true" : "false" );
            fieldElement.setAttribute( "visivel", ( fcfg.isVisible() ) ? "true" : "false" );
            fieldElement.setAttribute( "indice", String.valueOf( fcfg.getFormIndex() ) );

            // Any previous last value is always removed first, so a null or disallowed last value
            // leaves no stale entry. JDOM's removeChild removes only the first child with this
            // name.
            fieldElement.removeChild( "ultimoValor" );
            if ( fcfg.getLastValue() != null ) {
                PropriedadeControleVO propSaveLastValue = conVO.getPropriedades( "saveLastValue" );
                if ( ( propSaveLastValue == null ) || ( Boolean.valueOf( propSaveLastValue.getValor() ).booleanValue() ) ) {
                    Element lastValue = new Element( "ultimoValor" );
                    // Dates are written with the dd/MM/yyyy pattern, so any time part is dropped.
                    // Other values are written with toString, inside CDATA so the text is kept as
                    // is.
                    String lastValueAsString = ( fcfg.getLastValue() instanceof java.util.Date ) ? df.format( fcfg.getLastValue() ) : fcfg.getLastValue().toString();
                    CDATA cdata = new CDATA( lastValueAsString );
                    lastValue.addContent( cdata );
                    fieldElement.addContent( lastValue );
                }
            }

            FieldConfig.DefaultFieldValue dfv = fcfg.getDefaultValue();
            fieldElement.removeChild( "valorPadrao" );
            // Fields that cannot take a default, or that have no default value, keep no
            // valorPadrao at all after the removal above.
            if ( ( !( fcfg.canDefault() ) ) || ( dfv == null ) || ( dfv.getValue() == null ) ) {
                continue;
            }
            String propDefValue = getDesignDefaultValueExpression( conVO );
            String valueAsString = ( dfv.getValue() instanceof java.util.Date ) ? df.format( dfv.getValue() ) : dfv.getValue().toString();
            // An expression equal to the design expression is not stored, so the field keeps
            // following the design default. A literal is always stored, and so is any default when
            // the control has no design expression.
            if ( ( propDefValue == null ) || ( dfv.getStrategy() == 0 ) || ( !( propDefValue.equals( valueAsString ) ) ) ) {
                Element defaultValue = new Element( "valorPadrao" );
                // "L" marks a literal and "E" an expression. buildUserConfigFromXML maps "L" back
                // to strategy 0 and anything else to strategy 1.
                defaultValue.setAttribute( "tipo", ( dfv.getStrategy() == 0 ) ? "L" : "E" );
                CDATA cdata = new CDATA( valueAsString );
                defaultValue.addContent( cdata );
                fieldElement.addContent( defaultValue );

                // Drops the scriptlet registered under this control number in the session's
                // domain, so a changed expression is not mixed up with the one registered earlier.
                defaultFieldValueDomain.removeScriptlet( fcfg.getNumeroControle() );
            }
        }

        UserConfigXMLDocumentBuilder.saveDocument( xmlDoc, confPrefix, usuarioVO.getCODUSU() );
    }

    /**
     * Returns the design expression from the defaultValueExpression property, or null when the
     * property is absent or empty.
     */
    private String getDesignDefaultValueExpression( ControleTelaVO vo ) {
        String result = null;
        PropriedadeControleVO propDefValue = vo.getPropriedades( "defaultValueExpression" );
        if ( propDefValue != null ) {
            result = StringUtils.getEmptyAsNull( propDefValue.getValor() );
        }
        return result;
    }

    private Map getUserConfig( Map interestedControls ) throws Exception {
        if ( userConfig == null ) {
            try {
                userConfig = buildUserConfigFromXML( interestedControls );
            } catch ( FinderException e ) {
                userConfig = new HashMap();
            }
        }

        return userConfig;
    }

    private UsuarioVO getUsuarioVO() {
        try {
            DynamicVO vo = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "Usuario", authInfo.getUserID() ).getValueObject();
            return (UsuarioVO)vo.wrapInterface( UsuarioVO.class );
        } catch ( Exception e ) {
            // The cause is attached with initCause because this IllegalStateException is created
            // without a message.
            IllegalStateException error = new IllegalStateException();
            error.initCause( e );
            throw error;
        }
    }

    /**
     * Builds the descriptor on first call and caches it. A screen whose structure has no root
     * instance returns null without caching, so each later call repeats the lookup.
     */
    private Descriptor buildDescriptor() throws Exception {
        if ( descriptor == null ) {
            ControleTelaVO conTelaVO = (ControleTelaVO)mdEntityFacade.findEntityByPrimaryKey( "dd.ControleTela", new Object[] { idTela } ).getValueObject();
            EstruturaControle ec = new EstruturaControle( conTelaVO );
            if ( ec.getInstRootVO() == null ) {
                return null;
            }
            Map controles = fieldProvider.getControls( ec );
            FieldConfigSet fieldSet = new FieldConfigSet();

            Iterator ite = controles.entrySet().iterator();
            while ( ite.hasNext() ) {
                ControleTelaVO conVO = (ControleTelaVO)( (Map.Entry)ite.next() ).getValue();
                FieldConfig fcfg = new FieldConfig( conVO );
                // Only "CP" controls read design properties. Other controls enter the set with the
                // state their FieldConfig constructor gives them.
                if ( "CP".equals( conVO.getTipo() ) ) {
                    CampoTelaVO camTelVO = (CampoTelaVO)conVO.getSubControle();
                    CampoVO camVO = camTelVO.getCampo();

                    String propDefValue = getDesignDefaultValueExpression( conVO );
                    PropriedadeControleVO propRequired = conVO.getPropriedades( "required" );
                    PropriedadeControleVO propCanDefault = conVO.getPropriedades( "canDefault" );
                    PropriedadeControleVO propFixed = conVO.getPropriedades( "fixed" );
                    PropriedadeControleVO propDefVisibility = conVO.getPropriedades( "defaultVisibility" );
                    EstruturaControle.LayoutInfo layInfo = ec.getLayoutInfo( camTelVO.getNumeroControle() );

                    fcfg.setRequired( ( propRequired != null ) && ( Boolean.valueOf( propRequired.getValor() ).booleanValue() ) );

                    // Without a CampoVO, canDefault is never set here. When the field exists, an
                    // explicit canDefault property wins; otherwise defaults are allowed only for
                    // fields that are not primary keys and whose permitePadrao is "S".
                    if ( camVO != null ) {
                        if ( propCanDefault != null ) {
                            fcfg.setCanDefault( Boolean.valueOf( propCanDefault.getValor() ).booleanValue() );
                        } else {
                            fcfg.setCanDefault( ( !( camVO.getEhPrimaryKey() ) ) && ( "S".equals( camVO.getPermitePadrao() ) ) );
                        }
                    }
                    if ( propDefValue != null ) {
                        // A design default is always an expression, so it gets strategy 1 and is
                        // evaluated as a scriptlet rather than parsed as a literal.
                        FieldConfig.DefaultFieldValue dfv = new FieldConfig.DefaultFieldValue( 1, propDefValue );
                        fcfg.setDefaultValue( dfv );
                    }

                    fcfg.setFixed( ( propFixed != null ) && ( Boolean.valueOf( propFixed.getValor() ).booleanValue() ) );
                    // Fixed and required default to false when their property is absent, while
                    // visibility defaults to true.
                    fcfg.setVisible( ( propDefVisibility == null ) ? true : Boolean.valueOf( propDefVisibility.getValor() ).booleanValue() );
                    // Assumes layout information exists for every field control. Its order becomes
                    // the initial form index that user settings may override.
                    fcfg.setFormIndex( layInfo.getOrder().intValue() );

                    ControleTelaVO parentPanel = layInfo.getParentPanel();
                    PropriedadeControleVO propPersonalizado = parentPanel.getPropriedades( "personalizado" );
                    if ( propPersonalizado != null ) {
                        // Whether the field can be personalised comes from the "personalizado"
                        // property of the panel that contains it, and is left untouched when the
                        // panel lacks that property.
                        fcfg.setCanPersonalize( Boolean.valueOf( propPersonalizado.getValor() ) );
                    }
                }
                fieldSet.addFieldConfig( fcfg );
            }
            descriptor = new Descriptor( ec, fieldSet );
        }

        return descriptor;
    }

    /**
     * Converts stored text to the field's data type, taken from the CampoVO or else from the
     * control's dataType property. Empty text gives null, and an unknown or missing type returns
     * the text unchanged.
     */
    private Object buildTypedValue( FieldConfig cfg, String value ) throws Exception {
        value = StringUtils.getEmptyAsNull( value );
        if ( value == null ) {
            return null;
        }
        Object result = value;
        String tipo = null;
        if ( cfg.getCampoVO() != null ) {
            tipo = cfg.getCampoVO().getTipo();
        } else {
            PropriedadeControleVO propDataTypeVO = cfg.getControle().getPropriedades( "dataType" );
            if ( ( propDataTypeVO != null ) && ( StringUtils.getEmptyAsNull( propDataTypeVO.getValor() ) != null ) ) {
                tipo = propDataTypeVO.getValor();
            }
        }
        if ( tipo != null ) {
            // This is a substring test, so both "N" and "I" convert the text to a number.
            if ( "N-I".indexOf( tipo ) > -1 ) {
                result = StringUtils.toNumber( value );
            } else if ( "B".equals( tipo ) ) {
                result = StringUtils.toByteArray( value );
            } else if ( "C".equals( tipo ) ) {
                result = StringUtils.toCharArray( value );
            } else if ( "F".equals( tipo ) ) {
                result = StringUtils.toCurrency( value );
            } else if ( "S".equals( tipo ) ) {
                result = value;
            } else if ( "D".equals( tipo ) ) {
                result = StringUtils.toDate( value );
            } else if ( "T".equals( tipo ) ) {
                result = StringUtils.toTime( value );
            } else if ( "H".equals( tipo ) ) {
                result = TimeUtils.buildTimestamp( value );
            }
        }
        return result;
    }

    /**
     * Reads the user's XML document into FieldUserConfig entries keyed by control id, keeping only
     * the ids found in insterestedControls. A null control map or a missing document gives an
     * empty map.
     */
    private Map buildUserConfigFromXML( Map insterestedControls ) throws Exception {
        Map result = new HashMap();
        Document doc = UserConfigXMLDocumentBuilder.buildDocument( confPrefix, usuarioVO.getCODUSU() );
        if ( doc != null ) {
            Element root = doc.getRootElement();
            List<Element> fields = root.getChildren( "campo" );
            Iterator<Element> ite = fields.iterator();
            while ( ite.hasNext() ) {
                Element field = ite.next();
                BigDecimal fieldID = BigDecimalUtil.valueOf( field.getAttributeValue( "id" ) );
                if ( ( insterestedControls != null ) && ( ( insterestedControls.containsKey( fieldID ) ) ) ) {
                    FieldUserConfig fieldUserConfig = new FieldUserConfig();
                    fieldUserConfig.fixed = Boolean.valueOf( field.getAttributeValue( "fixado" ) ).booleanValue();
                    fieldUserConfig.visible = Boolean.valueOf( field.getAttributeValue( "visivel" ) ).booleanValue();
                    // A missing or non-numeric indice throws NumberFormatException, which
                    // getUserConfig does not catch.
                    fieldUserConfig.formIndex = Integer.parseInt( field.getAttributeValue( "indice" ) );

                    Element lastValue = field.getChild( "ultimoValor" );
                    if ( lastValue != null ) {
                        fieldUserConfig.lastValue = lastValue.getText();
                    }

                    Element defaultValue = field.getChild( "valorPadrao" );
                    if ( defaultValue != null ) {
                        FieldConfig.DefaultFieldValue dfv = new FieldConfig.DefaultFieldValue( ( "L".equals( defaultValue.getAttributeValue( "tipo" ) ) ) ? 0 : 1, defaultValue.getText() );
                        fieldUserConfig.setDefaultValue( dfv );
                    }
                    result.put( fieldID, fieldUserConfig );
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Registers each expression under its map key, binds the macros as locals and runs them as one
     * batch against the DAO of the root's entity. The returned map is used by callers as keyed by
     * the same control numbers.
     */
    private Map evalScriptedFields( Map fields, InstanciaVO rootVO ) throws Exception {
        BSHScriptlet.Domain defaultValueDomain = BSHScriptlet.getSharedInstance().getDomain( authInfo.getAuthenticationID().toString(), DOMAIN_DEFAULT_FIELD_VALUE_NAME );
        Iterator ite = fields.entrySet().iterator();
        Map.Entry entry;
        FieldConfig.DefaultFieldValue dfv;
        while ( ite.hasNext() ) {
            entry = (Map.Entry)ite.next();
            dfv = (FieldConfig.DefaultFieldValue)entry.getValue();
            defaultValueDomain.addNewScriptlet( entry.getKey(), (String)dfv.getValue(), 1 );
        }

        Map locals = new HashMap();
        ite = macros.iterator();
        while ( ite.hasNext() ) {
            ExpressionMacro macro = (ExpressionMacro)ite.next();
            // Macros are evaluated once per batch, so every script in the batch sees the same
            // current time and user values.
            locals.put( macro.getStatement(), macro.getEval( this ) );
        }

        InstanciaVO instanciaVO = rootVO;
        // When the root instance has a parent, the parent's entity name chooses the DAO instead of
        // the root's own name.
        String nomeEntidade = ( instanciaVO.getNumeroPai() == null ) ? instanciaVO.getNome() : instanciaVO.getInstanciaPai().getNome();

        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance( nomeEntidade );
        BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = defaultValueDomain.buildExecutionEnvironment();
        executionEnvironment.setDao( dao );
        // The domain may hold scriptlets registered for other fields in this session. The filter
        // limits the batch to the fields passed in.
        executionEnvironment.setScriptletFilter( fields );
        return executionEnvironment.executeBatch( locals );
    }

    private void init() {
        mdEntityFacade = EntityFacadeFactory.getCoreFacade();
        // The prefix is "JC", then idTela passed through StringUtils.stringZero with width 10,
        // then ":". It ties each stored document to one screen.
        confPrefix = new StringBuilder().append( "JC" ).append( StringUtils.stringZero( idTela, 10 ) ).append( ":" ).toString();
        if ( fieldProvider == null ) {
            fieldProvider = new DefaultFieldProvider();
        }
        // Relation metadata is resolved by default, and setResolveRelations can turn it off before
        // buildFieldsConfig.
        resolveRelations = true;
    }

    /**
     * Attaches relationship metadata to fields of the root instance that are the origin of a link
     * to another instance. The presentation field of the destination table is chosen for display.
     */
    private void resolveRelations( Descriptor des ) throws Exception {
        // The count subquery keeps only links that are the sole link between their origin and
        // destination instances. When two instances are linked more than once, none of those links
        // is used.
        FinderWrapper fndCamposLig = new FinderWrapper( "dd.LigacaoCampo", null, new StringBuilder().append( "ligacaoCampo.numInstanciaOrigem = ? and " ).append( "(select count(1) from TDDLGC lgc2 where lgc2.NUINSTORIG = ligacaoCampo.numInstanciaOrigem and " ).append( "lgc2.NUINSTDEST = ligacaoCampo.numInstanciaDestino) = 1" ).toString(), new Object[] { des.ec.getInstRootVO().getNumero() } );

        Collection c = mdEntityFacade.findByDynamicFinder( fndCamposLig );
        // The finder is built once with no arguments and given the destination table name on each
        // iteration before it runs.
        FinderWrapper fndCampo = new FinderWrapper( "dd.Campo", null, "campo.nomeTabela = ? and campo.apresentacao = 'S'", null );
        Iterator ite = c.iterator();
        while ( ite.hasNext() ) {
            LigacaoCampoVO ligCamVO = (LigacaoCampoVO)( (PersistentLocalEntity)ite.next() ).getValueObject();
            FieldConfig fcfg = des.fieldSet.getByFieldId( ligCamVO.getNumCampoOrigem() );
            // Links whose origin field is not in the set, or cannot take a default, get no
            // metadata.
            if ( ( fcfg == null ) || ( !( fcfg.canDefault() ) ) ) {
                continue;
            }
            InstanciaVO instOrig = (InstanciaVO)mdEntityFacade.findEntityByPrimaryKey( "dd.Instancia", new Object[] { ligCamVO.getNumInstanciaOrigem() } ).getValueObject();

            InstanciaVO instDest = (InstanciaVO)mdEntityFacade.findEntityByPrimaryKey( "dd.Instancia", new Object[] { ligCamVO.getNumInstanciaDestino() } ).getValueObject();
            CampoVO camOrig = ligCamVO.getCampoOrigem();
            fndCampo.setFinderArguments( new Object[] { instDest.getNomeTabela() } );
            Collection apresent = mdEntityFacade.findByDynamicFinder( fndCampo );
            if ( apresent.isEmpty() ) {
                continue;
            }
            // When the destination table has several presentation fields, only the first returned
            // by the finder is used, and a table with none is skipped.
            CampoVO camApres = (CampoVO)( (PersistentLocalEntity)apresent.iterator().next() ).getValueObject();
            fcfg.setRelationshipMetadata( new RelationshipMetadata( instOrig, instDest, camOrig, camApres ) );
        }
    }
}
