/*
 * Acts as the top node of a field tree: it is its own root, starts as DOCUMENT type, and holds a
 * path string naming one child whose value and visitor result it exposes. Adding a child sets the
 * modified flag, and sorting keeps the named child in front when it is already first. copyDocument
 * rebuilds a root from each direct child's copy(). registerConverters maps alternative XStream
 * names onto its fields.
 */
package t3.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.FieldVisitor;

/*
    Top node for a document
 */
public class RootDocument extends AccessEditingSupport {

    // field names are looked up by registerConverters
    private String bje;
    private int btc;
    protected volatile boolean btd = false;
    public boolean bte = false;

    public RootDocument() {
        this("", "");
    }

    public RootDocument(String name, String path) {
        super(name);
        this.bje = path;
        // Setting bth to itself makes getRoot, getRootChild and the other root lookups also work
        // when called on the root; the revision starts at 0.
        this.bth = this;
        type = FieldType.DOCUMENT;
        this.btc = 0;
    }

    /**
     * Looks up the direct child whose name equals the path string. When there is none, this
     * returns null, and so do getNamedValue and evaluate.
     */
    public DocumentField getNamedChild() {
        return getChild(bje);
    }

    public Object getNamedValue() {
        DocumentField c = getNamedChild();
        return c==null ? null: c.getValue();
    }

    public Object evaluate(FieldVisitor visitor) {
        DocumentField c = getNamedChild();
        return c==null ? null: c.accept(visitor);
    }


    public String getPath() {
        return bje;
    }

    /**
     * Collects direct children of type t. With recurse, it appends the result of getFieldsOfType
     * for each direct child that is a GroupField, after the direct matches.
     */
    public List getChildrenOfType(FieldType t, boolean recurse) {
        List<DocumentField> kids = ((List<DocumentField>) getChildren()).stream().filter(field -> (field.getType() == t)).collect(Collectors.toList());

        if (recurse) {
            List<DocumentField> groups = ((List<DocumentField>) getChildren()).stream().filter(field -> (field instanceof GroupField)).collect(Collectors.toList());
            for (DocumentField group : groups) {
                kids.addAll(((GroupField) group).getFieldsOfType(t));
            }
        }

        return kids;
    }

    @Override
    protected void sortChildren() {
        // Requires value to hold the ArrayList of children; sortedChildren is rebuilt from it on
        // every call.
        ArrayList kids = (ArrayList) value;

        sortedChildren = new DocumentField[0];
        sortedChildren = (DocumentField[]) kids.toArray(sortedChildren);
        int len = kids.size();
        int startIndex = 0;

        // keep the child named by the path at the front if it is first
        if (!kids.isEmpty() && ((DocumentField) kids.get(0)).name.equals(bje)) {
            startIndex = 1;
        }

        // Sorts from startIndex to the end. For example, children [path, c, a] with startIndex 1
        // have only c and a ordered by childComparator, while the named child stays first. When
        // the named child is not first, it is sorted like any other child.
        Arrays.sort(sortedChildren, startIndex, len, childComparator);
    }

    @Override
    public void addChild(DocumentField child) {
        // Any addition marks the document as modified; the flag is volatile, so other threads see
        // the change.
        btd = true;
        super.addChild(child);
    }

    public void setPath( String path ) {
        this.bje = path;
    }

    public int getRevision() {
        return btc;
    }

    public void setRevision(int revision) {
        this.btc = revision;
    }

    public boolean isModified() {
        return btd;
    }

    @Override
    public String getFullPath() {
        // Returns an empty string so the root adds nothing to paths; DocumentField.getFullPath
        // also stops before reaching a RootDocument.
        return "";
    }

    /**
     * Copies the name and path, and the copy points bth at itself; the revision stays 0. Each
     * child is added through addChild, so a copy with any children is already marked modified.
     * Children come from each child's own copy().
     */
    public RootDocument copyDocument() {

        RootDocument copy = new RootDocument();

        copy.bje = bje;
        copy.bth = copy;
        copy.name = name;

        for (DocumentField child : (List<DocumentField>) getChildren()) {
            copy.addChild(child.copy());
        }

        return copy;
    }

    public static void registerConverters( XStream xstream  ) {

        // Registers a type alias and three alias names for each of the four fields. If a field
        // lookup fails, the error is logged and the remaining aliases are not registered.
        xstream.aliasType("t3.utils.document.g", RootDocument.class );
        try {
            xstream.aliasField("aWq", RootDocument.class, RootDocument.class.getDeclaredField("bje").getName());
            xstream.aliasField("bge", RootDocument.class, RootDocument.class.getDeclaredField("btc").getName());
            xstream.aliasField("bgf", RootDocument.class, RootDocument.class.getDeclaredField("btd").getName());
            xstream.aliasField("bgg", RootDocument.class, RootDocument.class.getDeclaredField("bte").getName());
            xstream.aliasField("aXs", RootDocument.class, RootDocument.class.getDeclaredField("bje").getName());
            xstream.aliasField("bhg", RootDocument.class, RootDocument.class.getDeclaredField("btc").getName());
            xstream.aliasField("bhh", RootDocument.class, RootDocument.class.getDeclaredField("btd").getName());
            xstream.aliasField("bhi", RootDocument.class, RootDocument.class.getDeclaredField("bte").getName());
            xstream.aliasField("aXO", RootDocument.class, RootDocument.class.getDeclaredField("bje").getName());
            xstream.aliasField("bhI", RootDocument.class, RootDocument.class.getDeclaredField("btc").getName());
            xstream.aliasField("bhJ", RootDocument.class, RootDocument.class.getDeclaredField("btd").getName());
            xstream.aliasField("bhK", RootDocument.class, RootDocument.class.getDeclaredField("bte").getName());
        } catch (NoSuchFieldException ex) {
            Logger.error(ex, "Field not found");
        }

    }


    @Override
    public DocumentField copy() {

            // Overrides the shallow field copy, so copying a root produces a whole new document
            // via copyDocument.
            return copyDocument();
    }
}
