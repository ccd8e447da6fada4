/*
 * Holds the XML returned by a lot-status query, together with the provider and IBGE city code, and
 * decides from them whether the lot was processed successfully. Setters return this so calls can
 * be chained before isLoteProcessadoComSucesso is asked.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.modelcore.comercial.nfse.enuns.SituacaoLote;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

class AutorizacaoNota {
	Element lstMsgRetornoConLote;
	Element xmlResultConsLoteRps;
	boolean loteProcessadoComSucesso;
	Integer provedor, codMunicipioIBGE;
	
	public Element getLstMsgRetornoConLote() {
		return lstMsgRetornoConLote;
	}

	public AutorizacaoNota setLstMsgRetornoConLote(Element lstMsgRetornoConLote) {
		this.lstMsgRetornoConLote = lstMsgRetornoConLote;
		return this;
	}

	public Element getXmlResultConsLoteRps() {
		return xmlResultConsLoteRps;
	}

	public AutorizacaoNota setXmlResultConsLoteRps(Element xmlSituacaoNota) {
		this.xmlResultConsLoteRps = xmlSituacaoNota;
		return this;
	}

	public boolean isLoteProcessadoComSucesso() {
		// When the result XML holds a Situacao node, the flag is recomputed and overwritten.
		// Otherwise the value last set or computed is returned unchanged.
		if(xmlResultConsLoteRps != null) {
			Element situacaoElem = XMLUtils.SimpleXPath.selectSingleNode(xmlResultConsLoteRps, ".//Situacao");
			if(situacaoElem != null) {
				Integer situcaoLote = Integer.parseInt(situacaoElem.getTextTrim());
				// Success needs the success status plus one of the listed provider or
				// provider/city pairs; any other provider yields false. The status test runs
				// first, so provedor is unboxed only on success and must be set by then.
				// codMunicipioIBGE is read only for COPLAN or DSF. Non-numeric Situacao text makes
				// parseInt throw.
				loteProcessadoComSucesso = (situcaoLote.intValue() == SituacaoLote.PROCESSADO_COM_SUCESSO.getValue()) &&
						(provedor == ProvedoresNFSe.TIPLAN_NEW_2.getValue() || provedor == ProvedoresNFSe.WEBISS2_NEW.getValue() || 
						(provedor == ProvedoresNFSe.COPLAN.getValue() && codMunicipioIBGE.intValue() == MunicipioIBGE.RONDONOPOLIS.getValue()) ||
						(provedor == ProvedoresNFSe.DSF.getValue() && codMunicipioIBGE.intValue() == MunicipioIBGE.UBERLANDIA.getValue()));
			}
		}
		return loteProcessadoComSucesso;
	}

	public AutorizacaoNota setLoteProcessadoComSucesso(boolean loteProcessadoComSucesso) {
		this.loteProcessadoComSucesso = loteProcessadoComSucesso;
		return this;
	}

	public AutorizacaoNota setProvedor(Integer provedor) {
		this.provedor = provedor;
		return this;
	}

	public AutorizacaoNota setCodMunicipioIBGE(Integer codMunicipioIBGE) {
		this.codMunicipioIBGE = codMunicipioIBGE;
		return this;
	}


}
