/*
 * Prepares product-address rows before insert and update. ESTMIN and ESTMAX are converted into
 * standard-unit values using the VolumeAlternativo row for CODPROD/CODVOL. CODVOL is normalised
 * through UnidadeProdutoUtils. Weight and cubage capacity are checked only when
 * "valida.medidas.estoque.maximo.endereco" is on, and dates and CONTROLE are adjusted through
 * WmsHelper. On update, CODVOL is renormalised only when it changes. For picking addresses, a
 * CODVOL change is refused while stock remains in the old unit.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

@SuppressWarnings("unchecked")
public class ProdutoEnderecoListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The conversion runs before setUnidade, so the VolumeAlternativo lookup uses CODVOL
		// exactly as it arrived on the VO.
		setEstoqueMinMaxUnidadeAlternativa(vo);
		setUnidade(vo, event.getJdbcWrapper());

		if (MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")) {
			WmsHelper.validaCapacidadePesoCubagemEndereco((DynamicVO) event.getVo());
		}
		WmsHelper.ajustaDatasIniciFim(vo);

		// CONTROLE is normalised after the capacity and date steps, so those helpers see the raw
		// value.
		vo.setProperty("CONTROLE", WmsHelper.getControle(vo.asString("CONTROLE")));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();

		this.setEstoqueMinMaxUnidadeAlternativa(vo);
		// The unit check and normalisation run only when CODVOL is among the modified fields.
		if (event.getModifingFields().isModifing("CODVOL")) {
			DynamicVO enderecoArmazenagem = vo.asDymamicVO("EnderecoArmazenagem");
			if ("S".equals(enderecoArmazenagem.asString("PICKING"))) {
				// The old VO is passed so the stock lookup uses the previous unit, product and
				// address.
				this.verificaUnidadeEstoquePicking(oldVo, event.getJdbcWrapper());
			}
			setUnidade(vo, event.getJdbcWrapper());
		}

		// Reevaluation is flagged on every update, since the min/max fields and possibly CODVOL
		// have just been rewritten.
		event.getModifingFields().setReavaliate(true);

		if (MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")) {
			WmsHelper.validaCapacidadePesoCubagemEndereco((DynamicVO) vo);
		}
		WmsHelper.ajustaDatasIniciFim(vo);

		vo.setProperty("CONTROLE", WmsHelper.getControle(vo.asString("CONTROLE")));
	}

	private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));

	}

	/**
	 * With a VolumeAlternativo row of DIVIDEMULTIPLICA "D" and QUANTIDADE 12, ESTMIN 24 and ESTMAX
	 * 120 become 2 and 10. Any other flag multiplies them instead, giving 288 and 1440. With no
	 * row, quantidade stays 1 and both values are copied unchanged.
	 */
	private void setEstoqueMinMaxUnidadeAlternativa(DynamicVO vo) throws Exception {
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
		String uniAlt = vo.asString("CODVOL");

		FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "CODPROD=? AND CODVOL=?",
				new Object[] { codProd, uniAlt });

		Collection<DynamicVO> unidadesVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

		String divideMultiplica = null;
		BigDecimal quantidade = BigDecimal.ONE;

		if (!unidadesVO.isEmpty()) {
			// Only the first matching alternative unit is used.
			DynamicVO unidadeVO = unidadesVO.iterator().next();

			divideMultiplica = unidadeVO.asString("DIVIDEMULTIPLICA");

			quantidade = unidadeVO.asBigDecimalOrZero("QUANTIDADE");
		}

		BigDecimal estMin = vo.asBigDecimalOrZero("ESTMIN");
		BigDecimal estMax = vo.asBigDecimalOrZero("ESTMAX");
		if ((quantidade.intValue() != 1)) {
			// A 64-digit HALF_UP context lets non-terminating quotients such as 10/3 complete
			// instead of throwing.
			MathContext mCtx = new MathContext(64, RoundingMode.HALF_UP);

			if (divideMultiplica.equals("D")) {
				estMin = estMin.divide(quantidade, mCtx);
				estMax = estMax.divide(quantidade, mCtx);
			} else {
				estMin = estMin.multiply(quantidade);
				estMax = estMax.multiply(quantidade);
			}
		}

		// Both standard-unit values are stored rounded to 4 decimal places.
		vo.setProperty("ESTMINVOLPAD", BigDecimalUtil.getRounded(estMin, 4));

		vo.setProperty("ESTMAXVOLPAD", BigDecimalUtil.getRounded(estMax, 4));

	}

	private void verificaUnidadeEstoquePicking(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
		String codVol = vo.asString("CODVOL");
		BigDecimal codEnd = vo.asBigDecimal("CODEND");

		NativeSql sqlVerificaUnidadeEstoquePicking = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			sqlVerificaUnidadeEstoquePicking.appendSql(" SELECT 1 FROM TGWEST WEST ");
			// Only rows with positive stock count, so an address holding zero stock in the old
			// unit may still change unit.
			sqlVerificaUnidadeEstoquePicking.appendSql("   WHERE WEST.CODEND = :CODEND AND WEST.ESTOQUE > 0 ");
			sqlVerificaUnidadeEstoquePicking.appendSql("   AND WEST.CODVOL = :CODVOL AND WEST.CODPROD = :CODPROD ");

			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODEND", codEnd);
			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODVOL", codVol);
			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODPROD", codProd);

			rs = sqlVerificaUnidadeEstoquePicking.executeQuery();

			// Any single matching row is enough to block the change.
			if (rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05729",
						new Exception("Não é permitido alterar a unidade do produto. O mesmo ainda possui estoque na unidade: " + codVol));
			}
		} finally {
			// Cleanup sits in finally, so the statement and result set are released even when the
			// error above is thrown.
			NativeSql.releaseResources(sqlVerificaUnidadeEstoquePicking);
			JdbcUtils.closeResultSet(rs);
		}
	}
}
