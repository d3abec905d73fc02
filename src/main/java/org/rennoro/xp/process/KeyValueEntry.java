/*
 * Holds a key and a value that persist as one string joined by the <#> separator; getTitle, getKey
 * and getKeyPart all return the key.
 */
package org.rennoro.xp.process;

import store.Persistable;

public class KeyValueEntry implements Persistable {
    String key = "", value = "";

    @Override
    public boolean parse(String string) {
        // split drops trailing empty parts, so "k<#>" gives one part and is rejected, as is
        // "a<#>b<#>c". On rejection the fields keep their old values.
        String[] pair = string.split("<#>");
        if (pair.length != 2)
            return false;
        key = pair[0];
        value = pair[1];
        return true;
    }

    @Override
    public String getTitle() {
        return key;
    }

    @Override
    public String serialize() {
        return key + "<#>" + value;
    }

    public String getKeyPart() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
