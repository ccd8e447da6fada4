/*
 * Adjusts the financial-movement form and keeps no state. getInvisibleFields hides a fixed set of
 * TGFFIN and TGFTEF fields, plus three TGFFIN fields that depend on a core parameter.
 * visitDataSetElement adds entity elements to the form's data set, requesting extra fields from
 * three related entities. getIgnoredFields returns four fixed field names, and each method builds
 * a new list on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Classe que oculta campos e associa campos de descrição nos combos do dynaform
 * 
 */
@SuppressWarnings("serial")
public class MovimentacaoFinanceiraDynaformHelper extends DynaformHelperAdapter
{
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection<String> fields = new ArrayList<String>();
		
		// The three ...DES fields stay visible only when this parameter is true; when it is false
		// they join the hidden list ahead of the fixed entries.
		if (!(Boolean) MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh"))
		{
			fields.add( "TGFFIN.NATUREZAOPERDES" );		
			fields.add( "TGFFIN.MODELONFDES" );
			fields.add( "TGFFIN.SERIENFDES" );
		}	
		
		fields.add( "TGFFIN.PRAZO"  );
		fields.add( "TGFFIN.NUMTRANSF" );
		fields.add( "TGFFIN.RECEBCARTAO" );
		fields.add( "TGFTEF.REDE" );
		fields.add( "TGFTEF.DTTRANSACAO" );
		fields.add( "TGFTEF.VLRTRANSACAO" );
		fields.add( "TGFTEF.NUMCV" );
		fields.add( "TGFTEF.NUMPV" );
		fields.add( "TGFTEF.NUMDOC" );
		fields.add( "TGFTEF.DESDOBRAMENTO" );
		fields.add( "TGFTEF.NUFIN" );
		fields.add( "TGFTEF.TIPODOC" );
		fields.add( "TGFTEF.VLRTAXA" );
		fields.add( "TGFTEF.CONFIRMADO" );
		fields.add( "TGFTEF.COMPROVANTE" );
		fields.add( "TGFTEF.CODUSU" );
		fields.add( "TGFTEF.PROCESSO" );
		fields.add( "TGFTEF.BANDEIRA" );
		
		return fields;
	}
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void visitDataSetElement(Element dataSet) throws Exception
	{
		// Each related entity becomes one entity element with a path attribute naming it, and it
		// gets one field child per requested column.
		Element tiptituloElement = new Element( "entity" ).setAttribute( "path", "TipoTitulo" );
		tiptituloElement.addContent( new Element( "field" ).setAttribute( "name", "INFCMC7" ) );
		
		// The elements are appended in place to the data set the caller passed; nothing is
		// returned, so the caller sees the change through that same element.
		dataSet.addContent( tiptituloElement );
		
		Element parceiroElement = new Element( "entity" ).setAttribute( "path", "Parceiro" );
		parceiroElement.addContent( new Element( "field" ).setAttribute( "name", "CGC_CPF" ) );
		
		dataSet.addContent( parceiroElement );
		
		Element tipoOperacaoElement = new Element( "entity" ).setAttribute( "path", "TipoOperacao" );
		// TipoOperacao requests two columns, so both field children go under a single entity
		// element instead of two separate entities.
		tipoOperacaoElement.addContent( new Element( "field" ).setAttribute( "name", "TIPMOV" ) );
		tipoOperacaoElement.addContent( new Element( "field" ).setAttribute( "name", "CODMODDOC" ) );
		
		dataSet.addContent( tipoOperacaoElement );
	}
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception
	{
		// The ignored list is kept apart from the invisible list and returns the same four names
		// on every call.
		Collection<String> fields = new ArrayList<String>();		
		fields.add("TGFFIN.ATRASOINICIAL");
		fields.add("TGFFIN.VLRJUROSMAISMULTA");
		fields.add("TGFFIN.PRAZOINICIAL");
		fields.add("TGFFIN.PERCDESC");
		return fields;
	}
	
}
