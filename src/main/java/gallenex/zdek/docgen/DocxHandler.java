/*
 * Fills template fields inside a Word .docx package. The constructor unzips the input into a work
 * directory beside the output file, and the content-types manager lists the XML parts (main
 * document, headers, footers) to process. Each part is loaded whole into one StringBuilder, and
 * field search and edits work on it by character index. Edits go through replace or copy, which
 * shift registered positions by the change in size so that later positions stay valid.
 * flushSubDocument must run before the next part is loaded, because loading appends to the buffer.
 * flush writes the last part and the content types, zips the work directory into the output file
 * and deletes the directory.
 */
package gallenex.zdek.docgen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import gallenex.zdek.ZDekProperties;
import gallenex.zdek.ZException;
import gallenex.zdek.ZFieldEncoder;
import gallenex.zdek.ZLogger;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.util.ZFile;

/**
 * Every public method casts the positions it receives to MyPosition, so a position created by
 * another handler type fails with ClassCastException.
 */
public class DocxHandler extends DocumentHandler {
	// initialization
	static public void initialize() {
		// select the document handler for word documents.
		DocumentHandler.registerType("docx", new DocumentHandler.Factory() {
			// Each create call builds a new handler, and that handler unzips its input at once, so
			// registration itself does no file work.
			@Override
			public DocumentHandler create(String inputFile, String outputPath, File options) throws Exception {
				return new DocxHandler(inputFile, outputPath, options);
			}
		});

	}

	/**
	 * The only relation kind; it serves as the key into smSupportedRelationTypesTbl.
	 */
	private enum RelationType {
		IMAGE
	};

	// --- Class variables ---
	static ZLogger.DomainLogger smLogger = new MyLogger();

	/**
	 * These are the tag names removeLine may step over while it looks for paragraph bounds. Any
	 * other tag stops the search. Only presence is tested (get returning null), so the Boolean
	 * values carry no meaning.
	 */
	private static HashMap<String, Boolean> smTagsInLineTbl = new HashMap<String, Boolean>();
	/**
	 * Maps a relation kind to the Type URI that insertImage writes into new relationship entries.
	 */
	private static HashMap<RelationType, String> smSupportedRelationTypesTbl;

