/*
 * Copies vehicle event records (entity EventoVeiculoCadastro) from one vehicle to another for a
 * service request. The request's param element names the source vehicle, the target vehicle and a
 * copy mode. Mode "E" restricts the source to one month taken from a data child element, and any
 * other value copies every event. A source event is copied only when the target has no event with
 * the same CODEVENTO. The number created is written back as the contEventos attribute of the
 * response body. All work happens inside a JapeSession that is opened here and always closed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Only one service method is defined; the session plumbing comes from BaseSPBean.
 */
public class VeiculoSPBean extends BaseSPBean implements SessionBean {

	public void salvaEventosVeiculo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal codVeiculoPesquisa = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codVeiculoPesquisa");
			String copiar = XMLUtils.getRequiredAttributeAsString(param, "copiar");
			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codVeiculo");

			Collection eventos = null;
			Collection<DynamicVO> eventosVeiculo = null;
			int contEventos = 0;
			// Any copiar value other than "E", including lowercase "e", takes the unfiltered
			// branch.
			if (copiar.equals("E")) {
				Element data = param.getChild("data");
				BigDecimal mes = XMLUtils.getRequiredAttributeAsBigDecimal(data, "mes");
				BigDecimal ano = XMLUtils.getRequiredAttributeAsBigDecimal(data, "ano");

				GregorianCalendar c = new GregorianCalendar();
				// first day of the month, so a short target month does not roll over
				c.set(5, 1);
				// Calendar field 2 is MONTH and is zero-based, so a request with mes 3 stores
				// month index 2. Field 1 on the next line is YEAR.
				c.set(2, mes.intValue() - 1);
				c.set(1, ano.intValue());
				Timestamp date = new Timestamp(c.getTimeInMillis());

				// Both bounds are taken from the same built instant, and the finder below treats
				// them as an inclusive DTREF range.
				Timestamp dateIni = new Timestamp(TimeUtils.getMonthStart(date.getTime()));
				Timestamp dateFim = new Timestamp(TimeUtils.getMonthEnd(date.getTime()));

				eventosVeiculo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoVeiculoCadastro",
						"this.CODVEICULO = ? AND this.DTREF >= ? AND this.DTREF <= ?", new Object[] { codVeiculoPesquisa, dateIni, dateFim }));
			} else {
				eventosVeiculo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoVeiculoCadastro", "this.CODVEICULO = ?",
						new Object[] { codVeiculoPesquisa }));
			}

			// Each source event is checked against the target vehicle by CODEVENTO alone. An event
			// code the target already has is skipped even if its DTREF or VALOR differ. If source
			// and target are the same vehicle, every code is found and contEventos ends at 0.
			for (DynamicVO eventoVeiculoVO : eventosVeiculo) {
				eventos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EventoVeiculoCadastro", "this.CODVEICULO = ? AND this.CODEVENTO = ?",
						new Object[] { codVeiculo, eventoVeiculoVO.asBigDecimalOrZero("CODEVENTO") }));

				if (eventos.isEmpty()) {
					// The new record starts from the entity's default values. Only vehicle,
					// reference date, event code, value and formula are then taken from the
					// source.
					DynamicVO novoEventoVeiculoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoVeiculoCadastro");
					novoEventoVeiculoVO.setProperty("CODVEICULO", codVeiculo);
					novoEventoVeiculoVO.setProperty("DTREF", eventoVeiculoVO.asTimestamp("DTREF"));
					novoEventoVeiculoVO.setProperty("CODEVENTO", eventoVeiculoVO.asBigDecimalOrZero("CODEVENTO"));
					novoEventoVeiculoVO.setProperty("VALOR", eventoVeiculoVO.asBigDecimal("VALOR"));
					novoEventoVeiculoVO.setProperty("FORMULA", eventoVeiculoVO.asString("FORMULA"));
					dwfEntityFacade.createEntity("EventoVeiculoCadastro", (EntityVO) novoEventoVeiculoVO);
					contEventos++;
				}
			}
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "contEventos", contEventos);
		} catch (Exception e) {
			// Any failure, including a missing required attribute, is passed to the inherited
			// throwExceptionRollingBack. In that case no count is written.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
