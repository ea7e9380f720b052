package uk.ac.tordavel.neon.mdws.client.wizards;

import gate.neon.webservices.MultiDocumentService;
import gate.neon.webservices.MultiDocumentServiceFault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.DirectoryScanner;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.ide.IDEEncoding;
import org.eclipse.ui.progress.IProgressConstants;

import uk.ac.tordavel.neon.mdws.client.MDWSPlugin;
import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;

/**
 * Wizard that manages calling the MDWS service.
 */
public class CallServiceWizard extends Wizard {

	// These keys are used to store settings in the JFace dialog settings
	// associated with the MDWSPlugin, so that dialogs can remember values
	// the next time they are launched.
	
	/**
	 * Id for the dialog settings section where we remember the details of our
	 * wizard. This is just the fully qualified class name of this wizard.
	 */
	private static final String DIALOG_SETTINGS_SECTION = CallServiceWizard.class.getName();
	
	/**
	 * Key under which we store the last selected service name in the dialog
	 * settings.
	 */
	private static final String SERVICE_NAME_KEY = "service";
	
	/**
	 * Key under which we store the last specified input directory in the
	 * dialog settings.
	 */
	private static final String INPUT_DIRECTORY_KEY = "input";
	
	/**
	 * Key under which we store the last specified input encoding in the 
	 * dialog settings.
	 */
	private static final String INPUT_ENCODING_KEY = "inputEncoding";
	
	/**
	 * By default we send all files in the input directory (including any
	 * files in sub-directories). Setting this value in the dialog settings
	 * allows you to override this with a comma-separated list of patterns
	 * to match.
	 */
	private static final String FILE_PATTERNS_KEY = "filePatterns";
	
	/**
	 * Key under which the last specified output file is stored in the dialog
	 * settings.
	 */
	private static final String OUTPUT_FILE_KEY = "output";
	
	/**
	 * Key under which the fetchChangelog flag is stored in the dialog settings.
	 */
	private static final String FETCH_CHANGELOG_KEY = "fetchChangelog";
	
	/**
	 * Key under which the name of the file into which we store the changelog
	 * is stored in the dialog settings.
	 */
	private static final String CHANGELOG_FILE_KEY = "changelogFile";
	
	/**
	 * Key under which the name of the initial ontology file is stored in the
	 * dialog settings.
	 */
	private static final String INITIAL_ONTOLOGY_KEY = "ontology";
	
	/**
	 * The Eclipse IWorkbenchWindow that created this wizard.
	 */
	private IWorkbenchWindow window;
	
	/**
	 * Name of the MDWS service to call.
	 */
	public String selectedServiceName;
	
	/**
	 * URL of the service to call (based on its name and the current prefs)
	 */
	public String selectedServiceLocation = "";
	
	
	/**
	 * Does the selected service support initial ontology data?
	 * This is updated by the page where the user requests the services.
	 */
	public boolean serviceTakesInitialOntology = false;

	/**
	 * Does the selected service support change-logging?
	 * This is updated by the page where the user requests the services.
	 */
	public boolean serviceSupportsChangelog = false;
	
	/**
	 * The directory of input files that we will send to the service.
	 */
	public String inputDirectory;
	
	/**
	 * The encoding to use for the input files.
	 */
	public String inputEncoding;
	
	/**
	 * A comma-separated list of patterns to match files we want to send
	 * in the input directory. If this is blank, we just send all files.
	 */
	public String filePatterns;
	
	/**
	 * The name of the file into which we will save the output. Executing
	 * the wizard will attempt to overwrite the file if it already exists.
	 */
	public String outputFile;
	
	/**
	 * Should we ask the service to send a changelog?
	 */
	public boolean fetchChangelog;
	
	/**
	 * The name of the file into which we save the changelog.
	 */
	public String changelogFile;
	
	/**
	 * The name of the initial ontology file to send to the service.
	 */
	public String initialOntology;
	
