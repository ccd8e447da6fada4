/*
 * Checks whether a JivaW profile running on Linux with an Oracle database has compatible JVM,
 * database and file encodings, and keeps a stored AvisoSistema warning in step with the result.
 * executar opens a JDBC session through the DWF facade and reads the database charset. It compares
 * that charset with the JVM default charset and file.encoding through isEquivalent. It then either
 * creates the LINUX_CHARSET warning when none exists and logs a message, or deletes any such
 * warning. After one completed check, later calls on the same instance return at once.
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
	/**
	 * Value stored in the IDENTIFICADOR column; both the lookup and the removal find this warning
	 * through it.
	 */
	private final String ID_AVISO = "LINUX_CHARSET";

	/**
	 * Western European single-byte charset names that isEquivalent accepts in any mix. TreeSet
	 * lookup with String ordering is case-sensitive, so 'iso-8859-1' would not match.
	 */
	private final static TreeSet<String> EQUIVALENT_CHARTSETS = new TreeSet<String>();
	static {
		EQUIVALENT_CHARTSETS.add("ISO-8859-1");
		EQUIVALENT_CHARTSETS.add("CP1252");
		EQUIVALENT_CHARTSETS.add("CP28591");
		EQUIVALENT_CHARTSETS.add("WE8ISO8859P1");
		EQUIVALENT_CHARTSETS.add("WE8MSWIN1252");
	}

	/**
	 * Read once when the class loads, so later changes to the system property are not seen.
	 */
	private final static String FILE_ENCODING = System.getProperty("file.encoding");

	/**
	 * Set only after a check finishes inside the try. An exception, or an environment that is not
	 * JivaW on Linux, leaves it false, so the next call checks again.
	 */
	private boolean executou = false;

	@Override
	public void executar() throws Exception {
		if (executou) {
			//Executar apenas uma vez por instância
			return;
		}

		boolean ehJiva = ApplicationProfileManager.getInstance().isJivaW();
		EnvironmentUtil.SO SistemOperacional = EnvironmentUtil.getSO();
		boolean ehLinux = EnvironmentUtil.SO.Linux.equals(SistemOperacional);

		// In any other environment nothing is read or changed.
		if (ehJiva && ehLinux) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?",
					new Object[] { ID_AVISO });
			// Declared outside the try so the finally block can hand it to closeSession.
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				String charsetDb = EnvironmentUtil.getDataBaseCharset(jdbc.getConnection());
				//Dialeto 0 = Oracle
				boolean oracle = jdbc.getDialect() == 0;

				//Pega o charset padrão da JVM
				String charsetJvm = Charset.defaultCharset().displayName();

				//encoding tambem deve ser igual ao charset do BD
				if (oracle && !isEquivalent(charsetJvm, charsetDb, FILE_ENCODING)) {
					// Reached only on Oracle when the three names are neither all identical nor
					// all in EQUIVALENT_CHARTSETS. A non-Oracle dialect goes to the else branch
					// instead.
					String titulo = "Caracter set ou Cod. Arquivo(encoding) configurados inadequadamente";
					StringBuilder descricaoHtml = new StringBuilder();
					descricaoHtml
							.append("Atenção! O conjunto de caracteres do servidor ou cod. Arquivo(encoding) está configurado de maneira inadequada e poderá trazer problemas em rotinas do sistema como por exemplo na geração de relatórios. Por favor entre em contato com a Acme para adequação da\tconfiguração."); 
							
					String solucao = "Essa configuração deverá ser realizada por um DBA.";
					
					//Verifica se já existe aviso prévio
					DynamicVO localeVO = null;
					// A failing lookup is ignored and treated as no existing warning, so a new one
					// is created.
					try {
						Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
						// Only the first match is used. An existing warning is left unchanged.
						if (avisos.size() > 0) {
							localeVO = avisos.iterator().next();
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
					PrintServiceLogger.getInstance().log(
							"[CHARSET DO SISTEMA NÃO É COMPATÍVEL COM O CHARSET DO BANCO] O charset do servidor Linux não é o correto e pode afetar várias rotinas do sistema. Por favor, verifique a configuração correta no manual de instalação do servidor Linux ou entre em contato com o HDE Acme.");
					
				} else {
					// Clears a warning left by an earlier mismatch. This also runs on every
					// non-Oracle database.
					dwfFacade.removeByCriteria(finderAviso);
				}
				executou = true;
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * True when all three names are equal, or when each one is in EQUIVALENT_CHARTSETS. For
	 * example, JVM 'ISO-8859-1', DB 'WE8MSWIN1252' and file 'CP1252' pass. JVM 'UTF-8' with DB
	 * 'UTF-8' and file 'CP1252' fails.
	 */
	public boolean isEquivalent(String charsetJvm, String charsetDb, String fileEncoding) {

		if (charsetJvm.equals(charsetDb) && charsetJvm.equals(fileEncoding)) {
			return true;
		} else {
			return EQUIVALENT_CHARTSETS.contains(charsetJvm) && EQUIVALENT_CHARTSETS.contains(charsetDb) && EQUIVALENT_CHARTSETS.contains(fileEncoding);
		}
	}
}
