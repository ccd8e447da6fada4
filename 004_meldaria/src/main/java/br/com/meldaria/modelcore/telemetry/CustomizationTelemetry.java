package br.com.meldaria.modelcore.telemetry;

/**
 * Holds one timing sample for a customization run. Call init before the run and finish after it. A
 * sample is handed to CustomizationTelemetryTask only when init has run.
 */
public class CustomizationTelemetry {
	private String id;
    private CustomizationTelemetryActionType tipo;
	private long tempo;
	private long tempoInicial;
	private boolean erro;

	private String idTipo;
	private String descricao;
	private String processo;
	private String detalhes;
	private String hashServerInfo;
	private String entidade;
	private boolean inited;

	public boolean isInited() {
		return inited;
	}

	public String getId() {
		return id;
	}
    /**
     * Throws NullPointerException before init, because tipo is only assigned there.
     */
    public String getTipo() {
        return this.tipo.getTipo();
    }
	public long getTempo() {
		return tempo;
	}
	public void setTempo(long tempo) {
		this.tempo = tempo;
	}
	public boolean isErro() {
		return erro;
	}
	public String getDescricao() {
		return descricao;
	}
	public String getProcesso() {
		return processo;
	}
	public String getDetalhes() {
		return detalhes;
	}
	public String getIdTipo() {
		return idTipo;
	}
	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}
	public String getHashServerInfo() {
		return hashServerInfo;
	}
	public void setHashServerInfo(String hashServerInfo) {
		this.hashServerInfo = hashServerInfo;
	}
	public String getEntidade() {
		return entidade;
	}

	public void setEntidade(String entidade) {
		this.entidade = entidade;
	}

	/**
	 * Iniciar o objeto de telemetria de customizações. Importante: Invocar esse método no
	 * início da execução da customização.
	 *
	 * @param id
	 *            (String) - ID da customização.
	 * @param tipo
	 *            (CustomizationTelemetryActionType) - Tipo da customização.
	 * @param descricao
	 * 			  (String) - Descrição da customização.
	 */
	public void init(String id, CustomizationTelemetryActionType tipo, String descricao) {
		init(id, tipo, descricao, null, null);
	}

	/**
	 * Iniciar o objeto de telemetria de customizações com os detalhes e a entidade da customização.
	 * Importante: Invocar esse método no início da execução da customização.
	 *
	 * @param id
	 *            (String) - ID da customização.
	 * @param tipo
	 *            (CustomizationTelemetryActionType) - Tipo da customização.
	 * @param descricao
	 *            (String) - Descrição da customização.
	 * @param detalhes
	 *            (String) - Detalhes da customização.
	 * @param entidade
	 *            (String) - Entidade da customização.
	 */
	public void init(String id, CustomizationTelemetryActionType tipo, String descricao, String detalhes, String entidade) {
		this.id = id;
		this.tipo = tipo;
		// This uses the enum's constant name, not getTipo. For example, id "X1" with BOTAO_ACAO_BD
		// gives "X1|BOTAO_ACAO_BD".
		this.idTipo = id + "|" + tipo;
		this.descricao = descricao;
		this.detalhes = detalhes;
		this.entidade = entidade;

		// The start time is captured here, so finish measures from the most recent init.
		tempoInicial = System.currentTimeMillis();

		this.inited = true;
	}

	/**
	 * Coletar tempo de execução da Customização. Somente será gerado a telemetria
	 * caso a classe tenha sido iniciada via método init. Para isso o atributo inited
	 * deve estar setado como true, caso contrário, nenhum dado será coletado.
	 *
	 * @param erro
	 *            (boolean) - true, caso a execução da Customização gere
	 *            algum erro/exception, ou false, em caso de sucesso.
	 */
	public void finish(boolean erro) {
		finish(erro, true);
	}

	/**
	 * Coletar tempo de execução da Customização. Somente será gerado a telemetria
	 * caso a classe tenha sido iniciada via método init. Para isso o atributo inited
	 * deve estar setado como true, caso contrário, nenhum dado será coletado.
	 *
	 * @param erro
	 *            (boolean) - true, caso a execução da Customização gere
	 *            algum erro/exception, ou false, em caso de sucesso.
	 * @param calcTempoExec
	 *            (boolean) - true, caso seja necessário calcular o tempo de execução baseado
	 *             em tempoInicial, ou false, caso não seja necessário calcular o tempo de execução.
	 */
	public void finish(boolean erro, boolean calcTempoExec) {
		// Without init, the call is silently ignored and nothing is recorded.
		if(inited) {
			this.erro = erro;

			if(calcTempoExec) {
				// With calcTempoExec false, the value from setTempo is kept. For example, init at
				// 1000 ms and finish at 1250 ms gives tempo 250.
				this.tempo = System.currentTimeMillis() - tempoInicial;
			}


			// inited is never reset, so every finish call queues this object again.
			CustomizationTelemetryTask.getInstance().addCustomizationTelemetry(this);
		}
	}

	/**
	 * A partir de um array de strings, é realizada a otimização a ser usado no campo ID TIPO, esse formato
	 * será composto por: id + | + tipo + fields
	 *
	 * @param type
	 *            (CustomizationTelemetryActionType) - Possui a relação de tipos de telemetria.
	 * @param trimIndex
	 *            (int) - Indice a ser realizado a otimização caso necessário.
	 * @param fields
	 *            (String...) - Array de strings que é incluida o id e o tipo.
	 */
	public String trimFieldForId(CustomizationTelemetryActionType type, int trimIndex, String... fields) {
		// id + | + tipo
		int length = type.name().length() + 2;

		for (String field : fields) {
			length = length + field.length();
		}

		// The budget is 100 characters: the type name, plus 2 separator characters, plus all
		// fields. For example, DML (3 + 2) with fields of 60 and 50 characters totals 115, so the
		// trimmed field loses its first 15 characters.
		if (length > 100) {
			// Throws if the field at trimIndex is shorter than the excess, if trimIndex is out of
			// range, or if any field is null.
			fields[trimIndex] = fields[trimIndex].substring(length - 100);
		}

		// Returns only the possibly trimmed field, not the assembled id.
		return fields[trimIndex];
	}

	/**
	 * Coletar tempo de execução da Customização com o seu resultado, porém sem coletar os tempos e
	 * sim os campos derivados que são calculados. Esse método se torna importante quando existe a
	 * coleta de tempo real via método init e finish e depois se deseja coletar os campos derivados
	 * que são calculados como: percentual de total de erros, média de tempo e demais campos
	 * calculados com base nos dados de tempo e erro.
	 *
	 * @param erro
	 *            (boolean) - true, caso a execução da Customização gere
	 *            algum erro/exception, ou false, em caso de sucesso.
	 */
	public void finishCalculatedFields(boolean erro) {
		if (inited) {
			// tempo is zeroed, so this sample counts an execution and its error state without
			// adding time.
			this.tempo = 0;
			this.erro = erro;
      		CustomizationTelemetryTask.getInstance().addCustomizationTelemetry(this);
		}
	}
}
