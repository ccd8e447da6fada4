/*
 * Validates hierarchical unit rows before they are saved or removed. On insert, the dots are
 * stripped from the UNIDADE code and the code is checked against the hierarchy mask. That code
 * then locates the parent one level up, and the insert is rejected if another unit already holds
 * it; the parent's CODUNG and a GRAU one above the parent's are written into the record. On
 * delete, a native query on TMIUNG blocks removal while any row still names this unit in
 * CODUNGPAI.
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

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class UnidadeGerencialListener extends PersistenceEventAdapter {

	/**
	 * Any failure, including the exception raised when children exist, is passed to
	 * PersistenceException.throwMe, so the delete is vetoed through that path.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception 
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = event.getJdbcWrapper();
			DynamicVO vo = (DynamicVO)event.getVo();
			if (this.verificaSePossuiFilhos(jdbc, vo.asBigDecimal("CODUNG"))) 
			{
				throw new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro.");
			}
		} catch (Exception e) 
		{
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Order matters: the dot-free code is the one validated, used for the parent and duplicate
	 * lookups, and finally stored back into UNIDADE, so for example "1.02.003" is handled and
	 * saved as "102003".
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String codigo = StringUtils.getNullAsEmpty(vo.asString("UNIDADE")).replaceAll("\\.", "");
		final int[] mask = BuilderHierarqUtil.buildMascaraEntidade("unidadegerencial");
		MGEUtils.validaCodigo(codigo, mask);
		setPaiAndGrau(mask, codigo, vo);
		verificaUnidadeExistente(codigo);
		vo.setProperty("UNIDADE", codigo);
	}

	private void verificaUnidadeExistente(String codigo) throws Exception {
		FinderWrapper finder = new FinderWrapper("UnidadeGerencial", "UNIDADE=?", new Object[] { codigo });
		if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
			throw new IllegalArgumentException("Esta unidade já existe.");
		}
	}

	/**
	 * When getNivelAnterior returns null or "0", CODUNGPAI gets the fixed value -999999999 and
	 * GRAU starts at 1, so after the final +1 a top-level unit is stored with GRAU 2. Otherwise
	 * the first row whose UNIDADE equals the parent code supplies CODUNGPAI and GRAU, and a parent
	 * with GRAU 3 gives the new unit GRAU 4.
	 */
	private void setPaiAndGrau(final int[] mask, final String codigo, DynamicVO vo) throws Exception {
		BigDecimal codPai = null;
		BigDecimal grau = null;
        final String nivelAnterior = getNivelAnterior(mask, codigo);
        if (nivelAnterior == null || nivelAnterior.equals("0")) {
            codPai = new BigDecimal(-999999999);
            grau = BigDecimal.ONE;
        } else {
        	FinderWrapper finderPai = new FinderWrapper("UnidadeGerencial", "UNIDADE=?", new Object[] { nivelAnterior });
        	Collection<DynamicVO> paiVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderPai);
            if (paiVOs.isEmpty()) {
                // The message shows the VO's UNIDADE, which still holds the dotted form here
                // because beforeInsert overwrites it only after this method returns.
                throw new IllegalArgumentException("Registro pai não encontrado. \n Unidade: " + vo.asString("UNIDADE") + " \n Unidade pai: " + nivelAnterior);
            }
            DynamicVO paiVO = paiVOs.iterator().next();
            codPai = paiVO.asBigDecimal("CODUNG");
            grau = paiVO.asBigDecimal("GRAU");
        }
        vo.setProperty("CODUNGPAI", codPai);
        vo.setProperty("GRAU", grau.add(BigDecimal.ONE));
    }
	
	/** 
     * Obtém o nível anterior do código base baseado na máscara informada
	   * @param mask
     * @param baseCode
     * @return Nível anterior.
     */
    private String getNivelAnterior(final int[] mask, final String baseCode) {
        final int[] maskedValue = MGEUtils.getMaskedValue(mask, baseCode);
        final StringBuilder codStb = new StringBuilder();
        int i;
        // Finds i, the index of the last segment greater than zero; i ends at -1 when every
        // segment is zero.
        for (i = maskedValue.length - 1; i >= 0; --i) {
            if (maskedValue[i] > 0) {
                break;
            }
        }
        // Segments from i onward are replaced by the padding from stringZero and earlier ones are
        // kept; isPai stays true only when no segment lies before i, that is when i is 0 or -1.
        // With segments [1, 2, 3], i is 2, the first two are kept and the third replaced; with [4,
        // 0, 0], i is 0, nothing is kept and null is returned.
        boolean isPai = true;
        int j = 0;
        while (j < maskedValue.length) {
            if (j >= i) {
                codStb.append(StringUtils.stringZero("", mask[j]));
            } else {
                isPai = false;
                codStb.append(StringUtils.stringZero(maskedValue[j], mask[j]));
            }
            ++j;
        }
        if (isPai) {
            return null;
        }
        final String nivelAnterior = codStb.toString();
        // A rebuilt string equal to the input yields "0", which setPaiAndGrau treats as top level
        // just like null.
        return nivelAnterior.equals(baseCode) ? "0" : nivelAnterior;
    }
	
    /**
     * Opens the session on the event's wrapper and returns true as soon as one TMIUNG row has
     * CODUNGPAI equal to the given CODUNG; only existence is tested, not the number of children.
     */
    private Boolean verificaSePossuiFilhos(JdbcWrapper jdbc, BigDecimal keyValue) throws Exception 
	{
		
		
		Boolean possuiFilhos = Boolean.valueOf(false);
		
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql("SELECT 1 FROM ");
		sql.appendSql(" TMIUNG ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" CODUNGPAI = :CODUNGPAI");
		
		sql.setNamedParameter("CODUNGPAI", keyValue);
		
		ResultSet rset = sql.executeQuery();
		if (rset.next()) 
		{
			possuiFilhos = Boolean.valueOf(true);
		}
		return possuiFilhos;
	}
	
}
