// Part of the SmarTeam stand-in (stubs/): a collection that a script counts and indexes.
package com.smarteam.client.api.embeddedscripts.soap;

import java.util.List;

final class SmList {

    final List<Object> items;

    SmList(List<Object> items) {
        this.items = items;
    }

    @ComMember
    public int getCount() {
        return items.size();
    }

    @ComMember
    public Object item(int index) {
        if (index < 0 || index >= items.size()) {
            throw new IndexOutOfBoundsException("No item " + index + " in a collection of " + items.size());
        }
        return items.get(index);
    }
}
