/*
 * Checks, on Linux servers running the Jiva profile, whether the JVM default charset, the database
 * charset and file.encoding are compatible, and keeps a LINUX_CHARSET notice in step with the
 * result. On Oracle with an incompatible set it creates the record if absent and writes a log
 * line. In every other case it removes the record. No JapeSession is opened here; only the JDBC
 * session is closed in finally.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.TreeSet;

public class LinuxCharsetAviso implements IAvisoSistema {

	private final String ID_AVISO = "LINUX_CHARSET";
	/**
	 * Charset names treated as interchangeable. Lookups are exact and case-sensitive, so "cp1252"
	 * is not found.
	 */
	private static final TreeSet<String> EQUIVALENT_CHARTSETS;
	private static final String FILE_ENCODING;
	private boolean executou = false;

	static {
		EQUIVALENT_CHARTSETS = new TreeSet<String>();
		EQUIVALENT_CHARTSETS.add("ISO-8859-1");
		EQUIVALENT_CHARTSETS.add("CP1252");
		EQUIVALENT_CHARTSETS.add("CP28591");
		EQUIVALENT_CHARTSETS.add("WE8ISO8859P1");
		EQUIVALENT_CHARTSETS.add("WE8MSWIN1252");

		// Read once when the class loads; later changes to the system property are not seen.
		FILE_ENCODING = System.getProperty("file.encoding");

	}

	@Override
	public void executar() throws Exception {
		if (executou)
			return;
		
		boolean ehJiva = ApplicationProfileManager.getInstance().isJivaW();
		EnvironmentUtil.SO SistemOperacional = EnvironmentUtil.getSO();
		boolean ehLinux = EnvironmentUtil.SO.Linux.equals(SistemOperacional);

		// Returns unless the profile is Jiva and the system is Linux. executou stays false, so
		// this test repeats on each call.
		if ((!ehJiva || !ehLinux) == true) {
			return;
		}
		

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });

		JdbcWrapper jdbc = null;
		try {

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// The database charset is read before the dialect is known, so it is also queried on
			// non-Oracle databases.
			String charsetDb = EnvironmentUtil.getDataBaseCharset(jdbc.getConnection());

			// A non-Oracle dialect always takes the else branch below and removes the notice.
			boolean oracle = jdbc.getDialect() == 0;
			// displayName gives names such as "UTF-8" or "ISO-8859-1", which must match the
			// database and file.encoding names exactly.
			String charsetJvm = Charset.defaultCharset().displayName();

			// charset incompatível no Oracle cria o aviso; caso contrário remove o aviso anterior
			if (oracle && !isEquivalent(charsetJvm, charsetDb, FILE_ENCODING)) {
				String titulo = "Caracter set ou Cod. Arquivo(encoding) configurados inadequadamente";
				StringBuilder descricaoHtml = new StringBuilder();
				descricaoHtml.append("Atenção! O conjunto de caracteres do servidor ou cod. Arquivo(encoding) está configurado de maneira inadequada e poderá trazer problemas em rotinas do sistema como por exemplo na geração de relatórios. Por favor entre em contato com a Jiva para adequação da\tconfiguração.");
				String solucao = "Essa configuração deverá ser realizada por um DBA.";

				DynamicVO localeVO = null;
				try {
					@SuppressWarnings("unchecked")
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						localeVO = (DynamicVO) avisos.iterator().next();
					}
				} catch (Exception e) {
				}

				if (localeVO == null) {
					localeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					localeVO.setProperty("TITULO", titulo);
					localeVO.setProperty("DESCRICAO", descricaoHtml.toString());
					localeVO.setProperty("SOLUCAO", solucao);
					localeVO.setProperty("TIPO", "S");
					localeVO.setProperty("IDENTIFICADOR", ID_AVISO);
					localeVO.setProperty("IMPORTANCIA", Importancia.ALTA.getValue());

					dwfFacade.createEntity("AvisoSistema", (EntityVO) localeVO);
				}
				// Logged on each mismatching pass, whether the record was just created or already
				// existed.
				PrintServiceLogger.getInstance().log("[CHARSET DO SISTEMA NÃO É COMPATÍVEL COM O CHARSET DO BANCO] O charset do servidor Linux não é o correto e pode afetar várias rotinas do sistema. Por favor, verifique a configuração correta no manual de instalação do servidor Linux ou entre em contato com o HDE Jiva.");
			} else {
				dwfFacade.removeByCriteria(finderAviso);
			}
			executou = true;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Returns true when all three names are equal, or when all three belong to
	 * EQUIVALENT_CHARTSETS. Examples: ("UTF-8", "UTF-8", "UTF-8") gives true, and ("ISO-8859-1",
	 * "WE8MSWIN1252", "CP1252") gives true. ("UTF-8", "UTF-8", "ISO-8859-1") gives false, since
	 * the names differ and "UTF-8" is not in the set.
	 */
	public boolean isEquivalent(String charsetJvm, String charsetDb, String fileEncoding) {

		if (charsetJvm.equals(charsetDb) && charsetJvm.equals(fileEncoding)) {
			return true;
		} else if (EQUIVALENT_CHARTSETS.contains(charsetJvm) && (EQUIVALENT_CHARTSETS.contains(charsetDb) && EQUIVALENT_CHARTSETS.contains(fileEncoding))) {
						return true; 
		} else{
			return false;
		}
	}

}
