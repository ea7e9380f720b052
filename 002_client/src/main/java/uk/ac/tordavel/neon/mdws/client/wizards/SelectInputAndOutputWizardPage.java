package uk.ac.tordavel.neon.mdws.client.wizards;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDEEncoding;

import uk.ac.tordavel.neon.mdws.client.MDWSPluginMessages;

/**
 * Wizard page for the input directory, the file patterns and encoding
 * of the input files, the output file, and the changelog file.
 */
public class SelectInputAndOutputWizardPage extends WizardPage
{

	private Text inputDirectoryText;
	private Text filePatternsText;
	private Combo encodingCombo;
	private Text outputFileText;
	private Button fetchChangelogButton;
	private Text changelogFileText;
	private Button changelogFileBrowseButton;

	/**
	 * Construct the page
	 * @param pageName
	 */
	public SelectInputAndOutputWizardPage(String pageName) {
		super(pageName);
		setTitle(MDWSPluginMessages.SelectInputAndOutputWizardPage_title);
		setDescription(MDWSPluginMessages.SelectInputAndOutputWizardPage_description);
	}

	@Override
	public void createControl(Composite parent) {
		final CallServiceWizard wizard = (CallServiceWizard)getWizard();
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(3, false));

		addLabel(mainComposite, MDWSPluginMessages.SelectInputAndOutputWizardPage_InputDir_label);
		inputDirectoryText = addText(mainComposite, wizard.inputDirectory, 1);
		addBrowseButton(mainComposite, inputDirectoryText, 0);

		addLabel(mainComposite, MDWSPluginMessages.SelectInputAndOutputWizardPage_FilePatterns_label);
		filePatternsText = addText(mainComposite, wizard.filePatterns, 2);
		filePatternsText.setToolTipText(MDWSPluginMessages.SelectInputAndOutputWizardPage_FilePatterns_tooltip);

		addLabel(mainComposite, MDWSPluginMessages.SelectInputAndOutputWizardPage_Encoding_label);
		encodingCombo = new Combo(mainComposite, SWT.DROP_DOWN);
		encodingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		encodingCombo.setItems(IDEEncoding.getIDEEncodings().toArray(new String[0]));
		encodingCombo.setText(wizard.inputEncoding);
		encodingCombo.setToolTipText(MDWSPluginMessages.SelectInputAndOutputWizardPage_Encoding_tooltip);
		encodingCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkValid();
			}
		});

		addLabel(mainComposite, MDWSPluginMessages.SelectInputAndOutputWizardPage_OutputFile_label);
		outputFileText = addText(mainComposite, wizard.outputFile, 1);
		addBrowseButton(mainComposite, outputFileText, SWT.SAVE);

		fetchChangelogButton = new Button(mainComposite, SWT.CHECK);
		fetchChangelogButton.setText(MDWSPluginMessages.SelectInputAndOutputWizardPage_FetchChangelog_label);
		fetchChangelogButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		fetchChangelogButton.setSelection(wizard.fetchChangelog);
		fetchChangelogButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkValid();
			}
		});

		addLabel(mainComposite, MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_label);
		changelogFileText = addText(mainComposite, wizard.changelogFile, 1);
		changelogFileText.setToolTipText(MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_tooltip);
		changelogFileBrowseButton = addBrowseButton(mainComposite, changelogFileText, SWT.SAVE);

		setControl(mainComposite);
		checkValid();
	}

	/**
	 * The chosen service may have changed since the page was created,
	 * so check again whenever the page is shown.
	 */
	@Override
	public void setVisible(boolean visible) {
		if(visible) {
			checkValid();
		}
		super.setVisible(visible);
	}

	private void addLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	}

	/**
	 * Add a text field that checks the page whenever it changes.
	 */
	private Text addText(Composite parent, String value, int columns) {
		Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
		text.setText(value);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkValid();
			}
		});
		return text;
	}

	/**
	 * Add a button that fills the text field from a directory dialog
	 * (style 0) or a file dialog of the given style.
	 */
	private Button addBrowseButton(Composite parent, final Text text, final int fileDialogStyle) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(MDWSPluginMessages.CallServiceWizard_BrowseButton_label);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String chosen = fileDialogStyle == 0
						? new DirectoryDialog(getShell()).open()
						: new FileDialog(getShell(), fileDialogStyle).open();
				// A null result means the dialog was cancelled.
				if(chosen != null) {
					text.setText(chosen);
				}
			}
		});
		return button;
	}

	/**
	 * Copy the fields into the wizard and set the page to be complete
	 * (and enable "Finish") only if every field is valid. An output or
	 * changelog file that already exists gives a warning only.
	 */
	private void checkValid() {
		CallServiceWizard wizard = (CallServiceWizard)getWizard();
		wizard.inputDirectory = inputDirectoryText.getText();
		wizard.filePatterns = filePatternsText.getText();
		wizard.inputEncoding = encodingCombo.getText();
		wizard.outputFile = outputFileText.getText();
		wizard.fetchChangelog = fetchChangelogButton.getSelection();
		wizard.changelogFile = changelogFileText.getText();

		// The changelog can only be fetched from a service that supports it.
		boolean fetchChangelog = wizard.serviceSupportsChangelog && wizard.fetchChangelog;
		fetchChangelogButton.setEnabled(wizard.serviceSupportsChangelog);
		changelogFileText.setEnabled(fetchChangelog);
		changelogFileBrowseButton.setEnabled(fetchChangelog);

		String error = null;
		if(!new File(wizard.inputDirectory).isDirectory()) {
			error = MDWSPluginMessages.SelectInputAndOutputWizardPage_InputDirectory_mustexist;
		} else if(!isSupportedEncoding(wizard.inputEncoding)) {
			error = MDWSPluginMessages.SelectInputAndOutputWizardPage_Encoding_notsupported;
		} else {
			error = checkFile(wizard.outputFile,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_OutputFile_required,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_OutputFile_notdirectory,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_OutputFile_parentmustexist);
		}
		if(error == null && fetchChangelog) {
			error = checkFile(wizard.changelogFile,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_required,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_notdirectory,
					MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_parentmustexist);
		}

		String warning = null;
		if(new File(wizard.outputFile).isFile()) {
			warning = MDWSPluginMessages.SelectInputAndOutputWizardPage_OutputFile_overwritewarning;
		} else if(fetchChangelog && new File(wizard.changelogFile).isFile()) {
			warning = MDWSPluginMessages.SelectInputAndOutputWizardPage_ChangelogFile_overwritewarning;
		}
		setMessage(warning, WARNING);
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	private static boolean isSupportedEncoding(String encoding) {
		try {
			return Charset.isSupported(encoding);
		} catch(IllegalCharsetNameException e) {
			return false;
		}
	}

	/**
	 * Check the name of a file to write: it is required, must not be a
	 * directory, and its folder must exist.
	 * @return the message for the first check that fails, or null
	 */
	private static String checkFile(String fileName, String required,
			String notDirectory, String parentMustExist) {
		if("".equals(fileName)) {
			return required;
		}
		File f = new File(fileName).getAbsoluteFile();
		if(f.isDirectory()) {
			return notDirectory;
		}
		if(!f.getParentFile().isDirectory()) {
			return parentMustExist;
		}
		return null;
	}
}
