package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.modelcore.fileparser.Row;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Processador para arquivo texto no formato Serasa+.
 */
public class ProcessadorSerasa {

	/**
	 * Shared by all callers and used for parsing in extractL070101. SimpleDateFormat keeps parse
	 * state, so concurrent parses need outside synchronization.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Set by extractL010117 and extractL010119 when a partner matches, and read by extractL010120.
	 * Being static, it carries over between instances and between files.
	 */
	private static String socioTemp;

	public static class InformacoesConsultaRelato {
		private String cnpjParticipada, empresaParticipada;
		private Map<String, Object> relato;
		private Collection<Map<String, Object>> quadroSocietario;
		private Collection<Map<String, Object>> quadroAdministrativo;
		private Collection<Map<String, Object>> participacoes;
		private Collection<Map<String, Object>> antecessor;
		private Map<String, Object> perfilFinanceiro;
		private Collection<Map<String, Object>> contas;
		private Collection<Map<String, Object>> indices;

		/* L010114 - Participações Societárias */
		public void extractL010114(Row r) {

			Map<String, Object> participacao = null;

			// The partner id is built from digits. A CPF ("F") is 9 digits plus 2 check digits,
			// for example 12345678 and 9 give "01234567809". Otherwise the last 8 digits form the
			// CNPJ root, followed by the sequence and 2 check digits.
			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJCPFPANTE"), 9, '0');
			if (!"F".equals(r.getFieldValue("IDENTPANTE"))) {
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				// A zero sequence becomes "0001", for example root 12345678 and digits 95 give
				// "12345678000195". A non-zero sequence is appended as its plain number, without
				// padding.
				if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPANTE")) == 0)
					cpfCnpj += "0001";
				else
					cpfCnpj += r.asBigDecimalOrZero("CNPJSEQPANTE");
			}

			cpfCnpj += StringUtils.padl(r.asBigDecimalOrZero("DIGPANTE"), 2, '0');
			cpfCnpj = StringUtils.formataCgcCpf(cpfCnpj);

			// The puts below rely on addOnMap returning a map even when given null.
			participacao = addOnMap(participacao, "NOMEPARTICIPANTE", StringUtils.trim(r.getFieldValue("NMANPANTE")));
			participacao.put("VINCULOPARTICIPANTE", StringUtils.trim(r.getFieldValue("VINCULOPANTE")));
			participacao.put("CODEMBRATEL", StringUtils.trim(r.getFieldValue("CDEBPANTE")));
			participacao.put("MUNICIPIO", StringUtils.trim(r.getFieldValue("CDEBDESCRPANTE")));
			participacao.put("UF", StringUtils.trim(r.getFieldValue("CDEBUFPANTE")));
			// Divided by 100, so 2500 becomes 25. Division by 100 always terminates, so
			// BigDecimal.divide cannot throw here.
			participacao.put("PERCENTUAL",
					r.asBigDecimalOrZero("PERCAPPANTE").divide(BigDecimalUtil.CEM_VALUE));
			participacao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIPANTEX")));
			participacao.put("CNPJCPF", cpfCnpj);
			participacao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQPANTE")));
			participacao.put("DIGCNPJ", StringUtils.trim(r.getFieldValue("DIGPANTE")));
			participacao.put("TIPOPESSOA", StringUtils.trim(r.getFieldValue("IDENTPANTE")));
			participacao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRFPANTE")));
			// Copied from this instance's current participated company into every participation
			// row.
			participacao.put("CNPJCPFPARTICIPADA", StringUtils.formataCgcCpf(cnpjParticipada));
			participacao.put("EMPRESAPARTICIPADA", empresaParticipada);

			participacoes = addOnCollection(participacoes, participacao);
		}

