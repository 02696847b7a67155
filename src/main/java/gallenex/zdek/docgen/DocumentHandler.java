/*
 * Fills the fields of a document: each field is evaluated with a script interpreter and replaced
 * by its text, while subclasses do the format-specific work of finding fields, replacing or
 * copying ranges, and handling images, charts, lines and pages. Handlers are built through a
 * static table of factories keyed by file extension. The public interpretFields walks each
 * sub-document in two passes, flushing it after both and flushing the whole once at the end.
 * Fields starting with '#' are instructions such as if, for, code or set, dispatched to interpret
 * methods that may recurse into the ranges they enclose. Edits shift later text, so positions
 * still in use are registered through auto-updaters, and updatePositionsAfterChange adjusts every
 * registered position in one sweep.
 */
package gallenex.zdek.docgen;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZFieldEncoder;
import gallenex.zdek.dbag.ConceptualModel;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.parser.InputCharStream;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.script.Interpretor;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptManager;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.util.ZFile;

/**
 * Base for format-specific handlers; it implements AutoCloseable but defines no close(), so each
 * concrete subclass must supply it.
 */
public abstract class DocumentHandler implements AutoCloseable {

    /**
     * A field located by findField: mValue is its content, and the two positions bound the text
     * that replace() overwrites. An empty value is erased, a value starting with '#' is an
     * instruction, and any other value is evaluated as an expression.
     */
    public static class Field {

        public String mValue;
        public Position mStartPosition;
        public Position mEndPosition;
    }

    /**
     * Builds a handler for one file; extension is the key that selected this factory, and
     * outputFile may be null, in which case the handler picks its own output path.
     */
    public interface Factory {

        public DocumentHandler create(String filename, String extension, File outputFile) throws Exception;
    }

    /**
     * Shared by all handlers; a factory must be registered for an extension before createFor or
     * IsSupportedEtxension can find it.
     */
    private static HashMap<String, Factory> smHandlerFactoryTbl = new HashMap<>();
    private String mExtension;
    private File mOutputFile;
    private File mTempFile;
    private StringBuilder mErrorsFound;
    /**
     * Parser state for the instruction being interpreted. interpretInstruction sets it, and the
     * interpret methods keep reading their arguments from mReader and mLexer after the command
     * name. A nested instruction replaces these objects, so each method reads all its arguments
     * before it interprets any enclosed range.
     */
    InputCharStream mInputStream;
    private ReaderNotAutoCloseable mReader;
    private Lexer mLexer;
    /**
     * Set by the public interpretFields and used for every expression evaluated during the run.
     */
    private Interpretor mInterpretor;
    /**
     * Doubled braces stand for literal ones. They stay doubled through the first pass, and the
     * values that pass writes get their braces doubled, so that the last pass, which turns them
     * into single ones, never reads them as fields.
     */
    protected boolean mIsLastPass;

    /**
     * An outputFile of null makes the handler create a temporary output path at once.
     */
    public DocumentHandler(String fileName, String extension, File outputFile) throws Exception {
        mErrorsFound = new StringBuilder();
        mExtension = extension;
        if (outputFile == null) {
            // mExtension must already be set here, because getOutputFile uses it as the temporary
            // file's suffix.
            getOutputFile();
        } else {
            mOutputFile = outputFile;
        }
    }

    /**
     * Registering the same key again replaces the earlier factory; keys are matched as exact,
     * case-sensitive strings.
     */
    public static void registerType(String key, Factory factory) {
        smHandlerFactoryTbl.put(key, factory);
    }

    /**
     * Same as createFor with a null output file, so the handler chooses a temporary output path.
     */
    public static DocumentHandler createFor(String filename) throws Exception {
        return createFor(filename, null);
    }

    /**
     * True only if a factory is registered under exactly this extension string.
     */
    public static boolean IsSupportedEtxension(String extension) {
        return smHandlerFactoryTbl.get(extension) != null;
    }

    /**
     * The extension from ZFile.getExtension selects the factory; if none is registered, a
     * ZException is thrown carrying the localized message formatted with that extension.
     */
    public static DocumentHandler createFor(String filename, File outputFile) throws Exception {
        String extension = ZFile.getExtension(filename);

        Factory factory = smHandlerFactoryTbl.get(extension);
        if (factory != null) {
            return factory.create(filename, extension, outputFile);
        }

        throw new ZException(String.format(Messages.getString("DocumentHandler.0"), extension));
    }

    /**
     * Lazily picks an output path. File.createTempFile creates an empty file such as zdoc123.ext,
     * kept in mTempFile, and the output path is that name plus "_doc" and a number from 0 to 999.
     * For example, a random value of 0.4567 gives 456, so the output is zdoc123.ext_doc456. That
     * output file itself is not created here.
     */
    public File getOutputFile() throws Exception {
        if (mOutputFile == null) {
            mTempFile = File.createTempFile("zdoc", "." + mExtension);
            mOutputFile = new File(mTempFile.getAbsolutePath() + "_doc" + Integer.toString((int) (Math.random() * 1000)));
        }
        return mOutputFile;
    }

