/*
 * Supplies a CRUD listener whose lifecycle hooks do nothing by default, so a subclass overrides
 * only the callbacks it needs. It also appends the extra columns named in standAloneColumns to the
 * XML output. interceptMetadataFields adds a "field" entry for each of these columns and sets
 * useMetadata. interceptEntitiesElement then writes each record's values either under positional
 * names fN, continuing after the existing fN children, or under the column names themselves if
 * metadata was never intercepted.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.xml.EscapedCharsElement;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public abstract class CRUDServiceListenerAdapter implements CRUDServiceListener {

	/**
	 * Names of extra columns to emit; subclasses fill it, and null or empty turns both XML
	 * interceptors into no-ops.
	 */
	protected Collection<String> standAloneColumns;
	/**
	 * Set once interceptMetadataFields has added field entries, and never reset on this instance.
	 */
	private boolean useMetadata;
	
	@Override
	public void afterResult( Collection result )
			throws Exception {
	}

	@Override
	public void beforeFind( FinderWrapper finder )
			throws Exception {
	}

	@Override
	public void beforeInsert( DynamicVO vo )
			throws Exception {
	}

	@Override
	public void afterInsert( DynamicVO vo ) throws Exception {
	}
	
	@Override
	public void beforeLoadRecord( DynamicVO vo ) throws Exception
	{}

	@Override
	public void beforeUpdate( DynamicVO vo )
			throws Exception {
	}
	@Override
	public void afterUpdate( DynamicVO vo ) throws Exception {
	}

	@Override
	public void beforeDelete( DynamicVO vo )
			throws Exception {
	}

	@Override
	public void afterDelete( DynamicVO vo ) throws Exception {
	}

	@Override
	public DataSet interceptMetadata( DataSet dataSetMetadata, Element rootElement ) throws Exception {
		return dataSetMetadata;
	}

	@Override
	public Collection loadCustomData( FinderWrapper finder )
			throws Exception {
		// Returns null unless a subclass overrides it.
		return null;
	}

	@Override
	public void interceptMetadataFields( Element fieldsMetadataElem ) throws Exception{
		if ( standAloneColumns == null || standAloneColumns.size() <= 0 )
		{
			return;
		}
		
		for ( String fieldName : standAloneColumns )
		{
			Element fieldMetadataElem = new Element("field");
			fieldMetadataElem.setAttribute("name", fieldName);
			
			fieldsMetadataElem.addContent( fieldMetadataElem );
		}
		// Tells interceptEntitiesElement to name values by position, so they line up with the
		// field entries just added.
		useMetadata = true;
	}

	@Override
	public void interceptEntitiesElement( Element entityElem, DynamicVO vo ) throws Exception {
		if ( standAloneColumns == null || standAloneColumns.size() <= 0 )
		{
			return;
		}
		// Counts existing children named "f" plus one to three digits; for example, children f0,
		// f1 and f2 give colIndex 3, so the first extra column is written as f3.
		int colIndex= 0;
		if ( useMetadata )
		{
    		for ( Element child : ( List<Element> ) entityElem.getChildren() )
    		{
    			if ( Pattern.matches( "^f\\d{1,3}$", child.getName() ) )
    			{
    				colIndex++;
    			}
    		}
		}
		for ( String fieldName : standAloneColumns )
		{
			EscapedCharsElement campoElem = null;
			if (useMetadata)
			{
				campoElem = new EscapedCharsElement( "f"+ colIndex++  );
			}
			else
			{
				campoElem = new EscapedCharsElement( fieldName  );
			}
			// A null property is written as empty text, so each listed column still gets an
			// element.
			Object value = vo.getProperty( fieldName );
			campoElem.addContent( value == null ? "" : value.toString() );
			
			entityElem.addContent( campoElem );
		}
		
	}

	
}
