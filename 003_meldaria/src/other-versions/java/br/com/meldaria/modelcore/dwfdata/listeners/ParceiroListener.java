/*
 * Validates and normalizes partner (Parceiro) records as a persistence listener, and keeps related
 * rows in step when a partner is inserted, updated or deleted. beforeInsert and beforeUpdate share
 * the private validators for CGC/CPF and state registration, e-mail, IPI, foreign ID, e-Conect
 * integration, fines and interest, and analytic region. MGECoreParameter system parameters and
 * JapeSession properties set by callers decide which checks run and whether linked Usuario,
 * Vendedor and ContaBancaria rows are removed or only detached. Failed checks throw exceptions.
 * The one exception is the state-registration critique, which can instead queue a client message
 * when its parameter allows warnings.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParceiroHellper;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.brazilutils.br.uf.UF;
import org.brazilutils.br.uf.ie.InscricaoEstadual;
import org.jdom.Element;

/**
 * Overrides only the hooks it needs from PersistenceEventAdapter and keeps no instance state, so
 * every method works only on the event's VO, the DWF facade and static parameters.
 */
public class ParceiroListener extends PersistenceEventAdapter
{

	/**
	 * Both templates take one %s. getEmailValidado fills it with either the whole input or the
	 * single address that failed.
	 */
	private static final String MENSAGEM_VALIDACAO_EMAIL = "O E-Mail \"%s\" não é um endereço válido. Informe um E-Mail válido.";
	private static final String MENSAGEM_VALIDACAO_EMAIL_NFE = "O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.";
	
	/**
	 * JapeSession property key that beforeUpdate reads with a default of true. Setting it to false
	 * skips the CGC/CPF and state-registration checks on update only, because insert always runs
	 * them.
	 */
	public static final String VALIDAR_IE = "br.com.meldaria.mge.cad.parceiro.ValidarIE";
	/**
	 * JapeSession property key that validarRegiaoAnalitica reads with a default of true. Setting
	 * it to false skips the analytic-region check on both insert and update.
	 */
	public static final String VALIDAR_REGIAO_ANALITICA = "br.com.meldaria.mge.cad.parceiro.ValidarRegiaoAnalitica";

	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Every lookup below runs against this code, as the VO held it before deletion.
		BigDecimal codParc = ((DynamicVO) event.getVo()).asBigDecimal("CODPARC");

