/*
 * Validates the e-mail settings of an operation type before they are saved. Insert puts a single
 * space into an empty EMAIL. Both hooks then load the referenced TipoOperacao and check that the
 * scheduling-only options are set only when that operation type uses scheduling.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class EmailTopListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		if (StringUtils.getEmptyAsNull(newVo.asString("EMAIL")) == null) {
			// Only insert fills this default; update leaves EMAIL as given.
			newVo.setProperty("EMAIL", " ");
		}
		validarEmail(newVo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		validarEmail(newVo);
	}

	private void validarEmail(DynamicVO vo) throws Exception {

		// The session property is set before the finder runs, so the TipoOperacao lookup sees it.
		JapeSessionContext.putProperty("finder.tela.TiposOperacao", "true");
		Collection<DynamicVO> tipoOperacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
						new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", vo.asBigDecimal("CODTIPOPER")));
		// Takes the first match. An empty result makes next() throw NoSuchElementException.
		DynamicVO top = tipoOperacao.iterator().next();

		// Scheduling counts when PENDENTE is "S" with a nonzero destination type, when ATUALEST is
		// "R", or when TIPMOV occurs in "V-C-Q". For example, "C" is found at index 2.
		Boolean utilizaAgendamentoTop = ("S".equals(top.asString("PENDENTE")) && (top.asBigDecimalOrZero("CODTIPOPERDESTINO").compareTo(BigDecimal.ZERO) != 0))
										 || "R".equals(top.asString("ATUALEST")) || "V-C-Q".indexOf(top.asString("TIPMOV")) >= 0;

		// The checks run in order and the first failing one throws. E-mail type "F" requires a
		// non-empty EMAIL, and MODELO is always required.
		if ("F".equals(vo.asString("TIPO")) && StringUtils.getEmptyAsNull(vo.asString("EMAIL")) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03434", new Exception("Informe o campo E-mail."));
		}
		if (vo.asBigDecimal("MODELO") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03435", new Exception("Informe o campo modelo."));
		}

		if ("S".equals(vo.asString("FATURAR")) && !utilizaAgendamentoTop) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03436",
					new Exception("O campo 'Faturar' não pode ser preenchido sem Agendamento."));
		}
		if ("S".equals(vo.asString("LIBERAR")) && !utilizaAgendamentoTop) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03437",
					new Exception("O campo 'Liberar' não pode ser preenchido sem Agendamento."));
		}
		if (vo.asInt("DIASAVISO") != 0 && !utilizaAgendamentoTop) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03438",
					new Exception("Campo 'Dias Aviso' da aba Email não pode ser preenchido sem Agendamento."));
		}
	}
}
