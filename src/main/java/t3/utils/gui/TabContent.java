package t3.utils.gui;

import t3.utils.state.StatefulWidget;

/**
 * Tab content whose state is saved at exit and rebuilt at the next start (through its state's
 * createWidget).
 *
 * @param <T> the kind of item the content works on
 */
public interface TabContent<T> extends t3.utils.swt.tabs.TabContent<T>, StatefulWidget {
}
