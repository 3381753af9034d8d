package ca.ralvivio.ofys.ui.pdf;

import ca.ralvivio.ofys.ui.library.LibPlugin;
import ca.ralvivio.util1.ClosureA;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * The Class PrintPdfX.
 */
public class PrintPdfX implements Closeable {

	/**
	 * The Enum PRINT_MODE.
	 */
	public enum PRINT_MODE {

		/** The ACTUAL_SIZE. */
		ACTUAL_SIZE,

		/** The FIT. */
		FIT
	}

	/** The logger. */
	private static final Logger logger = Logger.getLogger(PrintPdfX.class.getName());

	/** The pdf file. */
	private PDDocument pdfFile;

	/** The job. */
	private PrinterJob job;

	/** The page format. */
	private PageFormat pageFormat;
	
	/** The print mode. */
	private PRINT_MODE printMode = PRINT_MODE.FIT;

	/**
	 * Instantiates a new prints the pdf X.
	 *
	 * @param file the file
	 * @param printServiceName the print service name
	 * @param jobName the job name
	 * @param copies the copies
	 * @param pageFormat the page format
	 * @throws Exception the exception
	 */
	public PrintPdfX(final File file, final String printServiceName, final String jobName, final int copies, final PageFormat pageFormat) throws Exception {
		this.pageFormat = pageFormat;
		// The service lookup runs before the PDF is loaded, so an unknown printer name fails
		// before any file is read.
		final PrintService printService = getService(printServiceName);
		this.job = PrinterJob.getPrinterJob();
		this.pdfFile = PDDocument.load(file);
		try {
			this.job.setCopies(copies);
			this.job.setJobName(jobName);
			this.job.setPrintService(printService);
		} catch (final PrinterException e) {
			IOUtils.closeQuietly(this.pdfFile);
			throw e;
		}
	}

