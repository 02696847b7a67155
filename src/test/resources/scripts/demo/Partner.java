/*
 * Defines partnerOf, which appends 's partner to a name. It imports Tools, and Tools imports it
 * back.
 */
package demo;

import demo.Tools;

function partnerOf(String name) = String {
	return name + "'s partner";
}