    /**
     * Deletes only the file made by File.createTempFile, not the output file; it does nothing when
     * the caller supplied an output file, and the result of delete() is ignored.
     */
    public void deleteTempFile() {
        if (mTempFile != null) {
            mTempFile.delete();
        }
    }

    /**
     * Errors accumulate one per line, so getErrors returns an empty string when none were found,
     * and otherwise each message followed by a newline.
     */
    public void addError(String error) {
        mErrorsFound.append(error);
        mErrorsFound.append('\n');
    }

    public String getErrors() {
        return mErrorsFound.toString();
    }

    /**
     * Writes the error into the document in place of the field and records it. The updater
     * registers the field's own Position objects, so a sweep after the replace adjusts
     * field.mEndPosition in place, and the returned end lets the caller resume scanning just after
     * the error text.
     */
    public Position markAsError(Field field, String message) throws Exception {
        try (FieldAutoUpdater autoUpdater = new FieldAutoUpdater(field)) {
            // For example, "Bad value" becomes "Bad value, at position <p>", and the document then
            // shows "*** ERROR: Bad value, at position <p> ***".
            message = String.format("%s, at position %s", message, positionToString(field.mStartPosition));
            addError(message);
            replace(field.mStartPosition, field.mEndPosition, "*** ERROR: " + message + " ***");
            return field.mEndPosition;
        }
    }

    public abstract Position getPositionAfter(Position pos);

    /**
     * Callers pass null for either bound to scan from the document start or to its end, and they
     * stop when the result is null.
     */
    public abstract Field findField(Position start, Position end) throws Exception;

    public abstract void replace(Position start, Position end, String value) throws Exception;

    /**
     * The result is used by interpretFor as the end of the inserted copy, which is where the next
     * copy goes.
     */
    public abstract Position copy(Position source_start, Position source_end, Position insert_position) throws Exception;

    public abstract Position setChartData(Field field, String data) throws SAXException, IOException, Exception;

    /**
     * Called for #code blocks and, on the last pass only, for #noline; the returned position is
     * where scanning resumes.
     */
    public abstract Position removeLine(Field field);

    public abstract Position insertImage(Field instruction, String filename, ScriptContext.FileFinderData fileData, String width, String height) throws Exception;

    public abstract Position ensureNewPage(Field field) throws Exception;

    /**
     * Per sub-document the order is load, first pass, last pass, then flushSubDocument; flush runs
     * once after all of them. The first pass leaves #noline fields in place and doubles braces in
     * written values, and the last pass handles #noline and writes values unchanged.
     */
    public void interpretFields(Interpretor interpretor) throws Exception {
        mInterpretor = interpretor;
        for (String subDocType : getSubDocumentList()) {
            loadActiveSubDocument(subDocType);
            mIsLastPass = false;
            interpretFields(null, null, false);
            mIsLastPass = true;
            interpretFields(null, null, true);
            flushSubDocument();
        }
        flush();
    }public abstract Position replaceNextImage(Position afterPosition, String filename, boolean isTemporary)throws Exception;

    public abstract void flush() throws Exception;

    public abstract void flushSubDocument() throws Exception;

    public abstract String positionToString(Position pos);

    public abstract List<String> getSubDocumentList();

    public abstract void loadActiveSubDocument(String subDocName) throws Exception;

    /**
     * An inner class, so each Position belongs to one handler instance and its sweeps.
     */
    public abstract class Position {

        /**
         * Records the last sweep that adjusted this position. The same Position can sit in several
         * updaters, such as a field tracked by both interpretFields and markAsError, and this
         * value keeps it from being adjusted twice for one change.
         */
        private int mGenerationId = 0;

        public Position() {
        }

        public abstract void updateAfterChange(Position changePosition, Object changeInfo);
    }

    /**
     * Maps each live updater's id to the updater; updatePositionsAfterChange visits exactly the
     * entries present here.
     */
    private HashMap<Long, PositionAutoUpdater> mPositionsTbl = new HashMap<>();
    private long mPositionIdentificationCounter = 0;

    /**
     * Registers itself on construction and removes itself on close(), so it belongs in
     * try-with-resources; while its position is null, sweeps skip it.
     */
    public class PositionAutoUpdater implements AutoCloseable {

        private long mIdentification;
        private Position mPosition;

        public PositionAutoUpdater() {
            synchronized (DocumentHandler.this) {
                // Ids only increase, so each updater has its own key even when two of them track
                // the same Position, and closing one never removes the other.
                mIdentification = ++mPositionIdentificationCounter;
                mPositionsTbl.put(mIdentification, this);
            }
        }

        public PositionAutoUpdater(Position position) {
            this();
            setPosition(position);
        }

        synchronized public void setPosition(Position position) {
            mPosition = position;
        }

        synchronized public Position getPosition() {
            return mPosition;
        }

        @Override
        public void close() throws Exception {
            // Removal is by this updater's id, boxed to the map's Long key type.
            mPositionsTbl.remove((Long) mIdentification);
        }
    }

    /**
     * Both trackers register at construction even when no field is given yet, so setField can
     * retarget them any number of times, as the loops in interpretIf and the search methods do;
     * close() deregisters both.
     */
    public class FieldAutoUpdater implements AutoCloseable {

