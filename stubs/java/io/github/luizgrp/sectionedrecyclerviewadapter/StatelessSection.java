// Stand-in for StatelessSection (io.github.luizgrp.sectionedrecyclerviewadapter): the Section the
// app extends.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
