package br.com.meldaria.modelcore.comercial.nfse.etransparencia;

// Marcador que indica o package dos resources deste padrão
public class NFSeEtransparenciaResourceLoarder  {
	// NÃO COLOQUE CÓDIGOS DENTRO DESSA CLASSE
}
