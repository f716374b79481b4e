/*
 * Starts the app under Robolectric and checks that the manifest's application class is
 * AndromoApplication. It also checks that the AppController and AppRegistry holders have created
 * their instances by then.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

	@Test
	public void startsFromTheManifestWithItsSingletons() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertNotNull(AppController.Holder.INSTANCE);
		assertNotNull(AppRegistry.Holder.INSTANCE);
	}
}
