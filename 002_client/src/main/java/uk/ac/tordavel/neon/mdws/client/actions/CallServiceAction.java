/*
 * Opens the multi-document service wizard in a dialog whose parent is the workbench window's
 * shell. The workbench calls init before run, and run depends on that order because it reads the
 * stored window for both the shell and the wizard.
 */
package uk.ac.tordavel.neon.mdws.client.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import uk.ac.tordavel.neon.mdws.client.wizards.CallServiceWizard;

/**
 * Action to open the wizard that calls a multi-document web service.
 */
public class CallServiceAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	@Override
	public void run(IAction action) {
		new WizardDialog(window.getShell(), new CallServiceWizard(window)).open();
	}

	/**
	 * The selection is ignored, so the action opens the same wizard whatever is selected.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