	/**
	 * Create a wizard on the given window.
	 * @param window
	 */
	public CallServiceWizard(IWorkbenchWindow window) {
		// Remember who created us.
		this.window = window;
		
		// We must set the window title so that it appears in 
		// the window's title bar!
		setWindowTitle(MDWSPluginMessages.CallServiceWizard_windowtitle);	
		
		// Load in the default/previous values for a bunch of our
		// properties from the dialog settings.
		loadSettings();
	}

	/**
	 * Use JFace Dialog Settings to load in remembered values for our wizard
	 * properties.
	 */
	private void loadSettings() {
		IDialogSettings mySettings = MDWSPlugin.getDefault().getDialogSettings();
		// The section is absent on first use, so every field stays null here and falls through to
		// the defaults below.
		IDialogSettings settings = mySettings.getSection(DIALOG_SETTINGS_SECTION);
		if(settings != null) {
			selectedServiceName = settings.get(SERVICE_NAME_KEY);
			inputDirectory = settings.get(INPUT_DIRECTORY_KEY);
			inputEncoding = settings.get(INPUT_ENCODING_KEY);
			filePatterns = settings.get(FILE_PATTERNS_KEY);
			outputFile = settings.get(OUTPUT_FILE_KEY);
			initialOntology = settings.get(INITIAL_ONTOLOGY_KEY);
			// A missing key reads as false, so the changelog is off unless a previous run stored
			// true.
			fetchChangelog = settings.getBoolean(FETCH_CHANGELOG_KEY);
			changelogFile = settings.get(CHANGELOG_FILE_KEY);
		}
		
		// Set any unset values to the default (null values will cause NPE warnings
		// in the UI elements).
		if(selectedServiceName == null) {
			selectedServiceName = "";
		}
		
		if(inputDirectory == null) {
			inputDirectory = "";
		}
		
		if(inputEncoding == null) {
			// Unlike the other fields, the encoding defaults to a concrete value because every
			// document is sent with it.
			inputEncoding = "UTF-8";
		}
		
		if(filePatterns == null) {
			filePatterns = "";
		}
		
		if(outputFile == null) {
			outputFile = "";
		}
		
		if(initialOntology == null) {
			initialOntology = "";
		}
		
		if(changelogFile == null) {
			changelogFile = "";
		}
		
	}
	
	/**
	 * Save our main settings back into the plugin configuration.
	 */
	private void saveSettings() {
		IDialogSettings mySettings = MDWSPlugin.getDefault().getDialogSettings();
		IDialogSettings settings = mySettings.getSection(DIALOG_SETTINGS_SECTION);
		// Created lazily on the first finish, matching the null case handled in loadSettings.
		if(settings == null) {
			settings = mySettings.addNewSection(DIALOG_SETTINGS_SECTION);
		}
		settings.put(SERVICE_NAME_KEY, selectedServiceName);
		settings.put(INPUT_DIRECTORY_KEY, inputDirectory);
		settings.put(INPUT_ENCODING_KEY, inputEncoding);
		settings.put(FILE_PATTERNS_KEY, filePatterns);
		settings.put(OUTPUT_FILE_KEY, outputFile);
		settings.put(FETCH_CHANGELOG_KEY, fetchChangelog);
		settings.put(CHANGELOG_FILE_KEY, changelogFile);
		settings.put(INITIAL_ONTOLOGY_KEY, initialOntology);
		
		// Each time a new input encoding is added, we record this fact
		// so that the user can use the selection of encodings thereafter.
		IDEEncoding.addIDEEncoding(inputEncoding);
		
	}

	/**
	 * Add the pages to this wizard.
	 */
	@Override
	public void addPages() {
		addPage(new SelectServiceWizardPage("selectService"));
		addPage(new SelectInputAndOutputWizardPage("selectInputOutput"));
		addPage(new SelectInitialOntologyWizardPage("selectInitialOntology"));
	}