        private PositionAutoUpdater mTrackedStart = new PositionAutoUpdater();
        private PositionAutoUpdater mTrackedEnd = new PositionAutoUpdater();
        private DocumentHandler.Field mField;

        public FieldAutoUpdater() {
        }

        public FieldAutoUpdater(DocumentHandler.Field field) {
            setField(field);
        }

        /**
         * Tracks the Position objects the field holds at this call; if the field's position
         * members are later reassigned, the new objects are not tracked.
         */
        public void setField(DocumentHandler.Field field) {
            mTrackedStart.setPosition(field.mStartPosition);
            mTrackedEnd.setPosition(field.mEndPosition);
            mField = field;
        }

        public DocumentHandler.Field getField() {
            return mField;
        }

        @Override
        public void close() throws Exception {
            mTrackedStart.close();
            mTrackedEnd.close();
        }
    }

    int mImageCounterId = 1;
    /**
     * Incremented once per sweep and compared with Position.mGenerationId.
     */
    private int mPositionGenerationId = 0;

    /**
     * Tells each registered position about one change, once only. For example, the generation goes
     * from 4 to 5; a Position held by two updaters is adjusted at the first one and marked 5, and
     * the second one skips it. The lock is the handler itself, the same one the updater
     * constructor takes when it registers.
     */
    public synchronized void updatePositionsAfterChange(Position changePosition, Object changeInfo) {
        mPositionGenerationId++;
        for (PositionAutoUpdater p : mPositionsTbl.values()) {
            Position pos = p.getPosition();
            if (pos != null && pos.mGenerationId != mPositionGenerationId) {
                pos.updateAfterChange(changePosition, changeInfo);
                pos.mGenerationId = mPositionGenerationId;
            }
        }
    }

    /**
     * Scans fields from start up to end, or over the whole document when both are null, and
     * replaces each one in turn. Instructions return the position from which scanning continues,
     * which may lie past the whole block they consumed. This method is also called recursively on
     * ranges inside #if, #for and #code.
     */
    private void interpretFields(Position start, Position end, boolean exceptionnalFields) throws Exception {
        Field field;
        String value;
        String stringValue;

        // initialStart and initialEnd are never read; registering them keeps the caller's start
        // and end Position objects adjusted during edits, so findField keeps honouring end as the
        // range shifts.
        try (PositionAutoUpdater initialStart = new PositionAutoUpdater(start);
                PositionAutoUpdater initialEnd = new PositionAutoUpdater(end);
                FieldAutoUpdater autoField = new FieldAutoUpdater();
                PositionAutoUpdater autoStartPosition = new PositionAutoUpdater(start)) {
            do {
                field = findField(autoStartPosition.getPosition(), end);

                if (field == null) {
                    break;
                }
                autoField.setField(field);

                value = field.mValue;
                // An empty field is erased and scanning resumes at its end.
                if (value.isEmpty()) {
                    replace(field.mStartPosition, field.mEndPosition, "");
                    autoStartPosition.setPosition(field.mEndPosition);
                } else {
                    if (value.charAt(0) == '#') {
                        // The instruction may consume a whole block, so scanning resumes where it
                        // says.
                        autoStartPosition.setPosition(interpretInstruction(field, exceptionnalFields));
                    } else {
                        ScriptData v;
                        try {
                            // The whole field content is evaluated as one expression.
                            v = mInterpretor.computeValue(null, value);
                            switch (v.getType().mTypeTag) {
                                case STRING:
                                    stringValue = v.getValueString();
                                    break;
                                case LONG:
                                    // Whole numbers are written in plain decimal, e.g. 42 as "42".
                                    stringValue = Long.toString(v.getValueLong());
                                    break;
                                case DOUBLE:
                                    // The pattern "%.02f" always shows two decimals, so 2.5 is
                                    // written as 2.50.
                                    stringValue = ZDek.format("%.02f", v.getValueDouble());
                                    break;
                                case DATE:
                                    // Dates go through the shared ZDate formatter.
                                    stringValue = ZDate.getFormatter().toString(v.getValueDate());
                                    break;
                                case MONEY:
                                    stringValue = v.getValueMoney().toUserString();
                                    break;
                                case BOOLEAN:
                                    // Booleans are written as the words yes or no.
                                    stringValue = v.getValueBoolean() ? "yes" : "no";
                                    break;
                                case OBJECT:
                                    stringValue = v.getValue().toString();
                                    break;
                                case VOID:
                                case NONE:
                                    // An expression with no value leaves the field empty.
                                    stringValue = "";
                                    break;
                                default:
                                    // This exception is caught below and written into the document
                                    // in place of the field.
                                    throw new ZException(Messages.getString("DocumentHandler.10")); //$NON-NLS-1$
                            }
                            if (stringValue == null) {
                                // A STRING result whose text is null is written as an empty
                                // string.
                                stringValue = "";
                            }
                            // On the first pass braces are doubled, so a value of a{b} is written
                            // as a{{b}} and read as a literal rather than as a new field; on the
                            // last pass it is written as a{b}.
                            replace(field.mStartPosition, field.mEndPosition,
                                    mIsLastPass ? stringValue : stringValue.replace("{", "{{").replace("}", "}}"));
                        } catch (Exception e) {
                            markAsError(field, ZException.getMessage(e));
                        }

                        // autoField tracks this end, so it already reflects the length of the
                        // replacement text.
                        autoStartPosition.setPosition(field.mEndPosition);
                    }
                }
            } while (true);
        }
    }

