package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Metas {
	
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codEmp;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private BigDecimal nuFin;
	private BigDecimal nuNota;
	private BigDecimal codGrupoNat;
	
	private EntityFacade dwfEntityFacade;
	
	private NativeSql sqlTGMTRAOrig;
	private NativeSql sqlUpdDtRefCompromisso;
	private NativeSql sqlUpdValorCompromisso;
	
	/**
	 * Position comes from the goal config field nomeCfg, zero when that field is empty.
	 */
	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;
		
		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}
	
	/**
	 * By default compromissos are persisted and perc is 100, which keeps the full value.
	 */
	private static class ParametrosCompromisso {
		public boolean isComercial;
		public NativeSql queReal;
		public DynamicVO cfgMetaVO;
		public List<CampoSignificativo> camposSignificativos;
		public BigDecimal seq;
		public BigDecimal codMeta;
		public BigDecimal perc;
		public IndProdServ indProdServ;
		public boolean persistirCompromissos;
		
		public ParametrosCompromisso() {
			this.persistirCompromissos = true;
			this.perc = BigDecimalUtil.CEM_VALUE;
		}
	}
	
	private List<DynamicVO> processarCompromissos(final ParametrosCompromisso param) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<DynamicVO>();
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;
		
		try {
			rsReal = param.queReal.executeQuery();
			BigDecimal sequenciaIteAnt = null;
			
			while (rsReal.next()) {
				
				if (param.isComercial) {
					// Seq restarts at 1 when the item's SEQUENCIA changes and grows by 1 for
					// further rows of the same item; the first row keeps the seq passed in.
					if (sequenciaIteAnt != null && sequenciaIteAnt.compareTo(rsReal.getBigDecimal("SEQUENCIA")) != 0)
						param.seq = BigDecimal.ONE;
					else if (sequenciaIteAnt != null)
						param.seq = param.seq.add(BigDecimal.ONE);
					
					sequenciaIteAnt = rsReal.getBigDecimal("SEQUENCIA");
					
					// These codes are instance state, also bound by updateDtRefCompromisso and
					// updateValorCompromisso, so they are reset per row and filled only for
					// dimensions the goal config enables.
					codNat = BigDecimal.ZERO;
					codCenCus = BigDecimal.ZERO;
					codProj = BigDecimal.ZERO;
					codGrupoNat = BigDecimal.ZERO;
					
					if (param.cfgMetaVO.asInt("NATUREZA") != 0)
						codNat = rsReal.getBigDecimal("CODNAT");
					if (param.cfgMetaVO.asInt("CENTRORESULTADO") != 0)
						codCenCus = rsReal.getBigDecimal("CODCENCUS");
					if (param.cfgMetaVO.asInt("PROJETO") != 0)
						codProj = rsReal.getBigDecimal("CODPROJ");
					if (param.cfgMetaVO.asInt("GRUPONAT") != 0)
						codGrupoNat = rsReal.getBigDecimal("CODGRUPONAT");
					
					carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA")); 
				}
				
				transfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				// Null on the first row; once the first entity is created, every later row reuses
				// its generated NUMTRANSF, so all rows share one transfer number.
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if (param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}
				
				for (CampoSignificativo campo : param.camposSignificativos) {
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));	
				}
				
				// Any COD* property still null after copying the significant fields is set to
				// zero.
				Iterator<VOProperty> iteVOProperties = transfVO.iterator();
				
				while (iteVOProperties.hasNext()) {
					VOProperty voProp = iteVOProperties.next();
					if (voProp.getName().startsWith("COD")) {
						if (transfVO.getProperty(voProp.getName()) == null)
							transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}
				
				// Set after the zero-fill, so these values always win over whatever the
				// significant fields or defaults put there.
				transfVO.setProperty("CODNAT", codNat);
				transfVO.setProperty("CODCENCUS", codCenCus);
				transfVO.setProperty("CODPROJ", codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),param.cfgMetaVO.asInt("PERIODO")));
				if (param.isComercial) {
					// Empty CONTROLE and MARCA become a single space.
					if (StringUtils.isEmpty(transfVO.asString("CONTROLE")))
						transfVO.setProperty("CONTROLE", " ");
					if (StringUtils.isEmpty(transfVO.asString("MARCA")))
						transfVO.setProperty("MARCA", " ");
				}
				
				if (param.isComercial) {
					// Commercial rows take the service index when USOPROD is "S", else the product
					// index, rounded to 3 places; other rows take perc percent, rounded to 2, e.g.
					// VALOR 200 with perc 25 gives 50.00.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply("S".equals(rsReal.getString("USOPROD")) ? param.indProdServ.indServ : param.indProdServ.indProd), 3));
				} else {
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)),2));
				}
				
				// VALOR_ORIG is filled only for rows returned without being persisted.
				if (!param.persistirCompromissos) {
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}
				
				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrentOrNull().getUserID() : BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				
				// Status "A" when sqlTGMTRAOrig finds a row for this note and item, otherwise "P".
				if (param.isComercial) {
					sqlTGMTRAOrig.setNamedParameter("NUNOTA", nuNota);
					sqlTGMTRAOrig.setNamedParameter("SEQUENCIA",rsReal.getBigDecimal("SEQUENCIA"));
					if (sqlTGMTRAOrig.executeQuery().next()) 
						transfVO.setProperty("STATUS", "A");
					else
						transfVO.setProperty("STATUS", "P");
				} else {
					transfVO.setProperty("STATUS", "A");				
				}
				
				transfVO.setProperty("DTALTER", dtAtual);
				 
				compromissos.add(transfVO);
				
				if (param.persistirCompromissos) {
					dwfEntityFacade.createEntity("Transferencia", (EntityVO)transfVO);
					
					if (numTransf == null)
						numTransf = transfVO.asBigDecimal("NUMTRANSF"); 
				}
				
				// Non-commercial rows number their sequence with a plain per-row counter.
				if (!param.isComercial)
					param.seq = param.seq.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			// A message containing "FK_" is rethrown as error CORE_E00991, listing descriptions of
			// the nonzero codes of the last row built.
			if (param.isComercial && transfVO != null && StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().indexOf("FK_") > -1) {
				StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ");
				mensagem.append(param.codMeta).append(" para: ");
				if (transfVO.asLong("CODCENCUS") != 0)
					mensagem.append("\nC.R.: ").append(getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
				if (transfVO.asLong("CODNAT") != 0)
					mensagem.append("\nNatureza: ").append(getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
				if (transfVO.asLong("CODPROJ") != 0)
					mensagem.append("\nProjeto: ").append(getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00991", new Exception(mensagem.toString(),e));
			} else {
				throw e; 
			}
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}
		
		return compromissos;
	}
	
	/**
	 * Returns an empty string when no row matches; the JDBC session it opens is always closed.
	 */
	private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue) throws Exception {
		String descr = "";
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queDescr = new NativeSql(jdbc);
			queDescr.appendSql("SELECT ").appendSql(campo);
			queDescr.appendSql(" FROM ").appendSql(tabela);
			queDescr.appendSql(" WHERE ").appendSql(campoPk).appendSql(" = ?");
			queDescr.addParameter(pkValue);
			rs = queDescr.executeQuery();
			if (rs.next())
				descr = rs.getString(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return descr;		
	}
	
	/**
	 * Binds the instance fields codEmp, codNat, codCenCus and codProj as last set, so it reflects
	 * the most recent processing.
	 */
	private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef) throws Exception {
		// Cleared first so bindings from an earlier call are not carried over.
		sqlUpdDtRefCompromisso.cleanParameters();
		
		sqlUpdDtRefCompromisso.setNamedParameter("CODMETA", codMeta);		
		sqlUpdDtRefCompromisso.setNamedParameter("CODEMP", codEmp);
		sqlUpdDtRefCompromisso.setNamedParameter("CODNAT", codNat);
		sqlUpdDtRefCompromisso.setNamedParameter("CODCENCUS", codCenCus);
		sqlUpdDtRefCompromisso.setNamedParameter("CODPROJ", codProj);	
		sqlUpdDtRefCompromisso.setNamedParameter("NUNOTA", nuNota);
		
		sqlUpdDtRefCompromisso.setNamedParameter("DTREF", dtRef);
		sqlUpdDtRefCompromisso.executeUpdate();
	}
	
	private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice, String usoProd) throws Exception {
		sqlUpdValorCompromisso.cleanParameters();
		
		sqlUpdValorCompromisso.setNamedParameter("CODMETA", codMeta);


		sqlUpdValorCompromisso.setNamedParameter("CODEMP", codEmp);		
		sqlUpdValorCompromisso.setNamedParameter("CODNAT", codNat);		
		sqlUpdValorCompromisso.setNamedParameter("CODCENCUS", codCenCus);		
		sqlUpdValorCompromisso.setNamedParameter("CODPROJ", codProj);	
		sqlUpdValorCompromisso.setNamedParameter("NUNOTA", nuNota);
		
		sqlUpdValorCompromisso.setNamedParameter("INDICE", indice);
		sqlUpdValorCompromisso.setNamedParameter("USOPROD", usoProd);	
		sqlUpdValorCompromisso.executeUpdate();
	}

}
