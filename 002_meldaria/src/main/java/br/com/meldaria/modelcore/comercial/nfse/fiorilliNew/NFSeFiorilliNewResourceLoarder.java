package br.com.meldaria.modelcore.comercial.nfse.fiorilliNew;

// Marcador que indica o package dos resources deste padrão
public interface NFSeFiorilliNewResourceLoarder {
	// NÃO COLOQUE NADA DENTRO DESSA CLASSE
}
