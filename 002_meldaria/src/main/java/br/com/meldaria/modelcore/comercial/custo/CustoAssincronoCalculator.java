/*
 * Runs one cost calculation request inside its own JAPE session and JDBC wrapper, choosing the
 * PrecoCustoHelper method by the type code "E", "X", "P" or "Z". Extra inputs come from the
 * request's parameter string, parsed into a key/value map. Any exception from the calculation is
 * captured into the request's error flag and log instead of being thrown, and the same request
 * object is returned so the caller can persist the outcome.
 */
package br.com.meldaria.modelcore.comercial.custo;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustoAssincronoCalculator implements Callable<CustoAssincrono> {
	private CustoAssincrono custo;

	public CustoAssincronoCalculator(CustoAssincrono custo) {
		this.custo = custo;
	}

	@Override
	public CustoAssincrono call() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		long start = System.currentTimeMillis();
		Logger.getLogger(CustoAssincronoCalculator.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoCalculator] Iniciando o cálculo do custo assincrono da nota " + this.custo.getNuNota());

		try {
			// Abre sessão do JAPE
			hnd = JapeSession.open();

			// Obtém o JdbcWrapper da sessão do JAPE
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// An empty parameter string becomes null and parses to an empty map, so every
			// containsKey check below is simply false.
			Map<String, String> mparam = this.parseParams(StringUtils.getEmptyAsNull(this.custo.getParams()));

			PrecoCustoHelper precoCusto = new PrecoCustoHelper();

			// =====================================================
			// Cálculo por nota
			// =====================================================
			if ("E".equals(this.custo.getTipo())) {
				// Verifica se a nota de entrada ainda existe ou se a mesma foi cancelada ou excluída
				BigDecimal nunota = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUNOTA", "TGFCAB", "NUNOTA = ?", new Object[]{this.custo.getNuNota()}));

				// A zero here means the note is treated as no longer existing; nothing is
				// calculated and the error flag stays false, so the caller will delete the
				// request.
				if (BigDecimal.ZERO.compareTo(nunota) != 0) {
					// Recupera a data da entrada/saída anterior
					Timestamp dtEntSaiAnt = null;

					if (mparam.containsKey("dtEntSaiAnt")) {
						dtEntSaiAnt = new Timestamp(TimeUtils.toDate(mparam.get("dtEntSaiAnt")));
					}

					// Calcula o custo da nota de entrada ou saída
					precoCusto.calcularCustoEntradaNota(this.custo.getNuNota(), jdbc, dtEntSaiAnt);
				}
			// =====================================================
			// Cálculo por período
			// =====================================================
			} else if ("X".equals(this.custo.getTipo())) {
				PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();

				if (mparam.containsKey("codemp")) {
					dadosCusto.setCodEmp(new BigDecimal(mparam.get("codemp")));
				} else {
					// Without codemp the company is zero.
					dadosCusto.setCodEmp(BigDecimal.ZERO);
				}

				if (mparam.containsKey("filtro")) {
					dadosCusto.setFiltro(mparam.get("filtro"));
				}

				if (mparam.containsKey("dtini")) {
					dadosCusto.setDtIni(new Timestamp(TimeUtils.toDate(mparam.get("dtini"))));
				}

				if (mparam.containsKey("dtfim")) {
					dadosCusto.setDtFim(new Timestamp(TimeUtils.toDate(mparam.get("dtfim"))));
				}

				// Calcula o custo conforme as datas definidas
				precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
			// =====================================================
			// Cálculo de produção a partir da nota gravada
			// =====================================================
			} else if ("P".equals(this.custo.getTipo())) {
				DynamicVO cabVO = null;

				// Lookup failures are swallowed, so a missing note leaves cabVO null and the
				// calculation is skipped without marking an error.
				try {
					cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", this.custo.getNuNota());
				} catch (Exception e) {

				}

				if (cabVO != null) {
					precoCusto.calcularCustoProducao(cabVO, jdbc, this.custo.getDhInclusaoCCA(), this.custo.getTipo());
				}
			// =====================================================
			// Cálculo de produção a partir dos parâmetros informados
			// =====================================================
			} else if ("Z".equals(this.custo.getTipo())) {
				// Builds a header VO from the parameters instead of reading a stored note; only
				// the keys present are set.
				DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("CabecalhoNota");
				cabVO.setProperty("NUNOTA", this.custo.getNuNota());

				if (mparam.containsKey("codemp")) {
					cabVO.setProperty("CODEMP", new BigDecimal(mparam.get("codemp")));
				}

				if (mparam.containsKey("codtipoper")) {
					cabVO.setProperty("CODTIPOPER", new BigDecimal(mparam.get("codtipoper")));
				}

				if (mparam.containsKey("dhtipoper")) {
					// Only dhtipoper is parsed with an explicit date-time pattern; the other dates
					// use TimeUtils.toDate's single-argument form.
					cabVO.setProperty("DHTIPOPER", new Timestamp(TimeUtils.toDate(mparam.get("dhtipoper"), "dd/MM/yyyy HH:mm:ss")));
				}

				if (mparam.containsKey("dtneg")) {
					cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.toDate(mparam.get("dtneg"))));
				}

				if (mparam.containsKey("dtentsai")) {
					cabVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.toDate(mparam.get("dtentsai"))));
				}

				// Called on the partially filled VO before it is handed to calcularCustoProducao.
				EntityDAOLocator.getSingleton().findEntityDAOByName("mge-dwf:CabecalhoNota").populateDeattachedValueObject(cabVO, null, false, false, false, false);

				precoCusto.calcularCustoProducao(cabVO, jdbc, this.custo.getDhInclusaoCCA(), this.custo.getTipo());
			} else {
				// An unknown type is only logged; the error flag stays false, so the caller treats
				// the request as done and deletes it.
				Logger.getLogger(CustoAssincronoCalculator.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoCalculator] Tipo de cálculo de custo assíncrono inválido: " + this.custo.getTipo());
			}
		} catch (Exception e) {
			// Bad parameter values, such as a non-numeric codemp making new BigDecimal throw, also
			// end up here and are recorded as the request's error.
			this.registraLogErro(this.custo, e);
		} finally {
			// Runs after registraLogErro, so the flag already reflects a failure caught above.
			String comErro = this.custo.isError() ? " COM ERRO. " : ".";			
			// Exibe a mensagem passando o tempo em millisegundos que o método levou para ser processado
			Logger.getLogger(CustoAssincronoCalculator.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoCalculator] Finalizando o cálculo do custo assincrono da nota " + this.custo.getNuNota() + " em " + (System.currentTimeMillis() - start) + " ms" + comErro);
			
			// The JDBC wrapper is closed before the JAPE session it was taken from.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return this.custo;
	}

	/**
	 * Splits on ";" then "=", keeping only items with exactly two parts; keys are trimmed, values
	 * are not, and "&eq" in a value becomes "=". Example: "codemp=1;filtro=A&eqB;x" gives codemp
	 * to "1" and filtro to "A=B", while "x" is dropped, as is "a=b=c" (three parts) and "a="
	 * (split drops the trailing empty part, leaving one).
	 */
	private Map<String, String> parseParams(String params) {
		Map<String, String> m = new HashMap<>();

		if (StringUtils.getEmptyAsNull(params) != null) {
			String[] items = params.split(";");

			for (String item : items) {
				String[] vp = item.split("=");

				if ((vp != null) && (vp.length == 2)) {
					m.put(vp[0].trim(), vp[1].replace("&eq", "="));
				}
			}
		}

		return m;
	}

	/**
	 * The log is the exception message, or a fixed text when it is null, followed by one line per
	 * stack frame of this exception only; causes are not included.
	 */
	private void registraLogErro(CustoAssincrono custo, Throwable e) throws Exception {
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();

		String message = e.getMessage();

		stackBuf.append(message == null ? "Sem mensagem de erro." : message).append("\n");

		for (int i = 0; i < stackElement.length; i++) {
			stackBuf.append(stackElement[i].toString()).append("\n");
		}

		custo.setError(true);
		custo.setLog(stackBuf.toString());
	}
}
