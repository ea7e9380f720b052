/*
 * Preference page that edits the plugin's HTTP settings through field editors and manages the list
 * of service definitions. The page keeps availableServices and the on-screen servicesList
 * index-aligned: entry i in one is entry i in the other. Both stay in the order used by
 * Collections.binarySearch, so insertion points and lookups found in the model also apply to the
 * widget. Add, edit, remove, import, export and restore all work on that pair. The field editors
 * write to the preference store, and the service list is handed back to the plugin, only in
 * performOk.
 */
package uk.ac.tordavel.neon.mdws.client.preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import uk.ac.tordavel.neon.mdws.client.MDWSPlugin;
import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;
import uk.ac.tordavel.neon.mdws.client.ServiceDefinition;

/**
 * init must run before createContents, since the field editors are bound to the preference store
 * it sets.
 */
public class MDWSClientPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, Listener {
	
	private IntegerFieldEditor httpTimeoutEditor;
	private BooleanFieldEditor useChunkedEditor;
	private BooleanFieldEditor useCompressionEditor;
	private List servicesList;
	private Button addServiceButton;
	private Button removeServiceButton;
	private Button editServiceButton;
	private Button importServicesButton;
	private Button exportServicesButton;
	private Button restoreDefaultsButton;
	/**
	 * The working list behind servicesList. It is ordered for binarySearch, and its indices match
	 * the widget's items one for one.
	 */
	private java.util.List<ServiceDefinition> availableServices;
	
	@Override
	protected Control createContents(Composite parent) {
		Composite entryTable = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		entryTable.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		entryTable.setLayout(layout);
		
		createGeneralSettingsGroup(entryTable);
		
		createServicesGroup(entryTable);
		
		// Builds the list from the plugin before button states are computed, since they depend on
		// the list's selection.
		loadServices();
		
		updateButtons();
		
		return entryTable;
	}

	private void createGeneralSettingsGroup(Composite parent) {
		Group group = new Group(parent, SWT.LEFT);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setText(MDWSPluginMessages.Preferences_GeneralSettings_title);
		
		Composite timeoutEditorComposite = new Composite(group, SWT.LEFT);
		timeoutEditorComposite.setLayout(new GridLayout(2, false));
		timeoutEditorComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Each editor is told its page and store and then loaded, so it shows the stored value
		// before the user changes anything.
		httpTimeoutEditor = new IntegerFieldEditor(MDWSPlugin.HTTP_TIMEOUT_PREFERENCE, MDWSPluginMessages.Preferences_HTTPTimeout_label, timeoutEditorComposite);
		httpTimeoutEditor.setPage(this);
		httpTimeoutEditor.setPreferenceStore(getPreferenceStore());
		httpTimeoutEditor.load();
		
		useChunkedEditor = new BooleanFieldEditor(MDWSPlugin.USE_CHUNKED_ENCODING_PREFERENCE, MDWSPluginMessages.Preferences_UseChunked_label, group);
		useChunkedEditor.setPage(this);
		useChunkedEditor.setPreferenceStore(getPreferenceStore());
		useChunkedEditor.load();
		
		useCompressionEditor = new BooleanFieldEditor(MDWSPlugin.USE_COMPRESSION_PREFERENCE, MDWSPluginMessages.Preferences_UseGZIP_label, group);
		useCompressionEditor.setPage(this);
		useCompressionEditor.setPreferenceStore(getPreferenceStore());
		useCompressionEditor.load();
		
		((GridLayout)group.getLayout()).marginWidth = 5;
		((GridLayout)group.getLayout()).marginHeight = 5;
	}

