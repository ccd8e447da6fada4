package br.com.meldaria.modelcore.automacao.testes.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.auth.AuthChallengeException;

/**
 * Builds the class path and loads the test classes for a run, and formats durations.
 */
public class AutomacaoTestesHelper {

	/**
	 * Retorna um aray de URL de todos os arquivos .jar e .properties dentro do diretório informado. Lança uma excessão do tipo AuthChallengeException caso o diretorio não possa ser listado.
	 * 
	 * @param pathname
	 *            O caminho do diretorio onde procurara os jars
	 * @return Um array contendo todas as URLs dos arquivos .jar e .properties do diretorio informado.
	 * @throws MalformedURLException
	 * @throws AuthChallengeException
	 */
	public URL[] getFileList(String pathname) throws MalformedURLException, AuthChallengeException {
		// listFiles returns null when the path is not a readable directory; an empty directory
		// gives an empty array and no error.
		File[] files = new File(pathname).listFiles();
		if (files == null) {
			// The error is registered under CORE_E04105 and then thrown.
			throw (AuthChallengeException) SKError.registry(TSLevel.ERROR, "CORE_E04105", new AuthChallengeException(
					"Nenhuma lib de teste encontrada no diret\u00f3rio " + pathname + "."));
		}
		List<URL> urls = new ArrayList<URL>();
		for (File file : files) {
			if (isFileOfJarType(file)) {
				urls.add(file.toURI().toURL());
			}
		}

		return urls.toArray(new URL[urls.size()]);
	}

	/**
	 * Matches on a substring, not the extension, so a name like lib.jar.old is also accepted.
	 */
	private boolean isFileOfJarType(File file) {
		return file.isFile() && (file.getName().contains(".jar") || file.getName().contains(".properties"));
	}

	/**
	 * Retorna um aray de Classes de todas as classes que terão que ser executadas de acordo os nomes recebidos. Dentro do urcl deve haver todos os jars necessários. para se executar os testes
	 * desejados.
	 * 
	 * @param clazzNames
	 *            Lista de classes para ser carregadas.
	 * @param urcl
	 *            URLClassLoader com acesso aos jars com os testes a serem executados.
	 * @return array de Class de todas as classes que serão executadas
	 * @throws ClassNotFoundException
	 * @throws MalformedURLException
	 */
	public Class<?>[] loadTestClazzs(List<String> clazzNames, URLClassLoader urcl)
			throws MalformedURLException, ClassNotFoundException {
		List<Class<?>> clazzs = new ArrayList<Class<?>>();
		// Class order follows the name list; the first unknown name throws and nothing is
		// returned.
		for (String name : clazzNames) {
			clazzs.add(urcl.loadClass(name));
		}

		Class<?>[] clazzArray = new Class<?>[clazzs.size()];
		clazzs.toArray(clazzArray);
		return clazzArray;
	}

	/**
	 * retorna um String formatado para tempo formatado para String baseado em uma long de milisegundo
	 * 
	 * @param miliSeg
	 *            long de milisegundos a serem formatados
	 * @return retorna a long formatada igual a {@code 00:00:00}. Onde a formatação significa {@code horas:minutos:segundos}.
	 */
	public String getTimeFromLong(long miliSeg) {
		// Hours are not wrapped at 24, so 3723000 ms gives 01:02:03 and 90000000 ms gives
		// 25:00:00.
		return String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(miliSeg),
				TimeUnit.MILLISECONDS.toMinutes(miliSeg) - TimeUnit.HOURS
						.toMinutes(TimeUnit.MILLISECONDS.toHours(miliSeg)),
				TimeUnit.MILLISECONDS.toSeconds(miliSeg) - TimeUnit.MINUTES
						.toSeconds(TimeUnit.MILLISECONDS.toMinutes(miliSeg))
		);

	}

}
