/*
 * Guards deletes, inserts and updates of rows in additional tables whose TDDINS instance extends
 * the instance named 'Projeto'. Rows in other tables pass through untouched. Before a delete, it
 * removes the row's samples, refuses the delete if an appointment item in TAPIAP/TAPMAP points at
 * the row, and then removes the row's child rows. Before an insert or update, it checks the parent
 * link. It then runs the table's 'V' formula from TSIFOR against scripted copies of the row, its
 * parent and its siblings, and copies the values the script changed back into the row and the
 * parent. SQL runs on the event's JDBC wrapper, and entity work goes through the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.DynamicEntityScriptRunner;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FormulaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TabelasAdicionaisDefaultListener extends PersistenceEventAdapter {

	/**
	 * Fields that formula results never copy back. The match uses indexOf on this string, so any
	 * field name that is contained in it, such as 'LINHA' or 'PROJ', is also skipped.
	 */
	private static final String CAMPOS_NAO_PERSISTIDOS = "IDLINHA-IDLINHAPAI-CODPROJ";

	/**
	 * Runs only for project-extension tables. Samples are removed before the appointment check,
	 * while children are removed only after the check passes.
	 */
	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		final EntityMetaData md = event.getEntity();
		// The table name of the main object serves both to detect a project extension and as the
		// NOMETAB filter in the queries below.
		final String nomeTabela = md.getEntityObject(md.getMainObject()).getTable();
		if (this.ehInstanciaExtensaoProjeto(event, nomeTabela)) {
			final DynamicVO objetoVo = (DynamicVO) event.getVo();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Remove as amostras do objeto
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Amostra", "this.CODPROJ = ? AND this.IDOBJETO = ? AND this.NOMETAB = ?", new Object[] { //
					objetoVo.getProperty("CODPROJ"), //
					objetoVo.getProperty("IDLINHA"), //
					nomeTabela }));

			// Verifica se existe apontamento já lançado
			final JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			final PreparedStatement pstm = jdbc.getPreparedStatement(
					"SELECT 1 FROM TAPIAP IAP INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = IAP.NUAPONTA) " +
					"WHERE MAP.CODPROJ = ? AND IAP.NOMETAB = ? AND IAP.IDOBJETO = ?");
			// CODPROJ must be a BigDecimal and IDLINHA a String, or these casts throw
			// ClassCastException.
			pstm.setBigDecimal(1, (BigDecimal) objetoVo.getProperty("CODPROJ"));
			pstm.setString(2, nomeTabela);
			pstm.setString(3, (String) objetoVo.getProperty("IDLINHA"));
			// One matching row is enough to reject the delete with CORE_E02081.
			if (pstm.executeQuery().next()) {
				throw (PersistenceException) SKError.registry(//
						TSLevel.ERROR, //
						"CORE_E02081", //
						new PersistenceException("Impossível remover objeto, já existe apontamento lançado."));
			}

			// Remove os filhos do objeto
			dwfEntityFacade.removeByCriteria(new FinderWrapper("INS_" + nomeTabela, "this.CODPROJ = ? AND this.IDLINHAPAI = ?", //
					new Object[] { //
							objetoVo.getProperty("CODPROJ"), //
							objetoVo.getProperty("IDLINHA") }));
		}
	}

	/**
	 * Insert and update run the same validation.
	 */
	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		this.validateData(event);
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		this.validateData(event);
	}

	/**
	 * Returns true when at least one TDDINS row for the table has NUINSTANCIAEXT pointing at an
	 * instance named 'Projeto'. A table with no TDDINS row gives false.
	 */
	public boolean ehInstanciaExtensaoProjeto(final PersistenceEvent event, final String nomeTabela) throws Exception {

		final JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		final StringBuffer buf = new StringBuffer();
		buf.append(" SELECT 1 FROM");
		buf.append(" TDDINS INS");
		buf.append(" INNER JOIN TDDINS INS2 ON (INS2.NUINSTANCIA = INS.NUINSTANCIAEXT)");
		buf.append(" WHERE");
		buf.append(" INS.NOMETAB = ? AND");
		buf.append(" INS2.NOMEINSTANCIA = 'Projeto'");

		final PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
		pstm.setString(1, nomeTabela);

		final ResultSet rs = pstm.executeQuery();
		return rs.next();
	}

	/**
	 * Returns a map with CODFORM and FORMULA for the table's validation formula, or null when no
	 * 'V' formula is linked through TAPMDO. The query has no ORDER BY, so if several rows match,
	 * only the first row returned is used.
	 */
	private Map getFormula(final PersistenceEvent event, final String nomeTabela) throws Exception {
		final JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		// Consulta fórmula
		final StringBuffer buf = new StringBuffer();
		buf.append(" SELECT FRM.CODFORM, FRM.FORMULA");
		buf.append(" FROM");
		buf.append(" TAPMDO MDO");
		buf.append(" INNER JOIN TSIFOR FRM ON (FRM.CODFORM = MDO.CODFORMVAL)");
		buf.append(" WHERE");
		buf.append(" FRM.TIPFORM = 'V' AND");
		buf.append(" MDO.NOMETAB = ?");

		final PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
		pstm.setString(1, nomeTabela);

		final ResultSet rs = pstm.executeQuery();
		Map result = null;
		if (rs.next()) {
			result = new HashMap();
			result.put("CODFORM", rs.getBigDecimal("CODFORM"));
			result.put("FORMULA", rs.getString("FORMULA"));
		}

		return result;
	}

	/**
	 * Copies each entry of the script result into the value object unless its name is excluded by
	 * CAMPOS_NAO_PERSISTIDOS. Values are set as returned, with no type conversion.
	 */
	private void sincronizaValoresFormula(final Map valores, final DynamicVO objetoProjetoVO) {
		final Iterator ite = valores.entrySet().iterator();
		while (ite.hasNext()) {
			final Map.Entry entry = (Map.Entry) ite.next();

			final String nomeCampo = (String) entry.getKey();
			// Verifica se o campo deve ser persistido
			if (TabelasAdicionaisDefaultListener.CAMPOS_NAO_PERSISTIDOS.indexOf(nomeCampo) == -1) {
				objetoProjetoVO.setProperty(nomeCampo, entry.getValue());
			}
		}
	}

	/**
	 * Every exception raised here, including the specific CORE_E0208x errors, is rethrown as a
	 * PersistenceException registered as CORE_E02082. That exception carries the last non-empty
	 * message in the chain and keeps the original exception as its cause.
	 */
	private void validateData(final PersistenceEvent event) throws Exception {
		final EntityMetaData md = event.getEntity();
		final String nomeTabela = md.getEntityObject(md.getMainObject()).getTable();
		try {
			// Retorna da busca caso não seja uma instância de objeto de projeto
			if (!this.ehInstanciaExtensaoProjeto(event, nomeTabela)) {
				return;
			}

			final DynamicVO vo = (DynamicVO) event.getVo();
			final String idLinha = (String) vo.getProperty("IDLINHA");
			final String idLinhaPai = (String) vo.getProperty("IDLINHAPAI");
			final BigDecimal codProj = vo.asBigDecimal("CODPROJ");

			// Parent checks apply only when IDLINHAPAI is set. Root rows go straight to the
			// formula step.
			if (idLinhaPai != null) {
				if (idLinhaPai.equals(idLinha)) {
					throw (PersistenceException) SKError.registry(//
							TSLevel.ERROR, //
							"CORE_E02083", //
							new PersistenceException("Um objeto não pode referenciar a si mesmo como pai."));
				}
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Looks for appointment items whose IDOBJETO is the parent and whose appointment
				// movement has the same CODPROJ. The NUAPONTA of the first match appears in the
				// message.
				final Collection itemApontamento = dwfEntityFacade.findByDynamicFinderAsVO( //
						new FinderWrapper("ItemApontamento", "IDOBJETO = ? and MovimentoApontamento->CODPROJ = ?", //
								new Object[] {idLinhaPai, codProj}));
				if (itemApontamento.size() > 0) {
					final DynamicVO iap = (DynamicVO) itemApontamento.iterator().next();
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02084", //
							new PersistenceException("O objeto '" + idLinhaPai + "' já foi utilizado no apontamento '" //
									+ iap.asBigDecimal("NUAPONTA") + "' do MGE. Não é possível adicionar filhos a um objeto " //
									+ "utilizado em um apontamento."));
				}

				// Verifica se o objeto pai possui serviços previstos
				final Collection servicosObjeto = dwfEntityFacade.findByDynamicFinder( //
						new FinderWrapper("ServicoObjeto", "CODPROJ = ? AND IDOBJETO = ? AND NOMETAB = ?", //
								new Object[] {codProj, idLinhaPai, nomeTabela}));
				// Any planned service for the parent in the same project and table blocks the new
				// child.
				if (servicosObjeto.size() > 0) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02085", //
							new PersistenceException("Existem serviços previstos para o objeto '" + idLinhaPai + "'. " //
									+ "Antes de criar um filho, remova os serviços previstos para este objeto."));
				}

			}

			// Consulta fórmula
			final Map formulaInfo = this.getFormula(event, nomeTabela);
			// Without a validation formula, the save goes ahead with the row unchanged.
			if (formulaInfo == null) {
				return;
			}

			// Prepara a fórmula para execução
			final String preparedFormula = FormulaUtil.prepareFormula((String) formulaInfo.get("FORMULA"), "ONSAVE");
			// When prepareFormula returns null for the ONSAVE phase, no script runs and no
			// reevaluation is requested.
			if (preparedFormula != null) {
				formulaInfo.put("FORMULA", preparedFormula);
				final DynamicVO objetoVo = (DynamicVO) event.getVo();

				// Executa a fórmula de forma sincronizada
				DynamicEntityScriptRunner.executeSynchronized(new Runnable() {
					@Override
					public void run() {
						try {
							// Prepares the table's script set before any scripted instance is
							// built for that table.
							DynamicEntityScriptRunner.prepareObjectScriptSet(nomeTabela);

							final Map formulaParameters = new HashMap();
							// The script receives this holder as the parameter 'entrada'. Its
							// fields are filled in below before the formula is evaluated.
							final EntradaFormulaValidacao entradaFormula = new EntradaFormulaValidacao();
							formulaParameters.put("entrada", entradaFormula);

							// Cria instância do objeto do projeto para a fórmula
							entradaFormula.objeto = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, objetoVo);
							final BigDecimal codProj = (BigDecimal) objetoVo.getProperty("CODPROJ");
							final String nomeInstancia = "INS_" + nomeTabela;

							// Cria instância do objeto do projeto pai para a fórmula
							PersistentLocalEntity paiEntity = null;
							DynamicVO objetoPaiVo = null;
							if (idLinhaPai != null) {
								final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
								// Loads the parent by the key (CODPROJ, IDLINHAPAI) from the
								// table's INS_ entity. The entity is kept so that the script's
								// changes can be written back to it.
								paiEntity = dwfFacade.findEntityByPrimaryKey(nomeInstancia, new Object[] {codProj, idLinhaPai});
								objetoPaiVo = (DynamicVO) paiEntity.getValueObject();
								entradaFormula.objetoPai = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, objetoPaiVo);

								// Cria uma lista de irmãos para fórmula
								final Collection irmaos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(nomeInstancia, "this.CODPROJ = ? AND this.IDLINHAPAI = ?", //
										new Object[] { //
												codProj, //
												idLinhaPai }));
								// Sizes the array from the finder result. For example, three rows
								// under the same parent give three entries, filled in iteration
								// order.
								entradaFormula.irmaos = new Object[irmaos.size()];
								int vIndex = 0;
								// Cria instância dos irmãos do objeto para a fórmula
								final Iterator ite = irmaos.iterator();
								while (ite.hasNext()) {
									DynamicVO irmaoVO = (DynamicVO) ite.next();
									// Verifica se se trata do irmão que está sendo persistido
									if (((String) irmaoVO.getProperty("IDLINHA")).equals(idLinha)) {
										irmaoVO = objetoVo;
									}
									entradaFormula.irmaos[vIndex++] = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, irmaoVO);
								}
							}

							// Executa a fórmula de validação
							final String idFormula = "V:" + formulaInfo.get("CODFORM");
							DynamicEntityScriptRunner.evalFormula(idFormula, (String) formulaInfo.get("FORMULA"), formulaParameters);

							// Efetiva as alterações efetuadas sobre o objeto dentro da fórmula
							Map novosValores = (Map) DynamicEntityScriptRunner.executePlainScript("return entrada.objeto.getCamposInst();", formulaParameters);
							TabelasAdicionaisDefaultListener.this.sincronizaValoresFormula(novosValores, objetoVo);
							// Parent changes are written back through setValueObject only when a
							// parent was loaded.
							if (paiEntity != null) {
								novosValores = (Map) DynamicEntityScriptRunner.executePlainScript("return entrada.objetoPai.getCamposInst();", formulaParameters);
								TabelasAdicionaisDefaultListener.this.sincronizaValoresFormula(novosValores, objetoPaiVo);

								paiEntity.setValueObject((EntityVO) objetoPaiVo);
							}
						} catch (final Exception e) {
							// Any failure inside the runnable is rethrown as an
							// IllegalStateException registered as CORE_E02086, with the failure as
							// its cause. The outer catch then wraps it again as CORE_E02082.
							final IllegalStateException error = (IllegalStateException) SKError.registry( //
									TSLevel.ERROR, //
									"CORE_E02086", //
									new IllegalStateException());
							error.initCause(e);
							throw error;
						}
					}
				});

				// Only for event type 4, the modifying fields are flagged for reevaluation after
				// the formula has run.
				if (event.getType() == 4) {
					final ModifingFields modifingFields = event.getModifingFields();
					modifingFields.setReavaliate(true);
				}
			}
		} catch (final Exception e) {
			final PersistenceException error = (PersistenceException) SKError.registry( //
					TSLevel.ERROR, //
					"CORE_E02082", //
					new PersistenceException(ExceptionNavigator.getLastNotEmptyMessage(e)));
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Holder passed to the formula script. objetoPai and irmaos stay null when the row has no
	 * parent.
	 */
	public static class EntradaFormulaValidacao {

		public Object objeto;
		public Object objetoPai;
		public Object[] irmaos;

	}

}
