/*
 * Models one node of a document tree: a name, a FieldType and a value, with a parent link in bti
 * and a root link in bth, plus per-node flags, a comparison mode, a formatter and a lazily created
 * attribute map keyed by Class. The base class behaves as a leaf: getChildren is empty and
 * getChild returns null. Path building and ancestor searches walk the bti chain up to, but not
 * through, a RootDocument. Resolution descends with getChild on AccessEditingSupport nodes or
 * findChild on Accessor nodes, and fails with null at the first missing step. Value comparison
 * works on the value, and text search works on the FieldConverter rendering of the node.
 */
package t3.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.pmw.tinylog.Logger;

import t3.utils.FieldVisitor;
import t3.utils.convert.FieldConverter;
import t3.utils.format.FieldFormatter;

public class DocumentField {

    // field names are looked up by registerConverters

    public static final String btf = "$";  // path segment that is skipped when resolving

    /**
     * Attribute store keyed by Class. It stays null until getOrCompute or putAttribute runs
     * initAttributes, and findAttribute treats null as having no attributes.
     */
    private Map btg = null;

    protected FieldType type;
    protected String name;
    protected Object value;

    /**
     * Read by getRoot and the root shortcuts, which return null (or false in isDocumentPath) while
     * it is unset.
     */
    protected RootDocument bth = null;
    /**
     * Parent link walked by every ancestor search and path builder; it is null at the top of the
     * tree.
     */
    protected DocumentField bti = null;
    protected boolean btj = false;
    protected boolean Ae = false;
    protected String aNN = "";
    protected Accessor btk = null;
    /**
     * Starts as IDENTICAL; findTopOfOneSideRun compares it with the ancestors' modes.
     */
    private ComparisonMode btl = ComparisonMode.IDENTICAL;
    private FieldFormatter btm;
    private boolean btn;
    private DocumentField bto;