	/**
	 * Instantiates a new prints the pdf X.
	 *
	 * @param file the file
	 * @param printServiceName the print service name
	 * @param jobName the job name
	 * @param copies the copies
	 * @param pageFormat the page format
	 * @throws Exception the exception
	 */
	public PrintPdfX(final byte[] file, final String printServiceName, final String jobName, final int copies, final PageFormat pageFormat) throws Exception {
		this.pageFormat = pageFormat;
		PrintService printService = null;
		try {
			// Failures are logged with the input size and then rethrown unchanged.
			logger.info("PrintPdfX: Loading PDF from byte array, size=" + file.length + " bytes, jobName=" + jobName);
			printService = getService(printServiceName);
			this.job = PrinterJob.getPrinterJob();
			this.pdfFile = PDDocument.load(file);
			logger.info("PrintPdfX: PDF loaded successfully. Pages=" + this.pdfFile.getNumberOfPages() + ", PDFVersion=" + 
				this.pdfFile.getVersion());
			if (this.pdfFile.getNumberOfPages() > 0) {
				PDPage firstPage = this.pdfFile.getPage(0);
				logger.info("PrintPdfX: First page size - width=" + firstPage.getBBox().getWidth() + 
					", height=" + firstPage.getBBox().getHeight());
			}
			this.job.setCopies(copies);
			this.job.setJobName(jobName);
			this.job.setPrintService(printService);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "PrintPdfX: Failed to load PDF from byte array. Size=" + file.length + " bytes", e);
			IOUtils.closeQuietly(this.pdfFile);
			throw e;
		}
	}

	/**
	 * Instantiates a new prints the pdf X without a printer job.
	 *
	 * @param file the file
	 * @throws Exception the exception
	 */
	public PrintPdfX(final byte[] file) throws Exception {
		// This constructor sets no printer job or page format; setJob must be called before
		// printPdf, which uses the job directly.
		try {
			logger.info("PrintPdfX: Loading PDF from byte array (simple constructor), size=" + file.length + " bytes");
			this.pdfFile = PDDocument.load(file);
			logger.info("PrintPdfX: PDF loaded successfully. Pages=" + this.pdfFile.getNumberOfPages() + ", PDFVersion=" + 
				this.pdfFile.getVersion());
			if (this.pdfFile.getNumberOfPages() > 0) {
				PDPage firstPage = this.pdfFile.getPage(0);
				logger.info("PrintPdfX: First page size - width=" + firstPage.getBBox().getWidth() + 
					", height=" + firstPage.getBBox().getHeight());
				logger.info("PrintPdfX: First page MediaBox=" + firstPage.getMediaBox() + 
					", CropBox=" + firstPage.getCropBox());
				logger.info("PrintPdfX: First page has contents: " + (firstPage.getContents() != null));
				logger.info("PrintPdfX: First page resources: " + (firstPage.getResources() != null));
			}
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "PrintPdfX: Failed to load PDF from byte array (simple constructor). Size=" + file.length + " bytes", e);
			IOUtils.closeQuietly(this.pdfFile);
			throw e;
		}
	}

	/**
	 * Gets the service.
	 *
	 * @param name
	 *            the name
	 * @return the service
	 * @throws PrinterException
	 *             the printer exception
	 */
	private static PrintService getService(final String name) throws PrinterException {
		return LibPlugin.getDefault().getPrinterList().getPrintService(name);
	}

	/**
	 * Prints the pdf file with given pageFormat.
	 *
	 * @throws PrinterException
	 *             if can't print for any reason
	 */
	public void print() throws PrinterException {
		printPdf();
	}

	/**
	 * Gets the printer service.
	 *
	 * @param printServiceName the print service name
	 * @return the print service
	 * @throws PrinterException the printer exception
	 */
	static public PrintService getPrintService(final String printServiceName) throws PrinterException {
		return getService(printServiceName);
	}

	/**
	 * Gets the default page format.
	 *
	 * @param printService the print service
	 * @return the default page format
	 * @throws PrinterException the printer exception
	 */
	static public PageFormat defaultPageFormat(final PrintService printService) throws PrinterException {
		final PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintService(printService);
		return defaultPageFormat(printerJob);
	}

	/**
	 * Default page format.
	 *
	 * @param printerJob the printer job
	 * @return the page format
	 * @throws PrinterException the printer exception
	 */
	static private PageFormat defaultPageFormat(final PrinterJob printerJob) throws PrinterException {
		PageFormat pf = printerJob.defaultPage();
		final Paper defaultPaper = pf.getPaper();
		final Paper newPaper = new Paper();
		newPaper.setSize(defaultPaper.getWidth(), defaultPaper.getHeight());
		// Asks for an imageable area covering the whole sheet; validatePage below may shrink it to
		// what the printer can actually reach.
		newPaper.setImageableArea(0, 0, newPaper.getWidth(), newPaper.getHeight());
		pf.setPaper(newPaper);
		pf = printerJob.validatePage(pf);
		return pf;
	}

	/**
	 * Open page format dialog.
	 */
	static public void openPageFormatDialog(final String printServiceName, final PageFormat pageFormat, final ClosureA<PageFormat> callback) throws PrinterException {
		final PrintService printService = getService(printServiceName);
		final PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintService(printService);
		// One-element array so the anonymous Runnable can replace the format while the captured
		// variable stays final.
		final PageFormat[] pf = new PageFormat[1];
		pf[0] = pageFormat;
		if (pf[0] == null) {
			pf[0] = printerJob.defaultPage();
		}
		try {
			// invokeLater returns at once, so this method ends before the dialog shows and the
			// callback runs later on the Swing event thread; the catch only sees failures to
			// schedule, not errors inside run.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// When the user cancels, pageDialog returns the format it was given, so the
					// callback still receives a format.
					pf[0] = printerJob.pageDialog(pf[0]);
					callback.execute(pf[0]);
				}
			});

		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Error while showing pageDialog for printServiceName " + printServiceName, ex);
		}
	}

	/**
	 * Gets the first page size.
	 *
	 * @return the first page size
	 */
	public double[] getFirstPageSize() {
		final double size[] = { 0, 0 };
		// Returns {0, 0} when no document is loaded or it has no pages; the loop only ever reads
		// the first page.
		if (this.pdfFile != null) {
			for (int i = 0; i < this.pdfFile.getNumberOfPages(); i++) {
				final PDPage page = this.pdfFile.getPage(i);
				size[0] = page.getBBox().getWidth();
				size[1] = page.getBBox().getHeight();
				break;
			}
		}
		return size;
	}

	/**
	 * Print pdf.
	 *
	 * @throws PrinterException the printer exception
	 */
	public void printPdf() throws PrinterException {
		try {
			logger.info("PrintPdfX.printPdf: Starting print job. Total pages=" + this.pdfFile.getNumberOfPages());
			final PDFPageable pdfPageable = new PDFPageable(this.pdfFile);
			final Book book = new Book();
			for (int i = 0; i < this.pdfFile.getNumberOfPages(); i++) {
				final PDPage page = this.pdfFile.getPage(i);
				PageFormat pf;
				if (this.pageFormat == null) {
					// With no page format set, the printer default is looked up again for every
					// page.
					pf = defaultPageFormat(this.job);
					logger.info("PrintPdfX.printPdf: Using default page format");
				} else {
					pf = this.pageFormat;
					logger.info("PrintPdfX.printPdf: Using provided page format");
				}
				
				// PDF page dimensions, used for logging and as fallback for negative paper values
				double pdfWidth = page.getBBox().getWidth();
				double pdfHeight = page.getBBox().getHeight();
				logger.info("PrintPdfX.printPdf: Page " + (i + 1) + " - PDF page size: " + pdfWidth + "x" + pdfHeight + 
					", MediaBox=" + page.getMediaBox());
				
				// Negative paper sizes fall back to this PDF page's own box, so a 612x792 page
				// with paper width -1 prints on 612-wide paper; the imageable origin clamps to 0
				// instead.
				final double sw = pf.getPaper().getWidth() < 0 ? pdfWidth : pf.getPaper().getWidth();
				final double sh = pf.getPaper().getHeight() < 0 ? pdfHeight : pf.getPaper().getHeight();
				final double ix = pf.getPaper().getImageableX() < 0 ? 0 : pf.getPaper().getImageableX();
				final double iy = pf.getPaper().getImageableY() < 0 ? 0 : pf.getPaper().getImageableY();
				final double iw = pf.getPaper().getImageableWidth() < 0 ? pdfWidth : pf.getPaper().getImageableWidth();
				final double ih = pf.getPaper().getImageableHeight() < 0 ? pdfHeight : pf.getPaper().getImageableHeight();
				
				logger.info("PrintPdfX.printPdf: Page " + (i + 1) + " - Paper size: " + sw + "x" + sh + 
					", Imageable: (" + ix + "," + iy + ") " + iw + "x" + ih);
				
				// A fresh PageFormat per page keeps only the orientation of pf; the paper is
				// rebuilt from the clamped values above, so the shared pageFormat is never
				// modified.
				final PageFormat pf2 = new PageFormat();
				pf2.setOrientation(pf.getOrientation());
				final Paper p = new Paper();
				p.setSize(sw, sh);
				p.setImageableArea(ix, iy, iw, ih);
				pf2.setPaper(p);
				// Each book entry pairs the PDF page's printable at index i with that page's
				// format, so pages keep their order.
				book.append(pdfPageable.getPrintable(i), pf2);
				logger.info("PrintPdfX.printPdf: Page " + (i + 1) + " appended to print book");
			}
			this.job.setPageable(book);
			logger.info("PrintPdfX.printPdf: Sending " + this.pdfFile.getNumberOfPages() + " page(s) to printer");
			this.job.print();
			logger.info("PrintPdfX.printPdf: Print job completed successfully");
		} catch (PrinterException e) {
			logger.log(Level.SEVERE, "PrintPdfX.printPdf: Printer exception occurred", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "PrintPdfX.printPdf: Unexpected exception occurred", e);
			throw new PrinterException(e.getMessage());
		}
	}

	/**
	 * Log page format.
	 */
	static void logPageFormat(final PageFormat pf) {
		System.out.println("#start pf");
		if (pf != null) {
			System.out.println("pf w : " + pf.getWidth());
			System.out.println("pf h : " + pf.getHeight());
			System.out.println("pf ix : " + pf.getImageableX());
			System.out.println("pf iy : " + pf.getImageableY());
			System.out.println("pf iw : " + pf.getImageableWidth());
			System.out.println("pf ih : " + pf.getImageableHeight());
			System.out.println("pf o : " + (pf.getOrientation() == PageFormat.LANDSCAPE ? "landscape" : "portrait"));
		} else {
			System.out.println("null");
		}
		System.out.println("#end pf");
	}

	/**
	 * Closes the pdf file and its scratch buffers.
	 *
	 * @throws IOException if the pdf file can't be closed
	 */
	@Override
	public void close() throws IOException {
		this.pdfFile.close();
	}

	/**
	 * Sets the job.
	 *
	 * @param job the job to set
	 */
	public void setJob(final PrinterJob job) {
		this.job = job;
	}

	/**
	 * Sets the page format.
	 *
	 * @param pageFormat the pageFormat to set
	 */
	public void setPageFormat(final PageFormat pageFormat) {
		this.pageFormat = pageFormat;
	}
	
	/**
	 * Gets the prints the mode.
	 *
	 * @return the printMode
	 */
	public PRINT_MODE getPrintMode() {
		return this.printMode;
	}
	
	/**
	 * Sets the prints the mode.
	 *
	 * @param printMode the printMode to set
	 */
	public void setPrintMode(final PRINT_MODE printMode) {
		// A null mode resets to FIT, the same as the field's initial value.
		this.printMode = printMode == null ? PRINT_MODE.FIT : printMode;
	}
}
