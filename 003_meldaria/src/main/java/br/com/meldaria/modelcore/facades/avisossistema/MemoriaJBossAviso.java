/*
 * Checks the application server's memory setup and keeps a single system notice in step with the
 * result. executar measures physical RAM, the heap limit and, when the runtime version check
 * passes, the MaxPermSize argument. It appends an HTML list item to the description for each
 * shortfall and picks one solution text. With no shortfall it deletes the notice found by
 * ID_AVISO; otherwise it creates one only if none with that identifier exists. A JapeSession stays
 * open for the whole check and is closed in finally.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoriaJBossAviso implements IAvisoSistema {
	/**
	 * Value of the IDENTIFICADOR column that ties the single notice row to this check; the same
	 * finder is used both to delete the row and to look it up.
	 */
	private final String ID_AVISO = "SYS_MEMJBOSS";
	
	/**
	 * 1536 MB in bytes (1,610,612,736), computed in long arithmetic because of the l suffix, and
	 * compared with the machine's total RAM.
	 */
	private static final long MINIMO_MAQ_BYTES = 1536l*1024*1024;
	private static final int MINIMO_XMX_MB = 910;
	private static final int MINIMO_PERMSIZE = 128;
	private static final int MINIMO_PERMSIZE_64X = 200;
	private static final String JAVA_VERSION = System.getProperty("java.runtime.version");
	
	/**
	 * Static, so every instance shares it; it is set only when a run reaches its end without
	 * throwing, so a failed run is retried on the next call.
	 */
	private static boolean executou = false;

	@Override
	public void executar() throws Exception {
		if(executou) return;

		JapeSession.SessionHandle hndl = null;
		try {
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			StringBuilder descricaoHtml = new StringBuilder();
			descricaoHtml.append("A configura\u00e7\u00e3o de mem\u00f3ria do servidor de aplica\u00e7\u00f5es n\u00e3o est\u00e1 adequada para um ambiente de produ\u00e7\u00e3o.<br/><br/>Problemas encontrados:<br/><br/>");
			StringBuilder solucaoHtml = new StringBuilder();
			
			boolean hasMemoryProblem = false;
			long memTotal = EnvironmentUtil.getTotalBytesRamMemory();
			if(memTotal < MINIMO_MAQ_BYTES) {
				hasMemoryProblem = true;
				descricaoHtml.append("<li>A m\u00e1quina que est\u00e1 rodando o servidor de aplica\u00e7\u00f5es possui pouca mem\u00f3ria f\u00edsica: ");
				descricaoHtml.append(memTotal/1024/1024);
				descricaoHtml.append(" MB</li>");
				solucaoHtml.append("\u00c9 necess\u00e1rio aumentar a quantidade de mem\u00f3ria f\u00edsica da m\u00e1quina.<br/>");
			}
			
			// maxMemory is in bytes, and dividing twice gives whole MB: 1,073,741,824 becomes
			// 1024, which passes the 910 MB minimum.
			long xmx = Runtime.getRuntime().maxMemory()/1024/1024;
			if(xmx < MINIMO_XMX_MB) {
				hasMemoryProblem = true;
				descricaoHtml.append("<li>O servidor de aplica\u00e7\u00f5es est\u00e1 configurado com aproximadamente ");
				descricaoHtml.append(xmx);
				descricaoHtml.append(" MB, o recomend\u00e1vel \u00e9 pelo menos 1 GB de mem\u00f3ria.</li>");
			}
			
			boolean solucaoPermSize = false;
			
			Pattern javaVersionPattern = Pattern.compile("\\d+\\.\\d+.\\d+");
			Matcher mVersion = javaVersionPattern.matcher(JAVA_VERSION);
			// The PermSize check runs only when java.runtime.version contains a version match and
			// compareVersion against 1.7.0 returns zero or more; otherwise no PermSize problem is
			// reported.
			if(mVersion.find()) {
				String versao = mVersion.group();
				int compare = EnvironmentUtil.compareVersion("1.7.0", versao, null);
				if(compare >= 0) {
					// Stays 0 when no -XX:MaxPermSize argument is present, so a missing setting is
					// reported as 0 MB and is always below the minimum.
					int maxPermSize = 0;
					Pattern pMaxPermSize = Pattern.compile("-XX:MaxPermSize=(\\d+)(m|g)");
					List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
					for( String arg : inputArgs) {
						Matcher m = pMaxPermSize.matcher(arg);
						if(m.find()) {
							// Converts to MB: 256m gives 256 and 1g gives 1024; if the argument
							// appears more than once, the last match wins.
							maxPermSize = Integer.parseInt(m.group(1))*("g".equals(m.group(2))?1024:1);
						}
					}
					// A 64-bit data model needs 200 MB, any other 128 MB.
					int permSizeNecessario = "64".equals(System.getProperty("sun.arch.data.model")) ? MINIMO_PERMSIZE_64X : MINIMO_PERMSIZE;
					if(maxPermSize < permSizeNecessario) {
						hasMemoryProblem = true;
						descricaoHtml.append("<li>O tamanho do MaxPermSize configurado \u00e9 de  ");
						descricaoHtml.append(maxPermSize);
						descricaoHtml.append(" MB, o recomend\u00e1vel \u00e9 pelo menos ");
						descricaoHtml.append(permSizeNecessario);
						descricaoHtml.append(" MB.</li>");
						if(maxPermSize < permSizeNecessario) {
							solucaoPermSize = true;
						}
					}
				}
			}

			// Adds one solution text according to which of heap and PermSize fell short; the
			// low-RAM solution was appended earlier and does not depend on these.
			if(xmx < MINIMO_XMX_MB && solucaoPermSize) {
				solucaoHtml.append("As configura\u00e7\u00f5es de mem\u00f3ria e Perm Size do servidor de aplica\u00e7\u00f5es podem ser realizadas na aba 'Configura\u00e7\u00f5es' do WPM, na se\u00e7\u00e3o \"Configura\u00e7\u00e3o de mem\u00f3ria do JBoss\" ou pelo Gerenciador de Pacotes, selecionando o servidor no menu principal, e escolhendo a op\u00e7\u00e3o \"[7] Configurar Ambiente de Execu\u00e7\u00e3o\"<br/>");
			}else if(xmx < MINIMO_XMX_MB) {
				solucaoHtml.append("As configura\u00e7\u00f5es de mem\u00f3ria do servidor de aplica\u00e7\u00f5es podem ser realizadas na aba 'Configura\u00e7\u00f5es' do WPM, na se\u00e7\u00e3o \"Configura\u00e7\u00e3o de mem\u00f3ria do JBoss\" ou pelo Gerenciador de Pacotes, selecionando o servidor no menu principal, e escolhendo a op\u00e7\u00e3o \"[7] Configurar Ambiente de Execu\u00e7\u00e3o\"<br/>");
			}else if(solucaoPermSize) {
				solucaoHtml.append("As configura\u00e7\u00f5es de Perm Size do servidor de aplica\u00e7\u00f5es podem ser realizadas na aba 'Configura\u00e7\u00f5es' do WPM, na se\u00e7\u00e3o \"Configura\u00e7\u00e3o de mem\u00f3ria do JBoss\" ou pelo Gerenciador de Pacotes, selecionando o servidor no menu principal, e escolhendo a op\u00e7\u00e3o \"[7] Configurar Ambiente de Execu\u00e7\u00e3o\"<br/>");
			}
			
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });
			
			// With no shortfall, any existing notice is deleted, so the warning disappears once
			// the configuration is corrected.
			if(!hasMemoryProblem) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				DynamicVO avisoVO = null;
				
				// A failed lookup is swallowed and leaves avisoVO null, which leads to creating a
				// new notice.
				try {					
					Collection<DynamicVO> avisos = ((Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderAviso)); 
					if(avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				}catch(Exception e) {}
				
				
				// An existing notice is kept as stored, so this run's findings do not refresh its
				// description; only a missing notice is created with the current HTML.
				if(avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Configura\u00e7\u00e3o de mem\u00f3ria do servidor de aplica\u00e7\u00f5es inadequada.");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", solucaoHtml.toString());
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.MEDIA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			
			executou = true;
		} finally {
			JapeSession.close(hndl);
		}
				
	}

}
