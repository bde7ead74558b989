package com.quameno.view.makebasket.productdetail;

/**
 * One entry of the order type list: type 0 is the quick order, type 1 the pro order.
 */
public class OrderType {
    private int type;
    private String title;
    private String description;
    private int iconResource;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }
}
