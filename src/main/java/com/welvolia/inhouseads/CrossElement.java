package com.welvolia.inhouseads;

import java.util.ArrayList;

/**
 * One promoted app of the config's cross_items: its name, its bundle id and the variants to pick from.
 */
class CrossElement
{
    public String app_name = "";
    public String bundle_id = "";
    /**
     * The list starts empty, not null, so code can iterate it even before any variants are set.
     */
    public ArrayList<CrossElementVariant> variants = new ArrayList<CrossElementVariant>();

    public CrossElement() {
    }
}
