/*
 * Checks the COAT plug-in's menu action and preference page against a local HTTP server whose
 * pages name their own request path, so each assertion can tell which stored address was opened.
 * The server and the plug-in's preference store are static and shared by all three tests. Each
 * test sets the URL preference it needs before it runs, and stop() shuts the server and puts the
 * preference back to its default.
 */
package uk.ac.tordavel.neon.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.ac.tordavel.neon.coat.COATPlugin;

public class COATTest {

	private static final String PAGE = "uk.ac.tordavel.neon.coat.preferences.COATPreferencePage";

	private static HttpServer server;

	private static IPreferenceStore store;

	/** Serves a page that names its own path. */
	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, and address() reads the chosen port back, so
		// the tests never depend on a fixed port being free.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// For a request to "/first" the body reads "COAT page /first", which is the text
			// runActionAndSee looks for in the browser.
			byte[] page = ("<html><body>COAT page " + exchange.getRequestURI().getPath()
					+ "</body></html>").getBytes(StandardCharsets.UTF_8);
			// The length must be sent before the body is written; close() then ends the exchange
			// so the browser gets the whole page.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		store = COATPlugin.getDefault().getPreferenceStore();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		// Resetting the preference keeps later test classes from starting with the address of this
		// server, which is stopped on the line above.
		store.setToDefault(COATPlugin.COAT_URL_PREFERENCE);
	}

	private static String address(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Runs the COAT menu entry and waits until the workbench browser shows the page at path. */
	private static void runActionAndSee(String path) throws Exception {
		UI.sync(() -> UI.menu("COAT", "COAT"));
		UI.waitFor(() -> {
			List<Browser> browsers = UI.all(UI.window().getShell(), Browser.class);
			// Exactly one Browser widget must be in the window and it must show the page for this
			// path; a second browser or an older page keeps the condition false.
			return browsers.size() == 1 && browsers.get(0).getText().contains("COAT page " + path);
		});
	}

	private static Text field(PreferenceDialog dialog) {
		// The first Text control on the selected preference page is taken to be the service
		// location field.
		return UI.all(((PreferencePage) dialog.getSelectedPage()).getControl(), Text.class).get(0);
	}

	@Test
	public void actionOpensTheStoredAddressInOneReusedBrowser() throws Exception {
		store.setValue(COATPlugin.COAT_URL_PREFERENCE, address("/first"));
		// Running the action twice and then counting editors with the browser editor id checks
		// that the second run reuses the open browser instead of adding one.
		runActionAndSee("/first");
		runActionAndSee("/first");
		int browserEditors = UI.sync(() -> {
			int count = 0;
			for (IEditorReference editor : UI.window().getActivePage().getEditorReferences()) {
				if (editor.getId().equals("org.eclipse.ui.browser.editor")) {
					++count;
				}
			}
			return count;
		});
		assertEquals(1, browserEditors);
	}

	@Test
	public void pageShowsStoresAndRestoresTheAddress() throws Exception {
		// Starting from the default makes the first assertion compare the field with
		// DEFAULT_COAT_URL.
		store.setToDefault(COATPlugin.COAT_URL_PREFERENCE);
		PreferenceDialog dialog = UI.preferences(PAGE);
		assertEquals(COATPlugin.DEFAULT_COAT_URL, UI.sync(() -> field(dialog).getText()));

		UI.sync(() -> {
			UI.type(field(dialog), address("/second"));
			UI.click(UI.button(dialog.getShell(), "Apply and Close"));
		});
		// Apply and Close must store the typed address, and the menu action must then open that
		// address.
		assertEquals(address("/second"), COATPlugin.getDefault().getCoatURL());
		runActionAndSee("/second");

		PreferenceDialog again = UI.preferences(PAGE);
		assertEquals(address("/second"), UI.sync(() -> field(again).getText()));
		// Restore Defaults only refills the field: the dialog is closed without applying, so the
		// stored address stays at "/second".
		UI.sync(() -> UI.click(UI.button(again.getShell(), "Restore Defaults")));
		assertEquals(COATPlugin.DEFAULT_COAT_URL, UI.sync(() -> field(again).getText()));
		assertEquals(address("/second"), COATPlugin.getDefault().getCoatURL());
		UI.sync(() -> again.close());
	}

	@Test
	public void badAddressIsRefusedAndNotStored() throws Exception {
		store.setValue(COATPlugin.COAT_URL_PREFERENCE, address("/kept"));
		PreferenceDialog dialog = UI.preferences(PAGE);
		UI.sync(() -> {
			// "coat/" is not a valid URL, so the page must show its error, keep the dialog open
			// (the shell is not disposed) and leave "/kept" stored.
			UI.type(field(dialog), "coat/");
			UI.click(UI.button(dialog.getShell(), "Apply and Close"));
		});
		assertEquals("Service location must be a valid URL",
				UI.sync(() -> ((PreferencePage) dialog.getSelectedPage()).getErrorMessage()));
		assertFalse(UI.sync(() -> dialog.getShell().isDisposed()));
		assertEquals(address("/kept"), COATPlugin.getDefault().getCoatURL());
		UI.sync(() -> dialog.close());
	}
}
