package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.helper.wms.IDataMatrix;
import br.com.meldaria.modelcore.helper.wms.IEnderecosEspeciais;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.IHistoricoCodBarras;
import br.com.meldaria.modelcore.helper.wms.IItemTarefaPK;
import br.com.meldaria.modelcore.helper.wms.IProdutoEstoqueAjuste;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import javax.ejb.FinderException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds the value types exchanged with the WMS helper interfaces: stock address keys, task item
 * keys, special addresses and barcode data.
 */
public class WmsHelper implements IWmsHelper {

	private static EntityFacade dwfEntityFacade;

	/**
	 * Product and volume grouping with optional pallet data (lastro, camadas). Despite the name,
	 * identity rests on codProd and controle only.
	 */
	public static class CodProdCodVolPair {
		private BigDecimal codProd;
		private String codVol;
		private String controle;
		private BigDecimal codLocal;
		private BigDecimal lastro;
		private BigDecimal camadas;

		public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle) {
			this.codProd = codProd;
			this.codVol = codVol;
			this.codLocal = codLocal;
			this.controle = controle;
			// This constructor leaves the pallet values unset. Use the six-argument one when
			// lastro and camadas are known.
			lastro = null;
			camadas = null;
		}

		public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle,
				BigDecimal lastro, BigDecimal camadas) {
			super();
			this.codProd = codProd;
			this.codVol = codVol;
			this.codLocal = codLocal;
			this.controle = controle;
			this.lastro = lastro;
			this.camadas = camadas;
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof CodProdCodVolPair))
				return false;

			CodProdCodVolPair comp = (CodProdCodVolPair) obj;
			// Equal only when both codProd values are non-null with the same longValue and
			// controle is non-null and equal. codVol, codLocal, lastro and camadas are ignored,
			// and a pair with a null controle never equals anything, itself included.
			if ((codProd != null) && (comp.codProd != null) && (codProd.longValue() == comp.codProd.longValue()))
				if ((controle != null) && (controle.equals(comp.controle)))
					return true;

			return false;

		}

		/**
		 * @return the camadas
		 */
		public BigDecimal getCamadas() {
			return camadas;
		}

		/**
		 * @return the codLocal
		 */
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the codProd
		 */
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the codVol
		 */
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @return the controle
		 */
		public String getControle() {
			return controle;
		}

		/**
		 * @return the lastro
		 */
		public BigDecimal getLastro() {
			return lastro;
		}

		@Override
		public int hashCode() {
			// The hash is built from the concatenated text of controle and codProd, so a null
			// field contributes the text "null" rather than failing.
			return (controle + codProd).hashCode();
		}

		/**
		 * @param camadas
		 *            the camadas to set
		 */
		public void setCamadas(BigDecimal camadas) {
			this.camadas = camadas;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * @param lastro
		 *            the lastro to set
		 */
		public void setLastro(BigDecimal lastro) {
			this.lastro = lastro;
		}

		@Override
		public String toString() {
			return "[" + codProd + "," + controle + "]";
		}

	}

	/**
	 * Checked exception, so callers must handle it or declare it.
	 */
	public static class DataValidadeDiferenteException extends Exception {

		public DataValidadeDiferenteException() {
			super();
		}

		public DataValidadeDiferenteException(String msg, Throwable e) {
			super(msg, e);
		}

		public DataValidadeDiferenteException(String msg) {
			super(msg);
		}

		public DataValidadeDiferenteException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Checked exception, so callers must handle it or declare it.
	 */
	public static class CheckoutNaoEnviadoException extends Exception {

		public CheckoutNaoEnviadoException() {
			super();
		}

		public CheckoutNaoEnviadoException(String msg, Throwable e) {
			super(msg, e);
		}

		public CheckoutNaoEnviadoException(String msg) {
			super(msg);
		}

		public CheckoutNaoEnviadoException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Plain holder for the fields read from a DataMatrix code. All values are kept as text,
	 * validade included.
	 */
	public static class DataMatrix implements IDataMatrix {

		private String gtin;

		private String regAnvisa;

		private String serial;

		private String validade;

		private String lote;

		@Override
		public String getGtin() {
			return gtin;
		}

		@Override
		public void setGtin(String gtin) {
			this.gtin = gtin;
		}

		@Override
		public String getRegAnvisa() {
			return regAnvisa;
		}

		@Override
		public void setRegAnvisa(String regAnvisa) {
			this.regAnvisa = regAnvisa;
		}

		@Override
		public String getSerial() {
			return serial;
		}

		@Override
		public void setSerial(String serial) {
			this.serial = serial;
		}

		@Override
		public String getValidade() {
			return validade;
		}

		@Override
		public void setValidade(String validade) {
			this.validade = validade;
		}

		/**
		 * @return the lote
		 */
		@Override
		public String getLote() {
			return lote;
		}

		/**
		 * @param lote
		 *            the lote to set
		 */
		@Override
		public void setLote(String lote) {
			this.lote = lote;
		}

		@Override
		public String toString() {
			// Keeps the default identity-based text from Object, not the field values.
			return super.toString();
		}
	}

	/**
	 * Address codes for special stock destinations, each set independently and possibly null.
	 */
	public static class EnderecosEspeciais implements IEnderecosEspeciais {
		private BigDecimal codEndPerda;
		private BigDecimal codEndSobra;
		private BigDecimal codEndDivergencia;
		private BigDecimal codEndAvaria;
		private BigDecimal codEndArmIndef;
		private BigDecimal codEndGarantia;

		public EnderecosEspeciais(BigDecimal codEndPerda, BigDecimal codEndSobra, BigDecimal codEndDivergencia,
								  BigDecimal codEndAvaria, BigDecimal codEndArmIndef, BigDecimal codEndGarantia) {
			this.codEndPerda = codEndPerda;
			this.codEndSobra = codEndSobra;
			this.codEndDivergencia = codEndDivergencia;
			this.codEndAvaria = codEndAvaria;
			this.codEndArmIndef = codEndArmIndef;
			this.codEndGarantia = codEndGarantia;
		}

		/**
		 * @return the codEndAvaria
		 */
		@Override
		public BigDecimal getCodEndAvaria() {
			return codEndAvaria;
		}

		/**
		 * @return the codEndDivergencia
		 */
		@Override
		public BigDecimal getCodEndDivergencia() {
			return codEndDivergencia;
		}

		/**
		 * @return the codEndPerda
		 */
		@Override
		public BigDecimal getCodEndPerda() {
			return codEndPerda;
		}

		/**
		 * @return the codEndSobra
		 */
		@Override
		public BigDecimal getCodEndSobra() {
			return codEndSobra;
		}

		/**
		 * @return the codEndArmIndef
		 */
		@Override
		public BigDecimal getCodEndArmIndef() {
			return codEndArmIndef;
		}

		/**
		 * @param codEndAvaria
		 *            the codEndAvaria to set
		 */
		@Override
		public void setCodEndAvaria(BigDecimal codEndAvaria) {
			this.codEndAvaria = codEndAvaria;
		}

		/**
		 * @param codEndDivergencia
		 *            the codEndDivergencia to set
		 */
		@Override
		public void setCodEndDivergencia(BigDecimal codEndDivergencia) {
			this.codEndDivergencia = codEndDivergencia;
		}

		/**
		 * @param codEndPerda
		 *            the codEndPerda to set
		 */
		@Override
		public void setCodEndPerda(BigDecimal codEndPerda) {
			this.codEndPerda = codEndPerda;
		}

		/**
		 * @param codEndSobra
		 *            the codEndSobra to set
		 */
		@Override
		public void setCodEndSobra(BigDecimal codEndSobra) {
			this.codEndSobra = codEndSobra;
		}

		/**
		 * @param codEndArmIndef
		 *            the codEndArmIndef to set
		 */
		@Override
		public void setCodEndArmIndef(BigDecimal codEndArmIndef) {
			this.codEndArmIndef = codEndArmIndef;
		}

		/**
		 * @return the codEndGarantia
		 */
		@Override
		public BigDecimal getCodEndGarantia() {
			return codEndGarantia;
		}

		/**
		 * @param codEndGarantia
		 *            the codEndGarantia to set
		 */
		@Override
		public void setCodEndGarantia(BigDecimal codEndGarantia) {
			this.codEndGarantia = codEndGarantia;
		}

	}

	/**
	 * Package-visible fields with no accessors, read directly inside this package.
	 */
	public static class ItemNotaWms {

		BigDecimal nunota;
		BigDecimal seqNota;
		int qtdDisponivel;

	}

	/**
	 * Key of an ItemTarefa row, used both for lookup and as a hash key.
	 */
	public static class ItemTarefaPK implements IItemTarefaPK {

		private BigDecimal nuTarefa;
		private BigDecimal sequencia;
		private int hash;

		public ItemTarefaPK(BigDecimal nuTarefa, BigDecimal sequencia) {
			super();
			this.nuTarefa = nuTarefa;
			this.sequencia = sequencia;
			// The hash is fixed at construction from the values given here, with null taken as
			// zero. For example, nuTarefa 10 and sequencia 2 hash the string "10:2".
			hash = (BigDecimalUtil.getValueOrZero(this.nuTarefa).toString() + ":" + BigDecimalUtil.getValueOrZero(this.sequencia).toString()).hashCode();
		}

		@Override
		public PersistentLocalEntity findEntity(EntityFacade dwfEntityFacade) throws Exception {
			// The key array must match the entity's primary key order: nuTarefa, then sequencia.
			return dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { this.nuTarefa, this.sequencia });
		}

		@Override
		public boolean equals(Object obj) {
			ItemTarefaPK itt = (ItemTarefaPK) obj;
			// Both sides go through getValueOrZero, so a null nuTarefa or sequencia matches 0 in
			// equality, in line with the hash built in the constructor.
			boolean mesmoNutarefa = BigDecimalUtil.getValueOrZero(nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue();
			boolean mesmaSequencia = BigDecimalUtil.getValueOrZero(sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue();
			return (mesmoNutarefa && mesmaSequencia);
		}

		@Override
		public int hashCode() {
			return hash;
		}

	};

	/**
	 * Full key of a stock-by-address row: company, local, controle, address, product, volume and
	 * partner.
	 */
	public static class EstoqueEnderecoPK implements IEstoqueEnderecoPK {
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;

		public EstoqueEnderecoPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd,
				BigDecimal codProd, String codVol, BigDecimal codParc) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
			this.codParc = codParc;
		}

		/**
		 * Builds the key from an ItemTarefa VO, fetching the partner from its Tarefa.
		 */
		public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem) {
			codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			// noEnderecoOrigem picks the origin address and origin volume; otherwise the
			// destination pair is used. The two fields always come from the same side.
			codEnd = noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM") : itemTarefaVO.asBigDecimal("CODENDDESTINO");
			codProd = itemTarefaVO.asBigDecimal("CODPROD");
			codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
			// codParc comes from the owning Tarefa row, looked up by NUTAREFA (zero when null). A
			// missing Tarefa leaves codParc at zero rather than failing the key.
			try {
				final DynamicVO tarefaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Tarefa",
						itemTarefaVO.asBigDecimalOrZero("NUTAREFA"));
				codParc = tarefaVO.asBigDecimalOrZero("CODPARC");
			} catch (final FinderException ex) {
				codParc = BigDecimal.ZERO;
			} catch (final Exception ex) {
				// Any other lookup failure is registered under its error code and rethrown
				// unchecked, with the original exception kept as the cause.
				IllegalStateException ex2 = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06374",
						new IllegalStateException(ex.getMessage()));
				ex2.initCause(ex);
				throw ex2;
			}
		}

		/**
		 * Same as the two-argument constructor, but the caller supplies codParc, so no Tarefa
		 * lookup is done.
		 */
		public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem, BigDecimal codParc) {
			codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			codEnd = noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM") : itemTarefaVO.asBigDecimal("CODENDDESTINO");
			codProd = itemTarefaVO.asBigDecimal("CODPROD");
			codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
			this.codParc = codParc;
		}

		/**
		 * Fields stay null until set by a builder or the setters.
		 */
		public EstoqueEnderecoPK() {
		}

		public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itemTarefaVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			pk.codEnd = itemTarefaVO.asBigDecimal("CODENDDESTINO");
			pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
			pk.codVol = itemTarefaVO.asString("CODVOLDEST");
			// Unlike the constructor, codParc is read from the Tarefa already attached to the
			// item, with no lookup. The item VO must carry that reference.
			pk.codParc = itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC");
			return pk;
		}

		public static EstoqueEnderecoPK montaPorEndOrigem(DynamicVO itemTarefaVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			pk.codEnd = itemTarefaVO.asBigDecimal("CODENDORIGEM");
			pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
			pk.codVol = itemTarefaVO.asString("CODVOLORIG");
			pk.codParc = itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC");
			return pk;
		}

		public static EstoqueEnderecoPK montaPorEstoque(DynamicVO estoqueEnderecoVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = estoqueEnderecoVO.asBigDecimal("CODEMP");
			pk.codLocal = estoqueEnderecoVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(estoqueEnderecoVO.asString("CONTROLE"));
			pk.codEnd = estoqueEnderecoVO.asBigDecimal("CODEND");
			pk.codProd = estoqueEnderecoVO.asBigDecimal("CODPROD");
			pk.codVol = estoqueEnderecoVO.asString("CODVOL");
			// codParc is taken here as read, without the zero default that the task-based builders
			// apply.
			pk.codParc = estoqueEnderecoVO.asBigDecimal("CODPARC");
			return pk;
		}

		@Override
		public boolean equals(Object obj) {
			// Identity is reflective over all seven fields, so every key field, codParc included,
			// takes part in equality and hashing. Changing a field through a setter changes the
			// hash, so an instance held in a hash-based collection must not be modified.
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public EstoqueEnderecoVO find(EntityFacade dwfEntityFacade) throws Exception {
			// The query binds the parameters in this order: CODEMP, CODLOCAL, CODPROD, CONTROLE,
			// CODEND, CODVOL, CODPARC. Only the first row returned is used.
			Collection<DynamicVO> estoqueEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco",
					"this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODVOL = ? AND this.CODPARC = ?",
					new Object[] { codEmp, codLocal, codProd, WmsHelper.getControle(controle), codEnd, codVol, codParc }));
			EstoqueEnderecoVO estoqueEnderecoVO = null;

			if (!estoqueEndereco.isEmpty()) {

				estoqueEnderecoVO = (EstoqueEnderecoVO) estoqueEndereco.iterator().next().wrapInterface(EstoqueEnderecoVO.class);

				return estoqueEnderecoVO;
			} else {
				// An empty result is registered and thrown as FinderException, so this method
				// never returns null.
				throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E06732",
						new FinderException("No foi possvel encontrar o estoque para o produto: " + codProd + "\n" + "cd. local : " + codLocal + "\n"
								+ "empresa: " + codEmp + "\n" + "cd. vol: " + codVol + "\n" + "controle: " + WmsHelper.getControle(controle) + "\n" + "endereo: "
								+ codEnd + "\n" + "parceiro: " + codParc));
			}
		}

		/**
		 * @return the codEmp
		 */
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @return the codEnd
		 */
		@Override
		public BigDecimal getCodEnd() {
			return codEnd;
		}

		/**
		 * @return the codLocal
		 */
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the codParc
		 */
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}

		/**
		 * @return the codProd
		 */
		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the codVol
		 */
		@Override
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @return the controle
		 */
		@Override
		public String getControle() {
			return controle;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK#getPk()
		 */
		@Override
		public Object[] getPk() {
			// This array uses a different field order from the query in find(). Code that reads it
			// by position relies on this order.
			return new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc };
		}

		@Override
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		/**
		 * @param codEnd
		 *            the codEnd to set
		 */
		@Override
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param codParc
		 *            the codParc to set
		 */
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		@Override
		public void setControle(String controle) {
			// Only this setter trims controle through trimControleEstoque. The seven-argument
			// constructor stores controle exactly as given.
			this.controle = ComercialUtils.trimControleEstoque(controle);
		}
	}

	/**
	 * Groups stock adjustments by company, local, product, volume and controle.
	 */
	public static class ProdutoEstoqueAjuste implements IProdutoEstoqueAjuste {

		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private BigDecimal codProd;
		private String codVol;
		private String controle;
		private BigDecimal codParc;

		public ProdutoEstoqueAjuste(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String codVol,
				String controle, BigDecimal codParc) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.codProd = codProd;
			this.codVol = codVol;
			this.controle = controle;
			this.codParc = codParc;
		}

		/**
		 * Only the static builder uses this, and it fills every field.
		 */
		private ProdutoEstoqueAjuste() {
		}

		public static ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> infoEndereco) {
			final ProdutoEstoqueAjuste endEstoqueAjuste = new ProdutoEstoqueAjuste();
			// Missing numeric keys become zero and missing text keys become a single space. A
			// present value that is not a BigDecimal fails the cast.
			endEstoqueAjuste.codEmp = infoEndereco.get("CODEMP") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODEMP");
			endEstoqueAjuste.codLocal = infoEndereco.get("CODLOCAL") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODLOCAL");
			endEstoqueAjuste.codProd = infoEndereco.get("CODPROD") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODPROD");
			endEstoqueAjuste.controle = infoEndereco.get("CONTROLE") == null ? " " : infoEndereco.get("CONTROLE").toString();
			endEstoqueAjuste.codVol = infoEndereco.get("CODVOL") == null ? " " : infoEndereco.get("CODVOL").toString();
			endEstoqueAjuste.codParc = infoEndereco.get("CODPARC") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODPARC");
			return endEstoqueAjuste;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// codParc is left out of both hashCode and equals, so adjustments that differ only in
			// partner count as the same entry.
			result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
			result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
			result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
			result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
			result = prime * result + ((controle == null) ? 0 : controle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ProdutoEstoqueAjuste other = (ProdutoEstoqueAjuste) obj;
			if (codEmp == null) {
				if (other.codEmp != null) {
					return false;
				}
			} else if (!codEmp.equals(other.codEmp)) {
				return false;
			}
			if (codLocal == null) {
				if (other.codLocal != null) {
					return false;
				}
			} else if (!codLocal.equals(other.codLocal)) {
				return false;
			}
			if (codProd == null) {
				if (other.codProd != null) {
					return false;
				}
			} else if (!codProd.equals(other.codProd)) {
				return false;
			}
			if (codVol == null) {
				if (other.codVol != null) {
					return false;
				}
			} else if (!codVol.equals(other.codVol)) {
				return false;
			}
			if (controle == null) {
				if (other.controle != null) {
					return false;
				}
			} else if (!controle.equals(other.controle)) {
				return false;
			}
			return true;
		}

		/**
		 * @return the codEmp
		 */
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		/**
		 * @return the codLocal
		 */
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @return the codProd
		 */
		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @return the codVol
		 */
		@Override
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @return the controle
		 */
		@Override
		public String getControle() {
			return controle;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		@Override
		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * @return the codParc
		 */
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}

		/**
		 * @param codParc
		 *            the codParc to set
		 */
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

	}

	/**
	 * Public mutable fields with no accessors or identity rules. divideMultiplica is kept as text.
	 */
	public static class HistoricoCodBarras implements IHistoricoCodBarras {
		public String codVol;
		public String codBarras;
		public String controle;
		public BigDecimal quantidade;
		public String divideMultiplica;
	}

}
