package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class ProcessamentoRetornoHelper {

	private Map<String, String> mapDeCampos;
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
	private boolean possuiErro;
	private EntityFacade dwfEntityFacade;
	private Timestamp dataHoraAlteracao;

	/**
	 * Does nothing when NOSSONUMERO is empty or absent.
	 */
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				// The update happens only when the stored NOSSONUM is null or different, RECDESP
				// is not zero and the title is not provisional. The confirmation entry is logged
				// either way.
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
						"this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?) AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'",
						new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO") }));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
				}
				String msg = String.format("ENTRADA CONFIRMADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
						mapDeCampos.get("VALORTITULO"));
				new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg).save();
			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DO NOSSO N\u00daMERO: NUFIN=%d, NOSSONUM= %s, %s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
						e.getMessage());
				new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg).save();
				// On failure the error is flagged and the step returns, so no confirmation entry
				// is written.
				possuiErro = true;
				verificarDeadLock(e);
				return;
			}
		}
	}

	/**
	 * Returns null, after logging a conversion error, when DATACREDITO is not in ddMMyy form.
	 */
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception {
		Timestamp dataCredito = null;
		try {
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}
		return dataCredito;
	}

	/**
	 * Returns null, after logging a conversion error, when DATABAIXA is not in ddMMyy form.
	 */
	private Timestamp getDataBaixa(Ocorrencia ocorrencia) throws Exception {
		Timestamp dataBaixa = null;
		try {
			dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data da Baixa", "DataBaixa", ocorrencia);
		}
		return dataBaixa;
	}

	private Timestamp getDtLanc(String dtLanc) throws Exception {
		Timestamp dataLancamento = null;
		// A null input gives null. A value not in ddMMyy form aborts with an exception, and the
		// time of day is cleared.
		if (dtLanc != null) {
			try {
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch (Exception e) {
				throw new Exception("Erro ao formatar data de lan\u00e7amento");
			}
		}
		return dataLancamento;
	}

	private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception {
		BigDecimal nuBco = null;
		if (ocorrencia.getNuBcoTitAgrupados() != null) {
			nuBco = ocorrencia.getNuBcoTitAgrupados();
		} else {
			try {
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { ocorrencia.getNuFin() });
				nuBco = financeiroVO.asBigDecimal("NUBCO");
			} catch (FinderException e) {
				// título não encontrado: segue sem NUBCO
			}
		}
		try {
			// NUBCOs de títulos agrupados já conciliados nesta sessão
			ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList) JapeSession.getProperty("nubco.titulos.agrupados.conciliados",
					new ArrayList());
			// Grouped titles share one NUBCO, so the list kept in the session stops a later title
			// of the same group from reconciling it again. Without a NUBCO nothing is reconciled,
			// yet the success entry below is still logged with an empty NUBCO.
			if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
				Collection<?> movimentosBancarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentoBancario",
						"this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));
				if (!movimentosBancarios.isEmpty()) {
					PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity) movimentosBancarios.iterator()
							.next();
					DynamicVO movimentoBancarioVO = (DynamicVO) persistentLocalMovimentoBancario.getValueObject();
					movimentoBancarioVO.setProperty("CONCILIADO", "S");
					// A credit date that fails to parse is logged and stored as null.
					movimentoBancarioVO.setProperty("DHCONCILIACAO", getDataCredito(ocorrencia));
					persistentLocalMovimentoBancario.setValueObject((EntityVO) movimentoBancarioVO);
					// Only grouped NUBCOs are recorded, because a single title's movement no
					// longer matches the query once CONCILIADO becomes 'S'.
					if (ocorrencia.getNuBcoTitAgrupados() != null) {
						nuBcosAgrupadosConciliados.add(nuBco);
						JapeSession.putProperty("nubco.titulos.agrupados.conciliados", nuBcosAgrupadosConciliados);
					}
				}
			}
		} catch (Exception e) {
			String msg = String.format("ERRO NA CONCILIA\u00c7\u00c3O: NUFIN=%d, %s",
					ocorrencia.getNuFin().intValue(), e.getMessage());
			new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg).save();
			possuiErro = true;
			verificarDeadLock(e);
			return;
		}
		String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", nuBco == null ? "" : nuBco.toString());
		new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg).save();
	}

	/**
	 * File values are in cents and are rounded half up to two places, so "12345" becomes 123.45. A
	 * field that does not parse is logged and counted as zero.
	 */
	private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo,
			Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;
		try {
			Map<String, BigDecimal> mcartao = mapDeCamposCartao.get(ocorrencia.getNuFin());
			// A value already in the card map wins and is used as is, without the division by 100.
			if (mcartao != null && mcartao.containsKey(param)) {
				result = mcartao.get(param);
			} else {
				// valor no arquivo vem em centavos
				result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(mapDeCampos.get(param))
						.divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
			}
		} catch (NumberFormatException nfe) {
			gravaErroConversao(descricaoCampo, campo, ocorrencia);
			result = BigDecimal.ZERO;
		}
		return result;
	}

	/**
	 * A null occurrence or NUFIN skips the card map. Missing values become zero, and a parse
	 * failure gives zero without logging.
	 */
	private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;
		try {
			BigDecimal nufin = null;
			Map<String, BigDecimal> mcartao = null;
			if (ocorrencia != null) {
				nufin = ocorrencia.getNuFin();
			}
			if (nufin != null) {
				mcartao = mapDeCamposCartao.get(nufin);
				if (mcartao != null && mcartao.containsKey(campo)) {
					result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
				} else {
					result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
				}
			} else {
				result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
			}
		} catch (NumberFormatException nfe) {
			result = BigDecimal.ZERO;
		}
		return result;
	}

}