    /**
     * Parses the command name after '#' and dispatches on it case-insensitively. Most handlers
     * erase their field and return its end, block instructions return a position after the whole
     * block, and errors are written in place through markAsError.
     */
    private Position interpretInstruction(Field instructionField, boolean exceptionnalFields) throws Exception {
        mInputStream = new StringInputCharStream(instructionField.mValue);
        mReader = new ReaderNotAutoCloseable(mInputStream);
        mLexer = new Lexer(mReader);
        mLexer.setComputeTokenValue(true);
        mLexer.skipSpaces();
        int mark = mReader.getAndConsumeCurrentChar();
        assert mark == '#';
        // A field starting with "##" is erased and nothing else in it is read.
        if (mReader.getCurrentChar() == '#') {
            replace(instructionField.mStartPosition, instructionField.mEndPosition, "");
            return instructionField.mEndPosition;
        }

        String command = mLexer.tryGetCSymbol();
        // Reached when no name follows '#', for example "#123" or "# ".
        if (command == null) {
            return markAsError(instructionField, "An instruction name was expected after '#'");
        }
        if (command.equalsIgnoreCase("use")) {
            return interpretUse(instructionField);
        } else if (command.equalsIgnoreCase("if")) {
            return interpretIf(instructionField, false);
        } else if (command.equalsIgnoreCase("for")) {
            return interpretFor(instructionField);
        } else if (command.equalsIgnoreCase("code")) {
            return interpretCodeBlock(instructionField);
        } else if (command.equalsIgnoreCase("noline")) {
            // On the first pass #noline is left untouched and skipped, so it survives until the
            // last pass, where it removes its line.
            return exceptionnalFields ? interpretNoLine(instructionField) : instructionField.mEndPosition;
        } else if (command.equalsIgnoreCase("set")) {
            return interpretSet(instructionField);
        } else if (command.equalsIgnoreCase("image")) {
            return interpretImage(instructionField);
        } else if (command.equalsIgnoreCase("drawimage")) {
            return interpretDrawImage(instructionField);
        } else if (command.equalsIgnoreCase("error")) {
            return interpretError(instructionField);
        } else if (command.equalsIgnoreCase("ifset")) {
            return interpretIf(instructionField, true);
        } else if (command.equalsIgnoreCase("chartdata")) {
            return interpretChartData(instructionField);
        } else if (command.equalsIgnoreCase("insertimage")) {
            return interpretInsertImage(instructionField);
        } else if (command.equalsIgnoreCase("ensurenewpage")) {
            return interpretEnsureNewPage(instructionField);
        } else {
            return markAsError(instructionField, String.format("Unknow instruction <%s>", command));
        }
    }
    /**
     * The updater keeps the instruction's positions adjusted while the subclass edits the page.
     */
    private Position interpretEnsureNewPage(Field instruction) throws Exception {
        try (FieldAutoUpdater autoUpdaterInstruction = new FieldAutoUpdater(instruction)) {
            return ensureNewPage(instruction);
        }
    }
    /**
     * Expects a string of four parts separated by ';' (filename, width, height and the temporary
     * flag), decoded with ZFieldEncoder.decodeStringList. For example, logo.png;120;80;true
     * inserts logo.png at 120 by 80 as a temporary file.
     */
    private Position interpretInsertImage(Field instruction) throws Exception {
        try (FieldAutoUpdater autoUpdaterInstruction = new FieldAutoUpdater(instruction)) {
            ScriptData image = mInterpretor.computeValue(mReader);
            if (image == null) {
                return markAsError(instruction, "An expression was expected for 'insertimage'");
            }
            String strImage = "";
            if (image != null && image.getType() == ScriptType.STRING) {
                strImage = image.getValueString();
            }
            Collection<String> strImageParts = ZFieldEncoder.decodeStringList(strImage, ";");
            // A wrong part count is thrown rather than marked, so it propagates out of
            // interpretFields and ends the run.
            if (strImageParts.size() != 4) {
                throw new ZException(Messages.getString("ZDataServerService.3")); //$NON-NLS-1$
            }
            // The cast requires decodeStringList to return a LinkedList; any other collection type
            // fails with ClassCastException.
            LinkedList<String> fileInfo = (LinkedList<String>)strImageParts;
            String filename = fileInfo.get(0);
            String width = fileInfo.get(1);
            String height = fileInfo.get(2);
            String isTemp = fileInfo.get(3);
            // The file is looked up by the base name of the first part, while the full first part
            // is what gets passed to insertImage.
            ScriptContext.FileFinderData file = mInterpretor.getExecutionContext().tryGetImageFile(new ScriptData(ZFile.getBaseName(filename)));
            // Boolean.parseBoolean is true only for "true" in any letter case; any other text
            // gives false.
            file.mIsTemporaryFile = Boolean.parseBoolean(isTemp);
            
            return insertImage(instruction, filename,file,width,height);
            
        }
    }
    /**
     * Reads a script name after #use and loads it through ScriptManager. A load failure becomes an
     * error showing the script name and the exception message; on success the field is erased.
     */
    private Position interpretUse(Field instruction) throws Exception {
        try (FieldAutoUpdater autoUpdaterInstruction = new FieldAutoUpdater(instruction)) {
            mLexer.skipSpaces();
            String scriptName = mLexer.tryGetJavaName();
            if (scriptName == null) {
                return markAsError(instruction, "A script name was expected for 'use'");
            }
            try {
                ScriptManager.loadScript(scriptName);
            } catch (Exception e) {
                return markAsError(instruction, "Error loading script:"+scriptName+" : "+e.getMessage());
            }
            replace(instruction.mStartPosition, instruction.mEndPosition, "");
            return instruction.mEndPosition;
        }
    }

