/*
 * Creates an Activity by reflection through its no-argument constructor, outside the Android
 * lifecycle, so the object only serves to name its class.
 */
package app.shared.common.core;

import android.app.Activity;

/**
 * Gives the screens to open; callers take the instance's getClass() for the Intent.
 */
public class ActivityProvider {

	public static final ActivityProvider instance = new ActivityProvider();

	public <T extends Activity> T resolve(Class<T> activityClass) {
		try {
			return activityClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// For example, a class without a no-argument constructor fails with
			// NoSuchMethodException, which is rethrown here with the class name as message.
			throw new IllegalArgumentException(activityClass.getName(), e);
		}
	}
}
