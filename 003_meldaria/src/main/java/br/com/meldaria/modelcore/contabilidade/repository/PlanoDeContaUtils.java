/*
 * Database helpers for accounting plan rules: whether an account has entries, company flags read
 * from VCBEMP, the parent of a hierarchical account code, a company row and the company that owns
 * its plan, and localized MGEModelException errors. Most lookups open a JapeSession and take a
 * JDBC wrapper from the DWF facade, then close both in finally, so each call stands alone. The
 * check methods skip validation while the session property COPIANDO_CONTAS is true.
 */
package br.com.meldaria.modelcore.contabilidade.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PlanoDeContaUtils {
   private static final Logger logger = Logger.getLogger(PlanoDeContaUtils.class);

   /**
    * Returns false for a null code without touching the database; otherwise counts entries with
    * the SQL resource queryCountLancamentosPorConta.sql, and a query that yields no row counts as
    * zero. Any failure is rethrown wrapped in a plain Exception.
    */
   public boolean contaTemLancamentos(BigDecimal codctactb) throws Exception {
      if (codctactb == null) {
         return false;
      }
      
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rs = null;
      try	{
		  hnd = JapeSession.open();
		  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		  jdbc = dwfEntityFacade.getJdbcWrapper();
		  NativeSql sql = new NativeSql(jdbc);
		  sql.loadSql(getClass(), "queryCountLancamentosPorConta.sql");
		  sql.setNamedParameter("CODCTACTB", codctactb);
		  rs = sql.executeQuery();
			
		  int lancamentosPorConta = 0;
		  if (rs.next()) {
		    lancamentosPorConta = rs.getInt("LANCAMENTOS_POR_CONTA");
		  }

		  return lancamentosPorConta > 0;			
      } catch (Exception e) {
		throw new Exception(e);
	} finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
   }

   /**
    * True only when the company's UTILPROJ column is exactly "S"; any other value, null included,
    * gives false. A missing company raises IllegalStateException, which the catch below wraps in
    * another IllegalStateException, so callers see every failure as that unchecked type.
    */
   public boolean utilizaProjeto(BigDecimal codemp) {
      if (codemp == null) {
         throw new IllegalArgumentException("Código da empresa não pode ser nulo");
      }
      
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rs = null;
      try {
         hnd = JapeSession.open();
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbc);
         sql.appendSql("SELECT * FROM VCBEMP WHERE CODEMP = :CODEMP");
         sql.setNamedParameter("CODEMP", codemp);
         rs = sql.executeQuery();
         if (!rs.next()) {
            throw new IllegalStateException("Empresa " + codemp + " não foi encontrada.");
         }
         return "S".equals(rs.getString("UTILPROJ"));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      } finally {
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
      }
   }

   /**
    * Same lookup as utilizaProjeto but reads UTILCENCUS; true only for "S".
    */
   public boolean utilizaCentroDeCusto(BigDecimal codemp) {
      if (codemp == null) {
         throw new IllegalArgumentException("Código da empresa não pode ser nulo");
      }
             
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rs = null;
      try {
        hnd = JapeSession.open();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT * FROM VCBEMP WHERE CODEMP = :CODEMP");
        sql.setNamedParameter("CODEMP", codemp);
        rs = sql.executeQuery();
        if (!rs.next()) {
            throw new IllegalStateException("Empresa " + codemp + " não foi encontrada.");
        }
        return "S".equals(rs.getString("UTILCENCUS"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      } finally {
        JdbcWrapper.closeSession(jdbc);
        JapeSession.close(hnd);
      }
   }

   /**
    * Finds the CODCTACTB of the parent account by searching PlanoConta within the company for
    * either of two spellings of the parent code; returns null when none matches and the first
    * match when several do.
    */
   public BigDecimal getCodigoPlanoContaPai(int[] hierarchyMask, BigDecimal hierarchyValue, BigDecimal codemp) throws MGEModelException {
	   JdbcWrapper jdbc = null;
	   ResultSet rs = null;
		try {
			BigDecimal nivelAnterior = MGEUtils.getNivelAnterior(hierarchyMask, hierarchyValue);
			int maskLength = BuilderHierarqUtil.maskLength(hierarchyMask);
			String strValue = StringUtils.leftPad(nivelAnterior.toString(), maskLength, "0");
			String maskedValue = BuilderHierarqUtil.toMaskedString(hierarchyMask,strValue);
			String maskedValueMGE = maskedValue;
			int contaZerosGrauSignificativo = 0;
			// Walks back from the end, dropping trailing zeros and dots; the counter resets at
			// each dot, so it ends up holding only the zeros removed from the last group that
			// still has a nonzero digit. For example, a masked value of 1.10.000 loses 000, the
			// dot and one 0, stopping at 1 with the count at 1.
			for (int i = maskedValueMGE.length()-1; i >= 0; i--) {
				char ultimoChar = maskedValueMGE.charAt(i);
				if (ultimoChar == '0' || ultimoChar == '.') {
					if (ultimoChar == '.') {
						contaZerosGrauSignificativo = 0;
					} else {
						contaZerosGrauSignificativo++;
					}
					maskedValueMGE = maskedValueMGE.substring(0, i);
				} else {
					break;
				}
			}
			// Restores those zeros, so 1.10.000 becomes 1.10, the code with its empty trailing
			// groups cut off; the finder then accepts either form.
			for (int i = 0; i < contaZerosGrauSignificativo; i++) {
				maskedValueMGE +="0";
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			FinderWrapper finder = new FinderWrapper("PlanoConta", "(this.CTACTB = ? OR this.CTACTB = ?) AND this.CODEMP = ?", new Object[] {maskedValue, maskedValueMGE, codemp});
			Collection<DynamicVO> result = dwfFacade.findByDynamicFinderAsVO(finder);
			if (result.isEmpty()) {
				return null;
			} else {
				DynamicVO planoDeConta = result.iterator().next();
				return planoDeConta.asBigDecimal("CODCTACTB");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
   /**
    * Returns the first ViewEmpresaContabilidade row for the company, or null when the code is null
    * (checked before any session is opened) or no row exists.
    */
   public DynamicVO getEmpresa(BigDecimal codemp) throws MGEModelException {
	   SessionHandle hnd = null;
	   JdbcWrapper jdbc = null;
	   try {
		   if (codemp == null) {
			   return null;
		   }
		   hnd = JapeSession.open();
		   EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		   jdbc = dwfEntityFacade.getJdbcWrapper();
		   EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		   FinderWrapper finder = new FinderWrapper("ViewEmpresaContabilidade", "CODEMP = ?", new Object[] {codemp});
		   Collection<DynamicVO> viewEmpresaContabilidadeList = dwfFacade.findByDynamicFinderAsVO(finder);
		   if (viewEmpresaContabilidadeList.isEmpty()) {
			   return null;
		   } else {
			   return viewEmpresaContabilidadeList.iterator().next();
		   }
	   } catch (Exception e) {
		   MGEModelException.throwMe(e);
		   return null;
	   } finally {
		   JdbcWrapper.closeSession(jdbc);
		   JapeSession.close(hnd);
	   }
   }

   /**
    * Two lookups: the company's own view row, then the row of the company named in its
    * CODEMPPLACTA; null if either is missing, and a null CODEMPPLACTA also gives null through
    * getEmpresa's null check.
    */
   public DynamicVO getEmpresaDonaDoPlano(BigDecimal codemp) throws MGEModelException {
	   DynamicVO empresaVo = getEmpresa(codemp);
	   if (empresaVo == null) {
		   return null;
	   } else {
		   DynamicVO empresaDoPlano = getEmpresa(empresaVo.asBigDecimal("CODEMPPLACTA"));
		   return empresaDoPlano;
	   }
   }

   /**
    * Throws the localized error for exceptionKey when check is false, unless the session is
    * copying accounts (COPIANDO_CONTAS true), in which case every check passes.
    */
   public void checkValid(boolean check, String exceptionKey, Class<?> clazz) throws Exception {
	   if (!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.FALSE) && !check) {
		   throwLocalizedMGEModelException(exceptionKey, clazz);
	   }
   }

   /**
    * Logs the message resolved from the bundle with params at error level before throwing it, so
    * the text reaches the log even if a caller swallows the exception.
    */
   public void throwLocalizedMGEModelException(String exceptionKey, Class<?> clazz, Object... params) throws MGEModelException {
	   String msg = I18nServerSideBundle.getString(exceptionKey, clazz, params);
	   logger.error(msg);
	   throw new MGEModelException(msg);
   }

   public void throwLocalizedMGEModelException(String exceptionKey, Class<?> clazz) throws MGEModelException {
	   String msg = I18nServerSideBundle.getString(exceptionKey, clazz);
	   logger.error(msg);
	   throw new MGEModelException(msg);
   }

   /**
    * Inverse of checkValid: fails when check is true, under the same COPIANDO_CONTAS bypass.
    */
   public void checkInvalid(boolean check, String exceptionKey, Class<?> clazz) throws Exception {
	   checkValid(!check, exceptionKey, clazz);
   }
}
