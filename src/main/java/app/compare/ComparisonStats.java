/*
 * Holds the counts, timing, keys and results of a comparison together with the config that
 * produced it; it only stores what callers set and computes nothing itself. Results and key sets
 * are copied into unmodifiable collections when set, while the skipped documents and the error
 * list are kept as the very objects passed in. Until set, results, key sets and skipped documents
 * are null, and counts are zero.
 */
package app.compare;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Partial and final output from comparing two collections.
 */
public class ComparisonStats {

    private final ComparisonConfig comparisonConfig;

    private List results;
    private Set matchedKeys;
    private Set unmatchedKeys;

    private long processedCount;
    private long skippedCount;

    private Instant startTime;
    private Instant endTime;
    private long sourceCount = 0;
    private long targetCount = 0;
    private long differenceCount = 0;
    private boolean completed;
    /**
     * Starts as an empty list, so getErrors returns a list even if setErrors is never called.
     */
    private List errors = new LinkedList();

    private Collection skippedDocs;

    public ComparisonStats(ComparisonConfig comparisonConfig) {
        this.comparisonConfig = comparisonConfig;
    }

    /**
     * Copies the list first, so later changes by the caller do not show here, and the copy is
     * read-only to anyone calling getResults. A null argument throws NullPointerException from the
     * ArrayList constructor.
     */
    public void setResults(List newResults) {
        results = Collections.unmodifiableList(new ArrayList(newResults));
    }

    /**
     * Copies into a LinkedHashSet, which keeps the caller's iteration order and drops duplicates,
     * then wraps it read-only. A null argument throws NullPointerException.
     */
    public void setMatchedKeys(Set newMatchedKeys) {
        matchedKeys = Collections.unmodifiableSet(new LinkedHashSet(newMatchedKeys));
    }


    /**
     * Kept as given without copying, unlike results and key sets, so later changes by the caller
     * show through getSkippedDocs.
     */
    public void setSkippedDocs(Collection skippedDocs) {
        this.skippedDocs = skippedDocs;
    }

    public Collection getSkippedDocs() {
        return skippedDocs;
    }


    public void setUnmatchedKeys(Set newUnmatchedKeys) {
        unmatchedKeys = Collections.unmodifiableSet(new LinkedHashSet(newUnmatchedKeys));
    }

    public ComparisonConfig getComparisonConfig() {
        return comparisonConfig;
    }

    public List getResults() {
        return results;
    }

    public Set getMatchedKeys() {
        return matchedKeys;
    }

    public Set getUnmatchedKeys() {
        return unmatchedKeys;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    public long getSkippedCount() {
        return skippedCount;
    }

    public void setSkippedCount(long skippedCount) {
        this.skippedCount = skippedCount;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public long getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(long sourceCount) {
        this.sourceCount = sourceCount;
    }

    public long getTargetCount() {
        return targetCount;
    }

    public void setTargetCount(long targetCount) {
        this.targetCount = targetCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getDifferenceCount() {
        return differenceCount;
    }

    public void setDifferenceCount(long differenceCount) {
        this.differenceCount = differenceCount;
    }

    public List getErrors() {
        return errors;
    }

    /**
     * Replaces the list as given, so passing null makes getErrors return null.
     */
    public void setErrors(List errors) {
        this.errors = errors;
    }
}