		// exclui ou desassocia o Usuario associado a esse Parceiro, se ele for o único
		// associado.
		Collection usuario = entityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "CODPARC = ?", codParc));

		// Acts only when exactly one row matches. With zero matches, or with two or more, the
		// linked rows are left untouched, unlike retirarAssociacao, which detaches every match.
		if (usuario.size() == 1) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) usuario.iterator().next();
			// Any non-null value of the session property, even false, selects removal. When the
			// property is absent, the row is kept and only re-pointed to partner code 0.
			if (JapeSession.getProperty("excluir.usuario") != null) {
				localEntity.remove();
			} else {
				EntityVO vo = localEntity.getValueObject();
				((DynamicVO) vo).setProperty("CODPARC", BigDecimal.ZERO);
				// The changed VO must be written back with setValueObject. Editing the VO alone
				// would not update the entity.
				localEntity.setValueObject(vo);
			}
		}

		// Exclui ou desassocia o Vendedor associado a esse parceiro.
		Collection vendedor = entityFacade
				.findByDynamicFinder(new FinderWrapper("Vendedor", "CODPARC = ?", codParc));

		if (vendedor.size() == 1) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) vendedor.iterator().next();

			if (JapeSession.getProperty("excluir.vendedor") != null) {
				localEntity.remove();
			} else {
				EntityVO vo = localEntity.getValueObject();
				((DynamicVO) vo).setProperty("CODPARC", BigDecimal.ZERO);
				localEntity.setValueObject(vo);
			}
		}

		// exclui ou desassocia o Adiantamento associado a esse Parceiro.
		Collection contaBancaria = entityFacade
				.findByDynamicFinder(new FinderWrapper("ContaBancaria", "CODPARC = ?", codParc));

		// Same exactly-one rule as above, here driven by the excluir.adiantamento property.
		if (contaBancaria.size() == 1) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) contaBancaria.iterator().next();

			if (JapeSession.getProperty("excluir.adiantamento") != null) {
				localEntity.remove();
			} else {
				EntityVO vo = localEntity.getValueObject();
				((DynamicVO) vo).setProperty("CODPARC", BigDecimal.ZERO);
				localEntity.setValueObject(vo);
			}
		}
	}

	/**
	 * Makes sure every new partner has a profile row in TGFPPA with CODCONTATO 0. It queries for
	 * one and calls inserePerfil only when none is found. The finally block closes the result set
	 * and releases the JDBC session even if the query throws.
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO parVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql quePerfilParceiro = new NativeSql(jdbc);
			quePerfilParceiro.appendSql("SELECT 1 FROM TGFPPA WHERE CODPARC = :CODPARC AND CODCONTATO = 0");
			quePerfilParceiro.setNamedParameter("CODPARC", parVO.asBigDecimal("CODPARC"));
			rset = quePerfilParceiro.executeQuery();

			// The existence check keeps a second zero-contact profile from being created for the
			// same partner.
			if (!rset.next()) {
				inserePerfil(parVO.asBigDecimal("CODPARC"), parVO.asBigDecimal("CODTIPPARC"));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Starts from the entity's default value object, so every other PerfilParceiro column keeps
	 * its configured default. The created entity is returned, but afterInsert ignores it.
	 */
	private PersistentLocalEntity inserePerfil(BigDecimal codParc, BigDecimal codTipParc) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO ppaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PerfilParceiro");
		ppaVO.setProperty("CODPARC", codParc);
		ppaVO.setProperty("CODTIPPARC", codTipParc);

		// Tipo de contato de parceiro sem contato relacionado deve ser sempre
		// 0(Zero)
		ppaVO.setProperty("CODCONTATO", BigDecimal.ZERO);

		return dwfEntityFacade.createEntity("PerfilParceiro", (EntityVO) ppaVO);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// The order of the steps matters. CODPARC may be rewritten first with its check digit, and
		// the later steps (matrix default, duplicate queries) read the rewritten code.
		DynamicVO vo = (DynamicVO) event.getVo();

		// verificando se a funcionalidade de digito verificador esta ativa.
		boolean calcDigParc = (Boolean) MGECoreParameter.getParameter("mge.calcula.digito.parceiro");

		// Read before any digit is added. buildDigParc takes this raw code and returns the code
		// that gets stored.
		BigDecimal codparc = vo.asBigDecimal("CODPARC");

		if (calcDigParc) {
			// verificando se a propriedade esta setada
			if (JapeSession.getPropertyAsBoolean("parceiro.isAutoNum", true)) {
				// pegando o codparc e calculando seu digito, o resultado é
				// passado para
				// codparc. Digito calculado sendo gravado juntamente com codparc
				vo.setProperty("CODPARC", ParceiroHellper.buildDigParc(codparc));
			}
		}

		// verificando se o parceiro é do BRASIL
		if (ehParceiroDoBrasil(event.getJdbcWrapper(), vo.asBigDecimal("CODCID"))) {
			// validacao CGC/CPF e inscricao estadual
			validaCgcCpfInscricaoEstadual(vo, event.getJdbcWrapper());

			boolean aceitaInscEstadEmBranco = (Boolean) MGECoreParameter.getParameter("com.aceita.inscricao.estadual.parceiro.branco");
			// The critique is skipped only when MEIRJ is true and a blank state registration is
			// allowed. With MEIRJ true but the parameter false, or with MEIRJ false,
			// validaCriticaIE always runs.
			if (!vo.asBoolean("MEIRJ") || !aceitaInscEstadEmBranco) {
				// critica de inscricao estadual
				validaCriticaIE(vo);
			}
		}

		if (vo.getProperty("RAZAOSOCIAL") == null) {
			vo.setProperty("RAZAOSOCIAL", vo.asString("NOMEPARC"));
		}

		if (vo.getProperty("CODPARCMATRIZ") == null) {
			// Read after the digit step, so a partner with no matrix becomes its own matrix under
			// its final code.
			vo.setProperty("CODPARCMATRIZ", vo.asBigDecimal("CODPARC"));
		}

		// EMAIL accepts a single address only. The stored value is lowercase, or null when the
		// input is blank.
		vo.setProperty("EMAIL", getEmailValidado(vo.asString("EMAIL"), MENSAGEM_VALIDACAO_EMAIL, false));

		// Ao converter prospect em parceiro, o E-Mail de NF-e não é validado
		if (!JapeSession.getPropertyAsBoolean("convertendo.prospect.parceiro", false)) {
			// EMAILNFE accepts a list separated by commas or semicolons and is stored joined by
			// ";".
			vo.setProperty("EMAILNFE", getEmailValidado(vo.asString("EMAILNFE"), MENSAGEM_VALIDACAO_EMAIL_NFE, true));
		}

		// Overwrites any supplied registration date with today's date at midnight.
		vo.setProperty("DTCAD", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));

		// Runs before the defaults are applied, so a null TRANSPORTADORA also clears
		// TRANSPPROPRIA.
		if (!"S".equals(vo.asString("TRANSPORTADORA"))) {
			vo.setProperty("TRANSPPROPRIA", null);
		}

		// Runs after EMAILNFE was normalized, so an EMAILNFE blanked to null fails the boleto
		// check.
		validarEmailParceiroEnvioBoleto(vo);
		validaIpiDeEntradaESaida(vo);
		validaIdentificacaoEstrangeiro(vo);
		validarRegiaoAnalitica(vo);

		// Valores padrao dos campos, exceto na copia de registro
		if (!JapeSession.getPropertyAsBoolean("is.copying.record", false)) {

			// setDefaultValue fills only null fields, so explicit values are kept. During a record
			// copy, null flags are left null instead of getting these defaults.
			setDefaultValue(vo, "CLIENTE", "N");
			setDefaultValue(vo, "FORNECEDOR", "N");
			setDefaultValue(vo, "VENDEDOR", "N");
			setDefaultValue(vo, "TRANSPORTADORA", "N");
			setDefaultValue(vo, "CTAADIANT", "N");
			setDefaultValue(vo, "AGENCIA", "N");
			setDefaultValue(vo, "MEDICO", "N");
			setDefaultValue(vo, "MOTORISTA", "N");
			setDefaultValue(vo, "USUARIO", "N");
			setDefaultValue(vo, "VALDESCGRDCAR", "S");
			setDefaultValue(vo, "CLASSIFICMS", "C");
		}

		validaIntegracaoEConect(vo);
		validarMultasJuros(vo);
	}

	private void validarRegiaoAnalitica(DynamicVO vo) throws Exception {
		// The property defaults to true, so the check runs unless a caller turns it off.
		if(!JapeSession.getPropertyAsBoolean(VALIDAR_REGIAO_ANALITICA, Boolean.TRUE)) {
			return;
		}
		
		// A null CODREG passes. Otherwise the finder needs a Regiao row with this code and
		// ANALITICA = 'S', so a region code that does not exist fails the same way as a
		// non-analytic one.
		if(vo.asBigDecimal("CODREG") != null) {
			FinderWrapper finder = new FinderWrapper("Regiao", "this.CODREG = ? AND this.ANALITICA = ?", new Object[] { vo.asBigDecimal("CODREG"), "S"});
			Collection result = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			if(result.isEmpty()) {
				throw new Exception("A Região deve ser analítica.");
			}
		}
	}

	private void validarEmailParceiroEnvioBoleto(DynamicVO vo) throws Exception {
		// indexOf makes this a substring test against "E-A", so both "E" and "A" require a
		// non-empty EMAILNFE, as does any other substring of "E-A".
		if (vo.asString("TIPGERBOLCENT") != null && "E-A".indexOf(vo.asString("TIPGERBOLCENT")) != -1
				&& StringUtils.isEmpty(vo.asString("EMAILNFE"))) {
			throw new Exception(
					"Parceiro configurado para receber boletos por e-mail. Preencha o campo 'E-mail p/ envio NF-e'.");
		}
	}

	private void validarMultasJuros(DynamicVO vo) throws Exception {
		// PERCJURO, PERCMULTA and TIPJURO must be all filled or all empty, and a blank TIPJURO
		// counts as empty. For example, PERCJURO 2 with PERCMULTA null fails here, while a
		// PERCMULTA of 0 counts as filled.
		if (vo.asBigDecimal("PERCJURO") != null) {
			if (vo.asBigDecimal("PERCMULTA") == null || StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) == null) {
				throw new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class));
			}
		}
		if (vo.asBigDecimal("PERCMULTA") != null) {
			if (vo.asBigDecimal("PERCJURO") == null || StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) == null) {
				throw new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class));
			}
		}
		// This block covers the remaining case: TIPJURO is filled while both percentages are null.
		if (StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) != null) {
			if (vo.asBigDecimal("PERCMULTA") == null || vo.asBigDecimal("PERCJURO") == null) {
				throw new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class));
			}
		}
	}

	/**
	 * Sets CLIENTE to "S" only when none of the nine role flags checked here is "S". Any single
	 * "S" returns without a change.
	 */
	private void defineClienteComoPadrao(DynamicVO vo) {
		if ("S".equals(vo.asString("CLIENTE"))) {
			return;
		} else if ("S".equals(vo.asString("FORNECEDOR"))) {
			return;
		} else if ("S".equals(vo.asString("VENDEDOR"))) {
			return;
		} else if ("S".equals(vo.asString("TRANSPORTADORA"))) {
			return;
		} else if ("S".equals(vo.asString("AGENCIA"))) {
			return;
		} else if ("S".equals(vo.asString("CTAADIANT"))) {
			return;
		} else if ("S".equals(vo.asString("MEDICO"))) {
			return;
		} else if ("S".equals(vo.asString("MOTORISTA"))) {
			return;
		} else if ("S".equals(vo.asString("USUARIO"))) {
			return;
		} else {
			vo.setProperty("CLIENTE", "S");
		}
	}

	private void setDefaultValue(DynamicVO vo, String fieldName, Object defaultValue) {
		if (vo.getProperty(fieldName) == null) {
			vo.setProperty(fieldName, defaultValue);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// ModifingFields is used both to run checks only when their fields change and to read the
		// incoming EMAIL and EMAILNFE values.
		ModifingFields modFields = event.getModifingFields();

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		// The old value is used because a partner whose stored code is 0 cannot be updated at all,
		// whatever the new values are.
		if (BigDecimal.ZERO.equals(modFields.getOldValue("CODPARC"))) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("naoPodeAlterParceiroProtegido", ParceiroListener.class));
		}

		// verificando se o parceiro é do BRASIL
		if (JapeSession.getPropertyAsBoolean(VALIDAR_IE, Boolean.TRUE)
				&& ehParceiroDoBrasil(event.getJdbcWrapper(), vo.asBigDecimal("CODCID"))) {
			// validacao CGC/CPF e inscricao estadual
			validaCgcCpfInscricaoEstadual(vo, event.getJdbcWrapper());

			boolean aceitaInscEstadEmBranco = (Boolean) MGECoreParameter.getParameter("com.aceita.inscricao.estadual.parceiro.branco");
			if (!vo.asBoolean("MEIRJ") || !aceitaInscEstadEmBranco) {
				// critica de inscricao estadual
				validaCriticaIE(vo);
			}
		}

		// valida se o E-Mail é um endereço de e-mail válido
		if (modFields.isModifing("EMAIL")) {
			// Validates the incoming value from modFields and writes the normalized result into
			// the VO. setReavaliate is then called, as it is after every VO rewrite in this
			// method.
			vo.setProperty("EMAIL", getEmailValidado((String) modFields.getNewValue("EMAIL"), MENSAGEM_VALIDACAO_EMAIL, false));
			modFields.setReavaliate(true);
		}

		// valida se o E-Mail de NF-e é um endereço de e-mail válido
		if (modFields.isModifing("EMAILNFE")) {
			vo.setProperty("EMAILNFE", getEmailValidado((String) modFields.getNewValue("EMAILNFE"), MENSAGEM_VALIDACAO_EMAIL_NFE, true));
			modFields.setReavaliate(true);
		}

		// Runs only when one of the three IPI fields changes, so existing records with
		// inconsistent IPI data are not re-checked on unrelated edits.
		if (modFields.isModifingAny("TEMIPI,CSTIPIENT,CSTIPISAI")) {
			validaIpiDeEntradaESaida(vo);
		}

		// Limpando dados dependentes do endereço
		if (modFields.isModifingAny("CODEND,NUMEND,CODBAI,CODCID,CEP")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			modFields.setReavaliate(true);
		}

		// Unlike most checks here, this runs on every update, whether or not TRANSPORTADORA
		// changed.
		if (!"S".equals(vo.asString("TRANSPORTADORA"))) {
			vo.setProperty("TRANSPPROPRIA", null);
			modFields.setReavaliate(true);
		}

		// Any non-null session property detaches every matching row, unlike beforeDelete, which
		// acts only when exactly one row matches.
		if (JapeSession.getProperty("retirar.associacao.usuario") != null) {
			retirarAssociacao(entityFacade, "Usuario", vo);
		}

		if (JapeSession.getProperty("retirar.associacao.vendedor") != null) {
			retirarAssociacao(entityFacade, "Vendedor", vo);
		}

		if (JapeSession.getProperty("retirar.associacao.conta.bancaria") != null) {
			retirarAssociacao(entityFacade, "ContaBancaria", vo);
		}

		if (JapeSession.getProperty("retirar.associacao.fornecedor") != null) {
			retiraAssociacaoFornecedor(entityFacade, vo);
		}

		// Only the CGC/IE, boleto e-mail and region checks run on every update. The fines,
		// foreign-ID and e-Conect checks run only when their own fields change.
		if (modFields.isModifingAny("PERCJURO,PERCMULTA,TIPJURO")) {
			validarMultasJuros(vo);
		}

		if (modFields.isModifingAny("IDESTRANGEIRO")) {
			validaIdentificacaoEstrangeiro(vo);
		}

		if (modFields.isModifingAny("INTEGRAECONECT,SENHAECONECT,LIMCRED,DIAFECHAECONECT,DIAPAGTOECONECT,CODTAB")) {
			validaIntegracaoEConect(vo);
		}

		validarEmailParceiroEnvioBoleto(vo);

		validarRegiaoAnalitica(vo);
	}

	private void validaIntegracaoEConect(DynamicVO vo) throws Exception {

		// Runs only when the SAS optional checked here is active and the partner has
		// INTEGRAECONECT set. Otherwise every e-Conect field is accepted as is.
		if (SASUtil.temOpcional("30676") && vo.asBoolean("INTEGRAECONECT")) {
			// intValue truncates the decimal part, so a limit of 0.5 counts as 0 and fails, and a
			// null limit is read as 0.
			if (vo.asBigDecimalOrZero("LIMCRED").intValue() <= 0) {
				throw new Exception(I18nServerSideBundle.getString("msgLimCredObrigatoria", ParceiroListener.class));
			}

			if (StringUtils.isEmpty(vo.asString("SENHAECONECT"))) {
				throw new Exception(I18nServerSideBundle.getString("msgSenhaEConectObrigatoria", ParceiroListener.class));
			}

			// The pattern needs comma-separated positive integers with no spaces or leading zeros.
			// For example, "30,60,90" passes, while "0,30" and "30, 60" fail. Only the first bad
			// field of the two is reported.
			if (!StringUtils.isEmpty(vo.asString("PRAZOPARCECONECT"))
					&& !vo.asString("PRAZOPARCECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$")) {
				throw new IllegalArgumentException(
						I18nServerSideBundle.getString("msgPrazoParcEConectIncorreto", ParceiroListener.class));
			} else if (!StringUtils.isEmpty(vo.asString("PARCELAMECONECT"))
					&& !vo.asString("PARCELAMECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$")) {
				throw new IllegalArgumentException(
						I18nServerSideBundle.getString("msgParcelamentoEConectIncorreto", ParceiroListener.class));
			}

			// Both day fields must fall in 1..31. A null day is read as 0 and fails.
			if (vo.asBigDecimalOrZero("DIAFECHAECONECT").intValue() <= 0
					|| vo.asBigDecimalOrZero("DIAFECHAECONECT").intValue() > 31) {
				throw new Exception(I18nServerSideBundle.getString("msgDiaFechaObrigatoria", ParceiroListener.class));
			}

			if (vo.asBigDecimalOrZero("DIAPAGTOECONECT").intValue() <= 0
					|| vo.asBigDecimalOrZero("DIAPAGTOECONECT").intValue() > 31) {
				throw new Exception(I18nServerSideBundle.getString("msgDiaPagtoObrigatoria", ParceiroListener.class));
			}

			// A null CODTAB is read as 0, so the lookup still runs with key 0, and the table found
			// must be flagged for e-Conect.
			if (vo.asBigDecimalOrZero("CODTAB").intValue() >= 0) {
				DynamicVO tabPrecoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"NomeTabelasPreco", vo.asBigDecimalOrZero("CODTAB"));
				if (!tabPrecoVO.asBoolean("INTEGRAECONECT")) {
					throw new Exception(I18nServerSideBundle.getString("msgTabPrecoNaoEConect", ParceiroListener.class));
				}
			}
		}
	}

	private void retiraAssociacaoFornecedor(EntityFacade entityFacade, DynamicVO vo) throws Exception {
		// Removes only the first PrazoPorParceiro row and the first MarcaParceiro row found for
		// the partner. Any further rows are left in place.
		Collection prazosParceiro = entityFacade.findByDynamicFinder(
				new FinderWrapper("PrazoPorParceiro", "this.CODPARC = ?", new Object[] { vo.asBigDecimal("CODPARC") }));
		if (!prazosParceiro.isEmpty()) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) prazosParceiro.iterator().next();
			localEntity.remove();
		}

		Collection marcasParceiro = entityFacade.findByDynamicFinder(
				new FinderWrapper("MarcaParceiro", "this.CODPARC = ?", new Object[] { vo.asBigDecimal("CODPARC") }));
		if (!marcasParceiro.isEmpty()) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) marcasParceiro.iterator().next();
			localEntity.remove();
		}
	}

	/**
	 * Métdo para validar inscrição estadual de um Parceiro.
	 */
	private void validaCriticaIE(DynamicVO vo) throws Exception {

		// Parameter values: 0 skips the format check, 1 throws on an invalid registration, and any
		// other positive value (for example 2) only sends a client message, letting the save go
		// on.
		BigDecimal paramCriticaIE = (BigDecimal) MGECoreParameter.getParameter("mge.critica.inscricao.estadual");

		// A null registration becomes "" before the checks below.
		String ie = StringUtils.getNullAsEmpty(vo.asString("IDENTINSCESTAD")).trim();

		// Any text containing "ISENT" in any case is rejected unless it is exactly "ISENTO". For
		// example, "Isento" and "ISENTA" both throw.
		if (ie.toUpperCase().contains("ISENT") && !ie.equals("ISENTO")) {
			throw new PersistenceException(I18nServerSideBundle.getString("inseriraPalavraIsento", ParceiroListener.class));
		} else {
			//Se param critica IE for diferente de 0(Nao Verificar) e o parceiro possuir uma IE que nao for 'Isento', vou validar a IE
			if (paramCriticaIE.intValue() > 0 && !"ISENTO".equals(ie)) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO cidadeVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
						new Object[] { vo.asBigDecimal("CODCID") });

				// The UF abbreviation comes from the city through the Cidade to UnidadeFederativa
				// relation and picks the state's own registration validator.
				String siglaUF = cidadeVo.asString("UnidadeFederativa.UF");
				UF uf = UF.valueOf(siglaUF);

				InscricaoEstadual inscEst = uf.getInscricaoEstadual();
				inscEst.setNumber(ie);

				// A registration that passes the state's validator ends the critique. Everything
				// below handles only invalid ones.
				if (inscEst.isValid()) {
					// Há Ie e está ok
					return;
				}

				if ("J".equals(vo.asString("TIPPESSOA"))) {
					// For a legal entity classified "P" in MG whose registration does not start
					// with "PR", the producer-rural message is used. Any other invalid case for a
					// legal entity gets the general message, for example the same data in another
					// state.
					if ("P".equals(vo.asString("CLASSIFICMS")) && StringUtils.getEmptyAsNull(ie) != null && !ie.toUpperCase().startsWith("PR") && "MG".equals(siglaUF)) {
						if (paramCriticaIE.intValue() == 1) {
							throw new PersistenceException(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
						} else {
							enviaMensagemAoCliente(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
						}
					} else {
						//Se cair aqui, o cadastro eh Juridico e o imposto nao eh Produtor Rural, estao na regra de validar IE de Parceiros Juridicos
						if (paramCriticaIE.intValue() == 1) {
							throw new PersistenceException(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
						} else {
							enviaMensagemAoCliente(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
						}
					}
				} else if ("F".equals(vo.asString("TIPPESSOA"))) {
					// For individuals, only a "P" classification with a non-blank registration is
					// critiqued. Individuals with any other classification pass, as do TIPPESSOA
					// values other than J or F.
					if ("P".equals(vo.asString("CLASSIFICMS")) && StringUtils.getEmptyAsNull(ie) != null) {
						if (!ie.toUpperCase().startsWith("PR") && "MG".equals(siglaUF)) {
							if (paramCriticaIE.intValue() == 1) {
								throw new PersistenceException(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
							} else {
								enviaMensagemAoCliente(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
							}
						} else {
							//Se cair aqui, o cadastro eh Fisico e o imposto nao eh Produtor Rural, estao na regra de validar IE de Parceiros Fisicos
							if (paramCriticaIE.intValue() == 1) {
								throw new PersistenceException(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
							} else {
								enviaMensagemAoCliente(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a <mensagem msg="..."/> element and queues it on the current ServiceContext as the
	 * client event parceiro.mostra.mensagem.criticaie. Nothing is thrown, so the save continues.
	 */
	private void enviaMensagemAoCliente(String msg) {
		Element elementMensagem = new Element("mensagem");
		elementMensagem.setAttribute("msg", msg);

		ServiceContext.getCurrent().addClientEvent("parceiro.mostra.mensagem.criticaie", elementMensagem);
	}

	/**
	 * Verifica se o parceiro passado por parâmetro é do Brasil (codpais igual ao
	 * codpais do parâmetro codigo.pais.brasil).
	 */
	private boolean ehParceiroDoBrasil(JdbcWrapper jdbc, BigDecimal codCid) throws Exception {
		BigDecimal codPais = null;
		boolean result = true;

		// A null parameter is read as 0. In that case no query runs and every partner counts as
		// Brazilian.
		codPais = (BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil");
		codPais = BigDecimalUtil.getValueOrZero(codPais);

		if (codPais.intValue() != 0) {
			// Consulta o codpais da cidade de acordo com o codcid passado por parâmetro.
			NativeSql sqlPais = new NativeSql(jdbc);
			// The query is loaded from the resource queBuscaPais.sql and bound to the city code.
			sqlPais.loadSql(getClass(), "queBuscaPais.sql");
			sqlPais.setNamedParameter("CODCID", codCid);

			ResultSet rs = sqlPais.executeQuery();
			// A city with no row also keeps the default true. Otherwise the country codes are
			// compared as ints, so with the parameter at 10 a city in country 10 gives true and
			// one in country 20 gives false.
			if (rs.next()) {
				result = rs.getInt("CODPAIS") == codPais.intValue();
			}
		}

		return result;
	}

	/**
	 * Strips every non-digit from CGC_CPF. For example, "12.345.678/0001-90" becomes
	 * "12345678000190", and a value made only of punctuation becomes null.
	 */
	public void updateRequired(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();

		String cgcCpf = StringUtils.getEmptyAsNull((String) vo.getProperty("CGC_CPF"));

		if (cgcCpf != null) {
			cgcCpf = StringUtils.getEmptyAsNull(cgcCpf.replaceAll("[^\\d]", ""));

			vo.setProperty("CGC_CPF", cgcCpf);
		}
	}

	/**
	 * Unlike beforeDelete, this visits every matching row and re-points each one to partner code
	 * 0, writing each VO back.
	 */
	private void retirarAssociacao(EntityFacade entityFacade, String entityName, DynamicVO vo) throws Exception {
		Collection coll = entityFacade.findByDynamicFinder(
				new FinderWrapper(entityName, "this.CODPARC = ?", new Object[] { vo.asBigDecimal("CODPARC") }));

		Iterator ite = coll.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) ite.next();
			EntityVO entityVo = localEntity.getValueObject();
			((DynamicVO) entityVo).setProperty("CODPARC", BigDecimal.ZERO);
			localEntity.setValueObject(entityVo);
		}
	}

	private void validaCgcCpfInscricaoEstadual(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		// The four MGECoreParameter flags allow a blank or a repeated CGC/CPF and a blank or a
		// repeated state registration.
		boolean aceitaCgcCpfEmBranco = ((Boolean) MGECoreParameter.getParameter("com.aceita.cgccpf.parceiro.branco"))
				.booleanValue();
		boolean aceitaInscEstadEmBranco = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.inscricao.estadual.parceiro.branco")).booleanValue();
		boolean aceitaCgcCpfRepetido = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.cgccpf.parceiro.repetido")).booleanValue();
		boolean aceitaInscEstRepetida = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.inscricao.estadual.parceiro.repetido")).booleanValue();
		boolean ehParceiroSimplificado = JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.commons.parceiro.CadastroParceiroSimplificado", Boolean.FALSE);

		if (ehParceiroSimplificado) {
			// In the simplified partner registration, the blank-CGC/CPF rule comes from the ".f2"
			// variant of the parameter instead.
			aceitaCgcCpfEmBranco = ((Boolean) MGECoreParameter.getParameter("com.aceita.cgccpf.parceiro.branco.f2"))
					.booleanValue();
		}

		String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC_CPF"));
		String inscEstad = StringUtils.getEmptyAsNull(vo.asString("IDENTINSCESTAD"));

		if (!aceitaCgcCpfEmBranco && cgcCpf == null) {
			throw new PersistenceException(I18nServerSideBundle.getString("cgcCpfDevSerInformado", ParceiroListener.class));
		}
		// The length is checked on the stored text, so only bare digits fit: 11 for an individual
		// (F) and 14 for a legal entity (J).
		if (cgcCpf != null && cgcCpf.length() != 11 && "F".equals(vo.asString("TIPPESSOA"))) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("tamCNPJCPFinvalidoPessoaFisica", ParceiroListener.class));
		}
		if (cgcCpf != null && cgcCpf.length() != 14 && "J".equals(vo.asString("TIPPESSOA"))) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("tamCNPJCPFinvalidPessoaJuridica", ParceiroListener.class));
		}
		// MEIRJ must be exactly "N" here. A null MEIRJ skips this required-registration check.
		if ("N".equals(vo.asString("MEIRJ")) && !aceitaInscEstadEmBranco && "J".equals(vo.asString("TIPPESSOA"))
				&& inscEstad == null) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("inscrEstadualDevSerInformada", ParceiroListener.class));
		}
		if (inscEstad == null) {
			// Without a registration, a legal entity must be classified "C" or "P" unless it is an
			// MEI or an exporter. An MEI without a registration must instead be classified "R".
			if (!"C".equals(vo.asString("CLASSIFICMS")) && !"S".equals(vo.asString("MEIRJ"))
					&& "J".equals(vo.asString("TIPPESSOA")) && !"P".equals(vo.asString("CLASSIFICMS"))
					&& !ParceiroHellper.ehExportador(vo.asInt("CODPARC"))) {
				throw new PersistenceException(I18nServerSideBundle
						.getString("naAusenciaInscEstIdentApenasICMSConsProd", ParceiroListener.class));
			}
			if ("S".equals(vo.asString("MEIRJ")) && !"R".equals(vo.asString("CLASSIFICMS"))) {
				throw new PersistenceException(
						I18nServerSideBundle.getString("qdoMeiEstiverMarcadoICMSDevSerRevendedor", ParceiroListener.class));
			}
		} else if ("S".equals(vo.asString("MEIRJ"))) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("qdoMEIestiverMarcadoInscEstIdent", ParceiroListener.class));
		}
		// A blank CGC/CPF is allowed only with ICMS classification "C".
		if (cgcCpf == null && !"C".equals(vo.asString("CLASSIFICMS"))) {
			throw new PersistenceException(
					I18nServerSideBundle.getString("naAusenciaCgcCpfApenasIcmsConsumidorFinal", ParceiroListener.class));
		}
		// Looks for another partner (CODPARC <> own code) with the same CGC/CPF and puts the first
		// name found into the message.
		if (cgcCpf != null && !aceitaCgcCpfRepetido) {
			NativeSql sql = new NativeSql(jdbc);
			sql.addParameter(vo.asBigDecimal("CODPARC"));
			sql.addParameter(cgcCpf);

			ResultSet rset = sql.executeQuery("SELECT RTRIM(NOMEPARC) FROM TGFPAR WHERE CODPARC <> ? AND CGC_CPF = ?");
			if (rset.next()) {
				throw new PersistenceException(I18nServerSideBundle.getString("cnpjCpfJaexistentePraParceiro", ParceiroListener.class)
						+ ": '" + rset.getString(1));
			}
		}
		// "ISENTO" in any case is exempt from the duplicate registration check, because many
		// partners can share it.
		if (inscEstad != null && !"ISENTO".equals(inscEstad.toUpperCase()) && !aceitaInscEstRepetida) {
			NativeSql sql = new NativeSql(jdbc);
			sql.addParameter(vo.asBigDecimal("CODPARC"));
			sql.addParameter(inscEstad);

			ResultSet rset = sql
					.executeQuery("SELECT RTRIM(NOMEPARC) FROM TGFPAR WHERE CODPARC <> ? AND IDENTINSCESTAD = ?");
			if (rset.next()) {
				throw new PersistenceException(I18nServerSideBundle.getString("inscrEstJaExistentePart", ParceiroListener.class)
						+ ": " + rset.getString(1));
			}
		}

		if (cgcCpf != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();

			if ("F".equals(vo.asString("TIPPESSOA"))) {
				// Type 1 validates a CPF and type 2 a CNPJ. Any other TIPPESSOA leaves the type
				// unset before validation.
				validador.setTypenumber(1);
			} else if ("J".equals(vo.asString("TIPPESSOA"))) {
				validador.setTypenumber(2);
			}

			validador.setNumber(cgcCpf);

			if (!validador.isValid()) {
				throw new PersistenceException("CNPJ/CPF inválido.");
			}
		}
	}

	/**
	 * Regras de validação de IPI de Entrada / Saída.
	 */
	private void validaIpiDeEntradaESaida(DynamicVO vo) throws Exception {
		// With IPI off, CSTIPIENT must not be 0 and CSTIPISAI must not be 50. A null CSTIPIENT
		// passes the first check.
		if ("N".equals(vo.asString("TEMIPI"))) {
			if (BigDecimal.ZERO.equals(vo.asBigDecimal("CSTIPIENT"))) {
				throw new PersistenceException(
						I18nServerSideBundle.getString("campoIPInaoEstaMarcadoCodSTipiDifZero", ParceiroListener.class));
			}
			if (vo.asInt("CSTIPISAI") == 50) {
				throw new PersistenceException(
						I18nServerSideBundle.getString("campoIPInaoEstaMarcadoCodSTipiDif50", ParceiroListener.class));
			}
		}
	}

	/**
	 * Retorna o e-mail informado, validado.<br>
	 * A validação consiste em converter todo o e-mail em minúsculo, além de
	 * validar cada endereço de e-mail informado.<br>
	 * Se o e-mail informado for vazio, retorna <code>null</code>.
	 *
	 * @param email   E-Mail a ser validado
	 * @param mensagemErro mensagem de erro previamente formatada
	 * @param aceitaLista aceita uma lista de e-mails separada por vigula ou ponto e virgula
	 * @return E-Mail validado
	 * @throws Exception Se o e-mail informado for inválido
	 */
	private String getEmailValidado(String email, String mensagemErro, boolean aceitaLista) throws Exception {
		email = StringUtils.getEmptyAsNull(email);

		if (email == null) {
			return null;
		}

		String[] listaEmails = email.toLowerCase().replace(",", ";").split(";");
		
		if(!aceitaLista && listaEmails.length > 1) {
			// A list given where one address is expected is reported with the whole original input
			// in the message.
			throw new PersistenceException(String.format(mensagemErro, email));
		}
		
		StringBuilder stb = new StringBuilder();

		for(String mail : listaEmails) {
			if (!ValidadorEmail.isValid(mail)) {
				// The message names only the failing address, lowercased.
				throw new PersistenceException(String.format(mensagemErro, mail));
			} else {
				if (stb.length() > 0) {
					stb.append(";");
				}
				stb.append(mail);
			}
		}

		return stb.toString();
	}

	/**
	 * Valida o ID Estrangeiro do Parceiro.
	 * 
	 * @param vo VO que está sendo salvo.
	 * @throws Exception 
	 */
	private void validaIdentificacaoEstrangeiro(DynamicVO vo) throws Exception {
		// A blank ID passes. Otherwise the length must be 5 to 20 characters, so "ABCD" fails and
		// "ABCDE" passes.
		if (StringUtils.isNotEmpty(vo.asString("IDESTRANGEIRO"))
				&& (vo.asString("IDESTRANGEIRO").length() < 5 || vo.asString("IDESTRANGEIRO").length() > 20)) {
			throw new Exception(I18nServerSideBundle.getString("campoIDEstrangeiroParceiroValidacaoMinMaxCaracteres", ParceiroListener.class));
		}
	}
}
