/*
 * Holds an index definition as two editable documents, the key fields and the options, and maps
 * named options to typed getters and setters. Getters return null or false when an option is
 * missing or has an unexpected type. Setters remove the field for null, false or blank input, and
 * otherwise create it or retype it in place. normalizeKeys turns an options document that carries
 * an embedded "key" into separate keys, expanding a text index from its weights. toIndexOptions
 * converts the whole definition into driver IndexOptions.
 */
package t3.eldanex.gui.index.model;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.ConversionException;
import t3.utils.MongoUtils;
import t3.utils.document.DocumentField;
import t3.utils.document.EmbeddedDocument;
import t3.utils.document.FieldType;
import t3.utils.document.RootDocument;
import t3.utils.json.DocumentConverter;

public final class IndexDefinition {

    /**
     * Both documents start empty, so getters work on a new definition; only setKeys or setOptions
     * can make them null.
     */
    private RootDocument keys = new RootDocument();

    private RootDocument options = new RootDocument();

    // serialized attribute names

    private static final String NAME_FIELD = "name";

    /**
     * Public because the JSON sub-tab looks up the collation option by this name.
     */
    public static final String COLLATION_FIELD = "collation";

    private static final String PARTIAL_FILTER_FIELD = "partialFilterExpression";

    public IndexDefinition() {
    }

    /**
     * Builds fresh documents and adds each top-level field's copy() in order, so adding or
     * removing fields on the copy leaves this definition's documents unchanged.
     */
    public IndexDefinition copy() {
        IndexDefinition copy = new IndexDefinition();

        // keys

        RootDocument k = copy.keys;
        for (DocumentField keyField : (List<DocumentField>) keys.getChildren()) {
            k.addChild(keyField.copy());
        }

        // options

        k = copy.options;
        for (DocumentField optionField : (List<DocumentField>) options.getChildren()) {
            k.addChild(optionField.copy());
        }

        return copy;
    }

    /**
     * Takes its key fields from the "key" child of the options document. A text index appears
     * there as an "_fts" entry with value "text" followed by "_ftsx", and these two entries are
     * replaced by one string field per entry in "weights". For key {_fts:"text", _ftsx:1} and
     * weights {title, body}, with _ftsx at i=1, title is inserted at 2 and body at 3, giving
     * [_fts, _ftsx, title, body]. remove(1) then remove(0) leave [title, body].
     */
    public void normalizeKeys(RootDocument options) {
        Objects.requireNonNull(options);
        DocumentField optionsKeys = options.getChild("key");
        if (optionsKeys instanceof EmbeddedDocument) {
            ArrayList<DocumentField> optionsKeysValueArray = (ArrayList<DocumentField>) ((EmbeddedDocument) optionsKeys).getChildren();
            boolean textIndexFound = false;
            for (int i = 0; i < optionsKeysValueArray.size(); i++) {
                DocumentField optionsKey = optionsKeysValueArray.get(i);
                // An "_ftsx" entry counts only after an "_fts" entry whose value is "text" has
                // been seen.
                if (optionsKey.getName().equals("_fts") && optionsKey.getValue().equals("text")) {
                    textIndexFound = true;
                }
                else if (textIndexFound == true && optionsKey.getName().equals("_ftsx")) {
                    // WARNING - this assumes a single text index
                    DocumentField weights = options.getChild("weights");
                    if (weights instanceof EmbeddedDocument) {
                        int j = 0;
                        for (DocumentField w : (List<DocumentField>) weights.getChildren()) {
                            // Each new key takes its name from the weight and its value from the
                            // TEXT field type's description; the weight's own value is not used.
                            optionsKey = new DocumentField(optionsKeys, w.getName(), FieldType.STRING,
                                IndexFieldType.TEXT.getDescription());

                            j++;
                            optionsKeysValueArray.add(i + j, optionsKey);
                        }
                    }

                    // remove both the _fts and _ftsx entries
                    optionsKeysValueArray.remove(i);
                    // Removing index i before i-1 keeps i-1 pointing at "_fts", which the code
                    // expects to sit directly before "_ftsx".
                    optionsKeysValueArray.remove(i - 1);
                    break;
                }
            }
            RootDocument normalizedKeys = new RootDocument();
            // Iterates over a snapshot list, so the new document is filled from a fixed sequence
            // of the normalized key fields.
            new ArrayList<DocumentField>(optionsKeys.getChildren()).forEach(normalizedKeys::addChild);
            setKeys(normalizedKeys);
        }

        // drop the key field from the options document
        if (optionsKeys != null) {
            // The "key" child is removed even when it is not an embedded document; in that case it
            // is dropped without becoming keys.
            options.removeChild(optionsKeys);
        }
        // Stores the caller's options document itself, with "key" removed, not a copy.
        setOptions(options);
    }

