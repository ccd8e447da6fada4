/*
 * Runs once per instance and, for database dialect 0 only, compares the server's major.minor
 * version with the JDBC driver's. It keeps at most one stored AvisoSistema record with identifier
 * SYS_DRIVER_JDBC: the record is deleted when the driver is not behind, and one is created when
 * the driver is behind and none exists. executou is set only after a full pass. The early returns
 * for other dialects or an unparsable driver version leave it false, so those checks repeat on
 * every call. The JDBC and Jape sessions are closed in the finally block.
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
  /**
   * The finder and the created record use the same literal directly instead of this field.
   */
  private final String ID_AVISO = "SYS_DRIVER_JDBC";
  private boolean executou = false;

  @Override
  public void executar() throws Exception {
    if (this.executou)
      return;
    JapeSession.SessionHandle sessionHandle = null;
    JdbcWrapper jdbc = null;
    try {
      sessionHandle = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      // Other dialects return here without setting executou, so every call reopens both sessions
      // and stops at this point.
      if (jdbc.getDialect() != 0)
        return;
      Connection conn = jdbc.getConnection();
      DatabaseMetaData meta = conn.getMetaData();
      Pattern dbVersionPattern = Pattern.compile("\\s(\\d+\\.\\d+)");
      Matcher versionMatcher = dbVersionPattern.matcher(meta.getDatabaseProductVersion());
      String driverVersion = meta.getDriverVersion();
      String formatedDriverVersion = null;
      int dotFound = 0;
      for (int i = 0; i < driverVersion.length(); i++) {
        if ('.' == driverVersion.charAt(i))
          dotFound++;
        if (dotFound == 2) {
          formatedDriverVersion = driverVersion.substring(0, i);
          break;
        }
      }
      // Logs to standard output and returns without setting executou, so the next call tries
      // again.
      if (formatedDriverVersion == null) {
        System.out.println("Erro ao formatar versão do driver: " + driverVersion);
        return;
      }
      boolean driverOutdatted = false;
      StringBuilder descricaoHtml = new StringBuilder();
      // A positive compareVersion result counts as the server being newer. If the pattern finds
      // nothing, the driver is treated as current and any stored notice is deleted.
      if (versionMatcher.find() && EnvironmentUtil.compareVersion(versionMatcher.group(1), formatedDriverVersion, null) > 0) {
        driverOutdatted = true;
        descricaoHtml.append("A versão do banco de dados ");
        descricaoHtml.append(versionMatcher.group(1));
        descricaoHtml.append(" é mais recente que a versão do driver de conexão ");
        descricaoHtml.append(formatedDriverVersion);
        descricaoHtml.append("<br/>Isto pode afetar o desempenho do sistema com relação ao carregamento de telas e a gravação de informações.");
      }
      FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { "SYS_DRIVER_JDBC" });
      if (!driverOutdatted) {
        dwfFacade.removeByCriteria(finderAviso);
      } else {
        DynamicVO avisoVO = null;
        try {
          // A failed lookup is swallowed and treated as no record, which leads to creating one. An
          // existing record is kept unchanged, so its description is not refreshed.
          Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
          if (avisos.size() > 0)
            avisoVO = avisos.iterator().next();
        } catch (Exception exception) {}
        if (avisoVO == null) {
          avisoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
          avisoVO.setProperty("TITULO", "Driver de conexão com o banco de dados está desatualizado.");
          avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
          avisoVO.setProperty("SOLUCAO", "É necessário atualizar o driver de conexão JDBC.");
          avisoVO.setProperty("TIPO", "S");
          avisoVO.setProperty("IDENTIFICADOR", "SYS_DRIVER_JDBC");
          avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.ALTA.getValue());
          dwfFacade.createEntity("AvisoSistema", (EntityVO)avisoVO);
        }
      }
      this.executou = true;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(sessionHandle);
    }
  }
}
