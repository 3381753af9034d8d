/*
 * Tests PrintPdfX end to end against a printer named "stub-printer", which writes each job as
 * PostScript to "<job name>.ps" in a folder given by a system property. Most tests print and then
 * read that file back to count pages, find the copy count or check the page size. Other tests
 * check printer lookup, the default page format, the first page's size, whether the source file is
 * held open, and the page setup dialog, which is driven by clicking its buttons. setPrinterDir
 * must run before any job so that the files land in the class rule's temporary folder.
 */
package ca.ralvivio.ofys.ui.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests PrintPdfX against the stand-in printer of stubs/.
 */
public class PrintPdfXTest {

	/** The printer's name. */
	private static final String PRINTER = "stub-printer";

	/** The folder that the printer writes to. */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Points the printer at the folder.
	 */
	@BeforeClass
	public static void setPrinterDir() {
		// The printer reads this property again at every job, so setting it once for the class
		// sends every test's output to the rule's folder.
		System.setProperty("stub.printer.dir", folder.getRoot().getPath());
	}

	/**
	 * Makes a PDF with pages of the given widths and heights.
	 */
	private static byte[] pdf(final float... sizes) throws IOException {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// The arguments are width and height pairs: pdf(612, 792, 300, 400) gives two pages,
			// 612 by 792 and 300 by 400, and pdf() gives a document with no pages; an odd count
			// reads past the end of the array.
			for (int i = 0; i < sizes.length; i += 2) {
				document.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Reads what the printer wrote for a job.
	 */
	private static String printed(final String jobName) throws IOException {
		// ISO-8859-1 maps each byte to exactly one char, so binary parts of the PostScript neither
		// fail to decode nor shift the text that is searched.
		return new String(Files.readAllBytes(new File(folder.getRoot(), jobName + ".ps").toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Asserts that a job printed the given pages and copies.
	 */
	private static void assertPrinted(final String jobName, final int pages, final int copies) throws IOException {
		final String ps = printed(jobName);
		// A limit of -1 keeps trailing empty pieces, so the count of pieces minus one always
		// equals the number of page markers: three markers give four pieces, even when the text
		// ends with a marker.
		assertEquals(pages, ps.split("%%Page: ", -1).length - 1);
		// The trailing space keeps a count of 2 from matching 20.
		assertTrue(ps.contains("/NumCopies " + copies + " "));
	}

	/**
	 * Tells whether this process holds the file open.
	 */
	private static boolean isOpen(final File file) throws IOException {
		// Resolving the real path matters because the /proc/self/fd links point at absolute,
		// resolved paths, and only a Linux-style /proc lets this check run at all.
		final Path path = file.toPath().toRealPath();
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (final Path descriptor : descriptors) {
				if (Files.isSymbolicLink(descriptor) && Files.readSymbolicLink(descriptor).equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void printsFile() throws Exception {
		final File file = folder.newFile("three.pdf");
		Files.write(file.toPath(), pdf(612, 792, 612, 792, 300, 400));
		final PrintPdfX printPdf = new PrintPdfX(file, PRINTER, "file-job", 2, null);
		printPdf.print();
		assertPrinted("file-job", 3, 2);
		// A PrintPdfX made from a File keeps that file open after printing, until close.
		assertTrue(isOpen(file));
		printPdf.close();
		assertFalse(isOpen(file));
	}

	@Test
	public void printsBytesAndPassesOnLoadFailures() throws Exception {
		new PrintPdfX(pdf(612, 792, 612, 792), PRINTER, "bytes-job", 2, new PageFormat()).print();
		assertPrinted("bytes-job", 2, 2);
		try {
			// Bytes that are not a PDF fail in the constructor with an IOException, before any
			// printer is used.
			new PrintPdfX("not a pdf".getBytes(StandardCharsets.US_ASCII), PRINTER, "bad-job", 1, null);
			fail();
		} catch (final IOException expected) {
		}
	}

	@Test
	public void printsWithJobAndPageFormatSetAfterwards() throws Exception {
		// This constructor takes no printer or job, so the job and page format are supplied
		// through the setters before printPdf.
		final PrintPdfX printPdf = new PrintPdfX(pdf(300, 400));
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(PrintPdfX.getPrintService(PRINTER));
		printPdf.setJob(job);
		final PageFormat pageFormat = new PageFormat();
		final Paper paper = new Paper();
		paper.setSize(420, 595);
		pageFormat.setPaper(paper);
		printPdf.setPageFormat(pageFormat);
		job.setJobName("format-job");
		printPdf.printPdf();
		// The 420 by 595 paper set above overrides the PDF page's own 300 by 400 box.
		assertTrue(printed("format-job").contains("/PageSize [420.0 595.0]"));

		// A paper size below 0 falls back to the PDF page's own box.
		paper.setSize(-1, -1);
		paper.setImageableArea(-1, -1, -1, -1);
		pageFormat.setPaper(paper);
		// The same PrintPdfX and job are reused, which shows that a changed page format takes
		// effect on the next print.
		job.setJobName("fallback-job");
		printPdf.printPdf();
		assertTrue(printed("fallback-job").contains("/PageSize [300.0 400.0]"));
	}

	@Test
	public void looksPrintersUpByName() throws Exception {
		assertEquals(PRINTER, PrintPdfX.getPrintService(PRINTER).getName());
		try {
			PrintPdfX.getPrintService("no-such-printer");
			fail();
		} catch (final PrinterException expected) {
		}
		try {
			// The file does not exist either, yet the printer failure is what surfaces, so the
			// printer is looked up before the file is read.
			new PrintPdfX(new File(folder.getRoot(), "missing.pdf"), "no-such-printer", "missing-job", 1, null);
			fail();
		} catch (final PrinterException expected) {
		}
	}

	@Test
	public void defaultPageFormatLiesWithinPaper() throws Exception {
		final PageFormat pf = PrintPdfX.defaultPageFormat(PrintPdfX.getPrintService(PRINTER));
		// The imageable area must start inside the paper and end within its width and height.
		assertTrue(pf.getImageableX() >= 0 && pf.getImageableY() >= 0);
		assertTrue(pf.getImageableX() + pf.getImageableWidth() <= pf.getWidth());
		assertTrue(pf.getImageableY() + pf.getImageableHeight() <= pf.getHeight());
	}

	@Test
	public void tellsFirstPageSize() throws Exception {
		assertArrayEquals(new double[] { 200, 300 }, new PrintPdfX(pdf(200, 300, 612, 792)).getFirstPageSize(), 0.01);
		// A document with no pages gives exactly 0 by 0 rather than failing.
		assertArrayEquals(new double[] { 0, 0 }, new PrintPdfX(pdf()).getFirstPageSize(), 0);
	}

	/**
	 * Opens the page-setup dialog, clicks the given buttons in it and gives the format that
	 * reaches the callback.
	 */
	private static PageFormat choose(final PageFormat given, final String... buttons) throws Exception {
		// The queue carries the format from the thread that runs the callback to the test thread.
		final BlockingQueue<PageFormat> chosen = new LinkedBlockingQueue<>();
		// This call must return while the dialog is still open, because the loop below has to find
		// the dialog and click its buttons.
		PrintPdfX.openPageFormatDialog(PRINTER, given, chosen::add);
		Dialog dialog = null;
		// Polls every 100 ms until a dialog is showing and keeps the last one found; the test's
		// 60-second timeout ends the wait if none appears.
		while (dialog == null) {
			Thread.sleep(100);
			for (final Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					dialog = (Dialog) window;
				}
			}
		}
		// Nothing may reach the callback while the dialog is still open.
		assertTrue(chosen.isEmpty());
		final Dialog shown = dialog;
		// The clicks run on the event dispatch thread, and invokeAndWait holds the test thread
		// until they are done.
		SwingUtilities.invokeAndWait(() -> {
			for (final String text : buttons) {
				button(shown, text).doClick();
			}
		});
		// Waits up to ten seconds and gives null if the callback never fires.
		return chosen.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Finds the button of the given text.
	 */
	private static AbstractButton button(final Container container, final String text) {
		// Searches depth first through nested containers and gives null when no button has that
		// text.
		for (final Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			final AbstractButton button = component instanceof Container ? button((Container) component, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void pageFormatDialogHandsChoiceToCallback() throws Exception {
		// Choosing Landscape and then OK passes a landscape format to the callback.
		assertEquals(PageFormat.LANDSCAPE, choose(null, "Landscape", "OK").getOrientation());
		final PageFormat given = new PageFormat();
		// Cancel passes the given format itself back, not a copy.
		assertSame(given, choose(given, "Cancel"));
	}
}
