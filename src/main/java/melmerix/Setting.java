package melmerix;

/**
 * Key/value pair printed as "key = value", with the formatted comment in front when one was
 * resolved.
 */
final class Setting
{
  private SettingsStore owner;
  private String comment;
  private String value;
  private String key;

  public Setting(SettingsStore owner, String key, String value, String comment)
  {
    this.owner = owner;
    this.key = key;
    this.value = value;
    this.comment = SettingsStore.nonEmptyComment(owner, comment);
  }

  public final String getValue()
  {
    return this.value; } 
  public final String toString() { String s = "";
    if (this.comment != null) s = SettingsStore.formattedComment(this.owner, this.comment);
    return s + this.key + " = " + this.value;
  }
}
