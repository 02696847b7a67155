/*
 * Lists the nine value kinds, from BOOL through LINK.
 */
package gallenex.zdek.zql;

public enum ValueType {
  BOOL,
  LONG,
  FLOAT,
  MONEY,
  DATE,
  DATE_TIME,
  STRING,
  WSTRING,
  LINK
}
