// Stand-in for DiscreteScrollItemTransformer (com.yarolegovich.discretescrollview.transform): what
// DiscreteScrollView calls for each item as it scrolls.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {

    /** position: distance of the item from the centre in item widths, -1 (left) .. 0 (centre) .. 1 (right). */
    void transformItem(View item, float position);
}
