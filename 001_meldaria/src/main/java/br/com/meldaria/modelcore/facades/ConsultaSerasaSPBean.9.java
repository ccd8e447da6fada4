package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

@SuppressWarnings("unused")
public class ConsultaSerasaSPBean implements SessionBean {

	private SessionContext context;

	private static final List<String> LIST_FIELD_NOT_FORMAT_TO_NUMBER;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Marks the transaction for rollback before rethrowing, so the container does not commit
	 * partial work.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public interface ValueGetter {
		String getValue(String fieldName);
	}

	public interface LineGroupBuilder {
		String getLineGroup(ValueGetter getValue);
	}

	public interface GridFooterReducer {
		void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException;
		String getValue();
	}

	public class DataResult {
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		public PesquisaHelper.ResultSearch cartao;
		public BigDecimal limiteCredito, limiteCreditoAtual, qtdDiasExpira, nuConsulta;
		public String dataConsulta, dataExpiraCons;
	}

	public class Layout {
		public String type;
		public String title;
		public String classNames;
	}

	/**
	 * Nests other layouts, which can be of any type, in blocks under one entry.
	 */
	public class MultiLayout extends Layout {
		public ArrayList<Layout> blocks;
		public MultiLayout() {
			type = "MULTI";
			blocks = new ArrayList<Layout>();
		}
	}

	public class Grid extends Layout {
		public ArrayList<ArrayList<Column>> columns;
		public ArrayList<ArrayList<String>> rows;
		public GridFooter footer;
		public Grid() {
			type = "GRID";
			columns = new ArrayList<ArrayList<Column>>();
			rows = new ArrayList<ArrayList<String>>();
		}
	}

	public class Column {
		public String label, nome, align;
		public int colspan, sqlType;
		/**
		 * transient keeps these fields out of the serialized column; only label, nome, align,
		 * colspan, sqlType and visible are sent.
		 */
		public transient String userType;
		public transient boolean isOption;
		public transient String table;
		public boolean visible = true;
		public Column() {}
		public Column(String nome) {
			this.nome = nome;
		}
		public Column(String nome, String label) {
			this.label = label;
			this.nome = nome;
		}
	}

	public class GridFooter {
		@SuppressWarnings("unused")
		private Map<String, GridFooterField> fields = new HashMap<String, ConsultaSerasaSPBean.GridFooterField>();
		@SuppressWarnings("unused")
		private Map<String, String> values = new HashMap<String, String>();
	}

