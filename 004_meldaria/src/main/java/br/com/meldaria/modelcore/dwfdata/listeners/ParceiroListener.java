/*
 * Reacts to persistence events for partner records, which carry CODPARC, CGC_CPF, IDENTINSCESTAD,
 * the e-mail fields and role flags such as CLIENTE. Before an insert or update it checks and
 * normalizes fields and throws SKError-registered exceptions to stop the save. After an insert it
 * creates a default PerfilParceiro row. Around a delete it removes or detaches linked Usuario,
 * ContaBancaria and Vendedor rows. beforeInsert and beforeUpdate share the private validators, and
 * JapeSession properties plus MGECoreParameter values decide which checks run. When CheckoutUtil
 * reports an installation, deletes are recorded through addTFXADE and inserts or updates may set
 * ATUNUVERSAO.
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
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParceiroHellper;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.brazilutils.br.uf.UF;
import org.brazilutils.br.uf.ie.InscricaoEstadual;
import org.jdom.Element;

/**
 * Holds no mutable fields, only constants. Every hook gets its data from the PersistenceEvent,
 * from JapeSession properties and from MGECoreParameter values. Several hooks cast parameters
 * straight to Boolean or BigDecimal, so those parameters must exist with that type.
 */
public class ParceiroListener extends PersistenceEventAdapter {	
	/**
	 * Format templates for getEmailValidado. The %s receives the whole input when a single-address
	 * field holds a list, and the lowercased failing entry when one address is rejected.
	 */
	private static final String MENSAGEM_VALIDACAO_EMAIL = "O E-Mail \"%s\" não é um endereço válido. Informe um E-Mail válido.";
	private static final String MENSAGEM_VALIDACAO_EMAIL_NFE = "O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.";
	private static final String MENSAGEM_VALIDACAO_EMAIL_NFSE = "O E-Mail de NFS-e \"%s\" não é um endereço válido. Informe um E-Mail de NFS-e válido.";
	/**
	 * Session property key. beforeUpdate spells the same string out literally, and when the
	 * property is false it skips the CGC/CPF and IE checks. beforeInsert does not read it.
	 */
	public static final String VALIDAR_IE = "br.com.meldaria.mge.cad.parceiro.ValidarIE";
	/**
	 * Session property key read by validarRegiaoAnalitica. It defaults to true, so the region
	 * check runs unless a caller sets it to false.
	 */
	public static final String VALIDAR_REGIAO_ANALITICA = "br.com.meldaria.mge.cad.parceiro.ValidarRegiaoAnalitica";
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codParc = ((DynamicVO) event.getVo()).asBigDecimal("CODPARC");