    /**
     * @return the keys
     */
    public RootDocument getKeys() {
        return keys;
    }

    /**
     * @param keys the keys to set
     */
    public void setKeys(RootDocument keys) {
        this.keys = keys;
    }

    /**
     * @return the options
     */
    public RootDocument getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(RootDocument options) {
        this.options = options;
    }

    /**
     * Does nothing unless "weights" is an embedded document; when this removal empties it, the
     * whole "weights" option is dropped.
     */
    public void removeWeightField(DocumentField weight) {
        DocumentField weights = options.getChild("weights");
        if (weights instanceof EmbeddedDocument) {

        }
        else {
            return;
        }

        EmbeddedDocument tweights = (EmbeddedDocument) weights;
        tweights.removeChild(weight);

        removeIfEmpty(tweights);
    }

    public void removeWeight(String name) {
        DocumentField weights = options.getChild("weights");
        if (weights instanceof EmbeddedDocument) {

        }
        else {
            return;
        }

        EmbeddedDocument tweights = (EmbeddedDocument) weights;
        tweights.removeChildNamed(name);

        removeIfEmpty(tweights);
    }

    private void removeIfEmpty(EmbeddedDocument tweights) {
        if (tweights.getChildren().isEmpty()) {
            // Dropping an empty container keeps options from carrying "weights": {}.
            options.removeChild(tweights);
        }
    }

    /**
     * Returns the weights document's children, or a new empty list when "weights" is missing or is
     * not a document.
     */
    public Collection getWeights() {
        DocumentField weights = options.getChild("weights");
        if (weights instanceof EmbeddedDocument) {
            return weights.getChildren();
        }
        else {
            return new ArrayList();
        }
    }

    /**
     * A null list leaves any existing weights in place; an empty list still replaces them with an
     * empty "weights" document, which stays in the options.
     */
    public void setWeights(Collection weightList) {
        if (weightList == null) {
            return;
        }

        options.removeChildNamed("weights");

        EmbeddedDocument weights = new EmbeddedDocument(options, "weights");
        for (Iterator<DocumentField> it = weightList.iterator(); it.hasNext();) {
            weights.addChild(it.next());
        }
        // The rebuilt "weights" field is appended after the other options, so its position in the
        // options document can change.
        options.addChild(weights);
    }

    public String getName() {
        // A name stored with a non-string type reads as null.
        Object nameValue = options.getChildValue(NAME_FIELD);
        if (nameValue instanceof String) {
            return (String) nameValue;
        }
        else {
            return null;
        }
    }

    public void setName(String n) {
        // Whitespace-only names such as "  " count as blank and remove the option.
        if (n == null || n.trim().isEmpty()) {
            // null or blank, omit
            options.removeChildNamed(NAME_FIELD);
        }
        else {
            // set the value
            
            DocumentField nameField = options.getChild(NAME_FIELD);
            if (nameField == null) {
                // not present, create it
                nameField = new DocumentField(NAME_FIELD, FieldType.STRING);
                options.addChild(nameField);
            }
            
            // assign the value, always a string
            nameField.setType(FieldType.STRING);
            nameField.setValue(n);
        }
    }

    public boolean isUnique() {
        Object uniqueValue = options.getChildValue("unique");
        if (uniqueValue instanceof Boolean) {
            return (Boolean) uniqueValue;
        }
        else {
            return false;
        }
    }

