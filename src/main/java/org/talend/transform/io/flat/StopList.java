package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops that end the content of an element, or that may start it.
 */
public class StopList {

    /**
     * The element this list belongs to.
     */
    final FlatElemNode _delimElem;

    /**
     * The stops, in the order they are looked for.
     */
    final List<StopElem> _stopElems = new ArrayList<>();

    public StopList(FlatElemNode delimElem) {
        _delimElem = delimElem;
    }

    /**
     * True when the list holds an SE_ANY stop: what comes can't be told by a stop.
     */
    public boolean hasAny() {
        return _stopElems.stream().anyMatch(se -> se._type == StopElem.SE_ANY);
    }

    @Override
    public String toString() {
        return _stopElems.toString();
    }
}