	// tags which may appear inside a line without ending it
	static {
		smTagsInLineTbl.put("w:t", true);
		smTagsInLineTbl.put("w:r", true);
		smTagsInLineTbl.put("w:bookmarkStart", true);
		smTagsInLineTbl.put("w:bookmarkEnd", true);
		smTagsInLineTbl.put("w:proofErr", true);
		smTagsInLineTbl.put("w:pPr", true);
		smTagsInLineTbl.put("w:rPr", true);
		smTagsInLineTbl.put("w:bCs", true);
		smTagsInLineTbl.put("w:spacing", true);
		smTagsInLineTbl.put("w:jc", true);
		smTagsInLineTbl.put("w:sz", true);
		smTagsInLineTbl.put("w:szCs", true);
		smTagsInLineTbl.put("w:color", true);
		smTagsInLineTbl.put("w:rFonts", true);
		smTagsInLineTbl.put("w:sectPr", true);
		smTagsInLineTbl.put("w:rtl", true);
		smTagsInLineTbl.put("w:b", true);
		smTagsInLineTbl.put("w:ind", true);
		smTagsInLineTbl.put("w:lastRenderedPageBreak", true);
		smTagsInLineTbl.put("w:br", true);

		// additional tags from the properties, separated by ';'
		String additionalTags = ZDekProperties.smProperties.mDocxTagsInLine.get();
		// Names from the property are stored exactly as split, without trimming, so "w:u; w:i"
		// stores " w:i" with a leading space and that entry never matches a tag name.
		if (additionalTags != null) {
			for (String tag : additionalTags.split(";")) {
				smTagsInLineTbl.put(tag, true);
			}
		}

		smSupportedRelationTypesTbl = new HashMap<RelationType, String>();
		smSupportedRelationTypesTbl.put(RelationType.IMAGE,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
	}

	/**
	 * Gate for checkConsistency. While it is false, the scan that would otherwise run after each
	 * edit returns at once.
	 */
	private static boolean smCheckConsitency = false;

	// -- Instance Variables

	private File mWorkDirectory;
	/**
	 * Holds the whole active sub document as raw XML text. loadDocument appends to it and
	 * flushSubDocument empties it, so it must be empty before each load.
	 */
	private StringBuilder mDocumentContent = new StringBuilder();
	/**
	 * Absolute path of the active part. Its file name also selects the .rels file and the prefix
	 * given to replaced image files.
	 */
	private String mDocumentFile;
	/**
	 * Created on the first image operation for the active part. flushSubDocument saves it and
	 * clears it, so each part reads its own relationships file.
	 */
	private DocumentRelationManager mDocumentRelationManager;
	/**
	 * Created in the constructor and set to null by flush after saving. Methods that need it
	 * afterwards recreate it lazily or fail.
	 */
	private ContentTypeManager mContentTypeManager;

	DocxHandler(String inputFile, String outputPath, File options) throws Exception {
		super(inputFile, outputPath, options);

		File outputFile = getOutputFile();
		// The directory name is the output path plus "_dir", for example "/out/report.docx" gives
		// "/out/report.docx_dir". The result of mkdir is not checked, so an existing directory is
		// reused.
		mWorkDirectory = new File(outputFile.getAbsolutePath() + "_dir");
		mWorkDirectory.mkdir();
		ZFile.unzip(inputFile, mWorkDirectory.getAbsolutePath());
		// Must come after the unzip, because the manager reads [Content_Types].xml from the
		// extracted tree straight away.
		mContentTypeManager = new ContentTypeManager();
	}

	/**
	 * Deletes the work directory if close or flush has not already done so. Any error is ignored.
	 */
	@Override
	protected void finalize() {
		try {
			close();
		} catch (Exception e) {
		}
	}

	// return the list of sub documents to parse
	@Override
	public List<String> getSubDocumentList() {
		// Returns the manager's own list of absolute part paths, not a copy. After flush the
		// manager is null, so this call then throws NullPointerException.
		return mContentTypeManager.mContentFilesList;
	}

	// load the content of the sub document into memory
	@Override
	public void loadActiveSubDocument(String filename) throws Exception {
		// Appends into mDocumentContent, so the previous part must have been flushed first or the
		// two texts run together.
		loadDocument(filename);
	}

	/**
	 * Keeps only the last path element, for example ".../word/document.xml" gives "document.xml".
	 */
	private String getFileNameFromPath(String pathToFileName) {
		return Paths.get(pathToFileName).getFileName().toString();
	}

	// check that the given path lies inside the work directory
	private boolean isInsideWorkDirectory(String path) {
		// Normalizing resolves "..", so "dir/word/media/../../../x.png" lands outside and is
		// rejected.
		Path basePath = mWorkDirectory.toPath().toAbsolutePath().normalize();
		Path targetPath = Paths.get(path).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so "/tmp/a_dir2/x" does not count as
		// inside "/tmp/a_dir". The directory itself is rejected too.
		return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
	}

	@Override
	public void close() throws Exception {
		// The field is nulled only after a successful delete, so a later call tries again.
		// Failures are swallowed.
		if (mWorkDirectory != null) {
			try {
				ZFile.deleteRecursive(mWorkDirectory);
				mWorkDirectory = null;
			} catch (Throwable e) {
				// do nothing, if delete fails ...
			}
		}
	}

	// class used to manage position in the document.
	private class MyPosition extends DocumentHandler.Position {
		/**
		 * Character offset into mDocumentContent.
		 */
		private int mIndex;

		// creator.
		public MyPosition(int index) {
			mIndex = index;
		}

		@Override
		public void updateAfterChange(DocumentHandler.Position refPosition, Object changeData) {
			assert refPosition instanceof MyPosition;
			assert changeData instanceof MyChangeData;

			MyPosition position = (MyPosition) refPosition;
			MyChangeData data = (MyChangeData) changeData;

			if (mIndex > position.mIndex) {
				assert mIndex >= position.mIndex + data.mInitialSize; // position must not be inside the changed
																		// area
				smLogger.debug("", "update position: from %d to %d", mIndex,
						mIndex + data.mNewSize - data.mInitialSize);
				mIndex += data.mNewSize - data.mInitialSize;
			}
		}

	}

	@Override
	public String positionToString(DocumentHandler.Position position) {
		// The position is shown as its decimal index.
		return ((Integer) ((MyPosition) position).mIndex).toString();
	}

	// sizes of a change, used to update positions after a replace / insert
	private static class MyChangeData {
		/**
		 * Length of the text that was replaced; 0 for a pure insertion, as in copy.
		 */
		int mInitialSize;
		/**
		 * Length of the text put in its place.
		 */
		int mNewSize;

		MyChangeData(int initialSize, int newSize) {
			mInitialSize = initialSize;
			mNewSize = newSize;
		}
	}

	// return the position following the given one
	@Override
	public Position getPositionAfter(Position refPosition) {
		// One character further, with no regard for tags.
		int index = ((MyPosition) refPosition).mIndex;
		assert index >= 0 && index < mDocumentContent.length();
		return new MyPosition(index + 1);
	}

	/**
	 * All debug output of this handler is logged under the "DocumentHandler" domain.
	 */
	public static class MyLogger extends ZLogger.DomainLogger {
		private MyLogger() {
			super("DocumentHandler");
		}
	}

	// search a field inside a specific area (if specified)
	// field must start with { and end with }; doubled {{ and }} are reduced to a
	// single character and skipped
	@Override
	public Field findField(Position refStartPosition, Position refEndPosition) {
		// A null start means index 0, and a null end means the current buffer length.
		int startIndex = ((refStartPosition == null) ? 0 : ((MyPosition) refStartPosition).mIndex);
		int endIndex = ((refEndPosition == null) ? mDocumentContent.length() : ((MyPosition) refEndPosition).mIndex);

		assert startIndex >= 0 && startIndex < endIndex;
		assert endIndex >= 0 && endIndex <= mDocumentContent.length();

		// search for start of an element
		while (startIndex < endIndex) {
			// Tag text is jumped over as a whole, so braces inside markup are never taken as field
			// delimiters.
			char currentChar = mDocumentContent.charAt(startIndex++);
			switch (currentChar) {
			case '<':
				startIndex = skipTag(startIndex - 1); // go forward until the end of the tag
				break;
			case '>':
				startIndex++; // skip > as well
				break;

			// Before the last pass, a doubled "}}" is stepped over as a pair so its second brace
			// is not read as a lone one. On the last pass one brace is deleted, and endIndex drops
			// by one because the buffer shrank. A single '}' adds an error and the scan continues
			// to report any others.
			case '}':
				if (startIndex != endIndex && mDocumentContent.charAt(startIndex) == '}') {
					if (!mIsLastPass) {
						++startIndex; // kept doubled until the last pass
					} else {
						// if }} replace them with just one character
						replace(startIndex, startIndex + 1, "");
						--endIndex; // make endIndex consistent with the just reduced string
					}
				} else {
					// don't stop, report the error and get on (to find possible others).
					addError(String.format("'}' should be doubled, at position %d", startIndex));
				}
				break;

			// A '{' as the last character of the range is an unclosed field. The reported position
			// is one past the brace, because startIndex has already moved on.
			case '{':
				if (startIndex == endIndex) {
					addError(String.format("Unclosed field found at position %d", startIndex));
					return null;
				} else if (mDocumentContent.charAt(startIndex) == '{') {
					if (!mIsLastPass) {
						++startIndex; // kept doubled until the last pass
					} else {
						// if {{ replace them with just one character
						replace(startIndex, startIndex + 1, "");
						--endIndex; // make endIndex consistent with the just reduced string
					}
				} else {
					// a single { is found: field recognized.
					return getElement(startIndex - 1);
				}
				break;
			}
		}

		// Field not found !
		return null;
	}


	/**
	 * Reads the field whose '{' is at startIndex, up to the next '}'. Word may split the field
	 * text into several runs, so the tags met on the way are stepped over. The value is the text
	 * without tags, with its XML entities decoded; the field spans from '{' to after '}'.
	 */
	private Field getElement(int startIndex) {
		StringBuilder value = new StringBuilder();
		int index = startIndex + 1;
		int documentLength = mDocumentContent.length();
		while (index < documentLength) {
			char currentChar = mDocumentContent.charAt(index);
			// Tags inside the field are dropped from the value, so text split by Word into several
			// runs reads as one name.
			if (currentChar == '<') {
				index = skipTag(index);
			} else if (currentChar == '}') {
				Field field = new Field();
				// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
				field.mValue = value.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
						.replace("&apos;", "'").replace("&amp;", "&");
				field.mStartPosition = new MyPosition(startIndex);
				// The end is one past '}', so replacing from start to end removes the braces
				// together with any tags between them.
				field.mEndPosition = new MyPosition(index + 1);
				return field;
			} else {
				value.append(currentChar);
				++index;
			}
		}
		// The scan runs to the end of the whole buffer, not to the range end given to findField.
		addError(String.format("Unclosed field found at position %d", startIndex));
		return null;
	}

	/**
	 * The field lies inside a w:t element: its run is closed, a run holding a page break follows,
	 * and a new run is opened for the text after the field.
	 */
	@Override
	public Position ensureNewPage(Field field) {
		String pageBreak = "</w:t></w:r><w:r><w:br w:type=\"page\"/></w:r><w:r><w:t xml:space=\"preserve\">";
		int index = ((MyPosition) field.mStartPosition).mIndex;
		// false skips escaping, because the inserted text is markup.
		replace(index, ((MyPosition) field.mEndPosition).mIndex, pageBreak, false);
		// The returned position sits just after the reopened w:t, where the text that followed the
		// field now begins.
		return new MyPosition(index + pageBreak.length());
	}

	/**
	 * Walks the whole buffer, stepping over tags. A '>' outside a tag, or any exception during the
	 * walk such as a null tag from getTag, is turned into an AssertionError.
	 */
	private void checkConsistency() {
		if (!smCheckConsitency)
			return;

		try {

			int cursorIndex = 0;
			int documentLength = mDocumentContent.length();

			while (cursorIndex < documentLength) {
				cursorIndex = skipSpaces(cursorIndex);

				switch (mDocumentContent.charAt(cursorIndex)) {
				case '<':
					String tag = getTag(cursorIndex);
					cursorIndex += tag.length();
					break;

				case '>':
					throw new AssertionError();

				default:
					++cursorIndex;
					break; // proceed
				}
			}

		} catch (Throwable e) {
			throw new AssertionError();
		}
	}

	@Override
	public void replace(Position startPosition, Position endPosition, String value) {
		// This public path escapes the value through convertToXml, so callers pass plain text.
		replace(((MyPosition) startPosition).mIndex, ((MyPosition) endPosition).mIndex, value);
	}

	private void replace(int startIndex, int endIndex, String value) {
		replace(startIndex, endIndex, value, true);
	}

	/**
	 * With checkModifiedField true the value is plain text and gets escaped. With false it is
	 * markup that must go in as is; ensureNewPage, insertImage, setChartData and removeLine use
	 * false.
	 */
	private void replace(int startIndex, int endIndex, String value, boolean checkModifiedField) {
		assert startIndex >= 0 && startIndex < mDocumentContent.length();
		// The end must lie before the last character, so a replaced range can never reach the very
		// end of the buffer.
		assert endIndex >= 0 && endIndex < mDocumentContent.length();

		// Convert value to a value which may be inserted into a Word document.
		// For example, replace '<' with "&lt;"

		if (checkModifiedField)
			value = convertToXml(value);
		if (smLogger.isLoggable(ZLogger.DEBUG)) {
			smLogger.debug("", "replace: %s", mDocumentContent.substring(startIndex, endIndex));
			smLogger.debug("", "new value: %s", value);
			smLogger.debug("", "at %d", startIndex);
		}

		mDocumentContent.replace(startIndex, endIndex, value);

		// When the sizes match, no position needs to move, and the consistency check is skipped as
		// well.
		if ((endIndex - startIndex) == value.length())
			return; // OPTIMIZATION: if lengths match, nothing to update and leave.

		// update all positions after this value (not use the default method here.
		MyChangeData data = new MyChangeData(endIndex - startIndex, value.length());
		// Positions after startIndex shift by value.length() minus the removed length. Example:
		// removing a 12-character field moves later positions back by 12.
		updatePositionsAfterChange(new MyPosition(startIndex), data);

		checkConsistency();
	}

	@Override
	public Position replaceNextImage(Position refLocation, String imagePath, boolean foExploitation) throws Exception {
		if (mDocumentRelationManager == null) {
			// For the part "document.xml" the manager reads "word/_rels/document.xml.rels" in the
			// work directory.
			mDocumentRelationManager = new DocumentRelationManager(getFileNameFromPath(mDocumentFile));
		}

		int cursorIndex = ((MyPosition) refLocation).mIndex;
		int documentLength = mDocumentContent.length();

		while (cursorIndex < documentLength) {
			cursorIndex = skipSpaces(cursorIndex);

			// Text characters are stepped over one at a time; only tags matter here.
			if (mDocumentContent.charAt(cursorIndex) != '<') {
				++cursorIndex;
				continue;
			}

			String tag = getTag(cursorIndex);
			TagInfo tagInfo = getTagInfo(tag);
			cursorIndex += tag.length();

			if (tagInfo.mIsOpening && tagInfo.mTag.equals("a:blip")) {
				// found a block of image: replace the image url reference
				int length = tag.length();
				// The returned index points at the first attribute, for example the 'r' of r:embed
				// in "<a:blip r:embed=\"rId5\"/>".
				int pos = XmlHelper.skipToFirstAttribute(tag, 0, length);
				XmlAttribute attribute = new XmlAttribute();
				while (pos < length) {
					char curChar = tag.charAt(pos);
					if (curChar == '/' || curChar == '>')
						break;
					pos = XmlHelper.readAttribute(tag, pos, length, attribute);
					if (attribute.mName.equals("r:embed")) {
						mDocumentRelationManager.replaceImage(attribute.mValue, imagePath, foExploitation);
						checkConsistency();
						// The returned position is just past the a:blip tag, so the next call
						// finds the following image.
						return new MyPosition(cursorIndex);
					}
				}
			}
		}

		// image not found
		return refLocation;
	}

	@Override
	public Position insertImage(Field field, String imageName, ScriptContext.FileFinderData fileFinderData, String width, String height) throws Exception {
		if (mDocumentRelationManager == null) {
			mDocumentRelationManager = new DocumentRelationManager(getFileNameFromPath(mDocumentFile));
		}

		if (mContentTypeManager == null) {
			mContentTypeManager = new ContentTypeManager();
		}
		
		File file = new File(fileFinderData.mFilename);
		// The extension is the text after the last dot, for example "logo.v2.png" gives "png". A
		// name without a dot yields the whole name, which then fails the extension check.
		String newExtension = imageName.substring(imageName.lastIndexOf(".") + 1, imageName.length());

		
		// A missing source file or an unsupported extension turns the field into an error.
		if (!file.exists()) {
			return markAsError(field, "Image file not found");
		}

		// Only names that leave the work directory are rejected. "../x.png" still passes, because
		// it resolves to word/x.png inside the tree.
		if (!isInsideWorkDirectory(mWorkDirectory + "/word/media/" + imageName)) {
			return markAsError(field, "Invalid image name");
		}
		
		// The check is case-sensitive against lower-case names, so "photo.PNG" is rejected.
		// useExtension adds a Default content-type entry if none exists.
		if(mContentTypeManager.isSupportedImageExtension(newExtension)) {
			mContentTypeManager.useExtension(newExtension);
		} else {
			return markAsError(field, "Not supported image extension");
		}
		
		
		// Must run before the counter is incremented, because the markup embeds mImageCounterId as
		// its relation id.
		String imageRepresentationTags = getImageRepresentationTags(width, height);

		replace(((MyPosition) field.mStartPosition).mIndex, ((MyPosition) field.mEndPosition).mIndex, imageRepresentationTags, false);
		
		DocumentRelation newRelation = new DocumentRelation();
		// With the counter at 3 the id is "SIS3", matching the r:id written into the markup.
		newRelation.mId = "SIS" + mImageCounterId;
		newRelation.mTarget = "media/" + imageName;
		newRelation.mType = smSupportedRelationTypesTbl.get(RelationType.IMAGE);
		mDocumentRelationManager.mDocumentRelationTbl.put(newRelation.mId, newRelation);

		mImageCounterId += 1;

		String sPath = mWorkDirectory + "/word/" + newRelation.mTarget;
		
		// Temporary files are moved and others are copied. REPLACE_EXISTING lets an image with the
		// same name overwrite an earlier one in word/media.
		if (fileFinderData.mIsTemporaryFile) {
			Files.move(Paths.get(fileFinderData.mFilename), Paths.get(sPath), StandardCopyOption.REPLACE_EXISTING);	
		} else {
			Files.copy(Paths.get(fileFinderData.mFilename), Paths.get(sPath), StandardCopyOption.REPLACE_EXISTING);
		}
		
		
		// Points just after the inserted markup, where the reopened w:t begins.
		return new MyPosition(((MyPosition) field.mStartPosition).mIndex + imageRepresentationTags.length());
	}

	private String getImageRepresentationTags(String width, String height) {
		// The field lies inside a w:t element: the picture gets a run of its own between the text
		// before and after it.
		StringBuilder str = new StringBuilder();
		str.append("</w:t></w:r><w:r><w:pict>");
		// width and height go into the style unescaped, for example "120pt" and "80pt" give
		// style="width:120pt; height:80pt".
		str.append(String.format("<v:shape id=\"myShape1\" type=\"#_x0000_t75\" style=\"width:%s; height:%s\">", width, height));
		str.append(String.format("<v:imagedata r:id=\"SIS%s\"/>", String.valueOf(mImageCounterId)));
		str.append("</v:shape>");
		str.append("</w:pict></w:r><w:r><w:t xml:space=\"preserve\">");

		return str.toString();
	}
	
	/**
	 * Called by DocumentRelationManager.replaceImage; recreates the manager if flush has already
	 * cleared it.
	 */
	private void useExtension(String extension) throws Exception {
		if (mContentTypeManager == null) {
			mContentTypeManager = new ContentTypeManager();
		}
		mContentTypeManager.useExtension(extension);
	}
	
	private String convertToXml(String originalValue) {
		int length = originalValue.length();

		// Finds the first character that needs escaping. The inner break leaves the switch and the
		// outer break leaves the loop.
		int firstToReplaceIndex = 0;
		while (firstToReplaceIndex < length) {
			switch (originalValue.charAt(firstToReplaceIndex)) {
			case '<':
			case '>':
			case '&':
				break;
			default:
				++firstToReplaceIndex;
				continue;
			}
			break;
		}

		// OPTIMIZATION: return original string when no replace is required.
		if (firstToReplaceIndex == length)
			return originalValue;

		// The prefix before that character is copied unchanged. Only <, > and & are escaped and
		// quotes are left as they are: "a<b&c" becomes "a&lt;b&amp;c".
		StringBuilder str = new StringBuilder();
		// Appending the whole value and then truncating keeps just the prefix, so nothing before
		// the first special character is copied twice.
		str.append(originalValue);
		str.setLength(firstToReplaceIndex);

		// write rest of string, replacing all characters that needs translation to
		// correct XML form.
		for (int i = firstToReplaceIndex; i < length; ++i) {
			char c = originalValue.charAt(i);
			switch (c) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			default:
				str.append(c);
				break;
			}
		}

		return str.toString();
	}