    public void setUnique(Boolean isUnique) {
        DocumentField uniqueField = options.getChild("unique");
        // false is treated like null, so an explicit unique:false is removed rather than stored;
        // sparse, hidden and background follow the same rule.
        if (isUnique == null || !isUnique) {
            // null or false, omit
            options.removeChild(uniqueField);
        }
        else {
            // set the value
            if (uniqueField == null) {
                // not present, create it
                options.addChild(new DocumentField("unique", FieldType.BOOLEAN, true));
            }
            else {
                // assign the value
                uniqueField.setType(FieldType.BOOLEAN);
                uniqueField.setValue(true);
            }
        }
    }

    public boolean isSparse() {
        Object sparseValue = options.getChildValue("sparse");
        if (sparseValue instanceof Boolean) {
            return (Boolean) sparseValue;
        }
        else {
            return false;
        }
    }

    public void setSparse(Boolean isSparse) {
        DocumentField sparseField = options.getChild("sparse");
        if (isSparse == null || !isSparse) {
            // null or false, omit
            options.removeChild(sparseField);
        }
        else {
            // set the value
            if (sparseField == null) {
                // not present, create it
                options.addChild(new DocumentField("sparse", FieldType.BOOLEAN, true));
            }
            else {
                // assign the value
                sparseField.setType(FieldType.BOOLEAN);
                sparseField.setValue(true);
            }
        }
    }

    public boolean isHidden() {
        Object hiddenValue = options.getChildValue("hidden");
        if (hiddenValue instanceof Boolean) {
            return (Boolean) hiddenValue;
        }
        else {
            return false;
        }
    }

    public void setHidden(Boolean isHidden) {
        DocumentField hiddenField = options.getChild("hidden");
        if (isHidden == null || !isHidden) {
            // null or false, omit
            options.removeChild(hiddenField);
        }
        else {
            // set the value
            if (hiddenField == null) {
                // not present, create it
                options.addChild(new DocumentField("hidden", FieldType.BOOLEAN, true));
            }
            else {
                // assign the value
                hiddenField.setType(FieldType.BOOLEAN);
                hiddenField.setValue(true);
            }
        }
    }

    public Long getExpireAfterSeconds() {
        Object expireAfterSecondsValue = options.getChildValue("expireAfterSeconds");
        // Any Number type is accepted and narrowed by longValue, so an Integer 3600 reads as 3600L
        // and a double 1.9 reads as 1.
        if (expireAfterSecondsValue instanceof Number) {
            return ((Number) expireAfterSecondsValue).longValue();
        }
        else {
            return null;
        }
    }

    public void setExpireAfterSeconds(Long expireAfterSeconds) {
        DocumentField expireAfterSecondsField = options.getChild("expireAfterSeconds");
        if (expireAfterSeconds == null) {
            options.removeChild(expireAfterSecondsField);
        }
        else {
            // The field is stored as a long whatever its earlier type was.
            if (expireAfterSecondsField == null) {
                options.addChild(new DocumentField("expireAfterSeconds",
                    FieldType.NUMBER_LONG, expireAfterSeconds));
            }
            else {
                expireAfterSecondsField.setType(FieldType.NUMBER_LONG);
                expireAfterSecondsField.setValue(expireAfterSeconds);
            }
        }
    }

    public boolean isBackground() {
        Object backgroundValie = options.getChildValue("background");
        if (backgroundValie instanceof Boolean) {
            return (Boolean) backgroundValie;
        }
        else {
            return false;
        }
    }

    public void setBackground(Boolean background) {
        DocumentField backgroundField = options.getChild("background");
        if (background == null || background == false) {
            options.removeChild(backgroundField);
        }
        else {
            if (backgroundField == null) {
                options.addChild(new DocumentField("background",
                    FieldType.BOOLEAN, true));
            }
            else {
                backgroundField.setType(FieldType.BOOLEAN);
                backgroundField.setValue(true);
            }
        }
    }

