/*
 * Raises or clears a system notice when the Oracle database server's version is newer than the
 * JDBC driver's. executar opens a Jape session and then a JDBC session, and reads both version
 * strings from DatabaseMetaData. It cuts each down to a major.minor form and compares them with
 * EnvironmentUtil.compareVersion. It then either makes sure one AvisoSistema record keyed
 * SYS_DRIVER_JDBC exists, or deletes any such record. Both sessions are closed in finally,
 * whichever way the method leaves.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCDriverAviso implements IAvisoSistema {

	private final String ID_AVISO = "SYS_DRIVER_JDBC";
	/**
	 * Set only at the end of a complete pass, so later calls on this instance do nothing. The
	 * early returns for a non-Oracle dialect or an unparseable driver version leave it false, so
	 * those cases are checked again on every call.
	 */
	private boolean executou = false;

	@Override
	public void executar() throws Exception {
		if (executou)
			return;
		
		JapeSession.SessionHandle hndl = null;
		JdbcWrapper jdbc = null;
		try {
			hndl = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session must be open before getDialect and getConnection are used; the finally
			// block closes it.
			jdbc.openSession();
			
			// dialeto 0 = Oracle
			if (jdbc.getDialect() != 0) {
				return;
			}
			
			Connection conn = jdbc.getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			
			// Takes the first whitespace-preceded major.minor pair in the product version text:
			// "... Release 19.3.0.0.0 ..." gives group(1) = "19.3".
			Pattern pDbVer = Pattern.compile("\\s(\\d+\\.\\d+)");
			Matcher m = pDbVer.matcher(meta.getDatabaseProductVersion());

			String driverVersion = meta.getDriverVersion();
			String formatedDriverVersion = null;
			int dotFound = 0;
			// Cuts the driver version just before its second dot. For "19.3.0.0.0" the dots are at
			// indexes 2 and 4, so substring(0, 4) gives "19.3". A version with fewer than two
			// dots, such as "12.1", leaves the result null.
			for (int i = 0; i < driverVersion.length(); i++) {
				if ('.' == driverVersion.charAt(i)) {
					dotFound++;
				}
				if (dotFound == 2) {
					formatedDriverVersion = driverVersion.substring(0, i);
					break;
				}
			}

			// Returns before any notice is created or removed, and before executou is set.
			if (formatedDriverVersion == null) {
				System.out.println("Erro ao formatar versão do driver: " + driverVersion);
				return;
			}

			boolean driverOutdatted = false;
			StringBuilder descricaoHtml = new StringBuilder();
			// When the product version has no match, driverOutdatted stays false and any existing
			// notice is removed below.
			if (m.find()) {
				if (EnvironmentUtil.compareVersion(m.group(1), formatedDriverVersion, null) > 0) {
					driverOutdatted = true;
					descricaoHtml.append("A versão do banco de dados ");
					descricaoHtml.append(m.group(1));
					descricaoHtml.append(" é mais recente que a versão do driver de conexão ");
					descricaoHtml.append(formatedDriverVersion);
					descricaoHtml.append("<br/>Isto pode afetar o desempenho do sistema com relação ao carregamento de telas e a gravação de informações.");
				}
			}

			// The same IDENTIFICADOR key is used to look up, remove and create the notice, so at
			// most this one key is touched.
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });

			// remove aviso antigo
			if (!driverOutdatted) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				// Lookup errors are swallowed and leave avisoVO null, which leads to creating a
				// record. An existing record is kept as it is, and its description is not
				// rewritten with the current versions.
				DynamicVO avisoVO = null;
				try {
					@SuppressWarnings("unchecked")
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = (DynamicVO) avisos.iterator().next();
					}
				}
				catch (Exception e) {
				}
				
				//insere um novo aviso
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Driver de conexão com o banco de dados está desatualizado.");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", "É necessário atualizar o driver de conexão JDBC.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.ALTA.getValue());

					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			executou = true;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hndl);
		}
	}

}
