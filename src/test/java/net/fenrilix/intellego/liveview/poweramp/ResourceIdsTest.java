/*
 * Checks that the app's R class and three library R classes agree with the built resources. It
 * reflects over each nested resource type and requires every int id to resolve through the runtime
 * Resources back to the same type and entry name. styleable is skipped because its int fields are
 * attribute indexes, not resource ids.
 */
package net.fenrilix.intellego.liveview.poweramp;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The committed R classes must name the resources that aapt builds, id for id.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyIdOfTheFourRClassesNamesItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Class<?>[] rClasses = { R.class, net.fenrilix.intellego.liveview.repository.R.class,
				com.commonsware.cwac.colormixer.R.class, com.weltavel.android.preference.R.class };
		for (Class<?> r : rClasses) {
			for (Class<?> type : r.getClasses()) {
				for (Field field : type.getFields()) {
					if (field.getType() == int.class && !type.getSimpleName().equals("styleable")) {
						int id = field.getInt(null);
						// The failure message names the R class and the id in hex, so a mismatch
						// can be traced to its class.
						assertEquals(r.getName() + " " + Integer.toHexString(id), type.getSimpleName() + "/" + field.getName(),
								res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
					}
				}
			}
		}
	}
}
