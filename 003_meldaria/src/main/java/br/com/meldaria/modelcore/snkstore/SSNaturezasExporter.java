/*
 * Exports the Natureza rows listed in the item's CADASTROPADRAO text as one XML document. The
 * semicolon-separated codes become a numeric IN filter, and the matching rows are read ordered by
 * GRAU, then CODNAT. SSEntityHelper then renders them, restricted to a fixed field list, into
 * pretty-printed XML.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SSNaturezasExporter extends SSTemplateExporter {
	
	private EntityFacade dwfFacade;

	@Override
	public byte[] export( DynamicVO itemVO ) throws Exception {
		
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		char[] cadastroPadrao = itemVO.asClob( "CADASTROPADRAO" );
		
		String listaPk = new String( cadastroPadrao );
		StringBuilder codigos = new StringBuilder();
		// Builds the IN list from the semicolon-separated codes. For example, " 10; 2E+1;; 300"
		// yields "10,20,300": blanks are dropped, and toPlainString writes each parsed number
		// without an exponent. A piece that is not a number throws NumberFormatException.
		for( String pk : listaPk.split( ";" ) ){
			String codNat = pk.trim();
			if( codNat.length() == 0 )
				continue;
			if( codigos.length() > 0 )
				codigos.append( ',' );
			codigos.append( new BigDecimal( codNat ).toPlainString() );
		}
		
		
		FinderWrapper finder = new FinderWrapper( "Natureza", "this.CODNAT IN (" + codigos.toString() + ")" );
		finder.setOrderBy( "this.GRAU, this.CODNAT " );
		finder.setMaxResults( -1 );
		
		Collection<DynamicVO> entitiesVO = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO( finder );
		SSEntityHelper naturezaHelper = new SSEntityHelper( "Natureza",  entitiesVO );
		
		// These thirteen columns, passed to setFields, are the only Natureza fields written for
		// each row.
		String[] fields = { 
				"GRAU",
				"INCRESULT",
				"FORMULA",
				"SUBGRUPOMKP",
				"ANALITICA",
				"CODNAT",
				"GRUPOMKP",
				"ATIVA",
				"DESCRNAT",
				"TIPNAT",
				"CODGRUPONAT",
				"CODNATPAI",
				"DECVLR"
		};
		naturezaHelper.setFields( Arrays.asList( fields ) );
		Element naturezaElement = naturezaHelper.getElement();
		Format format = Format.getPrettyFormat().setEncoding( "ISO-8859-1" );
		XMLOutputter metadataOutputter = new XMLOutputter( format );
		return metadataOutputter.outputString( naturezaElement ).getBytes();
	}

}
