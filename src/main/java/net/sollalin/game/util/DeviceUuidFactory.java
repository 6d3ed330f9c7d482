/*
 * Reads the id string from the private device_id preferences, saving a random UUID when none is
 * there, and parses it once for each instance.
 */
package net.sollalin.game.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// One id per device: made on the first start, then kept in the app's preferences
public class DeviceUuidFactory {
	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes at once, so a factory made right after reads the same id.
			prefs.edit().putString("id", id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
