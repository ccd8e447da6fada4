/*
 * Validates discount records on insert and update. On insert it can also copy quantity discounts
 * from an earlier promotion number to the new one. beforeInsert does nothing when the IGNORE
 * session flag is true. Otherwise it zeroes VLRDESC for product code 0 and runs validateFields. If
 * the session holds "desconto.old.nupromocao", it re-creates each DescontoPorQuantidade of that
 * number under the record's NUPROMOCAO. getProximoNumeroPromocao hands out new NUPROMOCAO values
 * from TGFDES under a transaction lock.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class DescontoListener extends PersistenceEventAdapter {

	private static final String TIPO_DESCONTO = "D";
	private static final String TIPO_PARCEIRO = "P";
	private static final String TODOS_LABEL = "***************";

	/**
	 * Session key built from CategoriasRotaListener's class name plus ".ignore.clone". When it
	 * holds Boolean.TRUE, insert skips validation and copying; update ignores it.
	 */
	public static final String IGNORE = CategoriasRotaListener.class.getName() + ".ignore.clone";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO novoDescVo = (DynamicVO) event.getVo();
		if (!((Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)).booleanValue()) {
			BigDecimal oldNuPromocao = JapeSession.getPropertyAsBigDecimal("desconto.old.nupromocao");
			// Records with product code 0 get VLRDESC forced to zero before validation. The
			// value-versus-percentage check can therefore never fail for them.
			if (novoDescVo.asLong("CODPROD") == 0L) {
				novoDescVo.setProperty("VLRDESC", BigDecimal.ZERO);
			}
			this.validateFields(novoDescVo);

			BigDecimal nuPromocao = (BigDecimal) novoDescVo.getProperty("NUPROMOCAO");

			if (oldNuPromocao != null) {

				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

				Collection descontosQtdeVO = entityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?", new Object[] { oldNuPromocao }));

				// Copia os descontos por quantidade da promoção antiga para o novo NUPROMOCAO

				Iterator ite = descontosQtdeVO.iterator();

				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();

					// Each row read from the old promotion is reused with only NUPROMOCAO changed,
					// so all its other fields carry over into the new entity.
					itemVO.setProperty("NUPROMOCAO", nuPromocao);

					entityFacade.createEntity("DescontoPorQuantidade", (EntityVO) itemVO);

				}
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asLong("CODPROD") == 0L) {
			vo.setProperty("VLRDESC", BigDecimal.ZERO);
		}
		this.validateFields(vo);
	}

	private void validateFields(DynamicVO vo) throws Exception {
		// Equal DTINICIAL and DTFINAL pass; only a start strictly after the end fails.
		if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL"))) {
			throw new PersistenceException("Data Final deve ser maior ou igual a Data Inicial.");
		}
		// The cutoff keeps the current time of day. Example: now is 10:00, and a start date 60
		// days ago at 09:00 is before the cutoff and is rejected.
		Calendar calSessentaDiasAtras = new GregorianCalendar();
		calSessentaDiasAtras.setTime(new Date());
		calSessentaDiasAtras.add(Calendar.DAY_OF_MONTH, -60);
		if (vo.asTimestamp("DTINICIAL").before(calSessentaDiasAtras.getTime())) {
			throw new PersistenceException("A Data Inicial não pode ser anterior a 60 dias.");
		}

		// VLRDESC and PERCENTUAL cannot both be positive. Null counts as zero, so leaving both
		// empty or zero passes.
		if ((vo.asBigDecimalOrZero("VLRDESC").doubleValue() > 0)
				&& (vo.asBigDecimalOrZero("PERCENTUAL").doubleValue() > 0)) {
			throw new PersistenceException("Informe o Percentual ou Valor do Desconto.");
		}

		if (StringUtils.isEmpty(vo.asString("TIPGRUPO"))) {

			throw new PersistenceException("Informe o Tipo Grupo");
		}
		if (StringUtils.isEmpty(vo.asString("TIPGRUPOPROD"))) {

			throw new PersistenceException("Informe o Tipo Grupo Produto");
		}
	}

	/**
	 * Builds a key-generate event from the Desconto DAO and the caller's JdbcWrapper with no VO.
	 * The transaction lock is set before generateKey runs.
	 */
	public static BigDecimal getProximoNumeroPromocao(JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		TgfNumKeyGen geradorDeNuPromocao = new TgfNumKeyGen("Desconto", "TGFDES", "NUPROMOCAO");
		geradorDeNuPromocao.setUseTxLock(true);
		EntityDAO descontoDAO = dwfFacade.getDAOInstance("Desconto");
		return (BigDecimal) geradorDeNuPromocao.generateKey(new KeyGenerateEvent(descontoDAO, jdbc, null));
	}

}
