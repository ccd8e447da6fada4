/*
 * Keeps FormatadorRemessa records in a code hierarchy. On insert, CODIGO is checked against a
 * digit mask, its parent code is derived from that mask, and CODPAI, GRAU and ANALITICO are filled
 * in from the parent or, at the top level, from a negative root code. Deletion, and turning a
 * record analytic, are refused while children with this CODPAI exist in the current EDI module.
 * Insert and update both run fazValidacoes, which for module "C" checks the destination file name
 * against ancestors and descendants and test-runs the configured SELECT, then rejects conflicting
 * option flags.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class FormatadorRemessaListener extends PersistenceEventAdapter {

	/**
	 * JapeSession property key for the current EDI module, read on insert, in the parent lookup
	 * and in the child check.
	 */
	private static final String CHAVE_MODULO_EDI = "br.com.meldaria.edi.modulo";
	
	/**
	 * A delete is blocked while any child exists, so a branch has to be removed from the leaves
	 * up.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		/*CASO TENHA FILHOS*/
		if (possuiFilhos(vo.asBigDecimal("CODIGO"))) {
			throw new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro.");
		}
	}
	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);
		int[] mask;
		
		// Module "B" takes the mask from the FormatadorRemessa entity; any other value, including
		// null, uses the mge.mascara.formatadoredi parameter.
		if ("B".equals(modulo)) {
			mask = BuilderHierarqUtil.buildMascaraEntidade("FormatadorRemessa");
		} else {
			mask = BuilderHierarqUtil.buildMascara((String)MGECoreParameter.getParameter("mge.mascara.formatadoredi"));
		}
		
		BigDecimal codigo = vo.asBigDecimal("CODIGO");
		
		/*SE O CÓDIGO NAO FOI INFORMADO*/
		if (vo.asInt("CODIGO") == 0) {
			throw new Exception("O código deve ser informado.");
		} else {
			MGEUtils.validaCodigo(codigo, mask);
		}
		
		// getNivelAnterior gives the parent code under this mask; 0 means the code has no upper
		// level.
		BigDecimal codPai = MGEUtils.getNivelAnterior(mask, codigo);
		
		/*SE NAO FOI INFORMADO ANALITICO EU CALCULO*/
		if (vo.asString("ANALITICO") == null) {
			int[] maskedPK = MGEUtils.getMaskedValue(mask, codigo);
			vo.setProperty("ANALITICO", maskedPK[maskedPK.length-1] != 0 ? "S" : "N");
		}
		
		/*SE CODPAI = 0 É O NIVEL MAXIMO*/
		if (codPai.intValue() == 0) {
			// Top-level records point to the root code from getCodigoRaiz and start at GRAU 1.
			vo.setProperty("CODPAI", getCodigoRaiz(event.getTargetDAO()));
			vo.setProperty("GRAU", BigDecimal.ONE);	
		} else {
			/*CASO NAO SEJA O NIVEL MAXIMO*/
			DynamicVO voPai = getVoPai(codPai);
			
			// Only a non-analytic parent may receive children.
			if ("S".equals(voPai.asString("ANALITICO"))) {
				throw new Exception("O registro pai não pode ser analítico.");
			}
			
			vo.setProperty("CODPAI", codPai);
			// Depth is one more than the parent's: a parent at GRAU 2 gives 3.
			vo.setProperty("GRAU", voPai.asBigDecimal("GRAU").add(BigDecimal.ONE));
		}
		
		// Validations run after CODPAI is set, so possuiPaiComNomeArquivo can walk up from the new
		// parent.
		fazValidacoes(vo);
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields mod = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		fazValidacoes(vo);

		// Checked only when ANALITICO changes from a value other than "S", that is when the record
		// becomes analytic.
		if (mod.isModifing("ANALITICO") && !"S".equals(mod.getOldValue("ANALITICO"))) {
			if (possuiFilhos(vo.asBigDecimal("CODIGO"))) {
				throw new PersistenceException("Registro não pode ser analítico, existem registros filhos.");
			}
		}
	}

	private void fazValidacoes(DynamicVO vo) throws Exception {
		// File-name and SELECT checks apply only to module "C"; the flag checks below apply to
		// every module.
		if ("C".equals(vo.asString("MODULO"))) {
			if (StringUtils.getEmptyAsNull(vo.asString("NOMEARQ")) != null) {
				// NOMEARQ must not contain a backslash, and a file name may sit on one level of a
				// branch only: no ancestor and no descendant may also have one.
				if (vo.asString("NOMEARQ").indexOf("\\") > -1) {
					throw new Exception("Não pode informar o diretório no nome do arquivo de destino.");
				} else if (possuiPaiComNomeArquivo(vo)) {
					throw new Exception("Existe nome do arquivo destino em algum layout Pai.");
				} else if (possuiFilhoComNomeArquivo(vo)) {
					throw new Exception("Existe nome do arquivo destino em algum layout Filho.");
				}
			}

			// The SELECT of an active layout is run against the DWF connection, so a query that
			// does not run is reported at save time; the session is closed in finally even when it
			// fails.
			if ("S".equals(vo.asString("ATIVO")) && StringUtils.getEmptyAsNull(vo.asString("COMSELECT")) != null) {
				JdbcWrapper jdbc = null;

				try {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql(vo.asString("COMSELECT"));

					if (StringUtils.getEmptyAsNull(vo.asString("COMGROUPBY")) != null) {
						// " GROUP BY " is prepended only when COMGROUPBY does not already contain
						// it, ignoring case.
						if (vo.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) {
							sql.appendSql(" GROUP BY ");
						}
						sql.appendSql(" ");
						sql.appendSql(vo.asString("COMGROUPBY"));
					}

					// The text is captured before the false filter is injected, so the error
					// message shows the SQL as the user typed it.
					String strQuery = sql.getSqlBuf().toString();

					// A 1 = 0 condition keeps the test from returning rows. Without a WHERE it
					// goes before the first GROUP BY, HAVING or ORDER BY, in that order of
					// preference, or else at the end.
					if (sql.getSqlBuf().toString().toUpperCase().indexOf("WHERE") == -1) {
						String strQueryUpperCase = sql.getSqlBuf().toString().toUpperCase();
						StringBuffer bufQuery = sql.getSqlBuf();

						if (strQueryUpperCase.indexOf("GROUP BY") > -1) {
							bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("GROUP BY"), " WHERE 1 = 0 ");
						} else if (strQueryUpperCase.indexOf("HAVING") > -1) {
							bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("HAVING"), " WHERE 1 = 0 ");
						} else if (strQueryUpperCase.indexOf("ORDER BY") > -1) {
							bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("ORDER BY"), " WHERE 1 = 0 ");
						} else {
							sql.appendSql(" WHERE 1 = 0 ");
						}
					} else {
						StringBuffer bufQuery = sql.getSqlBuf();
						// With a WHERE, " 1 = 0 AND " is placed right after its first occurrence:
						// "SELECT A FROM T WHERE X = 1" becomes "SELECT A FROM T WHERE 1 = 0 AND
						// X = 1".
						bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("WHERE") + "WHERE".length(), " 1 = 0 AND ");
					}

					try {
						// Any execution failure is replaced by a message carrying the query text;
						// the original exception is not chained.
						sql.executeQuery();
					} catch (Exception e) {
						throw new Exception(new StringBuilder("A consulta ao Banco de Dados contém erros ou não é válida. Veja:\n\n").append(strQuery).toString());
					}
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}

		// The flag rules are tested in sequence, and only the first rule that fails is reported.
		if ("S".equals(vo.asString("UTILIZASEQINFO")) && "S".equals(vo.asString("UTILIZASEQALT"))) {
			throw new Exception("\"Utiliza Sequência Alternativa\" não pode ser usado junto com \"Utiliza Sequência Informada\".");
		} else if ("S".equals(vo.asString("UTILIZASEQINFO")) && vo.asBigDecimal("SEQINFO") == null) {
			throw new Exception("Informe o valor da \"Sequência Informada\".");
		} else if ("S".equals(vo.asString("FICHA")) && !vo.asBoolean("ORDENAR")) {
			throw new Exception("Opção \"Primeira coluna somente p/ ordenação\" deve ser usada junto com a opção \"Ordenar Arquivo\".");
		} else if ("S".equals(vo.asString("ARQPORLINHA")) && "S".equals(vo.asString("ORDENAR"))) {
			throw new Exception("Opção de Gerar um arquivo para cada linha não pode ser usada junto com Ordenar arquivo.");
		}
	}
	
	/**
	 * Walks up the CODPAI chain in module "C" by primary key. It returns true at the first
	 * ancestor with a non-empty NOMEARQ and false once a lookup throws FinderException.
	 */
	private boolean possuiPaiComNomeArquivo(DynamicVO voFilho) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			DynamicVO formatadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[]{"C", voFilho.asBigDecimal("CODPAI")});

			if (StringUtils.getEmptyAsNull(formatadorVO.asString("NOMEARQ")) != null) {
				return true;
			}

			return possuiPaiComNomeArquivo(formatadorVO);
		} catch (FinderException fe) {
			return false;
		}
	}

	/**
	 * Finds descendants by range: any module "C" record with NOMEARQ set whose CODIGO lies
	 * strictly between this code and getProximoNivel of it.
	 */
	private boolean possuiFilhoComNomeArquivo(DynamicVO voPai) throws Exception {
		int[] mascaraRemessa = MGEUtils.getMascaraPorParametro("mge.mascara.formatadoredi");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel(mascaraRemessa, voPai.asBigDecimal("CODIGO"));
		FinderWrapper finderRemessa = new FinderWrapper("FormatadorRemessa", "this.CODIGO > ? AND this.CODIGO < ? AND this.MODULO = 'C' AND this.NOMEARQ IS NOT NULL", new Object[]{voPai.asBigDecimal("CODIGO"), codLayoutProxNivel});
		Collection remessas = dwfEntityFacade.findByDynamicFinder(finderRemessa);
		return !remessas.isEmpty();
	}
	
	/**
	 * The root is the most negative number of size-1 nines: a CODIGO column of size 5 gives -9999.
	 */
	private BigDecimal getCodigoRaiz(EntityDAO dao) throws Exception {
		EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get("CODIGO");
		int size = epd.getColumnMetadata().getColumnSize();
		
		return new BigDecimal("-" + StringUtils.replicate("9", size-1));
	}
	
	/**
	 * Looks the parent up in the current EDI module and fails with the code in the message when
	 * none exists; if several match, the first is used.
	 */
	private DynamicVO getVoPai(BigDecimal codPai) throws Exception {
		DynamicVO voPai = null;
		String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);
		
		Collection remessaPai = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("FormatadorRemessa", "this.MODULO = ? AND this.CODIGO = ?", new Object[]{modulo, codPai}));
		if (remessaPai.isEmpty()) {
			throw new Exception("Registro pai não encontrado: " + codPai);
		}
		voPai = (DynamicVO) remessaPai.iterator().next();
		return voPai;
	}
	
	/**
	 * Children are records of the current EDI module whose CODPAI equals the given code.
	 */
	private Boolean possuiFilhos(BigDecimal codigo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);
		
		Collection filhos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FormatadorRemessa","this.MODULO = ? AND this.CODPAI = ?", new Object[]{modulo, codigo}));
		return !filhos.isEmpty();
	}
}
