package br.com.meldaria.modelcore.comercial.nfse.fintelISS;

// Marcador que indica o package dos resources deste padrão
public interface NFSeFintelISSResourceLoarder {
	// NÃO COLOQUE CÓDIGOS DENTRO DESSA CLASSE
}
