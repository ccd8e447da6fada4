/*
 * Guards records keyed by CODIMP. A delete is refused while dependent rows exist. Inserts and
 * updates with CALCBASEMENSAL set to "S" go through two AliquotaImpostoHelper checks, and an
 * update that changes CALCBASEMENSAL then rewrites the related AliquotaImposto rows. The update
 * path runs the checks before the cascade, so the cascade happens only once they return. Delete
 * queries through the facade's JdbcWrapper, while the cascade goes through the entity facade.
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

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class ImpostoListener extends PersistenceEventAdapter {

    /**
     * These are the three TIPO values excluded from the cascade in alterarCamposCalcBaseMensal;
     * AliquotaImposto rows with these types keep their fields.
     */
    private static final String TIPO_GRUPO_PRODUTO = "G";
    private static final String TIPO_PRODUTO = "R";
    private static final String TIPO_SERVICO = "S";

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO impostoVO = (DynamicVO) event.getVo();
        BigDecimal codImp = (BigDecimal) impostoVO.getProperty("CODIMP");
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            // The session opened here is closed in finally, so it is released whether the query
            // succeeds, fails or the dependency exception below is thrown.
            jdbcWrapper.openSession();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT 1");
            sql.append(" FROM TGFIMC IMC");
            sql.append(" 	WHERE IMC.CODIMP = ?");

            // Both conditions are needed for a hit: a TGFIMC row for CODIMP and at least one
            // TGFIMA row with the same CODIMP. With rows in only one of the tables, the delete
            // goes ahead.
            sql.append(" 	AND EXISTS (SELECT 1");
            sql.append(" FROM TGFIMA IMA");
            sql.append(" WHERE IMA.CODIMP = IMC.CODIMP)");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            pstm.setBigDecimal(1, codImp);
            ResultSet rs = pstm.executeQuery();
            if (rs.next()) {
                throw new IllegalStateException("O Registro " + impostoVO.getProperty("CODIMP") + " não pode ser Excluído porque existe dependência.");
            }
        } finally {
            if (jdbcWrapper != null) jdbcWrapper.closeSession();
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaAliquotasCalcBaseMensal((DynamicVO) event.getVo());
        temReducao((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaAliquotasCalcBaseMensal((DynamicVO) event.getVo());
        temReducao((DynamicVO) event.getVo());
        alterarCamposCalcBaseMensal(event);
    }

    private void validaAliquotasCalcBaseMensal(DynamicVO impostoVO) throws Exception {
        //Regra abaixo valida para que somente as aliquotas com o calcbasemensal atrelado sejam preenchidos.
        if (("S").equals(impostoVO.asString("CALCBASEMENSAL"))) {
            BigDecimal codImp = impostoVO.asBigDecimal("CODIMP");
            AliquotaImpostoHelper.validaImpostoCalcBaseMensal(codImp);
        }
    }

    /**
     * This uses the same CALCBASEMENSAL gate as validaAliquotasCalcBaseMensal. When the flag is
     * anything other than "S", including null, neither helper is called.
     */
    private void temReducao(DynamicVO impostoVO) throws Exception {
        if (("S").equals(impostoVO.asString("CALCBASEMENSAL"))) {
            BigDecimal codImp = impostoVO.asBigDecimal("CODIMP");
            AliquotaImpostoHelper.temReducao(codImp);
        }
    }

    private void alterarCamposCalcBaseMensal(PersistenceEvent event) throws Exception {
        ModifingFields mf = event.getModifingFields();
        // Returns early unless this update changes CALCBASEMENSAL, so updates to other fields
        // leave the aliquotas untouched.
        if (!mf.isModifing("CALCBASEMENSAL")) return;

        DynamicVO impostoVO = (DynamicVO) event.getVo();
        Collection<DynamicVO> listaliqImpostoVO = null;
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("AliquotaImposto", "this.CODIMP = ? AND this.TIPO NOT IN(?,?,?)",new Object[]{impostoVO.asBigDecimal("CODIMP"), TIPO_GRUPO_PRODUTO, TIPO_PRODUTO, TIPO_SERVICO});
        listaliqImpostoVO = dwfEntity.findByDynamicFinderAsVO(finder);
        // The new flag value picks the branch for every matching aliquota. Turning it on sets
        // IMPNOTA, IMPFINORIGEST and IMPFINORIGFIN to 2 on each row; turning it off sets TIPIMP to
        // 0 instead.
        boolean isCalcBaseMensal = impostoVO.asBoolean("CALCBASEMENSAL");
        for (DynamicVO aliqImpostoVO : listaliqImpostoVO) {
            alterarAliquotaImposto(dwfEntity, isCalcBaseMensal, aliqImpostoVO);
        }
    }

    private void alterarAliquotaImposto(EntityFacade dwfEntity, boolean isCalcBaseMensal, DynamicVO aliqImpostoVO) throws Exception {
        PersistentLocalEntity aliqImpostoEntity = null;
        try {
            // The entity is looked up by the VO's primary key so the changed VO can be written
            // back through it.
            aliqImpostoEntity = dwfEntity.findEntityByPrimaryKey("AliquotaImposto", (EntityPrimaryKey) aliqImpostoVO.getPrimaryKey());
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
            throw new Exception("Não foi possível alterar as aliquotas do imposto.");
        }
    }
}