		Collection usuario = entityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "CODPARC = ?", codParc));
		// Only an exact single match is handled. With zero users, or with two or more, nothing is
		// changed and the delete goes on.
		if (usuario.size() == 1) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) usuario.iterator().next();

			// Only the presence of the property decides, not its value: any non-null value deletes
			// the user; otherwise the user's CODPARC is set to 0 so it no longer points at the
			// deleted partner.
			if (JapeSession.getProperty("excluir.usuario") != null) {
				localEntity.remove();
			} else {
				EntityVO vo = localEntity.getValueObject();
				((DynamicVO) vo).setProperty("CODPARC", BigDecimal.ZERO);
				localEntity.setValueObject(vo);
			}
		}

		Collection contaBancaria = entityFacade
				.findByDynamicFinder(new FinderWrapper("ContaBancaria", "CODPARC = ?", codParc));

		// Same single-match rule as for users, but the removal is governed by the session key
		// "excluir.adiantamento".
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
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// Records the delete for the checkout side through a WHERE-style string. CODPARC 150 with
		// NUVERSAO null gives "CODPARCEIRO = 150 AND NUVERSAO = 0", because asBigDecimalOrZero
		// turns a missing version into 0.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO vo = (DynamicVO) event.getVo();
			CheckoutUtil.addTFXADE(jdbc, "TPARCEIRO", 
					"CODPARCEIRO = " + vo.asBigDecimal("CODPARC") +
					" AND NUVERSAO = " + vo.asBigDecimalOrZero("NUVERSAO"));					
		}			

	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// Does not use the deleted record. The vendor code comes from the session property
		// "codigo.vendedor", and an empty string is treated as absent.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		String codVend = StringUtils.getEmptyAsNull(JapeSession.getPropertyAsString("codigo.vendedor"));
		if (codVend != null) {
			Collection vendedor = entityFacade
					.findByDynamicFinder(new FinderWrapper("Vendedor", "CODVEND = ?", BigDecimalUtil.valueOf(codVend)));
			// A Vendedor is removed only when exactly one matches and "excluir.vendedor" is set;
			// otherwise the vendor stays as it is.
			if (vendedor.size() == 1) {
				PersistentLocalEntity localEntity = (PersistentLocalEntity) vendedor.iterator().next();

				if (JapeSession.getProperty("excluir.vendedor") != null) {
					localEntity.remove();
				}
			}
		}

	}

	/**
	 * Runs after the row exists, so CODPARC already holds its final value, including any check
	 * digit added in beforeInsert. It opens its own JDBC wrapper from the DWF facade instead of
	 * the event's.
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

			// A missing row with CODCONTATO 0 for this partner triggers creation of the default
			// profile. If such a row already exists, no duplicate is created.
			if (!rset.next()) {
				inserePerfil(parVO.asBigDecimal("CODPARC"), parVO.asBigDecimal("CODTIPPARC"));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Starts from the entity's default value object, so every column not set here takes its
	 * default. CODCONTATO 0 matches the lookup in afterInsert. The returned entity is ignored by
	 * its only caller.
	 */
	private PersistentLocalEntity inserePerfil(BigDecimal codParc, BigDecimal codTipParc) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ppaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PerfilParceiro");
		ppaVO.setProperty("CODPARC", codParc);
		ppaVO.setProperty("CODTIPPARC", codTipParc);
		ppaVO.setProperty("CODCONTATO", BigDecimal.ZERO);
		return dwfEntityFacade.createEntity("PerfilParceiro", (EntityVO) ppaVO);
	}

	/**
	 * The order of steps matters. The duplicate-code check runs before the check digit is applied.
	 * The digit is applied before CODPARCMATRIZ defaults to CODPARC, so the head-office code gets
	 * the final value. Address-dependent checks run before the role flags get their defaults.
	 */
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The parameter must be a non-null Boolean; otherwise the cast or the unboxing throws
		// before any validation.
		boolean calcDigParc = ((Boolean) MGECoreParameter.getParameter("mge.calcula.digito.parceiro")).booleanValue();

		// The flag is inverted. The duplicate-code lookup runs only when a caller sets
		// "isNumeracaoAutomatica" to false. With the property absent it defaults to true and the
		// lookup is skipped.
		boolean validaIsAutoNum = !JapeSession.getPropertyAsBoolean("isNumeracaoAutomatica", true);
		if (validaIsAutoNum) {
			verificarCodigoParceiroJaUtilizado(vo);
		}

		BigDecimal codparc = vo.asBigDecimal("CODPARC");
		// A different session key, "parceiro.isAutoNum", together with the parameter, decides
		// whether ParceiroHellper.buildDigParc replaces the code.
		if ((calcDigParc) && (JapeSession.getPropertyAsBoolean("parceiro.isAutoNum", true))) {
			vo.setProperty("CODPARC", ParceiroHellper.buildDigParc(codparc));
		}

		// ehParceiroDoBrasil also returns true when no country parameter is set or the city has no
		// row, so the document checks run in those cases too.
		if (ehParceiroDoBrasil(event.getJdbcWrapper(), vo.asBigDecimal("CODCID"))) {
			validaCgcCpfInscricaoEstadual(vo, event.getJdbcWrapper());

			boolean aceitaInscEstadEmBranco = ((Boolean) MGECoreParameter
					.getParameter("com.aceita.inscricao.estadual.parceiro.branco")).booleanValue();

			// The IE format check is skipped only when MEIRJ is true and blank IEs are accepted by
			// parameter; either condition failing runs it.
			if ((!vo.asBoolean("MEIRJ")) || (!aceitaInscEstadEmBranco)) {
				validaCriticaIE(vo);
			}
		}

		if (vo.getProperty("RAZAOSOCIAL") == null) {
			vo.setProperty("RAZAOSOCIAL", vo.asString("NOMEPARC"));
		}
		if (vo.getProperty("CODPARCMATRIZ") == null) {
			vo.setProperty("CODPARCMATRIZ", vo.asBigDecimal("CODPARC"));
		}
		// EMAIL must be a single address (aceitaLista false). The NF-e and NFS-e fields accept
		// lists. During a prospect conversion those two are stored exactly as given, without
		// normalization or validation.
		vo.setProperty("EMAIL", getEmailValidado(vo.asString("EMAIL"), MENSAGEM_VALIDACAO_EMAIL, false));
		if (!JapeSession.getPropertyAsBoolean("convertendo.prospect.parceiro", false)) {
			vo.setProperty("EMAILNFE", getEmailValidado(vo.asString("EMAILNFE"), MENSAGEM_VALIDACAO_EMAIL_NFE, true));
			vo.setProperty("EMAILNFSE", getEmailValidado(vo.asString("EMAILNFSE"), MENSAGEM_VALIDACAO_EMAIL_NFSE, true));
		}
		// DTCAD is always overwritten with the current date, with the time cleared by
		// TimeUtils.clearTime, so any value the caller supplied is discarded.
		vo.setProperty("DTCAD", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
		// Runs before the defaults below, so a null TRANSPORTADORA also clears TRANSPPROPRIA.
		if (!"S".equals(vo.asString("TRANSPORTADORA"))) {
			vo.setProperty("TRANSPPROPRIA", null);
		}

		validaParceiroExterior(vo);

		validarEmailParceiroEnvioBoleto(vo);

		validaIpiDeEntradaESaida(vo);

		validaIdentificacaoEstrangeiro(vo);

		validarRegiaoAnalitica(vo);

		// Runs after validarRegiaoAnalitica, so the analytical check sees CODREG as the caller
		// supplied it, not the region derived here.
		insereRegiao(vo);

		// Defaults are skipped when a record is being copied, so null flags on a copy stay null.
		// setDefaultValue fills only nulls, so explicit values are never overwritten.
		if (!JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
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

		// The parameter is a comma-separated UF list; an empty string becomes null and skips the
		// check.
		String ufsValidamIE = StringUtils.getEmptyAsNull(
				(String) MGECoreParameter.getParameter("ufs.validam.ie.pela.classificacao.icms.parceiro"));
		if (ufsValidamIE != null) {
			validarInscEstadualIdentidade(vo, ufsValidamIE);
		}

		boolean bloquearVendaPrazoParceiroWeb = MGECoreParameter
				.getParameterAsBoolean("inclui.com.credito.bloqueado.parceiro.pedido.web");
		boolean ehParceiroWeb = JapeSession.getPropertyAsBoolean("br.com.meldaria.cad.ParceiroWeb", Boolean.FALSE);
		// Both conditions are required: a partner created through the web path gets BLOQUEAR "S"
		// only when the parameter is also on.
		if (ehParceiroWeb && bloquearVendaPrazoParceiroWeb) {
			vo.setProperty("BLOQUEAR", "S");
		}

		validarRazaoSocialBoletoRapido(vo);
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// An insert has no previous state, so null is passed as the old VO and
		// CheckoutUtil.hasChanged decides each field against it.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			validaAtualizacaoNUVERSAO(jdbc, vo, null);
		}			
				
	}

	/**
	 * The MAX over rows matching the exact code is SQL NULL when no row exists, so a non-null
	 * result means the code is taken. The error message includes the code.
	 */
	private void verificarCodigoParceiroJaUtilizado(DynamicVO vo) throws Exception {
		BigDecimal countCodigoParceiro = NativeSql.getBigDecimal("MAX(CODPARC)", "TGFPAR", "CODPARC= :CODPARC",
				vo.asBigDecimal("CODPARC"));
		if (countCodigoParceiro != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07531",
					new Exception(I18nServerSideBundle.getString("msgCodigoDoParceiroJaUtilizado",
							ParceiroListener.class, vo.asBigDecimal("CODPARC"))));
		}

	}

	/**
	 * Acts only in simplified registration mode. The neighbourhood's region is applied first and
	 * the city's region second, so the city wins. Example: neighbourhood 10 and city 20 gives 20;
	 * city 0 gives 10; both 0 leave CODREG unchanged.
	 */
	private void insereRegiao(DynamicVO vo) throws Exception {
		boolean ehParceiroSimplificado = JapeSession.getPropertyAsBoolean("br.com.meldaria.commons.parceiro.CadastroParceiroSimplificado",
				Boolean.FALSE);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (ehParceiroSimplificado) {
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
					new Object[] { Integer.valueOf(vo.asInt("CODCID")) });
			DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro",
					new Object[] { Integer.valueOf(vo.asInt("CODBAI")) });
			// A missing Bairro or Cidade row counts as region 0, which the checks below treat as
			// no region.
			BigDecimal codRegBai = bairroVO != null ? bairroVO.asBigDecimalOrZero("CODREG") : BigDecimal.ZERO;
			BigDecimal codRegCid = cidadeVO != null ? cidadeVO.asBigDecimalOrZero("CODREG") : BigDecimal.ZERO;

			if (codRegBai.intValue() != 0) {
				vo.setProperty("CODREG", codRegBai);
			}

			if (codRegCid.intValue() != 0) {
				vo.setProperty("CODREG", codRegCid);
			}
		}

	}

	private void validarRegiaoAnalitica(DynamicVO vo) throws Exception {

		if (!JapeSession.getPropertyAsBoolean(VALIDAR_REGIAO_ANALITICA, Boolean.TRUE)) {
			return;
		}
		// A null CODREG passes. Otherwise a Regiao row with that code and ANALITICA "S" must
		// exist.
		if (vo.asBigDecimal("CODREG") != null) {
			FinderWrapper finder = new FinderWrapper("Regiao", "this.CODREG = ? AND this.ANALITICA = ?",
					new Object[] { vo.asBigDecimal("CODREG"), "S" });
			
			Collection result = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			if (result.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05351", 
			    		new Exception("A Região deve ser analítica."));
			}
		}
	}

	private void validarEmailParceiroEnvioBoleto(DynamicVO vo) throws Exception {

		// The empty-string guard matters because "E-A".indexOf("") is 0 and would match. The
		// membership test is a substring test, so "E", "A", "-", "E-", "-A" and "E-A" all count as
		// e-mail delivery, and EMAILNFE must then be filled.
		if (StringUtils.getEmptyAsNull(vo.asString("TIPGERBOLCENT")) != null
				&& "E-A".indexOf(vo.asString("TIPGERBOLCENT")) != -1 && (StringUtils.isEmpty(vo.asString("EMAILNFE")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05352", 
		    		new Exception("Parceiro configurado para receber boletos por e-mail. Preencha o campo 'E-mail p/ envio NF-e'."));
		}

	}

	/**
	 * PERCJURO, PERCMULTA and TIPJURO must be all filled or all empty, and every failure raises
	 * the same error. Example: PERCJURO 2 with PERCMULTA null fails the first test; all three null
	 * pass; an empty TIPJURO string counts as missing.
	 */
	private void validarMultasJuros(DynamicVO vo) throws Exception {
		if ((vo.asBigDecimal("PERCJURO") != null)
				&& ((vo.asBigDecimal("PERCMULTA") == null)
						|| (StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) == null))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05353", 
		    		new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class)));			
		}
		if ((vo.asBigDecimal("PERCMULTA") != null) && ((vo.asBigDecimal("PERCJURO") == null)
				|| (StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) == null))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05353", 
		    		new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class)));		
		}
		if ((StringUtils.getEmptyAsNull(vo.asString("TIPJURO")) != null)
				&& ((vo.asBigDecimal("PERCMULTA") == null) || (vo.asBigDecimal("PERCJURO") == null))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05353", 
		    		new Exception(I18nServerSideBundle.getString("ehNecessarioPreencherCampos", ParceiroListener.class)));			
		}
	}

	/**
	 * Sets CLIENTE to "S" only when none of the nine role flags checked here is "S"; any single
	 * "S" leaves the record untouched.
	 */
	private void defineClienteComoPadrao(DynamicVO vo) {
		if ("S".equals(vo.asString("CLIENTE"))) {
			return;
		}
		if ("S".equals(vo.asString("FORNECEDOR"))) {
			return;
		}
		if ("S".equals(vo.asString("VENDEDOR"))) {
			return;
		}
		if ("S".equals(vo.asString("TRANSPORTADORA"))) {
			return;
		}
		if ("S".equals(vo.asString("AGENCIA"))) {
			return;
		}
		if ("S".equals(vo.asString("CTAADIANT"))) {
			return;
		}
		if ("S".equals(vo.asString("MEDICO"))) {
			return;
		}
		if ("S".equals(vo.asString("MOTORISTA"))) {
			return;
		}
		if ("S".equals(vo.asString("USUARIO"))) {
			return;
		}
		vo.setProperty("CLIENTE", "S");
	}

	/**
	 * Replaces only null; an empty string or any other value is kept as it is.
	 */
	private void setDefaultValue(DynamicVO vo, String fieldName, Object defaultValue) {
		if (vo.getProperty(fieldName) == null) {
			vo.setProperty(fieldName, defaultValue);
		}
	}

	/**
	 * Validations that depend on a field run only when ModifingFields reports that field as
	 * changed. The address, region, e-mail-for-boleto and exterior checks run on every update.
	 * When this method changes the VO itself, it calls setReavaliate(true).
	 */
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Partner 0 is the code that beforeDelete and retirarAssociacao assign to detached rows;
		// an update to the record whose stored CODPARC is 0 is refused.
		if (BigDecimal.ZERO.equals(modFields.getOldValue("CODPARC"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05354", 
		    		new PersistenceException(I18nServerSideBundle.getString("naoPodeAlterParceiroProtegido", ParceiroListener.class)));			
		}

		// The literal key equals VALIDAR_IE. Setting it to false in the session skips the CGC/CPF
		// and IE checks for this update only.
		if ((JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.TRUE) == true)
				&& (ehParceiroDoBrasil(event.getJdbcWrapper(), vo.asBigDecimal("CODCID")))) {
			validaCgcCpfInscricaoEstadual(vo, event.getJdbcWrapper());

			boolean aceitaInscEstadEmBranco = ((Boolean) MGECoreParameter
					.getParameter("com.aceita.inscricao.estadual.parceiro.branco")).booleanValue();

			if ((!vo.asBoolean("MEIRJ")) || (!aceitaInscEstadEmBranco)) {
				validaCriticaIE(vo);
			}
		}

		if (modFields.isModifing("EMAIL")) {
			// The new value comes from ModifingFields rather than the VO and is cast to String,
			// then normalized and written back into the VO.
			vo.setProperty("EMAIL",
					getEmailValidado((String) modFields.getNewValue("EMAIL"), MENSAGEM_VALIDACAO_EMAIL, false));

			modFields.setReavaliate(true);
		}

		if (modFields.isModifing("EMAILNFE")) {
			vo.setProperty("EMAILNFE",
					getEmailValidado((String) modFields.getNewValue("EMAILNFE"), MENSAGEM_VALIDACAO_EMAIL_NFE, true));

			modFields.setReavaliate(true);
		}

		if (modFields.isModifing("EMAILNFSE")) {
			vo.setProperty("EMAILNFSE",
					getEmailValidado((String) modFields.getNewValue("EMAILNFSE"), MENSAGEM_VALIDACAO_EMAIL_NFSE, true));

			modFields.setReavaliate(true);
		}

		if (modFields.isModifingAny("TEMIPI,CSTIPIENT,CSTIPISAI")) {
			validaIpiDeEntradaESaida(vo);
		}

		// Any change to the address parts clears LATITUDE and LONGITUDE, so coordinates never stay
		// paired with a different address.
		if (modFields.isModifingAny("CODEND,NUMEND,CODBAI,CODCID,CEP")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			modFields.setReavaliate(true);
		}

		// Runs on every update, not only when TRANSPORTADORA changes, so a non-carrier can never
		// keep TRANSPPROPRIA.
		if (!"S".equals(vo.asString("TRANSPORTADORA"))) {
			vo.setProperty("TRANSPPROPRIA", null);
			modFields.setReavaliate(true);
		}

		// SEXO is cleared in the VO before the throw, but the exception aborts the update anyway.
		// This test comes first, so changing SEXO and switching to legal entity in the same update
		// fails.
		if ((modFields.isModifing("SEXO")) && ("J".equals(vo.asString("TIPPESSOA")))) {
			vo.setProperty("SEXO", null);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05718", 
		    		new Exception("O campo Sexo não pode ser selecionado, para tipo de Pessoa Jurídica."));
		}

		// Switching a record to "J" without touching SEXO clears it silently instead of failing.
		if ((modFields.isModifing("TIPPESSOA")) && ("J".equals(vo.asString("TIPPESSOA")))) {
			vo.setProperty("SEXO", null);
		}

		// Each session flag detaches or removes this partner's links only when its property is
		// present; the values are not read.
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

		if (modFields.isModifingAny("PERCJURO,PERCMULTA,TIPJURO")) {
			validarMultasJuros(vo);
		}

		if (modFields.isModifingAny("IDESTRANGEIRO")) {
			validaIdentificacaoEstrangeiro(vo);
		}

		if (modFields
				.isModifingAny("INTEGRAECONECT,SENHAECONECT,LIMCRED,DIAFECHAECONECT,DIAPAGTOECONECT,CODTAB") == true) {
			validaIntegracaoEConect(vo);
		}

		validaParceiroExterior(vo);

		validarEmailParceiroEnvioBoleto(vo);

		validarRegiaoAnalitica(vo);

		insereRegiao(vo);

		String ufsValidamIE = StringUtils.getEmptyAsNull(
				(String) MGECoreParameter.getParameter("ufs.validam.ie.pela.classificacao.icms.parceiro"));
		// Needs both the parameter and a change to CLASSIFICMS or IDENTINSCESTAD; otherwise an
		// existing exempt IE is not rechecked.
		if (((ufsValidamIE != null) && (modFields.isModifingAny("CLASSIFICMS,IDENTINSCESTAD")))) {
			validarInscEstadualIdentidade(vo, ufsValidamIE);
		}

		if (modFields.isModifing("TIPPESSOA") || modFields.isModifing("EXIGENOMEPARC")) {
			validarRazaoSocialBoletoRapido(vo);
		}
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			// The old VO from the event lets validaAtualizacaoNUVERSAO compare each tracked field
			// with its stored value.
			DynamicVO old_vo = (DynamicVO) event.getOldVO();
			validaAtualizacaoNUVERSAO(jdbc, vo, old_vo);
		}	
		
	}

	private void validaIntegracaoEConect(DynamicVO vo) throws Exception {
		// Every rule below applies only when the SASUtil optional "30676" is present and
		// INTEGRAECONECT is true.
		if ((SASUtil.temOpcional("30676")) && (vo.asBoolean("INTEGRAECONECT") == true)) {
			// intValue truncates, so a credit limit of 0.5 becomes 0 and is rejected like a
			// missing one.
			if (vo.asBigDecimalOrZero("LIMCRED").intValue() <= 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05361", 
			    		new Exception(I18nServerSideBundle.getString("msgLimCredObrigatoria", ParceiroListener.class)));			
			}
			if (StringUtils.isEmpty(vo.asString("SENHAECONECT"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05360", 
			    		new Exception(I18nServerSideBundle.getString("msgSenhaEConectObrigatoria", ParceiroListener.class)));			
			}
			// When filled, the value must be comma-separated positive integers without spaces or
			// leading zeros: "30,60,90" passes, while "30, 60", "0,30" and "30," fail.
			if ((!StringUtils.isEmpty(vo.asString("PRAZOPARCECONECT")))
					&& (!vo.asString("PRAZOPARCECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05359", 
			    		new IllegalArgumentException(I18nServerSideBundle.getString("msgPrazoParcEConectIncorreto", ParceiroListener.class)));							
			}
			if ((!StringUtils.isEmpty(vo.asString("PARCELAMECONECT")))
					&& (!vo.asString("PARCELAMECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05358", 
			    		new IllegalArgumentException(I18nServerSideBundle.getString("msgParcelamentoEConectIncorreto", ParceiroListener.class)));								
			}
			// Closing and payment days must fall in 1..31; a null field becomes 0 and fails.
			if ((vo.asBigDecimalOrZero("DIAFECHAECONECT").intValue() <= 0)
					|| (vo.asBigDecimalOrZero("DIAFECHAECONECT").intValue() > 31)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05357", 
			    		new Exception(I18nServerSideBundle.getString("msgDiaFechaObrigatoria", ParceiroListener.class)));			
			}
			if ((vo.asBigDecimalOrZero("DIAPAGTOECONECT").intValue() <= 0)
					|| (vo.asBigDecimalOrZero("DIAPAGTOECONECT").intValue() > 31)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05356", 
			    		new Exception(I18nServerSideBundle.getString("msgDiaPagtoObrigatoria", ParceiroListener.class)));			
			}
			// A price table code of 0 or more must point to a NomeTabelasPreco row whose
			// INTEGRAECONECT is true; a null code skips this rule.
			if ((vo.asBigDecimal("CODTAB") != null) && (vo.asBigDecimal("CODTAB").compareTo(BigDecimal.ZERO) >= 0)) {
				DynamicVO tabPrecoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"NomeTabelasPreco", vo.asBigDecimalOrZero("CODTAB"));
				if (!(tabPrecoVO.asBoolean("INTEGRAECONECT"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05355", 
				    		new Exception(I18nServerSideBundle.getString("msgTabPrecoNaoEConect", ParceiroListener.class)));							
				}
			}
		}
	}

	/**
	 * Only the first row each finder returns is removed; any further PrazoPorParceiro or
	 * MarcaParceiro rows for this partner remain.
	 */
	private void retiraAssociacaoFornecedor(EntityFacade entityFacade, DynamicVO vo) throws Exception {
		Collection prazosParceiro = entityFacade.findByDynamicFinder(new FinderWrapper("PrazoPorParceiro",
				"this.CODPARC = ?", new Object[] { vo.asBigDecimal("CODPARC") }));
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
	 * The parameter selects the mode: 0 or less skips the format check, 1 makes an invalid IE
	 * throw, and any other positive value sends a message to the client and lets the save
	 * continue. The exemption spelling is enforced in every mode.
	 */
	private void validaCriticaIE(DynamicVO vo) throws Exception {
		BigDecimal paramCriticaIE = (BigDecimal) MGECoreParameter.getParameter("mge.critica.inscricao.estadual");
		String ie = StringUtils.getNullAsEmpty(vo.asString("IDENTINSCESTAD")).trim();

		// After trimming, any spelling containing "ISENT" other than exactly "ISENTO" is rejected.
		// Example: "Isento" or "ISENTA" fail, while "ISENTO" passes and skips the format check
		// below.
		if ((ie.toUpperCase().contains("ISENT")) && (!(ie.equals("ISENTO")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05362", 
		    		new PersistenceException(I18nServerSideBundle.getString("inseriraPalavraIsento", ParceiroListener.class)));			
		}

		if ((paramCriticaIE.intValue() > 0) && (!"ISENTO".equals(ie))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cidadeVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
					new Object[] { vo.asBigDecimal("CODCID") });
			String siglaUF = cidadeVo.asString("UnidadeFederativa.UF");

			InscricaoEstadual inscEst = null;
			// Any exception from resolving the UF through UF.valueOf or from setNumber, including
			// a UF the enum does not know, is reported as an invalid UF.
			try {
				inscEst = UF.valueOf(siglaUF).getInscricaoEstadual();
				inscEst.setNumber(ie);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05833", 
			    		new Exception(I18nServerSideBundle.getString("msgUFInvalida", ParceiroListener.class)));
				
			}

			if (!inscEst.isValid()) {
				if ("J".equals(vo.asString("TIPPESSOA"))) {
					// A legal entity in MG classified "P" with a non-empty IE not starting with
					// "PR" gets the rural-producer message; every other invalid IE gets the
					// general IE message.
					if (("P".equals(vo.asString("CLASSIFICMS"))) && (StringUtils.getEmptyAsNull(ie) != null)
							&& (!(ie.toUpperCase().startsWith("PR"))) && ("MG".equals(siglaUF))) {
						if (paramCriticaIE.intValue() == 1) {
							throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05364", 
						    		new PersistenceException(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class)));							
						}
						enviaMensagemAoCliente(
								I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
					} else {
						if (paramCriticaIE.intValue() == 1) {
							throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05363", 
						    		new PersistenceException(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class)));										
						}
						enviaMensagemAoCliente(
								I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
					}
				} else if ("F".equals(vo.asString("TIPPESSOA"))) {
					// For an individual, an invalid IE is reported only when CLASSIFICMS is "P"
					// and the IE is non-empty; otherwise the save continues without a message. Any
					// other TIPPESSOA is never reported.
					if (("P".equals(vo.asString("CLASSIFICMS"))) && (StringUtils.getEmptyAsNull(ie) != null)) {
						if ((!(ie.toUpperCase().startsWith("PR"))) && ("MG".equals(siglaUF))) {
							if (paramCriticaIE.intValue() == 1) {
								throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05364", 
							    		new PersistenceException(I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class)));									
							}
							enviaMensagemAoCliente(
									I18nServerSideBundle.getString("mensagemProdutorRural", ParceiroListener.class));
						} else {
							if (paramCriticaIE.intValue() == 1) {
								throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05363", 
							    		new PersistenceException(I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class)));												
							}
							enviaMensagemAoCliente(
									I18nServerSideBundle.getString("mensagemInscricaoEstadual", ParceiroListener.class));
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the text in a "mensagem" element with attribute "msg" and queues it as a client event
	 * on the current ServiceContext; it does not interrupt the save.
	 */
	private void enviaMensagemAoCliente(String msg) {
		Element elementMensagem = new Element("mensagem");
		elementMensagem.setAttribute("msg", msg);
		ServiceContext.getCurrent().addClientEvent("parceiro.mostra.mensagem.criticaie", elementMensagem);
	}

	/**
	 * Returns true unless a country parameter is set and the city's country differs. Example:
	 * parameter 5 with city country 5 gives true, 7 gives false; a parameter of 0 or a city
	 * without a row gives true without comparing.
	 */
	private boolean ehParceiroDoBrasil(JdbcWrapper jdbc, BigDecimal codCid) throws Exception {
		boolean result = true;
		BigDecimal codPais = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil"));

		if (codPais.intValue() != 0) {
			NativeSql sqlPais = new NativeSql(jdbc);
			// The query text is loaded from the resource "queBuscaPais.sql" next to this class,
			// and it must bind the named parameter CODCID.
			sqlPais.loadSql(getClass(), "queBuscaPais.sql");
			sqlPais.setNamedParameter("CODCID", codCid);
			ResultSet rs = sqlPais.executeQuery();
			if (rs.next()) {
				result = rs.getInt("CODPAIS") == codPais.intValue();
			}
		}
		return result;
	}

	/**
	 * Strips every non-digit from CGC_CPF, so "123.456.789-01" becomes "12345678901". A value with
	 * no digits left becomes null, and a null or empty value is left untouched.
	 */
	public void updateRequired(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String cgcCpf = StringUtils.getEmptyAsNull((String) vo.getProperty("CGC_CPF"));
		if (cgcCpf != null) {
			cgcCpf = StringUtils.getEmptyAsNull(cgcCpf.replaceAll("[^\\d]", ""));
			vo.setProperty("CGC_CPF", cgcCpf);

		}
	}

	/**
	 * Unlike beforeDelete, every matching row is re-pointed to partner 0, whatever the count.
	 */
	private void retirarAssociacao(EntityFacade entityFacade, String entityName, DynamicVO vo) throws Exception {
		Collection coll = entityFacade.findByDynamicFinder(
				new FinderWrapper(entityName, "this.CODPARC = ?", new Object[] { vo.asBigDecimal("CODPARC") }));
		for (Iterator ite = coll.iterator(); ite.hasNext();) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) ite.next();
			EntityVO entityVo = localEntity.getValueObject();
			((DynamicVO) entityVo).setProperty("CODPARC", BigDecimal.ZERO);
			localEntity.setValueObject(entityVo);
		}
	}

	/**
	 * The checks run in order and the first failure throws. Presence, length for F (11) and J
	 * (14), IE presence, MEIRJ against IE, blank-CGC rule, duplicates, and then the CGC and
	 * rural-producer checksums. aceitaInscEstadEmBranco and aceitaIEParcBranco read the same
	 * parameter.
	 */
	private void validaCgcCpfInscricaoEstadual(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		boolean aceitaCgcCpfEmBranco = ((Boolean) MGECoreParameter.getParameter("com.aceita.cgccpf.parceiro.branco"))
				.booleanValue();
		boolean aceitaInscEstadEmBranco = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.inscricao.estadual.parceiro.branco")).booleanValue();
		boolean aceitaCgcCpfRepetido = ((Boolean) MGECoreParameter.getParameter("com.aceita.cgccpf.parceiro.repetido"))
				.booleanValue();
		// The rural and foreign duplicate exceptions apply only to records that qualify:
		// CLASSIFICMS "P", or a non-empty IDESTRANGEIRO.
		boolean aceitaCgcCpfRepetidoRural = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.cgccpf.parceiro.repetido.produtor.rural")).booleanValue()
				&& "P".equals(vo.asString("CLASSIFICMS"));
		boolean aceitaInscEstRepetida = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.inscricao.estadual.parceiro.repetido")).booleanValue();
		boolean aceitaCgcCpfEstRepetido = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.cgccpf.parceiro.estrangeiro.repetido")).booleanValue()
				&& (StringUtils.isNotEmpty(vo.asString("IDESTRANGEIRO")));
		boolean aceitaIEParcBranco = ((Boolean) MGECoreParameter
				.getParameter("com.aceita.inscricao.estadual.parceiro.branco")).booleanValue();
		boolean permitirIeParaMei = ((Boolean) MGECoreParameter.getParameter("com.permitir.ie.para.mei"))
				.booleanValue();

		boolean ehConversaoProspectParceiro = JapeSession.getPropertyAsBoolean("convertendo.prospect.parceiro", false);
		boolean ehParceiroSimplificado = JapeSession.getPropertyAsBoolean("br.com.meldaria.commons.parceiro.CadastroParceiroSimplificado",
				Boolean.FALSE);

		// Simplified registration swaps in the ".f2" parameter for the blank-CGC rule only; the
		// other flags stay as read.
		if (ehParceiroSimplificado) {
			aceitaCgcCpfEmBranco = ((Boolean) MGECoreParameter.getParameter("com.aceita.cgccpf.parceiro.branco.f2"))
					.booleanValue();
		}

		String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC_CPF"));
		String inscEstad = StringUtils.getEmptyAsNull(vo.asString("IDENTINSCESTAD"));

		if ((aceitaCgcCpfEmBranco == false) && (cgcCpf == null)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05365", 
		    		new PersistenceException(I18nServerSideBundle.getString("cgcCpfDevSerInformado", ParceiroListener.class)));						
		}
		// Length is measured on the stored string, so a CPF saved with punctuation fails here
		// unless updateRequired has already stripped it.
		if ((cgcCpf != null) && (cgcCpf.length() != 11) && ("F".equals(vo.asString("TIPPESSOA")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05366", 
		    		new PersistenceException(I18nServerSideBundle.getString("tamCNPJCPFinvalidoPessoaFisica", ParceiroListener.class)));										
		}

		if ((cgcCpf != null) && (cgcCpf.length() != 14) && ("J".equals(vo.asString("TIPPESSOA")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05367", 
		    		new PersistenceException(I18nServerSideBundle.getString("tamCNPJCPFinvalidPessoaJuridica", ParceiroListener.class)));												
		}

		if ((!"S".equals(vo.asString("MEIRJ"))) && (!aceitaInscEstadEmBranco) && ("J".equals(vo.asString("TIPPESSOA")))
				&& (inscEstad == null)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05368", 
		    		new PersistenceException(I18nServerSideBundle.getString("inscrEstadualDevSerInformada", ParceiroListener.class)));																
		}

		// A prospect conversion with blank IE accepted enters this branch even without an IE, so
		// MEIRJ "S" is then rejected unless IE is allowed for it.
		if ((inscEstad != null) || ((ehConversaoProspectParceiro) && (aceitaIEParcBranco))) {
			if (("S".equals(vo.asString("MEIRJ"))) && (!permitirIeParaMei)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05369", 
			    		new PersistenceException(I18nServerSideBundle.getString("qdoMEIestiverMarcadoInscEstIdent", ParceiroListener.class)));																
			}
		} else if ((!"C".equals(vo.asString("CLASSIFICMS"))) && (!"S".equals(vo.asString("MEIRJ")))
				&& ("J".equals(vo.asString("TIPPESSOA"))) && (!"P".equals(vo.asString("CLASSIFICMS")))
				&& (!ParceiroHellper.ehExportador(vo.asInt("CODPARC")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05370", 
		    		new PersistenceException(I18nServerSideBundle.getString("naAusenciaInscEstIdentApenasICMSConsProd", ParceiroListener.class)));																		
		}

		// Together with the presence rule above, a blank CGC/CPF is accepted only for CLASSIFICMS
		// "C".
		if ((cgcCpf == null) && (!"C".equals(vo.asString("CLASSIFICMS")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05371", 
		    		new PersistenceException(I18nServerSideBundle.getString("naAusenciaCgcCpfApenasIcmsConsumidorFinal", ParceiroListener.class)));																				
		}

		// Any one of the three acceptance flags turns the duplicate search off. CODPARC <> ?
		// leaves the record itself out, and the message names the first other partner found.
		if ((cgcCpf != null) && (aceitaCgcCpfRepetido == false) && (aceitaCgcCpfEstRepetido == false)
				&& (aceitaCgcCpfRepetidoRural == false)) {
			NativeSql sql = new NativeSql(jdbc);
			sql.addParameter(vo.asBigDecimal("CODPARC"));
			sql.addParameter(cgcCpf);
			ResultSet rset = sql
					.executeQuery("SELECT RTRIM(NOMEPARC) FROM TGFPAR WHERE CODPARC <> ? AND CGC_CPF = ?");
			if (rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05372", 
				    		new PersistenceException(I18nServerSideBundle.getString("cnpjCpfJaexistentePraParceiro", ParceiroListener.class) + ": '" + rset.getString(1)));																					
			}
		}

		// "ISENTO" in any letter case is never treated as a duplicate IE.
		if ((inscEstad != null) && (!"ISENTO".equals(inscEstad.toUpperCase())) && (aceitaInscEstRepetida == false)
				&& (aceitaCgcCpfEstRepetido == false)) {
			NativeSql sql = new NativeSql(jdbc);
			sql.addParameter(vo.asBigDecimal("CODPARC"));
			sql.addParameter(inscEstad);

			ResultSet rset = sql.executeQuery(
					"SELECT RTRIM(NOMEPARC) FROM TGFPAR WHERE CODPARC <> ? AND IDENTINSCESTAD = ?");
			if (rset.next()) {
				String paramPermiteIEUF = StringUtils.getEmptyAsNull(MGECoreParameter
						.getParameterAsString("mgecore.permite.ie.repetida.transportadora"));
				boolean ierepettransp = false;
				if (paramPermiteIEUF != null) {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							new Object[] { vo.asBigDecimal("CODCID") }, CidadeVO.class);

					// Both sides are trimmed but compared with case, so a parameter " SP,RJ"
					// matches a city UF "SP" but "sp" does not.
					String ufParc = StringUtils.trim(cidadeVO.asString("UnidadeFederativa.UF"));
					String[] listIEUF = paramPermiteIEUF.split(",");

					boolean permiteIEUF = false;
					for (int i = 0; i < listIEUF.length; i++) {
						if (ufParc.equals(StringUtils.trim(listIEUF[i]))) {
							permiteIEUF = true;
						}
					}

					boolean autorizado = JapeSession.getPropertyAsBoolean("pode.repetir.ie.transp", Boolean.FALSE);

					// A listed UF plus a carrier without session authorization raises the client
					// event and cancels the service, but only if the event is registered.
					// Otherwise it falls through to the duplicate error. An authorized session
					// accepts the duplicate once the parameter is non-empty, whatever the UF or
					// carrier flag.
					if ((permiteIEUF) && ("S".equals(vo.asString("TRANSPORTADORA"))) && (!autorizado)) {
						String parceiroIE = rset.getString(1);
						Element eventElement = new Element("event");
						eventElement.setAttribute("message", parceiroIE);
						if (ServiceContext.getCurrent()
								.clientEventIsRegistered("br.com.meldaria.mgecore.ie.repetida.transportadora")) {
							ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecore.ie.repetida.transportadora", eventElement);
							throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05834", 
						    		new ServiceCanceledException());					
						}
					} else if (autorizado) {
						ierepettransp = true;
					}
				}
				if (!ierepettransp) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05373", 
				    		new PersistenceException(I18nServerSideBundle.getString("inscrEstJaExistentePart", ParceiroListener.class) + ": " + rset.getString(1)));																				
				}
			}
		}

		if (cgcCpf != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			// Picks the checksum type: type 1 for individuals and for 11-digit values; type 2 for
			// legal entities and 14-digit values. A non-individual with another length gets no
			// type set before validation.
			if ((!"F".equals(vo.asString("TIPPESSOA"))) && (cgcCpf.length() != 11)) {
				if (("J".equals(vo.asString("TIPPESSOA"))) || (cgcCpf.length() == 14)) {
					validador.setTypenumber(2);
				}
			} else {
				validador.setTypenumber(1);
			}
			validador.setNumber(cgcCpf);

			if (!validador.isValid()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05374", 
			    		new PersistenceException("CNPJ/CPF inválido."));																		
			}
		}

		String cpfProdRural = StringUtils.getEmptyAsNull(vo.asString("CPFPRODRURAL"));
		// The rural-producer document is always checked as type 1, the type used for 11-digit
		// values above.
		if (cpfProdRural != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setTypenumber(1);
			validador.setNumber(cpfProdRural);
			if (!validador.isValid()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05375", 
			    		new PersistenceException("CPF Produtor Rural inválido."));																					
			}
		}
	}

	private void validaIpiDeEntradaESaida(DynamicVO vo) throws Exception {
		// Delegates to ComercialUtils.validaCstIpiInformada only when TEMIPI is "N"; any other
		// value, null included, skips the call.
		if ("N".equals(vo.asString("TEMIPI"))) {
			ComercialUtils.validaCstIpiInformada(vo.asBigDecimal("CSTIPIENT"), vo.asBigDecimal("CSTIPISAI"));
		}
	}

	private String getEmailValidado(String email, String mensagemErro, boolean aceitaLista) throws Exception {
		email = StringUtils.getEmptyAsNull(email);

		if (email == null) {
			return null;
		}

		String[] listaEmails = email.toLowerCase().replace(",", ";").split(";");

		if ((!aceitaLista) && (listaEmails.length > 1)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05378", 
		    		new PersistenceException(String.format(mensagemErro, email)));																					
		}

		StringBuilder stb = new StringBuilder();

		for (String mail : listaEmails) {
			if (!ValidadorEmail.isValid(mail)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05379", 
			    		new PersistenceException(String.format(mensagemErro, mail)));																								
			}

			if (stb.length() > 0) {
				stb.append(";");
			}

			stb.append(mail);
		}

		return stb.toString();
	}

	private void validaIdentificacaoEstrangeiro(DynamicVO vo) throws Exception {
		// A non-empty foreign identification must have 5 to 20 characters; "AB12" (4) fails, and
		// null or empty passes.
		if ((StringUtils.isNotEmpty(vo.asString("IDESTRANGEIRO"))) && ((vo.asString("IDESTRANGEIRO").length() < 5)
				|| (vo.asString("IDESTRANGEIRO").length() > 20))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05380", 
		    		new Exception(I18nServerSideBundle.getString("campoIDEstrangeiroParceiroValidacaoMinMaxCaracteres", ParceiroListener.class)));							
		}

	}

	/**
	 * The rule applies only to partners whose city UF is in the parameter list. For them, an IE
	 * starting with "ISE" in any case is refused when CLASSIFICMS is one of the "P-R" values.
	 */
	private void validarInscEstadualIdentidade(DynamicVO parceiroVO, String ufsValidamIE) throws Exception {
		Set<String> paramListUFsValidamIE = getListaUFsValidamIE(ufsValidamIE);
		if (paramListUFsValidamIE.contains(getUFParceiro(parceiroVO))) {
			String classifIcms = StringUtils.getNullAsEmpty(parceiroVO.asString("CLASSIFICMS"));
			String inscrEstadual = StringUtils.getNullAsEmpty(parceiroVO.asString("IDENTINSCESTAD"));

			// The length guard is needed because "P-R".indexOf("") is 0. The test is a substring
			// test, so "P", "R", "-", "P-", "-R" and "P-R" all match.
			if ((classifIcms.length() > 0) && ("P-R".indexOf(classifIcms) > -1)
					&& (inscrEstadual.toUpperCase().startsWith("ISE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05571", 
			    		new Exception(I18nServerSideBundle.getString("msgInscricaoEstadualIdentidade", ParceiroListener.class)));									
			}
		}
	}

	/**
	 * Splits the comma list, trims and uppercases each entry, and collects them in a set, so " sp,
	 * RJ,SP" gives {SP, RJ}. A null list gives an empty set.
	 */
	private Set<String> getListaUFsValidamIE(String ufsValidamIE) throws Exception {

		Set<String> paramListUFsValidamIE = new HashSet<>();
		if (ufsValidamIE != null) {
			String[] vUfs = ufsValidamIE.split(",");
			for (String uf : vUfs) {
				paramListUFsValidamIE.add(StringUtils.trim(uf).toUpperCase());
			}
		}
		return paramListUFsValidamIE;
	}

	/**
	 * Trimmed and uppercased so that it compares equal to the entries built by
	 * getListaUFsValidamIE.
	 */
	private String getUFParceiro(DynamicVO parceiroVO) throws Exception {
		DynamicVO cidadeVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade",
				new Object[] { parceiroVO.asBigDecimal("CODCID") });
		return StringUtils.trim(cidadeVo.asString("UnidadeFederativa.UF")).toUpperCase();
	}

	private void validarRazaoSocialBoletoRapido(DynamicVO vo) throws Exception {
		// An individual cannot require the company name on the quick boleto; EXIGENOMEPARC is read
		// with asBoolean.
		if ("F".equals(vo.asString("TIPPESSOA")) && vo.asBoolean("EXIGENOMEPARC")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06932", 
		    		new Exception("Não é possível usar razão social no Boleto Rápido, para Pessoa Física!"));
		}
	}

	/**
	 * For a city whose UF is not "EX", clears TPFONTEPAG and TPIRRFEXT on the partner's
	 * ComplementoParc and saves it. The city lookup sits outside the try, so its exceptions
	 * propagate. Any exception from reading the UF onward, such as a missing complement or a
	 * failed save, ends the method quietly and lets the partner save continue.
	 */
	private void validaParceiroExterior(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", vo.asBigDecimal("CODCID"));
		try {
			if (!"EX".equals(cidadeVO.asString("UnidadeFederativa.UF"))) {
				DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("ComplementoParc", vo.asBigDecimal("CODPARC"));
				complementoParcVO.setProperty("TPFONTEPAG", null);
				complementoParcVO.setProperty("TPIRRFEXT", null);

				dwfEntityFacade.saveEntity("ComplementoParc", (EntityVO) complementoParcVO);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Sets ATUNUVERSAO to "S" when CheckoutUtil.hasChanged reports a difference in any tracked
	 * field between the new and old VO; it never writes any other value. On insert the old VO is
	 * null.
	 */
	private void validaAtualizacaoNUVERSAO(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
		if (CheckoutUtil.hasChanged(vo, old_vo, "CODPARC") 
				|| CheckoutUtil.hasChanged(vo, old_vo, "NOMEPARC")
				|| CheckoutUtil.hasChanged(vo, old_vo, "RAZAOSOCIAL")
				|| CheckoutUtil.hasChanged(vo, old_vo, "TIPPESSOA")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODEND")
				|| CheckoutUtil.hasChanged(vo, old_vo, "NUMEND")
				|| CheckoutUtil.hasChanged(vo, old_vo, "COMPLEMENTO")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODBAI")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODCID")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODREG")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CEP")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CAIXAPOSTAL")
				|| CheckoutUtil.hasChanged(vo, old_vo, "TELEFONE")
				|| CheckoutUtil.hasChanged(vo, old_vo, "RAMAL")
				|| CheckoutUtil.hasChanged(vo, old_vo, "FAX")
				|| CheckoutUtil.hasChanged(vo, old_vo, "EMAIL")
				|| CheckoutUtil.hasChanged(vo, old_vo, "DTNASC")
				|| CheckoutUtil.hasChanged(vo, old_vo, "IDENTINSCESTAD")
				|| CheckoutUtil.hasChanged(vo, old_vo, "INSCESTADNAUF")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CGC_CPF")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODTAB")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODTAB")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CLIENTE")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CLIENTE")
				|| CheckoutUtil.hasChanged(vo, old_vo, "ATIVO")
				|| CheckoutUtil.hasChanged(vo, old_vo, "GRUPOAUTOR")
				|| CheckoutUtil.hasChanged(vo, old_vo, "LIMCRED")
				|| CheckoutUtil.hasChanged(vo, old_vo, "BLOQUEAR")
				|| CheckoutUtil.hasChanged(vo, old_vo, "INSCMUN")
				|| CheckoutUtil.hasChanged(vo, old_vo, "RETEMPIS")
				|| CheckoutUtil.hasChanged(vo, old_vo, "RETEMCOFINS")
				|| CheckoutUtil.hasChanged(vo, old_vo, "RETEMCSL")
				|| CheckoutUtil.hasChanged(vo, old_vo, "SIMPLES")
				|| CheckoutUtil.hasChanged(vo, old_vo, "SEXO")
				|| CheckoutUtil.hasChanged(vo, old_vo, "VENDAMIN")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODTAB")
				) {
				vo.setProperty("ATUNUVERSAO", "S");
			}
	}	
}
