package uk.ac.tordavel.neon.mdws.client;

import gate.neon.webservices.MultiDocumentService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import uk.ac.tordavel.neon.mdws.client.util.CXFClientUtils;

/**
 * The activator class controls the plug-in life cycle
 */
public class MDWSPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "uk.ac.tordavel.neon.mdws.client";

	// The shared instance
	private static MDWSPlugin plugin;

	// Preferences constants
	public static final String HTTP_TIMEOUT_PREFERENCE = "httpTimeout";
	
	public static final String USE_CHUNKED_ENCODING_PREFERENCE = "useChunkedEncoding";
	
	public static final boolean DEFAULT_USE_CHUNKED_ENCODING = false;
	
	public static final String USE_COMPRESSION_PREFERENCE = "useCompression";
	
	public static final boolean DEFAULT_USE_COMPRESSION = true;
	
	// Services section
	public static final String SETTINGS_SECTION_SERVICES = "availableServices";
	public static final String SERVICE_LOCATION = "location";	
	public static final String ALLOWS_INITIAL_ONTOLOGY = "allowsInitialOntology";
	public static final String SUPPORTS_CHANGELOG = "supportsChangelog";
	public static final String SERVICE_DESCRIPTION = "serviceDescription";

	public static final String DEFAULT_SERVICES_FILE = "conf/defaultServices.xml";
	
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes.
	 */
	public static final int MAX_FILE_SIZE = 100*1024*1024; // 100 MB
	
	/**
	 * The constructor
	 */
	public MDWSPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The shared instance is set only after super.start returns, so getDefault gives null
		// until the bundle has finished starting.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault already returns null while the bundle shuts
		// down and after it has stopped.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static MDWSPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Creates a stub for interacting with a Multi Document Web Service, applying any relevant
	 * preferences.
	 * @param serviceLocation the service URL
	 * @return a stub for interacting with the service.
	 */
	public MultiDocumentService createStub(String serviceLocation) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		Map<String, Object> props = new HashMap<>();
		// Turns on MTOM, so binary content travels as MIME attachments instead of inline base64
		// text.
		props.put("mtom-enabled", Boolean.TRUE);
		factory.setProperties(props);
		factory.setServiceClass(MultiDocumentService.class);
		factory.setAddress(serviceLocation);
		MultiDocumentService stub = (MultiDocumentService)factory.create();
		// Chunking is only ever switched off here, never forced on; with the preference true the
		// CXF default stays. The stored default is false, so chunking is off unless the user
		// enables it.
		if(!getUseChunkedEncoding()) {
			CXFClientUtils.setAllowChunking(stub, false);
		}
		if(getUseCompression()) {
			CXFClientUtils.configureForCompression(stub);
		}
		// A timeout of 0, the stored default, also passes this test; only a negative stored value
		// skips setTimeout.
		if(getHttpTimeout() >= 0) {
			CXFClientUtils.setTimeout(stub, getHttpTimeout());
		}
		
		CXFClientUtils.setMaintainSession(stub, true);
		return stub;
	}
	
	/**
	 * Get the list of available services from the user settings
	 * @return a {@link List} of {@link ServiceDefinition} objects.
	 */
	public List<ServiceDefinition> getAvailableServices() {
		// Ensures the services section exists, so getSection below never returns null; on first
		// use it is filled from the bundled defaults file.
		populateDefaultServices(false);
		IDialogSettings settings = getDialogSettings();
		IDialogSettings services = settings.getSection(SETTINGS_SECTION_SERVICES);
		List<ServiceDefinition> servicesList = new ArrayList<ServiceDefinition>();

		for(IDialogSettings section : services.getSections()) {
			servicesList.add(new ServiceDefinition(section));
		}
		
		// Sorted by name through ServiceDefinition.compareTo, with null names first.
		Collections.sort(servicesList);
		return servicesList;
	}
	
	/**
	 * Set the list of available services stored in the user settings
	 * @param servicesList a list of {@link ServiceDefinition} to set, replacing the
	 * current list.
	 */
	public void setAvailableServices(List<ServiceDefinition> servicesList) {
		IDialogSettings settings = getDialogSettings();
		// A new section under the same name replaces the stored one, so services left out of the
		// list are dropped, not kept.
		IDialogSettings services = settings.addNewSection(SETTINGS_SECTION_SERVICES);
		for(ServiceDefinition service : servicesList) {
			service.saveInto(services);
		}
	}
	
		
	/**
	 * Populate the available services with a list of Services that are known
	 * to provide multi document services.
	 * @param overwrite if set to true then any existing services are overwritten. 
	 */
	public void populateDefaultServices(boolean overwrite) {
		IDialogSettings services = getDialogSettings().getSection(SETTINGS_SECTION_SERVICES);

		// Without overwrite an existing section wins even when it is empty; defaults load only the
		// first time.
		if(!overwrite && services != null) {
			return;
		}
		
		// Created before the file is read, so a missing or unreadable defaults file still leaves a
		// section behind and later calls without overwrite do not retry.
		services = getDialogSettings().addNewSection(SETTINGS_SECTION_SERVICES);
		URL defaultServicesURL = getBundle().getEntry(DEFAULT_SERVICES_FILE);
		if(defaultServicesURL != null) {
			try (InputStreamReader r = new InputStreamReader(defaultServicesURL.openStream(),
						"UTF-8")) {
				services.load(r);
			} catch(IOException e) {
				// A failed load is logged as a warning, not thrown; the services list may then be
				// incomplete.
				getLog().log(
						new Status(IStatus.WARNING, PLUGIN_ID, 
								MDWSPluginMessages.ErrorMessage_loading_default_services,
								e));
			}
		}
	}
	
	/**
	 * Get the current length of time to wait for an HTTP service to be
	 * determined to be timed out.
	 * @return the HTTP timeout.
	 */
	public int getHttpTimeout() {
		return getPreferenceStore().getInt(HTTP_TIMEOUT_PREFERENCE);
	}
	
	/**
	 * Set the length of time to wait for an HTTP service before determining 
	 * if it has timed out.
	 * @param timeout the HTTP timeout value.
	 */
	public void setHttpTimeout(int timeout) {
		getPreferenceStore().setValue(HTTP_TIMEOUT_PREFERENCE, timeout);
	}
	
	public boolean getUseChunkedEncoding() {
		return getPreferenceStore().getBoolean(USE_CHUNKED_ENCODING_PREFERENCE);
	}
	
	/**
	 * A null argument is unboxed for setValue and throws NullPointerException.
	 */
	public void setUseChunkedEncoding(Boolean useChunkedEncoding) {
		getPreferenceStore().setValue(USE_CHUNKED_ENCODING_PREFERENCE, useChunkedEncoding);
	}
	
	public boolean getUseCompression() {
		return getPreferenceStore().getBoolean(USE_COMPRESSION_PREFERENCE);
	}
	
	/**
	 * A null argument is unboxed for setValue and throws NullPointerException.
	 */
	public void setUseCompression(Boolean useCompression) {
		getPreferenceStore().setValue(USE_COMPRESSION_PREFERENCE, useCompression);
	}
	
	@Override
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(HTTP_TIMEOUT_PREFERENCE, 0);
		store.setDefault(USE_CHUNKED_ENCODING_PREFERENCE, DEFAULT_USE_CHUNKED_ENCODING);
		store.setDefault(USE_COMPRESSION_PREFERENCE, DEFAULT_USE_COMPRESSION);
	}
}
