/*
 * Static helpers for management alerts. getEmailGestores turns a parameter into a list of
 * addresses, and enviaEmail queues an email to each address not already notified recently for a
 * routine. addMsgInicializacao creates a startup system alert for each user with access to a
 * resource who lacks a current one, and getUltimaExecucaoFromTSIAVI reads when that resource was
 * last accessed. Both senders first query existing notifications and drop matches from their
 * recipient collection. They then create one record per remaining recipient plus a
 * NotificacaoGapsGestao row holding the routine, all through the caller's JdbcWrapper and the DWF
 * entity facade.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Utilidades para as rotinas de gestão do sistema.
 */
public class GapGestaoUtil {

    /**
     * Lê o parâmetro informado, cujo valor traz os emails dos gestores separados por virgula/ponto e virgula/espaço,
     * e retorna esses emails em uma collection.
     * 
     * @param paramName nome do parâmetro com a lista de emails
     * @return collection com os emails não vazios do parâmetro
     * @throws Exception
     */
    public static Collection<String> getEmailGestores(String paramName) throws Exception {
        Collection<String> listaEmails = new ArrayList<String>();

        //Le o parâmetro que possui a lista de emails
        String strListaEmails = (String) MGECoreParameter.getParameter(paramName);

        if (strListaEmails != null) {
            // The regex splits on each single comma, semicolon or whitespace character, so "a@x,
            // b@y" yields "a@x", "" and "b@y"; the empty-string check below drops such gaps.
            for (String email : strListaEmails.split("[,;\\s]")) {
                email = email.trim();
                if (!"".equals(email)) {
                    listaEmails.add(email);
                }
            }
        }

        return listaEmails;
    }