    /**
     * Handles #if and #ifset blocks. The condition comes from an expression, or for #ifset from
     * whether the named variable exists, whatever its value. The loop then visits each marker in
     * turn (#elsif, #else, #endif) at the same nesting depth. A true branch has its body
     * interpreted and its opening marker erased, and the remaining branches are then treated as
     * false. A false branch is erased from its opening marker up to the next marker, or through
     * #endif when it is the last.
     */
    private Position interpretIf(Field instruction, boolean isIfset) throws Exception {
        ScriptData condition;
        String orderOfConditionAsUsed;
        int elsPartCount = 0;
        try (FieldAutoUpdater autoUpdaterInstruction = new FieldAutoUpdater(instruction)) {
        
            if (isIfset) {
                String conditionVariable = mLexer.tryGetCSymbol();
                if (conditionVariable == null) {
                    return markAsError(instruction, "A variable name was expected after #ifset");
                }
                mLexer.skipSpaces();
                
                if (mInterpretor.getExecutionContext().tryGetVariable(conditionVariable)!=null){
                    condition = new ScriptData(true);
                }else{
                    condition = new ScriptData(false);
                }
            } else {
                condition = mInterpretor.computeValue(mReader);
            }
            
            
            // For #ifset the condition is always a boolean, so only an #if expression can fail
            // this check.
            if (condition == null || condition.getType() != ScriptType.BOOLEAN) {
                return markAsError(instruction, "A boolean expression was expected for #if condition");
            }
            boolean conditionIsTrue = condition.getValueBoolean();
            Reference<String> ref = new Reference<>();
            try (FieldAutoUpdater previousPartEnd = new FieldAutoUpdater();) {
                do {
                    // The marker just handled becomes the start of the next part before the
                    // following marker is searched for.
                    previousPartEnd.setField(autoUpdaterInstruction.getField());
                    Field complement = findIfComplement(autoUpdaterInstruction.getField(), ref);
                    if (complement == null) {
                        // No matching marker was found; findIfComplement has already marked the
                        // error, and scanning resumes after the last marker handled.
                        return previousPartEnd.getField().mEndPosition;
                    }
                    autoUpdaterInstruction.setField(complement);
                    if (conditionIsTrue) {
                        // Only the body between the previous marker's end and the next marker's
                        // start is interpreted, and nested fields are expanded there.
                        interpretFields(previousPartEnd.getField().mEndPosition, autoUpdaterInstruction.getField().mStartPosition, false);
                        replace(previousPartEnd.getField().mStartPosition, previousPartEnd.getField().mEndPosition, "");
                        orderOfConditionAsUsed = ref.mValue;
                        // After a true branch ends at #elsif or #else, every later branch counts
                        // as false and is erased.
                        if (!orderOfConditionAsUsed.equalsIgnoreCase("endif")) {
                            conditionIsTrue = false;
                            continue;
                        }
                        replace(autoUpdaterInstruction.getField().mStartPosition, autoUpdaterInstruction.getField().mEndPosition, "");
                        return autoUpdaterInstruction.getField().mEndPosition;
                    }
                    orderOfConditionAsUsed = ref.mValue;
                    // A false last branch is erased through its #endif. For example, with #if x A
                    // #else B #endif and x false, the #else part runs B first; on the next loop
                    // the false branch from #else through #endif would only occur when x is true,
                    // in which case A runs and "#else B #endif" is erased.
                    if (orderOfConditionAsUsed.equalsIgnoreCase("endif")) {
                        replace(previousPartEnd.getField().mStartPosition, autoUpdaterInstruction.getField().mEndPosition, "");
                        return autoUpdaterInstruction.getField().mEndPosition;
                    }
                    // Once an #else has been seen, any further #elsif or #else is an error.
                    if (elsPartCount != 0) {
                        return markAsError(autoUpdaterInstruction.getField(), String.format("#else cannot be followed by %s", (String) ref.mValue));
                    }
                    // The false branch is erased from its opening marker up to, but not including,
                    // the next marker, which is handled on the next loop.
                    replace(previousPartEnd.getField().mStartPosition, autoUpdaterInstruction.getField().mStartPosition, "");
                    if (orderOfConditionAsUsed.equalsIgnoreCase("elsif")) {
                        // The condition follows the keyword "#elsif".
                        InputCharStream input = new StringInputCharStream(autoUpdaterInstruction.getField().mValue.trim().substring("#elsif".length()));
                        ReaderNotAutoCloseable rd = new ReaderNotAutoCloseable(input);
                        condition = mInterpretor.computeValue(rd);
                        if (condition == null || condition.getType() != ScriptType.BOOLEAN) {
                            return markAsError(autoUpdaterInstruction.getField(), "A boolean expression was expected for #elsif condition");
                        }
                        conditionIsTrue = condition.getValueBoolean();
                        continue;
                    }
                    elsPartCount++;
                    // Reaching #else switches a false chain to true, so the #else body runs when
                    // no earlier branch did.
                    conditionIsTrue = !conditionIsTrue;
                } while (true);
            }
        }

        
    }
    /**
     * Handles "#for x: expression". The values are collected first, then for each one the variable
     * is set, the untouched body between #for and #endfor is copied after the previous output (at
     * first just after #endfor), and that copy is interpreted. Finally the variable is restored
     * and the original block is erased. For example, three values leave three expanded copies in
     * order, followed by the position after the last one.
     */
    private Position interpretFor(Field instruction) throws Exception {
        try (FieldAutoUpdater instructionUpdater = new FieldAutoUpdater(instruction);FieldAutoUpdater instructionUpdaterEnd = new FieldAutoUpdater()) {
            try (PositionAutoUpdater positionUpdater = new PositionAutoUpdater()){
                mLexer.skipSpaces();
                String variableName = mLexer.tryGetCSymbol();
                if (variableName==null){
                    return markAsError(instruction, "A variable was expected after #for (#for $x: expression)");
                }
                mLexer.skipSpaces();
                // Consumes exactly one character, so the ':' must directly follow the variable
                // name once spaces are skipped.
                if (mReader.getAndConsumeCurrentChar()!=':'){
                    return markAsError(instruction, "Invalid #for syntax; ':' missing (#for $x: expression)");
                }
                ScriptData arrayValue = mInterpretor.computeValue(mReader);
                // With no matching #endfor the error is already marked, and scanning continues
                // after the #for field.
                Field end = findInstructionEnd(instruction, "for", "endfor");
                if (end == null) {
                    return instruction.mEndPosition;
                }
                instructionUpdaterEnd.setField(end);
                LinkedList<ScriptData> values = new LinkedList<>();
                switch (arrayValue.getType().mTypeTag) {
                    case OBJECT:
                        // Fixed arrays and growable Vectors must hold only ScriptData elements;
                        // one other element marks the whole #for as an error.
                        if (arrayValue.getType()== ScriptType.ObjectTableClass.TYPE){
                            Object[] element = (Object[]) arrayValue.getValue();
                            for (int i=0;i<element.length;i++){
                                if (element[i] instanceof ScriptData){
                                    values.addLast((ScriptData) element[i] );
                                }else{
                                    return markAsError(instruction, "Invalid type value for <for> must be ScriptData");
                                }
                            }
                            break;
                        }else {
                            if (arrayValue.getType()==ScriptType.ExpendableObjectTableClass.TYPE){
                                Vector element = (Vector) arrayValue.getValue();
                                for (int i=0;i<element.size();i++){
                                    if (element.get(i) instanceof ScriptData){
                                        values.addLast((ScriptData) element.get(i));
                                    }else{
                                        return markAsError(instruction, "Invalid type value for <for> must be ScriptData");
                                    }
                                }
                                break;
                            }else{
                                return markAsError(instruction, "Invalid value for <for>");
                            }
                        }
                    // NONE and STRING values give no iterations, so the block is erased and
                    // nothing is output.
                    case NONE:
                    case STRING:
                        break;
                    case BACK_LINK:
                    {
                        ScriptData.BackLink backLink = arrayValue.getValueBackLink();
                        // An entity's back link yields each linked entity, wrapped as an entity
                        // value.
                        for (Entity e:backLink.mEntity.getBackLink(backLink.mBackLinkColumn.getBackLinkIndex())){
                            values.addLast(new ScriptData(ScriptType.EntityClass.TYPE, e));
                        }
                    }
                    break;
                    case CONCEPTUAL_BACK_LINK:
                    {
                        ScriptData.ConceptualBackLink backLink = arrayValue.getValueConceptualBackLink();
                        for (ConceptualModel.ConceptualEntity e: backLink.mEntity.getBackLink(backLink.mBackLinkColumn)){
                            values.addLast(new ScriptData(e));
                        }
                    }
                    break;
                    default:
                        return markAsError(instruction, "Invalid value for <for>");
                }
                try (PositionAutoUpdater bodyInstructionAutoUpdater = new PositionAutoUpdater()) {
                    // Copies are inserted starting just after #endfor, so the original body is
                    // never interpreted and each copy starts from unexpanded fields.
                    positionUpdater.setPosition(instructionUpdaterEnd.getField().mEndPosition);
                    // Save variable
                    ScriptData previousValue = null;
                    // The variable's current value is saved so the loop does not leave its last
                    // value behind.
                    ScriptDeclaration.Variable previousVariable = mInterpretor.getExecutionContext().tryGetVariable(variableName);
                    if (previousVariable!=null){
                        previousValue = previousVariable.getValue();
                    }
                    // performs loop
                    for (ScriptData v:values) {
                        mInterpretor.getExecutionContext().setVariableValueWithAutoDeclaration(variableName, v);
                        // The copy's end becomes both the range limit for this interpretation and
                        // the insertion point for the next copy.
                        bodyInstructionAutoUpdater.setPosition(copy(instruction.mEndPosition, instructionUpdaterEnd.getField().mStartPosition, positionUpdater.getPosition()));
                        interpretFields(positionUpdater.getPosition(), bodyInstructionAutoUpdater.getPosition(), false);
                        positionUpdater.setPosition(bodyInstructionAutoUpdater.getPosition());
                    }
                    // A variable created only by the loop is removed; an existing one gets its
                    // saved value back without a type check.
                    if(previousVariable == null){
                        mInterpretor.getExecutionContext().removeVariable(variableName);
                    }else{
                        assert previousVariable == mInterpretor.getExecutionContext().tryGetVariable(variableName);
                        previousVariable.setValueNoCheck(previousValue);
                    }
                    // Remove the original #for ... #endfor block
                    replace(instruction.mStartPosition, instructionUpdaterEnd.getField().mEndPosition, "");
                }
                return positionUpdater.getPosition();
            }
        }
    
    }

