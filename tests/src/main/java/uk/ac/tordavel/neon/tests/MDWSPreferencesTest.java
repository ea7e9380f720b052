/*
 * Tests the MDWS client preference page end to end, driving its widgets through UI as a user
 * would. Before each test, the plugin's default services are repopulated and the workbench
 * preference dialog opens on this page. Each test then clicks and types, and checks either the
 * page's service list or what MDWSPlugin reports after "Apply and Close". A button that opens a
 * modal dialog is pressed with clickToOpen and answered with answer; the two share the clicked
 * latch, so answer must follow a clickToOpen or an assignment of clicked.
 */
package uk.ac.tordavel.neon.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.FrameworkUtil;

import uk.ac.tordavel.neon.mdws.client.MDWSPlugin;
import uk.ac.tordavel.neon.mdws.client.ServiceDefinition;

public class MDWSPreferencesTest {

	/**
	 * The default service names in list order; assertArrayEquals compares order too.
	 */
	private static final String[] DEFAULTS = {"Ontology population", "Word count"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PreferenceDialog dialog;

	/**
	 * Opens when the clicked button's listener returns, which is only after the modal dialog it
	 * opened has closed.
	 */
	private CountDownLatch clicked;

	@Before
	public void open() {
		// Runs before every test; the service-list test expects the list to equal DEFAULTS right
		// after this.
		MDWSPlugin.getDefault().populateDefaultServices(true);
		dialog = UI.preferences("uk.ac.tordavel.neon.mdws.client.preferences.MDWSClientPreferencePage");
	}

	@After
	public void close() {
		UI.sync(() -> dialog.close());
	}

	private Control page() {
		return ((PreferencePage) dialog.getSelectedPage()).getControl();
	}

	private org.eclipse.swt.widgets.List list() {
		// The service list is taken as the first SWT List in a depth-first walk of the page's
		// controls.
		return UI.all(page(), org.eclipse.swt.widgets.List.class).get(0);
	}

	private String[] names() {
		return UI.sync(() -> list().getItems());
	}

	private void click(String button) {
		UI.sync(() -> UI.click(UI.button(page(), button)));
	}

	/** Clicks a button that opens a modal dialog and returns that dialog's shell. */
	private Shell clickToOpen(String button, String title) throws Exception {
		// The click must be asynchronous: the modal dialog holds the listener open, so a syncExec
		// would block the test thread until the dialog closed, which only the test can do.
		clicked = UI.async(() -> UI.click(UI.button(page(), button)));
		return UI.shell(title);
	}

	/** Clicks a button of the dialog that clickToOpen opened and waits until the page has acted. */
	private void answer(Shell shell, String button) throws InterruptedException {
		UI.sync(() -> UI.click(UI.button(shell, button)));
		// Waiting here lets the page finish handling the dialog's result before the test reads the
		// list.
		clicked.await();
	}

	private void ok() {
		UI.sync(() -> UI.click(UI.button(dialog.getShell(), "Apply and Close")));
	}

	private static List<ServiceDefinition> services() {
		return MDWSPlugin.getDefault().getAvailableServices();
	}

	@Test
	public void generalSettingsAreStoredAndRestored() throws Exception {
		UI.sync(() -> {
			// The page's first Text is the HTTP timeout field, as the assertion on getHttpTimeout
			// shows.
			UI.type(UI.all(page(), Text.class).get(0), "250");
			UI.click(UI.button(page(), "Use chunked transfer encoding"));
			UI.click(UI.button(page(), "Use gzip compression"));
		});
		ok();
		MDWSPlugin plugin = MDWSPlugin.getDefault();
		assertEquals(250, plugin.getHttpTimeout());
		assertTrue(plugin.getUseChunkedEncoding());
		assertFalse(plugin.getUseCompression());

		// A fresh dialog shows "250", so the value comes from what ok() stored.
		open();
		assertEquals("250", UI.sync(() -> UI.all(page(), Text.class).get(0).getText()));
		UI.sync(() -> UI.select(list(), 0));
		click("Restore Defaults");
		// Edit... is expected disabled although item 0 was selected just before Restore Defaults.
		assertFalse(UI.sync(() -> UI.button(page(), "Edit...").isEnabled()));
		ok();
		assertEquals(0, plugin.getHttpTimeout());
		assertFalse(plugin.getUseChunkedEncoding());
		assertTrue(plugin.getUseCompression());
	}

	@Test
	public void serviceListIsEditedAndKeptOverARestart() throws Exception {
		assertArrayEquals(DEFAULTS, names());
		Shell add = clickToOpen("Add...", "Add Service");
		UI.sync(() -> {
			UI.type(UI.field(add, "Name:", Text.class), "Alpha");
			UI.type(UI.field(add, "Location:", Text.class), "http://localhost:1/alpha");
		});
		answer(add, "OK");
		// "Alpha" sorts ahead of both defaults, so a new entry is expected at its alphabetical
		// place.
		assertArrayEquals(new String[] {"Alpha", "Ontology population", "Word count"}, names());
		assertTrue(UI.sync(() -> UI.button(page(), "Edit...").isEnabled()));

		// Index 2 is "Word count"; renamed to "Beta", it re-sorts to second place.
		UI.sync(() -> UI.select(list(), 2));
		Shell edit = clickToOpen("Edit...", "Edit Service");
		UI.sync(() -> UI.type(UI.field(edit, "Name:", Text.class), "Beta"));
		answer(edit, "OK");
		assertArrayEquals(new String[] {"Alpha", "Beta", "Ontology population"}, names());

		// Indices 0 and 2 now hold "Alpha" and "Ontology population", leaving only "Beta".
		UI.sync(() -> UI.select(list(), 0, 2));
		click("Remove");
		assertArrayEquals(new String[] {"Beta"}, names());
		ok();

		org.osgi.framework.Bundle bundle = FrameworkUtil.getBundle(MDWSPlugin.class);
		// Restarting the bundle makes services() reflect what ok() persisted.
		bundle.stop();
		bundle.start();
		assertEquals(1, services().size());
		assertEquals("Beta", services().get(0).name);
		// The edit changed only the name, so "Beta" keeps the location "Word count" had.
		assertEquals("http://localhost:8095/mdws", services().get(0).location);
	}

	@Test
	public void editDialogRefusesEmptyTakenNamesAndBadLocations() throws Exception {
		Shell add = clickToOpen("Add...", "Add Service");
		// The Add shell's data is its TitleAreaDialog, whose error message the checks read.
		TitleAreaDialog edit = UI.sync(() -> (TitleAreaDialog) add.getData());
		Button ok = UI.sync(() -> UI.button(add, "OK"));
		Text name = UI.sync(() -> UI.field(add, "Name:", Text.class));
		assertEquals("The service name must not be empty", UI.sync(() -> edit.getErrorMessage()));
		assertFalse(UI.sync(() -> ok.isEnabled()));
		UI.sync(() -> UI.type(name, "Word count"));
		assertEquals("A service with this name already exists", UI.sync(() -> edit.getErrorMessage()));
		assertFalse(UI.sync(() -> ok.isEnabled()));
		UI.sync(() -> {
			UI.type(name, "Gamma");
			// "localhost/gamma" has no scheme, so the location check fails even with a valid name.
			UI.type(UI.field(add, "Location:", Text.class), "localhost/gamma");
		});
		assertEquals("The service location must be a valid URL", UI.sync(() -> edit.getErrorMessage()));
		assertFalse(UI.sync(() -> ok.isEnabled()));
		// Cancel still goes through answer so the Add click's latch opens before the test ends.
		answer(add, "Cancel");
	}

	@Test
	public void exportThenImportInOrder() throws Exception {
		File file = new File(folder.getRoot(), "services.xml");
		UI.sync(() -> UI.select(list(), 0));
		// Only item 0 is selected, so the export should hold "Ontology population" alone.
		CountDownLatch export = UI.async(() -> UI.click(UI.button(page(), "Export...")));
		UI.chooseFile(file.getPath());
		export.await();
		String exported = Files.readString(file.toPath());
		assertTrue(exported.contains(DEFAULTS[0]) && !exported.contains(DEFAULTS[1]));

		click("Remove");
		// Remove acts on item 0, which is still selected after the export.
		assertArrayEquals(new String[] {DEFAULTS[1]}, names());
		CountDownLatch imported = UI.async(() -> UI.click(UI.button(page(), "Import...")));
		UI.chooseFile(file.getPath());
		imported.await();
		assertArrayEquals(DEFAULTS, names());
	}

	@Test
	public void importAsksBeforeOverwriting() throws Exception {
		File file = new File(folder.getRoot(), "changed.xml");
		DialogSettings settings = new DialogSettings("availableServices");
		// A one-service file that reuses the name "Word count" with another location, so importing
		// it collides with an existing entry.
		new ServiceDefinition(DEFAULTS[1], "http://localhost:2/changed", "", false, false)
				.saveInto(settings);
		settings.save(file.getPath());
		// "No" runs first and must keep the default location; "Yes" then replaces it. Index 1 is
		// "Word count" in sorted order.
		for (String answer : new String[] {"No", "Yes"}) {
			clicked = UI.async(() -> UI.click(UI.button(page(), "Import...")));
			UI.chooseFile(file.getPath());
			answer(UI.shell("Overwrite Services"), answer);
			ok();
			assertEquals(answer.equals("Yes") ? "http://localhost:2/changed" : "http://localhost:8095/mdws",
					services().get(1).location);
			// ok() closed the dialog, so a new one opens without open(), keeping the services
			// unchanged between rounds and leaving a dialog for close().
			dialog = UI.preferences("uk.ac.tordavel.neon.mdws.client.preferences.MDWSClientPreferencePage");
		}
	}

	@Test
	public void restoreDefaultServicesAfterConfirming() throws Exception {
		UI.sync(() -> UI.select(list(), 0, 1));
		click("Remove");
		assertEquals(0, names().length);
		assertFalse(UI.sync(() -> UI.button(page(), "Remove").isEnabled()));
		// Unlike Restore Defaults, this button asks for confirmation in its own dialog.
		Shell confirm = clickToOpen("Restore default services", "Restore Default Services");
		answer(confirm, "OK");
		assertArrayEquals(DEFAULTS, names());
	}
}
