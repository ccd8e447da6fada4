/*
 * Checks once per HTTP session that the JVM temp directory named by java.io.tmpdir exists, is a
 * directory and accepts a file write. If a check fails, it adds a top-importance session notice
 * saying which one. A session attribute keyed by ID_AVISO marks the check as done after success or
 * after the notice, so later calls return at once. testeTmpDir does the write test by creating,
 * then deleting, a probe file.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Classe emissora de aviso do diretório temporário
 * 
 */
public class TmpDirAvisoCtx implements IAvisoSistemaCtx {
	
	/**
	 * Identificador do aviso
	 */
	private final String ID_AVISO = "SYS_TMPDIR";

	@Override
	public void executar(ServiceContext ctx) throws Exception {
		// Any non-null marker ends the check for this session.
		if (ctx.getHttpRequest().getSession().getAttribute(ID_AVISO) != null) return;
		
		String tmpDirProperty = System.getProperty("java.io.tmpdir");
		StringBuilder descricaoHtml = new StringBuilder();

		// Each failure case picks one cause sentence, and all of them then share the consequences
		// text below.
		if (tmpDirProperty != null) {
			File tmpDirFile = new File(tmpDirProperty);
			if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
				if (testeTmpDir(tmpDirFile)) {
					// Success records the marker without adding any notice.
					ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, true);
					return;
				} else {
					descricaoHtml.append("O diretório temporário existe mas não possui permissão de escrita.");
				}
			} else {
				descricaoHtml.append("O diretório temporário não existe ou não é um diretório válido.");
			}
		} else {
			descricaoHtml.append("A propriedade que define o diretório temporário não existe.");
		}
		descricaoHtml.append("<br/>Isto pode comprometer as rotinas de upload de arquivos, a visualização de relatórios, a visualização de anexos " +
				"e a exibição do papel de parede (wallpaper) da área de trabalho do sistema, entre outras rotinas que trabalham com arquivos.");

		AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
		aviso.setTitulo("Diretório temporário inválido");
		aviso.setDescricao(descricaoHtml.toString());
		StringBuilder solucaoHtml = new StringBuilder();
		solucaoHtml.append("Avise o administrador do sistema para que ele faça a configuração correta.");
		solucaoHtml.append("<br/>Para mais informações <a href='");
		solucaoHtml.append(" /mge/skwajuda.launcher?locale=");
		// The help link carries the user's locale, falling back to pt_BR when it is null; en_US
		// gives locale=en_US&resourceID=resolucaoproblema.pastatemporaria.
		String locale = ((AuthenticationInfo)ctx.getAutentication()).getLocale();
		if (locale == null) locale = "pt_BR";
		solucaoHtml.append(locale);
		solucaoHtml.append("&resourceID=resolucaoproblema.pastatemporaria");
		solucaoHtml.append("' target='_blank'>clique aqui</a>");
		aviso.setSolucao(solucaoHtml.toString());
		aviso.setIdentificador(ID_AVISO);
		aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
		AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());
		
		// Setting the marker after the notice keeps the notice to one per session.
		ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, true);
	}

	/**
	 * Realiza um teste de escrita no diretório temporário
	 * @param tmpDir diretório temporário
	 * @return true se o processo for bem-sucedido
	 */
	private boolean testeTmpDir(File tmpDir) {
		// The file name is fixed, so each test writes the same probe file inside the directory.
		File outTesteFile = new File(tmpDir, "skwTmpTeste.txt");
		
		OutputStream out = null;
		try {
			out = new FileOutputStream(outTesteFile);
			out.write("Este é um arquivo de teste de escrita no diretório temporário.".getBytes());
			out.flush();
			out.close();
			outTesteFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ignored) {}
		}
		
		return true;
	}
}
