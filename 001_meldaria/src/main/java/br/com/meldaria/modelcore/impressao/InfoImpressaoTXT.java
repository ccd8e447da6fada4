package br.com.meldaria.modelcore.impressao;

/**
 * Impress&atilde;o por modelo texto (.txt): al&eacute;m dos dados comuns da impress&atilde;o, o
 * caminho do arquivo de modelo.
 */
public class InfoImpressaoTXT extends InfoImpressao {

	private String nomeArquivo;

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}
}
