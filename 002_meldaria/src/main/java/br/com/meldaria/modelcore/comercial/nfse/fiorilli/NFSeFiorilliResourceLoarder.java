package br.com.meldaria.modelcore.comercial.nfse.fiorilli;

// Marcador que indica o package dos resources deste padrão
public interface NFSeFiorilliResourceLoarder {
	// NÃO COLOQUE CÓDIGOS DENTRO DESSA CLASSE
}
