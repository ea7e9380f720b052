package uk.ac.tordavel.neon.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.IProgressConstants;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.tordavel.neon.mdws.client.MDWSPlugin;

/** The Call Service wizard, opened from its menu entry, calling the stand-in service. */
public class CallServiceTest {

	/**
	 * The listener adds to this queue and call() polls from it in order, so a job left over from
	 * an earlier call would be returned to a later one.
	 */
	private static final BlockingQueue<Job> finished = new LinkedBlockingQueue<>();

	private static Process server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File input;

	/** Starts the stand-in at the default services' address and listens for the calls' jobs. */
	@BeforeClass
	public static void startStandIn() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				System.getProperty("neon.stub.server")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Lines are read until the start line appears, which happens only after Endpoint.publish
		// has returned, so no test calls the service too early.
		while (!out.readLine().startsWith("Multi-document service stand-in at")) {
		}
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Only jobs named "Calling ..." are queued; other workbench jobs that finish
				// meanwhile are ignored.
				if (event.getJob().getName().startsWith("Calling ")) {
					finished.add(event.getJob());
				}
			}
		});
	}

	@AfterClass
	public static void stopStandIn() {
		server.destroy();
	}

	/** Two UTF-16 documents, one in a sub-folder and above 1 KB, and a file that the patterns leave out. */
	@Before
	public void documents() throws Exception {
		MDWSPlugin.getDefault().populateDefaultServices(true);
		input = folder.newFolder("in");
		new File(input, "sub").mkdir();
		// "the cat sat" has 3 words. Java's UTF-16 charset writes a byte-order mark, so the
		// pattern files must be read back with the encoding the wizard is given.
		Files.writeString(new File(input, "a.txt").toPath(), "the cat sat", StandardCharsets.UTF_16);
		// 80 repeats of "on mats " make 160 words and 640 chars, which is 1282 bytes in UTF-16
		// with its byte-order mark, above the 1 KB compression threshold.
		Files.writeString(new File(input, "sub/b.txt").toPath(), "on mats ".repeat(80), StandardCharsets.UTF_16);
		// This file is written in the default UTF-8 and named .dat, so the "*.txt" pattern must
		// leave it out of every call.
		Files.writeString(new File(input, "c.dat").toPath(), "left out");
	}

	private static WizardDialog openWizard() throws Exception {
		UI.async(() -> UI.menu("MDWS", "Call Multi-Document Service..."));
		Shell shell = UI.shell("Call Multi-Document Service");
		// JFace stores a window as its shell's data, which is how the test reaches the
		// WizardDialog from the shell found by its title.
		return UI.sync(() -> (WizardDialog) shell.getData());
	}

	private static Control page(WizardDialog wizard) {
		return ((WizardPage) wizard.getCurrentPage()).getControl();
	}

	private static String error(WizardDialog wizard) {
		return UI.sync(() -> ((WizardPage) wizard.getCurrentPage()).getErrorMessage());
	}

	private static void click(WizardDialog wizard, String button) {
		UI.sync(() -> UI.click(UI.button(wizard.getShell(), button)));
	}

	private static void chooseService(WizardDialog wizard, String name) {
		UI.sync(() -> {
			org.eclipse.swt.widgets.List list = UI.all(page(wizard), org.eclipse.swt.widgets.List.class).get(0);
			UI.select(list, list.indexOf(name));
		});
	}

	private static void set(WizardDialog wizard, String label, String value) {
		UI.sync(() -> {
			Control field = UI.field(page(wizard), label, Control.class);
			// The encoding field is a Combo, and every other labelled field set by the tests is a
			// Text.
			if (field instanceof Combo) {
				((Combo) field).setText(value);
			} else {
				((Text) field).setText(value);
			}
		});
	}

	/** Fills the wizard's pages as a user does, finishes, and returns the finished call's job. */
	private Job call(String service, String patterns, String ontology) throws Exception {
		WizardDialog wizard = openWizard();
		chooseService(wizard, service);
		click(wizard, "Next >");
		set(wizard, "Input directory:", input.getPath());
		set(wizard, "File patterns:", patterns);
		set(wizard, "Input encoding:", "UTF-16");
		set(wizard, "Output file:", folder.getRoot() + "/out.txt");
		// A non-null ontology means the service takes an initial ontology and can keep a
		// changelog. So the changelog box is ticked, which enables the changelog file field, and
		// the extra page is filled after Next.
		if (ontology != null) {
			UI.sync(() -> UI.click(UI.button(page(wizard), "Fetch the changelog")));
			set(wizard, "Changelog file:", folder.getRoot() + "/changes.txt");
			click(wizard, "Next >");
			set(wizard, "Initial ontology:", ontology);
		}
		click(wizard, "Finish");
		// poll waits up to 60 seconds and gives null if no call job finishes in that time.
		return finished.poll(60, TimeUnit.SECONDS);
	}

	private File ontology(String content) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void callAServiceAndRememberTheChoices() throws Exception {
		// This ontology is 66 ASCII bytes, which is the figure asserted in the output.
		String onto = ontology("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>").getPath();
		Job job = call("Ontology population", "*.txt", onto);
		assertTrue(job.getResult().isOK());
		String output = Files.readString(new File(folder.getRoot(), "out.txt").toPath());
		// The URLs end in the path below the input folder, so the match proves that the sub-folder
		// was searched too.
		assertTrue(output, output.contains("/in/a.txt: 3 words\n") && output.contains("/in/sub/b.txt: 160 words\n"));
		assertTrue(output, output.contains("ontology data: 66 bytes") && !output.contains("c.dat"));
		String changes = Files.readString(new File(folder.getRoot(), "changes.txt").toPath());
		// One "added" line is written for the ontology data and one for each of the two documents.
		assertEquals(3, changes.lines().filter(line -> line.startsWith("added ")).count());

		// The job's action opens the "Service Call Finished" message, which must name the output
		// file.
		UI.async(() -> ((IAction) job.getProperty(IProgressConstants.ACTION_PROPERTY)).run());
		Shell message = UI.shell("Service Call Finished");
		assertTrue(UI.sync(() -> UI.all(message, Label.class).stream()
				.anyMatch(label -> label.getText().contains(folder.getRoot() + "/out.txt"))));
		UI.sync(() -> message.close());

		// A new wizard must preselect the last service (its description mentions the initial
		// ontology) and keep the encoding and changelog file entered before.
		WizardDialog again = openWizard();
		assertTrue(UI.sync(() -> UI.field(page(again), "Description:", Text.class).getText()
				.contains("initial ontology")));
		click(again, "Next >");
		assertEquals("UTF-16", UI.sync(() -> UI.field(page(again), "Input encoding:", Combo.class).getText()));
		assertEquals(folder.getRoot() + "/changes.txt",
				UI.sync(() -> UI.field(page(again), "Changelog file:", Text.class).getText()));
		UI.sync(() -> again.close());

		// Both headers must appear only while compression is on. The 2 KB document is above the 1
		// KB threshold of the forced gzip out-interceptor, so the request body is compressed.
		for (boolean compression : new boolean[] {false, true}) {
			MDWSPlugin.getDefault().setUseCompression(compression);
			String head = requestHead();
			assertEquals(head, compression, head.contains("Content-Encoding: gzip"));
			assertEquals(head, compression, head.contains("Accept-Encoding: gzip"));
		}
	}

	/** The head of the request that the plug-in's stub sends with a 2 KB document. */
	private static String requestHead() throws Exception {
		// A bare server socket stands in for the service: it reads the request head up to the
		// blank line and never answers.
		try (ServerSocket socket = new ServerSocket(0)) {
			CompletableFuture<String> head = CompletableFuture.supplyAsync(() -> {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					StringBuilder lines = new StringBuilder();
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						lines.append(line).append('\n');
					}
					return lines.toString();
				} catch (Exception e) {
					return e.toString();
				}
			});
			// addDocument is expected to fail once the socket closes, so its exception is ignored
			// and only the captured head matters.
			try {
				MDWSPlugin.getDefault().createStub("http://localhost:" + socket.getLocalPort() + "/mdws")
						.addDocument(new byte[2048], "UTF-8", "big.txt");
			} catch (Exception e) {
				// the socket closes without an answer
			}
			return head.get(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void pagesRefuseWhatTheyCannotUse() throws Exception {
		WizardDialog wizard = openWizard();
		// With no service selected the first page must not be complete.
		UI.sync(() -> UI.select(UI.all(page(wizard), org.eclipse.swt.widgets.List.class).get(0)));
		assertFalse(UI.sync(() -> wizard.getCurrentPage().isPageComplete()));
		chooseService(wizard, "Word count");
		click(wizard, "Next >");
		set(wizard, "Input directory:", "");
		// The checks run in order: the input directory, then the encoding, then the output file,
		// so each bad value is fixed before the next one is tried.
		assertEquals("The input directory must exist", error(wizard));
		set(wizard, "Input directory:", input.getPath());
		set(wizard, "Input encoding:", "NO-SUCH-ENCODING");
		assertEquals("The input encoding is not supported", error(wizard));
		set(wizard, "Input encoding:", "UTF-8");
		set(wizard, "Output file:", input.getPath());
		assertEquals("The output file must not be a directory", error(wizard));
		set(wizard, "Output file:", input.getPath() + "/missing/out.txt");
		assertEquals("The folder of the output file must exist", error(wizard));
		set(wizard, "Output file:", input.getPath() + "/a.txt");
		// An existing output file gives only a warning: there is no error and Finish stays
		// enabled.
		assertEquals(null, error(wizard));
		assertEquals("The output file exists and will be overwritten",
				UI.sync(() -> ((WizardPage) wizard.getCurrentPage()).getMessage()));
		// "Word count" does not support a changelog, so its checkbox is disabled.
		assertFalse(UI.sync(() -> UI.button(page(wizard), "Fetch the changelog").isEnabled()));
		assertTrue(UI.sync(() -> UI.button(wizard.getShell(), "Finish").isEnabled()));

		click(wizard, "< Back");
		chooseService(wizard, "Ontology population");
		click(wizard, "Next >");
		UI.sync(() -> UI.click(UI.button(page(wizard), "Fetch the changelog")));
		set(wizard, "Changelog file:", "");
		// Once the changelog is to be fetched, an empty changelog file name is an error and keeps
		// Finish disabled.
		assertEquals("A changelog file is required to fetch the changelog", error(wizard));
		assertFalse(UI.sync(() -> UI.button(wizard.getShell(), "Finish").isEnabled()));
		UI.sync(() -> wizard.close());
	}

	@Test
	public void failuresEndAsTheJobsErrorStatus() throws Exception {
		assertEquals("No files in the input directory match the file patterns",
				call("Word count", "*.none", null).getResult().getMessage());
		assertEquals("The service reported a fault",
				call("Ontology population", "*.txt", ontology("not XML").getPath()).getResult().getMessage());
		try (RandomAccessFile big = new RandomAccessFile(new File(input, "big.txt"), "rw")) {
			// setLength makes big.txt one byte over MAX_FILE_SIZE without writing its content. The
			// "*.txt" pattern matches it, so the call must end with the input or output error
			// status.
			big.setLength(MDWSPlugin.MAX_FILE_SIZE + 1);
		}
		IStatus tooLarge = call("Word count", "*.txt", null).getResult();
		assertEquals("An input or output error stopped the service call", tooLarge.getMessage());
	}
}
