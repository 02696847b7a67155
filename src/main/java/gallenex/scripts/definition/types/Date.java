/*
 * Declares an empty public type Date with no members.
 */
package gallenex.scripts.definition.types;

public class Date {

}
