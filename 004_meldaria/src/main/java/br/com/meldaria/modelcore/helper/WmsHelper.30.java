package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionContext;
import org.jdom.Element;

import static com.meldaria.util.BigDecimalUtil.ZERO_VALUE;
import static com.meldaria.util.BigDecimalUtil.isNullOrZero;

/**
 * Static helpers that find WMS stock divergences and pass them on for correction.
 */
public class WmsHelper implements IWmsHelper {

	/**
	 * Each adjustment type has a numeric code (sigla), which is the value stored in tipAjuste on a
	 * divergence, and a display description.
	 */
	public enum TipoAjuste {
		AJUSTEESTOQUESAIDA(0, "Ajuste Estoque Saída"), // Tipo 0 Estoque Saída
		AJUSTEESTOQUEENTRADA(1, "Ajuste Estoque Entrada"), // Tipo 1 Estoque Entrada
		AJUSTEESTOQUEENTRADAFALTAWEST(2, "Ajuste Criação Reg. TGWEST Entrada"), // Tipo 2 Cria Registro TGWEST Entrada
		AJUSTEESTOQUESAIDAFALTAWEST(3, "Ajuste Criação Reg. TGWEST Saída"), // Tipo 3 Cria Registro TGWEST Saída
		AJUSTEDATANOTWEST(4, "Ajuste Data Validade TGWEST"), // Tipo 4 Acerta a Data da Validade TGWEST
		AJUSTEDATANOTWESTVAR(5, "Ajuste Data Validade TGWESTVAL"), // Tipo 5 Acerta a Data da Validade TGWESTVAL
		AJUSTEDATANOTDATES(6, "Ajuste Data Validade Inexixtente"),
		AJUSTEDATADIFERENTE(7, "Ajuste Data Validade Diferentes"),
		AJUSTEDATACRIARWESTVAL(8, "Ajuste Data Val. Criação Reg. TGWESTVAL"), // Tipo 8 Cria Registro TGWESTVAL
		AJUSTEESTOQUEWESTVAL(9, "Ajuste Estoque TGWESTVAL"),
		AJUSTEESTOQUEDELWESTVAL(10, "Ajuste Estoque Del. TGWESTVAL"),
		AJUSTEDATACRIARWESTVALEST(11, "Ajuste Estoque"),
		AJUSTEFALTAESTOQUETGWEST(12, "Ajuste Falta Estoque TGWEST e Exclusão TGWESTVAL"); // Tipo 12 Falta Estoque TGWEST

		private int sigla;

		private String descricao;

		private TipoAjuste(int cod, String descricao) {
			this.sigla = cod;
			this.descricao = descricao;
		}

		public int getSigla() {
			return sigla;
		}

		public String getDescricao() {
			return descricao;
		}

		/**
		 * Looks up by numeric code. Any code outside 0 to 12 returns null, so callers must handle
		 * null.
		 */
		public static TipoAjuste getInstance(int sigla) {
			if (AJUSTEESTOQUESAIDA.getSigla() == sigla)
				return AJUSTEESTOQUESAIDA;
			else if (AJUSTEESTOQUEENTRADA.getSigla() == sigla)
				return AJUSTEESTOQUEENTRADA;
			else if (AJUSTEESTOQUEENTRADAFALTAWEST.getSigla() == sigla)
				return AJUSTEESTOQUEENTRADAFALTAWEST;
			else if (AJUSTEESTOQUESAIDAFALTAWEST.getSigla() == sigla)
				return AJUSTEESTOQUESAIDAFALTAWEST;
			else if (AJUSTEDATANOTWEST.getSigla() == sigla)
				return AJUSTEDATANOTWEST;
			else if (AJUSTEDATANOTWESTVAR.getSigla() == sigla)
				return AJUSTEDATANOTWESTVAR;
			else if (AJUSTEDATANOTDATES.getSigla() == sigla)
				return AJUSTEDATANOTDATES;
			else if (AJUSTEDATADIFERENTE.getSigla() == sigla)
				return AJUSTEDATADIFERENTE;
			else if (AJUSTEDATACRIARWESTVAL.getSigla() == sigla)
				return AJUSTEDATACRIARWESTVAL;
			else if (AJUSTEESTOQUEWESTVAL.getSigla() == sigla)
				return AJUSTEESTOQUEWESTVAL;
			else if (AJUSTEESTOQUEDELWESTVAL.getSigla() == sigla)
				return AJUSTEESTOQUEDELWESTVAL;
			else if (AJUSTEDATACRIARWESTVALEST.getSigla() == sigla)
				return AJUSTEDATACRIARWESTVALEST;
			else if (AJUSTEFALTAESTOQUETGWEST.getSigla() == sigla)
				return AJUSTEFALTAESTOQUETGWEST;
			else
				return null;
		}

