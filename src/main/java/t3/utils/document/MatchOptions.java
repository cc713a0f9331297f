/*
 * Holds two match settings, an array mode starting as EXACT and a sub flag starting as true,
 * configured fluently via create, withArrayMode and withSubs.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

public class MatchOptions implements RemoveUserListener {

    private SetAccessListener arrayMode = SetAccessListener.EXACT;
    private boolean includeSubs = true;

    @Override
    public SetAccessListener getArrayMode() {
        return arrayMode;
    }

    @Override
    public boolean isIncludeSubs() {
        return includeSubs;
    }

    /**
     * Mutates and returns this same instance, so a chain of calls configures a single object.
     */
    public MatchOptions withArrayMode(SetAccessListener arrayMode ) {
        this.arrayMode = arrayMode;
        return this;
    }

    public MatchOptions withSubs( boolean includeSubs ) {
        this.includeSubs = includeSubs;
        return this;
    }

    public static MatchOptions create() {
        return new MatchOptions();
    }


    @Override
    public String toString() {
        return String.format( "(Array:%s) (Subs:%s)", getArrayMode(), isIncludeSubs() );
    }

    /**
     * Builds one options object per array mode and per sub flag, so the list holds twice as many
     * entries as SetAccessListener has values. Entries are ordered by mode, with true before
     * false.
     */
    static List allCombinations() {
        List combos = new ArrayList();
        for (SetAccessListener mode : SetAccessListener.values()) {
            for (boolean sub : new boolean[]{ true, false}) {
                combos.add( MatchOptions.create()
                        .withArrayMode( mode )
                        .withSubs( sub ));
            }
        }
        return combos;
    }

}
