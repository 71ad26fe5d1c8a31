package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of lesson packs, as the pack list shows it.
 */
public class LessonPack {
    public int id;
    public String name;
    public List<PackItem> items = new ArrayList<>();

    /** One pack: its id, name, lesson count and the count's label. */
    public class PackItem {
        public int id;
        public String name;
        public int count;
        public String label;
    }
}
