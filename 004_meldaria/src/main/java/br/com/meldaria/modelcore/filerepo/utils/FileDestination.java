/*
 * Maps three file destination kinds to string codes, each code equal to its constant name, and
 * resolves a code back to its constant.
 */
package br.com.meldaria.modelcore.filerepo.utils;

public enum FileDestination {

	MULTIPLE_ARCHIVE("MULTIPLE_ARCHIVE"),
	SINGLE_ARCHIVE("SINGLE_ARCHIVE"),
	RECORD_ARCHIVE("RECORD_ARCHIVE");

    private String value;

    FileDestination(final String value) {
        this.value = value;
    }

    /**
     * Runs an exact, case-sensitive linear search. Null input or an unknown code returns null
     * rather than throwing.
     */
    public static FileDestination getFromValue(final String value) {
        if (value != null) {
            for (final FileDestination e : FileDestination.values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