    /**
     * Removes the whole block and returns the position given by removeLine; with no matching
     * #endcode the error is already marked, and scanning resumes after #code.
     */
    private Position interpretCodeBlock(Field instruction) throws Exception {
        try (FieldAutoUpdater instructionUpdater = new FieldAutoUpdater(instruction)) {

            try (FieldAutoUpdater instructionUpdaterEnd = new FieldAutoUpdater();) {
                Field end = findInstructionEnd(instruction, "code", "endcode");
                if (end == null) {
                    return instruction.mEndPosition;
                }
                instructionUpdaterEnd.setField(end);
                // The body of a #code block is interpreted only for its effects, such as #set or
                // #use. Afterwards everything after #code through #endcode, including any produced
                // text, is replaced by nothing, and the line that then holds #code alone is
                // removed once, whether the block took one line or several.
                interpretFields(instructionUpdater.getField().mEndPosition, instructionUpdaterEnd.getField().mStartPosition, false);
                replace(instructionUpdater.getField().mEndPosition, instructionUpdaterEnd.getField().mEndPosition, "");
                return removeLine(instructionUpdater.getField());
            }
        }
    }

    /**
     * The expression's string value is passed to setChartData, and any other result passes an
     * empty string. The instruction is then erased and its end returned, whatever setChartData
     * returned.
     */
    private Position interpretChartData(Field instruction) throws Exception {
        try (FieldAutoUpdater updater = new FieldAutoUpdater(instruction)) {
            mLexer.skipSpaces();
            ScriptData sdata = mInterpretor.computeValue(mReader);
            String data = "";
            if (sdata != null && sdata.getType() == ScriptType.STRING) {
                data = sdata.getValueString();
            }
            setChartData(instruction, data);
            if (instruction.mValue.replace("#chartdata", "").trim() == null) {
                return markAsError(instruction, "Data was expected after #chartdata");
            }
            mLexer.skipSpaces();
            replace(instruction.mStartPosition, instruction.mEndPosition, "");
        }
        return instruction.mEndPosition;
    }

