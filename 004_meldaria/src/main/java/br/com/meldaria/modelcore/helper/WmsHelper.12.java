package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class WmsHelper implements IWmsHelper {

	private static EntityFacade dwfEntityFacade;

	private boolean paramUsaMovimentacaoVertical;
	private BigDecimal paramCodEndGarantia;

	/**
	 * Origin fields are filled only when the origin has an exit connection, and destination fields
	 * only when it has an entry connection. All addresses are zero when unset, never null.
	 */
	private static class DadosMovimentacaoVertical {
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;
		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;
		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;
	}

	@Override
	public EnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp)
			throws Exception {

		// Addresses not set on the company come back as zero.
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"EmpresaFinanceiro", codEmp);

		return new EnderecosEspeciais(empVO.asBigDecimalOrZero("CODENDPERDA"),
				empVO.asBigDecimalOrZero("CODENDSOBRA"),
				empVO.asBigDecimalOrZero("CODENDDIVERG"),
				empVO.asBigDecimalOrZero("CODENDAVARIA"),
				empVO.asBigDecimalOrZero("CODENDARMINDEF"),
				empVO.asBigDecimalOrZero("WMSCODENDGAR"));

	}

	/**
	 * A null local or company means no filter on that column.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle) throws Exception{
		return getEstoqueDocasEntradaPorProduto(codProd, controle, null);
	}
	
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal) throws Exception{
		return getEstoqueDocasEntradaPorProduto(codProd, controle, codLocal, null);
	}

	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception{

		JdbcWrapper jdbc = null;
		BigDecimal estDoca = BigDecimal.ZERO;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql queEstDocas = new NativeSql(jdbc);
			queEstDocas.appendSql(" SELECT SUM(${user.prefix}F_WMS_GETESTOQUEDOCA_PARC(EST.CODPROD, EST.CONTROLE, EST.CODEMP, EST.CODPARC, EST.CODLOCAL)) FROM TGFEST EST ");
			queEstDocas.appendSql(" WHERE EST.CODPROD = :CODPROD ");
			queEstDocas.appendSql(" AND EST.CONTROLE = :CONTROLE ");
			queEstDocas.appendSql(" AND EST.TIPO = 'P' ");
			
			if(codEmp != null){
				queEstDocas.appendSql(" AND EST.CODEMP = :CODEMP ");
				queEstDocas.setNamedParameter("CODEMP", codEmp);
			}
			
			// The CODLOCAL filter is added here but bound further down; both null checks must stay
			// in step, or the query runs with an unbound parameter.
			if(codLocal != null)
				queEstDocas.appendSql(" AND EST.CODLOCAL = :CODLOCAL ");
			
			// Dialect 1 needs the function qualified with the connection's user name plus "."; any
			// other dialect drops the placeholder. This rewrites the SQL buffer, so it must run
			// before executeQuery.
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${user.prefix}",
						jdbc.getConnection().getMetaData().getUserName() + ".", queEstDocas.getSqlBuf(),
						true);
			} else {
				StringUtils.replaceString("${user.prefix}", "",
						queEstDocas.getSqlBuf(), true);
			}

			ResultSet rset = null;

			try {
				queEstDocas.setNamedParameter("CODPROD", codProd);
				// The lot is trimmed before binding so it matches the stored CONTROLE.
				queEstDocas.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				
				if(codLocal != null)
					queEstDocas.setNamedParameter("CODLOCAL", codLocal);

				rset = queEstDocas.executeQuery();

				// SUM over no matching rows still returns one row, holding NULL, which becomes
				// zero here.
				if(rset.next()){
					estDoca = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return estDoca;
	}

	private boolean utilizaMovVertical(BigDecimal codEmp) throws Exception {
		// codEmp must not be null. Zero means no company, so the global parameter decides.
		if (codEmp.intValue() == 0) {
			return paramUsaMovimentacaoVertical;
		} else {

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

			// An empty flag counts as unset and falls back to the global parameter; any value
			// other than "S" means false.
			String usaMovVertical = StringUtils.getEmptyAsNull(empresaVO
					.asString("USAMOVVERTWMS"));

			if (usaMovVertical != null) {
				return usaMovVertical.equals("S");
			} else {
				return paramUsaMovimentacaoVertical;
			}
		}
	}

	public static BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade dwfEntityFacade)
			throws Exception {
		if (codEmp == null || codEmp.intValue() == 0) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("wms.endereco.garantia"));
		} else {


			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					codEmp);

			// A stored zero is returned as is; only null falls back to the system parameter.
			BigDecimal wmsCodEndGar = empresaVO.asBigDecimal("WMSCODENDGAR");

			if (wmsCodEndGar != null) {
				return wmsCodEndGar;
			} else {

				return BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter
								.getParameter("wms.endereco.garantia"));

			}
		}
	}

	private BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp)
			throws Exception {
		if (codEmp == null || codEmp.intValue() == 0) {
			return paramCodEndGarantia;
		} else {

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					codEmp);

			BigDecimal wmsCodEndGar = empresaVO.asBigDecimal("WMSCODENDGAR");

			// Unlike the static overload, a stored zero or negative address counts as unset and
			// falls back to paramCodEndGarantia.
			if (wmsCodEndGar != null && wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			} else {
				return paramCodEndGarantia;
			}
		}
	}
	
	@Override
	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		
		return validaDisponibilidadeEnderecosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, codEmp, null, jdbc);
	}
	
	@Override
	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp, String controle, JdbcWrapper jdbc) throws Exception {

		boolean utilizaMovVertical = utilizaMovVertical(codEmp);

		// With vertical movement off, every origin and destination pair is accepted.
		if (!utilizaMovVertical) {
			return true;
		}

		DynamicVO endOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndOrigem);

		validaConfiguracaoMovimentacaoVertical(endOrigemVO, jdbc);

		DynamicVO endDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndDestino);

		validaConfiguracaoMovimentacaoVertical(endDestinoVO, jdbc);

		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, controle);

		// Origin is checked only when it has an exit connection; a zero result from
		// getCodEndMovVertical rejects the move.
		if (mv.codEndPrefOrig.intValue() != 0) {
			BigDecimal codEndMovVertOrig = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);

			if (codEndMovVertOrig.intValue() == 0) {
				return false;
			}

		}

		if (mv.codEndPrefDest.intValue() != 0) {
			BigDecimal codEndMovVertDest = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);

			if (codEndMovVertDest.intValue() == 0) {
				return false;
			}
		}

		return true;
	}

	private boolean estaInativo(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception{
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",new Object[]{codEnd});

		if(!endVO.asBoolean("ATIVO")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only addresses flagged with an entry or exit connection are checked. Docks are exempt; any
	 * other flagged address needs both a preferred and a secondary connection address, or error
	 * CORE_E05096 is raised.
	 */
	private void validaConfiguracaoMovimentacaoVertical(DynamicVO endVO, JdbcWrapper jdbc) throws Exception {
		if (endVO.asBoolean("CONEXAOENTRADA") || endVO.asBoolean("CONEXAOSAIDA")) {

			ResultSet rset = null;
			NativeSql queTGWDCA = null;
			boolean ehDoca;

			// Addresses registered as docks need no connection addresses
			try {
				queTGWDCA = new NativeSql(jdbc);
				queTGWDCA.appendSql(" SELECT 1 FROM TGWDCA WHERE CODEND = :CODEND ");
				queTGWDCA.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));

				rset = queTGWDCA.executeQuery();
				ehDoca = rset.next();
			} finally {
				NativeSql.releaseResources(queTGWDCA);
				JdbcUtils.closeResultSet(rset);
			}

			if (ehDoca) {
				return;
			}

			BigDecimal codEndPref = endVO.asBigDecimalOrZero("CODENDPREF");
			BigDecimal codEndSec = endVO.asBigDecimalOrZero("CODENDSEC");

			if (codEndPref.intValue() == 0 || codEndSec.intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05096",
						new Exception("O endere\u00e7o '" + endVO.asInt("CODEND") + " - " + endVO.asString("DESCREND")
								+ "' est\u00e1 configurado para ter conex\u00e3o mas n\u00e3o tem o endere\u00e7o de conex\u00e3o principal e/ou secund\u00e1rio informados."));
			}
		}
	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd) throws Exception {

		return buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, null);

	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, String controleAdicionalEstoque) throws Exception {

		DadosMovimentacaoVertical mv = new DadosMovimentacaoVertical();

		// The statement is cached and shared, so each call must set every parameter it relies on
		// before executing.
		NativeSql queBuscaEndereco = CacheCenter.getInstance()
				.getSQLFromCache("queBuscaEndereco.sql");

		if (queBuscaEndereco == null) {
			queBuscaEndereco = new NativeSql(CacheCenter.getJdbc());
			queBuscaEndereco.loadSql(WmsHelper.class, "queBuscaEndereco.sql");
			queBuscaEndereco.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queBuscaEndereco.sql",
					queBuscaEndereco);
		}

		BigDecimal codEndPrefOrig = BigDecimal.ZERO;
		BigDecimal codEndSecOrig = BigDecimal.ZERO;

		queBuscaEndereco.setNamedParameter("CODEND", codEndOrigem);
		queBuscaEndereco.setNamedParameter("CODPROD", codProd);

		// CONTROLE is bound only when a lot is given; removing the comment turns on the lot filter
		// in the loaded SQL.
		if (controleAdicionalEstoque != null) {
			queBuscaEndereco.removeSQLComment("controleAdicionalEstoque");
			queBuscaEndereco.setNamedParameter("CONTROLE",
					controleAdicionalEstoque);
		}

		ResultSet rset = queBuscaEndereco.executeQuery();

		// The origin reads only its exit connection. With no row, or no exit flag, its addresses
		// stay zero.
		if (rset.next()) {
			mv.conexaoSaidaOrigem = "S".equals(rset.getString("CONEXAOSAIDA"));

			if (mv.conexaoSaidaOrigem) {
				codEndPrefOrig = rset.getBigDecimal("CODENDPREF");
				codEndSecOrig = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefOrig = BigDecimal.ZERO;
				codEndSecOrig = BigDecimal.ZERO;
			}
		}

		rset.close();

		// CODPROD and CONTROLE stay bound from the origin query; only the address changes.
		queBuscaEndereco.setNamedParameter("CODEND", codEndDestino);

		BigDecimal codEndPrefDest;
		BigDecimal codEndSecDest;

		rset = queBuscaEndereco.executeQuery();

		codEndPrefDest = BigDecimal.ZERO;
		codEndSecDest = BigDecimal.ZERO;

		if (rset.next()) {
			// The destination reads only its entry connection.
			mv.conexaoEntradaDestino = "S".equals(rset
					.getString("CONEXAOENTRADA"));
			if (mv.conexaoEntradaDestino) {
				codEndPrefDest = rset.getBigDecimal("CODENDPREF");
				codEndSecDest = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefDest = BigDecimal.ZERO;
				codEndSecDest = BigDecimal.ZERO;
			}
		}

		rset.close();

		
		// Null columns become zero so callers can use intValue() without null checks.
		mv.codEndPrefOrig = BigDecimalUtil.getValueOrZero(codEndPrefOrig);
		mv.codEndPrefDest = BigDecimalUtil.getValueOrZero(codEndPrefDest);
		mv.codEndSecOrig = BigDecimalUtil.getValueOrZero(codEndSecOrig);
		mv.codEndSecDest = BigDecimalUtil.getValueOrZero(codEndSecDest);

		return mv;
	}
	
	@Override
	public DynamicVO buscaEnderecoMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp) throws Exception {

		DynamicVO enderecoVO = null;

		if (utilizaMovVertical(codEmp)) {

			DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);

			// Returns null when vertical movement is off or the destination has no entry
			// connection.
			if (mv.conexaoEntradaDestino) {
				boolean existeEstoque;

				BigDecimal codEndMovVertical = null;

				ResultSet rset = null;
				existeEstoque = false;

				try {
					NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
					// Counts pending entries plus stock of other products at the preferred
					// address; any positive total marks it as occupied.
					queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
					queEstoqueEndereco.appendSql(" FROM TGWEST ");
					queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND AND CODPROD <> :CODPROD");
					queEstoqueEndereco.setNamedParameter("CODEND", mv.codEndPrefDest);
					queEstoqueEndereco.setNamedParameter("CODPROD", codProd);

					rset = queEstoqueEndereco.executeQuery();
					if(rset.next()){
						if(rset.getDouble("ESTATUAL") > 0D)
							existeEstoque = true;
					}
				}
				finally{
					JdbcUtils.closeResultSet(rset);
				}
				// The preferred address is used only when no other product occupies it and it is
				// active. Otherwise the secondary search runs, but only if a secondary address is
				// set.
				if (!existeEstoque && !estaInativo(mv.codEndPrefDest,dwfEntityFacade)) {
					codEndMovVertical = mv.codEndPrefDest;
				}else {
					if(mv.codEndSecDest.intValue() != 0) {
						codEndMovVertical =	buscaEndMovVertSec(mv.codEndSecDest);
					}
				}

				// With no candidate found, the lookup below runs with key zero.
				codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);

				enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndMovVertical);
			}
		}
		return enderecoVO;
	}

	@Override
	public void insereDepPickingPicking(DynamicVO ittOriginalVO)
			throws Exception {
		BigDecimal nuTarefa = ittOriginalVO.asBigDecimal("NUTAREFA");
		Collection<PersistentLocalEntity> tdpVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper(
						"TarefaDependente",
						"this.NUTAREFA = ? ", new Object[] { nuTarefa}));
		if (tdpVO != null && !tdpVO.isEmpty()) {

			// Only the first dependency found for the task is used. Both ends of the new
			// dependency share the same task number.
			DynamicVO depVO = ((DynamicVO) tdpVO.iterator().next());

			BigDecimal sequencia = depVO
					.asBigDecimal("SEQUENCIADEP");

			BigDecimal sequenciaDep = ittOriginalVO
					.asBigDecimal("SEQUENCIA");

			BigDecimal qtdDestino = ittOriginalVO
					.asBigDecimal("QTDDEST");

			insereDependencia(nuTarefa, sequenciaDep, nuTarefa, sequencia,
					qtdDestino, dwfEntityFacade);
		}
	}
}