	private void createServicesGroup(Composite parent) {
		Group group = new Group(parent, SWT.LEFT);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText(MDWSPluginMessages.Preferences_Services_title);

		// SWT.MULTI allows several selections, which remove and export act on; edit needs exactly
		// one.
		servicesList = new List(group, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER);
		servicesList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		servicesList.addListener(SWT.Selection, this);
		
		Composite buttonComposite = new Composite(group, SWT.LEFT);
		buttonComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.marginHeight = 0;
		buttonLayout.marginWidth = 0;
		buttonLayout.verticalSpacing = 2;
		buttonComposite.setLayout(buttonLayout);
		
		addServiceButton = new Button(buttonComposite, SWT.PUSH);
		addServiceButton.addListener(SWT.Selection, this);
		addServiceButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addServiceButton.setText(MDWSPluginMessages.Preferences_AddService_text);
		addServiceButton.setToolTipText(MDWSPluginMessages.Preferences_AddService_tooltip);
		
		removeServiceButton = new Button(buttonComposite, SWT.PUSH);
		removeServiceButton.addListener(SWT.Selection, this);
		removeServiceButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeServiceButton.setText(MDWSPluginMessages.Preferences_RemoveServices_text);
		removeServiceButton.setToolTipText(MDWSPluginMessages.Preferences_RemoveServices_tooltip);
		
		editServiceButton = new Button(buttonComposite, SWT.PUSH);
		editServiceButton.addListener(SWT.Selection, this);
		editServiceButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		editServiceButton.setText(MDWSPluginMessages.Preferences_EditService_text);
		editServiceButton.setToolTipText(MDWSPluginMessages.Preferences_EditService_tooltip);
		importServicesButton = new Button(buttonComposite, SWT.PUSH);
		importServicesButton.addListener(SWT.Selection, this);
		GridData importButtonData = new GridData(SWT.FILL, SWT.TOP, false, false);
		importButtonData.verticalIndent = 10;
		importServicesButton.setLayoutData(importButtonData);
		importServicesButton.setText(MDWSPluginMessages.Preferences_ImportServices_text);
		importServicesButton.setToolTipText(MDWSPluginMessages.Preferences_ImportServices_tooltip);
		exportServicesButton = new Button(buttonComposite, SWT.PUSH);
		exportServicesButton.addListener(SWT.Selection, this);
		exportServicesButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		exportServicesButton.setText(MDWSPluginMessages.Preferences_ExportServices_text);
		exportServicesButton.setToolTipText(MDWSPluginMessages.Preferences_ExportServices_tooltip);
		restoreDefaultsButton = new Button(buttonComposite, SWT.PUSH);
		restoreDefaultsButton.addListener(SWT.Selection, this);
		GridData restoreDefaultsButtonData = new GridData(SWT.FILL, SWT.TOP, false, false);
		restoreDefaultsButtonData.verticalIndent = 10;
		restoreDefaultsButton.setLayoutData(restoreDefaultsButtonData);
		restoreDefaultsButton.setText(MDWSPluginMessages.Preferences_RestoreDefaults_text);
		restoreDefaultsButton.setToolTipText(MDWSPluginMessages.Preferences_RestoreDefaults_tooltip);
	}

