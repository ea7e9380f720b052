package uk.ac.tordavel.neon.mdws.client.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

import uk.ac.tordavel.neon.mdws.client.MDWSPlugin;
import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;
import uk.ac.tordavel.neon.mdws.client.ServiceDefinition;

/**
 * Wizard page with the list of available services and the
 * description of the selected one.
 */
public class SelectServiceWizardPage extends WizardPage
{

	private List servicesList;
	private Text serviceDescriptionText;

	/**
	 * The available services, in the order of servicesList.
	 */
	private java.util.List<ServiceDefinition> services;

	/**
	 * Construct the page
	 * @param pageName
	 */
	public SelectServiceWizardPage(String pageName) {
		super(pageName);
		setTitle(MDWSPluginMessages.SelectServiceWizardPage_title);
		setDescription(MDWSPluginMessages.SelectServiceWizardPage_description);
	}

	@Override
	public void createControl(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout());

		Label servicesListLabel = new Label(mainComposite, SWT.NONE);
		servicesListLabel.setText(MDWSPluginMessages.SelectServiceWizardPage_ServicesList_label);

		servicesList = new List(mainComposite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		servicesList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		services = MDWSPlugin.getDefault().getAvailableServices();
		for(ServiceDefinition def : services) {
			servicesList.add(def.name);
		}
		servicesList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				serviceSelected();
			}
		});

		Label serviceDescriptionLabel = new Label(mainComposite, SWT.NONE);
		serviceDescriptionLabel.setText(MDWSPluginMessages.SelectServiceWizardPage_ServiceDescription_label);

		serviceDescriptionText = new Text(mainComposite,
				SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		GridData descriptionLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		descriptionLayoutData.heightHint = serviceDescriptionText.getLineHeight() * 4;
		serviceDescriptionText.setLayoutData(descriptionLayoutData);

		setControl(mainComposite);

		// Preselect the service remembered from the last call, if it is still available.
		servicesList.setSelection(servicesList.indexOf(
				((CallServiceWizard)getWizard()).selectedServiceName));
		serviceSelected();
	}

	/**
	 * Copy the selected service's details into the wizard, show its
	 * description, and set the page to be complete only when a service is
	 * selected.
	 */
	private void serviceSelected() {
		int index = servicesList.getSelectionIndex();
		if(index >= 0) {
			CallServiceWizard wizard = (CallServiceWizard)getWizard();
			ServiceDefinition def = services.get(index);
			wizard.selectedServiceName = def.name;
			wizard.selectedServiceLocation = def.location;
			wizard.serviceTakesInitialOntology = def.acceptsInitialOntology;
			wizard.serviceSupportsChangelog = def.supportsChangelog;
			serviceDescriptionText.setText(def.description == null ? "" : def.description);
			// The initial ontology page checks its file only for services that take one.
			SelectInitialOntologyWizardPage ontologyPage =
					(SelectInitialOntologyWizardPage)wizard.getPage("selectInitialOntology");
			if(ontologyPage.getControl() != null) {
				ontologyPage.checkValid();
			}
		}
		setPageComplete(index >= 0);
	}
}
