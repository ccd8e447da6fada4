package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Class: Tela TCBDMT - Validações específicas para Hierarquia Demonstrativos
 * Contábeis
 *
 */
public class HierarquiaDemonstrativoListener extends PersistenceEventAdapter {

	/**
	 * Sentinel stored in CODDMTPAI for level-1 rows, which have no parent. A row at any deeper
	 * level must never end up with it.
	 */
	private static final String PAI_DE_TODOS = "-999999999";

	/**
	 * CODTDM value whose rows may have at most one AGRUPDLPA = 'S' row per company and type.
	 */
	private static final int DMPL_DLPA = 3;

	/**
	 * Opened at the start of each before* handler and closed in its finally block. The private
	 * query helpers read it, so they may only run inside a handler.
	 */
	private JdbcWrapper jdbc;

	/**
	 * Set by beforeUpdate before validacoes runs, which reads it.
	 */
	private ModifingFields modifingFields;

	/**
	 * Executa validações 'Antes de Inserir' para Hierarquia Demonstrativos
	 * Contábeis.
	 *
	 * @param event persistence event
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		jdbc = openSessionJdbc();

		try {

			DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();

			// Calcula o grau da conta hierarquica.
			int grau = calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
			// GRAU must be stored before buscaPai, which reads it back from the VO to decide how
			// many levels to strip.
			hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));

			// Busca codigo do pai pela classificacao
			// E o 'pai de todos' se ele tem que ser 'PAI_DE_TODOS'
			String codDmtPai = buscaPai(hierarquiaDemonsVO);
			hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);

			// A row left under the root sentinel is accepted only at level 1.
			if (PAI_DE_TODOS.equals(hierarquiaDemonsVO.asString("CODDMTPAI")) && hierarquiaDemonsVO.asInt("GRAU") != 1) {
				throw new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class));
			}

			if (hierarquiaDemonsVO.asInt("CODTDM") == DMPL_DLPA) {
				validaAgrupamentoDLPA(hierarquiaDemonsVO);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Executa validações 'Antes de Atualizar' para Hierarquia Demonstrativos
	 * Contábeis.
	 *
	 * @param event persistence event
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		jdbc = openSessionJdbc();

		try {

			modifingFields = event.getModifingFields();

			DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();

			// Changes limited to other fields skip the parent lookup and validation entirely. When
			// CODDMT is unchanged, the stored GRAU is used to locate the parent.
			if (modifingFields.isModifingAny("CODDMT,ANALITICO,ATIVO,AGRUPDLPA")) {

				// Calcula o grau da conta hierarquica.
				if (modifingFields.isModifing("CODDMT")) {
					int grau = calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
					hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));
				}

				// Busca codigo do pai pela classificacao
				// E o 'pai de todos' se ele tem que ser 'PAI_DE_TODOS'
				String codDmtPai = buscaPai(hierarquiaDemonsVO);
				hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);

				// Validações da tela TCBDMT
				validacoes(hierarquiaDemonsVO);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Executa validações 'Antes de Excluir' para Hierarquia Demonstrativos
	 * Contábeis.
	 *
	 * @param event persistence event
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		jdbc = openSessionJdbc();

		try {

			DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();

			// Deletion is refused while any row in the same CODEMP and CODTDM names this CODDMT as
			// its parent.
			if (temFilhos(hierarquiaDemonsVO)) {
				throw new Exception(I18nServerSideBundle.getString("errTemFilhos", HierarquiaDemonstrativoListener.class));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Executa validações para Hierarquia Demonstrativos Contábeis.
	 *
	 * @param vo hierarquia demonstrativo
	 * @throws Exception
	 */
	private void validacoes(DynamicVO vo) throws Exception {

		// When AGRUPDLPA or DESCRDMT is part of the change, the parent and child checks below are
		// skipped, even if CODDMT, ANALITICO or ATIVO changes too.
		if (!modifingFields.isModifingAny("AGRUPDLPA,DESCRDMT")) {

			// Se não encontrar pai e nem for o 'pai de todos' então bloqueia.
			// Se o pai for 'pai de todos' e o grau for '1' está correto!
			if (PAI_DE_TODOS.equals(vo.asString("CODDMTPAI")) && vo.asInt("GRAU") != 1) {
				throw new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class));
			}

