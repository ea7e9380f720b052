/*
 * Describes one configured web service by its name, location, description and two capability
 * flags, and converts it to and from an IDialogSettings section named after the service. Equality,
 * hashing and ordering all use only the name, so MDWSPlugin can sort a loaded list by name, and
 * each name maps to one section.
 */
package uk.ac.tordavel.neon.mdws.client;

import org.eclipse.jface.dialogs.IDialogSettings;

public class ServiceDefinition implements Comparable<ServiceDefinition> {

	public ServiceDefinition() {}

	public ServiceDefinition(String name, String location,
			String description, boolean acceptsInitialOntology,
			boolean supportsChangelog) {

		this.name = name;
		this.location = location;
		this.description = description;
		this.acceptsInitialOntology = acceptsInitialOntology;
		this.supportsChangelog = supportsChangelog;
	}

	/**
	 * Reads a section written by saveInto. A missing flag reads as false, and a missing location
	 * or description stays null.
	 */
	public ServiceDefinition(IDialogSettings settings) {
		this.name = settings.getName();
		this.location = settings.get(MDWSPlugin.SERVICE_LOCATION);
		this.description = settings.get(MDWSPlugin.SERVICE_DESCRIPTION);
		this.acceptsInitialOntology = settings
				.getBoolean(MDWSPlugin.ALLOWS_INITIAL_ONTOLOGY);
		this.supportsChangelog = settings
				.getBoolean(MDWSPlugin.SUPPORTS_CHANGELOG);
	}

	/**
	 * Reuses an existing section of the same name, so saving two definitions with one name leaves
	 * only the later values.
	 */
	public void saveInto(IDialogSettings settings) {
		IDialogSettings section = settings.getSection(this.name);
		if (section == null) {
			section = settings.addNewSection(this.name);
		}
		section.put(MDWSPlugin.SERVICE_LOCATION, this.location);
		section.put(MDWSPlugin.SERVICE_DESCRIPTION, this.description);
		section.put(MDWSPlugin.ALLOWS_INITIAL_ONTOLOGY,
				this.acceptsInitialOntology);
		section.put(MDWSPlugin.SUPPORTS_CHANGELOG, this.supportsChangelog);
	}

	public String name;
	public String location;
	public String description;
	public boolean acceptsInitialOntology;
	public boolean supportsChangelog;

	public boolean equals(Object other) {
		if (other instanceof ServiceDefinition) {
			ServiceDefinition otherDef = (ServiceDefinition) other;
			return this.name == null ? otherDef.name == null : this.name
					.equals(otherDef.name);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return this.name == null ? 0 : this.name.hashCode();
	}

	/**
	 * Null names sort first. For example, "b", null and "A" order as null, "A", "b", because
	 * String.compareTo puts uppercase letters before lowercase ones.
	 */
	public int compareTo(ServiceDefinition other) {
		if (this.name == null) {
			if (other.name == null) {
				return 0;
			} else {
				return -1;
			}
		} else {
			if (other.name == null) {
				return 1;
			} else {
				return this.name.compareTo(other.name);
			}
		}
	}

}
