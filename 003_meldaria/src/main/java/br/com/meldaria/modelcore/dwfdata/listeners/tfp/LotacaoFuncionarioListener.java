/*
 * Before a department or position allocation of an employee is saved, it syncs the employee record
 * and stamps audit fields. On insert only, it first closes the employee's open allocation in the
 * same structure. It then copies the allocated node's key into CODCARGO or CODDEP, checks the exit
 * date is not before the entry date, and sets CODUSU and DHALTER. Each event opens its own JDBC
 * session and closes it in finally.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class LotacaoFuncionarioListener extends PersistenceEventAdapter {

	/**
	 * Compared against TGFCES.TIPVISUAL to pick which employee field receives the node key.
	 */
	private static final String ESTRUTURA_DEPARTAMENTO = "DT";

	private static final String ESTRUTURA_CARGO = "CG";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			DynamicVO vo = (DynamicVO)event.getVo();
			
			// This runs before the date check, so the previous allocation and the employee are
			// already changed when validarDataSaida throws.
			validarPeriodo(vo, entityFacade, jdbcWrapper);
			atualizarFuncionario(vo, entityFacade, jdbcWrapper);
			this.validarDataSaida(vo, jdbcWrapper);
			this.setDefaultPropert(vo);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO vo = (DynamicVO)event.getVo();
			atualizarFuncionario(vo, entityFacade, jdbcWrapper);
			this.validarDataSaida(vo, jdbcWrapper);
			this.setDefaultPropert(vo);

			// Marks the event's modified fields for reevaluation after CODUSU and DHALTER were set
			// on the VO; insert has no such call.
			event.getModifingFields().setReavaliate(true);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private void validarDataSaida(final DynamicVO vo, final JdbcWrapper jdbcWrapper) throws Exception {
		final Timestamp dtEntrada = (Timestamp) vo.getProperty("DTENTRADA");
		final Timestamp dtSaida = (Timestamp) vo.getProperty("DTSAIDA");
		
		// after() is strict, so equal dates pass. Entry on the 10th with exit on the 9th throws.
		if (dtEntrada != null && dtSaida != null && dtEntrada.after(dtSaida)) {
			throw new IllegalStateException("Impossível desvincular funcionário, pois a sua data de saída está menor que a data de entrada!");
		}
		
	}

	private void setDefaultPropert(DynamicVO vo) {
		// A session without "usuario_logado" makes insert and update fail here.
		BigDecimal codUsuLog = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");

		if (codUsuLog == null)
			throw new IllegalArgumentException("Usuário logado não definido!");

		vo.setProperty("CODUSU", codUsuLog);
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

	private void atualizarFuncionario(DynamicVO vo, EntityFacade entityFacade, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT");
		sql.append(" \tNES.CHAVEREGISTRO,");
		sql.append(" \tCES.TIPVISUAL");
		sql.append(" FROM TGFNES NES");
		sql.append(" \tINNER JOIN TGFCES CES ON (NES.NUEST = CES.NUEST)");
		sql.append(" WHERE");
		// Only the first row is read. A NUNO with no node row leaves the employee untouched.
		sql.append(" \tNES.NUNO = ?");

		nativeSql.addParameter(vo.getProperty("NUNO"));

		ResultSet rs = nativeSql.executeQuery(sql.toString());

		if (rs.next()) {
			BigDecimal chaveRegistro = rs.getBigDecimal(1);
			String tipoVisualizacao = rs.getString(2);

			PersistentLocalEntity funcionarioEntity = entityFacade.findEntityByPrimaryKey("Funcionario", new Object[] {
					vo.getProperty("CODEMP"),
					vo.getProperty("CODFUNC")
			});

			DynamicVO funcionarioVO = (DynamicVO)funcionarioEntity.getValueObject();

			// Any other TIPVISUAL changes no field, but the employee value object is still written
			// back.
			if (ESTRUTURA_CARGO.equals(tipoVisualizacao)) {
				funcionarioVO.setProperty("CODCARGO", chaveRegistro);
			} else if (ESTRUTURA_DEPARTAMENTO.equals(tipoVisualizacao)) {
				funcionarioVO.setProperty("CODDEP", chaveRegistro);
			}

			funcionarioEntity.setValueObject((EntityVO)funcionarioVO);
		}
	}

	private void validarPeriodo(DynamicVO novoLotacaoFuncionario, EntityFacade entityFacade, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.addParameter(novoLotacaoFuncionario.getProperty("NUNO"));

		ResultSet rs = nativeSql.executeQuery("SELECT NUEST FROM TGFNES WHERE NUNO = ?");

		if (rs.next()) {
			BigDecimal nuEst = rs.getBigDecimal(1);

			// The search matches open allocations (DTSAIDA null) of this employee in any node of
			// the same structure, not only the same node.
			FinderWrapper finder = new FinderWrapper("LotacaoFuncionario", "this.CODEMP = ? and this.CODFUNC = ? and this.DTSAIDA IS NULL and NoEstrutura->NUEST = ?", new Object[] {
					novoLotacaoFuncionario.getProperty("CODEMP"),
					novoLotacaoFuncionario.getProperty("CODFUNC"),
					nuEst
			});

			Collection lotacaoFuncionariosEntity = entityFacade.findByDynamicFinder(finder);

			if (!lotacaoFuncionariosEntity.isEmpty()) {
				// Only the first match is closed, with its exit date set to the new allocation's
				// entry date.
				PersistentLocalEntity lotacaoFuncionarioEntity = (PersistentLocalEntity)lotacaoFuncionariosEntity.iterator().next();
				DynamicVO lotacaoFuncionarioVO = (DynamicVO)lotacaoFuncionarioEntity.getValueObject();

				Timestamp dtSaida = (Timestamp)novoLotacaoFuncionario.getProperty("DTENTRADA");
				lotacaoFuncionarioVO.setProperty("DTSAIDA", dtSaida);

				lotacaoFuncionarioEntity.setValueObject((EntityVO)lotacaoFuncionarioVO);

			}
		}
	}

}
