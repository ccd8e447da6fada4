/*
 * Declares the contract for loading a startup notice and the plain title-and-message holder that
 * loaders return.
 */
package br.com.meldaria.modelcore.aviso.tela;

public interface AvisoInicializacaoTelaLoader
{
	public AvisoInicializacaoTela loadAviso() throws Exception;

	static class AvisoInicializacaoTela
	{
		public String title;
		public String message;

		public AvisoInicializacaoTela(String title, String message)
		{
			this.title = title;
			this.message = message;
		}
	}
}
