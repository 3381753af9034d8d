/*
 * Finds a printer by its exact name among the print services the JDK's lookup offers, and asks the
 * lookup again on every call.
 */
package ca.ralvivio.ofys.ui.library;

import java.awt.print.PrinterException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * The printers that the JDK's print service lookup knows.
 */
public class PrinterList {

	/**
	 * Gets the print service of the given name, as the lookup knows it at the time of the call.
	 *
	 * @param name the printer name
	 * @return the print service
	 * @throws PrinterException if no printer has that name
	 */
	public PrintService getPrintService(final String name) throws PrinterException {
		for (final PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
			// Names are compared exactly, case included, and the first match wins.
			if (printService.getName().equals(name)) {
				return printService;
			}
		}
		throw new PrinterException("Printer not found: " + name);
	}
}
