/*
 * Installs remessa formatters (TSIREM records, entity FormatadorRemessa) from an ISO-8859-1 XML
 * package and gives every record a new hierarchical code, so the imported tree is appended after
 * the module's existing records instead of reusing the codes in the file. install parses the
 * package, removes the root field-type block and picks the destination mask from the module's
 * system parameter. It then finds the module's highest grade-1 code and hands everything to
 * criarEDIRemessa. That method creates each record, its nested child entities and log entries
 * through the facade, translating old parent codes into new ones as it goes.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 
 * Responsavel pela importacao dos formatadores de remessa (TSIREM) exportados atraves do SNKSTORE
 * Remaneja chaves e verifica mascara.
 *
 */
public class SSEDIRemessaInstaller extends SSTemplateInstaller{
    
    private EntityFacade dwfFacade;
    /**
     * Session property under which install publishes the MODULO of the package for the rest of the
     * JapeSession.
     */
    private static final String CHAVE_MODULO_EDI = "br.com.meldaria.edi.modulo";
    
    public SSEDIRemessaInstaller(EntityFacade dwfFacade, BigDecimal codUsu,String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
        super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
        this.dwfFacade = dwfFacade;
    }
    
    /**
     * Parses the package and installs it only when the root nome is FormatadorRemessa; any other
     * entity is parsed but nothing is created.
     */
    public int install(byte[] templateContent) throws Exception {
        
        String sTemplateContent = new String(templateContent, "ISO-8859-1");
        SAXBuilder builder = new SAXBuilder();
        // Turning off external entities and external DTD loading means the builder resolves
        // nothing outside the given text.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document pkgContentAsXml = builder.build(new StringReader(sTemplateContent));
        Element entidadesElem = (Element)pkgContentAsXml.getRootElement();
        // Both root attributes are required: JDOM returns null for a missing attribute, and
        // getValue then throws.
        String maskOrig = entidadesElem.getAttribute("mascara").getValue();
        String nomeInstancia = entidadesElem.getAttribute("nome").getValue();
        //recupera parametro onde esta armazenada a mascara
        String maskDestParam = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);
        Element fieldsMetadataElement = (Element)entidadesElem.getChild("fieldsMetada");
        // After removal only record elements remain under the root, which criarEDIRemessa iterates
        // as records; the detached element still supplies the field types.
        entidadesElem.removeChild("fieldsMetada");
        String maskDest = null;
        
        // For FormatadorRemessa this value is replaced below by the module's own mask parameter.
        if (maskDestParam != null) {
            //obtem mascara atual
            maskDest = (String) MGECoreParameter.getParameter(maskDestParam, 0);
        }
        