			// Any update reaching here on a row with children is refused. Only the message depends
			// on whether ATIVO is among the changed fields.
			if (temFilhos(vo)) {

				if (modifingFields.isModifing("ATIVO")) {
					throw new Exception(I18nServerSideBundle.getString("errDeveSerAtivo", HierarquiaDemonstrativoListener.class));
				} else {
					throw new Exception(I18nServerSideBundle.getString("errDeveSerSintetico", HierarquiaDemonstrativoListener.class));
				}
			}
		}

		// On update, the DLPA uniqueness check runs only when AGRUPDLPA itself changes.
		switch (vo.asInt("CODTDM")) {

		case DMPL_DLPA:
			if (modifingFields.isModifing("AGRUPDLPA")) {
				validaAgrupamentoDLPA(vo);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Retorna o grau da hierarquia.
	 *
	 * @param codHierarquia
	 * @return
	 */
	private int calculaGrau(String codHierarquia) {
		// Level is the number of dot-separated segments, ignoring one trailing dot: "1.02.03." and
		// "1.02.03" both give 3, and "1" gives 1. Null or empty input yields 1.
		int grau = 1;
		if (!StringUtils.isEmpty(codHierarquia)) {
			if (".".equals(codHierarquia.substring(codHierarquia.length() - 1))) {
				codHierarquia = codHierarquia.substring(0, codHierarquia.length() - 1);
			}
			// Dots become commas first because split takes a regex, and an unescaped dot would
			// match every character.
			String[] arrCodHierarquia = codHierarquia.replace(".", ",").split(",");
			if (arrCodHierarquia.length > 1) {
				grau = arrCodHierarquia.length;
			}
		}
		return grau;
	}

	/**
	 * Verifica se o agrupamento da DLPA informado é o único para determinado
	 * código de grupo. Não pode haver mais de um agrupamento por empresa e tipo em
	 * uma hierarquia.
	 *
	 * @param hierarquiaDemonsVO
	 * @throws Exception
	 */
	private void validaAgrupamentoDLPA(DynamicVO hierarquiaDemonsVO) throws Exception {
		// Clearing the flag never conflicts. The CODDMT <> filter keeps the row being saved from
		// matching itself.
		if ("S".equals(hierarquiaDemonsVO.asString("AGRUPDLPA"))) {
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT 1");
			nativeSql.appendSql(" FROM TCBDMT ");
			nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
			nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
			nativeSql.appendSql("    	AND CODDMT <> :CODIGO");
			nativeSql.appendSql("    	AND AGRUPDLPA = 'S'");

			nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
			nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
			nativeSql.setNamedParameter("CODIGO", hierarquiaDemonsVO.asString("CODDMT"));

			ResultSet rs = nativeSql.executeQuery();

			if (rs.next()) {
				throw new Exception(I18nServerSideBundle.getString("errDeveTerApenasUmAgrup", HierarquiaDemonstrativoListener.class));
			}
		}
	}

	/**
	 * Retorna o código da classificação pai
	 *
	 * @param hierarquiaDemonsVO
	 * @return
	 * @throws Exception
	 */
	private String buscaPai(DynamicVO hierarquiaDemonsVO) throws Exception {
		// Level-1 rows get PAI_DE_TODOS. Deeper rows get the CODDMT one level up, which must exist
		// and must not be analytic, or buscaAnalitico throws. A GRAU of zero or less is treated
		// like level 1.
		String codHierarquia = hierarquiaDemonsVO.asString("CODDMT");
		int grau = hierarquiaDemonsVO.asInt("GRAU");
		String codigoPes = null;

		if (!StringUtils.isEmpty(codHierarquia) && grau > 0 && grau != 1) {
			codigoPes = sinteticaX(codHierarquia, grau - 1);
		}

		String analitico = buscaAnalitico(hierarquiaDemonsVO, codigoPes, grau);

		if (grau == 1 && analitico != PAI_DE_TODOS) {
			throw new Exception("Código já existe.");
		}

		return analitico;
	}

	/**
	 * Monta a 'conta pai' de acordo com o nível. Será procurada posteriormente
	 *
	 * @param campoFormatado
	 * @param grau
	 * @return
	 */
	private String sinteticaX(String campoFormatado, int grau) {
		// Keeps everything up to the grau-th dot and blanks the following non-dot characters,
		// preserving length. Example: "1.02.03" with grau 2 gives "1.02." plus two spaces. Later
		// dots are kept, so callers pass GRAU - 1, the dot count, to leave a single trailing dot.
		int posPonto = 0;

		int tam = campoFormatado.length();
		char[] texto = campoFormatado.toCharArray();

		for (int i = 1; i <= grau; i++) {

			String strCampoFormatado = String.copyValueOf(texto);
			posPonto = strCampoFormatado.indexOf(".");

			if (posPonto > -1) {
				// The dot is blanked only so the next indexOf moves on to the following dot. This
				// copy is discarded below.
				texto[posPonto] = (char) 32;
			}
		}
		// If fewer than grau dots exist, posPonto is -1 here and becomes 0, so every non-dot
		// character is blanked.
		posPonto++;
		texto = campoFormatado.toCharArray();
		tam = campoFormatado.length();

		while (posPonto < tam) {
			if (texto[posPonto] != (char) 46) {
				texto[posPonto] = (char) 32;
			}
			posPonto++;
		}

		return String.copyValueOf(texto);
	}

	/**
	 * Método para validar se a hierarquia possui filhos.
	 *
	 * @param hierarquiaDemonsVO
	 * @return
	 * @throws Exception
	 */
	private boolean temFilhos(DynamicVO hierarquiaDemonsVO) throws Exception {
		boolean temFilhos = false;

		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(" SELECT CODDMTPAI ");
		nativeSql.appendSql(" FROM TCBDMT ");
		nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
		nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
		nativeSql.appendSql("    	AND CODDMTPAI = :CODIGO");

		nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
		nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
		nativeSql.setNamedParameter("CODIGO", hierarquiaDemonsVO.asString("CODDMT"));

		ResultSet rs = nativeSql.executeQuery();

		if (rs.next()) {
			temFilhos = true;
		}

		return temFilhos;
	}

	/**
	 * Método para encontrar o pai na hierarquia.
	 *
	 * @param hierarquiaDemonsVO
	 * @return Código da SINTETICA encontrada na hierarquia. Se não a encontrar então
	 *         encaminha '-999999999'
	 * @throws Exception
	 */
	private String buscaAnalitico(DynamicVO hierarquiaDemonsVO, String sintetica, int grau) throws Exception {

		String analitico = "";

		if (sintetica != null && !StringUtils.isEmpty(sintetica)) {

			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql("    	CODDMT AS CODIGO, ");
			nativeSql.appendSql("    	ANALITICO ");
			nativeSql.appendSql(" FROM TCBDMT ");
			nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
			nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
			nativeSql.appendSql("    	AND CODDMT = :CODIGO");

			nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
			nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
			nativeSql.setNamedParameter("CODIGO", acertaGrau(sintetica));

			ResultSet rs = nativeSql.executeQuery();

			// A missing parent code is allowed only when grau is 1 or lower, which yields the root
			// sentinel.
			if (!rs.next()) {
				analitico = PAI_DE_TODOS;
				if (grau > 1) {
					throw new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class));
				}
			} else {
				analitico = rs.getString("CODIGO");

				// A parent must be synthetic, because analytic rows cannot hold children.
				if ("S".equals(rs.getString("ANALITICO"))) {
					throw new Exception(I18nServerSideBundle.getString("errPaiAnalitico", HierarquiaDemonstrativoListener.class));
				}
			}

		} else {
			analitico = PAI_DE_TODOS;
			if (grau > 1) {
				throw new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class));
			}
		}
		return analitico;
	}

	/**
	 * Acerta o grau removendo o ponto final da conta, se houver.
	 *
	 * @param conta
	 * @return
	 */
	private String acertaGrau(String conta) {
		String result = "";
		// Trimming only locates the last real character. The substring is cut from the untrimmed
		// string, so "1.02." plus two spaces becomes "1.02". Blank-only input yields an empty
		// string.
		char[] arrConta = conta.trim().toCharArray();

		if (arrConta.length > 0 && !StringUtils.isEmpty(conta)) {
			if ((char) 46 == arrConta[arrConta.length - 1]) {
				result = conta.substring(0, arrConta.length - 1);
			} else {
				result = conta;
			}
		}

		return result;
	}

	/**
	 * Abre sessão jdbc
	 *
	 * @return
	 * @throws Exception
	 */
	private JdbcWrapper openSessionJdbc() throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		return jdbc;
	}
}
