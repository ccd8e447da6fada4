/*
 * Holds the key fields and value of one AjusteApuracao row and writes or deletes that row through
 * EntityFacade. The row is matched on seven fields: company, reference date, UF, apuração type,
 * tax type, sequence and standard observation code. gravarDadosTGFAJA updates the value,
 * observation and APURACAOUF flag of the first match or creates a row with all fields, and
 * removeDadosTGFAJA removes by the same criteria. The sequence is 1 unless setSequencia is called
 * before saving or removing.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class RegistroApuracaoTGFAJA {

	private BigDecimal codEmp;
	private BigDecimal codUF;
	private int tipoApuracao;
	/**
	 * Neither constructor sets the sequence, so it stays 1 unless setSequencia is called.
	 */
	private BigDecimal sequencia = BigDecimal.ONE;
	private BigDecimal codObs;
	private String dataReferencia;
	private String tipoImposto;
	private String observacao;
	private BigDecimal valor;

	/**
	 * Construtor da classe
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dataReferencia
	 * @param codObs
	 * @param tipImposto
	 * @param valor
	 * @param tipo
	 */
	public RegistroApuracaoTGFAJA(BigDecimal codEmp, BigDecimal codUF, String dataReferencia, BigDecimal codObs, String tipImposto, BigDecimal valor, TipoRegistroTGFAJA tipo) {
		this.codEmp = codEmp;
		this.codUF = codUF;
		this.dataReferencia = dataReferencia;
		this.codObs = codObs;
		this.tipoImposto = tipImposto;
		this.valor = valor;
		// The apuração type and observation are read from tipo once, here.
		this.tipoApuracao = tipo.getTipoApuracao();
		this.observacao = tipo.getObservacao();
	}

	/**
	 * Construtor da classe
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dataReferencia
	 * @param codObs
	 * @param tipImposto
	 * @param valor
	 * @param tipoApuracao
	 * @param observacao
	 */
	public RegistroApuracaoTGFAJA(BigDecimal codEmp, BigDecimal codUF, String dataReferencia, BigDecimal codObs, String tipImposto, BigDecimal valor, int tipoApuracao, String observacao) {
		this.codEmp = codEmp;
		this.codUF = codUF;
		this.dataReferencia = dataReferencia;
		this.codObs = codObs;
		this.tipoImposto = tipImposto;
		this.valor = valor;
		this.tipoApuracao = tipoApuracao;
		this.observacao = observacao;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodUF() {
		return codUF;
	}

	public void setCodUF(BigDecimal codUF) {
		this.codUF = codUF;
	}

	public int getTipoApuracao() {
		return tipoApuracao;
	}

	public void setTipoApuracao(int tipoApuracao) {
		this.tipoApuracao = tipoApuracao;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getCodObs() {
		return codObs;
	}

	public void setCodObs(BigDecimal codObs) {
		this.codObs = codObs;
	}

	public String getDataReferencia() {
		return dataReferencia;
	}

	public void setDataReferencia(String dataReferencia) {
		this.dataReferencia = dataReferencia;
	}

	public String getTipoImposto() {
		return tipoImposto;
	}

	public void setTipoImposto(String tipImposto) {
		this.tipoImposto = tipImposto;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	/**
	 * Metodo responsavel por buscar um registro <br>
	 * da entidade <b>TGFAJA</b>. Se exixtir atualiza <br>
	 * o valor armazenado, senao cria um novo. <br>
	 * 
	 * @param entityFacade
	 * @return NUAJA
	 * @throws Exception
	 */
	public BigDecimal gravarDadosTGFAJA(EntityFacade entityFacade) throws Exception {
		PersistentLocalEntity ajusteEntity = null;
		DynamicVO ajusteVO = null;
		// The seven placeholders bind positionally, so the argument array below must keep the same
		// order.
		FinderWrapper finderWrapper = new FinderWrapper("AjusteApuracao", "this.CODEMP = ? AND this.DTREF = ? AND this.CODUF = ? AND this.TIPAPURACAO = ? AND this.TIPIMPOSTO = ? AND this.SEQUENCIA = ? AND this.CODOBSPADRAO = ?");
		// Unlike removeDadosTGFAJA, codObs is bound as is here, without turning null into zero.
		finderWrapper.setFinderArguments(new Object[] { codEmp, dataReferencia, codUF, tipoApuracao, tipoImposto, sequencia, codObs });
		Collection<PersistentLocalEntity> entity = entityFacade.findByDynamicFinder(finderWrapper);
		if (!entity.isEmpty()) {
			// When several rows match, only the first one returned is updated.
			ajusteEntity = entity.iterator().next();
			ajusteVO = (DynamicVO) ajusteEntity.getValueObject();

			ajusteVO.setProperty("VLRAJUSTE", valor);
			ajusteVO.setProperty("OBSERVACAO", observacao);
			// APURACAOUF is recomputed on every save: "S" when the session property is true,
			// otherwise null, so a save outside such a session writes null over an earlier "S".
			ajusteVO.setProperty("APURACAOUF", JapeSession.getPropertyAsBoolean("APURACAOUF", false) ? "S" : null);
			// Writes the changed properties back to the entity.
			ajusteEntity.setValueObject((EntityVO) ajusteVO);

		} else {
			// Starts from the entity's default values; every key field is then set explicitly.
			ajusteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AjusteApuracao");
			ajusteVO.setProperty("CODEMP", codEmp);
			// The reference date string is converted to a Timestamp only for new rows; the finder
			// above binds it as a string.
			ajusteVO.setProperty("DTREF", TimeUtils.toTimestamp(dataReferencia));
			ajusteVO.setProperty("CODUF", codUF);
			// The int apuração type is stored as a BigDecimal.
			ajusteVO.setProperty("TIPAPURACAO", new BigDecimal(tipoApuracao));
			ajusteVO.setProperty("TIPIMPOSTO", tipoImposto);
			ajusteVO.setProperty("SEQUENCIA", sequencia);
			ajusteVO.setProperty("CODOBSPADRAO", codObs);
			ajusteVO.setProperty("VLRAJUSTE", valor);
			ajusteVO.setProperty("OBSERVACAO", observacao);
			ajusteVO.setProperty("APURACAOUF", JapeSession.getPropertyAsBoolean("APURACAOUF", false) ? "S" : null);

			entityFacade.createEntity("AjusteApuracao", (EntityVO) ajusteVO);
		}
		// On update NUAJA comes from the existing row's value object; on create it is read from
		// the value object that was passed to createEntity.
		return ajusteVO.asBigDecimal("NUAJA");
	}

	/**
	 * Metodo responsavel por remover dados da <br>
	 * Entidade <b>TGFAJA</b>. Caso encontre registros <br>
	 * referentes as variaveis de instancia. <br>
	 * 
	 * @param entityFacade
	 * @throws Exception
	 */
	public void removeDadosTGFAJA(EntityFacade entityFacade) throws Exception {
		FinderWrapper finderForRemove = new FinderWrapper("AjusteApuracao", "this.CODEMP = ? AND this.DTREF = ? AND this.CODUF = ? AND this.TIPAPURACAO = ? AND this.TIPIMPOSTO = ? AND this.SEQUENCIA = ? AND this.CODOBSPADRAO = ?");
		// A null codObs is bound as zero here.
		finderForRemove.setFinderArguments(new Object[] { codEmp, dataReferencia, codUF, tipoApuracao, tipoImposto, sequencia, BigDecimalUtil.getValueOrZero(codObs) });
		entityFacade.removeByCriteria(finderForRemove);

	}

}