    public String getDefaultLanguage() {
        Object defaultLanguageValue = options.getChildValue("default_language");
        if (defaultLanguageValue instanceof String) {
            return (String) defaultLanguageValue;
        }
        else {
            return null;
        }
    }

    public void setDefaultLanguage(String defaultLanguage) {
        DocumentField defaultLanguageField = options.getChild("default_language");
        // StringUtils.isBlank treats null, "" and whitespace-only text alike, so all three remove
        // the option.
        if (StringUtils.isBlank(defaultLanguage)) {
            options.removeChild(defaultLanguageField);
        }
        else {
            if (defaultLanguageField == null) {
                options.addChild(new DocumentField(options, "default_language",
                    FieldType.STRING, defaultLanguage));
            }
            else {
                defaultLanguageField.setType(FieldType.STRING);
                defaultLanguageField.setValue(defaultLanguage);
            }
        }
    }

    public String getLanguageOverride() {
        Object languageOverrideValue = options.getChildValue("language_override");
        if (languageOverrideValue instanceof String) {
            return (String) languageOverrideValue;
        }
        else {
            return null;
        }
    }

    public void setLanguageOverride(String languageOverride) {
        DocumentField languageOverrideField = options.getChild("language_override");

        if (languageOverride == null || languageOverride.trim().isEmpty()) {
            options.removeChild(languageOverrideField);
        }
        else {
            if (languageOverrideField == null) {
                options.addChild(new DocumentField("language_override",
                    FieldType.STRING, languageOverride));
            }
            else {
                languageOverrideField.setType(FieldType.STRING);
                languageOverrideField.setValue(languageOverride);
            }
        }
    }

    public Integer getTextIndexVersion() {
        Object textIndexVersionValue = options.getChildValue("textIndexVersion");
        if (textIndexVersionValue instanceof Number) {
            // intValue truncates any Number type, so a stored long or double also reads as an int.
            return ((Number) textIndexVersionValue).intValue();
        }
        else {
            return null;
        }
    }

    /**
     * Takes a primitive int, so clearing this option needs the value 0 rather than null, and
     * negative values are stored as given.
     */
    public void setTextIndexVersion(int version) {
        DocumentField textIndexVersionField = options.getChild("textIndexVersion");

        // 0 clears the setting
        if (version == 0) {
            options.removeChild(textIndexVersionField);
        }
        else {
            if (textIndexVersionField == null) {
                options.addChild(new DocumentField("textIndexVersion",
                    FieldType.NUMBER_INT, version));
            }
            else {
                textIndexVersionField.setType(FieldType.NUMBER_INT);
                textIndexVersionField.setValue(version);
            }
        }
    }

    public Double getMin() {
        Object minValue = options.getChildValue("min");
        if (minValue instanceof Number) {
            // Any Number type reads as a double, so an integer 5 reads as 5.0; getMax works the
            // same way.
            return ((Number) minValue).doubleValue();
        }
        else {
            return null;
        }
    }

    public void setMin(Double min) {
        DocumentField minField = options.getChild("min");

        if (min == null) {
            options.removeChild(minField);
        }
        else {
            if (minField == null) {
                options.addChild(new DocumentField("min", FieldType.NUMBER, min));
            }
            else {
                minField.setType(FieldType.NUMBER);
                minField.setValue(min);
            }
        }
    }

    public Double getMax() {
        Object maxValue = options.getChildValue("max");
        if (maxValue instanceof Number) {
            return ((Number) maxValue).doubleValue();
        }
        else {
            return null;
        }
    }

    public void setMax(Double max) {
        DocumentField maxField = options.getChild("max");

        if (max == null) {
            options.removeChild(maxField);
        }
        else {
            if (maxField == null) {
                options.addChild(new DocumentField("max", FieldType.NUMBER, max));
            }
            else {
                maxField.setType(FieldType.NUMBER);
                maxField.setValue(max);
            }
        }
    }

    public Integer getBits() {
        Object bitsValue = options.getChildValue("bits");
        // Only an Integer instance counts, so a value stored as a Long or a double reads as null;
        // getSphereIndexVersion behaves the same way.
        if (bitsValue instanceof Integer) {
            return (Integer) bitsValue;
        }
        else {
            return null;
        }
    }

