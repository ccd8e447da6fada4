/*
 * Serializes entity records into a JDOM "entidades" tree in the format the template installers
 * read back. getElement writes the instance name, the mask parameter value when the dictionary
 * names one, and the comma-joined primary key fields as attributes. It then adds a "fieldsMetada"
 * block with the type and description of each exported field, and one "entidade" per value object.
 * Fields of type 3 and fields whose names start with "AD_" are skipped, and setFields can narrow
 * the export to a list of names, but only if it is called before getElement. Each entry in the
 * reference map adds nested "entidades" for related records, and every value is written through
 * buildEntityFieldXMLElement.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Element;

public class SSEntityHelper
{
    /**
     * Obtained from EntityFacadeFactory in every constructor; it is used for DAO and metadata
     * lookups.
     */
    private EntityFacade dwfFacade;
    private String nomeInstancia;
    /**
     * Records to export, one "entidade" element each. The single-VO constructors wrap their VO in
     * a new list.
     */
    private Collection entitiesVO;
    /**
     * Keys are reference paths of this entity; each value is a collection of target field names,
     * where null or empty means all eligible fields. getElement replaces a null map with an empty
     * one.
     */
    private Map referenceFieldsToFecth;
    /**
     * Optional filter on the main entity's field names; null exports every eligible field.
     */
    private Collection fields;

    public SSEntityHelper( String nomeInstancia, DynamicVO dynamicVO )
    {
        this.nomeInstancia = nomeInstancia;
        this.entitiesVO = new ArrayList();
        entitiesVO.add( dynamicVO );
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
    }

    public SSEntityHelper( String nomeInstancia, DynamicVO dynamicVO, Map referenceFieldsToFecth )
    {
        this.nomeInstancia = nomeInstancia;
        this.entitiesVO = new ArrayList();
        entitiesVO.add( dynamicVO );
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
        this.referenceFieldsToFecth = referenceFieldsToFecth;
    }

    public SSEntityHelper( String nomeInstancia, Collection entitiesVO )
    {
        this.nomeInstancia = nomeInstancia;
        this.entitiesVO = entitiesVO;
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
    }

    public SSEntityHelper( String nomeInstancia, Collection entitiesVO, Map referenceFieldsToFecth )
    {
        this.nomeInstancia = nomeInstancia;
        this.entitiesVO = entitiesVO;
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
        this.referenceFieldsToFecth = referenceFieldsToFecth;
    }

    /**
     * Builds the whole tree on each call. Any exception is passed to MGEModelException.throwMe,
     * and the trailing return null is reached only if that call returns normally.
     */
    public Element getElement() throws MGEModelException
    {
        try
        {
            Element entidadesElement = new Element( "entidades" );
            entidadesElement.setAttribute( "nome", this.nomeInstancia );

            String maskParameter = DataDictionaryUtils.getMaskParameterByEntity( this.nomeInstancia );

            if( maskParameter != null )
            {
                String mask = (String) MGECoreParameter.getParameter( maskParameter, 0 );
                // The installer reads "mascara" unconditionally, so a tree exported without a mask
                // parameter fails when it is installed.
                entidadesElement.setAttribute( "mascara", mask );
            }

            EntityDAO dao = dwfFacade.getDAOInstance( this.nomeInstancia );
            EntityKey pk = dao.getEntity().getEntityKey();
            StringBuilder pkSb = new StringBuilder();

            // Key field names are joined with commas, e.g. members CODIGO and SEQUENCIA give
            // "CODIGO,SEQUENCIA".
            for( Iterator pkIter = pk.getMembers().iterator(); pkIter.hasNext(); )
            {
                EntityKeyMember keyMember = (EntityKeyMember) pkIter.next();
                pkSb.append( keyMember.getFieldName() );

                if( pkIter.hasNext() )
                {
                    pkSb.append( "," );
                }
            }

            entidadesElement.setAttribute( "pk", pkSb.toString() );

            // An empty map makes the reference loop below run zero times.
            if( referenceFieldsToFecth == null )
            {
                referenceFieldsToFecth = new HashMap();
            }

            Map entityFields = dao.getEntity().getEntityObject( dao.getEntity().getMainObject() ).getFields();
            Map entityReferences = dao.getEntity().getEntityReferences();
            Element fieldsMetadaElement = new Element( "fieldsMetada" );

            for( Iterator entityFieldsIter = entityFields.entrySet().iterator(); entityFieldsIter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) entityFieldsIter.next();
                EntityField entityField = (EntityField) entry.getValue();
                String nomeCampo = entityField.getName();
                int tipoDadosCampo = entityField.getType();

                // The name is padded with three spaces so substring(0, 3) cannot fail on short
                // names: "ID" becomes "ID " and is kept, while "AD_X" is excluded.
                if( tipoDadosCampo != 3 && ( fields == null || fields.contains( nomeCampo ) ) &&
                        ( !new StringBuilder( String.valueOf( nomeCampo ) ).append( "   " ).toString().substring( 0,
                                3 ).equals( "AD_" ) ) )
                {
                    Element metadataElement = new Element( nomeCampo );
                    // TYPE_NAMES is indexed by the field's type code, so the type name written
                    // matches getType.
                    metadataElement.setAttribute( "tipo", EntityField.TYPE_NAMES[tipoDadosCampo] );
                    metadataElement.setAttribute( "descricao", entityField.getDescription() );
                    fieldsMetadaElement.addContent( metadataElement );
                }
            }

            entidadesElement.addContent( fieldsMetadaElement );

            for( Iterator voIter = entitiesVO.iterator(); voIter.hasNext(); )
            {
                DynamicVO vo = (DynamicVO) voIter.next();
                Element entidadeElement = new Element( "entidade" );

                for( Iterator entityFieldsIter = entityFields.entrySet().iterator(); entityFieldsIter.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry) entityFieldsIter.next();
                    EntityField entityField = (EntityField) entry.getValue();
                    String nomeCampo = entityField.getName();
                    int tipoDadosCampo = entityField.getType();

                    if( tipoDadosCampo != 3
                            && ( fields == null || fields.contains( nomeCampo ) )
                            && ( !new StringBuilder( String.valueOf( nomeCampo ) ).append( "   " ).toString()
                                    .substring( 0, 3 ).equals( "AD_" ) ) )
                    {
                        // The same filter as the metadata block is used, so each record lists
                        // exactly the fields described there, in the iteration order of
                        // entityFields.
                        String valorCampoString = ControleUtils.getValueAsString( tipoDadosCampo, nomeCampo,
                                vo.getProperty( nomeCampo ) );
                        Element fieldElement = buildEntityFieldXMLElement( entityField, valorCampoString );
                        entidadeElement.addContent( fieldElement );
                    }
                }

                //PROCESSA AS PK -> FK
                for( Iterator referenceIter = referenceFieldsToFecth.entrySet().iterator(); referenceIter
                        .hasNext(); )
                {
                    Map.Entry entry = (Map.Entry) referenceIter.next();
                    String entityPath = (String) entry.getKey();
                    // Each key must name a reference in entityReferences; a key without one leaves
                    // ref null, and the call to getRelationType fails.
                    EntityReference ref = (EntityReference) entityReferences.get( entityPath );
                    Collection colTargetVO = new ArrayList();

                    // Relation type 0 or forced one-to-one yields the single related VO, which may
                    // be null. Type 1 yields the related collection. Any other type leaves the
                    // list empty, so no nested element is added.
                    if( ref.getRelationType() == 0 || ref.isForceOneToOneCardinality() )
                    {
                        colTargetVO.add( (DynamicVO) vo.getProperty( entityPath ) );
                    }
                    else if( ref.getRelationType() == 1 )
                    {
                        colTargetVO = vo.asCollection( entityPath );
                    }

                    // Dots in the path become underscores in the element name, e.g. "A.B" becomes
                    // "A_B".
                    entityPath = entityPath.replaceAll( "\\.", "_" );

                    Element entityPathElement = new Element( "entidades" );
                    entityPathElement.setAttribute( "nome", entityPath );

                    Collection refMembers = ref.getMembers();
                    StringBuilder localSb = new StringBuilder();
                    StringBuilder targetSb = new StringBuilder();

                    Iterator membersIte = refMembers.iterator();

                    // Builds comma-joined lists of the local and target link columns, which are
                    // written below as "<reference>_col" and "<instance>_col" attributes.
                    while( membersIte.hasNext() )
                    {
                        ReferenceLink refLink = (ReferenceLink) membersIte.next();

                        if( refLink.getLocalField() != null )
                        {
                            localSb.append( refLink.getLocalField() );
                            if( membersIte.hasNext() )
                            {
                                localSb.append( "," );
                            }
                        }

                        if( refLink.getTargetField() != null )
                        {
                            targetSb.append( refLink.getTargetField() );
                            if( membersIte.hasNext() )
                            {
                                targetSb.append( "," );
                            }
                        }
                    }

                    entityPathElement.setAttribute( new StringBuilder( String.valueOf( ref.getName() ) ).append( "_col" ).toString(),
                            targetSb.toString() );
                    entityPathElement.setAttribute( new StringBuilder( String.valueOf( this.nomeInstancia ) ).append( "_col" ).toString(),
                            localSb.toString() );

                    // With no related records, the element built above is dropped and not added to
                    // the record.
                    if( colTargetVO.size() > 0 )
                    {
                        String lastEntityFromPath = entityPath;

                        if( lastEntityFromPath.indexOf( "." ) > -1 )
                        {
                            lastEntityFromPath = lastEntityFromPath.substring( lastEntityFromPath.lastIndexOf( "." ) + 1 );
                        }

                        // Resolves the target entity's metadata from the instance looked up by
                        // lastEntityFromPath, to describe and read the related fields.
                        EntityMetaData targetEntity =
                                dwfFacade.getDAOInstance( ControleUtils.getNomeEntidade(ControleUtils
                                        .getInstanciaPorNome( lastEntityFromPath ) ) ).getEntity();
                        Map targetEntityFields = targetEntity.getEntityObject( targetEntity.getMainObject() )
                                .getFields();

                        Collection fieldsToFetch = (Collection) entry.getValue();
                        Element targetFieldsMetadaElement = new Element( "fieldsMetada" );

                        for( Iterator targetIter = targetEntityFields.entrySet().iterator(); targetIter.hasNext(); )
                        {
                            Map.Entry targetEntry = (Map.Entry) targetIter.next();
                            EntityField targetEntityField = (EntityField) targetEntry.getValue();
                            String nomeCampo = targetEntityField.getName();
                            int tipoDadosCampo = targetEntityField.getType();

                            //faz select * da entidade
                            if( fieldsToFetch == null || fieldsToFetch.isEmpty() )
                            {
                                if( !( new StringBuilder( String.valueOf( nomeCampo ) ).append( "   " ).toString()
                                        .substring( 0, 3 ).equals( "AD_" ) ) )
                                {
                                    if( tipoDadosCampo != 3 )
                                    {
                                        Element targetFieldElement = new Element( nomeCampo );
                                        targetFieldElement.setAttribute( "tipo", EntityField.TYPE_NAMES[tipoDadosCampo] );
                                        targetFieldElement.setAttribute( "descricao", targetEntityField.getDescription() );
                                        targetFieldsMetadaElement.addContent( targetFieldElement );
                                    }
                                }
                            }
                            //faz select de campos especificos da entidade
                            else
                            {
                                if( fieldsToFetch.contains( nomeCampo ) )
                                {
                                    Element targetFieldElement = new Element( nomeCampo );
                                    targetFieldElement.setAttribute( "tipo", EntityField.TYPE_NAMES[tipoDadosCampo] );
                                    targetFieldElement.setAttribute( "descricao", targetEntityField.getDescription() );
                                    targetFieldsMetadaElement.addContent( targetFieldElement );
                                }
                            }
                        }

                        entityPathElement.addContent( targetFieldsMetadaElement );

                        for( Iterator targetVoIter = colTargetVO.iterator(); targetVoIter.hasNext(); )
                        {
                            DynamicVO targetVO = (DynamicVO) targetVoIter.next();

                            // Null entries are skipped, e.g. a one-to-one reference with no
                            // related row adds null to colTargetVO.
                            if( targetVO != null )
                            {
                                Element targetEntityElement = new Element( "entidade" );

                                //faz select * da entidade
                                if( fieldsToFetch == null || fieldsToFetch.isEmpty() )
                                {
                                    for( Iterator targetFieldsIter =
                                            targetEntityFields.entrySet().iterator(); targetFieldsIter.hasNext(); )
                                    {
                                        EntityField field = (EntityField) ( (Map.Entry) targetFieldsIter.next() )
                                                .getValue();

                                        if( ( !new StringBuilder( String.valueOf( field.getName() ) ).append( "   " ).toString()
                                                .substring( 0, 3 ).equals( "AD_" ) ) )
                                        {
                                            if( field.getType() != 3 )
                                            {
                                                String valorCampoString = ControleUtils.getValueAsString( field.getType(),
                                                        field.getName(), targetVO.getProperty( field.getName() ) );
                                                targetEntityElement.addContent( buildEntityFieldXMLElement( field,
                                                        valorCampoString ) );
                                            }
                                        }
                                    }
                                }
                                //faz select de campos especificos da entidade
                                else
                                {
                                    // Listed fields are written in list order. A name missing from
                                    // the target entity throws "'<entity>->name' não existe.",
                                    // which is then passed to throwMe.
                                    for( Iterator fieldsToFetchIter = fieldsToFetch.iterator();
                                            fieldsToFetchIter.hasNext(); )
                                    {
                                        String fieldName = (String) fieldsToFetchIter.next();
                                        EntityField field = (EntityField) targetEntityFields.get( fieldName );

                                        if( field == null )
                                        {
                                            throw new Exception( new StringBuilder( "'" ).append( targetEntity
                                                    .getName() ).append( "->" ).append( fieldName ).append( "' não existe." )
                                                    .toString() );
                                        }

                                        String valorCampoString = ControleUtils.getValueAsString( field.getType(),
                                                field.getName(), targetVO.getProperty( field.getName() ) );
                                        targetEntityElement.addContent( buildEntityFieldXMLElement( field,
                                                valorCampoString ) );
                                    }
                                }

                                entityPathElement.addContent( targetEntityElement );
                            }
                        }

                        entidadeElement.addContent( entityPathElement );
                    }
                }

                entidadesElement.addContent( entidadeElement );
            }

            return entidadesElement;
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        }

        return null;
    }

    /**
     * Creates an element named after the field. An empty or null value leaves the element without
     * content.
     */
    private Element buildEntityFieldXMLElement( EntityField entityField, String valor )
    {
        org.jdom.Element element = new Element( entityField.getName() );

        valor = StringUtils.getEmptyAsNull( valor );

        if( valor != null )
        {
            if( entityField.getType() == 1 || entityField.getType() == 4 )
            {
                StringBuffer buf = new StringBuffer( valor );

                //todas as quebras de linha viram ${nl}
                StringUtils.replaceString( "\r\n", "${nl}", buf, true );
                StringUtils.replaceString( "\n", "${nl}", buf, true );
                StringUtils.replaceString( "\r", "${nl}", buf, true );

                // Any control character left after the newline escaping, such as a tab, is turned
                // into a space.
                for( int i = 0; i < buf.length(); i++ )
                {
                    int c = buf.charAt( i );

                    if( c < 32 )
                    {
                        //troca todos os caracteres de controle (< 32) por espaço
                        buf.setCharAt( i, ' ' );
                    }
                }

                // Types 1 and 4 are wrapped in CDATA, so markup characters in the text are kept
                // literally; other types are added as plain text.
                CDATA cdata = new CDATA( buf.toString() );
                element.addContent( cdata );
            }
            else
            {
                element.addContent( valor );
            }
        }

        return element;
    }

    /**
     * Takes effect only for getElement calls made after it; null restores exporting every eligible
     * field.
     */
    public void setFields( Collection fields )
    {
        this.fields = fields;
    }
}
