/*
 * Holds the outcome of a lot-status query: the returned message list, the query result XML, the
 * provider and the IBGE city code, set through chained setters. isLoteProcessadoComSucesso derives
 * success from the Situacao tag of the result and stores it in its field. Provider and city code
 * therefore need to be set before it is called.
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
	Integer provedor;
	Integer codMunicipioIBGE;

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

	public boolean isLoteProcessadoComSucesso(){
		// With no result XML or no Situacao tag, the value last stored is returned, whether it
		// came from the setter or from an earlier call.
		if(xmlResultConsLoteRps != null) {
			Element situacaoElem = XMLUtils.SimpleXPath.selectSingleNode(xmlResultConsLoteRps, ".//Situacao");
		
			if(situacaoElem != null) {
				// Situacao text that is not numeric makes parseInt throw NumberFormatException.
				Integer situcaoLote = Integer.parseInt(situacaoElem.getTextTrim());
				// Any other provider gets false even when the status matches. The field is
				// overwritten on every call that finds Situacao.
				loteProcessadoComSucesso = situcaoLote == SituacaoLote.PROCESSADO_COM_SUCESSO.getValue()
						//Só para estes provedores a situação do lote basta para considerá-lo processado com sucesso
						&& (provedor == ProvedoresNFSe.TIPLAN_NEW_2.getValue() || provedor == ProvedoresNFSe.WEBISS2_NEW.getValue() 
									|| (provedor == ProvedoresNFSe.COPLAN.getValue() && codMunicipioIBGE == MunicipioIBGE.RONDONOPOLIS.getValue()));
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
