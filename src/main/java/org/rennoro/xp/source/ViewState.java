/*
 * Persists one editor's selection and scroll offsets as a single string joined by <#>, keyed by
 * location; SourceView saves and reads these states through AppSettings.
 */
package org.rennoro.xp.source;

import settings.Persistable;

import app.resource.ResourceUtils;

public class ViewState implements Persistable {

    private String location = "";
    private int scrollX;
    private int scrollY;
    private int selectionEnd;
    private int selectionStart;

    @Override
    public boolean parse(String data) {
        // Exactly five parts are needed; otherwise it returns false and leaves the fields
        // unchanged. A location that contains the separator gives more parts and fails.
        String[] pc = data.split("<#>");
        if (5 != pc.length) {
            return false;
        }
        this.location = pc[0];
        try {
            this.selectionStart =
                    Integer.parseInt(pc[1]);
            this.selectionEnd =
                    Integer.parseInt(pc[2]);
            this.scrollX = Integer.parseInt(pc[3]);
            this.scrollY = Integer.parseInt(pc[4]);
        } catch (NumberFormatException nfe) {
            this.selectionStart =
                    this.selectionEnd = this.scrollX = this.scrollY = 0;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return ResourceUtils.resolveDisplayName(location);
    }

    @Override
    public String serialize() {
        // For example /w/a.pl<#>4<#>9<#>0<#>120, which parse reads back into the same fields.
        return location + "<#>" + selectionStart + "<#>" +
                selectionEnd + "<#>" + scrollX + "<#>" + scrollY;
    }

    public String getLocation() {
        return location;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    @Override
    public String getKey() {
        return location;
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setScroll(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public void setSelection(int selectionStart, int selectionEnd) {
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

}
