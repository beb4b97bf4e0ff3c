package com.selrifen.v5.model;

/**
 * An item of the floating button's menu: its type ("lo" logout, "ng" payment, "pr" profile, or a
 * link), title, link and icon.
 */
public class FloatMenuModel {
    private final String type;
    private final String title;
    private final String link;
    private final String icon;

    public FloatMenuModel(String type, String title, String link, String icon) {
        this.type = type;
        this.title = title;
        this.link = link;
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }
}
