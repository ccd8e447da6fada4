/*
 * Looks up stored resource configurations, keyed by name, type and user, through the DWF facade,
 * and returns the entity, its raw CONFIG characters or that content parsed as XML. getConfig is
 * the single lookup point and turns any lookup failure into null. getConfigForVariation chains
 * fallbacks over it: first the shared ID_SUP record, then, for variations, the base resource name
 * before the "__" separator. Reads and removal build on that chain. getConfigAsElement uses only
 * the direct lookup.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DynaformBuilderBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ConfiguracaoRecursoHelper {
    /**
     * Marks a variation name, e.g. "PedidoGrid__2" has base name "PedidoGrid"; a name starting
     * with "__" gives index 0 and is not treated as a variation.
     */
    private static final String VARIATION_SEPARATOR = "__";
    /**
     * Passed in place of codUsu to reach the configuration shared by all users.
     */
    private static final BigDecimal ID_SUP = BigDecimalUtil.ZERO_VALUE;

    private static final String TELA = "T";

    /**
     * Key order is name, type, user; any exception, not just a missing record, yields null, so
     * callers cannot tell a failure from absence.
     */
    public static PersistentLocalEntity getConfig(String configName, BigDecimal codUsu, String configType) {
        PersistentLocalEntity configRecursoEntity = null;

        try {
            configRecursoEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ConfiguracaoRecurso",
                    new Object[] { configName, configType, codUsu });
        } catch (Exception e) {
            //configuração não encontrada: retorna null
        }

        return configRecursoEntity;
    }

    /**
     * Uses the same "T" type as TELA.
     */
    public static PersistentLocalEntity getConfig(String configName, BigDecimal codUsu) {
        return getConfig(configName, codUsu, "T");
    }

    /**
     * Boolean.valueOf on the metadata string is true only for "true" in any case; null or other
     * text disables the base-name fallback.
     */
    public static PersistentLocalEntity getConfigForVariation(DynaformBuilderBean.DynaformMetaData metadata, String configType) {
        return getConfigForVariation(metadata.getResourceID(), metadata.getUserID(), Boolean.valueOf(metadata.getIsVariacao()), configType);
    }

    public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao) {
        return getConfigForVariation(configName, codUsu, isVariacao, TELA);
    }

    public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao, String configType) {
        return getConfigForVariation(configName, codUsu, isVariacao, configType, false);
    }

    /**
     * Lookup order is the user's record, then the ID_SUP record, then for variations the base name
     * for the user and then for ID_SUP; with forSaveOrDelete only the first lookup runs, so writes
     * and deletes target just the user's own record.
     */
    public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao, String configType, boolean forSaveOrDelete) {
        String originalResourceID;

        //busca a configuração
        PersistentLocalEntity configRecursoEntity = getConfig(configName, codUsu, configType);
        //se não é para salvar ou apagar
        //continue
        if (!forSaveOrDelete) {
            //se não encontrou a configuração
            if (configRecursoEntity == null) {
                //tenta buscar uma configuração que o componente
                //tenha gravado em outro usuário
                configRecursoEntity = getConfig(configName, ID_SUP, configType);
                //se não econtrou
                if (configRecursoEntity == null) {
                    //se é variação e nome de recurso tem o carácter de separar a variação do recurso
                    if (Boolean.TRUE.equals(isVariacao) && configName.indexOf(VARIATION_SEPARATOR) > 0) {

                        //separa o nome original do recurso de sua variação
                        originalResourceID = StringUtils.getEmptyAsNull(configName.substring(0, configName.indexOf(VARIATION_SEPARATOR)));

                        //se recurso original não for nulo
                        if (originalResourceID != null) {
                            //tenta achar a configuração para o recurso original e para o usuário
                            configRecursoEntity = getConfig(originalResourceID, codUsu);

                            //se não achou
                            if (configRecursoEntity == null) {
                                //tenta achar a configuração para o recurso original
                                configRecursoEntity = getConfig(originalResourceID, ID_SUP, configType);
                            }
                        }
                    }
                }
            }
        }

        return configRecursoEntity;
    }

    public static char[] getConfigAsCharArray(String configName, BigDecimal codUsu) throws Exception {
        // A null isVariacao fails Boolean.TRUE.equals, so only the user and ID_SUP lookups apply.
        return getConfigAsCharArray(configName, codUsu, null);
    }

    public static char[] getConfigAsCharArray(String configName, BigDecimal codUsu, Boolean isVariacao) throws Exception {
        char[] config = null;
        DynamicVO configRecursoVO = null;

        // Type defaults to TELA through the three-argument overload.
        PersistentLocalEntity entity = getConfigForVariation(configName, codUsu, isVariacao);

        if (entity != null) {
            configRecursoVO = (DynamicVO) entity.getValueObject();
            // Returns null both when no record is found and when the CONFIG property is null.
            config = (char[]) configRecursoVO.getProperty("CONFIG");
        }

        return config;
    }

    public static void removeConfigVariacao(String gridConfigName, String configType, BigDecimal codUsu) throws Exception {
        // forSaveOrDelete is true, so only the user's own record is removed, never the shared or
        // base configuration it might otherwise fall back to.
        PersistentLocalEntity configRecursoEntity = getConfigForVariation(gridConfigName, codUsu, true, configType, true);

        if (configRecursoEntity != null) {
            configRecursoEntity.remove();
        }
    }

    /**
     * Uses only the exact user lookup of type "T", with none of the variation or ID_SUP fallbacks.
     */
    public static Element getConfigAsElement(String configName, BigDecimal codUsu) throws Exception {
        PersistentLocalEntity configRecursosEntity = null;

        configRecursosEntity = getConfig(configName, codUsu);

        if (configRecursosEntity != null) {
            Document resourceDocument = getConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());

            if (resourceDocument != null) {
                // The clone is detached from the parsed Document, so the caller can attach it to
                // another tree.
                return (Element) resourceDocument.getRootElement().clone();
            }
        }

        return null;
    }

    private static Document getConfigAsDocument(DynamicVO vo) throws Exception {
        // These features keep parsing on the stored characters without loading external entities
        // or an external DTD.
        SAXBuilder sax = new SAXBuilder();
        //impede a resolução de entidades e DTDs externos
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // A null VO or a null CONFIG returns null instead of a Document.
        if (vo != null) {
            char[] charConfig = (char[]) vo.getProperty("CONFIG");

            if (charConfig != null) {
                InputSource input = new InputSource(new CharArrayReader(charConfig));

                return sax.build(input);
            }
        }

        return null;
    }

}
