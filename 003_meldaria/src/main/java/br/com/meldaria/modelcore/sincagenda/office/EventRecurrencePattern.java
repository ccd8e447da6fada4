package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

/**
 * Define o padrão de recorrência de um evento recorrente.
 * 
 */
public class EventRecurrencePattern {

    /**
     * Define os tipos de padrão de recorrência de eventos
     */
    public enum RecurrenceType {
        /**
         * Gson reads and writes these constants by their exact names, so renaming one changes the
         * JSON value.
         */
        Daily,              // Os eventos de recorrência diária ocorrem a cada N dias.

        Weekly,             // Os eventos recorrentes semanais ocorrem a cada N semanas 
                            // em um ou mais dias da semana.

        AbsoluteMonthly,    // Os eventos recorrentes mensais absoluta ocorrem em um 
                            // dia específico de cada N meses.

        RelativeMonthly,    // Os eventos recorrentes mensais relativas ocorrem em um ou mais dias 
                            // específicos da semana de cada N meses.

        AbsoluteYearly,     // Os eventos recorrentes anuais absoluta ocorrem em um dia 
                            // especificado em determinados meses.

        RelativeYearly,     // Os eventos recorrentes anuais relativas ocorrem em um 
                            // ou mais dias específicos da semana todos os anos N em um mês específico. 
                            // Esse tipo precisa de propriedades pattern.Month e pattern.DaysOfWeek 
                            // para invocar a evento.
    }
    
    /**
     * Contém os dias da semana que podem receber recurrência.
     */
    public enum DayOfWeek    {
        /**
         * Constant names are the JSON values and the source for getIcalName, so keep their
         * spelling.
         */
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday;
        
        /**
         * Busca o dia da semana pela abreviatura aceita no padrão iCal
         * @param dayAbbr Abreviação do dia da semana
         * @return Enum referente a abreviatura
         */
        public static DayOfWeek fromString(String dayAbbr) {
            // Matches by case-insensitive prefix and returns the first constant in declaration
            // order, so "TU" gives Tuesday and "T" also gives Tuesday. A null argument throws
            // NullPointerException.
            for (DayOfWeek dw : DayOfWeek.values()) {
                if (dw.toString().toUpperCase().startsWith(dayAbbr.toUpperCase())) {
                    return dw;
                }
            }
            // An unknown abbreviation yields null, so callers must check before using the result.
            return null;
        }
        
        /**
         * Retorna a abreviatura do dia da semana para o padrão iCal
         * @return Abreviação do dia da semana
         */
        public String getIcalName() {
            // Uses the first two letters, so Monday gives "MO". Each of the seven two-letter names
            // is a unique prefix, so fromString(getIcalName()) returns the same day.
            return toString().substring(0, 2).toUpperCase();
        }
    }
    
    /**
     * Define as semanas possíveis para a recorrência.
     */
    public enum WeekIndex {
        /**
         * The JSON holds the constant name. The ordinal is one less than intValue, for example
         * First has ordinal 0 and intValue 1.
         */
        First,
        Second,
        Third,
        Fourth,
        Last;
        
        /**
         * Obtém a ocorrência correspondente ao inteiro passado. 
         * Obs.: Quando "Fourth" equivale a 4, qualquer valor maior que 4 (quatro) equivale a "Last"
         * 
         * @param weekIndex Número da ocorrência dentro de um mês, starting at 1.
         * 
         * @return Ocorrência correspondente ao inteiro recebido
         */
        public static WeekIndex fromInt(int weekIndex) {
            
            // Every value above 4 collapses to Last, so 5 and 9 both give Last. Zero and negative
            // values fall to the default case and give null.
            if (weekIndex > 4) {
                return Last;
            }
            
            switch (weekIndex) {
            case 1:
                return First;
            case 2:
                return Second;
            case 3:
                return Third;
            case 4:
                return Fourth;
            default:
                return null;
            }
        }
        
        /**
         * Converte a ocorrência em um valor inteiro
         * 
         * @return Valor inteiro referente a ocorrencia
         */
        public int intValue() {
            
            // Last maps to 5, so fromInt(intValue()) returns the same constant for every value.
            switch (this) {
            case First:
                return 1;
            case Second:
                return 2;
            case Third:
                return 3;
            case Fourth:
                return 4;
            case Last:
                return 5;
            }
            
            // Reached only if a constant is added without a case above.
            return -1;
        }
    }
    
    /**
     * O tipo de padrão de recorrência de eventos.
     * <br><code>Padrão: Não informado. </code>
     */
    @SerializedName("Type")
    private RecurrenceType type;
    
    /**
     * O número de unidades entre ocorrências, em unidades do tipo de recorrência.
     * Exemplo: Se o tipo for "Daily" e o intervalo for um, N = 1, o evento ocorre
     * a cada dia e se o intervalo for igual a dois o evento ocorre a cada dois dias.
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("Interval")
    private Integer interval;
    
    /**
     * O mês em que o evento ocorre. Ignorado exceto para RelativeYearly tipo de 
     * invocação (em que é obrigatório) e AbsoluteYearly tipo de invocação (em que é opcional).
     */
    @SerializedName("Month")
    private Integer month;
    
    /**
     * A semana do mês em que o evento ocorre. Este parâmetro é usado para AbsoluteMonthly,
     * RelativeMonthly, RelativeYearly, e AbsoluteYearly padrões.
     */
    @SerializedName("Index")
    private WeekIndex weekIndex;
    
    /**
     * O dia do mês em que o evento ocorre. Este parâmetro é usado para tipos de padrão AbsoluteMonthly. 
     * <br><b>Requerido</b> para tipos de padrão AbsoluteMonthly. 
     * <br>Obs.: Para os demais tipos de padrão, use o parâmetro Índice para configurar o dia da ocorrência.
     * <br><code>Padrão: Não informado.</code>
     */
    @SerializedName("DayOfMonth")
    private Integer dayOfMonth;
    
    /**
     * Os dias da semana em que o evento ocorre. Este parâmetro é usado para 
     * tipos de padrão RelativeMonthly, RelativeYearly e Weekly.
     */
    @SerializedName("DaysOfWeek")
    private DayOfWeek[] daysOfWeek;

    public RecurrenceType getType() {
        return type;
    }

    public void setType(RecurrenceType type) {
        this.type = type;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public WeekIndex getWeekIndex() {
        return weekIndex;
    }

    public void setWeekIndex(WeekIndex weekIndex) {
        this.weekIndex = weekIndex;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this pattern.
     */
    public DayOfWeek[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(DayOfWeek[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }
}
