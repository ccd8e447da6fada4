package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
	private boolean possuiErro;
	private EntityFacade dwfEntityFacade;
	private Timestamp dataHoraAlteracao;
	

// Registrar nosso número
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		// An empty or missing NOSSONUMERO skips registration entirely.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				// A title that already carries this nosso número, or has RECDESP 0, or is a
				// provision, is left unchanged.
				Collection<?> financeiros = 
				    dwfEntityFacade.findByDynamicFinder(new FinderWrapper
				        ("Financeiro", "this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?) AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'", 
				            new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO") }));

				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) financeiros.iterator().next();

					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
				}

				// The confirmation is logged even when no title was updated.
				String msg = String.format("ENTRADA CONFIRMADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s", 
						ocorrencia.getNuFin().intValue(),
						mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));

				logEntryList.add(new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg));

			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DO NOSSO NÚMERO: NUFIN=%d, NOSSONUM= %s, %s", 
						ocorrencia.getNuFin().intValue(),
						mapDeCampos.get("NOSSONUMERO"), e.getMessage());

				logEntryList.add(new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg));

				possuiErro = true;
				verificarDeadLock(e);
				return;
			}
		}
	}

// Data do credito
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception {
		Timestamp dataCredito = null;

		try {
			// On a parse failure, null is returned after the conversion error is recorded.
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}

		return dataCredito;
	}

// Data baixa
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

		if (dtLanc != null) {

			try {
				// Time of day is cleared. A null input returns null, but a bad format throws,
				// unlike the other date getters.
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04111", new Exception("Erro ao formatar data de lançamento"));
			}
		}

		return dataLancamento;
	}

// Efetuar conciliação
	private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception {
		BigDecimal nuBco = null;
		if (ocorrencia.getNuBcoTitAgrupados() != null) {
			nuBco = ocorrencia.getNuBcoTitAgrupados();
		} else {
			try {
				// If the title is not found, nuBco stays null and no movement is conciliated. The
				// success entry below is still logged, with an empty NUBCO.
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});
                nuBco = financeiroVO.asBigDecimal("NUBCO");
			} catch (FinderException ignore) {}
		}

		try {
			// Titles grouped under one bank movement share a NUBCO, so the session list keeps that
			// movement from being conciliated again for each title of the group.
			ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList<BigDecimal>) JapeSession.getProperty("nubco.titulos.agrupados.conciliados", new ArrayList<BigDecimal>());
			if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
				Collection<?> movimentosBancarios = 
				    dwfEntityFacade.findByDynamicFinder(new FinderWrapper
				        ("MovimentoBancario", "this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));

				if (! movimentosBancarios.isEmpty()) {
					// Only the first unconciliated movement found for this NUBCO is updated.
					PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity) movimentosBancarios.iterator().next();
					DynamicVO movimentoBancarioVO = (DynamicVO) persistentLocalMovimentoBancario.getValueObject();
					movimentoBancarioVO.setProperty("CONCILIADO", "S");
					// This is null when DATACREDITO does not parse, since the getter records the
					// error instead of throwing.
					movimentoBancarioVO.setProperty("DHCONCILIACAO", getDataCredito(ocorrencia));
					persistentLocalMovimentoBancario.setValueObject((EntityVO) movimentoBancarioVO);
					if (ocorrencia.getNuBcoTitAgrupados() != null) {
						// Only grouped NUBCOs are remembered; a title's own NUBCO is checked each
						// time through the CONCILIADO = 'N' filter.
						nuBcosAgrupadosConciliados.add(nuBco);
						JapeSession.putProperty("nubco.titulos.agrupados.conciliados", nuBcosAgrupadosConciliados);
					}
				}
			}
		} catch (Exception e) {
			String msg = String.format("ERRO NA CONCILIAÇÃO: NUFIN=%d, %s", ocorrencia.getNuFin().intValue(), e.getMessage());
			logEntryList.add(new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg));

			possuiErro = true;
			verificarDeadLock(e);
			return;
		}

		String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", nuBco == null ? "" : nuBco.toString());
		logEntryList.add(new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg));
	}

// Retornar valor com base nos parâmetros passados
	private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;

		try {
			Map<String, BigDecimal> mcartao = mapDeCamposCartao.get(ocorrencia.getNuFin());
			if(mcartao!=null && mcartao.containsKey(param)){
				result = mcartao.get(param);
			}else {
				// The file value is divided by 100 and rounded to 2 places, e.g. "12345" gives
				// 123.45. Card values are returned as stored, without this scaling.
				result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(mapDeCampos.get(param)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
			}
		} catch (NumberFormatException nfe) {
			gravaErroConversao(descricaoCampo, campo, ocorrencia);
			// Only a parse failure falls back to zero, and only after the conversion error is
			// recorded.
			result = BigDecimal.ZERO;
		}

		return result;
	}

// Valores do cartão do título têm prioridade sobre os campos do arquivo
	private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;
		try {
			BigDecimal nufin = null;
			Map<String, BigDecimal> mcartao = null;
			if(ocorrencia!=null) {
				nufin = ocorrencia.getNuFin();
			}
			if(nufin!=null) {
				mcartao = mapDeCamposCartao.get(nufin);
				if(mcartao!=null && mcartao.containsKey(campo)) {
					// A null card value becomes zero.
					result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
				} else {
					result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
				}
			} else {
				result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
			}
		}catch (NumberFormatException nfe) {
			// A parse failure gives zero here without recording any conversion error.
			result = BigDecimal.ZERO;
		}
		return result;
	}
}