    public void setBits(Integer bits) {
        DocumentField bitsField = options.getChild("bits");

        if (bits == null) {
            options.removeChild(bitsField);
        }
        else {
            if (bitsField == null) {
                options.addChild(new DocumentField("bits", FieldType.NUMBER_INT, bits));
            }
            else {
                bitsField.setType(FieldType.NUMBER_INT);
                bitsField.setValue(bits);
            }
        }
    }

    public Integer getSphereIndexVersion() {
        Object sphereIndexVersionValue = options.getChildValue("2dsphereIndexVersion");
        if (sphereIndexVersionValue instanceof Integer) {
            return (Integer) sphereIndexVersionValue;
        }
        else {
            return null;
        }
    }

    public void setSphereIndexVersion(Integer sphereIndexVersion) {
        DocumentField sphereIndexVersionField = options.getChild("2dsphereIndexVersion");

        if (sphereIndexVersion == null) {
            options.removeChild(sphereIndexVersionField);
        }
        else {
            if (sphereIndexVersionField == null) {
                options.addChild(new DocumentField("2dsphereIndexVersion",
                    FieldType.NUMBER_INT, sphereIndexVersion));
            }
            else {
                sphereIndexVersionField.setType(FieldType.NUMBER_INT);
                sphereIndexVersionField.setValue(sphereIndexVersion);
            }
        }
    }

    public Double getBucketSize() {
        Object bucketSizeValue = options.getChildValue("bucketSize");
        // Only a Double instance counts, so an integer bucket size reads as null.
        if (bucketSizeValue instanceof Double) {
            return (Double) bucketSizeValue;
        }
        else {
            return null;
        }
    }

    public void setBucketSize(Double bucketSize) {
        DocumentField bucketSizeField = options.getChild("bucketSize");

        if (bucketSize == null) {
            options.removeChild(bucketSizeField);
        }
        else {
            if (bucketSizeField == null) {
                options.addChild(new DocumentField("bucketSize",
                    FieldType.NUMBER, bucketSize));
            }
            else {
                bucketSizeField.setType(FieldType.NUMBER);
                bucketSizeField.setValue(bucketSize);
            }
        }

    }

    /**
     * Returns null when there is no embedded collation. Otherwise it converts the document to BSON
     * and then to a driver Collation, and ConversionException passes up to the caller.
     */
    public Collation toCollation() throws ConversionException {
        EmbeddedDocument collationf = getCollationDocument();
        if (collationf == null) {
            return null;
        }

        Document collation = DocumentConverter.toBsonDocument(collationf);
        return MongoUtils.toCollation(collation);
    }

    public EmbeddedDocument getCollationDocument() {
        DocumentField collationField = options.getChild(COLLATION_FIELD);
        if (collationField instanceof EmbeddedDocument) {
            return (EmbeddedDocument) collationField;
        }
        else {
            return null;
        }
    }
    
    /**
     * null removes the filter. Otherwise any existing filter is replaced by a new embedded
     * document that takes over every field of docFilter, and that document is appended at the end
     * of the options.
     */
    public void setPartialFilterExpression(RootDocument docFilter) {
        if (docFilter == null) {
            options.removeChildNamed(PARTIAL_FILTER_FIELD);
            return;
        }
        // empty it out
        EmbeddedDocument tdocFilter = (EmbeddedDocument) options
                .getChild(PARTIAL_FILTER_FIELD);
        if (tdocFilter != null) {
            options.removeChildNamed(PARTIAL_FILTER_FIELD);
        }
        tdocFilter = new EmbeddedDocument(options, PARTIAL_FILTER_FIELD);
        // add everything in the root doc
        new ArrayList<DocumentField>(docFilter.getChildren()).forEach(tdocFilter::addChild);
        // add it back in
        options.addChild(tdocFilter);

    }

