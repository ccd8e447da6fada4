/*
 * Guards the tax record in the persistence layer. A delete is refused while the tax is still
 * referenced. Inserts and updates run the monthly-base checks from AliquotaImpostoHelper whenever
 * CALCBASEMENSAL is "S". An update that changes CALCBASEMENSAL then rewrites the matching
 * AliquotaImposto rows through the DWF entity facade, one entity at a time. Inside beforeUpdate
 * the validation runs before that rewrite, so a failing check stops the update before any aliquota
 * row is touched.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.AliquotaImpostoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class ImpostoListener extends PersistenceEventAdapter {

  /**
   * These three TIPO codes are passed to the finder's NOT IN clause, so aliquota rows of these
   * types are never rewritten when CALCBASEMENSAL changes.
   */
  private static final String TIPO_GRUPO_PRODUTO = "G";
  private static final String TIPO_PRODUTO = "R";
  private static final String TIPO_SERVICO = "S";

  @SuppressWarnings("deprecation")
public void beforeDelete(PersistenceEvent event) throws Exception {

    DynamicVO impostoVO;
    impostoVO = (DynamicVO) event.getVo();

    // CODIMP from the record being deleted is the only parameter of the dependency query.
    BigDecimal codImp = (BigDecimal) impostoVO.getProperty("CODIMP");

    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    JdbcWrapper jdbcWrapper = null;
    try {
      // The session opened here is closed in the finally block, even when the dependency error
      // below is thrown.
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      StringBuffer sql = new StringBuffer();
      // A TGFIMC row for this tax matches only when TGFIMA also holds a row with the same CODIMP,
      // so the query returns a row only when both tables still use the tax.
      sql.append(" SELECT 1");
      sql.append(" FROM TGFIMC IMC");
      sql.append(" 	WHERE IMC.CODIMP = ?");
      sql.append(" 	AND EXISTS (SELECT 1");
      sql.append(" FROM TGFIMA IMA");
      sql.append(" WHERE IMA.CODIMP = IMC.CODIMP)");

      PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
      pstm.setBigDecimal(1, codImp);
      ResultSet rs = pstm.executeQuery();
      // One returned row is enough to block the delete, which is raised as CORE_E01661.
      if (rs.next()) {
        throw SKError.registry(TSLevel.ERROR, "CORE_E01661", new IllegalStateException(
            "O Registro " + impostoVO.getProperty("CODIMP") + " não pode ser Excluído porque existe dependência."));
      }
    } finally {
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
    }
  }

  
  @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	    validaAliquotasCalcBaseMensal((DynamicVO) event.getVo());
	    temReducao((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	    validaAliquotasCalcBaseMensal((DynamicVO)event.getVo());
	    temReducao((DynamicVO) event.getVo());
	    alterarCamposCalcBaseMensal(event);
	}
  
  private void validaAliquotasCalcBaseMensal(DynamicVO impostoVO) throws Exception {

    // Records whose CALCBASEMENSAL is anything but exactly "S", null included, skip the helper
    // check, because equals is called on the literal.
    if ("S".equals(impostoVO.asString("CALCBASEMENSAL"))) {
      BigDecimal codImp = impostoVO.asBigDecimal("CODIMP");

      AliquotaImpostoHelper.validaImpostoCalcBaseMensal(codImp);

    }
  }
  
  /**
   * Same gate as the aliquota validation; the helper receives only the tax code.
   */
  private void temReducao(DynamicVO impostoVO) throws Exception {
    if ("S".equals(impostoVO.asString("CALCBASEMENSAL"))) {
      BigDecimal codImp = impostoVO.asBigDecimal("CODIMP");
      AliquotaImpostoHelper.temReducao(codImp);
    }
  }

	private void alterarCamposCalcBaseMensal(PersistenceEvent event) throws Exception {
	    ModifingFields mf = event.getModifingFields();

	    // Only a change to CALCBASEMENSAL triggers the rewrite; updates that touch other fields
	    // leave the aliquotas alone.
	    if (mf.isModifing("CALCBASEMENSAL")) {
	        DynamicVO impostoVO = (DynamicVO) event.getVo();
	        Collection<DynamicVO> listaliqImpostoVO = null;

	        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

	        // Selects this tax's aliquota rows whose TIPO is none of G, R or S.
	        FinderWrapper finder = new FinderWrapper("AliquotaImposto", "this.CODIMP = ? AND this.TIPO NOT IN(?,?,?)", new Object[] { impostoVO.asBigDecimal("CODIMP"), TIPO_GRUPO_PRODUTO, TIPO_PRODUTO, TIPO_SERVICO });

	        listaliqImpostoVO = dwfEntity.findByDynamicFinderAsVO(finder);

	        // The flag is read once from the new value and applied to every row found.
	        boolean isCalcBaseMensal = impostoVO.asBoolean("CALCBASEMENSAL");
	        for (DynamicVO aliqImpostoVO : listaliqImpostoVO) {
	            alterarAliquotaImposto(dwfEntity, isCalcBaseMensal, aliqImpostoVO);
	        }
	    }
	}

	private void alterarAliquotaImposto(EntityFacade dwfEntity, boolean isCalcBaseMensal, DynamicVO aliqImpostoVO) throws Exception {
	    PersistentLocalEntity aliqImpostoEntity = null;
	    try {

	        // Each row is re-fetched as an entity by its primary key, so setValueObject below
	        // persists the edited VO.
	        aliqImpostoEntity = dwfEntity.findEntityByPrimaryKey("AliquotaImposto", (EntityPrimaryKey) aliqImpostoVO.getPrimaryKey());

	        // Turning the monthly base on sets IMPNOTA, IMPFINORIGEST and IMPFINORIGFIN to 2.
	        // Turning it off resets only TIPIMP to 0 and leaves those three fields as they were.
	        if (isCalcBaseMensal) {
	            BigDecimal tipoNenhum = BigDecimal.valueOf(2);
	            aliqImpostoVO.setProperty("IMPNOTA", tipoNenhum);
	            aliqImpostoVO.setProperty("IMPFINORIGEST", tipoNenhum);
	            aliqImpostoVO.setProperty("IMPFINORIGFIN", tipoNenhum);
	        } else {
	            aliqImpostoVO.setProperty("TIPIMP", BigDecimal.valueOf(0));
	        }

	        aliqImpostoEntity.setValueObject((EntityVO) aliqImpostoVO);

	    } catch (Exception e) {
	        e.printStackTrace();
	        // Any failure is raised again as CORE_E01662. A non-empty cause message is appended
	        // after two line breaks, so a cause "timeout" gives "...imposto.\n\ntimeout". An empty
	        // or null message appends a single space.
	        throw SKError.registry(TSLevel.ERROR, "CORE_E01662", new Exception("Não foi possível alterar as aliquotas do imposto." + (StringUtils.getEmptyAsNull(e.getMessage()) != null ? "\n\n" + e.getMessage() : " ")));
	    }
	}

}
