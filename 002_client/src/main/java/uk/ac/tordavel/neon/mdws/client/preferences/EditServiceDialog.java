/*
 * Shows a modal form for entering or changing one service's name, location, two feature flags and
 * description, and reports the result through its public fields. Callers set those fields before
 * create(), because createDialogArea copies them into the widgets and records the starting name.
 * From then on each widget change is written back to its field, and name or location edits re-run
 * validation. Validation decides whether OK is enabled and which error the title area shows. After
 * open() returns OK, the caller reads the same fields.
 */
package uk.ac.tordavel.neon.mdws.client.preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;

public class EditServiceDialog extends TitleAreaDialog implements Listener {

	/**
	 * Each widget below mirrors one public field and is kept in step with it by handleEvent.
	 */
	private Text serviceNameText;
	
	private Text serviceLocationText;
	
	private Button allowsInitialOntologyButton;
	
	private Button supportsChangelogButton;
	
	private Text serviceDescriptionText;
	
	/**
	 * The public fields act as both input (prefill, set before create()) and output (read after
	 * open()); they default to empty or false so a new-service dialog starts blank.
	 */
	public String name = "";
	
	/**
	 * The name at the time the widgets were built, so renaming a service back to its own name is
	 * not flagged as a duplicate.
	 */
	private String originalName;
	
	public String location = "";
	
	public boolean allowsInitialOntology = false;
	
	public boolean supportsChangelog = false;
	
	public String description = "";
	
	/**
	 * The names of the services already defined. They are searched with Arrays.binarySearch, so
	 * the array must be in ascending order for the duplicate check to be reliable.
	 */
	private String[] allServices;
	
	public EditServiceDialog(Shell shell, String[] allServices) {
		super(shell);
		
		// so that we can check whether or not the new service name equals some
		// other service.
		this.allServices = allServices;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite)super.createDialogArea(parent);
		
		Composite entryTable = new Composite(dlgArea, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		entryTable.setLayout(layout);
		entryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label serviceNameLabel = new Label(entryTable, SWT.RIGHT);
		serviceNameLabel.setText(MDWSPluginMessages.EditServiceDialog_ServiceName_label);
		serviceNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		serviceNameText = new Text(entryTable, SWT.BORDER|SWT.SINGLE);
		serviceNameText.setText(name);
		// Captured here rather than in the constructor because callers assign name after
		// construction but before create().
		originalName = name;
		serviceNameText.addListener(SWT.Modify, this);
		serviceNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label serviceLocationLabel = new Label(entryTable, SWT.RIGHT);
		serviceLocationLabel.setText(MDWSPluginMessages.EditServiceDialog_ServiceLocation_label);
		serviceLocationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		serviceLocationText = new Text(entryTable, SWT.BORDER|SWT.SINGLE);
		serviceLocationText.setText(location);
		serviceLocationText.addListener(SWT.Modify, this);
		serviceLocationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		allowsInitialOntologyButton = new Button(entryTable, SWT.CHECK);
		allowsInitialOntologyButton.setText(MDWSPluginMessages.EditServiceDialog_InitialOntology_label);
		allowsInitialOntologyButton.setSelection(allowsInitialOntology);
		allowsInitialOntologyButton.addListener(SWT.Selection, this);
		GridData initialOntologyLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		initialOntologyLayoutData.horizontalSpan = 2;
		allowsInitialOntologyButton.setLayoutData(initialOntologyLayoutData);
		
		supportsChangelogButton = new Button(entryTable, SWT.CHECK);
		supportsChangelogButton.setText(MDWSPluginMessages.EditServiceDialog_SupportsChangelog_label);
		supportsChangelogButton.setSelection(supportsChangelog);
		supportsChangelogButton.addListener(SWT.Selection, this);
		GridData supportsChangelogLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		supportsChangelogLayoutData.horizontalSpan = 2;
		supportsChangelogButton.setLayoutData(supportsChangelogLayoutData);
		
		Label serviceDescriptionLabel = new Label(entryTable, SWT.NONE);
		serviceDescriptionLabel.setText(MDWSPluginMessages.EditServiceDialog_ServiceDescription_label);
		GridData serviceDescriptionLabelData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		serviceDescriptionLabelData.horizontalSpan = 2;
		serviceDescriptionLabelData.verticalIndent = 5;
		serviceDescriptionLabel.setLayoutData(serviceDescriptionLabelData);
		
		serviceDescriptionText = new Text(entryTable, SWT.BORDER|SWT.MULTI|SWT.WRAP|SWT.V_SCROLL);
		serviceDescriptionText.setText(description);
		serviceDescriptionText.addListener(SWT.Modify, this);
		GridData serviceDescriptionTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		serviceDescriptionTextLayoutData.horizontalSpan = 2;
		// The size hints give the description box a starting size of about 80 characters by 6
		// lines; it can still grow with the dialog.
		serviceDescriptionTextLayoutData.widthHint = convertWidthInCharsToPixels(80);
		serviceDescriptionTextLayoutData.heightHint = convertHeightInCharsToPixels(6);
		serviceDescriptionText.setLayoutData(serviceDescriptionTextLayoutData);
		
		return dlgArea;
	}

	protected Control createContents(Composite parent) {
		// The OK button only exists once super.createContents has built the button bar, so the
		// first validation has to run after it.
		Control c = super.createContents(parent);
		
		updateButtonsAndMessage();
		
		return c;
	}
	
	@Override
	public void handleEvent(Event event) {
		if (event.widget == serviceNameText) {
			name = serviceNameText.getText();
			updateButtonsAndMessage();
		} else if (event.widget == serviceLocationText) {
			location = serviceLocationText.getText();
			updateButtonsAndMessage();
		} else if (event.widget == allowsInitialOntologyButton) {
			// Checkbox and description changes only update their fields, because validity depends
			// only on name and location.
			allowsInitialOntology = allowsInitialOntologyButton.getSelection();
		} else if (event.widget == supportsChangelogButton) {
			supportsChangelog = supportsChangelogButton.getSelection();
		} else if (event.widget == serviceDescriptionText) {
			description = serviceDescriptionText.getText();
		}
	}

	/**
	 * Checks are tried in order (empty name, then duplicate name, then location) and only the
	 * first failure is reported. Each failure sets its own message and disables OK.
	 */
	private void updateButtonsAndMessage() {
		boolean valid = true;
		
		if (name.length() == 0) {
			valid = false;
			setErrorMessage(MDWSPluginMessages.EditServiceDialog_ServiceName_notempty);
		} else if (!name.equals(originalName) && Arrays.binarySearch(allServices, name) >= 0) {
			valid = false;
			setErrorMessage(MDWSPluginMessages.EditServiceDialog_ServiceName_alreadyexists);
		} else {
			URL u = null;
			try {
				u = new URL(location);
			} catch(MalformedURLException e) {
			}
			if (u == null) {
				valid = false;
				setErrorMessage(MDWSPluginMessages.EditServiceDialog_ServiceLocation_invalid);
			}
		}
		
		if (valid) {
			// Clears any earlier error once every check passes.
			setErrorMessage(null);
		}
		
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}
}
