package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class GeracaoRemessaHelper {

	private EntityFacade dwfEntityFacade;

	/***
	 * Agrupa os títulos de recebimento: - Agrupa por: CPF/CNPJ até a raiz
	 * (8 posições), Vencimento, Banco, Agência, Conta do Cliente, Nosso número,
	 * Linha digitável e Código de barras. Sempre que achar grupo soma os valores de:
	 * Valor desdobramento, Multa, Juros, Multa negociada, Juros negociado, Multa
	 * liberada, Juros liberado, Valor Vendor, Valor desconto, Valor IRF, Valor ISS,
	 * Valor INSS, Multa Embutida, Juros Embutido, Desp Cart, Desconto do Cartão e
	 * Valor Líquido. Se não achar, coloca o próprio registro como grupo. Por fim, a
	 * lista dos títulos para gerar o arquivo recebe os títulos agrupados, seguidos
	 * dos pagamentos.
	 ***/
	private void agruparRecebimentos(Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception {
		Map<TituloRecebimento, DynamicVO> mapGruposTitulos = new HashMap<TituloRecebimento, DynamicVO>();
		Collection<BigDecimal> listaNufinAgrupadosProcessados = new ArrayList<BigDecimal>();
		Collection<DynamicVO> titPagamentos = new ArrayList<DynamicVO>();
		JdbcWrapper jdbc = null;
		NativeSql queTitulosAgrupados = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queTitulosAgrupados = new NativeSql(jdbc, getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
			// The same statement runs once per ungrouped title, so it is reused rather than
			// prepared each time.
			queTitulosAgrupados.setReuseStatements(true);
			for (DynamicVO tituloVO : titulos) {
				boolean isPresent = false;
				// Pagamentos não devem ser agrupados
				if (tituloVO.asInt("RECDESP") == -1) {
					titPagamentos.add(tituloVO);
					continue;
				} else {
					// Já foram processados, não executar novamente
					for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
						if (nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
							isPresent = true;
							break;
						}
					}
				}
				if (!isPresent) {
					Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();
					queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
					ResultSet rsTitulosAgrupados = null;
					try {
						rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
						while (rsTitulosAgrupados.next()) {
							listaNufinAgrupados.add(rsTitulosAgrupados.getBigDecimal(1));
							// Every NUFIN the query returns is marked processed, so a later title
							// in the same group skips the query and is not added twice. The check
							// above is a linear scan per title.
							listaNufinAgrupadosProcessados.add(rsTitulosAgrupados.getBigDecimal(1));
						}
					} finally {
						JdbcUtils.closeResultSet(rsTitulosAgrupados);
					}
					// When the query returns no rows, the title forms a group with itself.
					if (listaNufinAgrupados.isEmpty()) {
						listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
					}
					for (BigDecimal nufin : listaNufinAgrupados) {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
								nufin);
						TituloRecebimento tituloRecebimento = new TituloRecebimento();
						String cgcCpf = StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF"));
						// Only TIPPESSOA "J" keys on the first 8 characters of the document, e.g.
						// "12345678000190" gives "12345678". Shorter values are kept whole. Other
						// types key on "", so only the remaining fields separate them.
						tituloRecebimento
								.setRaizCgcCpf("J".equals(finVO.asString("Parceiro.TIPPESSOA"))
										? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
										: "");
						tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
						tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
						tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
						// Drops the last character of CODCTABCO, e.g. "12345" gives "1234".
						// Math.max keeps an empty or null account as "" instead of failing in
						// substring.
						tituloRecebimento.setContaParceiro(StringUtils
								.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0,
										Math.max(
												StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO"))
														.length() - 1,
												0)));
						tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
						tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
						tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
						tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
						tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
						tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
						tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
						tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
						tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
						tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));
						// Runs after every field is set and before the object is used as a HashMap
						// key in addTituloRecebido.
						tituloRecebimento.calculaHashCode();
						addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos);
					}
				}
			}
			// Substitui a lista original pelos grupos encontrados
			titulos.clear();
			titulos.addAll(mapGruposTitulos.values());
			// Insere os pagamentos
			for (DynamicVO titutoVO : titPagamentos) {
				titulos.add(titutoVO);
			}

		} finally {
			NativeSql.releaseResources(queTitulosAgrupados);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos,
			TituloRecebimento tituloRecebimento, DynamicVO tituloVONew,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) {
		// The first title seen for a key is the group's representative. Its VO is changed in place
		// with the summed values below, and null amounts count as zero.
		DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);
		if (tituloVO != null) {
			// Soma valores
			tituloVO.setProperty("VLRDESDOB",
					tituloVO.asBigDecimalOrZero("VLRDESDOB").add(tituloVONew.asBigDecimalOrZero("VLRDESDOB")));
			tituloVO.setProperty("VLRMULTA",
					tituloVO.asBigDecimalOrZero("VLRMULTA").add(tituloVONew.asBigDecimalOrZero("VLRMULTA")));
			tituloVO.setProperty("VLRJURO",
					tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVONew.asBigDecimalOrZero("VLRJURO")));
			tituloVO.setProperty("VLRVENDOR",
					tituloVO.asBigDecimalOrZero("VLRVENDOR").add(tituloVONew.asBigDecimalOrZero("VLRVENDOR")));
			tituloVO.setProperty("VLRDESC",
					tituloVO.asBigDecimalOrZero("VLRDESC").add(tituloVONew.asBigDecimalOrZero("VLRDESC")));
			tituloVO.setProperty("VLRIRF",
					tituloVO.asBigDecimalOrZero("VLRIRF").add(tituloVONew.asBigDecimalOrZero("VLRIRF")));
			tituloVO.setProperty("VLRISS",
					tituloVO.asBigDecimalOrZero("VLRISS").add(tituloVONew.asBigDecimalOrZero("VLRISS")));
			tituloVO.setProperty("VLRINSS",
					tituloVO.asBigDecimalOrZero("VLRINSS").add(tituloVONew.asBigDecimalOrZero("VLRINSS")));
			tituloVO.setProperty("VLRMULTAEMBUT",
					tituloVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRMULTAEMBUT")));
			tituloVO.setProperty("VLRJUROEMBUT",
					tituloVO.asBigDecimalOrZero("VLRJUROEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRJUROEMBUT")));
			tituloVO.setProperty("VLRMULTANEGOC",
					tituloVO.asBigDecimalOrZero("VLRMULTANEGOC").add(tituloVONew.asBigDecimalOrZero("VLRMULTANEGOC")));
			tituloVO.setProperty("VLRJURONEGOC",
					tituloVO.asBigDecimalOrZero("VLRJURONEGOC").add(tituloVONew.asBigDecimalOrZero("VLRJURONEGOC")));
			tituloVO.setProperty("VLRMULTALIB",
					tituloVO.asBigDecimalOrZero("VLRMULTALIB").add(tituloVONew.asBigDecimalOrZero("VLRMULTALIB")));
			tituloVO.setProperty("VLRJUROLIB",
					tituloVO.asBigDecimalOrZero("VLRJUROLIB").add(tituloVONew.asBigDecimalOrZero("VLRJUROLIB")));
			tituloVO.setProperty("DESPCART",
					tituloVO.asBigDecimalOrZero("DESPCART").add(tituloVONew.asBigDecimalOrZero("DESPCART")));
			tituloVO.setProperty("CARTAODESC",
					tituloVO.asBigDecimalOrZero("CARTAODESC").add(tituloVONew.asBigDecimalOrZero("CARTAODESC")));
			tituloVO.setProperty("VLRLIQUIDO",
					tituloVO.asBigDecimalOrZero("VLRLIQUIDO").add(tituloVONew.asBigDecimalOrZero("VLRLIQUIDO")));
			// The entry exists because the representative was put under its own NUFIN when the
			// group was created. The list holds only the merged NUFINs, not the representative.
			agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));
		} else {
			// A title that stays alone still gets an empty list, so callers find every
			// representative in agrupamentos.
			agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<>());
			mapGruposTitulos.put(tituloRecebimento, tituloVONew);
		}
	}

	private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
		// Same as the full overload with writeFile set to true.
		return geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa, true);
	}

	private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile)
			throws Exception {
		String linha = null;
		// With no grouped titles, each NUFIN is fetched in turn until one produces a line. Returns
		// null if none does.
		if (titAgrupados.isEmpty()) { // Genérico, usa o primeiro título que gerar linha
			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);
				VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
				linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
				if (linha != null) {
					break;
				}
			}
		} else {
			for (DynamicVO tituloVO : titAgrupados) {
				VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
				linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
				if (linha != null) {
					break;
				}
			}
		}
		return linha;
	}
	
	public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao)
			throws Exception {
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) it.next()).getValue();

			String name = epd.getField().getName();
			try {
				// findColumn throws SQLException for a field the result set lacks. That field is
				// then set to null instead of aborting the whole VO.
				rsVGFFREM.findColumn(name);
				viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
			} catch (SQLException e) {
				viewFinVO.setProperty(name, null);
			}
		}
	}

	private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
		Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();
		try {
			if (nuFin != null) {
				DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
						new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
				
				titulos.add(tituloVO);

			} else {
				if (finder == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00738", new MGEModelException(
							"Para buscar as remessas \u00e9 necess\u00e1rio informar um NUFIN ou um Finder."));
				}
				titulos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// An empty finder result is thrown as ObjectNotFoundException so that the catch
				// below retries against TGFFIN_EXC.
				if (titulos.size() == 0) {
					throw (ObjectNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00739",
							new ObjectNotFoundException());
				}
			}

		} catch (ObjectNotFoundException e) {
			NativeSql sqlTGFFIN_EXC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			sqlTGFFIN_EXC.appendSql(" SELECT ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
			sqlTGFFIN_EXC.appendSql(" FROM   ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
			sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
			sqlTGFFIN_EXC.appendSql(" WHERE ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

			if (nuFin != null) {
				sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
				sqlTGFFIN_EXC.addParameter(nuFin);
			} else {
				if (finder == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00736", new MGEModelException(
							"Para buscar as remessas \u00e9 necess\u00e1rio informar um nuFin ou um finder."));
				}
				sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
				// VGFFREM.CAMPO must be rewritten before the generic VGFFREM. prefix. Otherwise
				// CAMPO would point at TGFFIN_EXC instead of RAF.
				sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.CAMPO", "RAF.CAMPO")
						.replace("VGFFREM.", "TGFFIN_EXC."));

				// Values are bound in finder order, matching the placeholders in the rewritten
				// where clause.
				for (Object o : finder.getValues()) {

					sqlTGFFIN_EXC.addParameter(o);
				}
			}
			ResultSet rsTGFFIN_EXC = null;
			try {			
				EntityDAO dao = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
				Map fields = dao.getSQLProvider().getAllFieldsByName();
				rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();
				if (rsTGFFIN_EXC.next()) {
					do {
						DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ViewFinanceiroEDI");
						
						tituloVO.setAceptTransientProperties(true);
						buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
						dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);
						
						titulos.add(tituloVO);
					} while (rsTGFFIN_EXC.next());
				} else {
					// Raised only when the fallback also finds nothing for the NUFIN or finder.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00737",
							new MGEModelException("Financeiro n\u00e3o encontrado"));
				}

			} finally {
				NativeSql.releaseResources(sqlTGFFIN_EXC);
				JdbcUtils.closeResultSet(rsTGFFIN_EXC);
			}
		}
		return titulos;
	}

	private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
		Collection<DynamicVO> finVOs = getViewFinanceiroEDIVOs(nuFin, null);
		// Called only with a nuFin, so the result holds the single VO found. A miss raises an
		// exception earlier, so get(0) does not see an empty list.
		DynamicVO finVO = ((ArrayList<DynamicVO>) finVOs).get(0);
		return finVO;
	}

	private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();

		financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);
		// Writes NOSSONUM back through the persistent Financeiro entity, not through the EDI view.
		persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);
	}

}
