/*
 * Wraps one SharedPreferences file that stores a profile's uuid and name, and loads both into
 * fields. Profiles sort by name, ignoring case.
 */
package app.profile;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class Profile implements Comparable {
	public SharedPreferences preferences;
	public UUID uuid;
	public String name;

	public Profile(SharedPreferences preferences) {
		load(preferences);
	}

	public Profile(SharedPreferences preferences, String uuid, String name) {
		// commit writes synchronously, so load below reads the values just stored.
		preferences.edit().putString("profile_uuid", uuid).putString("profile_name", name).commit();
		load(preferences);
	}

	public final void load(SharedPreferences preferences) {
		this.preferences = preferences;
		String uuidString = this.preferences.getString("profile_uuid", null);
		if (uuidString != null) {
			// uuid stays null when no uuid is stored, and getUuidString then needs it set.
			this.uuid = UUID.fromString(uuidString);
		}
		this.name = this.preferences.getString("profile_name", null);
	}

	public String getUuidString() {
		return uuid.toString();
	}

	@Override
	public int compareTo(Object another) {
		Locale locale = Locale.getDefault();
		Profile anotherProfile = (Profile) another;
		// Uppercasing both names in the default locale makes the order case-insensitive; both
		// names must be non-null.
		return name.toUpperCase(locale).compareTo(anotherProfile.name.toUpperCase(locale));
	}

	@Override
	public String toString() {
		return name;
	}
}
