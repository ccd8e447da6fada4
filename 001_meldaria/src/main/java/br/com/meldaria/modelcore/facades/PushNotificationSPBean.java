/*
 * Serves notification requests from the mobile client for the logged-in user, stored as
 * MSDFilaMensagem rows. Each public method reads attributes from the XML request body in the
 * ServiceContext. The read methods put their answer in a map, serialise it with Gson, and add it
 * as CDATA in a "json" element of the response body. The counter and listing methods run SQL
 * loaded through NativeSql on a JdbcWrapper session. The single-item, mark and delete methods go
 * through the DWF entity facade. Every method opens a JapeSession at the start and closes it in
 * finally, so the methods share no state except the static date formatter.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class PushNotificationSPBean extends BaseSPBean implements SessionBean {

    /**
     * getMobileNotification uses this page size when the limit attribute is missing or zero. For
     * example, offset 0 then asks for rows 1 to 21: twenty to return, plus one to test for more.
     */
    private static final int DEFAULT_QUERY_LIMIT = 20;
    /**
     * Formats DTENTRADA into the dtCriacao field: a two-digit day, the default locale's short
     * month name and a two-digit year.
     */
    private static final SimpleDateFormat ddMMMyy = new SimpleDateFormat("dd MMM yy");

    /**
     * Obtém informações das notificações que ainda não foram lidas para
     * exibição no ícone de notificações do sininho do login.
     * @param ctx
     * @throws MGEModelException 
     */
    public void getMobileNotificationCounter( ServiceContext ctx ) throws MGEModelException {
        // Declared outside try so that the finally block can reach whatever was opened before a
        // failure.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session must be open before any NativeSql built on this wrapper executes. It is
            // closed in finally, after the JapeSession.
            jdbc.openSession();
            
            // Every query below is filtered by this ID. If the authentication object is not an
            // AuthenticationInfo, the cast fails and the catch rethrows the error.
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            // Here params is optional. Without it the response carries only "amount".
            Element paramsElem = ctx.getRequestBody().getChild( "params" );
            
            NativeSql queQtdNotificacoesPendentes = new NativeSql( jdbc );
            queQtdNotificacoesPendentes.setReuseStatements( true );
            queQtdNotificacoesPendentes.loadSql( this.getClass(), "PushNotificationSPBean_queQtdNotificacoesPendentes.sql" );
            queQtdNotificacoesPendentes.setNamedParameter( "CODUSULOGADO", codUsuLogado );
            int notifyAmount = 0;
            ResultSet rsQueQtdNotificacoesPendentes = queQtdNotificacoesPendentes.executeQuery();
            // The count is read from the first column of the first row. If no row comes back,
            // amount stays 0.
            if( rsQueQtdNotificacoesPendentes.next() ) {
                notifyAmount = rsQueQtdNotificacoesPendentes.getInt( 1 );
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put( "amount", notifyAmount );
            
            if( paramsElem != null ) {
                Timestamp startAt = null;
                Element lastNotificationElem = paramsElem.getChild( "lastNotification" );
                if( lastNotificationElem != null ) {
                    // startAt is epoch milliseconds, as Timestamp(long) expects. A missing, zero
                    // or negative value leaves startAt null, so no start filter is applied.
                    long startAtTime = XMLUtils.getAttributeAsBigDecimalOrZero( lastNotificationElem, "startAt" ).longValue();
                    if( startAtTime > 0 ) {
                        startAt = new Timestamp( startAtTime );
                    }
                }

                NativeSql queLastNotification = new NativeSql( jdbc );
                // Only the first row is read, so the fetch is capped at one.
                queLastNotification.setMaxRows( 1 );
                queLastNotification.setReuseStatements( true );
                queLastNotification.loadSql( this.getClass(), "PushNotificationSPBean_queLastNotification.sql" );
                queLastNotification.setNamedParameter( "CODUSULOGADO", codUsuLogado );
                if( startAt != null ) {
                    // The START_AT section is enabled, and STARTAT bound, only when a start time
                    // was given. Otherwise the query runs without that filter.
                    queLastNotification.removeSQLComment( "START_AT" );
                    queLastNotification.setNamedParameter( "STARTAT", startAt );
                }
                ResultSet rsQueLastNotification = queLastNotification.executeQuery();
                // lastMessageID and lastMessage appear only when a row matches, so clients must
                // treat both as optional.
                if( rsQueLastNotification.next() ) {
                    result.put( "lastMessageID", rsQueLastNotification.getBigDecimal( "CODFILA" ) );
                    result.put( "lastMessage", rsQueLastNotification.getString( "MENSAGEM" ) );
                }
            }

            Gson gson = new Gson();
            // The result looks like {"amount":3,"lastMessageID":…,"lastMessage":"…"}, with the
            // last two keys only under the conditions above.
            XMLUtils.addCDATAContentElement( ctx.getBodyElement(), "json", gson.toJson( result ) );

            
        } catch( Exception e ) {
            // Nothing is written here, so errors are just wrapped by MGEModelException.throwMe,
            // without the rollback helper the writing methods use.
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
            JdbcWrapper.closeSession( jdbc );
        }
    }

    
    /**
     * Obtém a listagem básica de notificações para o usuário logado.
     * Faz uso dos parâmetros opcionais limit e offset para evitar entregar todos os 
     * dados de uma vez. Deve-se chamar a rotina inicialmente com os parâmetros 
     * limit e offset preenchidos e depois para cada N mensagens deve-se reenviar 
     * a requisição com o offset ajustado. A consulta traz no máximo N+1 mensagens para 
     * cada requisição, a última mensagem serve como controle para identificar se ainda 
     * existem mais mensagens a serem recuperadas ou não. Basta analisar o atributo 
     * hasMore da resposta json.
     * @param ctx
     * @throws MGEModelException 
     */
    public void getMobileNotification( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            // Unlike the counter, this method fetches params through getRequiredChild, and it
            // reads limit and offset from it.
            Element paramsElem = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
            int limit = XMLUtils.getAttributeAsBigDecimalOrZero( paramsElem, "limit" ).intValue();
            int offset = XMLUtils.getAttributeAsBigDecimalOrZero( paramsElem, "offset" ).intValue();
            // Only zero is replaced. A negative limit passes through: the loop below then applies
            // no cap, and the SQL window bounds shift by that amount.
            if( limit == 0 ) {
                limit = DEFAULT_QUERY_LIMIT;
            }

            NativeSql queNotificacoes = new NativeSql( jdbc );
            queNotificacoes.setReuseStatements( true );
            queNotificacoes.loadSql( this.getClass(), "PushNotificationSPBean_queNotificacoes.sql" );
            queNotificacoes.setNamedParameter( "CODUSULOGADO", codUsuLogado );

            // Paginação: ROW_NUMBER() para o dialeto 1, ROWNUM para os demais.
            if( jdbc.getDialect() == 1 ) {
                // The loaded SQL becomes derived table d. Rows are numbered by DTENTRADA DESC,
                // then CODFILA DESC, so rows with the same timestamp still get a fixed position.
                queNotificacoes.getSqlBuf().insert( 0, "SELECT * FROM (SELECT ROW_NUMBER() OVER ( ORDER BY DTENTRADA DESC, CODFILA DESC ) AS NUM__, d.* FROM (" );
                queNotificacoes.getSqlBuf().append( ") AS d ) AS f " );
                queNotificacoes.getSqlBuf().append( " WHERE NUM__ >= " ).append( offset + 1 );
                // The window is one row wider than the page. With offset 20 and limit 20, NUM__
                // runs from 21 up to but not including 42, which is 21 rows; the 21st tells the
                // loop there is more.
                queNotificacoes.getSqlBuf().append( " AND NUM__ < " ).append( offset + limit + 2 ).append( " ORDER BY NUM__ " );
            } else {
                // ROWNUM is assigned before ORDER BY in the same query block. So the ordering goes
                // on the inner SQL first, and numbering happens one level out.
                queNotificacoes.appendSql( " ORDER BY FMG.DTENTRADA DESC, FMG.CODFILA DESC " );
                queNotificacoes.getSqlBuf().insert( 0, "SELECT * FROM (SELECT ROWNUM AS NUM__, d.* FROM (" );
                // The middle level stops at offset+limit+1 rows (ROWNUM < offset+limit+2). The
                // outer level then drops the first offset rows. With offset 0 and limit 20, this
                // gives 21 rows, all kept.
                queNotificacoes.getSqlBuf().append( ") d WHERE ROWNUM < (" ).append( offset + limit + 2 ).append( ") " );
                queNotificacoes.getSqlBuf().append( ") d WHERE NUM__ >= (" ).append( offset + 1 ).append( ") " );
            }

            ResultSet rsQueNotificacoes = queNotificacoes.executeQuery();
            int counter = 0;
            boolean hasMore = false;
            ArrayList<Map<String, Object>> notificacoesList = new ArrayList<Map<String, Object>>();
            // counter counts the rows read. With limit 20, a 21st row sets hasMore and is not
            // added; 20 or fewer rows leave hasMore false.
            while( rsQueNotificacoes.next() ) {
                counter++;
                if( limit > 0 ) {
                    if( counter > limit ) {
                        hasMore = true;
                        break;
                    }
                }
                String mensagem = rsQueNotificacoes.getString( "MENSAGEM" );
                // A null message becomes an empty string, and CRLF pairs become LF, so clients see
                // one line-break style.
                StringBuffer buf = new StringBuffer( mensagem == null ? "" : mensagem );
                StringUtils.replaceString( "\r\n", "\n", buf, true );
                mensagem = buf.toString();
                
                Map<String, Object> notificacao = new HashMap<String, Object>();
                notificacao.put( "id", rsQueNotificacoes.getBigDecimal( "CODFILA" ) );
                notificacao.put( "assunto", rsQueNotificacoes.getString( "ASSUNTO" ) );
                notificacao.put( "mensagem", mensagem );
                // visualizado is true only when the column holds exactly "S".
                notificacao.put( "visualizado", "S".equals( rsQueNotificacoes.getString( "VISUALIZADO" ) ) );
                notificacao.put( "dtCriacao", ddMMMyy.format( rsQueNotificacoes.getTimestamp( "DTENTRADA" ) ) );
                notificacoesList.add( notificacao );
            }
            
            Map<String, Object> result = new HashMap<String, Object>();
            result.put( "notifications", notificacoesList );
            // To get the next page, the client adds limit to offset and calls again while hasMore
            // is true.
            result.put( "hasMore", hasMore );

            Gson gson = new Gson();
            XMLUtils.addCDATAContentElement( ctx.getBodyElement(), "json", gson.toJson( result ) );
        } catch( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
            JdbcWrapper.closeSession( jdbc );
        }
    }

    /**
     * Obtém os dados completos da notificação informada.
     * @param ctx
     * @throws MGEModelException 
     */
    public void getNotification( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // This method works through the DWF facade's entity API, not raw SQL, because it may
            // update the row it reads.
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
            
            BigDecimal notifyID = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElem, "id" );
            // When markOpened is true, reading the notification also writes its STATUS.
            boolean markOpened = XMLUtils.getAttributeAsBoolean( paramsElem, "markOpened" );
            
            // The lookup is by primary key, using the single value from the id attribute.
            PersistentLocalEntity notifyEntity = dwfEntityFacade.findEntityByPrimaryKey( 
                    "MSDFilaMensagem", 
                    new Object[] { notifyID }
            );
            
            DynamicVO notifyVO = (DynamicVO)notifyEntity.getValueObject();

            if( markOpened ) {
                notifyVO.setProperty( "STATUS", "Sucesso: Visualizada" );
                // setValueObject writes the changed STATUS back. Because the status text is the
                // one compared against when computing visualizado, a marked read reports
                // visualizado true.
                notifyEntity.setValueObject( (EntityVO)notifyVO );
            }

            String mensagem = null;
            // The resolved text from MSDMensagemResolvida is used when present; otherwise the
            // entity's own MENSAGEM is used. Both are stored as char[] and get the same CRLF-to-LF
            // step as the listing.
            if( notifyVO.getProperty( "MSDMensagemResolvida.MENSAGEM" ) != null ) {
                StringBuffer buf = new StringBuffer( new String( (char[])notifyVO.getProperty( "MSDMensagemResolvida.MENSAGEM" ) ) );
                StringUtils.replaceString( "\r\n", "\n", buf, true );
                mensagem = buf.toString();
            } else {
                StringBuffer buf = new StringBuffer( new String( (char[])notifyVO.getProperty( "MENSAGEM" ) ) );
                StringUtils.replaceString( "\r\n", "\n", buf, true );
                mensagem = buf.toString();
            }
                
            Map<String, Object> notificacao = new HashMap<String, Object>();
            notificacao.put( "id", notifyVO.asBigDecimal( "CODFILA" ) );
            notificacao.put( "assunto", notifyVO.asString( "ASSUNTO" ) );
            notificacao.put( "mensagem", mensagem );
            // Here visualizado comes from the STATUS text, not from a VISUALIZADO column as in the
            // listing.
            notificacao.put( "visualizado", ( "Sucesso: Visualizada".equals( notifyVO.asString( "STATUS" ) ) ) );
            notificacao.put( "dtCriacao", ddMMMyy.format( notifyVO.asTimestamp( "DTENTRADA" ) ) );

            Map<String, Object> result = new HashMap<String, Object>();
            result.put( "notification", notificacao );

            Gson gson = new Gson();
            XMLUtils.addCDATAContentElement( ctx.getBodyElement(), "json", gson.toJson( result ) );
        } catch( Exception e ) {
            // Errors go through the inherited throwExceptionRollingBack, as in every method here
            // that can write.
            throwExceptionRollingBack( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

    /**
     * Marca uma notificação específica como visualizada.
     * @param ctx
     * @throws MGEModelException 
     */
    public void markNotificationOpened( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
            
            BigDecimal notifyID = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElem, "id" );
            
            PersistentLocalEntity notifyEntity = dwfEntityFacade.findEntityByPrimaryKey( 
                    "MSDFilaMensagem", 
                    new Object[] { notifyID }
            );
            
            DynamicVO notifyVO = (DynamicVO)notifyEntity.getValueObject();
            // This is the same status text that getNotification writes and compares against for
            // visualizado. Marking an already opened notification rewrites the same value.
            notifyVO.setProperty( "STATUS", "Sucesso: Visualizada" );
            notifyEntity.setValueObject( (EntityVO)notifyVO );
        } catch( Exception e ) {
            throwExceptionRollingBack( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

    /**
     * Exclui as notificacões informadas no array de identificadores.
     * @param ctx
     * @throws MGEModelException 
     */
    public void deleteNotifications( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            
            // The request is expected as an items element. Each of its children, whatever its
            // name, must carry an id attribute.
            List<Element> itemsElemList = XMLUtils.getRequiredChild( ctx.getRequestBody(), "items" ).getChildren();
            List<BigDecimal> itemsList = new ArrayList<BigDecimal>();
            for(Element itemElem : itemsElemList ) {
                itemsList.add( XMLUtils.getRequiredAttributeAsBigDecimal( itemElem, "id" ) );
            }
            // A single criteria call removes every MSDFilaMensagem whose CODFILA is one of the
            // collected IDs.
            dwfEntityFacade.removeByCriteria( new FinderWrapper( "MSDFilaMensagem", 
                    "$IN{this.CODFILA}IN$ inCollection[]"
                    , itemsList ) );
        } catch( Exception e ) {
            throwExceptionRollingBack( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

    /**
     * Excluir todas as notificações do usuário logado.
     * 
     * @param ctx
     * @throws MGEModelException 
     */
    public void deleteAllNotifications( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            // Only rows with TIPOENVIO 'B' whose MSDDestinatario CODUSU equals the logged-in user
            // are removed. Other send types remain. The user ID is bound as a parameter.
            dwfEntityFacade.removeByCriteria( new FinderWrapper( "MSDFilaMensagem",
                    "this.TIPOENVIO = 'B' AND "
                    + "MSDDestinatario->CODUSU = ?", new Object[] { codUsuLogado } ) );
        } catch( Exception e ) {
            throwExceptionRollingBack( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

}
