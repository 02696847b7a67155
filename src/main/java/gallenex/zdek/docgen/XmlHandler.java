package gallenex.zdek.docgen;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for walking the DOM of the XML parts of a document.
 */
public class XmlHandler {

	/**
	 * Returns the first node of the list whose name is tag, or null.
	 */
	public static Node getNode(String tag, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals(tag)) {
				return nodes.item(i);
			}
		}
		return null;
	}
}
