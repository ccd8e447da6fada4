package br.com.meldaria.modelcore.comercial.nfse.notacontrol;

/**
 * Marca o pacote dos recursos (esquemas XSD) do provedor de NFS-e NotaControl; os arquivos são lidos como recursos relativos a esta classe.
 */
public class NFSeNotaControlResourceLoarder {

}
