/*
 * Builds a SQL filter fragment limiting which courses a user may see and returns it as the where
 * attribute of a wherecursos element. verificaCursos starts from a fragment matching nothing. It
 * widens that to match everything when getInfoGrupoMeldaria finds the user's institution group set
 * to a value other than empty or C. Otherwise it uses the IN condition that cursosPorAlunoId
 * builds from the student's contracted courses. Failures go through
 * SPBeanUtils.throwExceptionRollingBack with the context kept by setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PesquisaCursosContratoSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;
  /**
   * Stored by setSessionContext and passed along on errors; null until the container sets it.
   */
  private SessionContext context;

  public void verificaCursos(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      Element params = XMLUtils
          .getRequiredChild(ctx.getRequestBody(), "params");

      // Missing attributes become empty strings, which the check below treats as not informed.
      String idAluno       = StringUtils.getNullAsEmpty(params.getAttributeValue("idUser"));
      String nomeCampo     = StringUtils.getNullAsEmpty(params.getAttributeValue("fieldName"));

      
      Element whereElem = new Element("wherecursos");
      // sem aluno ou campo informado nenhum curso é liberado
      String whereCursusMatricula = " AND 1 = 2 ";
      boolean isColaborador = false;
      // Both values are required; if either is empty the fragment stays AND 1 = 2.
      if(!"".equals(idAluno) && !"".equals(nomeCampo)) {
          
          isColaborador = getInfoGrupoMeldaria(idAluno);
          if(isColaborador) {
              
              whereCursusMatricula = " AND 1 = 1";
              
          } else {
              
              String cursosMatricula = cursosPorAlunoId(jdbcWrapper, nomeCampo, idAluno);
              
              // No contracted courses yields an empty string, so the fragment stays AND 1 = 2.
              if(!"".equals(cursosMatricula)) {
                  
                  whereCursusMatricula = cursosMatricula;
                  
              }
              
          }
          
      }
      
      whereElem.setAttribute("where", whereCursusMatricula);
      ctx.getBodyElement().addContent(whereElem);
      
    } catch (Exception e) {

      SPBeanUtils.throwExceptionRollingBack(e, context);
      
    } finally {

      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
      JapeSession.close(hnd);
    }
  }  
  
  
/**
 * Uses its own session and connection on the named data source, closed in finally. Returns true
 * only when a row exists and its group value is neither null, empty nor "C"; a "C" value or no row
 * gives false.
 */
private boolean getInfoGrupoMeldaria(String idAluno) throws MGEModelException {

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    NativeSql queryIsColaboradores = null;
    ResultSet rsGrupoSnk = null;
    boolean isColaborador = false;
    
    try {
      
        hnd = JapeSession.open();
        jdbcWrapper = EntityFacade.getJdbcWrapperFromOtherDataSource("MySQLDB");
        jdbcWrapper.openSession();
        queryIsColaboradores = new NativeSql(jdbcWrapper);
        
        queryIsColaboradores.appendSql("SELECT INS.AD_GRUPOSANKHYA");
        queryIsColaboradores.appendSql(" FROM INSTITUTION INS");
        queryIsColaboradores.appendSql(" INNER JOIN USUARIO USU ON INS.ID = USU.INSTITUTIONID");
        queryIsColaboradores.appendSql(" WHERE USU.ID = :IDALUNO");
        queryIsColaboradores.setNamedParameter("IDALUNO", idAluno);

        rsGrupoSnk = queryIsColaboradores.executeQuery();

        if(rsGrupoSnk.next() && !"".equals(StringUtils.getNullAsEmpty(rsGrupoSnk.getString(1))) && !"C".equals(StringUtils.getNullAsEmpty(rsGrupoSnk.getString(1)))) {
            
            isColaborador = true;
            
        }
        
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
      JapeSession.close(hnd);
    }
    return isColaborador;
}  


/**
 * Collects IDCOURSE of products on contract items with situation A or B, for contracts whose
 * partner is linked to the student code, comma-separated: courses 10 and 12 give "10,12". Returns
 * " AND " plus the IN clause SQLUtils builds for fieldName over that list, or "" when none. A
 * course reached through several contracts repeats. The statement is released here; the connection
 * stays open for the caller.
 */
public String cursosPorAlunoId(JdbcWrapper jdbc, String fieldName, String idAluno) throws Exception {

    StringBuilder listCursos = new StringBuilder();
    NativeSql queryCursosPorContrato = null;
    ResultSet rsCursosPorContrato    = null;
    
    try {
    
        queryCursosPorContrato = new NativeSql(jdbc); 

        queryCursosPorContrato.appendSql("SELECT PRO.IDCOURSE");
        queryCursosPorContrato.appendSql(" FROM AD_PRODUTO PRO");
        queryCursosPorContrato.appendSql(" INNER JOIN TCSPSC PSC ON PSC.CODPROD = PRO.CODPROD AND PSC.SITPROD IN ('A', 'B')");
        queryCursosPorContrato.appendSql(" INNER JOIN TCSCON CON ON CON.NUMCONTRATO = PSC.NUMCONTRATO");
        queryCursosPorContrato.appendSql(" INNER JOIN BI_ALUNOUNI UNI ON UNI.CODPARC = CON.CODPARC AND UNI.CODIGOALUNO = :IDALUNO");
        
        queryCursosPorContrato.setNamedParameter("IDALUNO", idAluno);
            
        rsCursosPorContrato = queryCursosPorContrato.executeQuery();

        String  vir = "";
        while (rsCursosPorContrato.next()) {
            listCursos.append(vir);
            listCursos.append(rsCursosPorContrato.getString("IDCOURSE"));
            vir = ",";
        }
        rsCursosPorContrato.close();
    
    } finally {
        NativeSql.releaseResources(queryCursosPorContrato);
    }
    
    String whereCursos = "";
    if(listCursos.length() > 0) {
        whereCursos = " AND ";
        whereCursos += SQLUtils.buildINClauseByValues(fieldName, listCursos.toString());
    }
    
    return whereCursos;
    
    
}

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {

  }

  public void ejbRemove() throws EJBException, RemoteException {

  }

  public void setSessionContext(SessionContext ctx) throws EJBException,
      RemoteException {
    this.context = ctx;
  }

}
