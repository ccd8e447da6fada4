/*
 * Reacts to persistence events on an employee record held in a DynamicVO. Before insert or update
 * it checks the configured history code, CPF, PIS, e-mail and company licence, and throws
 * PersistenceException to block the save. After insert or update it keeps a history of Lotacao
 * rows, each linked through NUOCOR to a RegistroOcorrencia entry that holds dates and a
 * description. insereLotacao finds or creates that entry for a day and then adds a Lotacao row.
 * geraLotacao, refazCargoLotacao and refazDataLotacao edit existing rows instead. The after-insert
 * path can also link or create a Parceiro, a first ProgramacaoFerias row and a department tomador;
 * some update steps post client events through the current ServiceContext instead of writing data.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FuncionarioUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.ValidadorPIS;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Element;

/**
 * Declares no fields, and each method fetches the DWF facade again, so steps share state only
 * through the event VO and the stored entities.
 */
public class FuncionarioListener extends PersistenceEventAdapter{

	/**
	 * Runs after the employee row is saved. Order: read the Cargo description, optionally resolve
	 * CODPARC, then create the vacation schedule, then the first Lotacao dated DTADM, then settle
	 * the tomador against a previous department of zero.
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		// A zero previous department makes tomadorDpto treat the old tomador as zero, so any
		// nonzero tomador found for CODDEP counts as a change and is written directly.
		BigDecimal codDepAnterior = BigDecimal.ZERO;
		String descrOcorrencia = null;

		// Session property, true by default; when false the employee gets no CODPARC from this
		// listener.
		boolean incluiParceiro = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.incluir.parceiro",true);

		Collection cargo = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Cargo", "this.CODCARGO = ?",
						new Object[] { vo.asBigDecimal("CODCARGO") }));

		// If no Cargo matches, descrOcorrencia stays null and the admission occurrence is created
		// with a null DESCROCOR.
		if (!cargo.isEmpty()) {
			DynamicVO cargoVO = (DynamicVO) cargo.iterator().next();
			descrOcorrencia = new StringBuilder().append("Lotação do Funcionário no momento da admissão. Cargo: ")
					.append(cargoVO.asString("DESCRCARGO").toString()).toString();
		}

		if (incluiParceiro) {
			
			BigDecimal codParceiro = null;
			
			// A null or empty CPF skips the search, so a new Parceiro is created. Otherwise the
			// first Parceiro whose CGC_CPF equals the CPF is reused.
			if (StringUtils.getEmptyAsNull(vo.asString("CPF")) != null) {
				Collection parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro",
						"this.CGC_CPF = ?", new Object[] { vo.asString("CPF") }));

				if (!parceiros.isEmpty()) {
					DynamicVO parcVO = (DynamicVO) parceiros.iterator().next();
					codParceiro = parcVO.asBigDecimal("CODPARC");
				}
			}
			
			if (codParceiro == null) {
				codParceiro = incluiParceiro(vo);
			}
			
			// Holds either the matched partner code or the code generated by incluiParceiro.
			vo.setProperty("CODPARC", codParceiro);
		}
		
		geraProgramacaoFerias(vo);
		// The admission Lotacao uses DTADM, which insereLotacao clears of its time part before
		// storing it as DTPOSSE.
		insereLotacao(vo, vo.asTimestamp("DTADM"), descrOcorrencia);
		tomadorDpto(vo, codDepAnterior, vo.asBigDecimal("CODDEP"), false);

	}

	/**
	 * Takes one of two paths, depending on whether any Lotacao row already exists for this CODEMP
	 * and CODFUNC. With none, it builds the history from scratch. Otherwise it adjusts existing
	 * rows for a changed DTADM and/or CODCARGO.
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Both flags default to false and only matter in geraLotacao, where they choose between
		// editing rows in place and closing the latest row before adding a new one.
		boolean salvarLotacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.salvar.lotacao", false);
		boolean salvarLotacaoDataAdm = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.salvar.lotacao.dataAdm",false);

		Collection existeLotacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Lotacao",
				"this.CODEMP = ? AND this.CODFUNC = ?",
				new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		if (existeLotacao.isEmpty()) {
			String descrOcorrencia = null;
			String descrCargoNovo = null;
			String descrCargoAnterior = null;

			// DTADM must be set here, because getTime is called on it directly.
			long dtAdmLong = vo.asTimestamp("DTADM").getTime();
			// DTADM and today are both passed through clearTime, so the after() test below
			// compares values normalized the same way.
			Timestamp dtAdm = new Timestamp(TimeUtils.clearTime(dtAdmLong));

			Collection cargoNovo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Cargo", "this.CODCARGO = ?",
					new Object[] { vo.asBigDecimal("CODCARGO") }));
			if (!cargoNovo.isEmpty()) {
				DynamicVO cargoNovoVO = (DynamicVO) cargoNovo.iterator().next();
				descrCargoNovo = cargoNovoVO.asString("DESCRCARGO");

				// This text becomes the default description. It is replaced below when the old
				// Cargo is found.
				descrOcorrencia = new StringBuilder().append("Lotação inicial do Funcionário. Cargo: ")
						.append(descrCargoNovo).toString();
			}

			Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			// Adds a second row only when this update changed CODCARGO and today falls after
			// admission. Otherwise the single row is dated at admission.
			if ((modifingFields.isModifing("CODCARGO")) && (dtPosse.after(dtAdm))) {
				// The old Cargo text is kept for the change description. Both Lotacao rows still
				// take the employee's current CODCARGO, because insereLotacao reads it from vo.
				BigDecimal anteriorCodCargo = (BigDecimal) modifingFields.getOldValue("CODCARGO");
				Collection cargoAntigo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Cargo",
						"this.CODCARGO = ?", new Object[] { anteriorCodCargo }));
				if (!cargoAntigo.isEmpty()) {
					DynamicVO cargoAntigoVO = (DynamicVO) cargoAntigo.iterator().next();
					descrCargoAnterior = cargoAntigoVO.asString("DESCRCARGO");

					descrOcorrencia = new StringBuilder().append("Lotação inicial do Funcionário. Cargo: ")
							.append(descrCargoAnterior).toString();
				}

				// Creates the admission-dated row first. The latest-DTPOSSE lookup that follows
				// then closes that history's most recent row.
				insereLotacao(vo, dtAdm, descrOcorrencia);

				Collection<PersistentLocalEntity> lotacoes = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE"
								+ " = (SELECT max(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)",

								new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"),
										vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));
				if (!lotacoes.isEmpty()) {
					PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacoes.iterator().next();
					DynamicVO lotacaoVO = (DynamicVO) persistentLocal.getValueObject();

					// DTSAIDA of that latest row is derived from today through TimeUtils.add with
					// -1 and field code 5.
					long dtPosseLong = TimeUtils.add(dtPosse.getTime(), -1, 5);
					Timestamp dtPosseTT = new Timestamp(dtPosseLong);
					lotacaoVO.setProperty("DTSAIDA", dtPosseTT);

					persistentLocal.setValueObject((EntityVO) lotacaoVO);
				}
				// If the old Cargo was not found, descrCargoAnterior is null and StringBuilder
				// writes the word null into the text.
				descrOcorrencia = new StringBuilder().append("Alteração de Cargo: ").append(descrCargoAnterior)
						.append(" para: ").append(descrCargoNovo).toString();
			} else {
				// With no dated change, the one row gets the admission date and the initial-Cargo
				// description.
				dtPosse = dtAdm;
			}
			insereLotacao(vo, dtPosse, descrOcorrencia);
		} else {
			// A DTADM change is handled before a CODCARGO change. When both change in one update,
			// the admission row is moved first, and geraLotacao then works on the adjusted
			// history.
			if (modifingFields.isModifing("DTADM")) {
				Timestamp anteriorDtAdm = (Timestamp) modifingFields.getOldValue("DTADM");
				refazDataLotacao(vo, anteriorDtAdm);
			}
			if (modifingFields.isModifing("CODCARGO")) {
				BigDecimal anteriorCodCargo = (BigDecimal) modifingFields.getOldValue("CODCARGO");
				geraLotacao(vo, anteriorCodCargo, salvarLotacao, salvarLotacaoDataAdm);
			}
		}

	}

	/**
	 * Blocks the insert unless the history code parameter is nonzero and exists in
	 * HistoricoOcorrencia, the CPF and PIS pass, and any e-mail is valid. It also normalizes EMAIL
	 * and checks the company licence.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal ocoMudCargo = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");

		if (ocoMudCargo.intValue() == 0) {

			throw new PersistenceException("Novo funcionário não pode ser cadastrado."
					+ " É necessário configurar o parâmetro 'Cód.Histórico padrão p/mudança de cargo (FPHISTLOTACAO)'"
					+ " para que a lotação seja registrada corretamente.");
		}
		// verificaParametroHistoricoPadrao returns true when the code is missing, so true here
		// means the parameter points at no HistoricoOcorrencia row.
		if (verificaParametroHistoricoPadrao(ocoMudCargo)) {

			throw new PersistenceException("O parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)'"

					+ " não está configurado corretamente");
		}

		// CPF is optional but checked when present. PIS is mandatory, so an employee with no PIS
		// cannot be inserted.
		validaCpfFuncionario(vo, event.getJdbcWrapper());
		validaPisFuncionario(vo);

		// Lower-cased and trimmed before validation. An empty value is allowed on insert and is
		// stored as an empty string.
		String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase().trim();

		if (!email.equals("") && !ValidadorEmail.isValid(email)) {

			throw new PersistenceException("Informe um E-Mail válido.");
		}

		// Writes the normalized form back, so the stored e-mail is lower case without surrounding
		// spaces.
		vo.setProperty("EMAIL", email);

		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"),
				event.getJdbcWrapper());

	}

	/**
	 * Same parameter checks as beforeInsert, but a null parameter counts as zero here. CPF, EMAIL,
	 * CODDEP, SALBASE and CODEMP are rechecked only when modified, while PIS is validated on every
	 * update.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal ocoMudCargo = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");

		if (BigDecimalUtil.getValueOrZero(ocoMudCargo).intValue() == 0) {
			throw new PersistenceException("Para alteração do Cargo do Funcionário é necessário configurar"
					+ " o parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)'"
					+ " para que a lotação seja registrada corretamente.");
		}
		if (verificaParametroHistoricoPadrao(ocoMudCargo)) {
			throw new PersistenceException("O parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)'"
					+ " não está configurado corretamente");

		}

		if (modifingFields.isModifing("CPF")) {
			validaCpfFuncionario(vo, event.getJdbcWrapper());
		}

		validaPisFuncionario(vo);

		if (modifingFields.isModifing("EMAIL")) {

			String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase().trim();

			// Unlike insert, an empty e-mail is not exempt here. It goes straight to
			// ValidadorEmail.
			if (!ValidadorEmail.isValid(email)) {

				throw new PersistenceException("Informe um email válido.");
			}

			vo.setProperty("EMAIL", email);

		}
		if (modifingFields.isModifing("CODDEP")) {
			BigDecimal codDepAnterior = (BigDecimal) modifingFields.getOldValue("CODDEP");
			BigDecimal codDepNovo = (BigDecimal) modifingFields.getNewValue("CODDEP");
			// Passes true, so a tomador change is reported to the client as an event rather than
			// written through FuncionarioUtil.
			tomadorDpto(vo, codDepAnterior, codDepNovo, true);
		}

		if (modifingFields.isModifing("SALBASE")) {
			Element response = new Element("response");
			// Sends both salary values, formatted as currency, so the client can open an
			// occurrence record for the change.
			XMLUtils.setAttibuteValue(response, "novoSalBase", BigDecimalUtil.toCurrency((BigDecimal) modifingFields.getNewValue("SALBASE")));
			XMLUtils.setAttibuteValue(response, "antigoSalBase",BigDecimalUtil.toCurrency((BigDecimal) modifingFields.getOldValue("SALBASE")));
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgepes.pessoal.registroDeOcorrencia",response);
		}
		if (modifingFields.isModifing("CODEMP")) {
			ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"),
					event.getJdbcWrapper());
		}
	}
	
	/**
	 * Removes every ProgramacaoFerias and Lotacao row of the employee before the employee row
	 * goes. Only the RegistroOcorrencia linked to the latest Lotacao is removed here.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		dwfEntityFacade.removeByCriteria(
				new FinderWrapper("ProgramacaoFerias", "this.CODEMP = ? AND this.CODFUNC = ?",
				new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		Collection lotacoes = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE"
				+ " = (SELECT max(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)",

				new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"),
					vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		if (!lotacoes.isEmpty()) {
			DynamicVO lotacaoVo = (DynamicVO) lotacoes.iterator().next();
			// NUOCOR is read before the Lotacao rows are deleted, because afterwards there is no
			// row to read it from. A zero or null value skips the occurrence removal.
			BigDecimal nuOcor = lotacaoVo.asBigDecimalOrZero("NUOCOR");

			dwfEntityFacade.removeByCriteria(new FinderWrapper("Lotacao", 
					"this.CODEMP = ? AND this.CODFUNC = ?", 
					new Object[] {vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

			if (nuOcor.intValue() != 0) {
				dwfEntityFacade.removeEntity("RegistroOcorrencia", new Object[] { nuOcor });
			}

		}
	}

	/**
	 * Handles a CODCARGO change when a history already exists, working against the Lotacao row
	 * with the greatest DTPOSSE. It refuses when that row lies after today, unless it is the
	 * admission row. A row dated today is rewritten in place when salvarLotacao is set. An older
	 * row is either rewritten via refazCargoLotacao when salvarLotacaoDataAdm is set, or else
	 * closed with DTSAIDA before a new row dated today is inserted.
	 */
	private void geraLotacao(DynamicVO vo, BigDecimal anteriorCodCargo, boolean salvarLotacao, boolean salvarLotacaoDataAdm) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String descrOcorrencia = null;
		String descrCargoAnterior = null;
		String descrCargoNovo = null;
		Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