	/**
	 * If the currently selected service does not take an initial ontology,
	 * do not add the ontology wizard page to the active pages.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Returning null makes the input/output page the last one, so the ontology page is never
		// reached for services that cannot use it.
		if(!serviceTakesInitialOntology
				&& page instanceof SelectInputAndOutputWizardPage)
			return null;
		else
			return super.getNextPage(page);
		
	}
	
	
	
	/**
	 * When the wizard is finished, set off a background Job to
	 * call the service.
	 */
	@Override
	public boolean performFinish() {
		System.out.println("Wizard finished");
		System.out.println("Service: " + selectedServiceName);
		System.out.println("Service location: " + selectedServiceLocation);
		System.out.println("Input directory: " + inputDirectory);
		System.out.println("Output file: " + outputFile);
		if(serviceSupportsChangelog && fetchChangelog) {
			System.out.println("Save changelog to: " + changelogFile);
		} else {
			System.out.println("Not fetching changelog");
		}
		if(serviceTakesInitialOntology) {
			System.out.println("Initial ontology: " + initialOntology);
		} else {
			System.out.println("Service does not take initial ontology");
		}
		
		// Settings are saved before fetchChangelog is forced off, so the user's stored choice
		// survives picking a service without changelog support.
		saveSettings();
				
		if(!serviceSupportsChangelog) {
			fetchChangelog = false;
		}
		
		// Create a background Job to do the actual calling of the MDWS,
		// and schedule it immediately.
		Job job = new Job(NLS.bind(MDWSPluginMessages.CallJob_name, selectedServiceName)) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = doCall(monitor);
				
				// If the call finished properly, show a message box to say so. 
				// (The call's failure status should be displayed automatically by 
				// returning the failure status.)
				if(status == Status.OK_STATUS) {
					monitor.done();
					// Now the service call is complete, we show a message telling the
					// user to get the output file.
					
					// If we are in a modal dialog at the moment, we must
					// display immediately.
					Boolean modal = (Boolean)getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
					// The property may never have been set, so null is treated as not modal.
					if(modal != null && modal) {
						// Use an async Runnable so that we don't get in the way
						// of the job completion event.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								showFinishedMessage();
							}
						});
					} else {
						// if we're not currently in a modal dialog we must display as an action instead.
						Action messageAction = new Action(MDWSPluginMessages.CallJob_complete_action) {
							@Override
							public void run() {
								showFinishedMessage();
							}
						};
						// Keeping the finished job in the Progress view keeps the action reachable
						// after the job ends.
						setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
						setProperty(IProgressConstants.ACTION_PROPERTY, messageAction);
					}
				}
				return status;
			}
			
		};
		// A user job can be shown in a progress dialog, which is what makes PROPERTY_IN_DIALOG
		// relevant above.
		job.setUser(true);
		job.schedule();
			
		return true;
	}
	
	/**
	 * Called from the asynchronous Job that sends a service call.
	 * Depending on whether we are displaying the job in the status bar
	 * or in a modal dialog, this is called either by an asyncExec thread,
	 * or by an Action.
	 */
	private void showFinishedMessage() {
		// Both callers reach this on the UI thread, either through asyncExec or by running the
		// action.
		MessageDialog.openInformation(window.getShell(), 
				MDWSPluginMessages.CallJob_finished_title, NLS.bind(
						MDWSPluginMessages.CallJob_finished_message,
						outputFile));
	}

	/**
	 * Perform the service call here.
	 * @param monitor
	 * @return the status of the call
	 */
	private IStatus doCall(IProgressMonitor monitor) {
		File inputDir = new File(inputDirectory);
		// Scan for the input files
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setBasedir(inputDir);
		// With no includes set, the scanner takes every file under the base directory,
		// sub-directories included.
		if(filePatterns != null && !"".equals(filePatterns)) {
			String[] patterns = filePatterns.split("\\s*,\\s*");
			for(int i=0; i<patterns.length; ++i) {
				// if there are no path separators in the pattern, we
				// prefix with **/ so that we scan sub-directories as well
				if(patterns[i].indexOf('/') < 0 && patterns[i].indexOf('\\') < 0) {
					patterns[i] = "**/" + patterns[i];
				}
			}
			scanner.setIncludes(patterns);
		}
		scanner.scan();
		
		int numFiles = scanner.getIncludedFilesCount();
		if(numFiles == 0) {
			// An empty directory or a pattern list that matches nothing fails here, before any
			// session is started.
			return new Status(IStatus.ERROR, MDWSPlugin.PLUGIN_ID,
					MDWSPluginMessages.CallJob_noFiles_error);
		}
		
		// How much work do we have to do?
		// One block per document, plus one for processing, 
		// plus 1 if we have an initial ontology, plus 1 if we 
		// want to fetch the changelog.
		int workUnits = numFiles + 1;
		// For example, 10 files with a changelog and an initial ontology give 10 + 1 + 1 + 1 = 13
		// units.
		if(fetchChangelog) 
			++workUnits;
		// This test must stay the same as the one guarding sendInitialOntology, or the work total
		// will not match the units reported.
		if(serviceTakesInitialOntology && !"".equals(initialOntology))
			++workUnits;
		
		// Tell the user what is about to happen
		monitor.beginTask(NLS.bind(MDWSPluginMessages.CallJob_processing_task, 
				selectedServiceName),workUnits);

		// Create a web service stub
		MultiDocumentService stub = MDWSPlugin.getDefault().createStub(selectedServiceLocation);

		// Only local I/O failures call abort; a service fault returns an error without aborting
		// the session.
		try {
			try {
				// Start a session
				stub.startSession();
						
				if(serviceTakesInitialOntology && !"".equals(initialOntology)) {
					sendInitialOntology(stub, monitor);
				}
				
				// Run through all input files and send
				// them using the MDWS.
				processAllFiles(stub, scanner, monitor);
				// processAllFiles stops early on cancel, so this check also covers a partially
				// sent document set.
				if(monitor.isCanceled()) {
					monitor.subTask(MDWSPluginMessages.CallJob_abort_task);
					stub.abort();
					return Status.CANCEL_STATUS;
				}
	
				// Fetch the output and save to disk
				fetchOutput(stub, monitor);
				
				// Fetch the change log and save
				if(fetchChangelog) {
					// By this point the output file has already been written; cancelling now only
					// skips the changelog.
					if(monitor.isCanceled()) {
						monitor.subTask(MDWSPluginMessages.CallJob_abort_task);
						stub.abort();
						return Status.CANCEL_STATUS;
					}
	
					saveChangelog(stub, monitor);
				}
				
			} catch(IOException ioe) {
				stub.abort();
				ioe.printStackTrace();
				return new Status(IStatus.ERROR, MDWSPlugin.PLUGIN_ID, 0,
						MDWSPluginMessages.CallJob_IOException_error, ioe);
			}
		} catch(MultiDocumentServiceFault mse) {
			mse.printStackTrace();
			return new Status(IStatus.ERROR, MDWSPlugin.PLUGIN_ID, 0,
					MDWSPluginMessages.CallJob_MultiDocumentServiceFault_error, mse);
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Send a task to load and send the initial ontology.
	 * @param stub
	 * @param monitor
	 * @throws MultiDocumentServiceFault
	 * @throws IOException
	 */
	private void sendInitialOntology(MultiDocumentService stub,
			IProgressMonitor monitor) throws MultiDocumentServiceFault, IOException {
		File ontologyFile = new File(initialOntology);
		monitor.subTask(NLS.bind(MDWSPluginMessages.CallJob_addOntologyData_task, 
				ontologyFile.getAbsolutePath()));
		byte[] buffer = loadFile(ontologyFile);
		stub.addOntologyData(buffer);
		monitor.worked(1);
	}

	/**
	 * Run through all files in the scanner's list, adding them
	 * one by one.
	 * @param scanner the set of files to send
	 * @param monitor
	 * @throws MultiDocumentServiceFault 
	 * @throws IOException 
	 */
	private void processAllFiles(MultiDocumentService stub, DirectoryScanner scanner,
			IProgressMonitor monitor) throws MultiDocumentServiceFault, IOException {
		if(monitor.isCanceled()) return;
		
		String[] fileNames = scanner.getIncludedFiles();
		for(String source : fileNames) {
			// Included file names are relative to the base directory, so they are resolved against
			// it here.
			File input = new File(scanner.getBasedir(), source);
			processFile(stub, input, monitor);
			if(monitor.isCanceled()) return;
		}
	}
	
	/**
	 * Add a single file to the web service session.
	 * @param stub
	 * @param input
	 * @param monitor
	 * @throws MultiDocumentServiceFault
	 * @throws IOException
	 */
	private void processFile(MultiDocumentService stub, File input,
			IProgressMonitor monitor) throws MultiDocumentServiceFault, IOException {
		monitor.subTask(NLS.bind(MDWSPluginMessages.CallJob_addDocument_task,
				input.getAbsolutePath()));
		byte[] buffer = loadFile(input);
		// Every document is sent with the single encoding chosen in the wizard, along with its
		// file URI.
		stub.addDocument(buffer, inputEncoding, input.toURI().toString());
		monitor.worked(1);
	}
	
	/**
	 * Run processing and fetch the output.
	 * @param stub
	 * @param monitor
	 * @throws MultiDocumentServiceFault
	 * @throws IOException
	 */
	private void fetchOutput(MultiDocumentService stub, IProgressMonitor monitor) 
		throws MultiDocumentServiceFault, IOException {
		monitor.subTask(MDWSPluginMessages.CallJob_processDocuments_task);
		// Null rather than FALSE is passed when no changelog is wanted.
		byte[] result = stub.processDocuments(fetchChangelog ? Boolean.TRUE : null);
		// Any existing output file is overwritten.
		try (FileOutputStream fos = new FileOutputStream(outputFile)) {
			fos.write(result);
		}
		monitor.worked(1);
	}
	
	/**
	 * Get the changelog from the stub and save it.
	 * @param stub
	 * @param monitor
	 * @throws MultiDocumentServiceFault
	 * @throws IOException
	 */
	private void saveChangelog(MultiDocumentService stub,
			IProgressMonitor monitor) throws MultiDocumentServiceFault, IOException {
		monitor.subTask(MDWSPluginMessages.CallJob_fetchChangelog_task);
		byte[] result = stub.changeLog();
		try (FileOutputStream fos = new FileOutputStream(changelogFile)) {
			fos.write(result);
		}
		monitor.worked(1);
	}
	
	/**
	 * Helper method to read in an entire file into memory as a byte[]
	 * @param f the file to read
	 * @return the contents of the file
	 * @throws IOException
	 */
	private byte[] loadFile(File f) throws IOException {
		// A missing file reports length 0; the FileInputStream below then throws
		// FileNotFoundException, which is an IOException.
		long fileSize = f.length();
		// files larger than 100 MB are refused
		if(fileSize > MDWSPlugin.MAX_FILE_SIZE) {
			throw new IOException(NLS.bind(MDWSPluginMessages.CallJob_fileTooLarge_error, 
					f, Integer.valueOf(MDWSPlugin.MAX_FILE_SIZE)));
		}
		
        int remaining = (int)fileSize, offset = 0, bytesRead = -1;
        byte[] buf = new byte[remaining];
        try (FileInputStream fis = new FileInputStream(f)) {
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // end of stream (-1).
            while(remaining > 0 && (bytesRead = fis.read(buf, offset, remaining)) >= 0) {
                remaining -= bytesRead;
                offset += bytesRead;
            }
        }
        
        // If the file shrank after its length was taken, for example 1000 bytes expected but 600
        // read, the error reports offset 600. Bytes beyond the original length are never read.
        if(remaining > 0) {
        	throw new IOException(NLS.bind(MDWSPluginMessages.CallJob_unexpectedEOF_error,
        			f, Integer.valueOf(offset)));
        }
        return buf;
	}
}
