// Stand-in for Create's FlapDisplayLayout (com.simibubi.create.content.trains.display): holds its sections.
package com.simibubi.create.content.trains.display;

import java.util.ArrayList;
import java.util.List;

public class FlapDisplayLayout {
    private final List<FlapDisplaySection> sections = new ArrayList<>();

    public List<FlapDisplaySection> getSections() {
        return sections;
    }
}
