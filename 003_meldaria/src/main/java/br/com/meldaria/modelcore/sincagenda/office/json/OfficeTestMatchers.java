package br.com.meldaria.modelcore.sincagenda.office.json;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Matchers personalizados para o Office365
 */
public class OfficeTestMatchers {

    /**
     * Valida o elemento
     * @param value número a ser validado
     * @return Matcher que aceita o número nulo ou 0 (zero)
     */
    public static Matcher<Number> isNullOrZero(Number value) {
        // The value argument is never read. The matcher tests only the item passed to matches.
        return new BaseMatcher<Number>() {
            @Override
            public void describeTo(Description description) {
                description.appendText("O valor precisa ser 0 (zero) ou nulo (null)");
            }
            
            @Override
            public boolean matches(Object item) {
                if (item == null) {
                    return true;
                }
                // A non-Number item throws ClassCastException. intValue truncates, so 0.5 is
                // accepted as zero.
                if (((Number) item).intValue() == 0) {
                  return true;
                }
                return false;
            }
        };
    }
    
    /**
     * Valida o elemento
     * @param array array a ser validado
     * @return Matcher que aceita o array nulo ou vazio
     */
    public static Matcher<Object[]> isNullOrEmpty(Object[] array) {
        return new BaseMatcher<Object[]>() {
            @Override
            public void describeTo(Description description) {
                description.appendText("O array precisa ser vazio ou nulo (null)");
            }
            
            @Override
            public boolean matches(Object item) {
                if (item == null) {
                    return true;
                }
                // Arrays of primitives such as int[] are not Object[] and throw ClassCastException
                // here.
                if (((Object[]) item).length == 0) {
                  return true;
                }
                return false;
            }
        };
    }
}
