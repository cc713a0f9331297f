/*
 * Turns a list of document pairs into comparison outcomes, loading both documents from their
 * connections and comparing them with a new PairComparer for each pair. retrieveRange works on one
 * window of the list at a time and replaces the shared iterator that hasNext and compareNextPair
 * advance. Pairs whose keys no longer match the loaded documents are dropped. interrupt may be
 * called from another thread to stop a range between pairs.
 */
package app.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.compare.engine.outcome.ComparedDocuments;
import t3.compare.engine.outcome.ComparisonOutcome;
import t3.compare.engine.pairs.DocumentPair;
import t3.utils.connman.Connection;
import t3.utils.documents.comparison.DocumentEquality;

public class PairRetriever {

    /**
     * volatile so that a flag set from another thread is seen at the next loop check in
     * retrieveRange.
     */
    protected volatile boolean interrupted = false;
    protected final List pairs;

    private final Connection sourceClient;
    private final Connection targetClient;
    private final FieldList fieldList;
    private final ComparisonConfig config;
    private Iterator pairIterator;

    public PairRetriever(List pairs,
                         Connection sourceClient,
                         Connection targetClient,
                         FieldList fieldList,
                         ComparisonConfig config) {

        this.pairs = pairs;
        this.sourceClient = sourceClient;
        this.targetClient = targetClient;
        this.fieldList = fieldList;
        this.config = config;
        this.pairIterator = pairs.iterator();
    }

    protected ComparisonOutcome nextComparison() {
        return compareNextPair();
    }


    public void interrupt() {
        interrupted = true;
    }

    public boolean hasNext() {
        return pairIterator.hasNext();
    }

    public ComparisonOutcome compareNextPair() {
        // Throws NoSuchElementException when the current iterator is exhausted, so callers check
        // hasNext first.
        DocumentPair pair = (DocumentPair) pairIterator.next();
        PairComparer comparer = new PairComparer(config);
        ComparedDocuments compared = comparer.loadDocuments(pair,sourceClient,targetClient);

        if (valuesDiffer(pair.getSourceKey(), compared.getSourceKey())
            || valuesDiffer(pair.getTargetKey(), compared.getTargetKey())) {
            // a key changed while loading the documents, so the pair is skipped
            return null;
        }

        ComparisonOutcome t3Comparison= comparer.compare(compared,pair,fieldList);

        return t3Comparison;
    }

    /**
     * Byte arrays are compared by content, since array equals is identity. Two Documents are
     * compared with DocumentEquality under this config's settings. Anything else uses
     * Objects.equals, where two nulls count as equal.
     */
    private boolean valuesDiffer(Object value1, Object value2) {
        if (value1 instanceof byte[] && value2 instanceof byte[]) {
            return ! Arrays.equals((byte[])value1,(byte[])value2);
        } else if (value1 instanceof Document && value2 instanceof Document) {
            return ! DocumentEquality.areEqual((Document)value1, (Document)value2, config);
        }
        return ! Objects.equals(value1,value2);
    }

    /**
     * For example, with 2500 pairs, start 2000 and count 1000, toIndex is capped at 2500 and 500
     * pairs are compared. A start beyond the list size throws IndexOutOfBoundsException from
     * subList. Skipped pairs leave no entry, so the batch can be shorter than the window.
     */
    public List retrieveRange(int firstRowIndex, int noOfRowsToRead) {
        List batch = new ArrayList();
        int toIndex = Math.min(firstRowIndex+noOfRowsToRead,pairs.size());
        List<DocumentPair> docpairbatch = pairs.subList(firstRowIndex,toIndex);
        pairIterator = docpairbatch.iterator();

        while (pairIterator.hasNext()) {
            // Checked before each pair, so a pair already being compared finishes first, and the
            // batch gathered so far is returned.
            if (interrupted) {
                Logger.debug("DocPairRetriever interrupted");
                break;
            }
            ComparisonOutcome comparison = nextComparison();
            if (comparison != null) {
                batch.add(comparison);
            }
        }
        Logger.debug("DocPairRetriever finished");
        return batch;
    }

    public long countPairs() {
        return pairs.size();
    }
}
