/*
 * Builds a preference page with one text field for the COAT service URL, bound to the plugin's
 * preference store given in init. The anonymous editor keeps its own validity flag by trying to
 * parse the text as a URL and shows the page error when that fails. performOk refuses while the
 * field is invalid and otherwise writes it to the store; performDefaults only refills the field.
 */
package uk.ac.tordavel.neon.coat.preferences;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import uk.ac.tordavel.neon.coat.COATPlugin;

public class COATPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    private StringFieldEditor coatURLEditor;

    @Override
    protected Control createContents(Composite parent) {
        Composite entryTable = new Composite(parent, SWT.NULL);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);

        data.grabExcessHorizontalSpace = true;
        entryTable.setLayoutData(data);

        GridLayout layout = new GridLayout();
        entryTable.setLayout(layout);

        // Create the single editor
        coatURLEditor = new StringFieldEditor(COATPlugin.COAT_URL_PREFERENCE,
                "Service URL", StringFieldEditor.UNLIMITED, SWT.NONE,
                entryTable) {
            // Starts false; load below runs refreshValidState to set the first real value.
            private boolean valid;

            @Override
            public boolean isValid() {
                return valid;
            }

            @Override
            protected void refreshValidState() {
                boolean oldValid = valid;
                valid = checkState();
                fireStateChanged(IS_VALID, oldValid, valid);
            }

            @Override
            protected boolean checkState() {
                try {
                    new URL(getStringValue());
                } catch(MalformedURLException e) {
                    // Shows the message of setErrorMessage on the page given to setPage.
                    showErrorMessage();
                    return false;
                }
                // Removes an earlier error once the text parses again.
                clearErrorMessage();
                return true;
            }

        };

        // Ensure the editor shows an error message if the url entered is
        // invalid
        coatURLEditor.setErrorMessage("Service location must be a valid URL");

        // Page and store must be set before load, because load does nothing without a store and
        // then runs refreshValidState, whose messages go to the page.
        coatURLEditor.setPage(this);
        coatURLEditor.setPreferenceStore(getPreferenceStore());
        coatURLEditor.load();

        return entryTable;
    }

    @Override
    public void init(IWorkbench workbench) {
        // init runs before createContents, so the URL editor made there gets this store.
        setPreferenceStore(COATPlugin.getDefault().getPreferenceStore());
    }

    protected void performDefaults() {
        // The store is not changed until performOk stores the field.
        coatURLEditor.loadDefault();
    }

    public boolean performOk() {
        // Returning false keeps the dialog open, so this page does not save a URL that fails to
        // parse.
        if(!coatURLEditor.isValid()) {
            return false;
        }

        coatURLEditor.store();

        return super.performOk();
    }
}
