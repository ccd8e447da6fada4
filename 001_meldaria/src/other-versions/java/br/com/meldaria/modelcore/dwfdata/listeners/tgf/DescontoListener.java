/*
 * Validates and adjusts discount promotion rows around persistence. Before insert and update it
 * zeroes VLRDESC when CODPROD is 0 and runs the shared field checks; updates also refuse a DTFINAL
 * changed to a day before today. After insert it copies the DescontoPorQuantidade rows of the
 * promotion held in session property desconto.old.nupromocao onto the new NUPROMOCAO. Insert
 * handling is skipped entirely when the IGNORE session flag is true, while updates always run.
 * getProximoNumeroPromocao separately issues the next NUPROMOCAO.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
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
	 * Session flag key built from CategoriasRotaListener's class name rather than this class's.
	 * When true, both insert hooks do nothing.
	 */
	public static final String IGNORE = CategoriasRotaListener.class.getName() + ".ignore.clone";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO novoDescVo = (DynamicVO) event.getVo();
		if (!(Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)) {

			// A product code of 0 forces a zero discount value, so only PERCENTUAL remains to
			// satisfy the rule that the two are not both positive.
			if (novoDescVo.asLong("CODPROD") == 0) {
				novoDescVo.setProperty("VLRDESC", BigDecimal.ZERO);
			}

			validateFields(novoDescVo);
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		final DynamicVO novoDescVo = (DynamicVO) event.getVo();
		if (!(Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)) {

			// When this session property is null, no quantity-discount rows are copied and the new
			// promotion starts with none.
			final BigDecimal oldNuPromocao = JapeSession.getPropertyAsBigDecimal("desconto.old.nupromocao");
			final BigDecimal nuPromocao = (BigDecimal) novoDescVo.getProperty("NUPROMOCAO");
			if (oldNuPromocao != null) {
				final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				final Collection<DynamicVO> descontosQtdeVO = entityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?", oldNuPromocao));

				// Each found row is given the new promotion number and created as a new entity.
				// The loop removes none of the rows found under the old number.
				final Iterator<DynamicVO> ite = descontosQtdeVO.iterator();
				while (ite.hasNext()) {
					final DynamicVO itemVO = ite.next();
					itemVO.setProperty("NUPROMOCAO", nuPromocao);
					entityFacade.createEntity("DescontoPorQuantidade", (EntityVO) itemVO);
				}

			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();

		if (vo.asLong("CODPROD") == 0) {
			vo.setProperty("VLRDESC", BigDecimal.ZERO);
		}

		// Only a changed DTFINAL is compared with today. clearTime sets the current timestamp to
		// midnight, so a final date of today passes and yesterday is rejected.
		if (event.getModifingFields().isModifing("DTFINAL")) {
			final Timestamp dtFinal = vo.asTimestamp("DTFINAL");

			if (dtFinal != null && dtFinal.compareTo(TimeUtils.clearTime(new Timestamp(System.currentTimeMillis()))) < 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03702", new IllegalArgumentException("Não é possível finalizar a promoção no passado."));
			}
		}

		validateFields(vo);
	}

	/**
	 * Checks run in this order and stop at the first failure. The order is: date order, a start no
	 * more than 60 days back, not both VLRDESC and PERCENTUAL positive (nulls count as zero), then
	 * non-empty TIPGRUPO and TIPGRUPOPROD.
	 */
	private void validateFields(final DynamicVO vo) throws Exception {

		if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03703", new PersistenceException("Data Final deve ser maior ou igual a Data Inicial."));
		}

		final Calendar calSessentaDiasAtras = new GregorianCalendar();
		calSessentaDiasAtras.setTime(new Date());
		calSessentaDiasAtras.add(Calendar.DATE, -60);
		if (vo.asTimestamp("DTINICIAL").before(calSessentaDiasAtras.getTime())) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03704", new PersistenceException("A Data Inicial não pode ser anterior a 60 dias."));
		}

		// Example: VLRDESC 5 with PERCENTUAL 10 is rejected, while VLRDESC 5 with PERCENTUAL 0, or
		// both 0, passes.
		if (vo.asBigDecimalOrZero("VLRDESC").doubleValue() > 0 && vo.asBigDecimalOrZero("PERCENTUAL").doubleValue() > 0) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03705", new PersistenceException("Informe o Percentual ou Valor do Desconto."));
		}

		if (StringUtils.isEmpty(vo.asString("TIPGRUPO"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03706", new PersistenceException("Informe o Tipo Grupo"));
		}

		if (StringUtils.isEmpty(vo.asString("TIPGRUPOPROD"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03707", new PersistenceException("Informe o Tipo Grupo Produto"));
		}

	}

	/**
	 * Generates the next NUPROMOCAO for table TGFDES through TgfNumKeyGen with its transaction
	 * lock enabled. It uses the Desconto DAO and the caller's JDBC wrapper, with null as the
	 * event's third argument.
	 */
	public static BigDecimal getProximoNumeroPromocao(final JdbcWrapper jdbc) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final TgfNumKeyGen geradorDeNuPromocao = new TgfNumKeyGen("Desconto", "TGFDES", "NUPROMOCAO");
		geradorDeNuPromocao.setUseTxLock(true);

		final EntityDAO descontoDAO = dwfFacade.getDAOInstance("Desconto");

		return (BigDecimal) geradorDeNuPromocao.generateKey(new KeyGenerateEvent(descontoDAO, jdbc, null));
	}
}
