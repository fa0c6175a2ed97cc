/*
 * Controls source handling with an enabled flag and collections of names to include and exclude.
 * All three stay null until set, and the setters return this for chaining, as in new
 * Source().setIncludes(names).setExcludes(other). The collections are stored as given, not copied.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.Collection;

public class Source {
	private Boolean enabled;
	private Collection<String> includes;
	private Collection<String> excludes;

	public Source() {

	}

	public Source(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public Source setEnabled(Boolean enabled) {
		this.enabled = enabled;

		return this;
	}

	public Collection<String> getIncludes() {
		return includes;
	}

	public Source setIncludes(Collection<String> includes) {
		this.includes = includes;

		return this;
	}

	public Collection<String> getExcludes() {
		return excludes;
	}

	public Source setExcludes(Collection<String> excludes) {
		this.excludes = excludes;

		return this;
	}

}