		/* L010116 - Empresa Antecessora */
		public void extractL010116(Row r) {

			Map<String, Object> antec = null;

			antec = addOnMap(antec, "RAZAOANTEC", StringUtils.trim(r.getFieldValue("RAZAOANTEC")));
			antec.put("DTMTANTEC", r.asTimestampSerasa("DTMTANTEC"));

			antecessor = addOnCollection(antecessor, antec);
		}

		/* L010117 - BIP Socios */
		public void extractL010117(Row r) {

			String cpf = StringUtils.padl(r.asBigDecimalOrZero("CPF"), 9, '0');
			cpf += StringUtils.padl(r.asBigDecimalOrZero("DGCPF"), 2, '0');
			cpf = StringUtils.formataCgcCpf(cpf);

			String vinculo = r.getFieldValue("VINCULO");

			// Quadro Societário
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(cpf)) {
					socioTemp = cpf;
					// "A" and "D" are matched case-insensitively. Any other letter means "SOCIO",
					// and a null VINCULO throws.
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));

					map.put("SOCIOS", StringUtils.trim(r.getFieldValue("NMPF")));

					// The DDD is padded to 4 digits and the phone is padded to 9 with its first
					// character dropped. For example, "11" and "12345678" give "0011" and
					// "12345678".
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					// The CEP is padded to 9 and its first character dropped, so "1310100" becomes
					// "01310100".
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					// Each part is appended only when every earlier part is present. A blank
					// bairro therefore also drops city, UF and CEP.
					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}

					String enderecoFormatado = sb.toString().trim();

					// Only the partner table gets the "-" placeholder and upper case. The
					// administrative table and L010120 store the text as built.
					map.put("ENDERECO", enderecoFormatado.isEmpty() ? "-" : enderecoFormatado.toUpperCase());
				}
			}

			// Quadro Administrativo
			for (Map<String, Object> map : quadroAdministrativo) {
				if (map.get("CPFCNPJ").equals(cpf)) {
					socioTemp = cpf;
					// These values are stored untrimmed.
					map.put("IDENTIDADE", r.getFieldValue("NRRGGL"));
					map.put("NATURALDE", r.getFieldValue("CDEBNSHG"));
					map.put("DTNASCIMENTO", r.asTimestampSerasa("DTNS"));
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}
					map.put("ENDERECO", sb.toString());
				}
			}
		}

		/* L010119 - BIP Empresas */
		public void extractL010119(Row r) {

			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJ"), 9, '0');
			// The root is the last 8 digits. A zero FILIAL becomes "0001", otherwise FILIAL is
			// padded to 4, so 12 becomes "0012".
			cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
			String seq = "0001";
			if (r.asBigDecimalOrZero("FILIAL").doubleValue() != 0)
				seq = StringUtils.padl(r.asBigDecimalOrZero("FILIAL"), 4, '0');
			cpfCnpj += seq;
			cpfCnpj += StringUtils.padl(r.asBigDecimalOrZero("DGCNPJ"), 2, '0');
			cpfCnpj = StringUtils.formataCgcCpf(cpfCnpj);

			String vinculo = r.getFieldValue("VINCULO");

			// Quadro Societário
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(cpfCnpj)) {
					socioTemp = cpfCnpj;
					map.put("DTFUNDACAO", r.asTimestampSerasa("DTFUND"));
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					// The company name is cut to at most 65 characters.
					map.put("SOCIOS", StringUtils.substr(r.getFieldValue("RAZAO"), 0, 65));
				}
			}
			// Quadro Administrativo
			if (quadroAdministrativo != null)
				for (Map<String, Object> map : quadroAdministrativo) {
					if (map.get("CPFCNPJ").equals(cpfCnpj)) {
						socioTemp = cpfCnpj;
						map.put("IDENTIDADE", r.getFieldValue("NRRGGL"));
						map.put("DTNASCIMENTO", r.asTimestampSerasa("DTNS"));
						map.put("NATURALDE", r.getFieldValue("CDEBNSHG"));
						map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
								: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					}
				}

		}

		/* L010120 - telefone e endereço do último sócio identificado (socioTemp) */
		public void extractL010120(Row r) {

			// Matches the partner chosen by the most recent L010117 or L010119 record, so this
			// record must follow one of them. socioTemp is static and shared by every
			// InformacoesConsultaRelato. If no earlier record matched, it is null and nothing is
			// updated.
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(socioTemp)) {
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}

					map.put("ENDERECO", sb.toString());
				}
			}

			if (quadroAdministrativo != null)
				for (Map<String, Object> map : quadroAdministrativo) {
					if (map.get("CPFCNPJ").equals(socioTemp)) {
						String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
						String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

						map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

						String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
						String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
						String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
						String uf = StringUtils.trim(r.getFieldValue("CDUF"));
						String cep = StringUtils
								.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

						StringBuilder sb = new StringBuilder();

						if (!endereco.trim().isEmpty()) {
							sb.append(endereco);
							if (!bairro.trim().isEmpty()) {
								sb.append(", " + bairro);
								if (!cidade.trim().isEmpty()) {
									sb.append(", " + cidade);
									if (!uf.trim().isEmpty()) {
										sb.append(", " + uf);
										if (!cep.trim().isEmpty())
											sb.append(". " + cep);
									}
								}
							}
						}
						map.put("ENDERECO", sb.toString());
					}
				}

		}

		/* L070101 - Score de Crédito */
		public void extractL070101(Row r) throws ParseException {
			String data = r.getFieldValue("DATA");
			String hora = r.getFieldValue("HORA");
			String dataHora = data + " " + hora;

			SimpleDateFormat sf = DDMMYYYY_HHMMSS;
			// A date without "/" and a time with ":" use the compact pattern, for example
			// "25122020 10:30:00". Any other combination is parsed as "dd/MM/yyyy HH:mm:ss" and
			// throws ParseException if it does not fit.
			if (!data.contains("/") && hora.contains(":")) {
				sf = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
			}

			relato = addOnMap(relato, "DHRISKSCO", new Timestamp(sf.parse(dataHora).getTime()));
			relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
		}

		/* L070109 - RISKSCO */
		public void extractL070109(Row r) throws ParseException {

			// Date and time are joined with no separator before being handed to
			// montaFieldDataHora.
			String dataHora = r.getFieldValue("DATA") + r.getFieldValue("HORA");

			relato = addOnMap(relato, "DHRISKSCO", montaFieldDataHora(dataHora));
			relato.put("RCSFATOR", r.asBigDecimalOrZero("SCORE"));
			relato.put("RCSPRINY", r.asBigDecimalOrZero("FATOR"));
		}

		/* L300202 */
		public void extractL300202(Row r) {
			// Multiplied by 1000, so 250 becomes 250000.
			relato = addOnMap(relato, "VLFATP", r.asBigDecimalOrZero("VLFATP").multiply(new BigDecimal(1000)));
			relato.put("FATPRESPONTOS", r.asBigDecimalOrZero("PONTOS"));
			relato.put("FATPRESFAIXADE", r.asBigDecimalOrZero("FAIXADE"));
			relato.put("FATPRESFAIXAATE", r.asBigDecimalOrZero("FAIXAATE"));
		}

		/* L300203 */
		public void extractL300203(Row r) {
			// relato must already exist from an earlier record. Each record appends its phrase
			// after a space, so the text starts with a space.
			String obs = StringUtils.getNullAsEmpty(relato.get("FATPRESFRASENCALC"));
			obs += " " + StringUtils.trim(r.getFieldValue("FRASENAOCALC"));
			relato = addOnMap(relato, "FATPRESFRASENCALC", obs);
		}

		/* L300299 */
		public void extractL300299(Row r) {
			relato = addOnMap(relato, "FATPRESMSG", StringUtils.trim(r.getFieldValue("FRASEMSG")));
		}

		/* L300901 - Perfil da Empresa */
		public void extractL300901(Row r) {
			String cnpj = r.getFieldValue("CNPJ");
			// CNPJ must have at least 8 characters. FILIAL is appended as read, without padding.
			cnpj = cnpj.substring(cnpj.length() - 8);
			cnpj += r.getFieldValue("FILIAL");
			cnpj += StringUtils.padl(r.getFieldValue("DIGITO"), 2, '0');

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("CNPJ", StringUtils.formataCgcCpf(cnpj));
			map.put("RAZAO", StringUtils.trim(r.getFieldValue("RZSC")));
			// This replaces any earlier profile. L300902 adds to this map, so this record must
			// come first.
			perfilFinanceiro = map;
		}

		/* L300902 - Balanço */
		public void extractL300902(Row r) {
			Map<String, Object> map = new HashMap<String, Object>();

			String unidade = StringUtils.trim(r.getFieldValue("DSUNIDADE"));
			String moeda = StringUtils.trim(r.getFieldValue("DSMOEDA"));

			map.put("DTBALANCO", r.asTimestampSerasa("DTBAL"));
			map.put("TIPOBALANCO", StringUtils.trim(r.getFieldValue("DSTPBAL")));
			map.put("DEMONSTRATIVO", StringUtils.trim(r.getFieldValue("DSTPDEM")));
			map.put("PERIODO", StringUtils.trim(r.getFieldValue("PDR")));
			map.put("UNIDADE", unidade + " DE " + moeda);
			map.put("MOEDA", moeda);

			perfilFinanceiro.putAll(map);
		}

		/* L300903 - Balanço: Ativo */
		public void extractL300903(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "ATIVO");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			// The sign comes in its own field, and only "-" negates. A null SYMBOL throws.
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300904 - Balanço: Passivo */
		public void extractL300904(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "PASSIVO");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300905 - DRE */
		public void extractL300905(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "DRE");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300906 - Indices Empresa x Padrão */
		public void extractL300906(Row r) {
			Map<String, Object> indice = new HashMap<String, Object>();

			String symbolIb = r.getFieldValue("SYMBOLIB");
			BigDecimal valorIb = r.asBigDecimalOrZero("IBAL");
			String symbolIpb = r.getFieldValue("SYMBOLIPB");
			BigDecimal valorIpb = r.asBigDecimalOrZero("PBAL");

			indice.put("INDICE", StringUtils.trim(r.getFieldValue("DSCIND")));
			// Each value is negated only when its own sign field is "-".
			indice.put("EMPRESA", symbolIb.equals("-") ? valorIb.negate() : valorIb);
			indice.put("PADRAO", symbolIpb.equals("-") ? valorIpb.negate() : valorIpb);
			indice.put("FORMA", StringUtils.trim(r.getFieldValue("FORMA")));

			indices = addOnCollection(indices, indice);
		}

		/* L560102 - Limite de Credito */
		public void extractL560102(Row r) throws ParseException {

			String dataHora = r.getFieldValue("DATACALCULO") + r.getFieldValue("HORACALCULO");

			relato = addOnMap(relato, "LIMCREDDHCALCULO", montaFieldDataHora(dataHora));
			relato.put("LIMCREDVALOR", r.asBigDecimalOrZero("VALORLIMITE"));

			// Observations accumulate across L560102 and L560104 records, each after a space.
			String obs = StringUtils.getNullAsEmpty(relato.get("LIMCREDOBS"));
			obs += " " + StringUtils.trim(r.getFieldValue("OBSERVACAO"));
			relato = addOnMap(relato, "LIMCREDOBS", obs);

		}

		/* L560104 - Limite de Credito */
		public void extractL560104(Row r) {
			String obs = StringUtils.getNullAsEmpty(relato.get("LIMCREDOBS"));
			obs += " " + StringUtils.trim(r.getFieldValue("OBSERVACAO"));
			relato = addOnMap(relato, "LIMCREDOBS", obs);
		}
	}
}
