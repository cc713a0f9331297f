/*
 * Adapts the field tree to Guava's TreeTraverser, so traversals such as the pre-order walk in
 * getDescendants follow each field's getChildren list.
 */
package t3.utils.document;

import com.google.common.collect.TreeTraverser;

class FieldTreeTraverser extends TreeTraverser {

    final DocumentField root;

    FieldTreeTraverser(DocumentField root) {
        this.root = root;
    }

    public Iterable childrenOf(DocumentField field) {
        return field.getChildren();
    }

    @Override
    public Iterable children(Object o) {
        return childrenOf((DocumentField) o);
    }
}
