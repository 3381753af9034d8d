/*
 * Keeps one LibPlugin, made when the class loads, so every caller of getDefault().getPrinterList()
 * gets the same PrinterList.
 */
package ca.ralvivio.ofys.ui.library;

/**
 * The Class LibPlugin.
 */
public class LibPlugin {

	/** The shared instance. */
	private static final LibPlugin plugin = new LibPlugin();

	/** The printer list. */
	private final PrinterList printerList = new PrinterList();

	/**
	 * Gets the shared instance.
	 *
	 * @return the shared instance
	 */
	public static LibPlugin getDefault() {
		return plugin;
	}

	/**
	 * Gets the printer list.
	 *
	 * @return the printer list
	 */
	public PrinterList getPrinterList() {
		return this.printerList;
	}
}
