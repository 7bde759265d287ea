/*
 * Declares an empty public class with no members or behavior.
 */
package fyi.quiver.karoo

public class SettingsActivityExternalSyntheticApiModelOutline0 {
}
