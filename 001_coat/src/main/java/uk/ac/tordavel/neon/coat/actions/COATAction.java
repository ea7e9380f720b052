/*
 * Opens the COAT URL from the plugin preferences in a workbench browser with the id "COAT" each
 * time the action runs; init must run first so that a browser failure can show its error dialog on
 * the window's shell.
 */
package uk.ac.tordavel.neon.coat.actions;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import uk.ac.tordavel.neon.coat.COATPlugin;

/**
 * Action to open the configured COAT instance in a browser
 * 
 */
public class COATAction implements IWorkbenchWindowActionDelegate {

  /**
   * Given by init; used only as the parent shell for the error dialog.
   */
  private IWorkbenchWindow window;

  @Override
  public void run(IAction action) {
    try {
      // The URL is read and parsed on every run, so preference changes take effect on the next
      // run.
      PlatformUI.getWorkbench().getBrowserSupport().createBrowser("COAT")
          .openURL(new URL(COATPlugin.getDefault().getCoatURL()));
    } catch(PartInitException e) {
      MessageDialog.openError(window.getShell(), "COAT", "Error opening COAT");
    } catch(MalformedURLException e) {
      e.printStackTrace();
    }
  }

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