	@Override
	public Position copy(Position refStartPosition, Position refEndPosition, Position refInsertPosition) {
		int startIndex = ((MyPosition) refStartPosition).mIndex;
		int endIndex = ((MyPosition) refEndPosition).mIndex;
		int insertIndex = ((MyPosition) refInsertPosition).mIndex;

		assert startIndex >= 0 && startIndex < mDocumentContent.length();
		assert endIndex >= 0 && endIndex <= mDocumentContent.length();
		assert insertIndex >= 0 && insertIndex <= mDocumentContent.length();
		assert insertIndex <= startIndex || insertIndex >= endIndex; // warrant that inserted position is outside the
																		// source range.

		String value = mDocumentContent.substring(startIndex, endIndex);

		if (smLogger.isLoggable(ZLogger.DEBUG)) {
			smLogger.debug("", "insert: %s", value);
			smLogger.debug("", "at %d", insertIndex);
		}

		mDocumentContent.insert(insertIndex, value);
		checkConsistency();

		// update all positions after this value (default method no used).
		updatePositionsAfterChange(refInsertPosition, new MyChangeData(0, value.length()));

		// return position after inserted block
		return new MyPosition(insertIndex + value.length());
	}

	/**
	 * Parses the file with DOCTYPE declarations disallowed. For attPath other than "Target" it
	 * returns that attribute of the first element named tagName. For "Target" it returns the
	 * Target of the element whose Id equals relID. No match, or any parse failure, gives "".
	 * Exceptions are printed, not thrown, and a missing attribute reads as "" under DOM rules.
	 */
	public String getXMLData(String path, String tagName, String attPath, String relID) throws SAXException, IOException {
		
		String result = "";
		try {
			File xmlFile = new File(path);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			org.w3c.dom.Document doc;
		
			doc = docBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName(tagName);
			
			for(int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					
					if(!attPath.equals("Target")) {
						return eElement.getAttribute(attPath);
					}
					
					if(eElement.getAttribute("Id").equals(relID)){
						return eElement.getAttribute(attPath);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	@Override
	public Position setChartData(Field field, String values) throws Exception {
		MyPosition startPos = (MyPosition) field.mStartPosition;
		int cursorIndex = startPos.mIndex;
		replace(cursorIndex, ((MyPosition) field.mEndPosition).mIndex, "", false);
		
		int documentLength = mDocumentContent.length();
		String tag = null;
		int tagIndex = 0;
		
		while (cursorIndex < documentLength) {
			cursorIndex = skipSpaces(cursorIndex);
			
			if (mDocumentContent.charAt(cursorIndex) != '<') {
				break;
			}
			
			tag = getTag(cursorIndex);
			TagInfo tagInfo = getTagInfo(tag);
			cursorIndex += tag.length();
			
			if (tagInfo.mIsOpening && tagInfo.mTag.equals("c:chart")) {
				tagIndex = cursorIndex;
				// the last value of the list is the chart number
				LinkedList<Float> dataList = ZFieldEncoder.decodeFloatList(values,";");
				Float chartID = dataList.getLast();
				String path = mWorkDirectory + "/word/charts/" + "chart" + String.valueOf(chartID.intValue()) + ".xml";
				modifyXMLFile(path, dataList);
			}

		}

		return field.mEndPosition;
	}

	/**
	 * Follows a fixed element path down to the cached values of the first pie series, then
	 * overwrites the first child of each c:pt in document order and rewrites the file in place
	 * with indentation.
	 */
	private void modifyXMLFile(String path, LinkedList<Float> dataList) throws IOException {
		final org.w3c.dom.Document document;
		
		// Failures are rethrown as IOException, so the caller learns the chart was not updated.
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setValidating(true);
			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			File xmlFile = new File(path);

			//Load file
			document = docBuilder.parse(xmlFile);
			
			// Each name is looked up among the children found at the previous step, starting from
			// the document node.
			String tagPath = "c:chartSpace/c:chart/c:plotArea/c:pieChart/c:ser/c:val/c:numRef/c:numCache";
			String[] tags = tagPath.split("/");
			NodeList childNodes = document.getChildNodes();
			Node child = null;
			
			for(String tag : tags) {
				child = XmlHandler.getNode(tag, childNodes);
				childNodes = child.getChildNodes();
			}
			
			NodeList data = child.getChildNodes();
			int ptIndex = 0;
			
			for(int i = 0; i < data.getLength(); i++) {
				Node pt = data.item(i);
				if(pt.getNodeName().equals("c:pt")) {
					Node value = pt.getFirstChild();
					System.out.println(value.getTextContent());
					// Values are taken from index 0 in order, for example [10, 20, 30, 2] with
					// three points writes "10.0", "20.0" and "30.0". A point beyond the list size
					// makes get throw, which ends up as an IOException.
					value.setTextContent(String.valueOf(dataList.get(ptIndex++)));		
					System.out.println(value.getTextContent());
					}
				}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(path);
			transformer.transform(new DOMSource(document), result);
		}
		catch(Exception e) {
			throw new IOException(e);
		}

		return;
	}

	
	// removeLine(position) is moving the row and replacing the line by an empty
	// line
	// (containing style information only).
	// this function tries to find the line to remove, by finding row and column
	// information around provided position.
	// it returns the position to provide to replace or paste an advanced
	// replacement value.
	@Override
	public Position removeLine(Field field) {
		// The field text is deleted first, so it is gone even when no line can be removed.
		int index = ((MyPosition) field.mStartPosition).mIndex;
		replace(index, ((MyPosition) field.mEndPosition).mIndex, "", false); // clean before (status information will
																				// be conserved)

		// lookup toward end
		boolean hasAfter = false;
		int afterStart = 0;
		int afterEnd = 0;
		String tag = null;
		int documentLength = mDocumentContent.length();
		TagInfo tagInfo = null;
		// Steps forward over in-line tags looking for the end of the paragraph. Text, or a tag not
		// in smTagsInLineTbl, means the paragraph holds other content, so the search stops.
		while (index < documentLength) {
			index = skipSpaces(index);

			if (mDocumentContent.charAt(index) != '<') {
				break;
			}

			tag = getTag(index);
			tagInfo = getTagInfo(tag);

			// Only a real closing </w:p> can match, because the field lies inside the paragraph it
			// closes.
			if (tagInfo.mIsClosing && tagInfo.mTag.equals("w:p")) {
				hasAfter = true;
				assert tagInfo.mIsOpening != true;
				afterStart = index;
				afterEnd = afterStart + tag.length();
				break;
			}

			if (smTagsInLineTbl.get(tagInfo.mTag) == null) {
				smLogger.debug("", "NOLINE: after is not EOL, because of %s", tag);
				break;
			}

			index += tag.length();
		}

		// After the paragraph end, look for the next paragraph start. Deleting from the </w:p>
		// through that opening tag removes one paragraph boundary. Example:
		// "<w:p>{f}</w:p><w:p>B</w:p>" becomes "<w:p>B</w:p>" once the field and its runs are
		// gone. A self-closing "<w:p/>" gets "</w:p>" put back instead.
		if (hasAfter) {
			index = afterEnd;
			while (index < documentLength) {
				index = skipSpaces(index);

				if (mDocumentContent.charAt(index) != '<') {
					break;
				}

				tag = getTag(index);
				tagInfo = getTagInfo(tag);

				// during this search following field is just ignored (left as is).
				if (tagInfo.mIsOpening && tagInfo.mTag.equals("w:p")) {
					// OK, this a next position : can really clean
					int bufferOffset = index + tag.length();
					String insertTag = tagInfo.mIsClosing ? "</w:p>" : "";
					replace(afterStart, bufferOffset, insertTag, false); // clean after
					return new MyPosition(afterStart + insertTag.length());
				}

				if (smTagsInLineTbl.get(tagInfo.mTag) == null) {
					smLogger.debug("", "NOLINE: after is EOL, but not next, because of %s", tag);
					break;
				}

				index += tag.length();
			}
		}

		// lookup toward begin
		index = ((MyPosition) field.mStartPosition).mIndex - 1;
		boolean hasBefore = false;
		int beforeStart = 0;
		int beforeEnd = 0;
		while (index >= 0) {
			index = skipSpacesReverse(index);

			if (mDocumentContent.charAt(index) != '>') {
				break;
			}

			tag = getTagReverse(index);
			tagInfo = getTagInfo(tag);

			// Only a real opening tag, not "<w:p/>", can start the field's own paragraph. The name
			// test ignores attributes, so "<w:p w:rsidR=\"00A1\">" matches.
			if (tagInfo.mIsOpening && tagInfo.mTag.equals("w:p") && !tagInfo.mIsClosing) {
				hasBefore = true;
				beforeEnd = index + 1;
				beforeStart = beforeEnd - tag.length();
				break;
			}

			if (smTagsInLineTbl.get(tagInfo.mTag) == null) {
				smLogger.debug("", "NOLINE: before is not BOL, because of %s", tag);
				break;
			}

			index -= tag.length();
		}

		if (hasBefore) {
			// Both ends were found but no following paragraph, so the whole paragraph from its
			// opening tag through </w:p> is deleted. Example:
			// "<w:p><w:r><w:t>{f}</w:t></w:r></w:p></w:body>" loses the whole paragraph.
			if (hasAfter) { // if before and after, remove only the internal line
				replace(beforeStart, afterEnd, "", false);
				return new MyPosition(beforeStart);
			}

			// Only the start was found, so look back for the previous paragraph end and delete
			// from it through the current opening tag, joining the two paragraphs. A preceding
			// "<w:p/>" counts as an end and is replaced by "<w:p>".
			index = beforeStart - 1;
			while (index >= 0) {
				index = skipSpacesReverse(index);

				if (mDocumentContent.charAt(index) != '>') {
					break;
				}

				tag = getTagReverse(index);
				tagInfo = getTagInfo(tag);

				// during this search following field is just ignored (left as is).
				if (tagInfo.mIsClosing && tagInfo.mTag.equals("w:p")) {
					// OK, this a previous position : can really clean
					int bufferOffset = index - tag.length() + 1;
					String insertTag = tagInfo.mIsOpening ? "<w:p>" : "";
					replace(bufferOffset, beforeEnd, insertTag, false); // clean before
					return new MyPosition(bufferOffset + insertTag.length());
				}

				if (smTagsInLineTbl.get(tagInfo.mTag) == null) {
					smLogger.debug("", "NOLINE: before is BOL, but not before, because of %s", tag);
					break;
				}

				index -= tag.length();
			}
		}

		// if not possible to remove the line, return end position of the field
		return field.mEndPosition;
	}

	/**
	 * Character.isSpaceChar is true for Unicode space separators but not for tab or newline, so a
	 * line break between tags is read as text and stops the scans in removeLine. Returns the
	 * buffer length when only spaces remain.
	 */
	private int skipSpaces(int index) {
		int documentLength = mDocumentContent.length();

		while (index < documentLength && Character.isSpaceChar(mDocumentContent.charAt(index))) {
			++index;
		}

		return index;
	}

	/**
	 * Returns -1 when only spaces remain down to the start of the buffer.
	 */
	private int skipSpacesReverse(int index) {
		while (index >= 0 && Character.isSpaceChar(mDocumentContent.charAt(index))) {
			--index;
		}
		return index;
	}

	// store the content of the buffer to the sub document file
	@Override
	public void flushSubDocument() throws Exception {
		// OPTIMIZATION: use buffered copy from the one stored in memory directly
		char[] buffer = new char[4096];
		// Copies in 4096-character chunks through getChars, so no full String copy of the buffer
		// is built. The text is written as UTF-8.
		int contentIndex = 0;
		int contentLength = mDocumentContent.length();

		try (FileOutputStream outStream = new FileOutputStream(mDocumentFile);
				Writer streamWriter = new OutputStreamWriter(outStream, StandardCharsets.UTF_8)) {

			while (contentIndex < contentLength) {
				int length = contentLength - contentIndex;
				if (length > buffer.length)
					length = buffer.length;
				mDocumentContent.getChars(contentIndex, contentIndex + length, buffer, 0);
				streamWriter.write(buffer, 0, length);
				contentIndex += length;
			}

		}

		// only save relations if they were loaded
		if (mDocumentRelationManager != null) {
			// Saving here ties the relationships to the part they were read for. Nulling the
			// manager makes the next part read its own file.
			mDocumentRelationManager.saveFile();
			mDocumentRelationManager = null;

		}

		// Emptying the buffer is what allows the next loadDocument to start clean.
		mDocumentContent.setLength(0);

	}

	@Override
	public void flush() throws Exception {
		// write last sub document, if it was not already done by caller ...
		if (mDocumentContent.length() > 0) {
			// A part flushed already has an empty buffer, so it is not written a second time.
			flushSubDocument();
		}

		if (mContentTypeManager != null) {
			// Saved before zipping, so the archive includes any new Default entries.
			mContentTypeManager.saveFile();
			mContentTypeManager = null;
		}
		
		ZFile.zipDirectoryContent(mWorkDirectory.getPath(), getOutputFile().getPath());

		ZFile.deleteRecursive(mWorkDirectory);
		deleteTempFile();
		
		// With the directory already deleted, close and finalize then have nothing left to do.
		mWorkDirectory = null;
	}

	private void loadDocument(String filename) throws Exception {
		// The file is read fully as UTF-8 and appended until read returns -1.
		mDocumentFile = filename;

		try (FileInputStream inStream = new FileInputStream(mDocumentFile);
				Reader fileReader = new InputStreamReader(inStream, StandardCharsets.UTF_8)) {

			char[] buffer = new char[4096];

			for (;;) {
				int c = fileReader.read(buffer);
				if (c <= 0)
					break;
				mDocumentContent.append(buffer, 0, c);
			}
		}
	}

	/**
	 * Returns the index just past the closing '>', for example 5 for "<w:t>x" starting at 0.
	 * Without a '>', an error is recorded and the buffer length is returned.
	 */
	private int skipTag(int startPosition) {
		assert mDocumentContent.charAt(startPosition) == '<';

		// skip beginning < sign
		int index = startPosition + 1;

		// skip tag content, until a > is found.
		int cursorIndex = mDocumentContent.length();
		while (index < cursorIndex) {
			char currentChar = mDocumentContent.charAt(index++);
			if (currentChar == '>')
				return index;
		}

		addError("Internal error - Document is ending with an unclosed tag");
		return cursorIndex;
	}

	// provide the tag found starting on position index
	private String getTag(int startPosition) {
		return getTag(mDocumentContent, startPosition);
	}

	// also used to parse the content types and relations files
	private static String getTag(StringBuilder str, int startPosition) {
		int documentLength = str.length();
		int cursorIndex = startPosition;

		char currentChar = str.charAt(cursorIndex);
		if (currentChar != '<')
			return null;

		++cursorIndex;

		while (cursorIndex < documentLength) {
			currentChar = str.charAt(cursorIndex++);
			switch (currentChar) {
			case '<':
				throw new AssertionError();
			case '>':
				return str.substring(startPosition, cursorIndex);
			default:
				break; // proceed
			}
		}

		return null;
	}

	// search backward the tag ending on position lastCharPosition
	private String getTagReverse(int lastCharPosition) {
		int cursorIndex = lastCharPosition;

		char currentChar = mDocumentContent.charAt(cursorIndex);
		if (currentChar != '>')
			return null;

		--cursorIndex;

		while (cursorIndex >= 0) {
			currentChar = mDocumentContent.charAt(cursorIndex--);
			if (currentChar == '<') {
				return mDocumentContent.substring(cursorIndex + 1, lastCharPosition + 1);
			}
		}

		return null;
	}

	// object parsed on structure of a tag
	private static class TagInfo {
		String mTag;
		boolean mIsClosing;
		boolean mIsOpening;
	}

	/**
	 * Examples: "<w:p>" gives w:p, opening. "</w:p>" gives w:p, closing. "<w:p/>" and "<w:br
	 * w:type=\"page\"/>" give w:p and w:br with both flags set. The name ends at the first space,
	 * or before "/>" or ">".
	 */
	private static TagInfo getTagInfo(String tag) {
		TagInfo returnValue = new TagInfo();

		// index of the current char
		int tagLength = 0;
		int cursorIndex = 0;

		// first character (if different from < , this is an error
		assert tag.charAt(cursorIndex) == '<';
		++cursorIndex;

		// second character (/ signals a closing tag)
		if (tag.charAt(cursorIndex) == '/') {
			returnValue.mIsClosing = true;
			returnValue.mIsOpening = false;
			++cursorIndex;
		} else {
			returnValue.mIsClosing = false;
			returnValue.mIsOpening = true;
		}

		// last character (if different from > , this is an error
		tagLength = tag.length() - 1;
		assert tag.charAt(tagLength) == '>';
		--tagLength;

		// character before > (/ signals an empty tag: it is closing as well)
		if (tag.charAt(tagLength) == '/') {
			returnValue.mIsClosing = true;
			--tagLength;
		}

		// find first space.
		int contentStart = cursorIndex;
		int contentEnd = contentStart;
		// If no space is found, contentEnd ends one past tagLength, so the name runs up to the '/'
		// or '>' that was cut off.
		while (contentEnd <= tagLength) {
			char currentChar = tag.charAt(contentEnd++);
			if (Character.isSpaceChar(currentChar)) {
				--contentEnd;
				break;
			}
		}

		returnValue.mTag = tag.substring(contentStart, contentEnd);
		return returnValue;
	}

	// helpers to read the attributes of a tag
	private static class XmlHelper {
		// reading an attribute or a tag name starting on char startPos
		// return next startPos to use.
		static public int readAttribute(String content, int startPos, int contentEnd, XmlAttribute att) {
			StringBuilder name = new StringBuilder();
			int pos = readElement(content, startPos, contentEnd, name);

			att.mName = name.toString();
			att.mValue = null;

			pos = skipSpaces(content, pos, contentEnd);
			if (content.charAt(pos) == '=') {
				// reads the value part
				pos = readElement(content, pos + 1, contentEnd, name);
				att.mValue = name.toString();
			}

			return pos;
		}

		// Assign startPos to the beginning of first attribute, if present or to the
		// character >
		public static int skipToFirstAttribute(String content, int startPos, int contentEnd) {
			// skip tag name
			int pos = startPos;
			while (pos < contentEnd) {
				char curChar = content.charAt(pos);
				if (Character.isSpaceChar(curChar))
					break;
				++pos;
			}
			// skip the space following the tag name
			++pos;
			return skipSpaces(content, pos, contentEnd);
		}

		static public int skipSpaces(String content, int startPos, int contentEnd) {
			int pos = startPos;

			while (pos < contentEnd) {
				char curChar = content.charAt(pos);
				if (!Character.isSpaceChar(curChar)) {
					break;
				}
				++pos;
			}

			return pos;
		}

		// recognize an xml element starting on the character skipping spaces
		// and terminating on space, tab, / = or > outside of double quotes
		private static int readElement(String content, int startPos, int contentEnd, StringBuilder element) {
			int pos = skipSpaces(content, startPos, contentEnd);

			// copy all characters until a terminating character is found.
			element.setLength(0);
			boolean doublequote = false;
			while (pos < contentEnd) {
				char curChar = content.charAt(pos++);
				switch (curChar) {
				case '>':
				case '/':
				case '=':
				case '\t':
				case ' ':
					if (!doublequote)
						return pos - 1;
					// in a double quote, do as a normal character.

				default:
					element.append((char) curChar);
					break;

				case '\"':
					doublequote = !doublequote;
					break;
				}
			}

			return pos;
		}

	}

	/**
	 * One instance is reused for every attribute of a tag; mValue is reset to null on each read.
	 */
	private static class XmlAttribute {
		String mName;
		String mValue;
	}

	/**
	 * One Default or Override entry of [Content_Types].xml.
	 */
	private static class ContentType {
		String mExtension;
		String mContentType; // application/pdf
		String mPartName;

		private static final String gmDocumentXmlContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";

		
		
		/**
		 * Only Override parts with one of these types become sub documents to process.
		 */
		private static List<String> smSupportedXmlContentTypes = new LinkedList<String>();

		static {
			smSupportedXmlContentTypes.add(gmDocumentXmlContentType);
			smSupportedXmlContentTypes
	.add("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml");
			smSupportedXmlContentTypes
	.add("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml");
		}

		/**
		 * Used only when a new extension gets a Default entry. Keys are lower-case and callers
		 * lower-case before the lookup.
		 */
		private static HashMap<String, String> smTypeFromExtensionTbl = new HashMap<String, String>();

		static {
			smTypeFromExtensionTbl.put("evy", "application/envoy");
			smTypeFromExtensionTbl.put("fif", "application/fractals");
			smTypeFromExtensionTbl.put("spl", "application/futuresplash");
			smTypeFromExtensionTbl.put("hta", "application/hta");
			smTypeFromExtensionTbl.put("acx", "application/internet-property-stream");
			smTypeFromExtensionTbl.put("hqx", "application/mac-binhex40");
			smTypeFromExtensionTbl.put("doc", "application/msword");
			smTypeFromExtensionTbl.put("dot", "application/msword");
			smTypeFromExtensionTbl.put("bin", "application/octet-stream");
			smTypeFromExtensionTbl.put("class", "application/octet-stream");
			smTypeFromExtensionTbl.put("dms", "application/octet-stream");
			smTypeFromExtensionTbl.put("exe", "application/octet-stream");
			smTypeFromExtensionTbl.put("lha", "application/octet-stream");
			smTypeFromExtensionTbl.put("lzh", "application/octet-stream");
			smTypeFromExtensionTbl.put("oda", "application/oda");
			smTypeFromExtensionTbl.put("axs", "application/olescript");
			smTypeFromExtensionTbl.put("pdf", "application/pdf");
			smTypeFromExtensionTbl.put("prf", "application/pics-rules");
			smTypeFromExtensionTbl.put("p10", "application/pkcs10");
			smTypeFromExtensionTbl.put("crl", "application/pkix-crl");
			smTypeFromExtensionTbl.put("ai", "application/postscript");
			smTypeFromExtensionTbl.put("eps", "application/postscript");
			smTypeFromExtensionTbl.put("ps", "application/postscript");
			smTypeFromExtensionTbl.put("rtf", "application/rtf");
			smTypeFromExtensionTbl.put("setpay", "application/set-payment-initiation");
			smTypeFromExtensionTbl.put("setreg", "application/set-registration-initiation");
			smTypeFromExtensionTbl.put("xla", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("xlc", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("xlm", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("xls", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("xlt", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("xlw", "application/vnd.ms-excel");
			smTypeFromExtensionTbl.put("msg", "application/vnd.ms-outlook");
			smTypeFromExtensionTbl.put("sst", "application/vnd.ms-pkicertstore");
			smTypeFromExtensionTbl.put("cat", "application/vnd.ms-pkiseccat");
			smTypeFromExtensionTbl.put("stl", "application/vnd.ms-pkistl");
			smTypeFromExtensionTbl.put("pot", "application/vnd.ms-powerpoint");
			smTypeFromExtensionTbl.put("pps", "application/vnd.ms-powerpoint");
			smTypeFromExtensionTbl.put("ppt", "application/vnd.ms-powerpoint");
			smTypeFromExtensionTbl.put("mpp", "application/vnd.ms-project");
			smTypeFromExtensionTbl.put("wcm", "application/vnd.ms-works");
			smTypeFromExtensionTbl.put("wdb", "application/vnd.ms-works");
			smTypeFromExtensionTbl.put("wks", "application/vnd.ms-works");
			smTypeFromExtensionTbl.put("wps", "application/vnd.ms-works");
			smTypeFromExtensionTbl.put("hlp", "application/winhlp");
			smTypeFromExtensionTbl.put("bcpio", "application/x-bcpio");
			smTypeFromExtensionTbl.put("cdf", "application/x-cdf");
			smTypeFromExtensionTbl.put("z", "application/x-compress");
			smTypeFromExtensionTbl.put("tgz", "application/x-compressed");
			smTypeFromExtensionTbl.put("cpio", "application/x-cpio");
			smTypeFromExtensionTbl.put("csh", "application/x-csh");
			smTypeFromExtensionTbl.put("dcr", "application/x-director");
			smTypeFromExtensionTbl.put("dir", "application/x-director");
			smTypeFromExtensionTbl.put("dxr", "application/x-director");
			smTypeFromExtensionTbl.put("dvi", "application/x-dvi");
			smTypeFromExtensionTbl.put("gtar", "application/x-gtar");
			smTypeFromExtensionTbl.put("gz", "application/x-gzip");
			smTypeFromExtensionTbl.put("hdf", "application/x-hdf");
			smTypeFromExtensionTbl.put("ins", "application/x-internet-signup");
			smTypeFromExtensionTbl.put("isp", "application/x-internet-signup");
			smTypeFromExtensionTbl.put("iii", "application/x-iphone");
			smTypeFromExtensionTbl.put("js", "application/x-javascript");
			smTypeFromExtensionTbl.put("latex", "application/x-latex");
			smTypeFromExtensionTbl.put("mdb", "application/x-msaccess");
			smTypeFromExtensionTbl.put("crd", "application/x-mscardfile");
			smTypeFromExtensionTbl.put("clp", "application/x-msclip");
			smTypeFromExtensionTbl.put("dll", "application/x-msdownload");
			smTypeFromExtensionTbl.put("m13", "application/x-msmediaview");
			smTypeFromExtensionTbl.put("m14", "application/x-msmediaview");
			smTypeFromExtensionTbl.put("mvb", "application/x-msmediaview");
			smTypeFromExtensionTbl.put("wmf", "application/x-msmetafile");
			smTypeFromExtensionTbl.put("mny", "application/x-msmoney");
			smTypeFromExtensionTbl.put("pub", "application/x-mspublisher");
			smTypeFromExtensionTbl.put("scd", "application/x-msschedule");
			smTypeFromExtensionTbl.put("trm", "application/x-msterminal");
			smTypeFromExtensionTbl.put("wri", "application/x-mswrite");
			smTypeFromExtensionTbl.put("cdf", "application/x-netcdf");
			smTypeFromExtensionTbl.put("nc", "application/x-netcdf");
			smTypeFromExtensionTbl.put("pma", "application/x-perfmon");
			smTypeFromExtensionTbl.put("pmc", "application/x-perfmon");
			smTypeFromExtensionTbl.put("pml", "application/x-perfmon");
			smTypeFromExtensionTbl.put("pmr", "application/x-perfmon");
			smTypeFromExtensionTbl.put("pmw", "application/x-perfmon");
			smTypeFromExtensionTbl.put("p12", "application/x-pkcs12");
			smTypeFromExtensionTbl.put("pfx", "application/x-pkcs12");
			smTypeFromExtensionTbl.put("p7b", "application/x-pkcs7-certificates");
			smTypeFromExtensionTbl.put("spc", "application/x-pkcs7-certificates");
			smTypeFromExtensionTbl.put("p7r", "application/x-pkcs7-certreqresp");
			smTypeFromExtensionTbl.put("p7c", "application/x-pkcs7-mime");
			smTypeFromExtensionTbl.put("p7m", "application/x-pkcs7-mime");
			smTypeFromExtensionTbl.put("p7s", "application/x-pkcs7-signature");
			smTypeFromExtensionTbl.put("sh", "application/x-sh");
			smTypeFromExtensionTbl.put("shar", "application/x-shar");
			smTypeFromExtensionTbl.put("swf", "application/x-shockwave-flash");
			smTypeFromExtensionTbl.put("sit", "application/x-stuffit");
			smTypeFromExtensionTbl.put("sv4cpio", "application/x-sv4cpio");
			smTypeFromExtensionTbl.put("sv4crc", "application/x-sv4crc");
			smTypeFromExtensionTbl.put("tar", "application/x-tar");
			smTypeFromExtensionTbl.put("tcl", "application/x-tcl");
			smTypeFromExtensionTbl.put("tex", "application/x-tex");
			smTypeFromExtensionTbl.put("texi", "application/x-texinfo");
			smTypeFromExtensionTbl.put("texinfo", "application/x-texinfo");
			smTypeFromExtensionTbl.put("roff", "application/x-troff");
			smTypeFromExtensionTbl.put("t", "application/x-troff");
			smTypeFromExtensionTbl.put("tr", "application/x-troff");
			smTypeFromExtensionTbl.put("man", "application/x-troff-man");
			smTypeFromExtensionTbl.put("me", "application/x-troff-me");
			smTypeFromExtensionTbl.put("ms", "application/x-troff-ms");
			smTypeFromExtensionTbl.put("ustar", "application/x-ustar");
			smTypeFromExtensionTbl.put("src", "application/x-wais-source");
			smTypeFromExtensionTbl.put("cer", "application/x-x509-ca-cert");
			smTypeFromExtensionTbl.put("crt", "application/x-x509-ca-cert");
			smTypeFromExtensionTbl.put("der", "application/x-x509-ca-cert");
			smTypeFromExtensionTbl.put("pko", "application/ynd.ms-pkipko");
			smTypeFromExtensionTbl.put("zip", "application/zip");
			smTypeFromExtensionTbl.put("au", "audio/basic");
			smTypeFromExtensionTbl.put("snd", "audio/basic");
			smTypeFromExtensionTbl.put("mid", "audio/mid");
			smTypeFromExtensionTbl.put("rmi", "audio/mid");
			smTypeFromExtensionTbl.put("mp3", "audio/mpeg");
			smTypeFromExtensionTbl.put("aif", "audio/x-aiff");
			smTypeFromExtensionTbl.put("aifc", "audio/x-aiff");
			smTypeFromExtensionTbl.put("aiff", "audio/x-aiff");
			smTypeFromExtensionTbl.put("m3u", "audio/x-mpegurl");
			smTypeFromExtensionTbl.put("ra", "audio/x-pn-realaudio");
			smTypeFromExtensionTbl.put("ram", "audio/x-pn-realaudio");
			smTypeFromExtensionTbl.put("wav", "audio/x-wav");
			smTypeFromExtensionTbl.put("bmp", "image/bmp");
			smTypeFromExtensionTbl.put("cod", "image/cis-cod");
			smTypeFromExtensionTbl.put("gif", "image/gif");
			smTypeFromExtensionTbl.put("ief", "image/ief");
			smTypeFromExtensionTbl.put("jpe", "image/jpeg");
			smTypeFromExtensionTbl.put("jpeg", "image/jpeg");
			smTypeFromExtensionTbl.put("jpg", "image/jpeg");
			smTypeFromExtensionTbl.put("jfif", "image/pipeg");
			smTypeFromExtensionTbl.put("svg", "image/svg+xml");
			smTypeFromExtensionTbl.put("tif", "image/tiff");
			smTypeFromExtensionTbl.put("tiff", "image/tiff");
			smTypeFromExtensionTbl.put("ras", "image/x-cmu-raster");
			smTypeFromExtensionTbl.put("cmx", "image/x-cmx");
			smTypeFromExtensionTbl.put("ico", "image/x-icon");
			smTypeFromExtensionTbl.put("pnm", "image/x-portable-anymap");
			smTypeFromExtensionTbl.put("pbm", "image/x-portable-bitmap");
			smTypeFromExtensionTbl.put("pgm", "image/x-portable-graymap");
			smTypeFromExtensionTbl.put("ppm", "image/x-portable-pixmap");
			smTypeFromExtensionTbl.put("png", "image/png");
			smTypeFromExtensionTbl.put("rgb", "image/x-rgb");
			smTypeFromExtensionTbl.put("xbm", "image/x-xbitmap");
			smTypeFromExtensionTbl.put("xpm", "image/x-xpixmap");
			smTypeFromExtensionTbl.put("xwd", "image/x-xwindowdump");
			smTypeFromExtensionTbl.put("mht", "message/rfc822");
			smTypeFromExtensionTbl.put("mhtml", "message/rfc822");
			smTypeFromExtensionTbl.put("nws", "message/rfc822");
			smTypeFromExtensionTbl.put("css", "text/css");
			smTypeFromExtensionTbl.put("323", "text/h323");
			smTypeFromExtensionTbl.put("htm", "text/html");
			smTypeFromExtensionTbl.put("html", "text/html");
			smTypeFromExtensionTbl.put("stm", "text/html");
			smTypeFromExtensionTbl.put("uls", "text/iuls");
			smTypeFromExtensionTbl.put("bas", "text/plain");
			smTypeFromExtensionTbl.put("c", "text/plain");
			smTypeFromExtensionTbl.put("h", "text/plain");
			smTypeFromExtensionTbl.put("txt", "text/plain");
			smTypeFromExtensionTbl.put("rtx", "text/richtext");
			smTypeFromExtensionTbl.put("sct", "text/scriptlet");
			smTypeFromExtensionTbl.put("tsv", "text/tab-separated-values");
			smTypeFromExtensionTbl.put("htt", "text/webviewhtml");
			smTypeFromExtensionTbl.put("htc", "text/x-component");
			smTypeFromExtensionTbl.put("etx", "text/x-setext");
			smTypeFromExtensionTbl.put("vcf", "text/x-vcard");
			smTypeFromExtensionTbl.put("mp2", "video/mpeg");
			smTypeFromExtensionTbl.put("mpa", "video/mpeg");
			smTypeFromExtensionTbl.put("mpe", "video/mpeg");
			smTypeFromExtensionTbl.put("mpeg", "video/mpeg");
			smTypeFromExtensionTbl.put("mpg", "video/mpeg");
			smTypeFromExtensionTbl.put("mpv2", "video/mpeg");
			smTypeFromExtensionTbl.put("mov", "video/quicktime");
			smTypeFromExtensionTbl.put("qt", "video/quicktime");
			smTypeFromExtensionTbl.put("lsf", "video/x-la-asf");
			smTypeFromExtensionTbl.put("lsx", "video/x-la-asf");
			smTypeFromExtensionTbl.put("asf", "video/x-ms-asf");
			smTypeFromExtensionTbl.put("asr", "video/x-ms-asf");
			smTypeFromExtensionTbl.put("asx", "video/x-ms-asf");
			smTypeFromExtensionTbl.put("avi", "video/x-msvideo");
			smTypeFromExtensionTbl.put("movie", "video/x-sgi-movie");
			smTypeFromExtensionTbl.put("flr", "x-world/x-vrml");
			smTypeFromExtensionTbl.put("vrml", "x-world/x-vrml");
			smTypeFromExtensionTbl.put("wrl", "x-world/x-vrml");
			smTypeFromExtensionTbl.put("wrz", "x-world/x-vrml");
			smTypeFromExtensionTbl.put("xaf", "x-world/x-vrml");
			smTypeFromExtensionTbl.put("xof", "x-world/x-vrml");
		}

		/**
		 * Any attribute other than Extension, ContentType or PartName throws AssertionError, which
		 * aborts the whole load.
		 */
		public static ContentType parse(String tag) {
			ContentType returnValue = new ContentType();

			int length = tag.length();
			int pos = XmlHelper.skipToFirstAttribute(tag, 0, length);

			XmlAttribute attribute = new XmlAttribute();
			while (pos < length) {
				char curChar = tag.charAt(pos);
				// at end: just leave.
				if (curChar == '/' || curChar == '>')
					break;

				// otherwise controls if just recognize 3 accepted values.
				pos = XmlHelper.readAttribute(tag, pos, length, attribute);
				if (attribute.mName.equals("Extension")) {
					returnValue.mExtension = attribute.mValue;
				} else if (attribute.mName.equals("ContentType")) {
					returnValue.mContentType = attribute.mValue;
				} else if (attribute.mName.equals("PartName")) {
					returnValue.mPartName = attribute.mValue;
				} else {
					throw new AssertionError();
				}
			}

			return returnValue;
		}

		// control if the content type is one of the parsed xml parts (main document,
		// header, footer)
		public static boolean isXmlContentTypeSupported(String xmlContentType) throws Exception {
			// The content type must match one listed type exactly, character for character.
			if (smSupportedXmlContentTypes.contains(xmlContentType))
				return true;

			return false;
		}

		/**
		 * An extension missing from the table, for example "webp", throws ZException.
		 */
		public static String getTypeFromExtension(String extension) throws Exception {
			String returnValue = smTypeFromExtensionTbl.get(extension);
			if (returnValue == null)
				throw new ZException(String.format("Unmanaged file extension: %s", extension));
			return returnValue;
		}
	}

	/**
	 * One Relationship entry of a part's .rels file. mTargetMode is optional and is written back
	 * only when set.
	 */
	private static class DocumentRelation {
		String mId;
		String mType;
		String mTarget;
		String mTargetMode;

		public static DocumentRelation parse(String tag) {
			DocumentRelation returnValue = new DocumentRelation();
			int length = tag.length();
			int pos = XmlHelper.skipToFirstAttribute(tag, 0, length);

			XmlAttribute attribute = new XmlAttribute();
			// Same loop as ContentType.parse. It stops on '/' or '>', and any attribute other than
			// Id, Type, Target and TargetMode throws AssertionError.
			while (pos < length) {
				char curChar = tag.charAt(pos);
				// at end: just leave.
				if (curChar == '/' || curChar == '>')
					break;

				// otherwise controls if just recognize 3 accepted values.
				pos = XmlHelper.readAttribute(tag, pos, length, attribute);
				if (attribute.mName.equals("Id")) {
					returnValue.mId = attribute.mValue;
				} else if (attribute.mName.equals("Type")) {
					returnValue.mType = attribute.mValue;
				} else if (attribute.mName.equals("Target")) {
					returnValue.mTarget = attribute.mValue;
				} else if (attribute.mName.equals("TargetMode")) {
					returnValue.mTargetMode = attribute.mValue;
				} else {
					throw new AssertionError();
				}
			}

			return returnValue;
		}
	}

	/**
	 * Splits [Content_Types].xml into three pieces. The header is every tag before the first
	 * Default, the Defaults go into a table, and the footer is every other tag after it, including
	 * Overrides and the closing tag. Only tags are kept, so text between them is dropped when the
	 * file is written back.
	 */
	private class ContentTypeManager {
		private String mContentTypeFile;
		private String mFileHeader;
		private String mFileFooter;
		private HashMap<String, ContentType> mContentTypeTbl = new HashMap<String, ContentType>();
		private List<String> mContentFilesList = new LinkedList<String>();

		/**
		 * Compared case-sensitively, so only these lower-case names pass.
		 */
		private List<String> mSupportedImageExtensions = new ArrayList<String>(Arrays.asList("jpg", "jpeg", "png"));

		// read the file to update
		public ContentTypeManager() throws Exception {
			// The file sits at the root of the extracted package.
			mContentTypeFile = mWorkDirectory + "/[Content_Types].xml";

			loadFile();
		}

		// read the file
		public void loadFile() throws Exception {
			// Read the complete file
			StringBuilder content = new StringBuilder();

			try (FileInputStream inStream = new FileInputStream(mContentTypeFile);
					Reader fileReader = new InputStreamReader(inStream, StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (;;) {
					int c = fileReader.read(buffer);
					if (c <= 0)
						break;
					content.append(buffer, 0, c);
				}
			}
				int cursorIndex = 0;
				int documentLength = content.length();
	
				boolean isParsingHeader = true;
				StringBuilder stringBuilder = new StringBuilder();
	
				while (cursorIndex < documentLength) {
					char currentChar = content.charAt(cursorIndex);
					if (currentChar != '<') {
						++cursorIndex;
						continue;
					}
	
					String tag = DocxHandler.getTag(content, cursorIndex);
					TagInfo tagInfo = getTagInfo(tag);
	
					// accumulate either in header or in footer.
					if (tagInfo.mTag.equals("Default")) {
						// The first Default ends the header. Overrides placed before it stay in
						// the header and are never added to mContentFilesList.
						if (isParsingHeader) {
							isParsingHeader = false;
							mFileHeader = stringBuilder.toString();
							stringBuilder.setLength(0);
						}
	
						ContentType type = ContentType.parse(tag);
						// Keys are lower-cased, so "PNG" and "png" entries collapse and the later
						// one is kept.
						mContentTypeTbl.put(type.mExtension.toLowerCase(), type);
					}
	
					else {
						stringBuilder.append(tag);
	
						// if header is finished, keep track of file to modify
						if (!isParsingHeader) {
							if (tagInfo.mTag.equals("Override")) {
								ContentType type = ContentType.parse(tag);
								if (ContentType.isXmlContentTypeSupported(type.mContentType)
										&& isInsideWorkDirectory(mWorkDirectory + type.mPartName)) {
									mContentFilesList.add(mWorkDirectory + type.mPartName);
								}
							}
						}
					}
	
					cursorIndex += tag.length();
				}
	
				mFileFooter = stringBuilder.toString();
			}

		// generate the new file
		public void saveFile() throws Exception {
			// Every Default entry is rebuilt from the table, in HashMap iteration order rather
			// than the original order.
			try (FileOutputStream fos = new FileOutputStream(mContentTypeFile);
					OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);) {
				writer.write(mFileHeader);
				for (ContentType type : mContentTypeTbl.values()) {
					writer.write(
					String.format("<Default Extension=\"%s\" ContentType=\"%s\"/>", type.mExtension, type.mContentType));
				}
				writer.write(mFileFooter);
			}
		}

		/**
		 * Adds a Default only for an extension not yet listed, and leaves existing entries
		 * untouched. An unknown extension throws ZException before anything is added.
		 */
		public void useExtension(String string) throws Exception {
			
			String newKey = string.toLowerCase();
			ContentType type = mContentTypeTbl.get(newKey.toLowerCase());
			
			if (type == null) {
				type = new ContentType();
				type.mExtension = newKey;
				type.mContentType = ContentType.getTypeFromExtension(newKey);
				mContentTypeTbl.put(newKey.toLowerCase(), type);
			}
		}

		// Check if the extension of the image is supported by the generator
		public boolean isSupportedImageExtension(String extension) {
			if(mSupportedImageExtensions.contains(extension)) {
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Same header, table and footer split as ContentTypeManager, applied to the active part's
	 * .rels file and keyed by the Relationship Id.
	 */
	private class DocumentRelationManager {
		private String mRelsFile;
		private String mFileHeader;
		private String mFileFooter;
		private HashMap<String, DocumentRelation> mDocumentRelationTbl = new HashMap<String, DocumentRelation>();

		// read the file to update
		public DocumentRelationManager(String fileName) throws Exception {
			// For "header1.xml" this is "word/_rels/header1.xml.rels" in the work directory.
			mRelsFile = mWorkDirectory + "/word/_rels/" + fileName + ".rels";

			loadFile();
		}

		// read the file
		public void loadFile() throws Exception {
			// Read the complete file
			StringBuilder content = new StringBuilder();

			try (FileInputStream inStream = new FileInputStream(mRelsFile);
					Reader fileReader = new InputStreamReader(inStream, StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (;;) {
					int c = fileReader.read(buffer);
					if (c <= 0)
						break;
					content.append(buffer, 0, c);
				}
			}
				int cursorIndex = 0;
				int documentLength = content.length();

				boolean isParsingHeader = true;
				StringBuilder stringBuilder = new StringBuilder();

				while (cursorIndex < documentLength) {
					char currentChar = content.charAt(cursorIndex);
					if (currentChar != '<') {
						++cursorIndex;
						continue;
					}

					String tag = DocxHandler.getTag(content, cursorIndex);
					TagInfo tagInfo = getTagInfo(tag);

					// accumulate either in header or in footer.
					if (tagInfo.mTag.equals("Relationship")) {
						if (isParsingHeader) {
							isParsingHeader = false;
							mFileHeader = stringBuilder.toString();
							stringBuilder.setLength(0);
						}

						DocumentRelation type = DocumentRelation.parse(tag);
						// A repeated Id keeps the later entry.
						mDocumentRelationTbl.put(type.mId, type);
					}

					else {
						stringBuilder.append(tag);
					}

					cursorIndex += tag.length();
				}

				mFileFooter = stringBuilder.toString();
			}

		// generate the new file
		public void saveFile() throws Exception {
			try (FileOutputStream fos = new FileOutputStream(mRelsFile);
					OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);) {
				writer.write(mFileHeader);
				for (DocumentRelation type : mDocumentRelationTbl.values()) {
					writer.write(String.format("<Relationship Id=\"%s\" Type=\"%s\" Target=\"%s\"%s/>", type.mId, type.mType,
					type.mTarget, type.mTargetMode == null ? "" : String.format(" TargetMode=\"%s\"", type.mTargetMode)));
				}
				writer.write(mFileFooter);
			}
		}

		public void replaceImage(String relationId, String newImagePath, boolean foExploitation) throws Exception {
			// The id must come from an r:embed in the active part, or the assert fails.
			DocumentRelation imageRelation = mDocumentRelationTbl.get(relationId);
			assert imageRelation != null;

			String sPath = mWorkDirectory + "/word/";
			
			String sCurrentFile = sPath + imageRelation.mTarget;
			
			// use the right image extension, jpeg by default.
			String extension = ZFile.getExtension(newImagePath);
			if (extension.isEmpty())
				extension = "jpeg";

			// Example: part "header1.xml", id "rId7" and a new "/tmp/pic.png" give
			// "media/header1_rId7.png". The prefix keeps images from different parts apart.
			String newTarget = "media/" + getSubDocPrefix() + relationId + "." + extension;
			
			// Update path
			String sNewPath = sPath + newTarget;

			// erase previous file, when it lies inside the work directory
			if (imageRelation.mTarget != null && isInsideWorkDirectory(sCurrentFile)) {
				// The old file is deleted first, so a target that equals the new one is freed
				// before the move or copy.
				new File(sCurrentFile).delete();
			}
			imageRelation.mTarget = newTarget;

			// move or copy the new image in place
			if (foExploitation) {
				// Neither call passes REPLACE_EXISTING, so an existing file at the new path throws
				// FileAlreadyExistsException.
				Files.move(Paths.get(newImagePath), Paths.get(sNewPath));
			} else {
				Files.copy(Paths.get(newImagePath), Paths.get(sNewPath));
			}

			// Registers the extension in the content types so the package declares the new image
			// type.
			useExtension(extension);
		}

		// sub document file name without extension, followed by '_'
		private String getSubDocPrefix() {
			// The regex removes the last dot and what follows it. "document.xml" gives
			// "document_", "a.b.xml" gives "a.b_", and a name without a dot is kept whole before
			// the '_'.
			String activeSubDocument = getFileNameFromPath(mDocumentFile);
			return activeSubDocument.replaceFirst("[.][^.]+$", "") + "_";
		}
	}

	
}