	/**
	 * Replaces both the model and the widget contents from the plugin, which clears the selection,
	 * then refreshes the buttons to match.
	 */
	public void loadServices() {
		availableServices = MDWSPlugin.getDefault().getAvailableServices();
		servicesList.removeAll();
		for (ServiceDefinition def : availableServices) {
			servicesList.add(def.name);
		}
		updateButtons();
	}
	
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(MDWSPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	protected void performDefaults() {
		// Only the editors' displayed values are reset here; they reach the store only when
		// performOk calls store().
		httpTimeoutEditor.loadDefault();
		useChunkedEditor.loadDefault();
		useCompressionEditor.loadDefault();
		loadServices();
	}
	
	@Override
	public boolean performOk() {
		httpTimeoutEditor.store();
		useChunkedEditor.store();
		useCompressionEditor.store();
		// Hands the edited service list back to the plugin together with the stored HTTP settings.
		MDWSPlugin.getDefault().setAvailableServices(availableServices);
		return super.performOk();
	}

	@Override
	public void handleEvent(Event event) {
		if (event.widget == servicesList) {
			updateButtons();
		} else if (event.widget == addServiceButton) {
			addService();
		} else if (event.widget == removeServiceButton) {
			removeSelectedServices();
		} else if (event.widget == editServiceButton) {
			editSelectedService();
		} else if (event.widget == importServicesButton) {
			importServices();
		} else if (event.widget == exportServicesButton) {
			exportSelectedServices();
		} else if (event.widget == restoreDefaultsButton) {
			restoreDefaultServices();
		}
	}
	
	private void updateButtons() {
		// Add, import and restore never depend on the selection, so they stay enabled.
		int numSelected = servicesList.getSelectionCount();
		removeServiceButton.setEnabled(numSelected > 0);
		editServiceButton.setEnabled(numSelected == 1);
		exportServicesButton.setEnabled(numSelected > 0);
	}
	
	private void addService() {
		// The current list items are passed so the dialog can reject a duplicate name; they are in
		// ascending order because every insertion goes through a binarySearch insertion point.
		final EditServiceDialog dialog = new EditServiceDialog(getShell(), servicesList.getItems());
		dialog.create();
		dialog.setTitle(MDWSPluginMessages.Preferences_AddService_dialog_titlearea);
		dialog.getShell().setText(MDWSPluginMessages.Preferences_AddService_dialog_windowtitle);
		
		if (dialog.open() == IDialogConstants.OK_ID) {
			ServiceDefinition newDef = new ServiceDefinition(
					dialog.name,
					dialog.location,
					dialog.description,
					dialog.allowsInitialOntology,
					dialog.supportsChangelog
					);
			addServiceToList(newDef);
		}
	}

	private void removeSelectedServices() {
		int[] selected = servicesList.getSelectionIndices();
		// Removal runs from the highest index down so earlier removals don't shift later ones. For
		// selected {1,3}, removing 3 and then 1 hits the right entries; removing 1 first would
		// move the old entry 3 to index 2.
		Arrays.sort(selected);
		for (int i=selected.length-1; i>=0; --i) {
			availableServices.remove(selected[i]);
		}
		
		// The widget removes the same indices in one call, so it stays aligned with the model.
		servicesList.remove(selected);
		updateButtons();
	}

	private void editSelectedService() {
		final EditServiceDialog dialog = new EditServiceDialog(getShell(), servicesList.getItems());
		
		// The button is enabled only when exactly one item is selected, so this index refers to
		// that item.
		int selectedService = servicesList.getSelectionIndex();
		ServiceDefinition def = availableServices.get(selectedService);
		
		// Prefill has to happen before create(), which copies these fields into the widgets.
		dialog.name = def.name;
		dialog.location = def.location;
		dialog.allowsInitialOntology = def.acceptsInitialOntology;
		dialog.supportsChangelog = def.supportsChangelog;
		dialog.description = def.description;
		
		dialog.create();
		dialog.setTitle(MDWSPluginMessages.Preferences_EditService_dialog_titlearea);
		dialog.getShell().setText(MDWSPluginMessages.Preferences_EditService_dialog_windowtitle);
		
		if (dialog.open() == IDialogConstants.OK_ID) {
			// update our model
			def.location = dialog.location;
			def.acceptsInitialOntology = dialog.allowsInitialOntology;
			def.supportsChangelog = dialog.supportsChangelog;
			def.description = dialog.description;
			
			if (!dialog.name.equals(def.name)) {
				// the name has changed: we need to update the list
				// of available services
				int oldLocation = Collections.binarySearch(availableServices, def);
				availableServices.remove(oldLocation);
				servicesList.remove(oldLocation);
				def.name = dialog.name;
				addServiceToList(def);
			}
		}
	}
	
	private void importServices() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setFilterExtensions(new String[]{"*.xml"});
		String fileName = fd.open();
		if (fileName != null) {
			// The settings are built under the same section name that exportSelectedServices
			// writes, so an exported file loads back here.
			DialogSettings settings = new DialogSettings(MDWSPlugin.SETTINGS_SECTION_SERVICES);
			try {
				settings.load(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(
						getShell(),
						MDWSPluginMessages.Preferences_Import_error_title,
						MDWSPluginMessages.Preferences_Import_error_message);
			}
			
			// The first pass only builds the definitions and notes whether any already exist, so
			// the user is asked a single overwrite question for the whole file.
			java.util.List<ServiceDefinition> newServices =
				new ArrayList<ServiceDefinition>();
			boolean existing = false;
			for (IDialogSettings section : settings.getSections()) {
				ServiceDefinition def = new ServiceDefinition(section);
				newServices.add(def);
				int indexOfService = Collections.binarySearch(availableServices, def);
				if (indexOfService >= 0) {
					existing = true;
				}
			}
			
			boolean replace = false;
			if (existing) {
				replace = MessageDialog.openQuestion(getShell(), MDWSPluginMessages.Preferences_Import_overwrite_title, MDWSPluginMessages.Preferences_Import_overwrite_message);
			}

			for (ServiceDefinition def : newServices) {
				int indexOfService = Collections.binarySearch(availableServices, def);
				if (indexOfService >= 0) {
					// already present: overwrite only if the user agreed
					if (replace) {
						// Replacing in place leaves the widget item unchanged, because an equal
						// definition occupies the same sorted slot.
						availableServices.set(indexOfService, def);
					}
					continue;
				}
				// A negative search result r encodes the insertion point -r-1. For example r = -3
				// puts the entry at index 2 in both the model and the widget, which keeps the two
				// aligned and sorted.
				availableServices.add(-indexOfService-1, def);
				servicesList.add(def.name, -indexOfService-1);
			}
		}
	}

	private void exportSelectedServices() {
		// The selection is read before the file dialog opens. Its indices are used directly on
		// availableServices, which relies on the two lists being aligned.
		int[] selected = servicesList.getSelectionIndices();
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setFilterExtensions(new String[]{"*.xml"});
		String fileName = fd.open();
		if (fileName != null) {
			DialogSettings ds = new DialogSettings(MDWSPlugin.SETTINGS_SECTION_SERVICES);
			for (int serviceIndex : selected) {
				// Each selected definition writes itself into the settings object, and the whole
				// set is saved in one file.
				availableServices.get(serviceIndex).saveInto(ds);
			}
			try {
				ds.save(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(
						getShell(),
						MDWSPluginMessages.Preferences_Export_error_title,
						MDWSPluginMessages.Preferences_Export_error_message);
			}
		}
	}
	
	private void restoreDefaultServices() {
		if (MessageDialog.openConfirm(getShell(), MDWSPluginMessages.Preferences_RestoreDefaults_confirm_title, MDWSPluginMessages.Preferences_RestoreDefaults_confirm_message)) {
			// Once the plugin has repopulated its services, loadServices rebuilds the model and
			// the widget from it.
			MDWSPlugin.getDefault().populateDefaultServices(true);
			loadServices();
		}
	}
	
	// actually adds to the list of available services and updates the view
	// whilst maintaining alphabetical ordering
	private void addServiceToList(ServiceDefinition newDef) {
		// Assumes newDef is not already present, so the search result is negative and -location-1
		// is its insertion point. For a result of -2 the entry goes to index 1 in both lists and
		// is then selected.
		int location = Collections.binarySearch(availableServices, newDef);
		availableServices.add(-location-1, newDef);
		servicesList.add(newDef.name, -location-1);
		servicesList.setSelection(-location-1);
		updateButtons();
	}
}
