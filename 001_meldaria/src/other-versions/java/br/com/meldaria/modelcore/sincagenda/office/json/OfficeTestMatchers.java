/*
 * Builds Hamcrest matchers that accept a missing value as well as a zero number or an empty array.
 * Each is an anonymous BaseMatcher whose describeTo text is shown when the match fails.
 */
package br.com.meldaria.modelcore.sincagenda.office.json;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

public class OfficeTestMatchers {
	
	/**
	 * A non-null actual value is cast to Number and compared by intValue, which truncates, so 0.7
	 * matches. A value that is not a Number throws ClassCastException.
	 */
	public static Matcher<Number> isNullOrZero(final Number value) {
		return new BaseMatcher<Number>() {

			public boolean matches(Object number) {
				if(number == null) {
					return true;
				}
				else {
					return ((Number)number).intValue() == 0;
				}
			}
			
			public void describeTo(Description description) {
				description.appendText("O valor precisa ser 0 (zero) ou nulo (null)");
				
			}
		};
	}
	
	/**
	 * A non-null actual value must be an Object array, so a primitive array such as int[] fails
	 * the cast. Any zero-length array matches.
	 */
	public static Matcher<Object[]> isNullOrEmpty(Object [] array) {
		return new BaseMatcher<Object[]>() {

			@Override
			public boolean matches(Object array) {
				if(array == null) {
					return true;
				}
				else {
					return ((Object [])array).length == 0;
				}
			}

			@Override
			public void describeTo(Description description) {
				description.appendText("O array precisa ser vazio ou nulo (null)");
			}
		};
	}
}
