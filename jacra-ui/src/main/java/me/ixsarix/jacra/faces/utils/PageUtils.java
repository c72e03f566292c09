/*
 * Resolves a page's display title from its location by looking it up in the injected page metadata
 * store, shared by all views through one application-wide instance.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.faces.PageMetadataStorage;
import me.ixsarix.jacra.faces.PageMetadataStorage.PageMetadata;

@Named @ManagedBean @ApplicationScoped
public class PageUtils {

	@Inject
	private PageMetadataStorage metadata;
	
	/**
	 * An unknown location yields an empty title rather than null.
	 */
	public String pageTitleByLocation(String location) {
		// The title is read only when a metadata entry matched the location.
		return metadata.findByLocation(location)
				.map(PageMetadata::getTitle)
				.orElse("");
	}
	
}
