package uk.ac.tordavel.neon.tests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Drives the workbench's widgets from a test thread the way a user's clicks and typing do.
 */
final class UI {

	private UI() {}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** Runs on the UI thread and returns its result. */
	static <T> T sync(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new RuntimeException(error.get());
		}
		return result.get();
	}

	static void sync(Runnable runnable) {
		display().syncExec(runnable);
	}

	/**
	 * For a click that opens a modal dialog: the UI thread runs it while the test goes on. The
	 * latch opens once the click's code has finished, after the dialog has closed.
	 */
	static CountDownLatch async(Runnable runnable) {
		CountDownLatch done = new CountDownLatch(1);
		display().asyncExec(() -> {
			try {
				runnable.run();
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	/** Waits up to 60 seconds for the condition, checked on the UI thread. */
	static void waitFor(Callable<Boolean> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!Boolean.TRUE.equals(sync(condition))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the workbench");
			}
			Thread.sleep(100);
		}
	}

	/** Waits for an open shell with this title, other than the workbench window's. */
	static Shell shell(String title) throws InterruptedException {
		AtomicReference<Shell> found = new AtomicReference<>();
		waitFor(() -> {
			for (Shell shell : display().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					found.set(shell);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Every widget of the type under root, root included. */
	static <T extends Widget> List<T> all(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	/** The field that follows the label with this text, as a user finds it. */
	static <T extends Control> T field(Control root, String label, Class<T> type) {
		for (Label candidate : all(root, Label.class)) {
			if (label.equals(candidate.getText())) {
				List<Control> siblings = Arrays.asList(candidate.getParent().getChildren());
				return type.cast(siblings.get(siblings.indexOf(candidate) + 1));
			}
		}
		throw new AssertionError("no field " + label);
	}

	static Button button(Control root, String label) {
		for (Button button : all(root, Button.class)) {
			if (label.equals(button.getText().replace("&", ""))) {
				return button;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** A user's click: a check box toggles first; a disabled button cannot be clicked. */
	static void click(Button button) {
		if (!button.isEnabled()) {
			throw new AssertionError(button.getText() + " is disabled");
		}
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A user's typing: the text changes, then a key goes down and up. */
	static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyDown, new Event());
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/** Selects the list's items at these indices, as a user's clicks do. */
	static void select(org.eclipse.swt.widgets.List list, int... indices) {
		list.setSelection(indices);
		list.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Answers the native file dialog that a click opened: types the path into it, as a user does,
	 * and presses Enter.
	 */
	static void chooseFile(String path) throws InterruptedException {
		Thread.sleep(3000);
		Event move = new Event();
		move.type = SWT.MouseMove;
		move.x = 400;
		move.y = 300;
		display().post(move);
		// Ctrl+L shows the location field, Ctrl+A selects what it holds.
		for (char c : "la".toCharArray()) {
			key(SWT.KeyDown, SWT.CTRL, '\0');
			key(SWT.KeyDown, 0, c);
			key(SWT.KeyUp, 0, c);
			key(SWT.KeyUp, SWT.CTRL, '\0');
			Thread.sleep(500);
		}
		for (char c : path.toCharArray()) {
			key(SWT.KeyDown, 0, c);
			key(SWT.KeyUp, 0, c);
		}
		Thread.sleep(500);
		key(SWT.KeyDown, SWT.CR, '\0');
		key(SWT.KeyUp, SWT.CR, '\0');
	}

	private static void key(int type, int keyCode, char character) throws InterruptedException {
		Thread.sleep(20);
		Event event = new Event();
		event.type = type;
		event.keyCode = keyCode;
		event.character = character;
		display().post(event);
	}

	/** Chooses a menu entry of the workbench window, e.g. menu("COAT", "COAT"), on the UI thread. */
	static void menu(String... path) {
		Menu menu = window().getShell().getMenuBar();
		MenuItem item = null;
		for (String label : path) {
			menu.notifyListeners(SWT.Show, new Event());
			item = null;
			for (MenuItem candidate : menu.getItems()) {
				if (label.equals(candidate.getText().replace("&", "").split("\t")[0])) {
					item = candidate;
				}
			}
			if (item == null) {
				throw new AssertionError("no menu entry " + label);
			}
			menu = item.getMenu();
		}
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** Opens the workbench's preference dialog on a page, without blocking. */
	static PreferenceDialog preferences(String pageId) {
		return sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					window().getShell(), pageId, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}
}
