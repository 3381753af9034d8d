/*
 * Loads a PDF, prints the size of its first page, prints the file to the named printer with that
 * printer's default page format, and closes it through try-with-resources.
 */
package ca.ralvivio.ofys.ui.pdf;

import java.io.File;

/**
 * The README's example: prints a PDF file to a printer, with the file's name as the job name and
 * the printer's default page format, then closes it.
 */
public class PrintPdfXExample {

	/**
	 * Runs the example.
	 *
	 * @param args the PDF file, the printer name and, optionally, the number of copies
	 * @throws Exception when the file or the printer can't be had
	 */
	public static void main(final String[] args) throws Exception {
		final File file = new File(args[0]);
		// Copies default to 1: a third argument of "3" gives 3, and one that is not a number
		// throws NumberFormatException.
		final int copies = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		try (PrintPdfX printPdf = new PrintPdfX(file, args[1], file.getName(), copies,
				PrintPdfX.defaultPageFormat(PrintPdfX.getPrintService(args[1])))) {
			final double[] size = printPdf.getFirstPageSize();
			System.out.println("First page: " + size[0] + " x " + size[1]);
			printPdf.print();
		}
		System.out.println("Printed " + file + " to " + args[1]);
	}
}
