package com.pelravo.identitymimic.folialib.impl;

import com.pelravo.identitymimic.folialib.FoliaLib;

/**
 * Basic implementation for all <b>Paper</b> servers that do not support the Folia API.
 */
public class LegacyPaperImplementation extends LegacySpigotImplementation {

	/**
	 * Adds nothing to the Spigot implementation, so scheduling behaves the same.
	 */
	public LegacyPaperImplementation(FoliaLib foliaLib) {
		super(foliaLib);
	}

}
