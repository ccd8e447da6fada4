package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class WmsHelper implements IWmsHelper {

	/**
	 * Runs queEstoqueDifDatas.sql with the caller's filter and gives each row an adjustment type.
	 * Returns only the rows that need an adjustment, or an empty list when none qualify.
	 */
	private static List<DivergenciaEstoque> calcularDivergenciasDatas(JdbcWrapper jdbc, StringBuffer where,
			BigDecimal codEmp) throws MGEModelException {
		List<DivergenciaEstoque> estoqueList = new ArrayList<>();
		DivergenciaEstoque result;

		ResultSet rset = null;
		NativeSql queEstoqueDivergente = new NativeSql(jdbc);
		try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDifDatas.sql");
			// The where text is spliced into the SQL verbatim in place of ${where}, so it must be
			// a valid SQL fragment.
			StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
	        // Exclusions are loaded once, before the rows are read, and reused for every row.
	        Map<BigDecimal, BigDecimal> exclusoes = pegarExclusaoEndereco(jdbc, codEmp);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
            	result = new DivergenciaEstoque();
            	result.setDescProd(rset.getString("DESCRPROD"));
            	result.setNmParceiro(rset.getString("NOMEPARC"));
            	result.setDescEnd(rset.getString("DESCREND"));
            	result.setCodEmp(rset.getBigDecimal("CODEMP"));
				result.setCodProd(rset.getBigDecimal("CODPROD"));
				result.setControle(rset.getString("CONTROLE"));
				result.setCodEnd(rset.getBigDecimal("CODEND"));
				result.setCodVol(rset.getString("CODVOL"));
				result.setDtValidade(rset.getTimestamp("DTVAL"));
				result.setDtAjuste(rset.getTimestamp("DTVALIDADE"));
				result.setCodParc(rset.getBigDecimal("CODLOCAL"));
				result.setShelflife(rset.getBigDecimal("SHELFLIFE"));
				result.setShelflifemin(rset.getBigDecimal("SHELFLIFEMIN"));
				result.setEstoque(rset.getBigDecimal("ESTOQUE"));
				result.setEstoqueVolPad(rset.getBigDecimal("ESTOQUEVOLPAD"));

				// Movement quantities always start at zero. insertTGWHAJ stores QtdEntLogic,
				// rounded to two places, as QTDAJUST.
				result.setQtdEntLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdEntReal(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);

				// An address is excluded when the exclusions map holds a non-null, non-zero value
				// for its CODEND. Rows at excluded addresses are never added to the result.
				boolean isEnderecoExcessao = !BigDecimalUtil.isNullOrZero(exclusoes.get(rset.getBigDecimal("CODEND")));
				if (!isEnderecoExcessao) {
					// A zero QTDVAL means the create adjustment. The row is added only when no
					// open task exists for it.
					if (BigDecimalUtil.ZERO_VALUE.compareTo(rset.getBigDecimal("QTDVAL")) == 0) {
						if (!verificarSeExisteTarefaEmAberto(jdbc, result)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATACRIARWESTVAL.getSigla());
							estoqueList.add(result);
						}
					} else if (((BigDecimalUtil.isNullOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")) ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("ESTOQUEVOLPAD")).compareTo((BigDecimalUtil.isNullOrZero(rset.getBigDecimal("QTDESTOQWESTVAR")) ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("QTDESTOQWESTVAR"))) != 0)) {
						// Reached only when the standard-volume stock differs from
						// QTDESTOQWESTVAR, with null on either side read as zero. QTDVAL above 1
						// gives the delete adjustment, anything else gives the stock adjustment.
						// For example, QTDVAL 2 gives AJUSTEESTOQUEDELWESTVAL and QTDVAL 1 gives
						// AJUSTEESTOQUEWESTVAL.
						if (BigDecimalUtil.valueOf(1L).compareTo(rset.getBigDecimal("QTDVAL")) < 0) {
							result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEDELWESTVAL.getSigla());
						} else {
							result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEWESTVAL.getSigla());
						}
						estoqueList.add(result);
					} else {
						// The quantities agree here, so only the dates decide. The three null
						// checks come first so that compareTo further down only ever sees two
						// non-null timestamps.
						if ((result.getDtValidade() == null) && (result.getDtAjuste() == null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTDATES.getSigla());
							estoqueList.add(result);
						} else if ((result.getDtValidade() == null) && (result.getDtAjuste() != null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTWEST.getSigla());
							estoqueList.add(result);
						} else if ((result.getDtValidade() != null) && (result.getDtAjuste() == null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTWESTVAR.getSigla());
							estoqueList.add(result);
						} else if (result.getDtAjuste().compareTo(result.getDtValidade()) != 0) {
							// Compares only the day part of both dates
							Date stamp = new Date(result.getDtAjuste().getTime());
							Date stamp1 = new Date(result.getDtValidade().getTime());
							// The comment above only says the day is compared. Formatting to
							// dd/MM/yyyy and parsing back drops the time of day. So 10/05 08:00
							// and 10/05 17:30 compare equal and add no row, and only different
							// calendar days yield AJUSTEDATADIFERENTE.
							SimpleDateFormat milisegundos = new SimpleDateFormat("dd/MM/yyyy");
							String date1String = milisegundos.format(stamp);
							String date2String = milisegundos.format(stamp1);
							Date date1 = milisegundos.parse(date1String);
							Date date2 = milisegundos.parse(date2String);
							if (date1.compareTo(date2) != 0) {
								result.setTipAjuste(TipoAjuste.AJUSTEDATADIFERENTE.getSigla());
								estoqueList.add(result);
							}
						}
					}
				}
            }
        } catch (Exception ex) {
            // Any exception, including SQL and date parse errors, is rethrown as
            // MGEModelException. The finally block still closes the result set and releases the
            // query.
            MGEModelException.throwMe(ex);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

		return estoqueList;
	}

	/**
	 * Uses queEstoqueDifEntSaidaEst.sql. Every row outside an excluded address gets
	 * AJUSTEDATACRIARWESTVALEST with no further checks.
	 */
	private static List<DivergenciaEstoque> calcularDivergenciasDatas2(JdbcWrapper jdbc, StringBuffer where,
			BigDecimal codEmp) throws MGEModelException {
		List<DivergenciaEstoque> estoqueList = new ArrayList<>();
		DivergenciaEstoque result;

		ResultSet rset = null;
		NativeSql queEstoqueDivergente = new NativeSql(jdbc);
		try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDifEntSaidaEst.sql");
			StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
			Map<BigDecimal, BigDecimal> exclusoes = pegarExclusaoEndereco(jdbc, codEmp);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
            	result = new DivergenciaEstoque();
            	result.setDescProd(rset.getString("DESCRPROD"));
            	result.setNmParceiro(rset.getString("NOMEPARC"));
            	result.setDescEnd(rset.getString("DESCREND"));
            	result.setCodEmp(rset.getBigDecimal("CODEMP"));
				result.setCodProd(rset.getBigDecimal("CODPROD"));
				result.setControle(rset.getString("CONTROLE"));
				result.setCodEnd(rset.getBigDecimal("CODEND"));
				result.setCodVol(rset.getString("CODVOL"));
				result.setDtValidade(rset.getTimestamp("DTVAL"));
				result.setDtAjuste(rset.getTimestamp("DTVALIDADE"));
				result.setCodParc(rset.getBigDecimal("CODLOCAL"));
				result.setShelflife(rset.getBigDecimal("SHELFLIFE"));
				result.setShelflifemin(rset.getBigDecimal("SHELFLIFEMIN"));
				result.setEstoque(rset.getBigDecimal("ESTOQUE"));
				result.setEstoqueVolPad(rset.getBigDecimal("ESTOQUEVOLPAD"));

				result.setQtdEntLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdEntReal(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);

				boolean isEnderecoExcessao = !BigDecimalUtil.isNullOrZero(exclusoes.get(rset.getBigDecimal("CODEND")));
				if (!isEnderecoExcessao) {
					result.setTipAjuste(TipoAjuste.AJUSTEDATACRIARWESTVALEST.getSigla());
					estoqueList.add(result);
				}
            }
        } catch (Exception ex) {
            MGEModelException.throwMe(ex);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

		return estoqueList;
	}

	/**
	 * Writes one HistoricoAjustesWMS row. DTAJUSTE is the current time, CODUSU is the current
	 * authenticated user, and TIPAJUSTE holds the description looked up from the stored sigla.
	 * Exceptions propagate to the caller.
	 */
	private static void insertTGWHAJ(EntityFacade dwFacade, DivergenciaEstoque estoque,
                                     String tipAlter, String erro) throws Exception {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		DynamicVO estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("HistoricoAjustesWMS");
		estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
        estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
		estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
		estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
		estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
		estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
        estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
        estoqueValidadeWMSVO.setProperty("DTVAL", estoque.getDtValidade());
        estoqueValidadeWMSVO.setProperty("DTVALATU", estoque.getDtValatu());
        estoqueValidadeWMSVO.setProperty("DTAJUSTE", new Timestamp(System.currentTimeMillis()));
        estoqueValidadeWMSVO.setProperty("QTDAJUST", BigDecimalUtil.getRounded(estoque.getQtdEntLogic(), 2));
        estoqueValidadeWMSVO.setProperty("TIPAJUSTE", TipoAjuste.getInstance(estoque.getTipAjuste()).getDescricao());
        estoqueValidadeWMSVO.setProperty("CODUSU", authInfo.getUserID());
        estoqueValidadeWMSVO.setProperty("ERRO", erro);
        dwFacade.createEntity("HistoricoAjustesWMS", (EntityVO) estoqueValidadeWMSVO);
	}

	/**
	 * Creates one EstoqueValidadeWMS row. Failures are caught and returned as the message rather
	 * than thrown, so null means success.
	 */
	private static String insertTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque estoque) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO = null;
        try {
            BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
			vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getEstoque());

            // A null converted volume is stored as zero.
            if(vlrConv == null) {
                vlrConv = BigDecimalUtil.ZERO_VALUE;
            }
            estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("EstoqueValidadeWMS");
            estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
            estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
            estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
            estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
            estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
            estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
            estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
            estoqueValidadeWMSVO.setProperty("DTVAL", WmsHelper.convertDataTimeStamp(estoque.getDtValidade()));
            estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
            dwFacade.createEntity("EstoqueValidadeWMS", (EntityVO) estoqueValidadeWMSVO);
        } catch (Exception ex) {
            erro = ex.getMessage();
            ex.printStackTrace();
		}

        return erro;
	}

	/**
	 * Finds rows by the key taken from chave and overwrites them with the values of estoque.
	 * Returns the error message, or null on success.
	 */
	private static String updateTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO;
        Collection<PersistentLocalEntity> itensSemResultado = null;
        try {
            itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS",
                    " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc(), chave.getDtValidade()}));

            for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                estoqueValidadeWMSVO = (DynamicVO) persistentLocalEntity.getValueObject();
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
				vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getEstoque());

                if(vlrConv == null) {
                    vlrConv = BigDecimalUtil.ZERO_VALUE;
                }

                estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
				estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
                estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
                estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
                estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
                estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
				estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
				estoqueValidadeWMSVO.setProperty("DTVAL", WmsHelper.convertDataTimeStamp(estoque.getDtValidade()));
				// A non-null, non-zero EstoqueVolPad wins; otherwise the converted volume is used.
				// For example, an EstoqueVolPad of 0 falls back to the conversion result.
				estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(BigDecimalUtil.isNullOrZero(estoque.getEstoqueVolPad()) ? vlrConv : estoque.getEstoqueVolPad(), 2));
				// Each matching entity is updated in place, one at a time.
				persistentLocalEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);
            }
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
		}
        return erro;
	}

	/**
	 * Removes every EstoqueValidadeWMS row matching chave's key in one call. Returns the error
	 * message, or null on success.
	 */
	private static String deleteTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque chave) {
        String erro = null;
		try {
            dwFacade.removeByCriteria(new FinderWrapper("EstoqueValidadeWMS",
                    " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc(), chave.getDtValidade()}));
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }
        return erro;
    }

	/**
	 * Removes the matching rows one entity at a time. A failure on one entity does not stop the
	 * loop, and each catch overwrites erro, so only the last message is returned.
	 */
	private static String removerVar(EntityFacade dwFacade, DivergenciaEstoque estoque) {

		String erro = null;
		DynamicVO itemVO;
		Collection<PersistentLocalEntity> itensNotaFaturada = null;
		try {
			itensNotaFaturada = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS",
					"this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ? ", new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(), estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()}));
		} catch (Exception e) {
            erro = e.getMessage();
		}
        for(PersistentLocalEntity itemEntity : itensNotaFaturada) {
            itemVO = null;
            try {
                itemVO = (DynamicVO) itemEntity.getValueObject();
            } catch (PersistenceException e) {
                erro = e.getMessage();
            }
            try {
                itemEntity.setValueObject((EntityVO) itemVO);
				try {
					itemEntity.remove();
				} catch (EJBException e) {
					erro = e.getMessage();
				} catch (RemoveException e) {
					erro = e.getMessage();
				}
            } catch (PersistenceException e) {
                erro = e.getMessage();
            }
        }
		return erro;
    }
}
