package cn.talbevan.childmind.model.record;

import java.util.ArrayList;

/**
 * Records, the most recent first.
 */
public class RecordList {
    public ArrayList<Record> items = new ArrayList<Record>();

    public ArrayList<Record> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public Record get(int index) {
        return items.get(index);
    }
}
