/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * A reader holds a card while the card data file (see Toolkit) exists; connect fails otherwise.
 */
package ae.emiratesid.idcard.toolkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ae.emiratesid.idcard.toolkit.datamodel.CardPublicData;

public class CardReader {
	private final String mName;
	private Map<String, String> mCard = null;

	CardReader(String name) {
		mName = name;
	}

	public String getReaderName() {
		return mName;
	}

	public boolean isConnected() {
		return mCard != null;
	}

	public void connect() throws ToolkitException {
		File file = new File(System.getProperty(Toolkit.CARD_FILE_PROPERTY, ""));
		mCard = null;
		if (!file.isFile())
			throw new ToolkitException("No card in reader " + mName);
		try {
			Map<String, String> card = new HashMap<>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] keyValue = line.split(":", 2);
				if (keyValue.length == 2 && !line.startsWith("#"))
					card.put(keyValue[0].trim(), keyValue[1].trim());
			}
			mCard = card;
		} catch (IOException e) {
			throw new ToolkitException(e.getMessage());
		}
	}

	public void disconnect() throws ToolkitException {
		mCard = null;
	}

	public String getCardSerialNumber() throws ToolkitException {
		return card().get("CardSerialNumber");
	}

	public String getReaderSerialNumber() throws ToolkitException {
		return card().get("ReaderSerialNumber");
	}

	public CardPublicData readPublicData(String requestId, boolean readNonModifiable, boolean readModifiable,
			boolean readPhoto, boolean readSignature, boolean readAddress) throws ToolkitException {
		return new CardPublicData(card());
	}

	private Map<String, String> card() throws ToolkitException {
		if (mCard == null)
			throw new ToolkitException("Reader " + mName + " is not connected");
		return mCard;
	}
}
