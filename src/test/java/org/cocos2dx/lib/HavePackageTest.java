/*
 * Checks havePackage on a created NormalNodifyService: it is true for this app's own package,
 * which Robolectric installs, and false for a name that is not installed.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HavePackageTest {
	@Test
	public void answersWhetherPackageIsInstalled() {
		NormalNodifyService service = Robolectric.buildService(NormalNodifyService.class).create().get();
		assertTrue(service.havePackage("org.cocos2dx.lib"));
		assertFalse(service.havePackage("no.such.package"));
	}
}
