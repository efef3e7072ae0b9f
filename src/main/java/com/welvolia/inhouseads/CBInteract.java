package com.welvolia.inhouseads;

/**
 * The interaction: 0 for an impression, 1 for a click, with its detail.
 */
class CBInteract
{
    public int type = 0;
    public CBInteractDetail detail;

    /**
     * type is stored as given: 0 means an impression, 1 a click.
     */
    public CBInteract(int type, CBInteractDetail detail) {
        this.type = type;
        this.detail = detail;
    }
}
