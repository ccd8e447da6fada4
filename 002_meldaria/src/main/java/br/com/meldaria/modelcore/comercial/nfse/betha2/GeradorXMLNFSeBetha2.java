/*
 * Adapts the GeradorXMLNfseAbrasf202 generator to this provider. It answers the base class's hooks
 * with fixed flags or with choices keyed on the prestador's municipality code. Gravatal, Sarzedo,
 * Cruzeiro do Sul and Alfenas get special handling for the ISS rate and value, the CNAE tag and
 * the service list item. After the base fill, ValorIssRetido is dropped. Dates use yyyy-MM-dd, and
 * the cancellation municipality code depends on whether the environment is homologation.
 */
package br.com.meldaria.modelcore.comercial.nfse.betha2;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.jdom.Element;

public class GeradorXMLNFSeBetha2 extends GeradorXMLNfseAbrasf202 {

    ResumoServicos resumoServicos = new ResumoServicos();

    /**
     * Compared with getTipoAmbiente() to pick the cancellation municipality code.
     */
    private final static int AMBIENTE_HOMOLOGACAO = 2;
	
    public GeradorXMLNFSeBetha2(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeBetha2ResourceLoarder.class;
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherValores(servicoElem, resumoServicos);

        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
        // The base class fills Valores first; only then can ValorIssRetido be removed from it.
        XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
    }

    @Override
    protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
        // Gravatal always keeps the rate and value. Other municipalities remove them when the
        // incidence municipality equals the company's fiscal city code, or when the company is in
        // Simples Nacional and the ISS is retained.
        if ( codMunicipioPrestador() == MunicipioIBGE.GRAVATAL.getValue())
            return false;
        else
            return getCodMunicipioIncidencia(resumoServicos).equals(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"))) ||
                    (ehEmpresaSimplesNacional() && resumoServicos.isIssRetido());
    }


    @Override
    protected boolean removeCodigoPais() {
        return true;
    }

    @Override
    protected double getAliquota(ResumoServicos resumos) {
        return resumos.getAliquotaISS();
    }

    @Override
    protected boolean removeRespRetencaoIssNaoRetido() {
        return true;
    }

    @Override
    protected boolean removeTagCodigoCnae() {   
        // Keeps the CNAE tag only for Sarzedo, Cruzeiro do Sul and Alfenas; every other
        // municipality has it removed.
        return codMunicipioPrestador() != MunicipioIBGE.SARZEDO.getValue() &&
                codMunicipioPrestador() != MunicipioIBGE.CRUZEIRO_DO_SUL.getValue() &&
                codMunicipioPrestador() != MunicipioIBGE.ALFENAS.getValue();
    }
    
    @Override
    protected boolean removerPontoListaServico() {
    	return true;
    }


    @Override
    protected String getCodigoMunicipioParaCancelamento() {
        // In homologation the code is "0"; otherwise it is the company city's fiscal code.
        if (getTipoAmbiente() == AMBIENTE_HOMOLOGACAO) {
            return "0";
        } else {
            return String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
        }
    }

    /**
     * Does nothing, so the service element keeps any CodigoPais it already has.
     */
    @Override
    protected void resolverCodigoPais(Element servicoElem) throws Exception {

    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico").setAttribute("Id", "rps" + String.valueOf(indiceRps));
    }

    @Override
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * True only when the operation's exigibility code is "1", "6" or "7".
     */
    protected boolean getCodigoMunicipioIncidencia(ResumoServicos resumoServicos) throws Exception {
        if (Arrays.asList("1", "6", "7").contains(getNaturezaOperacaoExigibilidade()))
            return true;
        else {
        	return false; 
        }
    }

    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
    	// For Sarzedo, a null item becomes empty first. The item is zero-filled to width 5 when it
    	// contains a dot and to width 4 otherwise, so the dot counts toward the width.
    	if(codMunicipioPrestador() == MunicipioIBGE.SARZEDO.getValue()) {
			String itemLista = StringUtils.getNullAsEmpty(resumoServicos.getItemLista());

			boolean temSeparador = itemLista.indexOf('.') >= 0; 
			itemLista = StringUtils.stringZero(itemLista, temSeparador ? 5 : 4, false);
			
			// removerPontoListaServico() returns true in this class, so the dot is stripped; the
			// else branch applies only if that method is overridden.
			if( removerPontoListaServico() ) {
				setElementText(servicoElem, ".//ItemListaServico", itemLista.replace(".", ""));
			}
			else {
				setElementText(servicoElem, ".//ItemListaServico", itemLista);
			}
		   }
    	else {
    	  // Gravatal: completa o item da lista com zeros à esquerda
		  if(codMunicipioPrestador() == MunicipioIBGE.GRAVATAL.getValue()) {
			if( removerPontoListaServico() )  {
				// For example, item "1.01" loses its dot to give "101", then is left-padded to
				// "0101".
				setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista().replace(".", ""), 4, '0'));
			} else 	{
			  setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista(), 4, '0'));
			}
		  } else {  // Demais exigem item lista sem a máscara!
		    if( removerPontoListaServico() )  {
		      // Writes the item as given, minus any dot, with no padding.
		      setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));	
			} else {
	          setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista());
			}
		  }
    	}
    	
    }
}
