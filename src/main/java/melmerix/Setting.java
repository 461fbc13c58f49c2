package melmerix;

/**
 * Key/value pair printed as "key = value", with the formatted prefix in front when one was
 * resolved.
 */
final class Setting
{
  private SettingsStore owner;
  private String prefix;
  private String value;
  private String key;

  public Setting(SettingsStore owner, String key, String value, String prefix)
  {
    this.owner = owner;
    this.key = key;
    this.value = value;
    this.prefix = SettingsStore.getPrefix(owner, prefix);
  }

  public final String getValue()
  {
    return this.value; } 
  public final String toString() { String s = "";
    if (this.prefix != null) s = SettingsStore.formatPrefix(this.owner, this.prefix);
    return s + this.key + " = " + this.value;
  }
}