    /**
     * Handles "#set name = expression", declaring the variable if it does not exist. For example,
     * "#set total = 3" sets total to 3 and erases the field.
     */
    private Position interpretSet(Field instruction) throws Exception {
        try (FieldAutoUpdater updater = new FieldAutoUpdater(instruction)) {
            mLexer.skipSpaces();
            String varName = mLexer.tryGetCSymbol();
            if (varName == null) {
                return markAsError(instruction, "A variable was expected after #set");
            }
            mLexer.skipSpaces();
            // Exactly one character is consumed, so the '=' must come right after the name once
            // spaces are skipped.
            if (mReader.getAndConsumeCurrentChar() != '=') {
                return markAsError(instruction, "'=' expected after variable name");
            }
            ScriptData value = mInterpretor.computeValue(mReader);
            if (value == null) {
                return markAsError(instruction, "An expression was expected after '='");
            }
            mInterpretor.getExecutionContext().setVariableValueWithAutoDeclaration(varName, value);
            replace(instruction.mStartPosition, instruction.mEndPosition, "");
            return instruction.mEndPosition;
        }
    }

    /**
     * Resolves the value to a file, erases the field, then has the subclass swap the next image
     * after that point for the file; the subclass's returned position is where scanning resumes.
     */
    private Position interpretImage(Field instruction) throws Exception {
        try (FieldAutoUpdater updater = new FieldAutoUpdater(instruction)) {
            ScriptData image = mInterpretor.computeValue(mReader);
            if (image == null) {
                return markAsError(instruction, "An expression was expected for 'image'");
            }
            ScriptContext.FileFinderData file = mInterpretor.getExecutionContext().getFile(image);
            replace(instruction.mStartPosition, instruction.mEndPosition, "");
            return replaceNextImage(instruction.mStartPosition, file.mFilename,file.mIsTemporaryFile);
        }
    }