		/**
		 * Despite the parameter name, this matches the description case-insensitively, not the
		 * code. Null or unknown text returns null.
		 */
		public static TipoAjuste getInstance(String sigla) {
			if (AJUSTEESTOQUESAIDA.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUESAIDA;
			else if (AJUSTEESTOQUEENTRADA.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEENTRADA;
			else if (AJUSTEESTOQUEENTRADAFALTAWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEENTRADAFALTAWEST;
			else if (AJUSTEESTOQUESAIDAFALTAWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUESAIDAFALTAWEST;
			else if (AJUSTEDATANOTWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTWEST;
			else if (AJUSTEDATANOTWESTVAR.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTWESTVAR;
			else if (AJUSTEDATANOTDATES.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTDATES;
			else if (AJUSTEDATADIFERENTE.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATADIFERENTE;
			else if (AJUSTEDATACRIARWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATACRIARWESTVAL;
			else if (AJUSTEESTOQUEWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEWESTVAL;
			else if (AJUSTEESTOQUEDELWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEDELWESTVAL;
			else if (AJUSTEDATACRIARWESTVALEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATACRIARWESTVALEST;
			else if (AJUSTEFALTAESTOQUETGWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEFALTAESTOQUETGWEST;
			else
				return null;
		}
	}

	/**
	 * Collects every stock divergence for the given filters into one list. Date divergences come
	 * from two passes. Entry, exit and TGWESTVAL divergences are each completed with product,
	 * partner, address and validity data.
	 */
	public static List<DivergenciaEstoque> buscarDivergenciasEstoque(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BigDecimal codProd,BigDecimal codEndIni,BigDecimal codEndfim,String controle, BigDecimal codEmp) throws MGEModelException {

		ResultSet rset = null;
		ResultSet rsetVal = null;

		NativeSql queEstoqueDivergenteVal = null;
		NativeSql queEstoqueDivergente = null;

		List<DivergenciaEstoque> DivergenciaWMSList = new ArrayList<DivergenciaEstoque>();
		try {

			// This fragment is passed unchanged to every calcular* query, so each clause filters
			// on the alias Y. Null or zero codEmp and codProd, and a null controle, add no clause.
			StringBuffer where = new StringBuffer("");

			if (!isNullOrZero(codEmp)) {
				where.append(" AND Y.CODEMP = " + codEmp);
			}
			
			if (!isNullOrZero(codProd)) {
				where.append(" AND Y.CODPROD = " + codProd);
			}

			// The range compares the ENDERECO text of the two addresses, not their codes, and
			// includes both ends. Every address whose ENDERECO sorts between those of codEndIni
			// and codEndfim is selected. The filter applies only when both ends are given.
			if(codEndIni != null && codEndfim != null)
				where.append("AND ((Y.CODEND IN ( SELECT END1.CODEND FROM TGWEND END1 WHERE END1.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = " + codEndIni).append(") AND END1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = " +codEndfim).append("))))");
			
			// Aspas simples escapadas para o literal SQL
			if(controle != null)
				where.append(" AND Y.CONTROLE = '" + controle.replace("'", "''") + "'");
			
			List<DivergenciaEstoque> inconsistencias = new ArrayList<DivergenciaEstoque>();

			// The first date pass is flagged difEntSai true and divDtVal false. The second pass at
			// 178 gets the opposite flags, so the flags tell the two sources apart. Quantity
			// fields are zeroed because date rows carry none.
			List<DivergenciaEstoque> inconsistenciasDatas = calcularDivergenciasDatas2(jdbc, where, codEmp);
			for (DivergenciaEstoque estoque : inconsistenciasDatas) {
				DivergenciaEstoque divergencia = estoque;
				
				// Null or zero values become ZERO_VALUE, so consumers of the list never receive a
				// null quantity or code.
				divergencia.setEstoqueVolPad(isNullOrZero(estoque.getEstoqueVolPad()) ? ZERO_VALUE : estoque.getEstoqueVolPad());
				divergencia.setEstoque(isNullOrZero(estoque.getEstoque()) ? ZERO_VALUE : estoque.getEstoque());
				divergencia.setCodParc(isNullOrZero(estoque.getCodParc()) ? ZERO_VALUE : estoque.getCodParc());
				divergencia.setShelflife(isNullOrZero(estoque.getShelflife()) ? ZERO_VALUE : estoque.getShelflife());
				divergencia.setShelflifemin(isNullOrZero(estoque.getShelflifemin()) ? ZERO_VALUE : estoque.getShelflifemin());

				divergencia.setQtdEntLogic(ZERO_VALUE);
				divergencia.setQtdEntReal(ZERO_VALUE);
				divergencia.setQtdSaiLogic(ZERO_VALUE);
				divergencia.setQtdSaiReal(ZERO_VALUE);
				divergencia.setQtDestoqEstval(ZERO_VALUE);

				divergencia.setDifEntSai(true);
				divergencia.setDivDtVal(false);

				DivergenciaWMSList.add(divergencia);
			}

			// Calcula Divergencia da TGWEST x TGWESTVAL x Entrada x Saída
			inconsistencias.addAll(calcularDivergenciasEntradaSaidas(jdbc, true, where));
			inconsistencias.addAll(calcularDivergenciasEntradaSaidas(jdbc, false, where));
			inconsistencias.addAll(calcularDivergenciasTGWESTVAL(jdbc, where));

			inconsistenciasDatas = calcularDivergenciasDatas(jdbc, where, codEmp);

			// Obtem os dados da validade
			for (DivergenciaEstoque estoque : inconsistenciasDatas) {
				DivergenciaEstoque divergencia = estoque;

				divergencia.setEstoqueVolPad(isNullOrZero(estoque.getEstoqueVolPad()) ? ZERO_VALUE : estoque.getEstoqueVolPad());
				divergencia.setEstoque(isNullOrZero(estoque.getEstoque()) ? ZERO_VALUE : estoque.getEstoque());
				divergencia.setCodParc(isNullOrZero(estoque.getCodParc()) ? ZERO_VALUE : estoque.getCodParc());
				divergencia.setShelflife(isNullOrZero(estoque.getShelflife()) ? ZERO_VALUE : estoque.getShelflife());
				divergencia.setShelflifemin(isNullOrZero(estoque.getShelflifemin()) ? ZERO_VALUE : estoque.getShelflifemin());

				divergencia.setQtdEntLogic(ZERO_VALUE);
				divergencia.setQtdEntReal(ZERO_VALUE);
				divergencia.setQtdSaiLogic(ZERO_VALUE);
				divergencia.setQtdSaiReal(ZERO_VALUE);
				divergencia.setQtDestoqEstval(ZERO_VALUE);

				divergencia.setDifEntSai(false);
				divergencia.setDivDtVal(true);

				DivergenciaWMSList.add(divergencia);
			}

			// Formata a quantidade real e lógica
			for (DivergenciaEstoque estoque : inconsistencias) {

				DivergenciaEstoque divergencia = estoque;

				divergencia.setQtdEntLogic(isNullOrZero(estoque.getQtdEntLogic()) ? ZERO_VALUE : estoque.getQtdEntLogic());
				divergencia.setQtdEntReal(isNullOrZero(estoque.getQtdEntReal()) ? ZERO_VALUE : estoque.getQtdEntReal());
				divergencia.setQtdSaiLogic(isNullOrZero(estoque.getQtdSaiLogic()) ? ZERO_VALUE : estoque.getQtdSaiLogic());
				divergencia.setQtdSaiReal(isNullOrZero(estoque.getQtdSaiReal()) ? ZERO_VALUE : estoque.getQtdSaiReal());

				divergencia.setDifEntSai(true);
				divergencia.setDivDtVal(false);

				// A new query is built for each divergence. It is released at the end of the
				// iteration, and again in finally for the iteration that was running when an
				// exception occurred.
				queEstoqueDivergente = new NativeSql(jdbc);
				queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDivergencias.sql");
				queEstoqueDivergente.setNamedParameter("CODEMP", estoque.getCodEmp());
				queEstoqueDivergente.setNamedParameter("CODLOCAL", estoque.getCodLocal());
				queEstoqueDivergente.setNamedParameter("CONTROLE", estoque.getControle());
				queEstoqueDivergente.setNamedParameter("CODEND", estoque.getCodEnd());
				queEstoqueDivergente.setNamedParameter("CODPROD", estoque.getCodProd());
				queEstoqueDivergente.setNamedParameter("CODVOL", estoque.getCodVol());
				rset = queEstoqueDivergente.executeQuery();

				if (rset.next()) {
					divergencia.setDescProd(rset.getString("DESCRPROD"));
					divergencia.setNmParceiro(rset.getString("NOMEPARC"));
					divergencia.setDescEnd(rset.getString("DESCREND"));
					divergencia.setEstoqueVolPad(isNullOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")) ? ZERO_VALUE : rset.getBigDecimal("ESTOQUEVOLPAD"));
					divergencia.setEstoque(isNullOrZero(rset.getBigDecimal("ESTOQUE")) ? ZERO_VALUE : rset.getBigDecimal("ESTOQUE"));
					divergencia.setDtValidade(rset.getTimestamp("DTVAL"));
					divergencia.setCodParc(isNullOrZero(rset.getBigDecimal("CODPARC")) ? ZERO_VALUE : rset.getBigDecimal("CODPARC"));
					divergencia.setShelflife(isNullOrZero(rset.getBigDecimal("SHELFLIFE")) ? ZERO_VALUE : rset.getBigDecimal("SHELFLIFE"));
					divergencia.setShelflifemin(isNullOrZero(rset.getBigDecimal("SHELFLIFEMIN")) ? ZERO_VALUE : rset.getBigDecimal("SHELFLIFEMIN"));

				} else {

					queEstoqueDivergenteVal = new NativeSql(jdbc);
					queEstoqueDivergenteVal.loadSql(WmsHelper.class, "queEstoqueDivergenciasWestVal.sql");
					queEstoqueDivergenteVal.setNamedParameter("CODEMP", estoque.getCodEmp());
					queEstoqueDivergenteVal.setNamedParameter("CODLOCAL", estoque.getCodLocal());
					queEstoqueDivergenteVal.setNamedParameter("CONTROLE", estoque.getControle());
					queEstoqueDivergenteVal.setNamedParameter("CODEND", estoque.getCodEnd());
					queEstoqueDivergenteVal.setNamedParameter("CODPROD", estoque.getCodProd());
					queEstoqueDivergenteVal.setNamedParameter("CODVOL", estoque.getCodVol());

					// The row was not found in queEstoqueDivergencias, so the type is remapped.
					// Code 12 is kept, code 1 (entry) becomes 2 (entry record creation), and every
					// other code becomes 3 (exit record creation).
					if (estoque.getTipAjuste() == TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla()) {
						divergencia.setTipAjuste(TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla());
					} else {
						if (estoque.getTipAjuste() == TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla()) {
							divergencia.setTipAjuste(TipoAjuste.AJUSTEESTOQUEENTRADAFALTAWEST.getSigla());
						} else {
							divergencia.setTipAjuste(TipoAjuste.AJUSTEESTOQUESAIDAFALTAWEST.getSigla());
						}
					}

					rsetVal = queEstoqueDivergenteVal.executeQuery();
					
					// The stock stays zero unless the TGWESTVAL query returns a row with both
					// quantities nonzero.
					divergencia.setEstoque(ZERO_VALUE);
					
					if (rsetVal.next()) {
						divergencia.setDescProd(rsetVal.getString("DESCRPROD"));
						divergencia.setNmParceiro("");
						divergencia.setDescEnd(rsetVal.getString("DESCREND"));
						BigDecimal estq = ZERO_VALUE;
						BigDecimal estqValPad = isNullOrZero(rsetVal.getBigDecimal("QUANTIDADEVOLPAD")) ? ZERO_VALUE : rsetVal.getBigDecimal("QUANTIDADEVOLPAD");
						BigDecimal qntUnidade = isNullOrZero(rsetVal.getBigDecimal("QUANTIDADE")) ? ZERO_VALUE : rsetVal.getBigDecimal("QUANTIDADE");
						divergencia.setEstoqueVolPad(estqValPad);
						
						// For any volume other than "UN", the stock in that volume is the
						// standard-volume quantity divided by QUANTIDADE. For example,
						// QUANTIDADEVOLPAD 120 with QUANTIDADE 12 gives 10. For "UN" the standard
						// quantity is used as is. If either value is null or zero, the stock stays
						// zero.
						if(!isNullOrZero(estqValPad) && !isNullOrZero(qntUnidade)) 
						{
							if(!"UN".equals(estoque.getCodVol()))
							{
								estq = estqValPad.divide(qntUnidade, BigDecimalUtil.MATH_CTX);
							}
							else
							{
								estq = estqValPad;	
							}
						}
						
						divergencia.setEstoque(estq);
						divergencia.setDtValidade(rsetVal.getTimestamp("DTVAL"));
						divergencia.setCodParc(ZERO_VALUE);
						divergencia.setShelflife(isNullOrZero(rsetVal.getBigDecimal("SHELFLIFE")) ? ZERO_VALUE : rsetVal.getBigDecimal("SHELFLIFE"));
						divergencia.setShelflifemin(isNullOrZero(rsetVal.getBigDecimal("SHELFLIFEMIN")) ? ZERO_VALUE : rsetVal.getBigDecimal("SHELFLIFEMIN"));
					} else {
						// Neither query found a row, so the descriptions and shelf life come from
						// the Produto entity and the TGWEND table. The stock remains zero and no
						// validity date is set here.
						DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoque.getCodProd());
						
						divergencia.setShelflife(isNullOrZero(prodVO.asBigDecimalOrZero("SHELFLIFE")) ? ZERO_VALUE : prodVO.asBigDecimalOrZero("SHELFLIFE"));
						divergencia.setShelflifemin(isNullOrZero(prodVO.asBigDecimalOrZero("SHELFLIFEMIN")) ? ZERO_VALUE : prodVO.asBigDecimalOrZero("SHELFLIFEMIN"));
						divergencia.setDescProd(prodVO.asString("DESCRPROD"));
						divergencia.setDescEnd(NativeSql.getString("DESCREND", "TGWEND", "CODEND = ?", new Object[]{estoque.getCodEnd()}));
					}

				}

				DivergenciaWMSList.add(divergencia);

				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(queEstoqueDivergente);

				JdbcUtils.closeResultSet(rsetVal);
				NativeSql.releaseResources(queEstoqueDivergenteVal);

			}

		} catch (Exception e) {
			// Any failure, including SQL errors, reaches the caller as MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queEstoqueDivergente);

			JdbcUtils.closeResultSet(rsetVal);
			NativeSql.releaseResources(queEstoqueDivergenteVal);
		}

		// List order: the calcularDivergenciasDatas2 rows, then the calcularDivergenciasDatas
		// rows, then the entry, exit and TGWESTVAL rows in that order.
		return DivergenciaWMSList;
	}

	/**
	 * Metodo para processar as divergencias geradas entre a TGW*
	 * 
	 * @throws MGEModelException 
	 */
	public static AjusteDivergenciaWMS processarDivergencias(SessionContext context, JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Element config) throws MGEModelException {

		// Absent pesqProd or pesqEmp attributes become null and so add no filter. The search runs
		// without address or controle filters. The object created here is replaced by the result
		// of corrigirDivergenciasDeEstoque.
		AjusteDivergenciaWMS ajuste = new AjusteDivergenciaWMS();
		// The start time is taken before the search, so the recorded span covers both the search
		// and the correction.
		Timestamp dtinicio = new Timestamp(System.currentTimeMillis());

		BigDecimal codProd = XMLUtils.getAttributeAsString(config, "pesqProd") != null ? BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(config, "pesqProd")) : null;
		BigDecimal codEmp = XMLUtils.getAttributeAsString(config, "pesqEmp") != null ? BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(config, "pesqEmp")) : null;
		// tipAlg defaults to "S" when the attribute is absent.
		String tipAlg = XMLUtils.getAttributeAsString(config, "pesqEmp") != null ? XMLUtils.getAttributeAsString(config, "pesqEmp") : "S";

		List<DivergenciaEstoque> divEst = new ArrayList<DivergenciaEstoque>();
		divEst.addAll(buscarDivergenciasEstoque(dwfEntityFacade, jdbc, codProd,null,null,null, codEmp));

		ajuste = corrigirDivergenciasDeEstoque(context, jdbc, dwfEntityFacade, divEst, tipAlg);
		ajuste.setInicExec(dtinicio);
		ajuste.setFimExec(new Timestamp(System.currentTimeMillis()));

		return ajuste;

	}

}
