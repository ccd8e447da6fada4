/*
 * Validates management-unit rows that form a hierarchy encoded in a masked code. On insert the
 * dots are stripped from UNIDADE, the code is checked against the mask from BuilderHierarqUtil,
 * and CODUNGPAI and GRAU are derived from the code's previous level. Duplicate codes are then
 * rejected and the stripped code is stored. Deletion is refused while any TMIUNG row names the
 * unit as CODUNGPAI, which is checked with native SQL.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class UnidadeGerencialListener extends PersistenceEventAdapter {

    public void beforeDelete(PersistenceEvent event) throws Exception {
        try {
            JdbcWrapper jdbc = event.getJdbcWrapper();
            DynamicVO vo = (DynamicVO) event.getVo();
            if (verificaSePossuiFilhos(jdbc, vo.asBigDecimal("CODUNG"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01261", new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro."));
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // A null UNIDADE becomes empty, and dots are removed, so "01.02" becomes "0102".
        String codigo = StringUtils.getNullAsEmpty(vo.asString("UNIDADE")).replaceAll("\\.", "");
        int[] mask = BuilderHierarqUtil.buildMascaraEntidade("unidadegerencial");
        MGEUtils.validaCodigo(codigo, mask);
        // The parent lookup runs while UNIDADE still holds the dotted text, which its error
        // message shows. The stripped code replaces it only at the end.
        setPaiAndGrau(mask, codigo, vo);
        verificaUnidadeExistente(codigo);
        vo.setProperty("UNIDADE", codigo);
    }

    private void verificaUnidadeExistente(String codigo) throws Exception {
        FinderWrapper finder = new FinderWrapper("UnidadeGerencial", "UNIDADE=?", new Object[]{codigo});
        if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01262", new IllegalArgumentException("Esta unidade já existe."));
        }
    }

    private void setPaiAndGrau(int[] mask, String codigo, DynamicVO vo) throws Exception {
        BigDecimal codPai = null;
        BigDecimal grau = null;
        String nivelAnterior = getNivelAnterior(mask, codigo);
        // A null or "0" previous level is treated as root. Root gets CODUNGPAI -999999999 and a
        // base grau of 1, so the stored GRAU is 2.
        if (nivelAnterior != null && !nivelAnterior.equals("0")) {
            FinderWrapper finderPai = new FinderWrapper("UnidadeGerencial", "UNIDADE=?", new Object[]{nivelAnterior});
            Collection<DynamicVO> paiVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderPai);
            if (paiVOs.isEmpty()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01263", new IllegalArgumentException("Registro pai não encontrado. \n Unidade: " + vo.asString("UNIDADE") + " \n Unidade pai: " + nivelAnterior));
            }
            DynamicVO paiVO = paiVOs.iterator().next();
            codPai = paiVO.asBigDecimal("CODUNG");
            grau = paiVO.asBigDecimal("GRAU");
        } else {
            codPai = new BigDecimal(-999999999);
            grau = BigDecimal.ONE;
        }

        vo.setProperty("CODUNGPAI", codPai);
        // The child's GRAU is always the parent's GRAU plus one.
        vo.setProperty("GRAU", grau.add(BigDecimal.ONE));
    }

    /**
     * Splits the code into mask segments and finds the last non-zero segment. Segments before it
     * are copied zero-padded to their width, and that segment and any later ones are filled with
     * stringZero of an empty value. With segments [1,2,3], the first two are kept and the third is
     * blanked. It returns null when no segment before the last non-zero one exists, such as a
     * top-level or all-zero code. It returns "0" when the rebuilt text equals the input.
     */
    private String getNivelAnterior(int[] mask, String baseCode) {
        int[] maskedValue = MGEUtils.getMaskedValue(mask, baseCode);
        StringBuilder codStb = new StringBuilder();
        int i = 0;
        boolean isPai = true;
        for (i = maskedValue.length - 1; i >= 0; i--)
            if (maskedValue[i] > 0) break;
        for (int j = 0; j < maskedValue.length; j++) {
            if (j >= i) {
                codStb.append(StringUtils.stringZero("", mask[j]));
            } else {
                isPai = false;
                codStb.append(StringUtils.stringZero(Integer.valueOf(maskedValue[j]), mask[j]));
            }
        }
        if (isPai) return null;
        String nivelAnterior = codStb.toString();
        return (nivelAnterior.equals(baseCode)) ? "0" : nivelAnterior;
    }

    /**
     * Opens the wrapper's session and runs SELECT 1 against TMIUNG filtered by CODUNGPAI. The
     * result is true as soon as one child row exists.
     */
    private Boolean verificaSePossuiFilhos(JdbcWrapper jdbc, BigDecimal keyValue) throws Exception {
        Boolean possuiFilhos = false;
        jdbc.openSession();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT 1 FROM ");
        sql.appendSql(" TMIUNG ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" CODUNGPAI = :CODUNGPAI");
        sql.setNamedParameter("CODUNGPAI", keyValue);
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
            possuiFilhos = true;
        }
        return possuiFilhos;
    }
}