        if ("FormatadorRemessa".equals(nomeInstancia)) {
            // MODULO comes from the first record only, so every record in the file is installed
            // under that module.
            String modulo = ((Element) entidadesElem.getChildren("entidade").get(0)).getChildTextTrim("MODULO");
            JapeSession.putProperty(CHAVE_MODULO_EDI, modulo);
            PersistentLocalEntity mascEntity = null;

            // Module B keeps its mask in parameter MASCREMBCO and module C in MASCEDI, both under
            // key 0.
            if ("B".equals(modulo)) {
                mascEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema",
                        new Object[]{"MASCREMBCO", new BigDecimal("0")});
            } else if("C".equals(modulo)){
                mascEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema",
                        new Object[]{"MASCEDI", new BigDecimal("0")});
            }

            DynamicVO mascVO = (DynamicVO) mascEntity.getValueObject();
            
            maskDest = mascVO.asString("TEXTO");
            
            StringBuilder whereMaxNatSB = new StringBuilder();

            // Seleciona o codigo maximo de grau 1 do modulo
            whereMaxNatSB.append("this.CODIGO = (SELECT MAX(REM2.CODIGO) ");
            whereMaxNatSB.append("\t\t\t\t FROM  TSIREM REM2 ");
            whereMaxNatSB.append("\t\t\t\t WHERE REM2.GRAU = 1 ");
            whereMaxNatSB.append("\t\t\t\t   AND REM2.MODULO = ?) ");

            whereMaxNatSB.append("AND  this.MODULO = ? ");

            // Both placeholders receive the module, so the finder returns the grade-1 record with
            // the highest CODIGO of that module.
            FinderWrapper finder = new FinderWrapper(nomeInstancia, whereMaxNatSB.toString(), new Object[] { modulo, modulo });

            Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);

            // Se nao ha registro, insere a partir do codigo zero e ajusta a mascara
            if (entitiesVO.size() > 0) {
                // New grade-1 codes continue after the existing last code and are built with the
                // current mask, which stays as it is.
                BigDecimal ultCod = (entitiesVO.iterator().next()).asBigDecimal("CODIGO");
                criarEDIRemessa(entidadesElem, ultCod, fieldsMetadataElement, dwfFacade, maskDest);
            } else {

                // With no records in the module, the stored mask is overwritten with the package
                // mask when comparaMascaras reports a difference, and numbering starts from zero.
                if (!SSInstallerExporterHelper.comparaMascaras(maskOrig, maskDest)) {

                    mascVO.setProperty("TEXTO", maskOrig);
                    mascEntity.setValueObject((EntityVO) mascVO);
                }

                criarEDIRemessa(entidadesElem, BigDecimal.ZERO, fieldsMetadataElement, dwfFacade, maskDest);

            }
            
        }
        
        // The result is always 0.
        return 0;
    }
    
    /**
     * Creates every record under the root in document order. Grade-1 codes chain from ultCod, and
     * deeper codes derive from the new code of their parent. Nested entidades blocks become child
     * entities that share the parent's new CODIGO. Any facade failure is rethrown as
     * MGEModelException with the record's key in the message.
     */
    @SuppressWarnings("unchecked")
    private void criarEDIRemessa(Element entidadesEdiElement, BigDecimal ultCod,
            Element fieldsMetadataElement, EntityFacade dwfFacade, String mascDest) throws Exception {

        int[] mask = BuilderHierarqUtil.buildMascara(mascDest);// Monta mascara
        List<Element> entidades = entidadesEdiElement.getChildren();
        String nomeInstancia = entidadesEdiElement.getAttribute("nome").getValue();
        // Maps a record's code in the file to its new code; for a parent it is later overwritten
        // with the code of its latest child.
        HashMap<BigDecimal, BigDecimal> mapPKs = new HashMap<BigDecimal, BigDecimal>();

        for (Element entidadeElement : entidades) {
            // Marks whether this record was already persisted, which happens before its first
            // nested block so the children can refer to it.
            Boolean paiCriado = false;
            //cria instancia de acordo com o nome
            DynamicVO ediVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance(nomeInstancia);
            List<Element> fields = entidadeElement.getChildren();

            for (Iterator<Element> fieldsIter = fields.iterator(); fieldsIter.hasNext();) {
                Element field = fieldsIter.next();
                
                if ("CODIGO".equals(field.getName())) {

                    if (("1".equals(entidadeElement.getChildTextTrim("GRAU")))) {

                        // ultCod is reassigned so the next grade-1 record is built from this one's
                        // new code.
                        ultCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(mask, 1, ultCod.toString()));
                        ediVO.setProperty(field.getName(), ultCod);
                        mapPKs.put(new BigDecimal(field.getValue()), ultCod);
                    } else {

                        // Records must come after their parent in the file, because the parent's
                        // new code is looked up in mapPKs by the old CODPAI.
                        int grau = Integer.parseInt(entidadeElement.getChildTextTrim("GRAU"));

                        BigDecimal oldPai = new BigDecimal(entidadeElement.getChildTextTrim("CODPAI"));
                        // For the first child this is the parent's new code; for later siblings it
                        // is the previous sibling's new code, because of the put on oldPai just
                        // below.
                        String anterior = ((BigDecimal) mapPKs.get(oldPai)).toString();
                        BigDecimal novoCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(mask, grau, anterior));
                        // For example, if old parent 1 maps to 3, the first child is built from 3;
                        // the entry then points at that child, so the second child is built from
                        // the first child's code.
                        mapPKs.put(oldPai, novoCod);
                        mapPKs.put(new BigDecimal(field.getValue()), novoCod);
                        ediVO.setProperty(field.getName(), novoCod);

                    }

                } else if ( !("CODPAI".equals(field.getName()))) {

                    if (( "entidades".equals(field.getName()) )) {

                        String nomeInstancia2 = field.getAttribute("nome").getValue();
                        List<Element> entidades2 = field.getChildren("entidade");
                        Element fieldsMetadaElement2 = (Element)field.getChild("fieldsMetada");

                        // The parent is created once, even when it holds several nested blocks.
                        if (!(paiCriado)) {

                            try {
                                
                                dwfFacade.createEntity((String)nomeInstancia, (EntityVO)ediVO);
                                this.logTemplateItem((String)nomeInstancia, ediVO.getPrimaryKey().toString());
                                
                            } catch (Exception e) {
                                
                                e.printStackTrace();
                                
                                // The message names CODIGO and TITULO so the failing record can be
                                // found in the package.
                                StringBuilder msgSB = new StringBuilder(e.getMessage());
                                msgSB.append("CODIGO: ");
                                msgSB.append(ediVO.asBigDecimal("CODIGO"));
                                msgSB.append(", TITULO: ");
                                msgSB.append((String) ediVO.asString("TITULO"));
                                
                                throw new MGEModelException(msgSB.toString());
                                
                            }
                            
                            paiCriado = true;

                        }

                        for (Element entidadeElement2 : entidades2) {

                            //cria instancia de acordo com o nome
                            DynamicVO campoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance(nomeInstancia2);
                            List<Element> fields2 = entidadeElement2.getChildren();

                            for(Iterator<Element> fieldsIter2 = fields2.iterator(); fieldsIter2.hasNext(); ){

                                Element field2 = fieldsIter2.next();

                                // Children take the parent's CODIGO as it stands at this point, so
                                // it is the remapped code only if CODIGO comes before the nested
                                // block in the parent element.
                                if ( "CODIGO".equals(field2.getName())) {

                                    new BigDecimal(entidadeElement.getChildTextTrim("CODIGO"));
                                    campoVO.setProperty(field2.getName(), ediVO.asBigDecimal("CODIGO"));

                                } else {

                                    String fieldType = null;
                                    String fieldName = StringUtils.getEmptyAsNull(field2.getName());

                                    // Field types come from the nested block's own fieldsMetada.
                                    // Without a matching entry the type stays null for
                                    // setVoProperty.
                                    if (fieldsMetadaElement2 != null) {

                                        Element fieldMetadataElement = fieldsMetadaElement2.getChild(fieldName);

                                        if (fieldMetadataElement != null) {

                                            fieldType = fieldMetadataElement.getAttribute("tipo").getValue();
                                        }
                                    }

                                    // Empty text is turned into null before the value is set.
                                    SSInstallerExporterHelper.setVoProperty(campoVO, fieldName, StringUtils.getEmptyAsNull(field2.getValue()),
                                            fieldType);
                                }
                            }
                            
                            try {

                                dwfFacade.createEntity((String)nomeInstancia2, (EntityVO)campoVO);
                                this.logTemplateItem((String)nomeInstancia2, campoVO.getPrimaryKey().toString());

                            } catch (Exception e) {

                                e.printStackTrace();

                                StringBuilder msgSB = new StringBuilder(e.getMessage());
                                msgSB.append("CODIGO: ");
                                msgSB.append(campoVO.asBigDecimal("CODIGO"));
                                msgSB.append(", SEQUENCIA: ");
                                msgSB.append((Object) campoVO.getProperty("SEQUENCIA"));

                                throw new MGEModelException(msgSB.toString());
                            }
                        }
                        
                    } else {

                        String fieldType = null;
                        String fieldName = StringUtils.getEmptyAsNull(field.getName());

                        // Top-level fields are typed from the root metadata removed in install.
                        if (fieldsMetadataElement != null) {

                            Element fieldMetadataElement = fieldsMetadataElement.getChild(fieldName);

                            if (fieldMetadataElement != null) {

                                fieldType = fieldMetadataElement.getAttribute("tipo").getValue();
                            }
                        }

                        SSInstallerExporterHelper.setVoProperty(ediVO, fieldName, StringUtils.getEmptyAsNull(field.getValue()),
                                fieldType);
                    }
                }
            }
                    
            // Records without any nested block are persisted here, after all their fields are set.
            if (!(paiCriado)) {

                try {
                    dwfFacade.createEntity((String)nomeInstancia, (EntityVO)ediVO);
                    this.logTemplateItem((String)nomeInstancia, ediVO.getPrimaryKey().toString());

                } catch (Exception e) {

                    e.printStackTrace();
                    StringBuilder msgSB = new StringBuilder(e.getMessage());
                    msgSB.append("CODIGO: ");
                    msgSB.append(ediVO.asBigDecimal("CODIGO"));
                    msgSB.append(", DESCRNAT: ");
                    msgSB.append((String) ediVO.asString("TITULO"));

                    throw new MGEModelException(msgSB.toString());
                    
                }

                paiCriado = true;
            }
        }
    }

}
