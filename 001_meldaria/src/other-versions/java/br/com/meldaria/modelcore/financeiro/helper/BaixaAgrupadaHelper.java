/*
 * Merges two or more Financeiro titles of one partner, company and receipt/expense sign into a
 * single title and records it through a renegotiation. buildInstance reads the NUFIN list and
 * optional acertoOrdemCarga data from the request XML. agrupar loads the titles and checks them in
 * validarFinanceiros, then agruparFinanceiros sums their amount fields into a copy of the first
 * title. agrupar passes the originals and the merged title to RenegociacaoHelper, looks up the
 * resulting title and links it to the acerto in TGFACF. The static helpers test for the XML
 * elements and delete a TGFACF link.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class BaixaAgrupadaHelper {

	private Collection<BigDecimal> nuFinCollection;
	private AcertoOrdemCarga acerto;

	/**
	 * Private, so instances come only from buildInstance, which sets both fields.
	 */
	private BaixaAgrupadaHelper() throws Exception {
	}

	public static BaixaAgrupadaHelper buildInstance(Element paramElem) throws Exception {
        Element baixaAgrupadaElem = XMLUtils.getChild(paramElem, "baixaAgrupada");
        
        // Stays null when baixaAgrupada or financeiros is absent, and agrupar then rejects it.
        Collection<BigDecimal> nuFinCollection = null;
        if(baixaAgrupadaElem != null) {
        	Element financeirosElem = XMLUtils.getChild(baixaAgrupadaElem, "financeiros");
        	if(financeirosElem != null) {
        		nuFinCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro");
        	}
        }
        
        Element acertoOrdemCargaElem = XMLUtils.getChild(paramElem, "acertoOrdemCarga");
        AcertoOrdemCarga acerto = null;
        if(acertoOrdemCargaElem != null) {
        	acerto = new AcertoOrdemCarga();
        	acerto.codEmp = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "CODEMP");
        	acerto.ordemCarga = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "ORDEMCARGA");
        	acerto.nuNota = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "NUNOTA");
        }
        
        BaixaAgrupadaHelper helper = new BaixaAgrupadaHelper();
        helper.nuFinCollection = nuFinCollection;
        helper.acerto = acerto;
        
        return helper;
	}

	public static boolean temBaixaAgrupada(Element paramElem) throws Exception {
		return XMLUtils.getChild(paramElem, "baixaAgrupada") != null;
	}

	public static boolean temAcertoOrdemCarga(Element paramElem) throws Exception {
		return XMLUtils.getChild(paramElem, "acertoOrdemCarga") != null;
	}

	/**
	 * Runs on the caller's JdbcWrapper and releases only the statement, leaving the session to the
	 * caller.
	 */
	public static void excluirAcertoOrdemCarga(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		NativeSql deleteTGFACF = null;
		try {
			deleteTGFACF = new NativeSql(jdbc);
			deleteTGFACF.appendSql("DELETE FROM TGFACF WHERE NUFIN = ?");
			deleteTGFACF.addParameter(nuFin);
			deleteTGFACF.executeUpdate();
		} finally {
			  NativeSql.releaseResources(deleteTGFACF);
		}
	}

	public DynamicVO agrupar() throws Exception {
		if(nuFinCollection == null || nuFinCollection.size()<2) {
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E03691", 
					new Exception("Para efetuar a baixa agrupada é necessário informar pelo menos 2 títulos.")
			);
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Loads all listed titles with a single IN query over this.NUFIN.
		FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] {
				this.nuFinCollection });
		finder.setMaxResults(-1);
		Collection<PersistentLocalEntity> financeirosEntities = dwfFacade.findByDynamicFinder(finder);

		DynamicVO finAgrupadoVO = agruparFinanceiros(dwfFacade, financeirosEntities);

		// NURENEG starts at zero and the merged title is the only new parcel. Each original is
		// added with both extra BigDecimal arguments at zero, and copying of rateio is enabled.
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);
		dadosRenegociacao.addTitParcelado(finAgrupadoVO);
		
		for(BigDecimal nuFin : this.nuFinCollection) {
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, BigDecimal.ZERO, BigDecimal.ZERO));
		}
		
		RenegociacaoHelper helper = new RenegociacaoHelper();
		helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
		helper.setDadosRenegociacao(dadosRenegociacao);
		helper.renegociar(financeirosEntities);
		
		// Finds the new title by the renegotiation number read back from dadosRenegociacao after
		// renegociar, not the zero set above. RECDESP <> 0 skips titles whose RECDESP is zero, the
		// state validarFinanceiros treats as renegotiated. The first hit is taken, and an empty
		// result throws NoSuchElementException.
		finder = new FinderWrapper("Financeiro", 
				"ABS(this.NURENEG) = ? AND this.RECDESP <> 0", 
				new Object[] { dadosRenegociacao.getNureneg() });
		Collection<DynamicVO> renegociadosVO = dwfFacade.findByDynamicFinderAsVO(finder);
		finAgrupadoVO = renegociadosVO.iterator().next();
		this.ligarFinanceiroAoAcerto(dwfFacade, finAgrupadoVO.asBigDecimal("NUFIN"));
		
		return finAgrupadoVO;
	}

	private DynamicVO agruparFinanceiros(EntityFacade dwfFacade, Collection<PersistentLocalEntity> financeirosEntities)
			throws Exception {
		// Catches the case where none of the listed NUFINs exist; the message is the same as for a
		// short list.
		if (financeirosEntities.isEmpty())
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E03692", 
					new Exception("Para efetuar a baixa agrupada é necessário informar pelo menos 2 títulos.")
			);

		validarFinanceiros(financeirosEntities);
		// Each field starts as null and is read as zero on its first addition.
		Map<String, BigDecimal> campoPorValor = getCamposParaAgrupar();
		MathContext mathctx = BigDecimalUtil.MATH_CTX;

		Set<String> origem = new HashSet<String>();
		Timestamp menorDtVenc = null;

		for (PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			BigDecimal recDesp = finVO.asBigDecimal("RECDESP");

			origem.add(finVO.asString("ORIGEM"));

			// Keeps the earliest DTVENC among the titles for the merged one.
			if(menorDtVenc == null || menorDtVenc.after(finVO.asTimestamp("DTVENC"))) {
				menorDtVenc = finVO.asTimestamp("DTVENC");
			}
			
			// Adds value times RECDESP for each field, so the sum carries the sign; e.g. two
			// titles with RECDESP -1 and VLRDESDOB 100 and 50 give -150. Replacing the value of an
			// existing key is not a structural change, so put() during this iteration is allowed.
			for (Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, BigDecimal> entry = it.next();
				String campo = entry.getKey();
				BigDecimal valorTotal = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));
				BigDecimal valorCorrente = finVO.asBigDecimalOrZero(campo);

				campoPorValor.put(campo, valorTotal.add(valorCorrente.multiply(recDesp, mathctx), mathctx));
			}
		}

		// The merged VO starts as a copy of the first title, then loses NUNOTA, NUFIN, primary key
		// and references, so nothing identifying that title is carried over.
		DynamicVO finGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		PersistentLocalEntity finEntity = financeirosEntities.iterator().next();

		ValueObjectManager.getSingleton().copyValueObject((DynamicVO) finEntity.getValueObject(), finGeradoVO);

		finGeradoVO.setProperty("NUNOTA", null);
		finGeradoVO.setProperty("NUFIN", null);
		finGeradoVO.setPrimaryKey(null);
		finGeradoVO.clearReferences();
		finGeradoVO.setProperty("DTVENC", menorDtVenc);

		// Uses the shared ORIGEM when all titles agree, otherwise 'F'.
		if (origem.size() == 1)
			finGeradoVO.setProperty("ORIGEM", origem.iterator().next());
		else
			finGeradoVO.setProperty("ORIGEM", "F");

		for (Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, BigDecimal> entry = it.next();
			String campo = entry.getKey();
			BigDecimal valor = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));

			// RECDESP follows the sign of the summed VLRDESDOB, and every field is stored as its
			// absolute value, so the -150 sum above gives RECDESP -1 and VLRDESDOB 150. HashMap
			// order does not matter because RECDESP is not one of the summed fields.
			if ("VLRDESDOB".equals(campo)) {
				if (valor.compareTo(BigDecimal.ZERO) > 0)
					finGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
				else if (valor.compareTo(BigDecimal.ZERO) < 0)
					finGeradoVO.setProperty("RECDESP", BigDecimal.ONE.negate());
				else
					finGeradoVO.setProperty("RECDESP", BigDecimal.ZERO);
			}

			finGeradoVO.setProperty(campo, valor.abs());
		}

		return finGeradoVO;
	}

	/**
	 * Does nothing without acerto data. Opens its own session on the facade's JdbcWrapper and
	 * inserts a TGFACF row only when none exists for nuFin. The finally releases both statements
	 * and closes the session, so a failed insert still frees them.
	 */
	public void ligarFinanceiroAoAcerto(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		if(this.acerto != null) {
			JdbcWrapper jdbc = null;
			NativeSql queTGFACF = null, insertTGFACF = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				
				queTGFACF = new NativeSql(jdbc);
				queTGFACF.appendSql("SELECT 1 FROM TGFACF WHERE NUFIN = ?");
				queTGFACF.addParameter(nuFin);
				
				ResultSet rs = null;
				try {
					rs = queTGFACF.executeQuery();
					if(! rs.next()) {
						insertTGFACF = new NativeSql(jdbc);
						insertTGFACF.appendSql("INSERT INTO TGFACF(CODEMP, ORDEMCARGA, NUNOTA, NUFIN)");
						insertTGFACF.appendSql(" VALUES(:CODEMP, :ORDEMCARGA, :NUNOTA, :NUFIN)");
						insertTGFACF.setNamedParameter("CODEMP", this.acerto.codEmp);
						insertTGFACF.setNamedParameter("ORDEMCARGA", this.acerto.ordemCarga);
						insertTGFACF.setNamedParameter("NUNOTA", this.acerto.nuNota);
						insertTGFACF.setNamedParameter("NUFIN", nuFin);
						insertTGFACF.executeUpdate();
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queTGFACF);
				NativeSql.releaseResources(insertTGFACF);
				
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Compares every title, the first included, with the first one, so the per-title checks cover
	 * it too. The first broken rule throws a registered exception and ends the check.
	 */
	private void validarFinanceiros(Collection<PersistentLocalEntity> financeirosEntity) throws Exception {
		PersistentLocalEntity finEntity = financeirosEntity.iterator().next();
		DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

		for (Iterator<PersistentLocalEntity> it = financeirosEntity.iterator(); it.hasNext();) {
			PersistentLocalEntity finEntityCurrent = it.next();
			DynamicVO finVOCurrent = (DynamicVO) finEntityCurrent.getValueObject();

			// Missing CODPARC, CODEMP or RECDESP values compare as zero.
			if (finVO.asBigDecimalOrZero("CODPARC").compareTo(finVOCurrent.asBigDecimalOrZero("CODPARC")) != 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03693",
						new Exception("A baixa agrupada não está preparada para títulos de parceiros diferentes."));

			if (finVO.asBigDecimalOrZero("CODEMP").compareTo(finVOCurrent.asBigDecimalOrZero("CODEMP")) != 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03694",
						new Exception("A baixa agrupada não está preparada para títulos de empresas diferentes."));

			if (finVO.asBigDecimalOrZero("RECDESP").compareTo(finVOCurrent.asBigDecimalOrZero("RECDESP")) != 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03695",
						new Exception("A baixa agrupada não está preparada para títulos de 'Receita/Despesa' diferentes."));

			// A RECDESP of zero marks a renegotiated title. Because every RECDESP must match the
			// first, a zero in the first title rejects the whole set.
			if (finVOCurrent.asBigDecimalOrZero("RECDESP").compareTo(BigDecimal.ZERO) == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03696",
						new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN")
								+ "' está renegociado e não pode ser utilizado na baixa agrupada."));

			if (finVOCurrent.asTimestamp("DHBAIXA") != null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03697",
						new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN")
								+ "' está baixado e não pode ser utilizado na baixa agrupada."));
			
			if (finVOCurrent.asBoolean("RECEBCARTAO"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03698",
						new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN")
								+ "' é um TEF e não pode ser utilizado na baixa agrupada."));
			
			if (finVOCurrent.asBoolean("PROVISAO"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03699",
						new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN")
								+ "' é uma provisão e não pode ser utilizado na baixa agrupada."));

		}
	}

	/**
	 * Builds a new map on each call, so totals are not shared between merges. Adding a field name
	 * here includes it in both the summing and the absolute-value write.
	 */
	private Map<String, BigDecimal> getCamposParaAgrupar() throws Exception {
		Map<String, BigDecimal> campos = new HashMap<String, BigDecimal>();

		campos.put("VLRDESDOB", null);
		campos.put("VLRDESC", null);
		campos.put("VLRJURO", null);
		campos.put("VLRMULTA", null);
		campos.put("VLRISS", null);
		campos.put("VLRIRF", null);
		campos.put("VLRINSS", null);
		campos.put("VLRVENDOR", null);
		campos.put("DESPCART", null);
		campos.put("CARTAODESC", null);
		campos.put("VLRMULTANEGOC", null);
		campos.put("VLRJURONEGOC", null);
		campos.put("VLRMULTAEMBUT", null);
		campos.put("VLRJUROEMBUT", null);
		campos.put("VLRVARCAMBIAL", null);
		campos.put("VLRMULTALIB", null);
		campos.put("VLRJUROLIB", null);

		return campos;
	}
	
	/**
	 * Link data for TGFACF taken from acertoOrdemCarga; buildInstance writes the private fields
	 * directly, which the enclosing class is allowed to do.
	 */
	private static class AcertoOrdemCarga {
		private BigDecimal codEmp;
		private BigDecimal ordemCarga;
		private BigDecimal nuNota;
	}
}
