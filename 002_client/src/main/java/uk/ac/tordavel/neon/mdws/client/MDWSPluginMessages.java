/*
 * Holds the plug-in's localised user-interface strings as public static fields that the Eclipse
 * NLS class fills in once, when the class is first initialised. The static initialiser passes
 * BUNDLE_NAME and this class to NLS.initializeMessages, which reads the matching properties bundle
 * and sets each field to the value whose key equals the field's name. Callers such as MDWSPlugin
 * read the fields directly, for example when logging a warning status. Nothing is looked up at
 * call time, so the values stay fixed for the life of the class.
 */
package uk.ac.tordavel.neon.mdws.client;

import org.eclipse.osgi.util.NLS;

public class MDWSPluginMessages extends NLS {

	/**
	 * Base name of the properties bundle that NLS loads. The dots map to a path, so the file is
	 * messages.properties in this package, and NLS picks a locale variant such as
	 * messages_de.properties when one is present.
	 */
	private static final String BUNDLE_NAME = "uk.ac.tordavel.neon.mdws.client.messages"; //$NON-NLS-1$

	/**
	 * Each field name is also its lookup key, so renaming a field without renaming the key in the
	 * properties file leaves the field holding NLS's missing-message text instead of the intended
	 * string.
	 */
	public static String Preferences_Services_title;	
	public static String Preferences_GeneralSettings_title;
	
	public static String Preferences_AddService_text;
	public static String Preferences_HTTPTimeout_label;	
	
	public static String Preferences_AddService_tooltip;
	public static String Preferences_AddService_dialog_titlearea;
	public static String Preferences_AddService_dialog_windowtitle;
	
	public static String Preferences_RemoveServices_text;
	public static String Preferences_RemoveServices_tooltip;
	
	public static String Preferences_EditService_text;
	public static String Preferences_EditService_tooltip;
	public static String Preferences_EditService_dialog_titlearea;
	public static String Preferences_EditService_dialog_windowtitle;	
	
	public static String Preferences_RestoreDefaults_text;
	public static String Preferences_RestoreDefaults_tooltip;
	public static String Preferences_RestoreDefaults_confirm_title;
	public static String Preferences_RestoreDefaults_confirm_message;
	
	public static String Preferences_ImportServices_text;
	public static String Preferences_ImportServices_tooltip;
	public static String Preferences_Import_overwrite_title;
	public static String Preferences_Import_overwrite_message;
	
	public static String Preferences_Import_error_title;
	public static String Preferences_Import_error_message;	

	public static String Preferences_ExportServices_text;
	public static String Preferences_ExportServices_tooltip;

	public static String Preferences_Export_error_title;
	public static String Preferences_Export_error_message;
	
	public static String Preferences_UseChunked_label;
	public static String Preferences_UseGZIP_label;	
	
	public static String SelectServiceWizardPage_title;
	public static String SelectServiceWizardPage_description;
	public static String SelectServiceWizardPage_ServicesList_label;
	public static String SelectServiceWizardPage_ServiceDescription_label;
	
	public static String EditServiceDialog_ServiceName_label;
	public static String EditServiceDialog_ServiceName_alreadyexists;
	public static String EditServiceDialog_ServiceName_notempty;
	
	public static String EditServiceDialog_ServiceLocation_invalid;
	public static String EditServiceDialog_ServiceLocation_label;	
	
	public static String EditServiceDialog_SupportsChangelog_label;
	public static String EditServiceDialog_InitialOntology_label;
	
	public static String EditServiceDialog_ServiceDescription_label;	

	public static String SelectInitialOntologyWizardPage_title;
	public static String SelectInitialOntologyWizardPage_description;
	public static String SelectInitialOntologyWizardPage_InitialOntology_label;
	public static String SelectInitialOntologyWizardPage_InitialOntology_blank_or_mustexist;
	
	public static String SelectInputAndOutputWizardPage_title;
	public static String SelectInputAndOutputWizardPage_description;
	public static String SelectInputAndOutputWizardPage_InputDir_label;
	public static String SelectInputAndOutputWizardPage_InputDirectory_mustexist;
	public static String SelectInputAndOutputWizardPage_FetchChangelog_label;
	public static String SelectInputAndOutputWizardPage_FilePatterns_label;
	public static String SelectInputAndOutputWizardPage_FilePatterns_tooltip;
	public static String SelectInputAndOutputWizardPage_Encoding_label;
	public static String SelectInputAndOutputWizardPage_Encoding_tooltip;
	public static String SelectInputAndOutputWizardPage_Encoding_notsupported;
	public static String SelectInputAndOutputWizardPage_OutputFile_label;
	public static String SelectInputAndOutputWizardPage_OutputFile_notdirectory; 
	public static String SelectInputAndOutputWizardPage_OutputFile_overwritewarning; 
	public static String SelectInputAndOutputWizardPage_OutputFile_parentmustexist; 
	public static String SelectInputAndOutputWizardPage_OutputFile_required;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_label;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_required;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_overwritewarning;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_notdirectory;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_parentmustexist;
	public static String SelectInputAndOutputWizardPage_ChangelogFile_tooltip;
	
	/**
	 * These fields must stay public, static and non-final, because NLS assigns them by reflection
	 * during class initialisation and does not set final fields.
	 */
	public static String CallJob_name;
	public static String CallJob_finished_message;
	public static String CallJob_finished_title;
	public static String CallJob_unexpectedEOF_error;
	public static String CallJob_fileTooLarge_error;
	public static String CallJob_MultiDocumentServiceFault_error;
	public static String CallJob_IOException_error;
	public static String CallJob_noFiles_error;
	public static String CallJob_fetchChangelog_task;	
	public static String CallJob_processing_task;
	public static String CallJob_abort_task;
	public static String CallJob_complete_action;
	public static String CallJob_addDocument_task;
	public static String CallJob_addOntologyData_task;
	public static String CallJob_processDocuments_task;

	/**
	 * MDWSPlugin.populateDefaultServices uses this as the message of the warning status it logs
	 * when the bundled default services file cannot be read. The services section has already been
	 * created by then, so later calls with overwrite false return early and do not retry the load.
	 */
	public static String ErrorMessage_loading_default_services;
	public static String CallServiceWizard_BrowseButton_label;
	public static String CallServiceWizard_windowtitle;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, MDWSPluginMessages.class);
	}

	/**
	 * The class only holds static fields filled by the static initialiser above, so the private
	 * constructor keeps any instance from being made.
	 */
	private MDWSPluginMessages() {}
}
