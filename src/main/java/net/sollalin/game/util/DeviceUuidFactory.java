package net.sollalin.game.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// One id per device: made on the first start, then kept in the app's preferences
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_FILE, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_FILE, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