    /**
     * Carries only the type description, name and value. Parent, root, flags, attributes and
     * comparison mode are left out, so a fromMap round trip yields a detached field with default
     * settings.
     */
    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put( "type", type.getDescription() );
        map.put( "name", name );
        map.put( "value", value );
        return map;
    }

    /**
     * Expects the type and name entries to be Strings, since any other type throws
     * ClassCastException at the cast. The rebuilt field has no parent.
     */
    public static DocumentField fromMap( Map map ) {
        FieldType type = FieldType.fromString( (String) map.get("type") );
        String name = (String) map.get("name");
        Object value = map.get("value");
        return new DocumentField(name, type, value );

    }

    /**
     * Value, parent and root stay null, every boolean flag starts false and the comment starts as
     * an empty string.
     */
    public DocumentField(String name, FieldType type ) {
        this.name = name;
        this.type = type;
    }


    public DocumentField(String fieldName, FieldType type, Object value) {
        this( fieldName, type);
        this.value = value;
    }


    /**
     * Sets only this node's parent link; nothing here adds the node to the parent's children.
     */
    public DocumentField(DocumentField parent, String key, FieldType type ) {
        this.bti = parent;
        this.name = key;
        this.type = type;
    }

    public DocumentField(DocumentField parent, String key, FieldType type, Object value ) {
        this.bti = parent;
        this.name = key;
        this.type = type;
        this.value = value;
    }

    public void setParent( DocumentField parent ) {
        this.bti = parent;
    }

    /**
     * Looks only at this node; a null map or a missing key gives an empty Optional.
     */
    public Optional findAttribute(Class type ) {
        return Optional.ofNullable(btg != null ? (Object)btg.get(type) : null);
    }

    /**
     * Checks this node first and then each parent in turn, so the nearest node holding an
     * attribute for that class wins.
     */
    public Optional findAttributeInAncestors(Class type ) {
        DocumentField node = this;
        while (node != null) {
            Optional result = node.findAttribute( type );
            if (result.isPresent()) return result;
            node = node.getParent();
        }
        return Optional.empty();
    }


    /**
     * Creates the map if needed, then stores s.get() only when the class has no entry.
     * ConcurrentHashMap applies the function atomically, and a null result from the supplier
     * stores nothing and returns null.
     */
    public Object getOrCompute(Class type, Supplier s ) {
        initAttributes();
        return btg.computeIfAbsent( type, (Function<Class, Object>) t -> s.get()  );
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null class or value throws
     * NullPointerException.
     */
    public void putAttribute(Class type, Object value ) {
        initAttributes();
        btg.put(type, value );
    }

    /**
     * Synchronized so that concurrent first callers create only one map; once btg is non-null this
     * does nothing.
     */
    synchronized private void initAttributes() {
        if (btg==null) {
            btg = new ConcurrentHashMap<>();
        }
    }

    public FieldType getType() {
        return type;
    }

    public void setType( FieldType type ) {
        this.type = type;
    }


    public Object getValue() {
        return value;
    }


    public Object accept(FieldVisitor visitor) {
        return visitor.visit(this);
    }

    public void setValue( Object value ) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentField getParent() {
        return bti;
    }


    public boolean isComposite() {
        return false;
    }

    /**
     * Starts at the parent, so a node is never its own descendant. Ancestors are matched by
     * identity, not by name.
     */
    public boolean isDescendantOf( DocumentField suspectedAncestor) {
        DocumentField walk = bti;
        while (walk != null) {
            if (walk == suspectedAncestor) return true;
            walk = walk.bti;
        }
        return false;
    }

    public int getDepth() {
        return 0;
    }


    public DocumentField getChild(String name) {
        return null;
    }


    /**
     * Requires a parent: when bti is null, bti.getChildren() throws NullPointerException. This
     * node is excluded by identity, and entries that are not DocumentField are skipped.
     */
    public Collection getSiblings() {
        Collection sibs = new ArrayList();
        for (Object child : bti.getChildren()) {
            if (child instanceof DocumentField
                    && child != this) {
                sibs.add(child);
            }
        }
        return sibs;
    }


    public boolean isIgnored() {
        return btj;
    }

    public void setIgnored(boolean ignored) {
        this.btj = ignored;
    }

    public boolean isReadOnly() {
        return Ae;
    }

    public void setReadOnly( boolean readOnly ) {
        this.Ae = readOnly;
    }

    public String getComment() {
        return aNN;
    }

    public void setComment( String comment ) {
        this.aNN = comment;
    }

    public RootDocument getRoot() {
        return bth;
    }

    /**
     * Both root shortcuts return null when no root is set.
     */
    public Object getRootChild() {
        return bth != null ? bth.getNamedChild() : null;
    }

    public Object getRootValue() {
        return bth != null ? bth.getNamedValue() : null;
    }

    public Object evaluateFromRoot(FieldVisitor visitor) {
        return bth != null? bth.evaluate(visitor) : null;
    }

    /**
     * Builds the dotted name by prepending each ancestor's name, stopping before a RootDocument.
     * For example, b under a under a root gives "a.b". When no RootDocument is above, the name of
     * every ancestor is included.
     */
    public String getFullPath() {
        StringBuilder path = new StringBuilder(name);
        DocumentField walk = bti;
        while (walk != null && !(walk instanceof RootDocument)) {
            path.insert(0, '.');
            path.insert(0, walk.name);
            walk = walk.bti;
        }
        return path.toString();
    }

    /**
     * Uses the same walk as getFullPath but returns the names as a list ordered top-down, such as
     * [a, b].
     */
    public List getPathNames() {
        ArrayList list = new ArrayList();
        list.add(name);
        DocumentField walk = bti;
        while (walk != null && !(walk instanceof RootDocument)) {
            list.add( 0, walk.name );
            walk = walk.bti;
        }
        return list;
    }


    /**
     * Returns the nodes themselves, top-down and ending with this node, with the RootDocument
     * excluded. resolvePath takes such a list and matches each element's name and type.
     */
    public List getPathNodes() {
        ArrayList list = new ArrayList();
        list.add(this);
        DocumentField walk = bti;
        while (walk != null && !(walk instanceof RootDocument)) {
            list.add( 0, walk );
            walk = walk.bti;
        }
        return list;
    }


    public boolean isChildOfDocument() {
        return bti != null && bti.getType() == FieldType.DOCUMENT;
    }

    /**
     * False when there is no root. Otherwise it compares the dotted path with the root's path
     * string; for example, field a directly under a root whose path is "a" gives true.
     */
    public boolean isDocumentPath() {
        String path = getFullPath();
        if (getRoot()==null) return false;
        return path.equals( getRoot().getPath() );
    }

    /**
     * Recurses up to the node whose parent is the topmost node and returns that node's
     * isDocumentPath. As a result, the path-named child and all of its descendants report true,
     * and a node without a parent is never top level.
     */
    public boolean isTopLevel() {
        if (getParent()==null) {
            return false;
        } else if (getParent().getParent()==null) {
            return isDocumentPath();
        }
        return getParent().isTopLevel();
    }

    public boolean isArrayElement() {
        return bti != null && bti.getType() == FieldType.ARRAY;
    }


    public Accessor getAccessor() {
        return btk;
    }

    /**
     * Walks up starting from this node and returns the first node whose parent is an ARRAY. That
     * is the array element containing this node, not the array itself; the result is null when no
     * ancestor is an array.
     */
    public DocumentField getEnclosingArray() {
        DocumentField walk = this;
        while (walk != null) {
            if (walk.isArrayElement()) return walk;
            walk = walk.bti;
        }
        return null;
    }

    public ComparisonMode getComparisonMode() {
        return btl;
    }

    public void setComparisonMode(ComparisonMode comparisonMode) {
        this.btl = comparisonMode;
    }

    public FieldFormatter getFormatter() {
        return btm;
    }

    public void setFormatter( FieldFormatter formatter ) {
        this.btm = formatter;
    }

    public void applyComparisonMode(ComparisonMode mode) {
        btl = mode;
    }

    public DocumentField getSibling() {
        return bto;
    }

    public void setSibling(DocumentField sibling) {
        this.bto = sibling;
    }

    public boolean isOptional() {
        return btn;
    }

    public void setOptional(boolean optional) {
        this.btn = optional;
    }


    /**
     * Resolves from offset through to the end of names.
     */
    public DocumentField resolveFrom( List names, int offset ) {
        return resolvePath(names, offset, names.size());
    }

    /**
     * names holds DocumentField nodes, such as those from getPathNodes, not strings. A null list
     * returns this, and so does an offset at or past min(size, limit). Example: with [a(DOCUMENT),
     * b(STRING)], offset 0 and limit 2, it finds child a and then b; if b exists with another
     * type, the result is null.
     */
    public DocumentField resolvePath( List names, int offset, int limit ) {
        if (names == null) return this;

        DocumentField nameProvider = this;

        // each step must find a child with the same name and type
        int limitNow = Math.min( names.size(), limit );
        for (int i=offset; i<limitNow; i++) {
            DocumentField nextName = (DocumentField) names.get(i);

            if (nameProvider instanceof AccessEditingSupport) {
                nameProvider = nameProvider.getChild(nextName.name);
            }
            else if (nameProvider instanceof Accessor) {
                nameProvider = ((Accessor)nameProvider).findChild(nextName.name);
            }
            else {
                // A node that is neither AccessEditingSupport nor Accessor cannot be descended
                // into, so resolution fails at this step.
                nameProvider = null;
            }

            if (nameProvider == null || nameProvider.getType() != nextName.type) {
                return null;
            }
        }

        return nameProvider;
    }


    /**
     * Segments equal to btf are skipped without moving, so ["$", "a"] resolves child a of this
     * node, and an empty list returns this. Unlike resolvePath, no type is checked, and the first
     * missing child gives null.
     */
    public DocumentField resolveSegments(List segments ) {
        if (segments.isEmpty()) return this;

        DocumentField field = this;
        for (int i=0; i<segments.size(); i++) {
            String segment = (String) segments.get(i);
            if (!segment.equals(DocumentField.btf)) {
                if (field instanceof AccessEditingSupport) {
                    field = field.getChild(segment);
                } else if (field instanceof Accessor) {
                    field = ((Accessor) field).findChild(segment);
                } else {
                    field = null;
                }

                if (field == null) return null;
            }
        }

        return field;
    }


    /*
        Resolves a dot-separated path.
     */
    public DocumentField resolve( String path ) {
        // A null path gives null. Any other path is split on literal dots, so "a.b" becomes the
        // segments a and b.
        if (path==null) return null;
        return resolveSegments( Arrays.asList(path.split("\\.")) );
    }

    /**
     * Returns null both for an unresolved path and for a resolved field whose value is null, so
     * callers cannot tell those cases apart.
     */
    public Object getValueAt( String path ) {
        if (path==null) return null;
        DocumentField target = resolveSegments( Arrays.asList(path.split("\\.")) );
        if (target==null) return null;
        return target.getValue();
    }


    /**
     * Only applies to modes in ONE_SIDE_ONLY. It climbs while the parent's mode equals this node's
     * mode and returns the highest such node; for example, when the parent and grandparent share
     * the mode, the result is the grandparent. Other modes or null give null.
     */
    public DocumentField findTopOfOneSideRun() {
        if (btl != null && ComparisonMode.ONE_SIDE_ONLY.contains(btl)) {
            DocumentField iTop = this;
            while (iTop.bti != null && this.btl.equals(iTop.bti.btl)) {
                iTop = iTop.bti;
            }
            return iTop;
        }
        return null;
    }


    public boolean valueEquals(DocumentField other) {


        // A null other field is unequal even when this value is null.
        if (other==null) return false;

        // Pattern does not override equals, so two patterns count as equal when their flags and
        // source text match. A Pattern on only one side is unequal.
        if (value instanceof Pattern) {

            if (other.value instanceof Pattern) {
                Pattern p1 = (Pattern) value;
                Pattern p2 = (Pattern) other.value;
                return (p1.flags() == p2.flags())
                        && (p1.pattern().equals(p2.pattern()));
            } else {
                return false;
            }

        } else if (value instanceof byte[]) {

            // Arrays use identity equals, so byte arrays are compared element by element instead.
            if (other.value instanceof byte[]) {
                return Arrays.equals((byte[])value, (byte[])other.value );
            } else {
                return false;
            }

        } else {

            // Everything else uses Objects.equals, so two null values are equal.
            return Objects.equals(value, other.value);
        }
    }


    /**
     * Only null, an empty String, a zero-length Object[] or an empty Collection count as empty.
     * Primitive arrays such as an empty byte[], and all other values, count as non-empty.
     */
    public boolean isEmpty() {
        if (value==null) {
            return true;
        } else if (value instanceof String){
            return ((String)value).isEmpty();
        } else if (value instanceof Object[]){
            return ((Object[])value).length==0;
        } else if (value instanceof Collection){
            return ((Collection)value).isEmpty();
        }
        return false;
    }

    public final boolean isNotEmpty() {
        return !isEmpty();
    }


    @Override
    public String toString() {
        // Shows only the value, not the name; a null value prints as null.
        return value==null ? "null" : value.toString();
    }


    public List getChildren() {
        return Lists.newArrayList();
    }

    /**
     * Guava's pre-order traversal lists this node first, then each subtree in child order.
     */
    public List getDescendants() {
        return Lists.newArrayList( new FieldTreeTraverser(this).preOrderTraversal(this) );
    }


    /**
     * A scalar node returns itself. Other nodes concatenate their children's leaves depth first,
     * so a DOCUMENT, ARRAY or OBJECT with no children contributes nothing.
     */
    public List getLeaves() {
        List<DocumentField> list = new ArrayList<DocumentField>();
        if (!isScalar()) {
            for (DocumentField field : (List<DocumentField>) getChildren()) {
                list.addAll(field.getLeaves());
            }
        } else {
            list.add(this);
        }
        return list;
    }

    public boolean isScalar() {
        return !(getType().equals(FieldType.DOCUMENT) || getType().equals(FieldType.ARRAY) || getType().equals(FieldType.OBJECT));
    }


    /**
     * Searches the FieldConverter rendering of this node as plain text, lower-casing both sides
     * when matchCase is false. Any exception during conversion yields false.
     */
    public boolean containsText( String s, boolean matchCase ) {
        String key = s;
        if (!matchCase) key = key.toLowerCase();

        FieldConverter converter = new FieldConverter();
        try {
            String json = converter.convert(this);
            if (!matchCase) json = json.toLowerCase();
            return json.contains(key);
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * s is a regular expression compiled before the try, so an invalid pattern throws
     * PatternSyntaxException to the caller, while conversion failures yield false. find() accepts
     * a match anywhere in the text.
     */
    public boolean matchesText( String s, boolean matchCase ) {
        Pattern p;
        if (matchCase) p = Pattern.compile(s);
        else p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);

        FieldConverter converter = new FieldConverter();
        try {
            String json = converter.convert(this);
            return p.matcher(json).find();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Shallow copy: the new field gets only the name and type and shares the same value object.
     * Parent, root, flags, comment, mode, formatter and attributes stay at their defaults.
     */
    public DocumentField copy() {
        DocumentField f = new DocumentField(this.name, this.type);
        f.value = this.value;
        return f;
    }

    /**
     * Registers a type alias and three alias names for each declared field. If a field is renamed,
     * getDeclaredField throws NoSuchFieldException; that is logged, and every alias after the
     * failing one is not registered.
     */
    public static void registerConverters( XStream xstream  ) {
        xstream.aliasType("t3.utils.document.h", DocumentField.class );
        try {
            xstream.aliasField("bgh", DocumentField.class, DocumentField.class.getDeclaredField("btf").getName());
            xstream.aliasField("bgi", DocumentField.class, DocumentField.class.getDeclaredField("btg").getName());
            xstream.aliasField("bgj", DocumentField.class, DocumentField.class.getDeclaredField("bth").getName());
            xstream.aliasField("bgk", DocumentField.class, DocumentField.class.getDeclaredField("bti").getName());
            xstream.aliasField("bgl", DocumentField.class, DocumentField.class.getDeclaredField("btj").getName());
            xstream.aliasField("wB", DocumentField.class, DocumentField.class.getDeclaredField("Ae").getName());
            xstream.aliasField("bgm", DocumentField.class, DocumentField.class.getDeclaredField("aNN").getName());
            xstream.aliasField("bgn", DocumentField.class, DocumentField.class.getDeclaredField("btk").getName());
            xstream.aliasField("bgo", DocumentField.class, DocumentField.class.getDeclaredField("btl").getName());
            xstream.aliasField("bgp", DocumentField.class, DocumentField.class.getDeclaredField("btm").getName());
            xstream.aliasField("bgq", DocumentField.class, DocumentField.class.getDeclaredField("btn").getName());
            xstream.aliasField("bgr", DocumentField.class, DocumentField.class.getDeclaredField("bto").getName());
            xstream.aliasField("bhj", DocumentField.class, DocumentField.class.getDeclaredField("btf").getName());
            xstream.aliasField("bhk", DocumentField.class, DocumentField.class.getDeclaredField("btg").getName());
            xstream.aliasField("bhl", DocumentField.class, DocumentField.class.getDeclaredField("bth").getName());
            xstream.aliasField("bhm", DocumentField.class, DocumentField.class.getDeclaredField("bti").getName());
            xstream.aliasField("bhn", DocumentField.class, DocumentField.class.getDeclaredField("btj").getName());
            xstream.aliasField("wQ", DocumentField.class, DocumentField.class.getDeclaredField("Ae").getName());
            xstream.aliasField("bho", DocumentField.class, DocumentField.class.getDeclaredField("aNN").getName());
            xstream.aliasField("bhp", DocumentField.class, DocumentField.class.getDeclaredField("btk").getName());
            xstream.aliasField("bhq", DocumentField.class, DocumentField.class.getDeclaredField("btl").getName());
            xstream.aliasField("bhr", DocumentField.class, DocumentField.class.getDeclaredField("btm").getName());
            xstream.aliasField("bhs", DocumentField.class, DocumentField.class.getDeclaredField("btn").getName());
            xstream.aliasField("bht", DocumentField.class, DocumentField.class.getDeclaredField("bto").getName());
            xstream.aliasField("bhL", DocumentField.class, DocumentField.class.getDeclaredField("btf").getName());
            xstream.aliasField("bhM", DocumentField.class, DocumentField.class.getDeclaredField("btg").getName());
            xstream.aliasField("bhN", DocumentField.class, DocumentField.class.getDeclaredField("bth").getName());
            xstream.aliasField("bhO", DocumentField.class, DocumentField.class.getDeclaredField("bti").getName());
            xstream.aliasField("bhP", DocumentField.class, DocumentField.class.getDeclaredField("btj").getName());
            xstream.aliasField("wR", DocumentField.class, DocumentField.class.getDeclaredField("Ae").getName());
            xstream.aliasField("bhQ", DocumentField.class, DocumentField.class.getDeclaredField("aNN").getName());
            xstream.aliasField("bhR", DocumentField.class, DocumentField.class.getDeclaredField("btk").getName());
            xstream.aliasField("bhS", DocumentField.class, DocumentField.class.getDeclaredField("btl").getName());
            xstream.aliasField("bhT", DocumentField.class, DocumentField.class.getDeclaredField("btm").getName());
            xstream.aliasField("bhU", DocumentField.class, DocumentField.class.getDeclaredField("btn").getName());
            xstream.aliasField("bhV", DocumentField.class, DocumentField.class.getDeclaredField("bto").getName());
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }

}
