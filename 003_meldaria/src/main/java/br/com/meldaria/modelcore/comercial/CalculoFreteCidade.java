/*
 * Creates freight invoices for the notes of a load order, one new note header per source note, and
 * links each one back to its source. gerarFretes picks the calculation: "PF" evaluates the
 * vehicle's formula city by city in calcularPorFormula, and any other value prices each note from
 * city rates in calcularPorNotaOrdemCarga. Both paths set valorFrete, valorTaxa and tipoFrete on
 * the instance and then call incluirNota, which reads those fields. The setters must run before
 * gerarFretes, because both paths read codEmp, ordemCarga, freteMinimo, the TOP and service codes,
 * and tipoNeg from fields.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.util.RowSet.Row;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoFrete.MemCidades;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CalculoFreteCidade {
	
	private BigDecimal codEmp;
	private BigDecimal ordemCarga;
	private String freteMinimo;
	private BigDecimal topCTRC;
	private BigDecimal topNota;
	private BigDecimal servicoFrete;
	private BigDecimal servicoTaxa;
	private BigDecimal tipoNeg;
	private double valorTaxaEnt;
	private boolean todasEmpresas;
	private BigDecimal codUsu;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	private BigDecimal codParcEmpTransp;
	private double valorFrete;
	private double valorTaxa;
	private ImpostosHelpper impostoHelper;
	private CentralFinanceiro centralFinanceiro;
	private Timestamp dhAlterTopGeraCTRC;
	private double totalNotasOC;
	private BigDecimal paramProdutoFrete;
	private BigDecimal paramTopGeraCTRC;
	private String tipoFrete;
	private Integer sequenciaInclusao;
	
	
	/**
	 * Reads the product and TOP parameters once per instance. When the TOP parameter is non-zero,
	 * it also keeps that TOP's latest DHALTER, which incluirNota later stamps on the expense
	 * financial entries it creates.
	 */
	public CalculoFreteCidade(BigDecimal codUsu, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		this.codUsu = codUsu;
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		
		this.paramProdutoFrete = (BigDecimal)MGECoreParameter.getParameter("com.prod.ctrc"); 
		this.paramTopGeraCTRC = (BigDecimal)MGECoreParameter.getParameter("com.top.gera.ctrc");
		if ( this.paramTopGeraCTRC.intValue() != 0 ) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER");
			sql.setNamedParameter("CODTIPOPER", this.paramTopGeraCTRC);
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				this.dhAlterTopGeraCTRC = rset.getTimestamp(1);
			}
		}
		
		this.impostoHelper = new ImpostosHelpper();
		this.centralFinanceiro = new CentralFinanceiro();
		
	}
	
	/**
	 * Only the exact value "PF" selects the formula path; null or any other string, including "PN"
	 * and "OC", takes the per-note path.
	 */
	public void gerarFretes() throws Exception {
		if ("PF".equals(freteMinimo)) {
			calcularPorFormula();
		} else {
			calcularPorNotaOrdemCarga();
		}
	}
	
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setOrdemCarga(BigDecimal ordemCarga) {
		this.ordemCarga = ordemCarga;
	}

	public void setFreteMinimo(String freteMinimo) {
		this.freteMinimo = freteMinimo;
	}

	public void setTopCTRC(BigDecimal topCTRC) {
		this.topCTRC = topCTRC;
	}

	public void setTopNota(BigDecimal topNota) {
		this.topNota = topNota;
	}

	public void setServicoFrete(BigDecimal servicoFrete) {
		this.servicoFrete = servicoFrete;
	}

	public void setServicoTaxa(BigDecimal servicoTaxa) {
		this.servicoTaxa = servicoTaxa;
	}

	public void setTipoNeg(BigDecimal tipoNeg) {
		this.tipoNeg = tipoNeg;
	}

	public void setValorTaxaEnt(double valorTaxaEnt) {
		this.valorTaxaEnt = valorTaxaEnt;
	}

	public void setTodasEmpresas(boolean todasEmpresas) {
		this.todasEmpresas = todasEmpresas;
	}

	private void calcularPorFormula() throws Exception {
		// O uso do parâmetro 'TOPGERACRTC' exige que a empresa possua um 
		// parceiro cadastrado para poder gerar o financeiro de despesa.
		if (this.paramTopGeraCTRC.intValue() != 0) {
			if (this.codEmp.intValue() == 0) {
				throw new Exception("Empresa da Ordem de Carga " + this.ordemCarga + " deve ser informada para usar com o parâmetro 'TOPGERACRTC'.");
			}
			// Forced off so the cities and notes queries below are filtered by this company, the
			// one whose partner was just checked.
			this.todasEmpresas = false;
			DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", this.codEmp);
			if (empresaVO.asBigDecimalOrZero("CODPARC").intValue() == 0) {
				throw new Exception("O parâmetro 'TOPGERACRTC' exige que o Parceiro da empresa " + this.codEmp + " esteja configurado.");
			}
			this.codParcEmpTransp = empresaVO.asBigDecimal("CODPARC");
		} else {
			this.codParcEmpTransp = BigDecimal.ZERO;
		}
		
		// The load order is found by the composite key of company and order number, and the
		// formula is reached through its vehicle; an empty FORMULA string is treated the same as a
		// missing formula.
		DynamicVO ordemCargaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{this.codEmp, this.ordemCarga});
		DynamicVO formulaVO = ordemCargaVO.asDymamicVO("Veiculo").asDymamicVO("Formula");
		if (formulaVO == null || StringUtils.getEmptyAsNull(formulaVO.asString("FORMULA")) == null) {
			throw new Exception("Fórmula não definida para o veículo da Ordem de Carga.");
		}
		
		NativeSql sqlCidades = new NativeSql(this.jdbc);
		sqlCidades.loadSql(this.getClass(), "CalculoFreteCidade_queCidades.sql");
		if (this.todasEmpresas) {
			sqlCidades.setNamedParameter("CODEMP", BigDecimal.ZERO);
		} else {
			sqlCidades.setNamedParameter("CODEMP", this.codEmp);
		}
		sqlCidades.setNamedParameter("ORDEMCARGA", this.ordemCarga);
		ResultSet rsetCidades = sqlCidades.executeQuery();
		
		// The company's city is the origin for every distance calculation in the loop below.
		DynamicVO empresaCidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", this.codEmp);
		BigDecimal codCidEmp = empresaCidadeVO.asBigDecimal("CODCID");
		
		Collection<MemCidades> cidades = new ArrayList<MemCidades>();
		double qtdVolTot = 0.0;
		MemCidades cidadeMaiorDistancia = null;
		while (rsetCidades.next()) {
			MemCidades cidade = new MemCidades();
			cidade.codCid = rsetCidades.getInt("CODCID");
			cidade.tipoFrete = rsetCidades.getString("TIPOFRETE");
			cidade.vlrFreteMin = rsetCidades.getDouble("VLRFRETEMIN");
			cidade.vlrFreteTon = rsetCidades.getDouble("VLRFRETETON");
			cidade.vlrFreteKm = rsetCidades.getDouble("VLRFRETEKM");
			cidade.vlrTaxaEnt = rsetCidades.getDouble("VLRTAXAENT");
			cidade.qtdVol = rsetCidades.getDouble("QTDVOL");
			// Distance is zero for the company's own city. Otherwise the computed distance is
			// truncated to whole units, so 152.8 becomes 152 and 0.6 becomes 0. A result of zero
			// falls back to the DISTANCIA column, and a zero there as well aborts the whole
			// generation.
			if (codCidEmp.intValue() == cidade.codCid.intValue()) {
				cidade.distancia = 0;
			} else {
				int distancia = BigDecimalUtil.truncate(CalculoFrete.calcularDistanciaCidade(codCidEmp, BigDecimal.valueOf(cidade.codCid)).doubleValue(), 0).intValue();
				if (distancia == 0) {
					distancia = rsetCidades.getInt("DISTANCIA");
					if (distancia == 0) {
						throw new Exception("Cidade '" + rsetCidades.getString("NOMECID") + "' sem informação de distância.");
					}
				}
				cidade.distancia = distancia;
			}
			
			cidades.add(cidade);
			qtdVolTot += cidade.qtdVol;
			// The comparison is strict, so when two cities tie on distance the first one read
			// stays the farthest.
			if (cidadeMaiorDistancia == null || cidade.distancia > cidadeMaiorDistancia.distancia) {
				cidadeMaiorDistancia = cidade;
			}
		}
		
		// This check has to come before the evaluator setup, because cidadeMaiorDistancia is still
		// null when no city was read.
		if (cidades.isEmpty()) {
			throw new Exception("Não existem notas para gerar Fretes por Cidade.");
		}
		
		AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
		avaliadorFormula.registryAllStaticFunctions();
		avaliadorFormula.registryAllInstanceFunctions();
		avaliadorFormula.registryStaticFunctions(PrintModelFunctions.class);
		
		// Variables that stay fixed for the whole load order. For example, a farthest city at 300
		// with vlrFreteKm 2.5 gives VlrFreteMaiorDistancia 750.
		avaliadorFormula.set("MaiorDistancia", cidadeMaiorDistancia.distancia);
		avaliadorFormula.set("VlrFreteMaiorDistancia", cidadeMaiorDistancia.vlrFreteKm * cidadeMaiorDistancia.distancia);
		avaliadorFormula.set("VlrTaxaMaiorDistancia", cidadeMaiorDistancia.vlrTaxaEnt);
		avaliadorFormula.set("QtdVolTotal", qtdVolTot);
		avaliadorFormula.set("QtdCid", cidades.size());
		// These running totals are pushed into the evaluator once per city, before that city's
		// notes. A formula therefore sees freight, tax and volume accumulated from earlier cities
		// only, even though vlrFreteAcum also grows inside the note loop.
		int nroCid = 0;
		double vlrFreteAcum = 0.0;
		double vlrTaxaAcum = 0.0;
		double qtdVolAcum = 0.0;
		// Nothing else on this path assigns valorTaxa, so notes priced by formula carry no tax:
		// VLROUTROS stays zero and no tax item is added.
		this.valorTaxa = 0.0;
		
		NativeSql sqlNotas = new NativeSql(this.jdbc);
		sqlNotas.loadSql(this.getClass(), "CalculoFreteCidade_queNotas.sql");
		// The same notes query is run again for each city with a different CODCID, so its
		// statement is kept for reuse.
		sqlNotas.setReuseStatements(true);
		sqlNotas.setScrollableResult(true);
		if (this.todasEmpresas) {
			sqlNotas.setNamedParameter("CODEMP", BigDecimal.ZERO);
		} else {
			sqlNotas.setNamedParameter("CODEMP", this.codEmp);
		}
		sqlNotas.setNamedParameter("ORDEMCARGA", this.ordemCarga);
		
		ResultSet rsetNotas;
		RowSet rowSet;
		Iterator<Row> iterator;
		for (MemCidades cidade : cidades) {
			nroCid++;
			avaliadorFormula.set("NroCid", nroCid);
			avaliadorFormula.set("VlrFreteAcum", vlrFreteAcum);
			avaliadorFormula.set("VlrTaxaAcum", vlrTaxaAcum);
			avaliadorFormula.set("QtdVolAcum", qtdVolAcum);
			
			// Hands the current city record and its class to the evaluator before that city's
			// notes are evaluated.
			avaliadorFormula.setPlainFields(cidade, MemCidades.class);
			
			sqlNotas.setNamedParameter("CODCID", BigDecimal.valueOf(cidade.codCid));
			rsetNotas = sqlNotas.executeQuery();
			rowSet = RowSet.buildFromResultSet(rsetNotas, true);
			iterator = rowSet.iterator();
			while (iterator.hasNext()) {
				Row rowNota = iterator.next();
				
				// With the TOP parameter set, every note's own company must also have a partner,
				// and tipoFrete comes from the note. With it unset, this path never assigns
				// tipoFrete, so incluirNota sees whatever value the field already holds.
				if (this.paramTopGeraCTRC.intValue() != 0) {
					DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", rowNota.getBigDecimal("CODEMP"));
					if (empresaVO.asBigDecimalOrZero("CODPARC").intValue() == 0) {
						throw new Exception("O parâmetro 'TOPGERACRTC' exige que o parceiro da empresa '" + empresaVO.asBigDecimal("CODEMP") + "' esteja configurado.");
					}
					this.tipoFrete = rowNota.getString("TIPOFRETE");
				}				
				
				// The notes columns are registered and filled from the current result set under
				// the name "queNotas" before each evaluation.
				avaliadorFormula.registryType("queNotas", rsetNotas.getMetaData());
				avaliadorFormula.instantiateType("queNotas", rsetNotas.getMetaData(), rsetNotas);
				Object resultFormula = avaliadorFormula.avalia(formulaVO.asString("FORMULA"));
				// The formula must return a Number, or the cast fails. The value is rounded to two
				// decimals, and anything at or below zero aborts with the formula's CODFORM in the
				// message.
				valorFrete = ((Number)resultFormula).doubleValue();
				valorFrete = BigDecimalUtil.getRoundedDouble(valorFrete, 2);
				if (valorFrete <= 0.0) {
					throw new Exception("Valor de frete calculado resultou menor ou igual a zero. Verifique a fórmula [" + formulaVO.asBigDecimal("CODFORM") + "].");
				}
				vlrFreteAcum += valorFrete;
				// The note is issued under the load order's company only when the TOP parameter is
				// set and the note is CIF according to ComercialUtils.isFreteCIF.
				incluirNota((this.paramTopGeraCTRC.intValue() != 0 && ComercialUtils.isFreteCIF(rowNota.getString("CIF_FOB"))), rowNota);
			}
			// A city's entry tax and volume are added only after all its notes, so they show up in
			// the next city's VlrTaxaAcum and QtdVolAcum.
			vlrTaxaAcum += cidade.vlrTaxaEnt;
			qtdVolAcum += cidade.qtdVol;
		}
	}
	
	/**
	 * Loads every note of the load order at once (CODCID zero) into a navigable row set. The
	 * helper methods scan ahead in that set and then restore its position.
	 */
	private void calcularPorNotaOrdemCarga() throws Exception {
		NativeSql sqlNotas = new NativeSql(this.jdbc);
		sqlNotas.loadSql(this.getClass(), "CalculoFreteCidade_queNotas.sql");
		sqlNotas.setReuseStatements(true);
		if (this.todasEmpresas) {
			sqlNotas.setNamedParameter("CODEMP", BigDecimal.ZERO);
		} else {
			sqlNotas.setNamedParameter("CODEMP", this.codEmp);
		}
		sqlNotas.setNamedParameter("ORDEMCARGA", this.ordemCarga);
		sqlNotas.setNamedParameter("CODCID", BigDecimal.ZERO);
		ResultSet rsetNotas = sqlNotas.executeQuery();
		RowSet rowSet = RowSet.buildFromResultSet(rsetNotas);
		RowSet.RowSetNavigator navigator = rowSet.navigator();
		
		Row row;
		// The sentinels make the first row count as a change of both city and partner.
		BigDecimal codCidAnt = BigDecimal.valueOf(-999999999);
		BigDecimal codParcAnt = BigDecimal.valueOf(-999999999);
		double totalGeradoFreteOC = 0.0;
		double totalGeradoTaxa = 0.0;
		double vlrFreteMin = 0.0;
		double vlrFreteTon = 0.0;
		double vlrTaxaEnt = 0.0;
		int notasCount = 0;
		// Mantido entre as notas do mesmo parceiro para ratear a taxa
		int qtdNotasParceiro = 0;
		while (navigator.hasNext()) {
			row = navigator.next();
			
			// This flag starts false on every row; only the first row of a new city can set it,
			// through validarFreteMinimoOC.
			boolean ratearFreteMinimoOC = false;
			if (row.getBigDecimal("CODCID").intValue() != codCidAnt.intValue()) {
				// A city's own entry tax wins when it is positive; otherwise the default from
				// setValorTaxaEnt is used.
				if (row.getDouble("VLRTAXAENT") > 0.0) {
					vlrTaxaEnt = row.getDouble("VLRTAXAENT");
				} else {
					vlrTaxaEnt = this.valorTaxaEnt;
				}
				vlrFreteMin = row.getDouble("VLRFRETEMIN");
				vlrFreteTon = row.getDouble("VLRFRETETON");
				this.tipoFrete = row.getString("TIPOFRETE");
				
				codCidAnt = row.getBigDecimal("CODCID");
				// The running freight total restarts for each city, because the last note of a
				// city takes whatever remains of the minimum.
				totalGeradoFreteOC = 0.0;
				
				ratearFreteMinimoOC = validarFreteMinimoOC(row, navigator, vlrFreteTon, vlrFreteMin);
			}
			
			if (row.getBigDecimal("CODPARC").intValue() != codParcAnt.intValue()) {
				qtdNotasParceiro = buscarQtdNotasParceiro(row, navigator);
				totalGeradoTaxa = 0.0;
				codParcAnt = row.getBigDecimal("CODPARC");
			}
			
			// "PN" applies the city minimum per note. For example, QTDVOL 2 at a rate of 40 gives
			// 80.00, which is raised to a minimum of 100.
			if ("PN".equals(this.freteMinimo)) {
				this.valorFrete = BigDecimalUtil.getRoundedDouble(row.getDouble("QTDVOL") * vlrFreteTon, 2);
				if (this.valorFrete < vlrFreteMin) {
					this.valorFrete = vlrFreteMin;
				}
			} else {
				// When the minimum is shared out, each note's share is its VLRNOTA over
				// totalNotasOC, and the city's last note takes the remainder so the shares add up
				// to the minimum exactly. For example, with a minimum of 300 and notes of 1000 and
				// 2000 (total 3000), the first note gets 100.00 and the last gets 300 − 100 = 200.
				if (ratearFreteMinimoOC) {
					if (ehUltimaNotaDaCidade(row, navigator)) {
						this.valorFrete = vlrFreteMin - totalGeradoFreteOC;
					} else {
						this.valorFrete = BigDecimalUtil.getRoundedDouble((row.getDouble("VLRNOTA") / this.totalNotasOC) * vlrFreteMin, 2);
					}
					totalGeradoFreteOC += this.valorFrete;
				} else {
					this.valorFrete = BigDecimalUtil.getRoundedDouble(row.getDouble("QTDVOL") * vlrFreteTon, 2);
				}
			}
			
			// The entry tax is split evenly across the partner's notes, and the last note absorbs
			// the rounding. For example, a tax of 10 with qtdNotasParceiro 3 gives 3.33, then
			// 3.33, then 10 − 6.66 = 3.34.
			if (ehUltimaNotaDoParceiro(row, navigator)) {
				this.valorTaxa = vlrTaxaEnt - totalGeradoTaxa;
			} else {
				this.valorTaxa = BigDecimalUtil.getRoundedDouble(vlrTaxaEnt / qtdNotasParceiro, 2);
			}
			totalGeradoTaxa += this.valorTaxa;
			
			incluirNota(false, row);
			notasCount++;
		}
		
		// Runs after the loop, so any notes already included stay created when the exception is
		// thrown.
		if (notasCount == 0) {
			throw new Exception("Não existem notas para gerar Fretes por Cidade.");
		}
	}

	/**
	 * Issues one freight note for a source row. The header comes first, then the items, taxes and
	 * financial entries, then the transport-document link. The source note is updated along the
	 * way with the resulting freight. When trocaEmpresa is true, the new note belongs to the load
	 * order's company and uses that company's partner as carrier; otherwise the parties are copied
	 * from the row.
	 */
	private void incluirNota(boolean trocaEmpresa, Row currentRow) throws Exception {
		DynamicVO cabVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		if (trocaEmpresa) {
			cabVO.setProperty("CODEMP", this.codEmp);
			cabVO.setProperty("CODEMPNEGOC", this.codEmp);
			cabVO.setProperty("CODPARCTRANSP", this.codParcEmpTransp);
			cabVO.setProperty("CODPARCDEST", currentRow.getBigDecimal("CODPARC"));
			cabVO.setProperty("CODPARCCONSIGNATARIO", BigDecimal.ZERO);
			// A missing or zero sender on the row falls back to the note's partner, and CODPARC
			// then mirrors whichever sender was chosen.
			if (BigDecimalUtil.getValueOrZero(currentRow.getBigDecimal("CODPARCREMETENTE")).intValue() == 0) {
				cabVO.setProperty("CODPARCREMETENTE", currentRow.getBigDecimal("CODPARC"));
			} else {
				cabVO.setProperty("CODPARCREMETENTE", currentRow.getBigDecimal("CODPARCREMETENTE"));
			}
			cabVO.setProperty("CODPARC", cabVO.getProperty("CODPARCREMETENTE"));
		} else {
			cabVO.setProperty("CODEMP", currentRow.getBigDecimal("CODEMP"));
			cabVO.setProperty("CODEMPNEGOC", currentRow.getBigDecimal("CODEMP"));
			cabVO.setProperty("CODPARC", currentRow.getBigDecimal("CODPARC"));
			cabVO.setProperty("CODPARCCONSIGNATARIO", currentRow.getBigDecimal("CODPARCCONSIGNATARIO"));
			cabVO.setProperty("CODPARCREMETENTE", currentRow.getBigDecimal("CODPARCREMETENTE"));
			cabVO.setProperty("CODPARCDEST", currentRow.getBigDecimal("CODPARC"));
			cabVO.setProperty("CODPARCTRANSP", currentRow.getBigDecimal("CODPARCTRANSP"));
		}
		cabVO.setProperty("ORDEMCARGA", currentRow.getBigDecimal("ORDEMCARGA"));
		cabVO.setProperty("PESO", currentRow.getDouble("PESO"));
		cabVO.setProperty("PESOBRUTO", currentRow.getBigDecimal("PESOBRUTO"));
		cabVO.setProperty("QTDVOL", currentRow.getBigDecimal("QTDVOL"));
		cabVO.setProperty("VOLUME", currentRow.getString("VOLUME"));
		cabVO.setProperty("LOCALCOLETA", currentRow.getString("LOCALCOLETA"));
		cabVO.setProperty("LOCALENTREGA", currentRow.getString("LOCALENTREGA"));
		
		BigDecimal codTipOper = null;
		// For "C", freight and tax are kept apart in VLRNOTA and VLROUTROS under topCTRC. Any
		// other tipoFrete merges them into VLRNOTA under topNota with series "A". For example,
		// freight 200 and tax 3.34 give 200 and 3.34, or 203.34 and 0.
		if ("C".equals(this.tipoFrete)) {
			codTipOper = this.topCTRC;
			cabVO.setProperty("SERIENOTA", null);
			cabVO.setProperty("VLRNOTA", BigDecimalUtil.valueOf(this.valorFrete));
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.valueOf(this.valorTaxa));
		} else {
			codTipOper = this.topNota;
			cabVO.setProperty("SERIENOTA", "A");
			cabVO.setProperty("VLRNOTA", BigDecimalUtil.valueOf(this.valorFrete + this.valorTaxa));
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.ZERO_VALUE);
		}
		// Takes the latest version of the operation type and requires TIPMOV 'V'. If no row
		// matches, iterator().next() throws NoSuchElementException.
		Collection<DynamicVO> top = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper(
					"TipoOperacao", 
					"this.CODTIPOPER = ? AND this.TIPMOV = 'V' AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)", 
					codTipOper
				)
		);
		DynamicVO topVO = (DynamicVO)top.iterator().next();
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// The negotiation type is resolved to its latest version in the same way and fails in the
		// same way when tipoNeg has no match.
		Collection<DynamicVO> tpv = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper(
					"TipoNegociacao", 
					"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(TPV.DHALTER) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = this.CODTIPVENDA)", 
					this.tipoNeg
				)
		);
		DynamicVO tpvVO = (DynamicVO)tpv.iterator().next();
		cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
		cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		
		cabVO.setProperty("DTNEG", currentRow.getTimestamp("DTNEG"));
		cabVO.setProperty("DTMOV", currentRow.getTimestamp("DTNEG"));
		cabVO.setProperty("HRMOV", currentRow.getBigDecimal("HRMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		cabVO.setProperty("VLRMERCADORIA", currentRow.getBigDecimal("VLRNOTA"));
		cabVO.setProperty("PESO", currentRow.getBigDecimal("PESO"));
		cabVO.setProperty("CODUSU", this.codUsu);
		cabVO.setProperty("DTALTER", TimeUtils.getNow());
		
		cabVO.setProperty("NUMNOTA", BigDecimalUtil.ZERO_VALUE);
		
		// The value object is read back after creation, because NUNOTA, used by every later step,
		// comes from the created entity.
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO)cabVO);
		cabVO = (DynamicVO)cabEntity.getValueObject();
		
		PersistentLocalEntity notaOrigEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", currentRow.getBigDecimal("NUNOTA"));
		DynamicVO notaOrigVO = (DynamicVO)notaOrigEntity.getValueObject();
		// VLRNOTA plus VLROUTROS equals freight plus tax under either tipoFrete, so the source
		// note records the same total both ways; 200 and 3.34 give 203.34.
		notaOrigVO.setProperty("VLRFRETE", BigDecimalUtil.valueOf(cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS")));
		notaOrigVO.setProperty("TIPFRETE", "N");
		notaOrigVO.setProperty("CIF_FOB", "C");
		notaOrigEntity.setValueObject((EntityVO)notaOrigVO);
		
		// Resetting to zero makes the first item of each note sequence 1, because incluirItem
		// increments before using the value.
		this.sequenciaInclusao = 0;
		if ("C".equals(this.tipoFrete)) {
			incluirItem(this.paramProdutoFrete, this.valorFrete, cabVO, topVO);
		} else {
			incluirItem(this.servicoFrete, this.valorFrete, cabVO, topVO);
			// A tax item is added only when there is tax, so notes priced by formula get a single
			// item.
			if (this.valorTaxa != 0.0) {
				incluirItem(this.servicoTaxa, this.valorTaxa, cabVO, topVO);
			}
		}
		
		this.impostoHelper.carregarNota(cabVO);
		this.impostoHelper.calculaICMS(true);
		// Taxes are computed on the finished note before its financial entries are generated. The
		// second argument is "S" only when the TOP's TIPATUALFIN is "P".
		this.centralFinanceiro.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
		this.centralFinanceiro.gerarFinanceiroComPPG(null, ("P".equals(topVO.asString("TIPATUALFIN")) ? "S" : "N"), topVO.asBigDecimal("ATUALFIN").intValue());
		
		Collection<PersistentLocalEntity> financeiros = this.dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", "this.NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"))
		);
		DynamicVO finDespVO;
		// Expense entries are needed only when the note changed company and the row had no sender
		// of its own, which is the same test that set the sender at the top of this method.
		boolean incluirFinanceiroDespesa = trocaEmpresa && BigDecimalUtil.getValueOrZero(currentRow.getBigDecimal("CODPARCREMETENTE")).intValue() == 0;
		for (PersistentLocalEntity finEntity : financeiros) {
			DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
			finVO.setProperty("DESDOBDUPL", "T");
			finEntity.setValueObject((EntityVO)finVO);
			if (incluirFinanceiroDespesa) {
				// Each receivable is copied into an expense (RECDESP −1) for the company's
				// partner. The copy is booked under the source note's company with the parameter
				// TOP and the DHALTER captured in the constructor. NUFIN is cleared so the copy
				// does not carry the original entry's key.
				finDespVO = ComercialUtils.duplicar("Financeiro", finVO);
				finDespVO.setProperty("NUFIN", null);
				finDespVO.setProperty("ORIGEM", "F");
				finDespVO.setProperty("RECDESP", BigDecimal.ONE.negate());
				finDespVO.setProperty("CODPARC", this.codParcEmpTransp);
				finDespVO.setProperty("CODEMP", currentRow.getBigDecimal("CODEMP"));
				finDespVO.setProperty("CODTIPOPER", this.paramTopGeraCTRC);
				finDespVO.setProperty("DHTIPOPER", this.dhAlterTopGeraCTRC);
				finDespVO.setProperty("DESDOBDUPL", "T");
				this.dwfEntityFacade.createEntity("Financeiro", (EntityVO)finDespVO);
			}
		}
		
		// Links the new note, at sequence 1, to the source note's series, number, issue date,
		// value and document model.
		DynamicVO nctVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("NotaConhecimentoTransporte");
		nctVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		nctVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		nctVO.setProperty("SERIE", currentRow.getString("SERIENOTA"));
		nctVO.setProperty("NUMERO", currentRow.getBigDecimal("NUMNOTA"));
		nctVO.setProperty("DTEMISSAO", currentRow.getTimestamp("DTNEG"));
		nctVO.setProperty("VLRNOTA", currentRow.getBigDecimal("VLRNOTA"));
		nctVO.setProperty("CODMODDOC", currentRow.getBigDecimal("CODMODDOC"));
		this.dwfEntityFacade.createEntity("NotaConhecimentoTransporte", (EntityVO)nctVO);
	}

	/**
	 * Adds one line of quantity 1 whose unit price and total both equal valor. Unit and usage are
	 * taken from the product record. sequenciaInclusao must be reset by the caller before the
	 * note's first item.
	 */
	private void incluirItem(BigDecimal codProd, Double valor, DynamicVO cabVO, DynamicVO topVO) throws Exception {
		DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		DynamicVO itemVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		
		this.sequenciaInclusao++;
		
		itemVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		itemVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(this.sequenciaInclusao.intValue()));
		itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		itemVO.setProperty("CODPROD", codProd);
		itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
		itemVO.setProperty("CONTROLE", " ");
		itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
		itemVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));

		BigDecimal atualEstoque;
		// Stock movement comes from the TOP's ATUALEST: "E" or "R" give 1, "B" gives −1, and
		// anything else, null included, gives 0.
		String topAtualEst = topVO.asString("ATUALEST");
		if ("E".equals(topAtualEst) || "R".equals(topAtualEst)) {
			atualEstoque = BigDecimal.ONE;
		} else if ("B".equals(topAtualEst)) {
			atualEstoque = BigDecimal.ONE.negate();
		} else {
			atualEstoque = BigDecimal.ZERO;
		}
		itemVO.setProperty("ATUALESTOQUE", atualEstoque);

		itemVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(1.0));
		itemVO.setProperty("VLRUNIT", BigDecimalUtil.valueOf(valor.doubleValue()));
		itemVO.setProperty("VLRTOT", BigDecimalUtil.valueOf(valor.doubleValue()));
		itemVO.setProperty("USOPROD", produtoVO.asString("USOPROD"));
		itemVO.setProperty("CODCFO", BigDecimal.ZERO);
		itemVO.setProperty("CODUSU", this.codUsu);
		itemVO.setProperty("DTALTER", TimeUtils.getNow());
		
		this.dwfEntityFacade.createEntity("ItemNota", (EntityVO)itemVO);
	}
	
	/**
	 * Applies only when freteMinimo is "OC". It scans forward with the navigator, summing
	 * PESO/1000 × the rate, rounded to two places, for rows of the same city; PESO 2500 at 40 adds
	 * 100.00. It also sums those rows' VLRNOTA into totalNotasOC, which the caller divides by. It
	 * returns true when the sum stays below the city minimum. The finally block puts the navigator
	 * back so the main loop continues from the same row.
	 */
	private boolean validarFreteMinimoOC(Row currentRow, RowSet.RowSetNavigator navigator, double vlrFreteTon, double vlrFreteMin) {
		boolean ratearFreteMinimoOC = false;
		if ("OC".equals(this.freteMinimo)) {
			int currentLineNumber = navigator.getActualLineNumber();
			try {
				BigDecimal codCid = currentRow.getBigDecimal("CODCID");
				double total = 0.0;
				this.totalNotasOC = 0.0;
				while (navigator.hasNext()) {
					Row row = navigator.next();
					if (row.getBigDecimal("CODCID").intValue() == codCid.intValue()) {
						total += BigDecimalUtil.getRoundedDouble(row.getDouble("PESO") / 1000.0 * vlrFreteTon, 2);
						this.totalNotasOC += row.getDouble("VLRNOTA");
					}
				}
				if (total < vlrFreteMin) {
					ratearFreteMinimoOC = true;
				}
			} finally {
				navigator.goToLineNumber(currentLineNumber);
			}
		}
		return ratearFreteMinimoOC;
	}
	
	/**
	 * Starts at one and adds one for each row it steps onto while the row last reached still has
	 * the current partner. Because it compares the previous row before stepping, the row that ends
	 * the run is counted as well. The navigator position is restored afterwards.
	 */
	private int buscarQtdNotasParceiro(Row currentRow, RowSet.RowSetNavigator navigator) {
		int currentLineNumber = navigator.getActualLineNumber();
		int qtd = 1;
		try {
			BigDecimal codParc = currentRow.getBigDecimal("CODPARC");
			Row row = currentRow;
			while (navigator.hasNext() && row.getBigDecimal("CODPARC").intValue() == codParc.intValue()) {
				row = navigator.next();
				qtd++;
			}
		} finally {
			navigator.goToLineNumber(currentLineNumber);
		}
		return qtd;
	}
	
	/**
	 * Returns true when no later row in the whole remaining set has the same CODCID, not only the
	 * next row. The navigator position is restored in every case.
	 */
	private boolean ehUltimaNotaDaCidade(Row currentRow, RowSet.RowSetNavigator navigator) {
		int currentLineNumber = navigator.getActualLineNumber();
		boolean ehUltima = true;
		try {
			BigDecimal codCid = currentRow.getBigDecimal("CODCID");
			while (navigator.hasNext()) {
				Row row = navigator.next();
				if (row.getBigDecimal("CODCID").intValue() == codCid.intValue()) {
					ehUltima = false;
					break;
				}
			}
		} finally {
			navigator.goToLineNumber(currentLineNumber);
		}
		return ehUltima;
	}
	
	/**
	 * Works like the city check but compares CODPARC. It decides which note of a partner takes the
	 * tax remainder.
	 */
	private boolean ehUltimaNotaDoParceiro(Row currentRow, RowSet.RowSetNavigator navigator) {
		int currentLineNumber = navigator.getActualLineNumber();
		boolean ehUltima = true;
		try {
			BigDecimal codParc = currentRow.getBigDecimal("CODPARC");
			while (navigator.hasNext()) {
				Row row = navigator.next();
				if (row.getBigDecimal("CODPARC").intValue() == codParc.intValue()) {
					ehUltima = false;
					break;
				}
			}
		} finally {
			navigator.goToLineNumber(currentLineNumber);
		}
		return ehUltima;
	}
	
}
