/*
 * Builds NFS-e XML for this layout by reusing the parent generator and overriding its hooks. The
 * parent fills the service, tomador and cancellation data. This class then edits the Servico
 * element's CodigoNbs and turns off country-code resolution and the Id attribute. It keeps the
 * Simples Nacional tag, drops the CNAE code and formats dates to the second.
 */
package br.com.meldaria.modelcore.comercial.nfse.sistema4r;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeSistema4R extends GeradorXMLNfseAbrasf203
{
	public GeradorXMLNFSeSistema4R(DynamicVO cabVO)
	{
		super(cabVO);
	}
		
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception
	{
		super.preencherServico(rpsElem, resumoServicos);
		
	    // This lookup runs after the parent call, so the edit applies to the element the parent
	    // filled.
	    Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
	    
		if (temCodigoNbs() && StringUtils.isNotEmpty(resumoServicos.getcodNbs()))
	  	{
			setElementText(servicoElem, "CodigoNbs", resumoServicos.getcodNbs());
	  	}	
		else
		{	
			// When NBS is disabled or the code is empty, any CodigoNbs child is removed instead of
			// being left blank.
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoNbs");
		}
	}
	
	@Override
	protected void resolverCodigoPais(Element servicoElem) throws Exception {}
	
	@Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception
	{
		super.preencherTomador(rpsElem, tomador);
	}
	
	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception
	{
	 	super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);
	}	
	
	@Override
	protected void setIdAttributeId(Element rpsElem){}

	@Override	
	protected boolean temTagOptanteSimplesNacional()
	{
		return true;
	}
	
	@Override	
	protected boolean removeTagCodigoCnae()
	{
		return true;
	}
	
	@Override
	protected DateFormat getDateFormat() 
	{
		// A new formatter is built on each call, so instances are never shared across threads.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	
	@Override	
	protected boolean removeCodigoPais(Pessoa tomador)
	{
		// The emptiness check comes first so Integer.valueOf never sees an empty string; a
		// non-numeric code would still throw NumberFormatException.
		return StringUtils.isNotEmpty(tomador.getEndereco().getCodigoPais()) && paramCODPAISBRASIL == Integer.valueOf(tomador.getEndereco().getCodigoPais());
	}
	
	@Override	
	protected Class getClassResourceLoarder() 
	{
		return NFSeSistema4RResourceLoarder.class;
	}
	
}