    /**
     * Removes from gestores, in place, each address already in the message queue for this rotina
     * within the last diasParaNotificacao days. The caller's collection must therefore be
     * modifiable, and afterwards it holds only the addresses emailed now. mensagem must be
     * non-null because toCharArray is called on it.
     */
    public static void enviaEmail(Collection<String> gestores, String rotina, String mensagem, int diasParaNotificacao, JdbcWrapper jdbc) throws Exception {
        if (gestores == null || gestores.isEmpty())
            return;

        //Envia mensagem por e-mail
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        //Primeiro verifica se ja foi enviado um e-mail para algum dos gestores
        //Se sim, remove da lista para não enviar e-mail repetido

        NativeSql sqlEmail = new NativeSql(jdbc);
        sqlEmail.appendSql(" SELECT ");
        sqlEmail.appendSql(" 	FMG.EMAIL ");
        sqlEmail.appendSql(" FROM ");
        sqlEmail.appendSql("	    TSINGG NGG ");
        sqlEmail.appendSql("	    INNER JOIN TMDFMG FMG ON (FMG.CODFILA = NGG.CODFILA) ");
        sqlEmail.appendSql(" WHERE ");
        sqlEmail.appendSql("     NGG.ROTINA = :ROTINA ");
        sqlEmail.appendSql("     AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("FMG.EMAIL", gestores, 1000));
        // With diasParaNotificacao 7, a queue entry 3 days old suppresses a new email for that
        // address, while one 7 or more days old does not.
        sqlEmail.appendSql("     AND DiffDays(FMG.DTENTRADA,onlyDate(dbDate())) < :DIASPARANOTIFICACAO ");

        sqlEmail.setNamedParameter("ROTINA", rotina);
        sqlEmail.setNamedParameter("DIASPARANOTIFICACAO", diasParaNotificacao);

        ResultSet rs = sqlEmail.executeQuery();

        while (rs.next()) {
            gestores.remove(rs.getString("EMAIL"));
        }

        // Each remaining address gets its own queued message and its own notification row; with
        // none left, nothing is created.
        for (String email : gestores) {
            //Insere o Email na TMDFMG
            DynamicVO msdMensagemVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");

            msdMensagemVo.setProperty("STATUS", "PENDENTE");
            msdMensagemVo.setProperty("CODCON", BigDecimal.ZERO);
            msdMensagemVo.setProperty("MENSAGEM", mensagem.toCharArray());
            msdMensagemVo.setProperty("TIPOENVIO", "E");
            msdMensagemVo.setProperty("EMAIL", email);
            StringBuffer assuntoBuffer = new StringBuffer();
            // The subject prefix depends on the active application profile.
            assuntoBuffer.append(ApplicationProfileManager.getInstance().isJivaW() ? "A JIVA" : "A MELDARIA");
            assuntoBuffer.append(" ALERTA! ATENÇÃO PARA A GESTÃO DA EMPRESA!");
            msdMensagemVo.setProperty("ASSUNTO", assuntoBuffer.toString());

            dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) msdMensagemVo);

            //Registra a notificação da rotina vinculada à mensagem da fila
            DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");

            // CODFILA is read back from the message VO after createEntity, so this relies on
            // createEntity having set the new queue key on that VO. NUAVISO is zero here, while
            // addMsgInicializacao sets CODFILA to zero, so each notification row points at either
            // a queued email or a system alert.
            notificacaogapsgestaoVo.setProperty("NUAVISO", BigDecimal.ZERO);
            notificacaogapsgestaoVo.setProperty("CODFILA", msdMensagemVo.getProperty("CODFILA"));
            notificacaogapsgestaoVo.setProperty("ROTINA", rotina);

            dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO) notificacaogapsgestaoVo);
        }

    }

    /**
     * Creates a TIPO 'I' alert for each user with access to resourceID, skipping users whose
     * existing alert for rotina still counts as current; the NOMEUSU and CODUSU variables in
     * mensagem are filled per user.
     */
    public static void addMsgInicializacao(String rotina, String resourceID, String titulo, String mensagem, int frequenciaEsperada, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        //Captura os usuários que possuem o resourceID
        Collection<BigDecimal> listaUsuario = AuthorizationHelper.getUsuariosComAcesso(jdbc, resourceID);

        // With no users there is nothing to filter, and the loop below creates nothing.
        if (!listaUsuario.isEmpty()) {
            //Valida se o gestor já possui alerta de inicialização pendente para a rotina
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("	    DISTINCT CODUSU ");
            sql.appendSql(" FROM ");
            sql.appendSql(" 	TSINGG NGG ");
            sql.appendSql("  	INNER JOIN TSIAVI AVI ON AVI.NUAVISO = NGG.NUAVISO ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" 	NGG.ROTINA = :ROTINA ");
            sql.appendSql(" 	AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
            sql.appendSql("  	AND AVI.TIPO = 'I' ");
            // An existing alert counts as current if it has no TSIRAV row, if its notification has
            // IGNORARPROXIMAS = 'S', or if it has a TSIRAV row and was created fewer than
            // frequenciaEsperada days ago. For example, with 30, a 10-day-old alert with a TSIRAV
            // row blocks a new one, while a 40-day-old one does not.
            sql.appendSql("  	AND ( NOT EXISTS(SELECT 1 FROM TSIRAV RAV WHERE RAV.NUAVISO = AVI.NUAVISO) ");
            sql.appendSql("  		  OR  NGG.IGNORARPROXIMAS = 'S' ");
            sql.appendSql("  		  OR  (EXISTS(SELECT 1 FROM TSIRAV RAV WHERE RAV.NUAVISO = AVI.NUAVISO) AND DiffDays(AVI.DHCRIACAO,onlyDate(dbDate())) < :FREQUENCIAESPERADA) ");
            sql.appendSql("  		 ) ");

            sql.setNamedParameter("ROTINA", rotina);
            sql.setNamedParameter("FREQUENCIAESPERADA", frequenciaEsperada);

            ResultSet rsAvisosInicializacao = sql.executeQuery();

            //Remove os usuários com alerta da lista de usuários com acesso
            while (rsAvisosInicializacao.next()) {
                listaUsuario.remove(rsAvisosInicializacao.getBigDecimal("CODUSU"));
            }

            NativeSql.releaseResources(sql);
        }

        for (BigDecimal codUsu : listaUsuario) {
            //Insere o Alerta na TSIAVI
            DynamicVO avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");

            avisoSistemaVo.setProperty("CODUSU", codUsu);
            avisoSistemaVo.setProperty("TITULO", titulo);

            // One entity read per user supplies NOMEUSU for the message text.
            DynamicVO usuarioVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

            HashMap<String, String> vars = new HashMap<String, String>();
            vars.put("NOMEUSU", usuarioVo.asString("NOMEUSU"));
            vars.put("CODUSU", String.valueOf(codUsu));

            avisoSistemaVo.setProperty("DESCRICAO", StringUtils.replaceVars(vars, mensagem));
            avisoSistemaVo.setProperty("IDENTIFICADOR", "GAP_GESTAO");
            avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
            // TIPO 'I' matches the AVI.TIPO filter in the check above.
            avisoSistemaVo.setProperty("TIPO", "I");

            dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);

            //Registra a notificação da rotina vinculada ao aviso criado
            DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");

            // NUAVISO is read from the alert VO after createEntity, so it depends on the created
            // alert's key having been set on that VO.
            notificacaogapsgestaoVo.setProperty("NUAVISO", avisoSistemaVo.getProperty("NUAVISO"));
            notificacaogapsgestaoVo.setProperty("CODFILA", BigDecimal.ZERO);
            notificacaogapsgestaoVo.setProperty("ROTINA", rotina);

            dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO) notificacaogapsgestaoVo);
        }
    }

    /**
     * Reads the latest DHACESSO from TSIACM for resourceID. MAX over no matching rows still
     * returns one row with NULL, so the result is null when the resource has never been accessed.
     */
    public static Timestamp getUltimaExecucaoFromTSIAVI(JdbcWrapper jdbc, String resourceID) throws Exception {
        // Obtem a data do ultimo acesso ao recurso
        NativeSql query = new NativeSql(jdbc);

        query.appendSql(" SELECT ");
        query.appendSql(" 	MAX(DHACESSO) AS ULTIMOACESSO");
        query.appendSql(" FROM ");
        query.appendSql(" 	TSIACM ");
        query.appendSql(" WHERE ");
        query.appendSql(" 	RESOURCEID = :RESOURCEID ");

        query.setNamedParameter("RESOURCEID", resourceID);

        ResultSet rs = query.executeQuery();

        Timestamp ultimoAcesso = null;

        if (rs.next()) {
            ultimoAcesso = rs.getTimestamp("ULTIMOACESSO");
        }

        NativeSql.releaseResources(query);

        return ultimoAcesso;
    }

}