	public class GridFooterField {
		public String label;
		/**
		 * The reducer and flag are server-side only. The serialized footer field carries just its
		 * label.
		 */
		public transient GridFooterReducer resolver;
		public transient boolean formatNumber;
		public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
			this.label = label;
			this.resolver = resolver;
			this.formatNumber = formatNumber;
		}
	}

	public class SumFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			// The formatting flag comes from the last field reduced, so every row of one column
			// should share it.
			formatNumber = field.formatNumber;
			// Null cells count as zero. Values 10.50, null and 2.25 give 12.75.
			sum = sum.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(fieldName)), BigDecimalUtil.MATH_CTX);
		}

		public String getValue() {
			if (formatNumber) {
				return formatField(sum, 2, "N", 2, true);
			} else {
				return sum.toString();
			}
		}
	}

	public class CountFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) {
			sum = sum.add(BigDecimal.ONE);
		}

		public String getValue() {
			return sum.toString();
		}
	}

	/**
	 * Keeps only the most recent row's value rather than adding up, despite the field name.
	 */
	public class ValueFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			formatNumber = field.formatNumber;
			sum = rset.getBigDecimal(fieldName);
		}

		public String getValue() {
			if (formatNumber) {
				return formatField(sum, 2, "N", 2, true);
			} else {
				return sum.toString();
			}
		}
	}

	public class Form extends Layout {
		public ArrayList<Field> fields;
		public Form() {
			type = "FORM";
			fields = new ArrayList<ConsultaSerasaSPBean.Field>();
		}
	}

	/**
	 * groups is not initialised here and must be assigned before use.
	 */
	public class GroupedForm extends Layout {
		public ArrayList<Group> groups;
		public GroupedForm() {
			type = "GROUPEDFORM";
		}
	}

	public class Group {
		public String name;
		public ArrayList<Field> fields;
		public Group(String name) {
			this.name = name;
			fields = new ArrayList<ConsultaSerasaSPBean.Field>();
		}
	}

	public class Field {
		@SuppressWarnings("unused")
		private String label, value, group;
		@SuppressWarnings("unused")
		private int columns, order;
		public Field(String label, String value, int columns, int order, String group) {
			this.label = label;
			this.value = value;
			this.columns = columns;
			this.order = order;
			this.group = group;
		}
	}

	public static class FieldCustom {
		public String label;
		public FieldCustom(String label) {
			this.label = label;
		}
	}

	public class Custom extends Layout {
		@SuppressWarnings("unused")
		private Map<String, FieldCustom> fields;
		@SuppressWarnings("unused")
		private Map<String, String> values;

		@SuppressWarnings("unused")
		private String tpl, entityName;

		public Custom(String title, String tpl) throws Exception {
			type = "CUSTOM";

			this.tpl = tpl;
			this.title = title;
		}

		public Custom(String title, String tpl, String[] arrFields, String entityName, ResultSet rs) throws Exception {
			this(title, tpl);

			this.entityName = entityName;

			fields = new HashMap<String, ConsultaSerasaSPBean.FieldCustom>();
			values = new HashMap<String, String>();

			if (arrFields != null) {
				for (String field : arrFields) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, field);
					FieldCustom fieldCustom = new FieldCustom(fm.getDescription());
					// Only fields whose formatted value is non-empty are added, so blank columns
					// are left out of the template data.
					if (asString(fm,rs) != null && !asString(fm,rs).isEmpty()) {
						fields.put(field, fieldCustom);
						values.put(field, asString(fm,rs));
					}
				}
			}
		}

		/**
		 * Needs the maps created by the five-argument constructor. After the two-argument one they
		 * are still null.
		 */
		public void addCustomField(String name, FieldCustom field, String value) throws Exception {
			fields.put(name, field);
			values.put(name, value);
		}

		public void addCustomField(String name, ResultSet rset, String customName, int precisao) throws Exception {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, name);
			// Metadata and the column read come from the original name. customName only changes
			// the key under which the field is stored.
			if (customName != null) {
				name = customName;
			}
			fields.put(name, new FieldCustom(fm.getDescription()));
			values.put(name, asStringCustom(fm,rset, precisao));
		}

		private String asString(FieldMetadata fm, ResultSet rs) throws Exception {
			return EntityDAO.getFieldAsString(rs.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
		}

		private String asStringCustom(FieldMetadata fm, ResultSet rset, int precisao) throws Exception {
			boolean formatNumber = true;
			if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(fm.getName())) {
				formatNumber = false;
			}

			// A null value of entity type 2 is shown as zero formatted with precisao instead of an
			// empty string.
			if (rset.getObject(fm.getName()) == null && fm.getEntityType() == 2) {
				return BigDecimalUtil.formatCurrency(BigDecimal.ZERO, precisao);
			} else if (precisao > 0) {
				return formatField(rset.getBigDecimal(fm.getName()), fm.getEntityType(), fm.getUserType(), precisao, formatNumber);
			} else {
				return EntityDAO.getFieldAsString(rset.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
			}
		}
	}

	public class DadosConsulta {
		private BigDecimal codEnd, codBai, codCid, codUF;

		@SuppressWarnings("unused")
		private void preparaDadosConsulta(DynamicVO dadosVO, boolean isParceiro, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
			if (isParceiro) {
				codEnd = findCodeByQuery(jdbc, "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)", dadosVO.asString("ENDERECO"));
				if (codEnd == null && StringUtils.getEmptyAsNull(dadosVO.asString("ENDERECO")) != null) {
					codEnd = incluirEndereco(dwfEntityFacade, dadosVO.asString("ENDERECO"));
				}
				codBai = findCodeByQuery(jdbc, "SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", dadosVO.asString("BAIRRO"));
				if (codBai == null && StringUtils.getEmptyAsNull(dadosVO.asString("BAIRRO")) != null) {
					codBai = incluirBairro(dwfEntityFacade, dadosVO.asString("BAIRRO"));
				}
				// Both CIDADE and UF are bound as substring patterns, in that order, to the two
				// placeholders.
				codCid = findCodeByQuery(jdbc, "SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))", dadosVO.asString("CIDADE"), dadosVO.asString("UF"));
				// UF is looked up only to create a missing city. When the city is found or either
				// value is empty, codUF stays null in this branch.
				if (codCid == null && StringUtils.getEmptyAsNull(dadosVO.asString("CIDADE")) != null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
					codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
					if (codUF != null) {
						codCid = incluirCidade(dwfEntityFacade, dadosVO.asString("CIDADE"), codUF, dadosVO);
					}
				}
			} else {
				// For a non-partner only the UF is resolved; address, district and city codes stay
				// null.
				codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
				if (codUF == null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
					codUF = incluirUF(dwfEntityFacade, dadosVO.asString("UF"));
				}
			}
		}

		/**
		 * Any failure while creating the record is discarded and yields null. The code is read
		 * back from the same VO after createEntity.
		 */
		private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco) throws Exception {
			BigDecimal codEnd = null;

			try {
				DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
				enderecoVO.setProperty("NOMEEND", nomeEndereco);
				dwfEntityFacade.createEntity("Endereco", (EntityVO) enderecoVO);
				codEnd = enderecoVO.asBigDecimal("CODEND");
			} catch (Exception e) {
			}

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
			} catch (Exception e) {

			}

			return codCid;
		}

		private BigDecimal incluirBairro(EntityFacade dwfEntityFacade, String nomeBairro) throws Exception {
			BigDecimal codBai = null;

			try {
				DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
				bairroVO.setProperty("NOMEBAI", nomeBairro);
				dwfEntityFacade.createEntity("Bairro", (EntityVO) bairroVO);
				codBai = bairroVO.asBigDecimal("CODBAI");
			} catch (Exception e) {

			}

			return codBai;
		}

		private BigDecimal incluirUF(EntityFacade dwfEntityFacade, String uf) throws Exception {
			BigDecimal codUF = null;

			try {
				DynamicVO ufVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
				ufVO.setProperty("UF", uf);
				dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO) ufVO);
				codUF = ufVO.asBigDecimal("CODUF");
			} catch (Exception e) {

			}

			return codUF;
		}

		/**
		 * Column 1 must be the code and column 2 the name. Returns null when no row matches.
		 */
		private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, String... strArg) throws Exception {
			// Ordered by name length, so the shortest matching name comes first
			Map<String, BigDecimal> treeMap = new TreeMap<String, BigDecimal>(new Comparator<String>() {
				@Override
				public int compare(String nome1, String nome2) {
					return nome1.length() - nome2.length();
				}
			});

			if (strArg != null) {
				NativeSql sql = null;
				ResultSet rs = null;

				try {
					sql = new NativeSql(jdbc);
					sql.appendSql(query);

					for (int i = 0; i < strArg.length; i++) {
						// Every argument is wrapped as %value%, so this is a substring match.
						// Searching "CENTRO" finds both "CENTRO" and "CENTRO NORTE", and the
						// shorter one's code is returned.
						sql.addParameter("%" + strArg[i] + "%");
					}

					rs = sql.executeQuery();

					while (rs.next()) {
						// Equal-length names compare as equal, so a later row of the same length
						// replaces the earlier code under the first name kept. Among matches of
						// equal length, the last row read wins.
						treeMap.put(rs.getString(2), rs.getBigDecimal(1));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
					NativeSql.releaseResources(sql);
				}
			}

			BigDecimal codigo = null;

			if (treeMap.entrySet().iterator().hasNext()) {
				codigo = ((Map.Entry<String, BigDecimal>) treeMap.entrySet().iterator().next()).getValue();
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
	}

}