    /**
     * Same as #image, except that the file is produced by createImageFile from the value instead
     * of being looked up.
     */
    private Position interpretDrawImage(Field instruction) throws Exception {
        try (FieldAutoUpdater updater = new FieldAutoUpdater(instruction)) {
            ScriptData value = mInterpretor.computeValue(mReader);
            if (value == null) {
                return markAsError(instruction, "An expression was expected for 'drawimage'");
            }
            ScriptContext.FileFinderData file = mInterpretor.getExecutionContext().createImageFile(value);
            replace(instruction.mStartPosition, instruction.mEndPosition, "");
            return replaceNextImage(instruction.mStartPosition, file.mFilename,file.mIsTemporaryFile);
        }
    }

    private Position interpretError(Field instruction) throws Exception {
        try (FieldAutoUpdater updater = new FieldAutoUpdater(instruction)) {
            ScriptData value = mInterpretor.computeValue(mReader);
            // A string value is thrown as a ZException. Instructions are not wrapped in a catch in
            // interpretFields, so this ends the whole run with that message.
            if (value != null && value.getType().equals(ScriptType.STRING)) {
                throw new ZException(value.getValueString());
            }
            return markAsError(instruction, "A string expression was expected for the error message");
        }
    }

    /**
     * Only reached on the last pass, because interpretInstruction skips #noline on the first.
     */
    private Position interpretNoLine(Field instruction) {
        return removeLine(instruction);
    }

    /**
     * Finds the close tag that matches this instruction, counting nested opens and closes of the
     * same kind in any letter case. For example, #for a … #for b … #endfor … #endfor moves the
     * depth from 1 to 2 to 1 to 0, so the second #endfor is returned. If none is found, the
     * instruction is marked as an error and null is returned.
     */
    private Field findInstructionEnd(Field instruction, String openTag, String closeTag) throws Exception {
        Position end = instruction.mEndPosition;
        int openCloseBalance = 1;
        String value;
        Field candidateForBestMatch;
        try (FieldAutoUpdater updater = new FieldAutoUpdater();) {
            for (;;) {
                candidateForBestMatch = findField(end, null);
                if (candidateForBestMatch == null) {
                    break;
                }
                updater.setField(candidateForBestMatch);
                end = candidateForBestMatch.mEndPosition;
                value = candidateForBestMatch.mValue;
                if (!value.isEmpty() && value.charAt(0) == '#') {
                    InputCharStream input = new StringInputCharStream(candidateForBestMatch.mValue);
                    try (Reader reader = new Reader(input)) {
                        Lexer lexer = new Lexer(reader);
                        lexer.skipSpaces();
                        int mark = reader.getAndConsumeCurrentChar();
                        assert mark == '#';

                        String command = lexer.tryGetCSymbol();

                        // equalsIgnoreCase(null) is false, so a '#' field without a command name
                        // changes nothing.
                        if (closeTag.equalsIgnoreCase(command)) {
                            openCloseBalance--;
                            if (openCloseBalance == 0) {
                                return candidateForBestMatch;
                            }
                            continue;
                        }
                        if (openTag.equalsIgnoreCase(command)) {
                            openCloseBalance++;
                            continue;
                        }
                    }
                }
            }
        }
        markAsError(instruction, String.format("End of instruction #%s not found", openTag));
        return null;
    }

    /**
     * Like findInstructionEnd, but it also stops at #elsif or #else at the first level, and stores
     * the keyword found, as written, in next.mValue. Nested #if raises the depth and #endif lowers
     * it; at depth 0 the #endif is returned.
     */
    private Field findIfComplement(Field instruction, Reference<String> next) throws Exception {
        Position end = instruction.mEndPosition;
        int openCloseBalance = 1;
        String value;
        try (FieldAutoUpdater updater = new FieldAutoUpdater();) {
            for (;;) {
                Field candidateForBestMatch = findField(end, null);
                if (candidateForBestMatch == null) {
                    break;
                }
                updater.setField(candidateForBestMatch);
                end = candidateForBestMatch.mEndPosition;
                value = candidateForBestMatch.mValue;
                if (!value.isEmpty() && value.charAt(0) == '#') {
                    InputCharStream input = new StringInputCharStream(candidateForBestMatch.mValue);
                    try (Reader reader = new Reader(input)) {
                        Lexer lexer = new Lexer(reader);
                        lexer.skipSpaces();
                        int mark = reader.getAndConsumeCurrentChar();
                        assert mark == '#';

                        String command = lexer.tryGetCSymbol();
                        if (command == null) {
                            continue;
                        }

                        if (command.equalsIgnoreCase("if")) {
                            openCloseBalance++;
                            continue;
                        }

                        if (command.equalsIgnoreCase("endif")) {
                            openCloseBalance--;
                            if (openCloseBalance == 0) {
                                next.mValue = command;
                                return candidateForBestMatch;
                            }
                            continue;
                        }

                        // An #elsif or #else inside a nested #if belongs to that #if and is
                        // skipped.
                        if (openCloseBalance == 1 && (command.equalsIgnoreCase("elsif") || command.equalsIgnoreCase("else"))) {
                            next.mValue = command;
                            return candidateForBestMatch;
                        }
                    }
                }
            }
        }

        // Only this path marks the error; callers treat the null result as already reported.
        markAsError(instruction, "End of instruction #if not found");
        return null;
    }

}