		DynamicVO cargoAntigoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cargo",
				new Object[] { anteriorCodCargo });
			
		descrCargoAnterior = cargoAntigoVO.asString("DESCRCARGO");

		DynamicVO cargoNovoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cargo",
				new Object[] { vo.asBigDecimal("CODCARGO") });
		
		descrCargoNovo = cargoNovoVO.asString("DESCRCARGO");
		
		Collection<PersistentLocalEntity> lotacoes = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Lotacao","this.CODEMP = ? AND this.CODFUNC "
						+ "= ? AND this.DTPOSSE = (SELECT max(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)",

						new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"),
								vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		// A history is expected to exist, since afterUpdate only calls this when some Lotacao row
		// was found. The exception covers a missing latest row.
		if (lotacoes.isEmpty()) {
			throw new PersistenceException(new StringBuilder().append("Não foi localizada nenhuma lotação para o funcionário")
					.append(vo.asString("NOMEFUNC")).toString());
		}

		PersistentLocalEntity persistentLocalLotacoes = (PersistentLocalEntity) lotacoes.iterator().next();
		DynamicVO lotacoesVO = (DynamicVO) persistentLocalLotacoes.getValueObject();
		
		long dtPosseLongVO = TimeUtils.clearTime(lotacoesVO.asTimestamp("DTPOSSE").getTime());
		
		// dtPosseVO is derived from the latest row's own cleared DTPOSSE through TimeUtils.add
		// with -1 and field code 5. It is later used as DTSAIDA and as the upper bound when
		// searching for an earlier row.
		Timestamp dtPosseVO = new Timestamp(TimeUtils.add(dtPosseLongVO, -1, 5));
		
		// Example: the latest DTPOSSE lies some days after today and differs from DTADM, so the
		// change is refused. If that future row equals DTADM, the check passes.
		if ((lotacoesVO.asTimestamp("DTPOSSE").after(dtPosse))
				& (!lotacoesVO.asTimestamp("DTPOSSE").equals(vo.asTimestamp("DTADM")))) {
			throw new PersistenceException(
					"Não foi possível efetivar as alterações."
					+ " Já existe alteração de Cargo com data superior a data do sistema."
					+ " Utilize a opção Rotinas/Gestão RH/Lotação de Funcionários"
					+ " para excluir ou alterar os dados desejados.");
		}
		if (lotacoesVO.asTimestamp("DTPOSSE").equals(dtPosse)) {
			if (salvarLotacao) {
				// If the row dated today is also the admission row, the text keeps the admission
				// wording and names the previous Cargo.
				if (lotacoesVO.asTimestamp("DTPOSSE").equals(vo.asTimestamp("DTADM"))) {

					descrOcorrencia = new StringBuilder().append("Lotação do Funcionário no momento da admissão. Cargo: ").append(descrCargoAnterior).toString();

				} else {

					// Looks for a row at or before dtPosseVO. Only when one exists is the text set
					// to a change from old to new Cargo; otherwise descrOcorrencia stays null.
					Collection lotacaoAnterior = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("Lotacao",
									"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE"
									+ " =  (SELECT MAX(DTPOSSE)"
									+ "FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ? AND DTPOSSE <= ?)",
									new Object[] { vo.asBigDecimal("CODEMP"),
											vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("CODEMP"),
											vo.asBigDecimal("CODFUNC"), dtPosseVO }));

					if (!lotacaoAnterior.isEmpty()) {
						descrOcorrencia = new StringBuilder().append("Alteração de Cargo: ")
								.append(descrCargoAnterior).append(" para: ").append(descrCargoNovo).toString();
					}
					
				}
				// Runs only under salvarLotacao. When the latest row is dated today and the flag
				// is false, nothing is changed.
				refazCargoLotacao(vo, descrOcorrencia);
			}

		} else {
			if (salvarLotacaoDataAdm) {

				// With salvarLotacaoDataAdm, the text names the new Cargo, and refazCargoLotacao
				// edits the row dated today.
				descrOcorrencia = new StringBuilder().append("Lotação inicial do Funcionário. Cargo: ").append(descrCargoNovo).toString();

				refazCargoLotacao(vo, descrOcorrencia);

			} else {
				lotacoesVO.setProperty("DTSAIDA", dtPosseVO);
				descrOcorrencia = new StringBuilder().append("Alteração de Cargo: ").append(descrCargoAnterior)
						.append(" para: ").append(descrCargoNovo).toString();

				// Saves DTSAIDA on the latest row before the new row is created, so the new row
				// dated today follows a closed one.
				persistentLocalLotacoes.setValueObject((EntityVO) lotacoesVO);

				insereLotacao(vo, dtPosse, descrOcorrencia);
			}
		}
	}

	/**
	 * Edits the Lotacao row whose DTPOSSE equals today after clearTime. It sets CODCARGO to the
	 * employee's current value, then sets the linked RegistroOcorrencia to start and end today
	 * with the given description. If there is no such row, or its DTSAIDA is already before today,
	 * it throws.
	 */
	private void refazCargoLotacao(DynamicVO vo, String descrOcorrencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Timestamp dtAgora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

		Collection<PersistentLocalEntity> lotacao = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = ?",
						new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), dtAgora }));
		if (!lotacao.isEmpty()) {
			PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacao.iterator().next();
			DynamicVO lotacaoVo = (DynamicVO) persistentLocal.getValueObject();

			if ((lotacaoVo.asTimestamp("DTSAIDA") != null) && (lotacaoVo.asTimestamp("DTSAIDA").before(dtAgora))) {
				throw new PersistenceException("Alteração não permitida."
						+ " Existe alteração de Cargo, com data anterior a data de admissão informada."
						+ " Para alterar a data de admissão corrija os dados.");
			}

			lotacaoVo.setProperty("CODCARGO", vo.asBigDecimal("CODCARGO"));
			BigDecimal nuOcor = lotacaoVo.asBigDecimal("NUOCOR");
			// The Lotacao change is saved before the occurrence is loaded. NUOCOR is read first,
			// because the occurrence is fetched by that key.
			persistentLocal.setValueObject((EntityVO) lotacaoVo);
			PersistentLocalEntity persistentLocalOcorrencia = dwfEntityFacade.findEntityByPrimaryKey(
					"RegistroOcorrencia", new Object[] { nuOcor });
			DynamicVO ocorrenciaVO = (DynamicVO) persistentLocalOcorrencia.getValueObject();
			ocorrenciaVO.setProperty("DTINICOCOR", dtAgora);
			ocorrenciaVO.setProperty("DTFINALOCOR", dtAgora);
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);
			persistentLocalOcorrencia.setValueObject((EntityVO) ocorrenciaVO);
		} else {
			throw new PersistenceException("Alteração não permitida."
					+ " Existe alteração de Cargo, com data anterior a data de admissão informada."
					+ " Para alterar a data de admissão corrija os dados.");
		}
	}
	
	/**
	 * Moves the Lotacao row dated at the previous admission date to the new DTADM and updates the
	 * linked RegistroOcorrencia dates to match. The match is an exact Timestamp comparison with
	 * the old DTADM, so that value must equal the stored DTPOSSE.
	 */
	private void refazDataLotacao(DynamicVO vo, Timestamp anteriorDtAdm) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> lotacao = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = ?",
						new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), anteriorDtAdm }));
		if (!lotacao.isEmpty()) {
			PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacao.iterator().next();
			DynamicVO lotacaoVo = (DynamicVO) persistentLocal.getValueObject();

			// Refuses when that row was already closed before the new admission date, because
			// moving its start past its end would invert the period.
			if ((lotacaoVo.asTimestamp("DTSAIDA") != null)
					&& (lotacaoVo.asTimestamp("DTSAIDA").before(vo.asTimestamp("DTADM")))) {
				throw new PersistenceException("Alteração não permitida."
						+ " Existe alteração de Cargo, com data anterior a data de admissão informada."
						+ " Para alterar a data de admissão corrija os dados.");
			}

			// The description is read through the RegistroOcorrencia relation before anything
			// changes, then written back as it was alongside the new dates.
			String descrOcorrencia = lotacaoVo.asString("RegistroOcorrencia.DESCROCOR");
			// DTPOSSE takes DTADM as given, without clearTime, unlike rows written by
			// insereLotacao.
			lotacaoVo.setProperty("DTPOSSE", vo.asTimestamp("DTADM"));
			BigDecimal nuOcor = lotacaoVo.asBigDecimal("NUOCOR");
			persistentLocal.setValueObject((EntityVO) lotacaoVo);
			PersistentLocalEntity persistentLocalOcorrencia = dwfEntityFacade.findEntityByPrimaryKey(
					"RegistroOcorrencia", new Object[] { nuOcor });
			DynamicVO ocorrenciaVO = (DynamicVO) persistentLocalOcorrencia.getValueObject();
			ocorrenciaVO.setProperty("DTINICOCOR", vo.asTimestamp("DTADM"));
			ocorrenciaVO.setProperty("DTFINALOCOR", vo.asTimestamp("DTADM"));
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);
			persistentLocalOcorrencia.setValueObject((EntityVO) ocorrenciaVO);
		} else {
			throw new PersistenceException("Alteração não permitida."
					+ " Existe alteração de Cargo, com data anterior a data de admissão informada."
					+ " Para alterar a data de admissão corrija os dados.");
		}
	}
	
	/**
	 * Takes the history code from the same parameter that beforeInsert and beforeUpdate check. It
	 * finds a RegistroOcorrencia for this employee, code and cleared day, or creates one. Then it
	 * always creates a new Lotacao with the current CODCARGO pointing at that occurrence.
	 */
	private void insereLotacao(DynamicVO vo, Timestamp datePosse, String descrOcorrencia) throws Exception {

		BigDecimal codHistoricoOcorrencia = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal numOcorrencia = null;
		Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(datePosse.getTime()));

		Collection ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("RegistroOcorrencia", "this.CODEMP = ? AND this.CODFUNC = ? AND this.CODHISTOCOR = ? "
				+ "AND this.DTINICOCOR = ?",
						new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"),
						codHistoricoOcorrencia, dtPosse }));

		// When several occurrences match, the first returned is reused. Calling this twice for the
		// same day reuses one occurrence but creates two Lotacao rows.
		if (!ocorrencias.isEmpty()) {
	
			DynamicVO ocorrenciasVO = (DynamicVO) ocorrencias.iterator().next();
			numOcorrencia = ocorrenciasVO.asBigDecimal("NUOCOR");
		}

		if (numOcorrencia == null) {
			DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroOcorrencia");

			ocorrenciaVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
			ocorrenciaVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
			ocorrenciaVO.setProperty("CODHISTOCOR", codHistoricoOcorrencia);
			ocorrenciaVO.setProperty("DTINICOCOR", dtPosse);
			ocorrenciaVO.setProperty("DTFINALOCOR", dtPosse);
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);
			// The NUOCOR generated on creation is read back from the created entity so the Lotacao
			// row can point to it.
			numOcorrencia = ((DynamicVO) dwfEntityFacade.createEntity("RegistroOcorrencia", (EntityVO) ocorrenciaVO)
					.getValueObject()).asBigDecimal("NUOCOR");

		} else {
			PersistentLocalEntity persistentLocalRegistroOcorrencia = dwfEntityFacade
					.findEntityByPrimaryKey("RegistroOcorrencia", new Object[] { numOcorrencia });
			DynamicVO regOcoDynamicVO = (DynamicVO) persistentLocalRegistroOcorrencia.getValueObject();
			// A reused occurrence is overwritten with the new description and dates, so an earlier
			// text for that day is lost.
			regOcoDynamicVO.setProperty("CODHISTOCOR", codHistoricoOcorrencia);
			regOcoDynamicVO.setProperty("DTINICOCOR", dtPosse);
			regOcoDynamicVO.setProperty("DTFINALOCOR", dtPosse);
			regOcoDynamicVO.setProperty("DESCROCOR", descrOcorrencia);
			persistentLocalRegistroOcorrencia.setValueObject((EntityVO) regOcoDynamicVO);
		}

		DynamicVO lotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Lotacao");
		lotacaoVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
		lotacaoVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
		lotacaoVO.setProperty("CODCARGO", vo.asBigDecimal("CODCARGO"));
		lotacaoVO.setProperty("DTPOSSE", dtPosse);
		lotacaoVO.setProperty("NUOCOR", numOcorrencia);
		dwfEntityFacade.createEntity("Lotacao", (EntityVO) lotacaoVO);
	}

	/**
	 * Does nothing unless the consistency parameter is true. Example: the old department resolves
	 * to tomador 12, and the new one has no CODPARC but its parent has 12, so the values match and
	 * nothing happens. If the new one resolved to 15, the change is written directly on insert or
	 * reported as a client event on update.
	 */
	private void tomadorDpto(DynamicVO vo, BigDecimal codDepAnterior, BigDecimal codDepNovo, boolean callClientEvent) throws Exception {
		boolean consisteTomadorDep = (Boolean) MGECoreParameter.getParameter("com.consiste.tomador.departamento");
		ServiceContext serviceCtx = ServiceContext.getCurrent();

		BigDecimal tomadorAnt = BigDecimal.ZERO;
		if (consisteTomadorDep) {
			if (BigDecimalUtil.getValueOrZero(codDepAnterior).intValue() != 0) {
				tomadorAnt = pegaTomadorDepartamento(codDepAnterior);
			}
			BigDecimal tomador = pegaTomadorDepartamento(codDepNovo);
			// Values are compared through intValue, so two codes with the same integer part count
			// as equal.
			if (tomadorAnt.intValue() != tomador.intValue()) {
				if (!callClientEvent) {

					// Uses DTADM as the date for the tomador record.
					FuncionarioUtil.insereAtualizaTomador(vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), tomador, vo.asTimestamp("DTADM"));
				} else {

					Element response = new Element("response");
					XMLUtils.setAttibuteValue(response, "intTomador", tomador);
					serviceCtx.addClientEvent("br.com.meldaria.mgepes.pessoal.atualizaTomador", response);
				}
			}
		}
	}

	/**
	 * Returns the department's CODPARC, walking up CODDEPPAI while it is zero. It returns zero for
	 * a null or non-positive code or a missing department. Example: department 30 has CODPARC 0
	 * and parent 10; department 10 has CODPARC 7, so the result is 7.
	 */
	private BigDecimal pegaTomadorDepartamento(BigDecimal codDep) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codParc = BigDecimal.ZERO;

		if (BigDecimalUtil.getValueOrZero(codDep).intValue() > 0) {

			Collection departamentosVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Departamento", "this.CODDEP = ?", new Object[] { codDep }));

			if (!departamentosVO.isEmpty()) {
				DynamicVO codDepVO = (DynamicVO) departamentosVO.iterator().next();
				codParc = codDepVO.asBigDecimalOrZero("CODPARC");
				if (codParc.intValue() == 0) {

					// Sem tomador no departamento: busca no departamento pai
					codParc = pegaTomadorDepartamento(codDepVO.asBigDecimal("CODDEPPAI"));
				}
			}
		}
		return codParc;
	}

	/**
	 * Creates the first ProgramacaoFerias row for a new employee, unless VINCULO is null or
	 * appears in the comma-separated list parameter. The list entries must all parse as integers.
	 */
	private void geraProgramacaoFerias(DynamicVO vo) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		String vinculosSemFeriasParam = (String) MGECoreParameter.getParameter("com.cod.viculos.empregaticios.sem.ferias");

		boolean insereProgrFerias = false;

		if (vo.asBigDecimal("VINCULO") != null) {

			int vinculo = vo.asBigDecimal("VINCULO").intValue();

			BigDecimal diasFerias = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("DIASFERIAS"));

			// The pattern allows at most one whitespace character on each side of a comma, so "1,
			// 4" splits into 1 and 4.
			String[] vinculosSemFeriasList = vinculosSemFeriasParam.split("\\s?,\\s?");

			// The flag ends true unless some entry matches. Example with list "1, 4": for vinculo
			// 4, entry 1 sets true, then entry 4 sets false and stops the loop; for vinculo 2,
			// both entries set true and the schedule is created.
			for (String vinculoSemFeriasString : vinculosSemFeriasList) {

				int vinculoSemFerias = Integer.parseInt(vinculoSemFeriasString);

				if (vinculoSemFerias == vinculo) {

					insereProgrFerias = false;

					break;

				} else {

					insereProgrFerias = true;

				}

			}

			if (insereProgrFerias) {

				Timestamp dtFinAquisicao = vo.asTimestamp("DTADM");
				long dtFinAquisicaoLong = dtFinAquisicao.getTime();
				// The acquisition period ends one year after admission, minus one day. The planned
				// date below is the day after that, one year after DTADM.
				dtFinAquisicaoLong = TimeUtils.add(dtFinAquisicaoLong, 1, Calendar.YEAR);
				dtFinAquisicaoLong = TimeUtils.add(dtFinAquisicaoLong, -1, Calendar.DAY_OF_MONTH);
				dtFinAquisicao = new Timestamp(dtFinAquisicaoLong);

				long dtPrevistaLong = TimeUtils.add(dtFinAquisicaoLong, 1, Calendar.DAY_OF_MONTH);
				Timestamp dtPrevista = new Timestamp(dtPrevistaLong);

				// A null or zero DIASFERIAS falls back to 30 days.
				if (diasFerias.intValue()==0) {
					diasFerias = new BigDecimal(30);
				}

				DynamicVO feriasVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProgramacaoFerias");
				feriasVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
				feriasVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
				feriasVO.setProperty("DTINIAQUI", vo.asTimestamp("DTADM"));
				feriasVO.setProperty("DTFINAQUI", dtFinAquisicao);
				feriasVO.setProperty("DTPREVISTA", dtPrevista);
				// Always the first sequence, with zero bonus, absences and instalments, and every
				// flag set to N.
				feriasVO.setProperty("SEQUENCIA", new BigDecimal(1));
				feriasVO.setProperty("NUMDIASFER", diasFerias);

				feriasVO.setProperty("ABONOPEC", new BigDecimal(0));
				feriasVO.setProperty("FALTPER", new BigDecimal(0));
				feriasVO.setProperty("ATUALFERGOZ", "N");
				feriasVO.setProperty("ABONOINICIO", "N");
				feriasVO.setProperty("ADIANTA13SAL", "N");
				feriasVO.setProperty("QTDPARCELAS", new BigDecimal(0));

				dwfEntityFacade.createEntity("ProgramacaoFerias", (EntityVO) feriasVO);				
			}

		}

	}

	/**
	 * Returns true when no HistoricoOcorrencia row has the code, so callers treat true as a
	 * misconfigured parameter.
	 */
	private boolean verificaParametroHistoricoPadrao(BigDecimal codHistOcor) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection historicos = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("HistoricoOcorrencia",

						"this.CODHISTOCOR = ?", new Object[] { codHistOcor }));

		return historicos.isEmpty();
	}

	/**
	 * PIS is required. It must be exactly 11 characters and pass ValidadorPIS, in that order;
	 * otherwise the first failing rule throws.
	 */
	public void validaPisFuncionario(DynamicVO vo) throws Exception {

		String pis = StringUtils.getEmptyAsNull(vo.asString("PIS"));

		if (pis == null) {
			throw new PersistenceException("PIS deve ser informado.");
		}



		if (pis.length() != 11) {
			throw new PersistenceException("Tamanho do PIS inválido!");
		}

		if (!ValidadorPIS.isValid(pis)) {

			throw new PersistenceException("PIS inválido.");

		}

	}

	/**
	 * Builds a new Parceiro as a physical person from the employee fields and returns the CODPARC
	 * generated when the entity is created. The partner is marked as supplier but not client.
	 */
	private BigDecimal incluiParceiro(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		parceiroVO.setProperty("NOMEPARC", vo.asString("NOMEFUNC"));
		parceiroVO.setProperty("TIPPESSOA", "F");
		parceiroVO.setProperty("CODEND", vo.asBigDecimal("CODEND"));
		parceiroVO.setProperty("CODCID", vo.asBigDecimal("CODCID"));
		parceiroVO.setProperty("TELEFONE", vo.asString("TELEFONE"));
		// The employee's CELULAR is stored in the partner's FAX field.
		parceiroVO.setProperty("FAX", vo.asString("CELULAR"));
		parceiroVO.setProperty("DTNASC", vo.asTimestamp("DTNASC"));
		parceiroVO.setProperty("EMAIL", vo.asString("EMAIL"));
		parceiroVO.setProperty("COMPLEMENTO", vo.asString("COMPLEMENTO"));
		parceiroVO.setProperty("CGC_CPF", vo.asString("CPF"));
		parceiroVO.setProperty("IDENTINSCESTAD", vo.asString("IDENTIDADE"));
		parceiroVO.setProperty("CODBCO", vo.asBigDecimal("CODBCO"));
		parceiroVO.setProperty("CODBAI", vo.asBigDecimal("CODBAI"));
		parceiroVO.setProperty("CODCTABCO", vo.asString("CODCTABCO"));
		parceiroVO.setProperty("NUMEND", vo.asString("NUMEND"));
		parceiroVO.setProperty("CODAGE", vo.asString("CODAGE"));
		parceiroVO.setProperty("CEP", vo.asString("CEP"));
		parceiroVO.setProperty("CEP", vo.asString("CEP"));
		parceiroVO.setProperty("CLASSIFICMS", "C");
		parceiroVO.setProperty("FORNECEDOR", "S");
		parceiroVO.setProperty("CLIENTE", "N");
		parceiroVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));

		return ((DynamicVO) dwfEntityFacade.createEntity("Parceiro", (EntityVO) parceiroVO).getValueObject())
				.asBigDecimal("CODPARC");
	}

	/**
	 * A null or empty CPF passes without checks. Otherwise it must have 11 characters and pass
	 * ValidadorCpfCnpj in mode 1, and then it is checked for other employees with the same CPF.
	 */
	public void validaCpfFuncionario(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

		final String cpf = StringUtils.getEmptyAsNull(vo.asString("CPF"));

		if (cpf != null) {

			if(cpf.length()!=11) {

				throw new PersistenceException("Tamanho do CPF inválido!");			

			}

			ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();

			validadorCpf.setTypenumber(1);
			validadorCpf.setNumber(cpf);

			if (!validadorCpf.isValid()) {
				throw new PersistenceException("CPF inválido.");
			}

			// Three outcomes for a duplicate: rejected when the parameter disallows repeats;
			// cancelled with a confirmation event when repeats are allowed but the session
			// property says the user has not yet acknowledged them; accepted once the user has.
			boolean paramAceitaCPFRepetido = (Boolean) MGECoreParameter
					.getParameter("com.aceita.cpf.funcionario.repetido");
			boolean usuarioCienteCPFRepetido = JapeSession
					.getPropertyAsBoolean("cad.func.usuario.ciente.cpf.repetido", false);

			ServiceContext serviceCtx = ServiceContext.getCurrent();

			NativeSql sql = new NativeSql(jdbc);
			// Excludes the employee's own CODFUNC, or 0 when it is still null on insert. The query
			// does not filter by CODEMP, so duplicates are sought across all companies.
			sql.setNamedParameter("CODFUNC", vo.asBigDecimalOrZero("CODFUNC"));
			sql.setNamedParameter("CPF", cpf);

			ResultSet rts = sql.executeQuery("SELECT RTRIM(NOMEFUNC) FROM TFPFUN WHERE CODFUNC <> :CODFUNC AND CPF = :CPF");

			// Only the first matching row is read, and its name is used in the message.
			boolean existiCpfRepetido = rts.next();

			if (existiCpfRepetido) {

				if (!paramAceitaCPFRepetido) {
					throw new PersistenceException(
							new StringBuilder().append("CPF já existe para o funcionário ").append(rts.getString(1)).toString());
				} else if (!usuarioCienteCPFRepetido) {
					Element response = new Element("response");
					XMLUtils.setAttibuteValue(response, "message",
							new StringBuilder().append("CPF já existente para o funcionário: \n'")
									.append(rts.getString(1)).append("'\n\nDeseja continuar ?").toString());

					serviceCtx.addClientEvent("br.com.meldaria.mgepes.pessoal.CPFRepetido", response);
					// Cancels the service call after queuing the event, so the client can ask the
					// user and resend with the acknowledgement property set.
					throw new ServiceCanceledException();
				}

			}	

		}

	}
}
