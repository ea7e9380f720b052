package uk.ac.tordavel.neon.tests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the tests once the workbench has started, writes "N passed, N failed" to the file that the
 * system property neon.tests.result names, then closes the workbench.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		Result result = junit.run(COATTest.class, MDWSPreferencesTest.class, CallServiceTest.class);
		String summary = (result.getRunCount() - result.getFailureCount()) + " passed, "
				+ result.getFailureCount() + " failed";
		try {
			Files.writeString(Path.of(System.getProperty("neon.tests.result")), summary + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		UI.async(() -> PlatformUI.getWorkbench().close());
	}
}
