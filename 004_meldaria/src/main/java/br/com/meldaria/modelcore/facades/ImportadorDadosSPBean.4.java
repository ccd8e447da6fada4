package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.apache.log4j.Logger;

public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Static, so every instance of this bean shares the value passed to gravaDetalheLog.
	 */
	private static BigDecimal codlil;

	private StringBuilder msgProgresso = new StringBuilder();

	private String AGENCIAS_BANCARIAS = "Agências bancárias";
	private String CIDADES = "Cidades";
	private String CONTAS_BANCARIAS = "Contas bancárias";
	private String EMPRESAS_FINANCEIRO = "Empresas do financeiro";
	private String EMPRESAS = "Empresas";
	private String PARCEIROS = "Parceiros";
	private String PRECOS_POR_PRODUTO = "Preços por produto";
	private String PRODUTOS = "Produtos";
	private String TABELA_DE_PRECOS = "Tabela de preços";
	private String TIPOS_DE_NEGOCIACAO = "Tipos de negociação";

	private String TABELAPRECO = "TabelaPreco";

	private String CODBAI = "CODBAI";
	private String CODBCO = "CODBCO";
	private String CODCID = "CODCID";
	private String CODCTABCOINT = "CODCTABCOINT";
	private String CODEMP = "CODEMP";
	private String CODEND = "CODEND";
	private String CODGRUPOPROD = "CODGRUPOPROD";
	private String CODPARC = "CODPARC";
	private String CODPROD = "CODPROD";
	private String CODTAB = "CODTAB";
	private String CODTIPVENDA = "CODTIPVENDA";
	private String CODUSU = "CODUSU";
	private String GRUPODESCPARC = "GRUPODESCPARC";
	private String GRUPODESCPROD = "GRUPODESCPROD";
	private String DTALTER = "DTALTER";
	private String NUTAB = "NUTAB";

	private void enriquecerParticularidadeVO(Tabela tabelaDeImportacao, JapeWrapper dao, DynamicVO vo,
			DynamicVO voCPL, DynamicVO voTAB, Map<Integer, String> columnNames, Map<Integer, String> columnTypes,
			String nomeArquivo, int rownumber, JapeSession.SessionHandle hnd, String regraEndereco) throws Exception {
		// 0: somente planilha; 1: correios priorizando a planilha; 2: correios priorizando os correios
		Integer tipoConsultaCep = null;
		if ("Utilizar somente Planilha".equals(regraEndereco)) {
			tipoConsultaCep = 0;
		} else if ("Utilizar correios priorizando a planilha".equals(regraEndereco)) {
			tipoConsultaCep = 1;
		} else if ("Utilizar correios priorizando os correios".equals(regraEndereco)) {
			tipoConsultaCep = 2;
		}

		// When getValidNumber gives no number, UF is taken as the state abbreviation and swapped
		// for its CODUF. If no state matches, UF keeps the text from the sheet.
		if (CIDADES.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			BigDecimal codUF = getValidNumber(vo.asString("UF"));
			if (codUF == null) {
				FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?",
						new Object[] { vo.asString("UF") });
				Collection<DynamicVO> ufs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderUf);

				if (!ufs.isEmpty()) {
					DynamicVO ufVO = ufs.iterator().next();
					vo.setProperty("UF", ufVO.asBigDecimal("CODUF"));
				}
			} else {
				vo.setProperty("UF", codUF);
			}
		} else if ("Vendedores, representantes e compradores".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if (EMPRESAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);
			// For tables that consult the CEP, regraEndereco must match one of the three texts
			// above. Otherwise tipoConsultaCep stays null, and unboxing it in this comparison
			// throws.
			if (tipoConsultaCep != 0)
				buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
			if (vo.asBigDecimal(CODEMP) == null) {
				// A company already imported with the same AD_IDEXTERNO keeps its CODEMP, so
				// importing the same file again reuses that code instead of allocating a new one.
				DynamicVO empresa = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
				if (empresa == null) {
					JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					// The new code is the highest existing CODEMP plus one, e.g. 12 gives 13.
					// getInt returns 0 for SQL NULL, so an empty TSIEMP gives CODEMP 1.
					sql.appendSql("SELECT MAX(CODEMP) AS ULTIMOCODEMP FROM TSIEMP");
					ResultSet result = sql.executeQuery();
					try {
						if (result.next()) {
							Integer ultimoCodEmp = result.getInt("ULTIMOCODEMP");
							vo.setProperty(CODEMP, new BigDecimal(ultimoCodEmp.intValue() + 1));
						}
					} finally {
						result.close();
					}

					NativeSql.releaseResources(sql);
					JdbcWrapper.closeSession(jdbc);
				} else {
					vo.setProperty(CODEMP, empresa.asBigDecimal(CODEMP));
				}
			}
		} else if (EMPRESAS_FINANCEIRO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if ("Contatos de parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);
			setIDMeldaria(vo, "Parceiro", CODPARC, null);

			// Unlike Empresas and Parceiros, a blank CEP here skips the lookup, so no "CEP não
			// informado" line is logged.
			if (tipoConsultaCep != 0)
				if ((vo.asString("CEP") != null) && (!vo.asString("CEP").isEmpty()))
					buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
		} else if (PARCEIROS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);

			if (tipoConsultaCep != 0)
				buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);

			// DTCAD and DTALTER default to the current time only when the sheet leaves them empty.
			if (vo.asTimestamp("DTCAD") == null) {
				vo.setProperty("DTCAD", TimeUtils.getNow());
			}
			if (vo.asTimestamp(DTALTER) == null) {
				vo.setProperty(DTALTER, TimeUtils.getNow());
			}

			// CPL_ columns are moved to voCPL before the delivery address and negotiation lookups
			// run on it.
			buildVOTable("CPL_", vo, voCPL, columnNames, columnTypes);

			setIDMeldaria(voCPL, "Cidade", "CODCIDENTREGA", CODCID);
			setIDMeldaria(voCPL, "Bairro", "CODBAIENTREGA", CODBAI);
			setIDMeldaria(voCPL, "Endereco", "CODENDENTREGA", CODEND);

			setIDMeldaria(voCPL, "TipoNegociacao", "SUGTIPNEGSAID", CODTIPVENDA);
		} else if (PRODUTOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "GrupoProduto", CODGRUPOPROD, null);
			setIDMeldaria(vo, "Parceiro", "CODPARCFORN", CODPARC);

			setIDMeldaria(vo, "AliquotaIPI", "CODIPI", null);
		} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			// NTA_ columns stay in vo and TAB_ columns go to voTAB. AD_IDEXTERNO is then copied so
			// both records carry the same external id.
			buildVOTable("NTA_", vo, vo, columnNames, columnTypes);

			buildVOTable("TAB_", vo, voTAB, columnNames, columnTypes);

			if (voTAB.asTimestamp(DTALTER) == null) {
				voTAB.setProperty(DTALTER, TimeUtils.getNow());
			}

			if (vo.asString("AD_IDEXTERNO") != null)
				voTAB.setProperty("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"));
		} else if (PRECOS_POR_PRODUTO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, TABELAPRECO, NUTAB, null);
			setIDMeldaria(vo, "Produto", CODPROD, null);
		} else if ("Descontos promocionais".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "Produto", CODPROD, null);

			// A blank discount group is stored as the fifteen-asterisk value rather than left
			// empty.
			if ((vo.asString(GRUPODESCPARC) == null) || (vo.asString(GRUPODESCPARC).isEmpty()))
				vo.setProperty(GRUPODESCPARC, "***************");

			if ((vo.asString(GRUPODESCPROD) == null) || (vo.asString(GRUPODESCPROD).isEmpty()))
				vo.setProperty(GRUPODESCPROD, "***************");
		} else if ("Descontos por quantidade".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Desconto", "NUPROMOCAO", null);
		} else if ("Centros de resultados".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "NomeTabelasPreco", CODTAB, null);
			setIDMeldaria(vo, "Usuario", "CODUSURESP", CODUSU);
		} else if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			if (vo.asTimestamp("DHALTER") == null) {
				vo.setProperty("DHALTER", TimeUtils.getNow());
			}
		} else if ("Unidades alternativas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Produto", CODPROD, null);
		} else if ("Itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
			setIDMeldaria(vo, "Produto", CODPROD, null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "TipoNegociacao", CODTIPVENDA, null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
			setIDMeldaria(vo, "Vendedor", "CODVEND", null);
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
			setIDMeldaria(vo, "ItemNota", "SEQUENCIA", null);
		} else if ("Movimentações financeiras".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "Natureza", "CODNAT", null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
			setIDMeldaria(vo, "Vendedor", "CODVEND", null);
			setIDMeldaria(vo, "Usuario", CODUSU, null);
			setIDMeldaria(vo, "TipoTitulo", "CODTIPTIT", null);
		} else if (AGENCIAS_BANCARIAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);

			if (tipoConsultaCep != 0)
				if ((vo.asString("CEP") != null) && (!vo.asString("CEP").isEmpty()))
					buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
		} else if ("Parcelas dos tipos de negociação".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "TipoNegociacao", CODTIPVENDA, null);
			setIDMeldaria(vo, "TipoTitulo", "CODTIPTITPAD", "CODTIPTIT");
		} else if (CONTAS_BANCARIAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if (vo.containsProperty("CONTROLE")) {
			vo.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(vo.asString("CONTROLE")));
		}
	}

	/**
	 * Tries the Correios, RepublicaVirtual and ViaCep providers in that order. A provider that
	 * throws is logged and the next one is tried. Returns null, not an empty list, when none
	 * yields an address.
	 */
	private List<PesquisaCepHelper.Endereco> obterDadosCep(String cep, Boolean resolveFromLocal)
			throws MGEModelException {
		List<PesquisaCepHelper.Endereco> cepsResolved;
		Logger log;
		try {
			cepsResolved = new ArrayList<>();
			log = Logger.getLogger(PesquisaCepHelper.class.getName());

			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepCorreios(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor Correios.", e);
			}
			if ((cepsResolved != null) && (cepsResolved.size() > 0))
				return cepsResolved;
			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepRepublicaVirtual(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor RepublicaVirtual.", e);
			}
			if ((cepsResolved != null) && (cepsResolved.size() > 0)) {
				return cepsResolved;
			}

			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepViaCep(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor ViaCep.", e);
			}

			if ((cepsResolved == null) || (cepsResolved.size() <= 0)) {
				return null;
			}
			return cepsResolved;
		} catch (Exception e) {
			// Anything escaping the per-provider handlers is registered as CORE_E04348 and
			// rethrown as MGEModelException.
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04348",
					new MGEModelException("Erro ao obter dados do CEP: " + e.getMessage())));
		}
	}

	private void buscarDadosPeloCepEPreencherVO(final DynamicVO vo, String nomeArquivo, int rownumber,
			JapeSession.SessionHandle hnd, final Integer tipoConsultaCep) throws Exception {
		final String cep = vo.asString("CEP");

		if ((cep == null) || (cep.isEmpty())) {
			// The logged row is rownumber + 1.
			gravaDetalheLog(codlil, nomeArquivo, Integer.valueOf(rownumber + 1),
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
					"CEP não informado");
			return;
		}

		// The CEP must be exactly 8 characters, so a formatted "01310-100" (9 characters) is
		// rejected. This throw sits outside the try below, so it reaches the caller instead of
		// being logged as INFO.
		if (cep.length() != 8) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E07298", new Exception("CEP inválido")));
		}

		try {

			if (tipoConsultaCep.intValue() == 1) {

				if (vo.asString(CODCID) == null || vo.asString(CODCID).isEmpty() && vo.asString(CODBAI) == null
						|| vo.asString(CODBAI).isEmpty() && vo.asString(CODEND) == null
						|| vo.asString(CODEND).isEmpty()) {

					// The lookup runs in its own transaction at low priority.
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							// The local CEP base is checked first; the external providers are
							// consulted only when it returns nothing.
							List<PesquisaCepHelper.Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);

							List<PesquisaCepHelper.Endereco> cepsResult = null;
							if (cepsLocal.size() > 0) {
								cepsResult = cepsLocal;
							} else {
								cepsResult = ImportadorDadosSPBean.this.obterDadosCep(cep, Boolean.valueOf(true));
							}
							// No address found leaves CODCID, CODBAI and CODEND as they came from
							// the sheet.
							if ((cepsResult == null) || (cepsResult.isEmpty())) {
								return;
							}

							// In mode 1, a field already filled by the sheet keeps its value; only
							// null or empty fields take the value from the first address found.
							vo.setProperty(ImportadorDadosSPBean.this.CODCID,
									((vo.asString(ImportadorDadosSPBean.this.CODCID) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODCID).isEmpty()))
													? (cepsResult.get(0)).getCodCid()
													: vo.asString(ImportadorDadosSPBean.this.CODCID));

							vo.setProperty(ImportadorDadosSPBean.this.CODBAI,
									((vo.asString(ImportadorDadosSPBean.this.CODBAI) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODBAI).isEmpty()))
													? (cepsResult.get(0)).getCodBairro()
													: vo.asString(ImportadorDadosSPBean.this.CODBAI));

							vo.setProperty(ImportadorDadosSPBean.this.CODEND,
									((vo.asString(ImportadorDadosSPBean.this.CODEND) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODEND).isEmpty()))
													? (cepsResult.get(0)).getCodEnd()
													: vo.asString(ImportadorDadosSPBean.this.CODEND));
						}
					});
				}

			} else if (tipoConsultaCep.intValue() == 2) {
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						List<PesquisaCepHelper.Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);

						List<PesquisaCepHelper.Endereco> cepsResult = null;
						if (cepsLocal.size() > 0) {
							cepsResult = cepsLocal;
						} else {
							cepsResult = ImportadorDadosSPBean.this.obterDadosCep(cep, true);
						}
						if ((cepsResult == null) || (cepsResult.isEmpty())) {
							return;
						}

						// In mode 2, the first address found overwrites all three fields, whatever
						// the sheet held.
						vo.setProperty(ImportadorDadosSPBean.this.CODCID, cepsResult.get(0).getCodCid());

						vo.setProperty(ImportadorDadosSPBean.this.CODBAI, cepsResult.get(0).getCodBairro());

						vo.setProperty(ImportadorDadosSPBean.this.CODEND, cepsResult.get(0).getCodEnd());
					}
				});
			}

		} catch (Exception e) {
			// A lookup failure is logged as INFO for the row, and the import of the row continues.
			e.printStackTrace();

			gravaDetalheLog(codlil, nomeArquivo, Integer.valueOf(rownumber + 1),
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
					"Não foi possível fazer a busca pelo CEP - " + e.getMessage());
		}
	}

	/**
	 * Picks the lookup key by table: CODVOL, CODBCO, CODBCO plus CODAGE, CODEMP or CODCTABCOINT.
	 * Other tables fall back to AD_IDEXTERNO, but only if the file has that column. Returns null
	 * when no key applies or nothing matches. Descriptions are compared case-sensitively here,
	 * while enriquecerParticularidadeVO ignores case.
	 */
	private DynamicVO buscaRegistroExistente(String descricaoTabela, JapeWrapper dao, DynamicVO vo,
			Map<Integer, String> columnNames) throws Exception {
		DynamicVO entitySearch = null;

		if ("Unidades".equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODVOL = ?", new Object[] { vo.asString("CODVOL") });
		} else if ("Bancos".equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODBCO = ?", new Object[] { vo.asBigDecimal(CODBCO) });
		} else if (AGENCIAS_BANCARIAS.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODBCO = ? AND CODAGE = ?",
					new Object[] { vo.asBigDecimal(CODBCO), vo.asString("CODAGE") });
		} else if (EMPRESAS_FINANCEIRO.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODEMP = ?", new Object[] { vo.asBigDecimal(CODEMP) });
		} else if (CONTAS_BANCARIAS.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODCTABCOINT = ?", new Object[] { vo.asBigDecimal(CODCTABCOINT) });
		} else if (columnNames.containsValue("AD_IDEXTERNO")) {
			entitySearch = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
		}

		return entitySearch;
	}

	/**
	 * Messages accumulate, each ending in CRLF, and the whole history is resent to the current
	 * background process on every call.
	 */
	private void setProgressMsg(String msg) {
		this.msgProgresso.append(msg + "\r\n");
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(this.msgProgresso.toString());
	}
}
