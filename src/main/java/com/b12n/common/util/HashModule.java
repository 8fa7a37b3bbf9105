/*
 * Installed by B12nApp; binds nothing yet.
 */
package com.b12n.common.util;

import com.google.inject.AbstractModule;

public class HashModule extends AbstractModule {
	@Override
	protected void configure() {
	}
}
