/*
 * Declares a Tools class and two top-level functions. It imports Partner, which imports this
 * script back.
 */
package demo;

import demo.Partner;

class Tools {
	class var int total = 5;

	class function twice(int x) = int {
		return x * 2;
	}
}

function greet(String name) = String {
	return "Hello " + name;
}

function letters() = ExpendableObjectTable {
	ExpendableObjectTable t = ExpendableObjectTable.create();
	t.add("a");
	t.add("b");
	t.add("c");
	return t;
}
