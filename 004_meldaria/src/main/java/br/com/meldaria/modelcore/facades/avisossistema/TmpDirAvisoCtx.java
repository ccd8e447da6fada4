/*
 * Checks, once per user HTTP session, that the directory named by java.io.tmpdir exists and
 * accepts a file write. On failure it adds an ALTISSIMA-importance warning to that session, not to
 * the database. executar marks the session with the SYS_TMPDIR attribute after either outcome, and
 * testeTmpDir performs the write probe.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 *
 * Classe que verifica se o diretório temporário e válido e tem permissão de escrita para uso pelo sistema.
 *
 */
public class TmpDirAvisoCtx implements IAvisoSistemaCtx {
	private final String ID_AVISO = "SYS_TMPDIR";

	@Override
	public void executar(ServiceContext ctx) throws Exception {
		// The attribute is set on both the success path and the warning path, so its presence
		// alone means the check already ran.
		if (ctx.getHttpRequest().getSession().getAttribute(ID_AVISO) != null) {
			//Executa apenas uma vez por sessao de usuário
			return;
		}
		String tmpDirProperty = System.getProperty("java.io.tmpdir");

		StringBuilder descricaoHtml = new StringBuilder();

		// Each failure branch writes its own first sentence, and all of them then fall through to
		// the shared text below.
		if (tmpDirProperty != null) {
			File tmpDirFile = new File(tmpDirProperty);
			if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
				// On success it returns before any warning is built.
				if (testeTmpDir(tmpDirFile)) {
					ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, Boolean.TRUE);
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

		descricaoHtml
				.append("<br/>Isto pode comprometer as rotinas de upload de arquivos, a visualização de relatórios, a visualização de anexos e a exibição do papel de parede (wallpaper) da área de trabalho do sistema, entre outras rotinas que trabalham com arquivos.");

		AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
		aviso.setTitulo("Diretório temporário inválido");
		aviso.setDescricao(descricaoHtml.toString());
		
		StringBuilder solucaoHtml = new StringBuilder();
		solucaoHtml.append("Avise o administrador do sistema para que ele faça a configuração correta.");
		// Builds a help-launcher link carrying the user's locale, which falls back to pt_BR when
		// the authentication has none.
		solucaoHtml.append("<br/>Para mais informações <a href='");
		solucaoHtml.append(" /mge/skwajuda.launcher?locale=");
		
		    // The cast throws ClassCastException if the context's authentication object is not an
		    // AuthenticationInfo.
		    String locale = ((AuthenticationInfo)ctx.getAutentication()).getLocale();
		    if(locale == null){
		      locale = "pt_BR";
		    }
		    
		    solucaoHtml.append(locale);
		    solucaoHtml.append("&resourceID=resolucaoproblema.pastatemporaria");
	    
		solucaoHtml.append("' target='_blank'>clique aqui</a>");
	    
		aviso.setSolucao(solucaoHtml.toString());
		
		aviso.setIdentificador(ID_AVISO);
		aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
		AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());
		ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, Boolean.TRUE);
	}

	/**
	 * Writes, flushes and closes a fixed file name inside the directory, then deletes it. Any
	 * exception, such as a permission failure, is printed and yields false. The delete result is
	 * ignored. The finally block closes the stream when the write fails midway.
	 */
	private boolean testeTmpDir(File tmpDir) {
		File outTesteFile = new File(tmpDir, "skwTmpTeste.txt");
		OutputStream out = null;
		try {
			out = new FileOutputStream(outTesteFile);
			out.write("Este é um arquivo de teste de escrita no diretório temporário.".getBytes());
			out.flush();
			out.close();
			outTesteFile.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
		}
	}
}