    /**
     * Returns null both when the filter is absent and when it is not an embedded document.
     */
    private Document toPartialFilterDocument() {
        DocumentField partialFilterExpressionField = options
                .getChild(PARTIAL_FILTER_FIELD);
        return partialFilterExpressionField instanceof EmbeddedDocument
                ? DocumentConverter.toBsonDocument((EmbeddedDocument) partialFilterExpressionField)
                : null;
    }

    public EmbeddedDocument getPartialFilterExpression() {
        DocumentField partialFilterExpressionField = options
                .getChild(PARTIAL_FILTER_FIELD);
        return partialFilterExpressionField instanceof EmbeddedDocument
                ? (EmbeddedDocument) partialFilterExpressionField
                : null;
    }

    private Document toStorageEngineDocument() {
        DocumentField storageEngineField = options.getChild("storageEngine");
        return storageEngineField instanceof EmbeddedDocument
                ? DocumentConverter.toBsonDocument((EmbeddedDocument) storageEngineField)
                : null;
    }

    /**
     * Always removes the current collation first, so null simply clears it. A non-null BSON
     * document is converted to a RootDocument, and its value is moved into a field named
     * "collation".
     */
    public void setCollation(Document collation) {
        options.removeChildNamed(COLLATION_FIELD);

        if (collation != null) {
            EmbeddedDocument cdocField = new EmbeddedDocument("collation");
            RootDocument cdoc = DocumentConverter.toRootDocument(collation);
            cdoc.setName(COLLATION_FIELD);
            cdocField.setValue(cdoc.getValue());
            options.addChild(cdocField);
        }
    }

    /**
     * unique, sparse, hidden and background are always set, so a missing flag becomes an explicit
     * false. Every other option is set only when its getter returns a value, and
     * ConversionException from the collation conversion stops the build.
     */
    public IndexOptions toIndexOptions() throws ConversionException {
        IndexOptions indexOptions = new IndexOptions();

        if (getName() != null) {
            indexOptions.name(getName());
        }
        indexOptions.unique(isUnique());
        indexOptions.sparse(isSparse());
        indexOptions.hidden(isHidden());
        if (getExpireAfterSeconds() != null) {
            // The stored number is passed as a seconds amount, so 3600 means an hour.
            indexOptions.expireAfter(getExpireAfterSeconds(), TimeUnit.SECONDS);
        }
        indexOptions.background(isBackground());

        if (getTextIndexVersion() != null) {
            indexOptions.textVersion(getTextIndexVersion());
        }
        if (getDefaultLanguage() != null) {
            indexOptions.defaultLanguage(getDefaultLanguage());
        }
        if (getLanguageOverride() != null) {
            indexOptions.languageOverride(getLanguageOverride());
        }
        Collection weightsf = getWeights();
        if (weightsf != null && !weightsf.isEmpty()) {
            // The weights document keeps the iteration order of the weight fields, and each
            // weight's value is used as stored.
            Document weightsDocument = new Document();
            for (Iterator it = weightsf.iterator(); it.hasNext();) {
                DocumentField w = (DocumentField) it.next();
                weightsDocument.put(w.getName(), w.getValue());
            }
            indexOptions.weights(weightsDocument);
        }
        if (getMin() != null) {
            indexOptions.min(getMin());
        }
        if (getMax() != null) {
            indexOptions.max(getMax());
        }
        if (getBits() != null) {
            indexOptions.bits(getBits());
        }
        if (getSphereIndexVersion() != null) {
            indexOptions.sphereVersion(getSphereIndexVersion());
        }
        if (getBucketSize() != null) {
            indexOptions.bucketSize(getBucketSize());
        }

        Document doc = toPartialFilterDocument();
        // An empty partial filter is left out, and so is an empty storage engine document below.
        if (doc != null && !doc.isEmpty()) {
            indexOptions.partialFilterExpression(doc);
        }

        Collation collation = toCollation();
        if (collation != null) {
            indexOptions.collation(collation);
        }

        doc = toStorageEngineDocument();
        if (doc != null && !doc.isEmpty()) {
            indexOptions.storageEngine(doc);
        }
        return indexOptions;
    }
}
