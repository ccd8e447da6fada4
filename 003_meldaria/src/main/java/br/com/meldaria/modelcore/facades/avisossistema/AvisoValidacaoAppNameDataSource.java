/*
 * Checks the database connection setting and raises a system notice when it is wrong. executar
 * opens a JDBC session and stops at once unless the dialect code is 1. If the connection URL is a
 * SQL Server URL lacking the expected applicationName attribute, it builds a top-importance notice
 * with HTML instructions and hands it to AvisoSistemaService. The session is closed in the finally
 * block, so the early return and any exception still reach it.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

public class AvisoValidacaoAppNameDataSource implements IAvisoSistemaCtx
{
  public static final String ID_AVISO = "SYS_DSMSSQLAPPNAME";

  public void executar(ServiceContext ctx)
    throws Exception
  {
    JdbcWrapper jdbc = null;
    try
    {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

      // Dialect codes other than 1 end the check with no notice; the finally block still closes
      // the session.
      if (jdbc.getDialect() != 1) {
        return;
      }

      AvisoSistemaHelper.AvisoSistema aviso = null;
      boolean hasAppName = true;
      // The URL is read from the open connection's metadata; hasAppName starts true, so a URL that
      // is not SQL Server produces no notice.
      String jdbcUrl = jdbc.getConnection().getMetaData().getURL();

      if (jdbcUrl.contains("jdbc:sqlserver:")) {
        // A plain case-sensitive substring test on the whole URL, so the attribute is accepted
        // anywhere in it.
        hasAppName = jdbcUrl.contains("applicationName=SANKHYAW");

        if (!hasAppName) {
          aviso = new AvisoSistemaHelper.AvisoSistema();
          aviso.setTitulo("Configuração da conexão com o banco dados inadequada");
          StringBuilder descricaoHtml = new StringBuilder();
          descricaoHtml.append("<br/>Existe uma falha na configuração da conexão com o banco de dados que pode causar uma série de problemas no funcionamento do sistema e que precisa ser corrigida.");
          descricaoHtml.append("<br/><br/>Trata-se do atributo de conexão 'applicationName' que deve ser corretamente definido com o nome da aplicação.");
          descricaoHtml.append("<br/><br/>Você pode optar em fazer isso pelo WPM ou mesmo pelo Gerenciador de pacotes, usando a opção 'Configuração de banco de dados'");
          descricaoHtml.append("<br/><br/>Apesar de desaconselhável, é possível fazer o ajuste manualmente, editando o arquivo <b>&lt;JBOSS_HOME&gt;/server/default/deploy/mge-ds.xml</b>  adicionando o atributo <b>;applicationName=");
          // The application profile only chooses which application name the instructions show.
          if (ApplicationProfileManager.getInstance().isMeldariaW()) {
            descricaoHtml.append("SANKHYAW");
          } else {
            descricaoHtml.append("JIVAAW");
          }
          descricaoHtml.append("</b> ao final do elemento connection-url <br/><br/>");

          aviso.setDescricao(descricaoHtml.toString());
          // Same string as ID_AVISO; keep the two in step if either changes.
          aviso.setIdentificador("SYS_DSMSSQLAPPNAME");
          aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());

          AvisoSistemaService.addAviso(aviso);
        }
      }
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
