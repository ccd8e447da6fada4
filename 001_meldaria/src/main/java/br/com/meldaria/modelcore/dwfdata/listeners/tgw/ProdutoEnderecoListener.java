/*
 * Before a product-address record is inserted or updated, this listener recomputes its minimum and
 * maximum stock in the standard unit, replaces CODVOL with the value from UnidadeProdutoUtils, can
 * validate the address's weight and cube capacity, and adjusts its start and end dates through
 * WmsHelper. On update, a CODVOL change on a picking address is first checked against stock still
 * held in the old unit. After that check, update runs the same conversion and WmsHelper steps as
 * insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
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

public class ProdutoEnderecoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// This runs before setUnidade, so the VolumeAlternativo lookup uses CODVOL as received
		// rather than the value getUnidadeVolume returns.
		setEstoqueMinMaxUnidadeAlternativa(vo);
		setUnidade(vo, event.getJdbcWrapper());
		// A boolean parameter turns the capacity check on or off; when it is off, only the date
		// adjustment runs.
		if (MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")) {
			WmsHelper.validaCapacidadePesoCubagemEndereco((DynamicVO) event.getVo());
		}
		WmsHelper.ajustaDatasIniciFim(vo);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();

		setEstoqueMinMaxUnidadeAlternativa(vo);
		
		ModifingFields mf = event.getModifingFields();

		if (mf.isModifing("CODVOL")) {
			DynamicVO enderecoArmazenagem = vo.asDymamicVO("EnderecoArmazenagem");

			// Only picking addresses are checked, and the related EnderecoArmazenagem record
			// decides this.
			if ("S".equals(enderecoArmazenagem.asString("PICKING"))) {
				// The old record is passed in, so the stock lookup uses the unit being replaced,
				// not the new one.
				verificaUnidadeEstoquePicking(oldVo, event.getJdbcWrapper());
			}

			// deve atualizar a unidade somente após a verificação
			// feita em "verificaUnidadeEstoquePicking"
			setUnidade(vo, event.getJdbcWrapper());
		}
	

		// informa ao core que o objeto já foi reavaliado
		event.getModifingFields().setReavaliate(true);

		if (MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")) {
			WmsHelper.validaCapacidadePesoCubagemEndereco(vo);
		}
		WmsHelper.ajustaDatasIniciFim(vo);
	}

	private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
	}

	/**
	 * Looks up the alternative unit for CODPROD and CODVOL and converts ESTMIN and ESTMAX into
	 * ESTMINVOLPAD and ESTMAXVOLPAD. With no matching unit the factor stays one, and the values
	 * are copied after rounding.
	 */
	private void setEstoqueMinMaxUnidadeAlternativa(DynamicVO vo) throws Exception {
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
	    String uniAlt = vo.asString("CODVOL");

	    
	    FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "CODPROD=? AND CODVOL=?", new Object[] { codProd, uniAlt });

	    Collection<DynamicVO> unidadesVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	    
	   String divideMultiplica = null;
	   BigDecimal quantidade = BigDecimal.ONE;
	    
	    if (!unidadesVO.isEmpty()) {
		    // Only the first matching unit row is used.
		    DynamicVO unidadeVO = unidadesVO.iterator().next();
	    
			divideMultiplica = unidadeVO.asString("DIVIDEMULTIPLICA");
			quantidade = unidadeVO.asBigDecimalOrZero("QUANTIDADE");
		}
	    
		BigDecimal estMin = vo.asBigDecimalOrZero("ESTMIN");
		BigDecimal estMax = vo.asBigDecimalOrZero("ESTMAX");
	    	
        // Conversion is skipped when the factor's integer value is one. Example: QUANTIDADE 12
        // with DIVIDEMULTIPLICA D turns ESTMIN 24 into 2, and any other flag turns it into 288.
        if (quantidade.intValue() != 1) {
            // Division uses 64 significant digits with half-up rounding, so a non-terminating
            // quotient such as 10 / 3 does not throw. The result is then rounded with a scale
            // argument of 4.
            MathContext mCtx = new MathContext(64, RoundingMode.HALF_UP);

            if (divideMultiplica.equals("D")) {
                estMin = estMin.divide(quantidade, mCtx);
                estMax = estMax.divide(quantidade, mCtx);
            } else {
                estMin = estMin.multiply(quantidade);
                estMax = estMax.multiply(quantidade);
            }
        }

        vo.setProperty("ESTMINVOLPAD", BigDecimalUtil.getRounded(estMin, 4));
        vo.setProperty("ESTMAXVOLPAD", BigDecimalUtil.getRounded(estMax, 4));
        
	}
	
	/**
	 * Rejects the unit change when TGWEST still holds positive stock for this product and address
	 * in the old unit; any matching row raises CORE_E05729. The finally block releases the
	 * statement and result set whether or not it throws.
	 */
	private void verificaUnidadeEstoquePicking(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
		String codVol = vo.asString("CODVOL");
		BigDecimal codEnd = vo.asBigDecimal("CODEND");

		NativeSql sqlVerificaUnidadeEstoquePicking = new NativeSql(jdbc);
		ResultSet rs = null;

		try {
			sqlVerificaUnidadeEstoquePicking.appendSql(" SELECT 1 FROM TGWEST WEST ");
			sqlVerificaUnidadeEstoquePicking.appendSql("   WHERE WEST.CODEND = :CODEND AND WEST.ESTOQUE > 0 ");
			sqlVerificaUnidadeEstoquePicking.appendSql("   AND WEST.CODVOL = :CODVOL AND WEST.CODPROD = :CODPROD ");
			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODEND", codEnd);
			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODVOL", codVol);
			sqlVerificaUnidadeEstoquePicking.setNamedParameter("CODPROD", codProd);
			rs = sqlVerificaUnidadeEstoquePicking.executeQuery();
			if (rs.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05729", new Exception("Não é permitido alterar a unidade do produto. O mesmo ainda possui estoque na unidade: " + codVol));
			}

		} finally {
			NativeSql.releaseResources(sqlVerificaUnidadeEstoquePicking);
			JdbcUtils.closeResultSet(rs);
		}
	}


}
