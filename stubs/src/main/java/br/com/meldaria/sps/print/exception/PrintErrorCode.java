// Replacement for br.com.meldaria.sps.print.exception.PrintErrorCode (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print.exception;

public enum PrintErrorCode {
	INVALID_RAW_PRINTER_MAPPING, RAW_PRINTER_MAPPING_CANNOT_BE_NULL_OR_EMPTY, PRINT_SERVER_NOT_AVAILABLE, PRINTER_NOT_FOUND, PRINT_FAILED, JOB_NOT_FOUND
}
