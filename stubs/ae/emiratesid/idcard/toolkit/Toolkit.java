/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * There is no hardware here: the readers are those named, comma separated, by the system property
 * uaeid.toolkit.readers (none by default). A reader holds a card while the file named by the
 * system property uaeid.toolkit.card_file exists; that file has "Key: Value" lines, one for each
 * value of the card (see CardReader and datamodel.CardPublicData).
 */
package ae.emiratesid.idcard.toolkit;

import java.util.ArrayList;

public class Toolkit {
	public static final String READERS_PROPERTY = "uaeid.toolkit.readers";
	public static final String CARD_FILE_PROPERTY = "uaeid.toolkit.card_file";

	public Toolkit(boolean inProcess, String config) throws ToolkitException {
	}

	public CardReader[] listReaders() throws ToolkitException {
		ArrayList<CardReader> readers = new ArrayList<>();
		for (String name : System.getProperty(READERS_PROPERTY, "").split(",")) {
			if (!name.trim().isEmpty())
				readers.add(new CardReader(name.trim()));
		}
		return readers.toArray(new CardReader[0]);
	}
}
