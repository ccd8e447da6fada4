/*
 * Installs hierarchical return records from an XML template package into the database. install
 * decodes the bytes as ISO-8859-1 and parses them with external entities disabled. It reads the
 * root's "mascara" and "nome" attributes and detaches the "fieldsMetada" block. Only for the
 * instance "RetornoMovimentoBancario" does it pick a destination mask and a starting top-level
 * code, then hand off to criarEDIRetorno. criarEDIRetorno renumbers each record's CODIGO level by
 * level through a map of old to new codes, fills the other fields using the metadata types, and
 * creates each record and its nested child rows through the facade, logging every created key with
 * logTemplateItem.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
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

public class SSEDIRetornoInstaller extends SSTemplateInstaller
{
    /**
     * Kept here as well as in the superclass so install can run finders with it and pass it on to
     * criarEDIRetorno.
     */
    private EntityFacade dwfFacade;

    public SSEDIRetornoInstaller( EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore,
            String sequenciaMeldariaStore, String nomeItem, String codHis )
    {
        super( dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis );
        this.dwfFacade = dwfFacade;
    }

    @Override
    public int install( byte[] templateContent ) throws Exception
    {
        // ISO-8859-1 maps every byte to exactly one char, so decoding never fails, whatever bytes
        // the package holds.
        String sTemplateContent = new String( templateContent, "ISO-8859-1" );
        SAXBuilder builder = new SAXBuilder();
        // entidades externas desabilitadas (XXE)
        builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        Document pkgContentAsXml = builder.build( new StringReader( sTemplateContent ) );
        Element entidadesElem = pkgContentAsXml.getRootElement();
        // The root must carry both "mascara" and "nome"; getValue is called directly on each
        // attribute, so a missing one fails here.
        String maskOrig = entidadesElem.getAttribute( "mascara" ).getValue();

        String nomeInstancia = entidadesElem.getAttribute( "nome" ).getValue();
        String maskDestParam = DataDictionaryUtils.getMaskParameterByEntity( nomeInstancia );
        // The metadata block is detached so that getChildren in criarEDIRetorno sees only record
        // elements; otherwise it would be processed as one more record.
        Element fieldsMetadataElement = entidadesElem.getChild( "fieldsMetada" );
        entidadesElem.removeChild( "fieldsMetada" );
        String maskDest = null;

        if( maskDestParam != null )
        {
            // The dictionary parameter gives the first candidate mask; the
            // RetornoMovimentoBancario branch below replaces it with the system parameter's text.
            maskDest = (String) MGECoreParameter.getParameter( maskDestParam, 0 );
        }

        // For any other instance name nothing is created and install still returns 0.
        if( "RetornoMovimentoBancario".equals( nomeInstancia ) )
        {
            // Reads the system parameter keyed by "MASCRETBCO" with a zero second key; its TEXTO
            // becomes the mask used to build the new codes.
            PersistentLocalEntity mascEntity = dwfFacade.findEntityByPrimaryKey( "ParametroSistema",
                    new Object[] { "MASCRETBCO", new BigDecimal( "0" ) } );
            DynamicVO mascVO = (DynamicVO) mascEntity.getValueObject();
            maskDest = mascVO.asString( "TEXTO" );

            // Selects the row whose CODIGO is the highest among level-1 rows (GRAU = 1), so new
            // top-level codes continue after the existing ones.
            StringBuilder whereMaxNatSB = new StringBuilder();
            whereMaxNatSB.append( "this.CODIGO = (SELECT MAX(RET2.CODIGO) " );
            whereMaxNatSB.append( "\t\t\t\t FROM  TSIRET RET2 " );
            whereMaxNatSB.append( "\t\t\t\t WHERE RET2.GRAU = 1 )" );

            FinderWrapper finder = new FinderWrapper( nomeInstancia, whereMaxNatSB.toString() );

            Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO( finder );

            if( entitiesVO.size() > 0 )
            {
                // Only the first result is used; the MAX subquery makes the CODIGO value unique.
                BigDecimal ultCod = entitiesVO.iterator().next().asBigDecimal( "CODIGO" );

                criarEDIRetorno( entidadesElem, ultCod, fieldsMetadataElement, dwfFacade, maskDest );
            }
            else
            {
                // With no level-1 rows in the table, the stored mask is overwritten with the
                // package's mask when comparaMascaras says the two differ; with existing rows the
                // stored mask is left untouched.
                if( !SSInstallerExporterHelper.comparaMascaras( maskOrig, maskDest ) )
                {
                    mascVO.setProperty( "TEXTO", maskOrig );
                    mascEntity.setValueObject( (EntityVO) mascVO );
                }
                // Numbering starts from zero, so the first level-1 code is built from "0".
                criarEDIRetorno( entidadesElem, BigDecimal.ZERO, fieldsMetadataElement, dwfFacade, maskDest );
            }
        }

        return 0;
    }

    /**
     * Walks every "entidade" child in document order and creates one record per element. mapPKs
     * links package codes to new codes, so a parent must appear before its children. Any creation
     * failure is rethrown as MGEModelException with the exception message followed by identifying
     * fields.
     */
    private void criarEDIRetorno( Element entidadesEdiElement, BigDecimal ultCod, Element fieldsMetadataElement,
                EntityFacade dwfFacade, String mascDest ) throws Exception
    {
        // Converts the mask string into the int array that buildCodigo uses to form a code at a
        // given level.
        int[] mask = BuilderHierarqUtil.buildMascara( mascDest );
        List<Element> entidades = entidadesEdiElement.getChildren();
        String nomeInstancia = entidadesEdiElement.getAttribute( "nome" ).getValue();
        HashMap<BigDecimal, BigDecimal> mapPKs = new HashMap<BigDecimal, BigDecimal>();

        for( Element entidadeElement : entidades )
        {
            // Tracks whether this record was already inserted, because nested child rows must be
            // created after their parent exists, and the record must not be inserted twice.
            Boolean paiCriado = false;
            DynamicVO ediRetornoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance( nomeInstancia );

            List<Element> fields = entidadeElement.getChildren();
            Iterator<Element> fieldsIter = fields.iterator();

            while( fieldsIter.hasNext() )
            {
                Element field = fieldsIter.next();

                if( "CODIGO".equals( field.getName() ) )
                {
                    // Level-1 codes chain from one another: ultCod is replaced by each new code,
                    // so the next level-1 record is built from it. Example: package CODIGO 5 gets
                    // new code N, and mapPKs stores 5 -> N for its children.
                    if( "1".equals( entidadeElement.getChildTextTrim( "GRAU" ) ) )
                    {
                        ultCod = new BigDecimal( SSInstallerExporterHelper.buildCodigo( mask, 1, ultCod.toString() ) );
                        ediRetornoVO.setProperty( field.getName(), ultCod );
                        mapPKs.put( new BigDecimal( field.getValue() ), ultCod );
                        continue;
                    }
                    // Other levels need GRAU and CODPAI siblings, and the parent's package code
                    // must already be in mapPKs; otherwise the lookup returns null and toString
                    // fails.
                    int grau = Integer.parseInt( entidadeElement.getChildTextTrim( "GRAU" ) );
                    BigDecimal oldPai = new BigDecimal( entidadeElement.getChildTextTrim( "CODPAI" ) );
                    String anterior = mapPKs.get( oldPai ).toString();
                    BigDecimal novoCod = new BigDecimal(
                            SSInstallerExporterHelper.buildCodigo( mask, grau, anterior ) );
                    // The parent's entry now points at this child, so the next child of the same
                    // parent is built from this sibling's code. Example: parent 5 -> N; the first
                    // child is built from N and stored under 5, and the second child is built from
                    // the first child's code.
                    mapPKs.put( oldPai, novoCod );
                    mapPKs.put( new BigDecimal( field.getValue() ), novoCod );
                    ediRetornoVO.setProperty( field.getName(), novoCod );
                    continue;
                }
                else if( "CODPAI".equals( field.getName() ) )
                {
                    // CODPAI is not copied to the new row; it is used only above to find the
                    // parent's new code.
                    continue;
                }

                // A nested "entidades" element holds child rows of another entity, with its own
                // instance name and field metadata.
                if( "entidades".equals( field.getName() ) )
                {
                    String nestedNomeInstancia = field.getAttribute( "nome" ).getValue();
                    List<Element> nestedEntidades = field.getChildren( "entidade" );
                    Element nestedFieldsMetadaElement = field.getChild( "fieldsMetada" );

                    // The current record is inserted before its nested rows so their keys can
                    // refer to it.
                    if( !paiCriado )
                    {
                        try
                        {
                            dwfFacade.createEntity( nomeInstancia, (EntityVO) ediRetornoVO );
                            logTemplateItem( nomeInstancia, ediRetornoVO.getPrimaryKey().toString() );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                            // The message is the exception text followed directly by the record's
                            // CODIGO and TITULO.
                            StringBuilder msgSB = new StringBuilder( e.getMessage() );
                            msgSB.append( "CODIGO: " );
                            msgSB.append( ediRetornoVO.asBigDecimal( "CODIGO" ) );
                            msgSB.append( ", TITULO: " );
                            msgSB.append( ediRetornoVO.asString( "TITULO" ) );
                            throw new MGEModelException( msgSB.toString() );
                        }

                        paiCriado = true;
                    }

                    for( Element nestedEntidadeElement : nestedEntidades )
                    {
                        DynamicVO campoVO = (DynamicVO) dwfFacade
                                .getDefaultValueObjectInstance( nestedNomeInstancia );
                        List<Element> nestedFields = nestedEntidadeElement.getChildren();
                        Iterator<Element> nestedFieldsIter = nestedFields.iterator();

                        while( nestedFieldsIter.hasNext() )
                        {
                            Element nestedField = nestedFieldsIter.next();

                            if( "CODIGO".equals( nestedField.getName() ) )
                            {
                                // A child's CODIGO comes from the enclosing record's package
                                // CODIGO mapped to its new code, not from the child's own value.
                                BigDecimal oldCodigo = new BigDecimal( entidadeElement.getChildTextTrim( "CODIGO" ) );
                                campoVO.setProperty( nestedField.getName(), mapPKs.get( oldCodigo ) );
                                continue;
                            }

                            String fieldType = null;
                            String fieldName = StringUtils.getEmptyAsNull( nestedField.getName() );

                            // With no metadata block or no entry for the field, fieldType stays
                            // null when passed to setVoProperty.
                            if( nestedFieldsMetadaElement != null )
                            {
                                Element fieldMetadataElement = nestedFieldsMetadaElement.getChild( fieldName );

                                if( fieldMetadataElement != null )
                                {
                                    fieldType = fieldMetadataElement.getAttribute( "tipo" ).getValue();
                                }
                            }

                            // Empty text is turned into null before it is set on the value object.
                            SSInstallerExporterHelper.setVoProperty( campoVO, fieldName,
                                    StringUtils.getEmptyAsNull( nestedField.getValue() ), fieldType );
                        }
                        try
                        {
                            dwfFacade.createEntity( nestedNomeInstancia, (EntityVO) campoVO );
                            logTemplateItem( nestedNomeInstancia, campoVO.getPrimaryKey().toString() );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                            StringBuilder msgSB = new StringBuilder( e.getMessage() );
                            msgSB.append( "CODIGO: " );
                            msgSB.append( campoVO.asBigDecimal( "CODIGO" ) );
                            msgSB.append( ", SEQUENCIA: " );
                            msgSB.append( campoVO.getProperty( "SEQUENCIA" ) );
                            throw new MGEModelException( msgSB.toString() );
                        }
                    }

                    continue;
                }

                String fieldType = null;
                String fieldName = StringUtils.getEmptyAsNull( field.getName() );

                if( fieldsMetadataElement != null )
                {
                    Element fieldMetadataElement = fieldsMetadataElement.getChild( fieldName );

                    if( fieldMetadataElement != null )
                    {
                        fieldType = fieldMetadataElement.getAttribute( "tipo" ).getValue();
                    }
                }

                SSInstallerExporterHelper.setVoProperty( ediRetornoVO, fieldName,
                        StringUtils.getEmptyAsNull( field.getValue() ), fieldType );
            }

            // Records without nested rows are inserted here, after all their fields have been set.
            if( !paiCriado )
            {
                try
                {
                    dwfFacade.createEntity( nomeInstancia, (EntityVO) ediRetornoVO );
                    logTemplateItem( nomeInstancia, ediRetornoVO.getPrimaryKey().toString() );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    StringBuilder msgSB = new StringBuilder( e.getMessage() );
                    msgSB.append( "CODIGO: " );
                    msgSB.append( ediRetornoVO.asBigDecimal( "CODIGO" ) );
                    msgSB.append( ", DESCRNAT: " );
                    msgSB.append( ediRetornoVO.asString( "TITULO" ) );
                    throw new MGEModelException( msgSB.toString() );
                }

                paiCriado = true;
            }
        }
    }
}
