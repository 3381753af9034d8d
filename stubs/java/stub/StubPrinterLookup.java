/*
 * Stand-in for a real printer, which these machines lack; for the tests and the README's example
 * only. It offers one printer, "stub-printer", to the JDK's print service lookup. Each job it
 * receives is written as PostScript to "<job name>.ps" in the folder named by the system property
 * stub.printer.dir (default target/printed) by the JDK's own PostScript stream print service,
 * which also answers for the printer's attributes (media, orientation, margins, flavours).
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;

/**
 * A print service lookup offering the stand-in printer.
 */
public class StubPrinterLookup extends PrintServiceLookup {

	/** The printer's name. */
	private static final String NAME = "stub-printer";

	/** The PostScript service that answers for the printer's attributes. */
	private static final StreamPrintService POSTSCRIPT = postScript(new ByteArrayOutputStream());

	/** The printer: the PostScript service under another name, printing each job to a file. */
	private static final PrintService PRINTER = (PrintService) Proxy.newProxyInstance(StubPrinterLookup.class.getClassLoader(),
			new Class<?>[] { PrintService.class }, StubPrinterLookup::answer);

	/**
	 * Gets a PostScript stream print service writing to the given stream.
	 *
	 * @param out the stream
	 * @return the print service
	 */
	private static StreamPrintService postScript(final OutputStream out) {
		return StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null, "application/postscript")[0].getPrintService(out);
	}

	/**
	 * Answers a call on the printer.
	 *
	 * @param proxy the printer
	 * @param method the method called
	 * @param args the arguments
	 * @return the answer
	 * @throws Throwable what the PostScript service throws
	 */
	private static Object answer(final Object proxy, final Method method, final Object[] args) throws Throwable {
		switch (method.getName()) {
		case "getName":
		case "toString":
			return NAME;
		case "equals":
			// Equality here is identity of the proxy only.
			return proxy == args[0];
		case "hashCode":
			return NAME.hashCode();
		case "createPrintJob":
			return new Job();
		default:
			try {
				return method.invoke(POSTSCRIPT, args);
			} catch (final InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Override
	public PrintService[] getPrintServices(final DocFlavor flavor, final AttributeSet attributes) {
		return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? new PrintService[] { PRINTER } : new PrintService[0];
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(final DocFlavor[] flavors, final AttributeSet attributes) {
		// This stub offers no multi-document services at all.
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		// This lookup names no default printer, so callers must pick the printer by name.
		return null;
	}

	/**
	 * A job of the printer, written to "<job name>.ps".
	 */
	private static class Job implements DocPrintJob {

		@Override
		public PrintService getPrintService() {
			return PRINTER;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			// A new empty set is returned each time, not the attributes the job was printed with.
			return new HashPrintJobAttributeSet();
		}

		/**
		 * The listener methods do nothing, so no PrintJobListener hears of this job, unlike a
		 * platform print job, which reports events to the listeners registered with it.
		 */
		@Override
		public void addPrintJobListener(final PrintJobListener listener) {
		}

		@Override
		public void removePrintJobListener(final PrintJobListener listener) {
		}

		@Override
		public void addPrintJobAttributeListener(final PrintJobAttributeListener listener, final PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(final PrintJobAttributeListener listener) {
		}

		@Override
		public void print(final Doc doc, final PrintRequestAttributeSet attributes) throws PrintException {
			final File dir = new File(System.getProperty("stub.printer.dir", "target/printed"));
			dir.mkdirs();
			final JobName jobName = (JobName) attributes.get(JobName.class);
			try (OutputStream out = new FileOutputStream(new File(dir, jobName.getValue() + ".ps"))) {
				postScript(out).createPrintJob().print(doc, attributes);
			} catch (final IOException e) {
				throw new PrintException(e);
			}
		}
	}
}
