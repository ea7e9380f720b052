/*
 * Keeps the active plugin instance in a static field while the bundle runs and reads the COAT
 * service URL from its preference store, where initializeDefaultPreferences registers the default
 * value.
 */
package uk.ac.tordavel.neon.coat;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class COATPlugin extends AbstractUIPlugin {
  public static final String PLUGIN_ID = "uk.ac.tordavel.neon.coat";

  /**
   * Set in start and cleared in stop, so getDefault returns null outside the bundle's active
   * period.
   */
  private static COATPlugin plugin;

  public static final String COAT_URL_PREFERENCE = "coatURL";

  public static final String DEFAULT_COAT_URL =
      "http://coat-server.example/neon/coat/";

  public COATPlugin() {
    super();
  }

  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /**
   * Get the default instance of this plugin
   */
  public static COATPlugin getDefault() {
    return plugin;
  }

  /**
   * Get the configured URL for the COAT service
   */
  public String getCoatURL() {
    // Read again on each call, so a value saved by the preference page replaces the default at
    // once.
    return getPreferenceStore().getString(COAT_URL_PREFERENCE);
  }

  /**
   * Set all default preferences for this plugin
   */
  protected void initializeDefaultPreferences(IPreferenceStore store) {
    store.setDefault(COAT_URL_PREFERENCE, DEFAULT_COAT_URL);
  }
}
