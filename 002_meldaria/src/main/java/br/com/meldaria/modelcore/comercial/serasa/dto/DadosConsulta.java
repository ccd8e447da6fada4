/*
 * Resolves address, neighbourhood, city and state codes from the names in a record, creating
 * missing entries through the entity facade. For a partner record it resolves address,
 * neighbourhood and city, the city being matched only within the named state. A city is created
 * only when the state already exists. For any other record only the state is resolved, and it is
 * created if absent. Results are stored in the fields and read back through the getters, and each
 * call overwrites earlier values.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class DadosConsulta {
	
	private BigDecimal codEnd, codBai, codCid, codUF;
	
	public void preparaDadosConsulta(DynamicVO dadosVO, boolean isParceiro, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		if(isParceiro) {
			this.codEnd = this.findCodeByQuery(jdbc, "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)", dadosVO.asString("ENDERECO"));
			if(this.codEnd == null && StringUtils.getEmptyAsNull(dadosVO.asString("ENDERECO")) != null) {
				this.codEnd = this.incluirEndereco(dwfEntityFacade, dadosVO.asString("ENDERECO"));
			}
			
			this.codBai = this.findCodeByQuery(jdbc, "SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", dadosVO.asString("BAIRRO"));
			if(this.codBai == null && StringUtils.getEmptyAsNull(dadosVO.asString("BAIRRO")) != null) {
				this.codBai = this.incluirBairro(dwfEntityFacade, dadosVO.asString("BAIRRO"));
			}
			
			this.codCid = this.findCodeByQuery(jdbc, "SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) "
					+ "AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))", dadosVO.asString("CIDADE"), dadosVO.asString("UF"));
			// The state code is looked up here only when a city is missing. A state that is not
			// found is not created on this path, so the city also stays null.
			if(this.codCid == null && StringUtils.getEmptyAsNull(dadosVO.asString("CIDADE")) != null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
				this.codUF = this.findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
				if(this.codUF != null) {
					this.codCid = this.incluirCidade(dwfEntityFacade, dadosVO.asString("CIDADE"), this.codUF, dadosVO);
				}
			}
		} else {
			this.codUF = this.findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
			if(this.codUF == null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
				this.codUF = this.incluirUF(dwfEntityFacade, dadosVO.asString("UF"));
			}
		}
	}
	
	/**
	 * Reads the code from the value object after createEntity. Any exception during creation is
	 * swallowed and null is returned; the same holds for the other incluir methods.
	 */
	private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco) throws Exception {
		BigDecimal codEnd = null;
		try {
			DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
			enderecoVO.setProperty("NOMEEND", nomeEndereco);
			dwfEntityFacade.createEntity("Endereco", (EntityVO) enderecoVO);
			codEnd = enderecoVO.asBigDecimal("CODEND");
		} catch(Exception e) {}
		return codEnd;
	}
	
	private BigDecimal incluirCidade(EntityFacade dwfEntityFacade, String nomeCidade, BigDecimal codUf, DynamicVO dadosVO) throws Exception {
		BigDecimal codCid = null;
		try {
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
			cidadeVO.setProperty("NOMECID", nomeCidade);
			cidadeVO.setProperty("UF", codUf);
			dwfEntityFacade.createEntity("Cidade", (EntityVO) cidadeVO);
			codCid = cidadeVO.asBigDecimal("CODCID");
		} catch(Exception e) {}
		return codCid;
	}
	
	private BigDecimal incluirBairro(EntityFacade dwfEntityFacade, String nomeBairro) throws Exception {
		BigDecimal codBai = null;
		try {
			DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
			bairroVO.setProperty("NOMEBAI", nomeBairro);
			dwfEntityFacade.createEntity("Bairro", (EntityVO) bairroVO);
			codBai = bairroVO.asBigDecimal("CODBAI");
		} catch(Exception e) {}
		return codBai;
	}
	
	private BigDecimal incluirUF(EntityFacade dwfEntityFacade, String uf) throws Exception {
		BigDecimal codUF = null;
		try {
			DynamicVO ufVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
			ufVO.setProperty("UF", uf);
			dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO) ufVO);
			codUF = ufVO.asBigDecimal("CODUF");
		} catch(Exception e) {}
		return codUF;
	}
	
	/**
	 * Each argument is wrapped as "%value%" for a LIKE match, and a null argument becomes
	 * "%null%". Rows are stored by name under a comparator that looks only at length, so the first
	 * entry is the shortest matching name. Searching "CENTRO" against "CENTRO" and "CENTRO NORTE"
	 * returns the code of "CENTRO".
	 */
	private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, String ... strArg) throws Exception {
		Map<String, BigDecimal> treeMap =  new TreeMap<String, BigDecimal>(new Comparator<String>() {
			public int compare(String nome1, String nome2) {
				return (nome1.length() - nome2.length());
			}
		}); 
		
		if(strArg != null) {
			NativeSql sql = null;
			ResultSet rs = null;
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				for(int i = 0; i < strArg.length; i++) {
					sql.addParameter("%" + strArg[i] + "%");
				}
				
				rs = sql.executeQuery();
				while(rs.next()) {
					// Two names of equal length compare as equal here. The later row's code
					// replaces the earlier one, and the first name stays as the key.
					treeMap.put(rs.getString(2), rs.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);
			}
		}
		
		BigDecimal codigo = null;
		if(treeMap.entrySet().iterator().hasNext()) {
			codigo = (BigDecimal) (treeMap.entrySet().iterator().next()).getValue();
		}
		
		return codigo;
	}
	
	public BigDecimal getCodEnd() {
		return codEnd;
	}

	public BigDecimal getCodBai() {
		return codBai;
	}

	public BigDecimal getCodCid() {
		return codCid;
	}
	
	public BigDecimal getCodUF() {
		return codUF;
	}
	
	public void setCodEnd(BigDecimal codEnd) {
		this.codEnd = codEnd;
	}

	public void setCodBai(BigDecimal codBai) {
		this.codBai = codBai;
	}
	
	public void setCodCid(BigDecimal codCid) {
		this.codCid = codCid;
	}
	
	public void setCodUF(BigDecimal codUF) {
		this.codUF = codUF;
	}
}
