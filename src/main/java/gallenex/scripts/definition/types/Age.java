/*
 * Declares an empty public type Age with no members.
 */
package gallenex.scripts.definition.types;

public class Age {

}
