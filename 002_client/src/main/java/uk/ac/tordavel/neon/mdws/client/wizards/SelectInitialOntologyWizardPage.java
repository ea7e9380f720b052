/*
 * Shows a single text field, with a browse button, for the initial ontology file and mirrors its
 * text into the owning CallServiceWizard's initialOntology field. Both typing and browsing change
 * the text, and each change runs checkValid, which decides whether the page is complete.
 * Validation reads the wizard's serviceTakesInitialOntology flag, so the wizard must set it before
 * this page is checked.
 */
package uk.ac.tordavel.neon.mdws.client.wizards;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;

/**
 * Wizard page with a text field for the name of the 
 * file containing the initial ontology data.
 */
public class SelectInitialOntologyWizardPage extends WizardPage
{

	private Text initialOntologyText;
	private Button initialOntologyBrowseButton;
	
	/**
	 * Construct the page
	 * @param pageName
	 */
	public SelectInitialOntologyWizardPage(String pageName) {
		super(pageName);
		setTitle(MDWSPluginMessages.SelectInitialOntologyWizardPage_title);
		setDescription(MDWSPluginMessages.SelectInitialOntologyWizardPage_description);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL, SWT.TOP, true, false);
		mainComposite.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(3,false);
		mainComposite.setLayout(layout);
		
		Label initialOntologyLabel = new Label(mainComposite, SWT.NONE);
		initialOntologyLabel.setText(MDWSPluginMessages.SelectInitialOntologyWizardPage_InitialOntology_label);
		initialOntologyLabel.setAlignment(SWT.RIGHT);
		initialOntologyLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		initialOntologyText = new Text(mainComposite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		initialOntologyText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// The text is set before the modify listener is added, so showing the remembered value
		// does not write it back to the wizard.
		initialOntologyText.setText(((CallServiceWizard)getWizard()).initialOntology);
		initialOntologyText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// checkValid reads the widget rather than the wizard field, so it may run before
				// the wizard field is updated.
				checkValid();
				((CallServiceWizard)getWizard()).initialOntology = 
					initialOntologyText.getText();
			}
		});
		initialOntologyBrowseButton = new Button(mainComposite, SWT.PUSH | SWT.CENTER);
		initialOntologyBrowseButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		initialOntologyBrowseButton.setText(MDWSPluginMessages.CallServiceWizard_BrowseButton_label);
		initialOntologyBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				String newFile = fd.open();
				if(newFile != null) {
					// Setting the text fires the modify listener, so a browsed file is validated
					// and stored in the wizard just like a typed one.
					initialOntologyText.setText(newFile);
				}
			}
		});
				
		setControl(mainComposite);
		// Validates once at creation, so a remembered path that no longer exists shows the error
		// and blocks Finish straight away.
		checkValid();
	}
	
	/**
	 * Set the page to be complete (and enable "Finish") if the initial ontology
	 * name is blank or names an existing file.
	 */
	void checkValid() {
		boolean isValid = true;
		
		// If the service takes no initial ontology, the page is always complete, whatever the
		// field holds.
		if(((CallServiceWizard)getWizard()).serviceTakesInitialOntology) {
			String initialOntology = initialOntologyText.getText();
			boolean ontologyFileValid = true;
			
			if(initialOntology != null && !"".equals(initialOntology)) {
				File f = new File(initialOntology);
				// isFile is false for a missing path and for a directory, so naming a directory
				// also fails.
				if(!f.isFile()) {
					ontologyFileValid = false;
				}
			}
			if(!ontologyFileValid) {
				isValid = false;
				setErrorMessage(MDWSPluginMessages.SelectInitialOntologyWizardPage_InitialOntology_blank_or_mustexist);
			}
		}
		
		// Clears any error message left from an earlier invalid entry.
		if(isValid) {
			setErrorMessage(null);
		}
		setPageComplete(isValid);
	}
}
