/*
 * Supports a data-protection (LGPD) notice. It decides whether a user must still see the notice
 * for a resource, reads the policy and banner texts from TSITXTLPD, and checks whether a user has
 * logged acceptance records. Each method opens its own JapeSession, and the SQL and finder methods
 * also open a JdbcWrapper session, closing both in finally, so the calls need no particular order.
 * Whether the notice is shown at all depends on a boolean system parameter that is read again on
 * every call.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;

public class ClassificacaoLgpdHelper extends BaseSPBean{

    /**
     * Obtained once per instance and used by the two text readers; isAcceptPolitic fetches its own
     * facade instead.
     */
    private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * Returns true only when the parameter is on and no LogAceiteProtecaoDados row matches both
     * resourceId and codusu. When the parameter is off it returns before opening a session, so
     * JapeSession.close is then called with null.
     */
    public boolean deveExibirMensagemParaUsuario(String resourceId, BigDecimal codusu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {    
            if (!isViewTargeLgpd()){
                return false;
            }
            hnd = JapeSession.open();
            JapeWrapper dao = JapeFactory.dao("LogAceiteProtecaoDados");
            Collection result = dao.find ("this.RESOURCEID = ? AND this.CODUSU = ?", new Object[] { resourceId, codusu });
            return (result.isEmpty());    
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    } 

    public String getPoliticaLgpd() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        Statement stam = null;
        ResultSet rs = null;        
        try {    
            hnd = JapeSession.open ();
            jdbcWrapper = this.dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            // Only the first row's first column is read; if no row has this ID the method returns
            // null.
            String sql = "SELECT TEXTO FROM TSITXTLPD WHERE ID = 'POLITICA_LGPD'";            
            stam = jdbcWrapper.getConnection().createStatement();
            rs = stam.executeQuery(sql);         
            if (!rs.next()){
                return null;
            }
            return rs.getString(1);        
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(stam);
            JdbcWrapper.closeSession(jdbcWrapper);            
            JapeSession.close(hnd);
        }
    }

    public String getMensagemTarjaLgpd() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        Statement stam = null;
        ResultSet rs = null;        
        try {    
            hnd = JapeSession.open ();
            jdbcWrapper = this.dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            String sql = "SELECT TEXTO FROM TSITXTLPD WHERE ID = 'MSG_TELA_LGPD'";            
            stam = jdbcWrapper.getConnection().createStatement();
            rs = stam.executeQuery(sql);         
            if (!rs.next()){
                return null;
            }
            String mensagemLgpd = rs.getString(1);            
            // The non-greedy pattern removes each angle-bracket tag separately, so "<b>Aviso</b>
            // texto" becomes "Aviso texto" rather than losing everything between the first "<" and
            // the last ">".
            mensagemLgpd = mensagemLgpd.replaceAll("\\<.*?\\>", "");
            return mensagemLgpd;
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(stam);
            JdbcWrapper.closeSession(jdbcWrapper);            
            JapeSession.close(hnd);
        }
    }

    public boolean isViewTargeLgpd() throws Exception {
        // Read from the parameter store on every call, so a changed setting takes effect without
        // recreating the helper.
        boolean VIEW_TARGE = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.classificacaoLGPD");
        return VIEW_TARGE;
    }

    /**
     * Returns true when at least one LogProtecaoDados row matches codUsu. Any failure is passed to
     * throwExceptionRollingBack, and the final return false is reached only if that call returns
     * without throwing.
     */
    public boolean isAcceptPolitic(String codUsu, int tipLog) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            String where = "this.CODUSU = ?";
            // A negative tipLog, such as -1, matches every log type. For tipLog 2 the filter
            // becomes "this.CODUSU = ? AND this.TIPOLOG = 2", with the number placed directly in
            // the text rather than bound as a parameter.
            if (tipLog > -1)
                where = where + " AND this.TIPOLOG = " + Integer.toString(tipLog);

            FinderWrapper finder = new FinderWrapper("LogProtecaoDados", where, new Object[] { codUsu });

            Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            return !(result.isEmpty());
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
        return false;
    }
}
